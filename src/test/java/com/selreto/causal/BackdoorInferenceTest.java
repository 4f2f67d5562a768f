/*
 * Checks backdoor adjustment on discrete networks: interventional and observational queries on the
 * confounded network C, validation of a caller-given adjustment set, conditional queries, failure
 * when the confounder is unobserved, expansion of noisy nodes, and refusal of options the engine
 * cannot honour. Queries go through CausalNetworks.query, which sets evidence on X, makes P(Y) the
 * only query and runs it against this instance's engine.
 */
package com.selreto.causal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.selreto.HeadTail;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.PropagationMethod;
import com.selreto.Table;
import com.selreto.Variable;
import com.selreto.VariableContext;
import com.selreto.VariableKind;
import com.selreto.VariableValueType;
import com.selreto.inference.DefaultEvidence;
import com.selreto.inference.QueryEvidenceMode;
import com.selreto.inference.InterventionType;
import com.selreto.inference.VariableEliminationInferenceFactory;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import org.junit.Test;

public class BackdoorInferenceTest {

    /**
     * Z -> X, Z -> Y and X -> Y with P(Z=T) = 0.4, so Z is the confounder to adjust for.
     */
    private final Network network = CausalNetworks.confounded();
    private final Variable y = CausalNetworks.variable(network, "Y");
    private final Variable z = CausalNetworks.variable(network, "Z");
    private final BackdoorInference inference = new BackdoorInference(network);

    static BackdoorQueryOptions options() {
        BackdoorQueryOptions options = new BackdoorQueryOptions();
        options.setCausalInferenceFactory(new VariableEliminationInferenceFactory());
        return options;
    }

    /**
     * Index 1 of the returned table is state T, since every discrete node has the states F, T in
     * that order.
     */
    private double pTrue(int xState, InterventionType type, BackdoorQueryOptions options) throws Exception {
        return CausalNetworks.query(inference, network, xState, type, options, new BackdoorQueryOutput()).get(1);
    }

    private BackdoorQueryOptions adjustFor(String... names) {
        BackdoorQueryOptions options = options();
        options.setAdjustmentSetOverride(CausalNetworks.adjustmentSet(network, names));
        return options;
    }

    /** P(Y=T | do(X)) = sum_z P(Y=T | X, z) P(z): 0.56 for X=T, 0.26 for X=F; observing X=T gives 0.68. */
    @Test
    public void adjustsForTheConfounder() throws Exception {
        // do(X=T) gives 0.6 * 0.4 + 0.4 * 0.8 = 0.56 and do(X=F) gives 0.6 * 0.1 + 0.4 * 0.5 =
        // 0.26; observing X=T instead reweights Z to P(Z=T | X=T) = 0.28 / 0.4 = 0.7, giving 0.3 *
        // 0.4 + 0.7 * 0.8 = 0.68.
        assertEquals(0.56, pTrue(1, InterventionType.DO, options()), 1e-9);
        assertEquals(0.26, pTrue(0, InterventionType.DO, options()), 1e-9);
        assertEquals(0.68, pTrue(1, InterventionType.NONE, options()), 1e-9);
    }

    /** An override set is validated: {Z} gives the same answer, {} fails the criterion, {X} is an argument error. */
    @Test
    public void adjustmentSetOverride() throws Exception {
        assertEquals(0.56, pTrue(1, InterventionType.DO, adjustFor("Z")), 1e-9);
        // The empty set leaves the path X <- Z -> Y open, while X is the treatment itself, which
        // is a different kind of error.
        assertThrows(ValidationException.class, () -> pTrue(1, InterventionType.DO, adjustFor()));
        assertThrows(IllegalArgumentException.class, () -> pTrue(1, InterventionType.DO, adjustFor("X")));
    }

    /** A query with a tail variable, P(Y | Z), is answered from the head query P(Y, Z). */
    @Test
    public void conditionalQuery() throws Exception {
        // Z is the tail and Y the head, and get takes states in the table's variable order: Z
        // first, then Y.
        Table query = new Table(Arrays.asList(new VariableContext(z, null, HeadTail.TAIL), new VariableContext(y, null, HeadTail.HEAD)));
        inference.getQueryDistributions().add(query);
        inference.query(options(), new BackdoorQueryOutput());
        // Summing over P(X | Z): P(Y=T | Z=F) = 0.8 * 0.1 + 0.2 * 0.4 = 0.16 and P(Y=T | Z=T) =
        // 0.3 * 0.5 + 0.7 * 0.8 = 0.71.
        assertEquals(0.16, query.get(z.getStates().get(0), y.getStates().get(1)), 1e-9);
        assertEquals(0.71, query.get(z.getStates().get(1), y.getStates().get(1)), 1e-9);
    }

