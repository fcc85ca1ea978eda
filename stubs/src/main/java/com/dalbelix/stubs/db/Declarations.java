// Stand-in for the database's reading of the predicate declarations in a block's logic: only
// clauses of the form "atoms -> type atoms." are read, e.g. "p(x), p_id(x:s) -> string(s).",
// "p(x) -> int(x).", "f[x] = y -> p(x), int(y)." or "flag() -> ."; rules, atoms with an untyped
// variable and everything else are skipped, and nothing is evaluated. A local predicate ("_p") of
// a named block is "block:_p". The column types of a predicate that a rule defines, such as a
// query's "_(x) <- p[y] = x.", come from the known predicates that its body binds them with.
package com.dalbelix.stubs.db;

import com.dalbelix.common.protocol.CommonProto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Declarations
{
  /** name(args) or name[keys] = value */
  private static final Pattern ATOM =
      Pattern.compile("([\\w:]+)\\s*(?:\\(([^()]*)\\)|\\[([^\\[\\]]*)\\]\\s*=\\s*(\\w+))");

  private Declarations()
  {
  }

  /**
   * The predicates the logic declares. A unary atom whose variable has no type on the right is an
   * entity, and the type of that variable; an atom "r(x:s)" is the refmode of x's entity.
   */
  static List<CommonProto.PredicateInfo> read(String logic, String block)
  {
    List<CommonProto.PredicateInfo> out = new ArrayList<CommonProto.PredicateInfo>();
    String text = logic.replaceAll("//[^\n]*", "").replaceAll("(?s)/\\*.*?\\*/", "");
    for (String clause : text.split("\\.(?=\\s|$)"))
    {
      int arrow = clause.indexOf("->");
      if (arrow < 0 || clause.contains("<-"))
        continue;
      Map<String, String> types = new HashMap<String, String>();
      Matcher m = ATOM.matcher(clause.substring(arrow + 2));
      while (m.find())
        if (m.group(2) != null && m.group(2).trim().matches("\\w+"))
          types.put(m.group(2).trim(), m.group(1));

      List<String[]> heads = new ArrayList<String[]>();
      m = ATOM.matcher(clause.substring(0, arrow));
      while (m.find())
        heads.add(new String[] { m.group(1), m.group(2) != null ? m.group(2) : m.group(3),
            m.group(4) });
      Map<String, CommonProto.PredicateInfo.Builder> entities =
          new HashMap<String, CommonProto.PredicateInfo.Builder>();
      for (String[] h : heads)
      {
        if (h[0].startsWith("_") && !block.isEmpty())
          h[0] = block + ":" + h[0];
        String arg = h[1].trim();
        if (h[2] == null && arg.matches("\\w+") && !types.containsKey(arg))
        {
          types.put(arg, h[0]);
          entities.put(arg, info(h[0]).addKeyArgument(h[0]).setIsEntity(true));
        }
      }
      for (String[] h : heads)
      {
        String[] args = h[1].split(",");
        CommonProto.PredicateInfo.Builder info = entities.get(args[0].trim());
        if (info != null && info.getQualifiedName().equals(h[0]))
          continue;
        info = info(h[0]);
        for (String a : h[1].trim().isEmpty() ? new String[0] : args)
        {
          String[] kv = a.trim().split("\\s*:\\s*");
          info.addKeyArgument(type(types, kv[0]));
          if (kv.length > 1)
          {
            info.addValueArgument(type(types, kv[1])).setIsRefMode(true);
            if (entities.containsKey(kv[0]))
              entities.get(kv[0]).setRefModeName(h[0]);
          }
        }
        if (h[2] != null)
          info.addValueArgument(type(types, h[2]));
        if (!info.getKeyArgumentList().contains("") && !info.getValueArgumentList().contains(""))
          out.add(info.build());
      }
      for (CommonProto.PredicateInfo.Builder e : entities.values())
        out.add(e.build());
    }
    return derived(text, out);
  }

  /**
   * The column kinds of the predicate that a rule of the logic defines: each head variable takes
   * its type from a body atom of a known predicate; null when the logic has no such rule or a
   * variable stays untyped.
   */
  static char[] ruleKinds(String logic, String name, Map<String, State.Predicate> known)
  {
    for (String clause : logic.split("\\.(?=\\s|$)"))
    {
      int arrow = clause.indexOf("<-");
      Matcher head = ATOM.matcher(arrow < 0 ? "" : clause.substring(0, arrow).trim());
      if (!head.matches() || !head.group(1).equals(name) || head.group(2) == null)
        continue;
      String[] vars = head.group(2).split("\\s*,\\s*");
      char[] kinds = new char[vars.length];
      Matcher body = ATOM.matcher(clause.substring(arrow + 2));
      while (body.find())
      {
        State.Predicate p = known.get(body.group(1));
        String args = body.group(2) != null ? body.group(2) : body.group(3) + "," + body.group(4);
        List<String> at = java.util.Arrays.asList(args.trim().split("\\s*,\\s*"));
        for (int i = 0; p != null && i < vars.length; i++)
          if (at.indexOf(vars[i].trim()) >= 0 && at.size() == p.kinds.length)
            kinds[i] = p.kinds[at.indexOf(vars[i].trim())];
      }
      return new String(kinds).indexOf('\0') < 0 ? kinds : null;
    }
    return null;
  }

  /** The declared predicates that a rule of the logic derives (not as a delta +p) are derived. */
  private static List<CommonProto.PredicateInfo> derived(String text,
      List<CommonProto.PredicateInfo> declared)
  {
    List<String> heads = new ArrayList<String>();
    for (String clause : text.split("\\.(?=\\s|$)"))
      if (clause.contains("<-"))
      {
        Matcher m = ATOM.matcher(clause.substring(0, clause.indexOf("<-")));
        while (m.find())
          if (m.start() == 0 || "+-^".indexOf(clause.charAt(m.start() - 1)) < 0)
            heads.add(m.group(1));
      }
    for (int i = 0; i < declared.size(); i++)
      if (heads.contains(declared.get(i).getQualifiedName()))
        declared.set(i, declared.get(i).toBuilder().setDerivationType(
            CommonProto.PredicateInfo.DerivationType.DERIVED_AND_STORED).build());
    return declared;
  }

  private static CommonProto.PredicateInfo.Builder info(String name)
  {
    return CommonProto.PredicateInfo.newBuilder().setQualifiedName(name).setDisplayName(name)
        .setDerivationType(CommonProto.PredicateInfo.DerivationType.EXTENSIONAL);
  }

  /** The type of a variable, or "" when the clause gives none (the atom is then skipped). */
  private static String type(Map<String, String> types, String var)
  {
    String t = types.get(var);
    return t == null ? "" : t;
  }
}
