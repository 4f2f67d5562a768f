/*
 * Checks that abduction replaces evidence on an observed continuous variable with the posterior
 * mean of the characteristic variables, computed here by variable elimination on a Gaussian root K
 * with child O. The original observation is either kept or removed, depending on an option.
 * Discrete characteristics, evidence on characteristics, interventional observations and an empty
 * characteristic list are refused. JUnit builds a new instance for each test, so each test gets
 * its own network and evidence.
 */
package com.selreto.causal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.selreto.Network;
import com.selreto.Variable;
import com.selreto.inference.DefaultEvidence;
import com.selreto.inference.Evidence;
import com.selreto.inference.EvidenceType;
import com.selreto.inference.InterventionType;
import com.selreto.inference.VariableEliminationInferenceFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

public class AbductionTest {

    /**
     * O | K has mean k and variance 1, so with K ~ N(0, 1), Cov(K, O) = 1, Var(O) = 2 and E[K | O
     * = o] = o / 2.
     */
    private final Network g = CausalNetworks.gaussian("K", "O", 0, 1);
    private final Variable k = CausalNetworks.variable(g, "K");
    private final Variable o = CausalNetworks.variable(g, "O");
    private final Evidence evidence = new DefaultEvidence(g);

    private static AbductionOptions options() {
        AbductionOptions options = new AbductionOptions();
        options.setInferenceFactory(new VariableEliminationInferenceFactory());
        return options;
    }

    /**
     * O is always the abduction variable; only the characteristics and options vary between calls.
     */
    private void update(List<Variable> characteristics, AbductionOptions options) throws Exception {
        Abduction.update(evidence, Arrays.asList(o), characteristics, options);
    }

    /** K ~ N(0, 1), O | K ~ N(k, 1): O = 2 gives E[K | O] = 1, which replaces O unless it is kept. */
    @Test
    public void replacesObservationsByTheCharacteristicMean() throws Exception {
        evidence.set(o, 2.0);
        update(Arrays.asList(k), options());
        assertEquals(1.0, evidence.get(k), 1e-9);
        assertEquals(EvidenceType.NONE, evidence.getEvidenceType(o));

        // Clearing removes K's value from the first update together with O's, so the second run
        // starts from the same evidence.
        evidence.clear();
        evidence.set(o, 2.0);
        AbductionOptions keep = options();
        keep.setRemoveAbductionEvidence(false);
        update(Arrays.asList(k), keep);
        assertEquals(1.0, evidence.get(k), 1e-9);
        assertEquals(2.0, evidence.get(o), 0);
    }

    @Test
    public void refusals() {
        Network c = CausalNetworks.confounded();
        Evidence discrete = new DefaultEvidence(c);
        assertEquals("Discrete characteristicVariables not currently supported.", assertThrows(UnsupportedOperationException.class,
                () -> Abduction.update(discrete, new ArrayList<Variable>(), Arrays.asList(CausalNetworks.variable(c, "Z")), options())).getMessage());

        evidence.set(k, 0.5);
        assertEquals("Evidence on characteristicVariables not supported.",
                assertThrows(UnsupportedOperationException.class, () -> update(Arrays.asList(k), options())).getMessage());
        evidence.clear();
        // An intervention on O, rather than an observation, is rejected as an argument.
        evidence.set(o, 2.0, null, InterventionType.DO);
        assertThrows(IllegalArgumentException.class, () -> update(Arrays.asList(k), options()));
        evidence.clear();
        // An empty list of characteristic variables is also an argument error.
        assertThrows(IllegalArgumentException.class, () -> update(new ArrayList<Variable>(), options()));
    }
}
