/*
 * Matches a string against a pattern with at most one star; any pattern with more stars returns
 * false.
 */
package com.dalbelix.bloxweb.util;

public class GlobMatcher {

  public static boolean matches(String glob, String s) {

    // The positive limit keeps trailing empty parts, so "ab*" splits into "ab" and "". The length
    // check stops prefix and suffix overlapping: "ab*ba" does not match "aba".
    String[] parts = glob.split("\\*", 1000000000);

    if (parts.length == 1 && parts[0].equals(s)) {
      return true;
    }
    else if (parts.length == 2 && s.length() >= parts[0].length() + parts[1].length()
        && s.startsWith(parts[0]) && s.endsWith(parts[1])) {
      return true;
    }

    return false;
  }

}
