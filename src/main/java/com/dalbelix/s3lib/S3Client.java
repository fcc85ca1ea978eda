/*
 * Moves files between local disk and S3-compatible object storage asynchronously. upload checks
 * the file and, when a key name is given, builds an Encryption, then sends either one PutObject or
 * a multipart upload whose parts run in parallel. download reads the object's metadata, pre-sizes
 * the destination file and fetches ranged chunks in parallel. Each S3 call is a task on the API
 * executor, and chain runs the step after each future on the internal executor. Encryption yields
 * a CTR cipher positioned at any block-aligned offset, which lets parts and chunks be processed
 * independently.
 */
package com.dalbelix.s3lib;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.AbortMultipartUploadRequest;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.CompleteMultipartUploadRequest;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.InitiateMultipartUploadRequest;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PartETag;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectInputStream;
import com.amazonaws.services.s3.model.UploadPartRequest;
import com.google.common.io.ByteStreams;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.FutureFallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Client of Amazon S3 (or any store that speaks its API) for URIs s3://bucket/key.
 *
 * <p>Files move in chunks of the configured size: an upload larger than one chunk is a multipart
 * upload with one part per chunk, and a download fetches one byte range per chunk and writes it
 * in place. The S3 calls run on the API executor; the steps between them run on the internal
 * executor.
 *
 * <p>An upload that names a key is encrypted on the client: a fresh AES-256 data key encrypts the
 * data in CTR mode (so every chunk is encrypted on its own, at its offset), and the data key is
 * wrapped with the RSA public key of that name from the {@link KeyProvider}. The object's user
 * metadata records the key name, the wrapped data key and the IV; a download unwraps the data key
 * with the private key of the recorded name.
 *
 * <p>The endpoint is the one given to the constructor, else the one in the environment variable
 * AWS_ENDPOINT_URL_S3 or AWS_ENDPOINT_URL, else Amazon's. With an endpoint set, buckets are
 * addressed in the path.
 */
public class S3Client implements CloudStoreClient
{
  public static final String ENDPOINT_ENV = "AWS_ENDPOINT_URL_S3";
  public static final String GENERIC_ENDPOINT_ENV = "AWS_ENDPOINT_URL";

  /**
   * User-metadata names written by Encryption.describe and read back by Encryption.read; an object
   * without the key-name entry counts as unencrypted.
   */
  static final String META_KEY_NAME = "s3lib-key-name";
  static final String META_DATA_KEY = "s3lib-data-key";
  static final String META_IV = "s3lib-iv";

  /**
   * CTR with no padding keeps the ciphertext the same length as the plaintext, so file lengths,
   * part sizes and byte ranges are the same before and after encryption.
   */
  private static final String DATA_CIPHER = "AES/CTR/NoPadding";
  private static final String WRAP_CIPHER = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding";
  private static final int AES_BLOCK = 16;
  /**
   * Caps the chunk size at 1 GiB, which keeps each per-chunk byte array within int range.
   */
  private static final long MAX_CHUNK_SIZE = 1L << 30;
  private static final SecureRandom RANDOM = new SecureRandom();

  private final AmazonS3 _s3;
  private final String _scheme;
  private final ListeningExecutorService _apiExecutor;
  private final ListeningScheduledExecutorService _internalExecutor;
  private final long _chunkSize;
  private final KeyProvider _keyProvider;

  public S3Client(AWSCredentialsProvider credentials,
                  ListeningExecutorService apiExecutor,
                  ListeningScheduledExecutorService internalExecutor,
                  long chunkSize,
                  KeyProvider keyProvider)
  {
    this(credentials, apiExecutor, internalExecutor, chunkSize, keyProvider,
         Utils.getEnv(ENDPOINT_ENV, GENERIC_ENDPOINT_ENV));
  }

  /**
   * @param endpoint the service URL, such as http://127.0.0.1:9000, or null for Amazon S3
   */
  public S3Client(AWSCredentialsProvider credentials,
                  ListeningExecutorService apiExecutor,
                  ListeningScheduledExecutorService internalExecutor,
                  long chunkSize,
                  KeyProvider keyProvider,
                  String endpoint)
  {
    this(buildClient(credentials, endpoint), "s3", apiExecutor, internalExecutor, chunkSize,
         keyProvider);
  }

