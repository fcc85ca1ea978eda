/*
 * Turns one typed REPL line into a Command and runs it against a measure service, using the
 * environment, connector and URI held in the implicit Parameters. prepareCommand splits off a
 * leading ":name" token, takes the argument from the rest of the line or from a multi-line read,
 * and builds the matching command; a line with no command becomes a QueryUpdateCommand that
 * decides between a query and an update. Queries are converted to a Surface expression and
 * optimized. The optimized form is analysed to choose key columns, a protobuf request is posted,
 * and the returned report columns are joined by row index into a printed table. Parse and
 * communication failures are mostly printed with Console.error, after which run returns early
 * instead of throwing.
 */
package com.dalbelix.bloxweb.measure.repl

import Console._
import Command.parseExpr
import com.dalbelix.bloxweb.ProtoBufExchange
import com.dalbelix.bloxweb.measure.Names
import com.dalbelix.bloxweb.measure.QueryUtil.jsonFormat
import com.dalbelix.bloxweb.measure.`package`.Environment_to_Model
import com.dalbelix.bloxweb.measure.`package`.Model_to_PreModel
import com.dalbelix.bloxweb.measure.`package`.PreModel_to_IdentState
import com.dalbelix.bloxweb.measure.cubiql.Analysis
import com.dalbelix.bloxweb.measure.cubiql.BoolConstant
import com.dalbelix.bloxweb.measure.cubiql.CoreAnalysis
import com.dalbelix.bloxweb.measure.cubiql.CoreConversion
import com.dalbelix.bloxweb.measure.cubiql.DecimalConstant
import com.dalbelix.bloxweb.measure.cubiql.DesugaringOptimizer
import com.dalbelix.bloxweb.measure.cubiql.FloatConstant
import com.dalbelix.bloxweb.measure.cubiql.IntConstant
import com.dalbelix.bloxweb.measure.cubiql.ProtobufConversion
import com.dalbelix.bloxweb.measure.cubiql.StringConstant
import com.dalbelix.bloxweb.measure.cubiql.Surface
import com.dalbelix.bloxweb.measure.parser.ParseUtil._
import com.dalbelix.bloxweb.measure.MeasureProtocol
import com.dalbelix.bloxweb.measure.MeasureProtocol.{MeasureExpr => MExpr, QueryRequest => QReq, QualifiedLevel => QLev}

import scala.collection.JavaConversions._

import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import com.dalbelix.common.collection.Lists
import com.dalbelix.bloxweb.client.ServiceClientException

object Command {

  /**
   * Blank input yields NopCommand, and input without a leading command becomes a
   * QueryUpdateCommand. :echo and :editable trim the padded argument. The other commands keep
   * parseLine's padding, so offsets within the argument match the typed line when the command
   * starts it.
   */
  def prepareCommand(line:String,reader:LineReader)(implicit params:Parameters):Command = {

    parseLine(line) match {
      case (None,None) => NopCommand
      case (None,Some(arg)) => QueryUpdateCommand(arg)
      case (Some(cmd),argOpt) => cmd match {
        case ":help" => HelpCommand
        case ":echo" => EchoCommand(dataFromArgThenMulti(argOpt.map(_.trim),reader))
        case ":editable" => EditableCommand(dataFromArgThenMulti(argOpt.map(_.trim),reader))
        case ":sig" => SigCommand(dataFromArgThenMulti(argOpt,reader))
        case ":inverses" => InversesCommand(dataFromArgThenMulti(argOpt,reader))
        case ":json" => JsonCommand(dataFromArgThenMulti(argOpt,reader))
        case ":optimize" => OptimizeCommand(dataFromArgThenMulti(argOpt,reader))
        case ":predid" => PredIdCommand(dataFromArgThenMulti(argOpt,reader))

        // :query parses right away. A parse failure has already printed its errors inside
        // parseExpr, and it becomes NopCommand, so nothing is sent.
        case ":query" =>
          parseExpr(dataFromArgThenMulti(argOpt,reader)) match {
            case Some(expr) => QueryCommand(expr)
            case None => NopCommand
          }

        case ":exec" => ExecCommand(dataFromArgThenMulti(argOpt,reader))
        // :paste takes no argument of its own. Its body always comes from the multi-line reader
        // and is then treated like unprefixed input.
        case ":paste" => processPaste(argOpt,reader)
        // An unrecognised ":name" prints an error and does nothing, rather than being sent as a
        // query.
        case _ =>
          Console.error(s"Unknown command '${cmd}'")
          NopCommand
      }
    }
  }

