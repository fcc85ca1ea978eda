package com.dalbelix.bloxweb.mq;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.util.concurrent.FutureCallback;
import com.dalbelix.bloxweb.mq.sqs.AmazonQueueHandlerRequest;
import com.dalbelix.bloxweb.mq.sqs.AmazonReceivedQueueMessage;
import com.dalbelix.common.logging.Logger;
import com.dalbelix.concurrent.MoreFutures;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Main class for an {@code AsyncQueueServer}. Does not perform retries, so
 * it is important to provide a {@code AsyncQueueClient} in the
 * {@code AsyncQueueEndPoint}s that supplies that feature.
 */
public class QueueServer implements Runnable
{
    private final Iterable<AsyncQueueEndPoint> _endPoints;
    private final Logger _logger;
    private final QueueHandler _handler;
    private volatile Predicate<ReceivedQueueMessage> _pred = Predicates.alwaysTrue();

    /**
     * The duplicate filter wraps the visibility handler, so a duplicate copy is rejected before it
     * reaches visibility handling or the given handler.
     */
    public QueueServer(Iterable<AsyncQueueEndPoint> endPoints, Logger logger, QueueHandler handler)
    {
        _logger = logger;
        _endPoints = endPoints;
        // wrap the handler with visibility handling and duplicate filtering
        _handler = new DuplicateFilterQueueHandler(new VisibilityQueueHandler(handler, _logger));
    }

    /**
     * Sets the predicate for filtering messages.
     * filtering is done on the receiving half of endpoints.
     */
    public void setPredicate(Predicate<ReceivedQueueMessage> pred)
    {
        // _pred is read each time a receive is issued, so a change applies from the next receive
        // on.
        _pred = pred;
    }

    @SuppressWarnings("InfiniteLoopStatement")
    @Override
    public void run()
    {
        // Each end point circulates through this queue. It is taken, polled once, and added back
        // when that poll finishes, so at most one receive per end point is outstanding. With no
        // end points, take blocks forever.
        final BlockingQueue<AsyncQueueEndPoint> queue = new LinkedBlockingQueue<>();

        for (AsyncQueueEndPoint endPoint : _endPoints) {
            queue.add(endPoint);
        }

        while (true) {
            try {
                // Each receive asks for at most 10 messages that satisfy _pred.
                final AsyncQueueEndPoint endpoint = queue.take();

                // The receiving half can fail without losing the endpoint: it is
                // put back into the queue once receiving and handling are done,
                // whatever the outcome, so it is asked again later.
                MoreFutures.compose(
                    MoreFutures.compose(
                        endpoint.getRequestClient().receive(endpoint.getRequestQueue(), 10, _pred),
                        new FutureCallback<List<ReceivedQueueMessage>>()
                        {
                            @Override
                            public void onFailure(Throwable throwable)
                            {
                                _logger.warn("receiving messages failed, but no panic, will retry", throwable);
                            }

                            @Override
                            public void onSuccess(List<ReceivedQueueMessage> messages)
                            {
                                try {
                                    // The futures returned by handle are not awaited. Dispatching
                                    // the batch ends this callback, and that is what puts the end
                                    // point back into rotation. The cast requires
                                    // AmazonReceivedQueueMessage. A message of any other type
                                    // throws, is logged below, and the rest of the batch is
                                    // skipped.
                                    for (ReceivedQueueMessage message : messages) {
                                        _handler.handle(new AmazonQueueHandlerRequest((AmazonReceivedQueueMessage) message, endpoint));
                                    }
                                }
                                catch (Exception e) {
                                    _logger.warn("handing messages failed, but no panic, will retry", e);
                                }
                            }
                        }),
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            queue.add(endpoint);
                        }
                    }
                );
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            } catch (Exception e) {
                // Any other failure in one iteration is logged and the loop goes on with the next
                // end point.
                _logger.warn("exception in queue server loop. Retrying.", e);
            }
        }
    }
}
