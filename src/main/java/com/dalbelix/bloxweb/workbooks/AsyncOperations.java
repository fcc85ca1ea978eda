package com.dalbelix.bloxweb.workbooks;

import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.FutureFallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.dalbelix.bloxweb.ConnectBloxUtils;
import com.dalbelix.bloxweb.ProtoBufExchange;
import com.dalbelix.bloxweb.SimpleErrorCode;
import com.dalbelix.bloxweb.Workspace;
import com.dalbelix.bloxweb.client.ClientConfigUtils;
import com.dalbelix.bloxweb.client.ProtobufServiceClient;
import com.dalbelix.bloxweb.client.ServiceConnector;
import com.dalbelix.bloxweb.delim.DynamicDelimitedFile;
import com.dalbelix.bloxweb.delim.logic.TypeCheckSupport;
import com.dalbelix.bloxweb.logic.Environment;
import com.dalbelix.bloxweb.logic.PredicateSignature;
import com.dalbelix.bloxweb.service.ScanRequest;
import com.dalbelix.bloxweb.service.ServiceException;
import com.dalbelix.bloxweb.service.ServiceMapScanner;
import com.dalbelix.bloxweb.util.IOUtils;
import com.dalbelix.bloxweb.util.ThreadUtils;
import com.dalbelix.bloxweb.workbooks.logic.DeltaCommitRuleGen;
import com.dalbelix.bloxweb.workbooks.logic.FilterLogicGenerator;
import com.dalbelix.bloxweb.workbooks.logic.WorkbookRuleGen;
import com.dalbelix.common.logging.Logger;
import com.dalbelix.common.logging.SystemDLogger;
import com.dalbelix.concurrent.FutureTransform;
import com.dalbelix.connect.BloxCommand;
import com.dalbelix.connect.ConnectBlox;
import com.dalbelix.generator.simple.DatalogBuilder;
import com.dalbelix.web.Txn;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

public class AsyncOperations
{
  /**
   * Shared by every handler and step in this class; full stack traces are logged at info, and the
   * converted exception is logged at error.
   */
  static Logger _logger = SystemDLogger.getLogger("AsyncOperations");

  /**
   * Cached pool wrapped so submit returns ListenableFutures. Threads are created on demand and
   * reused, so the number of concurrent blocking steps (rescans, environment loads, filter
   * generation) is not capped here.
   */
  static final ListeningExecutorService executor =
    MoreExecutors.listeningDecorator(
      Executors.newCachedThreadPool(ThreadUtils.createFactory("LB Workbook Async Operations", true)));

  /**
   * Shared error handling: logs the failure and rethrows it as a service exception.
   */
  public static abstract class OperationErrorHandler implements FutureFallback<ExecutionContext>
  {
    /**
     * Turns a failure that is not already a ServiceException into the exception the step reports,
     * usually by adding the step's error code and the workbook id to the cause's message.
     */
    abstract Exception process(Throwable t);

    /**
     * Replaces whatever the future yields, typically a ConnectBlox response, with ctx through
     * Functions.constant, so a raw server call fits the ExecutionContext chain; if the future
     * fails, create below runs instead.
     */
    ListenableFuture<ExecutionContext> ifFutureFails(
      ListenableFuture<?> future,
      ExecutionContext ctx)
    {
      return Futures.withFallback(
        Futures.transform(future, Functions.constant(ctx)), OperationErrorHandler.this);
    }

    /**
     * Variant for futures that already yield an ExecutionContext: only attaches the fallback and
     * leaves the value unchanged.
     */
    ListenableFuture<ExecutionContext> ifFutureFails(
        ListenableFuture<ExecutionContext> future)
    {
      return Futures.withFallback(
        future, OperationErrorHandler.this);
    }

    /**
     * Fallback callback. It never returns a future: it always throws, and Guava's withFallback
     * turns that throw into the failure of the resulting future.
     */
    public ListenableFuture<ExecutionContext> create(Throwable t) throws Exception
    {
      // The whole stack trace is rendered to a string before conversion, because the exception
      // built by process usually carries only the cause's message.
      StringWriter sw = new StringWriter();
      PrintWriter writer = new PrintWriter(sw);
      t.printStackTrace(writer);
      writer.flush();
      _logger.info(sw.toString());

      // A ServiceException passes through unchanged, so a status and code set deeper in the chain,
      // for example by an earlier step's handler, is not wrapped a second time by each later step.
      Exception e = (t instanceof ServiceException) ?
        (ServiceException) t : OperationErrorHandler.this.process(t);

      _logger.error(e.getMessage(), e);
      throw e;
    }
  }

  /**
   * Parses the Workbook that a transaction exported as its first after-fixpoint command. Every
   * caller places the Workbook export at after-fixpoint index 0, and moving it breaks this
   * extraction.
   */
  public static Function<ConnectBlox.Response, Workbooks.Workbook> extractWorkbook()
  {
    return new Function<ConnectBlox.Response, Workbooks.Workbook>()
    {
      @Override
      public Workbooks.Workbook apply(ConnectBlox.Response resp)
      {
        byte[] bytes = ConnectBloxUtils.extractProtoBuf(resp.getTransaction().getCommandAfterFixpoint(0));
        try
        {
          Workbooks.Workbook workbook = Workbooks.Workbook.newBuilder().mergeFrom(bytes).build();
          if (workbook.hasError()) {
            // A Workbook that comes back with an error field becomes a 400 built from its own code
            // and message. Because it is thrown inside a transform, the future fails and the
            // caller's fallback receives it.
            throw Utils.createServiceEx(400, workbook.getErrorCode(), workbook.getError());
          }
          return workbook;
        }
        catch (InvalidProtocolBufferException e)
        {
          // Only the parse error's message is kept; the protobuf exception is not attached as the
          // cause.
          throw new RuntimeException(e.getMessage());
        }
      }
    };
  }

  /**
   * Writes the workbook's link data into its own workspace as scalars: id, parent workspace,
   * parent id and merge method, plus template id, template name and name when set.
   * getQueryParentInfo later reads parent_ws, parent_id and merge_method back in that order.
   */
  public static AsyncOperation getSetId(final String errorCode)
  {
    return new AsyncOperation()
    {
      @Override
      public ListenableFuture<ExecutionContext> apply(final ExecutionContext ctx) throws Exception
      {
        final Workbooks.Workbook wb = ctx.workbook;
        ConnectBlox.Transaction.Builder txBuilder = ConnectBlox.Transaction.newBuilder()
          .setWorkspace(ctx.workbookWs.getName())
          .addCommand(Utils.buildUpsertScalar("lb:web:workbooks:config:workbook_id", wb.getId()))
          .addCommand(Utils.buildUpsertScalar("lb:web:workbooks:config:parent_ws", ctx.parentWs.getName()))
          .addCommand(Utils.buildUpsertScalar("lb:web:workbooks:config:parent_id", ctx.parentId))
          .addCommand(Utils.buildUpsertScalar("lb:web:workbooks:config:merge_method", ctx.mergeMethod.toString()));

        // Optional fields are upserted only when present, so a workbook without a template id or
        // name leaves those scalars as they already are.
        if (wb.hasTemplateId())
          txBuilder.addCommand(Utils.buildUpsertScalar("lb:web:workbooks:interface:template_id", wb.getTemplateId()));

        if (wb.hasTemplateName())
          txBuilder.addCommand(Utils.buildUpsertScalar("lb:web:workbooks:interface:template_name", wb.getTemplateName()));

        if (wb.hasName())
          txBuilder.addCommand(Utils.buildUpsertScalar("lb:web:workbooks:interface:workbook_name", wb.getName()));

        ConnectBlox.Request.Builder req = ConnectBlox.Request.newBuilder()
          .setTransaction(txBuilder.build());

        // Unlike the other steps, this handler does its work in instance initializers: resp sends
        // the request when the handler object is built, then r attaches the fallback. Field
        // initializers run in declaration order, so resp must stay above r, and the method returns
        // the field r.
        return new OperationErrorHandler()
        {
          ListenableFuture<ConnectBlox.Response> resp =
            ctx.execute("[" + wb.getId() + "] Setting id:", req);

          ListenableFuture<ExecutionContext> r = ifFutureFails(resp, ctx);

          @Override
          Exception process(Throwable t)
          {
            return Utils.createServerException(errorCode, "Could not set workbook id (" + wb.getId() + "): " + t.getMessage());
          }

        }.r;
      }
    };
  }

  /**
   * Rescans the service map so services defined in the workbook workspace are registered, with
   * ctx.workspace as the configuration workspace. Missing schema counts as an error, and CORS
   * rules and authentication realms are not loaded. The rescan runs on the pool, and a failure is
   * reported with an empty error code.
   */
  public static AsyncOperation getLoadWorkbookServices()
  {
    return new AsyncOperation()
    {

      @Override
      public ListenableFuture<ExecutionContext> apply(final ExecutionContext ctx) throws Exception
      {
        ListenableFuture<ExecutionContext> f =
          ctx.profile("[" + ctx.workbook.getId() + "] Loading workbook services:",
            executor.submit(new Callable<ExecutionContext>()
            {
              public ExecutionContext call() throws Exception
              {
                ServiceMapScanner scanner = ctx.ctx.getServiceContext().getServiceMapScanner();
                ScanRequest scanReq = new ScanRequest();
                scanReq.setConfigWorkspace(ctx.workspace.getName());
                scanReq.setHostWorkspace(ctx.workbookWs.getName());
                scanReq.ignoreMissingSchema(false);
                scanReq.loadCorsRules(false);
                scanReq.loadAuthenticationRealms(false);
                // The rescan is a blocking call inside the pool thread; the future completes only
                // when it returns, and any exception it throws fails the future.
                scanner.rescan(ctx.ctx.getServiceContext(), Collections.singletonList(scanReq));
                return ctx;
              }
            })
          );

        return new OperationErrorHandler()
        {
          @Override
          Exception process(Throwable t)
          {
            return Utils.createServerException("", "Could not load services (" + ctx.workbook.getId() + "): " + t.getMessage());
          }
        }.ifFutureFails(f);
      }
    };
  }

  /**
   * Generates rule blocks for every commit and refresh request and stores them in ctx.commitBlocks
   * and ctx.refreshBlocks. Only the commit blocks are installed here, on the parent workspace; the
   * refresh blocks wait for getInstallCrossBranchRefreshBlocks, so that step must run after this
   * one.
   */
  public static AsyncOperation getInstallCrossBranchCommitBlocks(final String errorCode)
  {
    return new AsyncOperation()
    {
      @Override
      public ListenableFuture<ExecutionContext> apply(final ExecutionContext ctx) throws Exception
      {
         // Blocks are named after the template when the workbook came from one, so every instance
         // of a template produces the same block names. Example: workbook "w7" built from template
         // "t1", delta request "sales", gives "delta_commitBlock_sales_t1" and
         // "delta_refreshBlock_sales_t1".
         String sourceNode = ctx.workbook.hasTemplateId() ? ctx.workbook.getTemplateId() : ctx.workbook.getId();
         FilterLogicGenerator flg = new FilterLogicGenerator(ctx.workbook, ctx.parentEnv, sourceNode);
         // DELTA uses DeltaCommitRuleGen with one shared filter generator; any other merge method
         // uses WorkbookRuleGen.
         switch (ctx.mergeMethod) {
           case DELTA:
             for (ACommitRefreshRequest request : ctx._commitRequests) {
               // generate(true) produces commit rules and generate(false) refresh rules; each call
               // builds a new generator for its request.
               String rulesString = new DeltaCommitRuleGen(ctx, request, ctx.ctx.getEnv(), flg).generate(true);
                // Generated rule text is logged only when the service enables branch-rule logging.
                if (ctx.ctx.isLogBranchRules())
                   _logger.info("Generated for commit:\n"+rulesString);
               String blockName = "delta" + "_" + "commitBlock" + "_" + request._req.getName() +"_" + sourceNode;
               ctx.commitBlocks.add(installBlockCommand(blockName, rulesString,false));
             } 
              for (ACommitRefreshRequest request : ctx._refreshRequests) {
                String rulesString = new DeltaCommitRuleGen(ctx, request, ctx.ctx.getEnv(), flg).generate(false);
                String blockName = "delta" + "_" + "refreshBlock" + "_" + request._req.getName() +"_" + sourceNode;
                 if (ctx.ctx.isLogBranchRules())
                     _logger.info("Generated for refresh "+blockName+":\n"+rulesString);
                 ctx.refreshBlocks.add(installBlockCommand(blockName, rulesString,false));
              } 
             break;
           default:  {
                WorkbookRuleGen generator = new WorkbookRuleGen(ctx.workbook.getId(), ctx);
                 // The workbook's own skipNotDerived setting is applied only when it sets one;
                 // otherwise the generator keeps its default.
                 if (ctx.workbook.hasSkipNotDerived()) {
                   generator.setSkipNotDerived(ctx.workbook.getSkipNotDerived());
                 }
                 for (ACommitRefreshRequest request : ctx._commitRequests) {
                   String rulesString =
                       generator.generateBranchCommitRules(request, ctx.workbookWs.getName(), flg);
                   // In default mode the commit block ends in the workbook's own id while the
                   // refresh block ends in sourceNode. Example: workbook "w7" from template "t1",
                   // request "sales": "branch_commitBlock_sales_w7" and
                   // "branch_refreshBlock_sales_t1".
                   String blockName = "branch" + "_" + "commitBlock" + "_" + request._req.getName() + "_" + ctx.workbook.getId();
                   // In default mode an empty rule string adds no block; the delta path above adds
                   // a block for every request, even when its text is empty.
                   if (!rulesString.isEmpty()) {
                     ctx.commitBlocks.add(installBlockCommand(blockName,
                         rulesString, false));
                   }
                 }
                 for (ACommitRefreshRequest request : ctx._refreshRequests) {
                   String rulesString =
                       generator.generateBranchRefreshRules(request, ctx, flg);
                   String blockName = "branch" + "_" + "refreshBlock" + "_" + request._req.getName() + "_" + sourceNode;
                   if (!rulesString.isEmpty())
                     ctx.refreshBlocks.add(installBlockCommand(blockName,
                         rulesString, false));
                 }
                 break;
               }
         }

          // By default the workbook's own branch is bound as the source; with delta commit enabled
          // the delta bindings replace that list entirely rather than being added to it.
          List<BloxCommand.Command> cmds =                  
                 Utils.bindSourceBranch(Utils.branchName(ctx.workbookWs.getName()));
         if (ctx.ctx.useDeltaCommit()) 
            cmds = Utils.bindDeltaBranches(ctx, true);
        
        // Runs on the parent workspace: the branch-binding commands come first, then every commit
        // block, all in one transaction.
        ConnectBlox.Transaction.Builder txBuilder =
          ConnectBlox.Transaction.newBuilder()
            .setWorkspace(ctx.parentWs.getName())
            .addAllCommand(cmds)
            .addAllCommand(ctx.commitBlocks);

        ConnectBlox.Request.Builder req = ConnectBlox.Request.newBuilder()
          .setTransaction(txBuilder);

        ListenableFuture<ConnectBlox.Response> resp =
          ctx.execute("[" + ctx.workbook.getId() + "] Installing cross-branch commit logic:", req);

        return new OperationErrorHandler()
        {
          @Override
          Exception process(Throwable t)
          {
            return Utils.createServerException(errorCode,
              "Could not install cross-branch commit logic on workbook (" + ctx.workbook.getId() + "): " + t.getMessage());
          }
        }.ifFutureFails(resp, ctx);
      }
      };
    }

