/*
 * Tests steps the engines share around their own propagation: tail (conditional) queries,
 * noisy-or-max nodes whose per-parent tables change between queries, a noisy node in a temporal
 * network, the conflict measure, and distances to results under base evidence. Most tests loop
 * over several engine factories and build a fresh engine for each factory. The resulting tables or
 * numbers are compared with values worked by hand from the garden network or from the Cloudy chain
 * built here.
 */
package com.selreto.inference;

import static com.selreto.inference.LoopyBeliefInferenceTest.assertValues;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.selreto.HeadTail;
import com.selreto.Link;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.NodeDistributionKey;
import com.selreto.NoisyType;
import com.selreto.Table;
import com.selreto.Variable;
import com.selreto.VariableContext;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;

/**
 * The helpers every engine runs around its own work: tail queries, noisy nodes, the conflict and
 * the comparison with the base evidence.
 */
public class QueryHelpersTest {

    /**
     * Rebuilt before each test; every engine in a test's factory loop queries this same instance.
     */
    private Network network;
    private Variable rain;
    private Variable wet;

    /**
     * Rain (No, Yes) = (0.8, 0.2) -> WetGrass (Dry, Wet), P(Wet | No) = 0.1, P(Wet | Yes) = 0.8.
     */
    @Before
    public void setUp() {
        network = LoopyBeliefInferenceTest.garden();
        rain = network.getNodes().get("Rain").getVariables().get(0);
        wet = network.getNodes().get("WetGrass").getVariables().get(0);
    }

    @Test
    public void tailQuery() throws Exception {
        // Kept by name so that only the sampling engine gets the looser tolerance.
        LikelihoodSamplingInferenceFactory sampling = new LikelihoodSamplingInferenceFactory();
        InferenceFactory[] factories = {new VariableEliminationInferenceFactory(), new RelevanceTreeInferenceFactory(),
            new LoopyBeliefInferenceFactory(), sampling};
        for (InferenceFactory factory : factories) {
            Inference inference = factory.createInferenceEngine(network);
            // Rain as tail and WetGrass as head gives P(WetGrass | Rain), which is WetGrass's own
            // table: 0.9, 0.1, 0.2, 0.8.
            Table conditional = new Table(Arrays.asList(new VariableContext(rain, null, HeadTail.TAIL),
                    new VariableContext(wet, null, HeadTail.HEAD)));
            inference.getQueryDistributions().add(conditional);
            // seeded fixes the sampling seed, so the 0.02 tolerance is met the same way on every
            // run.
            inference.query(QueryFunctionTest.seeded(factory), factory.createQueryOutput());
            assertValues(conditional, factory == sampling ? 0.02 : 1e-9, 0.9, 0.1, 0.2, 0.8);
        }
    }

