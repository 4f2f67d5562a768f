package com.selreto.causal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.selreto.Network;
import com.selreto.inference.CausalEffectKind;
import com.selreto.inference.InterventionType;
import com.selreto.inference.VariableEliminationInferenceFactory;
import org.junit.Test;

public class DisjunctiveCauseInferenceTest {

    private static DisjunctiveCauseQueryOptions options(Network network, String cause) {
        DisjunctiveCauseQueryOptions options = new DisjunctiveCauseQueryOptions();
        options.setCausalInferenceFactory(new VariableEliminationInferenceFactory());
        if (cause != null) {
            options.setCausesOfTreatmentsOrOutcomes(new DisjunctiveCauseSet(new DisjunctiveCauseSetNode(network.getNodes().get(cause, true))));
        }
        return options;
    }

    private static double pTrue(Network network, DisjunctiveCauseQueryOptions options) throws Exception {
        return CausalNetworks.query(new DisjunctiveCauseInference(network), network, 1, InterventionType.DO, options,
                new DisjunctiveCauseQueryOutput()).get(1);
    }

    /** Z causes both X and Y, so adjusting for it gives P(Y=T | do(X=T)) = 0.56. */
    @Test
    public void adjustsForTheGivenCauses() throws Exception {
        Network c = CausalNetworks.confounded();
        assertEquals(0.56, pTrue(c, options(c, "Z")), 1e-9);
    }

    /** The causes must be given; unobserved nodes and direct effects are not supported. */
    @Test
    public void refusals() {
        Network c = CausalNetworks.confounded();
        assertThrows(IllegalArgumentException.class, () -> pTrue(c, options(c, null)));
        DisjunctiveCauseQueryOptions direct = options(c, "Z");
        direct.setCausalEffectKind(CausalEffectKind.DIRECT);
        assertThrows(UnsupportedOperationException.class, () -> pTrue(c, direct));
        Network d = CausalNetworks.frontDoor();
        assertThrows(UnsupportedOperationException.class, () -> pTrue(d, options(d, "M")));
    }
}
