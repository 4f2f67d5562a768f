/*
 * Checks disjunctive-cause adjustment. Given the causes of treatment or outcome, it must reproduce
 * the backdoor answer on the confounded network. On a noisy network, nodes named in the options
 * must reach the expanded copy. Missing causes, direct effects and the front-door network must be
 * refused.
 */
package com.selreto.causal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.selreto.Network;
import com.selreto.Table;
import com.selreto.inference.CausalEffectKind;
import com.selreto.inference.Inference;
import com.selreto.inference.InterventionType;
import com.selreto.inference.QueryOptions;
import com.selreto.inference.RelevanceTreeInferenceFactory;
import com.selreto.inference.VariableEliminationInferenceFactory;
import org.junit.Test;

public class DisjunctiveCauseInferenceTest {

    /**
     * A null cause leaves the cause set unset, which the refusals test relies on.
     */
    private static DisjunctiveCauseQueryOptions options(Network network, String cause) {
        DisjunctiveCauseQueryOptions options = new DisjunctiveCauseQueryOptions();
        options.setCausalInferenceFactory(new VariableEliminationInferenceFactory());
        if (cause != null) {
            options.setCausesOfTreatmentsOrOutcomes(new DisjunctiveCauseSet(new DisjunctiveCauseSetNode(network.getNodes().get(cause, true))));
        }
        return options;
    }

    /**
     * Builds a new engine for each call, sets do(X=T) and returns P(Y=T).
     */
    private static double pTrue(Network network, DisjunctiveCauseQueryOptions options) throws Exception {
        return CausalNetworks.query(new DisjunctiveCauseInference(network), network, 1, InterventionType.DO, options,
                new DisjunctiveCauseQueryOutput()).get(1);
    }

    /** Z causes both X and Y, so adjusting for it gives P(Y=T | do(X=T)) = 0.56. */
    @Test
    public void adjustsForTheGivenCauses() throws Exception {
        Network c = CausalNetworks.confounded();
        // The same value as backdoor adjustment: 0.6 * 0.4 + 0.4 * 0.8.
        assertEquals(0.56, pTrue(c, options(c, "Z")), 1e-9);
    }

    /**
     * On N the options' nodes reach the expanded copy: with do(X1=T), adjusting for {X2} and the
     * disjunctive causes {X2} each give P(Y=T) = 1 - 0.9 * 0.2 * 0.7 = 0.874.
     */
    @Test
    public void noisyNetworkNodeOptions() throws Exception {
        Network n = CausalNetworks.noisy();
        BackdoorQueryOptions backdoor = new BackdoorQueryOptions();
        backdoor.setAdjustmentSetOverride(CausalNetworks.adjustmentSet(n, "X2"));
        DisjunctiveCauseQueryOptions disjunctive = options(n, "X2");
        // The default relevance tree, unlike variable elimination, refuses another network's variables.
        disjunctive.setCausalInferenceFactory(new RelevanceTreeInferenceFactory());
        // Both engines run the same query with their own kind of options, so the loop checks each
        // against one expected value.
        Inference[] engines = {new BackdoorInference(n), new DisjunctiveCauseInference(n)};
        QueryOptions[] options = {backdoor, disjunctive};
        for (int i = 0; i < engines.length; i++) {
            // do(X1=T) makes X1's noisy factor 1 - 0.8 = 0.2, while X2 keeps 1 - 0.5 * 0.6 = 0.7.
            engines[i].getEvidence().setState(CausalNetworks.variable(n, "X1").getStates().get(1), null, InterventionType.DO);
            Table query = new Table(CausalNetworks.variable(n, "Y"));
            engines[i].getQueryDistributions().add(query);
            engines[i].query(options[i], new BackdoorQueryOutput());
            assertEquals(0.874, query.get(1), 1e-9);
        }
    }

    /** The causes must be given; unobserved nodes and direct effects are not supported. */
    @Test
    public void refusals() {
        Network c = CausalNetworks.confounded();
        // Without any causes given, the query is an argument error.
        assertThrows(IllegalArgumentException.class, () -> pTrue(c, options(c, null)));
        DisjunctiveCauseQueryOptions direct = options(c, "Z");
        direct.setCausalEffectKind(CausalEffectKind.DIRECT);
        // Asking for the direct effect instead of the total effect is refused as unsupported.
        assertThrows(UnsupportedOperationException.class, () -> pTrue(c, direct));
        Network d = CausalNetworks.frontDoor();
        // In D the confounder U is marked unobserved.
        assertThrows(UnsupportedOperationException.class, () -> pTrue(d, options(d, "M")));
    }
}
