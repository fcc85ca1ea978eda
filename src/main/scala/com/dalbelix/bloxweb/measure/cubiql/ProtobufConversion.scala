/*
 * Translates measure expressions between the protobuf messages of MeasureProtocol and the Surface
 * AST, and does the same for the intersections, levels, signatures, operators, aggregation
 * methods, constant columns, metrics and updates inside them. Reading from protobuf takes an
 * implicit IdentState, which fills in a level's dimension when the message omits it and a
 * parameter's signature when the message omits it. Writing to protobuf needs no state, but raises
 * an exception response for Surface forms that have no message form. The only shared state is four
 * immutable lookup maps: the operator and aggregation-primitive tables and their inverses. The
 * request conversion at the end builds the IdentState, converts and optimizes every expression,
 * and wraps the results in request objects.
 */
package com.dalbelix.bloxweb.measure
package cubiql

import scala.collection.JavaConversions._
import scala.collection.immutable.ListMap

import com.dalbelix.ast.Name
import com.dalbelix.common.logging.Logger

import parser.{IdentState, ParseUtil}
import semantic.Types
import QueryUtils.throwExceptionResponse

import MeasureProtocol.{MeasureExpr, Column}

/**
  Converts between the protobuf form of CubiQL (MeasureProtocol) and Surface expressions, both
  ways, and turns a measure service request into the request objects that compile and answer it.

  (semantic.ProtobufConversion converts the model, and lang.ProtobufConversion the rule language.)

  Expressions given as text (the str field) are parsed on the way in, against the identifiers of
  the IdentState. A few Surface forms have no protobuf form (parameterized metrics, retractions,
  key-sort and named aggregation methods, restricted intersections, level-map update targets,
  spread kinds other than the primitive ones); converting them to protobuf raises an exception
  response.
*/
object ProtobufConversion {

  import Surface._

  /**
   * Short alias for the expression message, used by the local helpers of the reading conversion.
   */
  private type PExpr = MeasureExpr

  // ---- Expressions: protobuf to Surface ----------------------

  def convert(pExpr: MeasureExpr, state: IdentState)(implicit d: DummyImplicit): Surface.Expr =
    // Overload that takes the IdentState as an ordinary argument. The DummyImplicit gives it an
    // extra parameter, so its erased signature differs from the implicit-state overload below,
    // which would otherwise erase to the same (MeasureExpr, IdentState) shape.
    convert(pExpr)(state)

  /**
   * Reads one expression message, recursing into its subexpressions. The IdentState resolves
   * levels named without a dimension and parameters given without a signature.
   */
  def convert(pExpr: MeasureExpr)(implicit state: IdentState): Surface.Expr = {
    // Every later read uses the refined message. This includes the kind, the payload and the
    // annotations, so an expression given as text is treated like one given as fields.
    val expr = ParseUtil.refineExprRaw(pExpr, "Parse error in measure expression")
    // These annotations belong only to the node built here. Each subexpression converts its own
    // annotations when sub recurses into it.
    val anns = convertAnnotations(expr)

    import MeasureExpr.Kind._

    // Passes the same state down explicitly, so every nested expression resolves names against the
    // same identifiers.
    def sub(e: PExpr): Surface.Expr = convert(e)(state)

    // Keeps the message's order of operands. Composite, override, dice and operator arguments
    // depend on that order.
    def subs(es: java.util.List[PExpr]): List[Surface.Expr] = es.toList.map(sub)

    // Checked before the match. Without this check, an unset kind would be read as the enum
    // field's default value and produce the wrong kind of expression.
    if (!expr.hasKind)
      throwExceptionResponse(s"Measure expression without a kind: $expr")

    expr.getKind match {
      case ABSTRACTION =>
        val abs = expr.getAbstraction
        // Formals keep their message order. A formal gets a default only when its inter or expr
        // field is present, otherwise None.
        Abstraction(
          abs.getInterArgList.toList.map(arg =>
            Argument.InterFormal(Name.of(arg.getName),
              if (arg.hasInter) Some(convert(arg.getInter)(state)) else None)),
          abs.getExprArgList.toList.map(arg =>
            Argument.ExprFormal(Name.of(arg.getName),
              if (arg.hasExpr) Some(sub(arg.getExpr)) else None)),
          sub(abs.getBody),
          anns)

      case AGGREGATION =>
        val agg = expr.getAggregation
        val method = convert(agg.getMethod)
        // With an intersection present, the message becomes an aggregation at that intersection,
        // and its grouping list is not read. Without one, the groupings are converted in order.
        if (agg.hasInter)
          AggregationAtInter(method, sub(agg.getExpr), convert(agg.getInter)(state), anns)
        else
          Aggregation(method, sub(agg.getExpr), agg.getGroupingList.toList.map(convert), anns)

      case APPLICATION =>
        val app = expr.getApplication
        // Argument names are optional, so actuals may be given by position, by name, or mixed.
        Application(
          sub(app.getAbstraction),
          app.getInterArgList.toList.map(arg =>
            Argument.InterActual(optName(arg.hasName, arg.getName),
              convert(arg.getInter)(state))),
          app.getExprArgList.toList.map(arg =>
            Argument.ExprActual(optName(arg.hasName, arg.getName), sub(arg.getExpr))),
          anns)

      case ATTRIBUTE =>
        val attr = expr.getAttribute
        // The level goes through resolve, so an attribute may name its level without a dimension
        // when the level name is unique among the state's dimensions.
        Attribute(resolve(attr.getQualifiedLevel), Name.of(attr.getAttribute), anns)

      case CAST =>
        val cast = expr.getCast
        Cast(sub(cast.getExpr), convert(cast.getType), anns)

      case COMPOSITE =>
        val comp = expr.getComposite
        val op = comp.getKind match {
          case MeasureProtocol.CompositeExpr.Kind.UNION => Composite.Union
          case MeasureProtocol.CompositeExpr.Kind.INTERSECTION => Composite.Intersection
        }
        Composite(op, subs(comp.getExprList), anns)

      case DELTA =>
        // The protobuf form carries no kind of delta; it stands for the assertions.
        Delta(Delta.Assertions, sub(expr.getDelta.getExpr), anns)

      case DEMOTE =>
        val demote = expr.getDemote
        Demote(sub(demote.getExpr), Name.of(demote.getLabel), anns)

      case DICE =>
        val dice = expr.getDice
        // An unset disjunction flag reads as false, so the dicers are then conjoined.
        Dice(sub(dice.getExpr), subs(dice.getDicerList), dice.getIsDisjunction, anns)

      case DIFFERENCE =>
        val diff = expr.getDifference
        Difference(sub(diff.getLeft), sub(diff.getRight), anns)

      case DROP =>
        Drop(sub(expr.getDrop.getExpr), anns)

      case FILTER =>
        val filter = expr.getFilter
        // Each comparison pairs a comparator with the expression it is compared against. The flag
        // picks disjunction over conjunction, as it does for dice.
        Filter(
          sub(filter.getExpr),
          filter.getComparisonList.toList.map(comp =>
            Filter.Comparison(convert(comp.getOp), sub(comp.getExpr))),
          filter.getIsDisjunction,
          anns)

      case LITERAL =>
        convertLiteral(expr.getLiteral, anns)

      case METRIC =>
        val metric = expr.getMetric
        // An inline metric definition becomes an anonymous metric, converted together with its
        // signature and implementation. Otherwise the message only names a metric that is defined
        // elsewhere.
        if (metric.hasMetric)
          AnonMetric(convert(metric.getMetric, state), anns)
        else
          Metric(Name.of(metric.getName), anns)

      case OP =>
        val op = expr.getOp
        OpApply(convert(op.getOp), subs(op.getExprList), anns)

      case OVERRIDE =>
        Override(subs(expr.getOverride.getExprList), anns)

      case PARAM =>
        val param = expr.getParam
        // A parameter without a signature takes the one the identifier state knows it by.
        val sig =
          // The name is looked up by its text in state.params. This includes the relation
          // parameters that the request conversion adds to the state, so request expressions may
          // leave out their signatures.
          if (param.hasSignature) convert(param.getSignature)(state)
          else state.params.get(param.getName).map(_.sig).getOrElse(
            throwExceptionResponse(s"Parameter ${param.getName} has no signature"))
        Param(Name.of(param.getName), sig, anns)

      case PREV =>
        Prev(sub(expr.getPrev.getExpr), anns)

      case PROMOTE =>
        val promote = expr.getPromote
        // The label is optional. When absent, Promote gets None.
        Promote(sub(promote.getExpr), optName(promote.hasLabel, promote.getLabel), anns)

      case RELABEL =>
        val relabel = expr.getRelabel
        // ListMap keeps the source-to-target pairs in message order.
        Relabel(
          ListMap(relabel.getMapList.toSeq.map(m =>
            Name.of(m.getSource) -> Name.of(m.getTarget)): _*),
          sub(relabel.getExpr),
          anns)

      case SPLIT =>
        val split = expr.getSplit
        val maps = split.getMapList.toSeq
        val sources = maps.map(_.getSource).distinct
        Split(
          ListMap(sources.map(source =>
            Name.of(source) ->
              maps.filter(_.getSource == source).map(m => Name.of(m.getTarget)).toList): _*),
          sub(split.getExpr),
          anns)

      case VARIABLE =>
        Variable(Name.of(expr.getVariable.getName), anns)

      case WIDEN =>
        val widen = expr.getWiden
        Widen(sub(widen.getExpr), convert(widen.getInter)(state), anns)
    }
  }

