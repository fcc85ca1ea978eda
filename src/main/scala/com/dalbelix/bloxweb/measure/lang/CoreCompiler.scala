/*
 * Compiles measure-language formulas into LogiQL clauses. Rules and predicate declarations are
 * gathered in clauses, and the cubiql Surface expressions those rules read are gathered in exprs.
 * Each equation goes from compile(formula) to compile(equation) to a recursive compile of its
 * body, where every expression yields the variables to declare, a term carrying its value and a
 * formula binding that term; compileHeadMetric then puts a head atom over them to form one Rule.
 * Metric references become atoms over predicates derived from Surface expressions, recalculated or
 * aggregated to the requested point when one is given, and each aggregation gets its own hashed
 * P2P predicate. Both collections are mutable and only grow, so one instance accumulates the
 * output of every compile call made on it.
 */
package com.dalbelix.bloxweb.measure.lang

import com.dalbelix.ast.Name
import com.dalbelix.ast.logiql.{Clause, Delta, DerivationType, Formula, Predicate, Stage, Term, Type}
import com.dalbelix.ast.logiql.Clause.{Method, Rule, VarDecl}
import com.dalbelix.ast.logiql.DerivationType.IDB
import com.dalbelix.ast.logiql.Formula.{Atom, Conj, Disj, Neg}
import com.dalbelix.ast.logiql.Stage.Prev
import com.dalbelix.ast.logiql.Term.{BoolConstant, Var}
import com.dalbelix.bloxweb.measure.{CommonCodeGen, Comparator, Environment, Names}
import com.dalbelix.bloxweb.measure.CommonCodeGen.predAtom
import com.dalbelix.bloxweb.measure.QueryUtils.throwExceptionResponse
import com.dalbelix.bloxweb.measure.Environment_to_LogiQLEnv
import com.dalbelix.bloxweb.measure.Environment_to_Model
import com.dalbelix.bloxweb.measure.Model_to_PreModel
import com.dalbelix.bloxweb.measure.cubiql.Core.ParamMetric
import com.dalbelix.bloxweb.measure.cubiql.Surface.{Argument, MetricAnon, MetricImplPredicate, ParamMetric => SurfaceParamMetric}
import com.dalbelix.bloxweb.measure.semantic.{AnnotatedLevel, BaseSignature, KeyOrder, Metric, Point, Signature}

