/*
 * Builds LogiQL atoms, variable declarations and formulas from measure expressions, points and
 * semantic types. Variable names come from the label, dimension and level names, so atoms built
 * for the same labeled level share one variable and join inside a formula. A surface expression is
 * converted to a core expression, resolved to a predicate that is looked up or created by
 * CoreAnalysis, and turned into an atom by keyOrderAtom, with delta and stage taken from a metric
 * predicate when it declares them. Typed builtins are found by prefixing a suffix such as "eq_2"
 * with the type name and a colon.
 */
package com.dalbelix.bloxweb.measure

import com.dalbelix.ast.Name
import com.dalbelix.ast.logiql.{Clause, Delta, DerivationType, Formula, Predicate, Stage, Term, Type}
import com.dalbelix.bloxweb.measure.QueryUtils._
import com.dalbelix.bloxweb.measure.cubiql.Core.{Metric, ParamMetric}
import com.dalbelix.bloxweb.measure.cubiql.{Core, CoreAnalysis, CoreConversion, Helper, LogiQLConversion, Surface}
import com.dalbelix.bloxweb.measure.semantic.{AnnotatedLevel, Dimension, KeyOrder, LabeledLevel, Point, TypeDefinition, Types}

object CommonCodeGen {
  import Formula._
  import Term._

  /**
   * Returns Guava's lowercase hex digest of the UTF-8 bytes: 8 hex characters from 32-bit murmur3
   * when MeasureState.shortNames is set, otherwise 64 from SHA-256.
   */
  def hash(s: String): String = {
    import com.google.common.hash.Hashing
    import com.google.common.base.Charsets

    if (MeasureState.shortNames)
      Hashing.murmur3_32().hashString(s, Charsets.UTF_8).toString
    else
      Hashing.sha256().hashString(s, Charsets.UTF_8).toString
  }

  /**
   * Same algorithm choice as the String overload, hashing the bytes as given with no charset step.
   */
  def hash(s: Array[Byte]): String = {
    import com.google.common.hash.Hashing

    if (MeasureState.shortNames)
      Hashing.murmur3_32().hashBytes(s).toString
    else
      Hashing.sha256().hashBytes(s).toString
  }

  /**
   * Looks up the builtin named after the constant's type with ":ne_2" appended (an int constant
   * gives "int:ne_2") and passes the variable first and the constant second.
   */
  def notDefaultGuard(constant: Term.Constant, varName: Name, env: Environment): Formula.Atom = {
    val name = Name.of(constant.typ.toString + ":ne_2")
    val pred = env.logiql.getPredicate(name)
    Formula.Atom(pred, Seq(Term.Var(varName), constant))
  }

  /**
   * Same as notDefaultGuard but with the ":eq_2" builtin, so the atom holds when the variable
   * equals the constant.
   */
  def defaultGuard(constant: Term.Constant, varName: Name, env: Environment): Formula.Atom = {
    val name = Name.of(constant.typ.toString + ":eq_2")
    val pred = env.logiql.getPredicate(name)
    Formula.Atom(pred, Seq(Term.Var(varName), constant))
  }

  /**
   * Matches the delta name ignoring case, so "upsert" and "Upsert" both give Delta.Upsert; an
   * absent name yields defaultDelta.
   */
  def convertDelta(optDelta: Option[String], defaultDelta: Delta.T = Delta.None): Delta.T = optDelta match {
    case x if x.isEmpty => defaultDelta
    case x if x.get.toUpperCase() == "ASSERT" => Delta.Assert
    case x if x.get.toUpperCase() == "UPSERT" => Delta.Upsert
    case x if x.get.toUpperCase() == "RETRACT" => Delta.Retract
  }

  /**
   * Matches the stage name ignoring case; an absent name yields defaultStage, and any other name
   * such as "curr" raises "Unknown stage: CURR" through throwExceptionResponse.
   */
  def convertStage(optStage: Option[String], defaultStage: Stage.T = Stage.None): Stage.T = optStage match {
    case x if x.isEmpty => defaultStage
    case x if x.get.toUpperCase() == "PREV" => Stage.Prev
    case x if x.get.toUpperCase() == "FINAL" => Stage.Final
    case x if x.get.toUpperCase() == "INITIAL" => Stage.Initial
    case _ => throwExceptionResponse("Unknown stage: " + optStage.get.toUpperCase)
  }

