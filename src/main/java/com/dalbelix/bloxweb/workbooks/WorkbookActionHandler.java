/*
 * Serves workbook HTTP requests on top of the generic protobuf handler. init creates the
 * WorkbookServiceClient and reads the realm parameter, so it must run before any request method.
 * Protobuf builders are chosen from the service's configured message names. Before execution,
 * getAdditionalCommands routes on the HTTP method and the last URI path segment to a client call
 * that yields the commands to run. After execution, postProcess finishes deletes and refreshes the
 * authentication cache for users of newly created workbooks.
 */
package com.dalbelix.bloxweb.workbooks;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.protobuf.Message;
import com.dalbelix.bloxweb.DefaultProtoBufHandler;
import com.dalbelix.bloxweb.ProtoBufExchange;
import com.dalbelix.bloxweb.batch.Batch;
import com.dalbelix.bloxweb.config.Section;
import com.dalbelix.bloxweb.service.ServiceConfig;
import com.dalbelix.bloxweb.service.ServiceException;
import com.dalbelix.connect.BloxCommand;
import com.dalbelix.connect.ConnectBlox;
import com.dalbelix.net.HttpMethod;
import com.dalbelix.net.HttpRequest;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

public class WorkbookActionHandler extends DefaultProtoBufHandler
{
  /**
   * Assigned only in init and used by every request path.
   */
  private WorkbookServiceClient _client;
  /**
   * Value of the service's realm parameter; when it is null, postProcess skips the authentication
   * cache refresh after a POST.
   */
  private String _realmName;

  public WorkbookActionHandler()
  {
    super("WorkbookActionHandler");
  }

  public void description(StringBuilder buffer) 
  {
    buffer.append("<li>WorkbookActionHandler</li>");
  }

  @Override
  public void init(Section c, ServiceConfig service)
  {
    super.init(c, service);

    // Debug logging is switched on only when the section sets debug to true; the default is false.
    if (null != c && c.getBool("debug",false))
      _logger.setLevel("DEBUG");
    _client = new WorkbookServiceClient(_logger, c, service);
    _realmName = _service.getParameterValue("realm");
  }

  @Override
  protected Message.Builder getRequestBuilder()
  {
    // A configured name outside the workbook switch yields null, so the superclass builder is used
    // instead.
    Message.Builder b = getBuilderForMessage(_service.getRequestMessage());
    if (b != null)
    {
      return b;
    }
    return super.getRequestBuilder();
  }

  @Override
  protected Message.Builder getResponseBuilder()
  {
    Message.Builder b = getBuilderForMessage(_service.getResponseMessage());
    if (b != null)
    {
      return b;
    }
    return super.getResponseBuilder();
  }

  /**
   * Returns a builder for the given workbook message type name, or null
   * if the name is not a known workbook message.
   */
  private Message.Builder getBuilderForMessage(String name)
  {
    // Switching on a null string throws NullPointerException, so a service with no configured
    // message name fails here rather than falling back to the superclass builder.
    switch (name)
    {
      case "Workbook":
        return Workbooks.Workbook.newBuilder();
      case "WorkbookList":
        return Workbooks.WorkbookList.newBuilder();
      case "CommitRefreshRequest":
        return Workbooks.CommitRefreshRequest.newBuilder();
      case "WorkbookTemplate":
        return Workbooks.WorkbookTemplate.newBuilder();
      case "TemplateInstantiation":
        return Workbooks.TemplateInstantiation.newBuilder();
      case "Query":
        return Workbooks.Query.newBuilder();
      case "CommitRefreshResponse":
        return Workbooks.CommitRefreshResponse.newBuilder();
      case "WorkbookTemplateList":
        return Workbooks.WorkbookTemplateList.newBuilder();
      case "Response":
        return Workbooks.Response.newBuilder();
      case "CRImplementation":
        return Workbooks.CRImplementation.newBuilder();
      case "CRImplementationList":
        return Workbooks.CRImplementationList.newBuilder();
      case "BatchRequest":
        return Workbooks.BatchRequest.newBuilder();
      // This is the only builder here taken from the batch package rather than Workbooks.
      case "Spec":
        return Batch.Spec.newBuilder();
      case "DeleteWorkbooksResponse":
        return Workbooks.DeleteWorkbooksResponse.newBuilder();
      default:
        return null;
    }
  }

