/*
 * Builds each workbook operation as one chain of AsyncOperations steps over a shared
 * ExecutionContext. Every step receives the context produced by the previous one, so steps run
 * strictly in order, and a failed step fails the returned future under Guava's transform rules.
 * The merge method picks the branches: DELTA adds branch creation and deletion through selectors,
 * FULL_TDX uses export and import or skips cross-branch logic, and FULL or other methods use
 * branch transfers. Each public chain ends by turning the context into the list of commands to
 * run, labelled for ctx.profile.
 */
package com.dalbelix.bloxweb.workbooks;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.dalbelix.bloxweb.workbooks.Workbooks.CommitRefreshRequest;
import com.dalbelix.bloxweb.workbooks.Workbooks.MergeMethod;
import com.dalbelix.bloxweb.workbooks.Workbooks.TemplateInstantiation;
import com.dalbelix.bloxweb.workbooks.Workbooks.Workbook;
import com.dalbelix.bloxweb.workbooks.Workbooks.WorkbookTemplate;
import com.dalbelix.concurrent.MoreFutures;
import com.dalbelix.connect.BloxCommand.Command;

public class OperationComposer {

    /**
     * Creates a workbook branch, installs its filters and bundles, stores the
     * commit/refresh implementations and, depending on the merge method,
     * creates tags and installs the cross-branch commit/refresh logic.
     */
    public static ListenableFuture<Iterable<Command>>
    createWorkbook(ExecutionContext ctx, Workbook workbook) {
        // Defaults the merge method so that the branch tests below always see a value.
        if (! workbook.hasMergeMethod()) {
            workbook = workbook.toBuilder()
                .setMergeMethod(ctx.ctx.getDefaultMergeMethod())
                .build();
        }

        MergeMethod method = workbook.getMergeMethod();        
        // The "b_" id names the new branch and also appears in the profile label.
        String wsid = "b_"+Utils.randomString();

        // The branch is created from the branch Utils.computeFromBranch picks, then
        // getInitWorkbook binds the workbook and wsid into the context.
        ListenableFuture<ExecutionContext> after1 = Futures.transform
            (AsyncOperations.createBranch
             (ctx,
              Utils.computeFromBranch(workbook),
              wsid,
              "WB_CREATE_BRANCH_FAILED"),
             AsyncOperations.getInitWorkbook(workbook, wsid));
                   
        ListenableFuture<ExecutionContext> after2 = Futures.transform
            (after1, 
             AsyncOperations.getSetId("WB_CREATE_INSTALL_SERVICES_FAILED"));

        // gather the predicate names referenced by the workbook
        ListenableFuture<ExecutionContext> after3 = Futures.transform
            (after2, 
             AsyncOperations.getGatherPredicateNames
             (true, true));

        ListenableFuture<ExecutionContext> after3b;
        // Hierarchy predicates are queried only for FULL_TDX when separate hierarchy bundles are
        // configured; otherwise the chain passes straight through.
        if (method == MergeMethod.FULL_TDX && ctx.ctx.getSeparateHierarchyBundles())
            after3b = Futures.transform
                (after3,
                 AsyncOperations.getQueryHierarchyPredicates());
        else
            after3b = after3;

        // generate filter logic
        ListenableFuture<ExecutionContext> after4 = Futures.transform
            (after3b,
             AsyncOperations.getGenerateFilters
             (true, true));

        ListenableFuture<ExecutionContext> after5 = Futures.transform
            (after4,
             AsyncOperations.getInstallWorkbookFilters
             ("WB_CREATE_INSTALL_FILTERS_FAILED"));
                    
        // Filters are installed in the workbook first, then in the parent, with the same error
        // code.
        ListenableFuture<ExecutionContext> after6 = Futures.transform
            (after5, 
             AsyncOperations.getInstallParentFilters(true, "WB_CREATE_INSTALL_FILTERS_FAILED"));
                    
        // Bundle predicate infos are loaded twice, once with true and once with false, before the
        // workbook services load.
        ListenableFuture<ExecutionContext> after6b = Futures.transform(after6,
                                                               AsyncOperations.getLoadBundlesPredInfos(true));

        ListenableFuture<ExecutionContext> after6c = Futures.transform(after6b,
                                                               AsyncOperations.getLoadBundlesPredInfos(false));

        ListenableFuture<ExecutionContext> after6d = Futures.transform(after6c, AsyncOperations.getLoadWorkbookServices());

        
        // store commit and refresh implementations
        ListenableFuture<ExecutionContext> after7 = Futures.transform
            (after6d, 
             AsyncOperations.getStoreCRI(true,
                                         "foo"));
        
        // The first getStoreCRI call passes true and this one false; both use "foo" as their
        // label.
        ListenableFuture<ExecutionContext> after8 = Futures.transform
            (after7, 
             AsyncOperations.getStoreCRI(false,
                                         "foo"));

        ListenableFuture<ExecutionContext> after9;

        // For DELTA only, two branches chosen by the after-creation and before-commit/refresh
        // selectors are created once the implementations are stored.
        if (method == MergeMethod.DELTA) {
            ListenableFuture<ExecutionContext> after9a = Futures.transform
                (after8,
                 AsyncOperations.getCreateBranch
                 (new AsyncOperations.AfterCreationSelector(ctx)));

            after9 = Futures.transform
                (after9a,
                 AsyncOperations.getCreateBranch
                 (new AsyncOperations.BeforeCommitRefreshSelector(ctx)));
        } else {
            after9 = after8;
        }

        ListenableFuture<ExecutionContext> after10;
        ListenableFuture<ExecutionContext> after11;
        ListenableFuture<ExecutionContext> after12;
        ListenableFuture<ExecutionContext> after13;

        // FULL and DELTA install cross-branch commit/refresh logic
        if (method == MergeMethod.FULL || method == MergeMethod.DELTA) {
            after10 = after9;

            // Commit blocks are installed before refresh blocks; FULL_TDX and other methods skip
            // both.
            after11 = Futures.transform(Futures.transform
                                        (after10, 
                                         AsyncOperations.getInstallCrossBranchCommitBlocks("foo")),
                                        AsyncOperations.getInstallCrossBranchRefreshBlocks("foo"));
        } else {
            after10 = after9;
            after11 = after10;
        }

        if (method == MergeMethod.DELTA) {
            // DELTA then deletes the branch the temp selector picks, after the cross-branch logic
            // is in place.
            after12 = Futures.transform
                (after11,
                 AsyncOperations.getDeleteBranch
                 (new AsyncOperations.TempTagSelector(ctx)));

            after13 = after12;
        } else {
            after12 = after11;
            after13 = after12;
        }


        // Runs for every merge method as the last step before commands are collected.
        ListenableFuture<ExecutionContext> after16 = Futures.transform
            (after13, 
             AsyncOperations.getRefreshOrSignal("foo"));

        // The label carries wsid, which ties the timing to the new branch.
        ListenableFuture<Iterable<Command>> after17 = ctx.profile
            ("[" + wsid + "] TOTAL Creating Workbook:",
             Futures.transform(after16,
                               AsyncOperations.getAdditionalCommands()));

            
        return after17;
    }

