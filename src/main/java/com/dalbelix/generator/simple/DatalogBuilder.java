package com.dalbelix.generator.simple;

import com.google.common.collect.ImmutableList;
import com.dalbelix.generator.simple.ast.Assign;
import com.dalbelix.generator.simple.ast.Atom;
import com.dalbelix.generator.simple.ast.BinaryOp;
import com.dalbelix.generator.simple.ast.Cases;
import com.dalbelix.generator.simple.ast.Clause;
import com.dalbelix.generator.simple.ast.ClauseList;
import com.dalbelix.generator.simple.ast.Comment;
import com.dalbelix.generator.simple.ast.ConList;
import com.dalbelix.generator.simple.ast.Constraint;
import com.dalbelix.generator.simple.ast.Delta;
import com.dalbelix.generator.simple.ast.DisList;
import com.dalbelix.generator.simple.ast.Expr;
import com.dalbelix.generator.simple.ast.Fun;
import com.dalbelix.generator.simple.ast.Literal;
import com.dalbelix.generator.simple.ast.Noop;
import com.dalbelix.generator.simple.ast.Not;
import com.dalbelix.generator.simple.ast.Orelse;
import com.dalbelix.generator.simple.ast.Pragma;
import com.dalbelix.generator.simple.ast.Refmode;
import com.dalbelix.generator.simple.ast.Rule;
import com.dalbelix.generator.simple.ast.Script;
import com.dalbelix.generator.simple.ast.Var;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

/**
 * Static factories for logic expressions and clauses. Strings given where expressions are
 * expected become variables, printed as written.
 */
public final class DatalogBuilder {

  private DatalogBuilder() {
  }

  /*************************************************************
   * Terms
   ************************************************************/

  public static Var var(String name) {
    return new Var(name);
  }

  public static Literal literal(String text) {
    return new Literal(text);
  }

  public static Literal stringLiteral(String text) {
    return Literal.quoted(text);
  }

  public static Fun fun(String name, Expr... args) {
    return new Fun(name, Arrays.asList(args));
  }

  public static Fun fun(String name, List<? extends Expr> args) {
    return new Fun(name, args);
  }

  /**
   * Converts each name with var, in the given order, into an immutable list; this is the shared
   * path for every factory that takes String arguments.
   */
  static List<Expr> vars(String... names) {
    ImmutableList.Builder<Expr> b = ImmutableList.builder();
    for (String n : names) {
      b.add(var(n));
    }
    return b.build();
  }

  /*************************************************************
   * Atoms and formulas
   ************************************************************/

  public static Atom atom(String pred, String... args) {
    // Every argument string becomes a Var, so atom("p", "x", "y") is an Atom named p over the Vars
    // x and y.
    return new Atom(pred, vars(args));
  }

  public static Atom atom(String pred, Expr first, Expr... more) {
    // Requiring first keeps this overload apart from the String varargs one and ensures at least
    // one Expr; the arguments stay in call order.
    return new Atom(pred, ImmutableList.<Expr>builder().add(first).addAll(Arrays.asList(more)).build());
  }

  public static Atom atom(String pred, List<? extends Expr> args) {
    return new Atom(pred, args);
  }

  public static Assign assign(Expr lhs, Expr rhs) {
    return new Assign(lhs, rhs);
  }

  /**
   * "pred[a1, ..., an-1] = an": the last name is the value, the others the keys.
   */
  public static Assign funAssign(String pred, String... args) {
    // funAssign("price", "p", "d", "v") makes the Vars p, d and v, then the function price over
    // the sublist [p, d], assigned to v. With no names the subList end is -1 and the call fails.
    List<Expr> all = vars(args);
    return assign(fun(pred, all.subList(0, all.size() - 1)), all.get(all.size() - 1));
  }

  public static Assign funAssignWithVal(String pred, String[] keys, String value) {
    // All keys go to the function and the value stands apart, so the names that funAssign("f",
    // "k", "v") takes build the same shape here.
    return assign(fun(pred, vars(keys)), var(value));
  }

  public static BinaryOp op(Expr lhs, BinaryOp.Operator op, Expr rhs) {
    return new BinaryOp(lhs, op, rhs);
  }

  public static Expr not(Expr e) {
    return new Not(e);
  }

  /**
   * "v = value orelse fallback".
   */
  public static Expr orelse(Var v, Expr value, Expr fallback) {
    return new Orelse(v, value, fallback);
  }

  public static ConList conList(Expr... exprs) {
    return new ConList(Arrays.asList(exprs));
  }

  public static ConList conList(List<? extends Expr> exprs, Expr... more) {
    // The list comes first and more after it; ConList then flattens any nested conjunction among
    // them.
    return new ConList(ImmutableList.<Expr>builder().addAll(exprs).addAll(Arrays.asList(more)).build());
  }

  public static ConList conList(Expr first, List<? extends Expr> more) {
    return new ConList(ImmutableList.<Expr>builder().add(first).addAll(more).build());
  }

