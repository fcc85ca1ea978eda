/*
 * Picks the data source for a batch input, checking binary, then text, then file; a file must
 * exist when the source is made, and an input with none of the three is rejected.
 */
package com.dalbelix.bloxweb.batch;

import com.dalbelix.bloxweb.UsageException;

import java.io.File;

class DataSources {
   public static DataSource fromProtoInput(Batch.Input in) {
      if (in.hasBinary()) {
         return new ByteArrayDataSource(in.getBinary().toByteArray());
      }

      if (in.hasText()) {
         return new StringDataSource(in.getText());
      }

      if (in.hasFile()) {
         File f = new File(in.getFile());
         if (!f.exists()) {
            throw new UsageException("file '" + f.getPath() + "' does not " +
                                     "exist");
         }
         return new FileDataSource(f);
      }

      throw new IllegalArgumentException("One of binary, text, or file is " +
                                         "required");
   }
}
