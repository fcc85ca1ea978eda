package com.dalbelix.bloxweb.client;

import java.io.IOException;

/**
 * Supplies resource content normalized to bytes.
 */
public interface ContentCache {
    /**
     * Returns the whole content as one byte array; obtaining it may fail with IOException.
     */
    public byte[] getContent() throws IOException;
}
