/*
 * Checks ParameterLearning on small networks whose correct estimates can be worked by hand. These
 * include frequencies from complete discrete data, EM with missing values, conditional linear
 * Gaussians, time series, noisy-OR nodes and decision nodes. Data enters as a DataTable whose
 * named columns feed same-named variables through an evidence reader command, and options start
 * from exactOptions. The distributed tests run learnDistributed through inProcess, which plays the
 * host by running every partition's mapper and then the reducer over in-memory stores, and they
 * expect the estimates of local learning. Other tests check refusals after structural edits, with
 * EXPERIENCE tables, for decision nodes without post-processing and on empty data.
 */
package com.selreto.learning.parameters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selreto.CLGaussian;
import com.selreto.Distributer;
import com.selreto.Link;
import com.selreto.NameValuesReader;
import com.selreto.NameValuesWriter;
import com.selreto.NoisyType;
import com.selreto.NodeDistributionKey;
import com.selreto.NodeDistributionKind;
import com.selreto.State;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.Table;
import com.selreto.TemporalType;
import com.selreto.VariableKind;
import com.selreto.VariableValueType;
import com.selreto.data.DataPartitioning;
import com.selreto.data.DataTable;
import com.selreto.data.DataTableEvidenceReaderCommandFactory;
import com.selreto.data.EvidenceReaderCommand;
import com.selreto.data.ReaderOptions;
import com.selreto.data.TemporalReaderOptions;
import com.selreto.data.TimeValueType;
import com.selreto.data.VariableReference;
import com.selreto.data.distributed.EvidencePartition;
import com.selreto.inference.VariableEliminationInferenceFactory;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import org.junit.Before;
import org.junit.Test;

public class ParameterLearningTest {

    /**
     * The A -> B pair from setUp, fresh for each test; several tests build their own networks
     * instead.
     */
    private Network network;
    private Node a;
    private Node b;

    @Before
    public void setUp() {
        a = new Node("A", new String[] {"a0", "a1"});
        b = new Node("B", new String[] {"b0", "b1"});
        network = pair(a, b);
    }

    /** Rows (a0,b0)x3, (a0,b1)x1, (a1,b0)x2, (a1,b1)x4, then the extra rows. */
    private static DataTable rows(Object[]... extra) {
        DataTable table = new DataTable();
        table.addColumn("A");
        table.addColumn("B");
        add(table, "a0", "b0", 3);
        add(table, "a0", "b1", 1);
        add(table, "a1", "b0", 2);
        add(table, "a1", "b1", 4);
        for (Object[] row : extra) {
            table.addRow(row);
        }
        return table;
    }

    private static void add(DataTable table, String x, String y, int count) {
        for (int i = 0; i < count; i++) {
            table.addRow(x, y);
        }
    }

    /** The table's cases, each named column read into the network's variable of that name. */
    private static DataTableEvidenceReaderCommandFactory factory(Network net, DataTable table, String... names) {
        // Each name must be both a column of the table and a variable of net; the column feeds the
        // variable of the same name.
        List<VariableReference> references = new ArrayList<>();
        for (String name : names) {
            references.add(new VariableReference(net.getVariables().get(name), name));
        }
        return new DataTableEvidenceReaderCommandFactory(table, references, new ReaderOptions(null), null);
    }

    /**
     * Reads columns A and B into net's variables of those names.
     */
    private EvidenceReaderCommand command(Network net, DataTable table) {
        return factory(net, table, "A", "B").create(net);
    }

    /** No discrete prior, so counts give the frequencies, and a fixed seed for the initialization. */
    private static ParameterLearningOptions exactOptions() {
        ParameterLearningOptions options = new ParameterLearningOptions();
        options.getPriors().setDiscrete(0);
        options.setSeed(1);
        return options;
    }

    private static void assertTable(double[] expected, Table table, double delta) {
        assertEquals(expected.length, table.size());
        for (int i = 0; i < expected.length; i++) {
            assertEquals("cell " + i, expected[i], table.get(i), delta);
        }
    }

