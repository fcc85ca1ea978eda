// Stand-in for installing a web-services workspace into the database server: reads a folder of
// text-format messages (the lb:web:config version, service, realm and CORS specifications, file
// bindings, protocol descriptors, predicates, facts, stored messages) into one workspace, in the
// form the web server's workspace scan reads back.
package com.dalbelix.stubs.db;

import com.google.protobuf.ByteString;
import com.google.protobuf.DescriptorProtos;
import com.google.protobuf.DynamicMessage;
import com.google.protobuf.Message;
import com.google.protobuf.TextFormat;
import com.dalbelix.bloxweb.delim.DelimitedFile;
import com.dalbelix.bloxweb.internal.Specification;
import com.dalbelix.common.protocol.CommonProto;
import com.dalbelix.connect.BloxCommand;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Folder layout (file names are matched by suffix; every other file is skipped):
 * <ul>
 * <li>{@code version.txt}: the lb:web:config version, a number (2 when the file is missing)</li>
 * <li>{@code NAME.service.txt}, {@code NAME.realm.txt}, {@code NAME.cors.txt}: a
 * Specification.Service, Realm or CORSRule; {@code NAME.binding.txt}: a
 * DelimitedFile.FileBinding</li>
 * <li>{@code PROTOCOL.desc} (as protoc -o writes it, with --include_imports) or
 * {@code PROTOCOL.desc.txt} (text format): the FileDescriptorSet of protocol PROTOCOL</li>
 * <li>{@code NAME.predicate.txt}: a CommonProto.PredicateInfo; {@code NAME.relation.txt}: a
 * BloxCommand.Relation whose facts are added to the predicate it names</li>
 * <li>{@code messages/PROTOCOL/TYPE.txt}: a message of that type and protocol, stored as an
 * ImportProtoBuf would store it</li>
 * <li>{@code NAME.logic}: an active block NAME with the file's text (not evaluated)</li>
 * </ul>
 * The scan's query blocks and every block a service names are installed as inactive blocks.
 */
final class FolderLoader
{
  static final String VERSION_PREDICATE = "lb:web:config:version:version";
  static final String PROTOCOL = "bloxweb_internal";
  static final String[][] QUERIES = {
      { "service.txt", "lb:web:config:query_services", Commands.SERVICES_RESULT },
      { "realm.txt", "lb:web:config:query_realms", "lb:web:config:query_realms:_result" },
      { "cors.txt", "lb:web:config:query_cors", "lb:web:config:query_cors:_result" },
      { "binding.txt", "lb:web:delim:query", "lb:web:delim:query:bindings" } };

  private FolderLoader()
  {
  }

