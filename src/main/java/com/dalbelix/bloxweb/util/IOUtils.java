package com.dalbelix.bloxweb.util;

import com.google.common.base.Functions;
import com.google.common.collect.ImmutableSet;
import com.google.common.io.ByteStreams;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.dalbelix.bloxweb.GlobalConfig;
import com.dalbelix.common.logging.Logger;
import com.dalbelix.common.logging.SystemDLogger;
import com.dalbelix.concurrent.MoreFutures;
import com.dalbelix.s3lib.CloudStoreClient;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.eclipse.jetty.http.HttpException;

/**
 * Functions for handling files/paths/etc..
 */
public class IOUtils
{
  /**
   * Name prefix for temporary download files; File.createTempFile needs at least three characters
   * here.
   */
  public static String IMPORT_TMP_FILE = "lb-web-server-import";

  public static final Logger _s3Logger = SystemDLogger.getLogger("StorageService");
  public static final Logger _utilLogger = SystemDLogger.getLogger("Util");

  /**
   * Only these schemes go through the CloudStoreClient; "file" is handled locally and any other
   * scheme is rejected.
   */
  private static final Set<String> STORAGE_SERVICE_SCHEMES = ImmutableSet.of("s3", "gs");

  private static final ListeningExecutorService service =
    MoreExecutors.listeningDecorator(newCachedThreadPool());

  /**
   * Downloads the data at the location specified by the URI. If the data is
   * already in the local filesystem, symlinks the file to the final destination
   * instead of copying. If the data is gzipped, it is downloaded into a
   * temporary file which is deleted once it has been decompressed.
   *
   * @param client The client to use to connect to the specific filesystem
   * @param source The location where to download
   * @param destination Destination file
   * @param gzipped True if the file is stored in GZIP
   * @return A {@code ListenableFuture} containing a reference to {@code destination}
   * @throws IOException if some I/O error occurs
   */
  public static ListenableFuture<File> download(CloudStoreClient client, URI source, File destination,
      boolean gzipped) throws IOException
  {
    // A null scheme matches neither branch and ends in the HttpException below.
    if (STORAGE_SERVICE_SCHEMES.contains(source.getScheme()))
    {
      // For CSV.GZ create a temporary file for downloading.
      final File tmpFile = gzipped ?
          createTempFile(IMPORT_TMP_FILE, ".csv.gz", destination.getParentFile()):
          destination;

      // Maps the client's result to the local file, so callers and gunzip get the file path and
      // not the client's value.
      ListenableFuture<File> future = Futures.transform(client.download(tmpFile, source),
        new AsyncFunction<Object, File>() {
          @Override
          public ListenableFuture<File> apply(Object input) throws Exception {
            return Futures.immediateFuture(tmpFile);
          }
        });

      if (GlobalConfig.getProfile()){
        future = MoreFutures.logSecondsFromNow(future, _s3Logger, "Downloaded from " + source + " in");
      }

      // Read file
      return (gzipped) ? gunzip(future, destination, true) : future;
    }
    else if ("file".equals(source.getScheme()))
    {
      File sourceFile = new File(source);
      // Reported by throwing at once, not through a failed future.
      if (!sourceFile.exists())
      {
        throw new RuntimeException("File not found: " + sourceFile.getPath());
      }

      // The decompression runs on the pool and the compressed source file is kept.
      if (gzipped)
      {
        // For file:// we directly decompress the GZIP file into the destination.
        return service.submit(() -> writeFile(new FileInputStream(sourceFile), destination, true));
      }

      // Link file
      String[] command = {"ln", "-sf", sourceFile.getPath(), destination.getPath() };
      // -f replaces an existing destination. The link points at the source path, so later changes
      // to the source are seen through the destination.
      int exitCode = ProcessExec.exec(command);
      if (0 != exitCode)
      {
        throw new RuntimeException("making symbolic link to file failed");
      }
    }
    else
    {
      throw new HttpException(500, "URI scheme not supported: " + source.getScheme());
    }

    return Futures.immediateFuture(destination);
  }