    /** Complete data gives the frequencies, the case count, log-likelihood and BIC. */
    @Test
    public void countsFromCompleteData() {
        ParameterLearning learning = new ParameterLearning(network, new VariableEliminationInferenceFactory());
        ParameterLearningOutput output = learning.learn(command(network, rows()), exactOptions());

        // A = (4/10, 6/10). B's rows give 3/4, 1/4 under a0 and 2/6, 4/6 under a1.
        assertTable(new double[] {0.4, 0.6}, a.getDistribution().getTable(), 1e-12);
        assertTable(new double[] {0.75, 0.25, 1.0 / 3, 2.0 / 3}, b.getDistribution().getTable(), 1e-12);
        assertTrue(output.getConverged());
        assertEquals(10, output.getCaseCount());
        // The log-likelihood is 4 ln 0.4 + 6 ln 0.6 + 3 ln 0.75 + ln 0.25 + 2 ln(1/3) + 4 ln(2/3).
        // The BIC equals -2 times that plus 3 ln 10: three free parameters (one for A, two for B)
        // over ten cases.
        assertEquals(-12.798542, output.getLogLikelihood(), 1e-6);
        assertEquals(32.504840, output.getBic(), 1e-6);
    }

    /** EM with B missing in four rows; the log-likelihood reported per iteration never decreases. */
    @Test
    public void expectationMaximizationWithMissingValues() {
        ParameterLearningOptions options = exactOptions();
        options.setTolerance(1e-8);
        options.setMonitorLogLikelihood(true);
        final List<Double> logLikelihoods = new ArrayList<>();
        // Called during learning with the current log-likelihood; the values collected are checked
        // below never to fall.
        options.setProgress(new ParameterLearningProgress() {
            public void update(ParameterLearningProgressInfo info) {
                logLikelihoods.add(info.getLogLikelihood());
            }

            public DistributionMonitoring getDistributionMonitoring() {
                return DistributionMonitoring.NONE;
            }
        });
        // The four added rows, two per A state with B missing, bring A to 6 and 8 of 14 and leave
        // B's rows at the complete cases' frequencies.
        DataTable table = rows(new Object[] {"a0", null}, new Object[] {"a0", null}, new Object[] {"a1", null},
                new Object[] {"a1", null});

        ParameterLearningOutput output = new ParameterLearning(network, new VariableEliminationInferenceFactory())
                .learn(command(network, table), options);

        assertTable(new double[] {6.0 / 14, 8.0 / 14}, a.getDistribution().getTable(), 1e-6);
        assertTable(new double[] {0.75, 0.25, 1.0 / 3, 2.0 / 3}, b.getDistribution().getTable(), 1e-6);
        assertTrue(output.getConverged());
        assertEquals(14, output.getCaseCount());
        // A missing B sums to 1 in each added row. So the log-likelihood is 6 ln(6/14) + 8
        // ln(8/14) plus the B terms of the ten complete rows.
        assertEquals(-15.629139, output.getLogLikelihood(), 1e-6);
        assertTrue(logLikelihoods.size() > 2);
        for (int i = 1; i < logLikelihoods.size(); i++) {
            // A drop of at most 1e-12 is allowed for rounding.
            assertTrue(logLikelihoods.get(i) >= logLikelihoods.get(i - 1) - 1e-12);
        }
    }

    /**
     * Builds a table with the given column names and rows, each column read into net's variable of
     * that name.
     */
    private static EvidenceReaderCommand columns(Network net, String[] names, Object[]... rows) {
        DataTable table = new DataTable();
        for (String name : names) {
            table.addColumn(name);
        }
        for (Object[] row : rows) {
            table.addRow(row);
        }
        return factory(net, table, names).create(net);
    }

    /** A network of the parent and the child, linked. */
    private static Network pair(Node parent, Node child) {
        Network net = new Network(parent.getName() + child.getName());
        net.getNodes().add(parent);
        net.getNodes().add(child);
        net.getLinks().add(new Link(parent, child));
        return net;
    }

