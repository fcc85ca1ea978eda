/*
 * Prints problems to standard output with ANSI color codes, which become empty strings when
 * params.nocolor is set. printProblems walks the list of Problems and sends each warning or error
 * through report, together with its source region. For errors it also prints the stack frames, and
 * it tells the caller whether any error was seen.
 */
package com.dalbelix.bloxweb.measure.repl

import com.dalbelix.bloxweb.measure.MeasureProtocol._
import com.dalbelix.bloxweb.measure.MeasureCommon._
import scala.collection.JavaConversions._

object Console 
{
  /**
   * Colors are worked out on every call from the implicit parameters, so with nocolor set the same
   * messages come out as plain text.
   */
  private def colorOrEmpty(color: String)(implicit params: Parameters) = 
    if (params.nocolor)
      ""
    else
      color

  def RESET(implicit params: Parameters) = colorOrEmpty("\u001b[0m")
  def BOLD(implicit params: Parameters) = colorOrEmpty("\u001b[1m")
  def YELLOW(implicit params: Parameters) = colorOrEmpty("\u001b[33m")
  def RED(implicit params: Parameters) = colorOrEmpty("\u001b[31m")
  def GREEN(implicit params: Parameters) = colorOrEmpty("\u001b[32m")
  def BLUE(implicit params: Parameters) = colorOrEmpty("\u001b[34m")

  def report(prefix: String, color: String, msg: String,
    optRegion: Option[Region] = None)(implicit params: Parameters) =
  {
    // A warning over rows 3 to 3, columns 5 to 9, prints as "[WARNING] [3:5--3:9] msg". With no
    // region, an empty string goes between the two spaces.
    System.out.println(s"[$color$prefix$RESET] ${optRegion2String(optRegion)} $msg")
  }

  def warning(msg: String, optRegion: Option[Region] = None)(implicit params: Parameters) = 
    report("WARNING", YELLOW, msg, optRegion)

  def error(msg: String, optRegion: Option[Region] = None)(implicit params: Parameters) = 
    report("ERROR", RED, msg, optRegion)

  def printStackFrame(frame: Problem.StackFrame)(implicit params: Parameters): Unit =
  {
    val codeLoc =
      frame.getClassName + "." + frame.getMethodName

    val fileLoc =
      // The "(file:line)" part is added only when both the file name and the line are present.
      // Otherwise just class.method is printed.
      if (frame.hasFileName && frame.hasLine)
        s"(${frame.getFileName}:${frame.getLine})"
      else
        ""

    System.out.println(s"  $BLUE$codeLoc$fileLoc$RESET")
  }

  def optRegion2String(optRegion: Option[Region]): String =
    optRegion match {
      case None => ""
      case Some(region) => {
        s"[${location2String(region.getStart)}--${location2String(region.getEnd)}]"
      }
    }

  def location2String(location: Location): String = 
  {
    s"${location.getRow}:${location.getColumn}"
  }

  // returns whether there was an error
  def printProblems(problems: Seq[Problem])(implicit params: Parameters): Boolean =
  {
    var hasError = false

    for (problem <- problems) {
      val msg = problem.getText
      val optRegion = 
        if (problem.hasRegion)
          Some(problem.getRegion)
        else
          None

      problem.getSeverity match {
        case Problem.Severity.WARNING => {
          warning(msg, optRegion)
        }
        // Only errors mark the result and print stack frames; warnings are reported and otherwise
        // ignored.
        case Problem.Severity.ERROR => {
          error(msg, optRegion)
          problem.getStackList.foreach(printStackFrame)
          hasError = true
        }
      }
    }

    // A blank line follows the whole batch, even when the list is empty.
    System.out.println("")

    hasError
  }
}
