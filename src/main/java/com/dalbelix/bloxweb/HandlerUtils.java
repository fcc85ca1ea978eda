package com.dalbelix.bloxweb;

import com.google.common.base.Charsets;
import com.google.common.base.Function;
import com.google.common.net.MediaType;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.dalbelix.bloxweb.util.IOUtils;
import com.dalbelix.common.logging.Logger;
import com.dalbelix.concurrent.MoreFutures;
import com.dalbelix.connect.ConnectBlox;
import com.dalbelix.net.AcceptHeaderUtils;
import com.dalbelix.net.InternetMessage;
import com.dalbelix.s3lib.CloudStoreClient;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CancellationException;
import java.util.zip.GZIPInputStream;

import javax.servlet.ServletRequest;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.http.HttpException;
import org.eclipse.jetty.io.AsyncEndPoint;
import org.eclipse.jetty.server.AsyncHttpConnection;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;

/**
 * Utility methods for Handler implementations.
 *
 */
public class HandlerUtils
{
  public static String EXPORT_TMP_FILE = "lb-web-server-export";
  public static String IMPORT_TMP_FILE = "lb-web-server-import";
  public static String ERROR_TMP_FILE = "lb-web-server-import-errors";
  public static final String ASYNC_REQUEST_TMP_FILE = "lb-web-server-async-request";
  public static final String ASYNC_RESPONSE_TMP_FILE = "lb-web-server-async-response";

  /**
   * Deletes the temporary files created by the file import/export
   * functionality from the specified directory.
   *
   * @param logDir the directory where temporary files are stored
   */
  public static void cleanupTemporaryFiles(File logDir)
  {
    String[] prefixes =
    {
      IMPORT_TMP_FILE,
      EXPORT_TMP_FILE,
      ASYNC_REQUEST_TMP_FILE,
      ASYNC_RESPONSE_TMP_FILE
    };

    if(logDir.isDirectory()){
      for(File file : logDir.listFiles()){
        String name = file.getName();

        for(String prefix : prefixes){
          if(name.startsWith(prefix)){
            try{
              file.delete();
            }catch (Exception e){}

            break;
          }
        }
      }
    }
  }

  public static boolean useGzipForResponse(HttpServletRequest request) {
    return checkGzip(request.getHeader("accept-encoding"));
  }

  public static boolean useGzipForResponse(InternetMessage request) {
    return checkGzip(request.getHeaderValue("accept-encoding"));
  }

  public static boolean useGzipForRequest(HttpServletRequest request) {
    return checkGzip(request.getHeader("content-encoding"));
  }

  public static boolean useGzipForRequest(InternetMessage request) {
    return checkGzip(request.getHeaderValue("content-encoding"));
  }

  private static boolean checkGzip(String headerValue) {
    return headerValue != null && headerValue.indexOf("gzip") >= 0;
  }

  public static String getUserName(HttpServletRequest request) {
    Object usernameAttribute =
      request.getAttribute("x-dalbelix-username");
    if(usernameAttribute != null) {
      return (String)usernameAttribute;
    }

    String usernameHeader =
      request.getHeader("x-dalbelix-username");
    if(usernameHeader != null) {
      return usernameHeader;
    }

    return null;
  }

  public static void populateHeaderMap(HttpServletRequest request, Map<String, String> headers) {
    Cookie[] cookies = request.getCookies();

    if (cookies != null) {
      for (Cookie cookie : cookies) {
        headers.put(cookie.getName(), cookie.getValue());
      }
    }

    Enumeration en = request.getHeaderNames();
    while (en.hasMoreElements()) {
      String headerName = (String) en.nextElement();

      StringBuilder value = new StringBuilder();

      Enumeration en2 = request.getHeaders(headerName);
      while (en2.hasMoreElements()) {
        value.append(((String) en2.nextElement()).trim());

        if (en2.hasMoreElements()) {
          value.append(',');
        }
      }

      headers.put(headerName.toLowerCase(Locale.ENGLISH), value.toString());
    }
  }

