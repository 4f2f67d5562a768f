/*
 * Checks validate and isValid of the three criteria against chosen adjustment sets on the networks
 * from CausalNetworks. isValid answers false for a set that fails a criterion, while validate
 * throws ValidationException with the reason. An adjustment node that is also the outcome or the
 * treatment raises IllegalArgumentException instead, even from isValid. The last test changes one
 * Evidence object and one network step by step. It clears each refused input before adding the
 * next, so each message comes from one unsupported feature.
 */
package com.selreto.causal;

import static com.selreto.causal.CausalNetworks.adjustmentSet;
import static com.selreto.causal.CausalNetworks.causalNodes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.selreto.Link;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.Table;
import com.selreto.TemporalType;
import com.selreto.Variable;
import com.selreto.inference.CausalEffectKind;
import com.selreto.inference.DefaultEvidence;
import com.selreto.inference.Evidence;
import com.selreto.inference.InterventionType;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

/**
 * The three criteria's validate and isValid.
 */
public class ValidationTest {

    /**
     * A shared empty list, passed as the third node-list argument of isValid and validate.
     */
    private final List<CausalNode> none = new ArrayList<>();

    /**
     * Judges the named adjustment set for treatment X and outcome Y under the chosen effect kind,
     * answering false rather than throwing when the set fails.
     */
    private boolean backdoorValid(Network network, CausalEffectKind kind, String... adjustment) {
        BackdoorValidationOptions options = new BackdoorValidationOptions(adjustmentSet(network, adjustment));
        options.setCausalEffectKind(kind);
        return new BackdoorCriterion(network).isValid(causalNodes(network, "X"), causalNodes(network, "Y"), none, options);
    }

    /** The total effect may not adjust for the mediator M; the direct effect must, in the indirect graph. */
    @Test
    public void backdoorSetsForTotalAndDirectEffects() {
        Network e = CausalNetworks.mediated();
        assertTrue(backdoorValid(e, CausalEffectKind.TOTAL, "Z"));
        // M is the mediator, so adjusting for it is refused for the total effect.
        assertFalse(backdoorValid(e, CausalEffectKind.TOTAL, "M"));
        // For the direct effect, Z alone leaves X -> M -> Y open in the graph without X -> Y.
        assertFalse(backdoorValid(e, CausalEffectKind.DIRECT, "Z"));
        assertTrue(backdoorValid(e, CausalEffectKind.DIRECT, "Z", "M"));
    }

    /** On C the empty set leaves X and Y d-connected, which validate reports; a set holding the outcome is an argument error, not false. */
    @Test
    public void backdoorFailureAndArgumentError() {
        Network c = CausalNetworks.confounded();
        // adjustmentSet with no names gives the empty set, which leaves X and Y d-connected
        // through Z.
        BackdoorValidationOptions empty = new BackdoorValidationOptions(adjustmentSet(c));
        assertEquals("Adjustment set does not d-separate treatments and outcomes, given the evidence, in the proper backdoor graph.",
                assertThrows(ValidationException.class, () -> new BackdoorCriterion(c).validate(causalNodes(c, "X"), causalNodes(c, "Y"), none, empty)).getMessage());
        // Y is the outcome, so the options break a precondition, and the exception escapes isValid
        // instead of turning into false.
        assertEquals("Adjustment node [Y] cannot also be in [outcomes].",
                assertThrows(IllegalArgumentException.class, () -> backdoorValid(c, CausalEffectKind.TOTAL, "Y")).getMessage());
    }

    /** M blocks X -> M -> Y, with {} for X -> M and {X} for M -> Y; an empty Z or ZY set fails. */
    @Test
    public void frontDoorSets() {
        Network d = CausalNetworks.frontDoor();
        FrontDoorCriterion criterion = new FrontDoorCriterion(d);
        List<CausalNode> x = causalNodes(d, "X");
        List<CausalNode> y = causalNodes(d, "Y");
        // FrontDoorValidationOptions takes the front-door set first, then the set for the X -> M
        // leg, then the set for the M -> Y leg.
        FrontDoorSet m = new FrontDoorSet(new FrontDoorSetNode(d.getNodes().get("M", true)));
        assertTrue(criterion.isValid(x, y, none, new FrontDoorValidationOptions(m, adjustmentSet(d), adjustmentSet(d, "X"))));
        // An empty set for the M -> Y leg fails, because that leg must adjust for X.
        assertFalse(criterion.isValid(x, y, none, new FrontDoorValidationOptions(m, adjustmentSet(d), adjustmentSet(d))));

        FrontDoorValidationOptions empty = new FrontDoorValidationOptions(new FrontDoorSet(new ArrayList<FrontDoorSetNode>()), adjustmentSet(d), adjustmentSet(d));
        // With no front-door nodes nothing blocks X -> M -> Y, and validate reports this with the
        // message below.
        ValidationException thrown = assertThrows(ValidationException.class, () -> criterion.validate(x, y, none, empty));
        assertEquals("Front-door nodes (Z) do not block all directed paths from treatments (X) to outcomes (Y).", thrown.getMessage());
    }

