/*
 * Checks OnlineLearning's adaptation of one node's table from single cases, on the network A -> B
 * with uniform tables. A test gives B an EXPERIENCE table of per-row counts, sets a case on the
 * learner's evidence and calls adapt. It then reads back the conditional table and the experience
 * rows. Weighted cases and a missing experience table are refused.
 */
package com.selreto.learning.parameters;

import static org.junit.Assert.assertEquals;

import com.selreto.Link;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.NodeDistributionKey;
import com.selreto.NodeDistributionKind;
import com.selreto.Table;
import com.selreto.inference.Evidence;
import com.selreto.inference.InconsistentEvidenceException;
import com.selreto.inference.VariableEliminationInferenceFactory;
import org.junit.Before;
import org.junit.Test;

public class OnlineLearningTest {

    private Network network;
    private Node a;
    private Node b;

    @Before
    public void setUp() {
        network = new Network("Net");
        a = new Node("A", new String[] {"a0", "a1"});
        b = new Node("B", new String[] {"b0", "b1"});
        network.getNodes().add(a);
        network.getNodes().add(b);
        network.getLinks().add(new Link(a, b));
        // A is (0.5, 0.5), and each row of B given A is (0.5, 0.5).
        Table pa = (Table) a.newDistribution();
        pa.copyFrom(new double[] {0.5, 0.5});
        a.setDistribution(pa);
        Table pb = (Table) b.newDistribution();
        pb.copyFrom(new double[] {0.5, 0.5, 0.5, 0.5});
        b.setDistribution(pb);
    }

    private void setExperience(double perRow) {
        // Each cell is one parent row's experience: two cells here, one per state of A.
        Table experience = (Table) b.newDistribution(NodeDistributionKind.EXPERIENCE);
        experience.setAll(perRow);
        // Stored under the default key, which is where adapt and the assertions look for it.
        b.getDistributions().set(NodeDistributionKey.getDefault(), NodeDistributionKind.EXPERIENCE, experience);
    }

    /** One case moves the observed parent row and adds to its experience; the other row stays. */
    @Test
    public void adaptsTheObservedRow() throws InconsistentEvidenceException {
        setExperience(10);
        OnlineLearning learning = new OnlineLearning(network, new VariableEliminationInferenceFactory());
        Evidence evidence = learning.getEvidence();
        evidence.setState(a.getVariables().get(0).getStates().get(0));
        evidence.setState(b.getVariables().get(0).getStates().get(1));

        // Row a0 held experience 10 at (0.5, 0.5), that is, counts 5 and 5. The case adds 1 to b1,
        // giving 5/11 and 6/11 over experience 11. Row a1 is not observed and keeps both its
        // values and its experience.
        learning.adapt(evidence, new OnlineLearningOptions());

        Table pb = b.getDistribution().getTable();
        assertEquals(5.0 / 11, pb.get(0), 1e-9);
        assertEquals(6.0 / 11, pb.get(1), 1e-9);
        assertEquals(0.5, pb.get(2), 0.0);
        assertEquals(0.5, pb.get(3), 0.0);
        Table experience = b.getDistributions().get(NodeDistributionKey.getDefault(), NodeDistributionKind.EXPERIENCE).getTable();
        assertEquals(11, experience.get(0), 1e-9);
        assertEquals(10, experience.get(1), 0.0);
    }

    @Test(expected = UnsupportedOperationException.class)
    public void rejectsWeightedCases() throws InconsistentEvidenceException {
        setExperience(10);
        OnlineLearning learning = new OnlineLearning(network, new VariableEliminationInferenceFactory());
        learning.getEvidence().setState(a.getVariables().get(0).getStates().get(0));
        // A case weight of 2 makes adapt throw UnsupportedOperationException.
        learning.getEvidence().setWeight(2);
        learning.adapt(learning.getEvidence(), new OnlineLearningOptions());
    }

    @Test(expected = IllegalStateException.class)
    public void needsAnExperienceTable() throws InconsistentEvidenceException {
        // No experience table is set in this test, so adapt throws IllegalStateException.
        OnlineLearning learning = new OnlineLearning(network, new VariableEliminationInferenceFactory());
        learning.getEvidence().setState(a.getVariables().get(0).getStates().get(0));
        learning.adapt(learning.getEvidence(), new OnlineLearningOptions());
    }
}