    /** A continuous child of a continuous parent, and of a discrete parent. */
    @Test
    public void conditionalLinearGaussians() {
        Node x = new Node("X", VariableValueType.CONTINUOUS);
        Node y = new Node("Y", VariableValueType.CONTINUOUS);
        Network net = pair(x, y);
        new ParameterLearning(net, new VariableEliminationInferenceFactory()).learn(columns(net, new String[] {"X", "Y"},
                new Object[] {0.0, 1.5}, new Object[] {1.0, 2.5}, new Object[] {2.0, 4.5}, new Object[] {3.0, 7.5}),
                exactOptions());

        CLGaussian px = (CLGaussian) x.getDistribution();
        // X takes the values 0 to 3: mean 1.5 and variance (2.25 + 0.25 + 0.25 + 2.25) / 4 = 1.25,
        // dividing by the case count.
        assertEquals(1.5, px.getMean(0, 0), 1e-9);
        assertEquals(1.25, px.getVariance(0, 0), 1e-9);
        CLGaussian py = (CLGaussian) y.getDistribution();
        // Least squares of Y on X gives slope 10 / 5 = 2 and intercept 4 - 2 * 1.5 = 1. Every
        // residual is 0.5 or -0.5, so the variance is 0.25.
        assertEquals(1.0, py.getMean(0, 0), 1e-9);
        assertEquals(2.0, py.getWeight(0, 0, 0), 1e-9);
        assertEquals(0.25, py.getVariance(0, 0), 1e-9);

        Node d = new Node("D", new String[] {"d0", "d1"});
        Node z = new Node("Z", VariableValueType.CONTINUOUS);
        Network mixed = pair(d, z);
        new ParameterLearning(mixed, new VariableEliminationInferenceFactory()).learn(columns(mixed, new String[] {"D", "Z"},
                new Object[] {"d0", 1.0}, new Object[] {"d0", 3.0}, new Object[] {"d1", 10.0}, new Object[] {"d1", 14.0}),
                exactOptions());

        CLGaussian pz = (CLGaussian) z.getDistribution();
        // The first index picks D's state. Under d0 the values 1 and 3 give mean 2 and variance 1;
        // under d1, 10 and 14 give mean 12 and variance 4.
        assertEquals(2.0, pz.getMean(0, 0), 1e-9);
        assertEquals(12.0, pz.getMean(1, 0), 1e-9);
        assertEquals(1.0, pz.getVariance(0, 0), 1e-9);
        assertEquals(4.0, pz.getVariance(1, 0), 1e-9);
    }

    /** The host's part of a distributed run: named entries held in memory. */
    private static final class Store implements NameValuesReader, NameValuesWriter {
        /**
         * Each name maps to the bytes last written under it; writing a name again replaces its
         * entry.
         */
        private final Map<String, byte[]> entries = new HashMap<>();

        public void write(String name, Consumer<OutputStream> writer) {
            // The writer fills the buffer in full before the bytes are stored.
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            writer.accept(stream);
            entries.put(name, stream.toByteArray());
        }

        public InputStream read(String name) {
            return new ByteArrayInputStream(entries.get(name));
        }

        public boolean contains(String name) {
            return entries.containsKey(name);
        }
    }

    /** The host's part of a distributed run: each phase maps both partitions of the data in process, then reduces. */
    private static Distributer<DistributerContext> inProcess(final DataTable data, final int partitions, final String... names) {
        // Shared by every phase: what getConfiguration returns is what each mapper and the reducer
        // read.
        final Store configuration = new Store();
        return new Distributer<DistributerContext>() {
            public NameValuesWriter getConfiguration() {
                return configuration;
            }

            // Each call runs one phase. Every partition's mapper gets its own output store plus
            // the shared configuration, then the reducer combines all mapper outputs into the
            // store returned.
            public NameValuesReader distribute(DistributerContext context) {
                List<NameValuesReader> outputs = new ArrayList<>();
                for (int k = 0; k < partitions; k++) {
                    final int partition = k;
                    // The partition reads its share of the data on the network the mapper context
                    // supplies, through the same column mapping as local learning.
                    EvidencePartition<DistributedMapperContext> part = mapperContext -> {
                        Network net = mapperContext.getNetwork();
                        return factory(net, data, names).createPartitioned(net, new DataPartitioning(partition, false), partitions)
                                .executeReader();
                    };
                    Store output = new Store();
                    ParameterLearning.learnDistributedMapper(part, configuration, output, new VariableEliminationInferenceFactory());
                    outputs.add(output);
                }
                Store result = new Store();
                ParameterLearning.learnDistributedReducer(outputs, configuration, result);
                return result;
            }
        };
    }

