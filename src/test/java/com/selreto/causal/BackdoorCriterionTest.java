package com.selreto.causal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selreto.Network;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

public class BackdoorCriterionTest {

    private final Network network = CausalNetworks.confounded();
    private final BackdoorCriterion criterion = new BackdoorCriterion(network);
    private final List<CausalNode> treatments = nodes("X");
    private final List<CausalNode> outcomes = nodes("Y");
    private final List<CausalNode> none = new ArrayList<>();

    private List<CausalNode> nodes(String... names) {
        return CausalNetworks.causalNodes(network, names);
    }

    private BackdoorValidationOptions adjustFor(String... names) {
        return new BackdoorValidationOptions(CausalNetworks.adjustmentSet(network, names));
    }

    /** The confounder Z is the one backdoor set of X -> Y; validation agrees. */
    @Test
    public void identifiesAndValidatesTheConfounder() {
        BackdoorCriterionOutput output = (BackdoorCriterionOutput) criterion.identify(treatments, outcomes, none, new BackdoorCriterionOptions());

        assertEquals(1, output.getSets().size());
        List<AdjustmentSetNode> set = output.getSets().get(0).getNodes();
        assertEquals(1, set.size());
        assertSame(network.getNodes().get("Z", true), set.get(0).getNode());

        criterion.validate(treatments, outcomes, none, adjustFor("Z"));
        assertTrue(criterion.isValid(treatments, outcomes, none, adjustFor("Z")));
    }

    /** Only a set that leaves X and Y d-connected is invalid (false); a set holding an outcome is an argument error. */
    @Test
    public void invalidSetsAndArgumentErrors() {
        assertFalse(criterion.isValid(treatments, outcomes, none, adjustFor()));
        try {
            criterion.validate(treatments, outcomes, none, adjustFor());
            fail();
        } catch (ValidationException expected) {
            assertEquals("Adjustment set does not d-separate treatments and outcomes, given the evidence, in the proper backdoor graph.", expected.getMessage());
        }
        try {
            criterion.isValid(treatments, outcomes, none, adjustFor("Y"));
            fail();
        } catch (IllegalArgumentException expected) {
            assertEquals("Adjustment node [Y] cannot also be in [outcomes].", expected.getMessage());
        }
    }
}
