package com.selreto.causal;

/**
 * Where the parser's token buffer (ClusterQueryRunner) reads its tokens from: a lexer.
 */
interface TokenSource
{
    /**
     * The next token of the source. At the end of the source every call returns an end of file
     * token.
     */
    Token nextToken();
}
