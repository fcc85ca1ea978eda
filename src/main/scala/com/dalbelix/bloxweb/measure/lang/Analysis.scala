/*
 * Analyses core-language rules for recalculated metrics. It finds the formula a measure has in a
 * named rule, derives key orders and a LogiQL predicate declaration for a recalc metric, and picks
 * each measure's primary formula with the rest of its rule as inverses. partitionFormulas does
 * this rule by rule, while searchFormulas backtracks over the choices. Recursive walkers over Expr
 * and Guard trees collect metric references and reject stage annotations in installed formulas.
 * Lookups of rules and metrics go through the implicit Environment.
 */
package com.dalbelix.bloxweb.measure.lang

import com.dalbelix.bloxweb.measure.QueryUtils.throwExceptionResponse
import com.dalbelix.bloxweb.measure.cubiql.{Core, Surface, Analysis => CubiqlAnalysis, LogiQLConversion}
import com.dalbelix.bloxweb.measure.cubiql.CoreAnalysis
import com.dalbelix.bloxweb.measure.Environment
import com.dalbelix.bloxweb.measure.cubiql.Annotations
import com.dalbelix.bloxweb.measure.lang.CoreLanguage._
import com.dalbelix.bloxweb.measure.semantic.{Point, Signature, KeyOrder}
import com.dalbelix.ast.Name
import com.dalbelix.ast.logiql.{Stage, Predicate, DerivationType}

object Analysis {

  /**
   * Pairs each equation argument with its dimMap entry. When recalc is set, labels missing from
   * point.levels are dropped, and each remaining label takes the level the point assigns, so the
   * order follows the query point instead of the equation's own dimensions.
   */
  def keyOrder(eqn: Equation, point: Point, recalc: Boolean): KeyOrder  = {
    val baseKeyOrder = eqn.args.map(eqn.dimMap)
    if (recalc)
      KeyOrder(baseKeyOrder.
        filter { case (label, dim) => point.levels.contains(label) }.
        map {
          case (label, dim) =>
            (label, point.levels(label).level)
        })
    else
      KeyOrder(baseKeyOrder)
  }

  def keyOrder(name: Name, ruleName: Name, sig: Signature)
    (implicit env: Environment): KeyOrder = {
    // Uses only the first equation of the formula found. Throws an exception response when no rule
    // is named ruleName or that rule has no formula for name.
    val formula = findFormula(name, ruleName, env.rules.values.toSeq)
      .getOrElse(throwExceptionResponse(s"Could not find a formula for measure $name in " +
        s"rule $ruleName"))
    val eqn = formula.eqns.head
    KeyOrder(eqn.args.map(eqn.dimMap))
  }

  /**
   * Declares the IDB predicate for a recalc metric. Only predicate-backed metrics are accepted,
   * and any other implementation throws. The default value is taken from the predicate
   * CoreAnalysis derives for the metric itself.
   */
  def predicate(recalc: Core.ParamMetric)
    (implicit env: Environment): Predicate = {
    val metricName = recalc.name
    val metric = env.model.getMetric(metricName)
    val basePoint = CubiqlAnalysis.pointMetric(metric)
    val metricExpr = metric.impl match {
      case Surface.MetricImplPredicate(pred) =>
        val sig = Signature.baseSignature(basePoint, metric.sig.valueType)
        val keyOrder = CubiqlAnalysis.metricKeyOrder(metric)
        Core.Metric(
          Core.MetricImplPredicate(pred), Some(metricName), keyOrder, sig, Annotations.empty
        )
      case _ => throwExceptionResponse(s"Unexpected metric implementation!")
    }

    val metricPred = CoreAnalysis.predicate(metricExpr, env = env)
    val point = recalc.point
    val baseKeyOrder = keyOrder(metricName, recalc.recalcRuleName, metric.sig)
    // getOrElse evaluates its argument lazily, so fromPointKludge is tried only when
    // fromPointAsOrderOpt gives None. If both give None, the request fails.
    val keyOrdering = KeyOrder.fromPointAsOrderOpt(point, baseKeyOrder).getOrElse(
      KeyOrder.fromPointKludge(point, baseKeyOrder) match {
        case Some(ko) => ko
        case None =>
          throwExceptionResponse(
            s"Metric $metricName with key order $baseKeyOrder " +
            s"cannot be queried at $point")
      }
    )
    val keyTypes = keyOrdering.logiQLTypes(env.logiql)

    // Without a scalarType this is empty, and the predicate gets no value columns.
    val value = metric.sig.scalarType.map(LogiQLConversion.convert)

    Predicate(
      name = Name.of(CoreAnalysis.predId(recalc)),
      keys = keyTypes,
      values = value.toSeq,
      derv = DerivationType.IDB,
      refmode = false,
      defaultValue = metricPred.defaultValue)
  }

  def findFormula(name: Name, formulas: Seq[Formula]): Option[Formula] =
    formulas.find(_.measure == name)

  /**
   * Rules without an optName never match. Only the first rule with that name is searched, and
   * inside it the first formula whose measure equals name wins.
   */
  def findFormula(name: Name, ruleName: Name, rules: Seq[CoreLanguage.Rule]): Option[Formula] =
    rules.find(_.optName.contains(ruleName)).flatMap(rule => findFormula(name, rule.frm))

