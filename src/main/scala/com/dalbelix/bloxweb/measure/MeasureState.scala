/*
 * Holds service-wide state: settings read once from an optional configuration file, per-workspace
 * symbol tables, and per-workspace reader/writer locking. Each setting falls back to its default
 * when the file or the key is absent. Each workspace name gets a fair semaphore with 2^17 permits.
 * A request holds one permit from startRequest to finishRequest, while acquireWorkspaceState takes
 * every permit and so shuts out all requests on that workspace. getSymbolTable returns a cached
 * table or builds one under that exclusive lock, and every start or acquire must be paired with
 * its finish or release on the same workspace.
 */
package com.dalbelix.bloxweb.measure

import java.util.concurrent.Semaphore

import com.dalbelix.bloxweb.HandlerUtils
import com.dalbelix.bloxweb.Workspace
import com.dalbelix.bloxweb.measure.LogLevel.T
import java.util.concurrent.TimeUnit

import java.util.Optional
import com.dalbelix.common.config.Configuration
import com.dalbelix.common.config.Configurations
import com.dalbelix.common.logging.SystemDLogger
import com.dalbelix.common.profiling.TimingProfiler

/**
  * Global state for the service.
  */
object MeasureState {

  val logger: SystemDLogger =
    SystemDLogger.getLogger("MeasureService")

  val optConfig: Optional[Configuration] =
    Configurations.loadConfiguration(
      "lb-measure-service.config",
      Array[String]("LB_MEASURE_SERVICE_HOME", "LB_DEPLOYMENT_HOME")
    )

  /**
   * Returns the stored value only when the file loaded and contains the key, so a missing file
   * behaves like an empty one.
   */
  private def readConfig(name: String, default: String): String = {
    if (optConfig.isPresent()) {
      val config = optConfig.get()
      if (config.contains(name)) {
        return config.getString(name).get()
      }
    }
    default
  }

  /**
   * Unparseable levels are logged and replaced by Info; "none" also ends up as Info through
   * fromString.
   */
  def parseLoglLevel(level: String): T = {
    LogLevel.fromString(level) getOrElse {
      HandlerUtils.logMessage(
          logger,
          "Invalid measure log level",
          s"No such log_level '${level}', falling back to 'info'.")
      LogLevel.Info
    }
  }

  var logLevel: T = parseLoglLevel(readConfig("log_level", "info"))

  var compileFormat: String = readConfig("compile_format", "bytecode")

  var codeFormat: String = readConfig("code_format", "logiql")

  /**
   * Only the exact string "true" enables a flag, so "TRUE" or "yes" read as false.
   */
  var emitComments: Boolean = readConfig("emit_comments", "false").equals("true")

  var shortNames: Boolean = readConfig("short_names", "false").equals("true")

  var queryPredicates: Boolean = readConfig("query_after_fixpoint", "false").equals("true")

  var fatalWarnings: Boolean = readConfig("fatal_warnings", "false").equals("true")

  var useDefaultValues: Boolean = readConfig("use_default_values", "false").equals("true")

  var binaryDecimalColumns: Boolean = readConfig("binary_decimal_columns", "false").equals("true")

  /**
   * The default is turned into text before lookup and parsed back; a value such as "10k" is logged
   * and replaced, giving 10000 for max_compile_cache.
   */
  private def parseCacheSize(fieldName: String, default: Int): Int = {
    val str: String = readConfig(fieldName, s"${default}")
    try {
      Integer.parseInt(str)
    } catch {
      case e: NumberFormatException => {
        HandlerUtils.logMessage(
            logger,
            "Invalid cache size",
            s"String '${str}' cannot be converted to an integer, falling back to '${default}' for ${fieldName}.")
          default
      }
    }
  }

  /**
    * Configurable sizes of the compilation and optimization caches.
    */
  var maxCompileCache: Int = parseCacheSize( "max_compile_cache", 10000 )
  var maxOptimizeCache: Int = parseCacheSize( "max_optimize_cache", 10000 )

  var defaultValueAgg: Boolean = true

  /**
    * Optimizer strategy to use, one of:
    * <ul>
    * <li>legacy</li>
    * <li>prefer-java</li>
    * <li>prefer-scala</li>
    * <li>compare-steps</li>
    * <li>compare-whole</li>
    * </ul>
    * Default currently set to "prefer-scala".
    */
  val optimizer = {
    val optimDefault = "prefer-scala"

    val optimsSupported: List[String] =
      List("legacy", "prefer-java", "prefer-scala", "compare-steps", "compare-whole")

    val optimRead: String = readConfig("optimizer", optimDefault)

    // Unlike log_level and the cache sizes, an unsupported name throws here and fails
    // initialization of MeasureState.
    val optimSelected: String = if (optimsSupported.contains(optimRead)) {
        optimRead
    } else {
        throw new RuntimeException(s"Unknown optimizer config: ${optimRead}. Use one of: ${optimsSupported.mkString(", ")}.")
    }

    // At this point logLevel comes from parseLoglLevel, which never yields the None level, so the
    // selection is logged.
    if (logLevel >= LogLevel.Info) {
        HandlerUtils.logMessage(
            logger, "Optimizer selection",  s"Selected optimizer: ${optimSelected}");
    }

    optimSelected
  }

