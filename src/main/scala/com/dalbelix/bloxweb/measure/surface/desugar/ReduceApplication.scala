/*
 * Rewrites applications whose head is a named metric, an anonymous metric or an abstraction into
 * simpler expressions, and copies the original application's annotations onto each result. Metrics
 * are looked up in the environment's model. Those implemented by an expression and lacking a
 * default aggregation are rebuilt as an application of that implementation and reduced again.
 * Other metrics accept at most one transform and one intersection argument; they are then
 * unwrapped, parameterized or aggregated to the requested point. Abstractions are reduced by
 * settling intersection bindings first, then expression bindings (whose defaults may use the
 * intersections), and substituting both into the body.
 */
package com.dalbelix.bloxweb.measure.surface.desugar

import com.dalbelix.ast.Name
import com.dalbelix.bloxweb.measure.{Environment, QueryUtils, Names, semantic, Environment_to_Model, Model_to_PreModel}
import com.dalbelix.bloxweb.measure.cubiql.Surface
import com.dalbelix.bloxweb.measure.cubiql.Surface._
import com.dalbelix.bloxweb.measure.cubiql.Surface.Argument.{ExprActual, ExprFormal, InterActual, InterFormal}
import com.dalbelix.bloxweb.measure.surface.{Substitute, Desugarer}
import com.dalbelix.bloxweb.measure.surface.rewriting.Rewriting.{Basic, Rule}
import com.dalbelix.bloxweb.measure.cubiql.{Helper, Analysis}
import com.dalbelix.bloxweb.measure.semantic.{BaseSignature, CubiqlConversion, Point}

/**
 * Rewrite rule to reduce redexes, taking care to desugar transform expressions and auxiliaries before
 * applying abstractions.
 */
class ReduceApplication(env: Environment) extends Rule {
  implicit val environment: Environment = env

  /**
   * Used only when reducing basic metrics, to desugar the application of a transform so that its
   * auxiliaries are removed.
   */
  private val desugarer = new Desugarer(env)

  val name = "ReduceApplication"

  /**
   * Only applications with one of these three heads are matched; for any other expression the
   * partial function is undefined, so this rule leaves it alone.
   */
  val rule: PartialFunction[Expr, Expr] = {
    case app@Application(metric@Metric(name, _), _, _, _) => {
      reduceMetric(metric, env.model.getMetric(name), app).addAnnotations(app.annotations)
    }
    case app@Application(metric@AnonMetric(metricAnon, _), _, _, _) => {
      reduceMetric(metric, CubiqlConversion.convert(metricAnon, env.model), app).addAnnotations(app.annotations)
    }
    case app@Application(abs:Abstraction, _, _, _) => reduceAbstraction(abs, app).addAnnotations(app.annotations)
  }

  private def reduceMetric(metricExpr: Expr, modelMetric: semantic.Metric, appExpr: Application): Expr = {

    modelMetric match {
      // case for metric implemented directly through terms, which have been desugared elsewhere
      case semantic.Metric(_, _, MetricImplExpr(impl), aux:MetricAux)
        // The guard sends an expression-implemented metric that has a default aggregation to the
        // general case below instead.
        if aux.defaultAggregation.isEmpty => {
        // The rebuilt application may itself have a metric or abstraction head, so it is rewritten
        // again with a fresh instance of this rule.
        val newApp = mkApplication(impl, appExpr.interActuals, appExpr.exprActuals)
        (new Basic(new ReduceApplication(env))).rewrite(newApp)
      }
      case semantic.Metric(sigOpt, _, _, aux:MetricAux) => {

        // No expression argument gives no transform. A single one must be anonymous or named
        // `transform`, and more than one is rejected.
        val optTransform:Option[Expr] = appExpr.exprActuals match {
          case Nil => None
          case exprActual :: Nil => {
            exprActual.name.foreach { n =>
              if (n != Names.transform) {
                QueryUtils.throwExceptionResponse("The single expression argument to a basic or a recalc metric must " +
                  "be either anonymous or named `transform`: " + appExpr)
              }
            }
            Some(exprActual.content)
          }
          case _ =>
            QueryUtils.throwExceptionResponse("Basic and recalc metrics cannot take more than one " +
              "transform argument argument " + appExpr)
        }

        val aggInter:Intersection = appExpr.interActuals match {
          // Without an intersection argument the metric is requested at its own signature's point;
          // this cast assumes a BaseSignature.
          case Nil => modelMetric.sig.asInstanceOf[BaseSignature].point.intersection
          case interActual :: Nil => {
            interActual.name.foreach { n =>
              if (n != Names.inter) {
                QueryUtils.throwExceptionResponse("The single intersection argument to a basic or a recalc metric " +
                  "must be either anonymous or named `inter`: " + appExpr)
              }
            }
            interActual.content
          }
          case _ =>
            QueryUtils.throwExceptionResponse("Basic and recalc metrics cannot take more than one " +
              "intersection argument " + appExpr)
        }

        // A non-literal intersection cannot be compared as a point yet, so the application is
        // returned unchanged and the rule does not fire on it this time.
        aggInter match {
          // can only reduce if the aggregation intersection has been evaluated to a literal
            case lit:LiteralIntersection => {
              // Assumes the metric has a signature here.
              val metricPoint = sigOpt.get.point
              val aggPoint = Point.of(aggInter)

              if (aux.recalcRuleName.isDefined)
                reduceRecalcMetric(metricExpr, modelMetric, optTransform, metricPoint, aggPoint, aggInter)
              else
                reduceBasicMetric(metricExpr, modelMetric, optTransform, metricPoint, aggPoint)
            }
          case _ => appExpr
        }
      }
    }
  }

