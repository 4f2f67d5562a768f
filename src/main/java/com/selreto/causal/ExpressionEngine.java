package com.selreto.causal;

import com.selreto.ExpressionException;
import com.selreto.Network;
import com.selreto.Table;
import com.selreto.TableIterator;
import com.selreto.Variable;
import com.selreto.VariableContextCollection;
import com.selreto.inference.Inference;
import com.selreto.inference.QueryOptions;
import com.selreto.inference.QueryOutput;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The entry to the expression language: syntax checks of function text, the evaluation of query
 * functions after inference, and the tables generated from table expressions.
 */
public final class ExpressionEngine
{
    private ExpressionEngine()
    {
    }

    /**
     * Checks that a statement block parses.
     *
     * @param text The statements, with their braces.
     * @throws com.selreto.ExpressionException when the text does not parse.
     */
    public static void validateSyntax(String text)
    {
        parse(text);
    }

    /**
     * Creates the context (ctx in a function's text) through which query functions read the
     * results of a query and the values of other functions.
     */
    public static Object newFunctionContext(Inference inference, QueryOptions options, QueryOutput output)
    {
        return new FunctionExpressionContext(inference, options, output, new ExpressionFactory(inference.getNetwork()), new RandomProxy(0));
    }

    /**
     * Evaluates the function text of a variable in a context made by newFunctionContext, and
     * returns the value of its return statement. ctx and the variable aliases of the network are
     * declared.
     *
     * @throws com.selreto.ExpressionException when the text does not parse, fails, or does not
     *             return.
     */
    public static Object evaluateFunction(Object context, Variable output, String text)
    {
        FunctionExpressionContext functionContext = (FunctionExpressionContext) context;
        Network network = output.getNode().getNetwork();

        List<LocalSymbol> types = CausalUtils.buildProxyTypes();
        types.add(new NamedProxyType("FunctionExpressionContext", FunctionExpressionContext.class));

        List<ExpressionSyntax> declarations = new ArrayList<>();
        declarations.add(CausalUtils.createProxyAssignment("FunctionExpressionContext", "ctx"));
        CausalUtils.addVariableProxies(network, declarations);

        ExpressionEvaluator evaluator = new ExpressionEvaluator(types);
        for (ExpressionSyntax declaration : declarations)
        {
            evaluator.visit(declaration);
        }

        evaluator.defineVariable("ctx", functionContext);
        // the proxies must be those ctx was built on, which it maps back to variables
        CausalUtils.putVariableProxies(network, functionContext.getProxies(), evaluator::defineVariable);

        return returnValue(evaluator.visit(parse("{" + text + "}")));
    }

    /**
     * Publishes the value of a function variable to the functions evaluated after it.
     */
    public static void setFunctionValue(Object context, Variable variable, Object value)
    {
        ((FunctionExpressionContext) context).setFunctionValue(variable, value);
    }

    /**
     * Fills each value of a table with the number the statements return for it. The statements run
     * once per value, in the table's sorted order; each variable of the table with an expression
     * alias is then a StateProxy under its alias, the state of that value.
     *
     * @throws com.selreto.ExpressionException when the text does not parse, fails, does not return
     *             a number, or when a variable with an alias is in the table at two times.
     */
    public static void fillTable(Network network, Table table, String text)
    {
        DistributionQueryExpression block = parse("{" + text + "}");

        VariableContextCollection contexts = table.getSortedVariables();
        ExpressionFactory proxies = new ExpressionFactory(network);
        // the proxy of each table variable with an alias, by its position in the table; else null
        VariableProxy[] aliased = new VariableProxy[contexts.size()];
        Set<Variable> seen = new HashSet<>();

        ExpressionEvaluator evaluator = new ExpressionEvaluator(CausalUtils.buildProxyTypes());
        for (int n = 0; n < contexts.size(); n++)
        {
            Variable variable = contexts.get(n).getVariable();
            if (CausalUtils.isNullOrEmpty(variable.getExpressionAlias()))
            {
                continue;
            }
            if (!seen.add(variable))
            {
                throw new ExpressionException("Alias [" + variable.getExpressionAlias() + "] is ambiguous: variable [" + variable.getName() + "] is in the table at more than one time.");
            }
            aliased[n] = proxies.getVariableProxy(variable);
            evaluator.visit(CausalUtils.createProxyAssignment("StateProxy", variable.getExpressionAlias()));
        }

        int[] states = new int[contexts.size()];
        TableIterator iterator = new TableIterator(table, new ArrayList<>());
        for (int row = 0; row < table.size(); row++, iterator.increment())
        {
            iterator.getStates(states);
            for (int n = 0; n < aliased.length; n++)
            {
                if (aliased[n] != null)
                {
                    evaluator.defineVariable(aliased[n].ExpressionAlias, aliased[n].States.Get(states[n]));
                }
            }

            Object value = returnValue(evaluator.visit(block));
            if (!(value instanceof Integer) && !(value instanceof Double))
            {
                throw new ExpressionException("Table expression returned [" + value + "], which is not a number.");
            }
            iterator.setValue(((Number) value).doubleValue());
        }
    }

    private static DistributionQueryExpression parse(String block)
    {
        return new StatementParser(new SourceLexer(block)).parseCompilationUnit(true);
    }

    /**
     * The value of a return statement.
     */
    private static Object returnValue(Object result)
    {
        if (result instanceof Wrapper)
        {
            return ((Wrapper) result).getValue();
        }
        throw new ExpressionException("Return statement missing.");
    }
}
