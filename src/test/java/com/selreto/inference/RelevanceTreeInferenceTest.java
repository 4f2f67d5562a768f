/*
 * Runs the same queries through the variable elimination and relevance tree engines and requires
 * both to give the same answers. assertAgree feeds each engine identical evidence and options and
 * compares table values, Gaussian means and variances, and log likelihoods. Small networks of
 * two-state nodes are built with node, setTable and setGaussian, and a few results are also
 * checked against hand-computed numbers. Further tests cover the failure paths: zero-probability
 * evidence, a do-intervention combined with log likelihood, and a network turned cyclic after the
 * engine was created, which the engine must notice.
 */
package com.selreto.inference;

import static com.selreto.inference.LoopyBeliefInferenceTest.garden;
import static com.selreto.inference.LoopyBeliefInferenceTest.setTable;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selreto.CLGaussian;
import com.selreto.Distribution;
import com.selreto.InvalidNetworkException;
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
import java.util.function.Consumer;
import org.junit.Test;

/**
 * Relevance tree answers against variable elimination's, on the same networks, evidence and
 * queries.
 */
public class RelevanceTreeInferenceTest {

    /**
     * Absolute tolerance for every double comparison in these tests.
     */
    private static final double DELTA = 1e-9;

    /**
     * States are False then True, so state index 1 means True wherever a test calls setState(x, 1)
     * or reads get(1).
     */
    static Node node(Network network, String name) {
        Node node = new Node(name, new String[] {"False", "True"});
        network.getNodes().add(node);
        return node;
    }

    /**
     * Gives a continuous node one row per state of its discrete parents: its mean and variance,
     * and the weight of its continuous parent when it has one.
     */
    static void setGaussian(Node node, double[] means, double[] variances, double weight) {
        // The cast assumes a continuous node; row r is the r-th state combination of the discrete
        // parents, and column 0 is the node's single continuous head.
        CLGaussian g = (CLGaussian) node.newDistribution();
        for (int r = 0; r < means.length; r++) {
            g.setMean(r, 0, means[r]);
            g.setVariance(r, 0, variances[r]);
            // Only a node with a continuous parent has a tail to weight, so for a root or
            // discrete-parent node the weight argument is ignored, as with Y in continuous().
            if (g.getSortedContinuousTail().size() > 0) {
                g.setWeight(r, 0, 0, weight);
            }
        }
        node.setDistribution(g);
    }

    private static Variable variable(Network network, String name) {
        // Each node built here has a single variable, so the first one is the node's variable.
        return network.getNodes().get(name).getVariables().get(0);
    }

    /**
     * A -> B, A -> C, B -> D, C -> D.
     */
    static Network loop() {
        // The two paths from A to D form an undirected cycle, so this network is not a polytree.
        Network network = new Network("Loop");
        Node a = node(network, "A");
        Node b = node(network, "B");
        Node c = node(network, "C");
        Node d = node(network, "D");
        network.getLinks().add(new Link(a, b));
        network.getLinks().add(new Link(a, c));
        network.getLinks().add(new Link(b, d));
        network.getLinks().add(new Link(c, d));
        // Each table lists two probabilities, False then True, for each combination of parent
        // states: two values for A, four for B and C, eight for D.
        setTable(a, 0.3, 0.7);
        setTable(b, 0.6, 0.4, 0.25, 0.75);
        setTable(c, 0.9, 0.1, 0.35, 0.65);
        setTable(d, 0.99, 0.01, 0.4, 0.6, 0.3, 0.7, 0.05, 0.95);
        return network;
    }

    /**
     * A -> B -> C.
     */
    private static Network chain() {
        Network network = new Network("Chain");
        Node a = node(network, "A");
        Node b = node(network, "B");
        Node c = node(network, "C");
        network.getLinks().add(new Link(a, b));
        network.getLinks().add(new Link(b, c));
        // P(B = True) = 0.4 * 0.3 + 0.6 * 0.8 = 0.6.
        setTable(a, 0.4, 0.6);
        setTable(b, 0.7, 0.3, 0.2, 0.8);
        setTable(c, 0.9, 0.1, 0.45, 0.55);
        return network;
    }

