// Stand-in for the rules part of the measure service's logic library in the database: the
// library keeps the rules imported into protocol lb:web:measure_language (a Program by the measure
// service's installs, one Rule at a time by RuleAnalysis), and its inactive block
// measure:rule_export gathers them into the Program that the measure service then exports. The
// library's logic is not evaluated, so this class does that work on the branch: it keeps the
// imported rules and builds the Program from them.
package com.dalbelix.stubs.db;

import com.google.protobuf.Descriptors;
import com.google.protobuf.InvalidProtocolBufferException;
import com.dalbelix.bloxweb.measure.MeasureLanguage;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/** Keeps the measure rules of one branch and exports them as a Program. */
final class MeasureRules
{
  static final String PROTOCOL = "lb:web:measure_language";
  static final String EXPORT_BLOCK = "measure:rule_export";
  /** The imported rules, serialized MeasureLanguage.Rule messages in the order they came. */
  static final String RULES = "measure:rule";

  private final State.Branch _branch;

  MeasureRules(State.Branch branch)
  {
    _branch = branch;
  }

  /**
   * Keeps the rules of an imported Program or Rule (type given by full or simple name); a named
   * rule replaces the kept rule of that name. Other types are not rules and are left alone.
   */
  void imported(String typeName, byte[] message)
  {
    List<MeasureLanguage.Rule> rules;
    try
    {
      if (is(typeName, MeasureLanguage.Program.getDescriptor()))
        rules = MeasureLanguage.Program.parseFrom(message).getRuleList();
      else if (is(typeName, MeasureLanguage.Rule.getDescriptor()))
        rules = Collections.singletonList(MeasureLanguage.Rule.parseFrom(message));
      else
        return;
    }
    catch (InvalidProtocolBufferException e)
    {
      throw new DbException("Could not parse the measure rules: " + e.getMessage());
    }
    State.ProtoBufFacts kept = _branch.protobufFacts.get(RULES);
    if (kept == null)
    {
      kept = new State.ProtoBufFacts(PROTOCOL);
      _branch.protobufFacts.put(RULES, kept);
    }
    for (MeasureLanguage.Rule rule : rules)
    {
      if (rule.hasName())
        for (Iterator<byte[]> it = kept.messages.iterator(); it.hasNext();)
        {
          MeasureLanguage.Rule old = rule(it.next());
          if (old.hasName() && old.getName().equals(rule.getName()))
            it.remove();
        }
      kept.messages.add(rule.toByteArray());
    }
  }

  /** Runs measure:rule_export: the kept rules become the Program of the protocol. */
  void export()
  {
    MeasureLanguage.Program.Builder program = MeasureLanguage.Program.newBuilder();
    State.ProtoBufFacts kept = _branch.protobufFacts.get(RULES);
    if (kept != null)
      for (byte[] m : kept.messages)
        program.addRule(rule(m));
    byte[] descriptorSet = _branch.protocols.get(PROTOCOL);
    String type = MeasureLanguage.Program.getDescriptor().getName();
    if (descriptorSet != null)
      type = Commands.findType(PROTOCOL, descriptorSet, type).getFullName();
    _branch.messages.put(State.Branch.messageKey(PROTOCOL, type), program.build().toByteArray());
  }

  private static boolean is(String typeName, Descriptors.Descriptor type)
  {
    return typeName.equals(type.getFullName()) || typeName.equals(type.getName());
  }

  private static MeasureLanguage.Rule rule(byte[] message)
  {
    try
    {
      return MeasureLanguage.Rule.parseFrom(message);
    }
    catch (InvalidProtocolBufferException e)
    {
      throw new DbException("A kept measure rule is corrupt: " + e.getMessage());
    }
  }
}
