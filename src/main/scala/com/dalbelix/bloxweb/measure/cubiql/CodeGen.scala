package com.dalbelix.bloxweb.measure.cubiql

import com.dalbelix.ast.Name
import com.dalbelix.ast.logiql.{Clause, Delta => LDelta, DerivationType, Formula, Predicate, Stage, Term, Type}
import com.dalbelix.bloxweb.measure.{CommonCodeGen, Comparator, Environment, Names}
import com.dalbelix.bloxweb.measure.QueryUtils.throwExceptionResponse
import com.dalbelix.bloxweb.measure.semantic.{Dimension, KeyOrder, Point}

/**
 * Generates the logic clauses that compute Core expressions. Every expression, rollup and path has
 * its own predicate (CoreAnalysis.predicate); the rules here define that predicate from the
 * predicates of the subexpressions, which RequestCompiler compiles first.
 *
 * Key variables are named after their label and level (CommonCodeGen.labeledDimLevelToVar), so
 * atoms over the same labeled level join on them. A predicate that is not materialized is a pulse
 * predicate: its rules assert into it ("+p[...] = v") and readers read the assertions, as
 * CommonCodeGen.coreExprOptDeclFormula does.
 */
object CodeGen {
  import Core._
  import Formula.{Atom, Conj, Disj, Neg}

  // ---- Entry points ----------------------------------------------------------------------------

