/*
 * Builds and caches the measure engine's view of a workspace: the LogiQL predicate environment,
 * the semantic measure model, the installed measure rules, and values derived from those rules.
 * create wires two memoized loaders into an Environment: one for the model and one for the rules,
 * which share the model thunk. Nothing is fetched from the workspace until a field is first read.
 * Derived values (partitioned rules, EDB recalc primaries, the primaries graph and its forward and
 * reverse closures) are lazy vals chained through thunks, each one forcing the one before it.
 * updatePredicates and updateVars hand the old instance's derived thunks to the new instance,
 * while updateRules drops them so they are rebuilt from the new rules.
 */
package com.dalbelix.bloxweb.measure

import com.dalbelix.ast.Name
import com.dalbelix.ast.logiql.DerivationType
import com.dalbelix.ast.logiql.{Environment => LogiqlEnvironment}
import com.dalbelix.ast.logiql.{Predicate => LogiqlPredicate}
import com.dalbelix.bloxweb.{ConnectBloxUtils, Workspace}
import com.dalbelix.bloxweb.measure.QueryUtils._
import com.dalbelix.bloxweb.measure.MeasureProtocol.MeasureModel
import com.dalbelix.bloxweb.measure.cubiql.{Analysis => SurfaceAnalysis}
import com.dalbelix.bloxweb.measure.cubiql.Surface.{Expr => SurfaceExpr}
import com.dalbelix.bloxweb.measure.lang.Analysis
import com.dalbelix.bloxweb.measure.lang.CoreLanguage.{Rule => CoreRule}
import com.dalbelix.bloxweb.measure.lang.CoreLanguage._
import com.dalbelix.bloxweb.measure.semantic.Completer
import com.dalbelix.bloxweb.measure.semantic.Model
import com.dalbelix.bloxweb.measure.semantic.PreModel
import com.dalbelix.bloxweb.measure.semantic.ProtobufConversion
import com.dalbelix.bloxweb.measure.semantic.Signature
import com.dalbelix.bloxweb.HandlerUtils.logMessage
import com.dalbelix.common.ScalaStrings
import com.dalbelix.common.collection.Maps
import com.dalbelix.common.logging.Logger
import com.dalbelix.common.Timer
import com.dalbelix.connect.ConnectBlox

import scala.collection.JavaConversions._

object Environment {
  type MemoThunk[T] = () => T
  /**
   * Evaluates t at most once: the lazy val runs on the first call of the returned function, and
   * every later call returns that cached value.
   */
  def MemoThunk[T](t: => T) : MemoThunk[T] = {
    lazy val v = t
    () => v
  }

  type Thunk[T] = () => T
  /**
   * Unlike MemoThunk, re-evaluates t on every call, so any caching has to come from what t itself
   * refers to, such as a lazy val.
   */
  def Thunk[T](t: => T) : Thunk[T] = () => t

  /**
   * Keyed by rule name; the code reads the first Formula as the rule's main formula (its graph
   * gives edges) and the Seq as per-measure inverse formulas.
   */
  type PartitionedRules = Map[Name, (Formula, Seq[Formula], Option[Name])]

  /**
   * Node list and directed edges; nodes are exactly the endpoints that appear in some edge.
   */
  type PrimariesGraph = (List[Name], Set[(Name, Name)])

  /**
   * Carries one thunk per derived lazy val of an Environment, so a new Environment can reuse the
   * values already computed by the one it was derived from.
   */
  case class DerivedData(
    partitionedRulesThunk: Thunk[PartitionedRules],
    edbRecalcPrimariesThunk: Thunk[Map[Name, Formula]],
    primariesGraphThunk: Thunk[PrimariesGraph],
    primariesClosureThunk: Thunk[Map[Name, Set[Name]]],
    primariesReverseClosureThunk: Thunk[Map[Name, Set[Name]]])

  // this method just helps with giving hints as to where a
  // thunk is being forced
  private def extractThunk[T](what: String, thunk: Thunk[T]) = thunk()

