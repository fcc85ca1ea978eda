/*
 * Turns measure-service queries and updates into text tables, with each result given as an Either
 * whose Left holds the result and whose Right holds an error message. The text entry points parse
 * CubiQL using identifier state built from the environment's model. The typed entry points convert
 * and optimize the expression locally to get its key order and signature, then build a protobuf
 * Request. protobufRequest posts that Request and hands any single returned report, along with the
 * key order and signature, to convertReport. convertReport joins index/data column pairs on their
 * shared index and tableToString renders header and rows joined by the separator.
 */
package com.dalbelix.bloxweb.measure

import scala.collection.JavaConversions._

import com.googlecode.protobuf.format.JsonFormat

import com.dalbelix.ast.Name
import com.dalbelix.common.collection.Lists
import com.dalbelix.common.logging.NopLogger

import com.dalbelix.bloxweb.{ProtoBufExchange,Workspace}
import com.dalbelix.bloxweb.client.{ProtobufServiceClient,ServiceConnector}
import com.dalbelix.bloxweb.measure.parser.ParseUtil
import com.dalbelix.bloxweb.measure.parser.IdentState
import com.dalbelix.bloxweb.measure.cubiql.{Analysis,DesugaringOptimizer,Surface,ProtobufConversion}
import com.dalbelix.bloxweb.measure.cubiql.{Constant,StringConstant}
import com.dalbelix.bloxweb.measure.semantic.{ProtobufConversion=>SemProtobufConversion}
import com.dalbelix.bloxweb.measure.semantic.{
  Types, KeyOrder, Signature, BaseSignature}
import com.dalbelix.bloxweb.measure.cubiql.Helper.constAsLiteral

object QueryUtil
{
  import com.dalbelix.bloxweb.measure.MeasureProtocol.{
    MeasureExpr, AdminRequest, Column,
    UpdateRequest, QueryRequest, Request, Response,
    Report, RelationBinding, ParamExpr, BaseSignature=>ProtoBaseSignature}

  val jsonFormat = new JsonFormat(JsonFormat.Strictness.STRICT)

  /**
   * Parameter name/value pairs; values are bound as string constants when the query is sent.
   */
  type Params = Seq[(String,String)]

  /**
   * Posts the request and, on success, returns the report as text in Left, or the service's
   * response text in Right. Any exception is rethrown as a RuntimeException rather than returned.
   */
  def protobufRequest(
      client: ProtobufServiceClient,
      request: Request,
      optReportInfo: Option[(KeyOrder, Signature)],
      optCancel: Option[Int],
      sep: String = "|")
     (implicit env: Environment)
     : Either[String,String] =
  {
    val exchange = new ProtoBufExchange(request, Response.newBuilder())
    try
    {
      val exchangeFuture = client.postMessage(exchange)

      // With a delay, the caller sleeps that many milliseconds, cancels the exchange and reports
      // Left("CANCELLED"), so cancellation counts as a result, not an error.
      optCancel match
      {
        case Some(delay) =>
          Thread.sleep(delay)
          exchangeFuture.cancel(true)
          Left("CANCELLED")

        case None =>
          exchangeFuture.get
          val response = exchange.getResponseMessage.asInstanceOf[Response]

          // Exactly one report is treated as success, which requires optReportInfo to be defined;
          // zero or several reports fall to the Right branch.
          if (response.getReportCount == 1)
          {
            val (keyOrder, signature) = optReportInfo.get
            Left(convertReport(keyOrder, signature, response.getReport(0), sep=sep))
          }
          else
          {
            Right("Query failed in measure service: "+
              response.toString)
          }
      }
    }
    catch
    {
      case e: Throwable =>
        val sb = new StringBuilder
        sb ++= "Could not execute request : " ++= e.getLocalizedMessage += '\n'

        // The partial response is added to the message only when no cancellation was asked for and
        // a Response message is present.
        if (optCancel.isEmpty && exchange.getResponseMessage.isInstanceOf[Response])
        {
          val response = exchange.getResponseMessage.asInstanceOf[Response]
          sb ++= response.toString
        }

        throw new RuntimeException(sb.toString)
    }
  }

