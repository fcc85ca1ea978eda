/*
 * Converts protobuf messages for the measure language into its Scala syntax tree by recursive
 * descent through overloaded convert methods. A rule's formulas, a formula's equations and an
 * equation's two sides are each converted in turn, down to expressions and guards, and these two
 * call each other for guarded expressions, existence checks and comparisons. Each message's
 * optional region is turned into Option[Region] and passed in the node's second parameter list.
 * The object holds no state, so calls can come in any order.
 */
package com.dalbelix.bloxweb.measure.lang

import com.dalbelix.ast
import com.dalbelix.bloxweb.measure.Comparator
import com.dalbelix.bloxweb.measure.Region

object ProtobufConversion {

  import com.dalbelix.bloxweb.measure.MeasureLanguage

  import scala.collection.JavaConversions._
  import com.dalbelix.bloxweb.measure.Comparator._
  import com.dalbelix.bloxweb.measure.lang.MeasureLanguage._
  import MeasureLanguage.{ Equation => PbufEquation, Expr => PbufExpr, FunctionExpr =>
    PbufFunction, Formula => PbufFormula, Rule => PbufRule,
    CompGuard => PbufCompGuard, Guard => PbufGuard,
    ConstantExpr => PbufConstantExpr }

  /**
   * Region and name become Some only when the message sets them, so an unset field gives None
   * rather than a default value.
   */
  def convert(rule: PbufRule): Rule = {
    val optRegion =
      if (rule.hasRegion)
        Some(Region.fromProtoBuf(rule.getRegion))
      else
        None

    val optName =
      if (rule.hasName)
        Some(ast.Name.of(rule.getName))
      else
        None

    // JavaConversions lets the Java formula list be mapped directly, and toList then gives an
    // immutable Scala List in the original order.
    Rule(
      optName,
      rule.getFormulaList.map(convert).toList)(
      optRegion)
  }

  def convert(form: PbufFormula): Formula = {
    val optRegion =
      if (form.hasRegion)
        Some(Region.fromProtoBuf(form.getRegion))
      else
        None

    val optName =
      if (form.hasName)
        Some(ast.Name.of(form.getName))
      else
        None

    Formula(
      optName,
      form.getEquationList.map(convert).toList)(
      optRegion)
  }

  /**
   * Both sides of the equation are converted through the expression overload, so each side may
   * hold any expression kind.
   */
  def convert(eqn: PbufEquation): Equation = {
    val optRegion =
      if (eqn.hasRegion)
        Some(Region.fromProtoBuf(eqn.getRegion))
      else
        None

    Equation(convert(eqn.getLeft), convert(eqn.getRight))(optRegion)
  }

  /**
   * Converts each argument in order, giving an empty list when the message has none.
   */
  def convert(args: PbufFunction.Arguments): List[Expr] =
    args.getArgList.map(convert).toList

  def convert(expr: PbufExpr): Expr = {
    val optRegion =
      if (expr.hasRegion)
        Some(Region.fromProtoBuf(expr.getRegion))
      else
        None

    // Enum values not matched here, such as an unset kind, throw a MatchError at runtime.
    expr.getKind match {
      case PbufExpr.Kind.FUNCTION =>
        val function = expr.getFunction

        val optStage =
          if (function.hasStage)
            // Only the stage is lowercased, so a stage of "FINAL" becomes the name "final" while
            // the function name keeps its case.
            Some(ast.Name.of(function.getStage.toLowerCase))
          else
            None

        Function(
          ast.Name.of(function.getName),
          optStage,
          function.getArgsList.map(convert).toList)(
          optRegion)

      case PbufExpr.Kind.GUARDED =>
        val guarded = expr.getGuarded
        Guarded(convert(guarded.getExpr), convert(guarded.getGuard))(optRegion)

      case PbufExpr.Kind.P2P =>
        val p2p = expr.getP2P
        // The P2P argument is passed through as it is, without conversion.
        P2P(ast.Name.of(p2p.getName), p2p.getArg)(optRegion)

      case PbufExpr.Kind.GROUP =>
        Group(convert(expr.getGroup.getExpr))(optRegion)

      case PbufExpr.Kind.TUPLE =>
        Tuple(expr.getTuple.getExprList.map(convert).toList)(optRegion)

      case PbufExpr.Kind.VARIABLE =>
        Variable(ast.Name.of(expr.getVariable.getVariable()))(optRegion)

      case PbufExpr.Kind.CONSTANT =>
        // The constant takes the region of the enclosing expression, because no region is read
        // from the constant message itself.
        convert(expr.getConstant, optRegion)
    }
  }