  /**
   * Uploads the data to the location specified by the URI. If requested, the
   * data is gzipped into a temporary file first. For storage services the
   * temporary file is deleted once the upload completes; for file:// the
   * source is deleted and the temporary file is moved to the destination.
   *
   * @param client The client to use to connect to the storage service
   * @param destination The location to upload to
   * @param contentType Content type for the transfered data
   * @param source Place where to obtain the data
   * @param gzipped True if the data is to be stored in GZIP
   * @return A {@code ListenableFuture} containing a reference to the uploaded file
   * @throws IOException if some I/O error occurs
   */
  public static ListenableFuture<File> upload(CloudStoreClient client, URI destination, String contentType, File source,
      boolean gzipped) throws IOException
  {
    final String scheme = destination.getScheme();

    // Checked before any temporary file is created, so a rejected scheme leaves nothing on disk.
    if (!STORAGE_SERVICE_SCHEMES.contains(scheme) &&
        !"file".equals(scheme))
    {
      throw new HttpException(500, "URI scheme not supported: " + destination.getScheme());
    }

    // For CSV.GZ create a temporary file for uploading.
    final File tmpFile = gzipped ?
        createTempFile(source.getName(), ".csv.gz", source.getParentFile()):
        source;

    if (gzipped)
    {
      // Compression happens synchronously on the calling thread, before the upload starts.
      writeIntoAndClose(source, new FileOutputStream(tmpFile), true);
    }

    if (STORAGE_SERVICE_SCHEMES.contains(scheme))
    {
      ListenableFuture future = client.upload(tmpFile, destination, contentType);

      if (GlobalConfig.getProfile()){
        future = MoreFutures.logSecondsFromNow(future, _s3Logger, "Uploaded to " + destination + " in");
      }

      // Without gzip the upload reads the caller's own file, so nothing is deleted.
      if (gzipped){
        // Delete temporary file once uploaded
        Futures.addCallback(future, new FinallyFutureCallback<Object>() {
          @Override
          public void onResult() {
            tmpFile.delete();
          }
        });
      }

      // The future yields the uncompressed source, not the uploaded temporary file.
      return Futures.transform(future, Functions.constant(source));
    }

    if (gzipped)
    {
      final File target = new File(destination);
      if (!tmpFile.renameTo(target))
      {
        tmpFile.delete();
        throw new IOException("Could not move " + tmpFile.getPath() + " to " + target.getPath());
      }
      source.delete();
      return Futures.immediateFuture(target);
    }

    return Futures.immediateFuture(tmpFile);
  }

  /**
   * Given a {@code fileFuture}, extracts its GZIP content into {@code decompressedFile}.
   * If {@code deleteCsvGz} is true deletes the compressed file when done.
   */
  public static ListenableFuture<File> gunzip(ListenableFuture<File> fileFuture, final File decompressedFile, final boolean deleteCsvGz)
  {
    return Futures.transform(fileFuture, new AsyncFunction<File, File>()
    {
      @Override
      public ListenableFuture<File> apply(final File csvGz) throws Exception
      {
        // readFrom works synchronously and returns a completed future, so the delete callback runs
        // right after decompression. If readFrom throws, the callback is never registered and the
        // compressed file stays.
        ListenableFuture<File> fileFuture = readFrom(new FileInputStream(csvGz), decompressedFile, true);

        if (deleteCsvGz){
          Futures.addCallback(fileFuture, new FinallyFutureCallback<File>() {
            @Override
            public void onResult() {
              csvGz.delete();
            }
          });
        }

        return fileFuture;
      }
     });
  }

  /**
   * Writes {@code file} from {@code input} stream. This
   * stream may be gzipped and processed if requested.
   *
   * @param input The input stream
   * @param file The file to be written
   * @param gzipContent True if input comes in a gzipped form.
   * @return A file future ready when it has been written
   */
  @Deprecated
  public static ListenableFuture<File> readFrom(InputStream input, File file, boolean gzipContent) throws IOException
  {
    return Futures.immediateFuture(writeFile(input, file, gzipContent));
  }

