// Starts the web server as its launcher does (bin/lb-web-server, com.dalbelix.bloxweb.Main) against
// the database stand-in, which the test runs on free ports, and calls it over HTTP: a workspace
// service in binary, a static workspace's service, and the workspace scan's error paths.
package com.dalbelix.bloxweb;

import com.dalbelix.connect.ConnectBlox;
import com.dalbelix.stubs.db.Database;
import com.dalbelix.stubs.db.DbServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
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
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Every test shares the one server process, database and temporary directory that start() sets up
 * in static fields, so the tests see each other's effects; for example, workspaceOfVersion1 leaves
 * workspace "old" loaded in the database.
 */
public class MainTest
{
  /**
   * Maps /echo to block echo:run with echo.Msg as both request and response; the /loose service is
   * made by replacing "/echo", which occurs only once in this text.
   */
  private static final String ECHO_SERVICE = "prefix: \"/echo\" request_protocol: \"echo\""
      + " request_message: \"echo.Msg\" response_protocol: \"echo\" response_message: \"echo.Msg\""
      + " block_name: \"echo:run\"";
  /**
   * Descriptor of echo.proto, whose message Msg has one optional string field "text"; the JSON
   * tests depend on that field name, as the answer {"text":"hi"} shows.
   */
  private static final String ECHO_DESC = "file { name: \"echo.proto\" package: \"echo\""
      + " message_type { name: \"Msg\" field { name: \"text\" number: 1 label: LABEL_OPTIONAL"
      + " type: TYPE_STRING } } }";

  /**
   * Serves as deployment home, HOME and handler tmpdir, and holds the workspace folders
   * (ws-<name>) and the config files.
   */
  private static File _dir;
  private static DbServer _db;
  private static Process _server;
  /**
   * A StringBuffer because the reader thread appends to it while test threads read it; it holds
   * the server's merged stdout and stderr.
   */
  private static final StringBuffer _log = new StringBuffer();
  /**
   * Services are called on the public port; admin() posts to the internal port, whose listener is
   * given the lb:web:internal group in the config.
   */
  private static int _public;
  private static int _internal;

  @BeforeClass
  public static void start() throws Exception
  {
    _dir = Files.createTempDirectory("main-test").toFile();
    // The ports written to lb-server.config below are read back with getPort and getAdminPort, not
    // taken from these arguments.
    _db = new DbServer(new Database(null), 0, 0);
    _db.load("demo", folder("demo", "echo.service.txt", ECHO_SERVICE, "echo.desc.txt", ECHO_DESC,
        "loose.service.txt", ECHO_SERVICE.replace("/echo", "/loose")
            + " parameter { key: \"json_parsing\" value: \"loose\" }"));
    _db.load("clash1", folder("clash1", "same.service.txt", "prefix: \"/same\""));
    _db.load("clash2", folder("clash2", "same.service.txt", "prefix: \"/same\""));
    // Created by a direct CreateWorkSpace request rather than from a folder, so it has no service
    // files; start-up logs it as not supporting services.
    _db.getDatabase().handle(ConnectBlox.Request.newBuilder()
        .setCreate(ConnectBlox.CreateWorkSpace.newBuilder().setName("nosvc")).build());

    // The web server finds the database through this file under LB_DEPLOYMENT_HOME, so it must
    // exist before the process starts.
    write(new File(_dir, "config/lb-server.config"), "[server]\nport = " + _db.getPort()
        + "\nadminPort = " + _db.getAdminPort() + "\n");
    // Service definition of a static workspace, loaded through service_workspaces under
    // [workspace:tools]; its handler answers without a workspace descriptor.
    write(new File(_dir, "workspaces.json"), "{\"prefix\": \"/workspaces\","
        + " \"handler\": \"list-workspaces\", \"request_protocol\": \"cb\","
        + " \"request_message\": \"ListWorkspacesRequest\", \"response_protocol\": \"cb\","
        + " \"response_message\": \"ListWorkspacesResponse\"}");
    _public = freePort();
    _internal = freePort();
    File config = new File(_dir, "test.config");
    write(config, "[tcp:public]\nport = " + _public + "\naddress = localhost\n"
        + "[tcp:internal]\nport = " + _internal + "\naddress = localhost\n"
        + "groups = lb:web:internal, lb:web:no-group\n"
        + "[workspace:tools]\nservice_workspaces = " + _dir + "/workspaces.json\n"
        + "[handler:delimited-file]\ntmpdir = " + _dir + "\n"
        + "[handler:dynamic-delimited-file]\ntmpdir = " + _dir + "\n");

    // Relative to the working directory, which must be the project root holding bin/lb-web-server;
    // that root is also passed as LB_WEBSERVER_HOME.
    File root = new File(System.getProperty("user.dir"));
    ProcessBuilder pb = new ProcessBuilder("bash", new File(root, "bin/lb-web-server").getPath(),
        config.getPath());
    // Removes DALBELIX_HOME from the inherited environment so the child never gets the caller's
    // value.
    pb.environment().remove("DALBELIX_HOME");
    pb.environment().put("LB_WEBSERVER_HOME", root.getPath());
    pb.environment().put("LB_DEPLOYMENT_HOME", _dir.getPath());
    pb.environment().put("HOME", _dir.getPath());
    // Merging stderr into stdout lets one reader thread drain everything; if nothing read the
    // pipe, the child could block once the pipe buffer filled.
    _server = pb.redirectErrorStream(true).start();
    Thread reader = new Thread(() -> {
      try (BufferedReader in = new BufferedReader(new InputStreamReader(_server.getInputStream())))
      {
        for (String line; (line = in.readLine()) != null;)
          _log.append(line).append('\n');
      }
      catch (IOException e)
      {
      }
    });
    // A daemon thread, so it cannot keep the JVM alive once the tests end.
    reader.setDaemon(true);
    reader.start();
    // Waits at most 60 s, and stops early if the process exits; any log text containing
    // "LB_WEB_INIT" also ends the wait, but the assertion passes only on LB_WEB_INIT_COMPLETE and
    // otherwise fails with the whole log as its message.
    long end = System.currentTimeMillis() + 60000;
    while (!_log.toString().contains("LB_WEB_INIT") && _server.isAlive()
        && System.currentTimeMillis() < end)
      Thread.sleep(100);
    assertTrue(_log.toString(), _log.toString().contains("LB_WEB_INIT_COMPLETE"));
  }

