/*
 * Tests the loopy belief propagation engine on small networks built here: a two-node garden tree,
 * a one-node temporal series, a four-node loop and a discrete-continuous mixture. Results are
 * checked against posteriors worked by hand or against the variable elimination engine. A test
 * fills the engine's evidence and query tables, runs query with the shared options and output, and
 * then reads the tables back. The output's index gives the number of message passes. Other tests
 * check what the engine refuses, that it throws ConvergenceException at its pass limit, and that
 * it takes in nodes added to the network after a query.
 */
package com.selreto.inference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selreto.CLGaussian;
import com.selreto.Link;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.Table;
import com.selreto.TemporalType;
import com.selreto.Variable;
import com.selreto.VariableContext;
import com.selreto.VariableValueType;
import java.util.List;
import org.junit.Before;
import org.junit.Test;

/**
 * The static builders and checks here, garden, series, setTable and assertValues, are reused by
 * the other test classes in this package.
 */
public class LoopyBeliefInferenceTest {

    /**
     * setUp rebuilds it before each test, so a test may add nodes and links to it without
     * affecting other tests.
     */
    private Network network;
    /**
     * Rain's and WetGrass's first variables, looked up by node name in the garden network.
     */
    private Variable rain;
    private Variable wet;
    private LoopyBeliefInference inference;
    /**
     * Shared by every query in a test, so a tolerance or terminal time set on it holds for the
     * later queries of that test.
     */
    private LoopyBeliefQueryOptions options;
    /**
     * Reused across queries; getIndex gives the pass count of the latest query, and
     * convergenceFailure reads it even after the query throws.
     */
    private LoopyBeliefQueryOutput output;

    /**
     * Rain (No, Yes) = (0.8, 0.2) -> WetGrass (Dry, Wet), P(Wet | No) = 0.1, P(Wet | Yes) = 0.8.
     */
    @Before
    public void setUp() {
        network = garden();
        rain = network.getNodes().get("Rain").getVariables().get(0);
        wet = network.getNodes().get("WetGrass").getVariables().get(0);
        // The engine is bound to this network instance, which followsStructureChanges later edits
        // in place.
        inference = new LoopyBeliefInference(network);
        options = new LoopyBeliefQueryOptions();
        output = new LoopyBeliefQueryOutput();
    }

    /**
     * Builds the garden network described above setUp, and QueryHelpersTest and QueryFunctionTest
     * use it too.
     */
    static Network garden() {
        Network network = new Network("Garden");
        Node rainNode = new Node("Rain", new String[] {"No", "Yes"});
        Node wetNode = new Node("WetGrass", new String[] {"Dry", "Wet"});
        network.getNodes().add(rainNode);
        network.getNodes().add(wetNode);
        network.getLinks().add(new Link(rainNode, wetNode));
        setTable(rainNode, 0.8, 0.2);
        // Four values, one (Dry, Wet) row per Rain state: (0.9, 0.1) given No and (0.2, 0.8) given
        // Yes.
        setTable(wetNode, 0.9, 0.1, 0.2, 0.8);
        return network;
    }

    /**
     * X (Low, High) over time: (0.5, 0.5) at 0, then P(Low | Low) = 0.9, P(Low | High) = 0.2.
     */
    static Network series() {
        Network series = new Network("Series");
        Node x = new Node("X", new String[] {"Low", "High"});
        x.setTemporalType(TemporalType.TEMPORAL);
        series.getNodes().add(x);
        // A lag-1 link from X to itself; X then carries a second distribution, at key 1, for the
        // transition.
        series.getLinks().add(new Link(x, x, 1));
        setTable(x, 0.5, 0.5);
        // Distribution 0, set by setTable, is the prior at time 0, and distribution 1 is the step
        // from the previous slice: (0.9, 0.1) after Low, (0.2, 0.8) after High.
        Table transition = (Table) x.newDistribution(1);
        transition.copyFrom(new double[] {0.9, 0.1, 0.2, 0.8});
        x.getDistributions().set(1, transition);
        return series;
    }

    /**
     * D (A, B) = (0.5, 0.5) -> Y continuous, Y | A ~ N(0, 1), Y | B ~ N(2, 1).
     */
    static Network mixture() {
        Network mixture = new Network("Mixture");
        Node d = new Node("D", new String[] {"A", "B"});
        Node y = new Node("Y", VariableValueType.CONTINUOUS);
        mixture.getNodes().add(d);
        mixture.getNodes().add(y);
        mixture.getLinks().add(new Link(d, y));
        setTable(d, 0.5, 0.5);
        CLGaussian gaussian = (CLGaussian) y.newDistribution();
        // The first argument picks D's state, 0 for A and 1 for B, which matches the means 0 and 2
        // given above.
        gaussian.setMean(0, 0, 0);
        gaussian.setVariance(0, 0, 1);
        gaussian.setMean(1, 0, 2);
        gaussian.setVariance(1, 0, 1);
        y.setDistribution(gaussian);
        return mixture;
    }

