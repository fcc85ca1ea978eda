/*
 * String constants shared by the logic generators. They name the data-file, error-file, error-flag
 * and do-not-import predicates, the prefix used for filtered-row predicates, the cause columns,
 * and the cause codes attached to rejected rows. Only ERROR_FLAG_PREDICATE is visible outside this
 * package.
 */
package com.dalbelix.bloxweb.delim.logic;

public class LogicGeneratorConstants {

  static final String CAUSE_COLUMN_NAME = "CAUSE";

  static final String CAUSE_CODE_COLUMN_NAME = "CAUSE_CODE";

  static final String DATA_FILE_PREDICATE_NAME = "_file";
  
  static final String ERROR_FILE_PREDICATE_NAME = "_error_file";


  public static final String ERROR_FLAG_PREDICATE = "_error_row_detected";

  static final String DO_NOT_IMPORT_ROW_PREDICATE_NAME = "_do_not_import_row";

  static final String ROW_FILTERED_FROM_PREFIX = "_row_filtered_from_";

  static final String CAUSE_MALFORMED_ROW = "MALFORMED_ROW";

  static final String UNDEFINED_KEY = "UNDEFINED_KEY";

  static final String CAUSE_MISSING_REQUIRED_COLUMN = "MISSING_REQUIRED_VALUE";

  static final String CAUSE_INCORRECT_FORMAT = "INCORRECT_FORMAT";
  
  static final String CAUSE_INCORRECT_PRIMITIVE_CONVERSION = "INCORRECT_PRIMITIVE_CONVERSION";


  static final String CAUSE_INCORRECT_FUNCTION_APPLICATION = "INCORRECT_FUNCTION_APPLICATION";

  static final String CAUSE_INCORRECT_INVERSE_FUNCTION_APPLICATION = "INCORRECT_INVERSE_FUNCTION_APPLICATION";

}
