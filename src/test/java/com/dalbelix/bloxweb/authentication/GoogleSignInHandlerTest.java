/*
 * Starts one web server for the whole class with a google-signin section, then posts id tokens to
 * /google-signin as form bodies and checks which ones get a 200 and a google_session cookie. The
 * realm file and the section text are written before the server process starts, because the server
 * reads them as it boots. stop closes the server before the key service.
 */
package com.dalbelix.bloxweb.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalbelix.stubs.google.KeyService;

import java.io.File;
import java.net.HttpURLConnection;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Google sign-in at /google-signin of a [google-signin:X] section, served by the server as it
 * starts, with the stateful realm in a workspace of the database stand-in and Google's keys from
 * the key service's stand-in (certs_url). Only a token signed with those keys, for the section's
 * client id and a verified email, opens a session.
 */
public class GoogleSignInHandlerTest
{
  /**
   * Every token the section should accept is minted for this client id, and the refused cases
   * include one minted for another id.
   */
  private static final String CLIENT_ID = "test-client.apps.googleusercontent.com";

  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();

  private static KeyService google;
  private static WebServerProcess server;

  @BeforeClass
  public static void start() throws Exception
  {
    google = new KeyService(0);
    File ws = tmp.newFolder("ws");
    // The realm is named google, which is the name the section's realm key gives, and its
    // session_key is the cookie name the tests look for.
    WebServerProcess.write(new File(ws, "google.realm.txt"), "name: \"google\" stateful: true"
        + " session_key: \"google_session\" options { key: \"seconds_to_live\" value: \"600\" }"
        + " mechanism { clazz: \"" + PasswordBCryptAuthenticationMechanism.class.getName() + "\" }");
    server = new WebServerProcess(tmp.getRoot(), ws, "[google-signin:test]\nclient_id = "
        + CLIENT_ID + "\nrealm = google\ncerts_url = " + google.certsUrl() + "\n");
  }

  @AfterClass
  public static void stop() throws Exception
  {
    // Either field may still be null if start failed before assigning it.
    if (server != null)
      server.close();
    if (google != null)
      google.close();
  }

  @Test
  public void signsInWithTokenSignedByGoogle() throws Exception
  {
    HttpURLConnection c = post(google.idToken("alice@example.org", CLIENT_ID, true));
    assertEquals(200, c.getResponseCode());
    assertTrue(c.getHeaderField("Set-Cookie").startsWith("google_session="));
  }

  @Test
  public void refusesMissingMalformedAndBadTokens() throws Exception
  {
    String good = google.idToken("alice@example.org", CLIENT_ID, true);
    String other = google.idToken("mallory@example.org", CLIENT_ID, true);
    // An id token is header.payload.signature, so this keeps mallory's header and payload but
    // takes alice's signature, which no longer matches the signed content.
    String forged = other.substring(0, other.lastIndexOf('.'))
        + good.substring(good.lastIndexOf('.'));
    for (String token : new String[] {null, "", "not.a.token",
        google.idToken("alice@example.org", "other-client.apps.googleusercontent.com", true),
        google.idToken("alice@example.org", CLIENT_ID, false), forged})
    {
      HttpURLConnection c = post(token);
      assertEquals(token, 401, c.getResponseCode());
      assertNull(token, c.getHeaderField("Set-Cookie"));
    }
  }

  private static HttpURLConnection post(String token) throws Exception
  {
    // A null token sends an empty form with no idtoken field, while an empty string sends idtoken=
    // with no value, so the two cases reach the server differently.
    return server.postForm("/google-signin", token == null ? "" : "idtoken=" + token);
  }
}
