package com.dalbelix.bloxweb.measure.surface.desugar

import com.dalbelix.bloxweb.measure.Environment
import com.dalbelix.bloxweb.measure.cubiql.Surface.{Abstraction, Expr}
import com.dalbelix.bloxweb.measure.surface.rewriting.Rewriting.{Basic, Rule}

/**
  * Rewrite a bare abstraction whose formals all have defaults
  * by applying it to no arguments and reducing that application
  * with reduce-application.
  */
class BareAbsRewrite(env: Environment) extends Rule {
  import com.dalbelix.bloxweb.measure.cubiql.Surface._

  override val name: String = "BareAbsRewrite"
  override val rule: PartialFunction[Expr, Expr] = {
    case abs: Abstraction
      // An abstraction with no formals also matches, since forall on an empty list is true.
      if abs.interFormals.forall(inter => inter.default.isDefined) &&
        abs.exprFormals.forall(f => f.default.isDefined) =>

      val redApp = new Basic(new ReduceApplication(env))
      val appExpr = mkApplication(abs, Nil, Nil)
      // The application is reduced at once, so the rule returns the reduced result rather than a
      // bare call with no arguments.
      redApp.rewrite(appExpr)
  }
}
