/*
 * Drives one part of a delimited-file transaction: it turns an HTTP request into generated import
 * or export logic, runs it through the transaction, and writes the outcome back to the client or
 * to a storage URI. The constructor reads request headers, picks the local export and error files,
 * fills a shared logic-generator builder and, for imports, starts fetching the input file as a
 * future. append() waits on the file binding and queues workspace, logic and after-fixpoint
 * commands into the transaction work. finish() reads the error flag from the result, runs the
 * response task, then removes temporary files. ImportCallback and WriteResponseTask update the
 * same status fields.
 */
package com.dalbelix.bloxweb.delim;

import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.google.common.base.Functions;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.UncheckedExecutionException;
import com.google.protobuf.TextFormat;
import com.dalbelix.bloxweb.ConnectBloxUtils;
import com.dalbelix.bloxweb.GlobalConfig;
import com.dalbelix.bloxweb.HandlerUtils;
import com.dalbelix.bloxweb.HttpControl;
import com.dalbelix.bloxweb.HttpControlUtils;
import com.dalbelix.bloxweb.delim.logic.ExportLogicGenerator;
import com.dalbelix.bloxweb.delim.logic.ImportLogicGenerator;
import com.dalbelix.bloxweb.delim.logic.LogicGeneratorRequest;
import com.dalbelix.bloxweb.service.ServiceConfig;
import com.dalbelix.bloxweb.txn.TransactionPart;
import com.dalbelix.bloxweb.util.IOUtils;
import com.dalbelix.common.Tuple2;
import com.dalbelix.common.logging.Logger;
import com.dalbelix.common.logging.SystemDLogger;
import com.dalbelix.connect.BloxCommand;
import com.dalbelix.connect.ConnectBlox;
import com.dalbelix.net.HttpRequest;
import com.dalbelix.s3lib.CloudStoreClient;
import com.dalbelix.web.Txn;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.Iterator;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.zip.ZipException;

import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.http.HttpException;

public class FileTransferRequest extends TransactionPart {
  private final Logger _logger = SystemDLogger.getLogger("TDX");
  private final DelimTransaction _transaction;
  private final DelimitedFileHandlerImpl _handler;
  private final ServiceConfig _config;
  private final ListenableFuture<FileBinding> _fileBinding;
  /**
   * Empty for async transactions, so WriteResponseTask and the error paths write to a servlet
   * response only in synchronous mode.
   */
  private final Optional<HttpServletResponse> _response;
  private final Optional<HttpControl.Request> _workspaceReq;
  // null if _transaction.isExport()
  private final ListenableFuture<File> _importFile;
  private final ListenableFutureTask<HttpServletResponse> _writeResponse;
  /**
   * Target of an export, either a caller-supplied local path or a fresh temp file; empty for
   * imports.
   */
  private Optional<File> _exportFile;
  /**
   * Starts true, becomes false for async parts without a response URI, and becomes false whenever
   * a pre-exported local path is used; finish() deletes the export and error files only while it
   * is true.
   */
  private boolean _deleteExportFile = true;
  /**
   * -1 means no override; WriteResponseTask replaces its computed status with this only when it is
   * positive.
   */
  private int _overridenResponseStatus = -1;
  private String _errorMessage = null;
  private final Optional<File> _errorRecordsFile;

  /**
   * Tri-state from the request: empty means report errors only if some occurred, present means
   * always or never report.
   */
  private final Optional<Boolean> _shouldReportErrors;
  private final boolean _shouldAbortOnError;

  private final boolean _useGZIPForResponse;
  private final Optional<String> _encKey;

  /**
   * One mutable builder shared by the constructor and generateLogic(); the binding and data file
   * are added to it just before generation.
   */
  private final LogicGeneratorRequest.Builder _generatorBuilder = 
    new LogicGeneratorRequest.Builder();

