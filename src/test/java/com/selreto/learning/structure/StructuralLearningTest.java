/*
 * Checks the Chow-Liu, TAN and PC structure learners on three binary nodes A, B and C, fed 1000
 * rows whose counts encode a chain, a collider or a fully dependent triangle, plus one temporal
 * case built from a data table. Each test calls data() first, which replaces the shared CaseData,
 * network and node fields, so assertions always read the network built by that call. Learned links
 * are compared as "from->to" strings: as an ordered list where the learner fixes the orientation,
 * and as a set where only the skeleton or a collider is determined. Rejected inputs and cancelled
 * runs must leave the network without links.
 */
package com.selreto.learning.structure;

import static com.selreto.learning.structure.CaseData.assertUnsupported;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selreto.Dag;
import com.selreto.DefaultCancellation;
import com.selreto.Link;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.TemporalType;
import com.selreto.data.DataTable;
import com.selreto.data.DataTableEvidenceReaderCommandFactory;
import com.selreto.data.EvidenceReaderCommandFactory;
import com.selreto.data.TemporalReaderOptions;
import com.selreto.data.TimeValueType;
import com.selreto.data.VariableReference;
import com.selreto.inference.VariableEliminationInferenceFactory;
import com.selreto.learning.parameters.ParameterLearning;
import com.selreto.learning.parameters.ParameterLearningOptions;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CancellationException;
import org.junit.Test;

public class StructuralLearningTest {

    /** A -> B -> C: P(A) = (0.5, 0.5), P(B|A) = (0.8, 0.2 | 0.2, 0.8), P(C|B) = (0.9, 0.1 | 0.1, 0.9). */
    private static final int[] CHAIN = {360, 40, 10, 90, 90, 10, 40, 360};

    /** A -> C <- B: P(A), P(B) uniform, P(c1 | a, b) = 0.1, 0.9, 0.9, 0.9. */
    private static final int[] COLLIDER = {225, 25, 25, 225, 25, 225, 25, 225};

    /** A -> B, A -> C, B -> C with no independence: P(B|A) as CHAIN, P(c1 | a, b) = 0.1, 0.5, 0.6, 0.95. */
    private static final int[] TRIANGLE = {360, 40, 50, 50, 40, 60, 20, 380};

    /**
     * Rebuilt by every data() call; network and the three node fields are read from it, so they
     * always belong to the latest case data.
     */
    private CaseData data;
    private Network network;
    private Node a;
    private Node b;
    private Node c;

    /** Nodes A, B, C (two states each, no links) and 1000 rows with the given counts, (a, b, c) in binary order. */
    private EvidenceReaderCommandFactory data(int[] counts) {
        // The earlier case data and its network are dropped here, which is how a test starts again
        // on a fresh, link-free network.
        data = new CaseData(counts, "A", "B", "C");
        network = data.network;
        a = data.node("A");
        b = data.node("B");
        c = data.node("C");
        return data.factory;
    }

    /**
     * Learners get the nodes in A, B, C order; with no root set, the Chow-Liu test expects the
     * tree to be directed away from A.
     */
    private List<Node> nodes() {
        return Arrays.asList(a, b, c);
    }

    /**
     * An unordered view, for assertions where the learner's orientation or listing order is not
     * fixed.
     */
    private Set<String> linkSet() {
        return new HashSet<>(data.links());
    }

    @Test
    public void chowLiuLearnsTheChainTreeFromTheRoot() {
        EvidenceReaderCommandFactory factory = data(CHAIN);
        StructuralLearningOutput output = new ChowLiuStructuralLearning().learn(factory, nodes(), new ChowLiuStructuralLearningOptions());
        // With no root in the options, the chain's tree must come out as A->B followed by B->C.
        assertEquals(Arrays.asList("A->B", "B->C"), data.links());
        // CaseData checks that the output's link entries correspond to the network's links and are
        // ChowLiuLinkOutput instances.
        data.assertOutputIsTheNetworksLinks(output, ChowLiuLinkOutput.class);

        // A fresh network, so the second run does not see the first run's links.
        factory = data(CHAIN);
        ChowLiuStructuralLearningOptions options = new ChowLiuStructuralLearningOptions();
        // Rooting at C reverses every edge of the same skeleton, and the links are listed from the
        // root outward.
        options.setRoot(c);
        new ChowLiuStructuralLearning().learn(factory, nodes(), options);
        assertEquals(Arrays.asList("C->B", "B->A"), data.links());
    }

