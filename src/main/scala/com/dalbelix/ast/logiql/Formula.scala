package com.dalbelix.ast.logiql

/**
 * Rule bodies and heads. toString gives the logic source text: atoms "p(x, y)" or "p[x] = v" with
 * an optional delta prefix and stage suffix ("+p@prev[x] = v"), conjunctions "a, b",
 * disjunctions "(a ; b)" and negations "!a".
 */
object Formula {
  sealed trait T {
    /**
     * The same formula with nested conjunctions and disjunctions flattened, one-element ones
     * replaced by their element, and empty conjunctions ("true") dropped from conjunctions.
     */
    def simplify: T
  }

  /**
   * An atom of pred with key terms ks and value terms vs (at most one for a functional
   * predicate). Typed comparisons ("int:eq_2" etc.) print as "x = y", and typed arithmetic
   * ("int:add" etc.) as "z = x + y".
   */
  case class Atom(pred: Predicate,
                  ks: Seq[Term.T],
                  vs: Seq[Term.T] = Seq(),
                  delta: Delta.T = Delta.None,
                  stage: Stage.T = Stage.None) extends T {
    def simplify: T = this

    /** The operator of a typed comparison or arithmetic built-in such as "int:eq_2". */
    private def builtinOp: Option[String] = pred.name.text.split(":") match {
      case Array(typ, op) if primitiveNames(typ) && delta == Delta.None && stage == Stage.None =>
        if (ks.length == 2 && vs.isEmpty) comparisons.get(op)
        else if (ks.length == 2 && vs.length == 1) arithmetic.get(op)
        else None
      case _ => None
    }

    /** Whether this prints as an operator expression, which a negation must parenthesize. */
    private[logiql] def isInfix: Boolean = builtinOp.isDefined

    override def toString: String = {
      if (isInfix) {
        val op = builtinOp.get
        if (vs.isEmpty) s"${ks(0)} $op ${ks(1)}"
        else s"${vs.head} = ${ks(0)} $op ${ks(1)}"
      } else {
        val head = delta.toString + pred.name.text + Stage.suffix(stage)
        if (vs.length == 1) head + ks.mkString("[", ", ", "]") + " = " + vs.head
        else head + (ks ++ vs).mkString("(", ", ", ")")
      }
    }
  }

  private val primitiveNames = Set("boolean", "int", "float", "decimal", "string")

  private val comparisons =
    Map("eq_2" -> "=", "ne_2" -> "!=", "lt_2" -> "<", "gt_2" -> ">", "le_2" -> "<=", "ge_2" -> ">=")

  private val arithmetic = Map("add" -> "+", "subtract" -> "-", "multiply" -> "*", "divide" -> "/")

  /** A conjunction; the empty conjunction is "true". */
  case class Conj(fmlas: Seq[T]) extends T {
    def simplify: T = fmlas.map(_.simplify).flatMap {
      case Conj(inner) => inner
      case f => Seq(f)
    } match {
      case Seq(single) => single
      case flat => Conj(flat)
    }

    override def toString: String = conjuncts(this).mkString(", ")
  }

  case class Disj(fmlas: Seq[T]) extends T {
    def simplify: T = fmlas.map(_.simplify).flatMap {
      case Disj(inner) => inner
      case f => Seq(f)
    } match {
      case Seq(single) => single
      case flat => Disj(flat)
    }

    override def toString: String = fmlas.map {
      case c: Conj if conjuncts(c).length > 1 => "(" + c + ")"
      case f => f.toString
    }.mkString("(", " ; ", ")")
  }

  case class Neg(fmla: T) extends T {
    def simplify: T = Neg(fmla.simplify)

    override def toString: String = fmla match {
      case a: Atom if !a.isInfix => "!" + a
      case d: Disj => "!" + d
      case f => "!(" + f + ")"
    }
  }

  /** The conjuncts of f as a rule body lists them. */
  private[logiql] def conjuncts(f: T): Seq[T] = f match {
    case Conj(fs) => fs.flatMap(conjuncts)
    case _ => Seq(f)
  }
}
