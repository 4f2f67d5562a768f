/*
 * Provides the shared query pipeline for causal inference engines. The constructor wires the
 * network to default evidence, query distribution and function collections, a noisy-node expander
 * and a noisy-network executor. query then rejects unsupported options and tries the expander,
 * then the executor. Only if neither handles the request does it check each query distribution and
 * run the subclass's queryDistributionsInner and QueryBookkeeper.execute. A cached node-info map
 * is passed by reference holder to the executor and bookkeeper and written back after each, so it
 * persists between queries until clearNodeInfo drops it. An optional lifecycle hears of each
 * query's start, and of its end through a finally block.
 */
package com.selreto.causal;

import com.selreto.Network;
import com.selreto.Node;
import com.selreto.PropagationMethod;
import com.selreto.TopologicalSortNodeInfo;
import com.selreto.Variable;
import com.selreto.VariableKind;
import com.selreto.inference.DefaultEvidence;
import com.selreto.inference.DefaultQueryDistributionCollection;
import com.selreto.inference.DefaultQueryFunctionCollection;
import com.selreto.inference.Evidence;
import com.selreto.inference.Holder;
import com.selreto.inference.InconsistentEvidenceException;
import com.selreto.inference.Inference;
import com.selreto.inference.InferenceFactory;
import com.selreto.inference.QueryBookkeeper;
import com.selreto.inference.QueryComparison;
import com.selreto.inference.QueryDistance;
import com.selreto.inference.QueryDistribution;
import com.selreto.inference.QueryDistributionCollection;
import com.selreto.inference.QueryEvidenceMode;
import com.selreto.inference.QueryFunctionCollection;
import com.selreto.inference.QueryLifecycle;
import com.selreto.inference.QueryOptions;
import com.selreto.inference.QueryOutput;

import java.util.Map;

public abstract class CausalInferenceBase implements Inference {
	/**
	 * Subclass hook, reached only when neither the expander nor the executor handled the query and
	 * every distribution check passed; it runs before QueryBookkeeper.execute, which receives the
	 * same options and output.
	 */
	protected abstract void queryDistributionsInner(QueryOptions options, QueryOutput output) throws InconsistentEvidenceException;
	/** The network holds its monitors weakly, so this keeps its own. */
	private final NetworkChangeMonitor monitor;

	/**
	 * The network is null-checked and stored before anything else, because the executor is built
	 * from getNetwork; the same factory is handed to both the expander and the executor.
	 */
	public CausalInferenceBase(Network network, InferenceFactory causalInferenceFactory)
	{
		if (network == null)
		{
			throw new NullPointerException("network");
		}

		this.setNetwork(network);

		this.queryCache = new NoisyNodeExpander(causalInferenceFactory);
		this.evidence = new DefaultEvidence(network);

		monitor = new NetworkChangeMonitor(network, this);

        this.queryDistributions = new DefaultQueryDistributionCollection(network);
        this.queryFunctions = new DefaultQueryFunctionCollection(network);

        this.queryExecutor = new NoisyNetworkInference(this.getNetwork(), causalInferenceFactory);
	}

