/*
 * Holds per-workspace state for measure compilation: a single-permit fair lock, a bounded cache of
 * compiled clauses keyed by any object, an optimizer cache, and an Environment. The Environment is
 * built at construction and replaced wholesale by setRules and updatePredicates. Callers pair
 * lock() with unlock() around work on this state; the methods themselves take no lock.
 */
package com.dalbelix.bloxweb.measure

import com.google.common.cache.CacheBuilder

import com.dalbelix.ast.Name
import com.dalbelix.ast.logiql.{Predicate, Clause}
import com.dalbelix.bloxweb.Workspace
import com.dalbelix.common.logging.Logger

import java.util.concurrent.{TimeUnit, Semaphore}

import cubiql.OptimizerCache

import lang.CoreLanguage.Rule

/**
 * The symbol table is guarded by a single fair lock; lock() gives up after
 * one minute.
 */

class SymbolTable(val workspace: Workspace, logger: Logger, install: Boolean = true) {
  /**
   * Fair, so waiting threads acquire in arrival order; release adds a permit regardless of caller,
   * so each unlock must follow a successful lock.
   */
  private val mutex      = new Semaphore(1, true)
  private val compiledCache = {
    // Guava evicts entries once the count exceeds MeasureState.maxCompileCache.
    CacheBuilder.newBuilder()
      .maximumSize(MeasureState.maxCompileCache)
      .build[AnyRef, Seq[Clause.T]]()
  }
  private var environment = Environment.create(workspace, logger, install)
  private val optimizerCache = new OptimizerCache

  def lock(): Unit = {
    if (!mutex.tryAcquire(1, TimeUnit.MINUTES)) {
      throw new RuntimeException("Timed out trying to acquire SymbolTable mutex.")
    }
  }

  def unlock(): Unit = {
    mutex.release()
  }

  def getEnvironment: Environment = {
    return environment
  }

  def getCompiled(v: AnyRef): Option[Seq[Clause.T]] = {
    // getIfPresent yields null on a miss, which Option turns into None.
    Option(compiledCache.getIfPresent(v))
  }

  def cacheCompiled(v: AnyRef, clauses: Seq[Clause.T]): Unit = {
    compiledCache.put(v, clauses)
  }

  def getOptimizerCache: OptimizerCache = {
    optimizerCache
  }

  def setRules(rules: Map[Name, Rule]): Unit = {
    // The environment is not changed in place; the field points at the new Environment that
    // updateRules returns.
    environment = environment.updateRules(rules)
  }

  def updatePredicates(preds: Set[Predicate]) : Unit = {
    environment = environment.updatePredicates(preds)
  }
}