  FileTransferRequest(
      DelimTransaction transaction,
      DelimitedFileHandlerImpl handler,
      ListenableFuture<FileBinding> fileBinding,
      HttpRequest req,
      HttpServletResponse resp,
      int order) throws IOException {
    super(transaction, UUID.randomUUID().toString(), order);
    _requestURI = req.getRequestURI();
    _fullRequestURI = req.getFullRequestURI();

    _transaction = transaction;
    _handler = handler;
    _config = handler.getServiceConfig();
    _fileBinding = fileBinding;
    _contentURI = Optional.ofNullable(
      req.getHeaderValue("x-blox-content-uri"));
    String uriValue = req.getHeaderValue("x-blox-response-content-uri");
    _responseContentURI = (uriValue == null) ? Optional.empty() : 
      Optional.ofNullable(
        HandlerUtils.parseStorageServiceURI(uriValue));
    // Must be set before computeErrorRecordsFile() runs below, because shouldGenerateErrorFile()
    // reads it.
    _shouldReportErrors = handler.shouldReportErrors(req);
    _shouldAbortOnError = handler.shouldAbortOnError(req);
    // Async parts never write to the servlet response here; the client gets a Location header
    // instead and fetches the outcome later.
    if (_transaction.isAsync()) {
      _deleteExportFile = _responseContentURI.isPresent() ? true : false;
      _response = Optional.empty();
    } else {
      _response = Optional.ofNullable(resp);
    }
    // These run after the async branch on purpose, so a caller-supplied local file can still force
    // _deleteExportFile to false.
    _errorRecordsFile = computeErrorRecordsFile(req);
    _exportFile = computeExportFile(req);

    _generatorBuilder.env = handler._env;
    _generatorBuilder.method = req.getMethod();
    // Dashes are stripped from the random UUID, so transaction id 7 yields a name like "tdx7_"
    // followed by 32 hex digits; the error-flag predicate is derived from this name.
    _generatorBuilder.blockName = 
      ("tdx" + _transaction.getId() + "_" + UUID.randomUUID()).replaceAll("-", "");
    _generatorBuilder.abortOnError = handler.shouldAbortOnError(req);
    _generatorBuilder.errorFile = _errorRecordsFile;
    _generatorBuilder.fileMode = handler.getFileMode(req);
    _generatorBuilder.ignoreIDBOnImport = handler.getIgnoreIDBOnImport(req);
    _generatorBuilder.logger = Optional.ofNullable(_logger);
    _generatorBuilder.denseExport = handler.isDenseExport(req);

    // Exports need no input file, so they are ready at once; imports stay in their initial status
    // until ImportCallback marks them READY.
    if (_transaction.isExport()) {
      _importFile = null;
      _status = Txn.Part.Status.READY;
    } else {
      // handle import
      if (!_contentURI.isPresent()) {
        try {
          _importFile = 
            HandlerUtils.getRequestFileFromBody(
                req, handler.getTmpDirectory());
        } catch (ZipException ze) {
          // A malformed compressed body is reported to the client as 400 rather than as a server
          // error.
          throw new HttpException(HttpServletResponse.SC_BAD_REQUEST, ze.getMessage(), ze);
        }
      } else {
        URI uri = HandlerUtils.parseStorageServiceURI(_contentURI.get());
        
        CloudStoreClient csClient = null;
        String scheme = uri.getScheme();
        // Local "file" URIs are read with a null store client; any other scheme resolves a client
        // from the service context.
        if (!"file".equals(scheme)) {
          csClient =
              handler
                  .getServiceConfig()
                  .getContext()
                  .getCSClientFromScheme(scheme);
        }

        _importFile = HandlerUtils.getRequestFileFromURI(req,
                                                         csClient,
                                                         uri,
                                                         handler.getTmpDirectory());
      }

      if (_transaction.isImport()) {
        // The callback flips the part to READY when the download succeeds, or records a failure
        // status when it fails.
        Futures.addCallback(_importFile, new ImportCallback());
      }
    }

    _workspaceReq =
      Optional.ofNullable(HttpControlUtils.createRequest(handler.getServiceConfig(), req, req));

    // Created here but run only from finish(), so the synchronous response future returned by
    // getResponseFuture() completes after the transaction ends.
    _writeResponse = ListenableFutureTask.create(new WriteResponseTask());

    _useGZIPForResponse = HandlerUtils.useGzipForResponse(req);
    _encKey = Optional.ofNullable(req.getHeaderValue("x-blox-response-content-enckey"));
  }

  @Override
  public void clean() {
    // Files written to a response URI are kept, since the client reads them from there.
    super.clean();

    if(!_responseContentURI.isPresent())
    {
      deleteExportedFiles();
    }
  }

  /**
   * Marks the part removed and stops any pending input download before deleting local output
   * files.
   */
  void discard() {
    _status = Txn.Part.Status.REMOVED;

    if(_importFile != null)
    {
      _importFile.cancel(true);
    }

    clean();
  }