  /**
   * Installs the refresh blocks collected in ctx.refreshBlocks on the workbook workspace, with the
   * parent's branch bound as the source. It reads those blocks, so it needs
   * getInstallCrossBranchCommitBlocks to have run first.
   */
  public static AsyncOperation getInstallCrossBranchRefreshBlocks(final String errorCode)
  {
    return new AsyncOperation()
    {
      @Override
      public ListenableFuture<ExecutionContext> apply(final ExecutionContext ctx) throws Exception
      {
        // The source is the parent's branch name, or "master" when the parent has no branch or an
        // empty branch name. Example: a parent workspace with branch "" binds "master".
        String parentName = "master";
        if (ctx.parentWs.hasBranch() && !ctx.parentWs.getBranchName().get().isEmpty())
             parentName = ctx.parentWs.getBranchName().get();
          List<BloxCommand.Command> cmds =                  
            Utils.bindSourceBranch(parentName);
         if (ctx.ctx.useDeltaCommit()) 
            cmds = Utils.bindDeltaBranches(ctx, true);

        ConnectBlox.Transaction.Builder txBuilder =
          ConnectBlox.Transaction.newBuilder()
            .setWorkspace(ctx.workbookWs.getName())
            .addAllCommand(cmds)
            .addAllCommand(ctx.refreshBlocks);

        ConnectBlox.Request.Builder req = ConnectBlox.Request.newBuilder().setTransaction(txBuilder);

        ListenableFuture<ConnectBlox.Response> resp =
          ctx.execute("[" + ctx.workbook.getId() + "] Installing cross-branch refresh logic:", req);

       return new OperationErrorHandler()
        {
          @Override
          Exception process(Throwable t)
          {
            return Utils.createServerException(errorCode,
              "Could not install cross-branch refresh logic on master (" + ctx.workbook.getId() + "): " + t.getMessage());
          }
        }.ifFutureFails(resp, ctx);
      }
      };
    }

  /**
   * Wraps rule text in an AddBlock command. Rule text is encoded with the platform default charset
   * through getBytes(). Every caller passes active=false, so the blocks only run when executed by
   * name, as getExecuteBranchTransfer does.
   */
  private static BloxCommand.Command installBlockCommand(String name, String rulesString, boolean active) {
    BloxCommand.Command.Builder cmd = BloxCommand.Command.newBuilder();
    BloxCommand.AddBlock.Builder block = BloxCommand.AddBlock.newBuilder();
    block.setActive(active);
    block.setLogic(ByteString.copyFrom(rulesString.getBytes()));
    block.setBlockName(name);          
    cmd.setAddBlock(block);
    return cmd.build();
  }

  /**
   * Workbooks checked out with CLONE are refreshed inline at once through the composer; all others
   * only get a refresh signal written into their workspace.
   */
  public static AsyncOperation getRefreshOrSignal(final String errorCode)
  {
    return new AsyncOperation()
    {
      @Override
      public ListenableFuture<ExecutionContext> apply(final ExecutionContext ctx) throws Exception
      {
        final Workbooks.Workbook wb = ctx.workbook;

        if (wb.hasCheckoutMethod() && wb.getCheckoutMethod() == Workbooks.Workbook.CheckoutMethod.CLONE)
        {
          // we use a fake request to avoid dealing with the non-existing request
          Workbooks.CommitRefreshRequest req = Workbooks.CommitRefreshRequest.newBuilder()
                  .setName("default")
                  .setWorkbookId(ctx.workbook.getId()).build();
          return OperationComposer.inlinedRefresh(ctx, req);
        }

        // The signal path reports failures under its own fixed code.
        return getSignalRefresh("WBT_SIGNAL_REFRESH_NO_RESPONSE").apply(ctx);
      }
    };
  }

  /**
   * Returns a function over extra commands (such as those from getAdditionalCommands) that, in one
   * transaction on the parent workspace, imports ctx.request as a CommitRefreshRequest, runs the
   * refresh service block, and then applies those commands.
   */
  public static AsyncFunction<Iterable<BloxCommand.Command>, ExecutionContext>
    getStoreRefreshMetadata(final ExecutionContext ctx, final String errorCode)
  {
    return new AsyncFunction<Iterable<BloxCommand.Command>, ExecutionContext>()
    {
      @Override
      public ListenableFuture<ExecutionContext> apply(final Iterable<BloxCommand.Command> input) throws Exception
      {
        ConnectBlox.Transaction.Builder txBuilder = ConnectBlox.Transaction.newBuilder()
          .setWorkspace(ctx.parentWs.getName());

        // setup the input
        txBuilder.addCommand(
            ConnectBloxUtils.buildImportProtoBuf("workbooksinput", "CommitRefreshRequest",
                ctx.request.toByteArray()));

        // execute the service
        txBuilder.addCommand(
          ConnectBloxUtils.buildExecInactiveBlock("lb:web:workbooks:services:workbooks_refresh"));

        // interface for linking workbook id
        txBuilder.addAllCommand(input);

        ConnectBlox.Request.Builder req = ConnectBlox.Request.newBuilder()
          .setTransaction(txBuilder);

        ListenableFuture<ConnectBlox.Response> resp =
          ctx.execute("[" + ctx.workbook.getId() + "] Storing refresh metadata:", req);

        return new OperationErrorHandler()
        {
          @Override
          Exception process(Throwable t)
          {
            return Utils.createServerException(errorCode,
              "Could not store refresh metadata on workbook (" + ctx.workbook.getId() + "): " + t.getMessage());
          }
        }.ifFutureFails(resp, ctx);
      }
    };
  }

  /**
   * Writes the same constant "dummy" to a scalar in the workbook workspace every time, so a
   * refresh is triggered by the update itself and the stored value carries no meaning.
   */
  public static AsyncOperation getSignalRefresh(final String errorCode)
  {
    return new AsyncOperation()
    {
      @Override
      public ListenableFuture<ExecutionContext> apply(final ExecutionContext ctx) throws Exception
      {
        ConnectBlox.Transaction.Builder txBuilder = ConnectBlox.Transaction.newBuilder()
          .setWorkspace(ctx.workbookWs.getName())
          .addCommand(
            Utils.buildUpdateScalar(
              // update a feedback variable to trigger refresh
              "lb:web:workbooks:events_sources_interface:created_self", "dummy"));

        ConnectBlox.Request.Builder req = ConnectBlox.Request.newBuilder()
          .setTransaction(txBuilder);

        ListenableFuture<ConnectBlox.Response> resp =
          ctx.execute("[" + ctx.workbook.getId() + "] Signalling refresh:", req);

        return new OperationErrorHandler()
        {
          @Override
          Exception process(Throwable t)
          {
            return Utils.createServerException(errorCode,
              "Could not signal refresh on workbook (" + ctx.workbook.getId() + "): " + t.getMessage());
          }
        }.ifFutureFails(resp, ctx);
      }
    };
  }

  /**
   * Runs ctx.gatherPredNames on the pool with the two flags passed through unchanged, because it
   * may block.
   */
  public static AsyncOperation getGatherPredicateNames(final boolean onParent, final boolean onTarget)
  {
    return new AsyncOperation()
    {
      @Override
      public ListenableFuture<ExecutionContext> apply(final ExecutionContext ctx)
      {
        ListenableFuture<ExecutionContext> t =
          ctx.profile("[" + ctx.workbook.getId() + "] Gathering predicate names:",
            executor.submit(new Callable<ExecutionContext>()
            {
              public ExecutionContext call() throws Exception
              {
                ctx.gatherPredNames(onParent, onTarget);
                return ctx;
              }
            })
          );

        return new OperationErrorHandler()
        {
          @Override
          Exception process(Throwable t)
          {
            return Utils.createServerException("", "Could not gather predicate names (" + ctx.workbook.getId() + "): " + t.getMessage());
          }
        }.ifFutureFails(t);
      }
    };
  }

  /**
   * Creates a named branch in the root workspace of ctx.workspace. When fromBranch is empty, the
   * request is sent with no source branch set.
   */
  public static ListenableFuture<ExecutionContext> createBranch(final ExecutionContext ctx, final Optional<String> fromBranch,
                                                                final String branch, final String errorCode) {
    ConnectBlox.CreateNamedBranch.Builder cnb =
      ConnectBlox.CreateNamedBranch.newBuilder()
        .setWorkspace(ctx.workspace.getWorkspaceName())
        .setBranch(branch);
    if (fromBranch.isPresent()) {
      cnb.setFromBranch(fromBranch.get());
    }

    ConnectBlox.Request.Builder req = ConnectBlox.Request.newBuilder().setCreateNamedBranch(cnb);

    ListenableFuture<ConnectBlox.Response> resp =
      ctx.execute("[" + branch + "] Branch creation:", req);

    return new OperationErrorHandler()
    {
      @Override
      Exception process(Throwable t)
      {
        return Utils.createServerException(errorCode, "Could not create branch (" + branch + "): " + t.getMessage());
      }
    }.ifFutureFails(resp, ctx);
  }

  /**
   * Creates a workbook in one transaction on ctx.workspace: it imports the given Workbook, runs
   * the create service, stores workbookId as created_id, and exports the resulting Workbook after
   * fixpoint. The parsed result replaces ctx.workbook.
   */
  public static AsyncOperation getInitWorkbook(final Workbooks.Workbook wb,
                                               final String workbookId)
  {
    return new AsyncOperation() {
      @Override
      public ListenableFuture<ExecutionContext> apply(final ExecutionContext ctx) throws Exception {

        ConnectBlox.Transaction.Builder txBuilder = ConnectBlox.Transaction.newBuilder()
                .setWorkspace(ctx.workspace.getName());

        // setup the input
        txBuilder.addCommand(
                ConnectBloxUtils.buildImportProtoBuf("workbooksinput", "Workbook",
                        wb.toByteArray()));

        // execute the service
        txBuilder.addCommand(
                ConnectBloxUtils.buildExecInactiveBlock("lb:web:workbooks:services:workbooks_create"));

        // interface for linking workbook id
        txBuilder.addCommand(
                Utils.buildUpdateScalar("lb:web:workbooks:interface:created_id", workbookId));

        // Must remain the first after-fixpoint command, because extractWorkbook reads index 0.
        txBuilder.addCommandAfterFixpoint(
                ConnectBloxUtils.buildExportProtoBuf("workbooksoutput", "Workbook"));

        ConnectBlox.Request.Builder req = ConnectBlox.Request.newBuilder()
                .setTransaction(txBuilder);

        ListenableFuture<ConnectBlox.Response> resp =
                ctx.execute("[" + workbookId + "] Initializing workbook:", req);

        // get the workbook returned
        ListenableFuture<Workbooks.Workbook> wbResp =
                Futures.transform(resp,
                        AsyncOperations.extractWorkbook());

        ListenableFuture<ExecutionContext> ctxResp =
                Futures.transform(wbResp, new Function<Workbooks.Workbook, ExecutionContext>() {
                  public ExecutionContext apply(Workbooks.Workbook workbook) {
                    // The context is changed on the thread that completes the transform, so later
                    // steps see the server's copy of the workbook, including fields it filled in.
                    ctx.setWorkbook(workbook);

                    return ctx;
                  }
                });

        return new OperationErrorHandler() {
          @Override
          Exception process(Throwable t) {
            return Utils.createServiceEx(500,
                    "WORKBOOK_INIT_ERROR", "Could not initialize workbook on branch (" + workbookId + "): "
                            + t.getMessage());
          }
        }.ifFutureFails(ctxResp);
      }
    };
  }

