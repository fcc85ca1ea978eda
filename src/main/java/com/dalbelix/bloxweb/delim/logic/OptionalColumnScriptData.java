/*
 * Accumulates the pieces for optional-column logic. It gathers disjunct expressions that generate
 * wraps in a DisList, argument clauses, and a map from each variable to the headers that require
 * it. The hasRequiredBinding flag decides whether the disjunction is needed at all.
 */
package com.dalbelix.bloxweb.delim.logic;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.dalbelix.bloxweb.delim.PredicateBinding;
import com.dalbelix.generator.simple.DatalogBuilder;
import com.dalbelix.generator.simple.ast.Clause;
import com.dalbelix.generator.simple.ast.ClauseList;
import com.dalbelix.generator.simple.ast.DisList;
import com.dalbelix.generator.simple.ast.Expr;
import com.dalbelix.generator.simple.ast.Var;

import java.util.List;
import java.util.Map;

public class OptionalColumnScriptData {
  
  boolean hasRequiredBinding = false;

  final List<Expr> body = Lists.newArrayList();

  final List<Clause> argument = Lists.newArrayList();

  final Map<Var, List<String>> requiredVariables = Maps.newHashMap();

  public Expr generate() {
    // Wraps the collected disjuncts in the order they were added.
    return new DisList(body);
   }


  public void addDisjunctionExpression(PredicateBinding binding, List<Var> args, Expr expr) {
    // Only expr is stored. The binding and args parameters do not affect the result.
    body.add(expr);
  }


  public void addArgumentClauses(ClauseList clauses) {
    this.argument.addAll(clauses.getClauses());
  }

  public ClauseList getArgumentClauses() {
    return DatalogBuilder.list(argument);
  }
  

  /**
   * Records header against every variable in args, creating its list on first use. Adding the same
   * header twice keeps both entries.
   */
  public void require(String header, List<Var> args) {
    for (Var arg : args) {
      if (!requiredVariables.containsKey(arg)) {
        requiredVariables.put(arg, Lists.<String>newArrayList());
      }
      requiredVariables.get(arg).add(header);
    }
  }

  public Map<Var, List<String>> getRequiredVariables() {
    // Returns the internal map itself, so changes made by callers show up here.
    return this.requiredVariables;
  }
  


  public boolean isDisjunctionNecessary() {
    // The disjunction is needed only while no binding has been marked as required.
    return !this.hasRequiredBinding;
  }

  public void setHasRequiredBinding() {
    this.hasRequiredBinding = true;
  }

  
}
