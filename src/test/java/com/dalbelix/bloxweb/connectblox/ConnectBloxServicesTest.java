// The passthrough services over HTTP: a web server (its own process, since the database ports
// come from $LB_DEPLOYMENT_HOME/config/lb-server.config) serves the services of a workspace
// folder loaded into the database stand-in, which runs here on free ports.
package com.dalbelix.bloxweb.connectblox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalbelix.connect.BloxCommand;
import com.dalbelix.connect.ConnectBlox;
import com.dalbelix.stubs.db.Database;
import com.dalbelix.stubs.db.DbServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * One class setup serves all tests, which share a single database and web server process; each
 * test uses its own workspace names (ws-new, ws-copy, ws-b, ws-r), so they do not collide whatever
 * order they run in.
 */
public class ConnectBloxServicesTest
{
  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Prefix of the request and response message names; service m is bound to P + m + "Request" and,
   * apart from remove-block, P + m + "Response".
   */
  private static final String P = "com.dalbelix.bloxweb.connectblox.bloxweb_connectblox.";
  /**
   * Each entry is "handler:MessageStem"; the handler name is also the file name and the path under
   * /cb/.
   */
  private static final String[] SERVICES = { "list-workspaces:ListWorkspaces",
      "create-workspace:CreateWorkspace", "delete-workspace:DeleteWorkspace",
      "import-workspace:ImportWorkspace", "export-workspace:ExportWorkspace",
      "add-block:AddBlock", "remove-block:RemoveBlock", "exec:Exec", "exec-inactive:ExecInactive",
      "predicate-info:PredicateInfo", "list-predicates:ListPredicates",
      "create-branch:CreateBranch", "close-branch:CloseBranch",
      "get-branch-names:GetBranchNames", "replace-default-branch:ReplaceDefaultBranch" };

  private static DbServer db;
  private static Process web;
  private static int port;

