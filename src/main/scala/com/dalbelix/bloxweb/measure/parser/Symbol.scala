/*
 * Holds a token id with an optional value and the row, column and length where it sits in the
 * source. Subclasses provide tokenMap, which toString and tokenToString use to name the id, and
 * the two location getters turn the position into Location values.
 */
package com.dalbelix.bloxweb.measure.parser

import com.dalbelix.bloxweb.measure.MeasureCommon._

abstract class Symbol(
  val token: Int,
  val optVal: Option[AnyRef],
  val row: Int,
  val column: Int,
  val length: Int)
{
  def getStartLoc: Location = {
    Location.newBuilder.setRow(row).setColumn(column)
      .build
  }

  /**
   * The end column is the start column plus the length, so a symbol at column 4 with length 3 ends
   * at column 7.
   */
  def getEndLoc: Location = {
    Location.newBuilder.setRow(row).setColumn(column + length)
      .build
  }

  override def toString = {
    val sb = new StringBuilder()
    sb ++= tokenToString(token)

    optVal.foreach { x =>
      sb ++= " {"
      sb ++= x.toString
      sb += '}'
    }

    sb ++= " at row "
    sb ++= row.toString
    sb ++= ", column "
    sb ++= column.toString

    sb.toString
  }

  // abstract
  protected val tokenMap: Map[Int, String]

  /**
   * An id missing from tokenMap throws an Error instead of falling back to a default name, so
   * toString also throws for such a symbol.
   */
  def tokenToString(token: Int) =
    tokenMap.get(token).getOrElse(throw new Error(
          "Unexpected token id: " + token.toString))
}
