/*
 * Checks DataSampler, which fills an Evidence with one sampled case per takeSample call from a
 * network's distributions. The tests cover forward sampling of a two-node discrete network against
 * its marginals, repeatability under the same seed, and a round trip through a DataTable reader.
 * They also cover fixed evidence with likelihood weights, conditional linear Gaussian nodes,
 * random blanking of values, temporal sequences, and the inputs the sampler refuses.
 */
package com.selreto.data.sampling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selreto.CLGaussian;
import com.selreto.Link;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.RandomDefault;
import com.selreto.Table;
import com.selreto.TemporalType;
import com.selreto.Variable;
import com.selreto.VariableValueType;
import com.selreto.data.DataTable;
import com.selreto.data.DataTableEvidenceReaderCommandFactory;
import com.selreto.data.DefaultReadOptions;
import com.selreto.data.EvidenceReader;
import com.selreto.data.ReaderOptions;
import com.selreto.data.VariableReference;
import com.selreto.inference.DefaultEvidence;
import com.selreto.inference.Evidence;
import com.selreto.inference.InconsistentEvidenceException;
import com.selreto.inference.InterventionType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;

public class DataSamplerTest {

    /**
     * Draws per estimate. With 20000 draws, the binomial standard error of a 0.3 frequency is
     * about 0.0032, roughly a third of the 0.01 tolerance.
     */
    private static final int DRAWS = 20000;

    private Network network;
    private Variable a;
    private Variable b;
    private Evidence evidence;

    /**
     * A -> B; P(a1) = 0.3; P(b1 | a1) = 0.8, P(b1 | a2) = 0.4.
     */
    @Before
    public void setUp() {
        network = new Network("N");
        Node nodeA = new Node("A", new String[] {"a1", "a2"});
        Node nodeB = new Node("B", new String[] {"b1", "b2"});
        network.getNodes().add(nodeA);
        network.getNodes().add(nodeB);
        network.getLinks().add(new Link(nodeA, nodeB));
        setTable(nodeA, 0.3, 0.7);
        setTable(nodeB, 0.8, 0.2, 0.4, 0.6);
        a = nodeA.getVariables().get(0);
        b = nodeB.getVariables().get(0);
        evidence = new DefaultEvidence(network);
    }

    private static void setTable(Node node, double... values) {
        // Table entries are given parent configuration by parent configuration, so B's 0.8, 0.2
        // belong to a1 and 0.4, 0.6 to a2.
        Table table = (Table) node.newDistribution();
        table.copyFrom(values);
        node.setDistribution(table);
    }

    /**
     * The exact class must match, so a subclass of the expected exception fails. fail() raises an
     * AssertionError, an Error, which the catch does not take.
     */
    private static void assertThrows(Class<? extends Exception> expected, Runnable call) {
        try {
            call.run();
            fail();
        } catch (Exception e) {
            assertEquals(expected, e.getClass());
        }
    }

    /**
     * Wraps the checked InconsistentEvidenceException so the call fits in a Runnable lambda for
     * assertThrows.
     */
    private static void takeSample(DataSampler sampler, Evidence sample, RandomDefault random, DataSamplingOptions options) {
        try {
            sampler.takeSample(sample, random, options);
        } catch (InconsistentEvidenceException e) {
            throw new AssertionError(e);
        }
    }

    /** Complete cases of weight 1 with the network's marginals, repeatable, and as DataTable rows read back. */
    @Test
    public void samplesCompleteCases() throws Exception {
        DataSampler sampler = new DataSampler(network);
        RandomDefault random = new RandomDefault(42);
        DataTable table = new DataTable();
        table.addColumn("A");
        table.addColumn("B");
        int a1 = 0;
        int b1 = 0;
        for (int i = 0; i < DRAWS; i++) {
            // Without fixed data or missing-value options, every variable gets a state and the
            // weight stays 1.
            sampler.takeSample(evidence, random, new DataSamplingOptions());
            assertNotNull(evidence.getState(a));
            assertNotNull(evidence.getState(b));
            assertEquals(1.0, evidence.getWeight(), 0);
            // State index 0 is a1, and below it is b1.
            a1 += evidence.getState(a) == 0 ? 1 : 0;
            b1 += evidence.getState(b) == 0 ? 1 : 0;
            table.addRow(a.getStates().get(evidence.getState(a)).getName(), b.getStates().get(evidence.getState(b)).getName());
        }
        assertEquals(0.3, a1 / (double) DRAWS, 0.01);
        // P(b1) = 0.3 * 0.8 + 0.7 * 0.4 = 0.24 + 0.28 = 0.52.
        assertEquals(0.52, b1 / (double) DRAWS, 0.01);

        // A new generator with the same seed 42 reproduces the first 100 cases written to the
        // table.
        RandomDefault again = new RandomDefault(42);
        for (int i = 0; i < 100; i++) {
            sampler.takeSample(evidence, again, new DataSamplingOptions());
            assertEquals(table.get(i, 0), a.getStates().get(evidence.getState(a)).getName());
            assertEquals(table.get(i, 1), b.getStates().get(evidence.getState(b)).getName());
        }

        List<VariableReference> references = Arrays.asList(new VariableReference(a, "A"), new VariableReference(b, "B"));
        EvidenceReader reader = new DataTableEvidenceReaderCommandFactory(table, references, new ReaderOptions(null), null)
                .create(network).executeReader();
        int readA1 = 0;
        int readB1 = 0;
        while (reader.read(evidence, new DefaultReadOptions())) {
            readA1 += evidence.getState(a) == 0 ? 1 : 0;
            readB1 += evidence.getState(b) == 0 ? 1 : 0;
        }
        reader.close();
        // Reading the table back yields the same counts, so the written names map to the sampled
        // states.
        assertEquals(a1, readA1);
        assertEquals(b1, readB1);
    }

