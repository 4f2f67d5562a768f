/*
 * Builds and propagates a relevance tree by hand, the way the relevance tree engine does.
 * Requisite nodes are collected into an EvidenceCollector, and their factors are turned into index
 * maps and status arrays. A TreePropagator is then driven through Triangulator.runInference, and
 * finish() yields the cliques. assertCliques compares each clique with variable elimination's
 * joint over the same variables under the same evidence, and compares the total log likelihood.
 * The tests cover a discrete loop under sum and max propagation and a conditional linear Gaussian
 * chain.
 */
package com.selreto.inference;

import static com.selreto.inference.LoopyBeliefInferenceTest.setTable;
import static com.selreto.inference.RelevanceTreeInferenceTest.node;
import static com.selreto.inference.RelevanceTreeInferenceTest.setGaussian;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selreto.CLGaussian;
import com.selreto.Distribution;
import com.selreto.Link;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.PropagationMethod;
import com.selreto.Table;
import com.selreto.VariableContext;
import com.selreto.VariableValueType;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.Test;

/**
 * Each clique of a propagated tree against variable elimination's joint over its variables, and
 * the tree's log likelihood against variable elimination's.
 */
public class TreePropagatorTest {

    private static final double DELTA = 1e-9;

    /**
     * Collects the requisite distributions and propagates them as the relevance tree engine does;
     * logLikelihood receives the evidence collector's total, the propagator's and the roots'.
     */
    private static DistributionGroup propagate(Network network, Evidence evidence, PropagationMethod method,
            Holder<Double> logLikelihood) {
        // The node count sizes the distribution cache, the collector and the propagation state.
        int n = network.getNodes().size();
        AbsorbedDistributionCache cache = new AbsorbedDistributionCache(n);
        EvidenceCollector collector = new EvidenceCollector(evidence, cache, n);
        Node[] nodes = network.getNodes().toArray(new Node[0]);
        // Each node the propagation state passes to the callback is added to the collector with
        // its time and flag.
        new PropagationState(n).propagate(nodes, new Integer[n], n, null, evidence, false,
                (node, time, flag) -> collector.addNode(node, time, flag), false, null, method);
        // The collector decides the factor count; copyTo fills the array.
        Distribution[] factors = new Distribution[collector.getSize()];
        collector.copyTo(factors);
        // A single CLGaussian among the factors is enough to make the status computation treat the
        // problem as Gaussian.
        boolean gaussian = false;
        for (Distribution factor : factors) {
            gaussian |= factor instanceof CLGaussian;
        }
        IndexMaps<int[][], Map<Integer, Integer>, NodeList, IntegerList> maps = new IndexMaps<>(null, null, null, null);
        CallStackScope.buildIndexMaps(network, factors, factors.length, maps);
        Pair<Decision[], int[]> status = new Pair<>(null, null);
        CallStackScope.computeStatusArrays(maps.third.size, factors, gaussian, n, maps.second, evidence, status);
        // Clique variable i pairs entry i of the node list with entry i of the integer list built
        // in maps.
        TreePropagator propagator = new TreePropagator(network, i -> factors[i],
                i -> new NodeVariablePair(maps.third.values[i], maps.fourth.values[i]), evidence, status.first, cache,
                maps.second, method);
        // The propagator receives the tree-building callbacks from runInference; finish() returns
        // the resulting group of tree nodes.
        Triangulator.runInference(maps.first, maps.third.size, status.first, status.second,
                CallStackScope.getNodeStateCounts(maps.third.size, maps.third.values), propagator, false);
        DistributionGroup group = propagator.finish();
        // The likelihood sums the collector's log total, the propagator's own, and each root's
        // below.
        double total = collector.getLogTotal() + propagator.logLikelihood();
        for (TreeNode treeNode : group.nodes) {
            // A tree node without a marginal is a root; its table is summed for SUM or maximized
            // for MAX, so a root table {0.02, 0.05} adds log 0.07 or log 0.05, and an all-zero
            // root adds negative infinity.
            if (treeNode.marginal == null) {
                Table table = treeNode.distribution.getTable();
                double value = 0;
                for (int i = 0; i < table.size(); i++) {
                    value = method == PropagationMethod.MAX ? Math.max(value, table.get(i)) : value + table.get(i);
                }
                total += Math.log(value);
            }
        }
        logLikelihood.value = total;
        // The method is applied only after the roots' raw tables have fed the likelihood.
        group.applyMethod(method);
        return group;
    }

