/*
 * Answers causal queries by backdoor adjustment: queryDistributionsInner splits the evidence into
 * do() treatments and conditioning nodes, then for each enabled query distribution that
 * DistributionPopulator does not fill, it calls inferWithAdjustment and marginalizes the result
 * into that distribution. inferWithAdjustment takes the override adjustment set or identifies the
 * smallest one, runs the argument and criterion checks, builds a sub-engine from the options'
 * factory, and picks a helper by AdjustmentMode. Each helper runs sub-queries for P(Z) and for Y
 * given Z, then multiplies them and marginalizes onto the outcome variables. Sub-queries share one
 * engine, so each helper clears its query list after each query.
 */
package com.selreto.causal;

import com.selreto.CLGaussian;
import com.selreto.Distribution;
import com.selreto.HeadTail;
import com.selreto.Network;
import com.selreto.State;
import com.selreto.Variable;
import com.selreto.VariableContext;
import com.selreto.VariableValueType;
import com.selreto.analysis.CombinationOptions;
import com.selreto.analysis.Combinations;
import com.selreto.inference.CausalEffectKind;
import com.selreto.inference.Evidence;
import com.selreto.inference.InconsistentEvidenceException;
import com.selreto.inference.Inference;
import com.selreto.inference.InferenceFactory;
import com.selreto.inference.QueryDistribution;
import com.selreto.inference.QueryOptions;
import com.selreto.inference.QueryOutput;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public final class BackdoorInference extends CausalInferenceBase
{
    public BackdoorInference(final Network network)
    {
        super(network,new BackdoorInferenceFactory());
    }



    @Override
    protected final void queryDistributionsInner(final QueryOptions options, final QueryOutput output) throws InconsistentEvidenceException
    {
        // cast query options
        BackdoorQueryOptions o;
        // The cast is needed because the mode is written onto these options below, so any other
        // QueryOptions type is rejected before any query runs.
        if ((o = (options instanceof BackdoorQueryOptions ? (BackdoorQueryOptions)options : null)) == null)
        {
            throw new IllegalArgumentException(String.format("queryOptions must have type [%s].", BackdoorQueryOptions.class));
        }

        // collect any Do
        final List treatments = new ArrayList();
        final List conditioning = new ArrayList();
        // Both lists start empty and are filled by this call; they are reused unchanged for every
        // query distribution in the loop.
        CausalUtils.collectEvidenceNodes(getEvidence(),treatments,conditioning);

        // check for query distributions to populate
        for (final QueryDistribution dist : getQueryDistributions())
        {
            QueryDistribution distribution1;
            if ((distribution1 = dist).getIsEnabled())
            {
                // A true result means the distribution was filled without adjustment, so only the
                // false case pays for the adjustment sub-queries.
                if (!DistributionPopulator.populateDistribution(distribution1.getDistribution(),getEvidence(),getNetwork(), options.getPropagation()))
                {
                    // convert to normal evidence for the do() interventions
                    o.setMode(AdjustmentMode.CONVERT_TO_NORMAL_EVIDENCE);

                    // infer the distribution
                    Distribution postDistribution = this.inferWithAdjustment(
                        treatments,
                        CausalUtils.getQueryCausalNodes(distribution1.getDistribution(), "Backdoor"),
                        conditioning,
                        o,
                        CausalUtils.describeDistribution(distribution1.getDistribution(),false));
                    
                    // check the table is the same size
                    if (postDistribution.getTable().size() != distribution1.getDistribution().getTable().size())
                    {
                        // The adjusted result must have exactly as many table entries as the
                        // caller's distribution, or the marginalize below could not map them.
                        throw new IllegalStateException();
                    }

                    // check the distribution variables are the same size
                    if (postDistribution.getSortedVariables().size() != distribution1.getDistribution().getSortedVariables().size())
                    {
                        throw new IllegalStateException();
                    }

                    // The computed values are written into the caller's own distribution object
                    // rather than replacing it in the query list.
                    distribution1.getDistribution().marginalize(postDistribution);
                }
            }
        }
    }

    /**
     * Computes P(outcomes | do(treatments)) by backdoor adjustment; the options must be
     * BackdoorQueryOptions, whose mode chooses which helper builds the result.
     */
    final Distribution inferWithAdjustment(final List<CausalNode> treatments,
                                                    final List<CausalNode> outcomes,
                                                    final List<CausalNode> conditioning,
                                                    final QueryOptions options,
                                                    final String queryName) throws InconsistentEvidenceException
    {
        // cast query options
        BackdoorQueryOptions o;
        if ((o = (options instanceof BackdoorQueryOptions ? (BackdoorQueryOptions)options : null)) == null)
        {
            throw new IllegalArgumentException(String.format("options must have type [%s].", BackdoorQueryOptions.class));
        }

        // get adjustment set from options
        AdjustmentSet adjustmentSet;
        // A non-null override is used as given, and identification is skipped entirely.
        if ((adjustmentSet = o.getAdjustmentSetOverride()) == null)
        {
            // Identification lists at most 100 candidate sets and keeps the smallest one.
            adjustmentSet = this.identifyAdjustmentSet(treatments, outcomes, conditioning, options.getCausalEffectKind(), 100, queryName);
        }

        CausalArgumentChecks.checkAdjustmentSet(treatments,conditioning,adjustmentSet,null);

        // check nodes are in the network
        final List unobserved = CausalUtils.getUnobservedNodes(getNetwork());
        // Unobserved nodes are read from the network and passed on so the subset check below can
        // keep them out of the adjustment set.
        CausalArgumentChecks.checkCausalArguments(getNetwork(),treatments,outcomes,unobserved,conditioning,true,true);

        // collect all adjustment nodes
        List adjustmentNodes = CausalUtils.toCausalNodes(adjustmentSet);

        // validate that adjustment set does not contain any treatment or outcomes
        final HashSet exclusions = new HashSet(adjustmentNodes);
        CausalArgumentChecks.checkNodeSubset(exclusions,treatments,"treatments");
        CausalArgumentChecks.checkNodeSubset(exclusions,outcomes,"outcomes");
        // Any overlap with the treatment, outcome or unobserved nodes makes these checks fail
        // before any inference runs.
        CausalArgumentChecks.checkNodeSubset(exclusions,unobserved,"Unobserved");

        CausalArgumentChecks.checkNodes(adjustmentNodes, conditioning,false,true, true, true, true, "options.AdjustmentSetOverride");

        // Skipped validation leaves out the criterion checks, including those on an override set.
        if (!o.isValidationSkipped())
        {
            // With at least one treatment the set is checked against the backdoor criterion; with
            // none, only an empty set is accepted.
            if (treatments.size() > 0)
            {
                // options just used for validation
                final BackdoorCriterion bc = new BackdoorCriterion(getNetwork());
                final BackdoorValidationOptions vOptions = new BackdoorValidationOptions(adjustmentSet);
                vOptions.setCausalEffectKind(options.getCausalEffectKind());
                bc.validate(treatments,outcomes,conditioning,vOptions);
            }
            else
            {
                // if no treatment/interventions then there should be no adjustments
                if (adjustmentSet.getNodes().size() != 0)
                {
                    throw new ValidationException("Adjustment set should be empty when no interventions are present.");
                }
            }
        }

        // The discrete/continuous mix check is skipped in CONVERT_TO_NORMAL_EVIDENCE mode, which
        // queryDistributionsInner always sets.
        if (o.getMode() != AdjustmentMode.CONVERT_TO_NORMAL_EVIDENCE)
        {
            validateTreatments(treatments, adjustmentSet);
        }

        // The sub-engine comes from the options' factory, so the inference method for sub-queries
        // is chosen by the caller.
        final InferenceFactory f = options.getCausalInferenceFactory();

        // Create new inference engine and determine post distribution
        final Inference inference = f.createInferenceEngine(getNetwork());

        // Splits the current evidence into evidenceWithoutDo and interventionEvidence, which the
        // helpers query under separately.
        final InterventionEvidenceSet interventions = new InterventionEvidenceSet(getEvidence(), BackdoorInference.class.getSimpleName());

        if (conditioning != null)
        {
            // The sub-engine starts with the non-intervention evidence;
            // queryInterventionDistribution later replaces it with setEvidence.
            inference.getEvidence().copy(interventions.evidenceWithoutDo);
        }

        // use the specified inference method for the sub-queries
        final QueryOptions subOptions = f.createQueryOptions();
        CausalUtils.copyQueryOptions(options,subOptions);
        // Sub-queries are plain queries on the sub-engine, so the causal effect kind is reset to
        // TOTAL after copying the caller's options.
        subOptions.setCausalEffectKind(CausalEffectKind.TOTAL);

        final QueryOutput subOutput = f.createQueryOutput();

        // which mode to infer
        switch(((BackdoorQueryOptions)options).getMode())
        {
            // Sums P(Y|X,Z)P(Z) over Z using the sub-engine's current evidence.
            case P_Y_GIVEN_X_Z_TESTING_NOT_USED:
            {
                return queryConditionalDistribution(
                                        treatments,
                                       outcomes,
                                       adjustmentNodes,
                                       inference,
                                       subOptions,
                                       subOutput);

            }
            // Queries P(Z) without the do() evidence and Y given Z with it, then sums over Z.
            case CONVERT_TO_NORMAL_EVIDENCE:
            {
                return queryInterventionDistribution(
                       outcomes,
                       adjustmentNodes,
                       interventions,
                       inference,
                       subOptions,
                       subOutput);
            }
            // Enumerates discrete adjustment states and adds up weighted post distributions.
            case SUM_COMBINATIONS_NOT_USED:
            {
                return queryMarginalizedOverAdjustments(
                        treatments,
                        outcomes,
                        adjustmentNodes,
                        interventions.evidenceWithoutDo,
                        inference,
                        subOptions,
                        subOutput);
            }
            case P_Y_Y_GIVEN_X_X_Z__NOT_USED:
            {
                throw new UnsupportedOperationException();
            }
            default:
            {
                throw new UnsupportedOperationException();
            }
        }
    }

    /**
     * Returns an empty set when there are no treatments; otherwise lists minimal backdoor
     * separators and returns the smallest, throwing AdjustmentNotFoundException when none qualify.
     */
    private AdjustmentSet identifyAdjustmentSet(final List<CausalNode> treatments,
                                                final List<CausalNode> outcomes,
                                                final List<CausalNode> conditioning,
                                                final CausalEffectKind causalEffectKind,
                                                final Integer maximumAdjustmentSets,
                                                final String queryName)
    {
        if (treatments.size() == 0)
        {
            return new AdjustmentSet(); // no adjustment
        }
        else
        {
            final BackdoorCriterion criterion = new BackdoorCriterion(getNetwork());

            final BackdoorCriterionOptions identifyOptions = new BackdoorCriterionOptions();
            identifyOptions.setCausalEffectKind(causalEffectKind);

            identifyOptions.setMethod(BackdoorMethod.LIST_MINIMUM_SEPARATORS);
            identifyOptions.setMaximumAdjustmentSets(maximumAdjustmentSets);

            final BackdoorCriterionOutput identifyOutput = (BackdoorCriterionOutput)criterion.identify(treatments, outcomes, conditioning, identifyOptions);
            if (identifyOutput.getSets().size() == 0)
            {
                throw new AdjustmentNotFoundException(String.format("No backdoor adjustments found for query [%s].  Try an alternative criterion.", queryName));
            }
            else
            {
                // find smallest
                return CausalUtils.smallestAdjustmentSet(identifyOutput.getSets());
            }
        }
    }

    /**
     * Builds P(Y|do(x)) as a sum over every combination z of the adjustment variables of P(Y|x,z)
     * weighted by P(z), with the weights normalized to sum to one; with no discrete adjustment
     * variable it uses queryConditionalDistribution instead.
     */
    private Distribution queryMarginalizedOverAdjustments(final List<CausalNode> treatments,
                                                          final List<CausalNode> outcomes,
                                                          final List<CausalNode> adjustments,
                                                          final Evidence evidence,
                                                          final Inference inference,
                                                          final QueryOptions options,
                                                          final QueryOutput output) throws InconsistentEvidenceException
    {
        final List contexts = new ArrayList();

        for (final CausalNode n : outcomes)
        {
            for (final Variable v : n.getNode().getVariables())
            {
                // Outcomes are HEAD contexts and treatments TAIL contexts, so the joint table
                // below has Y in the head and X in the tail.
                contexts.add(new VariableContext(v,n.getTime(),HeadTail.HEAD));
            }
        }

        for (final CausalNode n : treatments)
        {
            for (final Variable v : n.getNode().getVariables())
            {
                contexts.add(new VariableContext(v,n.getTime(),HeadTail.TAIL));
            }
        }

        final DistributionPopulator d = new DistributionPopulator();
        // The holder is final so the lambda can assign the running sum through its field; null
        // marks that no combination has been added yet.
        d.distribution = null;

        final Distribution joint = CausalUtils.createDistribution(contexts);

        // get adjustment variables, and the discrete ones among them
        final List x = new ArrayList();
        // Enumeration runs over all adjustment variables in x; xd is only counted to choose
        // between enumeration and the fallback.
        final List xd = new ArrayList();
        for (final CausalNode n : adjustments)
        {
            for (final Variable v : n.getNode().getVariables())
            {
                // add to adjustment list
                x.add(v);
                // add to discrete adjustment list
                if (v.getValueType() == VariableValueType.DISCRETE)
                {
                    xd.add(v);
                }
            }
        }

        // Discrete example:
        //
        // P(Y|do(x)) = sum-z P(Y|x, z)P(z)

        if (xd.size() == 0)
        {
            // Find P(Y|x,z)
            return queryConditionalDistribution(treatments, outcomes, adjustments, inference, options, output);
        }
        else
        {
            try
            {
                // enumerate the combinations of adjustment states
                final CombinationOptions combinationOptions = new CombinationOptions();
                combinationOptions.setEnumerateAllMissing(false);
                combinationOptions.setEnumerateMissing(false);

                // compute Sum-P(z) when there is evidence
                final DoubleHolder sumPz = new DoubleHolder();
                // With no evidence the P(z) weights are used as queried, so the divisor stays 1.
                sumPz.value = 1;

                if (evidence != null && evidence.size() > 0)
                {
                    sumPz.value = 0;

                    // First pass: the sum of P(z) over all combinations, used below to normalize
                    // each weight.
                    Combinations.enumerate(x, myz ->
                    {
                        // ------
                        //  P(z)
                        // ------

                        // set evidence for this combination
                        setEvidenceStates(x,myz,inference);

                        try
                        {
                            sumPz.value += queryLogLikelihood(inference,options,output);
                        }
                        catch (InconsistentEvidenceException e)
                        {
                            // The lambda cannot throw a checked exception, so it is wrapped here
                            // and unwrapped in the catch at the end of this method.
                            throw new RuntimeException(e);
                        }
                    },combinationOptions);
                }

                // A zero sum would make every normalized weight a division by zero.
                if (sumPz.value == 0)
                {
                    throw new InconsistentEvidenceException("The sum of P(z) was zero.");
                }

                final DoubleHolder sumOfZ = new DoubleHolder();
                sumOfZ.value = 0;

                // for each combination of z
                Combinations.enumerate(x, myz ->
                {
                    // ------
                    //  P(z)
                    // ------

                    // set evidence for this combination
                    setEvidenceStates(x,myz,inference);
                    double Pz;

                    try
                    {
                        Pz = queryLogLikelihood(inference, options, output);
                    }
                    catch (InconsistentEvidenceException e)
                    {
                        throw new RuntimeException(e);
                    }

                    // A combination with P(z) of zero adds nothing to either sum, so its post
                    // query is skipped.
                    if (Pz == 0)
                    {
                        // skip this as the distribution will be all zeros anyway
                        return;
                    }

                    // Example: combinations with P(z) of 0.3 and 0.2 give sumPz 0.5 and weights
                    // 0.6 and 0.4, which add up to 1.0.
                    double norm =  Pz / sumPz.value;

                    sumOfZ.value += norm;

                    // ------------------
                    //  P(Y|do(x=ax),z)
                    // ------------------

                    // query the post distribution
                    try{
                        // The joint table is added only for this query and removed right after, so
                        // the next P(z) query returns only the likelihood.
                        inference.getQueryDistributions().add(joint);
                        inference.query(options,output);
                        inference.getQueryDistributions().clear();
                    }
                    catch (final InconsistentEvidenceException ex){
                        throw new RuntimeException(ex);
                    }

                    // multiply each value by [norm]
                    joint.getTable().multiplyInPlace(norm);

                    // ------------
                    //  add to Y
                    // ------------

                    // add to sum

                    if (d.distribution == null)
                    {
                        // The joint table is refilled on each combination, so the first weighted
                        // result is copied rather than kept by reference.
                        d.distribution = joint.copy();
                    }
                    else
                    {
                        // Later combinations are added entry by entry; CLGaussian tables are
                        // rejected because this addition only handles plain table values.
                        for (int i=0;i<joint.getTable().size();i++)
                        {
                            if (joint instanceof CLGaussian)
                            {
                                throw new IllegalStateException();
                            }
                            else
                            {
                                d.distribution.getTable().set(i,d.distribution.getTable().get(i)+joint.getTable().get(i));

                            }
                        }
                    }
                },combinationOptions);

                // The weights must add up to 1 within 0.001; if every combination was skipped, the
                // sum is 0 and this throws.
                if (Math.abs(1 - sumOfZ.value) > 0.001) // 0.1%
                {
                    throw new IllegalStateException("Unexpected error.  Sum p(z) norm != 1.0");
                }
            }
            catch (final Exception ex)
            {
                // Restores the checked exception wrapped inside the lambdas so callers see
                // InconsistentEvidenceException.
                if (ex instanceof RuntimeException && ex.getCause() instanceof InconsistentEvidenceException){
                    throw (InconsistentEvidenceException)ex.getCause();
                }
                else
                {
                    throw ex;
                }
            }

            return d.distribution;
        }
    }



    /**
     * Computes the sum over Z of P(Y|Z, do(x)) times P(Z), querying P(Z) under the evidence
     * without interventions and P(Y|Z) under the intervention evidence.
     */
    private static Distribution queryInterventionDistribution(final List<CausalNode> outcomes,
                                                              final List<CausalNode> adjustments,
                                                              final InterventionEvidenceSet interventionEvidenceSet,
                                                              final Inference inference,
                                                              final QueryOptions options,
                                                              final QueryOutput output) throws InconsistentEvidenceException
    {
        final List contextsPostNum = new ArrayList();
        final List contextsPreNum = new ArrayList();
        final List contextsDenominator = new ArrayList();

        for (final CausalNode n : outcomes)
        {
            for (final Variable v : n.getNode().getVariables())
            {
                contextsPostNum.add(new VariableContext(v,n.getTime(),HeadTail.HEAD));
                contextsPreNum.add(new VariableContext(v,n.getTime(),HeadTail.HEAD));
            }
        }

        for (final CausalNode n : adjustments)
        {
            for (final Variable v : n.getNode().getVariables())
            {
                contextsPostNum.add(new VariableContext(v,n.getTime(),HeadTail.TAIL));
                // Adjustment variables are TAIL in the numerator, where they are conditioned on,
                // and HEAD in the denominator, which is their own marginal.
                contextsDenominator.add(new VariableContext(v,n.getTime(),HeadTail.HEAD));
            }
        }

        // P(Z) given the evidence without interventions
        final Distribution qD = CausalUtils.createDistribution(contextsDenominator);
        // setEvidence replaces the sub-engine's evidence, so the order of the two queries decides
        // which evidence each one sees.
        inference.setEvidence(interventionEvidenceSet.evidenceWithoutDo);
        inference.getQueryDistributions().add(qD);
        inference.query(options,output);
        inference.getQueryDistributions().clear();

        // P(Y|Z) given the intervention evidence
        final Distribution qN = CausalUtils.createDistribution(contextsPostNum);
        inference.setEvidence(interventionEvidenceSet.interventionEvidence);
        inference.getQueryDistributions().add(qN);
        inference.query(options,output);
        inference.getQueryDistributions().clear();

        // SUM_Z P(Y|Z) P(Z)
        final Distribution qRDenominator = CausalUtils.createDistribution(contextsPreNum);

        // The product of P(Y|Z) and P(Z) is marginalized onto the outcome contexts alone, summing
        // Z out.
        qRDenominator.marginalize(qN.multiply(qD));

        final Distribution qR = qRDenominator;

        return qR;
    }

    /**
     * Computes the sum over Z of P(Y|X,Z)P(Z), with both sub-queries using whatever evidence the
     * sub-engine already holds.
     */
    private static Distribution queryConditionalDistribution(final List<CausalNode> treatment,
                                                             final List<CausalNode> outcomes,
                                                             final List<CausalNode> adjustmentNodes,
                                                             final Inference inference,
                                                             final QueryOptions options,
                                                             final QueryOutput output) throws InconsistentEvidenceException
    {
        // SUM_Z P(Y|X,Z) P(Z)

        final List contextsAdjustmentNodes = new ArrayList();
        final List contextsPostNum = new ArrayList();
        final List contextsPreNum = new ArrayList();

        // treatment
        for (final CausalNode n : treatment)
        {
            for (final Variable v : n.getNode().getVariables())
            {
                contextsPostNum.add(new VariableContext(v,n.getTime(),HeadTail.TAIL));
                // Treatments stay TAIL in both the numerator and the result, so X remains a
                // conditioning variable after Z is summed out.
                contextsPreNum.add(new VariableContext(v,n.getTime(),HeadTail.TAIL));
            }
        }

        // Y (outcomes)
        for (final CausalNode n : outcomes)
        {
            for (final Variable v : n.getNode().getVariables())
            {
                contextsPostNum.add(new VariableContext(v,n.getTime(),HeadTail.HEAD));
                contextsPreNum.add(new VariableContext(v,n.getTime(),HeadTail.HEAD));
            }
        }

        // Z (adjustments)
        for (final CausalNode n : adjustmentNodes)
        {
            for (final Variable v : n.getNode().getVariables())
            {
                contextsPostNum.add(new VariableContext(v,n.getTime(),HeadTail.TAIL));
                // Z is TAIL when conditioned on in P(Y|X,Z) and HEAD in its own marginal P(Z).
                contextsAdjustmentNodes.add(new VariableContext(v,n.getTime(),HeadTail.HEAD));
            }
        }

        // P(Z)
        final Distribution qD = CausalUtils.createDistribution(contextsAdjustmentNodes);

        // P(Z) is queried first and the list cleared, so the second query computes only the
        // numerator.
        inference.getQueryDistributions().add(qD);
        inference.query(options,output);
        inference.getQueryDistributions().clear();

        // P(Y|X,Z)
        final Distribution qN = CausalUtils.createDistribution(contextsPostNum);

        inference.getQueryDistributions().add(qN);
        inference.query(options,output);
        inference.getQueryDistributions().clear();

        final Distribution qRDenominator = CausalUtils.createDistribution(contextsPreNum);

        // Marginalizing the product onto the X and Y contexts sums over Z, leaving P(Y|X) adjusted
        // for Z.
        qRDenominator.marginalize(qN.multiply(qD));

        final Distribution qR = qRDenominator;

        return qR;
    }

    /**
     * Rejects adjustment when any treatment variable is continuous and any adjustment variable is
     * discrete; an empty adjustment set always passes.
     */
    private static void validateTreatments(final List<CausalNode> treatments, final AdjustmentSet adjustmentSet)
    {
        if (adjustmentSet.getNodes().size() == 0)
        {
            // no adjustment
            return;
        }
        // count the discrete and continuous treatment variables
        final VariableCounts treatmentCounts = CausalUtils.countVariableTypes(treatments);
        final List adjustmentOutputNodes = CausalUtils.toCausalNodes(adjustmentSet);

        final VariableCounts adjustmentCounts = CausalUtils.countVariableTypes(adjustmentOutputNodes);

        if (treatmentCounts.continuousCount > 0 && adjustmentCounts.discreteCount > 0)
        {
            throw new UnsupportedOperationException("Continuous treatments with discrete adjustments not currently supported by Backdoor Adjustment.");
        }
    }

    /**
     * states[i] is an index into the state list of vars.get(i), so both must be in the same order
     * as the list given to Combinations.enumerate.
     */
    private static void setEvidenceStates(final List<Variable> vars,final Integer[] states,final Inference inference){
        for (int i=0;i<vars.size();i++){
            final Variable v = vars.get(i);
            final State s = v.getStates().get(states[i].intValue());
            // The evidence value is the state's own index, stored as a double.
            inference.getEvidence().set(v,Double.valueOf(s.getIndex()));

        }
    }

    /**
     * Returns the likelihood of the current evidence.
     */

    private static double queryLogLikelihood(final Inference inference,
                                             final QueryOptions options,
                                             final QueryOutput output) throws InconsistentEvidenceException
    {
        // look up the likelihood of the evidence (e.g. P(Z_1=z_1 Z_2=z_2 ...) )
        inference.getQueryDistributions().clear();

        // The flag is set on the shared options only for this query and reset afterwards, so later
        // distribution queries do not compute it.
        options.setLogLikelihood(true);

        inference.query(options,output);

        options.setLogLikelihood(false);

        // The query list was cleared above, so this value is the log-likelihood of the evidence
        // alone, P(Z=z) for the states just set.
        final double LL = output.getLogLikelihood();

        double Pk;
        // Converts the log-likelihood to a probability; for example, LL = -1.2 gives about 0.301.
        Pk = Math.exp(LL);

        return Pk;
    }

}
