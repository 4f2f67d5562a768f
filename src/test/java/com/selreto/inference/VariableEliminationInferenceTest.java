/*
 * Checks VariableEliminationInference against values worked by hand, mostly on the two-node garden
 * network from LoopyBeliefInferenceTest and on small networks built here. Each test fills the
 * shared inference's query distributions and runs query with the shared options and output. It
 * then reads the answers back from the same Table or CLGaussian objects it passed in.
 * Distributions added earlier stay in the collection, and are answered again, until cleared.
 * Beyond marginals and joints, the tests cover hard, soft and do evidence, max propagation,
 * log-likelihood, retraction of a query's own evidence, conditional linear Gaussians, time slices,
 * cancellation and evidence of probability zero.
 */
package com.selreto.inference;

import static com.selreto.inference.LoopyBeliefInferenceTest.setTable;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selreto.CLGaussian;
import com.selreto.DefaultCancellation;
import com.selreto.Link;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.PropagationMethod;
import com.selreto.Table;
import com.selreto.Variable;
import com.selreto.VariableContext;
import com.selreto.VariableValueType;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import org.junit.Before;
import org.junit.Test;

public class VariableEliminationInferenceTest {

    /**
     * Tolerance for log-likelihoods and Gaussian moments; assertValues uses its own literal of the
     * same size.
     */
    private static final double DELTA = 1e-9;

    private Network network;
    private Variable rain;
    private Variable wet;
    /**
     * Rebuilt before every test, as are options and output. The continuous and temporal tests
     * replace it with an engine for another network.
     */
    private VariableEliminationInference inference;
    private VariableEliminationQueryOptions options;
    private VariableEliminationQueryOutput output;

    /**
     * Rain (No, Yes) = (0.8, 0.2) -> WetGrass (Dry, Wet), P(Wet | No) = 0.1, P(Wet | Yes) = 0.8.
     */
    @Before
    public void setUp() {
        network = LoopyBeliefInferenceTest.garden();
        rain = network.getNodes().get("Rain").getVariables().get(0);
        wet = network.getNodes().get("WetGrass").getVariables().get(0);
        inference = new VariableEliminationInference(network);
        options = new VariableEliminationQueryOptions();
        output = new VariableEliminationQueryOutput();
    }

    /**
     * Adds a Table over the given variables to the query distributions, runs the query and returns
     * the table filled in place. The first variable varies slowest, as the expected joints below
     * show.
     */
    private Table query(Variable... variables) throws InconsistentEvidenceException {
        List<VariableContext> contexts = new ArrayList<>();
        for (Variable variable : variables) {
            contexts.add(new VariableContext(variable));
        }
        Table table = new Table(contexts);
        inference.getQueryDistributions().add(table);
        inference.query(options, output);
        return table;
    }

    private static void assertValues(Table table, double... expected) {
        assertEquals(expected.length, table.size());
        for (int i = 0; i < expected.length; i++) {
            assertEquals("value " + i, expected[i], table.get(i), 1e-9);
        }
    }

    @Test
    public void marginalAndJoint() throws Exception {
        Table wetTable = query(wet);
        // P(Wet) = 0.8 * 0.1 + 0.2 * 0.8 = 0.24, leaving 0.76 for Dry.
        assertValues(wetTable, 0.76, 0.24);

        // Cleared so that only the joint is answered next.
        inference.getQueryDistributions().clear();
        // Cells run (No, Dry), (No, Wet), (Yes, Dry), (Yes, Wet): 0.8 * 0.9, 0.8 * 0.1, 0.2 * 0.2
        // and 0.2 * 0.8.
        assertValues(query(rain, wet), 0.72, 0.08, 0.04, 0.16);
    }

    @Test
    public void evidence() throws Exception {
        inference.getEvidence().setState(wet.getStates().get("Wet"));
        Table rainTable = new Table(rain);
        Table wetTable = new Table(wet);
        inference.getQueryDistributions().add(rainTable);
        inference.getQueryDistributions().add(wetTable);
        inference.query(options, output);
        // Bayes' rule with P(Wet) = 0.24 gives 0.08 / 0.24 = 1/3 for No and 0.16 / 0.24 = 2/3 for
        // Yes. The observed variable's own table puts all mass on Wet.
        assertValues(rainTable, 1.0 / 3, 2.0 / 3);
        assertValues(wetTable, 0, 1);
    }

