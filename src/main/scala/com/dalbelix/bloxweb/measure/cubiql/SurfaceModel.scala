/*
 * Surface models query expressions as immutable case-class trees, with Annotations as the last
 * field of every Expr node, together with the intersections, signatures and metric definitions
 * those nodes refer to. Intersections may be literal, variable, derived from an expression,
 * restricted or composite, but only literal ones can report their levels, so the others must be
 * resolved first. Expr offers three generic traversals: withAnnotations rebuilds any node with new
 * annotations, transformChildren rebuilds it with a function applied to its direct subexpressions,
 * and freeVars walks the tree through intersections and binders. checkClosedExpr builds on
 * freeVars, and the mk* factories create nodes with empty annotations that addAnnotations can fill
 * in later.
 */
package com.dalbelix.bloxweb.measure
package cubiql

import com.dalbelix.ast.Name

import semantic.{Predicate, Types}

/**
  Surface expressions: the query language as written, before desugaring and conversion to Core.
  Every node takes its fields and then its annotations in one parameter list.

  (The file cubiql/Surface.scala holds another version of this object that no caller uses; it is
  left out of the build.)
*/
object Surface {

  // ---- Levels and intersections ------------------------------

  /**
  A level named through its label, dimension, optional hierarchy and level name.
  */
  case class QualifiedLevel(label: Name, dim: Name, optHier: Option[Name], level: Name) {
    /**
     * The label prefix is printed only when it differs from the dimension. For example, label t,
     * dimension Time, hierarchy cal and level day print as "t: Time.cal.day"; with label Time and
     * no hierarchy they print as "Time.day".
     */
    override def toString: String =
      (if (label == dim) "" else label.text + ": ") +
        (dim.text :: optHier.map(_.text).toList ::: List(level.text)).mkString(".")
  }

  sealed abstract class Intersection {
    /**
    The levels of a literal intersection. Other intersections must be resolved to literal ones
    first (IntersectionRewrite does this).
    */
    def levels: Vector[QualifiedLevel] =
      // Only LiteralIntersection overrides this with its field. Any other intersection throws
      // through QueryUtils.throwExceptionResponse, and so does BaseSignature.numColumns, which
      // reads levels.
      QueryUtils.throwExceptionResponse(s"Intersection $this has not been resolved to levels")

    /**
    The intersection and expression variables this intersection refers to.
    */
    def freeVars(): Set[Name] = this match {
      case LiteralIntersection(_) => Set()
      case VariableIntersection(name) => Set(name)
      // Recurses into Expr.freeVars, so the variables of an interof expression count as free
      // variables of the intersection. RestrictionIntersection ignores its labels and takes only
      // the variables of the intersection it wraps.
      case ExprIntersection(expr) => expr.freeVars()
      case RestrictionIntersection(_, inter) => inter.freeVars()
      // Takes the union over all components regardless of whether op is Join or Meet, and toSet
      // collapses a name shared by several components.
      case CompositeIntersection(_, inters) => inters.flatMap(_.freeVars()).toSet
    }
  }

  object Intersection {
    /**
     * Intersection(levels) builds a LiteralIntersection, the one form whose levels can be read
     * without resolution.
     */
    def apply(levels: Vector[QualifiedLevel]): LiteralIntersection = LiteralIntersection(levels)
  }

  /**
  An intersection spelled out level by level.
  */
  case class LiteralIntersection(override val levels: Vector[QualifiedLevel]) extends Intersection {
    /**
     * Prints levels through QualifiedLevel.toString, e.g. "{t: Time.day, Product.sku}".
     */
    override def toString: String = levels.mkString("{", ", ", "}")
  }

  /**
  The intersection of an expression (interof).
  */
  case class ExprIntersection(expr: Expr) extends Intersection

  /**
  An intersection restricted to the given labels.
  */
  case class RestrictionIntersection(labels: Set[Name], inter: Intersection) extends Intersection