  /**
   * text is by-name, so the message getter runs only when the has-flag is true and a name is
   * actually built.
   */
  private def optName(has: Boolean, text: => String): Option[Name] =
    if (has) Some(Name.of(text)) else None

  /**
  The annotations of an expression, in their given order, with its region as the region
  annotation.
  */
  private def convertAnnotations(expr: MeasureExpr): Annotations = {
    // Each annotation's values column becomes a List of constants, typed as Any to fit the
    // annotation map. So a single written constant reads back as a list of one.
    val named = expr.getAnnotationList.toSeq.map(ann =>
      Name.of(ann.getName) -> (convert(ann.getValues): Any))
    val region =
      if (expr.hasRegion) Seq(Names.region -> (Region.fromProtoBuf(expr.getRegion): Any))
      else Seq()
    // The region, when present, comes first in the ListMap, ahead of the named annotations.
    if (named.isEmpty && region.isEmpty) Annotations.empty
    else Annotations(ListMap(region ++ named: _*))
  }

  /**
   * Builds a Literal whose rows come from the message's columns: one column per key level and then
   * one for the value.
   */
  private def convertLiteral(literal: MeasureProtocol.LiteralExpr, anns: Annotations)
                            (implicit state: IdentState): Literal = {
    val sig = convert(literal.getSignature)(state)
    val rows =
      // The top-singleton kind gives exactly one row with no cells. Any columns the message
      // carries are not read.
      if (literal.getKind == MeasureProtocol.LiteralExpr.Kind.TOP_SINGLETON)
        // The single position of the top intersection.
        List(Nil)
      else
        // Columns are converted one by one and then transposed into rows. For example, columns [1,
        // 2] and [10, 20] become rows [1, 10] and [2, 20].
        literal.getColumnList.toList.map(convert) match {
          // A literal without columns has no rows at all. This is distinct from the one empty row
          // of the top singleton.
          case Nil => Nil
          case columns =>
            // Transposing needs columns of equal length. Columns of lengths 2 and 3 are rejected
            // here rather than producing ragged rows.
            if (columns.map(_.size).distinct.size > 1)
              throwExceptionResponse(s"Columns of different lengths in literal $literal")
            columns.transpose
        }
    Literal(sig, rows, anns)
  }

  // ---- Expressions: Surface to protobuf ----------------------

