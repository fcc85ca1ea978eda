/*
 * Defines a typed expression tree for measure formulas: rules hold formulas, each formula defines
 * one measure by a set of equations whose bodies are expressions, and expressions may carry guards
 * built from relations, comparisons and boolean connectives. Every expression and guard reports
 * the variable and relation names it mentions, and Formula.graph turns these into
 * measure-to-relation dependency edges. Two rewrites walk the tree: renameVariables substitutes
 * variable names, and replaceMetric turns each use of one metric into a synthetic predicate whose
 * arguments follow a key order. Types and regions sit in second parameter lists, so every copy
 * must pass them again and they take no part in equality.
 */
package com.dalbelix.bloxweb.measure.lang

import com.dalbelix.bloxweb.measure.Comparator
import com.dalbelix.bloxweb.measure.{QueryUtils, Region}
import com.dalbelix.bloxweb.measure.cubiql.LogiQLConversion
import com.dalbelix.bloxweb.measure.semantic.{Dimension, KeyOrder}

object CoreLanguage {
  import com.dalbelix.ast.Name
  import com.dalbelix.ast.logiql.Stage
  import com.dalbelix.ast.logiql.Delta
  import com.dalbelix.ast.logiql.{Type => LogiQLType}
  import com.dalbelix.ast.logiql.Environment

  import QueryUtils._

  /** Per argument of an equation: its label and level. */
  type DimMap = Map[Name, (Name, Dimension.Level)]

  /**
   * Static type of an expression: either a single LogiQL primitive or a tuple of types for grouped
   * expressions.
   */
  abstract class Type
  case class PrimType(typ: LogiQLType.T)
    extends Type {
    override def toString = typ.toString
  }
  case class GroupType(typs: Seq[Type])
    extends Type {
    override def toString = "<" + typs.mkString(", ") + ">"
  }

  /**
   * Gives "@" followed by the stage, or an empty string when no stage is set; shared by the
   * printing of metrics, predicates and relations.
   */
  private def stageString(optStage: Option[Stage.T]) : String =
    optStage.map(s => "@" + s.toString).getOrElse("")

  /**
   * The region is in a second parameter list, so rules with the same name and formulas compare
   * equal wherever they were parsed.
   */
  case class Rule(optName: Option[Name], frm: List[Formula])(val optRegion: Option[Region]) {
    override def toString = "rule" + optName.map(" " + _.toString + " ").getOrElse(" ") +
        "{" + frm.mkString("\n\n") + "}"
  }

  case class Formula(optName: Option[Name], measure: Name, eqns: Set[Equation])(val optRegion: Option[Region]) {
    override def toString = "formula" + optName.map(" " + _.toString + " ").getOrElse(" ") +
      "{" + eqns.map(measure + " " + _.toString).mkString("\n\n") + "}"

    /**
     * Dependency edges of the measure: one (measure, relation) pair for each relation any equation
     * body mentions; a relation used by several equations yields a single edge because the result
     * is a set.
     */
    def graph = {
      eqns.map(e => e.relations.map(r => (measure, r))).flatten
    }
  }

  /**
   * dimMap maps each argument name to its dimension label and level; replaceMetric reads it to
   * align a metric's arguments with a key order.
   */
  case class Equation(dimMap: Map[Name, (Name, Dimension.Level)], args: Seq[Name], valMap: Map[Name, Type], body: Expr)(val optRegion: Option[Region]) {
    override def toString = {
      s"($dimMap|$valMap)"
      "[" + args.mkString(", ") + "] = " + body.toString
    }

    def replaceMetric(metricName: Name, optDelta: Option[Delta.T], predicateName: Name, keyOrder: KeyOrder, env: Environment): Equation = {
      val newBody = body.replaceMetric(dimMap, metricName, optDelta, predicateName, keyOrder, env)
      // Passing optRegion again keeps the rewritten equation tied to its source location.
      this.copy(body = newBody)(optRegion)
    }

    def relations : Set[Name] = {
      body.relations
    }
  }

  /**
   * Every rewrite below passes this node's own typ and optRegion into copy, so rewritten nodes
   * keep their type and location.
   */
  abstract class Expr(val typ: Type, val optRegion: Option[Region]) {
    def variables: Set[Name]
    def relations: Set[Name]