  /**
   * Alias identical to T. It only marks in a signature that the result is the first one found.
   */
  type FirstWins[T] = T
  /**
   * The first formula of each rule becomes the primary formula and the rest become inverses. A
   * rule is skipped with an error when an earlier rule already gave its measure a primary formula,
   * when the measure is EDB-defined, or when its primary formula fails stageCheck. All errors are
   * gathered before a single throw, so the result is Some or an exception, never None.
   */
  def partitionFormulas(rules: Seq[CoreLanguage.Rule])
                       (implicit env: Environment): Option[Map[Name, (Formula, Seq[Formula], Option[Name])]] = {
    type Partition = Map[Name, (Formula, Seq[Formula], Option[Name])]
    var errors: Set[String] = Set.empty
    val partition = rules.foldLeft[Partition](Map.empty) {
      case (map, rule) =>
        val frm = rule.frm.head
        val inverses = rule.frm.tail
        val measure = frm.measure
        val setOfErrors = stageCheck(frm)
        // The spacing lets both message forms read correctly: "metric m, in rule r, already has"
        // and "metric m already has".
        val optNameString = rule.optName match {
           case Some(name) => s", in rule $name, "
           case None => " "
         }
        if (map.contains(measure)) {
          errors += s"metric $measure${optNameString}already has primary " +
            s"formula ${map(measure)._1}"
          map
        } else if (CubiqlAnalysis.edbMetric(measure)) {
          errors += s"metric $measure${optNameString}is already defined by an EDB"
          map
        } else if (setOfErrors.nonEmpty) {
          errors ++= setOfErrors
          map
        } else {
          map + (measure -> (frm, inverses, rule.optName))
        }
    }

    if(errors.nonEmpty)
      throwExceptionResponse("Error partitioning rules " +
        "into primary formulas and inverses:\n" +
        errors.mkString("\n"))

    Some(partition)
  }

  // If the method returns a partition, it will be the one it found first
  def searchFormulas(rules: Seq[CoreLanguage.Rule])
                     (implicit env: Environment): Option[FirstWins[Map[Name, (Formula, Seq[Formula])]]] = {
    type Partition = Map[Name, (Formula, Seq[Formula])]
    // Depth-first backtracking. preFormulas holds the current rule's formulas already tried as
    // primary, newest first, and postFormulas holds those still untried. A formula whose measure
    // is taken or EDB-defined is skipped for the next one. Otherwise the search descends into the
    // next rule, and if that whole subtree fails, it also falls back to the next formula here.
    def search(preFormulas: List[Formula], formula: Formula, postFormulas: List[Formula], rules: Seq[Rule], partition: Partition): Option[Partition]  = {
      // Lazy, so the alternative branch is explored only when it is needed.
      lazy val failurePartition = postFormulas match {
        case Nil => None
        case head::tail => search(formula::preFormulas, head, tail, rules, partition)
      }
      val measure = formula.measure
      val symmetricPartition = if(partition.contains(measure) || CubiqlAnalysis.edbMetric(measure)) {
        None
      } else {
        // Reversing restores the original order. For formulas [a, b, c] with b as primary, pre is
        // [a] and post is [c], which gives inverses [a, c].
        val inverses = preFormulas.reverse ++ postFormulas
        Some(partition + (measure -> ((formula, inverses))))
      }
      symmetricPartition match {
        case None => // no partition found this far down the search tree
          failurePartition
        case partitionSuccess =>
          // No rules remain, so every rule has received a primary formula.
          if (rules.isEmpty) partitionSuccess // partition found and we are at the bottom of the tree
          else
            search(Nil, rules.head.frm.head, rules.head.frm.tail,
              rules.tail, partitionSuccess.get).orElse {
              failurePartition
            }
      }
    }

    // No rules gives an empty map. A first rule with no formulas gives None.
    if (rules.isEmpty) Some(Map())
    else rules.head.frm match {
      case Nil => None
      case formulaHd :: formulaTl => search(Nil, formulaHd, formulaTl, rules.tail, Map())
    }
  }

  // Follows the recalc and recalcRuleName annotations to find all primitive level
  // metrics which the given recalc depends on.
  def basicMetrics(recalcName: Name, ruleName: Name)
                  (implicit env: Environment): Set[Name] = {
    basicMetrics(recalcName, ruleName, Set.empty)
  }

  /**
   * Metrics with no recalcRuleName count as primitive and are added. Others are expanded through
   * their own rule's formula. seen is passed down each path only, which stops cycles: if m2's
   * formula refers back to the starting recalc, that reference adds nothing.
   */
  def basicMetrics(recalcName: Name, ruleName: Name, seen: Set[Name])
                  (implicit env: Environment): Set[Name] = {
    val rules = env.rules.values.toSeq
    findFormula(recalcName, ruleName, rules) match {
      case Some(form) =>
        val newSeen = seen + recalcName
        metrics(form).foldLeft(Set.empty[Name]) {
          case (ms, metName) =>
            val met = env.model.getMetric(metName)
            val metRule = met.aux.recalcRuleName
            metRule match {
              case Some(metRule) =>
                if (newSeen.contains(metName)) ms
                else ms ++ basicMetrics(metName, metRule, newSeen)
              case None => ms + metName
            }
        }
      case None =>
        throwExceptionResponse(s"Unable to find formula " +
          s"for recalc metric $recalcName in rule $ruleName")
    }
  }

