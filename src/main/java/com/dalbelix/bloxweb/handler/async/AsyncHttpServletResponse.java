/*
 * Collects a servlet response entirely in memory and replays it onto a real response later through
 * copyTo. Status, content type, encoding, locale, cookies and headers are kept in fields, and the
 * body goes into one byte buffer shared by getWriter and getOutputStream, only one of which may be
 * used. Headers are split into three maps by value type, each holding one value per name, so add
 * and set calls behave alike and a later call overwrites an earlier one. getByteArray hands out
 * the body and marks the response committed; buffer control, redirects and URL encoding throw
 * NotImplementedException.
 */
package com.dalbelix.bloxweb.handler.async;

import com.dalbelix.common.logging.Logger;
import com.dalbelix.common.logging.SystemDLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.NotImplementedException;

public class AsyncHttpServletResponse implements HttpServletResponse {
    private final Logger logger = SystemDLogger.getLogger("AsyncHttpServletResponse");
    private static final String EXCEPTION_NOT_IMPLEMENTED = "Method not available in async response";
    /**
     * Only getByteArray sets this flag; writing to the body does not.
     */
    private boolean isCommited = false;
    private boolean usingWriter;
    private boolean usingOutputStream;
    private ByteArrayPrintWriter output = new ByteArrayPrintWriter();
    /**
     * Stored by setContentLength but not read by copyTo, which sets the length from the real byte
     * count of the body instead.
     */
    private int contentLength;
    private String contentType;
    /**
     * Stays 0 until setStatus or sendError sets it; copyTo passes it on unchanged.
     */
    private int status;
    private List<Cookie> cookies = new ArrayList<>();
    private Map<String, Integer> intHeaders = new ConcurrentHashMap<>();
    private Map<String, String> stringHeaders = new ConcurrentHashMap<>();
    private Map<String, Long> dateHeaders = new ConcurrentHashMap<>();
    private String charEncoding;
    private Locale locale;

    /**
     * Replays the captured response onto the given response. Header names in excludeList are
     * skipped in all three header maps, matched exactly and case-sensitively since List.contains
     * uses equals, while status, content type, encoding, locale and cookies are copied regardless
     * of the list. With copyContent the body is written through the target's output stream after
     * its content length is set to the byte count.
     */
    public void copyTo(HttpServletResponse response, List<String> excludeList, boolean copyContent) throws IOException {
        response.setStatus(getStatus());
        response.setContentType(getContentType());
        response.setCharacterEncoding(getCharacterEncoding());
        response.setLocale(getLocale());

        for (Cookie cookie : getCookies()) {
            response.addCookie(cookie);
        }

        for (Map.Entry<String, Integer> intHeader : intHeaders.entrySet()) {
            if (!excludeList.contains(intHeader.getKey())) {
                response.addIntHeader(intHeader.getKey(), intHeader.getValue());
            }
        }

        for (Map.Entry<String, String> stringHeader : stringHeaders.entrySet()) {
            if (!excludeList.contains(stringHeader.getKey())) {
                response.addHeader(stringHeader.getKey(), stringHeader.getValue());
            }
        }

        for (Map.Entry<String, Long> dateHeader : dateHeaders.entrySet()) {
            if (!excludeList.contains(dateHeader.getKey())) {
                response.addDateHeader(dateHeader.getKey(), dateHeader.getValue());
            }
        }

        if (copyContent) {
            // Reading the body here also marks this response committed.
            byte[] content = getByteArray();
            response.setContentLength(content.length);
            OutputStream outputStream = response.getOutputStream();
            outputStream.write(content);
            outputStream.flush();
        }
    }

    public Optional<String> getStringHeader(String header) {
        return Optional.ofNullable(stringHeaders.get(header));
    }

    /**
     * Reading the body marks this response committed. Text still buffered in the writer is flushed
     * first, so it appears here too.
     */
    public byte[] getByteArray() {
        isCommited = true;
        return output.toByteArray();
    }

    public void flushBuffer() throws IOException {
        throw new NotImplementedException(EXCEPTION_NOT_IMPLEMENTED);
    }

    @Override
    public int getBufferSize() {
        throw new NotImplementedException(EXCEPTION_NOT_IMPLEMENTED);
    }

    @Override
    public String getCharacterEncoding() {
        return charEncoding;
    }

    @Override
    public Locale getLocale() {
        return locale;
    }

    @Override
    public ServletOutputStream getOutputStream() throws IOException {
        // Mirrors the servlet rule that a body is written either through the stream or through the
        // writer; the first accessor called sets its flag, and the other then throws
        // IllegalStateException.
        if (usingWriter) {
            throw new IllegalStateException("getWritter already called on this ServletResponse. One should" +
                    "either call the getOutputStream or getWriter, not both.");
        }
        usingOutputStream = true;
        return output.getStream();
    }

