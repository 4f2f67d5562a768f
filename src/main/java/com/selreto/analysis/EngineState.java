package com.selreto.analysis;

import com.selreto.Network;
import com.selreto.Variable;
import com.selreto.inference.Inference;
import com.selreto.inference.QueryOptions;
import com.selreto.inference.QueryOutput;

import java.util.Map;

/**
 * The copied network, its engine and the variable maps between the caller's network and the copy.
 */
final class EngineState {

    public Network network;
    public Map<Variable, Variable> variableMap;
    public Map<Variable, Variable> reverseVariableMap;
    public boolean temporal;
    public boolean decision;
    public boolean noisy;
    public Inference engine;
    public QueryOptions queryOptions;
    public QueryOutput queryOutput;
}
