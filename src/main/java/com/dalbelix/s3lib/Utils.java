package com.dalbelix.s3lib;

import com.amazonaws.SdkClientException;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;

/**
 * Defaults and settings shared by the cloud store clients.
 */
public class Utils
{
  /**
   * Environment variables that hold the HMAC key pair of the GCS XML (interoperability) API.
   */
  public static final String GCS_XML_ACCESS_KEY_ENV = "GCS_XML_ACCESS_KEY_ID";
  public static final String GCS_XML_SECRET_KEY_ENV = "GCS_XML_SECRET_ACCESS_KEY";

  /**
   * The smallest part that S3 accepts in a multipart upload, other than the last part.
   */
  public static final long MIN_CHUNK_SIZE = 5L * 1024 * 1024;

  private static final long DEFAULT_CHUNK_SIZE = 16L * 1024 * 1024;

  /**
   * @return the chunk size, in bytes, of uploads and downloads when none is configured
   */
  public static long getDefaultChunkSize()
  {
    return DEFAULT_CHUNK_SIZE;
  }

  /**
   * @return a provider that reads the GCS XML API key pair from the environment variables
   *         GCS_XML_ACCESS_KEY_ID and GCS_XML_SECRET_ACCESS_KEY each time credentials are asked for
   */
  public static AWSCredentialsProvider getGCSXMLEnvironmentVariableCredentialsProvider()
  {
    return new AWSCredentialsProvider()
    {
      @Override
      public AWSCredentials getCredentials()
      {
        String accessKey = trimToNull(System.getenv(GCS_XML_ACCESS_KEY_ENV));
        String secretKey = trimToNull(System.getenv(GCS_XML_SECRET_KEY_ENV));
        if (accessKey == null || secretKey == null)
        {
          throw new SdkClientException("Unable to load GCS XML credentials from environment variables ("
                                       + GCS_XML_ACCESS_KEY_ENV + " and " + GCS_XML_SECRET_KEY_ENV + ")");
        }
        return new BasicAWSCredentials(accessKey, secretKey);
      }

      @Override
      public void refresh()
      {
      }
    };
  }

  /**
   * @return the value of the first of the environment variables that is set and not blank, or null
   */
  static String getEnv(String... names)
  {
    for (String name : names)
    {
      String value = trimToNull(System.getenv(name));
      if (value != null)
      {
        return value;
      }
    }
    return null;
  }

  private static String trimToNull(String s)
  {
    if (s == null)
    {
      return null;
    }
    s = s.trim();
    return s.isEmpty() ? null : s;
  }
}
