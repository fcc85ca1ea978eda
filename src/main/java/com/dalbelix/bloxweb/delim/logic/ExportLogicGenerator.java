/*
 * Generates the Datalog clauses that export bound predicates into a delimited file: a declaration
 * that types every file column as string, and a script whose body joins the exported predicates
 * and whose rules insert one file row per result. generateRules passes each exported predicate
 * binding to generateExportBody. That method gets code from generateExportExpressions and the
 * bind/convert/bindToHeader chain, which turns a predicate value into a header string variable.
 * The bind methods memoize their code in the shared symbol table, so a predicate and column bound
 * twice reuse the same variables. Optional functional predicates do not join the body; they feed
 * per-column scalars, and the keys they need are checked against the body afterwards.
 */
package com.dalbelix.bloxweb.delim.logic;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.dalbelix.bloxweb.delim.ColumnBinding;
import com.dalbelix.bloxweb.delim.DelimitedFile;
import com.dalbelix.bloxweb.delim.FileDefinition;
import com.dalbelix.bloxweb.delim.PredicateBinding;
import com.dalbelix.bloxweb.logic.PredicateSignature;
import com.dalbelix.generator.simple.DatalogBuilder;
import com.dalbelix.generator.simple.FindExprVisitor;
import com.dalbelix.generator.simple.ast.Atom;
import com.dalbelix.generator.simple.ast.Clause;
import com.dalbelix.generator.simple.ast.ClauseList;
import com.dalbelix.generator.simple.ast.ConList;
import com.dalbelix.generator.simple.ast.Delta;
import com.dalbelix.generator.simple.ast.Expr;
import com.dalbelix.generator.simple.ast.Fun;
import com.dalbelix.generator.simple.ast.Var;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import static com.dalbelix.generator.simple.DatalogBuilder.*;

/**
 * Each generated expression is paired with the variable that carries its result as a PointedCode;
 * callers splice the code into rule bodies and refer to the pointer.
 */
public final class ExportLogicGenerator extends LogicGenerator {
   public ExportLogicGenerator(LogicGeneratorRequest request) {
      super(request);
   }

   @Override
   ClauseList generateDataFilePredicate() {
      // One string type atom per header variable: for header variables a and b the constraint
      // reads _file(a, b) implies string(a), string(b).
      List<Atom> headerAtoms = new ArrayList<>();
      for(String var : _headerVariables) {
         headerAtoms.add(atom("string", var));
      }

      // The file declaration's access string is "export " followed by the request's file mode, the
      // header list comes from computeFilePredicateHeaders, and the last optional is left empty.
      return list(
            list(comment("declare data file predicate"),
                  constraint(atom("_file", _headerVariables)).implies(headerAtoms)),
            file("_file", _request._dataFile.getPath(),
                  _binding.getFileDefinition().getDelimiter(),
                  Optional.of(computeFilePredicateHeaders()),
                  "export " + _request.getFileMode(),
                  Optional.<String>empty()));
   }