  /**
  The join or meet of intersections.
  */
  case class CompositeIntersection(op: CompositeIntersection.Kind, inters: List[Intersection])
    extends Intersection

  object CompositeIntersection {
    sealed abstract class Kind
    case object Join extends Kind
    case object Meet extends Kind
  }

  /**
  An intersection variable, bound by an abstraction.
  */
  case class VariableIntersection(name: Name) extends Intersection

  // ---- Signatures ------------------------------------------

  sealed abstract class Signature

  case class BaseSignature(inter: Intersection, typ: Types.ValueType) extends Signature {

    /**
    The scalar type of the values, if the signature has values.
    */
    def getType: Option[Types.T] = typ match {
      case Types.SingleType(t) => Some(t)
      case Types.SetType(t) => Some(t)
      // PositionType has no value column, so numColumns counts only the levels. Two levels at
      // PositionType give 2 columns, while SingleType or SetType over the same levels give 3.
      case Types.PositionType => None
    }

    /**
    One column per level, plus one for the value if there is one.
    */
    def numColumns: Int = inter.levels.size + getType.size
  }

  object Signature {
    def baseSignature(inter: Intersection, typ: Types.ValueType): BaseSignature =
      BaseSignature(inter, typ)

    /**
    A single-valued signature, or a position-only one when there is no type.
    */
    def singleValued(inter: Intersection, optTyp: Option[Types.T]): BaseSignature =
      // With no type the signature becomes position-only rather than single-valued.
      BaseSignature(inter, optTyp.map(Types.SingleType(_)).getOrElse(Types.PositionType))

    def positionOnly(inter: Intersection): BaseSignature = BaseSignature(inter, Types.PositionType)
  }

  // ---- Metrics -----------------------------------------------

  sealed abstract class MetricImpl

  case class MetricImplPredicate(pred: Predicate) extends MetricImpl

  case class MetricImplDialogue(params: Set[Param], response: Name, block: Name) extends MetricImpl

  case class MetricImplExpr(expr: Expr) extends MetricImpl

  /**
  Metric settings besides its implementation.
  */
  case class MetricAux(defaultAggregation: Option[Aggregation.Method.T],
                       recalcRuleName: Option[Name],
                       inverses: Option[List[Expr]],
                       generateInverses: Option[Boolean])

  /**
  A metric given in place, with an optional signature.
  */
  case class MetricAnon(optSig: Option[Signature], impl: MetricImpl, aux: MetricAux)

  // ---- Arguments ---------------------------------------------

  object Argument {
    case class InterFormal(name: Name, default: Option[Intersection])
    case class ExprFormal(name: Name, default: Option[Expr])
    case class InterActual(name: Option[Name], content: Intersection)
    case class ExprActual(name: Option[Name], content: Expr)
  }

  import Argument._

  // ---- Expressions -------------------------------------------

  sealed abstract class Expr extends Product {

    /**
     * Every Expr case class supplies this as its last constructor field, which is what lets
     * withAnnotations replace it with copy.
     */
    def annotations: Annotations

    /**
    Identifies the expression by its structure and annotations.
    */
    lazy val id: BigInt = BigInt(scala.util.hashing.MurmurHash3.productHash(this))

    /**
     * Looks up the region entry in the annotation map and casts it to Region. It yields None when
     * the entry is absent.
     */
    def optRegion: Option[Region] =
      for (v <- annotations.map.get(Names.region)) yield v.asInstanceOf[Region]

    /**
    The same expression with the given annotations added; these win over existing ones.
    */
    def addAnnotations(anns: Annotations): Expr =
      // When there is nothing to add, the same instance is returned without a copy. Otherwise the
      // maps are merged with ++, so a key present in both takes the new value: an existing region
      // r1 plus an added region r2 leaves r2.
      if (anns.map.isEmpty) this
      else withAnnotations(Annotations(annotations.map ++ anns.map))

