/*
 * Checks the structure of measure protocol messages: single expressions, models and requests. It
 * needs no model and no parser. Each public validate starts a recursive walk through the check
 * methods. Each check method takes a message and a dotted place string and returns a sequence of
 * problems, and callers concatenate these in field order. Shared helpers tag problems with their
 * place, skip checks on absent fields, and extend the place for repeated fields. Expressions recur
 * through checkExpr and checkVariant and intersections through checkInter, and model and request
 * checks reach both.
 */
package com.dalbelix.bloxweb.measure
package cubiql

import scala.collection.JavaConversions._

import com.google.protobuf.Descriptors.FieldDescriptor
import com.google.protobuf.GeneratedMessage

import MeasureProtocol.{Problem => _, Request => _, _}

/**
  Structural checks of measure protocol messages, before they are converted. The checks look at
  one message at a time and need no model: expression text (str) is not parsed here, and names of
  metrics, dimensions and levels are not resolved.

  Each problem names the place of the offending message (for example
  "query_request[0].measure[1].filter"), so that equal complaints about different places stay
  separate problems in the returned set.
*/
object ProtobufValidation {

  /**
  The annotation names an expression may carry.
  */
  private val annotationNames: Set[String] =
    // checkExpr compares an annotation's name against this set. Any other name is an error, but
    // that annotation's values are still checked.
    Set(Names.defaultValue, Names.functional, Names.inlined).map(_.text)

  /**
   * Entry point for a lone expression, whose problems are placed under the root "expression".
   * Identical problems collapse when the sequence becomes a set.
   */
  def validate(expr: MeasureExpr): Set[Problem] =
    checkExpr(expr, "expression").toSet

  /**
   * Entry point for a model, where every place starts at "model".
   */
  def validate(model: MeasureModel): Set[Problem] =
    checkModel(model).toSet

  /**
   * Entry point for a request, where every place starts at "request". Each part is checked even
   * after an earlier part has failed, so one call reports every problem found.
   */
  def validate(request: MeasureProtocol.Request): Set[Problem] =
    checkRequest(request).toSet

  // ---- Helpers -----------------------------------------------

  private def error(at: String, message: String): Problem =
    // Every problem is filed under the Request category, and the place is appended to the message.
    // For example, error("request.relation[0]", "Missing 'param'") gives "Missing 'param' (at
    // request.relation[0])".
    Problem(Problem.Request, Problem.Error, s"$message (at $at)")

  private def warning(at: String, message: String): Problem =
    // Same form as error, but with Warning severity. Only the deprecated map_pred in
    // checkHierarchy produces one.
    Problem(Problem.Request, Problem.Warning, s"$message (at $at)")

  private def when(cond: Boolean)(problem: => Problem): Seq[Problem] =
    // The problem is passed by name, so its message and any getters it reads are evaluated only
    // when cond holds.
    if (cond) Seq(problem) else Seq()

  /**
  A field that must be present; when it is, its content is checked by check.
  */
  private def required[M](has: Boolean, get: => M, at: String, what: String)
                         (check: M => Seq[Problem]): Seq[Problem] =
    // get is by-name, so the field is read only when has is true. An absent field yields one error
    // at the parent's place, and check is not run.
    if (has) check(get) else Seq(error(at, s"Missing '$what'"))

  private def nonEmptyString(has: Boolean, value: => String, at: String, what: String)
      : Seq[Problem] =
    // Absent and empty are two separate errors. Whitespace-only text passes here, unlike
    // expression strings, which are trimmed before the emptiness test.
    if (!has) Seq(error(at, s"Missing '$what'"))
    else when(value.isEmpty)(error(at, s"The '$what' field must not be an empty string"))

  private def indexed[M](items: Seq[M], at: String, what: String)
                        (check: (M, String) => Seq[Problem]): Seq[Problem] =
    // Builds each element's place from its index. For example, at "request" with what
    // "query_request", the third element gets "request.query_request[2]". An empty list yields no
    // problems.
    items.zipWithIndex.flatMap { case (item, i) => check(item, s"$at.$what[$i]") }

  /**
  The names appearing more than once in names, in order of first appearance.
  */
  private def duplicates(names: Seq[String]): Seq[String] =
    // Quadratic in the list length. Example: a, b, a, c, b gives a, b, because distinct keeps a,
    // b, c in first-appearance order and c occurs only once.
    names.distinct.filter(n => names.count(_ == n) > 1)

  // ---- Expressions -------------------------------------------

  /**
  The variant fields of MeasureExpr, one per kind, named after the kind.
  */
  private val variantFields: Seq[FieldDescriptor] =
    // One descriptor per Kind value, found by lowercasing the enum name, so FILTER maps to the
    // field filter. checkExpr uses this list to find variant fields set besides the one the kind
    // selects.
    MeasureExpr.Kind.values.toSeq.map(kind =>
      MeasureExpr.getDescriptor.findFieldByName(kind.name.toLowerCase))

