/*
 * Works out, for each Core expression, how it becomes a LogiQL predicate: whether it is inlined or
 * materialized, what default value it carries, its key order and key types, its name, and its
 * pulse and derivation kind. The predicate builders call the others: predicate looks for an
 * already declared predicate and otherwise builds one from keyTypes, defaultValue,
 * predicatePulseDerivation and predId. Rollup expressions pair an expression with a target point
 * and get their own rollup point, key order and predicate. All lookups read the shared
 * Environment, notably model.keyOrders, the declared logiql predicates and partitionedRules;
 * inlining also depends on the global MeasureState.queryPredicates flag. unwindWeights and
 * unwindOrder rank the labels of an expression by weights built up over its tree.
 */
package com.dalbelix.bloxweb.measure.cubiql

import com.dalbelix.ast.Name
import com.dalbelix.ast.logiql.{DerivationType, Type}
import com.dalbelix.bloxweb.measure.semantic.{Dimension, KeyOrder, Point, Types}
import com.dalbelix.bloxweb.measure.{CommonCodeGen, Environment, MeasureState, Names, QueryUtils}
import com.dalbelix.common.collection.Maps
import com.dalbelix.common.relationship
import com.dalbelix.bloxweb.measure
import com.dalbelix.bloxweb.measure.lang.{Analysis => LangAnalysis}

object CoreAnalysis {
  import Core._
  import measure.semantic.{Predicate => SemPred}
  import measure._
  import QueryUtils.throwExceptionResponse

  /**
   * Gathers Param nodes into a set: a bare Param adds itself, and a dialogue-backed Metric adds
   * all of its parameters. Other nodes add nothing, and repeated params collapse because the store
   * is a set.
   */
  class RelVisitor(env: Environment) extends Visitor {
    import collection.mutable.HashSet

    /**
     * Mutable and shared by every visit call on this instance; rels returns an immutable copy, so
     * later visits do not change a set already returned.
     */
    private val relSet = new HashSet[Param]()

    def rels(): Set[Param] = relSet.toSet

    override def visit(expr: Expr): Unit = expr match {
      case Metric(MetricImplDialogue(params, _, _), _, _, _, _) =>
        relSet ++= params

      case param : Param =>
        relSet += param

      case _ =>
    }
  }

  /**
   * Looks the metric up in the model by name. Only a predicate-backed implementation yields a
   * predicate; any other implementation gives None.
   */
  def getMetricPred(metricName: Name, env: Environment): Option[SemPred] = {
    env.model.getMetric(metricName).impl match {
      case cubiql.Surface.MetricImplPredicate(pred) => Some(pred)

      case _ => None
    }
  }

  /**
   * Resolves a predicate from an expression: a predicate-backed Metric carries it directly, a
   * ParamMetric is resolved through the model by its name, and every other expression gives None.
   */
  def getMetricPred(expr: Expr, env: Environment): Option[SemPred] = {
    expr match {
      case Metric(MetricImplPredicate(pred), _, _, _, _) =>
        Some(pred)

      case ParamMetric(name, _, _, _, _, _) =>
        CoreAnalysis.getMetricPred(name, env)

      case _ =>
        None
    }
  }

  /**
   * Multipliers used by unwindWeights. Labels constrained by a non-materialized dicer are scaled
   * by 1.5 and those constrained by a materialized dicer by 0.5, so non-materialized restrictions
   * push labels later in the unwind order. Relabel and split targets get their own multipliers
   * below.
   */
  private val nonMaterializedFactor = 1.5d

  private val materializedFactor = .5d

  private val relabelFactor = 1.25d

  private val splitFactor = 1.5d

  /**
   * Finds the name of the LogiQL predicate behind the metric (the predicate name, or the dialogue
   * response name) and reports whether it is declared with Inlined derivation. A name that is not
   * declared counts as not inlined.
   */
  def isInlinedMetric(impl: MetricImpl, env: Environment) = {
    val predicates = env.logiql.predicates
    val name = impl match {
      case MetricImplPredicate(pred) => pred.name
      case MetricImplDialogue(_, response, _) => response
    }

    predicates.get(name).map(_.derv == DerivationType.Inlined).getOrElse(false)
  }

  /**
   * The restriction is met with the expression point, and hierarchies are forgotten, so that the
   * two points are compared only by their labels.
   */
  def isInlinedRestriction(exprInlined: Boolean, exprPoint: Point,
    restriction: Expr) =
  {
    val restrictionPoint = restriction.sig.point
    val glbPoint = (restrictionPoint glb exprPoint).forgetHierarchies.normalize

    projectLabels(restrictionPoint.difference(glbPoint).get)
    // Labels of the expression point that are projected away or narrowed to ranges when the
    // expression point is lowered to the common point.
    val restrictionOnly = projectLabels(exprPoint.difference(glbPoint).get)

    // inlined if the expression is inlined and none of its labels get
    // projected away by the restriction, or if both have the same point
    if (exprInlined && (restrictionOnly.size == 0)) {
      true
    } else {
      exprPoint == restrictionPoint
    }
  }