  def convert(expr: Surface.Expr): MeasureExpr = {
    import MeasureProtocol.{AbsExpr, AggExpr, AppExpr, CastExpr, CompositeExpr, DeltaExpr,
      DemoteExpr, DiceExpr, DifferenceExpr, DropExpr, FilterExpr, Comparison, MetricExpr, OpExpr,
      OverrideExpr, ParamExpr, PrevExpr, PromoteExpr, RelabelExpr, SplitExpr, VarExpr, WidenExpr,
      Annotation}
    import MeasureExpr.Kind

    // One builder is shared by every branch. The match sets its kind and payload, and the
    // annotation loop after the match adds to the same builder.
    val builder = MeasureExpr.newBuilder

    // Converts each operand in order. The result becomes a Java Iterable through the
    // JavaConversions implicits, which is what the addAll methods accept.
    def exprs(es: Seq[Surface.Expr]): java.lang.Iterable[MeasureExpr] = es.map(convert)

    expr match {
      case Abstraction(interFormals, exprFormals, body, _) =>
        val abs = AbsExpr.newBuilder.setBody(convert(body))
        interFormals.foreach { formal =>
          val arg = AbsExpr.InterArgument.newBuilder.setName(formal.name.text)
          formal.default.foreach(inter => arg.setInter(convert(inter)))
          abs.addInterArg(arg)
        }
        exprFormals.foreach { formal =>
          val arg = AbsExpr.ExprArgument.newBuilder.setName(formal.name.text)
          formal.default.foreach(e => arg.setExpr(convert(e)))
          abs.addExprArg(arg)
        }
        builder.setKind(Kind.ABSTRACTION).setAbstraction(abs)

      case Aggregation(method, e, groupings, _) =>
        // Both aggregation forms use the AGGREGATION kind. This one writes groupings and no
        // intersection, and the reader tells the two apart by hasInter.
        builder.setKind(Kind.AGGREGATION).setAggregation(
          AggExpr.newBuilder
            .setMethod(convertMethod(method))
            .setExpr(convert(e))
            .addAllGrouping(groupings.map(convertGrouping)))

      case AggregationAtInter(method, e, inter, _) =>
        // Writes the intersection and no groupings. Reading sees hasInter and rebuilds an
        // AggregationAtInter.
        builder.setKind(Kind.AGGREGATION).setAggregation(
          AggExpr.newBuilder
            .setMethod(convertMethod(method))
            .setExpr(convert(e))
            .setInter(convert(inter)))

      case Application(fun, interActuals, exprActuals, _) =>
        val app = AppExpr.newBuilder.setAbstraction(convert(fun))
        // Actual names are written only when present. Reading turns an unset name back into None
        // through optName.
        interActuals.foreach { actual =>
          val arg = AppExpr.InterArgument.newBuilder.setInter(convert(actual.content))
          actual.name.foreach(n => arg.setName(n.text))
          app.addInterArg(arg)
        }
        exprActuals.foreach { actual =>
          val arg = AppExpr.ExprArgument.newBuilder.setExpr(convert(actual.content))
          actual.name.foreach(n => arg.setName(n.text))
          app.addExprArg(arg)
        }
        builder.setKind(Kind.APPLICATION).setApplication(app)

      case Attribute(qlevel, name, _) =>
        builder.setKind(Kind.ATTRIBUTE).setAttribute(convertAttribute(qlevel, name))

      case Cast(e, typ, _) =>
        builder.setKind(Kind.CAST).setCast(
          CastExpr.newBuilder.setExpr(convert(e)).setType(convert(typ)))

      case Composite(op, es, _) =>
        val kind = op match {
          case Composite.Union => CompositeExpr.Kind.UNION
          case Composite.Intersection => CompositeExpr.Kind.INTERSECTION
        }
        builder.setKind(Kind.COMPOSITE).setComposite(
          CompositeExpr.newBuilder.setKind(kind).addAllExpr(exprs(es)))

      // Only assertions can be written, because the message has no field for the kind of delta.
      case Delta(Delta.Assertions, e, _) =>
        builder.setKind(Kind.DELTA).setDelta(DeltaExpr.newBuilder.setExpr(convert(e)))

      case Delta(delta, _, _) =>
        throwExceptionResponse(s"The $delta of an expression have no protobuf form: $expr")

      case Demote(e, label, _) =>
        builder.setKind(Kind.DEMOTE).setDemote(
          DemoteExpr.newBuilder.setExpr(convert(e)).setLabel(label.text))

      case Dice(e, dicers, disj, _) =>
        val dice = DiceExpr.newBuilder.setExpr(convert(e)).addAllDicer(exprs(dicers))
        // The disjunction flag is written only for a disjunction. A conjunctive dice leaves the
        // field unset, which reads back as false.
        if (disj) dice.setIsDisjunction(true)
        builder.setKind(Kind.DICE).setDice(dice)

      case Difference(left, right, _) =>
        builder.setKind(Kind.DIFFERENCE).setDifference(
          DifferenceExpr.newBuilder.setLeft(convert(left)).setRight(convert(right)))

      case Drop(e, _) =>
        builder.setKind(Kind.DROP).setDrop(DropExpr.newBuilder.setExpr(convert(e)))

      case Filter(e, comps, disj, _) =>
        val filter = FilterExpr.newBuilder.setExpr(convert(e))
        comps.foreach(comp =>
          filter.addComparison(
            Comparison.newBuilder.setOp(convert(comp.op)).setExpr(convert(comp.expr))))
        if (disj) filter.setIsDisjunction(true)
        builder.setKind(Kind.FILTER).setFilter(filter)

      case Literal(sig, rows, _) =>
        builder.setKind(Kind.LITERAL).setLiteral(convertLiteral(sig, rows))

      case Metric(name, _) =>
        builder.setKind(Kind.METRIC).setMetric(MetricExpr.newBuilder.setName(name.text))

      case AnonMetric(metric, _) =>
        // An anonymous metric is written inline without a name, using the metric overload with
        // None.
        builder.setKind(Kind.METRIC).setMetric(MetricExpr.newBuilder.setMetric(convert(None, metric)))

      case ParamMetric(name, _, _, _) =>
        throwExceptionResponse(s"The parameterized metric $name has no protobuf form")

      case OpApply(op, es, _) =>
        builder.setKind(Kind.OP).setOp(
          OpExpr.newBuilder.setOp(convert(op)).addAllExpr(exprs(es)))

      case Override(es, _) =>
        builder.setKind(Kind.OVERRIDE).setOverride(OverrideExpr.newBuilder.addAllExpr(exprs(es)))

      case Param(name, sig, _) =>
        builder.setKind(Kind.PARAM).setParam(
          ParamExpr.newBuilder.setName(name.text).setSignature(convert(sig)))

      case Prev(e, _) =>
        builder.setKind(Kind.PREV).setPrev(PrevExpr.newBuilder.setExpr(convert(e)))

      case Promote(e, optLabel, _) =>
        // The label is written only when the Promote has one.
        val promote = PromoteExpr.newBuilder.setExpr(convert(e))
        optLabel.foreach(label => promote.setLabel(label.text))
        builder.setKind(Kind.PROMOTE).setPromote(promote)

      case Relabel(map, e, _) =>
        builder.setKind(Kind.RELABEL).setRelabel(
          RelabelExpr.newBuilder.setExpr(convert(e)).addAllMap(
            map.toSeq.map { case (source, target) => labelMap(source, target) }))

      case Split(map, e, _) =>
        builder.setKind(Kind.SPLIT).setSplit(
          SplitExpr.newBuilder.setExpr(convert(e)).addAllMap(
            map.toSeq.flatMap { case (source, targets) => targets.map(labelMap(source, _)) }))

      case Variable(name, _) =>
        builder.setKind(Kind.VARIABLE).setVariable(VarExpr.newBuilder.setName(name.text))

      case Widen(e, inter, _) =>
        builder.setKind(Kind.WIDEN).setWiden(
          WidenExpr.newBuilder.setExpr(convert(e)).setInter(convert(inter)))
    }

    // The region goes to its own field; the other annotations keep their order.
    expr.annotations.map.foreach {
      // The region is recognized only under the region name and only as a Region value. It goes to
      // the region field, not to the annotation list.
      case (name, region: Region) if name == Names.region =>
        builder.setRegion(region.toProtoBuf)
      // A sequence is written only when it is non-empty and all of its members are constants.
      // convertCol cannot type an empty column and has no column for other values.
      case (name, values: Seq[_]) if values.nonEmpty && values.forall(_.isInstanceOf[Constant]) =>
        builder.addAnnotation(
          Annotation.newBuilder
            .setName(name.text)
            .setValues(convertCol(values.map(_.asInstanceOf[Constant]))))
      // A lone constant is written as a one-value column. Reading gives it back as a List of that
      // one constant, not as the bare constant.
      case (name, constant: Constant) =>
        builder.addAnnotation(
          Annotation.newBuilder.setName(name.text).setValues(convertCol(List(constant))))
      // Annotations of any other shape are left out of the message, with no error.
      case _ =>
    }

    builder.build
  }

