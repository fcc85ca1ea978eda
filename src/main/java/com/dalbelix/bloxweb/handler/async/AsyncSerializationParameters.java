/*
 * Records per exchange whether the request body is unzipped and stored to a file, and whether the
 * response is gzipped and restored from a file. The store and restore flags are not held
 * separately: each is true exactly when its file is present, so passing null to the setter clears
 * it.
 */
package com.dalbelix.bloxweb.handler.async;

import java.io.File;
import java.util.Optional;

public class AsyncSerializationParameters {
    /**
     * All options start off: false flags and no files.
     */
    private boolean unzipRequest = false;
    private Optional<File> requestFilePath = Optional.empty();
    private boolean gzippedResponse = false;
    private Optional<File> responseFilePath = Optional.empty();

    public boolean isStoreRequest() {
        return requestFilePath.isPresent();
    }

    public void setStoreRequest(File storeRequest) {
        this.requestFilePath = Optional.ofNullable(storeRequest);
    }

    public boolean isUnzipRequest() {
        return unzipRequest;
    }

    public void setUnzipRequest(boolean unzipRequest) {
        this.unzipRequest = unzipRequest;
    }

    public Optional<File> getRequestFilePath() {
        return requestFilePath;
    }

    public Optional<File> getResponseFilePath() {
        return responseFilePath;
    }

    public boolean isRestoreResponse() {
        return responseFilePath.isPresent();
    }

    public void setRestoreResponse(File restoreResponse) {
        this.responseFilePath = Optional.ofNullable(restoreResponse);
    }

    public boolean isGzippedResponse() {
        return gzippedResponse;
    }

    public void setGzippedResponse(boolean gzippedResponse) {
        this.gzippedResponse = gzippedResponse;
    }
}
