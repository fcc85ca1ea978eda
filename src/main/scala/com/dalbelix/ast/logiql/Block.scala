package com.dalbelix.ast.logiql

import com.dalbelix.ast.Name

/**
 * A named block of clauses, installed for a lifetime at a stage, with the compiler checks it
 * switches off. toString gives the block's logic source text, which is how blocks are installed
 * and executed (language LB).
 */
case class Block(clauses: Seq[Clause.T],
                 stage: Stage.T,
                 lifetime: Lifetime.T,
                 severities: Map[String, Severity.T],
                 name: Name) {

  /** The name the block is installed or executed under. */
  def blockName: Name = name

  /** The predicates the block's clauses declare. */
  def declaredPreds: Set[Predicate] = clauses.collect { case Clause.PredDecl(pred) => pred }.toSet

  /**
   * The compiled (LB0) form has no schema here, so it is not available: this always throws.
   * Install and execute blocks as source text (compile_format = logiql), which uses toString.
   */
  def toProtoBuf: com.google.protobuf.Message =
    throw new UnsupportedOperationException(s"Block ${name.text}: the compiled block form is not " +
      "available; use the logic source text (compile_format = logiql)")

  /**
   * The severity settings first ("lang:compiler:error:CHECK[] = false." and the same for the
   * warning), then the clauses, a blank line after each one that is not a comment.
   */
  override def toString: String = {
    val settings = severities.toSeq.sortBy(_._1).flatMap {
      case (check, Severity.NONE) =>
        Seq(s"lang:compiler:error:$check[] = false.", s"lang:compiler:warning:$check[] = false.")
    }
    val sb = new StringBuilder
    if (settings.nonEmpty) sb ++= settings.mkString("", "\n", "\n")
    for ((c, i) <- clauses.zipWithIndex) {
      if (i == 0 && settings.nonEmpty) sb += '\n'
      sb ++= c.toString
      sb ++= (if (c.isInstanceOf[Clause.Comment] || i == clauses.length - 1) "\n" else "\n\n")
    }
    sb.toString
  }
}
