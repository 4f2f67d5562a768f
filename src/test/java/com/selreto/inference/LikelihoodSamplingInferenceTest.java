/*
 * Tests the likelihood-sampling engine against known answers and exact results, reusing networks
 * and helpers from the loopy belief test. setUp fixes seed 1 so that runs repeat, and each
 * tolerance is chosen from the standard error noted beside the check. assertRefused and
 * assertInconsistent run the shared engine and expect UnsupportedOperationException or
 * InconsistentEvidenceException. Further tests cover replaying a run from a reported seed,
 * answering with query evidence retracted, rejecting unsupported options and evidence, and picking
 * up a changed table after a garbage collection.
 */
package com.selreto.inference;

import static com.selreto.inference.LoopyBeliefInferenceTest.assertValues;
import static com.selreto.inference.LoopyBeliefInferenceTest.exact;
import static com.selreto.inference.LoopyBeliefInferenceTest.setTable;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.selreto.CLGaussian;
import com.selreto.Network;
import com.selreto.PropagationMethod;
import com.selreto.Table;
import com.selreto.Variable;
import com.selreto.VariableContext;
import org.junit.Before;
import org.junit.Test;

public class LikelihoodSamplingInferenceTest {

    private Network network;
    private Variable rain;
    private Variable wet;
    private LikelihoodSamplingInference inference;
    private LikelihoodSamplingQueryOptions options;
    private LikelihoodSamplingQueryOutput output;

    /**
     * The garden network of the loopy belief test; 10000 samples, seed 1.
     */
    @Before
    public void setUp() {
        network = LoopyBeliefInferenceTest.garden();
        rain = network.getNodes().get("Rain").getVariables().get(0);
        wet = network.getNodes().get("WetGrass").getVariables().get(0);
        inference = new LikelihoodSamplingInference(network);
        options = new LikelihoodSamplingQueryOptions();
        options.setSeed(1);
        output = new LikelihoodSamplingQueryOutput();
    }

    /**
     * Runs the query and fails unless it throws UnsupportedOperationException; any other exception
     * propagates to the test.
     */
    private void assertRefused() throws Exception {
        try {
            inference.query(options, output);
            fail();
        } catch (UnsupportedOperationException expected) {
        }
    }

    /**
     * Same pattern as assertRefused, but for evidence that no sample can satisfy.
     */
    private void assertInconsistent() throws Exception {
        try {
            inference.query(options, output);
            fail();
        } catch (InconsistentEvidenceException expected) {
        }
    }

    @Test
    public void evidenceAndLogLikelihood() throws Exception {
        inference.getEvidence().setState(wet.getStates().get("Wet"));
        options.setLogLikelihood(true);
        Table rainTable = new Table(rain);
        inference.getQueryDistributions().add(rainTable);
        inference.query(options, output);
        // standard errors of about 0.007 and 0.01
        assertValues(rainTable, 0.02, 1.0 / 3, 2.0 / 3);
        // The log-likelihood of the Wet evidence must be within 0.05 of ln 0.24.
        assertEquals(Math.log(0.24), output.getLogLikelihood(), 0.05);
    }

    @Test
    public void continuous() throws Exception {
        Network mixture = LoopyBeliefInferenceTest.mixture();
        LikelihoodSamplingInference engine = new LikelihoodSamplingInference(mixture);
        CLGaussian marginal = new CLGaussian(mixture.getNodes().get("Y").getVariables().get(0));
        engine.getQueryDistributions().add(marginal);
        engine.query(options, output);
        // standard errors of about 0.014 and 0.03
        assertEquals(1, marginal.getMean(0, 0), 0.05);
        assertEquals(2, marginal.getVariance(0, 0), 0.1);
    }

    @Test
    public void temporalChain() throws Exception {
        Network series = LoopyBeliefInferenceTest.series();
        Variable x = series.getNodes().get("X").getVariables().get(0);
        LikelihoodSamplingInference engine = new LikelihoodSamplingInference(series);
        engine.getEvidence().setState(x, 0, 0);
        // The query is on X at time step 2, with X fixed to state 0 at time 0; state 0 is expected
        // near 0.83.
        Table table = new Table(new VariableContext(x, 2));
        engine.getQueryDistributions().add(table);
        engine.query(options, output);
        assertValues(table, 0.02, 0.83, 0.17);
    }