    private static List<VariableContext> contexts(Variable... variables) {
        // One context per variable, in argument order; the order fixes the layout of the query
        // table.
        List<VariableContext> contexts = new ArrayList<>();
        for (Variable variable : variables) {
            contexts.add(new VariableContext(variable));
        }
        return contexts;
    }

    /**
     * Runs the same query through both engines and checks that every answer agrees: each query
     * distribution's values (and, for Gaussians, means and variances), the log likelihood of the
     * output and, when the options ask for it, of each distribution. Returns the relevance tree's distributions.
     */
    private static List<Distribution> assertAgree(Network network, Consumer<Evidence> evidence,
            Consumer<QueryOptions> options, List<List<VariableContext>> queries) throws Exception {
        // Index 0 of each list holds variable elimination's results, the expected ones, and index
        // 1 the relevance tree's.
        List<List<Distribution>> answers = new ArrayList<>();
        List<QueryOutput> outputs = new ArrayList<>();
        List<List<QueryDistribution>> queryDistributions = new ArrayList<>();
        for (InferenceFactory factory : new InferenceFactory[] {new VariableEliminationInferenceFactory(),
                new RelevanceTreeInferenceFactory()}) {
            // Each engine gets its own evidence object filled by the same consumer, so both see
            // identical evidence.
            Inference inference = factory.createInferenceEngine(network);
            evidence.accept(inference.getEvidence());
            QueryOptions queryOptions = factory.createQueryOptions();
            options.accept(queryOptions);
            List<Distribution> distributions = new ArrayList<>();
            List<QueryDistribution> added = new ArrayList<>();
            for (List<VariableContext> query : queries) {
                // A query holding any continuous variable needs a CLGaussian; a purely discrete
                // one gets a Table.
                boolean continuous = false;
                for (VariableContext context : query) {
                    continuous |= context.getVariable().getValueType() == VariableValueType.CONTINUOUS;
                }
                Distribution distribution = continuous ? new CLGaussian(query) : new Table(query);
                distributions.add(distribution);
                QueryDistribution queryDistribution = inference.getQueryDistributions().add(distribution);
                // Per-distribution log likelihood is requested exactly when the options consumer
                // turned it on, so the check at the end only runs then.
                queryDistribution.setQueryLogLikelihood(queryOptions.getLogLikelihood());
                added.add(queryDistribution);
            }
            QueryOutput output = factory.createQueryOutput();
            inference.query(queryOptions, output);
            answers.add(distributions);
            outputs.add(output);
            queryDistributions.add(added);
        }
        // Requires the factory to return exactly RelevanceTreeInference, not a subclass or a
        // different engine.
        assertEquals(RelevanceTreeInference.class, new RelevanceTreeInferenceFactory()
                .createInferenceEngine(network).getClass());
        for (int i = 0; i < queries.size(); i++) {
            Distribution expected = answers.get(0).get(i);
            Distribution actual = answers.get(1).get(i);
            // Values are compared by position, which works because both tables were built from the
            // same context list.
            for (int j = 0; j < expected.getTable().size(); j++) {
                assertEquals("query " + i + " value " + j, expected.getTable().get(j), actual.getTable().get(j), DELTA);
            }
            if (expected instanceof CLGaussian) {
                CLGaussian g = (CLGaussian) expected;
                CLGaussian h = (CLGaussian) actual;
                // Each discrete row r is checked for every continuous head k.
                for (int r = 0; r < g.getTable().size(); r++) {
                    for (int k = 0; k < g.getSortedContinuousHead().size(); k++) {
                        assertEquals(g.getMean(r, k), h.getMean(r, k), DELTA);
                        assertEquals(g.getVariance(r, k), h.getVariance(r, k), DELTA);
                    }
                }
            }
            if (queryDistributions.get(0).get(i).getQueryLogLikelihood()) {
                assertEquals(queryDistributions.get(0).get(i).getLogLikelihood(),
                        queryDistributions.get(1).get(i).getLogLikelihood(), DELTA);
            }
        }
        // A null log likelihood from variable elimination means none was requested, and then the
        // outputs are not compared.
        if (outputs.get(0).getLogLikelihood() != null) {
            assertEquals(outputs.get(0).getLogLikelihood(), outputs.get(1).getLogLikelihood(), DELTA);
        }
        // Returns the relevance tree's answers so tests can also check absolute values.
        return answers.get(1);
    }