  /**
   * The rules that define pred, the predicate of expr, from the predicates of its subexpressions.
   * Metrics, parameters and parameterized metrics are defined elsewhere and give no rules;
   * aggregations are compiled by compileAggs.
   */
  def compile(expr: Expr, pred: Predicate)(implicit env: Environment): Seq[Clause.T] = {
    val keyOrder = CoreAnalysis.keyOrder(expr, env)
    val optRes = valueName(expr)

    // the head of the defining rule, over the expression's own key variables
    def head(optVal: Option[Term.T] = optRes.map(Term.Var(_)), varOf: ((Name, Dimension.Level)) => Term.T = keyVar) =
      mkAtom(pred, keyOrder, varOf, optVal, expr.isFunctional, writeDelta(CoreAnalysis.isMaterialized(expr, env)))

    def rule(heads: Seq[Formula.Atom], body: Formula.T): Clause.T =
      Clause.Rule(pointVarDecls(expr.sig.point) ++ valueDecls(expr, optRes), Set(), heads, body)

    expr match {
      case Attribute(llevel, name, _, _) =>
        val attrPred = predicateNamed(llevel.alevel.level.getAttribute(name).pred.name)
        val keyTerm = CommonCodeGen.labeledDimLevelToVar(llevel.label, llevel.alevel.level)
        val valTerms = optRes.map(Term.Var(_)).toSeq
        Seq(rule(Seq(head()), CommonCodeGen.predAtom(attrPred, keyTerm +: valTerms)))

      case lit @ Literal(litKeyOrder, rows, _, _) =>
        compileLiteral(lit, litKeyOrder, rows, pred)

      case Composite(op, exprs, _, _) =>
        op match {
          case Composite.Intersection =>
            // all operands at the same position, and with the same value if they have one
            Seq(rule(Seq(head()), Conj(exprs.map(e => childFormula(e, optRes.filter(_ => !e.isPositionOnly))))))
          case Composite.Union =>
            exprs.map(e => rule(Seq(head()), childFormula(e, optRes.filter(_ => !e.isPositionOnly))))
        }

      case Override(exprs, _, _) =>
        // the first operand that has a value at a position wins
        exprs.zipWithIndex.map { case (e, i) =>
          val earlier = exprs.take(i).map(prior => Neg(childFormula(prior, if (prior.isPositionOnly) None else Some(Names.anon))))
          rule(Seq(head()), Conj(childFormula(e, optRes) +: earlier))
        }

      case dice @ Dice(inner, dicers, disj, _, _) =>
        val exprInlined = CoreAnalysis.isInlined(dice)(env)
        val contextPoint = inner.sig.point
        val dicerAtoms = dicers.map { dicer =>
          rollupAtom(CoreAnalysis.dicerRollup(dicer, exprInlined, contextPoint, env), None)
        }
        Seq(rule(Seq(head()), Conj(Seq(childFormula(inner, optRes), junction(disj, dicerAtoms)))))

      case filter @ Filter(inner, comps, disj, _, _) =>
        val exprInlined = CoreAnalysis.isInlined(filter)(env)
        val contextPoint = inner.sig.point
        val valName = optRes.getOrElse(throwExceptionResponse(s"Cannot filter an expression without values: $expr"))
        val typ = valueType(inner)
        val compFormulas = comps.map { comp =>
          val rollup = CoreAnalysis.compRollup(comp.expr, exprInlined, contextPoint, env)
          val compName = Name.fresh(Some("cmp"))
          Conj(Seq(rollupAtom(rollup, Some(Term.Var(compName))),
                   comparisonAtom(comp.op, typ, Term.Var(valName), Term.Var(compName))))
        }
        Seq(rule(Seq(head()), Conj(Seq(childFormula(inner, optRes), junction(disj, compFormulas)))))

      case Difference(left, right, _, _) =>
        // the positions (and values) of left that right does not have, read through the same
        // rollup RequestCompiler compiles for right
        val contextPoint = left.sig.point
        val (rollup, optRightVal) =
          if (left.isPositionOnly || right.isPositionOnly)
            (CoreAnalysis.dicerRollup(right, contextPoint, false, env), None)
          else
            (CoreAnalysis.compRollup(right, contextPoint, false, env), optRes.map(Term.Var(_)))
        Seq(rule(Seq(head()), Conj(Seq(childFormula(left, optRes), Neg(rollupAtom(rollup, optRightVal))))))

      case Cast(inner, typ, _, _) =>
        val inName = Name.fresh(Some("v"))
        val src = valueType(inner)
        val dst = LogiQLConversion.convert(typ)(env)
        val resName = optRes.getOrElse(throwExceptionResponse(s"Cannot cast an expression without values: $expr"))
        if (src == dst)
          Seq(rule(Seq(head()), childFormula(inner, optRes)))
        else
          Seq(rule(Seq(head()), Conj(Seq(childFormula(inner, Some(inName)),
            Atom(builtin(Name.of(s"$src:$dst:convert"), Seq(src), Seq(dst)), Seq(Term.Var(inName)), Seq(Term.Var(resName)))))))

      case Drop(inner, _, _) =>
        Seq(rule(Seq(head(None)), childFormula(inner, if (inner.isPositionOnly) None else Some(Names.anon))))

      case Prev(inner, _, _) =>
        Seq(rule(Seq(head()), childFormula(inner, optRes, stage = Stage.Prev)))

      case Core.Delta(kind, inner, _, _) =>
        val delta = kind match {
          case Core.Delta.Assertions => LDelta.Assert
          case Core.Delta.Retractions => LDelta.Retract
        }
        Seq(rule(Seq(head()), childFormula(inner, optRes, delta = delta)))

      case OpApply(op, exprs, _, _) =>
        val argNames = exprs.map(_ => Name.fresh(Some("arg")))
        val argTypes = exprs.map(e => e.sig.scalarType.getOrElse(
          throwExceptionResponse(s"Operator $op applied to an expression without values: $e")))
        val opImpl = env.model.lookupOpDef(op.name, argTypes, expr.optRegion).force
        val resName = optRes.getOrElse(throwExceptionResponse(s"Operator application without a value: $expr"))
        val opPred = builtin(opImpl.predicate, argTypes.map(t => LogiQLConversion.convert(t)(env)),
          Seq(LogiQLConversion.convert(opImpl.range)(env)))
        val opAtom = CommonCodeGen.predAtom(opPred, argNames.map(Term.Var(_)) :+ Term.Var(resName))
        // every operand is widened to the point of the result through the level paths
        val operands = exprs.zip(argNames).map { case (e, n) =>
          val (paths, renames) = rollAtoms(expr.sig.point, e.sig.point)
          renameVars(Conj(childFormula(e, Some(n)) +: paths), renames)
        }
        Seq(rule(Seq(head()), Conj(operands :+ opAtom)))

      case Widen(inner, point, _, _) =>
        // every position of the wider point gets the value of the position above it
        val (paths, renames) = rollAtoms(expr.sig.point, inner.sig.point)
        val domain = CommonCodeGen.pointAtoms(Point(expr.sig.point.levels -- inner.sig.point.levels.keySet), env.logiql)
        Seq(rule(Seq(head()), renameVars(Conj(childFormula(inner, optRes) +: (paths ++ domain)), renames)))

      case Demote(inner, label, _, _) =>
        // the demoted label's key becomes the value
        val level = inner.sig.point.levels(label).level
        Seq(rule(Seq(head(Some(keyVar((label, level))))), childFormula(inner, None)))

      case Promote(inner, label, _, _) =>
        // the value becomes the key of the promoted label
        val level = expr.sig.point.levels(label).level
        Seq(rule(Seq(head(None)), childFormula(inner, Some(CommonCodeGen.labeledDimLevelToVarName(label, level)))))

      case Relabel(map, inner, _, _) =>
        val inverse = map.map(_.swap)
        Seq(rule(Seq(head(varOf = { case (label, level) => keyVar((inverse.getOrElse(label, label), level)) })),
          childFormula(inner, optRes)))

      case Split(map, inner, _, _) =>
        val sources = for ((src, dsts) <- map.toSeq; dst <- dsts) yield dst -> src
        val sourceOf = sources.toMap
        Seq(rule(Seq(head(varOf = { case (label, level) => keyVar((sourceOf.getOrElse(label, label), level)) })),
          childFormula(inner, optRes)))

      case agg: Aggregation =>
        compileAggs(Seq(agg))

      case _: Metric | _: ParamMetric | _: Param =>
        Seq()
    }
  }

