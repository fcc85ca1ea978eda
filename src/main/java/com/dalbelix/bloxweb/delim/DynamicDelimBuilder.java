/*
 * Static helpers that assemble `DynamicDelimitedFile` messages through their builders: a file
 * definition (delimiter, headers, formats, column optionality), predicate bindings made of column
 * bindings, and a file binding that joins a definition with its predicate bindings. Shorter
 * overloads forward to a full variant, filling the missing optional arguments with null, or with
 * `true` and no column bindings for predicates. The full variants set an optional field only when
 * its argument is non-null, so omitted fields keep the builder's defaults. Required arguments are
 * checked only by `assert`, so the checks run only when assertions are enabled.
 */
package com.dalbelix.bloxweb.delim;

import java.util.Arrays;

/**
 * Builder pattern to facilitate creation of dynamically loaded
 * delimited files.
 */
public class DynamicDelimBuilder {

  public static DynamicDelimitedFile.FileDefinition file(
      String delim,
      String headers,
      String format)
  {
    // Required, optional and can-be-absent column sets are all left unset.
    return file(delim, headers, format, null, null, null);
  }

  public static DynamicDelimitedFile.FileDefinition file(
      String delim,
      String headers,
      String format,
      String canBeAbsent)
  {
    // Only the can-be-absent column set is given; the other two stay unset.
    return file(delim, headers, format, null, null, canBeAbsent);
  }

  public static DynamicDelimitedFile.FileDefinition file(
      String delim,
      String headers,
      String format,
      String required,
      String optional,
      String canBeAbsent)
  {
    // These asserts only fire with assertions enabled; otherwise a null reaches the builder
    // setters unchecked.
    assert delim != null;
    assert headers != null;
    assert format != null;
    DynamicDelimitedFile.FileDefinition.Builder builder =
        DynamicDelimitedFile.FileDefinition.newBuilder()
          .setDelimiter(delim)
          .setColumnHeaders(headers)
          .setColumnFormats(format);
    // Each column-set string is applied only when given, so passing null leaves that field at its
    // default rather than setting it.
    if(required != null) {
      builder.setFileColumnsRequired(required);
    }
    if(optional != null) {
      builder.setFileColumnsOptional(optional);
    }
    if(canBeAbsent != null) {
      builder.setFileColumnsCanBeAbsent(canBeAbsent);
    }

    return builder.build();
  }

  public static DynamicDelimitedFile.FileBinding fileBinding(
      DynamicDelimitedFile.FileDefinition file,
      DynamicDelimitedFile.PredicateBinding... bindings)
  {
    assert file != null;
    // The varargs may be empty, giving a file binding with the file definition and no predicate
    // bindings.
    return DynamicDelimitedFile.FileBinding.newBuilder()
            .setFile(file)
            .addAllBinding(Arrays.asList(bindings))
            .build();
  }

  public static DynamicDelimitedFile.FileBinding fileBinding(
      DynamicDelimitedFile.FileDefinition file,
      String entityCreation,
      DynamicDelimitedFile.PredicateBinding... bindings)
  {
    assert file != null;
    assert entityCreation != null;
    return DynamicDelimitedFile.FileBinding.newBuilder()
            .setFile(file)
            .setEntityCreation(entityCreation)
            .addAllBinding(Arrays.asList(bindings))
            .build();
  }

  public static DynamicDelimitedFile.PredicateBinding predicateBinding(
      String predicate,
      String columns)
  {
    // This has no entity creation and `export` set to `true`, and an explicit empty array is
    // passed so the call reaches the varargs overload with no column bindings.
    return predicateBinding(predicate, columns, null, true, new DynamicDelimitedFile.ColumnBinding[0]);
  }

  public static DynamicDelimitedFile.PredicateBinding predicateBinding(
      String predicate,
      String columns,
      DynamicDelimitedFile.ColumnBinding... bindings)
  {
    return predicateBinding(predicate, columns, null, true, bindings);
  }