   @Override
   ClauseList generateRules() {
      List<Clause> rules = Lists.newArrayList();

      // script body
      String[] args = new String[_binding.getFileDefinition().getColumnCount()];
      // One anonymous argument per file column, e.g. three columns give _file(_, _, _); this
      // insert becomes the first part of the script.
      Arrays.fill(args, "_");
      ConList headerInsert = conList(insert(atom("_file", args)));

      // Shared accumulator: optional functional bindings add argument clauses and required keys
      // here, and required or non-functional bindings mark it as having a required binding.
      OptionalColumnScriptData optionalColumnData = new OptionalColumnScriptData();
      // Sparse-export checks gathered while walking the bindings; each entry is a body that, when
      // it holds, marks a row for writing.
      List<ConList> denseExportChecks = new ArrayList<>();

      // export body
      ConList exportBody = conList();
      // Optional functional bindings return an empty conjunction here, so only required and
      // non-functional bindings grow the join.
      for(PredicateBinding binding : _binding.getPredicateBindings()) {
         if(binding.isExported()) {
            exportBody = exportBody.union(generateExportBody(binding, optionalColumnData, denseExportChecks));
         }
      }

      // The error text states the condition reported here: none of the exported bindings is a
      // required predicate binding.
      if(optionalColumnData.isDisjunctionNecessary()) {
         throw TDXBindingException.of("File binding does not have any required predicate binding.")
               .file(_binding);
      }

      // An empty body means no binding contributed an atom or assignment, e.g. when no binding is
      // exported at all.
      if(exportBody.isEmpty()) {
         throw TDXBindingException.of("File binding does not have any predicate binding to export.")
               .file(_binding);
      }

      // Checks are only generated for sparse export when no required
      // function has a non-default value.
      List<ConList> checks = !_binding.hasRequiredFunctionNonDefaultValue() && !_request._denseExport ?
            denseExportChecks : ImmutableList.<ConList>of();

      // Row-writing rules come before the optional column clauses in the script's rule list.
      rules.addAll(generateExportArgumentRule(checks).getClauses());

      // join with required predicate if necessary
      for(Map.Entry<Var, List<String>> requiredVariables : optionalColumnData.getRequiredVariables().entrySet()) {
         // Each variable an optional predicate needs as a required key must occur somewhere in the
         // export body, since that is where the optional lookup meets required data; otherwise
         // binding fails and names the predicates that share that key.
         FindExprVisitor findVariable = new FindExprVisitor(requiredVariables.getKey());
         findVariable.visit(exportBody);
         if(!findVariable.found()) {
            throw TDXBindingException.of("Cannot find a join for the keys of these optional predicates. " +
                  "This happens if a functional predicate with an optional column has a key that needs some " +
                  "transformation before joining with a required predicate (e.g. a type conversion or an " +
                  "export function). This is currently not supported.")
                  .with("predicates", Joiner.on(", ").join(requiredVariables.getValue()))
                  .file(_binding);
         }
      }
      // The clauses that fill the optional column scalars are added only after every required key
      // has been located.
      rules.addAll(optionalColumnData.getArgumentClauses().getClauses());

      return list(
            comment("script to export rows"),
            script(headerInsert, list(rules), exportBody),
            pragma("lang:compiler:error:CIRCUIT_PROJECTION", null, "false"))
         .unique();
   }

   /**
    * Name of the per-row scalar holding the string written to an optional column: "_" in front of
    * the header variable name.
    */
   public static String localHeaderVar(String header) {
      return "_" + headerVarName(header);
   }

   /**
    * Name of the scalar that holds an optional column's value only when the optional predicate
    * defines one: "_opt_" in front of the header variable name.
    */
   public static String optionalHeaderVar(String header) {
      return "_opt_" + headerVarName(header);
   }

   /**
    * Maps each key variable to the header function named after that variable, so a predicate can
    * be read at the keys of the row being exported.
    */
   public static List<Fun> currentScalars(List<Var> keys) {
      List<Fun> var_keys = Lists.newArrayList();
      for(Var key : keys) {
         var_keys.add(generateHeaderFunction(key.getName()));
      }
      return var_keys;
   }

   /**
    * Builds the rule that inserts one row, with one argument per file header in header order.
    */
   ClauseList generateExportArgumentRule(List<ConList> checks) {
      FileDefinition file = _request._binding.getFileDefinition();
      List<Clause> rules = Lists.newArrayList();

      List<Expr> args = Lists.newArrayList();
      // Each header falls into one of three cases. If it is required or covered by a required
      // binding, it reads the header function directly. If it is unbound, it writes the export
      // default as a literal. If only optional bindings cover it, it uses a local scalar that
      // falls back to the default.
      for(String header : file.getColumnHeaders()) {
         if(file.isRequired(header) || _request._binding.isBoundByRequiredPredicateBinding(header)) {
            args.add(generateHeaderFunction(header));
         } else if(!_request._binding.isBound(header)) {
            args.add(stringLiteral(_request._binding.getExportDefaultValue(header)));
         } else {
            rules.addAll(declareOptionalScalar(header).getClauses());
            args.add(fun(localHeaderVar(header)));
         }
      }
      // The insert target is _file qualified with the request's block name and a colon.
      Delta argument = insert(atom(_request._blockName + ":" + "_file", args));
      // Without checks every row is written unconditionally.
      if(checks.isEmpty()) {
         rules.add(comment("export current values (and potential optional values)"));
         rules.add(rule(argument));
      } else {
         rules.add(comment("declare a flag that holds a boolean for whether this tuple should be exported"));
         // With checks, a boolean scalar flag gates the insert; every check gets its own rule that
         // sets the flag to true, so a row is written when any single check holds.
         rules.add(constraint(assign(fun("_export_row"), var("x"))).implies(atom("boolean", "x")));

         rules.add(comment("write to file if the flag is true"));
         rules.add(rule(conList(argument), conList(assign(fun("_export_row"), literal("true")))));

         rules.add(comment("generate checks to set the flag"));
         for(ConList check : checks) {
            rules.add(rule(conList(assign(fun("_export_row"), literal("true"))), check));
         }
      }
      return list(rules);
   }