  /**
   * The rules of aggregations that share an aggregation id (CoreAnalysis.aggId): the same operand
   * and groupings. Totals, counts, minima and maxima are computed by one aggregation rule with one
   * head per aggregation; collections and histograms get their own rules.
   */
  def compileAggs(aggs: Iterable[Aggregation])(implicit env: Environment): Seq[Clause.T] = {
    val (primitives, others) = aggs.toSeq.partition(agg => primitiveMethod(agg.method))

    val primitiveRules =
      if (primitives.isEmpty) Seq()
      else {
        val inner = primitives.head.expr
        val inName = Name.fresh(Some("v"))
        val (body, decls) = aggBody(inner, primitives.head, if (inner.isPositionOnly) None else Some(inName))
        val outs = primitives.map { agg =>
          val out = Name.fresh(Some("agg"))
          val method: Clause.Method.T = agg.method match {
            case Aggregation.Method.Total => Clause.Method.Total(inName, out)
            case Aggregation.Method.Min => Clause.Method.Min(inName, out)
            case Aggregation.Method.Max => Clause.Method.Max(inName, out)
            case Aggregation.Method.Count => Clause.Method.Count(out)
          }
          if (inner.isPositionOnly && agg.method != Aggregation.Method.Count)
            throwExceptionResponse(s"Cannot ${agg.method} an expression without values: $agg")
          (aggHead(agg, Some(Term.Var(out))), method, Clause.VarDecl(out, valueType(agg)))
        }
        Seq(Clause.P2P(decls ++ outs.map(_._3) ++ pointVarDecls(primitives.head.sig.point), Set(),
          outs.map(_._1), Names.agg, outs.map(_._2), body))
      }

    val otherRules = others.map { agg =>
      agg.method match {
        case Aggregation.Method.Collect =>
          val inName = Name.fresh(Some("v"))
          val optIn = if (agg.expr.isPositionOnly) None else Some(inName)
          val (body, decls) = aggBody(agg.expr, agg, optIn)
          Clause.Rule(decls ++ pointVarDecls(agg.sig.point), Set(), Seq(aggHead(agg, optIn.map(Term.Var(_)))), body)

        case Aggregation.Method.Histogram =>
          // counts the positions per value; the value is the key of the histogram's bin label
          val binLevel = CoreAnalysis.keyOrder(agg, env).toSeq.last._2
          val binName = CommonCodeGen.labeledDimLevelToVarName(Aggregation.Method.Histogram.label, binLevel)
          val (body, decls) = aggBody(agg.expr, agg, Some(binName))
          val out = Name.fresh(Some("agg"))
          Clause.P2P(decls ++ pointVarDecls(agg.sig.point) + Clause.VarDecl(out, Type.Int), Set(),
            Seq(aggHead(agg, Some(Term.Var(out)))), Names.agg, Seq(Clause.Method.Count(out)), body)

        case method =>
          throwExceptionResponse(s"The aggregation method $method cannot be compiled to logic: $agg")
      }
    }

    primitiveRules ++ otherRules
  }

  /**
   * Copies the result of the optimized form of an aggregation into the aggregation's predicate.
   */
  def compileCopy(optimizedAgg: Expr, agg: Aggregation)(implicit env: Environment): Clause.T = {
    val optVal = valueName(agg)
    val head = aggHead(agg, optVal.map(Term.Var(_)))
    Clause.Rule(pointVarDecls(agg.sig.point) ++ valueDecls(agg, optVal), Set(), Seq(head),
      childFormula(optimizedAgg, optVal.filter(_ => !optimizedAgg.isPositionOnly)))
  }

