/*
 * Converts a measure model between its protobuf form (MeasureProtocol messages) and the in-memory
 * model: dimensions with their levels, edges and hierarchies, predicates, operators, slides, key
 * and variable orders, substitutions, inverses, locks and named type definitions. Reading a
 * MeasureModel goes in stages: dimensions are built first and extended with builtins, then given
 * label and id attributes. Operators are then extended, and a PreModel is built whose IdentState
 * is used to parse metrics, spreads, substitutions, inverses and locks. Failures in single metrics
 * or inverse groups are gathered into one logged message, while unknown dimensions or levels and
 * duplicate operator implementations throw. The opposite direction rebuilds MeasureProtocol
 * messages builder by builder, and named types are inferred from the LogiQL Environment through
 * entity refmodes or single-key constructors.
 */
package com.dalbelix.bloxweb.measure.semantic

import com.dalbelix.common.relationship.Yes
import com.dalbelix.common.relationship.No
import com.dalbelix.common.relationship.Maybe
import com.dalbelix.bloxweb.HandlerUtils
import com.dalbelix.ast.Name
import com.dalbelix.ast.logiql.Environment
import com.dalbelix.ast.logiql.{Predicate => LogiQLPredicate, Type}

import com.dalbelix.bloxweb.measure.{QueryUtils, MeasureProtocol, Names, PreModel_to_IdentState}

import MeasureProtocol.OpDef
import com.dalbelix.bloxweb.measure.parser.IdentState
import com.dalbelix.bloxweb.measure.parser.ParseUtil
import ParseUtil.Success
import ParseUtil.Failure
import com.dalbelix.bloxweb.measure.cubiql.{AnalysisCompat, LogiQLConversion, UpdateLang, Surface, ProtobufConversion => CubiqlProtobuf}

/**
 * Holds the two-way conversions as overloads of `convert`; each is chosen by its argument types,
 * so proto-to-model and model-to-proto versions share one name.
 */
object ProtobufConversion
{
  import collection.JavaConversions._
  import QueryUtils.throwExceptionResponse

  import CubiqlProtobuf.convertCol
  import CubiqlProtobuf.convertSpread
  import CubiqlProtobuf.convertMethod

  /**
   * Pairs the attribute's converted predicate with its converted value type; the attribute's own
   * name is kept by the caller as the map key.
   */
  def convert(attr: MeasureProtocol.Attribute): Dimension.Level.Attribute =
  {
    val pred = convert(attr.getPredicate())
    Dimension.Level.Attribute(pred, convert(attr.getType()))
  }

  /**
   * Attributes are keyed by their own names, and a duplicate name keeps the last entry because of
   * `toMap`. The `dim` thunk lets the level reach its dimension later without forcing a dimension
   * that is still being built.
   */
  def convert(level: MeasureProtocol.Dimension.Level,
              dim: () => Dimension,
              env: Environment): Dimension.Level =
  {
    Dimension.Level(
      Name.of(level.getName()),
      convert(level.getType()),
      level.getAttributeList().map(
        x => (Name.of(x.getName()), convert(x))).toMap)(
      if (level.hasCaption) Some(level.getCaption) else None,
      dim)
  }

  /**
   * Both endpoint names are looked up with `Map.apply`, so an edge naming a level absent from
   * `levelMap` throws NoSuchElementException.
   */
  def convert(edge: MeasureProtocol.Dimension.Edge,
              levelMap: collection.Map[Name, Dimension.Level]): Dimension.Edge =
  {
    Dimension.Edge(
      levelMap(Name.of(edge.getSourceLevel)),
      levelMap(Name.of(edge.getTargetLevel)),
      convert(edge.getPred))
  }

  /**
   * The level set comes from every path entry. Edges join entry i to entry i+1 only when entry i
   * carries a predicate, and the last entry's predicate is never read. Example: path [day (pred
   * p), month (pred q), year] gives edges day→month via p and month→year via q. A one-entry path
   * gives no edges.
   */
  def convert(hier: MeasureProtocol.Dimension.Hierarchy,
              dim: () => Dimension,
              levelMap: collection.Map[Name, Dimension.Level]): Dimension.Hierarchy =
  {
    Dimension.Hierarchy(
      Name.of(hier.getName),
      hier.getPathList().map(
        (p: MeasureProtocol.Dimension.Hierarchy.Path) =>
        levelMap(Name.of(p.getLevel))).toSet,
      (for (i <- 0 until hier.getPathCount()-1 if hier.getPath(i).hasPred) yield {
        val firstLevel = hier.getPath(i)
        val nextLevel = hier.getPath(i + 1)

        Dimension.Edge(
          levelMap(Name.of(firstLevel.getLevel)),
          levelMap(Name.of(nextLevel.getLevel)),
          convert(firstLevel.getPred())
        )
      }).toVector)(
      dim
    )
  }

