package com.dalbelix.generator.simple;

import com.google.common.collect.Sets;
import com.dalbelix.generator.simple.ast.Clause;
import com.dalbelix.generator.simple.ast.ClauseList;
import com.dalbelix.generator.simple.ast.ConList;
import com.dalbelix.generator.simple.ast.Delta;
import com.dalbelix.generator.simple.ast.DisList;
import com.dalbelix.generator.simple.ast.Expr;
import com.dalbelix.generator.simple.ast.Not;
import com.dalbelix.generator.simple.ast.Refmode;
import com.dalbelix.generator.simple.ast.Rule;
import com.dalbelix.generator.simple.ast.Script;
import com.dalbelix.generator.simple.ast.Var;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A logic program: checks its clauses and prints them as logic source text.
 */
public final class DatalogEnv {

  private final ClauseList _clauses;

  public DatalogEnv(List<? extends Clause> clauses) {
    this._clauses = new ClauseList(clauses);
  }

  public DatalogEnv(ClauseList clauses) {
    this._clauses = new ClauseList(clauses.getClauses());
  }

  /**
   * Every variable used in the head of a rule (also inside a script) must be bound by a
   * non-negated part of its body, or be an entity the head creates with "+refmode(e:v)". Throws IllegalStateException naming the variable and the rule
   * otherwise.
   */
  public void validateEnv() {
    validate(_clauses);
  }

  private static void validate(ClauseList clauses) {
    for (Clause c : clauses.getClauses()) {
      if (c instanceof Rule) {
        Rule r = (Rule) c;
        Set<String> bound = boundVars(r.getBody());
        bound.addAll(createdEntities(r.getHead(), bound));
        for (String v : allVars(r.getHead())) {
          if (!bound.contains(v)) {
            throw new IllegalStateException(
                "Variable '" + v + "' is used in the head of a rule but not bound in its body:\n" + r);
          }
        }
      } else if (c instanceof Script) {
        validate(((Script) c).getClauses());
      }
    }
  }

  /**
   * Entities created in a head by "+refmode(e:v)" with v bound.
   */
  static Set<String> createdEntities(ConList head, Set<String> bound) {
    Set<String> r = Sets.newHashSet();
    for (Expr e : head.getExprs()) {
      if (e instanceof Delta && ((Delta) e).getKind() == Delta.Kind.INSERT && ((Delta) e).getExpr() instanceof Refmode) {
        List<Expr> args = ((Delta) e).getExpr().children();
        if (bound.containsAll(allVars(args.get(1)))) {
          r.addAll(allVars(args.get(0)));
        }
      }
    }
    return r;
  }

  /**
   * Named variables, without the anonymous one and constants.
   */
  static Set<String> allVars(Expr e) {
    final Set<String> vars = new LinkedHashSet<>();
    e.walk(x -> {
      if (x instanceof Var && !((Var) x).isAnonymous() && !((Var) x).isConstant()) {
        vars.add(((Var) x).getName());
      }
    });
    return vars;
  }

  /**
   * Variables bound by e: those outside negations, and for a disjunction those bound by every
   * disjunct.
   */
  static Set<String> boundVars(Expr e) {
    if (e instanceof Not) {
      return Sets.newHashSet();
    }
    if (e instanceof Var) {
      return allVars(e);
    }
    if (e instanceof DisList) {
      Set<String> r = null;
      for (Expr d : ((DisList) e).getExprs()) {
        Set<String> b = boundVars(d);
        if (r == null) {
          r = b;
        } else {
          r.retainAll(b);
        }
      }
      return r == null ? Sets.<String>newHashSet() : r;
    }
    Set<String> r = Sets.newHashSet();
    for (Expr child : e.children()) {
      r.addAll(boundVars(child));
    }
    return r;
  }

  public ClauseList getClauses() {
    return _clauses;
  }

  @Override
  public String toString() {
    return _clauses.toString();
  }
}
