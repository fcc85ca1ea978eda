/*
 * Reads a program of rules from a token stream and builds Rule, Formula, Equation, Expr and Guard
 * values through their builders. readToken wraps each code, value and span from the Bison-style
 * Lexer in a Tok, and the cursor helpers inherited from ParserBase (is, accept, expect, advance,
 * la, last, pos) walk those tokens. Control descends from parse through rules, formulas and
 * equations to sums, products and primaries, with guards read by a separate chain that backtracks
 * among comparison, relation and parenthesised forms. Arithmetic operators become named function
 * calls built by MeasureUtil, and region spans each node from its first token to the last one
 * consumed. A SyntaxError anywhere unwinds to parse, which reports it once and keeps the rules
 * already read.
 */
package com.dalbelix.bloxweb.measure.parser

import java.util.Optional

import com.dalbelix.bloxweb.measure.MeasureCommon
import com.dalbelix.bloxweb.measure.MeasureLanguage._
import com.dalbelix.common.Tuples

import scala.collection.JavaConversions._
import scala.collection.mutable.ArrayBuffer

object MeasureParser {

  /** What the parser needs from its lexer, in the shape of a Bison Java parser. */
  trait Lexer {
    /**
     * readToken calls yylex before this and the two position getters, so all three must describe
     * the token yylex just returned.
     */
    def getLVal: AnyRef
    def yylex: Int
    def getStartPos: MeasureCommon.Location
    def getEndPos: MeasureCommon.Location
    /**
     * parse calls this at most once per run, with the span of the token where parsing stopped.
     */
    def yyerror(loc: Location, msg: String): Unit
  }

  object Lexer {
    /**
     * Passed to ParserBase as the end code; parse keeps reading rules until the current token has
     * this code.
     */
    final val TKN_EOF = 0
    /**
     * MeasureLexer imports these constants for the tokens it builds, so changing a value changes
     * both sides together.
     */
    final val TKN_DOUBLE_ANGLE_LT = 258
    final val TKN_DOUBLE_ANGLE_RT = 259
    final val TKN_ARROW_LEFT = 260
    final val TKN_AND = 261
    final val TKN_OR = 262
    final val TKN_BAR = 263
    final val TKN_AMPERSAND = 264
    final val TKN_LPAREN = 265
    final val TKN_RPAREN = 266
    final val TKN_LBRACK = 267
    final val TKN_RBRACK = 268
    final val TKN_LCURLY = 269
    final val TKN_RCURLY = 270
    final val TKN_MINUS = 271
    final val TKN_PERCENT = 272
    final val TKN_DOT = 273
    final val TKN_COMMA = 274
    final val TKN_SEMICOLON = 275
    final val TKN_COLON = 276
    final val TKN_SLASH = 277
    final val TKN_PLUS = 278
    final val TKN_STAR = 279
    final val TKN_FUN = 280
    final val TKN_WHERE = 281
    final val TKN_OUR_IF = 282
    final val TKN_WHEN = 283
    final val TKN_QUESTION = 284
    final val TKN_OUR_THEN = 285
    final val TKN_LET = 286
    final val TKN_ARROW_RIGHT = 287
    final val TKN_NOT = 288
    final val TKN_TILDE = 289
    final val TKN_BANG = 290
    final val TKN_EXISTS = 291
    final val TKN_OUR_IN = 292
    final val TKN_AT = 293
    final val TKN_CARET = 294
    final val TKN_RULE = 295
    final val TKN_FORMULA = 296
    final val TKN_EQ = 297
    final val TKN_NE = 298
    final val TKN_GT = 299
    final val TKN_LT = 300
    final val TKN_GE = 301
    final val TKN_LE = 302
    final val TKN_STRING = 303
    final val TKN_INT = 304
    final val TKN_FLOAT = 305
    final val TKN_DECIMAL = 306
    final val TKN_BOOLEAN = 307
    final val TKN_IDENT = 308
  }

  /** A source span: from the beginning of one token to the end of another. */
  class Location(val begin: MeasureCommon.Location, val end: MeasureCommon.Location)
}

