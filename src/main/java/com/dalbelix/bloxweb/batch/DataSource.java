/*
 * Input that can be read either as raw bytes or as text.
 */
package com.dalbelix.bloxweb.batch;

import java.io.IOException;

interface DataSource {
   public String readString() throws IOException;
   public byte [] readBytes() throws IOException;
}
