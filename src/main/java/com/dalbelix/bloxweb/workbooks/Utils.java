/*
 * Collects static helpers for the workbook services: building BloxCommand commands that assert or
 * upsert rows into named predicates (including the error-response abort and build start and end
 * times), and assembling query parameters and names for dynamic TDX blocks, pulse groups and
 * branch aliases. It also maps TDX column types through an entity's refmode to formatMap formats,
 * splits workbook names at '@' into root and branch, picks the branch a new workbook is checked
 * out from, and wraps errors as ServiceException. The only shared state is the public static
 * formatMap, filled once in the static initializer, and the class logger.
 */
package com.dalbelix.bloxweb.workbooks;

import com.beust.jcommander.internal.Lists;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.protobuf.ByteString;
import com.google.protobuf.Message;
import com.dalbelix.bloxweb.JsonFormatFactory;
import com.dalbelix.bloxweb.SimpleErrorCode;
import com.dalbelix.bloxweb.UsageException;
import com.dalbelix.bloxweb.authentication.AuthenticationRealm;
import com.dalbelix.bloxweb.logic.Environment;
import com.dalbelix.bloxweb.logic.PredicateSignature;
import com.dalbelix.bloxweb.service.ServiceConfig;
import com.dalbelix.bloxweb.service.ServiceContext;
import com.dalbelix.bloxweb.service.ServiceException;
import com.dalbelix.bloxweb.util.GzipUtils;
import com.dalbelix.bloxweb.util.TimeUtils;
import com.dalbelix.bloxweb.workbooks.logic.DeltaCommitRuleGen;
import com.dalbelix.common.logging.Logger;
import com.dalbelix.common.logging.SystemDLogger;
import com.dalbelix.connect.BloxCommand;
import com.dalbelix.generator.simple.DatalogEnv;
import com.dalbelix.generator.simple.ast.ClauseList;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class Utils {

  public static String TEMP_TAG_SUFFIX = "_tag_temp";
  public static String TAG_SUFFIX = "_tag";
  
  public static class Preds {
    public static final String APP_PREFIX_ID = "lb:web:workbooks:config:app_prefix";
    public static final String START_BUILD = "lb:web:workbooks:interface:start_build_time";
    public static final String END_BUILD = "lb:web:workbooks:interface:end_build_time";
    public static final String CREATED_ID = "lb:web:workbooks:interface:created_id";
    public static final String DELETED_ID = "lb:web:workbooks:interface:delete_id";
    public static final String DELETED_ON = "lb:web:workbooks:interface:deleted_on";
    public static final String COMMIT_REFRESH_SUCCESS = "lb:web:workbooks:interface:commit_refresh_success";
    public static final String COMMIT_REFRESH_ERRORS = "lb:web:workbooks:interface:commit_refresh_errors";
    public static final String USE_ID = "lb:web:workbooks:interface:useId";
    public static final String IMPORTING_SIGNAL = "lb:web:workbooks:interface:importing";
    public static final String ID="lb:web:workbooks:config:workbook_id";
    public static final String ACTIVE_ID = "lb:web:workbooks:interface:active_id";
    public static final String CHILD_ID = "lb:web:workbooks:interface:child_id";
    public static final String PARENT_ID="lb:web:workbooks:config:parent_id";
    public static final String NAME = "lb:web:workbooks:interface:workbook_name";
    public static final String TEMPLATE_ID = "lb:web:workbooks:interface:template_id";
    public static final String TEMPLATE_NAME = "lb:web:workbooks:interface:template_name";
    public static final String COMMIT_GROUP_ID = "lb:web:workbooks:interface:commit_group";
    public static final String REFRESH_GROUP_ID = "lb:web:workbooks:interface:refresh_group";
    public static final String FILTER_ID = "lb:web:workbooks:interface:filter_id";
    public static final String INSTANTIATED_ID = "lb:web:workbooks:instantiation:instantiatedId";
    public static final String PARENT_WS = "lb:web:workbooks:config:parent_ws";
    public static final String SEED = "lb:web:workbooks:interface:filterNameWbIndex";
    public static final String BUNDLE_PREDS = "lb:web:workbooks:interface:bundle_pred";
    public static final String ERROR_RESPONSE = "lb:web:config:abort:error_response";
    public static final String MERGE_METHOD = "lb:web:workbooks:config:merge_method";
  }

  private static Logger _logger = SystemDLogger.getLogger("Utils");


  /**
   * Does nothing beyond logging when no realm name is given or the provider has no such realm.
   * Otherwise it first drops each deleted user from the realm's user cache, then clears the
   * realm's whole authorization cache.
   */
  public static void refreshAuthenticationCache(ServiceConfig sc,String realmName, List<String> deletedUsers) {

    ServiceContext serviceContext = sc.getContext();

    AuthenticationRealm realm = null;

    if (realmName != null) {
      realm = serviceContext.getAuthenticationProvider().getRealm(realmName);
    }

    if (realm == null) {

      _logger.info("No authentication realm for service at '" + sc.getPrefix() + "'");

    } else {

      _logger.info("Refreshing authorization cache for realm '" + realmName + "'");

      for (String deletedUser: deletedUsers) {
        serviceContext.getUserCache(realm).invalidateUser(deletedUser);
      }
      serviceContext.getAuthorizationCache(realm).clearCache();
      _logger.info("Authorization cache for realm '" + realmName + "' was cleared.");
    }
  }

  /**
   * Draws 130 random bits and prints them in base 32, so the result has at most 26 characters and
   * is shorter when leading digits are zero.
   */
  public static String randomString() {
    return new BigInteger(130, new SecureRandom()).toString(32);
  }

  public static ByteString clausesToBytes(ClauseList bundles) {
    // The text is encoded with the platform default charset, since getBytes is called without one.
    return ByteString.copyFrom(clausesToString(bundles).getBytes());
  }

  public static String clausesToString(ClauseList bundles) {
    // validateEnv runs before toString, so the bundle is checked before it is printed.
    DatalogEnv datalogEnv = new DatalogEnv(bundles.getClauses());
    datalogEnv.validateEnv();
    return datalogEnv.toString();
  }

  public static String printJson(Message m) {
    return JsonFormatFactory.create().printToString(m);
  }

  /**
   * Returns an already completed future holding a single command that asserts one row (code as
   * int64, msg as string) into ERROR_RESPONSE.
   */
  public static ListenableFuture<List<BloxCommand.Command>> abort(int code, String msg) {
    Utils._logger.debug("Aborting with code " + code + " and message " + msg);
    return Futures.immediateFuture(
      ImmutableList.of(
        buildUpdatePredicate(
          Preds.ERROR_RESPONSE,
          BloxCommand.Relation
            .newBuilder()
            .addColumn(
                BloxCommand.Column.newBuilder()
                .setInt64Column(BloxCommand.Int64Column.newBuilder()
                .addValues(code)))
            .addColumn(
                BloxCommand.Column.newBuilder()
                .setStringColumn(BloxCommand.StringColumn.newBuilder()
                .addValues(msg)))
            .build())));
        }

  /**
   * Uses the ASSERTIONS delta, so rows are added to the predicate; buildUpsertPredicate differs
   * only in using UPSERT.
   */
  public static BloxCommand.Command buildUpdatePredicate(String name, BloxCommand.Relation relation) {
    return BloxCommand.Command
    .newBuilder()
    .setUpdatePredicate(
        BloxCommand.UpdatePredicate.newBuilder()
        .setPredicate(BloxCommand.PredicateName.newBuilder()
            .setGlobalName(BloxCommand.GlobalPredicateName.newBuilder()
                .setQualifiedName(name)))
                .setRelation(relation)
                .setDelta(BloxCommand.DeltaModifier.ASSERTIONS)).build();
  }

  /**
   * Wraps the value as a relation with a single string column and a single row, then asserts it
   * into the named predicate.
   */
  public static BloxCommand.Command buildUpdateScalar(String name, String value) {
    return buildUpdatePredicate(name
      ,BloxCommand.Relation
            .newBuilder()
            .addColumn(
                BloxCommand.Column.newBuilder()
                .setStringColumn(BloxCommand.StringColumn.newBuilder()
                .addValues(value)
                .build())
                .build())
                .build());
  }

  public static BloxCommand.Command buildUpsertPredicate(String name, BloxCommand.Relation relation) {
    return BloxCommand.Command
    .newBuilder()
    .setUpdatePredicate(
        BloxCommand.UpdatePredicate.newBuilder()
        .setPredicate(BloxCommand.PredicateName.newBuilder()
            .setGlobalName(BloxCommand.GlobalPredicateName.newBuilder()
                .setQualifiedName(name)))
                .setRelation(relation)
                .setDelta(BloxCommand.DeltaModifier.UPSERT)).build();
  }

  /**
   * Same one-value relation as buildUpdateScalar, but written with the UPSERT delta.
   */
  public static BloxCommand.Command buildUpsertScalar(String name, String value) {
    return buildUpsertPredicate(name
      ,BloxCommand.Relation
            .newBuilder()
            .addColumn(
                BloxCommand.Column.newBuilder()
                .setStringColumn(BloxCommand.StringColumn.newBuilder()
                .addValues(value)))
                .build());
  }

  /**
   * Asserts the start time string as a single-row, single-column relation into START_BUILD.
   */
  public static BloxCommand.Command updateStartCmd(String start_time) {
    return Utils.buildUpdatePredicate(Preds.START_BUILD
        ,BloxCommand.Relation
        .newBuilder()
        .addColumn(
            BloxCommand.Column.newBuilder()
            .setStringColumn(BloxCommand.StringColumn.newBuilder()
            .addValues(start_time)))
        .build());
  }

  /**
   * Writes END_BUILD.
   */
  public static BloxCommand.Command updateEndCmd(String end_time) {
    return Utils.buildUpdatePredicate(Preds.END_BUILD
        ,BloxCommand.Relation
        .newBuilder()
        .addColumn(
            BloxCommand.Column.newBuilder()
            .setStringColumn(BloxCommand.StringColumn.newBuilder()
            .addValues(end_time)))
            .build());
  }

  public static class TypingException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public TypingException(String message) {
      super(message);
    }
  }

  /**
   * Maps a built-in TDX type name to its format; all entries map to themselves except boolean,
   * which becomes "boolean(1;0)". Shared and mutable, read by tdxType.
   */
  public static Map<String,String> formatMap = new HashMap<>();

  static {
    // The class logger is also forced to DEBUG level here, once, when the class is initialized.
    _logger.setLevel("DEBUG");
    formatMap.put("string","string");
    formatMap.put("int","int");
    formatMap.put("float","float");
    formatMap.put("decimal","decimal");
    formatMap.put("boolean","boolean(1;0)");
  }


  // Locates lb-web-client.config in the config directory under LB_WEBSERVER_HOME.
  public static File getDefaultConfigFile() {
    // Throws UsageException when the variable is unset or the file is missing; only existence is
    // checked.
    String homeDir = System.getenv("LB_WEBSERVER_HOME");
    if (homeDir == null) {
      throw new UsageException("LB_WEBSERVER_HOME environment variable is not defined");
    } else {
      File config = new File(new File(homeDir, "config"), "lb-web-client.config");
      if (!config.exists()) {
        throw new UsageException("default configuration file does not exist: " + config.getPath());
      }
      return config;
    }
  }


