/*
 * Defines the syntax tree of a rule language, together with a zipper that records the context
 * around any node. A Rule holds Formulas, a Formula holds Equations, and each Equation pairs a
 * head and a body Expr. Expr and Guard nest inside each other through where-clauses, exists,
 * comparisons and relation arguments. Each node keeps its source Region in a second parameter
 * list, and its toString prints the node back as source text. The Zipper object builds Path values
 * that hold a node's parent with the focused child taken out; the inside methods on nodes make
 * these paths, and mapContextList and mapArgList apply them to each element of a list.
 */
package com.dalbelix.bloxweb.measure.lang

import com.dalbelix.ast
import com.dalbelix.bloxweb.measure.{Region,Comparator}
import com.dalbelix.bloxweb.measure.lang.MeasureLanguage.Zipper._


object MeasureLanguage {

  type Name = ast.Name

  type Stage = Option[Name]

  type Args = List[List[Expr]]

  /**
   * The region sits in a second parameter list, so it plays no part in equals, hashCode, copy or
   * pattern matching: two rules that differ only in region compare equal.
   */
  case class Rule(optName:Option[Name], frm:List[Formula])(val optRegion:Option[Region] = None) {

    /**
     * Prints "rule n {" when named and "rule {" when not, then the formulas separated by blank
     * lines; the closing brace follows the last formula with no newline.
     */
    override def toString =
      "rule" + optName.map(" " + _ + " ").getOrElse(" ") + "{\n" + frm.mkString("\n\n") + "}"

  }

  case class Formula(optName:Option[Name], eqns:List[Equation])(val optRegion:Option[Region] = None) {

    override def toString =
      "formula" + optName.map(" " + _ + " ").getOrElse(" ") + "{\n" + eqns.mkString("\n\n") + "}"

  }

  case class Equation(head:Expr, body:Expr)(val optRegion:Option[Region] = None) {

    override def toString =
      head.toString + " = " + body.toString + "."

    /**
     * A name used in both sides appears once, because the result is a set.
     */
    def variables:Set[Name] =
      head.variables ++ body.variables

  }

  // Expr

  abstract class Expr(val optRegion:Option[Region]) {

    def variables:Set[Name]

    /**
     * Visits in pre-order: fE sees this node before any child. Guards reached through a
     * where-clause are handed on to Guard.walk, which calls fG on them, so one traversal covers
     * both trees.
     */
    def walk(fE:Expr => Unit, fG:Guard => Unit) {
      fE(this)
      this match {
        case Function(n, s, args) => {
          // Flattening visits every argument of every bracket list, left to right and list by
          // list.
          for (e <- args.flatten)
            e.walk(fE, fG)
        }
        case Guarded(expr, guard) => {
          expr.walk(fE, fG)
          guard.walk(fE, fG)
        }
        case Tuple(exprs) => {
          for (e <- exprs)
            e.walk(fE, fG)
        }
        case Group(expr) => expr.walk(fE, fG)
        // P2P, Variable and constants have no children, so only fE(this) applies to them.
        case _ => Unit
      }
    }

  }

  case class Function(name:Name, optStage:Option[Name], args:List[List[Expr]])(optRegion:Option[Region] = None) extends Expr(optRegion) {

    override def toString = {
      val stageString = optStage.map("@" + _).getOrElse("")

      // Example: name f, stage s and args List(List(x), List(y, z)) print as "f@s[x][y, z]"; with
      // no args only the name and stage are printed.
      name.text + stageString + args.map(argList => "[" + argList.mkString(", ") + "]").mkString("")
    }

    def variables:Set[Name] =
      argVariables(args)

    /**
     * Treats the first argument list as the two operands of a binary form and focuses on the left
     * one. The right operand args(0)(1) goes in the after list, so the path's variables include
     * it. An args(0) with fewer than two elements throws IndexOutOfBoundsException.
     */
    def insideBinaryLeft(context:ExprPath[Expr]):ExprPath[Expr] = {
      val ctx = FunctionPath(context, name, optStage, List(), List())
      ExprTopPath(Some(ArgListPath(ctx, List(), List(args(0)(1)))))
    }

    /**
     * Mirror of insideBinaryLeft: the left operand args(0)(0) is stored as the only earlier
     * sibling.
     */
    def insideBinaryRight(context:ExprPath[Expr]):ExprPath[Expr] = {
      val ctx = FunctionPath(context, name, optStage, List(), List())
      ExprTopPath(Some(ArgListPath(ctx, List(args(0)(0)), List())))
    }

    /**
     * The focused argument has no siblings recorded, so the path's variables come only from the
     * outer context.
     */
    def insideUnary(context:ExprPath[Expr]):ExprPath[Expr] = {
      ExprTopPath(Some(ArgListPath(FunctionPath(context, name, optStage, List(), List()), List(), List())))
    }

    /**
     * Returns a function rather than a path, so that mapArgList can fill in the before and after
     * siblings for each argument in turn.
     */
    def inside(context:ExprPath[Expr]):(ExprList, ExprList) => ArgListPath[ExprPath[_]] = {
      (before:ExprList, after:ExprList) => {
        ArgListPath(FunctionPath(context, name, optStage, List(), List()), before, after)
      }
    }

  }

