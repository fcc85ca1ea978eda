/*
 * Extends the LoginHandlerTest workspace with three password-management services and an email
 * relation. It then starts one web server whose password handlers reach the credentials and email
 * services over the internal port, and whose send-email handler delivers to an in-process
 * GreenMail SMTP server. Each test seeds a user through the credentials client, posts JSON to a
 * password endpoint, reads mail from GreenMail and confirms the outcome by logging in over /login.
 * Mailboxes are emptied before each test, so mail counts start at zero.
 */
package com.dalbelix.bloxweb.authentication;

import static com.dalbelix.bloxweb.authentication.WebServerProcess.descriptor;
import static com.dalbelix.bloxweb.authentication.WebServerProcess.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.dalbelix.common.logging.SystemDLogger;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The password services (reset-password, confirm-reset-password, change-password) of a workspace
 * in the database stand-in, served by the web server (its own process, since it finds the
 * database port through $DALBELIX_HOME), asking its credentials service and mailing through its
 * email service to GreenMail.
 */
public class PasswordResetTest
{
  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();

  private static GreenMail smtp;
  private static WebServerProcess server;
  private static CredentialsServiceClient credentials;

  @BeforeClass
  public static void start() throws Exception
  {
    File ws = tmp.newFolder("auth");
    LoginHandlerTest.writeWorkspace(ws);
    descriptor(new File(ws, "password_management.desc"), PasswordManagement.getDescriptor());
    // Each entry is path:request message. For reset-password:ResetPasswordRequest the loop writes
    // reset-password.service.txt with prefix /reset-password, handler reset-password and request
    // message ResetPasswordRequest. All three services answer VoidResponse and get the sender and
    // a template whose {USER} and {TOKEN} the tests read back.
    for (String s : new String[] { "reset-password:ResetPasswordRequest",
        "confirm-reset-password:ConfirmResetPasswordRequest", "change-password:ChangePasswordRequest" })
      write(new File(ws, s.split(":")[0] + ".service.txt"), "prefix: \"/" + s.split(":")[0]
          + "\"\nhandler: \"" + s.split(":")[0] + "\"\n"
          + "request_protocol: \"password_management\"\nrequest_message: \"" + s.split(":")[1]
          + "\"\nresponse_protocol: \"password_management\"\nresponse_message: \"VoidResponse\"\n"
          + "parameter { key: \"email_from\" value: \"noreply@example.com\" }\n"
          + "parameter { key: \"email_template\" value: \"Hello {USER}, token {TOKEN}.\" }\n");
    write(new File(ws, "email.relation.txt"), "name: \"lb:web:credentials:email\"\n"
        + "column { string_column { values: \"ann\" values: \"bob\" } }\n"
        + "column { string_column { values: \"ann@example.com\" values: \"bob@example.com\" } }\n");

    // dynamicPort lets GreenMail choose its port, which is then written into the send-email
    // section.
    smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
    smtp.start();
    int internalPort = WebServerProcess.freePort();
    String internal = "http://localhost:" + internalPort;
    StringBuilder handlers = new StringBuilder();
    // Gives each of the three handlers the internal URLs of the credentials and email services.
    for (String h : new String[] { "reset-password", "confirm-reset-password", "change-password" })
      handlers.append("[handler:" + h + "]\ncredentials_url = " + internal + "/admin/credentials\n"
          + "email_url = " + internal + "/admin/email\n");
    server = new WebServerProcess(tmp.getRoot(), ws, "[realm-config:users]\nstateful = true\n"
        + "realm_option_seconds_to_live = 3600\n"
        + "mechanism_option_credential_service = " + internal + "/admin/credentials\n"
        + "[handler:send-email]\nsmtp_server_port = " + smtp.getSmtp().getPort() + "\n"
        + handlers, 0, internalPort);

    credentials = new CredentialsServiceClient(internal + "/admin/credentials",
        SystemDLogger.getLogger("PasswordResetTest"));
  }

  @AfterClass
  public static void stop() throws Exception
  {
    if (server != null)
      server.close();
    if (smtp != null)
      smtp.stop();
  }

  @Before
  public void emptyMailboxes() throws Exception
  {
    smtp.purgeEmailFromAllMailboxes();
  }

