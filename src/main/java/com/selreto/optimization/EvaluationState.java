/*
 * Bundles the inference engine, query settings and output holders used to evaluate chromosomes.
 * evaluateQuery reads these fields and increments queryCount on each query.
 */
package com.selreto.optimization;

import com.selreto.Distribution;
import com.selreto.inference.Evidence;
import com.selreto.inference.Inference;
import com.selreto.inference.QueryFunctionOutput;
import com.selreto.inference.QueryOptions;
import com.selreto.inference.QueryOutput;

final class EvaluationState {

    QueryOutput output;
    Inference inference;
    QueryOptions queryOptions;
    Distribution distribution;
    QueryFunctionOutput functionOutput;
    long queryCount;

    Evidence evidence;
}
