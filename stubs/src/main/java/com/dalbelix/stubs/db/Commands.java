// Stand-in for the database server's transaction commands (BloxCommand.Command): blocks are kept
// by name but their logic is not evaluated; predicates, facts, stored protobuf messages and
// protocol descriptors are read and written from the branch the transaction works on. Credential
// requests are answered by CredentialsStore; add_project installs the blocks and protocols of a
// project folder.
package com.dalbelix.stubs.db;

import com.google.protobuf.ByteString;
import com.google.protobuf.DescriptorProtos;
import com.google.protobuf.Descriptors;
import com.google.protobuf.DynamicMessage;
import com.google.protobuf.InvalidProtocolBufferException;
import com.dalbelix.bloxweb.internal.Specification;
import com.dalbelix.common.protocol.CommonProto;
import com.dalbelix.connect.BloxCommand;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Runs the commands of one transaction, in order, against a working copy of a branch. */
final class Commands
{
  /** The inactive block whose result the service scan reads, and the input it may carry. */
  static final String SERVICES_RESULT = "lb:web:config:query_services:_result";
  static final String HOST_WORKSPACE_INPUT = "_host_workspace";

  private final State.Workspace _workspace;
  private final State.Branch _branch;
  private final StringBuilder _log;
  /** Facts asserted and retracted by this transaction, for queries with a delta modifier. */
  private final Map<String, List<Relations.Row>> _asserted =
      new HashMap<String, List<Relations.Row>>();
  private final Map<String, List<Relations.Row>> _retracted =
      new HashMap<String, List<Relations.Row>>();

  /** The workbook library's work in this transaction. */
  private final WorkbookStore _workbooks;

  /** Predicates declared by executed logic, which go when the transaction ends. */
  private final Set<String> _locals = new LinkedHashSet<String>();

  Commands(State.Workspace workspace, State.Branch branch, StringBuilder log)
  {
    _workspace = workspace;
    _branch = branch;
    _log = log;
    _workbooks = new WorkbookStore(branch);
  }

  BloxCommand.CommandResponse run(BloxCommand.Command c)
  {
    BloxCommand.CommandResponse.Builder r = BloxCommand.CommandResponse.newBuilder();
    if (c.hasAddBlock())
      r.setAddBlock(addBlock(c.getAddBlock()));
    else if (c.hasRemoveBlock())
      r.setRemoveBlock(removeBlock(c.getRemoveBlock()));
    else if (c.hasExec())
      r.setExec(exec(c.getExec()));
    else if (c.hasExecInactive())
      r.setExecInactive(execInactive(c.getExecInactive()));
    else if (c.hasQueryPredicate())
      r.setQueryPredicate(query(c.getQueryPredicate()));
    else if (c.hasUpdatePredicate())
    {
      update(c.getUpdatePredicate());
      _workbooks.updated(c.getUpdatePredicate());
    }
    else if (c.hasPredInfo())
      r.setPredInfo(BloxCommand.GetPredicateInfoResponse.newBuilder()
          .setInfo(predicate(name(c.getPredInfo().getPredicate())).info()));
    else if (c.hasPredInfoBulk())
      r.setPredInfoBulk(predicateInfoBulk(c.getPredInfoBulk()));
    else if (c.hasProtoGetDescriptors())
      r.setProtoGetDescriptors(descriptors());
    else if (c.hasImportProtobuf())
      importProtoBuf(c.getImportProtobuf());
    else if (c.hasExportProtobuf())
      r.setExportProtobuf(exportProtoBuf(c.getExportProtobuf()));
    else if (c.hasBindBranchAlias())
      bindBranchAlias(c.getBindBranchAlias());
    else if (c.hasLog())
      _log.append("log: ").append(c.getLog().getMessage()).append('\n');
    else if (c.hasAddProject())
      addProject(c.getAddProject());
    else
      throw new DbException("A command of the transaction names no operation");
    return r.build();
  }