  /**
   * The declaration and rules of a path predicate: the composition of the level maps along the
   * path, from its first level to its last. A cycle component gives the transitive closure of its
   * map; a path with cycles composes the predicates of its subdivisions.
   */
  def compilePath(path: Dimension.Path)(implicit env: Environment): Seq[Clause.T] = {
    val pred = CoreAnalysis.predicate(path, env)
    def x(i: Int) = Term.Var(Name.of("x" + i))
    def chain(atoms: Seq[(Term.T, Term.T) => Formula.Atom]): Clause.T = {
      val body = atoms.zipWithIndex.map { case (mk, i) => mk(x(i), x(i + 1)) }
      Clause.Rule(Set(), Set(), Seq(CommonCodeGen.predAtom(pred, Seq(x(0), x(atoms.length)))), Conj(body))
    }

    val parts = path.subdivide
    val rules =
      if (parts.length > 1)
        Seq(chain(parts.map(p => (s: Term.T, d: Term.T) => pathAtom(p, s, d))))
      else path.components match {
        case Vector(Dimension.Cycle(edge)) =>
          val map = mapPredicate(edge)
          Seq(
            Clause.Rule(Set(), Set(), Seq(CommonCodeGen.predAtom(pred, Seq(x(0), x(1)))),
              CommonCodeGen.predAtom(map, Seq(x(0), x(1)))),
            Clause.Rule(Set(), Set(), Seq(CommonCodeGen.predAtom(pred, Seq(x(0), x(2)))),
              Conj(Seq(CommonCodeGen.predAtom(pred, Seq(x(0), x(1))), CommonCodeGen.predAtom(map, Seq(x(1), x(2)))))))
        case components =>
          Seq(chain(components.map(c => (s: Term.T, d: Term.T) => CommonCodeGen.predAtom(mapPredicate(c.edge), Seq(s, d)))))
      }
    Clause.PredDecl(pred) +: rules
  }

  /**
   * The rule of a rollup predicate: the expression's positions (and values, unless the rollup is
   * position-only) mapped up to the rollup's point; labels the point lacks are projected away.
   */
  def compileRollupRule(rollup: RollupExpr)(implicit env: Environment): Seq[Clause.T] = {
    val expr = rollup.expr
    val optVal = if (rollup.positionOnly || expr.isPositionOnly) None else Some(Name.fresh(Some("v")))
    val (paths, renames) = rollAtoms(expr.sig.point, rollup.point)
    val body = Conj(renameVars(childFormula(expr, optVal), renames) +: paths)
    Seq(Clause.Rule(pointVarDecls(rollup.point) ++ valueDecls(expr, optVal), Set(),
      Seq(rollupAtom(rollup, optVal.map(Term.Var(_)))), body))
  }

  /**
   * The key variables of a point with their types, in the point's key order.
   */
  def pointVarDecls(point: Point)(implicit env: Environment): Set[Clause.VarDecl] =
    KeyOrder.fromPoint(point)(env.premodel).toSeq.map { case (label, level) =>
      CommonCodeGen.labeledLevelToVarDecl(label, level, env.logiql)
    }.toSet

  // ---- Atoms -----------------------------------------------------------------------------------

  private def keyVar(ll: (Name, Dimension.Level)): Term.Var = CommonCodeGen.labeledDimLevelToVar(ll)

  /** Pulse (not materialized) predicates are written and read through their assertions. */
  private def writeDelta(materialized: Boolean): LDelta.T = if (materialized) LDelta.None else LDelta.Assert

  private def mkAtom(pred: Predicate, keyOrder: KeyOrder, varOf: ((Name, Dimension.Level)) => Term.T,
                     optVal: Option[Term.T], functional: Boolean, delta: LDelta.T): Formula.Atom = {
    val keys = keyOrder.map(varOf)
    optVal match {
      case Some(v) if functional && pred.valueArity == 1 => Atom(pred, keys, Seq(v), delta)
      case Some(v) => Atom(pred, keys :+ v, Seq(), delta)
      case None => Atom(pred, keys, Seq(), delta)
    }
  }

  /** The atom of a subexpression's predicate, with its value in the named variable. */
  private def childFormula(expr: Expr, optVal: Option[Name], delta: LDelta.T = LDelta.None,
                           stage: Stage.T = Stage.None)(implicit env: Environment): Formula.T = {
    val optDecl = if (expr.isPositionOnly) None else optVal.map(n => Clause.VarDecl(n, valueType(expr)))
    CommonCodeGen.coreExprOptDeclFormula(expr, optDecl, delta, stage, env = env)
  }

