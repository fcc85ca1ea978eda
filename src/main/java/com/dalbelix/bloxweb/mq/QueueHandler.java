package com.dalbelix.bloxweb.mq;

import com.google.common.util.concurrent.ListenableFuture;

/**
 * A queue handler.
 */
public interface QueueHandler
{
    /**
     * Handles <code>request</code>. <code>request</code> is not acknowledged
     * when it arrives.
     *
     * If handling the request succeeds, the request should be acknowledged and
     * <code>request</code> (with the completed {@code HandlingResult})
     * should be returned.
     *
     * If handling fails, there are two destinations for failure. In case of a
     * "regular" exception during handling (which are exceptions that are
     * worth handling), the request should be acknowledged, and an error
     * response should be sent to the user, now if this itself fails,
     * the exception should be rethrown immediately; otherwise the (failed)
     * response should be returned, with {@code HandlingResult.COMPLETE} as
     * result (it is possibly completed, since a valid response to the user is
     * sent). If the failure is of an "irregular" kind (for example an
     * AmazonClientException failure when communicating with Amazon for an SQS
     * request), an implementation of this method should rethrow this exception
     * without trying to acknowledge the request.
     *
     * Handlers set their result in the request (using
     * {@code QueueHandlerRequest.setResult}). The value returned by
     * {@code QueueHandlerRequest.getResult} must be set and be one of IGNORE,
     * DISCARD and COMPLETE. COMPLETE should be the result for requests that
     * have been successfully identified and processed, DISCARD is
     * for invalid/unidentified requests, IGNORE is for requests
     * that are not passed onto this handler.
     *
     * @param request
     *              the request.
     *
     * @return a future with the handled request.
     */
    ListenableFuture<QueueHandlerRequest> handle(QueueHandlerRequest request);
}
