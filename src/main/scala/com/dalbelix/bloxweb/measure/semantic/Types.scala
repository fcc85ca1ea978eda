/*
 * Defines the scalar types of the measure language and the rules that relate them. Each scalar
 * type T has a LogiQL type name and an id that orders the types. fromLogiQLType turns a LogiQL
 * name back into a T, and treats any name it does not recognise as a Named model type. allowedCast
 * first checks a fixed table of built-in conversions, then checks the model's named types against
 * their backing types. ValueType wraps a scalar as a single value or a set, or marks a position,
 * which has no scalar.
 */
package com.dalbelix.bloxweb.measure.semantic

import com.dalbelix.ast.Name

object Types {

  val builtInTypes: Set[T] = Set(String, Boolean, Int, Float, Decimal)

  val allowedCasts: Map[T, Set[T]] = Map(
    String -> Set(Decimal, Float, Int, Boolean, String),
    Int -> Set(Decimal, Float, String, Int),
    Float -> Set(Decimal, Int, String, Float),
    Decimal -> Set(Float, Int, String, Decimal),
    Boolean -> Set(String, Boolean)
  )

  /**
   * Identical types always cast. Otherwise the built-in table decides first, and the model is
   * consulted only when that table says no. For example, Int to Boolean returns false, because
   * Int's set lacks Boolean and neither side is Named.
   */
  def allowedCast(src: T, dst: T, model: Model): Boolean = {
    if (src == dst) {
      true
    } else {
      (allowedCasts.contains(src) && allowedCasts(src).contains(dst)) || {
        // a named model type may be cast to and from its backing type
        val modTypes = model.types
        // A Named source matches only if the model defines it and its backing type equals dst
        // exactly. No cast is chained through the table.
        val srcMatch = src match {
          case Named(namedTyp) if (
            modTypes.contains(namedTyp) &&
            modTypes(namedTyp).backingType == dst) => true
          case _ => false
        }
        val dstMatch = dst match {
          case Named(namedTyp) if (
            modTypes.contains(namedTyp) &&
            modTypes(namedTyp).backingType == src) => true
          case _ => false
        }
        srcMatch || dstMatch
      }
    }
  }

  /**
   * Never returns None, because any string that is not a built-in LogiQL name becomes a Named
   * type.
   */
  def fromLogiQLType(typ: String): Option[T] = {
    if (String.logiQLType == typ) {
      Some(String)
    } else if (Boolean.logiQLType == typ) {
      Some(Boolean)
    } else if (Int.logiQLType == typ) {
      Some(Int)
    } else if (Float.logiQLType == typ) {
      Some(Float)
    } else if (Decimal.logiQLType == typ) {
      Some(Decimal)
    } else {
      Some(Named(Name.of(typ)))
    }
  }

  abstract class T extends Ordered[T] {
    val dimensionName: Option[String] = None
    def logiQLType(): String
    val isNumeric: Boolean = false
    val isPrimitive: Boolean = true
    def id(): BigInt
    override def toString(): String = logiQLType
    /**
     * Ordering compares ids alone, so Named types whose names hash alike compare as equal.
     */
    def compare(that: T): Int = id.compare(that.id)
  }

  case object String extends T {
    override val dimensionName = Some("String")
    override val logiQLType = "string"
    override val id: BigInt = BigInt(2)
  }

  case object Boolean extends T {
    override val dimensionName = Some("Boolean")
    override val logiQLType = "boolean"
    override val id: BigInt = BigInt(3)
  }

  sealed abstract class NumericType extends T {
    override val isNumeric = true
  }

  case object Int extends NumericType {
    override val dimensionName = Some("Int")
    override val logiQLType = "int"
    override val id: BigInt = BigInt(5)
  }

  case object Float extends NumericType {
    override val dimensionName = Some("Float")
    override val logiQLType = "float"
    override val id: BigInt = BigInt(7)
  }

  case object Decimal extends NumericType {
    override val dimensionName = Some("Decimal")
    override val logiQLType = "decimal"
    override val id: BigInt = BigInt(11)
  }

  case class Named(name: Name) extends T {
    override val logiQLType = name.text
    override val isPrimitive = false
    /**
     * The id is 13 times the name's hashCode, which may be negative. A named type can therefore
     * sort before the built-ins, whose ids are 2 to 11.
     */
    lazy val id: BigInt = 13 * BigInt(name.text.hashCode)
  }

  abstract sealed class ValueType {
    def id(): BigInt
  }

  object ValueType {
    def scalarType(typ: ValueType): Option[T] = {
      typ match {
        case SingleType(typ) => Some(typ)
        case SetType(typ) => Some(typ)
        // A position has no scalar type.
        case PositionType =>  None
      }
    }
  }

  case class SingleType(scalar: T) extends ValueType {
    /**
     * For example, SingleType(Int) has id 11*5=55, while SetType(Int) has 17*5=85.
     */
    lazy val id: BigInt = 11 * scalar.id
  }

  case class SetType(scalar: T) extends ValueType {
    lazy val id: BigInt = 17 * scalar.id
  }

  case object PositionType extends ValueType {
    override val id: BigInt = BigInt(131)
  }
}
