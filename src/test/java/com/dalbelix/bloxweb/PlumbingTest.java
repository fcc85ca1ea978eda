// The server's machinery around any service, over HTTP and WebSocket: async execution, admission
// queues, fan-out, wait, broadcast, /echofile, CORS, the access log and statsd. The web server runs
// as its own process (the database ports come from $LB_DEPLOYMENT_HOME/config/lb-server.config)
// over a workspace folder loaded into the database stand-in, which runs here on free ports.
package com.dalbelix.bloxweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalbelix.stubs.db.Database;
import com.dalbelix.stubs.db.DbServer;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.eclipse.jetty.websocket.WebSocket;
import org.eclipse.jetty.websocket.WebSocketClientFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Every test uses the one server process, database, workspace and HTTP client that start() builds
 * in static fields.
 */
public class PlumbingTest
{
  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Timeout in ms of every wait service; the timing assertions rest on it: two overlapping waits
   * end near 1000 ms, two run in turn end at 2000 ms or later.
   */
  private static final int WAIT = 1000;
  private static DbServer db;
  private static Process web;
  private static int port;
  private static int securePort;
  private static File home;
  private static DatagramSocket statsd;
  /**
   * Redirects are off so that the 201 and 303 answers of async requests, and their Location
   * headers, reach the test.
   */
  private static CloseableHttpClient http;

