/*
 * Holds the mutable state shared by one workbook operation as its asynchronous steps run in order.
 * setWorkbook (or setRequest for commit/refresh) must run first, because later methods read
 * workbook, workbookWs and the parent fields. setWorkbook also resolves the parent workspace,
 * merge method and both predicate environments. gatherPredNames and populatePolicies then fill the
 * predicate lists, request wrappers and policy maps that later steps read. Whether data flows from
 * the workbook to the parent or the reverse is decided by the commit flag through the source and
 * target getters.
 */
package com.dalbelix.bloxweb.workbooks;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.ListenableFuture;
import com.dalbelix.bloxweb.Workspace;
import com.dalbelix.bloxweb.logic.CacheEnvironment;
import com.dalbelix.bloxweb.logic.Environment;
import com.dalbelix.bloxweb.logic.PredicateSignature;
import com.dalbelix.bloxweb.workbooks.logic.LogicBlocksSet;
import com.dalbelix.common.logging.Logger;
import com.dalbelix.common.logging.SystemDLogger;
import com.dalbelix.connect.BloxCommand;
import com.dalbelix.connect.ConnectBlox;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ExecutionContext {
    
    public final WorkbooksContext ctx;

    final Workspace workspace;

    /**
     * Timestamp captured when the context is constructed.
     */
    final String start = Utils.nowDateString();
    
    public Workbooks.Workbook workbook = null;
    public Workspace workbookWs = null;
    
    public Workspace parentWs = null;
    public Workspace parentDataWs = null;
    /**
     * Holds "root" when the parent is this context's own workspace, otherwise the parent's branch
     * name; getSourceId and getTargetId return it for the parent side.
     */
    String parentId = null;

    /**
     * Only setWorkbook assigns this in this class; setRequest leaves it untouched.
     */
    Workbooks.MergeMethod mergeMethod = null; 

    public Environment workbookEnv;
    public Environment parentEnv;
    
    final List<BloxCommand.Command> filterLogic = Lists.newArrayList();
    final List<BloxCommand.Command> labelLogic = Lists.newArrayList();

    final LogicBlocksSet commitLogic = new LogicBlocksSet();
    final LogicBlocksSet refreshLogic = new LogicBlocksSet();
    
    final List<String> bundlePredicates = Lists.newArrayList();

    /**
     * Filled by gatherPredNames: commit wrappers are built against parentEnv, refresh wrappers
     * against workbookEnv.
     */
    List<ACommitRefreshRequest> _commitRequests = Lists.newArrayList();
    List<ACommitRefreshRequest> _refreshRequests = Lists.newArrayList();
    List<String> predNames = Lists.newArrayList();
    /**
     * Cleared at the start of every gatherPredNames call, whereas predNames and the two request
     * lists are only appended to.
     */
    Set<PredicateSignature> _predSigs = new HashSet<PredicateSignature>();

    List<Workbooks.CRImplementation> _commitImpls = Lists.newArrayList();
    List<Workbooks.CRImplementation> _refreshImpls = Lists.newArrayList();

    List<BloxCommand.Command> commitBlocks = Lists.newArrayList();
    List<BloxCommand.Command> refreshBlocks = Lists.newArrayList();
    Map<String, String> _hierPreds = Maps.newHashMap();
    
    final List<String> errors = Lists.newArrayList();

    // CR request state
    Workbooks.CommitRefreshRequest request;
    boolean commit;
    Workbooks.CRImplementationList criList;
    Workbooks.CRImplementation cri;


    Map<String, String> filteredPreds = Maps.newHashMap();
    Map<String, String> filteredPredsHeaders = Maps.newHashMap();
    
    Map<String, String[]> filterPreds = Maps.newHashMap();

    List<File> _csvFiles = Lists.newArrayList();
    List<File> _errorFiles = Lists.newArrayList();

    Map<String, Workbooks.CommitRefreshPolicy> predicatePolicies = Maps.newHashMap();
    /**
     * Keyed by predicate name, then by argument index.
     */
    Map<String, Map<Long, Workbooks.CommitRefreshPolicy>> argumentPolicies = Maps.newHashMap();

    String templateId;

    /**
     * When true, ensureWorkbookEnv shares parentEnv instead of building a workbook cache.
     */
    boolean _creatingBackup = false;

    public boolean isCreatingBackup() {
        return _creatingBackup;
    }

    public void setCreatingBackup(boolean creatingBackup) {
        _creatingBackup = creatingBackup;
    }

    protected static Logger _logger = SystemDLogger.getLogger("ExecutionContext");

    /**
     * The workspace is read from ctx once here; every Workspace built later reuses its workspace
     * name.
     */
    ExecutionContext(WorkbooksContext ctx) {
        this.ctx = ctx;
        this.workspace = ctx.getWorkspace();
    }

    ListenableFuture<ConnectBlox.Response> execute(String command,ConnectBlox.Request.Builder req) {
        return ctx.execute(command, req);
    }

    public <A> ListenableFuture<A> profile(String msg, ListenableFuture<A> future) {
        return ctx.profile(msg, future);
    }

    /**
     * Example: if the parent names branch "b1" and this workspace is not on "b1", parentId becomes
     * "b1" and parentWs a new Workspace on it; otherwise parentId is "root" and parentWs is the
     * shared workspace. The parent environment is ensured first because the backup path of
     * ensureWorkbookEnv copies parentEnv.
     */
    ExecutionContext setWorkbook(Workbooks.Workbook wb) {
        workbook = wb;
        workbookWs = new Workspace(workspace.getWorkspaceName(), wb.getId());
        templateId = wb.getTemplateId();
        mergeMethod = wb.hasMergeMethod() ? wb.getMergeMethod()
                : ctx.getDefaultMergeMethod();
        
        Workbooks.Workspace parentWb = wb.getParentWorkbook();
        // ensureParentEnv tests only hasBranchName, so when the branch equals this workspace's
        // own, parentWs is the workspace itself while parentDataWs is still a new Workspace on
        // that branch.
        if (parentWb.hasBranchName() && !workspace.branchEquals(parentWb.getBranchName())) {
            parentId = parentWb.getBranchName();
            parentWs = new Workspace(workspace.getWorkspaceName(),parentId);
        } else {
            parentId = "root";
            parentWs = workspace;
        }
        
        ensureParentEnv();
        ensureWorkbookEnv();
        
        return this;
    }

    /**
     * Creates the workbook environment if it is not set yet; when creating a
     * backup, the parent environment is reused.
     */
    public void ensureWorkbookEnv() {
        if (workbookEnv == null) {

            if (isCreatingBackup()) {
                ensureParentEnv();
                workbookEnv = parentEnv;
            } else {
                // Keyed by workbookWs's name, so workbookWs must already be set.
                workbookEnv = new CacheEnvironment(
                                                   ctx.getServiceContext().getPredicateInfoCache(workbookWs.getName()));
            }
        }
    }

    /**
     * Lazy and idempotent; it reads workbook, so setWorkbook must have assigned it first.
     */
    public void ensureParentEnv() {
        if (parentEnv == null) {

            if (workbook.getParentWorkbook().hasBranchName()) {
                parentDataWs = new Workspace(workspace.getWorkspaceName(), workbook.getParentWorkbook().getBranchName());
                parentEnv = new CacheEnvironment(ctx.getServiceContext().getPredicateInfoCache(parentDataWs.getName()));
            } else {
                parentDataWs = workspace; 
                parentEnv = ctx.getEnv();
            }

        }
    }
    
    /**
     * The workbook built here carries only its id; parent fields, merge method and environments
     * are left for later steps.
     */
    ExecutionContext setRequest(Workbooks.CommitRefreshRequest request, boolean commit) {
        this.request = request;
        this.commit = commit;
        workbook = Workbooks.Workbook.newBuilder()
            .setId(request.getWorkbookId())
            .build();
        workbookWs = new Workspace(workspace.getWorkspaceName(),request.getWorkbookId());
        return this;
    }

    ExecutionContext setCRI(Workbooks.CRImplementation cri) {
        this.cri = cri;
        return this;
    }

    /**
     * A commit moves data from workbook to parent, so the parent is the target; a refresh reverses
     * this.
     */
    String getTargetId() {
        if (commit)
            return parentId;
        else
            return workbook.getId();
    }

    String getSourceId() {
        if (commit)
            return workbook.getId();
        else
            return parentId;
    }

    /**
     * A "root" source is turned into a real branch name derived from parentWs's name.
     */
    public String getSourceBranchId() {
        if (getSourceId().equals("root"))
            return Utils.branchName(parentWs.getName());
        else
            return getSourceId();
    }

    /**
     * Names come from commit requests, refresh requests and filtered predicates; each flag makes
     * the matching environment drop and reload those names before the wrappers resolve them.
     */
    void gatherPredNames(boolean getFromParent, boolean getFromWorkbook) {
        _predSigs.clear();
        // collect all preds referenced by workbook
        List<String> allPreds = Lists.newArrayList();
        for (Workbooks.CommitRefreshRequest cr : workbook.getCommitRequestsList())
            allPreds.addAll(cr.getPredicatesList());

        for (Workbooks.CommitRefreshRequest cr : workbook.getRefreshRequestsList())
            allPreds.addAll(cr.getPredicatesList());

        for (Workbooks.FilteredPredicate pred : workbook.getDataAccess().getFilteredPredicatesList()) 
            allPreds.add(pred.getPredicateName());

        // This is a list, so a name used by several requests, or repeated by a wrapper below,
        // appears more than once.
        predNames.addAll(allPreds);

        if (getFromParent) {
            parentEnv.invalidateAll(allPreds);
            parentEnv.getAll(allPreds);
        }

        if (getFromWorkbook) {
            workbookEnv.invalidateAll(allPreds);
            workbookEnv.getAll(allPreds);
        }



            // Commit wrappers are built against parentEnv regardless of getFromParent.
            for (Workbooks.CommitRefreshRequest cr : workbook.getCommitRequestsList()) {
                ACommitRefreshRequest acr = new ACommitRefreshRequest(cr, parentEnv, ctx);
                _commitRequests.add(acr);
                predNames.addAll(acr.getPredicates());
                _predSigs.addAll(acr.getPredicateSigs());
            }


        for (Workbooks.CommitRefreshRequest cr : workbook.getRefreshRequestsList()) {
            ACommitRefreshRequest acr = new ACommitRefreshRequest(cr, workbookEnv, ctx);
            _refreshRequests.add(acr);
            predNames.addAll(acr.getPredicates());
            _predSigs.addAll(acr.getPredicateSigs());
        }
    }

    /**
     * Requires setRequest. Example: a policy for "p" with index 2 lands in
     * argumentPolicies["p"][2]; a later policy with the same key replaces it.
     */
    void populatePolicies() {
        for (Workbooks.CommitRefreshPolicy policy : request.getPoliciesList()) {
            String predName = policy.getPredicate();
            if (policy.hasIndex()) { // if it's an argument policy
                if (!argumentPolicies.containsKey(predName)) {
                    Map<Long,Workbooks.CommitRefreshPolicy> policiesByIndex = Maps.newHashMap();
                    argumentPolicies.put(predName,policiesByIndex);
                }
                argumentPolicies.get(predName).put(policy.getIndex(), policy);
            } else { // it's a predicate policy
                predicatePolicies.put(predName, policy);
            }
        }
    }

    /**
     * Commit reads from the workbook's branch; refresh reads from the parent branch, or "master"
     * when parentWs has none.
     */
    String getSourceBranch() {
        if (commit)
            return Utils.branchName(workbookWs.getName());
        else
            if (parentWs.hasBranch())
                return parentWs.getBranchName().get();
            else
                return "master";
    }

    /**
     * True when parentWs carries the same name as this context's workspace, as when setWorkbook
     * assigned the workspace itself.
     */
    Boolean parentIsMaster() {
        return parentWs.getName().equals(workspace.getName());
    }
}