   /**
    * Two string scalars per optional column: the _opt_ one is set by the argument clauses from
    * generateExportBody, and the local one is what the row insert reads.
    */
   final ClauseList declareOptionalScalar(String header) {
      return list(
            comment("hold the value of optional column '" + header + "', if any"),
            constraint(assign(fun(optionalHeaderVar(header)), var("x"))).implies(atom("string", "x")),

            comment("compute the value to export optional column '" + header + "'"),
            constraint(assign(fun(localHeaderVar(header)), var("x"))).implies(atom("string", "x")),

            rule(conList(assign(fun(localHeaderVar(header)), stringLiteral(_binding.getExportDefaultValue(header)))), 
                  conList(not(assign(fun(optionalHeaderVar(header)), ANON)))),
            rule(assign(fun(localHeaderVar(header)), fun(optionalHeaderVar(header)))));
   }

   /**
    * Returns the conjunction this binding adds to the export body; optional functional bindings
    * return an empty one and instead register rules and required keys in optionalColumnData.
    */
   ConList generateExportBody(
      PredicateBinding binding, OptionalColumnScriptData optionalColumnData,
      List<ConList> denseExportChecks) {
      PredicateSignature sig = binding.getSignature();

      // The value column is the last argument, at arity minus one, and exists only for functional
      // predicates.
      ColumnBinding valueColumn = sig.hasValue() ? binding.getColumnBinding(sig.getArity()-1) : null;

      List<PointedCode<Var, Expr>> argumentCode = Lists.newArrayList();
      // Key expressions are produced in key order; their pointers become the predicate's arguments
      // and their code goes into the body.
      for (int i = 0; i < sig.getKeyArity(); i++) {
         argumentCode.add(generateExportExpressions(binding, i));
      }
      List<Var> var_arguments = PointedCode.collectPointers(argumentCode);
      List<Expr> expr_arguments = PointedCode.collectCode(argumentCode);

      PointedCode<Var, Expr> valueExpr = null;
      if (sig.hasValue()) {
         valueExpr = generateExportExpressions(binding, sig.getArity()-1);
         // The value's conversion code is appended after the key code, so expr_arguments holds
         // code, not only arguments.
         expr_arguments.addAll(valueExpr.code);
      }

      // A predicate without a value is joined as a plain atom over its key variables.
      if(!sig.hasValue()) {
         optionalColumnData.setHasRequiredBinding();
         return conList(expr_arguments, atom(sig.getQualifiedName(), var_arguments));
      } else if(binding.isRequired()) {
         optionalColumnData.setHasRequiredBinding();
         // For sparse export, a required function with a default value adds a check that the
         // current value differs from the default, so rows holding only defaults can be left out.
         if(!_request._denseExport && sig.hasDefaultValue()) {
            denseExportChecks.add(conList(
                    not(assign(fun("current:" + valueExpr.pointer.getName()),
                            getDefaultValueConstant(sig)))));
         }
         // Required functions are joined by assigning their value to the value expression's
         // pointer.
         return conList(expr_arguments, assign(fun(sig.getQualifiedName(), var_arguments), valueExpr.pointer));
      } else {
         List<Expr> valueSelectionBody = Lists.newArrayList();

         valueSelectionBody.addAll(valueExpr.code);
         // The sparse check reads the function at the current row's key scalars and applies the
         // default value check to the result.
         if(sig.hasDefaultValue()) {
            ConList currentIsDefault = conList(
                    assign(fun(sig.getQualifiedName(), currentScalars(var_arguments)),
                           valueExpr.pointer),
                    getDefaultValueCheck(valueExpr.pointer, sig));
            if (!_request._denseExport) {
               denseExportChecks.add(currentIsDefault);
            }
            valueSelectionBody.add(getDefaultValueCheck(valueExpr.pointer, sig));
         }

         // var_optional holds the arguments used to read the optional function; var_required holds
         // the key variables that must be found in the export body.
         List<Expr> var_optional = Lists.newArrayList();
         List<Var> var_required = Lists.newArrayList();
         // Compute the expressions that are used in the export rule.
         // Required headers use the current value.
         // Optional headers use a variable that will hold the potential defined value.
         for(int i = 0; i < sig.getKeyArity(); i++) {
            ColumnBinding key_binding = binding.getColumnBinding(i);
            String header = key_binding.getHeader();

            // A key counts as required when it spans several headers, is a required column, or is
            // bound by a required binding; it is then read through the current function of its
            // variable.
            if(key_binding.getHeaderCount() > 1 || _request._binding.getFileDefinition().isRequired(header)
                    || _request._binding.isBoundByRequiredPredicateBinding(header)) {
               var_optional.add(generateCurrentFunction(var_arguments.get(i).getName()));
               var_required.add(var_arguments.get(i));
            } else {
               // Otherwise a fresh string variable is tied to the key column's _opt_ scalar and,
               // when needed, converted to the key's type.
               Var optionalVar = new Var(_symbolTable.var("v"));
               PointedCode<Var, Expr> convert = convert(_env.get(sig.getArgument(i)), new PredicateSignature("string"), optionalVar);
               var_optional.add(convert.pointer);
               // Conversion code is only added when a conversion was needed. If the key type is
               // already string, convert returns the same variable.
               if(convert.pointer != optionalVar) {
                  valueSelectionBody.addAll(convert.code);
               }
               valueSelectionBody.add(assign(fun(optionalHeaderVar(key_binding.getHeader())), optionalVar));
            }
         }

         // The rule sets the value column's _opt_ scalar from the header variable named after that
         // column, whenever the optional function is defined at those arguments and the selection
         // body holds.
         optionalColumnData.addArgumentClauses(list(
               comment("set the value of the optional column '" + valueColumn.getHeader() + "', if any"),
               rule(conList(assign(fun(optionalHeaderVar(valueColumn.getHeader())), var(headerVarName(valueColumn.getHeader())))),
                     conList(assign(fun(sig.getQualifiedName(), var_optional), valueExpr.pointer), valueSelectionBody))
         ));

         // Records the required keys under this predicate's name; generateRules later checks that
         // each one appears in the export body.
         optionalColumnData.require(sig.getQualifiedName(), var_required);
         return conList();
      }
   }

