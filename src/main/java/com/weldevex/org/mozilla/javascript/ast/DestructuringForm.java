package com.weldevex.org.mozilla.javascript.ast;

/**
 * Mix-in for nodes that can be the LHS of a destructuring assignment.
 * They must implement this interface in order for the parser to try to
 * reparse the LHS as a destructuring form.  Nodes that do not implement
 * this interface will simply be flagged as invalid assignment targets
 * if they are not valid simple assignment targets.
 * <p>
 * This interface is used for both array literals (which are ambiguous
 * with array comprehensions until the with either a for..in or a '='
 * to its right), and for object literals (whose curly-braces syntax is
 * also used for compound statements and is thus syntactically ambiguous
 * until the parser sees a following '=').
 */
public interface DestructuringForm { 

    /**
     * The parser sets true once it has reparsed this node as a destructuring target rather than an
     * ordinary literal.
     */
    void setIsDestructuring(boolean destructuring);

    /**
     * True only after the parser has committed to the destructuring reading.
     */
    boolean isDestructuring();
}