  private def rollupAtom(rollup: RollupExpr, optVal: Option[Term.T])(implicit env: Environment): Formula.Atom = {
    val pred = CoreAnalysis.predicate(rollup, env)
    mkAtom(pred, CoreAnalysis.keyOrder(rollup, env), keyVar, optVal.filter(_ => !rollup.positionOnly),
      pred.valueArity == 1, writeDelta(CoreAnalysis.isMaterialized(rollup, env)))
  }

  private def aggHead(agg: Aggregation, optVal: Option[Term.T])(implicit env: Environment): Formula.Atom = {
    val pred = env.logiql.predicates.getOrElse(Name.of(CoreAnalysis.predId(agg)(env)), CoreAnalysis.predicate(agg, env = env))
    mkAtom(pred, CoreAnalysis.keyOrder(agg, env), keyVar, optVal, agg.isFunctional,
      writeDelta(CoreAnalysis.isMaterialized(agg, env)))
  }

  /** The operand of an aggregation, mapped up to the aggregation's point. */
  private def aggBody(inner: Expr, agg: Aggregation, optVal: Option[Name])(implicit env: Environment): (Formula.T, Set[Clause.VarDecl]) = {
    val slides = agg.groupings.collect { case s: Aggregation.Grouping.Slide => s }
    val groupedPoint = Helper.coreApplyGroupings(inner.sig.point, agg.groupings)
    val (paths, renames) = rollAtoms(inner.sig.point, groupedPoint)
    // a slide maps the positions of its source levels to its target level
    val slideAtoms = slides.map { s =>
      val slide = env.model.getSlide(s.mapping)
      val srcVars = KeyOrder.fromPoint(slide.source)(env.premodel).map(keyVar(_))
      val dst = CommonCodeGen.labeledDimLevelToVar(slide.target.label, slide.target.alevel.level)
      CommonCodeGen.predAtom(predicateNamed(slide.map.name), srcVars :+ dst)
    }
    val body = Conj(renameVars(Conj(childFormula(inner, optVal) +: slideAtoms), renames) +: paths)
    (body, pointVarDecls(inner.sig.point) ++ valueDecls(inner, optVal))
  }

  /**
   * The atoms that map the key variables of the labels of `from` to those of the same labels in
   * `to`, through the path between their levels; labels of `from` that `to` lacks are left free
   * (projected away). When a path leads from a level to itself (a cycle), the variable on the
   * `from` side is renamed: the second result maps it to its new name.
   */
  private def rollAtoms(from: Point, to: Point)(implicit env: Environment): (Seq[Formula.Atom], Map[Term.Var, Term.Var]) = {
    val mapped = for {
      (label, toLevel) <- to.levels.toSeq
      fromLevel <- from.levels.get(label).toSeq
      path <- levelPath(label, fromLevel, toLevel).toSeq
    } yield {
      val fromVar = keyVar((label, fromLevel.level))
      val toVar = keyVar((label, toLevel.level))
      if (fromVar == toVar) {
        val fresh = Term.Var(Name.fresh(Some(fromVar.name.text)))
        (pathAtom(path, fresh, toVar), Some(fromVar -> fresh))
      } else {
        (pathAtom(path, fromVar, toVar), None)
      }
    }
    (mapped.map(_._1), mapped.flatMap(_._2).toMap)
  }

  private def levelPath(label: Name, from: com.dalbelix.bloxweb.measure.semantic.AnnotatedLevel,
                        to: com.dalbelix.bloxweb.measure.semantic.AnnotatedLevel): Option[Dimension.Path] =
    if (from.level == to.level && from.hierAnn == to.hierAnn) None
    else from.pathTo(to).orElse(from.withoutHierarchy.pathTo(to.withoutHierarchy)) match {
      case Some(path) if path.components.isEmpty => None
      case Some(path) => Some(path)
      case None if from.level == to.level => None
      case None => throwExceptionResponse(s"No path from level $from to level $to for label $label")
    }

  private def renameVars(form: Formula.T, renames: Map[Term.Var, Term.Var]): Formula.T =
    renames.foldLeft(form) { case (f, (orig, repl)) => CommonCodeGen.replaceLogiQLTerm(f, orig, repl) }

