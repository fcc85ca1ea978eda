/*
 * Holds a semantic model's named definitions (dimensions, metrics, operators, aggregations,
 * spreads, slides, types, plus substitution, key-order, lock and inverse tables) and answers
 * name-based lookups against them. For each named map it builds a trie once at construction, and
 * the get methods use that trie to suggest similar names in the error they raise when a name is
 * missing. Levels can be found by bare name, by qualified name, by implementing type or by backing
 * entity. Single-result lookups raise an error when zero or several levels match, while Option and
 * Set lookups return empty instead. Operator resolution returns a ProblemResult, so callers can
 * report a problem rather than stop.
 */
package com.dalbelix.bloxweb.measure.semantic

import com.dalbelix.ast.Name
import com.dalbelix.bloxweb.measure.MeasureProtocol.MeasureExpr
import com.dalbelix.bloxweb.measure._
import com.dalbelix.bloxweb.measure.cubiql.{Helper, Surface}
import com.dalbelix.bloxweb.measure.cubiql.Surface._
import com.dalbelix.bloxweb.measure.cubiql.UpdateLang.SpreadKind.{T => SpreadKindT}
import com.dalbelix.common.ScalaStrings

import Dimension.Level
import Types._
import com.dalbelix.bloxweb.measure.QueryUtils._