    @Test
    public void tanLearnsTheTreeGivenTheTargetThenLinksTheTarget() {
        EvidenceReaderCommandFactory factory = data(CHAIN);
        TANStructuralLearningOptions options = new TANStructuralLearningOptions();
        options.setTarget(a);
        StructuralLearningOutput output = new TANStructuralLearning().learn(factory, nodes(), options);
        // The order shows the tree over B and C first, then one link from target A to each of B
        // and C.
        assertEquals(Arrays.asList("B->C", "A->B", "A->C"), data.links());
        data.assertOutputIsTheNetworksLinks(output, TANLinkOutput.class);
    }

    @Test
    public void tanRequiresATargetOtherThanTheRoot() {
        EvidenceReaderCommandFactory factory = data(CHAIN);
        TANStructuralLearningOptions options = new TANStructuralLearningOptions();
        try {
            // With no target set, the call is rejected with IllegalArgumentException.
            new TANStructuralLearning().learn(factory, nodes(), options);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        options.setTarget(a);
        // A target equal to the root is rejected too. The same factory is reused because neither
        // call adds a link.
        options.setRoot(a);
        try {
            new TANStructuralLearning().learn(factory, nodes(), options);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        // Both rejections left the network unlinked.
        assertEquals(0, network.getLinks().size());
    }

    @Test
    public void pcFindsTheChainSkeletonWithoutACollider() {
        EvidenceReaderCommandFactory factory = data(CHAIN);
        StructuralLearningOutput output = new PCStructuralLearning().learn(factory, nodes(), new PCStructuralLearningOptions());
        // Only A-B and B-C remain, because the counts make A and C independent given B.
        assertEquals(2, network.getLinks().size());
        Set<String> links = linkSet();
        assertTrue(links.contains("A->B") || links.contains("B->A"));
        assertTrue(links.contains("B->C") || links.contains("C->B"));
        // Having both arrows point into B would be a v-structure, which the chain's data do not
        // support.
        assertFalse(links.contains("A->B") && links.contains("C->B"));
        data.assertOutputIsTheNetworksLinks(output, PCLinkOutput.class);

        factory = data(CHAIN);
        PCStructuralLearningOptions options = new PCStructuralLearningOptions();
        // The constraint's first node is B and its second is A, and B->A must then appear,
        // although without the constraint either direction of that edge is accepted above.
        options.getLinkConstraints().add(new LinkConstraint(b, a, LinkConstraintMethod.A_TO_B, LinkConstraintFailureMode.THROW_EXCEPTION));
        new PCStructuralLearning().learn(factory, nodes(), options);
        assertEquals(2, network.getLinks().size());
        assertTrue(linkSet().contains("B->A"));
    }

    @Test
    public void pcOrientsTheCollider() {
        EvidenceReaderCommandFactory factory = data(COLLIDER);
        StructuralLearningOutput output = new PCStructuralLearning().learn(factory, nodes(), new PCStructuralLearningOptions());
        // A and B are independent of each other but both depend on C, so both arrows must point
        // into C.
        assertEquals(new HashSet<>(Arrays.asList("A->C", "B->C")), linkSet());
        assertEquals(2, network.getLinks().size());
        // The strong dependence in the counts (0.1 against 0.9) must give each collider link a
        // parameter no higher than 0.05.
        for (LinkOutput linkOutput : output.getLinkOutputs()) {
            Double parameter = ((PCLinkOutput) linkOutput).getParameter();
            assertTrue(parameter <= 0.05);
        }
    }

    /** Every pair stays linked; a shielded triple must not be taken for an unshielded one. */
    @Test
    public void pcKeepsATriangleAcyclic() {
        EvidenceReaderCommandFactory factory = data(TRIANGLE);
        new PCStructuralLearning().learn(factory, nodes(), new PCStructuralLearningOptions());
        // Every pair depends on the others, so all three links stay; Dag.isDag then checks that
        // orienting them produced no cycle.
        assertEquals(3, network.getLinks().size());
        assertTrue(Dag.isDag(network));
    }

    @Test
    public void optionsOfAnotherLearnerAreRejected() {
        EvidenceReaderCommandFactory factory = data(CHAIN);
        // Learners and options are paired by index with a foreign options type: Chow-Liu with PC,
        // TAN with Chow-Liu, and PC with TAN.
        StructuralLearning[] learners = {new ChowLiuStructuralLearning(), new TANStructuralLearning(), new PCStructuralLearning()};
        StructuralLearningOptions[] others = {new PCStructuralLearningOptions(), new ChowLiuStructuralLearningOptions(), new TANStructuralLearningOptions()};
        for (int i = 0; i < learners.length; i++) {
            try {
                learners[i].learn(factory, nodes(), others[i]);
                // The failure message names the learner that accepted foreign options.
                fail(learners[i].getClass().getSimpleName());
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void unsupportedInputsAreRejected() {
        // A node with links, for each learner.
        EvidenceReaderCommandFactory factory = data(CHAIN);
        // A pre-existing link A->B must make each learner reject the network. TAN still gets a
        // target, so a missing target is not what fails.
        network.getLinks().add(new Link(a, b));
        TANStructuralLearningOptions tanOptions = new TANStructuralLearningOptions();
        tanOptions.setTarget(c);
        assertUnsupported(() -> new ChowLiuStructuralLearning().learn(factory, nodes(), new ChowLiuStructuralLearningOptions()));
        assertUnsupported(() -> new TANStructuralLearning().learn(factory, nodes(), tanOptions));
        assertUnsupported(() -> new PCStructuralLearning().learn(factory, nodes(), new PCStructuralLearningOptions()));

        // Link constraints for the trees.
        EvidenceReaderCommandFactory factory2 = data(CHAIN);
        ChowLiuStructuralLearningOptions chowLiuOptions = new ChowLiuStructuralLearningOptions();
        // The tree learners must refuse even IGNORE constraints, while PC accepts a constraint in
        // the chain test.
        chowLiuOptions.getLinkConstraints().add(new LinkConstraint(a, b, LinkConstraintMethod.A_TO_B, LinkConstraintFailureMode.IGNORE));
        TANStructuralLearningOptions tanOptions2 = new TANStructuralLearningOptions();
        tanOptions2.setTarget(c);
        tanOptions2.getLinkConstraints().add(new LinkConstraint(a, b, LinkConstraintMethod.A_TO_B, LinkConstraintFailureMode.IGNORE));
        assertUnsupported(() -> new ChowLiuStructuralLearning().learn(factory2, nodes(), chowLiuOptions));
        assertUnsupported(() -> new TANStructuralLearning().learn(factory2, nodes(), tanOptions2));

        // A node with two variables for Chow-Liu.
        Node pair = new Node("D", new com.selreto.Variable("D1", new String[] {"x", "y"}),
                new com.selreto.Variable("D2", new String[] {"x", "y"}));
        // D is added to the second network so that the Chow-Liu call sees a node that carries two
        // variables.
        network.getNodes().add(pair);
        assertUnsupported(() -> new ChowLiuStructuralLearning().learn(factory2, Arrays.asList(a, pair), new ChowLiuStructuralLearningOptions()));
        // None of the rejected calls on the second network added a link.
        assertEquals(0, network.getLinks().size());
    }

    @Test
    public void cancelledLearningThrowsCancellationException() {
        EvidenceReaderCommandFactory factory = data(CHAIN);
        DefaultCancellation cancellation = new DefaultCancellation();
        // Cancellation is requested before any learning starts, so each learner must throw
        // CancellationException rather than return.
        cancellation.setCancel(true);
        ChowLiuStructuralLearningOptions chowLiuOptions = new ChowLiuStructuralLearningOptions();
        chowLiuOptions.setCancellation(cancellation);
        TANStructuralLearningOptions tanOptions = new TANStructuralLearningOptions();
        tanOptions.setTarget(a);
        tanOptions.setCancellation(cancellation);
        PCStructuralLearningOptions pcOptions = new PCStructuralLearningOptions();
        pcOptions.setCancellation(cancellation);
        StructuralLearning[] learners = {new ChowLiuStructuralLearning(), new TANStructuralLearning(), new PCStructuralLearning()};
        StructuralLearningOptions[] options = {chowLiuOptions, tanOptions, pcOptions};
        for (int i = 0; i < learners.length; i++) {
            try {
                learners[i].learn(factory, nodes(), options[i]);
                fail(learners[i].getClass().getSimpleName());
            } catch (CancellationException expected) {
            }
        }
        // The three cancelled runs left no links behind.
        assertEquals(0, network.getLinks().size());
        // Parameter learning, given the same cancellation object, must also throw on a reader that
        // the factory creates for this network.
        ParameterLearningOptions parameterOptions = new ParameterLearningOptions();
        parameterOptions.setCancellation(cancellation);
        assertThrows(CancellationException.class,
                () -> new ParameterLearning(network, new VariableEliminationInferenceFactory()).learn(factory.create(network), parameterOptions));
    }

    /** Temporal A and B with B(t) copying A(t-1) in 9 of 10 steps: the lag-1 link A->B carries the p-value of A(-1) against B(0). */
    @Test
    public void pcLaggedLinkParameterIsThePValueOfTheEarlierParentAgainstTheChild() {
        // A local network and local nodes shadow the fields, because this case is built from a
        // DataTable and not from CaseData.
        Network network = new Network();
        Node a = new Node("A", new String[] {"a0", "a1"});
        Node b = new Node("B", new String[] {"b0", "b1"});
        a.setTemporalType(TemporalType.TEMPORAL);
        b.setTemporalType(TemporalType.TEMPORAL);
        network.getNodes().add(a);
        network.getNodes().add(b);
        DataTable table = new DataTable();
        table.addColumn("CaseId");
        table.addColumn("Time");
        table.addColumn("A");
        table.addColumn("B");
        // A fixed seed makes the table, and therefore the p-value, reproducible.
        Random random = new Random(1);
        for (int caseId = 0; caseId < 200; caseId++) {
            // previousA starts as an extra draw, so B at time 0 copies a value that appears
            // nowhere in the table; 200 cases of 10 steps give 2000 rows.
            int previousA = random.nextInt(2);
            for (int time = 0; time < 10; time++) {
                int stateA = random.nextInt(2);
                // One draw in ten (nextInt(10) == 0) flips the copy, so B(t) equals A(t-1) with
                // probability 0.9.
                int stateB = random.nextInt(10) == 0 ? 1 - previousA : previousA;
                table.addRow(new Object[] {caseId, time, "a" + stateA, "b" + stateB});
                // Carrying A forward one step creates the lag-1 dependence, while A(t) and B(t)
                // stay independent.
                previousA = stateA;
            }
        }
        // Each node's only variable is bound to the column of the same name.
        List<VariableReference> references = Arrays.asList(new VariableReference(a.getVariables().get(0), "A"), new VariableReference(b.getVariables().get(0), "B"));
        // CaseId groups the rows into cases, and Time orders the rows within a case by index.
        DataTableEvidenceReaderCommandFactory factory = new DataTableEvidenceReaderCommandFactory(table, references,
                new TemporalReaderOptions("CaseId", "Time", TimeValueType.INDEX), null);
        PCStructuralLearningOptions options = new PCStructuralLearningOptions();
        // Lag 1 is the longest lag the learner may consider, which matches how the data were
        // generated.
        options.setMaximumTemporalOrder(1);
        // Batches of one test B(0) against A(-1) with no conditions.
        options.setMaximumBatchSize(1);
        // B comes first in the node list, yet the learned link must still run A->B at lag 1, from
        // the earlier parent.
        StructuralLearningOutput output = new PCStructuralLearning().learn(factory, Arrays.asList(b, a), options);
        assertEquals(1, network.getLinks().size());
        Link link = network.getLinks().get(0);
        assertEquals("A->B", link.getFrom().getName() + "->" + link.getTo().getName());
        assertEquals(1, link.getTemporalOrder());
        Double parameter = ((PCLinkOutput) output.getLinkOutputs().get(0)).getParameter();
        // The 90% copy rate makes the dependence strong, so the p-value must be below 0.001; if it
        // is not, the message shows the value.
        assertTrue(String.valueOf(parameter), parameter != null && parameter < 0.001);
    }
}