  /**
   * Builds a throwaway Environment over the given model with no rules, asks SurfaceAnalysis for
   * each requested metric's inverses, and fails listing every metric that produced none rather
   * than stopping at the first.
   */
  private def computeInverses(logiqlEnv: LogiqlEnvironment, startingModel: Model,
      metricsNeedInverses: Set[Name]) : Map[Name,List[Map[Name,SurfaceExpr]]] = {
    val env = new Environment(Thunk((logiqlEnv, startingModel)),
      Thunk(Map()), Map())
    var noInverses = Set[Name]()
    val inferredInverses = metricsNeedInverses.map { name =>
      val metric = startingModel.getMetric(name)
      val impl = metric.impl match {
        case impl:cubiql.Surface.MetricImplExpr => impl.expr
        // Inverses are only derived from expression-defined metrics; a predicate-backed metric
        // here aborts the whole computation.
        case _ => throw new RuntimeException("Cannot compute an inverse " +
          s"for metric '$name' as it is not defined by an expression.")
      }
      val inverses = SurfaceAnalysis.inverses(name, impl)(env)
      if (inverses.isEmpty)
        noInverses += name
      (name -> inverses.toList)
    }.toMap
    if (noInverses.nonEmpty) {
      throw new RuntimeException(s"Could not compute inverses for the " +
        s"following metrics: ${ noInverses.mkString(", ") }.")
    }
    inferredInverses
  }

  /**
   * Loads, validates, converts, optionally completes and adds inverses to the workspace's measure
   * model, returning the LogiQL environment that matches the final model, since completion may
   * extend it.
   */
  private def computeModel(workspace: Workspace, logger: Logger,
    install : Boolean = true) :
    (LogiqlEnvironment, Model) = {
    val timer = new Timer()
    timer.tick("start")

// GET THE MODEL

    val request = ConnectBlox.Request.newBuilder
      .setTransaction(
        ConnectBlox.Transaction.newBuilder
          .setWorkspace(workspace.getName)
          .setReadonly(true)
          .addCommandAfterFixpoint(
            ConnectBloxUtils.buildPredicateInfoBulk(Nil))
          .addCommandAfterFixpoint(
            ConnectBloxUtils.buildExportProtoBuf(
              "lb:web:measure_service", "MeasureModel"))
          .build)
      .build

    val response = ConnectBloxUtils.callAsync(request).get
    // The after-fixpoint results come back in the order the commands were added, so index 0 is the
    // predicate info and index 1 is the model export.
    val transaction = response.getTransaction
    timer.tick("export")

    // get LogiQL environment
    val infoList = ConnectBloxUtils.extractPredicateInfoBulk(
      transaction.getCommandAfterFixpoint(0))
    val logiqlEnv = LogiqlEnvironment.empty.extend(infoList)
    timer.tick("logiql")

    // get serialized model
    val byteModel = ConnectBloxUtils.extractProtoBuf(
      transaction.getCommandAfterFixpoint(1))
    val protoModel = MeasureModel.parseFrom(byteModel)
    timer.tick("protoParse")

    // validate proto model
    val problems = {
      val ps = cubiql.ProtobufValidation.validate(protoModel)
      // With fatal warnings on, each problem is passed through Problem.fatalize before filtering,
      // so only problems that end up with Error severity stop the load.
      if (MeasureState.fatalWarnings)
        ps.map(Problem.fatalize)
      else ps
    }
    val errors = problems.filter(_.severity == Problem.Error)

    if (errors.nonEmpty) {
      throw new RuntimeException("Invalid model:\n " +
        errors.mkString("\n"))
    }
    timer.tick("validate")

// TRANSFORM PROTO MODEL TO SEMANTIC MODEL

    implicit val impLogger = logger
    val baseModel = ProtobufConversion.convert(protoModel, logiqlEnv, logger) match {
      case Left(errors) =>
        throw new RuntimeException("Semantic errors in the model:\n " +
          errors.mkString("\n"))
      case Right(rawModel) => rawModel
    }
    timer.tick("conversion")

// COMPLETE MODEL

    val (newLogiqlEnv, completedModel) =
      // Completion runs only when the exported model asks for it, and its LogiQL environment
      // replaces the exported one from here on.
      if (protoModel.getCompleteModel) {
        val completer = new Completer(workspace, install, logiqlEnv)
        completer.complete(baseModel)
      } else (logiqlEnv, baseModel)

// GENERATE ANY INVERSES

    val metricsNeedInverses =
      // Only metrics that both have an expression and set the generate-inverses flag are passed
      // on; computeInverses throws for any of these that yield no inverse.
      protoModel.getMetricList.withFilter { metric =>
        metric.hasExpr && metric.getGenerateInverses
      }.map(metric => Name.of(metric.getName)).toSet
    timer.tick("completion")

    val inferredInverses = computeInverses(newLogiqlEnv, completedModel,
      metricsNeedInverses)

    // union user specified and inferred inverses
    val inverses = Maps.unionWith(baseModel.inverses, inferredInverses) {
      case (_, minvs, iinvs) => minvs ++ iinvs
    }

    val finalModel = completedModel.copy(inverses = inverses)

    timer.tick("inverses")
    // Each logged duration is the gap between two consecutive timer ticks, e.g. validation time
    // runs from the "protoParse" tick to the "validate" tick.
    if (MeasureState.logLevel >= LogLevel.Perf) {
      val sb = new StringBuilder
      sb.append(s"""
           |LogiQL and model export time: ${ timer.diffString("start", "export") }
           |LogiQL environment time: ${ timer.diffString("export", "logiql") }
           |Protobuf parsing time: ${ timer.diffString("logiql", "protoParse") }
           |Validation time: ${ timer.diffString("protoParse", "validate") }
           |Model conversion time: ${ timer.diffString("validate", "conversion") }
           |Model completion time: ${ timer.diffString("conversion", "completion") }
           |Inverse generation time: ${ timer.diffString("completion", "inverses") }
         """.stripMargin)
      logMessage(logger, "Model construction times", sb.toString)
    }

    (newLogiqlEnv, finalModel)
  }

