package com.dalbelix.bloxweb.measure.cubiql

import com.dalbelix.bloxweb.measure._
import scala.collection.immutable.{Map => ImmMap}
import semantic.LevelImplicits._
import semantic.Types._
import com.dalbelix.bloxweb.measure.parser.CubiQLUtil
import com.dalbelix.ast.Name

/**
  Core expressions
*/
object Core {

  import semantic.{Types => T, _}

  type Result = Expr

  type Env = Environment

  /**
  A node in the Core expression graph.
  */
  abstract class Expr(baseSig: BaseSignature, val annotations : Annotations) {

    /**
     * Validate the annotations
     */

    annotations.validate

    /**
    The computed signature for this node.
    */

    val sig: BaseSignature = {
      // Need to normalize single and set val types if there is a functional
      // annotation present:
      (baseSig.valueType, annotations.map.get(Names.functional)) match {
        // A functional annotation of exactly List(BoolConstant(false)) turns a single-value type
        // into a set over the same scalar. List(BoolConstant(true)) turns a set into a single
        // value. Any other annotation value leaves baseSig unchanged.
        case (t:T.SingleType, Some(List(BoolConstant(false)))) =>
          baseSig.copy(valueType = T.SetType(t.scalar))
        case (t:T.SetType, Some(List(BoolConstant(true)))) =>
          baseSig.copy(valueType = T.SingleType(t.scalar))
        // Re-running this match on an already normalized sig gives the same sig. That is why
        // replace can pass sig back into a new node's constructor.
        case (t, _) => baseSig
      }
    }

    // ---- Node Identity ---------------------------------------

    /**
    Computes a unique identifier for this node. Two nodes with the same ID are
    guaranteed to be identical; two nodes with different IDs may or may not be
    identical.
    */
    lazy val id: BigInt = {
      // Lazy on purpose: case-class fields are assigned only after this constructor body runs, so
      // an eager val here would call id_ while the subclass's fields are still null. The
      // annotations take part in the final id through idAnnotated.
      annotations idAnnotated id_
    }

    /**
    Subclasses must implement this method to compute the node identifier.
    */
    def id_ : BigInt

    /**
    Returns the region associated with this expression, if one exists.
    */
    def optRegion: Option[Region] =
      // The value stored under Names.region is cast directly to Region.
      for (v <- annotations.map.get(Names.region)) yield v.asInstanceOf[Region]

    /**
    Returns true if this expression has position-only value type.
    */
    def isPositionOnly: Boolean = sig.valueType == T.PositionType

    /**
    Returns true if this expression has single-value value type.
    */
    def isFunctional: Boolean = sig.valueType match {
      // Tests the normalized sig, so a functional annotation can change the answer.
      case SingleType(_) => true
      case _ => false
    }

    // ---- Stringification -----------------------------------
    private def quote(text: String) = "`" + text + "`"

