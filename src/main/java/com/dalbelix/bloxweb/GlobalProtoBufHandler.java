/*
 * Fans one protobuf exchange out to a configured list of target services and folds their replies
 * back into it. init reads the targets from the service's global protobuf handler config and gives
 * every connector one shared TCP transport, which stop closes. handle chains three future stages:
 * addClone copies each connector for the request and adds a username header, addExecute derives
 * one sub-exchange per target and posts them all concurrently, and addMerge writes the combined
 * responses into the global exchange. Subclasses reshape the fan-out through the hooks targets,
 * split, acceptFailure and merge.
 */
package com.dalbelix.bloxweb;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.dalbelix.bloxweb.client.ClientConfigUtils;
import com.dalbelix.bloxweb.client.ProtobufServiceClient;
import com.dalbelix.bloxweb.client.ServiceClientException;
import com.dalbelix.bloxweb.client.ServiceConnector;
import com.dalbelix.bloxweb.client.Transport;
import com.dalbelix.bloxweb.client.Transports;
import com.dalbelix.bloxweb.config.Section;
import com.dalbelix.bloxweb.internal.Specification;
import com.dalbelix.bloxweb.service.ServiceConfig;
import com.dalbelix.bloxweb.util.Timing;
import com.dalbelix.bloxweb.util.TimingProfiler;
import com.dalbelix.concurrent.FutureTransform;
import com.dalbelix.concurrent.MoreFutures;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.http.HttpException;

/**
 * Support for hierarchical services and simple map-reduce.
 */
public class GlobalProtoBufHandler extends ProtoBufHandler
{

  // -- fields ------------------------------------------------------

  protected List<ServiceConnector> _targets = null;
  /**
   * When true, a failed target does not fail the whole request; the merge runs with the responses
   * that did arrive. Stays false unless the global config sets the field.
   */
  protected boolean _acceptFailure = false;
  /**
   * One transport shared by every target connector; init must run before stop, since stop
   * dereferences it.
   */
  protected Transport _tcp = null;


  // -- service operations ------------------------------------------

  @Override
  public void description(StringBuilder buffer)
  {
    buffer.append("<li>GlobalProtobufHandler</li>");
  }

  @Override
  public void init(Section handlerConfig, ServiceConfig serviceConfig)
  {
    super.init(handlerConfig, serviceConfig);

    // Both checks fail at init time, so a service without a global protobuf section never accepts
    // requests.
    if (!serviceConfig.getProtoServiceConfig().hasHandlerConfig())
    {
      throw new RuntimeException("handler_config is required for service '" +
                                 serviceConfig.getPrefix());
    }

    if (!serviceConfig.getProtoServiceConfig().getHandlerConfig().hasGlobalProtobuf())
    {
      throw new RuntimeException("global handler config is required for " +
                                 "service '" + serviceConfig.getPrefix());
    }
    
    // The transport is built from the handler's own section, not from the service config.
    _tcp = ClientConfigUtils.createTCPTransport(handlerConfig);

    Specification.GlobalProtoBufHandler globalConfig =
      serviceConfig.getProtoServiceConfig().getHandlerConfig().getGlobalProtobuf();

    _targets = new ArrayList<ServiceConnector>();
    for (Specification.ServiceClient target : globalConfig.getTargetList())
    {
      // Each configured URI becomes one connector; duplicate URIs yield duplicate connectors, and
      // the request is then sent to that service twice.
      ServiceConnector targetConnector = ServiceConnector.create(target.getUri());
      targetConnector.setTransport(_tcp);
      _targets.add(targetConnector);
    }

    // configure partial merging
    if (globalConfig.hasAcceptFailure())
    {
      _acceptFailure = globalConfig.getAcceptFailure();
    }

    return;
  }


  @Override
  public void stop()
  {
    _tcp.close();
  }


  // -- internal operations -----------------------------------------

  /**
   * Per default, global protobuf exchanges with all of the
   * registered targets.
   */
  protected List<ServiceConnector> getTargets()
  {
    // Returns the live list; addClone copies each connector before use, so per-request headers
    // never touch these shared instances.
    return _targets;
  }

  // -- handle callbacks --------------------------------------------

  /**
   * Sends the exchange to all targets and merges the responses of the
   * sub-exchanges into the given exchange.
   */
  @Override
  protected ListenableFuture<ProtoBufExchange> handle(HttpServletRequest request,
                                                      HttpServletResponse response,
                                                      ProtoBufExchange exchange)
    throws ServletException, InvalidProtocolBufferException, IOException,
           InvalidRequestException
  {
    //run the sub exchanges
    ListenableFuture<List<ServiceConnector>> targets = targets(exchange);
    // Cloning is needed because the username header is set per request; setting it on the shared
    // connectors would carry one user's name into other requests.
    ListenableFuture<List<ServiceConnector>> targetClones = addClone(targets, request);

    // Read once per request and passed to both execution and merge, so the two stages agree on how
    // failures are treated.
    boolean acceptFailure = acceptFailure(exchange);
    ListenableFuture<List<ExchangeInfo>> exchangeTasks = addExecute(targetClones, exchange,
                                                                    acceptFailure);

    // The returned future completes with the same exchange object passed in, after merge has
    // written its response.
    return addMerge(exchangeTasks, exchange, acceptFailure);
  }