    /**
     * Checks every clique against variable elimination under the same evidence, and the log
     * likelihood; returns the number of cliques.
     */
    private static int assertCliques(Network network, Evidence evidence, PropagationMethod method) throws Exception {
        Holder<Double> logLikelihood = new Holder<>(0.0);
        DistributionGroup group = propagate(network, evidence, method, logLikelihood);
        VariableEliminationInference inference = new VariableEliminationInference(network);
        // Copying the evidence gives variable elimination exactly the evidence the tree saw.
        inference.getEvidence().copy(evidence);
        VariableEliminationQueryOptions options = new VariableEliminationQueryOptions();
        options.setPropagation(method);
        options.setLogLikelihood(true);
        List<Distribution> expected = new ArrayList<>();
        for (TreeNode treeNode : group.nodes) {
            // The expected joint covers the clique's sorted variables and uses the same
            // distribution type as the clique.
            List<VariableContext> contexts = new ArrayList<>(treeNode.distribution.getSortedVariables());
            Distribution joint = treeNode.distribution instanceof CLGaussian ? new CLGaussian(contexts)
                    : new Table(contexts);
            inference.getQueryDistributions().add(joint);
            expected.add(joint);
        }
        VariableEliminationQueryOutput output = new VariableEliminationQueryOutput();
        inference.query(options, output);
        assertEquals(output.getLogLikelihood(), logLikelihood.value, DELTA);
        for (int i = 0; i < expected.size(); i++) {
            Distribution actual = group.nodes.get(i).distribution;
            // A copy is normalized, so the group's own tables stay as propagated while matching
            // variable elimination's normalized answers.
            Table table = actual.getTable().copy();
            CallStackScope.normalizeTable(table, options);
            for (int j = 0; j < table.size(); j++) {
                assertEquals("clique " + i + " value " + j, expected.get(i).getTable().get(j), table.get(j), DELTA);
            }
            if (actual instanceof CLGaussian) {
                CLGaussian g = (CLGaussian) expected.get(i);
                CLGaussian h = (CLGaussian) actual;
                for (int r = 0; r < g.getTable().size(); r++) {
                    // Each pair of heads in row r has its covariance compared, followed by each
                    // head's mean.
                    for (int k = 0; k < g.getSortedContinuousHead().size(); k++) {
                        for (int l = 0; l < g.getSortedContinuousHead().size(); l++) {
                            assertEquals(g.getCovariance(r, k, l), h.getCovariance(r, k, l), DELTA);
                        }
                        assertEquals(g.getMean(r, k), h.getMean(r, k), DELTA);
                    }
                }
            }
        }
        // Tests use the count to require more than one clique, so messages between cliques are
        // exercised.
        return group.nodes.size();
    }

    /**
     * A -> B, A -> C, B -> D, C -> D and C -> E, with evidence on D and E, under sum and max
     * propagation.
     */
    @Test
    public void discreteLoop() throws Exception {
        Network network = RelevanceTreeInferenceTest.loop();
        Node c = network.getNodes().get("C");
        Node d = network.getNodes().get("D");
        Node e = node(network, "E");
        network.getLinks().add(new Link(c, e));
        setTable(e, 0.2, 0.8, 0.7, 0.3);
        Evidence evidence = new DefaultEvidence(network);
        // D is observed True and E gets soft evidence with weights 0.4 and 1.
        evidence.setState(d.getVariables().get(0), 1);
        evidence.setStates(e.getVariables().get(0), new double[] {0.4, 1});
        assertTrue(assertCliques(network, evidence, PropagationMethod.SUM) > 1);
        assertCliques(network, evidence, PropagationMethod.MAX);
    }

    /**
     * D -> X -> Y -> Z, X, Y and Z continuous, with evidence on Z: the cliques' Gaussians are
     * conditioned on it, and the message from the clique that keeps Z carries Z to a clique that
     * instantiates it.
     */
    @Test
    public void conditionalLinearGaussianChain() throws Exception {
        Network network = new Network("Chain");
        Node d = node(network, "D");
        Node x = new Node("X", VariableValueType.CONTINUOUS);
        Node y = new Node("Y", VariableValueType.CONTINUOUS);
        Node z = new Node("Z", VariableValueType.CONTINUOUS);
        network.getNodes().add(x);
        network.getNodes().add(y);
        network.getNodes().add(z);
        network.getLinks().add(new Link(d, x));
        network.getLinks().add(new Link(x, y));
        network.getLinks().add(new Link(y, z));
        setTable(d, 0.4, 0.6);
        setGaussian(x, new double[] {-1, 2}, new double[] {1, 0.5}, 0);
        setGaussian(y, new double[] {0.5}, new double[] {2}, 0.8);
        setGaussian(z, new double[] {-0.3}, new double[] {0.7}, 1.5);
        Evidence evidence = new DefaultEvidence(network);
        evidence.set(z.getVariables().get(0), 1.2);
        assertTrue(assertCliques(network, evidence, PropagationMethod.SUM) > 1);
    }
}
