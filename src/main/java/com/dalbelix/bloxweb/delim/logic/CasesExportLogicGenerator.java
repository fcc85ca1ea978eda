package com.dalbelix.bloxweb.delim.logic;

import static com.dalbelix.generator.simple.DatalogBuilder.*;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.dalbelix.bloxweb.delim.ColumnBinding;
import com.dalbelix.bloxweb.delim.DelimitedFile;
import com.dalbelix.bloxweb.delim.DelimitedFile.FileColumn;
import com.dalbelix.bloxweb.delim.FileDefinition;
import com.dalbelix.bloxweb.delim.PredicateBinding;
import com.dalbelix.bloxweb.logic.PredicateSignature;
import com.dalbelix.generator.simple.RenameVarRefactoring;
import com.dalbelix.generator.simple.ast.ClauseList;
import com.dalbelix.generator.simple.ast.ConList;
import com.dalbelix.generator.simple.ast.Expr;
import com.dalbelix.generator.simple.ast.Var;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

/**
 * Generates the logic that exports the predicate bindings of a file binding
 * into a delimited file. Optional value columns are exported through cases
 * expressions, which requires the compiler's cases hack; that hack breaks
 * negation.
 */
public final class CasesExportLogicGenerator extends LogicGenerator
{
  /**
   * Constructor
   *
   * @param request logic generator request
   */
  public CasesExportLogicGenerator(LogicGeneratorRequest request)
  {
    super(request);
  }

  @Override
  ClauseList generateDataFilePredicate()
  {
    // Every column of the data file predicate is declared as a string.
    List<Expr> columnExprs = new ArrayList<>();
    for (String header : _headerVariables)
    {
      columnExprs.add(atom("string", header));
    }
    return list(list(comment("declare data file predicate"),
      constraint(atom("_file", _headerVariables))
        .implies(columnExprs)),
    export_file("_file",
                this._request._dataFile.getPath(),
                this._binding.getFileDefinition().getDelimiter(),
                computeFilePredicateHeaders()));
  }

  @Override
  ClauseList generateRules()
  {
    return generateExportRules().prepend(
      list(
        comment(
          "instruct the compiler to use cases expression hack that breaks negation but enables TDX code"),
        pragma(
          "lang:compiler:HackCasesBreakNegation",
          "",
          "true")));
  }

  ClauseList generateExportRules()
  {
    // All exported bindings feed a single rule that inserts one row per match into _file.
    ConList head = conList(
      insert(atom("_file", this._headerVariables)));

    OptionalColumnGuard optionalColumns = new OptionalColumnGuard();
    ConList casesCodeBase = conList();
    for (PredicateBinding b : this._request._binding.getPredicateBindings())
    {
      if (b.isExported())
      {
        casesCodeBase = casesCodeBase.union(generateExportBody(b,
                                                               optionalColumns));
      }
    }
    // It is an error for a file binding to have no exported predicate binding.
    if (casesCodeBase.isEmpty())
    {
      throw TDXBindingException.of(
        "File binding does not have any predicate binding to export.").file(
          this._request._binding);
    }

    // The guard's code is added only when at least one binding has an optional column.
    if (optionalColumns.isNecessary())
    {
      casesCodeBase = casesCodeBase.union(optionalColumns.generate());
    }

    return list(rule(head, casesCodeBase));
  }

