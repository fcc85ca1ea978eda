// A user's test on PrototypeTestCase: the README's echo workspace is the prototype in the database
// stand-in (free ports, in lb-server.config under $DALBELIX_HOME, which the pom sets for tests),
// the web server runs as its own process without a start-up scan. The shared admin client posts to
// localhost:55183 by default; the test hands the class's field one for the server's free internal
// port, as AdminClient's constructor allows. Each test gets a branch of the prototype whose services
// the admin client starts, and the branch is closed after; the helpers import a copy from the
// prototype's path under a unique name and delete it.
package com.dalbelix.bloxweb.junit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalbelix.bloxweb.client.AdminClient;
import com.dalbelix.bloxweb.client.ClientConfigUtils;
import com.dalbelix.bloxweb.client.ServiceConnector;
import com.dalbelix.connect.ConnectBlox;
import com.dalbelix.stubs.db.Database;
import com.dalbelix.stubs.db.DbServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Scanner;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PrototypeTestCaseTest extends PrototypeTestCase
{
  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();

  private static DbServer db;
  private static Process server;
  private static File serverConfig;
  private static int publicPort;

  @BeforeClass
  public static void start() throws Exception
  {
    write(new File(tmp.getRoot(), "ws/echo.service.txt"), "prefix: \"/echo\""
        + " request_protocol: \"echo\" request_message: \"echo.Msg\" response_protocol: \"echo\""
        + " response_message: \"echo.Msg\" block_name: \"echo:run\"");
    write(new File(tmp.getRoot(), "ws/echo.desc.txt"), "file { name: \"echo.proto\""
        + " package: \"echo\" message_type { name: \"Msg\" field { name: \"text\" number: 1"
        + " label: LABEL_OPTIONAL type: TYPE_STRING } } }");
    db = new DbServer(new Database(null), 0, 0);
    db.load("demo", new File(tmp.getRoot(), "ws"));
    String home = System.getenv("DALBELIX_HOME");
    assertNotNull("DALBELIX_HOME is set by the pom's surefire settings", home);
    serverConfig = new File(home, "config/lb-server.config");
    write(serverConfig, "[server]\nport = " + db.getPort() + "\nadminPort = " + db.getAdminPort() + "\n");

    publicPort = freePort();
    int internalPort = freePort();
    File config = new File(tmp.getRoot(), "server.config");
    write(config, "scan_workspaces_on_startup = false\n[tcp:public]\nport = " + publicPort
        + "\n[tcp:internal]\nport = " + internalPort + "\n");
    ProcessBuilder pb = new ProcessBuilder(
        new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
        System.getProperty("java.class.path"), "com.dalbelix.bloxweb.Main", config.getPath());
    pb.environment().put("LB_WEBSERVER_HOME", new File("").getAbsolutePath());
    pb.environment().put("LB_DEPLOYMENT_HOME", tmp.getRoot().getPath());
    pb.environment().put("HOME", tmp.getRoot().getPath());
    File log = new File(tmp.getRoot(), "server.log");
    server = pb.redirectErrorStream(true).redirectOutput(log).start();
    for (int i = 0; !new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8)
        .contains("LB_WEB_INIT_COMPLETE"); i++)
    {
      assertTrue("server exited", server.isAlive());
      assertTrue("server did not start", i < 600);
      Thread.sleep(100);
    }

    _adminClient = new AdminClient(ServiceConnector.create()
        .setTransport(ClientConfigUtils.getTCPTransport())
        .setURI("http://localhost:" + internalPort + "/lb-web/admin")
        .setGZIP(false)
        .createProtobufClient());
  }

  @AfterClass
  public static void stop() throws Exception
  {
    if (server != null)
    {
      server.destroy();
      server.waitFor();
    }
    if (db != null)
      db.close();
    if (serverConfig != null)
      serverConfig.delete();
  }

  @Override
  protected String getPrototype()
  {
    return "demo";
  }

  @Before
  public void setUp() throws Exception
  {
    setUpPrototype();
  }

  @After
  public void tearDown()
  {
    tearDownPrototype();
  }

  @Test
  public void branchServesThePrototypesServiceAndIsClosedAfter() throws Exception
  {
    assertEquals("{\"text\":\"hi\"}", echo());
    String branch = _branch;
    assertTrue(branchNames().contains(branch));
    tearDownPrototype();
    assertNull(_workspace);
    assertFalse(branchNames().contains(branch));
  }

  /** The helpers: a copy imported from the prototype's path under a unique name. */
  @Test
  public void importedCopyServesAndIsDeleted() throws Exception
  {
    String copy = importWorkspace(getPrototype(), getFilePath(getPrototype()), true);
    assertTrue(copy, copy.startsWith(getPrototype()) && !copy.equals(getPrototype()));
    _adminClient.setSingleWorkspace(copy);
    assertEquals("{\"text\":\"hi\"}", echo());
    deleteWorkspace(copy);
    try
    {
      getFilePath(copy);
      fail("the copy is still there");
    }
    catch (IOException e)
    {
      assertTrue(e.getMessage(), e.getMessage().contains("does not exist"));
    }
  }

  private static String echo() throws Exception
  {
    HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + publicPort + "/echo")
        .openConnection();
    c.setRequestMethod("POST");
    c.setRequestProperty("Content-Type", "application/json");
    c.setDoOutput(true);
    try (OutputStream out = c.getOutputStream())
    {
      out.write("{\"text\":\"hi\"}".getBytes(StandardCharsets.UTF_8));
    }
    assertEquals(200, c.getResponseCode());
    try (InputStream in = c.getInputStream())
    {
      return new Scanner(in, "UTF-8").useDelimiter("\\A").next().trim();
    }
  }

  private java.util.List<String> branchNames() throws Exception
  {
    return call(ConnectBlox.Request.newBuilder().setGetBranchNames(
        ConnectBlox.GetBranchNames.newBuilder().setWorkspace(getPrototype())).build())
        .getGetBranchNames().getNamesList();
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
