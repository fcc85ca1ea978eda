/*
 * Replaces named variables in surface intersections, signatures and expressions by rebuilding each
 * node with substituted children. Every public substituteInto overload hands its input to a
 * private recursive walker, and all walkers share the Subst built from the constructor maps. The
 * intersection and expression walkers call each other, because expressions hold intersections and
 * signatures and intersections can wrap expressions. At an abstraction the walker stops
 * substituting the names it binds, and it fails through throwExceptionResponse if a replacement's
 * free variables would be captured.
 */
package com.dalbelix.bloxweb.measure.surface

import com.dalbelix.ast.Name
import com.dalbelix.bloxweb.measure.QueryUtils.throwExceptionResponse
import com.dalbelix.bloxweb.measure.cubiql.Surface._
import com.dalbelix.bloxweb.measure.cubiql.Surface.Argument._

/**
  * Substitutes intersections and expressions for the variables named in
  * the given maps.
  */
class Substitute(private val interMap: Map[Name, Intersection],
                 private val exprMap: Map[Name, Expr]) {

  /**
   * Built once from the constructor maps. Nested abstractions get narrower copies from removeVars,
   * so this instance keeps both full maps for every later call.
   */
  private val theSubst = new Subst(interMap, exprMap)

  def substituteInto(inter: Intersection): Intersection =
    substituteIntersection(inter, theSubst)

  def substituteInto(sig: Signature): Signature =
    substituteSignature(sig, theSubst)
  
  def substituteInto(sig: BaseSignature): BaseSignature =
    substituteBaseSignature(sig, theSubst)

  def substituteInto(expr: Expr): Expr =
    substituteExpr(expr, theSubst)

  private def substituteIntersection(inter: Intersection, subst: Subst):
      Intersection = {
    inter match {
      // A mapped variable is replaced whole, and the replacement is not walked again, so variables
      // inside it stay as they are; an unmapped variable is returned unchanged.
      case VariableIntersection(name) =>
        subst.getInter(name) match {
          case Some(i) => i
          case None => inter
        }
      case RestrictionIntersection(labels, restrictInter) =>
        RestrictionIntersection(labels,
          substituteIntersection(restrictInter, subst))
      case CompositeIntersection(op, inters) =>
        CompositeIntersection(op,
          inters.map(inter => substituteIntersection(inter, subst)))
      case ExprIntersection(expr) =>
        ExprIntersection(substituteExpr(expr, subst))
      case LiteralIntersection(_) =>
        inter
    }
  }
  
  private def substituteSignature(sig: Signature, subst: Subst): Signature =
    sig match {
      case bsig: BaseSignature =>
        substituteBaseSignature(bsig, subst)
    }

  private def substituteBaseSignature(sig: BaseSignature, subst: Subst):
      BaseSignature = {
    // Only the signature's intersection is walked; its type is carried over as it is.
    Signature.baseSignature(substituteIntersection(sig.inter, subst), sig.typ)
  }

  private def substituteExpr(expr: Expr, subst: Subst): Expr = {
    // Read from the original node so that each rebuilt node below keeps the same annotations.
    val anns = expr.annotations

    expr match {
      case Variable(name, _) =>
        subst.getExpr(name) match {
          case Some(e) => e
          case None => expr
        }
      // Only the optional signature is rewritten; impl and aux are copied untouched, and with no
      // signature the node is returned as it was.
      case AnonMetric(MetricAnon(optSig, impl, aux), _) =>
        optSig match {
          case None => expr
          case Some(oldSig) =>
            val sig = substituteSignature(oldSig, subst)
            AnonMetric(MetricAnon(Some(sig), impl, aux), anns)
        }
      case Widen(expr, inter, _) =>
        Widen(substituteExpr(expr, subst), substituteIntersection(inter, subst), anns)
      case Param(name, sig, _) =>
        Param(name, substituteBaseSignature(sig, subst), anns)
      case AggregationAtInter(method, expr, inter, _) =>
        AggregationAtInter(method, substituteExpr(expr, subst),
          substituteIntersection(inter, subst), anns)
      case Application(fun, interActuals, exprActuals, _) =>
        val sInterActuals = interActuals.map { case InterActual(name, inter) =>
          InterActual(name, substituteIntersection(inter, subst))
        }
        val sExprActuals = exprActuals.map { case ExprActual(name, e) =>
          ExprActual(name, substituteExpr(e, subst))
        }
        Application(substituteExpr(fun, subst), sInterActuals, sExprActuals, anns)
      case Abstraction(interFormals, exprFormals, body, _) =>
        // Formals are folded left to right, and each default is substituted with earlier formal
        // names removed. For formals (a, b) where b has a default, a mapping for a is skipped
        // inside b's default, but a mapping for b still applies there.
        val (argVars1, sInterFormals) = interFormals
          .foldLeft((Set.empty[Name], List.empty[InterFormal])) {
            case ((argVarsSoFar, sInterFormalsSoFar), formal) =>
              val arg = formal.name
              val sDefault = formal.default.map { inter =>
                substituteIntersection(inter, subst.removeVars(argVarsSoFar))
              }
              val sInterFormal = InterFormal(arg, sDefault)
              (argVarsSoFar + arg, sInterFormalsSoFar :+ sInterFormal)
          }
        // Starts from argVars1, so intersection formal names are also excluded from expression
        // defaults.
        val (argVars2, sExprFormals) = exprFormals
          .foldLeft((argVars1, List.empty[ExprFormal])) {
            case ((argVarsSoFar, sExprFormalsSoFar), formal) =>
              val arg = formal.name
              val sDefault = formal.default.map { e =>
                substituteExpr(e, subst.removeVars(argVarsSoFar))
              }
              val sExprFormal = ExprFormal(arg, sDefault)
              (argVarsSoFar + arg, sExprFormalsSoFar :+ sExprFormal)
          }

        // Ensure that none of the remaining substitutions would capture
        // any of the argument variables

        val absFreeVars = expr.freeVars()
        // Only mappings for names free in the whole abstraction are considered, and the free
        // variables of their replacements are gathered from both maps.
        val subFreeVars = subst.getInters(absFreeVars.contains)
            .flatMap(_.freeVars()).toSet ++
            subst.getExprs(absFreeVars.contains).flatMap(_.freeVars()).toSet
        // Example: substituting x with an expression that mentions y into an abstraction that has
        // formal y and free x gives {y} intersected with {y}, which is not empty.
        val capturedVars = argVars2.intersect(subFreeVars)

        // The rebuild below runs only when no replacement's free variable is a formal name.
        if (!capturedVars.isEmpty) {
          throwExceptionResponse(s"Cannot substitute into $expr as it would " +
              s"capture the variables ${capturedVars.mkString(", ")}")
        }

        // All formal names are removed, so references to parameters in the body are never
        // replaced.
        val sBody = substituteExpr(body, subst.removeVars(argVars2))
        Abstraction(sInterFormals, sExprFormals, sBody, anns)
      case Aggregation(method, expr, groupings, _) =>
        Aggregation(method, substituteExpr(expr, subst), groupings, anns)
      case Cast(expr, typ, _) =>
        Cast(substituteExpr(expr, subst), typ, anns)
      case Composite(op, exprs, _) =>
        Composite(op, exprs.map(e => substituteExpr(e, subst)), anns)
      case Delta(delta, expr, _) =>
        Delta(delta, substituteExpr(expr, subst), anns)
      case Demote(expr, label, _) =>
        Demote(substituteExpr(expr, subst), label, anns)
      case Promote(expr, optLabel, _) =>
        Promote(substituteExpr(expr, subst), optLabel, anns)
      case Dice(expr, dicers, disj, _) =>
        Dice(substituteExpr(expr, subst),
          dicers.map(e => substituteExpr(e, subst)), disj, anns)
      case Difference(left, right, _) =>
        Difference(substituteExpr(left, subst), substituteExpr(right, subst), anns)
      case Drop(expr, _) =>
        Drop(substituteExpr(expr, subst), anns)
      // c is bound to read disj by field name. Each comparison keeps its operator and has only its
      // operand substituted.
      case c@Filter(expr, conds, _, _) =>
        val sComps = conds.map { case Filter.Comparison(op, e) =>
          Filter.Comparison(op, substituteExpr(e, subst))
        }
        Filter(substituteExpr(expr, subst), sComps, c.disj, anns)
      case Literal(sig, rows, _) =>
        Literal(substituteBaseSignature(sig, subst), rows, anns)
      case OpApply(op, exprs, _) =>
        OpApply(op, exprs.map(e => substituteExpr(e, subst)), anns)
      case Override(exprs, _) =>
        Override(exprs.map(e => substituteExpr(e, subst)), anns)
      // exprName is kept and never looked up; only the intersection and the optional transform are
      // walked.
      case ParamMetric(exprName, inter, optTransform, _) =>
        ParamMetric(exprName,
          substituteIntersection(inter, subst),
          optTransform.map(t => substituteExpr(t, subst)), anns)
      case Prev(expr, _) =>
        Prev(substituteExpr(expr, subst), anns)
      case Relabel(map, expr, _) =>
        Relabel(map, substituteExpr(expr, subst), anns)
      case Split(map, expr, _) =>
        Split(map, substituteExpr(expr, subst), anns)

      // These leaves contain nothing that this walker substitutes, so the original node is
      // returned.
      case Attribute(_, _, _) => expr
      case Metric(_, _) => expr
    }
  }

  /**
   * Immutable pair of lookup maps, with intersection names and expression names kept separate.
   * removeVars returns a new Subst, so narrowing for one abstraction does not affect sibling or
   * enclosing scopes.
   */
  case class Subst(private val interMap: Map[Name, Intersection],
                   private val exprMap: Map[Name, Expr]) {
    def getInter(v: Name): Option[Intersection] =
      interMap.get(v)

    def getExpr(v: Name): Option[Expr] =
      exprMap.get(v)

    def getInters(p: Name => Boolean): Iterable[Intersection] =
      // The capture check calls this with the abstraction's free-variable set as the predicate.
      interMap.filterKeys(p).values

    def getExprs(p: Name => Boolean): Iterable[Expr] =
      exprMap.filterKeys(p).values

    /**
     * Drops the given names from both maps, since a formal may shadow either kind of variable.
     */
    def removeVars(vars: Set[Name]): Subst =
      new Subst(interMap -- vars, exprMap -- vars)
  }

}