  /**
   * Joins the annotation with inference. With no annotation the inferred answer is used, and an
   * annotation of false always wins. An annotation of true is accepted only when inference agrees;
   * otherwise an error response is thrown.
   */
  def isInlined(expr: Expr)(implicit env: Environment): Boolean = {
    val tuple = (Annotations.getInlined(expr.annotations), inferInlined(expr, env))
    tuple match {
      case (None, inferred) => inferred
      case (Some(false), _) => false
      case (Some(true), true) => true
      case (Some(true), false) =>
        throwExceptionResponse(s"Expression defining a metric was annotated " +
          s"to be inlined, but it is not inlinable: $expr")
    }
  }

  /**
   * Has two modes. In query-predicate mode only attributes and metrics whose predicate is declared
   * Inlined are inlined. Otherwise each expression kind has its own rule below, and every case of
   * the second match is listed.
   */
  def inferInlined(expr: Expr, env: Environment): Boolean = {
    if (MeasureState.queryPredicates)
      expr match {
        case expr : Metric =>
          isInlinedMetric(expr.impl, env)

        case expr : Attribute =>
          true

        case _ =>
          false
      } else {
          expr match {
        case Aggregation(Aggregation.Method.Collect, inner, _, _, _) =>
          // A collect is inlined only when it keeps the inner point. For example, a collect that
          // regroups to fewer labels has a different point and is not inlined.
          expr.sig.point == inner.sig.point.normalize

        case Composite(op, exprs, _, _) =>
          // Any non-union composite is inlined; a union is inlined only when it has exactly one
          // member.
          op != Composite.Union || exprs.size == 1

        // the following expression types are inlined only if they apply to
        // dimensional expressions
        case filter : Filter =>
          // Example: a disjunctive filter with two comparisons over a two-level point is not
          // inlined; the same filter with one comparison is inlined.
          expr.sig.point.levels.size > 1 &&
            (!filter.disj || filter.comps.size == 1)

        case dice : Dice =>
          expr.sig.point.levels.size > 1 &&
            (!dice.disj || dice.dicers.size == 1)

        case _ : Attribute =>
          true

        case expr: Metric =>
          isInlinedMetric(expr.impl, env)

        case _ : OpApply | _ : Cast | _ : Widen | _ : Drop | _: Prev | _ : Delta =>
          true

        // literals with at most one row are inlined
        case Literal(_, rows, _, _) =>
          rows.length < 2

        case _ : Demote | _ : Promote | _ : Split | _ : Relabel | _ : Difference =>
          true

        case _ : ParamMetric | _ : Param =>
          false

        case _ : Aggregation | _ : Override =>
          false
      }
    }
  }

  /**
   * An annotated default counts only when it is a single Constant whose type equals the
   * expression's scalar type; any other annotation is silently ignored. For functional expressions
   * the inferred and annotated values must agree when both exist, and either one alone is used.
   * For a set-valued expression, any default annotation that passes the check throws, and no
   * annotation gives None.
   */
  def defaultValue(expr: Expr, env: Environment): Option[Constant] = {
    val optTyp = expr.sig.scalarType
    val annotated = expr.annotations.map.get(Names.defaultValue).flatMap {
      case List(c : Constant) if (Some(c.typ) == optTyp) =>
        Some(c)

      case _ =>
        None
    }

    if (expr.isFunctional) {
      val inferred = inferDefaultValue(expr, env)

      (inferred, annotated) match {
        case (Some(v1), Some(v2)) =>
          if (v1 == v2) inferred
          else
            throwExceptionResponse(
              s"Annotated and inferred default values do not match: $expr")

        case (Some(v1), None) =>
          inferred

        case (None, Some(v2)) =>
          annotated

        case (None, None) =>
          None
      }
    } else {
      annotated.flatMap { c =>
        throwExceptionResponse(s"Expression $expr is set-valued " +
          s"so it cannot have a default value, yet it has been annotated " +
          s"with one: $c")
      }
    }
  }

