/*
 * Exercises S3Client upload and download against an in-memory S3Mock server, started once for the
 * class on a free local port. A plain AmazonS3 client pointed at the same endpoint reads what was
 * actually stored, bypassing S3Client. The static server, raw client, executors, key directory and
 * client are built in startServer and shared by every test, then released in stopServer. The tests
 * cover a plain round trip, an encrypted round trip with an RSA key pair written as PEM files for
 * DirectoryKeyProvider, and NoSuchKeyException as the failure cause for a missing object or a
 * missing key.
 */
package com.dalbelix.s3lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.util.IOUtils;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import io.findify.s3mock.S3Mock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Random;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs {@link S3Client} against an in-process S3 server on 127.0.0.1.
 */
public class S3ClientTest
{
  private static final String BUCKET = "s3lib-test";
  /**
   * Chunks at the library's minimum size keep test files small while still forcing a multipart
   * transfer.
   */
  private static final long CHUNK = Utils.MIN_CHUNK_SIZE;
  private static final String KEY_NAME = "testkey";

  @Rule
  public TemporaryFolder _tmp = new TemporaryFolder();

  private static S3Mock _server;
  private static String _endpoint;
  private static AmazonS3 _raw;
  private static ListeningExecutorService _apiExecutor;
  private static ListeningScheduledExecutorService _internalExecutor;
  private static File _keyDir;
  private static S3Client _client;

  @BeforeClass
  public static void startServer() throws Exception
  {
    int port;
    // Port 0 lets the OS pick a free port; the socket is closed before S3Mock binds the same port.
    try (ServerSocket socket = new ServerSocket(0))
    {
      port = socket.getLocalPort();
    }
    _server = new S3Mock.Builder().withPort(port).withInMemoryBackend().build();
    _server.start();
    _endpoint = "http://127.0.0.1:" + port;

    BasicAWSCredentials credentials = new BasicAWSCredentials("test", "test");
    _raw = AmazonS3ClientBuilder.standard()
      .withCredentials(new AWSStaticCredentialsProvider(credentials))
      .withEndpointConfiguration(new EndpointConfiguration(_endpoint, "us-east-1"))
      .withPathStyleAccessEnabled(true)
      .build();
    _raw.createBucket(BUCKET);

    _keyDir = Files.createTempDirectory("s3lib-keys").toFile();
    writeKeyPair(_keyDir, KEY_NAME);

    // One API thread: s3mock's in-memory store adds the parts of a multipart upload to an
    // unsynchronised set, so parts sent at the same time can be lost (the completed object is
    // then a part short). Amazon S3 takes parts in parallel; this server does not.
    _apiExecutor = MoreExecutors.listeningDecorator(Executors.newFixedThreadPool(1));
    _internalExecutor = MoreExecutors.listeningDecorator(Executors.newScheduledThreadPool(2));
    // The client gets the same credentials and endpoint as the raw client, so both see the same
    // bucket.
    _client = new S3Client(new AWSStaticCredentialsProvider(credentials), _apiExecutor,
                           _internalExecutor, CHUNK, new DirectoryKeyProvider(_keyDir), _endpoint);
  }

  @AfterClass
  public static void stopServer() throws Exception
  {
    // Each field is null-checked because startServer may have failed partway through, leaving
    // later fields unset.
    if (_apiExecutor != null)
    {
      _apiExecutor.shutdownNow();
      _internalExecutor.shutdownNow();
    }
    if (_raw != null)
    {
      _raw.shutdown();
    }
    if (_server != null)
    {
      _server.shutdown();
    }
    if (_keyDir != null)
    {
      // The key files are deleted first because File.delete does not remove a directory that still
      // has entries.
      for (File f : _keyDir.listFiles())
      {
        f.delete();
      }
      _keyDir.delete();
    }
  }

  /** Writes NAME.key (PKCS#8 private key) and NAME.pem (public key), both PEM. */
  private static void writeKeyPair(File dir, String name) throws Exception
  {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    // The key size is 2048 bits.
    generator.initialize(2048);
    KeyPair pair = generator.generateKeyPair();
    writePem(new File(dir, name + ".key"), "PRIVATE KEY", pair.getPrivate().getEncoded());
    writePem(new File(dir, name + ".pem"), "PUBLIC KEY", pair.getPublic().getEncoded());
  }

