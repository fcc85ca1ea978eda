/*
 * Streams an HTTP response body to an output stream while a Jetty exchange runs, gunzipping it on
 * the fly when the response is gzip-encoded and that is not disabled. The target stream is either
 * given at construction or, in delimited mode, obtained from `DelimOutputOptions` once the headers
 * arrive. Compressed chunks are appended to a `BufferInputStream` read by a `GZIPInputStream`, and
 * whatever is left is drained and flushed when the response completes. Without a stream, the
 * content is cached by the parent `CachedExchange`.
 */
package com.dalbelix.bloxweb.client;

import com.google.common.io.ByteStreams;
import com.dalbelix.bloxweb.URIUtils;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;

import org.eclipse.jetty.client.CachedExchange;
import org.eclipse.jetty.io.Buffer;

/**
 * Simple Exchange object that writes the response body to the specified output
 * stream.
 */
public class OutputStreamExchange extends CachedExchange
{
  private OutputStream _stream = null;
  private final DelimOutputOptions _options;
  private final boolean _doNotGunzip;
  private boolean _gunzip = false;
  private InputStream _gzipStream;
  private BufferInputStream _bufferStream;

  public OutputStreamExchange(OutputStream stream)
  {
    super(true);
    _stream = stream;
    _doNotGunzip = false;
    _options = null;
  }

  public OutputStreamExchange(OutputStream stream, boolean _doNotGunzip)
  {
    super(true);
    _stream = stream;
    this._doNotGunzip = _doNotGunzip;
    _options = null;
  }

  public OutputStreamExchange(DelimOutputOptions options, boolean _doNotGunzip)
  {
    super(true);
    this._doNotGunzip = _doNotGunzip;
    _options = options;
  }

  protected void onResponseHeaderComplete() throws IOException
  {
    String ce = getResponseFields().getStringField("Content-Encoding");
    // Decompression happens only when gunzipping was not turned off and the Content-Encoding
    // header is exactly "gzip".
    _gunzip = !_doNotGunzip && ((ce != null) && ("gzip".equals(ce)));

    // In delimited mode the stream is taken from the options only if they were already
    // initialized, or if the import-errors header passes `URIUtils.getBooleanDefaultTrue`.
    if ((_stream == null) && (_options != null) &&
        (_options.isOutputStreamInitialized() ||
         URIUtils.getBooleanDefaultTrue(getResponseFields().getStringField("x-blox-tdx-import-errors"))))
      _stream = _options.getOutputStream();
  }

  protected synchronized void onResponseContent(Buffer content)
    throws IOException
  {
    if (_stream == null)
      super.onResponseContent(content);
    else if (!_gunzip)
      content.writeTo(_stream);
    else
    {
      // XXX: a minor optimization we could do here is to avoid this copy and
      // instead create a custom InputStream that works directly with the parent
      // Buffer()
      int count = ensureBufferStream().add(content);

      copy(ensureGZIPStream (), _stream, count);
    }
  }

  public void onResponseComplete() throws IOException
  {
    super.onResponseComplete();

    if (_stream != null)
    {
      // Drains the decompressed bytes still held when the last chunk arrives, then closes the gzip
      // stream.
      if (_gunzip && (_gzipStream != null))
      {
        ByteStreams.copy(_gzipStream, _stream);
        _gzipStream.close ();
      }

      _stream.flush();
    }
  }

  /**
   * ensure we have an InputStream standard java class that can access the
   * content.
   */
  protected final BufferInputStream ensureBufferStream()
  {
    if (_bufferStream == null)
      _bufferStream = new BufferInputStream();

    return _bufferStream;
  }

  /**
   * Requires `ensureBufferStream` to have run first, because the gzip stream reads from that
   * buffer.
   */
  protected final InputStream ensureGZIPStream () throws IOException
  {
    assert(_bufferStream != null);

    if (_gzipStream == null)
      _gzipStream = new GZIPInputStream(_bufferStream);

    return _gzipStream;
  }

  private final void copy(InputStream in, OutputStream out, int count) throws IOException
  {
    int BUF_SIZE = 1024;
    byte[] buffer = new byte[BUF_SIZE];

    while (count > 0)
    {
      int toRead = (count < BUF_SIZE) ? count: BUF_SIZE;
      int read;
      try
      {
        read = in.read(buffer, 0, toRead);
      }
      catch (EOFException e)
      {
        // The decompressor needs more input than is buffered so far; wait for the next chunk.
        break;
      }

      if (read == -1)
        break;

      out.write(buffer, 0, read);
      count -= read;
    }
  }

  public static class BufferInputStream extends InputStream
  {
    byte []_content = new byte[0];
    int _index = 0;

    /**
     * Keeps only the unread bytes and appends the new chunk; for example, 3 unread bytes plus a
     * 10-byte chunk give a 13-byte array, reset the index to 0, and return 13.
     */
    public int add(Buffer content)
    {
      int remaining = _content.length - _index;
      byte []newBuffer = new byte[remaining + content.length()];
      System.arraycopy(_content, _index, newBuffer, 0, remaining);
      System.arraycopy(content.asArray(), 0, newBuffer, remaining, content.length());
      _content = newBuffer;
      _index = 0;

      return _content.length;
    }

    @Override
    public int read() throws IOException
    {
      if (_index >= _content.length)
        return -1;

      // Masking maps each signed byte to 0–255, which keeps -1 free to mean end of data.
      return _content[_index++] & 0xFF;
    }
  }
}
