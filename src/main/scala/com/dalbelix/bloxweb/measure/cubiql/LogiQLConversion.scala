package com.dalbelix.bloxweb.measure.cubiql

import com.dalbelix.ast.logiql.{Term, Type}
import com.dalbelix.bloxweb.measure.Environment
import com.dalbelix.bloxweb.measure.semantic.Types

/** Provides helper functions for converting from the LogiQL AST to the base
  * constructs of the IAPI
  */
object LogiQLConversion {

  /** Converts a LogiQL AST term into an AdHoc constant, if possible */
  def convert(term: Term.T): Option[Constant] = term match {
    case Term.IntConstant(l) => Some(IntConstant(l))
    case Term.FloatConstant(d) => Some(FloatConstant(d))
    case Term.BoolConstant(b) => Some(BoolConstant(b))
    case Term.StringConstant(s) => Some(StringConstant(s))
    case Term.DecimalConstant(d) => Some(DecimalConstant(d))
    // Terms other than these five constant kinds have no AdHoc constant.
    case _ => None
  }

  /** Converts an AdHoc constant to a LogiQL AST term */
  def convert(constant: Constant): Term.Constant = constant match {
    // Covers the same five kinds; any other Constant throws a MatchError.
    case IntConstant(i) => Term.IntConstant(i)
    case FloatConstant(f) => Term.FloatConstant(f)
    case BoolConstant(b) => Term.BoolConstant(b)
    case StringConstant(s) => Term.StringConstant(s)
    case DecimalConstant(d) => Term.DecimalConstant(d)
  }

  /** Converts a LogiQL AST type into a semantic type, if possible */
  def convert(typ: Type.T): Option[Types.T] = typ match {
    case Type.Int => Some(Types.Int)
    case Type.Float => Some(Types.Float)
    case Type.Decimal => Some(Types.Decimal)
    case Type.String => Some(Types.String)
    case Type.Boolean => Some(Types.Boolean)
    // Only the entity name is kept; converting back resolves that name through the LogiQL
    // environment.
    case Type.Entity(name,_) => Some(Types.Named(name))
    // Other LogiQL types have no semantic counterpart.
    case _ => None
  }

   
  /** Converts a semantic type into a LogiQL AST type */
  def convert(typ: Types.T)(implicit env: Environment): Type.T = 
    // Uses the LogiQL environment held by the measure environment.
    convertL(typ)(env.logiql)

  /** Converts a semantic type into a LogiQL AST type, using the given LogiQL environment */
  def convertL(typ: Types.T)(implicit env: com.dalbelix.ast.logiql.Environment): Type.T = typ match {
    case Types.Int => Type.Int
    case Types.Float => Type.Float
    case Types.Decimal => Type.Decimal
    case Types.String => Type.String
    case Types.Boolean => Type.Boolean
    case Types.Named(name) => env.getType(name)
  }

  def convert(typ: Types.T, env: Environment)(implicit d: DummyImplicit): Type.T = convert(typ)(env)
  def convertL(typ: Types.T, env: com.dalbelix.ast.logiql.Environment)(implicit d: DummyImplicit): Type.T =
    convertL(typ)(env)

}
