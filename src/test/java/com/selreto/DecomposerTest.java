/*
 * Tests that Decomposer splits a node holding several variables into one node per variable, and
 * that ParameterCounter counts free parameters per network, node and distribution key. JUnit
 * builds a new instance for each test, so every test gets its own copy of the fixture: a discrete
 * node M with two binary variables and a link M -> C to a node C with two continuous variables.
 * Each joint state of M1 and M2 is one row of C's conditional Gaussian. Tests that need numbers
 * call setDistributions first; the counting test also counts once before it, while both
 * distributions are still null.
 */
package com.selreto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class DecomposerTest {

    private final Network network = new Network();

    /**
     * Two binary variables give M a table of 2 * 2 = 4 entries and give C four parent rows.
     */
    private final Node m = new Node("M", new Variable("M1", 2), new Variable("M2", 2));

    /**
     * C's two continuous variables are modelled jointly, so each row carries two means and a 2 x 2
     * covariance.
     */
    private final Node c = new Node("C", new Variable("C1", VariableValueType.CONTINUOUS), new Variable("C2", VariableValueType.CONTINUOUS));

    public DecomposerTest() {
        network.getNodes().add(m);
        network.getNodes().add(c);
        // This link makes M1 and M2 the discrete parents that select C's rows.
        network.getLinks().add(new Link(m, c));
    }

    /**
     * P(M1, M2) = (0.1, 0.2, 0.3, 0.4); C1, C2 given M1, M2 have unit variances, except in the
     * first row: means (1, 2) and covariance [[4, 2], [2, 3]].
     */
    private void setDistributions() {
        // The cast holds because M's variables are all discrete; the four values follow M1 then M2
        // order, with M2 varying fastest.
        Table pm = (Table) m.newDistribution();
        pm.copyFrom(new double[] {0.1, 0.2, 0.3, 0.4});
        m.setDistribution(pm);
        CLGaussian pc = (CLGaussian) c.newDistribution();
        // Rows 1 to 3 keep their default means and get unit variances; row 0 is set separately
        // below.
        for (int r = 1; r < 4; r++) {
            pc.setVariance(r, 0, 1);
            pc.setVariance(r, 1, 1);
        }
        pc.setMean(0, 0, 1);
        pc.setMean(0, 1, 2);
        pc.setVariance(0, 0, 4);
        // The covariance between C1 and C2 in row 0 is 2, which fills the off-diagonal of [[4, 2],
        // [2, 3]].
        pc.setCovariance(0, 0, 1, 2);
        pc.setVariance(0, 1, 3);
        c.setDistribution(pc);
    }

    @Test
    public void decomposeSplitsEachNodeByChainRule() {
        setDistributions();
        // The new network comes from getDecomposed on the result, and the nodes are read back from
        // it by position.
        Network parts = Decomposer.decompose(network, new DecomposeOptions()).getDecomposed();
        List<String> names = new ArrayList<>();
        for (Node node : parts.getNodes()) {
            names.add(node.getName());
        }
        // The new nodes are named after the old variables and keep the order of the nodes, then
        // the order of variables inside each node.
        assertEquals(Arrays.asList("M1", "M2", "C1", "C2"), names);
        // P(M1) = (0.1 + 0.2, 0.3 + 0.4) and P(M2 | M1 = first) = (0.1, 0.2) / 0.3
        Table m1 = parts.getNodes().get(0).getDistribution().getTable();
        Table m2 = parts.getNodes().get(1).getDistribution().getTable();
        // Indexes 0 and 1 of M2's table are its row for the first state of M1, so 0.1 / 0.3 = 1/3
        // and 0.2 / 0.3 = 2/3.
        assertArrayEquals(new double[] {0.3, 0.7, 1 / 3.0, 2 / 3.0}, new double[] {m1.get(0), m1.get(1), m2.get(0), m2.get(1)}, 1e-12);
        // first row: C1 ~ N(1, 4); C2 | C1 has weight 2/4, intercept 2 - 0.5 * 1, variance 3 - 2 * 2/4
        CLGaussian c1 = (CLGaussian) parts.getNodes().get(2).getDistribution();
        CLGaussian c2 = (CLGaussian) parts.getNodes().get(3).getDistribution();
        // The expected array shows that getWeight(0, 0, 0) returns C2's weight on C1 in row 0,
        // that C2's mean holds the intercept 1.5, and that its variance is 2.
        assertArrayEquals(new double[] {1, 4, 0.5, 1.5, 2},
                new double[] {c1.getMean(0, 0), c1.getVariance(0, 0), c2.getWeight(0, 0, 0), c2.getMean(0, 0), c2.getVariance(0, 0)}, 1e-12);
    }

    @Test
    public void decomposeRefusesWhatItCannotSplit() {
        setDistributions();
        ((CLGaussian) c.getDistribution()).setVariance(3, 1, 0);
        // With a zero variance for C2 in row 3, decomposition is refused.
        assertThrows(UnsupportedOperationException.class, () -> Decomposer.decompose(network, new DecomposeOptions()));
        c.getDistributionOptions().setHasZeroIntercepts(true);
        assertThrows(UnsupportedOperationException.class, () -> Decomposer.decompose(network, new DecomposeOptions()));
        // The option is switched back off before the noisy node is added.
        c.getDistributionOptions().setHasZeroIntercepts(false);
        // N gets no links and no distribution; only its noisy type is set.
        Node noisy = new Node("N", 2);
        network.getNodes().add(noisy);
        noisy.getDistributionOptions().setNoisyType(NoisyType.NOISY_OR_MAX);
        assertThrows(UnsupportedOperationException.class, () -> Decomposer.decompose(network, new DecomposeOptions()));
    }

    @Test
    public void countsParametersOfNetworkNodeAndKey() {
        // M: 2 * 2 - 1 = 3; C, for each of the 4 rows of M1, M2: 2 means and 3 covariances
        assertEquals(23, ParameterCounter.getParameterCount(network), 0);
        ParameterCountOptions options = new ParameterCountOptions();
        options.setExcludeNullDistributions(true);
        // With null distributions excluded and no distribution set yet, nothing is counted.
        assertEquals(0, ParameterCounter.getParameterCount(network, options), 0);
        setDistributions();
        // With both distributions set, the count matches the total reported before they existed.
        assertEquals(23, ParameterCounter.getParameterCount(network, options), 0);
        // For M, the key (0, null) covers the whole table, giving 3.
        assertEquals(3, ParameterCounter.getParameterCount(m, new NodeDistributionKey(0, null)), 0);
        // C's count by index 0 is 4 rows * (2 means + 3 covariances) = 20.
        assertEquals(20, ParameterCounter.getParameterCount(c, 0), 0);
    }

    @Test
    public void countsNoisyAndMixedParameters() {
        Node p = new Node("P", 3);
        Node n = new Node("N", 2);
        Node z = new Node("Z", VariableValueType.CONTINUOUS);
        Node f = new Node("F", VariableValueType.FUNCTION);
        network.getNodes().add(p);
        network.getNodes().add(n);
        network.getNodes().add(z);
        network.getNodes().add(f);
        // P is a discrete parent of both N and Z; the link from C makes Z a mixed node.
        network.getLinks().add(new Link(p, n));
        network.getLinks().add(new Link(p, z));
        network.getLinks().add(new Link(c, z));
        n.getDistributionOptions().setNoisyType(NoisyType.NOISY_OR_MAX);
        // noisy: (3 - 1)(2 - 1) for the parent P, 2 - 1 for the leak
        assertEquals(2, ParameterCounter.getParameterCount(n, new NodeDistributionKey(0, p)), 0);
        // A key whose second part is the node itself selects the leak term, which has 2 - 1 = 1
        // parameter.
        assertEquals(1, ParameterCounter.getParameterCount(n, new NodeDistributionKey(0, n)), 0);
        // mixed: for each of P's 3 states, a mean, a variance and weights on C1 and C2
        assertEquals(12, ParameterCounter.getParameterCount(z, 0), 0);
        z.getDistributionOptions().setHasZeroIntercepts(true);
        // With zero intercepts each row loses its mean, so the count becomes 3 * 3 = 9.
        assertEquals(9, ParameterCounter.getParameterCount(z, 0), 0);
        // M 3, C 20, P 2, N 2 + 1, Z 9; the function node is left out
        assertEquals(37, ParameterCounter.getParameterCount(network), 0);
        // The network total skips the function node, but asking for that node directly throws.
        assertThrows(IllegalArgumentException.class, () -> ParameterCounter.getParameterCount(f, 0));
    }
}
