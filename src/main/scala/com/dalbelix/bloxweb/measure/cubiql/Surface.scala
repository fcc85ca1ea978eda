/*
 * Defines the surface syntax tree for cube expressions: one sealed Expr trait whose case classes
 * nest child Expr values, plus operator, condition and aggregation enumerations kept in
 * companion-style objects and many aliases over Name. Every node carries an Annotations value. The
 * mk factories and the Expr helper methods fill it with the empty value, so trees can be built
 * bottom-up without supplying one. Because Expr and the enumeration traits are sealed, a pattern
 * match over them can be checked for exhaustiveness within this file.
 */
package com.dalbelix.bloxweb.measure
package cubiql

import com.dalbelix.ast.Name

import scala.collection.immutable.Map

import semantic.Types

object Surface {

  /**
   * These aliases all expand to Name, so the compiler treats a Label, Level, MetricName and so on
   * as the same type; they document intent and are never checked against each other.
   */
  type Label = Name

  type HierarchyName = Name

  type MetricName = Name

  type AttributeName = Name

  type ParamName = Name

  type ArgName = Name

  type Level = Name

  /**
   * The hierarchy is optional, so a level can be named with or without its hierarchy.
   */
  case class QualifiedLevel(hier: Option[HierarchyName], lvl: Level)

  /**
   * Being a Map, an intersection holds at most one level per hierarchy; building one from pairs
   * with a repeated hierarchy keeps only the last level.
   */
  type Intersection = Map[HierarchyName, Level]

  type ConstMap = Map[Level, Constant]

  /**
   * Unlike Intersection, a partition is an ordered List, so order is kept and repeated levels are
   * not merged.
   */
  type Partition = List[Level]

  /**
   * Param, Literal and ExprFormal take a signature in either form: a full intersection or a bare
   * list of levels.
   */
  sealed trait BaseSignature

  case class InterSignature(inter: Intersection) extends BaseSignature
  case class PartialSignature(partition: Partition) extends BaseSignature

  /**
   * Because a case class Aggregation is declared in the same scope, this object is its companion,
   * so Aggregation.Method and the generated Aggregation constructor share one name; Composite,
   * Filter and Delta work the same way.
   */
  object Aggregation {

    object Method {
      sealed trait T
      case object Sum extends T
      case object Count extends T
      case object DistinctCount extends T
      case object Min extends T
      case object Max extends T
      case object Avg extends T
      case object Median extends T
      case object Earliest extends T
      case object Latest extends T
      /**
       * Histogram is the only method that carries data; the label it holds is separate from
       * getHistogramLabel, which always returns Names.Bin.
       */
      case class Histogram(label: Label) extends T
    }

    object Grouping {
      sealed trait T
      case class Rename(mapping: Map[Level, Level]) extends T
      /**
       * Rename maps a level to a plain level, while GroupUp maps to a QualifiedLevel so the target
       * may also name its hierarchy.
       */
      case class GroupUp(mapping: Map[Level, QualifiedLevel]) extends T
    }

  }

  object Composite {
    sealed trait Op
    object Op {
      case object Plus extends Op
      case object Multiply extends Op
      case object Min extends Op
      case object Max extends Op
    }
  }

  object Filter {
    sealed trait Comparison
    /**
     * Eq and Neq are injective, Lt, Lte, Gt, Gte and Between are monotonic, and Like is total;
     * IsTrue, IsFalse, InList and NotInList extend only Comparison, so a test for any subtrait
     * will not match them.
     */
    sealed trait InjectiveComparison extends Comparison
    sealed trait TotalComparison extends Comparison
    sealed trait MonotonicComparison extends Comparison

