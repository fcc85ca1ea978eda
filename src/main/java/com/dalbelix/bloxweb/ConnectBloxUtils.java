/*
 * Callers build Command messages with the build and predicate helpers, wrap them with
 * buildTransaction or buildTransactionReadOnly, call build() on the returned builder, and send the
 * request through call or callAsync. They then read each command's answer with the extract
 * methods. Those helpers only assemble or read protobuf messages and share no state. Only the
 * session getters, closeConnectBloxSession and the calls that go through them touch the two static
 * session fields.
 */
package com.dalbelix.bloxweb;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.dalbelix.common.protocol.CommonProto;
import com.dalbelix.connect.BloxCommand;
import com.dalbelix.connect.BloxCommand.Command;
import com.dalbelix.connect.BloxCommand.CommandResponse;
import com.dalbelix.connect.BloxCommand.DeltaModifier;
import com.dalbelix.connect.ConnectBlox;
import com.dalbelix.connect.MyConnectBloxSession;
import com.dalbelix.connect.MyProtoBufSession;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * Sessions to the database server and the helpers that build its commands and read its answers.
 * One regular and one admin session are shared by the whole process; a session that has gone
 * inactive is replaced on the next use.
 */
public final class ConnectBloxUtils
{
  /** Protocol under which the HTTP request is imported for workspace logic. */
  private static final String HTTP_CONTROL_PROTOCOL = "bloxweb_http_control";

  /**
   * Created on demand by getConnectBloxSession and cleared by closeConnectBloxSession; it is only
   * read and written inside synchronized static methods, so the class lock guards it.
   */
  private static MyConnectBloxSession<ConnectBlox.Request, ConnectBlox.Response> _session;
  /**
   * Set only by getAdminSession, under the same class lock as the regular session.
   */
  private static MyConnectBloxSession<ConnectBlox.AdminRequest, ConnectBlox.AdminResponse> _adminSession;

  private ConnectBloxUtils()
  {
  }

  // ---------------------------------------------------------------- sessions and calls

  public static synchronized MyConnectBloxSession<ConnectBlox.Request, ConnectBlox.Response> getConnectBloxSession()
    throws MyProtoBufSession.Exception
  {
    // A session that is no longer active is replaced without being closed. If build throws, the
    // old reference stays, and the next call tries again.
    if (_session == null || !_session.isActive())
      _session = MyConnectBloxSession.Builder.newInstance().build();
    return _session;
  }

  /**
   * Synchronized with getConnectBloxSession, so the session cannot be replaced halfway through a
   * close.
   */
  public static synchronized void closeConnectBloxSession()
  {
    if (_session != null)
    {
      // Any exception from the close is swallowed, so the reference below is still cleared.
      try
      {
        if (_session.isActive())
          _session.close(true);
      }
      catch (Exception e)
      {
        // already closed
      }
      // After clearing, the next getConnectBloxSession builds a fresh session.
      _session = null;
    }
  }

  /**
   * Follows the same on-demand replacement rule as the regular session, but on its own field.
   */
  private static synchronized MyConnectBloxSession<ConnectBlox.AdminRequest, ConnectBlox.AdminResponse> getAdminSession()
    throws MyProtoBufSession.Exception
  {
    if (_adminSession == null || !_adminSession.isActive())
      _adminSession = MyConnectBloxSession.Builder.newInstance().buildAdmin();
    return _adminSession;
  }

  /**
   * A failure to get a session is returned as a failed future instead of being thrown, so callers
   * deal with only one error path.
   */
  public static ListenableFuture<ConnectBlox.Response> callAsync(ConnectBlox.Request request)
  {
    try
    {
      return getConnectBloxSession().call(request);
    }
    catch (MyProtoBufSession.Exception e)
    {
      // Drops the regular session, so the next call reconnects instead of reusing it.
      closeConnectBloxSession();
      return Futures.immediateFailedFuture(e);
    }
  }

  /**
   * A failure to get the admin session is also returned as a failed future.
   */
  public static ListenableFuture<ConnectBlox.AdminResponse> callAsync(ConnectBlox.AdminRequest request)
  {
    try
    {
      return getAdminSession().call(request);
    }
    catch (MyProtoBufSession.Exception e)
    {
      return Futures.immediateFailedFuture(e);
    }
  }