  // -- futures -----------------------------------------------------

  protected class ExchangeInfo
  {
    /**
     * The sub-exchange sent to one target and the connector it went to; ExchangeInfo pairs them so
     * merge and logging can report per target.
     */
    protected final ProtoBufExchange _exchange;
    protected final ServiceConnector _connector;

    /**
     * Null unless profiling is on; the overview log then prints "???" instead of a duration.
     */
    protected Timing _timing = null;
    /**
     * Completion rank among the sub-exchanges, such as 1 for the first to finish; set only when
     * logging or profiling is on, otherwise 0.
     */
    protected int _count = 0;
    /**
     * Set when posting throws or when the sub-exchange future fails; addMerge uses it to sort
     * exchanges into successful and failed.
     */
    protected boolean _failed = false;

    protected ExchangeInfo(ServiceConnector connector,
                           ProtoBufExchange exchange)
    {
      _connector = connector;
      _exchange = exchange;
      return;
    }
  }

  // clone all connectors
  protected ListenableFuture<List<ServiceConnector>> addClone(ListenableFuture<List<ServiceConnector>> targets,
                                                              final HttpServletRequest request)
  {
    return Futures.transform(targets, new Function<List<ServiceConnector>, List<ServiceConnector>>() {
        @Override
        public List<ServiceConnector> apply(List<ServiceConnector> list) {
          List<ServiceConnector> result = new ArrayList<ServiceConnector>();

          for (ServiceConnector serviceConnector : list) {
            ServiceConnector targetCopy = serviceConnector.copy();
            String userName = HandlerUtils.getUserName(request);
            // Without a username the copy keeps the original transport unchanged.
            if (userName != null) {
              targetCopy.setTransport(Transports.setHeader(
                targetCopy.getTransport(), "x-dalbelix-username",
                userName));
            }
            result.add(targetCopy);
          }

          return result;
        }
    });
  }

  protected ListenableFuture<List<ExchangeInfo>>
  addExecute(ListenableFuture<List<ServiceConnector>> targets,
             final ProtoBufExchange global,
             final boolean acceptFailure)
  {
    return Futures.transform(targets, new AsyncFunction<List<ServiceConnector>, List<ExchangeInfo>>()
      {
        @Override
        public ListenableFuture<List<ExchangeInfo>> apply(List<ServiceConnector> targets)
          throws HttpException
        {
          // Used only as the denominator in log lines such as "2/3".
          int total = targets.size();
          // Shared by all sub-exchange futures of this request; each completion increments it, so
          // with three targets the counts are 1, 2 and 3 in finish order.
          final AtomicInteger progress = new AtomicInteger(0);

          final List<ListenableFuture<ProtoBufExchange>> futures = Lists.newArrayList();
          final List<ExchangeInfo> infos = Lists.newArrayList();

          for (ServiceConnector target : targets)
          {
            // create sub exchange
            ProtoBufExchange subExchange =
              new ProtoBufExchange(getTargetRequestBuilder(), getTargetResponseBuilder(),
                                   Optional.empty());

            // Fills the sub-exchange's request; by default a copy of the global request.
            split(target, global, subExchange);

            // execute sub-exchange
            ExchangeInfo xi = new ExchangeInfo(target, subExchange);

            ProtobufServiceClient client = target.createProtobufClient();
            try
            {
              // The decorators nest as result tracking, completion counter, timing and logging;
              // the counter is needed when either logging or profiling is on, because both print
              // _count.
              ListenableFuture<ProtoBufExchange> f = addTargetResult(client.postMessage(subExchange), xi);
              if (GlobalConfig.getLogMessages() || GlobalConfig.getProfile())
              {
                f = addReturnCounter(f, progress, xi);
              }
              if (GlobalConfig.getProfile())
              {
                f = addTargetTiming(f, xi);
              }
              if (GlobalConfig.getLogMessages())
              {
                f = addTargetLogging(global, f, xi, total);
              }
              futures.add(f);
              infos.add(xi);
            }
            catch(ServiceClientException e)
            {
              String msg = "error posting message to service "
                + client.toString();
              _logger.error(msg, e);
              // A target whose post throws here is added to neither futures nor infos, so it never
              // appears in the failed list given to merge.
              xi._failed = true;

              // Without acceptFailure, sub-requests already started are cancelled and the thrown
              // exception fails the whole stage.
              if (!acceptFailure)
              {
                for (ListenableFuture<ProtoBufExchange> f : futures) {
                  f.cancel(true);
                }

                throw new RuntimeException(msg);
              }
            }
          }

          ListenableFuture<List<ProtoBufExchange>> results;
          // allAsList fails as soon as any sub-future fails; successfulAsList waits for all and
          // puts null in place of failures, which is harmless because the results list is
          // discarded in favour of infos.
          if (!acceptFailure)
          {
            results = Futures.allAsList(futures);
          }
          else
          {
            results = Futures.successfulAsList(futures);
          }

          // create handles the failure path: unfinished sub-requests are cancelled so they do not
          // keep running for a request that has already failed.
          return MoreFutures.transform(results, new FutureTransform<List<ProtoBufExchange>, List<ExchangeInfo>>() {
              public ListenableFuture<List<ExchangeInfo>> create(Throwable t) {
                for (ListenableFuture<ProtoBufExchange> f : futures) {
                  if (!f.isDone()) {
                    f.cancel(true);
                  }
                }

                // A 408 from a target is reported to the caller as 504, since the timeout happened
                // at an upstream service; any other failure passes through unchanged.
                if (t.getCause() instanceof ServiceClientException) {                  
                  ServiceClientException e = (ServiceClientException) t.getCause();
                  if (e.getStatus() == HttpServletResponse.SC_REQUEST_TIMEOUT) {
                    return Futures.immediateFailedFuture(new HttpException(HttpServletResponse.SC_GATEWAY_TIMEOUT, e.getMessage()));
                  }
                }

                return Futures.immediateFailedFuture(t);
              }

              @Override
              public ListenableFuture<List<ExchangeInfo>> transform(List<ProtoBufExchange> x) {
                // Returns infos rather than the responses, because each info holds its
                // sub-exchange plus the _failed flag that merge needs.
                return Futures.immediateFuture(infos);
              }
            });
        }
      });
  }


