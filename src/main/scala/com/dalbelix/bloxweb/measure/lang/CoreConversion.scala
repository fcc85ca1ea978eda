/*
 * Turns parsed measure-language rules into typed core rules, one rule, formula and equation at a
 * time. Each rule gets a Context holding its name, and each formula copies that Context with its
 * own name. The Context is appended to every error message raised below. For each equation the
 * head is checked to be a metric applied to variables. An EquationConverter then walks the body
 * twice: once in its constructor, binding each variable to a dimension level or a primitive type,
 * and again to build the typed tree. Both passes share the converter's mutable level and type
 * maps, and the head is bound between the two passes.
 */
package com.dalbelix.bloxweb.measure.lang

import com.dalbelix.ast.Name
import com.dalbelix.ast.logiql.{Stage, Type => LogiQLType}
import com.dalbelix.bloxweb.measure.Environment
import com.dalbelix.bloxweb.measure.QueryUtils.throwExceptionResponse
import com.dalbelix.bloxweb.measure.cubiql.{Analysis => CubiqlAnalysis, LogiQLConversion}
import com.dalbelix.bloxweb.measure.semantic.Dimension

/**
 * Converts rules as written (MeasureLanguage) to typed rules (CoreLanguage), the form that
 * lang.Analysis partitions and CoreCompiler compiles.
 *
 * The head of every equation is a metric applied to variables, M[x, y] = body. A variable passed
 * to a metric stands for the label and level at its position in the metric's key order; that is
 * the equation's dimMap, or the dimMap of the group (<e>, the argument of an aggregation) whose
 * expression alone uses the variable. A variable passed to a logic predicate or relation has the
 * type of that argument position (valMap). A function application is, by its name: a metric of
 * the model, an operator CoreCompiler knows (add, subtract, multiply, divide, negate, abs,
 * int_to_float, int_to_decimal), an aggregation (total, count, min, max), or else a predicate of
 * the workspace.
 */
object CoreConversion {
  import MeasureLanguage.{Expr => MExpr, Guard => MGuard}
  import CoreLanguage.{PrimType, GroupType, Type}

  /**
   * Keyed by variable; the value is the (label, level) pair at that variable's position in a
   * metric's key order, as bindMetricArgs stores it.
   */
  type DimMap = Map[Name, (Name, Dimension.Level)]

  /**
   * Matched against name.text. A name in this set or in aggregationNames is never looked up as a
   * workspace predicate, so its arguments get types only through their own subexpressions.
   */
  private val functionNames = Set("add", "subtract", "multiply", "divide", "negate", "abs",
    "int_to_float", "int_to_decimal")

  private val aggregationNames = Set("total", "count", "min", "max")

  def convert(rules: List[MeasureLanguage.Rule], env: Environment): List[CoreLanguage.Rule] =
    rules.map(convert(_, env))

  /**
   * The Context starts with only the rule's name; the formula overload copies it and adds the
   * formula's name.
   */
  def convert(rule: MeasureLanguage.Rule, env: Environment): CoreLanguage.Rule =
    CoreLanguage.Rule(rule.optName,
      rule.frm.map(convert(_, Context(rule.optName, None), env)))(rule.optRegion)

  def convert(frm: MeasureLanguage.Formula, ruleContext: Context,
              env: Environment): CoreLanguage.Formula = {
    val context = ruleContext.copy(optFormulaName = frm.optName)
    val eqns = frm.eqns.map(convert(_, context, env))
    // Distinct metric names over all equations. A formula with no equations yields zero names and
    // fails the same size check, which also keeps measures.head from failing.
    val measures = eqns.map(_._1).distinct
    if (measures.size != 1)
      throwExceptionResponse(
        s"The equations of a formula must define one metric, not ${measures.mkString(", ")}$context")
    CoreLanguage.Formula(frm.optName, measures.head, eqns.map(_._2).toSet)(frm.optRegion)
  }