  /**
   * Blocks until the answer arrives; through get, every failure reaches the caller as an
   * IOException.
   */
  public static ConnectBlox.Response call(ConnectBlox.Request request) throws IOException
  {
    return get(callAsync(request));
  }

  /** Names of all workspaces of the database server. */
  public static List<String> listWorkspaces() throws IOException
  {
    // This admin request asks only for the workspace list.
    ConnectBlox.AdminResponse response = get(callAsync(
        ConnectBlox.AdminRequest.newBuilder().setListWorkspaces(true).build()));
    // The names are copied into a new ArrayList that belongs to the caller.
    return new ArrayList<String>(response.getListWorkspaces().getNameList());
  }

  /**
   * Waits for the future and turns every failure into an IOException.
   */
  private static <T> T get(ListenableFuture<T> future) throws IOException
  {
    try
    {
      return future.get();
    }
    catch (InterruptedException e)
    {
      // Catching the interrupt clears the thread's flag, so it is set again for code further up
      // the stack.
      Thread.currentThread().interrupt();
      throw new IOException("Interrupted while waiting for the connectblox server", e);
    }
    catch (ExecutionException e)
    {
      // The cause is reported instead of the ExecutionException wrapper; if there is no cause, the
      // wrapper itself is used.
      Throwable cause = e.getCause() == null ? e : e.getCause();
      // An IOException cause is rethrown unchanged, keeping its type and message.
      if (cause instanceof IOException)
        throw (IOException) cause;
      throw new IOException(cause.getMessage(), cause);
    }
  }

  // ---------------------------------------------------------------- transactions

  public static ConnectBlox.Request.Builder buildTransaction(Workspace workspace, Command[] commands)
  {
    return buildTransaction(workspace.getName(), commands);
  }

  /**
   * Returns the builder rather than a built request, so callers can set more fields before
   * build(). The commands appear in the transaction in array order.
   */
  public static ConnectBlox.Request.Builder buildTransaction(String workspace, Command[] commands)
  {
    ConnectBlox.Transaction.Builder txn = ConnectBlox.Transaction.newBuilder()
        .setWorkspace(workspace);
    for (Command command : commands)
      txn.addCommand(command);
    return ConnectBlox.Request.newBuilder().setTransaction(txn);
  }

  public static ConnectBlox.Request.Builder buildTransaction(Workspace workspace, Command command)
  {
    return buildTransaction(workspace, new Command[] { command });
  }

  public static ConnectBlox.Request.Builder buildTransactionReadOnly(Workspace workspace, Command command)
  {
    return buildTransactionReadOnly(workspace.getName(), command);
  }

  public static ConnectBlox.Request.Builder buildTransactionReadOnly(String workspace, Command command)
  {
    // A single command in a transaction marked read-only.
    return ConnectBlox.Request.newBuilder().setTransaction(ConnectBlox.Transaction.newBuilder()
        .setWorkspace(workspace).setReadonly(true).addCommand(command));
  }

  // ---------------------------------------------------------------- blocks

  public static Command buildExecBlock(String code)
  {
    // The logic goes as UTF-8 bytes in the LB language. No block name is set, unlike the
    // two-argument overload.
    return Command.newBuilder().setExec(BloxCommand.ExecBlock.newBuilder()
        .setLogic(ByteString.copyFromUtf8(code)).setLanguage(BloxCommand.Language.LB)).build();
  }

  public static Command buildExecBlock(String name, String code)
  {
    return Command.newBuilder().setExec(BloxCommand.ExecBlock.newBuilder().setBlockName(name)
        .setLogic(ByteString.copyFromUtf8(code)).setLanguage(BloxCommand.Language.LB)).build();
  }

  /**
   * Names a block that is already installed; no logic is sent.
   */
  public static Command buildExecInactiveBlock(String name)
  {
    return Command.newBuilder()
        .setExecInactive(BloxCommand.ExecInactiveBlock.newBuilder().setBlockName(name)).build();
  }