  protected ListenableFuture<ProtoBufExchange>
  addMerge(ListenableFuture<List<ExchangeInfo>> exchangeTasks,
           final ProtoBufExchange global,
           final boolean acceptFailure)
  {
    return Futures.transform(exchangeTasks, new Function<List<ExchangeInfo>,ProtoBufExchange>() {
      @Override
      public ProtoBufExchange apply(List<ExchangeInfo> infos)
      {
        if (GlobalConfig.getProfile())
        {
          // The per-target timing overview is logged before merging, so it appears even if merge
          // throws.
          addOverviewLogging(global, infos);
        }

        List<ProtoBufExchange> successful = new ArrayList<ProtoBufExchange>();
        List<ProtoBufExchange> failed = new ArrayList<ProtoBufExchange>();
        for (ExchangeInfo info : infos)
        {
          if (info._failed)
          {
            failed.add(info._exchange);
          }
          else
          {
            successful.add(info._exchange);
          }
        }

        try
        {
          // Without acceptFailure this point is reached only when allAsList succeeded, so every
          // info is successful and the two-argument merge suffices.
          if (acceptFailure)
          {
            merge(global, successful, failed);
          }
          else
          {
            merge(global, successful);
          }
        }
        catch (Exception e)
        {
          _logger.error("error while merging responses: ", e);
          // Wrapping in a RuntimeException fails the returned future instead of leaving the
          // exchange half merged.
          throw new RuntimeException(e);
        }

        return global;
      }
    });
  }


  protected <A> ListenableFuture<A> addReturnCounter(ListenableFuture<A> future,
                                                     final AtomicInteger progress,
                                                     final ExchangeInfo xi)
  {
    return MoreFutures.compose(future, new Runnable()
      {
        @Override
        public void run()
        {
          // Records this sub-exchange's completion rank for the log lines and the overview.
          xi._count = progress.incrementAndGet();
        }
      });
  }


  protected <A> ListenableFuture<A> addTargetTiming(ListenableFuture<A> future,
                                                    ExchangeInfo xi)
  {
    // Each sub-exchange gets its own profiler, stored on xi so addOverviewLogging can read its
    // duration afterwards.
    TimingProfiler tp = new TimingProfiler();
    xi._timing = tp;
    return MoreFutures.profile(future, tp);
  }


  protected void addOverviewLogging(ProtoBufExchange global,
                                    List<ExchangeInfo> infos)
  {
    try
    {
      StringBuilder sb = new StringBuilder();

      for (ExchangeInfo info : infos)
      {
        // One line per target, for example "2/3 <uri> 0.41 seconds" for the second of three
        // targets to finish.
        sb.append(info._count + "/" + infos.size() + " " + info._connector.getURI());
        sb.append(' ');
        if (info._timing != null)
        {
          sb.append(info._timing.getDurationSeconds());
        }
        else
        {
          sb.append("???");
        }
        sb.append(' ');
        sb.append("seconds");
        sb.append("\n");
      }

      HandlerUtils.logMessage(_logger,
                              "response time for global request " + global.getId(),
                              sb.toString());
    }
    catch (Exception e)
    {
      // Logging errors are only logged, never rethrown, so profiling cannot fail a request.
      _logger.error("exception while printing global protobuf timing overview", e);
    }
  }


