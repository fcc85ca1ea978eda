/*
 * Exercises the client's call, batch, import, export and transaction commands against a running
 * web server. Class setup writes service, descriptor and delimited-file definitions into two
 * folders, loads them as the "demo" and "tdx" workspaces into a DbServer, points an
 * lb-server.config at that server's ports, then starts the web server's Main in a child JVM and
 * waits for its ready marker. Tests run the client through MainTest.client or call
 * TransactionExecutor directly, all against the shared base URL. stop destroys the server process
 * before closing the database.
 */
package com.dalbelix.bloxweb.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.protobuf.TextFormat;
import com.dalbelix.bloxweb.batch.Batch;
import com.dalbelix.stubs.db.Database;
import com.dalbelix.stubs.db.DbServer;
import com.dalbelix.web.Txn;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * call and batch through lb-web-client against the web server (its own JVM) over the database
 * stand-in holding the README's echo service, all on free ports.
 */
public class MainServerTest
{
  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();

  private static DbServer db;
  private static Process server;
  /**
   * Set in start to base + "/echo".
   */
  private static String echo;
  private static String base;

  /**
   * Paths are relative to the temporary root, and missing parent folders are made, so names such
   * as "ws/echo.service.txt" work; an existing file is overwritten.
   */
  private static File write(String name, String text) throws Exception
  {
    File f = new File(tmp.getRoot(), name);
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    return f;
  }

  /**
   * The socket is closed before returning, so the port is free at that moment but not held for the
   * caller.
   */
  private static int freePort() throws Exception
  {
    try (ServerSocket s = new ServerSocket(0))
    {
      return s.getLocalPort();
    }
  }

  @BeforeClass
  public static void start() throws Exception
  {
    // The echo service maps /echo to block echo:run, using echo.Msg for both request and response.
    write("ws/echo.service.txt", "prefix: '/echo' request_protocol: 'echo' request_message: 'echo.Msg'"
        + " response_protocol: 'echo' response_message: 'echo.Msg' block_name: 'echo:run'");
    // The descriptor defines the single message echo.Msg, with one optional string field "text"
    // numbered 1.
    write("ws/echo.desc.txt", "file { name: 'echo.proto' package: 'echo' message_type { name: 'Msg'"
        + " field { name: 'text' number: 1 label: LABEL_OPTIONAL type: TYPE_STRING } } }");
    // Binds a '|'-delimited file with NAME and PASSWORD columns to the "password" predicate, keyed
    // by NAME.
    write("tdx/people.binding.txt", "name: 'people' file { name: 'people' delimiter: '|'"
        + " column { header: 'NAME' format { id: 'STRING' } } column { header: 'PASSWORD'"
        + " format { id: 'STRING' } } } predicate { predicate_name: 'password'"
        + " column { header: 'NAME' } column { header: 'PASSWORD' } }");
    write("tdx/password.predicate.txt", "qualified_name: 'password' key_argument: 'string'"
        + " value_argument: 'string' derivation_type: EXTENSIONAL");
    for (String m : new String[] { "POST", "PUT", "GET" })
      write("tdx/people-" + m + ".service.txt", "prefix: '/people' http_method: '" + m + "'"
          + " handler: 'delimited-file' file_binding: 'people'");
    for (String m : new String[] { "POST", "PUT", "GET" })
      write("tdx/txn-" + m + ".service.txt", "prefix: '/txn/*' http_method: '" + m + "'"
          + " handler: 'delim-txn'");
    db = new DbServer(new Database(null), 0, 0);
    // The folders are loaded only after every definition above has been written into them.
    db.load("demo", new File(tmp.getRoot(), "ws"));
    db.load("tdx", new File(tmp.getRoot(), "tdx"));
    // The file lands under home/config, the folder DALBELIX_HOME names for the child.
    write("home/config/lb-server.config",
        "[server]\nport = " + db.getPort() + "\nadminPort = " + db.getAdminPort() + "\n");
    // Only the public port is kept for base; the internal one just has to be free.
    int port = freePort();
    File config = write("server.config", "[tcp:public]\nport = " + port
        + "\n[tcp:internal]\nport = " + freePort() + "\n");
    base = "http://localhost:" + port;
    echo = base + "/echo";

    ProcessBuilder pb = new ProcessBuilder(
        new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-cp", System.getProperty("java.class.path"), "com.dalbelix.bloxweb.Main", config.getPath());
    pb.environment().put("LB_WEBSERVER_HOME", new File("").getAbsolutePath());
    pb.environment().put("DALBELIX_HOME", new File(tmp.getRoot(), "home").getPath());
    pb.environment().put("LB_DEPLOYMENT_HOME", tmp.getRoot().getPath());
    pb.environment().put("HOME", tmp.getRoot().getPath());
    File log = new File(tmp.getRoot(), "server.log");
    server = pb.redirectErrorStream(true).redirectOutput(log).start();
    // Polls at most 600 times 100 ms, about a minute. The log is read before the liveness check,
    // so a marker written just before exit still counts as a start.
    for (int i = 0; i < 600; i++)
    {
      if (new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8)
          .contains("LB_WEB_INIT_COMPLETE"))
        return;
      assertTrue("server exited", server.isAlive());
      Thread.sleep(100);
    }
    throw new AssertionError("server did not start");
  }