  /** Loads the folder into the named workspace, which it creates or replaces. */
  static void load(Database db, String workspace, File dir) throws IOException
  {
    if (!dir.isDirectory())
      throw new IOException("Not a folder: " + dir);
    State.Workspace ws = new State.Workspace();
    State.Branch branch = ws.branches.get(State.DEFAULT_BRANCH);
    Commands commands = new Commands(ws, branch, new StringBuilder());
    File[] list = dir.listFiles();
    Arrays.sort(list);

    // protocols first: messages are checked against them
    for (File f : list)
    {
      String n = f.getName();
      if (n.endsWith(".desc"))
        branch.protocols.put(strip(n, ".desc"), Files.readAllBytes(f.toPath()));
      else if (n.endsWith(".desc.txt"))
      {
        DescriptorProtos.FileDescriptorSet.Builder set =
            DescriptorProtos.FileDescriptorSet.newBuilder();
        parse(f, set);
        branch.protocols.put(strip(n, ".desc.txt"), set.build().toByteArray());
      }
    }
    for (String protocol : branch.protocols.keySet())
      Commands.files(protocol, branch.protocols.get(protocol));

    File versionFile = new File(dir, "version.txt");
    long version = versionFile.isFile() ? Long.parseLong(text(versionFile).trim()) : 2;
    CommonProto.PredicateInfo versionInfo = CommonProto.PredicateInfo.newBuilder()
        .setQualifiedName(VERSION_PREDICATE).setDisplayName(VERSION_PREDICATE)
        .addValueArgument("int")
        .setDerivationType(CommonProto.PredicateInfo.DerivationType.EXTENSIONAL).build();
    branch.predicates.put(VERSION_PREDICATE,
        new State.Predicate(versionInfo, Relations.kinds(versionInfo)));
    commands.run(update(BloxCommand.Relation.newBuilder().setName(VERSION_PREDICATE)
        .addColumn(BloxCommand.Column.newBuilder().setInt64Column(
            BloxCommand.Int64Column.newBuilder().addValues(version))).build()));

    for (File f : list)
      if (f.getName().endsWith(".predicate.txt"))
      {
        CommonProto.PredicateInfo.Builder info = CommonProto.PredicateInfo.newBuilder();
        parse(f, info);
        branch.predicates.put(info.getQualifiedName(),
            new State.Predicate(info.build(), Relations.kinds(info.build())));
      }
    for (File f : list)
      if (f.getName().endsWith(".relation.txt"))
      {
        BloxCommand.Relation.Builder relation = BloxCommand.Relation.newBuilder();
        parse(f, relation);
        commands.run(update(relation.build()));
      }

    Set<String> serviceBlocks = new LinkedHashSet<String>();
    for (String[] query : QUERIES)
    {
      State.ProtoBufFacts facts = new State.ProtoBufFacts(PROTOCOL);
      for (File f : list)
        if (f.getName().endsWith("." + query[0]))
        {
          Message m = parse(f, builder(query[0]));
          facts.messages.add(m.toByteArray());
          if (m instanceof Specification.Service)
          {
            serviceBlocks.addAll(((Specification.Service) m).getBlockNameList());
            serviceBlocks.addAll(((Specification.Service) m).getAfterFixpointBlockNameList());
          }
        }
      branch.protobufFacts.put(query[2], facts);
      addBlock(commands, branch, query[1], false, "");
    }
    for (String block : serviceBlocks)
      addBlock(commands, branch, block, false, "");

    for (File f : list)
      if (f.getName().endsWith(".logic"))
        addBlock(commands, branch, strip(f.getName(), ".logic"), true, text(f));

    File messages = new File(dir, "messages");
    File[] protocols = messages.isDirectory() ? messages.listFiles() : new File[0];
    Arrays.sort(protocols);
    for (File protocolDir : protocols)
    {
      File[] files = protocolDir.listFiles();
      if (files == null)
        continue;
      Arrays.sort(files);
      String protocol = protocolDir.getName();
      byte[] set = branch.protocols.get(protocol);
      for (File f : files)
      {
        if (!f.getName().endsWith(".txt"))
          continue;
        if (set == null)
          throw new IOException(f + ": the folder has no descriptor of protocol " + protocol);
        String type = strip(f.getName(), ".txt");
        DynamicMessage.Builder m =
            DynamicMessage.newBuilder(Commands.findType(protocol, set, type));
        parse(f, m);
        commands.run(BloxCommand.Command.newBuilder().setImportProtobuf(
            BloxCommand.ImportProtoBuf.newBuilder().setProtocol(protocol)
                .setTypeName(m.getDescriptorForType().getFullName())
                .setMessage(m.build().toByteString())).build());
      }
    }

    db.putWorkspace(workspace, ws);
  }

  private static Message.Builder builder(String suffix)
  {
    if (suffix.equals("service.txt"))
      return Specification.Service.newBuilder();
    if (suffix.equals("realm.txt"))
      return Specification.Realm.newBuilder();
    if (suffix.equals("cors.txt"))
      return Specification.CORSRule.newBuilder();
    return DelimitedFile.FileBinding.newBuilder();
  }

  private static void addBlock(Commands commands, State.Branch branch, String name,
      boolean active, String logic)
  {
    if (branch.blocks.containsKey(name))
      return;
    commands.run(BloxCommand.Command.newBuilder().setAddBlock(BloxCommand.AddBlock.newBuilder()
        .setBlockName(name).setActive(active).setLogic(ByteString.copyFromUtf8(logic))).build());
  }

  private static BloxCommand.Command update(BloxCommand.Relation relation)
  {
    return BloxCommand.Command.newBuilder().setUpdatePredicate(
        BloxCommand.UpdatePredicate.newBuilder()
            .setPredicate(BloxCommand.PredicateName.newBuilder().setGlobalName(
                BloxCommand.GlobalPredicateName.newBuilder()
                    .setQualifiedName(relation.getName())))
            .setDelta(BloxCommand.DeltaModifier.UPSERT).setRelation(relation)).build();
  }

  private static Message parse(File f, Message.Builder builder) throws IOException
  {
    try
    {
      TextFormat.merge(text(f), builder);
    }
    catch (TextFormat.ParseException e)
    {
      throw new IOException(f + ": " + e.getMessage(), e);
    }
    return builder.build();
  }

  private static String text(File f) throws IOException
  {
    return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
  }

  private static String strip(String name, String suffix)
  {
    return name.substring(0, name.length() - suffix.length());
  }

  /** Parses "WORKSPACE=FOLDER" arguments of the --load option. */
  static List<String[]> parseLoads(List<String> args)
  {
    List<String[]> loads = new ArrayList<String[]>();
    for (String a : args)
    {
      int eq = a.indexOf('=');
      if (eq <= 0)
        throw new IllegalArgumentException("--load takes WORKSPACE=FOLDER, not " + a);
      loads.add(new String[] { a.substring(0, eq), a.substring(eq + 1) });
    }
    return loads;
  }
}
