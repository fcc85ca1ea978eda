/*
 * Decides what happens to a queue message once a handler has produced its result: COMPLETE and
 * DISCARD acknowledge the message, and IGNORE makes it visible again. Failures of those calls are
 * logged with a fixed text. When the follow-up call succeeds, the returned future yields the same
 * request unchanged.
 */
package com.dalbelix.bloxweb.mq;

import com.google.common.base.Functions;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.dalbelix.common.logging.Logger;
import com.dalbelix.concurrent.MoreFutures;

class VisibilityCallback
    implements AsyncFunction<QueueHandlerRequest, QueueHandlerRequest> {

  private final Logger _logger;
  
  public VisibilityCallback(Logger logger) {
    _logger = logger;
  }
  
  @Override
  public ListenableFuture<QueueHandlerRequest> apply(
      QueueHandlerRequest request) {
    switch (request.getResult()) {
      case COMPLETE:
      case DISCARD:
        return Futures.transform(
            MoreFutures.logError(request.getMessage().acknowledge(),
                _logger, "Could not delete message"),
            Functions.constant(request));

      case IGNORE:
        return Futures.transform(
            MoreFutures.logError(request.getMessage().makeVisible(),
                _logger, "Could not make message visible"),
            Functions.constant(request));

      default:
        // other results leave the message untouched
        return Futures.immediateFuture(request);
    }
  }
}