  /**
   * Derives a default from the structure of the expression, recursing through defaultValue, so the
   * annotations on subexpressions also take part. Leaves read the default of their declared LogiQL
   * predicate.
   */
  def inferDefaultValue(expr: Expr, env: Environment): Option[Constant] = {
    val optTyp = expr.sig.scalarType
    expr match {
      case Attribute(llevel, attr, _, _) =>
        val predName = llevel.alevel.level.getAttribute(attr).pred.name
        val optPred = env.logiql.predicates.get(predName)
        optPred.flatMap(_.defaultValue.flatMap(LogiQLConversion.convert))

      case expr : Metric =>
        val optModelDefault = expr.impl match {
          case MetricImplPredicate(pred) =>
            pred.optDefault

          case _ =>
            None
        }
        // A default declared on the model predicate wins. Otherwise the default of the LogiQL
        // predicate named by predId is converted, if that predicate exists and has a default.
        optModelDefault orElse {
          env.logiql.predicates.get(Name.of(predId(expr)(env)))
            .flatMap(_.defaultValue.flatMap(LogiQLConversion.convert))
        }

      case ParamMetric(name, _, _, _, _, _) =>
        env.logiql.predicates.get(Name.of(predId(expr)(env)))
          .flatMap(_.defaultValue.flatMap(LogiQLConversion.convert))

      // The pattern's expr shadows the outer one, so the default is taken from the aggregated
      // input, while optTyp is still the type of the aggregation result.
      case Aggregation(method, expr, _, _, _) =>
        val optDefault = defaultValue(expr, env)
        (method, optDefault) match {
          case (Aggregation.Method.Total, Some(c)) =>
            // A total keeps the inner default only if it equals the zero default that Cubinators
            // gives for the result type; any other inner default gives None. Count and every
            // method not listed here give None.
            optTyp.flatMap(Cubinators.zeroDefault.lift(_).filter(_ == c))

          case (Aggregation.Method.Min, _) =>
            optDefault

          case (Aggregation.Method.Max, _) =>
            optDefault

          case _ =>
            None
        }

      case OpApply(op, exprs, _, _) =>
        val optTyps = exprs.map(_.sig.scalarType)
        // The argument defaults are passed as a function, so they are computed only if the helper
        // asks for them.
        Helper.inferOpDefaultValue(op.name, optTyps,
          () => exprs.map(e => defaultValue(e, env)), env)

      case Relabel(_, expr, _, _) =>
        defaultValue(expr, env)

      case Composite(Composite.Union, exprs, _, _) =>
        // Members without a default are ignored. For example, member defaults {0, 0, none} give 0,
        // and {0, 1} give None.
        val exprDefs = exprs.flatMap(e => defaultValue(e, env)).toSet
        if (exprDefs.size == 1) Some(exprDefs.head) else None

      case Composite(Composite.Intersection, exprs, _, _) =>
        // Unlike union, every member must have a default, and all of them must be equal; one
        // missing default gives None.
        val exprDefs = exprs.map(e => defaultValue(e, env))
        if (exprDefs.forall(_.isDefined)) {
          val defVals = exprDefs.map(_.get).toSet
          if (defVals.size == 1) Some(defVals.head) else None
        } else None

      case Widen(expr, _, _, _) =>
        defaultValue(expr, env)

      case Cast(expr, typ, _, _) =>
        // The inner default is converted to the target type, and a failed cast gives None.
        defaultValue(expr, env).flatMap(_.cast(typ))

      case Difference(_, _, _, _) =>
        None

      case _ : Dice | _ : Filter =>
        None

      case Split(_, expr, _, _) =>
        defaultValue(expr, env)

      case _ =>
        None
    }
  }

  /**
   * Computes the meet (⨅) of the points of the subexpressions. A dice or filter starts from the
   * pointAgg of its inner expression and meets it with the points of its restrictions. An n-ary
   * expression starts from Point.top. An aggregation stops at its own point, and a leaf gives top.
   */
  def pointAgg(expr: Expr): Point = {
    expr match {
      case Dice(expr, dicers, _, _, _) =>
        dicers.toSet.map { (e: Expr) =>
          e.sig.point
        }.foldLeft(pointAgg(expr))(_ ⨅ _)

      case Filter(expr, comps, _, _, _) =>
        comps.map(_.expr.sig.point).foldLeft(pointAgg(expr))(_ ⨅ _)

      case Composite(_, exprs, _, _) =>
        exprs.toSet.map { (e: Expr) =>
          e.sig.point
        }.foldLeft(Point.top)(_ ⨅ _)

      case Override(exprs, _, _) =>
        exprs.toSet.map { (e: Expr) =>
          e.sig.point
        }.foldLeft(Point.top)(_ ⨅ _)

      case OpApply(_, exprs, _, _) =>
        exprs.toSet.map { (e: Expr) =>
          e.sig.point
        }.foldLeft(Point.top)(_ ⨅ _)

      case _ : Aggregation =>
        expr.sig.point

      case _ =>
        Point.top
    }
  }

