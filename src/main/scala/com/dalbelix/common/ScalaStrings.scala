package com.dalbelix.common

object ScalaStrings {

  /**
   * The suggestion suffix of a "not found" message: "" when there are no alternatives, else
   * " Did you mean 'a'?" or " Did you mean one of 'a', 'b'?", names in sorted order.
   */
  def alternatives(alts: Iterable[Any]): String = {
    val names = alts.map(_.toString).toSeq.distinct.sorted.map(n => s"'$n'")
    names match {
      case Seq() => ""
      case Seq(one) => s" Did you mean $one?"
      case _ => s" Did you mean one of ${names.mkString(", ")}?"
    }
  }
}
