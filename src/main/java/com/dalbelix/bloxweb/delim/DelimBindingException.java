package com.dalbelix.bloxweb.delim;

/**
 * For all problems with the delim bindings 
 */

public class DelimBindingException extends Exception {
  /**
   * Fixed serial ID keeps serialized forms compatible across builds.
   */
  private static final long serialVersionUID = -9028312770061720455L;
  
  public DelimBindingException(String message) {
    super(message);
  }
}
