/*
 * Lets rewrite rules and traversal strategies from two engines, one working on proto measure
 * expressions and one on core expressions, be mixed behind the single AltRewrite interface over
 * AltExpr, which exposes both a proto and a core view. AltRule.apply picks an engine wrapper from
 * an implicit AltFlavor preference, AltChain runs rewrites one after another, and AltStrategy
 * turns a chain into a traversal on whichever engine the chain's first rewrite favors. Each
 * wrapper reads the view its engine needs and rewraps the result in a new AltExpr.
 */
package com.dalbelix.bloxweb.measure.rewriting.alt

import com.dalbelix.bloxweb.measure.{MeasureProtocol => mp}
import com.dalbelix.bloxweb.measure.cubiql.{rewrites => proto}
import com.dalbelix.bloxweb.measure.rewriting.{Rewrite => CubiqlRewrite, _}
import com.dalbelix.bloxweb.measure.Environment
import com.dalbelix.bloxweb.measure.optimization.{AltCompare => Compare}

/**
 * Selects the engine a rule runs on; CompareFlavor builds rules from AltCompare that take both or
 * one engine's rule.
 */
sealed abstract class AltFlavor
case object ProtoFlavor extends AltFlavor
case object CubiqlFlavor extends AltFlavor
case object CompareFlavor extends AltFlavor

abstract class AltRewrite {
  
  /**
   * Strategies and chains read this to decide which engine to build on.
   */
  def favoredFlavor: AltFlavor
  def rewriteExpr(expr: AltExpr): AltExpr
}

abstract class AltRule extends AltRewrite {
  def name: String
}

private class AltProtoRule(protoRule: proto.Rewrite)(implicit env: Environment) extends AltRule {
  
  def favoredFlavor = ProtoFlavor
  
  /**
   * Rewrites the proto view with the wrapped rule and rewraps the output, so the core view comes
   * from the new proto expression.
   */
  def rewriteExpr(expr: AltExpr): AltExpr =
    AltExpr(protoRule.rewriteExpr(expr.proto))
  
  /**
   * The name is the runtime class's simple name of the wrapped rule.
   */
  def name: String = protoRule.getClass().getSimpleName()
}

private class AltCubiqlRule(cubiqlRule: CubiqlRewrite) extends AltRule {

  def favoredFlavor = CubiqlFlavor
  
  /**
   * Same as the proto wrapper but through the core view.
   */
  def rewriteExpr(expr: AltExpr): AltExpr =
    AltExpr(cubiqlRule.rewriteExpr(expr.core))
  
  def name: String = cubiqlRule.getClass().getSimpleName()
}

object AltRule {
  
  /**
   * Only CompareFlavor keeps both rules; ProtoFlavor or CubiqlFlavor wraps one and drops the other
   * argument.
   */
  def apply(proto: com.dalbelix.bloxweb.measure.cubiql.rewrites.Rewrite, cubiql: CubiqlRewrite)(
      implicit pref: AltFlavor, env: Environment): AltRule = pref match {
    case CompareFlavor => new Compare.ProtoCubiql(proto, cubiql)
    case ProtoFlavor => new AltProtoRule(proto)
    case CubiqlFlavor => new AltCubiqlRule(cubiql)
  }

  /**
   * Any preference other than CompareFlavor, CubiqlFlavor included, wraps the proto rule, as no
   * core rule is given.
   */
  def apply(proto: com.dalbelix.bloxweb.measure.cubiql.rewrites.Rewrite)(
      implicit pref: AltFlavor, env: Environment): AltRule = pref match {
    case CompareFlavor => new Compare.ProtoOnly(proto)
    case _ => new AltProtoRule(proto)
  }

  def apply(cubiql: CubiqlRewrite)(
      implicit pref: AltFlavor, env: Environment): AltRule = pref match {
    // Any preference other than CompareFlavor, ProtoFlavor included, wraps the core rule.
    case CompareFlavor => new Compare.CubiqlOnly(cubiql)
    case _ => new AltCubiqlRule(cubiql)
  }
}

/**
 * The optional names are carried along but rewriteExpr ignores them.
 */
case class AltChain(
    rewrites: (Option[String], AltRewrite)*) extends AltRewrite {  
  
  // XXX Do we want to do some kind of flavor voting scheme?
  def favoredFlavor: AltFlavor =
    // An empty chain reports ProtoFlavor; otherwise the first rewrite decides, so a chain of (core
    // rule, proto rule) favors CubiqlFlavor.
    if (rewrites.isEmpty) ProtoFlavor
    else rewrites.head._2.favoredFlavor

  // TODO we want this to be lazy and to take advantage of streams
  def rewriteExpr(expr: AltExpr): AltExpr = {
    // Each rewrite gets the previous one's output, so order matters; with no rewrites the input
    // comes back unchanged.
    var curr: AltExpr = expr
    for ((_, rewr) <- rewrites)
      curr = rewr.rewriteExpr(curr)    
    return curr
  }
}

