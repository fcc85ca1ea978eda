/*
 * Builds CubiQL surface expressions that spread a value changed at a source point down to cells at
 * a lower target point. The queries refer to the variables Base, BaseOld, Target, New, Old,
 * NewFixed, OldFixed and FixedBelow by name, so they only evaluate where those names are bound.
 * oldFixed, newFixed and fixedBelow build the locked parts. The ratio, even, spread-metric,
 * replicate and delta queries spread New minus NewFixed over target cells and leave out FixedBelow
 * positions. Integer variants pass their result through topUpToNew so the rounded shares add back
 * up to the source value.
 */
package com.dalbelix.bloxweb.measure.cubiql

import com.dalbelix.ast
import com.dalbelix.bloxweb.measure.QueryUtils._
import com.dalbelix.bloxweb.measure.cubiql.Surface.Aggregation.{Method => AggregateMethod}
import com.dalbelix.bloxweb.measure._
import com.dalbelix.bloxweb.measure.semantic._

import com.dalbelix.bloxweb.measure

object Cubinators {
  import Surface._
  import Helper._
  import ast.Name

  /**
   * Variable names shared by the builders below; a caller binding these names must use exactly
   * these spellings.
   */
  val baseName = Name.of("Base")
  val baseOldName = Name.of("BaseOld")
  val targetName = Name.of("Target")
  val newName = Name.of("New")
  val oldName = Name.of("Old")
  val newFixedName = Name.of("NewFixed")
  val oldFixedName = Name.of("OldFixed")
  val fixedBelowName = Name.of("FixedBelow")

  /**
   * Prebuilt variable expressions; isNewVar relies on structural equality with newVar.
   */
  val baseVar: Expr = mkVariable(baseName)
  val newVar: Expr = mkVariable(newName)

  @inline def isNewVar(expr: Expr): Boolean = {
    expr == newVar
  }

  /**
   * Aggregates the old base values, restricted to the fixed-below positions and to New,
   * from the base point up to the source point
   */
  def oldFixed(basePoint: Point, sourcePoint: Point, optType: Option[Types.T],
    method: AggregateMethod.T, env: Environment) = {
    // Dices BaseOld by FixedBelow and New together (disj = false), then aggregates the result from
    // the base point up to the source point with the given method.
    val expr =
      aggregateToLevel(
        mkDice(
          mkVariable(baseOldName),
          List(
            mkVariable(fixedBelowName),
            mkVariable(newName)),
          disj = false
        ),
        basePoint,
        sourcePoint,
        method,
        env
      )

    // Local bindings used only for the numeric check below: BaseOld and New are set-valued with
    // optType at base and source, and FixedBelow is position-only at base. The returned expression
    // is not tied to these bindings.
    val newEnv = env.updateVars(Map(
      baseOldName -> semantic.Signature.setValued(basePoint, optType),
      newName -> semantic.Signature.setValued(sourcePoint, optType),
      fixedBelowName -> semantic.Signature.positionOnly(basePoint)
    ))

    Analysis.assertAggIsNumeric(expr, method, Some(newEnv), env)
    expr
  }

