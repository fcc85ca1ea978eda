/*
 * Builds the table of built-in operators, in which each name maps one or more domain vectors to
 * the predicate string and range that implement that overload. It also merges user-defined
 * operators into that table. extendWith first gathers a message for every new overload whose
 * operator name and domain both match a built-in one, and returns Left with all of them if any
 * exist. Otherwise it returns Right with a per-name union of built-in and new overloads, so it
 * accepts both new operator names and new domains for built-in names.
 */
package com.dalbelix.bloxweb.measure.semantic

import com.dalbelix.ast.Name

import Types._

object OperatorBuiltins {
  /**
   * Map(...) keeps the last pair for a repeated domain key, and each operator below lists every
   * domain only once.
   */
  private def op(entries: (Vector[T],OpImpl)*): Operator =
    Operator(Map(entries:_*))

  /**
   * For example, via(Vector(Int), "int:abs", Int) yields Vector(Int) -> OpImpl(Name.of("int:abs"),
   * Int).
   */
  private def via(dom: Vector[T], pred: String, rng: T) =
    dom -> OpImpl(Name.of(pred), rng)

  /**
   * Keys of builtinOperators, imported below so the table can name them unqualified.
   */
  object Names {
    val Sqrt  = Name.of("sqrt")
    val Multiply = Name.of("multiply")
    val Negate = Name.of("negate")
    val Abs = Name.of("abs")
    val Log = Name.of("log")
    val ToUpper  = Name.of("to_upper")
    val ToLower = Name.of("to_lower")
    val Length = Name.of("length")
    val Floor = Name.of("floor")
    val Ceil  = Name.of("ceil")

    val IntToFloat = Name.of("int_to_float")
    val IntToDecimal = Name.of("int_to_decimal")
    val FloatToInt = Name.of("float_to_int")
    val FloatToDecimal = Name.of("float_to_decimal")
    val DecimalToInt = Name.of("decimal_to_int")
    val DecimalToFloat = Name.of("decimal_to_float")
    val StringToFloat = Name.of("string_to_float")
    val StringToInt = Name.of("string_to_int")
    val StringToDecimal = Name.of("string_to_decimal")

    val Add = Name.of("add")
    val Subtract = Name.of("subtract")
    val Divide = Name.of("divide")
    val Pow = Name.of("pow")
    val Mod = Name.of("mod")
    val Max = Name.of("max")
    val Min = Name.of("min")
  }

  import Names._

