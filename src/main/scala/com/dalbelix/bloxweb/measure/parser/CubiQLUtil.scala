/*
 * Builds the protobuf measure-expression trees that the CubiQL parser produces. It covers operator
 * calls, 'fun'/'let' abstractions, applications, dotted-name resolution against an IdentState,
 * override and composite wrappers, and scalar literals converted to and from typed columns.
 * Validation failures in the expression builders come back as Left messages. Literal conversion
 * instead reports problems through QueryUtils.throwExceptionResponse, and dataFromCols and
 * literalFromRows catch any Exception into a Left. The object's only state is the identifier regex
 * and the operator-name map; neither changes after initialisation.
 */
package com.dalbelix.bloxweb.measure.parser

import java.math.{BigDecimal => JBigDec}

import com.dalbelix.ast.Name
import com.dalbelix.bloxweb.measure.MeasureCommon.Region
import com.dalbelix.bloxweb.measure.MeasureProtocol._
import com.dalbelix.bloxweb.measure._
import com.dalbelix.bloxweb.measure.cubiql._
import com.dalbelix.bloxweb.measure.semantic.Dimension
import com.dalbelix.common.Tuple2
import com.dalbelix.connect.Conversions

import scala.annotation.varargs
import scala.collection.JavaConversions._

/**
 * Stateless helper object; every method builds fresh messages from its arguments.
 */
object CubiQLUtil
{

    // HELPERS
    // -----------------------------------------------------------------------------

    @SuppressWarnings(Array("org.wartremover.warts.Var"))
    @varargs
    def opExpr(region: Region, name: String, args: MeasureExpr*): MeasureExpr = {
      // The name goes through opFromString, so an unknown name still yields an OP node, of kind
      // NAMED. Arguments are added in the order given.
      val builder = OpExpr.newBuilder()
        .setOp(opFromString(name))
      for (arg <- args){
        builder.addExpr(arg)
      }
      MeasureExpr.newBuilder
        .setKind(MeasureExpr.Kind.OP)
        .setOp(builder)
        .setRegion(region)
        .build
    }

    /**
     * Same as the name-based overload but takes an already built Op, so no name lookup happens.
     */
    @SuppressWarnings(Array("org.wartremover.warts.Var"))
    @varargs
    def opExpr(region: Region, op: Op, args: MeasureExpr*): MeasureExpr = {
      val builder = OpExpr.newBuilder()
        .setOp(op)
      for (arg <- args){
        builder.addExpr(arg)
      }
      MeasureExpr.newBuilder
        .setKind(MeasureExpr.Kind.OP)
        .setOp(builder)
        .setRegion(region)
        .build
    }

    /**
     * The region runs from the beginning of the start token to the end of the end token, so
     * passing the first and last token of a construct covers all of it.
     */
    def region(start: CubiQLParser.Location, end: CubiQLParser.Location): Region =
      Region.newBuilder()
        .setStart(start.begin)
        .setEnd(end.end)
        .build

    /**
     * A letter followed by letters or digits. In Java regexes these POSIX classes are ASCII-only
     * unless Unicode classes are enabled.
     */
    private val identRegex = """\p{Alpha}\p{Alnum}*""".r

    /**
     * An extractor pattern with no groups must match the whole string: "x2" is true, "2x", "x_2"
     * and "" are false.
     */
    def isIdentifier(text: String): Boolean =
      text match {
        case identRegex() => true
        case _ => false
      }

    /**
     * Names listed here become built-in Op kinds; opFromString turns every other name into a NAMED
     * op carrying the name.
     */
    private val opMap = Map(
      "negate" -> Op.Kind.NEGATE,
      "sqrt" -> Op.Kind.SQRT,
      "log" -> Op.Kind.LOG,
      "to_upper" -> Op.Kind.TO_UPPER,
      "to_lower" -> Op.Kind.TO_LOWER,
      "add" -> Op.Kind.ADD,
      "subtract" -> Op.Kind.SUBTRACT,
      "multiply" -> Op.Kind.MULTIPLY,
      "divide" -> Op.Kind.DIVIDE,
      "pow" -> Op.Kind.POW,
      "mod" -> Op.Kind.MOD
      )

    /**
     * For example, "pow" gives kind POW with no name set, while "max" gives kind NAMED with name
     * "max".
     */
    def opFromString(op: String): Op = {
      val builder = Op.newBuilder()
      if (opMap.contains(op)) {
        builder.setKind(opMap(op))
      } else {
        builder.setKind(Op.Kind.NAMED)
          .setName(op)
      }
      builder.build
    }

    /**
     * The result is an OVERRIDE whose entries are, in order, ADD(e1, e2), then e1, then e2. No
     * region is set on the override or on the inner OP.
     */
    def addOuter(e1: MeasureExpr, e2: MeasureExpr) =
      MeasureExpr.newBuilder
        .setKind(MeasureExpr.Kind.OVERRIDE)
        .setOverride(OverrideExpr.newBuilder
                     .addExpr(MeasureExpr.newBuilder()
                              .setKind(MeasureExpr.Kind.OP)
                              .setOp(OpExpr.newBuilder()
                                     .setOp(Op.newBuilder()
                                            .setKind(Op.Kind.ADD))
                                     .addExpr(e1)
                                     .addExpr(e2)))
                     .addExpr(e1)
                     .addExpr(e2))

    // -----------------------------------------------------------------------------

    // FUNCTIONS
    // -----------------------------------------------------------------------------

    private def isInterBindings(bindings: java.util.List[Tuple2[AnyRef, AnyRef]]): Boolean =
      // The second element of each pair is the bound value. Builders are accepted as well as built
      // messages because addAbsInterBindings can set either. An empty list passes, because forall
      // on nothing is true.
      bindings.forall(binding => binding.get2() match {
          case _: Intersection | _: Intersection.Builder => true
          case _ => false
        })