    /**
     * Replaces the annotations outright instead of merging them. Expr is sealed and the match has
     * one case for each of the 26 node classes, so a new node class needs a case here and in
     * transformChildren.
     */
    def withAnnotations(anns: Annotations): Expr = this match {
      case e: Aggregation => e.copy(annotations = anns)
      case e: AggregationAtInter => e.copy(annotations = anns)
      case e: Dice => e.copy(annotations = anns)
      case e: Filter => e.copy(annotations = anns)
      case e: Composite => e.copy(annotations = anns)
      case e: Difference => e.copy(annotations = anns)
      case e: Metric => e.copy(annotations = anns)
      case e: AnonMetric => e.copy(annotations = anns)
      case e: ParamMetric => e.copy(annotations = anns)
      case e: Attribute => e.copy(annotations = anns)
      case e: Widen => e.copy(annotations = anns)
      case e: Drop => e.copy(annotations = anns)
      case e: Prev => e.copy(annotations = anns)
      case e: Delta => e.copy(annotations = anns)
      case e: Cast => e.copy(annotations = anns)
      case e: Demote => e.copy(annotations = anns)
      case e: Promote => e.copy(annotations = anns)
      case e: Split => e.copy(annotations = anns)
      case e: Relabel => e.copy(annotations = anns)
      case e: OpApply => e.copy(annotations = anns)
      case e: Param => e.copy(annotations = anns)
      case e: Literal => e.copy(annotations = anns)
      case e: Override => e.copy(annotations = anns)
      case e: Variable => e.copy(annotations = anns)
      case e: Abstraction => e.copy(annotations = anns)
      case e: Application => e.copy(annotations = anns)
    }

    /**
    Rebuilds this node with f applied to each direct subexpression. Expressions inside
    intersections, signatures and metric definitions are left alone.
    */
    def transformChildren(f: Expr => Expr): Expr = this match {
      // f is applied once to each direct child and is not recursive. A caller that wants a deep
      // rewrite must call transformChildren again inside f.
      case e: Aggregation => e.copy(expr = f(e.expr))
      case e: AggregationAtInter => e.copy(expr = f(e.expr))
      // Both the diced expression and each dicer are children, and the disj flag is kept.
      case e: Dice => e.copy(expr = f(e.expr), dicers = e.dicers.map(f))
      case e: Filter =>
        // Each comparison keeps its operator, and only its expression goes through f.
        e.copy(expr = f(e.expr), comps = e.comps.map(c => c.copy(expr = f(c.expr))))
      case e: Composite => e.copy(exprs = e.exprs.map(f))
      case e: Difference => e.copy(left = f(e.left), right = f(e.right))
      // Only the optional transform is a child; the intersection and name stay as they are.
      case e: ParamMetric => e.copy(optTransform = e.optTransform.map(f))
      case e: Widen => e.copy(expr = f(e.expr))
      case e: Drop => e.copy(expr = f(e.expr))
      case e: Prev => e.copy(expr = f(e.expr))
      case e: Delta => e.copy(expr = f(e.expr))
      case e: Cast => e.copy(expr = f(e.expr))
      case e: Demote => e.copy(expr = f(e.expr))
      case e: Promote => e.copy(expr = f(e.expr))
      case e: Split => e.copy(expr = f(e.expr))
      case e: Relabel => e.copy(expr = f(e.expr))
      case e: OpApply => e.copy(exprs = e.exprs.map(f))
      case e: Override => e.copy(exprs = e.exprs.map(f))
      // Only expression formals have their defaults rewritten. Defaults of intersection formals
      // are intersections and are left alone.
      case e: Abstraction =>
        e.copy(exprFormals = e.exprFormals.map(x => x.copy(default = x.default.map(f))),
               body = f(e.body))
      case e: Application =>
        // The function and the expression actuals are rewritten. Intersection actuals keep their
        // content.
        e.copy(fun = f(e.fun), exprActuals = e.exprActuals.map(x => x.copy(content = f(x.content))))
      // These nodes have no Expr children, so f is never called and the node is returned
      // unchanged.
      case _: Metric | _: AnonMetric | _: Attribute | _: Param | _: Literal | _: Variable => this
    }