  /**
   * Aggregates the locks below the source point up to the source intersection;
   * at each level the locks there override what is aggregated from the levels below
   */
  def newFixed(sourcePoint: Point, optType: Option[Types.T],
    method: AggregateMethod.T, locks: Set[(Expr, Option[UpdateLang.Kind.T])],
    env: Environment): Expr = {
    // Union of e1 with the cells of e2 whose positions e1 lacks, so e1 wins where both have a
    // value. For example, e1 at {a} and e2 at {a, b} gives e1's a and e2's b.
    def overrideExpr(e1: Expr, e2: Expr): Expr =
      mkComposite(Composite.Union, List(
        e1,
        mkDifference(
          e2,
          mkDrop(e1)
        )
      ))

    // Keeps only locks strictly below the source point in the point order and pairs each with its
    // point.
    val relevantLocks =
      for {
        (lock, optKind) <- locks
        lockPoint = Analysis.point(lock, env)
        if lockPoint < sourcePoint
      } yield (lock, lockPoint, optKind)

    // With nothing below the source, NewFixed is an empty single-valued literal at the source
    // intersection, so later safeSubtract calls leave New unchanged.
    if (relevantLocks.isEmpty)
      mkLiteral(
        Signature.singleValued(
          sourcePoint.intersection,
          optType
        ),
        List()
      )
    else {
      // Drops Remove entries, groups the rest by point and orders the points highest first. Within
      // a point, entries with no kind (locks) sort ahead of updates, so the override built from
      // the list lets locks win over updates at the same point.
      val groupedLocks = relevantLocks.filter(_._3 != Some(UpdateLang.Kind.Remove)).groupBy(_._2).toSeq
        .sortWith(_._1 > _._1)
        .map { case (ptK, updsK) => (ptK, updsK.toSeq.sortWith((x, y) => x._3 == None && y._3.isDefined).map(_._1))}

      // By scanning the points in descending order, we can incrementally build the final expression
      val (bottomPt, unionPerIntersectionLocks) =
        // Pairs each point with the one above it, starting from the source. For points p1 > p2
        // this yields (source, p1, e1) and (p1, p2, e2), and bottomPt ends as p2.
        groupedLocks
          .foldLeft((sourcePoint, Seq[(Point, Point, Expr)]())) {
            case ((aggPt, acc), (ptK, updsK)) =>
              (ptK, acc :+ (aggPt, ptK, mkOverride(updsK.toList))) }

      // Builds the expression from the bottom up, starting from an empty literal at the lowest
      // point. Each level overrides the aggregate from below with its own locks, then aggregates
      // to the level above. This gives agg(override(e1, agg(override(e2, empty), p2→p1)),
      // p1→source).
      unionPerIntersectionLocks
        .foldRight(mkLiteral(Signature.singleValued(bottomPt.intersection, optType), List()): Expr) {
          case ((ptAbove, ptHere, exprHere), exprBelow) =>

            val expr = aggregateToLevel(
              overrideExpr(exprHere, exprBelow),
              ptHere,
              ptAbove,
              method,
              env)

            // Each level's aggregation is checked on its own, so a non-numeric method fails at the
            // first level where it is used.
            Analysis.assertAggIsNumeric(expr, method, env=env)
            expr
        }
    }
  }

  /**
   * Determines the positions at the base intersection covered by updates below the source point
   * or by locks at or below it
   * Fails on locks below or incomparable to the base point
   */
  def fixedBelow(basePoint: Point, sourcePoint: Point, locks: Set[(Expr, Option[UpdateLang.Kind.T])],
    env: Environment): Expr = {

    // Entries that carry a kind are treated as updates, and those with None as locks.
    val (upds, lcks) = locks.partition(_._2.isDefined)

    // Updates only count when strictly below the source point.
    val updateExprs =
      for {
        update <- upds.unzip._1
        updatePoint = Analysis.point(update, env)
        if updatePoint < sourcePoint
      } yield update

    // Locks count at or below the source point, and each one must be at or above the base point;
    // otherwise the whole call throws.
    val lockExprs =
      for {
        lock <- lcks.unzip._1
        lockPoint = Analysis.point(lock, env)
        if lockPoint <= sourcePoint
      } yield {
        if (!(basePoint <= lockPoint))
          throwExceptionResponse(s"Lock is lower or incomparable to the destination spread intersection: $lockPoint vs $basePoint")
        lock
      }

    // Every update and lock is reduced to its positions and widened to the base intersection,
    // giving base-level positions with no values.
    val exprs = (updateExprs ++ lockExprs).map(expr => mkWiden(mkDrop(expr), basePoint.intersection))

    // With no entries this returns an empty position-only literal, with one entry the widened
    // expression itself, and otherwise a union.
    if (exprs.isEmpty) mkLiteral(Signature.positionOnly(basePoint.intersection), List())
    else if (exprs.size == 1) exprs.head
    else mkComposite(Composite.Union, exprs.toList)
  }

  /**
   * A literal with no dimensions and one row holding the constant, single-valued and typed by the
   * constant.
   */
  def constantExpr(constant: Constant): Expr =
    Surface.mkLiteral(
      Surface.Signature.singleValued(Surface.Intersection(Vector()), Some(constant.typ)),
      List(List(constant))
    )