  /**
   * Runs after the ConnectBlox response and never reads rsp. A DELETE hands the exchange to the
   * client, which closes the branches of the deleted workbooks. A POST whose last segment starts
   * with "workbooks" refreshes the cache when a realm is set. Every other case returns the
   * exchange unchanged as an already completed future.
   */
  protected ListenableFuture<ProtoBufExchange> postProcess(
    HttpRequest req
  , ConnectBlox.Response rsp
  , ProtoBufExchange exchange
  )
  {
    HttpMethod m = req.getMethod();
    if (m.equals(HttpMethod.DELETE))
    {
      return _client.delete(exchange);
    }
    else if (m == HttpMethod.POST && _realmName != null)
    {
      // When creating new workbooks, we need to refresh the authentication
      // cache so that we load the permissions of any new users.
      String[] path = getPathComponents(req);
      // For example, "/svc/workbooks" splits to ["", "svc", "workbooks"], so lastPart is
      // "workbooks".
      String lastPart = path[path.length - 1];
      if (isCreateWorkbook(lastPart))
      {
        try
        {
          // The cast assumes a Workbook body; a ClassCastException lands in the catch below like
          // any other failure.
          Workbooks.Workbook workbook =
            (Workbooks.Workbook)exchange.getRequestMessage();
          List<Workbooks.WorkbookUser> users = workbook.getUsersList();
          if(!users.isEmpty())
          {
             List<String> userIds =
               users.stream()
                .map(x -> x.getUserId())
                .collect(Collectors.toList());
            Utils.refreshAuthenticationCache(_service, _realmName, userIds);
          }
        }
        catch (Exception e)
        {
          // A failed refresh is only logged, and the exchange is still returned as a success.
          _logger.warn("Could not refresh users cache after creating " +
            "workbook: " + e.getMessage());
        }
      }
    }
    return Futures.immediateFuture(exchange);
  }

  /**
   * ServiceExceptions, including the 405 for unsupported requests, are reported through a failed
   * future instead of being thrown. InterruptedException becomes a thrown server exception, and
   * IOException propagates unchanged.
   */
  protected ListenableFuture<Iterable<BloxCommand.Command>> 
    getAdditionalCommands(
      HttpRequest req
    , ProtoBufExchange exchange
    )
    throws IOException
  {
    try
    {
      return additionalCommandsImpl(req, exchange);
    }
    catch (ServiceException e)
    {
      _logger.error("Workbook error: " + e.getMessage());

      // report the service exception through the returned future.
      return Futures.immediateFailedFuture(e);
    }
    catch (InterruptedException e)
    {
      _logger.error("Workbook function interrupted: " + e.getMessage());
      throw Utils.createServerException("WB_SERVICE_INTERRUPTED"
        , "workbook service handler interrupted: " + e.getMessage());
    }
  }

  /**
   * POST segments are tested in this order: commit/refresh, workbook-templates,
   * workbook-template-instantiation, batch. Anything else, including "workbooks", is treated as a
   * workbook creation.
   */
  protected ListenableFuture<Iterable<BloxCommand.Command>>
      additionalCommandsImpl(
      HttpRequest req
    , ProtoBufExchange exchange
    )
    throws IOException, InterruptedException
  {
    HttpMethod m = req.getMethod();
    if (m == HttpMethod.DELETE)
    {
      // At this stage DELETE only validates the query parameters; the branches are closed later,
      // in postProcess.
      return _client.validateDelete(req);
    }

    String[] path = getPathComponents(req);
    String lastPart = path[path.length - 1];
    
    if (m == HttpMethod.POST)
    {
      if (isCommitRefresh(lastPart))
      {
        Workbooks.CommitRefreshRequest crr = (Workbooks.CommitRefreshRequest)exchange.getRequestMessage();
        // Both operations share one request type, and the prefix picks the flag: "commit" gives
        // true and "refresh" gives false.
        return _client.commitRefresh(crr, lastPart.startsWith("commit"));
      }
      else if (isCreateTemplate(lastPart))
      {
        Workbooks.WorkbookTemplate tmpl = (Workbooks.WorkbookTemplate)exchange.getRequestMessage();
        return _client.createTemplate(tmpl);
      }
      else if (isInstantiateTemplate(lastPart))
      {
        Workbooks.TemplateInstantiation insTmplReq = (Workbooks.TemplateInstantiation)exchange.getRequestMessage();
        return _client.instantiateTemplate(insTmplReq);
      }
      else if (isBatch(lastPart))
      {
        Workbooks.BatchRequest reqMessage = (Workbooks.BatchRequest)exchange.getRequestMessage();
        return _client.runBatch(reqMessage);
      }
      else
      {
        Workbooks.Workbook wb = (Workbooks.Workbook)exchange.getRequestMessage();
        return _client.create(wb);
      }
    }
    else if (m == HttpMethod.GET)
    {
      // GET is handled only for a backup segment; any other GET falls through to the 405 below.
      if (isBackup(lastPart))
      {
        return _client.backup();
      }
    }

    throw Utils.createServiceEx(405, "WB_INVALID_REQUEST", "Request not supported by handler");
  }

  private String[] getPathComponents(HttpRequest req) {
    String path = req.getRequestURI();
    // String.split drops trailing empty strings, so "/a/b/" also ends in "b"; a leading slash
    // leaves an empty first element.
    String[] components = path.split("/");
    return components;
  }

  private boolean isCommitRefresh(String part)
  {
    // These are prefix tests, so both "commit" and "refresh-all" match.
    return part.startsWith("commit") || part.startsWith("refresh");
  }

  private boolean isCreateWorkbook(String part)
  {
    return part.startsWith("workbooks");
  }

  private boolean isCreateTemplate(String part)
  {
    return part.startsWith("workbook-templates");
  }
  
  private boolean isInstantiateTemplate(String part)
  {
    return part.startsWith("workbook-template-instantiation");
  }

  private boolean isBackup(String part)
  {
    return part.startsWith("backup");
  }

  private boolean isBatch(String part)
  {
    return part.startsWith("batch");
  }
}
