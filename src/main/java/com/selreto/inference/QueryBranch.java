package com.selreto.inference;

import com.selreto.Variable;

import java.util.Map;

/**
 * One query of a QueryGroup: a copy of the group's query over mapped variables, and the map
 * from the group's variables to the copy's.
 */
final class QueryBranch
{
    private QueryDistribution distribution;

    private Map<Variable, Variable> variableMap;

    public final QueryDistribution getDistribution()
    {
        return distribution;
    }

    public final void setDistribution(QueryDistribution value)
    {
        distribution = value;
    }

    public final Map<Variable, Variable> getVariableMap()
    {
        return variableMap;
    }

    public final void setVariableMap(Map<Variable, Variable> value)
    {
        variableMap = value;
    }
}
