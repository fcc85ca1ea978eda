/*
 * Every setting lives in a static volatile field, so a value written by one thread is seen by
 * readers on other threads without locking. Each setter simply overwrites its field, with no
 * compound updates. Flags start as false, the message length limit as -1, and the log level and
 * monitor lists as null until set.
 */
package com.dalbelix.bloxweb;

import com.dalbelix.bloxweb.util.NopProfiler;
import com.dalbelix.bloxweb.util.Profiler;
import com.dalbelix.bloxweb.util.TimingProfiler;
import com.dalbelix.common.logging.SystemDLogger;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Server-wide settings. Main sets them from lb-web-server.config at start; the admin service
 * changes some of them while the server runs.
 */
public final class GlobalConfig
{
  private static volatile boolean _debug = false;
  private static volatile boolean _keepTDXFiles = false;
  private static volatile boolean _logConnectBlox = false;
  private static volatile boolean _logExceptionDetails = false;
  private static volatile boolean _logHttp = false;
  private static volatile boolean _logMessages = false;
  private static volatile boolean _logTDXGeneratedRules = false;
  private static volatile boolean _profile = false;
  private static volatile boolean _tcpAbortOnDisconnect = false;

  /** -1 means no limit. */
  private static volatile int _maxLogMessageLength = -1;

  /** null means the database returns no log. */
  private static volatile String _databaseLogLevel = null;

  /**
   * setMonitorPredicates stores the caller's list reference as given.
   */
  private static volatile List<String> _monitorPredicates = null;
  /**
   * The ConcurrentHashMap lets workspace entries be set and read from several threads. It rejects
   * null keys and values, so setWorkspaceMonitors with a null workspace or list throws
   * NullPointerException.
   */
  private static final Map<String, List<String>> _workspaceMonitors =
      new ConcurrentHashMap<String, List<String>>();

  private GlobalConfig()
  {
  }

  public static boolean getDebug() { return _debug; }
  public static void setDebug(boolean b) { _debug = b; }

  public static boolean getKeepTDXFiles() { return _keepTDXFiles; }
  public static void setKeepTDXFiles(boolean b) { _keepTDXFiles = b; }

  public static boolean getLogConnectBlox() { return _logConnectBlox; }
  public static void setLogConnectBlox(boolean b) { _logConnectBlox = b; }

  public static boolean getLogExceptionDetails() { return _logExceptionDetails; }
  public static void setLogExceptionDetails(boolean b) { _logExceptionDetails = b; }

  public static boolean getLogHttp() { return _logHttp; }
  public static void setLogHttp(boolean b) { _logHttp = b; }

  public static boolean getLogMessages() { return _logMessages; }
  public static void setLogMessages(boolean b) { _logMessages = b; }

  public static boolean getLogTDXGeneratedRules() { return _logTDXGeneratedRules; }
  public static void setLogTDXGeneratedRules(boolean b) { _logTDXGeneratedRules = b; }

  public static boolean getProfile() { return _profile; }
  public static void setProfile(boolean b) { _profile = b; }

  public static boolean getTcpAbortOnDisconnect() { return _tcpAbortOnDisconnect; }
  public static void setTcpAbortOnDisconnect(boolean b) { _tcpAbortOnDisconnect = b; }

  /**
   * Package-private; within the shown code, LogUtils reads it to cut logged messages.
   */
  static int getMaxLogMessageLength() { return _maxLogMessageLength; }
  public static void setMaxLogMessageLength(int n) { _maxLogMessageLength = n; }

  public static String getDatabaseLogLevel() { return _databaseLogLevel; }
  public static void setDatabaseLogLevel(String level) { _databaseLogLevel = level; }

  /**
   * A new profiler per call, since a profiler times one interval. When profiling is off, the
   * profiler measures nothing.
   */
  public static Profiler getProfiler()
  {
    // The flag is read when the profiler is handed out, so changing profiling later does not
    // affect a profiler already returned.
    return _profile ? new TimingProfiler(SystemDLogger.getLogger("Profiler"))
                    : NopProfiler.instance;
  }

  /** The predicates monitored for every service; null when none were set. */
  public static List<String> getMonitorPredicates()
  {
    return _monitorPredicates;
  }

  public static void setMonitorPredicates(List<String> predicates)
  {
    _monitorPredicates = predicates;
  }

  /** The predicates monitored for one workspace; null when none were set. */
  public static List<String> getMonitorPredicates(String workspace)
  {
    // A workspace with no entry gives null; the predicates from getMonitorPredicates() are not
    // merged in.
    return _workspaceMonitors.get(workspace);
  }

  public static void setWorkspaceMonitors(String workspace, List<String> predicates)
  {
    // A later call for the same workspace replaces the earlier list.
    _workspaceMonitors.put(workspace, predicates);
  }
}
