package com.dalbelix.bloxweb.measure.semantic

import com.dalbelix.bloxweb.measure.semantic.Dimension.{Level => DimensionLevel}
import com.dalbelix.bloxweb.measure.cubiql.Helper._
import com.dalbelix.bloxweb.measure.cubiql.LogiQLConversion
import com.dalbelix.ast.logiql.Environment
import com.dalbelix.ast.Name

import scala.collection.GenTraversableOnce
import scala.collection.JavaConversions._

case class KeyOrder(private val labeledLevels: Seq[(Name, DimensionLevel)])
{
  /**
   * Lazy, so computed once per instance. Each pair is hashed as a LabeledLevel with no hierarchy
   * annotation.
   */
  lazy val id = idOrdered[(Name, DimensionLevel)](BigInt(31), labeledLevels, {case(label, level) =>
      LabeledLevel(label, AnnotatedLevel(level, HierarchyAnnotation(None))).id
  })

  def labels = labeledLevels.map(_._1)

  def levels = labeledLevels.map(_._2)

  def types = labeledLevels.map(_._2.impl)

  def logiQLTypes(implicit env : Environment) =
    labeledLevels.map(k => LogiQLConversion.convertL(k._2.impl))

  def dimensions = labeledLevels.map(_._2.getDimension)

  /**
   * Removes every pair with this label, not just the first.
   */
  def drop(label: Name) = KeyOrder(labeledLevels.filter(_._1 != label))

  def :+(label: Name, level: DimensionLevel) =
    KeyOrder(labeledLevels :+ (label, level))

  def +:(label: Name, level: DimensionLevel) =
    KeyOrder((label, level) +: labeledLevels)

  def ++(that: GenTraversableOnce[(Name, DimensionLevel)]) =
    KeyOrder(labeledLevels ++ that)

  /**
   * Labels missing from the map keep their name. Level and position never change.
   */
  def relabel(labelMap : Map[Name, Name]) : KeyOrder =
    KeyOrder(
      for((label, level) <- labeledLevels) yield
        (labelMap.get(label).getOrElse(label), level)
    )

  // Standard Sequence Operations ----------------------------------------------
  def toSeq : Seq[(Name, DimensionLevel)] = labeledLevels

  def size = labeledLevels.size

  def isEmpty = labeledLevels.isEmpty

  def nonEmpty = labeledLevels.nonEmpty

  def map[A](f : ((Name, DimensionLevel)) => A) = labeledLevels map f

  def filter(p : ((Name, DimensionLevel)) => Boolean) = labeledLevels filter p

  /**
   * Lets for-comprehension guards run without copying. Chained guards must all hold.
   */
  def withFilter(p : ((Name, DimensionLevel)) => Boolean) =
    new WithFilter(p)

  class WithFilter(p : ((Name, DimensionLevel)) => Boolean) {

    def map[A](f : ((Name, DimensionLevel)) => A): Seq[A] =
      labeledLevels filter p map f

    def flatMap[A](f : ((Name, DimensionLevel)) => Seq[A]): Seq[A] =
      labeledLevels filter p flatMap f

    def foreach[U](f : ((Name, DimensionLevel)) => U): Unit =
      labeledLevels filter p foreach f

    def withFilter(q : ((Name, DimensionLevel)) => Boolean) : WithFilter =
      new WithFilter(x => p(x) && q(x))
  }
}

object KeyOrder
{
  def empty : KeyOrder = KeyOrder(Seq())

  def merge(baseOrders : List[KeyOrder], point : Point)(implicit premodel : PreModel)
  : KeyOrder =
  {
    val orders = baseOrders.filter(x => !x.isEmpty)
    // Empty orders are ignored; a non-empty order is reused only when every remaining order equals
    // it. With all orders empty, or with two that disagree, the default for the point is used.
    if(!orders.isEmpty && orders.tail.forall(_ == orders.head)) {
      orders.head
    }
    else {
      fromPoint(point)(premodel)
    }
  }

