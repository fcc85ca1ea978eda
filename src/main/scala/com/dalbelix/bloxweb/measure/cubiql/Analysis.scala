package com.dalbelix.bloxweb.measure
package cubiql

import com.dalbelix.ast.Name
import com.dalbelix.ast.logiql.DerivationType

import semantic.{CubiqlConversion, KeyOrder, Point, PreModel, Types}
import semantic.Dimension.Level

import QueryUtils.throwExceptionResponse

/**
 * Analysis of surface expressions: signatures, points, key orders, types and the metrics they
 * refer to. Most answers come from the core form of the expression, which carries the signature;
 * metric references are answered from the model directly, since the conversion to core asks for
 * them.
 *
 * Each analysis takes the environment implicitly, or as a last explicit argument.
 */
object Analysis {
  import Surface._

  /**
   * The core form of the expression; conversion problems are thrown.
   */
  private def core(expr: Expr)(implicit env: Environment): Core.Expr =
    CoreConversion.convert(bindVariables(expr)).force()

  /**
   * Variables typed in the environment (Environment.updateVars) stand for parameters of their
   * signature, as IdentState.fromEnvironment makes them for the parser.
   */
  private def bindVariables(expr: Expr)(implicit env: Environment): Expr =
    if (env.varSignatures.isEmpty) expr
    else expr match {
      case Variable(name, annotations) if env.varSignatures.contains(name) =>
        val sig = env.varSignatures(name)
        Param(name, Signature.baseSignature(sig.point.intersection, sig.valueType), annotations)
      case _ =>
        expr.transformChildren(bindVariables)
    }

  // ---- Signatures and points ---------------------------------------

  /**
   * None when the expression does not convert to core.
   */
  def signature(expr: Expr)(implicit env: Environment): Option[semantic.Signature] =
    CoreConversion.convert(bindVariables(expr)) match {
      case ProblemSuccess(cExpr, _) => Some(cExpr.sig)
      case _ => None
    }

  def signature(expr: Expr, env: Environment)(
      implicit d: DummyImplicit): Option[semantic.Signature] =
    signature(expr)(env)

  def typeOf(expr: Expr)(implicit env: Environment): Option[Types.T] =
    core(expr).sig.scalarType

  def typeOf(expr: Expr, env: Environment)(implicit d: DummyImplicit): Option[Types.T] =
    typeOf(expr)(env)

  def isFunctional(expr: Expr)(implicit env: Environment): Boolean = core(expr).isFunctional

  def isFunctional(expr: Expr, env: Environment)(implicit d: DummyImplicit): Boolean =
    isFunctional(expr)(env)

  def isPositionOnly(expr: Expr)(implicit env: Environment): Boolean = core(expr).isPositionOnly

  def isPositionOnly(expr: Expr, env: Environment)(implicit d: DummyImplicit): Boolean =
    isPositionOnly(expr)(env)

  def isMaterialized(expr: Expr)(implicit env: Environment): Boolean =
    CoreAnalysis.isMaterialized(core(expr), env.logiql)

  def isMaterialized(expr: Expr, env: Environment)(implicit d: DummyImplicit): Boolean =
    isMaterialized(expr)(env)

  def isValueMaterialized(expr: Expr)(implicit env: Environment): Boolean =
    CoreAnalysis.isValueMaterialized(core(expr), env)

  def isValueMaterialized(expr: Expr, env: Environment)(implicit d: DummyImplicit): Boolean =
    isValueMaterialized(expr)(env)

  /**
   * The point of the expression. An aggregation to an intersection sits at that intersection.
   */
  def point(expr: Expr)(implicit env: Environment): Point = expr match {
    case AggregationAtInter(_, _, inter, _) => Point.of(inter)
    case _ => core(expr).sig.point
  }

  def point(expr: Expr, env: Environment)(implicit d: DummyImplicit): Point = point(expr)(env)

  /**
   * The point the expression is aggregated from: for an aggregation, the point of what it
   * aggregates.
   */
  def pointAgg(expr: Expr)(implicit env: Environment): Point = CoreAnalysis.pointAgg(core(expr))

  def pointAgg(expr: Expr, env: Environment)(implicit d: DummyImplicit): Point = pointAgg(expr)(env)

  def pointMetric(metric: semantic.Metric)(implicit env: Environment): Point = metric.sig.point

  def pointMetric(metric: semantic.Metric, env: Environment)(implicit d: DummyImplicit): Point =
    pointMetric(metric)(env)

  def defaultValue(expr: Expr)(implicit env: Environment): Option[Constant] =
    CoreAnalysis.defaultValue(core(expr), env)

