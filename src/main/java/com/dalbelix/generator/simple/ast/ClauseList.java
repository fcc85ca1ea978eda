package com.dalbelix.generator.simple.ast;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * An ordered list of clauses. Nested lists are flattened and no-ops dropped as clauses are added.
 */
public final class ClauseList implements Clause {

  private final List<Clause> _clauses = Lists.newArrayList();

  public ClauseList() {
  }

  public ClauseList(List<? extends Clause> clauses) {
    for (Clause c : clauses) {
      add(c);
    }
  }

  public ClauseList add(Clause c) {
    if (c instanceof ClauseList) {
      _clauses.addAll(((ClauseList) c)._clauses);
    } else if (c != null && !(c instanceof Noop)) {
      _clauses.add(c);
    }
    return this;
  }

  /**
   * A new list of these clauses followed by the given ones.
   */
  public ClauseList append(Clause... more) {
    ClauseList r = new ClauseList(_clauses);
    for (Clause c : more) {
      r.add(c);
    }
    return r;
  }

  /**
   * A new list of the given clauses followed by these.
   */
  public ClauseList prepend(Clause... before) {
    ClauseList r = new ClauseList(Arrays.asList(before));
    return r.add(this);
  }

  /**
   * A new list without repeated clauses (same text); the first occurrence stays. Comments are
   * kept as they are.
   */
  public ClauseList unique() {
    ClauseList r = new ClauseList();
    Set<String> seen = new LinkedHashSet<>();
    for (Clause c : _clauses) {
      if (c instanceof Comment || seen.add(c.toString())) {
        r.add(c);
      }
    }
    return r;
  }

  public List<Clause> getClauses() {
    return _clauses;
  }

  public boolean isEmpty() {
    return _clauses.isEmpty();
  }

  /**
   * One clause per line; a blank line follows every clause that is not a comment.
   */
  @Override
  public void print(StringBuilder sb) {
    for (int i = 0; i < _clauses.size(); i++) {
      Clause c = _clauses.get(i);
      c.print(sb);
      sb.append(c instanceof Comment || i == _clauses.size() - 1 ? "\n" : "\n\n");
    }
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    print(sb);
    return sb.toString();
  }
}
