/*
 * Holds async exchanges by id in a Guava cache bounded by entry count and idle time, both read
 * from Config with defaults of 10000 entries and 24 hours. Exchanges are stored with add, looked
 * up with getAsyncExchange and dropped with delete. Whenever an entry leaves the cache, whether
 * evicted, expired, invalidated or replaced under the same id, the removal listener deletes the
 * response file named by that exchange.
 */
package com.dalbelix.bloxweb.handler.async;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.dalbelix.bloxweb.HandlerUtils;
import com.dalbelix.bloxweb.config.Config;
import com.dalbelix.common.logging.Logger;
import com.dalbelix.common.logging.SystemDLogger;

import java.net.URISyntaxException;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

public class AsyncResponseCache {
    protected static Logger logger = SystemDLogger.getLogger("AsyncResponseCache");
    private final Cache<String, AsyncExchange> cache;

    public AsyncResponseCache(Config config) {
        int size = config.getInt("async_response_cache_size", 10000);
        int hours = config.getInt("async_response_expiration_time", 24);
        logger.info(String.format("Initializing Cache with size: %s and hours: %s", size, hours));
        this.cache = CacheBuilder.newBuilder()
                .maximumSize(size)
                .expireAfterAccess(hours, TimeUnit.HOURS)
                .removalListener(new AsyncRequestCleanUp())
                .build();
    }

    private class AsyncRequestCleanUp implements RemovalListener<String, AsyncExchange> {

        public void onRemoval(RemovalNotification<String, AsyncExchange> notification) {
            AsyncExchange asyncExchangeEntry = notification.getValue();

            if (asyncExchangeEntry != null) {
                // Locking the exchange serializes the file deletion with any other code that
                // synchronizes on the same object.
                synchronized (asyncExchangeEntry) {
                    logger.debug(String.format("Eviction called for asyncRequest with id: %s.",
                            asyncExchangeEntry.getId()));
                    deleteResponseFile(asyncExchangeEntry);
                }
            }
        }
    }

    public void add(AsyncExchange asyncExchange) {
        cache.put(asyncExchange.getId(), asyncExchange);
    }

    public Optional<AsyncExchange> getAsyncExchange(String asyncId) {
        return Optional.ofNullable(cache.getIfPresent(asyncId));
    }

    public void delete(String asyncId) {
        cache.invalidate(asyncId);
    }

    protected static void deleteResponseFile(AsyncExchange exchange) {
        // The file to delete comes from the x-blox-content-uri header of the captured response,
        // not from the serialization parameters; those only decide whether deletion happens at
        // all.
        Optional<String> responseUri = exchange.getResponse().getStringHeader("x-blox-content-uri");

        if (exchange.getSerializationParameters().isRestoreResponse() && responseUri.isPresent()) {
            try {
                HandlerUtils.getFileFromUri(responseUri.get()).delete();
            } catch (URISyntaxException e) {
                logger.warn(String.format("Invalid responseUri on async response. " +
                        "AsyncId: %s. responseUri: %s.", exchange.getId(), responseUri.get()));
            }
        }
    }
}
