/*
 * Builds Datalog clauses, through the static DatalogBuilder helpers, that load a delimited file
 * row by row into the bound predicates. generateDataFilePredicate declares the row predicate over
 * the offset and header variables. generateRules then adds the error bookkeeping and the
 * required-column checks, and for each imported binding calls generateImportRules, which descends
 * through generateImportExpressions, bind, parseHeader and convert. Each of these returns a
 * PointedCode: the variable holding the result plus the body code that computes it. The head list
 * passed down is shared, and bind appends entity creations to it, which end up in the insert
 * rule's head.
 */
package com.dalbelix.bloxweb.delim.logic;

import static com.dalbelix.bloxweb.delim.logic.LogicGeneratorConstants.*;
import static com.dalbelix.generator.simple.DatalogBuilder.*;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.dalbelix.bloxweb.delim.ColumnBinding;
import com.dalbelix.bloxweb.delim.DelimitedFile;
import com.dalbelix.bloxweb.delim.FileDefinition;
import com.dalbelix.bloxweb.delim.PredicateBinding;
import com.dalbelix.bloxweb.logic.PredicateSignature;
import com.dalbelix.generator.simple.ast.Atom;
import com.dalbelix.generator.simple.ast.BinaryOp;
import com.dalbelix.generator.simple.ast.Clause;
import com.dalbelix.generator.simple.ast.ClauseList;
import com.dalbelix.generator.simple.ast.Expr;
import com.dalbelix.generator.simple.ast.Var;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Generates the import logic for one file binding. It declares the "_file" predicate with the
 * row offset and one string variable per header, and for every imported predicate binding a rule
 * that parses, checks and converts the row's columns and inserts the tuple. Rows that fail a check
 * raise the "_error_row_detected" flag, are not imported, and go to the error file when one is
 * requested.
 */
public final class ImportLogicGenerator extends LogicGenerator {

  /**
   * The line offset of a row; a column binding on the TDX_OFFSET header reads it.
   */
  static final String OFFSET = "TDX_OFFSET";

  /**
   * Holds pairs of row offset and cause code; one row can appear several times, once for each
   * check it fails.
   */
  static final String ERROR_ROW_PREDICATE_NAME = "_error_row";

  /**
   * Names are built as this prefix plus the binding index, an underscore and the argument index;
   * for example "_row_ok_0_2" is the third argument of the first imported binding.
   */
  static final String ROW_OK_PREFIX = "_row_ok_";

  /**
   * Stays null until errorFileVariables first runs, so the cause variables are taken from the
   * symbol table once and the declaration and the insert rule share their names.
   */
  private List<String> _errorFileVariables = null;

  public ImportLogicGenerator(LogicGeneratorRequest request) {
    super(request);
  }

  @Override
  ClauseList generateDataFilePredicate() {
    List<Expr> types = new ArrayList<>();
    // The offset comes first, typed int, and then every header typed string; this order must match
    // fileAtom.
    types.add(atom("int", OFFSET));
    for (String var : _headerVariables) {
      types.add(atom("string", var));
    }

    ClauseList l = list(
        comment("declare data file predicate"),
        constraint(fileAtom()).implies(types),
        file(DATA_FILE_PREDICATE_NAME, _request._dataFile.getPath(),
            _binding.getFileDefinition().getDelimiter(),
            Optional.of(computeFilePredicateHeaders()),
            "import " + _request.getFileMode(),
            Optional.of(OFFSET)));

    if (_request._errorFile.isPresent()) {
      // The error file repeats the definition's column headers and adds the cause and cause-code
      // columns, all typed string, and it is exported with no offset column.
      List<String> errorHeaders = Lists.newArrayList(_binding.getFileDefinition().getColumnHeaders());
      errorHeaders.add(CAUSE_COLUMN_NAME);
      errorHeaders.add(CAUSE_CODE_COLUMN_NAME);
      List<Expr> errorTypes = new ArrayList<>();
      for (String var : errorFileVariables()) {
        errorTypes.add(atom("string", var));
      }
      l = l.append(list(
          comment("declare error file predicate"),
          constraint(atom(ERROR_FILE_PREDICATE_NAME, errorFileVariables().toArray(new String[0]))).implies(errorTypes),
          file(ERROR_FILE_PREDICATE_NAME, _request._errorFile.get().getPath(),
              _binding.getFileDefinition().getDelimiter(),
              Optional.of(Joiner.on(", ").join(errorHeaders)),
              "export " + _request.getFileMode(),
              Optional.<String>empty())));
    }
    return l;
  }

