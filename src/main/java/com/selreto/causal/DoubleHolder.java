/*
 * Groups static lookups over token kinds that the parser consults, plus one mutable double field.
 * Each xxxKind method maps a token to the expression kind it builds and returns NONE for tokens
 * outside its table; each isXxx method only tests that result against NONE, so a table's cases and
 * its predicate cannot drift apart. Several tokens sit in more than one table (PLUS_TOKEN is both
 * unary plus and add, CARET_TOKEN both index and exclusive or), so the caller's position in the
 * parse decides which lookup applies. A null kind passed to any switch-based method throws
 * NullPointerException.
 */
package com.selreto.causal;

/**
 * A mutable double that a lambda can add to, the fixed texts of the token kinds, and the C# facts
 * the parser reads about token kinds: which kinds are predefined types and operators, and which
 * expression kind each operator or literal token makes.
 */
final class DoubleHolder
{
    /**
     * Starts at 0.0 by Java's field default and is neither final nor guarded, so a holder captured
     * in an effectively final local lets a lambda accumulate into it.
     */
    double value;

    /**
     * Fixed text of a punctuation or keyword kind; an empty string for kinds whose tokens carry
     * their own text.
     */
    static String getText(CausalExpressionContext kind)
    {
        // A kind with no fixed text reports null, which becomes an empty string so callers can
        // concatenate or compare the result without a null check.
        String text = kind.getText();
        return text == null ? "" : text;
    }

    /**
     * The fixed text of a punctuation or keyword kind, under the parser's name of the kind.
     */
    static String kindText(ExpressionContext kind)
    {
        // Crosses from the parser's enum to CausalExpressionContext by numeric value, so this
        // finds the right text only while both enums give the same kind the same number.
        return getText(ObjectFormatter.toKind(kind.getValue()));
    }

    /**
     * Sixteen built-in type keywords, from bool to void, count as predefined types; any other kind
     * returns false.
     */
    static boolean isPredefinedType(ExpressionContext kind)
    {
        switch (kind)
        {
            case BOOL_KEYWORD:
            case BYTE_KEYWORD:
            case S_BYTE_KEYWORD:
            case INT_KEYWORD:
            case U_INT_KEYWORD:
            case SHORT_KEYWORD:
            case U_SHORT_KEYWORD:
            case LONG_KEYWORD:
            case U_LONG_KEYWORD:
            case FLOAT_KEYWORD:
            case DOUBLE_KEYWORD:
            case DECIMAL_KEYWORD:
            case STRING_KEYWORD:
            case CHAR_KEYWORD:
            case OBJECT_KEYWORD:
            case VOID_KEYWORD:
                return true;
            default:
                return false;
        }
    }

    /**
     * The prefix unary expression a token makes, NONE for a token that makes none.
     */
    static ExpressionContext prefixUnaryKind(ExpressionContext token)
    {
        // Read when the token starts an operand; the same token may mean something else between
        // operands, which binaryKind answers.
        switch (token)
        {
            case PLUS_TOKEN:
                return ExpressionContext.UNARY_PLUS_EXPRESSION;
            case MINUS_TOKEN:
                return ExpressionContext.UNARY_MINUS_EXPRESSION;
            case TILDE_TOKEN:
                return ExpressionContext.BITWISE_NOT_EXPRESSION;
            case EXCLAMATION_TOKEN:
                return ExpressionContext.LOGICAL_NOT_EXPRESSION;
            case PLUS_PLUS_TOKEN:
                return ExpressionContext.PRE_INCREMENT_EXPRESSION;
            case MINUS_MINUS_TOKEN:
                return ExpressionContext.PRE_DECREMENT_EXPRESSION;
            // AMPERSAND_TOKEN and ASTERISK_TOKEN map to address-of and pointer indirection here,
            // while binaryKind maps them to bitwise and and multiply.
            case AMPERSAND_TOKEN:
                return ExpressionContext.ADDRESS_OF_EXPRESSION;
            case ASTERISK_TOKEN:
                return ExpressionContext.POINTER_INDIRECTION_EXPRESSION;
            // In prefix position the caret gives INDEX_EXPRESSION, while binaryKind(CARET_TOKEN)
            // gives EXCLUSIVE_OR_EXPRESSION.
            case CARET_TOKEN:
                return ExpressionContext.INDEX_EXPRESSION;
            default:
                return ExpressionContext.NONE;
        }
    }