  /** Removes the predicates that executed logic declared in this transaction. */
  void dropLocals()
  {
    for (String name : _locals)
      _branch.predicates.remove(name);
  }

  // ---------------------------------------------------------------- blocks

  /**
   * A block without "active" set is active; one without a name gets a fresh one. The predicates
   * its logic declares are added, unless they exist, and go with the block when it is removed.
   */
  private BloxCommand.AddBlockResponse addBlock(BloxCommand.AddBlock add)
  {
    String name = add.getBlockName();
    if (name.isEmpty())
    {
      do
        name = "block_" + (++_branch.blockCounter);
      while (_branch.blocks.containsKey(name));
    }
    if (_branch.blocks.containsKey(name))
      throw new DbException("Block '" + name + "' already exists");
    boolean active = !add.hasActive() || add.getActive();
    _branch.blocks.put(name, new State.Block(name, add.getLogic().toStringUtf8(),
        add.getLanguage().name(), active));
    for (CommonProto.PredicateInfo info : Declarations.read(add.getLogic().toStringUtf8(), name))
      if (!_branch.predicates.containsKey(info.getQualifiedName()))
        _branch.predicates.put(info.getQualifiedName(),
            new State.Predicate(info, Relations.kinds(info)));
    _log.append("added ").append(active ? "active" : "inactive").append(" block ").append(name)
        .append('\n');
    return BloxCommand.AddBlockResponse.getDefaultInstance();
  }

  /**
   * Installs a project folder: the protocols it declares ({@code PROTOCOL.desc}, as protoc -o
   * writes it) and its blocks ({@code NAME.logic}: block NAME, as FolderLoader reads them). The
   * library path is only logged: no library is looked up.
   */
  private void addProject(BloxCommand.AddProject add)
  {
    File dir = new File(add.getProjectDir());
    File[] list = dir.listFiles();
    if (list == null)
      throw new DbException("Project folder '" + dir + "' does not exist");
    Arrays.sort(list);
    for (File f : list)
      if (f.getName().endsWith(".desc"))
      {
        String protocol = f.getName().substring(0, f.getName().length() - ".desc".length());
        byte[] set = read(f);
        files(protocol, set);
        _branch.protocols.put(protocol, set);
      }
    for (File f : list)
      if (f.getName().endsWith(".logic"))
      {
        String name = f.getName().substring(0, f.getName().length() - ".logic".length());
        if (add.getOverwrite() && _branch.blocks.containsKey(name))
          removeBlock(BloxCommand.RemoveBlock.newBuilder().addBlockName(name).build());
        addBlock(BloxCommand.AddBlock.newBuilder().setBlockName(name)
            .setLogic(ByteString.copyFrom(read(f))).setActive(add.getActive()).build());
      }
    _log.append("added project ").append(dir).append(" (libraries: ").append(add.getLibPath())
        .append(")\n");
  }

  private static byte[] read(File f)
  {
    try
    {
      return Files.readAllBytes(f.toPath());
    }
    catch (IOException e)
    {
      throw new DbException("Could not read " + f + ": " + e.getMessage());
    }
  }

  private BloxCommand.RemoveBlockResponse removeBlock(BloxCommand.RemoveBlock remove)
  {
    for (String name : remove.getBlockNameList())
    {
      State.Block block = _branch.blocks.remove(name);
      if (block == null)
        throw new DbException("Block '" + name + "' does not exist");
      for (CommonProto.PredicateInfo info : Declarations.read(block.logic, name))
        _branch.predicates.remove(info.getQualifiedName());
      _log.append("removed block ").append(name).append('\n');
    }
    return BloxCommand.RemoveBlockResponse.getDefaultInstance();
  }

