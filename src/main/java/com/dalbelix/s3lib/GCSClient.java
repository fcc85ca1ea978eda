package com.dalbelix.s3lib;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.net.URI;

/**
 * Client of Google Cloud Storage for URIs gs://bucket/key, through the XML API with the S3
 * client that {@link GCSClientBuilder} is given. Chunking and client-side encryption are those of
 * {@link S3Client}. Built by {@link GCSClientBuilder}.
 */
public class GCSClient implements CloudStoreClient
{
  private final S3Client _client;

  GCSClient(S3Client client)
  {
    _client = client;
  }

  @Override
  public ListenableFuture<File> download(File dest, URI src)
  {
    return _client.download(dest, src);
  }

  @Override
  public ListenableFuture<File> upload(File src, URI dest, String keyName)
  {
    return _client.upload(src, dest, keyName);
  }
}