    /**
     * A -> B, A -> C, B -> D, C -> D; with tight copies and D the exclusive or of B and C, evidence
     * D = T makes the messages oscillate.
     */
    static Network loop(boolean oscillating) {
        Network loop = new Network("Loop");
        Node a = new Node("A", new String[] {"F", "T"});
        Node b = new Node("B", new String[] {"F", "T"});
        Node c = new Node("C", new String[] {"F", "T"});
        Node d = new Node("D", new String[] {"F", "T"});
        for (Node node : new Node[] {a, b, c, d}) {
            loop.getNodes().add(node);
        }
        loop.getLinks().add(new Link(a, b));
        loop.getLinks().add(new Link(a, c));
        loop.getLinks().add(new Link(b, d));
        loop.getLinks().add(new Link(c, d));
        // B and C copy A with probability 0.999, and D's table puts all its mass on T exactly when
        // B and C differ. D = T therefore calls for B ≠ C while A pulls them to agree.
        if (oscillating) {
            setTable(a, 0.9, 0.1);
            setTable(b, 0.999, 0.001, 0.001, 0.999);
            setTable(c, 0.999, 0.001, 0.001, 0.999);
            setTable(d, 1, 0, 0, 1, 0, 1, 1, 0);
        } else {
            setTable(a, 0.6, 0.4);
            setTable(b, 0.7, 0.3, 0.2, 0.8);
            setTable(c, 0.9, 0.1, 0.4, 0.6);
            setTable(d, 0.95, 0.05, 0.4, 0.6, 0.3, 0.7, 0.1, 0.9);
        }
        return loop;
    }

    static void setTable(Node node, double... values) {
        Table table = (Table) node.newDistribution();
        // Values follow the table's own variable order, which the tests spell out where it
        // matters, as for End below.
        table.copyFrom(values);
        node.setDistribution(table);
    }

    static void assertValues(Table table, double delta, double... expected) {
        // Checking the size first makes a table over the wrong variables fail on its length rather
        // than on some entry.
        assertEquals(expected.length, table.size());
        for (int i = 0; i < expected.length; i++) {
            assertEquals("value " + i, expected[i], table.get(i), delta);
        }
    }

    /**
     * The same query on the variable elimination engine, the reference.
     */
    static Table exact(Network network, Evidence evidence, VariableContext... contexts) throws InconsistentEvidenceException {
        // A fresh variable elimination engine over the same network serves as the exact answer.
        VariableEliminationInference reference = new VariableEliminationInference(network);
        // Copies the findings into the reference engine's own evidence object, so the engine under
        // test keeps its evidence untouched.
        reference.getEvidence().copy(evidence);
        // A single table over all the given contexts, so passing two contexts gives their joint.
        Table table = new Table(List.of(contexts));
        reference.getQueryDistributions().add(table);
        reference.query(new VariableEliminationQueryOptions(), new VariableEliminationQueryOutput());
        return table;
    }

    private static void assertRefused(Inference engine, QueryOptions options, QueryOutput output) throws Exception {
        try {
            // fail throws AssertionError, which the catch below does not take, so a query that
            // returns normally fails the test; any other exception also propagates.
            engine.query(options, output);
            fail();
        } catch (UnsupportedOperationException expected) {
        }
    }

    @Test
    public void evidenceOnATreeIsExact() throws Exception {
        // With Wet observed, P(No, Wet) = 0.8 × 0.1 = 0.08 and P(Yes, Wet) = 0.2 × 0.8 = 0.16,
        // which normalize to 1/3 and 2/3.
        inference.getEvidence().setState(wet.getStates().get("Wet"));
        Table rainTable = new Table(rain);
        inference.getQueryDistributions().add(rainTable);
        inference.query(options, output);
        assertValues(rainTable, 1e-9, 1.0 / 3, 2.0 / 3);
        // the message from WetGrass changes once, then the second pass finds nothing changed
        assertEquals(2, output.getIndex());

        // options of another engine take the default tolerance
        inference.query(new VariableEliminationQueryOptions(), output);
        assertValues(rainTable, 1e-9, 1.0 / 3, 2.0 / 3);
    }

    @Test
    public void softEvidenceAndInterventionOnATree() throws Exception {
        Table rainTable = new Table(rain);
        inference.getQueryDistributions().add(rainTable);
        // Soft evidence weights Dry by 0.5 and Wet by 1: No gives 0.8 × (0.9 × 0.5 + 0.1) = 0.44
        // and Yes gives 0.2 × (0.2 × 0.5 + 0.8) = 0.18, out of a total of 0.62.
        inference.getEvidence().setStates(wet, new double[] {0.5, 1.0});
        inference.query(options, output);
        assertValues(rainTable, 1e-9, 0.44 / 0.62, 0.18 / 0.62);

        // setting WetGrass tells nothing about Rain
        inference.getEvidence().set(wet, 1.0, null, InterventionType.DO);
        inference.query(options, output);
        // These are Rain's prior values, so nothing of the earlier soft finding on WetGrass is
        // left in the answer.
        assertValues(rainTable, 1e-9, 0.8, 0.2);
    }