  /**
   * With no explicit setting, errors are returned only if the import flagged bad rows or an error
   * message was set. An explicit true always returns them and an explicit false never does.
   */
  final boolean shouldReturnErrors() {
    return ((!_shouldReportErrors.isPresent() &&
             (_containsErrors.orElse(false) || _errorMessage != null)) ||
            _shouldReportErrors.orElse(false));
  }

  /**
   * An error file is produced unless the request explicitly disabled error reporting.
   */
  final boolean shouldGenerateErrorFile() {
    return (!_shouldReportErrors.isPresent() || 
            _shouldReportErrors.get());
  }

  /**
   * Only import parts get an error file. A caller-supplied local path is used as-is and marked not
   * to be deleted; otherwise a temp file is created in the handler's temp directory.
   */
  final Optional<File> computeErrorRecordsFile(HttpRequest req) {
    Optional<File> ret = Optional.empty();

    if (_transaction.isImport() && shouldGenerateErrorFile()) {
      ret = Optional.ofNullable(
          HandlerUtils.getLocalFileExport(req));
      if (ret.isPresent()) {
        // don't delete pre-exported error files
        _deleteExportFile = false;
      } else {
        ret = Optional.ofNullable(
            HandlerUtils.createTempFile(
              req, HandlerUtils.ERROR_TMP_FILE, 
              _handler.getTmpDirectory()));
      }
    }
    return ret;
  }

  private Optional<File> computeExportFile(HttpRequest req) {
    Optional<File> ret = Optional.empty();

    if (_transaction.isExport()) {
      ret = Optional.ofNullable(
          HandlerUtils.getLocalFileExport(req));
      if (ret.isPresent()) {
        // don't delete pre-exported files
        _deleteExportFile = false;
      } else {
        ret = Optional.ofNullable(HandlerUtils.createTempFile(
              req, HandlerUtils.EXPORT_TMP_FILE, _handler.getTmpDirectory()));
      }
    }
    return ret;
  }

  /**
   * For imports this blocks until the download finishes and rethrows a download failure unchecked
   * with its original cause.
   */
  private File computeRequestFile() {
    if(_transaction.isExport()) {
      return _exportFile.get();
    } else {
      try {
        return _importFile.get();
      } catch(ExecutionException exc) {
        throw new UncheckedExecutionException(exc.getCause());
      } catch(InterruptedException exc) {
        throw new RuntimeException(exc);
      }
    }
  }

  final boolean isImportDone() {
    return _importFile == null || _importFile.isDone();
  }

  final int getResponseStatus() {
    return _responseStatus;
  }

  /**
   * A non-null message makes writeResponse() send this message in place of the error file.
   */
  protected void overrideResponseStatus(int responseStatus, String message) {
    _overridenResponseStatus = responseStatus;
    _errorMessage = message;
  }

  protected void overrideResponseStatus(int responseStatus)
  {
    _overridenResponseStatus = responseStatus;
    _errorMessage = null;
  }

  /**
   * Reports the path only once the download has finished; a failed or unfinished download yields
   * empty and any failure is just logged.
   */
  protected Optional<String> getImportFilePath()
  {
    if (_importFile.isDone()) {
      try {
        return Optional.of(_importFile.get().getAbsolutePath());
      } catch(InterruptedException exc) {
        _logger.warn(exc);
      } catch(ExecutionException exc) {
        _logger.warn(exc);
      }
    }

    return Optional.empty();
  }

  /**
   * Used in log messages: exports describe the response URI, imports the content URI header, and
   * null when neither applies.
   */
  final String getFileDescription() {
    if (_transaction.isExport()) {
      if (_responseContentURI.isPresent()) {
        return _responseContentURI.get().toString();
      } else {
        return null;
      }
    } else {
      return _contentURI.orElse(null);
    }
  }

  final String getRequestURI() {
    return _requestURI;
  }

  final int getOrder() {
    return _order;
  }

  /**
   * For imports the returned future completes with this part once the input file is ready, and
   * fails if the download fails.
   */
  ListenableFuture<FileTransferRequest> prepareForTransaction() {
    if (_transaction.isExport()) {
      return Futures.<FileTransferRequest>
        immediateFuture(this);
    } else {
      return Futures.transform(
          _importFile, 
          Functions.<FileTransferRequest>constant(this));
    }
  }

  final ListenableFutureTask<HttpServletResponse> getWriteResponse() {
    return _writeResponse;
  }

