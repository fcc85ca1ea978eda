// compilation of measure service program resources

package com.dalbelix.bloxweb.measure

import scala.collection.immutable.Map

import com.google.common.base.Charsets
import com.google.common.hash.Hashing

import com.dalbelix.ast.Name;
import com.dalbelix.ast.logiql.Lifetime
import com.dalbelix.ast.logiql.Block
import com.dalbelix.ast.logiql.Severity
import com.dalbelix.ast.logiql.Stage
import com.dalbelix.ast.logiql.Clause
import com.dalbelix.ast.logiql.Clause.PredDecl
import com.dalbelix.ast.logiql.Predicate

object Program {
  /**
   * Starting point with no clauses and no predicates; programs are grown from it through the
   * extend methods.
   */
  val empty = new Program(Seq(), Seq(), Map())

  /**
   * Both block names start with cachePrefix, which is "measureService$cache$".
   */
  val blockPrefix = "measureService$"
  val modelPrefix = blockPrefix + "model$"
  val cachePrefix = blockPrefix + "cache$"
}

case class Program(
  /**
   * Clauses to install
   */
  val install: Seq[Clause.T],

  /**
   * Clauses to exec
   */
  val exec: Seq[Clause.T],

  val preds: Map[Name, Predicate])
{
  import Program._

  /**
   * Maps each listed check code to NONE; both blocks get the same map. The declared value type
   * admits only NONE.
   */
  private val severities: Map[String, Severity.NONE.type] = Map(
    "NON_LOCAL_PREDICATE_DECLARATION" -> Severity.NONE,
       "DERONLY_INACTIVE" -> Severity.NONE, 
       "DERONLY_NEGATIVE" -> Severity.NONE,
       "AGGREGATE_RECURSION" -> Severity.NONE,
       "NEGATION_RECURSION" -> Severity.NONE,
       "VARIABLE_SOLITARY" -> Severity.NONE,
       "DERONLY_PULSE" -> Severity.NONE)

  /**
   * Installs relations in the workspace
   */
  def installBlock(): Block = {
    // Each call draws a fresh name, so two install blocks from the same program get different
    // names.
    Block(install.map(_.simplify),
      stage = Stage.Final,
      lifetime = Lifetime.Database,
      severities = severities,
      name = Name.fresh(Some(cachePrefix)))
  }

  /**
   * Execs relations over given workspace
   */
  def execBlock(): Block = {
    // The exec block name depends only on the declared predicate names, not on the clauses. Two
    // programs that declare the same names therefore share one exec block name.
    val hasher = Hashing.sha256.newHasher
    preds.keySet.foreach(name => hasher.putString(name.text, Charsets.UTF_8))

    // Clauses are simplified on each call, as in installBlock; this block runs in the initial
    // stage and lasts one transaction.
    Block(exec.map(_.simplify),
      stage = Stage.Initial,
      lifetime = Lifetime.Transaction,
      severities = severities,
      name = Name.of(cachePrefix + hasher.hash.toString))
  }

  /**
   * Materialized clauses go to install and the rest go to exec; the Iterable overload below splits
   * the same way.
   */
  def extend(materialized: Boolean, extra: Clause.T): Program =
    if (materialized) extendInstall(extra)
    else extendExec(extra)

  def extend(materialized: Boolean, extra: Iterable[Clause.T]): Program =
    if (materialized) extendInstall(extra)
    else extendExec(extra)

  /**
   * Adds each predicate declaration to the map; a later declaration of the same name replaces the
   * earlier one, and other clauses leave the map unchanged.
   */
  private def newPreds(clauses: Iterable[Clause.T]) = 
    clauses.foldLeft(preds)((preds, clause) => {
      clause match {
        case p: PredDecl => preds + (p.pred.name -> p.pred)
        case _ => preds
      }
    })

  /**
   * Each extend method returns a new Program and leaves this one unchanged; a single clause is
   * wrapped in a Set so newPreds can be reused.
   */
  def extendInstall(extra: Clause.T): Program =
    Program(install :+ extra, exec, newPreds(Set(extra)))

  def extendInstall(extra: Iterable[Clause.T]): Program =
    Program(install ++ extra, exec, newPreds(extra))

  def extendExec(extra: Clause.T): Program =
    Program(install, exec :+ extra, newPreds(Set(extra)))

  def extendExec(extra: Iterable[Clause.T]): Program =
    Program(install, exec ++ extra, newPreds(extra))

}