    /**
    Returns a string representation of this expression.
    */
    override def toString: String = {

      val base = this match {
        // TODO: define identifier characters and make case-insensitive??
        case Param(Name(name), _, _, _) if (CubiQLUtil.isIdentifier(name)) => name
        case Param(Name(name), _, _, _) => quote(name)
        case Metric(impl, _, _, _, _) => s"(${impl.toString})"
        case ParamMetric(Name(name), point, _, optTransform, _, _) =>
          val interArg = s"inter =  ${point.toString}"
          val trans = optTransform.map("(transform=(" + _.toString + ")").getOrElse("")
          name + s" [$interArg]" + trans
        case Aggregation(method, expr, groupings, _, _) =>
          method + " (" + expr.toString + ")" + (
            if (groupings.isEmpty) "" else " by " + (groupings map (_.toString) mkString " ")
            )
        case Dice(expr, dicers, disj, _, _) =>
          "dice (" + expr.toString  + s") by " + {
            // disj selects whether dicers are joined with " or " or with " and ".
            val sep = if(disj) " or " else " and "
            dicers map ("(" + _.toString + ")") mkString sep
          }
        case Filter(expr, comps, disj, _, _) =>
          "filter (" + expr.toString  + s") by " + {
            val sep = if(disj) " or " else " and "
            comps map ("(" + _.toString + ")") mkString sep
          }
        case Composite(op, exprs, _, _) => 
          // Each operand is parenthesized and the operator symbol sits between them, e.g. "(a) ∩
          // (b)".
          exprs map ("(" + _.toString + ")") mkString s" ${op.toString} "
        case Attribute(llevel, Name(name), _, _) => llevel.toString + "." + name
        case OpApply(op, exprs, _, _) => 
          op.toString + "(" + (exprs map (_.toString) mkString ", ") + ")"
        case Widen(expr, point, _, _) => expr.toString + " @ " + point.toString
        case Drop(expr, _, _) => "#" + expr.toString
        case Prev(expr, _, _) => "prev " + expr.toString
        case Delta(delta, expr, _, _) => delta + " " + expr.toString
        case Cast(expr, t, _, _) => expr + " as " + t
        // Each row prints as "(1, 2)" and all rows sit inside braces, followed by the signature:
        // "{(1, 2), (3, 4)} : <sig>".
        case Literal(_, rows, _, _) => 
          (rows map (_.mkString("(", ", ", ")")) mkString("{", ", ", "}")) + " : " + sig.toString
        case Demote(expr, label, _, _) => 
          "demote " + label + " in " + expr.toString
        case Promote(expr, label, _, _) => 
          "promote " + label + " in " + expr.toString
        case Split(map, expr, _, _) =>
          val mapText =
            // A source with several targets yields one "source to target" pair per target. Two
            // targets for one source therefore print as two pairs.
            for ((source, targets) <- map; target <- targets)
              yield source.text + " to " + target.text
          "split " + (mapText mkString ", ") + " in " + expr.toString
        case Relabel(map, expr, _, _) =>
          val mapText = for ((source, target) <- map) yield source.text + " to " + target.text
          "relabel " + (mapText mkString ", ") + " in " + expr.toString
        case Difference(left, right, _, _) =>
          left.toString + " \\ " + right.toString
        case Override(exprs, _, _) =>
          "(" + exprs.mkString(" ++ ") + ")"
      }
      // An annotated node is wrapped with its annotations, e.g. "(x <annotations>)". An
      // unannotated node prints bare.
      if(annotations.map nonEmpty) {
        "(" + base + " " + annotations.toString + ")"
      }
      else {
        base
      }
    }

    // ---- Walking ---------------------------------------------
    /**
    Walks the expression graph from this node, down through all child paths.
    The visitor is called on each node. The partial function pred determines
    whether or not to continue down a given path: if its return value
    is true for a given node, the walk continues down that path. Otherwise
    that path ends. The function is first called on the starting node (this
    expression) before visiting.
    */
    def walk(v: Visitor,
             pred: PartialFunction[Expr, Boolean] = { case _ => true }) {
      // Nodes outside pred's domain count as true. When pred gives false, this node is not visited
      // and none of its children are walked.
      if(pred.applyOrElse(this, (expr: Expr) => true)) {
        // Pre-order: a node is visited before any of its children.
        v.visit(this)
        this match {
          case Aggregation(_, e, _, _, _) => e.walk(v, pred)
          case Dice(e, dicers, _, _, _) => 
            e.walk(v, pred)
            dicers foreach (_.walk(v, pred))
          case Filter(e, comps, _, _, _) => 
            e.walk(v, pred)
            // Only each comparison's expression is walked; the Comparison wrapper itself is never
            // visited.
            comps foreach (_.expr.walk(v, pred))
          case Composite(_, exprs, _, _) => exprs foreach (_.walk(v, pred))
          case OpApply(_, exprs, _, _) => exprs foreach (_.walk(v, pred))
          case Widen(e, _, _, _) => e.walk(v, pred)
          case Drop(e, _, _) => e.walk(v, pred)
          case Prev(e, _, _) => e.walk(v, pred)
          case Cast(e, _, _, _) => e.walk(v, pred)
          case Delta(_, e, _, _) => e.walk(v, pred)
          case Demote(e, _, _, _) => e.walk(v, pred)
          case Promote(e, _, _, _) => e.walk(v, pred)
          case Split(_, e, _, _) => e.walk(v, pred)
          case Relabel(_, e, _, _) => e.walk(v, pred)
          case Difference(left, right, _, _) => 
            left.walk(v, pred)
            right.walk(v, pred)
          // ParamMetric ends the walk here, so its point and transform are not visited.
          case ParamMetric(_, _, _, _, _, _) => // XXX -- thread through
          case Override(exprs, _, _) => 
            exprs foreach (_.walk(v, pred))
          // Leaf nodes have no subexpressions.
          case Attribute(_, _, _, _) | Literal(_, _, _, _) | Metric(_, _, _, _, _) | Param(_, _, _, _) => // done
        }
      }
    }

