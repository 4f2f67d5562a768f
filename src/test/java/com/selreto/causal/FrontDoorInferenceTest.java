/*
 * Checks that FrontDoorInference answers interventional queries on the front-door network by
 * adjusting through the mediator M. It also checks that a plain variable-elimination engine gives
 * the same number once the confounder U is observable. query from CausalNetworks takes the engine,
 * the network, a treatment state index, the intervention type, the options and an output. get(1)
 * reads the Y=T probability that the javadoc quotes. Refusals are checked for a network with no
 * mediator and for direct effects.
 */
package com.selreto.causal;

import static com.selreto.causal.CausalNetworks.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.selreto.CausalObservability;
import com.selreto.Network;
import com.selreto.inference.CausalEffectKind;
import com.selreto.inference.Inference;
import com.selreto.inference.InterventionType;
import com.selreto.inference.VariableEliminationInferenceFactory;
import org.junit.Test;

public class FrontDoorInferenceTest {

    /**
     * Returns new options on every call, with variable elimination as the causal inference
     * factory, so a setter used in one test never reaches another.
     */
    private static FrontDoorQueryOptions options() {
        FrontDoorQueryOptions options = new FrontDoorQueryOptions();
        options.setCausalInferenceFactory(new VariableEliminationInferenceFactory());
        return options;
    }

    /**
     * Through the mediator M: P(Y=T | do(X=T)) = 0.57, do(X=F) 0.33.
     */
    @Test
    public void adjustsThroughTheMediator() throws Exception {
        Network d = CausalNetworks.frontDoor();
        FrontDoorInference inference = new FrontDoorInference(d);
        // Index 1 is X=T and index 0 is X=F, matching the javadoc's 0.57 and 0.33.
        assertEquals(0.57, query(inference, d, 1, InterventionType.DO, options(), new FrontDoorQueryOutput()).get(1), 1e-9);
        assertEquals(0.33, query(inference, d, 0, InterventionType.DO, options(), new FrontDoorQueryOutput()).get(1), 1e-9);
    }

    /**
     * A plain engine answers X=T observed (0.69) but refuses do() while U is unobserved; once U is
     * observable it answers do(X=T) itself.
     */
    @Test
    public void plainEngineOnceTheConfounderIsObservable() throws Exception {
        Network d = CausalNetworks.frontDoor();
        VariableEliminationInferenceFactory factory = new VariableEliminationInferenceFactory();
        Inference plain = factory.createInferenceEngine(d);
        // Observing X=T gives 0.69, not the 0.57 of do(X=T). The gap is the effect of U
        // confounding X and Y.
        assertEquals(0.69, query(plain, d, 1, InterventionType.NONE, factory.createQueryOptions(), factory.createQueryOutput()).get(1), 1e-9);
        assertThrows(UnsupportedOperationException.class,
                () -> query(plain, d, 1, InterventionType.DO, factory.createQueryOptions(), factory.createQueryOutput()));
        // This changes d in place, which is why each test builds its own network.
        d.getNodes().get("U", true).setCausalObservability(CausalObservability.OBSERVABLE);
        assertEquals(0.57, query(plain, d, 1, InterventionType.DO, factory.createQueryOptions(), factory.createQueryOutput()).get(1), 1e-9);
    }

    /** On C no mediator blocks X -> Y; a direct effect is not supported. */
    @Test
    public void refusals() {
        Network c = CausalNetworks.confounded();
        FrontDoorInference inference = new FrontDoorInference(c);
        IllegalStateException none = assertThrows(IllegalStateException.class,
                () -> query(inference, c, 1, InterventionType.DO, options(), new FrontDoorQueryOutput()));
        // On C no mediator lies between X and Y, so no front-door set exists and the query stops
        // with this message.
        assertEquals("No front-door adjustments found.", none.getMessage());

        Network d = CausalNetworks.frontDoor();
        FrontDoorQueryOptions direct = options();
        // DIRECT is refused even on the network where the total effect is answered.
        direct.setCausalEffectKind(CausalEffectKind.DIRECT);
        assertThrows(UnsupportedOperationException.class,
                () -> query(new FrontDoorInference(d), d, 1, InterventionType.DO, direct, new FrontDoorQueryOutput()));
    }
}