  /**
   * A textual expression takes precedence over a structured one: when str is present, kind and
   * every variant field go unchecked. Annotations are checked in every case, and their problems
   * follow those of the expression itself.
   */
  private def checkExpr(expr: MeasureExpr, at: String): Seq[Problem] = {
    val annotationProblems =
      indexed(expr.getAnnotationList, at, "annotation") { (ann, annAt) =>
        // An annotation without a name gets only this error; its values are not examined.
        if (!ann.hasName)
          Seq(error(annAt, "Annotation without a name"))
        else
          when(!annotationNames.contains(ann.getName))(
            error(annAt, s"Annotation with an unsupported name '${ann.getName}'")) ++
          required(ann.hasValues, ann.getValues, annAt, "values")(checkColumn(_, s"$annAt.values"))
      }

    val exprProblems =
      if (expr.hasStr)
        // Only emptiness after trimming is tested; the text itself is not parsed.
        when(expr.getStr.trim.isEmpty)(error(at, "A textual measure expression is empty"))
      else if (!expr.hasKind)
        Seq(error(at, "A measure expression has neither a 'kind' nor a 'str' field"))
      else {
        val kind = expr.getKind
        // The field selected by the kind, looked up the same way as in variantFields.
        val expected = MeasureExpr.getDescriptor.findFieldByName(kind.name.toLowerCase)
        // Variant fields set alongside the selected one. For example, a FILTER expression that
        // also sets drop reports "In a FILTER expression, there should be no 'drop' field".
        // Several extras are joined with " or " and the noun becomes "fields".
        val extra = variantFields.filter(f => f != expected && expr.hasField(f)).map(_.getName)

        val extraProblems =
          when(extra.nonEmpty)(error(at,
            s"In a $kind expression, there should be no " +
              extra.map("'" + _ + "'").mkString(" or ") +
              (if (extra.size == 1) " field" else " fields")))

        val variantProblems =
          // A missing variant field ends the check here. checkVariant runs only when the selected
          // field exists, and it receives the place extended by that field's name.
          if (!expr.hasField(expected))
            Seq(error(at, s"For a $kind kind, a '${expected.getName}' field is expected"))
          else
            checkVariant(expr, kind, s"$at.${expected.getName}")

        variantProblems ++ extraProblems
      }

    exprProblems ++ annotationProblems
  }

  private def checkSubExpr(has: Boolean, get: => MeasureExpr, at: String, what: String)
      : Seq[Problem] =
    // The missing-field error sits at the parent's place, while the sub-expression's own problems
    // sit one step deeper, at at.what.
    required(has, get, at, what)(checkExpr(_, s"$at.$what"))

  /**
   * Dispatches on a kind already known to be present. at is the place of the variant message
   * itself, such as expression.filter.
   */
  private def checkVariant(expr: MeasureExpr, kind: MeasureExpr.Kind, at: String): Seq[Problem] = {
    import MeasureExpr.Kind._

    kind match {
      case ABSTRACTION =>
        val abs = expr.getAbstraction
        // Abstraction arguments need a name, but their inter or expr is optional and checked only
        // when present. Application arguments below must carry theirs.
        indexed(abs.getInterArgList, at, "inter_arg") { (arg, argAt) =>
          nonEmptyString(arg.hasName, arg.getName, argAt, "name") ++
            (if (arg.hasInter) checkInter(arg.getInter, s"$argAt.inter") else Seq())
        } ++
        indexed(abs.getExprArgList, at, "expr_arg") { (arg, argAt) =>
          nonEmptyString(arg.hasName, arg.getName, argAt, "name") ++
            (if (arg.hasExpr) checkExpr(arg.getExpr, s"$argAt.expr") else Seq())
        } ++
        checkSubExpr(abs.hasBody, abs.getBody, at, "body")

      case AGGREGATION =>
        checkAggregation(expr.getAggregation, at)

      case APPLICATION =>
        val app = expr.getApplication
        // The abstraction being applied is required, every inter_arg needs an inter, and every
        // expr_arg needs an expr.
        checkSubExpr(app.hasAbstraction, app.getAbstraction, at, "abstraction") ++
        indexed(app.getInterArgList, at, "inter_arg") { (arg, argAt) =>
          required(arg.hasInter, arg.getInter, argAt, "inter")(checkInter(_, s"$argAt.inter"))
        } ++
        indexed(app.getExprArgList, at, "expr_arg") { (arg, argAt) =>
          checkSubExpr(arg.hasExpr, arg.getExpr, argAt, "expr")
        }

      case ATTRIBUTE =>
        val attr = expr.getAttribute
        // Both the qualified level and the attribute name are required, and an empty attribute
        // string is an error of its own.
        required(attr.hasQualifiedLevel, attr.getQualifiedLevel, at, "qualified_level")(
          checkQualifiedLevel(_, s"$at.qualified_level")) ++
        (if (!attr.hasAttribute)
           Seq(error(at, "One of 'attribute' or 'attr' should have been present"))
         else
           when(attr.getAttribute.isEmpty)(error(at,
             "AttributeExpr must have a non-empty string in the attribute field")))

      case CAST =>
        val cast = expr.getCast
        checkSubExpr(cast.hasExpr, cast.getExpr, at, "expr") ++
        required(cast.hasType, cast.getType, at, "type")(checkType(_, s"$at.type"))

      case COMPOSITE =>
        val comp = expr.getComposite
        // A composite needs a kind and at least one sub-expression. With no sub-expressions, the
        // indexed walk adds nothing beyond the count error.
        when(!comp.hasKind)(error(at, "Missing 'kind' in a composite")) ++
        when(comp.getExprCount == 0)(error(at, "Missing sub-expressions in a composite")) ++
        indexed(comp.getExprList, at, "expr")((e, eAt) => checkExpr(e, eAt))

      case DELTA =>
        checkSubExpr(expr.getDelta.hasExpr, expr.getDelta.getExpr, at, "expr")

      case DEMOTE =>
        val demote = expr.getDemote
        checkSubExpr(demote.hasExpr, demote.getExpr, at, "expr") ++
        nonEmptyString(demote.hasLabel, demote.getLabel, at, "label")

      case DICE =>
        val dice = expr.getDice
        // The diced expression is required and at least one dicer must exist. Each dicer is a full
        // expression checked recursively.
        checkSubExpr(dice.hasExpr, dice.getExpr, at, "expr") ++
        when(dice.getDicerCount == 0)(error(at, "There must be at least one dicer")) ++
        indexed(dice.getDicerList, at, "dicer")((e, eAt) => checkExpr(e, eAt))

      case DIFFERENCE =>
        val diff = expr.getDifference
        checkSubExpr(diff.hasLeft, diff.getLeft, at, "left") ++
        checkSubExpr(diff.hasRight, diff.getRight, at, "right")

      case DROP =>
        checkSubExpr(expr.getDrop.hasExpr, expr.getDrop.getExpr, at, "expr")

      case FILTER =>
        val filter = expr.getFilter
        // At least one comparison must exist, and each comparison needs both an operator and an
        // operand expression.
        checkSubExpr(filter.hasExpr, filter.getExpr, at, "expr") ++
        when(filter.getComparisonCount == 0)(error(at, "A filter must have a comparison")) ++
        indexed(filter.getComparisonList, at, "comparison") { (comp, compAt) =>
          when(!comp.hasOp)(error(compAt, "Missing 'op' in a comparison")) ++
          checkSubExpr(comp.hasExpr, comp.getExpr, compAt, "expr")
        }

      case LITERAL =>
        checkLiteral(expr.getLiteral, at)

      case METRIC =>
        val metric = expr.getMetric
        // An embedded metric definition takes precedence: when present, it is checked as a metric
        // and the name is ignored. Otherwise a non-empty name is required.
        if (metric.hasMetric)
          checkMetric(metric.getMetric, s"$at.metric")
        else
          nonEmptyString(metric.hasName, metric.getName, at, "name")

      case OP =>
        val op = expr.getOp
        // The operator is required, but the operand list may be empty.
        required(op.hasOp, op.getOp, at, "op")(checkOp(_, s"$at.op")) ++
        indexed(op.getExprList, at, "expr")((e, eAt) => checkExpr(e, eAt))

      case OVERRIDE =>
        val over = expr.getOverride
        // An override needs at least one sub-expression, and each is checked recursively.
        when(over.getExprCount == 0)(error(at, "Missing sub-expressions in an override")) ++
        indexed(over.getExprList, at, "expr")((e, eAt) => checkExpr(e, eAt))

      case PARAM =>
        checkParam(expr.getParam, at)

      case PREV =>
        checkSubExpr(expr.getPrev.hasExpr, expr.getPrev.getExpr, at, "expr")

      case PROMOTE =>
        checkSubExpr(expr.getPromote.hasExpr, expr.getPromote.getExpr, at, "expr")

      case RELABEL =>
        val relabel = expr.getRelabel
        val maps = relabel.getMapList.toSeq
        checkSubExpr(relabel.hasExpr, relabel.getExpr, at, "expr") ++
        indexed(maps, at, "map")(checkLabelMap) ++
        maps.groupBy(_.getSource).toSeq.sortBy(_._1).flatMap { case (source, entries) =>
          when(entries.map(_.getTarget).distinct.size > 1)(error(at,
            s"Label '$source' is mapped into more than one label"))
        }

      case SPLIT =>
        val split = expr.getSplit
        // Unlike relabel, split maps are not checked for a source mapped to several targets.
        checkSubExpr(split.hasExpr, split.getExpr, at, "expr") ++
        indexed(split.getMapList, at, "map")(checkLabelMap)

      case VARIABLE =>
        nonEmptyString(expr.getVariable.hasName, expr.getVariable.getName, at, "name")

      case WIDEN =>
        val widen = expr.getWiden
        checkSubExpr(widen.hasExpr, widen.getExpr, at, "expr") ++
        required(widen.hasInter, widen.getInter, at, "inter")(checkInter(_, s"$at.inter"))
    }
  }

