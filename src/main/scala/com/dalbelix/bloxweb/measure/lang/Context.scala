/*
 * Formats optional rule and formula names as a message suffix like " in rule 'r' in formula 'f'",
 * empty when both are absent.
 */
package com.dalbelix.bloxweb.measure.lang

import com.dalbelix.ast.Name

case class Context(optRuleName: Option[Name], optFormulaName: Option[Name]) {
  override def toString() = {
    val ruleMsg =
      optRuleName.map(ruleId => s" in rule '$ruleId'").getOrElse("")
    val formulaMsg =
      optFormulaName.map(formulaId => s" in formula '$formulaId'").getOrElse("")

    s"$ruleMsg$formulaMsg"
  }
}