    /**
     * True exactly when prefixUnaryKind finds a case, so adding a case there also widens this
     * test.
     */
    static boolean isPrefixUnaryOperator(ExpressionContext token)
    {
        return prefixUnaryKind(token) != ExpressionContext.NONE;
    }

    /**
     * The postfix unary expression a token makes, NONE for a token that makes none.
     */
    static ExpressionContext postfixUnaryKind(ExpressionContext token)
    {
        // Only three tokens follow an operand: the two increment and decrement tokens and the
        // exclamation mark.
        switch (token)
        {
            case PLUS_PLUS_TOKEN:
                return ExpressionContext.POST_INCREMENT_EXPRESSION;
            case MINUS_MINUS_TOKEN:
                return ExpressionContext.POST_DECREMENT_EXPRESSION;
            // A trailing exclamation mark is the nullable-warning suppression, distinct from the
            // logical not that prefixUnaryKind gives the same token.
            case EXCLAMATION_TOKEN:
                return ExpressionContext.SUPPRESS_NULLABLE_WARNING_EXPRESSION;
            default:
                return ExpressionContext.NONE;
        }
    }

    /**
     * True for a token that makes a prefix or a postfix unary expression.
     */
    static boolean isUnaryOperator(ExpressionContext token)
    {
        // Short-circuits on the prefix table, so for PLUS_PLUS_TOKEN the postfix lookup never
        // runs; TILDE_TOKEN is true through the prefix table alone, and a token in neither table,
        // such as SLASH_TOKEN, returns false.
        return isPrefixUnaryOperator(token) || postfixUnaryKind(token) != ExpressionContext.NONE;
    }

    /**
     * The binary expression an operator token makes, NONE for a token that makes none.
     */
    static ExpressionContext binaryKind(ExpressionContext token)
    {
        // The is and as keywords sit beside the punctuation operators, so isBinaryOperator is also
        // true for those two keyword tokens.
        switch (token)
        {
            case QUESTION_QUESTION_TOKEN:
                return ExpressionContext.COALESCE_EXPRESSION;
            case IS_KEYWORD:
                return ExpressionContext.IS_EXPRESSION;
            case AS_KEYWORD:
                return ExpressionContext.AS_EXPRESSION;
            case BAR_TOKEN:
                return ExpressionContext.BITWISE_OR_EXPRESSION;
            case CARET_TOKEN:
                return ExpressionContext.EXCLUSIVE_OR_EXPRESSION;
            case AMPERSAND_TOKEN:
                return ExpressionContext.BITWISE_AND_EXPRESSION;
            case EQUALS_EQUALS_TOKEN:
                return ExpressionContext.EQUALS_EXPRESSION;
            case EXCLAMATION_EQUALS_TOKEN:
                return ExpressionContext.NOT_EQUALS_EXPRESSION;
            case LESS_THAN_TOKEN:
                return ExpressionContext.LESS_THAN_EXPRESSION;
            case LESS_THAN_EQUALS_TOKEN:
                return ExpressionContext.LESS_THAN_OR_EQUAL_EXPRESSION;
            case GREATER_THAN_TOKEN:
                return ExpressionContext.GREATER_THAN_EXPRESSION;
            case GREATER_THAN_EQUALS_TOKEN:
                return ExpressionContext.GREATER_THAN_OR_EQUAL_EXPRESSION;
            case LESS_THAN_LESS_THAN_TOKEN:
                return ExpressionContext.LEFT_SHIFT_EXPRESSION;
            case GREATER_THAN_GREATER_THAN_TOKEN:
                return ExpressionContext.RIGHT_SHIFT_EXPRESSION;
            case PLUS_TOKEN:
                return ExpressionContext.ADD_EXPRESSION;
            case MINUS_TOKEN:
                return ExpressionContext.SUBTRACT_EXPRESSION;
            case ASTERISK_TOKEN:
                return ExpressionContext.MULTIPLY_EXPRESSION;
            case SLASH_TOKEN:
                return ExpressionContext.DIVIDE_EXPRESSION;
            case PERCENT_TOKEN:
                return ExpressionContext.MODULO_EXPRESSION;
            case AMPERSAND_AMPERSAND_TOKEN:
                return ExpressionContext.LOGICAL_AND_EXPRESSION;
            case BAR_BAR_TOKEN:
                return ExpressionContext.LOGICAL_OR_EXPRESSION;
            default:
                return ExpressionContext.NONE;
        }
    }

