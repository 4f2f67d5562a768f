package com.selreto.learning.structure;

import static com.selreto.learning.structure.CaseData.assertUnsupported;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.selreto.Node;
import com.selreto.NodeGroup;
import com.selreto.inference.VariableEliminationInferenceFactory;
import org.junit.Test;

public class HierarchicalStructuralLearningTest {

    /** Hidden H uniform -> A, B, C, each equal to H with probability 0.9. */
    private static final int[] HIDDEN = {730, 90, 90, 90, 90, 90, 90, 730};

    /**
     * Two states at most for the latent of a level: with three, the cross-validated score of three
     * states ties with that of two (two already fit the eight cells exactly), and a third state
     * splits the children into groups by rounding.
     */
    private static HierarchicalStructuralLearningOptions options() {
        HierarchicalStructuralLearningOptions options = new HierarchicalStructuralLearningOptions();
        options.setInferenceFactory(new VariableEliminationInferenceFactory());
        options.setMaximumGroupsPerLevel(2);
        options.setMaximumClustersPerGroup(3);
        options.setMaximumIterations(20);
        options.setPartitions(3);
        return options;
    }

    /**
     * D, outside the learned nodes, independent of them and without a distribution, gets one for
     * the time of learning only.
     */
    @Test
    public void aLatentNodeGroupsTheChildrenOfAHiddenCause() {
        int[] counts = new int[2 * HIDDEN.length];
        for (int i = 0; i < HIDDEN.length; i++) {
            counts[2 * i] = HIDDEN[i] / 2;
            counts[2 * i + 1] = HIDDEN[i] / 2;
        }
        CaseData data = new CaseData(counts, "A", "B", "C", "D");
        Node d = data.nodes.remove(3);
        StructuralLearningOutput output = new HierarchicalStructuralLearning().learn(data.factory, data.nodes, options());
        assertNull(d.getDistribution());
        Node latent = null;
        for (Node node : data.nodes) {
            assertEquals(1, node.getLinksIn().size());
            Node parent = node.getLinksIn().get(0).getFrom();
            assertFalse(data.nodes.contains(parent));
            if (latent != null) {
                assertSame(latent, parent);
            }
            latent = parent;
        }
        assertEquals(3, data.network.getLinks().size());
        NodeGroup group = data.network.getNodeGroups().get(latent.getName() + " children");
        assertNotNull(group);
        for (Node node : data.nodes) {
            assertTrue(node.getGroups().contains(group.getName()));
        }
        data.assertOutputIsTheNetworksLinks(output, HierarchicalLinkOutput.class);
    }

    @Test
    public void independentNodesGetNoLatent() {
        CaseData data = new CaseData(new int[] {250, 250, 250, 250, 250, 250, 250, 250}, "A", "B", "C");
        new HierarchicalStructuralLearning().learn(data.factory, data.nodes, options());
        assertEquals(3, data.network.getNodes().size());
        assertEquals(0, data.network.getLinks().size());
    }

    @Test
    public void linkConstraintsAndTheCommandOverloadAreUnsupported() {
        CaseData data = new CaseData(HIDDEN, "A", "B", "C");
        HierarchicalStructuralLearningOptions options = options();
        options.getLinkConstraints().add(new LinkConstraint(data.node("A"), data.node("B"), LinkConstraintMethod.A_TO_B, LinkConstraintFailureMode.THROW_EXCEPTION));
        assertUnsupported(() -> new HierarchicalStructuralLearning().learn(data.factory, data.nodes, options));
        assertUnsupported(() -> new HierarchicalStructuralLearning().learn(data.factory.create(data.network), data.nodes, options()));
        assertEquals(3, data.network.getNodes().size());
    }
}
