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

import com.dalbelix.bloxweb.authentication.WebServerProcess;
import com.dalbelix.bloxweb.client.AdminClient;
import com.dalbelix.bloxweb.client.ClientConfigUtils;
import com.dalbelix.bloxweb.client.ServiceConnector;
import com.dalbelix.connect.ConnectBlox;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;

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

  private static WebServerProcess server;
  private static File serverConfig;

  @BeforeClass
  public static void start() throws Exception
  {
    File ws = tmp.newFolder("demo");
    WebServerProcess.write(new File(ws, "echo.service.txt"), "prefix: \"/echo\""
        + " request_protocol: \"echo\" request_message: \"echo.Msg\" response_protocol: \"echo\""
        + " response_message: \"echo.Msg\" block_name: \"echo:run\"");
    WebServerProcess.write(new File(ws, "echo.desc.txt"), "file { name: \"echo.proto\""
        + " package: \"echo\" message_type { name: \"Msg\" field { name: \"text\" number: 1"
        + " label: LABEL_OPTIONAL type: TYPE_STRING } } }");
    String home = System.getenv("DALBELIX_HOME");
    assertNotNull("DALBELIX_HOME is set by the pom's surefire settings", home);
    serverConfig = new File(home, "config/lb-server.config");
    int internalPort = WebServerProcess.freePort();
    server = new WebServerProcess(new File(home), ws, "scan_workspaces_on_startup = false\n", 0,
        internalPort);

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
      server.close();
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
    HttpURLConnection c = server.send("POST", "/echo", "application/json", "{\"text\":\"hi\"}");
    assertEquals(200, c.getResponseCode());
    return WebServerProcess.body(c).trim();
  }

  private java.util.List<String> branchNames() throws Exception
  {
    return call(ConnectBlox.Request.newBuilder().setGetBranchNames(
        ConnectBlox.GetBranchNames.newBuilder().setWorkspace(getPrototype())).build())
        .getGetBranchNames().getNamesList();
  }
}