  @AfterClass
  public static void stop() throws Exception
  {
    // Null checks cover a start() that failed before these were assigned.
    if (_server != null)
    {
      _server.destroy();
      _server.waitFor(10, TimeUnit.SECONDS);
    }
    if (_db != null)
      _db.close();
  }

  /** A service found in a workspace, called with a binary message. */
  @Test
  public void workspaceServiceAnswersBinary() throws Exception
  {
    // The response must come back byte for byte identical to these bytes.
    byte[] msg = { 0x0a, 0x02, 'h', 'i' };
    HttpURLConnection c = post(_public, "/echo", "application/octet-stream", msg);
    assertEquals(200, c.getResponseCode());
    assertEquals("application/octet-stream", c.getContentType());
    assertArrayEquals(msg, read(c.getInputStream()));
  }

  /** Request JSON is parsed strictly (an unknown field is refused) unless the service says loose. */
  @Test
  public void unknownJsonFieldRefusedUnlessLoose() throws Exception
  {
    // "colour" is not a field of echo.Msg: the strict /echo answers 400, while /loose drops the
    // field and answers with only the text.
    byte[] json = "{\"text\":\"hi\",\"colour\":{\"x\":[1]}}".getBytes(StandardCharsets.UTF_8);
    HttpURLConnection c = post(_public, "/echo", "application/json", json);
    assertEquals(400, c.getResponseCode());
    assertTrue(error(c).contains("Unknown field"));
    c = post(_public, "/loose", "application/json", json);
    assertEquals(200, c.getResponseCode());
    assertEquals("{\"text\":\"hi\"}", new String(read(c.getInputStream()), StandardCharsets.UTF_8));
  }

  /** A service of a static workspace of the config; its handler brings the protocol. */
  @Test
  public void staticWorkspaceServiceAnswers() throws Exception
  {
    // The list-workspaces handler answers with the database's workspaces, which include "demo".
    HttpURLConnection c = post(_public, "/workspaces", "application/json", "{}".getBytes());
    assertEquals(200, c.getResponseCode());
    assertTrue(new String(read(c.getInputStream()), StandardCharsets.UTF_8)
        .contains("\"demo\""));
  }