case class Model(
  name: Name,
  dims: Map[Name, Dimension],
  metrics: Map[Name, Metric],
  operators: Map[Name, Operator],
  preSubsts: Map[BigInt, (MeasureExpr, Either[MeasureExpr, Predicate])],
  postSubsts: Map[BigInt, (MeasureExpr, Either[MeasureExpr, Predicate])],
  aggs: Map[Name, Surface.Aggregation.Method.T],
  spreads: Map[Name, SpreadKindT],
  slides: Map[Name, Slide],
  keyOrders: Map[Point, KeyOrder],
  runtimeVarOrders: Map[Set[(Name, Level)], KeyOrder],
  editLocks: Map[Name, Set[Expr]],
  fixedLocks: Map[Name, Set[Expr]],
  dimLocks: Map[(Name, Dimension), Set[Expr]],
  inverses: Map[Name, List[Map[Name, Expr]]],
  types: Map[Name, TypeDefinition],
  problems: Set[Problem] = Set()
) {
  /**
   * Built eagerly from the constructor maps; because the case class fields are immutable, each
   * trie stays in step with its map for the life of this Model.
   */
  val dimsTrie = Helper.trieMap(dims)
  val metricsTrie = Helper.trieMap(metrics)
  val opsTrie = Helper.trieMap(operators)
  val aggsTrie = Helper.trieMap(aggs)
  val spreadsTrie = Helper.trieMap(spreads)
  val slidesTrie = Helper.trieMap(slides)
  val typesTrie = Helper.trieMap(types)

  // Index of all levels by the type that implements them
  private val typToLevelMap: Map[Types.T, Set[Level]] = {
    // Levels from every dimension are merged into one set, then grouped by impl. For example, two
    // levels whose impl is the same type both land under that key, which later makes levelFromType
    // report ambiguity for that type.
    dims.values.map(d => d.levels.values).toSet.flatten.groupBy(l => l.impl)
  }

  def similarDims(dimName: Name): Set[Name] =
    Helper.similar(dimName, dimsTrie)

  def similarMetrics(metricName: Name): Set[Name] =
    Helper.similar(metricName, metricsTrie)

  def similarOperators(opName: Name): Set[Name] =
    Helper.similar(opName, opsTrie)

  def similarAggs(aggName: Name): Set[Name] =
    Helper.similar(aggName, aggsTrie)

  def similarSpreads(spreadName: Name): Set[Name] =
    Helper.similar(spreadName, spreadsTrie)

  def similarSlides(slideName: Name): Set[Name] =
    Helper.similar(slideName, slidesTrie)

  def similarTypes(typeName: Name): Set[Name] =
    Helper.similar(typeName, typesTrie)

  /**
   * The context text is placed directly after the quoted name and before the period, so callers
   * pass it with its own leading space, such as " in the query".
   */
  def getDimension(name: Name, context: String = ""): Dimension = {
    dims.getOrElse(name,{
      val altDims = similarDims(name)
      throw exceptionResponse(s"Could not find a dimension with name '${name}'$context.${ScalaStrings.alternatives(altDims)}")
    })
  }

  def getMetric(name: Name, context: String = ""): Metric = {
    metrics.getOrElse(name,{
      val altMetrics = similarMetrics(name)
      throw exceptionResponse(s"Could not find a metric with name '${name}'$context.${ScalaStrings.alternatives(altMetrics)}")
    })
  }

  def getSlide(name: Name, context: String = ""): Slide = {
    slides.getOrElse(name, {
      val altSlides = similarSlides(name)
      throw exceptionResponse(s"Could not find a slide with name '$name'$context.${ScalaStrings.alternatives(altSlides)}")
    })
  }

  /**
   * Unlike getDimension and getMetric, this and the next two getters call throwExceptionResponse
   * rather than throwing the result of exceptionResponse themselves.
   */
  def getAgg(name: Name, context: String = ""): Surface.Aggregation.Method.T = {
    aggs.getOrElse(name, {
      val altAggs = similarAggs(name)
      throwExceptionResponse(s"No definition in the model for named aggregation '$name'$context.${ScalaStrings.alternatives(altAggs)}")
    })
  }

  def getSpread(name: Name, context: String = ""): SpreadKindT = {
    spreads.getOrElse(name, {
      val altSpreads = similarSpreads(name)
      throwExceptionResponse(s"No definition in the model for a named spread '$name'$context.${ScalaStrings.alternatives(altSpreads)}")
    })
  }

  def getType(name: Name, context: String = ""): TypeDefinition = {
    types.getOrElse(name, {
      val altTypes = similarTypes(name)
      throwExceptionResponse(s"No definition in the model for a named type '$name'$context.${ScalaStrings.alternatives(altTypes)}")
    })
  }

  /**
   * Returns the union across all dimensions, and lift yields None for dimensions without that
   * level. An empty set means no match, and more than one element means the bare name is shared by
   * several dimensions.
   */
  def lookupLevel(name: Name): Set[Level] = {
    dims.values.foldLeft(Set[Level]()) { (set, dim) =>
      set ++ dim.levels.lift(name)
    }
  }

  /**
   * Returns None if either the dimension or the level within it is absent; any hierarchy in qlevel
   * is ignored here.
   */
  def lookupLevel(qlevel: QualifiedLevel): Option[Level] = {
    val dimName = qlevel.dim
    val levelName = qlevel.level
    if(dims.contains(dimName)
      && dims(dimName).levels.contains(levelName)) {
      Some(dims(dimName).levels(levelName))
    } else {
      None
    }
  }

  def lookupLevel(typ: Types.T): Set[Level] = {
    typToLevelMap.get(typ).getOrElse(Set())
  }

  /**
   * Requires exactly one match. With none, suggestions are gathered as dimension.level from every
   * dimension's similar levels; with several, the candidates are listed so the caller can qualify
   * the name.
   */
  def lookupLevel(level: String) : Level = {
    val levelName = Name.of(level)

    lookupLevel(levelName) match {
      case ls if ls.isEmpty =>
        val alts = dims.values.toSet[Dimension].flatMap({ dim =>
          dim.similarLevel(levelName).map(ln => s"${dim.name}.$ln")
        })
        throwExceptionResponse(s"There is no level named '${levelName}'.${ScalaStrings.alternatives(alts)}")
      case ls if ls.size == 1 =>
        ls.head
      case ls =>
        val alts = ls.map(l => s"${l.getDimension.name}.${l.name}")
        throwExceptionResponse(s"There is more than one level with the name'${levelName}', so it must be qualified to be unambiguous.${ScalaStrings.alternatives(alts)}")
    }
  }

  def lookupLLevel(qlevel: QualifiedLevel): Option[LabeledLevel] = {
    lookupALevel(qlevel).map(LabeledLevel(qlevel.label, _))
  }

  /**
   * With no hierarchy named, the level gets an empty annotation. A named hierarchy must exist in
   * the dimension and contain the level, otherwise the whole lookup yields None.
   */
  def lookupALevel(qlevel: QualifiedLevel): Option[AnnotatedLevel] = {
    val dimName = qlevel.dim
    val levelName = qlevel.level
    val optHierName = qlevel.optHier
    for {
      dim <- dims.get(dimName)
      level <- dim.levels.get(levelName)
      hierAnn <- optHierName match {
        case None => Some(HierarchyAnnotation(None))
        case Some(hierName) =>
          for {
            hier <- dim.hierarchies.get(hierName) if hier.levels.contains(level)
          } yield HierarchyAnnotation(Some(hier))
      }
    } yield AnnotatedLevel(level, hierAnn)
  }

  /**
   * Only levels whose impl is Named with exactly this entity name match; other impl variants are
   * never counted.
   */
  def lookupLevelsByEntity(entityName: Name): Set[Level] = {
    dims.values.flatMap(dim =>
      dim.levels.values
        .filter(l => l.impl match {
          case Named(name) if name == entityName => true
          case _ => false
        })
        .toSet[Level]
    ).toSet
  }

  def lookupLevelByEntity(entityName: Name): Level = {
    lookupLevelsByEntity(entityName) match {
      case levels if levels.isEmpty =>
        throwExceptionResponse(s"No level backed by entity ${entityName}")
      case levels if levels.size == 1 =>
        levels.head
      case levels =>
        throwExceptionResponse(s"Entity ${entityName} backs multiple levels: ${levels}")
    }
  }

  /**
   * There are two distinct failures: an unknown operator name, with similar names suggested, or a
   * known operator with no definition for these argument types, listing its implementing
   * predicates. Both carry optRegion so the problem can point at the source.
   */
  def lookupOpDef(opName: Name, argTypes: Seq[Types.T], optRegion: Option[Region]): ProblemResult[OpImpl] = {
    operators.get(opName) match {
      case None =>
        val altOps = similarOperators(opName)
        ProblemFailure(Problem(Problem.Request, Problem.Error, s"No operator $opName defined in the model.${ScalaStrings.alternatives(altOps)}", optRegion))
      case Some(op) =>
        op.atDomain(argTypes) match {
          case Some(opdef) =>
            ProblemSuccess(opdef)
          case None =>
            val argDomain = argTypes.map(arg => arg.toString).mkString(",")
            val predicateNames = op.implNames.mkString(", ")
            ProblemFailure(Problem(Problem.Request, Problem.Error, s"Operator $opName is not defined on arguments ($argDomain) in any of its defining predicates: $predicateNames.", optRegion))
        }
    }
  }

  /**
   * Same resolution with no source region, unwrapped with force for callers that want the OpImpl
   * itself rather than a ProblemResult.
   */
  def lookupOpDef(opName: Name, argTypes: Seq[Types.T]): OpImpl = {
    lookupOpDef(opName, argTypes, None).force
  }

  /**
   * Resolves through the typToLevelMap index and demands a unique level; zero or several
   * implementing levels raise an error naming the type.
   */
  def levelFromType(typ: Types.T): Level = {
    lookupLevel(typ) match {
      case levels if levels.isEmpty =>
        throwExceptionResponse(s"Model doesn't contain any levels back by type $typ")
      case levels if levels.size == 1 =>
        levels.head
      case levels =>
        throwExceptionResponse(s"Ambiguous mapping from typ to levels. Type $typ can map to the following levels: ${levels.mkString(", ")}")
    }
  }
}
