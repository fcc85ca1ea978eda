package com.dalbelix.bloxweb.measure.semantic

import com.dalbelix.ast.Name
import com.dalbelix.bloxweb.measure.{CommonCodeGen, QueryUtils}
import com.dalbelix.bloxweb.measure.cubiql.{Helper, Surface}
import QueryUtils._
import Dimension._
import com.dalbelix.bloxweb.measure.cubiql.Surface.QualifiedLevel
import com.dalbelix.common.relationship._

/**
 * A point is an intersection of levels.  Internally, it is a map from the
 * labels of the dimensions to levels, representing each dimension qualified
 * by a level.
 *
 * For example, in the Products schema, consider the following sets of levels:
 *
 * {(s, week), (l, week)}, {(s, category), (l, bottom)}, {(s, all), (l, categoryGroup)}
 *
 * The first set contains two levels from the two dimensions (s and l), both of
 * which are the week level.  Such an intersection represents the cross product
 * of the objects in each of the levels, and can be used to query the fact table
 * to obtain the values of the corresponding measures which have those two week
 * objects in the corresponding dimensions.  (For a summarizability compatible
 * model, such values can in turn be aggregated up to any pair of levels.)
 *
 * The last two sets are more interesting, they illustrate the fact that levels
 * from different hierarchies can be intersected together.  The second set
 * represents an intersection between the category level of industry hierarchy
 * of the s dimension and the bottom level of the location dimension.  The
 * latter level is special, as it always has only one object in it (containing
 * all locations in the dimension), thus the intersection is isomorphic to just
 * the category level.   The last example is also has a level, all, that will
 * only ever contain one object, but in this case, it's one that uniquely has
 * the measure values for each cell in the other dimension.Here is a Hasse
 * diagram of the category group in location dimension and category hierarchy
 * in the product dimension of Products
 *
 *  locationAll             productAll  household
 *             \           /          \   /
 *           regions of the US     department
 *                     \           /       \
 *                     districts of the US    category
 *                               |             |
 *                             states         brand
 *                                  \         /
 *                                    cities
 *
 * In this Hasse diagram, any path from elements at the bottom (bottom of the
 * category hierarchy and the bottom of the location dimension) correspond to
 * increasingly coarser points of aggregation.  In a non-summarizability-
 * compatible schemas, such as Products, there are points reachable from the
 * bottom on different paths for which there is no aggregation operator that
 * preserves the meaning of the measure at each of those intersections.  To
 * avoid such mistakes in aggregations, we restrict ourselves to only allow
 * the safe aggregations.
 *
 * An example of a permitted roll up is (c, category) and (s, city) ->
 * (c, department) and (s, state); the intuition is that while we roll up the
 * product dimension, we can't safely roll up the supply dimension, so instead,
 * we drill down to a component that the two dimensions have in common (the fact
 * that we can drill down is a property of the nonstrict hierarchy), in this
 * case, the location.  As we were not interested in the time component, the
 * week level is unchanged.
 *
 * Here is an example of a disallowed aggregation that ignores this
 * restriction:(c, category) and (s, city) -> (c, brand) and (s, state). This
 * aggregation will destroy the meaning of the cost units, due to the fact that
 * we might repeat supply cost for the same product many times, one for each
 * brand in the category.  (Note that we could at best tranform any of the sums
 * using an associative operation, such as Kronecker's delta function)
 *
 * The lub operation between two levels in the same hierarchy picks the rolled
 * up (upper) level.  When levels from two different dimensions, they will
 * always "meet" in their 'all' levels, thus the rest of the shared component
 * of the two points will be preserved.
 *
 * A point can be seen as type in CubiQL's type system; that is, a point
 * identifies the type of a measure.  Subsequently, the functions and relations
 * in the languages will be defined in terms of points.
 */
