package com.selreto.causal;

class Token extends CausalExpression implements ExpressionType {

    public Token(CausalExpressionContext kind)
    {
        super(kind);
    }

    /**
     * Calls the specific Visit method on the syntax visitor instance that corresponds to this element.
     * @param visitor The visitor instance.
     * @param <TResult> The return type of the visitor.
     * @return The value returned by the Visit method. You can use this to pass a value back out
     * to the caller
     */
    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor) {
        return visitor.visit(this);
    }

    /**
     * Text comes from the kind alone, so every plain token of one kind shares the same text.
     * Subclasses with their own text override this.
     */
    public String getText() {
        return DoubleHolder.getText(ObjectFormatter.toKind(getRawKind()));
    }

    /**
     * True and false keywords yield Boolean values and the null keyword yields null; every other
     * token yields its text.
     */
    public Object getValue() {
        switch (ObjectFormatter.toKind(getRawKind()))
        {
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

    public String getName()
    {
        return getText();
    }

    public CausalExpressionContext getTokenType() {
        return ObjectFormatter.toKind(getRawKind());
    }

    /**
     * The kind the parser matches contextual keywords by: for an identifier spelled as one (var,
     * await, yield...) that keyword's kind, for every other token its own kind.
     */
    final ExpressionContext contextualKind() {
        return ObjectFormatter.kindOf(getTokenType().getValue());
    }

    // widths of the trivia (whitespace, line breaks, comments) the lexer found before and after
    // this token; the shared tokens have none
    private int leadingTriviaWidth;
    private int trailingTriviaWidth;

    final int leadingTriviaWidth() {
        return leadingTriviaWidth;
    }

    final int trailingTriviaWidth() {
        return trailingTriviaWidth;
    }

    /**
     * The token with the given trivia widths. A shared token stays shared when it has no trivia;
     * with trivia it is replaced by a token of its own of the same kind.
     */
    static Token withTrivia(Token token, int leading, int trailing)
    {
        if (leading == 0 && trailing == 0)
        {
            return token;
        }
        Token result = token.getRawKind() < cache.length && cache[token.getRawKind()] == token ? new Token(token.getTokenType()) : token;
        result.leadingTriviaWidth = leading;
        result.trailingTriviaWidth = trailing;
        return result;
    }

    // shared token instances for the kinds from TILDE_TOKEN to END_OF_FILE_TOKEN
    private static CausalExpressionContext firstKind = CausalExpressionContext.TILDE_TOKEN;
    private static CausalExpressionContext lastKind = CausalExpressionContext.END_OF_FILE_TOKEN;
    private static final Token[] cache;
    static {
        // The array is sized by the last cached kind's value. Slots for kinds below TILDE_TOKEN
        // are never filled.
        Token[] tmp = new Token[lastKind.getValue()+1];

        int firstValue = firstKind.getValue();
        int lastValue = lastKind.getValue();

        // add cached token objects
        for(CausalExpressionContext kind : CausalExpressionContext.values()) {
            final int num = kind.getValue();
            if (num >= firstValue && num <= lastValue) {
                tmp[num] = new Token(kind);
            }
        }
        cache = tmp;
    }


    static Token forKind(CausalExpressionContext kind)
    {
        // Kinds up to END_OF_FILE_TOKEN return the shared instance, so those tokens may be
        // compared by identity. Kinds below TILDE_TOKEN come back as null.
        if (kind.getValue() <= lastKind.getValue())
        {
            return cache[kind.getValue()];
        }

        // Kinds beyond the cache are rejected. Contextual and interpolation kinds throw
        // UnsupportedOperationException; all others throw IllegalArgumentException.
        boolean contextual =
                kind.getValue() >= CausalExpressionContext.TILDE_TOKEN.getValue() && kind.getValue() < CausalExpressionContext.END_OF_LINE_TRIVIA.getValue()||
                kind == CausalExpressionContext.NULLABLE_KEYWORD ||
                kind == CausalExpressionContext.INTERPOLATED_STRING_TOKEN ||
                kind == CausalExpressionContext.INTERPOLATED_STRING_START_TOKEN ||
                kind == CausalExpressionContext.INTERPOLATED_VERBATIM_STRING_START_TOKEN ||
                kind == CausalExpressionContext.INTERPOLATED_STRING_TEXT_TOKEN ||
                kind == CausalExpressionContext.INTERPOLATED_STRING_END_TOKEN ||
                kind == CausalExpressionContext.LOAD_KEYWORD ||
                kind == CausalExpressionContext.UNDERSCORE_TOKEN ||
                kind == CausalExpressionContext.ENABLE_KEYWORD ;

        if (contextual)
        {
            throw new UnsupportedOperationException();
        }
        else
        {
            throw new IllegalArgumentException("Error, found syntax token kind [" + kind + "]");
        }
    }


    /**
     * Width queries are not supported on tokens and always throw.
     */
    public static int getWidth(){ throw new UnsupportedOperationException();}

    public static int getFullWidth(){ throw new UnsupportedOperationException();}

    static <T> Token withValue(CausalExpressionContext kind, String text, T value)
    {
        return new TypedToken(kind, text, value);
    }

    static Token ofIdentifier(String name)
    {
        return new Identifier(name);
    }

    static Token ofText(CausalExpressionContext kind, String text, String name)
    {
        // An identifier whose name equals its text, including both null, becomes a plain
        // Identifier. Any other combination keeps text and name separately.
        if (kind == CausalExpressionContext.IDENTIFIER_TOKEN && (name==null?text==null:name.equals(text)))
        {
            return Token.ofIdentifier(text);
        }
        else
        {
            return new QualifiedIdentifier(kind, text, name);
        }
    }



    @Override
    public String toString() {
        return getText();
    }
}
