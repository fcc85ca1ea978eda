/*
 * Interprets a tree of batch statements asynchronously and returns a copy of the tree in which
 * each evaluated statement carries a status, start and end times and, on failure, an error text.
 * execute builds a driver from the file configuration, overlays the spec's own configuration, then
 * init creates the two thread pools and the key provider; close releases them afterwards.
 * Container statements (sequence, parallel, try/catch, transaction) combine child futures, while
 * simple statements dispatch to S3 transfers, delimited imports and exports, protobuf calls or
 * external processes. Service statements get connectors through the AbstractStm subclasses, which
 * share the driver's cached transports and key provider.
 */
package com.dalbelix.bloxweb.batch;

import com.google.common.base.Function;
import com.google.common.base.Throwables;
import com.google.common.io.Files;
import com.google.common.primitives.Ints;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.dalbelix.bloxweb.Encoding;
import com.dalbelix.bloxweb.ProtoBufExchange;
import com.dalbelix.bloxweb.UsageException;
import com.dalbelix.bloxweb.batch.Batch.Input;
import com.dalbelix.bloxweb.batch.Batch.ProtoBufEncoding;
import com.dalbelix.bloxweb.batch.Batch.Status;
import com.dalbelix.bloxweb.batch.Batch.Stm;
import com.dalbelix.bloxweb.client.ClientConfigUtils;
import com.dalbelix.bloxweb.client.DelimImportOptions;
import com.dalbelix.bloxweb.client.DelimOutputOptions;
import com.dalbelix.bloxweb.client.DelimServiceClient;
import com.dalbelix.bloxweb.client.DelimTxn;
import com.dalbelix.bloxweb.client.DelimTxnPart;
import com.dalbelix.bloxweb.client.DelimTxnServiceClient;
import com.dalbelix.bloxweb.client.ProtobufServiceClient;
import com.dalbelix.bloxweb.client.ServiceClientException;
import com.dalbelix.bloxweb.client.ServiceConnector;
import com.dalbelix.bloxweb.client.TCPTransport;
import com.dalbelix.bloxweb.client.Transport;
import com.dalbelix.bloxweb.client.Transports;
import com.dalbelix.bloxweb.config.Config;
import com.dalbelix.bloxweb.config.ConfigMap;
import com.dalbelix.bloxweb.util.DisposableOutputStream;
import com.dalbelix.bloxweb.util.LoggingOutputStream;
import com.dalbelix.bloxweb.util.ProcessExec;
import com.dalbelix.bloxweb.util.TimeUtils;
import com.dalbelix.common.logging.Logger;
import com.dalbelix.common.logging.SystemDLogger;
import com.dalbelix.concurrent.FutureTransform;
import com.dalbelix.concurrent.MoreFutures;
import com.dalbelix.net.HttpMethod;
import com.dalbelix.s3lib.DirectoryKeyProvider;
import com.dalbelix.s3lib.KeyProvider;
import com.dalbelix.s3lib.NoSuchKeyException;
import com.dalbelix.s3lib.S3Client;
import com.dalbelix.s3lib.Utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang.NotImplementedException;
import org.apache.log4j.Level;

/**
 * A batch driver is an interpreter for
 * {@link com.dalbelix.bloxweb.batch.Batch.Spec}s.
 */
public class BatchDriver
{
  /**
   * Path of the key directory; init turns it into _keyProvider only if it exists, and
   * getServiceConnector compares signature key directories against it.
   */
  private String _keyDir;
  /**
   * Default key name for S3 uploads and for URL outputs of delimited statements, used when a
   * statement has no key of its own; it may stay null.
   */
  private String _keyName;
  /**
   * Replaced only when a configuration supplies a chunk size; passed to every S3Client.
   */
  private long _chunkSize = Utils.getDefaultChunkSize();
  /**
   * Pool sizes for the S3 HTTP executor and the general executor. They are read only in init, so
   * every configure call must happen before init.
   */
  private int _maxThreadsS3;
  private int _maxThreads;
  /**
   * -1 means unset: fillDefaults then leaves TCP configs as they are, and getServiceConnector uses
   * the no-argument default from ClientConfigUtils.
   */
  private int _tcpMaxConnectionsPerAddress = -1;
  private ListeningExecutorService _s3HttpExecutor;
  /**
   * Runs exec statements and, together with _s3HttpExecutor, is handed to every S3Client; both are
   * created by init and shut down by close.
   */
  private ListeningScheduledExecutorService _executor;
  private KeyProvider _keyProvider;
  private Config _config;
  private Logger _logger;
  /**
   * Cache of transports keyed by the text of their TransportConfig, so statements naming the same
   * transport share one instance; guarded by the synchronized getTransport and closed by close.
   */
  private Map<String, Transport> _transports = new HashMap<String, Transport>();

  
  /**
   * Applies the file configuration at once but creates no executors, so a spec-level configure can
   * still change pool sizes before init.
   */
  private BatchDriver(Config config, Logger logger)
  {
    this._logger = logger;
    _config = config;
    configure(_config);
  }
  
  /**
   * shutdown stops new work but does not wait for running tasks. Requires init to have run, since
   * both executors are null before it.
   */
  public void close()
  {
    _s3HttpExecutor.shutdown();
    _executor.shutdown();
    
    for (Transport transport : _transports.values())
    {
      transport.close();
    }
  }

  /**
   * Translates the file configuration into a BatchConfig so it goes through the same path as a
   * spec's config. keydir and keyname are optional, the concurrency and chunk size keys are read
   * unconditionally, and TCP settings are never taken from here.
   */
  private void configure(ConfigMap config)
  {
    Batch.BatchConfig.Builder builder = Batch.BatchConfig.newBuilder();
    if (config.contains("keydir"))
    {
      builder.setKeydir(config.getStringError("keydir"));
    }

    if (config.contains("keyname"))
    {
      builder.setKeyname(config.getStringError("keyname"));
    }

    builder.setMaxConcurrent(config.getIntError("batch_max_concurrent"));
    builder.setMaxConcurrentS3(config.getIntError("s3_max_concurrent"));
    builder.setChunksize(config.getIntError("s3_chunk_size"));

    configure(builder.build());
  }

  /**
   * Only fields present in the message overwrite driver state, which lets a spec config be layered
   * over the file config: a spec setting only max_concurrent 4 changes _maxThreads and keeps the
   * file's S3 pool size and chunk size. Ints.checkedCast throws IllegalArgumentException for
   * values outside the int range.
   */
  private void configure(Batch.BatchConfig config)
  {
    if (config.hasKeydir())
    {
      _keyDir = config.getKeydir();
    }

    if (config.hasKeyname())
    {
      _keyName = config.getKeyname();
    }

    if (config.hasChunksize())
    {
      _chunkSize = config.getChunksize();
    }

    if (config.hasMaxConcurrent())
    {
      _maxThreads = Ints.checkedCast(config.getMaxConcurrent());
    }

    if (config.hasMaxConcurrentS3())
    {
      _maxThreadsS3 = Ints.checkedCast(config.getMaxConcurrentS3());
    }

    // The TCP client thread count is not stored in the driver but handed to ClientConfigUtils at
    // once.
    if (config.hasTcpClientThreads())
    {
      ClientConfigUtils.configureTCPThreadPool(
        Ints.checkedCast(config.getTcpClientThreads())
      );
    }
    
    if (config.hasTcpMaxConnectionsPerAddress())
    {
      _tcpMaxConnectionsPerAddress =
          Ints.checkedCast(config.getTcpMaxConnectionsPerAddress());
    }
  }

  /**
   * Must run after all configure calls, because the pool sizes are read here. A fixed pool size of
   * zero or less makes Executors throw IllegalArgumentException.
   */
  private void init()
  {
    _s3HttpExecutor = MoreExecutors.listeningDecorator(Executors.newFixedThreadPool(_maxThreadsS3));
    _executor = MoreExecutors.listeningDecorator(Executors.newScheduledThreadPool(_maxThreads));

    // A missing or nonexistent key directory is not an error yet: _keyProvider stays null and
    // getKeyProvider reports the problem only when a statement needs keys, so specs without S3 or
    // signatures still run.
    if (_keyDir != null)
    {
      File keyDir = new File(_keyDir);
      if (keyDir.exists())
      {
        _keyProvider = new DirectoryKeyProvider(keyDir);
      }
    }
  }


  // -- key management --------------------------------------------------------

  private KeyProvider getKeyProvider()
  {
    // Returns the provider built by init, or throws a UsageException that says whether no
    // directory was configured or the configured one did not exist when init ran.
    if (_keyProvider != null)
    {
      return _keyProvider;
    }
    else if (_keyDir == null)
    {
      throw new UsageException("no key directory specified");
    }
    else
    {
      throw new UsageException("specified key directory '" +
                               _keyDir + "' does not exist");
    }
  }