  /**
   * Uses the "<type>:eq_2" builtin; predAtom asserts the predicate's arity equals the two terms
   * and splits them into keys and values by the key arity.
   */
  def equalsAtom(lhs: Term.T, rhs: Term.T, typ: Type.T, env: com.dalbelix.ast.logiql.Environment): Formula.Atom = {
    val name = Name.of(typ.toString + ":eq_2")
    val pred = env.getPredicate(name)
    predAtom(pred, Seq(lhs, rhs))
  }

  /**
   * Converts the semantic type to a LogiQL type first, so both overloads find the same builtin.
   */
  def equalsAtom(lhs: Term.T, rhs: Term.T, typ: Types.T, env: com.dalbelix.ast.logiql.Environment): Formula.Atom =
    equalsAtom(lhs, rhs, LogiQLConversion.convertL(typ, env), env)

  def varDecl(n: Name, typ: Types.T, env: com.dalbelix.ast.logiql.Environment): Clause.VarDecl =
    Clause.VarDecl(n, LogiQLConversion.convertL(typ, env))

  /**
   * Bare suffixes of typed comparison builtins; typedBinaryBuiltin prefixes them with the type
   * name and a colon.
   */
  private val equalsName = Name.of("eq_2")
  private val notEqualsName = Name.of("ne_2")
  private val lessThanName = Name.of("lt_2")
  private val greaterThanName = Name.of("gt_2")
  private val lessOrEqualsName = Name.of("le_2")
  private val greaterOrEqualsName = Name.of("ge_2")
  private val matchName = Name.of("match")

  /**
   * Joins the dimension name and level name with an underscore and sanitizes the whole string.
   */
  def levelToName(level: Dimension.Level): Name =
    Name.of(Helper.sanitize(level.getDimension.name.text + "_" + level.name.text))

  /**
   * The label is sanitized on its own and joined to levelToName's text by an underscore, giving
   * sanitize(label) + "_" + sanitize(dimension + "_" + level).
   */
  def labeledDimLevelToVarName(label: Name, level: Dimension.Level): Name = {
    val labelClean = Helper.sanitize(label.text)
    Name.of(labelClean + '_' + levelToName(level).text)
  }

  def labeledDimLevelToVar(ll: (Name, Dimension.Level)): Term.Var = labeledDimLevelToVar(ll._1, ll._2)

  def labeledDimLevelToVar(label: Name, level: Dimension.Level): Term.Var =
    Term.Var(labeledDimLevelToVarName(label, level))

  def labeledLevelToVar(llevel: LabeledLevel, env: com.dalbelix.ast.logiql.Environment): Term.Var =
    labeledDimLevelToVar(llevel.label, llevel.alevel.level)

  /**
   * Declares the labeled variable with the level's implementation type converted to LogiQL.
   */
  def labeledLevelToVarDecl(label: Name, level: Dimension.Level, env: com.dalbelix.ast.logiql.Environment): Clause.VarDecl =
    Clause.VarDecl(labeledDimLevelToVarName(label, level), LogiQLConversion.convertL(level.impl, env))

  def labeledALevelToVarDecl(label: Name, alevel: AnnotatedLevel, env: com.dalbelix.ast.logiql.Environment): Clause.VarDecl =
    labeledLevelToVarDecl(label, alevel.level, env)

  def labeledLevelToVarDecl(llevel: LabeledLevel, env: com.dalbelix.ast.logiql.Environment): Clause.VarDecl =
    labeledLevelToVarDecl(llevel.label, llevel.alevel.level, env)

  def labeledALevelToVar(label: Name, alevel: AnnotatedLevel): Term.Var =
    Term.Var(labeledDimLevelToVarName(label, alevel.level))

  /**
   * Key variables in CoreAnalysis.keyOrder order, the same order keyOrderAtom uses for this
   * expression's atom when nothing is projected.
   */
  def exprKeys(expr: Core.Expr, env: Environment): Seq[Term.Var] =
    CoreAnalysis.keyOrder(expr, env).map(labeledDimLevelToVar)

  /**
   * Key variables in the order KeyOrder derives from the point, matching the keys pointAtom
   * builds.
   */
  def pointKeys(point: Point, env: Environment): Seq[Term.Var] =
    KeyOrder.fromPoint(point)(Environment_to_Model(env)).map(labeledDimLevelToVar)