  /**
   * The same literal in Core form at Point.top, with an empty key order and no annotations.
   */
  def constantCoreExpr(constant: Constant): Core.Expr =
    Core.Literal(
        KeyOrder.empty,
        List(List(constant)),
        semantic.Signature.singleValued(Point.top, constant.typ),
        Annotations.empty
      )

  /**
   * Throws for any type zeroDefault does not cover.
   */
  def zeroConstant(typ: Types.T) =
    zeroDefault.lift(typ).getOrElse(
      throwExceptionResponse(s"Cannot generate zero values for type $typ"))

  def zeroExpr(typ: Types.T) =
    constantExpr(zeroConstant(typ))

  def zeroCoreExpr(typ: Types.T) =
    constantCoreExpr(zeroConstant(typ))

  /**
   * Zero values: numeric zeros, the empty string and false. Types outside these five are
   * undefined.
   */
  val zeroDefault: PartialFunction[Types.T, Constant] = {
    import measure.semantic.Types._
    {
      case Int => IntConstant(0)
      case Float => FloatConstant(0)
      case Decimal => DecimalConstant(BigDecimal(0))
      case String => StringConstant("")
      case Boolean => BoolConstant(false)
    }
  }


  /**
   * Defined only for the numeric types, so oneExpr throws for String and Boolean.
   */
  val oneDefault: PartialFunction[Types.T, Constant] = {
    import measure.semantic.Types._

    {
      case Int => IntConstant(1)
      case Float => FloatConstant(1)
      case Decimal => DecimalConstant(BigDecimal(1))
    }
  }

  /**
   * Returns None rather than throwing for non-numeric types.
   */
  def negOneConstantOpt(typ: Types.T): Option[Constant] = {
    typ match {
      case semantic.Types.Int => Some(IntConstant(-1))
      case semantic.Types.Decimal => Some(DecimalConstant(-1))
      case semantic.Types.Float => Some(FloatConstant(-1))
      case _ =>
        None
    }
  }


  def oneExpr(typ: Types.T) =
    constantExpr(
      oneDefault.lift(typ).getOrElse(
        throwExceptionResponse(s"Cannot generate one values for type $typ")))


  // left minus right, falling back to left where right has no value
  def safeSubtract(left: Expr, right: Expr): Expr =
    // Where both sides have a value, the difference wins; elsewhere left is kept. For example, New
    // 10 with NewFixed 4 gives 6, and New 10 with no NewFixed gives 10. Positions without left
    // give nothing.
    mkOverride(List(
      mkOpApply(Op.Subtract, List(left, right)),
      left
    ))

  /**
   * Removes cells equal to the type's zero. When used on a divisor, a zero divisor drops the cell
   * instead of taking part in the division.
   */
  def zeroFilter(expr: Expr, typ: Types.T) =
    mkFilter(expr,
      List(
        Filter.Comparison(
          Comparator.NotEquals,
          zeroExpr(typ)
        )
      ),
      disj = false
    )

  // Adds the integer remainder left by midTarget one unit per cell, in key order of the target cells
  def topUpToNew(targetPoint: Point, sourcePoint: Point, midTarget: Expr,
    env: Environment): Expr = {

    // The part of New − NewFixed that midTarget's total at the source does not reach. For example,
    // New 10 spread as 3, 3, 3 leaves a remainder of 1.
    val remainder =
      mkOpApply(Op.Subtract, List(
        safeSubtract(mkVariable(newName), mkVariable(newFixedName)),
        aggregateToLevel(midTarget, targetPoint, sourcePoint, AggregateMethod.Total, env)
      ))

    val absRemainder = mkOpApply(Op.Abs, List(remainder))

    // A KeySort aggregation over midTarget's positions gives each target cell its rank in key
    // order.
    val orderTarget = aggregateToLevel(mkDrop(midTarget),
      targetPoint, sourcePoint, AggregateMethod.KeySort, env)

    // The smallest rank under each source, where that source's run of cells begins.
    val orderSource = aggregateToLevel(orderTarget,
      targetPoint, sourcePoint, AggregateMethod.Min, env)

    // Remainder divided by its absolute value gives +1 or −1, the step added to each chosen cell.
    val oneSigned =
      mkOpApply(Op.Divide, List(
        remainder,
        absRemainder
      ))

    // Target positions whose rank lies in [first rank, first rank + |remainder|), that is, the
    // first |remainder| cells of each source. With ranks 0, 1, 2 and a remainder of 1, only rank 0
    // is chosen.
    val range =
      mkDrop(
        mkFilter(
          orderTarget,
          List(
            Filter.Comparison(Comparator.GreaterOrEquals, orderSource),
            Filter.Comparison(
              Comparator.LessThan,
              mkOpApply(Op.Add, List(orderSource, absRemainder))
            )
          ),
          disj = false
        )
      )

    // ±1 on the chosen cells and integer zero on every other target cell, so the addition below
    // covers all cells.
    val compensate =
      mkOverride(List(
        mkDice(
          mkWiden(oneSigned, targetPoint.intersection),
          List(range),
          disj = false
        ),
        mkWiden(zeroExpr(Types.Int), targetPoint.intersection)
      ))

    // Continuing the example, 3, 3, 3 becomes 4, 3, 3, which adds back up to 10.
    mkOpApply(Op.Add,
      List(midTarget, compensate))
  }