  /**
   * The logic is not evaluated. A named block must be installed; each return_local name gets the
   * facts of the predicate of that name, or no facts in the columns that the logic's rule for it
   * types (no columns when it types none).
   */
  private BloxCommand.ExecBlockResponse exec(BloxCommand.ExecBlock exec)
  {
    if (exec.hasBlockName() && !exec.hasLogic() && !_branch.blocks.containsKey(exec.getBlockName()))
      throw new DbException("Block '" + exec.getBlockName() + "' does not exist");
    BloxCommand.ExecBlockResponse.Builder r = BloxCommand.ExecBlockResponse.newBuilder();
    for (String local : exec.getReturnLocalList())
    {
      State.Predicate p = _branch.predicates.get(local);
      char[] kinds = Declarations.ruleKinds(exec.getLogic().toStringUtf8(), local, _branch.predicates);
      r.addReturnLocal(p != null ? Relations.relation(local, p.kinds, p.rows) : kinds != null
          ? Relations.relation(local, kinds, new ArrayList<Relations.Row>())
          : BloxCommand.Relation.newBuilder().setName(local).build());
    }
    declareLocals(exec.getLogic().toStringUtf8(), exec.getBlockName());
    _log.append("executed ").append(exec.hasBlockName() ? "block " + exec.getBlockName()
        : exec.getLogic().size() + " bytes of logic").append(" (not evaluated)\n");
    return r.build();
  }

  /**
   * The predicates that executed logic declares live for the transaction: queries after it find
   * them (empty), and dropLocals removes them before the transaction commits.
   */
  private void declareLocals(String logic, String block)
  {
    for (CommonProto.PredicateInfo info : Declarations.read(logic, block))
      if (!_branch.predicates.containsKey(info.getQualifiedName()))
      {
        _branch.predicates.put(info.getQualifiedName(),
            new State.Predicate(info, Relations.kinds(info)));
        _locals.add(info.getQualifiedName());
      }
  }

  /**
   * Runs an installed inactive block: its logic is not evaluated, and each asked-for local
   * predicate hands back the protobuf messages stored under it. For the service query, a
   * _host_workspace input keeps the services of those host workspaces and gives each of them the
   * root workbook services under its own prefix (see WorkbookStore.hostPrefix).
   */
  private BloxCommand.ExecInactiveBlockResponse execInactive(BloxCommand.ExecInactiveBlock exec)
  {
    String name = exec.getBlockName();
    if (name.equals(MeasureRules.EXPORT_BLOCK))
    {
      // The measure logic library's block: MeasureRules does its work.
      new MeasureRules(_branch).export();
      _log.append("executed inactive block ").append(name).append('\n');
      return BloxCommand.ExecInactiveBlockResponse.getDefaultInstance();
    }
    if (name.startsWith(WorkbookStore.BLOCKS))
    {
      // The workbook logic library's block: WorkbookStore does its work.
      _workbooks.ran(exec);
      _log.append("executed inactive block ").append(name).append('\n');
      return BloxCommand.ExecInactiveBlockResponse.getDefaultInstance();
    }
    State.Block block = _branch.blocks.get(name);
    if (block == null || block.active)
      throw new DbException("Unknown inert block name " + name);
    declareLocals(block.logic, name);

    Set<String> hosts = new LinkedHashSet<String>();
    for (BloxCommand.InputBinding input : exec.getInputList())
      if (input.getName().equals(HOST_WORKSPACE_INPUT))
        for (Relations.Row row : Relations.rows(input.getRelation()))
          hosts.add(String.valueOf(row.cells[0].value));

    BloxCommand.ExecInactiveBlockResponse.Builder r =
        BloxCommand.ExecInactiveBlockResponse.newBuilder();
    for (BloxCommand.ReturnLocalProtoBuf ret : exec.getReturnProtobufList())
    {
      State.ProtoBufFacts facts = _branch.protobufFacts.get(ret.getPredicate());
      if (facts != null && !facts.protocol.equals(ret.getProtocol()))
        throw new DbException("Predicate '" + ret.getPredicate() + "' holds messages of protocol '"
            + facts.protocol + "', not '" + ret.getProtocol() + "'");
      BloxCommand.ProtoBufRelation.Builder rel = BloxCommand.ProtoBufRelation.newBuilder()
          .setProtocol(ret.getProtocol()).setPredicate(ret.getPredicate());
      if (facts != null)
        for (byte[] m : facts.messages)
        {
          if (ret.getPredicate().equals(SERVICES_RESULT) && !hosts.isEmpty())
            addForHosts(rel, m, hosts);
          else
            rel.addMessage(ByteString.copyFrom(m));
        }
      r.addReturnProtobuf(rel);
    }
    _log.append("executed inactive block ").append(name).append('\n');
    return r.build();
  }