  /** Skipped at start; an explicit scan request of it is a usage error. */
  @Test
  public void workspaceWithoutServices() throws Exception
  {
    // Depends on the start-up log that the reader thread collects; asking the admin endpoint to
    // start that workspace explicitly then yields 400.
    assertTrue(_log.toString().contains("Workspace 'nosvc' does not support services"));
    HttpURLConnection c = admin("{\"start\": {\"request\": [{\"workspace\": \"nosvc\"}]}}");
    assertEquals(400, c.getResponseCode());
    assertTrue(error(c).contains("Workspace does not support services: nosvc"));
  }

  /** Version 1 fails the whole rescan (500), and the services already served stay. */
  @Test
  public void workspaceOfVersion1() throws Exception
  {
    // Loaded after start-up, so only the admin rescan sees it; its failure must leave /old
    // unserved (404) while /echo still answers.
    _db.load("old", folder("old", "version.txt", "1", "old.service.txt", "prefix: \"/old\""));
    HttpURLConnection c = admin("{\"start\": {\"workspace\": [\"old\"]}}");
    assertEquals(500, c.getResponseCode());
    assertTrue(error(c).contains("Version 1 protocols are not supported anymore"));
    assertEquals(404, post(_public, "/old", "application/json", "{}".getBytes())
        .getResponseCode());
    assertEquals(200, post(_public, "/echo", "application/json", "{}".getBytes())
        .getResponseCode());
  }

  /** Two workspaces serving the same prefix and method: both sides are dropped. */
  @Test
  public void conflictingServices() throws Exception
  {
    // Both /same definitions are dropped, so the prefix answers 404 and does not appear in the
    // admin list, while the /echo service still does.
    assertEquals(404, post(_public, "/same", "application/json", "{}".getBytes())
        .getResponseCode());
    HttpURLConnection c = admin("{\"list\": {}}");
    assertEquals(200, c.getResponseCode());
    String list = new String(read(c.getInputStream()), StandardCharsets.UTF_8);
    assertTrue(list, list.contains("/echo"));
    assertFalse(list, list.contains("/same"));
    assertTrue(_log.toString().contains("Service not loaded due to conflict"));
  }

  /**
   * Every admin command is a JSON body posted to /lb-web/admin on the internal port.
   */
  private static HttpURLConnection admin(String json) throws IOException
  {
    return post(_internal, "/lb-web/admin", "application/json",
        json.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Content-Type and Accept get the same value, so the answer comes back in the request's format;
   * writing the body sends the request, and callers read status and body from the returned
   * connection.
   */
  private static HttpURLConnection post(int port, String path, String type, byte[] body)
      throws IOException
  {
    HttpURLConnection c =
        (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
    c.setRequestMethod("POST");
    c.setRequestProperty("Content-Type", type);
    c.setRequestProperty("Accept", type);
    c.setDoOutput(true);
    try (OutputStream out = c.getOutputStream())
    {
      out.write(body);
    }
    return c;
  }

  /**
   * getErrorStream holds the body only for an error status; for a successful status it returns
   * null and read would fail, so use this only after a 4xx or 5xx.
   */
  private static String error(HttpURLConnection c) throws IOException
  {
    return new String(read(c.getErrorStream()), StandardCharsets.UTF_8);
  }

  /**
   * Reads until read returns -1 at end of stream (with a non-empty buffer it blocks rather than
   * return 0), then closes the stream.
   */
  private static byte[] read(InputStream in) throws IOException
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[4096];
    for (int n; (n = in.read(buf)) > 0;)
      out.write(buf, 0, n);
    in.close();
    return out.toByteArray();
  }

  /**
   * The varargs are name/content pairs: folder("clash1", "same.service.txt", "prefix: ...") writes
   * _dir/ws-clash1/same.service.txt; an odd count throws ArrayIndexOutOfBoundsException.
   */
  private static File folder(String name, String... files) throws IOException
  {
    File dir = new File(_dir, "ws-" + name);
    for (int i = 0; i < files.length; i += 2)
      write(new File(dir, files[i]), files[i + 1]);
    return dir;
  }

  /**
   * Creates missing parent directories and replaces any existing file.
   */
  private static void write(File f, String text) throws IOException
  {
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Binding port 0 makes the OS pick a free port, which is returned after the socket is closed.
   */
  private static int freePort() throws IOException
  {
    try (ServerSocket s = new ServerSocket(0))
    {
      return s.getLocalPort();
    }
  }
}
