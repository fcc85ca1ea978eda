/*
 * Turns a measure-service protobuf request into a ConnectBlox transaction, then builds the
 * protobuf reply from that transaction's result. buildTransaction runs these steps in order:
 * validate the request, convert it against the workspace symbol table, check it, compile it, and
 * pack the resulting commands into a transaction builder. Its outcome reaches buildResponse only
 * through the exchange storage, as a TransactionData holding the accepted requests, problems,
 * timer and profile flag. Fault points named in the request can inject failures at three stages.
 * The work runs on a 64-thread executor and a fork-join pool, and stop shuts both down while the
 * workspace state is held.
 */
package com.dalbelix.bloxweb.measure

import javax.servlet.http.HttpServletResponse

import com.dalbelix.bloxweb.HandlerUtils
import com.dalbelix.bloxweb.config.Section
import com.dalbelix.bloxweb.measure.MeasureProtocol.LiteralExpr
import MeasureState._
import QueryUtils._
import com.dalbelix.bloxweb.measure.cubiql.{Surface, ProtobufValidation, ProtobufConversion, StringConstant, IntConstant}
import com.dalbelix.bloxweb.measure.semantic.Types
import com.dalbelix.bloxweb.service.ServiceConfig
import com.dalbelix.bloxweb.{ProtoBufExchange, AbstractProtoBufHandler}
import com.dalbelix.connect.BloxCommand.CommandResponse
import com.dalbelix.connect.ConnectBlox.{Response, Transaction}
import ProblemResult.errorCheck
import Surface._
import com.google.common.util.concurrent.{Futures, ListenableFuture, ListeningExecutorService, MoreExecutors, ThreadFactoryBuilder}
import com.dalbelix.bloxweb.util.FinallyFutureCallback
import com.dalbelix.common.{ListenableFutureHelper, Timer}
import scala.concurrent.forkjoin.ForkJoinPool
import java.util.concurrent.Executors

import scala.collection.parallel.ForkJoinTaskSupport

class MeasureServiceHandler extends AbstractProtoBufHandler {

  import ListenableFutureHelper._

  // Uses the shared MeasureState logger, and exposes it implicitly for helpers that log.
  _logger = MeasureState.logger
  implicit val impLogger = _logger

  implicit val listeningExecutorService: ListeningExecutorService = {
    val namedThreadFactory = new ThreadFactoryBuilder()
      .setNameFormat("LB Measure Service-%d")
      .build()
    // A fixed pool of 64 named threads, wrapped so that submitted tasks return ListenableFutures.
    val measureServiceExecutorService = Executors.newFixedThreadPool(64, namedThreadFactory)
    MoreExecutors.listeningDecorator(measureServiceExecutorService)
  }

  /**
   * Sized to the processor count; taskSupport is the implicit pool for parallel collection
   * operations.
   */
  val forkJoinPool = new ForkJoinPool(Runtime.getRuntime.availableProcessors)
  implicit val taskSupport  = new ForkJoinTaskSupport(forkJoinPool)

  /**
   * Holds the workspace state while both pools shut down; the finally block releases it even if a
   * shutdown call throws.
   */
  override def stop(): Unit = {
    val workspace = getWorkspaceRequired()
    acquireWorkspaceState(workspace)
    try {
      listeningExecutorService.shutdown()
      forkJoinPool.shutdown()
    } finally {
      releaseWorkspaceState(workspace)
    }
  }

  /**
   * The base init must run first, because getWorkspaceRequired and the symbol-table setup depend
   * on it.
   */
  override def init(handlerConfig: Section, service: ServiceConfig) =
  {
    try {
      super.init(handlerConfig, service)
      val workspace = getWorkspaceRequired()

      atomicInitSymbolTable(workspace)
    } catch {
      // Logs the message plus every stack frame, then rethrows, so a failed init still fails
      // rather than being swallowed.
      case ex : Throwable => {
        val sb = new StringBuilder()
        sb ++= ex.getLocalizedMessage
        sb ++= "\n\n"
        for (ste <- ex.getStackTrace) {
          sb ++= ste.toString
          sb += '\n'
        }
        HandlerUtils.logMessage(_logger, "Handler initialization failure", sb.toString)
        throw ex
      }
    }
  }