  @BeforeClass
  public static void start() throws Exception
  {
    // Picked before the workspace is written, because the fan-out targets embed this port.
    port = freePort();
    securePort = freePort();
    File ws = tmp.newFolder("ws");
    write(ws, "names.desc.txt", "file { name: \"names.proto\" package: \"names\" message_type {"
        + " name: \"List\" field { name: \"name\" number: 1 label: LABEL_REPEATED type: TYPE_STRING } } }");
    // Shared protocol fragment, with a leading space so it can be appended to each service text.
    String names = " request_protocol: \"names\" request_message: \"names.List\""
        + " response_protocol: \"names\" response_message: \"names.List\"";
    write(ws, "names.service.txt", "prefix: \"/names\" block_name: \"names:run\"" + names);
    write(ws, "strict.service.txt", "prefix: \"/strict\" sync_mode: \"strict_sync\"" + names);
    // target calls /names on this same server; failing points at /none, where no service is
    // defined, so that call fails. /global calls target twice, so its answer joins two copies of
    // the reply.
    String target = " target { uri: \"http://localhost:" + port + "/names\" }";
    String failing = " target { uri: \"http://localhost:" + port + "/none\" }";
    write(ws, "global.service.txt", "prefix: \"/global\" handler: \"global-protobuf\"" + names
        + " handler_config { global_protobuf {" + target + target + " } }");
    write(ws, "fail.service.txt", "prefix: \"/global-fail\" handler: \"global-protobuf\"" + names
        + " handler_config { global_protobuf {" + target + failing + " } }");
    write(ws, "accept.service.txt", "prefix: \"/global-accept\" handler: \"global-protobuf\""
        + names + " handler_config { global_protobuf {" + target + failing
        + " accept_failure: true } }");
    // The wait handler answers only after the timeout given here.
    write(ws, "wait.service.txt", "prefix: \"/wait\" handler: \"wait\""
        + " parameter { key: \"timeout\" value: \"" + WAIT + "\" }");
    // Writes twelve services, /q/<queue>/<r1|r2|w1>: for example rwr1.service.txt is /q/rw/r1,
    // readonly: true, on queue rw; "none" has no admission-control section in the config.
    for (String q : new String[] { "rw", "serial", "alt", "none" })
      for (String s : new String[] { "r1", "r2", "w1" })
        write(ws, q + s + ".service.txt", "prefix: \"/q/" + q + "/" + s + "\" handler: \"wait\""
            + " readonly: " + s.startsWith("r") + " parameter { key: \"timeout\" value: \"" + WAIT
            + "\" } parameter { key: \"AdmissionQueue\" value: \"" + q + "\" }");
    write(ws, "raw.service.txt", "prefix: \"/raw/*\" handler: \"broadcast\" http_method: \"GET\""
        + " parameter { key: \"raw\" value: \"true\" }");
    write(ws, "chat.service.txt", "prefix: \"/chat/*\" handler: \"broadcast\" http_method: \"GET\"");
    write(ws, "names.cors.txt", "prefix: \"/names\" allowed_origin: \"http://*.example.org\""
        + " allowed_method: \"POST\" allowed_header: \"Content-Type\"");

    db = new DbServer(new Database(null), 0, 0);
    db.load("demo", ws);
    // Bound to the loopback port named under [statsd]; the 5 s timeout makes receive throw
    // SocketTimeoutException instead of blocking forever.
    statsd = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
    statsd.setSoTimeout(5000);

    home = tmp.newFolder("home");
    new File(home, "access").mkdir();
    write(new File(home, "config"), "lb-server.config",
        "[server]\nport = " + db.getPort() + "\nadminPort = " + db.getAdminPort() + "\n");
    // Template of one admission-control section: the first %s is the queue name, the second a
    // class in com.dalbelix.bloxweb.
    String queue = "\n[admission-control:%s]\nclassname = com.dalbelix.bloxweb.%s\n";
    // The internal port is unused by the tests; the secure listener requires authentication; sync
    // mode is set for the default-protobuf and wait handlers, and three of the four queue names
    // get executors.
    File config = write(home, "web.config", "logdir_access = " + new File(home, "access")
        + "\n[tcp:public]\nport = " + port + "\n[tcp:internal]\nport = " + freePort()
        + "\n[tcp:secure]\nport = " + securePort + "\naddress = localhost\nrequires_authentication = true"
        + "\n[handler:default-protobuf]\nsyncmode = sync\n[handler:wait]\nsyncmode = sync\n"
        + String.format(queue, "rw", "QueuedHandlerExecutor")
        + String.format(queue, "serial", "SerializerHandlerExecutor")
        + String.format(queue, "alt", "AlternativeSerializerHandlerExecutor")
        + "[statsd]\nhostname = 127.0.0.1\nport = " + statsd.getLocalPort()
        + "\nprefix = plumbing\n");
    // Gets the merged stdout and stderr, which webLog reads back whole.
    File log = new File(home, "web.log");
    // Runs Main directly with this JVM's java binary and classpath, not through the launcher
    // script.
    ProcessBuilder pb = new ProcessBuilder(
        new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
        System.getProperty("java.class.path"), "com.dalbelix.bloxweb.Main", config.getPath())
        .redirectErrorStream(true).redirectOutput(log);
    pb.environment().put("LB_WEBSERVER_HOME", new File("").getAbsolutePath());
    pb.environment().put("LB_DEPLOYMENT_HOME", home.getPath());
    pb.environment().put("HOME", home.getPath());
    web = pb.start();
    http = HttpClients.custom().disableRedirectHandling().build();
    // Polls at most 600 times, 100 ms apart (60 s); it stops early if the process exits and throws
    // with the log unless LB_WEB_INIT_COMPLETE appeared.
    for (int i = 0; i < 600 && web.isAlive(); i++)
    {
      if (webLog().contains("LB_WEB_INIT_COMPLETE"))
        return;
      Thread.sleep(100);
    }
    throw new IllegalStateException("web server did not start:\n" + webLog());
  }

  @AfterClass
  public static void stop() throws Exception
  {
    // destroy is followed by an unbounded waitFor, so the database closes only after the web
    // process has exited.
    if (web != null)
    {
      web.destroy();
      web.waitFor();
    }
    if (db != null)
      db.close();
    if (statsd != null)
      statsd.close();
    if (http != null)
      http.close();
  }

  // -- async execution

