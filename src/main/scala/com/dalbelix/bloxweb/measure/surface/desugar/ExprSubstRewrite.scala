/*
 * Swaps any expression whose id is a key of the model's pre-substitution table. The swap is either
 * a converted replacement expression, which must have the original's intersection and type, or an
 * anonymous predicate-backed metric built on the original's intersection. An empty table gives a
 * rule that matches nothing, so every expression passes through unchanged.
 */
package com.dalbelix.bloxweb.measure.surface.desugar

import com.dalbelix.bloxweb.measure._
import com.dalbelix.bloxweb.measure.cubiql.Analysis
import com.dalbelix.bloxweb.measure.cubiql.Analysis._
import com.dalbelix.bloxweb.measure.cubiql.ProtobufConversion._
import com.dalbelix.bloxweb.measure.cubiql.Surface._
import com.dalbelix.bloxweb.measure.semantic.Types._
import com.dalbelix.bloxweb.measure.surface.rewriting.Rewriting.Rule

class ExprSubstRewrite(env: Environment) extends Rule {
  implicit val environment: Environment = env

  val name = "ExprSubstRewrite"

  val replacements =
    environment.model.preSubsts

  val rule: PartialFunction[Expr, Expr] = if (replacements.isEmpty) PartialFunction.empty[Expr, Expr] else {
    case expr if replacements.contains(expr.id) =>
      val point = Analysis.point(expr, environment)
      val optTyp = typeOf(expr, environment)

      // Only the second part of the table entry is read: a Left holds an encoded expression and a
      // Right holds a predicate.
      replacements(expr.id)._2 match {
        case Left(pReplExpr) =>
          val replExpr = convert(pReplExpr)

          val replPoint = Analysis.point(replExpr, environment)
          val optReplTyp = typeOf(replExpr, environment)

          // Both checks compare the replacement with the original, so a swap cannot change where
          // or what the expression yields; a mismatch goes to throwExceptionResponse with both
          // sides printed.
          if (replPoint != point) {
            QueryUtils.throwExceptionResponse(
              "Expression being replaced and its replacement have different intersections \n" +
                s"expression being replaced: ${expr} \n" +
                s"at intersection: ${point} \n" +
                s"replacement expression: ${replExpr} \n" +
                s"at intersection ${replPoint}")
          }

          if (optReplTyp != optTyp) {
            val optTypStr = optTyp.fold("no type")(t => s" type $t")
            val optReplTypStr = optReplTyp.fold("no type")(t => s"type $t")
            QueryUtils.throwExceptionResponse(
              "Expression being replaced and its replacement have different types \n" +
                s"expression being replaced: ${expr} \n" +
                s"with $optTypStr \n" +
                s"replacement expression: ${replExpr} \n" +
                s"with $optReplTypStr")

          }

          replExpr
        case Right(replPred) =>
          // The metric type follows the original: no type gives PositionType, a functional
          // expression of type T gives SingleType(T), and a non-functional one gives SetType(T).
          val typ = optTyp match {
            case None =>
              PositionType
            case Some(typ) =>
              val functional = isFunctional(expr, environment)

              functional match {
                case true => SingleType(typ)
                case false => SetType(typ)
              }
          }

          val sig = Signature.baseSignature(point.intersection, typ)

          // Only the signature and the predicate are set; every MetricAux field is empty.
          mkAnonMetric(MetricAnon(Some(sig), MetricImplPredicate(replPred),
            MetricAux(None, None, None, None)))
      }
  }
}