   /**
    * Produces the code for argument i of a binding, using an export function, an inverse export
    * function, or a direct bind to the column.
    */
   PointedCode<Var, Expr> generateExportExpressions(PredicateBinding pred, int i) {
      ColumnBinding column = pred.getColumnBinding(i);

      // A column with header TDX_OFFSET maps to the anonymous variable and adds no code.
      if("TDX_OFFSET".equals(column.getHeader())) {
         return new PointedCode<>(var("_"));
      }

      PredicateSignature boundSignature = pred.getSignature();
      // For an entity predicate the argument type is the predicate itself; otherwise the
      // argument's signature comes from the environment.
      PredicateSignature argSignature = boundSignature.isEntity() ?
              boundSignature : _env.get(boundSignature.getArgument(i));

      FileDefinition fileDefinition = column.getFileDefinition();
      PointedCode<Var, Expr> value;
      try {
         if(column.hasExportFunction()) {
            if(column.getHeaderCount() != 1) {
               throw TDXBindingException.of("Cannot bind to multiple headers using regular export transformation function.",
                     pred).column(column);
            }
            // must have a single argument that is asserted into
            PredicateSignature functionSignature = _env.get(column.getExportFunction());
            if(functionSignature.getKeyArity() != 1) {
               throw TDXBindingException.of("A regular export transformation function must have a single key.",
                     pred).column(column).function(functionSignature);
            }
            // A regular function has one key and one header: the function links its key to the
            // value bound from that single column.
            value = bind(argSignature, functionSignature, false, ImmutableList.of(fileDefinition.getProtoColumn(column.getHeader())));
         } else if(column.hasExportFunctionInverse()) {
            // arguments are exported directly
            PredicateSignature functionSignature = _env.get(column.getExportFunctionInverse());
            // An inverse function needs one key per header, e.g. a column over two headers needs a
            // function with two keys, each bound to its own column.
            if(functionSignature.getKeyArity() != column.getHeaderCount()) {
               throw TDXBindingException.of("An inverse export transformation function must bind all of its keys to headers.",
                     pred).column(column).function(functionSignature);
            }
            List<DelimitedFile.FileColumn> protoColumns = Lists.newArrayList();
            for (String header : column.getHeaderList()) {
               protoColumns.add(fileDefinition.getProtoColumn(header));
            }
            value = bind(argSignature, functionSignature, true, protoColumns);
         } else {
            if(column.getHeaderCount() != 1) {
               throw TDXBindingException.of("Cannot bind to multiple headers without some transformation function.",
                     pred).column(column);
            }
            value = bind(argSignature, fileDefinition.getProtoColumn(column.getHeader()));
         }
      } catch (TDXBindingException e) {
         // Any binding error raised below is tagged with this column and binding before it is
         // rethrown.
         throw e.column(column).binding(pred);
      }
      return value;
   }