  // -- transports ------------------------------------------------------------

 /**
  * Get a Transport from the appropriate TransportConfig.  This provides
  * some caching, since Transports can use resources that should be
  * shared or explicitly closed, like sockets.
  */
  private synchronized Transport getTransport(Batch.TransportConfig transportConfig)
  {
    // this method _must_ be ok with being called multiple times with the same
    // transport config -- it is called for every statement that references
    // a particular transport.
    String key = transportConfig.toString();

    // The cache key is the full TransportConfig text, so only configs equal field by field share a
    // transport. Synchronization keeps statements evaluated concurrently from creating two
    // transports for one key.
    if (_transports.containsKey(key))
    {
      return _transports.get(key);
    }
    else if (transportConfig.hasConfig())
    {
      // A named config is converted to a concrete TransportConfig and resolved recursively; only
      // the converted form is cached, so later calls convert again and then hit the cache under
      // the converted key. Java monitors are reentrant, so the recursive call can take the lock
      // again.
      return getTransport(ClientConfigUtils.convertToTransportConfig(_config, transportConfig.getConfig(), _logger));
    }
    else if (transportConfig.hasTcp())
    {
      // Defaults are filled after the key was computed, so the cache key reflects the config as
      // written, not as completed.
      TCPTransport tcpTransport = ClientConfigUtils.createTCPTransport(fillDefaults(transportConfig.getTcp()));
      _transports.put(key, tcpTransport);
      return tcpTransport;
    }
    else
    {
      throw new UsageException("Transport configurations need a 'config' field");
    }
  }
  
 /**
  * Fill in defaults for the given transport configuration,
  * based on the defaults in the batch configuration.
  */
  private synchronized Batch.TCPTransportConfig fillDefaults(Batch.TCPTransportConfig tcpTransportConfig)
  {
    // Example: with _tcpMaxConnectionsPerAddress 8, a TCP config without the field gets 8 and one
    // with 4 keeps 4; with the driver value -1 the config comes back unchanged apart from being
    // rebuilt.
    Batch.TCPTransportConfig.Builder builder = tcpTransportConfig.toBuilder();
    if (!tcpTransportConfig.hasMaxConnectionsPerAddress() &&
        _tcpMaxConnectionsPerAddress != -1)
    {
      builder.setMaxConnectionsPerAddress(_tcpMaxConnectionsPerAddress);
    }
    
    return builder.build();
  }


  // -- toplevel execution ----------------------------------------------------

  public static Batch.Spec execute(Config config, Batch.Spec spec)
    throws InterruptedException, ExecutionException
  {
    // Same as the three-argument overload with a logger named after the driver.
    return execute(config, spec, SystemDLogger.getLogger("BatchDriver"));
  }

  public static Batch.Spec execute(Config config, Batch.Spec spec, Logger logger)
    throws InterruptedException, ExecutionException
  {
    // Order matters: the constructor applies the file config, the spec's config overrides it, and
    // only then does init size the pools from the merged values.
    BatchDriver d = new BatchDriver(config, logger);

    if (spec.hasConfig())
    {
      d.configure(spec.getConfig());
    }

    // init runs outside the try, so if it throws, close is not called on executors that were never
    // created.
    d.init();

    try
    {
      // The root context has no parent; each container creates a child of the context it receives.
      EvalContext ctx = new EvalContext();
      // get blocks this thread until the whole tree has finished. A statement whose future fails,
      // rather than recording an ERROR status, surfaces here as ExecutionException.
      Stm.Builder r = d.evaluate(spec.getStm(), ctx).get();
      // The returned spec holds only the annotated statement, not the input spec's config.
      return Batch.Spec.newBuilder().setStm(r.build()).build();
    }
    finally
    {
      // Runs on success and on failure, so pools and transports are released either way.
      d.close();
    }
  }


  // -- evaluation -----------------------------------------------------------

  /**
   * Evaluate a {@link com.dalbelix.bloxweb.batch.Batch.Stm}.
   */
  private ListenableFuture<Batch.Stm.Builder> evaluate(
    final Stm stm, final EvalContext ctx)
  {
    // Checks run in a fixed order, so if several kinds were set the first match wins. An unknown
    // kind yields a failed future rather than an ERROR status, and that failure propagates through
    // every enclosing container's transform.
    if (stm.hasSeq())
    {
      return evaluate(stm.getSeq(), stm, ctx);
    }
    if (stm.hasTransaction())
    {
      return evaluate(stm.getTransaction(), stm, ctx);
    }
    else if (stm.hasParallel())
    {
      return evaluate(stm.getParallel(), stm, ctx);
    }
    else if (stm.hasSimple())
    {
      return evaluate(stm.getSimple(), stm, ctx);
    }
    else if (stm.hasTryCatch())
    {
      return evaluate(stm.getTryCatch(), stm, ctx);
    }
    else
    {
      return Futures.immediateFailedFuture(new RuntimeException(
        "invalid statement: " + stm.toString()));
    }
  }


  // -- builder utility -------------------------------------------------------

  /**
   * Clone a {@link com.dalbelix.bloxweb.batch.Batch.StmSimple} builder such
   * that the two copies can be modified individually.
   */
  private static Batch.StmSimple.Builder cloneBuilder(
    Batch.StmSimple stm)
  {
    // Keeps every field, including the operation to run; status and error are then set on the
    // copy.
    return Batch.StmSimple.newBuilder().mergeFrom(stm);
  }

  /**
   * Clone a {@link com.dalbelix.bloxweb.batch.Batch.StmTryCatch} builder such
   * that the two copies can be modified individually.
   */
  private static Batch.StmTryCatch.Builder cloneBuilder(
    Batch.StmTryCatch stm)
  {
    // Both branches are cleared so they can be replaced by their evaluated results.
    return Batch.StmTryCatch.newBuilder().mergeFrom(stm).clearTry().clearCatch();
  }

  /**
   * Clone a {@link com.dalbelix.bloxweb.batch.Batch.StmTxn} builder such that
   * the two copies can be modified individually.
   */
  private static Batch.StmTxn.Builder cloneBuilder(
    Batch.StmTxn stm)
  {
    // Child statements are cleared so the evaluated children can be appended without duplicating
    // the originals.
    return Batch.StmTxn.newBuilder().mergeFrom(stm).clearStm();
  }

  /**
   * Clone a {@link com.dalbelix.bloxweb.batch.Batch.StmPar} builder such that
   * the two copies can be modified individually.
   */
  private static Batch.StmPar.Builder cloneBuilder(
    Batch.StmPar stm)
  {
    return Batch.StmPar.newBuilder().mergeFrom(stm).clearStm();
  }

  /**
   * Clone a {@link com.dalbelix.bloxweb.batch.Batch.StmSeq} builder such that
   * the two copies can be modified individually.
   */
  private static Batch.StmSeq.Builder cloneBuilder(
    Batch.StmSeq stm)
  {
    // Used for the empty sequence, where nothing is appended, and after evaluation, where all
    // results are.
    return Batch.StmSeq.newBuilder().mergeFrom(stm).clearStm();
  }

  /**
   * Clone a {@link com.dalbelix.bloxweb.batch.Batch.Stm} builder such that the
   * two copies can be modified individually.
   */
  private static Batch.Stm.Builder cloneBuilder(
    Batch.Stm stm)
  {
    // Used for the Stm wrapper of every statement kind, including the DNS results from doNotRun.
    return Batch.Stm.newBuilder().mergeFrom(stm);
  }


  // -- control statements ----------------------------------------------------