  /**
   * Its signature matches indexed's check argument, so relabel and split pass it directly.
   */
  private def checkLabelMap(map: LabelMap, at: String): Seq[Problem] =
    nonEmptyString(map.hasSource, map.getSource, at, "source") ++
    nonEmptyString(map.hasTarget, map.getTarget, at, "target")

  /**
   * A NAMED operator needs a non-empty name, and every other kind must not carry a name.
   */
  private def checkOp(op: Op, at: String): Seq[Problem] =
    if (!op.hasKind)
      Seq(error(at, "Missing 'kind' in an operator"))
    else if (op.getKind == Op.Kind.NAMED)
      nonEmptyString(op.hasName, op.getName, at, "name")
    else
      when(op.hasName)(error(at, s"A ${op.getKind} operator must not have a 'name' field"))

  private def checkAggregation(agg: AggExpr, at: String): Seq[Problem] = {
    val groupings = agg.getGroupingList.toSeq

    // Groupings are told apart by their label, or by their dimension when they have none.
    val labels =
      // Groupings with neither label nor dimension are left out here; checkGrouping reports them
      // for the ALL and MAP kinds. Example: grouping 0 labelled t and grouping 1 with no label but
      // dimension t clash on t.
      groupings.filter(g => g.hasLabel || g.hasDimension).map(g =>
        if (g.hasLabel) g.getLabel else g.getDimension)

    // The method and the sub-expression are required. A grouping and an inter exclude each other,
    // yet the inter is still checked when both are present.
    required(agg.hasMethod, agg.getMethod, at, "method")(checkMethod(_, s"$at.method")) ++
    checkSubExpr(agg.hasExpr, agg.getExpr, at, "expr") ++
    indexed(groupings, at, "grouping")(checkGrouping) ++
    duplicates(labels).map(label =>
      error(at, s"Two groupings clash on label/dimension $label")) ++
    when(groupings.nonEmpty && agg.hasInter)(error(at,
      "AggExpr should not have both a grouping and an inter")) ++
    (if (agg.hasInter) checkInter(agg.getInter, s"$at.inter") else Seq())
  }

