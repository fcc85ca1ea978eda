/*
 * Holds a measure expression in one of three forms (protobuf, surface or core) and derives the
 * other two on demand. Each case class keeps its source form as given and computes the rest
 * lazily, proto going to surface then core, and core going back through surface to proto. The
 * companion picks the wrapper by argument type.
 */
package com.dalbelix.bloxweb.measure.rewriting.alt

import com.dalbelix.bloxweb.measure._
import com.dalbelix.bloxweb.measure.MeasureProtocol.MeasureExpr
import com.dalbelix.bloxweb.measure.cubiql.Core
import com.dalbelix.bloxweb.measure.cubiql.CoreConversion
import com.dalbelix.bloxweb.measure.cubiql.Core2Surface
import com.dalbelix.bloxweb.measure.cubiql.ProtobufConversion
import com.dalbelix.bloxweb.measure.cubiql.Surface

private case class AltExprProto(expr: MeasureExpr)(implicit env: Environment) extends AltExpr {
  val kind = "proto"
  def proto = expr
  /**
   * Lazy, so a conversion runs only on first access and is then reused; core reads surface, so
   * building core also builds surface.
   */
  lazy val surface = ProtobufConversion.convert(expr)
  lazy val core = CoreConversion.convert(surface).force()
}

private case class AltExprSurface(expr: Surface.Expr)(implicit env: Environment) extends AltExpr {
  val kind = "surface"
  lazy val proto = ProtobufConversion.convert(expr)
  def surface = expr
  lazy val core = CoreConversion.convert(surface).force()
}

private case class AltExprCore(expr: Core.Expr) extends AltExpr {
  val kind = "core"
  def core = expr
  lazy val surface = Core2Surface.convert(core)
  lazy val proto = ProtobufConversion.convert(surface)
}

abstract class AltExpr {
  def kind: String
  def proto: MeasureExpr
  def surface: Surface.Expr
  def core: Core.Expr
}

object AltExpr {
  def apply(proto: MeasureExpr)(implicit env: Environment): AltExpr =
    AltExprProto(proto)

  def apply(surface: Surface.Expr)(implicit env: Environment): AltExpr =
    AltExprSurface(surface)

  def apply(core: Core.Expr): AltExpr =
    AltExprCore(core)

  /**
   * Wrappers of different kinds are never equal, even for the same expression; two proto wrappers
   * are compared by the ids of their converted surface forms, which forces that conversion.
   */
  def eq(e1: AltExpr, e2: AltExpr): Boolean =
    (e1, e2) match {
      case (AltExprProto(_), AltExprProto(_)) =>
        e1.surface.id == e2.surface.id
      case (AltExprSurface(s1), AltExprSurface(s2)) =>
        s1.id == s2.id
      case (AltExprCore(c1), AltExprCore(c2)) =>
        c1.id == c2.id
      case _ => false
    }
}