  /**
   * Evaluate a {@link com.dalbelix.bloxweb.batch.Batch.StmSeq} statement.
   * This implies sequential evaluation of all contained statements.
   */
  private ListenableFuture<Batch.Stm.Builder> evaluate(
    final Batch.StmSeq seq, final Stm stm, final EvalContext parent)
  {
    // Start time is taken before any child runs, so the recorded span covers the whole sequence.
    final Date start = new Date();
    // Every child receives this same child context of parent.
    final EvalContext ctx = new EvalContext(parent);

    // MoreFutures.add is given this list for each child; the final transform reads it to combine
    // statuses and rebuild the children.
    final List<Stm.Builder> results = new ArrayList<Stm.Builder>();

    // special case for empty sequence statements
    if (seq.getStmCount() == 0)
    {
      // An empty sequence succeeds at once with no children.
      return Futures.immediateFuture(
        setTiming(
            cloneBuilder(stm)
              .setSeq(cloneBuilder(seq))
              .setStatus(Batch.Status.SUCCESS)
            , start));
    }

    // build up one big future from all child futures
    ListenableFuture<Stm.Builder> f =
      MoreFutures.add(results, evaluate(seq.getStm(0), ctx));
    // Each step is chained onto the previous future, so child i starts only after child i-1 has
    // completed.
    for (int i = 1; i < seq.getStmCount(); i++)
    {
      final Stm innerStm = seq.getStm(i);
      f = Futures.transform(f, new AsyncFunction<Stm.Builder,Stm.Builder>()
      {
        @Override
        public ListenableFuture<Stm.Builder> apply(Stm.Builder r)
        {
          // sequences stop at the first non successful result
          if (isSuccessful(r))
          {
            return MoreFutures.add(results, evaluate(innerStm, ctx));
          }
          else
          {
            return MoreFutures.add(results, doNotRun(innerStm));
          }
        }
      });
    }

    // link original seq statement to completed sub statements
    return Futures.transform(f, new Function<Stm.Builder,Stm.Builder>()
    {
      @Override
      public Stm.Builder apply(Stm.Builder r)
      {
        // The last builder r is ignored; the status comes from all collected results. Example:
        // SUCCESS, ERROR, DNS combine to ERROR_PARTIAL, while ERROR, DNS, DNS combine to ERROR.
        Batch.Status status = getCombinedStatus(results);
        return setTiming(cloneBuilder(stm)
                          .setSeq(cloneBuilder(seq)
                                    .addAllStm(buildAll(results)))
                          .setStatus(status), start);
      }
    });
  }

  /**
   * Evaluate a {@link com.dalbelix.bloxweb.batch.Batch.StmTryCatch} statement.
   * First evaluates the main statement after which the catch block should be
   * either skipped or evaluated in accordance to the result of the main
   * statement.
   */
  private ListenableFuture<Batch.Stm.Builder> evaluate(
    final Batch.StmTryCatch trycatch, final Stm stm,
    final EvalContext parent)
  {
    final Date start = new Date();
    // The try branch runs in this child context; the catch branch later gets its own fresh child
    // of parent, so it does not share the try's context.
    final EvalContext ctx = new EvalContext(parent);

    return Futures.transform(
    evaluate(trycatch.getTry(), ctx),
    new AsyncFunction<Batch.Stm.Builder,Batch.Stm.Builder>()
    {
      @Override
      public ListenableFuture<Batch.Stm.Builder> apply(
        final Batch.Stm.Builder tryStatus)
      {
        // When the try succeeds, the catch is not evaluated but recorded as DNS, and the whole
        // statement takes the try's SUCCESS status.
        if (isSuccessful(tryStatus))
        {
          Batch.Status catchStatus = getStatus(tryStatus);
          return Futures.immediateFuture(setTiming(cloneBuilder(stm)
              .setTryCatch(cloneBuilder(trycatch)
                .setTry(tryStatus)
                .setCatch(cloneBuilder(trycatch.getCatch())
                            .setStatus(Batch.Status.DNS)))
              .setStatus(catchStatus), start));
        }
        else
        {
          EvalContext catchCtx = new EvalContext(parent);
          ListenableFuture<Batch.Stm.Builder> catchf = evaluate(trycatch.getCatch(),
                                                      catchCtx);

          return Futures.transform(catchf,
            new Function<Batch.Stm.Builder,Batch.Stm.Builder>()
          {
            @Override
            public Batch.Stm.Builder apply(
              Batch.Stm.Builder catchRes)
            {
              // The statement takes the catch branch's status: a catch that succeeds turns a
              // failed try into SUCCESS, while the try's ERROR result stays recorded in the try
              // field.
              Batch.Status catchStatus = getStatus(catchRes);
              return setTiming(cloneBuilder(stm)
                  .setTryCatch(cloneBuilder(trycatch)
                    .setTry(tryStatus)
                    .setCatch(catchRes))
                  .setStatus(catchStatus), start);
            }
          });
        }
      }
    });
  }

  /**
   * Evaluate a {@link com.dalbelix.bloxweb.batch.Batch.StmPar} statement.
   * This involves parallel execution of the contained statements.
   */
  private ListenableFuture<Batch.Stm.Builder> evaluate(
    final Batch.StmPar par, final Stm stm, final EvalContext parent)
  {
    final Date start = new Date();
    final EvalContext ctx = new EvalContext(parent);
    List<ListenableFuture<Batch.Stm.Builder>> flist = new ArrayList<ListenableFuture<Batch.Stm.Builder>>();

    // Every child is launched in this loop without waiting, all sharing one child context, so
    // their work can overlap.
    for (Stm s : par.getStmList())
    {
      ListenableFuture<Batch.Stm.Builder> f = evaluate(s, ctx);
      flist.add(f);
    }

    // allAsList keeps input order, so results line up with the original children; if any child
    // future fails, the whole parallel statement fails instead of getting a combined status. An
    // empty parallel statement yields an empty list and SUCCESS.
    return Futures.transform(Futures.allAsList(flist),
      new Function<List<Batch.Stm.Builder>,Batch.Stm.Builder>()
    {
      @Override
      public Batch.Stm.Builder apply(List<Batch.Stm.Builder> resp)
      {
        Batch.Status status = getCombinedStatus(resp);
        return setTiming(cloneBuilder(stm)
                        .setParallel(cloneBuilder(par).addAllStm(buildAll(resp)))
                        .setStatus(status), start);
      }
    });
  }

  /**
   * Evaluate a {@link com.dalbelix.bloxweb.batch.Batch.StmTxn} delimited
   * statement which involves the execution of a set of delimited statements in
   * one transaction. This starts the transaction.
   */
  private ListenableFuture<Batch.Stm.Builder> evaluate(final Batch.StmTxn stm,
                                                       final Stm parentStm, final EvalContext parent)
  {
    final Date start = new Date();
    try {
      // The connector and transaction client are built synchronously; an exception there, such as
      // a bad URI or a missing key, lands in the outer catch.
      DelimTxnStm delimTxnClient = new DelimTxnStm(stm);

      // Once the service has started the transaction, its statements are evaluated inside it by
      // the overload that takes the DelimTxn.
      return MoreFutures.transform(delimTxnClient.getTxnClient().start(),
        new FutureTransform<DelimTxn, Batch.Stm.Builder>()
          {
          @Override
          public ListenableFuture<Batch.Stm.Builder> transform(
              DelimTxn txn)
          {
            return evaluate(stm, parent, parentStm, txn);
          }

          @Override
          public ListenableFuture<Batch.Stm.Builder> create(Throwable t)
          {
            try {
              // If starting the transaction fails, every sub statement is recorded as DNS and the
              // transaction statement as ERROR. doNotRun returns completed futures, so get does
              // not block here.
              List<Stm.Builder> subStms = new ArrayList();
              for (Stm s : stm.getStmList())
                subStms.add(doNotRun(s).get());
              final Stm.Builder result = cloneBuilder(parentStm)
                .setTransaction(cloneBuilder(stm)
                    .addAllStm(buildAll(subStms)));
              setError(result, t);
              return Futures.immediateFuture(setTiming(result, start));
            } catch(ExecutionException e) {
              return null;
            } catch(InterruptedException e) {
              return null;
            }
          }
          });
    } catch (Throwable t) {
        // Synchronous failures give an ERROR result without any sub statements, unlike the
        // failed-start path above.
        _logger.error("exception during evaluation of transaction statement", t);

        final Stm.Builder result =
          cloneBuilder(parentStm).setTransaction(cloneBuilder(stm));
        setError(result, t);

        return Futures.immediateFuture(setTiming(result, start));
    }
  }
  /**
   * Evaluate the statements of a {@link com.dalbelix.bloxweb.batch.Batch.StmTxn}
   * inside the already started transaction, then commit or abort it.
   */
  private ListenableFuture<Batch.Stm.Builder> evaluate(
      final Batch.StmTxn stm, final EvalContext parent, final Stm parentStm,
      final DelimTxn txn)
  {
    // Separate from the start time of the calling overload; this span covers statement execution
    // and the commit or abort.
    final Date start = new Date();
    final EvalContext ctx = new EvalContext(parent);
    // Import and export statements evaluated with this context read the transaction through
    // getDelimTxn and pass it to their delimited client.
    ctx.setDelimTxn(txn);

    final List<ListenableFuture<Stm.Builder>> flist =
      new ArrayList<ListenableFuture<Stm.Builder>>();
    // Shared between the abort callback and the completion of the final commit or abort.
    final AtomicBoolean finished = new AtomicBoolean(false);

    final Runnable cancelFun = new Runnable()
    {
      public void run()
      {
        // The flag makes the abort run at most once, however many statements fail. It also stops
        // any abort once the commit or abort issued below has completed, because the runnable
        // composed onto it sets the flag at that point.
        if (!finished.getAndSet(true)) {
          try
          {
            txn.abort();
          }
          catch (Exception e)
          {
            e.printStackTrace();
          }
        }
      }
    };
    // Set when a statement is already finished and unsuccessful by the time the loop reaches it;
    // every later statement is then recorded DNS instead of started.
    boolean abort = false;
    for (Stm s : stm.getStmList())
    {
      ListenableFuture<Stm.Builder> f;
      if (abort) {
        f = doNotRun(s);
      } else {
        // Within a transaction only ImportDelim and ExportDelim simple statements are allowed;
        // other simple kinds throw here, which fails the future of the calling transform.
        // Non-simple statements pass this check.
        if (s.hasSimple() &&
            !s.getSimple().hasImportDelim() &&
            !s.getSimple().hasExportDelim()) {
          throw new RuntimeException("Txn stm can have only ExportDelim or" +
            " ImportDelim statements.");
        }

        f = evaluate(s, ctx);
      }
      // abort the transaction if the statement fails or is not successful
      onFailure(f, cancelFun);

      // if f is already done and not successful we abort the transaction and
      // do not run the remaining statements
      if (f.isDone()) {
        // Catches only failures already complete at this point; statements failing later reach
        // cancelFun through onFailure, which aborts the transaction from the callback.
        try {
          abort = !isSuccessful(f.get());
        } catch (Exception e) {
          abort = true;
        }
      }

      flist.add(f);
    }

    // Fails as a whole if any statement's future fails, and the result built below then fails too.
    final ListenableFuture<List<Stm.Builder>> flistFuture =
        Futures.allAsList(flist);

    ListenableFuture<Object> f = null;
    try {
      // Commit or abort is issued right after all statements have been started, without waiting
      // for them to finish; the abort path is taken only when the loop saw an early failure.
      if (abort) {
        f = (ListenableFuture) txn.abort();
      } else {
        f = (ListenableFuture) txn.commit();
      }
    } catch (ServiceClientException e) {
      // A synchronous client error becomes a failed future, so the create branch below handles it
      // like an asynchronous one.
      f = Futures.immediateFailedFuture(e);
    }

    // When the commit or abort completes, the flag is set, so a statement failing afterwards does
    // not trigger another abort.
    final ListenableFuture<Object> f2 = MoreFutures.compose(f, new Runnable()
    {
      public void run()
      {
        finished.set(true);
      }
    });

    return Futures.transform(flistFuture, new AsyncFunction<List<Stm.Builder>,Stm.Builder>()
      {
        @Override
        public ListenableFuture<Stm.Builder> apply(final List<Stm.Builder> resp)
        {
          // The result waits first for all statements, then for the commit or abort.
          return MoreFutures.transform(f2, new FutureTransform<Object, Stm.Builder>()
            {

              @Override
              public ListenableFuture<Stm.Builder> create(Throwable e)
              {
                // A failed commit or abort marks the whole transaction ERROR while keeping each
                // sub statement's own result and the transaction id.
                return Futures.immediateFuture(setTiming(createError(stm, resp, parentStm, txn, e), start));
              }

              @Override
              public ListenableFuture<Stm.Builder> transform(Object emptyObject)
              {
                // On success the status combines the sub statements, so a committed transaction
                // can still report ERROR or ERROR_PARTIAL.
                Status status = getCombinedStatus(resp);
                Stm.Builder stmBuilder = cloneBuilder(parentStm).setTransaction(cloneBuilder(stm).addAllStm(buildAll(resp)).setTransactionId(txn.getTransactionId())).setStatus(status);
                return Futures.immediateFuture(setTiming(stmBuilder, start));
              }

            });
        }
      });
  }