  /**
   * Async exports and content-URI imports answer 202 at once. Body imports answer 201 only after
   * the uploaded body is stored. Synchronous parts wait for the response task that finish() runs.
   */
  final ListenableFuture<HttpServletResponse>
  getResponseFuture(HttpServletResponse resp) {
    if (_transaction.isAsync()) {
      // async version
      resp.addHeader("Location", getLocation());
      if (_transaction.isExport()) {
        // Export:
        // Location header just added
        resp.setStatus(HttpServletResponse.SC_ACCEPTED);
        return Futures.<HttpServletResponse>immediateFuture(resp);
      } else if (_contentURI.isPresent()) {
        // Import
        // content-uri:
        // Location header just added
        resp.setStatus(HttpServletResponse.SC_ACCEPTED);
        return Futures.<HttpServletResponse>immediateFuture(resp);
      } else {
        // Import
        // request body:
        // status of code 201
        // Location header just added
        resp.setStatus(HttpServletResponse.SC_CREATED);
        return Futures.transform(_importFile, Functions.<HttpServletResponse>constant(resp));
      }
    } else {
      return _writeResponse;
    }
  }

  /**
   * Called after the transaction ends; an absent response means the transaction produced no
   * result.
   */
  void finish(Optional<ConnectBlox.Response> resp, boolean interruptIfRunning) {
    if (_transaction.isImport() && resp.isPresent()) {
      // Starts at false and is set to true only if the error-flag query returns exactly one true
      // value.
      _containsErrors = Optional.of(Boolean.FALSE);

      String errFlagPred = getErrorFlagPredicate();

      // Matches the after-fixpoint query that append() registered for this part's error-flag
      // predicate and stops at the first match.
      for (BloxCommand.CommandResponse cmdResp :
           resp.get().getTransaction().getCommandAfterFixpointList()) {

        if (cmdResp.hasQueryPredicate() &&
            errFlagPred.equals(cmdResp.getQueryPredicate().getRelation().getName())) {
          BloxCommand.BoolColumn col = cmdResp.getQueryPredicate().
            getRelation().getColumn(0).getBoolColumn();

          if (col.getValuesCount() == 1 && col.getValues(0)) {
            _containsErrors = Optional.of(Boolean.TRUE);
          }
          break;
        }
      }
    } else if (_transaction.isImport() && !resp.isPresent() && _shouldAbortOnError) {
      _containsErrors = Optional.of(Boolean.TRUE);
    }

    // should always run
    _writeResponse.run();

    if(_deleteExportFile) {
      deleteExportedFiles();
    }

    // A finished download has its local copy removed; an unfinished one is cancelled instead, so
    // no file is left behind.
    if(_importFile != null) {
      if(_importFile.isDone()) {
        try {
          File file = _importFile.get();

          try {
            attemptDelete(file);
          } catch (Exception e) {
            _logger.error("Error deleting imported file", e);
          }
        } catch(Exception exc) {
          // nothing
        }
      } else {
        _importFile.cancel(interruptIfRunning);
      }
    }
  }

  public void deleteExportedFiles() {
    attemptDelete(_exportFile.orElse(null));
    attemptDelete(_errorRecordsFile.orElse(null));
  }

  // Only returns one type of export file.
  @Override
  public Optional<File> getExportedFile() {
    if (_exportFile.isPresent()) {
      return _exportFile;
    } else {
      return _errorRecordsFile;
    }
  }

  /**
   * Logic generation needs the binding, so command building is deferred until the binding future
   * completes.
   */
  ListenableFuture<Void> append(final DelimWork context) {
    return Futures.transform(_fileBinding, new AsyncFunction<FileBinding, Void>() {
      public ListenableFuture<Void> apply(FileBinding fileBinding) throws Exception {
        append(context, fileBinding);
        return Futures.<Void>immediateFuture(null);
      }
    });
  }

