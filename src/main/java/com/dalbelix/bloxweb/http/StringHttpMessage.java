package com.dalbelix.bloxweb.http;

import com.google.common.base.Charsets;
import com.google.common.io.BaseEncoding;
import com.dalbelix.bloxweb.mq.QueueMessage;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Wrapper around an HTTPMessage used to encode/decode Base64 String bodies
 * to/from binary bodies. This class allows binary content to be automatically
 * encoded for use with String transports
 */
public class StringHttpMessage implements QueueMessage
{
  /**
   * Whenever this StringHttpmessage is serialized and this message
   * should be treated like a binary message, the real binary content is
   * first preceded by this magic word to signal that the BLOXWEB implementation
   * should recognized this message as an encoded binary message at the
   * receiving
   */
  private static final byte[] _magicWord = "Base64Encoded".getBytes(Charsets.UTF_8);

  /**
   * The internal wrapped message
   */
  private final HttpMessage _wrapped;


  /**
   * Creates a new StringHttpMessage from its
   * serialized representation.
   *
   * @param serialized the serialized representation of this message
   */
  public StringHttpMessage(String serialized)
  {
    ByteBuffer bb = ByteBuffer.wrap(serialized.getBytes(Charsets.UTF_8));
    // Only strings strictly longer than the magic word are checked. Anything of equal or shorter
    // length is parsed as plain text.
    if (bb.remaining() > _magicWord.length)
    {
      // read the first bytes up to the magic word length
      byte[] preamble = new byte[_magicWord.length];
      bb.get(preamble);

      byte[] decoded;
      // if they correspond to the magic word, this message is binary
      // and the remainder of this serialized String
      // is the base64 encoded binary content
      if (Arrays.equals(preamble, _magicWord))
      {
        // The rest is base64 text. For example, the magic word followed by "AAEC" decodes to the
        // bytes 0, 1, 2.
        byte[] encoded = new byte[bb.remaining()];
        bb.get(encoded);

        decoded = BaseEncoding.base64().decode(new String(encoded, Charsets.UTF_8));
      }
      // if not, this is just a normal textual message and we can just use
      // the given bytes
      else
      {
        // Rewinding and using the whole backing array keeps the preamble bytes, so a textual
        // message is parsed in full.
        bb.rewind();
        decoded = bb.array();
      }

      _wrapped = (new HttpMessage.Builder(decoded)).build();
    }
    else
    {
      _wrapped = (new HttpMessage.Builder(bb.array())).build();
    }
  }

  /**
   * Creates a new StringHttpMessage wrapped around the given HttpMessage
   *
   * @param message The message to wrap
   */
  public StringHttpMessage(HttpMessage message)
  {
    _wrapped = message;
  }

  public byte[] serialize()
  {
    byte[] bytes = _wrapped.serialize();

    ByteBuffer buffer;

    // whether the content of this message should be treated as a binary
    // message or not
    // if it is, then it should be base64 encoded and preceded with the magic
    // word
    if (isBinary())
    {
      // place the magic word first
      byte[] base64Encoded = BaseEncoding.base64().encode(bytes).getBytes(Charsets.UTF_8);
      // Example: a 3-byte serialization encodes to 4 base64 characters, which with the 13-byte
      // magic word gives 17 bytes.
      buffer = ByteBuffer.allocate(base64Encoded.length + _magicWord.length);
      buffer.put(_magicWord);
      buffer.put(base64Encoded);
    }
    // else, no fancy business needs to be done
    else
    {
      buffer = ByteBuffer.wrap(bytes);
    }

    return buffer.array();
  }

  public String serializeToString()
  {
    return new String(serialize(), Charsets.UTF_8);
  }

  public HttpMessage getWrapped()
  {
    return _wrapped;
  }

  /**
   * Returns whether wrapped message should be treated as binary or not. That
   * is, whether or not the content of this wrapped message should be encoded
   * in a binary way or not
   *
   * @return true whether this wrapped message should be encoded as a binary
   * message or not
   */
  private boolean isBinary()
  {
    // Any other content is sent unencoded, so serializeToString passes its bytes through a UTF-8
    // String.
    return (_wrapped.headerContains("Content-Encoding", "gzip") ||
            _wrapped.headerContains("Content-Type", "octet-stream"));
  }
}