    static boolean isBinaryOperator(ExpressionContext token)
    {
        return binaryKind(token) != ExpressionContext.NONE;
    }

    /**
     * The assignment expression an assignment token makes, NONE for a token that makes none.
     */
    static ExpressionContext assignmentKind(ExpressionContext token)
    {
        // Compound tokens map on their own: assignmentKind(PLUS_EQUALS_TOKEN) is
        // ADD_ASSIGNMENT_EXPRESSION but assignmentKind(PLUS_TOKEN) is NONE, so no token in this
        // table is also in binaryKind's.
        switch (token)
        {
            case BAR_EQUALS_TOKEN:
                return ExpressionContext.OR_ASSIGNMENT_EXPRESSION;
            case AMPERSAND_EQUALS_TOKEN:
                return ExpressionContext.AND_ASSIGNMENT_EXPRESSION;
            case CARET_EQUALS_TOKEN:
                return ExpressionContext.EXCLUSIVE_OR_ASSIGNMENT_EXPRESSION;
            case LESS_THAN_LESS_THAN_EQUALS_TOKEN:
                return ExpressionContext.LEFT_SHIFT_ASSIGNMENT_EXPRESSION;
            case GREATER_THAN_GREATER_THAN_EQUALS_TOKEN:
                return ExpressionContext.RIGHT_SHIFT_ASSIGNMENT_EXPRESSION;
            case PLUS_EQUALS_TOKEN:
                return ExpressionContext.ADD_ASSIGNMENT_EXPRESSION;
            case MINUS_EQUALS_TOKEN:
                return ExpressionContext.SUBTRACT_ASSIGNMENT_EXPRESSION;
            case ASTERISK_EQUALS_TOKEN:
                return ExpressionContext.MULTIPLY_ASSIGNMENT_EXPRESSION;
            case SLASH_EQUALS_TOKEN:
                return ExpressionContext.DIVIDE_ASSIGNMENT_EXPRESSION;
            case PERCENT_EQUALS_TOKEN:
                return ExpressionContext.MODULO_ASSIGNMENT_EXPRESSION;
            case EQUALS_TOKEN:
                return ExpressionContext.SIMPLE_ASSIGNMENT_EXPRESSION;
            // The assignment form of the ?? operator, which binaryKind maps to
            // COALESCE_EXPRESSION.
            case QUESTION_QUESTION_EQUALS_TOKEN:
                return ExpressionContext.COALESCE_ASSIGNMENT_EXPRESSION;
            default:
                return ExpressionContext.NONE;
        }
    }

    static boolean isAssignmentOperator(ExpressionContext token)
    {
        return assignmentKind(token) != ExpressionContext.NONE;
    }

    /**
     * The literal expression a literal token or keyword makes, NONE for any other token.
     */
    static ExpressionContext literalKind(ExpressionContext token)
    {
        // Besides the three literal token kinds, the null, true, false and arglist keywords make
        // literal expressions; every other token returns NONE.
        switch (token)
        {
            case STRING_LITERAL_TOKEN:
                return ExpressionContext.STRING_LITERAL_EXPRESSION;
            case CHARACTER_LITERAL_TOKEN:
                return ExpressionContext.CHARACTER_LITERAL_EXPRESSION;
            case NUMERIC_LITERAL_TOKEN:
                return ExpressionContext.NUMERIC_LITERAL_EXPRESSION;
            case NULL_KEYWORD:
                return ExpressionContext.NULL_LITERAL_EXPRESSION;
            case TRUE_KEYWORD:
                return ExpressionContext.TRUE_LITERAL_EXPRESSION;
            case FALSE_KEYWORD:
                return ExpressionContext.FALSE_LITERAL_EXPRESSION;
            case ARG_LIST_KEYWORD:
                return ExpressionContext.ARG_LIST_EXPRESSION;
            default:
                return ExpressionContext.NONE;
        }
    }
}