  @Test
  public void asyncRequestIsPolledFetchedAndDeleted() throws Exception
  {
    // An async POST answers 201 with a Location whose lb_async_id query is the poll URL.
    HttpResponse started = call(post("/names?lb_async=true", "{\"name\":[\"later\"]}"));
    assertEquals(201, started.getStatusLine().getStatusCode());
    String poll = location(started);
    assertTrue(poll, poll.contains("lb_async_id="));

    // Polling answers 200 while the request runs and 303 once it is done; this retries up to 50
    // times, 100 ms apart (5 s).
    HttpResponse done = call(new HttpGet(poll));
    for (int i = 0; i < 50 && done.getStatusLine().getStatusCode() == 200; i++)
    {
      Thread.sleep(100);
      done = call(new HttpGet(poll));
    }
    assertEquals(303, done.getStatusLine().getStatusCode());
    String result = location(done);
    assertTrue(result, result.contains("lb_async_response="));

    // The result can be fetched twice; after a DELETE a GET gives 404 and a second DELETE gives
    // 410.
    assertEquals("200 {\"name\":[\"later\"]}", text(new HttpGet(result)));
    assertEquals("200 {\"name\":[\"later\"]}", text(new HttpGet(result)));
    assertEquals("200 ", text(new HttpDelete(result)));
    assertEquals("404 ", text(new HttpGet(result)));
    assertEquals("410 ", text(new HttpDelete(result)));
  }

  @Test
  public void aRunningAsyncRequestPollsAsOngoingAndCancels() throws Exception
  {
    // During the 1000 ms wait the poll answers 200 and a DELETE cancels with 202; 100 ms later the
    // poll of the cancelled request answers 400.
    String poll = location(call(post("/wait?lb_async=true", "")));
    assertEquals("200 ", text(new HttpGet(poll)));
    assertEquals("202 ", text(new HttpDelete(poll)));
    Thread.sleep(100);
    assertEquals("400 ", text(new HttpGet(poll)));
  }

  @Test
  public void asyncIsRefusedBySyncOnlyServicesAndUnknownIdsAreNotFound() throws Exception
  {
    // strict_sync refuses lb_async with 400 but answers the same request without it.
    assertEquals("400 ", text(post("/strict?lb_async=true", "{}")));
    assertEquals("200 {}", text(post("/strict", "{}")));
    // GET and DELETE carry X-HTTP-Method-Override=POST in the query, so the ids reach the POST
    // service and unknown ones give 404.
    String override = "&X-HTTP-Method-Override=POST";
    assertEquals("404 ", text(new HttpGet(url("/names?lb_async_id=none" + override))));
    assertEquals("404 ", text(new HttpGet(url("/names?lb_async_response=none" + override))));
    assertEquals("404 ", text(new HttpDelete(url("/names?lb_async_id=none" + override))));
  }

  // -- admission control: each wait service has a thread of its own, so only the queue orders them

  @Test
  public void queuedExecutorRunsReadsTogetherAndWritesAlone() throws Exception
  {
    // Two reads overlap, so both end before 1900 ms (2 * WAIT - 100); a read and a write run in
    // turn, so they end at 2000 ms or later.
    assertTrue(elapsed("/q/rw/r1", "/q/rw/r2") < 2 * WAIT - 100);
    assertTrue(elapsed("/q/rw/r1", "/q/rw/w1") >= 2 * WAIT);

    // a read queued behind a write waits for it, though reads are running
    long t0 = System.currentTimeMillis();
    // Starts r1 at 0, w1 at 100 ms and r2 at 200 ms; with the 150 ms slack, w1 must end at least
    // 850 ms after r1 and r2 at least 850 ms after w1, for example near 1000, 2000 and 3000 ms.
    CompletableFuture<Long> r1 = finish("/q/rw/r1", t0);
    Thread.sleep(100);
    CompletableFuture<Long> w1 = finish("/q/rw/w1", t0);
    Thread.sleep(100);
    CompletableFuture<Long> r2 = finish("/q/rw/r2", t0);
    assertTrue(w1.get() >= r1.get() + WAIT - 150);
    assertTrue(r2.get() >= w1.get() + WAIT - 150);
  }

