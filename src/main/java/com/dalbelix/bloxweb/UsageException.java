/*
 * Unchecked exception carrying only a message, e.g. for a missing input file.
 */
package com.dalbelix.bloxweb;

public class UsageException extends RuntimeException {
   private static final long serialVersionUID = 1;

   public UsageException(String message) {
      super(message);
   }
}