    /**
     * Same test as isInterBindings, for expression values; it also accepts builders and is also
     * true on an empty list.
     */
    private def isExprBindings(bindings: java.util.List[Tuple2[AnyRef, AnyRef]]): Boolean =
      bindings.forall(binding => binding.get2 match {
          case _: MeasureExpr | _: MeasureExpr.Builder  => true
          case _ => false
        })

    /**
     * Unlike isInterBindings, only built Intersections pass. addAppInterArgs casts each value to
     * Intersection, so a builder would fail that cast.
     */
    private def isInterArgs(args: java.util.List[Tuple2[AnyRef, AnyRef]]): Boolean =
      args.forall(arg => arg.get2 match {
          case _ : Intersection => true
          case _ => false
        })

    /**
     * Only built MeasureExprs pass, matching the cast in addAppExprArgs and in the operator path
     * of appExpr.
     */
    private def isExprArgs(args: java.util.List[Tuple2[AnyRef, AnyRef]]): Boolean =
      args.forall(arg => arg.get2 match {
          case _ : MeasureExpr => true
          case _ => false
        })

    /**
     * The first element of a pair is the label. Only a String counts, so a null label makes the
     * list fail. An empty list passes.
     */
    private def allLabeled(args: java.util.List[Tuple2[AnyRef, AnyRef]]): Boolean =
      args.forall(arg => arg.get1 match {
          case _ : String => true
          case _ => false
        })

    /**
     * Accepts lists shaped as unlabeled arguments followed by labeled ones. For [(null,a),("x",b)]
     * the first label is at index 1 and the rest are labeled, giving true. For [("x",a),(null,b)]
     * it is at index 0 and b is unlabeled, giving false.
     */
    private def prefixUnlabeled(args: java.util.List[Tuple2[AnyRef, AnyRef]]): Boolean = {
      val firstLabeled = args.indexWhere(arg => arg.get1 match {
          case _ : String => true
          case _ => false
        })

      // With no label found, noneLabeled is true by construction; this also covers the empty list.
      if (firstLabeled == -1)
        noneLabeled(args)
      else {
        // Only the suffix from the first label onward needs checking; the unlabeled prefix is
        // unused.
        val (unlabeled, labeled) = args.splitAt(firstLabeled)
        allLabeled(labeled)
      }
    }

    private def noneLabeled(args: java.util.List[Tuple2[AnyRef, AnyRef]]): Boolean =
      !args.exists(arg => arg.get1 match {
          case _ : String => true
          case _ => false
        })

    /**
     * The String cast relies on callers having run allLabeled first. Each pair becomes one named
     * inter argument, added in list order.
     */
    private def addAbsInterBindings(builder: AbsExpr.Builder,
      bindings: java.util.List[Tuple2[AnyRef, AnyRef]]) = {
      for (binding <- bindings) {
        val argBuilder =
          AbsExpr.InterArgument.newBuilder
            .setName(binding.get1.asInstanceOf[String])

        // Protobuf setters accept either a message or its builder, so both forms are handled.
        // Because callers check isInterBindings, the fallthrough case is not reached from them.
        binding.get2() match {
          case inter: Intersection =>
            argBuilder.setInter(inter)
          case interBuilder: Intersection.Builder =>
            argBuilder.setInter(interBuilder)
          case _ =>
        }

        builder.addInterArg(argBuilder)
      }
    }

    /**
     * Expression counterpart of addAbsInterBindings, with the same labeling precondition and the
     * same handling of messages and builders.
     */
    private def addAbsExprBindings(builder: AbsExpr.Builder,
      bindings: java.util.List[Tuple2[AnyRef, AnyRef]]) = {

      for (binding <- bindings) {
        val argBuilder =
          AbsExpr.ExprArgument.newBuilder
            .setName(binding.get1.asInstanceOf[String])

        binding.get2 match {
          case expr: MeasureExpr =>
            argBuilder.setExpr(expr)
          case exprBuilder: MeasureExpr.Builder =>
            argBuilder.setExpr(exprBuilder)
          case _ =>
        }

        builder.addExprArg(argBuilder)
      }
    }

    @SuppressWarnings(Array("org.wartremover.warts.Var",
                            "org.wartremover.warts.Return"))
    /**
     * Turns a 'fun' with one or two binding lists into an ABSTRACTION around body. With two lists,
     * the first must hold intersections and the second expressions, e.g. [[("d", inter)], [("x",
     * expr)]]. A single list may be either kind, and intersections are tried first.
     */
    def absExpr(region: Region,
      bindings: java.util.List[java.util.List[Tuple2[AnyRef, AnyRef]]],
      body: MeasureExpr): Either[String, MeasureExpr] = {

      if (bindings.isEmpty)
        return Left("A 'fun' with no binding lists")

      // Checked before any list is read, so get(0) and get(1) below stay in range.
      if (bindings.size > 2)
        return Left("A 'fun' can have at most two binding lists")

      // Labels are required on the first list in every case, before its kind is examined.
      val firstBindings = bindings.get(0)
      if (!allLabeled(firstBindings))
        return Left("All expression bindings in a 'fun' must be labeled")

      val absBuilder = AbsExpr.newBuilder()
        .setBody(body)

      // The nested if/else chain is one expression, so the else further down pairs with this size
      // test. A single empty list satisfies isInterBindings and adds no arguments.
      if (bindings.size == 1)
        if (isInterBindings(firstBindings))
          addAbsInterBindings(absBuilder, firstBindings)
        else if (isExprBindings(firstBindings))
          addAbsExprBindings(absBuilder, firstBindings)
        else
          return Left("Unexpected binding list in a 'fun': " + firstBindings)

      else {
        val secondBindings = bindings.get(1)

        // In the two-list case, labels on the second list are checked before the kinds of both
        // lists.
        if (!allLabeled(secondBindings))
          return Left("All expression bindings in a 'fun' must be labeled")
        else if (!isInterBindings(firstBindings) ||
                 !isExprBindings(secondBindings))
          return Left("A 'fun' with two binding lists must consist of" +
            " a list of intersection bindings followed by expression bindings")
        else {
          addAbsInterBindings(absBuilder, firstBindings)
          addAbsExprBindings(absBuilder, secondBindings)
        }
      }

      // Only this success path attaches the region.
      return Right(MeasureExpr.newBuilder
        .setKind(MeasureExpr.Kind.ABSTRACTION)
        .setAbstraction(absBuilder)
        .setRegion(region)
        .build)
    }

