/*
 * Runs the generated Bison parsers for CubiQL and the measure language over JFlex lexers and turns
 * each outcome into a ParseResult. Each parse function creates a fresh StringReader and a mutable
 * error set, passes the set to a BisonLexer adapter that records yyerror messages, calls parse(),
 * and then reads the parser's getters. Any collected error produces a Failure even if the parser
 * also built a result, and an IOException is added to the same set. The helpers at the end unwrap
 * a successful expression parse or throw, and re-parse raw expressions that carry a string.
 */
package com.dalbelix.bloxweb.measure.parser

import scala.collection.JavaConversions._
import scala.collection.mutable.StringBuilder
import java.io.StringReader
import com.google.common.base.Joiner

import com.dalbelix.bloxweb.measure._
import com.dalbelix.bloxweb.measure.QueryUtils._
import MeasureProtocol.UpdateRequest
import MeasureProtocol.MeasureExpr
import MeasureProtocol.Intersection
import MeasureCommon.Location

import scala.collection.mutable

object ParseUtil {

  // Adapts a JFlex lexer to the lexer interface of a Bison parser,
  // remembering the last symbol and collecting errors.
  private trait BisonLexer {
    
    val errors : mutable.Set[String]
    val lexer : JFlexLexer
    val eof : Int

    /**
     * yylex sets this field and getLVal, the position getters and yyerror read it, so they always
     * describe the most recently lexed token; it is reset to None at end of input, and the
     * positions then fall back to noLocation.
     */
    private var lastSym : Option[Symbol] = None

    def getLVal : AnyRef = {
      // Returns null rather than an Option when there is no token yet, after end of input, or when
      // the symbol has no value.
      lastSym.flatMap(_.optVal).orNull
    }

    def yylex : Int = {
      // A null symbol from the JFlex lexer marks end of input and is reported to the parser as the
      // eof token code.
      lexer.yylex() match {
        case null => {
          lastSym = None
          eof
        }
        case s @ _ => {
          lastSym = Some(s)
          s.token
        }
      }
    }

    /**
     * Row 0, column 0 is returned by getStartPos and getEndPos when no current symbol exists.
     */
    val noLocation : Location = Location.newBuilder.setColumn(0).setRow(0).build

    def getStartPos : Location = {
      lastSym match {
        case Some(sym) => sym.getStartLoc
        case None      => noLocation
      }
    }

    def getEndPos : Location = {
      lastSym match {
        case Some(sym) => sym.getEndLoc
        case None      => noLocation
      }
    }

    def yyerror(s : String) {
      val sb = new StringBuilder()
      sb ++= s
      // Adds the current token to the message when there is one; because errors is a set, repeated
      // identical messages are kept once.
      lastSym.foreach(x => sb ++= " for token " ++= x.toString)
      errors.add(sb.toString)
    }

  }

  private def getCubiQLLexer(
      reader : java.io.StringReader,
      errs : mutable.Set[String]) : CubiQLParser.Lexer = {

    val cubiqlLexer = new CubiQLLexer(reader)
    // The generated Lexer's yyerror with a location drops that location and delegates to the
    // trait's one-argument version, so errors record the token but not the parser's location.
    new CubiQLParser.Lexer with BisonLexer {
      val errors = errs
      val lexer = cubiqlLexer
      val eof = CubiQLParser.Lexer.TKN_EOF

      def yyerror(loc : CubiQLParser.Location, s : String) {
        yyerror(s)
      }
    }
  }

  private def getMeasureLexer(
      reader : java.io.StringReader,
      errs : mutable.Set[String]) : MeasureParser.Lexer = {

    val measureLexer = new MeasureLexer(reader)
    new MeasureParser.Lexer with BisonLexer {
      val errors = errs
      val lexer = measureLexer
      val eof = MeasureParser.Lexer.TKN_EOF

      def yyerror(loc : MeasureParser.Location, s : String) {
        yyerror(s)
      }
    }
  }

  /**
   * Failure carries every message collected during the parse, or one fixed message when the parser
   * produced nothing of the expected kind.
   */
  sealed abstract class ParseResult[T]
  case class Success[T](result : T) extends ParseResult[T]
  case class Failure[T](errors : Set[String]) extends ParseResult[T]

  def parseCubiQLQueryExpr(text : String)
      (implicit state : IdentState)
      : ParseResult[MeasureExpr] = {

    val reader = new StringReader(text)
    // This set is shared with the lexer adapter, so messages reported while parse() runs end up
    // here.
    val errors = mutable.LinkedHashSet[String]()

    val parser = new com.dalbelix.bloxweb.measure.parser.CubiQLParser(
      getCubiQLLexer(reader, errors), state)

    try {
      parser.parse()

      val expr = parser.getMeasureExpr()

      val result : ParseResult[MeasureExpr] =
        // Three outcomes: no errors and an expression gives Success; no errors but a null
        // expression gives the fixed message; otherwise the collected errors.
        if(errors.isEmpty && expr != null)
          Success(expr)
        else if(errors.isEmpty && expr == null)
          Failure(Set("Text was not a measure expression."))
        else
          Failure(errors.toSet)

      result
    }
    catch {
      case e : java.io.IOException =>
        errors.add(e.getLocalizedMessage)
        Failure(errors.toSet)
    }
  }

