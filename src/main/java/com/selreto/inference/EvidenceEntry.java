/*
 * Mutable evidence record for one variable, holding its state holder, a position node, evidence
 * and intervention kinds, and optional values.
 */
package com.selreto.inference;

import com.selreto.TemporalType;
import com.selreto.Variable;

final class EvidenceEntry {
	
	public EvidenceEntry(Variable variable) {
		if (variable==null) {
			throw new NullPointerException("variable");
		}
		stateHolder = new VariableEvidence(variable);
		positionIndex = new LinkedListNode<Integer>(variable.getIndex());

		// Field initialisers run before this body, so only temporal nodes switch to
		// NOT_APPLICABLE; a variable without a node keeps NONE.
		if (variable.getNode()!=null && variable.getNode().getTemporalType() == TemporalType.TEMPORAL) {
			this.interventionType = InterventionType.NOT_APPLICABLE;
		}
		
	}
	
	public Double cachedValue;

	public double[] values;

	public EvidenceType evidenceType = EvidenceType.NONE;

	public InterventionType interventionType = InterventionType.NONE;

	public LinkedListNode<Integer> positionIndex;

	public VariableEvidence stateHolder;
	
}
