package com.dalbelix.generator.simple;

/**
 * Naming helpers for generated logic.
 */
public final class Util {

  private Util() {
  }

  /**
   * Turns a column header into a variable name: characters other than letters, digits and '_'
   * become '_', and a name that would not start with a letter or '_' (or would be the anonymous
   * "_") gets a leading "v_". "Unit Price" gives "Unit_Price", "2nd" gives "v_2nd".
   */
  public static String createVarName(String header) {
    StringBuilder sb = new StringBuilder();
    for (char c : header.toCharArray()) {
      sb.append(Character.isLetterOrDigit(c) && c < 128 || c == '_' ? c : '_');
    }
    String name = sb.toString();
    if (name.isEmpty() || !(Character.isLetter(name.charAt(0)) || name.charAt(0) == '_') || "_".equals(name)) {
      name = "v_" + name;
    }
    return name;
  }
}