  /**
   * Levels and hierarchies hold a thunk back to the dimension, and the dimension holds them, so
   * the cycle is tied through lazy vals inside a local object.
   */
  def convert(protoDim: MeasureProtocol.Dimension, env: Environment): Dimension =
  {
    type ProtoLevel = MeasureProtocol.Dimension.Level
    type ProtoHier = MeasureProtocol.Dimension.Hierarchy
    type ProtoEdge = MeasureProtocol.Dimension.Edge

    // levels and hierarchies refer back to the dimension, so all parts are built lazily
    object Rec
    {
      /**
       * The top level and default hierarchy are read as names and resolved through the maps; a
       * name that is not a key there becomes None rather than an error.
       */
      lazy val dim: Dimension =
        new Dimension(
          Name.of(protoDim.getName()),
          levelMap,
          // topLevel
          Option(protoDim.getTopLevel()).map(Name.of).flatMap(levelMap.get(_)),
          // edges
          edges,
          // Hierarchies
          hierMap,
          // default hierarchy
          Option(protoDim.getDefaultHierarchy()).map(Name.of).flatMap(hierMap.get(_)),
          if (protoDim.hasCaption) Some(protoDim.getCaption) else None,
          // unwinds
          protoDim.getUnwinds())
      /**
       * The `() => dim` thunks must not be called while `dim` is still being initialized, since
       * `dim` itself forces this map. Duplicate level names keep the last level.
       */
      lazy val levelMap: Map[Name, Dimension.Level] =
        protoDim.getLevelList().map((l: ProtoLevel) =>
                                    (Name.of(l.getName), convert(l, () => dim, env))).toMap
      /**
       * Hierarchies are built against the finished `levelMap`, so every level a hierarchy path
       * names must be declared in the dimension's level list.
       */
      lazy val hierMap: Map[Name, Dimension.Hierarchy] =
        protoDim.getHierarchyList().map((h: ProtoHier) =>
                                        (Name.of(h.getName),
                                         convert(h, () => dim, levelMap))).toMap
      /**
       * Explicit edges are unioned with the edges implied by every hierarchy path. Because the
       * result is a Set, an edge that is declared explicitly and also implied by a path is stored
       * once if the two are equal.
       */
      lazy val edges: Set[Dimension.Edge] =
        (protoDim.getEdgeList().map((e: ProtoEdge) =>
                                    convert(e, levelMap)).toSet
         ++
         hierMap.values.map(_.path.toSet).flatten)
    }

    // Forcing `dim` pulls in `levelMap`, `hierMap` and `edges` in turn and returns the finished,
    // self-referencing dimension.
    Rec.dim
  }

  /**
   * Rebuilds the dimension so that every level has both label and id attributes. All edges,
   * hierarchies, the top level and the default hierarchy are re-pointed to the rebuilt levels,
   * whose thunks then lead to the new dimension. A level with a primitive implementation type that
   * lacks either attribute makes this throw.
   */
  private def ensureStandardAttributes(dim: Dimension, logiqlEnv: Environment): Dimension =
  {
    // levels and hierarchies refer back to the new dimension, which is built lazily
    object Rec
    {
      /**
       * Only `newDim` is lazy. The strict vals below run in order when `Rec` is first touched,
       * before `newDim` is evaluated, and the level and hierarchy thunks defer reading `newDim`
       * until after construction.
       */
      lazy val newDim: Dimension = Dimension(
        dim.name,
        newLevelMap,
        newUserTopLevel,
        newEdges,
        newDefinedHierarchyMap,
        newOptDefaultHierarchy,
        dim.caption,
        dim.unwinds
      )

      /**
       * Maps each old level to its rebuilt copy, so later steps can translate any reference. The
       * label and id defaults come from the same `convAttr` call on the level's impl. Example: a
       * level of Named(sku) lacking both gets two attributes with the same inferred conversion
       * predicate and backing type.
       */
      val lTransMap: Map[Dimension.Level, Dimension.Level] = dim.levels.values.map(
        level => {
          // ensure every level has a label attribute
          var updatedAttrs = level.attrs
          if (!updatedAttrs.contains(Names.label))
            updatedAttrs +=
              (Names.label -> convAttr(Names.label, level.name, level.impl, logiqlEnv))

          // ensure every level has an id attribute
          if (!updatedAttrs.contains(Names.id))
            updatedAttrs +=
              (Names.id -> convAttr(Names.id, level.name, level.impl, logiqlEnv))

          (level -> Dimension.Level(level.name,
                                    level.impl,
                                    updatedAttrs)(
                                    level.caption,
                                    () => newDim)
          )
        }).toMap

      /**
       * Keeps the edge's predicate and swaps only its endpoints; an endpoint that is not one of
       * `dim.levels` makes `lTransMap` throw.
       */
      def fixEdge(edge: Dimension.Edge): Dimension.Edge = edge match {
        case Dimension.Edge(src, dst, map) =>
          Dimension.Edge(lTransMap(src), lTransMap(dst), map)
      }

      /**
       * Hierarchy levels and path edges are translated through the level map, so rebuilt
       * hierarchies point only at rebuilt levels.
       */
      val hTransMap: Map[Dimension.Hierarchy, Dimension.Hierarchy] = dim.hierarchies.values.map(
        hier => {
          val updatedLevels = hier.levels map { lTransMap(_) }
          val updatedPath = hier.path map fixEdge

          (hier -> Dimension.Hierarchy(hier.name, updatedLevels, updatedPath)(() => newDim))
        }).toMap

      /**
       * Level names stay the same; only the level values are replaced.
       */
      val newLevelMap = dim.levels.map(
        x => {
          (x._1, lTransMap(x._2))
        }).toMap

      val newUserTopLevel = dim.userTopLevel.map(lvl => lTransMap(lvl))
      val newEdges: Set[Dimension.Edge] = dim.edges.map(
        edge => fixEdge(edge)
      )

      /**
       * Defined hierarchies are looked up in `hTransMap`, which was built from `dim.hierarchies`,
       * so each defined hierarchy must also be among those values.
       */
      val newDefinedHierarchyMap: Map[Name, Dimension.Hierarchy] = dim.definedHierarchies.map(
        x => {
          (x._1, hTransMap(x._2))
        }).toMap

      val newOptDefaultHierarchy: Option[Dimension.Hierarchy] =
        dim.optDefaultHierarchy.map(
          h => hTransMap(h)
        )
    }

    Rec.newDim
  }

  /**
   * Builds a default attribute only for levels whose implementation is a named type. The predicate
   * comes from `inferConversionPred`, and the attribute type is the LogiQL backing type converted
   * back, where the `.get` fails if that type has no counterpart.
   */
  private def convAttr(name: Name, level: Name, impl: Types.T, logiqlEnv: Environment): Dimension.Level.Attribute
  = impl match {
    case Types.Named(typName) =>
      val convOpt = inferConversionPred(typName, logiqlEnv)
      val (convName, backingType) = convOpt.getOrElse(throw new RuntimeException(
        "Could not infer a default conversion predicate for named type '"
          + typName + "."))
      val convPred = Predicate(convName)
      Dimension.Level.Attribute(convPred, LogiQLConversion.convert(backingType).get)
    // Primitive-typed levels have no conversion predicate to infer, so they must already declare
    // both default attributes.
    case _ =>
      throw new RuntimeException(
        s"Default attribute $name is missing for primitive level $level")
  }