  /**
   * Generate code to export a predicate binding. Non-functional bindings and
   * bindings without optional columns are exported directly. An optional value
   * column is exported with orelse for raw strings and with a cases branch on
   * the value column otherwise.
   *
   * @param binding predicate binding for which the code is being generated
   * @param optionalColumns guard for optional columns if there is at least one
   *          optional column in the binding
   * @return list of expressions to export that predicate
   */
  ConList generateExportBody(PredicateBinding binding,
                             OptionalColumnGuard optionalColumns)
  {
    PredicateSignature sig = binding.getSignature();
    // The value of a functional predicate is its last argument, so its column binding has index
    // arity - 1.
    ColumnBinding valueBinding = sig.hasValue() ?
      binding.getColumnBinding(sig.getArity() - 1) : null;

    // Optional columns are allowed only on the value of a functional predicate, and only without
    // transformation functions. Any other combination is rejected before code is generated.
    if (binding.hasOptionalColumn())
    {
      if (!sig.hasValue())
      {
        throw TDXBindingException.of(
          "Optional columns can only be bound to the value of a functional predicate, but predicate being bound is not functional.",
          binding).optionalColumns(binding.getOptionalColumns());
      }

      for (String optionalColumn : binding.getOptionalColumns())
      {
        if (!valueBinding.hasHeader(optionalColumn))
        {
          throw TDXBindingException.of(
            "Optional columns can only be bound to the value of a functional predicate, not to its keys.",
            binding).column(optionalColumn);
        }
      }

      if (valueBinding.hasExportFunction() ||
        valueBinding.hasExportFunctionInverse())
      {
        throw TDXBindingException.of(
          "Transformation functions currently cannot be applied to optional columns.",
          binding).column(valueBinding);
      }
    }

    List<PointedCode<Var, Expr>> keyList = Lists.newArrayList();
    for (int k = 0; k < sig.getKeyArity(); ++k)
    {
      keyList.add(generateExportExpressions(binding, k));
    }

    PointedCode<Var, Expr> valueCode = null;
    if (sig.hasValue())
    {
      valueCode = generateExportExpressions(binding, sig.getArity() - 1);
    }

    List<Var> keyVars = PointedCode.collectPointers(keyList);

    if (!sig.hasValue())
    {
      // binding has only required columns
      optionalColumns.setHasRequiredBinding();
      return conList(PointedCode.collectCode(keyList),
        atom(sig.getQualifiedName(), keyVars));
    }
    else if (!binding.hasOptionalColumn())
    {
      // binding has only required columns
      optionalColumns.setHasRequiredBinding();
      return conList(PointedCode.collectCode(keyList, valueCode), assign(fun(
        sig.getQualifiedName(), keyVars), valueCode.pointer));
    }
    else
    {
      // The keys are registered with the guard, so a row is exported when the keys exist even
      // though the value may be missing.
      optionalColumns.add(sig.getQualifiedName(), keyVars);

      // A raw string value is used as the header as it is; when the function has no value for the
      // keys, orelse writes "".
      if ("RAW_STRING".equals(valueBinding.getHeaderFormat(0).getId()))
      {
        return conList(
          PointedCode.collectCode(keyList, valueCode),
          orelse(valueCode.pointer, fun(sig.getQualifiedName(),
                                              keyVars), stringLiteral("")));
      }
      else
      {
        // For other formats, a cases expression on the keys converts and formats the value when it
        // exists and writes "" otherwise.
        Var header = var(headerVarName(valueBinding.getHeader()));
        // Inside the branch, the value code binds a separate _checked variable, and the header is
        // assigned from it. This way both branches assign the header in the same manner.
        Var headerChecked = var(this._symbolTable.var(
          header.getName().toLowerCase() + "_checked"));
        return conList(
          PointedCode.collectCode(keyList),
          cases(PointedCode.collectPointers(keyList),
                header,
                branch(
                  conList(
                    new RenameVarRefactoring(header, headerChecked).refactor(valueCode.code),
                    assign(fun(sig.getQualifiedName(), keyVars),
                           valueCode.pointer)),
                  conList(assign(header, headerChecked))),
                simpleBranch(assign(header, stringLiteral("")))));
      }
    }
  }

