/*
 * Records a problem as a code, a severity, a message, an optional region and a stack, and turns it
 * into its protobuf form. The companion fixes the closed sets of codes and severities. fatalize
 * turns warnings into errors before a problem is reported.
 */
package com.dalbelix.bloxweb.measure

/**
  * A problem is used to keep track of errors during the various
  * stages of processing. Problems at the WARNING level are not treated
  * as fatal, but warnings can be lifted to errors with "fatalize".
  */
object Problem {
  sealed abstract class Code
  case object Exception extends Code
  case object Runtime extends Code
  case object Request extends Code
  case object Configuration extends Code

  sealed abstract class Severity {
      /**
       * Both Severity cases are mapped, so this match is exhaustive.
       */
      def toProtoBuf = 
      this match {
        case Warning => MeasureProtocol.Problem.Severity.WARNING
        case Error   => MeasureProtocol.Problem.Severity.ERROR
      }
  } 
  case object Warning extends Severity
  case object Error extends Severity

  /**
   * Example: a Warning with message "x" becomes an Error with "(Fatal Warning) x"; an Error is
   * returned as it is.
   */
  def fatalize(problem: Problem) = {
    if (problem.severity == Warning) {
      problem.copy(
        severity = Error,
        message = "(Fatal Warning) " + problem.message
      )
    } else {
      problem
    }
  }

}

case class Problem(
  code: Problem.Code,
  severity: Problem.Severity,
  message: String,
  optRegion: Option[Region] = None,
  stack: Seq[StackTraceElement] = Seq()
  ) {

  def toProtoBuf() = {
    // The code is sent as its case object name, e.g. "Runtime".
    val builder = MeasureProtocol.Problem.newBuilder()
      .setCode(this.code.toString)
      .setSeverity(this.severity.toProtoBuf)

    // Sends placeholder text for a null message, since generated protobuf setters reject null.
    if (this.message == null)
      builder.setText("(unexpected null error message)")
    else 
      builder.setText(this.message)

    this.optRegion.foreach(r => builder.setRegion(r.toProtoBuf))

    for (element <- this.stack) {
      val frame = MeasureProtocol.Problem.StackFrame.newBuilder()
      val fileName = element.getFileName
      // File name is null for frames without source information, so it is left unset then.
      if (fileName != null)
        frame.setFileName(fileName)

      frame.setClassName(element.getClassName)
      frame.setMethodName(element.getMethodName)

      val line = element.getLineNumber
      // getLineNumber is negative when the line is unknown, so only positive lines are sent.
      if (line > 0) 
        frame.setLine(line)

      builder.addStack(frame)
    }
    builder.build()
  }

}