  @Test
  public void resetMailsTokenThatConfirmSetsPassword() throws Exception
  {
    // get() blocks until the password is stored, so the reset below finds the user.
    credentials.setPassword("ann", "old-pw").get();

    assertAnswer("200", "{}", post("/reset-password", "{\"user_name\":\"ann\"}"));
    assertTrue(smtp.waitForIncomingEmail(5000, 1));
    MimeMessage mail = smtp.getReceivedMessages()[0];
    assertEquals("ann@example.com", mail.getAllRecipients()[0].toString());
    // This is the template Hello {USER}, token {TOKEN}. rendered for ann, and the group captures a
    // token of lowercase letters and digits.
    Matcher token = Pattern.compile("Hello ann, token ([a-z0-9]+)\\.")
        .matcher(GreenMailUtil.getBody(mail));
    assertTrue(GreenMailUtil.getBody(mail), token.find());

    assertAnswer("200", "{}", post("/confirm-reset-password",
        "{\"change_token\":\"" + token.group(1) + "\",\"new_password\":\"new-pw\"}"));
    // The confirm sends a second mail, so the count to wait for becomes 2.
    assertTrue("the notice", smtp.waitForIncomingEmail(5000, 2));
    assertEquals("200", login("ann", "new-pw")[0]);
    assertEquals("401", login("ann", "old-pw")[0]);
    // the confirm deleted the user's tokens
    assertAnswer("404", "UNKNOWN_USER", post("/confirm-reset-password",
        "{\"change_token\":\"" + token.group(1) + "\",\"new_password\":\"again\"}"));
  }

  @Test
  public void confirmRefusesWrongOrExpiredToken() throws Exception
  {
    credentials.setPassword("bob", "bob-pw").get();
    // The expiry lies in the past, so this token is stale at once.
    credentials.addChangeToken("bob", "stale", "2000-01-01T00:00:00Z").get();

    // A wrong token and an expired token both get 404 UNKNOWN_USER, so the answer does not tell
    // them apart.
    assertAnswer("404", "UNKNOWN_USER", post("/confirm-reset-password",
        "{\"change_token\":\"wrong\",\"new_password\":\"x\"}"));
    assertAnswer("404", "UNKNOWN_USER", post("/confirm-reset-password",
        "{\"change_token\":\"stale\",\"new_password\":\"x\"}"));
    // Neither refused confirm changed bob's password.
    assertEquals("200", login("bob", "bob-pw")[0]);
    // an unknown user gets the same empty answer as a known one, and no mail
    assertAnswer("200", "{}", post("/reset-password", "{\"user_name\":\"nobody\"}"));
    // Zero counts only this test's mail, because emptyMailboxes ran before it.
    assertEquals(0, smtp.getReceivedMessages().length);
  }

  @Test
  public void changePasswordChecksCurrentPassword() throws Exception
  {
    credentials.setPassword("carl", "carl-pw").get();

    // A wrong current password is refused with 403 INVALID_PASSWORD, and the login that follows
    // shows the old password still stands.
    assertAnswer("403", "INVALID_PASSWORD", post("/change-password",
        "{\"user_name\":\"carl\",\"current_password\":\"guess\",\"new_password\":\"x\"}"));
    assertEquals("200", login("carl", "carl-pw")[0]);
    assertAnswer("200", "{}", post("/change-password",
        "{\"user_name\":\"carl\",\"current_password\":\"carl-pw\",\"new_password\":\"carl-2\"}"));
    assertEquals("200", login("carl", "carl-2")[0]);
  }

  private static String[] login(String user, String password) throws Exception
  {
    // This is the same login service as in LoginHandlerTest, sent as JSON instead of a protobuf
    // body, with the fields joined into the text as given.
    return post("/login", "{\"realm\":\"users\",\"username\":\"" + user
        + "\",\"password\":\"" + password + "\"}");
  }

  /** Posts JSON to the public endpoint; answers the status and the body. */
  private static String[] post(String path, String json) throws Exception
  {
    // send adds Accept: application/json, and body reads the error stream for statuses of 400 and
    // up, so refusals still yield their JSON.
    HttpURLConnection c = server.send("POST", path, "application/json", json);
    return new String[] { Integer.toString(c.getResponseCode()), WebServerProcess.body(c) };
  }

  /** The status, and the whole body or its error code. */
  private static void assertAnswer(String status, String bodyOrCode, String[] answer)
  {
    // The regex turns a body such as {"error_code":"INVALID_PASSWORD",...} into INVALID_PASSWORD
    // and leaves a body without error_code, such as {}, as it is. Comparing the status and that
    // value as one array shows the raw body on failure.
    assertArrayEquals(answer[1], new String[] { status, bodyOrCode }, new String[] { answer[0],
        answer[1].replaceAll(".*\"error_code\":\"([A-Z_]+)\".*", "$1").trim() });
  }
}