  /**
   * Builds the transaction result with its evaluated sub statements and transaction id, then marks
   * it ERROR with the throwable's text through setError.
   */
  private Stm.Builder createError(
      final Batch.StmTxn stm, final List<Stm.Builder> resp,
      final Stm parentStm, DelimTxn txn, Throwable t)
  {
    final Stm.Builder result =
      cloneBuilder(parentStm).setTransaction(
                                             cloneBuilder(stm)
                                             .addAllStm(buildAll(resp))
                                             .setTransactionId(txn.getTransactionId()));
    setError(result, t);

    return result;
  }
  /**
   * Evaluate a {@link com.dalbelix.bloxweb.batch.Batch.StmSimple} statement
   * which can either be a simple operation, or a call to a service operation.
   */
  private ListenableFuture<Batch.Stm.Builder> evaluate(
    final Batch.StmSimple simple, final Stm stm,
    final EvalContext ctx)
  {
    // r is created before the dispatch so every branch, the error handlers and completeStmSimple
    // all fill in the same builder.
    ListenableFuture<Batch.Stm.Builder> f = null;
    Retry<?> retry = null;
    final Date start = new Date();
    final Batch.Stm.Builder r = cloneBuilder(stm).setSimple(cloneBuilder(simple));

    try
    {
      // fail, echo and noop complete immediately; fail records ERROR with its text without
      // throwing.
      if (simple.hasFail())
      {
        r.setStatus(Batch.Status.ERROR);
        r.setException(simple.getFail().getText());
        f = Futures.immediateFuture(r);
      }
      else if (simple.hasEcho())
      {
        System.err.println(simple.getEcho().getText());
        r.setStatus(Batch.Status.SUCCESS);
        f = Futures.immediateFuture(r);
      }
      else if (simple.hasNoop())
      {
        r.setStatus(Batch.Status.SUCCESS);
        f = Futures.immediateFuture(r);
      }
      else if (simple.hasS3Upload())
      {
        // Each operation kind is wrapped in a Retry whose constructor starts the first attempt at
        // once. Exceptions thrown inside the callable, such as a UsageException about keys, are
        // caught by Retry and count as failed attempts.
        retry = new Retry(simple.getRetry(), new Callable<ListenableFuture<?>>()
        {
          public ListenableFuture<?> call() throws Exception
          {
            return evaluate(simple.getS3Upload(), ctx);
          }
        });
      }
      else if (simple.hasS3Download())
      {
        retry = new Retry(simple.getRetry(), new Callable<ListenableFuture<?>>()
        {
          public ListenableFuture<?> call() throws Exception
          {
            return evaluate(simple.getS3Download(), ctx);
          }
        });
      }
      else if (simple.hasImportDelim())
      {
        retry = new Retry(simple.getRetry(), new Callable<ListenableFuture<?>>()
        {
          public ListenableFuture<?> call() throws Exception
          {
            return evaluate(simple.getImportDelim(), ctx);
          }
        });
      }
      else if (simple.hasExportDelim())
      {
        retry = new Retry(simple.getRetry(), new Callable<ListenableFuture<?>>()
        {
          public ListenableFuture<?> call() throws Exception
          {
            return evaluate(simple.getExportDelim(), ctx);
          }
        });
      }
      else if (simple.hasCallProto())
      {
        retry = new Retry(simple.getRetry(), new Callable<ListenableFuture<?>>()
        {
          public ListenableFuture<?> call() throws Exception
          {
            return evaluate(simple.getCallProto(), ctx);
          }
        });
      }
      else if (simple.hasExecStm())
      {
        retry = new Retry(simple.getRetry(), new Callable<ListenableFuture<?>>()
        {
          public ListenableFuture<?> call() throws Exception
          {
            return evaluate(simple.getExecStm(), ctx);
          }
        });
      }
      else
      {
        // An unknown simple kind fails the future instead of recording ERROR, so the enclosing
        // container's future fails too.
        Throwable error =
          new RuntimeException("invalid simple statement: " + simple.toString());

        return Futures.immediateFailedFuture(error);
      }

      // completeStmSimple turns the retry outcome into SUCCESS or ERROR on r, so an operation
      // failure never fails this future.
      if (retry != null) f = completeStmSimple(retry.future, r);
    }
    catch (UsageException e)
    {
      // Reached for exceptions raised outside the callables, such as a negative retry count from
      // the Retry constructor; the recorded text is only the message.
      _logger.error(simple.toString(), e);
      setError(r, e.getMessage());
      f = Futures.immediateFuture(r);
    }
    catch (Throwable e)
    {
      // Any other synchronous throwable is recorded through setError, with the full stack trace
      // unless it is a ServiceClientException.
      _logger.error(simple.toString(), e);
      setError(r, e);
      f = Futures.immediateFuture(r);
    }

    // Timing is applied when f completes, so the end time reflects when the operation finished.
    return setTiming(f, start);
  }

  /**
   * Repeats an asynchronous action right after each failure until it succeeds or retries run out,
   * exposing the outcome in one settable future. Example: retries 2 allows three attempts; the
   * first and second failures drop retriesLeft to 1 and 0, and a third failure sets the exception
   * on future.
   */
  public static class Retry<T> {
    final Callable<ListenableFuture<? extends T>> action;
    final SettableFuture<T> future = SettableFuture.create();
    /**
     * Changed on whichever thread reports a failure; attempts never overlap, since the next one
     * starts only after the previous one has failed.
     */
    long retriesLeft;

