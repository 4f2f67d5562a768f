/*
 * Tests search structure learning on three-node data drawn from the chain A -> B -> C. The
 * skeleton helper compares links without their direction. The tests check that the chain's
 * skeleton is found, both with complete data and with B missing in some rows. They also check that
 * an A_TO_B constraint adds its link even against the data, and that a NOT_A_TO_B_OR_B_TO_A
 * constraint keeps both directions out. Finally, an A_TO_B_OR_B_TO_A constraint and the overload
 * that takes a created command must throw, and no links may remain afterwards.
 */
package com.selreto.learning.structure;

import static com.selreto.learning.structure.CaseData.assertUnsupported;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selreto.Link;
import com.selreto.inference.VariableEliminationInferenceFactory;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;

public class SearchStructuralLearningTest {

    /** A -> B -> C: P(A) = (0.5, 0.5), P(B|A) = (0.8, 0.2 | 0.2, 0.8), P(C|B) = (0.9, 0.1 | 0.1, 0.9). */
    private static final int[] CHAIN = {360, 40, 10, 90, 90, 10, 40, 360};

    private static SearchStructuralLearningOptions options() {
        SearchStructuralLearningOptions options = new SearchStructuralLearningOptions();
        options.setInferenceFactory(new VariableEliminationInferenceFactory());
        return options;
    }

    /** The network's links without their orientation, as "A-B" with the names in order. */
    private static Set<String> skeleton(CaseData data) {
        // A set is used, so two links between the same pair would count once.
        Set<String> result = new HashSet<>();
        for (Link link : data.network.getLinks()) {
            String from = link.getFrom().getName();
            String to = link.getTo().getName();
            // Putting the smaller name first gives the same key for both directions, so B->A and
            // A->B both become "A-B".
            result.add(from.compareTo(to) < 0 ? from + "-" + to : to + "-" + from);
        }
        return result;
    }

    @Test
    public void searchFindsTheChainSkeleton() {
        CaseData data = new CaseData(CHAIN, "A", "B", "C");
        StructuralLearningOutput output = new SearchStructuralLearning().learn(data.factory, data.nodes, options());
        // Only the skeleton is compared, so the test passes whichever way the two links point.
        assertEquals(Set.of("A-B", "B-C"), skeleton(data));
        data.assertOutputIsTheNetworksLinks(output, SearchLinkOutput.class);
    }

    /** Without imputation the families would count different rows and the search would throw. */
    @Test
    public void searchImputesMissingValuesThroughItsInferenceNetwork() {
        // B is empty in every row whose number is a multiple of 20: rows 0, 20, ..., 980, which is
        // 50 of the 1000 rows.
        CaseData data = new CaseData(CHAIN, "B", 20, "A", "B", "C");
        new SearchStructuralLearning().learn(data.factory, data.nodes, options());
        assertEquals(Set.of("A-B", "B-C"), skeleton(data));
    }

    @Test
    public void requiredLinksAreKeptAndForbiddenOnesNeverAdded() {
        CaseData data = new CaseData(CHAIN, "A", "B", "C");
        SearchStructuralLearningOptions options = options();
        // The data has no direct C-A dependency, so finding C->A afterwards shows that the
        // required link was kept.
        options.getLinkConstraints().add(new LinkConstraint(data.node("C"), data.node("A"), LinkConstraintMethod.A_TO_B, LinkConstraintFailureMode.THROW_EXCEPTION));
        new SearchStructuralLearning().learn(data.factory, data.nodes, options);
        assertTrue(data.links().contains("C->A"));

        CaseData data2 = new CaseData(CHAIN, "A", "B", "C");
        options = options();
        // The A-B pair is dependent in the data, yet no link between A and B may be added in
        // either direction.
        options.getLinkConstraints().add(new LinkConstraint(data2.node("A"), data2.node("B"), LinkConstraintMethod.NOT_A_TO_B_OR_B_TO_A, LinkConstraintFailureMode.THROW_EXCEPTION));
        new SearchStructuralLearning().learn(data2.factory, data2.nodes, options);
        assertFalse(data2.links().contains("A->B") || data2.links().contains("B->A"));
    }

    @Test
    public void otherConstraintsAndTheCommandOverloadAreUnsupported() {
        CaseData data = new CaseData(CHAIN, "A", "B", "C");
        SearchStructuralLearningOptions options = options();
        // A constraint that asks for a link in either direction is not accepted by this search.
        options.getLinkConstraints().add(new LinkConstraint(data.node("A"), data.node("B"), LinkConstraintMethod.A_TO_B_OR_B_TO_A, LinkConstraintFailureMode.THROW_EXCEPTION));
        assertUnsupported(() -> new SearchStructuralLearning().learn(data.factory, data.nodes, options));
        // The overload that takes a command created from the network must also throw.
        assertUnsupported(() -> new SearchStructuralLearning().learn(data.factory.create(data.network), data.nodes, options()));
        // Neither failed call may have added links to the network.
        assertEquals(0, data.network.getLinks().size());
    }
}