    /**
    The variables this expression refers to without binding them.
    */
    def freeVars(): Set[Name] = this match {
      case Variable(name, _) => Set(name)
      // Needs its own case because transformChildren skips intersections, so the default case
      // would miss variables in inter.
      case Widen(e, inter, _) => e.freeVars() ++ inter.freeVars()
      case AggregationAtInter(_, e, inter, _) => e.freeVars() ++ inter.freeVars()
      case ParamMetric(_, inter, optTransform, _) =>
        inter.freeVars() ++ optTransform.toSet.flatMap((t: Expr) => t.freeVars())
      // Param and Literal have no Expr children; their only variables are those in the signature's
      // intersection.
      case Param(_, sig, _) => sig.inter.freeVars()
      case Literal(sig, _, _) => sig.inter.freeVars()
      // An AnonMetric without a signature falls through to the default case, which finds no
      // children and yields the empty set. The metric's implementation and settings are not
      // searched in either case.
      case AnonMetric(MetricAnon(Some(BaseSignature(inter, _)), _, _), _) => inter.freeVars()
      case Abstraction(interFormals, exprFormals, body, _) =>
        // Removes the names of both kinds of formal from the combined set of defaults and body.
        // With formal x and body add(x, y), the result is {y}, and a default that mentions x does
        // not make x free either.
        val bound = interFormals.map(_.name) ++ exprFormals.map(_.name)
        (interFormals.flatMap(_.default.toList.flatMap(_.freeVars())) ++
          exprFormals.flatMap(_.default.toList.flatMap(_.freeVars())) ++
          body.freeVars()).toSet -- bound
      // An application binds nothing, so its result is the plain union of the function and the
      // actuals of both kinds.
      case Application(fun, interActuals, exprActuals, _) =>
        fun.freeVars() ++ interActuals.flatMap(_.content.freeVars()) ++
          exprActuals.flatMap(_.content.freeVars())
      // Handles every remaining node by collecting the children's free variables through
      // transformChildren. The closure returns each child unchanged only to satisfy the signature,
      // and the rebuilt node is discarded.
      case e =>
        var vars = Set[Name]()
        e.transformChildren { child => vars ++= child.freeVars(); child }
        vars
    }

    /**
    Throws when the expression refers to a variable it does not bind.
    */
    def checkClosedExpr: Unit = {
      // The error message lists every unbound name found, not just the first one.
      val vars = freeVars()
      if (vars.nonEmpty)
        QueryUtils.throwExceptionResponse(
          s"Expression refers to unbound variables ${vars.mkString(", ")}: $this")
    }
  }

  case class Aggregation(method: Aggregation.Method.T, expr: Expr,
                         groupings: List[Aggregation.Grouping.T],
                         annotations: Annotations) extends Expr

  object Aggregation {

    object Method {

      sealed abstract class T

      /**
       * Each of these objects overrides toString with the name printed for the method. HeaderSort,
       * Named and Composite keep the default case-class toString.
       */
      case object Collect extends T { override val toString = "collect" }
      case object Total extends T { override val toString = "total" }
      case object Min extends T { override val toString = "min" }
      case object Max extends T { override val toString = "max" }
      case object Count extends T { override val toString = "count" }
      case object KeySort extends T { override val toString = "key-sort" }
      case object Histogram extends T {
        override val toString = "histogram"
        /**
         * getHistogramLabel returns this label.
         */
        val label = Names.Bin
      }
      case object Sort extends T {
        override val toString = "sort"
        val label = Names.Index
      }
      /**
       * Carries the level whose headers are sorted, and prints as a case class.
       */
      case class HeaderSort(qlevel: QualifiedLevel) extends T
      case object Ambig extends T { override val toString = "ambig" }
      case object Average extends T { override val toString = "average" }
      case object Mode extends T { override val toString = "mode" }
      case object CountDistinct extends T { override val toString = "count_distinct" }