    Retry(long retries,
          Callable<ListenableFuture<? extends T>> action)
    {
      // Negative counts are rejected before any attempt runs.
      if (retries < 0) {
        throw new UsageException("invalid 'retry' configuration: "+retries);
      }
      this.retriesLeft = retries;
      this.action = action;
      // The first attempt starts inside the constructor, so the action must be ready to call
      // before construction finishes.
      run();
    }

    void run()
    {
      try {
        // Both an exception thrown by call and a failed returned future go to fail, so they count
        // alike.
        ListenableFuture<? extends T> lf = action.call();
        Futures.addCallback(lf, new FutureCallback<T>()
            {
              public void onSuccess(T a)
              {
                future.set(a);
              }
              public void onFailure(Throwable e)
              {
                fail(e);
              }
            });
      } catch (Exception e) {
        fail(e);
      }
    }

    /**
     * There is no delay between attempts; the next one starts on the thread that delivered the
     * failure. Only the final error reaches future, earlier ones are dropped.
     */
    void fail(Throwable error)
    {
      if (retriesLeft == 0) {
        future.setException(error);
      } else {
        retriesLeft -= 1;
        run();
      }
    }
  }

  /**
   * Create a result for a statement that will not be executed.
   */
  private ListenableFuture<Batch.Stm.Builder> doNotRun(Batch.Stm stm)
  {
    // Keeps all fields of the statement and adds DNS, without evaluating children or setting
    // times.
    return Futures.immediateFuture(cloneBuilder(stm).setStatus(Batch.Status.DNS));
  }


  // -- simple statements ----------------------------------------------------

  /**
   * Evaluate a {@link com.dalbelix.bloxweb.batch.Batch.S3Upload}
   * statement. This will upload a file into S3 storage.
   */
  private ListenableFuture<?> evaluate(
    Batch.S3Upload upload, EvalContext ctx)
    throws IOException, FileNotFoundException, URISyntaxException
  {
    String file = upload.getFile();
    // An invalid URL throws URISyntaxException here, inside the Retry callable, so it counts as a
    // failed attempt.
    URI url = new URI(upload.getUrl());
    // Driver key name, replaced by the statement's own key when it has one; it stays null if
    // neither exists.
    String key = _keyName;

    if (upload.hasKey())
    {
      key = upload.getKey();
    }

    String configSection = "s3:default";
    if (upload.hasConfig())
      configSection = upload.getConfig();

    // Upload takes a full section name, such as s3:backup, and rejects any name not starting with
    // s3:.
    if (!configSection.startsWith("s3:"))
    {
      throw new UsageException("config section name for s3 statements needs to starts with 's3'");
    }

    return getS3Client(configSection).upload(new File(file), url, key);
  }
  
  /**
   * Evaluate a {@link com.dalbelix.bloxweb.batch.Batch.S3Download} 
   * statement. This will download a file from S3 storage.
   */
  private ListenableFuture<?> evaluate(
    Batch.S3Download download, EvalContext ctx)
    throws IOException, URISyntaxException
  {
    String file = download.getFile();
    URI url = new URI(download.getUrl());
    
    String configSection = "s3:default";
    // Unlike upload, download takes a bare name and adds the prefix itself, so a config of backup
    // reads section s3:backup; no key name is passed.
    if (download.hasConfig())
      configSection = "s3:" + download.getConfig();
    
    return getS3Client(configSection).download(new File(file), url);
  }

  /**
   * Evaluate a {@link com.dalbelix.bloxweb.batch.Batch.ImportDelim}.
   */
  private ListenableFuture<?> evaluate(
    final Batch.ImportDelim imp, EvalContext ctx)
    throws ServiceClientException, URISyntaxException, IOException, NoSuchKeyException
  {
    // Building the client checks that a local data file exists for imports, throwing
    // UsageException otherwise.
    DelimImportStm delimStm = new DelimImportStm(imp);

    DelimServiceClient client = delimStm.getClient();

    // Null when the context carries no transaction; otherwise the context's transaction is passed
    // to the import.
    DelimTxn txn = ctx.getDelimTxn().orElse(null);

    // full selects PUT instead of POST for the import request.
    boolean full = false;
    if (imp.hasFull())
    {
      full = imp.getFull();
    }

    // Stays null when unset, so DelimImportOptions sees the absence rather than false.
    Boolean abortOnError = null;
    if (imp.hasAbortOnError())
    {
      abortOnError = imp.getAbortOnError();
    }

    String key = _keyName;

    DelimOutputOptions output = null;

    // outUrl wins over outFile, and the import's own key is used only for URL output. An outFile
    // of - sends output to standard out.
    if (delimStm.hasOutputUrl())
    {
      if (imp.hasKey())
      {
        key = imp.getKey();
      }

      output = new DelimOutputOptions(delimStm.getOutputUrl(), key);
    }
    else if (delimStm.hasOutputFile())
    {
      if ("-".equals(delimStm.getOutputFilePath()))
      {
        // write to stdout
        output = new DelimOutputOptions(System.out);
      }
      else
      {
        output = new DelimOutputOptions(
                delimStm.getOutputFile(),
                delimStm.hasGzip() && delimStm.getGzip());
      }
    }

    // Unless errors are to be returned only on error, the output stream is obtained now, before
    // the import starts; otherwise the output options are switched to that mode.
    if (!imp.getErrorFileOnlyOnError() && output != null)
      output.getOutputStream();

    if (imp.getErrorFileOnlyOnError() && output != null)
    {
      output.returnErrorsOnErrorOnly();
    }

    Input inputInfo = null;

    // the dataUrl and dataFile fields take precedence over input
    if (imp.hasDataUrl())
    {
      // Precedence: dataUrl, then dataFile, then input; with none of them the statement fails with
      // a usage error.
      inputInfo = Input.newBuilder().setUrl(imp.getDataUrl()).build();
    }
    else if (imp.hasDataFile())
    {
      inputInfo = Input.newBuilder().setFile(imp.getDataFile()).build();
    }
    else if (imp.hasInput())
    {
      inputInfo = imp.getInput();
    }
    else
    {
      throw new UsageException("input is required");
    }

    DelimImportOptions options;

    // Download compressed files directly from URL
    if (inputInfo.hasUrl())
    {
      // URL input is trimmed and parsed here, then passed as a URI rather than read locally, with
      // gzip taken from the statement.
      String url = inputInfo.getUrl().trim();
      URI uri = new URI(url);   // Throws exception if URI syntax invalid

      options = new DelimImportOptions(
              uri, key, abortOnError,
              delimStm.hasGzip() && delimStm.getGzip());
    }
    else
    {
      // Not a URL: Read file or inline data
      DataSource inputData = DataSources.fromProtoInput(inputInfo);
      // File or inline input is read completely into memory and sent as bytes, never flagged as
      // gzip.
      options = new DelimImportOptions(
              inputData.readBytes(), abortOnError, false);
    }

    ListenableFuture<DelimTxnPart> importOut =
      client.importFile(full ? HttpMethod.PUT : HttpMethod.POST,
        options, Optional.ofNullable(output), Optional.ofNullable(txn));
    return Futures.transform(importOut, new Function<DelimTxnPart, DelimTxnPart>()
    {

      @Override
      public DelimTxnPart apply(DelimTxnPart part)
      {
        // The message is only printed; import errors reported by the part do not change the
        // statement's SUCCESS status.
        if (imp.hasPrintTdxImportErrors() && imp.getPrintTdxImportErrors() && part.hasImportErrors())
        {
          System.err.println("TDX import to " + imp.getService() + " has import errors.");
        }
        return part;
      }
    });
  }

  /**
   * Return stream to pipe to based on a file/destination. It can be stdout,
   * the logger or a regular file.
   */
  private DisposableOutputStream pipeTo(String dest, Level logLevel)
  {
    // A null, blank or - destination means standard out, wrapped so disposal does not close it.
    if (dest == null || "".equals(dest.trim()) || "-".equals(dest))
    {
      return DisposableOutputStream.dontCloseOnDispose(System.out);
    }

    // logger routes output lines to the driver's logger at the given level.
    if ("logger".equals(dest))
    {
      _logger.info("Piping exec stm to logger");
      return DisposableOutputStream.dontCloseOnDispose(
              new LoggingOutputStream(_logger, logLevel));
    }

    try
    {
      // Files are buffered and wrapped with closeOnDispose, unlike the stdout and logger cases;
      // opening an existing file truncates it.
      return DisposableOutputStream
              .closeOnDispose(
                      new BufferedOutputStream(
                              new FileOutputStream(dest)));
    }
    catch (FileNotFoundException e)
    {
      // An unwritable destination does not fail the statement; output falls back to standard out.
      _logger.error("Could not write to " + dest + ", writing to stdout.");
      return DisposableOutputStream.dontCloseOnDispose(System.out);
    }
  }

