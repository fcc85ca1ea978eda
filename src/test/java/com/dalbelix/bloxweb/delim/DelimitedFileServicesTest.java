/*
 * Tests the three delimited-file handlers end to end: workspace binding, dynamic binding taken
 * from the request, and a multi-part transaction. Before any test runs, a workspace of text-format
 * binding, predicate and service definitions is written into a temporary folder, and one web
 * server process is started over it. Every test then sends raw HTTP to that one server through the
 * send helper and checks status codes, headers and bodies. The tests share the server and its
 * workspace, so they also share whatever the server keeps between requests.
 */
package com.dalbelix.bloxweb.delim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalbelix.bloxweb.authentication.WebServerProcess;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.concurrent.CompletableFuture;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The delimited-file services (by workspace binding, dynamic, multi-file transaction) through the
 * web server over the database stand-in, which runs the generated import and export logic's
 * transactions without evaluating them.
 */
public class DelimitedFileServicesTest
{
  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();

  private static WebServerProcess server;
  /**
   * Uses '|' as the delimiter to match the binding. The header row NAME|AGE must match the bound
   * column headers, and it is followed by a single data row.
   */
  private static final String CSV = "NAME|AGE\nann|31\n";

  @BeforeClass
  public static void start() throws Exception
  {
    File ws = tmp.newFolder("ws");
    // Binds the NAME column (STRING) and the AGE column (INTEGER) to person_age. The predicate
    // file written next declares person_age with a string key and an int value, so the column
    // formats match the predicate's types.
    WebServerProcess.write(new File(ws, "people.binding.txt"), "name: 'people' file { name: 'people'"
        + " delimiter: '|' column { header: 'NAME' format { id: 'STRING' } }"
        + " column { header: 'AGE' format { id: 'INTEGER' } } } predicate {"
        + " predicate_name: 'person_age' column { header: 'NAME' } column { header: 'AGE' } }");
    WebServerProcess.write(new File(ws, "person_age.predicate.txt"), "qualified_name: 'person_age'"
        + " key_argument: 'string' value_argument: 'int' derivation_type: EXTENSIONAL");
    // Each prefix gets one service file per HTTP method: POST imports and GET exports. The method
    // is part of each file name so the POST and GET files don't overwrite each other.
    for (String m : new String[] { "POST", "GET" })
    {
      WebServerProcess.write(new File(ws, "people-" + m + ".service.txt"), "prefix: '/people'"
          + " http_method: '" + m + "' handler: 'delimited-file' file_binding: 'people'");
      WebServerProcess.write(new File(ws, "dyn-" + m + ".service.txt"), "prefix: '/dyn'"
          + " http_method: '" + m + "' handler: 'dynamic-delimited-file'");
      // The trailing wildcard routes /txn/start, /txn/<id> and /txn/<id>/commit to the same
      // delim-txn handler.
      WebServerProcess.write(new File(ws, "txn-" + m + ".service.txt"), "prefix: '/txn/*'"
          + " http_method: '" + m + "' handler: 'delim-txn'");
    }
    server = new WebServerProcess(tmp.getRoot(), ws, "tmpdir = " + tmp.getRoot() + "\n");
  }

  @AfterClass
  public static void stop() throws Exception
  {
    // The null check lets stop run even when start failed before the server was created.
    if (server != null)
      server.close();
  }

  private static HttpURLConnection send(String method, String path, String csv) throws Exception
  {
    // Sends text/csv as the content type on every request, including GETs whose body is null.
    return server.send(method, path, "text/csv", csv);
  }

  private static String body(HttpURLConnection c) throws Exception
  {
    return WebServerProcess.body(c);
  }

  @Test
  public void importThenExport() throws Exception
  {
    HttpURLConnection c = send("POST", "/people?tdx_return_errors=true", CSV);
    // Passes the response body as the assertion message, so a wrong status shows the server's
    // error text.
    assertEquals(body(c), 200, c.getResponseCode());
    assertEquals("false", c.getHeaderField("x-blox-tdx-import-errors"));

    c = send("GET", "/people", null);
    assertEquals(200, c.getResponseCode());
    assertTrue(c.getContentType().startsWith("text/csv"));
  }

  @Test
  public void dynamicBindingFromTheRequest() throws Exception
  {
    // The binding JSON is URL-encoded because it goes in a query parameter and contains braces,
    // quotes and commas. It describes the file (delimiter, headers, formats) as well as the
    // predicate binding.
    String binding = URLEncoder.encode("{\"file\":{\"delimiter\":\"|\",\"column_headers\":"
        + "\"NAME,AGE\",\"column_formats\":\"string,int\"},\"binding\":[{\"predicate_name\":"
        + "\"person_age\",\"predicate_binding_columns\":\"NAME,AGE\"}]}", "UTF-8");
    HttpURLConnection c = send("POST", "/dyn?file_binding=" + binding, CSV);
    assertEquals(body(c), 200, c.getResponseCode());
    assertEquals("false", c.getHeaderField("x-blox-tdx-import-errors"));

    // a binding without the file's columns
    c = send("POST", "/dyn?file_binding=" + URLEncoder.encode("{\"binding\":[{\"predicate_name\":"
        + "\"person_age\",\"predicate_binding_columns\":\"NAME,AGE\"}]}", "UTF-8"), CSV);
    // Without the file section the dynamic handler cannot read the CSV, and it answers 400.
    assertEquals(400, c.getResponseCode());
  }

  @Test
  public void multiFileTransaction() throws Exception
  {
    HttpURLConnection c = send("POST", "/txn/start", null);
    assertEquals(201, c.getResponseCode());
    // Keeps what follows the last slash of Location; for example, a Location ending in "/txn/abc"
    // gives the id "abc".
    String id = c.getHeaderField("Location").replaceAll(".*/", "");

    // the parts of a synchronous transaction answer when it commits
    CompletableFuture<Integer> first = CompletableFuture.supplyAsync(() -> part(id, 1));
    CompletableFuture<Integer> second = CompletableFuture.supplyAsync(() -> part(id, 2));
    // Polls the status up to 100 times, 100 ms apart (about ten seconds), until the status body
    // shows READY twice, once per part. The (?s) flag lets the pattern match across newlines.
    for (int i = 0; i < 100 && !body(send("GET", "/txn/" + id, null)).matches(
        "(?s).*READY.*READY.*"); i++)
      Thread.sleep(100);
    // count=2 tells the commit how many parts the transaction must contain.
    c = send("POST", "/txn/" + id + "/commit?count=2", null);
    assertEquals(body(c), 200, c.getResponseCode());
    // get blocks until each part's POST returns, which happens only after the commit.
    assertEquals(200, (int) first.get());
    assertEquals(200, (int) second.get());
    String status = body(send("GET", "/txn/" + id, null));
    assertTrue(status, status.contains("\"outcome\":\"SUCCESS\""));

    // An id that was never started must be refused with 400.
    c = send("POST", "/txn/unknown/commit?count=2", null);
    String error = body(c);
    assertEquals(error, 400, c.getResponseCode());
    assertTrue(error, error.contains("could not be found"));
  }

  /**
   * Wraps checked exceptions in RuntimeException because the Supplier given to supplyAsync cannot
   * throw them. txn_order gives the part's position in the transaction.
   */
  private static int part(String id, int order)
  {
    try
    {
      return send("POST", "/people?txn=" + id + "&txn_order=" + order, CSV).getResponseCode();
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }
}