  protected ListenableFuture<ProtoBufExchange>
  addTargetLogging(final ProtoBufExchange global,
                   ListenableFuture<ProtoBufExchange> future,
                   final ExchangeInfo xi,
                   final int total)
  {
    return MoreFutures.compose(future, new FutureCallback<ProtoBufExchange>()
      {
        public void onFailure(Throwable t)
        {
          _logger.error("response " + xi._count + "/" + total +
                        "from " + xi._connector.getURI() + " for global " +
                        "request " + global.getId() + " failed", t);
        }

        @Override
        public void onSuccess(ProtoBufExchange result)
        {
          String resultString;

          try
          {
            // Rendering the response may throw on unparseable bytes; the error text is logged
            // instead so logging cannot fail the request.
            resultString = result.getResponseMessage().toString();
          }
          catch (Exception e)
          {
            resultString = "response format error: " + e.toString();
          }

          HandlerUtils.logMessage(_logger, "response " + xi._count + "/" + total +
                                  " from " + xi._connector.getURI() +
                                  " for global request " + global.getId(),
                                  resultString);
        }
      });
  }

  protected ListenableFuture<ProtoBufExchange>
  addTargetResult(ListenableFuture<ProtoBufExchange> future,
                  final ExchangeInfo xi)
  {
    FutureCallback<ProtoBufExchange> c =
      new FutureCallback<ProtoBufExchange>()
      {
        public void onFailure(Throwable t)
        {
          // Only failure changes state; a success leaves _failed false, which is its initial
          // value.
          xi._failed = true;
          _logger.error("error executing sub-request of a global request: " + t);
          return;
        }
        @Override
        public void onSuccess(ProtoBufExchange result)
        {
          return;
        }
      };

    return MoreFutures.compose(future, c);
  }


  // -- hooks -------------------------------------------------------

  protected Message.Builder getTargetRequestBuilder()
  {
    // Defaults to the handler's own builders, so sub-requests use the same message types as the
    // global exchange unless a subclass overrides this.
    return getRequestBuilder();
  }


  protected Message.Builder getTargetResponseBuilder()
  {
    return getResponseBuilder();
  }


  /**
   * A global protobuf exchange can override this method to exchange
   * with a custom set of targets.
   */
  protected ListenableFuture<List<ServiceConnector>> targets(ProtoBufExchange global)
    throws InvalidProtocolBufferException
  {
    // Wraps the static target list in an already completed future; overrides may compute targets
    // asynchronously from the request.
    return Futures.immediateFuture(getTargets());
  }


  /**
   * Splitting the current exchange into sub-exchanges, one for each
   * target service.  By default, the request fields of the global
   * exchange are copied.  Subclasses may want to override this method
   * to tailor the exact target requests.
   */
  protected void split(ServiceConnector connector,
                       ProtoBufExchange global,
                       ProtoBufExchange subExchange)
  {
    // Every target receives the same request unless a subclass tailors it per connector.
    subExchange.copyRequestFrom(global);
    return;
  }


  /**
   * Should to accept a failure of a remote service or not and still
   * merge the responses.
   */
  protected boolean acceptFailure(ProtoBufExchange global)
  {
    return _acceptFailure;
  }


  /**
   * Merging all responds of the successful sub-exchanges into one
   * response.  By default, the failed sub-exchanges are ignored.
   */
  protected void merge(ProtoBufExchange global,
                       List<ProtoBufExchange> results,
                       List<ProtoBufExchange> failed)
    throws InvalidProtocolBufferException, IOException
  {
    // The failed list is ignored here; subclasses override to report or account for missing
    // targets.
    merge(global, results);
  }

  /**
   * Merging all responds of the sub-exchanges into one response.  The
   * merging must update the fields of the current exchange.
   */
  protected void merge(ProtoBufExchange global,
                       List<ProtoBufExchange> results)
    throws InvalidProtocolBufferException, IOException
  {

    // concatenate binary messages
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Concatenating serialized protobuf messages parses as merging them: repeated fields are
    // appended and singular fields take the last value, so two responses with one repeated entry
    // each yield one response with two entries; no results gives an empty response.
    try
    {
      for (ProtoBufExchange result : results)
      {
        out.write(result.getResponseBytes());
      }
    }
    catch (IOException e)
    {
      throw new RuntimeException(e);
    }

    global.setResponseBytes(out.toByteArray());
  }
}
