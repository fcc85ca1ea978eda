package com.dalbelix.bloxweb.measure.semantic

import com.dalbelix.bloxweb.measure.cubiql.{Surface => Q}
import com.dalbelix.ast.Name
import com.dalbelix.common.relationship._

// A level in a dimension, optionally fully qualified by a hierarchy

case class AnnotatedLevel(level: Dimension.Level,
                          hierAnn: HierarchyAnnotation) {

  def name = level.name

  def getDimension = level.getDimension

  lazy val id = {
    // BigInt keeps the mixing from overflowing Int, so the id grows instead of wrapping; base is
    // 1333 times the dimension hash plus the level hash.
    val base = 43*(31*BigInt(getDimension.name.text.hashCode)) + BigInt(name.text.hashCode)

    // The hierarchy is mixed in only when present, so the same level with and without a hierarchy
    // usually gets different ids.
    hierAnn.optHier.fold(base) { hier =>
      59*base + BigInt(hier.name.text.hashCode)
    }
  }

  def qualifiedLevel(label: Name) =
    Q.QualifiedLevel(label, getDimension.name, hierAnn.optHier.map(_.name),
      name)

  /**
   * Indicates whether that level roles up to this level (strict).
   */
  def <(that: AnnotatedLevel) = (this.level < that.level)

  /**
   * Indicates whether that level rolls up to this level (non-strict)
   */
  def ≤(that: AnnotatedLevel) = (this <= that)

  /**
   * Alternate name of the `≤` operator
   */
  def <=(that: AnnotatedLevel) = (this.level ≤ that.level)

  /**
   * Indicates whether that level rolls up from this level (strict)
   */
  def >(that: AnnotatedLevel) = (this.level > that.level)

  /**
   * Indicates whether that level rolls up from this level (non-strict)
   */
  def ≥(that: AnnotatedLevel) = (this >= that)

  /**
   * Alternate name of the `≥` operator
   */
  def >=(that: AnnotatedLevel) = (this.level ≥ that.level)

  /**
   * Compares this and that level w.r.t. to the roll-up order.
   *  - `LT` if this level strictly rolls up (<) to that;
   *  - `LTE` if this level rolls up non-strictly (≤) to that;
   *  - `EQ` if this and that level are equal;
   *  - `GTE` if that level rolls up non-strictly (≤) to this;
   *  - `GT` if that level strictly rolls up (<) to this; and
   *  - `Incomparable` if none of the above conditions is satisfied.
   */
  def compare(that: AnnotatedLevel): Order =
    // Levels whose hierarchy annotations have no greatest lower bound are Incomparable whatever
    // the levels are; when the bound names a hierarchy, the levels are compared within it.
    hierAnn.glb(that.hierAnn).fold(Incomparable: Order) { ha =>
      ha.optHier.fold(this.level compare that.level) { h =>
        this.level.compare(that.level, h)
      }
    }

  /**
   *  Returns the greatest lower bound of this level and that
   *  in the roll-up order.
   */
  def ⨅(that: AnnotatedLevel) = this glb that

  /**
   *  Returns the greatest lower bound of this level and that
   *  in the roll-up order.
   */
  def glb(that: AnnotatedLevel): AnnotatedLevel = {
    // Unlike lub, glb always returns a level: conflicting annotations fall back to no hierarchy.
    val annotation: HierarchyAnnotation =
      hierAnn.glb(that.hierAnn) match {
        case None    => HierarchyAnnotation(None)
        case Some(h) => h
      }
    AnnotatedLevel(level ⨅ that.level, annotation)
  }

  /**
   *  Returns the least upper bound of this level and that
   *  in the roll-up order iff such a bound exists.
   */
  def ⨆(that: AnnotatedLevel): Option[AnnotatedLevel] = this lub that

  /**
   *  Returns the least upper bound of this level and that
   *  in the roll-up order iff such a bound exists.
   */
  def lub(that: AnnotatedLevel): Option[AnnotatedLevel] = {
    // None when either the annotations or the levels have no bound.
    for {
      ha <- hierAnn.glb(that.hierAnn)
        l <- (this.level ⨆ that.level)
    } yield AnnotatedLevel(l, ha)
  }

  def pathTo(that: AnnotatedLevel): Option[Dimension.Path] =
    // The path is looked up only within the shared hierarchy, if any; conflicting annotations give
    // None.
    hierAnn.glb(that.hierAnn) flatMap {
      case HierarchyAnnotation(optHier) => this.level.pathTo(that.level, optHier)
    }

  def withoutHierarchy = this.copy(hierAnn = this.hierAnn.copy(optHier = None))

  /**
   * Renders as dimension.hierarchy.level, or dimension.level without a hierarchy.
   */
  override def toString = {
    val comps = List(this.level.getDimension.name.text) ++
      this.hierAnn.optHier.map(_.name.text) ++
      List(this.level.name.text)

    (comps mkString ".")
  }
}

object AnnotatedLevel {
  def of(qlevel: Q.QualifiedLevel, premodel: PreModel): AnnotatedLevel =
    of(qlevel, premodel.dims)

  /**
   * Map apply throws NoSuchElementException if the dimension name is absent from dims.
   */
  def of(qlevel: Q.QualifiedLevel,
         dims: Map[Name, Dimension]): AnnotatedLevel = {
    AnnotatedLevel(
      dims(qlevel.dim).levels(qlevel.level),
      HierarchyAnnotation(qlevel.optHier.map(h => dims(qlevel.dim).hierarchies(h)))
    )
  }

  def ofDefault(level: Dimension.Level): AnnotatedLevel =
    AnnotatedLevel(level, HierarchyAnnotation.default)
}