  /**
   * Evaluate a {@link com.dalbelix.bloxweb.batch.Batch.Exec}
   */
  private ListenableFuture<?> evaluate(
          final Batch.Exec exec, final EvalContext ctx)
          throws ServiceClientException, URISyntaxException,
          IOException
  {
    // The process runs on the general executor so the blocking wait does not hold the caller's
    // thread; that pool is shared with S3 clients, so its size bounds concurrent exec statements.
    return _executor.submit(new Callable<Integer>()
    {
      @Override
      public Integer call() throws Exception
      {
        // When piped to the logger, stdout is logged at INFO and stderr at WARN.
        DisposableOutputStream stdoutStream =
          pipeTo(exec.getPipeStdoutTo(), Level.INFO);
        DisposableOutputStream stderrStream =
          pipeTo(exec.getPipeStderrTo(), Level.WARN);
        int exitValue = -1;
        try
        {
          exitValue = ProcessExec.exec(
            exec.getTimeout(),
            exec.getDestroyOnTimeout(),
            stdoutStream,
            stderrStream,
            exec.getCommandList().toArray(new String[exec.getCommandCount()]));
          // Any nonzero exit fails the future, which completeStmSimple turns into ERROR after
          // Retry has used up its attempts.
          if (exitValue != 0)
          {
            throw new RuntimeException("Exit value of exec process was " + exitValue);
          }
        }
        catch (TimeoutException e)
        {
          // The TimeoutException is rethrown as a RuntimeException that names the configured
          // timeout.
          throw new RuntimeException("Exec stm did not terminate in " + exec.getTimeout() + " seconds as specified in timeout parameter.");
        }
        return exitValue;
      }
    });
  }

  /**
   * Evaluate a {@link com.dalbelix.bloxweb.batch.Batch.ExportDelim}
   */
  private ListenableFuture<?> evaluate(
          final Batch.ExportDelim delim, EvalContext ctx)
          throws ServiceClientException, URISyntaxException,
          IOException, NoSuchKeyException
  {
    // For exports the data fields name the destination; getClient skips the existence check, since
    // isImport is false.
    DelimExportStm delimStm = new DelimExportStm(delim);

    DelimServiceClient client = delimStm.getClient();
    DelimTxn txn = ctx.getDelimTxn().orElse(null);

    String key = _keyName;

    DelimOutputOptions output = null;

    // Unlike imports, gzip applies to both URL and file output.
    boolean gzip = delimStm.hasGzip() && delimStm.getGzip();
    if (delimStm.hasOutputUrl())
    {
      // As for imports, the statement's key overrides the driver key only for URL output.
      if (delim.hasKey())
      {
        key = delim.getKey();
      }

      output = new DelimOutputOptions(delimStm.getOutputUrl(), key, gzip);
    }
    else if (delimStm.hasOutputFile())
    {
      if ("-".equals(delimStm.getOutputFilePath()))
      {
        // write to stdout
        output = new DelimOutputOptions(System.out);
      }
      else
      {
        output = new DelimOutputOptions(delimStm.getOutputFile(), gzip);
      }
    }

    // With neither dataUrl nor dataFile set, output stays null and is passed on as null.
    return client.getDelimitedFile(output, txn);
  }

  /**
   * Evaluate a {@link com.dalbelix.bloxweb.batch.Batch.CallProto}.
   */
  private ListenableFuture<?> evaluate(
    final Batch.CallProto proto, EvalContext ctx)
    throws ServiceClientException, URISyntaxException, IOException,
    NoSuchKeyException
  {
    // Input is optional; without it no request body is set on the exchange.
    Optional<DataSource> input = proto.hasInput() ?
      Optional.ofNullable(DataSources.fromProtoInput(proto.getInput())) :
      Optional.empty();
    // - writes the response to standard out, any other path is overwritten with the full response
    // through Guava Files.write, and no outputFile leaves the response unsaved.
    final String filename = proto.hasOutputFile() ? proto.getOutputFile() : null;

    return Futures.transform(evaluate(proto, ctx, input),
      new AsyncFunction<DataSource,DataSource>()
    {
      @Override
      public ListenableFuture<DataSource> apply(DataSource resp) throws Exception
      {
        if (filename != null)
        {
          if (filename.equals("-"))
          {
            System.out.write(resp.readBytes());
          }
          else
          {
            File f = new File(filename);
            byte[] data = resp.readBytes();
            Files.write(data, f);
          }
        }

        // The response passes through unchanged as the operation's result.
        return Futures.<DataSource>immediateFuture(resp);
      }
    });
  }

  /**
   * Evaluate a {@link com.dalbelix.bloxweb.batch.Batch.CallProto}.
   */
  private ListenableFuture<DataSource> evaluate(final Batch.CallProto proto,
          EvalContext ctx, Optional<DataSource> input) throws ServiceClientException, URISyntaxException, IOException,
                                     NoSuchKeyException
  {
    // getClient rejects methods other than POST, GET and DELETE before any request is sent.
    ProtobufServiceClient client =
      new CallProtoStm(proto).getClient();

    // One exchange object carries both request and response; the client fills in the response,
    // which is read back after the future completes.
    ProtoBufExchange ex = new ProtoBufExchange(null, (com.google.protobuf.Message.Builder) null, Optional.empty());

    // format defaults to false when unset.
    final boolean format = proto.hasFormat() ? proto.getFormat() : false;
    final ProtoBufEncoding encoding = proto.getEncoding();

    // Only JSON and BINARY request encodings are accepted; others throw IllegalArgumentException,
    // which Retry counts as a failed attempt.
    if (input.isPresent())
    {
      if (encoding == ProtoBufEncoding.JSON)
      {
        ex.setRequestJSON(input.get().readString());
      }
      else if (encoding == ProtoBufEncoding.BINARY)
      {
        ex.setRequestBytes(input.get().readBytes());
      }
      else
        throw new IllegalArgumentException("Encoding currently not supported: " + encoding);
    }

    Batch.HttpMethod method = proto.getMethod();

    ListenableFuture<?> future = null;

    if (method == Batch.HttpMethod.POST)
    {
      future = client.postMessage(ex);
    }
    else if (method == Batch.HttpMethod.GET)
    {
      future = client.getMessage(ex);
    }
    else
    {
      // Only DELETE reaches this branch, since getClient has already rejected every other method.
      future = client.deleteMessage(ex);
    }

    return Futures.transform(future, new AsyncFunction<Object, DataSource>()
    {
      @Override
      public ListenableFuture<DataSource> apply(Object __) throws Exception
      {
        Object r = null;
        // The response is read in the request's encoding: JSON as a string, optionally
        // pretty-printed, BINARY as bytes.
        if (encoding == Batch.ProtoBufEncoding.JSON)
        {
          String json = ex.getResponseJSON();
          if (format)
          {
            json = formatJSON(json);
          }
          r = new StringDataSource(json);
        }
        else if (encoding == ProtoBufEncoding.BINARY)
        {
          r = new ByteArrayDataSource(ex.getResponseBytes());
        }

        return Futures.immediateFuture((DataSource)r);
      }
    });
  }

  /**
   * Pretty-prints JSON through Gson; if parsing or printing fails, the text is returned unchanged
   * rather than failing the call.
   */
  private static String formatJSON(String json)
  {
    try
    {
      Gson g = new GsonBuilder().setPrettyPrinting().create();
      JsonParser p = new JsonParser();
      JsonElement e = p.parse(json);
      return g.toJson(e);
    }
    catch (Exception e)
    {
      return json;
    }
  }

  // -- s3 support ------------------------------------------------------------

  private S3Client getS3Client(String sectionName)
  {
    // A new client is created per statement but shares the driver's executors and chunk size.
    // getKeyProvider throws when no key directory is available, so S3 statements cannot run
    // without one.
    return new S3Client(
            ClientConfigUtils.getAWSCredentials(
                    _config, sectionName, _logger),
                    _s3HttpExecutor, _executor,
                    _chunkSize, getKeyProvider());
  }


  // -- helpers ---------------------------------------------------------------

  /**
   * Return the Status field of a Stm. The Status field is a required field
   * which should be available in all toplevel statements.
   */
  private static Status getStatus(Batch.Stm.Builder r)
  {
    // The try/catch evaluation uses this to copy a branch status; a missing status throws instead
    // of falling back to a default.
    if (!r.hasStatus())
    {
      throw new IllegalArgumentException("expected a status for: " +
        r.toString());
    }

    return r.getStatus();
  }