  case class Guarded(expr:Expr, guard:Guard)(optRegion:Option[Region] = None) extends Expr(optRegion) {

    override def toString =
      expr.toString + " where (" + guard.toString + ")"

    def variables:Set[Name] =
      expr.variables ++ guard.variables

    def insideExpr(context:ExprPath[Expr]):ExprPath[Expr] =
      GuardedExprPath(context, guard)

    /**
     * The GuardedGuardPath keeps the guarded expression, so variables seen from inside the guard
     * include those of expr.
     */
    def insideGuard(context:ExprPath[Expr]):GuardPath[Guard] =
      GuardTopPath(Some(GuardedGuardPath(context, expr)))

  }

  /**
   * The string argument is not an Expr, so it adds no variables; toString is the default
   * case-class form.
   */
  case class P2P(name:Name, arg:String)(optRegion:Option[Region] = None) extends Expr(optRegion) {

    def variables:Set[Name] =
      Set()

  }

  case class Group(expr:Expr)(optRegion:Option[Region] = None) extends Expr(optRegion) {

    override def toString =
      "<" + expr.toString + ">"

    def variables:Set[Name] =
      expr.variables

    def inside(context:ExprPath[Expr]):ExprPath[Expr] =
      GroupPath(context)

  }

  case class Tuple(exprs:List[Expr])(optRegion:Option[Region] = None) extends Expr(optRegion) {

    override def toString =
      "(" + exprs.mkString(", ") + ")"

    def variables:Set[Name] =
      // Converting to a set first drops structurally equal elements, which is harmless since the
      // result is a union.
      exprs.toSet[Expr].map(_.variables).flatten

    def inside(context:ExprPath[Expr]):(ExprList, ExprList) => ExprPath[Expr] = {
      (before:ExprList, after:ExprList) => {
        TuplePath(context, before, after)
      }
    }

  }

  sealed case class Variable(name:Name)(optRegion:Option[Region] = None) extends Expr(optRegion) {

    override def toString =
      name.text

    def variables:Set[Name] =
      Set(name)

  }

  // Constant

  abstract class Constant(optRegion:Option[Region]) extends Expr(optRegion) {

    def variables:Set[Name] =
      Set()

  }

  case class BooleanConstant(b:Boolean)(optRegion:Option[Region] = None) extends Constant(optRegion) {

    override def toString =
      b.toString

  }

  case class StringConstant(s:String)(optRegion:Option[Region] = None) extends Constant(optRegion) {

    /**
     * s is placed between double quotes as it stands.
     */
    override def toString =
      "\"" + s + "\""

  }

  abstract class NumericConstant(optRegion:Option[Region]) extends Constant(optRegion)

  case class IntConstant(l:Long)(optRegion:Option[Region] = None) extends NumericConstant(optRegion) {

    override def toString =
      l.toString

  }

  case class FloatConstant(d:scala.Double)(optRegion:Option[Region] = None) extends NumericConstant(optRegion) {

    override def toString =
      // A suffix marks the kind: 1.5 prints as "1.5f", and DecimalConstant prints
      // BigDecimal("2.50") as "2.50d"; IntConstant has no suffix.
      d.toString + "f"

  }

  case class DecimalConstant(d:BigDecimal)(optRegion:Option[Region] = None) extends NumericConstant(optRegion) {

    override def toString =
      d.toString + "d"

  }

  // Guard

  abstract class Guard(val optRegion:Option[Region]) {

    def variables:Set[Name]

