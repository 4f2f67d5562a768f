/*
 * Computes the front-door causal effect P(Y|Do(X)) for every enabled query distribution that
 * DistributionPopulator cannot fill from the evidence alone. For each such query it checks the
 * treatment and outcome nodes, takes the front-door set Z from the options or from a
 * FrontDoorCriterion search, and does the same for the backdoor adjustment sets of the X→Z and Z→Y
 * steps. After FrontDoorCriterion.validate accepts all three sets, the effect is built from two
 * inner BackdoorInference queries, P(Z|Do(X)) and P(Y|Do(Z)). Their product is summed over Z, and
 * the result is marginalized into the query distribution in place.
 */
package com.selreto.causal;

import com.selreto.CLGaussian;
import com.selreto.Distribution;
import com.selreto.HeadTail;
import com.selreto.Network;
import com.selreto.Table;
import com.selreto.Variable;
import com.selreto.VariableContext;
import com.selreto.VariableValueType;
import com.selreto.inference.InconsistentEvidenceException;
import com.selreto.inference.QueryDistribution;
import com.selreto.inference.QueryOptions;
import com.selreto.inference.QueryOutput;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * An engine for performing front-door adjustment given a set of nodes satisfying the frontdoor criterion.
 * <p>See <seealso cref="FrontDoorCriterion"/> for calculating sets which satisfy the frontdoor criterion.</p>
 * <p>
 * A set is said to satisfy the frontdoor criterion if:
 * <ol>
 * <li>
 *     All trails from treatment nodes (X) to outcome nodes (Y) are intercepted by frontdoor nodes (Z).
 * </li>
 * <li>
 *     There is no active backdoor path from X to Z (unblocked when conditioning on the empty set).
 * </li>
 * <li>
 *     All backdoor paths from Z to Y are blocked by X (can be empty, so all are blocked).
 * </li>
 * </ol>
 * If the frontdoor criterion is satisfied relative to X, Y, Z then the do-operator may be expressed as:<br/>
 * P(Y|Do(X)) = ∑<sub>z</sub> P(Z = z| Do(X)) ∑<sub>x</sub>' P(Y | Z = z, X = x') P(X = x')
 * </p>
 * <p>
 * See <seealso cref="BackdoorCriterion.identify"/> for calculating a backdoor adjustment.
 */
public final class FrontDoorInference extends CausalInferenceBase {

    /**
     * Hands the base class a factory whose createQueryOptions returns FrontDoorQueryOptions, which
     * is the only options type that queryDistributionsInner accepts.
     */
    public FrontDoorInference(Network network) {
        super(network, new FrontDoorInferenceFactory());
    }

    /**
     * Fills each enabled query distribution that DistributionPopulator does not fill with its
     * front-door causal effect P(Y|Do(X)). Only total effects are supported, and direct effects
     * throw UnsupportedOperationException.
     */
    @Override
    protected void queryDistributionsInner(QueryOptions queryOptions, QueryOutput queryOutput) throws InconsistentEvidenceException {
        FrontDoorQueryOptions options;

        // instanceof is false for null as well as for any other options type, so both cases reach
        // the IllegalArgumentException below.
        options = (queryOptions instanceof FrontDoorQueryOptions) ? (FrontDoorQueryOptions)queryOptions : null;

        if (options == null) {
            throw new IllegalArgumentException(
                    "queryOptions must have type " +
                            FrontDoorQueryOptions.class.getName() +
                            ".");
        }

        // Built once per call from the current evidence and shared by every query in the loop. Its
        // interventionNodes act as the treatments X, and its evidence is copied into the inner
        // engine on the formula path.
        InterventionEvidenceSet ies = new InterventionEvidenceSet(
                super.getEvidence(),
                "Front-door");

        // latentNodes gathered from the evidence is passed to every later check, criterion search
        // and inner inference call.
        List<CausalNode> fixedNodes = new ArrayList<CausalNode>();
        List<CausalNode> latentNodes = new ArrayList<CausalNode>();
        CausalUtils.collectEvidenceNodes(
                super.getEvidence(),
                fixedNodes,
                latentNodes
        );

        for (QueryDistribution qd : super.getQueryDistributions()) {
            if (qd.getIsEnabled()) {
                // A false return means the evidence alone could not fill this distribution, so a
                // causal answer must be computed. A true return leaves the query as populated and
                // skips it.
                if (!DistributionPopulator.populateDistribution(qd.getDistribution(), super.getEvidence(), super.getNetwork(), queryOptions.getPropagation())) {
                    Distribution distribution = qd.getDistribution();
                    // The text description is only used as the label of the inner inference on the
                    // formula path.
                    String probabilityStatement = CausalUtils.describeDistribution(qd.getDistribution(), false);
                    final String prefix = "Front-door";
                    // targets are the outcome nodes Y, read from the variables of the query
                    // distribution.
                    List<CausalNode> targets = CausalUtils.getQueryCausalNodes(distribution, prefix);

                    List<CausalNode> interventions = ies.interventionNodes;

                    FrontDoorQueryOptions options2;

                    options2 = (queryOptions instanceof FrontDoorQueryOptions) ? (FrontDoorQueryOptions)queryOptions : null;

                    if (options2 == null) {
                        throw new IllegalArgumentException("options must have type [" + FrontDoorQueryOptions.class + "].");
                    }

                    // Only TOTAL is computed. DIRECT and any other kind throw, so no partial
                    // result is ever written for them.
                    switch (options2.getCausalEffectKind()) {
                        case TOTAL:
                            // Network nodes marked unobserved. This list is separate from
                            // latentNodes, which comes from the evidence.
                            List<CausalNode> latent = CausalUtils.getUnobservedNodes(super.getNetwork());

                            // Runs before any set search, so bad treatment or outcome lists fail
                            // before any criterion work is done.
                            CausalArgumentChecks.checkCausalArguments(
                                    super.getNetwork(),
                                    interventions,
                                    targets,
                                    latent,
                                    latentNodes,
                                    true,
                                    true);

                            // A non-null override is used as given, and the front-door search
                            // below is skipped.
                            FrontDoorSet frontDoorNodes = options2.getFrontDoorNodesOverride();

                            FrontDoorCriterion criterion = new FrontDoorCriterion(super
                                    .getNetwork());

                            {
                                FrontDoorCriterionOptions options1;
                                options1 = new FrontDoorCriterionOptions();
                                options1.setCausalEffectKind(options2.getCausalEffectKind());

                                // Searches with the same effect kind as the query. An empty result
                                // throws instead of falling back to an unadjusted answer, and when
                                // there are several candidates smallestFrontDoorSet picks one.
                                if (frontDoorNodes == null) {
                                    FrontDoorCriterionOutput output = (FrontDoorCriterionOutput)criterion.identify(interventions, targets, latentNodes, options1);
                                    if (output.getSets().size() == 0) {
                                        throw new IllegalStateException("No front-door adjustments found.");
                                    }

                                    frontDoorNodes = CausalUtils.smallestFrontDoorSet(
                                            output.getSets());
                                }
                            }

                            // Both a list and a hash set are kept: the list feeds the checks and
                            // the inner queries, and the set serves the membership tests in
                            // checkDisjoint and marginalizeOut.
                            List<CausalNode> frontDoorCausalNodes = CausalUtils.toCausalNodes(frontDoorNodes);

                            HashSet<CausalNode> frontDoorCausalNodeSet = new HashSet<CausalNode>(frontDoorCausalNodes);

                            // The label names the source of the set, either the override or the
                            // search, so an error message points to where the set came from.
                            CausalArgumentChecks.checkNodes(
                                    frontDoorCausalNodes,
                                    latentNodes,
                                    false,
                                    false,
                                    true,
                                    true,
                                    true,
                                    options2.getFrontDoorNodesOverride() == null
                                            ? "Auto-generated frontDoorNodes"
                                            : "options.FrontDoorNodesOverride");

                            // Z must share no node with the treatments, the outcomes or the
                            // unobserved nodes. Each check names the clashing group in its
                            // message.
                            CausalArgumentChecks.checkDisjoint(
                                    frontDoorCausalNodeSet,
                                    interventions,
                                    "treatments");

                            CausalArgumentChecks.checkDisjoint(
                                    frontDoorCausalNodeSet,
                                    targets,
                                    "outcomes");

                            CausalArgumentChecks.checkDisjoint(
                                    frontDoorCausalNodeSet,
                                    latent,
                                    "unobserved");

                            // X→Z backdoor set: an override is used as given. Otherwise identifyXZ
                            // searches with Z as the outcome, throws when nothing is found, and
                            // smallestAdjustmentSet picks one of the results.
                            AdjustmentSet adjustmentSetXZ = options2.getAdjustmentSetXZOverride();

                            if (adjustmentSetXZ == null) {
                                BackdoorCriterionOutput output = criterion.identifyXZ(interventions, frontDoorNodes, latentNodes, new BackdoorCriterionOptions());
                                if (output.getSets().size() == 0) {
                                    throw new IllegalStateException("No backdoor adjustments found for XZ front-door.");
                                }

                                adjustmentSetXZ = CausalUtils.smallestAdjustmentSet(
                                        output.getSets());
                            }

                            // Z→Y backdoor set, found the same way through identifyZY, this time
                            // with Z as the treatment and Y as the outcome.
                            AdjustmentSet adjustmentSetZY = options2.getAdjustmentSetZYOverride();

                            if (adjustmentSetZY == null) {
                                BackdoorCriterionOutput output = criterion.identifyZY(frontDoorNodes, targets, latentNodes, new BackdoorCriterionOptions());
                                if (output.getSets().size() == 0) {
                                    throw new IllegalStateException("No backdoor adjustments found for ZY front-door");
                                }

                                adjustmentSetZY = CausalUtils.smallestAdjustmentSet(
                                        output.getSets());
                            }

                            List<CausalNode> adjustmentSetXZCausalNodes = CausalUtils.toCausalNodes(adjustmentSetXZ);
                            List<CausalNode> adjustmentSetZYCausalNodes = CausalUtils.toCausalNodes(adjustmentSetZY);

                            // Both adjustment sets get the same node checks as Z, with different
                            // flags. The labels again separate override sets from searched ones.
                            CausalArgumentChecks.checkNodes(
                                    adjustmentSetXZCausalNodes,
                                    latentNodes,
                                    true,
                                    true,
                                    true,
                                    true, true,
                                    options2.getAdjustmentSetXZOverride() == null ? "Auto-generated adjustment set for XZ" : "options.AdjustmentSetXZOverride");

                            CausalArgumentChecks.checkNodes(
                                    adjustmentSetZYCausalNodes,
                                    latentNodes,
                                    true,
                                    true,
                                    true,
                                    true, true,
                                    options2.getAdjustmentSetZYOverride() == null ? "Auto-generated adjustment set for ZY" : "options.AdjustmentSetZYOverride");

                            // Each adjustment set is checked against the source side of its own
                            // step: X for the X→Z set and Z for the Z→Y set.
                            CausalArgumentChecks.checkAdjustmentSet(
                                    interventions,
                                    latentNodes,
                                    adjustmentSetXZ,
                                    options2.getAdjustmentSetXZOverride() == null ? "Auto-generated adjustment set for XZ" : "options.AdjustmentSetXZOverride");

                            CausalArgumentChecks.checkAdjustmentSet(
                                    frontDoorCausalNodes,
                                    latentNodes,
                                    adjustmentSetZY,
                                    options2.getAdjustmentSetZYOverride() == null ? "Auto-generated adjustment set for ZY" : "options.AdjustmentSetZYOverride");

                            // A final check of all three chosen sets together against X and Y,
                            // done before any probability is computed.
                            FrontDoorValidationOptions validationOptions = new FrontDoorValidationOptions(frontDoorNodes, adjustmentSetXZ, adjustmentSetZY);

                            criterion.validate(interventions, targets, latentNodes, validationOptions);

                            Distribution output;

                            // Both modes combine P(Z|Do(X)) with P(Y|Do(Z)) and sum over z. Any
                            // other mode value throws UnsupportedOperationException.
                            switch (options2.getEffectMode()) {
                                case FrontDoorEffectMode.FRONT_DOOR_FORMULA:
                                    output = computeFrontDoorEffect(
                                            super.getNetwork(),
                                            targets,
                                            frontDoorCausalNodes,
                                            frontDoorCausalNodeSet,
                                            ies, latentNodes, options2, probabilityStatement);
                                    break;
                                case FrontDoorEffectMode.BACKDOOR_PRODUCT:
                                    // compute effects
                                    List<CausalNode> variableSet2 = new ArrayList<CausalNode>();
                                    List<CausalNode> unobserved2 = new ArrayList<CausalNode>();

                                    variableSet2.addAll(frontDoorCausalNodes);
                                    unobserved2.addAll(targets);

                                    // P(Y|Do(FD))
                                    BackdoorInference backdoorInference1 = new BackdoorInference(super.getNetwork());

                                    // Each inner engine starts from a copy of the outer evidence,
                                    // so both factors are conditioned on the same observations.
                                    backdoorInference1.getEvidence().copy(super.getEvidence());

                                    BackdoorQueryOptions backdoorQueryOptions1 = new BackdoorQueryOptions();

                                    backdoorQueryOptions1.setAdjustmentSetOverride(options2.getAdjustmentSetZYOverride());

                                    CausalUtils.copyQueryOptions(options2, backdoorQueryOptions1);

                                    Distribution p1 = backdoorInference1.inferWithAdjustment(variableSet2, unobserved2, latentNodes, backdoorQueryOptions1, "P(Y|Do(FD))");

                                    // P(FD|Do(X))
                                    List<CausalNode> variableSet = new ArrayList<CausalNode>();
                                    List<CausalNode> unobserved1 = new ArrayList<CausalNode>();
                                    variableSet.addAll(interventions);
                                    unobserved1.addAll(frontDoorCausalNodes);

                                    BackdoorInference backdoorInference = new BackdoorInference(super.getNetwork());
                                    backdoorInference.getEvidence().copy(super.getEvidence());
                                    BackdoorQueryOptions backdoorQueryOptions = new BackdoorQueryOptions();

                                    backdoorQueryOptions.setAdjustmentSetOverride(options2.getAdjustmentSetXZOverride());

                                    CausalUtils.copyQueryOptions(options2, backdoorQueryOptions);

                                    Distribution p2 = backdoorInference.inferWithAdjustment(variableSet, unobserved1, latentNodes, backdoorQueryOptions, "P(FD|Do(X))");

                                    // The product holds P(y|do(z))·P(z|do(x)) for each combination
                                    // of values. Summing Z out gives the formula. For a binary Z
                                    // this is P(y|do(x)) = P(y|do(z0))P(z0|do(x)) +
                                    // P(y|do(z1))P(z1|do(x)).
                                    Distribution product = p1.multiply(p2);

                                    product = marginalizeOut(product, frontDoorCausalNodeSet);

                                    output = product;
                                    break;
                                default:
                                    throw new UnsupportedOperationException();
                            }

                            // On the backdoor-product path, the result is first instantiated with
                            // the outer evidence. Its table size and variable count must then
                            // equal those of the query distribution, and any mismatch throws
                            // before the query distribution is changed.
                            if (options.getEffectMode() == FrontDoorEffectMode.BACKDOOR_PRODUCT) {
                                Distribution distribution1 = distribution;

                                Distribution recombined = CausalUtils.instantiateWithEvidence(output, super
                                        .getEvidence());

                                if (recombined.getTable().size() != distribution1.getTable().size()) {
                                    throw new IllegalStateException();
                                }
                                if (recombined.getSortedVariables().size() != distribution1.getSortedVariables().size()) {
                                    throw new IllegalStateException();
                                }

                                distribution1.marginalize(recombined);
                            } else {
                                // marginalize fills the query distribution in place by summing the
                                // result onto the query's own variables.
                                distribution.marginalize(output);
                            }
                            break;
                        case DIRECT:
                            throw new UnsupportedOperationException("Front-door adjustment does not currently support direct effects.");
                        default:
                            throw new IllegalStateException();
                    }
                }
            }
        }
    }

    /**
     * Builds the factor over Z with a query on an inner BackdoorInference that uses the X→Z
     * override. It then gets P(Y|Do(Z)) through inferWithAdjustment, with Z as variableSet2 and
     * the nodes passed as interventions as unobserved2, multiplies the two factors and sums Z out.
     */
    private static Distribution computeFrontDoorEffect(
            Network network,
            List<CausalNode> interventions,
            List<CausalNode> frontDoorCausalNodes,
            HashSet<CausalNode> frontDoorCausalNodeSet,
            InterventionEvidenceSet ies,
            List<CausalNode> unobserved,
            FrontDoorQueryOptions options,
            String probabilityStatement) throws InconsistentEvidenceException {

        Distribution png;
        {
            BackdoorInference inference = new BackdoorInference(network);

            BackdoorQueryOptions backdoorOptions = new BackdoorQueryOptions();
            backdoorOptions.setAdjustmentSetOverride(options.getAdjustmentSetXZOverride());

            BackdoorQueryOutput backdoorOutput = new BackdoorQueryOutput();

            CausalUtils.copyQueryOptions(options, backdoorOptions);

            List<VariableContext> variableContexts = new ArrayList<VariableContext>();
            // Adds one HEAD context per variable of each front-door node, at that node's time. A
            // node with two variables therefore adds two contexts.
            for (CausalNode node2 : frontDoorCausalNodes) {
                for (Variable v : node2.getNode().getVariables()) {
                    variableContexts.add(new VariableContext(v, node2.getTime(), HeadTail.HEAD));
                }
            }

            Distribution distribution = CausalUtils.createDistribution(variableContexts);

            inference.getEvidence().copy(ies.evidence);

            // Registering the distribution lets query fill it in place, and png below is that same
            // object.
            inference.getQueryDistributions().add(distribution);

            inference.query(backdoorOptions, backdoorOutput); // output not needed, but stored in the distribution object

            png = distribution;
        }

        List<CausalNode> variableSet2 = new ArrayList<CausalNode>();
        List<CausalNode> unobserved2 = new ArrayList<CausalNode>();

        variableSet2.addAll(frontDoorCausalNodes);
        unobserved2.addAll(interventions);

        // P(Y | Do(FD))
        BackdoorInference backdoorInference1 = new BackdoorInference(network);
        backdoorInference1.getEvidence().copy(ies.evidence);

        BackdoorQueryOptions backdoorQueryOptions1 = new BackdoorQueryOptions();

        backdoorQueryOptions1.setAdjustmentSetOverride(options.getAdjustmentSetZYOverride());

        CausalUtils.copyQueryOptions(options, backdoorQueryOptions1);

        Distribution pxy = backdoorInference1.inferWithAdjustment(variableSet2, unobserved2, unobserved, backdoorQueryOptions1, probabilityStatement);

        // Same combination as the backdoor-product path: the factor over Z is multiplied in, and
        // then every Z variable is summed away.
        Distribution product = pxy.multiply(png);

        product = marginalizeOut(product, frontDoorCausalNodeSet);

        return product;
    }

    /**
     * Keeps every variable context whose node, wrapped as a CausalNode, is not in the set, and
     * sums the input onto those kept contexts. For example, a product over X, Z and Y with the set
     * {Z} comes back over X and Y only.
     */
    private static Distribution marginalizeOut(Distribution distribution, HashSet<CausalNode> causalNodeSet) {
        List<VariableContext> variableContexts1 = new ArrayList<VariableContext>();

        boolean anyContinuous = false;
        for (final VariableContext vc : distribution.getSortedVariables()) {
            final CausalNode cn = new CausalNode(vc.getVariable().getNode());
            if (!causalNodeSet.contains(cn)) {
                variableContexts1.add(vc);
                if (vc.getVariable().getValueType() == VariableValueType.CONTINUOUS) {
                    anyContinuous = true;
                }
            }
        }

        // A single continuous kept variable makes the result a CLGaussian; if every kept variable
        // is discrete, the result is a Table.
        Distribution output = anyContinuous ? new CLGaussian(variableContexts1) : new Table(variableContexts1);
        output.marginalize(distribution);

        return output;
    }
}