  @Test
  public void serializersRunReadsOneAtATime() throws Exception
  {
    // Both serializer executors run even two reads one after the other: 2000 ms or more.
    assertTrue(elapsed("/q/serial/r1", "/q/serial/r2") >= 2 * WAIT);
    assertTrue(elapsed("/q/alt/r1", "/q/alt/r2") >= 2 * WAIT);
  }

  @Test
  public void anUnknownQueueFallsBackToTheDirectExecutorWithAWarning() throws Exception
  {
    // A queue name with no section makes a read and a write overlap (under 1900 ms) and leaves
    // this warning in the log.
    assertTrue(elapsed("/q/none/r1", "/q/none/w1") < 2 * WAIT - 100);
    assertTrue(webLog().contains(
        "AdmissionQueue none is not configured in lb-web-server.config. Using direct handler executor."));
  }

  // -- fan-out, wait, echo file

  @Test
  public void fanOutJoinsTheTargetsAnswersAndAcceptsAFailureOnlyWhenTold() throws Exception
  {
    // {"name":["a"]} sent to both /names targets comes back joined as ["a","a"]; one failing
    // target gives 500 unless accept_failure is set, and then only the good answer is kept.
    assertEquals("200 {\"name\":[\"a\",\"a\"]}", text(post("/global", "{\"name\":[\"a\"]}")));
    assertEquals("500 ", text(post("/global-fail", "{\"name\":[\"a\"]}")));
    assertEquals("200 {\"name\":[\"a\"]}", text(post("/global-accept", "{\"name\":[\"a\"]}")));
  }

  @Test
  public void waitAnswersAfterItsTimeout() throws Exception
  {
    long t0 = System.currentTimeMillis();
    assertEquals("200 ", text(post("/wait", "")));
    assertTrue(System.currentTimeMillis() - t0 >= WAIT);
  }

  @Test
  public void echoFileSendsTheUploadBack() throws Exception
  {
    HttpPost post = new HttpPost(url("/echofile"));
    // Includes a zero and a 0xff byte; ISO_8859_1 maps each byte to exactly one char, so equal
    // strings mean equal bytes.
    byte[] bytes = { 'a', 0, (byte) 0xff, '\n' };
    post.setEntity(new ByteArrayEntity(bytes));
    post.setHeader("Content-Type", "application/x-test");
    HttpResponse r = call(post);
    assertEquals("application/x-test", r.getFirstHeader("Content-Type").getValue());
    assertEquals(new String(bytes, StandardCharsets.ISO_8859_1),
        new String(EntityUtils.toByteArray(r.getEntity()), StandardCharsets.ISO_8859_1));
  }

  // -- WebSocket broadcast

  @Test
  public void broadcastRelaysAmongTheClientsOfAChannel() throws Exception
  {
    // Started here and stopped in finally, so a failed assertion never leaves its threads running.
    WebSocketClientFactory factory = new WebSocketClientFactory();
    factory.start();
    try
    {
      // the server's side of b and other is open once a has connected after them
      Client b = new Client(factory, "/raw/room"), other = new Client(factory, "/raw/other");
      Client a = new Client(factory, "/raw/room");
      a.connection.sendMessage("hello from a");
      assertEquals("hello from a", b.next());
      b.connection.sendMessage("hello from b");
      assertEquals("hello from b", a.next());
      // A client on another channel must get nothing within 200 ms.
      assertNull(other.received.poll(200, TimeUnit.MILLISECONDS));

      // A new chat client's first message is the peer list; the next client's arrival sends a join
      // notice to it, and its own first message is its peer list.
      Client c = new Client(factory, "/chat/room");
      assertTrue(c.next().contains("\"peers\":[{\"id\":"));
      Client d = new Client(factory, "/chat/room");
      assertTrue(c.next().endsWith("\"join\":true}"));
      d.next(); // d's peer list
      c.connection.sendMessage("{\"msg\":\"hi\"}");
      String relayed = d.next();
      // A relayed message is the sender's JSON with an "id" field added in front.
      assertTrue(relayed, relayed.startsWith("{\"id\":\"") && relayed.endsWith("\"msg\":\"hi\"}"));
      c.connection.sendMessage("not json");
      // Text that is not JSON is refused with error code 1, sent back to the sender only.
      assertEquals("{\"code\":1,\"description\":\"Invalid request.\"}", c.next());
    }
    finally
    {
      factory.stop();
    }
  }

