/*
 * Abstract expression node that only passes its containing token kind up.
 */
package com.selreto.inference;

abstract class BaseQueryNode extends ExpressionNode {

    BaseQueryNode(TokenKind containingContext) {
        super(containingContext);
    }

}