  def defaultValue(expr: Expr, env: Environment)(implicit d: DummyImplicit): Option[Constant] =
    defaultValue(expr)(env)

  // ---- Key orders ----------------------------------------------------

  def keyOrder(expr: Expr)(implicit env: Environment): KeyOrder = expr match {
    case _: Metric | _: AnonMetric =>
      metricKeyOrder(getMetric(expr))
    case ParamMetric(_, inter, _, _) =>
      // A metric used at another point keeps the order of the metric's own labels.
      KeyOrder.fromPointAsSubOrder(Point.of(inter), metricKeyOrder(getMetric(expr)))(env.model)
    case _ =>
      CoreAnalysis.keyOrder(core(expr), env)
  }

  def keyOrder(expr: Expr, env: Environment)(implicit d: DummyImplicit): KeyOrder =
    keyOrder(expr)(env)

  /**
   * The metric's own key order, or the default order of its point.
   */
  def metricKeyOrder(metric: semantic.Metric)(implicit env: Environment): KeyOrder =
    metric.keyOrderOpt.getOrElse(KeyOrder.fromPoint(metric.sig.point)(env.model))

  def metricKeyOrder(metric: semantic.Metric, env: Environment)(
      implicit d: DummyImplicit): KeyOrder =
    metricKeyOrder(metric)(env)

  /**
   * The levels of a literal intersection, in the order written.
   */
  def intersectionKeyOrder(inter: Intersection)(implicit premodel: PreModel): KeyOrder =
    KeyOrder(inter.levels.map { qlevel =>
      premodel.lookupLevel(qlevel) match {
        case Some(level) => (qlevel.label, level)
        case None => throwExceptionResponse(s"Qualified level $qlevel does not exist in the model")
      }
    })

  def intersectionKeyOrder(inter: Intersection, premodel: PreModel)(
      implicit d: DummyImplicit): KeyOrder =
    intersectionKeyOrder(inter)(premodel)

  /**
   * The order in which labels are unwound when the expression is stepped to dest.
   */
  def unwindOrder(expr: Expr, dest: Point)(implicit env: Environment): List[Name] =
    CoreAnalysis.unwindOrder(core(expr), dest, env)

  def unwindOrder(expr: Expr, dest: Point, env: Environment)(
      implicit d: DummyImplicit): List[Name] =
    unwindOrder(expr, dest)(env)

  // ---- Metrics and attributes -------------------------------------------

  def getMetricName(expr: Expr): Option[Name] = expr match {
    case Metric(name, _) => Some(name)
    case ParamMetric(name, _, _, _) => Some(name)
    case _ => None
  }

  def getMetric(expr: Expr)(implicit env: Environment): semantic.Metric = expr match {
    case Metric(name, _) => env.model.getMetric(name)
    case ParamMetric(name, _, _, _) => env.model.getMetric(name)
    case AnonMetric(metric, _) => CubiqlConversion.convert(metric, env.model)
    case _ => throwExceptionResponse(s"Not a metric: $expr")
  }

  def getMetric(expr: Expr, env: Environment)(implicit d: DummyImplicit): semantic.Metric =
    getMetric(expr)(env)

  def getAttribute(attribute: Attribute)(implicit env: Environment): Level.Attribute =
    env.model.lookupLevel(attribute.qlevel) match {
      case Some(level) => level.getAttribute(attribute.name, attribute.toString)
      case None =>
        throwExceptionResponse(s"Qualified level ${attribute.qlevel} does not exist in the model")
    }

  /**
   * True for a metric stored in an EDB predicate.
   */
  def edbMetric(name: Name)(implicit env: Environment): Boolean =
    env.model.metrics.get(name) match {
      case Some(semantic.Metric(_, _, MetricImplPredicate(pred), _)) =>
        env.logiql.predicates.get(pred.name).exists(_.derv == DerivationType.EDB)
      case _ => false
    }

  // ---- Types ---------------------------------------------------------

  /**
   * The primitive type that backs a type: a named type resolves through its type definition, or
   * else through the id attribute of the level it is the entity of.
   */
  def primitiveTypeOfType(typ: Types.T)(implicit env: Environment): Types.T = typ match {
    case Types.Named(name) =>
      env.model.types.get(name) match {
        case Some(definition) => primitiveTypeOfType(definition.backingType)
        case None =>
          primitiveTypeOfType(env.model.levelFromType(typ).getAttribute(Names.id).typ)
      }
    case _ => typ
  }

