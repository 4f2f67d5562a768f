/*
 * Token that keeps its own text and literal value instead of the kind-derived ones, as created by
 * SyntaxToken.createValueToken.
 */
package com.selreto.inference;

final class ValueSyntaxToken<T> extends SyntaxToken {
        private String text;
        private T value;

        ValueSyntaxToken(TokenKind kind, String text, T value) {
            super(kind);
            this.text = text;
            this.value = value;
        }

        @Override
        public final String getText() {
            return text;
        }
        @Override
        public final Object getValue() {
            return value;
        }
        @Override
        public final String getValueText() {
            // The value must be non-null here, since its toString supplies the value text.
            return value.toString();
        }
    }
