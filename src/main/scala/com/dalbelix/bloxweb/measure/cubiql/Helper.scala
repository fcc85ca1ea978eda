/*
 * Collects stateless helpers used while turning measure queries into LogiQL and running them on a
 * ConnectBlox workspace. Aggregation helpers compare an expression's intersection (a Point) with a
 * target Point to derive groupings, and apply groupings or slides back onto Points to predict the
 * intersection after aggregation. Block helpers filter and encode Blocks as source or byte code
 * (chosen by MeasureState.compileFormat), then send AddBlock, RemoveBlock, Exec or UpdatePredicate
 * commands and turn the responses into Problems. Column helpers convert protobuf literal tables
 * into ConnectBlox relations for parameter bindings. Translation helpers build rules that convert
 * keys and values between input types and implementation types, and defaultValueAgg and
 * inferOpDefaultValue work out default values for Max/Min aggregations and operators.
 */
package com.dalbelix.bloxweb.measure.cubiql

import com.dalbelix.ast.Name
import com.dalbelix.ast.logiql.{Block, Clause, Delta, DerivationType, Formula, Predicate, Stage, Term, Type}
import com.dalbelix.bloxweb.measure._
import com.dalbelix.bloxweb.measure.lang.CoreLanguage
import com.dalbelix.bloxweb.measure.semantic.{AnnotatedLevel, Dimension, HierarchyAnnotation, LabeledLevel, OperatorBuiltins, Point, Signature, Types}
import com.dalbelix.bloxweb.measure.parser.CubiQLUtil
import com.dalbelix.bloxweb.measure.parser.CubiQLUtil._
import com.dalbelix.connect._
import scala.annotation.tailrec
import scala.collection.JavaConversions
import com.dalbelix.bloxweb._
import com.dalbelix.bloxweb.Workspace
import com.dalbelix.connect.BloxCommand.AddBlock
import com.dalbelix.connect.ConnectBlox.Response
import com.google.common.util.concurrent.{ListenableFuture, Futures}
import com.dalbelix.common.{LevenshteinDFA, Trie}
import com.dalbelix.common.ListenableFutureHelper._
import com.dalbelix.common.logging.Logger
import com.google.common.base.Splitter

/**
 * Holds no fields of its own; the only shared settings read are MeasureState.compileFormat and
 * MeasureState.logLevel, plus the environments passed in.
 */