    @SuppressWarnings(Array("org.wartremover.warts.Var",
                            "org.wartremover.warts.Return"))
    /**
     * Follows the same rules and builds the same ABSTRACTION as absExpr; only the wording of the
     * error messages differs.
     */
    def letExpr(region: Region,
      bindings: java.util.List[java.util.List[Tuple2[AnyRef, AnyRef]]],
      body: MeasureExpr): Either[String, MeasureExpr] = {

      if (bindings.isEmpty)
        return Left("A 'let' with no binding lists")

      if (bindings.size > 2)
        return Left("A 'let' expression can have at most two binding lists")

      val firstBindings = bindings.get(0)
      if (!allLabeled(firstBindings))
        return Left("All expression bindings in a 'let' must be labeled")

      val absBuilder = AbsExpr.newBuilder()
        .setBody(body)

      if (bindings.size == 1)
        if (isInterBindings(firstBindings))
          addAbsInterBindings(absBuilder, firstBindings)
        else if (isExprBindings(firstBindings))
          addAbsExprBindings(absBuilder, firstBindings)
        else
          return Left("Unexpected binding list in a 'let': " + firstBindings)

      else {
        val secondBindings = bindings.get(1)

        if (!allLabeled(secondBindings))
          return Left("All expression bindings in a 'let' must be labeled")
        else if (!isInterBindings(firstBindings) ||
                 !isExprBindings(secondBindings))
          return Left("A 'let' with two binding lists must consist of" +
            " a list of intersection bindings followed by expression bindings")
        else {
          addAbsInterBindings(absBuilder, firstBindings)
          addAbsExprBindings(absBuilder, secondBindings)
        }
      }

      return Right(MeasureExpr.newBuilder
        .setKind(MeasureExpr.Kind.ABSTRACTION)
        .setAbstraction(absBuilder)
        .setRegion(region)
        .build)
    }

    @SuppressWarnings(Array("org.wartremover.warts.Var",
                            "org.wartremover.warts.Return"))
    /**
     * With no argument lists, fun is returned unchanged. A variable whose name is in state.ops
     * becomes a direct OP node. Any other fun, including a variable not in ops, becomes an
     * APPLICATION with at most two argument lists, where intersections come before expressions.
     */
    def appExpr(region: Region, state: IdentState, fun: MeasureExpr,
      args: java.util.List[java.util.List[Tuple2[AnyRef, AnyRef]]]):
    Either[String, MeasureExpr] = {

      if (args.isEmpty) return Right(fun)

      // check if it's an operator application
      if (fun.getKind == MeasureExpr.Kind.VARIABLE) {
        val varExpr = fun.getVariable
        val name = varExpr.getName
        // Reading index 0 is in range because an empty args list already returned above.
        val opArgs = args.get(0)

        // Operators take exactly one list of unlabeled expression arguments; named or intersection
        // arguments are rejected.
        if (state.ops.contains(name)) {
          if (args.size != 1)
            return Left("Operator " + name + " given more than one argument list")
          if (!noneLabeled(opArgs))
            return Left("Operator " + name + " cannot use named arguments")
          else if (isExprArgs(opArgs)) {
            // The second elements are cast to MeasureExpr and spread into the varargs overload
            // that resolves the operator by name.
            return Right(CubiQLUtil.opExpr(region, name,
              opArgs.map(p => p.get2()
                         .asInstanceOf[MeasureExpr]).toSeq:_*)
            )
          } else
            return Left("Operator " + name + " can only use expression arguments")
        }
      }

      if (args.size > 2)
        return Left("An application can have at most two argument lists")

      val firstArgs = args.get(0)
      // Applications allow positional arguments before labeled ones: (a, b, y=c) passes, (x=a, b)
      // is rejected.
      if (!prefixUnlabeled(firstArgs))
        return Left("Any unlabeled arguments in an application must precede all labeled ones")

      val appBuilder = AppExpr.newBuilder
        .setAbstraction(fun)

      // Adds to the appBuilder declared just above. An unlabeled argument is added without a name,
      // and the Intersection cast assumes isInterArgs already passed.
      def addAppInterArgs(args: java.util.List[Tuple2[AnyRef, AnyRef]]) = {
        for (arg <- args) {
          val maybeName = arg.get1();
          val appArg = AppExpr.InterArgument.newBuilder
            .setInter(arg.get2.asInstanceOf[Intersection])

          maybeName match {
            case _ : String => appArg
                .setName(arg.get1.asInstanceOf[String])
            case _ =>
          }

          appBuilder.addInterArg(appArg)
        }
      }

      // Expression counterpart of addAppInterArgs; the MeasureExpr cast assumes isExprArgs already
      // passed.
      def addAppExprArgs(args: java.util.List[Tuple2[AnyRef, AnyRef]]) = {
        for (arg <- args) {
          val maybeName = arg.get1();
          val appArg = AppExpr.ExprArgument.newBuilder
            .setExpr(arg.get2.asInstanceOf[MeasureExpr])

          maybeName match {
            case _ : String => appArg
                .setName(arg.get1.asInstanceOf[String])
            case _ =>
          }

          appBuilder.addExprArg(appArg)
        }
      }

      // As in absExpr, the else below pairs with this size test, not with the inner chain. A
      // single list is tried as intersections first.
      if (args.size == 1)
        if (isInterArgs(firstArgs))
          addAppInterArgs(firstArgs)
        else if (isExprArgs(firstArgs))
          addAppExprArgs(firstArgs)
        else
          return Left("Unexpected argument list in an application: " + firstArgs)

      else {
        val secondArgs = args.get(1)

        // Only ordering of labels is checked on the second list; it may mix positional and labeled
        // arguments like the first.
        if (!prefixUnlabeled(secondArgs))
          return Left("Any unlabeled arguments in an application" +
            " must precede all labeled ones")
        else if (!isInterArgs(firstArgs) || !isExprArgs(secondArgs))
          return Left("An application with two argument lists must consist of" +
            " a list of intersection arguments followed by expression arguments")
        else {
          addAppInterArgs(firstArgs)
          addAppExprArgs(secondArgs)
        }
      }

      return Right(MeasureExpr.newBuilder
        .setKind(MeasureExpr.Kind.APPLICATION)
        .setApplication(appBuilder)
        .build)
    }