   /*************************************************************
    * Data file export
    ************************************************************/

   PointedCode<Var, Expr> bind(PredicateSignature pred, DelimitedFile.FileColumn column) {
      // Results are memoized by signature and column, so binding the same pair again reuses the
      // variables and adds no duplicate code.
      if (_symbolTable.contains(pred, column)) {
         return _symbolTable.get(pred, column);
      }

      PredicateSignature originalPred = pred;
      // Entities are bound through their refmode primitive; the original signature is kept for the
      // final conversion and for the cache key.
      if(pred.isEntity()) {
         pred = getRefModePrimitive(pred, "Cannot bind entity without refmode directly to a column (try selecting a constructor).");
      }

      List<Expr> body = new ArrayList<Expr>();

      // TypeCheckSupport.typeCheck names the type the column's text is converted to, given the
      // primitive and the column.
      PredicateSignature convertTo = _env.get(TypeCheckSupport.typeCheck(pred, column));

      Var headerVar = DatalogBuilder.var(headerVarName(column.getHeader()));
      // Uses the same (signature, column) table as this method, keyed by the converted type; the
      // entry written at the end is keyed by the original signature.
      PointedCode<Var, Expr> stringValue = cachedBindToHeader(headerVar, convertTo, column);
      body.addAll(stringValue.code);

      // Format checks are inserted at the front of the body, before the header code;
      // UUID-formatted int128 columns get none.
      if(!("UUID".equals(column.getFormat().getId()) && "int128".equals(convertTo.getQualifiedName()))) { // no format checks for UUID formatted int128 values
         body.addAll(0, TypeCheckSupport.addFormatChecks(stringValue.pointer, headerVar, column.getFormat()));
      }

      // Converts the column-typed value back to the original signature, e.g. through a refmode for
      // an entity.
      PointedCode<Var, Expr> value = convert(originalPred, convertTo, stringValue.pointer);
      body.addAll(value.code);

      return _symbolTable.put(originalPred, column, new PointedCode<Var, Expr>(value.pointer, body));
   }

   /**
    * The variable holds a value of targetType; the returned pointer holds the matching value of
    * currentType, linked by up to three steps. Equal types return the variable itself with no
    * code.
    */
   PointedCode<Var, Expr> convert(PredicateSignature currentType, PredicateSignature targetType, Var variable) {
      if(currentType.equals(targetType)) {
         return new PointedCode<Var, Expr>(variable);
      }

      List<Expr> body = new ArrayList<Expr>();
      Var currentVariable = variable;

      PredicateSignature currentPrimitive = currentType.isEntity() ?
            getRefModePrimitive(currentType, "Cannot convert entity without refmode.") : currentType;

      PredicateSignature targetPrimitive = targetType.isEntity() ?
            getRefModePrimitive(targetType, "Cannot convert entity without refmode.") : targetType;

      // Each step allocates a fresh variable that becomes the input of the next step: target
      // refmode first, then primitive conversion, then the current entity's refmode.
      if(targetType.isEntity()) {
         // convert the target entity to its refmode primitive
         Var tmpVar = DatalogBuilder.var(_symbolTable.typeVar(targetPrimitive.getQualifiedName()));
         body.add(applyRefmodeConversion(targetType, currentVariable, targetPrimitive, tmpVar));
         currentVariable = tmpVar;
      }

      // A primitive conversion is emitted only when the two primitives differ.
      if(!currentPrimitive.equals(targetPrimitive)) {
         // convert primitive types
         Var tmpVar = DatalogBuilder.var(_symbolTable.typeVar(currentPrimitive.getQualifiedName()));
         body.add(applyPrimitiveConversion(currentPrimitive, tmpVar, targetPrimitive, currentVariable));
         currentVariable = tmpVar;
      }

      if(currentType.isEntity()) {
         // convert the refmode primitive to the current entity type
         Var tmpVar = DatalogBuilder.var(_symbolTable.typeVar(currentType.getQualifiedName()));
         body.add(applyRefmodeConversion(currentType, tmpVar, currentPrimitive, currentVariable));
         currentVariable = tmpVar;
      }

      return new PointedCode<Var, Expr>(currentVariable, body);
   }