    object Conditions {
      case class Eq(constant: Constant) extends InjectiveComparison
      case class Neq(constant: Constant) extends InjectiveComparison
      case class Lt(constant: Constant) extends MonotonicComparison
      case class Lte(constant: Constant) extends MonotonicComparison
      case class Gt(constant: Constant) extends MonotonicComparison
      case class Gte(constant: Constant) extends MonotonicComparison
      case class IsTrue() extends Comparison
      case class IsFalse() extends Comparison
      case class InList(constants: List[Constant]) extends Comparison
      case class NotInList(constants: List[Constant]) extends Comparison
      case class Between(lower: Constant, upper: Constant) extends MonotonicComparison
      case class Like(regex: String) extends TotalComparison
    }
  }

  object Delta {
    sealed trait T
    /**
     * Kind is only a namespace: Absolute and Percent extend Delta.T directly, and no Kind type
     * exists.
     */
    object Kind {
      case object Absolute extends T
      case object Percent extends T
    }

  }

  /**
   * Formals declare a name with an intersection or a signature; actuals supply a name with an
   * intersection or an expression.
   */
  object Argument {
    case class InterFormal(name: InterArgName, inter: Intersection)
    case class ExprFormal(name: ExprArgName, sig: BaseSignature)
    case class InterActual(name: InterArgName, inter: Intersection)
    case class ExprActual(name: ExprArgName, expr: Expr)
  }

  sealed trait Op

  object Op {
    sealed trait Numeric extends Op
    object Numeric {
      case class Plus(strict: scala.Boolean) extends Numeric
      case class Minus(strict: scala.Boolean) extends Numeric
      case class Times(strict: scala.Boolean) extends Numeric
      case class Div(strict: scala.Boolean) extends Numeric
      case class Mod() extends Numeric
      /**
       * UMinus sits inside the Numeric object but extends Op directly, so it is not a NumericOp
       * and a match on Op.Numeric does not catch it.
       */
      case class UMinus() extends Op
    }
    sealed trait Comparison extends Op
    object Comparison {
      case class GreaterThan() extends Comparison
      case class GreaterThanEq() extends Comparison
      case class LessThan() extends Comparison
      case class LessThanEq() extends Comparison
      case class Equals() extends Comparison
      case class NotEquals() extends Comparison
    }
    sealed trait Boolean extends Op
    object Boolean {
      case class Not() extends Boolean
      case class And() extends Boolean
      case class Or() extends Boolean
    }
    sealed trait String extends Op
    object String {
      case class Concat() extends String
      /**
       * A None length leaves the substring length unspecified.
       */
      case class Substring(pos: Int, len: Option[Int]) extends String
    }
    case class IfThenElse() extends Op
    case class IfThen() extends Op
  }

  case class Aggregation(method: AggregationMethod, expr: Expr, groupings: List[AggregationGrouping], ann: Annotations) extends Expr
  /**
   * Both Dice and Filter hold a disjunctive flag alongside their list of dicers or conditions;
   * Expr.dice merges only Dice nodes whose flag matches.
   */
  case class Dice(expr: Expr, dicers: List[Expr], disjunctive: Boolean, ann: Annotations) extends Expr
  case class Filter(expr: Expr, conds: List[Filter.Comparison], disjunctive: Boolean, ann: Annotations) extends Expr
  case class Override(exprs: List[Expr], ann: Annotations) extends Expr
  case class Composite(op: Composite.Op, exprs: List[Expr], ann: Annotations) extends Expr
  case class Difference(left: Expr, right: Expr, ann: Annotations) extends Expr
  case class Metric(name: MetricName, ann: Annotations) extends Expr
  case class AnonMetric(metric: MetricAnon, ann: Annotations) extends Expr
  /**
   * The optional transform is an expression kept beside the parameter's intersection.
   */
  case class ParamMetric(paramName: ParamName, inter: Intersection, optTransform: Option[Expr], ann: Annotations) extends Expr
  case class Attribute(qlvl: QualifiedLevel, name: AttributeName, ann: Annotations) extends Expr
  case class Widen(expr: Expr, inter: Intersection, ann: Annotations) extends Expr
  case class Split(splitMap: Map[Level, Seq[Level]], expr: Expr, ann: Annotations) extends Expr
  case class Relabel(relabelMap: Map[Level, Level], expr: Expr, ann: Annotations) extends Expr
  case class Drop(expr: Expr, ann: Annotations) extends Expr
  case class Prev(expr: Expr, ann: Annotations) extends Expr
  case class Delta(deltaKind: Delta.T, expr: Expr, ann: Annotations) extends Expr
  case class Demote(expr: Expr, label: Label, ann: Annotations) extends Expr
  case class Promote(expr: Expr, optLabel: Option[Label], ann: Annotations) extends Expr
  case class Param(name: Name, sig: BaseSignature, ann: Annotations) extends Expr
  case class Literal(sig: BaseSignature, rows: List[List[Constant]], ann: Annotations) extends Expr
  case class Variable(name: Name, ann: Annotations) extends Expr
  case class OpApply(op: Op, exprs: List[Expr], ann: Annotations) extends Expr
  case class Cast(expr: Expr, typ: Types.T, ann: Annotations) extends Expr
  case class Abstraction(interFormals: List[InterFormal], exprFormals: List[ExprFormal], body: Expr, ann: Annotations) extends Expr
  case class Application(fun: Expr, interActuals: List[InterActual], exprActuals: List[ExprActual], ann: Annotations) extends Expr

