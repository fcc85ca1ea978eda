// Stand-in for the database server's workspace storage: workspaces, their branches, and per
// branch the installed blocks, predicates with their facts and info, stored protobuf messages and
// protocol descriptors. Kept in memory; Database writes it to a folder when one is set.
package com.dalbelix.stubs.db;

import com.google.protobuf.InvalidProtocolBufferException;
import com.dalbelix.common.protocol.CommonProto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The stored state; every class here is copied whole for branches and transactions. */
final class State
{
  /** The branch that a workspace name without "@branch" means. */
  static final String DEFAULT_BRANCH = "master";

  private State()
  {
  }

  /** A workspace: its branches by name, the default branch among them. */
  static final class Workspace implements Serializable
  {
    private static final long serialVersionUID = 1L;

    final Map<String, Branch> branches = new LinkedHashMap<String, Branch>();

    Workspace()
    {
      branches.put(DEFAULT_BRANCH, new Branch());
    }

    Workspace copy()
    {
      Workspace w = new Workspace();
      w.branches.clear();
      for (Map.Entry<String, Branch> e : branches.entrySet())
        w.branches.put(e.getKey(), e.getValue().copy());
      return w;
    }
  }

  /** The content of one branch of a workspace. */
  static final class Branch implements Serializable
  {
    private static final long serialVersionUID = 1L;

    final Map<String, Block> blocks = new LinkedHashMap<String, Block>();
    final Map<String, Predicate> predicates = new LinkedHashMap<String, Predicate>();
    /** Protobuf messages by protocol and type: key is messageKey(protocol, type). */
    final Map<String, byte[]> messages = new LinkedHashMap<String, byte[]>();
    /** Protobuf messages that local predicates hold, as inactive blocks return them. */
    final Map<String, ProtoBufFacts> protobufFacts = new LinkedHashMap<String, ProtoBufFacts>();
    /** Protocol descriptors: name to serialized FileDescriptorSet. */
    final Map<String, byte[]> protocols = new LinkedHashMap<String, byte[]>();
    /** Numbers the blocks added without a name. */
    int blockCounter;

    Branch copy()
    {
      Branch b = new Branch();
      b.blocks.putAll(blocks);
      for (Map.Entry<String, Predicate> e : predicates.entrySet())
        b.predicates.put(e.getKey(), e.getValue().copy());
      b.messages.putAll(messages);
      for (Map.Entry<String, ProtoBufFacts> e : protobufFacts.entrySet())
        b.protobufFacts.put(e.getKey(), e.getValue().copy());
      b.protocols.putAll(protocols);
      b.blockCounter = blockCounter;
      return b;
    }

    static String messageKey(String protocol, String type)
    {
      return protocol + "\u0000" + type;
    }
  }

  /** An installed block. Its logic is kept as text and never evaluated. */
  static final class Block implements Serializable
  {
    private static final long serialVersionUID = 1L;

    final String name;
    final String logic;
    final String language;
    final boolean active;

    Block(String name, String logic, String language, boolean active)
    {
      this.name = name;
      this.logic = logic;
      this.language = language;
      this.active = active;
    }
  }

  /** A predicate: its info (a serialized CommonProto.PredicateInfo), column kinds and facts. */
  static final class Predicate implements Serializable
  {
    private static final long serialVersionUID = 1L;

    final byte[] info;
    final char[] kinds;
    final List<Relations.Row> rows = new ArrayList<Relations.Row>();

    Predicate(CommonProto.PredicateInfo info, char[] kinds)
    {
      this.info = info.toByteArray();
      this.kinds = kinds;
    }

    CommonProto.PredicateInfo info()
    {
      try
      {
        return CommonProto.PredicateInfo.parseFrom(info);
      }
      catch (InvalidProtocolBufferException e)
      {
        throw new IllegalStateException(e);
      }
    }

    /** Columns that form the key: all of them unless the info names value arguments. */
    int keyArity()
    {
      return kinds.length - info().getValueArgumentCount();
    }

    Predicate copy()
    {
      Predicate p = new Predicate(info(), kinds);
      p.rows.addAll(rows);
      return p;
    }
  }

  /** The protobuf messages of one local predicate, all of one protocol. */
  static final class ProtoBufFacts implements Serializable
  {
    private static final long serialVersionUID = 1L;

    final String protocol;
    final List<byte[]> messages = new ArrayList<byte[]>();

    ProtoBufFacts(String protocol)
    {
      this.protocol = protocol;
    }

    ProtoBufFacts copy()
    {
      ProtoBufFacts f = new ProtoBufFacts(protocol);
      f.messages.addAll(messages);
      return f;
    }
  }
}