  /**
   * Takes a ready-made client and URI scheme; GCSClientBuilder uses it with "gs", and the public
   * constructors use it with "s3".
   */
  S3Client(AmazonS3 s3,
           String scheme,
           ListeningExecutorService apiExecutor,
           ListeningScheduledExecutorService internalExecutor,
           long chunkSize,
           KeyProvider keyProvider)
  {
    if (chunkSize <= 0)
    {
      throw new IllegalArgumentException("chunk size must be positive: " + chunkSize);
    }
    _s3 = s3;
    _scheme = scheme;
    _apiExecutor = apiExecutor;
    _internalExecutor = internalExecutor;
    _chunkSize = chunkSize;
    _keyProvider = keyProvider;
  }

  private static AmazonS3 buildClient(AWSCredentialsProvider credentials, String endpoint)
  {
    // The region comes from the environment only: the SDK's own chain would also ask the EC2
    // instance metadata service.
    String region = Utils.getEnv("AWS_REGION", "AWS_DEFAULT_REGION");
    if (region == null)
    {
      region = "us-east-1";
    }
    AmazonS3ClientBuilder builder = AmazonS3ClientBuilder.standard().withCredentials(credentials);
    // A custom endpoint takes the region for signing and uses path-style addressing; for Amazon
    // itself, forced global bucket access lets the client reach a bucket outside the chosen
    // region.
    if (endpoint != null)
    {
      builder.withEndpointConfiguration(new EndpointConfiguration(endpoint, region))
             .withPathStyleAccessEnabled(true);
    }
    else
    {
      builder.withRegion(region).withForceGlobalBucketAccessEnabled(true);
    }
    return builder.build();
  }

  // -- upload ------------------------------------------------------------------------------------

  @Override
  public ListenableFuture<File> upload(final File src, URI dest, final String keyName)
  {
    final String bucket;
    final String key;
    try
    {
      bucket = bucket(dest);
      key = key(dest);
    }
    catch (IllegalArgumentException e)
    {
      // A malformed URI comes back as a failed future rather than as a thrown exception, like the
      // other failures.
      return Futures.immediateFailedFuture(e);
    }

    // Parts must be at least the S3 minimum, and a multiple of the AES block so that every part
    // starts on a counter boundary.
    final long partSize = roundUp(Math.min(Math.max(_chunkSize, Utils.MIN_CHUNK_SIZE), MAX_CHUNK_SIZE));

    // Runs on the internal executor because it touches the disk and the key provider. It checks
    // that src is a file and, given a key name, wraps a fresh data key with that name's public
    // key; null means a plain upload.
    ListenableFuture<Encryption> prepared = _internalExecutor.submit(new Callable<Encryption>()
    {
      @Override
      public Encryption call() throws Exception
      {
        if (!src.isFile())
        {
          throw new IOException("File not found: " + src.getPath());
        }
        return keyName == null ? null : Encryption.create(keyName, provider().getPublicKey(keyName));
      }
    });

    return chain(prepared, new AsyncFunction<Encryption, File>()
    {
      @Override
      public ListenableFuture<File> apply(Encryption enc) throws Exception
      {
        ObjectMetadata metadata = new ObjectMetadata();
        if (enc != null)
        {
          enc.describe(metadata);
        }
        // A file no larger than one part goes up in a single PutObject, and anything bigger
        // becomes a multipart upload; an empty file takes the single-put path.
        long length = src.length();
        if (length <= partSize)
        {
          return putObject(src, bucket, key, metadata, enc, length);
        }
        return multipartUpload(src, bucket, key, metadata, enc, length, partSize);
      }
    });
  }

  private ListenableFuture<File> putObject(final File src, final String bucket, final String key,
                                           final ObjectMetadata metadata, final Encryption enc,
                                           final long length)
  {
    return _apiExecutor.submit(new Callable<File>()
    {
      @Override
      public File call() throws Exception
      {
        // The whole file fits in one array because length is at most partSize, and partSize is at
        // most 1 GiB.
        byte[] data = readChunk(src, 0, (int) length, enc);
        metadata.setContentLength(data.length);
        _s3.putObject(new PutObjectRequest(bucket, key, new ByteArrayInputStream(data), metadata));
        return src;
      }
    });
  }