  @Deprecated
  public static boolean getBoolean(
    final String str,
    final boolean defaultValue)
  {
    return URIUtils.getBoolean(str, defaultValue);
  }

  @Deprecated
  public static boolean getBooleanDefaultTrue(final String str)
  {
    return URIUtils.getBooleanDefaultTrue(str);
  }

  @Deprecated
  public static boolean getBooleanDefaultFalse(final String str)
  {
    return URIUtils.getBooleanDefaultFalse(str);
  }

  @Deprecated
  public static Optional<Boolean> getBoolean(final String str)
  {
    return URIUtils.getBoolean(str);
  }

  @Deprecated
  public static void logMessage(final Log log,
      String title,
      InputStream message)
    throws IOException
  {
    synchronized(log) {
      logHeader(log, title);
      log.append(message);
      logFooter(log, title);
    }
  }

  @Deprecated
  public static void logMessage(final Log log,
      String title,
      String message)
  {
    synchronized(log) {
      logHeader(log, title);
      log.append(message);
      logFooter(log, title);
    }
  }

  @Deprecated
  public static void logHeader(final Log log, String title)
  {
    final int width = 110;
    final int titlePadding = (width - title.length()) / 2;
    final int bottomPadding = width - titlePadding - title.length();
    log.append('/');
    for(int i = 0; i < titlePadding; i++)
      log.append('-');
    log.append(' ');
    log.append(title);
    log.append(' ');
    for(int i = 0; i < bottomPadding; i++)
      log.append('-');
    log.append('\\');
    log.append('\n');
  }

  @Deprecated
  public static void logFooter(final Log log, String title)
  {
    final int width = 110;
    final int titlePadding = (width - title.length()) / 2;
    final int bottomPadding = width - titlePadding - title.length();
    log.append('\\');
    for(int i = 0; i < titlePadding; i++)
      log.append('-');
    log.append(' ');
    log.append(title);
    log.append(' ');
    for(int i = 0; i < bottomPadding; i++)
      log.append('-');
    log.append('/');
    log.append('\n');
  }

  public static void logDatabaseLog(
      final ConnectBlox.Response blxResponse,
      final Logger serverLog) throws IOException
  {
    if(blxResponse.hasCompressedLog())
    {
      try (InputStream log = new GZIPInputStream(blxResponse.getCompressedLog().newInput()))
      {
        logMessage(serverLog, "database log", log);
      }
    }
  }

  public static void logMessage(final Logger log,
      String title,
      InputStream message)
    throws IOException
  {
    LogUtils.logMessage(log, title, message);
  }

  public static void logMessage(final Logger log,
      String title,
      String message)
  {
    LogUtils.logMessage(log, title, message);
  }

  public static void logHeader(String title, StringBuilder log)
  {
    LogUtils.logHeader(title, log);
  }

  public static void logFooter(String title, StringBuilder log)
  {
    LogUtils.logFooter(title, log);
  }

  //callers of this method must handle an IOException thrown later, when
  //waiting for the future to finish.
  public static ListenableFuture<File> getRequestFileFromBody(
    InternetMessage request, File serverTempDir) throws IOException
  {
    File tempFile =
      IOUtils.createTempFile(IMPORT_TMP_FILE, ".csv", serverTempDir);

    boolean gzipped = useGzipForRequest(request);

    return IOUtils.readFrom(request.getInputStream(), tempFile, gzipped);
  }

  public static ListenableFuture<File> getRequestFileFromURI(
    InternetMessage request, CloudStoreClient s3, URI uri,
    File tempDir) throws IOException
  {
    File tempFile = IOUtils.createTempFile(
      IMPORT_TMP_FILE, ".csv", tempDir);
    boolean gzipped = useGzipForRequest(request);

    try {
      return IOUtils.download(s3, uri, tempFile, gzipped);
    }
    catch(Exception e){
      return Futures.immediateFailedFuture(e);
    }
  }