    @Test
    public void jointOverObservedAndUnobserved() throws Exception {
        inference.getEvidence().setState(wet.getStates().get("Wet"));
        // Under the evidence the Dry cells are 0, and the Wet cells carry the posterior of Rain.
        assertValues(query(rain, wet), 0, 1.0 / 3, 0, 2.0 / 3);
    }

    @Test
    public void jointWithItsMarginal() throws Exception {
        Node umbrella = new Node("Umbrella", new String[] {"No", "Yes"});
        network.getNodes().add(umbrella);
        network.getLinks().add(new Link(network.getNodes().get("Rain"), umbrella));
        setTable(umbrella, 0.9, 0.1, 0.1, 0.9);
        Variable umbrellaVariable = umbrella.getVariables().get(0);

        // the joint is computed first, then the marginal is taken from it
        Table marginal = new Table(wet);
        inference.getQueryDistributions().add(marginal);
        Table joint = query(wet, umbrellaVariable);
        // Each cell sums over Rain: P(No) * P(wet state | No) * P(umbrella state | No), plus the
        // same product for Yes.
        assertValues(joint, 0.8 * 0.9 * 0.9 + 0.2 * 0.2 * 0.1, 0.8 * 0.9 * 0.1 + 0.2 * 0.2 * 0.9,
                0.8 * 0.1 * 0.9 + 0.2 * 0.8 * 0.1, 0.8 * 0.1 * 0.1 + 0.2 * 0.8 * 0.9);
        // The marginal matches the one computed alone in marginalAndJoint.
        assertValues(marginal, 0.76, 0.24);
    }

    @Test
    public void logLikelihood() throws Exception {
        inference.getEvidence().setState(wet.getStates().get("Wet"));
        options.setLogLikelihood(true);
        QueryDistribution rainQuery = inference.getQueryDistributions().add(new Table(rain));
        rainQuery.setQueryLogLikelihood(true);
        inference.query(options, output);
        // With Wet observed, the log-likelihood is log P(Wet) = log 0.24. It is reported both for
        // the whole query and for the query distribution that asked for it.
        assertEquals(Math.log(0.24), output.getLogLikelihood(), DELTA);
        assertEquals(Math.log(0.24), rainQuery.getLogLikelihood(), DELTA);

        inference.getEvidence().clear();
        inference.query(options, output);
        // With no evidence, the probability of the evidence is 1, so its log is 0.
        assertEquals(0, output.getLogLikelihood(), DELTA);
    }

    @Test
    public void mostProbableExplanation() throws Exception {
        inference.getEvidence().setState(wet.getStates().get("Wet"));
        options.setPropagation(PropagationMethod.MAX);
        options.setLogLikelihood(true);
        // Max propagation keeps the best joint value per Rain state, 0.08 for No and 0.16 for Yes,
        // scaled so the largest is 1. The log-likelihood is that of the best configuration, log
        // 0.16.
        assertValues(query(rain), 0.5, 1.0);
        assertEquals(Math.log(0.16), output.getLogLikelihood(), DELTA);
    }

    @Test
    public void retractQueryEvidence() throws Exception {
        inference.getEvidence().setState(rain.getStates().get("Yes"));
        inference.getEvidence().setState(wet.getStates().get("Wet"));
        options.setQueryEvidenceMode(QueryEvidenceMode.RETRACT_QUERY_EVIDENCE);
        // Rain's own evidence is left out when answering Rain, giving P(Rain | Wet) as in the
        // evidence test.
        assertValues(query(rain), 1.0 / 3, 2.0 / 3);
        // The evidence itself is kept: it is still a plain observation of state index 1, Yes.
        assertEquals(InterventionType.NONE, inference.getEvidence().getEvidenceTypes(rain).getInterventionType());
        assertEquals(1, (int) inference.getEvidence().getState(rain));
    }