  @Override
  ClauseList generateRules() {
    List<Clause> rules = Lists.newArrayList();

    rules.add(comment("rows with errors, with the code of the cause"));
    // Declares the bookkeeping predicates: error rows with their codes, a nullary flag, and the
    // offsets of rows to skip.
    rules.add(constraint(atom(ERROR_ROW_PREDICATE_NAME, OFFSET, "code"))
        .implies(atom("int", OFFSET), atom("string", "code")));
    rules.add(constraint(atom(ERROR_FLAG_PREDICATE)).implies());
    rules.add(constraint(atom(DO_NOT_IMPORT_ROW_PREDICATE_NAME, OFFSET)).implies(atom("int", OFFSET)));

    rules.addAll(generateRequiredColumnChecks().getClauses());

    // n counts only the bindings that are actually imported, so skipped bindings take no index and
    // every ok predicate name stays distinct.
    int n = 0;
    boolean imported = false;
    for (PredicateBinding binding : _binding.getPredicateBindings()) {
      if (!binding.isImported()) {
        continue;
      }
      if (binding.bindsIDB()) {
        // A derived binding is skipped quietly when the request ignores IDBs on import; otherwise
        // it is an error.
        if (_request.ignoreIDBOnImport()) {
          continue;
        }
        throw TDXBindingException.of("Cannot import into a derived (IDB) predicate.", binding);
      }
      imported = true;
      rules.addAll(generateImportRules(binding, n++).getClauses());
    }

    // Also thrown when every imported binding was a derived one that got skipped.
    if (!imported) {
      throw TDXBindingException.of("File binding does not have any predicate binding to import.")
          .file(_binding);
    }

    rules.add(comment("flag errors and skip rows with errors"));
    rules.add(rule(atom(ERROR_FLAG_PREDICATE), atom(ERROR_ROW_PREDICATE_NAME, "_", "_")));
    // Keyed on the offset alone, so a row with any cause, from any binding or required check, is
    // kept out of every insert.
    rules.add(rule(atom(DO_NOT_IMPORT_ROW_PREDICATE_NAME, OFFSET), atom(ERROR_ROW_PREDICATE_NAME, OFFSET, "_")));

    if (_request._errorFile.isPresent()) {
      List<String> errorVars = errorFileVariables();
      // The last two error variables are the cause and the code; the cause reads, for example,
      // "Row 7: " followed by the code for offset 7, and the header variables shared with fileAtom
      // copy the row's own text.
      String cause = errorVars.get(errorVars.size() - 2);
      String code = errorVars.get(errorVars.size() - 1);
      rules.add(comment("write rows with errors to the error file"));
      rules.add(rule(insert(atom(ERROR_FILE_PREDICATE_NAME, errorVars.toArray(new String[0]))),
          conList(fileAtom(),
              atom(ERROR_ROW_PREDICATE_NAME, var(OFFSET), var(code)),
              assign(var(cause), fun("string:add", stringLiteral("Row "),
                  fun("int:string:convert", var(OFFSET)), stringLiteral(": "), var(code))))));
    }

    return list(rules).unique();
  }

  Atom fileAtom() {
    // Every rule that ranges over rows uses this atom, so all of them share the offset and header
    // variable names.
    List<String> args = Lists.newArrayList(OFFSET);
    for (String v : _headerVariables) {
      args.add(v);
    }
    return atom(DATA_FILE_PREDICATE_NAME, args.toArray(new String[args.size()]));
  }

  /**
   * The header variables followed by the cause and cause code variables, allocated once.
   */
  List<String> errorFileVariables() {
    if (_errorFileVariables == null) {
      _errorFileVariables = Lists.newArrayList(_headerVariables);
      _errorFileVariables.add(_symbolTable.var("_cause"));
      _errorFileVariables.add(_symbolTable.var("_cause_code"));
    }
    return _errorFileVariables;
  }

