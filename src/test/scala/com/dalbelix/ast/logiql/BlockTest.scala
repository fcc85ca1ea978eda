/*
 * Checks that a Block prints as exact logic text: compiler settings first, then each clause, with
 * blank lines between the parts.
 */
package com.dalbelix.ast.logiql

import com.dalbelix.ast.Name
import org.junit.Assert.assertEquals
import org.junit.Test

class BlockTest {

  /** A declaration, then a rule with a functional head and a negated atom, as installable text. */
  @Test
  def printsDeclarationAndRuleAsLogicSource(): Unit = {
    val sku = Type.Entity(Name.of("sku"))
    val sales = Predicate(Name.of("sales"), Seq(sku), Seq(Type.Int), DerivationType.EDB)
    val returned = Predicate(Name.of("returned"), Seq(sku), Seq(), DerivationType.EDB)
    val net = Predicate(Name.of("net"), Seq(sku), Seq(Type.Int), DerivationType.IDB)
    val x = Clause.VarDecl(Name.of("x"), sku)
    val v = Clause.VarDecl(Name.of("v"), Type.Int)
    val rule = Clause.Rule(Set(x, v), Set(),
      Seq(Formula.Atom(net, Seq(x.asVar), Seq(v.asVar))),
      Formula.Conj(Seq(Formula.Atom(sales, Seq(x.asVar), Seq(v.asVar)),
        Formula.Neg(Formula.Atom(returned, Seq(x.asVar))))))
    // Severity NONE for VARIABLE_SOLITARY switches off both its error and its warning, which gives
    // the two opening lines of the expected text.
    val block = Block(Seq(Clause.PredDecl(net), rule), Stage.Final, Lifetime.Database,
      Map("VARIABLE_SOLITARY" -> Severity.NONE), Name.of("b"))

    // The declaration names its key x0 and adds type atoms for key and value, while the rule keeps
    // the variable names x and v.
    assertEquals(
      """lang:compiler:error:VARIABLE_SOLITARY[] = false.
        |lang:compiler:warning:VARIABLE_SOLITARY[] = false.
        |
        |net[x0] = v -> sku(x0), int(v).
        |
        |net[x] = v <-
        |  sales[x] = v,
        |  !returned(x).
        |""".stripMargin, block.toString)
  }
}