    /** Map-reduce over two partitions learns what learning from the complete data learns; an unknown phase is refused. */
    @Test
    public void distributedOverTwoPartitions() {
        ParameterLearningOptions options = exactOptions();
        options.getInitialization().setMethod(InitializationMethod.SAMPLING);
        Distributer<DistributerContext> distributer = inProcess(rows(), 2, "A", "B");

        ParameterLearningOutput output = ParameterLearning.learnDistributed(network, options, distributer);

        // The distributed run gives the same estimates and log-likelihood as
        // countsFromCompleteData.
        assertTable(new double[] {0.4, 0.6}, a.getDistribution().getTable(), 1e-12);
        assertTable(new double[] {0.75, 0.25, 1.0 / 3, 2.0 / 3}, b.getDistribution().getTable(), 1e-12);
        assertEquals(10, output.getCaseCount());
        assertEquals(-12.798542, output.getLogLikelihood(), 1e-6);

        Store configuration = (Store) distributer.getConfiguration();
        // Overwrites the Phase entry of the configuration store with a name the reducer does not
        // recognize.
        configuration.write("Phase", stream -> {
            try {
                stream.write("Unknown".getBytes("UTF-8"));
            } catch (java.io.IOException e) {
                throw new RuntimeException(e);
            }
        });
        try {
            // Called with no mapper outputs; the error message carries the unrecognized phase
            // name.
            ParameterLearning.learnDistributedReducer(new ArrayList<NameValuesReader>(), configuration, new Store());
            fail();
        } catch (IllegalStateException e) {
            assertEquals("Phase [Unknown] not recognized", e.getMessage());
        }
    }

    /** Clustered initialization, run locally and through the distributer, separates two groups of cases by a latent parent. */
    @Test
    public void clusteredInitializationFindsTheGroups() {
        // Two groups of five identical cases: (x0, y0) and (x1, y1).
        DataTable data = new DataTable();
        data.addColumn("X");
        data.addColumn("Y");
        for (int i = 0; i < 5; i++) {
            data.addRow("x0", "y0");
            data.addRow("x1", "y1");
        }
        // Runs once locally and once through inProcess with two partitions, each time on a fresh
        // network so that no tables carry over.
        for (boolean distributed : new boolean[] {false, true}) {
            Network net = new Network("Latent");
            Node h = new Node("H", new String[] {"h0", "h1"});
            Node x = new Node("X", new String[] {"x0", "x1"});
            Node y = new Node("Y", new String[] {"y0", "y1"});
            net.getNodes().add(h);
            net.getNodes().add(x);
            net.getNodes().add(y);
            net.getLinks().add(new Link(h, x));
            net.getLinks().add(new Link(h, y));
            ParameterLearningOptions options = exactOptions();
            options.getInitialization().setMethod(InitializationMethod.CLUSTERING);
            options.setSeed(3);

            ParameterLearningOutput output;
            if (distributed) {
                output = ParameterLearning.learnDistributed(net, options, inProcess(data, 2, "X", "Y"));
            } else {
                output = new ParameterLearning(net, new VariableEliminationInferenceFactory()).learn(
                        factory(net, data, "X", "Y").create(net), options);
            }

            // Each group is one state of H, so the cases are as likely as a fair coin per case.
            assertEquals(10 * Math.log(0.5), output.getLogLikelihood(), 1e-6);
            // Each state of H takes one group, so H splits the ten cases evenly.
            assertTable(new double[] {0.5, 0.5}, h.getDistribution().getTable(), 1e-6);
        }
    }

    /** A structural edit after construction makes the instance refuse to learn. */
    @Test(expected = IllegalStateException.class)
    public void refusesAfterAStructuralEdit() {
        ParameterLearning learning = new ParameterLearning(network, new VariableEliminationInferenceFactory());
        // Adding a node after the instance was built is enough to make learn throw.
        network.getNodes().add(new Node("C", new String[] {"c0", "c1"}));
        learning.learn(command(network, rows()), exactOptions());
    }

    /** Existing EXPERIENCE tables are not learned from. */
    @Test(expected = UnsupportedOperationException.class)
    public void refusesExperienceTables() {
        // The table is only created and stored, never filled; its presence alone triggers the
        // refusal.
        b.getDistributions().set(NodeDistributionKey.getDefault(), NodeDistributionKind.EXPERIENCE,
                b.newDistribution(NodeDistributionKind.EXPERIENCE));
        new ParameterLearning(network, new VariableEliminationInferenceFactory()).learn(command(network, rows()), exactOptions());
    }

