/*
 * Turns a delimited-file binding into Datalog program text. generate() first validates the column
 * formats and the file mode, then asks the subclass for the data-file predicate clauses and the
 * rule clauses, in that order. It checks the result with DatalogEnv and returns the rendered text.
 * Subclasses share the symbol table, which hands out fresh variable names, and the environment,
 * which resolves predicate signatures (for example, when following refmodes up a type hierarchy or
 * building default-value checks).
 */
package com.dalbelix.bloxweb.delim.logic;

import static com.dalbelix.bloxweb.delim.logic.TypeCheckSupport.canBeEmpty;
import static com.dalbelix.generator.simple.DatalogBuilder.assign;
import static com.dalbelix.generator.simple.DatalogBuilder.fun;
import static com.dalbelix.generator.simple.DatalogBuilder.list;
import static com.dalbelix.generator.simple.DatalogBuilder.literal;
import static com.dalbelix.generator.simple.DatalogBuilder.not;
import static com.dalbelix.generator.simple.DatalogBuilder.stringLiteral;

import com.beust.jcommander.internal.Lists;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.dalbelix.bloxweb.delim.DelimitedFile;
import com.dalbelix.bloxweb.delim.FileBinding;
import com.dalbelix.bloxweb.delim.FileDefinition;
import com.dalbelix.bloxweb.logic.Environment;
import com.dalbelix.bloxweb.logic.PredicateSignature;
import com.dalbelix.common.protocol.CommonProto;
import com.dalbelix.generator.simple.DatalogEnv;
import com.dalbelix.generator.simple.Util;
import com.dalbelix.generator.simple.ast.ClauseList;
import com.dalbelix.generator.simple.ast.Expr;
import com.dalbelix.generator.simple.ast.Fun;
import com.dalbelix.generator.simple.ast.Literal;
import com.dalbelix.generator.simple.ast.Var;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

/**
 * Abstract LogicGenerator class.  This class provides common methods used by
 * all subclasses.
 */
abstract public class LogicGenerator {

  /**
   * Shared literal for the underscore token, for clause arguments that stay unnamed.
   */
  public final static Literal ANON = literal("_");

  protected final SymbolTable _symbolTable;
  protected final LogicGeneratorRequest _request;
  /**
   * Holds one variable name per column header, in the file definition's order. The names come from
   * the symbol table, so a header that repeats gets a numbered suffix.
   */
  protected final String[] _headerVariables;

  
  protected final Environment _env;

  protected final FileBinding _binding;

  LogicGenerator(LogicGeneratorRequest request) { 
    this._request = request;
    // The symbol table must exist before the headers are computed, because
    // computeDataFilePredicateHeaders draws its names from it. _binding is not yet assigned at
    // this point, so the file definition is passed in directly.
    this._symbolTable = new SymbolTable();

    this._headerVariables = computeDataFilePredicateHeaders(request._binding.getFileDefinition());
    _env = request._env;
    _binding = request._binding;
  }



  /**
   * Delegates to Util.createVarName so that header-derived names follow the generator's variable
   * naming.
   */
  public static String headerVarName(String name) {
    return Util.createVarName(name);
  }

  
  /**
   * Builds a function term named "current:" plus the header's variable name, as produced by
   * currentHeaderVar.
   */
  public static Fun generateHeaderFunction(String header) {
    return fun(currentHeaderVar(header));
  }


  public static Fun generateCurrentFunction(String pred) {
    return fun("current:"+pred);
  }

  
  public static List<Fun> generateHeaderFunctions(List<String> headers) {

    List<Fun> r = Lists.newArrayList();

    for (String header : headers) {
      r.add(generateHeaderFunction(header));
    }

    return r;
  }
  

  public String generate() {

    // Validation runs before any clause is built, so a bad binding fails with a
    // TDXBindingException instead of producing partial logic.
    validate();
    ClauseList clauses = generateClauses();

    // The clauses are wrapped in a DatalogEnv and checked by validateEnv before being rendered to
    // text.
    DatalogEnv env = new DatalogEnv(clauses.getClauses());
    
    env.validateEnv();

    return env.toString();
    
  }