    // -----------------------------------------------------------------------------

    // DEAL WITH POSSIBLE HIERARCHIES

    def forgetHierarchies(inter: Intersection): Intersection = {
      // Rebuilds the intersection with every qualified level stripped of its hierarchy. The order
      // of levels and all other fields are kept.
      val qlevels: List[QualifiedLevel] =
        inter.getQualifiedLevelList.toList.map(forgetHierarchies)

      inter.toBuilder
        .clearQualifiedLevel()
        .addAllQualifiedLevel(qlevels)
        .build
    }

    /**
     * Clears only the hierarchy; dimension, level and label are kept.
     */
    def forgetHierarchies(qlevel: QualifiedLevel): QualifiedLevel =
      qlevel.toBuilder
        .clearHierarchy
        .build

    // IDENTIFIER RESOLUTION
    // -----------------------------------------------------------------------------

    @SuppressWarnings(Array("org.wartremover.warts.Return",
                            "org.wartremover.warts.Equals"))
    /**
     * One identifier names a level, and its dimension is inferred. Two identifiers are
     * dimension.level, three are dimension.hierarchy.level, and any other count is a Left. For the
     * two- and three-part forms, names are copied verbatim without checking state.dims.
     */
    def dotListToLevel(state: IdentState, idents: java.util.List[String]):
    Either[String, QualifiedLevel] = {
      if (idents.size == 1) {
        val levelStr = idents.get(0)
        val levelName = Name.of(levelStr)
        // Each dimension adds the level it has under that name, if any. The levels go into a Set,
        // so equal levels collapse.
        val levels = state.dims.foldLeft(Set[Dimension.Level]())((levels, dim) => levels ++ dim.levels.get(levelName))

        // Exactly one match is required. Zero matches or matches in several dimensions both give
        // the Left below; for zero matches its list is empty.
        if (levels.size == 1) {
          val dim = levels.head.getDimension
          return Right(QualifiedLevel.newBuilder
            .setDimension(dim.name.text)
            .setLevel(levelStr)
            .build)
        } else {
          return Left(s"During parsing, level ${levelName} cannot disambiguate the dimension, among ${levels.map(_.getDimension)}")
        }
      } else if (idents.size != 2 && idents.size != 3) {
        return Left("Unknown dotted identifier " +
          "'" + idents.mkString(".") + "'")
      } else {
        val builder = QualifiedLevel.newBuilder

        builder.setDimension(idents.get(0))
        if (idents.size == 2)
          builder.setLevel(idents.get(1))
        else {
          builder.setHierarchy(idents.get(1))
          builder.setLevel(idents.get(2))
        }

        return Right(builder.build)
      }
    }

    @SuppressWarnings(Array("org.wartremover.warts.Return",
                            "org.wartremover.warts.Equals",
                            "org.wartremover.warts.Throw"))
    /**
     * A single name resolves by precedence: metric, then parameter, then plain variable. A name
     * that is both a metric and a parameter therefore becomes METRIC. A longer list takes its last
     * element as the attribute and resolves the rest as a level: ["geo","country","code"] gives
     * the attribute code of level geo.country.
     */
    def dotListToMetricAttribute(region: Region, state: IdentState,
      idents: java.util.List[String]):
    Either[String, MeasureExpr] = {
      if (idents.size == 1) {
        val name = idents.get(0)
        val builder = MeasureExpr.newBuilder

        if (state.metrics.contains(name))
          builder
            .setKind(MeasureExpr.Kind.METRIC)
            .setMetric(MetricExpr.newBuilder
              .setName(name))
        else if (state.params.contains(name))
          builder
            .setKind(MeasureExpr.Kind.PARAM)
            .setParam(ProtobufConversion.convert(state.params(name))
              .getParam)
        else
          builder
            .setKind(MeasureExpr.Kind.VARIABLE)
            .setVariable(VarExpr.newBuilder()
              .setName(name))

        return Right(builder
          .setRegion(region)
          .build)
      } else {
        val last = (idents.size - 1)
        val levelSubList = idents.subList(0, last)

        // A failed level lookup passes its Left through unchanged.
        return dotListToLevel(state, levelSubList).right map {
          qlevel =>
          (MeasureExpr.newBuilder
            .setKind(MeasureExpr.Kind.ATTRIBUTE)
            .setAttribute(AttributeExpr.newBuilder()
              .setQualifiedLevel(qlevel)
              .setAttribute(idents.get(last)))
            .setRegion(region)
            .build)
        }
      }
    }

