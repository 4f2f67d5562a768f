/*
 * Holds a name as an identifier-kind token; its name, value and text all return that same string.
 */
package com.selreto;

class IdentifierToken extends Token {
    private String name;

    IdentifierToken(String _name) {
        super(NetworkContext.IDENTIFIER_TOKEN);
        name = _name;
    }

    /**
     * Final, so subclasses can change text and value but not the name.
     */
    @Override
    public final String getName() {
        return name;
    }

    @Override
    public Object getValue() {
        return name;
    }

    @Override
    public String getText() {
        return name;
    }
}
