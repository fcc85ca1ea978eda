/*
 * Exception that carries a set of problems and lists them all in its message.
 */
package com.dalbelix.bloxweb.measure

case class ProblemException(problems: Set[Problem])
  extends Exception
{
  override def getMessage(): String = {
    problems.mkString("Problems: [", ";\n", "]\n")
  }
}