  /**
   * Queues each text message as it arrives; next waits up to 5 s and returns null on timeout,
   * which fails the comparing assertion.
   */
  private static class Client implements WebSocket.OnTextMessage
  {
    final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
    final Connection connection;

    Client(WebSocketClientFactory factory, String path) throws Exception
    {
      // open returns a future; waiting at most 5 s turns a connection that never opens into a
      // TimeoutException.
      connection = factory.newWebSocketClient()
          .open(new URI("ws://localhost:" + port + path), this).get(5, TimeUnit.SECONDS);
    }

    String next() throws InterruptedException
    {
      return received.poll(5, TimeUnit.SECONDS);
    }

    public void onMessage(String data)
    {
      received.add(data);
    }

    public void onOpen(Connection connection)
    {
    }

    public void onClose(int code, String message)
    {
    }
  }

  // -- CORS, access log, statsd

  @Test
  public void corsHeadersFollowTheWorkspaceRulesAndLocalhost() throws Exception
  {
    // A preflight from a matching origin gets back that origin and the rule's method and header
    // lists.
    HttpOptions preflight = new HttpOptions(url("/names"));
    preflight.setHeader("Origin", "http://app.example.org");
    HttpResponse r = call(preflight);
    assertEquals("http://app.example.org", header(r, "Access-Control-Allow-Origin"));
    assertEquals("POST", header(r, "Access-Control-Allow-Methods"));
    assertEquals("Content-Type", header(r, "Access-Control-Allow-Headers"));

    HttpPost post = post("/names", "{}");
    post.setHeader("Origin", "http://app.example.org");
    assertEquals("http://app.example.org", header(call(post), "Access-Control-Allow-Origin"));

    // A localhost origin is allowed with the default methods, though no rule names it.
    preflight.setHeader("Origin", "http://localhost:3000");
    r = call(preflight);
    assertEquals("http://localhost:3000", header(r, "Access-Control-Allow-Origin"));
    assertEquals("PUT, GET, POST, DELETE, PATCH", header(r, "Access-Control-Allow-Methods"));

    // An origin that matches no rule gets no Access-Control- header on a preflight or on a POST.
    preflight.setHeader("Origin", "http://elsewhere.com");
    post.setHeader("Origin", "http://elsewhere.com");
    for (HttpUriRequest request : new HttpUriRequest[] { preflight, post })
      for (Header h : call(request).getAllHeaders())
        assertFalse(h.getName(), h.getName().startsWith("Access-Control-"));
  }

  @Test
  public void anEndpointThatRequiresAuthenticationServesNoServiceWithoutAnAuthenticator()
      throws Exception
  {
    HttpPost post = post("/names", "{}");
    assertEquals(200, call(post).getStatusLine().getStatusCode());
    // The same request on the port that requires authentication finds no service, since no
    // authenticator is configured.
    post.setURI(URI.create("http://localhost:" + securePort + "/names"));
    assertEquals(404, call(post).getStatusLine().getStatusCode());
  }