  /**
   * Runs the read-only hierarchy query on ctx.workspace and fills ctx._hierPreds, mapping each
   * predicate name to the dimension it belongs to.
   */
  public static AsyncOperation getQueryHierarchyPredicates()
  {
    return new AsyncOperation()
    {
      @Override
      public ListenableFuture<ExecutionContext> apply(final ExecutionContext ctx)
      {
        BloxCommand.ExecBlock exec = BloxCommand.ExecBlock.newBuilder()
          .setLogic(ByteString.copyFromUtf8(getHierPredsQuery()))
          .addReturnLocal("_allPreds")
          .build();

        ConnectBlox.Request.Builder req = ConnectBloxUtils.buildTransactionReadOnly(ctx.workspace.getName(),
                                                       BloxCommand.Command.newBuilder().setExec(exec).build());

        ListenableFuture<ConnectBlox.Response> resp =
          ctx.execute("[" + ctx.workbook.getId() + "] Querying hierarchy predicates:", req);

        ListenableFuture<ExecutionContext> t =
            Futures.transform(resp, new Function<ConnectBlox.Response, ExecutionContext>()
            {
              public ExecutionContext apply(ConnectBlox.Response response)
              {
                BloxCommand.Relation relation =
                  response.getTransaction().getCommand(0).getExec().getReturnLocal(0);

                // The columns are read by position: column 0 holds dimension names and column 1
                // predicate names, matching the order _allPreds(dim, p) is declared in.
                List<String> dimNames = relation.getColumn(0).getStringColumn().getValuesList();
                List<String> hierPreds = relation.getColumn(1).getStringColumn().getValuesList();

                // The bound check stops at the shorter column. A predicate that appears under two
                // dimensions keeps only the last one put into the map, so its dimension depends on
                // the order the rows are returned in.
                for (int i = 0; i < dimNames.size(); i++)
                {
                  if (i < hierPreds.size())
                  {
                    String hierPred = hierPreds.get(i);
                    String dimName = dimNames.get(i);
                    ctx._hierPreds.put(hierPred, dimName);
                  }
                }

                return ctx;
              }
            });

        return new OperationErrorHandler()
        {
          @Override
          Exception process(Throwable t)
          {
            return Utils.createServerException("WB_HANDLER_QUERY_HIER_PREDS_FAILED",
              "Could not query hierarchy predicates (" + ctx.workbook.getId() + "): " + t.getMessage());
          }
        }.ifFutureFails(t);
      }
    };
  }

  /**
   * Returns Datalog that collects, for every dimension except Boolean, Decimal, Float, Int and
   * String, the names of its hierarchy path predicates, its level entity types and its label
   * attribute predicates, unioned into _allPreds(dimension, predicate name).
   */
  static String getHierPredsQuery() {
    return 
       "_sysDim(d) <- d=\"Boolean\" ; d=\"Decimal\" ; d=\"Float\" ; d=\"Int\"; d=\"String\".\n\n" +
       "_labels(dimName, pname) <-\n"+
       "  lb:web:measure:Dimension_level(dim, lev),\n"+
       "  lb:web:measure:Dimension_name[dim] = dimName,\n"+
       "  !_sysDim(dimName),\n"+
       "  lb:web:measure:Dimension:Level_attribute(lev, attr),\n"+
       "  lb:web:measure:Attribute_name[attr] = \"label\",\n"+
       "  lb:web:measure:Attribute_predicate[attr] = pred,\n"+
       "  lb:web:measure:Predicate_name[pred] = pname.\n\n"+
       "_maps(dimName, mapName) <- \n"+
       "   lb:web:measure:Dimension_hierarchy(dim, hier),\n"+
       "   lb:web:measure:Dimension_name[dim] = dimName,\n"+
       "  !_sysDim(dimName),\n"+
       "   lb:web:measure:Dimension:Hierarchy_path[hier, _] = path,\n"+
       "   lb:web:measure:Dimension:Hierarchy:Path_pred[path] = pred, \n"+
       "   lb:web:measure:Predicate_name[pred] = mapName.\n\n"+
       "_entities(dimName, ePred) <-\n"+
       "  lb:web:measure:Dimension_level(dim, lev),\n"+
       "  lb:web:measure:Dimension_name[dim] = dimName,\n"+
       "  !_sysDim(dimName),\n"+
       "  lb:web:measure:Dimension:Level_type[lev] = t,\n"+
       "  lb:web:measure:Type_named[t] = ePred.\n\n" +
       "_allPreds(dim, p) <-\n"+
       "  _maps(dim, p) ; _entities(dim, p) ; _labels(dim, p).\n";
  }

  /**
   * Reloads the signatures of ctx.predNames into the parent environment and, when tgtWorkspace is
   * set, the workbook environment. Invalidating before loading means getAll fetches fresh
   * signatures rather than returning cached ones.
   */
  public static AsyncOperation getRefreshPredInfoCaches(
    final boolean forcedScalar, final boolean tgtWorkspace)
  {
    return new AsyncOperation()
    {
      @Override
      public ListenableFuture<ExecutionContext> apply(final ExecutionContext ctx)
      {
        ListenableFuture<ExecutionContext> t =
          ctx.profile("[" + ctx.workbook.getId() + "] Refreshing predicate info caches:",
            executor.submit(new Callable<ExecutionContext>()
            {
              public ExecutionContext call() throws Exception
              {
                ctx.parentEnv.invalidateAll(ctx.predNames);
                // getAll is given a new list built from ctx.predNames rather than the collection
                // itself.
                ctx.parentEnv.getAll(new ArrayList<String>(ctx.predNames));

                if (tgtWorkspace)
                {
                  ctx.workbookEnv.invalidateAll(ctx.predNames);
                  ctx.workbookEnv.getAll(new ArrayList<String>(ctx.predNames));
                }

                return ctx;
              }
            })
          );

        return new OperationErrorHandler()
        {
          @Override
          Exception process(Throwable t)
          {
            return Utils.createServerException("", "Could not refresh predicate info caches (" + ctx.workbook.getId() + "): " + t.getMessage());
          }
        }.ifFutureFails(t);
      }
    };
  }

  /**
   * Runs filter generation on the pool; the facade fills the context's filter-related fields for
   * the parent and/or workbook as the flags ask.
   */
  public static AsyncOperation getGenerateFilters(final boolean forParent, final boolean forWorkbook)
  {
    return new AsyncOperation()
    {
      @Override
      public ListenableFuture<ExecutionContext> apply(final ExecutionContext ctx)
      {
        ListenableFuture<ExecutionContext> t =
          ctx.profile("[" + ctx.workbook.getId() + "] Generating Filter Logic:",
            executor.submit(new Callable<ExecutionContext>()
            {
              @Override
              public ExecutionContext call() throws Exception
              {
                FilterLogicGeneratorFacade.generateFilters(ctx, forParent, forWorkbook);
                return ctx;
              }
            })
          );

        return new OperationErrorHandler()
        {
          @Override
          Exception process(Throwable t)
          {
            return Utils.createServerException("", "Could not generate filter logic (" + ctx.workbook.getId() + "): " + t.getMessage());
          }
        }.ifFutureFails(t);
      }
    };
  }

  /**
   * Installs the generated filter logic followed by the commit logic's install commands on the
   * workbook workspace in one transaction. Guava's ImmutableList builder rejects null elements, so
   * a null command stops this step before any request is sent.
   */
  public static AsyncOperation getInstallWorkbookFilters(final String errorCode)
  {
    return new AsyncOperation()
    {
      @Override
      public ListenableFuture<ExecutionContext> apply(final ExecutionContext ctx) throws Exception
      {
        ConnectBlox.Transaction.Builder txBuilder =
         ConnectBlox.Transaction.newBuilder()
           .setWorkspace(ctx.workbookWs.getName())
           .addAllCommand(ImmutableList.<BloxCommand.Command>builder().addAll(ctx.filterLogic).addAll(ctx.commitLogic.install()).build());

        ConnectBlox.Request.Builder req = ConnectBlox.Request.newBuilder().setTransaction(txBuilder);

        ListenableFuture<ConnectBlox.Response> resp =
          ctx.execute("[" + ctx.workbook.getId() + "] Installing workbook filters:", req);

        return new OperationErrorHandler()
        {
          @Override
          Exception process(Throwable t)
          {
            return Utils.createServerException(errorCode,
              "Could not install filter logic on workbook branch (" + ctx.workbook.getId() + "): " + t.getMessage());
          }
        }.ifFutureFails(resp, ctx);
      }
    };
  }

  /**
   * Installs filter logic, label logic and the refresh logic's install commands on the parent
   * workspace, in that order, and also records the workbook as the parent's child_id when
   * defineChild is set.
   */
  public static AsyncOperation getInstallParentFilters(final boolean defineChild, final String errorCode)
  {
    return new AsyncOperation()
    {
      @Override
      public ListenableFuture<ExecutionContext> apply(final ExecutionContext ctx) throws Exception
      {
        List<BloxCommand.Command> cmds = Lists.newArrayList(ctx.filterLogic);
        cmds.addAll(ctx.labelLogic);
        cmds.addAll(ctx.refreshLogic.install());

        if (defineChild)
          cmds.add(Utils.buildUpsertScalar("lb:web:workbooks:interface:child_id", ctx.workbook.getId()));

        ConnectBlox.Transaction.Builder txBuilder =
          ConnectBlox.Transaction.newBuilder()
            .setWorkspace(ctx.parentWs.getName())
            .addAllCommand(cmds);

        ConnectBlox.Request.Builder req = ConnectBlox.Request.newBuilder().setTransaction(txBuilder);

        ListenableFuture<ConnectBlox.Response> resp =
          ctx.execute("[" + ctx.workbook.getId() + "] Installing parent filters:", req);

        return new OperationErrorHandler()
        {
          @Override
          Exception process(Throwable t)
          {
            return Utils.createServerException(errorCode,
              "Could not install filter logic on parent branch (" + ctx.workbook.getId() + "): " + t.getMessage());
          }
        }.ifFutureFails(resp, ctx);
      }
    };
  }

  /**
   * Loads the signatures of ctx.bundlePredicates into either the workbook environment or the
   * parent environment, never both.
   */
  public static AsyncOperation getLoadBundlesPredInfos(final boolean fromTgtWorkspace)
  {
    return new AsyncOperation()
    {
      @Override
      public ListenableFuture<ExecutionContext> apply(final ExecutionContext ctx) throws Exception
      {
        ListenableFuture<ExecutionContext> t =
          ctx.profile("[" + ctx.workbook.getId() + "] Loading bundle predicate infos:",
            executor.submit(new Callable<ExecutionContext>()
            {
              public ExecutionContext call() throws Exception
              {
                if (fromTgtWorkspace)
                  ctx.workbookEnv.getAll(ctx.bundlePredicates);
                else
                  ctx.parentEnv.getAll(ctx.bundlePredicates);

                return ctx;
              }
            })
          );

        return new OperationErrorHandler()
        {
          @Override
          Exception process(Throwable t)
          {
            return Utils.createServerException("", "Could not load predicate info for bundles (" + ctx.workbook.getId() + "): " + t.getMessage());
          }
        }.ifFutureFails(t);
      }
    };
  }

  /**
   * Stores either the commit or the refresh implementations as one CRImplementationList through
   * the post service on ctx.workspace. An empty list completes at once with no server call.
   */
  public static AsyncOperation getStoreCRI(final boolean commit, final String errorCode)
  {
    return new AsyncOperation()
    {
      @Override
      public ListenableFuture<ExecutionContext> apply(final ExecutionContext ctx) throws Exception
      {
        List<Workbooks.CRImplementation> cris = commit ? ctx._commitImpls : ctx._refreshImpls;
        if (cris.isEmpty())
          return Futures.immediateFuture(ctx);

        ConnectBlox.Transaction.Builder txBuilder = ConnectBlox.Transaction.newBuilder()
          .setWorkspace(ctx.workspace.getName());

        // setup the input
        Workbooks.CRImplementationList criList = Workbooks.CRImplementationList.newBuilder()
          .addAllCri(cris)
          .build();
        txBuilder.addCommand(
            ConnectBloxUtils.buildImportProtoBuf("workbooksinput", "CRImplementationList",
                criList.toByteArray()));

        // execute the service
        txBuilder.addCommand(
          ConnectBloxUtils.buildExecInactiveBlock("lb:web:workbooks:services:CRImplementation:post"));

        ConnectBlox.Request.Builder req = ConnectBlox.Request.newBuilder()
          .setTransaction(txBuilder);

        ListenableFuture<ConnectBlox.Response> resp =
          ctx.execute("[" + ctx.workbook.getId() + "] Storing CRI:", req);

        return new OperationErrorHandler()
        {
          @Override
          Exception process(Throwable t)
          {
            return Utils.createServiceEx(
              500,
              errorCode, "Could not store CRI (" + ctx.workbook.getId() + "): " + t.getMessage());
          }
        }.ifFutureFails(resp, ctx);
      }
    };
  }