  private void append(DelimWork context, FileBinding fbind) {
    try {
      // computeRequestFile() may block here until an import download ends, and a failed download
      // surfaces as a RuntimeException.
      String code = generateLogic(fbind, computeRequestFile());
      if(GlobalConfig.getLogTDXGeneratedRules()) {
        _logger.info(
          "TDX generated code for " + _generatorBuilder.method + " " + _requestURI + " :\n" + code);
      }

      if (GlobalConfig.getLogHttp() && null != _workspaceReq) {
        HandlerUtils.logMessage(_logger, "http request " + getLogDetails(), _workspaceReq.toString());
      }

      if (_workspaceReq.isPresent()) {
        // The serialized workspace request is sent ahead of the generated block.
        context.addBefore(ConnectBloxUtils.buildImportProtoBuf(_workspaceReq.get().toByteArray()));
      }

      context.addBody(getLogMessage(), ConnectBloxUtils.buildExecBlock(getBlockName(), code));

      if (_transaction.isImport()) {
        // Imports query the error-flag predicate after fixpoint; finish() reads this answer to set
        // _containsErrors.
        context
            .addCustomAfterFixpoint(ConnectBloxUtils.buildQueryPredicate(getErrorFlagPredicate()));
      }

      for (String blockName : _handler.getBlockNames()) {
        context.addCustom(ConnectBloxUtils.buildExecInactiveBlock(blockName));
      }

      for (Tuple2<String, String> scalarPair : _handler.getPulsePairs()) {
        context.addCustom(ConnectBloxUtils.buildUpdateScalarStringPredicate(scalarPair.get1(),
                                                                            scalarPair.get2()));
      }

      for (String blockName : _config.getAfterFixpointBlockNames()) {
        context.addCustomAfterFixpoint(ConnectBloxUtils.buildExecInactiveBlock(blockName));
      }
    } catch(RuntimeException e) {
      // Set the error status here; it may be overridden later.
      if(_response.isPresent()) {
        _response.get().setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      }
      _logger.error("Error while generating logic for " + getLogMessage() + "\n ", e);
      throw e;
    }
  }

  public final String getBlockName() {
    return _generatorBuilder.blockName;
  }

  /**
   * Example: block "tdx7_abc" gives "tdx7_abc:_error_row_detected", the predicate queried in
   * append() and matched in finish().
   */
  public final String getErrorFlagPredicate() {
    return getBlockName() + ":_error_row_detected";
  }

  public final String getPartId() {
    return _id;
  }

  public final String getLocation() {
    return _transaction.getLocation() + "/" + getPartId();
  }

  /**
   * Example: "FileTransferRequest: Importing part order 2 from request URI '/data'." followed by a
   * "File at URI" sentence when getFileDescription() is non-null.
   */
  public String getLogMessage() {
    StringBuilder sb = new StringBuilder("FileTransferRequest: ");

    if (_transaction.isExport()) {
      sb.append("Exporting");
    } else {
      sb.append("Importing");
    }

    sb.append(" part order ").
      append(_order).
      append(" from request URI '").
      append(_requestURI).
      append('\'');

    if (_transaction.isMultiPart()) {
      sb.append(" in transaction ").
        append(_transaction.getId());
    }

    sb.append('.');

    String desc = getFileDescription();
    if (null != desc) {
      sb.append(" File at URI '").
        append(desc).
        append("'.");
    }

    return sb.toString();
  }

  private String getLogDetails() {
    return "(service:" + _handler.getServiceConfig().getPrefix() + ", " +
      "ws:" + _handler.getServiceConfig().getWorkspaceString() + ")";
  }

  private void attemptDelete(File file) {
    // Deletion is skipped entirely when the global keep-files setting is on.
    if(GlobalConfig.getKeepTDXFiles() || file == null) {
      return;
    }

    try {
      // Serialize deletes of the same file object across threads.
      synchronized(file) {
        if(!file.delete()) {
          _logger.warn("could not delete file '" + file + "'");
        }
      }
    } catch(Exception exc) {
    }
  }

  private class ImportCallback implements FutureCallback<File> {
    /**
     * If the transaction was disposed while downloading, the fresh file is deleted, since no work
     * will read it.
     */
    public void onSuccess(File file) {
      if (file != null && _transaction.isDisposed()) {
        attemptDelete(file);
      } else {
        _status = Txn.Part.Status.READY;
      }
    }