  /**
   * Resolves each qualified level against `dims` in input order and pairs it with its effective
   * label. An unknown dimension, or a level missing from a known dimension, raises an exception
   * response naming it.
   */
  def convertQualifiedLevels(
    levels: Seq[MeasureProtocol.QualifiedLevel],
    dims: Map[Name, Dimension])
  : Seq[(Name, Dimension.Level)] =
    levels.map(qlevel => {
      val dimName = Name.of(qlevel.getDimension)
      val levelName = Name.of(qlevel.getLevel)
      if (dims.contains(dimName)) {
        val levelMap = dims(dimName).levels
        if (levelMap.contains(levelName)) {
          (CubiqlProtobuf.effectiveLabel(qlevel), levelMap(levelName))
        } else {
          throwExceptionResponse("Dimension: " + dimName +
            " doesn't contain a level " + levelName)
        }
      } else {
        throwExceptionResponse("Unknown dimension: " + dimName)
      }
    })

  /**
   * The same resolved list feeds both results. The Point keeps one level per label, with the last
   * one winning on a repeated label, while the KeyOrder keeps every pair in order.
   */
  def convertKeyOrder(
    inter: MeasureProtocol.Intersection,
    dims: Map[Name, Dimension])
  : (Point, KeyOrder) =
  {
    val order =
      convertQualifiedLevels(
        inter.getQualifiedLevelList,
        dims)
    (Point.of(order.toMap), KeyOrder(order.toList))
  }

  /**
   * Emits one request per (label, level) pair of the key order, always asking for the "label"
   * attribute of that level.
   */
  def createKeyRequests(keyOrder: KeyOrder): Seq[MeasureProtocol.KeyRequest] =
    for ((label, level) <- keyOrder) yield
      MeasureProtocol.KeyRequest.newBuilder.
        setQualifiedLevel(
          MeasureProtocol.QualifiedLevel.newBuilder.
            setLabel(label.text).
            setDimension(level.getDimension.name.text).
            setLevel(level.name.text)).
        setAttribute("label").build

  /**
   * The pattern is unordered and compared as a set, while the order list keeps its sequence; both
   * are resolved against the same dimensions.
   */
  def convertVarOrder(
    varOrder: MeasureProtocol.VarOrder,
    dims: Map[Name, Dimension])
  : (Set[(Name, Dimension.Level)], KeyOrder) =
  {
    val pattern = convertQualifiedLevels(
      varOrder.getPatternList, dims).toSet
    val order = convertQualifiedLevels(
      varOrder.getOrderList, dims).toList
    (pattern, KeyOrder(order))
  }

  /**
   * Relational status is three-valued. It stays Maybe when there is no update predicate, and only
   * with one does the boolean flag pick Yes or No. Example: update predicate set and relational
   * false gives No. The default value is decoded as a collection and its first element is taken,
   * matching the single-element list written by the reverse conversion.
   */
  def convert(pred: MeasureProtocol.Predicate): Predicate =
  {
    val optDelta = if (pred.hasDelta) Some(pred.getDelta) else None
    val optStage = if (pred.hasStage) Some(pred.getStage) else None
    val optUpdate = if (pred.hasUpdatePred) Some(Name.of(pred.getUpdatePred)) else None
    val optRel =
      if (pred.hasUpdatePred) {
        if (pred.getRelational) Yes else No
      }
      else Maybe
    val optDefault = if (pred.hasDefaultValue) Some(CubiqlProtobuf.convert(pred.getDefaultValue).head) else None

    Predicate(Name.of(pred.getName), optDelta, optStage, optUpdate, optDefault, optRel, pred.getVolatile())
  }

  /**
   * Returns the pattern expression and its replacement. The pattern is either given in structured
   * form or parsed from text with `state`, and a parse failure throws with all errors joined by
   * newlines. The replacement is an expression when present, otherwise a predicate.
   */
  def convert(exprSubst: MeasureProtocol.ExprSubst, state: IdentState):
    (MeasureProtocol.MeasureExpr, Either[MeasureProtocol.MeasureExpr, Predicate]) =
  {
    val pExpr =
    {
      if (exprSubst.hasExpr)
        exprSubst.getExpr
      else
      {
        val text = exprSubst.getExprStr
        ParseUtil.parseCubiQLQueryExpr(text)(state) match
        {
          case Success(expr) =>
            expr
          case Failure(errors) =>
            throwExceptionResponse(
              s"Invalid expression substitution '$text': ${errors.mkString("\n")}")
        }
      }
    }

    val replacement =
    {
      if (exprSubst.hasReplacementExpr)
        Left(exprSubst.getReplacementExpr)
      else
        Right(convert(exprSubst.getPred))
    }

    (pExpr, replacement)
  }

  /**
   * Accepts the inverse either as text or as a raw expression. The metric name only enriches the
   * error message, for example Some(sales) gives "Parse error in inverse expression for metric
   * 'sales'". The returned name is the inverse's own metric, not `optMetric`.
   */
  def convert(
    optMetric: Option[Name],
    inverse: MeasureProtocol.Inverse,
    state: IdentState):
  (Name, Surface.Expr) =
  {
    val strOrRaw =
      if (inverse.hasExprStr)
        Left(inverse.getExprStr)
      else
        Right(inverse.getExpr)

    val pExpr = ParseUtil.refineExprStringOrRaw(strOrRaw,
      "Parse error in inverse expression"
        + optMetric.map(" for metric '" + _ + "'").getOrElse(""))(state)

    (Name.of(inverse.getMetric), CubiqlProtobuf.convert(pExpr, state))
  }

