/*
 * Checks the identify methods of the backdoor, front-door and disjunctive-cause criteria on the
 * confounded, mediated and front-door networks from CausalNetworks. Results are compared as text:
 * each adjustment set becomes its node names, so "[[Z]]" is one set holding Z, "[[]]" is one empty
 * set and "[]" means no set was found. identify is called with node lists, and through byEvidence
 * with Evidence and a query Table, so both entry points are covered. Refusals are checked by
 * exception type.
 */
package com.selreto.causal;

import static com.selreto.causal.CausalNetworks.causalNodes;
import static com.selreto.causal.CausalNetworks.names;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.selreto.Network;
import com.selreto.Table;
import com.selreto.inference.CausalEffectKind;
import com.selreto.inference.DefaultEvidence;
import com.selreto.inference.Evidence;
import com.selreto.inference.InterventionType;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

/**
 * The three criteria's identify, in the list and evidence forms.
 */
public class IdentificationTest {

    /**
     * A shared empty list, passed as the third node-list argument of identify and of the
     * front-door legs.
     */
    private final List<CausalNode> none = new ArrayList<>();

    /**
     * names renders each set, and the list's toString wraps them, so one set {M, Z} gives "[[M,
     * Z]]".
     */
    private static String sets(List<? extends NodeSet> sets) {
        List<String> list = new ArrayList<>();
        for (NodeSet set : sets) {
            list.add(names(set));
        }
        return list.toString();
    }

    private static BackdoorCriterionOptions backdoorOptions(CausalEffectKind kind) {
        BackdoorCriterionOptions options = new BackdoorCriterionOptions();
        options.setCausalEffectKind(kind);
        return options;
    }

    /**
     * Wraps each named node as a DisjunctiveCauseSetNode. With no names the cause set is empty,
     * which the refusal test uses.
     */
    private static DisjunctiveCauseCriterionOptions causes(Network network, CausalEffectKind kind, String... names) {
        DisjunctiveCauseCriterionOptions options = new DisjunctiveCauseCriterionOptions();
        List<DisjunctiveCauseSetNode> nodes = new ArrayList<>();
        for (String name : names) {
            nodes.add(new DisjunctiveCauseSetNode(network.getNodes().get(name, true)));
        }
        options.setCausesOfTreatmentsOrOutcomes(new DisjunctiveCauseSet(nodes));
        options.setCausalEffectKind(kind);
        return options;
    }

    /** The sets of a backdoor or disjunctive-cause output. */
    private static String sets(IdentificationOutput output) {
        // Handles only backdoor and disjunctive-cause outputs; any other output is cast to
        // DisjunctiveCauseCriterionOutput.
        return sets(output instanceof BackdoorCriterionOutput ? ((BackdoorCriterionOutput) output).getSets()
                : ((DisjunctiveCauseCriterionOutput) output).getSets());
    }

    /** do(X=T) evidence gives the treatments and the query the outcomes; then Z is observed too. */
    private static String byEvidence(Network c, Identification criterion, IdentificationOptions options) {
        Evidence evidence = new DefaultEvidence(c);
        // State index 1 is X=T, and the DO intervention marks X as the treatment.
        evidence.setState(CausalNetworks.variable(c, "X").getStates().get(1), null, InterventionType.DO);
        Table query = new Table(CausalNetworks.variable(c, "Y"));
        // This first identify runs before Z has evidence. The same Evidence object is reused
        // below, so the order of the two calls decides which result each one reports.
        String unobserved = sets(criterion.identify(evidence, query, options));
        // Z is observed at state 0 with no intervention, which removes it from the sets in the
        // second call.
        evidence.setState(CausalNetworks.variable(c, "Z").getStates().get(0), null, InterventionType.NONE);
        return unobserved + " " + sets(criterion.identify(evidence, query, options));
    }

    /** Evidence nodes leave the sets: with Z observed the one set is empty. */
    @Test
    public void backdoorSetsFromEvidence() {
        Network c = CausalNetworks.confounded();
        // Without evidence on Z the one set is {Z}. Once Z is observed it leaves that set, giving
        // one empty set "[[]]" rather than no set "[]".
        assertEquals("[[Z]] [[]]", byEvidence(c, new BackdoorCriterion(c), new BackdoorCriterionOptions()));
    }

