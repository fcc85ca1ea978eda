/*
 * Serves a fixed byte array; readBytes hands back that same array, and readString decodes it as
 * UTF-8.
 */
package com.dalbelix.bloxweb.batch;

import com.google.common.base.Charsets;

import java.io.IOException;

class ByteArrayDataSource implements DataSource {

   private byte [] _bytes;

   public ByteArrayDataSource(byte [] bytes) {
      _bytes = bytes;
   }

   public byte [] readBytes() throws IOException {
      return _bytes;
   }

   public String readString() throws IOException {
      return new String(_bytes, Charsets.UTF_8);
   }
}