    @Test
    public void marginalJointAndEvidence() throws Exception {
        Network network = garden();
        Variable rain = variable(network, "Rain");
        Variable wet = variable(network, "WetGrass");
        // No evidence; one marginal and one joint.
        List<Distribution> answers = assertAgree(network, e -> { }, o -> { },
                List.of(contexts(wet), contexts(rain, wet)));
        assertEquals(0.24, answers.get(0).getTable().get(1), DELTA);

        // Hard evidence WetGrass = True with log likelihood; Rain's posterior, WetGrass's own
        // marginal and their joint must all agree.
        answers = assertAgree(network, e -> e.setState(wet, 1), o -> o.setLogLikelihood(true),
                List.of(contexts(rain), contexts(wet), contexts(rain, wet)));
        assertEquals(2.0 / 3, answers.get(0).getTable().get(1), DELTA);
    }

    @Test
    public void mostProbableExplanation() throws Exception {
        Network network = garden();
        Variable wet = variable(network, "WetGrass");
        // MAX propagation runs the query as a most probable explanation search under WetGrass =
        // True.
        List<Distribution> answers = assertAgree(network, e -> e.setState(wet, 1), o -> {
            o.setPropagation(PropagationMethod.MAX);
            o.setLogLikelihood(true);
        }, List.of(contexts(variable(network, "Rain"))));
        assertEquals(0.5, answers.get(0).getTable().get(0), DELTA);
    }

    @Test
    public void retractedSoftAndDoEvidence() throws Exception {
        Network network = garden();
        Variable rain = variable(network, "Rain");
        Variable wet = variable(network, "WetGrass");
        // Rain gets soft evidence with weights 0.25 and 1.0 while WetGrass is observed True; both
        // evidence variables are queried in the retract mode.
        assertAgree(network, e -> {
            e.setStates(rain, new double[] {0.25, 1.0});
            e.setState(wet, 1);
        }, o -> o.setQueryEvidenceMode(QueryEvidenceMode.RETRACT_QUERY_EVIDENCE),
                List.of(contexts(wet), contexts(rain)));
        // Soft evidence alone, with log likelihood.
        assertAgree(network, e -> e.setStates(wet, new double[] {0.5, 1.0}), o -> o.setLogLikelihood(true),
                List.of(contexts(rain)));
        // A DO intervention on WetGrass, without log likelihood, must agree across engines.
        List<Distribution> answers = assertAgree(network, e -> e.set(wet, 1.0, null, InterventionType.DO),
                o -> { }, List.of(contexts(rain)));
        assertEquals(0.2, answers.get(0).getTable().get(1), DELTA);
        // The same DO evidence with log likelihood requested makes the relevance tree throw
        // UnsupportedOperationException; fail() is reached only if nothing is thrown.
        Inference inference = new RelevanceTreeInference(network);
        inference.getEvidence().set(wet, 1.0, null, InterventionType.DO);
        inference.getQueryDistributions().add(new Table(rain));
        QueryOptions options = new RelevanceTreeQueryOptions();
        options.setLogLikelihood(true);
        try {
            inference.query(options, new VariableEliminationQueryOutput());
            fail();
        } catch (UnsupportedOperationException expected) {
        }
    }

