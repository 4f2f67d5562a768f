package com.selreto.causal;

import com.selreto.Node;

/**
* Used by DisjunctiveCauseSet to define a variable that defines the disjunctive set. 
* For these graphs it can be viewed as a condition that causes a variable to become active.
*/
public final class DisjunctiveCauseSetNode implements NodeSetItem {
	
	private Node node;
	private Integer time;
	
	@Override
	public final Node getNode() {
		return node;
	}
	@Override
	public final Integer getTime() {
		return time;
	}
	
	public DisjunctiveCauseSetNode(Node node) {
		this(node, null);
	}
	
    /**
     * A null time is allowed. The time is validated against the node before any field is assigned.
     */
    public DisjunctiveCauseSetNode(Node node, Integer time) {
		
		if (node == null) {
			throw new NullPointerException("node");
		}
		
		CausalUtils.validateTime(node, time);
		
		this.node = node;
		this.time = time;
	}
}
