/*
 * Wraps another handler and passes a message to it only when addIfAbsent reports its id as absent
 * from a LingeringSetCache. On that path a callback updates the tracked id once the wrapped future
 * finishes. Every other outcome returns an immediate DUPLICATE result without calling the wrapped
 * handler.
 */
package com.dalbelix.bloxweb.mq;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.dalbelix.bloxweb.util.LingeringSetCache;
import com.dalbelix.common.logging.Logger;
import com.dalbelix.common.logging.SystemDLogger;

import java.util.concurrent.TimeUnit;

/**
 * Filters incoming messages for duplicates and discards them if needed.
 */
public class DuplicateFilterQueueHandler implements QueueHandler
{
    protected final QueueHandler _wrapped;
    protected final LingeringSetCache<String> _handlingMessageIds;
    protected final Logger _logger;

    public DuplicateFilterQueueHandler(QueueHandler handler)
    {
        _wrapped = handler;
        _logger = SystemDLogger.getLogger("DuplicateFilterQueueHandler");
        // Guava's expireAfterAccess drops an entry 24 hours after it was last read or written,
        // which bounds how long the backing cache keeps an id.
        Cache<String,Object> cache = CacheBuilder.newBuilder().
            expireAfterAccess(24, TimeUnit.HOURS).
            build();
        _handlingMessageIds = new LingeringSetCache<String>(cache, 10, TimeUnit.MINUTES);
    }

    @Override
    public ListenableFuture<QueueHandlerRequest> handle(final QueueHandlerRequest request)
    {
        final String messageId = request.getMessage().getId();
        // One addIfAbsent call both checks and records the id, and its returned state alone picks
        // the branch below.
        switch(_handlingMessageIds.addIfAbsent(messageId)) {
        case ABSENT:
            // The wrapped future is returned unchanged, so the caller sees the real handling
            // result rather than a filter result.
            ListenableFuture<QueueHandlerRequest> future = _wrapped.handle(request);
            // add callback to handle result
            Futures.addCallback(future, new FutureCallback<QueueHandlerRequest>() {
                @Override
                public void onSuccess(QueueHandlerRequest completedRequest)
                {
                    // IGNORE and handler failure both call destroy, while any other result calls
                    // remove. What each leaves behind is up to LingeringSetCache, and a later
                    // delivery of the same id lands in the matching switch case.
                    if (completedRequest.getResult() == QueueHandlerRequest.HandlingResult.IGNORE) {
                        _handlingMessageIds.destroy(messageId);
                    }
                    else {
                        _logger.debug("Removing message from " + request.getMessage().getQueueHandle() +
                                      " with id " + messageId);
                        _handlingMessageIds.remove(messageId);
                    }
                }

                @Override
                public void onFailure(Throwable t)
                {
                    _logger.debug("Destroying message from " + request.getMessage().getQueueHandle() +
                                  " with id " + messageId + " due to exception in handler: " + t.getMessage());
                    _handlingMessageIds.destroy(messageId);
                }
            });
            return future;
        case IN_CACHE:
            _logger.debug("Ignoring duplicate message from " + request.getMessage().getQueueHandle() +
                          " with id " + messageId);
            break;
        case IN_LINGERING:
            _logger.info("Trying delete request again for message from " + request.getMessage().getQueueHandle() +
                         " with id " + messageId);
            // try the delete request again
            request.getMessage().acknowledge();
            break;
        // Any other cache state also falls through to the DUPLICATE result.
        default:
            break;
        }
        // the message is a duplicate, mark the request as such
        return Futures.immediateFuture(request.setResult(QueueHandlerRequest.HandlingResult.DUPLICATE));
    }
}
