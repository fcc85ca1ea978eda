/*
 * Builds a predicate name that refers to a global predicate by its qualified name, and returns the
 * builder unbuilt so callers can still change it.
 */
package com.dalbelix.bloxweb.connectblox;

import com.dalbelix.connect.BloxCommand;

public class CommandBloxUtil
{
  public static BloxCommand.PredicateName.Builder predicateName(String qualifiedName) {
    return BloxCommand.PredicateName.newBuilder()
        .setGlobalName(BloxCommand.GlobalPredicateName.newBuilder()
        .setQualifiedName(qualifiedName));
  }
}