    /**
     * Same pre-order scheme as Expr.walk, calling fG first. The match has no default case, so a
     * Guard subclass not listed here raises MatchError.
     */
    def walk(fE:Expr => Unit, fG:Guard => Unit) {
      fG(this)
      this match {
        case Conjunction(gs) => {
          for (g <- gs)
            g.walk(fE, fG)
        }
        case Disjunction(gs) => {
          for (g <- gs)
            g.walk(fE, fG)
        }
        case Not(g) => g.walk(fE, fG)
        // Crossing from a guard back into an expression switches the callback to fE.
        case Exists(e) => e.walk(fE, fG)
        case Comparison(op, l, r) => {
          l.walk(fE, fG)
          r.walk(fE, fG)
        }
        case Relation(name, stage, args) => {
          for (e <- args.flatten)
            e.walk(fE, fG)
        }
      }
    }

  }

  case class Conjunction(guards:List[Guard])(optRegion:Option[Region] = None) extends Guard(optRegion) {

    override def toString =
      // Each operand is parenthesised, e.g. guards a and b print as "(a) and (b)".
      guards.map("(" + _.toString + ")").mkString(" and ")

    def variables:Set[Name] =
      guards.toSet[Guard].map(_.variables).flatten

    def inside(context:GuardPath[Guard]):(GuardList, GuardList) => GuardPath[Guard] = {
      (before:GuardList, after:GuardList) => {
        ConjunctionPath(context, before, after)
      }
    }

  }

  case class Disjunction(guards:List[Guard])(optRegion:Option[Region] = None) extends Guard(optRegion) {

    override def toString =
      guards.map("(" + _.toString + ")").mkString(" or ")

    def variables:Set[Name] =
      guards.toSet[Guard].map(_.variables).flatten

    def inside(context:GuardPath[Guard]):(GuardList, GuardList) => GuardPath[Guard] = {
      (before:GuardList, after:GuardList) => {
        DisjunctionPath(context, before, after)
      }
    }

  }

  case class Exists(expr:Expr)(optRegion:Option[Region] = None) extends Guard(optRegion) {

    override def toString =
      "exists " + expr.toString

    def variables:Set[Name] =
      expr.variables

    def inside(context:GuardPath[Guard]):ExprPath[Expr] =
      // The ExistsPath is wrapped in ExprTopPath because ExistsPath is a GuardPath, not the
      // ExprPath type an expression location needs.
      ExprTopPath(Some(ExistsPath(context)))

  }

  // TODO: allow only atomic guards to be negated
  case class Not(guard:Guard)(optRegion:Option[Region] = None) extends Guard(optRegion) {

    override def toString =
      "not (" + guard + ")"

    def variables:Set[Name] =
      guard.variables

    def inside(context:GuardPath[Guard]):GuardPath[Guard] = {
      NotPath(context)
    }

  }

  case class Relation(name:Name, optStage:Option[Name], args:List[List[Expr]])(optRegion:Option[Region] = None) extends Guard(optRegion) {

    override def toString = {
      val stageString = optStage.map("@" + _).getOrElse("")

      // Earlier argument lists print in brackets and the last in parentheses: args List(List(a),
      // List(b, c), List(x, y)) gives "[a][b, c](x, y)". An empty args list prints nothing after
      // the name and stage.
      val strArgs = args.lastOption match {

        case Some(last) => {
          val higherArgs = args.take(args.length - 1)

          (higherArgs.map("[" + _.mkString(", ") + "]").mkString("")) +
            "(" + last.mkString(", ") + ")"
        }

        case None => ""
      }

      name.text + stageString + strArgs
    }

    def variables:Set[Name] =
      argVariables(args)

    def inside(context:GuardPath[Guard]):(ExprList, ExprList) => ArgListPath[GuardPath[_]] = {
      (before:ExprList, after:ExprList) => {
        ArgListPath(RelationPath(context, name, optStage, List(), List()), before, after)
      }
    }

  }

  case class Comparison(op:Comparator.T, left:Expr, right:Expr)(optRegion:Option[Region] = None) extends Guard(optRegion) {

    override def toString =
      left.toString + " " + op.toString + " " + right.toString

    def variables:Set[Name] =
      left.variables ++ right.variables

    /**
     * The path keeps op and the other side, so the context's variables include those of right.
     */
    def insideLeft(context:GuardPath[Guard]):ExprPath[Expr] =
      ExprTopPath(Some(ComparisonLeftPath(context, op, right)))

    def insideRight(context:GuardPath[Guard]):ExprPath[Expr] =
      ExprTopPath(Some(ComparisonRightPath(context, op, left)))

  }

  /**
   * Unions the variables of every expression in every argument list; empty lists give the empty
   * set.
   */
  private def argVariables(args:Args):Set[Name] =
    args.toSet[List[Expr]].map(_.toSet[Expr].map(_.variables).flatten).flatten