  /**
   * Generate the expressions needed to bind the data in the column of a
   * predicate binding. Try to convert the signature being bound the signature
   * of the columns.
   *
   * @param predicate predicate being bound
   * @param index index of the column being bound to
   * @return a sequence of expressions that once evaluated, bind the argument of
   *         the predicat descriptor to the column bindings
   */
  PointedCode<Var, Expr> generateExportExpressions(PredicateBinding predicate,
                                                   int index)
  {
    PredicateSignature signature = predicate.getSignature();
    // For an entity signature, the whole signature is bound; otherwise only the argument type at
    // the given index is bound.
    PredicateSignature descriptor = signature.isEntity() ?
      signature :
      this._env.get(signature.getArgument(index));
    ColumnBinding binding = predicate.getColumnBinding(index);
    FileDefinition file = binding.getFileDefinition();

    try
    {
      if (binding.hasExportFunction())
      {
        // A regular export function maps the predicate's value to exactly one column through its
        // single key.
        if (binding.getHeaderCount() != 1)
        {
          throw TDXBindingException.of(
            "Cannot bind to multiple headers using regular export transformation function.",
            predicate).column(binding);
        }
        PredicateSignature curriedFn =
          this._env.get(binding.getExportFunction());
        if (curriedFn.getKeyArity() != 1)
        {
          throw TDXBindingException.of(
            "A regular export transformation function must have a single key.",
            predicate).column(binding).function(
              curriedFn);
        }
        return bind(descriptor,
                    curriedFn,
                    false,
                    ImmutableList.of(file.getProtoColumn(binding.getHeader())));
      }
      else if (binding.hasExportFunctionInverse())
      {
        PredicateSignature fn =
          this._env.get(binding.getExportFunctionInverse());
        // An inverse export function takes one key per header, in header order, and yields the
        // predicate's value.
        if (fn.getKeyArity() != binding.getHeaderCount())
        {
          throw TDXBindingException.of(
            "An inverse export transformation function must bind all of its keys to headers.",
            predicate).column(binding).function(
              fn);
        }
        List<FileColumn> protos = Lists.newArrayList();
        for (String header : binding.getHeaderList())
        {
          protos.add(file.getProtoColumn(header));
        }
        return bind(descriptor, fn, true, protos);
      }
      else
      {
        if (binding.getHeaderCount() != 1)
        {
          throw TDXBindingException.of(
            "Cannot bind to multiple headers without some transformation function.",
            predicate).column(binding);
        }
        return bind(descriptor,
                    file.getProtoColumn(binding.getHeader()));
      }
    }
    catch (TDXBindingException e)
    {
      // The column and binding are attached to any binding error as it propagates.
      throw e.column(binding).binding(predicate);
    }
  }

  /**
   * General function to bind a column to a signature. The header is bound to
   * the column's primitive type, format checks are put in front, and the value
   * is converted to the signature. The result is cached per signature and
   * column.
   *
   * @param signature target signature of the column binding
   * @param column proto column binding that represents the column to be bound
   * @return field containing all needed expression for generating an export
   *         binding and the variable that holds the exported version of that
   *         column
   */
  PointedCode<Var, Expr> bind(PredicateSignature signature,
                              FileColumn column)
  {
    // The generated code is cached per (signature, column), so repeated uses reuse the same
    // variables and code.
    if (this._symbolTable.contains(signature, column))
    {
      return this._symbolTable.get(signature, column);
    }

    // An entity is exported through its refmode value, so it must have a refmode.
    PredicateSignature boundSignature = signature.isEntity() ? getRefModePrimitive(
      signature,
      "Cannot bind entity without refmode directly to a column (try selecting a constructor).") :
      signature;
    List<Expr> body = new ArrayList<>();

    // figure out the primitive type of the column
    String primitiveType = TypeCheckSupport.typeCheck(boundSignature, column);
    PredicateSignature primitive = this._env.get(primitiveType);

    // bind the header to the primitive type
    Var header = var(headerVarName(column.getHeader()));
    PointedCode<Var, Expr> pointedHeader =
      cachedBindToHeader(header, primitive, column);
    body.addAll(pointedHeader.code);

    // format checks go in front of the binding code
    body.addAll(0,
                TypeCheckSupport.addFormatChecks(pointedHeader.pointer,
                                                 header,
                                                 column.getFormat()));

    // convert the primitive type into the signature of the column.
    PointedCode<Var, Expr> converted = convert(signature,
                                               primitive,
                                               pointedHeader.pointer);
    body.addAll(converted.code);

    return this._symbolTable.put(signature,
                                 column,
                                 new PointedCode<Var, Expr>(converted.pointer, body));
  }

