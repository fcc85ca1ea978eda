package com.dalbelix.bloxweb.workbooks;

import com.google.common.util.concurrent.ListenableFuture;
import com.dalbelix.bloxweb.ConnectBloxExecutor;
import com.dalbelix.bloxweb.ConnectBloxExecutors;
import com.dalbelix.bloxweb.URIUtils;
import com.dalbelix.bloxweb.UsageException;
import com.dalbelix.bloxweb.Workspace;
import com.dalbelix.bloxweb.client.TransactionExecutor;
import com.dalbelix.bloxweb.config.ConfigMap;
import com.dalbelix.bloxweb.config.Section;
import com.dalbelix.bloxweb.logic.Environment;
import com.dalbelix.bloxweb.service.ServiceContext;
import com.dalbelix.bloxweb.util.NopProfiler;
import com.dalbelix.bloxweb.util.Profiler;
import com.dalbelix.bloxweb.util.TimingProfiler;
import com.dalbelix.common.logging.Logger;
import com.dalbelix.common.logging.SystemDLogger;
import com.dalbelix.connect.ConnectBlox;

import java.io.File;
import java.util.Optional;

/**
 * Holds configuration read once at construction and shared by every workbook operation of a
 * handler.
 */
public final class WorkbooksContext {

  private final Logger logger;
  private final Profiler profiler;

  /**
   * service configuration
   */
  private final ConfigMap config;

  /**
   * service context
   */
  private final ServiceContext serviceContext;

  /**
   * Workspace on which master executes workbooks operations    
   */
  private final Workspace workspace;

  /**
   * Environment on which logic functions are executed.
   */
  private final Environment env;

  private final UrlRegistry urlRegistry;

  private final ConnectBloxExecutor executor;

  private final Workbooks.MergeMethod defaultMergeMethod;

  private final File tmpDir;

  /**
   * One executor per context, so all transaction batches share it.
   */
  private final TransactionExecutor transactionExecutor =
      new TransactionExecutor();


  private final boolean debug;
  private final boolean logBranchRules;
  private final boolean forceKeyOrdering;
  private final boolean keepTDXFiles;
  private final boolean requestTDXErrorFiles;
  private final boolean separateHierarchyBundles;
  private final int maxHierBundleSize;

  private final long timeout;

  WorkbooksContext(
      Section config
    , Workspace master
    , ServiceContext sc
    , Environment env
    , String prefix
    , Logger logger
    )
  {
    this.logger = logger;
    this.config = config;
    this.workspace = master;
    this.serviceContext = sc;
    this.env = env;

    this.urlRegistry = new UrlRegistry(prefix);
    this.executor = ConnectBloxExecutors.createDefault(logger);

    this.debug = config.getBool("debug", false);

    // An invalid merge method throws UsageException here, which makes handler construction fail.
    defaultMergeMethod = computeMergeMethod(config);
    logger.info("Workbook handler configured with this default merge_method: " + defaultMergeMethod);

    boolean profile = config.getBool("profile",false);
    if (profile)
    {
      this.profiler = new TimingProfiler(SystemDLogger.getLogger("WorkbookProfiler"));
    }
    else
    {
      this.profiler = new NopProfiler();	
    }

    // WORKBOOK_FILE_FOLDER takes precedence over java.io.tmpdir.
    if (System.getenv().containsKey("WORKBOOK_FILE_FOLDER"))
    {
      this.tmpDir = new File (System.getenv().get("WORKBOOK_FILE_FOLDER"));
    }
    else
    {
      this.tmpDir = new File (System.getProperty("java.io.tmpdir"));
    }

    this.logBranchRules = config.getBool("debug_log_branch_rules", false);

    this.forceKeyOrdering = config.getBool("force_key_ordering", true);
      
    this.keepTDXFiles = config.getBool("keep", false);
  
    this.requestTDXErrorFiles = config.getBool("error_files", false);

    this.separateHierarchyBundles = config.getBool("separate_hierarchy_bundles", false);

    // Defaults to -1 when not configured.
    this.maxHierBundleSize = config.getInt("max_hier_bundle_size", -1);
    
    // Read as an int, then widened to long. 320000 ms is 5 minutes 20 seconds.
    this.timeout = config.getInt("tcp_timeout", 320000); // 5.3 minutes
    logger.info("Timeout for workbooks context: " + this.timeout);
  }

  /*
   * Read merge method value from given string, throwing a
   * UsageException if the value is not a valid merge method
   */
  Workbooks.MergeMethod loopupMethod(String arg, String source) {
    Workbooks.MergeMethod mm;
    try {
      mm = Workbooks.MergeMethod.valueOf(arg);
    } catch (IllegalArgumentException e) {
      mm = null;
    }
    if (mm == null){
      throw new UsageException("Invalid merge method value (" + source +"): '" + arg + "'");
    }
    return mm;
  }

