/*
 * Guards a wrapped ServiceHandler with one authentication realm. validate collects the request
 * headers, plus the method, URI and query string under parenthesised pseudo-header names, and
 * passes them to the realm. On failure it answers with a 401. For a stateful realm it puts the
 * user and context key on the request, then refreshes the context and sends its cookie again, so
 * the expiry slides forward with each request.
 */
package com.dalbelix.bloxweb.authentication;

import com.dalbelix.bloxweb.HandlerUtils;
import com.dalbelix.bloxweb.handler.HandlerWrapper;
import com.dalbelix.bloxweb.handler.ServiceHandler;
import com.dalbelix.bloxweb.handler.WebSocketHandler;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.http.HttpException;

public class AuthenticationWrapper extends HandlerWrapper
{
    private final AuthenticationRealm _realm;
    private final boolean _secureCookies;
    private final boolean _httpOnlyCookies;

    public AuthenticationWrapper(ServiceHandler parent,
                                 AuthenticationRealm realm,
                                 boolean secureCookies,
                                 boolean httpOnlyCookies)
    {
        super(parent);
        _realm = realm;
        _secureCookies = secureCookies;
        _httpOnlyCookies = httpOnlyCookies;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void validate(HttpServletRequest request, HttpServletResponse response)
        throws IOException, ServletException
    {
        Map<String, String> headers = new HashMap<String,String>();

        HandlerUtils.populateHeaderMap(request, headers);

        // The parenthesised names cannot clash with real header names, which lets the realm tell
        // request details apart from headers.
        headers.put("( METHOD )", request.getMethod());
        headers.put("( URI )", request.getRequestURI());
        if (request.getQueryString() != null) {
            headers.put("( QUERY STRING )", request.getQueryString());
        }

        if (!_realm.authenticate(headers)) {
            throw new HttpException(HttpServletResponse.SC_UNAUTHORIZED
                                    , "Authentication failed."
                                    );
        }

        AuthenticationContext context = null;
        // Only stateful realms give a context; for other realms no request attributes or cookie
        // are set.
        if(StatefulAuthenticationRealm.class.isInstance(_realm)){
            context =
                ((StatefulAuthenticationRealm)_realm).getContext(headers);

            request.setAttribute("x-dalbelix-username", context.getUser());
            request.setAttribute("x-dalbelix-authKey", context.getContextKey());
        }

        if (context != null) {
            context.refresh();
            // The cookie is sent again after refresh so that the browser's max-age matches the
            // context's new expiry.
            Cookie cookie = CookieUtil.createCookie(context, _secureCookies, _httpOnlyCookies);
            response.addCookie(cookie);
        }

        // The WebSocketHandler needs to hook into this mechanism. We do not
        // allow other handlers to see the authentication attributes.
        if (_handler instanceof WebSocketHandler)
        {
            super.validate(request, response);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void description(StringBuilder buffer)
    {
        buffer.append("<li>realm: ").append(_realm.getRealmName())
            .append("</li>");
        super.description(buffer);
    }

}