  /**
   * Recurses through the tree. A node is materialized only when every child it checks is. The
   * leaves decide the result: ParamMetric and Literal are always materialized, while dialogue
   * metrics, Prev, Delta and Param never are.
   */
  def isMaterialized(expr: Expr, logiqlEnv: com.dalbelix.ast.logiql.Environment): Boolean = {
    expr match {
      case Aggregation(_, inner, _, _, _) =>
        isMaterialized(inner, logiqlEnv)

      case Override(exprs, _, _) =>
        exprs.forall(isMaterialized(_, logiqlEnv))

      case Composite(_, exprs, _, _) =>
        exprs.forall(isMaterialized(_, logiqlEnv))

      case Metric(MetricImplPredicate(SemPred(name, optDelta,
        optStage, _, _, _, volatile)), _, _, _, _) =>
        val predicates = logiqlEnv.predicates
        // A predicate metric is materialized only when it is not volatile, has no delta and no
        // stage, and its LogiQL predicate is not a pulse. An undeclared predicate counts as not
        // pulse.
        !volatile && !optDelta.isDefined && !optStage.isDefined &&
          !predicates.get(name).map(_.pulse).getOrElse(false)

      case Metric(MetricImplDialogue(_, response, _), _, _, _, _) =>
        false

      case OpApply(_, exprs, _, _) =>
        exprs.forall(isMaterialized(_, logiqlEnv))

      case Filter(expr, comps, _, _, _) =>
        isMaterialized(expr, logiqlEnv) &&
          comps.forall(c => isMaterialized(c.expr, logiqlEnv))

      case Dice(expr, dicers, _, _, _) =>
        isMaterialized(expr, logiqlEnv) &&
          dicers.forall(isMaterialized(_, logiqlEnv))

      case Drop(expr, _, _) =>
        isMaterialized(expr, logiqlEnv)

      case Cast(expr, _, _, _) =>
        isMaterialized(expr, logiqlEnv)

      case Demote(expr, _, _, _) =>
        isMaterialized(expr, logiqlEnv)

      case Promote(expr, _, _, _) =>
        isMaterialized(expr, logiqlEnv)

      case Split(_, expr, _, _) =>
        isMaterialized(expr, logiqlEnv)

      case Relabel(_, expr, _, _) =>
        isMaterialized(expr, logiqlEnv)

      case Difference(left, right, _, _) =>
        isMaterialized(left, logiqlEnv) && isMaterialized(right, logiqlEnv)

      case Attribute(llevel, attr, _, _) =>
        val predName = llevel.alevel.level.getAttribute(attr).pred.name
        !logiqlEnv.getPredicate(predName).pulse

      case _ : ParamMetric =>
        true

      case _ : Prev =>
        false

      case _ : Delta =>
        false

      case _ : Param =>
        false

      case Widen(expr, _, _, _) =>
        isMaterialized(expr, logiqlEnv)

      case Literal(_, _, _, _) => true
    }
  }

  def isMaterialized(rollup: RollupExpr, env: Environment): Boolean = {
    isMaterialized(rollup.expr, env)
  }

  /**
   * Follows only the side that carries values. For widen, aggregation, filter and dice only the
   * inner expression counts, and their restrictions are ignored. For a difference only the left
   * side counts. For example, a filter whose comparison is not materialized still counts here if
   * the filtered expression is materialized.
   */
  def isValueMaterialized(expr: Expr, env: Environment): Boolean = {
    expr match {
      case expr : Widen =>
        isValueMaterialized(expr.expr, env)

      case expr : Aggregation =>
        isValueMaterialized(expr.expr, env)

      case expr : Composite =>
        expr.exprs.forall(isValueMaterialized(_, env))

      case expr : Filter =>
        isValueMaterialized(expr.expr, env)

      case expr : Dice =>
        isValueMaterialized(expr.expr, env)

      case expr : Difference =>
        isValueMaterialized(expr.left, env)

      case _ =>
        isMaterialized(expr, env)
    }
  }

  // labels that are projected away or restricted to ranges
  private def projectLabels(diff: Point.Difference): Set[Name] =
    diff.components.filter { case (_, c) =>
      (c == Point.Projects) || c.isInstanceOf[Point.Ranges]
    }.keySet

  /**
   * Starts from the context point and, for each label that the expression loses on meeting the
   * context (projected or ranged), folds project over the context point.
   */
  private def pointRollup(expr: Expr, contextPoint: Point,
    env: Environment): Point =
  {
    val exprPoint = expr.sig.point
    val glbPoint = (exprPoint glb contextPoint).forgetHierarchies.normalize
    val projections = projectLabels(exprPoint.difference(glbPoint).get)
    projections.foldLeft(contextPoint)(_ project _)
  }

  /**
   * Decides inlining with isInlinedRestriction, passing the context point as the expression point.
   * It then builds the rollup with the third RollupExpr argument set to false; dicerRollup passes
   * true there, and that flag is the only difference between the two.
   */
  def compRollup(comp: Expr, exprInlined: Boolean, contextPoint: Point,
    env: Environment): RollupExpr =
  {
    val inlined = isInlinedRestriction(exprInlined, contextPoint, comp)
    compRollup(comp, contextPoint, inlined, env)
  }

  def compRollup(comp: Expr, contextPoint: Point, inlined: Boolean,
    env: Environment): RollupExpr =
  {
    new RollupExpr(comp, pointRollup(comp, contextPoint, env), false, inlined)
  }

  def dicerRollup(dicer: Expr, exprInlined: Boolean, contextPoint: Point,
    env: Environment): RollupExpr =
  {
    val inlined = isInlinedRestriction(exprInlined, contextPoint, dicer)
    dicerRollup(dicer, contextPoint, inlined, env)
  }

  def dicerRollup(expr: Expr, contextPoint: Point, inlined: Boolean,
    env: Environment): RollupExpr =
  {
    new RollupExpr(expr, pointRollup(expr, contextPoint, env), true, inlined)
  }