  private def checkMethod(method: AggExpr.Method, at: String): Seq[Problem] =
    // At least one of primitive, composite entries or header sort level must be set. When none is,
    // there is nothing further to walk, so this is the only error.
    if (!method.hasPrimitive && method.getCompositeCount == 0 && !method.hasHeaderSortLevel)
      Seq(error(at, "There should be fields in an aggregation's method"))
    else
      indexed(method.getCompositeList, at, "composite") { (comp, compAt) =>
        // Each composite entry pairs a non-empty dimension with a required primitive.
        nonEmptyString(comp.hasDimension, comp.getDimension, compAt, "dimension") ++
        when(!comp.hasPrimitive)(error(compAt, "Missing 'primitive' in a composite method"))
      } ++
      (if (method.hasHeaderSortLevel)
         checkQualifiedLevel(method.getHeaderSortLevel, s"$at.header_sort_level")
       else Seq())

  private def checkGrouping(grouping: AggExpr.Grouping, at: String): Seq[Problem] = {
    import AggExpr.Grouping.Kind._

    // The fields a grouping of this kind must not have, reported together as one problem.
    def extraneous(fields: (Boolean, String)*): Seq[Problem] = {
      // Names only the flagged fields that are actually set, joined by " and ". For example, an
      // ALL grouping with both hierarchy and level gives one problem naming both.
      val present = fields.filter(_._1).map("'" + _._2 + "'")
      when(present.nonEmpty)(error(at,
        s"Extraneous ${present.mkString(" and ")} in a ${grouping.getKind} grouping"))
    }

    // ALL and MAP groupings need a label or a dimension to be told apart in checkAggregation;
    // SLIDE groupings do not.
    def labelled: Seq[Problem] =
      when(!grouping.hasLabel && !grouping.hasDimension)(error(at,
        s"A ${grouping.getKind} grouping needs a 'label' or a 'dimension'"))

    // A missing kind stops every further check of the grouping.
    if (!grouping.hasKind)
      Seq(error(at, "Missing 'kind' in a grouping"))
    else grouping.getKind match {
      case ALL =>
        labelled ++
        extraneous((grouping.hasHierarchy, "hierarchy"), (grouping.hasLevel, "level"),
          (grouping.hasMultiDimMap, "multi_dim_map"))
      // MAP requires a level and forbids multi_dim_map, but it allows a hierarchy.
      case MAP =>
        labelled ++
        nonEmptyString(grouping.hasLevel, grouping.getLevel, at, "level") ++
        extraneous((grouping.hasMultiDimMap, "multi_dim_map"))
      // SLIDE is the only kind that requires multi_dim_map, and it forbids hierarchy and level.
      case SLIDE =>
        nonEmptyString(grouping.hasMultiDimMap, grouping.getMultiDimMap, at, "multi_dim_map") ++
        extraneous((grouping.hasHierarchy, "hierarchy"), (grouping.hasLevel, "level"))
    }
  }

  /**
   * Every literal requires a signature. Shape checks depend on the kind and the column list, and
   * each column is then checked on its own.
   */
  private def checkLiteral(literal: LiteralExpr, at: String): Seq[Problem] = {
    val columns = literal.getColumnList.toSeq
    val topSingleton = literal.getKind == LiteralExpr.Kind.TOP_SINGLETON

    val shapeProblems =
      // TOP_SINGLETON literals must have no columns. For other kinds, an empty column list skips
      // every shape check.
      if (topSingleton)
        when(columns.nonEmpty)(error(at, "TOP_SINGLETON LiteralExpr should not contain columns"))
      else if (columns.isEmpty)
        Seq()
      else {
        val sig = literal.getSignature
        // Columns can only be counted against a signature that lists its levels.
        val countProblems =
          if (!literal.hasSignature || !isLevelList(sig.getIntersection))
            Seq()
          else {
            val valueBearing = sig.hasType
            // Expects one column per qualified level, plus one for values when the signature has a
            // type. Example: two levels with a type expect 3 columns, so 2 supplied gives "In
            // value-bearing literal, 2 data columns vs 3 signature columns".
            val expected = sig.getIntersection.getQualifiedLevelCount + (if (valueBearing) 1 else 0)
            when(expected != columns.size)(error(at,
              (if (valueBearing) "In value-bearing" else "In position-only") +
                s" literal, ${columns.size} data columns vs $expected signature columns"))
          }
        // Distinct lengths in column order; for example, lengths 3, 3, 4 give "Columns of
        // different lengths: 3, 4". A column with no typed field counts as length 0 here.
        val lengths = columns.map(columnLength).distinct
        countProblems ++
          when(lengths.size > 1)(error(at, "Columns of different lengths: " + lengths.mkString(", ")))
      }

    required(literal.hasSignature, literal.getSignature, at, "signature")(
      checkBaseSignature(_, s"$at.signature")) ++
    shapeProblems ++
    indexed(columns, at, "column")((col, colAt) => checkColumn(col, colAt))
  }

  /**
  An intersection given as a list of qualified levels (an empty intersection is one).
  */
  private def isLevelList(inter: Intersection): Boolean =
    // True when none of the non-level alternatives is set. Only then can the level count be used
    // to count columns.
    !inter.hasVariable && !inter.hasComposite && !inter.hasExpr && !inter.hasRestriction

  private val columnFields: Seq[FieldDescriptor] =
    // Every field of Column in descriptor order. checkColumn requires exactly one of them to be
    // set.
    Column.getDescriptor.getFields.toSeq