  /**
   * The group is keyed by `optMetric` when given, so a caller converting a metric's own groups
   * overrides the metric name stored in each group. Inner inverses that share a metric name keep
   * the last one.
   */
  def convert(
    optMetric: Option[Name],
    inverseGroup: MeasureProtocol.InverseGroup,
    state: IdentState):
  (Name, Map[Name, Surface.Expr]) =
  {
    (optMetric.getOrElse(Name.of(inverseGroup.getMetric)),
     inverseGroup.getInverseList.map(inv => convert(optMetric, inv, state)).toMap)
  }

  /**
   * Groups with the same key are kept side by side in a list rather than merged. Example: two
   * groups for metric m give m → List(map1, map2).
   */
  def convertInverses(
    optMetric: Option[Name],
    inverseGroups: Seq[MeasureProtocol.InverseGroup],
    state: IdentState):
  Map[Name, List[Map[Name, Surface.Expr]]] =
  {
    inverseGroups.
      map(convert(optMetric, _, state)).
      groupBy(_._1).
      mapValues(_.map(_._2).toList)
  }

  /**
   * Identical lock messages collapse in `toSet` before conversion, and the converted (metric,
   * expression) pairs are gathered into one expression set per metric.
   */
  def convertMetricLocks(
    locks: Seq[MeasureProtocol.MetricLock],
    state: IdentState):
  Map[Name, Set[Surface.Expr]] =
  {
    val ls = locks.toSet.map((x: MeasureProtocol.MetricLock) => CubiqlProtobuf.convert(x, state))
    ls.groupBy(_._1).mapValues(_.map(_._2))
  }

  /**
   * Same grouping as metric locks, but the key is a (label, dimension name) pair that the model
   * conversion later resolves to a Dimension.
   */
  def convertDimensionLocks(
    locks: Seq[MeasureProtocol.DimensionLock],
    state: IdentState):
  Map[(Name, Name), Set[Surface.Expr]] =
  {
    val ls = locks.toSet.map((x: MeasureProtocol.DimensionLock) => CubiqlProtobuf.convert(x, state))
    ls.groupBy(_._1).mapValues(_.map(_._2))
  }

  /**
   * Only entity types yield candidates. An entity with a refmode yields that refmode predicate if
   * the environment defines it; otherwise it yields its constructors that take exactly one key.
   * Unknown or non-entity types give an empty set.
   */
  def inferConversionPreds(typName: Name, env: Environment): Set[LogiQLPredicate] =
    env.types.get(typName) match {
      case Some(entity: Type.Entity) =>
        entity.refmode match {
          case Some(refModeName) =>
            env.predicates.get(refModeName).toSet
          case None => {
            env.constructors.getOrElse(typName, Set()).filter(_.keyArity == 1)
          }
        }
      case _ =>
        Set()
    }

  /**
   * Keeps refmodes whose last argument is the backing type and constructors whose first key is it.
   * A result comes back only when exactly one candidate survives, so zero or several give None.
   */
  def inferConversionPred(
      typName: Name,
      backingType: Type.T,
      env: Environment): Option[Name] =
  {
    val cands = inferConversionPreds(typName, env).filter(
      (p) =>
        (p.refmode && p.lastArg == backingType) ||
        (p.constructor && p.keys.head == backingType)
    )
    if (cands.size == 1)
      Some(cands.head.name)
    else
      None
  }

  /**
   * Used when no backing type is known. It keeps refmodes and constructors whose first key is not
   * an entity, requires a single survivor, and takes as backing type the first non-entity type
   * among its keys and then its values.
   */
  def inferConversionPred(
      typName: Name,
      env: Environment): Option[(Name, Type.T)] =
  {
    val cands = inferConversionPreds(typName, env).filter(
      (p) => (p.constructor && !p.keys.head.isInstanceOf[Type.Entity]) || (p.refmode)
    )
    if (cands.size == 1) {
      val cand = cands.head
      val backingType =
        (cand.keys ++ cand.values).filter(
          !_.isInstanceOf[Type.Entity]
        ).head
      Some((cand.name, backingType))
    }
    else
      None
  }

  /**
   * An explicit conversion predicate wins. Otherwise one is inferred against the LogiQL form of
   * the backing type, and failing that the name is the type name plus "_id". Example: type sku
   * with nothing inferable gets sku_id.
   */
  def convert(
    name: Name,
    typdef: MeasureProtocol.TypeDefinition,
    env: Environment)
  : TypeDefinition = {
    val backingType = convert(typdef.getBackingType)
    val lBackingType = LogiQLConversion.convertL(backingType, env)
    val optConversionPred = if (typdef.hasConversionPred)
      Some(Name.of(typdef.getConversionPred)) 
    else
      inferConversionPred(
        name, lBackingType, env)

    TypeDefinition(
      backingType, optConversionPred.getOrElse(Name.of(name.text + "_id")))
  }

  /**
   * Explicit definitions come first. Every other named type referenced by metric scalar types,
   * level implementations, attribute types, or operator domains and ranges then gets an inferred
   * definition. Only the operators passed in are scanned.
   */
  def convertNamedTypes(
      typeDefs: Seq[MeasureProtocol.TypeDefinition],
      dims: Map[Name, Dimension], 
      metrics: Map[Name, Metric], 
      ops: Map[Name, Operator],
      env: Environment)
    : Map[Name, TypeDefinition] = {
 
    val defTypes = typeDefs.map(
      (td) => {
        val name = Name.of(td.getType)
        name -> convert(name, td, env)
      }).toMap

    // A metric contributes a name only when it has a signature whose scalar type is a named type.
    val metricNames = metrics.values flatMap {
      metric => 
         (metric.sigOpt flatMap (_.scalarType collect {
            case Types.Named(name) => name
          }))
    }

    val dimNames = dims.values flatMap {
      dim =>
        (dim.levels.values flatMap {
          level =>
            (level.impl +: (level.attrs.values.map(_.typ).toSeq)) collect {
              case Types.Named(name) => name
            }
        })
    }

    val opNames = ops.values flatMap {
      op =>
        op.impls.toSeq flatMap {
          case (domain, impl) =>
            (domain :+ impl.range) collect {
              case Types.Named(name) => name
            }
        }
    }

    // Collecting into a Set means a type referenced in several places is inferred only once.
    val namedTypes = (metricNames ++ dimNames ++ opNames).toSet

    // Types already defined explicitly are skipped here, so inferred definitions never replace
    // explicit ones.
    val modelTypes = namedTypes.filterNot(defTypes.contains(_)).map(
      (n) => {
        (n, inferDefinition(n, env))
      }
    ).toMap

    defTypes ++ modelTypes
  }