  /**
   * Combine the Status field of a number of Stm fields. The combined value is
   * ERROR_PARTIAL if at least one field has an ERROR_PARTIAL status, but also
   * if the statuses of the fields are a mixture of ERROR and SUCCESS values.
   */
  private static Status getCombinedStatus(List<Batch.Stm.Builder> rs)
  {
    // DNS sets neither flag, so a list of only DNS results, or an empty list, combines to SUCCESS.
    // ERROR_PARTIAL returns at once, before later entries are checked for a status.
    boolean success = false;
    boolean error = false;
    
    for (Batch.Stm.Builder r : rs)
    {
      if (!r.hasStatus())
      {
        throw new IllegalArgumentException("expected a status for: " +
          r.toString());
      }

      if (r.getStatus() == Batch.Status.SUCCESS)
      {
        success = true;
      }
      if (r.getStatus() == Batch.Status.ERROR)
      {
        error = true;
      }
      if (r.getStatus() == Batch.Status.ERROR_PARTIAL)
      {
        return Batch.Status.ERROR_PARTIAL;
      }
    }
    
    // Example: SUCCESS and ERROR give ERROR_PARTIAL, ERROR and DNS give ERROR.
    if (error && success)
    {
      return Batch.Status.ERROR_PARTIAL;
    }
    
    if (error)
    {
      return Batch.Status.ERROR;
    }

    return Batch.Status.SUCCESS;
  }

  private static List<Batch.Stm> buildAll(List<Batch.Stm.Builder> builders)
  {
    // Results are built in order, so positions match the original child order.
    List<Batch.Stm> result = new ArrayList<Batch.Stm>();

    for (Batch.Stm.Builder b : builders)
    {
      result.add(b.build());
    }

    return result;
  }


  // -- future stuff ----------------------------------------------------------

  private <A> ListenableFuture<Batch.Stm.Builder> completeStmSimple(
    ListenableFuture<A> f, final Batch.Stm.Builder s)
  {
    // Maps the operation's outcome onto the statement: any value means SUCCESS and is discarded, a
    // failure becomes ERROR with its text. Either way the returned future succeeds.
    return MoreFutures.transform(f, new FutureTransform<A,Batch.Stm.Builder>()
    {
      @Override
      public ListenableFuture<Batch.Stm.Builder> transform(A ret)
      {
        s.setStatus(Batch.Status.SUCCESS);
        return Futures.immediateFuture(s);
      }

      @Override
      public ListenableFuture<Batch.Stm.Builder> create(Throwable err)
      {
        setError(s, err);
        return Futures.immediateFuture(s);
      }
    });
  }

  private static boolean isSuccessful(Batch.Stm.Builder stm)
  {
    // DNS, ERROR and ERROR_PARTIAL all count as unsuccessful, which is how sequences and
    // transactions decide to skip later statements.
    return stm.getStatus() == Batch.Status.SUCCESS;
  }

  public static boolean isSuccessful(Batch.Spec stm)
  {
    // Meant for callers of execute; unlike the builder overload it first requires a status to be
    // present.
    return stm.getStm().hasStatus() &&
      stm.getStm().getStatus() == Batch.Status.SUCCESS;
  }

  private void setError(Batch.Stm.Builder r, Throwable t)
  {
    // Service client errors record only their toString, other throwables the full stack trace.
    if (t instanceof ServiceClientException)
    {
      setError(r, t.toString());
    }
    else
    {
      setError(r, Throwables.getStackTraceAsString(t));
    }
  }

  private void onFailure(ListenableFuture<Batch.Stm.Builder> f, final Runnable runnable)
  {
    // Runs the action on a failed future and also on a completed one whose status is not SUCCESS,
    // DNS included. In a transaction that means skipped statements also call cancelFun, which its
    // flag makes a no-op after the first abort.
    Futures.addCallback(f, new FutureCallback<Batch.Stm.Builder>() {

      @Override
      public void onFailure(Throwable error)
      {
        runnable.run();
      }

      @Override
      public void onSuccess(Batch.Stm.Builder result)
      {
        if (result.getStatus() != Batch.Status.SUCCESS)
        {
          runnable.run();
        }
      }
    });
  }

  private void setError(final Batch.Stm.Builder r, String t)
  {
    // The description, when set, is logged first so the error can be located in the spec.
    if (r.hasDescription())
      _logger.error("at '" + r.getDescription() + "'");
    _logger.error(t);
    // Overwrites whatever status the builder already had.
    r.setStatus(Batch.Status.ERROR);
    r.setException(t);
  }

  private Batch.Stm.Builder setTiming(
    final Batch.Stm.Builder s, final Date start)
  {
    // The end time is taken now, when the builder is finalized.
    return setTiming(s, start, new Date());
  }

  private Batch.Stm.Builder setTiming(
    final Batch.Stm.Builder s, final Date start, final Date end)
  {
    // Completion is logged for every statement with a description, whatever its status.
    if (s.hasDescription())
      _logger.info("completed '" + s.getDescription() + "'");

    return s
      .setEndTime(TimeUtils.format(end))
      .setStartTime(TimeUtils.format(start));
  }

  private ListenableFuture<Batch.Stm.Builder> setTiming(
    ListenableFuture<Batch.Stm.Builder> f, final Date start)
  {
    // start was captured when the statement began; the end is taken when f completes. A failed f
    // stays failed and gets no timing.
    return Futures.transform(f,
      new AsyncFunction<Batch.Stm.Builder,Batch.Stm.Builder>()
    {
      @Override
      public ListenableFuture<Batch.Stm.Builder> apply(Batch.Stm.Builder r)
      {
        return Futures.immediateFuture(setTiming(r, start));
      }
    });
  }
  /**
   * Builds a ServiceConnector for a service statement from accessors that subclasses map onto
   * their message fields. It is an inner class, so it can use the driver's config, logger, key
   * provider and transport cache.
   */
  abstract class AbstractStm {

    protected ServiceConnector getServiceConnector()
            throws URISyntaxException, NoSuchKeyException
    {
      String serviceUrl = getService();

      URI url = new URI(serviceUrl);

      Batch.TransportConfig transportConfig;
      // Transport source precedence: a direct config name, then an explicit transport message,
      // then a default TCP config limited by the driver's connection setting when one is
      // configured.
      if (hasConfig())
      {
        // issue a deprecation warning and proceed
        _logger.warn("Directly using the config field is deprecated, please use a transport message with a config");
        transportConfig = ClientConfigUtils.convertToTransportConfig(
                _config, getConfig(), _logger);
      }
      else if (hasTransport())
      {
        transportConfig = getTransportConfig();
      }
      else
      {
        if (_tcpMaxConnectionsPerAddress == -1)
        {
            transportConfig = ClientConfigUtils.getTcpTransportConfig();
        } else
        {
            transportConfig = ClientConfigUtils.getTcpTransportConfig(_tcpMaxConnectionsPerAddress);
        }
      }

      ServiceConnector c = ServiceConnector.create(url.toString());
      
      // Resolves through the cache, so statements with the same transport config share one
      // transport.
      Transport transport = getTransport(transportConfig);
      
      if (hasSignatureAuthentication())
      {
        Batch.SignatureAuth signature = getSignatureAuthentication();
        
        // A signature's own key directory is used only when it differs from the driver's;
        // otherwise the driver's provider applies and throws UsageException if it is unavailable.
        KeyProvider kp = signature.hasKeydir() &&
                         !signature.getKeydir().equals(_keyDir) ? 
                         new DirectoryKeyProvider(new File(signature.getKeydir())) :
                         getKeyProvider();
        
        // Signing wraps the shared transport for this connector only, so the cached transport
        // itself stays unsigned.
        transport = Transports.sign(transport, 
                                    signature.getUsername(), 
                                    kp.getPrivateKey(signature.getKeyname()));
      }
      
      c.setTransport(transport);
      c.setGZIP(getGzip());

      return c;
    }
    
    public abstract boolean hasBody();
    public abstract String getService();

    public abstract boolean hasSignatureAuthentication();
    public abstract Batch.SignatureAuth getSignatureAuthentication();
    
    public abstract boolean hasConfig();
    public abstract String getConfig();

    public abstract boolean hasTransport();
    public abstract Batch.TransportConfig getTransportConfig();

    public abstract boolean hasGzip();
    public abstract boolean getGzip();
  }

  /**
   * Adds input and output locations for delimited statements and builds a DelimServiceClient from
   * the connector; a request body is expected unless the input is a URL.
   */
  abstract class DelimImportExportStm extends AbstractStm {

    public abstract boolean isImport();

    public boolean hasBody()
    {
      return !hasInputUrl();
    }

    public abstract boolean hasInputFile();
    public abstract String getInputFilePath();