  /**
   * For an entity type defined in the model, returns the other side of its conversion predicate:
   * the last argument's type when the entity is the first key, or the first key's type when it is
   * the last argument. All other types are returned unchanged.
   */
  def convType(typ: Type.T, env: Environment): Type.T = {
    import com.dalbelix.ast.logiql.Type._
    typ match {
      case typ: Entity if env.model.types.contains(typ.name) =>
        val name = typ.name
        val typDef: TypeDefinition = env.model.getType(name)
        val convName = typDef.conversionPred
        val convPred = env.logiql.getPredicate(convName)
        val firstTyp = convPred.keys.head
        val lastTyp = convPred.lastArg
        if (firstTyp == typ) {
          lastTyp
        } else if (lastTyp == typ) {
          firstTyp
        } else {
          throwExceptionResponse(s"Conversion predicate $convName does not have the correct shape: $convPred.")
        }
      case x => x
    }
  }

  /**
   * Builds the conversion atom for a model-defined entity variable, placing the input on whichever
   * side of the conversion predicate has its type and the output on the other. Returns None for
   * any other type.
   */
  def convAtom(inDecl: Clause.VarDecl,
               optOutDecl: Option[Clause.VarDecl] = None,
               delta: Delta.T = Delta.None,
               stage: Stage.T = Stage.None,
               env: Environment): Option[(Clause.VarDecl, Formula.Atom)] = {
    import com.dalbelix.ast.logiql.Type._
    val inVar = inDecl.asVar
    inDecl.typ match {
      case inTyp: Entity if env.model.types.contains(inTyp.name) =>
        val name = inTyp.name
        val typDef: TypeDefinition = env.model.getType(name)
        val convName = typDef.conversionPred
        val convPred = env.logiql.getPredicate(convName)
        val firstTyp = convPred.keys.head
        val lastTyp = convPred.lastArg
        // A fresh "conv" name is made only when no output declaration is given; a given
        // declaration also keeps its own type rather than the converted type.
        val resName = optOutDecl.map(_.name).getOrElse(Name.fresh(Some("conv")))
        val resVar = Term.Var(resName)
        val (args, resTyp) = if (firstTyp == inTyp) {
          (Seq(inVar, resVar), lastTyp)
        } else if (lastTyp == inTyp) {
          (Seq(resVar, inVar), firstTyp)
        } else {
          throwExceptionResponse(s"Conversion predicate $convName does not have the correct shape: $convPred.")
        }
        val outDecl = optOutDecl.getOrElse(Clause.VarDecl(resName, resTyp))
        Some(outDecl, predAtom(convPred, args, delta, stage))
      case _ =>
        None
    }
  }

  def pointAtom(pred: Predicate,
                point: Point,
                optValName: Option[(Name, Boolean)] = None,
                delta: Delta.T = Delta.None,
                stage: Stage.T = Stage.None,
                projections: Set[Name] = Set.empty,
                env: Environment): Formula.Atom =
    keyOrderAtom(pred, KeyOrder.fromPoint(point)(Environment_to_Model(env)), optValName, delta, stage, projections, env)

  /**
   * Each labeled level becomes its shared variable, except labels in projections, which get a
   * fresh "proj" variable each and so join nothing. With keyOrder [(a, L1), (b, L2)] and Some((v,
   * true)) the keys are [a_L1, b_L2] and the values [v]; with Some((v, false)) v is appended as a
   * third key and the values are empty.
   */
  def keyOrderAtom(pred: Predicate,
                   keyOrder: KeyOrder,
                   optValName: Option[(Name, Boolean)] = None,
                   delta: Delta.T = Delta.None,
                   stage: Stage.T = Stage.None,
                   projections: Set[Name] = Set.empty,
                   env: Environment): Formula.Atom = {
    val rawKeys = keyOrder.map(ll =>
      if (projections.contains(ll._1)) Term.Var(Name.fresh(Some("proj"))) else labeledDimLevelToVar(ll))
    val (keyTerms, valTerm) = optValName match {
      case Some((name, functional)) =>
        val valTerm: Term.Var = Term.Var(name)
        if (functional)
          (rawKeys, Seq(valTerm))
        else
          (rawKeys :+ valTerm, Seq.empty)
      case None => (rawKeys, Seq.empty)
    }
    Atom(pred, keyTerms, valTerm.toSeq, delta, stage)
  }