  /**
   * Convert a source to a target signature by chaining refmode conversions and
   * primitive type conversions.
   *
   * @param source source signature (any signature)
   * @param target target signature (any signature)
   * @param sourceVar variable that holds the source signature object/value
   * @return field containing all needed expression for generating an export
   *         binding and the variable that holds the converted version of
   *         $sourceVar$.
   */
  private PointedCode<Var, Expr> convert(PredicateSignature source,
                                         PredicateSignature target,
                                         Var sourceVar)
  {
    // Equal signatures need no code; the given variable is itself the result.
    if (source.equals(target))
    {
      return new PointedCode<>(sourceVar);
    }

    List<Expr> body = new ArrayList<>();

    // Steps run from the target side back to the source. Each step introduces a fresh variable one
    // type closer to the source, and the pointer returned holds the value of the source type.
    // Example: an entity source with an int refmode and a string target first gets an int variable
    // converted into the string variable, then a refmode linking a new entity variable to that
    // int.
    Var converted = sourceVar;
    PredicateSignature primitiveSource = source.isEntity() ? getRefModePrimitive(
      source,
      "Cannot convert entity without refmode."):source;
    PredicateSignature primitiveTarget = target.isEntity() ? getRefModePrimitive(
      target,
      "Cannot convert entity without refmode."):target;

    // cross the refmode of the target entity
    if (target.isEntity())
    {
      Var nextConverted =
        var(this._symbolTable.typeVar(primitiveTarget.getQualifiedName()));
      body.add(applyRefmodeConversion(target,
                                      converted,
                                      primitiveTarget,
                                      nextConverted));
      converted = nextConverted;
    }

    if (!primitiveSource.equals(primitiveTarget))
    {
      // convert primitive types (any of which is possibly an entity)
      Var nextConverted =
        var(this._symbolTable.typeVar(primitiveSource.getQualifiedName()));
      body.add(applyPrimitiveConversion(primitiveSource,
                                        nextConverted,
                                        primitiveTarget,
                                        converted));
      converted = nextConverted;
    }

    // cross the refmode of the source entity
    if (source.isEntity())
    {
      Var nextConverted =
        var(this._symbolTable.typeVar(source.getQualifiedName()));
      body.add(applyRefmodeConversion(source,
                                      nextConverted,
                                      primitiveSource,
                                      converted));
      converted = nextConverted;
    }

    return new PointedCode<Var, Expr>(converted, body);
  }

  /**
   * General function to bind a set of columns to signature using a curried
   * transformation function. Caches all code generated by such call, so that
   * future use is reduced to a hash table lookup.
   *
   * @param signature signature being bound
   * @param curriedFn curried signature of the function
   * @param curriedFnInverse determine if we are binding a regular or an inverse
   *          export transformation function
   * @param columns collection of file columns for the binding
   * @return transformation function value as a variable and the sequence of
   *         expressions that bind all of it's arguments.
   */
  PointedCode<Var, Expr> bind(PredicateSignature signature,
                              PredicateSignature curriedFn,
                              boolean curriedFnInverse,
                              List<FileColumn> columns)
  {
    // An inverse function needs one column per key; a regular function has a single key.
    assert (curriedFnInverse && curriedFn.getKeyArity() == columns.size()) || curriedFn.getKeyArity() == 1;

    String key = this._symbolTable.key(signature,
                                       curriedFn,
                                       curriedFnInverse,
                                       columns);

    if (this._symbolTable.contains(key))
    {
      return this._symbolTable.get(key);
    }

    List<Expr> body = new ArrayList<>();

    // For an inverse function, the predicate's value is the function's value. For a regular
    // function, it is the function's key.
    PredicateSignature fnValueSignature =
      this._env.get(curriedFnInverse ? curriedFn.getValueArgument(0) :
        curriedFn.getKeyArgument(0));

    Var fnValueVar = var(this._symbolTable.typeVar(fnValueSignature));
    PointedCode<Var, Expr> fnAsSignature =
      convert(signature, fnValueSignature, fnValueVar);
    body.addAll(fnAsSignature.code);

    Var pointer = fnAsSignature.pointer;

    if (curriedFnInverse)
    {
      List<Expr> paramterizedFnKeyVars = new ArrayList<>();
      for (int i = 0; i < columns.size(); ++i)
      {
        PredicateSignature paramSignature =
          this._env.get(curriedFn.getKeyArgument(i));
        PointedCode<Var, Expr> param = bind(paramSignature, columns.get(i));
        paramterizedFnKeyVars.add(param.pointer);
        body.addAll(param.code);
      }

      // The function applied to the column values yields the predicate's value.
      body.add(assign(fun(curriedFn.getQualifiedName(),
                          paramterizedFnKeyVars),
                      fnValueVar));
    }
    else
    {
      PredicateSignature paramSignature =
        this._env.get(curriedFn.getValueArgument(0));
      PointedCode<Var, Expr> param = bind(paramSignature, columns.get(0));
      body.addAll(param.code);
      // The function applied to the predicate's value yields the column value.
      body.add(assign(fun(curriedFn.getQualifiedName(), fnValueVar),
                      param.pointer));
    }

    return this._symbolTable.put(key,
                                 new PointedCode<Var, Expr>(pointer, body));
  }

