/*
 * Abstract expression node base that only forwards its context to the ExpressionNode constructor.
 */
package com.selreto;

abstract class AbstractSourceNode extends ExpressionNode {

    AbstractSourceNode(NetworkContext context) {
        super(context);

    }

}
