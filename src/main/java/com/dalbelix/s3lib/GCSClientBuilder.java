package com.dalbelix.s3lib;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;

/**
 * Builds a {@link GCSClient}. The internal S3 client, the API executor and the internal executor
 * are required; the key provider is needed only for encrypted objects.
 */
public class GCSClientBuilder
{
  private KeyProvider _keyProvider;
  private ListeningExecutorService _apiExecutor;
  private ListeningScheduledExecutorService _internalExecutor;
  private AmazonS3ClientForGCS _s3Client;
  private File _credentialFile;

  public GCSClientBuilder setKeyProvider(KeyProvider keyProvider)
  {
    _keyProvider = keyProvider;
    return this;
  }

  public GCSClientBuilder setApiExecutor(ListeningExecutorService apiExecutor)
  {
    _apiExecutor = apiExecutor;
    return this;
  }

  public GCSClientBuilder setInternalExecutor(ListeningScheduledExecutorService internalExecutor)
  {
    _internalExecutor = internalExecutor;
    return this;
  }

  public GCSClientBuilder setInternalS3Client(AmazonS3ClientForGCS s3Client)
  {
    _s3Client = s3Client;
    return this;
  }

  /**
   * Names the Google application credentials file. The client signs its requests with the HMAC
   * key pair of the internal S3 client; the file is only checked to be readable.
   */
  public GCSClientBuilder setCredentialFromFile(File credentialFile)
  {
    _credentialFile = credentialFile;
    return this;
  }

  public GCSClient createGCSClient() throws GeneralSecurityException, IOException
  {
    if (_s3Client == null || _apiExecutor == null || _internalExecutor == null)
    {
      throw new IllegalStateException(
        "a GCS client needs the internal S3 client, the API executor and the internal executor");
    }
    if (_credentialFile != null && !(_credentialFile.isFile() && _credentialFile.canRead()))
    {
      throw new IOException("cannot read the credentials file " + _credentialFile.getPath());
    }
    return new GCSClient(new S3Client(_s3Client, "gs", _apiExecutor, _internalExecutor,
                                      Utils.getDefaultChunkSize(), _keyProvider));
  }
}
