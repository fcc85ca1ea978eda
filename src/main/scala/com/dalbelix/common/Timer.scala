package com.dalbelix.common

import com.dalbelix.common.profiling.TimingProfiler._

/* Simple timer for tracking performance.
 *
 * {{{
 *   var timer = new Timer()
 *
 *   timer.tick("start")
 *
 *   ...
 *
 *   timer.tick("end")
 *
 *   println(timer.showAll())
 * }}}
 *
 * The tick() (and lookup()) method maintain a list of all previously recorded
 * ticks. The diffString() method can then be used to convert the tick interval
 * to a string using best measurement units:
 *
 * {{{
 *     // using timer from above
 *     println(timer.diffString("start", "end"))
 * }}}
 */
class Timer {
  /**
   * The first field is the number of earlier ticks. It gives each entry a unique insertion index
   * for showAll.
   */
  var times = Set[(Int, String, Long)]()

  /**
   * If a name was ticked more than once, a Set gives no fixed order, so which time is returned is
   * not defined.
   */
  def lookup(name: String): Option[Long] = times.find(_ match {
    case (_, n, t) => n == name
  }).map(_ match { case (_, _, t) => t })

  def tick(name: String): Unit =
    times = times ++ Set((times.size, name, System.nanoTime()))

  def diff(start: String, end: String): Option[Long] =
    (lookup(start), lookup(end)) match {
      case (Some(startTime), Some(endTime)) => Some(endTime - startTime)
      case _ => None
    }

  /**
   * Pairs consecutive names. A pair with an unrecorded name is dropped, so ["a","x","b"] with no
   * "x" yields nothing.
   */
  def diff(ts: Seq[String]): Seq[(String, String, Long)] =
    if (ts.length == 0) Seq()
    else ts.tail.foldLeft((ts.head, Seq[(String, String, Long)]()))((z,next) => (z,next) match {
      case ((prev, acc), next) =>
        (next, diff(prev, next).map(timeDiff => acc :+ (prev, next, timeDiff)).getOrElse(acc))
    })._2

  /** Creates a string describing the time difference between `start` and `end`
    * tick using the most suitable measurement unit
    */
  def diffString(start: String, end: String): String =
    diff(start, end)
      .map(nanosToString)
      .getOrElse(s"No entries for ${start} or ${end}")

  /** Show time differences between all specified ticks using the most
    * suitable time measurement unit
    */
  def show(ts: Seq[String]): String =
    // Only empty input gives "(none)". If every pair is dropped, the result is an empty string.
    if (ts.length == 0) "(none)"
    else
      diff(ts).map { case (prev, next, num) =>
        s"    ${prev} .. ${next}: ${nanosToString(num)}"
      }.mkString("\n")

  /* Show time differences between for all ticks, in the order in which ticks
   * were recorded
   */
  def showAll(): String =
    // Sorting by index restores the recording order, which Set iteration does not keep.
    show(times.toSeq.sortWith(_._1 < _._1).map(_._2))

}