case class Point(levels: Map[Name, AnnotatedLevel])
  extends Ordered[Point]
{
  /** Get the level for label. */
  def levelAt(label: Name): AnnotatedLevel =
    levels.getOrElse(label,
      throw exceptionResponse(s"Label $label not found in point $this"))

  def intersection: Surface.LiteralIntersection = {
    def qualifiedFor(label: Name, level: AnnotatedLevel) =
      level.qualifiedLevel(label)
    // The order of the levels follows map iteration. Use intersectionWithKeyOrder when a fixed
    // order matters.
    Surface.Intersection(mapMap(levels, qualifiedFor).values.toVector)
  }

  def intersectionWithKeyOrder(keyOrder: KeyOrder) = {
    Surface.Intersection(
      keyOrder.map {
        // Throws if keyOrder names a label this point does not hold.
        case (label, ord) => levels(label).qualifiedLevel(label)
      }.toVector
    )
  }

  /**
   * Two points are disjoint if the sets of dimensions they belong to are
   * disjoint.
   */
  def disjoint(that: Point): Boolean =
    // An empty point is disjoint from every point.
    this.levels.keySet.intersect(that.levels.keySet).isEmpty

  def getSpace = Space(this.levels.keySet)

  /** alias for <= */
  def ≤(that: Point): Boolean = this <= that

  /** The point is lower in the partial order than another one. */
  override def <(that: Point): Boolean = this.compareOrdered(that) == LessThan

  /** The point is lower in the partial order or equal to another one. */
  override def <=(that: Point): Boolean = this == that || this < that

  /** The point is higher in the partial order than another one. */
  override def >(that: Point): Boolean = this.compareOrdered(that) == GreaterThan

  /** alias for >= */
  def ≥(that: Point): Boolean = this >= that

  /** The point is higher in the partial order or equal to another one. */
  override def >=(that: Point): Boolean = this == that || this > that

  /** equality comparison with any object. */
  override def equals(that: Any): Boolean = {
    if (!that.isInstanceOf[Point]) return false
    // Equality goes through compareOrdered, so it follows the partial order, not plain map
    // equality.
    this.compareOrdered(that.asInstanceOf[Point]) == Equals
  }

  /**
   * The hash ignores the hierarchy annotations and only uses the levels.
   */
  override lazy val hashCode = {
    // Points that differ only in hierarchy annotations get the same hash. mapValues builds a lazy
    // view, so this relies on the lazy val to compute it once.
    this.levels.mapValues(_.level).hashCode()
  }

  /**
   * The implicit ordering in the companion throws on Incomparable. Sorting with it needs points
   * that form a chain.
   */
  override def compare(that: Point): Int =
    compareOrdered(that).asInteger

  /** less, greater, equal or incomparable (lattice theoretic relationships) */
  def compareOrdered(that: Point): Order = {
    // A label missing from a point counts as sitting above every level. Each label's order is
    // combined by meet, so one Incomparable label makes the whole result Incomparable.
    var result: Order = Equals
    for (label <- this.levels.keySet ++ that.levels.keySet) {
      // Points remain comparable only if their component in each dimension
      // remains comparable
      if (result == Incomparable) {
        result = Incomparable
      } else {
        (this.levels.contains(label), that.levels.contains(label)) match {
          case (true, true) =>
            result = result ⨅ this.levels(label).compare(that.levels(label))
          // A present label always adds LessThan, whatever its level. So a point holding an `all`
          // level ranks strictly below the same point without that label.
          case (true, false) =>
            // we are lower (more precise) than that which is missing it
            result = result ⨅ LessThan
          case (false, true) =>
            // we are higher (less precise) than that which doesn't have it
            result = result ⨅ GreaterThan
          case (false, false) =>
            // Unreachable, since every label comes from the union of both key sets.
            throw new RuntimeException("impossible")
        }
      }
    }

    result
  }

  /**
   * Only the empty map is top. A point holding only `all` levels ranks below it.
   */
  def isTop: Boolean = this == Point.top

  /** Compares two points ignoring the hierarchy annotations */
  def compareWithoutHierarchies(that: Point): Order =
    this.forgetHierarchies.compareOrdered(that.forgetHierarchies)

  /** alias for over */
  def ⊕(that: Point) = this over that

  /** 'that' point is joined over 'this' point */
  def over(that: Point): Point = {
    // For labels present in both points, use the level from the `that` point.
    def overLevels(l: AnnotatedLevel, r: AnnotatedLevel) = Some(r)
    // Labels in both points take the level of `that`, and labels in only one point are kept as is.
    new Point(unify(this.levels, that.levels, overLevels))
  }

  private def mapMap[A, B, C](m: Map[A, B], f: (A, B) => C): Map[A, C] =
    m.iterator.map({ case (a, b) => (a, f(a, b)) }).toMap

  /** Applies f to pairs of b's associated with the same a's. */
  private def unify[A, B](m1: Map[A, B], m2: Map[A, B], f: (B, B) => Option[B]):
    // A None from f drops that key from the result, while keys unique to either map are kept
    // unchanged.
    Map[A, B] =
  {
    val commonKeys = m1.keySet.intersect(m2.keySet)
    val m1Component = m1 -- commonKeys
    val m2Component = m2 -- commonKeys
    val commonComponent: Map[A, B] =
      commonKeys.map({ key =>
        key -> f(m1(key), m2(key))
      }).collect({
        case (k, Some(v)) => k -> v
      }).toMap
    m1Component ++ commonComponent ++ m2Component
  }

  /** alias for glb */
  def ⨅(that: Point): Point = this glb that

  /** Greatest lower bound.
    *
    * This is normally an intersection operation in OLAP: compute the points
    * that belong in this and that points. */
  def glb(that: Point): Point =
    // Keeps the union of labels, so a label missing from one side keeps the other side's level.
    new Point(unify(this.levels, that.levels, (l1: AnnotatedLevel, l2: AnnotatedLevel) => Some(l1.glb(l2))))

  /** alias for lub */
  def ⨆(that: Point): Point = this lub that

  /** Least upper bound. */
  def lub(that: Point): Point = {
    val m1 = this.levels
    val m2 = that.levels
    val commonKeys = m1.keySet.intersect(m2.keySet)
    // Only labels in both points survive, since a missing label is already top. A label is also
    // dropped when the two levels have no lub.
    new Point(commonKeys.map({ key =>
      key -> m1(key).lub(m2(key))
    }).collect({
      case (k, Some(v)) => k -> v
    }).toMap)
  }

  /** alias for difference */
  def - (that: Point): Option[Point.Difference] = this.difference(that)

  /**
   * Returns None if, for some label in both points, there is no path from
   * the level of `this` point to the level of `that` point.
   *
   * The difference of two points is provides a way to "split" a point
   * into two components: (1) the component that's an upper bound of the
   * pair of points (these are the ancestors of `that` point), and
   * (2) the rest.  The rest, in turn, is defined in terms of paths and lateral
   * ranges that specify the coordinates of the points.
   */
  def difference(that: Point): Option[Point.Difference] = {
    import Point._
    var components = Map.empty[Name, DiffComponent]
    for (name <- this.levels.keySet ++ that.levels.keySet) {
      (this.levels.contains(name), that.levels.contains(name)) match {
        case (true, true) =>
          val thisLevel = this.levels(name)
          val thatLevel = that.levels(name)
          // With no path from this level to that level, the whole difference is undefined, so the
          // method returns None.
          thisLevel.pathTo(thatLevel) match {
            case Some(path) =>
              // An empty path means the level is the same on both sides, so no component is
              // recorded for that label.
              if (path.components.nonEmpty)
                components += name -> Path(path)
            case None =>
              return None
          }
        case (true, false) =>
          // A label only in this point must be rolled away. A label only in `that` is recorded as
          // a range over its level.
          components += name -> Projects
        case (false, true) =>
          components += name -> Ranges(that.levels(name))
        case (false, false) =>
          throw new RuntimeException("Impossible!")
      }
    }

    Some(Difference(components))
  }

  /** Construct a new point by dropping a dimension (by its label). */
  def project(label: Name): Point =
    new Point(levels - label)

  /** Construct a new point by dropping a set of dimensions (by their labels). */
  def project(labels: Set[Name]): Point =
    new Point(levels -- labels)

  /** Construct a new point by adding the level as part of a new dimension. */
  def extend(label: Name, level: Level): Point =
    new Point(levels + (label -> AnnotatedLevel.ofDefault(level)))

  /** Construct a new point by dropping all `all' levels */
  def normalize: Point =
    // By compareOrdered, the result is above the input whenever an `all` level was removed, not
    // equal to it.
    new Point(levels.filter({ case(label, alevel) => !alevel.level.isTop }))

  /** Does the point have all levels above the all levels? */
  def isNormal: Boolean =
    levels.values.forall({ alevel => !alevel.level.isTop })

  /**
   * Provides one step in a path between this point and that point.  The
   * provided order is used to decide which differing dimension gets
   * transitioned first.
   */
  def stepTo(that: Point, order: List[Name]): Option[Point] = {
    // Only a strictly lower point can step toward `that`. Equal or incomparable points give None.
    if (!(this < that))
      return None

    // `order` must include a label that still differs and that this point holds. Otherwise .head
    // or the map lookup throws.
    val (firstLabel, firstALevel) =
      (
        for {
          label <- order
          if !that.levels.contains(label) ||
             this.levels(label) < that.levels(label)
        } yield {
          (label, this.levels(label))
        }
      ).head

    val firstLevel = firstALevel.level

    // We first try to expand non-projected dimensions, we do so in the given
    // label order.
    if (that.levels.contains(firstLabel)) {
      val thatALevel = that.levels(firstLabel)
      // The .get relies on a path existing, which this < that should ensure for shared labels.
      val path = firstALevel.pathTo(thatALevel).get
      val next = path.components.find({
        // Takes the edge leaving the current level and skips self-edges, so the step actually
        // moves.
        case Simple(e @ Edge(s, d, _)) if s == firstLevel && d != firstLevel =>
          true
        case _ =>
          false
      }).get
      val edge = next match {
        case Simple(e) => e
        case _ => throw new RuntimeException("This should be impossible")
      }
      // The two hierarchy annotations must have a glb, or .get throws.
      val optHier = firstALevel.hierAnn.glb(thatALevel.hierAnn).get
      // ⊕ replaces only this label's level and keeps the rest of the point.
      Some(this ⊕ Point.of(firstLabel, AnnotatedLevel(edge.dst, optHier)))

    // If no dimension can be expanded along the path to that, we try to
    // project, again, using the given label order.
    } else {
      // If this is an unwinding dimension, then before projecting it, we
      // transition to the default hierarchy containing the current level.
      if (firstALevel.level.getDimension.unwinds) {
        // An explicit annotation wins. It must name a hierarchy that holds the level, or the step
        // is rejected.
        val hierarchy = firstALevel.hierAnn.optHier match {
          case Some(hier) if hier.levels.contains(firstLevel) => hier
          case Some(hier) =>
            throwExceptionResponse(s"Level $firstLevel is annotated with " +
            s"hierarchy $hier that does not contain the level, in point $this")
          case None =>
            val dim = firstALevel.level.getDimension
            val defHier = dim.defaultHierarchy
            if (defHier.levels.contains(firstLevel)) {
              defHier
            } else {
              dim
                .hierarchies
                .values
                // the sortWith is a hack to create determinism
                .toSeq.sortWith({ case (h1, h2) => h1.name.text < h2.name.text})
                .find(_.levels.contains(firstLevel))
                .get
            }
        }
        // Looks for the edge leaving the current level within the chosen hierarchy, again skipping
        // self-edges.
        val optNext = hierarchy.path.find({
          case Edge(src, dst, _) if src == firstLevel && dst != firstLevel =>
            true
          case _ =>
            false
        })

        optNext match {
          case Some(edge) =>
            // If the default hierarchy of the next level differs from the
            // chosen hierarchy, then we annotate the new level expression
            // with the hierarchy we chose.
            val hierAnnot =
              // An annotation is kept only when the chosen hierarchy is not the default one for
              // the next level.
              if (edge.dst.getDimension.defaultHierarchy == hierarchy) {
                None
              } else {
                Some(hierarchy)
              }
            Some(this ⊕ Point.of(firstLabel,
                                 AnnotatedLevel(edge.dst,
                                                HierarchyAnnotation(hierAnnot))))
          // No outgoing edge means the next step is `all`, which is the same as dropping the
          // label.
          case None =>
            // If the level is the last before "all", then we project the
            // dimension (same as for non-hierarchical dimensions).
            Some(this.project(firstLabel))
        }
      } else {
        Some(this.project(firstLabel))
      }
    }
  }

  override def toString: String = {
    val ls = levels.map({ case (label, alevel) =>
      // The label is printed only when it differs from the dimension name. For example, label s on
      // the location dimension prints as "s: " plus the level.
      val prefix = if (label == alevel.getDimension.name) "" else s"${label.text}: "
      s"${prefix}${alevel.toString}"
    })
    if (ls.isEmpty) "{}" else "{ " + ls.mkString(", ") + " }"
  }

  /**
   * The hash is taken over toString, so any change to the text format changes every hash.
   */
  def toHashString: String = CommonCodeGen.hash(this.toString())

  def forgetHierarchies: Point = {
    // Resets every level to its default annotation, so only the levels themselves take part in
    // later comparisons.
    Point(levels.mapValues({ level => AnnotatedLevel.ofDefault(level.level) }))
  }

  def hasNoHierarches: Boolean =
    levels.forall({ case (_, alevel) => alevel.hierAnn.optHier.isEmpty })

  /**
   * Combined without regard to order, so the id does not depend on map iteration order.
   */
  lazy val id: BigInt = {
    val llevels = levels.toSeq.map({
      case (label, alevel) => LabeledLevel(label, alevel)
    })
    Helper.idUnordered(13, llevels, { x: LabeledLevel => x.id })
  }
}