  /**
   * The metric the equation defines, and the equation.
   */
  def convert(eqn: MeasureLanguage.Equation, context: Context,
              env: Environment): (Name, CoreLanguage.Equation) = {
    // Only an unstaged application with exactly one argument list matches, e.g. Sales[sku, week].
    // A staged head, a second list or any constant argument falls to the error case.
    val (measure, args) = eqn.head match {
      case MeasureLanguage.Function(name, None, List(args))
          if env.model.metrics.contains(name) && args.forall(_.isInstanceOf[MeasureLanguage.Variable]) =>
        (name, args.map(_.asInstanceOf[MeasureLanguage.Variable].name))
      case head =>
        throwExceptionResponse(
          s"The head of an equation must be a metric applied to variables, not $head$context")
    }
    // Constructing the converter already walks the body and binds its variables. Binding the head
    // afterwards therefore compares the head's levels with those the body chose, and throws on a
    // clash.
    val converter = new EquationConverter(eqn, context, env)
    converter.bindMetricArgs(measure, args)
    // Head variables plus variables used outside any group. A variable seen only inside <...>
    // stays out and is bound by that group's own dimMap and valMap.
    val outer = args.toSet ++ converter.outerVariables(eqn.body)
    val body = converter.expr(eqn.body, outer)
    val equation = CoreLanguage.Equation(converter.dimMap(outer), args, converter.valMap(outer),
      body)(eqn.optRegion)
    (measure, equation)
  }