class CoreCompiler(basePoint: Point, optPoint: Option[Point], optTransform: Option[com.dalbelix.bloxweb.measure.cubiql.Surface.Expr],
                   volatileEDB : Set[Name] = Set(), volatileIDB : Set[Name] = Set()) {
  import CoreLanguage.{Formula => _, Metric => _, Predicate => _, Type => _, _}
  import com.dalbelix.bloxweb.measure.cubiql.{Analysis, Annotations, Core, CoreAnalysis, CoreConversion, DesugaringOptimizer, Helper, LogiQLConversion, Surface}

  /**
   * Annotations attached to recalc applications, parameterized metrics and the volatile metric
   * references that compileMetric registers. Each non-empty volatile set becomes one key,
   * "volatileEDB" or "volatileIDB", listing its names as string constants; an empty set adds no
   * key, so with both sets empty the map is empty. Being lazy, it is built once, on first use.
   */
  lazy val volatileAnnotations = {
    def toMap(name: String, set: Set[Name]) =
      if (set.isEmpty)
        Map() else
        Map(Name.of(name) -> set.toList.map(s => com.dalbelix.bloxweb.measure.cubiql.StringConstant(s.text): Any))

    Annotations(toMap("volatileEDB", volatileEDB) ++ toMap("volatileIDB", volatileIDB))
  }

  /**
   * Surface expressions read by the compiled rules, filled by compileMetric; clauses below holds
   * the emitted PredDecl, Rule and P2P clauses. Both only grow, and as sets they keep equal
   * emissions once.
   */
  var exprs = Set[Surface.Expr]()
  var clauses = Set[Clause.T]()

  // Labels of the base point that the requested point leaves out.
  private val projections = optPoint match {
    // Example: base levels labelled product, store and week, with a requested point over product
    // and week, give {store}. With no requested point nothing is projected. recalcExprArgs removes
    // these labels from its aggregation point.
    case Some(reqPoint) =>
      val basePointSet = basePoint.levels.keySet
      val reqPointSet = reqPoint.levels.keySet
      basePointSet diff reqPointSet
    case None => Set[Name]()
  }

  /**
   * An empty conjunction, a formula that always holds; variables and constants use it because they
   * bind their term without any atom.
   */
  private val trueForm = Conj(Seq())

  /**
   * Result of compiling a guard: the variables to declare and the formula, since guards produce no
   * value term.
   */
  private case class FormulaResult(vars: Set[VarDecl], formula: Formula.T)
  /**
   * Result of compiling an expression: the variables the enclosing rule must declare, the term
   * carrying the value, and the formula that binds that term. Parents conjoin their children's
   * formulas and union their variables.
   */
  case class ExprResult(vars: Set[VarDecl], term: Term.T, formula: Formula.T)

  /**
   * Every equation becomes its own rule; the Context carries the formula and rule names so that
   * error messages can point at them.
   */
  def compile(formula: CoreLanguage.Formula, env: Environment, optRuleName: Option[Name]) {
    val CoreLanguage.Formula(optFormulaName, measure, eqns) = formula
    eqns.foreach(eqn => compile(measure, eqn, env, Context(optFormulaName = optFormulaName, optRuleName = optRuleName)))
  }

  /**
   * The body is compiled first because the head atom reuses its value term; the rule declares
   * exactly the variables collected from the body and is added to clauses rather than returned.
   */
  def compile(measure: Name, eqn: Equation, env: Environment, ruleFormulaContext: Context) {
    val Equation(dimMap, args, _, body) = eqn

    val result = compile(body, dimMap, env = env, ruleFormulaContext = ruleFormulaContext)

    val headAtom = compileHeadMetric(measure, dimMap, args, result.term, env, ruleFormulaContext)

    val rule = Clause.Rule(result.vars, Set(), Seq(headAtom), result.formula)
    clauses += rule
  }

  /**
   * Dispatches on the expression kind and returns its ExprResult. synthetic suppresses the
   * accessibleVar check on bare variables. Group is rejected here because compileAgg unpacks it
   * itself before compiling its inner expression.
   */
  def compile(expr: Expr, dimMap: DimMap, synthetic: Boolean = false, env: Environment, ruleFormulaContext: Context): ExprResult = {
    expr match {
      case CoreLanguage.Metric(name, optStage, args) =>
        // Each metric reference gets a fresh variable prefixed "metric", typed by the expression's
        // primitive type, to hold its value.
        val varName = Name.fresh(Some("metric"))
        val varDecl = VarDecl(varName, convertTyp(expr.typ))
        compileMetric(name, optStage, args, varDecl, dimMap, env, ruleFormulaContext)
      case Aggregation(aggName, args) => compileAgg(aggName, args, dimMap, env, ruleFormulaContext)
      case Function(fname, args) => compileFunction(fname, args, dimMap, env, ruleFormulaContext)
      // The synthetic passed down is the one bound from the predicate node, which shadows this
      // method's parameter.
      case CoreLanguage.Predicate(optDelta, name, optStage, args, synthetic) => compilePredicate(optDelta, name, optStage, args, dimMap, synthetic, env, ruleFormulaContext)
      // The guard only restricts: the value term is the inner expression's, and the guard's
      // formula is conjoined with it.
      case Guarded(expr, guard) =>
        val exprResult = compile(expr, dimMap, env = env, ruleFormulaContext = ruleFormulaContext)
        val guardResult = compile(guard, dimMap, env, ruleFormulaContext)
        val allVars = exprResult.vars ++ guardResult.vars
        ExprResult(allVars, exprResult.term, Conj(Seq(exprResult.formula, guardResult.formula)))
      case Variable(name) =>
        // Skipped for synthetic variables; otherwise a recalc may reject a variable whose level
        // differs from the requested point.
        if (!synthetic) {
          accessibleVar(name, dimMap, ruleFormulaContext)
        }
        val varDecl = VarDecl(name, convertTyp(expr.typ))
        val term = varDecl.asVar
        ExprResult(Set(varDecl), term, trueForm)
      case cnst: Constant => ExprResult(Set(), compileConstantOut(cnst), trueForm)
      case Group(_, _, _) =>
        throwExceptionResponse(s"Grouped expression $expr must be the argument of an aggregation" + ruleFormulaContext)
      case _ =>
        throwExceptionResponse(s"Compiling $expr"+ruleFormulaContext+" currently unsupported.")
    }
  }

  private def negativeOneConstant(typ: CoreLanguage.Type) = typ match {
    case PrimType(Type.Int) => IntConstant(-1L)(None): Constant
    case PrimType(Type.Float) => FloatConstant(-1d)(None): Constant
    case PrimType(Type.Decimal) => DecimalConstant(BigDecimal(-1d))(None): Constant
    case _ => throwExceptionResponse(s"Non-numeric type $typ")
  }

  /**
   * Builds a one-key, one-value IDB predicate whose name joins the source type, the target type
   * and "convert" with colons; compileConversion uses it.
   */
  private def typedConvBuiltin(src: Type.T, dst: Type.T) = {
    val predName = Name.of(s"$src:$dst:convert")
    Predicate(predName, Seq(src), Seq(dst), IDB)
  }

  /**
   * Builds the head atom and emits its predicate declaration. A requested point must be at or
   * above the metric's own point and becomes the head's point. Only arguments whose label is in
   * that point stay as keys: args p, s, w labelled product, store, week with a requested point
   * over product and week keep p and w, so store is aggregated away. The value term is appended
   * last.
   */
  private def compileHeadMetric(metricName: Name, dimMap: DimMap,
                                args: Seq[Name], term: Term.T, env: Environment,
                                ruleFormulaContext: Context) = {
    val metric = env.model.getMetric(metricName)
    // scalarType is an Option; .get throws if the metric's signature has no scalar type.
    val ctyp = metric.sig.scalarType.get
    val typ = LogiQLConversion.convert(ctyp, env)

    val metricPoint = Analysis.pointMetric(metric, env)
    val actualPoint = optPoint match {
      case Some(point2) if metricPoint ≤ point2 => point2
      case Some(point2) =>
        throwExceptionResponse(s"The requested aggregation point, ${point2}, is not above base intersection, ${metricPoint}."+
                               s" (Error in metric $metricName"+ruleFormulaContext+")")
      case None => metricPoint
    }

    val argKeyOrd = args.
      map(arg => arg -> dimMap(arg)).
      filter { case (arg, (label, _)) => actualPoint.levels.contains(label) }.
      map { case (arg, (label, _)) => new Var(arg) -> ((label, actualPoint.levels(label).level)) }

    val (arguments, keyOrd) = argKeyOrd.unzip

    val implTypes = keyOrd.map(k => LogiQLConversion.convert(k._2.impl, env))

    val isVolatileIDB = volatileIDB.contains(metricName)

    // A recalc metric under a requested point writes to the parameterized predicate derived for
    // that point, rule and transform. Otherwise the head is the metric's backing predicate, typed
    // with the kept keys' level types and renamed through Helper.renameVolatile when the metric is
    // volatile IDB.
    val predicate = (metric.aux.recalcRuleName, optPoint) match {
      case (Some(ruleName), Some(point2)) =>
        val recalcPred = CoreAnalysis.predicate(ParamMetric(metricName, point2, ruleName, optTransform,
          Signature.singleValued(point2, ctyp), volatileAnnotations), env = env)
        if (isVolatileIDB)
          recalcPred.copyDefault(isVolatile = true)
        else
          recalcPred
      case _ =>
        val originalName = metric.impl match {
          case MetricImplPredicate(pred) =>
            pred.name
          case _ => throwExceptionResponse(s"Metric is not defined via a predicate ${metric.impl}"+ruleFormulaContext)
        }

        val name = if (isVolatileIDB) {
          Helper.renameVolatile(originalName)
        } else {
          originalName
        }

        // The default value is looked up under the backing predicate's name, even when the
        // predicate is renamed.
        val defaultValue = env.logiql.predicates.get(originalName).flatMap(_.defaultValue)

        Predicate(name, implTypes, Seq(typ), DerivationType.IDB, isVolatile = isVolatileIDB, defaultValue = defaultValue)
    }

    // Heads must be derived predicates; this also checks the predicate derived for recalc metrics,
    // whose derivation type comes from CoreAnalysis.
    if (predicate.derv != IDB)
      throwExceptionResponse(s"Predicate ${predicate.name} backing metric $metricName" +
        s"$ruleFormulaContext has derivation type ${predicate.derv}, but should be IDB.")

    // Declared each time a head is built; clauses is a set, so equal declarations collapse.
    clauses += Clause.PredDecl(predicate)
    predAtom(predicate, arguments :+ term)
  }

  /**
   * Maps each rule variable to the LogiQL type of its level's implementation; the measure
   * Environment is converted implicitly to the LogiQL environment that convertL takes.
   */
  private def argTypes(dimMap: DimMap, env: com.dalbelix.ast.logiql.Environment) =
    dimMap.mapValues(k => LogiQLConversion.convertL(k._2.impl, env))

  /**
   * Applies the metric to its intersection under the argument Names.inter and, when a transform is
   * present, to the transform under Names.transform, carrying the volatile annotations.
   */
  private def recalcApp(metricName: Name, point: Point, optTransform: Option[Surface.Expr]) = {
    val interActuals = List(Argument.InterActual(Some(Names.inter), point.intersection))
    val exprActuals = optTransform.toList.map(x => Argument.ExprActual(Some(Names.transform), x))

    Surface.Application(
      Surface.mkMetric(metricName),
      interActuals,
      exprActuals,
      volatileAnnotations)
  }

  /**
   * Marks a predicate-backed implementation volatile. The name stays unchanged for a volatile EDB
   * metric or a read at the Prev stage; otherwise it is renamed with Helper.renameVolatile. Any
   * other kind of implementation is an error.
   */
  private def mkImplVolatile(
    impl          : Surface.MetricImpl,
    isVolatileEDB : Boolean,
    isVolatileIDB : Boolean,
    optStage      : Option[Stage.T]) =
    impl match {
      case Surface.MetricImplPredicate(pred) =>
        val newName =
          if (isVolatileEDB || optStage.contains(Prev))
            pred.name
          else Helper.renameVolatile(pred.name)

        Surface.MetricImplPredicate(pred.copy(name = newName, volatile = true))
      case _ => throwExceptionResponse(s"Metric is not defined via a predicate ${impl}")
    }

  /**
   * Non-volatile metrics are referenced by name. Volatile ones are replaced by an anonymous metric
   * that carries the signature converted from the metric's base signature, its aux data and the
   * volatile implementation.
   */
  def resolveMetric(metricName: Name, optStage: Option[Stage.T], env: Environment): Surface.Expr = {
    val isVolatileEDB = volatileEDB.contains(metricName)
    val isVolatileIDB = volatileIDB.contains(metricName)

    if (isVolatileEDB || isVolatileIDB) {
      val metric = env.model.getMetric(metricName)
      val sig = metric.sigOpt.map {
        case baseSig: BaseSignature =>
          Surface.Signature.baseSignature(baseSig.point.intersection, baseSig.valueType)
      }
      val implVolatile = mkImplVolatile(
        metric.impl,
        isVolatileEDB,
        isVolatileIDB,
        optStage)

      val pred = MetricAnon(sig, implVolatile, metric.aux)
      Surface.mkAnonMetric(pred)
    } else {
      Surface.mkMetric(metricName)
    }
  }

  /**
   * Resolves the metric and, when a transform was given, passes it to the transform as the
   * argument named Names.metric; without a transform the resolved metric is returned unchanged.
   */
  private def applyTransform(
    metricName: Name,
    optStage:   Option[Stage.T],
    env:        Environment): Surface.Expr = {
    val baseMetric = resolveMetric(metricName, optStage, env)

    optTransform match {
      case Some(transformer) =>
        Surface.mkApplication(
          transformer,
          Nil,
          List(Argument.ExprActual(Some(Names.metric), baseMetric)))
      case None => baseMetric
    }
  }

  /**
   * Builds the Surface expression a metric read turns into under a requested point, plus the
   * LogiQL type of each rule variable that keys it. The aggregation point is the metric's local
   * point combined with the requested levels for its labels, minus the projected labels, and it
   * must be at or above the local point. Each aggregated label is mapped back to a rule variable
   * and relabelled with the metric's own label, so realAggPoint is in the metric's dimensions.
   */
  private def recalcExprArgs(metricName: Name, metric: Metric, argNames: Seq[Name], dimMap: DimMap, reqPoint: Point,
                             optStage: Option[Stage.T], env: Environment, ruleFormulaContext: Context) = {
    val localMap = argNames.map(dimMap).toMap
    val localPoint = Point.of(localMap)
    // Keeps only the requested levels for labels this metric actually has; other requested labels
    // don't apply to it.
    val filterPoint = Point(reqPoint.levels.filter { case (label, _) => localPoint.levels.contains(label) })
    // Projection drops the labels the requested point leaves out, such as store in the example
    // above, so the metric is summarized over them.
    val aggPoint = (localPoint ⊕ filterPoint).project(projections)
    argTypes(dimMap, env)

    if (!(localPoint <= aggPoint)) {
      throwExceptionResponse(s"Agggregation intersection for $metricName, $aggPoint, is not equal to or greater than it's base intersection in this context $localPoint"+ruleFormulaContext)
    }

    // For each aggregated label, the first rule variable with that label is taken, and it may be
    // any variable in dimMap rather than only an argument of this metric. A label with no variable
    // is an error.
    val argAggMap = aggPoint.levels.map { case (label, alevel) =>
      dimMap.find { case (arg, (argLabel, _)) => argLabel == label } match {
        case Some((arg, _)) => arg -> alevel
        case _ => throwExceptionResponse(s"Could not find an argument to $metricName with label $label"+ruleFormulaContext)
      }
    }

    // Positional: the i-th argument name is paired with the i-th entry of the metric's key order.
    // Arguments found this way get the metric's label, and other variables keep their rule label.
    val metricMap = argNames.zip(Analysis.metricKeyOrder(metric, env).toSeq).toMap
    val realAggMap = argAggMap.map { case ((arg, alevel)) =>
      metricMap.getOrElse(arg, dimMap(arg))._1 -> alevel }

    val realAggPoint = Point(realAggMap)
    val realAggTyps = argAggMap.mapValues(al => LogiQLConversion.convert(al.level.impl, env))

    // Recalc metrics are applied at the aggregated point. Others need a default aggregation.
    // Histogram, HeaderSort and Sort are rejected; any other method aggregates the possibly
    // transformed metric up to realAggPoint, unless that is already the metric's point.
    metric.aux.recalcRuleName match {
      case Some(ruleName) =>
        (recalcApp(metricName, realAggPoint, optTransform), realAggTyps)
      case None =>
        metric.aux.defaultAggregation match {
          case Some(defAgg) =>
            defAgg match {
              case Surface.Aggregation.Method.Histogram =>
                throwExceptionResponse(s"Aggregation method $defAgg on $metricName in recalc formula$ruleFormulaContext.")
              case _: Surface.Aggregation.Method.HeaderSort =>
                throwExceptionResponse(s"Aggregation method $defAgg on $metricName in recalc formula$ruleFormulaContext.")
              case Surface.Aggregation.Method.Sort =>
                throwExceptionResponse(s"Aggregation method $defAgg on $metricName in recalc formula$ruleFormulaContext.")
              case _ =>
                val transformedMetric = applyTransform(metricName, optStage, env)
                val metricPoint = Analysis.pointMetric(metric, env)

                val expr = if (metricPoint == realAggPoint) {
                  transformedMetric
                } else {
                  Helper.aggregateToLevel(transformedMetric, metricPoint, realAggPoint, defAgg, env)
                }

                (expr, realAggTyps)
            }

          case None =>
            throwExceptionResponse(s"Metric '$metric' isn't a recalc and doesn't have a default "+
              "aggregation method, but is used inside of a recalc formula"+ruleFormulaContext+".")
        }
    }
  }

  /**
   * With a requested point the metric goes through recalcExprArgs; without one it is only
   * resolved, and every rule variable gets its level type.
   */
  private def metricExprArgs(
    metricName: Name,
    metric: Metric,
    outNames: Seq[Name],
    dimMap: DimMap,
    optStage: Option[Stage.T],
    env: Environment,
    ruleFormulaContext: Context): (Surface.Expr, Map[Name, Type.T]) = {
    optPoint match {
      case Some(reqPoint) => recalcExprArgs(metricName, metric, outNames, dimMap, reqPoint, optStage, env, ruleFormulaContext)
      case None           =>
        (
          resolveMetric(metricName, optStage, env),
          argTypes(dimMap, env)
        )
    }
  }

  /**
   * Turns a metric reference into an atom over the predicate derived from its Surface expression,
   * registering that expression in exprs. Arguments are reordered by label to the optimized
   * expression's key order, and each argument's declared type comes from the types metricExprArgs
   * reports.
   */
  private def compileMetric(name: Name, optStage: Option[Stage.T], args: Seq[Variable], varDecl: VarDecl, dimMap: DimMap, env: Environment, ruleFormulaContext: Context): ExprResult = {
    val isVolatileIDB = volatileIDB.contains(name)

    val originalMetric = env.model.getMetric(name, ruleFormulaContext.toString)

    // A volatile IDB metric read with no requested point, or one without a recalc rule, is also
    // registered by name with the volatile annotations.
    if (isVolatileIDB && (optPoint.isEmpty || originalMetric.aux.recalcRuleName.isEmpty))
      exprs += Surface.Metric(name, volatileAnnotations)

    val argNames = args.map(_.name)

    val isVolatileEDB = volatileEDB.contains(name)

    // Volatile metrics get the volatile implementation so that the expression built below refers
    // to it.
    val metric =
      if (isVolatileEDB || isVolatileIDB) {
        val implVolatile = mkImplVolatile(
          originalMetric.impl,
          isVolatileEDB,
          isVolatileIDB,
          optStage)

        originalMetric.copy(impl = implVolatile)
      } else originalMetric

    val (expr, argTyps) = metricExprArgs(
      name,
      metric,
      argNames,
      dimMap,
      optStage,
      env,
      ruleFormulaContext)

    val doptimizer = new DesugaringOptimizer(env)
    val optExpr = doptimizer.optimize(expr)

    // The optimized expression is registered unless the metric is volatile IDB and no requested
    // point is given.
    if (!isVolatileIDB || !optPoint.isEmpty) {
      exprs = exprs + optExpr
    }

    val argVars = argNames.map(Var(_))

    // Positional: the metric's key labels are paired with the call's arguments, giving a map from
    // label to rule variable.
    val labelMap = Analysis.metricKeyOrder(metric, env).labels.zip(argVars).toMap

    // this needs to be the optExpr key order, as that is the one used by
    // the codegen
    val realArgOrder = for ((label, _) <- Analysis.keyOrder(optExpr, env)) yield labelMap(label)

    // For a parameterized metric, its Surface form at the requested intersection, with the
    // transform, is also registered; the LogiQL predicate is then derived from the converted
    // expression.
    val coreExpr = CoreConversion.convert(optExpr)(env)
    val pred = coreExpr.map { coreE =>
      coreE match {
        case _ : ParamMetric =>
          exprs += SurfaceParamMetric(
            name,
            optPoint.get.intersection,
            optTransform,
            volatileAnnotations)
        case _ =>
      }
      CoreAnalysis.predicate(coreE, env = env)
    }.force

    val term = varDecl.asVar

    // Value arity 0 appends the value term as the last key, arity 1 puts it in the value position,
    // and more values can't be bound to one term.
    val (atomArgs, atomVar) = pred.valueArity match {
      case 0 => (realArgOrder :+ term, Seq())
      case 1 => (realArgOrder, Seq(term))
      case _ => throwExceptionResponse(s"Predicate $pred has more than one value$ruleFormulaContext.")
    }

    val atom = Atom(
      pred,
      atomArgs,
      atomVar,
      Delta.None,
      optStage.getOrElse(Stage.None))

    // Each argument's type is looked up among all rule variables that share its (label, level),
    // because argTyps may be keyed by another variable with the same label. Exactly one distinct
    // type must result; finding none or several is an error.
    val argDecls = realArgOrder.toSet[Var].map {
      case Var(outName) =>
        val labelLevel = dimMap(outName)
        val candidates = dimMap.filter(_._2 == labelLevel)
        val typs = argTyps.filter { case (candidateName, _) => candidates.contains(candidateName) }.values.toSet

        if (typs.size != 1) {
          throwExceptionResponse(s"Expected unambiguous type for $outName, but found possibilities: $typs when compiling metric $name$ruleFormulaContext.")
        }

        VarDecl(outName, typs.head)
    }

    // Declares the arguments and the value variable; the atom is the whole formula.
    ExprResult(argDecls + varDecl, term, atom)
  }

  private def compileConstantOut(cnst: Constant) = cnst match {
    case BooleanConstant(b) => BoolConstant(b)
    case StringConstant(s) => Term.StringConstant(s)
    case IntConstant(l) => Term.IntConstant(l)
    case FloatConstant(d) => Term.FloatConstant(d)
    case DecimalConstant(d) => Term.DecimalConstant(d)
  }

  /**
   * Binds a fresh "conv" variable of the target type to the converted term through the typed
   * conversion builtin; converting a type to itself is an error.
   */
  private def compileConversion(term: Term.T, src: Type.T, dst: Type.T, ruleFormulaContext: Context): ExprResult = {
    if (src == dst) {
      throwExceptionResponse(s"Converting between equivalent types $src vs $dst"+ruleFormulaContext)
    }
    val outName = Name.fresh(Some("conv"))
    val outDecl = VarDecl(outName, dst)
    val outVar = outDecl.asVar

    val atom = Atom(typedConvBuiltin(src, dst), Seq(term), Seq(outVar), Delta.None)
    ExprResult(Set(outDecl), outVar, atom)
  }

  /**
   * Comparisons produce no value: the comparator predicate, chosen by the left side's primitive
   * type, is conjoined with both sides' formulas.
   */
  private def compileComparison(op: Comparator.T, left: Expr, right: Expr, dimMap: DimMap, env: Environment,
    ruleFormulaContext: Context): FormulaResult = {
    val leftResult = compile(left, dimMap, env = env, ruleFormulaContext = ruleFormulaContext)
    val rightResult = compile(right, dimMap, env = env, ruleFormulaContext = ruleFormulaContext)

    val pred = left.typ match {
      case PrimType(typ) => CommonCodeGen.comparatorPredicate(op, typ, env)
      case otherTyp =>
        throwExceptionResponse(s"Measure rule contains a comparison of form $left $op $right where"+
          s" the type of lhs is $otherTyp"+ruleFormulaContext+".  This is not legal, as the lhs must"+
          " have a LogiQL type.")
    }

    val atom = Atom(pred, Seq(leftResult.term, rightResult.term), Seq(), Delta.None)

    val allVars = leftResult.vars ++ rightResult.vars
    FormulaResult(allVars, Conj(Seq(atom, leftResult.formula, rightResult.formula)))
  }

  /**
   * Looks up the builtin named by the type, a colon and the operator name in the LogiQL
   * environment; non-primitive types are an error.
   */
  private def typedUnaryBuiltin(name: Name, typ: CoreLanguage.Type, env: Environment) = typ match {
    case PrimType(ltype) =>
      val predName = Name.of(s"$ltype:$name")
      env.logiql.getPredicate(predName)
    case _ =>
      throwExceptionResponse(s"Not a logiQL type $typ")
  }

  /**
   * Applies a typed unary builtin and binds a fresh "op" variable, of the operand's type, to the
   * result.
   */
  private def compileUnaryOp(opName: Name, expr: Expr, dimMap: DimMap, env: Environment,
     ruleFormulaContext: Context): ExprResult = {
    val result = compile(expr, dimMap, env = env, ruleFormulaContext = ruleFormulaContext)
    val pred = typedUnaryBuiltin(opName, expr.typ, env)

    val varName = Name.fresh(Some("op"))
    val term = Term.Var(varName)
    val varDecl = VarDecl(varName, convertTyp(expr.typ))

    val atom = Atom(pred, Seq(result.term), Seq(term), Delta.None)

    val allVars = result.vars + varDecl
    ExprResult(allVars, term, Conj(Seq(atom, result.formula)))
  }

  /**
   * The builtin and the result variable take the left operand's primitive type; the right
   * operand's term goes in second position.
   */
  private def compileBinaryOp(opName: Name, left: Expr, right: Expr, dimMap: DimMap, env: Environment,
         ruleFormulaContext: Context): ExprResult = {
    val leftResult = compile(left, dimMap, env = env, ruleFormulaContext = ruleFormulaContext)
    val rightResult = compile(right, dimMap, env = env, ruleFormulaContext = ruleFormulaContext)

    val pred = left.typ match {
      case PrimType(typ) => CommonCodeGen.typedBinaryBuiltin(opName, typ, env)
      case otherTyp =>
        throwExceptionResponse(s"Measure rule contains a binop of form $left $opName $right"+
          ruleFormulaContext+".  This is not legal, as the lhs must have a LogiQL type.")
    }

    val varName = Name.fresh(Some("op"))
    val varDecl = VarDecl(varName, convertTyp(left.typ))
    val term = varDecl.asVar
    val atom = Atom(pred, Seq(leftResult.term, rightResult.term), Seq(term), Delta.None)

    val allVars = leftResult.vars ++ rightResult.vars + varDecl
    ExprResult(allVars, term, Conj(Seq(atom, leftResult.formula, rightResult.formula)))
  }

  /**
   * A relation is a test, so all arguments are keys and the atom has no value. The argument
   * formulas come before the atom in the conjunction.
   */
  private def compileRelation(relName: Name, optStage: Option[Stage.T], args: Seq[Expr], dimMap: DimMap, env: Environment,
               ruleFormulaContext: Context): FormulaResult = {
    val results = args.map(compile(_, dimMap, env = env, ruleFormulaContext = ruleFormulaContext))
    val vars = results.flatMap(_.vars).toSet
    val arguments = results.map(_.term)
    val forms = results.map(_.formula)
    val pred = env.logiql.getPredicate(relName)
    val atom = Atom(pred, arguments, Seq(), stage = optStage.getOrElse(Stage.None))

    FormulaResult(vars, Conj(forms :+ atom))
  }

  /**
   * Compiles a predicate used as an expression. If the predicate has values, the arguments fill
   * the keys and a fresh "pred" variable takes the first value's type as the result. If it has
   * none, that variable is appended as the last key and takes that key's type; a key-only
   * predicate over (sku, store) called with one argument puts the fresh variable in the store
   * position.
   */
  private def compilePredicate(optDelta: Option[Delta.T], predName: Name, optStage: Option[Stage.T], args: Seq[Expr], dimMap: DimMap, synthetic: Boolean,
                            env: Environment, ruleFormulaContext: Context): ExprResult = {
    val results = args.map(compile(_, dimMap, synthetic, env, ruleFormulaContext))
    val vars = results.flatMap(_.vars).toSet
    val arguments = results.map(_.term)
    val forms = results.map(_.formula)
    val pred = env.logiql.getPredicate(predName)

    val outName = Name.fresh(Some("pred"))
    val outTerm = Term.Var(outName)

    val (keyargs, valargs, outTyp) =
      if (pred.values.nonEmpty) {
        (arguments, Seq(outTerm), pred.values.head)
      } else {
        (arguments :+ outTerm, Seq(), pred.keys.last)
      }

    val outDecl = VarDecl(outName, outTyp)
    val atom = CommonCodeGen.predAtom(
      pred,
      keyargs ++ valargs,
      delta = optDelta.getOrElse(Delta.None),
      stage = optStage.getOrElse(Stage.None)
    )

    ExprResult(vars + outDecl, outTerm, Conj(forms :+ atom))
  }

  /**
   * Arithmetic names map to typed binary or unary builtins, and the two int conversions compile
   * their argument and feed its term to compileConversion. Arguments are read by position, so a
   * missing one throws.
   */
  private def compileFunction(fname: Name, args: Seq[Expr], dimMap: DimMap, env: Environment,
    ruleFormulaContext: Context): ExprResult = {
    fname.text match {
      case "add" => compileBinaryOp(fname, args(0), args(1), dimMap, env, ruleFormulaContext)
      case "subtract" => compileBinaryOp(fname, args(0), args(1), dimMap, env, ruleFormulaContext)
      case "multiply" => compileBinaryOp(fname, args(0), args(1), dimMap, env, ruleFormulaContext)
      case "divide" => compileBinaryOp(fname, args(0), args(1), dimMap, env, ruleFormulaContext)
      case "negate" => compileUnaryOp(fname, args(0), dimMap, env, ruleFormulaContext)
      case "abs" => compileUnaryOp(fname, args(0), dimMap, env, ruleFormulaContext)

      case "int_to_float" =>
        val inResult = compile(args(0), dimMap, env = env, ruleFormulaContext = ruleFormulaContext)
        val outResult = compileConversion(inResult.term, Type.Int, Type.Float, ruleFormulaContext)
        val forms = Conj(Seq(inResult.formula, outResult.formula))
        ExprResult(inResult.vars ++ outResult.vars, outResult.term, forms)

      case "int_to_decimal" =>
        val inResult = compile(args(0), dimMap, env = env, ruleFormulaContext = ruleFormulaContext)
        val outResult = compileConversion(inResult.term, Type.Int, Type.Decimal, ruleFormulaContext)
        val forms = Conj(Seq(inResult.formula, outResult.formula))
        ExprResult(inResult.vars ++ outResult.vars, outResult.term, forms)

      case _ => throwExceptionResponse(s"Unknown function $fname"+ruleFormulaContext)
    }
  }

  /**
   * count always yields Int, while total, min and max keep the argument's primitive type. Only
   * these four names have a case, matching aggMethod.
   */
  private def aggType(aggName: Name, expr: Expr): Type.T = aggName.text match {
    case "count" => Type.Int
    case "total" | "min" | "max" =>
      expr.typ match {
        case PrimType(typ) => typ
        case otherTyp => throwExceptionResponse(s"Unsupported aggregation argument typ $otherTyp")
      }
  }

  private def aggMethod(aggName: Name, inName: Name, outName: Name): Method.T =
    aggName.text match {
      case "count" => Method.Count(outName)
      case "total" => Method.Total(inName, outName)
      case "max" => Method.Max(inName, outName)
      case "min" => Method.Min(inName, outName)
    }

  /**
   * Compiles an aggregation over a Group into its own P2P rule and returns an atom that reads the
   * aggregated value. The grouping keys are the outer variables that the inner expression uses but
   * the group doesn't bind: outer p, s, w and a group binding s over an expression using p and s
   * give keys {p}, aggregating over s for each p. A requested point replaces the key levels and
   * must be at or above the group point.
   */
  private def compileAgg(aggName: Name, args: Seq[Expr], outerDimMap: DimMap, env: Environment,
                         ruleFormulaContext: Context): ExprResult = {
    val expr = args(0)
    val (dimMap, expr2) = expr match {
      case Group(dimMap, _, Seq(expr2)) => (dimMap, expr2)
      case _ => throwExceptionResponse(s"Unsupported aggregation argument $expr"+ruleFormulaContext)
    }

    val typ = aggType(aggName, expr2)

    // aggVars are the variables the inner expression uses but the group does not bind; aggMap
    // keeps the outer entries for exactly these.
    val aggVars = expr2.variables -- dimMap.keySet
    val outerVars = outerDimMap.keySet -- aggVars
    val aggMap = outerDimMap -- outerVars
    val aggPoint = Point(aggMap.values.map {
      case (label, level) => label -> AnnotatedLevel.ofDefault(level)
    }.toMap)

    val realAggPoint = optPoint match {
      case Some(reqPoint) =>
        val reqAggPoint = Point(reqPoint.levels.filter { case (label, _) => aggPoint.levels.contains(label) })
        if (!(aggPoint ≤ reqAggPoint)) {
          throwExceptionResponse(s"Requested aggregation point, ${reqPoint}, is not above group point,"+
            s" ${aggPoint}"+ruleFormulaContext)
        }
        reqAggPoint
      case None => aggPoint
    }

    // The key order of the aggregation point fixes the order of the predicate's keys and of the
    // key variables below.
    val preModel = Model_to_PreModel(Environment_to_Model(env))
    val keyOrd = KeyOrder.fromPoint(realAggPoint)(preModel)

    // One declaration per key, using the rule variable with that label and its level from aggMap.
    val argDeclsBase = keyOrd.map {
      case (ordLabel, ordLevel) =>
        aggMap.find { case (arg, (argLabel, argLevel)) => argLabel == ordLabel } match {
          case Some((argName, (_, level))) =>
            CommonCodeGen.varDecl(argName, level.impl, env)
          case _ => throwExceptionResponse(s"Couldn't find argument for ${ordLabel}:${ordLevel}"+ruleFormulaContext)
        }
    }

    val outName = Name.fresh(Some("agg"))
    val outDecl = VarDecl(outName, typ)
    val outTerm = outDecl.asVar

    // The inner expression sees both the outer variables and the group's own variables.
    val result = compile(expr2, outerDimMap ++ dimMap, env = env, ruleFormulaContext = ruleFormulaContext)
    val vars = result.vars
    val inTerm = result.term
    val formula = result.formula

    // A variable name declared with two types would make the rule ill-typed, so it is rejected.
    val overdefinedVars = vars.groupBy(_.name).mapValues(_.map(_.typ)).filter { case (name, types) => types.size > 1 }

    if (!overdefinedVars.isEmpty) {
      throwExceptionResponse(s"Variable(s) with multiple types: $overdefinedVars"+ruleFormulaContext)
    }

    // Replaces each key declaration with the one from the inner result; .get throws if the inner
    // expression declares no such variable.
    val argDeclsAgg = argDeclsBase.map(decl => vars.find(_.name == decl.name).get)

    val predicates = env.logiql.predicates

    // The aggregating predicate gets a deterministic name derived from a hash
    // of the aggregation, so compiling the same aggregation again reuses it.
    val predName = Name.of("agg_" + CommonCodeGen.hash((aggName, optPoint, args).toString))

    // Reads the aggregated predicate with the key variables in key order and the result variable
    // as its value.
    def atomBuilder(pred: Predicate) = {
      val arguments = argDeclsBase.map(_.asVar)
      Atom(pred, arguments, Seq(outTerm), Delta.None)
    }

    // The predicate declaration and its aggregation rule are emitted only when neither the
    // environment nor the clauses emitted so far have the predicate. Otherwise the existing
    // predicate is referenced.
    val existingPred = predicates.get(predName).orElse(clauses.collectFirst {
      // An already emitted declaration with the same name counts as existing too.
      case Clause.PredDecl(p) if p.name == predName => p
    })
    // A new predicate has the key order's LogiQL types as keys and the aggregate's type as value.
    // Its P2P rule runs the aggregation method over the inner formula, and the aggregated input
    // must be a bare variable.
    val atom = if (existingPred.isEmpty) {
      val pred = Predicate(predName, keyOrd.logiQLTypes(env), Seq(typ), derv = DerivationType.IDB)
      val atom = atomBuilder(pred)
      val inName = inTerm match {
        case Var(name) => name
        case _ => throwExceptionResponse(s"Aggregation input must be a variable:"
          + s"$inTerm"+ruleFormulaContext)
      }

      val method = aggMethod(aggName, inName, outName)
      val decl = Clause.PredDecl(pred)
      val rule = Clause.P2P(vars + outDecl, Set(), Seq(atom), Names.agg, Seq(method), formula)
      clauses |= Set(decl, rule)
      atom
    } else {
      atomBuilder(existingPred.get)
    }

    // The caller's formula gets only the atom; the inner formula lives in the P2P rule.
    ExprResult(argDeclsAgg.toSet + outDecl, outTerm, atom)
  }

  /**
   * Compiles a guard to a formula. A one-element conjunction or disjunction is returned unwrapped,
   * and Exists keeps the expression's formula while dropping its term. Variables from every
   * branch, negated ones included, are returned for declaration at rule level.
   */
  private def compile(guard: Guard, dimMap: DimMap, env: Environment, ruleFormulaContext: Context): FormulaResult = {
    guard match {
      case Conjunction(guards) =>
        val allResults = guards.map(compile(_, dimMap, env, ruleFormulaContext))
        val allVars = allResults.flatMap(_.vars)
        val allForms = allResults.map(_.formula)
        val form = if (allForms.size == 1) allForms.head else Conj(allForms)
        FormulaResult(allVars.toSet, form)

      case Disjunction(guards) =>
        val allResults = guards.map(compile(_, dimMap, env, ruleFormulaContext))
        val allVars = allResults.flatMap(_.vars)
        val allForms = allResults.map(_.formula)
        val form = if (allForms.size == 1) allForms.head else Disj(allForms)
        FormulaResult(allVars.toSet, form)

      case Not(guard) =>
        val result = compile(guard, dimMap, env, ruleFormulaContext)
        FormulaResult(result.vars, Neg(result.formula))

      case Exists(expr) =>
        val result = compile(expr, dimMap, env = env, ruleFormulaContext = ruleFormulaContext)
        FormulaResult(result.vars, result.formula)

      case Comparison(op, left, right) => compileComparison(op, left, right, dimMap, env, ruleFormulaContext)
      case Relation(rel, optStage, args) => compileRelation(rel, optStage, args, dimMap, env, ruleFormulaContext)
    }
  }

  /**
   * Only primitive types map to LogiQL types; anything else is an error.
   */
  private def convertTyp(typ: CoreLanguage.Type): Type.T = typ match {
    case PrimType(t) => t
    case _ => throwExceptionResponse(s"Expression does not have a primitive type: $typ")
  }

  /**
   * Under a requested point, a bare rule variable may be used only if its label is in that point
   * at the same level, so a week-level variable fails when the request puts week at another level.
   * Variables not in dimMap pass, and so does every variable when there is no requested point.
   */
  private def accessibleVar(name: Name, dimMap: DimMap, ruleFormulaContext: Context) {
    if (dimMap.contains(name)) {
      val (label, level) = dimMap(name)

      optPoint match {
        case Some(point) if !point.levels.contains(label) || point.levels(label).level != level =>
          throwExceptionResponse(s"Variable $name cannot be used outside of a metric"+
            s" in a recalc when aggregating to ${point.intersection}"+ruleFormulaContext)
        case _ =>
      }
    }
  }

}
