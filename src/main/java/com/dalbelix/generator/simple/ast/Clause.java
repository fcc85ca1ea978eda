package com.dalbelix.generator.simple.ast;

/**
 * A top-level statement of a logic program: a rule, a constraint, a comment, a pragma, a script,
 * or a list of those. toString() prints its logic source text.
 */
public interface Clause {

  /**
   * Appends the logic source text of this clause, without a trailing line break.
   */
  void print(StringBuilder sb);
}
