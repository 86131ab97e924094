package com.weldevex.org.mozilla.javascript.ast;

/**
 * AST node for an empty expression.
 */
public class EmptyExpression extends AstNode {

    {
        // Set in an instance initializer so every constructor gets this node type. It runs after
        // super(), so it replaces any type the parent set.
        type = 129;
    }

    public EmptyExpression() {
    }

    public EmptyExpression(int pos) {
        super(pos);
    }

    public EmptyExpression(int pos, int len) {
        super(pos, len);
    }

    /**
     * The source representation for an empty expr is only the indentation.
     */
    @Override
    public String toSource(int depth) {
        // Nothing follows the indentation. Depth 0 yields an empty string.
        return makeIndent(depth);
    }

    /**
     * Visits this node.
     */
    @Override
    public void visit(NodeVisitor v) {
        v.visit(this);
    }
}
