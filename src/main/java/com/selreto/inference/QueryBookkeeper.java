/*
 * Computes the values of enabled query functions and stores each value on the function's output.
 * execute groups the functions by the maximum depth of their output node in a depth-annotated
 * topological sort. It evaluates the groups from shallowest to deepest and, after each group,
 * publishes its values into one shared expression context. The node-to-depth lookup is cached in
 * the caller's Holder across calls, and evaluateFunction checks each returned value against the
 * declared return type.
 */
package com.selreto.inference;

import com.selreto.Distribution;
import com.selreto.ExpressionReturnType;
import com.selreto.FunctionVariableExpression;
import com.selreto.Node;
import com.selreto.QueryExpression;
import com.selreto.TopologicalSort;
import com.selreto.TopologicalSortNodeInfo;
import com.selreto.Variable;
import com.selreto.causal.ExpressionEngine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Evaluates query function expressions depth by depth, so each function can read the values of
 * functions on shallower nodes. An instance holds one query with tail variables as
 * NoisyNodeExpander runs it: the head-only query, the original query and the tail layout.
 */
public class QueryBookkeeper 
{

    public QueryDistribution headQuery;
    public QueryDistribution original;
    public Distribution tail;

    /**
     * state carries the depth lookup between calls. It is built on first use and written back in
     * the finally block, so it survives even when an evaluation throws.
     */
    public static void execute(Inference inference, QueryOptions options, QueryOutput output, Holder<Map<Node,TopologicalSortNodeInfo>> state) 
    {
        Map<Node,TopologicalSortNodeInfo> indexLookup=state.value;

        try
        {
            // With no query functions, nothing is built and state keeps whatever it held.
            if(inference.getQueryFunctions().size() == 0) 
            {
                return;
            }

            if(indexLookup == null) 
            {
                // lazy creation
                TopologicalSortNodeInfo[] nodesInfo = TopologicalSort.sortWithDepth(inference.getNetwork());

                // create lookup for quick access
                indexLookup = new HashMap<Node,TopologicalSortNodeInfo>();
                // Each sorted node maps to its info, which supplies getMaxDepth for grouping.
                for(TopologicalSortNodeInfo tsni : nodesInfo) 
                {					
                    indexLookup.put(tsni.getNode(), tsni);
                }
            }
            java.util.Map<Integer, List<QueryFunction>> depthLookup = new HashMap<>();
            {
				for(QueryFunction qf : inference.getQueryFunctions())
                { 
                    // Disabled functions are skipped before the node check, so they never raise
                    // the missing-node error.
                    if(!qf.getIsEnabled()) 
                    {
                        continue;
                    }
                    // The output variable must belong to a node, because that node's depth decides
                    // when the function runs.
                    Node functionNode = qf.getFunctionOutput().getVariable().getNode();

                    if(functionNode == null) 
                    {
                        throw new IllegalArgumentException(String.format("Variable [%s] does not belong to a node.", qf.getFunctionOutput().getVariable().getName()));
                    }
                    // Functions whose nodes have the same max depth share one list; for example,
                    // depths 2, 0 and 2 give one group for 0 and one for 2.
                    int maxDepth = indexLookup.get(functionNode).getMaxDepth();

                    List<QueryFunction> temp = depthLookup.get(maxDepth);
                    if(temp == null) 
                    {
                        temp = new ArrayList<QueryFunction>();
                        depthLookup.put(maxDepth, temp);
                    }
                    temp.add(qf);
                }
            }

            Integer[] depthValues = new Integer[depthLookup.size()];
            depthLookup.keySet().toArray(depthValues);
            // Keys come from a HashMap in no set order, so they are sorted to run shallow depths
            // first; for example, {2, 0, 1} runs as 0, 1, 2.
            Arrays.sort(depthValues);

            // One context serves all depths, so values published after a depth are still visible
            // to deeper ones.
            Object expressionContext = ExpressionEngine.newFunctionContext(inference, options, output);

            for(Integer depth : depthValues)
            {
                List<QueryFunction> list = depthLookup.get(depth);

                // Results are cached by variable within a depth, so two functions with the same
                // output variable evaluate it once and both receive the value.
                java.util.Map<Variable, Object> results = new HashMap<>();

                // now evaluate
                for(QueryFunction qf : list)
                {
                    Variable variable = qf.getFunctionOutput().getVariable();

                    if(variable.getNode().getVariables().size() != 1) 
                    {
                        throw new UnsupportedOperationException("Multi-variable function nodes not supported.");
                    }

                    QueryExpression fe = variable.getFunction();
                    if(fe == null) 
                    {
                        throw new IllegalArgumentException(String.format("No function expression found for variable [%s].", variable.getName()));
                    }
                    Object result = null;
                    // Only FunctionVariableExpression is evaluated; any other expression type ends
                    // the whole run with UnsupportedOperationException, and later depths are not
                    // evaluated.
                    if (fe instanceof FunctionVariableExpression)
                    {
                        FunctionVariableExpression v = (FunctionVariableExpression)fe;
                        if((result = results.get(variable)) == null) 
                        {
                            result = QueryBookkeeper.evaluateFunction(variable, v, expressionContext);
                            results.put(variable, result);
                        }
                        qf.getFunctionOutput().setValue(result);
                    }
                    else 
                    {
                        throw new UnsupportedOperationException(String.format("Function expressions of type [%s] not supported", fe));
                    } 
                }
                // Values are published only after the whole depth has run, so functions at one
                // depth see values from shallower depths but not from each other.
                for (Map.Entry<Variable, Object> ent : results.entrySet())
                {
                    ExpressionEngine.setFunctionValue(expressionContext, ent.getKey(), ent.getValue());
                }
            }
        }
        finally
		{
            state.value = indexLookup;
        }
    }

    /**
     * Runs the expression text with ctx and the network's variable aliases declared (the engine
     * throws ExpressionException when the text does not return). The returned value's Java type
     * must match the declared return type, otherwise this throws.
     */
    private static Object evaluateFunction(Variable outputVariable, FunctionVariableExpression expression, Object c)
    {
        {
            {
                Object returnValue = ExpressionEngine.evaluateFunction(c, outputVariable, expression.getText());

                // now check value is correct type.

            	ExpressionReturnType rt=expression.getReturnType();
                // A null result fails every instanceof test and reaches the throw. Likewise, a
                // declared INT with a returned Double throws rather than being converted.
                if(rt == ExpressionReturnType.DOUBLE && returnValue instanceof Double) 
                {
                    return returnValue;
                }
                else if( rt == ExpressionReturnType.INT && returnValue instanceof Integer) 
                {
                    return returnValue;
                }
                else if( rt == ExpressionReturnType.STRING && returnValue instanceof String) 
                {
                    return returnValue;
                }
                else if( rt == ExpressionReturnType.BOOL && returnValue instanceof Boolean) 
                {
                    return returnValue;
                }
                throw new IllegalArgumentException(String.format("Return type [%s] from evaluation of variable [%s] does not match expected return type [%s].",
						(returnValue != null) ? returnValue.getClass().toString() : "(null)",
						outputVariable.getName(),
						expression.getReturnType()));
            }
        }
    }
}