  public static ListenableFuture<File> prepareResponseFileInBody(
    InternetMessage clientRequest, HttpServletResponse response,
    File responseFile) throws IOException
  {
    return prepareResponseFileInBody(
      useGzipForResponse(clientRequest), response, responseFile);
  }

  public static ListenableFuture<File> prepareResponseFileInBody(
    boolean gzipped, HttpServletResponse response, File responseFile)
    throws IOException
  {
    if (gzipped) {
      response.addHeader("Content-Encoding", "gzip");
    }

    response.setContentType("text/csv");

    return IOUtils.writeInto(responseFile, response.getOutputStream(), gzipped);
  }

  public static ListenableFuture<File> prepareResponseFileInURI(
    InternetMessage clientRequest,
    HttpServletResponse response,
    File responseFile,
    CloudStoreClient s3,
    URI uri) throws IOException
  {
    return prepareResponseFileInURI(
      useGzipForResponse(clientRequest),
      clientRequest.getHeaderValue("x-blox-response-content-enckey"),
      response, responseFile, s3, uri);
  }

  public static ListenableFuture<File> prepareResponseFileInURI(
    boolean gzipped,
    String encryptionKey,
    HttpServletResponse response,
    File responseFile,
    CloudStoreClient s3,
    URI uri) throws IOException
  {
    return Futures.transform(
      IOUtils.upload(s3, uri, encryptionKey, responseFile, gzipped),
      new Function<File, File> () {
        public File apply(File responseFile) {
          response.setContentType("text/csv");
          response.addHeader("x-blox-content-uri", uri.toString());
          return responseFile;
        }
      });
  }

  public static File getLocalFileExport(InternetMessage clientRequest)
  {
    String uriStr = clientRequest.getHeaderValue("x-blox-response-content-uri");
    if (uriStr == null)
    {
      return null;
    }

    URI uri;
    try
    {
      uri = new URI(uriStr);
    }
    catch (URISyntaxException e)
    {
      throw new RuntimeException("Response URI not valid: " + uriStr);
    }

    if (!"file".equals(uri.getScheme()))
    {
      return null;
    }

    if (useGzipForResponse(clientRequest))
    {
      return null;
    }

    return new File(uri).getAbsoluteFile();
  }

  public static File getFileFromUri(String uriStr)
    throws URISyntaxException
  {
    if(uriStr == null)
    {
      throw new URISyntaxException("null", "Invalid file Uri: null.");
    }

    URI uri = new URI(uriStr);
    if (!"file".equals(uri.getScheme())) {
      throw new URISyntaxException(uriStr, "Uri is not of file scheme.");
    }
    return new File(uri).getAbsoluteFile();
  }

  public static URI parseStorageServiceURI(String storageServiceURIStr) {
    try {
      return new URI(storageServiceURIStr);
    } catch(URISyntaxException e) {
      throw new RuntimeException(
        "Storage service URI is not valid: " + storageServiceURIStr);
    }
  }

  public static void writeExceptionDetails(HttpServletResponse response,
      Throwable throwable) throws IOException
  {
    response.setContentType("text/plain");
    OutputStreamWriter writer = new OutputStreamWriter(
        response.getOutputStream(), Charsets.UTF_8);
    throwable.printStackTrace(new PrintWriter(writer));
    writer.flush();
  }

  public static void writeExceptionMessage(HttpServletResponse response,
      Throwable throwable) throws IOException
  {
    writeMessage(response, throwable.getMessage(), "text/plain");
  }

  public static void writeMessage(HttpServletResponse response, String message)
      throws IOException
  {
    writeMessage(response, message, "text/plain");
  }

  public static void writeMessage(HttpServletResponse response, String message, String mediaType)
  throws IOException
  {
  response.setContentType(mediaType);
  response.getWriter().write(message);
  response.getWriter().flush();
  }