  private class EquationConverter(eqn: MeasureLanguage.Equation, context: Context,
                                  env: Environment) {
    import MeasureLanguage._

    /** The label and level of each dimension variable. */
    private var levels: DimMap = Map()

    /** The type of each other variable. */
    private var types: Map[Name, Type] = Map()

    // Must stay below the two var initializers, because Scala runs constructor statements in
    // textual order and collect reads and writes both maps.
    collect(eqn.body)

    /**
     * filterKeys gives a lazy view that toMap turns into a strict Map. For example, levels {x, y}
     * with vars {x} yields just x.
     */
    def dimMap(vars: Set[Name]): DimMap = levels.filterKeys(vars.contains).toMap

    def valMap(vars: Set[Name]): Map[Name, Type] =
      // A variable that has a level is left out even if a predicate also gave it a type, so each
      // variable appears in at most one of dimMap and valMap.
      types.filterKeys(v => vars.contains(v) && !levels.contains(v)).toMap

    def bindMetricArgs(metricName: Name, args: Seq[Name]): Unit = {
      // metricKeyOrder gives the metric's (label, level) pairs in key order. The size check comes
      // first because zip would silently drop surplus variables or positions.
      val keyOrder = CubiqlAnalysis.metricKeyOrder(env.model.getMetric(metricName), env).toSeq
      if (keyOrder.size != args.size)
        throwExceptionResponse(s"Metric $metricName takes ${keyOrder.size} arguments, " +
          s"not ${args.size}$context")
      // The first binding of a variable wins and rebinding it to the same pair is accepted. For
      // example, x bound to (l, week) by one metric and to (l, day) by another throws.
      for ((arg, labeledLevel) <- args.zip(keyOrder)) levels.get(arg) match {
        case Some(bound) if bound != labeledLevel =>
          throwExceptionResponse(s"Variable $arg is used at ${bound._1}.${bound._2.name} and at " +
            s"${labeledLevel._1}.${labeledLevel._2.name}$context")
        case _ => levels += arg -> labeledLevel
      }
    }

    /**
     * Keeps the first type a variable receives; a later predicate position with another type does
     * not replace it.
     */
    private def bindType(name: Name, typ: LogiQLType.T): Unit =
      if (!types.contains(name)) types += name -> PrimType(typ)

    /**
     * Arguments line up with the predicate's keys followed by its values. zip stops at the shorter
     * list, and non-variable arguments bind nothing here.
     */
    private def predicateArgs(name: Name, args: Seq[MExpr]): Unit = {
      val pred = env.logiql.getPredicate(name)
      for ((arg, typ) <- args.zip(pred.keys ++ pred.values)) arg match {
        case Variable(v) => bindType(v, typ)
        case _ =>
      }
    }

    /** Binds every variable of the expression to a level or a type. */
    private def collect(expr: MExpr): Unit = expr match {
      // Arguments are walked first, so nested applications bind before this one. For a metric only
      // the variable arguments are passed on, so M[x, 1] against a two-key metric fails the arity
      // check with 1 argument.
      case Function(name, _, argLists) =>
        argLists.flatten.foreach(collect)
        if (env.model.metrics.contains(name))
          bindMetricArgs(name, argLists.flatten.collect { case Variable(v) => v })
        else if (!functionNames(name.text) && !aggregationNames(name.text))
          predicateArgs(name, argLists.flatten)
      // Groups are walked like any other expression, so group-local variables share the same level
      // and type maps.
      case Guarded(e, guard) => collect(e); collect(guard)
      case Group(e) => collect(e)
      case Tuple(exprs) => exprs.foreach(collect)
      case _ =>
    }

    private def collect(guard: MGuard): Unit = guard match {
      case Conjunction(guards) => guards.foreach(collect)
      case Disjunction(guards) => guards.foreach(collect)
      case Exists(e) => collect(e)
      case Not(g) => collect(g)
      case Relation(name, _, argLists) =>
        argLists.flatten.foreach(collect)
        predicateArgs(name, argLists.flatten)
      case Comparison(_, left, right) => collect(left); collect(right)
    }

    /** The variables the expression uses outside of groups. */
    def outerVariables(expr: MExpr): Set[Name] = expr match {
      // A group contributes nothing, so total(<Sales[s, w]>) has no outer variables. Other
      // expressions recurse into their parts, and a guard adds all of its variables.
      case Group(_) => Set()
      case Function(_, _, argLists) => argLists.flatten.flatMap(outerVariables).toSet
      case Guarded(e, guard) => outerVariables(e) ++ guard.variables
      case Tuple(exprs) => exprs.flatMap(outerVariables).toSet
      case e => e.variables
    }

    /**
     * An absent stage stays None; any spelling other than the three listed throws.
     */
    private def stage(optStage: Option[Name]): Option[Stage.T] = optStage.map(_.text match {
      case "prev" => Stage.Prev
      case "final" => Stage.Final
      case "initial" => Stage.Initial
      case other => throwExceptionResponse(s"Unknown stage $other$context")
    })

    /**
     * Returns the primitive LogiQL type or throws with what in the message; it is used only as a
     * check on comparison operands.
     */
    private def primType(typ: Type, what: Any): LogiQLType.T = typ match {
      case PrimType(t) => t
      case other => throwExceptionResponse(s"$what does not have a primitive type: $other$context")
    }

    /**
     * The typed expression; scope holds the variables bound by the enclosing equation and groups.
     */
    def expr(e: MExpr, scope: Set[Name]): CoreLanguage.Expr = {
      val optRegion = e.optRegion
      e match {
        // Case order matters: a metric name wins over operator and aggregation names, and any
        // other application falls through to a workspace predicate.
        case Function(name, optStage, argLists) if env.model.metrics.contains(name) =>
          val metric = env.model.getMetric(name)
          // A metric without a scalar type is rejected before its arguments are converted.
          val typ = PrimType(LogiQLConversion.convertL(metric.sig.scalarType.getOrElse(
            throwExceptionResponse(s"Metric $name has no value$context")), env.logiql))
          val args = argLists.flatten.map(expr(_, scope)).map {
            case v: CoreLanguage.Variable => v
            case other => throwExceptionResponse(s"Metric $name takes variables, not $other$context")
          }
          CoreLanguage.Metric(name, stage(optStage), args)(typ, optRegion)

        case Function(name, _, argLists) if functionNames(name.text) =>
          val args = argLists.flatten.map(expr(_, scope))
          if (args.isEmpty) throwExceptionResponse(s"Function $name needs arguments$context")
          // Only the two conversion functions have a fixed result type; the others take the first
          // argument's type, e.g. add(x, y) is typed as x.
          val typ = name.text match {
            case "int_to_float" => PrimType(LogiQLType.Float)
            case "int_to_decimal" => PrimType(LogiQLType.Decimal)
            case _ => args.head.typ
          }
          CoreLanguage.Function(name, args)(typ, optRegion)

        case Function(name, _, argLists) if aggregationNames(name.text) =>
          val args = argLists.flatten.map(expr(_, scope))
          // count is Int whatever its arguments. Every other aggregation needs exactly one
          // argument that converted to a one-element Group, and takes that element's type, e.g.
          // total(<Sales[s, w]>) has Sales's type.
          val typ = (name.text, args) match {
            case ("count", _) => PrimType(LogiQLType.Int)
            case (_, Seq(CoreLanguage.Group(_, _, Seq(inner)))) => inner.typ
            case _ => throwExceptionResponse(s"Aggregation $name takes one group <...>$context")
          }
          CoreLanguage.Aggregation(name, args)(typ, optRegion)

        case Function(name, optStage, argLists) =>
          val pred = env.logiql.predicates.getOrElse(name,
            throwExceptionResponse(s"No metric, function or predicate named $name$context"))
          // The first value column gives the type; a predicate with no values is typed by its last
          // key.
          val typ = PrimType(pred.values.headOption.getOrElse(pred.keys.last))
          CoreLanguage.Predicate(None, name, stage(optStage),
            argLists.flatten.map(expr(_, scope)))(typ, optRegion)

        case Guarded(inner, guard) =>
          val cExpr = expr(inner, scope)
          CoreLanguage.Guarded(cExpr, this.guard(guard, scope))(cExpr.typ, optRegion)

        case Group(inner) =>
          // local holds only variables the enclosing scope has not bound. For example, scope {s}
          // with inner Sales[s, w] gives local {w}, so only w is in this group's maps, while
          // nested groups see both s and w in scope.
          val local = inner.variables -- scope
          val cInner = expr(inner, scope ++ local)
          CoreLanguage.Group(dimMap(local), valMap(local), Seq(cInner))(
            GroupType(Seq(cInner.typ)), optRegion)

        case Variable(name) =>
          // A level takes precedence over a predicate-derived type, as in valMap; a variable bound
          // to neither throws.
          val typ = levels.get(name) match {
            case Some((_, level)) => PrimType(LogiQLConversion.convertL(level.impl, env.logiql))
            case None => types.getOrElse(name,
              throwExceptionResponse(s"Cannot infer the type of variable $name$context"))
          }
          CoreLanguage.Variable(name)(typ, optRegion)

        case BooleanConstant(b) => CoreLanguage.BooleanConstant(b)(optRegion)
        case StringConstant(s) => CoreLanguage.StringConstant(s)(optRegion)
        case IntConstant(l) => CoreLanguage.IntConstant(l)(optRegion)
        case FloatConstant(d) => CoreLanguage.FloatConstant(d)(optRegion)
        case DecimalConstant(d) => CoreLanguage.DecimalConstant(d)(optRegion)

        case other =>
          throwExceptionResponse(s"Expression $other is not supported in rules$context")
      }
    }

    def guard(g: MGuard, scope: Set[Name]): CoreLanguage.Guard = {
      val optRegion = g.optRegion
      g match {
        case Conjunction(guards) =>
          CoreLanguage.Conjunction(guards.map(guard(_, scope)))(optRegion)
        case Disjunction(guards) =>
          CoreLanguage.Disjunction(guards.map(guard(_, scope)))(optRegion)
        case Exists(e) => CoreLanguage.Exists(expr(e, scope))(optRegion)
        case Not(inner) => CoreLanguage.Not(guard(inner, scope))(optRegion)
        case Relation(name, optStage, argLists) =>
          CoreLanguage.Relation(name, stage(optStage), argLists.flatten.map(expr(_, scope)))(
            optRegion)
        case Comparison(op, left, right) =>
          val cLeft = expr(left, scope)
          // The left operand must be primitive, so comparing a group on the left fails. The
          // returned type is discarded; the call serves only as this check.
          primType(cLeft.typ, left)
          CoreLanguage.Comparison(op, cLeft, expr(right, scope))(optRegion)
      }
    }
  }
}