  /**
   * The target label falls back to the target dimension's name. The target level is looked up with
   * `Map.apply`, so an unknown dimension or level throws NoSuchElementException, while unknown
   * source levels go through `convertQualifiedLevels`.
   */
  def convert(
    slide: MeasureProtocol.Slide,
    dims: Map[Name, Dimension])
  : (Name, Slide) =
  {
    val targetDim = Name.of(slide.getTargetDimension)
    val targetLevel = Name.of(slide.getTargetLevel)
    val targetLabel = if (slide.hasTargetLabel)
      Name.of(slide.getTargetLabel)
    else
      targetDim

    val llevel =
      LabeledLevel(targetLabel,
        AnnotatedLevel(dims(targetDim).levels(targetLevel),
          HierarchyAnnotation(None)))

    val sourceLevels =
      convertQualifiedLevels(slide.getSourceLevelList, dims)

    (Name.of(slide.getName),
      Slide(convert(slide.getMap),
        Point.of(sourceLevels.toMap), llevel))
  }

  /**
   * The target level is found by name across all dimensions and must be unique. Example: a level
   * named month present in two dimensions is reported as ambiguous, and no match at all is
   * reported as missing. The label defaults to the owning dimension's name, and the map predicate
   * carries only its name.
   */
  def convert(
    multiDimMap: MeasureProtocol.MultiDimensionalLevelMap,
    dims: Map[Name, Dimension])
  : (Name, Slide) =
  {
    val targetName = Name.of(multiDimMap.getTargetLevel)
    val targetLevels = dims.values.foldLeft(Set[Dimension.Level]())(
      (a, dim) => a ++ dim.levels.get(targetName)
    )

    if (targetLevels.size == 1) {
      val targetLevel = targetLevels.head
      val targetLabel = if (multiDimMap.hasTargetLabel)
        Name.of(multiDimMap.getTargetLabel)
      else
        targetLevel.getDimension.name
      val llevel =
        LabeledLevel(targetLabel,
          AnnotatedLevel(targetLevel,
            HierarchyAnnotation(None)))

      val sourceLevels = convertQualifiedLevels(
        multiDimMap.getSourceInter.getQualifiedLevelList, dims)

      val pred = Predicate(Name.of(multiDimMap.getLevelMapPred))

      (Name.of(multiDimMap.getName),
        Slide(pred, Point.of(sourceLevels.toMap), llevel))
    } else if (targetLevels.isEmpty) {
      throw new RuntimeException("No level with name " + targetName)
    } else {
      throw new RuntimeException("Ambiguous level reference " + targetName)
    }
  }