  /**
   * Shared parser for the expression-taking commands, which import it. It uses params.env as the
   * implicit environment, prints each parse error, and returns None on failure.
   */
  def parseExpr(text:String)(implicit params:Parameters) = {
    implicit val env = params.env

    parseCubiQLQueryExpr(text) match {
      case Success(expr) => Some(expr)
      case Failure(errors) =>
        errors.foreach(Console.error(_))
        None
    }
  }

  private def processPaste(argOpt:Option[String],reader:LineReader)(implicit params:Parameters): Command = {
    argOpt match {
      case None =>
        QueryUpdateCommand(reader.readMultiLine)
      case Some(_) =>
        Console.error("Command :paste does not take arguments")
        NopCommand
    }
  }

  /**
   * Returns the pair (command, argument). "  :sig foo" gives (Some(":sig"), Some("    " + "
   * foo")): the argument is padded with as many spaces as the command has characters. ":help  "
   * gives (Some(":help"), None), "sum x" gives (None, Some("sum x")), and an all-whitespace line
   * gives (None, None).
   */
  private def parseLine(line:String)(implicit params:Parameters) = {
    val whitespaceRegex = """\s*""".r
    val commandRegex = """^\s*(:\S+)(.*)""".r

    line match {
      case whitespaceRegex() => (None,None)
      case commandRegex(cmd,arg) =>
        if(arg.trim == "")
          (Some(cmd), None)
        else
          (Some(cmd), Some(" "*cmd.length + arg))
      case _ => (None,Some(line))
    }
  }

  /**
   * An argument given on the line wins; only when it is absent does the reader switch to
   * multi-line input.
   */
  private def dataFromArgThenMulti(argOpt:Option[String],reader:LineReader) = {
    argOpt match {
      case Some(arg) => arg
      case None => reader.readMultiLine
    }
  }
}

/**
 * Base for all REPL commands. The helpers return Option and print their own errors, so a subclass
 * can stop early with getOrElse(return).
 */
abstract class Command {

  def run()(implicit params:Parameters)

  /**
   * On success the parser's result is wrapped unchanged. QueryUpdateCommand matches it as Left for
   * a query expression and Right for a sequence of updates.
   */
  protected def parseExprOrUpdate(text:String)(implicit params:Parameters) = {
    implicit val env = params.env

    parseCubiQLExprOrUpdate(text)  match {
      case Success(x) => Some(x)
      case Failure(errors) =>
        errors.foreach(Console.error(_))
        None
    }
  }

  /**
   * Converts the protobuf expression to a Surface expression and runs the desugaring optimizer. It
   * then checks that the result is closed. An exception from any of these steps is printed and
   * turned into None.
   */
  protected def optimizeExpr(expr:MExpr)
                            (implicit params:Parameters)
                                : Option[Surface.Expr] = try {
    implicit val env = params.env

    val sExpr = ProtobufConversion.convert(expr)

    val optExpr = Some(new DesugaringOptimizer(env).optimize(sExpr))
    optExpr.get.checkClosedExpr
    optExpr
  } catch {
    case e:Exception =>
      Console.error(e.getLocalizedMessage)
      return None
  }

  /**
   * Parses intersection text for :editable. Errors are printed, and None is returned on failure.
   */
  protected def parseInter(text:String)(implicit params:Parameters) = {
    implicit val env = params.env

    parseCubiQLIntersection(text) match {
      case Success(inter) => Some(inter)

      case Failure(errors) =>
        errors.foreach(Console.error(_))
        None
    }
  }

  /**
   * The protobuf JSON printer gives compact text. Gson parses it back into a tree and writes it
   * out again pretty-printed.
   */
  protected def exprToJson(expr:MExpr) = {
    val uglyJSONString = jsonFormat.printToString(expr)
    val gson = new GsonBuilder().setPrettyPrinting().create()
    val jp = new JsonParser()
    val je = jp.parse(uglyJSONString)
    gson.toJson(je)
  }

}

