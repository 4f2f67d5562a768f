/*
 * Names the Unicode general character categories. Identifier checks use them to classify
 * characters beyond ASCII, for example LETTER_NUMBER counts as a letter.
 */
package com.selreto.inference;

enum CharCategory {

    UPPERCASE_LETTER,
    LOWERCASE_LETTER,
    TITLECASE_LETTER,
    MODIFIER_LETTER,
    OTHER_LETTER,
    NON_SPACING_MARK,
    SPACING_COMBINING_MARK,
    ENCLOSING_MARK,
    DECIMAL_DIGIT_NUMBER,
    LETTER_NUMBER,
    OTHER_NUMBER,
    SPACE_SEPARATOR,
    LINE_SEPARATOR,
    PARAGRAPH_SEPARATOR,
    CONTROL,
    FORMAT,
    SURROGATE,
    PRIVATE_USE,
    CONNECTOR_PUNCTUATION,
    DASH_PUNCTUATION,
    OPEN_PUNCTUATION,
    CLOSE_PUNCTUATION,
    INITIAL_QUOTE_PUNCTUATION,
    FINAL_QUOTE_PUNCTUATION,
    OTHER_PUNCTUATION,
    MATH_SYMBOL,
    CURRENCY_SYMBOL,
    MODIFIER_SYMBOL,
    OTHER_SYMBOL,
    OTHER_NOT_ASSIGNED;

    /**
     * Returns a separate copy of the constants, so a caller can change its array without affecting
     * other callers.
     */
    public static CharCategory[] copyValues() {
        return values().clone();
    }
}
