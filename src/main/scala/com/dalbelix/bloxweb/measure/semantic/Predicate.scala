/*
 * Describes a predicate reference with optional delta, stage, update name, default and a volatile
 * flag, resolves its update predicate against an Environment, and derives a numeric id.
 */
package com.dalbelix.bloxweb.measure.semantic

import com.dalbelix.ast.Name
import com.dalbelix.ast.logiql.{Predicate => ASTPredicate}
import com.dalbelix.bloxweb.measure.Environment
import com.dalbelix.bloxweb.measure.cubiql.Constant
import com.dalbelix.common.relationship.{Constraint, Maybe}

case class Predicate(name: Name,
                     optDelta: Option[String] = None,
                     optStage: Option[String] = None,
                     optUpdate: Option[Name] = None,
                     optDefault: Option[Constant] = None,
                     optRelational: Constraint = Maybe,
                     volatile: Boolean = false) {

  /**
   * Looks up optUpdate when set, otherwise this predicate's own name, and yields None when the
   * environment lacks it.
   */
  def getUpdatePredicate(implicit env: Environment): Option[ASTPredicate] =
    env.logiql.predicates.get(optUpdate.getOrElse(name))

  /**
   * Each optional field multiplies by one prime when present and another when absent, so presence
   * alone changes the id; optUpdate and optRelational are ignored. With everything unset and
   * volatile false: 17·73·83·97·103·hash(name).
   */
  lazy val id: BigInt = {
    val base       = BigInt(17) * BigInt(name.text.hashCode)
    val baseDelta  = optDelta match {
      case Some(delta)  => BigInt(71) * base + BigInt(delta.hashCode)
      case None         => BigInt(73) * base
    }
    val baseStage  = optStage match {
      case Some(stage)  => BigInt(79) * baseDelta + BigInt(stage.hashCode)
      case None         => BigInt(83) * baseDelta
    }
    val baseDefault = optDefault match {
      case Some(dv)   => BigInt(89) * baseStage + dv.id
      case None       => BigInt(97) * baseStage
    }
    if(volatile)  BigInt(101) * baseDefault
    else          BigInt(103) * baseDefault

  }
}