  /**
   * Target × (New − NewFixed) / old, with FixedBelow positions removed. castTo wraps each operand
   * and castFrom wraps the product, so the arithmetic can run in another type. Zero Target cells
   * are filtered out first.
   */
  def ratioQueryHelper(oldExpr: Expr, sourcePoint: Point, typ: Types.T,
                       castTo: Expr => Expr = identity, castFrom: Expr => Expr = identity): Expr =
    mkDifference(
      castFrom(mkOpApply(Op.Multiply, List(
        castTo(zeroFilter(mkVariable(targetName), typ)),
        mkOpApply(Op.Divide, List(
          castTo(safeSubtract(mkVariable(newName), mkVariable(newFixedName))),
          castTo(oldExpr)
        ))
      ))),
      mkVariable(fixedBelowName)
    )

  /**
   * The same ratio without casts and without filtering zero Target cells. For example, Target 2
   * and 6 with Old 8 and New 16 gives 4 and 12.
   */
  def ratioQuery(oldExpr: Expr, sourcePoint: Point, typ: Types.T): Expr =
    mkDifference(
      mkOpApply(Op.Multiply, List(
        mkVariable(targetName),
        mkOpApply(Op.Divide, List(
          safeSubtract(mkVariable(newName), mkVariable(newFixedName)),
          oldExpr
        ))
      )),
      mkVariable(fixedBelowName)
    )

  /**
   * Uses the Old variable as the old total.
   */
  def ratioQuery(sourcePoint: Point, typ: Types.T): Expr =
    ratioQuery(mkVariable(oldName), sourcePoint, typ)

  /**
   * Computes in Float and casts the result back to typ.
   */
  def ratioFloatQuery(oldExpr: Expr, sourcePoint: Point, typ: Types.T) =
    ratioQueryHelper(oldExpr, sourcePoint, typ,
                     castTo = expr => mkCast(expr, semantic.Types.Float),
                     castFrom = expr => mkCast(expr, typ))

  /**
   * Multiplies before dividing. With integer operands this avoids a ratio that has already been
   * cut down: 2 × 3 / 4 against 2 × (3 / 4).
   */
  def ratioMulDivQuery(oldExpr: Expr, sourcePoint: Point, typ: Types.T): Expr =
      mkDifference(
        mkOpApply(Op.Divide, List(
          mkOpApply(Op.Multiply, List(
            zeroFilter(mkVariable(targetName), typ),
            safeSubtract(mkVariable(newName), mkVariable(newFixedName))
          )),
          oldExpr
        )),
        mkVariable(fixedBelowName)
      )

  def evenQueryHelper(newExpr: Expr, targetPoint: Point, sourcePoint: Point, typ: Types.T,
                      castTo: Expr => Expr = identity, castFrom: Expr => Expr = identity, env: Environment): Expr = {
    // Number of target cells under each source that newExpr covers once widened, leaving out
    // FixedBelow positions.
    val count =
      aggregateToLevel(
        mkDifference(
          mkDrop(mkWiden(newExpr, targetPoint.intersection)),
          mkVariable(fixedBelowName)
        ),
        targetPoint, sourcePoint, AggregateMethod.Count, env)

    // Each non-fixed target cell gets (newExpr − NewFixed) / count; a zero count drops the source.
    // For example, New 10, NewFixed 4 and four cells with one fixed gives 2 each.
    mkDifference(
      mkWiden(
        castFrom(
          mkOpApply(Op.Divide, List(
            castTo(safeSubtract(newExpr, mkVariable(newFixedName))),
            castTo(mkCast(zeroFilter(count, semantic.Types.Int), typ))
          ))),
        targetPoint.intersection
      ),
      mkVariable(fixedBelowName)
    )
  }