  /**
   * Add accepts four domains, so add over (Int, Int) resolves to predicate int:add with range Int.
   * Pow has only a (Float, Float) domain, so atDomain on (Int, Int) gives None for it.
   */
  val builtinOperators = Map(
    Sqrt -> op(via(Vector(Float), "float:sqrt", Float)),
    Log -> op(via(Vector(Float), "float:log", Float)),
    ToUpper -> op(via(Vector(String), "string:upper", String)),
    ToLower -> op(via(Vector(String), "string:lower", String)),
    Length -> op(via(Vector(String), "string:length", Int)),
    Abs -> op(
      via(Vector(Int), "int:abs", Int),
      via(Vector(Decimal), "decimal:abs", Decimal),
      via(Vector(Float), "float:abs", Float)
    ),
    Negate -> op(
      via(Vector(Int), "int:negate", Int),
      via(Vector(Decimal), "decimal:negate", Decimal),
      via(Vector(Float), "float:negate", Float)
    ),
    Pow -> op(via(Vector(Float, Float), "float:pow", Float)),
    Mod -> op(via(Vector(Int, Int), "int:mod", Int)),
    Add -> op(
      via(Vector(String, String), "string:add", String),
      via(Vector(Int, Int), "int:add", Int),
      via(Vector(Decimal, Decimal), "decimal:add", Decimal),
      via(Vector(Float, Float), "float:add", Float)
    ),
    Max -> op(
      via(Vector(Int, Int), "int:max", Int),
      via(Vector(Decimal, Decimal), "decimal:max", Decimal),
      via(Vector(Float, Float), "float:max", Float)
    ),
    Min -> op(
      via(Vector(Int, Int), "int:min", Int),
      via(Vector(Decimal, Decimal), "decimal:min", Decimal),
      via(Vector(Float, Float), "float:min", Float)
    ),
    Subtract -> op(
      via(Vector(Int, Int), "int:subtract", Int),
      via(Vector(Decimal, Decimal), "decimal:subtract", Decimal),
      via(Vector(Float, Float), "float:subtract", Float)
    ),
    Multiply -> op(
      via(Vector(Int, Int), "int:multiply", Int),
      via(Vector(Decimal, Decimal), "decimal:multiply", Decimal),
      via(Vector(Float, Float), "float:multiply", Float)
    ),
    Divide -> op(
      via(Vector(Int, Int), "int:divide", Int),
      via(Vector(Decimal, Decimal), "decimal:divide", Decimal),
      via(Vector(Float, Float), "float:divide", Float)
    ),

    IntToFloat -> op(via(Vector(Int), "int:float:convert", Float)),
    IntToDecimal -> op(via(Vector(Int), "int:decimal:convert", Decimal)),
    FloatToInt -> op(via(Vector(Float), "float:int:convert", Int)),
    FloatToDecimal -> op(via(Vector(Float), "float:decimal:convert", Decimal)),
    DecimalToInt -> op(via(Vector(Decimal), "decimal:int:convert", Int)),
    DecimalToFloat -> op(via(Vector(Decimal), "decimal:float:convert", Float)),
    StringToFloat -> op(via(Vector(String), "string:float:convert", Float)),
    StringToInt -> op(via(Vector(String), "string:int:convert", Int)),
    StringToDecimal -> op(via(Vector(String), "string:decimal:convert", Decimal)),

    Floor -> op(
      via(Vector(Float), "float:floor", Float),
      via(Vector(Decimal), "decimal:floor", Decimal)
    ),
    Ceil -> op(
      via(Vector(Float), "float:ceil", Float),
      via(Vector(Decimal), "decimal:ceil", Decimal)
    )
  )

  /** Extends the builtin operators with a new mapping.
    * The new mapping must not override builtin operators.
    */
  def extendWith(newOps: Map[Name,Operator]): Either[Set[String],Map[Name,Operator]] = {
    // Every new operator is paired with every built-in operator, and every new overload with every
    // built-in overload, keeping only pairs whose names and domains are equal; toSet turns the
    // yielded messages into a Set.
    val errorsWrtBuiltins = (for {
      (newOpName, newOp) <- newOps
      (bltOpName, builtinOp) <- builtinOperators
      if newOpName == bltOpName // only newOps that override builtins matter
      (newImplDomain, newImpl) <- newOp.impls
      (bltImplDomain, _) <- builtinOp.impls
      if newImplDomain == bltImplDomain // only newImpls that override builtins matter
    } yield {
      // Renders the domain as, for example, (Int,Int); it equals the new overload's domain here.
      val strDomain = bltImplDomain.mkString("(", ",", ")")
      val strPred = newImpl.predicate
      s"Built-in operator ${bltOpName} is defined at ${strDomain}, where it may not be overloaded with predicate ${strPred}."
    }).toSet

    // A single clash rejects the whole extension, and nothing is merged.
    if (errorsWrtBuiltins.isEmpty) {
      // The union also covers built-in names without new overloads and new names without built-in
      // ones; the empty Operator defaults below fill the missing side.
      val allNames = builtinOperators.keySet.union(newOps.keySet)
      val assoc = allNames.map { n =>
        val Operator(bltImpls) = builtinOperators.getOrElse(n, Operator(Map()))
        val Operator(newImpls) = newOps.getOrElse(n, Operator(Map()))
        // Clashing domains were rejected above, so ++ only adds domains and never replaces a
        // built-in overload; for example, a new add at (Decimal, Int) sits beside the four
        // built-in add domains.
        n -> Operator(bltImpls ++ newImpls)
      }
      Right(assoc.toMap)
    } else {
      // Left carries every clash message, so all of them can be reported at once.
      Left(errorsWrtBuiltins)
    }
  }
}