    @Test
    public void loopIsCloseToExact() throws Exception {
        Network loop = loop(false);
        Variable a = loop.getNodes().get("A").getVariables().get(0);
        LoopyBeliefInference engine = new LoopyBeliefInference(loop);
        // Finding D = T, state index 1; the loop A-B-D-C-A is what makes the propagation
        // approximate.
        engine.getEvidence().setState(loop.getNodes().get("D").getVariables().get(0), 1);
        Table aTable = new Table(a);
        engine.getQueryDistributions().add(aTable);
        engine.query(options, output);
        // Pass count at the default tolerance, kept to compare with the looser run below.
        int passes = output.getIndex();

        // loopy belief misses the loop's correlation by about 0.02 here (0.607 against 0.628)
        Table reference = exact(loop, engine.getEvidence(), new VariableContext(a));
        assertValues(aTable, 0.03, reference.get(0), reference.get(1));

        // A looser tolerance must end the passes sooner; the answer itself is not checked again.
        options.setTolerance(0.1);
        engine.query(options, output);
        assertTrue(output.getIndex() < passes);
    }

    @Test
    public void temporalChain() throws Exception {
        Network series = series();
        Variable x = series.getNodes().get("X").getVariables().get(0);
        LoopyBeliefInference engine = new LoopyBeliefInference(series);
        // X = Low at time 0, so time 2 follows the transition twice: 0.9 × 0.9 + 0.1 × 0.2 = 0.83
        // for Low.
        engine.getEvidence().setState(x, 0, 0);
        Table table = new Table(new VariableContext(x, 2));
        engine.getQueryDistributions().add(table);
        engine.query(options, output);
        assertValues(table, 1e-9, 0.83, 0.17);
    }

    @Test
    public void terminalNodeAtTheTerminalTime() throws Exception {
        Network series = series();
        Node x = series.getNodes().get("X");
        Node end = new Node("End", new String[] {"No", "Yes"});
        // End is untimed and TERMINAL, with X as its parent, so the slice of X it reads depends on
        // the terminal time.
        end.setTemporalType(TemporalType.TERMINAL);
        series.getNodes().add(end);
        series.getLinks().add(new Link(x, end));
        // End (untimed) comes before X (timed) in the table: P(No | Low) = 0.7, P(No | High) = 0.1
        setTable(end, 0.7, 0.1, 0.3, 0.9);
        Variable xVariable = x.getVariables().get(0);
        Variable endVariable = end.getVariables().get(0);

        // evidence after the terminal time: the last slice is not the one End reads (slice 0
        // when no terminal time is set)
        for (Integer terminalTime : new Integer[] {1, null}) {
            LoopyBeliefInference engine = new LoopyBeliefInference(series);
            // X = High at time 2, later than both terminal times tried.
            engine.getEvidence().setState(xVariable, 1, 2);
            Table endTable = new Table(endVariable);
            Table table = new Table(new VariableContext(xVariable, 1));
            engine.getQueryDistributions().add(endTable);
            engine.getQueryDistributions().add(table);
            options.setTerminalTime(terminalTime);
            engine.query(options, output);

            // Built by hand rather than through exact, because the reference also needs the
            // terminal time in its options.
            VariableEliminationInference reference = new VariableEliminationInference(series);
            reference.getEvidence().copy(engine.getEvidence());
            Table endReference = new Table(endVariable);
            Table referenceTable = new Table(new VariableContext(xVariable, 1));
            reference.getQueryDistributions().add(endReference);
            reference.getQueryDistributions().add(referenceTable);
            VariableEliminationQueryOptions referenceOptions = new VariableEliminationQueryOptions();
            referenceOptions.setTerminalTime(terminalTime);
            reference.query(referenceOptions, new VariableEliminationQueryOutput());
            assertValues(endTable, 1e-9, endReference.get(0), endReference.get(1));
            assertValues(table, 1e-9, referenceTable.get(0), referenceTable.get(1));
        }
    }

    @Test
    public void jointOverANodeAndItsParent() throws Exception {
        // A joint over a node and its parent with no evidence; both tables list Rain and then
        // WetGrass, so their entries compare index by index.
        Table joint = new Table(new Variable[] {rain, wet});
        inference.getQueryDistributions().add(joint);
        inference.query(options, output);
        Table reference = exact(network, inference.getEvidence(), new VariableContext(rain), new VariableContext(wet));
        assertValues(joint, 1e-9, reference.get(0), reference.get(1), reference.get(2), reference.get(3));
    }

