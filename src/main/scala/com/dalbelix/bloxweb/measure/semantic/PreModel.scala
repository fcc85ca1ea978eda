/*
 * Keeps a semantic model's name tables (dimensions, metrics, operators, slides) plus key
 * orderings, and answers level lookups and near-miss name suggestions. Each table gets a name
 * trie, which the similar* methods pass to Helper.similar.
 */
package com.dalbelix.bloxweb.measure.semantic

import com.dalbelix.ast.Name
import com.dalbelix.common.Trie

import com.dalbelix.bloxweb.measure.cubiql.Helper
import com.dalbelix.bloxweb.measure.cubiql.Surface.QualifiedLevel

import Dimension.Level

case class PreModel(
    dims: Map[Name, Dimension],
    metrics: Set[Name],
    operators: Map[Name, Operator],
    slides: Map[Name, Slide],
    keyOrders: Map[Point, KeyOrder],
    runtimeVarOrders: Map[Set[(Name, Level)], KeyOrder])(
  // Name tries for similarity suggestions; not part of equality
  private[semantic] val dimsTrie: Trie = Helper.trieMap(dims),
  private[semantic] val metricsTrie: Trie = Helper.trieSet(metrics),
  private[semantic] val opsTrie: Trie = Helper.trieMap(operators),
  private[semantic] val slidesTrie: Trie = Helper.trieMap(slides))
{
  def similarDims(dimName: Name): Set[Name] =
    Helper.similar(dimName, dimsTrie)
  def similarMetrics(metricName: Name): Set[Name] =
    Helper.similar(metricName, metricsTrie)
  def similarOperators(opName: Name): Set[Name] =
    Helper.similar(opName, opsTrie)
  def similarSlides(slideName: Name): Set[Name] =
    Helper.similar(slideName, slidesTrie)
  def lookupLevel(qlevel: QualifiedLevel): Option[Level] =
  {
    val dimName = qlevel.dim
    val levelName = qlevel.level
    // Checking the dimension first keeps dims(dimName) from throwing, and an unknown dimension or
    // an unknown level both yield None.
    if (dims.contains(dimName) && dims(dimName).levels.contains(levelName))
      Some(dims(dimName).levels(levelName))
    else
      None
  }
}

object PreModel
{
  def fromModel(m: Model): PreModel =
    // Only the metric names are kept, through keySet.
    PreModel(
      m.dims, m.metrics.keySet, m.operators, m.slides, m.keyOrders,
      m.runtimeVarOrders) (
        m.dimsTrie, m.metricsTrie, m.opsTrie, m.slidesTrie)
}