  /* Decide on the merge method to be used by Workbooks during this
   * session.
   *
   * First, look for the LB_WB_MERGE_METHOD env variable. If defined,
   * then its value will be used as the current merge_method.
   *
   * If not, then will look for a merge_method setting in the service
   * configuration. If found, then that value is used.
   *
   * If not, then it will try to fallback to the old way of computing
   * this value based on the LB_WB_USE_BRANCH_TRANSFER env
   * variable, and the 'use_branch_transfer' config flag. At this
   * point, it will signal deprecation warnings if such values are
   * found.
   */
  Workbooks.MergeMethod computeMergeMethod(Section config) {
    /* Override it through env variable */
    String env = System.getenv("LB_WB_MERGE_METHOD");
    if (env != null){
      return loopupMethod(env,"from LB_WEB_MERGE_METHOD env var");
    } else {
      if (config.contains("merge_method")){
        return loopupMethod(config.getString("merge_method"), "from handler config section");
      }      
      // When this deprecated variable is set, it wins over the deprecated config flag: true gives
      // FULL, false gives FULL_TDX.
      Optional<Boolean> ut = URIUtils.getBoolean(System.getenv("LB_WB_USE_BRANCH_TRANSFER"));
      if(ut.isPresent()) {
        // back compat mode for the deprecated environment flag
        logger.warn("[deprecated] Forcing branch transfer config LB_WB_USE_BRANCH_TRANSFER environment variable. Please, use merge_method configuration on the handler, workbook or template.");
        if (ut.get()){
          return Workbooks.MergeMethod.FULL;
        } else {
          return Workbooks.MergeMethod.FULL_TDX;
        }
      }

      // A present use_branch_transfer with a value that does not parse as a boolean defaults to
      // true and therefore selects FULL.
      Boolean useBranch = config.contains("use_branch_transfer") &&
      URIUtils.getBoolean(config.getString("use_branch_transfer"), true);
      if (useBranch){
        return Workbooks.MergeMethod.FULL;
        }
    }
    /* fallback to tdx full transfer as default */
    return Workbooks.MergeMethod.FULL_TDX;
  }

  public UrlRegistry getURLRegistry()
  {
    return this.urlRegistry;
  }

  public Workbooks.MergeMethod getDefaultMergeMethod(){
    return this.defaultMergeMethod;
  }

  /**
   * These three checks look only at the handler default. For FULL, DELTA and FULL_TDX, exactly one
   * of them is true.
   */
  public boolean useBranchTransfer(){
    return defaultMergeMethod == Workbooks.MergeMethod.FULL;
  }

  public boolean useDeltaCommit(){
    return defaultMergeMethod == Workbooks.MergeMethod.DELTA;
  }

  public boolean useTDXTransfer()
  {
    return defaultMergeMethod == Workbooks.MergeMethod.FULL_TDX;
  }

  public boolean getKeepTDXFiles()
  {
    return keepTDXFiles;
  }

  public Workspace getWorkspace()
  {
    return this.workspace;
  }

  public ServiceContext getServiceContext()
  {
    return this.serviceContext;
  }
  
  public ConfigMap getConfig()
  {
    return this.config;
  }
  
  public Environment getEnv()
  {
    return this.env;
  }

  public boolean getDebug()
  {
    return this.debug;
  }

  public boolean isLogBranchRules()
  {
	  return logBranchRules;
  }
  
  public boolean isForceKeyOrdering()
  {
	  return forceKeyOrdering;
  }

  public long getTimeout()
  {
	return this.timeout;   
  }
  
  public boolean getRequestTDXErrorFiles()
  {
    return this.requestTDXErrorFiles;
  }

  public int getMaxHierBundleSize()
  {
    return this.maxHierBundleSize;
  }

  public boolean getSeparateHierarchyBundles()
  {
    return this.separateHierarchyBundles;
  }

  public Profiler getProfiler()
  {
    return this.profiler;
  }

  public File getTmpDir()
  {
    return tmpDir;
  }

  public  String getMasterWorkspaceName() {
   return workspace.getName();
  }

  /*
  ** Returns the transaction executor which should be used for executing
  ** batches of transactions.
  */
  public TransactionExecutor getTransactionExecutor(){
    return transactionExecutor;
  }

  public <A> ListenableFuture<A> profile(
      final String name
    , final ListenableFuture<A> future
    )
  {
    return this.profiler.profile(future, name);
  }

  public ListenableFuture<ConnectBlox.Response> execute(
    final String name
    , final ConnectBlox.Request.Builder request
    )
  {
    // Every database call goes through the profiler under the given name, so it is timed when
    // profile=true.
    return this.profiler.profile(this.executor.execute(request), name);
  }


}
