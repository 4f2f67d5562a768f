/*
 * Declares the diagnostic codes as plain enum constants with no fields or methods. The declaration
 * order fixes each constant's ordinal, so inserting a constant in the middle shifts the ordinals
 * of every constant after it.
 */
package com.selreto.causal;

/**
 * Diagnostic codes.
 */
enum DiagnosticCode
        {
            E_R_R__TRIPLE_DOT_NOT_ALLOWED,

            E_R_R__EXPECTED_VERBATIM_LITERAL,

            E_R_R__ENDIF_DIRECTIVE_EXPECTED,

            E_R_R__END_REGION_DIRECTIVE_EXPECTED,

            E_R_R__UNEXPECTED_CHARACTER,

            /**
             * This is the only constant with the W_R_N__ prefix; every other constant carries
             * E_R_R__.
             */
            W_R_N__LOWERCASE_ELL_SUFFIX,

            E_R_R__LEGACY_OBJECT_ID_SYNTAX,

            E_R_R__INVALID_REAL,

            E_R_R__INVALID_NUMBER,

            E_R_R__FLOAT_OVERFLOW,

            E_R_R__INT_OVERFLOW,

            E_R_R__UNTERMINATED_STRING_LIT,

            E_R_R__ILLEGAL_ESCAPE,

            E_R_R__TOO_MANY_CHARS_IN_CONST,

            E_R_R__NEWLINE_IN_CONST,

            E_R_R__EMPTY_CHAR_CONST,

            E_R_R__OPEN_ENDED_COMMENT,

            E_R_R__MISSING_ARGUMENT,
            E_R_R__VALUE_EXPECTED,

            E_R_R__IDENTIFIER_EXPECTED,

            E_R_R__CONSTANT_EXPECTED,

            E_R_R__CONST_VALUE_REQUIRED,

            E_R_R__C_STYLE_ARRAY,
            E_R_R__ARRAY_SIZE_IN_DECLARATION,
            E_R_R__MULTI_TYPE_IN_DECLARATION,

            E_R_R__FIXED_DIMS_REQUIRED,

            E_R_R__MISSING_PATTERN,
        }
