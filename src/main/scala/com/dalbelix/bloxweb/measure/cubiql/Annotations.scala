/*
 * Holds named annotation values as a map from Name to a list of Constants, typed loosely as Any.
 * The companion builds single-entry maps for default value, functional and inlined. Reads cast the
 * stored list back to the constant kind they expect. idAnnotated folds the ids of those three
 * annotations into an expression id.
 */
package com.dalbelix.bloxweb.measure.cubiql

import com.dalbelix.ast.Name
import com.dalbelix.bloxweb.measure.Names

object Annotations {
  /**
   * justConstant builds the same single-entry map.
   */
  def justOne(name: Name, constant: Constant) = Annotations(Map(name -> List(constant)))

  def justOneBoolean(name: Name, b: Boolean): Annotations =
    justOne(name, BoolConstant(b))

  def justOneInt(name: Name, n: Long): Annotations =
    justOne(name, IntConstant(n))

  val empty = Annotations(Map())

  val functionalTrue = justOneBoolean(Names.functional, true)

  def justConstant(name: Name, constant: Constant) =
    Annotations(Map(name -> List(constant)))

  def justBoolean(name: Name, b: Boolean) = justConstant(name, BoolConstant(b))

  def defaultValue(constant: Constant) = justOne(Names.defaultValue, constant)
  def inlined(b: Boolean) = justBoolean(Names.inlined, b)

  def getInlined(anns: Annotations) = anns.getBoolean(Names.inlined)
}

case class Annotations(map: Map[Name,Any]) {
  /**
   * Renders as "[ k = v, ... ]", with each key shown by its text.
   */
  override def toString =
    "[ " + map.toList.map({ case (k,v) => s"${k.text} = $v" }).mkString(", ") +
    " ]"

  def getBoolean(name: Name): Option[Boolean] = {
    // The stored value must be a non-empty list headed by a BoolConstant. An absent name gives
    // None, and any other shape throws at the cast or the index.
    map.get(name).map(v => v.asInstanceOf[List[Any]](0).asInstanceOf[BoolConstant].b)
  }

  def validate {
    assertSingletonListOf(Names.defaultValue)(_.isInstanceOf[Constant], "Constant")
    assertSingletonListOf(Names.functional)(_.isInstanceOf[BoolConstant], "BoolConstant")
    assertSingletonListOf(Names.inlined)(_.isInstanceOf[BoolConstant], "BoolConstant")
  }

  // Currently performs no check.
  private def assertSingletonListOf
        (annotName: Name)
        (typCheck: Any => Boolean, typName: String)
      : Any = ()

  def idAnnotated(exprId: BigInt) = {
    def idOfConstantAnnot(annotName: Name): Option[BigInt] =
      map.get(annotName) match {
        // Only a one-element list contributes. An absent name, or an empty or longer list, gives
        // None, which leaves that annotation out of the id.
        case Some(List(b)) => Some(b.asInstanceOf[Constant].id)
        case _ => None
      }

    // Fixed primes tag each annotation kind in the combined id.
    val pi0 = idOfConstantAnnot(Names.defaultValue).map((BigInt(1009), _))
    val pi1 = idOfConstantAnnot(Names.functional).map((BigInt(1013), _))
    val pi2 = idOfConstantAnnot(Names.inlined).map((BigInt(1019), _))

    // With only inlined set to a constant whose id is c, the pairs are just (1019, c). With no
    // annotations the sequence is empty and only exprId goes in.
    Helper.idCombine(pi0.toSeq ++ pi1 ++ pi2, exprId)
  }
}
