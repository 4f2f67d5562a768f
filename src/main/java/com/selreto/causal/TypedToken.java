/*
 * A Token that carries its own text and value instead of deriving them from its kind. getName uses
 * value.toString(), so a null value makes getName throw NullPointerException.
 */
package com.selreto.causal;

final class TypedToken<T> extends Token {


    TypedToken(CausalExpressionContext kind, String text, T value) {
        super(kind);
        this.text = text;
        this.value = value;
    }

    private String text;
    private T value;

    @Override
    public final String getText() {
        return this.text;
    }

    @Override
    public final Object getValue() {
        return this.value;
    }

    @Override
    public final String getName() {
        return value.toString();
    }
}
