/*
 * Runs one round trip through the client's batch command. It starts an in-memory S3 server on a
 * free port, creates the bucket with a plain AWS SDK client, and writes an RSA key pair, a config
 * and a batch spec into a temporary folder. Main then runs in a child JVM that uploads a random
 * file under key "demo" and downloads it back. The test passes only if the child exits 0 within
 * two minutes and the downloaded bytes equal the source; the S3 server is shut down in finally
 * whatever the outcome.
 */
package com.dalbelix.bloxweb.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;

import io.findify.s3mock.S3Mock;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * lb-web-client batch with s3_upload and s3_download, run in its own JVM as the launcher runs it,
 * against an in-process S3 server that AWS_ENDPOINT_URL_S3 names.
 */
public class BatchS3Test
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void encryptedFileGoesUpAndComesBackIdentical() throws Exception
  {
    // Binding port 0 lets the OS pick a free port; the socket is closed at once so S3Mock can bind
    // the same number.
    int port;
    try (ServerSocket socket = new ServerSocket(0))
    {
      port = socket.getLocalPort();
    }
    S3Mock server = new S3Mock.Builder().withPort(port).withInMemoryBackend().build();
    server.start();
    try
    {
      File keys = tmp.newFolder("keys");
      KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
      generator.initialize(2048);
      KeyPair pair = generator.generateKeyPair();
      // The files are named demo.key and demo.pem so the spec's key: 'demo' finds them under
      // keydir.
      Files.write(new File(keys, "demo.key").toPath(), pem("PRIVATE KEY", pair.getPrivate().getEncoded()));
      Files.write(new File(keys, "demo.pem").toPath(), pem("PUBLIC KEY", pair.getPublic().getEncoded()));

      // Two parts of the 5 MiB minimum; one S3 thread, as s3mock's in-memory store can lose
      // parts that arrive at the same time (see S3ClientTest).
      byte[] data = new byte[5 * 1024 * 1024 + 4321];
      // The fixed seed 7 makes the same bytes on every run, so a failure can be repeated.
      new Random(7).nextBytes(data);
      File src = tmp.newFile("big.bin");
      Files.write(src.toPath(), data);
      File dest = new File(tmp.getRoot(), "big.out");
      File config = tmp.newFile("s3.config");
      // The test/test credentials match the ones the SDK client uses below to create the bucket.
      Files.write(config.toPath(), ("keydir = " + keys + "\ns3_max_concurrent = 1\n"
          + "[s3:default]\naccess_key = test\nsecret_key = test\n").getBytes(StandardCharsets.UTF_8));
      File spec = tmp.newFile("spec.txt");
      // seq runs the upload before the download, so the download reads the object the upload just
      // wrote; only the upload names a key.
      Files.write(spec.toPath(), ("stm { seq {"
          + " stm { simple { s3_upload { file: '" + src + "' url: 's3://bkt/big.bin' key: 'demo' } } }"
          + " stm { simple { s3_download { file: '" + dest + "' url: 's3://bkt/big.bin' } } } } }")
          .getBytes(StandardCharsets.UTF_8));
      AmazonS3 raw = AmazonS3ClientBuilder.standard()
          .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials("test", "test")))
          .withEndpointConfiguration(new EndpointConfiguration("http://127.0.0.1:" + port, "us-east-1"))
          .withPathStyleAccessEnabled(true).build();
      raw.createBucket("bkt");
      raw.shutdown();

      // The child uses the same java binary and class path as this JVM, so it runs the classes
      // under test.
      ProcessBuilder pb = new ProcessBuilder(
          new File(System.getProperty("java.home"), "bin/java").getPath(),
          "-cp", System.getProperty("java.class.path"), Main.class.getName(),
          "batch", "--config", config.getPath(), "-i", spec.getPath());
      pb.environment().put("LB_WEBCLIENT_HOME", new File("").getAbsolutePath());
      pb.environment().put("LB_DEPLOYMENT_HOME", tmp.getRoot().getPath());
      pb.environment().put("AWS_ENDPOINT_URL_S3", "http://127.0.0.1:" + port);
      File out = tmp.newFile("out.txt");
      // stderr is merged into stdout in one file, so the exit-code assertion below shows all the
      // child printed.
      Process p = pb.redirectErrorStream(true).redirectOutput(out).start();
      assertTrue("client timed out", p.waitFor(120, TimeUnit.SECONDS));
      String log = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
      assertEquals(log, 0, p.exitValue());
      assertArrayEquals(data, Files.readAllBytes(dest.toPath()));
    }
    finally
    {
      server.shutdown();
    }
  }

  private static byte[] pem(String type, byte[] der)
  {
    // PEM text uses 64-character lines with plain '\n'; Base64.getMimeEncoder() with no arguments
    // would give 76 characters and CRLF.
    String body = Base64.getMimeEncoder(64, new byte[] { '\n' }).encodeToString(der);
    return ("-----BEGIN " + type + "-----\n" + body + "\n-----END " + type + "-----\n")
        .getBytes(StandardCharsets.US_ASCII);
  }
}