  def protobufUpdate(
      client: ProtobufServiceClient,
      updates: Seq[UpdateRequest],
      optPExpr: Option[MeasureExpr],
      optCancel: Option[Int])
     (implicit env: Environment)
      : Either[String, String] =
  {
    // Local preprocessing derives key order and signature for rendering; any failure here returns
    // early with the message and stack trace, before anything is sent.
    val optReportInfo = try
    {
      optPExpr.map { pExpr =>
        val optimizer =
          new DesugaringOptimizer(env)
        val converted =
          ProtobufConversion.convert(pExpr)(PreModel_to_IdentState(Model_to_PreModel(Environment_to_Model(env))))
        val optimized =
          optimizer.optimize(converted)

        val keyOrder = Analysis.keyOrder(optimized)(env)
        // The signature must be present and a BaseSignature, otherwise the cast or get throws and
        // the catch above reports it.
        val sig = Analysis.signature(optimized)(env).get.asInstanceOf[BaseSignature]
        (keyOrder, sig)
      }
    }
    catch
    {
      case e: Exception =>
        val sb = new StringBuilder
        sb ++= "Query failed in preprocessing: " ++= e.getLocalizedMessage += '\n'
        e.getStackTrace.foreach(frame =>
          sb ++= frame.toString += '\n')
        return Right(sb.toString)
    }

    val requestBuilder = Request.newBuilder()

    // The query is added before the updates, and both travel in the same request.
    if (optPExpr.isDefined)
    {
      requestBuilder
        .addQueryRequest(
          QueryRequest.newBuilder
            .addMeasure(optPExpr.get))
    }

    val request = requestBuilder
      .addAllUpdateRequest(updates)
      .build

    protobufRequest(client, request, optReportInfo, optCancel)
  }

  def protobufQuery(
      client: ProtobufServiceClient,
      pExpr: MeasureExpr,
      optCancel: Option[Int],
      rels: Seq[RelationBinding],
      sep: String)
     (implicit env: Environment)
      : Either[String,String] =
  {
    try
    {
      val optimizer =
        new DesugaringOptimizer(env)
      val converted =
        ProtobufConversion.convert(pExpr)(PreModel_to_IdentState(Model_to_PreModel(Environment_to_Model(env))))
      val expr =
        optimizer.optimize(converted)
      val keyOrder =
        Analysis.keyOrder(expr)(env)
      val queryBuilder =
        QueryRequest.newBuilder

      queryBuilder.addAllKey(
        SemProtobufConversion.createKeyRequests(keyOrder))
      // The measure sent is the original pExpr; the optimized expr is only used here to derive key
      // order and signature.
      queryBuilder.addMeasure(pExpr)

      val request = Request.newBuilder
        .addQueryRequest(queryBuilder)
        .addAllRelation(rels)
        .build

      // Preprocessing exceptions become a Right; exceptions from protobufRequest are
      // RuntimeExceptions, which the Exception case also catches.
      val reportInfo = Some((keyOrder, Analysis.signature(expr)(env).get))
      protobufRequest(client, request, reportInfo, optCancel, sep=sep)
    }
    catch
    {
      case e: Exception =>
        val sb = new StringBuilder
        sb ++= "Query failed in preprocessing: " ++= e.getLocalizedMessage += '\n'
        e.getStackTrace.foreach(frame =>
          sb ++= frame.toString += '\n')
        Right(sb.toString)
    }
  }

