/*
 * Builds the protocol's MeasureExpr, UpdateRequest and Intersection messages from CubiQL tokens by
 * recursive descent, with one method per precedence level, each calling the next tighter one.
 * Tokens come from the Lexer trait through readToken. ParserBase supplies lookahead, consumption,
 * backtracking through attempt and pos, and the last consumed token. Each construct notes its
 * first token so that region can span from there to the last token consumed. CubiQLUtil's Left
 * results become SemanticError through check, and parse reports those and syntax errors through
 * one yyerror call.
 */
package com.dalbelix.bloxweb.measure.parser

import com.dalbelix.bloxweb.measure.MeasureCommon
import com.dalbelix.bloxweb.measure.MeasureCommon.Region
import com.dalbelix.bloxweb.measure.MeasureProtocol._
import com.dalbelix.common.Tuple2
import com.dalbelix.common.Tuples

import scala.collection.JavaConversions._
import scala.collection.mutable.ArrayBuffer

object CubiQLParser {

  /**
   * What the parser needs from its lexer, in the shape of a Bison Java parser: yylex gives the
   * next token code (TKN_EOF at the end), getLVal its value, getStartPos/getEndPos its position,
   * and yyerror receives each error.
   */
  trait Lexer {
    def getLVal: AnyRef
    def yylex: Int
    def getStartPos: MeasureCommon.Location
    def getEndPos: MeasureCommon.Location
    def yyerror(loc: Location, msg: String): Unit
  }

  object Lexer {
    /**
     * EOF is 0 and the named tokens start at 258, as in Bison numbering. CubiQLLexer imports these
     * constants, so both sides use the same codes.
     */
    final val TKN_EOF = 0
    final val TKN_STRING = 258
    final val TKN_INT = 259
    final val TKN_FLOAT = 260
    final val TKN_DECIMAL = 261
    final val TKN_BOOLEAN = 262
    final val TKN_STRING_TYP = 263
    final val TKN_INT_TYP = 264
    final val TKN_FLOAT_TYP = 265
    final val TKN_DECIMAL_TYP = 266
    final val TKN_BOOLEAN_TYP = 267
    final val TKN_COUNT = 268
    final val TKN_TOTAL = 269
    final val TKN_COLLECT = 270
    final val TKN_AMBIG = 271
    final val TKN_MIN = 272
    final val TKN_MAX = 273
    final val TKN_MODE = 274
    final val TKN_SORT = 275
    final val TKN_HEADER_SORT = 276
    final val TKN_COUNT_DISTINCT = 277
    final val TKN_HISTOGRAM = 278
    final val TKN_ALL = 279
    final val TKN_SLIDE = 280
    final val TKN_TO = 281
    final val TKN_INTO = 282
    final val TKN_FUN = 283
    final val TKN_LET = 284
    final val TKN_DEMOTE = 285
    final val TKN_SPLIT = 286
    final val TKN_RELABEL = 287
    final val TKN_IN = 288
    final val TKN_AS = 289
    final val TKN_INTEROF = 290
    final val TKN_THEN = 291
    final val TKN_FROM = 292
    final val TKN_DOWN = 293
    final val TKN_DO = 294
    final val TKN_VIA = 295
    final val TKN_REMOVE = 296
    final val TKN_SPREAD = 297
    final val TKN_EVEN = 298
    final val TKN_RATIO = 299
    final val TKN_REPLICATE = 300
    final val TKN_QUERY = 301
    final val TKN_PREV = 302
    final val TKN_DICE = 303
    final val TKN_FILTER = 304
    final val TKN_BY = 305
    final val TKN_AND = 306
    final val TKN_OR = 307
    final val TKN_PLUS = 308
    final val TKN_MULTIPLY = 309
    final val TKN_SUBTRACT = 310
    final val TKN_DIVIDE = 311
    final val TKN_MOD = 312
    final val TKN_DIFFERENCE = 313
    final val TKN_EQUAL = 314
    final val TKN_NOT_EQUAL = 315
    final val TKN_LESS = 316
    final val TKN_GREATER = 317
    final val TKN_LESS_EQUAL = 318
    final val TKN_GREATER_EQUAL = 319
    final val TKN_DOT = 320
    final val TKN_BANG = 321
    final val TKN_LBRACE = 322
    final val TKN_RBRACE = 323
    final val TKN_LPAREN = 324
    final val TKN_RPAREN = 325
    final val TKN_LBRACKET = 326
    final val TKN_RBRACKET = 327
    final val TKN_HASH = 328
    final val TKN_AT = 329
    final val TKN_AMP = 330
    final val TKN_BAR = 331
    final val TKN_COLON = 332
    final val TKN_COMMA = 333
    final val TKN_IDENT = 334
    final val TKN_TILDE = 335
    /** The start token of ParseUtil.parseCubiQLIntersection, "$$parse-intersection$$". */
    final val TKN_PARSE_INTERSECTION = 336
  }

  /** A source span: from the beginning of one token to the end of another. */
  class Location(val begin: MeasureCommon.Location, val end: MeasureCommon.Location)
}