    /**
     * Rebuilds the tree with each Variable whose name is a key of subMap renamed; other names are
     * kept, and constants fall through to the last case unchanged.
     */
    def renameVariables(subMap: Map[Name, Name]) : Expr = {
      def f(e: Expr) = e.renameVariables(subMap)

      this match {
        case e: Metric =>
          // Renaming a Variable always yields a Variable, which makes this cast hold for metric
          // arguments.
          e.copy(args = e.args.map(f(_).asInstanceOf[Variable]))(typ, optRegion)
        case e: Function =>
          e.copy(args = e.args.map(f))(typ, optRegion)
        case e: Predicate =>
          e.copy(args = e.args.map(f))(typ, optRegion)
        case e: Aggregation =>
          e.copy(args = e.args.map(f))(typ, optRegion)
        case e: Guarded =>
          // The guard is renamed as well, so variables inside where-clauses change too.
          e.copy(expr = f(e.expr), guard = e.guard.renameVariables(subMap))(typ, optRegion)
        case e: Group =>
          // the expressions of a group are not renamed
          e.copy()(typ, optRegion)
        case e: Variable =>
          e.copy(name = subMap.getOrElse(e.name, e.name))(typ, optRegion)
        case _ =>
          this
      }
    }

    // Replaces uses of the given metric by a synthetic predicate over the key order's levels.
    def replaceMetric(dimMap: Map[Name, (Name, Dimension.Level)], metricName: Name,
                      optDelta: Option[Delta.T],
                      predicateName: Name,
                      keyOrder: KeyOrder,
                      env: Environment): Expr = {
      def f(e: Expr): Expr = e.replaceMetric(dimMap, metricName, optDelta, predicateName, keyOrder, env)
      // Labels of all arguments of the enclosing equation, used to restrict the key order to
      // labels the equation knows.
      val dims = dimMap.values.map(_._1).toSet

      this match {
        case e@Metric(name, optStage, args) if metricName == name =>
          // Lookup from each metric argument's name to the argument, used for membership tests and
          // to carry its region to the new variable.
          val argMap: Map[Name, Variable] = args.map(v => v.name -> v).toMap

          // Label to level name, kept only where the label belongs to the equation and the metric
          // has an argument named after that level.
          val mapDim0: Map[Name, Name] = keyOrder.toSeq.toMap.mapValues(_.name)
            .filter { case (d,v) => dims.contains(d) && argMap.contains(v)}

          // Label to argument name for arguments declared in dimMap; appended after mapDim0, it
          // wins on a shared label. Example: key order (product, level sku), (calendar, level
          // day), dimMap {p -> product, d -> calendar}, metric m[p, day]: mapDim0 is {calendar ->
          // day}, mapDim1 is {product -> p}, so the new arguments are [p, day].
          val mapDim1: Map[Name, Name] = dimMap.filterKeys(argMap.contains)
            .mapValues(_._1).map(_.swap)
          val mapDim = mapDim0 ++ mapDim1

          // New arguments follow the key order rather than the metric's order; each label must
          // resolve through mapDim, since Map.apply throws on a missing key, and each variable's
          // type is the level's implementation type converted for the environment.
          val newArgs = for ((label, level) <- keyOrder) yield {
            val arg = mapDim(label)
            Variable(arg)(PrimType(LogiQLConversion.convertL(level.impl, env)), argMap.get(arg).flatMap(_.optRegion))
          }

          // A delta predicate cannot also take the metric's stage, so that combination is rejected
          // before the predicate is built.
          if(optDelta.isDefined && e.optStage.isDefined) {
            throwExceptionResponse(s"Tried to replace staged metric ${this} with a delta predicate " +
              optDelta + predicateName)
          }

          // The predicate keeps the metric's stage, type and region, and is flagged synthetic.
          Predicate(optDelta, predicateName, e.optStage, newArgs, synthetic = true)(typ, optRegion)

        // Other metrics stay as they are; their arguments are plain variables with no metric
        // inside.
        case e@Metric(_, _, _) => e

        case e: Function =>
          e.copy(args = e.args.map(f))(typ, optRegion)
        case e: Predicate =>
          e.copy(args = e.args.map(f))(typ, optRegion)
        case e: Aggregation =>
          e.copy(args = e.args.map(f))(typ, optRegion)
        case e: Guarded =>
          e.copy(expr = f(e.expr), guard = e.guard.replaceMetric(dimMap, metricName, optDelta, predicateName, keyOrder, env))(typ, optRegion)
        case e: Group =>
          // Unlike renameVariables, this rewrite descends into group members.
          e.copy(exprs = e.exprs.map(f))(typ, optRegion)
        // Variables, and constants through the last case, hold no metric.
        case v: Variable =>
          v
        case _ =>
          this

      }
    }
  }
  /**
   * Arguments are restricted to variables, which replaceMetric relies on when it matches them by
   * name.
   */
  case class Metric(name: Name, optStage: Option[Stage.T], args: Seq[Variable])(typ: Type, optRegion: Option[Region]) extends Expr(typ, optRegion) {
    override def toString = "metric " + name + stageString(optStage) + "[" + args.mkString(", ") + "]: " + typ

    def variables = args.flatMap(_.variables).toSet
    def relations = Set(name)
  }

