/*
 * Classifies characters for identifier scanning, deciding which may start an identifier and which
 * may continue one. ASCII characters are settled by range comparisons, and characters above 0x7F
 * go through a Unicode category lookup from CausalUtils.getCharCategory. The class also serves as
 * a simple pair of a name and a Class.
 */
package com.selreto.causal;

class ProxyEntry {

    /**
     * ASCII rule: A-Z, a-z and '_' may start an identifier, and every other character up to 0x7F
     * may not. Example: '_' (0x5F) lies between 'Z' and 'a' and is the only character in that gap
     * that is accepted, while '$' is below 'A' and rejected.
     */
    public static boolean isIdentifierStart(char c) {

        if (c < 'a')
        {
            if (c < 'A')
            {
                return false;
            }
            if (c > 'Z' && c != '_')
            {
                return false;
            }
        }
        else
        {
            if (c <= 'z')
            {
                return true;
            }
            if (c <= '\u007F')
            {
                return false;
            }
            // For a non-ASCII character the Unicode category decides, so letters in any script
            // qualify but digits do not.
            return isLetterCategory(CausalUtils.getCharCategory(c));
        }

        return true;
    }

    /**
     * Accepts the five letter categories plus LETTER_NUMBER; any other category falls out of the
     * switch to false.
     */
    private static boolean isLetterCategory(CharCategory category)
    {
        switch (category)
        {
            case UPPERCASE_LETTER:
            case LOWERCASE_LETTER:
            case TITLECASE_LETTER:
            case MODIFIER_LETTER:
            case OTHER_LETTER:
            case LETTER_NUMBER:
                return true;
        }

        return false;
    }

    /**
     * Same as isIdentifierStart, plus ASCII digits and, above 0x7F, decimal digits, connector
     * punctuation, marks and format characters. Example: '5' passes here but not as a start, while
     * '-' (below 'A' and not a digit) fails both.
     */
    public static boolean isIdentifierPart(char c) {

        if (c < 'a')
        {
            if (c < 'A')
            {
                if (c >= '0' && c <= '9')
                {
                    return true;
                }
                return false;
            }
            if (c > 'Z' && c != '_')
            {
                return false;
            }
        }
        else
        {
            if (c <= 'z')
            {
                return true;
            }
            if (c <= '\u007F')
            {
                return false;
            }

            CharCategory category = CausalUtils.getCharCategory(c);

            return isLetterCategory(category) ||
                (category == CharCategory.DECIMAL_DIGIT_NUMBER) ||
                (category == CharCategory.CONNECTOR_PUNCTUATION) ||
                (category == CharCategory.NON_SPACING_MARK) ||
                (category == CharCategory.SPACING_COMBINING_MARK) ||
                isFormatCategory(category);
        }

        return true;
    }

    /**
     * The 0x7F guard means no ASCII character counts as a format character, and none of them needs
     * a category lookup.
     */
    static boolean isFormatCharacter(char c) {
        return c > '\u007F' && isFormatCategory(CausalUtils.getCharCategory(c));
    }

    private static boolean isFormatCategory(CharCategory category) {
        return category == CharCategory.FORMAT;
    }

    private String name;

    public String getName() {
        return name;
    }

    private Class type;

    public Class getType() {
        return type;
    }

    /**
     * Stores name and type as given, with no null checks.
     */
    public ProxyEntry(String name, Class type) {
        this.name = name;
        this.type = type;
    }

}