  /**
   * Runs the inactive block "measure:rule_export" in a read-only transaction, then converts the
   * exported Program's rules against an Environment that shares modelT but has no rules yet.
   */
  private def computeRules(workspace: Workspace, logger: Logger,
      modelT: MemoThunk[(LogiqlEnvironment, Model)])
      : Map[Name, CoreRule] = {
// GET THE RULES

    val request = ConnectBlox.Request.newBuilder
      .setTransaction(
        ConnectBlox.Transaction.newBuilder
          .setWorkspace(workspace.getName)
          .setReadonly(true)
          .addCommand(ConnectBloxUtils.buildExecInactiveBlock("measure:rule_export"))
          .addCommandAfterFixpoint(
            ConnectBloxUtils.buildExportProtoBuf("lb:web:measure_language", "Program")))
      .build

    val response = ConnectBloxUtils.callAsync(request).get

    if (response.hasException) {
      // An exception response is rethrown through throwExceptionResponse instead of reading a
      // transaction that is not there.
      throwExceptionResponse(response.getException.getMessage)
    } else {
      val transactionResponse = response.getTransaction
      val command = transactionResponse.getCommandAfterFixpoint(0)
      val program = MeasureLanguage.Program.parseFrom(
        ConnectBloxUtils.extractProtoBuf(command))
      val env = new Environment(modelT,
      Thunk(Map()), Map())
      cubiql.Helper.convertRules(program.getRuleList, logger)(env)
    }
  }

  /**
   * Returns immediately without contacting the workspace. Because rulesThunk captures the same
   * modelThunk, the model is fetched at most once, whether it is first needed directly or during
   * rule conversion.
   */
  def create(workspace: Workspace, logger: Logger,
      install: Boolean = true) = {
    val modelThunk = MemoThunk(computeModel(workspace, logger, install))
    val rulesThunk = MemoThunk(computeRules(workspace, logger, modelThunk))
    new Environment(modelThunk, rulesThunk, Map())
  }

  /**
   * Reflexive transitive closure in Warshall order: mid is the outermost loop. For nodes a, b, c
   * with edges (a,b) and (b,c), a starts as {a,b}; when mid=b, c is added, giving a→{a,b,c},
   * b→{b,c}, c→{c}. Every edge endpoint must be in nodes, or the map lookup throws.
   */
  def closure(nodes: List[Name], edges: Set[(Name, Name)]) : Map[Name, Set[Name]] = {
    var edgesClosure =
      nodes.map(node => node -> collection.mutable.Set(node)).toMap
    for ((src, tgt) <- edges) { edgesClosure(src).add(tgt) }
    for {
      mid <- nodes
      src <- nodes
      tgt <- nodes
      if edgesClosure(src).contains(mid) &&
         edgesClosure(mid).contains(tgt) &&
        !edgesClosure(src).contains(tgt)
    } {
      edgesClosure(src).add(tgt)
    }

    edgesClosure.mapValues(_.toSet)
  }