  def parseCubiQLUpdate(text : String)
      (implicit state : IdentState) :
      ParseResult[Seq[UpdateRequest]] = {

    val reader = new StringReader(text)
    val errors = mutable.LinkedHashSet[String]()

    val parser = new com.dalbelix.bloxweb.measure.parser.CubiQLParser(
      getCubiQLLexer(reader, errors), state)

    try {
      parser.parse()

      val upds = parser.getUpdates()

      val result : ParseResult[Seq[UpdateRequest]] =
        if(!errors.isEmpty)
          Failure(errors.toSet)
        else if (upds != null)
          // asScalaBuffer wraps the Java list returned by getUpdates as a Scala Seq.
          Success(asScalaBuffer(upds))
        else
          Failure(Set("Text was not an update."))

      result
    }
    catch {
      case e : java.io.IOException =>
        errors.add(e.getLocalizedMessage)
        Failure(errors.toSet)
    }
  }

  def parseCubiQLExprOrUpdate(text : String)
      (implicit state : IdentState) :
      ParseResult[Either[MeasureExpr, Seq[UpdateRequest]]] = {

    val reader = new StringReader(text)
    val errors = mutable.LinkedHashSet[String]()

    val parser = new com.dalbelix.bloxweb.measure.parser.CubiQLParser(
      getCubiQLLexer(reader, errors), state)

    try {
      parser.parse()

      val expr = parser.getMeasureExpr()
      // Both getters are read; when both return non-null the expression wins, because it is
      // checked before the updates.
      val upds = parser.getUpdates()

      val result : ParseResult[Either[MeasureExpr, Seq[UpdateRequest]]] =
        if(!errors.isEmpty)
          Failure(errors.toSet)
        else if (expr != null)
          Success(Left(expr))
        else if (upds != null)
          Success(Right(asScalaBuffer(upds)))
        else
          Failure(Set("Text was not a query or an update."))

      result
    }
    catch {
      case e : java.io.IOException =>
        errors.add(e.getLocalizedMessage)
        Failure(errors.toSet)
    }
  }

  def parseCubiQLIntersection(text : String)
      (implicit state : IdentState)
      : ParseResult[Intersection] = {

    // The fixed prefix is lexed ahead of the caller's text, so it is part of the input the parser
    // sees.
    val reader = new StringReader("$$parse-intersection$$ " + text)
    val errors = mutable.LinkedHashSet[String]()

    val parser = new com.dalbelix.bloxweb.measure.parser.CubiQLParser(
      getCubiQLLexer(reader, errors), state)

    try {
      parser.parse()

      val inter = parser.getIntersection()

      val result : ParseResult[Intersection] =
        if(errors.isEmpty && inter != null)
          Success(inter)
        else if(errors.isEmpty && inter == null)
          Failure(Set("Text was not an intersection"))
        else
          Failure(errors.toSet)

      result
    }
    catch {
      case e : java.io.IOException =>
        errors.add(e.getLocalizedMessage)
        Failure(errors.toSet)
    }
  }

  /**
   * Unlike the CubiQL functions this needs no IdentState, and getRules is converted without a null
   * check once no errors were reported.
   */
  def parseMeasure(text : String)
      : ParseResult[List[MeasureLanguage.Rule]] = {

    val reader = new StringReader(text)
    val errors = mutable.LinkedHashSet[String]()

    val parser = new com.dalbelix.bloxweb.measure.parser.MeasureParser(
      getMeasureLexer(reader, errors))

    try {
      parser.parse()

      val result : ParseResult[List[MeasureLanguage.Rule]] =
        if(!errors.isEmpty)
          Failure(errors.toSet)
        else
          Success(asScalaBuffer(parser.getRules).toList)

      result
    }
    catch {
      case e : java.io.IOException =>
        errors.add(e.getLocalizedMessage)
        Failure(errors.toSet)
    }
  }


  def parseExprString(exprString : String, errMsg : String)
        (implicit state : IdentState) : MeasureProtocol.MeasureExpr = {
    // Error messages are joined one per line.
    val joiner = Joiner.on('\n')
    parseCubiQLQueryExpr(exprString) match {
      case Success(expr) => expr
      case Failure(errors) =>
        // For example, errMsg "Bad expression", text "x +" and errors {e1, e2} give "Bad
        // expression: x +\n e1\ne2".
        throwExceptionResponse(errMsg + ": " + exprString + "\n " + 
                          joiner.join(errors))
    }
  }

  def refineExprStringOrRaw(
      strOrRaw : Either[String, MeasureProtocol.MeasureExpr], 
      errMsg : String)(implicit state : IdentState) :
      MeasureProtocol.MeasureExpr = {
    strOrRaw match {
      case Left(text) => parseExprString(text, errMsg)
      case Right(raw) => refineExprRaw(raw, errMsg)
    }
  }

  def refineExprRaw(raw : MeasureProtocol.MeasureExpr, errMsg : String)
        (implicit state : IdentState) : MeasureProtocol.MeasureExpr = {
    // A raw expression with a string is parsed from that string; otherwise it is returned
    // unchanged.
    if (raw.hasStr()) {
      val parsed = parseExprString(raw.getStr(), errMsg)
      // The raw expression's annotations are appended to those the parsed expression already has.
      parsed.toBuilder.addAllAnnotation(raw.getAnnotationList).build
    }
    else {
      raw
    }
  }

}
