/*
 * Carries out workbook operations for the handler. The constructor builds a single
 * WorkbooksContext from the service workspace, that workspace's predicate info cache and the
 * prefix parameter. Most operations wrap that context in a new ExecutionContext and delegate to
 * OperationComposer; batches go to BatchRunner instead. Deletes run in two phases: validateDelete
 * checks the parameters before execution, and delete afterwards closes one named branch for each
 * workbook the response lists.
 */
package com.dalbelix.bloxweb.workbooks;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.protobuf.InvalidProtocolBufferException;
import com.dalbelix.bloxweb.ConnectBloxUtils;
import com.dalbelix.bloxweb.PredicateInfoCache;
import com.dalbelix.bloxweb.ProtoBufExchange;
import com.dalbelix.bloxweb.URIUtils;
import com.dalbelix.bloxweb.Workspace;
import com.dalbelix.bloxweb.config.Section;
import com.dalbelix.bloxweb.logic.CacheEnvironment;
import com.dalbelix.bloxweb.logic.Environment;
import com.dalbelix.bloxweb.service.ServiceConfig;
import com.dalbelix.bloxweb.service.ServiceContext;
import com.dalbelix.common.logging.Logger;
import com.dalbelix.connect.BloxCommand;
import com.dalbelix.connect.ConnectBlox;
import com.dalbelix.net.HttpRequest;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class WorkbookServiceClient
{
  private final Logger _logger;
  private final Workspace _workspace;
  /**
   * Shared by every operation of this client and built once in the constructor.
   */
  private final WorkbooksContext _context;

  public WorkbookServiceClient(
      Logger logger
    , Section hc
    , ServiceConfig service
    )
  {
    _logger = logger;

    _workspace = service.getWorkspace().get();

    ServiceContext ctx = service.getContext();

    PredicateInfoCache pc = ctx.getPredicateInfoCache(_workspace.getName());
    Environment env = new CacheEnvironment(pc);

    _context = new WorkbooksContext(
        hc
      , _workspace
      , ctx
      , env
      , service.getParameterValue("prefix")
      , _logger
      );
  }

  /**
   * The parent workbook must name a workspace that is non-empty and equal to the root workspace.
   * For example, a parent "ws" under root "ws" passes, while "ws2" gets a 400 with
   * WB_CREATE_PARENT_NOT_ROOT.
   */
  public ListenableFuture<Iterable<BloxCommand.Command>> create(
    Workbooks.Workbook wb
  )
  {
    Workspace ps = null;
    if (wb.hasParentWorkbook() && wb.getParentWorkbook().hasWorkspaceName())
    {
      ps = new Workspace(wb.getParentWorkbook().getWorkspaceName());
    }

    // ps stays null when either the parent workbook or its workspace name is absent, so this one
    // check covers both cases as well as an empty name.
    if ((null == ps) || (ps.getName().isEmpty()))
    {
      throw Utils.createServiceEx(400, "WB_CREATE_MISSING_PARENT", "missing parent workspace specification");
    }

    String parentWorkspace = _workspace.getWorkspaceName();
    // Both sides are compared by getWorkspaceName, whereas the emptiness check above used getName.
    if (!ps.getWorkspaceName().equals(parentWorkspace)) 
    {      	
      throw Utils.createServiceEx(400,"WB_CREATE_PARENT_NOT_ROOT","can only create workbooks from root workspace '" + parentWorkspace + "'");
    }

    ExecutionContext context = new ExecutionContext(_context);
    return OperationComposer.createWorkbook(context, wb);
  }

  public ListenableFuture<Iterable<BloxCommand.Command>> 
      validateDelete(HttpRequest r)
  {
    // The parameter names are collected into a set only to test membership.
    Set<String> names = Sets.newHashSet(r.getParameterNames());

    // Check for all=true
    if (names.contains("all")
      && URIUtils.getBooleanDefaultFalse(r.getParameterValue("all")))
    {
      // Given all=true, no precondition commands are required.
      return Futures.immediateFuture(
        Collections.<BloxCommand.Command>emptyList()
        );
    }

    // Check for specified workbook ids
    if(names.contains("workbook-id"))
    {
      // With at least one workbook id specified, leave delete to be
      // resolved through execution.
      return Futures.immediateFuture(
        Collections.<BloxCommand.Command>emptyList()
        );
    }
    // A request with neither parameter is rejected with a 400 before any command runs.
    throw Utils.createServiceEx(400, "WB_DELETE_NO_PARAM",
      "DELETE call requires workbook-id parameter or all=true parameter.");
  }

  /**
   * Reads the executed DeleteWorkbooksResponse and sends one CloseNamedBranch request per deleted
   * name, all in parallel. It waits for all of them, logs any response that carries an exception,
   * and returns the exchange unchanged.
   */
  public ListenableFuture<ProtoBufExchange> 
      delete(final ProtoBufExchange exchange)
  {
    try
    {
      final Workbooks.DeleteWorkbooksResponse response =
          (Workbooks.DeleteWorkbooksResponse)exchange.getResponseMessage();

      _logger.debug("Delete Response:" + response);

      List<ListenableFuture<ConnectBlox.Response>> requests = 
          Lists.newArrayList();
      for (String branch : response.getDeletedList())
      {
        requests.add(
          ConnectBloxUtils.callAsync(
            deleteBranchRequest(_context.getWorkspace().getName()
              , branch).build()));
      }

      // With no requests, allAsList completes with an empty list, so the exchange is still
      // returned.
      if (requests.isEmpty())
      {
        _logger.warn("no branch to delete");
      }
    
      // allAsList keeps the input order, so index i maps each response back to getDeleted(i).
      // Exceptions reported inside a response are only logged, while a failed future fails the
      // whole result.
      return Futures.transform(Futures.allAsList(requests)
        , new AsyncFunction<List<ConnectBlox.Response>, ProtoBufExchange>() {
          public ListenableFuture<ProtoBufExchange> 
              apply(List<ConnectBlox.Response> responses)
          {
            int i = 0;
            for(ConnectBlox.Response rsp : responses)
            {
              if(rsp.hasException())
              {
                String workbook = response.getDeleted(i);
                _logger.warn("Could not delete branch " + workbook +
                  ":" + rsp.getException());
              }
              ++i;
            }
            return Futures.immediateFuture(exchange);
          }
        });
    }
    catch (InvalidProtocolBufferException e)
    {
      // Failure to parse the response message becomes a server exception with the code
      // WB_DELETE_FAILED.
      throw Utils.createServerException("WB_DELETE_FAILED", e.getMessage());
    }
  }

  public ListenableFuture<Iterable<BloxCommand.Command>> 
      commitRefresh(
        Workbooks.CommitRefreshRequest crr
      , boolean isCommit
      )
  {
    // Each operation receives its own ExecutionContext built over the shared WorkbooksContext.
    ExecutionContext context = new ExecutionContext(_context);
    return OperationComposer.commitRefresh(context, crr, isCommit);
  }

  public ListenableFuture<Iterable<BloxCommand.Command>> 
      createTemplate(Workbooks.WorkbookTemplate template)
  {
    ExecutionContext context = new ExecutionContext(_context);
    return OperationComposer.createTemplate(context, template);
  }

  public ListenableFuture<Iterable<BloxCommand.Command>> instantiateTemplate(
      Workbooks.TemplateInstantiation insTemplate) throws InterruptedException
  {
    ExecutionContext context = new ExecutionContext(_context);
    return OperationComposer.instantiateTemplate(context, insTemplate);
  }

  public ListenableFuture<Iterable<BloxCommand.Command>> 
      backup() throws InvalidProtocolBufferException
  {
    ExecutionContext context = new ExecutionContext(_context);
    return OperationComposer.backup(context);
  }

  public ListenableFuture<Iterable<BloxCommand.Command>> 
      runBatch(Workbooks.BatchRequest batchRequest)
      throws InvalidProtocolBufferException
  {
    // Batches bypass ExecutionContext and OperationComposer and use the shared context directly.
    return new BatchRunner(batchRequest, _context).run();
  }

  /**
   * Every close request carries a fresh random GUID. The workspace is passed through
   * Utils.rootName rather than used as given.
   */
  private ConnectBlox.Request.Builder deleteBranchRequest(
      String workspace
    , String branch
    )
  {
    ConnectBlox.CloseNamedBranch.Builder cnb = 
      ConnectBlox.CloseNamedBranch.newBuilder();
    cnb.setWorkspace(Utils.rootName(workspace));
    cnb.setBranch(branch);
    ConnectBlox.Request.Builder req =
    	ConnectBlox.Request.newBuilder()
    	.setGuid(UUID.randomUUID().toString())
    	.setCloseNamedBranch(cnb)
    	;
    return req;
  }

}