  /**
   * Writes {@code file} from {@code input} stream. This
   * stream may be gzipped and processed if requested.
   *
   * @param input The input stream
   * @param file The file to be written
   * @param gzipContent True if input comes in a gzipped form.
   * @return The written file
   */
  public static File writeFile(InputStream input, File file, boolean gzipContent) throws IOException
  {
    // Stopped in the finally block, so the time is logged even when the copy fails.
    final Profiler p = GlobalConfig.getProfiler();
    p.start();
    OutputStream out = null;
    InputStream in = null;

    try
    {
      // The target is created or truncated before the input is wrapped. GZIPInputStream reads the
      // header in its constructor, so input that is not gzip fails here and leaves an empty file.
      in = input;
      out = new BufferedOutputStream(new FileOutputStream(file));
      in = gzipContent ? new GZIPInputStream(input) : input;

      ByteStreams.copy(in, out);
    }
    finally
    {
      if (null != out)
      {
        // Both streams are closed even on failure, including the caller's input stream, which is
        // closed through its wrapper.
        out.close();
      }

      if (null != in)
      {
        in.close();
      }
      p.stop(_utilLogger, "Read file from input stream in ");
    }

    return file;
  }

  /**
   * Writes {@code file} into the {@code output} stream, gzipping it if
   * requested. Closes {@code output} stream at the end.
   *
   * @param file The file to be read
   * @param output The output stream
   * @param gzipContent True if output is to be gzipped.
   * @throws IOException if some I/O error occurs
   */
  public static ListenableFuture<File> writeIntoAndClose(File file, OutputStream output, boolean gzipContent) throws IOException
  {
    try {
      // output is closed even when the copy fails.
      return writeInto(file, output, gzipContent);
    } finally {
      output.close();
    }
  }

  /**
   * Writes {@code file} into the {@code out} stream, gzipping it if
   * requested. The {@code out} stream is not closed.
   *
   * @param file The file to be read
   * @param out The output stream
   * @param gzipContent True if output is to be gzipped.
   * @throws IOException if some I/O error occurs
   */
  public static ListenableFuture<File> writeInto(File file, OutputStream out, boolean gzipContent) throws IOException
  {
    final Profiler p = GlobalConfig.getProfiler();
    p.start();

    OutputStream output = null;
    InputStream input = null;
    try
    {
      // The wrapper is never closed, so the caller's stream stays open.
      output = gzipContent ? new GZIPOutputStream(out) : out;
      input = new BufferedInputStream(new FileInputStream(file));

      ByteStreams.copy(input, output);
    }
    finally
    {
      if (null != input)
      {
        input.close();
      }

      // finish writes the gzip trailer without closing the underlying stream. Without it the
      // output would be truncated gzip.
      if (gzipContent && null != output)
      {
        ((GZIPOutputStream)output).finish();
      }
      p.stop(_utilLogger, "Wrote file to output stream in ");
    }
    return Futures.immediateFuture(file);
  }

  /**
   * Wrapper for {@code File.createTempFile} that does not throw a checked
   * exception but a runtime exception. Simplifies code.
   */
  public static File createTempFile(String prefix, String suffix, File directory)
  {
    // The File.createTempFile call below creates an empty file on disk. This check only gives a
    // clearer message for a missing directory.
    if (!directory.isDirectory())
    {
      // Similar to what File.createTempFile does but with a friendly
      // error message
      throw new RuntimeException(
          "Cannot create temporary file in '" + directory.getAbsolutePath() +
          "' because it does not exist or is not a directory.");
    }

    try {
      return File.createTempFile(prefix, suffix, directory);
    } catch (IOException ioe) {
      throw new RuntimeException(ioe);
    }
  }

  /**
   * Creates a temporary file, optionally to store gzipped content.
   *
   * @param gzipped If true adds .gz to the suffix
   */
  public static File createTempFile(boolean gzipped, String prefix, String suffix, File directory)
  {
    // For example, suffix ".csv" becomes ".csv.gz".
    if (gzipped)
    {
      return createTempFile(prefix, suffix + ".gz", directory);
    }
    return createTempFile(prefix, suffix, directory);
  }

  /**
   * Creates an {@code ExecutorService} limited to the number of available
   * processors, whose idle threads are released after 60 seconds.
   */
  private static ExecutorService newCachedThreadPool() {
    return new ThreadPoolExecutor(0, Runtime.getRuntime().availableProcessors(),
                                  60L, TimeUnit.SECONDS,
                                  new LinkedBlockingQueue<Runnable>());
  }
}
