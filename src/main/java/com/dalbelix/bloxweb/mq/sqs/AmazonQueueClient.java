/*
 * Wraps an SQS client so the program's queue interface can resolve, create and delete queues, send
 * messages singly or in batches, receive them, and make received messages visible again or delete
 * them. Queue lookups hand out AmazonQueueHandle objects carrying the queue URL, and the
 * operations cast the handles and messages they get back to the SQS types, so those must come from
 * this client. Receipt handles of received messages are kept in a static two-level cache, keyed by
 * endpoint string and then by message id, and shared by every client instance in the JVM. Receive
 * fills that cache, while the visibility and delete calls read it and drop an entry once the
 * service accepts the change.
 */
package com.dalbelix.bloxweb.mq.sqs;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.sqs.AmazonSQSClient;
import com.amazonaws.services.sqs.model.BatchResultErrorEntry;
import com.amazonaws.services.sqs.model.ChangeMessageVisibilityBatchRequest;
import com.amazonaws.services.sqs.model.ChangeMessageVisibilityBatchRequestEntry;
import com.amazonaws.services.sqs.model.ChangeMessageVisibilityBatchResult;
import com.amazonaws.services.sqs.model.ChangeMessageVisibilityBatchResultEntry;
import com.amazonaws.services.sqs.model.ChangeMessageVisibilityRequest;
import com.amazonaws.services.sqs.model.CreateQueueRequest;
import com.amazonaws.services.sqs.model.CreateQueueResult;
import com.amazonaws.services.sqs.model.DeleteMessageBatchRequest;
import com.amazonaws.services.sqs.model.DeleteMessageBatchRequestEntry;
import com.amazonaws.services.sqs.model.DeleteMessageBatchResult;
import com.amazonaws.services.sqs.model.DeleteMessageBatchResultEntry;
import com.amazonaws.services.sqs.model.DeleteMessageRequest;
import com.amazonaws.services.sqs.model.DeleteQueueRequest;
import com.amazonaws.services.sqs.model.GetQueueAttributesRequest;
import com.amazonaws.services.sqs.model.GetQueueAttributesResult;
import com.amazonaws.services.sqs.model.GetQueueUrlRequest;
import com.amazonaws.services.sqs.model.GetQueueUrlResult;
import com.amazonaws.services.sqs.model.Message;
import com.amazonaws.services.sqs.model.ReceiveMessageRequest;
import com.amazonaws.services.sqs.model.ReceiveMessageResult;
import com.amazonaws.services.sqs.model.SendMessageBatchRequest;
import com.amazonaws.services.sqs.model.SendMessageBatchRequestEntry;
import com.amazonaws.services.sqs.model.SendMessageBatchResult;
import com.amazonaws.services.sqs.model.SendMessageBatchResultEntry;
import com.amazonaws.services.sqs.model.SendMessageRequest;
import com.amazonaws.services.sqs.model.SendMessageResult;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.dalbelix.bloxweb.mq.QueueClient;
import com.dalbelix.bloxweb.mq.QueueException;
import com.dalbelix.bloxweb.mq.QueueHandle;
import com.dalbelix.bloxweb.mq.ReceivedQueueMessage;
import com.dalbelix.bloxweb.util.NopProfiler;
import com.dalbelix.bloxweb.util.Profiler;
import com.dalbelix.common.logging.Logger;
import com.dalbelix.common.logging.SystemDLogger;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class AmazonQueueClient
implements QueueClient
{
    /**
     * Byte ceiling for one batch in send(handle, list); a message that would push the running
     * total above it starts a new batch.
     */
    public static final int MAX_PAYLOAD_BYTES = 64*1024;
    /**
     * In seconds, matching the unit in checkTimeout's warning; new queues get this value, and
     * existing queues below it only trigger a warning.
     */
    public static final int VISIBILITY_TIMEOUT = 300;
    public static final String VISIBILITY_TIMEOUT_STR = Integer.toString(VISIBILITY_TIMEOUT);
    /**
     * Static, so clients built with the same endpoint string share one receipt cache; both levels
     * drop entries two days after last access, after which getReceipt falls back to the message's
     * own receipt handle.
     */
    protected static final Cache<String, Cache<String, String>> _receipts
        = CacheBuilder.newBuilder()
        .expireAfterAccess(2, TimeUnit.DAYS)
        .build();
    protected final String _endpoint;
    protected final AmazonSQSClient _sqs;
    /**
     * Always the shared NopProfiler instance; the start and stop calls below bracket service calls
     * with it.
     */
    protected final Profiler _profiler = NopProfiler.instance;
    protected final Logger _logger;
    
    public AmazonQueueClient(String endpoint, AmazonSQSClient sqs)
    {
        _endpoint = endpoint;
        _sqs = sqs;
        _logger = SystemDLogger.getLogger("AmazonQueueClient");
    }

    public AmazonQueueHandle getQueue(URI uri, boolean create)
    throws QueueException
    {
        _logger.info("Getting URL " + uri);
        String endpoint = getEndpoint(uri);
        String account = getAccount(uri);
        String queueName = getQueueName(uri);
        if (!_endpoint.equals(endpoint))
            throw new QueueException("Client can only use queues at '"
                    + getEndpoint() + "', not '" + endpoint + "'");
        return getQueue(account, queueName, create);
    }

    public AmazonQueueHandle getQueue(String queueName, boolean create)
    throws QueueException
    {
        return getQueue(null, queueName, create);
    }
    
    /**
     * Only warns when the queue's VisibilityTimeout is below VISIBILITY_TIMEOUT and never changes
     * it. It runs inside getQueue's try block, so a service error here is reported like a failed
     * lookup.
     */
    private void checkTimeout(String queueUrl)
    {
        GetQueueAttributesRequest gqar
        = new GetQueueAttributesRequest(queueUrl)
            .withAttributeNames(new String[] { "VisibilityTimeout" });
        GetQueueAttributesResult gqar_r = _sqs.getQueueAttributes(gqar);
        String timeout_str = gqar_r.getAttributes().get("VisibilityTimeout");
        int timeout = Integer.parseInt(timeout_str);
        if (timeout < VISIBILITY_TIMEOUT) {
            _logger.warn("Queue with url " + queueUrl + " has VisibilityTimeout " + timeout + "s, which is lower than the recommended " + VISIBILITY_TIMEOUT + "s.");
        }
    }

    /**
     * A null account leaves the owner unset in the URL request. When the queue is missing and
     * create is true, the queue is created under the credentials' account, and the account segment
     * of the returned URL is compared with the requested account only afterwards, so a mismatch is
     * reported after the create call has already run.
     */
    public AmazonQueueHandle getQueue(String account, String queueName, boolean create)
    throws QueueException
    {
        GetQueueUrlRequest gqur = new GetQueueUrlRequest().withQueueName(queueName)
                                    .withQueueOwnerAWSAccountId(account);
        try {
            GetQueueUrlResult gqur_result = _sqs.getQueueUrl(gqur);
            String queueUrl = gqur_result.getQueueUrl();
            checkTimeout(queueUrl);
            return new AmazonQueueHandle(this, queueName, queueUrl);
        } catch (AmazonServiceException e) {
            String errorMessage = "Queue '/" + account + "/" + queueName
                + "' does not exist or access denied: " + e.getMessage();
            // Only the missing-queue error code can lead to creation; every other service error is
            // logged and wrapped without retry.
            if ("AWS.SimpleQueueService.NonExistentQueue".equals(e.getErrorCode())) {
                if (create) {
                    AmazonQueueHandle queueHandle = createQueue(queueName);
                    // Queue URLs have the path /account/name, so getAccount reads the owner from
                    // the first path segment.
                    String createdAccount = getAccount(URI.create(queueHandle.getQueueUrl()));
                    if (account != null && !createdAccount.equals(account))
                        throw new QueueException("Cannot make queues in other accounts." +
                                " Requested account for queue was '" + account + "'" +
                                ", account of credentials is '" + createdAccount + "'");
                    return queueHandle;
                } else {
                    _logger.error(errorMessage, e);
                    throw new QueueException("Queue does not exist or access denied: " + e.getMessage(), e);
                }
            } else {
                _logger.error(errorMessage, e);
                throw new QueueException("Could not get queue with name '" + queueName +
                    "'", e);
            }
        }
    }

    /**
     * Creates the queue with VisibilityTimeout set to VISIBILITY_TIMEOUT, so later lookups through
     * getQueue pass checkTimeout without a warning; no timeout check is made on this path.
     */
    public AmazonQueueHandle createQueue(String queueName)
    throws QueueException
    {
        Map<String, String> attributes = new HashMap<String, String>();
        attributes.put("VisibilityTimeout", VISIBILITY_TIMEOUT_STR);
        CreateQueueRequest cqr = new CreateQueueRequest()
            .withQueueName(queueName)
            .withAttributes(attributes);
        try {
            CreateQueueResult cqr_r = _sqs.createQueue(cqr);
            String queueUrl = cqr_r.getQueueUrl();
            return new AmazonQueueHandle(this, queueName, queueUrl);
        } catch (AmazonServiceException e) {
            String errorMessage = "Could not create queue with name '" + queueName + "' "
                    + e.getMessage();
            _logger.error(errorMessage, e);
            throw new QueueException(errorMessage, e);
        }
    }

    @Override
    public void deleteQueue(QueueHandle queueHandle)
            throws QueueException
    {
        // A handle from another QueueClient implementation fails this cast with
        // ClassCastException, as in every method below that casts.
        AmazonQueueHandle amazonQueueHandle = (AmazonQueueHandle) queueHandle;

        DeleteQueueRequest dqr = new DeleteQueueRequest(amazonQueueHandle.getQueueUrl());
        try
        {
            _sqs.deleteQueue(dqr);
        } catch (AmazonServiceException e) {
            String errorMessage = "Could not delete queue with name '" + queueHandle.getQueueName()
                                    + "' "+ e.getMessage();
            _logger.error(errorMessage, e);
            throw new QueueException(errorMessage, e);
        }
    }


    /**
     * Returns the service-assigned id of the sent message.
     */
    @Override
    public String send(QueueHandle queueHandle, String message)
    throws QueueException
    {
        AmazonQueueHandle amazonQueueHandle = (AmazonQueueHandle) queueHandle;
        
        SendMessageRequest sendMessageRequest
            = new SendMessageRequest(amazonQueueHandle.getQueueUrl(), message);
        try {
            _profiler.start();
            SendMessageResult smr = _sqs.sendMessage(sendMessageRequest);
            return smr.getMessageId();
        } catch (AmazonServiceException e) {
            throw new QueueException("Could not send message to queue " + queueHandle, e);
        } finally {
            // Placed in the finally block so the profiler is stopped on success and on failure
            // alike.
            _profiler.stop(_logger, "Message sent to " + amazonQueueHandle.getQueueUrl() + " in");
        }
    }

    /**
     * Splits the list into batches of at most 10 messages whose summed byte sizes stay within
     * MAX_PAYLOAD_BYTES, and returns ids in input order, with null where a message was not
     * accepted. For three 30000-byte messages, the first two total 60000 and share a batch; the
     * third brings the total to 90000, so the first two are sent and the third opens a new batch
     * whose total is 30000.
     */
    @Override
    public List<String> send(QueueHandle queueHandle, List<String> messages)
    throws QueueException
    {
        AmazonQueueHandle amazonQueueHandle = (AmazonQueueHandle) queueHandle;

        List<String> ids = new ArrayList<String>(messages.size());
        int idx = 0;
        List<String> batch = new ArrayList<String>(10);
        int batchBytes = 0;
        while (idx < messages.size())
        {
            String msg = messages.get(idx);
            // Counts bytes in the platform default charset, as String.getBytes() with no argument
            // does.
            int msgBytes = msg.getBytes().length;
            batchBytes += msgBytes;
            // The byte total already includes the current message, so this tests whether adding it
            // would overflow the batch.
            if (batch.size() == 10 || batchBytes > MAX_PAYLOAD_BYTES) {
                ids.addAll(sendBatch(amazonQueueHandle, batch));
                batch.clear();
                // the new batch starts with the current message
                batchBytes = msgBytes;
            }
            batch.add(msg);
            idx++;
        }
        // Sends whatever remains after the loop; an empty input list sends nothing and returns an
        // empty list.
        if (!batch.isEmpty())
            ids.addAll(sendBatch(amazonQueueHandle, batch));
        
        return ids;
    }
    
    /**
     * Each entry's batch id is its index as a decimal string, so results that come back in any
     * order can be put back at the right position.
     */
    protected List<String> sendBatch(AmazonQueueHandle queueHandle, List<String> messages)
    throws QueueException
    {
        List<SendMessageBatchRequestEntry> batch
            = new ArrayList<SendMessageBatchRequestEntry>(messages.size());
        int idx = 0;
        while (idx < messages.size()) {
            String msg = messages.get(idx);
            batch.add(new SendMessageBatchRequestEntry(Integer.toString(idx), msg));
            idx++;
        }
        
        SendMessageBatchRequest smbr = new SendMessageBatchRequest(queueHandle.getQueueUrl(), batch);
        SendMessageBatchResult smbr_r = null;
        try {
            _profiler.start();
            smbr_r = _sqs.sendMessageBatch(smbr);
        } catch (AmazonServiceException e) {
            throw new QueueException("Could not send batch messages to queue " + queueHandle, e);
        } finally {
            _profiler.stop(_logger, "Message batch sent to " + queueHandle.getQueueUrl() + " in");
        }
        
        List<String> ids = new ArrayList<String>(messages.size());
        
        idx = 0;
        while (idx < messages.size()) {
            // Pre-filled with nulls so that set() below can address every index and failed
            // messages keep null at their position; with three messages where the second fails,
            // the result is [id0, null, id2].
            ids.add(null);
            idx++;
        }
        
        for (SendMessageBatchResultEntry result : smbr_r.getSuccessful())
            ids.set(Integer.valueOf(result.getId()), result.getMessageId());
        // Per-entry failures are only logged; the caller learns of them only through the null ids.
        for (BatchResultErrorEntry error : smbr_r.getFailed())
            _logger.error("Could not send message to queue " + queueHandle.getQueueUrl()
                      + " : " + error.getMessage());
        
        return ids;
    }

    @Override
    public List<ReceivedQueueMessage> receive(QueueHandle queueHandle, int maxMessages)
    throws QueueException
    {
        return receive(queueHandle, maxMessages, false);
    }
    
    @Override
    public List<ReceivedQueueMessage> receiveWithAttributes(QueueHandle queueHandle,
                                                            int maxMessages)
    throws QueueException
    {
        return receive(queueHandle, maxMessages, true);
    }

    
    /**
     * Each returned message's receipt handle is written to the endpoint's receipt cache, replacing
     * any earlier receipt for the same message id, so later visibility and delete calls use the
     * newest one.
     */
    protected List<ReceivedQueueMessage> receive(QueueHandle queueHandle, int maxMessages, boolean withAttributes)
    throws QueueException
    {
        AmazonQueueHandle amazonQueueHandle = (AmazonQueueHandle) queueHandle;
    
        ReceiveMessageRequest rmr = new ReceiveMessageRequest(amazonQueueHandle.getQueueUrl());
        rmr.setMaxNumberOfMessages(maxMessages);
        // The attribute name All asks the service for every attribute of each message; without it
        // no attribute names are requested.
        if (withAttributes)
            rmr.setAttributeNames(Collections.singletonList("All"));
        
        Cache<String, String> receipts = getReceiptCache(_endpoint);        
        List<Message> amazonReceivedMessages = receiveMessages(rmr, amazonQueueHandle.getQueueUrl());
        ArrayList<ReceivedQueueMessage> queueMessages = new ArrayList<ReceivedQueueMessage>();
        // drop duplicate message ids from the received batch
        if (amazonReceivedMessages.size() > 1)
        {
            Set<String> messageIDs = new HashSet<String>();
            // Walks from the last message to the first and keeps the first occurrence it meets, so
            // among duplicate ids the one latest in the service's list wins and the output comes
            // out in reverse order. For ids [A, B, A] the result is [A from index 2, B].
            for (int i = amazonReceivedMessages.size() - 1; i >= 0; i--)
            {
                Message message = amazonReceivedMessages.get(i);
                String messageID = message.getMessageId();
                if (messageIDs.contains(messageID))
                    continue;
                messageIDs.add(messageID);
                AmazonReceivedQueueMessage queueMessage
                    = new AmazonReceivedQueueMessage(amazonQueueHandle, message);
                queueMessages.add(updateReceipt(receipts, queueMessage));
            }
        }
        else
        {
            // With zero or one message there can be no duplicate, so the service's order is kept.
            for (Message amazonReceivedMessage : amazonReceivedMessages)
            {
                AmazonReceivedQueueMessage queueMessage
                    = new AmazonReceivedQueueMessage(amazonQueueHandle, amazonReceivedMessage);
                queueMessages.add(updateReceipt(receipts, queueMessage));
            }
        }
        return queueMessages;
    }

    /**
     * Returns the service's message list unchanged; the profiler is stopped in both the success
     * branch and the error branch before returning or throwing.
     */
    protected List<Message> receiveMessages(ReceiveMessageRequest rmr, String queueUrl)
    throws QueueException
    {
        try
        {
            _profiler.start();
            ReceiveMessageResult rmr_r = _sqs.receiveMessage(rmr);
            List<Message> messages = rmr_r.getMessages();
            _profiler.stop(_logger, messages.size() + " message(s) have been received from queue " + queueUrl + " in");
            return messages;
        } catch (AmazonServiceException e) {
            _profiler.stop(_logger, "Error receiving messages from queue " + queueUrl + " in");
            throw new QueueException("Could not receive messages from queue " + queueUrl, e);
        }
    }

    /**
     * Sets the visibility timeout to 0 so the message can be received again at once. The cached
     * receipt is dropped only after the service has accepted the change; on failure it stays in
     * the cache.
     */
    @Override
    public void visible(ReceivedQueueMessage queueMessage)
    throws QueueException
    {
        AmazonReceivedQueueMessage amazonQueueMessage = (AmazonReceivedQueueMessage) queueMessage;
        AmazonQueueHandle amazonQueueHandle = amazonQueueMessage.getQueueHandle();

        Cache<String, String> receipts = getReceiptCache(_endpoint);

        ChangeMessageVisibilityRequest cmvr
            = new ChangeMessageVisibilityRequest(amazonQueueHandle.getQueueUrl(),
                getReceipt(receipts, amazonQueueMessage), 0);
        try {
            _sqs.changeMessageVisibility(cmvr);
            receipts.invalidate(amazonQueueMessage.getId());
        } catch (AmazonServiceException e) {
            throw new QueueException("Could not change visibility for message "
                    + amazonQueueMessage.getId(), e);
        }
    }
    
    /**
     * Every entry is sent to the queue of the first message, so all messages must come from one
     * queue. Requests go out in slices of 10: for 23 messages these are [0,10), [10,20) and
     * [20,23).
     */
    @Override
    public void visible(List<ReceivedQueueMessage> queueMessages)
    throws QueueException
    {
        // Returns before the loop so the queue handle below is never left null.
        if (queueMessages.size() == 0)
            return;
        
        Cache<String, String> receipts = getReceiptCache(_endpoint);

        AmazonQueueHandle amazonQueueHandle = null;
        List<ChangeMessageVisibilityBatchRequestEntry> entries
            = new ArrayList<ChangeMessageVisibilityBatchRequestEntry>();
        for (ReceivedQueueMessage queueMessage : queueMessages) {
            AmazonReceivedQueueMessage entryMsg = (AmazonReceivedQueueMessage) queueMessage;
            // The message id doubles as the batch entry id, which lets the success results below
            // invalidate cache entries by id.
            ChangeMessageVisibilityBatchRequestEntry entry
                = new ChangeMessageVisibilityBatchRequestEntry(entryMsg.getId(),
                        getReceipt(receipts, entryMsg));
            entry.setVisibilityTimeout(0);
            entries.add(entry);
            if (amazonQueueHandle == null)
                amazonQueueHandle = entryMsg.getQueueHandle();
        }

        List<QueueException> failures = new ArrayList<QueueException>();
        try {
            for (int start = 0; start < entries.size(); start += 10) {
                ChangeMessageVisibilityBatchRequest cmvbr
                    = new ChangeMessageVisibilityBatchRequest(amazonQueueHandle.getQueueUrl(),
                            entries.subList(start, Math.min(start + 10, entries.size())));
                ChangeMessageVisibilityBatchResult cmvbr_r = _sqs.changeMessageVisibilityBatch(cmvbr);
                // Only entries that succeeded lose their cached receipt.
                for (ChangeMessageVisibilityBatchResultEntry success : cmvbr_r.getSuccessful())
                    receipts.invalidate(success.getId());
                // Per-entry failures are gathered and thrown together only after all slices are
                // sent, while a service error aborts the remaining slices; receipts already
                // invalidated for earlier slices stay dropped.
                for (BatchResultErrorEntry failure : cmvbr_r.getFailed())
                    failures.add(new QueueException(failure.toString()));
            }
        } catch (AmazonServiceException e) {
            throw new QueueException("Could not change visibility for messages", e);
        }
        if (!failures.isEmpty()) throw new QueueException("Errors while changing visibility:", failures);
    }

    @Override
    public void delete(ReceivedQueueMessage queueMessage)
    throws QueueException
    {
        AmazonReceivedQueueMessage amazonQueueMessage = (AmazonReceivedQueueMessage) queueMessage;
        AmazonQueueHandle amazonQueueHandle = amazonQueueMessage.getQueueHandle();
        
        Cache<String, String> receipts = getReceiptCache(_endpoint);

        DeleteMessageRequest dmr
            = new DeleteMessageRequest(amazonQueueHandle.getQueueUrl(),
                    getReceipt(receipts, amazonQueueMessage));
        try {
            _sqs.deleteMessage(dmr);
            receipts.invalidate(amazonQueueMessage.getId());
        } catch (AmazonServiceException e) {
            throw new QueueException("Could not delete message "
                    + amazonQueueMessage.getId(), e);
        }
    }
    
    /**
     * Groups messages by their handle in a HashMap. AmazonQueueHandle does not override equals or
     * hashCode, so two distinct handles for the same URL form two groups and two series of
     * requests. Errors from all groups are collected and thrown as one exception at the end, and
     * an empty list sends nothing.
     */
    @Override
    public void delete(List<ReceivedQueueMessage> queueMessages)
    throws QueueException
    {
        Map<AmazonQueueHandle, List<DeleteMessageBatchRequestEntry>> deleteRequests
            = new HashMap<AmazonQueueHandle, List<DeleteMessageBatchRequestEntry>>();
        List<QueueException> exceptions = new ArrayList<QueueException>();
        Cache<String, String> receipts = getReceiptCache(_endpoint);
        
        for (ReceivedQueueMessage queueMessage : queueMessages) {
            AmazonReceivedQueueMessage amazonQueueMessage = (AmazonReceivedQueueMessage) queueMessage;
            AmazonQueueHandle amazonQueueHandle = amazonQueueMessage.getQueueHandle();
            
            if (!deleteRequests.containsKey(amazonQueueHandle))
                deleteRequests.put(amazonQueueHandle, new ArrayList<DeleteMessageBatchRequestEntry>());
            DeleteMessageBatchRequestEntry deleteEntry
                = new DeleteMessageBatchRequestEntry(amazonQueueMessage.getId(),
                        getReceipt(receipts, amazonQueueMessage));
            deleteRequests.get(amazonQueueHandle).add(deleteEntry);
        }

        for (AmazonQueueHandle amazonQueueHandle : deleteRequests.keySet())
        {
            exceptions.addAll(delete(amazonQueueHandle, deleteRequests.get(amazonQueueHandle), receipts));
        }

        if (!exceptions.isEmpty()) throw new QueueException("Errors while deleting message:", exceptions);
    }

    @Override
    public void delete(QueueHandle queueHandle, List<ReceivedQueueMessage> queueMessages)
    throws QueueException
    {
        Cache<String, String> receipts = getReceiptCache(_endpoint);

        List<DeleteMessageBatchRequestEntry> deleteRequests = new ArrayList<DeleteMessageBatchRequestEntry>();
        for (ReceivedQueueMessage queueMessage : queueMessages)
        {
            // Compares handles by identity. All messages are checked before any request is made,
            // so one foreign message aborts the whole call with nothing deleted.
            if(queueMessage.getQueueHandle() != queueHandle)
                throw new QueueException("Message does not belong to queue: " + queueMessage);

            AmazonReceivedQueueMessage amazonQueueMessage = (AmazonReceivedQueueMessage) queueMessage;
            DeleteMessageBatchRequestEntry deleteEntry
                = new DeleteMessageBatchRequestEntry(amazonQueueMessage.getId(),
                        getReceipt(receipts, amazonQueueMessage));
            deleteRequests.add(deleteEntry);
        }

        List<QueueException> exceptions = delete((AmazonQueueHandle) queueHandle, deleteRequests, receipts);

        if (!exceptions.isEmpty()) throw new QueueException("Errors while deleting message:", exceptions);
    }

    /**
     * Never throws. Each service error becomes one exception, and each failed entry becomes one more.
     * Only entries that succeeded lose their cached receipt.
     */
    protected List<QueueException> delete(AmazonQueueHandle handle,
                                          List<DeleteMessageBatchRequestEntry> entries,
                                          Cache<String, String> receipts)
    {
        List<QueueException> exceptions = new ArrayList<QueueException>();
        // Works in slices of 10 entries each; unlike visible(List), a service error on one slice
        // is recorded and the following slices are still sent.
        for (int start = 0; start < entries.size(); start += 10) {
            try {
                DeleteMessageBatchRequest dmbr
                    = new DeleteMessageBatchRequest(handle.getQueueUrl(),
                            entries.subList(start, Math.min(start + 10, entries.size())));

                DeleteMessageBatchResult dmbr_r = _sqs.deleteMessageBatch(dmbr);

                for (BatchResultErrorEntry failure : dmbr_r.getFailed())
                    exceptions.add(new QueueException(failure.toString()));
                for (DeleteMessageBatchResultEntry success : dmbr_r.getSuccessful())
                    receipts.invalidate(success.getId());
            } catch (AmazonServiceException e) {
                exceptions.add(new QueueException("Could not delete messages at queue "
                        + handle.getQueueUrl(), e));
            }
        }
        return exceptions;
    }

    /**
     * Holds nothing of its own to release; the SQS client passed to the constructor is not shut
     * down here.
     */
    @Override
    public void shutdown() throws QueueException
    {
    }

    public final String getEndpoint()
    {
        return _endpoint;
    }
    
    /**
     * Returns its argument so receive can store the receipt and add the message in one expression.
     */
    protected static AmazonReceivedQueueMessage updateReceipt(Cache<String, String> receipts,
                                                              AmazonReceivedQueueMessage msg)
    {
        receipts.put(msg.getId(), msg.getReceiptHandle());
        return msg;
    }
    
    /**
     * Prefers the cached receipt, which receive refreshes whenever the same message id arrives
     * again, and falls back to the receipt the message was built with when the cache entry is
     * absent or expired.
     */
    protected static String getReceipt(Cache<String, String> receipts, AmazonReceivedQueueMessage msg)
    {
        String rcpt = receipts.getIfPresent(msg.getId());
        if (rcpt == null)
            return msg.getReceiptHandle();
        return rcpt;
    }

    protected static Cache<String, String> getReceiptCache(String key)
    {
        // Locked so two threads asking for a new endpoint cannot each build and store a separate
        // inner cache, which would lose the receipts written to the cache that was replaced.
        synchronized (_receipts)
        {
            Cache<String, String> cache = _receipts.getIfPresent(key);
            if (cache == null) {
                cache = CacheBuilder.newBuilder()
                        .expireAfterAccess(2, TimeUnit.DAYS)
                        .build();
                _receipts.put(key, cache);
            }
            return cache;
        }
    }

    public String toString() {
        return _endpoint;
    }

    public static String getEndpoint(URI uri) {
        return uri.getScheme() + "://" + uri.getAuthority();
    }

    public static String getAccount(URI uri) {
        return uri.getPath().split("/")[1];
    }

    public static String getQueueName(URI uri) {
        return uri.getPath().split("/")[2];
    }


}
