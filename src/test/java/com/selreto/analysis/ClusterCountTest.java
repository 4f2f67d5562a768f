/*
 * Exercises ClusterCount.detect, which tries each candidate number of clusters on a network of its
 * own whose cluster node carries states Cluster1 up to that count, and leaves the caller's cluster
 * variable as it was. For every count and partition it asks the supplied actions for an evidence
 * reader and a learning step, then sums the log-likelihood of the held-out rows. The learning step
 * here writes fixed tables instead of fitting data, so each expected score can be worked out by
 * hand. The second test covers the inputs detect refuses.
 */
package com.selreto.analysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.selreto.Link;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.Variable;
import com.selreto.VariableValueType;
import com.selreto.data.DataPartitioning;
import com.selreto.data.DataTable;
import com.selreto.data.DataTableEvidenceReaderCommandFactory;
import com.selreto.data.EvidenceReaderCommand;
import com.selreto.data.ReaderOptions;
import com.selreto.data.VariableReference;
import com.selreto.inference.VariableEliminationInferenceFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.Before;
import org.junit.Test;

public class ClusterCountTest {

    private Network network;
    private Variable cluster;
    private ClusterCountOptions options;
    /**
     * One entry per learn call, in call order: the cluster state names joined by spaces, which
     * shows how many states detect gave the cluster for that run.
     */
    private final List<String> learnedStates = new ArrayList<String>();
    private ClusterCountActions actions;

    /**
     * Cluster -> X, and a column X of 6 x1 and 2 x2. Learning is fixed: P(Cluster) uniform and
     * P(x1 | every cluster) 0.5 with one cluster, else 0.75.
     */
    @Before
    public void setUp() {
        network = new Network("Clusters");
        Node clusterNode = new Node("Cluster", new String[] {"c1", "c2"});
        Node x = new Node("X", new String[] {"x1", "x2"});
        network.getNodes().add(clusterNode);
        network.getNodes().add(x);
        network.getLinks().add(new Link(clusterNode, x));
        // The variable handed to detect; its two states c1 and c2 are checked afterwards to be
        // unchanged.
        cluster = clusterNode.getVariables().get(0);

        DataTable table = new DataTable();
        table.addColumn("X");
        // Six x1 and two x2 rows, which fixes the expected scores at 6 and 2 log terms.
        for (String value : new String[] {"x1", "x1", "x2", "x1", "x1", "x2", "x1", "x1"}) {
            table.addRow(value);
        }
        final DataTableEvidenceReaderCommandFactory factory = new DataTableEvidenceReaderCommandFactory(table,
                Collections.singletonList(new VariableReference(x.getVariables().get(0), "X")), new ReaderOptions(null), null);

        actions = new ClusterCountActions() {
            public EvidenceReaderCommand createEvidenceReaderCommand(Network net, DataPartitioning partitioning) {
                // The partitioning is supplied by detect, so each call reads the rows that
                // partitioning assigns.
                return factory.createPartitioned(net, partitioning, 2);
            }

            public void learn(Network net, EvidenceReaderCommand command) {
                // Looked up by name in the network received rather than taken from setUp, because
                // that network carries the trial count's cluster states, one state for count 1
                // though the setUp node has two.
                Node learnedCluster = net.getNodes().get("Cluster");
                int k = learnedCluster.getVariables().get(0).getStates().size();
                StringBuilder names = new StringBuilder();
                double[] prior = new double[k];
                // Two entries per cluster state, x1 then x2, matching Cluster as the only parent
                // of X.
                double[] likelihood = new double[2 * k];
                for (int i = 0; i < k; i++) {
                    names.append(learnedCluster.getVariables().get(0).getStates().get(i).getName()).append(' ');
                    prior[i] = 1.0 / k;
                    // Every cluster gets the same likelihood, so the score depends only on k: with
                    // k = 1 each row scores ln 0.5; with k = 2 each x1 row scores ln 0.75 and each
                    // x2 row ln 0.25.
                    likelihood[2 * i] = k == 1 ? 0.5 : 0.75;
                    likelihood[2 * i + 1] = 1 - likelihood[2 * i];
                }
                learnedStates.add(names.toString().trim());
                AnalysisNetworks.setTable(learnedCluster, prior);
                AnalysisNetworks.setTable(net.getNodes().get("X"), likelihood);
            }
        };

        options = new ClusterCountOptions();
        // Two partitions, so learn runs twice per count, once per fold.
        options.setPartitions(2);
        options.setInferenceFactory(new VariableEliminationInferenceFactory());
    }

    /** The summed test log-likelihood of each count, in input order and best first. */
    @Test
    public void detect() {
        // Counts are given in order 1 then 2; getScores keeps that order.
        ClusterCountOutput output = ClusterCount.detect(network, cluster, Arrays.asList(1, 2), actions, options);
        assertEquals(1, output.getScores().get(0).getClusterCount());
        // 8 ln 0.5 is about -5.545, below the -4.499 that 6 ln 0.75 + 2 ln 0.25 gives for two
        // clusters.
        assertEquals(8 * Math.log(0.5), output.getScores().get(0).getScore(), 1e-9);
        assertEquals(2, output.getScores().get(1).getClusterCount());
        assertEquals(6 * Math.log(0.75) + 2 * Math.log(0.25), output.getScores().get(1).getScore(), 1e-9);
        // Sorted best first: -4.499 beats -5.545, so count 2 leads.
        assertEquals(2, output.getSortedScores().get(0).getClusterCount());
        assertEquals(1, output.getSortedScores().get(1).getClusterCount());
        // Two learn calls per count, counts in input order.
        assertEquals(Arrays.asList("Cluster1", "Cluster1", "Cluster1 Cluster2", "Cluster1 Cluster2"), learnedStates);
        assertEquals(2, cluster.getStates().size());
        assertEquals("c1", cluster.getStates().get(0).getName());
    }

    /** Counts without 1, a count of 0 and a continuous cluster are refused. */
    @Test
    public void refusesBadCountsAndContinuousCluster() {
        // A list without 1 is refused, and so is one holding 0 even though 1 is present.
        assertThrows(IllegalArgumentException.class, () -> ClusterCount.detect(network, cluster, Arrays.asList(2, 3), actions, options));
        assertThrows(IllegalArgumentException.class, () -> ClusterCount.detect(network, cluster, Arrays.asList(0, 1), actions, options));
        // A continuous node is added so its variable can be passed as the cluster.
        Node continuous = new Node("Y", VariableValueType.CONTINUOUS);
        network.getNodes().add(continuous);
        assertThrows(IllegalArgumentException.class,
                () -> ClusterCount.detect(network, continuous.getVariables().get(0), Arrays.asList(1, 2), actions, options));
    }
}