  private static void writePem(File file, String type, byte[] der) throws IOException
  {
    // The MIME encoder breaks the Base64 body into 64-character lines joined by "\n", the PEM
    // layout. encodeToString adds no final separator, so one is written before the END line.
    String body = Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(der);
    String pem = "-----BEGIN " + type + "-----\n" + body + "\n-----END " + type + "-----\n";
    Files.write(file.toPath(), pem.getBytes(StandardCharsets.US_ASCII));
  }

  /** A file of two and a half chunks and a few bytes, so that neither end falls on a boundary. */
  private File randomFile(long seed) throws IOException
  {
    // With chunk size C, the parts are C, C and C/2 + 13 bytes, so the last part is neither empty
    // nor a whole chunk. The cast assumes this size fits in an int.
    byte[] data = new byte[(int) (2 * CHUNK + CHUNK / 2 + 13)];
    // A fixed seed gives reproducible content, and each test's own seed (1, 2, 3) keeps the
    // objects distinct.
    new Random(seed).nextBytes(data);
    File file = _tmp.newFile();
    try (FileOutputStream out = new FileOutputStream(file))
    {
      out.write(data);
    }
    return file;
  }

  private static byte[] stored(String key) throws IOException
  {
    // Reads through the raw client, so an encrypted upload comes back as the bytes S3 holds, not
    // as plaintext.
    return IOUtils.toByteArray(_raw.getObject(BUCKET, key).getObjectContent());
  }

  @Test
  public void roundTripLargerThanOneChunk() throws Exception
  {
    File src = randomFile(1);
    URI uri = new URI("s3://" + BUCKET + "/plain/data.bin");

    // A null key name is expected to store the file unencrypted; the upload future completes with
    // the source file.
    assertEquals(src, _client.upload(src, uri, null).get(60, TimeUnit.SECONDS));
    byte[] original = Files.readAllBytes(src.toPath());
    assertArrayEquals(original, stored("plain/data.bin"));

    File dest = new File(_tmp.getRoot(), "plain.out");
    assertEquals(dest, _client.download(dest, uri).get(60, TimeUnit.SECONDS));
    assertArrayEquals(original, Files.readAllBytes(dest.toPath()));
  }

  @Test
  public void encryptedRoundTripWithNamedKey() throws Exception
  {
    File src = randomFile(2);
    URI uri = new URI("s3://" + BUCKET + "/enc/data.bin");

    _client.upload(src, uri, KEY_NAME).get(60, TimeUnit.SECONDS);
    byte[] original = Files.readAllBytes(src.toPath());
    byte[] stored = stored("enc/data.bin");
    // The stored object has the same length as the source but different bytes. The key's name is
    // recorded in user metadata under META_KEY_NAME.
    assertEquals(original.length, stored.length);
    assertFalse(java.util.Arrays.equals(original, stored));
    assertEquals(KEY_NAME,
      _raw.getObjectMetadata(BUCKET, "enc/data.bin").getUserMetaDataOf(S3Client.META_KEY_NAME));

    File dest = new File(_tmp.getRoot(), "enc.out");
    // The download is given no key name, yet it must return the original plaintext.
    _client.download(dest, uri).get(60, TimeUnit.SECONDS);
    assertArrayEquals(original, Files.readAllBytes(dest.toPath()));
  }

  @Test
  public void missingKeyAnswersNoSuchKeyException() throws Exception
  {
    File dest = new File(_tmp.getRoot(), "missing.out");
    // A failed future surfaces as an ExecutionException from get, so the test inspects its cause.
    try
    {
      _client.download(dest, new URI("s3://" + BUCKET + "/no/such/key")).get(60, TimeUnit.SECONDS);
      fail("download of a missing key succeeded");
    }
    catch (ExecutionException e)
    {
      assertTrue("cause: " + e.getCause(), e.getCause() instanceof NoSuchKeyException);
    }

    try
    {
      // No "nokey" files exist in the key directory, so the missing encryption key must fail the
      // upload.
      _client.upload(randomFile(3), new URI("s3://" + BUCKET + "/x"), "nokey").get(60, TimeUnit.SECONDS);
      fail("upload with a missing encryption key succeeded");
    }
    catch (ExecutionException e)
    {
      assertTrue("cause: " + e.getCause(), e.getCause() instanceof NoSuchKeyException);
    }
  }
}
