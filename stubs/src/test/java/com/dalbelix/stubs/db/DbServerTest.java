// Tests the database stand-in over its sockets, through the project's own framing client
// com.dalbelix.connect.MyProtoBufSession. (Its subclass MyConnectBloxSession, which only adds the
// port lookup, does not compile yet: its ConnectBloxExecutors needs the missing ConnectBloxUtils.)
package com.dalbelix.stubs.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.protobuf.ByteString;
import com.google.protobuf.Message;
import com.dalbelix.bloxweb.internal.Specification;
import com.dalbelix.connect.BloxCommand;
import com.dalbelix.connect.ConnectBlox;
import com.dalbelix.connect.MyProtoBufSession;

import java.io.File;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DbServerTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private DbServer server;
  private MyProtoBufSession<ConnectBlox.Request, ConnectBlox.Response> session;
  private MyProtoBufSession<ConnectBlox.AdminRequest, ConnectBlox.AdminResponse> admin;

  @Before
  @SuppressWarnings("unchecked")
  public void start() throws Exception
  {
    server = new DbServer(new Database(null), 0, 0);
    session = MyProtoBufSession.newInstance(new Socket("localhost", server.getPort()),
        ConnectBlox.Response.newBuilder());
    admin = MyProtoBufSession.newInstance(new Socket("localhost", server.getAdminPort()),
        ConnectBlox.AdminResponse.newBuilder());
  }

  @After
  public void stop() throws Exception
  {
    session.close(true);
    admin.close(true);
    server.close();
  }

  private ConnectBlox.Response call(ConnectBlox.Request.Builder request) throws Exception
  {
    return session.call(request.build()).get();
  }

  private ConnectBlox.Response transaction(String ws, boolean readonly,
      BloxCommand.Command.Builder... commands) throws Exception
  {
    ConnectBlox.Transaction.Builder txn =
        ConnectBlox.Transaction.newBuilder().setWorkspace(ws).setReadonly(readonly);
    for (BloxCommand.Command.Builder c : commands)
      txn.addCommand(c);
    return call(ConnectBlox.Request.newBuilder().setTransaction(txn));
  }

  @Test
  public void createAddBlockListImportExport() throws Exception
  {
    assertFalse(call(ConnectBlox.Request.newBuilder().setCreate(
        ConnectBlox.CreateWorkSpace.newBuilder().setName("shop"))).hasException());
    assertFalse(transaction("shop", false, BloxCommand.Command.newBuilder().setAddBlock(
        BloxCommand.AddBlock.newBuilder().setBlockName("b1")
            .setLogic(ByteString.copyFromUtf8("p(x) -> int(x).")))).hasException());

    ConnectBlox.AdminResponse list =
        admin.call(ConnectBlox.AdminRequest.newBuilder().setListWorkspaces(true).build()).get();
    assertEquals("[shop]", list.getListWorkspaces().getNameList().toString());
    assertEquals("b1\n", call(ConnectBlox.Request.newBuilder().setExecuteBatchScript(
        ConnectBlox.ExecuteBatchScript.newBuilder().setWorkspace("shop")
            .setScript("summary --lifetime database --kind BLOCKS"))).getExecuteBatchScript()
        .getOutput());

    ByteString message =
        Specification.Service.newBuilder().setPrefix("/echo").build().toByteString();
    assertFalse(transaction("shop", false, BloxCommand.Command.newBuilder().setImportProtobuf(
        BloxCommand.ImportProtoBuf.newBuilder().setProtocol("p").setTypeName("t.Msg")
            .setMessage(message))).hasException());
    ConnectBlox.Response exported = transaction("shop", true,
        BloxCommand.Command.newBuilder().setExportProtobuf(
            BloxCommand.ExportProtoBuf.newBuilder().setProtocol("p").setTypeName("t.Msg")));
    assertEquals(message, exported.getTransaction().getCommand(0).getExportProtobuf().getMessage());

    assertTrue(transaction("shop", true, BloxCommand.Command.newBuilder().setExportProtobuf(
        BloxCommand.ExportProtoBuf.newBuilder().setProtocol("p").setTypeName("t.Other")))
        .getException().getMessage().contains("No message"));
    assertTrue(transaction("nowhere", true, BloxCommand.Command.newBuilder().setLog(
        BloxCommand.Log.newBuilder().setMessage("x"))).getException().getMessage()
        .contains("does not exist"));
  }

  /** A loaded folder answers the service scan's version query and query blocks. */
  @Test
  public void loadedFolderAnswersTheScan() throws Exception
  {
    File dir = tmp.newFolder("ws");
    Files.write(new File(dir, "echo.service.txt").toPath(), ("prefix: \"/echo\"\n"
        + "request_protocol: \"echo\"\nrequest_message: \"echo.Msg\"\n"
        + "block_name: \"echo:run\"\n").getBytes(StandardCharsets.UTF_8));
    Files.write(new File(dir, "echo.desc.txt").toPath(), ("file { name: \"echo.proto\" "
        + "package: \"echo\" message_type { name: \"Msg\" field { name: \"text\" number: 1 "
        + "label: LABEL_OPTIONAL type: TYPE_STRING } } }\n").getBytes(StandardCharsets.UTF_8));
    server.load("svc", dir);

    ConnectBlox.Response version = transaction("svc", true, BloxCommand.Command.newBuilder()
        .setQueryPredicate(BloxCommand.QueryPredicate.newBuilder().setPredicate(
            BloxCommand.PredicateName.newBuilder().setGlobalName(BloxCommand.GlobalPredicateName
                .newBuilder().setQualifiedName("lb:web:config:version:version")))));
    assertEquals(2L, version.getTransaction().getCommand(0).getQueryPredicate().getRelation()
        .getColumn(0).getInt64Column().getValues(0));

    ConnectBlox.Response scan = transaction("svc", true,
        BloxCommand.Command.newBuilder().setExecInactive(BloxCommand.ExecInactiveBlock.newBuilder()
            .setBlockName("lb:web:config:query_services").addReturnProtobuf(
                BloxCommand.ReturnLocalProtoBuf.newBuilder().setProtocol("bloxweb_internal")
                    .setPredicate("lb:web:config:query_services:_result"))),
        BloxCommand.Command.newBuilder().setExecInactive(
            BloxCommand.ExecInactiveBlock.newBuilder().setBlockName("echo:run")),
        BloxCommand.Command.newBuilder().setProtoGetDescriptors(
            BloxCommand.GetProtocolDescriptors.newBuilder().setAll(true)));
    assertEquals("/echo", Specification.Service.parseFrom(scan.getTransaction().getCommand(0)
        .getExecInactive().getReturnProtobuf(0).getMessage(0)).getPrefix());
    assertEquals("echo", scan.getTransaction().getCommand(2).getProtoGetDescriptors()
        .getProtocols(0).getName());
  }
}
