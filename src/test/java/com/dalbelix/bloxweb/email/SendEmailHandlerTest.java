/*
 * Tests the email service against a GreenMail SMTP server running in this process. Each test calls
 * startWeb, which loads the default config file plus an override holding the test's
 * [handler:send-email] section, and starts a Jetty server with the servlet on a free port.
 * startWeb then registers that port as the internal endpoint and rescans so the email service is
 * loaded. post sends JSON to /admin/email and returns the status and body, and assertError reduces
 * the body to its error_code. After each test the web server, every configured service and the
 * SMTP server are stopped, in that order.
 */
package com.dalbelix.bloxweb.email;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.common.io.ByteStreams;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.dalbelix.bloxweb.BloxWebServerEndpoint;
import com.dalbelix.bloxweb.BloxWebServlet;
import com.dalbelix.bloxweb.config.Config;
import com.dalbelix.bloxweb.service.ConfigFiles;
import com.dalbelix.bloxweb.service.ServiceConfig;
import com.dalbelix.bloxweb.service.ServiceContext;
import com.dalbelix.common.logging.Logger;
import com.dalbelix.common.logging.SystemDLogger;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Optional;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The email service as the default config defines it (/admin/email on the internal endpoint, the
 * send-email handler), served by the server's servlet and sending to GreenMail on this machine.
 */
public class SendEmailHandlerTest
{
  private final Logger _logger = SystemDLogger.getLogger("SendEmailHandlerTest");
  private GreenMail _smtp;
  private ServiceContext _ctx;
  private Server _web;
  private int _port;
  @Rule public final TemporaryFolder _folder = new TemporaryFolder();
  private File _tmp;

  @Before
  public void startSmtp() throws Exception
  {
    // A dynamic port avoids clashes; tests read the port back with getSmtp().getPort() when
    // building the config.
    _smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
    _smtp.start();
    _tmp = _folder.getRoot();
  }

  @After
  public void stop() throws Exception
  {
    // The null checks cover tests that failed before startWeb created the server or context.
    if (_web != null)
      _web.stop();
    if (_ctx != null)
      for (ServiceConfig config : _ctx.getServiceMap().all())
        config.stop();
    _smtp.stop();
  }

  /** The server with the default config and this [handler:send-email] section. */
  private void startWeb(String sendEmailSection) throws Throwable
  {
    // Points the session cache and the s3/gs key directories into this test's temporary folder.
    // The section text goes last so its keys fall under [handler:send-email].
    Config cli = new Config("authentication_cache = " + new File(_tmp, "sessions") + "\n"
        + "[s3:default]\nkeydir = " + _tmp + "\n[gs:default]\nkeydir = " + _tmp + "\n"
        + "[handler:send-email]\n" + sendEmailSection);
    // Reads the default config from a path relative to the working directory, with no middle
    // config and the text above layered on top.
    ConfigFiles files = new ConfigFiles(new Config(new File("config/lb-web-server.config")),
        Optional.<Config>empty(), Optional.of(cli));
    _ctx = new ServiceContext(_logger, files);
    _ctx.init();

    _web = new Server();
    SelectChannelConnector connector = new SelectChannelConnector();
    connector.setHost("localhost");
    // Port 0 lets the system pick a free port; the real port is read after start.
    connector.setPort(0);
    _web.addConnector(connector);
    ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.SESSIONS);
    handler.setContextPath("/");
    handler.addServlet(new ServletHolder(new BloxWebServlet(_ctx, _logger, false)), "/*");
    _web.setHandler(handler);
    _web.start();
    _port = connector.getLocalPort();

