/*
 * Builds an HTTP handler for delimited-file requests from the service configuration and hands each
 * request to a `DelimitedFileHandlerImpl` that holds the real logic. `init` must run first: it
 * looks up the file binding for the workspace and configured binding name, then builds the
 * implementation. `stop` clears that implementation, after which `handle` answers 503 instead of
 * delegating. Serialization parameters are computed per request and use the implementation's
 * temporary directory while one exists, otherwise null.
 */
package com.dalbelix.bloxweb.delim;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.dalbelix.bloxweb.AbstractHandler;
import com.dalbelix.bloxweb.HandlerValidationException;
import com.dalbelix.bloxweb.config.Section;
import com.dalbelix.bloxweb.handler.async.AsyncSerializationParameters;
import com.dalbelix.bloxweb.service.ServiceConfig;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Export and import a set of predicates to a delimited file. */
public final class DelimitedFileHandler extends AbstractHandler
{
  // Non-final so that stop() can clear it.
  private DelimitedFileHandlerImpl _handlerImpl;

  /**
   * Creates a new handler; it's initialized by {@link #init}.
   */
  public DelimitedFileHandler()
  {
    super("TDX");
  }

  @Override
  public void init(Section section, ServiceConfig config)
  {
    super.init(section, config);

    try
    {
      DelimitedFile.FileBinding fileBinding = getFileBindingFromServiceConfig(config);

      // Block names and pulse pairs are passed as null, so the implementation uses only the block
      // names from the service configuration and an empty pulse list.
      _handlerImpl =
        new DelimitedFileHandlerImpl(
            fileBinding,
            config,
            getWorkspaceRequired(),
            DelimitedFileHandlerImpl.DelimitedFileHandlerConfig.buildFromConfig(section, config),
            null, null);
    }
    catch (Exception e)
    {
      // Any failure, including an `IOException` from the binding lookup or a binding that fails
      // validation, aborts `init`, so `_handlerImpl` keeps its earlier value.
      throw new HandlerValidationException("Error validating file binding: " +
          e.getMessage(), e);
    }

    _logger.info("DelimitedFileHandler initialized at prefix " +
        _service.getPrefix() + " for workspace " +
        getWorkspaceRequired().getName() + " and binding " +
        _service.getFileBindingName());
  }

  protected DelimitedFile.FileBinding getFileBindingFromServiceConfig(
      ServiceConfig config) throws IOException
  {
    return config.getContext().getFileBinding(
        getWorkspaceRequired().getName(),
        config.getFileBindingName());
  }

  @Override
  public ListenableFuture<HttpServletResponse> handle(
      HttpServletRequest request,
      HttpServletResponse response)
    throws ServletException, IOException
  {
    // The field is read once into a local so a concurrent `stop()` between the null check and the
    // call cannot cause a `NullPointerException`.
    DelimitedFileHandlerImpl handlerImpl = _handlerImpl;
    if(handlerImpl != null) {
      return handlerImpl.handle(request, response);
    } else {
      // With no implementation, the request is answered at once with 503 as an already completed
      // future.
      response.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
      return Futures.immediateFuture(response);
    }
  }

  @Override
  public void stop()
  {
    _handlerImpl = null;
  }

  @Override
  public void description(StringBuilder builder) {
    _handlerImpl.handlerDescription(builder);
  }

  @Override
  public AsyncSerializationParameters getSerializationParameters(
      HttpServletRequest request)
  {
    DelimitedFileHandlerImpl handlerImpl = _handlerImpl;
    // After `stop()` the temporary directory passed on is null.
    return DelimitedFileHandlerImpl.getTdxSerializationParameters(request,
        handlerImpl == null ? null : handlerImpl.getTmpDirectory());
  }
}
