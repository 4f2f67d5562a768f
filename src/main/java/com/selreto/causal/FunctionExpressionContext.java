/*
 * Gives expressions read access to the results of an inference run. The constructor indexes each
 * enabled query distribution that has no tail variable, keyed first by time (a missing time counts
 * as 0) and then by variable proxy. It sorts each list by variable count so the smallest
 * distribution comes first. Mean, Variance and TableValue look a variable up in that index and
 * read only from the first entry. Function results enter through setFunctionValue and are read
 * back by FunctionValue, so a value has to be set before an expression asks for it.
 */
package com.selreto.causal;

import com.selreto.CLGaussian;
import com.selreto.State;
import com.selreto.StateContext;
import com.selreto.Variable;
import com.selreto.VariableContext;
import com.selreto.VariableKind;
import com.selreto.inference.FunctionException;
import com.selreto.inference.Inference;
import com.selreto.inference.QueryDistribution;
import com.selreto.inference.QueryOptions;
import com.selreto.inference.QueryOutput;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@ExpressionTypePresent
final class FunctionExpressionContext implements IExpressionContext
{

    /**
     * Results of function variables, keyed by the variable rather than its proxy; a null value can
     * be stored and is told apart from a missing one by containsKey.
     */
    private Map<Variable, Object> functionValues = new HashMap<>();
    private QueryOutput output;
    private ExpressionFactory proxies;
    /**
     * Time, then variable proxy, then the distributions containing that variable, smallest first
     * once the constructor finishes.
     */
    private Map<Integer, Map<VariableProxy, List<QueryDistribution>>> distributionsByTime = new HashMap<>();

    /**
     * Random source handed to expressions, for example for IntervalProxy.TakeSample.
     */
    @ExpressionMemberPresent
    public final RandomProxy Random;

    /**
     * The proxies passed in must be the ones expressions use, because the index is keyed by the
     * VariableProxy objects that proxies.getVariableProxy returns.
     */
    FunctionExpressionContext(Inference inference, QueryOptions queryOptions, QueryOutput output, ExpressionFactory proxies, RandomProxy random) {

        inference.getNetwork();
        this.output = output;
        this.proxies = proxies;

        this.Random = random;

        for (QueryDistribution qd : inference.getQueryDistributions()) {

            if (!isUsable(qd)) {
                continue;
            }

            for (VariableContext vc : qd.getDistribution().getSortedVariables()) {

                VariableProxy variable = proxies.getVariableProxy(vc.getVariable());

                // Non-time-series variables share the time-0 bucket, so Mean(x) and Mean(x, 0)
                // reach the same list.
                Integer time = vc.getTime();
                if (time == null) {
                    time = 0;
                }

                Map<VariableProxy, List<QueryDistribution>> byVar;
                byVar = distributionsByTime.get(time);
                if (byVar == null) {
                    byVar = new HashMap<>();
                    distributionsByTime.put(time, byVar);
                }

                List<QueryDistribution> list;
                list = byVar.get(variable);
                if (list == null) {
                    list = new ArrayList<>();
                    byVar.put(variable, list);
                }

                // A distribution over several variables is added to the list of each of them, so
                // one QueryDistribution can appear in many lists.
                list.add(qd);
            }
        }

        // sort so that get smallest distributions first
        for (Map.Entry<Integer, Map<VariableProxy, List<QueryDistribution>>> ecTime : distributionsByTime.entrySet()) {
            for (Map.Entry<VariableProxy, List<QueryDistribution>> ec : ecTime.getValue().entrySet()) {

                List<QueryDistribution> list;
                list = ec.getValue();

                // Ascending by variable count: if x appears in P(x) and in P(x, y), the list
                // becomes [P(x), P(x, y)] and lookups read from P(x).
                list.sort((o1, o2) ->

                        Integer.valueOf(o1.getDistribution().getSortedVariables().size())
                                .compareTo(o2.getDistribution().getSortedVariables().size())

                );

            }
        }

    }

    /**
     * The proxies this context maps back to variables, by identity.
     */
    final ExpressionFactory getProxies() {
        return proxies;
    }

    /**
     * Delegates the name lookup to the factory, so the proxy returned is the same object used as a
     * key in the index.
     */
    @Override
    public final @ExpressionMemberPresent VariableProxy Variable(String fullName, boolean throwIfNotFound) {
        return proxies.getVariableProxy(fullName, throwIfNotFound);
    }

    @Override
    public final @ExpressionMemberPresent NodeProxy Node(String nodeName, boolean throwIfNotFound) {
        return proxies.getNodeProxy(nodeName, throwIfNotFound);
    }

