/*
 * Base syntax node that stores the kind's raw value, maps it back to a kind for describe, and
 * declares visitor dispatch.
 */
package com.selreto.inference;

abstract class NodeBase extends Expression {

	NodeBase(TokenKind kind) {
		super(kind.getValue());
	}

	public final String describe() {
		return KindMapper.map(getRawKind()).toString();
	}

	public abstract <TResult> TResult accept(SyntaxVisitor<TResult> visitor);

}