/**
 * Colons in the local name become underscores, so ("a:b", "x") gives "hier_tmp:a_b_x".
 */
public static String tmpHierPredName(String local, String suffix) {
    return "hier_tmp:"+local.replaceAll(":", "_").concat("_"+suffix);
  }

  /**
   * For example ("sales", true, "7") gives "pulseGroup_sales_Block_commit_7"; false selects
   * "refresh" instead.
   */
  public static String pulseGroupName(String local, boolean commit_vs_refresh, String suffix) {
    String groupName = "pulseGroup_"+local+"_Block"+"_"+(commit_vs_refresh?"commit":"refresh")+"_"+suffix;

    return groupName;
  }

  /**
   * Built-in names are mapped directly. Any other name must be an entity with a refmode; the
   * refmode's first value argument gives the primitive type, which is then mapped. For example, an
   * entity whose refmode holds a "string" value maps to "string". Throws TypingException when a
   * signature or refmode is missing, and returns null when the primitive type is not in formatMap.
   */
  public static String tdxType(String tdxType, Environment environment) {
    if (formatMap.containsKey(tdxType)) {
      return formatMap.get(tdxType);
    }
    PredicateSignature typeSig = environment.get(tdxType);
    if (typeSig == null) {
      throw new TypingException("Could not find signature of "+tdxType);
    }
    if (!typeSig.hasRefMode()) {
      throw new TypingException("Could not find refmode for "+tdxType);
    }
    PredicateSignature argType = environment.get(typeSig.getRefModeName());
    if (argType == null) {
      throw new TypingException("Could not find signature of "+typeSig.getRefModeName());
    }
    String simpleType = argType.getValueArgument(0);
    return formatMap.get(simpleType);
  }







  /**
   * Shortcut for an abort with status 500 and a fixed message.
   */
  public static ListenableFuture<List<BloxCommand.Command>> exchangeFailure() {
    return Utils.abort(500,"Cannot read request content from plugin.");
  }

  /**
   * Formats the current local time with TimeUtils.
   */
  public static String nowDateString() {
    Calendar rightNow = Calendar.getInstance();
    return TimeUtils.format(rightNow.getTime());
  }

  /**
   * An empty, already completed command list, meaning no commands to run.
   */
  public static ListenableFuture<List<BloxCommand.Command>> nothingToDo() {
    return Futures.immediateFuture(ImmutableList.of());
  }

  /**
   * Splits at the first '@': "sales@feature" gives "sales". A name with no '@' or starting with
   * '@' (index 0) is returned whole.
   */
  public static String rootName(String wbName) {
    int idx = wbName.indexOf("@");
    if (idx > 0) {
        return wbName.substring(0, idx);
    }
    return wbName;
  }

  /**
   * Counterpart of rootName: "sales@feature" gives "feature", while no '@' or a leading '@' gives
   * null.
   */
  public static String branchName(String wbName) {
    int idx = wbName.indexOf("@");
    if (idx > 0) {
        return wbName.substring(idx + 1);
    }
    return null;
  }

  /**
   * Returns the parent's branch name only when it is set and differs from the current workspace
   * branch; otherwise null.
   */
  public static String parentId(Workbooks.Workbook workbook, WorkbooksContext serviceContext) {
    final String parentId;

    if (workbook.getParentWorkbook().hasBranchName()) {
      final String branchName = workbook.getParentWorkbook().getBranchName();
      if (serviceContext.getWorkspace().branchEquals(branchName)) {
        parentId = null;
      } else {
        parentId = branchName;
      }
    }
    else {
      parentId = null;
    }

    return parentId;
  }

  /**
   * The level is only raised when debug is true; otherwise the logger keeps whatever level it
   * already has.
   */
  public static Logger getLogger(String userName, boolean debug) {

      final Logger logger = SystemDLogger.getLogger(userName);

      if (debug) {
        logger.setLevel("DEBUG");
      }
      return logger;
  }


  public static String getPulseFilterBlockName(String workbookId) {
  	return "pulseFilters_"+workbookId;
  }
  /**
   * Cuts the string into pieces of CHUNK (1000) characters, the last holding the remainder: 2500
   * characters give pieces of 1000, 1000 and 500, exactly 1000 gives one piece, and an empty
   * string gives one empty piece. glue rejoins them in order.
   */
  @SuppressWarnings("unchecked")

  public static List<String> slice(String thousandIndexList) {
    List<String> chunks = Lists.newArrayList();
    int i=CHUNK;
    int len = thousandIndexList.length();
    for (; i<len; i+=CHUNK) {
      chunks.add(thousandIndexList.substring(i-CHUNK, i));
    }
    chunks.add(thousandIndexList.substring(i-CHUNK, len));
    return chunks;
  }

  public static String glue(List<String> chunks) {
      StringBuilder sb = new StringBuilder();
      for (String chunk: chunks) {
      	sb.append(chunk);
      }
      return sb.toString();
  }