    @Test
    public void retractSoftEvidenceKeepsItForLaterDistributions() throws Exception {
        // The soft evidence weighs No by 0.25 and Yes by 1: 0.8 * 0.25 = 0.2 against 0.2 * 1 =
        // 0.2, which normalizes to (0.5, 0.5).
        inference.getEvidence().setStates(rain, new double[] {0.25, 1.0});
        inference.getEvidence().setState(wet.getStates().get("Wet"));
        options.setQueryEvidenceMode(QueryEvidenceMode.RETRACT_QUERY_EVIDENCE);
        // Wet's table drops Wet's own evidence but keeps the soft evidence on Rain, so P(Wet) =
        // 0.5 * 0.1 + 0.5 * 0.8 = 0.45.
        Table wetTable = new Table(wet);
        inference.getQueryDistributions().add(wetTable);
        // answered first, with the soft evidence on Rain retracted
        Table rainTable = query(rain);
        assertValues(rainTable, 1.0 / 3, 2.0 / 3);
        // P(Rain) under the soft evidence is (0.5, 0.5)
        assertValues(wetTable, 0.55, 0.45);
    }

    @Test
    public void softEvidence() throws Exception {
        inference.getEvidence().setStates(wet, new double[] {0.5, 1.0});
        // Likelihoods are 0.5 for Dry and 1 for Wet. No gets 0.8 * (0.9 * 0.5 + 0.1 * 1) = 0.44
        // and Yes gets 0.2 * (0.2 * 0.5 + 0.8 * 1) = 0.18, each divided by their sum 0.62.
        assertValues(query(rain), 0.44 / 0.62, 0.18 / 0.62);
    }

    @Test
    public void doIntervention() throws Exception {
        inference.getEvidence().set(wet, 1.0, null, InterventionType.DO);
        // Intervening on the child leaves the parent at its prior (0.8, 0.2).
        assertValues(query(rain), 0.8, 0.2);

        // The same do evidence is refused once the log-likelihood is requested.
        options.setLogLikelihood(true);
        try {
            inference.query(options, output);
            fail();
        } catch (UnsupportedOperationException expected) {
        }
    }

    @Test
    public void continuous() throws Exception {
        Network mixture = LoopyBeliefInferenceTest.mixture();
        inference = new VariableEliminationInference(mixture);
        Variable yVariable = mixture.getNodes().get("Y").getVariables().get(0);
        CLGaussian marginal = new CLGaussian(yVariable);
        inference.getQueryDistributions().add(marginal);
        inference.query(options, output);
        assertEquals(1, marginal.getMean(0, 0), DELTA);
        assertEquals(2, marginal.getVariance(0, 0), DELTA);

        // Cleared so the marginal on Y is not answered again under the new evidence.
        inference.getQueryDistributions().clear();
        inference.getEvidence().set(yVariable, 1.5);
        Variable dVariable = mixture.getNodes().get("D").getVariables().get(0);
        Table dTable = new Table(dVariable);
        inference.getQueryDistributions().add(dTable);
        // The joint lists D before Y. The indices (1, 0) below read Y's Gaussian for D's second
        // state, the state that the later evidence on D fixes.
        List<VariableContext> both = List.of(new VariableContext(dVariable), new VariableContext(yVariable));
        CLGaussian joint = new CLGaussian(both);
        inference.getQueryDistributions().add(joint);
        inference.query(options, output);
        assertValues(dTable, 1 / (1 + Math.E), Math.E / (1 + Math.E));
        assertValues(joint.getTable(), 1 / (1 + Math.E), Math.E / (1 + Math.E));
        assertEquals(1.5, joint.getMean(1, 0), DELTA);
        // Y is observed, so its Gaussian collapses to the observed value with variance 0.
        assertEquals(0, joint.getVariance(1, 0), DELTA);

        // evidence on the discrete variable of the joint instead
        inference.getEvidence().clear();
        // Fixing D to its second state puts all weight on that row, where Y has mean 2 and
        // variance 1.
        inference.getEvidence().setState(dVariable, 1);
        inference.query(options, output);
        assertValues(joint.getTable(), 0, 1);
        assertEquals(2, joint.getMean(1, 0), DELTA);
        assertEquals(1, joint.getVariance(1, 0), DELTA);
    }

