/*
 * Serves WebSocket upgrades in front of the wrapped Jetty handlers. handle first offers each
 * request to a private WebSocketFactory subclass. That subclass resolves a GET carrying an
 * Upgrade: websocket header to a service through FrontEndUtils. If the service's handler is a
 * WebSocketHandler, it validates the request and is asked for a socket for each offered
 * subprotocol in turn, and the first socket returned is upgraded. When the factory declines, the
 * request passes to the wrapped handler unless the response is already committed.
 */
package com.dalbelix.bloxweb.frontend;

import com.google.common.collect.Sets;
import com.dalbelix.bloxweb.HandlerUtils;
import com.dalbelix.bloxweb.handler.WebSocketHandler;
import com.dalbelix.bloxweb.jetty.RequestLogHandler;
import com.dalbelix.bloxweb.service.ServiceConfig;
import com.dalbelix.bloxweb.service.ServiceContext;
import com.dalbelix.common.logging.Logger;
import com.dalbelix.common.logging.SystemDLogger;

import java.io.IOException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Optional;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.continuation.Continuation;
import org.eclipse.jetty.continuation.ContinuationSupport;
import org.eclipse.jetty.http.HttpException;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.HandlerWrapper;
import org.eclipse.jetty.websocket.WebSocket;
import org.eclipse.jetty.websocket.WebSocketFactory;

public class WebSocketFrontEnd extends HandlerWrapper
{
    private final ServiceContext _serviceContext;
    private final WebSocketFactory _webSocketFactory;
    private final Logger _logger;

    public WebSocketFrontEnd(ServiceContext serviceContext)
    {
        _logger = SystemDLogger.getLogger("WebSocketFrontEnd");
        _serviceContext = serviceContext;
        _webSocketFactory = new LocalWebSocketFactory();
    }

    @Override
    public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
    {
        // A committed response counts as finished even when acceptWebSocket returned false, so
        // nothing downstream writes to it again.
        if (_webSocketFactory.acceptWebSocket(request, response) || response.isCommitted())
        {
            baseRequest.setHandled(true);
            return;
        }

        super.handle(target, baseRequest, request, response);
    }

    private final class LocalWebSocketFactory extends WebSocketFactory
    {
        public LocalWebSocketFactory()
        {
            // Passes no acceptor and a buffer size of 65536; acceptance is decided by the
            // acceptWebSocket override below.
            super(null, 65536);
            setMaxIdleTime(-1);
        }

        /**
         * Returns true when the request was dealt with here, whether by an upgrade or by an error
         * response. It returns false to let the request continue to the wrapped handler.
         */
        @Override
        public boolean acceptWebSocket(final HttpServletRequest request,
                                       final HttpServletResponse response)
        throws IOException
        {
            // The Upgrade value is matched ignoring case, but the method must be exactly GET.
            if ("GET".equals(request.getMethod()) && "websocket".equalsIgnoreCase(request.getHeader("Upgrade")))
            {
                // Empty means no route, a disabled service or a refused origin. Any status
                // resolveService set stays on the response when false is returned.
                Optional<ServiceConfig> serviceConfigOpt = FrontEndUtils.resolveService(_serviceContext, (Request) request, response);
                if (serviceConfigOpt.isPresent() == false)
                  return false;

                ServiceConfig serviceConfig = serviceConfigOpt.get();
                // A service whose handler is not a WebSocketHandler falls through to return false.
                if (serviceConfig.getHandler() instanceof WebSocketHandler)
                {
                    WebSocketHandler handler = (WebSocketHandler) serviceConfig.getHandler();

                    try
                    {
                        // validate may throw HttpException, which the catch below writes as the
                        // error response.
                        handler.validate(request, response);

                        // the null protocol is tried last
                        for (String protocol : getProtocols(request))
                        {
                            Optional<? extends WebSocket> socket = handler.establishWebSocketConnection(request, protocol);
                            if (socket.isPresent())
                            {
                                // upgrade is inherited from WebSocketFactory and receives the
                                // chosen protocol. The protocol is null when the handler accepted
                                // without a named one.
                                upgrade(request, response, socket.get(), protocol);
                                return true;
                            }
                        }
                        // Reached when no protocol, not even null, produced a socket. The method
                        // still returns true after the 400 is written.
                        if (!response.isCommitted())
                        {
                            HandlerUtils.writeResponseErrorMessage(response,new HttpException(HttpServletResponse.SC_BAD_REQUEST,"Server does not support requested WebSocket protocol"), false);
                        }
                    }
                    catch (HttpException e)
                    {
                        if (!response.isCommitted()) HandlerUtils.writeResponseErrorMessage(response, e, false);
                        return true;
                    }
                    catch (Exception e)
                    {
                        // Any other failure is logged and becomes a 500, but only if nothing has
                        // been sent yet.
                        _logger.error("WebSocket handler invocation resulted in exception", e);
                        if (!response.isCommitted())
                            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                        return true;
                    }
                    finally
                    {
                        // Runs on every exit from the try, including the upgrade and both error
                        // paths. It logs through the RequestLogHandler stored as a continuation
                        // attribute, when one is present.
                        Continuation continuation = ContinuationSupport.getContinuation(request);
                        RequestLogHandler requestLogHandler = (RequestLogHandler) continuation.getAttribute("requestLogHandler");
                        if (requestLogHandler != null)
                        {
                            requestLogHandler.log(continuation);
                        }
                    }
                    return true;
                }
            }
            return false;
        }

        private Set<String> getProtocols(HttpServletRequest request)
        {
            // The linked set keeps header order and drops repeats. For example, headers a, b and a
            // again give a, b, and then null.
            Set<String> protocols = Sets.newLinkedHashSet();
            for (final Enumeration<String> headers = request.getHeaders("Sec-WebSocket-Protocol"); headers != null && headers.hasMoreElements();)
            {
                final String value = headers.nextElement();
                protocols.addAll(Arrays.asList(parseProtocols(value)));
            }
            protocols.add(null);
            return protocols;
        }
    }
}