  private def reduceRecalcMetric(metricExpr: Expr, modelMetric: semantic.Metric,
                                 optTransform:Option[Expr], metricPoint: Point,
                                 aggPoint: Point, aggInter: Intersection)
  : Expr = {
    // A recalc metric requested at its own point needs no recalculation. Any transform is simply
    // applied to the metric expression as its single anonymous argument.
    if (metricPoint == aggPoint) { // can unwrap the recalc metric to get the underlying concrete metric
      optTransform match {
        case Some(abs) =>
          mkApplication(abs, Nil, List(ExprActual(None, metricExpr)))
        case None =>
          metricExpr
      }
    } else { // the recalc metric must be retained, parameterized by the aggregation intersection
      // At any other point the metric is kept by name and parameterized by the requested
      // intersection, with the transform passed along.
      val metricName = Analysis.getMetricName(metricExpr).get
      mkParamMetric(metricName, aggInter, optTransform)
    }
  }

  private def reduceBasicMetric(metricExpr: Expr, modelMetric: semantic.Metric, optTransform:Option[Expr],
                        metricPoint: Point, aggPoint: Point):Expr = {

    // apply any transform to the metric, desugaring the application to remove any auxiliaries
    val (newInnerExpr, newInnerPoint) = optTransform.map {
      // The transform may change dimensionality, so the point is recomputed from the desugared
      // result rather than reused from the metric.
      case abs:Abstraction => {
        val app = mkApplication(abs, Nil, List(ExprActual(None, metricExpr)))
        val newInnerExpr = desugarer.desugar(app)
        val newInnerPoint = Analysis.point(newInnerExpr)(environment)
        (newInnerExpr, newInnerPoint)
      }
      case other => {
        QueryUtils.throwExceptionResponse("The expression argument passed to a metric application must be " +
          "transform (i.e., an abstraction), but encountered: " + other + ", \npassing to the metric: " + metricExpr)
      }
    }.getOrElse((metricExpr, metricPoint))

    // If the metric is defined at {sku, day} and the request is at {sku, month}, the points differ
    // and the default aggregation rolls the metric up. Equal points return the inner expression as
    // is.
    if (newInnerPoint == aggPoint) { // we are done
      newInnerExpr
    } else { // aggregation is required
      if (modelMetric.aux.defaultAggregation.isEmpty)
        QueryUtils.throwExceptionResponse("Basic metrics can only be applied if they have a default aggregation method " + metricExpr)

      // aggregate to the required level using the metric's default aggregation method
      Helper.aggregateToLevel(newInnerExpr, newInnerPoint, aggPoint,
        modelMetric.aux.defaultAggregation.get, environment)

    }
  }

  /**
   * Intersection bindings must be settled before expression bindings, because expression defaults
   * are substituted with them.
   */
  private def reduceAbstraction(absExpr:Abstraction, appExpr:Application):Expr = {

    // construct the map of intersections to pass to Substitute
    val interMap = settleInterActuals(absExpr, appExpr)

    // construct the map of expressions to pass to Substitute
    val exprMap = settleExprActuals(absExpr, appExpr, interMap)

    // Both maps cover every formal of the abstraction, since each is either bound or filled from
    // its default.
    val sub = new Substitute(interMap, exprMap)
    sub.substituteInto(absExpr.body)

  }

