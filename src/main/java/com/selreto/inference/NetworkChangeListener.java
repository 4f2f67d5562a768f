/*
 * Watches a network for edits and tells a VariableEliminationInference which cached work is stale.
 * The constructor registers the listener with the network at once, before the inference field is
 * assigned. Node, variable, link and state collection changes mark the structure changed only when
 * they are flagged structural. Noisy type, noisy order and causal observability changes mark it
 * changed every time. A distribution change marks only the factory as changed.
 */
package com.selreto.inference;

import com.selreto.CausalObservability;
import com.selreto.CollectionAction;
import com.selreto.Distribution;
import com.selreto.Link;
import com.selreto.Network;
import com.selreto.NetworkMonitor;
import com.selreto.Node;
import com.selreto.NodeDistributionKey;
import com.selreto.NodeDistributionKind;
import com.selreto.NoisyOrder;
import com.selreto.NoisyType;
import com.selreto.State;
import com.selreto.Variable;

final class NetworkChangeListener implements NetworkMonitor
{

	private VariableEliminationInference inference;

	/**
	 * A null network is rejected before any registration happens.
	 */
	public NetworkChangeListener(Network network, VariableEliminationInference inference)
	{
		if (network == null)
		{
			throw new NullPointerException("network");
		}
		network.addMonitor(this);
		this.inference = inference;
	}

	public final  void nodeCollectionChange(int index, Node add, Node del, CollectionAction action, boolean structuralChange)
	{
		// Non-structural collection edits are ignored, and the same rule holds in the three
		// collection handlers below.
		if (structuralChange)
		{
			inference.markStructureChanged();
		}
	}

	public final  void variableCollectionChange(int index, Variable add, Variable del, CollectionAction action, boolean structuralChange)
	{
		if (structuralChange)
		{
			inference.markStructureChanged();
		}
	}

	public final  void linkCollectionChange(int index, Link add, Link del, CollectionAction action, boolean structuralChange)
	{
		if (structuralChange)
		{
			inference.markStructureChanged();
		}
	}

	public final  void statesCollectionChange(Variable variable, int index, State add, State del, CollectionAction action, boolean structuralChange)
	{
		if (structuralChange)
		{
			inference.markStructureChanged();
		}
	}

	/**
	 * A replaced distribution leaves the structure intact, so only the factory is marked changed.
	 */
	public final  void distributionChanged(Node sender, NodeDistributionKey key, NodeDistributionKind sourceType, Distribution newDistribution, Distribution oldDistribution)
	{
		inference.markFactoryChanged();
	}

	public final  void noisyNodeTypeChanged(Node sender, NoisyType value, NoisyType oldValue)
	{
		inference.markStructureChanged();
	}

	public final  void noisyOrderChanged(Link sender, NoisyOrder value, NoisyOrder oldValue)
	{
		inference.markStructureChanged();
	}

	public final  void causalObservabilityChanged(Node sender, CausalObservability value, CausalObservability oldValue)
	{
		inference.markStructureChanged();
	}

}
