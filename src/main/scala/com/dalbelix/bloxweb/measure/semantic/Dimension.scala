package com.dalbelix.bloxweb.measure.semantic

import com.dalbelix.common.relationship._
import com.dalbelix.ast.Name
import com.dalbelix.bloxweb.measure.cubiql.{Surface, Helper}
import com.dalbelix.bloxweb.measure._
import com.dalbelix.common.ScalaStrings._
import Helper._
import QueryUtils._
import scala.collection.JavaConversions._
import org.jgrapht.graph.DirectedPseudograph
import org.jgrapht.alg.{StrongConnectivityInspector, FloydWarshallShortestPaths}

object Dimension
{
  /**
   * Edge(src, dst) maps the lower level src up to dst. Dimension.graph stores each edge reversed,
   * from the higher level to the lower one.
   */
  case class Edge(src: Level, dst: Level, map: Predicate) {
    def op: Edge = {
      Edge(dst, src, map)
    }

    override def toString: String = {
      s"$src -[${map.name}]-> $dst"
    }
  }

  sealed abstract class PathComponent {
    def edge: Edge
  }
  case class Cycle(edge: Edge) extends PathComponent
  case class Simple(edge: Edge) extends PathComponent

  // The graph transitive closure does really take these as input ... alas
  case class AnonEdge(src: Level, dst: Level)

  /**
   * A `Path` defines an ontological rollup mapping between an ordered list
   * of different levels. A number of different paths between the same 
   * pair of levels may exist. 
   */
  case class Path(components: Vector[PathComponent]) {
    val hasCycles = components.exists(_ match { case Cycle(_) => true; case _ => false })

    // We consider a path to be simple if it has no cycles and it is of length 0 or 1.
    val isSimple: Boolean = !hasCycles && components.length <= 1

    /**
     * Subdivides a path into a list of paths, splitting it at the cycles.
     * For example, if m_1 is the map between A and B, and m_c is the map from B to B, 
     * subdivide(Vector(m_1, m_c*)) = [Vector(m_1), Vector(m_c)]
     */
    def subdivide: scala.collection.immutable.Seq[Path] = {
      // it would be nice if there was a splitWith method like the splitAt method.
      val components2 = 
        // The fold builds groups newest first. A Cycle closes the current group, gets a group of
        // its own and opens an empty one. For [Simple a, Cycle c, Simple b] it yields
        // [[b],[c],[a]]; dropping empty groups and reversing gives [[a],[c],[b]].
        components.foldLeft(List(Vector[PathComponent]()))((acc, component) => {
          component match {
            case Simple(edge) => 
              (acc.head :+ Simple(edge)) :: acc.tail
            case Cycle(edge) => 
              Vector[PathComponent]() :: (Vector[PathComponent](Cycle(edge)) :: acc)
            case _ => throw new RuntimeException("Impossible?")
          }
        })
      components2.filter(!_.isEmpty).map(x => Path(x)).reverse
    }
  }

