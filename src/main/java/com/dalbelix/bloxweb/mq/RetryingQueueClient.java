/*
 * Decorates a QueueClient so that each operation except shutdown is rerun when it throws
 * QueueException. Between attempts it sleeps, and the delay doubles each time. Every method wraps
 * its single delegated call in an anonymous RetryTask and runs it through retry with the
 * configured count. The void operations return null from execute only to fit the generic type.
 */
package com.dalbelix.bloxweb.mq;

import java.util.List;

/**
 * {@code RetryingQueueClient} is a {@code QueueClient} that attempts to
 * make multiple execution attempts to work around any errors & exceptions that
 * may otherwise occur.
 */
public final class RetryingQueueClient implements QueueClient
{
    /**
     * Number of retries after the first attempt, so the total number of attempts is this value
     * plus one.
     */
    final int _retries;
    /**
     * Delay before the first retry, in seconds; it doubles after each failure.
     */
    final int _initialDelaySeconds = 1;
    final QueueClient _wrapped;

    public RetryingQueueClient(QueueClient client)
    {
        _wrapped = client;
        // The default of 5 allows up to 6 attempts.
        _retries = 5;
    }

    public RetryingQueueClient(QueueClient client, int retries)
    {
        _wrapped = client;
        _retries = retries;
    }

    @Override
    public String send(final QueueHandle handle, final String msg)
            throws QueueException
    {
        return new RetryTask<String>() {
            @Override
            String execute() throws QueueException
            {
                return _wrapped.send(handle, msg);
            }
        }.retry(_retries);
    }

    @Override
    public List<String> send(final QueueHandle handle, final List<String> msgs)
            throws QueueException
    {
        return new RetryTask<List<String>>() {
            @Override
            List<String> execute() throws QueueException
            {
                return _wrapped.send(handle, msgs);
            }
        }.retry(_retries);
    }

    @Override
    public List<ReceivedQueueMessage> receive(final QueueHandle handle, final int maxMessages)
            throws QueueException
    {
        return new RetryTask<List<ReceivedQueueMessage>>() {
            @Override
            List<ReceivedQueueMessage> execute() throws QueueException
            {
                return _wrapped.receive(handle, maxMessages);
            }
        }.retry(_retries);
    }

    @Override
    public List<ReceivedQueueMessage> receiveWithAttributes(final QueueHandle handle, final int maxMessages)
            throws QueueException
    {
        return new RetryTask<List<ReceivedQueueMessage>>() {
            @Override
            List<ReceivedQueueMessage> execute() throws QueueException
            {
                return _wrapped.receiveWithAttributes(handle, maxMessages);
            }
        }.retry(_retries);
    }

    @Override
    public void visible(final ReceivedQueueMessage message)
            throws QueueException
    {
        new RetryTask<Void>() {
            @Override
            Void execute() throws QueueException
            {
                _wrapped.visible(message);
                return null;
            }
        }.retry(_retries);
    }

    @Override
    public void visible(final List<ReceivedQueueMessage> messages)
            throws QueueException
    {
        new RetryTask<Void>() {
            @Override
            Void execute() throws QueueException
            {
                _wrapped.visible(messages);
                return null;
            }
        }.retry(_retries);
    }

    @Override
    public void delete(final ReceivedQueueMessage message)
            throws QueueException
    {
        new RetryTask<Void>() {
            @Override
            Void execute() throws QueueException
            {
                _wrapped.delete(message);
                return null;
            }
        }.retry(_retries);
    }

    @Override
    public void delete(final List<ReceivedQueueMessage> messages)
            throws QueueException
    {
        new RetryTask<Void>() {
            @Override
            Void execute() throws QueueException
            {
                _wrapped.delete(messages);
                return null;
            }
        }.retry(_retries);
    }

    @Override
    public void delete(final QueueHandle handle, final List<ReceivedQueueMessage> messages)
            throws QueueException
    {
        new RetryTask<Void>() {
            @Override
            Void execute() throws QueueException
            {
                _wrapped.delete(handle, messages);
                return null;
            }
        }.retry(_retries);
    }

    @Override
    public void deleteQueue(final QueueHandle handle)
            throws QueueException
    {
        new RetryTask<Void>() {
            @Override
            Void execute() throws QueueException
            {
                _wrapped.deleteQueue(handle);
                return null;
            }
        }.retry(_retries);
    }

    @Override
    public void shutdown() throws QueueException
    {
        // Shutdown is passed through once, with no retry.
        _wrapped.shutdown();
    }

    /**
     * An inner, non-static class, so it reads the enclosing client's wrapped client and initial
     * delay.
     */
    abstract class RetryTask<T>
    {
        abstract T execute() throws QueueException;

        /**
         * Returns the first successful result. Only QueueException is caught, so any other
         * exception escapes on the attempt that raised it.
         */
        T retry(int max) throws QueueException
        {
            QueueException lastException = null;
            int delayS = _initialDelaySeconds;

            // Runs max + 1 times, e.g. with max 5 the attempts are numbered 0 to 5.
            for (int i = 0; i <= max; i++) {
                try {
                    return execute();
                }
                catch (QueueException e) {
                    try {
                        // The sleep also follows the final failed attempt. With the default 5
                        // retries the waits are 1, 2, 4, 8, 16 and 32 seconds, 63 seconds in all
                        // before the exception is thrown.
                        Thread.sleep(delayS * 1000);
                    }
                    catch (InterruptedException ex) {
                        // The interrupt flag is restored and the loop goes on. A sleep with the
                        // flag set throws at once, so the remaining attempts then run without
                        // delay.
                        Thread.currentThread().interrupt();
                    }

                    delayS = delayS * 2;

                    lastException = e;
                }
            }

            // The exception from the last attempt is the one thrown, and earlier ones are
            // discarded.
            throw lastException;
        }
    }
}
