/*
 * Builds Expr nodes for the measure parser. Negated numeric constants and function-call nodes are
 * each stamped with a Region that runs from the start Location's begin to the end Location's end.
 * A function node has a name, an optional stage and a list of argument groups. The binary, unary
 * and n-ary helpers wrap their arguments in one group, multiArgFunExpr takes prebuilt groups as
 * given, and emptyFunExpr adds no group at all. Overloads that take a plain name pass an empty
 * stage, so no stage is set.
 */
package com.dalbelix.bloxweb.measure.parser

import com.dalbelix.bloxweb.measure.MeasureLanguage._
import com.dalbelix.bloxweb.measure.MeasureCommon.Region
import com.dalbelix.bloxweb.measure.parser.MeasureParser.Location

import com.dalbelix.common.Tuple2
import com.dalbelix.common.Tuples.create

import java.util.List
import java.util.Optional

object MeasureUtil {

  /**
   * Uses only start.begin and end.end, so region(loc, loc) covers exactly loc's own span.
   */
  def region(start:Location, end:Location): Region =
    Region.newBuilder().setStart(start.begin).setEnd(end.end).build()

  /**
   * Turns a parsed constant into its negation and gives it the wider region passed in, which can
   * take in a preceding minus sign.
   */
  def negate(expr:Expr, start:Location, end:Location): Expr = {
    // Rejects anything that is not a constant node holding a constant, by throwing a
    // RuntimeException.
    if (expr.getKind != Expr.Kind.CONSTANT || !expr.hasConstant)
      throw new RuntimeException("Incorrect expression: " + expr)

    val cnst = expr.getConstant

    // Only float, decimal and int constants can be negated; strings or booleans throw.
    if (cnst.getKind != ConstantExpr.Kind.FLOAT &&
        cnst.getKind != ConstantExpr.Kind.DECIMAL &&
        cnst.getKind != ConstantExpr.Kind.INT)
      throw new RuntimeException("Constant not numeric: " + cnst)

    // Copies the constant through its builder so every other field survives and only the numeric
    // value changes sign.
    val newConst = cnst.toBuilder

    // Flips whichever numeric field is present, for example an int constant of 5 becomes -5. If
    // none of the three is set, the copy is left unchanged.
    if (cnst.hasIntConstant) {
      newConst.setIntConstant(cnst.getIntConstant * -1)
    } else if(cnst.hasFloatConstant) {
      newConst.setFloatConstant(cnst.getFloatConstant * -1.0)
    } else if(cnst.hasDecimalConstant) {
      newConst.setDecimalConstant(cnst.getDecimalConstant * -1)
    }

    Expr.newBuilder()
        .setKind(Expr.Kind.CONSTANT)
        .setConstant(newConst)
        .setRegion(region(start, end))
        .build()
  }

  /**
   * Keeps each FunctionExpr.Arguments group as supplied, in order.
   */
  def multiArgFunExpr(name:String, args:List[FunctionExpr.Arguments],
    start: Location, end: Location): Expr = {
    Expr.newBuilder()
        .setKind(Expr.Kind.FUNCTION)
        .setFunction(FunctionExpr.newBuilder().setName(name).addAllArgs(args))
        .setRegion(region(start, end))
        .build()
  }

  /**
   * Sets a stage only when the optional one is present. No argument group is added, unlike
   * naryFunExpr with an empty list, which adds one empty group.
   */
  def emptyFunExpr(stagedName: Tuple2[String, Optional[String]], loc: Location):Expr = {
    val name = stagedName.get1
    val optStage = stagedName.get2
    val builder = FunctionExpr.newBuilder().setName(name)
    if (optStage.isPresent)
      builder.setStage(optStage.get)
    Expr.newBuilder()
        .setKind(Expr.Kind.FUNCTION)
        .setFunction(builder)
        .setRegion(region(loc, loc))
        .build()
  }

  def emptyFunExpr(name:String, loc: Location):Expr =
    emptyFunExpr(create[String, Optional[String]](name, Optional.empty[String]), loc)

  /**
   * Puts every expression in args into a single argument group, keeping the list's order.
   */
  def naryFunExpr(stagedName: Tuple2[String, Optional[String]], args:List[Expr],
    start:Location, end: Location):Expr = {
    val name = stagedName.get1
    val optStage = stagedName.get2
    val builder = FunctionExpr.newBuilder()
        .setName(name)
        .addArgs(FunctionExpr.Arguments.newBuilder().addAllArg(args))
    if (optStage.isPresent)
      builder.setStage(optStage.get)
    Expr.newBuilder()
        .setKind(Expr.Kind.FUNCTION)
        .setFunction(builder)
        .setRegion(region(start, end))
        .build()
  }

  def naryFunExpr(name:String, args:List[Expr], start:Location,
    end: Location):Expr =
    naryFunExpr(create[String, Optional[String]](name, Optional.empty[String]), args, start, end)

  /**
   * Builds one argument group holding left then right. The order is kept, which matters for
   * non-commutative operators.
   */
  def binaryFunExpr(name:String, left:Expr, right:Expr,
    start: Location, end: Location):Expr = {

    Expr.newBuilder()
        .setKind(Expr.Kind.FUNCTION)
        .setFunction(
          FunctionExpr.newBuilder()
            .setName(name)
            .addArgs(
              FunctionExpr.Arguments.newBuilder()
                .addArg(left)
                .addArg(right)))
        .setRegion(region(start, end))
        .build()
  }

  /**
   * Builds one argument group with the single operand.
   */
  def unaryFunExpr(name:String, arg:Expr,
    start: Location, end: Location):Expr = {

    Expr.newBuilder()
        .setKind(Expr.Kind.FUNCTION)
        .setFunction(
          FunctionExpr.newBuilder().setName(name)
            .addArgs(FunctionExpr.Arguments.newBuilder().addArg(arg))
          )
        .setRegion(region(start, end))
        .build()
  }

}