  def evenQuery(newExpr: Expr, targetPoint: Point, sourcePoint: Point, typ: Types.T, env: Environment): Expr =
    evenQueryHelper(newExpr, targetPoint, sourcePoint, typ, env = env)

  /**
   * Integer even spread, corrected by topUpToNew so the remainder left by the division is handed
   * out.
   */
  def evenIntQuery(targetPoint: Point, sourcePoint: Point, env: Environment) = {
    val newTarget = evenQuery(mkVariable(newName), targetPoint, sourcePoint, semantic.Types.Int, env)
    topUpToNew(targetPoint, sourcePoint, newTarget, env)
  }

  /**
   * Int goes to the corrected integer path; all other types use the plain even spread.
   */
  def evenQuery(targetPoint: Point, sourcePoint: Point, typ: Types.T, env: Environment): Expr = typ match {
    case genType if genType == semantic.Types.Int => evenIntQuery(targetPoint, sourcePoint, env)
    case _ => evenQuery(mkVariable(newName), targetPoint, sourcePoint, typ, env)
  }

  /**
   * Divides in Float, then casts back to typ.
   */
  def evenFloatQuery(newExpr: Expr, targetPoint: Point, sourcePoint: Point, typ: Types.T, env: Environment) =
    evenQueryHelper(newExpr, targetPoint, sourcePoint, typ,
      castTo = expr => mkCast(expr, semantic.Types.Float),
      castFrom = expr => mkCast(expr, typ), env=env)

  def evenFloatQuery(targetPoint: Point, sourcePoint: Point, typ: Types.T, env: Environment): Expr =
    evenFloatQuery(mkVariable(newName), targetPoint, sourcePoint, typ, env)

  /**
   * Each target gets the unlocked new amount times its share of the spread metric's total under
   * its source. For example, metric 1 and 3 with 8 unlocked gives 2 and 6.
   */
  def ratioSpreadMetricQuery(spreadMetric: Expr, targetPoint: Point, sourcePoint: Point, typ: Types.T, env: Environment): Expr = {
    val newUnlocked = safeSubtract(mkVariable(newName), mkVariable(newFixedName))
    val spreadMetricTotal = aggregateToLevel(spreadMetric, targetPoint, sourcePoint, AggregateMethod.Total, env)
    mkDifference(
      mkOpApply(Op.Multiply, List(
        newUnlocked,
        mkOpApply(Op.Divide, List(
          spreadMetric,
          spreadMetricTotal
        ))
      )),
      mkVariable(fixedBelowName)
    )
  }

  /**
    * Falls back to an even spread where the spread metric has no non-zero cells in a source.
    */
  def ratioEvenSpreadMetricQuery(spreadMetric: Expr, targetPoint: Point, sourcePoint: Point,
                                 typ: Types.T, env: Environment): Expr = {
    // Positions of FixedBelow, used to leave locked cells out of the metric.
    val fixedBelowPositions = mkDrop(mkVariable(fixedBelowName))

    // Previous values of the spread metric, outside fixed positions.
    val spreadMetricTargetNonfixed = mkDifference(mkPrev(spreadMetric), fixedBelowPositions)

    // Source positions with at least one non-zero, non-fixed metric cell: the count of such cells,
    // with zero counts removed.
    val spreadMetricSourceNonempty = mkDrop(
      zeroFilter(
        aggregateToLevel(
          zeroFilter(spreadMetricTargetNonfixed, typ),
          targetPoint,
          sourcePoint,
          AggregateMethod.Count,
          env
        ),
        semantic.Types.Int
      )
    )

    // Metric cells only in sources that have usable metric values, so the ratio share never
    // divides by a zero total.
    val spreadNonempty = mkDice(spreadMetricTargetNonfixed, List(spreadMetricSourceNonempty), disj = false)

    // Zero for new target cells without a spread metric value, in sources that have spread metric values
    val spreadEmpty =
      mkDice(
        mkWiden(zeroExpr(typ), targetPoint.intersection),
        List(
          spreadMetricSourceNonempty,
          mkDrop(mkDifference(
            mkWiden(mkVariable(newName), targetPoint.intersection),
            mkDrop(
              mkComposite(Composite.Union,
                List(
                  mkDrop(mkPrev(spreadMetric)),
                  fixedBelowPositions
                ))))
          )
        ),
        disj = false
      )

    // Sources without spread metric values are distributed evenly
    val newEmpty = mkDifference(mkVariable(newName), mkDrop(spreadMetricSourceNonempty))
    // Union of the ratio share, the zero fill and the even fallback.
    mkComposite(Composite.Union,
      List(
        ratioSpreadMetricQuery(spreadNonempty, targetPoint, sourcePoint, typ, env),
        spreadEmpty,
        evenQuery(newEmpty, targetPoint, sourcePoint, typ, env)
      )
    )
  }