    @SuppressWarnings(Array("org.wartremover.warts.Return"))
    def dotListToTarget(region: Region, state: IdentState,
      idents: java.util.List[String]):
    Either[String, UpdateExpr.Target] = {
      val builder = UpdateExpr.Target.newBuilder
      if (idents.size == 1) {
        val name = idents.get(0)
        if (state.metrics.contains(name)) {
          builder.setMetric(name)
          return Right(builder.build)
        } else {
          // The shared builder is filled inside the map, so the level is set only on success.
          return dotListToLevel(state, idents).right map {
            level => builder.setLevel(level)
            builder.build
          }
        }
      } else {
        dotListToLevel(state, idents) match {
          case Right(level) => {
            builder.setLevel(level)
            return Right(builder.build)
          }
          // A Left here is discarded; the attribute reading below produces the final result or
          // error.
          case _ => {}
        }

        val last = (idents.size - 1)
        val levelSubList = idents.subList(0, last)

        return dotListToLevel(state, levelSubList).right map {
          qlevel =>
          builder.setAttribute(AttributeExpr.newBuilder()
            .setQualifiedLevel(qlevel)
            .setAttribute(idents.get(last)))
          builder.build
        }
      }
    }

    def dotListToAttribute(region: Region, state: IdentState,
      label: String, idents: java.util.List[String]):
    Either[String, MeasureExpr] = {
      // All identifiers but the last name the level, which is tagged with label; the last is the
      // attribute. A one-element list leaves an empty level list, which dotListToLevel rejects as
      // an unknown dotted identifier.
      return dotListToLevel(state, idents.init)
        .right map { qlevel =>
        MeasureExpr.newBuilder
          .setKind(MeasureExpr.Kind.ATTRIBUTE)
          .setAttribute(AttributeExpr.newBuilder()
            .setQualifiedLevel(qlevel.toBuilder.setLabel(label))
            .setAttribute(idents.last))
          .setRegion(region)
          .build
      }
    }

    // -----------------------------------------------------------------------------

    def buildOverride(
      region: Region,
      exprs: java.util.List[MeasureExpr]): MeasureExpr =
    {
      // A single expression is returned as is, without the region. Other sizes, including zero,
      // become an OVERRIDE listing the expressions in order.
      if (exprs.size == 1)
        exprs.get(0)
      else
        MeasureExpr.newBuilder
          .setKind(MeasureExpr.Kind.OVERRIDE)
          .setOverride(OverrideExpr.newBuilder
                       .addAllExpr(exprs))
          .setRegion(region)
          .build
    }

    /**
     * JOIN composite of the intersections; see buildCompositeInter.
     */
    def buildLub(inters: java.util.List[Intersection]) =
      buildCompositeInter(CompositeIntersection.Kind.JOIN, inters)

    /**
     * MEET composite of the intersections; see buildCompositeInter.
     */
    def buildGlb(inters: java.util.List[Intersection]) =
      buildCompositeInter(CompositeIntersection.Kind.MEET, inters)

    def buildCompositeInter(kind: CompositeIntersection.Kind,
      inters: java.util.List[Intersection]): Intersection =
    {
      // A single intersection is returned unwrapped; an empty list gives a composite with no
      // members.
      if (inters.size == 1)
        inters.get(0)
      else
        Intersection.newBuilder
          .setComposite(CompositeIntersection.newBuilder()
                        .setKind(kind)
                        .addAllInter(inters))
          .build
    }

    /**
     * UNION composite of the expressions; see buildComposite.
     */
    def buildUnion(exprs: java.util.List[MeasureExpr]): MeasureExpr =
      buildComposite(CompositeExpr.Kind.UNION, exprs)

    /**
     * INTERSECTION composite of the expressions; see buildComposite.
     */
    def buildIntersection(exprs: java.util.List[MeasureExpr]): MeasureExpr =
      buildComposite(CompositeExpr.Kind.INTERSECTION, exprs)

    def buildComposite(kind: CompositeExpr.Kind,
      exprs: java.util.List[MeasureExpr]): MeasureExpr =
    {
      // As with buildOverride, one expression is returned unchanged; otherwise a COMPOSITE is
      // built, here without a region.
      if (exprs.size == 1)
        exprs.get(0)
      else
        MeasureExpr.newBuilder
          .setKind(MeasureExpr.Kind.COMPOSITE)
          .setComposite(CompositeExpr.newBuilder()
                        .setKind(kind)
                        .addAllExpr(exprs))
          .build
    }

    // CSV LITERALS
    // -----------------------------------------------------------------------------

    sealed abstract class Scalar
    /**
     * Decimal columns hold either a list of value strings or parallel negative/integral/fraction
     * lists. The length comes from the value list when it is non-empty, otherwise from the
     * negative list. A column with no typed field set throws NotImplementedError.
     */
    @SuppressWarnings(Array("org.wartremover.warts.Throw"))
    def columnLength(column: Column): Int = {
      if (column.hasBoolColumn) {
        column.getBoolColumn.getValueCount
      } else if (column.hasDecimalColumn) {
        val decColumn = column.getDecimalColumn
        if (decColumn.getValueCount > 0)
          decColumn.getValueCount
        else if (decColumn.getNegativeCount > 0)
          decColumn.getNegativeCount
        else
          0
      } else if (column.hasFloatColumn) {
        column.getFloatColumn.getValueCount
      } else if (column.hasIntColumn) {
        column.getIntColumn.getValueCount
      } else if (column.hasStringColumn) {
        column.getStringColumn.getValueCount
      } else {
        throw new scala.NotImplementedError()
      }
    }

    /**
     * One case class for each column type. Their equality drives isZero/isOne and the type checks
     * in the column converters.
     */
    case class IntScalar(v: Long) extends Scalar
    case class DecimalScalar(v: JBigDec) extends Scalar
    case class FloatScalar(v: Double) extends Scalar
    case class StringScalar(v: String) extends Scalar
    case class BooleanScalar(v: Boolean) extends Scalar