  def fromPoint(point: Point)(implicit premodel: PreModel): KeyOrder =
    if(premodel.keyOrders.contains(point)) {
      premodel.keyOrders(point)
    }
    else {
      // Without a stored order, labels are sorted by case-sensitive String.compareTo on their
      // text, so "b", "a", "C" become "C", "a", "b".
      KeyOrder(point.levels.mapValues(_.level).toList.sortWith { (x, y) =>
        x._1.text.compareTo(y._1.text) < 0
      })
    }

  /** Construct from a point and another ordering.
    *
    * Construct from a point and the ordering of another point, taking the
    * subset of levels according to the other order.
    *
    * The resulting order is undefined for labels in order that are not present
    * in the point.
    */
  def fromPointAsSubOrder(
    point : Point,
    order : KeyOrder)(implicit
    premodel : PreModel)
  : KeyOrder =
  {
    val labels = order.labels
    // Falls back whenever the point has a label the given order lacks. Otherwise it keeps the
    // given order's sequence and skips labels the point lacks.
    if(!point.levels.keySet.subsetOf(labels.toSet)) {
      fromPoint(point)(premodel)
    }
    else {
      KeyOrder(
        for(label <- labels if point.levels.containsKey(label)) yield
          (label, point.levels(label).level)
      )
    }
  }

  /** Construct from a point and another ordering.
    *
    * Construct from a point and the ordering of another point, taking the
    * subset of levels according to the other order. Ensures that all levels in
    * the point contain their dimension in the ordering. If not, it returns the
    * default ordering for the given point.
    */
  def fromPointAsOrder(
    point : Point,
    keyord : KeyOrder)(implicit
    premodel : PreModel)
  : KeyOrder =
  {
    fromPointAsOrderOpt(point, keyord)(premodel) match {
      case Some(ko) => ko
      case None => fromPoint(point)(premodel)
    }
  }

  /** Construct from a point and another ordering.
    *
    * Construct from a point and the ordering of another point, taking the
    * subset of levels according to the other order. Ensures that all levels in
    * the point contain their dimension in the ordering.
    */
  def fromPointAsOrderOpt(
    point : Point,
    baseKeyOrd : KeyOrder)(implicit
    premodel : PreModel)
  : Option[KeyOrder] =
  {
    val weaklyCompatibleSlice =
      baseKeyOrd
      .filter{case (label, levelPrime) =>
        point.levels.contains(label) &&
        point.levels(label).getDimension == levelPrime.getDimension
      }
      .map{case (label, _) => (label, point.levels(label).level)}
    // Every kept pair takes a label the point has, with a matching dimension. If the base labels
    // are distinct, equal sizes mean every point label was matched.
    val weaklyCompatible = weaklyCompatibleSlice.size == point.levels.size

    if(weaklyCompatible) {
      Some(KeyOrder(weaklyCompatibleSlice))
    }
    else {
      None
    }
  }

  /** Construct from a point and another ordering.
    *
    * Keeps the labels and order of the other ordering, replacing each level
    * with the point's level of the same dimension. Returns None unless both
    * cover the same set of dimensions.
    */
  def fromPointKludge(point : Point, baseKeyOrder : KeyOrder) : Option[KeyOrder] = {
    val bkoDims = baseKeyOrder.dimensions.toSet

    val pointDims = point.levels.values.map(_.level.getDimension).toSet
    // The sets ignore counts, so two point levels in one dimension collapse. In dimMap only one of
    // them survives per dimension.
    if(bkoDims == pointDims) {
      val dimMap = point.levels.map{case (_, alevel) => (alevel.level.getDimension, alevel.level)}

      Some(
        KeyOrder(baseKeyOrder.map{case(label, level) => (label, dimMap(level.getDimension))})
      )
    }
    else {
      None
    }
  }
}