    /** Decision nodes need post-processing; UNIFORM makes their tables uniform whatever the data. */
    @Test
    public void decisionPostProcessing() {
        // The decision node is named A so that the data's A column maps to it.
        Node d = new Node("A", VariableValueType.DISCRETE, VariableKind.DECISION);
        d.getVariables().get(0).getStates().add(new State("a0"));
        d.getVariables().get(0).getStates().add(new State("a1"));
        Node c = new Node("B", new String[] {"b0", "b1"});
        Network net = pair(d, c);
        ParameterLearning learning = new ParameterLearning(net, new VariableEliminationInferenceFactory());
        ParameterLearningOptions options = exactOptions();
        // With no post-processing method chosen, learn throws, and the message starts with
        // DecisionPostProcessing.
        try {
            learning.learn(command(net, rows()), options);
            fail();
        } catch (IllegalStateException e) {
            assertTrue(e.getMessage().startsWith("DecisionPostProcessing"));
        }

        // The same instance learns once UNIFORM is chosen, even after the failed call.
        options.setDecisionPostProcessing(DecisionPostProcessingMethod.UNIFORM);
        learning.learn(command(net, rows()), options);

        // The decision table is exactly uniform, while its child still gets the counted
        // frequencies.
        assertTable(new double[] {0.5, 0.5}, d.getDistribution().getTable(), 0.0);
        assertTable(new double[] {0.75, 0.25, 1.0 / 3, 2.0 / 3}, c.getDistribution().getTable(), 1e-12);
    }

    /** SaveHyperparameters stores the counts per parent row as the EXPERIENCE table. */
    @Test
    public void savesHyperparameters() {
        ParameterLearningOptions options = exactOptions();
        options.setSaveHyperparameters(true);
        new ParameterLearning(network, new VariableEliminationInferenceFactory()).learn(command(network, rows()), options);

        // Counts per parent row of A: a0 has 3 + 1 = 4 cases and a1 has 2 + 4 = 6.
        Table experience = b.getDistributions().get(NodeDistributionKey.getDefault(), NodeDistributionKind.EXPERIENCE).getTable();
        assertTable(new double[] {4, 6}, experience, 1e-12);
    }

    /** Data without records is refused. */
    @Test
    public void refusesZeroRecords() {
        DataTable empty = new DataTable();
        empty.addColumn("A");
        empty.addColumn("B");
        try {
            // Columns without any rows give zero records.
            new ParameterLearning(network, new VariableEliminationInferenceFactory()).learn(command(network, empty), exactOptions());
            fail();
        } catch (IllegalStateException e) {
            assertEquals("Zero record count.", e.getMessage());
        }
    }

    /** A temporal node with a link to itself of order 1, PINNED: the order 1 table holds the transition frequencies; a case with no values adds nothing. */
    @Test
    public void learnsTransitionsOfATimeSeries() {
        Network net = new Network("Series");
        Node x = new Node("X", new String[] {"x0", "x1"});
        // TEMPORAL, together with a link from X to itself of order 1, gives X the order 1 table
        // read below.
        x.setTemporalType(TemporalType.TEMPORAL);
        net.getNodes().add(x);
        net.getLinks().add(new Link(x, x, 1));
        DataTable series = new DataTable();
        series.addColumn("Case");
        series.addColumn("X");
        // The Case column groups rows into cases, and the row index is the time. Case 1 is x0, x0,
        // x1, x1 and case 2 is x1, x0, x0.
        for (String state : new String[] {"x0", "x0", "x1", "x1"}) {
            series.addRow(1, state);
        }
        for (String state : new String[] {"x1", "x0", "x0"}) {
            series.addRow(2, state);
        }
        // Case 3 has one row and no value for X.
        series.addRow(3, null);
        List<VariableReference> references = new ArrayList<>();
        references.add(new VariableReference(x.getVariables().get(0), "X"));
        EvidenceReaderCommand command = new DataTableEvidenceReaderCommandFactory(series, references,
                new TemporalReaderOptions("Case", null, TimeValueType.INDEX), null).create(net);
        ParameterLearningOptions options = exactOptions();
        options.setTimeSeriesMode(TimeSeriesMode.PINNED);
        // One thread reads the cases in order, so the case with no time meets the slice cells of the others.
        options.setMaximumConcurrency(1);

        // All three cases are counted, including the one without values.
        assertEquals(3, new ParameterLearning(net, new VariableEliminationInferenceFactory()).learn(command, options).getCaseCount());

        // The order 0 table matches the first slices of the two cases with values: x0 in case 1
        // and x1 in case 2.
        assertTable(new double[] {0.5, 0.5}, x.getDistributions().get(0).getTable(), 1e-12);
        // From x0: x0 twice, x1 once; from x1: x1 once, x0 once.
        assertTable(new double[] {2.0 / 3, 1.0 / 3, 0.5, 0.5}, x.getDistributions().get(1).getTable(), 1e-12);
    }