    /** Fixed data is kept in every case and weighs it by its probability (likelihood weighting). */
    @Test
    public void fixedDataWeighsTheCases() throws Exception {
        Evidence fixed = new DefaultEvidence(network);
        fixed.setState(b, 0);
        // B is fixed to b1 in every case, and only A is drawn.
        DataSampler sampler = new DataSampler(network, fixed);
        RandomDefault random = new RandomDefault(42);
        double weighted = 0;
        double total = 0;
        for (int i = 0; i < DRAWS; i++) {
            sampler.takeSample(evidence, random, new DataSamplingOptions());
            assertEquals(0, (int) evidence.getState(b));
            // Each case's weight is P(b1 | sampled a), which is 0.8 for a1 and 0.4 for a2, and the
            // log weight is its logarithm.
            double expected = evidence.getState(a) == 0 ? 0.8 : 0.4;
            assertEquals(expected, evidence.getWeight(), 1e-12);
            assertEquals(Math.log(expected), evidence.getLogWeight(), 1e-12);
            total += evidence.getWeight();
            weighted += evidence.getState(a) == 0 ? evidence.getWeight() : 0;
        }
        // The weighted share of a1 is P(a1 | b1) = 0.3 * 0.8 / 0.52 = 0.24 / 0.52, about 0.46.
        assertEquals(0.24 / 0.52, weighted / total, 0.01);

        // Removing the fixed data returns to plain sampling with weight 1.
        sampler.setFixedData(null);
        sampler.takeSample(evidence, random, new DataSamplingOptions());
        assertEquals(1.0, evidence.getWeight(), 0);

        // a fixed value ahead of every sampled one is recorded by the first case and replayed
        fixed.clear();
        fixed.setState(a, 0);
        sampler.setFixedData(fixed);
        int b1 = 0;
        for (int i = 0; i < DRAWS; i++) {
            sampler.takeSample(evidence, random, new DataSamplingOptions());
            assertEquals(0, (int) evidence.getState(a));
            // With A fixed to a1, the weight is P(a1) = 0.3 and B follows P(b | a1), so b1 appears
            // about 80% of the time.
            assertEquals(0.3, evidence.getWeight(), 1e-12);
            b1 += evidence.getState(b) == 0 ? 1 : 0;
        }
        assertEquals(0.8, b1 / (double) DRAWS, 0.01);
    }

    /** X ~ N(2, 4), Y = 1 + 0.5 X + N(0, 1) through the Cholesky factors. */
    @Test
    public void samplesConditionalGaussians() throws Exception {
        Network continuous = new Network("C");
        Node nodeX = new Node("X", VariableValueType.CONTINUOUS);
        Node nodeY = new Node("Y", VariableValueType.CONTINUOUS);
        continuous.getNodes().add(nodeX);
        continuous.getNodes().add(nodeY);
        continuous.getLinks().add(new Link(nodeX, nodeY));
        CLGaussian px = (CLGaussian) nodeX.newDistribution();
        px.setMean(0, 0, 2);
        px.setVariance(0, 0, 4);
        nodeX.setDistribution(px);
        CLGaussian py = (CLGaussian) nodeY.newDistribution();
        py.setMean(0, 0, 1);
        py.setWeight(0, 0, 0, 0.5);
        py.setVariance(0, 0, 1);
        nodeY.setDistribution(py);
        Variable x = nodeX.getVariables().get(0);
        Variable y = nodeY.getVariables().get(0);

        DataSampler sampler = new DataSampler(continuous);
        Evidence sample = new DefaultEvidence(continuous);
        RandomDefault random = new RandomDefault(42);
        double[] xs = new double[DRAWS];
        double[] ys = new double[DRAWS];
        for (int i = 0; i < DRAWS; i++) {
            sampler.takeSample(sample, random, new DataSamplingOptions());
            xs[i] = sample.get(x);
            ys[i] = sample.get(y);
        }
        assertEquals(2, mean(xs), 0.06);
        assertEquals(4, variance(xs), 0.2);
        // E[Y] = 1 + 0.5 * 2 = 2 and Var[Y] = 1 + 0.5 * 0.5 * 4 = 2, so Y's marginal has mean 2
        // and variance 2.
        assertEquals(2, mean(ys), 0.05);
        assertEquals(2, variance(ys), 0.1);
    }

