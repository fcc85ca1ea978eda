/*
 * Captures a snapshot of an incoming servlet request that can be read independently of the
 * original object. The private constructor, reached only through cloneRequest, copies connection
 * data, path pieces, headers, parameters, non-null attributes and, unless skipped, the whole body
 * into fields of this object. The getters then answer from those copies, while headers and
 * attributes stay editable through addHeader, removeHeaderValue, setAttribute and removeAttribute.
 * Methods that need a live container, such as sessions, dispatching, authentication and real
 * paths, throw NotImplementedException instead. The body is served from an in-memory byte array,
 * either as a stream or as a reader, but not both.
 */
package com.dalbelix.bloxweb.handler.async;

import com.google.api.client.util.IOUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.Principal;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.NotImplementedException;
import org.eclipse.jetty.http.HttpFields;

public class AsyncHttpServletRequest implements HttpServletRequest {
    /**
     * One shared exception instance is thrown by every unsupported method below, so all of them
     * report the same message.
     */
    private static final NotImplementedException EXCEPTION_NOT_IMPLEMENTED = new NotImplementedException("Method not available in async requests");
    /**
     * These two flags enforce the servlet rule that a body is read either through getInputStream
     * or through getReader; whichever is called first sets its flag, and the other then throws
     * IllegalStateException.
     */
    private boolean inputStreamRequested = false;
    private boolean readerRequested = false;
    /**
     * Holds the copied body; it stays null when the copy was made with skipInputStream set, and
     * getInputStream then returns null.
     */
    private ServletInputStream inputStream;
    /**
     * Concurrent maps reject null keys and values, which is why the constructor and setAttribute
     * keep null attribute values out.
     */
    private Map<String, Object> attributes = new ConcurrentHashMap<>();
    private Map<String, String[]> parameters = new ConcurrentHashMap<>();
    /**
     * Header store that keeps every value of a repeated header in order, unlike a plain map;
     * getHeader, getHeaders and the typed header getters all read from it.
     */
    private HttpFields headers = new HttpFields();
    private final String charEncoding;
    private final int contentLength;
    private final String contentType;
    private final Cookie[] cookies;
    private final Locale locale;
    private final Enumeration locales;
    private final List<Locale> localeList;
    private final int localPort;
    private final String localName;
    private final String localAddr;
    private final String protocol;
    private final String remoteAddr;
    private final String remoteHost;
    private final int remotePort;
    private final String scheme;
    private final String serverName;
    private final int serverPort;
    private final boolean isSecure;
    private final String pathInfo;
    private final String queryString;
    private final String requestURI;
    private final StringBuffer requestURL;
    private final String servletPath;
    private final String method;
    private final String contextPath;

    private AsyncHttpServletRequest(HttpServletRequest httpServletRequest, boolean skipInputStream) throws IOException {
        this.charEncoding = httpServletRequest.getCharacterEncoding();
        this.contentLength = httpServletRequest.getContentLength();
        this.contentType = httpServletRequest.getContentType();
        this.cookies = httpServletRequest.getCookies();
        // The source's locale enumeration can be walked only once, so it is drained into a list,
        // and getLocales builds a fresh enumeration from that list on each call.
        this.localeList = Collections.list(httpServletRequest.getLocales());
        this.locales = Collections.enumeration(localeList);
        this.locale = httpServletRequest.getLocale();
        this.localPort = httpServletRequest.getLocalPort();
        this.localName = httpServletRequest.getLocalName();
        this.localAddr = httpServletRequest.getLocalAddr();
        this.protocol = httpServletRequest.getProtocol();
        this.remoteAddr = httpServletRequest.getRemoteAddr();
        this.remoteHost = httpServletRequest.getRemoteHost();
        this.remotePort = httpServletRequest.getRemotePort();
        this.scheme = httpServletRequest.getScheme();
        this.serverName = httpServletRequest.getServerName();
        this.serverPort = httpServletRequest.getServerPort();
        this.isSecure = httpServletRequest.isSecure();
        this.pathInfo = httpServletRequest.getPathInfo();
        this.queryString = httpServletRequest.getQueryString();
        this.requestURI = httpServletRequest.getRequestURI();
        this.requestURL = httpServletRequest.getRequestURL();
        this.servletPath = httpServletRequest.getServletPath();
        this.method = httpServletRequest.getMethod();
        this.contextPath = httpServletRequest.getContextPath();

        // The body is read before parameter names are requested: under the servlet specification a
        // form POST is parsed into parameters on first access, after which the original input
        // stream no longer yields the body. With skipInputStream the original body is left unread.
        if (!skipInputStream) {
            this.inputStream = this.cloneInputStream(httpServletRequest.getInputStream());
        }

        Enumeration headers = httpServletRequest.getHeaderNames();

        // A header name may carry several values, for example two Accept lines; each value is
        // added on its own so none is lost.
        while (headers.hasMoreElements()) {
            String header = (String) headers.nextElement();
            Enumeration values = httpServletRequest.getHeaders(header);

            while (values.hasMoreElements()) {
                this.headers.add(header, (String) values.nextElement());
            }
        }

        Enumeration parameters = httpServletRequest.getParameterNames();

        while (parameters.hasMoreElements()) {
            String parameter = (String) parameters.nextElement();
            // The full value array is stored, so a query such as a=1&a=2 keeps both values, and
            // getParameter later returns the first, "1".
            this.parameters.put(parameter, httpServletRequest.getParameterValues(parameter));
        }

        // Attributes set before the copy (such as the authenticated user name) are kept.
        Enumeration attributeNames = httpServletRequest.getAttributeNames();

        while (attributeNames.hasMoreElements()) {
            String attribute = (String) attributeNames.nextElement();
            Object value = httpServletRequest.getAttribute(attribute);
            // Null values are skipped because the concurrent map would throw on them.
            if (value != null) {
                this.attributes.put(attribute, value);
            }
        }
    }