    /** Missing continuous values: EM adds the posterior variance of the missing child, so Y | X keeps the complete cases' fit. */
    @Test
    public void missingContinuousValues() {
        Node x = new Node("X", VariableValueType.CONTINUOUS);
        Node y = new Node("Y", VariableValueType.CONTINUOUS);
        Network net = pair(x, y);
        ParameterLearningOptions options = exactOptions();
        options.setTolerance(1e-10);
        new ParameterLearning(net, new VariableEliminationInferenceFactory()).learn(columns(net, new String[] {"X", "Y"},
                new Object[] {0.0, 1.5}, new Object[] {1.0, 2.5}, new Object[] {2.0, 4.5}, new Object[] {3.0, 7.5},
                new Object[] {1.0, null}, new Object[] {4.0, null}), options);

        CLGaussian px = (CLGaussian) x.getDistribution();
        // X is fully observed: (0 + 1 + 2 + 3 + 1 + 4) / 6 = 11/6.
        assertEquals(11.0 / 6, px.getMean(0, 0), 1e-9);
        CLGaussian py = (CLGaussian) y.getDistribution();
        // The two cases missing Y leave the fit from conditionalLinearGaussians unchanged.
        assertEquals(1.0, py.getMean(0, 0), 1e-6);
        assertEquals(2.0, py.getWeight(0, 0, 0), 1e-6);
        assertEquals(0.25, py.getVariance(0, 0), 1e-6);
    }

    /** Specifications, handed to the mappers as XML, restrict learning to the distributions they name. */
    @Test
    public void specificationsNameWhatIsLearned() {
        // A is set to (0.5, 0.5) here so the assertion below can show it was not learned.
        Table pa = (Table) a.newDistribution();
        pa.copyFrom(new double[] {0.5, 0.5});
        a.setDistribution(pa);
        List<DistributionSpecification> specifications = new ArrayList<>();
        specifications.add(new DistributionSpecification(b, NodeDistributionKey.getDefault()));
        ParameterLearningOptions options = exactOptions();
        options.getInitialization().setMethod(InitializationMethod.SAMPLING);

        // Only B's default distribution is named, so only B's table changes.
        ParameterLearning.learnDistributed(network, specifications, options, inProcess(rows(), 2, "A", "B"));

        assertTable(new double[] {0.5, 0.5}, a.getDistribution().getTable(), 0.0);
        assertTable(new double[] {0.75, 0.25, 1.0 / 3, 2.0 / 3}, b.getDistribution().getTable(), 1e-12);
    }

    /** A noisy-OR node is learned on a decomposed copy; each parent's table comes back under its key. */
    @Test
    public void noisyNodesAreLearnedOnACopy() {
        Network net = new Network("Noisy");
        Node p1 = new Node("P1", new String[] {"f", "t"});
        Node p2 = new Node("P2", new String[] {"f", "t"});
        Node c = new Node("C", new String[] {"f", "t"});
        net.getNodes().add(p1);
        net.getNodes().add(p2);
        net.getNodes().add(c);
        c.getDistributionOptions().setNoisyType(NoisyType.NOISY_OR_MAX);
        net.getLinks().add(new Link(p1, c));
        net.getLinks().add(new Link(p2, c));
        List<Object[]> rows = new ArrayList<>();
        // C is true for most cases with P1 true, for none with both parents false.
        for (int i = 0; i < 10; i++) {
            // P1 true alone gives C true in 8 of 10 cases, P2 true alone in 5 of 10, and both
            // false never.
            rows.add(new Object[] {"t", "f", i < 8 ? "t" : "f"});
            rows.add(new Object[] {"f", "t", i < 5 ? "t" : "f"});
            rows.add(new Object[] {"f", "f", "f"});
        }
        ParameterLearningOptions options = exactOptions();

        new ParameterLearning(net, new VariableEliminationInferenceFactory()).learn(
                columns(net, new String[] {"P1", "P2", "C"}, rows.toArray(new Object[0][])), options);

        // The decomposed copy is not added to the network, which still has its three nodes.
        assertEquals(3, net.getNodes().size());
        for (Node parent : new Node[] {p1, p2}) {
            // Cells 0 and 1 are the row for the parent in state f, and cells 2 and 3 the row for
            // t.
            Table table = c.getDistributions().get(new NodeDistributionKey(parent)).getTable();
            // A parent in its first state has no effect.
            assertEquals(1.0, table.get(0), 1e-9);
            assertEquals(1.0, table.get(2) + table.get(3), 1e-9);
        }
        // With P1 true alone, C is true in 8 of 10 cases, so P1's table gives C true above 0.7
        // when P1 is t.
        assertTrue(c.getDistributions().get(new NodeDistributionKey(p1)).getTable().get(3) > 0.7);
        assertEquals(1.0, c.getDistributions().get(new NodeDistributionKey(c)).getTable().sum(), 1e-9);
    }