    /** Any set of causes passes; one holding the treatment is an argument error, not false. */
    @Test
    public void disjunctiveCauseSets() {
        Network c = CausalNetworks.confounded();
        DisjunctiveCauseCriterion criterion = new DisjunctiveCauseCriterion(c);
        List<CausalNode> x = causalNodes(c, "X");
        List<CausalNode> y = causalNodes(c, "Y");
        assertTrue(criterion.isValid(x, y, none, new DisjunctiveCauseValidationOptions(adjustmentSet(c, "Z"))));
        // Adjusting for the treatment X is an argument error that escapes isValid.
        assertThrows(IllegalArgumentException.class, () -> criterion.isValid(x, y, none, new DisjunctiveCauseValidationOptions(adjustmentSet(c, "X"))));
    }

    /** Soft evidence, evidence on a node of two variables and a temporal node are refused, not judged. */
    @Test
    public void unsupportedEvidenceAndNodes() {
        Network c = CausalNetworks.confounded();
        BackdoorCriterion criterion = new BackdoorCriterion(c);
        BackdoorValidationOptions options = new BackdoorValidationOptions(adjustmentSet(c, "Z"));
        Table query = new Table(CausalNetworks.variable(c, "Y"));
        Evidence evidence = new DefaultEvidence(c);
        evidence.setState(CausalNetworks.variable(c, "X").getStates().get(1), null, InterventionType.DO);
        // As a baseline, do(X=T) with the query on Y passes with {Z}, so each later exception
        // comes only from what is added afterwards.
        assertTrue(criterion.isValid(evidence, query, options));

        // Two likelihoods on Z make soft evidence, which is the first input refused.
        evidence.setStates(CausalNetworks.variable(c, "Z"), new double[] {0.3, 0.7});
        assertEquals("Algorithm does not currently support soft/virtual evidence.",
                assertThrows(UnsupportedOperationException.class, () -> criterion.isValid(evidence, query, options)).getMessage());

        // Clearing Z removes the soft evidence, so the next step is refused only because of the
        // new node.
        evidence.clear(CausalNetworks.variable(c, "Z"));
        // W holds two variables, W1 and W2, and is linked as a child of X.
        Node pair = new Node("W", new Variable("W1", new String[] {"F", "T"}), new Variable("W2", new String[] {"F", "T"}));
        c.getNodes().add(pair);
        c.getLinks().add(new Link(c.getNodes().get("X", true), pair));
        // Hard evidence on W1 alone is enough to trigger the multi-variable refusal.
        evidence.setState(pair.getVariables().get(0).getStates().get(0), null, InterventionType.NONE);
        assertEquals("Algorithm does not currently support multi-variable nodes.",
                assertThrows(UnsupportedOperationException.class, () -> criterion.isValid(evidence, query, options)).getMessage());

        // Clearing W1 removes the multi-variable evidence before the temporal step.
        evidence.clear(pair.getVariables().get(0));
        Node temporal = new Node("T", new String[] {"F", "T"});
        temporal.setTemporalType(TemporalType.TEMPORAL);
        c.getNodes().add(temporal);
        // The temporal node gets evidence with 0 instead of null as the second argument. It is
        // refused even though it has no links.
        evidence.setState(temporal.getVariables().get(0).getStates().get(0), 0, InterventionType.NONE);
        assertEquals("This algorithm does not currently support Dynamic Bayesian Networks.",
                assertThrows(UnsupportedOperationException.class, () -> criterion.isValid(evidence, query, options)).getMessage());
    }
}