  override def getRequestBuilder = MeasureProtocol.Request.newBuilder
  override def getResponseBuilder = MeasureProtocol.Response.newBuilder

  override def buildTransactionAsync(exchange: ProtoBufExchange):
  ListenableFuture[Transaction.Builder] = 
  {
    // buildTransaction runs as a continuation of the completed unit future.
    val initialFuture = unit

    val future = flatMap(initialFuture) { _ => 
      buildTransaction((),exchange)
    }

    // finishRequest runs through the callback's onResult once the future completes.
    Futures.addCallback(future, new FinallyFutureCallback[Transaction.Builder] {
      def onResult(): Unit = {
        finishRequest(getWorkspaceRequired())
      }
    })

    future
  }

  /**
   * Entries with no time are dropped, and each remaining entry becomes a row of a name and an
   * integer; for example, Map("validation" -> Some(12), "optimization" -> None) yields the single
   * row ("validation", 12).
   */
  def buildProfile(timeMap: Map[String, Option[Long]]): LiteralExpr = {
    val constants =
      timeMap
        .filter(_._2.isDefined)
        .map({case(name,time) =>
          List(
            new StringConstant(name),
            new IntConstant(time.get)
          )
        })
        .toList

    // The signature has one string-keyed level and a single Int value per key.
    val literal = 
      mkLiteral(
        Signature
          .singleValued(
            LiteralIntersection(Vector(QualifiedLevel(Names.name, Names.String, None, Names.String))), 
            Some(Types.Int)),
        constants)

    ProtobufConversion.convert(literal).getLiteral
  }

  /**
   * cbresponse is null when buildTransaction produced no builder, and then no command responses
   * are read.
   */
  def buildResponse(
    cbresponse: Response,
    exchange: ProtoBufExchange
  ): Unit = {
    val builder = MeasureProtocol.Response.newBuilder
    // Expects buildTransaction or setProblem to have stored a TransactionData first; any other
    // storage makes this cast fail.
    val TransactionData(requests, problems, timer, profile) =
      exchange.getStorage.asInstanceOf[TransactionData]
    import scala.collection.JavaConversions._ // for output implicits

    if (cbresponse != null && logLevel >= LogLevel.Debug2)
      HandlerUtils.logMessage(_logger, "Transaction response", cbresponse.getTransaction.toString)
    timer.tick("postTransaction")
    timer.tick("start construction")

    val responses: Seq[CommandResponse] =
      Option(cbresponse) match {
        case None => Seq()
        case Some(cbresponse) =>
            // The exception and missing-transaction problems are added, but after-fixpoint
            // responses are still read from getTransaction.
            if (cbresponse.hasException) {
              val problem = Problem(Problem.Runtime, Problem.Error, cbresponse.getException.getMessage)
              builder.addProblem(problem.toProtoBuf)
            } else if (!cbresponse.hasTransaction) {
              val problem = Problem(
                Problem.Runtime,
                Problem.Error,
                "No transaction in measure-service query response.")
              builder.addProblem(problem.toProtoBuf)
            }
            cbresponse.getTransaction.getCommandAfterFixpointList.toList
      }

    for (problem <- problems) {
      builder.addProblem(problem.toProtoBuf)
    }

    // Each profile entry is the interval between two timer ticks, and intervals whose diff is None
    // are left out by buildProfile.
    if (profile) {
      val timeMap: Map[String, Option[Long]] =
        Map(
          "validation" -> timer.diff("startTime", "validationTime"),
          "optimization" -> timer.diff("validationTime", "requestTime"),
          "compile/expr + runtime/install + etc." -> timer.diff("errorcheckTime", "compileTime"),
          "compile/expr" -> timer.diff("RequestCompiler.requestTime", "RequestCompiler.exprTime"),
          "runtime/install" -> timer.diff("RequestCompiler.exprTime", "RequestCompiler.installTime"),
          "runtime/query" -> timer.diff("transTime", "postTransaction")
        )

      builder.setProfile(buildProfile(timeMap))
    }

    // Each request, in order, receives the command responses still unused and returns what it
    // leaves for the next one, so requests must be in the order their query commands were added.
    val remainder =
      (responses /: requests) { (rs, req) =>
        req.buildResponse(rs, builder)
      }

    val response = builder.build

    exchange.setResponseMessage(response)

    // Any error-severity problem turns the reply into HTTP 500 and logs both the request and the
    // response.
    if (builder.getProblemBuilderList.exists(_.getSeverity == MeasureProtocol.Problem.Severity.ERROR)) {
      exchange.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR)
      HandlerUtils.logMessage(_logger, "Request causing the error", exchange.getRequestMessage.toString)
      HandlerUtils.logMessage(_logger, "Error response to request", response.toString)
    }