/**
 * Does nothing; used for blank lines and rejected input.
 */
case object NopCommand extends Command {
  def run()(implicit params:Parameters) = {}
}

/**
 * Sends every update in one Request. Problems in the response are printed only if the exchange
 * itself succeeded.
 */
case class UpdateCommand(upds:Seq[MeasureProtocol.UpdateRequest]) extends Command {
  def run()(implicit params:Parameters): Unit = {
    val response = try {
      val builder = MeasureProtocol.Request.newBuilder
      builder.addAllUpdateRequest(seqAsJavaList(upds))

      val exchange = new ProtoBufExchange(
        builder.build, MeasureProtocol.Response.newBuilder)

      // The connector is pointed at params.uri before each client is created.
      val resultExchange = params.connector.setURI(params.uri).
        createProtobufClient.postMessage(
          exchange).
            result

      resultExchange.getResponseMessage.
        asInstanceOf[MeasureProtocol.Response]

    } catch {
      case e:ServiceClientException =>
        Console.error(s"Failure communicating with Measure Service [ServiceClientException: ${e.toString}]")
        return
      case e:Exception =>
        Console.error("Unexpected exception communicating with Measure Service: "+
          e.getLocalizedMessage +
          e.getStackTrace.toList.map(_.toString).mkString("\n","\n","\n"))
        return
    }

    Console.printProblems(response.getProblemList)
  }
}

/**
 * Sends the parsed expression as is, with no optimization, key requests or result table. "Ok" is
 * printed only when printProblems returns false.
 */
case class ExecCommand(query:String) extends Command {
  def run()(implicit params:Parameters): Unit = {
    val expr = parseExpr(query).getOrElse(return)

    val responseMessage = try {
      val queryBuilder = QReq.newBuilder.
        addMeasure(expr)

      val builder = MeasureProtocol.Request.newBuilder.
        addQueryRequest(queryBuilder)

      val exchange = new ProtoBufExchange(
        builder.build, MeasureProtocol.Response.newBuilder)

      val resultExchange = params.connector.setURI(params.uri).
        createProtobufClient.postMessage(
          exchange).
            result

      resultExchange.getResponseMessage.
        asInstanceOf[MeasureProtocol.Response]
    } catch {
      case e:ServiceClientException =>
        Console.error(s"Failure communicating with Measure Service [ServiceClientException: ${e.toString}]")
        return
      case e:Exception =>
        Console.error("Unexpected exception communicating with Measure Service: "+
          e.getLocalizedMessage +
          e.getStackTrace.toList.map(_.toString).mkString("\n","\n","\n"))
        return
    }

    if(!Console.printProblems(responseMessage.getProblemList)) {
      println("Ok")
      println("")
    }
  }
}