    @Test
    public void seedReproducesTheRun() throws Exception {
        inference.getEvidence().setState(wet.getStates().get("Wet"));
        Table rainTable = new Table(rain);
        inference.getQueryDistributions().add(rainTable);
        inference.query(options, output);
        double seeded = rainTable.get(1);
        inference.query(options, output);
        // The same seed must give exactly the same answer.
        assertEquals(seeded, rainTable.get(1), 0);

        // With no seed set, the engine draws one and reports it in the output; feeding that seed
        // back must repeat the run exactly.
        options.setSeed(null);
        inference.query(options, output);
        double drawn = rainTable.get(1);
        assertNotNull(output.getSeed());
        options.setSeed(output.getSeed());
        inference.query(options, output);
        assertEquals(drawn, rainTable.get(1), 0);
    }

    @Test
    public void retractedQueryEvidence() throws Exception {
        LikelihoodSamplingInferenceFactory factory = new LikelihoodSamplingInferenceFactory();
        Inference engine = factory.createInferenceEngine(network);
        LikelihoodSamplingQueryOptions queryOptions = (LikelihoodSamplingQueryOptions) factory.createQueryOptions();
        engine.getEvidence().setState(rain.getStates().get("Yes"));
        engine.getEvidence().setState(wet.getStates().get("Wet"));
        queryOptions.setQueryEvidenceMode(QueryEvidenceMode.RETRACT_QUERY_EVIDENCE);
        // the engine that answers with the evidence retracted draws its own seed: enough samples
        // to keep the standard error near 0.0036
        queryOptions.setSampleCount(40000);
        Table rainTable = new Table(rain);
        engine.getQueryDistributions().add(rainTable);
        engine.query(queryOptions, factory.createQueryOutput());
        // Rain's evidence is cleared only to build the exact reference, which conditions on Wet
        // alone, as the retracting query should.
        engine.getEvidence().clear(rain);
        Table reference = exact(network, engine.getEvidence(), new VariableContext(rain));
        assertValues(rainTable, 0.02, reference.get(0), reference.get(1));
    }

    @Test
    public void refusesWhatItCannotAnswer() throws Exception {
        inference.getQueryDistributions().add(new Table(rain));

        options.setConflict(true);
        assertRefused();
        options.setConflict(false);

        options.setPropagation(PropagationMethod.MAX);
        assertRefused();
        options.setPropagation(PropagationMethod.SUM);

        // Soft evidence and then DO evidence on WetGrass are each refused; the DO call replaces
        // the soft entry.
        inference.getEvidence().setStates(wet, new double[] {0.5, 1.0});
        assertRefused();

        inference.getEvidence().set(wet, 1.0, null, InterventionType.DO);
        assertRefused();
        inference.getEvidence().clear();

        // A sample count of 0 raises IllegalArgumentException rather than
        // UnsupportedOperationException.
        options.setSampleCount(0);
        try {
            inference.query(options, output);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void inconsistentEvidence() throws Exception {
        inference.getQueryDistributions().add(new Table(rain));

        // every sample throws: WetGrass has no state once it rains
        setTable(network.getNodes().get("WetGrass"), 0.9, 0.1, 0, 0);
        inference.getEvidence().setState(rain.getStates().get("Yes"));
        assertInconsistent();

        // every sample weighs nothing: the grass is never wet
        setTable(network.getNodes().get("WetGrass"), 1, 0, 1, 0);
        // The Rain evidence is cleared so that only Wet remains, and the failure comes from the
        // zero weights alone.
        inference.getEvidence().clear();
        inference.getEvidence().setState(wet.getStates().get("Wet"));
        assertInconsistent();
    }

    @Test
    public void followsDistributionChanges() throws Exception {
        Table wetTable = new Table(wet);
        inference.getQueryDistributions().add(wetTable);
        inference.query(options, output);
        // the network holds the engine's monitor weakly
        System.gc();
        // After the table changes, the same engine answers 0 and 1 exactly, which shows it used
        // the new table.
        setTable(network.getNodes().get("WetGrass"), 0, 1, 0, 1);
        inference.query(options, output);
        assertValues(wetTable, 0, 0, 1);
    }
}