  def exprFormula(sExpr: Surface.Expr,
                  delta: Delta.T = Delta.None,
                  stage: Stage.T = Stage.None,
                  projections: Set[Name] = Set.empty,
                  env: Environment): (Formula.T, Option[Clause.VarDecl]) = {
    val cExpr = CoreConversion.convert(sExpr)(env).force
    coreExprFormula(cExpr, delta, stage, projections, env)
  }

  def coreExprFormula(expr: Core.Expr,
                      delta: Delta.T = Delta.None,
                      stage: Stage.T = Stage.None,
                      projections: Set[Name] = Set.empty,
                      env: Environment): (Formula.T, Option[Clause.VarDecl]) = {
    // Position-only expressions carry no value, so they get no value variable; otherwise a fresh
    // "expr" variable is typed by the expression's scalar type.
    val optValDecl =
      if (expr.isPositionOnly)
        None
      else {
        val name = Name.fresh(Some("expr"))
        val typ = LogiQLConversion.convert(expr.sig.scalarType.get, env)
        Some(Clause.VarDecl(name, typ))
      }

    val form = coreExprOptDeclFormula(expr, optValDecl, delta, stage, projections, env)

    (form, optValDecl)
  }

  def exprOptDeclFormula(sExpr: Surface.Expr,
                         optValDecl: Option[Clause.VarDecl],
                         delta: Delta.T = Delta.None,
                         stage: Stage.T = Stage.None,
                         projections: Set[Name] = Set.empty,
                         env: Environment): Formula.T = {
    val cExpr = CoreConversion.convert(sExpr)(env).force
    coreExprOptDeclFormula(cExpr, optValDecl, delta, stage, projections, env)
  }

  def coreExprOptDeclFormula(expr: Core.Expr,
                             optValDecl: Option[Clause.VarDecl],
                             delta: Delta.T = Delta.None,
                             stage: Stage.T = Stage.None,
                             projections: Set[Name] = Set.empty,
                             env: Environment): Formula.T = {
    // Reuses a predicate already registered under the expression's predicate id, and asks
    // CoreAnalysis to build one only when none is found.
    val pred = env.logiql.predicates.get(Name.of(CoreAnalysis.predId(expr)(env))) match {
      case Some(pred) => pred
      case None => CoreAnalysis.predicate(expr, env = env)
    }
    // For metrics, a delta or stage declared on the metric predicate replaces the caller's, and
    // its volatile flag is used; all other expressions keep the caller's delta and stage and count
    // as non-volatile.
    val (optDelta, optStage, vol) = expr match {
      case _: Metric | _: ParamMetric =>
        val optMetricPred = CoreAnalysis.getMetricPred(expr, env)
        optMetricPred match {
          case Some(pred) => (convertDelta(pred.optDelta, delta), convertStage(pred.optStage, stage), pred.volatile)
          case None => (delta, stage, false)
        }
      case _ => (delta, stage, false)
    }
    val optVal = optValDecl.map(x => (x.name, expr.isFunctional))
    // Without an explicit delta or stage, a non-volatile, non-materialized expression is asserted
    val actualDelta = if (optDelta == Delta.None && optStage == Stage.None && !vol &&
        !CoreAnalysis.isMaterialized(expr, env)) {
      Delta.Assert
    } else {
      optDelta
    }
    val atom = keyOrderAtom(pred, CoreAnalysis.keyOrder(expr, env), optVal, actualDelta, optStage, projections, env)
    // In the Prev stage the atom is conjoined with entity membership atoms for the point's levels,
    // after removing each projected label, so every remaining key variable is also constrained by
    // its entity predicate.
    if (optStage == Stage.Prev) {
      val projectedPoint = projections.foldLeft(expr.sig.point)((p, d) => p.project(d))
      Conj(atom +: pointAtoms(projectedPoint, env))
    } else {
      atom
    }
  }

  /**
   * Only levels whose implementation converts to an entity type yield an atom, a unary one on that
   * level's labeled variable; levels of other types are dropped.
   */
  def pointAtoms(point: Point, env: com.dalbelix.ast.logiql.Environment): Seq[Formula.Atom] = point.levels.toSeq.
    map(x => (x, LogiQLConversion.convertL(x._2.level.impl, env))).
    collect { case ((label, level), entTyp: com.dalbelix.ast.logiql.Type.Entity) =>
      Atom(entTyp.predicate, Seq(labeledDimLevelToVar(label, level.level)))
    }

