/*
 * Shared key names and section-name strings for configuration lookups. Section constants end with
 * a colon and serve as name prefixes for lookups such as Config.getSectionNames(String). Option
 * constants are plain keys read inside a section.
 */
package com.dalbelix.bloxweb.config;

public class ConfigConstants
{
  // endpoint configuration options
  public static final String ENDPOINT_GROUPS = "groups";
  public static final String ENDPOINT_AUTHENTICATED = "requires_authentication";
  
  // tcp connector section
  public static final String TCP_TYPE = "tcp";
  /**
   * Evaluates to "tcp:", so a section named, for example, [tcp:main] matches this prefix.
   */
  public static final String TCP_SECTION = TCP_TYPE + ":";
  
  // tcp connector options
  public static final String TCP_PORT = "port";
  public static final String TCP_ADDRESS = "address";
  public static final String TCP_SSL = "ssl";
  public static final String TCP_INHERITED = "inherited";
  public static final String TCP_SSL_KEYSTORE_PATH = "keystore_path";
  public static final String TCP_SSL_TRUSTSTORE_PATH = "truststore_path";
  public static final String TCP_SSL_KEYSTORE_PASSWORD = "keystore_password";
  public static final String TCP_SSL_TRUSTSTORE_PASSWORD = "truststore_password";
  public static final String TCP_SSL_KEYMANAGER_PASSWORD = "keymanager_password";
  public static final String TCP_DETECT_DISCONNECT = "detect_disconnect";
  
  // service prefixes
  public static final String STATIC_WORKSPACE_SECTION = "workspace:";
  public static final String STATIC_SERVICE_PREFIX = "service_";
  public static final String LOGIC_TEMPLATE_FACTORY = "plugin-logic-factory:";
  
  // admission control section name
  public static final String ADMISSION_CONTROL_SECTION = "admission-control:";
}