      /**
      An aggregation named in the model.
      */
      case class Named(name: Name) extends T

      /**
      One method per label, applied label by label.
      */
      case class Composite(components: Seq[CompositeComponent]) extends T

      /**
       * One entry of a Composite method, pairing a label and an optional hierarchy with the method
       * used for it.
       */
      case class CompositeComponent(label: Name, hierarchy: Option[Name], method: T)
    }

    object Grouping {

      sealed abstract class T

      case class All(label: Name) extends T

      case class Map(label: Name, optHier: Option[Name], level: Name) extends T

      case class Slide(mapping: Name) extends T
    }
  }

  /**
  Aggregates an expression to an intersection.
  */
  case class AggregationAtInter(method: Aggregation.Method.T, expr: Expr, inter: Intersection,
                                annotations: Annotations) extends Expr

  case class Dice(expr: Expr, dicers: List[Expr], disj: Boolean,
                  annotations: Annotations) extends Expr

  case class Filter(expr: Expr, comps: List[Filter.Comparison], disj: Boolean,
                    annotations: Annotations) extends Expr

  object Filter {
    case class Comparison(op: Comparator.T, expr: Expr)
  }

  case class Composite(op: Composite.Op, exprs: List[Expr], annotations: Annotations) extends Expr

  object Composite {
    sealed abstract class Op
    /**
     * Inside object Composite, the name Intersection refers to this operator and not to
     * Surface.Intersection. Qualify it as Composite.Intersection elsewhere to avoid confusion with
     * the class.
     */
    case object Intersection extends Op
    case object Union extends Op
  }

  case class Difference(left: Expr, right: Expr, annotations: Annotations) extends Expr

  case class Metric(name: Name, annotations: Annotations) extends Expr

  case class AnonMetric(metric: MetricAnon, annotations: Annotations) extends Expr

  case class ParamMetric(name: Name, inter: Intersection, optTransform: Option[Expr],
                         annotations: Annotations) extends Expr

  case class Attribute(qlevel: QualifiedLevel, name: Name, annotations: Annotations) extends Expr

  case class Widen(expr: Expr, inter: Intersection, annotations: Annotations) extends Expr

  case class Drop(expr: Expr, annotations: Annotations) extends Expr

  case class Prev(expr: Expr, annotations: Annotations) extends Expr

  case class Delta(delta: Delta.T, expr: Expr, annotations: Annotations) extends Expr

  object Delta {
    sealed abstract class T
    case object Assertions extends T { override val toString = "assertions" }
    case object Retractions extends T { override val toString = "retractions" }
  }

  case class Cast(expr: Expr, typ: Types.T, annotations: Annotations) extends Expr

  case class Demote(expr: Expr, label: Name, annotations: Annotations) extends Expr

  case class Promote(expr: Expr, optLabel: Option[Name], annotations: Annotations) extends Expr

  case class Split(map: Map[Name, Seq[Name]], expr: Expr, annotations: Annotations) extends Expr

  case class Relabel(map: Map[Name, Name], expr: Expr, annotations: Annotations) extends Expr

  case class OpApply(op: Op, exprs: List[Expr], annotations: Annotations) extends Expr

  /**
   * Ops compare by their Name as case classes, so an Op built elsewhere from the same name equals
   * the matching predefined one.
   */
  case class Op(name: Name) {
    override val toString = name.text
  }

  object Op {
    /**
     * The five predefined operators, each built from its text with Name.of.
     */
    val Add = Op(Name.of("add"))
    val Subtract = Op(Name.of("subtract"))
    val Multiply = Op(Name.of("multiply"))
    val Divide = Op(Name.of("divide"))
    val Abs = Op(Name.of("abs"))
  }

  case class Param(name: Name, sig: BaseSignature, annotations: Annotations) extends Expr