    @Test
    public void continuous() throws Exception {
        Network network = new Network("Mixture");
        Node d = node(network, "D");
        // Y and Z are continuous: Y's mean depends on D, and Z has Y as a linear parent with
        // weight 0.5.
        Node y = new Node("Y", VariableValueType.CONTINUOUS);
        Node z = new Node("Z", VariableValueType.CONTINUOUS);
        network.getNodes().add(y);
        network.getNodes().add(z);
        network.getLinks().add(new Link(d, y));
        network.getLinks().add(new Link(y, z));
        setTable(d, 0.5, 0.5);
        setGaussian(y, new double[] {0, 2}, new double[] {1, 1}, 0);
        setGaussian(z, new double[] {1}, new double[] {2}, 0.5);
        Variable dv = d.getVariables().get(0);
        Variable yv = y.getVariables().get(0);
        Variable zv = z.getVariables().get(0);

        // With P(D) = 0.5 each and Y's means 0 and 2, Y's marginal mean is 0.5 * 0 + 0.5 * 2 = 1,
        // which the next line checks.
        List<Distribution> answers = assertAgree(network, e -> { }, o -> { }, List.of(contexts(yv)));
        assertEquals(1, ((CLGaussian) answers.get(0)).getMean(0, 0), DELTA);
        // Evidence is placed in turn on the middle node Y, on the discrete root D and on the leaf
        // Z, with mixed discrete and continuous queries.
        assertAgree(network, e -> e.set(yv, 1.5), o -> o.setLogLikelihood(true),
                List.of(contexts(dv), contexts(dv, yv), contexts(zv)));
        assertAgree(network, e -> e.setState(dv, 1), o -> o.setLogLikelihood(true),
                List.of(contexts(dv, yv), contexts(yv, zv)));
        assertAgree(network, e -> e.set(zv, -0.5), o -> o.setLogLikelihood(true),
                List.of(contexts(dv), contexts(dv, yv)));
    }

    /**
     * Continuous A -> B -> C, A -> D, C -> D, B -> E, C -> E, each the sum of its parents plus
     * N(0, 1): var D = 7, var E = 10 and cov(D, E) = 7, so E | D=2 ~ N(2, 3) and D | E=2 ~
     * N(1.4, 2.1). Eliminating leaves Gaussians each conditioned on a head of the other, such as
     * f(B, D | C) beside f(C | B).
     */
    @Test
    public void continuousMutuallyConditionedProducts() throws Exception {
        // Each pair indexes the letters of "ABCDE" as parent then child, so {0, 1} is A -> B.
        Network network = VariableEliminationInferenceTest.continuousSums("ABCDE",
                new int[][] {{0, 1}, {1, 2}, {0, 3}, {2, 3}, {1, 4}, {2, 4}});
        Variable dv = variable(network, "D");
        Variable ev = variable(network, "E");
        // Evidence D = 2 and the single query on E; get(0) takes the relevance tree's answer.
        CLGaussian e = (CLGaussian) assertAgree(network, x -> x.set(dv, 2.0), o -> { }, List.of(contexts(ev))).get(0);
        assertEquals(2, e.getMean(0, 0), DELTA);
        assertEquals(3, e.getVariance(0, 0), DELTA);
        CLGaussian d = (CLGaussian) assertAgree(network, x -> x.set(ev, 2.0), o -> { }, List.of(contexts(dv))).get(0);
        assertEquals(1.4, d.getMean(0, 0), DELTA);
        assertEquals(2.1, d.getVariance(0, 0), DELTA);
    }

    @Test
    public void temporal() throws Exception {
        Network network = LoopyBeliefInferenceTest.series();
        Variable xv = variable(network, "X");
        // X at times 1 and 2, used as one joint query beside the single-slice one.
        List<VariableContext> twoSlices = List.of(new VariableContext(xv, 1), new VariableContext(xv, 2));
        // Evidence is put on X through the three-argument setState, with different arguments each
        // call, so it lands at two points of the series.
        List<Distribution> answers = assertAgree(network, e -> {
            e.setState(xv, 0, 0);
            e.setState(xv, 1, 3);
        }, o -> o.setLogLikelihood(true), List.of(List.of(new VariableContext(xv, 2)), twoSlices));
        // Beyond agreement, only positivity of state 1 at time 2 is checked.
        assertTrue(answers.get(0).getTable().get(1) > 0);
    }