  /**
   * Maps workspace names to symbol tables and is read without taking any lock.
   */
  private val symbolTables =
    new scala.collection.concurrent.TrieMap[String, SymbolTable]()

  // 2^17 concurrent requests per workspace.
  private val maxRequests = 0x1 << 17

  // controls access to the workspaceSemaphores map.
  private val mutex = new Semaphore(1, true)

  // controls access to individual workspaces.
  private var workspaceSemaphores = Map[String, Semaphore]()

  /**
    * Tries to retrieve the workspace specific semaphore.
    * NOTE: Throws an exception if the semaphore cannot be retrieved after 5m.
    */
  private def getWorkspaceSemaphore(workspace: Workspace): Semaphore = {
    val name = workspace.getName
    // The global mutex guards reads and reassignments of the immutable workspaceSemaphores map; it
    // is held only for the lookup, never while waiting on a workspace semaphore.
    if (!mutex.tryAcquire(1, 5, TimeUnit.MINUTES)) {
      throw new RuntimeException("Timed out trying to acquire global mutex.")
    }
    val semaphore = workspaceSemaphores.get(name) match {
      case Some(semaphore) => {
        semaphore
      }
      // The first use of a name creates its semaphore; no code here removes entries.
      case None => {
        val semaphore = new Semaphore(maxRequests, true)
        workspaceSemaphores += (name -> semaphore)
        semaphore
      }
    }
    mutex.release()
    semaphore
  }

  /**
    * Acquires a non-exclusive lock on the workspace.
    * NOTE: Throws an exception if the lock cannot be acquired after 5m.
    */
  def startRequest(workspace: Workspace) {
    // Takes a single permit, so many requests share a workspace but none start while an exclusive
    // holder has all permits.
    if (!getWorkspaceSemaphore(workspace)
        .tryAcquire(1, 5, TimeUnit.MINUTES)) {
      throw new RuntimeException("Timed out trying to acquire workspace semaphone.")
    }
  }

  /**
    * Releases the non-exclusive lock on the workspace.
    */
  def finishRequest(workspace: Workspace) {
    getWorkspaceSemaphore(workspace).release()
  }

  /**
    * @internal
    * Acquires an exclusive lock on the workspace.
    * NOTE: Throws an exception if the lock cannot be acquired after 5m.
    */
  def acquireWorkspaceState(workspace: Workspace) {
    // Needs all permits at once, so it waits for every in-flight request on this workspace to
    // finish. Fair ordering stops new requests from overtaking it.
    if (!getWorkspaceSemaphore(workspace)
        .tryAcquire(maxRequests, 5, TimeUnit.MINUTES)) {
      throw new RuntimeException("Timed out trying to exclusively acquire workspace semaphore.")
    }
  }

  /**
    * @internal
    * Releases an exclusive lock on the workspace.
    */
  def releaseWorkspaceState(workspace: Workspace) {
    // Must follow a successful acquireWorkspaceState, because it returns the full maxRequests
    // permits.
    getWorkspaceSemaphore(workspace).release(maxRequests)
  }

  /**
   * A cache hit needs no lock. On a miss the table is built under the exclusive lock, and two
   * concurrent misses each build a table in turn, with the later put kept.
   */
  def getSymbolTable(workspace: Workspace): SymbolTable =
    symbolTables.get(workspace.getName) match {
      case Some(symbolTable) => {
        return symbolTable
      }
      case None => {
        return atomicInitSymbolTable(workspace)
      }
    }

  def atomicInitSymbolTable(workspace: Workspace): SymbolTable = {
    // A caller that already holds a request permit on this workspace can never collect all permits
    // and times out after five minutes. The finally block returns the permits even if construction
    // throws.
    acquireWorkspaceState(workspace)
    try {
      initSymbolTable(workspace)
    } finally {
      releaseWorkspaceState(workspace)
    }
  }

  /**
   * Builds without locking and replaces any cached table under the same name; the build time is
   * logged only at Perf or a finer level.
   */
  def initSymbolTable(workspace: Workspace): SymbolTable = {
    val startTime = System.nanoTime()
    val symbolTable = new SymbolTable(workspace, logger)
    symbolTables.put(workspace.getName, symbolTable)
    val endTime = System.nanoTime()
    if (MeasureState.logLevel >= LogLevel.Perf) {
      HandlerUtils.logMessage(
        MeasureState.logger,
        "Symbol table initialization",
        s"Initialization time: ${TimingProfiler.nanosToString(endTime - startTime)}\n"
      )
    }
    return symbolTable
  }
}
