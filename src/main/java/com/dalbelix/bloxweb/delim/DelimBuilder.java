/*
 * Static helpers that build protobuf messages for delimited-file definitions and bindings from
 * plain arguments. The short overloads fill in defaults. The asserts check for null only when
 * assertions are enabled.
 */
package com.dalbelix.bloxweb.delim;

import java.util.Arrays;

public class DelimBuilder {
  public static DelimitedFile.FileDefinition file (String name, String delim, DelimitedFile.FileColumn... cols) {
    assert name != null;
    assert delim != null;
    
    return DelimitedFile.FileDefinition.newBuilder()
      .setName(name)
      .setDelimiter(delim)
      .addAllColumn(Arrays.asList(cols))
      .build();
  }
  
  /**
   * Defaults to a required column that must be present (canBeAbsent false).
   */
  public static DelimitedFile.FileColumn column (String header, DelimitedFile.Format fmt) {
    return column(header, fmt, true, false);
  }
  
  public static DelimitedFile.FileColumn column (String header, DelimitedFile.Format fmt, boolean required, boolean canBeAbsent) {
    assert header != null;
    assert fmt != null;
    
    return DelimitedFile.FileColumn.newBuilder()
      .setHeader(header)
      .setFormat(fmt)
      .setRequired(required)
      .setCanBeAbsent(canBeAbsent)
      .build();
  }
  
  public static DelimitedFile.Format format (String fmt, String... params) {
    assert fmt != null;
    // A format is accepted if it is either a key or a value of FileBindingTranslator.formatMap, so
    // both spellings pass.
    if(!FileBindingTranslator.formatMap.containsKey(fmt) && !FileBindingTranslator.formatMap.values().contains(fmt)) {
      throw new RuntimeException("Invalid format id");
    }
    
    return DelimitedFile.Format.newBuilder()
      .setId(fmt.toString())
      .addAllParam(Arrays.asList(params))
      .build();
  }

  public static DelimitedFile.FileBinding fileBinding (String name, DelimitedFile.FileDefinition file, DelimitedFile.PredicateBinding... preds) {
    assert name != null;
    assert file != null;
    
    return DelimitedFile.FileBinding.newBuilder()
      .setName(name)
      .setFile(file)
      .addAllPredicate(Arrays.asList(preds))
      .build();
  }
  
  public static DelimitedFile.PredicateBinding predicateBinding (String name, DelimitedFile.ColumnBinding... cols) {
    // Defaults to a non-export binding.
    return predicateBinding(name, false, cols);
  }

  public static DelimitedFile.PredicateBinding predicateBinding (String name, boolean export, DelimitedFile.ColumnBinding... cols) {
    assert name != null;
    assert cols != null;
    
    return DelimitedFile.PredicateBinding.newBuilder()
      .setPredicateName(name)
      .setExport(export)
      .addAllColumn(Arrays.asList(cols))
      .build();
  }
  
  public static DelimitedFile.ColumnBinding columnBinding (String... headers) {
    // Defaults to no entity creation.
    return columnBinding(headers, DelimitedFile.EntityCreation.NONE);    
  }
  
  public static DelimitedFile.ColumnBinding columnBinding (String[] headers, DelimitedFile.EntityCreation entityCreation) {
    assert headers != null;
    assert entityCreation != null;

    return DelimitedFile.ColumnBinding.newBuilder()
      .addAllHeader(Arrays.asList(headers))
      .setEntityCreation(entityCreation)
      .build();
  }
}