  def protobufUpdate(
      client: ProtobufServiceClient,
      updateText: String,
      queryText: String = "",
      optCancel: Option[Int])
     (implicit env: Environment)
      : Either[String, String] =
  {
    // Updates must parse first; an empty queryText means no query is sent with them.
    ParseUtil.parseCubiQLUpdate(updateText)(PreModel_to_IdentState(Model_to_PreModel(Environment_to_Model(env)))) match
    {
      case ParseUtil.Success(updates) =>
        val optQuery: Option[MeasureExpr] =
          if (queryText != "")
          {
            ParseUtil.parseCubiQLQueryExpr(queryText)(PreModel_to_IdentState(Model_to_PreModel(Environment_to_Model(env)))) match
            {
              case ParseUtil.Success(e) =>
                Some(e)
              case ParseUtil.Failure(msgs) =>
                // A query parse failure returns from the whole method, so no updates are sent.
                return Right("Parse errors: "+msgs.mkString("\n"))
            }
          } else {
            None
          }

        protobufUpdate(client, updates, optQuery, optCancel)

      case ParseUtil.Failure(msgs) =>
        Right("Parse errors: "+msgs.mkString("\n"))
    }
  }

  def protobufQuery(
      client: ProtobufServiceClient,
      text: String,
      optCancel: Option[Int],
      params: Params,
      sep: String = "|")
     (implicit env: Environment): Either[String,String] =
    {

    // Constructs dummy parameter bindings for the parser state; all
    // parameters are treated as strings.
    val paramExprs = params.map {
      case (name, value) =>
      (name, Surface.mkParam(Name.of(name), Surface.Signature.singleValued(Surface.Intersection(Vector()), Some(Types.String))))
    }.toMap

    // Each parameter becomes a relation binding typed as a single-valued string with an empty
    // intersection, carrying its value as a string literal.
    val rels = params.map {
      case (name, value) =>
        val pb = RelationBinding.newBuilder

        pb.setParam(ParamExpr.newBuilder
          .setName(name)
          .setSignature(ProtoBaseSignature.newBuilder()
            .setIntersection(MeasureProtocol.Intersection.newBuilder())
            .setType(MeasureProtocol.ValueType.newBuilder()
              .setKind(MeasureProtocol.ValueType.Kind.SINGLETON)
              .setType(MeasureProtocol.Type.newBuilder()
                .setKind(MeasureProtocol.Type.Kind.STRING)))))
          .setExpr(constAsLiteral(new StringConstant(value)))
          .build
    }

    // Parser state comes from the environment's model with the declared parameters added, so the
    // text may reference them by name.
    val state = IdentState.fromModel(env.model)
      .copy(params=paramExprs)

    ParseUtil.parseCubiQLQueryExpr(text)(state) match
    {
      case ParseUtil.Success(expr) =>
        protobufQuery(client, expr, optCancel, rels, sep)

      case ParseUtil.Failure(msgs) =>
        Right("Parse errors: "+msgs.mkString("\n"))
    }
  }

  /**
   * Only IOException is turned into a Right; other exceptions propagate.
   */
  def getEnvironment(
      workspace: String): Either[Environment,String] =
  {
    try
    {
      Left(Environment.create(
        new Workspace(workspace),
        NopLogger.INSTANCE))
    }
    catch
    {
      case e: java.io.IOException =>
        Right("Unable to construct measure environment: "+
          e.getLocalizedMessage)
    }
  }

  /**
   * Sends an admin WORKSPACE request to the given URI; Left holds the workspace name when the
   * response carries an admin part with a workspace.
   */
  def getWorkspace(
      connector: ServiceConnector,
      uri: String)
     : Either[String,String] =
  {
    val exchange =
      new ProtoBufExchange(
        Request.newBuilder
          .setAdminRequest(AdminRequest.newBuilder
            .setKind(AdminRequest.Kind.WORKSPACE))
          .build,
        Response.newBuilder)

    try
    {
      val response = connector
        .setURI(uri)
        .createProtobufClient
        .postMessage(exchange)
        .result
        .getResponseMessage.asInstanceOf[Response]

      if (response.hasAdmin)
      {
        val adminResponse = response.getAdmin

        if (adminResponse.hasWorkspace)
        {
          return Left(adminResponse.getWorkspace)
        }
      }

      System.err.println("response" + response)
      Right("Unable to retrieve workspace name!")
    }
    catch
    {
      // Connection and transport errors become a Right message instead of propagating.
      case e: Exception =>
        Right("Unable to connect to the service: "+e.getLocalizedMessage)
    }
  }