  /**
   * One source-to-target label pair. Both relabel and split are written as lists of these.
   */
  private def labelMap(source: Name, target: Name): MeasureProtocol.LabelMap =
    MeasureProtocol.LabelMap.newBuilder.setSource(source.text).setTarget(target.text).build

  /**
   * Shared by attribute expressions and attribute update targets, so both write the qualified
   * level and attribute name the same way.
   */
  private def convertAttribute(qlevel: QualifiedLevel, name: Name): MeasureProtocol.AttributeExpr =
    MeasureProtocol.AttributeExpr.newBuilder
      .setQualifiedLevel(convert(qlevel))
      .setAttribute(name.text)
      .build

  /**
  Columns are written for the levels and then the value of each row; a literal without rows has
  no columns, and the single empty row of the top intersection is the TOP_SINGLETON literal.
  */
  private def convertLiteral(sig: BaseSignature, rows: List[List[Constant]])
      : MeasureProtocol.LiteralExpr = {
    val literal = MeasureProtocol.LiteralExpr.newBuilder.setSignature(convert(sig))
    rows match {
      // The one empty row of the top intersection becomes the top-singleton kind, with no columns.
      case List(Nil) =>
        literal.setKind(MeasureProtocol.LiteralExpr.Kind.TOP_SINGLETON)
      // No rows means no columns and no kind set. The reader then finds no columns and gives an
      // empty literal.
      case Nil =>
      case _ =>
        // Rows must all have the same length, key cells plus value, for the transpose into
        // columns.
        if (rows.map(_.size).distinct.size > 1)
          throwExceptionResponse(s"Rows of different lengths in literal $rows")
        // Rows become columns. For example, rows [1, 10] and [2, 20] become columns [1, 2] and
        // [10, 20], and each column's type is taken from its first constant.
        rows.transpose.foreach(column => literal.addColumn(convertCol(column)))
    }
    literal.build
  }

  // ---- Intersections, levels and signatures ------------------

  def convert(inter: MeasureProtocol.Intersection)(implicit state: IdentState): Surface.Intersection =
    // The fields are tried in a fixed order: variable, composite, expression, restriction. A
    // message with none of these is read as a literal intersection of its qualified levels, and
    // that list may be empty.
    if (inter.hasVariable)
      VariableIntersection(Name.of(inter.getVariable))
    else if (inter.hasComposite) {
      val comp = inter.getComposite
      val kind = comp.getKind match {
        case MeasureProtocol.CompositeIntersection.Kind.JOIN => CompositeIntersection.Join
        case MeasureProtocol.CompositeIntersection.Kind.MEET => CompositeIntersection.Meet
      }
      // Nested intersections are converted with the same state, so their levels resolve alike.
      CompositeIntersection(kind, comp.getInterList.toList.map(i => convert(i)(state)))
    }
    else if (inter.hasExpr)
      ExprIntersection(convert(inter.getExpr)(state))
    else if (inter.hasRestriction)
      throwExceptionResponse(s"Restricted intersections are not supported: $inter")
    else
      // Each level goes through resolve, so intersection levels may omit their dimension.
      LiteralIntersection(inter.getQualifiedLevelList.toVector.map(resolve))

  def convert(inter: Surface.Intersection): MeasureProtocol.Intersection = {
    val builder = MeasureProtocol.Intersection.newBuilder
    inter match {
      case LiteralIntersection(levels) =>
        builder.addAllQualifiedLevel(levels.map(convert))
      case VariableIntersection(name) =>
        builder.setVariable(name.text)
      case CompositeIntersection(op, inters) =>
        val kind = op match {
          case CompositeIntersection.Join => MeasureProtocol.CompositeIntersection.Kind.JOIN
          case CompositeIntersection.Meet => MeasureProtocol.CompositeIntersection.Kind.MEET
        }
        builder.setComposite(
          MeasureProtocol.CompositeIntersection.newBuilder
            .setKind(kind)
            .addAllInter(inters.map(convert)))
      case ExprIntersection(expr) =>
        // An expression intersection writes its expression through the Surface-to-protobuf
        // conversion above.
        builder.setExpr(convert(expr))
      case RestrictionIntersection(_, _) =>
        throwExceptionResponse(s"The restricted intersection $inter has no protobuf form")
    }
    builder.build
  }

  /**
  A level with its dimension; a level named without one is looked up among the dimensions of the
  identifier state, where its name must be unique.
  */
  private def resolve(qlevel: MeasureProtocol.QualifiedLevel)(implicit state: IdentState)
      : QualifiedLevel =
    // A level that names its dimension is converted as is, with no lookup in the state.
    if (qlevel.hasDimension)
      convert(qlevel)
    else {
      val levelName = Name.of(qlevel.getLevel)
      // Collects the dimensions whose levels include this name. Exactly one must match; none or
      // several is an error listing the matches.
      state.dims.filter(_.levels.contains(levelName)).toList match {
        case List(dim) =>
          // The found dimension is filled into a copy of the message before converting. So a level
          // without a label gets that dimension's name as its label, through effectiveLabel.
          convert(qlevel.toBuilder.setDimension(dim.name.text).build)
        case dims =>
          throwExceptionResponse(
            s"Level $levelName does not name a level of exactly one dimension, " +
              s"but of ${dims.map(_.name).mkString("{", ", ", "}")}")
      }
    }

  def convert(qlevel: MeasureProtocol.QualifiedLevel): QualifiedLevel =
    // The hierarchy is optional. The label comes from effectiveLabel, so it falls back on the
    // dimension's name.
    QualifiedLevel(
      effectiveLabel(qlevel),
      Name.of(qlevel.getDimension),
      optName(qlevel.hasHierarchy, qlevel.getHierarchy),
      Name.of(qlevel.getLevel))

  def convert(qlevel: QualifiedLevel): MeasureProtocol.QualifiedLevel = {
    // The label is always written, so reading never needs the dimension fallback for levels that
    // this side produced.
    val builder = MeasureProtocol.QualifiedLevel.newBuilder
      .setLabel(qlevel.label.text)
      .setDimension(qlevel.dim.text)
      .setLevel(qlevel.level.text)
    qlevel.optHier.foreach(hier => builder.setHierarchy(hier.text))
    builder.build
  }

  /**
  The label of a level: its own, or else its dimension's name.
  */
  def effectiveLabel(qlevel: MeasureProtocol.QualifiedLevel): Name =
    Name.of(if (qlevel.hasLabel) qlevel.getLabel else qlevel.getDimension)

  /**
  The label a grouping aggregates: its own, or else its dimension's name.
  */
  def effectiveLabel(grouping: MeasureProtocol.AggExpr.Grouping): Name =
    Name.of(if (grouping.hasLabel) grouping.getLabel else grouping.getDimension)

  def convert(typ: MeasureProtocol.Type): Types.T =
    semantic.ProtobufConversion.convert(typ)

  def convert(typ: Types.T): MeasureProtocol.Type =
    semantic.ProtobufConversion.convert(typ)