/**
 * Recursive-descent parser of the rule language:
 *
 *   program  = {rule}
 *   rule     = "rule" [name] "{" {formula} "}"
 *   formula  = "formula" [name] "{" {equation} "}"
 *   equation = expr ("=" | "<-") expr "."
 *   expr     = sum [("where" | "when") guard]
 *   sum      = product {("+" | "-") product}          (functions add, subtract)
 *   product  = unary {("*" | "/" | "%") unary}        (multiply, divide, mod)
 *   unary    = "-" unary | primary                    (a negative constant, else negate)
 *   primary  = constant | name "^" name (P2P) | name ["@" stage] {"[" args "]"} ["(" args ")"]
 *            | "<<" expr ">>" | "<" sum ">" (group) | "(" expr {"," expr} ")" (tuple)
 *   guard    = conj {("or" | "|") conj}
 *   conj     = neg {("and" | "&") neg}
 *   neg      = ("not" | "!") neg | "exists" sum | comparison | relation | "(" guard ")"
 *   relation = name ["@" stage] {"[" args "]"} "(" args ")"
 *
 * A name without stage or arguments is a variable. parse() stops at the first error, which goes to
 * the lexer's yyerror, and then returns false; getRules() holds the rules read.
 */
class MeasureParser(yylexer: MeasureParser.Lexer)
    extends ParserBase[MeasureParser.Location](MeasureParser.Lexer.TKN_EOF, MeasureParser.Lexer.TKN_IDENT) {

  import MeasureParser._
  import MeasureParser.Lexer._

  /**
   * Appended in source order by parse and never cleared, so rules parsed before an error stay
   * here, and a second parse call adds to the same list.
   */
  private val rules = new java.util.ArrayList[Rule]()

  def getRules(): java.util.List[Rule] = rules

  /**
   * Each loop pass either consumes a whole rule or throws, because parseRule starts with
   * expect(TKN_RULE); any other leading token ends the run with false.
   */
  def parse(): Boolean = {
    try {
      while (!is(TKN_EOF))
        rules.add(parseRule())
      true
    } catch {
      case e: SyntaxError =>
        // The failing token's span and a message built from it go to the lexer, and the exception
        // stops here.
        yylexer.yyerror(e.tok.loc, syntaxErrorMessage(e.tok))
        false
    }
  }

  // TOKENS
  // -----------------------------------------------------------------------------

  protected def readToken(): Tok = {
    // yylex must come first: getLVal, getStartPos and getEndPos are read afterwards so they belong
    // to this token.
    val code = yylexer.yylex
    Tok(code, yylexer.getLVal, new Location(yylexer.getStartPos, yylexer.getEndPos))
  }

  /**
   * Gives ParserBase the end position of a span, since its type parameter is this Location.
   */
  protected def endOf(loc: Location): MeasureCommon.Location = loc.end

  /**
   * Spans from the start token's beginning to the last consumed token's end, so callers build
   * regions after consuming closing tokens; for a rule this includes the final "}".
   */
  private def region(start: Tok) = MeasureUtil.region(start.loc, last.loc)

  // RULES
  // -----------------------------------------------------------------------------

  private def parseRule(): Rule = {
    // The name is optional and is read only when an identifier follows "rule".
    val start = expect(TKN_RULE)
    val builder = Rule.newBuilder
    if (is(TKN_IDENT)) builder.setName(ident())
    expect(TKN_LCURLY)
    // At end of input without "}", parseFormula's expect(TKN_FORMULA) throws, so an unclosed rule
    // is an error.
    while (!is(TKN_RCURLY))
      builder.addFormula(parseFormula())
    expect(TKN_RCURLY)
    builder.setRegion(region(start)).build
  }

  private def parseFormula(): Formula = {
    val start = expect(TKN_FORMULA)
    val builder = Formula.newBuilder
    if (is(TKN_IDENT)) builder.setName(ident())
    expect(TKN_LCURLY)
    while (!is(TKN_RCURLY))
      builder.addEquation(parseEquation())
    expect(TKN_RCURLY)
    builder.setRegion(region(start)).build
  }

  private def parseEquation(): Equation = {
    val start = la()
    val left = parseExpr()
    // accept consumes "=" if present; otherwise "<-" is required. Both forms build the same
    // Equation, and which one was written is not recorded.
    if (!accept(TKN_EQ)) expect(TKN_ARROW_LEFT)
    val right = parseExpr()
    expect(TKN_DOT)
    Equation.newBuilder.setLeft(left).setRight(right).setRegion(region(start)).build
  }

  // EXPRESSIONS
  // -----------------------------------------------------------------------------

  private def parseExpr(): Expr = {
    val start = la()
    val e = parseSum()
    // "where" and "when" are interchangeable; the guard applies to the whole sum, so "a + b where
    // c > 0" guards add(a, b).
    if (accept(TKN_WHERE) || accept(TKN_WHEN)) {
      val guard = parseGuard()
      Expr.newBuilder
        .setKind(Expr.Kind.GUARDED)
        .setGuarded(GuardedExpr.newBuilder.setExpr(e).setGuard(guard))
        .setRegion(region(start))
        .build
    } else
      e
  }

  /**
   * Left-associative: "a - b + c" becomes add(subtract(a, b), c), and each new node's span runs
   * from the start of the whole sum.
   */
  private def parseSum(): Expr = {
    val start = la()
    var left = parseProduct()
    while (is(TKN_PLUS) || is(TKN_MINUS)) {
      // advance consumes the operator before the right operand is read.
      val name = if (advance().code == TKN_PLUS) "add" else "subtract"
      val right = parseProduct()
      left = MeasureUtil.binaryFunExpr(name, left, right, start.loc, last.loc)
    }
    left
  }

  /**
   * Binds tighter than sums because parseSum reads its operands here; "a + b * c" becomes add(a,
   * multiply(b, c)).
   */
  private def parseProduct(): Expr = {
    val start = la()
    var left = parseUnary()
    while (is(TKN_STAR) || is(TKN_SLASH) || is(TKN_PERCENT)) {
      val name = advance().code match {
        case TKN_STAR => "multiply"
        case TKN_SLASH => "divide"
        // Only "%" reaches this default, since the loop condition admits just the three operators.
        case _ => "mod"
      }
      val right = parseUnary()
      left = MeasureUtil.binaryFunExpr(name, left, right, start.loc, last.loc)
    }
    left
  }

  /**
   * A minus before a numeric constant is folded by MeasureUtil.negate, so "-3" stays a constant,
   * while "-x" becomes negate(x). Being recursive, "--3" passes the folded constant to negate
   * again, and since unary sits below product, "-a * b" is multiply(negate(a), b).
   */
  private def parseUnary(): Expr = {
    val start = la()
    if (accept(TKN_MINUS)) {
      val e = parseUnary()
      if (e.getKind == Expr.Kind.CONSTANT &&
          Set(ConstantExpr.Kind.INT, ConstantExpr.Kind.FLOAT, ConstantExpr.Kind.DECIMAL)
            .contains(e.getConstant.getKind))
        MeasureUtil.negate(e, start.loc, last.loc)
      else
        MeasureUtil.unaryFunExpr("negate", e, start.loc, last.loc)
    } else
      parsePrimary()
  }

  /**
   * The kind is set before set fills the value; for a one-token constant the region is that token
   * alone.
   */
  private def constant(kind: ConstantExpr.Kind, start: Tok)(
      set: ConstantExpr.Builder => ConstantExpr.Builder): Expr =
    Expr.newBuilder
      .setKind(Expr.Kind.CONSTANT)
      .setConstant(set(ConstantExpr.newBuilder.setKind(kind)))
      .setRegion(region(start))
      .build

  /**
   * Consumes one token first and branches on its code; the casts rely on MeasureLexer's values:
   * Long for INT, Double for FLOAT, String for DECIMAL and STRING, Boolean for BOOLEAN.
   */
  private def parsePrimary(): Expr = {
    val start = advance()
    start.code match {
      case TKN_INT =>
        constant(ConstantExpr.Kind.INT, start)(
          _.setIntConstant(start.value.asInstanceOf[java.lang.Long]))
      case TKN_FLOAT =>
        constant(ConstantExpr.Kind.FLOAT, start)(
          _.setFloatConstant(start.value.asInstanceOf[java.lang.Double]))
      case TKN_DECIMAL =>
        // Decimal constants travel scaled by 1000.
        val scaled = new java.math.BigDecimal(start.value.asInstanceOf[String])
          .movePointRight(3).setScale(0, java.math.RoundingMode.HALF_EVEN).longValueExact
        // For example "1.2345" moves to 1234.5 and rounds half-even to 1234, while "0.0015" moves
        // to 1.5 and rounds to 2. A result beyond the long range makes longValueExact throw
        // ArithmeticException, which parse does not catch.
        constant(ConstantExpr.Kind.DECIMAL, start)(_.setDecimalConstant(scaled))
      case TKN_STRING =>
        constant(ConstantExpr.Kind.STRING, start)(
          _.setStringConstant(start.value.asInstanceOf[String]))
      case TKN_BOOLEAN =>
        constant(ConstantExpr.Kind.BOOLEAN, start)(
          _.setBooleanConstant(start.value.asInstanceOf[java.lang.Boolean]))
      case TKN_IDENT =>
        val name = start.value.asInstanceOf[String]
        // "name ^ name" takes exactly one identifier after the caret; no stage or argument list
        // follows it.
        if (accept(TKN_CARET)) {
          val arg = ident()
          Expr.newBuilder
            .setKind(Expr.Kind.P2P)
            .setP2P(P2PExpr.newBuilder.setName(name).setArg(arg))
            .setRegion(region(start))
            .build
        } else {
          // Order is fixed: optional "@stage", any number of bracket lists, then at most one
          // parenthesised list; "f@s[x][y](z)" has stage s and three lists.
          val stage = if (accept(TKN_AT)) Optional.of(ident()) else Optional.empty[String]
          val argLists = new java.util.ArrayList[FunctionExpr.Arguments]()
          while (is(TKN_LBRACK))
            argLists.add(parseArgs(TKN_LBRACK, TKN_RBRACK))
          if (is(TKN_LPAREN))
            argLists.add(parseArgs(TKN_LPAREN, TKN_RPAREN))
          val stagedName = Tuples.create[String, Optional[String]](name, stage)
          // A bare name is a variable; "f@s" alone is an empty function call; one list of either
          // bracket kind gives an n-ary call with its arguments.
          if (argLists.isEmpty && !stage.isPresent)
            Expr.newBuilder
              .setKind(Expr.Kind.VARIABLE)
              .setVariable(VariableExpr.newBuilder.setVariable(name))
              .setRegion(region(start))
              .build
          else if (argLists.isEmpty)
            MeasureUtil.emptyFunExpr(stagedName, new Location(start.loc.begin, last.loc.end))
          else if (argLists.size == 1)
            MeasureUtil.naryFunExpr(stagedName, argLists.get(0).getArgList, start.loc, last.loc)
          else {
            // multiArgFunExpr receives only the bare name, so the stage is added afterwards by
            // rebuilding the function part.
            val e = MeasureUtil.multiArgFunExpr(name, argLists, start.loc, last.loc)
            if (stage.isPresent)
              e.toBuilder.setFunction(e.getFunction.toBuilder.setStage(stage.get)).build
            else
              e
          }
        }
      case TKN_DOUBLE_ANGLE_LT =>
        val e = parseExpr()
        expect(TKN_DOUBLE_ANGLE_RT)
        group(e, start)
      // Only a sum is read, so the first ">" closes the group; a guarded expression needs "<<" and
      // ">>". Both forms build the same GROUP node.
      case TKN_LT =>
        val e = parseSum()
        expect(TKN_GT)
        group(e, start)
      case TKN_LPAREN =>
        val exprs = ArrayBuffer(parseExpr())
        while (accept(TKN_COMMA))
          exprs += parseExpr()
        expect(TKN_RPAREN)
        // A single parenthesised expression is returned as is, without a GROUP node and with its
        // inner span; "(a)" equals "a", while "(a, b)" is a TUPLE.
        if (exprs.size == 1)
          exprs.head
        else
          Expr.newBuilder
            .setKind(Expr.Kind.TUPLE)
            .setTuple(TupleExpr.newBuilder.addAllExpr(exprs))
            .setRegion(region(start))
            .build
      case _ =>
        // Steps back over the token advance consumed, so fail sees the unexpected token as the
        // current one.
        pos -= 1
        fail()
    }
  }

  private def group(e: Expr, start: Tok): Expr =
    Expr.newBuilder
      .setKind(Expr.Kind.GROUP)
      .setGroup(GroupExpr.newBuilder.setExpr(e))
      .setRegion(region(start))
      .build

  /**
   * An empty list such as "()" or "[]" is allowed; a trailing comma is not, because a comma must
   * be followed by an expression.
   */
  private def parseArgs(open: Int, close: Int): FunctionExpr.Arguments = {
    expect(open)
    val builder = FunctionExpr.Arguments.newBuilder
    if (!is(close)) {
      builder.addArg(parseExpr())
      while (accept(TKN_COMMA))
        builder.addArg(parseExpr())
    }
    expect(close)
    builder.build
  }

  // GUARDS
  // -----------------------------------------------------------------------------

  private def parseGuard(): Guard = {
    val start = la()
    val first = parseConjunction()
    if (!is(TKN_OR) && !is(TKN_BAR))
      first
    else {
      val guards = ArrayBuffer(first)
      while (accept(TKN_OR) || accept(TKN_BAR))
        guards += parseConjunction()
      Guard.newBuilder
        .setKind(Guard.Kind.DISJUNCTION)
        .setDisjunction(GuardList.newBuilder.addAllGuard(guards))
        .setRegion(region(start))
        .build
    }
  }

  /**
   * Mirrors parseGuard one level down: a lone negation is returned as is, several become one flat
   * CONJUNCTION.
   */
  private def parseConjunction(): Guard = {
    val start = la()
    val first = parseNegation()
    if (!is(TKN_AND) && !is(TKN_AMPERSAND))
      first
    else {
      val guards = ArrayBuffer(first)
      while (accept(TKN_AND) || accept(TKN_AMPERSAND))
        guards += parseNegation()
      Guard.newBuilder
        .setKind(Guard.Kind.CONJUNCTION)
        .setConjunction(GuardList.newBuilder.addAllGuard(guards))
        .setRegion(region(start))
        .build
    }
  }

  /**
   * "not" and "!" nest recursively; "exists" takes a sum, not a guard.
   */
  private def parseNegation(): Guard = {
    val start = la()
    if (accept(TKN_NOT) || accept(TKN_BANG)) {
      val g = parseNegation()
      Guard.newBuilder
        .setKind(Guard.Kind.NEGATION)
        .setNegation(NegationGuard.newBuilder.setGuard(g))
        .setRegion(region(start))
        .build
    } else if (accept(TKN_EXISTS)) {
      val e = parseSum()
      Guard.newBuilder
        .setKind(Guard.Kind.EXISTS)
        .setExists(ExistsGuard.newBuilder.setExpr(e))
        .setRegion(region(start))
        .build
    } else {
      // Forms are tried in order: "r(x)" fails as a comparison, since no operator follows the
      // call, then parses as a relation; "(x > 1)" fails as a comparison and as a relation, then
      // parses as a bracketed guard, while "(a + b) > c" succeeds as a comparison.
      val errorPos = pos
      attempt(parseComparison())
        .orElse(attempt(parseRelation()))
        .orElse(attempt {
          expect(TKN_LPAREN)
          val g = parseGuard()
          expect(TKN_RPAREN)
          g
        })
        .getOrElse {
          // Report the comparison's error.
          pos = errorPos
          // parseComparison runs again from the saved position outside attempt, so its SyntaxError
          // reaches parse.
          parseComparison()
        }
    }
  }

  private def parseComparison(): Guard = {
    val start = la()
    val left = parseSum()
    // Exactly one operator is read between two sums; "=" here means EQUALS.
    val op = advance().code match {
      case TKN_EQ => CompGuard.Op.EQUALS
      case TKN_NE => CompGuard.Op.NOT_EQUALS
      case TKN_LT => CompGuard.Op.LESS_THAN
      case TKN_GT => CompGuard.Op.GREATER_THAN
      case TKN_LE => CompGuard.Op.LESS_OR_EQUALS
      case TKN_GE => CompGuard.Op.GREATER_OR_EQUALS
      case _ =>
        // Same step back as in parsePrimary, so the error names the token that should have been an
        // operator.
        pos -= 1
        fail()
    }
    val right = parseSum()
    Guard.newBuilder
      .setKind(Guard.Kind.COMPARISON)
      .setComparison(CompGuard.newBuilder.setLeft(left).setOp(op).setRight(right))
      .setRegion(region(start))
      .build
  }

  /**
   * Like the call form in parsePrimary, but the parenthesised list is required, every list is kept
   * in order, and the stage is set directly.
   */
  private def parseRelation(): Guard = {
    val start = la()
    val relation = FunctionExpr.newBuilder.setName(ident())
    if (accept(TKN_AT)) relation.setStage(ident())
    while (is(TKN_LBRACK))
      relation.addArgs(parseArgs(TKN_LBRACK, TKN_RBRACK))
    relation.addArgs(parseArgs(TKN_LPAREN, TKN_RPAREN))
    Guard.newBuilder
      .setKind(Guard.Kind.RELATION)
      .setRelation(relation)
      .setRegion(region(start))
      .build
  }
}
