/*
 * Declares one generator of a text fragment that takes a negation flag.
 */
package com.dalbelix.bloxweb.workbooks.logic;

public interface MergeMethodImplementation {
    public String generate(boolean negate);
}
