/*
 * Declares what every measure request provides: validation, optional program processing, Blox
 * setup and query commands, parameter checks and building the response.
 */
package com.dalbelix.bloxweb.measure

import com.dalbelix.connect.BloxCommand.{Command => BloxCommand, 
                                           CommandResponse => BloxCmdResponse}

import com.dalbelix.bloxweb.measure.MeasureProtocol.{Response => ProtoResponse}
import cubiql._

object Request
{
    /**
     * Maps each core parameter to the surface expression bound to it.
     */
    type ParamMap = Map[Core.Param, Surface.Expr]
}

abstract class Request 
{  
    def validate : Set[Problem]
    def needsProcessing : Boolean
    def process(prog : Program) : (Program, Set[Core.Expr])
    def setupCommands() : Set[BloxCommand]
    def queryCommands() : Seq[BloxCommand]
    def readOnly : Boolean
    def checkParams(params : Request.ParamMap) : Set[Problem]
    def buildResponse(responses : Seq[BloxCmdResponse], builder : ProtoResponse.Builder) : Seq[BloxCmdResponse]
}
