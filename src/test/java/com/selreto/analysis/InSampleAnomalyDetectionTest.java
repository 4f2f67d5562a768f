/*
 * Checks InSampleAnomalyDetection, whose learn step hands a copy of the network and a reader
 * command to the caller's callback once per partition and whose test step scores one case of
 * evidence. A single node A with fixed probabilities makes the ranking of states known: the least
 * likely state must score exactly 0 and the most likely exactly 1. Refusals cover evidence from
 * another network and temporal networks.
 */
package com.selreto.analysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.selreto.Network;
import com.selreto.Node;
import com.selreto.Table;
import com.selreto.TemporalType;
import com.selreto.Variable;
import com.selreto.data.DataTable;
import com.selreto.data.DataTableEvidenceReaderCommandFactory;
import com.selreto.data.ReaderOptions;
import com.selreto.data.VariableReference;
import com.selreto.inference.DefaultEvidence;
import com.selreto.inference.Evidence;
import com.selreto.inference.VariableEliminationInferenceFactory;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.Before;
import org.junit.Test;

public class InSampleAnomalyDetectionTest {

    private Network network;
    private Variable a;
    private DataTableEvidenceReaderCommandFactory data;
    private InSampleAnomalyDetectionOptions options;

    /**
     * One node A with P = 0.1, 0.2, 0.3, 0.4; 40 rows cycling a1..a4, in blocks of four per
     * partition so that each fold trains on every state.
     */
    @Before
    public void setUp() {
        network = new Network("Anomaly");
        Node node = new Node("A", new String[] {"a1", "a2", "a3", "a4"});
        network.getNodes().add(node);
        // The callbacks here change no tables, so scoring relies on these probabilities as copied
        // into each learned network.
        Table table = (Table) node.newDistribution();
        table.copyFrom(new double[] {0.1, 0.2, 0.3, 0.4});
        node.setDistribution(table);
        a = node.getVariables().get(0);

        DataTable rows = new DataTable();
        rows.addColumn("A");
        rows.addColumn("fold");
        for (int i = 0; i < 40; i++) {
            // Row i holds state a(i mod 4 + 1) in fold i / 4 mod 2: rows 0 to 3 are fold 0, rows 4
            // to 7 fold 1, so each block of four holds every state.
            rows.addRow("a" + (i % 4 + 1), i / 4 % 2);
        }
        // The last argument names the column that assigns rows to partitions.
        data = new DataTableEvidenceReaderCommandFactory(rows,
                Collections.singletonList(new VariableReference(a, "A")), new ReaderOptions(null), "fold");

        options = new InSampleAnomalyDetectionOptions();
        options.setInferenceFactory(new VariableEliminationInferenceFactory());
        // Two partitions match the fold values 0 and 1, giving one callback per fold.
        options.setPartitions(2);
    }

    private double score(InSampleAnomalyDetection detection, int state) {
        Evidence evidence = new DefaultEvidence(network);
        // A hard finding on the state at this index.
        evidence.setState(a, state);
        return detection.test(evidence).getScore();
    }

    /** The least likely state scores 0, the most likely 1, one between strictly inside. */
    @Test
    public void learnAndTest() {
        List<Network> learned = new ArrayList<>();
        InSampleAnomalyDetection detection = InSampleAnomalyDetection.learn(network, data,
                (copy, command) -> learned.add(copy), options);
        // One callback per partition, each given a network other than the original.
        assertEquals(2, learned.size());
        assertNotSame(network, learned.get(0));

        // State 0 has the lowest probability 0.1 and scores exactly 0; state 3, with 0.4, scores
        // exactly 1.
        assertEquals(0.0, score(detection, 0), 0.0);
        assertEquals(1.0, score(detection, 3), 0.0);
        double between = score(detection, 1);
        // State 1 (0.2) must fall strictly between, and the message shows the score if it does
        // not.
        assertTrue(String.valueOf(between), between > 0 && between < 1);
    }

    @Test
    public void refusals() {
        InSampleAnomalyDetection detection = InSampleAnomalyDetection.learn(network, data, (copy, command) -> { }, options);
        // Evidence over a copy of the network is refused.
        assertThrows(IllegalArgumentException.class, () -> detection.test(new DefaultEvidence(network.copy())));

        Network series = new Network("Series");
        Node x = new Node("X", new String[] {"x1", "x2"});
        x.setTemporalType(TemporalType.TEMPORAL);
        series.getNodes().add(x);
        // A network with a temporal node is refused at learn time.
        assertThrows(UnsupportedOperationException.class,
                () -> InSampleAnomalyDetection.learn(series, data, (copy, command) -> { }, options));
    }
}