  /**
   * Actuals are paired positionally with formals. A named actual binds under its own name whatever
   * its position, and an anonymous one takes the name of the formal at the same position. For
   * formals (a, b with default d) and the single actual x, the result is a -> x and b -> d. When
   * two actuals carry the same name, toMap keeps the later one.
   */
  private def settleInterActuals(absExpr:Abstraction, appExpr:Application):Map[Name, Intersection] = {

    // form contract
    val interFormalsSet = absExpr.interFormals.map(_.name).toSet
    // Without this check zip would silently drop the extra actuals.
    if (absExpr.interFormals.length < appExpr.interActuals.length)
      QueryUtils.throwExceptionResponse("Application " + appExpr + " supplies too many intersection arguments for abstraction " + absExpr)

    // prepare the provided actuals into a map, for convenience
    val interActualsMap = (appExpr.interActuals zip absExpr.interFormals).map({
      case (InterActual(Some(actName), actInter), formal@InterFormal(formalName, _)) => (actName -> actInter)
      case (InterActual(None, actInter), formal@InterFormal(formalName, _)) => (formalName -> actInter)
    }).toMap

    // confirm that there are no spurious actuals
    interActualsMap.foreach {
      case (name, actual) => {
        if (!interFormalsSet.contains(name))
          QueryUtils.throwExceptionResponse("Abstraction " + absExpr + " does not have an intersection argument " +
            name + ", but one is supplied in application " + appExpr)
      }
    }

    // construct intersection map: specified arguments map to given values, unspecified ones use defaults
    absExpr.interFormals.foldLeft(Map[Name, Intersection]())((interMapSoFar, formal) => {

      val InterFormal(name, optDefaultInter) = formal
      val interPassed = interActualsMap.get(name)
      interPassed match {
        case Some(inter) =>
          interMapSoFar + (name -> inter)
        case None => {
          optDefaultInter match {
            case None => QueryUtils.throwExceptionResponse("Application " + appExpr +
              " is missing a binding for intersection argument " + name)
            // resolve references to previous arguments in this new default
            case Some(defaultInter) => interMapSoFar + (name -> resolveInterRef(defaultInter, interMapSoFar))
          }
        }
      }
    })

  }

  /**
   * Only a top-level variable intersection is replaced. A name not yet bound, or any other form of
   * intersection, is returned unchanged.
   */
  private def resolveInterRef(inter: Intersection, interMap: Map[Name, Intersection]):Intersection = inter match {
    case VariableIntersection(name) => interMap.get(name) match {
      case Some(inter2) => inter2
      case None => inter
    }
    case _ => inter
  }

  /**
   * Mirrors settleInterActuals: pairs arguments positionally, rejects too many arguments and
   * unknown names, and fills missing arguments from their defaults.
   */
  private def settleExprActuals(absExpr:Abstraction, appExpr:Application,
                        interMap:Map[Name, Intersection]):Map[Name, Expr] = {

    // form contract
    val exprFormalsSet = absExpr.exprFormals.map(_.name).toSet
    if (absExpr.exprFormals.length < appExpr.exprActuals.length)
      QueryUtils.throwExceptionResponse("Application " + appExpr + " supplies too many expression arguments for abstraction " + absExpr)

    // prepare the provided actuals into a map, for convenience
    val exprActualsMap: Map[Name, Expr] = (appExpr.exprActuals zip absExpr.exprFormals).map({
      case (ExprActual(Some(actName), actExpr), formal@ExprFormal(formalName, _)) => (actName -> actExpr)
      case (ExprActual(None, actExpr), formal@ExprFormal(formalName, _)) => (formalName -> actExpr)
    }).toMap

    // confirm that there are no spurious actuals
    exprActualsMap.foreach {
      case (name, actual) => {
        if (!exprFormalsSet.contains(name))
          QueryUtils.throwExceptionResponse("Abstraction " + absExpr + " does not have an expression argument " + name +
            ", but one is supplied in application " + appExpr)
      }
    }

    // construct expression map: specified arguments map to given values, unspecified ones use defaults
    absExpr.exprFormals.foldLeft(Map[Name, Surface.Expr]())((exprMapSoFar, formal) => {

      val ExprFormal(name, optDefaultExpr) = formal
      val exprPassed = exprActualsMap.get(name)
      exprPassed match {
        case Some(expr) => exprMapSoFar + (name -> expr)
        case None => {
          optDefaultExpr match {
            case None => QueryUtils.throwExceptionResponse("Application " + appExpr +
              " is missing a binding for expression argument " + name)
              // apply substitutions to this new default
            case Some(defaultExpr) => {
              // A default expression sees every intersection binding but only the expression
              // formals settled before it.
              val sub = new Substitute(interMap, exprMapSoFar)
              val defaultExpr1 = sub.substituteInto(defaultExpr)
              exprMapSoFar + (name -> defaultExpr1)
            }
          }
        }
      }
    })

  }
}