  /**
   * Builds the commands applied after workbook creation: the start time recorded in ctx.start, the
   * workbook id as created_id, and an end time taken when this function runs, so the end reflects
   * when the chain reached this point.
   */
  public static Function<ExecutionContext, Iterable<BloxCommand.Command>> getAdditionalCommands()
  {
    return new Function<ExecutionContext, Iterable<BloxCommand.Command>>()
    {
      @Override
      public Iterable<BloxCommand.Command> apply(final ExecutionContext ctx)
      {
        final String now = Utils.nowDateString();

        BloxCommand.Command createdIdUpsert = Utils.buildUpdatePredicate("lb:web:workbooks:interface:created_id",
          BloxCommand.Relation.newBuilder().addColumn(
            BloxCommand.Column.newBuilder().setStringColumn(
                  BloxCommand.StringColumn.newBuilder().addValues(ctx.workbook.getId()))).build());

        return ImmutableList.of(
          Utils.updateStartCmd(ctx.start),
          createdIdUpsert,
          Utils.updateEndCmd(now));
      }
    };
  }

  /**
   * Template counterpart: only created_id is set, with ctx.templateId rather than a workbook id.
   */
  public static Function<ExecutionContext, Iterable<BloxCommand.Command>> getAdditionalCreateTemplateCommands()
  {
    return new Function<ExecutionContext, Iterable<BloxCommand.Command>>() {
      @Override
      public Iterable<BloxCommand.Command> apply(final ExecutionContext ctx) {
        BloxCommand.Command createdIdUpsert = Utils.buildUpdatePredicate("lb:web:workbooks:interface:created_id",
                BloxCommand.Relation.newBuilder().addColumn(
                        BloxCommand.Column.newBuilder().setStringColumn(
                                BloxCommand.StringColumn.newBuilder().addValues(ctx.templateId))).build());
        return ImmutableList.of(createdIdUpsert);
      }
    };
  }

  /**
   * Same flow as getInitWorkbook but imports a WorkbookTemplate and runs the template create
   * service; the server still exports a Workbook, which replaces ctx.workbook.
   */
  public static ListenableFuture<ExecutionContext> initializeTemplate(final ExecutionContext ctx,
                                                                      final Workbooks.WorkbookTemplate template)
  {
    ConnectBlox.Transaction.Builder txBuilder = ConnectBlox.Transaction.newBuilder()
            .setWorkspace(ctx.workspace.getName());

    // setup the input
    txBuilder.addCommand(
            ConnectBloxUtils.buildImportProtoBuf("workbooksinput", "WorkbookTemplate",
                    template.toByteArray()));

    // execute the service
    txBuilder.addCommand(
            ConnectBloxUtils.buildExecInactiveBlock("lb:web:workbooks:services:workbook_templates_create"));

    txBuilder.addCommandAfterFixpoint(
            ConnectBloxUtils.buildExportProtoBuf("workbooksoutput", "Workbook"));

    ConnectBlox.Request.Builder req = ConnectBlox.Request.newBuilder()
            .setTransaction(txBuilder);

    ListenableFuture<ConnectBlox.Response> resp =
            ctx.execute("[" + template.getId() + "] Initializing template:", req);

    // get the workbook returned
    ListenableFuture<Workbooks.Workbook> wbResp =
            Futures.transform(resp,
                    AsyncOperations.extractWorkbook());

    ListenableFuture<ExecutionContext> ectx =
            Futures.transform(wbResp, new Function<Workbooks.Workbook, ExecutionContext>() {
              public ExecutionContext apply(Workbooks.Workbook wb) {
                ctx.setWorkbook(wb);
                return ctx;
              }
            });

    return new OperationErrorHandler() {
      @Override
      Exception process(Throwable t) {
        // String.valueOf turns a null message into "null", so the contains checks below cannot
        // throw. The level check runs first, so a message that mentions both an unknown level and
        // an unknown hierarchy is reported as WBT_UNKNOWN_LEVEL.
        String msg = String.valueOf(t.getMessage());
        if (msg.contains("unknownLevel"))
          return Utils.createServiceEx(400,
                  "WBT_UNKNOWN_LEVEL","Unknown level: " + t.getMessage());
        if (msg.contains("unknownHierarchy"))
          return Utils.createServiceEx(400, "WBT_UNKNOWN_HIERARCHY",
                  "Unknown hierarchy: " + t.getMessage());
        return Utils.createServerException("WBT_INITIALIZE_NO_WORKBOOOK", "Could not initialize template (" + template.getId()
                + "): " + t.getMessage());
      }
    }.ifFutureFails(ectx);
  }

  /**
   * Creates the template's branch, named after the workbook id, from the branch that
   * Utils.computeFromBranch picks for the workbook.
   */
  public static AsyncOperation getCreateTemplateBranch() {
    return new AsyncOperation() {

      @Override
      public ListenableFuture<ExecutionContext> apply(ExecutionContext context) throws Exception {
        return createBranch(context, Utils.computeFromBranch(context.workbook), context.workbook.getId(), "WORKBOOK_TEMPLATE");
      }
    };
  }

  /**
   * Runs the template instantiation service with the given instantiation and replaces ctx.workbook
   * with the exported result, as initializeTemplate does.
   */
  public static ListenableFuture<ExecutionContext> instantiateTemplate(final ExecutionContext ctx, final Workbooks.TemplateInstantiation inst)
  {
    ConnectBlox.Transaction.Builder txBuilder = ConnectBlox.Transaction.newBuilder()
            .setWorkspace(ctx.workspace.getName());

    // setup the input
    txBuilder.addCommand(
            ConnectBloxUtils.buildImportProtoBuf("workbooksinput", "TemplateInstantiation",
                    inst.toByteArray()));

    // execute the service
    txBuilder.addCommand(
            ConnectBloxUtils.buildExecInactiveBlock("lb:web:workbooks:services:template_instantiation_init"));

    txBuilder.addCommandAfterFixpoint(
            ConnectBloxUtils.buildExportProtoBuf("workbooksoutput", "Workbook"));

    ConnectBlox.Request.Builder req = ConnectBlox.Request.newBuilder()
            .setTransaction(txBuilder);

    ListenableFuture<ConnectBlox.Response> resp =
            ctx.execute("[" + inst.getId() + "] Instantiating template:", req);

    // get the workbook returned
    ListenableFuture<Workbooks.Workbook> wbResp =
            Futures.transform(resp,
                    AsyncOperations.extractWorkbook());

    ListenableFuture<ExecutionContext> ectx =
            Futures.transform(wbResp, new Function<Workbooks.Workbook, ExecutionContext>() {
              public ExecutionContext apply(Workbooks.Workbook wb) {
                ctx.setWorkbook(wb);
                return ctx;
              }
            });

    return new OperationErrorHandler() {
      @Override
      Exception process(Throwable t) {
        return Utils.createServerException("WBT_INSTANTIATE_NO_WORKBOOOK", "Could not instantiate template (" + inst.getId()
                + "): " + t.getMessage());
      }
    }.ifFutureFails(ectx);
  }

  /**
   * The instance's branch is named after its workbook id and forked from the template's branch
   * when a template id is set; otherwise no source branch is given.
   */
  public static AsyncOperation getCreateTemplateInstantiationBranch() {
    return new AsyncOperation() {

      @Override
      public ListenableFuture<ExecutionContext> apply(final ExecutionContext ctx) throws Exception {
        return createBranch(ctx, ctx.workbook.hasTemplateId() ? Optional.of(ctx.workbook.getTemplateId()) : Optional.empty(), ctx.workbook.getId(), "WORKBOOK_TEMPLATE");
      }
    };
  }

  /**
   * Checks filter seeds against the parent workspace: seeding logic runs with the workbook's seeds
   * as _input and returns _mismatched. A workbook with no seeds completes at once, and any
   * returned row fails the step with a 400.
   */
  public static AsyncOperation getSeedFiltersParent(final Workbooks.TemplateInstantiation instantiation) {
    return new AsyncOperation() {
      @Override
      public ListenableFuture<ExecutionContext> apply(final ExecutionContext ctx) throws Exception {
        if (ctx.workbook.getFilterSeedsCount() == 0) {
          return Futures.immediateFuture(ctx);
        }
        Workbooks.Workbook wb = ctx.workbook;
        List seedLogic = FilterLogicGeneratorFacade.seedingLogic(ctx.parentEnv, wb);
        ConnectBlox.Transaction.Builder txBuilder = ConnectBlox.Transaction.newBuilder()
                .setWorkspace(ctx.parentWs.getName())
                .addCommand(BloxCommand.Command.newBuilder().setExec(BloxCommand.ExecBlock.newBuilder()
                        .setLogic(Utils.clausesToBytes(DatalogBuilder.list(seedLogic)))
                        .addInput(BloxCommand.InputBinding.newBuilder().setRelation(FilterLogicGeneratorFacade.relation(wb, true)).setName("_input"))
                        .addReturnLocal("_mismatched")));

        final ConnectBlox.Request.Builder reqBuilder = ConnectBlox.Request.newBuilder()
                .setTransaction(txBuilder.build());

        ListenableFuture<ConnectBlox.Response> eresp = ctx.execute("[" + wb.getId() + "] Seeding parent filters:",
                reqBuilder);
        ListenableFuture<ExecutionContext> ectx = Futures.transform(eresp, new Function<ConnectBlox.Response, ExecutionContext>() {
          @Override
          public ExecutionContext apply(ConnectBlox.Response input) {
            List<BloxCommand.Column> cols =
            input.getTransaction().getCommand(0).getExec().getReturnLocal(0).getColumnList();
            // A result with fewer than two columns is reported as a 500 whose message contains the
            // whole request and response, to help tell a bad query from a bad answer.
            if (cols.size() < 2) {
              throw new ServiceException(new SimpleErrorCode("WORKBOOK_TEMPLATE", 500,
                      "Could not get cols when sending:" + reqBuilder.build() + " \n and getting " + input));
            }
            BloxCommand.StringColumn returnedDims = cols.get(0).getStringColumn();
            BloxCommand.StringColumn instanceDim = cols.get(1).getStringColumn();
            if (returnedDims.getValuesCount() > 0) {
              StringBuffer msg = new StringBuffer();
              for (int i = 0; i < returnedDims.getValuesCount(); i++) {
                // One line per row. Example: a row holding "a" in column 0 and "b" in column 1
                // adds the line "No a for b".
                msg.append("No " + returnedDims.getValues(i) + " for " + instanceDim.getValues(i) + "\n");
              }
              throw Utils.createServiceEx(400, "WBT_MISMATCHED_INSTANTIATION",
                      msg.toString());
            }
            return ctx;
          }
        });
        return new OperationErrorHandler() {
          @Override
          Exception process(Throwable t) {
            return Utils.createServerException("WORKBOOK_TEMPLATE", "Could not seed parent filters (" + wb.getId()
                    + "): " + t.getMessage());
          }
        }.ifFutureFails(ectx);
      }
    };
  }

  /**
   * Writes the workbook's seed relation into filterNameWbIndex in the workbook workspace. The
   * response content is not checked; only a failed call fails the step.
   */
  public static AsyncOperation getSeedFiltersChild(final Workbooks.TemplateInstantiation instantiation) {
    return new AsyncOperation() {
      @Override
      public ListenableFuture<ExecutionContext> apply(final ExecutionContext ctx) throws Exception {
        ConnectBlox.Transaction.Builder txBuilder = ConnectBlox.Transaction.newBuilder()
                .setWorkspace(ctx.workbookWs.getName())
                .addCommand(Utils.buildUpdatePredicate("lb:web:workbooks:interface:filterNameWbIndex", FilterLogicGeneratorFacade.relation(ctx.workbook, false).build()));

        final ConnectBlox.Request.Builder reqBuilder = ConnectBlox.Request.newBuilder()
                .setTransaction(txBuilder.build());

        ListenableFuture<ConnectBlox.Response> eresp = ctx.execute("[" + ctx.workbook.getId() + "] Seeding workbook filters:",
                reqBuilder);
        return new OperationErrorHandler() {
          @Override
          Exception process(Throwable t) {
            return Utils.createServerException("WORKBOOK_TEMPLATE", "Could not seed workbook filters (" + ctx.workbook.getId()
                    + "): " + t.getMessage());
          }
        }.ifFutureFails(eresp, ctx);
      }
    };
  }

  /**
   * Loads the signatures of the request's predicates, then loads every non-primitive argument type
   * they use as a second batch. Example: a predicate with arguments (Product, Store, Decimal) adds
   * Product and Store; the set loads each type once. A request with no predicates does nothing.
   */
  public static ListenableFuture<ExecutionContext> buildEnvironment(final ExecutionContext ctx) {
    String what = ctx.commit ? "commit" : "refresh";
    return ctx.profile("[" + ctx.workbook.getId() + "] Building " + what + " environment:",
            executor.submit(new Callable<ExecutionContext>() {
              @Override
              public ExecutionContext call() throws Exception {
                if (ctx.request.getPredicatesCount() > 0) {
                  Environment env = ctx.ctx.getEnv();
                  env.getAll(ctx.request.getPredicatesList());
                  Set<String> entityTypes = Sets.newHashSet();
                  for (String p : ctx.request.getPredicatesList()) {
                    // Relies on the getAll call above having loaded each predicate, because the
                    // signature's arity is read without a null check.
                    PredicateSignature sig = env.get(p);
                    for (int i = 0; i < sig.getArity(); i++) {
                      String argType = sig.getArgument(i);
                      if (!TypeCheckSupport.isPrimitive(argType)) {
                        entityTypes.add(argType);
                      }
                    }
                  }
                  if (!entityTypes.isEmpty()) {
                    env.getAll(entityTypes);
                  }
                }
                return ctx;
              }
            })
    );
  }