  private static void addForHosts(BloxCommand.ProtoBufRelation.Builder rel, byte[] message,
      Set<String> hosts)
  {
    Specification.Service service;
    try
    {
      service = Specification.Service.parseFrom(message);
    }
    catch (InvalidProtocolBufferException e)
    {
      throw new DbException("A stored service specification is corrupt: " + e.getMessage());
    }
    if (service.hasHostWorkspace())
    {
      if (hosts.contains(service.getHostWorkspace()))
        rel.addMessage(ByteString.copyFrom(message));
    }
    else
      for (String host : hosts)
        if (WorkbookStore.hostPrefix(service.getPrefix(), host) != null)
          rel.addMessage(service.toBuilder().setHostWorkspace(host)
              .setPrefix(WorkbookStore.hostPrefix(service.getPrefix(), host)).build().toByteString());
  }

  // ---------------------------------------------------------------- predicates

  private static String name(BloxCommand.PredicateName name)
  {
    return name.getGlobalName().getQualifiedName();
  }

  private State.Predicate predicate(String name)
  {
    State.Predicate p = _branch.predicates.get(name);
    if (p == null)
      throw new DbException("Could not find predicate " + name);
    return p;
  }

  /** Without a delta modifier the stored facts; with one, what this transaction changed. */
  private BloxCommand.QueryPredicateResponse query(BloxCommand.QueryPredicate q)
  {
    String name = name(q.getPredicate());
    State.Predicate p = predicate(name);
    List<Relations.Row> rows = p.rows;
    if (q.hasDelta())
    {
      Map<String, List<Relations.Row>> delta =
          q.getDelta() == BloxCommand.DeltaModifier.RETRACTIONS ? _retracted : _asserted;
      rows = delta.containsKey(name) ? delta.get(name) : new ArrayList<Relations.Row>();
    }
    return BloxCommand.QueryPredicateResponse.newBuilder()
        .setRelation(Relations.relation(name, p.kinds, rows)).build();
  }

  /**
   * Asserts, retracts or upserts facts. A predicate that does not exist yet is declared from the
   * relation's column types, all of them keys.
   */
  private void update(BloxCommand.UpdatePredicate u)
  {
    String name = name(u.getPredicate());
    char[] kinds = Relations.kinds(u.getRelation());
    State.Predicate p = _branch.predicates.get(name);
    if (p == null)
    {
      CommonProto.PredicateInfo.Builder info = CommonProto.PredicateInfo.newBuilder()
          .setQualifiedName(name).setDisplayName(name)
          .setDerivationType(CommonProto.PredicateInfo.DerivationType.EXTENSIONAL);
      for (char k : kinds)
        info.addKeyArgument(Relations.typeName(k));
      p = new State.Predicate(info.build(), kinds);
      _branch.predicates.put(name, p);
      _log.append("declared predicate ").append(name).append('\n');
    }
    else if (!java.util.Arrays.equals(p.kinds, kinds) && u.getRelation().getColumnCount() > 0)
      throw new DbException("The relation for predicate " + name + " has columns "
          + new String(kinds) + " where the predicate has " + new String(p.kinds));

    List<Relations.Row> rows = Relations.rows(u.getRelation());
    int keys = p.keyArity();
    for (Relations.Row row : rows)
    {
      if (u.getDelta() == BloxCommand.DeltaModifier.RETRACTIONS)
      {
        if (p.rows.remove(row))
          delta(_retracted, name).add(row);
        continue;
      }
      Relations.Row existing = null;
      if (keys < kinds.length)
        for (Relations.Row r : p.rows)
          if (r.prefix(keys).equals(row.prefix(keys)))
            existing = r;
      if (existing != null && !existing.equals(row))
      {
        if (u.getDelta() != BloxCommand.DeltaModifier.UPSERT)
          throw new DbException("Error: Constraint failure: predicate " + name
              + " already has a value for key " + row.prefix(keys));
        p.rows.remove(existing);
        delta(_retracted, name).add(existing);
      }
      if (!p.rows.contains(row))
      {
        p.rows.add(row);
        delta(_asserted, name).add(row);
      }
    }
    _log.append("updated predicate ").append(name).append(": ").append(rows.size())
        .append(" facts, ").append(u.getDelta()).append('\n');
  }