  /**
   * The function's own name counts among its relations, together with those of its arguments.
   */
  case class Function(name: Name, args: Seq[Expr])(typ: Type, optRegion: Option[Region]) extends Expr(typ, optRegion) {
    override def toString = "fun " + name + "[" + args.mkString(", ") + "]: " + typ

    def variables = args.flatMap(_.variables).toSet
    def relations = Set(name) ++ args.flatMap(_.relations)
  }

  case class Predicate(optDelta: Option[Delta.T], name: Name, optStage: Option[Stage.T], args: Seq[Expr], synthetic: Boolean = false)(typ: Type, optRegion: Option[Region]) extends Expr(typ, optRegion) {
    override def toString = {
      val deltaString = optDelta.map(_.toString).getOrElse("")
      "pred " + deltaString + name + stageString(optStage) + "[" + args.mkString(", ") + "]: " + typ
    }

    def variables = args.flatMap(_.variables).toSet
    def relations = Set(name) ++ args.flatMap(_.relations)
  }

  /**
   * Unlike Function, the aggregation's own name is not counted among relations; only its arguments
   * contribute.
   */
  case class Aggregation(name: Name, args: Seq[Expr])(typ: Type, optRegion: Option[Region]) extends Expr(typ, optRegion) {
    override def toString = "agg " + name + "[" + args.mkString(", ") + "]: " + typ

    def variables = args.flatMap(_.variables).toSet
    def relations = args.flatMap(_.relations).toSet
  }

  case class Guarded(expr: Expr, guard: Guard)(typ: Type, optRegion: Option[Region]) extends Expr(typ, optRegion) {
    override def toString = expr.toString + " where (" + guard.toString + ")"

    def variables = expr.variables ++ guard.variables
    def relations = expr.relations ++ guard.relations
  }

   /**
    * A tuple of expressions carrying its own dimMap and valMap.
    */
   case class Group(dimMap: Map[Name, (Name, Dimension.Level)], valMap: Map[Name, Type], exprs: Seq[Expr])(typ: Type, optRegion: Option[Region]) extends Expr(typ, optRegion) {
    override def toString = {
      s"($dimMap|$valMap)"
      "<" + exprs.mkString(", ") + ">"
    }

    def variables = exprs.flatMap(_.variables).toSet
    def relations = exprs.flatMap(_.relations).toSet
  }

  /**
   * The only node that reports its own name from variables.
   */
  case class Variable(name: Name)(typ: Type, optRegion: Option[Region]) extends Expr(typ, optRegion) {
    override def toString = name + ": " + typ.toString

    def variables = Set(name)
    def relations = Set.empty
  }

  /**
   * Constants mention no variables or relations, and each subclass fixes the type.
   */
  abstract class Constant(typ: Type, optRegion: Option[Region]) extends Expr(typ, optRegion) {
    def variables = Set.empty
    def relations = Set.empty
  }
  case class BooleanConstant(b: Boolean)(optRegion: Option[Region]) extends Constant(PrimType(LogiQLType.Boolean), optRegion) {
    override def toString = b.toString
  }
  case class StringConstant(s: String)(optRegion: Option[Region]) extends Constant(PrimType(LogiQLType.String), optRegion) {
    override def toString = "\"" + s + "\""
  }
  abstract class NumericConstant(typ: Type, optRegion: Option[Region]) extends Constant(typ, optRegion)
  case class IntConstant(l: Long)(optRegion: Option[Region]) extends NumericConstant(PrimType(LogiQLType.Int), optRegion) {
    override def toString = l.toString
  }
  case class FloatConstant(d: Double)(optRegion: Option[Region]) extends NumericConstant(PrimType(LogiQLType.Float), optRegion) {
    /**
     * The suffixes f and d set float and decimal literals apart from int literals when printed.
     */
    override def toString = d.toString + "f"
  }
  case class DecimalConstant(d: BigDecimal)(optRegion: Option[Region]) extends NumericConstant(PrimType(LogiQLType.Decimal), optRegion) {
    override def toString = d.toString + "d"
  }

