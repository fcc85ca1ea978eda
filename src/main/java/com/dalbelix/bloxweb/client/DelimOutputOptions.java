/*
 * Describes where a delimited-data response should go: a local file opened on demand, a
 * caller-supplied stream, or a storage URI with an optional encryption key. It also carries gzip,
 * content-type and error-return settings. Each constructor sets one destination, and the file
 * constructor first checks or creates the parent directory. getOutputStream opens a file stream on
 * its first call and keeps it. close hands the stream to MoreFutures.close so that it closes after
 * a given future, and it never closes System.out.
 */
package com.dalbelix.bloxweb.client;

import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.ListenableFuture;
import com.dalbelix.bloxweb.UsageException;
import com.dalbelix.concurrent.MoreFutures;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.util.Optional;
import java.util.Set;

public final class DelimOutputOptions
{
  private OutputStream _stream;
  private final Optional<File> _file;

  private final URI _uri;
  private final String _encKey;

  private final Optional<Boolean> _gzipped;
  private String _contentType = "text/csv";
  private boolean _returnErrorsOnErrorsOnly = false;

  public DelimOutputOptions(File file, Boolean gzipped) throws IOException
  {
    File parent = file.getAbsoluteFile().getParentFile();
    // The absolute path has no parent only when it names a filesystem root.
    if (parent == null)
    {
      throw new IOException("Cannot find directory represented by '" + file
          + "'");
    }

    if (!parent.exists())
      parent.mkdirs();

    if (!parent.canWrite())
    {
      throw new IOException("Cannot write to '" + file + "'");
    }

    // A null flag becomes empty, so hasGzipped can tell "not specified" apart from an explicit
    // false.
    _gzipped = Optional.ofNullable(gzipped);
    _file = Optional.ofNullable(file);
    _stream = null;
    _uri = null;
    _encKey = null;
  }

  public DelimOutputOptions(OutputStream stream, Boolean gzipped)
  {
    _stream = stream;
    _file = Optional.empty();
    _uri = null;
    _encKey = null;
    _gzipped = Optional.ofNullable(gzipped);
  }

  public DelimOutputOptions(OutputStream stream)
  {
    this(stream, null);
  }

  public DelimOutputOptions(URI s3Url) throws UsageException
  {
    _stream = null;
    _file = Optional.empty();
    _uri = s3Url;
    _encKey = null;
    _gzipped = Optional.empty();
    checkStorageUrl();
  }

  public DelimOutputOptions(URI s3Url, String encKey) throws UsageException
  {
    this(s3Url, encKey, null);
  }

  public DelimOutputOptions(URI s3Url, String encKey, Boolean gzipped)
    throws UsageException
  {
    _stream = null;
    _file = Optional.empty();
    _uri = s3Url;
    _encKey = encKey;
    _gzipped = Optional.ofNullable(gzipped);
    checkStorageUrl();
  }

  private void checkStorageUrl() throws UsageException
  {
    String scheme = _uri.getScheme();
    // A relative URI has a null scheme, which is not in the set, so it is rejected with the
    // message "unsupported scheme: 'null'".
    if (!ImmutableSet.of("s3", "gs", "file").contains(scheme))
      throw new UsageException("unsupported scheme: '" + scheme + "'");
  }

  public void close(ListenableFuture<?> futureToWait4)
  {
    // A file destination whose stream was never requested leaves _stream null, so nothing is
    // opened just to be closed.
    if (_stream != null && !_stream.equals(System.out))
      MoreFutures.close(_stream, false, futureToWait4);
  }

  public boolean hasURI()
  {
    return _uri != null;
  }

  public URI getURI()
  {
    return _uri;
  }

  public boolean hasOutputStream()
  {
    // This is true for a file destination even before getOutputStream has opened the file.
    return _stream != null || _file.isPresent();
  }

  public boolean isOutputStreamInitialized()
  {
    return _stream != null;
  }

  /**
   * The method is synchronized so that concurrent first calls open the file only once. An open
   * failure such as FileNotFoundException is rethrown as an unchecked RuntimeException.
   */
  public synchronized OutputStream getOutputStream()
  {
    if (_stream == null && _file.isPresent())
    {
      try
      {
        _stream = new BufferedOutputStream(new FileOutputStream(_file.get()));
      }
      catch (Exception e)
      {
        throw new RuntimeException(e);
      }
    }
    return _stream;
  }

  public Optional<File> getFile()
  {
    return _file;
  }

  public boolean hasEncKey()
  {
    return _encKey != null;
  }

  public String getEncKey()
  {
    return _encKey;
  }

  public boolean hasGzipped()
  {
    return _gzipped.isPresent();
  }

  public Boolean isGzipped()
  {
    return _gzipped.orElse(false);
  }

  public String getContentType()
  {
    return _contentType;
  }

  public DelimOutputOptions setContentType(String value)
  {
    _contentType = value;
    return this;
  }

  public boolean getReturnErrorsOnErrorsOnly()
  {
    return _returnErrorsOnErrorsOnly;
  }

  /**
   * For a stream destination with no gzip flag, the caller's default wins. An explicit flag always
   * wins. A URI-only destination returns the flag, or false if it is unset.
   */
  public boolean acceptGzipEncoding(boolean def)
  {
    if (!hasOutputStream() || _gzipped.isPresent())
      return isGzipped();
    return def;
  }

  public void returnErrorsOnErrorOnly()
  {
    _returnErrorsOnErrorsOnly = true;
  }

  /**
   * @return whether we have a storage URL
   */
  @Deprecated
  public boolean hasS3Url()
  {
    return hasURI();
  }

  /**
   * @return the URL
   */
  public URI getS3Url()
  {
    return getURI();
  }

  /** @return whether we have a storage URL */
  public boolean hasStorageUrl()
  {
    return hasURI();
  }

  /** @return the URL */
  public URI getStorageUrl()
  {
    return getURI();
  }
}