  /**
   * Maps each comparator to its typed builtin, e.g. LessThan on int looks up "int:lt_2".
   */
  def comparatorPredicate(op: Comparator.T, typ: Type.T, env: Environment): Predicate = op match {
    case Comparator.Equals =>
      typedBinaryBuiltin(equalsName, typ, env)
    case Comparator.NotEquals =>
      typedBinaryBuiltin(notEqualsName, typ, env)
    case Comparator.LessThan =>
      typedBinaryBuiltin(lessThanName, typ, env)
    case Comparator.LessOrEquals =>
      typedBinaryBuiltin(lessOrEqualsName, typ, env)
    case Comparator.GreaterThan =>
      typedBinaryBuiltin(greaterThanName, typ, env)
    case Comparator.GreaterOrEquals =>
      typedBinaryBuiltin(greaterOrEqualsName, typ, env)
    case Comparator.Match =>
      typedBinaryBuiltin(matchName, typ, env)
  }

  def typedBinaryBuiltin(name: Name, typ: Type.T, env: Environment): Predicate =
    env.logiql.getPredicate(Name.of(typ.toString + ':' + name.text))

  /**
   * The first keyArity arguments become keys and the rest values: for arity 3 and key arity 2, [x,
   * y, z] gives keys [x, y] and values [z]. The assertion fails when the argument count differs
   * from the arity.
   */
  def predAtom(pred: Predicate,
               args: Seq[Term.T],
               delta: Delta.T = Delta.None,
               stage: Stage.T = Stage.None): Formula.Atom = {
    assert(args.length == pred.arity, s"Arguments $args don't match the arity of predicate $pred.")
    Formula.Atom(pred, args.take(pred.keyArity), args.drop(pred.keyArity), delta, stage)
  }

  /**
   * Splits declarations into their variables and their types, kept in the same order.
   */
  def declsToVarsTyps(decls: Seq[Clause.VarDecl]): (Seq[Term.Var], Seq[Type.T]) = {
    decls.map(varDecl => (varDecl.asVar, varDecl.typ)).unzip
  }

  /**
   * Returns three consistent views of one new predicate: the predicate built from the declaration
   * types, an atom over the declared variables with keys before values, and the declaration
   * clause.
   */
  def predAtomDecl(predName: Name,
                   keyDecls: Seq[Clause.VarDecl],
                   valDecls: Seq[Clause.VarDecl],
                   derv: DerivationType.T,
                   delta: Delta.T): (Predicate, Formula.Atom, Clause.PredDecl) = {
    val (keyVars, keyTypes) = declsToVarsTyps(keyDecls)
    val (valVars, valTypes) = declsToVarsTyps(valDecls)
    val pred = Predicate(predName, keyTypes, valTypes, derv)
    val atom = predAtom(pred, keyVars ++ valVars, delta)
    val decl = Clause.PredDecl(pred)
    (pred, atom, decl)
  }

  /**
   * The backquoted pattern replaces the term only when it equals orig as a whole; it does not look
   * inside compound terms.
   */
  def replaceLogiQLTerm(term: Term.T, orig: Term.T, repl: Term.T): Term.T = term match {
    case `orig` => repl
    case _ => term
  }

  // In atoms only the keys and values are replaced
  def replaceLogiQLTerm(form: Formula.T, orig: Term.T, repl: Term.T): Formula.T = form match {
    case x: Atom => x.copy(ks = x.ks.map(replaceLogiQLTerm(_, orig, repl)),
                           vs = x.vs.map(replaceLogiQLTerm(_, orig, repl)))
    // Conjunctions, disjunctions and negations are rebuilt by recursion into their subformulas;
    // any other formula kind raises "Unsupported formula".
    case x: Conj => x.copy(x.fmlas.map(replaceLogiQLTerm(_, orig, repl)))
    case x: Disj => x.copy(x.fmlas.map(replaceLogiQLTerm(_, orig, repl)))
    case x: Neg => x.copy(replaceLogiQLTerm(x.fmla, orig, repl))
    case _ => throwExceptionResponse("Unsupported formula " + form)
  }
}