  private ListenableFuture<File> multipartUpload(final File src, final String bucket, final String key,
                                                 ObjectMetadata metadata, final Encryption enc,
                                                 final long length, final long partSize)
  {
    // The metadata, including any encryption entries, is attached when the upload starts; the
    // parts carry none.
    final InitiateMultipartUploadRequest initRequest =
      new InitiateMultipartUploadRequest(bucket, key, metadata);
    ListenableFuture<String> uploadId = _apiExecutor.submit(new Callable<String>()
    {
      @Override
      public String call()
      {
        return _s3.initiateMultipartUpload(initRequest).getUploadId();
      }
    });

    return chain(uploadId, new AsyncFunction<String, File>()
    {
      @Override
      public ListenableFuture<File> apply(final String id)
      {
        List<ListenableFuture<PartETag>> parts = new ArrayList<>();
        int partNumber = 1;
        // One part per partSize bytes, numbered from 1. For 25 MiB with 10 MiB parts, the offsets
        // are 0, 10 and 20 MiB, the lengths 10, 10 and 5 MiB, and the numbers 1 to 3. Offsets are
        // multiples of 16 because partSize is, as the cipher needs.
        for (long offset = 0; offset < length; offset += partSize, partNumber++)
        {
          final long partOffset = offset;
          final int partLength = (int) Math.min(partSize, length - offset);
          final int number = partNumber;
          // Parts upload in parallel on the API executor, each reading and encrypting only its own
          // range.
          parts.add(_apiExecutor.submit(new Callable<PartETag>()
          {
            @Override
            public PartETag call() throws Exception
            {
              byte[] data = readChunk(src, partOffset, partLength, enc);
              UploadPartRequest request = new UploadPartRequest()
                .withBucketName(bucket)
                .withKey(key)
                .withUploadId(id)
                .withPartNumber(number)
                .withPartSize(data.length)
                .withInputStream(new ByteArrayInputStream(data));
              return _s3.uploadPart(request).getPartETag();
            }
          }));
        }

        // allAsList keeps the ETags in part order and fails as soon as any part fails, in which
        // case completion is never attempted.
        ListenableFuture<File> completed = chain(Futures.allAsList(parts),
          new AsyncFunction<List<PartETag>, File>()
          {
            @Override
            public ListenableFuture<File> apply(final List<PartETag> etags)
            {
              return _apiExecutor.submit(new Callable<File>()
              {
                @Override
                public File call()
                {
                  _s3.completeMultipartUpload(new CompleteMultipartUploadRequest(bucket, key, id, etags));
                  return src;
                }
              });
            }
          });

        // If a part or the completion fails, the upload is aborted so that its stored parts are
        // discarded; an abort failure is attached to the original error, which is what the future
        // reports. A failure to initiate has no upload id and is not aborted.
        return Futures.withFallback(completed, new FutureFallback<File>()
        {
          @Override
          public ListenableFuture<File> create(Throwable t)
          {
            try
            {
              _s3.abortMultipartUpload(new AbortMultipartUploadRequest(bucket, key, id));
            }
            catch (RuntimeException e)
            {
              t.addSuppressed(e);
            }
            return Futures.immediateFailedFuture(t);
          }
        }, _apiExecutor);
      }
    });
  }

  /**
   * Reads exactly length bytes at offset, failing with EOFException if the file is shorter, then
   * encrypts them in place with a cipher positioned at that offset.
   */
  private static byte[] readChunk(File src, long offset, int length, Encryption enc)
    throws IOException, GeneralSecurityException
  {
    byte[] data = new byte[length];
    try (RandomAccessFile file = new RandomAccessFile(src, "r"))
    {
      file.seek(offset);
      file.readFully(data);
    }
    if (enc != null)
    {
      enc.cipher(Cipher.ENCRYPT_MODE, offset).doFinal(data, 0, length, data, 0);
    }
    return data;
  }

  // -- download ----------------------------------------------------------------------------------

