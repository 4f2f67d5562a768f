/*
 * Adds a separate type and text to an identifier token: the name stays with the parent, while text
 * and value both return the stored text.
 */
package com.selreto;

final class TypedIdentifierToken extends IdentifierToken {

    private NetworkContext type;
    private String text;

    TypedIdentifierToken(NetworkContext _type, String _name, String _text) {
        super(_name);
        type = _type;
        text = _text;
    }

    @Override
    public final NetworkContext getType() {
        return type;
    }
    @Override
    public final String getText() {
        return text;
    }
    @Override
    public final Object getValue() {
        return text;
    }
}