	@Override
	public void query(QueryOptions options, QueryOutput output) throws InconsistentEvidenceException
	{
		// A null lifecycle simply means no begin or end notifications are sent.
		if (lifecycle != null)
		{
			lifecycle.begin(new CausalQueryBeginLifecycle(this, options));
		}
		try
		{
			Network.validateTrialSession();

			// Throw exceptions early for options etc

			if (options.getLogLikelihood())
			{
				throw new UnsupportedOperationException(
						"This algorithm does not currently support calcaulting the Log-likelihood.");
			}

			if (options.getConflict())
			{
				throw new UnsupportedOperationException("This algorithm does not currently support calcaulting conflict.");
			}

			// Only SUM propagation is accepted; any other PropagationMethod rejects the query
			// before any work is done.
			if (options.getPropagation() != PropagationMethod.SUM)
			{
				throw new UnsupportedOperationException(
						"This algorithm does not currently support most probable explanation (sum propagation).");
			}

			if (options.getQueryEvidenceMode() != QueryEvidenceMode.RETAIN_QUERY_EVIDENCE)
			{
				throw new UnsupportedOperationException("This algorithm does not currently support retracted evidence.");
			}

			// Null base evidence and an empty one are both allowed; any entry rejects the query.
			if (getBaseEvidence() != null && getBaseEvidence().size() != 0)
			{
				throw new UnsupportedOperationException("This algorithm does not support BaseEvidence");
			}

			// Every variable in the network is scanned, so a single decision or utility variable
			// anywhere rejects the query, not only ones being queried.
			for (Variable variable : getNetwork().getVariables())
			{
				if (variable.getKind() == VariableKind.DECISION || variable.getKind() == VariableKind.UTILITY)
				{
					throw new UnsupportedOperationException("This algorithm does not support decision graphs.");
				}
			}

			// Output is reset only after all option checks pass, so a rejected query leaves
			// earlier output values in place.
			output.reset();

			// The expander gets the first chance; when it returns true the query ends without
			// touching the cached node info, and finally still sends the lifecycle end.
			boolean handled = this.queryCache.queryNoisyDistributions(this, options, output);
			if (handled)
			{
				return; // handled
			}

			// The cached map goes in a mutable Ref so the executor can replace it; the assignment
			// after the call keeps whatever it left, including null.
			Ref<Map<Node, TopologicalSortNodeInfo>> nodeInfoRef = new Ref<>(nodeInfo);

			handled = this.queryExecutor.queryWithEvidence(this, this.evidence, options, output,
					true, nodeInfoRef);

			nodeInfo = nodeInfoRef.value;

			if (handled)
			{
				return; // handled
			}

			// These per-distribution checks run only on the fallback path; queries the expander or
			// executor handle never reach them.
			for (QueryDistribution queryDistribution : getQueryDistributions())
			{
				if (queryDistribution.getComparison() != QueryComparison.NONE)
				{
					throw new UnsupportedOperationException(
							"This algorithm does not support queryDistribution comparison.");
				}

				if (queryDistribution.getQueryDistance() != QueryDistance.NONE)
				{
					throw new UnsupportedOperationException("This algorithms does not support queryDistribution distance.");
				}

				if (queryDistribution.getQueryLogLikelihood())
				{
					throw new UnsupportedOperationException(
							"This algorithm does not support queryDistribution log-likelihood.");
				}

				// Clears any log-likelihood left on the distribution from an earlier query, since
				// this path never computes one.
				queryDistribution.setLogLikelihood(null);
			}

			queryDistributionsInner(options, output);

			// The bookkeeper receives the map through a Holder, and whatever it leaves there is
			// cached for the next query.
			Holder<Map<Node, TopologicalSortNodeInfo>> finalRef = new Holder<>(nodeInfo);

			QueryBookkeeper.execute(this, options, output, finalRef);

			nodeInfo = finalRef.value;
		}
		finally
		{
			if (lifecycle != null)
			{
				lifecycle.end(new CausalQueryEndLifecycle(this, options, output));
			}
		}
	}

	/**
	 * Forces the next query to start with a null map, so the executor or bookkeeper must rebuild
	 * it; package-private, so only classes in this package can call it.
	 */
	final void clearNodeInfo()
	{
		this.nodeInfo = null;
	}

	private Map<Node, TopologicalSortNodeInfo> nodeInfo;

	private NoisyNodeExpander queryCache;
	private NoisyNetworkInference queryExecutor;

	@Override
	public Network getNetwork()
	{
		return network;
	}

	protected void setNetwork(Network value)
	{
		this.network = value;
	}

	private Network network;

	@Override
	public Evidence getEvidence()
	{
		return evidence;
	}

	@Override
	public void setEvidence(Evidence value)
	{
		if (value == null)
		{
			throw new NullPointerException();
		}
		this.evidence = value;
	}

	private Evidence evidence;

	@Override
	public Evidence getBaseEvidence()
	{
		return baseEvidence;
	}

	@Override
	public void setBaseEvidence(Evidence value)
	{
		// Unlike evidence, null is accepted here, and query treats null the same as an empty base
		// evidence.
		this.baseEvidence = value;
	}

	private Evidence baseEvidence = null;

	@Override
	public QueryDistributionCollection getQueryDistributions()
	{
		return queryDistributions;
	}

	@Override
	public void setQueryDistributions(QueryDistributionCollection value)
	{
		if (value == null)
		{
			throw new NullPointerException();
		}

		this.queryDistributions = value;
	}

	private QueryDistributionCollection queryDistributions;

	private QueryLifecycle lifecycle;

	@Override
	public QueryLifecycle getQueryLifecycle()
	{
		return lifecycle;
	}

	@Override
	public void setQueryLifecycle(QueryLifecycle value)
	{
		// Setting null turns off lifecycle notifications.
		this.lifecycle = value;
	}

	@Override
	public QueryFunctionCollection getQueryFunctions()
	{
		return queryFunctions;
	}

	@Override
	public void setQueryFunctions(QueryFunctionCollection value)
	{
		if (value == null)
		{
			throw new NullPointerException();
		}
		this.queryFunctions = value;
	}

	private QueryFunctionCollection queryFunctions;
}
