package com.selreto.inference;

/**
 * Receives each step of an elimination run, then each input clique no step consumed.
 */
interface EliminationCallback
{
	void onStep(SearchState searchState, boolean marginFirst, Callback<Integer> cancelled);
	void onEliminate(int variableIndex);
}
