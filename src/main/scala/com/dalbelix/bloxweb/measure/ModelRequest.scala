/*
 * Answers a request by returning the semantic model converted to protobuf, and changes nothing in
 * the workspace. It runs no setup or query commands and reports no parameter problems. process
 * returns the program unchanged with no problems. buildResponse sets the model and passes any
 * command responses through as they are.
 */
package com.dalbelix.bloxweb.measure

import cubiql.ProtobufValidation
import MeasureProtocol.Response.Builder
import com.dalbelix.common.logging.Logger
import com.dalbelix.connect.BloxCommand.CommandResponse
import com.dalbelix.bloxweb.measure.Request.ParamMap
import com.dalbelix.bloxweb.measure.semantic.ProtobufConversion

/**
  * Request handler returning the semantic model. No changes to the workspace are
  * needed to handle this request.
  */
class ModelRequest(stab: SymbolTable, logger: Logger) extends Request {

  override val needsProcessing = false

  def validate = {
    val semValidation = ProtobufValidation.validate(theModel)
    semValidation ++ env.model.problems
  }

  override def process(prog: Program) = (prog, Set())

  override def setupCommands() = Set()

  override def queryCommands() = Seq()

  override val readOnly = true

  override def checkParams(params: ParamMap) = Set()

  override def buildResponse(
      responses: Seq[CommandResponse],
      builder: Builder) = {
    builder.setModel(theModel)
    responses
  }

  private val env = stab.getEnvironment
  /**
   * Lazy, so the conversion runs at most once, on first use by validate or buildResponse, and both
   * see the same model; by then env is already set.
   */
  private lazy val theModel = ProtobufConversion.convert(env.model, env.logiql)

}
