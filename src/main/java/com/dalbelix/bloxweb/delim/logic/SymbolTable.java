/*
 * Hands out unique variable names by counting how often each base name was requested. It derives
 * base names for types and caches generated code under string keys. Keys are built either from a
 * signature and a column, or from two signatures, a flag and a list of key columns.
 */
package com.dalbelix.bloxweb.delim.logic;

import com.google.common.collect.Maps;
import com.dalbelix.bloxweb.delim.DelimitedFile;
import com.dalbelix.bloxweb.logic.PredicateSignature;
import com.dalbelix.generator.simple.ast.Expr;
import com.dalbelix.generator.simple.ast.Var;

import java.util.List;
import java.util.Map;

public final class SymbolTable {

  /**
   * Per base name, the next suffix to hand out. Its absence means the name has never been used.
   */
  final Map<String, Integer> _varCount;

  final Map<String, PointedCode<Var, Expr>> _generatedCode;

  public SymbolTable() {
    this._varCount = Maps.newHashMap();
    this._generatedCode = Maps.newHashMap();
  }

  public void reset() {
    // Only the name counters are cleared. Cached generated code stays.
    _varCount.clear();
  }

  /**
   * Generate a fresh variable with the provided name.
   * If the variable had already been generated, a new variable
   * with the same name and increasing suffix would be returned.
   */
  public String var(String v) {
    Integer count = null;

    String ret = v;

    // Example: successive calls with "x" return "x", then "x0", then "x1". The first use takes the
    // bare name and records suffix 0.
    if (!_varCount.containsKey(v)) {
      _varCount.put(v, 0);
    } else {
      count = _varCount.get(v);
      ret = v + count;
      _varCount.put(v, count + 1);
    }

    return ret;
  }

  public String typeVar(String v) {
    return var(baseTypeVarName(v));
  }

  public String typeVar(PredicateSignature sig) {    
    return typeVar(sig.getQualifiedName());
  }

  public String baseTypeVarName(String v) {    
    // When TypeCheckSupport.isPrimitive accepts the name, only its first character is kept.
    if (TypeCheckSupport.isPrimitive(v)) {
      return v.substring(0, 1);
    }

    int i = v.lastIndexOf(':');
    if (i == -1) {
      // no namespace
      return v.toLowerCase();
    }

    // Keeps the part after the last colon, lowercased, so "a:b:Person" becomes "person".
    return v.substring(i + 1).toLowerCase();
  }


  public final String key(PredicateSignature sig, DelimitedFile.FileColumn col) {
    // Key format is qualified name, then "->", then the column header.
    return sig.getQualifiedName() + "->" + col.getHeader();
  }

  public final String key(PredicateSignature sig, PredicateSignature sig2, boolean flag, List<DelimitedFile.FileColumn> key) {
    StringBuilder sb = new StringBuilder();
    // Example: types p:A and p:B, flag true and columns X, Y give "p:A;p:B;true;X;Y".
    sb.append(sig.getQualifiedName()).append(";").append(sig2.getQualifiedName()).append(";").append(flag);
    for (DelimitedFile.FileColumn c : key) {
      sb.append(";").append(c.getHeader());
    }
    return sb.toString();
    
  }

  public final PointedCode<Var, Expr> get(String key) {
    return _generatedCode.get(key);
  }


  public final boolean contains(String key) {
    return _generatedCode.containsKey(key);
  }


  public boolean contains(PredicateSignature sig, DelimitedFile.FileColumn col) {
    return _generatedCode.containsKey(key(sig, col));
  }
  
  public PointedCode<Var, Expr> get(PredicateSignature sig, DelimitedFile.FileColumn col)  {
    return _generatedCode.get(key(sig, col));
  }


  public PointedCode<Var, Expr> put(PredicateSignature sig, DelimitedFile.FileColumn col, PointedCode<Var, Expr> code) {
    // Overwrites any code already stored under the same key and returns the code passed in.
    _generatedCode.put(key(sig, col), code);
    return code;
  }

  public PointedCode<Var, Expr> put(String k, PointedCode<Var, Expr> code) {
    _generatedCode.put(k, code);
    return code;
  }

  


}