  /**
   * A required column whose format does not admit the empty string must have a value.
   */
  ClauseList generateRequiredColumnChecks() {
    List<Clause> l = Lists.newArrayList();
    FileDefinition def = _binding.getFileDefinition();
    // Relies on _headerVariables[i] belonging to column i of the definition.
    for (int i = 0; i < def.getColumnCount(); i++) {
      DelimitedFile.FileColumn column = def.getProtoColumn(i);
      // A format that admits the empty string already accepts a blank cell, so such a column gets
      // no check.
      if (column.getRequired() && !TypeCheckSupport.canBeEmpty(column.getFormat())) {
        l.add(comment("required column '" + column.getHeader() + "' must have a value"));
        l.add(rule(atom(ERROR_ROW_PREDICATE_NAME, var(OFFSET), stringLiteral(CAUSE_MISSING_REQUIRED_COLUMN)),
            conList(fileAtom(), op(var(_headerVariables[i]), BinaryOp.Operator.EQ, stringLiteral("")))));
      }
    }
    return list(l);
  }

  /**
   * Binds every argument of the predicate, checks each column of the binding on its own (so a row
   * that fails is reported with a cause), and inserts the tuple for rows without errors. For an
   * optional column, rows where the column is empty and has no import default are skipped.
   */
  ClauseList generateImportRules(PredicateBinding binding, int n) {
    PredicateSignature sig = binding.getSignature();
    List<Clause> l = Lists.newArrayList();
    l.add(comment("import into '" + sig.getQualifiedName() + "'"));

    List<Expr> args = Lists.newArrayList();
    List<Expr> body = Lists.newArrayList();
    List<Expr> head = Lists.newArrayList();
    // present collects the non-empty conditions that both the error rules and the insert rule
    // require.
    List<Expr> present = Lists.newArrayList();

    // rows where an optional column without import default is empty are skipped
    for (int i = 0; i < sig.getArity(); i++) {
      for (String header : binding.getColumnBinding(i).getHeaderList()) {
        // For example, an optional header "note" with no import default: rows where note is "" are
        // neither imported nor reported as errors.
        if (!OFFSET.equals(header) && !_binding.getFileDefinition().isRequired(header)
            && _binding.getImportDefaultValue(header).isEmpty()) {
          present.add(op(var(headerVarName(header)), BinaryOp.Operator.NE, stringLiteral("")));
        }
      }
    }

    for (int i = 0; i < sig.getArity(); i++) {
      ColumnBinding column = binding.getColumnBinding(i);
      // For an entity signature every argument is checked against the signature itself; otherwise
      // the argument's type is looked up in _env.
      PredicateSignature argType = sig.isEntity() ? sig : _env.get(sig.getArgument(i));
      PointedCode<Var, Expr> code = generateImportExpressions(binding, i, argType, head);
      args.add(code.pointer);
      body.addAll(code.code);

      // each column is checked on its own, so the error names its cause
      String ok = ROW_OK_PREFIX + n + "_" + i;
      // The ok rule holds when this column's code succeeds for the row; the error rule fires for
      // rows that pass present but lack ok, and records this column's cause.
      l.add(rule(atom(ok, OFFSET), conList(fileAtom(), code.code)));
      l.add(rule(atom(ERROR_ROW_PREDICATE_NAME, var(OFFSET), stringLiteral(cause(column, argType))),
          conList(fileAtom(), conList(present), not(atom(ok, OFFSET)))));
    }

    // For a functional predicate the last argument is the value, set from the function over the
    // keys and written with upsert; otherwise the plain atom is inserted.
    Expr tuple = sig.hasValue() ?
        assign(fun(sig.getQualifiedName(), args.subList(0, args.size() - 1)), args.get(args.size() - 1)) :
        atom(sig.getQualifiedName(), args);
    // Index 0 puts the tuple ahead of any entity creations bind already appended to head.
    head.add(0, sig.hasValue() ? upsert(tuple) : insert(tuple));

    // The whole body of every argument is repeated here, on top of the skip test, so only rows
    // with no recorded error are inserted.
    l.add(rule(conList(head),
        conList(fileAtom(), conList(present), not(atom(DO_NOT_IMPORT_ROW_PREDICATE_NAME, OFFSET)), conList(body))));
    return list(l);
  }