  public static DisList disList(Expr... exprs) {
    return new DisList(Arrays.asList(exprs));
  }

  public static Delta insert(Expr e) {
    return new Delta(Delta.Kind.INSERT, e);
  }

  public static Delta delete(Expr e) {
    return new Delta(Delta.Kind.DELETE, e);
  }

  public static Delta upsert(Expr e) {
    return new Delta(Delta.Kind.UPSERT, e);
  }

  /**
   * "pred(to:from)": to is the entity, from its refmode value.
   */
  public static Expr refmode(String pred, Expr to, Expr from) {
    // When this Refmode is wrapped in insert in a rule head, DatalogEnv.validateEnv looks for it
    // to find entities the head creates.
    return new Refmode(pred, to, from);
  }

  public static Cases cases(List<? extends Expr> keys, List<? extends Expr> values,
                            List<Cases.Branch> branches) {
    return new Cases(keys, values, branches);
  }

  public static Cases cases(List<? extends Expr> keys, Expr value, Cases.Branch... branches) {
    // The single value is wrapped in a one-element list for the Cases constructor.
    return new Cases(keys, ImmutableList.of(value), Arrays.asList(branches));
  }

  public static Cases.Branch branch(ConList condition, ConList assignments) {
    return new Cases.Branch(condition, assignments);
  }

  /**
   * All assignments but the last form the condition, the last one is the result. A single
   * assignment gives the fallback branch.
   */
  public static Cases.Branch simpleBranch(Assign... assigns) {
    List<Assign> l = Arrays.asList(assigns);
    // simpleBranch(a, b, c) gives the condition (a, b) and the assignments (c). With only a, the
    // condition is empty and the branch prints as otherwise. With zero assignments the subList end
    // is -1 and the call fails.
    return branch(new ConList(l.subList(0, l.size() - 1)), conList(l.get(l.size() - 1)));
  }

  public static Noop noop() {
    // Returns the shared Noop; ConList and ClauseList drop it, so it can fill a slot that should
    // produce nothing.
    return Noop.INSTANCE;
  }

  /*************************************************************
   * Clauses
   ************************************************************/

  public static Clause rule(Expr head) {
    // conList() has no members, so the rule has an empty body.
    return new Rule(conList(head), conList());
  }

  public static Clause rule(Expr head, Expr body) {
    // A ConList given as head or body is flattened into the clause's conjunction rather than
    // nested.
    return new Rule(conList(head), conList(body));
  }

  public static Constraint constraint(Expr lhs) {
    return new Constraint(conList(lhs), conList());
  }

  public static Constraint constraint(Expr lhs, Expr rhs) {
    return new Constraint(conList(lhs), conList(rhs));
  }

  public static Clause comment(String text) {
    return new Comment(text);
  }

  /**
   * "name[`arg] = value.", or "name[] = value." when arg is null or empty.
   */
  public static Clause pragma(String name, String arg, String value) {
    return new Pragma(name, arg, value);
  }

  /**
   * "lang:pulse(`pred).": the predicate's facts last one transaction.
   */
  public static Clause pulsePredicate(String pred) {
    return new Pragma("lang:pulse", pred, null);
  }

  public static ClauseList list(Clause... clauses) {
    return new ClauseList(Arrays.asList(clauses));
  }

  public static ClauseList list(List<? extends Clause> clauses) {
    return new ClauseList(clauses);
  }

  public static Clause script(Expr header, ClauseList clauses, Expr body) {
    // header and body are each wrapped as conjunctions, while clauses stays a ClauseList.
    return new Script(conList(header), clauses, conList(body));
  }

  /**
   * Declares pred as a delimited file: its path, delimiter, column names (optional columns in
   * brackets), mode ("import ..." or "export ...") and, when given, the column that receives the
   * line offset of each row.
   */
  public static ClauseList file(String pred, String path, String delimiter, Optional<String> columnNames,
                                String mode, Optional<String> offsetColumn) {
    ClauseList l = list(
        pragma("lang:physical:filePath", pred, Literal.quoted(path).getText()),
        pragma("lang:physical:delimiter", pred, Literal.quoted(delimiter).getText()));
    if (columnNames.isPresent()) {
      l.add(pragma("lang:physical:columnNames", pred, Literal.quoted(columnNames.get()).getText()));
    }
    l.add(pragma("lang:physical:fileMode", pred, Literal.quoted(mode.trim()).getText()));
    if (offsetColumn.isPresent()) {
      l.add(pragma("lang:physical:offsetColumn", pred, Literal.quoted(offsetColumn.get()).getText()));
    }
    return l;
  }

  public static ClauseList export_file(String pred, String path, String delimiter, String columnNames) {
    // Builds an export file that has column names and no offset column.
    return file(pred, path, delimiter, Optional.of(columnNames), "export", Optional.<String>empty());
  }
}