  /**
   * Gives the dimension paths from the expression's point to the rollup point. When no direct
   * difference exists, the route goes through their common meet without hierarchies, from the
   * source down to the common point and then from there to the target. Both of those differences
   * are assumed to exist.
   */
  def pathsRollup(rollup: RollupExpr, env: Environment): Set[Dimension.Path] = {
    val src = rollup.expr.sig.point
    val tgt = rollup.point

    (src - tgt) match {
      case Some(diff) =>
        diff.paths

      case None =>
        val common = (src ⨅ tgt).forgetHierarchies
        (src - common).get.paths ++ (common - tgt).get.paths
    }
  }

  /**
   * Leaves (attribute, param metric, metric, param, literal) have their own key order. For every
   * other expression, an order already recorded in model.keyOrders for its point wins, so
   * expressions that share a point share an order; otherwise the order is derived from the
   * children.
   */
  def keyOrder(expr: Expr, env: Environment): KeyOrder = {
    val model = env.model
    val exprPoint = expr.sig.point

    expr match {
      case Attribute(llevel, _, _, _) =>
        new KeyOrder(Seq(llevel.label -> llevel.alevel.level))

      case ParamMetric(name, point, _, _, _, _) =>
        KeyOrder.fromPointAsSubOrder(point,
          Analysis.metricKeyOrder(env.model.getMetric(name), env))(
          Model_to_PreModel(Environment_to_Model(env)))

      case expr : Metric =>
        expr.keyOrder

      case expr @ Param(_, _, _, _) =>
        expr.keyOrder

      case expr : Literal =>
        expr.keyOrder

      case _ =>
        // a key order may already have been picked for this point
        val keyOrders = model.keyOrders
        if (keyOrders.contains(exprPoint)) {
          keyOrders(exprPoint)
        } else {
          expr match {
            case Dice(expr, _, _, _, _) =>
              keyOrder(expr, env)

            case Filter(expr, _, _, _, _) =>
              keyOrder(expr, env)

            case Drop(expr, _, _) =>
              keyOrder(expr, env)

            case Prev(expr, _, _) =>
              keyOrder(expr, env)

            case Cast(expr, _, _, _) =>
              keyOrder(expr, env)

            case Delta(_, expr, _, _) =>
              keyOrder(expr, env)

            case Demote(expr, label, _, _) =>
              // the demoted label is dropped from the key order
              keyOrder(expr, env).drop(label)

            case promote @ Promote(expr, label, _, _) =>
              // add promoted name to the end creating a full order
              val keyOrder0 = keyOrder(expr, env)

              // Example: an inner order (a, b) with label c promoted gives (a, b, c), and c takes
              // its level from the promoted point.
              keyOrder0 :+ (label, promote.sig.point.levels(label).level)

            case Split(_, _, _, _) =>
              // A split builds a fresh order from its own point and does not reuse the inner
              // expression's order.
              KeyOrder.fromPoint(exprPoint)(
                Model_to_PreModel(Environment_to_Model(env)))

            case Relabel(map, expr, _, _) =>
              keyOrder(expr, env).relabel(map)

            case Widen(qual, _, _, _) =>
              KeyOrder.fromPointAsSubOrder(exprPoint, keyOrder(qual, env))(
                Model_to_PreModel(Environment_to_Model(env)))

            case Override(exprs, _, _) =>
              KeyOrder.merge(exprs.map(keyOrder(_, env)), exprPoint)(
                Model_to_PreModel(Environment_to_Model(env)))

            case Composite(_, exprs, _, _) =>
              KeyOrder.merge(exprs.map(keyOrder(_, env)), exprPoint)(
                Model_to_PreModel(Environment_to_Model(env)))

            case Difference(left, right, _, _) =>
              KeyOrder.merge(List(keyOrder(left, env), keyOrder(right, env)),
                exprPoint)(Model_to_PreModel(Environment_to_Model(env)))

            case OpApply(_, exprs, _, _) =>
              KeyOrder.merge(exprs.map(keyOrder(_, env)), exprPoint)(
                Model_to_PreModel(Environment_to_Model(env)))

            case Aggregation(method, inner, groupings, _, _) =>
              aggKeyOrder(exprPoint, method, inner, groupings, env)

            case _ =>
              throw new RuntimeException(
                s"Impossible! Expression $expr not matched.")
          }
        }
    }
  }

  /**
   * Fits the key order of the expression to the rollup point as a full order rather than a
   * sub-order.
   */
  def keyOrder(rollup: RollupExpr, env: Environment): KeyOrder = {
    val exprKeyOrder = keyOrder(rollup.expr, env)

    KeyOrder.fromPointAsOrder(rollup.point, exprKeyOrder)(
      Model_to_PreModel(Environment_to_Model(env)))
  }

  /**
   * First applies the groupings to the point of the aggregated expression, then applies each
   * grouping's slide in list order.
   */
  def aggregatePoint(aggExpr: Expr, groupings: List[Aggregation.Grouping.T],
    env: Environment): Point =
  {
    val innerPoint = Helper.coreApplyGroupings(aggExpr.sig.point, groupings)
    groupings.foldLeft(innerPoint) { case (aggPoint, grouping) =>
      Helper.applySlideGrouping(aggPoint, grouping, env)
    }
  }

