/*
 * Collects one case branch per optional-column predicate, along with the union of their argument
 * variables. It then emits them as a single DatalogBuilder cases expression. The guard is only
 * needed when no binding is required and there are at least two branches.
 */
package com.dalbelix.bloxweb.delim.logic;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.dalbelix.generator.simple.DatalogBuilder;
import com.dalbelix.generator.simple.ast.Cases;
import com.dalbelix.generator.simple.ast.Var;

import java.util.Collections;
import java.util.List;
import java.util.Set;

public final class OptionalColumnGuard {

  /**
   * Hash set, so duplicate variables across predicates are merged and the order given to cases is
   * unspecified.
   */
  final Set<Var> vars = Sets.newHashSet();

  final List<Cases.Branch> branches = Lists.newArrayList();

  boolean hasRequiredBinding = false;

  public Cases generate() {
    return DatalogBuilder.cases(Lists.newArrayList(vars), 
        Collections.emptyList(), branches);
  }

  public void add(String name, List<Var> args) {

    vars.addAll(args);
    // Each branch pairs the predicate applied to args, assigned to "_", with an assignment of "_"
    // to "0".
    branches.add(DatalogBuilder.simpleBranch(DatalogBuilder.assign(DatalogBuilder.fun(name, args), DatalogBuilder.literal("_")), DatalogBuilder.assign(DatalogBuilder.literal("_"), DatalogBuilder.literal("0"))));


  }

  public boolean isNecessary() {
    // Example: with two branches and no required binding, the result is true. A single branch, or
    // any required binding, makes it false.
    return !hasRequiredBinding && branches.size() > 1;
  }

  public void setHasRequiredBinding() {
    this.hasRequiredBinding = true;
  }

}