  /**
   * Validates the column formats of the binding and the file mode.
   */
  void validate() {

    // A column that is not required may not use a format for which canBeEmpty holds. The exception
    // records the offending column and its format.
    for (DelimitedFile.FileColumn column : _binding.getFileDefinition().getColumns()) {
      if (!column.getRequired() &&
          canBeEmpty(column.getFormat())) {
        throw TDXBindingException.of("This format is not allowed on an optional column.")
            .column(column)
            .format(column.getFormat());
      }
    }

    // The file mode is split on whitespace. Each token must be unix, excel, raw, noquotes, or
    // "quote=" followed by exactly one non-whitespace character: "quote=x" passes and "quote=xy"
    // fails, because matches() must cover the whole token.
    StringTokenizer st = new StringTokenizer(_request.getRawFileMode());
    
    Pattern quotep = Pattern.compile("quote=[^\\s]");
    while (st.hasMoreTokens()) {
      String value = st.nextToken();
      if (!("unix".equals(value) ||
            "excel".equals(value) ||
            "raw".equals(value) ||
            "noquotes".equals(value) ||
            quotep.matcher(value).matches())) {
        throw TDXBindingException.of("Invalid specification in file mode: '"+value+"'.")
          .file(_request._binding);
      }
    
    }
              

  }


  public static String currentHeaderVar(String header) {
    return "current:"+headerVarName(header);
  }

  
  
  abstract ClauseList generateRules();

  abstract ClauseList generateDataFilePredicate();

  private ClauseList generateClauses() {
    // The data-file predicate clauses come first, followed by the subclass rules.
    return list(generateDataFilePredicate(), generateRules());
  }

  
  public final static String SEPARATOR = "_";


  /**
   * Columns that can be absent are wrapped in brackets. For example, a present column A followed
   * by an absent-capable column B gives "A, [B]".
   */
  String computeFilePredicateHeaders() {

    ImmutableList.Builder<String> b = ImmutableList.builder();
    for (DelimitedFile.FileColumn column : _binding.getFileDefinition().getColumns()) {
      if(column.getCanBeAbsent()) {
        b.add("["+column.getHeader()+"]");
      } else {
        b.add(column.getHeader());
      }
    }

    return Joiner.on(", ").join(b.build());
    
  }

  String[] computeDataFilePredicateHeaders(FileDefinition def) {
    List<String> l = new ArrayList<String>();
    for (String header : def.getColumnHeaders()) {
      l.add(_symbolTable.var(headerVarName(header)));
    }
    return l.toArray(new String[l.size()]);

  }


  /**
   * Same lookup as the overload below, but a missing refmode becomes a TDXBindingException with
   * the caller's message and the type.
   */
  protected PredicateSignature getRefModePrimitive(PredicateSignature sig,
      String errorMsg) {
    Optional<PredicateSignature> creator = getRefModePrimitive(sig);
    if (!creator.isPresent()) {
      throw TDXBindingException.of(errorMsg)
          .type(sig);
    }

    return creator.get();
  }

  protected Optional<PredicateSignature> getRefModePrimitive(PredicateSignature sig) {
    Optional<PredicateSignature> refmode = getRefMode(sig);

    if(refmode.isPresent()) {
      // Resolves the refmode's first value argument in the environment, giving the signature of
      // the refmode's value type.
      return Optional.of(_env.get(refmode.get().getValueArgument(0)));
    }

    return Optional.empty();
  }

  /**
   * Find the refmode creator for a type.  Climb up the hierarchy
   * if necessary.
   */
  protected Optional<PredicateSignature> getRefMode(PredicateSignature sig) {
    // Only checked when assertions are enabled. Otherwise a non-entity signature is walked like
    // any other.
    assert (sig.isEntity());
    if (!sig.hasRefMode()) {      
      if (sig.hasSuperType()) {
        // Recurses up the supertype chain until a type with a refmode is found. A root with no
        // refmode gives an empty result.
        return getRefMode(_env.get(sig.getSuperTypeName()));
      } else {
        return Optional.empty();
      }
    } else {
      return Optional.of(_env.get(sig.getRefModeName()));
    }
  }


  protected Expr getDefaultValueCheck(Var value, PredicateSignature codomain) {
    // Builds the negation of "value equals the codomain's default value".
    return not(assign(value, getDefaultValueConstant(codomain)));
  }

  protected Expr getDefaultValueConstant(PredicateSignature codomain) {

    // String defaults are emitted as string literals and all other constant kinds as plain
    // literals.
    return (codomain.getDefaultValueConstant().getKind() == CommonProto.Constant.Kind.STRING) ?
        stringLiteral(codomain.getDefaultValue()) : literal(codomain.getDefaultValue());
  }
  
}