  /**
   * Histogram and sort add one extra key after the grouped order. Histogram adds its label at the
   * level for the value's scalar type, which must be defined. Sort adds its label at the Int
   * level. For example, a histogram grouped to (a) ends up with the order (a, histogram label).
   * The header and key sorts keep the inner order, and the other methods restrict the inner order
   * to the target point.
   */
  def aggKeyOrder(target: Point, method: Aggregation.Method.T, aggExpr: Expr,
    groupings: List[Aggregation.Grouping.T], env: Environment): KeyOrder =
  {
    method match {
      case Aggregation.Method.Histogram =>
        val valLevel = env.model.levelFromType(aggExpr.sig.scalarType.get)
        val aggPoint = aggregatePoint(aggExpr, groupings, env)
        KeyOrder.fromPointAsSubOrder(aggPoint, keyOrder(aggExpr, env))(
          Model_to_PreModel(Environment_to_Model(env))) :+
          (Aggregation.Method.Histogram.label, valLevel)

      case Aggregation.Method.Sort =>
        val intLevel = env.model.levelFromType(Types.Int)
        val aggPoint = aggregatePoint(aggExpr, groupings, env)
        KeyOrder.fromPointAsSubOrder(aggPoint, keyOrder(aggExpr, env))(
          Model_to_PreModel(Environment_to_Model(env))) :+
          (Aggregation.Method.Sort.label, intLevel)

      case _ : Aggregation.Method.HeaderSort =>
        // keeps the key order of the sorted expression
        keyOrder(aggExpr, env)

      case Aggregation.Method.KeySort =>
        // keeps the key order of the sorted expression
        keyOrder(aggExpr, env)

      case _ =>
        KeyOrder.fromPointAsSubOrder(target, keyOrder(aggExpr, env))(
          Model_to_PreModel(Environment_to_Model(env)))
    }
  }

  /**
   * Builds the key types from the point alone, while the overload below uses the expression's own
   * key order.
   */
  def keyTypes(point: Point, env: Environment): Seq[Type.T] = {
    KeyOrder.fromPoint(point)(Model_to_PreModel(Environment_to_Model(env)))
      .logiQLTypes(env.logiql)
  }

  def keyTypes(expr: Expr, env: Environment): Seq[Type.T] =
    keyOrder(expr, env).logiQLTypes(env.logiql)

  /**
   * Reuses a declared predicate where one exists. Predicate metrics are found by name, or by their
   * update name when update is set; dialogue metrics by their response name; ParamMetrics through
   * the language analysis; attributes only when update is set; params by their relation name.
   */
  def predicate(expr: Expr, update: Boolean = false, env: Environment):
    com.dalbelix.ast.logiql.Predicate =
  {
    import com.dalbelix.ast.logiql.{DerivationType => LDT}

    val logiqlEnv = env.logiql
    val optPred = expr match {
      case Metric(impl, _, _, _, _) =>
        impl match {
          case MetricImplPredicate(pred) =>
            logiqlEnv.predicates.get(getPredicateName(pred, update))

          case MetricImplDialogue(_, responseName, _) =>
            logiqlEnv.predicates.get(responseName)
        }

      case expr @ ParamMetric(_, _, _, _, _, _) =>
        Some(LangAnalysis.predicate(expr)(env))

      case Attribute(llevel, attr, _, _) if update =>
        logiqlEnv.predicates.get(getPredicateName(llevel.alevel.level
          .getAttribute(attr).pred, update))

      case Param(name, _, _, _) =>
        logiqlEnv.predicates.get(Name.of(Helper.relPredName(name.text)))

      case _ =>
        None
    }

    optPred.getOrElse {
      val keys = keyTypes(expr, env)
      val value =
        // A position-only expression has no value column.
        if (expr.isPositionOnly) Seq()
        else Seq(LogiQLConversion.convert(expr.sig.scalarType.get, env))

      val (predKeys, predValue) =
        // A set-valued expression has its value type moved to the end of the keys. For example,
        // keys (A, B) with int values become keys (A, B, int) with no value.
        if (expr.isFunctional) (keys, value)
        else (keys ++ value.toList, Seq())

      val (pulse, derv) = predicatePulseDerivation(expr, env)

      // don't use default for inlined predicates
      val optDefault = defaultValue(expr, env)
        .map(c => LogiQLConversion.convert(c))
        .filter(_ => derv != LDT.Inlined)

      com.dalbelix.ast.logiql.Predicate(Name.of(predId(expr)(env)), predKeys,
        predValue.toSeq, derv, pulse, optDefault)
    }
  }

  /**
   * A named metric is never a pulse; it is IDB if its rules are partitioned and EDB otherwise. Any
   * other expression is Inlined if it is inlined (a pulse when not materialized), IDB if it is
   * materialized, and otherwise a pulse EDB.
   */
  def predicatePulseDerivation(expr: Expr, env: Environment):
    (Boolean, com.dalbelix.ast.logiql.DerivationType.T) =
  {
    import com.dalbelix.ast.logiql.{DerivationType => LDT}

    expr match {
      case expr : Metric if expr.optName.isDefined =>
        val metricName = expr.optName.get

        (false, if (env.partitionedRules.contains(metricName)) LDT.IDB
          else LDT.EDB)

      case _ =>
        val inlined = isInlined(expr)(env)
        val materialized = isMaterialized(expr, env)

        if (inlined) (!materialized, LDT.Inlined)
        else if (materialized) (false, LDT.IDB)
        else (true, LDT.EDB)
    }
  }