    // ---- Child Expressions -----------------------------------
    /**
    Returns the set of direct subexpressions of this node.
    */
    def childExpressions: Set[Expr] = {
      // The result is a Set, so children that are == to each other appear once. Dice(e, List(e),
      // _, _, _) gives Set(e).
      this match {
        case Aggregation(_, expr, _, _, _) => Set(expr)
        case Dice(expr, dicers, _, _, _) => dicers.toSet + expr
        case Filter(expr, comps, _, _, _) => comps.map(_.expr).toSet + expr
        case Composite(_, exprs, _, _) => exprs.toSet
        case OpApply(_, exprs, _, _) => exprs.toSet
        case Widen(expr, _, _, _) => Set(expr)
        case Cast(expr, _, _, _) => Set(expr)
        case Drop(expr, _, _) => Set(expr)
        case Prev(expr, _, _) => Set(expr)
        case Delta(_, expr, _, _) => Set(expr)
        case Demote(expr, _, _, _) => Set(expr)
        case Promote(expr, _, _, _) => Set(expr)
        case Split(_, expr, _, _) => Set(expr)
        case Relabel(_, expr, _, _) => Set(expr)
        case Difference(left, right, _, _) => Set(left, right)
        case ParamMetric(_, _, _, _, _, _) => Set() // XXX -- thread through
        case Override(exprs, _, _) => exprs.toSet
        case Attribute(_, _, _, _) | Literal(_, _, _, _) | Metric(_, _, _, _, _) | Param(_, _, _, _) => Set()
      }
    }

    /**
    Returns the complete set of subexpressions of this node, accumulating them
    into an initial set.
    */
    private def expressions(accum: Set[Expr]): Set[Expr] = {
      // A node already collected is not descended into again. A subexpression shared by several
      // parents therefore has its children traversed only once.
      if(accum contains this) {
        accum
      }
      else {
        (accum /: childExpressions) { 
          // Children are folded in first and this node is added last. Each child sees the set
          // built so far, which lets it skip anything collected through an earlier sibling.
          case (accum, expr) => expr.expressions(accum) 
        } + this
      }
    }

    /**
    Returns the complete set of subexpressions of this node.
    */
    def expressions: Set[Expr] = expressions(Set[Expr]())