  /**
   * Convert between an entity and a non-entity signature using the entity's
   * reference mode. Generates a refmode expression.
   *
   * @param entity entity signature with reference mode concept
   * @param entityVar variable holding the entity
   * @param nonEntity primitive type of the reference mode value
   * @param converted variable holding the reference mode value
   */
  private Expr applyRefmodeConversion(PredicateSignature entity,
                                      Var entityVar,
                                      PredicateSignature nonEntity,
                                      Var converted)
  {
    String typeName = nonEntity.getQualifiedName();

    Optional<PredicateSignature> refMode = getRefMode(entity);
    if (refMode.isPresent())
    {
      PredicateSignature refModeValue = refMode.get();
      PredicateSignature refModeValueType =
        this._env.get(refModeValue.getValueArgument(0));
      // The refmode's value type must match the primitive type exactly; no further conversion is
      // attempted here.
      if (refModeValueType.getQualifiedName().equals(typeName))
      {
        return refmode(refModeValue.getQualifiedName(),
                       entityVar,
                       converted);
      }
      else
      {
        throw TDXBindingException.of(
          "Value after refmode conversion is not of the same type as the predicate argument being bound to it.").type(
            entity).refmodeType(
              refModeValueType).primitiveType(nonEntity);
      }
    }
    else
    {
      throw TDXBindingException.of(
        "Cannot convert between entity without refmode and primitive.").type(
          entity).primitiveType(nonEntity);
    }
  }

  /**
   * Convert a safely convertible primitive type that does not have a refmode.
   *
   * @param source source primitive type to be converted
   * @param converted variable holding the value of the source type
   * @param target target primitive type
   * @param sourceVar variable holding the value of the target type
   * @return assignment of the converted value
   */
  private Expr applyPrimitiveConversion(PredicateSignature source,
                                        Var converted,
                                        PredicateSignature target,
                                        Var sourceVar)
  {
    String sourceName = source.getQualifiedName();
    String targetName = target.getQualifiedName();
    // Only pairs known to TypeCheckSupport are converted; any other pair must use an export
    // function.
    if (TypeCheckSupport.isPrimitiveConvertable(sourceName, targetName))
    {
      return assign(fun(TypeCheckSupport.getConvertFunction(sourceName,
                                                            targetName),
                        converted),
                    sourceVar);
    }
    else
    {
      throw TDXBindingException.of(
        "Cannot convert between types (you can declare a custom conversion with an export function).").sourceType(
          source).targetType(target);
    }
  }

  /**
   * Helper function to allow calling $bind$ with variable arguments.
   */
  PointedCode<Var, Expr> bind(PredicateSignature signature,
                              PredicateSignature functionSignature,
                              boolean functionSignatureInverse,
                              FileColumn... columns)
  {
    return bind(signature,
                functionSignature,
                functionSignatureInverse,
                Arrays.asList(columns));
  }