  /**
   * Reuses a declared predicate named by pathId. Otherwise an acyclic path becomes a function from
   * its start level to its end level, and a cyclic path keys on both levels with no value.
   */
  def predicate(path: Dimension.Path, env: Environment):
    com.dalbelix.ast.logiql.Predicate =
  {
    val name = Name.of(pathId(path))
    env.logiql.predicates.get(name).getOrElse {
      val components = path.components
      val startLevelSrc = components.head.edge.src
      val endLevelDst = components.last.edge.dst

      val (keys, optVal) =
        if (path.hasCycles) (Seq(startLevelSrc.impl, endLevelDst.impl), Seq())
        else (Seq(startLevelSrc.impl), Seq(endLevelDst.impl))

      com.dalbelix.ast.logiql.Predicate(Name.of(pathId(path)),
        keys.map(LogiQLConversion.convert(_, env)),
        optVal.map(LogiQLConversion.convert(_, env)),
        com.dalbelix.ast.logiql.DerivationType.IDB)
    }
  }

  /**
   * Creates the predicate for a rollup expression.
   */
  def predicate(rollup: RollupExpr, env: Environment):
    com.dalbelix.ast.logiql.Predicate =
  {
    import com.dalbelix.ast.logiql.{DerivationType => LDT}

    val name = Name.of(rollupId(rollup))
    val rollupPoint = rollup.point
    val expr = rollup.expr
    val exprPoint = expr.sig.point
    val materialized = isMaterialized(expr, env)

    val pulse = !materialized

    val predKeys = keyOrder(rollup, env).logiQLTypes(env.logiql)

    // The value stays a value column only for a functional expression whose point is unchanged by
    // the rollup; otherwise the value type becomes the last key.
    val (keys, optType) =
      if (rollup.positionOnly) (predKeys, Seq())
      else {
        val typ = LogiQLConversion.convert(expr.sig.scalarType.get, env)
        if (expr.isFunctional && (rollupPoint == exprPoint)) (predKeys, Seq(typ))
        else (predKeys :+ typ, Seq())
      }

    val inlined = rollup.inlined
    // Inlined takes precedence over the pulse, and a pulse that is not inlined is EDB. For
    // example, a rollup that is not materialized and not inlined is a pulse EDB predicate, and a
    // materialized one that is not inlined is IDB.
    val derv =
      if (pulse || inlined) (
        if (inlined) LDT.Inlined
        else LDT.EDB
      )
      else LDT.IDB

    com.dalbelix.ast.logiql.Predicate(name, keys, optType, derv, pulse)
  }

  def aggId(method: Aggregation.Method.T): BigInt = {
    method match {
      // for the following methods the ID depends solely on the method
      case Aggregation.Method.Total => 139

      case Aggregation.Method.Min => 139

      case Aggregation.Method.Max => 139

      case Aggregation.Method.Count => 139

      case _ => BigInt(149) * method.id
    }
  }

  /**
   * Groupings are combined without regard to order. The materialized (31 or 37) and inlined (41 or
   * 43) factors split each base into four variants; for example, a base b that is materialized and
   * inlined becomes 1271·b, and one that is neither becomes 1591·b.
   */
  def aggId(agg: Aggregation, env: Environment): BigInt = {
    val base = BigInt(17) * (BigInt(13) * aggId(agg.method) + agg.expr.id) +
      Helper.idUnordered(BigInt(23), agg.groupings, (g: Aggregation.Grouping.T) => g.id)

    // factors used to differentiate materialized and inlined predicates
    val baseMA =
      if (isMaterialized(agg, env)) BigInt(31) * base
      else BigInt(37) * base

    if (isInlined(agg)(env)) BigInt(41) * baseMA
    else BigInt(43) * baseMA
  }

  /**
   * Metrics keep the name of their predicate or response, renamed through renameVolatile when that
   * name is in the volatile set. Params use their relation name. Every other expression is named
   * from a hash of its id bytes, and a volatile ParamMetric gets that hash renamed.
   */
  def predId(expr: Expr)(implicit env: Environment): String = {
    expr match {
      case Metric(impl, _, _, _, _) =>
        val baseId = impl match {
          case MetricImplPredicate(SemPred(name, _, _, _, _, _, _)) =>
            name.text

          case MetricImplDialogue(_, responseName, _) =>
            responseName.text
        }

        if (expr.getVolatile._2.contains(Name.of(baseId)))
          Helper.renameVolatile(baseId)
        else baseId

      case Param(paramName, _, _, _) =>
        Helper.relPredName(paramName.text)

      case ParamMetric(metricName, _, _, _, _, _) if
        expr.getVolatile._2.contains(metricName) =>
        Helper.renameVolatile(s"pred_${CommonCodeGen.hash(expr.id.toByteArray)}")

      case _ =>
        s"pred_${CommonCodeGen.hash(expr.id.toByteArray)}"
    }
  }