  /**
   * Copies each source's New value to every target cell under it, except FixedBelow positions.
   */
  def replicateQuery(targetPoint: Point, sourcePoint: Point, typ: Types.T) =
      mkDifference(
        mkWiden(mkVariable(newName), targetPoint.intersection),
        mkVariable(fixedBelowName)
      )

  def ratioEvenQueryHelper(targetPoint: Point, sourcePoint: Point, typ: Types.T,
                           ratioFn: (Expr, Point, Types.T) => Expr,
                           evenFn: (Expr, Point, Point, Types.T) => Expr, env: Environment) = {
    // Old minus its fixed part, with zeros removed; where it is left, the ratio spread applies.
    val oldExpr = zeroFilter(safeSubtract(mkVariable(oldName), mkVariable(oldFixedName)), typ)
    // New only at sources where that unlocked old value is missing or zero; these fall back to the
    // even spread.
    val newExpr = mkDifference(mkVariable(newName), mkDrop(oldExpr))

    val ratioExpr = ratioFn(oldExpr, sourcePoint, typ)
    val evenExpr = evenFn(newExpr, targetPoint, sourcePoint, typ)

    // The union below is marked functional without further analysis, so both parts are proven
    // functional first. Otherwise this throws, naming the parts that failed.
    val ratioIsFunctional = Analysis.isFunctional(ratioExpr, env)
    val evenIsFunctional = Analysis.isFunctional(evenExpr, env)

    if (!ratioIsFunctional || !evenIsFunctional)
      throwExceptionResponse(
      s"BUG: Could not prove that one or both expressions to form a union were functional. \n" +
      (if (ratioIsFunctional) "" else s"ratioExpr is not functional: $ratioExpr\n") +
      (if (evenIsFunctional) "" else s"evenExpr is not functional: $evenExpr\n")
      )

    Surface.Composite(Composite.Union, List(ratioExpr, evenExpr), Annotations.functionalTrue)
  }

  /**
   * Uses the multiply-first ratio. env is bound in advance so evenQuery fits the four-argument
   * evenFn.
   */
  def ratioMulDivEvenQuery(targetPoint: Point, sourcePoint: Point, typ: Types.T, env: Environment) =
    ratioEvenQueryHelper(targetPoint, sourcePoint, typ, ratioMulDivQuery, evenQuery(_, _, _, _, env), env)

  /**
   * Integer ratio-even spread, then topped up so the shares add back up to New − NewFixed.
   */
  def ratioEvenIntQuery(targetPoint: Point, sourcePoint: Point, env: Environment) = {
    val midTarget = ratioMulDivEvenQuery(targetPoint, sourcePoint, semantic.Types.Int, env)
    topUpToNew(targetPoint, sourcePoint, midTarget, env)
  }

  /**
   * Int takes the multiply-first path with top-up; other types use the plain ratio.
   */
  def ratioEvenQuery(targetPoint: Point, sourcePoint: Point, typ: Types.T, env: Environment) =
    typ match {
      case genType if genType == semantic.Types.Int => ratioEvenIntQuery(targetPoint, sourcePoint, env)
      case _ => ratioEvenQueryHelper(targetPoint, sourcePoint, typ, ratioQuery, evenQuery(_, _, _, _, env), env)
    }