  /**
   * Reads back the parent workspace, parent id and merge method that getSetId stored. It is
   * skipped when ctx.parentId is already known, so a context prepared by the caller is not
   * overwritten.
   */
  public static AsyncOperation getQueryParentInfo()
  {
    return new AsyncOperation()
    {
      @Override
      public ListenableFuture<ExecutionContext> apply(final ExecutionContext ctx) throws Exception
      {
        if (ctx.parentId != null) return Futures.immediateFuture(ctx);

        ConnectBlox.Transaction.Builder txBuilder =
          ConnectBlox.Transaction.newBuilder().setReadonly(true)
            .setWorkspace(ctx.workbookWs.getName())
            .addCommand(ConnectBloxUtils.buildQueryPredicate("lb:web:workbooks:config:parent_ws"))
            .addCommand(ConnectBloxUtils.buildQueryPredicate("lb:web:workbooks:config:parent_id"))
            .addCommand(ConnectBloxUtils.buildQueryPredicate("lb:web:workbooks:config:merge_method"));

        ConnectBlox.Request.Builder req = ConnectBlox.Request.newBuilder()
          .setTransaction(txBuilder.build());

        ListenableFuture<ConnectBlox.Response> resp =
          ctx.execute("[" + ctx.workbook.getId() + "] Getting workbook parent info:", req);

        ListenableFuture<ExecutionContext> t =
            Futures.transform(resp, new Function<ConnectBlox.Response, ExecutionContext>()
            {
              public ExecutionContext apply(ConnectBlox.Response resp)
              {
                ctx.parentWs = new Workspace(ConnectBloxUtils.extractString(resp.getTransaction().getCommand(0)));
                ctx.parentId = ConnectBloxUtils.extractString(resp.getTransaction().getCommand(1));
                // Results are read by command index, so the three queries must stay in this order.
                // valueOf throws on an unknown name, and that failure reaches the handler below.
                ctx.mergeMethod = Workbooks.MergeMethod.valueOf(ConnectBloxUtils.extractString(resp.getTransaction().getCommand(2)));

                return ctx;
              }
            });

        return new OperationErrorHandler()
        {
          @Override
          Exception process(Throwable t)
          {
            return Utils.createServerException("WB_COMMIT_REFRESH_GET_IDS_FAILED",
              "Could not query workbook and parent IDs (" + ctx.workbook.getId() + "): " + t.getMessage());
          }
        }.ifFutureFails(t);
      }
    };
  }

  /**
   * Gets the target CRIs over HTTP from the CRI service rather than through ConnectBlox, sending
   * an empty CRImplementationList. Example URL: the registry's CRI base followed by
   * "?name=sales&id=w7&commit=true".
   */
  public static AsyncOperation getQueryTargetCRIsViaService(final String errorCode)
  {
    return new AsyncOperation()
    {
      @Override
      public ListenableFuture<ExecutionContext> apply(final ExecutionContext ctx) throws Exception
      {
        final String name = ctx.request.getName();
        final String workbookId = ctx.workbook.getId();
        final String commit = ctx.commit ? "true" : "false";

        String url = ctx.ctx.getURLRegistry().getCRIURL() +
          "?name=" + name + "&id=" + workbookId + "&commit=" + commit;

        ServiceConnector criConnector = ServiceConnector.create();
        criConnector.setTransport(ClientConfigUtils.getTCPTransport(ctx.ctx.getConfig()));

        ProtobufServiceClient client = criConnector.setURI(url).createProtobufClient();

        ProtoBufExchange req = new ProtoBufExchange(
              Workbooks.CRImplementationList.newBuilder().build(),
              Workbooks.CRImplementationList.newBuilder());

        ListenableFuture<ProtoBufExchange> f =
          ctx.profile("[" + ctx.workbook.getId() + "] Querying Target CRIs:",
                      client.getMessage(req));

        ListenableFuture<ExecutionContext> t =
            Futures.transform(f, new Function<ProtoBufExchange, ExecutionContext>()
            {
              public ExecutionContext apply(ProtoBufExchange exch)
              {
                try
                {
                  // The reply is cast straight to CRImplementationList; a parse failure is raised
                  // with this step's error code.
                  ctx.criList = (Workbooks.CRImplementationList)exch.getResponseMessage();
                }
                catch (InvalidProtocolBufferException e)
                {
                  throw Utils.createServerException(errorCode,"Error in target CRI query (" + ctx.workbook.getId() + "): " + e.getMessage());
                }

                return ctx;
              }
            });

        return new OperationErrorHandler()
        {
          @Override
          Exception process(Throwable t)
          {
            return Utils.createServerException(errorCode, "Could not query target CRIs (" + ctx.workbook.getId() + "): " + t.getMessage());
          }
        }.ifFutureFails(t);
      }
    };
  }

  /**
   * Gets the target CRIs through inactive service blocks on the parent workspace in a read-only
   * transaction: get_by_input selects by workbook id, group name and commit flag, and after
   * fixpoint get_afp runs before the export.
   */
  public static AsyncOperation getQueryTargetCRIs(final String errorCode)
  {
    return new AsyncOperation()
    {
      @Override
      public ListenableFuture<ExecutionContext> apply(final ExecutionContext ctx) throws Exception
      {
        final String name = ctx.request.getName();
        final String workbookId = ctx.workbook.getId();

        BloxCommand.ExecInactiveBlock.Builder execCri = BloxCommand.ExecInactiveBlock.newBuilder()
            .setBlockName("lb:web:workbooks:services:CRImplementation:get_by_input")
            .addInput(ConnectBloxUtils.buildInputBinding("workbook_id", workbookId))
            .addInput(ConnectBloxUtils.buildInputBinding("group_name", name))
            .addInput(ConnectBloxUtils.buildInputBinding("commit", ctx.commit));

        ConnectBlox.Transaction.Builder txBuilder =
            ConnectBlox.Transaction.newBuilder().setReadonly(true)
            .setWorkspace(ctx.parentWs.getName())
            .addCommand(BloxCommand.Command.newBuilder().setExecInactive(execCri))
            .addCommandAfterFixpoint(ConnectBloxUtils.buildExecInactiveBlock("lb:web:workbooks:services:CRImplementation:get_afp"))
            .addCommandAfterFixpoint(ConnectBloxUtils.buildExportProtoBuf("workbooksoutput", "CRImplementationList"));

        ConnectBlox.Request.Builder req = ConnectBlox.Request.newBuilder()
          .setTransaction(txBuilder.build());

        ListenableFuture<ConnectBlox.Response> resp =
          ctx.execute("[" + ctx.workbook.getId() + "] Querying Target CRIs:", req);

        ListenableFuture<ExecutionContext> t =
            Futures.transform(resp, new Function<ConnectBlox.Response, ExecutionContext>()
            {
              public ExecutionContext apply(ConnectBlox.Response resp)
              {
                // Index 1 is the export, because get_afp is after-fixpoint command 0; adding
                // commands before the export shifts this index.
                byte[] criBytes = ConnectBloxUtils.extractProtoBuf(resp.getTransaction().getCommandAfterFixpoint(1));

                try
                {
                  ctx.criList = Workbooks.CRImplementationList.newBuilder().mergeFrom(criBytes).build();
                }
                catch (InvalidProtocolBufferException e)
                {
                  throw Utils.createServerException(errorCode,"Error in target CRI query (" + ctx.workbook.getId() + "): " + e.getMessage());
                }
                return ctx;

              }
            });

        return new OperationErrorHandler()
        {
          @Override
          Exception process(Throwable t)
          {
            return Utils.createServerException(errorCode, "Could not query target CRIs (" + ctx.workbook.getId() + "): " + t.getMessage());
          }
        }.ifFutureFails(t);
      }
    };
  }

  /**
   * Reads the three-column filterMap_<workbook id> predicate (predicate name, value, label) from
   * the workbook workspace and fills three maps keyed by predicate name, which the dynamic TDX
   * bindings use later.
   */
  public static AsyncOperation getQueryFilterMap()
  {
    return new AsyncOperation()
    {
      @Override
      public ListenableFuture<ExecutionContext> apply(final ExecutionContext ctx) throws Exception
      {
        ConnectBlox.Transaction.Builder txBuilder =
          ConnectBlox.Transaction.newBuilder()
            .setWorkspace(ctx.workbookWs.getName()).setReadonly(true)
            .addCommand(ConnectBloxUtils.buildQueryPredicate("filterMap_" + ctx.workbook.getId()));

        ConnectBlox.Request.Builder req = ConnectBlox.Request.newBuilder()
          .setTransaction(txBuilder.build());

        ListenableFuture<ConnectBlox.Response> resp =
          ctx.execute("[" + ctx.workbook.getId() + "] Querying filter map:", req);

        ListenableFuture<ExecutionContext> t =
            Futures.transform(resp, new Function<ConnectBlox.Response, ExecutionContext>()
            {
              public ExecutionContext apply(ConnectBlox.Response resp)
              {
                BloxCommand.Relation rel =
                  resp.getTransaction().getCommand(0).getQueryPredicate().getRelation();
                List<String> predNames = Lists.newArrayList(rel.getColumn(0).getStringColumn().getValuesList());
                List<String> vals = Lists.newArrayList(rel.getColumn(1).getStringColumn().getValuesList());
                List<String> labels = Lists.newArrayList(rel.getColumn(2).getStringColumn().getValuesList());
                int i = 0;

                // The value and label lists are indexed in step with the names, so all three
                // columns must have the same length. A repeated predicate name keeps its last row.
                for (String n : predNames)
                {
                  ctx.filteredPreds.put(n, vals.get(i));
                  ctx.filteredPredsHeaders.put(n, labels.get(i));
                  ctx.filterPreds.put(n, new String[] { vals.get(i), labels.get(i) });
                  i++;
                }

                return ctx;
              }
            });

        return new OperationErrorHandler()
        {
          @Override
          Exception process(Throwable t)
          {
            return Utils.createServerException("WB_COMMIT_REFRESH_GET_FILTERS_FAILED",
              "Could not query filter map (" + ctx.workbook.getId() + "): " + t.getMessage());
          }
        }.ifFutureFails(t);
      }
    };
  }

  /**
   * Chooses the CRI for a transfer and stores it with ctx.setCRI. It runs synchronously and throws
   * directly rather than through a handler. It needs ctx.criList to have been filled by one of the
   * CRI queries.
   */
  public static ExecutionContext prepareContextForTransfer(final ExecutionContext ctx) {

    Workbooks.CRImplementation cri;
    if (ctx.criList.getCriCount() > 0)  {
      // Only the first CRI is used, and its id is replaced by the current workbook's. Example: a
      // stored CRI with id "t1" becomes "w7" in ctx.cri while ctx.criList keeps "t1", which is why
      // block names are built from criList.
      cri = ctx.criList.getCri(0).toBuilder().setId(ctx.workbook.getId()).build();
    } else {
      // A request named "default" with no stored CRI gets a synthetic "__fake__" CRI with a single
      // workbook-id bundle, which the transfer and import steps recognise by name; any other name
      // is a 500.
      if (ctx.request.getName().equals("default")) {
        Workbooks.CRImplementation.Builder fakeCri = Workbooks.CRImplementation.newBuilder();
        fakeCri.setId(ctx.workbook.getId());
        fakeCri.setParentId(ctx.parentId);
        fakeCri.setName("__fake__");
        fakeCri.setCommit(ctx.commit);
        fakeCri.addBundles(FilterLogicGeneratorFacade.wbIdBundle(fakeCri.getId(), ctx.request, ctx.commit));
        cri = fakeCri.build();
        _logger.warn("No CRI found.");

      }
      else
        throw Utils.createServiceEx(500,
          "WB_COMMIT_REFRESH_IMPL_NOT_FOUND", "No request found with name " +
          ctx.request.getName() + " for workbook " + ctx.workbook.getId());
    }
    ctx.setCRI(cri);
    return ctx;
  }