  private static List<Relations.Row> delta(Map<String, List<Relations.Row>> map, String name)
  {
    List<Relations.Row> rows = map.get(name);
    if (rows == null)
    {
      rows = new ArrayList<Relations.Row>();
      map.put(name, rows);
    }
    return rows;
  }

  /** The info of the named predicates that exist, or of every predicate when none is named. */
  private BloxCommand.GetPredicateInfoBulkResponse predicateInfoBulk(
      BloxCommand.GetPredicateInfoBulk bulk)
  {
    BloxCommand.GetPredicateInfoBulkResponse.Builder r =
        BloxCommand.GetPredicateInfoBulkResponse.newBuilder();
    if (bulk.getPredicateCount() == 0)
      for (State.Predicate p : _branch.predicates.values())
        r.addInfo(p.info());
    else
      for (BloxCommand.PredicateName n : bulk.getPredicateList())
        if (_branch.predicates.containsKey(name(n)))
          r.addInfo(_branch.predicates.get(name(n)).info());
    return r.build();
  }

  // ---------------------------------------------------------------- protobuf messages

  private BloxCommand.GetProtocolDescriptorsResponse descriptors()
  {
    BloxCommand.GetProtocolDescriptorsResponse.Builder r =
        BloxCommand.GetProtocolDescriptorsResponse.newBuilder();
    for (Map.Entry<String, byte[]> e : _branch.protocols.entrySet())
      r.addProtocols(BloxCommand.ProtocolDescriptor.newBuilder().setName(e.getKey())
          .setDescriptorData(ByteString.copyFrom(e.getValue())));
    return r.build();
  }

  /**
   * Stores the message under its protocol and type, replacing the one stored before. When the
   * workspace holds the protocol's descriptor, the type must be in it and the message must parse,
   * and a type given by its simple name is stored (and exported) under its full name.
   */
  private void importProtoBuf(BloxCommand.ImportProtoBuf imp)
  {
    byte[] descriptorSet = _branch.protocols.get(imp.getProtocol());
    String typeName = imp.getTypeName();
    if (descriptorSet != null)
    {
      Descriptors.Descriptor type = findType(imp.getProtocol(), descriptorSet, imp.getTypeName());
      typeName = type.getFullName();
      try
      {
        DynamicMessage.parseFrom(type, imp.getMessage());
      }
      catch (InvalidProtocolBufferException e)
      {
        throw new DbException("Could not parse message of type " + imp.getTypeName() + ": "
            + e.getMessage());
      }
    }
    _branch.messages.put(State.Branch.messageKey(imp.getProtocol(), typeName),
        imp.getMessage().toByteArray());
    // The credentials store's logic is not evaluated: CredentialsStore does its work, and its
    // answer is the message the credentials service exports.
    if (typeName.equals(CredentialsStore.REQUEST))
      _branch.messages.put(State.Branch.messageKey(imp.getProtocol(), CredentialsStore.RESPONSE),
          new CredentialsStore(_branch).answer(imp.getMessage().toByteArray()));
    _workbooks.imported(typeName, imp.getMessage().toByteArray());
    if (imp.getProtocol().equals(MeasureRules.PROTOCOL))
      new MeasureRules(_branch).imported(typeName, imp.getMessage().toByteArray());
    _log.append("imported ").append(imp.getTypeName()).append(" of protocol ")
        .append(imp.getProtocol()).append('\n');
  }