    public static ListenableFuture<Iterable<Command>>
    createTemplate(ExecutionContext ctx, WorkbookTemplate wbt) {

        // Checked synchronously: a wrong workspace throws a 400 error before any asynchronous step
        // starts, not as a failed future.
        if (! Utils.rootName(wbt.getParentWorkbook().getWorkspaceName()).equals
            (Utils.rootName(ctx.ctx.getMasterWorkspaceName()))) 
            throw Utils.createServiceEx
                (400, "WBT_VALIDATION_FAILED",
                 "template validation failure: wrong workspace in template specification ('"
                 + wbt.getParentWorkbook().getWorkspaceName() + "')");

        // The generated "tpl_" id replaces any id the caller supplied.
        String wsid = "tpl_" + Utils.randomString();

        WorkbookTemplate.Builder wbtb = wbt.toBuilder()
            .setId(wsid);

        if (! wbt.hasMergeMethod()) {
            wbtb.setMergeMethod(ctx.ctx.getDefaultMergeMethod());
        }

        WorkbookTemplate wbt2 = wbtb.build();
        
        ListenableFuture<ExecutionContext> after1 = AsyncOperations.initializeTemplate(ctx, wbt2);
        ListenableFuture<ExecutionContext> after2 = Futures.transform
            (after1, AsyncOperations.getCreateTemplateBranch());

        // gather the predicate names referenced by the template
        ListenableFuture<ExecutionContext> after3 = Futures.transform
            (after2, 
             AsyncOperations.getGatherPredicateNames
             (true, true));

        ListenableFuture<ExecutionContext> after3b;
        // Same hierarchy condition as createWorkbook, tested on the built template's merge method.
        if (wbt2.getMergeMethod() == MergeMethod.FULL_TDX && ctx.ctx.getSeparateHierarchyBundles()) {
            after3b = Futures.transform
                (after3, 
                 AsyncOperations.getQueryHierarchyPredicates());
        } else {
            after3b = after3;
        }

        // generate filter logic
        ListenableFuture<ExecutionContext> after4 = Futures.transform
            (after3b,
             AsyncOperations.getGenerateFilters
             (true, true));

        ListenableFuture<ExecutionContext> after5 = Futures.transform
            (after4,
             AsyncOperations.getInstallWorkbookFilters
             ("WB_CREATE_INSTALL_FILTERS_FAILED"));
                    
        ListenableFuture<ExecutionContext> after6 = Futures.transform
            (after5, 
             AsyncOperations.getInstallParentFilters(true, "WB_CREATE_INSTALL_FILTERS_FAILED"));

        ListenableFuture<ExecutionContext> after6b = Futures.transform(after6, AsyncOperations.getLoadBundlesPredInfos(true));
        ListenableFuture<ExecutionContext> after6c = Futures.transform(after6b, AsyncOperations.getLoadBundlesPredInfos(false));
        ListenableFuture<ExecutionContext> load2 = Futures.transform(after6c, AsyncOperations.getLoadWorkbookServices());

        ListenableFuture<ExecutionContext> after7a;

        // Unlike createWorkbook, cross-branch blocks go in before the implementations are stored,
        // and FULL_TDX skips them.
        if (wbt2.getMergeMethod() == MergeMethod.FULL_TDX) {
            after7a = load2;
        } else {
            after7a = Futures.transform(Futures.transform(load2, AsyncOperations.getInstallCrossBranchCommitBlocks("foo")),
                                        AsyncOperations.getInstallCrossBranchRefreshBlocks("foo"));
        }

        // Both stores use "WBT_CREATE_FAILED" as their error code.
        ListenableFuture<ExecutionContext> after7 = Futures.transform
            (after7a, 
             AsyncOperations.getStoreCRI(true,
                                         "WBT_CREATE_FAILED"));

        ListenableFuture<ExecutionContext> after8 = Futures.transform
            (after7, 
             AsyncOperations.getStoreCRI(false,
                                         "WBT_CREATE_FAILED"));


        return ctx.profile
            ("[" + wsid + "] TOTAL Creating Template:",
             Futures.transform(after8, 
                               AsyncOperations.getAdditionalCreateTemplateCommands()));
    }