    public void onFailure(Throwable exc) {
      // Default status for any download failure; only store 404 and 403 errors narrow it to 400.
      _responseStatus = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;

      if (exc instanceof AmazonS3Exception) {
        AmazonS3Exception s3Exc = (AmazonS3Exception) exc;
        // Only content-URI downloads reach the store, so the content URI header is present here.
        String uri = _contentURI.get();

        _logger.error("error while downloading file for part order " + _order +
                      ", URI '" + uri + "'", s3Exc);

        int statusCode = s3Exc.getStatusCode();
        if (statusCode == 404 || statusCode == 403) {
          // Example: a 404 gives "Could not find Cloud Store object at " plus the URI, sent with
          // status 400 to a synchronous client.
          String errorMsg =
            (statusCode == 404 ?
                "Could not find Cloud Store object at " :
                "Permission denied for Cloud Store object at ") +
              uri;

          _responseStatus = HttpServletResponse.SC_BAD_REQUEST;
          if (_response.isPresent()) {
            try {
              _response.get().setStatus(_responseStatus);
              HandlerUtils.writeMessage(_response.get(), errorMsg);
            } catch (IOException e) {
            }
          }
        }
      } else if(exc instanceof CancellationException) {
        _logger.error("download for part order " + _order + " cancelled.");
      } else {
        String workspaceReqStr = "null";
        if(null != _workspaceReq) {
          workspaceReqStr = _workspaceReq.toString();
        }

        _logger.error(
            "error while downloading file for part order " +
            _order + ", and the following workspace request:\n" +
            workspaceReqStr, exc);
      }
    }
  }

  private class WriteResponseTask implements Callable<HttpServletResponse> {
    public HttpServletResponse call() throws Exception {
      // handle response status
      if (_transaction.isSuccessful()) {
        _responseStatus = HttpServletResponse.SC_OK;
      } else {
        // check for other errors and override the status field.
        if (_transaction.isExpired()) {
          _responseStatus = HttpServletResponse.SC_REQUEST_TIMEOUT;
        } else if (_transaction.isAborted()) {
          _responseStatus = 424; // Failed Dependency
        } else if (_transaction.isAsync()) {
          _responseStatus = 424; // Failed Dependency
          try {
            // if there is a binding error
            _fileBinding.get();
          } catch (ExecutionException e) {
            if (e.getCause() instanceof DelimBindingException) {
              _responseStatus = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
            }
          }
        } else {
          _responseStatus = 424; // Failed Dependency
        }
      }
      // An explicit override set by overrideResponseStatus() beats every computed status.
      if (_overridenResponseStatus > 0) {
        _responseStatus = _overridenResponseStatus;
      }

      // Async results go only to the response URI; with no URI nothing is uploaded and only the
      // status is recorded.
      if (_transaction.isAsync()) {
        // for the asynchonous version
        if (_responseContentURI.isPresent()) {
          try {
            if (_transaction.isExport() && _exportFile.isPresent()) {
              // export response to remote storage
              uploadToResponseContentURI(_exportFile.get()).get();

            } else if (_errorRecordsFile.isPresent()) {
              // send back a copy of the error file if necessary
              File errorFile = _errorRecordsFile.get();
              if (shouldReturnErrors()) {
                uploadToResponseContentURI(errorFile).get();
              }

              maybeDeleteUnwantedFileURIErrorFile();
            }
          } catch (Throwable exc) {
            _responseStatus = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
            _logger.
                  error("error while writing asynchronous response after transaction " +
                        "succeeded for " + _workspaceReq.toString(), exc);
          }
        }
      } else {
        // for the synchronous version
        HttpServletResponse resp = _response.get();
        resp.setStatus(_responseStatus);
        
        // The header is set only for imports whose error state finish() determined.
        if (_containsErrors.isPresent()) {
          resp.addHeader("x-blox-tdx-import-errors",
                         _containsErrors.get().toString());
        }

        // If the transaction has been aborted, there is no more
        // information given to the client other than the status code,
        // and the x-blox-tdx-import-errors info set above.
        if (!_transaction.isAborted()) {
          try {
            // Waits for the body or remote write to finish so its failure can change the status.
            writeResponse(_response.get()).get();
          } catch (ExecutionException e) {
            // A binding failure is a server error; any other write failure is reported as a bad
            // request.
            if (e.getCause() instanceof DelimBindingException) {
              _responseStatus = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
            } else {
              _logger.error("error while writing response after transaction succeeded for " +
                            _workspaceReq.toString(), e);
              _responseStatus = HttpServletResponse.SC_BAD_REQUEST;
            }
            // The override is applied again, since the catch above replaced the earlier status.
            if (_overridenResponseStatus > 0) {
              _responseStatus = _overridenResponseStatus;
            }
            if(_response.isPresent()) {
              _response.get().setStatus(_responseStatus);
            }
          }
        }
      }

      return null;
    }