  /**
   * Returns Left with builtin-extension errors, or Right with the model. `joinRight` flattens the
   * Either produced by extending operators inside the Either from extending dimensions.
   */
  def convert(model: MeasureProtocol.MeasureModel, env: Environment, logger: com.dalbelix.common.logging.Logger):
  Either[Set[String], Model] =
  {
    val modelDims: Map[Name, Dimension] =
      model.getDimensionList().
      map(d => (Name.of(d.getName), convert(d, env))).toMap

    (for {
      // Builtin dimensions are merged in before anything else, so slides, key orders and locks can
      // refer to them.
      dims0 <- DimensionBuiltins.extendWith(modelDims).right
    } yield {
      // add the default label and id attributes where a level lacks them
      val dimensions =
        // Standard attributes are added after the builtins are merged, so builtin dimensions get
        // label and id defaults too.
        dims0.map(tup => tup._1 -> ensureStandardAttributes(tup._2, env))

      // Metric names are taken straight from the messages, so the premodel knows every metric name
      // even when that metric later fails to convert.
      val metricNames: Set[Name] =
        model.getMetricList().map(m => Name.of(m.getName())).toSet

      // All OpDefs with the same operator name are merged into one Operator; two implementations
      // for the same domain raise an exception response.
      val modelOps: Map[Name, Operator] =
        model.getOperatorList.
        map((op) => (Name.of(op.getName()), op)).
        groupBy(_._1).
        map(tup => tup._1 -> convert(tup._1, tup._2.map(_._2).toSet[OpDef]))

      OperatorBuiltins.extendWith(modelOps).right.map(fullOps => {
        // Multi-dimensional level maps become slides and are merged with ordinary slides, where an
        // ordinary slide with the same name replaces the other.
        val depSlides: Map[Name, Slide] =
          model.getMultiDimLevelMapList().map(
            dimMap => convert(dimMap, dimensions)
          ).toMap

        val slides: Map[Name, Slide] =
          model.getSlideList().map(s => convert(s, dimensions)).toMap
        val keyOrders: Map[Point, KeyOrder] =
          model.getKeyOrderList().map(
            io => convertKeyOrder(io, dimensions)).toMap
        val runtimeVarOrders: Map[Set[(Name, Dimension.Level)], KeyOrder] =
          model.getRuntimeVarOrderList().map(
            vo => convertVarOrder(vo, dimensions)).toMap

        // The premodel must exist before metrics, spreads, substitutions, inverses and locks,
        // because their parsing identifies names through its IdentState.
        val premodel = PreModel(dimensions, metricNames, fullOps, depSlides ++ slides, keyOrders, runtimeVarOrders)()
 
        val probSB = new StringBuilder
        val metrics: Map[Name, Metric] =
          // Each metric converts independently. One that throws is left out of the map and its
          // message is appended to `probSB`, so a single bad metric does not stop the model from
          // loading.
          model.getMetricList.foldLeft(Map[Name,Metric]()) {
            (map, x: MeasureProtocol.Metric) => {
              try {
                val m = CubiqlConversion.convert(
                  CubiqlProtobuf.convert(x, PreModel_to_IdentState(premodel)), premodel)
                map + (Name.of(x.getName) -> m)
              }
              catch {
                case e: Throwable => { probSB ++= e.getMessage; probSB ++= "\n\n"; map }
              }
            }
          }
        val spreads: Map[Name, UpdateLang.SpreadKind.T] =
          model.getSpreadList.map(
            (s: MeasureProtocol.SpreadDef) => convert(s, PreModel_to_IdentState(premodel))
          ).toMap
        val aggs: Map[Name, Surface.Aggregation.Method.T] =
          model.getAggregationList.map(aggDef => convert(aggDef)).toMap
        // Only phase PRE goes to the first list; every other phase is treated as post.
        val (preSubst, postSubst) =
          model.getSubstList.partition(
            (_:MeasureProtocol.ExprSubst).getPhase ==
              MeasureProtocol.ExprSubst.Phase.PRE)
        val preSubsts = preSubst.map(
          x => convert(x, PreModel_to_IdentState(premodel)))
        val postSubsts = postSubst.map(
          x => convert(x, PreModel_to_IdentState(premodel)))
        // Inverse groups are converted per metric with that metric's name as key, and a metric
        // whose inverses fail to parse contributes nothing and only adds a problem message.
        val inverses: Map[Name, List[Map[Name, Surface.Expr]]] =
          model.getMetricList.foldLeft(Map[Name, List[Map[Name, Surface.Expr]]]()) {
            (map, metric: MeasureProtocol.Metric) => {
              try {
                val inv = convertInverses(Some(Name.of(metric.getName())),
                  metric.getInverseList, PreModel_to_IdentState(premodel))
                map ++ inv
              }
              catch {
                case e: Throwable => { 
                  probSB ++= e.getMessage; 
                  probSB ++= "\n\n" 
                  map 
                }
              }
            }
          }

        // The collected metric and inverse problems are logged together, and only when there was
        // at least one.
        if (probSB.size != 0) 
          HandlerUtils.logMessage(logger, "Model problems", probSB.toString)

        // A lock with no convertible flag, or with the flag true, is an edit lock; only an
        // explicit false makes it a fixed lock.
        val (editPLocks, fixedPLocks) =
          model.getMetricLockList().partition(l => !l.hasConvertible || l.getConvertible)

        // Each lock key's dimension name is replaced by the Dimension itself; a name not among the
        // dimensions raises an exception response.
        val dimLocks =
          convertDimensionLocks(model.getDimensionLockList(), PreModel_to_IdentState(premodel)).map(
            (x) => (x._1 match { case (label, dimName) => {
                      val dim = dimensions.get(dimName) match {
                        case Some(x) => x
                        case None =>
                          QueryUtils.throwExceptionResponse("No dimension named " + dimName.text)
                      }
                      (label, dim) }}, x._2)
          )

        // Types are derived from the metrics that converted successfully and from the model's own
        // operators, not the builtin-extended set.
        val types = convertNamedTypes(model.getTypeList(), dimensions, metrics, modelOps, env)

        // Substitutions are keyed by the surface identity of their pattern expression, so two
        // substitutions with the same identity in one phase keep only the last.
        Model(Name.of(model.getName()), premodel.dims, metrics, fullOps,
              preSubsts.map(x => 
                (AnalysisCompat.surfaceId(x._1)(PreModel_to_IdentState(premodel)) -> x)
              ).toMap,
              postSubsts.map(x => 
                (AnalysisCompat.surfaceId(x._1)(PreModel_to_IdentState(premodel)) -> x)
              ).toMap,
              aggs,
              spreads, premodel.slides, premodel.keyOrders, premodel.runtimeVarOrders,
              convertMetricLocks(editPLocks, PreModel_to_IdentState(premodel)),
              convertMetricLocks(fixedPLocks, PreModel_to_IdentState(premodel)),
              dimLocks,
              inverses,
              types
        )
      })
    }).joinRight
  }

  /**
   * The domain types keep their order in a Vector, which is the key that tells one overload of an
   * operator from another.
   */
  def convert(opDef: OpDef): (Vector[Types.T],OpImpl) =
  {
    (opDef.getDomainList().map(typ => convert(typ)).toVector, OpImpl(Name.of(opDef.getImpl), convert(opDef.getRange)))
  }

  /**
   * Implementations are grouped by domain, and each domain must map to exactly one predicate.
   * Example: two definitions of plus(int,int) with predicates p and q raise an error listing both.
   */
  def convert(opName: Name, opDefs: Set[OpDef]): Operator =
  {
    val preImplsMap: Map[Vector[Types.T], Set[OpImpl]] =
      opDefs.map(opDef => convert(opDef)).groupBy(_._1).mapValues(_.map(_._2))

    val implsMap = preImplsMap.map(tup => {
      val (domain, impls) = tup
      if (impls.size == 1)
        (domain, impls.head)
      else {
        val strDomain = domain.mkString(",")
        val strPreds = impls.map(_.predicate).mkString(", ")
        QueryUtils.throwExceptionResponse(
          s"Operator $opName($strDomain) is given more than one implementation predicate: $strPreds."
        )
      }
    })

    Operator(implsMap)
  }

  def convert(spreadDef: MeasureProtocol.SpreadDef, state: IdentState):
    (Name, UpdateLang.SpreadKind.T) =
  {
    (Name.of(spreadDef.getName()), convertSpread(spreadDef.getSpread(), state))
  }

  def convert(aggDef: MeasureProtocol.AggDef): (Name, Surface.Aggregation.Method.T) =
  {
    (Name.of(aggDef.getName()), CubiqlProtobuf.convert(aggDef.getMethod))
  }