    public static ListenableFuture<Iterable<Command>> instantiateTemplate
        (ExecutionContext ctx, TemplateInstantiation inst) {
        // The generated "wb_" id overwrites the instantiation's id before any step sees it.
        String wsid = "wb_" + Utils.randomString();

        inst = inst.toBuilder().setId(wsid).build();

        ListenableFuture<ExecutionContext> after1 = AsyncOperations.instantiateTemplate(ctx, inst);

        ListenableFuture<ExecutionContext> after2 = Futures.transform
            (after1, AsyncOperations.getCreateTemplateInstantiationBranch());

        // Filters are seeded on the parent before the id is set and services load, and on the
        // child only afterwards.
        ListenableFuture<ExecutionContext> after3 = Futures.transform
            (after2,
             AsyncOperations.getSeedFiltersParent(inst));

        ListenableFuture<ExecutionContext> after4 = Futures.transform
            (after3,
             AsyncOperations.getSetId
             ("WBT_CREATE_SET_ID_FAILED"));
        
        ListenableFuture<ExecutionContext> after5 = Futures.transform
            (after4,
             AsyncOperations.getLoadWorkbookServices());
        
        ListenableFuture<ExecutionContext> after6 = Futures.transform
            (after5,
             AsyncOperations.getSeedFiltersChild(inst));


        // Only the after-creation selector is used here; no cross-branch blocks are installed for
        // an instantiated workbook.
        ListenableFuture<ExecutionContext> after7 = Futures.transform
            (after6,
             AsyncOperations.getCreateBranchIfDelta
             (new AsyncOperations.AfterCreationSelector(ctx)));

        ListenableFuture<ExecutionContext> after8 = Futures.transform
            (after7,
             AsyncOperations.getRefreshOrSignal
             ("WBT_INSTANTIATE_FAILED"));

        ListenableFuture<Iterable<Command>> after9 = ctx.profile
            ("[" + wsid + "] TOTAL Instantiating Template:",
             Futures.transform
             (after8,
              AsyncOperations.getAdditionalCommands()));

        return after9;
    }