  /**
   * Only SET gives a set type. Every other kind, including SINGLETON, gives a single type.
   */
  private def convert(valueType: MeasureProtocol.ValueType): Types.ValueType =
    valueType.getKind match {
      case MeasureProtocol.ValueType.Kind.SET => Types.SetType(convert(valueType.getType))
      case _ => Types.SingleType(convert(valueType.getType))
    }

  /**
  The protobuf value type, or None for the position-only type, which has none.
  */
  def convert(valueType: Types.ValueType): Option[MeasureProtocol.ValueType] =
    valueType match {
      case Types.SingleType(typ) =>
        Some(MeasureProtocol.ValueType.newBuilder
          .setKind(MeasureProtocol.ValueType.Kind.SINGLETON).setType(convert(typ)).build)
      case Types.SetType(typ) =>
        Some(MeasureProtocol.ValueType.newBuilder
          .setKind(MeasureProtocol.ValueType.Kind.SET).setType(convert(typ)).build)
      case Types.PositionType =>
        None
    }

  private def convert(sig: MeasureProtocol.BaseSignature)(implicit state: IdentState): BaseSignature =
    Signature.baseSignature(
      convert(sig.getIntersection)(state),
      if (sig.hasType) convert(sig.getType) else Types.PositionType)

  def convert(sig: BaseSignature): MeasureProtocol.BaseSignature = {
    val builder = MeasureProtocol.BaseSignature.newBuilder.setIntersection(convert(sig.inter))
    // convert gives None for the position type, so the type field is then left unset.
    convert(sig.typ).foreach(builder.setType)
    builder.build
  }

  // ---- Operators and comparisons -----------------------------

  private val opKinds: Map[MeasureProtocol.Op.Kind, Name] = {
    import MeasureProtocol.Op.Kind._
    import semantic.OperatorBuiltins.{Names => OpNames}
    // The fixed operator kinds and the built-in operator names they stand for. Any other operator
    // travels as NAMED with its name.
    Map(
      NEGATE -> OpNames.Negate,
      ABS -> OpNames.Abs,
      SQRT -> OpNames.Sqrt,
      LOG -> OpNames.Log,
      TO_UPPER -> OpNames.ToUpper,
      TO_LOWER -> OpNames.ToLower,
      ADD -> OpNames.Add,
      SUBTRACT -> OpNames.Subtract,
      MULTIPLY -> OpNames.Multiply,
      DIVIDE -> OpNames.Divide,
      POW -> OpNames.Pow,
      MOD -> OpNames.Mod)
  }

  /**
   * The inverse table, used when writing an operator to choose its fixed kind by name.
   */
  private val opNames: Map[Name, MeasureProtocol.Op.Kind] = opKinds.map(_.swap)

  private def convert(op: MeasureProtocol.Op): Op =
    // A NAMED operator keeps its given name. Any other kind is looked up in opKinds.
    if (op.getKind == MeasureProtocol.Op.Kind.NAMED) Op(Name.of(op.getName))
    else Op(opKinds(op.getKind))

  private def convert(op: Op): MeasureProtocol.Op =
    // An operator whose name is one of the built-in names is written as its fixed kind. For
    // example, an Op named with OpNames.Add becomes ADD, and any other name becomes NAMED with its
    // text.
    opNames.get(op.name) match {
      case Some(kind) => MeasureProtocol.Op.newBuilder.setKind(kind).build
      case None =>
        MeasureProtocol.Op.newBuilder
          .setKind(MeasureProtocol.Op.Kind.NAMED).setName(op.name.text).build
    }

  private def convert(op: MeasureProtocol.Comparison.Kind): Comparator.T = {
    import MeasureProtocol.Comparison.Kind._
    op match {
      case EQUALS => Comparator.Equals
      case NOT_EQUALS => Comparator.NotEquals
      case LESS_THAN => Comparator.LessThan
      case GREATER_THAN => Comparator.GreaterThan
      case LESS_OR_EQUALS => Comparator.LessOrEquals
      case GREATER_OR_EQUALS => Comparator.GreaterOrEquals
      case MATCH => Comparator.Match
    }
  }

  private def convert(op: Comparator.T): MeasureProtocol.Comparison.Kind = {
    import MeasureProtocol.Comparison.Kind._
    op match {
      case Comparator.Equals => EQUALS
      case Comparator.NotEquals => NOT_EQUALS
      case Comparator.LessThan => LESS_THAN
      case Comparator.GreaterThan => GREATER_THAN
      case Comparator.LessOrEquals => LESS_OR_EQUALS
      case Comparator.GreaterOrEquals => GREATER_OR_EQUALS
      case Comparator.Match => MATCH
    }
  }

  // ---- Aggregation methods and groupings ---------------------

  private val primitives: Map[MeasureProtocol.AggExpr.Method.Primitive, Aggregation.Method.T] = {
    import MeasureProtocol.AggExpr.Method.Primitive._
    import Aggregation.Method
    // Primitive aggregation methods known to the message form. Methods outside this table cannot
    // be written as a primitive.
    Map(
      AMBIG -> Method.Ambig,
      AVERAGE -> Method.Average,
      COLLECT -> Method.Collect,
      COUNT -> Method.Count,
      COUNT_DISTINCT -> Method.CountDistinct,
      HISTOGRAM -> Method.Histogram,
      MAX -> Method.Max,
      MIN -> Method.Min,
      MODE -> Method.Mode,
      SORT -> Method.Sort,
      TOTAL -> Method.Total)
  }

  /**
   * Inverse of the primitive table, for writing methods and composite components.
   */
  private val primitiveOf: Map[Aggregation.Method.T, MeasureProtocol.AggExpr.Method.Primitive] =
    primitives.map(_.swap)

  def convert(method: MeasureProtocol.AggExpr.Method): Aggregation.Method.T = {
    import Aggregation.Method
    // The fields are checked in order: header-sort level, composite components, then the
    // primitive. A message with none of them is an error.
    if (method.hasHeaderSortLevel)
      Method.HeaderSort(convert(method.getHeaderSortLevel))
    else if (method.getCompositeCount > 0)
      // Each composite component takes its dimension field as its first name and maps its
      // primitive through the same table as a plain primitive method.
      Method.Composite(method.getCompositeList.toList.map(comp =>
        Method.CompositeComponent(Name.of(comp.getDimension), None, primitives(comp.getPrimitive))))
    else if (method.hasPrimitive)
      primitives(method.getPrimitive)
    else
      throwExceptionResponse(s"Aggregation method without fields: $method")
  }

