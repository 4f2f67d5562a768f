package com.selreto.causal;

import com.selreto.Variable;
import com.selreto.inference.Inference;
import com.selreto.inference.QueryOptions;
import com.selreto.inference.QueryOutput;

/**
 * The entry to the expression language: syntax checks of function text, and the evaluation of
 * query functions after inference. Every call throws UnsupportedOperationException until the
 * evaluator, lexer and parser are in the build.
 */
public final class ExpressionEngine
{
    private static final String NOT_YET = "The expression language is not yet in the build.";

    private ExpressionEngine()
    {
    }

    /**
     * Checks that a statement block parses.
     *
     * @param text The statements, with their braces.
     * @throws UnsupportedOperationException always, for now.
     */
    public static void validateSyntax(String text)
    {
        throw new UnsupportedOperationException(NOT_YET);
    }

    /**
     * Creates the context (ctx in a function's text) through which query functions read the
     * results of a query and the values of other functions.
     *
     * @throws UnsupportedOperationException always, for now.
     */
    public static Object newFunctionContext(Inference inference, QueryOptions options, QueryOutput output)
    {
        throw new UnsupportedOperationException(NOT_YET);
    }

    /**
     * Evaluates the function text of a variable in a context made by newFunctionContext, and
     * returns the value of its return statement.
     *
     * @throws UnsupportedOperationException always, for now.
     */
    public static Object evaluateFunction(Object context, Variable output, String text)
    {
        throw new UnsupportedOperationException(NOT_YET);
    }

    /**
     * Publishes the value of a function variable to the functions evaluated after it.
     *
     * @throws UnsupportedOperationException always, for now.
     */
    public static void setFunctionValue(Object context, Variable variable, Object value)
    {
        throw new UnsupportedOperationException(NOT_YET);
    }
}