  private def columnLength(column: Column): Int =
    // Measures the first set typed column, in descriptor order, by the number of entries in its
    // repeated value field. A decimal column without value strings is measured by the longest of
    // its negative, integral and fraction lists; for example, 4, 4 and 3 give 4.
    columnFields.find(f => column.hasField(f)).map { f =>
      val typed = column.getField(f).asInstanceOf[GeneratedMessage]
      val values = typed.getDescriptorForType.findFieldByName("value")
      typed match {
        case d: DecimalColumn if d.getValueCount == 0 =>
          Seq(d.getNegativeCount, d.getIntegralDigitCount, d.getFractionDigitCount).max
        case _ => typed.getRepeatedFieldCount(values)
      }
    }.getOrElse(0)

  private def checkColumn(column: Column, at: String): Seq[Problem] = {
    // Exactly one typed field must be set. Zero and several give separate errors, and the latter
    // names the set fields. A decimal column also gets its own checks, reported at this same
    // place.
    val present = columnFields.filter(f => column.hasField(f))
    when(present.isEmpty)(error(at, "A column must have one typed column")) ++
    when(present.size > 1)(error(at,
      "A column must have only one typed column, not " + present.map(_.getName).mkString(", "))) ++
    (if (column.hasDecimalColumn) checkDecimalColumn(column.getDecimalColumn, at) else Seq())
  }

  private def checkDecimalColumn(col: DecimalColumn, at: String): Seq[Problem] = {
    // Decimal values come either as strings or as three parallel lists. Example: list lengths 3, 3
    // and 2 give two distinct lengths and so one error. All three lists empty alongside strings is
    // accepted.
    val parts = Seq(col.getNegativeCount, col.getIntegralDigitCount, col.getFractionDigitCount)
    when(parts.exists(_ > 0) && col.getValueCount > 0)(error(at,
      "A decimal column holds either strings or digit lists, not both")) ++
    when(parts.distinct.size > 1)(error(at,
      "The digit lists of a decimal column have different lengths"))
  }

  private def checkParam(param: ParamExpr, at: String): Seq[Problem] =
    // A parameter needs both a non-empty name and a signature.
    nonEmptyString(param.hasName, param.getName, at, "name") ++
    required(param.hasSignature, param.getSignature, at, "signature")(
      checkBaseSignature(_, s"$at.signature"))

  // ---- Intersections, types and signatures --------------------

  private def checkInter(inter: Intersection, at: String): Seq[Problem] = {
    // Counts which alternative forms are present: levels, variable, composite, expr and
    // restriction. More than one gives a single clash error and nothing inside is checked; none at
    // all is accepted.
    val alternatives =
      Seq(inter.getQualifiedLevelCount > 0, inter.hasVariable, inter.hasComposite,
          inter.hasExpr, inter.hasRestriction).count(identity)

    if (alternatives > 1)
      Seq(error(at, "Clashing alternative fields in an intersection"))
    else
      indexed(inter.getQualifiedLevelList, at, "qualified_level")(checkQualifiedLevel) ++
      (if (inter.hasVariable)
         when(inter.getVariable.isEmpty)(error(at, "An intersection variable must have a name"))
       else Seq()) ++
      (if (inter.hasComposite) {
         val comp = inter.getComposite
         // The missing-kind error sits at the intersection itself, while inner intersections sit
         // under at.composite.inter[i] and recurse through checkInter.
         when(!comp.hasKind)(error(at, "Missing 'kind' in a composite intersection")) ++
         indexed(comp.getInterList, s"$at.composite", "inter")(checkInter)
       } else Seq()) ++
      (if (inter.hasExpr) checkExpr(inter.getExpr, s"$at.expr") else Seq()) ++
      (if (inter.hasRestriction) checkExpr(inter.getRestriction, s"$at.restriction") else Seq())
  }

  private def checkQualifiedLevel(qlevel: QualifiedLevel, at: String): Seq[Problem] =
    // Dimension and level are required and must be non-empty. The label is optional but must not
    // be empty when given.
    nonEmptyString(qlevel.hasDimension, qlevel.getDimension, at, "dimension") ++
    nonEmptyString(qlevel.hasLevel, qlevel.getLevel, at, "level") ++
    (if (qlevel.hasLabel)
       when(qlevel.getLabel.isEmpty)(error(at, "The 'label' field must not be an empty string"))
     else Seq())

  private def checkType(typ: Type, at: String): Seq[Problem] =
    // Same rule as checkOp: only a NAMED type carries a named field, and it must carry a non-empty
    // one.
    if (!typ.hasKind)
      Seq(error(at, "Missing 'kind' in a type"))
    else if (typ.getKind == Type.Kind.NAMED)
      nonEmptyString(typ.hasNamed, typ.getNamed, at, "named")
    else
      when(typ.hasNamed)(error(at, s"A ${typ.getKind} type must not have a 'named' field"))

  /**
   * Intersection and value type are both optional. A value type that is present needs its kind and
   * an inner type, whose problems sit at at.type.type.
   */
  private def checkBaseSignature(sig: BaseSignature, at: String): Seq[Problem] =
    (if (sig.hasIntersection) checkInter(sig.getIntersection, s"$at.intersection") else Seq()) ++
    (if (sig.hasType) {
       val vt = sig.getType
       when(!vt.hasKind)(error(s"$at.type", "Missing 'kind' in a value type")) ++
       required(vt.hasType, vt.getType, s"$at.type", "type")(checkType(_, s"$at.type.type"))
     } else Seq())

  // ---- The model ---------------------------------------------