    // A future only because it may write to the cloud store asynchronously
    private ListenableFuture<File> writeResponse(final HttpServletResponse resp)
        throws IOException {
      return Futures.transform(_fileBinding, new AsyncFunction<FileBinding, File>() {
        public ListenableFuture<File> apply(FileBinding fileBinding) throws Exception {
          // Cancelled transactions send no body; only the status already set reaches the client.
          if(!_transaction.isCancelled()) {
            if(_transaction.isExport() && _exportFile.isPresent()) {
              // export response
              return prepareResponseFile(resp, _exportFile.get());
            } else if (shouldReturnErrors()) {
              if (_errorMessage != null) {
                // The stored message is sent in place of the error file and is written with the
                // current status.
                HandlerUtils.writeResponseErrorMessage(resp,
                                                       new HttpException(_responseStatus, _errorMessage),
                                                       true);
              } else if (_errorRecordsFile.isPresent()) {
                return prepareResponseFile(resp, _errorRecordsFile.get());
              }
            } else {
              // No errors are being returned, so an error file written into a local response URI
              // may be removed.
              maybeDeleteUnwantedFileURIErrorFile();
            }

          }
          return Futures.<File>immediateFuture(null);
        }
      });
    }

    private ListenableFuture<File> prepareResponseFile(HttpServletResponse resp,
                                                       File responseFile)
        throws IOException {
      // Without a response URI the file is streamed in the response body, gzipped if the request
      // asked for it.
      if(!_responseContentURI.isPresent()) {
        // write a local response
        return HandlerUtils.prepareResponseFileInBody(_useGZIPForResponse, resp, responseFile);
      } else {
        // write a remote response
        URI responseURI = _responseContentURI.get();
        CloudStoreClient csClient = null;

        String scheme = responseURI.getScheme();
        // As for input URIs, the "file" scheme gets a null store client.
        if(!"file".equals(scheme)) {
          csClient = 
            _handler.getServiceConfig().getContext().getCSClientFromScheme(scheme);
        }

        return
          HandlerUtils.
          prepareResponseFileInURI(_useGZIPForResponse,
                                   _encKey.orElse(null),
                                   resp,
                                   responseFile,
                                   csClient,
                                   responseURI);
      }
    }
  }

  /**
   * Removes the error file only when no errors were found, reporting was left unspecified and the
   * response URI uses the "file" scheme.
   */
  void maybeDeleteUnwantedFileURIErrorFile()
  {
    // Delete the error file if responding with a file URI, there haven't been any problems
    // with the import stack, and we don't want to report errors.
    if (!_containsErrors.orElse(false) &&
        !_shouldReportErrors.isPresent() &&
        _responseContentURI.isPresent() &&
        "file".equals(_responseContentURI.get().getScheme())) {
      _errorRecordsFile.get().delete();
    }
  }

  private ListenableFuture<File>
  uploadToResponseContentURI(File file)
      throws IOException {
    URI responseURI = _responseContentURI.get();
    // Other schemes upload through the store client with the optional encryption key and gzip
    // flag.
    if (!"file".equals(responseURI.getScheme())) {
      CloudStoreClient csClient =
        _handler.getServiceConfig()
        .getContext()
        .getCSClientFromScheme(responseURI.getScheme());
      return IOUtils.upload(csClient, responseURI, _encKey.orElse(null), file, _useGZIPForResponse);
    } else if ("file".equals(responseURI.getScheme()) && _useGZIPForResponse) {
      // Gzip on a local URI writes a compressed copy into the target path.
      return IOUtils.writeIntoAndClose(file, new FileOutputStream(new File(responseURI)), true);
    } else {
      // Local URI without gzip: nothing is copied and the future completes at once with the source
      // file.
      return Futures.<File>immediateFuture(file);
    }
  }

  public String generateLogic(FileBinding fileBinding, File dataFile) {
    if(GlobalConfig.getDebug()) {
      _logger.debug("Generating logic for predicate binding: \n" + 
          TextFormat.printToString(fileBinding.getProto()));
    }

    // Mutates the shared builder, so the binding and data file used belong to the most recent
    // call.
    _generatorBuilder.binding = fileBinding;
    _generatorBuilder.dataFile = dataFile;

    // The transaction kind picks the generator; both are built from the same builder state.
    return (_transaction.isExport() ? 
      new ExportLogicGenerator(_generatorBuilder.build()) :
      new ImportLogicGenerator(_generatorBuilder.build())).generate();
  }
}
