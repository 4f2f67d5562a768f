package com.selreto.causal;

import com.selreto.Node;
import com.selreto.TemporalType;

/**
 * A node in a network, with an optional time, in the context of a dynamic bayesian network.
 */
public final class CausalNode {

	/**
	 * With a time, the hash is index + nodeCount * time. For example, 5 nodes, index 2 and time 3
	 * give 17. initialize() only accepts a null time, so only the index branch is reached. Equal
	 * instances share node and time, so their hashes match.
	 */
	@Override
	public final int hashCode()
	{
		if (getTime() != null)
		{
			int n = getNode().getNetwork().getNodes().size();
			return getNode().getIndex() + (n * (getTime()));
		}
		
		return getNode().getIndex();
	}

	@Override
	public final boolean equals(Object other) 
	{
		CausalNode cn = (other instanceof CausalNode) ? (CausalNode)other : null;
		if (cn == null) {
			return false;
		}
		
		// Nodes are compared by reference; times are compared by value, with two nulls counted as
		// equal.
		if (this.getNode() == cn.getNode() && (getTime() == null ? cn.getTime() == null :getTime().equals(cn.getTime()))) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Gets the {@link Node}.
	 */
	public final Node getNode() {
		return this.node;
	}

	/**
	 * Gets the slice index.
	 */
	public final Integer getTime() {
		return this.time;
	}

	private Node node;
	private Integer time;

	/**
 * Initialize a new instance of the {@link CausalNode class}.
 * @param node The node.
 */
	public CausalNode(Node node)
	{
	initialize(node, null);
	}

	/**
 * Initialize a new instance of the {@link CausalNode class}.
 * @param node The node.
 * @param time The slice index.
 */
	public CausalNode(Node node, Integer time)
	{
	initialize(node, time);
	}

	@Override
	public final String toString()
	{
		if (getTime() != null)
		{
			return getNode().getName() + "[t=" + getTime() + "]";
		}
		else
		{
			return getNode().getName();
		}
	}

private void initialize(Node node, Integer time) {
	if (node == null)
	{
		throw new NullPointerException("node");
	}

	this.node = node;

	// Only contemporal nodes are accepted, and their time must be null, so every instance has a
	// null time.
	if (getNode().getTemporalType() != TemporalType.CONTEMPORAL)
	{
		throw new UnsupportedOperationException("This algorithm does not currently support Dynamic Bayesian Networks.");
	}

	if(time != null)
	{
		throw new IllegalArgumentException("time must be null for contemporal nodes.");
	}

	this.time = time;
}
}