  /**
   * The second parameter list is not part of case-class equality or hashing, so levels with the
   * same name, impl and attrs are equal even across dimensions. dim is a thunk so a level can
   * exist before its Dimension does.
   */
  case class Level(name: Name, impl: Types.T, attrs: Map[Name, Level.Attribute])
                  (val caption: Option[String], dim: () => Dimension)
  {
    private val attrTrie = trieMap(attrs)

    /**
     * context is placed directly after the quoted attribute name in the error message.
     */
    def getAttribute(attrName: Name, context: String = ""): Level.Attribute = attrs.getOrElse(attrName, {
      val altAttrs = similarAttribute(attrName)
      throwExceptionResponse(
        s"Level '$name' does not have an attribute named '$attrName'$context.${alternatives(altAttrs)}")
    })

    def similarAttribute(attrName: Name) = 
      similar(attrName, attrTrie)

    def getDimension = dim()

    /**
     * This is true only when a user top level was given and it matches the computed top, because
     * topLevel is None otherwise.
     */
    def isTop: Boolean = {
      dim().topLevel match {
        case None => false
        case Some(p) => p eq this
      }
    }

    def <(that: Level): Boolean = 
      (this compare that) == LessThan

    def ≤(that: Level): Boolean = 
      this <= that

    def <=(that: Level): Boolean = 
      (this eq that) || this < that

    def >(that: Level): Boolean = 
      (this compare that) == GreaterThan

    def ≥(that: Level): Boolean = 
      this >= that

    def >=(that: Level): Boolean = 
      (this eq that) || this > that

    /**
     * Order comes from reachability in graphTC, whose edges run from each level to every level at
     * or below it. Reference identity, not case-class equality, decides Equals.
     */
    def compare(that: Level): Order = {
      if (this eq that)
        Equals
      else {
        if (dim().graphTC.getEdge(that, this) != null)
          LessThan
        else if (dim().graphTC.getEdge(this, that) != null)
          GreaterThan
        else
          Incomparable
      }
    }

    /**
     * Levels outside the hierarchy are Incomparable even when the dimension orders them.
     */
    def compare(that: Level, hier: Hierarchy): Order = 
      if (!(hier.levels.contains(this) && hier.levels.contains(that))) 
        Incomparable 
      else
        this compare that

    /**
     * This set includes the level itself, because graphTC has a self edge on every level.
     */
    def lowerBounds: Set[Level] = {
      dim().graphTC.outgoingEdgesOf(this).map(_.dst).toSet
    }

    def upperBounds: Set[Level] = {
      dim().graphTC.incomingEdgesOf(this).map(_.src).toSet
    }

    /**
     * Returns this or that when one bounds the other. Otherwise it returns the single extremum of
     * the common bounds, or None if there are none or several incomparable ones. For glb with
     * common lower bounds {C, D} and D ≤ C, the result is C.
     */
    def computeBound(that: Level, comp: (Level, Level) => Boolean, 
                     boundSet: Level => Set[Level]): Option[Level] = 
    {
      if ((this eq that) || comp(this, that))
        Some(this)
      else if (comp(that, this))
        Some(that)
      else {
        // We could also incorporate knowledge of top/bottom here ...

        // search for the extremum of the common bounds
        val commonList = boundSet(this).intersect(boundSet(that)).toList
        if (commonList.isEmpty)
          None
        else {
          // The scan keeps the last level that beats the current candidate. The forall check below
          // rejects it when some common bound is incomparable to it.
          var maxLevel = commonList.head
          // This seems like it should be in the standard library, but in case it's not:
          for (level <- commonList.tail) {
            if (comp(maxLevel, level))
              maxLevel = level
          }
          if (commonList.tail.forall(level => comp(level, maxLevel)))
            Some(maxLevel)
          else
            None
        }
      }
    }

    /** lattice meet */
    def ⨅(that: Level): Level = 
      this glb that

    /** lattice meet */
    def glb(that: Level): Level = 
      // Throws when the two levels have no single greatest common lower bound.
      this.computeBound(that, _ ≤ _, _.lowerBounds) match {
        case Some(level) => level
        case None =>
          throw new RuntimeException(
            "Dimension lattice does not have meets: " + this  + " vs " + that)
      }

    /** lattice join */
    def ⨆(that: Level): Option[Level] = 
      this lub that

    /** lattice join */
    def lub(that: Level): Option[Level] = 
      // Unlike glb, a missing join gives None instead of throwing.
      this.computeBound(that, _ ≥ _, _.upperBounds)

    /**
     * A Cycle is inserted before each edge whose source level has a self edge in graph. A self
     * edge on the final destination is not added.
     */
    private def edgesToPath(edges: Vector[Edge]): Path =
    {
      var path = Vector[PathComponent]()

      for (edge <- edges) {
        val selfEdge = dim().graph.getEdge(edge.src, edge.src)
        if (selfEdge != null)
          path :+= Cycle(selfEdge)
        path :+= Simple(edge)
      }

      Path(path)
    }

    private def pathUp(dest: Level, optHier: Option[Hierarchy]): Path =
    {
      val edges : Vector[Edge] =
        optHier match {
          case Some(hier) =>
            // The result keeps hier.path order, so it is ordered only as far as the hierarchy path
            // is.
            hier.path.filter { case Edge(src, dst, _) => src >= this && dst <= dest }
          case None => 
            // opGraph keeps edges in their given lower-to-higher direction, so this path climbs
            // from this to dest.
            dim().shortestOpPaths.getShortestPath(this, dest).getEdgeList.toVector
        }
      edgesToPath(edges)
    }

    private def pathDown(dest: Level, optHier: Option[Hierarchy]): Path =
    {
      val edges : Vector[Edge] =
        optHier match {
          case Some(hier) => 
            hier.path.filter { case Edge(src, dst, _) => src >= dest && dst <= this }.reverse.map(_.op)
          case None => 
            // graph holds reversed edges, so this path descends and its edges are in op form.
            dim().shortestPaths.getShortestPath(this, dest).getEdgeList.toVector
        }
      edgesToPath(edges)
    }

    def pathTo(dest: Level): Option[Path] = 
      pathTo(dest, None)


    def pathTo(dest: Level, optHier: Option[Hierarchy]): Option[Path] = 
    {
      if (this eq dest)
        // could also be seen as a cycle, but we don't have the graph edge for selfs ...
        Some(Path(Vector()))
      else {
        val choices = dim().levelHierarchies(this) intersect dim().levelHierarchies(dest)
        val optChoice = 
          optHier match {
            case Some(hier) =>
              if (choices.contains(hier)) 
                Some(hier)
              else
                // A requested hierarchy that does not hold both levels yields None at once.
                return None
            case None => 
              // Evaluating defaultHierarchy throws when no default was given and the dimension
              // does not have exactly one hierarchy.
              val defHier = dim().defaultHierarchy
              if (choices.contains(defHier)) 
                Some(defHier)
              else 
                // levelHierarchies is sorted by name, so the fallback is the first shared
                // hierarchy by name. With no shared hierarchy, the plain shortest path over the
                // whole dimension is used.
                choices.headOption
          }

        if (this < dest)
          Some(pathUp(dest, optChoice))
        else if (dest < this)
          Some(pathDown(dest, optChoice))
        else
          // Incomparable levels have no path.
          None
      }
    }

    def qualifiedLevel(label: Name) = {
      Surface.QualifiedLevel(label, getDimension.name, None, name)
    }

    override def toString = 
      dim().name.text + "." + name.text
  }

