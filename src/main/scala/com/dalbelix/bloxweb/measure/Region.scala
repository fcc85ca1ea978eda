/*
 * Pairs a start and end Location and converts them to and from the protobuf Region message.
 */
package com.dalbelix.bloxweb.measure

case class Region(start : Location, end : Location)
{
    def toProtoBuf() = MeasureCommon
        .Region
        .newBuilder
        .setStart(start.toProtoBuf)
        .setEnd(end.toProtoBuf)
        .build

    /**
     * Gives "A to B", where A and B are each Location's own text.
     */
    override def toString() = start.toString + " to " + end.toString
}

object Region
{
    def fromProtoBuf(proto : MeasureCommon.Region) = new Region(
        Location.fromProtoBuf(proto.getStart),
        Location.fromProtoBuf(proto.getEnd))
}
