/*
 * QueryRequest turns a set of surface measure expressions into one tabular report. Construction
 * does the preparation: it converts each expression to core form, checks that they all share one
 * intersection, and prepends one key column per requested key. process then adds LogiQL
 * declarations and rules that fill a column predicate per expression. queryCommands emits one
 * predicate query per expression in the same order, and buildResponse consumes that many responses
 * to assemble a Report. Column predicates either reuse the expressions' own predicates (the
 * single-level primitive case) or hang every column off a per-report row entity keyed by the
 * intersection tuple.
 */
package com.dalbelix.bloxweb.measure

import com.dalbelix.ast.{Name}
import com.dalbelix.ast.logiql.{Type, Term, Predicate, Delta, DerivationType, Formula, Clause}
import com.dalbelix.connect.BloxCommand.{Command, QueryPredicate, CommandResponse}
import com.dalbelix.connect.{BloxCommand, Conversions}
import com.dalbelix.bloxweb.measure.semantic.{Model, Signature}
import com.dalbelix.bloxweb.measure.cubiql.{Surface, Core, CoreConversion, LogiQLConversion, Constant, BoolConstant, IntConstant, FloatConstant, DecimalConstant, StringConstant, Helper, Annotations, CoreAnalysis, CodeGen}
import com.dalbelix.bloxweb.measure.cubiql.Core.{Param}

import com.dalbelix.common.logging.Logger

import scala.collection.JavaConversions._
import scala.collection.mutable

