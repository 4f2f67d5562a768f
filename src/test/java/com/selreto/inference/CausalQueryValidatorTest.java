/*
 * Checks which causal queries the variable-elimination engine refuses, on a network where U feeds
 * X and the temporal node S links to itself with a lag of 1. setUp builds the network, gives every
 * table the value 0.5 and registers one query table over U. Each test then changes the options,
 * the evidence or U's observability, and expects either an answer or an
 * UnsupportedOperationException from query. Evidence set earlier in a test stays in place for its
 * later calls, so each step builds on the state left by the one before.
 */
package com.selreto.inference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.selreto.CausalObservability;
import com.selreto.Link;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.Table;
import com.selreto.TemporalType;
import org.junit.Before;
import org.junit.Test;

public class CausalQueryValidatorTest {

    private Network network;
    private Node confounder;
    private Node treatment;
    private Node series;
    private VariableEliminationInference inference;
    private Table query;
    private VariableEliminationQueryOptions options;
    private VariableEliminationQueryOutput output;

    /**
     * U -> X, and a temporal chain S with S(t-1) -> S(t); uniform tables.
     */
    @Before
    public void setUp() {
        network = new Network("Causal");
        confounder = new Node("U", 2);
        treatment = new Node("X", 2);
        series = new Node("S", 2);
        series.setTemporalType(TemporalType.TEMPORAL);
        network.getNodes().add(confounder);
        network.getNodes().add(treatment);
        network.getNodes().add(series);
        network.getLinks().add(new Link(confounder, treatment));
        // The third argument is the lag of the self-link, giving the chain S(t-1) -> S(t) named in
        // the setup comment.
        network.getLinks().add(new Link(series, series, 1));
        for (Node node : new Node[] {confounder, treatment, series}) {
            Table table = (Table) node.newDistribution();
            table.setAll(0.5);
            node.setDistribution(table);
        }
        // S needs a second distribution for its lagged parent, built with newDistribution(1) and
        // stored at index 1; the loop above only set the one at index 0.
        Table transition = (Table) series.newDistribution(1);
        transition.setAll(0.5);
        series.getDistributions().set(1, transition);
        inference = new VariableEliminationInference(network);
        query = new Table(confounder.getVariables().get(0));
        inference.getQueryDistributions().add(query);
        options = new VariableEliminationQueryOptions();
        output = new VariableEliminationQueryOutput();
    }

    @Test
    public void directEffectsAreRejected() {
        // DIRECT effects are refused on their own, with no evidence or interventions set.
        options.setCausalEffectKind(CausalEffectKind.DIRECT);
        assertThrows(UnsupportedOperationException.class, () -> inference.query(options, output));
    }

    @Test
    public void interventionsWithUnobservedNodes() throws Exception {
        // Because every table is uniform, U's marginal stays 0.5 under the do-intervention on X.
        inference.getEvidence().set(treatment.getVariables().get(0), 1.0, null, InterventionType.DO);
        inference.query(options, output);
        assertEquals(0.5, query.get(1), 1e-9);

        // Once U is marked unobserved, the same do-evidence on X is refused.
        confounder.setCausalObservability(CausalObservability.UNOBSERVED);
        assertThrows(UnsupportedOperationException.class, () -> inference.query(options, output));

        // Observed evidence is still accepted.
        inference.getEvidence().set(treatment.getVariables().get(0), 1.0);
        inference.query(options, output);

        // S gets observed evidence at time 0 and do-evidence at time 2, and the query is refused
        // while U is still unobserved.
        inference.getEvidence().set(series.getVariables().get(0), 0.0, 0);
        inference.getEvidence().set(series.getVariables().get(0), 1.0, 2, InterventionType.DO);
        assertThrows(UnsupportedOperationException.class, () -> inference.query(options, output));
    }

}