case class QueryCommand(expr:MExpr) extends Command {
  /**
   * Rows as (row index, cell strings), where the index comes from an int column of the report.
   */
  type IndColumn = Seq[(Long,Seq[String])]
  
  /**
   * Renders whichever typed column is present through the matching constant's toString. A column
   * with no known type prints an error and yields no cells.
   */
  private def colToStringCol(col:MeasureProtocol.Column)
                            (implicit params:Parameters) = {
    if(col.hasBoolColumn) {
      col.getBoolColumn.getValueList.map(b => BoolConstant(b).toString)
    } else if(col.hasDecimalColumn) {
      col.getDecimalColumn.getValueList.map(d => DecimalConstant(BigDecimal(d)).toString)
    } else if(col.hasIntColumn) {
      col.getIntColumn.getValueList.map(i => IntConstant(i).toString)
    } else if(col.hasFloatColumn) {
      col.getFloatColumn.getValueList.map(f => FloatConstant(f).toString)
    } else if(col.hasStringColumn) {
      col.getStringColumn.getValueList.map(s => StringConstant(s).toString)
    } else {
      Console.error(s"Unexpected column: ${col}")
      Seq()
    }
  }

  // every column set of keys eventually mapped to Seq of 1 elem
  private def createIndexedColumn(colInd:MeasureProtocol.Column,
                                  colData:MeasureProtocol.Column)
                                 (implicit params:Parameters)
                                      : IndColumn = {
    // zip stops at the shorter list, so extra index or data entries are ignored.
    val indCol = colInd.getIntColumn.getValueList.map(i => i.toLong)
    val strCol = colToStringCol(colData).map(Seq(_))
    indCol.zip(strCol)
  }

  /**
   * Nested-loop join on row index that appends y's cells after x's cells. x=[(1,[a]),(2,[b])] and
   * y=[(2,[c])] give [(2,[b,c])]. Unmatched rows are dropped, and repeated indexes yield every
   * pairing.
   */
  private def joinIndColumn(x:IndColumn,y:IndColumn): Seq[(Long,Seq[String])] = {
    for(
      (xInd,xData) <- x;
      (yInd,yData) <- y;
      if xInd == yInd)
    yield (xInd, xData ++ yData)
  }

  /**
   * Each column is as wide as its longest cell, header included, and cells are right-aligned.
   * transpose needs every row to have as many cells as the header.
   */
  private def printTable(header:Seq[String],
                         body:Seq[Seq[String]])
                        (implicit params:Parameters) = {

    val colWidths = (header +: body).transpose.map(_.map(_.length).max)
    val vertPieceBase = " ┊ "
    val vertPiece = BLUE + vertPieceBase + RESET
    val horzPiece = BLUE + "┈" + RESET

    def formatLine(line:Seq[String]) = {
      val spaced = for((w,s) <- colWidths.zip(line))
        yield String.format(BOLD + "%"+w+"s" + RESET, s)
      spaced.mkString(vertPiece) 
    }

    // Only visible characters are counted, not colour codes. Widths [6,5] give 6+5+1*3 = 14
    // separator characters.
    val totalWidth = colWidths.sum + (colWidths.size-1) * vertPieceBase.length

    println("")
    println(formatLine(header))
    val hsep = (horzPiece * totalWidth)
    println(hsep)
    body.foreach(line => println(formatLine(line)))
    println("")
  }

  def run()(implicit params:Parameters): Unit = {
    val optExpr = optimizeExpr(expr).getOrElse(return)

    // po means the result has key columns only, with no value column. func means at most one value
    // per key tuple. keyOrder fixes the (label, level) order of the key columns and header.
    val (po,func,keyOrder) = try {
      implicit val env = params.env

      (Analysis.isPositionOnly(optExpr),
       Analysis.isFunctional(optExpr),
       Analysis.keyOrder(optExpr))
    } catch {
      case e:Exception =>
        Console.error(s"Failure pre-processing the query: ${e.getLocalizedMessage}")
        return
    }
 
    val responseMessage = try {
      val queryBuilder = QReq.newBuilder.
        addMeasure(expr)

      // One key request per key in keyOrder, each asking for the "label" attribute. The report's
      // key columns follow this order.
      for ((label,level) <- keyOrder.toSeq) {
        queryBuilder.addKey(
          MeasureProtocol.KeyRequest.newBuilder.
            setQualifiedLevel(
              QLev.newBuilder.
                setLabel(label.text).
                setDimension(level.getDimension.name.text).
                setLevel(level.name.text)).
            setAttribute("label"))
      }

      val builder = MeasureProtocol.Request.newBuilder.
        addQueryRequest(queryBuilder)

      val exchange = new ProtoBufExchange(
        builder.build, MeasureProtocol.Response.newBuilder)

      val resultExchange = params.connector.setURI(params.uri).
        createProtobufClient.postMessage(
          exchange).
            result

      resultExchange.getResponseMessage.
        asInstanceOf[MeasureProtocol.Response]
    } catch {
      case e:ServiceClientException =>
        Console.error(s"Failure communicating with Measure Service [ServiceClientException: ${e.toString}]")
        return
      case e:Exception =>
        Console.error("Unexpected exception communicating with Measure Service: "+
          e.getLocalizedMessage +
          e.getStackTrace.toList.map(_.toString).mkString("\n","\n","\n"))
        return
    }

    // The report starts with an index column and a data column for each key, taken as consecutive
    // pairs. For a query that is not position-only, the next two columns hold the value index and
    // the values.
    if(!Console.printProblems(responseMessage.getProblemList)) {
      val numKeys = keyOrder.size
      val columns = responseMessage.getReport(0).getReportColumnList
      val indKeyColumns =
        Lists.pair(columns.take(numKeys*2).toList).
          map(cp => createIndexedColumn(cp._1,cp._2))
      val joinedIndColumns =
        // Key columns are joined left to right on row index. With no keys, the table has only the
        // value column.
        if(indKeyColumns.nonEmpty) {
          indKeyColumns.tail.foldLeft(indKeyColumns.head)(joinIndColumn(_,_))
        } else {
          Seq()
        }
      val finished: IndColumn =
        if(po)
          joinedIndColumns
        else {
          val result = columns.drop(numKeys*2)
          val resIndColumn = createIndexedColumn(result(0),result(1))

          // Values are grouped by row index. For a functional result the cells are kept as they
          // are. Otherwise they become one set cell: index 3 with values 1 and 2 gives "{ 1, 2 }".
          val merged = resIndColumn.
                          groupBy(_._1).
                          mapValues {
                            x => 
                              val flattened = x.map(_._2).flatten
                              if(func)
                                flattened
                              else
                                Seq("{ "+flattened.mkString(", ")+" }")
                          }.
                          toList

          // Without key columns the grouped values are the rows. Otherwise they are joined onto
          // the key rows, so rows follow the key join's order.
          if(joinedIndColumns.isEmpty)
            merged
          else
            joinIndColumn(joinedIndColumns,merged)
        }

      // One "label : level" header per key, plus "value" unless the query is position-only.
      val header =
        (for ((label,level) <- keyOrder) yield s"${label} : ${level.name}") ++
          (if(po) Seq() else Seq("value"))
      val body = finished.map(_._2)
      printTable(header,body)
    }
  }
}