    // The endpoint can only be registered once the server has started and its real port is known.
    // The rescan that follows loads lb-web-email onto that endpoint.
    _ctx.register(new BloxWebServerEndpoint("internal", "tcp", _port,
        Arrays.asList("lb:web:internal", "lb:web:no-group"), false));
    _ctx.rescan(Collections.singletonList("lb-web-email"));
  }

  private String smtpAt(int port)
  {
    return "smtp_server = localhost\nsmtp_server_port = " + port + "\n";
  }

  /** Posts JSON to /admin/email; answers the status and the body. */
  private String[] post(String json) throws Exception
  {
    HttpURLConnection c = (HttpURLConnection)
        new URL("http://localhost:" + _port + "/admin/email").openConnection();
    c.setRequestMethod("POST");
    c.setDoOutput(true);
    c.setRequestProperty("Content-Type", "application/json");
    try (OutputStream out = c.getOutputStream())
    {
      out.write(json.getBytes(StandardCharsets.UTF_8));
    }
    int status = c.getResponseCode();
    // Reads the error stream for statuses of 400 and above, because getInputStream throws for
    // those. A null stream gives an empty body.
    InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
    String body = in == null ? "" : new String(ByteStreams.toByteArray(in), StandardCharsets.UTF_8);
    return new String[] { Integer.toString(status), body };
  }

  @Test
  public void mailArrivesWithEachField() throws Throwable
  {
    startWeb(smtpAt(_smtp.getSmtp().getPort()));

    String[] answer = post("{\"from\":\"noreply@example.com\",\"to\":[\"ann@example.com\"],"
        + "\"cc\":[\"carl@example.com\"],\"bcc\":[\"bea@example.com\"],"
        + "\"reply_to\":[\"help@example.com\"],\"subject\":\"Hello\",\"body\":\"The body.\"}");
    assertEquals("200", answer[0]);

    // one copy in the mailbox of each recipient, the bcc one included
    assertEquals(3, _smtp.getReceivedMessages().length);
    for (String rcpt : new String[] { "ann@example.com", "carl@example.com", "bea@example.com" })
      assertEquals(rcpt, 1, _smtp.getManagers().getImapHostManager()
          .getInbox(_smtp.getUserManager().getUserByEmail(rcpt)).getMessageCount());
    MimeMessage m = _smtp.getReceivedMessages()[0];
    assertEquals("noreply@example.com", m.getFrom()[0].toString());
    assertEquals("ann@example.com", m.getRecipients(Message.RecipientType.TO)[0].toString());
    assertEquals("carl@example.com", m.getRecipients(Message.RecipientType.CC)[0].toString());
    // The bcc recipient gets the mail but is not named in any header.
    assertNull(m.getHeader("Bcc"));
    assertEquals("help@example.com", m.getReplyTo()[0].toString());
    assertEquals("Hello", m.getSubject());
    // Trims the body because the sent content may end with a line break.
    assertEquals("The body.", ((String) m.getContent()).trim());
  }

  @Test
  public void refusalsAnswerEmailErrorCodes() throws Throwable
  {
    startWeb(smtpAt(_smtp.getSmtp().getPort()));
    String from = "{\"from\":\"noreply@example.com\",\"subject\":\"s\",\"body\":\"b\"";

    // A mail with no recipients gives EMAIL_SEND_FAILURE. Two addresses inside one string give
    // INVALID_EMAIL_ADDRESS.
    assertError(post(from + "}"), "400", "EMAIL_SEND_FAILURE");
    assertError(post(from + ",\"to\":[\"ann@example.com, bob@example.com\"]}"),
        "400", "INVALID_EMAIL_ADDRESS");
    // Neither refused request reaches the SMTP server.
    assertEquals(0, _smtp.getReceivedMessages().length);
  }

  @Test
  public void refusingServerAnswersEmailErrorCodes() throws Throwable
  {
    // GreenMail knows no such user, so it refuses the login
    startWeb(smtpAt(_smtp.getSmtp().getPort())
        + "smtp_server_auth = true\nsmtp_server_user = nobody\nsmtp_server_pwd = wrong\n");
    String mail = "{\"from\":\"noreply@example.com\",\"to\":[\"ann@example.com\"],"
        + "\"subject\":\"s\",\"body\":\"b\"}";
    // A refused SMTP login maps to status 500 and INVALID_EMAIL_CREDENTIALS.
    assertError(post(mail), "500", "INVALID_EMAIL_CREDENTIALS");

    _web.stop();
    int closed;
    // Binds a socket to a free port and closes it at once, so nothing listens there and the SMTP
    // connection is refused. That is reported as 400 EMAIL_FAILURE.
    try (ServerSocket s = new ServerSocket(0)) { closed = s.getLocalPort(); }
    startWeb(smtpAt(closed));
    assertError(post(mail), "400", "EMAIL_FAILURE");
    assertEquals(0, _smtp.getReceivedMessages().length);
  }

  private static void assertError(String[] answer, String status, String code)
  {
    // The regex keeps only the error_code value. If the body has no error_code, the whole body
    // stays and the comparison fails.
    assertArrayEquals(new String[] { status, code },
        new String[] { answer[0], answer[1].replaceAll(".*\"error_code\":\"([A-Z_]+)\".*", "$1") });
  }
}