  private def checkModel(model: MeasureModel): Seq[Problem] = {
    val at = "model"
    val operators = model.getOperatorList.toSeq

    // Duplicate dimension names are reported before the dimensions themselves are checked.
    duplicates(model.getDimensionList.map(_.getName)).map(name =>
      error(at, s"Two dimensions are named '$name'")) ++
    indexed(model.getDimensionList, at, "dimension")(checkDimension) ++
    indexed(model.getMetricList, at, "metric")(checkMetric) ++
    indexed(operators, at, "operator") { (op, opAt) =>
      // Each operator needs a name, a domain whose types are each checked, and a range type.
      nonEmptyString(op.hasName, op.getName, opAt, "name") ++
      indexed(op.getDomainList, opAt, "domain")((t, tAt) => checkType(t, tAt)) ++
      required(op.hasRange, op.getRange, opAt, "range")(checkType(_, s"$opAt.range"))
    } ++
    duplicates(operators.map(op => op.getName + op.getDomainList.map(_.toString).mkString("(", ",", ")")))
      .map(op => error(at,
        s"Operators declared in a model must have distinct name + domain combinations: $op")) ++
    indexed(model.getSlideList, at, "slide") { (slide, slideAt) =>
      nonEmptyString(slide.hasName, slide.getName, slideAt, "name") ++
      indexed(slide.getSourceLevelList, slideAt, "source_level")(checkQualifiedLevel)
    } ++
    indexed(model.getMultiDimLevelMapList, at, "multi_dim_level_map") { (map, mapAt) =>
      // Level maps need a name and a level_map_pred; a source intersection is optional.
      nonEmptyString(map.hasName, map.getName, mapAt, "name") ++
      nonEmptyString(map.hasLevelMapPred, map.getLevelMapPred, mapAt, "level_map_pred") ++
      (if (map.hasSourceInter) checkInter(map.getSourceInter, s"$mapAt.source_inter") else Seq())
    } ++
    indexed(model.getAggregationList, at, "aggregation") { (agg, aggAt) =>
      // Named aggregations need a name and a method, checked as an aggregation expression's method
      // is.
      nonEmptyString(agg.hasName, agg.getName, aggAt, "name") ++
      required(agg.hasMethod, agg.getMethod, aggAt, "method")(checkMethod(_, s"$aggAt.method"))
    } ++
    indexed(model.getSpreadList, at, "spread") { (spread, spreadAt) =>
      // A spread needs the spread field with a primitive set; a missing field or a missing
      // primitive gives the same error.
      nonEmptyString(spread.hasName, spread.getName, spreadAt, "name") ++
      when(!spread.hasSpread || !spread.getSpread.hasPrimitive)(error(spreadAt,
        "A spread definition needs a primitive spread kind"))
    } ++
    indexed(model.getSubstList, at, "subst") { (subst, substAt) =>
      // A substitution needs a pattern (expr or expr_str) and a replacement (replacement_expr or
      // pred). Only the structured expressions are checked further; the text forms are not parsed.
      when(!subst.hasExpr && !subst.hasExprStr)(error(substAt,
        "An expression substitution needs an 'expr' or an 'expr_str'")) ++
      (if (subst.hasExpr) checkExpr(subst.getExpr, s"$substAt.expr") else Seq()) ++
      when(!subst.hasReplacementExpr && !subst.hasPred)(error(substAt,
        "An expression substitution needs a 'replacement_expr' or a 'pred'")) ++
      (if (subst.hasReplacementExpr)
         checkExpr(subst.getReplacementExpr, s"$substAt.replacement_expr")
       else Seq())
    } ++
    indexed(model.getKeyOrderList, at, "key_order")(checkInter) ++
    indexed(model.getMetricLockList, at, "metric_lock")(checkMetricLock) ++
    indexed(model.getDimensionLockList, at, "dimension_lock")(checkDimensionLock) ++
    indexed(model.getTypeList, at, "type") { (typ, typAt) =>
      // Declared types need a non-empty type name, and a backing type is optional.
      nonEmptyString(typ.hasType, typ.getType, typAt, "type") ++
      (if (typ.hasBackingType) checkType(typ.getBackingType, s"$typAt.backing_type") else Seq())
    }
  }

  private def checkDimension(dim: Dimension, at: String): Seq[Problem] = {
    // The level names are gathered once, then reused for the duplicate check and the top_level
    // lookup.
    val levelNames = dim.getLevelList.map(_.getName).toSeq
    val hierarchies = dim.getHierarchyList.toSeq

    // The top_level must name a level, and hierarchy names must be unique. A default hierarchy
    // must name a defined one; without a default, more than one hierarchy is an error.
    nonEmptyString(dim.hasName, dim.getName, at, "name") ++
    duplicates(levelNames).map(name =>
      error(at, s"Two levels of dimension '${dim.getName}' are named '$name'")) ++
    indexed(dim.getLevelList, at, "level") { (level, levelAt) =>
      nonEmptyString(level.hasName, level.getName, levelAt, "name") ++
      (if (level.hasType) checkType(level.getType, s"$levelAt.type") else Seq())
    } ++
    (if (dim.hasTopLevel)
       when(!levelNames.contains(dim.getTopLevel))(error(at,
         s"The top_level '${dim.getTopLevel}' is not among the levels of the dimension"))
     else Seq()) ++
    duplicates(hierarchies.map(_.getName)).map(name =>
      error(at, s"Two hierarchies of dimension '${dim.getName}' are named '$name'")) ++
    indexed(hierarchies, at, "hierarchy")(checkHierarchy) ++
    (if (dim.hasDefaultHierarchy)
       when(!hierarchies.exists(_.getName == dim.getDefaultHierarchy))(error(at,
         s"The default hierarchy '${dim.getDefaultHierarchy}' is not among those defined"))
     else
       when(hierarchies.size > 1)(error(at,
         "The dimension has several hierarchies but no default hierarchy is designated")))
  }