    @Test
    public void retractedQueryEvidence() throws Exception {
        // Built through the factory, so the engine and its options are typed as the general
        // interfaces.
        LoopyBeliefInferenceFactory factory = new LoopyBeliefInferenceFactory();
        Inference engine = factory.createInferenceEngine(network);
        QueryOptions queryOptions = factory.createQueryOptions();
        engine.getEvidence().setState(rain.getStates().get("Yes"));
        engine.getEvidence().setState(wet.getStates().get("Wet"));
        // Rain's own finding is left out of Rain's query, so the answer is P(Rain | Wet) = 1/3,
        // 2/3 rather than certainty on Yes.
        queryOptions.setQueryEvidenceMode(QueryEvidenceMode.RETRACT_QUERY_EVIDENCE);
        Table rainTable = new Table(rain);
        engine.getQueryDistributions().add(rainTable);
        engine.query(queryOptions, factory.createQueryOutput());
        assertValues(rainTable, 1e-9, 1.0 / 3, 2.0 / 3);
        // The retraction holds only for the query: Rain's finding is still state 1, Yes,
        // afterwards.
        assertEquals(1, (int) engine.getEvidence().getState(rain));
    }

    @Test
    public void refusesWhatItCannotAnswer() throws Exception {
        inference.getEvidence().setState(wet.getStates().get("Wet"));
        // add returns the query entry, which is used below to switch its log-likelihood flag.
        QueryDistribution rainQuery = inference.getQueryDistributions().add(new Table(rain));

        // Each option is switched on for one refused query, then off again, so the next case tests
        // only its own cause.
        options.setLogLikelihood(true);
        assertRefused(inference, options, output);
        options.setLogLikelihood(false);

        options.setConflict(true);
        assertRefused(inference, options, output);
        options.setConflict(false);

        rainQuery.setQueryLogLikelihood(true);
        assertRefused(inference, options, output);
        rainQuery.setQueryLogLikelihood(false);

        // WetGrass and Umbrella share a parent but have no link (evidence on WetGrass would take
        // it out of the joint)
        inference.getEvidence().clear();
        Node umbrella = new Node("Umbrella", new String[] {"No", "Yes"});
        network.getNodes().add(umbrella);
        network.getLinks().add(new Link(network.getNodes().get("Rain"), umbrella));
        setTable(umbrella, 0.9, 0.1, 0.1, 0.9);
        // A joint over WetGrass and Umbrella, added alongside the Rain query still in the list.
        inference.getQueryDistributions().add(new Table(new Variable[] {wet, umbrella.getVariables().get(0)}));
        assertRefused(inference, options, output);

        Network mixture = mixture();
        LoopyBeliefInference continuous = new LoopyBeliefInference(mixture);
        continuous.getQueryDistributions().add(new Table(mixture.getNodes().get("D").getVariables().get(0)));
        // The mixture has a continuous node Y, and the query is refused even though it asks only
        // for discrete D.
        assertRefused(continuous, options, output);
    }

    @Test
    public void convergenceFailure() throws Exception {
        Network loop = loop(true);
        LoopyBeliefInference engine = new LoopyBeliefInference(loop);
        engine.getEvidence().setState(loop.getNodes().get("D").getVariables().get(0), 1);
        engine.getQueryDistributions().add(new Table(loop.getNodes().get("A").getVariables().get(0)));
        // Query must throw ConvergenceException rather than return a table from messages that
        // never settle.
        try {
            engine.query(options, output);
            fail();
        } catch (ConvergenceException expected) {
        }
        // four nodes: at most max(100, 10 * 4) passes
        assertEquals(100, output.getIndex());
    }

    @Test
    public void followsStructureChanges() throws Exception {
        Table rainTable = new Table(rain);
        inference.getQueryDistributions().add(rainTable);
        // The first query runs before the change, so the engine has already worked with the
        // two-node network.
        inference.query(options, output);
        // the network holds the engine's monitor weakly
        System.gc();
        Node sprinkler = new Node("Sprinkler", new String[] {"Off", "On"});
        network.getNodes().add(sprinkler);
        network.getLinks().add(new Link(network.getNodes().get("Rain"), sprinkler));
        // Sprinkler's table is the same for both Rain states, so its finding tells nothing about
        // Rain and the answer must equal the Wet-only one.
        setTable(sprinkler, 0.5, 0.5, 0.5, 0.5);
        inference.getEvidence().setState(wet.getStates().get("Wet"));
        inference.getEvidence().setState(sprinkler.getVariables().get(0), 1);
        inference.query(options, output);
        assertValues(rainTable, 1e-9, 1.0 / 3, 2.0 / 3);
    }
}