object Point {

  implicit val ordering: Ordering[Point] = new Ordering[Point] {
    def compare(x: Point, y: Point) = x.compareOrdered(y) match {
      case Equals => 0
      case LessThan => -1
      case GreaterThan => 1
      case Incomparable =>
        // Incomparable points have no place in a total ordering, so it throws instead of returning
        // a number.
        QueryUtils.throwExceptionResponse(s"Cannot compare the points $x and $y.")
    }
  }

  sealed abstract class DiffComponent
  case class Path(path: Dimension.Path) extends DiffComponent
  case class Ranges(level: AnnotatedLevel) extends DiffComponent
  case object Projects extends DiffComponent

  /** The per-label components of the difference between two points. */
  case class Difference(components: Map[Name, DiffComponent]) {
    /** Return all paths in the difference. */
    def paths: Set[Dimension.Path] =
      components.values.collect({ case Path(path) => path}).toSet

    /** Return the labels that project. */
    def projectedLabels: Set[Name] =
      // Range components count as projected, together with Projects.
      components.filter({
        case (_, Projects) => true
        case (_, Ranges(_)) => true
        case _ => false
      }).keySet
  }

  /** the top point is the empty mapping (all levels are top levels) */
  val top: Point = new Point(Map.empty)

  /**
   * the bottom point is NOT the empty mapping, but a mapping of all
   * bottom levels.  However, to construct that, one needs schema
   * information.
   */
  lazy val bottom: Point = ???

