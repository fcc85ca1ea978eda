/*
 * Routes HTTP requests for delimited-file transactions by method and by the path segments after
 * the service prefix. Starting, committing and aborting are handed to DelimTransactionManager,
 * while status queries are answered here. GET reads the transaction list, one transaction, a poll
 * result, a part's status or a part's exported CSV. PUT and DELETE commit or abort, and POST
 * starts, commits or aborts depending on the path. Each branch returns a future of the same
 * response, which completes at once for queries and later for commit, abort and file downloads.
 * init must run before handle, because it sets the service config and prefix that routing and
 * listing use.
 */
package com.dalbelix.bloxweb.delim;

import com.google.common.base.Charsets;
import com.google.common.base.Functions;
import com.google.common.collect.ImmutableSet;
import com.google.common.net.MediaType;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.protobuf.Message;
import com.dalbelix.bloxweb.Handler;
import com.dalbelix.bloxweb.HandlerUtils;
import com.dalbelix.bloxweb.JsonFormatFactory;
import com.dalbelix.bloxweb.URIUtils;
import com.dalbelix.bloxweb.config.Section;
import com.dalbelix.bloxweb.service.ServiceConfig;
import com.dalbelix.bloxweb.txn.Transaction;
import com.dalbelix.bloxweb.txn.TransactionPart;
import com.dalbelix.common.logging.Logger;
import com.dalbelix.common.logging.SystemDLogger;
import com.dalbelix.net.HttpMethod;
import com.dalbelix.net.HttpRequest;
import com.dalbelix.net.InternetMessages;
import com.dalbelix.web.Txn;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.http.HttpException;

public final class DelimTransactionHandler implements Handler {
  private final Logger _logger = SystemDLogger.getLogger("DelimTxnHandler");
  /**
   * Set by init; its prefix is what getResourcePath strips from the request URI before routing.
   */
  private ServiceConfig _service;
  private String _prefix;