  /**
   * Picks the constant subclass from the kind tag and reads only the matching field.
   */
  def convert(cnst: PbufConstantExpr, optRegion: Option[Region]): Constant = {
    cnst.getKind match {
      case PbufConstantExpr.Kind.BOOLEAN =>
        BooleanConstant(cnst.getBooleanConstant)(optRegion)

      case PbufConstantExpr.Kind.STRING =>
        StringConstant(cnst.getStringConstant)(optRegion)

      case PbufConstantExpr.Kind.INT =>
        IntConstant(cnst.getIntConstant)(optRegion)

      case PbufConstantExpr.Kind.FLOAT =>
        FloatConstant(cnst.getFloatConstant)(optRegion)

      // For example, a raw value of 12345 becomes the decimal 12.345.
      case PbufConstantExpr.Kind.DECIMAL =>
        // decimal constants arrive scaled by 1000
        DecimalConstant(
          BigDecimal(cnst.getDecimalConstant) / BigDecimal(1000))(
          optRegion)
    }
  }

  /**
   * Maps each of the six protobuf operators one-to-one onto a Comparator value.
   */
  def convert(op: PbufCompGuard.Op): Comparator.T = {
    op match {
      case PbufCompGuard.Op.EQUALS => Equals
      case PbufCompGuard.Op.NOT_EQUALS => NotEquals
      case PbufCompGuard.Op.LESS_THAN => LessThan
      case PbufCompGuard.Op.GREATER_THAN => GreaterThan
      case PbufCompGuard.Op.LESS_OR_EQUALS => LessOrEquals
      case PbufCompGuard.Op.GREATER_OR_EQUALS => GreaterOrEquals
    }
  }

  /**
   * Conjunction and disjunction convert their child guards recursively, keeping their order, and
   * an empty list stays empty.
   */
  def convert(guard: PbufGuard): Guard = {
    val optRegion =
      if (guard.hasRegion)
        Some(Region.fromProtoBuf(guard.getRegion))
      else
        None

    guard.getKind match {
      case PbufGuard.Kind.COMPARISON =>
        val comparison = guard.getComparison
        Comparison(
          convert(comparison.getOp),
          convert(comparison.getLeft),
          convert(comparison.getRight))(
          optRegion)

      case PbufGuard.Kind.CONJUNCTION =>
        Conjunction(
          guard.getConjunction.getGuardList.map(convert).toList)(
          optRegion)

      case PbufGuard.Kind.DISJUNCTION =>
        Disjunction(
          guard.getDisjunction.getGuardList.map(convert).toList)(
          optRegion)

      case PbufGuard.Kind.EXISTS =>
        Exists(convert(guard.getExists.getExpr))(optRegion)

      case PbufGuard.Kind.NEGATION =>
        Not(convert(guard.getNegation.getGuard))(optRegion)

      // A relation guard reads the same fields as a function expression and lowercases its
      // optional stage in the same way.
      case PbufGuard.Kind.RELATION =>
        val function = guard.getRelation

        val optStage =
          if (function.hasStage)
            Some(ast.Name.of(function.getStage.toLowerCase))
          else
            None

        Relation(
          ast.Name.of(function.getName),
          optStage,
          function.getArgsList.map(convert).toList)(
          optRegion)
    }
  }

}