  /**
   * Runs, by name, an inactive block that the cross-branch install steps placed earlier, in the
   * destination workspace after binding the branches and setting useId. A synthetic CRI completes
   * at once without a transaction.
   */
  public static AsyncOperation getExecuteBranchTransfer()
  {
    return new AsyncOperation()
    {
      @Override
      public ListenableFuture<ExecutionContext> apply(final ExecutionContext ctx) throws Exception
      {
        prepareContextForTransfer(ctx);
        if ("__fake__".equals(ctx.cri.getName()))
          return Futures.immediateFuture(ctx);

        // The template id when the CRI came from a template, otherwise the current workbook id.
        String criId = ctx.cri.hasTemplateId() ?  ctx.cri.getTemplateId() : ctx.workbook.getId();
        // A default-mode commit block ends in the id of the workbook that installed it, which is
        // also the stored CRI's id (the template's for a template instance).
        String sourceId = (ctx.commit && ctx.mergeMethod != Workbooks.MergeMethod.DELTA) ? ctx.criList.getCri(0).getId() : criId;
        Workspace workspace;
        // A commit writes into the parent; when the parent workspace has no branch, the master
        // branch of the same workspace is named explicitly. A refresh writes into the workbook
        // workspace.
        if (ctx.commit) {
          if (ctx.parentWs.hasBranch()) 
           workspace = ctx.parentWs;
          else              
            workspace = new Workspace(ctx.parentWs.getWorkspaceName(),"master");
        } else
         workspace = ctx.workbookWs;

        String what = ctx.commit ? "commit" : "refresh";
        // Must match a name built at install time. Example: a commit of CRI "sales" stored with id
        // "w7" runs "branch_commitBlock_sales_w7"; a refresh of an instance of template "t1" runs
        // "branch_refreshBlock_sales_t1".
        String blockName = "branch" + "_" + what + "Block" + "_" + ctx.cri.getName() + "_" + sourceId;
        List<BloxCommand.Command> cmds =
            Utils.bindSourceBranch(ctx.getSourceBranch());
        // DELTA changes both the name prefix and the bindings; the bindings are built with false
        // here, whereas the install steps build them with true.
        if (ctx.mergeMethod == Workbooks.MergeMethod.DELTA) {
          blockName = "delta" + "_" + what + "Block" + "_" + ctx.cri.getName() + "_" + sourceId;
          cmds = Utils.bindDeltaBranches(ctx, false);
        }
        
        ConnectBlox.Transaction.Builder txBuilder = ConnectBlox.Transaction.newBuilder()
          .setWorkspace(workspace.getName())
          .addAllCommand(cmds)
          .addCommand(Utils.buildUpdateScalar("lb:web:workbooks:interface:useId", ctx.workbook.getId()))
          .addCommand(ConnectBloxUtils.buildExecInactiveBlock(blockName));

        ConnectBlox.Request.Builder req = ConnectBlox.Request.newBuilder()
          .setTransaction(txBuilder.build());

        ListenableFuture<ConnectBlox.Response> resp =
          ctx.execute("[" + ctx.workbook.getId() + "] Executing cross-branch " + what + ":", req);

        return new OperationErrorHandler()
        {
          @Override
          Exception process(Throwable t)
          {
            return Utils.createServerException("WB_CROSS_BRANCH_TRANSFER",
              "Cross-branch data transfer failed for " + what + " (" + ctx.workbook.getId() + "): " + t.getMessage());
          }
        }.ifFutureFails(resp, ctx);
      }
    };
  }

  /**
   * Transfers data for a request that has no stored block: rules are generated now for ctx.request
   * and run as a one-off exec block in the destination workspace. null or empty rules complete at
   * once with no transaction.
   */
  public static AsyncOperation getExecuteDynamicBranchTransfer() {
    return new AsyncOperation() {
      @Override
      public ListenableFuture<ExecutionContext> apply(ExecutionContext ctx) throws Exception {
        // flip from and to
        Workspace workspace;
        Workspace branchWs;
        if (ctx.commit) {
          if (ctx.parentWs.hasBranch()) {
            workspace = ctx.parentWs;
          } else {
            workspace = new Workspace(ctx.parentWs.getWorkspaceName(), "master");
          }
          branchWs = ctx.workbookWs;
        } else {
          workspace = ctx.workbookWs;
          branchWs = ctx.parentWs;
        }
        WorkbookRuleGen gen = new WorkbookRuleGen(ctx.workbook.getId(), ctx);
        // Always skips non-derived predicates and takes its filtering from the filter map that
        // getQueryFilterMap loaded.
        gen.setSkipNotDerived(true);
        gen.setFilterPreds(ctx.filterPreds);
        ACommitRefreshRequest creq =
                new ACommitRefreshRequest(ctx.request, ctx.ctx.getEnv(), ctx.ctx);
        String ruleString;
        if (ctx.commit) {
          // Unlike the install step, no filter-logic generator is passed here; only the commit
          // rules use branchWs.
          ruleString = gen.generateBranchCommitRules(
                  creq, branchWs.getName(), null);
        } else {
          ruleString = gen.generateBranchRefreshRules(creq, ctx, null);
        }
        if (null != ruleString && !ruleString.isEmpty()) {
          // execute the generated rules
          String what = ctx.commit ? "commit" : "refresh";

          List<BloxCommand.Command> cmds =
                  Utils.bindSourceBranch(ctx.getSourceBranch());
          ConnectBlox.Transaction.Builder txBuilder = ConnectBlox.Transaction.newBuilder()
                  .setWorkspace(workspace.getName())
                  .addAllCommand(cmds)
                  .addCommand(Utils.buildUpdateScalar("lb:web:workbooks:interface:useId", ctx.workbook.getId()))
                  .addCommand(ConnectBloxUtils.buildExecBlock(ruleString));

          ConnectBlox.Request.Builder req = ConnectBlox.Request.newBuilder()
                  .setTransaction(txBuilder.build());

          ListenableFuture<ConnectBlox.Response> resp =
                  ctx.execute("[" + ctx.workbook.getId() + "] Executing cross-branch " + what + ":", req);

          return new OperationErrorHandler() {
            @Override
            Exception process(Throwable t) {
              return Utils.createServerException("WB_CROSS_BRANCH_TRANSFER",
                      "Cross-branch data transfer failed for " + what + " (" + ctx.workbook.getId() + "): " + t.getMessage());
            }
          }.ifFutureFails(resp, ctx);
        }
        return Futures.immediateFuture(ctx);
      }
    };
  }

  /**
   * Moves data out of the source through an async TDX transaction that is polled every 1000 ms and
   * limited by the service timeout. Named requests export each CRI bundle, while unnamed ones
   * export the workbook id plus each extensional request predicate. Each part writes its CSV to a
   * temporary file that getExecuteTDXImport later reads by position.
   */
  public static AsyncOperation getExecuteTDXExport()
  {
    return new AsyncOperation()
    {
      @Override
      public ListenableFuture<ExecutionContext> apply(final ExecutionContext ctx) throws Exception
      {
        // Only named requests need a CRI; unnamed ones build their parts from the predicate list
        // alone.
        if (ctx.request.hasName()) prepareContextForTransfer(ctx);

        Txn.TransactionRequest.Builder txnBuilder = Txn.TransactionRequest.newBuilder()
                .setTransport(ctx.ctx.getURLRegistry().getInternalTransport())
                .setService(ctx.ctx.getURLRegistry().asyncTxnUrl("root"))
                .setTimeout(ctx.ctx.getTimeout())
                .setPoll(1000L)
                .setAsync(true);

        if (ctx.request.hasName())
          buildAllExportParts(ctx.getSourceId(), ctx, txnBuilder);
        else
          buildAllDynamicExportParts(ctx.getSourceId(), ctx, txnBuilder);

        Txn.TransactionRequest req = txnBuilder.build();


        String what = ctx.commit ? "commit" : "refresh";

        ListenableFuture<Txn.TransactionResponse> resp =
          ctx.profile("[" + ctx.workbook.getId() + "] Exporting TDX for " + what + ":", ctx.ctx.getTransactionExecutor().execute(req));

        return new OperationErrorHandler()
        {
          @Override
          Exception process(Throwable t)
          {
            return Utils.createServerException("WB_COMMIT_REFRESH_EXPORT_FAILED",
              "TDX export failed for " + what + " (" + ctx.workbook.getId() + "): " + t.getMessage());
          }
        }.ifFutureFails(resp, ctx);
      }
    };
  }

  /**
   * Adds one export part for each bundle that has an export binding. Its URL carries the binding
   * as JSON plus the bundle's block names, and its CSV goes to a new temporary file.
   */
  private static void buildAllExportParts(
    String sourceId,
    ExecutionContext ctx,
    Txn.TransactionRequest.Builder txnBuilder) throws UnsupportedEncodingException
  {
    UrlRegistry registry = ctx.ctx.getURLRegistry();
    String workbookId = ctx.workbook.getId();

    int i = 0;

    /* create the export parts */
    for (Workbooks.BundleImplementation impl : ctx.cri.getBundlesList()) {
        if (impl.hasExportBinding()) {
          String service = registry.asyncTdxUrl(sourceId, Utils.printJson(impl.getExportBinding()));

          String blockParam = Utils.blockNamesParam(impl.getBlock(), workbookId);

          // the first bundle also carries the pulse block
          if (i == 0) blockParam = Utils.blockNamesWithPulse(impl.getBlock(), workbookId);

          service = service + "&" + blockParam;

          // Recorded in ctx so import can find it by index and cleanup can delete it. Import reads
          // _csvFiles.get(i) with i the bundle index, so this list's order must follow bundle
          // order.
          File csvFile = IOUtils.createTempFile("CRX-", ".csv",ctx.ctx.getTmpDir());
          ctx._csvFiles.add(csvFile);

          File errFile = null;
          // Error files exist only when the service asks for them; import attaches an error URL
          // only when a file exists at that index.
          if (ctx.ctx.getRequestTDXErrorFiles())
            errFile = IOUtils.createTempFile("CRX-errors-", ".csv",ctx.ctx.getTmpDir());

          if (errFile != null)
            ctx._errorFiles.add(errFile);

          txnBuilder.addPart(buildExportPart(service, "file://" + csvFile.getAbsolutePath()));
        }
        i++;
      }
    }

  /**
   * Builds the dynamic export: part 0 exports the workbook id together with the pulse filter, then
   * one part follows for each extensional request predicate. Each part gets a CSV file and an
   * error file, so part k uses index k in both lists.
   */
  private static void buildAllDynamicExportParts(
        String sourceId,
        ExecutionContext ctx,
        Txn.TransactionRequest.Builder txnBuilder) throws UnsupportedEncodingException {
    UrlRegistry registry = ctx.ctx.getURLRegistry();
    ctx.populatePolicies();
    // first handle extraction of WB id and filter pulse
    File csvFile = IOUtils.createTempFile("CRX-", ".csv", ctx.ctx.getTmpDir());
    ctx._csvFiles.add(csvFile);
    File errFile = IOUtils.createTempFile("CRX-errors", ".csv", ctx.ctx.getTmpDir());
    ctx._errorFiles.add(errFile);
    String service = asyncExtraBindingUrl(sourceId, ctx, true);
    txnBuilder.addPart(buildExportPart(service, "file://" + csvFile.getAbsolutePath()));
    for (String pred : ctx.request.getPredicatesList()) {
      PredicateSignature sig = ctx.ctx.getEnv().get(pred);
      // Only EXTENSIONAL predicates are exported, while import picks predicates with
      // shouldBeRefreshed(sig, true). Both tests must choose the same predicates in the same
      // order, or import pairs files with the wrong predicates.
      if (sig.getDerivationType().equals("EXTENSIONAL")) {
        try {
          service = registry.asyncTdxUrl(sourceId,
                  Utils.printJson(binding(pred, ctx).build()));
          // Files are created only after the URL is built, so a typing failure raised there adds
          // no file and leaves the indices aligned.
          csvFile = IOUtils.createTempFile("CRX-", ".csv", ctx.ctx.getTmpDir());
          ctx._csvFiles.add(csvFile);
          errFile = IOUtils.createTempFile("CRX-errors", ".csv", ctx.ctx.getTmpDir());
          ctx._errorFiles.add(errFile);
          txnBuilder.addPart(buildExportPart(service, "file://" + csvFile.getAbsolutePath()));
        } catch (Utils.TypingException e) {
          _logger.info("skipping " + pred + " - Reason: " + e);
        }
      } else {
        _logger.info("skipped " + pred + ", " + sig.getDerivationType());
      }
    }
  }

  /**
   * For export, uses the workbook-id binding and adds the workbook's pulse filter block; for
   * import, uses the signalling binding with no block names.
   */
  private static String asyncExtraBindingUrl(String sourceId, ExecutionContext ctx, boolean forExport)
          throws UnsupportedEncodingException {
    Workbooks.FileBinding binding;
    if (forExport) binding = FilterLogicGeneratorFacade.wbIdBinding(); else
      binding = FilterLogicGeneratorFacade.wbSignalingBinding();
    String service = ctx.ctx.getURLRegistry().asyncTdxUrl(sourceId,
            Utils.printJson(binding));
    if (forExport) service = service + "&" +
            Utils.blockNamesWithPulse(Utils.getPulseFilterBlockName(ctx.workbook.getId()),ctx.workbook.getId());
    return service;
  }