    public abstract boolean hasInputUrl();
    public abstract String getInputUrlPath();

    public abstract boolean hasOutputFile();
    public abstract String getOutputFilePath();

    public abstract boolean hasOutputUrl();
    public abstract String getOutputUrlPath();

    public DelimServiceClient getClient() throws URISyntaxException, NoSuchKeyException
    {
      File inputFile = null;
      if (hasInputFile())
      {
        inputFile = getInputFile();

        // Only imports require an existing local file; exports report no input at all.
        if (isImport() && !inputFile.exists())
        {
          throw new UsageException("file '" + inputFile.getPath() + "' does not exist");
        }
      }

      ServiceConnector s = getServiceConnector();

      return s.createDelimClient();
    }

    public URI getInputUrl() throws URISyntaxException
    {
      return new URI(getInputUrlPath());
    }

    public URI getOutputUrl() throws URISyntaxException
    {
      return new URI(getOutputUrlPath());
    }

    public File getInputFile()
    {
      return new File(getInputFilePath());
    }

    public File getOutputFile()
    {
      return new File(getOutputFilePath());
    }
  }

  /**
   * Maps an ImportDelim onto the delimited accessors: dataFile and dataUrl are inputs, outFile and
   * outUrl outputs.
   */
  class DelimImportStm extends DelimImportExportStm {

    private Batch.ImportDelim _delim = null;

    public DelimImportStm(Batch.ImportDelim delim) {
      this._delim = delim;
    }
    @Override
    public boolean isImport()
    {
      return true;
    }

    @Override
    public String getService()
    {
      return _delim.getService();
    }

    @Override
    public boolean hasInputFile()
    {
      return _delim.hasDataFile();
    }

    @Override
    public String getInputFilePath()
    {
      return _delim.getDataFile();
    }

    @Override
    public boolean hasInputUrl()
    {
      return _delim.hasDataUrl();
    }

    @Override
    public String getInputUrlPath()
    {
      return _delim.getDataUrl();
    }

    @Override
    public boolean hasOutputFile()
    {
      return _delim.hasOutFile();
    }

    @Override
    public String getOutputFilePath()
    {
      return _delim.getOutFile();
    }

    @Override
    public boolean hasOutputUrl()
    {
      return _delim.hasOutUrl();
    }

    @Override
    public String getOutputUrlPath()
    {
      return _delim.getOutUrl();
    }

    @Override
    public boolean hasConfig()
    {
      return _delim.hasConfig();
    }

    @Override
    public String getConfig()
    {
      return _delim.getConfig();
    }

    @Override
    public boolean hasTransport()
    {
      return _delim.hasTransport();
    }

    @Override
    public Batch.TransportConfig getTransportConfig()
    {
      return _delim.getTransport();
    }

    @Override
    public boolean hasGzip()
    {
      return _delim.hasGzip();
    }

    @Override
    public boolean getGzip()
    {
      return _delim.getGzip();
    }

    @Override
    public boolean hasSignatureAuthentication()
    {
      return _delim.hasSignature();
    }
    
    @Override
    public Batch.SignatureAuth getSignatureAuthentication()
    {
      return _delim.getSignature();
    }
  }

  /**
   * Maps an ExportDelim: its dataFile and dataUrl are outputs, and the input getters must not be
   * called, since the has-methods report no input.
   */
  class DelimExportStm extends DelimImportExportStm {

    private Batch.ExportDelim _delim = null;

    public DelimExportStm(Batch.ExportDelim delim) {
      this._delim = delim;
    }
    @Override
    public boolean isImport()
    {
      return false;
    }

    @Override
    public String getService()
    {
      return _delim.getService();
    }

    @Override
    public boolean hasInputFile()
    {
      // exports don't have input
      return false;
    }

    @Override
    public String getInputFilePath()
    {
      // Reached only if a caller ignores hasInputFile.
      throw new NotImplementedException();
    }

    @Override
    public boolean hasInputUrl()
    {
      // exports don't have input
      return false;
    }

    @Override
    public String getInputUrlPath()
    {
      throw new NotImplementedException();
    }

    @Override
    public boolean hasOutputFile()
    {
      return _delim.hasDataFile();
    }

    @Override
    public String getOutputFilePath()
    {
      return _delim.getDataFile();
    }

    @Override
    public boolean hasOutputUrl()
    {
      return _delim.hasDataUrl();
    }

    @Override
    public String getOutputUrlPath()
    {
      return _delim.getDataUrl();
    }

    @Override
    public boolean hasConfig()
    {
      return _delim.hasConfig();
    }

    @Override
    public String getConfig()
    {
      return _delim.getConfig();
    }

    @Override
    public boolean hasTransport()
    {
      return _delim.hasTransport();
    }

    @Override
    public Batch.TransportConfig getTransportConfig()
    {
      return _delim.getTransport();
    }

    @Override
    public boolean hasGzip()
    {
      return _delim.hasGzip();
    }

    @Override
    public boolean getGzip()
    {
      return _delim.getGzip();
    }

    @Override
    public boolean hasSignatureAuthentication()
    {
      return _delim.hasSignature();
    }

    @Override
    public Batch.SignatureAuth getSignatureAuthentication()
    {
      return _delim.getSignature();
    }
  }

  /**
   * Connector source for a transaction statement; it yields a transaction client instead of a
   * delimited one.
   */
  class DelimTxnStm extends AbstractStm {

    private Batch.StmTxn _delim = null;

    public DelimTxnStm(Batch.StmTxn delim) {
      this._delim = delim;
    }

    @Override
    public boolean hasBody() {
      return true;
    }

    @Override
    public String getService()
    {
      return _delim.getService();
    }

    public DelimTxnServiceClient getTxnClient() throws URISyntaxException, NoSuchKeyException
    {
      ServiceConnector s = getServiceConnector();

      return s.createDelimTxnClient();
    }

    @Override
    public boolean hasConfig()
    {
      return _delim.hasConfig();
    }

    @Override
    public String getConfig()
    {
      return _delim.getConfig();
    }

    @Override
    public boolean hasTransport()
    {
      return _delim.hasTransport();
    }

    @Override
    public Batch.TransportConfig getTransportConfig()
    {
      return _delim.getTransport();
    }

    /**
     * hasGzip true with getGzip false turns compression off on every transaction connector,
     * whatever the statement says.
     */
    @Override
    public boolean hasGzip()
    {
      return true;
    }

    @Override
    public boolean getGzip()
    {
      return false;
    }

    @Override
    public boolean hasSignatureAuthentication()
    {
      return _delim.hasSignature();
    }

    @Override
    public Batch.SignatureAuth getSignatureAuthentication()
    {
      return _delim.getSignature();
    }
  }

  /**
   * Connector source for a protobuf call, adding method validation and the request encoding before
   * the client is created.
   */
  class CallProtoStm extends AbstractStm {

    private Batch.CallProto _stm = null;

    public CallProtoStm(Batch.CallProto stm) {
      this._stm = stm;
    }

    public ProtobufServiceClient getClient() throws URISyntaxException, NoSuchKeyException
    {
      Batch.HttpMethod method = _stm.getMethod();

      // The method check comes before connecting, so an unsupported method fails without
      // contacting the service.
      if (method != Batch.HttpMethod.POST && method != Batch.HttpMethod.GET && method != Batch.HttpMethod.DELETE)
      {
        throw new UsageException("HTTP Method '" + method + "' is not supported (POST, GET and DELETE are supported).");
      }

      ServiceConnector sc = getServiceConnector();
      // Encodings other than JSON and BINARY leave the connector's encoding as created.
      if (_stm.getEncoding() == Batch.ProtoBufEncoding.JSON)
        sc.setEncoding(Encoding.JSON);
      else if (_stm.getEncoding() == Batch.ProtoBufEncoding.BINARY)
        sc.setEncoding(Encoding.BINARY);
      return sc.createProtobufClient();
    }

    @Override
    public boolean hasBody() {
      return true;
    }

    @Override
    public String getService()
    {
      return _stm.getService();
    }

    @Override
    public boolean hasConfig()
    {
      return _stm.hasConfig();
    }

    @Override
    public String getConfig()
    {
      return _stm.getConfig();
    }

    @Override
    public boolean hasTransport()
    {
      return _stm.hasTransport();
    }

    @Override
    public Batch.TransportConfig getTransportConfig()
    {
      return _stm.getTransport();
    }

    @Override
    public boolean hasGzip()
    {
      return _stm.hasGzip();
    }

    @Override
    public boolean getGzip()
    {
      return _stm.getGzip();
    }

    @Override
    public boolean hasSignatureAuthentication()
    {
      return _stm.hasSignature();
    }

    @Override
    public Batch.SignatureAuth getSignatureAuthentication()
    {
      return _stm.getSignature();
    }
  }
}
