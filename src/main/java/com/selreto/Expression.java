package com.selreto;

/**
 * An expression given by its text, such as a variable's function or a distribution expression.
 */
public interface Expression {

    /**
     * Returns a copy of the expression, belonging to nothing.
     */
    Expression copy();

    /**
     * Gets the text of the expression.
     */
    String getText();
}