    def intScalar(v: Long) = IntScalar(v)
    /**
     * Parses the string and strips trailing zeros, so "1.50" and "1.5" give equal scalars, and
     * "100" becomes 1E+2.
     */
    def decimalScalar(v: String) = DecimalScalar(new JBigDec(v).stripTrailingZeros)
    def floatScalar(v: Double) = FloatScalar(v)
    def stringScalar(v: String) = StringScalar(v)
    def booleanScalar(v: Boolean) = BooleanScalar(v)

    /**
     * Builds a one-value literal whose type matches the scalar. The signature has an empty
     * intersection and SINGLETON value type. A decimal is stored as a negative/integral/fraction
     * triple from Conversions.convert, never as a value string.
     */
    def buildScalarLiteralExpr(scalar: Scalar) = {
      val typB = Type.newBuilder
      val colB = Column.newBuilder
      scalar match {
        case v:IntScalar => {
          typB.setKind(Type.Kind.INT)
          colB.setIntColumn(IntColumn.newBuilder
                              .addValue(v.v)
          )
        }
        case v:DecimalScalar => {
          typB.setKind(Type.Kind.DECIMAL)
          // The tuple's fields come back untyped and are cast to the column's field types.
          val tup = Conversions.convert(v.v)
          colB.setDecimalColumn(DecimalColumn.newBuilder
                                  .addNegative(tup.get1().asInstanceOf[Boolean])
                                  .addIntegralDigit(tup.get2().asInstanceOf[Long])
                                  .addFractionDigit(tup.get3().asInstanceOf[Long])
          )
        }
        case v:FloatScalar => {
          typB.setKind(Type.Kind.FLOAT)
          colB.setFloatColumn(FloatColumn.newBuilder
                                .addValue(v.v)
          )
        }
        case v:StringScalar => {
          typB.setKind(Type.Kind.STRING)
          colB.setStringColumn(StringColumn.newBuilder
                                 .addValue(v.v)
          )
        }
        case v:BooleanScalar => {
          typB.setKind(Type.Kind.BOOLEAN)
          colB.setBoolColumn(BoolColumn.newBuilder
                               .addValue(v.v)
          )
        }
      }
      LiteralExpr.newBuilder
        .setKind(LiteralExpr.Kind.GENERAL)
        .setSignature(
          BaseSignature.newBuilder
            .setIntersection(Intersection.newBuilder)
            .setType(ValueType.newBuilder
              .setKind(ValueType.Kind.SINGLETON)
              .setType(typB)
            )
        )
        .addColumn(colB)
        .build
    }

    /**
     * Wraps the single-value literal as a LITERAL MeasureExpr, without a region.
     */
    def buildScalarMeasureExpr(scalar: Scalar) = {
      MeasureExpr.newBuilder
        .setKind(MeasureExpr.Kind.LITERAL)
        .setLiteral(buildScalarLiteralExpr(scalar))
        .build
    }

    /**
     * Decimals are compared with compareTo, so 0.00 counts as zero even with a nonzero scale. The
     * integer and float literal patterns compare numerically. String and boolean scalars are never
     * zero.
     */
    def isZero(scalar: Scalar): Boolean =
      scalar match {
        case DecimalScalar(v) if v.compareTo(JBigDec.ZERO) == 0 => true
        case IntScalar(0)  => true
        case FloatScalar(0)  => true
        case _ => false
      }

    /**
     * Same approach as isZero: 1.000 counts as one for decimals, and string or boolean scalars
     * never do.
     */
    def isOne(scalar: Scalar): Boolean =
      scalar match {
        case DecimalScalar(v) if v.compareTo(JBigDec.ONE) == 0 => true
        case IntScalar(1)  => true
        case FloatScalar(1)  => true
        case _ => false
      }

    /**
     * A literal without a value column gives false, not the vacuous true. A typed literal with no
     * columns yields an empty column, and forall on that is true.
     */
    def forAllValues(lit: LiteralExpr, p: Scalar => Boolean): Boolean =
      valueColumnOfLiteralExpr(lit) match {
        case Some(column) => columnToScalars(column).forall(p)
        case None => false
      }

    /**
     * For typed literals the last column is the one read as values. When there are no columns at
     * all, an empty column of the signature's type stands in.
     */
    def valueColumnOfLiteralExpr(lit: LiteralExpr): Option[Column] =
      if (lit.hasKind &&
        lit.getKind == LiteralExpr.Kind.TOP_SINGLETON) {
        None // singleton/value literal or error/empty singleton/value literal
      } else if (lit.getSignature.hasType) {
        if (lit.getColumnCount == 0)
          Some(makeEmptyColumn(lit.getSignature.getType.getType))
        else
          Some(lit.getColumn(lit.getColumnCount - 1))
      } else {
        None // error literal
      }

    @SuppressWarnings(Array("org.wartremover.warts.Throw"))
    def makeEmptyColumn(typ: Type): Column =
      typ.getKind match {
        case Type.Kind.BOOLEAN => Column.newBuilder
          .setBoolColumn(BoolColumn.newBuilder)
          .build
        case Type.Kind.INT => Column.newBuilder
          .setIntColumn(IntColumn.newBuilder)
          .build
        case Type.Kind.FLOAT => Column.newBuilder
          .setFloatColumn(FloatColumn.newBuilder)
          .build
        case Type.Kind.DECIMAL => Column.newBuilder
          .setDecimalColumn(DecimalColumn.newBuilder)
          .build
        case Type.Kind.STRING => Column.newBuilder
          .setStringColumn(StringColumn.newBuilder)
          .build
        case Type.Kind.NAMED => ???
      }

