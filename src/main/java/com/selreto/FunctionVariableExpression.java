package com.selreto;

import com.selreto.causal.ExpressionEngine;

/**
 * Function variable expression.
 */
public final class FunctionVariableExpression implements QueryExpression, Cloneable {

    /**
     * The clone is shallow; clearing owner makes the copy editable again even when the original is
     * read-only.
     */
    @Override
    public final Expression copy() {
        try {
            FunctionVariableExpression copy = (FunctionVariableExpression) super.clone();
            // copy should not belong to a variable
            copy.owner = null;
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new UnsupportedOperationException();
        }
    }

    private Variable owner;

    /**
     * Ensures expression is syntactically correct.
     * 
     * @param expression expression to check.
     */
    public static void validateSyntax(String expression) {
        // The text is wrapped in braces on separate lines so that it parses as a block; a syntax
        // error surfaces as an exception from the parser.
        expression = "{" + "\r\n" + expression + "\r\n" + "}";
        ExpressionEngine.validateSyntax(expression);
    }

    /**
     * Constructs a new FunctionVariableExpression instance.
     *
     * @param expressionText The text that represents the expression.
     * @param returnType The return type of this expression.
     */
    public FunctionVariableExpression(String expressionText, ExpressionReturnType returnType) { 
        // Owner is still null here, so these setters cannot hit the read-only check.
        setText(expressionText);
        setReturnType(returnType);
    }

    private String text;

    /**
     * Gets the text that represents this expression.
     *
     * @return The text that represents this expression.
     */
    @Override
    public final String getText() {
        return text;
    }

    /**
     * Sets the text that represents this expression.
     *
     * @param value The text that represents this expression.
     */
    @Override
    public final void setText(String value) {
        assertNotReadOnly();
        this.text = value;
    }

    /**
     * Once an owner is set, text and return type are frozen; they become writable again only when
     * owner is reset to null.
     */
    private void assertNotReadOnly() {
        if (this.owner != null)
            throw new IllegalStateException("Expression is read-only when assigned to a node.");
    }

    /**
     * The variable that this expression belongs to or null.
     */
    @Override
    public final Variable getOwner() {
        return owner;
    }

    /**
     * The variable that this expression belongs to or null.
     */
    final void setOwner(Variable owner) {
        // There is no read-only check here, so ownership can always be changed within the package.
        this.owner = owner;
    }

    /**
     * The return type of this expression.
     */
    private ExpressionReturnType returnType;

    /**
     * Gets the return type of this expression.
     */
    @Override
    public final ExpressionReturnType getReturnType() {
        return returnType;
    }

    /**
     * Sets the return type of this expression.
     */
    public final void setReturnType(ExpressionReturnType value) {
        assertNotReadOnly();
        returnType = value;
    }

}