    /**
     * X1, X2 (F, T) = (0.5, 0.5); Y NOISY_OR_MAX with P(Y = T | X1 = T alone) = 0.8, P(Y = T |
     * X2 = T alone) = 0.6 and leak 0.1.
     */
    @Test
    public void noisyNode() throws Exception {
        Network noisy = new Network("Noisy");
        Node x1 = new Node("X1", new String[] {"F", "T"});
        Node x2 = new Node("X2", new String[] {"F", "T"});
        Node y = new Node("Y", new String[] {"F", "T"});
        noisy.getNodes().add(x1);
        noisy.getNodes().add(x2);
        noisy.getNodes().add(y);
        LoopyBeliefInferenceTest.setTable(x1, 0.5, 0.5);
        LoopyBeliefInferenceTest.setTable(x2, 0.5, 0.5);
        // Y's distribution comes from one table per parent plus a leak table keyed by Y itself,
        // instead of one full table over both parents.
        y.getDistributionOptions().setNoisyType(NoisyType.NOISY_OR_MAX);
        noisy.getLinks().add(new Link(x1, y));
        noisy.getLinks().add(new Link(x2, y));
        // Row X1 = F is (1, 0), so a parent at F never makes Y = T by itself; row X1 = T gives
        // P(T) = 0.8.
        setNoisyTable(y, x1, 1, 0, 0.2, 0.8);
        setNoisyTable(y, x2, 1, 0, 0.4, 0.6);
        // Leak table: P(Y = T) = 0.1 with no parent at T.
        setNoisyTable(y, y, 0.9, 0.1);

        InferenceFactory[] factories = {new VariableEliminationInferenceFactory(), new RelevanceTreeInferenceFactory(),
            new LoopyBeliefInferenceFactory()};
        for (InferenceFactory factory : factories) {
            Inference inference = factory.createInferenceEngine(noisy);
            Table marginal = new Table(y.getVariables().get(0));
            inference.getQueryDistributions().add(marginal);
            inference.query(factory.createQueryOptions(), factory.createQueryOutput());
            // Written out, P(Y = F) = 0.25 × 0.9 × (1 + 0.2 + 0.4 + 0.2 × 0.4) = 0.378, so P(Y =
            // T) = 0.622.
            assertValues(marginal, 1e-9, writtenOut(0.8, 0.6, 0.1));

            // A changed per-parent table reaches the next query.
            setNoisyTable(y, x1, 1, 0, 0.6, 0.4);
            inference.query(factory.createQueryOptions(), factory.createQueryOutput());
            // With p1 = 0.4, P(Y = F) = 0.225 × (1 + 0.6 + 0.4 + 0.24) = 0.504.
            assertValues(marginal, 1e-9, writtenOut(0.4, 0.6, 0.1));
            // Restores the first table, because the next factory queries the same network and
            // expects 0.378 again.
            setNoisyTable(y, x1, 1, 0, 0.2, 0.8);
        }
    }

    @Test
    public void noisyNetworkTakesEvidenceAtOneTime() throws Exception {
        Network series = LoopyBeliefInferenceTest.series();
        Node x1 = new Node("X1", new String[] {"F", "T"});
        Node y = new Node("Y", new String[] {"F", "T"});
        // Untimed X1 and noisy Y join the temporal series, unlinked to X.
        series.getNodes().add(x1);
        series.getNodes().add(y);
        LoopyBeliefInferenceTest.setTable(x1, 0.5, 0.5);
        y.getDistributionOptions().setNoisyType(NoisyType.NOISY_OR_MAX);
        series.getLinks().add(new Link(x1, y));
        setNoisyTable(y, x1, 1, 0, 0.2, 0.8);
        setNoisyTable(y, y, 0.9, 0.1);

        VariableEliminationInference inference = new VariableEliminationInference(series);
        Variable x = series.getNodes().get("X").getVariables().get(0);
        // X = High at time 2, so time 3 follows High's transition row (0.2, 0.8).
        inference.getEvidence().setState(x, 1, 2);
        Table next = new Table(new VariableContext(x, 3));
        inference.getQueryDistributions().add(next);
        inference.query(new VariableEliminationQueryOptions(), new VariableEliminationQueryOutput());
        assertValues(next, 1e-9, 0.2, 0.8);
    }

    private static void setNoisyTable(Node node, Node related, double... values) {
        // The key pairs 0 with the related node; passing the node itself, as the leak calls do,
        // selects its leak table.
        NodeDistributionKey key = new NodeDistributionKey(0, related);
        Table table = (Table) node.newDistribution(key);
        table.copyFrom(values);
        node.getDistributions().set(key, table);
    }

    /**
     * P(Y) of the network with Y's table written out: P(Y = F | x1, x2) = (1 − leak) · Π over the
     * parents that are T of (1 − p), summed over the uniform parents.
     */
    private static double[] writtenOut(double p1, double p2, double leak) {
        // Accumulates P(Y = F); each of the four parent pairs has weight 0.25 under the uniform
        // priors.
        double no = 0;
        for (int a = 0; a < 2; a++) {
            for (int b = 0; b < 2; b++) {
                // For example, a = b = 1 adds 0.25 × 0.9 × 0.2 × 0.4 = 0.018.
                no += 0.25 * (1 - leak) * (a == 1 ? 1 - p1 : 1) * (b == 1 ? 1 - p2 : 1);
            }
        }
        return new double[] {no, 1 - no};
    }