  String cause(ColumnBinding column, PredicateSignature argType) {
    // Picks the cause in this order: an import function, an inverse function, an entity the column
    // does not create (its key must already exist), a primitive type mismatch, and otherwise a
    // format failure.
    if (column.hasImportFunction() || column.hasImportFunctionInverse()) {
      return column.hasImportFunction() ?
          CAUSE_INCORRECT_FUNCTION_APPLICATION : CAUSE_INCORRECT_INVERSE_FUNCTION_APPLICATION;
    }
    if (argType.isEntity() && !column.createsEntity()) {
      return UNDEFINED_KEY;
    }
    DelimitedFile.FileColumn proto = column.getFileDefinition().getProtoColumn(column.getHeader());
    if (!TypeCheckSupport.typeChecks(argType, proto.getFormat())) {
      return CAUSE_INCORRECT_PRIMITIVE_CONVERSION;
    }
    return CAUSE_INCORRECT_FORMAT;
  }

  /**
   * The variable holding argument i of the binding and the code that computes it from the row.
   * Entities created by the column add their creation to head.
   */
  PointedCode<Var, Expr> generateImportExpressions(PredicateBinding pred, int i,
                                                   PredicateSignature argType, List<Expr> head) {
    ColumnBinding column = pred.getColumnBinding(i);
    FileDefinition def = column.getFileDefinition();
    try {
      if (column.hasImportFunction()) {
        // the function maps the column values to the argument
        PredicateSignature fn = _env.get(column.getImportFunction());
        // Each key of the function must be fed by exactly one header, and the keys are matched to
        // the headers by position.
        if (fn.getKeyArity() != column.getHeaderCount()) {
          throw TDXBindingException.of("An import transformation function must bind all of its keys to headers.",
              pred).column(column).function(fn);
        }
        List<Expr> body = new ArrayList<>();
        List<Expr> keys = new ArrayList<>();
        for (int k = 0; k < column.getHeaderCount(); k++) {
          PointedCode<Var, Expr> key = bind(_env.get(fn.getKeyArgument(k)),
              def.getProtoColumn(column.getHeader(k)), false, head);
          keys.add(key.pointer);
          body.addAll(key.code);
        }
        PredicateSignature valueType = _env.get(fn.getValueArgument(0));
        Var value = var(_symbolTable.typeVar(valueType));
        // Looks up the function's value for the parsed keys and converts that value to the
        // argument type.
        body.add(assign(fun(fn.getQualifiedName(), keys), value));
        PointedCode<Var, Expr> converted = convert(valueType, argType, value);
        body.addAll(converted.code);
        return new PointedCode<>(converted.pointer, body);
      } else if (column.hasImportFunctionInverse()) {
        // the argument is the single key of a function whose value is the column
        PredicateSignature fn = _env.get(column.getImportFunctionInverse());
        // Here the column supplies the function's value, and the single key found for it becomes
        // the argument.
        if (fn.getKeyArity() != 1 || column.getHeaderCount() != 1) {
          throw TDXBindingException.of("An inverse import transformation function must have a single key and a single header.",
              pred).column(column).function(fn);
        }
        List<Expr> body = new ArrayList<>();
        PointedCode<Var, Expr> colValue = bind(_env.get(fn.getValueArgument(0)),
            def.getProtoColumn(column.getHeader()), false, head);
        body.addAll(colValue.code);
        PredicateSignature keyType = _env.get(fn.getKeyArgument(0));
        Var key = var(_symbolTable.typeVar(keyType));
        // Binds the key to the function's single key, converted afterward to the argument type.
        body.add(assign(fun(fn.getQualifiedName(), key), colValue.pointer));
        PointedCode<Var, Expr> converted = convert(keyType, argType, key);
        body.addAll(converted.code);
        return new PointedCode<>(converted.pointer, body);
      } else {
        if (column.getHeaderCount() != 1) {
          throw TDXBindingException.of("Cannot bind to multiple headers without some transformation function.",
              pred).column(column);
        }
        // Only this plain path passes createsEntity, so only a direct binding can create entities.
        return bind(argType, def.getProtoColumn(column.getHeader()), column.createsEntity(), head);
      }
    } catch (TDXBindingException e) {
      // Adds the column and binding to errors from the nested calls before rethrowing them.
      throw e.column(column).binding(pred);
    }
  }

