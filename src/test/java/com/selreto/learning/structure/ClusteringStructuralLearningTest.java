/*
 * Tests clustering structure learning on two-node case data built by CaseData, each test learning
 * with the same options and then checking the network and the returned link outputs. Data where X
 * and Y agree in most rows must gain a node named "Cluster" that is the parent of both. Uniform
 * data must leave the network without that node and without links. A NOT_A_TO_B_OR_B_TO_A
 * constraint must make learn throw UnsupportedOperationException and leave no "Cluster" node
 * behind.
 */
package com.selreto.learning.structure;

import static com.selreto.learning.structure.CaseData.assertUnsupported;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.selreto.Node;
import com.selreto.inference.VariableEliminationInferenceFactory;
import java.util.List;
import org.junit.Test;

public class ClusteringStructuralLearningTest {

    private static ClusteringStructuralLearningOptions options() {
        ClusteringStructuralLearningOptions options = new ClusteringStructuralLearningOptions();
        options.setInferenceFactory(new VariableEliminationInferenceFactory());
        options.setMaximumClusterCount(3);
        options.setTestSingleCluster(true);
        // The tests look the added node up by this name, so it must match "Cluster" in the
        // assertions below.
        options.setClusterVariableName("Cluster");
        options.setMaximumIterations(20);
        options.setPartitions(3);
        return options;
    }

    @Test
    public void clusterNodeBecomesTheParentOfDependentNodes() {
        // In binary order with X as the high bit, the cells are 00=450, 01=50, 10=50 and 11=450,
        // so X and Y agree in 900 of the 1000 rows.
        CaseData data = new CaseData(new int[] {450, 50, 50, 450}, "X", "Y");
        StructuralLearningOutput output = new ClusteringStructuralLearning().learn(data.factory, data.nodes, options());
        Node cluster = data.node("Cluster");
        // The learned cluster variable has to have at least two states.
        assertTrue(cluster.getVariables().get(0).getStates().size() >= 2);
        // The only links expected are from the cluster to each data node, in this order.
        assertEquals(List.of("Cluster->X", "Cluster->Y"), data.links());
        data.assertOutputIsTheNetworksLinks(output, ClusteringLinkOutput.class);
    }

    @Test
    public void independentNodesKeepNoCluster() {
        // Each state combination has 250 rows, so X and Y are independent.
        CaseData data = new CaseData(new int[] {250, 250, 250, 250}, "X", "Y");
        StructuralLearningOutput output = new ClusteringStructuralLearning().learn(data.factory, data.nodes, options());
        assertNull(data.network.getNodes().get("Cluster"));
        assertEquals(0, data.network.getLinks().size());
        assertEquals(0, output.getLinkOutputs().size());
    }

    @Test
    public void onlyRequiredLinkConstraintsAreSupported() {
        CaseData data = new CaseData(new int[] {450, 50, 50, 450}, "X", "Y");
        ClusteringStructuralLearningOptions options = options();
        options.getLinkConstraints().add(new LinkConstraint(data.node("X"), data.node("Y"), LinkConstraintMethod.NOT_A_TO_B_OR_B_TO_A, LinkConstraintFailureMode.THROW_EXCEPTION));
        assertUnsupported(() -> new ClusteringStructuralLearning().learn(data.factory, data.nodes, options));
        // The failed call must not have left a cluster node in the network.
        assertNull(data.network.getNodes().get("Cluster"));
    }
}