    @Test
    public void zeroProbabilityEvidence() throws Exception {
        Network network = garden();
        // Every row now gives WetGrass = True probability 0, so the evidence below is impossible.
        setTable(network.getNodes().get("WetGrass"), 1, 0, 1, 0);
        Variable wet = variable(network, "WetGrass");
        try {
            // Variable elimination runs first in assertAgree, so this exception may come from it
            // alone; the relevance tree is then queried directly.
            assertAgree(network, e -> e.setState(wet, 1), o -> { }, List.of(contexts(variable(network, "Rain"))));
            fail();
        } catch (InconsistentEvidenceException expected) {
        }
        // With no query distributions and log likelihood requested, the relevance tree reports a
        // log likelihood of negative infinity instead of throwing.
        Inference inference = new RelevanceTreeInference(network);
        inference.getEvidence().setState(wet, 1);
        QueryOptions options = new RelevanceTreeQueryOptions();
        options.setLogLikelihood(true);
        QueryOutput output = new VariableEliminationQueryOutput();
        inference.query(options, output);
        // Delta 0 makes this an exact comparison against negative infinity.
        assertEquals(Double.NEGATIVE_INFINITY, output.getLogLikelihood(), 0);
    }

    /**
     * Rain and Sprinkler -> Wet, Rain -> Dog, with P(Rain = True) = 0: Wet = True with Sprinkler =
     * False implies Rain = True, which Rain's own table rules out.
     */
    @Test
    public void impliedStateRuledOutByItsOwnTable() throws Exception {
        Network network = new Network("Yard");
        Node rain = node(network, "Rain");
        Node sprinkler = node(network, "Sprinkler");
        Node wet = node(network, "Wet");
        Node dog = node(network, "Dog");
        network.getLinks().add(new Link(rain, wet));
        network.getLinks().add(new Link(sprinkler, wet));
        network.getLinks().add(new Link(rain, dog));
        setTable(rain, 1, 0);
        setTable(sprinkler, 0.6, 0.4);
        setTable(wet, 1, 0, 0.2, 0.8, 0.1, 0.9, 0.01, 0.99);
        setTable(dog, 0.9, 0.1, 0.3, 0.7);
        // Each engine is tried with a fresh instance and the same evidence, once querying Rain
        // itself and once querying Dog, a child of Rain away from the evidence; both queries must
        // throw.
        for (InferenceFactory factory : new InferenceFactory[] {new VariableEliminationInferenceFactory(),
                new RelevanceTreeInferenceFactory()}) {
            for (Node queried : new Node[] {rain, dog}) {
                Inference inference = factory.createInferenceEngine(network);
                inference.getEvidence().setState(sprinkler.getVariables().get(0), 0);
                inference.getEvidence().setState(wet.getVariables().get(0), 1);
                inference.getQueryDistributions().add(new Table(queried.getVariables().get(0)));
                try {
                    inference.query(factory.createQueryOptions(), factory.createQueryOutput());
                    // The message names the engine and the queried node when a query wrongly
                    // succeeds.
                    fail(factory.getClass().getSimpleName() + " " + queried.getName());
                } catch (InconsistentEvidenceException expected) {
                }
            }
        }
    }

    @Test
    public void loopNetwork() throws Exception {
        Network network = loop();
        Variable a = variable(network, "A");
        Variable d = variable(network, "D");
        // D's marginal must sum over both paths from A.
        assertAgree(network, e -> { }, o -> { }, List.of(contexts(d)));
        // Hard evidence D = True; A's posterior must account for both paths.
        assertAgree(network, e -> e.setState(d, 1), o -> o.setLogLikelihood(true), List.of(contexts(a)));
    }