    /** The direct effect adjusts in the indirect graph (X -> Y removed), where X -> M -> Y must be blocked too. */
    @Test
    public void backdoorSetsForTotalAndDirectEffects() {
        Network e = CausalNetworks.mediated();
        BackdoorCriterion criterion = new BackdoorCriterion(e);
        List<CausalNode> x = causalNodes(e, "X");
        List<CausalNode> y = causalNodes(e, "Y");
        BackdoorCriterionOutput total = (BackdoorCriterionOutput) criterion.identify(x, y, none, backdoorOptions(CausalEffectKind.TOTAL));
        // The direct effect's set adds M, because once X -> Y is removed the path X -> M -> Y must
        // also be closed.
        BackdoorCriterionOutput direct = (BackdoorCriterionOutput) criterion.identify(x, y, none, backdoorOptions(CausalEffectKind.DIRECT));
        assertEquals("[[Z]]", sets(total.getSets()));
        assertEquals("[[M, Z]]", sets(direct.getSets()));
    }

    /** With U unobserved only the front door through M identifies X -> Y; its legs adjust for {} and {X}. */
    @Test
    public void frontDoorSets() {
        Network d = CausalNetworks.frontDoor();
        List<CausalNode> x = causalNodes(d, "X");
        List<CausalNode> y = causalNodes(d, "Y");
        // With U unobserved no backdoor set exists, so the list of sets is empty.
        BackdoorCriterionOutput backdoor = (BackdoorCriterionOutput) new BackdoorCriterion(d).identify(x, y, none, new BackdoorCriterionOptions());
        assertEquals("[]", sets(backdoor.getSets()));

        FrontDoorCriterion criterion = new FrontDoorCriterion(d);
        FrontDoorCriterionOutput output = (FrontDoorCriterionOutput) criterion.identify(x, y, none, new FrontDoorCriterionOptions());
        assertEquals("[[M]]", sets(output.getSets()));
        // The single front-door set {M} feeds both legs checked below.
        FrontDoorSet m = output.getSets().get(0);
        // The X -> M leg needs no adjustment, so it has one empty set.
        assertEquals("[[]]", sets(criterion.identifyXZ(x, m, none, new BackdoorCriterionOptions()).getSets()));
        // The M -> Y leg must adjust for X.
        assertEquals("[[X]]", sets(criterion.identifyZY(m, y, none, new BackdoorCriterionOptions()).getSets()));

        Network c = CausalNetworks.confounded();
        FrontDoorCriterionOutput onC = (FrontDoorCriterionOutput) new FrontDoorCriterion(c)
                .identify(causalNodes(c, "X"), causalNodes(c, "Y"), none, new FrontDoorCriterionOptions());
        // On C no mediator blocks X -> Y, so no front-door set is found.
        assertEquals("[]", sets(onC.getSets()));
    }

    @Test
    public void frontDoorRefusals() {
        Network d = CausalNetworks.frontDoor();
        FrontDoorCriterion criterion = new FrontDoorCriterion(d);
        List<CausalNode> x = causalNodes(d, "X");
        List<CausalNode> y = causalNodes(d, "Y");
        // A front-door set with no nodes, which both legs refuse with IllegalStateException.
        FrontDoorSet empty = new FrontDoorSet(new ArrayList<FrontDoorSetNode>());
        assertThrows(IllegalStateException.class, () -> criterion.identifyXZ(x, empty, none, new BackdoorCriterionOptions()));
        assertThrows(IllegalStateException.class, () -> criterion.identifyZY(empty, y, none, new BackdoorCriterionOptions()));
        FrontDoorCriterionOptions direct = new FrontDoorCriterionOptions();
        direct.setCausalEffectKind(CausalEffectKind.DIRECT);
        // The front-door criterion accepts only the total effect.
        assertThrows(UnsupportedOperationException.class, () -> criterion.identify(x, y, none, direct));
    }

    /** The causes less the evidence nodes make the one set. */
    @Test
    public void disjunctiveCauseSets() {
        Network c = CausalNetworks.confounded();
        // The cause set {Z}, less the observed Z, gives "[[]]", as in the backdoor case.
        assertEquals("[[Z]] [[]]", byEvidence(c, new DisjunctiveCauseCriterion(c), causes(c, CausalEffectKind.TOTAL, "Z")));
    }

    @Test
    public void disjunctiveCauseRefusals() {
        Network d = CausalNetworks.frontDoor();
        // An empty cause set on the front-door network is refused.
        assertThrows(UnsupportedOperationException.class, () -> new DisjunctiveCauseCriterion(d)
                .identify(causalNodes(d, "X"), causalNodes(d, "Y"), none, causes(d, CausalEffectKind.TOTAL)));
        Network c = CausalNetworks.confounded();
        // DIRECT is refused even when a cause is given.
        assertThrows(UnsupportedOperationException.class, () -> new DisjunctiveCauseCriterion(c)
                .identify(causalNodes(c, "X"), causalNodes(c, "Y"), none, causes(c, CausalEffectKind.DIRECT, "Z")));
    }
}