  case class Literal(sig: BaseSignature, rows: List[List[Constant]], annotations: Annotations)
    extends Expr

  case class Override(exprs: List[Expr], annotations: Annotations) extends Expr

  case class Variable(name: Name, annotations: Annotations) extends Expr

  case class Abstraction(interFormals: List[InterFormal], exprFormals: List[ExprFormal],
                         body: Expr, annotations: Annotations) extends Expr

  case class Application(fun: Expr, interActuals: List[InterActual],
                         exprActuals: List[ExprActual], annotations: Annotations) extends Expr

  /**
   * Delegates to Histogram.label, so callers share the label that the aggregation method defines.
   */
  def getHistogramLabel: Name = Aggregation.Method.Histogram.label

  // ---- Factories with empty annotations -----------------------

  def mkAggregation(method: Aggregation.Method.T, expr: Expr,
                    groupings: List[Aggregation.Grouping.T]): Aggregation =
    // Each mk* factory passes Annotations.empty. Annotations can be added afterwards with
    // addAnnotations, which returns the node unchanged when the map to add is empty.
    Aggregation(method, expr, groupings, Annotations.empty)

  def mkDice(expr: Expr, dicers: List[Expr], disj: Boolean): Dice =
    Dice(expr, dicers, disj, Annotations.empty)

  def mkFilter(expr: Expr, comps: List[Filter.Comparison], disj: Boolean): Filter =
    Filter(expr, comps, disj, Annotations.empty)

  def mkComposite(op: Composite.Op, exprs: List[Expr]): Composite =
    Composite(op, exprs, Annotations.empty)

  def mkDifference(left: Expr, right: Expr): Difference =
    Difference(left, right, Annotations.empty)

  /**
   * Override keeps its expressions in the given order, and transformChildren maps over them in
   * that order.
   */
  def mkOverride(exprs: List[Expr]): Override = Override(exprs, Annotations.empty)

  def mkMetric(name: Name): Metric = Metric(name, Annotations.empty)

  def mkAnonMetric(metric: MetricAnon): AnonMetric = AnonMetric(metric, Annotations.empty)

  def mkParamMetric(name: Name, inter: Intersection, optTransform: Option[Expr]): ParamMetric =
    ParamMetric(name, inter, optTransform, Annotations.empty)

  def mkAttribute(qlevel: QualifiedLevel, name: Name): Attribute =
    Attribute(qlevel, name, Annotations.empty)

  /**
   * The intersection is stored as given and may be unresolved. freeVars looks into it, while
   * transformChildren does not.
   */
  def mkWiden(expr: Expr, inter: Intersection): Widen = Widen(expr, inter, Annotations.empty)

  def mkDrop(expr: Expr): Drop = Drop(expr, Annotations.empty)

  def mkPrev(expr: Expr): Prev = Prev(expr, Annotations.empty)

  def mkDemote(expr: Expr, label: Name): Demote = Demote(expr, label, Annotations.empty)

  def mkOpApply(op: Op, exprs: List[Expr]): OpApply = OpApply(op, exprs, Annotations.empty)

  def mkCast(expr: Expr, typ: Types.T): Cast = Cast(expr, typ, Annotations.empty)

  def mkParam(name: Name, sig: BaseSignature): Param = Param(name, sig, Annotations.empty)

  /**
   * Rows are stored as given. Nothing here checks their width against the signature's numColumns.
   */
  def mkLiteral(sig: BaseSignature, rows: List[List[Constant]]): Literal =
    Literal(sig, rows, Annotations.empty)

  def mkVariable(name: Name): Variable = Variable(name, Annotations.empty)

  def mkApplication(fun: Expr, interActuals: List[InterActual],
                    exprActuals: List[ExprActual]): Application =
    // The actuals are stored in the order given, and freeVars takes the union over both lists.
    Application(fun, interActuals, exprActuals, Annotations.empty)
}