  @BeforeClass
  public static void start() throws Exception
  {
    File ws = tmp.newFolder("ws");
    // The descriptor bytes come from ExecHandler's request protocol, saved under the protocol name
    // "bloxweb_connectblox" that every service file names.
    Files.write(new File(ws, "bloxweb_connectblox.desc").toPath(),
        new ExecHandler().getRequestProtocolDescriptor().toByteArray());
    for (String s : SERVICES)
    {
      String h = s.split(":")[0], m = s.split(":")[1];
      // remove-block answers with the BloxCommand RemoveBlockResponse instead of a P-prefixed
      // message, and the tests expect "200 {}" from it.
      String response = h.equals("remove-block")
          ? "com.dalbelix.connect.blox_command.RemoveBlockResponse" : P + m + "Response";
      // aWorkspaceOutsideTheServicePatternIsForbidden expects "x-ws-src" to be refused although it
      // contains "ws-src", so "ws-.*" has to match a whole workspace name, not part of one.
      write(new File(ws, h + ".service.txt"), "prefix: \"/cb/" + h + "\" handler: \"" + h
          + "\" request_protocol: \"bloxweb_connectblox\" request_message: \"" + P + m
          + "Request\" response_protocol: \"bloxweb_connectblox\" response_message: \""
          + response + "\" parameter { key: \"workspaces\" value: \"ws-.*\" }");
    }
    File src = tmp.newFolder("src");
    // Block b declares n, and n.relation.txt fills it with 1 and 2; the export/import test reads
    // both back from the copy.
    write(new File(src, "b.logic"), "n(x) -> int(x).");
    write(new File(src, "n.relation.txt"),
        "name: \"n\" column { int64_column { values: 1 values: 2 } }");

    db = new DbServer(new Database(null), 0, 0);
    db.load("cb", ws);
    // "ws-src" matches the services' workspace pattern; "cb" holds only the service definitions.
    db.load("ws-src", src);

    File home = tmp.newFolder("home");
    new File(home, "config").mkdir();
    write(new File(home, "config/lb-server.config"),
        "[server]\nport = " + db.getPort() + "\nadminPort = " + db.getAdminPort() + "\n");
    port = freePort();
    File config = new File(home, "web.config");
    write(config, "[tcp:public]\nport = " + port + "\n[tcp:internal]\nport = " + freePort() + "\n");
    File log = new File(home, "web.log");
    ProcessBuilder pb = new ProcessBuilder(
        new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
        System.getProperty("java.class.path"), "com.dalbelix.bloxweb.Main", config.getPath())
        .redirectErrorStream(true).redirectOutput(log);
    pb.environment().put("LB_WEBSERVER_HOME", new File("").getAbsolutePath());
    pb.environment().put("LB_DEPLOYMENT_HOME", home.getPath());
    pb.environment().put("HOME", home.getPath());
    web = pb.start();
    // Polls at most 600 times 100 ms, about a minute, and stops early if the server dies.
    for (int i = 0; i < 600 && web.isAlive(); i++)
    {
      if (new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8)
          .contains("LB_WEB_INIT_COMPLETE"))
        return;
      Thread.sleep(100);
    }
    // The whole server log goes into the message so a failed start shows its cause.
    throw new IllegalStateException("web server did not start:\n"
        + new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8));
  }

  @AfterClass
  public static void stop() throws Exception
  {
    if (web != null)
    {
      // waitFor after destroy makes sure the server is gone before the database it talks to is
      // closed.
      web.destroy();
      web.waitFor();
    }
    if (db != null)
      db.close();
  }

  @Test
  public void workspacesAreCreatedListedExportedImportedAndDeleted() throws Exception
  {
    assertEquals("200 {\"response\":{}}",
        post("create-workspace", "{\"create_workspace\":{\"name\":\"ws-new\"}}"));
    // Checking for the name in quotes keeps a longer name such as "ws-newer" from passing as a
    // match.
    assertTrue(post("list-workspaces", "{}").contains("\"ws-new\""));
    assertEquals("200 {\"response\":{}}",
        post("delete-workspace", "{\"delete_workspace\":{\"name\":\"ws-new\"}}"));
    assertFalse(post("list-workspaces", "{}").contains("\"ws-new\""));

    String dir = new File(tmp.getRoot(), "export").getPath();
    assertEquals("200 {\"response\":{}}", post("export-workspace",
        "{\"export_workspace\":{\"name\":\"ws-src\",\"dest_filepath\":\"" + dir + "\"}}"));
    // The import answer echoes the new workspace name.
    assertEquals("200 {\"response\":{\"name\":\"ws-copy\"}}", post("import-workspace",
        "{\"import_workspace\":{\"name\":\"ws-copy\",\"src_filepath\":\"" + dir + "\"}}"));
    assertTrue(blocks("ws-copy").endsWith("\nb\n"));
    assertEquals(blocks("ws-src"), blocks("ws-copy"));
    // Queries predicate n straight through the database, not over HTTP, to prove the imported copy
    // holds the data: column 0 prints as "[1, 2]".
    assertEquals("[1, 2]", db.getDatabase().handle(ConnectBlox.Request.newBuilder()
        .setTransaction(ConnectBlox.Transaction.newBuilder().setWorkspace("ws-copy")
            .addCommand(BloxCommand.Command.newBuilder().setQueryPredicate(
                BloxCommand.QueryPredicate.newBuilder()
                    .setPredicate(CommandBloxUtil.predicateName("n"))))).build())
        .getTransaction().getCommand(0).getQueryPredicate().getRelation().getColumn(0)
        .getInt64Column().getValuesList().toString());
  }

  private static String blocks(String workspace)
  {
    // Returns the text of a summary script listing the workspace's blocks, which the export/import
    // test compares between source and copy.
    return db.getDatabase().handle(ConnectBlox.Request.newBuilder()
        .setExecuteBatchScript(ConnectBlox.ExecuteBatchScript.newBuilder().setWorkspace(workspace)
            .setScript("summary --lifetime database --kind BLOCKS")).build())
        .getExecuteBatchScript().getOutput();
  }

  @Test
  public void blocksDeclarePredicatesAndRunUntilRemoved() throws Exception
  {
    post("create-workspace", "{\"create_workspace\":{\"name\":\"ws-b\"}}");
    // JSON carries the logic as base64, as the bytes field expects; it declares entity p with
    // reference mode p_id and function f from p to int.
    String logic = Base64.getEncoder().encodeToString(
        "p(x), p_id(x:s) -> string(s).\nf[x] = v -> p(x), int(v).".getBytes(StandardCharsets.UTF_8));
    assertEquals("200 {\"response\":{}}", post("add-block", "{\"workspace_name\":\"ws-b\","
        + "\"add_block\":{\"block_name\":\"b1\",\"logic\":\"" + logic + "\"}}"));
    // Block q is added inactive with no logic, so exec-inactive can run it by name below.
    assertEquals("200 {\"response\":{}}", post("add-block", "{\"workspace_name\":\"ws-b\","
        + "\"add_block\":{\"block_name\":\"q\",\"active\":false}}"));
    String info = post("predicate-info",
        "{\"workspace_name\":\"ws-b\",\"qualified_name\":\"p_id\"}");
    assertTrue(info, info.contains("\"key_argument\":[\"p\"],\"value_argument\":[\"string\"]"));
    String list = post("list-predicates", "{\"workspace_name\":\"ws-b\"}");
    assertTrue(list, list.contains("\"qualified_name\":\"f\",\"display_name\":\"f\","
        + "\"key_argument\":[\"p\"],\"value_argument\":[\"int\"]"));
    assertTrue(list, list.contains("\"ref_mode_name\":\"p_id\",\"is_entity\":true"));

    assertEquals("200 {\"response\":{}}", post("exec", "{\"workspace_name\":\"ws-b\","
        + "\"execute\":{\"logic\":\"" + logic + "\"}}"));
    // Naming q in the block list returns one empty entry for it; asking for a block that does not
    // exist gives 400.
    assertEquals("200 {\"response\":{},\"block\":[{}]}", post("exec-inactive",
        "{\"workspace_name\":\"ws-b\",\"exec_inactive\":{\"block_name\":\"q\"},"
            + "\"block\":[{\"block_name\":\"q\"}]}"));
    assertTrue(post("exec-inactive", "{\"workspace_name\":\"ws-b\","
        + "\"exec_inactive\":{\"block_name\":\"none\"}}").startsWith("400 "));

    // Removing b1 takes p_id with it, so predicate-info now answers 500 with a ConnectBlox error.
    assertEquals("200 {}", post("remove-block",
        "{\"workspace_name\":\"ws-b\",\"remove_block\":{\"block_name\":[\"b1\"]}}"));
    assertEquals("500 {\"error\":\"Could not find predicate p_id\","
        + "\"error_code\":\"CONNECTBLOX_ERROR\"}", post("predicate-info",
            "{\"workspace_name\":\"ws-b\",\"qualified_name\":\"p_id\"}"));
  }

  @Test
  public void branchesAreListedAfterCreateAndGoneAfterClose() throws Exception
  {
    post("create-workspace", "{\"create_workspace\":{\"name\":\"ws-r\"}}");
    // Branch "old" is taken before block n is added, so when "old" replaces the default branch
    // below, list-predicates finds no predicates and answers "200 {}".
    assertEquals("200 {\"response\":{}}", post("create-branch",
        "{\"request\":{\"workspace\":\"ws-r\",\"branch\":\"old\"}}"));
    assertEquals("200 {\"response\":{\"names\":[\"master\",\"old\"]}}",
        post("get-branch-names", "{\"request\":{\"workspace\":\"ws-r\"}}"));
    post("add-block", "{\"workspace_name\":\"ws-r\",\"add_block\":{\"block_name\":\"n\","
        + "\"logic\":\"" + Base64.getEncoder().encodeToString("n(x) -> int(x).".getBytes()) + "\"}}");
    assertEquals("200 {\"response\":{}}", post("replace-default-branch",
        "{\"request\":{\"workspace\":\"ws-r\",\"older_branch\":\"old\"}}"));
    assertEquals("200 {}", post("list-predicates", "{\"workspace_name\":\"ws-r\"}"));
    assertEquals("200 {\"response\":{}}", post("close-branch",
        "{\"request\":{\"workspace\":\"ws-r\",\"branch\":\"old\"}}"));
    assertEquals("200 {\"response\":{\"names\":[\"master\"]}}",
        post("get-branch-names", "{\"request\":{\"workspace\":\"ws-r\"}}"));
  }

  @Test
  public void aWorkspaceOutsideTheServicePatternIsForbidden() throws Exception
  {
    // A name outside the pattern is refused with 403 whichever field carries it: workspace_name,
    // request.workspace or delete_workspace.name; a request without any workspace is answered 200.
    assertTrue(post("list-predicates", "{\"workspace_name\":\"x-ws-src\"}").startsWith("403 "));
    assertTrue(post("replace-default-branch",
        "{\"request\":{\"workspace\":\"x-ws-src\",\"older_branch\":\"old\"}}").startsWith("403 "));
    assertTrue(post("delete-workspace", "{\"delete_workspace\":{\"name\":\"x-ws-src\"}}")
        .startsWith("403 "));
    assertTrue(post("list-predicates", "{\"workspace_name\":\"ws-src\"}").startsWith("200 "));
    assertTrue(post("list-predicates", "{}").startsWith("200 "));
  }

  private static String post(String service, String json) throws Exception
  {
    // Returns the status, one space and the body, e.g. "200 {}", so a test can compare both at
    // once.
    HttpURLConnection c = (HttpURLConnection) new URL(
        "http://localhost:" + port + "/cb/" + service).openConnection();
    c.setRequestMethod("POST");
    c.setRequestProperty("Content-Type", "application/json");
    c.setDoOutput(true);
    try (OutputStream out = c.getOutputStream())
    {
      out.write(json.getBytes(StandardCharsets.UTF_8));
    }
    int status = c.getResponseCode();
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    // Status 400 and above is read from the error stream, which can be null; try-with-resources
    // accepts a null resource, and the loop checks for it.
    try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream())
    {
      byte[] buf = new byte[4096];
      // read returns -1 at end of stream, which ends the loop.
      for (int n; in != null && (n = in.read(buf)) > 0;)
        body.write(buf, 0, n);
    }
    return status + " " + body.toString("UTF-8");
  }

  private static void write(File f, String text) throws Exception
  {
    Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
  }

  private static int freePort() throws Exception
  {
    // The socket is closed before returning, so the port is free at that moment but not held.
    try (ServerSocket s = new ServerSocket(0))
    {
      return s.getLocalPort();
    }
  }
}