    timer.tick("end construction")

    if (logLevel >= LogLevel.Perf) {
      val sb = new StringBuilder
      sb ++= "Response construction time: "
      sb ++= timer.diffString("start construction", "end construction")
      sb += '\n'
      HandlerUtils.logMessage(_logger, "buildResponse timings", sb.toString)
    }
  }

  /**
   * Carries buildTransaction's outcome to buildResponse through the exchange storage.
   */
  private
  case class TransactionData(
    requests: Seq[Request],
    problems: Set[Problem],
    timer: Timer,
    profile: Boolean
  )

  /**
   * Records one request-level error with no accepted requests and profiling off.
   */
  private
  def setProblem(m: String, exchange: ProtoBufExchange, timer: Timer) = {
    exchange.setStorage(TransactionData(Seq(), Set(Problem(Problem.Request, Problem.Error, m)), timer, false))
  }

  /**
   * Wraps the future so the for-comprehension below can map and flatMap over its ProblemResult.
   */
  private
  def enrich[T](value: ListenableFuture[ProblemResult[T]]): RichListenableFutureProblemResult[T] =
    new RichListenableFutureProblemResult(value)

  /**
   * The Unit parameter only lets this method serve as the flatMap continuation in
   * buildTransactionAsync.
   */
  private
  def buildTransaction(
    _unit: Unit,
    exchange: ProtoBufExchange
  ): ListenableFuture[Transaction.Builder] = {
    import scala.collection.JavaConversions._

    logMessageAtLevel(LogLevel.Perf, "Beginning request processing", "")
    val timer = new Timer()

    val cbrequest = exchange.getRequestMessage.asInstanceOf[MeasureProtocol.Request]
    val optFaultPoint =
      if (cbrequest.hasFaultPoint) Some(cbrequest.getFaultPoint)
      else None
    val profile = cbrequest.hasProfile && cbrequest.getProfile

    // Injected before startRequest, so this path returns a null builder without touching the
    // workspace.
    if (optFaultPoint.contains("MeasureServiceHandler0")) {
      setProblem("Failure injected before processing request", exchange, timer)
      return Futures.immediateFuture(null)
    }

    val workspace = getWorkspaceRequired()

    startRequest(workspace)

    val symbolTable = getSymbolTable(workspace)

    timer.tick("startTime")

    if (cbrequest != null && logLevel >= LogLevel.Debug2)
      HandlerUtils.logMessage(_logger, "Measure request", cbrequest.toString)

    val builderFuture =
      // Each stage yields a ProblemResult; the () patterns match errorCheck's unit success value,
      // and the ticks name the stages that buildResponse later profiles.
      for {
        () <- enrich(Futures.immediateFuture(errorCheck(ProtobufValidation.validate(cbrequest))))
        _ = timer.tick("validationTime")

        (requests, rels) <- enrich(Futures.immediateFuture(ProtobufConversion.convert(cbrequest, symbolTable)))
        _ = timer.tick("requestTime")

        () <- enrich(Futures.immediateFuture(errorCheck(requests.flatMap(_.validate).toSet)))
        _ = timer.tick("errorcheckTime")

        () <- enrich(Futures.immediateFuture(errorCheck(requests.flatMap(_.checkParams(rels)).toSet)))
        // The compiler gets the converted requests and relations, and then the symbol table and
        // logger in the second parameter list.
        compiler = new RequestCompiler(requests, rels)(symbolTable, logger)

        execCommands <- enrich(compiler.compile(optFaultPoint, timer))
      } yield {
        timer.tick("compileTime")

        // Setup commands are deduplicated with toSet, while query commands keep their request
        // order because buildResponse matches responses to requests in that order.
        val setupCommands = requests.flatMap(_.setupCommands).toSet
        val queryCommands = requests.flatMap(_.queryCommands)
        val beforeCommands = (execCommands ++ setupCommands).toBuffer
        val afterCommands = queryCommands.toBuffer

        val transBuilder =
          // With no commands at all, no transaction is built and the outputBuilder becomes null.
          if (beforeCommands.isEmpty && afterCommands.isEmpty)
            None
          else 
            Some(
              Transaction.newBuilder
                .setReadonly(requests.forall(_.readOnly))
                .setWorkspace(workspace.getName)
                .addAllCommand(beforeCommands)
                .addAllCommandAfterFixpoint(afterCommands)
            )

        timer.tick("transTime")
        transBuilder match {
          case Some(tb) =>
            logMessageAtLevel(LogLevel.Debug, "Constructed transaction", tb.build.toString)
          case None =>
            logMessageAtLevel(LogLevel.Debug, "No transaction to construct", "")
        }

        logMessageAtLevel(LogLevel.Perf, "buildTransaction timings",
          s"""Request construction time: ${timer.diffString("startTime", "requestTime")}
               |Request compilation time: ${timer.diffString("requestTime", "compileTime")}
               |Transaction construction time: ${timer.diffString("compileTime", "transTime")}
              """.stripMargin
        )

        // Storage is set before the throw so that buildResponse still finds a TransactionData.
        if (optFaultPoint.contains("MeasureServiceHandler1")) {
          val m = "Failure injected after compiling request"
          setProblem(m, exchange, timer)
          throwExceptionResponse(m)
        }

        (requests, transBuilder)
      }

    // value unwraps the rich wrapper to the underlying future of the whole ProblemResult.
    flatMap(builderFuture.value) { (builder: ProblemResult[(Seq[Request], Option[Transaction.Builder])]) =>
      val outputBuilder =
        if (optFaultPoint.contains("MeasureServiceHandler2")) {
          setProblem("Failure injected before building transaction", exchange, timer)
          null
        } else {
          // if we are running in fatal warnings mode,
          // then change all warnings into fatal problems
          val fatalized =
            // In fatal-warnings mode, ProblemResult.fatalize turns the warnings into fatal
            // problems.
            if (fatalWarnings) ProblemResult.fatalize(builder)
            else builder 

          fatalized match {
            // Warnings from a successful result are stored as the response's problems, and a
            // missing transaction becomes a null builder.
            case ProblemSuccess((requestsAccepted, transBuilder), warnings) =>
              exchange.setStorage(TransactionData(requestsAccepted, warnings, timer, profile))
              transBuilder.getOrElse(null)
            // On failure, no requests are kept, so buildResponse produces only problem entries.
            case ProblemFailure(problems) =>
              exchange.setStorage(TransactionData(Seq(), problems, timer, profile))
              null
          }
        }

      Futures.immediateFuture[Transaction.Builder](outputBuilder)
    }
  }

}
