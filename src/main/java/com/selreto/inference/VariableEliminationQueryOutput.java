package com.selreto.inference;

/**
 * Query output of variable elimination, also used by the relevance tree engine.
 */
public final class VariableEliminationQueryOutput extends QueryOutputBase {
}
