// Stand-in for the workbook logic library in the database: its inactive blocks
// (lb:web:workbooks:services:...) create workbooks, templates and template instantiations from the
// messages imported in the same transaction and the id the handler asserts as created_id, keep the
// commit/refresh implementations (CRImplementation:post) and look them up (get_by_input); the
// workbook services export what the library computes. The library's logic is not evaluated, so this
// class does its bookkeeping on the branch and answers the exports of the workbook messages
// (protocol workbooksoutput, or any protocol that holds workbooks.proto) from that state. Its
// service query hands a workbook branch the root workbook services (<app>/workbooks/...) again
// under <app>/workbook-<branch>/..., as the workbook handlers address them.
package com.dalbelix.stubs.db;

import com.google.protobuf.Descriptors;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.dalbelix.bloxweb.HttpControl;
import com.dalbelix.bloxweb.workbooks.Workbooks;
import com.dalbelix.connect.BloxCommand;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The workbook library's work for one transaction on one branch. */
final class WorkbookStore
{
  /** The library's inactive blocks; they need not be installed. */
  static final String BLOCKS = "lb:web:workbooks:services:";
  static final String CREATED_ID = "lb:web:workbooks:interface:created_id";
  private static final String OUTPUT = "workbooksoutput";
  /** What the library keeps, as protobuf facts of the branch. */
  private static final String WORKBOOKS = "lb:web:workbooks:Workbook";
  private static final String TEMPLATES = "lb:web:workbooks:WorkbookTemplate";
  private static final String CRIS = "lb:web:workbooks:CRImplementation";

  private final State.Branch _branch;
  /** The ids this transaction asserted as created_id. */
  private final List<String> _createdIds = new ArrayList<String>();
  /** The messages this transaction imported, by simple type name. */
  private final Map<String, byte[]> _imported = new HashMap<String, byte[]>();
  /** The library blocks this transaction ran (without the BLOCKS prefix), and their inputs. */
  private final Set<String> _ran = new HashSet<String>();
  private final Map<String, String> _inputs = new HashMap<String, String>();

  WorkbookStore(State.Branch branch)
  {
    _branch = branch;
  }

  void imported(String typeName, byte[] message)
  {
    _imported.put(typeName.substring(typeName.lastIndexOf('.') + 1), message);
  }

  /** Runs a library block: CRImplementation:post keeps the imported implementations. */
  void ran(BloxCommand.ExecInactiveBlock exec)
  {
    String block = exec.getBlockName().substring(BLOCKS.length());
    _ran.add(block);
    for (BloxCommand.InputBinding input : exec.getInputList())
      for (Relations.Row row : Relations.rows(input.getRelation()))
        _inputs.put(input.getName(), String.valueOf(row.cells[0].value));
    if (block.equals("CRImplementation:post"))
      for (Workbooks.CRImplementation cri : parse(Workbooks.CRImplementationList.getDefaultInstance(),
          _imported.get("CRImplementationList")).getCriList())
      {
        for (Iterator<byte[]> it = facts(CRIS).messages.iterator(); it.hasNext();)
        {
          Workbooks.CRImplementation old = parse(Workbooks.CRImplementation.getDefaultInstance(), it.next());
          if (old.getId().equals(cri.getId()) && old.getName().equals(cri.getName())
              && old.getCommit() == cri.getCommit())
            it.remove();
        }
        facts(CRIS).messages.add(cri.toByteArray());
      }
  }

  /**
   * The answer to an export of a type of workbooks.proto (by full name, or by simple name in
   * protocol workbooksoutput), or null for any other type.
   */
  byte[] answer(String protocol, String typeName)
  {
    String type = null;
    for (Descriptors.Descriptor d : Workbooks.getDescriptor().getMessageTypes())
      if (d.getFullName().equals(typeName) || (protocol.equals(OUTPUT) && d.getName().equals(typeName)))
        type = d.getName();
    if (type == null)
      return null;
    Message m;
    if (type.equals("Workbook"))
      m = workbook();
    else if (type.equals("WorkbookList"))
      m = Workbooks.WorkbookList.newBuilder().addAllWorkbooks(find(WORKBOOKS,
          Workbooks.Workbook.getDefaultInstance(), _createdIds)).build();
    else if (type.equals("WorkbookTemplate"))
    {
      List<Workbooks.WorkbookTemplate> t =
          find(TEMPLATES, Workbooks.WorkbookTemplate.getDefaultInstance(), _createdIds);
      m = t.isEmpty() ? Workbooks.WorkbookTemplate.getDefaultInstance() : t.get(0);
    }
    else if (type.equals("WorkbookTemplateList"))
      m = Workbooks.WorkbookTemplateList.newBuilder().addAllTemplates(find(TEMPLATES,
          Workbooks.WorkbookTemplate.getDefaultInstance(), parameter("template_id").isEmpty() ? null
          : parameter("template_id"))).build();
    else if (type.equals("TemplateEntitiesList"))
      m = entities();
    else if (type.equals("CRImplementationList"))
      m = implementations();
    else if (type.equals("DeleteWorkbooksResponse"))
      m = delete();
    else if (type.equals("CommitRefreshResponse") || type.equals("Response"))
      return new byte[0]; // the commit, refresh and add-users services answer an empty message
    else
      return null;
    return m.toByteArray();
  }