  def ofLabeled(llevels: Seq[LabeledLevel]) = {
    val result = new Point(llevels.map({ l =>
      l.label -> l.alevel
    }).toMap)
    // toMap keeps one entry per label, so a size mismatch means duplicate labels. They are
    // rejected rather than silently merged.
    if (llevels.size != result.levels.size) {
      QueryUtils.throwExceptionResponse(s"Levels $llevels are not all uniquely labeled")
    }
    result
  }

  def of(qlevels: Seq[Surface.QualifiedLevel], premodel: PreModel) = {
    val result = new Point(qlevels.map({ q =>
      q.label -> AnnotatedLevel.of(q, premodel.dims)
    }).toMap)
    // Same duplicate-label check as ofLabeled.
    if (qlevels.size != result.levels.size) {
      QueryUtils.throwExceptionResponse(
        s"Levels in intersection ${Surface.Intersection(qlevels.toVector)} " +
        s"are not all uniquely labeled")
    }
    result
  }

  def of(inter: Surface.Intersection)(implicit premodel: PreModel): Point =
    Point.of(inter.levels, premodel)

  def of(label: Name, level: Level): Point =
    Point.of(label, AnnotatedLevel.ofDefault(level))

  def of(label: Name, alevel: AnnotatedLevel): Point =
    new Point(Map(label -> alevel))

  def of(llevel: LabeledLevel): Point =
    new Point(Map(llevel.label -> llevel.alevel))

  def of(m: Map[Name, Level]): Point =
    new Point(m.mapValues({ level => AnnotatedLevel.ofDefault(level) }))

  def of(keyOrder: KeyOrder): Point =
    Point.of(keyOrder.toSeq.toMap)

  def of(typ: Types.T, premodel: PreModel): Point = {
    // Throws if the type has no dimension name. That name fills every field of the qualified
    // level.
    val name = Name.of(typ.dimensionName.get)
    Point.of(
      Seq(
        QualifiedLevel(name, name, Some(name), name)),
      premodel)
  }
}