  /**
   * Builds a '|' delimited file binding for one predicate, with headers col0..colN-1 and one TDX
   * format per argument type. Example: arity 3 gives headers "col0,col1,col2" and three
   * comma-separated formats.
   */
  private static DynamicDelimitedFile.FileBinding.Builder binding(String p, ExecutionContext ctx) {
    String predName = p;
    StringBuffer headers = new StringBuffer();
    StringBuffer formats = new StringBuffer();
    Environment env = ctx.ctx.getEnv();
    PredicateSignature sig = env.get(predName);
    for (int i = 0; i < sig.getArity(); i++) {
      headers.append("col" + i);
      formats.append(Utils.tdxType(sig.getArgument(i), env));
      if (i < sig.getArity() - 1) {
        headers.append(",");
        formats.append(",");
      }
    }
    DynamicDelimitedFile.FileBinding.Builder fileBinding =
            DynamicDelimitedFile.FileBinding.newBuilder();
    fileBinding.setFile(DynamicDelimitedFile.FileDefinition.newBuilder()
            .setDelimiter("|")
            .setColumnHeaders(headers.toString())
            .setColumnFormats(formats.toString()));
    DynamicDelimitedFile.PredicateBinding.Builder predBinding =
            DynamicDelimitedFile.PredicateBinding.newBuilder()
                    .setPredicateName(predName)
                    .setPredicateBindingColumns(headers.toString());
    DynamicDelimitedFile.PredicateBinding.Builder filteredPredBinding = null;
    // A filtered predicate with at least one key also binds the file to "pulse_" plus its filter
    // value, over the label columns. Example: filteredPreds maps "sales" to "f1", giving a second
    // binding to "pulse_f1".
    if (ctx.filteredPreds.containsKey(predName) && sig.getKeyArity() > 0) {
      filteredPredBinding = DynamicDelimitedFile.PredicateBinding.newBuilder()
              .setPredicateName("pulse_" + ctx.filteredPreds.get(predName))
              .setPredicateBindingColumns(ctx.filteredPredsHeaders.get(predName));
    }
    // Without a policy for the predicate, entity creation is left unset; with one, it is
    // "accumulate" when new entities are allowed and "none" otherwise.
    if (ctx.predicatePolicies.containsKey(predName)) {
      if (ctx.predicatePolicies.get(predName).getAddNewEntities()) {
        predBinding.setEntityCreation("accumulate");
      } else {
        predBinding.setEntityCreation("none");
      }
    }
    // Argument policies add per-column bindings keyed by argument index, each choosing
    // "accumulate" or "none" in the same way.
    if (ctx.argumentPolicies.containsKey(predName)) {
      for (Map.Entry<Long, Workbooks.CommitRefreshPolicy> entry :
              ctx.argumentPolicies.get(predName).entrySet()) {
        DynamicDelimitedFile.ColumnBinding.Builder colBuilder =
                DynamicDelimitedFile.ColumnBinding.newBuilder();
        colBuilder.setIndex(entry.getKey());
        if (entry.getValue().getAddNewEntities()) {
          colBuilder.setEntityCreation("accumulate");
        } else {
          colBuilder.setEntityCreation("none");
        }
        predBinding.addColumn(colBuilder);
      }
    }
    fileBinding.addBinding(predBinding);
    if (filteredPredBinding != null) {
      fileBinding.addBinding(filteredPredBinding);
    }
    return fileBinding;
  }

  /**
   * GET part with no request body; the CSV response is written to the file URI given as
   * responseContent.
   */
  private static Txn.PartRequest buildExportPart(String service, String responseContent)
  {
    Txn.PartRequest.Builder partBuilder = Txn.PartRequest.newBuilder()
            .setService(service)
            .setMethod(Txn.PartRequest.HttpMethod.GET)
            .setContentType("text/csv")
            .setContentTransfer(Txn.PartRequest.ContentTransfer.URI)
            .setContentEncoding(Txn.PartRequest.ContentEncoding.NONE)
            .setResponseContent(responseContent)
            .setResponseContentType("text/csv")
            .setResponseContentEncoding(Txn.PartRequest.ContentEncoding.NONE)
            .setResponseContentTransfer(Txn.PartRequest.ContentTransfer.URI)
            ;

    return partBuilder.build();
  }

  /**
   * Loads the staged CSV files into the target through an async TDX transaction, mirroring the
   * export. Parts that report import errors are logged and added to ctx.errors, and the step still
   * succeeds; getCommitRefreshAdditionalCommands later stores those messages.
   */
  public static AsyncOperation getExecuteTDXImport()
  {
    return new AsyncOperation()
    {
      @Override
      public ListenableFuture<ExecutionContext> apply(final ExecutionContext ctx) throws Exception
      {
        Txn.TransactionRequest.Builder txnBuilder = Txn.TransactionRequest.newBuilder()
                .setTransport(ctx.ctx.getURLRegistry().getInternalTransport())
                .setService(ctx.ctx.getURLRegistry().asyncTxnUrl("root"))
                .setTimeout(ctx.ctx.getTimeout())
                .setPoll(1000L)
                .setAsync(true);

        if (ctx.request.hasName()) {
          buildAllImportParts(ctx.getTargetId(), ctx, txnBuilder);
        } else  {
          buildAllDynamicImportParts(ctx.getTargetId(), ctx, txnBuilder);
        }

        Txn.TransactionRequest req = txnBuilder.build();

        String what = ctx.commit ? "commit" : "refresh";

        ListenableFuture<Txn.TransactionResponse> resp =
          ctx.profile("[" + ctx.workbook.getId() + "] Importing TDX for " + what + ":", ctx.ctx.getTransactionExecutor().execute(req));

        ListenableFuture<ExecutionContext> t =
            Futures.transform(resp, new Function<Txn.TransactionResponse, ExecutionContext>()
            {
              public ExecutionContext apply(Txn.TransactionResponse resp)
              {
                for (Txn.Part part : resp.getTxn().getPartList())
                {
                  // Only the part's flag is checked; the error rows themselves stay in the error
                  // file, if one was requested.
                  if (part.hasImportErrors() && part.getImportErrors())
                  {
                    _logger.warn("Import Error in TDX Call to "+ part.getRequestUri());
                    ctx.errors.add("Import Error in TDX Call to "+ part.getRequestUri());
                  }
                }

                return ctx;
              }
            });

        return new OperationErrorHandler()
        {
          @Override
          Exception process(Throwable t)
          {
            return Utils.createServerException("WB_COMMIT_REFRESH_IMPORT_FAILED",
              "TDX import failed for " + what + " (" + ctx.workbook.getId() + "): " + t.getMessage());
          }
        }.ifFutureFails(t);
      }
    };
  }

  /**
   * Adds one import part for each bundle that has an import binding, reading the CSV file at the
   * same bundle index that export used.
   */
  private static void buildAllImportParts(
    String targetId,
    ExecutionContext ctx,
    Txn.TransactionRequest.Builder txnBuilder) throws UnsupportedEncodingException
  {
    UrlRegistry registry = ctx.ctx.getURLRegistry();

    String what = ctx.commit ? "commit" : "refresh";

    int i = 0;
    for (Workbooks.BundleImplementation impl : ctx.cri.getBundlesList())
    {
      if (impl.hasImportBinding())
      {
        String service = registry.asyncTdxUrl(targetId, Utils.printJson(impl.getImportBinding()));

        // Only bundle 0 of a named, non-synthetic CRI carries block names. They end in the id of
        // the workbook that installed them, the stored CRI's id. Example: refresh, CRI "sales",
        // instance of template "t1" gives "refreshBlock_sales_t1,pulseFilters_t1".
        if (i == 0 && ctx.cri.hasName() && ! ctx.cri.getName().equals("__fake__"))
        {
          String criId = ctx.criList.getCri(0).getId();
          String blocks =  what + "Block" + "_" + ctx.cri.getName() + "_" + criId + ","+"pulseFilters_" + criId;
          String blockParam = Utils.blockNamesParam(blocks, ctx.workbook.getId());
          service = service + "&" + blockParam;
        }

        // _csvFiles must hold an entry at index i; a missing one throws here, before any request
        // is sent.
        String contentUrl = "file://" + ctx._csvFiles.get(i).getAbsolutePath();

        String errorUrl = null;
        File errorFile = null;
        // An error URL is attached only when export created an error file for this index.
        if (ctx._errorFiles.size() > i){
          errorFile = ctx._errorFiles.get(i);
          errorUrl = "file://" + errorFile.getAbsolutePath();
        }

        txnBuilder.addPart(buildImportPart(service, contentUrl, errorUrl));

        if ((null != errorFile)) {
          StringBuilder predicates = new StringBuilder();
          boolean first = false;
          for (Workbooks.PredicateBinding b : impl.getImportBinding().getBindingList()) {
            if (first) predicates.append(", ");
            first = true;
            predicates.append(b.getPredicateName());
          }
        }
      }

      i++;
    }
  }


     /**
      * Builds the dynamic import in the same order as the dynamic export: part 0 loads the
      * workbook-id and signalling file, then each refreshable predicate takes the next file index.
      * Both file lists must have been filled by buildAllDynamicExportParts.
      */
     private static void buildAllDynamicImportParts(
       String targetId,
       ExecutionContext ctx,
       Txn.TransactionRequest.Builder
         txnBuilder) throws UnsupportedEncodingException {
      int csvIndex = 0;
      String service = asyncExtraBindingUrl(targetId, ctx, false);
      String contentUrl = "file://" + ctx._csvFiles.get(csvIndex).getAbsolutePath();
      String errorUrl = "file://" + ctx._errorFiles.get(csvIndex).getAbsolutePath();
      txnBuilder.addPart(buildImportPart(service, contentUrl, errorUrl));
      csvIndex++;
      Environment env = ctx.ctx.getEnv();
      UrlRegistry registry = ctx.ctx.getURLRegistry();
      for (String p : ctx.request.getPredicatesList()) {
        PredicateSignature sig = env.get(p);
        if (FilterLogicGeneratorFacade.shouldBeRefreshed(sig, true)){
          try {
            service = registry.asyncTdxUrl(targetId,
                    Utils.printJson(binding(p, ctx).build()));

            contentUrl = "file://" + ctx._csvFiles.get(csvIndex).getAbsolutePath();
            errorUrl = "file://" + ctx._errorFiles.get(csvIndex).getAbsolutePath();

            txnBuilder.addPart(buildImportPart(service, contentUrl, errorUrl));
            csvIndex++;
          } catch (Utils.TypingException e) {
            _logger.info("skipping " + p + " - Reason: " + e);

          }
        } else {
          _logger.info("skipped " + p + ", " + sig.getDerivationType());

        }
      }
    }


  /**
   * POST part whose body is read from the CSV file URI. When responseUrl is given, the server's
   * error rows are written there.
   */
  private static Txn.PartRequest buildImportPart(String service, String contentUrl, String responseUrl)
  {
    Txn.PartRequest.Builder partBuilder = Txn.PartRequest.newBuilder()
            .setService(service)
            .setMethod(Txn.PartRequest.HttpMethod.POST)
            .setContent(contentUrl)
            .setContentType("text/csv")
            .setContentTransfer(Txn.PartRequest.ContentTransfer.URI)
            .setContentEncoding(Txn.PartRequest.ContentEncoding.NONE);

    if (null != responseUrl) {
      partBuilder.setResponseContent(responseUrl)
              .setResponseContentType("text/csv")
              .setResponseContentEncoding(Txn.PartRequest.ContentEncoding.NONE)
              .setResponseContentTransfer(Txn.PartRequest.ContentTransfer.URI);
    }

    return partBuilder.build();
  }

  /**
   * Synchronous cleanup that deletes every temporary CSV and error file from the TDX steps. The
   * delete results are ignored and the lists are not cleared, so a second run only tries the
   * deletes again.
   */
  public static Operation getCleanupFiles()
  {
    return new Operation()
    {
      @Override
      public ExecutionContext apply(final ExecutionContext ctx)
      {
        for (File f : ctx._csvFiles) { f.delete(); }
        for (File f : ctx._errorFiles) { f.delete(); }
        return ctx;
      }
    };
  }

  /**
   * Tells the root workspace that a commit or refresh ran, by importing a signal holding the
   * workbook id and running the matching service block, workbooks_signal_commit or
   * workbooks_signal_refresh.
   */
  public static AsyncOperation getSignalCommitRefresh(final String errorCode)
  {
    return new AsyncOperation()
    {
      @Override
      public ListenableFuture<ExecutionContext> apply(final ExecutionContext ctx) throws Exception
      {
        String what = ctx.commit ? "commit" : "refresh";

        ConnectBlox.Transaction.Builder txBuilder = ConnectBlox.Transaction.newBuilder()
          .setWorkspace(ctx.workspace.getName());

        // setup the input
        Workbooks.CommitRefreshSignal signal = Workbooks.CommitRefreshSignal.newBuilder()
          .setId(ctx.workbook.getId())
          .build();
        txBuilder.addCommand(
            ConnectBloxUtils.buildImportProtoBuf("workbooksinput", "CommitRefreshSignal",
                signal.toByteArray()));

        // execute the service
        txBuilder.addCommand(
          ConnectBloxUtils.buildExecInactiveBlock("lb:web:workbooks:services:workbooks_signal_" + what));

        ConnectBlox.Request.Builder req = ConnectBlox.Request.newBuilder()
          .setTransaction(txBuilder);

        ListenableFuture<ConnectBlox.Response> resp =
          ctx.execute("[" + ctx.workbook.getId() + "] Signaling " + what + ":", req);

        return new OperationErrorHandler()
        {
          @Override
          Exception process(Throwable t)
          {
            return Utils.createServiceEx(500,
              errorCode, "Could not signal " + what + " (" + ctx.workbook.getId() + "): " + t.getMessage());
          }
        }.ifFutureFails(resp, ctx);
      }
    };
  }

