/*
 * Describes the source of a delimited-file import: inline bytes, read eagerly from an array or
 * stream, or a URI with an optional encryption key. Abort-on-error and gzip flags are optional and
 * report absence through their has methods. The content type starts as text/csv and is the only
 * field that can change after construction.
 */
package com.dalbelix.bloxweb.client;

import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Optional;

public final class DelimImportOptions {
    private final byte [] _bytes;
    private final URI _uri;
    private final String _encKey;
    private final Optional<Boolean> _abortOnError;
    private final Optional<Boolean> _gzipped;
    private String _contentType;

    public DelimImportOptions(byte[] bytes) {
        this(bytes, (Boolean)null);
    }

    public DelimImportOptions(byte[] bytes, Boolean abortOnError) {
        this(bytes, abortOnError, null);
    }

    public DelimImportOptions(byte[] bytes, Boolean abortOnError, Boolean gzipped) {
        _contentType = "text/csv";
        _bytes = bytes;
        _abortOnError = Optional.ofNullable(abortOnError);
        _uri = null;
        _encKey = null;
        _gzipped = Optional.ofNullable(gzipped);
    }

    public DelimImportOptions(InputStream inputStream, Boolean abortOnError) throws IOException {
        this(inputStream, abortOnError, null);
    }

    /**
     * Reads the stream to its end into memory; Guava's toByteArray does not close it, so the
     * caller still owns the stream.
     */
    public DelimImportOptions(InputStream inputStream, Boolean abortOnError, Boolean gzipped) throws IOException {
        _contentType = "text/csv";
        _bytes = ByteStreams.toByteArray(inputStream);
        _abortOnError = Optional.ofNullable(abortOnError);
        _uri = null;
        _encKey = null;
        _gzipped = Optional.ofNullable(gzipped);
    }

    public DelimImportOptions(URI uri) {
        // The String cast picks the (URI, String) constructor, since a bare null would match both
        // it and (URI, Boolean).
        this(uri, (String)null);
    }

    public DelimImportOptions(URI uri, Boolean abortOnError) {
        _contentType = "text/csv";
        _uri = uri;
        _abortOnError = Optional.ofNullable(abortOnError);
        _bytes = null;
        _encKey = null;
        // Unlike the four-argument URI constructor, this one never records a gzip flag.
        _gzipped = Optional.empty();
    }

    public DelimImportOptions(URI uri, String encKey) {
        this(uri, encKey, (Boolean) null);
    }

    public DelimImportOptions(URI uri, String encKey, Boolean abortOnError) {
        this(uri, encKey, abortOnError, null);
    }

    public DelimImportOptions(URI uri, String encKey, Boolean abortOnError, Boolean gzipped) {
        _contentType = "text/csv";
        _uri = uri;
        _encKey = encKey;
        _abortOnError = Optional.ofNullable(abortOnError);
        _bytes = null;
        _gzipped = Optional.ofNullable(gzipped);
    }

    public boolean hasAbortOnError() {
        return _abortOnError.isPresent();
    }

    public Boolean getAbortOnError() {
        return _abortOnError.orElse(null);
    }

    public boolean hasBytes() {
        return _bytes != null;
    }

    public byte[] getBytes() {
        // Returns a copy, so changing it leaves the options untouched; call only when hasBytes is
        // true.
        return _bytes.clone();
    }

    public boolean hasURI() {
        return _uri != null;
    }

    public URI getURI() {
        return _uri;
    }

    public String getContentType() {
        return _contentType;
    }

    public DelimImportOptions setContentType(String contentType) {
        _contentType = contentType;
        return this;
    }

    @Deprecated
    public boolean hasS3Url() {
        return hasURI();
    }

    public URI getS3Url() {
        return getURI();
    }

    public boolean hasEncKey() {
        return _encKey != null;
    }

    public String getEncKey() {
        return _encKey;
    }

    public boolean hasGzipped() {
        return _gzipped.isPresent();
    }

    public Boolean isGzipped() {
        // An absent flag reads as false, so this never returns null.
        return _gzipped.orElse(false);
    }

    /**
     * For inline bytes the given upload encoding applies; for content
     * referenced by URI the gzipped option decides.
     */
    public boolean contentGzipEncoding(boolean uploaded) {
        // Inline bytes follow the upload encoding: with bytes present and uploaded=true the answer
        // is true whatever the gzip flag says. A URI source with no gzip flag gives false.
        if(hasBytes())
            return uploaded;

        return isGzipped();
    }
}