    /**
    Walks the expression graph from this node, looking for and replacing
    expressions equal to orig with repl. The partial function pred determines
    whether or not to continue down a given path before doing the replacement:
    if its return value is true for a given node, the walk continues down that
    path. Otherwise that path ends. The function is first called on the starting
    node (this expression) before doing the replace. Returns a new Core
    expression with the replacement(s) done.
    */
    def replace(orig: Expr, repl: Expr,
                pred: PartialFunction[Expr, Boolean] = { case _ => true }): Expr = {
      if(pred.applyOrElse(this, (expr: Expr) => true)) {
        // Equality here is case-class ==, which compares every field, sig and annotations
        // included. A matching node is swapped out whole, and repl itself is
        // not searched.
        if(orig == this) {
          repl
        }
        else {
          this match {
            case a @ Aggregation(_, expr, _, _, _) =>
              // copy keeps this node's baseSig and annotations, so the rebuilt node keeps its
              // sig.
              a.copy(expr = expr.replace(orig, repl, pred))
            case a @ Dice(expr, dicers, _, _, _) =>
              a.copy(expr.replace(orig, repl, pred), 
                dicers map (_.replace(orig, repl, pred)))
            case a @ Filter(expr, comps, _, _, _) =>
              a.copy(expr.replace(orig, repl, pred), 
                comps map (c => c.copy(expr = c.expr.replace(orig, repl, pred))))
            case a @ Composite(_, exprs, _, _) =>
              a.copy(exprs = exprs map (_.replace(orig, repl, pred)))
            case a @ OpApply(_, args, _, _) =>
              a.copy(exprs = args map (_.replace(orig, repl, pred)))
            case a @ Widen(expr, _, _, _) =>
              a.copy(expr.replace(orig, repl, pred))
            case a @ Cast(expr, _, _, _) =>
              a.copy(expr.replace(orig, repl, pred))
            case Drop(expr, _, _) =>
              Drop(expr.replace(orig, repl, pred), sig, annotations)
            case Prev(expr, _, _) =>
              Prev(expr.replace(orig, repl, pred), sig, annotations)
            case a @ Delta(_, expr, _, _) =>
              a.copy(expr = expr.replace(orig, repl, pred))
            case a @ Demote(expr, _, _, _) =>
              a.copy(expr.replace(orig, repl, pred))
            case a @ Promote(expr, _, _, _) =>
                a.copy(expr.replace(orig, repl, pred))
            case a @ Split(_, expr, _, _) =>
              a.copy(expr = expr.replace(orig, repl, pred))
            case a @ Relabel(_, expr, _, _) =>
              a.copy(expr = expr.replace(orig, repl, pred))
            case Difference(left, right, _, _) =>
              Difference(left.replace(orig, repl, pred),
                right.replace(orig, repl, pred), sig, annotations)
            case a @ Override(exprs, _, _) =>
              a.copy(exprs = exprs map (_.replace(orig, repl, pred)))
            // Every kind not matched above comes back unchanged.
            case _ => this
          }
        }
      }
      else {
        this
      }
    }

    /**
     * Reads the volatileEDB and volatileIDB annotations as lists of StringConstant and returns
     * (EDB names, IDB names). A missing annotation gives an empty set.
     */
    def getVolatile: (Set[Name], Set[Name]) = {
      val getSet = (k: String) => {
        annotations.map.get(Name.of(k))
          .map(_.asInstanceOf[List[StringConstant]].map(i => Name.of(i.s)).toSet)
          .getOrElse(Set[Name]())
      }
      (getSet("volatileEDB"), getSet("volatileIDB"))
    }

  }

  /**
  Invokes an aggregation method over a cube.
  @param method the aggregation method
  @param expr the cube expression
  @param groupings the aggregation groupings (see Aggregation.Grouping)
  */
  case class Aggregation(method: Aggregation.Method.T, expr: Expr, 
                         groupings: List[Aggregation.Grouping.T],
                         baseSig: BaseSignature,
                         override val annotations: Annotations)
    extends Expr(baseSig, annotations) {
   
    override 
    def id_ =
      // Ids are BigInt, so this nesting of prime multipliers can grow without overflow. Groupings
      // are combined with idUnordered, whereas OpApply and Literal use idOrdered.
      71 * 
        (67 * (61 * method.id) + expr.id) + 
        Helper.idUnordered(73, groupings, (x: Aggregation.Grouping.T) => x.id) 

    /**
     * hashCode comes from id so that hash-based sets and maps of nodes use the computed
     * identifier.
     */
    override def hashCode = id.hashCode
  }

  object Aggregation {

    /**
    The list of primitive aggregation methods. Each method is available as
    a keyword in the CubiQL language.
    */
    object Method {

      sealed abstract class T {

        /**
        Each subclass must override this to return a unique identifier.
        */
        def id: BigInt

        override def hashCode = id.hashCode
      }

      // XXX: remove and replace with UDA + annotation on predicate?
      abstract class Primitive extends T