  def rollupId(rollup: RollupExpr): String =
    s"rollup_${CommonCodeGen.hash(rollup.id.toByteArray)}"

  /**
   * A path made of one simple edge in a Vector reuses that edge's map name. Any other path is
   * named from a hash of its edge map names joined with "_".
   */
  def pathId(path: Dimension.Path): String = {
    path.components match {
      case Vector(Dimension.Simple(edge)) =>

        edge.map.name.text

      case components =>
        s"path_${CommonCodeGen.hash(components.map(_.edge.map.name).mkString("_"))}"
    }
  }

  /**
   * Computes unwinding weights for labels; labels are unwound in order of
   * increasing weight (see unwindOrder).
   */
  def unwindWeights(expr: Expr, dst: Point, env: Environment):
    Map[Name, Double] =
  {
    val exprPoint = expr.sig.point

    expr match {
      case Dice(expr, dicers, disj, _, _) =>
        // The factor is taken once from the base weights, so a dicer does not raise the factor for
        // the ones after it. Only a dicer whose point is strictly less than the dice's own point
        // scales anything. For example, with a base maximum of 1.2, a non-materialized dicer
        // multiplies its labels by 2.2·1.5 = 3.3, and a materialized one by 2.2·0.5 = 1.1.
        val baseWeights = unwindWeights(expr, dst, env)
        val weightFactor = baseWeights.values.max + 1.0d

        dicers.foldRight(baseWeights) { case (dicer, weights) =>
          val dicerPoint = dicer.sig.point

          (exprPoint compareOrdered dicerPoint) match {
            case relationship.LessThan =>
              val ephemeralFactor =
                if (isMaterialized(dicer, env)) materializedFactor
                else nonMaterializedFactor

              weights.map { case (label, weight) =>
                if (dicerPoint.levels.contains(label))
                  (label -> weight * weightFactor * ephemeralFactor)
                else (label -> weight)
              }

            case _ =>
              weights
          }
        }

      case Composite(_, exprs, _, _) =>
        val weights = exprs.map(unwindWeights(_, dst, env))
        // Weights of a label that appears in several members are added together.
        Maps.unionWith[Name, Double](weights)((_, w1, w2) => w1 + w2)

      case Relabel(labelMap, expr, _, _) =>
        val baseWeights = unwindWeights(expr, dst, env)
        val weightFactor = baseWeights.values.max + 0.5d

        labelMap.foldRight(baseWeights) { case ((source, target), weights) =>
          // The source label is replaced by its target. Example: with a base maximum of 1.2 and a
          // source weight of 1.0, the target gets 1.0·1.7·1.25 = 2.125.
          val relabelWeight = weights(source) * weightFactor * relabelFactor
          (weights - source) + (target -> relabelWeight)
        }

      case Split(labelMap, expr, _, _) =>
        val baseWeights = unwindWeights(expr, dst, env)
        val weightFactor = baseWeights.values.max + 1.0d

        labelMap.foldRight(baseWeights) { case ((source, targets), weights) =>
          val splitWeight = weights(source) * weightFactor * splitFactor
          // The source keeps its label but takes the raised weight, and every target label gets
          // that same weight.
          weights + (source -> splitWeight) ++ targets.map(_ -> splitWeight)
        }

      case Aggregation(method, expr, groupings, _, _) =>
        val baseWeights = unwindWeights(expr, dst, env)
        // Labels not in the aggregation's point are dropped, and each label the aggregation adds
        // is placed just after the heaviest kept label. For example, kept {a: 1.0, b: 1.1} plus a
        // new label h give h the weight 2.1.
        val missingWeights = baseWeights.keySet -- exprPoint.levels.keySet
        val keptWeights = baseWeights -- missingWeights
        val maxWeight =
          if (!keptWeights.isEmpty) keptWeights.values.max
          else 0.0d
        val newLabels = exprPoint.levels.keySet -- keptWeights.keySet
        val newWeight = maxWeight + 1.0d

        keptWeights ++ newLabels.map(_ -> newWeight)

      case _ =>
        // Leaves weigh labels by their key order position i as 1 + 0.1·i, so the order (a, b, c)
        // gives 1.0, 1.1 and 1.2.
        keyOrder(expr, env).labels.zipWithIndex.toMap.mapValues(_ * 0.1d + 1.0d)
    }
  }

  def unwindOrder(expr: Expr, dst: Point, env: Environment): List[Name] = {
    val weights = unwindWeights(expr, dst, env)
    // Sorts by ascending weight. Labels with equal weight keep the order in which the map yields
    // them.
    weights.toList.sortWith(_._2 < _._2).unzip._1
  }

  /**
   * The update name is used only when an update is requested and the predicate declares one;
   * otherwise the plain name is used.
   */
  private def getPredicateName(pred: SemPred, update: Boolean): Name = {
    pred.optUpdate match {
      case Some(updName) if update =>
        updName

      case _ =>
        pred.name
    }
  }
}