case class EchoCommand(text:String) extends Command {
  def run()(implicit params:Parameters) = println(text)
}

/**
 * Expects "visible . edited", where each side is a ';'-separated list of metric@intersection. Any
 * other '.' in the text changes the part count and is rejected.
 */
case class EditableCommand(text:String) extends Command {
  def run()(implicit params:Parameters): Unit = {
    val textParts = text.split('.')
    if (textParts.length != 2) {
      Console.error (s"Incorrect number of parts: ${textParts.length} instead of 2.")
      return
    }

    def parseMetricInter(metricInterText:String):Option[MeasureProtocol.MetricInter] = {
      // Exactly one '@' is allowed. The metric name and intersection text are trimmed before use.
      val pieces: Array[String] = metricInterText.split('@').map(_.trim)
      if (pieces.length != 2) {
        Console.error(s"Invalid metric intersection pair: ${metricInterText}")
        return None
      }
      val metricName = pieces(0)
      val interText = pieces(1)
      val astInter = parseInter (interText) match {
        case Some(inter) => inter
        case None => {
          Console.error(s"Invalid intersection: ${interText}")
          return None
        }
      }
      Some(MeasureProtocol.MetricInter.newBuilder.setMetric(metricName).setInter(astInter).build)
    }

    def parseMetricInters(metricIntersText: String): Option[Seq[MeasureProtocol.MetricInter]] = {
      // The return inside the lambda exits parseMetricInters itself, so the first bad pair makes
      // the whole side None.
      Some(metricIntersText.split(';').map((metricInterText:String) => parseMetricInter(metricInterText).getOrElse(return None)))
    }

    val visibleMetricInters = parseMetricInters(textParts(0))
    val editedMetricInters = parseMetricInters(textParts(1))

    val editableRequest = MeasureProtocol.EditabilityRequest.newBuilder

    (visibleMetricInters, editedMetricInters) match {
      case (Some(visible), Some(edited)) =>
        editableRequest.addAllVisible(seqAsJavaList(visible))
        editableRequest.addAllEdited(seqAsJavaList(edited))

        val builder = MeasureProtocol.Request.newBuilder.setEditabilityRequest(editableRequest)
        val exchange = new ProtoBufExchange(builder.build, MeasureProtocol.Response.newBuilder)
        // This post has no exception handler, unlike the other service calls, so a communication
        // exception propagates out of run.
        val response = params.connector.setURI(params.uri).
          createProtobufClient.postMessage(exchange).
          result.
          getResponseMessage.
          asInstanceOf[MeasureProtocol.Response]
        println(response)
      case _ =>
    }
  }
}