  @AfterClass
  public static void stop() throws Exception
  {
    if (server != null)
    {
      // waitFor after destroy makes sure the server process is gone before the database it uses is
      // closed.
      server.destroy();
      server.waitFor();
    }
    if (db != null)
      db.close();
  }

  @Test
  public void callJsonAndProtobuf() throws Exception
  {
    File in = write("in.json", "{\"text\":\"hi\"}");
    // JSON in, JSON out: stdout must hold the same message text that was sent.
    MainTest.Run r = MainTest.client(tmp, "call", "-i", in.getPath(), echo);
    assertEquals(r.err, 0, r.code);
    assertEquals("{\"text\":\"hi\"}", r.out.trim());

    byte[] msg = { 0x0a, 0x02, 'h', 'o' };
    // Writing empty text first creates the file; the raw protobuf bytes then replace its content.
    File bin = write("in.bin", "");
    Files.write(bin.toPath(), msg);
    File out = new File(tmp.getRoot(), "out.bin");
    // With -p the input is sent as binary protobuf, and the output file must hold exactly the same
    // bytes.
    r = MainTest.client(tmp, "call", "-p", "-i", bin.getPath(), "-o", out.getPath(), echo);
    assertEquals(r.err, 0, r.code);
    assertArrayEquals(msg, Files.readAllBytes(out.toPath()));
  }