  def mkPartitionedRules(rules: Map[Name, CoreRule], env: Environment) =
    // Calls .get on the analysis result, so a failed partition surfaces here as an exception.
    Analysis.partitionFormulas(rules.values.toSeq)(env).get

  /**
   * Keeps metrics whose recalc rule exists and whose predicate's update predicate is EDB. For each
   * one, it takes the inverse formula for that metric from the recalc rule's partition, and drops
   * metrics with no matching inverse.
   */
  def mkEdbRecalcPrimaries(model: Model,
      partitionedRulesThunk: Thunk[PartitionedRules],
      env: Environment) = {
    val edbRecalcs = model.metrics.filter { case (_, pred) =>
      if (pred.aux.recalcRuleName.isDefined) {
        val optPred = pred.impl match {
          case cubiql.Surface.MetricImplPredicate(lpred) =>
            lpred.getUpdatePredicate(env)
          // A metric with a recalc rule name must be predicate-backed; any other implementation
          // aborts.
          case _ => throwExceptionResponse("missing pred")
        }
        optPred.isDefined && optPred.get.derv == DerivationType.EDB
      } else false
    }

    val partitionedRules = extractThunk("partitioned rules",
      partitionedRulesThunk)
    edbRecalcs.map { case (metricName, pred) =>
      val ruleName = pred.aux.recalcRuleName.get
      val inverseOpt = partitionedRules.get(ruleName).flatMap {
        case (_, inverses, _) =>
          inverses.find(formula => formula.measure == metricName)
      }
      (metricName, inverseOpt)
    }.filter { case (_, inverseOpt) => inverseOpt.isDefined }
     .mapValues(inverseOpt => inverseOpt.get)
     .toMap
  }

  def mkPrimariesGraph(
      partitionedRulesThunk: Thunk[PartitionedRules],
      edbRecalcPrimariesThunk: Thunk[Map[Name, Formula]]) = {
    val partitionedRules = extractThunk("partitioned rules",
      partitionedRulesThunk)
    val edbRecalcPrimaries = extractThunk("edb/recalc primaries",
      edbRecalcPrimariesThunk)
    // Edges are the union of the graphs of every rule's main formula and of every EDB recalc
    // inverse formula.
    val edges = partitionedRules.mapValues(_._1.graph)
      .values.toSet.flatten | edbRecalcPrimaries.mapValues(formula =>
      formula.graph).values.toSet.flatten

    val nodes = (edges.map(p => p._1).toSet ++ edges.map(p => p._2).toSet).toList
    (nodes, edges)
  }

  def mkPrimariesClosure(primariesGraphThunk: Thunk[PrimariesGraph]) = {
    val (nodes, edges) = extractThunk("primaries graph", primariesGraphThunk)
    closure(nodes, edges)
  }

  /**
   * With flipped edges, each node maps to itself and every node that can reach it in the primaries
   * graph.
   */
  def mkPrimariesReverseClosure(primariesGraphThunk: Thunk[PrimariesGraph]) = {
    val (nodes, edges) = extractThunk("reverse primaries", primariesGraphThunk)
    val reverseEdges = edges.map { case (src, tgt) => (tgt, src) }
    closure(nodes, reverseEdges)
  }
}

/**
 * All caches that have accumulated state for the measure engine, such as
 * computed partitioned rules and (forward/reverse) primary graphs. The idea
 * is to recompute them only as necessary.
 */