  abstract class Guard(val optRegion: Option[Region]) {
    def variables: Set[Name]
    def relations: Set[Name]

    /**
     * Applies fE to each direct sub-expression and fG to each direct sub-guard, keeping the node's
     * kind and region; it does not recurse by itself, so callers pass functions that do. The match
     * covers the six guard case classes.
     */
    def homomorphism(fE: Expr => Expr, fG: Guard => Guard) : Guard = {
      this match {
        case e: Conjunction =>
          e.copy(guards = e.guards.map(fG))(optRegion)
        case e: Disjunction =>
          e.copy(guards = e.guards.map(fG))(optRegion)
        case e: Exists =>
          e.copy(expr = fE(e.expr))(optRegion)
        case e: Not =>
          e.copy(guard = fG(e.guard))(optRegion)
        case e: Relation =>
          e.copy(args = e.args.map(fE))(optRegion)
        case e: Comparison =>
          e.copy(left = fE(e.left), right = fE(e.right))(optRegion)
      }
    }

    /**
     * Recursion comes from fG calling renameVariables again on each sub-guard.
     */
    def renameVariables(subMap: Map[Name, Name]) : Guard = {
      def fE(e: Expr) = e.renameVariables(subMap)
      def fG(g: Guard) = g.renameVariables(subMap)

      homomorphism(fE, fG)
    }

    /**
     * Same traversal as renameVariables, so a metric inside any nested guard, such as a comparison
     * under a negation, is replaced.
     */
    def replaceMetric(dimMap: Map[Name, (Name, Dimension.Level)],
                      metricName: Name,
                      optDelta: Option[Delta.T],
                      predicateName: Name,
                      keyOrder: KeyOrder,
                      env: Environment): Guard = {
      def fE(e: Expr) = e.replaceMetric(dimMap, metricName, optDelta, predicateName, keyOrder, env)
      def fG(g: Guard) = g.replaceMetric(dimMap, metricName, optDelta, predicateName, keyOrder, env)

      homomorphism(fE, fG)
    }
  }

  case class Conjunction(guards: Seq[Guard])(optRegion: Option[Region]) extends Guard(optRegion) {
    /**
     * Each operand is parenthesized so nested connectives print unambiguously.
     */
    override def toString = guards.map("(" + _.toString + ")").mkString(" and ")

    def variables = guards.flatMap(_.variables).toSet
    def relations = guards.flatMap(_.relations).toSet
  }

  case class Disjunction(guards: Seq[Guard])(optRegion: Option[Region]) extends Guard(optRegion) {
    override def toString = guards.map("(" + _.toString + ")").mkString(" or ")

    def variables = guards.flatMap(_.variables).toSet
    def relations = guards.flatMap(_.relations).toSet
  }

  case class Exists(expr: Expr)(optRegion: Option[Region]) extends Guard(optRegion) {
    override def toString = "exists " + expr.toString

    def variables = expr.variables
    def relations = expr.relations
  }

  case class Not(guard: Guard)(optRegion: Option[Region]) extends Guard(optRegion) {
    override def toString = "not (" + guard + ")"

    def variables = guard.variables
    def relations = guard.relations
  }

  /**
   * The relation's own name n counts among its relations, together with those of its arguments.
   */
  case class Relation(n: Name, optStage: Option[Stage.T], args: Seq[Expr])(optRegion: Option[Region]) extends Guard(optRegion) {
    override def toString = "rel " + n + stageString(optStage) + "(" + args.mkString(", ") + ")"

    def variables = args.flatMap(_.variables).toSet
    def relations = Set(n) ++ args.flatMap(_.relations)
  }

  /**
   * Both sides are rewritten by renameVariables and replaceMetric through homomorphism.
   */
  case class Comparison(op: Comparator.T, left: Expr, right: Expr)(optRegion: Option[Region]) extends Guard(optRegion) {
    override def toString = left.toString + " " + op.toString + " " + right.toString

    def variables = left.variables ++ right.variables
    def relations = left.relations ++ right.relations
  }
}