  /**
   * Totals need a numeric expression; the expression is typed in optEnv when given (an
   * environment with extra variable typings), else in env.
   */
  def assertAggIsNumeric(expr: Expr, method: Aggregation.Method.T,
                         optEnv: Option[Environment] = None, env: Environment): Unit =
    method match {
      case Aggregation.Method.Total | Aggregation.Method.Average =>
        typeOf(expr)(optEnv.getOrElse(env)) match {
          case Some(typ) if typ.isNumeric =>
          case optTyp =>
            throwExceptionResponse(
              s"$method aggregations only work on expressions of numeric type, " +
                s"not ${optTyp.getOrElse("position-only")}: $expr")
        }
      case _ =>
    }

  // ---- Annotations ---------------------------------------------------

  /**
   * The annotations that the core form keeps: the default value, functional and inlined flags,
   * the region and the volatile lists. Others only steer desugaring.
   */
  def trimAnnotations(expr: Expr)(implicit env: Environment): Annotations =
    Annotations(expr.annotations.map.filter { case (k, _) => coreAnnotations.contains(k) })

  private val coreAnnotations: Set[Name] =
    Set(Names.defaultValue, Names.functional, Names.inlined, Names.region,
      Name.of("volatileEDB"), Name.of("volatileIDB"))

  // ---- Commutative sets ------------------------------------------------

  /**
   * An intersection of conjunctive dice (or dice with a single dicer) of one expression: the
   * dice can be merged into one.
   */
  def isCommutativeDiceSet(expr: Expr)(implicit env: Environment): Boolean = expr match {
    case Composite(Composite.Intersection, exprs @ (Dice(first, _, _, _) :: _), _) =>
      exprs.forall {
        case Dice(e, dicers, disj, _) => e == first && (!disj || dicers.size <= 1)
        case _ => false
      }
    case _ => false
  }

  def isCommutativeDiceSet(expr: Expr, env: Environment)(implicit d: DummyImplicit): Boolean =
    isCommutativeDiceSet(expr)(env)

  /**
   * An intersection of conjunctive filters (or filters with a single comparison) of one
   * expression: the filters can be merged into one.
   */
  def isCommutativeFilterSet(expr: Expr)(implicit env: Environment): Boolean = expr match {
    case Composite(Composite.Intersection, exprs @ (Filter(first, _, _, _) :: _), _) =>
      exprs.forall {
        case Filter(e, comps, disj, _) => e == first && (!disj || comps.size <= 1)
        case _ => false
      }
    case _ => false
  }

  def isCommutativeFilterSet(expr: Expr, env: Environment)(implicit d: DummyImplicit): Boolean =
    isCommutativeFilterSet(expr)(env)

  // ---- Inverses --------------------------------------------------------

  /**
   * Ways to compute the metrics that expr reads from the metric named name, which expr defines:
   * each map gives an expression per metric, over the metric name and the other operands. The
   * arithmetic operators are solved for each metric operand in turn; a metric, a cast or a
   * relabeling is inverted directly. An empty list when the expression cannot be inverted.
   */
  def inverses(name: Name, expr: Expr)(implicit env: Environment): List[Map[Name, Expr]] =
    solve(expr, mkMetric(name)).map(_.toMap)

  def inverses(name: Name, expr: Expr, env: Environment)(
      implicit d: DummyImplicit): List[Map[Name, Expr]] =
    inverses(name, expr)(env)

  /**
   * The assignments that make expr equal to result, one list per way of solving.
   */
  private def solve(expr: Expr, result: Expr)(implicit env: Environment): List[List[(Name, Expr)]] =
    expr match {
      case Metric(m, _) =>
        List(List(m -> result))

      case Cast(e, _, _) =>
        typeOf(e) match {
          case Some(typ) => solve(e, mkCast(result, typ))
          case None => Nil
        }

      case Relabel(map, e, _) =>
        solve(e, Relabel(map.map(_.swap), result, Annotations.empty))

      case OpApply(op, List(left, right), _) =>
        // result = left op right, solved for one side with the other side unchanged
        def forLeft(inv: Expr) = solve(left, inv)
        def forRight(inv: Expr) = solve(right, inv)
        op match {
          case Op.Add =>
            forLeft(mkOpApply(Op.Subtract, List(result, right))) ++
              forRight(mkOpApply(Op.Subtract, List(result, left)))
          case Op.Subtract =>
            forLeft(mkOpApply(Op.Add, List(result, right))) ++
              forRight(mkOpApply(Op.Subtract, List(left, result)))
          case Op.Multiply =>
            forLeft(mkOpApply(Op.Divide, List(result, right))) ++
              forRight(mkOpApply(Op.Divide, List(result, left)))
          case Op.Divide =>
            forLeft(mkOpApply(Op.Multiply, List(result, right))) ++
              forRight(mkOpApply(Op.Divide, List(left, result)))
          case _ => Nil
        }

      case _ => Nil
    }
}