  private def checkHierarchy(hier: Dimension.Hierarchy, at: String): Seq[Problem] = {
    val paths = hier.getPathList.toSeq

    // An empty path list reports only the name check and the missing-path error.
    if (paths.isEmpty)
      nonEmptyString(hier.hasName, hier.getName, at, "name") :+
        error(at, "Missing path in a hierarchy")
    else
      nonEmptyString(hier.hasName, hier.getName, at, "name") ++
      paths.zipWithIndex.flatMap { case (path, i) =>
        val pathAt = s"$at.path[$i]"
        // Either pred or the deprecated map_pred counts as a mapping. Example: with paths [0],
        // [1], [2], levels [0] and [1] need one and [2] must have none; a single path is treated
        // as the top.
        val mapped = path.hasPred || path.hasMapPred
        nonEmptyString(path.hasLevel, path.getLevel, pathAt, "level") ++
        when(path.hasMapPred)(warning(pathAt, "'map_pred' is deprecated; use 'pred'")) ++
        when(path.hasMapPred && path.hasPred)(error(pathAt,
          "A path level in a hierarchy has both 'map_pred' and 'pred'")) ++
        // The last (top) level maps to nothing; every other level maps to the next one.
        (if (i == paths.size - 1)
           when(mapped)(error(pathAt,
             (if (paths.size == 1) "Single path level" else "Last path level") +
               " does not look like a topping level: it has a mapping"))
         else
           when(!mapped)(error(pathAt, "A path level below the top has no mapping 'pred'")))
      }
  }

  private def checkMetric(metric: Metric, at: String): Seq[Problem] = {
    // Exactly one of predicate, expr and dialogue must back the metric. With zero or several, a
    // single error is reported and the contents of the backings are left unchecked.
    val backings = Seq(metric.hasPredicate, metric.hasExpr, metric.hasDialogue).count(identity)

    val implProblems =
      if (backings == 0)
        Seq(error(at, "No alternative for the backing implementation of a metric is present"))
      else if (backings > 1)
        Seq(error(at, "A metric must have only one of 'predicate', 'expr' and 'dialogue'"))
      else
        (if (metric.hasPredicate)
           nonEmptyString(metric.getPredicate.hasName, metric.getPredicate.getName,
             s"$at.predicate", "name") ++
           when(!metric.hasSignature)(error(at, "Missing signature in a Predicate-defined Metric"))
         else Seq()) ++
        (if (metric.hasExpr)
           required(metric.getExpr.hasMeasureExpr, metric.getExpr.getMeasureExpr, s"$at.expr",
             "measure_expr")(checkExpr(_, s"$at.expr.measure_expr"))
         else Seq()) ++
        (if (metric.hasDialogue) {
           // Dialogue metrics need a param, a response_pred, a block and a signature, as predicate
           // metrics need a signature; expression metrics do not.
           val dialogue = metric.getDialogue
           val dAt = s"$at.dialogue"
           required(dialogue.hasParam, dialogue.getParam, dAt, "param")(
             checkParam(_, s"$dAt.param")) ++
           nonEmptyString(dialogue.hasResponsePred, dialogue.getResponsePred, dAt, "response_pred") ++
           nonEmptyString(dialogue.hasBlock, dialogue.getBlock, dAt, "block") ++
           when(!metric.hasSignature)(error(at, "Missing signature in a Dialogue-defined Metric"))
         } else Seq())

    // A signature, when present, must wrap a base_signature, which is then checked.
    val sigProblems =
      if (!metric.hasSignature) Seq()
      else {
        val sig = metric.getSignature
        when(!sig.hasBaseSignature)(error(s"$at.signature", "Missing 'base_signature'")) ++
        (if (sig.hasBaseSignature)
           checkBaseSignature(sig.getBaseSignature, s"$at.signature.base_signature")
         else Seq())
      }

    // agg_method is optional. A named metric lets its inverse groups leave out their metric.
    implProblems ++ sigProblems ++
    (if (metric.hasAggMethod) checkMethod(metric.getAggMethod, s"$at.agg_method") else Seq()) ++
    indexed(metric.getInverseList, at, "inverse")(checkInverseGroup(_, _, metric.hasName))
  }

  /**
  Within a model metric the group may leave out its metric, which is then the enclosing one.
  */
  private def checkInverseGroup(group: InverseGroup, at: String, metricKnown: Boolean)
      : Seq[Problem] = {
    val inverses = group.getInverseList.toSeq
    // When there is no known enclosing metric, an absent or empty group metric is an error. Two
    // inverses for the same target are reported once per target name.
    when(!metricKnown && (!group.hasMetric || group.getMetric.isEmpty))(error(at,
      "An inverse group in a request must specify the metric to which it applies")) ++
    duplicates(inverses.map(_.getMetric)).map(metric => error(at,
      s"There should be only a single inverse for each target metric; '$metric' has several")) ++
    indexed(inverses, at, "inverse") { (inv, invAt) =>
      // Each inverse needs a target metric and an expr or expr_str. Only the structured expr is
      // checked further.
      nonEmptyString(inv.hasMetric, inv.getMetric, invAt, "metric") ++
      when(!inv.hasExpr && !inv.hasExprStr)(error(invAt,
        "An inverse needs an 'expr' or an 'expr_str'")) ++
      (if (inv.hasExpr) checkExpr(inv.getExpr, s"$invAt.expr") else Seq())
    }
  }