    public static ListenableFuture<Iterable<Command>>
    commitRefresh(ExecutionContext ctx, CommitRefreshRequest req, boolean commit) {
        // The label only names the operation in the profile message; doCommitRefresh does the
        // work.
        String lbl = commit ? "commit" : "refresh";
        ListenableFuture<Iterable<Command>> next = doCommitRefresh
            (ctx,req,commit);
                                                
        return ctx.profile
            ("[" + req.getWorkbookId() + "] TOTAL time to " + lbl + ":",
             next);
    }

    public static ListenableFuture<ExecutionContext> inlinedRefresh
        (ExecutionContext ctx, CommitRefreshRequest req) {
        // The refresh's command list is handed to getStoreRefreshMetadata, so callers get back the
        // context rather than commands.
        ListenableFuture<ExecutionContext> after1 = Futures.transform
            (doCommitRefresh
             (ctx,req,false),
             AsyncOperations.getStoreRefreshMetadata(ctx,"foo"));

        return after1;
    }

    static ListenableFuture<Iterable<Command>> doCommitRefresh
        (ExecutionContext ctx, final CommitRefreshRequest req, boolean commit) {
        // Runs synchronously so that request, commit flag and workbookWs exist before any step
        // reads them.
        ctx.setRequest(req,commit);


        ListenableFuture<ExecutionContext> after1;

        // The environment is rebuilt only when the request names predicates; otherwise the context
        // passes on at once.
        if (req.getPredicatesCount() > 0) {
            after1 = AsyncOperations.buildEnvironment(ctx);
        } else {
            after1 = Futures.immediateFuture(ctx);
        }

        ListenableFuture<ExecutionContext> after2 = Futures.transform
            (after1,
             AsyncOperations.getQueryParentInfo());

        ListenableFuture<ExecutionContext> after2b;
        
        // A named request looks up stored target implementations; an unnamed one queries the
        // filter map, and later takes the dynamic branch transfer.
        if (req.hasName()) {
            after2b = Futures.transform
                (after2,
                 AsyncOperations.getQueryTargetCRIs
                 ("WB_COMMIT_REFRESH_FAILED"));
        } else {
            after2b = Futures.transform
                (after2,
                 AsyncOperations.getQueryFilterMap());
        }


         
        // The merge method is switched on inside this step, so it is read from the context only
        // after the earlier steps have finished.
        ListenableFuture<ExecutionContext> after3 = Futures.transform
            (after2b,
             new AsyncOperations.AsyncOperation() {
                    @Override public ListenableFuture<ExecutionContext>
                        apply(final ExecutionContext ctx)
                        throws Exception {
                        
                        ListenableFuture<ExecutionContext> after4;

                        switch (ctx.mergeMethod) {
                        case DELTA:
                            // DELTA: create the pre-transfer branch, transfer, delete the branch
                            // the tag selector picks, create the post-transfer branch, then run
                            // the final delete for the temp selector.
                            ListenableFuture<ExecutionContext> after4a = AsyncOperations.getCreateBranch
                                (new AsyncOperations.BeforeCommitRefreshSelector(ctx)).apply(ctx);
                                                        
                            ListenableFuture<ExecutionContext> after5;
                            if (req.hasName()) {
                                after5 = Futures.transform
                                    (after4a, 
                                     AsyncOperations.getExecuteBranchTransfer());
                            } else {
                                after5 = Futures.transform
                                    (after4a, 
                                     AsyncOperations.getExecuteDynamicBranchTransfer());
                            }
                                                        
                        
                            ListenableFuture<ExecutionContext> after6 = Futures.transform
                                (after5,
                                 AsyncOperations.getDeleteBranch
                                 (new AsyncOperations.TagSelector(ctx)));
                            
                            ListenableFuture<ExecutionContext> after7 = Futures.transform
                                (after6,
                                 AsyncOperations.getCreateBranch
                                 (new AsyncOperations.AfterCommitRefreshSelector(ctx)));
                            
                            ListenableFuture<ExecutionContext> after8 = MoreFutures.transform
                                (after7, AsyncOperations.getFinalDelete
                                 (ctx,new AsyncOperations.TempTagSelector(ctx)));

                        
                            after4 = after8;
                           
                            break;
                        
                        // FULL_TDX exports and then imports; the files are removed afterwards
                        // unless the service is configured to keep them.
                        case FULL_TDX:
                            ListenableFuture<ExecutionContext> after4a2 = 
                                AsyncOperations.getExecuteTDXExport().apply(ctx);

                            after4 = Futures.transform
                                (after4a2, AsyncOperations.getExecuteTDXImport());
                                       
                            if (! ctx.ctx.getKeepTDXFiles())
                                after4 = Futures.transform(after4, AsyncOperations.getCleanupFiles());

                            break;

                        // FULL and any other method transfer directly between branches with no
                        // extra branches.
                        default:
                            if (req.hasName()) {
                                after4 = AsyncOperations.getExecuteBranchTransfer().apply(ctx);
                            } else {
                                after4 = AsyncOperations.getExecuteDynamicBranchTransfer().apply(ctx);
                            }
                            break;
                        
                        }

                        return after4;
                    }         
                }
             );

        ListenableFuture<ExecutionContext> after4;

            
        // A commit ends by signalling; a refresh runs the post-refresh inactive block instead.
        if (commit) {
            after4 = Futures.transform
                (after3, AsyncOperations.getSignalCommitRefresh("WB_COMMIT_REFRESH_FAILED"));
        } else {
            after4 = Futures.transform(after3,AsyncOperations.getExecPostRefreshInactiveBlock());
        }

        ListenableFuture<Iterable<Command>> after5 = Futures.transform
            (after4,
             AsyncOperations.getCommitRefreshAdditionalCommands());


        return after5;
    }

    
    