   /**
    * Binds a value through a transformation function over the given columns, memoized under a key
    * built from all four inputs.
    */
   PointedCode<Var, Expr> bind(PredicateSignature pred, PredicateSignature functional, boolean inverse,
                               List<DelimitedFile.FileColumn> columns) {
      assert (inverse && functional.getKeyArity() == columns.size()) ||
              (functional.getKeyArity() == 1);

      String key = _symbolTable.key(pred, functional, inverse, columns);
      if(_symbolTable.contains(key)) {
         return _symbolTable.get(key);
      }

      List<Expr> body = new ArrayList<Expr>();
      // The predicate's value meets the function at its value for an inverse function and at its
      // key otherwise; typeVar has that type and is converted to pred's type.
      PredicateSignature typeSignature = _env.get(inverse ? functional.getValueArgument(0) : functional.getKeyArgument(0));

      Var typeVar = DatalogBuilder.var(_symbolTable.typeVar(typeSignature));
      PointedCode<Var, Expr> convert = convert(pred, typeSignature, typeVar);
      body.addAll(convert.code);
      Var resultVar = convert.pointer;

      // Inverse: each function key is bound to its own column and the function maps those keys to
      // typeVar. Regular: the function maps typeVar to the value bound from the single column.
      if(inverse) {
         List<Expr> keys = new ArrayList<Expr>();
         for (int i = 0; i < columns.size(); ++i) {
            PointedCode<Var, Expr> argument = bind(_env.get(functional.getKeyArgument(i)), columns.get(i));
            keys.add(argument.pointer);
            body.addAll(argument.code);
         }
         body.add(assign(fun(functional.getQualifiedName(), keys), typeVar));
      } else {
         PointedCode<Var, Expr> value = bind(_env.get(functional.getValueArgument(0)), columns.get(0));
         body.addAll(value.code);
         body.add(assign(fun(functional.getQualifiedName(), typeVar), value.pointer));
      }
      // The pointer is the converted variable of pred's type, which differs from typeVar when a
      // conversion was needed.
      return _symbolTable.put(key, new PointedCode<Var, Expr>(resultVar, body));
   }

   /**
    * Emits a refmode link between an entity variable and a primitive variable, but only when the
    * name of the entity's refmode value type matches the requested primitive.
    */
   private Expr applyRefmodeConversion(PredicateSignature boundSignature, Var to, PredicateSignature typeSignature, Var from) {
      String queryType = typeSignature.getQualifiedName();
      Optional<PredicateSignature> refmodeOptional = getRefMode(boundSignature);
      if(refmodeOptional.isPresent()) {
         PredicateSignature refmode = refmodeOptional.get();

         PredicateSignature refmodeReturnType = _env.get(refmode.getValueArgument(0));
         if(refmodeReturnType.getQualifiedName().equals(queryType)) {
            return DatalogBuilder.refmode(refmode.getQualifiedName(), to, from);
         } else {
            throw TDXBindingException.of("Value after refmode conversion is not of the same type as the predicate" +
                    " argument being bound to it.")
                    .type(boundSignature).refmodeType(refmodeReturnType).primitiveType(typeSignature);
         }
      } else {
         throw TDXBindingException.of("Cannot convert between entity without refmode and primitive.")
                 .type(boundSignature).primitiveType(typeSignature);
      }
   }

   private Expr applyPrimitiveConversion(PredicateSignature currentType, Var currentVar, PredicateSignature targetType, Var targetVar) {
      String currentTypeName = currentType.getQualifiedName();
      String targetTypeName = targetType.getQualifiedName();
      if(TypeCheckSupport.isPrimitiveConvertable(currentTypeName, targetTypeName)) {
         // Emits convertFn(currentVar) = targetVar, using the function TypeCheckSupport names for
         // converting current to target.
         return assign(fun(TypeCheckSupport.getConvertFunction(currentTypeName, targetTypeName), currentVar), targetVar);
      } else {
         throw TDXBindingException.of("Cannot convert between types (you can declare a custom conversion with an export function).")
                 .sourceType(currentType).targetType(targetType);
      }
   }