/**
 * Read by slice at call time; as a static field it is already set by the time any method runs.
 */
private static int CHUNK = 1000;

public static ServiceException createServiceEx(
        final int statusCode,
        final String exCode, final String exMsg) {

    // SimpleErrorCode takes the code text first and the HTTP status second, so the parameter order
    // differs from this method's.
    return new ServiceException(new SimpleErrorCode(
                                    exCode,
                                    statusCode,
                                    exMsg));
}

public static ServiceException createServerException(final String exCode, final String exMsg) {
    return createServiceEx(500, exCode, exMsg);
}

/**
 * Determines the branch to check out from for a new workbook.
 *
 * @param wb  the new workbook config
 */
public static Optional<String> computeFromBranch(Workbooks.Workbook wb) {
    // The checkout method defaults to BRANCH when unset.
    Workbooks.Workspace parent = wb.getParentWorkbook();
    String fromBranch;
    // In BRANCH mode with a parent branch, the parent branch is used; otherwise the parent's clone
    // branch, if it has one.
    if ((wb.hasCheckoutMethod() ? wb.getCheckoutMethod() : Workbooks.Workbook.CheckoutMethod.BRANCH) ==
              Workbooks.Workbook.CheckoutMethod.BRANCH &&
         parent.hasBranchName()) {
        fromBranch = parent.getBranchName();
    } else {
        fromBranch = parent.hasCloneBranchName() ? parent.getCloneBranchName() : null;
    }

    if (fromBranch != null) {
        return Optional.ofNullable(fromBranch);
    } else if (parent.hasBranchName()) {
        // if we couldn't determine a branch, but we have a parent branch
        // check that out.
        return Optional.ofNullable(parent.getBranchName());
    } else {
        return Optional.empty();
    }

}