    public static ListenableFuture<Iterable<Command>> backup(ExecutionContext ctx) {
        
        // Must be set before the chain starts so that any workbook environment created during the
        // backup reuses the parent environment.
        ctx.setCreatingBackup(true);
        
        // check for an existing backup template and create it if needed
        ListenableFuture<Iterable<Command>> after1 =
            ctx.profile(
                        "[] TOTAL Checking or Creating Backup Template:",
                        Futures.transform(
                        Futures.transform(AsyncOperations.checkBackupTemplate(ctx),
                                          AsyncOperations.getMaybeInitTemplate()),
                        AsyncOperations.getAdditionalCreateTemplateCommands()));

        return after1;
    }

    /**
     * Builds a FULL_TDX clone template of the master workspace with a new "tpl_" id. Compared with
     * createTemplate it installs no workbook filters and no cross-branch blocks, and it loads
     * bundle infos and stores implementations only with false.
     */
    static ListenableFuture<ExecutionContext> createBackupTemplate(ExecutionContext ctx) {
        String wstid = "tpl_" + Utils.randomString();

        ListenableFuture<ExecutionContext> after1a = AsyncOperations.initializeTemplate
            (ctx, WorkbookTemplate.newBuilder()
             .setName("_backup_template_")
             .setId(wstid)
             .setMergeMethod(MergeMethod.FULL_TDX)
             .setCheckoutMethod(Workbook.CheckoutMethod.CLONE)
             .setParentWorkbook(Workbooks.Workspace.newBuilder().setWorkspaceName(ctx.ctx.getMasterWorkspaceName()))
             .setPositionAccessTemplates(Workbooks.PositionAccessSpecTemplate.newBuilder()).build());

        ListenableFuture<ExecutionContext> after2 = Futures.transform
            (after1a, AsyncOperations.getGatherPredicateNames(true, false));

        ListenableFuture<ExecutionContext> after3a;
        // Only the separate-hierarchy setting decides this, since the merge method here is fixed
        // to FULL_TDX.
        if (ctx.ctx.getSeparateHierarchyBundles()) {
            after3a = Futures.transform
                (after2, 
                 AsyncOperations.getQueryHierarchyPredicates());
        } else {
            after3a = after2;
        }

        ListenableFuture<ExecutionContext> after3 = Futures.transform
            (after3a,
             AsyncOperations.getGenerateFilters
             (true, false));

        ListenableFuture<ExecutionContext> after5 = Futures.transform
            (after3,
             AsyncOperations.getInstallParentFilters(true, "WB_CREATE_INSTALL_FILTERS_FAILED"));

        ListenableFuture<ExecutionContext> after5b = Futures.transform(after5, AsyncOperations.getLoadBundlesPredInfos(false));

        ListenableFuture<ExecutionContext> after9 = Futures.transform
            (after5b, AsyncOperations.getStoreCRI(false, "WBT_CREATE_FAILED"));

        return after9;
    }
    

}