    /** In D the confounder U is unobserved, so no backdoor set exists. */
    @Test
    public void noAdjustmentSet() {
        Network d = CausalNetworks.frontDoor();
        BackdoorInference engine = new BackdoorInference(d);
        engine.getEvidence().setState(CausalNetworks.variable(d, "X").getStates().get(1), null, InterventionType.DO);
        engine.getQueryDistributions().add(new Table(CausalNetworks.variable(d, "Y")));
        assertThrows(AdjustmentNotFoundException.class, () -> engine.query(options(), new BackdoorQueryOutput()));
    }

    /**
     * Noisy nodes are expanded on a copy: P(Y=T) = 1 - 0.9 * 0.6 * 0.7 = 0.622, with do(X1=T)
     * 0.874; a new table for X1 (0.4) reaches the copy through the network's monitor: 0.496.
     */
    @Test
    public void noisyNetwork() throws Exception {
        Network n = CausalNetworks.noisy();
        BackdoorInference engine = new BackdoorInference(n);
        Table query = new Table(CausalNetworks.variable(n, "Y"));
        engine.getQueryDistributions().add(query);
        engine.query(options(), new BackdoorQueryOutput());
        assertEquals(0.622, query.get(1), 1e-9);

        engine.getEvidence().setState(CausalNetworks.variable(n, "X1").getStates().get(1), null, InterventionType.DO);
        engine.query(options(), new BackdoorQueryOutput());
        assertEquals(0.874, query.get(1), 1e-9);

        // Clearing removes do(X1=T), so the last value reflects only the new table: P(Y=F) = 0.9 *
        // (1 - 0.5 * 0.4) * 0.7 = 0.504.
        engine.getEvidence().clear();
        CausalNetworks.setNoisy(n.getNodes().get("Y", true), n.getNodes().get("X1", true), 0.4);
        engine.query(options(), new BackdoorQueryOutput());
        assertEquals(0.496, query.get(1), 1e-9);
    }

    /** Options the engine cannot honour are refused before the output is touched. */
    @Test
    public void refusedOptionsKeepEarlierResults() throws Exception {
        assertEquals(0.56, pTrue(1, InterventionType.DO, options()), 1e-9);
        // The table filled by the first query; the final check reads it to show that the refused
        // queries left it unchanged.
        Table query = (Table) inference.getQueryDistributions().get(0).getDistribution();

        List<Consumer<BackdoorQueryOptions>> refusals = Arrays.asList(
                o -> o.setLogLikelihood(true),
                o -> o.setConflict(true),
                o -> o.setPropagation(PropagationMethod.MAX),
                o -> o.setQueryEvidenceMode(QueryEvidenceMode.RETRACT_QUERY_EVIDENCE));
        // Each options object starts from the defaults and switches on just one unsupported
        // setting.
        for (Consumer<BackdoorQueryOptions> refusal : refusals) {
            BackdoorQueryOptions options = options();
            refusal.accept(options);
            assertRefused(options);
        }
        DefaultEvidence base = new DefaultEvidence(network);
        base.setState(z.getStates().get(1));
        // Base evidence is refused as well; resetting it to null afterwards restores the engine's
        // normal state.
        inference.setBaseEvidence(base);
        assertRefused(options());
        inference.setBaseEvidence(null);
        assertEquals(0.56, query.get(1), 1e-9);

        // Options for another query type are an argument error, not an unsupported feature.
        assertThrows(IllegalArgumentException.class, () -> inference.query(new FrontDoorQueryOptions(), new BackdoorQueryOutput()));

        // A decision node makes the network itself unsupported, even with default options.
        network.getNodes().add(new Node("D", VariableValueType.DISCRETE, VariableKind.DECISION));
        assertRefused(options());
    }

    private void assertRefused(BackdoorQueryOptions options) {
        UnsupportedOperationException refused = assertThrows(UnsupportedOperationException.class,
                () -> inference.query(options, new BackdoorQueryOutput()));
        // The message is also passed as the assertion text, so a failed prefix check shows what
        // was thrown.
        assertTrue(refused.getMessage(), refused.getMessage().startsWith("This algorithm"));
    }
}
