/*
 * Names the synchronous and asynchronous modes together with their lowercase text forms.
 */
package com.dalbelix.bloxweb.handler.async;

public enum SyncMode {

    SYNC("sync"),
    ASYNC("async"),
    STRICT_SYNC("strict_sync"),
    STRICT_ASYNC("strict_async");

    private final String name;

    SyncMode(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Matches the text form ignoring case, so "Strict_Async" gives STRICT_ASYNC; unknown or null
     * input yields null.
     */
    public static SyncMode find(String s) {
        for (SyncMode e : values()) {
            if (e.getName().equalsIgnoreCase(s)) {
                return e;
            }
        }
        return null;
    }
}
