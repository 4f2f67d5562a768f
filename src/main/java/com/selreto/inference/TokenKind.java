package com.selreto.inference;

/**
 * Kinds of the tokens and literals that CallStackScope builds and tests.
 */
enum TokenKind
{
    EQUALS_TOKEN,
    NULL_KEYWORD,
    VAR_KEYWORD,
    NULL_LITERAL_EXPRESSION
}
