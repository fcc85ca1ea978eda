/*
 * Runtime exception for binding errors that carries a message plus labelled details. Details are
 * added through chainable methods such as file, column, format and type, each of which returns the
 * same exception. The details are stored in a sorted multimap, and toString prints each label with
 * its values under the message.
 */
package com.dalbelix.bloxweb.delim.logic;

import com.google.common.base.Joiner;
import com.google.common.collect.Multimap;
import com.google.common.collect.TreeMultimap;
import com.dalbelix.bloxweb.delim.ColumnBinding;
import com.dalbelix.bloxweb.delim.DelimitedFile;
import com.dalbelix.bloxweb.delim.FileBinding;
import com.dalbelix.bloxweb.delim.PredicateBinding;
import com.dalbelix.bloxweb.logic.PredicateSignature;

import java.util.Set;

/**
 * This exception is thrown if some critical error
 * is detected in a TDX binding.
 */
public class TDXBindingException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  /**
   * TreeMultimap keeps labels sorted, and within a label sorts the values and drops duplicates.
   * Repeated predicate names under one label therefore print once.
   */
  private final Multimap<String, String> info = TreeMultimap.create();

  private TDXBindingException(String message) {
    super(message);
  }

  private TDXBindingException(String message, PredicateBinding binding) {
    super(message); 
    // Records the binding's file-definition name and predicate name on creation.
    binding(binding);
  }

  public static TDXBindingException of(String message) {
    return new TDXBindingException(message);
  }


  public static TDXBindingException of(String message, PredicateBinding binding) {
    return new TDXBindingException(message, binding);
  }


  /**
   * Common sink for every labelled detail. Returning this lets calls be chained after of(...).
   */
  public TDXBindingException with(String key, String value) {
    info.put(key, value);
    return this;
  }


  public TDXBindingException file(FileBinding binding) {    
    return with("File Definition", binding.getFileDefinition().getName());
  }

  public TDXBindingException binding(PredicateBinding binding) {
    return with("Binding File Definition", binding.getFile().getName())
        .with("Binding Predicate", binding.getPredicateName());
  }

  public TDXBindingException bindings(Iterable<PredicateBinding> bindings) {
    // All names go under the same "Binding Predicate" label, so they print together as one
    // comma-separated line.
    for (PredicateBinding binding : bindings) {
      with("Binding Predicate", binding.getPredicateName());
    }
    return this;
  }

  public TDXBindingException column(ColumnBinding binding) {
    return with("Column", binding.getHeader());
  }

  public TDXBindingException column(String header) {
    return with("Column", header);
  }

  public TDXBindingException column(DelimitedFile.FileColumn column) {
    return with("Column", column.getHeader());
  }

  public TDXBindingException optionalColumns(Set<String> col) {
    // Joins the column set with commas, following the set's own iteration order.
    return with("Optional Columns", Joiner.on(',').join(col).toString());
  }


  public TDXBindingException format(DelimitedFile.Format columnFormat) {
    // Example: a format with id "f" and parameters a and b is shown as "f(a,b)". A format without
    // parameters shows only its id.
    StringBuilder sb = new StringBuilder(columnFormat.getId());
    if (columnFormat.getParamCount() > 0) {
      sb.append('(');
      Joiner.on(',').appendTo(sb, columnFormat.getParamList());
      sb.append(')');
    }
    return with("Format", sb.toString());
  }

  public TDXBindingException function(PredicateSignature sig) {
    return with("Transform Function", sig.getQualifiedName());
  }

  public TDXBindingException type(PredicateSignature sig) {
    return with("Type", sig.getQualifiedName());
  }

  public TDXBindingException primitiveType(PredicateSignature sig) {
    return with("Primitive Type", sig.getQualifiedName());
  }

  public TDXBindingException refmodeType(PredicateSignature sig) {
    return with("RefMode Type", sig.getQualifiedName());
  }

  public TDXBindingException sourceType(PredicateSignature sig) {
    return with("Source Type", sig.getQualifiedName());
  }

  public TDXBindingException targetType(PredicateSignature sig) {
    return with("Target Type", sig.getQualifiedName());
  }


  @Override
  public String toString() {
    // Prints the message, then one indented "label: v1, v2" line per label in sorted label order,
    // and ends with a newline.
    StringBuilder sb = new StringBuilder(getMessage());
    for (String key : info.keySet()) {
      sb.append("\n  ").append(key).append(": ").append(Joiner.on(", ").join(info.get(key)));
    }
    sb.append('\n');
    return sb.toString();
  }

}