    /**
     * Only way to build a copy. With skipInputStream true the body is neither read nor available
     * on the copy; with false the entire body is buffered in memory, and an IOException while
     * reading it aborts the copy.
     */
    public static AsyncHttpServletRequest cloneRequest(HttpServletRequest httpServletRequest, boolean skipInputStream) throws IOException {
        return new AsyncHttpServletRequest(httpServletRequest, skipInputStream);
    }

    /**
     * Drains the source stream to its end into a byte array, then wraps that array so the body can
     * be read once from the start by whoever calls getInputStream or getReader.
     */
    private ServletInputStream cloneInputStream(ServletInputStream inputStream) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        IOUtils.copy(inputStream, baos);
        return new ByteArrayServletStream(baos.toByteArray());
    }

    /**
     * Removes one matching value and keeps the others: with values x, y, x and value x, only the
     * first x goes, leaving y, x. A null name or value is ignored. The remaining list then
     * replaces all values stored under that name.
     */
    public void removeHeaderValue(String name, String value) {
        if (name == null || value == null) {
            return;
        }
        List values = Collections.list(headers.getValues(name));
        values.remove(value);
        headers.put(name, values);
    }

    /**
     * Appends rather than replaces, so an existing header gains one more value.
     */
    public void addHeader(String name, String value) {
        headers.add(name, value);
    }

    public Object getAttribute(String key) {
        return attributes.get(key);
    }

    public Enumeration getAttributeNames() {
        return Collections.enumeration(attributes.keySet());
    }

    public String getCharacterEncoding() {
        return charEncoding;
    }

    public int getContentLength() {
        return contentLength;
    }

    public String getContentType() {
        return contentType;
    }

    /**
     * The same stream object is returned on every call; it reads from one buffer, so bytes
     * consumed by one caller are gone for the next.
     */
    public ServletInputStream getInputStream() throws IOException {
        if (readerRequested) {
            throw new IllegalStateException("getReader already called on this request");
        }
        inputStreamRequested = true;
        return inputStream;
    }

    public String getLocalAddr() {
        return localAddr;
    }

    public String getLocalName() {
        return localName;
    }

    public int getLocalPort() {
        return localPort;
    }

    public Locale getLocale() {
        return locale;
    }

    public Enumeration getLocales() {
        return Collections.enumeration(localeList);
    }

    /**
     * Returns the first value of the stored array, or null when the name is absent or its array is
     * empty.
     */
    public String getParameter(String name) {
        String[] result = parameters.get(name);
        return (result == null || result.length == 0) ? null : result[0];
    }

    public Map getParameterMap() {
        return parameters;
    }

    public Enumeration getParameterNames() {
        return Collections.enumeration(parameters.keySet());
    }

    public String[] getParameterValues(String name) {
        return parameters.get(name);
    }

    public String getProtocol() {
        return protocol;
    }

    /**
     * Decodes the buffered body with the request's character encoding, falling back to ISO-8859-1
     * when none was given. Each call wraps the same underlying stream in a new reader, so
     * read-ahead buffering in an earlier reader can hold bytes a later reader never sees.
     */
    public BufferedReader getReader() throws IOException {
        if (inputStreamRequested) {
            throw new IllegalStateException("getInputStream already called on this request");
        }
        readerRequested = true;
        return new BufferedReader(new InputStreamReader(inputStream, charEncoding == null ? "ISO-8859-1" : charEncoding));
    }

    public String getRealPath(String arg0) {
        throw EXCEPTION_NOT_IMPLEMENTED;
    }

    public String getRemoteAddr() {
        return remoteAddr;
    }

    public String getRemoteHost() {
        return remoteHost;
    }

    public int getRemotePort() {
        return remotePort;
    }

    public RequestDispatcher getRequestDispatcher(String arg0) {
        throw EXCEPTION_NOT_IMPLEMENTED;
    }

    public String getScheme() {
        return scheme;
    }

    public String getServerName() {
        return serverName;
    }

    public int getServerPort() {
        return serverPort;
    }

    public boolean isSecure() {
        return isSecure;
    }

    public void removeAttribute(String key) {
        attributes.remove(key);
    }

    public void setAttribute(String key, Object value) {
        if (value == null) {
            attributes.remove(key);
            return;
        }
        attributes.put(key, value);
    }

    public void setCharacterEncoding(String encoding) throws UnsupportedEncodingException {
        throw EXCEPTION_NOT_IMPLEMENTED;
    }

    public String getAuthType() {
        throw EXCEPTION_NOT_IMPLEMENTED;
    }

    public String getContextPath() {
        return contextPath;
    }

    public Cookie[] getCookies() {
        return cookies;
    }

    public long getDateHeader(String arg0) {
        return headers.getDateField(arg0);
    }

    public String getHeader(String arg0) {
        return headers.getStringField(arg0);
    }

    public Enumeration getHeaderNames() {
        return headers.getFieldNames();
    }

    public Enumeration getHeaders(String arg0) {
        return headers.getValues(arg0);
    }

    public int getIntHeader(String arg0) {
        // A missing header yields -1, as the servlet API specifies; a present value is parsed as a
        // long and narrowed with intValue.
        Long headerField = this.headers.getLongField(arg0);
        return headerField == null ? -1 : headerField.intValue();
    }

    public String getMethod() {
        return method;
    }

    public String getPathInfo() {
        return pathInfo;
    }

    public String getPathTranslated() {
        throw EXCEPTION_NOT_IMPLEMENTED;
    }

    public String getQueryString() {
        return queryString;
    }

    public String getRemoteUser() {
        throw EXCEPTION_NOT_IMPLEMENTED;
    }

    public String getRequestURI() {
        return requestURI;
    }

    public StringBuffer getRequestURL() {
        // Returns a new buffer holding the stored URL, so callers may append to it without
        // altering this object's copy.
        return new StringBuffer(requestURL);
    }

    public String getRequestedSessionId() {
        throw EXCEPTION_NOT_IMPLEMENTED;
    }

    public String getServletPath() {
        return servletPath;
    }

    public HttpSession getSession() {
        throw EXCEPTION_NOT_IMPLEMENTED;
    }

    public HttpSession getSession(boolean arg0) {
        throw EXCEPTION_NOT_IMPLEMENTED;
    }

    public Principal getUserPrincipal() {
        throw EXCEPTION_NOT_IMPLEMENTED;
    }

    public boolean isRequestedSessionIdFromCookie() {
        throw EXCEPTION_NOT_IMPLEMENTED;
    }

    public boolean isRequestedSessionIdFromURL() {
        throw EXCEPTION_NOT_IMPLEMENTED;
    }

    public boolean isRequestedSessionIdFromUrl() {
        throw EXCEPTION_NOT_IMPLEMENTED;
    }

    public boolean isRequestedSessionIdValid() {
        throw EXCEPTION_NOT_IMPLEMENTED;
    }

    public boolean isUserInRole(String role) {
        throw EXCEPTION_NOT_IMPLEMENTED;
    }

    /**
     * Minimal servlet stream over the captured bytes; only the single-byte read is overridden, so
     * bulk reads fall back to the inherited InputStream loop over read(), and -1 marks the end.
     */
    private static class ByteArrayServletStream extends ServletInputStream {

        private ByteArrayInputStream bais;

        ByteArrayServletStream(byte[] buffer) {
            bais = new ByteArrayInputStream(buffer);
        }

        public int read() throws IOException {
            return bais.read();
        }
    }
}