    /**
     * A network of continuous nodes named by the letters, linked by index pairs, each the sum of
     * its parents plus noise of variance 1.
     */
    static Network continuousSums(String names, int[][] links) {
        Network network = new Network("Sums");
        Node[] nodes = new Node[names.length()];
        // Each node is named by one letter of names, in order, so the link index pairs refer to
        // positions in that string.
        for (int i = 0; i < nodes.length; i++) {
            nodes[i] = new Node(names.substring(i, i + 1), VariableValueType.CONTINUOUS);
            network.getNodes().add(nodes[i]);
        }
        for (int[] link : links) {
            network.getLinks().add(new Link(nodes[link[0]], nodes[link[1]]));
        }
        for (Node node : nodes) {
            CLGaussian gaussian = (CLGaussian) node.newDistribution();
            gaussian.setVariance(0, 0, 1);
            // A weight of 1 for each continuous parent in the tail makes the node's mean the sum
            // of its parents; the variance of 1 is the noise.
            for (int t = 0; t < gaussian.getSortedContinuousTail().size(); t++) {
                gaussian.setWeight(0, 0, t, 1);
            }
            node.setDistribution(gaussian);
        }
        return network;
    }

    /**
     * A -> B -> C -> D and A -> D, continuous, each the sum of its parents plus noise of variance 1:
     * D = 2A + noise of variance 3, so given D = 3.5, A has mean 2 * 3.5 / 7 and variance 1 - 4 / 7,
     * and D ~ N(0, 7). A's Gaussians hold C as a tail, and C depends on B: each product, here and in
     * the log likelihood's elimination, must be taken parents first.
     */
    @Test
    public void continuousChainWithShortcut() throws Exception {
        Network chain = continuousSums("ABCD", new int[][] {{0, 1}, {1, 2}, {2, 3}, {0, 3}});
        Node[] nodes = chain.getNodes().toArray(new Node[0]);
        inference = new VariableEliminationInference(chain);
        inference.getEvidence().set(nodes[3].getVariables().get(0), 3.5);
        CLGaussian marginal = new CLGaussian(nodes[0].getVariables().get(0));
        inference.getQueryDistributions().add(marginal);
        options.setLogLikelihood(true);
        inference.query(options, output);
        assertEquals(1, marginal.getMean(0, 0), DELTA);
        assertEquals(3.0 / 7, marginal.getVariance(0, 0), DELTA);
        // This is the log of the N(0, 7) density at 3.5: -0.5 * log(2 * pi * 7) - 3.5 * 3.5 / (2 *
        // 7).
        assertEquals(-0.5 * Math.log(14 * Math.PI) - 3.5 * 3.5 / 14, output.getLogLikelihood(), DELTA);
    }

    @Test
    public void temporal() throws Exception {
        Network series = LoopyBeliefInferenceTest.series();
        inference = new VariableEliminationInference(series);
        Variable xVariable = series.getNodes().get("X").getVariables().get(0);
        inference.getEvidence().setState(xVariable, 0, 0);
        // The context's second argument asks for X at time 2, two steps after the evidence.
        Table table = new Table(new VariableContext(xVariable, 2));
        inference.getQueryDistributions().add(table);
        inference.query(options, output);
        assertValues(table, 0.83, 0.17);
    }

    /**
     * Max propagation with the log likelihood on a temporal network, no evidence having a time: the
     * answer is that without the log likelihood, and no slice takes part in the log likelihood.
     */
    @Test
    public void temporalMostProbableExplanationWithLogLikelihood() throws Exception {
        Network series = LoopyBeliefInferenceTest.series();
        inference = new VariableEliminationInference(series);
        Table table = new Table(new VariableContext(series.getNodes().get("X").getVariables().get(0), 2));
        inference.getQueryDistributions().add(table);
        options.setPropagation(PropagationMethod.MAX);
        options.setLogLikelihood(true);
        inference.query(options, output);
        // As in mostProbableExplanation, the best state is scaled to 1.
        assertValues(table, 1, 0.32 / 0.405);
        assertEquals(0, output.getLogLikelihood(), DELTA);
    }

    @Test
    public void cancellationAndLifecycle() throws Exception {
        // Records the lifecycle calls in the order they arrive.
        List<String> events = new ArrayList<>();
        inference.setQueryLifecycle(new QueryLifecycle() {
            @Override
            public void begin(QueryLifecycleBegin lifecycleBegin) {
                events.add("begin");
            }

            @Override
            public void end(QueryLifecycleEnd lifecycleEnd) {
                events.add("end");
            }
        });
        DefaultCancellation cancellation = new DefaultCancellation();
        // Cancellation is requested before the query starts, so the query throws
        // CancellationException. Even so, begin and end are each recorded once, in that order.
        cancellation.setCancel(true);
        options.setCancellation(cancellation);
        try {
            query(rain);
            fail();
        } catch (CancellationException expected) {
        }
        assertEquals(List.of("begin", "end"), events);
    }