  @Override
  public ListenableFuture<HttpServletResponse> handle(
      final HttpServletRequest request, final HttpServletResponse response)
      throws IOException {
    final HttpRequest httpRequest = InternetMessages.wrap(request);
    HttpMethod method = httpRequest.getMethod();
    // Any other method gets a 405 before the path is parsed.
    if (method != HttpMethod.POST && method != HttpMethod.GET
        && method != HttpMethod.PUT && method != HttpMethod.DELETE) {
      throw new HttpException(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
    }

    String[] resourcePath = URIUtils.getResourcePath(
        httpRequest.getRequestURI(), _service.getPrefix());

    try {
      if (method == HttpMethod.GET) {
        if (resourcePath.length == 0) {
          // "all" defaults to false, in which case the list is limited to transactions started
          // under this handler's prefix.
          getTransactionList(HandlerUtils.getResponseMediaType(request),
              response, URIUtils.getBoolean(request.getParameter("all"),
                  false));
        } else if (resourcePath.length == 1) {
          getTransactionInfo(HandlerUtils.getResponseMediaType(request),
              response, ensureTransaction(resourcePath[0]));
        } else if (resourcePath.length == 2
            && "poll".equals(resourcePath[1])) {
          poll(response, ensureTransaction(resourcePath[0]));
        } else if (resourcePath.length == 2) {
          return getPartInfo(HandlerUtils.getResponseMediaType(request),
              request, response,
              ensureTransactionPart(resourcePath[0], resourcePath[1]),
              resourcePath[1]);
        } else if (resourcePath.length == 3 && "response".equals(resourcePath[2])) {
          // A trailing "response" segment forces CSV whatever the Accept header says, so
          // getPartInfo takes its exported-file branch.
          return getPartInfo(MediaType.CSV_UTF_8,
              request, response,
              ensureTransactionPart(resourcePath[0], resourcePath[1]),
              resourcePath[1]);
        } else {
          throw new HttpException(HttpServletResponse.SC_BAD_REQUEST,
              "Unrecognized request");
        }
        // The synchronous GET branches above have already written status and body, so the future
        // is complete at once.
        return Futures.<HttpServletResponse> immediateFuture(response);
      } else if (method == HttpMethod.DELETE) {
        if (resourcePath.length == 0) {
          throw new HttpException(HttpServletResponse.SC_BAD_REQUEST,
              "Unrecognized request");
        }
        // Only the first segment is used as the id; any further segments are ignored for DELETE
        // and PUT.
        return abort(request, response,
            ensureRunningTransaction(resourcePath[0]));
      } else if (method == HttpMethod.PUT) {
        if (resourcePath.length == 0) {
          throw new HttpException(HttpServletResponse.SC_BAD_REQUEST,
              "Unrecognized request");
        }
        return commit(request, response,
            ensureRunningTransaction(resourcePath[0]));
      } else if (resourcePath.length == 0) {
        return start(request, response);
      } else if (resourcePath.length == 1 && "start".equals(resourcePath[0])) {
        return start(request, response);
      } else if (resourcePath.length == 2 && "commit".equals(resourcePath[1])) {
        return commit(request, response,
            ensureRunningTransaction(resourcePath[0]));
      } else if (resourcePath.length == 2 && "abort".equals(resourcePath[1])) {
        return abort(request, response,
            ensureRunningTransaction(resourcePath[0]));
      } else {
        throw new HttpException(HttpServletResponse.SC_BAD_REQUEST,
            "Unrecognized request");
      }
    } catch(NoSuchElementException nse) {
      response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
      HandlerUtils.writeExceptionMessage(response, nse);
      return Futures.<HttpServletResponse> immediateFuture(response);
    }
  }

  /**
   * Rejects a null id with 400; the manager throws NoSuchElementException if the id is not a
   * running, undisposed transaction.
   */
  private DelimTransaction ensureRunningTransaction(String id)
      throws HttpException {
    if (id == null) {
      throw new HttpException(HttpServletResponse.SC_BAD_REQUEST,
          "Invalid transaction id");
    }
    return DelimTransactionManager.getRunningTransaction(id);
  }

  /**
   * Unlike ensureRunningTransaction, this also finds disposed, archived transactions, so status
   * and poll work after commit or abort.
   */
  private Transaction<?> ensureTransaction(String id)
      throws HttpException {
    if (id == null) {
      throw new HttpException(HttpServletResponse.SC_BAD_REQUEST,
          "Invalid transaction id");
    }
    return DelimTransactionManager.getTransaction(id);
  }

  /**
   * Checks that the part exists, so the later lookupPart(partId).get() in getPartInfo cannot fail
   * on an empty Optional.
   */
  private Transaction<?> ensureTransactionPart(String id, String partId)
      throws HttpException {
    if (id == null) {
      throw new HttpException(HttpServletResponse.SC_BAD_REQUEST,
          "Invalid transaction id");
    } else if (partId == null) {
      throw new HttpException(HttpServletResponse.SC_BAD_REQUEST,
          "Invalid transaction part id");
    }
    Transaction<?> transaction =
        DelimTransactionManager.getTransaction(id);
    if (transaction.lookupPart(partId).isPresent()) {
      return transaction;
    } else {
      throw new HttpException(HttpServletResponse.SC_BAD_REQUEST,
          "Transaction has no part with this id: " + partId);
    }
  }

  /**
   * Must run before commit, because it stores on the transaction which parts to produce. Async
   * transactions name them in a JSON PartIdList body, and synchronous ones give a numeric "count"
   * query parameter.
   */
  private void ensurePartIdentification(DelimTransaction transaction,
      HttpServletRequest request) throws HttpException {
    if (transaction.isAsync()) {
      // Get parts from body
      String contentType = request.getHeader("Content-Type");
      // JSON_UTF_8.is(...) is true when the header's parameters are a subset of charset=utf-8. So
      // "application/json" and "application/json; charset=utf-8" pass, while "text/csv" is
      // rejected.
      if (contentType == null ||
          !MediaType.JSON_UTF_8.is(MediaType.parse(contentType))) {
        throw new HttpException(HttpServletResponse.SC_NOT_ACCEPTABLE,
              "Only application/json is supported in the body");
      }
      Txn.PartIdList.Builder partIdList = Txn.PartIdList.newBuilder();
      try {
        JsonFormatFactory.create().merge(request.getInputStream(), partIdList);
      } catch(IOException e) {
        throw new HttpException(HttpServletResponse.SC_BAD_REQUEST,
            "Body should contain a PartIdList", e);
      }
      // Duplicate ids collapse, so ["a", "a", "b"] becomes {a, b}.
      Set<String> setPartIds = ImmutableSet
          .copyOf(partIdList.build().getPartIdList());
      if (setPartIds.isEmpty()) {
        throw new HttpException(HttpServletResponse.SC_BAD_REQUEST,
            "PartIdList must not be empty.");
      }
      transaction.setRequestedPartIds(setPartIds);
    } else {
      // Get count from query parameter
      String strCount = request.getParameter("count");
      if (strCount == null) {
        throw new HttpException(HttpServletResponse.SC_BAD_REQUEST,
            "Missing parameter: " + "count");
      } else {
        // The HttpException for a count below one is not caught by the NumberFormatException
        // handler. So "0" yields "Count must be >= 1" and "abc" yields "Count is not an integer".
        try {
          int count = Integer.parseInt(strCount);
          if (count >= 1) {
            transaction.setCount(count);
          } else {
            throw new HttpException(HttpServletResponse.SC_BAD_REQUEST,
                "Count must be >= 1 : " + strCount);
          }
        } catch(NumberFormatException e) {
          throw new HttpException(HttpServletResponse.SC_BAD_REQUEST,
              "Count is not an integer : " + strCount);
        }
      }
    }
  }

  // Start

  private ListenableFuture<HttpServletResponse> start(
      HttpServletRequest request, HttpServletResponse response) {
    // Defaults to synchronous when "async" is absent.
    boolean isAsync = URIUtils.getBoolean(request.getParameter("async"), false);

    // Rebuild request url to remove the trailing "/start"
    StringBuffer parsedUrl = request.getRequestURL();
    if (request.getRequestURL().toString().endsWith("/start")) {
      parsedUrl.setLength(parsedUrl.length() - 6);
    }

    DelimTransaction transaction = DelimTransactionManager
        .start(isAsync, parsedUrl.toString());

    final String id = transaction.getId();

    // If the client connection drops, the transaction is aborted when it is still running. A
    // NoSuchElementException means it was already committed, aborted or evicted, and is ignored.
    HandlerUtils.addConnectionAbortListener(request, new Runnable() {
      @Override
      public void run() {
        try {
          DelimTransactionManager.abort(
              DelimTransactionManager.getRunningTransaction(id));
        } catch(NoSuchElementException nse) {
          // Transaction is no longer running; nothing to do.
        }
      }
    });

    // 201 with Location tells the client where to address commit, abort and poll requests for the
    // new transaction.
    response.addHeader("Location", transaction.getLocation());
    response.setStatus(HttpServletResponse.SC_CREATED);

    _logger.info("Started transaction with id : " + id);
    return Futures.<HttpServletResponse> immediateFuture(response);
  }

  // Commit

  private ListenableFuture<HttpServletResponse> commit(HttpServletRequest request,
      HttpServletResponse response, DelimTransaction transaction)
      throws HttpException {
    _logger.info("Commit requested for transaction with id : "
        + transaction.getId());

    // Part ids or count must be set before the manager starts the commit that reads them.
    ensurePartIdentification(transaction, request);

    ListenableFuture<HttpServletResponse> result =
        DelimTransactionManager.commit(transaction, _service, request, response);
    // The result is mapped to this response object so all branches of handle yield the same type.
    return Futures.<HttpServletResponse, HttpServletResponse> transform(result,
        Functions.constant(response));
  }

  // Abort

  private ListenableFuture<HttpServletResponse> abort(HttpServletRequest request,
      HttpServletResponse response, DelimTransaction transaction) {
    _logger.info("Abort requested for transaction with id : "
        + transaction.getId());

    // The abort future carries no value; transform replaces its completion with the response.
    ListenableFuture<Void> result =
        DelimTransactionManager.abort(transaction);
    return Futures.<Void, HttpServletResponse> transform(result,
        Functions.constant(response));
  }

  // Transaction Queries

  private void getTransactionList(MediaType mediaType,
      HttpServletResponse response, boolean all) {
    // Unsupported types get 406 before any listing work; the final else below is then unreachable
    // in practice.
    if (!MediaType.JSON_UTF_8.is(mediaType)
        && !MediaType.PLAIN_TEXT_UTF_8.is(mediaType)
        && !MediaType.HTML_UTF_8.is(mediaType)) {
      response.setStatus(HttpServletResponse.SC_NOT_ACCEPTABLE);
    } else {
      _logger.info("Transaction list requested.");
      // The two Optionals are opposites. Without "all", the list is filtered to this prefix and
      // HTML links use each transaction's stored location. With "all", nothing is filtered and
      // links are built as _prefix + "/" + id.
      Optional<String> prefixFilter =
          all ? Optional.<String> empty() : Optional.of(_prefix);
      Optional<String> fullListPrefix =
          all ? Optional.of(_prefix) : Optional.<String> empty();
      // Both running and disposed transactions are requested.
      Txn.TransactionList transactionList = DelimTransactionManager
          .getTransactionListMessage(prefixFilter, true, true).build();

      if (MediaType.JSON_UTF_8.is(mediaType)) {
        writeJsonResponse(response, transactionList, mediaType);
      } else if (MediaType.PLAIN_TEXT_UTF_8.is(mediaType)
          || MediaType.HTML_UTF_8.is(mediaType)) {
        String output = DelimTransactionManager.printTransactionList(mediaType,
            fullListPrefix, transactionList);
        writeTextResponse(response, output, mediaType);
      } else {
        response.setStatus(HttpServletResponse.SC_NOT_ACCEPTABLE);
      }
    }
  }

  private void getTransactionInfo(MediaType mediaType,
      HttpServletResponse response, Transaction<?> transaction) {
    _logger.info(mediaType + " information requested "
        + "for transaction with id : " + transaction.getId());
    if (MediaType.JSON_UTF_8.is(mediaType)) {
      Txn.Transaction transactionMessage = transaction.getStatusMessage();
      writeJsonResponse(response, transactionMessage, mediaType);
    } else if (MediaType.PLAIN_TEXT_UTF_8.is(mediaType)
          || MediaType.HTML_UTF_8.is(mediaType)) {
        // The boolean tells the transaction whether to format its status as HTML or as plain text.
        writeTextResponse(response, transaction.
            getStatusInformation(MediaType.HTML_UTF_8.is(mediaType)),
            mediaType);
    } else {
      response.setStatus(HttpServletResponse.SC_NOT_ACCEPTABLE);
    }
  }

  private ListenableFuture<HttpServletResponse> getPartInfo(MediaType mediaType,
      HttpServletRequest request,
      HttpServletResponse response, Transaction<?> transaction, String partId)
      throws IOException {
    _logger.info(mediaType + " information requested "
        + "for transaction " + transaction.getId() + " and part id " + partId);
    // get() cannot throw here, since ensureTransactionPart already verified the part.
    TransactionPart part = transaction.lookupPart(partId).get();
    // HTML is not handled for parts, so a two-segment request accepting only HTML ends in 406.
    if (MediaType.JSON_UTF_8.is(mediaType)) {
      Txn.Part partMessage = part.getStatusMessage();
      writeJsonResponse(response, partMessage, mediaType);
    } else if (MediaType.PLAIN_TEXT_UTF_8.is(mediaType)) {
      writeTextResponse(response, part.getStatusInformation(), mediaType);
    } else if (MediaType.CSV_UTF_8.is(mediaType)) {
      // The CSV is served once the transaction is disposed and the part recorded an export. If the
      // file has since been deleted the answer is 410, and if not disposed or no export exists it
      // is 400.
      if (transaction.isDisposed() && part.getExportedFile().isPresent()) {
        if (part.getExportedFile().get().exists()) {
          // Whether the body is gzipped depends on the request; the response completes when the
          // file preparation future does.
          ListenableFuture<java.io.File> addHeaderFuture =
              HandlerUtils.prepareResponseFileInBody(
              HandlerUtils.useGzipForResponse(request),
              response, part.getExportedFile().get());
          return Futures.<java.io.File, HttpServletResponse> transform(addHeaderFuture,
              Functions.constant(response));
        } else {
          response.setStatus(HttpServletResponse.SC_GONE);
        }
      } else {
        response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
      }
    } else {
      response.setStatus(HttpServletResponse.SC_NOT_ACCEPTABLE);
    }
    return Futures.<HttpServletResponse> immediateFuture(response);
  }

  private void poll(HttpServletResponse response, Transaction<?> transaction) {
    _logger.info("Poll requested for transaction with id : "
        + transaction.getId() + " with status " + transaction.getStatus());
    // Clients poll until they get 303, whose Location points back at the transaction for its final
    // status.
    if (!transaction.isDisposed()) {
      response.setStatus(HttpServletResponse.SC_OK);
    } else {
      response.addHeader("Location", transaction.getLocation());
      response.setStatus(HttpServletResponse.SC_SEE_OTHER);
    }
  }

  // Output

  private void writeJsonResponse(HttpServletResponse response, Message message,
      MediaType mediaType) {
    String text = JsonFormatFactory.create().printToString(message);
    writeTextResponse(response, text, mediaType);
  }

  private void writeTextResponse(HttpServletResponse response, String output,
      MediaType mediaType) {
    // Content type must be set before the output stream is obtained. The writer is flushed so the
    // buffered text reaches the servlet stream.
    try {
      response.setContentType(mediaType.toString());
      OutputStreamWriter writer =
          new OutputStreamWriter(response.getOutputStream(), Charsets.UTF_8);
      writer.write(output);
      writer.flush();
    } catch (IOException e) {
      // Write failures are ignored
    }
  }

  @Override
  public void description(StringBuilder sb) {
    sb.append("<li>TDX transaction service handler</li>");
  }

  @Override
  public void stop() {
  }

  @Override
  public void init(Section params, ServiceConfig service) {
    _service = service;
    _prefix = _service.getPrefix().replaceFirst("/\\*", "");
  }
}