  private static void sendErrorMessage(Logger log, Throwable throwable, HttpServletResponse response, boolean isStatusOk) {
    try {
      StringBuilder msg = new StringBuilder();
      msg.append("Failure from exchange callback:");
      msg.append(throwable.toString());

      //Dump the stack only if there isn't an error status
      //already set by third party or HttpException.
      if (isStatusOk) {
        StringWriter sw = new StringWriter();
        throwable.printStackTrace(new PrintWriter(sw));
        msg.append("\n");
        msg.append(sw.toString());
      }
      response.getOutputStream().write(msg.toString().getBytes());
    } catch (IOException e) {
      log.warn("Could not send error message:", throwable);
    }
  }

  public static void writeResponseErrorMessage(HttpServletResponse response,
                                               HttpException throwable, boolean logError)
      throws IOException {
    ErrorReport.Response.Builder builder = ErrorReport.Response.newBuilder();
    builder.setErrorCode(Integer.toString(throwable.getStatus()));

    if (logError && null != throwable.getReason()) {
      builder.setError(throwable.getReason());
    }

    response.setContentType("application/json");
    response.getOutputStream().write(JsonFormatFactory
        .create().printToString(builder.build()).getBytes());
    response.setStatus(throwable.getStatus());
  }

  public static MediaType getResponseMediaType(HttpServletRequest request) {
    return AcceptHeaderUtils.computeBestMatch(
        request,
        new String[] {
          "application/json",
          "text/csv",
          "text/plain",
          "text/html",
          "application/octet-stream"
        });
  }