// replace workbookid block names with the block of this workbook
public static String blockNamesParam(String blockNames, String wbId) throws UnsupportedEncodingException {
  // For example blockNames "workbookid_x,sales" with wbId "42" is packed as "workbookid_42,sales".
  String clean = blockNamesString(blockNames, wbId);
  return "dyntdx_blocks=" +  GzipUtils.pack(clean)
  + "&dyntdx_packed=true";
}

/**
 * Like blockNamesParam, but also adds a packed pulse value of the form
 * "lb:web:workbooks:interface:useId=<wbId>".
 */
public static String blockNamesWithPulse(String blockNames, String wbId) throws UnsupportedEncodingException {
  String clean = blockNamesString(blockNames, wbId);
  return "dyntdx_blocks=" +  GzipUtils.pack(clean)
  + "&dyntdx_pulse="
  +  GzipUtils.pack(Preds.USE_ID+"="+wbId)
  + "&dyntdx_packed=true";
}




/**
 * Rebuilds the comma list in its original order, swapping any name that starts with "workbookid"
 * for "workbookid_<wbId>"; a separator is only added before the second and later names.
 */
public static String blockNamesString(String blockNames, String wbId) {
  StringBuffer buf = new StringBuffer();
  for (String bname: blockNames.split(",")) {
    if (buf.length()>0) {
      buf.append(",");
    }

    if (bname.startsWith("workbookid")){
      buf.append("workbookid_"+wbId);
    } else {
      buf.append(bname);
    }
  }
  return buf.toString();
}

