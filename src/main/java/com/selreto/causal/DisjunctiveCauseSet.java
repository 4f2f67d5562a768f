package com.selreto.causal;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
* Used to indicate the set of causes that should be used by the disjunctive causes algorithm to define variables for creating the disjunctive set that is used by the criterion.
*/
public class DisjunctiveCauseSet implements NodeSet {
	
	private List<DisjunctiveCauseSetNode> nodes;

    /**
     * Initializes a new instance of the DisjunctiveCauseSet class.
     */
    public DisjunctiveCauseSet(DisjunctiveCauseSetNode... nodes) {
        // Arrays.asList gives a fixed-size list that is backed by the varargs array.
        this.setNodes(Arrays.asList(nodes));
    }
    
    
    /**
     * Initializes a new instance of the DisjunctiveCauseSet class.
     */
    public DisjunctiveCauseSet(List<DisjunctiveCauseSetNode> nodes) {
        this.setNodes(nodes);
    }
    
    private void setNodes(List<DisjunctiveCauseSetNode> nodes) {
		if (nodes == null) {
			throw new NullPointerException("nodes");
		}
    	// The caller's list is wrapped, not copied, so later changes made through that list show
    	// up in getNodes. An empty list is accepted.
    	this.nodes = Collections.unmodifiableList(nodes);
    }
    
	/**
	* Gets a list of DisjunctiveCauseSetNode items, one for each causal condition that defines the disjunctive set.
	*/
    @Override
    public List<DisjunctiveCauseSetNode> getNodes() {
		return nodes;
	}
}