  @Override
  public ListenableFuture<File> download(final File dest, final URI src)
  {
    final String bucket;
    final String key;
    try
    {
      bucket = bucket(src);
      key = key(src);
    }
    catch (IllegalArgumentException e)
    {
      return Futures.immediateFailedFuture(e);
    }

    // Fetches only the metadata first; a 404 becomes NoSuchKeyException, while other service
    // errors pass through unchanged.
    ListenableFuture<ObjectMetadata> metadata = _apiExecutor.submit(new Callable<ObjectMetadata>()
    {
      @Override
      public ObjectMetadata call() throws NoSuchKeyException
      {
        try
        {
          return _s3.getObjectMetadata(bucket, key);
        }
        catch (AmazonS3Exception e)
        {
          if (e.getStatusCode() == 404)
          {
            throw new NoSuchKeyException("no such key: " + src, e);
          }
          throw e;
        }
      }
    });

    return chain(metadata, new AsyncFunction<ObjectMetadata, File>()
    {
      @Override
      public ListenableFuture<File> apply(ObjectMetadata meta) throws Exception
      {
        // Null for a plain object; for an encrypted one, this unwraps the data key with the
        // private key named in the metadata.
        final Encryption enc = Encryption.read(meta.getUserMetadata(), _keyProvider);
        final long length = meta.getContentLength();
        final String etag = meta.getETag();
        // Download chunks skip the upload's minimum and need not line up with upload parts: CTR
        // can decrypt from any 16-byte boundary, and roundUp keeps every offset on one.
        final long chunk = roundUp(Math.min(_chunkSize, MAX_CHUNK_SIZE));

        // Sizing the file up front lets chunks write in any order at their own offsets and cuts
        // off stale bytes from an older, longer file; an empty object leaves an empty file and no
        // chunks.
        try (RandomAccessFile file = new RandomAccessFile(dest, "rw"))
        {
          file.setLength(length);
        }

        List<ListenableFuture<Void>> chunks = new ArrayList<>();
        for (long offset = 0; offset < length; offset += chunk)
        {
          final long chunkOffset = offset;
          final int chunkLength = (int) Math.min(chunk, length - offset);
          chunks.add(_apiExecutor.submit(new Callable<Void>()
          {
            @Override
            public Void call() throws Exception
            {
              downloadChunk(bucket, key, etag, dest, chunkOffset, chunkLength, enc);
              return null;
            }
          }));
        }

        // The result is dest once every chunk has been written; one failed chunk fails the whole
        // download.
        return chain(Futures.allAsList(chunks), new AsyncFunction<List<Void>, File>()
        {
          @Override
          public ListenableFuture<File> apply(List<Void> input)
          {
            return Futures.immediateFuture(dest);
          }
        });
      }
    });
  }

  private void downloadChunk(String bucket, String key, String etag, File dest, long offset,
                             int length, Encryption enc)
    throws IOException, GeneralSecurityException
  {
    // The range end is inclusive, hence the minus one: offset 0 with length 16 asks for bytes 0 to
    // 15.
    GetObjectRequest request =
      new GetObjectRequest(bucket, key).withRange(offset, offset + length - 1);
    // Matching the ETag from the metadata keeps all chunks from one version of the object.
    if (etag != null)
    {
      request.withMatchingETagConstraint(etag);
    }
    S3Object object = _s3.getObject(request);
    // The SDK returns null when the ETag constraint is not met, which means the object was
    // replaced after its metadata was read.
    if (object == null)
    {
      throw new IOException("s3://" + bucket + "/" + key + " changed during the download");
    }

    byte[] data = new byte[length];
    try (S3ObjectInputStream in = object.getObjectContent())
    {
      ByteStreams.readFully(in, data);
    }
    if (enc != null)
    {
      enc.cipher(Cipher.DECRYPT_MODE, offset).doFinal(data, 0, length, data, 0);
    }
    // Each chunk opens its own handle, so parallel chunks never share a file position.
    try (RandomAccessFile file = new RandomAccessFile(dest, "rw"))
    {
      file.seek(offset);
      file.write(data);
    }
  }

  // -- helpers -----------------------------------------------------------------------------------

  private KeyProvider provider() throws NoSuchKeyException
  {
    // An upload that names a key needs a provider; without one it fails with NoSuchKeyException
    // inside the future.
    if (_keyProvider == null)
    {
      throw new NoSuchKeyException("no key provider to look up encryption keys");
    }
    return _keyProvider;
  }

  private <I, O> ListenableFuture<O> chain(ListenableFuture<I> input,
                                           AsyncFunction<? super I, ? extends O> function)
  {
    // Every continuation runs on the internal executor; the S3 calls themselves are submitted to
    // the API executor.
    return Futures.transform(input, function, _internalExecutor);
  }

  private String bucket(URI uri)
  {
    if (!_scheme.equals(uri.getScheme()))
    {
      throw new IllegalArgumentException("expected a " + _scheme + ":// URI: " + uri);
    }
    String bucket = uri.getAuthority();
    if (bucket == null || bucket.isEmpty())
    {
      throw new IllegalArgumentException("no bucket in " + uri);
    }
    return bucket;
  }