  /**
   * Runs the CRI's post-refresh inactive block in the workbook workspace. It completes at once
   * when there is no CRI or the CRI names no block.
   */
  public static AsyncOperation getExecPostRefreshInactiveBlock()
  {
    return new AsyncOperation()
    {
      @Override
      public ListenableFuture<ExecutionContext> apply(final ExecutionContext ctx) throws Exception
      {
        if (ctx.cri != null && ctx.cri.hasPostRefreshInactiveBlock())
        {
          ConnectBlox.Transaction.Builder txBuilder =
            ConnectBlox.Transaction.newBuilder().setWorkspace(ctx.workbookWs.getName())
              .addCommand(ConnectBloxUtils.buildExecInactiveBlock(ctx.cri.getPostRefreshInactiveBlock()));

          ConnectBlox.Request.Builder req = ConnectBlox.Request.newBuilder().setTransaction(txBuilder.build());

          ListenableFuture<ConnectBlox.Response> resp =
            ctx.execute("[" + ctx.workbook.getId() + "] Executing post-refresh inactive block:", req);

          return new OperationErrorHandler()
          {
            @Override
            Exception process(Throwable t)
            {
              return Utils.createServerException("WB_EXEC_BLOCK_COMMIT_REFRESH_FAILED",
                "Could not query workbook and parent IDs (" + ctx.workbook.getId() + "): " + t.getMessage());
            }
          }.ifFutureFails(resp, ctx);
        }

        return Futures.immediateFuture(ctx);
      }
    };
  }

  /**
   * Writes "SUCCESS" and every message in ctx.errors to the interface predicates. With no errors,
   * the error column is sent with no values.
   */
  public static Function<ExecutionContext, Iterable<BloxCommand.Command>> getCommitRefreshAdditionalCommands()
  {
    return new Function<ExecutionContext, Iterable<BloxCommand.Command>>()
    {
      @Override
      public Iterable<BloxCommand.Command> apply(final ExecutionContext ctx)
      {
        BloxCommand.Command successCmd = Utils.buildUpdatePredicate("lb:web:workbooks:interface:commit_refresh_success",
        BloxCommand.Relation.newBuilder().addColumn(
        BloxCommand.Column.newBuilder().setStringColumn(
        BloxCommand.StringColumn.newBuilder().addValues("SUCCESS"))).build());
        BloxCommand.Command errorCmd = Utils.buildUpdatePredicate("lb:web:workbooks:interface:commit_refresh_errors",
          BloxCommand.Relation.newBuilder().addColumn(
          BloxCommand.Column.newBuilder().setStringColumn(
          BloxCommand.StringColumn.newBuilder().addAllValues(ctx.errors))).build());


        return ImmutableList.of(successCmd, errorCmd);
      }
    };
  }

  /**
   * Looks up the id of the template named "_backup_template_" with a read-only query. When one
   * exists, the first id found is stored in ctx.templateId; otherwise ctx.templateId is left as it
   * was, which getMaybeInitTemplate relies on.
   */
  public static ListenableFuture<ExecutionContext> checkBackupTemplate(final ExecutionContext ctx) {
    ConnectBlox.Transaction.Builder txBuilder =
            ConnectBlox.Transaction.newBuilder()
                    .setWorkspace(ctx.workspace.getName())
                    .setReadonly(true);


    txBuilder.addCommand(
            ConnectBloxUtils.buildQuery("_(id) <- lb:web:workbooks:WorkbookTemplate_name[t] = name," +
                    "lb:web:workbooks:WorkbookTemplate_id[t] = id, " +
                    "name=\"_backup_template_\"."));
    ListenableFuture<ConnectBlox.Response> exResp = ctx.execute("[] Querying backup template:", ConnectBlox.Request.newBuilder().setTransaction(txBuilder));

    ListenableFuture<ExecutionContext> ectx = Futures.transform(exResp, new Function<ConnectBlox.Response,ExecutionContext>() {
      public ExecutionContext apply(ConnectBlox.Response resp) {
        // A query's rows come back as the first return local of command 0, in a single string
        // column.
        List<String> ids = resp.getTransaction().getCommand(0).getExec().getReturnLocal(0).getColumn(0).getStringColumn().getValuesList();

        if (!ids.isEmpty())
          ctx.templateId = ids.get(0);

        return ctx;
      }
    });

    return new OperationErrorHandler() {
      @Override
      Exception process(Throwable t) {
        return Utils.createServiceEx(500,"WB_BACKUP_FAILED",
                "Could not query backup template: " + t.getMessage());
      }
    }.ifFutureFails(ectx);
  }

  /**
   * Creates the backup template only when checkBackupTemplate found none, that is, when
   * ctx.templateId is still null.
   */
  public static AsyncOperation getMaybeInitTemplate() {
    return new AsyncOperation() {
      @Override
      public ListenableFuture<ExecutionContext> apply(ExecutionContext context) throws Exception {
        if (context.templateId == null) {
          return OperationComposer.createBackupTemplate(context);
        } 
        return Futures.immediateFuture(context);
      }
    };
  }

  /**
   * Synchronous step, used by cleanup.
   */
  public interface Operation extends Function<ExecutionContext, ExecutionContext> {};
  /**
   * Asynchronous step, the type every factory here returns.
   */
  public interface AsyncOperation extends AsyncFunction<ExecutionContext, ExecutionContext> {};

  /**
   * Supplies branch names at the moment a step runs rather than when it is built, so they reflect
   * the context as earlier steps left it.
   */
  public interface CreateBranchSelector {
    public String fromBranch();
    public String toBranch();
  }

  /**
   * Copies the workbook branch to its tag. Example: for workbook "w7", from "w7" to "w7" followed
   * by TAG_SUFFIX.
   */
  public static class AfterCreationSelector implements
          CreateBranchSelector {


    private final ExecutionContext _executionContext;

    AfterCreationSelector(ExecutionContext _executionContext_) {
      _executionContext = _executionContext_;
    }

    @Override
    public String fromBranch() {
      return _executionContext.workbook.getId();
    }

    @Override
    public String toBranch() {
      return _executionContext.workbook.getId() + Utils.TAG_SUFFIX;
    }
  }

  /**
   * Copies the current source branch to the workbook's temporary tag, before a commit or refresh.
   */
  public static class BeforeCommitRefreshSelector implements
          CreateBranchSelector {


    private final ExecutionContext _executionContext;

    BeforeCommitRefreshSelector(ExecutionContext _executionContext_) {
      _executionContext = _executionContext_;
    }

    @Override
    public String fromBranch() {
      return _executionContext.getSourceBranchId();
    }

    @Override
    public String toBranch() {
      return _executionContext.workbook.getId() + Utils.TEMP_TAG_SUFFIX;
    }
  }

  /**
   * Copies the temporary tag to the workbook's tag, after a commit or refresh; TempTagSelector
   * then names the temporary branch for closing.
   */
  public static class AfterCommitRefreshSelector implements
          CreateBranchSelector {
    private final ExecutionContext _executionContext;

    AfterCommitRefreshSelector(ExecutionContext _executionContext_) {
      _executionContext = _executionContext_;
    }
    @Override
    public String fromBranch() {
      return _executionContext.workbook.getId() + Utils.TEMP_TAG_SUFFIX;
    }

    @Override
    public String toBranch() {
      return _executionContext.workbook.getId() + Utils.TAG_SUFFIX;
    }
  }

  /**
   * Supplies, when a step runs, the name of the branch to close.
   */
  public static interface DeleteBranchSelector {
    public String branch();
  }

  /**
   * Names the workbook's tag branch.
   */
  public static class TagSelector implements
          DeleteBranchSelector {
    private final ExecutionContext _executionContext;

    TagSelector(ExecutionContext _executionContext_) {
      _executionContext = _executionContext_;
    }
    @Override
    public String branch() {
      return _executionContext.workbook.getId() + Utils.TAG_SUFFIX;
    }
  }

  /**
   * Names the workbook's temporary tag branch.
   */
  public static class TempTagSelector implements
          DeleteBranchSelector {
    private final ExecutionContext _executionContext;

    TempTagSelector(ExecutionContext _executionContext_) {
      _executionContext = _executionContext_;
    }

    @Override
    public String branch() {
      return _executionContext.workbook.getId() + Utils.TEMP_TAG_SUFFIX;
    }
  }

  /**
   * Creates the branch only for DELTA merges; every other merge method passes the context through
   * unchanged.
   */
  public static AsyncOperation getCreateBranchIfDelta(final CreateBranchSelector selector) {
      return new AsyncOperation() {
        @Override
        public ListenableFuture<ExecutionContext> apply(ExecutionContext context) throws Exception {
          if (context.mergeMethod == Workbooks.MergeMethod.DELTA) {
            return AsyncOperations.getCreateBranch(selector).apply(context);
          } else {
            return Futures.immediateFuture(context);
          }
        }
      };
  }

  /**
   * Creates a named branch in the root of the workbook's workspace, with names taken from the
   * selector when the step runs. A null source leaves the source branch unset.
   */
  public static AsyncOperation getCreateBranch(final CreateBranchSelector selector) {
    return new AsyncOperation() {
      @Override
      public ListenableFuture<ExecutionContext> apply(final ExecutionContext ctx) throws Exception {
        final String from = selector.fromBranch();
        final String to = selector.toBranch();

        _logger.info("Creating " + to + " from " + from);

        ConnectBlox.CreateNamedBranch.Builder cnb =
          ConnectBlox.CreateNamedBranch.newBuilder()
            .setWorkspace(Utils.rootName(ctx.workbookWs.getName()))
            .setBranch(to);
        if (from != null) {
          cnb.setFromBranch(from);
        }

         ConnectBlox.Request.Builder req = ConnectBlox.Request.newBuilder().setCreateNamedBranch(cnb);

        ListenableFuture<ConnectBlox.Response> resp =
          ctx.execute("[ " + to + " from " + from + "] Creating branch ", req);

        return new OperationErrorHandler() {
          @Override
          Exception process(Throwable t) {
            return Utils.createServerException("WB_CREATE_BRANCH_FAILED", "Could not Create Branch " + to + " ( from " + from + "): " + t.getMessage());
          }
        }.ifFutureFails(resp, ctx);
      }
    };

  }

  /**
   * Closes the selector's branch in the root of the workbook's workspace.
   */
  public static AsyncOperation getDeleteBranch(final DeleteBranchSelector selector) {
    return new AsyncOperation() {
      @Override
      public ListenableFuture<ExecutionContext> apply(final ExecutionContext ctx) throws Exception {
        final String branch = selector.branch();
        ConnectBlox.CloseNamedBranch.Builder cnb =
          ConnectBlox.CloseNamedBranch.newBuilder()
            .setBranch(branch)
            .setWorkspace(Utils.rootName(ctx.workbookWs.getName()));
          ConnectBlox.Request.Builder req = ConnectBlox.Request.newBuilder().setCloseNamedBranch(cnb);

        ListenableFuture<ConnectBlox.Response> resp =
          ctx.execute("[" + branch + "] Closing branch :", req);

        return new OperationErrorHandler()
        {
          @Override
          Exception process(Throwable t)
          {
            return Utils.createServerException("WB_CREATE_SOURCE_BRANCH_COMMIT_REFRESH_FAILED",
              "Could not Close Branch " + branch + " : " + t.getMessage());
          }
        }.ifFutureFails(resp, ctx);
      }
    };
  }

  /**
   * Closes the selector's branch whether the chain succeeded or failed. On success the context is
   * passed on; on failure the branch is closed first and the original error is then rethrown
   * wrapped in a RuntimeException.
   */
  public static FutureTransform<ExecutionContext, ExecutionContext> getFinalDelete(final ExecutionContext execContext, final DeleteBranchSelector selector) {
    return new FutureTransform<ExecutionContext, ExecutionContext>() {
      @Override
      public ListenableFuture<ExecutionContext> transform(ExecutionContext _oldContext) {
        return doDelete();
      }

      public ListenableFuture<ExecutionContext> create(final Throwable throwable) {
        return Futures.transform(doDelete(), new AsyncFunction<ExecutionContext, ExecutionContext>() {
          @Override
          public ListenableFuture<ExecutionContext> apply(ExecutionContext context) {
            // Runs only after the close succeeds; if the close fails, its own error becomes the
            // result and the original one is dropped.
            throw new RuntimeException(throwable);
          }
        });
      };
      // Uses execContext captured when the transform was built, not the context passed to
      // transform.
      private ListenableFuture<ExecutionContext> doDelete() {
        final String branch = selector.branch() ;
        ConnectBlox.CloseNamedBranch.Builder cnb =
          ConnectBlox.CloseNamedBranch.newBuilder()
            .setBranch(branch)
            .setWorkspace(Utils.rootName(execContext.workbookWs.getName()));
        ConnectBlox.Request.Builder req = ConnectBlox.Request.newBuilder().setCloseNamedBranch(cnb);
        ListenableFuture<ConnectBlox.Response> resp =
          execContext.execute("Delete Temp Branch", req);
        return new OperationErrorHandler()
        {
          @Override
          Exception process(Throwable t)
          {
            return Utils.createServerException("WB_DELETE_TEMP_BRANCH_COMMIT_REFRESH_FAILED",
              "Could not Close Temp Branch " + selector.branch() + " : " + t.getMessage());
          }
        }.ifFutureFails(resp, execContext);
      }
    };
  }

}
