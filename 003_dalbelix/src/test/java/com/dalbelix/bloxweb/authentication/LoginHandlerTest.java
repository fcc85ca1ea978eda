package com.dalbelix.bloxweb.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.protobuf.DescriptorProtos;
import com.google.protobuf.Descriptors;
import com.dalbelix.bloxweb.Login;
import com.dalbelix.common.logging.SystemDLogger;
import com.dalbelix.stubs.db.Database;
import com.dalbelix.stubs.db.DbServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A login through the LoginHandler service on a stateful realm whose password check asks the
 * BCryptCredentialsHandler service of the same server, backed by the database stand-in. The web
 * server runs as its own process, since it finds the database port through $DALBELIX_HOME.
 */
public class LoginHandlerTest
{
  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();

  private static DbServer db;
  private static Process server;
  private static int publicPort;
  private static int internalPort;

  @BeforeClass
  public static void start() throws Exception
  {
    File ws = tmp.newFolder("auth-ws");
    descriptor(new File(ws, "credentials.desc"), Credentials.getDescriptor());
    descriptor(new File(ws, "login.desc"), Login.getDescriptor());
    write(new File(ws, "credentials.service.txt"), "prefix: \"/admin/credentials\"\n"
        + "handler: \"bcrypt-credentials\"\ngroup: \"lb:web:internal\"\n"
        + "request_protocol: \"credentials\"\nrequest_message: \"CredentialRequest\"\n"
        + "response_protocol: \"credentials\"\nresponse_message: \"CredentialResponse\"\n");
    write(new File(ws, "login.service.txt"), "prefix: \"/login\"\nhandler: \"login\"\n"
        + "request_protocol: \"login\"\nrequest_message: \"Request\"\n"
        + "response_protocol: \"login\"\nresponse_message: \"Response\"\n");
    write(new File(ws, "users.realm.txt"), "name: \"users\"\nconfig: \"users\"\n"
        + "session_key: \"users_session\"\nmechanism { clazz: "
        + "\"com.dalbelix.bloxweb.authentication.PasswordBCryptAuthenticationMechanism\" }\n");

    db = new DbServer(new Database(null), 0, 0);
    db.load("auth", ws);
    File home = tmp.newFolder("home");
    write(new File(home, "config/lb-server.config"), "[server]\nport = " + db.getPort()
        + "\nadminPort = " + db.getAdminPort() + "\n");

    publicPort = freePort();
    internalPort = freePort();
    File config = tmp.newFile("lb-web-server.config");
    write(config, "authentication_cache = " + new File(home, "sessions") + "\n"
        + "[tcp:public]\nport = " + publicPort + "\n[tcp:internal]\nport = " + internalPort + "\n"
        + "[realm-config:users]\nstateful = true\nrealm_option_seconds_to_live = 3600\n"
        + "mechanism_option_credential_service = "
        + "http://localhost:" + internalPort + "/admin/credentials\n");

    String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
    ProcessBuilder pb = new ProcessBuilder(
        new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", cp,
        "com.dalbelix.bloxweb.Main", config.getPath()).redirectErrorStream(true);
    pb.environment().remove("LB_DEPLOYMENT_HOME");
    pb.environment().put("LB_WEBSERVER_HOME", new File(".").getAbsolutePath());
    pb.environment().put("DALBELIX_HOME", home.getPath());
    server = pb.start();
    BufferedReader out = new BufferedReader(
        new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
    StringBuilder log = new StringBuilder();
    for (String line; (line = out.readLine()) != null && !line.contains("LB_WEB_INIT_COMPLETE");)
      log.append(line).append('\n');
    assertTrue("the server did not start:\n" + log, server.isAlive());
    Thread drain = new Thread(() -> { try { while (out.readLine() != null) ; } catch (Exception e) { } });
    drain.setDaemon(true);
    drain.start();
  }

  @AfterClass
  public static void stop() throws Exception
  {
    if (server != null)
    {
      server.destroy();
      server.waitFor(10, TimeUnit.SECONDS);
    }
    if (db != null)
      db.close();
  }

  @Test
  public void loginChecksPasswordWithCredentialsService() throws Exception
  {
    CredentialsServiceClient client = new CredentialsServiceClient(
        "http://localhost:" + internalPort + "/admin/credentials",
        SystemDLogger.getLogger("LoginHandlerTest"));
    assertTrue(!client.setPassword("alice", "s3cret").get().hasError());

    HttpURLConnection right = login("alice", "s3cret");
    assertEquals(200, right.getResponseCode());
    assertTrue(right.getHeaderField("Set-Cookie").startsWith("users_session="));

    HttpURLConnection wrong = login("alice", "guess");
    assertEquals(401, wrong.getResponseCode());
    assertNull(wrong.getHeaderField("Set-Cookie"));
  }

  private static HttpURLConnection login(String user, String password) throws Exception
  {
    HttpURLConnection c = (HttpURLConnection)
        new URL("http://localhost:" + publicPort + "/login").openConnection();
    c.setRequestMethod("POST");
    c.setDoOutput(true);
    c.setRequestProperty("Content-Type", "application/octet-stream");
    try (OutputStream os = c.getOutputStream())
    {
      Login.Request.newBuilder().setRealm("users").setUsername(user).setPassword(password)
          .build().writeTo(os);
    }
    return c;
  }

  private static void descriptor(File f, Descriptors.FileDescriptor fd) throws Exception
  {
    Files.write(f.toPath(),
        DescriptorProtos.FileDescriptorSet.newBuilder().addFile(fd.toProto()).build().toByteArray());
  }

  private static void write(File f, String text) throws Exception
  {
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
  }

  private static int freePort() throws Exception
  {
    try (ServerSocket s = new ServerSocket(0))
    {
      return s.getLocalPort();
    }
  }
}
