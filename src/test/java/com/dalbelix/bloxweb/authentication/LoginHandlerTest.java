/*
 * Starts one web server whose users realm checks passwords by calling the server's own credentials
 * service on the internal port. The test sets a password through that service, then logs in over
 * /login with protobuf bodies. The workspace files are written first because the server loads them
 * at start, and writeWorkspace is also used by PasswordResetTest, which builds on the same realm
 * and services.
 */
package com.dalbelix.bloxweb.authentication;

import static com.dalbelix.bloxweb.authentication.WebServerProcess.descriptor;
import static com.dalbelix.bloxweb.authentication.WebServerProcess.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalbelix.bloxweb.Login;
import com.dalbelix.common.logging.SystemDLogger;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;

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

  private static WebServerProcess server;
  private static int internalPort;

  @BeforeClass
  public static void start() throws Exception
  {
    File ws = tmp.newFolder("auth");
    writeWorkspace(ws);

    // The internal port is picked before start because the realm's credential_service URL must
    // name it in the config text. The same number is then handed to the server so its internal
    // listener binds there, while 0 lets the public port be picked.
    internalPort = WebServerProcess.freePort();
    server = new WebServerProcess(tmp.getRoot(), ws, "[realm-config:users]\nstateful = true\n"
        + "realm_option_seconds_to_live = 3600\nmechanism_option_credential_service = "
        + "http://localhost:" + internalPort + "/admin/credentials\n", 0, internalPort);
  }

  /** The realm users and the services it needs: /admin/credentials (internal) and /login. */
  static void writeWorkspace(File ws) throws Exception
  {
    descriptor(new File(ws, "credentials.desc"), Credentials.getDescriptor());
    descriptor(new File(ws, "login.desc"), Login.getDescriptor());
    // The group lb:web:internal goes with the internal port that both the realm's
    // credential_service URL and the test client call.
    write(new File(ws, "credentials.service.txt"), "prefix: \"/admin/credentials\"\n"
        + "handler: \"bcrypt-credentials\"\ngroup: \"lb:web:internal\"\n"
        + "request_protocol: \"credentials\"\nrequest_message: \"CredentialRequest\"\n"
        + "response_protocol: \"credentials\"\nresponse_message: \"CredentialResponse\"\n");
    write(new File(ws, "login.service.txt"), "prefix: \"/login\"\nhandler: \"login\"\n"
        + "request_protocol: \"login\"\nrequest_message: \"Request\"\n"
        + "response_protocol: \"login\"\nresponse_message: \"Response\"\n");
    // The config value users ties this realm to the [realm-config:users] section, which makes it
    // stateful and points its mechanism at the credentials service. session_key gives the cookie
    // name.
    write(new File(ws, "users.realm.txt"), "name: \"users\"\nconfig: \"users\"\n"
        + "session_key: \"users_session\"\nmechanism { clazz: "
        + "\"com.dalbelix.bloxweb.authentication.PasswordBCryptAuthenticationMechanism\" }\n");
  }

  @AfterClass
  public static void stop() throws Exception
  {
    if (server != null)
      server.close();
  }

  @Test
  public void loginChecksPasswordWithCredentialsService() throws Exception
  {
    CredentialsServiceClient client = new CredentialsServiceClient(
        "http://localhost:" + internalPort + "/admin/credentials",
        SystemDLogger.getLogger("LoginHandlerTest"));
    // get() waits for the service's answer, so the password exists before the first login.
    assertTrue(!client.setPassword("alice", "s3cret").get().hasError());

    HttpURLConnection right = login("alice", "s3cret");
    assertEquals(200, right.getResponseCode());
    assertTrue(right.getHeaderField("Set-Cookie").startsWith("users_session="));

    HttpURLConnection wrong = login("alice", "guess");
    assertEquals(401, wrong.getResponseCode());
    assertNull(wrong.getHeaderField("Set-Cookie"));

    // a user who has no password yet is refused
    assertTrue(!client.addChangeToken("bob", "token", "2099-01-01T00:00:00Z").get().hasError());
    assertEquals(401, login("bob", "s3cret").getResponseCode());
  }

  private static HttpURLConnection login(String user, String password) throws Exception
  {
    // The connection comes back unsent, and the caller's getResponseCode performs the exchange.
    HttpURLConnection c = server.open("/login");
    c.setRequestMethod("POST");
    c.setDoOutput(true);
    c.setRequestProperty("Content-Type", "application/octet-stream");
    try (OutputStream os = c.getOutputStream())
    {
      // The body is the binary protobuf Login.Request, which matches the octet-stream type and the
      // login service's request_message.
      Login.Request.newBuilder().setRealm("users").setUsername(user).setPassword(password)
          .build().writeTo(os);
    }
    return c;
  }
}