class Environment(
  modelThunk: Environment.MemoThunk[(LogiqlEnvironment, Model)],
  rulesThunk: Environment.MemoThunk[Map[Name, CoreRule]],
  varSigs: Map[Name, Signature],
  optDerivedData: Option[Environment.DerivedData] = None) {

  /**
   * Uses the inherited thunk selected by projection when derived data was passed in. Otherwise it
   * computes fresh through thunk, whose value the calling lazy val then caches.
   */
  def computeDerivedValue[T](
      projection: Environment.DerivedData => Environment.Thunk[T],
      thunk: Environment.Thunk[T]) : T = {
    import Environment._

    optDerivedData.map { dd =>
      extractThunk("partitiones rules", projection(dd))
    }.getOrElse {
      thunk()
    }
  }

  /**
   * Forces modelThunk once per instance; both names are bound from the same tuple.
   */
  lazy val (logiql, model) = Environment.extractThunk("LogiQL state and measure model",
      modelThunk)
  lazy val rules = Environment.extractThunk("Installed measure rules", rulesThunk)
  lazy val premodel = PreModel.fromModel(model)

  import Environment._

  lazy val partitionedRules = computeDerivedValue(_.partitionedRulesThunk,
    () => mkPartitionedRules(rules, this))
  lazy val edbRecalcPrimaries = computeDerivedValue(_.edbRecalcPrimariesThunk,
    () => mkEdbRecalcPrimaries(model, partitionedRulesThunk, this))
  lazy val primariesGraph = computeDerivedValue(_.primariesGraphThunk,
    () => mkPrimariesGraph(partitionedRulesThunk,
      edbRecalcPrimariesThunk))
  lazy val primariesClosure = computeDerivedValue(_.primariesClosureThunk,
    () => mkPrimariesClosure(primariesGraphThunk))
  lazy val primariesReverseClosure = computeDerivedValue(
    _.primariesReverseClosureThunk,
    () => mkPrimariesReverseClosure(primariesGraphThunk))

  /**
   * Wrapping the lazy vals keeps them unforced until called; once forced, repeated calls return
   * the cached value. These thunks also back this instance's own mk* chain.
   */
  val partitionedRulesThunk = Environment.Thunk(partitionedRules)
  val edbRecalcPrimariesThunk = Environment.Thunk(edbRecalcPrimaries)
  val primariesGraphThunk = Environment.Thunk(primariesGraph)
  val primariesClosureThunk = Environment.Thunk(primariesClosure)
  val primariesReverseClosureThunk = Environment.Thunk(primariesReverseClosure)

  val derivedData = DerivedData(partitionedRulesThunk,
      edbRecalcPrimariesThunk, primariesGraphThunk,
      primariesClosureThunk, primariesReverseClosureThunk)

  val varSignatures = varSigs

  /**
   * Metrics take precedence over predicates of the same name (Left vs Right). If neither exists,
   * the error suggests similar names from both, with context appended right after the quoted name.
   */
  def getMetricOrPredicate(name: Name, context: String = "") = {
    model.metrics.get(name).map(m => Left(m)).getOrElse {
      logiql.predicates.get(name).map(p => Right(p)).getOrElse {
        val alts = model.similarMetrics(name) ++ logiql.similarPredicates(name)
        throwExceptionResponse(
          s"There is no metric or predicate with the name '$name'$context." +
          ScalaStrings.alternatives(alts))
      }
    }
  }

  def isPredicateInstalled(name: String) : Boolean =
    isPredicateInstalled(Name.of(name))

  def isPredicateInstalled(name: Name) =
    logiql.predicates.contains(name)

  def isPredicateDefined(name: String) : Boolean =
    isPredicateDefined(Name.of(name))

  /**
   * Installed is not enough: a predicate whose derivation type is Unknown counts as not defined.
   */
  def isPredicateDefined(name: Name) =
    isPredicateInstalled(name) &&
    logiql.predicates(name).derv != DerivationType.Unknown

  /**
   * Keeps model and rules but reuses this instance's derived data, so partitioned rules and
   * primaries are not recomputed for the extended predicates.
   */
  def updatePredicates(preds: Set[LogiqlPredicate]) = new Environment(
    Environment.Thunk((logiql.extendPredicates(preds.toSeq), model)),
    Environment.Thunk(rules), varSignatures,
    Some(derivedData))

  /**
   * Passes no derived data, so every derived value is rebuilt from newRules on first access.
   */
  def updateRules(newRules: Map[Name, CoreRule]) = new Environment(
    Environment.Thunk((logiql, model)),
    Environment.Thunk(newRules), varSignatures)

  /**
   * On a name clash, the signature from newVars replaces the existing one, because of ++.
   */
  def updateVars(newVars: Map[Name, Signature]) = new Environment(
    Environment.Thunk((logiql, model)),
    Environment.Thunk(rules), varSignatures ++ newVars,
    Some(derivedData))
}
