/*
 * Decorates another QueueHandler so that, once its handle future succeeds, the resulting request
 * goes through VisibilityCallback, which acknowledges the message or makes it visible again
 * according to the result. A failure of the wrapped handler passes through unchanged.
 */
package com.dalbelix.bloxweb.mq;

import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.dalbelix.common.logging.Logger;

public class VisibilityQueueHandler implements QueueHandler {
  private final QueueHandler _wrapped;
  private final AsyncFunction<QueueHandlerRequest, QueueHandlerRequest>
      _callback;

  public VisibilityQueueHandler(QueueHandler wrapped, Logger logger) {
    _wrapped = wrapped;
    _callback = new VisibilityCallback(logger);
  }

  @Override
  public ListenableFuture<QueueHandlerRequest> handle(
      QueueHandlerRequest request) {
    return Futures.transform(_wrapped.handle(request), _callback);
  }
}
