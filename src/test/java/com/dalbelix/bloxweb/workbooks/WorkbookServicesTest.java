/*
 * Tests the workbook services over HTTP. start writes a workspace holding the workbooks and batch
 * descriptors, one service file per route, the users realm, the sku, sku_id and sales predicates,
 * the sku entity's values and the workbooks logic. It then starts one server for all tests. call
 * returns status and body as a single string, and id pulls the first "id" value out of a response.
 * Create requests are built from CREATE, which leaves its JSON object open so each test can add
 * fields and the closing brace.
 */
package com.dalbelix.bloxweb.workbooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalbelix.bloxweb.authentication.WebServerProcess;
import com.dalbelix.bloxweb.batch.Batch;

import java.io.File;
import java.net.HttpURLConnection;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The workbook services of a workspace (the README's /tmp/wb-ws) through the web server over the
 * database stand-in, whose WorkbookStore does the workbook library's work. The handlers reach the
 * server's own services at localhost:8080 and localhost:55183 (UrlRegistry), so the server takes
 * those ports.
 */
public class WorkbookServicesTest
{
  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();

  private static WebServerProcess server;
  /**
   * The object is left unterminated on purpose. Its commit and refresh requests are both named
   * "sales", the name the commit test uses.
   */
  private static final String CREATE = "{\"parent_workbook\":{\"workspace_name\":\"wb\"},"
      + "\"commit_requests\":[{\"name\":\"sales\",\"predicates\":[\"sales\"]}],"
      + "\"refresh_requests\":[{\"name\":\"sales\",\"predicates\":[\"sales\"]}]";

  /**
   * Every service shares the workbooksinput request protocol and the parameters prefix=/app and
   * realm=users. Only the response protocol differs, and the batch route is the only one to pass
   * "batch".
   */
  private static void service(File ws, String name, String prefix, String method, String handler,
      String request, String response, String protocol) throws Exception
  {
    WebServerProcess.write(new File(ws, name + ".service.txt"), "prefix: '" + prefix
        + "' http_method: '" + method + "' handler: '" + handler + "' request_protocol:"
        + " 'workbooksinput' request_message: '" + request + "' response_protocol: '" + protocol
        + "' response_message: '" + response + "' parameter { key: 'prefix' value: '/app' }"
        + " parameter { key: 'realm' value: 'users' }");
  }

  @BeforeClass
  public static void start() throws Exception
  {
    File ws = tmp.newFolder("wb");
    // Both protocol names are written from the same Workbooks descriptor, so request and response
    // messages come from one message set.
    WebServerProcess.descriptor(new File(ws, "workbooksinput.desc"), Workbooks.getDescriptor());
    WebServerProcess.descriptor(new File(ws, "workbooksoutput.desc"), Workbooks.getDescriptor());
    WebServerProcess.descriptor(new File(ws, "batch.desc"), Batch.getDescriptor());
    String out = "workbooksoutput";
    service(ws, "create", "/app/workbooks", "POST", "workbook-action", "Workbook", "Workbook", out);
    service(ws, "delete", "/app/workbooks", "DELETE", "workbook-action", "Query",
        "DeleteWorkbooksResponse", out);
    service(ws, "commit", "/app/commit", "POST", "workbook-action", "CommitRefreshRequest",
        "CommitRefreshResponse", out);
    service(ws, "refresh", "/app/refresh", "POST", "workbook-action", "CommitRefreshRequest",
        "CommitRefreshResponse", out);
    service(ws, "template", "/app/workbook-templates", "POST", "workbook-action",
        "WorkbookTemplate", "WorkbookTemplate", out);
    service(ws, "templates", "/app/workbook-templates", "GET", "default-protobuf", "Query",
        "WorkbookTemplateList", out);
    service(ws, "instantiate", "/app/workbook-template-instantiation", "POST", "workbook-action",
        "TemplateInstantiation", "WorkbookList", out);
    service(ws, "entities", "/app/workbooks-template-entities", "POST", "default-protobuf",
        "TemplateEntitiesQuery", "TemplateEntitiesList", out);
    service(ws, "batch", "/app/batch", "POST", "workbook-action", "BatchRequest", "Spec", "batch");
    service(ws, "backup", "/app/backup", "GET", "workbook-action", "Query", "WorkbookTemplate", out);
    service(ws, "users", "/app/users", "POST", "authorization-cache-refresh", "AddUsersRequest",
        "Response", out);
    // The transaction routes take all four methods under a wildcard prefix, next to the dynamic
    // TDX routes.
    for (String m : new String[] { "POST", "GET", "PUT", "DELETE" })
      WebServerProcess.write(new File(ws, "txn-" + m + ".service.txt"),
          "prefix: '/app/workbooks/txn/*' http_method: '" + m + "' handler: 'delim-txn'");
    for (String m : new String[] { "POST", "GET" })
      WebServerProcess.write(new File(ws, "tdx-" + m + ".service.txt"), "prefix:"
          + " '/app/workbooks/dynamicTDX/*' http_method: '" + m + "' handler: 'dynamic-delimited-file'");
    WebServerProcess.write(new File(ws, "users.realm.txt"), "name: 'users' config: 'users'"
        + " mechanism { clazz: 'com.dalbelix.bloxweb.authentication.PasswordBCryptAuthenticationMechanism' }");
    // sku is an entity whose ref mode is sku_id, and sales maps sku to int. The relation file
    // gives sku the two values s1 and s2 that the batch test looks for.
    WebServerProcess.write(new File(ws, "sku.predicate.txt"), "qualified_name: 'sku' is_entity: true"
        + " key_argument: 'sku' derivation_type: EXTENSIONAL ref_mode_name: 'sku_id'");
    WebServerProcess.write(new File(ws, "sku_id.predicate.txt"), "qualified_name: 'sku_id'"
        + " is_ref_mode: true key_argument: 'sku' value_argument: 'string' derivation_type: EXTENSIONAL");
    WebServerProcess.write(new File(ws, "sales.predicate.txt"), "qualified_name: 'sales'"
        + " key_argument: 'sku' value_argument: 'int' derivation_type: EXTENSIONAL");
    WebServerProcess.write(new File(ws, "sku.relation.txt"), "name: 'sku' column { entity_column {"
        + " refmode_values { string_column { values: 's1' values: 's2' } } } }");
    WebServerProcess.write(new File(ws, "workbooks.logic"),
        "lb:web:workbooks:interface:useId(id) -> string(id).\n"
        + "lb:web:workbooks:interface:importing(id) -> string(id).\n"
        + "lb:web:workbooks:WorkbookTemplate(t) -> .\n"
        + "lb:web:workbooks:WorkbookTemplate_id[t] = id -> lb:web:workbooks:WorkbookTemplate(t), string(id).\n"
        + "lb:web:workbooks:WorkbookTemplate_name[t] = n -> lb:web:workbooks:WorkbookTemplate(t), string(n).\n");
    // The credential service URL uses port 55183, the same internal port the server is given here.
    server = new WebServerProcess(tmp.getRoot(), ws, "[realm-config:users]\nstateful = true\n"
        + "mechanism_option_credential_service = http://localhost:55183/admin/credentials\n",
        8080, 55183);
  }

  @AfterClass
  public static void stop() throws Exception
  {
    if (server != null)
      server.close();
  }

  /** "STATUS BODY" of a request with a JSON body (none for GET and DELETE). */
  private static String call(String method, String path, String json) throws Exception
  {
    HttpURLConnection c = server.send(method, path, "application/json", json);
    return c.getResponseCode() + " " + WebServerProcess.body(c);
  }

  private static String id(String response)
  {
    // The lazy .*? picks the first "id" in the response, and (?s) lets the pattern cross newlines.
    // If there is no id, the whole response comes back unchanged.
    return response.replaceAll("(?s).*?\"id\":\"([^\"]*)\".*", "$1");
  }

  @Test
  public void createsAWorkbookBranchWithItsServices() throws Exception
  {
    String created = call("POST", "/app/workbooks", CREATE + ",\"name\":\"first\"}");
    // Workbook ids start with "b_", and the response echoes the name "first".
    assertTrue(created, created.startsWith("200 {\"id\":\"b_") && created.contains("\"first\""));
    // The new workbook's own routes live under /app/workbook-<id>. An empty transaction there
    // answers 200 {}.
    assertEquals("200 {}", call("GET", "/app/workbook-" + id(created) + "/txn", null));
  }

  @Test
  public void commitsAndRefreshesWithEachMergeMethod() throws Exception
  {
    // Each merge method gets a fresh workbook, whose "sales" request is committed and then
    // refreshed.
    for (String method : new String[] { "FULL_TDX", "FULL", "DELTA" })
    {
      String id = id(call("POST", "/app/workbooks", CREATE + ",\"merge_method\":\"" + method + "\"}"));
      String request = "{\"workbook_id\":\"" + id + "\",\"name\":\"sales\"}";
      assertEquals(method, "200 {}", call("POST", "/app/commit", request));
      assertEquals(method, "200 {}", call("POST", "/app/refresh", request));
    }
    String id = id(call("POST", "/app/workbooks", CREATE + "}"));
    // Committing a request name the workbook doesn't define gives a 500 naming it.
    assertTrue(call("POST", "/app/commit", "{\"workbook_id\":\"" + id + "\",\"name\":\"none\"}")
        .startsWith("500 {\"error\":\"No request found with name none"));
  }

  @Test
  public void instantiatesATemplateAndBatchesOnePerEntity() throws Exception
  {
    // The template's position access is on the sku level; template ids start with "tpl_".
    String template = call("POST", "/app/workbook-templates", "{\"name\":\"by-sku\","
        + "\"parent_workbook\":{\"workspace_name\":\"wb\"},"
        + "\"position_access_templates\":{\"position_access\":[{\"level\":{\"predicate\":\"sku\"}}]}}");
    String tid = id(template);
    assertTrue(template, tid.startsWith("tpl_"));
    assertTrue(call("GET", "/app/workbook-templates?template_id=" + tid, null).contains("by-sku"));

    // Instantiating with sku s1 gives a workbook whose id starts with "wb_", which records the
    // template id and the value.
    String made = call("POST", "/app/workbook-template-instantiation", "{\"template_id\":\""
        + tid + "\",\"values\":[{\"level\":{\"predicate\":\"sku\"},\"value\":\"s1\"}]}");
    assertTrue(made, made.startsWith("200 {\"workbooks\":[{\"id\":\"wb_")
        && made.contains("\"template_id\":\"" + tid + "\"") && made.contains("\"value\":\"s1\""));

    // The batch spec is a sequence of proto calls covering both sku values s1 and s2, one per
    // entity.
    String spec = call("POST", "/app/batch", "{\"template_id\":\"" + tid + "\"}");
    assertTrue(spec, spec.startsWith("200 {\"stm\":{\"seq\":{\"stm\":[{\"simple\":{\"call_proto\""));
    assertTrue(spec, spec.contains("s1") && spec.contains("s2"));
  }

  @Test
  public void backupCreatesTheBackupTemplate() throws Exception
  {
    String backup = call("GET", "/app/backup", null);
    assertTrue(backup, backup.startsWith("200 {\"id\":\"tpl_")
        && backup.contains("\"name\":\"_backup_template_\""));
  }

  @Test
  public void deletesTheNamedWorkbooks() throws Exception
  {
    String id = id(call("POST", "/app/workbooks", CREATE + "}"));
    // Deleting by workbook-id lists the deleted ids. A DELETE with neither workbook-id nor
    // all=true is refused with 400 and WB_DELETE_NO_PARAM.
    assertEquals("200 {\"deleted\":[\"" + id + "\"]}",
        call("DELETE", "/app/workbooks?workbook-id=" + id, null));
    assertTrue(call("DELETE", "/app/workbooks", null).startsWith("400 {\"error\":\"DELETE call"
        + " requires workbook-id parameter or all=true parameter.\",\"error_code\":\"WB_DELETE_NO_PARAM\""));
  }

  @Test
  public void refreshesTheAuthorizationCacheOfTheRealm() throws Exception
  {
    // Refreshing the realm's authorization cache for one user answers 200 {}.
    assertEquals("200 {}", call("POST", "/app/users", "{\"user_id\":[\"ann\"]}"));
  }
}
