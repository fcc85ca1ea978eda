/*
 * Holds the state of one asynchronous request. This covers the id clients poll with, the lifecycle
 * status, the response that collects the wrapped handler's output, the serialization parameters,
 * and the future of the running work. Instances are mutable, and their status is changed from the
 * future's callbacks while polling requests read it.
 */
package com.dalbelix.bloxweb.handler.async;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.UUID;

public class AsyncExchange
{

  public enum Status {
    STARTED,
    COMPLETED,
    FAILED,
    ABORTED
  }

  private String id;
  /**
   * Every exchange begins as STARTED; only a callback or an explicit setStatus moves it to
   * COMPLETED, FAILED or ABORTED.
   */
  private Status status = Status.STARTED;
  private AsyncHttpServletResponse response;
  private AsyncSerializationParameters serializationParameters;
  private ListenableFuture<AsyncHttpServletResponse> future;

  public AsyncExchange(AsyncHttpServletResponse response)
  {
    // A random UUID string by default, so ids from separate requests do not repeat; setId can
    // replace it.
    this.id = UUID.randomUUID().toString();
    this.response = response;
  }

  public String getId()
  {
    return id;
  }

  public void setId(String id)
  {
    this.id = id;
  }

  public Status getStatus()
  {
    return status;
  }

  public void setStatus(Status status)
  {
    this.status = status;
  }

  public AsyncHttpServletResponse getResponse()
  {
    return response;
  }

  public void setResponse(AsyncHttpServletResponse response)
  {
    this.response = response;
  }

  public AsyncSerializationParameters getSerializationParameters()
  {
    return serializationParameters;
  }

  public void setSerializationParameters(
      AsyncSerializationParameters serializationParameters)
  {
    this.serializationParameters = serializationParameters;
  }

  public ListenableFuture<AsyncHttpServletResponse> getFuture()
  {
    return future;
  }

  public void setFuture(ListenableFuture<AsyncHttpServletResponse> future)
  {
    this.future = future;
  }
}