  /**
   * Also asks the block to return protobuf messages for a local predicate, as built by
   * buildReturnLocalProtoBuf.
   */
  public static Command buildExecInactiveBlock(String name, BloxCommand.ReturnLocalProtoBuf returnLocal)
  {
    return Command.newBuilder().setExecInactive(BloxCommand.ExecInactiveBlock.newBuilder()
        .setBlockName(name).addReturnProtobuf(returnLocal)).build();
  }

  /** Asks an inactive block to hand back the protobuf messages of a local predicate. */
  public static BloxCommand.ReturnLocalProtoBuf buildReturnLocalProtoBuf(String protocol, String predicate)
  {
    return BloxCommand.ReturnLocalProtoBuf.newBuilder().setProtocol(protocol)
        .setPredicate(predicate).build();
  }

  /** Runs a query: logic that defines the local predicate {@code _}, whose facts come back. */
  public static Command buildQuery(String logic)
  {
    // addReturnLocal("_") makes the response carry the facts of the local predicate _.
    return Command.newBuilder().setExec(BloxCommand.ExecBlock.newBuilder()
        .setLogic(ByteString.copyFromUtf8(logic)).setLanguage(BloxCommand.Language.LB)
        .addReturnLocal("_")).build();
  }

  public static Command buildLog(String message)
  {
    return Command.newBuilder().setLog(BloxCommand.Log.newBuilder().setMessage(message)).build();
  }

  // ---------------------------------------------------------------- input bindings

  public static BloxCommand.InputBinding buildInputBinding(String name, String value)
  {
    // A single value becomes a one-element string column.
    return buildInputBinding(name, Collections.singletonList(value));
  }

  public static BloxCommand.InputBinding buildInputBinding(String name, Collection<String> values)
  {
    // The relation takes the binding's name and has exactly one string column, holding the values
    // in collection order; an empty collection gives an empty column.
    return BloxCommand.InputBinding.newBuilder().setName(name)
        .setRelation(BloxCommand.Relation.newBuilder().setName(name)
            .addColumn(BloxCommand.Column.newBuilder().setStringColumn(
                BloxCommand.StringColumn.newBuilder().addAllValues(values)))).build();
  }

  public static BloxCommand.InputBinding buildInputBinding(String name, boolean value)
  {
    // One boolean column holding a single value.
    return BloxCommand.InputBinding.newBuilder().setName(name)
        .setRelation(BloxCommand.Relation.newBuilder().setName(name)
            .addColumn(BloxCommand.Column.newBuilder().setBoolColumn(
                BloxCommand.BoolColumn.newBuilder().addValues(value)))).build();
  }

  // ---------------------------------------------------------------- protobuf messages

  /** Imports the HTTP request (an HttpControl.Request) for workspace logic. */
  public static Command buildImportProtoBuf(byte[] httpRequest)
  {
    // The type name is the full protobuf name of HttpControl.Request, paired with the fixed HTTP
    // control protocol.
    return buildImportProtoBuf(HTTP_CONTROL_PROTOCOL,
        HttpControl.Request.getDescriptor().getFullName(), httpRequest);
  }

  public static Command buildImportProtoBuf(String protocol, String msgType, byte[] message)
  {
    // ByteString.copyFrom copies the array, so later changes to message do not change the command.
    return Command.newBuilder().setImportProtobuf(BloxCommand.ImportProtoBuf.newBuilder()
        .setProtocol(protocol).setTypeName(msgType).setMessage(ByteString.copyFrom(message)))
        .build();
  }

  /**
   * The exported bytes come back in this command's response and are read with
   * extractProtoBuf(CommandResponse).
   */
  public static Command buildExportProtoBuf(String protocol, String msgType)
  {
    return Command.newBuilder().setExportProtobuf(BloxCommand.ExportProtoBuf.newBuilder()
        .setProtocol(protocol).setTypeName(msgType)).build();
  }

  /** The bytes of the message an ExportProtoBuf command handed back. */
  public static byte[] extractProtoBuf(CommandResponse response)
  {
    // If the response has no export part, the protobuf getters return defaults, which gives an
    // empty byte array.
    return response.getExportProtobuf().getMessage().toByteArray();
  }