  private def checkMetricLock(lock: MetricLock, at: String): Seq[Problem] =
    // A metric lock needs a metric name and an expression.
    nonEmptyString(lock.hasMetric, lock.getMetric, at, "metric") ++
    checkSubExpr(lock.hasExpr, lock.getExpr, at, "expr")

  private def checkDimensionLock(lock: DimensionLock, at: String): Seq[Problem] =
    // A dimension lock is addressed by dimension or label, either one being enough, and it also
    // needs an expression.
    when(!lock.hasDimension && !lock.hasLabel)(error(at,
      "A dimension lock needs a 'dimension' or a 'label'")) ++
    checkSubExpr(lock.hasExpr, lock.getExpr, at, "expr")

  // ---- Requests ----------------------------------------------

  private def checkRequest(request: MeasureProtocol.Request): Seq[Problem] = {
    val at = "request"

    // Everything but the admin request itself and the two flags that go with any request.
    val others =
      // getAllFields lists only the fields that are set, so this holds the other parts actually
      // present. Example: an admin request with a query_request gives "...but the request also has
      // query_request". Names are sorted for a stable message.
      request.getAllFields.keySet.map(_.getName) --
        Set("admin_request", "fault_point", "profile")

    // The clash does not stop the walk: every other part is still checked below, and request-level
    // inverse groups must always name their metric.
    when(request.hasAdminRequest && others.nonEmpty)(error(at,
      "Admin request should come alone, but the request also has " +
        others.toSeq.sorted.mkString(", "))) ++
    (if (request.hasAdminRequest)
       when(!request.getAdminRequest.hasKind)(error(s"$at.admin_request", "Missing 'kind'"))
     else Seq()) ++
    indexed(request.getRelationList, at, "relation") { (rel, relAt) =>
      // Each relation needs both a param and an expression.
      required(rel.hasParam, rel.getParam, relAt, "param")(checkParam(_, s"$relAt.param")) ++
      checkSubExpr(rel.hasExpr, rel.getExpr, relAt, "expr")
    } ++
    indexed(request.getQueryRequestList, at, "query_request")(checkQueryRequest) ++
    (if (request.hasInstallRequest) {
       val install = request.getInstallRequest
       val iAt = s"$at.install_request"
       // Install requests take structured expressions, which are checked fully, and text ones,
       // which must not be blank.
       indexed(install.getMeasureExprList, iAt, "measure_expr")((e, eAt) => checkExpr(e, eAt)) ++
       indexed(install.getMeasureStrList, iAt, "measure_str") { (str, sAt) =>
         when(str.trim.isEmpty)(error(sAt, "A textual measure expression is empty"))
       }
     } else Seq()) ++
    indexed(request.getUpdateRequestList, at, "update_request")(checkUpdateRequest) ++
    indexed(request.getMetricLockList, at, "metric_lock")(checkMetricLock) ++
    indexed(request.getDimensionLockList, at, "dimension_lock")(checkDimensionLock) ++
    indexed(request.getInverseList, at, "inverse")(checkInverseGroup(_, _, false)) ++
    (if (request.hasEditabilityRequest) {
       // Edited and visible entries each pair a metric name with a required intersection.
       val edit = request.getEditabilityRequest
       val eAt = s"$at.editability_request"
       indexed(edit.getEditedList, eAt, "edited")(checkMetricInter) ++
       indexed(edit.getVisibleList, eAt, "visible")(checkMetricInter)
     } else Seq())
  }

  private def checkQueryRequest(query: QueryRequest, at: String): Seq[Problem] =
    // A query may mix structured and textual measures. Each key needs a qualified level and a
    // non-empty attribute.
    indexed(query.getMeasureList, at, "measure")((e, eAt) => checkExpr(e, eAt)) ++
    indexed(query.getMeasureStrList, at, "measure_str") { (str, sAt) =>
      when(str.trim.isEmpty)(error(sAt, "A textual measure expression is empty"))
    } ++
    indexed(query.getKeyList, at, "key") { (key, keyAt) =>
      required(key.hasQualifiedLevel, key.getQualifiedLevel, keyAt, "qualified_level")(
        checkQualifiedLevel(_, s"$keyAt.qualified_level")) ++
      nonEmptyString(key.hasAttribute, key.getAttribute, keyAt, "attribute")
    }

  private def checkUpdateRequest(update: UpdateRequest, at: String): Seq[Problem] =
    // The input and the update expression are both required. Inside the update, kind and target
    // are checked, and transforms only through their distribution levels.
    checkSubExpr(update.hasInput, update.getInput, at, "input") ++
    required(update.hasExpr, update.getExpr, at, "expr") { expr =>
      val eAt = s"$at.expr"
      when(!expr.hasKind)(error(eAt, "Missing 'kind' in an update")) ++
      required(expr.hasTarget, expr.getTarget, eAt, "target") { target =>
        val targets =
          // Exactly one target form is allowed. For example, metric together with level counts 2
          // and is an error, as is an empty target, which counts 0.
          Seq(target.hasMetric, target.hasAttribute, target.hasLevel).count(identity)
        when(targets != 1)(error(s"$eAt.target",
          "An update target needs exactly one of 'metric', 'attribute' and 'level'"))
      } ++
      indexed(expr.getTransformList, eAt, "transform") { (t, tAt) =>
        indexed(t.getDistributionList, tAt, "distribution")(checkQualifiedLevel)
      }
    }

  private def checkMetricInter(mi: MetricInter, at: String): Seq[Problem] =
    // Both a metric name and an intersection are required.
    nonEmptyString(mi.hasMetric, mi.getMetric, at, "metric") ++
    required(mi.hasInter, mi.getInter, at, "inter")(checkInter(_, s"$at.inter"))
}