    /** Convergence on the relative change of the log-likelihood stops at the same estimates. */
    @Test
    public void convergesOnTheLogLikelihood() {
        ParameterLearningOptions options = exactOptions();
        options.setConvergenceMethod(ConvergenceMethod.LOG_LIKELIHOOD);
        options.setTolerance(1e-12);
        // One missing-B row per A state makes A (4 + 1) / 12 and (6 + 1) / 12.
        DataTable table = rows(new Object[] {"a0", null}, new Object[] {"a1", null});

        ParameterLearningOutput output = new ParameterLearning(network, new VariableEliminationInferenceFactory())
                .learn(command(network, table), options);

        assertTrue(output.getConverged());
        assertTable(new double[] {5.0 / 12, 7.0 / 12}, a.getDistribution().getTable(), 1e-9);
        assertTable(new double[] {0.75, 0.25, 1.0 / 3, 2.0 / 3}, b.getDistribution().getTable(), 1e-5);
    }

    /** Gaussian statistics go through the distributer's XML entries and give the estimates of conditionalLinearGaussians. */
    @Test
    public void distributedGaussians() {
        Node x = new Node("X", VariableValueType.CONTINUOUS);
        Node y = new Node("Y", VariableValueType.CONTINUOUS);
        Network net = pair(x, y);
        DataTable data = new DataTable();
        data.addColumn("X");
        data.addColumn("Y");
        data.addRow(0.0, 1.5);
        data.addRow(1.0, 2.5);
        data.addRow(2.0, 4.5);
        data.addRow(3.0, 7.5);
        ParameterLearningOptions options = exactOptions();
        options.getInitialization().setMethod(InitializationMethod.SAMPLING);

        // The same four cases as conditionalLinearGaussians, split over two partitions.
        ParameterLearning.learnDistributed(net, options, inProcess(data, 2, "X", "Y"));

        CLGaussian py = (CLGaussian) y.getDistribution();
        assertEquals(1.0, py.getMean(0, 0), 1e-9);
        assertEquals(2.0, py.getWeight(0, 0, 0), 1e-9);
        assertEquals(0.25, py.getVariance(0, 0), 1e-9);
        assertEquals(1.25, ((CLGaussian) x.getDistribution()).getVariance(0, 0), 1e-9);
    }

    /** In a family whose variables are each missing somewhere, a case with one observed and one missing counts at its observed state. */
    @Test
    public void observedQueryVariablesKeepTheirState() {
        Node c = new Node("C", new String[] {"c0", "c1"});
        network.getNodes().add(c);
        // With A before B, C's rows run (a0, b0), (a0, b1), (a1, b0), (a1, b1), so cells 2 and 3
        // are row (a0, b1).
        network.getLinks().add(new Link(a, c));
        network.getLinks().add(new Link(b, c));
        ParameterLearningOptions options = exactOptions();
        options.setTolerance(1e-10);
        new ParameterLearning(network, new VariableEliminationInferenceFactory()).learn(columns(network, new String[] {"A", "B", "C"},
                new Object[] {"a0", "b0", "c0"}, new Object[] {"a0", "b1", "c1"}, new Object[] {"a1", "b0", "c1"},
                new Object[] {"a1", "b1", "c0"}, new Object[] {"a0", "b1", "c0"}, new Object[] {"a1", "b1", null},
                new Object[] {"a0", null, "c1"}, new Object[] {"a1", "b0", "c0"}), options);

        // The case (a0, ?, c1) has B = b1, since C is never c1 under (a0, b0).
        Table pc = c.getDistribution().getTable();
        // Row (a0, b1) has one complete case with c1 and one with c0. The case (a0, ?, c1) adds a
        // full count to c1, giving 1/3 and 2/3.
        assertEquals(1.0 / 3, pc.get(2), 1e-6);
        assertEquals(2.0 / 3, pc.get(3), 1e-6);
    }
}