  /**
   * Helper function to allow calling $bind$ with variable arguments.
   */
  PointedCode<Var, Expr> bind(PredicateSignature signature,
                              PredicateSignature functionSignature,
                              FileColumn... columns)
  {
    return bind(signature, functionSignature, false, Arrays.asList(columns));
  }

  /**
   * Bind a column to a signature and cache the generated code. If repeated, the
   * generation is short-circuited to a hash table lookup.
   *
   * @param signature signature to be converted
   * @param column column to be converted
   * @return pointed code object with the variable pointer to be used by calling
   *         functions as well as the generated code.
   */
  PointedCode<Var, Expr> cachedBindToHeader(Var header,
                                            PredicateSignature signature,
                                            FileColumn column)
  {
    // This shares the (signature, column) cache used by bind.
    return this._symbolTable.contains(signature, column) ?
      this._symbolTable.get(signature, column) :
      this._symbolTable.put(signature,
                            column,
                            bindToHeader(header, signature, column));
  }

  /**
   * Generates the assignment that turns a value of the given primitive type
   * into the string written to the header, according to the column format.
   * Raw string columns are bound to the header variable directly.
   *
   * @param header variable of the header
   * @param signature signature that column will be binded to
   * @param column column being binded
   * @return field containing all needed expression for generating an export
   *         binding and the variable that holds the value of that column
   */
  PointedCode<Var, Expr> bindToHeader(Var header,
                                      PredicateSignature signature,
                                      FileColumn column)
  {
    String type = signature.getQualifiedName();
    DelimitedFile.Format format = column.getFormat();

    // A raw string column is the header variable itself, with no conversion or format code.
    if ("RAW_STRING".equals(format.getId()))
    {
      return new PointedCode<>(header);
    }

    Var valueVar = var(this._symbolTable.typeVar(type));
    switch (type)
    {
    case "string":
      // The header is the value with surrounding whitespace trimmed.
      return new PointedCode<>(valueVar,
        assign(fun("string:trim", valueVar), header));
    case "boolean":
      if (format.getParamCount() != 1)
      {
        throw TDXBindingException.of("BOOLEAN format must have a single parameter.").column(
          column).format(column.getFormat());
      }
      // The single parameter is "TRUE;FALSE". For example, "Y;N" writes Y for true and N for
      // false. String.split drops trailing empty parts, so "Y;" yields one part and is rejected.
      String[] booleanConds = format.getParam(0).split(";");
      if (booleanConds.length != 2)
      {
        throw TDXBindingException.of("BOOLEAN parameter must have syntax TRUE;FALSE.").column(
          column).format(column.getFormat());
      }
      return new PointedCode<>(valueVar,
        assign(header, fun(
          "string:cond",
          valueVar,
          stringLiteral(booleanConds[0]),
          stringLiteral(booleanConds[1]))));
    case "datetime":
      // Takes a format string plus an optional timezone; the timezone defaults to UTC.
      if (format.getParamCount() == 0 || format.getParamCount() > 2)
      {
        throw TDXBindingException.of(
          column.getFormat().getId() +
            " format must have a single format parameter and optionally a timezone.").column(
              column).format(column.getFormat());
      }
      String timezone = "UTC";
      if (format.getParamCount() > 1)
      {
        timezone = format.getParam(1);
      }
      return new PointedCode<>(valueVar,
        assign(fun("datetime:formatTZ",

          valueVar,
          stringLiteral(format.getParam(0)),
          stringLiteral(timezone)), header));
    default:
    {
      // Any other primitive type needs a registered conversion to string.
      if (!TypeCheckSupport.isPrimitiveConvertable(type, "string"))
      {
        throw TDXBindingException.of("Cannot convert to string.").type(
          signature).column(column);
      }
      String convertFunction =
        TypeCheckSupport.getConvertFunction(type, "string");
      return new PointedCode<>(valueVar,
        assign(fun(convertFunction, valueVar), header));
    }
    }
  }
}