    @Test
    public void impossibleEvidence() throws Exception {
        // Dry has probability 1 under both Rain states, so the Wet evidence has probability 0.
        setTable(network.getNodes().get("WetGrass"), 1, 0, 1, 0);
        inference.getEvidence().setState(wet.getStates().get("Wet"));
        try {
            query(rain);
            fail();
        } catch (InconsistentEvidenceException expected) {
        }

        inference.getQueryDistributions().clear();
        // With no query distributions and the log-likelihood on, the impossible evidence gives log
        // 0, which is negative infinity, and no exception is thrown.
        options.setLogLikelihood(true);
        inference.query(options, output);
        assertTrue(Double.isInfinite(output.getLogLikelihood()) && output.getLogLikelihood() < 0);
    }

    /**
     * A -> B -> E, B -> O with P(b1 | a1) = 1 and P(e2 | b1) = 0: evidence a1 and e2 is impossible
     * through B, whichever of the two was set first.
     */
    @Test
    public void impossibleEvidenceThroughImpliedStateThrowsInEitherOrder() throws Exception {
        network = new Network("Chain");
        Node a = new Node("A", new String[] {"a1", "a2"});
        Node b = new Node("B", new String[] {"b1", "b2"});
        Node e = new Node("E", new String[] {"e1", "e2"});
        Node o = new Node("O", new String[] {"o1", "o2"});
        for (Node node : new Node[] {a, b, e, o}) {
            network.getNodes().add(node);
        }
        network.getLinks().add(new Link(a, b));
        network.getLinks().add(new Link(b, e));
        network.getLinks().add(new Link(b, o));
        setTable(a, 0.5, 0.5);
        // B is b1 whenever A is a1, and E is e1 whenever B is b1. So a1 forces e1, and e2 cannot
        // happen together with it.
        setTable(b, 1, 0, 0.3, 0.7);
        setTable(e, 1, 0, 0.4, 0.6);
        setTable(o, 0.1, 0.9, 0.9, 0.1);
        inference = new VariableEliminationInference(network);
        Variable eVariable = e.getVariables().get(0);
        // State index 1 is e2 and index 0 is a1. In the first pass, E is set before A.
        inference.getEvidence().setState(eVariable, 1);
        inference.getEvidence().setState(a.getVariables().get(0), 0);
        for (int order = 0; order < 2; order++) {
            try {
                query(o.getVariables().get(0));
                fail("order " + order);
            } catch (InconsistentEvidenceException expected) {
            }
            // set again: now after A
            inference.getEvidence().clear(eVariable);
            inference.getEvidence().setState(eVariable, 1);
        }
    }

    @Test
    public void followsStructureChanges() throws Exception {
        // Queried once before the network changes, so the later query must reflect the added node.
        assertValues(query(wet), 0.76, 0.24);
        Node sprinkler = new Node("Sprinkler", new String[] {"Off", "On"});
        network.getNodes().add(sprinkler);
        network.getLinks().add(new Link(network.getNodes().get("Rain"), sprinkler));
        // Sprinkler is uniform in both Rain rows, so observing it leaves Rain at P(Rain | Wet) =
        // (1/3, 2/3).
        setTable(sprinkler, 0.5, 0.5, 0.5, 0.5);
        inference.getEvidence().setState(wet.getStates().get("Wet"));
        inference.getEvidence().setState(sprinkler.getVariables().get(0), 1);
        Table table = query(rain);
        assertValues(table, 1.0 / 3, 2.0 / 3);
    }

    @Test
    public void factory() throws Exception {
        // The factory's engine answers as one built directly does.
        Inference engine = new VariableEliminationInferenceFactory().createInferenceEngine(network);
        Table table = new Table(wet);
        engine.getQueryDistributions().add(table);
        engine.query(options, output);
        assertValues(table, 0.76, 0.24);
    }
}
