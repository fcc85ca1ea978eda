/*
 * Picks the service configuration for an incoming HTTP request and runs the checks that must pass
 * before any handler sees it. resolveService matches the endpoint, path and effective method
 * against the service map, then initialises the config. It rejects disabled services and adds CORS
 * headers, returning empty whenever the request should stop.
 */
package com.dalbelix.bloxweb.frontend;

import com.dalbelix.bloxweb.BloxWebServerEndpoint;
import com.dalbelix.bloxweb.CORSSupport;
import com.dalbelix.bloxweb.internal.Specification;
import com.dalbelix.bloxweb.service.ServiceConfig;
import com.dalbelix.bloxweb.service.ServiceContext;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;

public class FrontEndUtils
{
    public static Optional<ServiceConfig> resolveService(ServiceContext serviceContext,
                                                         Request request,
                                                         HttpServletResponse response) {
        // Must be set before any parameter is read, including the method override below, so query
        // values decode as UTF-8.
        request.setQueryEncoding("UTF-8");
        String pathInfo = request.getPathInfo();
        String httpMethod = getHttpMethod(request);
        BloxWebServerEndpoint endpoint = serviceContext.getEndpoint(request.getConnection().getEndPoint());

        ServiceConfig config = serviceContext.getServiceMap().findConfig(endpoint, pathInfo, httpMethod);

        // No config means 405 if the path exists under some other method, otherwise 404.
        if (config == null) {
            if (serviceContext.getServiceMap().hasPath(endpoint, pathInfo))
                response.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
            else
                response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            return Optional.empty();
        }

        config.ensureInitialized();

        // Check if the service instance has a disabled status
        if (config.hasDisabledStatus()) {
            response.setStatus(config.getDisabledStatus());
            return Optional.empty();
        }

        String origin = request.getHeader("Origin");

        if (origin != null)
        {
            boolean allowed = false;

            // always allowed on localhost
            if (isLocalhostOrigin(origin))
            {
                CORSSupport.addHeadersForLocalhost(request, response);
                allowed = true;
            }

            // if we have CORS configs for this endpoint, check them as well
            if (serviceContext.getCorsRules().hasCorsRule(endpoint, pathInfo)) {
                Specification.CORSRule corsRule = serviceContext.getCorsRules().getCorsRule(endpoint, pathInfo);

                if (CORSSupport.isOriginAllowed(corsRule.getAllowedOriginList(), origin))
                {
                    CORSSupport.addHeaders(corsRule, request, response);
                    allowed = true;
                }
            }

            // Tests the real method, not the override. Only a real GET from a disallowed origin is
            // refused, and no status is set for it. Other methods continue and simply get no CORS
            // headers.
            if (allowed == false && request.getMethod().equals("GET"))
            {

                return Optional.empty();
            }

        }

        return Optional.ofNullable(config);
    }

    private static boolean isLocalhostOrigin(String origin)
    {
        try
        {
            URI uri = new URI(origin);
            return "http".equals(uri.getScheme()) && "localhost".equals(uri.getHost());
        }
        catch (URISyntaxException e)
        {
            return false;
        }
    }

    /**
     * Precedence runs from the X-HTTP-Method-Override header, to the request parameter of the same
     * name, to the real method. HEAD is mapped to GET, so HEAD requests resolve to GET services.
     */
    private static String getHttpMethod(HttpServletRequest request)
    {

        String method = request.getMethod().equals("HEAD") ? "GET" : request.getMethod();

        return Optional.ofNullable (request.getHeader("X-HTTP-Method-Override"))
                       .orElse(Optional.ofNullable(request.getParameter("X-HTTP-Method-Override"))
                                       .orElse(method));


    }
}