  /**
   * Both the ratio and even parts compute in Float and cast back to typ.
   */
  def ratioEvenFloatQuery(targetPoint: Point, sourcePoint: Point, typ: Types.T, env: Environment) =
    ratioEvenQueryHelper(targetPoint, sourcePoint, typ, ratioFloatQuery, evenFloatQuery(_, _, _, _, env), env)

  /**
    * Adds the difference between new and old, divided evenly across the current
    * target cells, to the target values.
    */
  def deltaQuery(targetPoint: Point, sourcePoint: Point, typ: Types.T, env: Environment) = {
    // Counts current Target cells per source; a zero count is filtered out, so the source drops.
    val count =
      aggregateToLevel(mkVariable(targetName), targetPoint, sourcePoint, AggregateMethod.Count, env)
    // For example, Target 2 and 4 with Old 6 and New 10 adds (10 − 6) / 2 = 2 to each, giving 4
    // and 6.
    mkOpApply(Op.Add,
      List(
        mkVariable(targetName),
        mkOpApply(Op.Divide,
          List(
            mkOpApply(Op.Subtract, List(mkVariable(newName), mkVariable(oldName))),
            mkCast(
              zeroFilter(count, semantic.Types.Int),
              typ
            )
          )
        )
      )
    )
  }

  /**
   * Query for fraction spread metric dimension with parent fallback.
   * Distribution ratios below new values are based on the target values.
   */
  def fractionParent(targetPoint: Point, parentPoint: Point, env: Environment): Composite = {
    // Sum of Target under each parent, used to scale the fractions back to a total.
    val parentTotal = aggregateToLevel(mkVariable(targetName), targetPoint, parentPoint, AggregateMethod.Total, env)
    val dropNew = mkDrop(mkVariable(newName))
    // Target cells that have no New value.
    val remainder = mkDifference(mkVariable(targetName), dropNew)
    // Cells with New get parentTotal × New. The others share parentTotal × (1 − the parent's New
    // total) in proportion to their Target values. For example, Target 0.2, 0.3, 0.5 with New 0.5
    // on the second gives about 0.143 and 0.357 to the others.
    mkComposite(Composite.Union,
      List(
        mkOpApply(Op.Multiply,
          List(
            parentTotal,
            mkVariable(newName)
          )),
        mkOpApply(Op.Multiply,
          List(
            mkDifference(
              mkOpApply(Op.Multiply,
                List(
                  parentTotal,
                  mkWiden(
                    mkOpApply(Op.Subtract,
                      List(
                        oneExpr(Types.Float),
                        aggregateToLevel(mkVariable(newName), targetPoint, parentPoint, AggregateMethod.Total, env)
                      )
                    ), 
                    targetPoint.intersection))),
              dropNew),
            mkOpApply(Op.Divide,
              List(
                remainder,
                aggregateToLevel(remainder, targetPoint, parentPoint, AggregateMethod.Total, env)))
          )))
        )
  }

  /**
   * Only metric expressions are changed; any other expression is returned as it is.
   */
  def updMetric(expr: Expr, env: Environment) =
    expr match {
      case _: Metric | _: AnonMetric =>
        val m = Analysis.getMetric(expr, env)

        m.impl match {
          case MetricImplPredicate(pred) =>
            pred.optDelta match {
              case None =>
                // A materialized predicate metric with no delta becomes an anonymous metric whose
                // predicate is marked UPSERT, with its signature converted using the metric's key
                // order. A non-materialized one is returned unchanged.
                if (Analysis.isMaterialized(expr, env)) {
                  val sig = CubiqlConversion.convert(m.sig, m.keyOrder)
                  mkAnonMetric(MetricAnon(Some(sig), MetricImplPredicate(pred.copy(optDelta = Some("UPSERT"))), m.aux))
                }
                else
                  expr
              case Some(delta) =>
                // A predicate that already has a delta is rejected.
                throwExceptionResponse("Metric already has a delta!")
            }
          case dia: MetricImplDialogue =>
            // Dialogues are left untouched
            expr
          // Any implementation other than a predicate or a dialogue throws.
          case _ => throwExceptionResponse("Unsupported metric kind " + expr)

        }
      case _ => expr
    }

}
