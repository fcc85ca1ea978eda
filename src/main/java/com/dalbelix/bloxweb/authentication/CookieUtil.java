/*
 * Builds the session cookie for an authentication context: its name is the realm's session key,
 * its value is the context key, its max age is the context's lifetime in seconds, and its path is
 * the site root.
 */
package com.dalbelix.bloxweb.authentication;

import javax.servlet.http.Cookie;

public final class CookieUtil {

    // Word that will be used within the comment section of a cookie
    // to indicate that it should not be accessible to JavaScript.
    public static final String HTTP_ONLY_COMMENT = "__HTTP_ONLY__";

    /**
     * Takes the name, value and max age from the context, so the cookie lasts as long as the
     * context.
     */
    public static Cookie createCookie(AuthenticationContext authContext, boolean secureCookies, boolean httpOnlyCookies) {
        return createCookie(authContext.getSessionKey()
                            , authContext.getContextKey()
                            , authContext.getSecondsToLive()
                            , secureCookies
                            , httpOnlyCookies
                            );
    }

    public static Cookie createCookie(String name
                                      , String value
                                      , int maxAge
                                      , boolean secureCookies
                                      , boolean httpOnlyCookies
                                      )
    {
        Cookie cookie = new Cookie(name, value);
        cookie.setVersion(1);
        cookie.setMaxAge(maxAge);
        cookie.setSecure(secureCookies);
        cookie.setPath("/");
        // The marker is put in the cookie comment only when httpOnly is requested; otherwise the
        // comment is left unset.
        if (httpOnlyCookies) {
            cookie.setComment(HTTP_ONLY_COMMENT);
        }

        return cookie;
    }

}