  private BloxCommand.ExportProtoBufResponse exportProtoBuf(BloxCommand.ExportProtoBuf exp)
  {
    byte[] descriptorSet = _branch.protocols.get(exp.getProtocol());
    String typeName = descriptorSet == null ? exp.getTypeName()
        : findType(exp.getProtocol(), descriptorSet, exp.getTypeName()).getFullName();
    byte[] message = _workbooks.answer(exp.getProtocol(), typeName);
    if (message == null)
      message = _branch.messages.get(State.Branch.messageKey(exp.getProtocol(), typeName));
    if (message == null)
      throw new DbException("No message of type " + exp.getTypeName() + " of protocol "
          + exp.getProtocol() + " to export");
    _log.append("exported ").append(exp.getTypeName()).append(" of protocol ")
        .append(exp.getProtocol()).append('\n');
    return BloxCommand.ExportProtoBufResponse.newBuilder()
        .setMessage(ByteString.copyFrom(message)).build();
  }

  /** The message type of a protocol, by full name or, failing that, by simple name. */
  static Descriptors.Descriptor findType(String protocol, byte[] descriptorSet, String typeName)
  {
    Descriptors.Descriptor simple = null;
    for (Descriptors.FileDescriptor fd : files(protocol, descriptorSet))
      for (Descriptors.Descriptor d : fd.getMessageTypes())
      {
        if (d.getFullName().equals(typeName))
          return d;
        if (d.getName().equals(typeName))
          simple = d;
      }
    if (simple == null)
      throw new DbException("Message type " + typeName + " is not in protocol " + protocol);
    return simple;
  }

  /** The files of a FileDescriptorSet, each built on the ones before it that it imports. */
  static List<Descriptors.FileDescriptor> files(String protocol, byte[] descriptorSet)
  {
    try
    {
      Map<String, Descriptors.FileDescriptor> built =
          new HashMap<String, Descriptors.FileDescriptor>();
      List<Descriptors.FileDescriptor> files = new ArrayList<Descriptors.FileDescriptor>();
      for (DescriptorProtos.FileDescriptorProto f : DescriptorProtos.FileDescriptorSet
          .parseFrom(descriptorSet).getFileList())
      {
        Descriptors.FileDescriptor[] deps =
            new Descriptors.FileDescriptor[f.getDependencyCount()];
        for (int i = 0; i < deps.length; i++)
        {
          deps[i] = built.get(f.getDependency(i));
          if (deps[i] == null)
            throw new DbException("Protocol " + protocol + ": " + f.getName() + " imports "
                + f.getDependency(i) + ", which comes later or is missing");
        }
        Descriptors.FileDescriptor fd = Descriptors.FileDescriptor.buildFrom(f, deps);
        built.put(fd.getName(), fd);
        files.add(fd);
      }
      return files;
    }
    catch (InvalidProtocolBufferException e)
    {
      throw new DbException("Protocol " + protocol + " has a corrupt descriptor: "
          + e.getMessage());
    }
    catch (Descriptors.DescriptorValidationException e)
    {
      throw new DbException("Protocol " + protocol + " has an invalid descriptor: "
          + e.getMessage());
    }
  }

  // ---------------------------------------------------------------- branches

  /** The alias only matters to logic, which is not evaluated; the branch must exist. */
  private void bindBranchAlias(BloxCommand.BindBranchAlias bind)
  {
    if (!_workspace.branches.containsKey(bind.getBranchName()))
      throw new DbException("Branch '" + bind.getBranchName() + "' does not exist");
    _log.append("bound alias ").append(bind.getAlias()).append(" to branch ")
        .append(bind.getBranchName()).append('\n');
  }
}