  /**
   * The workbook that workbooks_create, workbook_templates_create or template_instantiation_init
   * made of the imported message (and keeps), else the kept workbook whose id was asserted.
   */
  private Workbooks.Workbook workbook()
  {
    Workbooks.Workbook wb;
    if (_ran.contains("workbooks_create"))
    {
      wb = parse(Workbooks.Workbook.getDefaultInstance(), _imported.get("Workbook")).toBuilder()
          .setId(_createdIds.isEmpty() ? "" : _createdIds.get(0)).build();
    }
    else if (_ran.contains("workbook_templates_create"))
    {
      Workbooks.WorkbookTemplate t =
          parse(Workbooks.WorkbookTemplate.getDefaultInstance(), _imported.get("WorkbookTemplate"));
      keep(TEMPLATES, t.getId(), t);
      return from(t).setId(t.getId()).setTemplateId(t.getId()).setName(t.getName()).build();
    }
    else if (_ran.contains("template_instantiation_init"))
    {
      Workbooks.TemplateInstantiation inst =
          parse(Workbooks.TemplateInstantiation.getDefaultInstance(), _imported.get("TemplateInstantiation"));
      List<Workbooks.WorkbookTemplate> t = find(TEMPLATES, Workbooks.WorkbookTemplate.getDefaultInstance(),
          java.util.Collections.singletonList(inst.getTemplateId()));
      if (t.isEmpty())
        return Workbooks.Workbook.newBuilder().setErrorCode("WBT_UNKNOWN_TEMPLATE")
            .setError("No template with id '" + inst.getTemplateId() + "'").build();
      Workbooks.PositionAccessSpec.Builder access = Workbooks.PositionAccessSpec.newBuilder();
      for (Workbooks.PositionIdentifier p : inst.getValuesList())
        access.addPositionAccess(Workbooks.PositionAccess.newBuilder().setPosition(p));
      wb = from(t.get(0)).setId(inst.getId()).setTemplateId(t.get(0).getId())
          .setTemplateName(t.get(0).getName())
          .setOlapModel(Workbooks.OlapModel.newBuilder().setPositionAccess(access)).build();
    }
    else
    {
      List<Workbooks.Workbook> kept = find(WORKBOOKS, Workbooks.Workbook.getDefaultInstance(), _createdIds);
      return kept.isEmpty() ? Workbooks.Workbook.getDefaultInstance() : kept.get(0);
    }
    keep(WORKBOOKS, wb.getId(), wb);
    return wb;
  }

  /** A workbook with the template's checkout and merge methods and parent. */
  private static Workbooks.Workbook.Builder from(Workbooks.WorkbookTemplate t)
  {
    Workbooks.Workbook.Builder b = Workbooks.Workbook.newBuilder()
        .setMergeMethod(t.getMergeMethod()).setParentWorkbook(t.getParentWorkbook());
    return t.hasCheckoutMethod() ? b.setCheckoutMethod(t.getCheckoutMethod()) : b;
  }

  /** The entity predicates of the levels of the queried template's positions. */
  private Workbooks.TemplateEntitiesList entities()
  {
    Workbooks.TemplateEntitiesList.Builder list = Workbooks.TemplateEntitiesList.newBuilder();
    String id = parse(Workbooks.TemplateEntitiesQuery.getDefaultInstance(),
        _imported.get("TemplateEntitiesQuery")).getTemplateId();
    for (Workbooks.WorkbookTemplate t : find(TEMPLATES, Workbooks.WorkbookTemplate.getDefaultInstance(),
        java.util.Collections.singletonList(id)))
      for (Workbooks.PositionAccessTemplate p : t.getPositionAccessTemplates().getPositionAccessList())
        list.addEntityNames(p.getLevel().getPredicate());
    return list.build();
  }