    /**
     * Rejects disabled queries and any query with at least one tail variable; only the remaining
     * queries reach the index.
     */
    private static boolean isUsable(QueryDistribution qd) {

        if (!qd.getIsEnabled()) {
            return false;
        }

        for (VariableContext vc : qd.getDistribution().getSortedVariables()) {
            if (vc.isTail()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Takes the smallest distribution holding the variable at time 0 and asks it for the mean of
     * the variable without a time.
     */
    public final @ExpressionMemberPresent double Mean(VariableProxy varProxy) {

        Variable variable = proxies.getVariable(varProxy);
        List<QueryDistribution> list = getDistributions(varProxy, null, distributionsByTime);
        CLGaussian dist = getGaussian(varProxy, list);
        return dist.getMean(variable);

    }

    /**
     * Looks in the bucket for the given time and asks the distribution for the mean at that time.
     */
    public final @ExpressionMemberPresent double Mean(VariableProxy varProxy, int time) {

        Variable variable = proxies.getVariable(varProxy);
        List<QueryDistribution> list = getDistributions(varProxy, time, distributionsByTime);
        CLGaussian dist = getGaussian(varProxy, list);
        return dist.getMean(variable, time);

    }

    /**
     * Same lookup as Mean, returning the variance; it throws if the variable was never queried or
     * its distribution is not a CLGaussian.
     */
    public final @ExpressionMemberPresent double Variance(VariableProxy varProxy) {

        Variable variable = proxies.getVariable(varProxy);

        List<QueryDistribution> list = getDistributions(varProxy, null, distributionsByTime);

        CLGaussian dist = getGaussian(varProxy, list);
        return dist.getVariance(variable);
    }

    public final @ExpressionMemberPresent double Variance(VariableProxy variableProxy, int time) {

        Variable variable = proxies.getVariable(variableProxy);

        List<QueryDistribution> list = getDistributions(variableProxy, time, distributionsByTime);

        CLGaussian dist = getGaussian(variableProxy, list);
        return dist.getVariance(variable, time);

    }

    /**
     * The proxy's Index picks a state by position in the variable's state list, so it must lie
     * within that list.
     */
    public final @ExpressionMemberPresent double TableValue(StateProxy stateProxy) {

        List<QueryDistribution> list = getDistributions(stateProxy.Variable, null, distributionsByTime);

        Variable variable = proxies.getVariable(stateProxy.Variable);

        State state = variable.getStates().get(stateProxy.Index);

        // Reads the probability of the state from the table of the smallest distribution
        // containing the variable.
        return list.get(0).getDistribution().getTable().get(state);

    }

    /**
     * The table is read with a StateContext that pairs the state with the time, rather than with
     * the bare state.
     */
    public final @ExpressionMemberPresent double TableValue(StateProxy stateProxy, int time) {

        List<QueryDistribution> list = getDistributions(stateProxy.Variable, time, distributionsByTime);

        Variable variable = proxies.getVariable(stateProxy.Variable);

        State state = variable.getStates().get(stateProxy.Index);

        StateContext stateContext = new StateContext(state, time);
        return list.get(0).getDistribution().getTable().get(stateContext);

    }

    /**
     * Uses only the first, smallest distribution in the list; any other kind of distribution there
     * causes an IllegalStateException, even if a later entry is a CLGaussian.
     */
    private static CLGaussian getGaussian(VariableProxy varProxy, List<QueryDistribution> list) {

        QueryDistribution qd = list.get(0);
        CLGaussian dist;
        if (qd.getDistribution() instanceof CLGaussian) {
            dist = (CLGaussian) qd.getDistribution();
        } else {
            dist = null;
        }

        if (dist == null) {
            throw new IllegalStateException("Query distribution found for variable [" + varProxy.Name + "] is not a CLGaussian.");
        }

        return dist;
    }

    /**
     * A null time looks in bucket 0, but the null is kept for the error text, so untimed lookups
     * report no time.
     */
    private static List<QueryDistribution> getDistributions(VariableProxy proxy, Integer time, Map<Integer, Map<VariableProxy, List<QueryDistribution>>> distributionsByTime) {

        Integer timeKey = time;
        if (timeKey == null) {
            timeKey = 0;
        }

        Map<VariableProxy, List<QueryDistribution>> byVar;
        byVar = distributionsByTime.get(timeKey);
        if (byVar == null) {
            // throwNotQueried always throws, so byVar is never dereferenced while null.
            throwNotQueried(proxy, time);
        }

        List<QueryDistribution> list;
        list = byVar.get(proxy);

        if (list == null) {
            throwNotQueried(proxy, time);
        }

        return list;

    }

    /**
     * For variable X at time 2 the message reads: No queries have been computed that contain
     * variable [X] at time [2].
     */
    private static void throwNotQueried(VariableProxy proxy, Integer time) {
        String s;
        s = "No queries have been computed that contain variable [" + proxy.Name + "]";
        if (time != null) {
            s += " at time [" + time + "]";
        }
        s += ".";
        throw new IllegalArgumentException(s);
    }

    /**
     * Unboxes the output's log-likelihood only after the null check, since a null there would fail
     * on unboxing.
     */
    public final @ExpressionMemberPresent double LogLikelihood() {

        if (output.getLogLikelihood() != null) {
            return output.getLogLikelihood();
        }

        throw new FunctionException("Log-likelihood option has not been set, so function expression cannot retrieve the log-likelihood.");
    }

    /**
     * Throws unless setFunctionValue has already stored a value for this variable, which makes the
     * order of function evaluation matter.
     */
    public final @ExpressionMemberPresent Object FunctionValue(VariableProxy variableProxy) {

        Variable variable = proxies.getVariable(variableProxy);

        if (!functionValues.containsKey(variable)) {
            throw new FunctionException("The result of function [" + variableProxy.Name + "] is being requested in an expression, but has not been calculated yet. First ensure that you are querying [" + variableProxy.Name + "] and any dependencies. Second, (if required) you can add a link from [" + variableProxy.Name + "] to ensure it is calculated first.");
        }

        return functionValues.get(variable);
    }

    /**
     * Only variables of kind FUNCTION are accepted; a second call for the same variable replaces
     * the earlier value.
     */
    final void setFunctionValue(Variable variable, Object value) {

        if (variable.getKind() != VariableKind.FUNCTION) {
            throw new IllegalStateException("Variable does not have kind [" + VariableKind.FUNCTION + "]");
        }

        functionValues.put(variable, value);
    }

}
