/*
 * Converts a row/column position to and from its protobuf MeasureCommon.Location form and formats
 * it for messages.
 */
package com.dalbelix.bloxweb.measure

object Location
{
  import MeasureCommon.{Location => pbLocation}

  def fromProtoBuf(proto : pbLocation) : Location =
  {
    Location(proto.getRow(), proto.getColumn())
  }
}

case class Location(row:Long, column:Long)
{
  import MeasureCommon.{Location => pbLocation}

  def toProtoBuf() : pbLocation =
  {
    pbLocation.newBuilder().setRow(row).setColumn(column).build()
  }

  /**
   * For example, Location(3, 7) prints as "row 3 and column 7".
   */
  override def toString() : String =
  {
    "row " + row + " and column " + column
  }
}