  /**
   * Maps each protobuf type kind to the model's type, carrying the name along for named types.
   */
  def convert(typ: MeasureProtocol.Type): Types.T =
  {
    typ.getKind match {
      case MeasureProtocol.Type.Kind.STRING => Types.String
      case MeasureProtocol.Type.Kind.INT => Types.Int
      case MeasureProtocol.Type.Kind.FLOAT => Types.Float
      case MeasureProtocol.Type.Kind.DECIMAL => Types.Decimal
      case MeasureProtocol.Type.Kind.BOOLEAN => Types.Boolean
      case MeasureProtocol.Type.Kind.NAMED => Types.Named(Name.of(typ.getNamed))
      // TODO handle case where enum is nto recognized
    }
  }

  /**
   * The match only sets fields on the builder; the message is built once after it.
   */
  def convert(typ: Types.T): MeasureProtocol.Type =
  {
    val builder = MeasureProtocol.Type.newBuilder()

    typ match {
      case Types.String => builder.setKind(MeasureProtocol.Type.Kind.STRING)
      case Types.Int => builder.setKind(MeasureProtocol.Type.Kind.INT)
      case Types.Float => builder.setKind(MeasureProtocol.Type.Kind.FLOAT)
      case Types.Decimal => builder.setKind(MeasureProtocol.Type.Kind.DECIMAL)
      case Types.Boolean => builder.setKind(MeasureProtocol.Type.Kind.BOOLEAN)
      case Types.Named(name) => {
        builder.setKind(MeasureProtocol.Type.Kind.NAMED)
        builder.setNamed(name.text)
      }
      // TODO handle case where string is not recognized
    }

    builder.build
  }

  /**
   * The name is optional because attributes are also converted without one, and it is only set
   * when given.
   */
  def convert(optName: Option[Name], attr: Dimension.Level.Attribute):
  MeasureProtocol.Attribute =
  {
    val builder = MeasureProtocol.Attribute.newBuilder.
                    setPredicate(convert(attr.pred)).
                    setType(convert(attr.typ))
    if (optName.isDefined) builder.setName(optName.get.text)
    builder.build
  }

  /**
   * Goes through the CubiQL form of the metric, which knows how to write itself as protobuf.
   */
  def convert(optName: Option[Name], metric: Metric):
  MeasureProtocol.Metric =
  {
    CubiqlProtobuf.convert(optName, CubiqlConversion.convert(metric))
  }

  /**
   * Writes every attribute with its map key as name, which includes defaults added by
   * `ensureStandardAttributes`.
   */
  def convert(level: Dimension.Level): MeasureProtocol.Dimension.Level =
  {
    val builder = MeasureProtocol.Dimension.Level.newBuilder.
      setName(level.name.text).
      setType(convert(level.impl))

    level.attrs foreach {
      case ((name, attr)) => builder.addAttribute(convert(Some(name), attr))
    }

    level.caption foreach { c => builder.setCaption(c) }

    builder.build
  }

  def convert(edge: Dimension.Edge): MeasureProtocol.Dimension.Edge =
  {
    MeasureProtocol.Dimension.Edge.newBuilder.setSourceLevel(edge.src.name.text)
      .setTargetLevel(edge.dst.name.text)
      .setPred(convert(edge.map))
      .build
  }

  /**
   * Mirrors the hierarchy reading above: n edges become n+1 path entries, each edge's predicate
   * sits on its source entry, and the last entry is the final edge's target with no predicate.
   * Example: day→month (p), month→year (q) gives [day p, month q, year]. This assumes consecutive
   * edges share endpoints.
   */
  def convert(hier: Dimension.Hierarchy): MeasureProtocol.Dimension.Hierarchy =
  {
    val builder = MeasureProtocol.Dimension.Hierarchy.newBuilder.setName(hier.name.text)

    // A hierarchy without edges is written as a single entry for its first level, which requires
    // the level set to be non-empty.
    if(hier.path.isEmpty) {
      builder.addPath(MeasureProtocol.Dimension.Hierarchy.Path.newBuilder.setLevel(hier.levels.head.name.text))
    } else {
      hier.path foreach {
        edge =>
          builder.addPath(MeasureProtocol.Dimension.Hierarchy.Path.newBuilder.
            setLevel(edge.src.name.text).
            setPred(convert(edge.map)))
      }
      builder.addPath(MeasureProtocol.Dimension.Hierarchy.Path.newBuilder.
        setLevel(hier.path.last.dst.name.text))
    }

    builder.build
  }

  /**
   * Optional parts are only set when present. Edges implied by hierarchy paths are written both as
   * edges and inside their hierarchies.
   */
  def convert(dim: Dimension): MeasureProtocol.Dimension =
  {
    val builder = MeasureProtocol.Dimension.newBuilder.setName(dim.name.text)

    dim.optDefaultHierarchy foreach { defHier => builder.setDefaultHierarchy(defHier.name.text) }
    dim.userTopLevel foreach { topLevel => builder.setTopLevel(topLevel.name.text) }
    dim.caption foreach { c => builder.setCaption(c) }

    dim.levels.values foreach { l => builder.addLevel(convert(l)) }
    dim.edges foreach { e => builder.addEdge(convert(e)) }
    dim.hierarchies.values foreach { h => builder.addHierarchy(convert(h)) }

    builder.setUnwinds(dim.unwinds)

    builder.build
  }

  /**
   * Maybe clears the relational flag, so reading the message back yields Maybe again when there is
   * no update predicate.
   */
  def convert(pred: Predicate): MeasureProtocol.Predicate =
  {
    val pPred = MeasureProtocol.Predicate.newBuilder.
                  setName(pred.name.text).
                  setVolatile(pred.volatile)

    pred.optDelta foreach { d => pPred.setDelta(d) }
    pred.optStage foreach { s => pPred.setStage(s) }
    // The default value is wrapped as a one-element collection, matching the `.head` taken when
    // decoding.
    pred.optDefault foreach { v => pPred.setDefaultValue(convertCol(List(v))) }
    pred.optRelational match {
      case Maybe => pPred.clearRelational()
      case Yes => pPred.setRelational(true)
      case No => pPred.setRelational(false)
    }
    pred.optUpdate foreach { u => pPred.setUpdatePred(u.text) }

    pPred.build
  }

