package com.dalbelix.s3lib;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.net.URI;

/**
 * A client of a cloud object store, addressed by URIs of the form scheme://bucket/key.
 */
public interface CloudStoreClient
{
  /**
   * Downloads the object at {@code src} into {@code dest}. An object stored encrypted is
   * decrypted with the private key it names. The future yields {@code dest}; it fails with
   * {@link NoSuchKeyException} when the object does not exist.
   */
  ListenableFuture<File> download(File dest, URI src);

  /**
   * Uploads {@code src} to {@code dest}. If {@code keyName} is not null the data is encrypted on
   * the client with a fresh data key that is wrapped with the public key of that name. The future
   * yields {@code src}.
   */
  ListenableFuture<File> upload(File src, URI dest, String keyName);
}
