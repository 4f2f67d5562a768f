/*
 * Groups the variable mapping, inference engine, query options and query output that are used
 * together for one inference run.
 */
package com.selreto.analysis;

import com.selreto.Variable;
import com.selreto.inference.Inference;
import com.selreto.inference.QueryOptions;
import com.selreto.inference.QueryOutput;

import java.util.Map;

final class InferenceContext {
    public Map<Variable, Variable> variableMap;
    public Inference inference;
    public QueryOutput queryOutput;
    public QueryOptions queryOptions;
}