      // -- Primitives ------------------------
      case object Collect extends Primitive { 
        override val toString = "collect" 
        /**
         * The method ids are distinct primes, 2 through 19, and they feed Aggregation.id_ through
         * method.id.
         */
        val id: BigInt = BigInt(2)
      }
      case object Total extends Primitive {
        override val toString = "total" 
        val id: BigInt = BigInt(3)
      }
      case object Min extends Primitive {
        override val toString = "min"
        val id: BigInt = BigInt(5)
      }
      case object Max extends Primitive {
        override val toString = "max"
        val id: BigInt = BigInt(7)
      }
      case object Count extends Primitive {
        override val toString = "count"
        val id: BigInt = BigInt(11)
      }
      case object KeySort extends Primitive {
        override val toString = "key-sort"
        val id: BigInt = BigInt(13)
      }
      case object Histogram extends Primitive {
        override val toString = "histogram"
        val id: BigInt = BigInt(17)
        /**
         * Histogram carries the Names.Bin label and Sort carries Names.Index.
         */
        val label = Names.Bin
      }
      case object Sort extends Primitive {
        override val toString = "sort"
        val id: BigInt = BigInt(19)
        val label = Names.Index
      }
      case class HeaderSort(llevel: LabeledLevel)
        extends T {

        override val toString = "headersort " + llevel

        /**
         * The level's id is scaled by 23, which keeps it apart from the primitive methods' fixed
         * ids.
         */
        lazy val id: BigInt = BigInt(23) * llevel.id
      }
    }

    object Grouping {

      /**
      Defines a grouping for aggregation.
      */
      sealed abstract class T {
        def id: BigInt
        override def hashCode = id.hashCode

        override def toString: String = 
          this match {
            case All(Name(label)) => s"all ${label}"
            case Map(llevel) => s"to ${llevel.toString}"
            case Slide(Name(mapping)) => s"slide ${mapping}"
          }
      }

      /**
      Aggregates over the complete dimension to a single point.
      */
      case class All(label: Name) 
        extends T {

        /**
         * The different multipliers keep All, Map and Slide apart when they hash alike. A text
         * hash h gives 2h for All and 5h for Slide, which differ whenever h is nonzero.
         */
        lazy val id: BigInt = 2 * BigInt(label.text.hashCode)
      }

      /**
      Aggregates to a new level in the same dimension.
      */
      case class Map(llevel: LabeledLevel) 
        extends T {

        lazy val id: BigInt = 3 * llevel.id
      }

      /**
      Translates along a level's dimension.
      */
      case class Slide(mapping: Name)
        extends T {

        lazy val id: BigInt = 5 * BigInt(mapping.text.hashCode)
      }
    }
  }

  /**
  Filters a cube expression by comparing the value of a second expression
  to a constant value.
  @param expr the cube expression to filter
  @param dicers the dicing expressions
  @param disj statement is disjunctive
  */
  case class Dice(expr: Expr, dicers: List[Expr], disj: Boolean,
                  baseSig: BaseSignature, override val annotations: Annotations)
    extends Expr(baseSig, annotations) {
   
    override def id_ =
      59 *
        (47 * expr.id +
          Helper.idUnordered(53, dicers, (x: Expr) => x.id)) + 
        disj.hashCode()

    override def hashCode = id.hashCode
  }

  /**
  Filters a cube expression on the value of single-valued metrics.
  @param expr the cube expression to filter
  @param comps the filter components
  @param disj statement is disjunctive
  */
  case class Filter(expr: Expr, comps: List[Filter.Comparison], disj: Boolean,
                    baseSig: BaseSignature,
                    override val annotations: Annotations)
      extends Expr(baseSig, annotations) {
   
    override def id_ =
      73 *
        (67 * expr.id + 
          Helper.idUnordered(71, comps, (x: Filter.Comparison) => x.id)) +
        disj.hashCode()

    override def hashCode = id.hashCode
  }

  object Filter {

    /**
    A comparison used as a component of a filter.
    @param op the operation
    @param expr the expression
    */
    case class Comparison(op: Comparator.T, expr: Expr) {
      /**
       * The operator contributes through its hashCode, added to 89 times the expression's id.
       */
      lazy val id: BigInt = 89 * expr.id + BigInt(op.hashCode)

      override 
      def toString = op.toString + " " + expr.toString

      def replace(orig: Expr, repl: Expr): Comparison =
        Comparison(op, expr.replace(orig, repl))
    }
  }