  public static DynamicDelimitedFile.PredicateBinding predicateBinding(
      String predicate,
      String columns,
      String entityCreation)
  {
    // `export` defaults to `true`, and the omitted varargs become an empty column-binding list.
    return predicateBinding(predicate, columns, entityCreation, true);
  }

  public static DynamicDelimitedFile.PredicateBinding predicateBinding(
      String predicate,
      String columns,
      String entityCreation,
      boolean export,
      DynamicDelimitedFile.ColumnBinding... bindings)
  {
    assert predicate != null;
    assert columns != null;
    // The export flag is always set and the column list is always added, even when empty; only
    // entity creation is optional.
    DynamicDelimitedFile.PredicateBinding.Builder builder
      = DynamicDelimitedFile.PredicateBinding.newBuilder()
        .setPredicateName(predicate)
        .setPredicateBindingColumns(columns)
        .setExport(export).addAllColumn(Arrays.asList(bindings));

    if(entityCreation != null)
      builder.setEntityCreation(entityCreation);

    return builder.build();
  }

  public static DynamicDelimitedFile.ColumnBinding columnBinding(
      int index,
      String entityCreation,
      String importFunction,
      String exportFunction)
  {
    // `index` is passed to the builder's `setIndex` as given, and each null string argument leaves
    // its field unset.
    DynamicDelimitedFile.ColumnBinding.Builder builder =
      DynamicDelimitedFile.ColumnBinding.newBuilder().setIndex(index);

    if(entityCreation != null)
      builder.setEntityCreation(entityCreation);
    if(importFunction != null)
      builder.setImportFunction(importFunction);
    if(exportFunction != null)
      builder.setExportFunction(exportFunction);

    return builder.build();
  }

  /**
   * The same predicate `p` serves as both import and export function for column `i`.
   */
  public static DynamicDelimitedFile.ColumnBinding function(
    int i, String p)
  {
    DynamicDelimitedFile.ColumnBinding.Builder builder =
      DynamicDelimitedFile.ColumnBinding.newBuilder().setIndex(i);
    builder.setExportFunction(p);
    builder.setImportFunction(p);
    return builder.build();
  }

  /**
   * Only the export function is set, so import leaves this column without a function.
   */
  public static DynamicDelimitedFile.ColumnBinding exportFunction(
    int i, String p)
  {
    DynamicDelimitedFile.ColumnBinding.Builder builder =
      DynamicDelimitedFile.ColumnBinding.newBuilder().setIndex(i);
    builder.setExportFunction(p);
    return builder.build();
  }

  /**
   * Only the import function is set, the mirror of `exportFunction`.
   */
  public static DynamicDelimitedFile.ColumnBinding importFunction(
    int i, String p)
  {
    DynamicDelimitedFile.ColumnBinding.Builder builder =
      DynamicDelimitedFile.ColumnBinding.newBuilder().setIndex(i);
    builder.setImportFunction(p);
    return builder.build();
  }

  /**
   * The same predicate `p` is set as both the import-inverse and the export-inverse function.
   */
  public static DynamicDelimitedFile.ColumnBinding inverseFunction(
    int i, String p)
  {
    DynamicDelimitedFile.ColumnBinding.Builder builder =
      DynamicDelimitedFile.ColumnBinding.newBuilder().setIndex(i);
    builder.setExportFunctionInverse(p);
    builder.setImportFunctionInverse(p);
    return builder.build();
  }

  /**
   * Only the export-inverse function is set.
   */
  public static DynamicDelimitedFile.ColumnBinding inverseExportFunction(
    int i, String p)
  {
    DynamicDelimitedFile.ColumnBinding.Builder builder =
      DynamicDelimitedFile.ColumnBinding.newBuilder().setIndex(i);
    builder.setExportFunctionInverse(p);
    return builder.build();
  }

  /**
   * Only the import-inverse function is set.
   */
  public static DynamicDelimitedFile.ColumnBinding inverseImportFunction(
    int i, String p)
  {
    DynamicDelimitedFile.ColumnBinding.Builder builder =
      DynamicDelimitedFile.ColumnBinding.newBuilder().setIndex(i);
    builder.setImportFunctionInverse(p);
    return builder.build();
  }

}
