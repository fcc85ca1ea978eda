package com.dalbelix.ast.logiql

import com.dalbelix.ast.Name

/**
 * Top-level statements of a block. toString gives the logic source text, ending with ".":
 * declarations "p[x0] = v -> sku(x0), int(v).", rules "h <- b1, b2." (one body conjunct per
 * line), aggregation rules "h <- agg<<v = total(x)>> b." and comments "// text".
 */
object Clause {
  sealed trait T {
    /** The same clause with its formulas simplified (see Formula.T.simplify). */
    def simplify: T = this
  }

  /** A variable of a rule and its type. */
  case class VarDecl(name: Name, typ: Type.T) {
    def asVar: Term.Var = Term.Var(name)
  }

  /**
   * Declares pred: a constraint from the predicate's atom to the types of its arguments, followed
   * by the properties the declaration alone does not give ("lang:pulse(`p)." and so on).
   */
  case class PredDecl(pred: Predicate) extends T {
    override def toString: String = {
      val p = pred.name.text
      val keyVars = pred.keys.indices.map("x" + _)
      val decl = (pred.keys, pred.values) match {
        case (Seq(e: Type.Entity), Seq()) if e.name == pred.name =>
          s"$p(x0) -> ."
        case (Seq(e: Type.Entity), Seq(t)) if pred.refmode =>
          s"$e(x0), $p(x0:v) -> $t(v)."
        case (ks, Seq(t)) =>
          typeConstraint(p + keyVars.mkString("[", ", ", "]") + " = v", ks.zip(keyVars) :+ (t -> "v"))
        case (ks, vs) =>
          val vars = (ks ++ vs).indices.map("x" + _)
          typeConstraint(p + vars.mkString("(", ", ", ")"), (ks ++ vs).zip(vars))
      }
      val props =
        (if (pred.pulse) Seq(s"lang:pulse(`$p).") else Seq()) ++
        (if (pred.constructor) Seq(s"lang:constructor(`$p).") else Seq()) ++
        (if (pred.derv == DerivationType.Inlined) Seq(s"""lang:derivationType[`$p] = "Derived".""") else Seq()) ++
        pred.defaultValue.map(c => s"lang:defaultValue[`$p] = $c.")
      (decl +: props).mkString("\n")
    }
  }

  private def typeConstraint(lhs: String, typed: Seq[(Type.T, String)]): String =
    lhs + " -> " + typed.map { case (t, x) => s"$t($x)" }.mkString(", ") + "."

  /**
   * Declares an entity type, with its refmode when the entity has one: "row(x) -> ." or
   * "sku(x), sku_id(x:s) -> string(s).". refmodeType is the type of the refmode's values.
   */
  case class TypeDecl(entity: Type.Entity, refmodeType: Option[Type.T]) extends T {
    require(entity.refmode.isEmpty || refmodeType.isDefined,
      s"The refmode of entity type $entity needs a value type")

    override def toString: String = (entity.refmode, refmodeType) match {
      case (Some(r), Some(t)) => s"$entity(x), ${r.text}(x:s) -> $t(s)."
      case _ => s"$entity(x) -> ."
    }
  }

  /**
   * "heads <- body." vars declares the variables of the rule and existentials those that only
   * the heads bind (entities the rule creates); the text leaves both to type inference. An empty
   * body gives the facts "heads.".
   */
  case class Rule(vars: Set[VarDecl], existentials: Set[VarDecl], heads: Seq[Formula.Atom], body: Formula.T)
    extends T {
    override def simplify: T = copy(body = body.simplify)

    override def toString: String = ruleText(heads, None, body)
  }

  /**
   * An aggregation rule "heads <- name<<methods>> body.", e.g.
   * "s[k] = t <- agg<<t = total(x)>> p[k, j] = x."
   */
  case class P2P(vars: Set[VarDecl], existentials: Set[VarDecl], heads: Seq[Formula.Atom], name: Name,
                 methods: Seq[Method.T], body: Formula.T) extends T {
    override def simplify: T = copy(body = body.simplify)

    override def toString: String = ruleText(heads, Some(name.text + methods.mkString("<<", ", ", ">>")), body)
  }

  private def ruleText(heads: Seq[Formula.Atom], agg: Option[String], body: Formula.T): String = {
    val bodyText = (agg.toSeq :+ Formula.conjuncts(body).mkString(",\n  ")).filter(_.nonEmpty).mkString("\n  ")
    heads.mkString(", ") + (if (bodyText.isEmpty) "" else " <-\n  " + bodyText) + "."
  }

  /** Aggregation methods of a P2P rule, printed "out = total(in)". */
  object Method {
    sealed trait T
    case class Count(out: Name) extends T { override def toString = s"${out.text} = count()" }
    case class Total(in: Name, out: Name) extends T { override def toString = s"${out.text} = total(${in.text})" }
    case class Max(in: Name, out: Name) extends T { override def toString = s"${out.text} = max(${in.text})" }
    case class Min(in: Name, out: Name) extends T { override def toString = s"${out.text} = min(${in.text})" }
  }

  /** A line comment "// text". */
  case class Comment(text: String) extends T {
    override def toString: String = "// " + text.replace("\n", "\n// ")
  }
}