  /**
   * These aliases let Abstraction, Application and the factories name the argument classes without
   * the Argument prefix.
   */
  type InterFormal = Surface.Argument.InterFormal
  type InterActual = Surface.Argument.InterActual
  type ExprFormal  = Surface.Argument.ExprFormal
  type ExprActual  = Surface.Argument.ExprActual

  type Number = scala.BigDecimal

  type HistogramNumBuckets = Int

  type HistogramBucketSize = Int

  /**
   * When present, the range is a pair of BigDecimal bounds.
   */
  type HistogramRange = Option[(Number, Number)]

  type OptAggregationMetaGroup[T] = Option[(Label, List[T])]

  /**
   * An anonymous metric can only wrap an Aggregation node, since MetricAnon is that case class.
   */
  type MetricAnon = Aggregation

  type InterArgName = Name

  type ExprArgName = Name

  type CubeFun = Expr => Expr

  type LevelFun = Level => Level

  type CompositeOp = Surface.Composite.Op

  type AggregationMethod = Surface.Aggregation.Method.T

  type AggregationGrouping = Surface.Aggregation.Grouping.T

  type DeltaKind = Delta.T

  type Comparison = Filter.Comparison

  type NumericOp = Op.Numeric

  type ComparisonOp = Op.Comparison

  type BooleanOp = Op.Boolean

  type StringOp = Op.String

  /**
   * These three aliases are plain Expr, so nothing restricts which node is used as a dicer, slice
   * or uneven aggregation.
   */
  type DiceExpr = Surface.Expr

  type SliceExpr = Surface.Expr

  type UnevenAggregationExpr = Surface.Expr

  def getHistogramLabel: Name = Names.Bin

  /**
   * The Expr helpers use this shared value, while the factories below call Annotations.empty
   * directly.
   */
  val emptyAnn: Annotations = Annotations.empty

  // Factories that build each node with empty annotations.
  def mkAggregation(method: Aggregation.Method.T, expr: Expr, groupings: List[Aggregation.Grouping.T]): Aggregation =
    Aggregation(method, expr, groupings, Annotations.empty)

  def mkDice(expr: Expr, dicers: List[Expr], disj: Boolean): Dice =
    Dice(expr, dicers, disj, Annotations.empty)

  def mkFilter(expr: Expr, conds: List[Filter.Comparison], disj: Boolean): Filter =
    Filter(expr, conds, disj, Annotations.empty)

  def mkOverride(exprs: List[Expr]): Override =
    Override(exprs, Annotations.empty)

  def mkComposite(op: Composite.Op, exprs: List[Expr]): Composite =
    Composite(op, exprs, Annotations.empty)