  @Test
  public void requestsAreLoggedAndCountedInStatsd() throws Exception
  {
    assertEquals(200, call(post("/names", "{}")).getStatusLine().getStatusCode());
    byte[] buffer = new byte[512];
    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
    // Takes the first datagram queued since start, which may come from an earlier test's request;
    // only the "plumbing." prefix is checked.
    statsd.receive(packet);
    assertTrue(new String(buffer, 0, packet.getLength(), StandardCharsets.UTF_8)
        .startsWith("plumbing."));

    // Exactly one access log file must exist in the configured logdir_access.
    File[] logs = new File(home, "access").listFiles();
    assertEquals(1, logs.length);
    assertTrue(logs[0].getName().startsWith("lb-web-server-access-"));
    // the log line is written when the request completes, which may be just after the answer
    String lines = "";
    // Rereads the log up to 50 times, 100 ms apart, until the line for this POST appears.
    for (int i = 0; i < 50 && !lines.contains("\"POST /names HTTP/1.1\" 200 "); i++, Thread.sleep(100))
      lines = new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8);
    assertTrue(lines, lines.contains("\"POST /names HTTP/1.1\" 200 "));
  }

  // -- helpers

  private static long elapsed(String a, String b) throws Exception
  {
    // Both requests start from the same t0 and run at once; the result is the later finish time.
    long t0 = System.currentTimeMillis();
    CompletableFuture<Long> fa = finish(a, t0), fb = finish(b, t0);
    return Math.max(fa.get(), fb.get());
  }

  /** The time after t0 at which a POST to the path is answered. */
  private static CompletableFuture<Long> finish(String path, long t0)
  {
    // An Exception becomes a RuntimeException and an AssertionError passes through; either
    // completes the future exceptionally, so get() throws ExecutionException.
    return CompletableFuture.supplyAsync(() -> {
      try
      {
        assertEquals("200 ", text(post(path, "")));
        return System.currentTimeMillis() - t0;
      }
      catch (Exception e)
      {
        throw new RuntimeException(e);
      }
    });
  }

  /**
   * A JSON POST to the public port, with both Content-Type and Accept set to application/json.
   */
  private static HttpPost post(String path, String json) throws Exception
  {
    HttpPost post = new HttpPost(url(path));
    post.setEntity(new StringEntity(json, StandardCharsets.UTF_8));
    post.setHeader("Content-Type", "application/json");
    post.setHeader("Accept", "application/json");
    return post;
  }

  private static String url(String path)
  {
    return "http://localhost:" + port + path;
  }

  /**
   * Buffers the body in memory, which releases the connection and lets the body be read more than
   * once.
   */
  private static HttpResponse call(HttpUriRequest request) throws Exception
  {
    HttpResponse r = http.execute(request);
    if (r.getEntity() != null)
      r.setEntity(new ByteArrayEntity(EntityUtils.toByteArray(r.getEntity())));
    return r;
  }

  /**
   * The status and the body joined by a space, for example "200 {}", or "404 " with a trailing
   * space when the body is empty or missing.
   */
  private static String text(HttpUriRequest request) throws Exception
  {
    HttpResponse r = call(request);
    return r.getStatusLine().getStatusCode() + " "
        + (r.getEntity() == null ? "" : EntityUtils.toString(r.getEntity(), StandardCharsets.UTF_8));
  }

  private static String location(HttpResponse r)
  {
    return header(r, "Location");
  }

  /**
   * Returns null when the header is missing.
   */
  private static String header(HttpResponse r, String name)
  {
    Header h = r.getFirstHeader(name);
    return h == null ? null : h.getValue();
  }

  private static String webLog() throws Exception
  {
    return new String(Files.readAllBytes(new File(home, "web.log").toPath()),
        StandardCharsets.UTF_8);
  }

  /**
   * Creates the directory if needed and returns the file, so the config path can be passed on.
   */
  private static File write(File dir, String name, String text) throws Exception
  {
    dir.mkdirs();
    File f = new File(dir, name);
    Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    return f;
  }

  /**
   * Binding port 0 makes the OS pick a free port; the socket is closed before the number is
   * returned.
   */
  private static int freePort() throws Exception
  {
    try (ServerSocket s = new ServerSocket(0))
    {
      return s.getLocalPort();
    }
  }
}