object AltChain {
  
  def ofNameless(namelessRewrites: AltRewrite*): AltChain =
    // Every rewrite is paired with None as its name.
    AltChain(namelessRewrites.map { r => (None, r) }: _*)
  
  def ofNamed(namedRewrites: (String, AltRewrite)*): AltChain =
    AltChain(namedRewrites.map { case (n,r) => (Some(n), r) }: _*)
}

sealed abstract class AltStrategy extends AltRewrite

private class AltProtoStrategy(protoStrategy: proto.Strategy)(implicit env: Environment)
    extends AltStrategy {
  
  def favoredFlavor = ProtoFlavor
  
  def rewriteExpr(expr: AltExpr): AltExpr = 
    AltExpr(protoStrategy.rewriteExpr(expr.proto))
}

private class AltCubiqlStrategy(cubiqlStrategy: Strategy)(implicit env: Environment)
    extends AltStrategy {
  
  def favoredFlavor = CubiqlFlavor
  
  def rewriteExpr(expr: AltExpr): AltExpr =
    AltExpr(cubiqlStrategy.rewriteExpr(expr.core))
}

object AltStrategy {
  
  /**
   * The whole chain becomes a single rule of the strategy, so all given rewrites are tried
   * together at each node the traversal visits.
   */
  def bottomUpStrategy(rewrites: AltRewrite*)(implicit env: Environment): AltStrategy = {
    // TODO take into account preferred flavor
    val chain = AltChain.ofNameless(rewrites: _*)
    chain.favoredFlavor match {
      case ProtoFlavor =>
        // The proto strategy needs a proto.Rewrite, so the chain is adapted by
        // altChainAsProtoRewrite.
        val protoStrat = new proto.BottomUpStrategy(env).add(altChainAsProtoRewrite(chain))
        new AltProtoStrategy(protoStrat)
      case CubiqlFlavor =>
        val cubiqlStrat = new BottomUpStrategy(chain)
        new AltCubiqlStrategy(cubiqlStrat)
      case CompareFlavor => ???
    }
  }
  
  /**
   * Same dispatch as bottomUpStrategy, with top-down traversal.
   */
  def topDownStrategy(rewrites: AltRewrite*)(implicit env: Environment): AltStrategy = {
    // TODO take into account preferred flavor
    val chain = AltChain.ofNameless(rewrites: _*)
    chain.favoredFlavor match {
      case ProtoFlavor =>
        val protoStrat = new proto.TopDownStrategy(env).add(altChainAsProtoRewrite(chain))
        new AltProtoStrategy(protoStrat)
      case CubiqlFlavor =>
        val cubiqlStrat = new TopDownStrategy(chain)
        new AltCubiqlStrategy(cubiqlStrat)
      case CompareFlavor => ???
    }    
  }

  /**
   * Same dispatch as bottomUpStrategy, with innermost traversal.
   */
  def innermostStrategy(rewrites: AltRewrite*)(implicit env: Environment): AltStrategy = {
    // TODO take into account preferred flavor
    val chain = AltChain.ofNameless(rewrites: _*)
    chain.favoredFlavor match {
      case ProtoFlavor =>
        val protoStrat = new proto.InnermostStrategy(env).add(altChainAsProtoRewrite(chain))
        new AltProtoStrategy(protoStrat)
      case CubiqlFlavor =>
        val cubiqlStrat = new InnermostStrategy(chain)
        new AltCubiqlStrategy(cubiqlStrat)
      case CompareFlavor => ???
    }    
  }
  
  /**
   * Same dispatch as bottomUpStrategy, with the repeat strategy of each engine.
   */
  def repeatStrategy(rewrites: AltRewrite*)(implicit env: Environment): AltStrategy = {
    // TODO take into account preferred flavor
    val chain = AltChain.ofNameless(rewrites: _*)
    chain.favoredFlavor match {
      case ProtoFlavor =>
        val protoStrat = new proto.RepeatStrategy(env).add(altChainAsProtoRewrite(chain))
        new AltProtoStrategy(protoStrat)
      case CubiqlFlavor =>
        val cubiqlStrat = new RepeatStrategy(chain)
        new AltCubiqlStrategy(cubiqlStrat)
      case CompareFlavor => ???
    }    
  }

  // Wraps a chain so it can be used as a rule of a proto strategy
  private def altChainAsProtoRewrite(chain: AltChain)(implicit env: Environment): proto.Rewrite =
    new proto.Rewrite(env) {
      override def rewriteExpr(e: mp.MeasureExpr): mp.MeasureExpr =
        // Core-flavored rules in the chain still run here, since AltExpr(e) offers them its core
        // view before the proto view is read back.
        chain.rewriteExpr(AltExpr(e)).proto
    }
}
