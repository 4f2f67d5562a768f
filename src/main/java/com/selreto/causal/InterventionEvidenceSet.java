package com.selreto.causal;

import com.selreto.Variable;
import com.selreto.inference.DefaultEvidence;
import com.selreto.inference.Evidence;
import com.selreto.inference.EvidenceTypes;
import com.selreto.inference.InterventionType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Used to hold intermediate evidence results when an intervention query is detected.
 *
 */
final class InterventionEvidenceSet {

    /**
     * Splits evidence into one copy with do variables cleared and one copy with them as plain
     * observations, and collects each intervened node once. Soft do, temporal and unknown evidence
     * types throw.
     */
    public InterventionEvidenceSet(Evidence evidence, String algorithmName) {

        if (evidence == null) {
            throw new NullPointerException("evidence");
        }

        this.evidence = evidence;
        // Both copies start from the full evidence; the loop below edits only hard do variables.
        evidenceWithoutDo = new DefaultEvidence(evidence);
        interventionEvidence = new DefaultEvidence(evidence);

        HashSet<CausalNode> addedInterventionNodes = new HashSet<CausalNode>();

        Variable[] variables = new Variable[evidence.size()];
        evidence.getVariables(variables);

        for(int i=0;i<variables.length;i++)
        {
            Variable variable = variables[i];
            EvidenceTypes evidenceTypes = evidence.getEvidenceTypes(variable);
            
            switch (evidenceTypes.getEvidenceType())
            {
                case NONE:
                    break;
    
                case HARD:
                    if (evidenceTypes.getInterventionType() == InterventionType.DO)
                    {                                    
                        evidenceWithoutDo.clear(variable, null);
                        // The same value is set again as observational evidence, with intervention
                        // type NONE.
                        interventionEvidence.set(variable, evidence.get(variable), null, InterventionType.NONE);
                        
                        //check for multi variable node
                        if (variable.getNode().getVariables().size() > 1)
                        {
                            // Every variable of a multi-variable node must also carry a do
                            // intervention, otherwise the whole set is rejected.
                            for(Variable mVariable : variable.getNode().getVariables())
                            {
                                EvidenceTypes mEvidenceTypes = evidence.getEvidenceTypes(mVariable);
                                if (mEvidenceTypes.getInterventionType() != InterventionType.DO)
                                {
                                    throw new UnsupportedOperationException(String.format(
                                            "Multi-variable node [%s] has intervention evidence set on one or more variables but not on others which is not supported.", 
                                            variable.getNode().getName()));
                                }
                            }
                        }
                        // The set filters repeats, so a node is listed once and the list keeps
                        // first-seen order.
                        CausalNode interventionNode = new CausalNode(variable.getNode(), null);                        
                        if (!addedInterventionNodes.contains(interventionNode))
                        {
                            interventionNodes.add(interventionNode);
                            addedInterventionNodes.add(interventionNode);
                        }
                    }
                    break;
                case SOFT:
                    // Soft evidence is accepted only when it is not a do intervention.
                    if (evidenceTypes.getInterventionType() == InterventionType.DO)
                    {
                        throw new UnsupportedOperationException("Not supported for soft/virtual interventions.");
                    }
                    break;
                // Temporal evidence is rejected whatever its intervention type.
                case TEMPORAL:
                    throw new UnsupportedOperationException(String.format("The [%s] algorithm does not currently support temporal interventions.",algorithmName));
                default:
                    throw new UnsupportedOperationException(String.format("Evidence type [%s] not supported.",evidenceTypes.getEvidenceType()));
            }
        }
    }
    
    /**
     * The nodes with hard do interventions.
     */
    public List<CausalNode> interventionNodes = new ArrayList<CausalNode>();

    /**
     * The original evidence given from a query.
     */
    public Evidence evidence;

    /**
     * The original evidence given from a query, with any do nodes set to no evidence e.g. x in do(x) will be set to no evidence.
     */
    public Evidence evidenceWithoutDo;

    /**
     * The original evidence given from a query, with any do nodes converted to
     * observational evidence e.g. x in do(x) will be set to observational evidence for x.
     */
    public Evidence interventionEvidence;
}
