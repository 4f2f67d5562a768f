package com.selreto.causal;

/**
* Represents an empty query output for the disjunctive cause algorithm.
*/
public final class DisjunctiveCauseQueryOutput extends CausalQueryOutputBase {
}
