/*
 * Defines ranked log levels whose comparison operators use only the numeric rank, and parses level
 * names into them without regard to case.
 */
package com.dalbelix.bloxweb.measure

object LogLevel {

  sealed abstract class T {
    val _order: Int
    /**
     * Only _order is compared, so Debug2 (4) ranks above Perf (2), and a check like level >= Perf
     * holds for Perf, Debug and Debug2.
     */
    def <(that: T): Boolean = this._order < that._order
    def <=(that: T): Boolean = (this == that) || (this < that)
    def >=(that: T): Boolean = (this == that) || !(this < that)
  }

  case object None extends T {
    override val _order = 0
  }

  case object Info extends T {
    override val _order = 1
  }

  case object Perf extends T {
    override val _order = 2
  }

  case object Debug extends T {
    override val _order = 3
  }

  case object Debug2 extends T {
    override val _order = 4
  }

  /**
   * An unknown name yields scala.None rather than the None level, so the caller chooses its own
   * default.
   */
  def fromString(s: String): Option[LogLevel.T] = {
    s.toLowerCase match {
      case "none"   => Some(LogLevel.Info)  // Fall back to info.
      case "info"   => Some(LogLevel.Info)
      case "perf"   => Some(LogLevel.Perf)
      case "debug"  => Some(LogLevel.Debug)
      case "debug2" => Some(LogLevel.Debug2)
      case _        => scala.None
    }
  }
}