    @Override
    public PrintWriter getWriter() throws IOException {
        if (usingOutputStream) {
            throw new IllegalStateException("getWritter already called on this ServletResponse. One should" +
                    "either call the getOutputStream or getWriter, not both.");
        }
        usingWriter = true;
        return output.getWriter();
    }

    @Override
    public boolean isCommitted() {
        return isCommited;
    }

    public void reset() {
        throw new NotImplementedException(EXCEPTION_NOT_IMPLEMENTED);
    }

    public void resetBuffer() {
        throw new NotImplementedException(EXCEPTION_NOT_IMPLEMENTED);
    }

    @Override
    public void setBufferSize(int size) {
        throw new NotImplementedException(EXCEPTION_NOT_IMPLEMENTED);
    }

    @Override
    public void setCharacterEncoding(String result) {
        this.charEncoding = result;
    }

    @Override
    public void setContentLength(int len) {
        this.contentLength = len;
    }

    @Override
    public void setContentType(String type) {
        this.contentType = type;
    }

    @Override
    public String getContentType() {
        return contentType;
    }

    @Override
    public void setLocale(Locale loc) {
        this.locale = loc;
    }

    public void addCookie(Cookie cookie) {
        cookies.add(cookie);
    }

    public List<Cookie> getCookies() {
        return cookies;
    }

    public void addDateHeader(String name, long value) {
        dateHeaders.put(name, value);
    }

    /**
     * Replaces any earlier value under the same name instead of adding a second one, just like
     * setHeader; a name can still appear in more than one of the three maps.
     */
    public void addHeader(String name, String value) {
        stringHeaders.put(name, value);
    }

    public void addIntHeader(String name, int value) {
        intHeaders.put(name, value);
    }

    /**
     * Checks all three maps, so a name set as a date or int header counts too; the lookup is
     * case-sensitive.
     */
    public boolean containsHeader(String name) {
        return intHeaders.containsKey(name) || dateHeaders.containsKey(name) || stringHeaders.containsKey(name);
    }

    public String encodeRedirectURL(String url) {
        throw new NotImplementedException(EXCEPTION_NOT_IMPLEMENTED);
    }

    public String encodeRedirectUrl(String url) {
        throw new NotImplementedException(EXCEPTION_NOT_IMPLEMENTED);
    }

    public String encodeURL(String url) {
        throw new NotImplementedException(EXCEPTION_NOT_IMPLEMENTED);
    }

    public String encodeUrl(String url) {
        throw new NotImplementedException(EXCEPTION_NOT_IMPLEMENTED);
    }

    @Override
    public void sendError(int statusCode) throws IOException {
        sendError(statusCode, null);
    }

    @Override
    public void sendError(int statusCode, String msg) throws IOException {
        setStatus(statusCode);
        logger.warn(String.format("Received HTTP error code: %s with message: %s", statusCode, msg));
    }

    public void sendRedirect(String location) throws IOException {
        throw new NotImplementedException(EXCEPTION_NOT_IMPLEMENTED);
    }

    public void setDateHeader(String name, long value) {
        dateHeaders.put(name, value);
    }

    public void setHeader(String name, String value) {
        stringHeaders.put(name, value);
    }

    public void setIntHeader(String name, int value) {
        intHeaders.put(name, value);
    }

    public int getStatus() {
        return status;
    }

    @Override
    public void setStatus(int sc) {
        this.status = sc;
    }

    /**
     * The status message is dropped; only the code is kept.
     */
    public void setStatus(int sc, String sm) {
        setStatus(sc);
    }

    /**
     * Backs both body accessors with one ByteArrayOutputStream. The PrintWriter buffers text and
     * encodes it with the platform default charset, not the value given to setCharacterEncoding;
     * toByteArray flushes it first so writer output is included.
     */
    private static class ByteArrayPrintWriter {

        private ByteArrayOutputStream baos = new ByteArrayOutputStream();

        private PrintWriter pw = new PrintWriter(baos);

        private ServletOutputStream sos = new ByteArrayServletStream(baos);

        public PrintWriter getWriter() {
            return pw;
        }

        public ServletOutputStream getStream() {
            return sos;
        }

        byte[] toByteArray() {
            pw.flush();
            return baos.toByteArray();
        }
    }

    /**
     * Forwards each byte straight into the shared buffer; bulk writes fall back to the inherited
     * OutputStream loop over write(int).
     */
    private static class ByteArrayServletStream extends ServletOutputStream {

        ByteArrayOutputStream baos;

        ByteArrayServletStream(ByteArrayOutputStream baos) {
            this.baos = baos;
        }

        public void write(int param) throws IOException {
            baos.write(param);
        }
    }
}
