/*
 * Converts surface cube expressions into core expressions, giving each core node a signature made
 * of its point (intersection) and value type. The recursive `convert(expr)` converts child
 * expressions first. It then combines their signatures through the `sigFor*`, `axisForPromote`,
 * `safePoint` and `matchingValueTypes` helpers, and validates label maps with `checkLabelMap`.
 * Most problems come back as `ProblemFailure` values chained through for-comprehensions, so the
 * first failing step ends that conversion. The literal shape checks and `typeOfQualifiedLevel`
 * throw through `QueryUtils.throwExceptionResponse` instead.
 */
package com.dalbelix.bloxweb.measure.cubiql

import com.dalbelix.bloxweb.measure._
import com.dalbelix.ast.Name
import com.dalbelix.bloxweb.measure.semantic._
import com.dalbelix.bloxweb.measure.semantic.Types._

import scala.collection.immutable.{::, Nil}

object CoreConversion {

import Surface.Expr
import Core.{Expr => CExpr}

/**
 * Picks the one point shared by all subterms. If the points differ but collapse to a single point
 * once hierarchies are forgotten, they are met with ⨅. For example, two points with the same
 * labels whose levels differ only in hierarchy meet into one. Any other set, including an empty
 * one, fails with all points listed.
 */
def safePoint(expr: Expr, points:Set[Point]):ProblemResult[Point] = {
  if (points.size == 1) {
    ProblemSuccess(points.head)
  }
  else if (points.map(_.forgetHierarchies).size == 1) {
    // If point sets are compatible modulo hierarchies, combine them with
    // the ⨅ operator, folding over the remaining points.
    ProblemSuccess(points.tail.fold(points.head)(_ ⨅ _))
  }
  else {
    ProblemFailure(Problem(
          Problem.Request,
          Problem.Error,
          s"$expr subterms have incompatible intersections " +
            s"${points.mkString(" vs ")}",
          expr.optRegion))
  }
}

/**
 * Turns an optional scalar type into a result. `None` marks a position-only expression, which is
 * rejected wherever a value is needed.
 */
def exprDefined(expr: Expr,
                optTyp: Option[Types.T]): ProblemResult[Types.T] =
 optTyp match {
  case Some(typ) => ProblemSuccess(typ)
  case _ =>
    ProblemFailure(Problem(
          Problem.Request,
          Problem.Error,
          s"Expression $expr is position-only while used in context where a " +
            s"typed expression is expected",
          expr.optRegion))
}

/**
 * Same check as the surface overload, but the message and region come from the core expression.
 */
def exprDefined(expr: CExpr,
                optTyp: Option[Types.T]): ProblemResult[Types.T] =
 optTyp match {
  case Some(typ) => ProblemSuccess(typ)
  case _ =>
    ProblemFailure(Problem(
          Problem.Request,
          Problem.Error,
          s"Expression $expr is position-only while used in context where a " +
            s"typed expression is expected",
          expr.optRegion))
}

/**
 * Requires a typed expression whose type equals `expTyp` exactly. No subtyping or coercion is
 * tried.
 */
def exprCheck(expr: Expr,
              expTyp: Types.T,
              optTyp: Option[Types.T]): ProblemResult[Unit] = {
  exprDefined(expr, optTyp).flatMap { t =>
    if (expTyp == t) {
      ProblemSuccess(())
    }
    else {
      ProblemFailure(Problem(
            Problem.Request,
            Problem.Error,
            s"Expression $expr is expected to have type $expTyp but has " +
              s"type $t",
            expr.optRegion))
    }
  }
}

/**
 * Succeeds only for a one-element set. An empty set also fails, with an empty type list in the
 * message.
 */
def matchingTypes(expr: Expr,
                   types: Set[Types.T])
                  (implicit env: Environment):ProblemResult[Types.T] = {
  if (types.size == 1) {
    ProblemSuccess(types.head)
  }
  else {
    ProblemFailure(Problem(
          Problem.Request,
          Problem.Error,
          s"$expr subterms have incompatible types " +
            s"${types.mkString(" vs ")}",
          expr.optRegion))
  }
}

/**
 * Returns the implementation type of a model level. An unknown level throws instead of returning a
 * failure, matching how the `Literal` checks report errors.
 */
def typeOfQualifiedLevel(qlevel: Surface.QualifiedLevel)
                        (implicit env: Environment): Types.T = {
  env.model.lookupLevel(qlevel) match {
    case Some(l) => l.impl
    case _ => QueryUtils.throwExceptionResponse(s"Unrecognized level $qlevel")
  }
}

/**
 * Example: rows [a,x,1] and [a,x,2] map key [a,x] to {1,2}, so the result is false. Duplicate rows
 * [a,1],[a,1] collapse to {1} and pass. An empty row list passes vacuously. With one-column rows
 * every key is the empty list, so all values must agree.
 */
private def areRowsFunctional(rows: List[List[Constant]]): Boolean = {
  // Group rows by key (all columns but the last) and aggregate unique values.
  val key2vals: Map[List[Constant],Set[Constant]] = rows.
    groupBy(_.init).mapValues(_.map(_.last).toSet)

  // To determine if the set of rows satisfied the functional dependency
  // constraint, we count the number of unique values associated with each key.
  val valCounts: Iterable[Int] = key2vals.values.map(_.size)

  // Rows are functional iff each key has exactly one value.
  valCounts.forall(_ == 1)
}

/**
 * Equal value types merge to themselves. A single-valued and a set-valued type over the same base
 * type merge to the set-valued one. For example, Single(Int) with Set(Int) gives Set(Int), while
 * Single(Int) with Single(String) fails. Any other pairing fails, including pairings with a
 * position-only type.
 */
def mergeValueTypes(leftValueType: ValueType,
                            rightValueType: ValueType,
                            optRegion: Option[Region]
                             ): ProblemResult[ValueType] = {
 if (leftValueType == rightValueType)
  ProblemSuccess(leftValueType)
 else {
  // If left and right types differ, then one needs to be multi-valued and
  // the other single-valued.
  (leftValueType, rightValueType) match {
    case (SingleType(lTyp), SetType(rTyp)) if lTyp == rTyp =>
      ProblemSuccess(rightValueType)
    case (SetType(lTyp), SingleType(rTyp)) if lTyp == rTyp =>
      ProblemSuccess(leftValueType)
    case _ =>
      ProblemFailure(Problem(
        Problem.Request,
        Problem.Error,
        s"Incompatible value types " +
          s"$leftValueType vs $rightValueType",
        optRegion))
  }
 }
}

/**
 * Folds `mergeValueTypes` over the distinct value types. Because the input is a set, identical
 * types have already collapsed. For example, {Single(Int), Set(Int)} yields Set(Int).
 */
def matchingValueTypes(
   valueTypes: Set[ValueType],
   optRegion: Option[Region]
   )(implicit env: Environment): ProblemResult[ValueType] = {
  if (valueTypes.size == 1) {
    ProblemSuccess(valueTypes.head)
  }
  else {
    ProblemResult.foldRight(valueTypes.tail, valueTypes.head)(
      mergeValueTypes(_, _, optRegion))
  }
}

/**
 * Only the base-signature shape is destructured. Its intersection becomes a `Point` and its type
 * is carried over unchanged.
 */
def convert(sig: Surface.Signature)
           (implicit env: Environment):ProblemResult[BaseSignature] = {
  val Surface.BaseSignature(inter, typ) = sig
  ProblemSuccess(Signature.baseSignature(Point.of(inter), typ))
}

/**
 * The core parameter also records the key order of the parameter's intersection and its trimmed
 * annotations.
 */
def convertParam(param: Surface.Param)
                (implicit env: Environment): ProblemResult[Core.Param] = {
  val Surface.Param(name, sig, _) = param
  convert(sig).map { mSig =>
    Core.Param(name, Analysis.intersectionKeyOrder(sig.inter), mSig,
      Analysis.trimAnnotations(param)(env))
  }
}

/**
 * `Match` is allowed only when the filtered expression is String-typed. Any other comparator
 * requires the compared expression to have exactly the filtered type. The Match failure carries no
 * region.
 */
def convert(comp: Surface.Filter.Comparison,
            typ: Types.T) (implicit env: Environment):
ProblemResult[Core.Filter.Comparison] = {
  val Surface.Filter.Comparison(op, sExpr) = comp
  if (op == Comparator.Match && typ != Types.String) {
    ProblemFailure(Problem(
        Problem.Request,
        Problem.Error,
        s"Operator $op only applies to string values"))
  } else {
    for {
      cExpr <- convert(sExpr)
      () <- exprCheck(sExpr, typ, cExpr.sig.scalarType)
    } yield Core.Filter.Comparison(op, cExpr)
  }
}

/**
 * Primitive types always pass. For an entity type, the entity's level must have an `order`
 * attribute whose type is primitive, otherwise the method is rejected.
 */
def checkMethodType(
  method: Core.Aggregation.Method.T,
  typ: Types.T,
  optRegion: Option[Region]
)(implicit env: Environment): ProblemResult[Unit] = {
  if (!typ.isPrimitive)
  {
    val entity = typ match {
      case Named(e) => e
    }
    val level = env.model.lookupLevelByEntity(entity)
    val optAttribute = level.attrs.get(Names.order)
    if (optAttribute.isEmpty || !optAttribute.get.typ.isPrimitive)
    {
      ProblemFailure(Problem(
        Problem.Request,
        Problem.Error,
        s"The aggregation method '$method' is applied to an entity " +
        s"'$entity', but the level '$level' does not have an attribute " +
        s"'order' of primitive type.",
        optRegion))
    }
    else
    {
      ProblemSuccess(())
    }
  }
  else
  {
    ProblemSuccess(())
  }
}

/**
 * Validates a split or rename map against the expression's point. Each source label must occur in
 * the point. No destination label may already occur in the point. No destination may repeat one
 * gathered from entries folded earlier. Example: point {a,b} with rename {a->b} fails because b is
 * already present. Rename {a->c, b->c} fails on whichever entry is folded second.
 */
def checkLabelMap[T](
  kind: String,
  expr: Core.Expr,
  map: Map[Name, T],
  dstLabels: T => Set[Name]
): ProblemResult[Unit] = {
  val point = expr.sig.point
  val (res, _) =
    map.foldRight(
      (ProblemSuccess(()): ProblemResult[Unit], Set.empty[Name])
    ) { case ((src, dst), (result, otherDsts)) =>
      // All problems of one map entry are collected here and checked together further down.
      var problems = Set.empty[Problem]
      if(!point.levels.keySet.contains(src)) {
        problems +=
          Problem(
            Problem.Request,
            Problem.Error,
            s"Cannot $kind label '$src' in expression '$expr' because it " +
              s"does not occur in its intersection '$point'.",
            expr.optRegion)
      }

      // Destinations seen so far are accumulated in `otherDsts`, which the next fold step uses to
      // detect repeated destinations.
      val dsts = dstLabels(dst)
      val dstPointCommon = dsts.intersect(point.levels.keySet)
      val dstOtherCommon = dsts.intersect(otherDsts)
      dstPointCommon.foreach(d =>
        problems +=
          Problem(
            Problem.Request,
            Problem.Error,
            s"Cannot $kind label '$src' to label '$d' in expression '$expr' " +
              s"because it already occurs in its intersection '$point'.",
            expr.optRegion))
      dstOtherCommon.foreach(d =>
        problems +=
          Problem(
            Problem.Request,
            Problem.Error,
            s"Cannot $kind label '$src' to label '$d' in expression '$expr' " +
              s"because it already occurs in the destination label set.",
            expr.optRegion))

      // The entry's problems are chained onto the result accumulated from the entries folded
      // before it.
      val newResult = result.flatMap(x => ProblemResult.errorCheck(problems))
      (newResult, otherDsts ++ dsts)
    }
  res
}

def checkSplitMap(
  expr: Core.Expr,
  map: Map[Name, Seq[Name]]
): ProblemResult[Unit] = {
  // Split maps one label to several. Duplicates within one destination sequence collapse in the
  // set and are not reported.
  checkLabelMap("split", expr, map, (dsts: Seq[Name]) => dsts.toSet)
}

def checkRenameMap(
  expr: Core.Expr,
  map: Map[Name, Name]
): ProblemResult[Unit] = {
  // Rename maps one label to exactly one destination.
  checkLabelMap("rename", expr, map,(dst: Name) => Set(dst))
}

/**
 * Maps each surface aggregation method to its core counterpart. `HeaderSort` also resolves its
 * qualified level to a labeled level. Methods not listed are sugar expected to be removed earlier,
 * so they are reported as internal `Exception` problems, not request errors.
 */
def convert(method: Surface.Aggregation.Method.T)
           (implicit env: Environment):
ProblemResult[Core.Aggregation.Method.T] = {
  import Surface.Aggregation.Method._
  method match {
    case `Collect` => ProblemSuccess(Core.Aggregation.Method.Collect)
    case `Total` => ProblemSuccess(Core.Aggregation.Method.Total)
    case `Count` => ProblemSuccess(Core.Aggregation.Method.Count)
    case `KeySort` => ProblemSuccess(Core.Aggregation.Method.KeySort)
    case HeaderSort(qlevel) =>
      env.model.lookupLLevel(qlevel) match {
        case None => {
          ProblemFailure(
            Problem(
              Problem.Request,
              Problem.Error,
              s"Could not find qualified level $qlevel in the model"))
        }
        case Some(llevel) =>
          ProblemSuccess(Core.Aggregation.Method.HeaderSort(llevel))
      }
    case `Histogram` => ProblemSuccess(Core.Aggregation.Method.Histogram)
    case `Min` => ProblemSuccess(Core.Aggregation.Method.Min)
    case `Max` => ProblemSuccess(Core.Aggregation.Method.Max)
    case `Sort` => ProblemSuccess(Core.Aggregation.Method.Sort)
    case _ => {
      ProblemFailure(
        Problem(
          Problem.Exception,
          Problem.Error,
          s"Aggregation method $method should have already been desugared"))
    }
  }
}

/**
 * Computes the result signature of an aggregation. Most methods use the point from
 * `CoreAnalysis.aggregatePoint`. `KeySort` keeps the input point, and `Histogram` and `Sort` add
 * an axis to the aggregate point.
 */
def sigForAggregation(
    method: Core.Aggregation.Method.T,
    cAggExpr: CExpr,
    groupings: List[Core.Aggregation.Grouping.T],
    optRegion:Option[Region] = None)
   (implicit env: Environment): ProblemResult[BaseSignature] = {
  val sig = cAggExpr.sig
  val aggPoint: Point = CoreAnalysis.aggregatePoint(cAggExpr, groupings, env)
  import Core.Aggregation.Method._
  method match {
    // A single-valued input stays single-valued only if every grouping keeps the result
    // functional. Set-valued and position-only inputs keep their value type. An empty grouping
    // list counts as functional.
    case `Collect` =>
      val aggTyp =
        sig.valueType match {
          case SingleType(typ) => {

            // if an aggregation entirely covers a single dimension hierarchy,
            // then it will return a single result.
            val functional = groupings.forall {
              // Grouping everything along a label is functional only when that label's level is
              // its dimension's top level.
              case Core.Aggregation.Grouping.All(label) => {
                val alevel = sig.point.levels(label)
                val dim = alevel.getDimension
                val level = alevel.level
                dim.topLevel.isDefined && level == dim.topLevel.get
              }
              // A map grouping is functional only when its target level equals the source level at
              // that label, meaning no roll-up happens.
              case Core.Aggregation.Grouping.Map(llevel) => {
                val aggLevel = llevel.alevel.level
                val srcLevel = sig.point.levels(llevel.label).level
                aggLevel == srcLevel
              }
              // Slide groupings, and any other kind, make the result set-valued.
              case _ => false
            }

            if (functional) {
              SingleType(typ)
            }
            else {
              SetType(typ)
            }
          }
          case valueType => valueType
        }
      ProblemSuccess(Signature.baseSignature(aggPoint, aggTyp))
    // Total requires a numeric scalar type and yields a single value of that same type.
    case `Total` =>
      sig.scalarType match {
        case Some(x) if x.isNumeric =>
          ProblemSuccess(Signature.singleValued(aggPoint, x))
        case Some(x) => {
          ProblemFailure(
            Problem(
              Problem.Request,
              Problem.Error,
              s"The $method aggregations method can only work over " +
                s"expressions of numeric type, but $cAggExpr has type $x",
              optRegion))
        }
        case None => {
          ProblemFailure(
            Problem(
              Problem.Request,
              Problem.Error,
              s"The $method aggregations method can only work over " +
                s"expressions of numeric type, but $cAggExpr is position-only",
              optRegion))
        }
      }
    // Count yields a single Int for any input, position-only included.
    case `Count` =>
      ProblemSuccess(Signature.singleValued(aggPoint, Int))

    // KeySort keeps the input point rather than the aggregate point and replaces the value with a
    // single Int.
    case `KeySort` =>
      ProblemSuccess(sig.copy(valueType = SingleType(Int)))

    case HeaderSort(_) =>
      ProblemSuccess(Signature.singleValued(aggPoint, Int))

    // Histogram requires a typed input and a free histogram label. It then adds an axis under that
    // label, whose level is derived from the value type. Each cell holds an Int count.
    case `Histogram` =>
      val result =
        if(!sig.scalarType.isDefined) {
          ProblemFailure(
            Problem(
              Problem.Request,
              Problem.Error,
              s"Expression $cAggExpr is position-only while " +
                s"histogram aggregations require an expression with a value",
              optRegion))
        }
        else if (aggPoint.levels.contains(`Histogram`.label)) {
          ProblemFailure(
            Problem(
              Problem.Request,
              Problem.Error,
              s"Cannot use histogram aggregation if the target " +
                s"intersection already uses the label ${`Histogram`.label}",
              optRegion))
        }
        else {
          val level = env.model.levelFromType(sig.scalarType.get)
          ProblemSuccess(aggPoint.extend(`Histogram`.label, level))
        }
      result.map(Signature.singleValued(_, Int))

    // Min keeps the input's scalar type. Entity types must pass `checkMethodType`.
    case `Min` =>
      for {
        typ <- exprDefined(cAggExpr, sig.scalarType)
        () <- checkMethodType(method, typ, optRegion)
      } yield Signature.singleValued(aggPoint, typ)

    // Max uses the same rules as Min.
    case `Max` =>
      for {
        typ <- exprDefined(cAggExpr, sig.scalarType)
        () <- checkMethodType(method, typ, optRegion)
      } yield Signature.singleValued(aggPoint, typ)

    // Sort adds an Int-level axis under the sort label and keeps the input's scalar type. The
    // extended point is built before the label check but is used only when that check passes.
    case `Sort` =>
      val intLevel =  env.model.levelFromType(Int)
      val realAggPoint = aggPoint.extend(`Sort`.label, intLevel)
      if (aggPoint.levels.contains(`Sort`.label)) {
        ProblemFailure(
          Problem(
            Problem.Request,
            Problem.Error,
            s"Cannot use sort aggregation if the target " +
              s"intersection already uses the label ${`Sort`.label}",
            optRegion))
      } else {
        for {
          typ <- exprDefined(cAggExpr, sig.scalarType)
          () <- checkMethodType(method, typ, optRegion)
        } yield Signature.singleValued(realAggPoint, typ)
      }

    // Reached by methods that should already have been desugared, which are reported as internal
    // exceptions.
    case _ => {
      ProblemFailure(
        Problem(
          Problem.Exception,
          Problem.Error,
          s"Aggregation method $method should have already been desugared"))
    }
  }
}

/**
 * Only position-only expressions can be demoted, and the label must occur in the point. The result
 * is set-valued with the label level's implementation type, over the point returned by
 * `project(label)`.
 */
def sigForDemote(
  cDemoteExpr: CExpr,
  label: Name,
  optRegion: Option[Region] = None
): ProblemResult[BaseSignature] = {
  val point = cDemoteExpr.sig.point
  if (cDemoteExpr.isPositionOnly) {
    if(point.levels.contains(label)) {
      val newTyp = point.levels(label).level.impl
      ProblemSuccess(Signature.setValued(point.project(label), newTyp))
    }
    else {
      ProblemFailure(Problem(
          Problem.Request,
    Problem.Error,
    s"Can't demote level label $label from $point",
    optRegion))
    }
  }
  else {
    ProblemFailure(Problem(
        Problem.Request,
  Problem.Error,
  s"Cannot demote expressions with values $cDemoteExpr",
  optRegion))
  }
}

/**
 * Chooses the new axis for a promote. Its level comes from the model for the expression's value
 * type. Its label is `optLabel` or, if that is absent, the level's dimension name. Position-only
 * expressions, and labels already in the point, are rejected.
 */
def axisForPromote(sig: BaseSignature,
                   optLabel: Option[Name],
                   optRegion: Option[Region],
                   model: Model
                   ): ProblemResult[(Name, Dimension.Level)] = {
  val optTyp = sig.scalarType
  val point = sig.point
  if (optTyp.isDefined) {
  val level = model.levelFromType(optTyp.get)
  val label = optLabel match {
    case Some(l) => l
    case _ => level.getDimension.name
  }
  if(point.levels.contains(label)) {
    ProblemFailure(Problem(
      Problem.Request,
      Problem.Error,
      s"Cannot use promote if the source " +
        s"intersection already uses the label $label",
      optRegion))
  }
  else {
    ProblemSuccess((label, level))
  }
  }
  else {
    ProblemFailure(Problem(
      Problem.Request,
      Problem.Error,
      "Cannot use promote if the source expression is position-only.",
      optRegion))
  }
}

/**
 * Adds the chosen axis to the point. The result is position-only because the value now lives in
 * the axis.
 */
def sigForPromote(cPromoteExpr: CExpr,
                  label: Name,
                  level: Dimension.Level,
                  optRegion: Option[Region] = None
                   ): ProblemResult[BaseSignature] = {
  val point = cPromoteExpr.sig.point
  ProblemSuccess(Signature.positionOnly(point.extend(label,level)))
}

/**
 * Calls `.get` on every operand's scalar type, so operands must already be checked as typed, as
 * `convert` does before calling this. The point is the meet of all operand points, starting from
 * `Point.top`. The result is single-valued only if every operand is functional.
 */
def sigForOpApply(
  op: Core.Op,
  cExprs: List[CExpr]
)(implicit env: Environment): BaseSignature = {
  val exprTypes = cExprs.map(_.sig.scalarType.get)
  val opdef = env.model.lookupOpDef(op.name, exprTypes)
  val resPoint = cExprs.map(_.sig.point).foldLeft(Point.top)(_ ⨅ _)
  val resTyp = opdef.range
  val resVTyp =
    if (cExprs.forall(_.isFunctional)) {
      SingleType(resTyp)
    } else {
      SetType(resTyp)
    }
  Signature.baseSignature(resPoint, resVTyp)
}

/**
 * Meets the expression's point with the requested point and keeps its value type.
 */
def sigForWiden(
  cExpr: CExpr,
  point: Point
): BaseSignature = {
  val sig = cExpr.sig
  Signature.baseSignature(sig.point ⨅ point, sig.valueType)
}

/**
 * Map groupings need the context point to find the dimension behind their label. All and Slide are
 * carried over unchanged.
 */
def convert(grouping: Surface.Aggregation.Grouping.T,
            ctxPoint: Point
           )(implicit env: Environment):
ProblemResult[Core.Aggregation.Grouping.T] = {
  import Surface.Aggregation.Grouping._
  grouping match {
    // This one is trivial, just rename the case class:
    case All(label) => ProblemSuccess(Core.Aggregation.Grouping.All(label))

    // For this one we need to look in the model:
    case map: Map => {
      val qlevel = convertMapGroupingToQLevel(map, ctxPoint)
      env.model.lookupLLevel(qlevel) match {
        case None => {
          ProblemFailure(
            Problem(
              Problem.Request,
              Problem.Error,
              s"Could not find qualified level $qlevel in the model"))
        }
        case Some(llevel) => ProblemSuccess(Core.Aggregation.Grouping.Map(llevel))
      }
    }

    // This one is trivial, just rename the case class:
    case Slide(mapping) => ProblemSuccess(Core.Aggregation.Grouping.Slide(mapping))
  }
}

/**
 * A label that is missing from `ctxPoint` throws from the map lookup rather than producing a
 * failure.
 */
def convertMapGroupingToQLevel(
  mgrp: Surface.Aggregation.Grouping.Map,
  ctxPoint: Point
): Surface.QualifiedLevel = {
  val Surface.Aggregation.Grouping.Map(label, optHier, level) = mgrp
  // Get the dimension from the cube context.
  val dim = ctxPoint.levels(label).getDimension.name

  Surface.QualifiedLevel(label, dim, optHier, level)
}

/**
 * Main recursive conversion: one case per surface node, with children converted before the parent
 * signature is built.
 */
def convert(expr: Expr)(implicit env: Environment): ProblemResult[Core.Expr] = {
  import Surface.{Signature => _, BaseSignature => _, _}

  // Computed at most once, and only when a core node is actually built.
  lazy val newAnnotations = Analysis.trimAnnotations(expr)
  val envmodel: Model = env.model

  expr match {
    // The groupings are resolved against the surface point of the aggregated expression, and the
    // `disj` flag is not carried into the core node.
    case Aggregation(method, sAggExpr, sGroupings, disj) =>
      // sAggExpr is the surface aggregation expression.
      // sGroupings is the list of surface groupings to aggregate by.

      // First we figure out what the (desugared) core analogs of those two
      // things are. Those are cAggExpr and cGroupings.
      // We need cAggExpr so that we compute the signature of the core
      // aggregation expression.
      for {
        cAggExpr <- convert(sAggExpr)
        cGroupings <- ProblemResult.map(sGroupings,
          convert(_: Surface.Aggregation.Grouping.T,
                  Analysis.point(sAggExpr)))
        cMethod <- convert(method)
        cSig <- sigForAggregation(cMethod, cAggExpr, cGroupings, expr.optRegion)
      } yield
        Core.Aggregation(cMethod, cAggExpr, cGroupings, cSig, newAnnotations)

    // No region is passed, so demote failures carry none.
    case Demote(sDemoteExpr, label, _) =>
      for {
        cDemoteExpr <- convert(sDemoteExpr)
        cSig <- sigForDemote(cDemoteExpr, label)
      } yield
        Core.Demote(cDemoteExpr, label, cSig, newAnnotations)

    case Promote(sPromoteExpr, optLabel, _) =>
      for {
        cPromoteExpr <- convert(sPromoteExpr)
        (label, level) <-
          axisForPromote(cPromoteExpr.sig, optLabel, expr.optRegion, envmodel)
        cSig <- sigForPromote(cPromoteExpr, label, level, expr.optRegion)
      } yield
        Core.Promote(cPromoteExpr, label, cSig, newAnnotations)

    // Each operand's type is checked against its own surface expression so errors point at that
    // operand. The region-aware operator lookup only validates that an overload exists, and
    // `sigForOpApply` repeats the lookup.
    case OpApply(sOp, sExprs, _) =>
      for {
        cExprs <- ProblemResult.map(sExprs, convert(_: Surface.Expr))
        exprTypes <-
          ProblemResult.map(sExprs.zip(cExprs),
            (pair: (Surface.Expr, Core.Expr)) => pair match {
              case (sExpr, cExpr) => exprDefined(sExpr, cExpr.sig.scalarType)
            })
        opdef <- envmodel.lookupOpDef(sOp.name, exprTypes, expr.optRegion)
      } yield {
        val cOp = Core.Op(sOp.name)
        val cSig = sigForOpApply(cOp, cExprs)
        Core.OpApply(cOp, cExprs, cSig, newAnnotations)
      }

    // The cast must be allowed by `Types.allowedCast` for the source and target types. The point
    // is kept, and the value stays single-valued only for a functional source.
    case Cast(sCastExpr, dstTyp, _) =>
      convert(sCastExpr).flatMap { cCastExpr =>
        val sig = cCastExpr.sig
        val optTyp = sig.scalarType
        exprDefined(sCastExpr, optTyp).flatMap { t =>
          if(Types.allowedCast(t, dstTyp, env.model)) {
            exprDefined(sCastExpr, sig.scalarType).map { _ =>
              val resValueType =
                if (cCastExpr.isFunctional) {
                  SingleType(dstTyp)
                } else {
                  SetType(dstTyp)
                }
              Core.Cast(cCastExpr, dstTyp, sig.copy(valueType = resValueType),
                newAnnotations)
            }
          }
          else {
            ProblemFailure(
              Problem(
                Problem.Request,
                Problem.Error,
                s"Cannot cast an expression of type $t to type $dstTyp",
                expr.optRegion))
          }
        }
      }

    // Predicate-backed metrics convert directly, and dialogue-backed metrics convert their
    // parameters. Expression-defined metrics are rejected as not yet desugared. The metric's
    // signature is cast to a base signature.
    case _:Metric | _:AnonMetric =>
      val m = Analysis.getMetric(expr)
      val optName = Analysis.getMetricName(expr)
      val keyOrder = Analysis.metricKeyOrder(m)
      val sig = m.sig.asInstanceOf[semantic.BaseSignature]
      val impl = m.impl match {
        case MetricImplExpr(e) => ProblemFailure(
          Problem(
            Problem.Request,
            Problem.Error,
            s"Metrics defined by expressions should have already been " +
              s"desugared: $expr",
            expr.optRegion))
        case MetricImplPredicate(p) => ProblemSuccess(Core.MetricImplPredicate(p))
        case MetricImplDialogue(params, resp, block) =>
          for {
            cParams <- ProblemResult.map(params, convertParam)
          } yield Core.MetricImplDialogue(cParams, resp, block)
      }
      impl.map(Core.Metric(_, optName, keyOrder, sig, newAnnotations))

    // Comparisons are typed against the filtered expression's scalar type. The filter keeps that
    // expression's signature unchanged.
    case Filter(sFilterExpr, sComps, disj, _) =>
      for {
        cFilterExpr <- convert(sFilterExpr)
        typ <- exprDefined(sFilterExpr, cFilterExpr.sig.scalarType)
        cComps <- ProblemResult.map(sComps,
          convert(_: Filter.Comparison, typ))
      } yield
        Core.Filter(cFilterExpr, cComps, disj, cFilterExpr.sig, newAnnotations)

    // Operands must agree on a point up to hierarchies and have mergeable value types. An
    // intersection keeps the merged value type. A union turns a single-valued type into a
    // set-valued one, so Single(Int) ∪ Single(Int) gives Set(Int).
    case Composite(sOp, sExprs, _) =>
      for {
        // Recursively convert all expressions.
        cExprs <- ProblemResult.map(sExprs, convert(_: Surface.Expr))

        // Make sure we have compatible point sets.
        points = cExprs.map(_.sig.point).toSet
        point <- safePoint(expr, points)

        // Ensure that all value types are compatible - either identical or
        // differ by set cardinality - and compute the resulting value type.
        valueTypes = cExprs.map(_.sig.valueType).toSet
        valueType <- matchingValueTypes(valueTypes, expr.optRegion)
      } yield {
        val (cOp, resValTyp) =
          (sOp, valueType) match {
            case (Surface.Composite.Intersection, vt) =>
              (Core.Composite.Intersection, vt)

            case (Surface.Composite.Union, SingleType(typ)) =>
              (Core.Composite.Union, SetType(typ))

            case (Surface.Composite.Union, vt) =>
              (Core.Composite.Union, vt)
          }
        val sig = Signature.baseSignature(point, resValTyp)
        Core.Composite(cOp, cExprs, sig, newAnnotations)
      }

    // The attribute's backing predicate may have at most one value column. Arity 1 gives a single
    // value. Arity 0 falls through to the set-valued branch. The point is the attribute's one
    // labeled level.
    case attribute:Attribute =>
      val qlevel = attribute.qlevel
      val name = attribute.name
      val attribute1 = Analysis.getAttribute(attribute)
      val valueArity = env.logiql.getPredicate(attribute1.pred.name).valueArity
      if (valueArity > 1) {
        ProblemFailure(
          Problem(
            Problem.Request,
            Problem.Error,
            s"Attribute defined with a predicate with more than one value: " +
              s"$attribute1",
            expr.optRegion))
      }
      else
        envmodel.lookupALevel(qlevel) match {
          case Some(alevel) =>
            val llevel = LabeledLevel(qlevel.label, alevel)
            val point = Point.of(llevel)
            val typ = attribute1.typ
            val vtyp: ValueType =
              if (valueArity == 1) {
                SingleType(typ)
              } else {
                SetType(typ)
              }
            val sig = Signature.baseSignature(point, vtyp)
            ProblemSuccess(Core.Attribute(llevel, name, sig, newAnnotations))
          case None =>
            ProblemFailure(
              Problem(
                Problem.Request,
                Problem.Error,
                s"Qualified level $qlevel does not exist in the model"))
        }

    // Only predicate-backed metrics are accepted. If the requested intersection equals the
    // metric's own point, a plain `Metric` is built. Otherwise the metric needs a recalc rule and
    // becomes a `ParamMetric`. Either way the metric's value type is kept.
    case ParamMetric(name, sInter, transform, _) =>
      val point = Point.of(sInter)
      val m = Analysis.getMetric(expr)
      m.impl match {
        case MetricImplDialogue(_, _, _) =>
          ProblemFailure(
            Problem(
              Problem.Request,
              Problem.Error,
              "Recalc metrics cannot be defined by dialogues.",
              expr.optRegion))
        case MetricImplExpr(_) =>
          ProblemFailure(
            Problem(
              Problem.Request,
              Problem.Error,
              s"Metrics defined by expressions should have already been " +
                s"desugared: $expr",
              expr.optRegion))
        case MetricImplPredicate(bloxName) =>
          val sig = Signature.baseSignature(point, m.sig.valueType)
          if (point == m.sig.point) {
            val keyOrder = Analysis.keyOrder(expr)
            ProblemSuccess(
              Core.Metric(
                Core.MetricImplPredicate(bloxName),
                Some(name),
                keyOrder,
                sig,
                newAnnotations))
          }
          else {
            m.aux.recalcRuleName match {
              case Some(recalcRuleName) =>
                ProblemSuccess(
                  Core.ParamMetric(
                    name,
                    Point.of(sInter),
                    recalcRuleName,
                    transform,
                    sig,
                    newAnnotations))

              case None =>
                ProblemFailure(
                  Problem(
                    Problem.Request,
                    Problem.Error,
                    s"Could not find a recalc rule for metric: $name",
                    expr.optRegion))
              }
          }
      }

    // Widening keeps the value type and meets the point with the target intersection.
    case Widen(sWidenExpr, sInter, _) =>
      for {
        cWidenExpr <- convert(sWidenExpr)
      } yield {
        val point = Point.of(sInter)
        val cSig = sigForWiden(cWidenExpr, point)
        Core.Widen(cWidenExpr, point, cSig, newAnnotations)
      }

    // Keeps the point but makes the expression position-only.
    case Drop(sDropExpr, _) =>
      convert(sDropExpr).map(cDropExpr =>
          Core.Drop(cDropExpr, cDropExpr.sig.copy(valueType = PositionType),
            newAnnotations))

    // Dicers are converted without further checks, and the diced expression's signature is kept.
    case Dice(sDiceExpr, sDicers, disj, _) =>
      for {
        cDiceExpr <- convert(sDiceExpr)
        cDicers <- ProblemResult.map(sDicers, convert(_: Surface.Expr))
      } yield
        Core.Dice(cDiceExpr, cDicers, disj, cDiceExpr.sig, newAnnotations)

    // Types are compared only when both sides are typed. A position-only side skips the check.
    case Difference(sLeft, sRight, _) =>
      convert(sLeft).flatMap { cLeft =>
        convert(sRight).flatMap { cRight =>
          (cLeft.sig.scalarType, cRight.sig.scalarType) match {
            case (Some(lhsTyp), Some(rhsTyp)) if lhsTyp != rhsTyp =>
              ProblemFailure(
                Problem(
                  Problem.Request,
                  Problem.Error,
                  s"Left-hand and right-hand sides of different $expr do not " +
                    s"have matching types: $lhsTyp vs $rhsTyp",
                  expr.optRegion))
            case _ =>
              // Difference preserves the metadata of its left operand:
              ProblemSuccess(
                Core.Difference(cLeft, cRight, cLeft.sig, newAnnotations))
          }
        }
      }

    // Copies each source label's level to all of its targets and keeps the source label. Example:
    // {a:L} split by {a -> [b,c]} becomes {a:L, b:L, c:L}.
    case Split(labelMap, sSplitExpr, _) =>
      for {
        cSplitExpr <- convert(sSplitExpr)
        () <- checkSplitMap(cSplitExpr, labelMap)
      } yield {

        val sig = cSplitExpr.sig
        val point = sig.point

        val splitPoint = Point(
          point.levels.foldLeft(Map[Name, AnnotatedLevel]()) {
            case (map, (label, level)) =>
              val newMap =
                if (labelMap.contains(label)) {
                  map ++ labelMap(label).map(target => (target -> level)).toMap
                } else {
                  map
                }
              newMap + (label -> level)
          })

        Core.Split(labelMap,
              cSplitExpr,
              Signature.baseSignature(splitPoint, sig.valueType),
              newAnnotations)
      }

    // Example: {a:L, x:M} relabeled with {a->b} becomes {b:L, x:M}. Labels not in the map keep
    // their names.
    case Relabel(labelMap, sRelabelExpr, _) =>
      for {
        cRelabelExpr <- convert(sRelabelExpr)
        () <- checkRenameMap(cRelabelExpr, labelMap)
      } yield {

        val sig = cRelabelExpr.sig
        val point = sig.point

        val relabeledPoint = Point(
          point.levels map {
            case (label, level) => (labelMap.getOrElse(label, label) -> level)
          })

        Core.Relabel(labelMap,
                cRelabelExpr,
                Signature.baseSignature(relabeledPoint, sig.valueType),
                newAnnotations)
      }

    case Prev(sPrevExpr, _) =>
      convert(sPrevExpr).map(cPrevExpr =>
          Core.Prev(cPrevExpr, cPrevExpr.sig, newAnnotations))

    // Maps the delta kind one to one and keeps the operand's signature.
    case Delta(sDelta, sDeltaExpr, _) =>
      convert(sDeltaExpr).map { cDeltaExpr =>
        val cDelta =
          sDelta match {
            case Delta.Assertions => Core.Delta.Assertions
            case Delta.Retractions => Core.Delta.Retractions
          }
        Core.Delta(cDelta, cDeltaExpr,
          cDeltaExpr.sig, newAnnotations)
      }

    // Parameters go through `convertParam`, which trims the parameter's own annotations.
    case param:Param =>
      convertParam(param)

    // Only the first row is checked for column count and types, and these checks throw rather than
    // fail. Example: an intersection of two levels with a value type needs three columns, each
    // compared with the primitive type of its level, then of the value.
    case Literal(sig, rows, _) =>

      rows match {
        case Nil => // Nothing to check for an empty constant expression.
        case row1 :: _ => {

          // Make sure that the signature has an appropriate number of
          // output columns.
          if (row1.length != sig.numColumns) {
            QueryUtils.throwExceptionResponse(
              s"In a constant expression, the number of data columns " +
                s"(${row1.length}) is different from the number of columns " +
                s"in its signature (${sig.numColumns}).")
          }

          // Make sure that all data types match.
          val dataTyps: Seq[Types.T] = row1.map(_.typ)
          val sigTyps: Seq[Types.T] =
            sig.inter.levels.map(ql =>
              Analysis.primitiveTypeOfType(typeOfQualifiedLevel(ql))) ++
            sig.getType.map(typ => Analysis.primitiveTypeOfType(typ))

          // `zip` stops at the shorter list, so a position-only signature checks only its key
          // columns.
          dataTyps.zip(sigTyps).zipWithIndex.foreach {
            case ((dataTyp, sigTyp), idx) =>
              if(dataTyp != sigTyp) {
                QueryUtils.throwExceptionResponse(
                  s"In a constant expression, column ${idx + 1} " +
                    s"is expected to be backed by primitive type $sigTyp, " +
                    s"but it contains values of type $dataTyp.")
              }
          }

          // Single-valued constant expressions cannot contain distinct rows
          // that are identical in all columns (i.e., keys) but the last one
          // (i.e., values).
          sig.typ match {
            // Single-valued literals must not map one key to two distinct values. Exact duplicate
            // rows are allowed.
            case SingleType(_) =>
              if (!areRowsFunctional(rows)) {
                QueryUtils.throwExceptionResponse(
                  s"In a single-valued constant expression, there are rows with identical keys and distinct values.")
              }
            case _ =>
          }
        }
      }

      convert(sig).map(Core.Literal(
          Analysis.intersectionKeyOrder(sig.inter),
          rows, _, newAnnotations))

    // Uses the same point and value-type agreement as `Composite`, but the merged value type is
    // used unchanged.
    case Override(sExprs, _) =>
      for {
        // Recursively convert all expressions.
        cExprs <- ProblemResult.map(sExprs, convert(_: Surface.Expr))

        // Points must conform to "widen" rules.
        points = cExprs.map(_.sig.point).toSet
        point <- safePoint(expr, points)

        valueTypes = cExprs.map(_.sig.valueType).toSet
        valueType <- matchingValueTypes(valueTypes, expr.optRegion)
      } yield {
        val bsig = Signature.baseSignature(point, valueType)
        Core.Override(cExprs, bsig, newAnnotations)
      }

    case _: Variable | _: AggregationAtInter | _: Abstraction | _: Application =>
      ???
  }
}
} // end of CoreConversion object
