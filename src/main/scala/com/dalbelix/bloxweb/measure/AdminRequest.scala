/*
 * Handles administrative requests that compile nothing and query nothing except for one permission
 * check. Restart and ClearCachedLogic send a single predicate query, and buildResponse acts only
 * if the first string in that answer is "enabled". Workspace reports the workspace name. Configure
 * overwrites global settings held in MeasureState. queryCommands and buildResponse must stay in
 * step: the two gated kinds take exactly one response off the front and return the rest, while the
 * other kinds pass responses through untouched.
 */
package com.dalbelix.bloxweb.measure

import MeasureProtocol.{Response => ProtoResponse}
import cubiql.Core
import cubiql.Helper
import com.dalbelix.connect.BloxCommand.{Command => BloxCommand, _}
import com.dalbelix.common.logging.Logger

object AdminRequest {
  sealed abstract class Kind

  /**
   * Each None leaves the matching MeasureState setting as it is, and each Some overwrites it.
   */
  case class Configure(logLevel: Option[String],
                       compileFormat: Option[String],
                       codeFormat: Option[String],
                       emitComments: Option[Boolean],
                       shortNames: Option[Boolean],
                       queryPredicates: Option[Boolean],
                       fatalWarnings: Option[Boolean],
                       defaultValueAgg: Option[Boolean]) extends Kind
  case object Restart extends Kind
  case object Workspace extends Kind
  case object ClearCachedLogic extends Kind
}

class AdminRequest(kind: AdminRequest.Kind)
                  (implicit stab: SymbolTable, logger: Logger)
  extends Request {
  import AdminRequest._

  val workspace = stab.workspace
  override val needsProcessing = false
  val validate = Set.empty[Problem]
  /**
   * The program passes through unchanged with no expressions, matching needsProcessing being
   * false.
   */
  override def process(prog: Program) =
    (prog, Set.empty[Core.Expr])
  override val setupCommands =
    Set.empty[BloxCommand]

  override def queryCommands() = {
    kind match {
      // These are the only kinds that issue a command, so exactly one response is expected per
      // request, and buildResponse consumes exactly that one.
      case Restart | ClearCachedLogic =>
        // Ask the workspace whether administrative operations are allowed
        val queryBuilder = QueryPredicate.newBuilder
        queryBuilder.setPredicate(
          PredicateName.newBuilder.setGlobalName(
            GlobalPredicateName.newBuilder.setQualifiedName(
              "measure:admin:allowed")))

        Seq(BloxCommand.newBuilder
              .setQueryPredicate(queryBuilder)
              .build)
      case _ =>
        Seq.empty
    }
  }

  override val readOnly = true

  override def checkParams(params: Request.ParamMap) =
    Set.empty[Problem]

  /**
   * Lists the workspace blocks and keeps those whose text begins with Program.cachePrefix, then
   * removes them. A failure to list blocks is returned as the problem, and removeBlocks' result is
   * returned as given.
   */
  private def clearCache(): Option[Problem] = {
    Helper.computeBlocks(workspace) match {
      case Left(problem) => Some(problem)
      case Right(blocks) => {
        val cacheBlocks = blocks filter {
          _.text.startsWith(Program.cachePrefix)
        }

        Helper.removeBlocks(workspace, cacheBlocks)
      }
    }
  }

  override def buildResponse(responses: Seq[CommandResponse],
                             builder: ProtoResponse.Builder) =
    kind match {
      case Restart | ClearCachedLogic => {
        // With no answer, the operation is refused with an error, and the empty sequence is
        // returned since nothing was consumed.
        if (responses.isEmpty) {
          builder.addProblem(
            Problem(Problem.Runtime, Problem.Error,
                    s"No response to admin status query.").toProtoBuf)

          responses
        } else {
          val command = responses.head

          if (command.hasException) {
            builder.addProblem(
              Problem(
                Problem.Runtime,
                Problem.Error,
                "Exception while checking admin status: " +
                  s"${command.getException.getMessage}").toProtoBuf)
          } else if (command.hasQueryPredicate) {
            val relation = command.getQueryPredicate.getRelation
            // Only the first value of the first column counts. An empty relation yields "", so a
            // missing row is treated the same as "disabled" and refused below.
            val values =
              if (relation.getColumnCount > 0 &&
                  relation.getColumn(0).getStringColumn.getValuesCount > 0)
                relation.getColumn(0).getStringColumn.getValues(0)
              else ""

            if (values == "enabled") {
              try {
                // The workspace state is held across both cache removal and symbol table
                // reinitialisation. The finally releases it even if either step throws. Any
                // throwable, including one from acquiring, becomes an Exception problem instead of
                // propagating.
                MeasureState.acquireWorkspaceState(workspace)
                try {
                  kind match {
                    case ClearCachedLogic =>
                      clearCache() foreach {
                        p =>
                          builder.addProblem(p.toProtoBuf)
                      }
                    case _ =>
                  }
                  // This runs for both kinds, and for ClearCachedLogic it runs even when
                  // clearCache reported a problem.
                  MeasureState.initSymbolTable(workspace)
                } finally {
                  MeasureState.releaseWorkspaceState(workspace)
                }
              } catch {
                case t: Throwable =>
                  builder.addProblem(
                    Problem(
                      Problem.Exception,
                      Problem.Error,
                      t.getLocalizedMessage).toProtoBuf)
              }
            } else {
              builder.addProblem(
                Problem(
                  Problem.Configuration,
                  Problem.Error,
                  "Administrative operations are not enabled.").toProtoBuf)
            }
          } else {
            builder.addProblem(
              Problem(
                Problem.Runtime,
                Problem.Error,
                "Incorrect kind of response when querying admin state. " + 
                command).toProtoBuf)
          }

          // The head response is consumed in every branch, including the error branches, so later
          // requests read their own responses.
          responses.tail
        }
      }
      case Workspace => {
        val adminResponse = MeasureProtocol.AdminResponse.newBuilder
        adminResponse.setWorkspace(stab.workspace.getName)

        builder.setAdmin(adminResponse)

        // Workspace issues no query, so the responses are returned as received.
        responses
      }
      case Configure(logLevel,
                     compileFormat,
                     codeFormat,
                     emitComments,
                     shortNames,
                     queryPredicates,
                     fatalWarnings,
                     defaultValueAgg)  => {
        // A given string is parsed by MeasureState.parseLoglLevel before it is stored.
        logLevel.foreach(l => MeasureState.logLevel = 
                           MeasureState.parseLoglLevel(l))
        compileFormat.foreach(MeasureState.compileFormat = _)
        codeFormat.foreach(MeasureState.codeFormat = _)
        emitComments.foreach(MeasureState.emitComments = _)
        shortNames.foreach(MeasureState.shortNames = _)
        queryPredicates.foreach(MeasureState.queryPredicates = _)
        fatalWarnings.foreach(MeasureState.fatalWarnings = _)
        defaultValueAgg.foreach(MeasureState.defaultValueAgg = _)

        responses
      }
    }
}