  /**
  Applies a set operation to a list of cubes.
  */
  case class Composite(op: Composite.Op, exprs: List[Expr],
                       baseSig: BaseSignature,
                       override val annotations: Annotations)
    extends Expr(baseSig, annotations) {
   
    override def id_ = 
      // The op ids are 2 for intersection and 3 for union, so the same operands under the two ops
      // differ in id by 1.
      Helper.idUnordered(53, exprs, (x: Expr) => x.id) + op.id

    override def hashCode = id.hashCode
  }

  object Composite {

    abstract class Op {
      def id: BigInt
    }

    /**
    Set intersection.
    */
    case object Intersection extends Op {
      /**
       * The intersection sign that Composite's toString places between its operands.
       */
      override val toString = "\u2229"
      val id: BigInt = BigInt(2)
    }

    /**
    Set union.
    */
    case object Union extends Op {
      /**
       * The union sign that Composite's toString places between its operands.
       */
      override val toString = "\u222a"
      val id: BigInt = BigInt(3)
    }
  }

  /**
  Subtracts two cubes.
  @param left the left expression
  @param right the right expression
  */
  case class Difference(left: Expr, right: Expr,
                        baseSig: BaseSignature,
                        override val annotations: Annotations)
    extends Expr(baseSig, annotations) {
   
    override def id_ =
      // This is order-sensitive: for ids 1 and 2, left=1, right=2 gives 39 while left=2, right=1
      // gives 76.
      37 * left.id + right.id

    override def hashCode = id.hashCode
  }

  /**
  References a metric (Metric = predicate with lattice coordinates).
  @param impl the metric implementation. See MetricImpl for possible values.
  @param optName the simple name of the metric if it has one
  @param keyOrder The key order for expressing a materialization choice.
  */
  case class Metric(impl: MetricImpl, optName: Option[Name], keyOrder: KeyOrder,
                    baseSig: BaseSignature,
                    override val annotations: Annotations)
    extends Expr(baseSig, annotations) {
   
    override def id_ =
      // Built only from impl and sig. optName, keyOrder and annotations are left out here;
      // annotations enter later through idAnnotated.
      41 * impl.id + sig.id

    override def hashCode = id.hashCode
  }

  /**
  A parameterized metric (PM). PM custom data is housed in the name field.
  */
  case class ParamMetric(name: Name, point: Point, recalcRuleName: Name,
                         optTransform: Option[Surface.Expr],
                         baseSig: BaseSignature,
                         override val annotations: Annotations) 
    extends Expr(baseSig, annotations) {
   
    override def id_ =
      // A missing transform contributes 0. name and recalcRuleName enter only through the hash of
      // their text.
      59 * (47 * (43 * BigInt(name.text.hashCode) + point.id) + BigInt(recalcRuleName.text.hashCode)) + optTransform.map(_.id).getOrElse(BigInt(0))

    override def hashCode = id.hashCode
  }

  /**
  Defines a metric implementation. A metric may be implemented relationally as
  a predicate or via a dialogue.
  */
  abstract class MetricImpl {
    def id: BigInt
  }

  case class MetricImplPredicate(pred: Predicate)
    extends MetricImpl {

    /**
     * Scales the predicate's id by 139.
     */
    lazy val id: BigInt = 139 * pred.id 
  }

  /**
  A dialogue call. The caller gives arguments for dialogue's imported
  variable parameters and applies an argument block to the dialogue result.
  */
  case class MetricImplDialogue(params: Set[Param], response: Name, 
                                block: Name)
    extends MetricImpl {

    lazy val id: BigInt = {
      // The params set is turned into a Seq and combined with idUnordered. The response and block
      // names enter through the hash of their text.
      157 * 
        (151 * 
          Helper.idUnordered(149, params.toSeq, (x: Param) => x.id) +
            BigInt(response.text.hashCode)) + 
        BigInt(block.text.hashCode)
    }

    override def hashCode = id.hashCode
  }

  /**
  References an attribute on a labeled level. An attribute is a predicate with
  exactly one lattice coordinate, and that coordinate is a level coordinate.
  @param llevel the labeled level
  @param name the name of the attribute
  */
  case class Attribute(llevel: LabeledLevel, name: Name,
                       baseSig: BaseSignature,
                       override val annotations: Annotations)
    extends Expr(baseSig, annotations) {
   
    override def id_ =
      // The attribute name enters through the Int hash of its text, widened to BigInt.
      2 * llevel.id + BigInt(name.text.hashCode)

    override def hashCode = id.hashCode
  }

