package com.selreto.causal;

import static com.selreto.causal.CausalNetworks.causalNodes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.selreto.Link;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.Table;
import com.selreto.inference.DefaultEvidence;
import com.selreto.inference.Evidence;
import com.selreto.inference.InterventionType;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.Test;

/**
 * BackdoorGraph and IndirectGraph edit the network in place, so each case builds a fresh one.
 */
public class GraphConversionTest {

    private static String links(Network network) {
        List<String> list = new ArrayList<>();
        for (Node node : network.getNodes()) {
            for (Link link : node.getLinksOut()) {
                list.add(link.getFrom().getName() + "->" + link.getTo().getName());
            }
        }
        Collections.sort(list);
        return list.toString();
    }

    /** C plus W, a child of X that lies on no path to Y. */
    private static Network confoundedWithW() {
        Network network = CausalNetworks.confounded();
        Node w = new Node("W", new String[] {"F", "T"});
        network.getNodes().add(w);
        network.getLinks().add(new Link(network.getNodes().get("X", true), w));
        return network;
    }

    private static String backdoor(boolean proper) {
        Network network = confoundedWithW();
        BackdoorGraphOptions options = new BackdoorGraphOptions();
        options.setIsProper(proper);
        BackdoorGraph.convert(network, causalNodes(network, "X"), causalNodes(network, "Y"), options);
        return links(network);
    }

    /** The proper graph drops only the treatment's links toward the outcome; the plain one all of them. */
    @Test
    public void backdoorGraph() {
        assertEquals("[X->W, Z->X, Z->Y]", backdoor(true));
        assertEquals("[Z->X, Z->Y]", backdoor(false));

        Network network = confoundedWithW();
        Evidence evidence = new DefaultEvidence(network);
        evidence.setState(CausalNetworks.variable(network, "X").getStates().get(1), null, InterventionType.DO);
        BackdoorGraph.convert(network, evidence, new Table(CausalNetworks.variable(network, "Y")), new BackdoorGraphOptions());
        assertEquals("[X->W, Z->X, Z->Y]", links(network));

        assertThrows(IllegalArgumentException.class,
                () -> BackdoorGraph.convert(network, new ArrayList<CausalNode>(), causalNodes(network, "Y"), new BackdoorGraphOptions()));
    }

    /** Only the treatment's direct links to the outcomes go; no treatments is no change, no outcomes an error. */
    @Test
    public void indirectGraph() {
        Network e = CausalNetworks.mediated();
        IndirectGraph.convert(e, new ArrayList<CausalNode>(), causalNodes(e, "Y"), new IndirectGraphOptions());
        assertEquals("[M->Y, X->M, X->Y, Z->X, Z->Y]", links(e));
        IndirectGraph.convert(e, causalNodes(e, "X"), causalNodes(e, "Y"), new IndirectGraphOptions());
        assertEquals("[M->Y, X->M, Z->X, Z->Y]", links(e));
        assertThrows(IllegalArgumentException.class,
                () -> IndirectGraph.convert(e, causalNodes(e, "X"), new ArrayList<CausalNode>(), new IndirectGraphOptions()));
    }
}
