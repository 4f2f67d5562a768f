/*
 * Token node whose text and value come from its kind. Plain tokens look up fixed text through
 * SyntaxFacts, and a static table holds one shared instance per kind from TILDE_TOKEN through
 * END_OF_FILE_TOKEN for fromKind to return. Tokens with their own text or value come from the
 * static create methods, which return ValueSyntaxToken, IdentifierSyntaxToken or
 * SimpleSyntaxToken. Because accept is final, every token, subclasses included, reaches visitors
 * through visitSyntaxToken.
 */
package com.selreto.inference;

class SyntaxToken extends NodeBase
{
    public SyntaxToken(TokenKind kind)
    {
        super(kind);
    }

    public String getText() {
        return SyntaxFacts.getTokenText(KindMapper.toKind(super.getRawKind()));
    }
    public Object getValue() {
        // True and false keywords yield Boolean values and the null keyword yields null; every
        // other kind falls back to its text.
        switch(KindMapper.toKind(super.getRawKind())) {
            case TRUE_KEYWORD:
                return true;
            case FALSE_KEYWORD:
                return false;
            case NULL_KEYWORD:
                return null;
            default:
                return getText();
        }
    }
    public String getValueText() {
        return getText();
    }

    public TokenKind getContextualKind() {
        // Here this is the same expression as the mapped raw kind, so SyntaxParser.checkContextual
        // accepts these tokens whenever the first contextual check passed.
        return KindMapper.toKind(super.getRawKind());
    }

    private static TokenKind firstKind = TokenKind.TILDE_TOKEN;
    private static TokenKind lastKind = TokenKind.END_OF_FILE_TOKEN;
    /**
     * The table is sized by END_OF_FILE_TOKEN's code so it can be indexed directly by code;
     * entries below TILDE_TOKEN's code are never filled.
     */
    private static final SyntaxToken[] tokenCache = new SyntaxToken[lastKind.getCode() + 1];

    static {
        int first = firstKind.getCode();
        int last = lastKind.getCode();
        for(TokenKind kind : TokenKind.values()) {
            int c = kind.getCode();
            if(c >= first && c <= last) {
                tokenCache[c] = new SyntaxToken(kind);
            }
        }
    }
    static SyntaxToken fromKind(TokenKind kind)
    {
        // Codes beyond the cached range never return a token. Those from TILDE_TOKEN up to
        // END_OF_LINE_TRIVIA throw UnsupportedOperationException. Other kinds throw
        // IllegalArgumentException unless they are one of the listed contextual kinds, and those
        // also end in UnsupportedOperationException.
        if(kind.getCode() > lastKind.getCode()) {
            if(kind.getCode() >= TokenKind.TILDE_TOKEN.getCode() && kind.getCode() < TokenKind.END_OF_LINE_TRIVIA.getCode()) {
                throw new UnsupportedOperationException();
            }

            boolean isValidContextualKind = false;
            switch(kind)
            {
                case LOAD_KEYWORD:
                case NULLABLE_KEYWORD:
                case ENABLE_KEYWORD:
                case INTERPOLATED_STRING_TOKEN:
                case INTERPOLATED_STRING_START_TOKEN:
                case INTERPOLATED_VERBATIM_STRING_START_TOKEN:
                case INTERPOLATED_STRING_TEXT_TOKEN:
                case INTERPOLATED_STRING_END_TOKEN:
                case UNDERSCORE_TOKEN:
                    isValidContextualKind = true;
                    break;
                default:
                    isValidContextualKind = false;
                    break;
            }
            if(!isValidContextualKind) {
                throw new IllegalArgumentException("Error, found syntax token kind [" + kind + "]");
            }
            throw new UnsupportedOperationException();
        }
        else {
            // Shared instances are returned, so callers get the same object for the same kind.
            return tokenCache[kind.getCode()];
        }
    }

    static <T> SyntaxToken createValueToken(TokenKind kind, String text, T value) {
        return new ValueSyntaxToken<T>(kind,text,value);
    }

    static SyntaxToken createIdentifier(String identifier) {
        return new IdentifierSyntaxToken(identifier);
    }

    static SyntaxToken createToken(TokenKind kind, String text, String value) {
        // An identifier whose value equals its text, with both null also counting as equal,
        // becomes an IdentifierSyntaxToken holding just the text; any other combination keeps text
        // and value separately.
        if(kind == TokenKind.IDENTIFIER_TOKEN
                && (value == null ? text == null : value.equals(text))){
            return createIdentifier(text);
        }
        else {
            return new SimpleSyntaxToken(kind, text, value);
        }
    }

    public static int getLeadingWidth() {
        throw new UnsupportedOperationException();
    }

    public static int getTrailingWidth() {
        throw new UnsupportedOperationException();
    }

    @Override
    public final <TResult> TResult accept(SyntaxVisitor<TResult> visitor) {
        return visitor.visitSyntaxToken(this);
    }

    @Override
    public String toString() {
        return getText();
    }
}
