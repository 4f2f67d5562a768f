package com.selreto.causal;

import static com.selreto.causal.ExpressionContext.*;

/**
 * The case numbers StatementParser's switches use. Each array is indexed by an enum constant's
 * ordinal and gives that constant's case number, or 0 (the default branch) for a constant no
 * switch names. One number stands for one constant in every switch; the numbers were given in
 * order of first use in the parser's source.
 *
 * Each entry below is marked: "read" when its own case body names it (a kind it builds, a keyword
 * in its message, the parse method it calls), "inferred" when it follows from the C# language
 * specification (operator precedence and associativity, which tokens may start or follow a
 * construct) together with the code around the switch and the order of first use.
 */
final class StatementParserSwitchMap
{
    /**
     * Case numbers of ExpressionContext constants (tokens and node kinds).
     */
    static final int[] kindOrdinal = new int[ExpressionContext.values().length];

    /**
     * Case numbers of StatementParser.ArgumentContext constants.
     */
    static final int[] argumentOrdinal = new int[StatementParser.ArgumentContext.values().length];

    /**
     * Case numbers of the type scan results, indexed by StatementParser.GenericScanResult value
     * minus 1.
     */
    static final int[] resultOrdinal = new int[StatementParser.GenericScanResult.copyValues().length];

    static
    {
        // parseStatement, in statement order: read (each case's message or parse call; catch,
        // finally and unchecked share a case body with try and checked, and follow them in order)
        kinds(1, FIXED_KEYWORD, BREAK_KEYWORD, CONTINUE_KEYWORD, TRY_KEYWORD, CATCH_KEYWORD, FINALLY_KEYWORD,
                CHECKED_KEYWORD, UNCHECKED_KEYWORD, DO_KEYWORD, FOR_KEYWORD, FOR_EACH_KEYWORD, GOTO_KEYWORD,
                IF_KEYWORD, ELSE_KEYWORD, LOCK_KEYWORD, RETURN_KEYWORD, SWITCH_KEYWORD, THROW_KEYWORD,
                UNSAFE_KEYWORD, USING_KEYWORD, WHILE_KEYWORD, OPEN_BRACE_TOKEN, SEMICOLON_TOKEN, IDENTIFIER_TOKEN);
        // separators of tuple designations and lambda parameter lists (',' goes on, ')' closes):
        // inferred
        kinds(25, COMMA_TOKEN, CLOSE_PAREN_TOKEN);
        // the declarator's initializer: read (the case takes its token as the equals sign)
        kinds(27, EQUALS_TOKEN);
        // the statement starters after ';' (const, static, readonly and volatile are the flag
        // keywords, parseLocalDeclarationStatement rejects readonly and volatile; ref is an
        // invalid term and an argument modifier; extern is a local function modifier; '[' starts
        // rank specifiers and element access): inferred
        kinds(28, CONST_KEYWORD, STATIC_KEYWORD, READ_ONLY_KEYWORD, VOLATILE_KEYWORD, REF_KEYWORD, EXTERN_KEYWORD,
                OPEN_BRACKET_TOKEN);
        // accessibility modifiers, allowed in no statement: inferred
        kinds(35, PUBLIC_KEYWORD, INTERNAL_KEYWORD, PROTECTED_KEYWORD, PRIVATE_KEYWORD);
        // the remaining tokens that end a pattern: inferred
        kinds(39, CLOSE_BRACE_TOKEN, CLOSE_BRACKET_TOKEN, EQUALS_GREATER_THAN_TOKEN);
        // '.' builds a simple member access and a qualified name, '::' gives the aliased name
        // errors: read; '<' after a declarator's name would start a local function: inferred
        kinds(42, DOT_TOKEN, COLON_COLON_TOKEN, LESS_THAN_TOKEN);
        // '(' parses a parenthesized expression or cast, and an invocation: read
        kinds(45, OPEN_PAREN_TOKEN);
        // 46 to 58: no switch of the parser names them
        // '*' repeats in a pointer type suffix: inferred; '?' starts a conditional access: read
        kinds(59, ASTERISK_TOKEN, QUESTION_TOKEN);
        // this becomes a keyword expression; async is a local function modifier: inferred
        kinds(61, THIS_KEYWORD, ASYNC_KEYWORD);
        // the right-associative operators, in precedence 0 (assignments) and 2 (coalescing):
        // inferred
        kinds(63, SIMPLE_ASSIGNMENT_EXPRESSION, ADD_ASSIGNMENT_EXPRESSION, SUBTRACT_ASSIGNMENT_EXPRESSION,
                MULTIPLY_ASSIGNMENT_EXPRESSION, DIVIDE_ASSIGNMENT_EXPRESSION, MODULO_ASSIGNMENT_EXPRESSION,
                AND_ASSIGNMENT_EXPRESSION, EXCLUSIVE_OR_ASSIGNMENT_EXPRESSION, OR_ASSIGNMENT_EXPRESSION,
                LEFT_SHIFT_ASSIGNMENT_EXPRESSION, RIGHT_SHIFT_ASSIGNMENT_EXPRESSION, COALESCE_ASSIGNMENT_EXPRESSION,
                COALESCE_EXPRESSION);
        // keyword terms the parser rejects: inferred
        kinds(76, TYPE_OF_KEYWORD, DEFAULT_KEYWORD, SIZE_OF_KEYWORD, MAKE_REF_KEYWORD, REF_TYPE_KEYWORD,
                REF_VALUE_KEYWORD, BASE_KEYWORD);
        // literal terms: read (the case builds DoubleHolder.literalKind of the token)
        kinds(83, ARG_LIST_KEYWORD, FALSE_KEYWORD, TRUE_KEYWORD, NULL_KEYWORD, NUMERIC_LITERAL_TOKEN,
                STRING_LITERAL_TOKEN, CHARACTER_LITERAL_TOKEN);
        // interpolated strings: read
        kinds(90, INTERPOLATED_STRING_START_TOKEN, INTERPOLATED_STRING_TOKEN);
        // new, stackalloc and delegate terms, rejected: inferred
        kinds(92, NEW_KEYWORD, STACK_ALLOC_KEYWORD, DELEGATE_KEYWORD);
        // parameter and argument modifiers besides ref: inferred
        kinds(95, OUT_KEYWORD, IN_KEYWORD, PARAMS_KEYWORD);
        // the end of a lambda parameter scan: inferred
        kinds(98, END_OF_FILE_TOKEN);
        // the tokens after '(type)' that make the parentheses an expression rather than a cast:
        // inferred, except '++' and '--' (they build the postfix kinds) and '->' (it builds a
        // pointer member access): read
        kinds(99, AS_KEYWORD, IS_KEYWORD, PLUS_EQUALS_TOKEN, MINUS_EQUALS_TOKEN, ASTERISK_EQUALS_TOKEN,
                SLASH_EQUALS_TOKEN, PERCENT_EQUALS_TOKEN, AMPERSAND_EQUALS_TOKEN, CARET_EQUALS_TOKEN, BAR_EQUALS_TOKEN,
                LESS_THAN_LESS_THAN_EQUALS_TOKEN, GREATER_THAN_GREATER_THAN_EQUALS_TOKEN, COLON_TOKEN, BAR_BAR_TOKEN,
                AMPERSAND_AMPERSAND_TOKEN, BAR_TOKEN, CARET_TOKEN, AMPERSAND_TOKEN, EQUALS_EQUALS_TOKEN,
                EXCLAMATION_EQUALS_TOKEN, LESS_THAN_EQUALS_TOKEN, GREATER_THAN_TOKEN, GREATER_THAN_EQUALS_TOKEN,
                QUESTION_QUESTION_EQUALS_TOKEN, LESS_THAN_LESS_THAN_TOKEN, GREATER_THAN_GREATER_THAN_TOKEN, PLUS_TOKEN,
                MINUS_TOKEN, SLASH_TOKEN, PERCENT_TOKEN, PLUS_PLUS_TOKEN, MINUS_MINUS_TOKEN, MINUS_GREATER_THAN_TOKEN,
                QUESTION_QUESTION_TOKEN, DOT_DOT_TOKEN);
        // postfix '!': read
        kinds(134, EXCLAMATION_TOKEN);
        // case, a statement keyword that is no term: inferred
        kinds(135, CASE_KEYWORD);
        // precedenceOf, by precedence (136 to 140 are kinds the language here has no name for:
        // query, lambdas, anonymous methods, throw expressions): inferred
        kinds(141, LOGICAL_OR_EXPRESSION);                                  // 3
        kinds(142, LOGICAL_AND_EXPRESSION);                                 // 4
        kinds(143, BITWISE_OR_EXPRESSION);                                  // 5
        kinds(144, EXCLUSIVE_OR_EXPRESSION);                                // 6
        kinds(145, BITWISE_AND_EXPRESSION);                                 // 7
        kinds(146, EQUALS_EXPRESSION, NOT_EQUALS_EXPRESSION);               // 8
        kinds(148, LESS_THAN_EXPRESSION, LESS_THAN_OR_EQUAL_EXPRESSION, GREATER_THAN_EXPRESSION,
                GREATER_THAN_OR_EQUAL_EXPRESSION, IS_EXPRESSION, AS_EXPRESSION, IS_PATTERN_EXPRESSION); // 9
        kinds(155, SWITCH_EXPRESSION);                                      // 13
        kinds(156, LEFT_SHIFT_EXPRESSION, RIGHT_SHIFT_EXPRESSION);          // 10
        kinds(158, ADD_EXPRESSION, SUBTRACT_EXPRESSION);                    // 11
        kinds(160, MULTIPLY_EXPRESSION, DIVIDE_EXPRESSION, MODULO_EXPRESSION); // 12
        kinds(163, UNARY_PLUS_EXPRESSION, UNARY_MINUS_EXPRESSION, BITWISE_NOT_EXPRESSION, LOGICAL_NOT_EXPRESSION,
                PRE_INCREMENT_EXPRESSION, PRE_DECREMENT_EXPRESSION);        // 15
        kinds(177, INDEX_EXPRESSION);                                       // 15
        // the cast: read (its comment gives group 178 the cast operand's level 16)
        kinds(178, CAST_EXPRESSION);                                        // 16
        kinds(179, POINTER_INDIRECTION_EXPRESSION);                         // 17
        kinds(180, ADDRESS_OF_EXPRESSION);                                  // 18
        kinds(181, RANGE_EXPRESSION);                                       // 14
        kinds(182, CONDITIONAL_EXPRESSION);                                 // 0
        // primary expressions, precedence 19
        kinds(185, ARG_LIST_EXPRESSION);
        kinds(188, CHARACTER_LITERAL_EXPRESSION, CONDITIONAL_ACCESS_EXPRESSION, DECLARATION_EXPRESSION);
        kinds(192, DEFAULT_LITERAL_EXPRESSION, ELEMENT_ACCESS_EXPRESSION, FALSE_LITERAL_EXPRESSION, GENERIC_NAME,
                IDENTIFIER_NAME);
        kinds(200, INVOCATION_EXPRESSION, NULL_LITERAL_EXPRESSION, NUMERIC_LITERAL_EXPRESSION);
        kinds(204, PARENTHESIZED_EXPRESSION, POINTER_MEMBER_ACCESS_EXPRESSION, POST_DECREMENT_EXPRESSION,
                POST_INCREMENT_EXPRESSION, PREDEFINED_TYPE);
        kinds(210, SIMPLE_MEMBER_ACCESS_EXPRESSION);
        kinds(212, STRING_LITERAL_EXPRESSION, SUPPRESS_NULLABLE_WARNING_EXPRESSION, THIS_EXPRESSION,
                TRUE_LITERAL_EXPRESSION, TUPLE_EXPRESSION);

        // parseTypeCore's name options (0x80|1, 0x40|1, 0x10|4|1, 8|4|1, 0x20|1, then none), the
        // '*' and '?' rules of the type suffixes: inferred
        contexts(StatementParser.ArgumentContext.FIRST_ELEMENT_OF_POSSIBLE_TUPLE_LITERAL,
                StatementParser.ArgumentContext.AFTER_TUPLE_COMMA, StatementParser.ArgumentContext.DEFINITE_PATTERN,
                StatementParser.ArgumentContext.AFTER_IS, StatementParser.ArgumentContext.AFTER_OUT,
                StatementParser.ArgumentContext.NEW_EXPRESSION, StatementParser.ArgumentContext.AS_EXPRESSION,
                StatementParser.ArgumentContext.NORMAL, StatementParser.ArgumentContext.PARAMETER,
                StatementParser.ArgumentContext.AFTER_REF);

        // scanGenericArgs: not a type ends the scan (read); a definite type, a generic name and a
        // nullable type make the list generic, a possible generic name only when the list can
        // end after it (inferred); simple names and tuples leave it undecided
        resultOrdinal[StatementParser.GenericScanResult.NOT_A_TYPE - 1] = 1;
        resultOrdinal[StatementParser.GenericScanResult.DEFINITE_TYPE - 1] = 2;
        resultOrdinal[StatementParser.GenericScanResult.POSSIBLE_GENERIC_NAME - 1] = 3;
        resultOrdinal[StatementParser.GenericScanResult.GENERIC_NAME - 1] = 4;
        resultOrdinal[StatementParser.GenericScanResult.NULLABLE - 1] = 5;
    }

    private StatementParserSwitchMap()
    {
    }

    /**
     * Gives the kinds the numbers first, first + 1, ...
     */
    private static void kinds(int first, ExpressionContext... kinds)
    {
        for (ExpressionContext kind : kinds)
        {
            kindOrdinal[kind.ordinal()] = first++;
        }
    }

    /**
     * Gives the contexts the numbers 1, 2, ...
     */
    private static void contexts(StatementParser.ArgumentContext... contexts)
    {
        int number = 1;
        for (StatementParser.ArgumentContext context : contexts)
        {
            argumentOrdinal[context.ordinal()] = number++;
        }
    }
}