    @Test
    public void conflict() throws Exception {
        // Loopy belief is left out, since it refuses the conflict option.
        for (InferenceFactory factory : new InferenceFactory[] {new VariableEliminationInferenceFactory(), new RelevanceTreeInferenceFactory()}) {
            Inference inference = factory.createInferenceEngine(network);
            QueryOptions options = factory.createQueryOptions();
            options.setConflict(true);
            QueryOutput output = factory.createQueryOutput();

            inference.getEvidence().setState(rain.getStates().get("Yes"));
            inference.getEvidence().setState(wet.getStates().get("Dry"));
            inference.query(options, output);
            // log(P(Yes) · P(Dry) / P(Yes, Dry)), with P(Dry) = 0.8 × 0.9 + 0.2 × 0.2 = 0.76 and
            // P(Yes, Dry) = 0.2 × 0.2 = 0.04, giving log 3.8.
            assertEquals(Math.log(0.2 * 0.76 / 0.04), output.getConflict(), 1e-9);

            inference.getEvidence().setState(wet.getStates().get("Wet"));
            inference.query(options, output);
            // P(Wet) = 0.24 and P(Yes, Wet) = 0.16 give 0.2 × 0.24 / 0.16 = 0.3; the log is
            // negative because these findings go together.
            assertEquals(Math.log(0.3), output.getConflict(), 1e-9);

            inference.getEvidence().clear(rain);
            inference.query(options, output);
            // A single finding gives a ratio of 1 and a conflict of 0.
            assertEquals(0, output.getConflict(), 1e-9);
        }
    }

    @Test
    public void baseEvidenceComparison() throws Exception {
        for (InferenceFactory factory : new InferenceFactory[] {new VariableEliminationInferenceFactory(),
            new RelevanceTreeInferenceFactory(), new LoopyBeliefInferenceFactory()}) {
            Inference inference = factory.createInferenceEngine(network);
            inference.getEvidence().setState(wet.getStates().get("Wet"));
            // Two queries on the same variable, one with a distance measure and one without, show
            // that the comparison alone yields no distance.
            QueryDistribution compared = inference.getQueryDistributions().add(new Table(rain));
            compared.setComparison(QueryComparison.BASE_EVIDENCE);
            compared.setQueryDistance(QueryDistance.MAXIMUM_DIFFERENCE);
            QueryDistribution noDistance = inference.getQueryDistributions().add(new Table(rain));
            noDistance.setComparison(QueryComparison.BASE_EVIDENCE);

            inference.query(factory.createQueryOptions(), factory.createQueryOutput());
            // No base evidence is set yet, so even the comparing query has no distance.
            assertNull(compared.getDistance());

            // Empty base evidence gives Rain's prior (0.8, 0.2), whose largest difference from
            // (1/3, 2/3) is 0.8 − 1/3.
            inference.setBaseEvidence(new DefaultEvidence(network));
            inference.query(factory.createQueryOptions(), factory.createQueryOutput());
            assertEquals(0.8 - 1.0 / 3, compared.getDistance(), 1e-9);
            assertNull(noDistance.getDistance());
            // The query's own table still holds the result under the current evidence, not under
            // the base.
            assertValues((Table) compared.getDistribution(), 1e-9, 1.0 / 3, 2.0 / 3);
        }
    }

    /**
     * Cloudy -> Rain -> Wet (False, True): P(Cloudy) = 0.5, P(Rain | Cloudy) = 0.1, 0.8 and
     * P(Wet | Rain) = 0.2, 0.9, so P(Cloudy | Rain) = 8/9 and P(Cloudy | Wet) = 0.38 / 0.515.
     */
    private static Network cloudy() {
        Network network = new Network("Cloudy");
        Node cloudy = RelevanceTreeInferenceTest.node(network, "Cloudy");
        Node rain = RelevanceTreeInferenceTest.node(network, "Rain");
        Node wet = RelevanceTreeInferenceTest.node(network, "Wet");
        network.getLinks().add(new Link(cloudy, rain));
        network.getLinks().add(new Link(rain, wet));
        LoopyBeliefInferenceTest.setTable(cloudy, 0.5, 0.5);
        // Rows by Cloudy: (0.9, 0.1) when False and (0.2, 0.8) when True.
        LoopyBeliefInferenceTest.setTable(rain, 0.9, 0.1, 0.2, 0.8);
        LoopyBeliefInferenceTest.setTable(wet, 0.8, 0.2, 0.1, 0.9);
        return network;
    }