  def mkDifference(left: Expr, right: Expr): Difference =
    Difference(left, right, Annotations.empty)

  def mkMetric(name: Name): Metric =
    Metric(name, Annotations.empty)

  def mkAnonMetric(metric: MetricAnon): AnonMetric =
    AnonMetric(metric, Annotations.empty)

  def mkParamMetric(name: Name, inter: Intersection, optTransform: Option[Expr]): ParamMetric =
    ParamMetric(name, inter, optTransform, Annotations.empty)

  def mkAttribute(qlevel: QualifiedLevel, name: Name): Attribute =
    Attribute(qlevel, name, Annotations.empty)

  def mkWiden(expr: Expr, inter: Intersection): Widen =
    Widen(expr, inter, Annotations.empty)

  /**
   * The map's Name keys and values match Split's Level types because both aliases expand to Name.
   */
  def mkSplit(map: Map[Name, Seq[Name]], expr: Expr): Split =
    Split(map, expr, Annotations.empty)

  def mkRelabel(map: Map[Name, Name], expr: Expr): Relabel =
    Relabel(map, expr, Annotations.empty)

  def mkDrop(expr: Expr): Drop =
    Drop(expr, Annotations.empty)

  def mkPrev(expr: Expr): Prev =
    Prev(expr, Annotations.empty)

  def mkDelta(delta: Delta.T, expr: Expr): Delta =
    Delta(delta, expr, Annotations.empty)

  def mkDemote(expr: Expr, label: Name): Demote =
    Demote(expr, label, Annotations.empty)

  def mkPromote(expr: Expr, optLabel: Option[Name]): Promote =
    Promote(expr, optLabel, Annotations.empty)

  def mkParam(name: Name, signature: BaseSignature): Param =
    Param(name, signature, Annotations.empty)

  def mkLiteral(sig: BaseSignature, rows: List[List[Constant]]): Literal =
    Literal(sig, rows, Annotations.empty)

  def mkVariable(name: Name): Variable =
    Variable(name, Annotations.empty)

  def mkOpApply(op: Op, exprs: List[Expr]): OpApply =
    OpApply(op, exprs, Annotations.empty)

  def mkCast(expr: Expr, typ: Types.T): Cast =
    Cast(expr, typ, Annotations.empty)

  def mkAbstraction(interFormals: List[Argument.InterFormal], exprFormals: List[Argument.ExprFormal], body: Expr): Abstraction =
    Abstraction(interFormals, exprFormals, body, Annotations.empty)

  def mkApplication(fun: Expr, interActuals: List[Argument.InterActual], exprActuals: List[Argument.ExprActual]): Application =
    Application(fun, interActuals, exprActuals, Annotations.empty)

  sealed trait Expr {

    /**
     * Diceing an existing Dice with the same flag appends to its dicer list and keeps its
     * annotations: Dice(e, [a], false).dice([b]) gives Dice(e, [a, b], false). With a different
     * flag, or on any other node, the receiver is wrapped in a new Dice with empty annotations, so
     * Dice(e, [a], true).dice([b]) gives Dice(Dice(e, [a], true), [b], false).
     */
    def dice(dicers: List[Expr], disj: Boolean = false): Expr = this match {
      case Dice(e, ds, d, ann) if d == disj => Dice(e, ds ++ dicers, disj, ann)
      case _ => Dice(this, dicers, disj, emptyAnn)
    }
    /**
     * Declaring unary_- lets callers write -expr, which builds a one-argument UMinus application.
     */
    def unary_-(): Expr = OpApply(Op.Numeric.UMinus(), List(this), emptyAnn)
    def widen(inter: Intersection): Expr = Widen(this, inter, emptyAnn)
    def cast(typ: Types.T): Expr = Cast(this, typ, emptyAnn)

  }

  /**
   * The alias below names this object's singleton type, so BangBang can appear in type positions
   * as well as a value.
   */
  case object BangBang

  type BangBang = BangBang.type

}
