package com.selreto.causal;

/**
 * A mutable double that a lambda can add to, and the fixed texts of the token kinds.
 */
final class DoubleHolder
{
    double value;

    /**
     * Fixed text of a punctuation or keyword kind; an empty string for kinds whose tokens carry
     * their own text.
     */
    static String getText(CausalExpressionContext kind)
    {
        String text = kind.getText();
        return text == null ? "" : text;
    }
}