  @Test
  public void batchPrintsEachStatementsStatus() throws Exception
  {
    File out = new File(tmp.getRoot(), "call.out");
    // A seq of three: an echo, a parallel of an exec_stm and a call_proto, and a try_catch whose
    // try fails. In the result, seq.getStm(1) is the parallel, its getStm(1) the call_proto, and
    // seq.getStm(2) the try_catch.
    File spec = write("spec.txt", "stm { seq {"
        + " stm { simple { echo { text: 'start' } } }"
        + " stm { parallel {"
        + "   stm { simple { exec_stm { command: 'true' } } }"
        + "   stm { simple { call_proto { service: '" + echo + "' input { text: '{\"text\":\"b\"}' }"
        + "     output_file: '" + out + "' } } } } }"
        + " stm { try_catch { try { simple { fail { text: 'planned' } } }"
        + "   catch { simple { echo { text: 'caught' } } } } } } }");
    MainTest.Run r = MainTest.client(tmp, "batch", "-i", spec.getPath());
    assertEquals(r.err, 0, r.code);

    Batch.Spec.Builder result = Batch.Spec.newBuilder();
    // The client prints the spec back in text format with each status filled in, so parsing stdout
    // yields the result tree.
    TextFormat.merge(r.out, result);
    Batch.StmSeq seq = result.getStm().getSeq();
    assertEquals(Batch.Status.SUCCESS, result.getStm().getStatus());
    assertEquals(Batch.Status.SUCCESS, seq.getStm(1).getParallel().getStm(1).getStatus());
    // The try part is ERROR, but the whole try_catch is SUCCESS because its catch ran.
    assertEquals(Batch.Status.ERROR, seq.getStm(2).getTryCatch().getTry().getStatus());
    assertEquals(Batch.Status.SUCCESS, seq.getStm(2).getStatus());
    assertEquals("{\"text\":\"b\"}", new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
  }

  @Test
  public void delimitedFilesImportExportAndTransaction() throws Exception
  {
    File csv = write("people.csv", "NAME|PASSWORD\nann|secret\n");
    MainTest.Run r = MainTest.client(tmp, "import", "-i", csv.getPath(), base + "/people");
    assertEquals(r.err, 0, r.code);
    r = MainTest.client(tmp, "import-credentials", "-f", "-i", csv.getPath(), base + "/people");
    assertEquals(r.err, 0, r.code);
    File out = new File(tmp.getRoot(), "export.csv");
    r = MainTest.client(tmp, "export", "-n", "-o", out.getPath(), base + "/people");
    assertEquals(r.err, 0, r.code);
    assertTrue(out.isFile());

    // Both parts import the same file through /people inside one transaction on /txn; the result
    // must carry a transaction id.
    File spec = write("txn.txt", "stm { transaction { service: '" + base + "/txn'"
        + " stm { simple { import_delim { service: '" + base + "/people' data_file: '" + csv + "' } } }"
        + " stm { simple { import_delim { service: '" + base + "/people' data_file: '" + csv + "' } } }"
        + " } }");
    r = MainTest.client(tmp, "batch", "-i", spec.getPath());
    assertEquals(r.err, 0, r.code);
    Batch.Spec.Builder result = Batch.Spec.newBuilder();
    TextFormat.merge(r.out, result);
    assertEquals(Batch.Status.SUCCESS, result.getStm().getStatus());
    assertTrue(result.getStm().getTransaction().hasTransactionId());
  }

  @Test
  public void aTransactionPartThatCannotStartFailsTheTransaction() throws Exception
  {
    // The only part reads its content from a file that is never written, so it cannot start.
    Txn.TransactionRequest request = Txn.TransactionRequest.newBuilder()
        .setTransport(base).setService("/txn")
        .addPart(Txn.PartRequest.newBuilder().setService("/people")
            .setMethod(Txn.PartRequest.HttpMethod.POST).setContentType("text/csv")
            .setContentTransfer(Txn.PartRequest.ContentTransfer.FILE)
            .setContent(new File(tmp.getRoot(), "no-such.csv").getPath()))
        .build();
    try
    {
      // The failure comes through the future as an ExecutionException; the 60-second bound turns a
      // hang into a TimeoutException, which also fails the test.
      new TransactionExecutor().execute(request).get(60, TimeUnit.SECONDS);
      fail("the transaction answered without its part");
    }
    catch (ExecutionException expected)
    {
    }
  }

  @Test
  public void asyncTransactionPartsAreAnsweredAsTheirOwnRequestsAsk() throws Exception
  {
    // The server lists the parts' status in no set order; only the parts that ask for their
    // error records (tdx_return_errors=true) download them, which answers 200 instead of 201.
    File csv = write("people2.csv", "NAME|PASSWORD\nann|secret\n");
    Txn.TransactionRequest.Builder request = Txn.TransactionRequest.newBuilder()
        .setTransport(base).setService("/txn").setAsync(true).setQuery(true).setPoll(100);
    // Even i sends tdx_return_errors=true, odd i sends false, giving four parts of each kind.
    for (int i = 0; i < 8; i++)
      request.addPart(Txn.PartRequest.newBuilder().setService("/people")
          .setMethod(Txn.PartRequest.HttpMethod.POST).setContentType("text/csv")
          .setContentTransfer(Txn.PartRequest.ContentTransfer.FILE).setContent(csv.getPath())
          .addParam(Txn.Param.newBuilder().setKey("tdx_return_errors").setValue("" + (i % 2 == 0)))
          .setResponseContentType("text/csv")
          .setResponseContentTransfer(Txn.PartRequest.ContentTransfer.INLINE));
    Txn.TransactionResponse response =
        new TransactionExecutor().execute(request.build()).get(60, TimeUnit.SECONDS);
    // Responses are read by index, so part i must answer in the request's order even though the
    // server's status list has none; part 0 (true) expects 200, part 1 (false) 201.
    for (int i = 0; i < 8; i++)
      assertEquals("part " + i, i % 2 == 0 ? 200 : 201, response.getResponse(i).getHttpStatus());
  }
}