    /**
     * Makes the table over the contexts the engine's one query, compared with its value under base
     * evidence Rain = True.
     */
    private static QueryDistribution compare(Inference inference, VariableContext... cloudy) {
        Network network = inference.getNetwork();
        DefaultEvidence base = new DefaultEvidence(network);
        // Rain's state 1 is True.
        base.setState(network.getVariables().get("Rain").getStates().get(1));
        inference.setBaseEvidence(base);
        // A single table over all the given contexts; a tail context among them makes it
        // conditional.
        QueryDistribution compared = inference.getQueryDistributions().add(new Table(Arrays.asList(cloudy)));
        compared.setComparison(QueryComparison.BASE_EVIDENCE);
        compared.setQueryDistance(QueryDistance.MAXIMUM_DIFFERENCE);
        return compared;
    }

    /** The next query without base evidence, or without the comparison, leaves no distance. */
    @Test
    public void staleDistance() throws Exception {
        for (InferenceFactory factory : new InferenceFactory[] {new VariableEliminationInferenceFactory(), new RelevanceTreeInferenceFactory()}) {
            Network network = cloudy();
            Inference inference = factory.createInferenceEngine(network);
            // Wet = True is the current evidence, while the base result uses Rain = True alone.
            inference.getEvidence().setState(network.getVariables().get("Wet").getStates().get(1));
            QueryDistribution compared = compare(inference, new VariableContext(network.getVariables().get("Cloudy")));
            // Kept so each pass of the loop can restore it after the first change cleared it.
            Evidence base = inference.getBaseEvidence();
            for (Runnable change : new Runnable[] {() -> inference.setBaseEvidence(null), () -> compared.setComparison(QueryComparison.NONE)}) {
                // Set again on every pass, because the first change sets it to null.
                inference.setBaseEvidence(base);
                inference.query(factory.createQueryOptions(), factory.createQueryOutput());
                // 8/9 under the base against 0.38/0.515 under Wet = True; the Cloudy = False entry
                // differs by the same amount.
                assertEquals(8.0 / 9 - 0.38 / 0.515, compared.getDistance(), 1e-9);
                change.run();
                inference.query(factory.createQueryOptions(), factory.createQueryOutput());
                // The earlier query's distance is cleared, not left over.
                assertNull(compared.getDistance());
            }
        }
    }

    /**
     * P(Cloudy | Wet) is 8/9 in both columns under base evidence Rain = True, and P(Cloudy = True
     * | Wet = False) is 0.12 / 0.485 without evidence: the distance is the larger difference.
     */
    @Test
    public void comparedTailQuery() throws Exception {
        for (InferenceFactory factory : new InferenceFactory[] {new VariableEliminationInferenceFactory(), new RelevanceTreeInferenceFactory()}) {
            Network network = cloudy();
            Inference inference = factory.createInferenceEngine(network);
            QueryDistribution compared = compare(inference, new VariableContext(network.getVariables().get("Cloudy")),
                    new VariableContext(network.getVariables().get("Wet"), null, HeadTail.TAIL));
            inference.query(factory.createQueryOptions(), factory.createQueryOutput());
            // The Wet = False column differs by 8/9 − 0.12/0.485 ≈ 0.642, more than the Wet = True
            // column's 8/9 − 0.38/0.515 ≈ 0.151.
            assertEquals(8.0 / 9 - 0.12 / 0.485, compared.getDistance(), 1e-9);
        }
    }

}
