package com.dalbelix.bloxweb.measure.cubiql

import com.dalbelix.ast.Name
import com.dalbelix.ast.logiql
import com.dalbelix.bloxweb.measure.Environment
import com.dalbelix.bloxweb.measure.semantic._
import org.junit.Assert._
import org.junit.Test

/**
 * A total of a metric over a one-dimension model compiles to an aggregation rule that reads the
 * metric's predicate.
 */
class CodeGenTest {
  private val product = Name.of("Product")
  private val skuName = Name.of("sku")
  private lazy val dim: Dimension =
    Dimension(product, Map(skuName -> sku), None, Set(), Map(), None, None, false)
  private lazy val sku: Dimension.Level =
    Dimension.Level(skuName, Types.Named(skuName), Map())(None, () => dim)

  private val skuType = logiql.Type.Entity(skuName)
  private val salesPred = logiql.Predicate(Name.of("sales"), Seq(skuType), Seq(logiql.Type.Int), logiql.DerivationType.EDB)

  private lazy val model = Model(Name.of("test"), Map(product -> dim), Map(), Map(), Map(), Map(), Map(), Map(),
    Map(), Map(), Map(), Map(), Map(), Map(), Map(), Map())

  private lazy val env = new Environment(
    Environment.MemoThunk((logiql.Environment.empty.extendPredicates(Seq(skuType.predicate, salesPred)), model)),
    Environment.MemoThunk(Map()), Map())

  @Test
  def totalCompilesToAggregationRule(): Unit = {
    val skuPoint = Point.of(product, sku)
    val sales = Core.Metric(Core.MetricImplPredicate(Predicate(Name.of("sales"))), Some(Name.of("Sales")),
      KeyOrder(Seq(product -> sku)), Signature.singleValued(skuPoint, Types.Int), Annotations.empty)
    val total = Core.Aggregation(Core.Aggregation.Method.Total, sales, List(Core.Aggregation.Grouping.All(product)),
      Signature.singleValued(Point.top, Types.Int), Annotations.empty)

    val text = CodeGen.compileAggs(Seq(total))(env).mkString("\n")

    assertTrue(text, text.matches("(?s).*<-\\s*agg<<_agg_\\d+ = total\\(_v_\\d+\\)>>\\s*sales\\[Product_Product_sku\\] = _v_\\d+\\..*"))
  }
}