  def convertMethod(method: Aggregation.Method.T): MeasureProtocol.AggExpr.Method = {
    import Aggregation.Method
    val builder = MeasureProtocol.AggExpr.Method.newBuilder
    method match {
      case Method.HeaderSort(qlevel) =>
        builder.setHeaderSortLevel(convert(qlevel))
      case Method.Composite(components) =>
        // Each component's first name is written into the dimension field, which reading puts back
        // in the same place. A component whose method has no primitive is an error.
        components.foreach(comp =>
          builder.addComposite(
            MeasureProtocol.AggExpr.Method.Composite.newBuilder
              .setDimension(comp.label.text)
              .setPrimitive(primitiveOf.getOrElse(comp.method,
                throwExceptionResponse(s"The method ${comp.method} has no protobuf form")))))
      case m =>
        // Every remaining method must be in the primitive table. A header-sort or composite method
        // was handled above, and any other method raises an exception response.
        builder.setPrimitive(primitiveOf.getOrElse(m,
          throwExceptionResponse(s"The aggregation method $m has no protobuf form")))
    }
    builder.build
  }

  private def convert(grouping: MeasureProtocol.AggExpr.Grouping): Aggregation.Grouping.T = {
    import MeasureProtocol.AggExpr.Grouping.Kind._
    // ALL and MAP groupings take their label from effectiveLabel, so the dimension's name stands
    // in when no label is set. SLIDE names a multi-dimensional map.
    grouping.getKind match {
      case ALL =>
        Aggregation.Grouping.All(effectiveLabel(grouping))
      case MAP =>
        Aggregation.Grouping.Map(effectiveLabel(grouping),
          optName(grouping.hasHierarchy, grouping.getHierarchy), Name.of(grouping.getLevel))
      case SLIDE =>
        Aggregation.Grouping.Slide(Name.of(grouping.getMultiDimMap))
    }
  }

  /**
  Groupings are written with their label; the dimension of a mapped level is the one of its label
  in the aggregated expression.
  */
  def convertGrouping(grouping: Aggregation.Grouping.T): MeasureProtocol.AggExpr.Grouping = {
    import MeasureProtocol.AggExpr.Grouping.Kind
    val builder = MeasureProtocol.AggExpr.Grouping.newBuilder
    grouping match {
      case Aggregation.Grouping.All(label) =>
        // Only the label is written, not a dimension. Reading uses the label directly because
        // hasLabel is then true.
        builder.setKind(Kind.ALL).setLabel(label.text)
      case Aggregation.Grouping.Map(label, optHier, level) =>
        builder.setKind(Kind.MAP).setLabel(label.text).setLevel(level.text)
        // The hierarchy is written only when the grouping names one.
        optHier.foreach(hier => builder.setHierarchy(hier.text))
      case Aggregation.Grouping.Slide(mapping) =>
        builder.setKind(Kind.SLIDE).setMultiDimMap(mapping.text)
    }
    builder.build
  }

  // ---- Columns of constants ----------------------------------

  def convert(column: Column): List[Constant] =
    // The column fields are tried in order: bool, int, float, string, decimal. Boxed Java values
    // are unboxed into the matching constants.
    if (column.hasBoolColumn)
      column.getBoolColumn.getValueList.toList.map(v => BoolConstant(v.booleanValue))
    else if (column.hasIntColumn)
      column.getIntColumn.getValueList.toList.map(v => IntConstant(v.longValue))
    else if (column.hasFloatColumn)
      column.getFloatColumn.getValueList.toList.map(v => FloatConstant(v.doubleValue))
    else if (column.hasStringColumn)
      column.getStringColumn.getValueList.toList.map(StringConstant(_))
    else if (column.hasDecimalColumn) {
      val col = column.getDecimalColumn
      // Decimals come as strings, or as parallel lists of sign, integral and fraction digits.
      if (col.getValueCount > 0)
        // When the string list has values, the parallel digit lists are not read.
        col.getValueList.toList.map(v => DecimalConstant(BigDecimal(v)))
      else
        (0 until col.getNegativeCount).toList.map(i =>
          DecimalConstant(BigDecimal(com.dalbelix.connect.Conversions.convert(
            col.getNegative(i), col.getIntegralDigit(i), col.getFractionDigit(i)))))
    }
    else
      // A column with none of the typed fields set has no constants and is an error.
      throwExceptionResponse(s"Column without values: $column")

  /**
  A column of constants of one type, which the first constant gives.
  */
  def convertCol(values: Seq[Constant]): Column = {
    val builder = Column.newBuilder
    values.headOption match {
      case None =>
        throwExceptionResponse("The type of an empty column is not known")
      case Some(_: BoolConstant) =>
        builder.setBoolColumn(MeasureProtocol.BoolColumn.newBuilder.addAllValue(
          values.map { case BoolConstant(b) => java.lang.Boolean.valueOf(b) }))
      case Some(_: IntConstant) =>
        builder.setIntColumn(MeasureProtocol.IntColumn.newBuilder.addAllValue(
          values.map { case IntConstant(i) => java.lang.Long.valueOf(i) }))
      case Some(_: FloatConstant) =>
        builder.setFloatColumn(MeasureProtocol.FloatColumn.newBuilder.addAllValue(
          values.map { case FloatConstant(f) => java.lang.Double.valueOf(f) }))
      case Some(_: StringConstant) =>
        builder.setStringColumn(MeasureProtocol.StringColumn.newBuilder.addAllValue(
          values.map { case StringConstant(s) => s }))
      case Some(_: DecimalConstant) =>
        // Decimals are written as plain strings, without exponent notation. Reading takes them
        // back through the string branch of the decimal column.
        builder.setDecimalColumn(MeasureProtocol.DecimalColumn.newBuilder.addAllValue(
          values.map { case DecimalConstant(d) => d.bigDecimal.toPlainString }))
      case Some(c) =>
        throwExceptionResponse(s"Constant $c has no column type")
    }
    builder.build
  }

  // ---- Metrics, locks and inverses ---------------------------

  def convert(metric: MeasureProtocol.Metric, state: IdentState): MetricAnon = {
    // Only the base signature inside the signature message is read.
    val optSig =
      if (metric.hasSignature) Some(convert(metric.getSignature.getBaseSignature)(state))
      else None

    // Exactly one implementation is used, tried in order: predicate, expression, dialogue. A
    // metric with none is an error.
    val impl =
      if (metric.hasPredicate)
        MetricImplPredicate(semantic.ProtobufConversion.convert(metric.getPredicate))
      else if (metric.hasExpr)
        MetricImplExpr(convert(metric.getExpr.getMeasureExpr)(state))
      else if (metric.hasDialogue) {
        val dialogue = metric.getDialogue
        val param = dialogue.getParam
        // A dialogue carries one parameter. Reading gives a set holding just that parameter, with
        // empty annotations.
        MetricImplDialogue(
          Set(Param(Name.of(param.getName), convert(param.getSignature)(state), Annotations.empty)),
          Name.of(dialogue.getResponsePred),
          Name.of(dialogue.getBlock))
      }
      else
        throwExceptionResponse(s"Metric ${metric.getName} has no implementation")

    // Only the default aggregation method and the generate-inverses flag come from the message,
    // and each is set only when its field is present.
    val aux = MetricAux(
      if (metric.hasAggMethod) Some(convert(metric.getAggMethod)) else None,
      None,
      None,
      if (metric.hasGenerateInverses) Some(metric.getGenerateInverses) else None)

    MetricAnon(optSig, impl, aux)
  }