  /**
   * Writes one OpDef per domain, each repeating the operator name, which is how the reader
   * regroups them by name.
   */
  def convert(name: Name, operator: Operator): Seq[MeasureProtocol.OpDef] =
  {
    operator.impls.map(
      tup => MeasureProtocol.OpDef.newBuilder.setName(name.text).
               addAllDomain(tup._1.map(typ => convert(typ))).
               setImpl(tup._2.predicate.text).
               setRange(convert(tup._2.range)).build
    ).toSeq
  }

  /**
   * Falls back to the type itself as backing type and name plus "_id" as predicate when no unique
   * conversion predicate is found.
   */
  def inferDefinition(n: Name, env: Environment): TypeDefinition =
  {
    inferConversionPred(n, env) match {
      case Some((conversionPred, typ)) =>
        TypeDefinition(LogiQLConversion.convert(typ).get, conversionPred)
      case None => 
        TypeDefinition(Types.Named(n), Name.of(n.text + "_id"))
    }
  }

  /**
   * Source levels are taken from the slide's intersection written as a protobuf intersection; the
   * target's dimension and level are read from the annotated level.
   */
  def convert(name: Name, slide: Slide): MeasureProtocol.Slide =
  {
    val sourceLevels =
      CubiqlProtobuf.convert(slide.source.intersection).getQualifiedLevelList()
    MeasureProtocol.Slide.newBuilder.
      setName(name.text).
      setMap(convert(slide.map)).
      addAllSourceLevel(sourceLevels).
      setTargetLabel(slide.target.label.text).
      setTargetDimension(slide.target.alevel.getDimension.name.text).
      setTargetLevel(slide.target.alevel.name.text).
      build
  }

  /**
   * Writes every model part into one builder; lists keep the iteration order of the model's maps
   * and sets.
   */
  def convert(model: Model, env: Environment): MeasureProtocol.MeasureModel =
  {
    val builder = MeasureProtocol.MeasureModel.newBuilder.setName(model.name.text)
    model.dims.values.foreach { d => builder.addDimension(convert(d)) }
    model.metrics.foreach { case (name, metric) => builder.addMetric(convert(Some(name), metric)) }
    model.slides.foreach { case (name, slide) => builder.addSlide(convert(name, slide)) }
    model.aggs.foreach{ case (name, method) => builder.addAggregation(
      MeasureProtocol.AggDef.newBuilder.setName(name.text).setMethod(convertMethod(method))) }
    model.spreads.foreach{ case (name, spread) => builder.addSpread(
      MeasureProtocol.SpreadDef.newBuilder.setName(name.text).setSpread(CubiqlProtobuf.convert(spread))) }
    // Both phases share one loop, and the phase is written on each substitution so the reader can
    // partition them again.
    Seq((model.preSubsts, MeasureProtocol.ExprSubst.Phase.PRE), (model.postSubsts, MeasureProtocol.ExprSubst.Phase.POST)).foreach {
      case (substs, phase) =>
        substs.foreach {
          case (_, (expr, replacement)) => {
            val exprSubst =
              MeasureProtocol.ExprSubst.newBuilder.
                setPhase(phase).
                setExpr(expr)
            replacement match {
              case Left(expr) => exprSubst.setReplacementExpr(expr)
              case Right(pred) => exprSubst.setPred(convert(pred))
            }
            builder.addSubst(exprSubst)
          }
        }
    }

    // Only the KeyOrder values are written, because the reader rebuilds each Point key from the
    // order itself.
    model.keyOrders.values.foreach{ ko =>
      val interBuilder = MeasureProtocol.Intersection.newBuilder
      ko.toSeq.foreach{ case (label, level) =>
        interBuilder.addQualifiedLevel(CubiqlProtobuf.convert(level.qualifiedLevel(label)))
      }
      builder.addKeyOrder(interBuilder)
    }
    model.runtimeVarOrders.foreach{ 
      case (pattern, ko) => {
        val orderBuilder = MeasureProtocol.VarOrder.newBuilder
        pattern.foreach { case (label, level) =>
          orderBuilder.addPattern(CubiqlProtobuf.convert(level.qualifiedLevel(label)))
        }
        ko.toSeq.foreach{ case (label, level) =>
          orderBuilder.addOrder(CubiqlProtobuf.convert(level.qualifiedLevel(label)))
        }
        builder.addRuntimeVarOrder(orderBuilder)
      }
    }

    model.operators.foreach{tup => builder.addAllOperator(convert(tup._1, tup._2))}

    // Edit locks are written as convertible and fixed locks as not convertible, matching the
    // partition used when reading.
    Seq((model.editLocks,true), (model.fixedLocks,false)).foreach {
      case (locks, convertible) => 
        locks.foreach {
          case (name, exprs) =>
            exprs.foreach(expr =>
              builder.addMetricLock(MeasureProtocol.MetricLock.newBuilder.
                              setMetric(name.text).
                              setExpr(CubiqlProtobuf.convert(expr)).
                              setConvertible(convertible)))
        }
    }
    
    // Each (label, dimension) key is written once per expression, giving one DimensionLock message
    // for each.
    model.dimLocks.foreach(tup => tup match {
      case ((label, dim), exprs) =>
        exprs.foreach(
          expr => builder.addDimensionLock(
            MeasureProtocol.DimensionLock.newBuilder.
              setLabel(label.text).
              setDimension(dim.name.text).
              setExpr(CubiqlProtobuf.convert(expr))))
    })

    // Every type definition is written with an explicit conversion predicate, so reading it back
    // never needs inference.
    model.types.foreach{
      case (entity, typdef) => {
        val typDefBuilder = MeasureProtocol.TypeDefinition.newBuilder
        typDefBuilder.         
          setType(entity.text).
          setBackingType(convert(typdef.backingType)).
          setConversionPred(typdef.conversionPred.text)
        
        builder.addType(typDefBuilder)
      }
    }

    builder.build
  }
}