  /**
  Widens an expression to the given point, using the default aggregation method
  of the expression's metric(s). A widen operation must not remove a dimension
  from the point of the expression (i.e. # operator should be used instead).
  @param expr the expression to widen
  @param point the point to widen to
  */
  case class Widen(expr: Expr, point: Point,
                   baseSig: BaseSignature,
                   override val annotations: Annotations)
    extends Expr(baseSig, annotations) {
   
    override def id_ =
      // Expression and target point are combined as 3 * expr.id + point.id.
      3 * expr.id + point.id

    override def hashCode = id.hashCode
  }

  case class Split(map: ImmMap[Name, Seq[Name]], expr: Expr,
                   baseSig: BaseSignature,
                   override val annotations: Annotations)
    extends Expr(baseSig, annotations) {

    override def id_ =
      23 * expr.id +
        Helper.idUnordered[(Name, Seq[Name])](29, map.toSeq, { case (src, dsts) =>
          // Each source mixes its own text hash with its target list, and the pairs are then
          // combined with idUnordered.
          31 * BigInt(src.text.hashCode) +
            Helper.idUnordered[Name](37, dsts, n => 41 * BigInt(n.text.hashCode))
        })

    override def hashCode = id.hashCode
  }

  case class Relabel(map: ImmMap[Name, Name], expr: Expr,
                     baseSig: BaseSignature,
                     override val annotations: Annotations)
    extends Expr(baseSig, annotations) {

    override def id_ =
      29 * expr.id +
        Helper.idUnordered[(Name, Name)](31, map.toSeq, { case (src, dst) =>
          // Scaling the source by 37 keeps a swapped pair from matching: (a, b) and (b, a) give
          // different terms unless their hashes are equal.
          37 * BigInt(src.text.hashCode) +
            BigInt(dst.text.hashCode)
        })

    override def hashCode = id.hashCode
  }

  /**
  Drops a dimension from an expression's point. This causes the expression
  to be aggregated up that dimension; be careful as it may cause data shape
  changes. Note: a Drop after a Widen will cause double counting.
  @param expr the expression being dropped
  */
  case class Drop(expr: Expr,
                  baseSig: BaseSignature,
                  override val annotations: Annotations)
    extends Expr(baseSig, annotations) {
   
    override def id_ =
      // With an expression id of 10, Drop gives 70; Prev, below, would give 130.
      7 * expr.id

    override def hashCode = id.hashCode
  }

  /**
  Shifts input cube expression by +1.
  @param expr the cube to shift
  */
  case class Prev(expr: Expr,
                  baseSig: BaseSignature,
                  override val annotations: Annotations)
    extends Expr(baseSig, annotations) {
   
    override def id_ =
      13 * expr.id

    override def hashCode = id.hashCode
  }

  /**
  Changes captured by Delta operators. Two kinds (assertions and retractions)
  of Delta operators are defined.
  @param delta the kind of delta to apply to the expression.
  @param expr the cube expression to which to apply
  */
  case class Delta(delta: Delta.T, expr: Expr,
                   baseSig: BaseSignature,
                   override val annotations: Annotations)
    extends Expr(baseSig, annotations) {
   
    override def id_ =
      // The delta kinds add 2 for assertions or 3 for retractions.
      11 * expr.id + delta.id

    override def hashCode = id.hashCode
  }

  object Delta {

    /**
    Defines the types of Deltas.
    */
    sealed abstract class T {

      /**
      Each subclass must override this to return a unique identifier.
      */
      def id: BigInt
    }

    /**
    Sets cells with changed values in the given cube to true.
    */
    case object Assertions extends T {
      override val toString = "assertions"
      val id: BigInt = BigInt(2)
    }

    /**
    Sets cells with changed values in the given cube to false.
    */
    case object Retractions extends T {
      override val toString = "retractions"
      val id: BigInt = BigInt(3)
    }
  }