  def stageCheck(formula: Formula): Set[String] = {
    formula.eqns.flatMap { eqn => stageCheck(eqn) }.toSet
  }

  def stageCheck(equation: Equation): Set[String] = {
    stageCheck(equation.body)
  }

  /**
   * Yields one message per staged metric, predicate or relation, and an empty set means the
   * expression passes. A Metric's own arguments are not inspected, and node kinds not listed
   * contribute nothing.
   */
  def stageCheck(expr: Expr): Set[String] = {
    def dispatch(expr: Expr): Set[String] = expr match {
      case Metric(name, stage, args) =>
        if (stage.isDefined) Set(s"Metrics in installed formulas cannot have a stage annotation: $expr")
        else Set.empty
      case Function(fun, args) =>
        args.flatMap(stageCheck).toSet
      case CoreLanguage.Predicate(_, pred, stage, args, _) =>
        // stage is an Option, so it adds zero or one message.
        args.flatMap(stageCheck).toSet ++ stage.map(x => s"Predicates in installed formulas cannot have a stage annotation: $expr")
      case Aggregation(agg, args) =>
        args.flatMap(stageCheck).toSet
      case Guarded(expr, guard) =>
        stageCheck(expr) ++ stageCheck(guard)
      case Group(_, _, exprs) =>
        exprs.flatMap(stageCheck).toSet
      case _ =>
        Set.empty
    }
    dispatch(expr)
  }

  def stageCheck(guard: Guard): Set[String] = {
    def dispatch(guard: Guard): Set[String] = guard match {
      case Conjunction(guards) =>
        guards.flatMap(stageCheck).toSet
      case Disjunction(guards) =>
        guards.flatMap(stageCheck).toSet
      case Exists(expr) =>
        stageCheck(expr)
      case Not(guard) =>
        stageCheck(guard)
      case Relation(pred, stage, args) =>
        args.flatMap(stageCheck).toSet ++ stage.map(x => s"Relations in installed formulas cannot have a stage annotation: $guard")
      case Comparison(op, left, right) =>
        stageCheck(left) ++ stageCheck(right)
    }
    dispatch(guard)
  }

  /**
   * Drops the stage, so one metric used at two stages counts once.
   */
  def metrics(formula: Formula): Set[Name] =
    stagedMetrics(formula).map(_._1)

  def stagedMetrics(formula: Formula): Set[(Name, Option[Stage.T])] = {
    rawMetrics(formula).map(metric => (metric.name, metric.optStage))
  }

  def rawMetrics(formula: Formula): Set[Metric] = {
    formula.eqns.flatMap(rawMetrics).toSet
  }

  def rawMetrics(equation: Equation): Set[Metric] = {
    rawMetrics(equation.body)
  }

  /**
   * Keeps whole Metric nodes, with their stage and arguments, but does not look inside a metric's
   * arguments. Equal nodes collapse in the set.
   */
  def rawMetrics(expr: Expr): Set[Metric] = {
    def dispatch(expr: Expr): Set[Metric] = expr match {
      case metric:Metric =>
        Set(metric)
      case Function(fun, args) =>
        args.flatMap(rawMetrics).toSet
      case CoreLanguage.Predicate(_, pred, stage, args, _) =>
        args.flatMap(rawMetrics).toSet
      case Aggregation(agg, args) =>
        args.flatMap(rawMetrics).toSet
      case Guarded(expr, guard) =>
        rawMetrics(expr) ++ rawMetrics(guard)
      case Group(_, _, exprs) =>
        exprs.flatMap(rawMetrics).toSet
      case _: Variable =>
        Set.empty
      case _ =>
        Set.empty
    }
    dispatch(expr)
  }

  def rawMetrics(guard: Guard): Set[Metric] = {
    def dispatch(guard: Guard): Set[Metric] = guard match {
      case Conjunction(guards) =>
        guards.flatMap(rawMetrics).toSet
      case Disjunction(guards) =>
        guards.flatMap(rawMetrics).toSet
      case Exists(expr) =>
        rawMetrics(expr)
      case Not(guard) =>
        rawMetrics(guard)
      case Relation(pred, stage, args) =>
        args.flatMap(rawMetrics).toSet
      case Comparison(op, left, right) =>
        rawMetrics(left) ++ rawMetrics(right)
    }
    dispatch(guard)
  }

  /**
   * Gives one set of argument names per distinct occurrence of metricName. m(x, y) and m(y, x)
   * both become {x, y} and merge into one entry.
   */
  def metricArgs(metricName: Name, expr: Expr): Set[Set[Name]] = {
    rawMetrics(expr).filter(_.name == metricName).map(_.args.map(_.name).toSet)
  }

}