  /** The messages an inactive block handed back for the given local predicate. */
  @SuppressWarnings("unchecked")
  public static <T extends Message> List<T> extractProtoBuf(CommandResponse response,
    String predicate, T defaultInstance) throws InvalidProtocolBufferException
  {
    // Messages from every returned relation whose predicate matches exactly are added in turn, so
    // several matching relations are concatenated; no match gives an empty list.
    List<T> result = new ArrayList<T>();
    for (BloxCommand.ProtoBufRelation relation : response.getExecInactive().getReturnProtobufList())
    {
      if (!relation.getPredicate().equals(predicate))
        continue;
      for (ByteString bytes : relation.getMessageList())
        result.add((T) defaultInstance.newBuilderForType().mergeFrom(bytes).build());
    }
    return result;
  }

  // ---------------------------------------------------------------- predicates

  private static BloxCommand.PredicateName predicateName(String name)
  {
    // Every predicate is addressed by its global qualified name.
    return BloxCommand.PredicateName.newBuilder().setGlobalName(
        BloxCommand.GlobalPredicateName.newBuilder().setQualifiedName(name)).build();
  }

  public static Command buildQueryPredicate(String predicate)
  {
    // No delta modifier is set here; the overload below adds one.
    return Command.newBuilder().setQueryPredicate(BloxCommand.QueryPredicate.newBuilder()
        .setPredicate(predicateName(predicate))).build();
  }

  public static Command buildQueryPredicate(DeltaModifier delta, String predicate)
  {
    return Command.newBuilder().setQueryPredicate(BloxCommand.QueryPredicate.newBuilder()
        .setPredicate(predicateName(predicate)).setDelta(delta)).build();
  }

  /** Predicate info of the named predicates; an empty list asks for all predicates. */
  public static Command buildPredicateInfoBulk(List<String> predicates)
  {
    BloxCommand.GetPredicateInfoBulk.Builder bulk = BloxCommand.GetPredicateInfoBulk.newBuilder();
    for (String predicate : predicates)
      bulk.addPredicate(predicateName(predicate));
    // With an empty list, the bulk request carries no predicate names.
    return Command.newBuilder().setPredInfoBulk(bulk).build();
  }

  public static List<CommonProto.PredicateInfo> extractPredicateInfoBulk(CommandResponse response)
  {
    // The predicate infos are returned in the order the response lists them.
    return response.getPredInfoBulk().getInfoList();
  }

  /** Sets a scalar string predicate (a predicate with only a value) to the given value. */
  public static Command buildUpdateScalarStringPredicate(String predicate, String value)
  {
    // UPSERT with a one-column, one-row relation: the value is the only column sent.
    return Command.newBuilder().setUpdatePredicate(BloxCommand.UpdatePredicate.newBuilder()
        .setPredicate(predicateName(predicate)).setDelta(DeltaModifier.UPSERT)
        .setRelation(BloxCommand.Relation.newBuilder().setName(predicate)
            .addColumn(BloxCommand.Column.newBuilder().setStringColumn(
                BloxCommand.StringColumn.newBuilder().addValues(value))))).build();
  }

  /** The value column of a queried scalar predicate: its last column. */
  private static BloxCommand.Column valueColumn(CommandResponse response)
  {
    // For a relation with key columns k1, k2 and value v, the column count is 3, and index 3 - 1 =
    // 2 picks v.
    BloxCommand.Relation relation = response.getQueryPredicate().getRelation();
    // Zero columns is rejected here, rather than asking for column -1.
    if (relation.getColumnCount() == 0)
      throw new IllegalArgumentException("The query answered no columns");
    return relation.getColumn(relation.getColumnCount() - 1);
  }

  public static String extractString(CommandResponse response)
  {
    // Reads only the first row. An empty value column, or one with no string values, has no
    // element 0, so getValues(0) throws.
    return valueColumn(response).getStringColumn().getValues(0);
  }

  public static long extractLong(CommandResponse response)
  {
    BloxCommand.Column column = valueColumn(response);
    // The unsigned column is read when present, otherwise the signed one. A uint64 above
    // Long.MAX_VALUE comes back negative, because Java's long is signed.
    if (column.hasUint64Column())
      return column.getUint64Column().getValues(0);
    return column.getInt64Column().getValues(0);
  }
}
