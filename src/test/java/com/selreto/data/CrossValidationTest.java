/*
 * Checks how a DataTable evidence reader command factory splits rows into cross-validation
 * partitions, and how CrossValidation.kFold drives learning, testing and combining. setUp builds a
 * one-node network whose six states name the six rows, plus a partition column P. readIds drains a
 * command's reader into the list of state names read, and factory builds commands over the shared
 * table with or without P. The k-fold test records every callback in order, so the call sequence
 * itself is asserted.
 */
package com.selreto.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.selreto.Network;
import com.selreto.Node;
import com.selreto.Variable;
import com.selreto.inference.DefaultEvidence;
import com.selreto.inference.Evidence;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.Before;
import org.junit.Test;

public class CrossValidationTest {

    private Network network;
    private Variable id;
    private DataTable table;

    @Before
    public void setUp() {
        network = new Network("Rows");
        network.getNodes().add(new Node("Id", new String[] {"A", "B", "C", "D", "E", "F"}));
        id = network.getVariables().get("Id");
        table = new DataTable();
        table.addColumn("Id");
        table.addColumn("P");
        String[] ids = {"A", "B", "C", "D", "E", "F"};
        // Partition numbers per row: C and D are in partition 1, B and E in partition 0, and A and
        // F in partition 2.
        int[] partitions = {2, 0, 1, 1, 0, 2};
        for (int i = 0; i < ids.length; i++) {
            table.addRow(ids[i], partitions[i]);
        }
    }

    private List<String> readIds(EvidenceReaderCommand command) {
        List<String> ids = new ArrayList<String>();
        // One Evidence is reused for every row, and each successful read sets Id again before its
        // state name is taken.
        Evidence evidence = new DefaultEvidence(network);
        EvidenceReader reader = command.executeReader();
        while (reader.read(evidence, new DefaultReadOptions())) {
            ids.add(id.getStates().get(evidence.getState(id)).getName());
        }
        reader.close();
        return ids;
    }

    private EvidenceReaderCommandFactory factory(String partitionColumn) {
        List<VariableReference> references = new ArrayList<VariableReference>();
        references.add(new VariableReference(id, "Id"));
        // A null partition column makes createPartitioned fall back to row ordinals, as the second
        // test checks.
        return new DataTableEvidenceReaderCommandFactory(table, references, new ReaderOptions(null), partitionColumn);
    }

    /** A partitioned command reads only the rows its partitioning selects. */
    @Test
    public void partitionedCommandReadsSelectedRows() {
        EvidenceReaderCommandFactory factory = factory("P");
        assertEquals(Arrays.asList("C", "D"), readIds(factory.createPartitioned(network, new DataPartitioning(1, false), 3)));
        // With the second DataPartitioning argument true, the selection is inverted, so the other
        // four rows are read.
        assertEquals(Arrays.asList("A", "B", "E", "F"), readIds(factory.createPartitioned(network, new DataPartitioning(1, true), 3)));
        // create ignores partitioning and reads all six rows.
        assertEquals(6, readIds(factory.create(network)).size());
    }

    /** Without a partition column, a row's partition is its ordinal modulo the count. */
    @Test
    public void partitionsByOrdinalWithoutColumn() {
        EvidenceReaderCommandFactory factory = factory(null);
        // Ordinals 0 to 5 modulo 3 give A 0, B 1, C 2, D 0, E 1 and F 2, so partition 1 holds B
        // and E.
        assertEquals(Arrays.asList("B", "E"), readIds(factory.createPartitioned(network, new DataPartitioning(1, false), 3)));
        assertEquals(Arrays.asList("A", "C", "D", "F"), readIds(factory.createPartitioned(network, new DataPartitioning(1, true), 3)));
    }

    /** Each fold learns on the others, tests its own rows once; results in fold order reach combine. */
    @Test
    public void kFoldLearnsAndTestsEachFold() {
        final EvidenceReaderCommandFactory factory = factory("P");
        final List<String> calls = new ArrayList<String>();
        final List<String> tested = new ArrayList<String>();

        // Each fold i trains on the rows whose P is not i and tests on those whose P is i. With
        // second argument 1, one score comes back and combine runs once with index 0.
        CrossValidationScore[] scores = CrossValidation.kFold(3, 1, new CrossValidationActions() {
            public CrossValidationNetwork learn(DataPartitioning training) {
                calls.add("learn " + readIds(factory.createPartitioned(network, training, 3)));
                return new DefaultCrossValidationNetwork(network);
            }

            public CrossValidationTestResult[] test(DataPartitioning testPartitioning, CrossValidationNetwork learned) {
                // The network handed to test is the one learn returned for the same fold.
                assertSame(network, learned.getNetwork());
                List<String> ids = readIds(factory.createPartitioned(learned.getNetwork(), testPartitioning, 3));
                calls.add("test " + ids);
                tested.addAll(ids);
                // One result per fold, carrying the fold's row count 2 and its ids.
                return new CrossValidationTestResult[] {new DefaultCrossValidationTestResult(ids.size(), ids, (double) ids.size())};
            }

            public CrossValidationScore combine(int index, CrossValidationTestResult[] results) {
                calls.add("combine " + index + " " + results[0].getValue() + results[1].getValue() + results[2].getValue());
                // UNWEIGHTED_SUM adds the three folds' counts, 2 + 2 + 2 = 6, which is the score
                // asserted below.
                return new DefaultCrossValidationScore(CrossValidation.combine(Arrays.asList(results), CrossValidationCombineMethod.UNWEIGHTED_SUM));
            }
        });

        assertEquals(Arrays.asList(
                "learn [A, C, D, F]", "test [B, E]",
                "learn [A, B, E, F]", "test [C, D]",
                "learn [B, C, D, E]", "test [A, F]",
                "combine 0 [B, E][C, D][A, F]"), calls);
        // Sorting shows that, across the folds, each row was tested exactly once.
        Collections.sort(tested);
        assertEquals(Arrays.asList("A", "B", "C", "D", "E", "F"), tested);
        assertEquals(1, scores.length);
        assertEquals(6.0, scores[0].getScore(), 0.0);
    }
}
