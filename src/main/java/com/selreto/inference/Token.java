package com.selreto.inference;

/**
 * A token: an identifier with its text, or a punctuation or keyword token of a kind.
 */
final class Token extends Expression
{
    private final TokenKind kind;

    final String text;

    private Token(TokenKind kind, String text)
    {
        super(1);
        this.kind = kind;
        this.text = text;
    }

    /**
     * An identifier token; it has no kind.
     */
    static Token createIdentifier(String text)
    {
        return new Token(null, text);
    }

    static Token fromKind(TokenKind kind)
    {
        return new Token(kind, null);
    }

    /**
     * The token's kind, null for an identifier.
     */
    TokenKind getKind()
    {
        return kind;
    }
}
