package com.selreto.causal;

import com.selreto.Network;
import com.selreto.inference.Inference;
import com.selreto.inference.InferenceFactory;
import com.selreto.inference.QueryLifecycle;
import com.selreto.inference.QueryOptions;
import com.selreto.inference.QueryOutput;

/**
* Used to create inference engines using the disjunctive cause inference algorithm. 
*/
public final class DisjunctiveCauseInferenceFactory implements InferenceFactory
{
	/**
	* Gets or sets the query lifecycle instance.
	*/
	public final QueryLifecycle getQueryLifecycle() {
		return queryLifecycle;
	}
	public final void setQueryLifecycle(final QueryLifecycle value) {
		queryLifecycle = value;
	}
	/**
	 * This is null after the no-argument constructor. It is handed to every engine this factory
	 * creates.
	 */
	private QueryLifecycle queryLifecycle;

	public DisjunctiveCauseInferenceFactory() {
	}

    /**
     * Initializes a new instance of the DisjunctiveCauseInferenceFactory class.
     */
    public DisjunctiveCauseInferenceFactory(QueryLifecycle queryLifecycle) {
		this.queryLifecycle = queryLifecycle;
	}

	/**
     * Creates a new inference engine with the given network.
     */
	@Override
    public final Inference createInferenceEngine(Network network) {
        DisjunctiveCauseInference inference = new DisjunctiveCauseInference(network);
        // Each engine receives the lifecycle held at creation time. A later call to
        // setQueryLifecycle does not reach engines that already exist.
        inference.setQueryLifecycle(queryLifecycle);
        return inference;
    }
	

    
    /**
     * Creates a new query options for the inference algorithm.
     */
    @Override
    public final QueryOptions createQueryOptions() {
        // DisjunctiveCauseInference rejects any other options type when a distribution needs
        // adjustment, so this must stay DisjunctiveCauseQueryOptions.
        return new DisjunctiveCauseQueryOptions();
    }

   
    /**
     * Creates a new query output for the inference algorithm. 
     */
    @Override
    public final QueryOutput createQueryOutput() {
        return new DisjunctiveCauseQueryOutput();
    }
    
}