  object Zipper {

    type RuleLocation = Location[Rule, RulePath[Rule]]

    type FormulaLocation = Location[Formula, FormulaPath[Formula]]

    type EquationLocation = Location[Equation, EquationPath[Equation]]

    type ExprLocation = Location[Expr, ExprPath[Expr]]

    type GuardLocation = Location[Guard, GuardPath[Guard]]

    type ExprList = List[Expr]
    type GuardList = List[Guard]
    type FormulaList = List[Formula]
    type EquationList = List[Equation]

    /**
     * T is the type of the node that fills the hole this path describes; variables gives the names
     * that occur in the surrounding context, outside the hole.
     */
    abstract class Path[T] {
      def variables:Set[Name]
    }

    /**
     * A focus: pointer is the current node and path is everything around it.
     */
    case class Location[T,P <: Path[_]](pointer:T, path:P)

    // TOP

    abstract class RulePath[T] extends Path[T] {
      def variables:Set[Name] =
        Set()
    }

    /**
     * Root of a rule; it has no context, so it has no variables.
     */
    case object RuleTopPath extends RulePath[Rule]

    // RULE BASE

    // rule [name] {frmsBefore* _ frmsAfter*}
    case class RuleBasePath(path:RulePath[Rule], optName:Option[Name], frmBefore:FormulaList, frmAfter:FormulaList)
      extends RulePath[Formula]

    // FORMULA

    abstract class FormulaPath[T]
      extends Path[T] {
      def variables:Set[Name] =
          Set()
    }

    // rule {... formula [name] {...}}
    case class FormulaTopPath(optPath:Option[RulePath[Formula]]) extends FormulaPath[Formula]

    // FORMULA BASE

    case class FormulaBasePath(path:FormulaPath[Formula], optName:Option[Name], eqnsBefore:EquationList, eqnsAfter:EquationList)
      extends FormulaPath[Equation]

    // EQUATION

    abstract class EquationPath[T]
      extends Path[T]

    /**
     * None means the equation is the root of the traversal.
     */
    case class EquationTopPath(optPath:Option[FormulaPath[Equation]]) extends EquationPath[Equation] {

      def variables:Set[Name] =
        Set()

    }

    case class EquationHeadPath(path:EquationPath[Equation], body:Expr)
      extends EquationPath[Expr] {

      /**
       * Focusing on the head of "f[x] = g[y, z]" yields {y, z} plus any outer variables.
       */
      def variables =
        body.variables ++ path.variables

    }

    case class EquationBodyPath(path:EquationPath[Equation], head:Expr)
      extends EquationPath[Expr] {

      def variables =
        head.variables ++ path.variables

    }

    // EXPRESSION

    abstract class ExprPath[T]
      extends Path[T]

    /**
     * Lets a parent path of another kind, such as ArgListPath or ExistsPath, serve as the parent
     * of an expression; None means the expression is the root, with no context variables.
     */
    case class ExprTopPath(optPath:Option[Path[Expr]]) extends ExprPath[Expr] {

      def variables:Set[Name] =
        optPath.toSet[Path[Expr]].map(_.variables).flatten

    }

    // f[x, ..., y, HERE, v, ..., z]
    case class ArgListPath[+P <: Path[_]](path:P, before:ExprList, after:ExprList)
      extends Path[Expr] {

      def variables:Set[Name] =
        // Combines the variables of the siblings on both sides with those of the enclosing
        // function or relation path.
        before.toSet[Expr].map(_.variables).flatten ++ after.toSet[Expr].map(_.variables).flatten ++ path.variables

    }

    // Expr <stage> [arg] ... [HERE]
    // Expr <stage> [arg] (args*)
    case class FunctionPath(path:ExprPath[Expr], n:Name, optStage:Option[Name], argsBefore:List[List[Expr]], argsAfter:List[List[Expr]])
      extends ExprPath[ArgListPath[ExprPath[_]]] {

      def variables =
        argVariables(argsBefore) ++ argVariables(argsAfter) ++ path.variables

    }

    // HERE where (guard)
    case class GuardedExprPath(path:ExprPath[Expr], guard:Guard)
      extends ExprPath[Expr] {

      def variables =
        guard.variables ++ path.variables

    }

    // <HERE>
    case class GroupPath(path:ExprPath[Expr])
      extends ExprPath[Expr] {

      def variables =
        path.variables

    }

