package com.selreto.inference;

/**
 * Callback with two process overloads; implementers must provide both.
 */
interface EliminationCallback
{
	void process(SearchState searchState, boolean marginFirst, Callback<Integer> cancelled);
	void process(int variableIndex);
}
