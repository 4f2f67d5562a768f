/*
 * Abstract syntax-node base that passes its token kind straight to NodeBase.
 */
package com.selreto.inference;

abstract class ExpressionNode extends NodeBase
{
	ExpressionNode(TokenKind context) 
	{
		super(context);
	}
}
