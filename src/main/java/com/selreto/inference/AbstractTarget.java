/*
 * Abstract syntax-node base that passes its token kind straight to NodeBase.
 */
package com.selreto.inference;

abstract class AbstractTarget extends NodeBase {

	AbstractTarget(TokenKind kind) {
		super(kind);
	}

}