    // (exprs*, HERE, exprs*)
    case class TuplePath(path:ExprPath[Expr], exprsBefore:List[Expr], exprsAfter:List[Expr])
      extends ExprPath[Expr] {

      def variables =
        exprsBefore.toSet[Expr].map(_.variables).flatten ++ exprsAfter.toSet[Expr].map(_.variables).flatten ++ path.variables

    }

    // GUARD

    abstract class GuardPath[T]
      extends Path[T]

    /**
     * Lets an ExprPath parent, such as GuardedGuardPath, sit above a guard; None means the guard
     * is the root.
     */
    case class GuardTopPath(optPath:Option[ExprPath[Guard]])
      extends GuardPath[Guard] {

      def variables:Set[Name] =
        optPath.toSet[ExprPath[Guard]].map(_.variables).flatten

    }

    // GUARD F OP F

    case class ComparisonLeftPath(path:GuardPath[Guard], op:Comparator.T, right:Expr) extends GuardPath[Expr] {

      def variables =
        right.variables ++ path.variables

    }

    case class ComparisonRightPath(path:GuardPath[Guard], op:Comparator.T, left:Expr) extends GuardPath[Expr] {

      def variables =
        left.variables ++ path.variables

    }

    // (guards*, HERE, guards*)
    case class ConjunctionPath(path:GuardPath[Guard], guardsBefore:List[Guard], guardsAfter:List[Guard])
      extends GuardPath[Guard] {

      def variables =
        guardsBefore.toSet[Guard].map(_.variables).flatten ++ guardsAfter.toSet[Guard].map(_.variables).flatten ++ path.variables

    }

    // (guards*, HERE, guards*)
    case class DisjunctionPath(path:GuardPath[Guard], guardsBefore:List[Guard], guardsAfter:List[Guard])
      extends GuardPath[Guard] {

      def variables =
        guardsBefore.toSet[Guard].map(_.variables).flatten ++ guardsAfter.toSet[Guard].map(_.variables).flatten ++ path.variables

    }

    // exists HERE
    case class ExistsPath(path:GuardPath[Guard])
      extends GuardPath[Expr] {

      def variables:Set[Name] =
        path.variables

    }

    // not HERE
    case class NotPath(path:GuardPath[Guard])
      extends GuardPath[Guard] {

      def variables:Set[Name] =
        path.variables

    }

    case class RelationPath(path:GuardPath[Guard], n:Name, optStage:Option[Name], argsBefore:List[List[Expr]], argsAfter:List[List[Expr]])
      extends GuardPath[ArgListPath[GuardPath[_]]] {

      def variables =
        argVariables(argsBefore) ++ argVariables(argsAfter) ++ path.variables

    }

    // expr where (HERE)
    case class GuardedGuardPath(path:ExprPath[Expr], expr:Expr)
      extends ExprPath[Guard] {

      def variables =
        expr.variables ++ path.variables

    }

    /**
     * Calls f on each element together with a path built from its siblings. For list [a, b, c] the
     * contexts are context([], [b, c]), context([a], [c]) and context([b, a], []): before holds
     * earlier siblings nearest first, and after holds later siblings in order. An empty list gives
     * an empty result, and results keep the input order because vs is appended to.
     */
    def mapContextList[T,P <: Path[T],V](context:(List[T], List[T]) => P, list:List[T], f:(P,T) => V):List[V] = {
      def helper(before:List[T], after:List[T], vs:Seq[V]):List[V] = after match {
        case Nil => vs.toList
        case t :: ts => helper(t :: before, after = ts, vs = vs :+ f(context(before, ts), t))
      }

      helper(List(), list, Seq())
    }

    /**
     * Works like mapContextList over the expressions, but carries a companion value U with each
     * one and wraps each ArgListPath in ExprTopPath so that f receives an ExprPath.
     */
    def mapArgList[U,P <: Path[_],V](context:(ExprList, ExprList) => ArgListPath[P], list:List[(Expr,U)], f:(ExprPath[Expr],Expr,U) => V):List[V] = {
      val (ts, us) = list.unzip

      def helper(before:ExprList, after:ExprList, us:List[U], vs:Seq[V]):List[V] = after match {
        case Nil => vs.toList
        case expr :: ts => {
          val ctx = ExprTopPath(Some(context(before, ts)))
          // us comes from the same unzip as ts and shrinks in step with it, so this pattern has an
          // element whenever after is non-empty.
          val u :: _us = us

          helper(
            before = expr :: before,
            after = ts,
            us = _us,
            vs = vs :+ f(ctx, expr, u))
        }
      }

      helper(List(), ts, us, Seq())
    }

  }

}
