/*
 * Abstract syntax-node base that only forwards its token kind to NodeBase.
 */
package com.selreto.inference;

abstract class AbstractQueryNode extends NodeBase {

	AbstractQueryNode(TokenKind kind) {
		super(kind);
	}

}