    private static double mean(double[] values) {
        double sum = 0;
        for (double value : values) {
            sum += value;
        }
        return sum / values.length;
    }

    private static double variance(double[] values) {
        double mean = mean(values);
        double sum = 0;
        for (double value : values) {
            sum += (value - mean) * (value - mean);
        }
        // Divides by n - 1, giving the sample variance; a single value would divide by zero.
        return sum / (values.length - 1);
    }

    /** Values blanked at random, excluded variables kept, one rate per case between the bounds. */
    @Test
    public void blanksMissingValues() throws Exception {
        DataSampler sampler = new DataSampler(network);
        RandomDefault random = new RandomDefault(42);
        DataSamplingOptions options = new DataSamplingOptions();
        // With the maximum rate 1 and the minimum left at its default, B is blank in all 100 draws
        // while the excluded A always keeps its state.
        options.setMaxMissingDataProbability(1);
        options.getExcludedVariables().add(a);
        for (int i = 0; i < 100; i++) {
            sampler.takeSample(evidence, random, options);
            assertNotNull(evidence.getState(a));
            assertNull(evidence.getState(b));
        }

        options.getExcludedVariables().clear();
        options.setMinMissingDataProbability(0.0);
        options.setMaxMissingDataProbability(0.5);
        int blank = 0;
        for (int i = 0; i < DRAWS; i++) {
            sampler.takeSample(evidence, random, options);
            blank += (evidence.getState(a) == null ? 1 : 0) + (evidence.getState(b) == null ? 1 : 0);
        }
        // Each of the two variables is blanked about a quarter of the time, the midpoint of the
        // bounds 0 and 0.5.
        assertEquals(0.25, blank / (2.0 * DRAWS), 0.02);

        options.setMinMissingDataProbability(0.6);
        // A minimum of 0.6 above the maximum of 0.5 is rejected.
        assertThrows(IllegalArgumentException.class, () -> takeSample(sampler, evidence, random, options));
    }

    /** A temporal node needs a sequence length and is then set at each time. */
    @Test
    public void samplesTimeSeries() throws Exception {
        Network series = new Network("Series");
        Node nodeX = new Node("X", new String[] {"Low", "High"});
        nodeX.setTemporalType(TemporalType.TEMPORAL);
        series.getNodes().add(nodeX);
        // A lag-1 self-link, whose table at distribution index 1 holds the transition from one
        // time to the next.
        series.getLinks().add(new Link(nodeX, nodeX, 1));
        setTable(nodeX, 0.5, 0.5);
        Table transition = (Table) nodeX.newDistribution(1);
        transition.copyFrom(new double[] {0.9, 0.1, 0.2, 0.8});
        nodeX.getDistributions().set(1, transition);
        Variable x = nodeX.getVariables().get(0);

        DataSampler sampler = new DataSampler(series);
        Evidence sample = new DefaultEvidence(series);
        RandomDefault random = new RandomDefault(42);
        DataSamplingOptions options = new DataSamplingOptions();
        // Without a sequence length, a temporal node cannot be sampled.
        assertThrows(IllegalArgumentException.class, () -> takeSample(sampler, sample, random, options));

        options.setSequenceLength(3);
        sampler.takeSample(sample, random, options);
        for (int t = 0; t < 3; t++) {
            assertNotNull(sample.getState(x, t));
        }
        // Sequence length 3 fills times 0, 1 and 2, so the maximum time is 2.
        assertEquals(2, (int) sample.getMaxTime(x));
    }

    /** What the sampler refuses, and when. */
    @Test
    public void refusals() throws Exception {
        Evidence intervention = new DefaultEvidence(network);
        intervention.setState(b.getStates().get(0), null, InterventionType.DO);
        // Fixed data with a DO intervention is refused when the sampler is built.
        assertThrows(UnsupportedOperationException.class, () -> new DataSampler(network, intervention));

        Network other = network.copy();
        Evidence otherFixed = new DefaultEvidence(other);
        otherFixed.setState(other.getVariables().get("B"), 0);
        // Fixed evidence on another network's variables is refused, even though the copy's names
        // match.
        assertThrows(IllegalArgumentException.class, () -> new DataSampler(network, otherFixed));

        Evidence soft = new DefaultEvidence(network);
        soft.setStates(b, new double[] {0.5, 1});
        // Soft evidence passes construction and is refused only when a sample is taken.
        DataSampler softSampler = new DataSampler(network, soft);
        assertThrows(UnsupportedOperationException.class, () -> takeSample(softSampler, evidence, new RandomDefault(42), new DataSamplingOptions()));

        DataSampler sampler = new DataSampler(network);
        // Adding a node after the sampler is built makes the next takeSample fail with an
        // IllegalStateException.
        network.getNodes().add(new Node("C", new String[] {"c1", "c2"}));
        assertThrows(IllegalStateException.class, () -> takeSample(sampler, evidence, new RandomDefault(42), new DataSamplingOptions()));
    }
}