class QueryRequest(optName: Option[Name],
                   rowNumbers: Boolean,
                   keys: Seq[(Surface.QualifiedLevel, Name)],
                   surfaceExprs: Seq[Surface.Expr],
                   defaultValues: Boolean = false,
                   binaryDecimal: Boolean = false)
                  (implicit stab: SymbolTable,
                   logger: Logger)
  extends Request
{
  import CoreAnalysis._
  import Clause.{PredDecl, TypeDecl, Comment}
  import MeasureProtocol.{Response, Report, Column, BoolColumn, IntColumn, FloatColumn, StringColumn, DecimalColumn}
  import Names._
  import QueryUtils._

  /**
   * Conversion happens once, at construction; every later member works on these core expressions,
   * never on surfaceExprs.
   */
  private val baseExprs =
    ProblemResult.map(surfaceExprs, CoreConversion.convert(_: Surface.Expr)).force

  logMessageAtLevel(LogLevel.Debug2, "QueryRequest expressions", baseExprs.mkString("\n\n"))

  /**
   * Grouping ignores hierarchies, so expressions at the same levels through different hierarchies
   * share a group. An empty surfaceExprs gives zero groups and is rejected like a mismatch, with a
   * message that lists no groups.
   */
  private val reportPoint = {
    // Check that all expressions have the same intersection
    val intersectionExprs = baseExprs.groupBy(_.sig.point.forgetHierarchies)
    if(intersectionExprs.size != 1)
    {
      val message =
        new mutable.StringBuilder() ++=
          "All expressions in a single QueryRequest must have the same" +
          " intersection.\n\n"

      // For example, two expressions at {sku, week} and one at {store} give two groups; each group
      // is listed with its expressions before the request is rejected.
      for((point, exprs) <- intersectionExprs)
      {
        message ++= "Expressions at intersection "
        message ++= point.intersection.toString
        message ++= ": \n"
        message ++= exprs.mkString("\n")
        message ++= "\n\n"
      }

      throwExceptionResponse(message.toString)
    }
    
    // Reached only with exactly one group, so this is the hierarchy-free point common to all base
    // expressions.
    intersectionExprs.keys.head
  }

  /**
   * When true, columns are read from the expressions' own predicates, or from _mat copies of
   * inlined ones, and no row entity is built. All four conditions must hold; a single
   * non-primitive scalar type, or an unrequested default value, forces the row-entity layout.
   */
  private val trivalReport = {
    // single level
    reportPoint.levels.size == 1 &&
    // and all expressions have primitive types
    ! baseExprs.exists(_.sig.scalarType.exists(!_.isPrimitive)) &&
    // and no default values, unless default values are requested
    (defaultValues || !baseExprs.exists(CoreAnalysis.defaultValue(_, stab).isDefined)) &&
    // and the reporting point level is not primitive
    ! reportPoint.levels.values.head.level.impl.isPrimitive
  }

  /**
   * Implicit so that the level lookup below and later conversions resolve against the
   * environment's model.
   */
  implicit private val model: Model = stab.getEnvironment.model

  // Every key level is checked up front: it must exist in the model, and some level of the report
  // intersection must compare <= to it. Otherwise the request fails before any logic is generated.
  for((qlevel, attr) <- keys) {
    val level = model.lookupLevel(qlevel).getOrElse {
      throwExceptionResponse("No level " + qlevel + " in the model.")
    }

    if(!reportPoint.levels.values.exists(_.level <= level))
    {
      throwExceptionResponse(
        "Key request uses a level '" + level + "' " +
        "which is not in, or at a higher level than any, " +
        "the intersection of the report " + reportPoint.toString())
    }
  }

  /**
   * Position-only signature at the report point: positions with no value, used to restrict the key
   * columns.
   */
  private val keyDicerSig =
    Signature.positionOnly(reportPoint)

  /**
   * Union of every base expression with its value dropped, i.e. the positions where at least one
   * measure exists.
   */
  private val keyDicer =
    Core.Composite(Core.Composite.Union,
                   baseExprs.map(e =>
                     Core.Drop(e, keyDicerSig, Annotations.empty)).toList,
                   keyDicerSig, Annotations.empty)

  /**
   * Each key attribute is widened to the report point and then diced by keyDicer, so a key column
   * only has entries at positions where some measure has a value.
   */
  private val keyExprs =
    for((qlevel, attr) <- keys)
    yield {
      // TODO this is a bit hacky.. perhaps at the surface level introduce a
      // "key of" primitive by level
      val coreAttr = CoreConversion.convert(Surface.mkAttribute(qlevel, attr)).force
      val keySig = Signature.baseSignature(reportPoint, coreAttr.sig.valueType)
      Core.Dice(Core.Widen(coreAttr, reportPoint, keySig,
                           Annotations.empty),
                List(keyDicer), false, keySig, Annotations.empty)
    }

  /**
   * Keys come first, then measures. This order fixes the order of column predicates, query
   * commands and report columns, and buildResponse relies on it.
   */
  implicit private val exprs = keyExprs ++ baseExprs

  private val inlinedExprs =
    exprs.filter(CoreAnalysis.isInlined(_))

  /**
   * Derived from reportHash, so the predicate names depend on the report point id and the ids of
   * the expressions.
   */
  private val reportPredicateName = "measureService_Report_" + reportHash

  private val rowEntityName = Name.of(reportPredicateName + "_row")

  // constructor predicate mapping a key tuple to its row
  private val rowConstructorPredicateName =
    // Constructor predicate mapping an intersection tuple to its row entity; EDB, because the
    // reporting rules assert into it.
    Name.of(reportPredicateName + "_rsk")

  // the datatypes of the tuple that identifies a row in this report
  private val tupleTypes = CoreAnalysis.keyTypes(reportPoint, stab)

  // row entity, and refmode predicate
  private val rowEnt = Type.Entity(rowEntityName, None)

  private val rowPred = rowEnt.predicate

  /**
   * Keys are the intersection's key types and the value is the row, so each distinct point tuple
   * maps to one row.
   */
  private val rowConstructor =
    Predicate(
      name = rowConstructorPredicateName,
      keys = tupleTypes,
      values = Seq(rowEnt),
      derv = DerivationType.EDB,
      constructor = true)

  /**
   * Chooses the predicate each column is read from. The default value is kept only when default
   * values were requested.
   */
  private def columnPredicate(expr: Core.Expr) = {
    // default value of the expression, used only if default values are requested
    val optDefault: Option[Term.Constant] =
      CoreAnalysis.defaultValue(expr, stab).filter(_ => defaultValues).map(
        LogiQLConversion.convert)

    if(trivalReport) {
      val basePred = predicate(expr, env = stab)

      // Inlined expressions have no stored predicate to query, so an IDB predicate with the same
      // keys and values is named under the report prefix and filled by generateTrivialColumnLogic.
      if(inlinedExprs.contains(expr)) {
        // inlined columns have an _mat predicate
        Predicate(
          name = Name.of(reportPredicateName + "_" + basePred.name.text + "_mat"),
          keys = basePred.keys,
          values = basePred.values,
          derv = DerivationType.IDB,
          defaultValue = optDefault)
      } else {
        // Non-inlined expressions already have a queryable predicate, so no new predicate or rule
        // is needed.
        basePred
      }
    } else {
      // Reporting layout: every column predicate is keyed by the row entity, so all columns line
      // up by row.
      val columnName = reportPredicateName + "_column_" + predId(expr)
      val (predKeys, optVal) =
        expr.sig.scalarType match {
          // Functional expressions store their converted value in the value position: row ->
          // value.
          case Some(typ) if expr.isFunctional =>
            (Seq(rowEnt),
             Seq(CommonCodeGen.convType(LogiQLConversion.convert(typ, stab), stab)))

          // Non-functional expressions may have several values per row, so the value becomes a
          // second key.
          case Some(typ) =>
              (Seq(rowEnt, CommonCodeGen.convType(LogiQLConversion.convert(typ, stab), stab)),
               Seq())

          // Without a scalar type the column only records which rows exist.
          case None =>
            (Seq(rowEnt),
             Seq())
        }

      Predicate(name = Name.of(columnName),
                keys = predKeys,
                values = optVal,
                derv = DerivationType.EDB,
                defaultValue = optDefault)
    }
  }

  /**
   * Built once per expression and shared by process, the rule generators and queryCommands, which
   * all look columns up by expression.
   */
  private val colPreds =
    exprs.map(e => e -> columnPredicate(e)).toMap

  override val needsProcessing = true

  private def reportHash = {
    // Both the point id and the expression ids feed the hash, so adding or removing an expression
    // changes every report predicate name.
    val id = 13 * reportPoint.id + Helper.idUnordered(11, exprs.toSeq, (e: Core.Expr) => e.id)
    CommonCodeGen.hash(id.toByteArray)
  }

  /**
   * Only inlined expressions get rules, one each, copying the expression's formula into its _mat
   * predicate over the point variables plus the value variable when there is one.
   */
  private def generateTrivialColumnLogic() = {
    val pointVarDecls = CodeGen.pointVarDecls(reportPoint)

    // one rule per inlined expression, copying it into its column predicate
    (for(expr <- inlinedExprs) yield {
      val (formula, optDecl) = CommonCodeGen.coreExprFormula(expr, env = stab)

      val columnAtom = CommonCodeGen.predAtom(
        colPreds(expr), CommonCodeGen.exprKeys(expr, stab) ++
          optDecl.map(_.asVar))

      Clause.Rule(pointVarDecls ++ optDecl,
                  Set(),
                  Seq(columnAtom),
                  formula)
    })
  }

  /**
   * One rule per expression. Each rule asserts the row entity, links it to the point through the
   * row constructor, and writes the converted value into the column.
   */
  private def generateReportingColumnLogic() = {
    // row entity variable and atom
    val rowEntityVarDecl = Clause.VarDecl(row, rowEnt)
    val rowEntityVar = rowEntityVarDecl.asVar
    val rowEntityAtom =
      Formula.Atom(
        rowEnt.predicate,
        Seq(rowEntityVar),
        delta = Delta.Assert)
    // rsk[point..] = row
    val rowConstructorAtom =
      // rsk[point keys] = row. Rules for different expressions at the same point therefore resolve
      // to the same row entity.
      Formula.Atom(
        rowConstructor,
        CommonCodeGen.pointKeys(reportPoint, stab),
        Seq(rowEntityVar),
        delta = Delta.Assert)

    val pointVarDecls = CodeGen.pointVarDecls(reportPoint)

    // column predicates per value
    for(expr <- this.exprs) yield {
      val (exprFormula, optValVarDecl) = CommonCodeGen.coreExprFormula(expr, env = stab)

      // Yields the variable written to the column, the declarations the rule needs, and the body
      // formula.
      val (optResDecl, optDecls, formula) =
        optValVarDecl match {
          // need to do a value conversion on the value var
          case Some(vd) =>
            // When a conversion atom is returned, both the original and the converted variable are
            // declared, and the column gets the converted one.
            CommonCodeGen.convAtom(vd, env = stab) match {
              case Some((resVd, convAtom)) =>
                (Some(resVd)
                 ,Seq(resVd, vd)
                 ,Formula.Conj(Seq(exprFormula, convAtom)))

              // no conversion needed
              case None =>
                // result var is the same as the expr var
                (Some(vd), Seq(vd), exprFormula)
            }

          // nothing to convert if the value is not present
          case None =>
              (None, Seq(), exprFormula)
        }

      val optResVar = optResDecl.map(_.asVar)

      val columnAtom =
        CommonCodeGen.predAtom(
          colPreds(expr),
          Seq(rowEntityVar) ++ optResVar,
          Delta.Assert)

      Clause.Rule(pointVarDecls ++ optDecls,
                  Set(rowEntityVarDecl),
                  Seq(columnAtom, rowEntityAtom, rowConstructorAtom),
                  formula)
    }
  }

  /**
   * The branch must match colPreds, which was built with the same trivalReport test.
   */
  private def generateColumnLogic(prog: Program) = {
    val clauses =
      if(trivalReport) generateTrivialColumnLogic
      else generateReportingColumnLogic

    prog.extendExec(clauses)
  }

  /**
   * Will the processing of this request modify the workspace?
   * This determines if we need to branch or not
   */
  val readOnly = true

  /**
   * Parameter checking runs over keys and measures alike.
   */
  override def checkParams(params: Map[Param, Surface.Expr]) =
    Helper.checkParams(this.exprs, params, stab)

  /**
   * Nothing to validate beyond the checks already done at construction.
   */
  override def validate() = Set()

  /**
   * Modifies the program, generating the logic needed for this request
   * and also returns any extra data that will be needed for buildResponse
   * to generate the response.
   */
  def process(prog0: Program): (Program, Set[Core.Expr]) = {
    // Returned so the caller knows which core expressions this request depends on.
    val queryExprs = exprs.toSet

    val prog1 = generateColumnLogic(prog0)

    // Trivial reports declare only the _mat predicates, since the others already exist. Reporting
    // reports declare every column predicate.
    val prog2 =
      prog1.extendExec(if(trivalReport) { 
        inlinedExprs.map(expr => PredDecl(this.colPreds(expr)))
      } else {
        this.colPreds.values.map(PredDecl)
      })

    // The row entity type and its constructor are declared only in the reporting layout.
    val prog3 =
      if(trivalReport) {
        prog2
      } else {
        prog2.extendExec(Seq(
          Comment(" +++ Row entity constructor declaration for this Request"),
          TypeDecl(rowEnt, None),
          Comment(" +++ Row constructor declaration for this Request"),
          PredDecl(rowConstructor),
          Comment(" +++ Column declarations for this Request")))
      }

    (prog3, queryExprs)
  }

  /**
   * Build the set of setup commands for this request
   */
  def setupCommands(): Set[Command] =
    // No setup commands are needed; all logic is added through process.
    Set()

  /** Build the query commands for this request */
  override def queryCommands(): Seq[Command] = exprs.map(expr => {
    // query for the full columns
    val respBuilder = QueryPredicate.newBuilder()
    // Queries each column predicate by its global name with refmodes off, one command per
    // expression in exprs order.
    respBuilder.setPredicate(
      BloxCommand.PredicateName.newBuilder.setGlobalName(
        BloxCommand.GlobalPredicateName.newBuilder.setQualifiedName(
          colPreds(expr).name.text))).setReturnRefmodes(false)

    Command.newBuilder.setQueryPredicate(respBuilder.build).build
  })

  /**
   * Converts the command responses snapshot to the final protocol buffer
   * response. The given builder will already have any errors/warnings that
   * were generated during the processing of this request.
   * Returns the remaining responses not consumed by this request.
   */
  def buildResponse(responses: Seq[CommandResponse],
                    builder: Response.Builder): Seq[CommandResponse] =
  {
    // Aligned index by index with exprs, and thus with the responses taken below.
    val exprDefaults: Seq[Option[Constant]] =
      exprs.map(e => CoreAnalysis.defaultValue(e, stab))

    // This request owns exactly one response per expression; the rest are returned for later
    // requests.
    val numResponses = exprs.length
    val remainder = responses.drop(numResponses)

    val reportBuilder = Report.newBuilder

    optName.foreach(name => reportBuilder.setName(name.text))

    for((cmd, optDefault) <- responses.take(numResponses) zip exprDefaults) {
      // On an exception or a missing query result, a problem is recorded and the remainder is
      // returned at once, without adding the report.
      if(cmd.hasException()) {
        val problem = Problem(Problem.Runtime
                              ,Problem.Error,
                              "Exception while processing metadata query: " +
                              cmd.getException.getMessage)
        builder.addProblem(problem.toProtoBuf())
        return remainder
      }

      if(!cmd.hasQueryPredicate) {
        val problem = Problem(Problem.Runtime
                              ,Problem.Error,
                              "No query predicate in measure-service query" +
                              " response.")
        builder.addProblem(problem.toProtoBuf())
        return remainder
      }

      val query = cmd.getQueryPredicate
      val relation = query.getRelation
      val columns = relation.getColumnList

      // For example, a relation with columns [row, value] yields just the value column when
      // rowNumbers is false, and both columns when it is true. A single-column relation without
      // rowNumbers yields nothing.
      val cs =
        if (columns.size == 1 && ! rowNumbers)
          // If we have one column and not want row numbers just get 
          // an empty list and fail to do the foreach because the 
          // single column is the predicate/value column that we want to
          // skip
          (Seq())
        else if (rowNumbers)
          columns.toSeq
        else
          // Skip over the row number column
          Seq(columns.get(1))

      // first column is row number
      cs.foreach(col => reportBuilder.addReportColumn(copyColumn(col, optDefault)))
    }

    // The report is added only after every response was read without a problem.
    builder.addReport(reportBuilder)

    responses.drop(numResponses)
  }

  /**
   * Builds a fresh column message from a single result column.
   */
  private def copyColumn(cbcolumn: BloxCommand.Column,
                         optDefault: Option[Constant]): Column =
  {
    val builder = Column.newBuilder
    copyColumn(cbcolumn, builder, optDefault)
    builder.build
  }

  /**
   * Dispatches on the populated column kind. Entity columns recurse into their refmode or index
   * values without a default, and any other kind aborts the request.
   */
  private def copyColumn(cbcolumn: BloxCommand.Column,
                         builder: Column.Builder,
                         optDefault: Option[Constant]): Unit =
  {
    if(cbcolumn.hasBoolColumn)
    {
      builder.setBoolColumn(copyBoolColumn(cbcolumn.getBoolColumn, optDefault))
    }
    else if(cbcolumn.hasInt64Column)
    {
      builder.setIntColumn(copyIntColumn
                           (cbcolumn.getInt64Column, optDefault))
    }
    else if(cbcolumn.hasUint64Column)
    {
      // protocol buffer requires a signed int
      builder.setIntColumn(copyUIntColumn
                           (cbcolumn.getUint64Column, optDefault))
    }
    else if(cbcolumn.hasFloat64Column)
    {
      builder.setFloatColumn(copyFloatColumn
                             (cbcolumn.getFloat64Column, optDefault))
    }
    else if(cbcolumn.hasStringColumn)
    {
      builder.setStringColumn(copyStringColumn
                              (cbcolumn.getStringColumn, optDefault))
    }
    else if(cbcolumn.hasDecimal128Column)
    {
      builder.setDecimalColumn(copyDecimalColumn
                               (cbcolumn.getDecimal128Column, optDefault))
    }
    else if(cbcolumn.hasEntityColumn &&
            cbcolumn.getEntityColumn.hasRefmodeValues)
    {
      copyColumn(cbcolumn.getEntityColumn.getRefmodeValues, builder,
                 optDefault = None)
    }
    else if(cbcolumn.hasEntityColumn &&
            cbcolumn.getEntityColumn.hasIndexValues)
    {
      copyColumn(cbcolumn.getEntityColumn.getIndexValues, builder,
                 optDefault = None)
    }
    else
    {
      // Reached when a column carries none of the handled kinds.
      throwExceptionResponse(
        "Request contains unexpected column " + cbcolumn)
    }
  }

  /**
   * Sets a default only when defaults were requested and the constant has the matching kind. A
   * constant of another kind is silently ignored; the other copy methods follow the same pattern.
   */
  private def copyBoolColumn(col: BloxCommand.BoolColumn,
                             optDefault: Option[Constant]) =
  {
    val builder = BoolColumn.newBuilder

    optDefault.foreach {
      case BoolConstant(val1) =>
        if (defaultValues)
          builder.setDefaultValue(val1)

      case _ =>
    }

    // Assigns the source value list object directly to the builder's private value_ field via
    // reflection instead of adding values one at a time.
    val f = builder.getClass.getDeclaredField("value_");
    f.setAccessible(true);
    f.set(builder, col.getValuesList)

    builder
  }

  private def copyIntColumn(col: BloxCommand.Int64Column,
                            optDefault: Option[Constant]) =
  {
    val builder = IntColumn.newBuilder

    optDefault.foreach {
      case IntConstant(val1) =>
        if (defaultValues)
          builder.setDefaultValue(val1)

      case _ =>
    }

    val f = builder.getClass.getDeclaredField("value_");
    f.setAccessible(true);
    f.set(builder, col.getValuesList)

    builder
  }

  /**
   * Unsigned values are placed in the signed IntColumn, as the note in copyColumn states.
   */
  private def copyUIntColumn(col: BloxCommand.UInt64Column,
                             optDefault: Option[Constant]) =
  {
    val builder = IntColumn.newBuilder

    optDefault.foreach {
      case IntConstant(val1) =>
        if (defaultValues)
          builder.setDefaultValue(val1)

      case _ =>
    }

    val f = builder.getClass.getDeclaredField("value_");
    f.setAccessible(true);
    f.set(builder, col.getValuesList)

    builder
  }

  private def copyFloatColumn(col: BloxCommand.Float64Column,
                              optDefault: Option[Constant]) =
  {
    val builder = FloatColumn.newBuilder

    optDefault.foreach {
      case FloatConstant(val1) =>
        if (defaultValues)
          builder.setDefaultValue(val1)

      case _ =>
    }

    val f = builder.getClass.getDeclaredField("value_");
    f.setAccessible(true);
    f.set(builder, col.getValuesList)

    builder
  }

  private def copyStringColumn(col: BloxCommand.StringColumn,
                               optDefault: Option[Constant]) =
  {
    val builder = StringColumn.newBuilder

    optDefault.foreach {
      case StringConstant(val1) =>
        if (defaultValues)
          builder.setDefaultValue(val1)

      case _ =>
    }

    val f = builder.getClass.getDeclaredField("value_");
    f.setAccessible(true);
    f.set(builder, col.getValuesList)

    builder
  }

  private def copyDecimalColumn(col: BloxCommand.Decimal128Column,
                                optDefault: Option[Constant]) =
  {
    val builder = DecimalColumn.newBuilder

    val clazz = builder.getClass

    // Binary mode sends three parallel lists (sign, integral digits, fraction digits), and the
    // default is split into the same three parts by Conversions.convert.
    if (this.binaryDecimal) {
      optDefault.foreach {
        case DecimalConstant(d) =>
          if (defaultValues) {
            val tup = Conversions.convert(d.bigDecimal)
            builder.setNegativeDefault(tup.get1)
            builder.setIntegralDefault(tup.get2)
            builder.setFractionDefault(tup.get3)
          }

        case _ =>
      }

      // The three private fields are set via reflection to the source lists, so their lengths and
      // order stay aligned.
      var f = clazz.getDeclaredField("negative_");
      f.setAccessible(true);
      f.set(builder, col.getNegativeList)

      f = clazz.getDeclaredField("integralDigit_");
      f.setAccessible(true);
      f.set(builder, col.getIntegralDigitsList)

      f = clazz.getDeclaredField("fractionDigit_");
      f.setAccessible(true);
      f.set(builder, col.getFractionDigitsList)
    }
    else {

      // Text mode renders the default and every value with stripTrailingZeros.toPlainString, so
      // 12.500 becomes "12.5" and 1E+2 becomes "100".
      optDefault.foreach {
        case DecimalConstant(d) =>
          if (defaultValues)
            builder.setDefaultValue(d.bigDecimal.stripTrailingZeros.toPlainString)

        case _ =>
      }

      // Holds one string per index from 0 to Conversions.size(col) - 1; each value is converted at
      // its index and added in order.
      var lazyList = new com.google.protobuf.LazyStringArrayList
      Range(0, Conversions.size(col)).foreach(index => {
      lazyList.add(Conversions.convert(col, index).stripTrailingZeros.toPlainString)
      })

      var f = clazz.getDeclaredField("value_");
      f.setAccessible(true);
      f.set(builder, lazyList)
    }
    
    builder
  }
}
