/*
 * Chooses which measure-service targets a request goes to. It forwards the request message to a
 * partition service and keeps the targets whose URI ends with one of the returned partition IDs.
 * The partition client is built lazily and shared under the object's lock, and disconnect drops it
 * so the next request rebuilds it. A broadcast reply, an unparsable reply or a failed asynchronous
 * call all fall back to the full target list. A failure raised before the call is handed off
 * closes the client and surfaces as InvalidProtocolBufferException.
 */
package com.dalbelix.bloxweb.measure;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.protobuf.InvalidProtocolBufferException;
import com.dalbelix.bloxweb.Encoding;
import com.dalbelix.bloxweb.ProtoBufExchange;
import com.dalbelix.bloxweb.client.ProtobufServiceClient;
import com.dalbelix.bloxweb.client.ServiceConnector;
import com.dalbelix.bloxweb.client.Transports;
import com.dalbelix.bloxweb.measure.MeasureProtocol.PartitionResponse;
import com.dalbelix.concurrent.FutureTransform;
import com.dalbelix.concurrent.MoreFutures;

import java.util.List;
import java.util.Vector;

/**
 * A global measure service that uses a delegate partition service to identify
 * the subset of targets that requests will be sent to.
 */
public class DelegatedGlobalMeasureServiceHandler
  extends GlobalMeasureServiceHandler
{
  /**
   * Owns the connection behind _delegateService; both stay null until the first getDelegateService
   * call and again after disconnect.
   */
  private ServiceConnector _serviceConnector;
  private ProtobufServiceClient _delegateService;

  @Override
  public void description(StringBuilder sb)
  {
    sb.append("Delegated global measure service");
  } 

  @Override
  protected ListenableFuture<List<ServiceConnector>>
    targets(final ProtoBufExchange exchange)
    throws InvalidProtocolBufferException
  {
    // The caller's request message is sent unchanged; only the expected response type is switched
    // to PartitionResponse.
    ProtoBufExchange partitionExchange = 
      new ProtoBufExchange(exchange.getRequestMessage(),
                            PartitionResponse.newBuilder());
    try
    {
      return MoreFutures.transform(
        getDelegateService().postMessage(partitionExchange),
        new FutureTransform<ProtoBufExchange, List<ServiceConnector>>()
        {
          @Override
          public ListenableFuture<List<ServiceConnector>>
            transform(ProtoBufExchange input)
          {
            // Stays null when parsing fails, so the check below treats a bad reply like a
            // broadcast and returns every target.
            PartitionResponse partitionResp = null; 
            try
            {
              partitionResp = 
                (PartitionResponse)input.getResponseMessage();
            }
            catch (InvalidProtocolBufferException e)
            {
              _logger.alert("Error parsing response from partition service, " +
                            "falling back to all targets: " +
                            e.getMessage());
            }
            if (partitionResp == null || partitionResp.getBroadcast())
            {
              return Futures.<List<ServiceConnector>>immediateFuture(
                getTargets());
            }
            
            List<ServiceConnector> responseTargets = 
              new Vector<ServiceConnector>();
            // Filtering by URI suffix: partition ID "p2" keeps a target whose URI ends in "/p2". A
            // target matching several IDs is added once per match, and a target matching none is
            // dropped.
            for(ServiceConnector connector : getTargets())
            {
              for(String target : partitionResp.getPartitionIDList())
              {
                if(connector.getURI().endsWith(target))
                {
                  responseTargets.add(connector);
                }
              }
            }
            return Futures.<List<ServiceConnector>>immediateFuture(
              responseTargets);
          }

          // Runs when the partition request itself fails, so the measure request still reaches
          // every target.
          @Override
          public ListenableFuture<List<ServiceConnector>>
            create(Throwable t)
          {
            _logger.alert("Error in partition service, falling back to all " +
                          "targets: " + t.getMessage());
            return Futures.<List<ServiceConnector>>immediateFuture(getTargets());
          }
        });
    }
    catch (Throwable t)
    {
      // Drops the cached client so the next request reconnects; a failure while closing is only
      // printed, so the original error is the one rethrown.
      try
      {
        disconnect();
      }
      catch(Throwable t2)
      {
        t2.printStackTrace();
      }
      throw new InvalidProtocolBufferException(
        "measure service partition map request failed:" + t.getMessage());
    }
  }

  public synchronized void disconnect()
  {
    if (null != _serviceConnector)
    {
      _serviceConnector.close();
    }
    _serviceConnector = null;
    _delegateService = null;
  }

  private synchronized ProtobufServiceClient getDelegateService()
  {
    if (null == _delegateService)
    {
      _serviceConnector = ServiceConnector.create()
        .setTransport(Transports.tcp())
        .setURI(getUrlString())
        .setEncoding(Encoding.BINARY);
      _delegateService = _serviceConnector.createProtobufClient();      
    }
    return _delegateService;
  }

  private String getUrlString()
  {
    // currently hard coded to point to the partition service on localhost
    return "http://localhost:8080/partition";
  }
}