  /**
  Converts a label of a dimension to a metric whose value is the original
  dimension's value.
  @param expr the expression
  @param label the label of the dimension to demote
  */
  case class Demote(expr: Expr, label: Name,
                    baseSig: BaseSignature,
                    override val annotations: Annotations)
    extends Expr(baseSig, annotations) {
   
    override def id_ =
      // Demote uses 31 and Promote uses 163 as the multiplier, so the two never share an id for
      // the same expression and label.
      31 * expr.id + BigInt(label.text.hashCode())

    override def hashCode = id.hashCode
  }

  /**
  Converts a metric to a dimension.
  @param expr the cube to promote the metric in 
  @param label the label of the metric to promote
  */
  case class Promote(expr: Expr, label: Name,
                     baseSig: BaseSignature,
                     override val annotations: Annotations)
    extends Expr(baseSig, annotations) {
   
    override def id_ =
      163 * expr.id + BigInt(label.text.hashCode())

    override def hashCode = id.hashCode
  }

  /**
  References an nD cube (declared in an input schema).
  */
  case class Param(name: Name, keyOrder: KeyOrder,
                   baseSig: BaseSignature,
                   override val annotations: Annotations)
    extends Expr(baseSig, annotations) {
   
    override def id_ = 
      // Built from the name text and sig only; keyOrder is not included.
      5 * BigInt(name.text.hashCode) + sig.id

    override def hashCode = id.hashCode
  }

  /**
  Inline data. A constant value in CubiQL tabular form where the heading is
  explicit and the body is CSV.
  */
  case class Literal(keyOrder: KeyOrder, rows: List[List[Constant]],
                     baseSig: BaseSignature,
                     override val annotations: Annotations)
    extends Expr(baseSig, annotations) {
   
    override def id_ =
      // Both the order of rows and the order of cells within each row are combined with idOrdered.
      // keyOrder and sig are added on top.
      59 * 
        (19 * Helper.idOrdered[List[Constant]](11, rows, 
          Helper.idOrdered[Constant](23, _, _.id))) +
        keyOrder.id + sig.id

    override def hashCode = id.hashCode
  }

  /**
  Represents the application of a built-in operator. In general, application
  of an operator whose inputs are nD and single value types returns an nD
  single-value type, and application of an operator whose inputs are nD and
  set-based types returns an nD set.
  @param op the operator to apply
  @param exprs the expressions to which to apply the operator
  */
  case class OpApply(op: Op, exprs: List[Expr],
                     baseSig: BaseSignature,
                     override val annotations: Annotations)
    extends Expr(baseSig, annotations) {
   
    override def id_ =
      // Operands are combined with idOrdered, matching the ", "-joined argument list in toString.
      Helper.idOrdered[Expr](59, exprs, _.id) + op.id

    override def hashCode = id.hashCode
  }

  case class Op(name: Name) {
    /**
     * The Int hash of the name text, widened to BigInt; it can be negative.
     */
    lazy val id: BigInt = name.text.hashCode
    override val toString = name.text
  }

  /**
  Converts values of a cube expression to the given data type.
  @param expr the cube expression
  @param typ the type to which to convert
  */
  case class Cast(expr: Expr, typ: T.T,
                  baseSig: BaseSignature,
                  override val annotations: Annotations)
    extends Expr(baseSig, annotations) {
   
    override def id_ =
      17 * expr.id + typ.id

    override def hashCode = id.hashCode
  }

  /**
  Overrides and merges points of conforming predicate expressions to compute a
  result.
  @param exprs the subexpressions to override. Overriding is performed in 
         reverse order. For example, Override(a, b) is the same as b ++ a
         in Datalog.
  */
  case class Override(exprs: List[Expr],
                      baseSig: BaseSignature,
                      override val annotations: Annotations)
    extends Expr(baseSig, annotations) {

    override def id_ =
      // Combined with idOrdered because the override order of the list is part of the meaning.
      Helper.idOrdered(167, exprs, (x: Expr) => x.id)

    /**
     * Lazy, unlike the other nodes' def hashCode, so it is computed once and then reused.
     */
    override lazy val hashCode = id.hashCode
  }

  // ---- Visitor ----------------------------------------------
  trait Visitor {
    /**
     * walk calls this once per node it reaches.
     */
    def visit(e: Expr)
  }
}