private[measure] object Helper {

  /**
   * Only the key texts go into the trie; the map's values are ignored.
   */
  def trieMap[T](arg : Map[Name, T]) : Trie = Trie.empty.insertAll(arg.keys.map(_.text))

  def trieSet(arg : Set[Name]) : Trie = Trie.empty.insertAll(arg.map(_.text))

  /**
   * Returns the names stored in the trie that the Levenshtein automaton built from n's text with
   * bound 3 accepts, wrapped back into Names.
   */
  def similar(n : Name, t : Trie) = t.filter(LevenshteinDFA.create(n.text, 3)).toSet.map { 
    (text : String) => Name.of(text) }

  /**
   * Example: p = 3, i = 2, n = 5 gives 3 * (2 + 5) = 21.
   */
  def idCombine(p : BigInt, i : BigInt, n : BigInt) = p * (i + n)

  /**
   * Folds left from n, each pair replacing the accumulator; e.g. pis = [(2,1),(3,0)] with n = 4
   * gives 2*(1+4) = 10, then 3*(0+10) = 30.
   */
  def idCombine(pis : Seq[(BigInt, BigInt)], n : BigInt) : BigInt =
    pis.foldLeft(n){ case (n, (p, i)) => idCombine(p, i, n)}

  /**
   * Order-sensitive hash: with seed 1 and ids [2,3] it gives 13*1+2 = 15, then 13*15+3 = 198,
   * while [3,2] gives 16, then 210.
   */
  def idOrdered[T](seed : BigInt, xs : Seq[T], idF : T => BigInt) = 
    xs.map(idF).foldLeft(seed) { 
      case  (hash, elemId) => 13 * hash + elemId 
    } 

  /**
   * Sorts the element ids before folding, so every permutation of xs yields the same value; e.g.
   * [3,2] and [2,3] with seed 1 both give 198.
   */
  def idUnordered[T](seed : BigInt, xs : Seq[T], idF : T => BigInt) =
    xs.map(idF).sorted.foldLeft(seed) { 
      case (hash, elemId) => 13 * hash + elemId
    }

  /**
   * Trims the ends and collapses each run of whitespace into one underscore, so " a  b c " becomes
   * "a_b_c".
   */
  def sanitize(name: String) = name.trim.replaceAll("\\s+", "_")

  /**
   * relCommand builds its target predicate with this prefix plus the parameter name and
   * "_asInput".
   */
  def relPredName(argument: String) = "measure_rq:relation_" + argument

  def inputPredicateName(pred: Predicate) = Name.of(pred.name.text + "_asInput")

  def renameVolatile(string : String) = "measureService_temp_" + string

  def renameVolatile(name : Name) : Name = Name.of(renameVolatile(name.text))

  /**
   * Converts protobuf rules to surface rules, then to core rules, and keys each by its name;
   * unnamed rules get a fresh name hinted with "rule", so they can never clash with each other.
   */
  def convertRules(rules : Seq[MeasureLanguage.Rule], logger : Logger)(implicit env : Environment) : Map[Name, CoreLanguage.Rule] = {
    val surfaceRules = rules.toList.map(com.dalbelix.bloxweb.measure.lang.ProtobufConversion.convert(_))
    val newRules = com.dalbelix.bloxweb.measure.lang.CoreConversion.convert(surfaceRules, env).foldLeft(Map[Name, CoreLanguage.Rule]()) {
      case (map, rule) =>
        rule.optName match {
          case Some(name) =>
            // A second rule with an already seen name aborts the whole conversion through
            // throwExceptionResponse instead of overwriting the first.
            if (map.contains(name))
              QueryUtils.throwExceptionResponse("Provided rules contains a duplicate: " + name)
            map + (name -> rule)
          case None =>
            map + (Name.fresh(Some("rule")) -> rule)
        }
    }
    // The converted rules are logged only at Debug level or above.
    if (MeasureState.logLevel >= LogLevel.Debug) {
      HandlerUtils.logMessage(logger, "Converted measure rules ", newRules.values.mkString("\n\n"))
    }
    newRules
  }

  @throws(classOf[InvalidRequestException])
  def aggregateToLevel(expr : MeasureProtocol.MeasureExpr, exprPoint : Point, aggPoint : Point, method : MeasureProtocol.AggExpr.Method) : MeasureProtocol.MeasureExpr = {
    MeasureProtocol.MeasureExpr.newBuilder
      .setKind(MeasureProtocol.MeasureExpr.Kind.AGGREGATION)
      .setAggregation(
        MeasureProtocol.AggExpr.newBuilder
          .setMethod(method)
          .setExpr(expr)
          .addAllGrouping(intersectionToProtobufGrouping(exprPoint, aggPoint))
      ).build()
  }

  def intersectionToGrouping(expr : MeasureProtocol.MeasureExpr, aggPoint :Point, env : Environment) : java.util.List[MeasureProtocol.AggExpr.Grouping] = {
    // The expression's own intersection is recovered by converting it to a surface expression and
    // running Analysis.point, rather than being passed in.
    val exprPoint = Analysis.point(ProtobufConversion.convert(expr)(implicitIdentState(env)), env)
    JavaConversions.seqAsJavaList(intersectionToGrouping(exprPoint, aggPoint).map(ProtobufConversion.convertGrouping))
  }

  def intersectionToProtobufGrouping(exprPoint : Point, aggPoint :Point) : java.util.List[MeasureProtocol.AggExpr.Grouping] = {
    JavaConversions.seqAsJavaList(intersectionToGrouping(exprPoint, aggPoint).map(ProtobufConversion.convertGrouping))
  }

  /**
   * For each label of exprPoint: if aggPoint lacks it, yields All(label) to aggregate the
   * dimension away; if aggPoint has a different level, yields Map(label, hierarchy, level); equal
   * levels yield nothing, and labels only in aggPoint are ignored. E.g. exprPoint {time: Day,
   * product: Sku} and aggPoint {time: Month} give [Map(time, h, Month), All(product)].
   */
  def intersectionToGrouping(exprPoint : Point, aggPoint :Point) : List[Surface.Aggregation.Grouping.T] = {
    import Surface.Aggregation.Grouping._
    val levels = exprPoint.levels.keySet.toList
    levels
      .withFilter(label => !aggPoint.levels.contains(label) ||
                        aggPoint.levels(label) != exprPoint.levels(label))
      .map(label =>
        if (aggPoint.levels.contains(label)) {
          val thatALevel = aggPoint.levels(label)
          // The hierarchy in the Map grouping is the one the target level is qualified with at
          // this label.
          val thatQLevel = thatALevel.qualifiedLevel(label)
          Map(label, thatQLevel.optHier, thatALevel.name)
        }
        else
          All(label))
  }

  @tailrec
  private def normalizeAggMethod(method : Surface.Aggregation.Method.T, env : Environment) : Surface.Aggregation.Method.T = {
    import Surface.Aggregation.Method._
    method match {
      case Named(name) =>
        normalizeAggMethod(env.model.getAgg(name), env)
      case _ => method
    }
  }

  /**
   * Uses the metric's declared default aggregation if it has one; otherwise numeric metrics
   * default to Total, other typed metrics to Ambig and metrics whose type cannot be found to
   * Collect. The result is then resolved through any Named aliases.
   */
  def metricAggMethod(metricName: Name, env: Environment): Surface.Aggregation.Method.T = {
    val metric = env.model.getMetric(metricName)

    val method = metric.aux.defaultAggregation.getOrElse(
      Analysis.typeOf(Surface.mkMetric(metricName), env) match {
        case Some(typ) if typ.isNumeric =>
          Surface.Aggregation.Method.Total
        case Some(_) =>
          Surface.Aggregation.Method.Ambig
        case None =>
          Surface.Aggregation.Method.Collect
      }
    )

    normalizeAggMethod(method, env)
  }

  /**
   * With an explicit method, builds an aggregation using the groupings from
   * intersectionToGrouping. Without one, expr must be a Metric: a metric with a recalc rule
   * becomes a parameterised metric at aggPoint's intersection with no aggregation node, and any
   * other metric uses metricAggMethod; any other expression kind is rejected.
   */
  def aggregateToLevel(expr : Surface.Expr, exprPoint : Point, aggPoint : Point,
                       optMethod : Option[Surface.Aggregation.Method.T] = None, env : Environment) : Surface.Expr = {
    import Surface._

    def agg(method : Surface.Aggregation.Method.T) : Surface.Expr = {
      val groupings = intersectionToGrouping(exprPoint, aggPoint)

      mkAggregation(method, expr, groupings)
    }

    optMethod match {
      case None =>
        expr match {
          case Metric(name, _) =>
            val metric = env.model.getMetric(name)
            metric.aux.recalcRuleName match {
              case Some(_) =>
                mkParamMetric(name, aggPoint.intersection, None)
              case None =>
                agg(metricAggMethod(name, env))
            }
          case _ =>
            QueryUtils.throwExceptionResponse("Aggregation method can only be omitted for a metric, " +
                                              "but received expression: " + expr)
        }
      case Some(method) =>
        agg(method)
    }
  }

  /**
   * Overload for callers that always supply the method; it simply wraps it in Some.
   */
  def aggregateToLevel(expr : Surface.Expr, exprPoint : Point, aggPoint :Point,
                       method : Surface.Aggregation.Method.T, env : Environment) : Surface.Expr = {
    aggregateToLevel(expr, exprPoint, aggPoint, Some(method), env)
  }

  /**
   * Equal points need no aggregation, so baseExpr is returned as is; otherwise the expression is
   * aggregated from loPoint up to hiPoint.
   */
  def spreadAgg(baseExpr: Surface.Expr, loPoint: Point, hiPoint: Point, optMethod : Option[Surface.Aggregation.Method.T] = None, env : Environment): Surface.Expr = {
    if (loPoint != hiPoint) {
      aggregateToLevel(baseExpr, loPoint, hiPoint, optMethod, env)
    } else {
      baseExpr
    }
  }

  /**
   * Builds a variable name from label, the level's dimension and the level, e.g. label "t",
   * dimension "Cal", level "Week Day" gives "t_Cal_Week_Day" after sanitize.
   */
  def labeledLevelToVar(label: Name, level: Dimension.Level): String = {
    dimLevelToVar(label, level.getDimension, level)
  }
  def dimLevelToVar(label: Name, dim: Dimension, level: Dimension.Level): String = {
    sanitize(label.text + "_" + dim.name.text + "_" + level.name.text)
  }

  /**
   * All groupings return None because the dimension is dropped; Map groupings are resolved against
   * ctxPoint into a qualified level; any other grouping kind, such as a slide, is rejected.
   */
  def groupingToLevel(grouping : Surface.Aggregation.Grouping.T, ctxPoint : Point) : Option[Surface.QualifiedLevel] = {
    import Surface._

    grouping match {
      case Aggregation.Grouping.All(_) =>
        None
      case g @ Aggregation.Grouping.Map(_, _, _) =>
        Some(CoreConversion.convertMapGroupingToQLevel(g, ctxPoint))
      case u =>
        QueryUtils.throwExceptionResponse("Unsupported aggregation grouping: " + u)
    }
  }

  /**
   * Core counterpart: a Map grouping already carries its labeled level, so no context Point is
   * needed.
   */
  def groupingToLevel(grouping : Core.Aggregation.Grouping.T) : Option[LabeledLevel] = {
    import Core._

    grouping match {
      case Aggregation.Grouping.All(_) =>
        None
      case m : Aggregation.Grouping.Map =>
        Some(m.llevel)
      case u =>
        QueryUtils.throwExceptionResponse("Unsupported aggregation grouping: " + u)
    }
  }

  /**
   * All groupings vanish, so the result has one entry per Map grouping only.
   */
  def coreGroupingsToLevels(groupings : Seq[Core.Aggregation.Grouping.T]) : Seq[LabeledLevel] = {
    groupings.flatMap(g => groupingToLevel(g)).toSeq
  }

  /**
   * Predicts the intersection after aggregation: each qualified level of point keeps its place
   * unless the first grouping for its label applies, in which case All drops it and Map swaps in
   * the new level. The rebuilt levels are turned back into a Point with the model.
   */
  def applyGroupings(point : Point, groupings : List[Surface.Aggregation.Grouping.T], env : Environment) : Point = {
    import Surface._
    val qlevels = point.intersection.levels.foldLeft(Vector[QualifiedLevel]()) {
      case (v, qlevel) =>
        val label = qlevel.label
        val optGrp =
          groupings.find {
            case Aggregation.Grouping.All(l) => l == label
            case Aggregation.Grouping.Map(l,_ ,_) => l == label
            case _ => false
          }
        optGrp match {
          case None =>
            v :+ qlevel
          case Some(grp) =>
            groupingToLevel(grp, point) match {
              case None =>
                v
              case Some(QualifiedLevel(l, dim, oh, level)) =>
                // The grouping's own hierarchy wins; otherwise the original hierarchy is kept only
                // if it contains the new level. E.g. time at Day in a hierarchy [Day, Month, Year]
                // grouped to Month stays in that hierarchy, while grouped to Week it loses its
                // hierarchy.
                val oh_prime = oh match {
                  case s @ Some(_) =>
                    s
                  case None =>
                    qlevel.optHier flatMap {
                      name =>
                        val hier = point.levels(qlevel.label).getDimension.hierarchies(name)
                        val levels = hier.levels.map(_.name)
                        if (levels.contains(level))
                          Some(name)
                        else
                          None
                    }
                }
                v :+ QualifiedLevel(l, dim, oh_prime, level)
            }
        }
    }
    Point.of(qlevels, env.model)
  }

  /**
   * Same rules as applyGroupings on the core representation: the grouping's hierarchy annotation
   * wins, otherwise the point's hierarchy is kept only if it lists the new level, and the result
   * is built without the model.
   */
  def coreApplyGroupings(point : Point, groupings : List[Core.Aggregation.Grouping.T]) : Point = {
    import Core._
    val llevels = point.levels.foldLeft(Seq[LabeledLevel]()) {
      case (v, (label, plevel)) =>
        val optGrp =
          groupings.find {
            case Aggregation.Grouping.All(l) => l == label
            case m : Aggregation.Grouping.Map => m.llevel.label == label
            case _ => false
          }
        optGrp match {
          case None =>
            v :+ LabeledLevel(label, plevel)
          case Some(grp) =>
            groupingToLevel(grp) match {
              case None =>
                v
              case Some(LabeledLevel(label, glevel)) =>
                val oh_prime = glevel.hierAnn.optHier match {
                  case Some(n) => Some(n)
                  case None => plevel.hierAnn.optHier.filter(_.levels.contains(glevel.level))
                }
                v :+ LabeledLevel(label, new AnnotatedLevel(glevel.level, new HierarchyAnnotation(oh_prime)))
            }
        }
    }
    Point.ofLabeled(llevels)
  }

  /**
   * For a slide grouping, the point's levels must include every level of the slide's source
   * (compared by value through Java containsAll), or an exception response is thrown. The source's
   * labels are then projected out and the result is combined with the slide's target point through
   * over. Any other grouping leaves the point unchanged.
   */
  def applySlideGrouping(point : Point, grouping : Surface.Aggregation.Grouping.T, env : Environment) : Point = {
    import Surface._

    grouping match {
      case s : Aggregation.Grouping.Slide =>
        val name = s.mapping
        val model = env.model
        val slide = model.getSlide(name)
        val sourcePoint = slide.source
        val subSet = JavaConversions.asJavaCollection(point.levels.values).containsAll(JavaConversions.asJavaCollection(sourcePoint.levels.values))
        if (!subSet) throw QueryUtils.exceptionResponse(
          "Error applying a slide with source " + sourcePoint + "to an expression with intersection " + point)
        val difference = sourcePoint.levels.keys.foldLeft(point) {
          case (p, n) => p.project(n)
        }
        difference over Point.of(slide.target)
      case _ =>
        point
    }
  }

  /**
   * Core counterpart of the surface slide handling, with the same subset check, projection and
   * combination with the slide target.
   */
  def applySlideGrouping(point : Point, grouping : Core.Aggregation.Grouping.T, env : Environment) : Point = {
    import Core._

    grouping match {
      case s : Aggregation.Grouping.Slide =>
        val name = s.mapping
        val model = env.model
        val slide = model.getSlide(name)
        val sourcePoint = slide.source
        val subSet = JavaConversions.asJavaCollection(point.levels.values).containsAll(JavaConversions.asJavaCollection(sourcePoint.levels.values))
        if (!subSet) throw QueryUtils.exceptionResponse(
          "Error applying a slide with source " + sourcePoint + "to an expression with intersection " + point)
        val difference = sourcePoint.levels.keys.foldLeft(point) {
          case (p, n) => p.project(n)
        }
        difference over Point.of(slide.target)
      case _ =>
        point
    }
  }

  /**
   * Computes the start point from the expression's own intersection and delegates to the
   * four-argument stepTo.
   */
  def stepTo(expr : MeasureProtocol.MeasureExpr, dest : Point, env : Environment) : Option[Point] = {
    stepTo(expr, Analysis.point(ProtobufConversion.convert(expr)(implicitIdentState(env)), env), dest, env)
  }

  /**
   * Returns whatever Point.stepTo yields when stepping from start toward dest along the unwind
   * order that Analysis derives for expr at dest.
   */
  def stepTo(expr : MeasureProtocol.MeasureExpr, start : Point, dest : Point, env : Environment) : Option[Point] = {
    start.stepTo(dest, Analysis.unwindOrder(ProtobufConversion.convert(expr)(implicitIdentState(env)), dest, env))
  }

  /**
   * Drops declarations of predicates the environment already knows, keeping every other clause, so
   * the result may have no clauses left; filterBlocks and execSourceCommand skip such blocks.
   */
  def filterRedundantDecls(block: Block, env: com.dalbelix.ast.logiql.Environment): Block = {
    val filteredClauses = block.clauses filter {
      case Clause.PredDecl(pred) =>
        !env.predicates.contains(pred.name)
      case _ =>
        true
    }
    block.copy(clauses = filteredClauses)
  }

  /**
   * Runs a transactional batch script that lists the database-lifetime blocks, splits its output
   * into trimmed non-empty lines and keeps only names starting with Program.blockPrefix. A
   * response exception becomes a Left Problem.
   */
  def computeBlocks(workspace : Workspace): Either[Problem, Set[Name]] = {
    val request = ConnectBlox.Request.newBuilder().
                                     setExecuteBatchScript(
                                       ConnectBlox.ExecuteBatchScript.newBuilder().
                                                                      setWorkspace(workspace.getName).
                                                                      setScript(
      """
            |summary --lifetime database --kind BLOCKS
          """.stripMargin).
                                                                      setTransactional(true)).
                                     build()
    val future = ConnectBloxUtils.callAsync(request)
    // future.get blocks the calling thread until the workspace answers.
    val response = future.get()
    if (response.hasException()) {
      Left(Problem(Problem.Runtime,
                   Problem.Error,
                   "Error retrieving installed blocks from " + workspace + ": " +
                   response.getException.getMessage))
    } else {
      val splitter = Splitter.on("\n").trimResults().omitEmptyStrings()
      val blocks = splitter.splitToList(response.getExecuteBatchScript.getOutput)
      Right(JavaConversions.asScalaBuffer(blocks).filter(_.startsWith(Program.blockPrefix)).
                                                 map(Name.of(_)).toSet)
    }
  }

  /**
   * An empty set returns None without contacting the workspace; otherwise all names go in one
   * RemoveBlock command inside a single transaction.
   */
  def removeBlocks(workspace : Workspace, blocks : Set[Name]): Option[Problem] = {
    if (!blocks.isEmpty) {
      val command = BloxCommand.Command.newBuilder().setRemoveBlock(BloxCommand.RemoveBlock.newBuilder().addAllBlockName(JavaConversions.setAsJavaSet(blocks.map(_.text)))).build()
      val request = ConnectBloxUtils.buildTransaction(workspace, command).build()
      val future = ConnectBloxUtils.callAsync(request)
      val response = future.get()
      if (response.hasException) {
        Some(Problem(Problem.Runtime,
                     Problem.Error,
                     "Exception while removing blocks: " +
                     response.getException.getMessage))
      } else {
        val commands = response.getTransaction.getCommandList
        // Only one command was sent, so the first command result is the one to check for an
        // exception.
        val command = JavaConversions.asScalaBuffer(commands).head
        if (command.hasException) {
          Some(Problem(Problem.Runtime,
                       Problem.Error,
                       "Exception while removing blocks: " +
                       command.getException.getMessage))
        } else {
          None
        }
      }
    } else {
      None
    }
  }

  /**
   * Single-block convenience form; it has the same filtering and result handling as
   * installBlocksAsync.
   */
  def installBlockAsync(block: Block,
                        workspace: Workspace,
                        env: com.dalbelix.ast.logiql.Environment,
                        logger: Logger,
                        clientId: String = ""): ListenableFuture[ProblemResult[Unit]] = {
    installBlocksAsync(Seq(block), workspace, env, logger, clientId)
  }

  /**
   * In "logiql" format blocks are first stripped of already declared predicates and sent as source
   * text; in any other format they are sent as byte code unfiltered. Either way blocks left
   * without clauses are dropped.
   */
  private def filterBlocks(blocks: Seq[Block],
                           env: com.dalbelix.ast.logiql.Environment) = {
    val filteredBlocks = blocks map { block =>
      if (MeasureState.compileFormat == "logiql")
        filterRedundantDecls(block, env)
      else
        block
    }
    filteredBlocks.withFilter(_.clauses.nonEmpty).map { block =>
      if (MeasureState.compileFormat == "logiql")
        sourceBlock(block)
      else
        byteCodeBlock(block)
    }
  }

  /**
   * If filtering leaves nothing, an already completed success future is returned and the workspace
   * is not contacted. Otherwise every block goes in one transaction, and an error string from
   * installAddBlocksAsync is logged and turned into a ProblemFailure.
   */
  def installBlocksAsync(blocks: Seq[Block],
                         workspace: Workspace,
                         env: com.dalbelix.ast.logiql.Environment,
                         logger: Logger,
                         clientId: String = ""): ListenableFuture[ProblemResult[Unit]] = {
    val filteredBlocks = filterBlocks(blocks, env)
    if (filteredBlocks.isEmpty) {
      Futures.immediateFuture(ProblemSuccess(()))
    } else {
      val resultFuture = installAddBlocksAsync(filteredBlocks, workspace, logger, clientId)
      flatMap(resultFuture){ (optError : Option[String]) =>
        val result =
          optError match {
            case Some(err) =>
              val msg = new StringBuilder
              msg ++= "Encountered error\n\n"
              msg ++= err
              msg ++= "\n\n"
              msg ++= "while attempting to install logic\n\n"
              HandlerUtils.logMessage(logger, "Failure while installing logic", msg.toString())
              ProblemFailure(Set(Problem(Problem.Exception, Problem.Error,
                                       "Failure while installing logic:\n" + msg.toString())))
            case None =>
              ProblemSuccess(())
          }
          Futures.immediateFuture(result)
      }
    }
  }

  /**
   * Sends the block as serialized protobuf under the LB0 language.
   */
  def byteCodeBlock(block: Block): AddBlock = {
    BloxCommand.AddBlock.newBuilder.
      setBlockName(block.blockName.text).
      setLanguage(BloxCommand.Language.LB0).
      setLogic(block.toProtoBuf.toByteString).
      build
  }

  /**
   * Sends the block's printed LogiQL text, UTF-8 encoded, under the LB language.
   */
  def sourceBlock(block: Block): AddBlock = {
    BloxCommand.AddBlock.newBuilder.
      setBlockName(block.blockName.text).
      setLanguage(BloxCommand.Language.LB).
      setLogic(com.google.protobuf.ByteString.copyFromUtf8(block.toString)).
      build
  }

  /**
   * Builds one AddBlock command per block in a single transaction tagged with clientId and
   * executes it asynchronously. The future yields None on success or an error string from the
   * first failing check: response exception, no command result, command exception, or compile
   * errors.
   */
  private def installAddBlocksAsync(addBlocks: Seq[AddBlock],
                                    workspace: Workspace,
                                    logger: Logger,
                                    clientId: String = ""): ListenableFuture[Option[String]] = {
    val commands = addBlocks.map { a => BloxCommand.Command.newBuilder.setAddBlock(a).build }
    val requestBuilder = 
      ConnectBlox.Request.newBuilder.
        setTransaction(
          ConnectBlox.Transaction.newBuilder
            .setWorkspace(workspace.getName)
            .addAllCommand(JavaConversions.seqAsJavaList(commands)))
        .setClientId(clientId)
    val respFuture =
      ConnectBloxExecutors.createDefaultNoExceptions(logger).execute(requestBuilder)

    flatMap(respFuture)((resp: Response) => {
      val optError =
        if (resp.hasException) {
          Some("Exception when attempting to add generated block: " + resp.getException.getMessage)
        } else {
          val tresp = resp.getTransaction
          // Only the first command result is examined, even when several blocks were added.
          if (tresp == null || tresp.getCommandCount == 0) {
            Some("No response to request to add generated block.")
          } else {
            val cresp = tresp.getCommand(0)
            if (cresp.hasException) {
              Some("Exception when attempting to add generated block: " + cresp.getException.getMessage)
            } else {
              val abr = cresp.getAddBlock
              if (!abr.hasProblems) None
              else {
                val probs = abr.getProblems
                // Warnings are reported only when debug logging is on, and they never turn the
                // result into an error.
                if (MeasureState.logLevel >= LogLevel.Debug) {
                  if (probs.getWarningCount > 0) {
                    val problemReport = new StringBuilder
                    JavaConversions.asScalaBuffer(probs.getWarningList).foreach{ warn =>
                    }
                    HandlerUtils.logMessage(logger,
                      "Compilation warnings when adding generated block",
                      problemReport.toString())
                  }
                }
                // Only a nonzero error count makes the install fail.
                if (probs.getErrorCount > 0) {
                  val problemReport = new StringBuilder
                  problemReport.append("Compilation errors when attempting to add generated block:\n")
                  JavaConversions.asScalaBuffer(probs.getWarningList).foreach{ err =>
                  }
                  Some(problemReport.toString())
                } else {
                  None
                }
              }
            }
          }
        }
      Futures.immediateFuture(optError)
    })
  }

  def updatePredicate(name: String,
                      rel: BloxCommand.Relation,
                      delta : BloxCommand.DeltaModifier): BloxCommand.Command = {
    // Addresses the predicate by its global qualified name and carries the relation data and delta
    // modifier, e.g. ASSERTIONS, as given.
    BloxCommand.Command.newBuilder.
      setUpdatePredicate(
        BloxCommand.UpdatePredicate.newBuilder.
          setPredicate(
            BloxCommand.PredicateName.newBuilder.setGlobalName(
              BloxCommand.GlobalPredicateName.newBuilder.setQualifiedName(name))).
          setRelation(rel).
          setDelta(delta)).
      build
  }

  /**
   * Produces a one-column, one-row relation whose column kind follows the constant's type;
   * decimals go through the connect Conversions helper into a Decimal128 column.
   */
  private def constantToRelation(con : Constant): BloxCommand.Relation = {
    val column = BloxCommand.Column.newBuilder
    con match {
      case BoolConstant(b) =>
        column.setBoolColumn(BloxCommand.BoolColumn.newBuilder.addValues(b))
      case DecimalConstant(d) => 
        val decCol = BloxCommand.Decimal128Column.newBuilder
        com.dalbelix.connect.Conversions.convert(decCol, d.bigDecimal)
        column.setDecimal128Column(decCol)
      case FloatConstant(f) =>
        column.setFloat64Column(BloxCommand.Float64Column.newBuilder.addValues(f))
      case IntConstant(i) =>
        column.setInt64Column(BloxCommand.Int64Column.newBuilder.addValues(i))
      case StringConstant(s) =>
        column.setStringColumn(BloxCommand.StringColumn.newBuilder.addValues(s))
    }
    BloxCommand.Relation.newBuilder.addColumn(column).build
  }

  def relCommand(param: Core.Param,
                 literal : Surface.Literal): BloxCommand.Command = {
    // The arity counts one column per level in the parameter's point plus one if it has a scalar
    // type, e.g. a point {time, product} with a scalar gives 3. Arity 0 is sent as the single-true
    // relation instead of the literal table.
    val argPredName = relPredName(param.name.text + "_asInput")
    val arity = param.sig.point.levels.size + param.sig.scalarType.fold(0)( _ => 1)
    val rel = if (arity == 0) degenerateRelation else tableAsRel(literal)
    updatePredicate(argPredName, rel, BloxCommand.DeltaModifier.ASSERTIONS)
  }

  def checkParams(exprs: Iterable[Core.Expr],
                  params : Map[Core.Param, Surface.Expr],
                  env: Environment): Set[Problem] = {
    // Walks every expression with a RelVisitor to gather the parameters they reference.
    val relVisitor = new CoreAnalysis.RelVisitor(env)
    for (expr <- exprs) {
      expr.walk(relVisitor)
    }
    val exprParams = relVisitor.rels
    val duplicateParams = exprParams.groupBy(_.name)
    for ((name, params) <- duplicateParams) {
    }
    // Missing bindings are found by name only, so a binding whose name matches counts as provided
    // whatever its signature; one Problem is returned per missing name.
    val missingParams = exprParams.map(_.name) -- params.keys.map(_.name)
    val missingProblems = missingParams map {
      missing => Problem(Problem.Request, Problem.Error, "Request does not provide a binding for " + missing)
    }
    for (param <- exprParams) {
    }
    missingProblems
  }

  /**
   * In "logiql" format the block is filtered against the symbol table's LogiQL environment and
   * sent as source; otherwise it is sent unfiltered as byte code. None means there is nothing to
   * execute.
   */
  def execCommand(execBlock: Block, stab: SymbolTable): Option[BloxCommand.Command] = {
    if (MeasureState.compileFormat == "logiql") {
      execSourceCommand(filterRedundantDecls(execBlock, stab.getEnvironment.logiql))
    } else
      execByteCodeCommand(execBlock)
  }

  /**
   * Returns None for a block without clauses; otherwise an Exec command with the block's printed
   * LogiQL under LB.
   */
  def execSourceCommand(execBlock: Block): Option[BloxCommand.Command] = {
    if (execBlock.clauses.nonEmpty) {
      Some(BloxCommand.Command.newBuilder.
        setExec(
          BloxCommand.ExecBlock.newBuilder.
            setBlockName(execBlock.blockName.text).
            setLanguage(BloxCommand.Language.LB).
            setLogic(com.google.protobuf.ByteString.copyFromUtf8(execBlock.toString))).
        build)
    } else None
  }

  /**
   * Byte-code counterpart of execSourceCommand: an Exec command with the serialized block under
   * LB0, or None when the block has no clauses.
   */
  def execByteCodeCommand(execBlock: Block): Option[BloxCommand.Command] = {
    if (execBlock.clauses.nonEmpty) {
      Some(
        BloxCommand.Command.newBuilder.
          setExec(
            BloxCommand.ExecBlock.newBuilder.
              setBlockName(execBlock.blockName.text).
              setLanguage(BloxCommand.Language.LB0).
              setLogic(execBlock.toProtoBuf.toByteString)).
          build)
    } else None
  }

  /**
   * Describes how one level's variable is converted: its name, the type values arrive in, and an
   * optional binary predicate linking that type to the implementation type.
   */
  case class LevelTranslationInfo(suggestedVarName: Name,
                                  inputType: Type.T,
                                  translationPred: Option[Predicate]) {
    /**
     * The conversion predicate must have arity 2, else an exception response is thrown. Its first
     * key type and last argument type are compared with inputType, and the other one is returned.
     * E.g. keys [string] and last argument Sku with inputType string give Sku; with no predicate
     * the input type is returned.
     */
    def implType: Type.T =
      translationPred match {
        case Some(p) =>
          if (p.arity != 2) {
            QueryUtils.throwExceptionResponse(
            p.name + " is not a valid conversion predicate.  It has arity "
            + p.arity + ", but 2 is expected.")
          }
          val firstTyp = p.keys.head
          val lastType = p.lastArg
          if (firstTyp == inputType) lastType else firstTyp
        case None => inputType
      }
  }

  def translationFor(l: Dimension.Level, env: Environment): LevelTranslationInfo = {
    // A level with an id attribute is read through that attribute's predicate with the attribute's
    // type as input type; otherwise the level's implementation type decides.
    val implType = LogiQLConversion.convertL(l.impl)(env)
    l.attrs.get(Names.id) match {
      case Some(Dimension.Level.Attribute(pred, t)) =>
        LevelTranslationInfo(l.name, LogiQLConversion.convertL(t)(env), Some(env.logiql.getPredicate(pred.name)))
      case None =>
        translationFor(l.name, implType, env)
    }
  }

    // Entity types are read in their backing type and converted through the type's conversion
    // predicate; any other type is used directly with no predicate.
    def translationFor(name: Name, implType: Type.T, env: Environment): LevelTranslationInfo = {
      val (
        mapPred: Option[Predicate], 
        inputType: Type.T
      ) = implType match {
        case Type.Entity(typeName, _) =>
          val typDef = env.model.getType(typeName)
          (Some(env.logiql.getPredicate(typDef.conversionPred)),
            LogiQLConversion.convert(typDef.backingType)(env))
        case _ =>
          (None, implType)
      }
      LevelTranslationInfo(name, inputType, mapPred)
    }

  /**
   * Builds a rule that asserts into target every tuple of source, converting each key and the
   * optional value through its level's translation predicate.
   */
  def mkTranslationRule(target: Predicate,
                        source: Predicate,
                        transInfo: Seq[LevelTranslationInfo],
                        valueTrans: Option[LevelTranslationInfo]): Clause.Rule = {

    // Returns the head-side variable, the body-side variable, their declarations and the optional
    // conversion atom that links them.
    def prepTerms(t : LevelTranslationInfo) : (Term.Var, Term.T, Set[Clause.VarDecl], Option[Formula.Atom]) = {
      val n = t.suggestedVarName
      t.translationPred match {
        case None =>
          // No translation predicate, simply declare the ref mode as a variable, and use it
          // directly.
          (Term.Var(n), Term.Var(n), Set(Clause.VarDecl(n, t.inputType)), None)
        case Some(p) =>
          // The head side gets a derived name, n plus "_prime_internal", while the body keeps n,
          // so the two sides never share a variable.
          val target_side_name = Name.of(n.text + "_prime_internal")
          val src_side_name = n
          val target_side_var = Term.Var(target_side_name)
          val src_side_var = Term.Var(n)

          // For a one-key predicate, a refmode predicate takes the head variable as key and the
          // body variable as value, while a constructor takes them the other way round; any other
          // one-key predicate is rejected. Predicates with more keys take both variables as keys
          // and no value.
          val (keys, values) =
            if (p.keys.length == 1) {
              if (p.refmode) {
                // map from the refmode form to the decomposed type form
                (Seq(target_side_var), Seq(src_side_var))
              }
              else if (p.constructor) {
                // map from the decomposed type form to the refmode form
                // p is the constructor for the refmode
                (Seq(src_side_var), Seq(target_side_var))
              }
              else {
                QueryUtils.throwExceptionResponse("Unexpected conversion predicate " + p)
              }
            }
            else {
              (Seq(target_side_var, src_side_var), Seq())
            }
          // The head variable is typed at the implementation type and the body variable at the
          // input type.
          val varDecls = Set(Clause.VarDecl(target_side_name, t.implType), Clause.VarDecl(src_side_name, t.inputType))
          val atom = Formula.Atom(p, ks = keys, vs = values, stage = Stage.None)
          (target_side_var, src_side_var, varDecls, Some(atom))
      }
    }

    val keys = transInfo map prepTerms
    val value = valueTrans map prepTerms

    // A target with value columns puts the translated value in the value position; otherwise it is
    // appended to the keys. E.g. keys [a, b] and value v give (a', b' ; v') or (a', b', v').
    val (keyHeadNames, valHeadVar)
        = if (target.values.nonEmpty)
            (keys map { _._1 },
              value.map { _._1 }.toSeq)
          else
            (keys.map{ _._1 } ++ value.map{ _._1 },
              Seq())

    // The source atom uses the same placement rule, judged by whether source has value columns.
    val (keyBodyNames, valBodyVar)
        = if (source.values.nonEmpty)
            (keys map { _._2 },
              value.map{ _._2 }.toSeq)
          else
            (keys.map{ _._2 } ++ value.map{ _._2 },
              Seq())

    val keyVarDecls = keys.map { _._3 }.flatten.toSet
    val keyConversions = keys.map { _._4 }.flatten

    val valVarDecl = value.map { _._3 }.toSet.flatten
    val valConversion = value.map { _._4 }.flatten

    val head = Formula.Atom(target, keyHeadNames, valHeadVar, delta = Delta.Assert)
    // A pulse source is matched on its assertions; any other source is matched as it stands.
    val inputDelta = if(source.pulse) Delta.Assert else Delta.None
    val input = Formula.Atom(source, keyBodyNames, valBodyVar, delta = inputDelta)

    val allVars = keyVarDecls ++ valVarDecl
    val conversionAtoms = keyConversions ++ valConversion

    // The body is the source atom followed by key conversions, then the value conversion, all
    // conjoined, and the head asserts into target.
    Clause.Rule(allVars, Set(), Seq(head), Formula.Conj(input +: conversionAtoms))
  }

  /**
   * For a predicate with no keys, declares an EDB "_asInput" predicate with one boolean value and
   * adds a rule that asserts the nullary predicate when that input is asserted as true.
   */
  def degenerateInputClauses(topPredAtRawType: Predicate) = {
    val nameAtInputTypes = inputPredicateName(topPredAtRawType)
    val topPredAtMeasureInputTypes = Predicate(nameAtInputTypes, Seq(), Seq(Type.Boolean), DerivationType.EDB, refmode = true)
    Seq(
      Clause.PredDecl(topPredAtMeasureInputTypes),
      Clause.Rule(
        Set(),
        Set(),
        Seq(
          Formula.Atom(topPredAtRawType, Seq(), delta = Delta.Assert)
        ),
        Formula.Atom(
          topPredAtMeasureInputTypes,
          Seq(),
          Seq(Term.BoolConstant(true)),
          Delta.Assert)
      )
    )
  }

  /**
   * One boolean column holding the single value true; relCommand sends it for zero-arity
   * parameters.
   */
  def degenerateRelation : BloxCommand.Relation = {
    BloxCommand.Relation.newBuilder()
      .addColumn(
      BloxCommand.Column.newBuilder.setBoolColumn(
        BloxCommand.BoolColumn.newBuilder.addValues(true)))
      .build()
  }

  def colWellformed(c: MeasureProtocol.Column): Boolean = {
    import com.dalbelix.common.Booleans._
    // True when at least one of the five column kinds is set; it does not check that only one is.
    exists(c.hasBoolColumn, c.hasIntColumn, c.hasFloatColumn, c.hasStringColumn, c.hasDecimalColumn)
  }

  /**
   * Puts the source value list straight into the builder's values_ field by reflection instead of
   * adding values one at a time; getDeclaredField throws NoSuchFieldException if the builder has
   * no field of that name.
   */
  def convertBoolCol(c : MeasureProtocol.BoolColumn) : BloxCommand.BoolColumn = {
    val builder = BloxCommand.BoolColumn.newBuilder
    val valuesField = builder.getClass.getDeclaredField("values_")
    valuesField.setAccessible(true)
    valuesField.set(builder, c.getValueList)
    builder.build
  }

  /**
   * Same reflective copy as convertBoolCol, for 64-bit integer values.
   */
  def convertIntCol(c : MeasureProtocol.IntColumn) : BloxCommand.Int64Column = {
    val builder = BloxCommand.Int64Column.newBuilder
    val valuesField = builder.getClass.getDeclaredField("values_")
    valuesField.setAccessible(true)
    valuesField.set(builder, c.getValueList)
    builder.build
  }

  /**
   * Same reflective copy as convertBoolCol, for 64-bit float values.
   */
  def convertFloatCol(c : MeasureProtocol.FloatColumn) : BloxCommand.Float64Column = {
    val builder = BloxCommand.Float64Column.newBuilder
    val valuesField = builder.getClass.getDeclaredField("values_")
    valuesField.setAccessible(true)
    valuesField.set(builder, c.getValueList)
    builder.build
  }

  /**
   * Same reflective copy as convertBoolCol, for string values.
   */
  def convertStringCol(c : MeasureProtocol.StringColumn) : BloxCommand.StringColumn = {
    val builder = BloxCommand.StringColumn.newBuilder
    val valuesField = builder.getClass.getDeclaredField("values_")
    valuesField.setAccessible(true)
    valuesField.set(builder, c.getValueList)
    builder.build
  }

  /**
   * Decimal columns come in two forms: string values are parsed into BigDecimals and appended one
   * by one, while split sign, integral and fractional lists are copied into the builder's fields
   * by reflection. A column with neither form builds an empty column.
   */
  def convertDecimalCol(c : MeasureProtocol.DecimalColumn) : BloxCommand.Decimal128Column = {
    val builder = BloxCommand.Decimal128Column.newBuilder
    if (c.getValueCount > 0) {
      JavaConversions.asScalaBuffer(c.getValueList).foreach (s => {
        com.dalbelix.connect.Conversions.convert(builder, new java.math.BigDecimal(s))
      })
    } else if (c.getNegativeCount > 0) {
      // set fields directly
      val clazz = builder.getClass

      val fn = clazz.getDeclaredField("negative_")
      fn.setAccessible(true)
      fn.set(builder, c.getNegativeList)

      // integral digits
      val fi = clazz.getDeclaredField("integralDigits_")
      fi.setAccessible(true)
      fi.set(builder, c.getIntegralDigitList)

      // fractional digits
      val ff = clazz.getDeclaredField("fractionDigits_")
      ff.setAccessible(true)
      ff.set(builder, c.getFractionDigitList)
    }
    builder.build
  }

  /**
   * Counts rows for whichever kind is set first; for decimals, string values take precedence over
   * split lists, and a decimal column with neither has 0 rows. A column with no kind set throws.
   */
  def columnSize(c : MeasureProtocol.Column): Int = {
    if (c.hasBoolColumn) {
      c.getBoolColumn.getValueCount
    } else if (c.hasIntColumn) {
      c.getIntColumn.getValueCount
    } else if (c.hasFloatColumn) {
      c.getFloatColumn.getValueCount
    } else if (c.hasStringColumn) {
      c.getStringColumn.getValueCount
    } else if (c.hasDecimalColumn) {
      val decColumn = c.getDecimalColumn
      if (decColumn.getValueCount > 0) {
        decColumn.getValueCount
      } else if (decColumn.getNegativeCount > 0) {
        decColumn.getNegativeCount
      } else {
        0
      }
    } else {
      QueryUtils.throwExceptionResponse("Unknown column type")
    }
  }

  /**
   * Converts every kind that is set but then requires exactly one; zero or several kinds throw an
   * exception response with the message "size", which tableAsRel catches.
   */
  def convertCol(c : MeasureProtocol.Column) : BloxCommand.Column = {
    val cout = BloxCommand.Column.newBuilder
    var columns_converted_already = 0
    if (c.hasBoolColumn) {
      cout.setBoolColumn (convertBoolCol (c.getBoolColumn))
      columns_converted_already += 1
    }
    if (c.hasIntColumn) {
      cout.setInt64Column(convertIntCol(c.getIntColumn))
      columns_converted_already += 1
    }
    if (c.hasFloatColumn) {
      cout.setFloat64Column(convertFloatCol(c.getFloatColumn))
      columns_converted_already += 1
    }
    if (c.hasStringColumn) {
      cout.setStringColumn (convertStringCol (c.getStringColumn))
      columns_converted_already += 1
    }
    if (c.hasDecimalColumn) {
      cout.setDecimal128Column(convertDecimalCol(c.getDecimalColumn))
      columns_converted_already += 1
    }
    if (columns_converted_already != 1) {
      QueryUtils.throwExceptionResponse("size")
    }
    cout.build
  }

  /**
   * Converts the columns in their given order, so column positions are kept in the relation.
   */
  def tableAsRel(columns: List[MeasureProtocol.Column]): BloxCommand.Relation = {
    BloxCommand.Relation.newBuilder().
        addAllColumn(JavaConversions.seqAsJavaList(columns.map(convertCol))).build()
  }

  /**
   * Converts the literal to protobuf and reads its columns. Only the "size" error from convertCol
   * is replaced by a message that shows the literal; any other exception passes through.
   */
  def tableAsRel(literal : Surface.Literal): BloxCommand.Relation = {
    val columns = JavaConversions.asScalaBuffer(ProtobufConversion.convert(literal).getLiteral.getColumnList).toList
    try {
      tableAsRel(columns)
    }
    catch {
      case e : Exception if e.getMessage == "size" =>
        QueryUtils.throwExceptionResponse(
          "The following table, defined as protobuf input, appears to have too many or too few columns:\n " +
          literal.toString)
    }
  }

  @tailrec
  def isZero(mExpr : MeasureProtocol.MeasureExpr): Boolean = {
    import com.dalbelix.bloxweb.measure.MeasureProtocol.MeasureExpr
    mExpr.getKind match {
      case MeasureExpr.Kind.LITERAL =>
        CubiQLUtil.forAllValues(mExpr.getLiteral, scalar => CubiQLUtil.isZero(scalar))
      case MeasureExpr.Kind.WIDEN =>
        isZero(mExpr.getWiden.getExpr)
      case _ =>
        false
    }
  }

  @tailrec
  def isOne(mExpr : MeasureProtocol.MeasureExpr): Boolean = {
    import com.dalbelix.bloxweb.measure.MeasureProtocol.MeasureExpr
    mExpr.getKind match {
      case MeasureExpr.Kind.LITERAL =>
        CubiQLUtil.forAllValues(mExpr.getLiteral, scalar => CubiQLUtil.isOne(scalar))
      case MeasureExpr.Kind.WIDEN =>
        isOne(mExpr.getWiden.getExpr)
      case _ =>
        false
    }
  }

  /**
   * Builds a one-row literal with an empty intersection and a singleton type of the constant's
   * kind. Decimals lose trailing zeros and are stored as split sign, integral and fractional
   * digits.
   */
  def constAsLiteral(constant: Constant): MeasureProtocol.MeasureExpr = {
    val typBuilder = MeasureProtocol.ValueType.newBuilder.setKind(MeasureProtocol.ValueType.Kind.SINGLETON)
    val relBuilder = MeasureProtocol.LiteralExpr.newBuilder
    constant match {
      case StringConstant(s) =>
        typBuilder.setType(MeasureProtocol.Type.newBuilder.setKind(MeasureProtocol.Type.Kind.STRING))
        relBuilder.addColumn(MeasureProtocol.Column.newBuilder.setStringColumn(MeasureProtocol.StringColumn.newBuilder().addValue(s)))
      case IntConstant(i) =>
        typBuilder.setType(MeasureProtocol.Type.newBuilder.setKind(MeasureProtocol.Type.Kind.INT))
        relBuilder.addColumn(MeasureProtocol.Column.newBuilder.setIntColumn(MeasureProtocol.IntColumn.newBuilder().addValue(i)))
      case FloatConstant(f) =>
        typBuilder.setType(MeasureProtocol.Type.newBuilder.setKind(MeasureProtocol.Type.Kind.FLOAT))
        relBuilder.addColumn(MeasureProtocol.Column.newBuilder.setFloatColumn(MeasureProtocol.FloatColumn.newBuilder().addValue(f)))
      case DecimalConstant(d) =>
        typBuilder.setType(MeasureProtocol.Type.newBuilder.setKind(MeasureProtocol.Type.Kind.DECIMAL))
        val tup = com.dalbelix.connect.Conversions.convert(d.bigDecimal.stripTrailingZeros)
        relBuilder.addColumn(MeasureProtocol.Column.newBuilder
          .setDecimalColumn(
          MeasureProtocol.DecimalColumn.newBuilder
            .addNegative(tup.get1())
            .addIntegralDigit(tup.get2())
            .addFractionDigit(tup.get3())))
      case BoolConstant(b) =>
        typBuilder.setType(MeasureProtocol.Type.newBuilder.setKind(MeasureProtocol.Type.Kind.BOOLEAN))
        relBuilder.addColumn(MeasureProtocol.Column.newBuilder.setBoolColumn(MeasureProtocol.BoolColumn.newBuilder().addValue(b)))
    }
    MeasureProtocol.MeasureExpr.newBuilder
      .setKind(MeasureProtocol.MeasureExpr.Kind.LITERAL)
      .setLiteral(
        relBuilder.setSignature(
          MeasureProtocol.BaseSignature.newBuilder()
            .setIntersection(MeasureProtocol.Intersection.newBuilder())
            .setType(typBuilder)
        )
      ).build()
  }

  def constantToScalar(constant: Constant): Scalar = {
    constant match {
      case StringConstant(const) => new StringScalar(const)
      case BoolConstant(const) => new BooleanScalar(const)
      case IntConstant(const) => new IntScalar(const)
      case FloatConstant(const) => new FloatScalar(const)
      // Decimals are normalised the same way as in constAsLiteral, so 1.50 and 1.5 become equal
      // scalars.
      case DecimalConstant(const) =>
        // Canonical form for decimals is without trailing zeros.
        new DecimalScalar(const.bigDecimal.stripTrailingZeros)
      case _ => throw new RuntimeException("Impossible!")
    }
  }

  /**
   * Returns the unbuilt builder so callers can adjust it before calling build.
   */
  def binOp(op: MeasureProtocol.Op.Kind, left: MeasureProtocol.MeasureExpr, right: MeasureProtocol.MeasureExpr) : MeasureProtocol.MeasureExpr.Builder = {
    MeasureProtocol.MeasureExpr.newBuilder()
      .setKind(MeasureProtocol.MeasureExpr.Kind.OP)
      .setOp(MeasureProtocol.OpExpr.newBuilder()
      .setOp(MeasureProtocol.Op.newBuilder().setKind(op))
      .addExpr(left)
      .addExpr(right)
    )
  }

  /**
   * Applies only to Max or Min over an expression with a numeric default; every other case returns
   * None. Source positions missing from the data are treated as holding the default, so such cells
   * are combined with that default instead of ignoring it.
   */
  def defaultValueAgg(aggExpr : Core.Aggregation, env: Environment) : Option[Core.Expr] = {
    import Core._
    val Aggregation(method, expr, groupings, sig, anns) = aggExpr
    val optDefault = CoreAnalysis.defaultValue(expr, env)
    if  ((method == Aggregation.Method.Max || method == Aggregation.Method.Min) && optDefault.isDefined && optDefault.get.typ.isNumeric) {
      val srcPt = expr.sig.point
      val tgtPt = aggExpr.sig.point
      val defaultValueExpr = Cubinators.constantCoreExpr(optDefault.get)
      val typ = optDefault.get.typ
      val srcSig = Signature.singleValued(srcPt, typ)
      val tgtSig = Signature.singleValued(tgtPt, typ)
      val srcIntSig = Signature.singleValued(srcPt, Types.Int)
      val tgtIntSig = Signature.singleValued(tgtPt, Types.Int)
      // Keeps only stored values that differ from the default, then aggregates them with the same
      // method and also counts them per target cell.
      val nondefault = Filter(expr,List(Filter.Comparison(Comparator.NotEquals,defaultValueExpr)), disj = false, srcSig, Annotations.empty)
      val nondefaultMop = Aggregation(method, nondefault, groupings, tgtSig, Annotations.empty)
      val nondefaultCount = Aggregation(Aggregation.Method.Count, nondefault, groupings, tgtIntSig, Annotations.empty)
      // For each grouped label, counts the source level's members, through their id attribute,
      // that fall in each target cell, then widens that count to the target point. A slide
      // grouping makes the whole method return None from inside this map.
      val levelCounts = groupings map { grouping =>
        val label = grouping match {
          case Aggregation.Grouping.All(_l) => _l
          case m : Aggregation.Grouping.Map => m.llevel.label
          case _ : Aggregation.Grouping.Slide =>
            return None
        }
        val srcLevel = LabeledLevel(label, AnnotatedLevel.of(srcPt.levels(label).qualifiedLevel(label), env.model))
        val attrTyp = new Types.SingleType(srcPt.levels(label).level.getAttribute(Names.id).typ)
        val srcAttrSig = Signature.baseSignature(Point.ofLabeled(Seq(srcLevel)), attrTyp)
        val optTgtLevel = tgtPt.levels.get(label).map {_.qualifiedLevel(label)}
        val tgtAttrIntSig = Signature.singleValued(optTgtLevel.map {tgtLevel => Point.of(LabeledLevel(label, AnnotatedLevel.of(tgtLevel, env.model)))}.getOrElse(Point.top), Types.Int)
        val count = Aggregation(Aggregation.Method.Count, Attribute(srcLevel, Names.id, srcAttrSig, Annotations.empty), groupings, tgtAttrIntSig, Annotations.empty)
        Widen(count, tgtPt, tgtIntSig, Annotations.empty)
      }
      // Multiplies the per-label counts into the number of source positions per target cell; e.g.
      // 30 days times 2 products gives 60.
      val levelsCount = levelCounts.reduce[Core.Expr] { (levelCount1, levelCount2) =>
        OpApply(Op(OperatorBuiltins.Names.Multiply), List(levelCount1, levelCount2), tgtIntSig, Annotations.empty)
      }
      // The default is placed only where positions minus non-default count is above zero, i.e.
      // where some source position still holds the default.
      val defaultMop = Dice(Widen(defaultValueExpr, tgtPt, tgtSig, Annotations.empty),
                            List(Filter(OpApply(Op(OperatorBuiltins.Names.Subtract),
                                               List(levelsCount, nondefaultCount),
                                               tgtIntSig,
                                               Annotations.empty),
                                       List(Filter.Comparison(Comparator.GreaterThan, Cubinators.zeroCoreExpr(Types.Int))),
                                       disj = false,
                                       tgtIntSig,
                                       Annotations.empty)), disj = false,
                            tgtSig,
                            Annotations.empty)
      val op = method match {
        case Aggregation.Method.Max => Op(OperatorBuiltins.Names.Max)
        case Aggregation.Method.Min => Op(OperatorBuiltins.Names.Min)
        case _ => ???
      }
      // Cells without any default keep the plain non-default aggregate, while the other cells
      // combine the default with it. E.g. Max with default 0 and stored values 5, -2, 7 over 4
      // positions gives max(0, 7) = 7; all four stored gives 7 from the first branch. The result
      // is marked as functional and annotated with the default.
      val optAggExpr =
        Composite(Composite.Union,
                  List(Difference(nondefaultMop, Drop(defaultMop, Signature.positionOnly(tgtPt), Annotations.empty), tgtSig, Annotations.empty),
                      OpApply(op, List(defaultMop, nondefaultMop), tgtSig, Annotations.empty)),
                  tgtSig,
                  Annotations(Map(Names.defaultValue -> List(optDefault.get),
                                  Names.functional -> List(BoolConstant(true)))))
      return Some(optAggExpr)
    }
    return None
  }

  /** Given the default of each argument of a function, infer the default value for its result at the given arguments.
   */
  def inferOpDefaultValue(opName : Name, optTyps : Seq[Option[Types.T]], exprDefs : () => Seq[Option[Constant]],
                          env : Environment) : Option [Constant] = {
    // Any argument whose type is unknown makes the result unknown.
    if (optTyps.exists(_.isEmpty))
      return None
    val typs = optTyps map {_.get}
    // True when every argument's default equals the zero default of its type; an argument with no
    // default, or a type with no zero default, makes it false. It is computed only if needed, and
    // exprDefs is called again on each later use.
    lazy val allZero =
      typs zip exprDefs() forall {
        case (t, optDv) =>
          val optCz = Cubinators.zeroDefault.lift(t)
          optCz.flatMap {cz => optDv.map {cz == _}}.getOrElse(false)
      }

    // Needs an operator implementation for the argument types. Add, Subtract or Multiply over
    // all-zero defaults give the zero of the result type, e.g. two int defaults 0 give 0. A single
    // argument applies the operator to its own default, and anything else gives None.
    env.model.operators.get(opName) flatMap {
      operator =>
        operator.atDomain(typs) flatMap {
          opImpl =>
            val resTyp = opImpl.range
            if (((OperatorBuiltins.Names.Add == opName || OperatorBuiltins.Names.Subtract == opName
                  || OperatorBuiltins.Names.Multiply == opName) && allZero))
              Cubinators.zeroDefault.lift(resTyp)
            else if (exprDefs().size == 1)
              exprDefs().head flatMap {
                _.op(opName)
              }
            else
              None
        }
    }
  }
}