    /**
     * The marginals sit in the tree's cliques; the joint of A and C spans two cliques and is
     * answered by variable elimination.
     */
    @Test
    public void severalQueriesInOneCall() throws Exception {
        Network network = chain();
        Variable a = variable(network, "A");
        Variable b = variable(network, "B");
        Variable c = variable(network, "C");
        // Soft evidence on B with weights 0.3 and 0.9 affects all four queries at once.
        assertAgree(network, e -> e.setStates(b, new double[] {0.3, 0.9}), o -> o.setLogLikelihood(true),
                List.of(contexts(a), contexts(c), contexts(a, b), contexts(a, c)));
    }

    /**
     * Evidence in two unconnected parts: with a query the tree holds both (two roots); with only
     * a query on an observed variable no tree is built and the log likelihood is computed apart.
     */
    @Test
    public void logLikelihoodWithAndWithoutTree() throws Exception {
        Network network = chain();
        Node e = node(network, "E");
        Node f = node(network, "F");
        network.getLinks().add(new Link(e, f));
        setTable(e, 0.1, 0.9);
        setTable(f, 0.5, 0.5, 0.15, 0.85);
        Variable a = variable(network, "A");
        Variable c = variable(network, "C");
        Variable fv = f.getVariables().get(0);
        Consumer<Evidence> evidence = ev -> {
            ev.setState(c, 1);
            ev.setState(fv, 0);
        };
        // P(C = True) = 0.4 * (0.07 + 0.165) + 0.6 * (0.02 + 0.44) = 0.37 and P(F = False) = 0.05
        // + 0.135 = 0.185; since the two parts are unconnected, the likelihood is their product,
        // 0.06845.
        double expected = Math.log((0.4 * (0.7 * 0.1 + 0.3 * 0.55) + 0.6 * (0.2 * 0.1 + 0.8 * 0.55))
                * (0.1 * 0.5 + 0.9 * 0.15));
        // Querying A needs a tree; querying only the observed C takes the path that builds none.
        for (List<VariableContext> query : List.of(contexts(a), contexts(c))) {
            Inference inference = new RelevanceTreeInference(network);
            evidence.accept(inference.getEvidence());
            inference.getQueryDistributions().add(new Table(query));
            QueryOptions options = new RelevanceTreeQueryOptions();
            options.setLogLikelihood(true);
            // A variable elimination output object serves for the relevance tree's result as well.
            QueryOutput output = new VariableEliminationQueryOutput();
            inference.query(options, output);
            assertEquals(expected, output.getLogLikelihood(), DELTA);
            assertAgree(network, evidence, o -> o.setLogLikelihood(true), List.of(query));
        }
    }

    @Test
    public void followsNetworkChanges() throws Exception {
        Network network = chain();
        // One engine is reused across the network edits below, so each query must pick up the
        // current links and tables.
        Inference inference = new RelevanceTreeInferenceFactory().createInferenceEngine(network);
        QueryOptions options = new RelevanceTreeQueryOptions();
        QueryOutput output = new VariableEliminationQueryOutput();
        Table c = new Table(variable(network, "C"));
        inference.getQueryDistributions().add(c);
        // The C table object is filled in place by each query, so c reads the latest answer.
        inference.query(options, output);

        Node a = network.getNodes().get("A");
        Node cNode = network.getNodes().get("C");
        // C now has parents A and B; its new table makes C True exactly when A is True, so P(C =
        // True) = P(A = True) = 0.6.
        network.getLinks().add(new Link(a, cNode));
        setTable(cNode, 1, 0, 1, 0, 0, 1, 0, 1);
        inference.query(options, output);
        assertEquals(0.6, c.get(1), DELTA);

        // With P(A = True) = 0.1, C now follows at 0.1.
        setTable(a, 0.9, 0.1);
        inference.query(options, output);
        assertEquals(0.1, c.get(1), DELTA);

        // C -> A together with A -> C forms a cycle, which the next query must reject.
        network.getLinks().add(new Link(cNode, a));
        try {
            inference.query(options, output);
            fail();
        } catch (InvalidNetworkException expected) {
        }
    }
}