  private static String key(URI uri)
  {
    String path = uri.getPath();
    String key = path == null ? "" : path.replaceFirst("^/+", "");
    if (key.isEmpty())
    {
      throw new IllegalArgumentException("no object key in " + uri);
    }
    return key;
  }

  /**
   * Rounds up to a multiple of 16 and never goes below 16: 1000 becomes 1008, 0 becomes 16, and 1
   * GiB stays as it is. This keeps every part and chunk offset on a cipher block boundary.
   */
  private static long roundUp(long size)
  {
    return ((Math.max(size, 1) + AES_BLOCK - 1) / AES_BLOCK) * AES_BLOCK;
  }

  /**
   * The data key and IV of one encrypted object, and the name of the RSA key that wraps it.
   */
  private static final class Encryption
  {
    private final String _keyName;
    private final SecretKey _dataKey;
    private final byte[] _iv;
    private final byte[] _wrappedKey;

    private Encryption(String keyName, SecretKey dataKey, byte[] iv, byte[] wrappedKey)
    {
      _keyName = keyName;
      _dataKey = dataKey;
      _iv = iv;
      _wrappedKey = wrappedKey;
    }

    static Encryption create(String keyName, java.security.PublicKey publicKey)
      throws GeneralSecurityException
    {
      // Each upload gets its own 256-bit AES key and random 16-byte IV, so no two objects share a
      // key stream.
      KeyGenerator generator = KeyGenerator.getInstance("AES");
      generator.init(256, RANDOM);
      SecretKey dataKey = generator.generateKey();
      byte[] iv = new byte[AES_BLOCK];
      RANDOM.nextBytes(iv);
      Cipher wrap = Cipher.getInstance(WRAP_CIPHER);
      // The data key is wrapped with RSA-OAEP under the named public key, so only that name's
      // private key can unwrap it.
      wrap.init(Cipher.WRAP_MODE, publicKey, RANDOM);
      return new Encryption(keyName, dataKey, iv, wrap.wrap(dataKey));
    }

    /**
     * @return the encryption that the object's metadata records, or null for a plain object
     */
    static Encryption read(Map<String, String> metadata, KeyProvider keyProvider)
      throws GeneralSecurityException, NoSuchKeyException
    {
      String keyName = metadata.get(META_KEY_NAME);
      if (keyName == null)
      {
        // An object without the key-name entry is treated as plain and downloaded as is.
        return null;
      }
      if (keyProvider == null)
      {
        throw new NoSuchKeyException("object is encrypted with key '" + keyName +
                                     "' but there is no key provider");
      }
      byte[] wrapped = Base64.getDecoder().decode(metadata.get(META_DATA_KEY));
      byte[] iv = Base64.getDecoder().decode(metadata.get(META_IV));
      Cipher unwrap = Cipher.getInstance(WRAP_CIPHER);
      unwrap.init(Cipher.UNWRAP_MODE, keyProvider.getPrivateKey(keyName));
      SecretKey dataKey = (SecretKey) unwrap.unwrap(wrapped, "AES", Cipher.SECRET_KEY);
      return new Encryption(keyName, new SecretKeySpec(dataKey.getEncoded(), "AES"), iv, wrapped);
    }

    void describe(ObjectMetadata metadata)
    {
      metadata.addUserMetadata(META_KEY_NAME, _keyName);
      metadata.addUserMetadata(META_DATA_KEY, Base64.getEncoder().encodeToString(_wrappedKey));
      metadata.addUserMetadata(META_IV, Base64.getEncoder().encodeToString(_iv));
    }

    /**
     * @return a cipher positioned at {@code offset}, a multiple of the AES block size
     */
    Cipher cipher(int mode, long offset) throws GeneralSecurityException
    {
      // Treats the IV as a 128-bit big-endian counter and adds the block index offset/16 byte by
      // byte with carry, matching CTR's increment of one per block. For offset 4096 the index is
      // 256: the last byte gains 0 with carry 1, and the byte before it gains 1. The loop stops
      // once the carry is spent.
      byte[] counter = _iv.clone();
      long carry = offset / AES_BLOCK;
      for (int i = counter.length - 1; i >= 0 && carry != 0; i--)
      {
        long sum = (counter[i] & 0xff) + (carry & 0xff);
        counter[i] = (byte) sum;
        carry = (carry >>> 8) + (sum >>> 8);
      }
      Cipher cipher = Cipher.getInstance(DATA_CIPHER);
      cipher.init(mode, _dataKey, new IvParameterSpec(counter));
      return cipher;
    }
  }
}