/**
 * Returns a one-element mutable list that binds the alias "source" to the given branch.
 */
public static List<BloxCommand.Command> bindSourceBranch(String sourceBranch) {
  List<BloxCommand.Command> bindElements = Lists.newArrayList();
  bindElements.add(BloxCommand.Command.newBuilder().setBindBranchAlias(
                      BloxCommand.BindBranchAlias.newBuilder().setAlias("source")
                                             .setBranchName(sourceBranch))
                                    .build());
  return bindElements;
}

public static List<BloxCommand.Command> bindDeltaBranches(ExecutionContext ctx, boolean fullDeltas) {
  List<BloxCommand.Command> bindElements = Lists.newArrayList();

  // Uses the branch part of the workspace name, such as "feature" from "sales@feature", falling
  // back to "master" when there is none.
  String wsName = Utils.branchName(ctx.workspace.getName());
  if (wsName == null) {
    wsName = "master";
  }
  // With fullDeltas both the SOURCE and TAG aliases point at the workspace branch. Otherwise
  // SOURCE points at the workbook id plus "_tag_temp" and TAG at the id plus "_tag", so id "42"
  // gives "42_tag_temp" and "42_tag".
  bindElements.add(BloxCommand.Command.newBuilder().setBindBranchAlias(BloxCommand.BindBranchAlias.newBuilder().setAlias(DeltaCommitRuleGen.SOURCE).setBranchName(fullDeltas?wsName:ctx.workbook.getId()+Utils.TEMP_TAG_SUFFIX)).build());
  bindElements.add(BloxCommand.Command.newBuilder().setBindBranchAlias(BloxCommand.BindBranchAlias.newBuilder().setAlias(DeltaCommitRuleGen.TAG).setBranchName(fullDeltas?wsName:ctx.workbook.getId()+Utils.TAG_SUFFIX)).build());
  return bindElements;
}
}
