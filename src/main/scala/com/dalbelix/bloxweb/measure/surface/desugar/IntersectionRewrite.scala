/*
 * Simplifies the intersections inside surface expressions as a named rewriting rule. The private
 * helper reduces an intersection structurally: it turns expression intersections into point
 * intersections, applies restrictions to literal levels, and folds composites of literals with
 * meet or join. The public partial function finds the intersection in each supported expression
 * form, runs the helper on it and rebuilds the node with the same annotations.
 */
package com.dalbelix.bloxweb.measure.surface.desugar

import scalaz._, Scalaz._

import com.dalbelix.bloxweb.measure._
import com.dalbelix.bloxweb.measure.cubiql.Analysis._
import com.dalbelix.bloxweb.measure.cubiql._
import com.dalbelix.bloxweb.measure.semantic._
import com.dalbelix.bloxweb.measure.surface.rewriting.Rewriting
import Surface._
import Surface.Argument._
import Surface.{Signature, BaseSignature}

class IntersectionRewrite(env: Environment) extends Rewriting.Rule {
  implicit val environment: Environment = env
  val name = "IntersectionRewrite"

  /**
   * Returns None only for a variable or literal intersection; any other kind returns Some, even
   * when nothing inside it changed.
   */
  private def rewriteIntersection(i: Intersection): Option[Intersection] = {
    i match {
      case expr: ExprIntersection =>
        Some(point(expr.expr).intersection)
      case RestrictionIntersection(labels, rawInter) => {
        // The inner intersection is rewritten first, so a nested restriction or composite that
        // reduces to a literal can then be filtered here.
        val inter = rewriteIntersection(rawInter).getOrElse(rawInter)

        inter match {
          case LiteralIntersection(levels) =>
            // Keeps only the levels whose label is listed; for example, labels {a} over a literal
            // with levels a and b leaves just a.
            Some(LiteralIntersection(levels.filter(level => labels.contains(level.label))))
          case _ =>
            Some(RestrictionIntersection(labels, inter))
        }
      }
      case CompositeIntersection(op, inters) => {
        val finters = inters.map(x => rewriteIntersection(x).getOrElse(x))

        // Folding happens only when every child reduced to a literal; a single variable child
        // keeps the whole composite symbolic.
        if (finters.forall(_.isInstanceOf[LiteralIntersection])) {
          val fpoints = finters.map(Point.of(_))
          op match {
            case CompositeIntersection.Meet =>
             // The fold starts from Point.top, so a meet of no intersections yields top.
             Some(fpoints.fold(Point.top)(_ glb _).intersection)
            case CompositeIntersection.Join =>
              // Join has no starting value, so it folds over the tail from the head, and this
              // check keeps head from failing on an empty list.
              if (finters.isEmpty) throw QueryUtils.exceptionResponse(
                "Cannot compute the join of an empty set of intersections."
              )
             Some(fpoints.tail.fold(fpoints.head)(_ lub _).intersection)
          }
        }
        else
          Some(CompositeIntersection(op, finters))
      }
      case _: VariableIntersection | _: LiteralIntersection =>
        None
    }
  }

  /**
   * Each case replaces only the intersection and keeps the annotations; when the helper gives
   * None, the node is returned unchanged.
   */
  val rule: PartialFunction[Expr, Expr] = {
    case w @ Widen(expr, inter, _) => {
      rewriteIntersection(inter) match {
        case Some(rinter) => Widen(expr, rinter, w.annotations)
        case None => w
      }
    }
    case a @ AggregationAtInter(method, expr, inter, _) => {
      rewriteIntersection(inter) match {
        case Some(rinter) => AggregationAtInter(method, expr, rinter, a.annotations)
        case None => a
      }
    }
    // Unlike the other cases, this one always builds a new node; any default the helper leaves
    // alone is kept as it was.
    case a @ Abstraction(interFormals, exprFormals, body, _) => {
      val rInterFormals = interFormals.map { case InterFormal(name, default) =>
        InterFormal(name,
          default.map(d => rewriteIntersection(d).getOrElse(d)))
      }
      Abstraction(rInterFormals, exprFormals, body, a.annotations)
    }
    case a @ Application(fun, interActuals, exprActuals, _) => {
      val rInterActuals = interActuals.map { case InterActual(name, content) =>
        val rContent = rewriteIntersection(content).getOrElse(content)
        InterActual(name, rContent)
      }

      Application(fun, rInterActuals, exprActuals, a.annotations)
    }
    case m @ ParamMetric(id, inter, optTransform, _) => {
      rewriteIntersection(inter) match {
        case Some(rinter) =>
          ParamMetric(id, rinter, optTransform, m.annotations)
        case None => m
      }
    }
    // Only anonymous metrics with a base signature are matched; other anonymous metrics fall
    // outside this partial function.
    case m @ AnonMetric(MetricAnon(Some(BaseSignature(inter, typ)), impl, aux), _) => {
      rewriteIntersection(inter) match {
        case Some(rinter) =>
          AnonMetric(MetricAnon(Some(Signature.baseSignature(rinter, typ)), impl, aux), m.annotations)
        case None => m
      }
    }
    case p @ Param(id, BaseSignature(inter, typ), _) => {
      rewriteIntersection(inter) match {
        case Some(rinter) =>
          Param(id, Signature.baseSignature(rinter, typ), p.annotations)
        case None => p
      }
    }
    case l @ Literal(BaseSignature(inter, typ), rows, _) => {
      rewriteIntersection(inter) match {
        case Some(rinter) =>
          Literal(Signature.baseSignature(rinter, typ), rows, l.annotations)
        case None => l
      }
    }
  }
}