  def convert(optName: Option[Name], metric: MetricAnon): MeasureProtocol.Metric = {
    val builder = MeasureProtocol.Metric.newBuilder
    optName.foreach(name => builder.setName(name.text))

    metric.optSig.foreach {
      case sig: BaseSignature =>
        builder.setSignature(
          MeasureProtocol.Signature.newBuilder
            .setKind(MeasureProtocol.Signature.Kind.BASE)
            .setBaseSignature(convert(sig)))
    }

    metric.impl match {
      case MetricImplPredicate(pred) =>
        builder.setPredicate(semantic.ProtobufConversion.convert(pred))
      case MetricImplExpr(expr) =>
        builder.setExpr(MeasureProtocol.ExprMetric.newBuilder.setMeasureExpr(convert(expr)))
      case MetricImplDialogue(params, response, block) =>
        val dialogue = MeasureProtocol.Dialogue.newBuilder
          .setResponsePred(response.text)
          .setBlock(block.text)
        // Only one parameter of the set is written, the one headOption yields. This matches the
        // single parameter field that reading expects.
        params.headOption.foreach(param =>
          dialogue.setParam(convert(param: Surface.Expr).getParam))
        builder.setDialogue(dialogue)
    }

    metric.aux.defaultAggregation.foreach(method => builder.setAggMethod(convertMethod(method)))
    metric.aux.generateInverses.foreach(builder.setGenerateInverses)

    builder.build
  }

  /**
   * A metric lock: the locked metric's name and the expression that it is locked at, converted
   * with the given state.
   */
  def convert(lock: MeasureProtocol.MetricLock, state: IdentState): (Name, Surface.Expr) =
    (Name.of(lock.getMetric), convert(lock.getExpr)(state))

  /**
  The lock keyed by its label (the dimension's name when it has none) and its dimension.
  */
  def convert(lock: MeasureProtocol.DimensionLock, state: IdentState)
      : ((Name, Name), Surface.Expr) = {
    val dim = Name.of(lock.getDimension)
    val label = if (lock.hasLabel) Name.of(lock.getLabel) else dim
    ((label, dim), convert(lock.getExpr)(state))
  }

  // ---- Updates -----------------------------------------------

  def convertSpread(spread: MeasureProtocol.SpreadKind, state: IdentState): UpdateLang.SpreadKind.T = {
    import MeasureProtocol.SpreadKind.Primitive._
    import UpdateLang.SpreadKind
    spread.getPrimitive match {
      case EVEN => SpreadKind.Even
      case DELTA => SpreadKind.Delta
      case RATIO => SpreadKind.Ratio
      case REPLICATE => SpreadKind.Replicate
      case EVEN_FLOAT => SpreadKind.EvenFloat
      case RATIO_FLOAT => SpreadKind.RatioFloat
    }
  }

  def convert(spread: UpdateLang.SpreadKind.T): MeasureProtocol.SpreadKind = {
    import MeasureProtocol.SpreadKind.Primitive._
    import UpdateLang.SpreadKind
    val primitive = spread match {
      case SpreadKind.Even => EVEN
      case SpreadKind.Delta => DELTA
      case SpreadKind.Ratio => RATIO
      case SpreadKind.Replicate => REPLICATE
      case SpreadKind.EvenFloat => EVEN_FLOAT
      case SpreadKind.RatioFloat => RATIO_FLOAT
      case _ => throwExceptionResponse(s"The spread kind $spread has no protobuf form")
    }
    MeasureProtocol.SpreadKind.newBuilder.setPrimitive(primitive).build
  }

  def convert(kind: UpdateLang.Kind.T): MeasureProtocol.UpdateExpr.Kind =
    kind match {
      case UpdateLang.Kind.Spread => MeasureProtocol.UpdateExpr.Kind.SPREAD
      case UpdateLang.Kind.Remove => MeasureProtocol.UpdateExpr.Kind.REMOVE
    }

  def convert(transform: UpdateLang.Transform): MeasureProtocol.UpdateExpr.Transform = {
    val builder = MeasureProtocol.UpdateExpr.Transform.newBuilder
      .addAllDistribution(transform.distribution.map(convert))
    transform.optSpreadKind.foreach(spread => builder.setSpread(convert(spread)))
    builder.build
  }

  /**
  The update without its input, which a request gives beside it.
  */
  def convert(update: UpdateLang.Update): MeasureProtocol.UpdateExpr = {
    val target = MeasureProtocol.UpdateExpr.Target.newBuilder
    update.target match {
      // Metric targets are written by name, and attribute and level targets by their qualified
      // levels.
      case UpdateLang.Target.Metric(metric) => target.setMetric(metric.text)
      case UpdateLang.Target.Attribute(attr) =>
        target.setAttribute(convertAttribute(attr.qlevel, attr.name))
      case UpdateLang.Target.Level(level) => target.setLevel(convert(level))
      case t => throwExceptionResponse(s"The update target $t has no protobuf form")
    }
    MeasureProtocol.UpdateExpr.newBuilder
      .setTarget(target)
      .setKind(convert(update.kind))
      .addAllTransform(update.transforms.map(convert))
      .build
  }

  /**
   * Rebuilds an update from its request message. The target, kind and transforms come from the
   * update expression, and the input, when present, from the request.
   */
  private def convert(update: MeasureProtocol.UpdateRequest, state: IdentState): UpdateLang.Update = {
    val expr = update.getExpr
    val pTarget = expr.getTarget
    val target =
      // Target fields are tried in order: metric, then attribute. Anything else is read as a level
      // target.
      if (pTarget.hasMetric)
        UpdateLang.Target.Metric(Name.of(pTarget.getMetric))
      else if (pTarget.hasAttribute)
        // An attribute target is built as an attribute expression with empty annotations. Its
        // level is resolved against the state like any other level.
        UpdateLang.Target.Attribute(Attribute(
          resolve(pTarget.getAttribute.getQualifiedLevel)(state),
          Name.of(pTarget.getAttribute.getAttribute), Annotations.empty))
      else
        UpdateLang.Target.Level(resolve(pTarget.getLevel)(state))
    val kind = expr.getKind match {
      case MeasureProtocol.UpdateExpr.Kind.SPREAD => UpdateLang.Kind.Spread
      case MeasureProtocol.UpdateExpr.Kind.REMOVE => UpdateLang.Kind.Remove
    }
    // Each transform keeps its optional spread kind and its distribution levels, which are
    // resolved in order.
    val transforms = expr.getTransformList.toList.map(t =>
      UpdateLang.Transform(
        if (t.hasSpread) Some(convertSpread(t.getSpread, state)) else None,
        t.getDistributionList.toList.map(resolve(_)(state))))

    // An update without input is built with the three-argument constructor.
    if (update.hasInput)
      UpdateLang.Update(target, kind, transforms, convert(update.getInput)(state))
    else
      UpdateLang.Update(target, kind, transforms)
  }

  // ---- Requests ----------------------------------------------

