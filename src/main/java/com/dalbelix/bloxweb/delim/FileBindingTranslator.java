/*
 * Converts a dynamic file binding, whose lists arrive as comma-separated strings, into
 * DelimitedFile protocol buffer builders. The top-level translate first converts the file
 * definition, then collects its headers into a set. Each predicate binding is checked against that
 * set, using the file-level entity creation policy as the default, and default values are copied
 * last. Lists are split and checked by extractNonEmptyList, formats are resolved by
 * translateFormat and entity policies by translateEntityCreation. Malformed input raises
 * DelimBindingException, and generated names are random UUIDs, so translating the same input twice
 * yields different names.
 */
package com.dalbelix.bloxweb.delim;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.dalbelix.bloxweb.GlobalConfig;
import com.dalbelix.bloxweb.JsonFormatFactory;
import com.dalbelix.common.logging.Logger;
import com.dalbelix.common.logging.SystemDLogger;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileBindingTranslator {
  static final Logger _logger = SystemDLogger.getLogger("FileBindingGenerator");
  public static DelimitedFile.FileBinding.Builder translate(DynamicDelimitedFile.FileBinding fb)
  throws DelimBindingException {
    DelimitedFile.FileBinding.Builder delimFB = DelimitedFile.FileBinding.newBuilder();
    // A fresh random UUID is used as the name, so it never matches the name of an earlier
    // translation of the same input.
    delimFB.setName(UUID.randomUUID().toString());
    delimFB.setIgnoreIdbOnImport(fb.getIgnoreIdbOnImport());
    delimFB.setFile(translate(fb.getFile()));

    Set<String> allColumnHeaders = new HashSet<String>();
    // The file definition translated just above has already split and checked these headers and
    // would have thrown there first, so the empty context label is not expected to show up in an
    // error.
    String[] columnHeaders = extractNonEmptyList(fb.getFile()
      .getColumnHeaders(), "");
    allColumnHeaders.addAll(Arrays.asList(columnHeaders));

    // The file-level policy is translated again for every predicate binding. It becomes that
    // binding's default, and NONE is used when the file sets no policy.
    for(DynamicDelimitedFile.PredicateBinding pb : fb.getBindingList()){
      delimFB.addPredicate(
          translate(
            pb,
            fb.hasEntityCreation() ? 
              translateEntityCreation(fb.getEntityCreation()) :
              DelimitedFile.EntityCreation.NONE,
            allColumnHeaders
            )
          );
    }

    for (DynamicDelimitedFile.DefaultValue dv : fb.getDefaultValueList()) {
      delimFB.addDefaultValue(translate(dv));
    }

    // In debug mode the built binding is logged as JSON. The builder itself is returned unbuilt,
    // so callers can still change it.
    if (GlobalConfig.getDebug())
      _logger.info(
        JsonFormatFactory
          .<DelimitedFile.FileBinding>create()
          .printToString(delimFB.build()));

    return delimFB;
  }

  /**
   * Checks the header and format lists, then builds one column per header. The can_be_absent,
   * required and optional lists narrow which columns stay required; the required-vs-optional logic
   * runs only after every can_be_absent flag is set, because it reads those flags.
   */
  public static DelimitedFile.FileDefinition.Builder translate(
    DynamicDelimitedFile.FileDefinition fd) 
  throws DelimBindingException {
    assert fd != null;
    String[] columnHeaders = extractNonEmptyList(fd.getColumnHeaders(),
      "file definition headers");
    String[] columnFormats = extractNonEmptyList(fd.getColumnFormats(),
      "file definition formats");

    // Headers and formats pair up by position, so their counts must match. For example, "a,b,c"
    // with "int,string" is 3 against 2 and throws.
    if(columnFormats.length != columnHeaders.length){
      throw new DelimBindingException("File definition has a mismatch " +
        "between number of formats (" + fd.getColumnFormats() + ") and "+
        "number of headers (" + fd.getColumnHeaders() + ")");
    }

    DelimitedFile.FileDefinition.Builder delimFD = DelimitedFile.FileDefinition.newBuilder();
    delimFD.setName(UUID.randomUUID().toString());
    String delimiter = fd.getDelimiter();
    // Whitespace is trimmed unless that would leave nothing, so a delimiter made only of
    // whitespace (a tab, say) is kept as is, while " | " becomes "|".
    delimFD.setDelimiter(delimiter.trim().isEmpty() ? delimiter : delimiter.trim());

    delimFD.setMode(fd.getMode().trim());

    // build all of the columns, but don't add them to delimFD yet, since
    // their required/can_be_absent flags depend on `can_be_absent`,
    // `required` and `optional` processed below.
    Map<String, DelimitedFile.FileColumn.Builder> columns = new HashMap<String, 
      DelimitedFile.FileColumn.Builder>();
    // Each column starts required and not absent-able. The lists processed below can only relax
    // these two flags.
    for(int i = 0; i < columnHeaders.length; i++){
      DelimitedFile.FileColumn.Builder fc = DelimitedFile.FileColumn.newBuilder()
        .setHeader(columnHeaders[i])
        .setFormat(translateFormat(columnFormats[i]))
        .setRequired(true)
        .setCanBeAbsent(false);

       // Repeated headers are not allowed.
      if (columns.containsKey(columnHeaders[i]))
          throw new DelimBindingException(
              "Repeated headers are not allowed in file definition (" +
              columnHeaders[i] + "): " + fd.getColumnHeaders()
              );
      
      columns.put(columnHeaders[i], fc);
    }

    // extract `can_be_absent` as a mutually exclusive complement to 
    // `optional` and `required`.

    String[] canBeAbsent = new String[0];
    // When the field is unset, canBeAbsent stays empty and adds nothing to the column count
    // checked later.
    if (fd.hasFileColumnsCanBeAbsent()) {
      canBeAbsent = extractNonEmptyList(
        fd.getFileColumnsCanBeAbsent(),
        "file definition can_be_absent"
        );
    }

    // Check `can_be_absent` columns against the overall columns, throw 
    // exception if any of them aren't present as headers, otherwise mark
    // those columns as having `can_be_absent` true.
    for(String columnName : canBeAbsent){
      if(!columns.containsKey(columnName))
          throw new DelimBindingException("File definition can_be_absent (" +
            fd.getFileColumnsCanBeAbsent() + ") has unknown header: " +
            columnName);

      // mark the column as optional
      columns.get(columnName).setCanBeAbsent(true);
      // A column that may be absent from the file is never required.
      columns.get(columnName).setRequired(false);
    }

    // extract `required` as well.

    Set<String> requiredColumns = new HashSet<String>();
    // A set is used, so a name repeated in the required list counts once in the totals below.
    if (fd.hasFileColumnsRequired())
      requiredColumns.addAll(Arrays.asList(
          extractNonEmptyList(fd.getFileColumnsRequired(),
            "file definition required")));

    for(String columnName : requiredColumns){
      if(!columns.containsKey(columnName))
        throw new DelimBindingException("File definition required (" +
          fd.getFileColumnsRequired() + ") has unknown header: " +
          columnName);
      // A column listed in both required and can_be_absent is rejected rather than letting either
      // list win.
      if (columns.get(columnName).getCanBeAbsent())
          throw new DelimBindingException(
            "File definition column cannot be both required and can_be_absent: " +
            columnName);
    }

    // extract `optional` as well.

    Set<String> optionalColumns = new HashSet<String>();
    if (fd.hasFileColumnsOptional())
      optionalColumns.addAll(Arrays.asList(
          extractNonEmptyList(fd.getFileColumnsOptional(),
            "file definition optional")));

    // At this point, any column not mentioned in either `optional`
    // or `required` is required, unless it's `can_be_absent` in which
    // case it's optional.

    for(String columnName : optionalColumns){
      if(!columns.containsKey(columnName))
        throw new DelimBindingException("File definition optional (" +
          fd.getFileColumnsOptional() + ") has unknown header: " +
          columnName);
      // The same exclusivity holds for optional and can_be_absent.
      if (columns.get(columnName).getCanBeAbsent())
          throw new DelimBindingException(
            "File definition column cannot be both optional and can_be_absent: " +
            columnName);
    }

    // Check if both optional and required are set, then
    // - Check that required and optional make up all of the total columns,
    // - Check that required and optional intersect properly
    // - Assume that all unmentioned columns are either optional or can_be_absent,
    //   and need to be marked as optional.
    if(!requiredColumns.isEmpty() && !optionalColumns.isEmpty()){
      // Worked example: headers a,b,c,d with required "a,b", optional "c" and can_be_absent "d"
      // give 2+1+1 = 4 and pass. Leaving d out of every list gives 3 and throws.
      int nReq = requiredColumns.size();
      int nOpt = optionalColumns.size();
      int nCba = canBeAbsent.length;

      // Check for mismatch between required/optional vs total columns
      if ((nReq + nOpt + nCba) != columnHeaders.length) {
        throw new DelimBindingException(
          "Explicit declaration of required and optional file definition " +
          "columns must account for all headers"
        );
      }

      // Not allowed to mention the same column in both required and optional
      for (String col : optionalColumns) {
        if (requiredColumns.contains(col))
          throw new DelimBindingException(
            "File definition column cannot be both required and optional: " +
            col
          );
        // Optional columns are marked while checking that they are disjoint from required. A
        // conflict found part way through throws, and the half-updated builders are then
        // discarded.
        columns.get(col).setRequired(false);
      }
    }
    // If we have only required columns, set all unmentioned columns to optional
    else if(!requiredColumns.isEmpty()){
      // With only a required list, every unlisted header becomes optional. For example, headers
      // a,b,c with required "a" leave b and c not required.
      for(DelimitedFile.FileColumn.Builder col : columns.values()){
        if(!requiredColumns.contains(col.getHeader())){
          col.setRequired(false);
        }
      }
    }

    // If we have only optional columns, mark them as optional.
    else if(!optionalColumns.isEmpty()){
      // With only an optional list, the unlisted columns keep the default of required, unless
      // can_be_absent already cleared it.
      for (String col : optionalColumns)
        columns.get(col).setRequired(false);
    }

    // Otherwise there is no requirement that any other columns be defined.
    // They may be optional if they are canBeAbsent.

    // Just for consistency and determinism, we want to add the columns
    // to delimFD in the same order as the headers appear in the headers.
    for (String columnHeader : columnHeaders) {
      // The columns are added by walking the header array, because iterating the HashMap would
      // give an order unrelated to the file.
      delimFD.addColumn(columns.get(columnHeader));
    }

    return delimFD;
  }

  /**
   * Builds one output column per entry of the predicate binding columns list. Each entry may join
   * several file headers with ';', and every header must be in columnHeaders. Entity creation is
   * chosen in order of precedence: the column binding, then the predicate binding, then the file
   * default. Indexed column bindings add the import and export functions to their column.
   */
  static DelimitedFile.PredicateBinding.Builder translate(DynamicDelimitedFile.PredicateBinding pb,
      DelimitedFile.EntityCreation defaultEntityCreationPolicy,
      Set<String> columnHeaders)
  throws DelimBindingException{
    assert pb != null;
    assert defaultEntityCreationPolicy != null;
    DelimitedFile.PredicateBinding.Builder delimPB = DelimitedFile.PredicateBinding.newBuilder();
    delimPB.setPredicateName(pb.getPredicateName().trim());
    delimPB.setExport(pb.getExport()); 
    delimPB.setImport(pb.getImport()); 
    if (pb.hasNoRetractionOnPost())
      delimPB.setNoRetractionOnPost(pb.getNoRetractionOnPost());

    DelimitedFile.EntityCreation entityCreation = pb.hasEntityCreation() ?
        translateEntityCreation(pb.getEntityCreation()) : defaultEntityCreationPolicy; 

    String[] columns = extractNonEmptyList(pb.getPredicateBindingColumns(), "predicate binding columns");
    Map<Integer, DynamicDelimitedFile.ColumnBinding> bindings =
        new HashMap<Integer, DynamicDelimitedFile.ColumnBinding>();
    for(DynamicDelimitedFile.ColumnBinding cb : pb.getColumnList()){
      // The index must address an entry of the columns list. With columns "a,b" only 0 and 1
      // resolve, and 2 throws. If two bindings share an index, the later one replaces the earlier
      // one in the map.
      int idx = (int) cb.getIndex();
      if(idx >= columns.length || idx < 0){
        throw new DelimBindingException("Column binding index cannot be " + 
            "resolved: " + idx);
      }

      bindings.put(idx, cb);
    }

    for(int i = 0; i < columns.length; i++){
      DelimitedFile.ColumnBinding.Builder dcb
        = DelimitedFile.ColumnBinding.newBuilder();
      // For example, "first;last" binds both headers to one column. An empty piece, as in "a;;b",
      // trims to "" and never matches a header, because file headers are non-empty.
      String[]  headers = columns[i].split(";");
      for(String header : headers){
        header = header.trim();
        if(!columnHeaders.contains(header))
          throw new DelimBindingException(
            "Predicate binding refers to unknown column header (" + header + ") : " +
            pb.getPredicateBindingColumns());

        dcb.addHeader(header);
      }

      dcb.setEntityCreation(pb.hasEntityCreation() ?
          translateEntityCreation(pb.getEntityCreation()) : entityCreation);

      if(bindings.containsKey(i)){
        DynamicDelimitedFile.ColumnBinding cb  = bindings.get(i);
        // A column binding's own policy overrides the predicate-level or file-level policy set
        // just above.
        if(cb.hasEntityCreation())
          dcb.setEntityCreation(
              translateEntityCreation(cb.getEntityCreation()));

        if(cb.hasImportFunction())
          dcb.setImportFunction(cb.getImportFunction());

        if(cb.hasImportFunctionInverse())
          dcb.setImportFunctionInverse(
              cb.getImportFunctionInverse());

        if(cb.hasExportFunction())
          dcb.setExportFunction(cb.getExportFunction());

        if(cb.hasExportFunctionInverse())
          dcb.setExportFunctionInverse(
              cb.getExportFunctionInverse());
      }

      delimPB.addColumn(dcb);
    }

    for (DynamicDelimitedFile.Filter f : pb.getFilterList()) {
      delimPB.addFilter(translate(f));
    } 

    return delimPB;
  }

  static DelimitedFile.Filter.Builder translate(DynamicDelimitedFile.Filter filter)
      throws DelimBindingException {
    assert filter != null;
    // The filter's headers go through the same non-empty list check, but they are not compared
    // with the file headers here.
    return DelimitedFile.Filter.newBuilder()
        .setPredicateName(filter.getPredicateName())
        .addAllHeader(ImmutableList.copyOf(
            extractNonEmptyList(filter.getHeaders(), "filter headers")))
        .setNegated(filter.getNegated());
  }

  /**
   * String.split drops trailing empty strings, so "a,b," would quietly become [a,b]; the endsWith
   * check rejects it instead. A bare "," splits to zero elements, while "" and "a,,b" contain an
   * empty element and fail the loop below. " a , b " yields [a, b].
   */
  private static String[] extractNonEmptyList(String list, String what)
      throws DelimBindingException {
    String[] columns = list.split(",");
    if(columns.length == 0 || list.endsWith(","))
      throw new DelimBindingException(
          "List cannot have empty element (" + what + "): " + list);

    for(int i = 0; i < columns.length; i++){
      columns[i] = columns[i].trim();
    }

    for(String c : columns){
      if(c.isEmpty())
        throw new DelimBindingException(
            "List cannot have empty element (" + what + "): " + list);
    }

    return columns;
  }

  /**
   * Maps lowercase format aliases to format ids, and several aliases share one id, such as "int"
   * and "integer". Keys are looked up after trimming and lowercasing.
   */
  public static final Map<String,String> formatMap =
    ImmutableMap.<String,String>builder()
    .put("alphanum",        "ALPHA_NUMERIC")
    .put("alphanumeric",    "ALPHA_NUMERIC")
    .put("string*",         "EMPTY_STRING")
    .put("raw_string",      "RAW_STRING")
    .put("string",          "STRING")
    .put("char",            "CHAR")
    .put("uuid",            "UUID")
    .put("int",             "INTEGER")
    .put("integer",         "INTEGER")
    .put("0+",              "NONNEGATIVE_INTEGER")
    .put(">0",              "POSITIVE_INTEGER")
    .put("1+",              "POSITIVE_INTEGER")
    .put("0.0f+",           "NONNEGATIVE_FLOAT")
    .put(">0.0f",           "POSITIVE_FLOAT")
    .put("float",           "FLOAT")
    .put("0.0+",            "NONNEGATIVE_DECIMAL")
    .put(">0.0",            "POSITIVE_DECIMAL")
    .put("decimal",         "DECIMAL")
    .put("boolean",         "BOOLEAN")
    .put("date",            "DATE")
    .put("datetime",        "DATETIME")
    .build();

    /**
     * Matching ignores case, but the parameter is cut from the trimmed original text, so
     * "DATE(yyyy-MM-dd)" yields id DATE with parameter "yyyy-MM-dd". The "datetime" test must come
     * before "date", because every datetime format also starts with "date".
     */
    static DelimitedFile.Format.Builder translateFormat(String format)
    throws DelimBindingException {
    assert format != null;
    format = format.trim();
    String f = format.toLowerCase();
    DelimitedFile.Format.Builder delimFormat = DelimitedFile.Format.newBuilder();
    // Boolean, datetime and date formats must carry a parenthesised parameter. A bare "boolean"
    // throws from extractParameter instead of falling through to formatMap.
    if (f.startsWith("boolean")) {
      delimFormat.setId("BOOLEAN");
      delimFormat.addParam(extractParameter("boolean", format, "()", "file definition format")); 
    } else if(f.startsWith("datetime")) {
      delimFormat.setId("DATETIME");
      delimFormat.addParam(extractParameter("datetime", format, "()", "file definition format"));
    } else if(f.startsWith("date")) {
      delimFormat.setId("DATE");
      delimFormat.addParam(extractParameter("date", format, "()", "file definition format"));
    } else if(formatMap.containsKey(f)) {
      delimFormat.setId(formatMap.get(f));
    } else {
      throw new DelimBindingException("Could not interpret file definition format: " + format);
    }

    return delimFormat;
  }

  /**
   * Removes the prefix by length, then requires the remainder to start with "(", at least one
   * character other than ")", and then ")". Anything after that closing parenthesis is ignored, so
   * "date(yyyy) extra" gives "yyyy". The regex already stops at the first ")", so among the
   * forbidden characters only "(" can be caught, as in "date((x)".
   */
  private static String extractParameter(String prefix,
      String field, String forbiddenChars, String domain)
  throws DelimBindingException {
    assert field != null;
    String formatRest = field.substring(prefix.length()).trim();
    Pattern p = Pattern.compile("^\\(([^)]+)\\)");
    Matcher m = p.matcher(formatRest);
    if(!m.find())
      throw new DelimBindingException("Could not interpret parameter for " + 
          domain + ": " + formatRest);

    String parameter = m.group(1).trim();
    for(char forbiddenChar : forbiddenChars.toCharArray()){
      if(parameter.indexOf(forbiddenChar) != -1)
        throw new DelimBindingException("Invalid character '" + forbiddenChar +
            "' in parameter for " + domain + ": " + formatRest);
    }

    return parameter;
  }

  static DelimitedFile.EntityCreation translateEntityCreation(String policy)
  throws DelimBindingException {
    assert policy != null;
    try{
      // Trimming and uppercasing let " accumulate " resolve to ACCUMULATE. An unknown name makes
      // valueOf throw, and that is rethrown as a DelimBindingException.
      return DelimitedFile.EntityCreation.valueOf(policy.trim().toUpperCase());
    }catch(Exception ex){
      throw new DelimBindingException(
          "Could not recognize entity creation policy : " + policy);
    }
  }

  public static DelimitedFile.DefaultValue.Builder translate(DynamicDelimitedFile.DefaultValue dv)
      throws DelimBindingException {
    assert dv != null;
    DelimitedFile.DefaultValue.Builder dvProto =
        DelimitedFile.DefaultValue.newBuilder();
    // The header and any default values present are trimmed, so leading or trailing whitespace in
    // a default value is lost. Absent defaults stay unset rather than empty.
    dvProto.setHeader(dv.getHeader().trim());
    if (dv.hasExportDefaultValue())
      dvProto.setExportDefaultValue(dv.getExportDefaultValue().trim());
    if (dv.hasImportDefaultValue())
      dvProto.setImportDefaultValue(dv.getImportDefaultValue().trim());
    return dvProto;
  }
}
