/*
 * Shared helpers for measure queries: raising plain exceptions from failed checks, formatting
 * qualified level names and decoding fixed-point decimals.
 */
package com.dalbelix.bloxweb.measure

import com.dalbelix.bloxweb.measure.MeasureProtocol._

object QueryUtils
{
    def exceptionResponse[T](msg : String) = new Exception(msg)

    def throwExceptionResponse[T](msg : String) : T = 
        throw exceptionResponse(msg)

    /**
     * The message is by-name, so it is built only when the check fails.
     */
    def assert(condition : Boolean, message : => String = "") =
    {
        if (!condition) {
            throwExceptionResponse[Unit](message)
        }
    }

    /**
     * For example, dimension "time", hierarchy "cal" and level "year" give "time.cal.year"; with
     * no hierarchy, "time.year".
     */
    def qualifiedLevelToString(level : QualifiedLevel) = 
    {
        assert(level != null)
        val sb = new StringBuilder

        if (level.hasDimension) {
            sb.append(level.getDimension)
            sb.append('.')
        }

        if (level.hasHierarchy) {
            sb.append(level.getHierarchy)
            sb.append('.')
        }

        sb.append(level.getLevel)

        sb.toString
    }

    /**
     * Divides by 100000, so 1234567 becomes "12.34567".
     */
    def decodeDecimal(decimal : Long) = 
        (BigDecimal(decimal) / factor).toString()

    private val factor = BigDecimal(100000)
}
