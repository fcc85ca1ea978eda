/*
 * Turns a set of surface expressions into core expressions and can also install new measure rules
 * supplied as text. The core expressions are built when the request is constructed, using the
 * symbol table as the conversion environment. When `process` is given rule text, it parses the
 * text and merges the new rules into the symbol table's rules. It then stores them through a
 * ConnectBlox import transaction and returns the program together with the converted expressions.
 * With the debug log level on, it also logs the new formulas and a Graphviz dot graph of them.
 */
package com.dalbelix.bloxweb.measure

import scala.collection.JavaConversions._

import com.dalbelix.connect.BloxCommand.CommandResponse
import com.dalbelix.bloxweb.measure.lang._
import com.dalbelix.bloxweb._

import com.dalbelix.bloxweb.measure.MeasureProtocol.Response.Builder
import com.dalbelix.bloxweb.measure.cubiql.{CoreConversion, Helper, Surface, Core}
import com.dalbelix.common.logging.Logger
import com.dalbelix.bloxweb.measure.parser.ParseUtil

class InstallRequest(surfaceExprs : Set[Surface.Expr],
                     optRules : Option[String], stab : SymbolTable,
                     logger : Logger)
  extends Request
{
  /**
   * Evaluated once, at construction, with `stab` as the implicit `Core.Env` the conversion needs.
   */
  val exprs : Set[Core.Expr] = {
    import ProblemResult._

    implicit val e : Core.Env = stab

    map(surfaceExprs, (se : Surface.Expr) => CoreConversion.convert(se)).force
  }

  val needsProcessing = true

  def checkParams(ps : Map[Core.Param, Surface.Expr]) = Set()

  def validate = Set()

  /**
   * Wraps the rules in a `Program` protobuf and imports it into `stab.workspace` in a single
   * transaction. Any error reply or throwable is reported through
   * `QueryUtils.throwExceptionResponse` with its message.
   */
  private def persistRules(rules : Seq[MeasureLanguage.Rule]) = {
    try {
      val program =
        MeasureLanguage.Program.newBuilder.addAllRule(rules).build

      val importProtoBuf =
        ConnectBloxUtils.buildImportProtoBuf("lb:web:measure_language",
                                             "Program", program.toByteArray)

      val request = ConnectBloxUtils.buildTransaction(stab.workspace,
                                                      Array(importProtoBuf)).build

      val response = ConnectBloxUtils.call(request)

      if (response.hasException) {
        QueryUtils.throwExceptionResponse(response.getException.getMessage)
      }
    } catch {
      case r : Throwable => {
        QueryUtils.throwExceptionResponse(r.getMessage)
      }
    }
  }

  private def installRules(rules : Seq[MeasureLanguage.Rule],
                           prog : Program) = {
    implicit val _stab = stab

    val newRules = Helper.convertRules(rules, logger)
    val oldRules = stab.getEnvironment.rules
    // If a key is in both maps, the new rule replaces the old one.
    val allRules = oldRules ++ newRules

    val optPartition = Analysis.partitionFormulas(allRules.values.toSeq)

    // The result is discarded, so this only checks that the combined rule set can be partitioned.
    // It runs before `setRules`, so a failed check leaves the table's rules unchanged.
    optPartition.getOrElse(
      QueryUtils.throwExceptionResponse("Unable to partition formulas " +
                                        "into primaries and inverses"))

    stab.setRules(allRules)

    // Partitions only the new rules; this result feeds nothing but the debug log below.
    val partition = Analysis.partitionFormulas(newRules.values.toSeq).get

    if (MeasureState.logLevel >= LogLevel.Debug) {
      val sb = new StringBuilder

      for ( (pred, (primary, inverses, _)) <- partition) {
        sb ++= "Primary formula: "

        sb ++= primary.toString

        sb += '\n'

        sb ++= "With inverses: "

        sb ++= inverses.mkString("\n")

        sb += '\n'
      }

      // Because `edges` is a set, an identical edge from several formulas is written only once.
      var edges = Set[(String, String, Map[String, String])]()

      def addEdges(moreEdges : Set[(String, String, Map[String, String])]) = {
        edges = edges ++ moreEdges
      }

      for ( (pred, (primary, inverses, _)) <- partition) {
        addEdges(primary.graph.map(x => (x._1.text, x._2.text,
                                          Map("color" -> "black"))))

        for (inverse <- inverses) {
          addEdges(inverse.graph.map(x => (x._1.text, x._2.text,
                                            Map("color" -> "grey",
                                                "style" -> "dashed"))))
        }
      }

      graphToDot(sb, edges)

      HandlerUtils.logMessage(logger, "New measure formulas", sb.toString)
    }
  }

  def edgeToDot(sb : StringBuilder, edge : (String, String, Map[String, String])) = {
    // For example, the edge ("a", "b", Map("color" -> "black")) becomes `"a" -> "b"
    // [color="black"]` followed by a newline.
    sb ++= "\"" ++= edge._1 ++= "\" -> \"" ++= edge._2 ++= "\""

    sb ++= " ["

    sb ++= edge._3.toList.map(x => x._1 + "=\"" + x._2 + "\"").mkString(", ")

    sb ++= "]\n"
  }

  def graphToDot(sb : StringBuilder,
                 edges : Set[(String, String, Map[String, String])]) = {
    // Written as a dot comment line, so the logged text can be fed to dot unchanged.
    sb ++= "// dot -Tsvg -ofoo.svg <filename>\n"
    sb ++= "digraph Inverses {\n"

    for (edge <- edges) {
      edgeToDot(sb, edge)
    }

    sb ++= "}\n"
  }

  def process(prog : Program) = {
    // With no rule text, the symbol table and workspace are not touched.
    optRules match {
      case Some(rules) => {
        ParseUtil.parseMeasure(rules) match {
          case ParseUtil.Success(pRules) => {
            // Rules are added to the symbol table first and stored only once that step succeeds. A
            // parse failure throws and adds nothing.
            installRules(pRules, prog)
            persistRules(pRules)
          }
          case f : ParseUtil.Failure[_] => {
            throw new RuntimeException("PARSE FAIL: " +
                                       f.errors.mkString("\n"))
          }
        }
      }
      case None =>
        Unit
    }

    (prog, exprs)
  }

  def setupCommands = Set()

  def queryCommands = Seq()

  def buildResponse(responses : Seq[CommandResponse],
                    builder : Builder) = {
    // Returns the command responses unchanged and leaves `builder` untouched.
    responses
  }

  def readOnly = true
}