  /**
   * Parses the column to its primitive type, checks its format and converts it to type. An empty
   * optional column takes its import default.
   */
  PointedCode<Var, Expr> bind(PredicateSignature type, DelimitedFile.FileColumn column,
                              boolean createsEntity, List<Expr> head) {
    if (OFFSET.equals(column.getHeader())) {
      // The offset is already an int variable from the file predicate, so it is only converted.
      return convert(_env.get("int"), type, var(OFFSET));
    }

    List<Expr> body = new ArrayList<>();
    // An entity is read through its refmode's primitive type.
    PredicateSignature primitiveType = type.isEntity() ?
        getRefModePrimitive(type, "Cannot bind entity without refmode directly to a column (try selecting a constructor).") :
        type;
    // TypeCheckSupport picks the type the column's format is parsed as; it may differ from
    // primitiveType, in which case a conversion follows below.
    PredicateSignature columnType = _env.get(TypeCheckSupport.typeCheck(primitiveType, column));

    Var headerVar = var(headerVarName(column.getHeader()));
    String importDefault = _binding.getImportDefaultValue(column.getHeader());
    // For example, an optional "qty" with default "0": the disjunction sets qty_or_default to the
    // cell when it is non-empty and to "0" when it is empty, so parsing and format checks see the
    // default.
    if (!column.getRequired() && !importDefault.isEmpty()) {
      Var withDefault = var(_symbolTable.var(headerVar.getName() + "_or_default"));
      body.add(disList(
          conList(op(headerVar, BinaryOp.Operator.NE, stringLiteral("")), assign(withDefault, headerVar)),
          conList(op(headerVar, BinaryOp.Operator.EQ, stringLiteral("")), assign(withDefault, stringLiteral(importDefault)))));
      headerVar = withDefault;
    }

    PointedCode<Var, Expr> parsed = parseHeader(headerVar, columnType, column);
    body.addAll(parsed.code);
    // No format checks are added for a UUID column parsed as int128.
    if (!("UUID".equals(column.getFormat().getId()) && "int128".equals(columnType.getQualifiedName()))) {
      body.addAll(TypeCheckSupport.addFormatChecks(parsed.pointer, headerVar, column.getFormat()));
    }

    Var value = parsed.pointer;
    if (!columnType.equals(primitiveType)) {
      Var converted = var(_symbolTable.typeVar(primitiveType));
      body.add(applyPrimitiveConversion(columnType, value, primitiveType, converted));
      value = converted;
    }

    if (type.isEntity()) {
      Var entity = var(_symbolTable.typeVar(type));
      PredicateSignature refmode = getRefMode(type).get();
      // A creating column inserts the entity and its refmode in the head; otherwise the body looks
      // up an existing entity, so an unknown key fails the row.
      if (createsEntity) {
        head.add(insert(atom(type.getQualifiedName(), entity)));
        head.add(insert(refmode(refmode.getQualifiedName(), entity, value)));
      } else {
        body.add(refmode(refmode.getQualifiedName(), entity, value));
      }
      value = entity;
    }
    return new PointedCode<>(value, body);
  }