  /**
  The requests that answer a measure service request, and the bindings of its parameters.

  The parameters of the relation bindings are known to every expression of the request.
  Expressions of queries, installs and bindings are desugared and optimized; locks, inverses and
  update inputs are passed on as given. Install requests come first, then queries, updates, the
  model request, the editability request and the admin request.
  */
  def convert(cbRequest: MeasureProtocol.Request, stab: SymbolTable)
      : ProblemResult[(Seq[Request], Request.ParamMap)] =
    // Runs the whole conversion inside a ProblemResult, starting from an empty success, so the
    // core parameter conversion below can be chained with flatMap.
    ProblemSuccess(()).flatMap { _ =>
      // The environment and identifier state are passed explicitly: the package object derives
      // both from the implicit symbol table.
      implicit val symbolTable: SymbolTable = stab
      implicit val logger: Logger = MeasureState.logger
      val env: Environment = stab.getEnvironment

      // The base identifier state comes from the environment alone. Relation parameters are added
      // to it next.
      val envState = IdentState.fromEnvironment(env)
      // Each relation's parameter message is wrapped as a PARAM expression, so the expression
      // conversion supplies its signature. This uses envState, so a relation parameter without a
      // signature must already be known to the environment.
      val relParams = cbRequest.getRelationList.toList.map(rel =>
        convert(MeasureExpr.newBuilder
          .setKind(MeasureExpr.Kind.PARAM).setParam(rel.getParam).build)(envState) match {
          case p: Param => p
          case e => throwExceptionResponse(s"Not a parameter: $e")
        })
      val state: IdentState =
        // Relation parameters are added by name text. One that shares a name with an environment
        // parameter replaces it in the state that every later expression is read with.
        envState.copy(params = envState.params ++ relParams.map(p => p.name.text -> p))

      val optimizer = DesugaringOptimizer(env)
      // Every optimization shares the symbol table's optimizer cache, so an expression seen before
      // is not optimized again.
      def optimize(expr: Surface.Expr): Surface.Expr =
        optimizer.cacheOptimize(expr)(stab.getOptimizerCache)

      def parse(text: String): Surface.Expr =
        // Text expressions are parsed against the full state, including relation parameters, and
        // then converted like a message.
        convert(ParseUtil.parseExprString(text, "Parse error in measure expression")(state))(state)

      for {
        // Relation parameters are converted to core parameters here, and the yield builds the
        // requests from the result.
        coreParams <- ProblemResult.map(relParams, (p: Param) => CoreConversion.convertParam(p))
      } yield {
        val rels: Request.ParamMap =
          // Pairs each core parameter with its relation by position. This is valid because
          // relParams was built from the same relation list in the same order.
          coreParams.zip(cbRequest.getRelationList).map { case (param, rel) =>
            val value = convert(rel.getExpr)(state) match {
              // A literal binding is kept as given. Any other expression is optimized first.
              case literal: Literal => literal
              case expr => optimize(expr)
            }
            (param, value)
          }.toMap

        val installs =
          if (!cbRequest.hasInstallRequest) Seq()
          else {
            val install = cbRequest.getInstallRequest
            val exprs =
              install.getMeasureExprList.toSeq.map(e => convert(e)(state)) ++
                // Installed measure strings are Installer's ';'-ended statements.
                install.getMeasureStrList.toSeq.map(s => parse(s.trim.stripSuffix(";")))
            // All install expressions go into one InstallRequest as a set, after optimization, so
            // duplicates after optimization collapse. Rules are passed on only when present.
            Seq(new InstallRequest(exprs.map(optimize).toSet,
              if (install.hasRules) Some(install.getRules) else None, stab, logger))
          }

        // One QueryRequest per query message. Message expressions come before text expressions,
        // and each key pairs a resolved level with an attribute name.
        val queries = cbRequest.getQueryRequestList.toSeq.map { query =>
          val exprs =
            query.getMeasureList.toSeq.map(e => convert(e)(state)) ++
              query.getMeasureStrList.toSeq.map(parse)
          val keys = query.getKeyList.toSeq.map(key =>
            (resolve(key.getQualifiedLevel)(state), Name.of(key.getAttribute)))
          new QueryRequest(
            if (query.hasReportName) Some(Name.of(query.getReportName)) else None,
            query.getReturnRowNumbers,
            keys,
            exprs.map(optimize),
            MeasureState.useDefaultValues,
            MeasureState.binaryDecimalColumns)
        }

        // The inverses are converted once and shared by the update and editability requests.
        val inverses = semantic.ProtobufConversion.convertInverses(None, cbRequest.getInverseList, state)
        val (editPLocks, fixedPLocks) =
          // A lock without the convertible field, or with it true, is editable. Only an explicit
          // false makes it fixed.
          cbRequest.getMetricLockList.toSeq.partition(l => !l.hasConvertible || l.getConvertible)
        val editLocks = semantic.ProtobufConversion.convertMetricLocks(editPLocks, state)
        val fixedLocks = semantic.ProtobufConversion.convertMetricLocks(fixedPLocks, state)

        val updates =
          // All update messages go into one UpdateRequest, together with the inverses, both lock
          // groups and the dimension locks.
          if (cbRequest.getUpdateRequestCount == 0) Seq()
          else
            Seq(new UpdateRequest(
              cbRequest.getUpdateRequestList.toSeq.map(convert(_, state)),
              inverses,
              editLocks,
              fixedLocks,
              semantic.ProtobufConversion.convertDimensionLocks(cbRequest.getDimensionLockList, state),
              stab,
              logger))

        val models =
          if (cbRequest.hasModelRequest) Seq(new ModelRequest(stab, logger)) else Seq()

        val editabilities =
          if (!cbRequest.hasEditabilityRequest) Seq()
          else {
            val edit = cbRequest.getEditabilityRequest
            // Pairs each metric name with its converted intersection. The set drops repeated
            // pairs.
            def metricInters(mis: Seq[MeasureProtocol.MetricInter]) =
              mis.map(mi => (Name.of(mi.getMetric), convert(mi.getInter)(state))).toSet
            // The editability request gets the editable locks only, not the fixed ones.
            Seq(new EditabilityRequest(
              metricInters(edit.getEditedList),
              metricInters(edit.getVisibleList),
              inverses,
              editLocks,
              stab,
              logger))
          }

        val admins =
          if (!cbRequest.hasAdminRequest) Seq()
          else {
            // Each admin kind in the message maps to one AdminRequest kind.
            val kind = cbRequest.getAdminRequest.getKind match {
              case MeasureProtocol.AdminRequest.Kind.RESTART => AdminRequest.Restart
              case MeasureProtocol.AdminRequest.Kind.CLEAR_CACHED_LOGIC => AdminRequest.ClearCachedLogic
              case MeasureProtocol.AdminRequest.Kind.WORKSPACE => AdminRequest.Workspace
            }
            Seq(new AdminRequest(kind))
          }

        (installs ++ queries ++ updates ++ models ++ editabilities ++ admins, rels)
      }
    }
}