/**
 * Works on the optimized expression and prints the signature Analysis finds for it, or an error
 * when none is found.
 */
case class SigCommand(query:String) extends Command {
  def run()(implicit params:Parameters): Unit = {
    implicit val env = params.env

    val expr = parseExpr(query).getOrElse(return)
    val optExpr = optimizeExpr(expr).getOrElse(return)
    Analysis.signature(optExpr) match {
      case Some(sig) =>
        println(sig)
      case None =>
        Console.error("Unable to determine the signature of the expression.")
    }
    println("\n")
  }
}

/**
 * Inverses are computed on the unoptimized converted expression, with respect to Names.SOURCE.
 * Output goes to standard error.
 */
case class InversesCommand(query:String) extends Command {
  def run()(implicit params:Parameters): Unit = {
    val expr = parseExpr(query).getOrElse(return)

    implicit val env = params.env

    val invs = Analysis.inverses(Names.SOURCE,ProtobufConversion.convert(expr))
    if(invs.isEmpty) {
      System.err.println("No inverses.")
      
    } else {
      invs.foreach { map =>
        System.err.println("Inverse")
        for ((m,e) <- map)
          System.err.println(s"  ${m} = ${e}")
      }
    }
  }
}

/**
 * Shows the expression exactly as parsed, before optimization.
 */
case class JsonCommand(query:String) extends Command {
  def run()(implicit params:Parameters): Unit = {
    val expr = parseExpr(query).getOrElse(return)
    println(exprToJson(expr))
    println("")
  }
}

/**
 * The optimized Surface expression is converted back to protobuf so that exprToJson can print it.
 */
case class OptimizeCommand(query:String) extends Command {
  def run()(implicit params:Parameters): Unit = {
    val expr = parseExpr(query).getOrElse(return)
    val optExpr = optimizeExpr(expr).getOrElse(return)

    println(exprToJson(ProtobufConversion.convert(optExpr)))
    println("")
  }
}

case class PredIdCommand(query:String) extends Command {
  def run()(implicit params:Parameters): Unit = {
    implicit val env = params.env

    val expr = parseExpr(query).getOrElse(return)
    val optExpr = optimizeExpr(expr).getOrElse(return)
    // The optimized expression is converted to the core form and forced before its predicate id is
    // computed.
    val coreExpr = CoreConversion.convert(optExpr).force
    println(CoreAnalysis.predId(coreExpr))
    println("")
  }
}

/**
 * Handles input with no command. A query goes through QueryCommand, including optimization and the
 * table; updates go through UpdateCommand.
 */
case class QueryUpdateCommand(text:String) extends Command {
  def run()(implicit params:Parameters): Unit = {
    val res = parseExprOrUpdate(text).getOrElse(return)
    res match {
      case Left(expr) => QueryCommand(expr).run
      case Right(upds) => UpdateCommand(upds).run
    }
  }
}

/**
 * Prints the command list; :editable and :exec are listed separately as experimental.
 */
case object HelpCommand extends Command {
  def run()(implicit params:Parameters) = {
    println("""
        | CubiQL REPL Commands
        |
        | :help            -- print this guide
        | :echo [text]     -- print the text
        | :query [expr]    -- query the given expression and print the result
        | :json [expr]     -- print the JSON 'skin' of a CubiQL expression
        | :optimize [expr] -- print the result of optimizing the given expression
        | :predid [expr]   -- print the LogiQL predicate corresponding to the expression
        | :sig [expr]      -- print the signature of a CubiQL expression
        | :inverses [expr] -- print auto-generated inverses for the expression
        | :paste           -- same as :query in multi-line (paste) mode
        |
        | If no command is given, the input text is treated as equivalent to
        | having an implicit ':query' in front.
        | Expression-taking commands enter multi-line (paste) input mode
        | if not given an argument expression on the first line.
        | 
        | Experimental commands: 
        | :editable [m@i;...;m@i . m@i;...;m@i]  -- editability of visible metrics w.r.t. edited ones   
        | :exec [expr]     -- as :query, sends expr to measure service, but without preprocessing or displaing result;
        |                        useful for observing measure service response to erroneous queries
      """.stripMargin)
  }
}
