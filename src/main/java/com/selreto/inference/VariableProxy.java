package com.selreto.inference;

import com.selreto.Variable;

/**
 * Proxy for node variable.
 */
@ExpressionTypePresent
final class VariableProxy {

    /**
     * Name, description and alias are copied once. Node is not set here, so it stays null until it
     * is assigned.
     */
    VariableProxy(/* @in */ Variable source) {
        this.Name = source.getName();
        this.Description = source.getDescription();
        this.ExpressionAlias = source.getExpressionAlias();
        // Built after the scalar fields, and each StateProxy holds this proxy as its Variable.
        this.States = new StatesProxy(source, this);
    }

    /**
     * Name of the variable.
     */
    @ExpressionMemberPresent
    public final String Name;

    /**
     * Description of the variable.
     */
    @ExpressionMemberPresent
    public final String Description;

    /**
     * Expression alias of the variable.
     */
    @ExpressionMemberPresent
    public final String ExpressionAlias;

    /**
     * States of the variable.
     */
    @ExpressionMemberPresent
    public final StatesProxy States;

    /**
     * Node this variable belongs to.
     */
    @ExpressionMemberPresent
    public NodeProxy Node;
}
