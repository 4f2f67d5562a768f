/*
 * Diagnostic value for a scan or parse problem. The public constructors all chain to the private
 * one, and the code-only forms use start 0 and length 0.
 */
package com.selreto.causal;

final class ParseError
{
    private ParseError(int start, int length, DiagnosticCode code, Object... arguments)
    {
    }

    ParseError(int start, int length, DiagnosticCode code)
    {
        this(start, length, code, new Object[0]);
    }

    ParseError(DiagnosticCode code, Object... arguments)
    {

        this(0, 0, code, arguments);
    }

    ParseError(DiagnosticCode code)
    {

        this(0, 0, code);
    }

}