  /** The atom of a path from the variable of its first level to that of its last level. */
  private def pathAtom(path: Dimension.Path, src: Term.T, dst: Term.T)(implicit env: Environment): Formula.Atom = {
    val pred = path.components match {
      case Vector(Dimension.Simple(edge)) => mapPredicate(edge)
      case _ => CoreAnalysis.predicate(path, env)
    }
    CommonCodeGen.predAtom(pred, Seq(src, dst))
  }

  /** The level map of an edge, from its lower level to its upper level. */
  private def mapPredicate(edge: Dimension.Edge)(implicit env: Environment): Predicate =
    env.logiql.predicates.getOrElse(edge.map.name,
      Predicate(edge.map.name, Seq(LogiQLConversion.convert(edge.src.impl)(env)),
        Seq(LogiQLConversion.convert(edge.dst.impl)(env)), DerivationType.Unknown))

  private def predicateNamed(name: Name)(implicit env: Environment): Predicate = env.logiql.getPredicate(name)

  /** A built-in predicate: the one the workspace declares, or one of the given shape. */
  private def builtin(name: Name, keys: Seq[Type.T], values: Seq[Type.T])(implicit env: Environment): Predicate =
    env.logiql.predicates.getOrElse(name, Predicate(name, keys, values, DerivationType.Unknown))

  private def comparisonAtom(op: Comparator.T, typ: Type.T, left: Term.T, right: Term.T)
                            (implicit env: Environment): Formula.Atom = {
    val opName = op match {
      case Comparator.Equals => "eq_2"
      case Comparator.NotEquals => "ne_2"
      case Comparator.LessThan => "lt_2"
      case Comparator.LessOrEquals => "le_2"
      case Comparator.GreaterThan => "gt_2"
      case Comparator.GreaterOrEquals => "ge_2"
      case Comparator.Match => "match"
    }
    Atom(builtin(Name.of(s"$typ:$opName"), Seq(typ, typ), Seq()), Seq(left, right))
  }

  private def junction(disj: Boolean, forms: Seq[Formula.T]): Formula.T =
    if (disj && forms.length > 1) Disj(forms) else Conj(forms)

  private def primitiveMethod(method: Aggregation.Method.T): Boolean = method match {
    case Aggregation.Method.Total | Aggregation.Method.Min | Aggregation.Method.Max | Aggregation.Method.Count => true
    case _ => false
  }

  // ---- Values ----------------------------------------------------------------------------------

  private def valueName(expr: Expr): Option[Name] =
    if (expr.isPositionOnly) None else Some(Name.fresh(Some("v")))

  private def valueType(expr: Expr)(implicit env: Environment): Type.T =
    LogiQLConversion.convert(expr.sig.scalarType.getOrElse(
      throwExceptionResponse(s"Expression has no value type: $expr")))(env)

  private def valueDecls(expr: Expr, optVal: Option[Name])(implicit env: Environment): Set[Clause.VarDecl] =
    (if (expr.isPositionOnly) None else optVal.map(n => Clause.VarDecl(n, valueType(expr)))).toSet

  /**
   * One fact per row. A row lists the keys in the literal's key order, then the value; the key of
   * an entity level is given by its reference value, found through the entity's refmode.
   */
  private def compileLiteral(expr: Expr, keyOrder: KeyOrder, rows: List[List[Constant]], pred: Predicate)
                            (implicit env: Environment): Seq[Clause.T] = {
    val delta = writeDelta(CoreAnalysis.isMaterialized(expr, env))
    rows.map { row =>
      val keyCells = keyOrder.toSeq.zip(row)
      val (keyTerms, lookups) = keyCells.map { case ((label, level), cell) =>
        val constant = LogiQLConversion.convert(cell)
        LogiQLConversion.convert(level.impl)(env) match {
          case Type.Entity(_, Some(refmode)) =>
            val v = CommonCodeGen.labeledDimLevelToVar(label, level)
            (v, Some(CommonCodeGen.predAtom(predicateNamed(refmode), Seq(v, constant))))
          case e: Type.Entity =>
            throwExceptionResponse(s"Level ${level.name} of entity type $e has no reference values for literal $expr")
          case _ =>
            (constant, None)
        }
      }.unzip
      val optVal = row.drop(keyOrder.size).headOption.map(LogiQLConversion.convert)
      val functional = expr.isFunctional && pred.valueArity == 1
      val head = Atom(pred, keyTerms ++ (if (functional) Seq() else optVal.toSeq),
        if (functional) optVal.toSeq else Seq(), delta)
      Clause.Rule(Set(), Set(), Seq(head), Conj(lookups.flatten))
    }
  }
}
