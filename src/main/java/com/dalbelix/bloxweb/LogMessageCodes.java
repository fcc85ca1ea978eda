/*
 * Holds string constants used as log message codes for server startup, termination, startup
 * failure and handler errors; each constant's value equals its own name.
 */
package com.dalbelix.bloxweb;

public class LogMessageCodes {
    public static final String LB_WEB_INIT_COMPLETE = "LB_WEB_INIT_COMPLETE";
    public static final String LB_WEB_TERMINATED = "LB_WEB_TERMINATED";
    public static final String LB_WEB_INIT_ERROR = "LB_WEB_INIT_ERROR";
    public static final String LB_WEB_HANDLER_ERROR = "LB_WEB_HANDLER_ERROR";
    public static final String LB_WEB_HANDLER_HTTP_EXCEPTION = "LB_WEB_HANDLER_HTTP_EXCEPTION";
}
