/*
 * Abstract base AST node for XML fragments; its instance initializer sets node type 146 before any
 * constructor body runs.
 */
package com.weldevex.org.mozilla.javascript.ast;

/**
 * XML fragment in an E4X literal.
 */
public abstract class XmlFragment extends AstNode {

    {
        type = 146;
    }

    public XmlFragment() {
    }

    public XmlFragment(int pos) {
        super(pos);
    }

    public XmlFragment(int pos, int len) {
        super(pos, len);
    }
}