  /**
   * CRImplementation:get_by_input: the kept implementations of the group and direction for the
   * workbook, or for the template it was made from.
   */
  private Workbooks.CRImplementationList implementations()
  {
    Workbooks.CRImplementationList.Builder list = Workbooks.CRImplementationList.newBuilder();
    if (!_ran.contains("CRImplementation:get_by_input"))
      return list.build();
    String id = _inputs.get("workbook_id");
    List<Workbooks.Workbook> wb = find(WORKBOOKS, Workbooks.Workbook.getDefaultInstance(),
        java.util.Collections.singletonList(id));
    String template = wb.isEmpty() ? id : wb.get(0).getTemplateId();
    for (byte[] m : facts(CRIS).messages)
    {
      Workbooks.CRImplementation cri = parse(Workbooks.CRImplementation.getDefaultInstance(), m);
      if ((cri.getId().equals(id) || cri.getId().equals(template))
          && cri.getName().equals(_inputs.get("group_name"))
          && String.valueOf(cri.getCommit()).equals(_inputs.get("commit")))
        list.addCri(cri);
    }
    return list.build();
  }

  /** The workbooks that the request's workbook-id parameters (or all=true) name go. */
  private Workbooks.DeleteWorkbooksResponse delete()
  {
    Workbooks.DeleteWorkbooksResponse.Builder r = Workbooks.DeleteWorkbooksResponse.newBuilder();
    List<String> ids = parameter("workbook-id");
    boolean all = parameter("all").contains("true");
    for (Iterator<byte[]> it = facts(WORKBOOKS).messages.iterator(); it.hasNext();)
    {
      Workbooks.Workbook wb = parse(Workbooks.Workbook.getDefaultInstance(), it.next());
      if (all || ids.contains(wb.getId()))
      {
        it.remove();
        r.addDeleted(wb.getId());
      }
    }
    return r.build();
  }

  /** The values of a parameter of the HTTP request imported in this transaction. */
  private List<String> parameter(String name)
  {
    List<String> values = new ArrayList<String>();
    byte[] request = _imported.get("Request");
    if (request != null)
      for (HttpControl.Field f : parse(HttpControl.Request.getDefaultInstance(), request).getUri()
          .getParameterList())
        if (f.getName().equals(name))
          values.addAll(f.getValueList());
    return values;
  }

  void updated(BloxCommand.UpdatePredicate update)
  {
    if (update.getPredicate().getGlobalName().getQualifiedName().equals(CREATED_ID))
      for (Relations.Row row : Relations.rows(update.getRelation()))
        _createdIds.add(String.valueOf(row.cells[0].value));
  }


  /**
   * The prefix under which a workbook branch gets a root workbook service, or null when it gets
   * none: /app/workbooks/txn/* on host ws@b1 is /app/workbook-b1/txn/*.
   */
  static String hostPrefix(String prefix, String host)
  {
    int at = host.indexOf('@');
    int i = prefix.indexOf("/workbooks/");
    if (at < 0 || i < 0)
      return null;
    return prefix.substring(0, i) + "/workbook-" + host.substring(at + 1)
        + prefix.substring(i + "/workbooks".length());
  }

  private void keep(String facts, String id, Message m)
  {
    for (Iterator<byte[]> it = facts(facts).messages.iterator(); it.hasNext();)
      if (idOf(facts, it.next()).equals(id))
        it.remove();
    facts(facts).messages.add(m.toByteArray());
  }

  /** The kept messages whose ids are given; all of them for null. */
  @SuppressWarnings("unchecked")
  private <T extends Message> List<T> find(String facts, T type, List<String> ids)
  {
    List<T> found = new ArrayList<T>();
    for (byte[] m : facts(facts).messages)
      if (ids == null || ids.contains(idOf(facts, m)))
        found.add(parse(type, m));
    return found;
  }

  private static String idOf(String facts, byte[] m)
  {
    return facts.equals(TEMPLATES) ? parse(Workbooks.WorkbookTemplate.getDefaultInstance(), m).getId()
        : parse(Workbooks.Workbook.getDefaultInstance(), m).getId();
  }

  private State.ProtoBufFacts facts(String name)
  {
    State.ProtoBufFacts f = _branch.protobufFacts.get(name);
    if (f == null)
    {
      f = new State.ProtoBufFacts(OUTPUT);
      _branch.protobufFacts.put(name, f);
    }
    return f;
  }

  @SuppressWarnings("unchecked")
  private static <T extends Message> T parse(T type, byte[] m)
  {
    try
    {
      return m == null ? type : (T) type.newBuilderForType().mergeFrom(m).build();
    }
    catch (InvalidProtocolBufferException e)
    {
      throw new DbException("Could not parse a workbook message: " + e.getMessage());
    }
  }
}
