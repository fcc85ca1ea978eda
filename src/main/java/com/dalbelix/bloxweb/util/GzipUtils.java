/*
 * Turns text into gzip-compressed, URL-safe Base64 and back. pack encodes the text as UTF-8 bytes,
 * gzips them and Base64-encodes the result; unpack reverses those steps. The byte and string
 * helpers can also be used alone, and failures during compression are rethrown unchecked.
 */
package com.dalbelix.bloxweb.util;

import com.google.common.io.BaseEncoding;
import com.google.common.io.ByteStreams;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class GzipUtils {

  public static String pack(String text)
    throws UnsupportedEncodingException {

    return encodeBase64(gzip(text, "UTF-8"));
  }

  public static String unpack(String data)
    throws UnsupportedEncodingException {

    return gunzip(decodeBase64(data), "UTF-8");
  }

  public static byte[] gzip(String text, String encoding)
      throws UnsupportedEncodingException {
    return gzip(text.getBytes(encoding));
  }
  
  /**
   * The output buffer starts at the input size, and it grows when needed. close must run before
   * toByteArray because it finishes the deflater and writes the gzip trailer; without it the bytes
   * would be truncated.
   */
  public static byte[] gzip(byte[] text) {
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream(text.length);
      GZIPOutputStream zip = new GZIPOutputStream(bytes);
      zip.write(text);
      zip.close();
      return bytes.toByteArray();
    }
    catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public static String gunzip(byte[] bytes, String encoding)
      throws UnsupportedEncodingException {
    return new String(gunzip(bytes), encoding);
  }

  /**
   * Input that is not valid gzip makes the stream constructor or the copy throw, and that error
   * comes back as a RuntimeException. Try-with-resources closes the stream on both paths.
   */
  public static byte[] gunzip(byte[] bytes) {
    try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(bytes))) {
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      ByteStreams.copy(in, b);
      return b.toByteArray();
    }
    catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Uses the URL-safe alphabet, with '-' and '_' in place of '+' and '/', and pads with '=', so
   * the text can go into URLs and cookies as it is.
   */
  public static String encodeBase64(byte[] bytes) {
    return BaseEncoding.base64Url().encode(bytes);
  }

  /**
   * Characters outside that alphabet make Guava throw IllegalArgumentException.
   */
  public static byte[] decodeBase64(String string) {
    return BaseEncoding.base64Url().decode(string);
  }
  
}
