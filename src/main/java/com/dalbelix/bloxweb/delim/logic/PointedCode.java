/*
 * Pairs a pointer value with a list of generated code items. Static helpers flatten a list of
 * pairs into all their code, optionally followed by one last pair's code, or into their pointers
 * alone, preserving list order throughout.
 */
package com.dalbelix.bloxweb.delim.logic;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * A pointer to some code.
 */
public class PointedCode<POINTER, CODE> {

  final List<CODE> code;
  final POINTER pointer;

  public PointedCode(POINTER p, List<CODE> code) {
    this.pointer = p;
    // Stores the given list itself rather than copying it.
    this.code = code;
  }

  public PointedCode(POINTER p, CODE c) {
    this.pointer = p;
    // Single-item and empty code use immutable lists.
    this.code = ImmutableList.of(c);
  }

  public PointedCode(POINTER p) {
    this.pointer = p;
    this.code = ImmutableList.of();
  }


  static <POINTER, CODE> List<CODE> collectCode(List<PointedCode<POINTER, CODE>> l) {
    List<CODE> b = Lists.newArrayList();
    for (PointedCode<POINTER, CODE> r : l) {
      b.addAll(r.code);
    }
    return b;    
      
  }

  /**
   * Same as the single-argument form, with last's code appended after everything in l.
   */
  static <POINTER, CODE> List<CODE> collectCode(List<PointedCode<POINTER, CODE>> l, PointedCode<POINTER, CODE> last) {
    List<CODE> b = Lists.newArrayList();
    for (PointedCode<POINTER, CODE> r : l) {
      b.addAll(r.code);
    }
    b.addAll(last.code);
    return b;    
      
  }

  /**
   * Gives one pointer per pair, in list order, including duplicates.
   */
  static <POINTER, CODE> List<POINTER> collectPointers(List<PointedCode<POINTER, CODE>> l ) {
    List<POINTER> b = Lists.newArrayList();
    for (PointedCode<POINTER, CODE> r : l) {
      b.add(r.pointer);
    }

    return b;
  }
  
}
