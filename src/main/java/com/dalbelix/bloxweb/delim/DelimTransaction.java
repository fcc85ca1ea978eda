/*
 * Gathers the HTTP parts of a delimited-file transaction in the concurrent map `_parts`, keyed by
 * part id, and on commit turns them into a single ConnectBlox request against one workspace.
 * `addRequest` registers each part and checks that it matches the workspace and GET/POST direction
 * of the earlier parts. `commit` stores a `CommitRequest`, and once `readyForCommit` holds,
 * `CommitRequest.commit` prepares and appends every part, runs the request and finishes every part
 * with the response. Failures, aborts and expiry all go through `clear`, which disposes the
 * transaction, records the outcome and finishes the parts in discard mode.
 */
package com.dalbelix.bloxweb.delim;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.SettableFuture;
import com.google.protobuf.TextFormat;
import com.dalbelix.bloxweb.ConnectBloxExecutors;
import com.dalbelix.bloxweb.GlobalConfig;
import com.dalbelix.bloxweb.HandlerUtils;
import com.dalbelix.bloxweb.HttpControlUtils;
import com.dalbelix.bloxweb.service.ServiceConfig;
import com.dalbelix.bloxweb.txn.Transaction;
import com.dalbelix.bloxweb.util.FailureFutureCallback;
import com.dalbelix.common.logging.Logger;
import com.dalbelix.common.logging.SystemDLogger;
import com.dalbelix.concurrent.MoreFutures;
import com.dalbelix.connect.BloxCommand;
import com.dalbelix.connect.ConnectBlox;
import com.dalbelix.net.HttpMethod;
import com.dalbelix.net.HttpRequest;
import com.dalbelix.net.InternetMessages;
import com.dalbelix.web.Txn;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DelimTransaction extends Transaction<FileTransferRequest> {
	private final Logger _logger = SystemDLogger.getLogger("DelimTxn");

	private boolean _export;
	/**
	 * Sticky flag: once any added part's service is exclusive, it stays true.
	 */
	private boolean _exclusive = false;
	/**
	 * Stays null until a service supplies `commit_mode`. A later part may only replace a null or
	 * "softcommit" value. For example, "softcommit" followed by "diskcommit" ends as "diskcommit",
	 * but the reverse order keeps "diskcommit".
	 */
	private String _commitMode = null;
	/**
	 * Null until `commit` is called, and `readyForCommit` is false while it is null.
	 */
	private CommitRequest _commitRequest;
	private final boolean _isMultiPart;

	/**
	 * Defaults to a single-part, synchronous transaction with an empty prefix.
	 */
	DelimTransaction() {
		this(false, false, "");
	}

	DelimTransaction(boolean isMultiPart, boolean isAsync,
			String prefix) {
		super(isAsync, prefix);
		_isMultiPart = isMultiPart;
		// A concurrent map, but the compound steps (size check plus put, iteration plus remove)
		// still synchronize on it.
		_parts = Maps.newConcurrentMap();
	}

	ListenableFuture<HttpServletResponse> commit(ServiceConfig service,
			HttpServletRequest request, HttpServletResponse response) {
		// A disposed transaction rejects the commit without touching `_commitRequest`.
		if (_status == Status.DISPOSED)
			return Futures.immediateFailedFuture(new DelimTransactionException(
					"Transaction is disposed."));

		_commitRequest = new CommitRequest(service, request, response);
		// If parts are still missing, the status becomes COMMIT_RECEIVED. In synchronous mode the
		// last `addRequest` then starts the commit.
		if (readyForCommit()) {
			_status = Status.READY;
		} else {
			_status = Status.COMMIT_RECEIVED;
		}
		if (_status == Status.READY) {
			if (_isAsync) {
				try {
					// In asynchronous mode, the commit's requested part ids must all be present
					// before running, and extra parts are dropped.
					verifyPartIds();
				} catch (DelimTransactionException ex) {
					return Futures.immediateFailedFuture(ex);
				}
			}
			_commitRequest.commit();
		}
		// The returned future completes only when the workspace transaction ends, unless `commit`
		// failed earlier.
		return _commitRequest._commitResult;
	}

	ListenableFuture<HttpServletResponse> addRequest(DelimitedFileHandlerImpl handler,
			ListenableFuture<FileBinding> bindingFuture, HttpRequest request, HttpServletResponse response,
			int partIndex) {
		// Parts are accepted while STARTED, or after the commit arrived but only in synchronous
		// mode. Any rejection goes through `fail`, which clears the whole transaction.
		if (_status != Status.STARTED
				&& (_status != Status.COMMIT_RECEIVED || _isAsync)) {
			return fail(new DelimTransactionException(
					"Transaction cannot add request: " + _status.toString()));
		}
		ServiceConfig service = handler.getServiceConfig();
		synchronized (_parts) {
			// The first part sets `_workspace` and `_export` below; only later parts are checked
			// against them.
			if (_parts.size() > 0) {
				try {
					verifyConsistency(service, request);
				} catch (DelimTransactionException ex) {
					return fail(ex);
				}
			}
		}
		_workspace = handler.getWorkspace();
		_export = isExport(request.getMethod());
		_exclusive = _exclusive || service.isExclusive();
		// The transaction stays read-only only if every part's service is read-only.
		_readOnly = _readOnly && service.isReadOnly();
		if (service.hasParameterKey("commit_mode")
				&& (_commitMode == null || _commitMode.equals("softcommit"))) {
			_commitMode = service.getParameterValue("commit_mode");
		}
		FileTransferRequest trequest;

		try {
			synchronized (_parts) {
				// `Integer.MAX_VALUE` means "append". With two parts already stored, the new part
				// gets index 2.
				int index = (partIndex == Integer.MAX_VALUE) ? _parts.size()
						: partIndex;
				trequest = new FileTransferRequest(this, handler, bindingFuture, request, response,
						index);
				_parts.put(trequest.getPartId(), trequest);
			}
		} catch (Exception ex) {
			_logger.error("Error adding request to delimited transaction", ex);
			return fail(ex);
		}

		// The synchronous commit fires when the last expected part arrives after `commit` was
		// called.
		if (!_isAsync && readyForCommit()) {
			_status = Status.READY;
			_commitRequest.commit();
		}
		return trequest.getResponseFuture(response);
	}

	private final boolean readyForCommit() {
		synchronized (_parts) {
			// `_count` is the expected number of parts; a commit that has not yet arrived keeps
			// this false.
			return (_parts.size() == _count) && (_commitRequest != null);
		}
	}

	private void verifyConsistency(ServiceConfig service,
			HttpRequest request) throws DelimTransactionException {
		if (!_workspace.equals(service.getWorkspace().get())) {
			throw new DelimTransactionException(
					"Attempting to add a request to a different workspace: "
							+ service.getWorkspaceString());
		}
		// XOR is true when exactly one of the two requests is export, e.g. a POST part added to a
		// GET transaction.
		if (_export ^ isExport(request.getMethod())) {
			throw new DelimTransactionException(
					"Attempting to mix GET and POST requests in the same "
							+ "transaction.");
		}
	}

	private void verifyPartIds() throws DelimTransactionException {
		synchronized (_parts) {
			Set<String> missingIds = Sets.newHashSet();
			for (String id : _requestedPartIds) {
				if (!_parts.containsKey(id)) {
					missingIds.add(id);
				}
			}
			// Any requested id without a stored part fails the commit. When this check passes,
			// `missingIds` is empty again, so the set can be reused for the extra ids.
			if (!missingIds.isEmpty()) {
				throw new DelimTransactionException(
						"The following parts were requested by the commit but are missing: "
								+ Joiner.on(',').join(missingIds));
			}
			for (String id : _parts.keySet()) {
				if (!_requestedPartIds.contains(id)) {
					missingIds.add(id);
				}
			}
			if (!missingIds.isEmpty()) {
				_logger.warn("The following parts will be discarded because they are not part of the commit request: "
						+ Joiner.on(',').join(missingIds));
				// Parts not named by the commit are removed and discarded so they never join the
				// workspace transaction.
				for (String id : missingIds) {
					FileTransferRequest part = _parts.remove(id);
					part.discard();
				}
			}
		}
	}

	ListenableFuture<Void> abort() {
		return clear(Outcome.ABORTED);
	}

	ListenableFuture<Void> expire() {
		return clear(Outcome.EXPIRED);
	}

	ListenableFuture<HttpServletResponse> fail(final Throwable exception) {
		return fail(exception, Outcome.FAILURE);
	}

	ListenableFuture<HttpServletResponse> fail(final Throwable exception,
			Outcome outcome) {
		// The transaction is cleared first, so callers see the original exception only after
		// cleanup has run.
		return Futures
				.transform(
						clear(outcome),
						new AsyncFunction<Void, HttpServletResponse>() {
							@Override
							public ListenableFuture<HttpServletResponse> apply(
									Void input) {
								return Futures.immediateFailedFuture(exception);
							}
						});
	}

	protected ListenableFuture<Void> clear(Outcome outcome) {
		if (_status == Status.DISPOSED)
			return Futures.immediateFailedFuture(new DelimTransactionException(
					"Transaction is disposed."));

		// The task is created before `dispose`, then run synchronously, so it sees the disposed
		// state and the new `_outcome`; the returned future is already complete.
		ListenableFutureTask<Void> clearTask = createClearTask();
		dispose();
		_outcome = outcome;
		clearTask.run();
		return clearTask;
	}

	private ListenableFutureTask<Void> createClearTask() {
		return ListenableFutureTask.create(new Runnable() {
			@Override
			public void run() {
				if (_commitRequest != null) {
					// An aborted transaction also cancels the commit result; a disposed one writes
					// an error status on the commit response.
					if (isAborted() && _commitRequest._commitResult != null)
						_commitRequest._commitResult.cancel(true);
					if (isDisposed())
						_commitRequest.clear();
				}
				// Every part is finished without a database response and in discard mode.
				cleanupFileTransferRequests(Optional.<ConnectBlox.Response>empty(), true);
			}
		}, null);
	}

	private void cleanupFileTransferRequests(Optional<ConnectBlox.Response> connectResponse, boolean discard) {
		synchronized (_parts) {
			for (FileTransferRequest request : _parts.values()) {
				try {
					request.finish(connectResponse, discard);
				} catch (Exception e) { }
			}
		}
	}

	private ListenableFuture<ConnectBlox.Transaction.Builder> buildTransaction() {
		List<ListenableFuture<FileTransferRequest>> partFutures = Lists
				.newArrayList();
		synchronized (_parts) {
			for (FileTransferRequest part : _parts.values()) {
				// Each part must finish preparing before the transaction is assembled; one failed
				// preparation fails the whole future.
				partFutures.add(part.prepareForTransaction());
			}
		}
		return Futures
				.transform(
						Futures.<FileTransferRequest> allAsList(partFutures),
						new AsyncFunction<List<FileTransferRequest>, ConnectBlox.Transaction.Builder>() {
							@Override
							public ListenableFuture<ConnectBlox.Transaction.Builder> apply(
									List<FileTransferRequest> input)
									throws Exception {
								return buildTransaction(input);
							}
						});
	}

	private ListenableFuture<ConnectBlox.Transaction.Builder> buildTransaction(
			List<FileTransferRequest> parts) {
		final DelimWork work = new DelimWork(isExport());
		List<ListenableFuture<Void>> partFutures = new ArrayList<>();
		// The append order comes from `getSortedTransactionParts`, not from the list passed in.
		for (FileTransferRequest part : getSortedTransactionParts()) {
			partFutures.add(part.append(work));
		}
		return Futures.transform(
				Futures.allAsList(partFutures),
				new AsyncFunction<List<Void>, ConnectBlox.Transaction.Builder>() {
					@Override
					public ListenableFuture<ConnectBlox.Transaction.Builder> apply(
							List<Void> input) throws Exception {
						ConnectBlox.Transaction.Builder trans = ConnectBlox.Transaction
								.newBuilder();
						// The builder is filled only after every part has appended its work.
						trans.setWorkspace(_workspace.getName());
						if (_commitMode != null) {
							trans.setCommitMode(_commitMode);
						}
						if (_readOnly)
							trans.setReadonly(true);
						work.addToTransaction(trans);
						return Futures.immediateFuture(trans);
					}
				});
	}

	private static boolean isExport(HttpMethod method) {
		// GET and HEAD are exports; every other method is treated as an import.
		return (method == HttpMethod.GET) || (method == HttpMethod.HEAD);
	}

	final boolean isExport() {
		return _export;
	}

	final boolean isImport() {
		return !_export;
	}

	final boolean isMultiPart() {
		return _isMultiPart;
	}

	@Override
	public final Txn.Transaction.Builder getStatusMessageBuilder() {
		Txn.Transaction.Builder builder = super.getStatusMessageBuilder()
				.setExport(_export);
		// The expected part count is reported only for synchronous transactions with a known count
		// (-1 means unknown).
		if (_count != -1 && !_isAsync) {
			builder.setExpectedParts(_count);
		}
		return builder;
	}

	/**
	 * Carries the committing HTTP request's response, its auth command and the result future
	 * handed back to the caller of `commit`.
	 */
	private class CommitRequest {

		/**
		 * Set to null on success or to the exception on failure by `setCommitResult`.
		 */
		final SettableFuture<HttpServletResponse> _commitResult = SettableFuture
				.create();

		final ServiceConfig _service;
		final HttpServletResponse _response;
		final Optional<BloxCommand.Command> _authCmd;
		/**
		 * Created only once the transaction is built; it is then needed again to process the
		 * database response.
		 */
		PredicateMonitor _monitor;

		CommitRequest(ServiceConfig service, HttpServletRequest request,
				HttpServletResponse response) {
			_service = service;
			_response = response;
			_authCmd = HttpControlUtils.createAuthCommand(_service,
					InternetMessages.wrap(request));
		}

		void clear() {
			// Asynchronous commits already answered 202, so only synchronous responses get an
			// error status: 408 when expired, otherwise 424.
			if (!isAsync()) {
				if (isExpired()) {
					_response.setStatus(HttpServletResponse.SC_REQUEST_TIMEOUT);
				} else {
					// 424 Failed Dependency
					_response
							.setStatus(424);
				}
			}
		}

		ListenableFuture<HttpServletResponse> commit() {
			_commitTime = new Date();
			// Chain: build the request, execute it, then link the outcome to `_commitResult`.
			setCommitResult(commitWorkspaceRequest(constructWorkspaceRequest()));
			// An asynchronous commit answers at once with 202 and a Location header, while the
			// work continues in the background.
			if (isAsync()) {
				_response.addHeader("Location", getLocation());
				_response.setStatus(HttpServletResponse.SC_ACCEPTED);
			}
			return _commitResult;
		}

		ListenableFuture<ConnectBlox.Request.Builder> constructWorkspaceRequest() {
			if (_export) {
				_logger.info("Commit request construction started: " + _id);
			} else {
				_logger.info("Commit request construction started (potentially blocking): "
						+ _id);
			}

			final ConnectBlox.Request.Builder workspaceRequestBuilder = ConnectBlox.Request
					.newBuilder();
			// The database log is requested only when a log level is configured.
			String dbLogLevel = GlobalConfig.getDatabaseLogLevel();
			if (dbLogLevel != null) {
				workspaceRequestBuilder.setReturnLog(true).setLogLevel(
						dbLogLevel);
			}
			return MoreFutures.transform(
					buildTransaction(),
					new Function<ConnectBlox.Transaction.Builder, ConnectBlox.Request.Builder>() {
						@Override
						public ConnectBlox.Request.Builder apply(
								ConnectBlox.Transaction.Builder input) {
							_monitor = new PredicateMonitor(_workspace
									.getName(), _service.getPrefix(), _logger);
							_monitor.decorateRequest(input);
							if (_authCmd.isPresent())
								input.addCommand(0, _authCmd.get());
							workspaceRequestBuilder.setClientId(
									_service.toString()).setTransaction(input);
							return workspaceRequestBuilder;
						}
					}, new FailureFutureCallback<ConnectBlox.Request.Builder>() {
						@Override
						public void onFailure(Throwable t) {
							_logger.error(
									"Error building database transaction for "
											+ _id, t);
							// A build failure sets the error status on the commit response and
							// clears the transaction.
							clear();
							fail(t);
						};
					});
		}

		ListenableFuture<ConnectBlox.Response> commitWorkspaceRequest(
				ListenableFuture<ConnectBlox.Request.Builder> requestFuture) {
			return Futures.transform(
					requestFuture,
					new AsyncFunction<ConnectBlox.Request.Builder, ConnectBlox.Response>() {
						@Override
						public ListenableFuture<ConnectBlox.Response> apply(
								final ConnectBlox.Request.Builder workspaceRequest) {
							if (GlobalConfig.getLogConnectBlox()) {
								HandlerUtils
										.logMessage(
												_logger,
												"connectblox request for transaction id: "
														+ getId(),
												TextFormat
														.printToString(workspaceRequest));
							}
							// EXECUTING is set only once the request is built, just before it is
							// dispatched.
							_status = Status.EXECUTING;
							_workspaceTransactionStartTime = new Date();
							ListenableFuture<ConnectBlox.Response> responseFuture = MoreFutures.profile(
									ConnectBloxExecutors
											.createDefault(_logger).execute(workspaceRequest),
									GlobalConfig.getProfiler(), _logger,
									"Executed logic for " + _id + " in ");

							return MoreFutures.transform(
									responseFuture,
									new Function<ConnectBlox.Response, ConnectBlox.Response>() {
										@Override
										public ConnectBlox.Response apply(
												ConnectBlox.Response response) {
											_workspaceTransactionResponseTime = new Date();
											ConnectBlox.Response monitoredResponse = _monitor
													.processPredicateMonitors(response);
											// assume success until a part
											// reports otherwise
											_outcome = Outcome.SUCCESS;
											// Parts are finished with the monitored response, not
											// discarded, before their statuses are inspected.
											cleanupFileTransferRequests(Optional.<ConnectBlox.Response>ofNullable(monitoredResponse), false);
											synchronized (_parts) {
												for (FileTransferRequest part : _parts
														.values()) {
													if (part.getResponseStatus() != HttpServletResponse.SC_OK) {
														_outcome = Outcome.FAILURE;
													}
												}
											}
											// Success disposes without `clear`, so the commit
											// response keeps its status.
											dispose();
											return monitoredResponse;
										}
									}, new FailureFutureCallback<ConnectBlox.Response>() {
										@Override
										public void onFailure(Throwable t) {
											// A cancelled execution is recorded as CANCELLED
											// rather than FAILURE.
											if (t instanceof CancellationException)
												fail(t, Outcome.CANCELLED);
											else {
												_logger.error(
														"error while committing delim transaction ("
																+ _id + "): ", t);
												// The third line of the message is the one checked
												// for a header format error. It is null if the
												// message has fewer lines.
												String errorLine = getErrorLine(t.getMessage());
												Optional<String> import_file = isHeaderFormatIssue(errorLine);
												//when header format exceptions occur we set the response status to 400
												if (import_file.isPresent()) {
													// Throws if no part imported that file name.
													getFileTransferRequestForImportFile(import_file.get())
														.overrideResponseStatus(HttpServletResponse.SC_BAD_REQUEST, getHeaderFormatIssueMessage(errorLine));
													fail(t);

												} else if (hasImportErrors(t.getMessage())) {
													//check to see if exception informs of an import error,
													//if we have an import issue mark the corresponding part to return a 400 instead of 500
													Optional<FileTransferRequest> import_ftr = getFileTransferRequestForException(t.getMessage());
													if (import_ftr.isPresent()) {
														import_ftr.get().overrideResponseStatus(HttpServletResponse.SC_BAD_REQUEST);
													}
													fail(t);

												} else  {
													//the above conditions do not match so set response status to 500
													Optional<FileTransferRequest> ftr = getFileTransferRequestForException(t.getMessage());
													if (ftr.isPresent()) {
														ftr.get().overrideResponseStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Import errors detected.");
													} else if (!_isAsync) {
														_response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
													}
													fail(t);
												}
											}
										}
									});
						}
					});
		}

		ListenableFuture<ConnectBlox.Response> setCommitResult(
				final ListenableFuture<ConnectBlox.Response> workspaceTransactionMonitor) {
			// On success, `_commitResult` gets null; on failure it gets the exception, and a
			// cancellation also aborts the transaction.
			MoreFutures.propagateTermination(_commitResult, workspaceTransactionMonitor);
			return MoreFutures.compose(workspaceTransactionMonitor,
					new FutureCallback<ConnectBlox.Response>() {
						@Override
						public void onSuccess(ConnectBlox.Response response) {
							_commitResult.set(null);
						}

						@Override
						public void onFailure(Throwable t) {
							_commitResult.setException(t);
							if (t instanceof CancellationException)
								abort();
						}
					});
		}

		private FileTransferRequest getFileTransferRequestForImportFile(String file) {
			for (FileTransferRequest p : _parts.values()) {
				// Parts without an import file path compare as the empty string.
				if (p.getImportFilePath().orElse("").equals(file)) {
					return p;
				}
			}
			// A missing part is reported as an unchecked exception.
			throw new RuntimeException("Could not find FileTransferRequest with import file" + file);
		}

		private Optional<FileTransferRequest> getFileTransferRequestForException(String msg) {
			// A null message never matches a part.
			if (msg == null) {
				return Optional.empty();
			}
			for (FileTransferRequest p : _parts.values()) {
				// Returns the first part whose block name occurs anywhere in the message, so
				// iteration order decides between overlapping names.
				if (msg.contains(p.getBlockName())) {
					return Optional.of(p);
				}
			}

			return Optional.empty();
		}

		private Optional<String> isHeaderFormatIssue(String errorLine) {

			// Are we dealing with a header format issue?
			// We are looking for the DelimitedFile name in the error line.
			// example: Error: SQLiteGen - error compiling file: DelimitedFile(ScoreDifference.csv): [2,3] expected token .false. matched token .string.
			// we need ScoreDifference.csv in this case.
			if (!Optional.ofNullable(errorLine).isPresent() || errorLine.isEmpty()) {
				return Optional.empty();
			}
			// The group captures the text inside "DelimitedFile(...)" up to the first closing
			// parenthesis.
			Pattern pattern = Pattern.compile("^Error: .*DelimitedFile\\(([^\\)]+)\\):.*");
			Matcher matcher = pattern.matcher(errorLine);

			if (matcher.matches()) {
				return Optional.of(matcher.group(1));
			}

			return Optional.empty();
		}

		private String getHeaderFormatIssueMessage(String errorLine) {
			// Captures everything after "): ". A line that does not match yields the empty string.
			Pattern pattern = Pattern.compile("^Error: .*DelimitedFile\\([^\\)]+\\): (.*)");
			Matcher matcher = pattern.matcher(errorLine);

			if (matcher.matches()) {
				return matcher.group(1);
			}
			return "";
		}

		private String getErrorLine(String message) {
			if (Optional.ofNullable(message).isPresent()) {
				BufferedReader lineReader = new BufferedReader(new StringReader(message));
				try {
					// `readLine` returns null past the end, so messages with fewer than three
					// lines yield null.
					lineReader.readLine();	// skip line 1
					lineReader.readLine();	// skip line 2
					return lineReader.readLine();
				} catch (IOException e) {
					return "";
				}
			}
			return "";
		}

		private boolean hasImportErrors(String message) {
			// Both markers must appear; either one alone does not count as an import error.
			return message != null && message.contains("_has_import_errors") && message.contains("Error: Constraint failure");
		}
	}

}