  /**
   * Reads the string of the header as a value of the column's primitive type.
   */
  PointedCode<Var, Expr> parseHeader(Var headerVar, PredicateSignature columnType, DelimitedFile.FileColumn column) {
    String type = columnType.getQualifiedName();
    DelimitedFile.Format format = column.getFormat();
    // RAW_STRING keeps the cell untouched, with no trimming and no code.
    if ("RAW_STRING".equals(format.getId())) {
      return new PointedCode<>(headerVar);
    }
    Var typeVar = var(_symbolTable.typeVar(type));
    switch (type) {
      case "string":
        // Plain strings are trimmed before use.
        return new PointedCode<>(typeVar, assign(fun("string:trim", headerVar), typeVar));

      case "boolean": {
        // With the parameter "Y;N", "Y" gives true and "N" gives false; any other text matches
        // neither branch, so the row fails this column.
        String[] params = format.getParamCount() == 1 ? format.getParam(0).split(";") : new String[0];
        if (params.length != 2) {
          throw TDXBindingException.of("BOOLEAN parameter must have syntax TRUE;FALSE.")
              .column(column).format(column.getFormat());
        }
        return new PointedCode<>(typeVar, disList(
            conList(op(headerVar, BinaryOp.Operator.EQ, stringLiteral(params[0])), assign(typeVar, literal("true"))),
            conList(op(headerVar, BinaryOp.Operator.EQ, stringLiteral(params[1])), assign(typeVar, literal("false")))));
      }

      case "datetime": {
        // One or two parameters are allowed: the pattern and an optional timezone, which defaults
        // to UTC.
        if (format.getParamCount() == 0 || format.getParamCount() > 2) {
          throw TDXBindingException.of(format.getId() + " format must have a single format parameter and optionally a timezone.")
              .column(column).format(column.getFormat());
        }
        String timezone = format.getParamCount() > 1 ? format.getParam(1) : "UTC";
        return new PointedCode<>(typeVar, assign(
            fun("datetime:parseTZ", headerVar, stringLiteral(format.getParam(0)), stringLiteral(timezone)), typeVar));
      }

      default: {
        // A UUID format is read with int128:from_uuid_string; otherwise a string conversion to the
        // type must exist, or binding fails.
        String from = "UUID".equals(format.getId()) ? "uuid" : "string";
        String fn = "uuid".equals(from) ? "int128:from_uuid_string" : TypeCheckSupport.getConvertFunction(from, type);
        if (!TypeCheckSupport.isPrimitiveConvertable("string", type) && !"uuid".equals(from)) {
          throw TDXBindingException.of("Cannot convert from string.").type(columnType).column(column);
        }
        return new PointedCode<>(typeVar, assign(fun(fn, headerVar), typeVar));
      }
    }
  }

  /**
   * Converts a value of type from to a value of type to, through refmodes and primitive
   * conversions.
   */
  PointedCode<Var, Expr> convert(PredicateSignature from, PredicateSignature to, Var value) {
    // Takes up to three steps in order: entity to its refmode value, a primitive conversion, then
    // the target entity found by its refmode; each step gets a fresh typed variable.
    if (from.equals(to)) {
      return new PointedCode<>(value);
    }
    List<Expr> body = new ArrayList<>();
    Var current = value;
    PredicateSignature fromPrimitive = from.isEntity() ? getRefModePrimitive(from, "Cannot convert entity without refmode.") : from;
    PredicateSignature toPrimitive = to.isEntity() ? getRefModePrimitive(to, "Cannot convert entity without refmode.") : to;
    if (from.isEntity()) {
      Var next = var(_symbolTable.typeVar(fromPrimitive));
      body.add(refmode(getRefMode(from).get().getQualifiedName(), current, next));
      current = next;
    }
    // Skipped when both sides share a primitive, for example two entities whose refmodes are both
    // string.
    if (!fromPrimitive.equals(toPrimitive)) {
      Var next = var(_symbolTable.typeVar(toPrimitive));
      body.add(applyPrimitiveConversion(fromPrimitive, current, toPrimitive, next));
      current = next;
    }
    if (to.isEntity()) {
      Var next = var(_symbolTable.typeVar(to));
      body.add(refmode(getRefMode(to).get().getQualifiedName(), next, current));
      current = next;
    }
    return new PointedCode<>(current, body);
  }

  /**
   * Returns an assignment through the conversion function TypeCheckSupport names for the pair, and
   * throws when no such conversion exists.
   */
  private Expr applyPrimitiveConversion(PredicateSignature from, Var fromVar, PredicateSignature to, Var toVar) {
    String fromName = from.getQualifiedName();
    String toName = to.getQualifiedName();
    if (TypeCheckSupport.isPrimitiveConvertable(fromName, toName)) {
      return assign(fun(TypeCheckSupport.getConvertFunction(fromName, toName), fromVar), toVar);
    }
    throw TDXBindingException.of("Cannot convert between types (you can declare a custom conversion with an import function).")
        .sourceType(from).targetType(to);
  }
}
