package com.selreto.learning.structure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.selreto.Link;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.data.DataTable;
import com.selreto.data.DataTableEvidenceReaderCommandFactory;
import com.selreto.data.EvidenceReaderCommandFactory;
import com.selreto.data.ReaderOptions;
import com.selreto.data.VariableReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Two-state nodes without links named as given, states "x0", "x1" for node X, and a data table of
 * cases with the given count for each combination of states (binary order, the first node the
 * highest bit). With a missing column, that column's cell is empty in every row whose number is a
 * multiple of missingEvery.
 */
final class CaseData {
    final Network network = new Network();
    final List<Node> nodes = new ArrayList<>();
    final EvidenceReaderCommandFactory factory;

    CaseData(int[] counts, String... names) {
        this(counts, null, 0, names);
    }

    CaseData(int[] counts, String missing, int missingEvery, String... names) {
        DataTable table = new DataTable();
        List<VariableReference> references = new ArrayList<>();
        for (String name : names) {
            String state = name.toLowerCase();
            Node node = new Node(name, new String[] {state + "0", state + "1"});
            network.getNodes().add(node);
            nodes.add(node);
            table.addColumn(name);
            references.add(new VariableReference(node.getVariables().get(0), name));
        }
        for (int i = 0; i < counts.length; i++) {
            for (int n = 0; n < counts[i]; n++) {
                Object[] row = new Object[names.length];
                for (int v = 0; v < names.length; v++) {
                    row[v] = names[v].toLowerCase() + ((i >> (names.length - 1 - v)) & 1);
                    if (names[v].equals(missing) && table.getRowCount() % missingEvery == 0) {
                        row[v] = null;
                    }
                }
                table.addRow(row);
            }
        }
        factory = new DataTableEvidenceReaderCommandFactory(table, references, new ReaderOptions(null), null);
    }

    Node node(String name) {
        return network.getNodes().get(name, true);
    }

    /** The network's links as "X->Y", in order. */
    List<String> links() {
        List<String> result = new ArrayList<>();
        for (Link link : network.getLinks()) {
            result.add(link.getFrom().getName() + "->" + link.getTo().getName());
        }
        return result;
    }

    /** Checks that the output lists the network's links, in order, each of the given type. */
    void assertOutputIsTheNetworksLinks(StructuralLearningOutput output, Class<? extends LinkOutput> type) {
        List<Link> links = new ArrayList<>();
        for (LinkOutput linkOutput : output.getLinkOutputs()) {
            assertEquals(type, linkOutput.getClass());
            links.add(linkOutput.getLink());
        }
        assertEquals(network.getLinks(), links);
    }

    static void assertUnsupported(Runnable learn) {
        try {
            learn.run();
            fail();
        } catch (UnsupportedOperationException expected) {
        }
    }
}
