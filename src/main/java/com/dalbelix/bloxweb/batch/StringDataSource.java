/*
 * Wraps a string; readString returns it as is, while readBytes encodes it as UTF-8 anew on each
 * call.
 */
package com.dalbelix.bloxweb.batch;

import com.google.common.base.Charsets;

import java.io.IOException;

class StringDataSource implements DataSource {
   private String _str;

   public StringDataSource(String str) {
      _str = str;
   }

   public byte [] readBytes() throws IOException {
      return _str.getBytes(Charsets.UTF_8);
   }

   public String readString() throws IOException {
      return _str;
   }
}