    @SuppressWarnings(Array("org.wartremover.warts.Throw"))
    def columnToScalars(column: Column): Seq[Scalar] =
      if (column.hasBoolColumn) {
        column.getBoolColumn.getValueList().map(BooleanScalar(_))
      } else if (column.hasIntColumn) {
        column.getIntColumn.getValueList().map(IntScalar(_))
      } else if (column.hasDecimalColumn) {
        val decColumn = column.getDecimalColumn
        if (decColumn.getValueCount > 0) {
          decColumn.getValueList.map(t => DecimalScalar(new JBigDec(t)))
        } else if (decColumn.getNegativeCount > 0) {
          (0 until decColumn.getNegativeCount).map(
            (i: Int) =>
            DecimalScalar(
              Conversions.convert(
                decColumn.getNegative(i),
                decColumn.getIntegralDigit(i),
                decColumn.getFractionDigit(i)
              ).stripTrailingZeros
            )
          )
        } else {
          Seq()
        }
      } else if (column.hasFloatColumn) {
        column.getFloatColumn.getValueList().map(FloatScalar(_))
      } else if (column.hasStringColumn) {
        column.getStringColumn.getValueList().map(StringScalar(_))
      } else {
        throw new scala.NotImplementedError
      }

    @SuppressWarnings(Array("org.wartremover.warts.Return"))
    def literalExprToScalarOpt(lit: LiteralExpr): Option[Scalar] =
      if (lit.hasKind &&
        lit.getKind == LiteralExpr.Kind.TOP_SINGLETON) {
        None  // singleton/value literal or error/empty singleton/value literal
      } else if (! (lit.getSignature.getIntersection.getQualifiedLevelCount == 0 &&
        lit.getSignature.hasType &&
        lit.getSignature.getType.getKind == ValueType.Kind.SINGLETON)) {

        None // not a singleton literal
      } else {

        Some(theScalarOfColumn(lit.getColumn(0)))
      }

    @SuppressWarnings(Array("org.wartremover.warts.Throw"))
    def theScalarOfColumn(col: Column): Scalar = {
      if (col.hasBoolColumn) {
        val c = col.getBoolColumn
        BooleanScalar(c.getValue(0))
      } else if (col.hasIntColumn) {
        val c = col.getIntColumn
        IntScalar(c.getValue(0))
      } else if (col.hasDecimalColumn) {
        val c = col.getDecimalColumn
        if (c.getValueCount == 1)
          DecimalScalar(new JBigDec(c.getValue(0)))
        else
          DecimalScalar(
            Conversions.convert(
              c.getNegative(0),
              c.getIntegralDigit(0),
              c.getFractionDigit(0)).stripTrailingZeros
          )
      } else if (col.hasFloatColumn) {
        val c = col.getFloatColumn
        FloatScalar(c.getValue(0))
      } else if (col.hasStringColumn) {
        val c = col.getStringColumn
        StringScalar(c.getValue(0))
      } else {
        throw new NotImplementedError
      }
    }

    // COLUMN CONSTANTS
    // -----------------------------------------------------------------------------

    def scalarToColumn(c: Scalar): Column = converterForScalar(c)(Seq(c))

    /**
     * Each wrapper builds a one-element column of its own type via scalarToColumn.
     */
    def booleanToColumn(v: Boolean): Column = scalarToColumn(BooleanScalar(v))
    def decimalToColumn(v: JBigDec): Column = scalarToColumn(DecimalScalar(v))
    def floatToColumn(v: Double): Column = scalarToColumn(FloatScalar(v))
    def intToColumn(v: Long): Column = scalarToColumn(IntScalar(v))
    def stringToColumn(v: String): Column = scalarToColumn(StringScalar(v))

    /**
     * The converter is picked from the type of the given scalar. dataFromCols and dataFromRows
     * pass each column's first element, so every element must share that type. The match covers
     * every Scalar subclass.
     */
    @SuppressWarnings(Array("org.wartremover.warts.Equals"))
    private def converterForScalar(c: Scalar) = {
      c match {
        case _: BooleanScalar => toColumnOfBoolean _
        case _: DecimalScalar => toColumnOfDecimal _
        case _: FloatScalar => toColumnOfFloat _
        case _: IntScalar => toColumnOfInt _
        case _: StringScalar => toColumnOfString _
      }
    }

    @SuppressWarnings(Array(
      "org.wartremover.warts.Equals",
      "org.wartremover.warts.Throw"))
    /**
     * Every element is type-checked before any is added, so a mixed column such as
     * [BooleanScalar(true), IntScalar(1)] reports its first mismatch, IntScalar(1), and builds
     * nothing.
     */
    private def toColumnOfBoolean(col: Seq[Scalar]): Column = {
      for (t <- col) {
        if (t.isInstanceOf[BooleanScalar]) {
        } else {
          QueryUtils.throwExceptionResponse(
            s"In a constant expression, expected a column of boolean, but the column contains $t"
          )
        }
      }

      val builder = BoolColumn.newBuilder
      for (t <- col) {
        builder.addValue(t.asInstanceOf[BooleanScalar].v)
      }
      Column.newBuilder.setBoolColumn(builder).build
    }

    @SuppressWarnings(Array(
      "org.wartremover.warts.Equals",
      "org.wartremover.warts.Throw"))
    /**
     * Same check-then-build pattern. Decimals are stored as negative/integral/fraction triples,
     * one entry per value in each parallel list.
     */
    private def toColumnOfDecimal(col: Seq[Scalar]): Column = {
      for (t <- col) {
        if (t.isInstanceOf[DecimalScalar]) {
        } else {
          QueryUtils.throwExceptionResponse(
            s"In a constant expression, expected a column of decimal, but the column contains $t"
          )
        }
      }

      val builder = DecimalColumn.newBuilder
      for (t <- col) {
        val tup = Conversions.convert(t.asInstanceOf[DecimalScalar].v)
        builder
          .addNegative(tup.get1.asInstanceOf[Boolean])
          .addIntegralDigit(tup.get2.asInstanceOf[Long])
          .addFractionDigit(tup.get3.asInstanceOf[Long])
        ()
      }
      Column.newBuilder.setDecimalColumn(builder).build
    }

