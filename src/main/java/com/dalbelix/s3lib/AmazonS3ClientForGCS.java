package com.dalbelix.s3lib;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;

/**
 * An S3 client for the XML (interoperability) API of Google Cloud Storage, which takes an HMAC
 * key pair and S3's version 2 signatures. Buckets are addressed in the path.
 *
 * <p>The endpoint is the one given to the constructor, else the one in the environment variable
 * GCS_XML_ENDPOINT, else Google's.
 */
public class AmazonS3ClientForGCS extends AmazonS3Client
{
  public static final String DEFAULT_ENDPOINT = "https://storage.googleapis.com";
  public static final String ENDPOINT_ENV = "GCS_XML_ENDPOINT";

  public AmazonS3ClientForGCS(AWSCredentialsProvider credentials)
  {
    this(credentials, Utils.getEnv(ENDPOINT_ENV));
  }

  /**
   * @param endpoint the XML API URL, or null for Google's
   */
  @SuppressWarnings("deprecation")
  public AmazonS3ClientForGCS(AWSCredentialsProvider credentials, String endpoint)
  {
    super(credentials, new ClientConfiguration().withSignerOverride("S3SignerType"));
    setEndpoint(endpoint == null ? DEFAULT_ENDPOINT : endpoint);
    setS3ClientOptions(S3ClientOptions.builder()
                                      .setPathStyleAccess(true)
                                      .disableChunkedEncoding()
                                      .build());
  }
}
