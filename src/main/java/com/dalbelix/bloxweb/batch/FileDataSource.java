/*
 * Reads the file again on every call, as bytes or UTF-8 text, so later changes to the file show up
 * in later reads.
 */
package com.dalbelix.bloxweb.batch;

import com.google.common.base.Charsets;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;

class FileDataSource implements DataSource {

  private File _file;

  public FileDataSource(File file) {
    _file = file;
  }

  public byte [] readBytes() throws IOException {
    return Files.toByteArray(_file);
  }

  public String readString() throws IOException {
    return Files.toString(_file, Charsets.UTF_8);
  }
}