   PointedCode<Var, Expr> bind(PredicateSignature pred, PredicateSignature functional, boolean inverse,
                               DelimitedFile.FileColumn... columns) {
      // Varargs form of the list-based bind.
      return this.bind(pred, functional, inverse, Arrays.asList(columns));
   }

   PointedCode<Var, Expr> bind(PredicateSignature pred, PredicateSignature functional,
                               DelimitedFile.FileColumn... columns) {
      // Varargs form for regular, non-inverse functions.
      return this.bind(pred, functional, false, Arrays.asList(columns));
   }

   /**
    * Memoized bindToHeader, keyed by the converted type and the column.
    */
   PointedCode<Var, Expr> cachedBindToHeader(Var headerVar, PredicateSignature pred, DelimitedFile.FileColumn column) {
      if (_symbolTable.contains(pred, column)) {
         return _symbolTable.get(pred, column);
      }
      PointedCode<Var, Expr> value = bindToHeader(headerVar, pred, column);
      return _symbolTable.put(pred, column, value);
   }

   /**
    * Returns a variable of the given type linked to the header's string variable, along with the
    * code that links them.
    */
   PointedCode<Var, Expr> bindToHeader(Var headerVar, PredicateSignature pred, DelimitedFile.FileColumn column) {
      String type = pred.getQualifiedName();
      DelimitedFile.Format format = column.getFormat();

      // Short-circuit for no conversion
      if("RAW_STRING".equals(format.getId())) {
         // RAW_STRING columns use the header variable as the value and add no code, not even
         // trimming.
         return new PointedCode<Var, Expr>(headerVar);
      }

      // allocate type variable
      Var typeVar = DatalogBuilder.var(_symbolTable.typeVar(type));

      switch(type) {
         case "string": // fast path
            // Strings are linked through string:trim applied to the value.
            return new PointedCode<Var, Expr>(
                  typeVar,
                  assign(fun("string:trim", typeVar), headerVar));

         case "boolean": {
            if(format.getParamCount() != 1) {
               throw TDXBindingException.of("BOOLEAN format must have a single parameter.")
                     .column(column).format(column.getFormat());
            }
            // The single parameter is TRUE;FALSE text: "Y;N" gives literals Y and N; "Y;" splits
            // into one part and is rejected; a trailing separator, as in "Y;N;", still yields two
            // parts.
            String[] booleanParams = format.getParam(0).split(";");
            if(booleanParams.length != 2) {
               throw TDXBindingException.of("BOOLEAN parameter must have syntax TRUE;FALSE.")
                     .column(column).format(column.getFormat());
            }
            return new PointedCode<Var, Expr>(
                  typeVar,
                  assign(headerVar, fun("string:cond", typeVar, stringLiteral(booleanParams[0]), stringLiteral(booleanParams[1]))));
         }

         case "datetime":
            // Needs one format parameter and at most one timezone, so 0 or 3 or more parameters
            // fail; without the second parameter UTC is used.
            if(format.getParamCount() == 0 || format.getParamCount() > 2) {
               throw TDXBindingException.of(column.getFormat().getId() + " format must have a single format parameter and optionally a timezone.")
                     .column(column).format(column.getFormat());
            }
            String timezone = "UTC";
            if(format.getParamCount() > 1) {
               timezone = format.getParam(1);
            }
            return new PointedCode<Var, Expr>(
                  typeVar,
                  assign(fun("datetime:formatTZ", typeVar, stringLiteral(format.getParam(0)), stringLiteral(timezone)), headerVar));

         default: // conversion to string or uuid
            // Any other type is converted to uuid for UUID-format columns and to string otherwise,
            // if TypeCheckSupport reports a conversion for that pair.
            String targetType = "UUID".equals(format.getId()) ? "uuid" : "string";
            if(TypeCheckSupport.isPrimitiveConvertable(type, targetType)) {
               return new PointedCode<Var, Expr>(typeVar,
                     assign(fun(TypeCheckSupport.getConvertFunction(type, targetType), typeVar), headerVar));
            } else {
               throw TDXBindingException.of("Cannot convert to string.")
                     .type(pred).column(column);
            }
      }
   }
}