  object Level
  {
    case class Attribute(pred: Predicate, typ: Types.T)
    {
      override def toString = 
        "attribute " + pred + " : " + typ.toString
    }
  }

  /**
   * dim is a thunk for the same reason as in Level.
   */
  case class Hierarchy(name: Name, levels: Set[Level], path: Vector[Edge])(dim: () => Dimension) {
    def getDimension = dim()

    override def toString: String = {
      name.toString
    }
  }
}

case class Dimension(
  name: Name,
  levels: Map[Name, Dimension.Level], 
  userTopLevel: Option[Dimension.Level],
  edges: Set[Dimension.Edge], 
  definedHierarchies: Map[Name, Dimension.Hierarchy],
  optDefaultHierarchy: Option[Dimension.Hierarchy],
  caption: Option[String],
  unwinds: Boolean)
{
  import Dimension._

  val graph = new DirectedPseudograph[Level, Edge](classOf[Edge])
  val opGraph = new DirectedPseudograph[Level, Edge](classOf[Edge])

  levels.values.foreach(level => {
    List(graph, opGraph).foreach(_.addVertex(level))
  })

  // graph receives every edge reversed and opGraph receives it as given. Both are multigraphs, so
  // parallel maps between the same two levels are all kept.
  edges.foreach(edge => {
    graph.addEdge(edge.dst, edge.src, edge.op)
    opGraph.addEdge(edge.src, edge.dst, edge)
  })

  /**
   * Floyd-Warshall over all levels runs eagerly, when the Dimension is constructed.
   */
  val shortestPaths = 
    new FloydWarshallShortestPaths[Level,Edge](graph)
  val shortestOpPaths = 
    new FloydWarshallShortestPaths[Level,Edge](opGraph)

  lazy val hierarchies: Map[Name, Hierarchy] =
  {
    // Hierarchies are derived only when none were defined and exactly one level has no outgoing
    // edge in graph. Otherwise the defined map is returned unchanged.
    if (definedHierarchies.isEmpty) {
      // find the bottom level ...
      val bottomSet = levels.values.filter(l => graph.outgoingEdgesOf(l).isEmpty)
      if (bottomSet.size == 1) {
        val bottomLevel = bottomSet.head
        definedHierarchies ++ 
          (findHierarchyPath(bottomLevel).map(hier => (hier.name, hier)))
      }
      else
        definedHierarchies
    }
    else
      definedHierarchies
  }

  /** 
    * Finds a hierarchy path starting at the given level and going up to the top 
    * level.  It assumes that this is a simple path, i.e., that it does *not* contain
    * any forks.
    */
  def findHierarchyPath(level: Level): Option[Hierarchy] = {
    // There should be at most one outgoing edge matching the path
    // criterium.
    val edges = opGraph.outgoingEdgesOf(level).filter(_.dst != level)
    // Only edges climbing from this level are counted (a self edge is a cycle, not a step), and
    // any count above one ends the search with None.
    if (edges.size == 0)
      // if there are no more outoing edges, we have reached the top level.
      Some(Hierarchy(Names.default, Set(level), Vector())(() => level.getDimension))
    else if (edges.size == 1) {
      // continue building path recursively
      val edge = edges.head
      for (hierarchy <- findHierarchyPath(edge.dst))
      yield Hierarchy(hierarchy.name, hierarchy.levels + level, edge +: hierarchy.path )(() => hierarchy.getDimension)
    }
    else
      None
  }

  /** 
    * Finds similar level names in the dimension to help the user recover from
    * level name misspellings, etc.
    */ 
  def similarLevel(levelName: Name) = 
    similar(levelName, levelsTrie)

  /** 
    * Finds similar hierarchy names in the dimension to help the user recover from
    * hierarchy name misspellings, etc.
    */ 
  def similarHierarchy(hierName: Name) = 
    similar(hierName, hierarchyTrie)

  /**
   * graphTC is the reflexive transitive closure of graph. It holds a self edge on every level plus
   * an edge to every level reachable from it.
   */
  val graphTC = new DirectedPseudograph[Level, AnonEdge](classOf[AnonEdge])

  levels.values.foreach { level =>
    graphTC.addVertex(level)
  }

  levels.values.foreach { level =>
    graphTC.addEdge(level, level, AnonEdge(level, level))
    shortestPaths.getShortestPaths(level).foreach { p =>
      val target = p.getEndVertex
      graphTC.addEdge(level, target, AnonEdge(level, target))
    }
  }

  // Levels and Hierarchies Tries
  private val levelsTrie = trieMap(levels)
  /**
   * This forces the lazy hierarchies during construction, after graph has been built.
   */
  private val hierarchyTrie = trieMap(hierarchies)

  /** All the hierarchies that contain the given level */
  def levelHierarchies(level: Level): List[Hierarchy] = 
    // Sorting by name makes this order, and the fallback choice in pathTo, deterministic.
    hierarchies.filter(_._2.levels.contains(level)).
                toList.sortWith(_._1.text < _._1.text).map(_._2)


  def validate: Set[Problem] = {
    var problems: Set[Problem] = Set()
    // Cycles of two or more levels appear as strongly connected sets. A single level's self edge
    // is not reported.
    val connectivity = new StrongConnectivityInspector[Level, Edge](graph);

    for (component <- connectivity.stronglyConnectedSets) {
      if (component.size > 1)
        problems += Problem(Problem.Configuration, Problem.Warning,
                            s"Dimension '$name' contains a cycle in the level " + 
                            "graph containing the following levels: " + 
                            component.mkString(" ,") + ".")
    }

    // The bottom candidates are the levels lying in every level's lowerBounds.
    val bottomSet = computeExtremum(_.lowerBounds)
    if (bottomSet.isEmpty)
      problems += Problem(Problem.Configuration, Problem.Warning,
                          s"Dimension '$name' does not have a bottom level.")
    else if (bottomSet.size > 1)
      problems += Problem(Problem.Configuration, Problem.Warning,
                          s"Dimension '$name' does not form a meet semi-lattice " +
                          "with a unique bottom level. The following levels form lower " +
                          "bounds, but are incomparable in the dimension level order: " +
                          bottomSet.mkString(", ") + ".")

    // checks that every pair of levels has a meet
    for (level1 <- levels.values;
         level2 <- levels.values) {
      // Every ordered pair is checked, including a level with itself, so a pair without a meet is
      // reported twice.
      val bounds = level1.computeBound(level2, _ ≤ _, _.lowerBounds)
      if (bounds.isEmpty)
        problems += Problem(Problem.Configuration, Problem.Warning,
                            s"In dimension '$name' the level lattice is " + 
                            s"meeting the meet of level '$level1' and level " +
                            s"'$level2'.")
    }

    problems
  }

  /**
   * Starts from all levels and intersects each level's bounds. With no levels the result is empty.
   */
  private def computeExtremum(boundSet: Level => Set[Level]): Set[Level] = {
    levels.values.foldLeft(levels.values.toSet)((set: Set[Level], level: Level) =>
      set.intersect(boundSet(level)))
  }

  lazy val topLevel: Option[Level] = {
    val topSet = computeExtremum(_.upperBounds)
    // Without a unique computed top, any user top is ignored and the result is None.
    if (topSet.size != 1)
      None 
    else {
      val level = topSet.head
      userTopLevel match {
        case Some(t) if t eq level => Some(t)
        case Some(_) => 
          throw new RuntimeException("User specified top is not the top level!")
        // Without a user top, the computed top is not used.
        case None => None
      }
    }
  }

  lazy val bottomLevel: Level = 
  {
    val bottomSet = computeExtremum(_.lowerBounds)
    if (bottomSet.isEmpty)
      throw new RuntimeException("No bottom?")
    else if (bottomSet.size > 1)
      throw new RuntimeException("More than one bottom?")
    else
      bottomSet.head
  }

  lazy val defaultHierarchy = {
    optDefaultHierarchy.getOrElse(
      if (hierarchies.size == 1)
        hierarchies.head._2
      else
        throwExceptionResponse(
          s"Could not determine a default hierarchy for dimension $name."))
  }

  /**
   * Equal dimensions have equal names, so this stays consistent with the generated equals.
   */
  override def hashCode = name.hashCode

  override def toString = 
    name.toString
}
