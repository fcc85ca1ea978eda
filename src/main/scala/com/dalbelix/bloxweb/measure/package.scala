/*
 * Package-wide helpers for the measure code: a logging call gated by the configured log level, and
 * implicit conversions that let a symbol table stand in for its environment, model, pre-model,
 * identifier state or optimizer cache by chaining one conversion into the next.
 */
package com.dalbelix.bloxweb

import measure._

import com.dalbelix.common.logging.Logger

package object measure {

  def logMessageAtLevel(level:LogLevel.T, 
      curcumstance:String, message:String)(
    implicit logger:Logger)
  {
    // Logs only when the configured level is at or above the given one; otherwise the message is
    // dropped.
    if (MeasureState.logLevel >= level)
      HandlerUtils.logMessage(logger, curcumstance, message)
  }

  implicit def SymbolTable_to_Environment(stab: SymbolTable): Environment = 
      stab.getEnvironment
  implicit def Environment_to_Model(env: Environment): semantic.Model = 
      env.model
  implicit def Environment_to_LogiQLEnv(env: Environment): 
      com.dalbelix.ast.logiql.Environment = env.logiql
  implicit def Model_to_PreModel(m: semantic.Model): 
      semantic.PreModel = semantic.PreModel.fromModel(m)
  implicit def PreModel_to_IdentState(pm: semantic.PreModel): 
      parser.IdentState = parser.IdentState.fromPreModel(pm)
  implicit def SymbolTable_to_OptimizerCache(stab :SymbolTable): 
      cubiql.OptimizerCache = stab.getOptimizerCache

  // Callers also look these up as implicit values from an implicit symbol table or environment,
  // which the views above cannot provide.
  implicit def implicitEnvironment(implicit stab: SymbolTable): Environment = stab.getEnvironment
  /**
   * Calls the views explicitly instead of leaving the chain to implicit search.
   */
  implicit def implicitPreModel(implicit env: Environment): semantic.PreModel =
      Model_to_PreModel(env.model)
  implicit def implicitIdentState(implicit env: Environment): parser.IdentState =
      PreModel_to_IdentState(implicitPreModel(env))
}