  /**
   * Pairs each index value with its converted data value wrapped as a one-element row. zip stops
   * at the shorter column.
   */
  private
  def createIndexedColumn(colInd: Column, colData: Column)
      : Seq[(Long, Seq[Constant])] =
  {
    val indCol = colInd
      .getIntColumn
      .getValueList
      .map(_.longValue)
    val strCol = ProtobufConversion.convert(colData).map(x => Seq(x))
    indCol.zip(strCol)
  }

  /**
   * Nested-loop join on index that appends y's values to x's row; e.g. x=[(1,[a]),(2,[b])],
   * y=[(2,[c])] gives [(2,[b,c])]. Rows with no match are dropped, and repeated indexes multiply
   * rows.
   */
  private
  def joinIndColumn(
      x: Seq[(Long, Seq[Constant])],
      y: Seq[(Long, Seq[Constant])])
      : Seq[(Long, Seq[Constant])] =
    for
    {
      (xInd, xData) <- x
      (yInd, yData) <- y
      if (xInd == yInd)
    }
    yield ((xInd, xData ++ yData))

  /**
   * Builds key column headers from the key order, then renders the decoded report with the given
   * separator.
   */
  def convertReport(
      keyOrder: KeyOrder,
      sig: Signature,
      report: Report,
      sep: String = "|")
    : String =
  {
    val keyColumns = for ((label, level) <- keyOrder) yield
    {
      val name = level.getDimension.name
      // A key whose label equals its dimension name is shown by the level name, otherwise by the
      // label, both upper-cased.
      if (label == name)
        level.name.text.toUpperCase
      else
        label.text.toUpperCase
    }

    val (header, body) = convertReport(
      keyColumns,
      sig.valueType,
      report)

    tableToString(
      header,
      body.map(_.map(_.toPlainString)),
      sep=sep)
  }

  /**
   * Decodes a report into header and rows: one column pair per key plus, unless the value type is
   * the position type, one pair for the value.
   */
  def convertReport(
      keyColumns: Seq[String],
      typ: Types.ValueType,
      report: Report)
    : (Seq[String], Seq[Seq[Constant]]) =
  {
    val po =
      typ == Types.PositionType
    val func =
      typ.isInstanceOf[Types.SingleType]
    val numKeys =
      keyColumns.size

    // Report columns, taken as pairs of index column and data column
    val columns = report.getReportColumnList

    // Number of columns to use for the fact table
    val colsUse = (if (po) numKeys else numKeys + 1)

    val indKeyColumns = Lists.pair(
      columns
        .take(colsUse*2)
        .toList)
      .map{ case (colInd, colData) => createIndexedColumn(colInd, colData)}

    // Folding joinIndColumn keeps only indexes present in every column, with cells in key order
    // then value; no column pairs yields no rows.
    val joinedIndColumns =
      if (indKeyColumns.nonEmpty)
        indKeyColumns.tail.foldLeft(indKeyColumns.head)(joinIndColumn)
      else
        Seq()

    val header = keyColumns ++ (if (po) Seq() else Seq("VALUE"))
    val body = joinedIndColumns.map(_._2)
    (header, body)
  }

  /**
   * Writes the header line, then each row, with cells joined by sep and every line ending in a
   * newline.
   */
  def tableToString(
      header: Seq[String],
      body: Seq[Seq[String]],
      sep: String = "|")
    : String =
  {
    val colWidths = (header +: body)
      .transpose
      .map(_.map(_.size).max)

    val sb = new StringBuilder
    sb ++= ""

    sb ++=
      header
        .mkString(sep) ++= "\n"

    for (line <- body)
    {
      sb ++= line.mkString(sep) ++= "\n"
    }
    sb ++= ""

    sb.toString
  }
}