  /**
   * Adds a callback that always completes the exchange when the
   * future finishes. If the future failed with an HttpException, its
   * status code will be used to set the response code, and on a
   * development server the error message is written to the output stream.
   *
   * @param log  the log used to report messages
   * @param exchange  the exchange to complete when the future is done
   * @param httpServletResponse servlet response to set errors into
   * @param future the future that will hold the value
   * @param isDevServer flag indicating whether it is used for development
   */
  public static <V> void addExchangeCallback(
    final Logger log,
    final Exchange exchange,
    final HttpServletResponse httpServletResponse,
    final ListenableFuture<V> future,
    final boolean isDevServer)
  {
    MoreFutures.compose(future, new FutureCallback<V>() {
        public void onSuccess(V value)
        {
          exchange.complete();
        }

        public void onFailure(Throwable throwable)
        {
          if(throwable instanceof HttpException)
          {
            final HttpException httpException = (HttpException) throwable;
            if (isDevServer) {
              sendErrorMessage(log, throwable, httpServletResponse, false);
            }
            httpServletResponse.setStatus(httpException.getStatus());
            log.warn("Failure from exchange callback:", throwable);
          }
          else if(throwable instanceof CancellationException)
          {
            httpServletResponse.setStatus(499);  //nginx-specific error code
            log.warn("Client closed connection during request handling: "
              + exchange.getRequest().getPathInfo());
          }
          else
          {
            int status = (httpServletResponse instanceof Response)
              ? ((Response)httpServletResponse).getStatus()
              : HttpServletResponse.SC_OK;            // default status code

            if (status == HttpServletResponse.SC_OK) {
              if (isDevServer) {
                sendErrorMessage(log, throwable, httpServletResponse, true);
              }
              httpServletResponse.setStatus(
                  HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
              log.warn("Failure from exchange callback:", throwable);
            }
          }
          exchange.complete();
        }
      });
  }

  /**
   * Register a listener inside the underlying request listener to get called back if the client
   * aborts the connection while the request is being processed.
   *
   * @param request the jetty request to use
   * @param future future object to abort in case we lose our IO connection
   */
  public static void addConnectionAbortListener(Request request, final ListenableFuture<?> future)
  {
    addConnectionAbortListener(
      request,
      new Runnable() {
        @Override
        public void run() {
          if (!future.isDone()) {
            future.cancel(GlobalConfig.getTcpAbortOnDisconnect());
          }
        }
      });
  }

  /**
   * Register a listener inside the underlying request listener to get called back if the client
   * aborts the connection while the request is being processed.
   *
   * @param request the jetty request to use
   * @param onDisconnect runnable object to execute in case we lose our IO connection
   */
  public static void addConnectionAbortListener(Request request, final Runnable onDisconnect)
  {
    if(request.getConnection() instanceof AsyncHttpConnection)
    {
      // Jetty 7.6 offers no disconnect listener (AsyncEndPoint.DisconnectListener); a client
      // disconnect is not detected, so onDisconnect never runs.
    }
  }

  /**
   * Register a listener inside the underlying request listener to get called back if the client
   * aborts the connection while the request is being processed.
   *
   * @param request the servlet request to use
   * @param future future object to abort in case we lose our IO connection
   */
  public static void addConnectionAbortListener(HttpServletRequest request, ListenableFuture<?> future)
  {
    ServletRequest unwrapped = unwrap(request);
    if(unwrapped instanceof Request)
    {
      addConnectionAbortListener((Request)unwrapped, future);
    }
  }

  /**
   * Register a listener inside the underlying request listener to get called back if the client
   * aborts the connection while the request is being processed.
   *
   * @param request servlet request to use
   * @param onDisconnect runnable object to execute in case we lose our IO connection
   */
  public static void addConnectionAbortListener(HttpServletRequest request,
      final Runnable onDisconnect)
  {
    ServletRequest unwrapped = unwrap(request);
    if(unwrapped instanceof Request)
    {
      addConnectionAbortListener((Request)unwrapped, onDisconnect);
    }
  }

  /**
   * Unwraps one level of request wrapping, if any.
   */
  public static ServletRequest unwrap(HttpServletRequest request)
  {
    return request instanceof HttpServletRequestWrapper
      ? ((HttpServletRequestWrapper)request).getRequest()
      : request;
  }

  /**
   * Creates a temporary file with the ".csv" suffix.  It is the responsibility
   * of the caller to delete the file when it is no longer necessary.
   *
   * @param request the request whose accept-encoding decides whether the file is gzipped
   * @param prefix prefix the file name with this string
   * @param serverTempDir temporary directory
   * @return temporary file
   */
  public static File createTempFile(InternetMessage request, String prefix, File serverTempDir)
  {
    return IOUtils.createTempFile(useGzipForResponse(request), prefix, ".csv", serverTempDir);
  }

  @Deprecated
  public static File createTempFile(
      String prefix,
      String suffix,
      File parentDir)
  {
    return IOUtils.createTempFile(prefix, suffix, parentDir);
  }

  @Deprecated
  public static ListenableFuture<File> download(
      CloudStoreClient s3, URI blobURI, File output, boolean gzipped)
    throws IOException
  {
    return IOUtils.download(s3, blobURI, output, gzipped);
  }

  @Deprecated
  public static ListenableFuture<File> upload(
      CloudStoreClient s3, URI blobURI, String encryptionKey,
      File output, boolean gzipped)
    throws IOException
  {
    return IOUtils.upload(s3, blobURI, encryptionKey, output, gzipped);
  }

  @Deprecated
  public static ListenableFuture<File> gunzip(
      ListenableFuture<File> futureFile, final File inputFile, boolean gzipped)
  {
    return IOUtils.gunzip(futureFile, inputFile, gzipped);
  }

  @Deprecated
  public static ListenableFuture<File> readFrom(
      InputStream inputStream, File targetFile, boolean gzipped)
    throws IOException
  {
    return IOUtils.readFrom(inputStream, targetFile, gzipped);
  }

  /**
   * Writes the content of the given file into the output stream.
   *
   * @param target the file whose content is written
   * @param output the output stream to write content to
   * @param gzipped true if output is a GZIP stream
   */
  @Deprecated
  public static ListenableFuture<File> writeIntoAndClose(
      File target,
      OutputStream output,
      boolean gzipped) throws IOException
  {
    return IOUtils.writeIntoAndClose(target, output, gzipped);
  }

  @Deprecated
  public static ListenableFuture<File> writeInto(File srcFile, OutputStream output, boolean gzipped)
      throws IOException
  {
    return IOUtils.writeInto(srcFile, output, gzipped);
  }
}