    @SuppressWarnings(Array(
      "org.wartremover.warts.Equals",
      "org.wartremover.warts.Throw"))
    /**
     * Same check-then-build pattern as toColumnOfBoolean, for float values.
     */
    private def toColumnOfFloat(col: Seq[Scalar]): Column = {
      for (t <- col) {
        if (t.isInstanceOf[FloatScalar]) {
        } else {
          QueryUtils.throwExceptionResponse(
            s"In a constant expression, expected a column of float, but the column contains $t"
          )
        }
      }

      val builder = FloatColumn.newBuilder
      for (t <- col) {
        builder.addValue(t.asInstanceOf[FloatScalar].v)
      }
      Column.newBuilder.setFloatColumn(builder).build
    }

    @SuppressWarnings(Array(
      "org.wartremover.warts.Equals",
      "org.wartremover.warts.Throw"))
    /**
     * Same check-then-build pattern, for Long values.
     */
    private def toColumnOfInt(col: Seq[Scalar]): Column = {
      for (t <- col) {
        if (t.isInstanceOf[IntScalar]) {
        } else {
          QueryUtils.throwExceptionResponse(
            s"In a constant expression, expected a column of int, but the column contains $t"
          )
        }
      }

      val builder = IntColumn.newBuilder
      for (t <- col) {
        builder.addValue(t.asInstanceOf[IntScalar].v)
      }
      Column.newBuilder.setIntColumn(builder).build
    }

    @SuppressWarnings(Array(
      "org.wartremover.warts.Equals",
      "org.wartremover.warts.Throw"))
    /**
     * Same check-then-build pattern, for string values.
     */
    private def toColumnOfString(col: Seq[Scalar]): Column = {
      for (t <- col) {
        if (t.isInstanceOf[StringScalar]) {
        } else {
          QueryUtils.throwExceptionResponse(
            s"In a constant expression, expected a column of string, but the column contains $t"
          )
        }
      }

      val builder = StringColumn.newBuilder
      for (t <- col) {
        builder.addValue(t.asInstanceOf[StringScalar].v)
      }
      Column.newBuilder.setStringColumn(builder).build
    }

    // ROWS/COLUMNS INTERFACE TO DATA
    // -----------------------------------------------------------------------------

    @SuppressWarnings(Array("org.wartremover.warts.Return"))
    def dataFromCols(cols: java.util.List[java.util.List[Scalar]]):
    // Each column's converter is chosen from its own first element. When every column is empty,
    // the result is an empty list. A mix of empty and non-empty columns makes head throw. That
    // exception, like any other Exception raised while converting, becomes a Left with its
    // message.
    Either[String, java.util.List[Column]] = try {

      val scols: List[List[Scalar]] = cols.map(_.toList).toList

      if (scols.forall(_.length == 0))
        Right(Nil)
      else {
        val converters = scols.map(_.head).map(converterForScalar(_))
        Right(
          (scols zip converters).map {
            case (col, converter) => converter(col) }
        )
      }
    } catch {
      case e:Exception => Left(e.getMessage)
    }

    @SuppressWarnings(Array("org.wartremover.warts.Return"))
    def literalFromRows(rows: java.util.List[java.util.List[Scalar]],
      sig: BaseSignature): Either[String, LiteralExpr] = try {

      // All-empty rows give a TOP_SINGLETON literal with the signature and no columns; otherwise
      // the rows are transposed into columns.
      if (isEmptyRows(rows))
        Right(
          LiteralExpr.newBuilder
            .setKind(LiteralExpr.Kind.TOP_SINGLETON)
            .setSignature(sig)
            .build
        )
      else
        Right(
          LiteralExpr.newBuilder
            .setKind(LiteralExpr.Kind.GENERAL)
            .setSignature(sig)
            .addAllColumn(dataFromRows(rows))
            .build
        )
    } catch {
      case e:Exception => Left(e.getMessage)
    }

    /**
     * The first row decides: if it is empty, all rows must be, otherwise an error is raised. For
     * example, [[], [1]] fails. When the first row is non-empty, the others are not checked here,
     * and dataFromRows enforces equal sizes.
     */
    @SuppressWarnings(Array("org.wartremover.warts.Throw"))
    def isEmptyRows(rows: java.util.List[java.util.List[Scalar]]): Boolean = {
      if (rows.head.isEmpty) {
        if (rows.tail.forall(_.isEmpty)) {
          return true
        } else {
          QueryUtils.throwExceptionResponse(
            s"In a constant expression, either all or none of the rows should be empty")
        }
      } else {
        return false
      }
    }

    /**
     * Rows are transposed into columns, with each column's converter chosen by the matching
     * element of the first row. Rows [[1, "a"], [2, "b"]] give an int column [1, 2] and a string
     * column ["a", "b"]. Ragged rows are rejected before transposing.
     */
    @SuppressWarnings(Array("org.wartremover.warts.Throw"))
    def dataFromRows(rows: java.util.List[java.util.List[Scalar]]):
    java.util.List[Column] = {

      val srows: List[List[Scalar]] = rows.map(_.toList).toList

      srows match {
        case Nil =>

          Nil

        case row1 :: rest => {
          if (! rest.forall(row => row.size == row1.size)) {
            QueryUtils.throwExceptionResponse(
              s"In a constant expression, all rows should have the same size")
          }
          val converters = row1.map(converterForScalar(_))
          // Transposes the original rows rather than srows; the size check above guarantees the
          // transpose is rectangular.
          rows.transpose.zip(converters).map {
            case (col, converter) => converter(col)
          }
        }
      }
    }

}
