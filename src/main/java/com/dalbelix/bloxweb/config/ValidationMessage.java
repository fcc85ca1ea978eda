package com.dalbelix.bloxweb.config;

/**
 * Defines a potential validation message to show if a validation rule isn't true.
 */
public class ValidationMessage {
  
  public static enum MessageType {
    WARN, INFO, ERROR
  }
  
  /**
   * Both fields are public, mutable and may be null.
   */
  public MessageType type = null;
  public String message = null;
  
  public ValidationMessage(String message, MessageType type) {
    this.type = type;
    this.message = message;
  }
  
  @Override
  public String toString() {
    return "ValidationMessage [type=" + type + ", message=" + message + "]";
  }
}