/**
 * Recursive-descent parser of the query and update language. After parse(), getMeasureExpr holds
 * the query, getUpdates the updates, or getIntersection the intersection (input that starts with
 * the "$$parse-intersection$$" token); the others are null. Identifiers are classified with state
 * (metrics, params, operators, dimensions). parse() stops at the first error, which goes to the
 * lexer's yyerror, and then returns false.
 *
 * Precedence, loosest first: | (union), & (intersection), \ (difference), + - (and ++, override),
 * * / %, the prefixes - # prev, then the postfixes: application (args), widening @ inter, and
 * "as type" (a parameter after a bare name, else a cast).
 */
class CubiQLParser(yylexer: CubiQLParser.Lexer, state: IdentState)
    extends ParserBase[CubiQLParser.Location](CubiQLParser.Lexer.TKN_EOF, CubiQLParser.Lexer.TKN_IDENT) {

  import CubiQLParser._
  import CubiQLParser.Lexer._

  /**
   * All three start null, and a successful parse assigns just one of them, so callers tell the
   * input kind by which one is set.
   */
  private var measureExpr: MeasureExpr = null
  private var updates: java.util.List[UpdateRequest] = null
  private var intersection: Intersection = null

  def getMeasureExpr(): MeasureExpr = measureExpr

  def getUpdates(): java.util.List[UpdateRequest] = updates

  def getIntersection(): Intersection = intersection

  def parse(): Boolean = {
    try {
      // The first token picks the mode: the marker means an intersection, spread or remove means a
      // list of updates, and anything else means one expression.
      la().code match {
        case TKN_PARSE_INTERSECTION =>
          advance()
          val inter = parseInter()
          expect(TKN_EOF)
          // Assigned only after the end-of-input check passes, so a failed parse leaves the field
          // null.
          intersection = inter
        case TKN_SPREAD | TKN_REMOVE =>
          val upds = ArrayBuffer[UpdateRequest]()
          upds += parseUpdate()
          while (la().code != TKN_EOF) {
            accept(TKN_COMMA)
            upds += parseUpdate()
          }
          updates = upds
        case _ =>
          val e = parseExpr()
          expect(TKN_EOF)
          measureExpr = e
      }
      true
    } catch {
      // Both error kinds are reported at the offending token's location and end the parse with
      // false; other exceptions propagate.
      case e: SyntaxError =>
        yylexer.yyerror(e.tok.loc, syntaxErrorMessage(e.tok))
        false
      case e: SemanticError =>
        yylexer.yyerror(e.tok.loc, e.msg)
        false
    }
  }

  // TOKENS
  // -----------------------------------------------------------------------------

  protected def readToken(): Tok = {
    // getLVal and the positions are read right after yylex, since they describe the token it just
    // returned.
    val code = yylexer.yylex
    Tok(code, yylexer.getLVal, new Location(yylexer.getStartPos, yylexer.getEndPos))
  }

  protected def endOf(loc: Location): MeasureCommon.Location = loc.end

  private class SemanticError(val msg: String, val tok: Tok) extends Exception

  /**
   * The token passed as at decides where the error is reported; e.g. appExpr errors point at the
   * closing parenthesis of the last argument list.
   */
  private def check[T](result: Either[String, T], at: Tok): T =
    result match {
      case Right(x) => x
      case Left(msg) => throw new SemanticError(msg, at)
    }

  /**
   * Spans from start to the last consumed token, so it must be called after the construct's final
   * token has been consumed.
   */
  private def region(start: Tok): Region = CubiQLUtil.region(start.loc, last.loc)

  private def withRegion(e: MeasureExpr, start: Tok): MeasureExpr =
    e.toBuilder.setRegion(region(start)).build

  // EXPRESSIONS
  // -----------------------------------------------------------------------------

  private def parseExpr(): MeasureExpr = {
    val first = parseIntersectionExpr()
    // A single operand is returned unchanged. a | b | c becomes one buildUnion over three operands
    // rather than nested unions.
    if (!is(TKN_BAR))
      first
    else {
      val exprs = ArrayBuffer(first)
      while (accept(TKN_BAR))
        exprs += parseIntersectionExpr()
      CubiQLUtil.buildUnion(exprs)
    }
  }

  private def parseIntersectionExpr(): MeasureExpr = {
    val first = parseDifference()
    // Same flattening as unions: a & b & c is one buildIntersection over three operands.
    if (!is(TKN_AMP))
      first
    else {
      val exprs = ArrayBuffer(first)
      while (accept(TKN_AMP))
        exprs += parseDifference()
      CubiQLUtil.buildIntersection(exprs)
    }
  }

  private def parseDifference(): MeasureExpr = {
    val start = la()
    var left = parseAdditive()
    // Left-associative: a \ b \ c is (a \ b) \ c, and every result's region starts at a.
    while (accept(TKN_DIFFERENCE)) {
      val right = parseAdditive()
      left = MeasureExpr.newBuilder
        .setKind(MeasureExpr.Kind.DIFFERENCE)
        .setDifference(DifferenceExpr.newBuilder.setLeft(left).setRight(right))
        .setRegion(region(start))
        .build
    }
    left
  }

  private def parseAdditive(): MeasureExpr = {
    val start = la()
    var left = parseMultiplicative()
    var more = true
    while (more) {
      // ++ is two adjacent TKN_PLUS tokens, and everything parsed so far is the first operand. So
      // a + b ++ c overrides (a + b) with c, and because the loop goes on, a ++ b + c adds c to
      // the override.
      if (is(TKN_PLUS) && la(1).code == TKN_PLUS) {
        // a ++ b ++ c: one override of all operands
        val exprs = ArrayBuffer(left)
        while (is(TKN_PLUS) && la(1).code == TKN_PLUS) {
          advance(); advance()
          exprs += parseMultiplicative()
        }
        left = CubiQLUtil.buildOverride(region(start), exprs)
      } else if (is(TKN_PLUS) || is(TKN_SUBTRACT)) {
        // advance returns the consumed token, so its code tells + from -.
        val opName = if (advance().code == TKN_PLUS) "add" else "subtract"
        val right = parseMultiplicative()
        left = CubiQLUtil.opExpr(region(start), opName, left, right)
      } else
        more = false
    }
    left
  }

  private def parseMultiplicative(): MeasureExpr = {
    val start = la()
    var left = parseUnary()
    var more = true
    while (more) {
      val opName = la().code match {
        case TKN_MULTIPLY => "multiply"
        case TKN_DIVIDE => "divide"
        // % builds an operation named mod.
        case TKN_MOD => "mod"
        case _ => null
      }
      if (opName == null)
        more = false
      else {
        advance()
        val right = parseUnary()
        left = CubiQLUtil.opExpr(region(start), opName, left, right)
      }
    }
    left
  }

  private def parseUnary(): MeasureExpr = {
    val start = la()
    start.code match {
      case TKN_SUBTRACT =>
        advance()
        la().code match {
          // A minus sign before a number makes a negative constant.
          case TKN_INT | TKN_FLOAT | TKN_DECIMAL =>
            // Folding the sign into the constant and then running postfixes on it makes -2 as
            // float cast the constant -2. By contrast, -x as float negates the cast of x, because
            // the general path parses postfixes inside the operand.
            val scalar = negate(numberScalar(advance()))
            parsePostfix(start,
              withRegion(CubiQLUtil.buildScalarMeasureExpr(scalar), start), false)
          case _ =>
            val e = parseUnary()
            CubiQLUtil.opExpr(region(start), "negate", e)
        }
      // Prefix operators recurse into parseUnary, so # prev x is a drop of prev of x.
      case TKN_HASH =>
        advance()
        val e = parseUnary()
        MeasureExpr.newBuilder
          .setKind(MeasureExpr.Kind.DROP)
          .setDrop(DropExpr.newBuilder.setExpr(e))
          .setRegion(region(start))
          .build
      case TKN_PREV =>
        advance()
        val e = parseUnary()
        MeasureExpr.newBuilder
          .setKind(MeasureExpr.Kind.PREV)
          .setPrev(PrevExpr.newBuilder.setExpr(e))
          .setRegion(region(start))
          .build
      case _ =>
        parsePrimaryAndPostfix()
    }
  }

  private def parsePrimaryAndPostfix(): MeasureExpr = {
    val start = la()
    if (start.code == TKN_IDENT) {
      // A dot is consumed only when an identifier follows. sales.amount has two names, so bareName
      // is false and a following as makes a cast, not a parameter.
      val idents = ArrayBuffer(ident())
      while (is(TKN_DOT) && la(1).code == TKN_IDENT) {
        advance()
        idents += ident()
      }
      val e = check(CubiQLUtil.dotListToMetricAttribute(region(start), state, idents), start)
      parsePostfix(start, e, idents.size == 1)
    } else
      parsePostfix(start, parsePrimary(), false)
  }

  /**
   * Applications, widenings and "as" after an expression. bareName says the expression is a single
   * name, which "as type" turns into a parameter of that name.
   */
  private def parsePostfix(start: Tok, first: MeasureExpr, bareName: Boolean): MeasureExpr = {
    var e = first
    var isName = bareName
    var more = true
    while (more) {
      la().code match {
        case TKN_LPAREN =>
          val argLists = new java.util.ArrayList[java.util.List[Tuple2[AnyRef, AnyRef]]]()
          // Adjacent parenthesized lists form one application: f(a)(b) passes two argument lists
          // to a single appExpr call.
          while (is(TKN_LPAREN))
            argLists.add(parseArgs())
          val argsEnd = last
          e = check(CubiQLUtil.appExpr(region(start), state, e, argLists), argsEnd)
          // A region is added only when appExpr did not set one.
          if (!e.hasRegion)
            e = withRegion(e, start)
          isName = false
        case TKN_AT =>
          advance()
          // Only one intersection term is read, so x @ {a} & y parses as (x @ {a}) & y.
          val inter = parseInterTerm()
          e = MeasureExpr.newBuilder
            .setKind(MeasureExpr.Kind.WIDEN)
            .setWiden(WidenExpr.newBuilder.setExpr(e).setInter(inter))
            .setRegion(region(start))
            .build
          isName = false
        case TKN_AS =>
          advance()
          // After any postfix isName is false, so x as int as float is a parameter x of type int
          // that is then cast to float.
          if (isName) {
            val name =
              // The name comes from whichever of variable or metric is set, and otherwise from the
              // parameter.
              if (e.hasVariable) e.getVariable.getName
              else if (e.hasMetric) e.getMetric.getName
              else e.getParam.getName
            val sig = parseParamSignature()
            e = MeasureExpr.newBuilder
              .setKind(MeasureExpr.Kind.PARAM)
              .setParam(ParamExpr.newBuilder.setName(name).setSignature(sig))
              .setRegion(region(start))
              .build
          } else {
            val typ = parseType()
            e = MeasureExpr.newBuilder
              .setKind(MeasureExpr.Kind.CAST)
              .setCast(CastExpr.newBuilder.setExpr(e).setType(typ))
              .setRegion(region(start))
              .build
          }
          isName = false
        case _ =>
          more = false
      }
    }
    e
  }

  /** "(" [arg {"," arg}] ")", where arg is [name "="] (expression | intersection). */
  private def parseArgs(): java.util.List[Tuple2[AnyRef, AnyRef]] = {
    expect(TKN_LPAREN)
    val args = new java.util.ArrayList[Tuple2[AnyRef, AnyRef]]()
    if (!is(TKN_RPAREN)) {
      args.add(parseArg())
      while (accept(TKN_COMMA))
        args.add(parseArg())
    }
    expect(TKN_RPAREN)
    args
  }

  private def parseArg(): Tuple2[AnyRef, AnyRef] = {
    val label: AnyRef =
      // A label needs an identifier directly followed by =, as in level = x; otherwise the label
      // is null and the argument is positional.
      if (is(TKN_IDENT) && la(1).code == TKN_EQUAL) {
        val name = ident()
        advance()
        name
      } else
        null
    Tuples.create[AnyRef, AnyRef](label, parseExprOrInter())
  }

  /** An expression, or else an intersection (as argument or binding). */
  private def parseExprOrInter(): AnyRef = {
    val startPos = pos
    // The expression attempt succeeds only if a comma or closing parenthesis follows it. {week}
    // fails there because parseLiteral expects } after {, so it is read as an intersection, while
    // a bare name such as sales is always taken as an expression.
    attempt {
      val e = parseExpr()
      if (!is(TKN_COMMA) && !is(TKN_RPAREN)) fail()
      e
    } match {
      case Some(e) => e
      case None =>
        attempt(parseInter()) match {
          case Some(inter) => inter
          case None =>
            // Report the expression's error.
            pos = startPos
            parseExpr()
        }
    }
  }

  private def parsePrimary(): MeasureExpr = {
    val start = la()
    start.code match {
      case TKN_INT | TKN_FLOAT | TKN_DECIMAL =>
        withRegion(CubiQLUtil.buildScalarMeasureExpr(numberScalar(advance())), start)
      case TKN_STRING =>
        advance()
        withRegion(CubiQLUtil.buildScalarMeasureExpr(
          CubiQLUtil.stringScalar(start.value.asInstanceOf[String])), start)
      case TKN_BOOLEAN =>
        advance()
        withRegion(CubiQLUtil.buildScalarMeasureExpr(
          CubiQLUtil.booleanScalar(start.value.asInstanceOf[java.lang.Boolean])), start)
      case TKN_LPAREN =>
        advance()
        val e = parseExpr()
        // Annotations are accepted only here, right before the closing parenthesis, as in (x [k =
        // 1]).
        val annotated = if (is(TKN_LBRACKET)) parseAnnotations(e) else e
        expect(TKN_RPAREN)
        annotated
      case TKN_LBRACE =>
        parseLiteral()
      case TKN_COUNT | TKN_TOTAL | TKN_COLLECT | TKN_AMBIG | TKN_MODE | TKN_SORT |
           TKN_COUNT_DISTINCT | TKN_HISTOGRAM | TKN_HEADER_SORT =>
        parseAggregation()
      case TKN_MIN | TKN_MAX =>
        // min and max are also binary operators: max(a, b).
        attempt(parseAggregation()) match {
          case Some(e) => e
          case None =>
            advance()
            val name = if (start.code == TKN_MIN) "min" else "max"
            MeasureExpr.newBuilder
              .setKind(MeasureExpr.Kind.VARIABLE)
              .setVariable(VarExpr.newBuilder.setName(name))
              .setRegion(region(start))
              .build
        }
      case TKN_DICE =>
        parseDice()
      case TKN_FILTER =>
        parseFilter()
      case TKN_DEMOTE =>
        advance()
        val label = ident()
        expect(TKN_IN)
        val e = parseExpr()
        MeasureExpr.newBuilder
          .setKind(MeasureExpr.Kind.DEMOTE)
          .setDemote(DemoteExpr.newBuilder.setExpr(e).setLabel(label))
          .setRegion(region(start))
          .build
      case TKN_SPLIT | TKN_RELABEL =>
        advance()
        val maps = ArrayBuffer[LabelMap]()
        do {
          val source = ident()
          expect(TKN_TO)
          val target = ident()
          maps += LabelMap.newBuilder.setSource(source).setTarget(target).build
        } while (accept(TKN_COMMA))
        expect(TKN_IN)
        val e = parseExpr()
        val builder = MeasureExpr.newBuilder
        if (start.code == TKN_SPLIT)
          builder.setKind(MeasureExpr.Kind.SPLIT)
            .setSplit(SplitExpr.newBuilder.setExpr(e).addAllMap(maps))
        else
          builder.setKind(MeasureExpr.Kind.RELABEL)
            .setRelabel(RelabelExpr.newBuilder.setExpr(e).addAllMap(maps))
        builder.setRegion(region(start)).build
      case TKN_LET | TKN_FUN =>
        advance()
        val bindings = new java.util.ArrayList[java.util.List[Tuple2[AnyRef, AnyRef]]]()
        // Zero or more argument lists, parsed like application arguments, so a binding may be
        // labeled and may be an intersection. Errors from letExpr or absExpr point at the let or
        // fun keyword.
        while (is(TKN_LPAREN))
          bindings.add(parseArgs())
        expect(TKN_IN)
        val body = parseExpr()
        if (start.code == TKN_LET)
          check(CubiQLUtil.letExpr(region(start), bindings, body), start)
        else
          check(CubiQLUtil.absExpr(region(start), bindings, body), start)
      case _ =>
        // No primary starts with this token.
        fail()
    }
  }

  private def numberScalar(t: Tok): CubiQLUtil.Scalar =
    t.code match {
      case TKN_INT => CubiQLUtil.intScalar(t.value.asInstanceOf[java.lang.Long])
      case TKN_FLOAT => CubiQLUtil.floatScalar(t.value.asInstanceOf[java.lang.Double])
      // Decimal literals stay as text from the lexer and reach decimalScalar as a String.
      case _ => CubiQLUtil.decimalScalar(t.value.asInstanceOf[String])
    }

  private def negate(s: CubiQLUtil.Scalar): CubiQLUtil.Scalar =
    s match {
      case CubiQLUtil.IntScalar(v) => CubiQLUtil.IntScalar(-v)
      case CubiQLUtil.FloatScalar(v) => CubiQLUtil.FloatScalar(-v)
      case CubiQLUtil.DecimalScalar(v) => CubiQLUtil.DecimalScalar(v.negate)
      // Non-numeric scalars pass through unchanged; the callers here only pass numbers.
      case other => other
    }

  /** "[" name "=" constant {"," name "=" constant} "]" after an expression in parentheses. */
  private def parseAnnotations(e: MeasureExpr): MeasureExpr = {
    expect(TKN_LBRACKET)
    val builder = e.toBuilder
    if (!is(TKN_RBRACKET)) {
      do {
        val name = ident()
        expect(TKN_EQUAL)
        // A value is either a bracketed list or one scalar. dataFromCols turns it into a single
        // column, whose first entry becomes the annotation's values, and its errors point at the
        // last consumed token.
        val values =
          if (accept(TKN_LBRACKET)) {
            val vs = ArrayBuffer(parseScalar())
            while (accept(TKN_COMMA)) vs += parseScalar()
            expect(TKN_RBRACKET)
            vs
          } else
            ArrayBuffer(parseScalar())
        val column = check(CubiQLUtil.dataFromCols(
          seqAsJavaList(Seq(seqAsJavaList(values)))), last)
        builder.addAnnotation(Annotation.newBuilder.setName(name).setValues(column.get(0)))
      } while (accept(TKN_COMMA))
    }
    expect(TKN_RBRACKET)
    builder.build
  }

  // AGGREGATION, DICE, FILTER
  // -----------------------------------------------------------------------------

  private def parseAggregation(): MeasureExpr = {
    // The aggregation keyword is consumed here. Callers enter only on the codes this match lists,
    // and the match has no default case.
    val start = advance()
    val method = AggExpr.Method.newBuilder
    start.code match {
      case TKN_COUNT => method.setPrimitive(AggExpr.Method.Primitive.COUNT)
      case TKN_TOTAL => method.setPrimitive(AggExpr.Method.Primitive.TOTAL)
      case TKN_COLLECT => method.setPrimitive(AggExpr.Method.Primitive.COLLECT)
      case TKN_AMBIG => method.setPrimitive(AggExpr.Method.Primitive.AMBIG)
      case TKN_MIN => method.setPrimitive(AggExpr.Method.Primitive.MIN)
      case TKN_MAX => method.setPrimitive(AggExpr.Method.Primitive.MAX)
      case TKN_MODE => method.setPrimitive(AggExpr.Method.Primitive.MODE)
      case TKN_SORT => method.setPrimitive(AggExpr.Method.Primitive.SORT)
      case TKN_COUNT_DISTINCT => method.setPrimitive(AggExpr.Method.Primitive.COUNT_DISTINCT)
      case TKN_HISTOGRAM => method.setPrimitive(AggExpr.Method.Primitive.HISTOGRAM)
      // headersort reads a level before its expression, e.g. headersort week x.
      case TKN_HEADER_SORT => method.setHeaderSortLevel(parseLevel())
    }
    val e = parseExpr()
    val agg = AggExpr.newBuilder.setMethod(method).setExpr(e)
    if (accept(TKN_BY)) {
      do {
        agg.addGrouping(parseGrouping())
      } while (is(TKN_ALL) || is(TKN_TO) || is(TKN_SLIDE))
    }
    MeasureExpr.newBuilder
      .setKind(MeasureExpr.Kind.AGGREGATION)
      .setAggregation(agg)
      .setRegion(region(start))
      .build
  }

  /** "all" dimension | "to" [label ":"] level | "slide" mapping */
  private def parseGrouping(): AggExpr.Grouping = {
    val builder = AggExpr.Grouping.newBuilder
    advance().code match {
      case TKN_ALL =>
        builder.setKind(AggExpr.Grouping.Kind.ALL).setDimension(ident())
      case TKN_TO =>
        val level = parseLabeledLevel()
        builder.setKind(AggExpr.Grouping.Kind.MAP)
          .setDimension(level.getDimension)
          .setLevel(level.getLevel)
        if (level.hasHierarchy) builder.setHierarchy(level.getHierarchy)
        if (level.hasLabel) builder.setLabel(level.getLabel)
      case TKN_SLIDE =>
        builder.setKind(AggExpr.Grouping.Kind.SLIDE).setMultiDimMap(ident())
      case _ =>
        // Stepping back one token makes the error point at the token that is not a grouping
        // keyword; the same step-back is used in the other token-reading methods below.
        pos -= 1
        fail()
    }
    builder.build
  }

  private def parseDice(): MeasureExpr = {
    val start = expect(TKN_DICE)
    val e = parseExpr()
    expect(TKN_BY)
    val dice = DiceExpr.newBuilder.setExpr(e).addDicer(parseExpr())
    if (is(TKN_AND) || is(TKN_OR)) {
      // The first separator fixes the mode, and a later different one throws; e.g. a and b or c
      // errors at or. With a single dicer isDisjunction is never set.
      val sep = la().code
      while (accept(sep))
        dice.addDicer(parseExpr())
      if (is(TKN_AND) || is(TKN_OR))
        throw new SemanticError("A dice cannot mix 'and' with 'or'", la())
      dice.setIsDisjunction(sep == TKN_OR)
    }
    MeasureExpr.newBuilder
      .setKind(MeasureExpr.Kind.DICE)
      .setDice(dice)
      .setRegion(region(start))
      .build
  }

  private def parseFilter(): MeasureExpr = {
    val start = expect(TKN_FILTER)
    val e = parseExpr()
    expect(TKN_BY)
    val filter = FilterExpr.newBuilder.setExpr(e).addComparison(parseComparison())
    if (is(TKN_AND) || is(TKN_OR)) {
      // Same rule as for dice: one separator throughout.
      val sep = la().code
      while (accept(sep))
        filter.addComparison(parseComparison())
      if (is(TKN_AND) || is(TKN_OR))
        throw new SemanticError("A filter cannot mix 'and' with 'or'", la())
      filter.setIsDisjunction(sep == TKN_OR)
    }
    MeasureExpr.newBuilder
      .setKind(MeasureExpr.Kind.FILTER)
      .setFilter(filter)
      .setRegion(region(start))
      .build
  }

  /** comparator operand, or the same in parentheses. ~ is the regular-expression match. */
  private def parseComparison(): Comparison = {
    // A parenthesis opens a nested comparison only when a comparator follows it; otherwise the
    // parenthesis belongs to the operand.
    if (is(TKN_LPAREN) && isComparator(la(1).code)) {
      advance()
      val c = parseComparison()
      expect(TKN_RPAREN)
      c
    } else {
      val op = advance().code match {
        case TKN_EQUAL => Comparison.Kind.EQUALS
        case TKN_NOT_EQUAL => Comparison.Kind.NOT_EQUALS
        case TKN_LESS => Comparison.Kind.LESS_THAN
        case TKN_GREATER => Comparison.Kind.GREATER_THAN
        case TKN_LESS_EQUAL => Comparison.Kind.LESS_OR_EQUALS
        case TKN_GREATER_EQUAL => Comparison.Kind.GREATER_OR_EQUALS
        case TKN_TILDE => Comparison.Kind.MATCH
        case _ =>
          pos -= 1
          fail()
      }
      // The operand is read at the difference level, so a following & or | ends the filter and
      // applies to the filter's result.
      Comparison.newBuilder.setOp(op).setExpr(parseDifference()).build
    }
  }

  private def isComparator(code: Int): Boolean =
    code match {
      case TKN_EQUAL | TKN_NOT_EQUAL | TKN_LESS | TKN_GREATER | TKN_LESS_EQUAL |
           TKN_GREATER_EQUAL | TKN_TILDE => true
      case _ => false
    }

  // LITERALS AND TYPES
  // -----------------------------------------------------------------------------

  /**
   * "{" "}" (no rows), "{" row {"," row} "}" with row = "(" [scalar {"," scalar}] ")", or
   * "{" column {"," column} "}" with column = "[" [scalar {"," scalar}] "]"; then ":" intersection
   * and, for a value literal, "=>" type (the value is the last entry of each row).
   */
  private def parseLiteral(): MeasureExpr = {
    val start = expect(TKN_LBRACE)
    var rows: java.util.List[java.util.List[CubiQLUtil.Scalar]] = null
    var cols: java.util.List[java.util.List[CubiQLUtil.Scalar]] = null
    if (is(TKN_LPAREN)) {
      rows = new java.util.ArrayList()
      do rows.add(parseScalars(TKN_LPAREN, TKN_RPAREN)) while (accept(TKN_COMMA))
    } else if (is(TKN_LBRACKET)) {
      cols = new java.util.ArrayList()
      do cols.add(parseScalars(TKN_LBRACKET, TKN_RBRACKET)) while (accept(TKN_COMMA))
    } else
      // {} gives an empty column list, so an empty literal takes the column path.
      cols = new java.util.ArrayList()
    expect(TKN_RBRACE)
    // Errors in the data are reported at the closing brace.
    val dataEnd = last
    expect(TKN_COLON)
    val sig = parseBaseSignature()
    val literal =
      // Only the row path passes the signature to the conversion; columns are converted on their
      // own and attached beside the signature.
      if (rows != null)
        check(CubiQLUtil.literalFromRows(rows, sig), dataEnd)
      else
        LiteralExpr.newBuilder
          .setKind(LiteralExpr.Kind.GENERAL)
          .setSignature(sig)
          .addAllColumn(check(CubiQLUtil.dataFromCols(cols), dataEnd))
          .build
    MeasureExpr.newBuilder
      .setKind(MeasureExpr.Kind.LITERAL)
      .setLiteral(literal)
      .setRegion(region(start))
      .build
  }

  private def parseScalars(open: Int, close: Int): java.util.List[CubiQLUtil.Scalar] = {
    expect(open)
    val scalars = new java.util.ArrayList[CubiQLUtil.Scalar]()
    if (!is(close)) {
      scalars.add(parseScalar())
      while (accept(TKN_COMMA))
        scalars.add(parseScalar())
    }
    expect(close)
    scalars
  }

  private def parseScalar(): CubiQLUtil.Scalar = {
    val t = advance()
    t.code match {
      case TKN_INT | TKN_FLOAT | TKN_DECIMAL => numberScalar(t)
      // A minus counts only right before a number; otherwise the step back leaves the error at the
      // minus.
      case TKN_SUBTRACT if Set(TKN_INT, TKN_FLOAT, TKN_DECIMAL).contains(la().code) =>
        negate(numberScalar(advance()))
      case TKN_STRING => CubiQLUtil.stringScalar(t.value.asInstanceOf[String])
      case TKN_BOOLEAN => CubiQLUtil.booleanScalar(t.value.asInstanceOf[java.lang.Boolean])
      case _ =>
        pos -= 1
        fail()
    }
  }

  /** intersection ["=>" value type]; "=>" is read as "=" followed by ">". */
  private def parseBaseSignature(): BaseSignature = {
    val builder = BaseSignature.newBuilder.setIntersection(parseInterTerm())
    if (is(TKN_EQUAL) && la(1).code == TKN_GREATER) {
      advance(); advance()
      builder.setType(parseValueType())
    }
    builder.build
  }

  /** After "name as": a type, or a signature "intersection [=> type]". */
  private def parseParamSignature(): BaseSignature =
    // Only { or interof starts a full signature. Anything else is a bare type with an empty
    // intersection, so in p as myinter the name myinter is read as a named type, not as an
    // intersection variable.
    if (is(TKN_LBRACE) || is(TKN_INTEROF))
      parseBaseSignature()
    else
      BaseSignature.newBuilder
        .setIntersection(Intersection.newBuilder)
        .setType(ValueType.newBuilder
          .setKind(ValueType.Kind.SINGLETON)
          .setType(parseType()))
        .build

  /** type, or "Set" "(" type ")" for a set of values. */
  private def parseValueType(): ValueType =
    // Set is an ordinary identifier: only Set followed by ( makes a set type, and a bare Set is a
    // named type.
    if (is(TKN_IDENT) && la().value == "Set" && la(1).code == TKN_LPAREN) {
      advance(); advance()
      val typ = parseType()
      expect(TKN_RPAREN)
      ValueType.newBuilder.setKind(ValueType.Kind.SET).setType(typ).build
    } else
      ValueType.newBuilder.setKind(ValueType.Kind.SINGLETON).setType(parseType()).build

  private def parseType(): Type = {
    val t = advance()
    val builder = Type.newBuilder
    t.code match {
      case TKN_STRING_TYP => builder.setKind(Type.Kind.STRING)
      case TKN_INT_TYP => builder.setKind(Type.Kind.INT)
      case TKN_FLOAT_TYP => builder.setKind(Type.Kind.FLOAT)
      case TKN_DECIMAL_TYP => builder.setKind(Type.Kind.DECIMAL)
      case TKN_BOOLEAN_TYP => builder.setKind(Type.Kind.BOOLEAN)
      // Any other identifier is taken as a named type.
      case TKN_IDENT => builder.setKind(Type.Kind.NAMED).setNamed(t.value.asInstanceOf[String])
      case _ =>
        pos -= 1
        fail()
    }
    builder.build
  }

  // INTERSECTIONS
  // -----------------------------------------------------------------------------

  /** Intersections joined with | (join), whose operands are joined with & (meet). */
  private def parseInter(): Intersection = {
    val inters = ArrayBuffer(parseInterMeet())
    while (accept(TKN_BAR))
      inters += parseInterMeet()
    // Unlike parseExpr, this calls buildLub, and parseInterMeet calls buildGlb, even for a single
    // operand.
    CubiQLUtil.buildLub(inters)
  }

  private def parseInterMeet(): Intersection = {
    val inters = ArrayBuffer(parseInterTerm())
    while (accept(TKN_AMP))
      inters += parseInterTerm()
    CubiQLUtil.buildGlb(inters)
  }

  /**
   * "{" [level {"," level}] "}" with level = [label ":"] dotted name; "interof" expression; a
   * variable name; or an intersection in parentheses.
   */
  private def parseInterTerm(): Intersection = {
    la().code match {
      case TKN_LBRACE =>
        advance()
        val builder = Intersection.newBuilder
        if (!is(TKN_RBRACE)) {
          builder.addQualifiedLevel(parseLabeledLevel())
          while (accept(TKN_COMMA))
            builder.addQualifiedLevel(parseLabeledLevel())
        }
        expect(TKN_RBRACE)
        builder.build
      case TKN_INTEROF =>
        advance()
        // The operand is read at the unary level with its postfixes, so interof x & {a} intersects
        // interof x with {a}.
        Intersection.newBuilder.setExpr(parseUnary()).build
      case TKN_IDENT =>
        // A bare identifier is an intersection variable; a dotted name is not read here.
        Intersection.newBuilder.setVariable(ident()).build
      case TKN_LPAREN =>
        advance()
        val inter = parseInter()
        expect(TKN_RPAREN)
        inter
      case _ =>
        fail()
    }
  }

  private def parseLabeledLevel(): QualifiedLevel =
    // A label needs an identifier directly followed by a colon, as in l:week.
    if (is(TKN_IDENT) && la(1).code == TKN_COLON) {
      val label = ident()
      advance()
      parseLevel().toBuilder.setLabel(label).build
    } else
      parseLevel()

  /** level, dimension.level or dimension.hierarchy.level */
  private def parseLevel(): QualifiedLevel = {
    val start = la()
    check(CubiQLUtil.dotListToLevel(state, parseDotted()), start)
  }

  private def parseDotted(): java.util.List[String] = {
    val idents = new java.util.ArrayList[String]()
    idents.add(ident())
    // A dot without a following identifier is left for the caller.
    while (is(TKN_DOT) && la(1).code == TKN_IDENT) {
      advance()
      idents.add(ident())
    }
    idents
  }

  // UPDATES
  // -----------------------------------------------------------------------------

  /**
   * "spread" expression "into" target ["via" transform {"then" transform}]
   * | "remove" [expression] "from" target,
   * with transform = ("even" | "ratio" | "replicate" | name) ["down" level {"," level}].
   */
  private def parseUpdate(): UpdateRequest = {
    val request = UpdateRequest.newBuilder
    val update = UpdateExpr.newBuilder
    advance().code match {
      case TKN_SPREAD =>
        request.setInput(parseExpr())
        expect(TKN_INTO)
        update.setKind(UpdateExpr.Kind.SPREAD).setTarget(parseTarget())
        // Transforms after via are chained with then and kept in order.
        if (accept(TKN_VIA)) {
          do update.addTransform(parseTransform()) while (accept(TKN_THEN))
        }
      case TKN_REMOVE =>
        // The input is optional: remove from x has none.
        if (!is(TKN_FROM))
          request.setInput(parseExpr())
        expect(TKN_FROM)
        update.setKind(UpdateExpr.Kind.REMOVE).setTarget(parseTarget())
      case _ =>
        pos -= 1
        fail()
    }
    request.setExpr(update).build
  }

  private def parseTarget(): UpdateExpr.Target = {
    val start = la()
    val idents = parseDotted()
    check(CubiQLUtil.dotListToTarget(region(start), state, idents), start)
  }

  private def parseTransform(): UpdateExpr.Transform = {
    val t = advance()
    val kind = t.code match {
      case TKN_EVEN => SpreadKind.Primitive.EVEN
      case TKN_RATIO => SpreadKind.Primitive.RATIO
      case TKN_REPLICATE => SpreadKind.Primitive.REPLICATE
      case TKN_IDENT =>
        val name = t.value.asInstanceOf[String]
        // Keywords are case-sensitive, so Even arrives as an identifier, and upper-casing maps it
        // to EVEN. valueOf's IllegalArgumentException for an unknown name becomes a SemanticError
        // at this token.
        try SpreadKind.Primitive.valueOf(name.toUpperCase)
        catch {
          case _: IllegalArgumentException =>
            throw new SemanticError("Unknown spread kind " + name, t)
        }
      case _ =>
        pos -= 1
        fail()
    }
    val transform = UpdateExpr.Transform.newBuilder
      .setSpread(SpreadKind.newBuilder.setPrimitive(kind))
    // down takes one or more comma-separated levels, each of which may be labeled.
    if (accept(TKN_DOWN)) {
      do transform.addDistribution(parseLabeledLevel()) while (accept(TKN_COMMA))
    }
    transform.build
  }
}
