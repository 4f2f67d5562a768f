package com.selreto.inference;

import com.selreto.Variable;

import java.util.Map;

class QueryContext {

    private QueryDistribution distribution;

    private Map<Variable, Variable> variableMap;

    /**
     * Determines if a character is the first character of an identifier.
     *
     * @param character Character to test.
     * @return {@code true} if {@code character} is acceptable as the first character of an
     * identifier; otherwise {@code false}.
     */
    public static boolean isIdentifierStart(char character) {
        // ASCII path: letters and underscore only. Digits, '[' to '`' and '{' to DEL are rejected.
        if (character < 'a') {
            return character >= 'A' && character <= 'Z' || character == '_';
        }
        if (character <= 'z') {
            return true;
        }
        if (character <= '\u007f') {
            return false;
        }
        // Outside ASCII, any letter category counts, including LETTER_NUMBER.
        return isLetterCategory(CallStackScope.getCharCategory(character));
    }

    /**
     * Determines if a character could be part of an identifier.
     *
     * @param character Character to test.
     * @return {@code true} if {@code character} is acceptable as a character part of an
     * identifier; otherwise {@code false}.
     */
    public static boolean isIdentifierPart(char character) {
        // Same ASCII rules as a start character, with digits also allowed.
        if (character < 'a') {
            if (character < 'A') {
                if (character >= '0' && character <= '9') {
                    return true;
                }
                return false;
            }
            return character <= 'Z' || character == '_';
        }
        if (character <= 'z') {
            return true;
        }
        if (character <= '\u007f' ) {
            return false;
        }
        CharCategory cat = CallStackScope.getCharCategory(character);
        // Outside ASCII, digits, connector punctuation, combining marks and format characters are
        // also accepted.
        return isLetterCategory(cat)
            || cat == CharCategory.DECIMAL_DIGIT_NUMBER
            || cat == CharCategory.CONNECTOR_PUNCTUATION
            || cat == CharCategory.NON_SPACING_MARK
            || cat == CharCategory.SPACING_COMBINING_MARK
            || isFormatCategory(cat); // e.g. ZWNJ or ZWJ
    }

    private static boolean isLetterCategory(CharCategory category) {
        switch (category) {
            case UPPERCASE_LETTER:
            case LOWERCASE_LETTER:
            case TITLECASE_LETTER:
            case MODIFIER_LETTER:
            case OTHER_LETTER:
            case LETTER_NUMBER:
                return true;
            default:
                return false;
        }
    }

    static boolean isFormatChar(char character) {
        // No ASCII character is treated as a format character.
        if (character > '\u007f') {
            CharCategory category = CallStackScope.getCharCategory(character);
            return isFormatCategory(category);
        }
        return false;
    }

    private static boolean isFormatCategory(CharCategory category) {

        return (category == CharCategory.FORMAT);
    }

    public QueryDistribution getDistribution() {
        return distribution;
    }

    public void setDistribution(QueryDistribution distribution) {
        this.distribution = distribution;
    }

    public Map<Variable, Variable> getVariableMap() {
        return variableMap;
    }

    public void setVariableMap(Map<Variable, Variable> variableMap) {
        this.variableMap = variableMap;
    }
}
