/*
 * Checks Impact and LogLikelihoodAnalysis on the fork network from AnalysisNetworks with findings
 * B = b1 and C = c1, both analyzed. Each output item covers one subset of the analyzed findings,
 * written as booleans in the order of the analyzed list. Impact compares P(a1) under that subset
 * with the values under no analyzed findings and under all of them, through differences, ratios
 * and divergences. LogLikelihoodAnalysis gives ln P(evidence) per subset. The remaining tests
 * cover evidence from another network, an analyzed variable without a finding and temporal
 * variables.
 */
package com.selreto.analysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.selreto.Network;
import com.selreto.Node;
import com.selreto.State;
import com.selreto.TemporalType;
import com.selreto.Variable;
import com.selreto.inference.DefaultEvidence;
import com.selreto.inference.Evidence;
import com.selreto.inference.VariableEliminationInferenceFactory;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;

/** Impact and log-likelihood analysis: queries over subsets of the analyzed evidence. */
public class EvidenceSubsetAnalysisTest {

    /**
     * Expected values are given to six decimals, so the tolerance matches that rounding.
     */
    private static final double DELTA = 1e-6;

    private Network network;
    private Variable a;
    private Variable b;
    private Variable c;
    private State a1;
    private Evidence evidence;
    private List<Variable> analyzed;

    /**
     * The network N of {@link AnalysisNetworks#fork()}; evidence B = b1, C = c1, both analyzed.
     */
    @Before
    public void setUp() {
        network = AnalysisNetworks.fork();
        a = network.getVariables().get("A");
        b = network.getVariables().get("B");
        c = network.getVariables().get("C");
        a1 = a.getStates().get(0);
        evidence = new DefaultEvidence(network);
        evidence.setState(b, 0);
        evidence.setState(c, 0);
        // This order fixes the subset flags: the first flag is B, the second C.
        analyzed = Arrays.asList(b, c);
    }

    private static ImpactOptions impactOptions() {
        ImpactOptions options = new ImpactOptions();
        // Variable elimination is exact inference, so the hand-computed figures can be matched
        // closely.
        options.setFactory(new VariableEliminationInferenceFactory());
        return options;
    }

    private static LogLikelihoodAnalysisOptions logLikelihoodOptions() {
        LogLikelihoodAnalysisOptions options = new LogLikelihoodAnalysisOptions();
        options.setFactory(new VariableEliminationInferenceFactory());
        return options;
    }

    /** P(a1) with each single finding against none and both. */
    @Test
    public void impact() throws Exception {
        ImpactOutput output = Impact.calculate(network, a, a1, evidence, analyzed, impactOptions());
        // Excluding means no analyzed finding, which is the prior P(a1) = 0.3; All means both
        // findings.
        assertEquals(0.3, output.getHypothesisOutput().getProbabilityExcluding(), DELTA);
        assertEquals(0.606742, output.getHypothesisOutput().getProbabilityAll(), DELTA);
        assertEquals(2, output.getItems().size());

        ImpactOutputItem onlyB = output.getItems().get(0);
        assertEquals(Arrays.asList(true, false), onlyB.getSubset());
        assertEquals(0.461538, onlyB.getProbability(), DELTA);
        // Against the prior: 0.461538 - 0.3 = 0.161538 and 0.461538 / 0.3 = 1.538462.
        assertEquals(0.161538, onlyB.getDifferenceExcluding(), DELTA);
        assertEquals(1.538462, onlyB.getRatioExcluding(), DELTA);
        // Against all findings: 0.606742 - 0.461538 is about 0.145203, and 0.606742 / 0.461538 is
        // about 1.314607.
        assertEquals(0.145203, onlyB.getDifferenceAll(), DELTA);
        assertEquals(1.314607, onlyB.getRatioAll(), DELTA);
        assertEquals(0.057550, onlyB.getKLExcluding(), DELTA);
        assertEquals(0.042386, onlyB.getKLAll(), DELTA);

        ImpactOutputItem onlyC = output.getItems().get(1);
        assertEquals(Arrays.asList(false, true), onlyC.getSubset());
        assertEquals(0.435484, onlyC.getProbability(), DELTA);
    }

    /** EXCLUDE names the findings removed; without a state only the divergences are given. */
    @Test
    public void impactExcludeAndNoState() throws Exception {
        ImpactOptions options = impactOptions();
        // With EXCLUDE the flags mark what remains after one finding is removed, so the first item
        // drops B and matches the C-only probability 0.435484 of the default method.
        options.setSubsetMethod(ImpactSubsetMethod.EXCLUDE);
        ImpactOutput output = Impact.calculate(network, a, a1, evidence, analyzed, options);
        assertEquals(Arrays.asList(false, true), output.getItems().get(0).getSubset());
        assertEquals(0.435484, output.getItems().get(0).getProbability(), DELTA);

        // Without a hypothesis state every probability field is null, but the divergences match
        // the run with a state, since they do not depend on a1.
        output = Impact.calculate(network, a, evidence, analyzed, impactOptions());
        assertNull(output.getHypothesisOutput().getProbabilityAll());
        ImpactOutputItem item = output.getItems().get(0);
        assertNull(item.getProbability());
        assertNull(item.getDifferenceExcluding());
        assertNull(item.getRatioAll());
        assertEquals(0.057550, item.getKLExcluding(), DELTA);
        assertEquals(0.042386, item.getKLAll(), DELTA);
    }

    @Test
    public void impactRefusals() {
        // Evidence built on a copy of the network is refused for the original.
        Network other = network.copy();
        Evidence otherEvidence = new DefaultEvidence(other);
        assertThrows(IllegalArgumentException.class,
                () -> Impact.calculate(network, a, a1, otherEvidence, analyzed, impactOptions()));
        // C is still analyzed but has no finding any more, which is refused.
        evidence.clear(c);
        assertThrows(IllegalArgumentException.class,
                () -> Impact.calculate(network, a, a1, evidence, analyzed, impactOptions()));
    }

    /** ln P(evidence) with none, all and each single analyzed finding. */
    @Test
    public void logLikelihoodAnalysis() throws Exception {
        LogLikelihoodAnalysisOutput output =
                LogLikelihoodAnalysis.calculate(network, evidence, analyzed, logLikelihoodOptions());
        // All analyzed findings give ln P(b1, c1) = ln 0.356; none gives ln 1 = 0.
        assertEquals(Math.log(0.356), output.getBaseline().getAllAnalyzedEvidence(), DELTA);
        assertEquals(0, output.getBaseline().getNoAnalyzedEvidence(), DELTA);
        assertEquals(2, output.getItems().size());
        assertEquals(Arrays.asList(true, false), output.getItems().get(0).getSubset());
        // B alone gives ln P(b1) = ln 0.52; C alone ln P(c1) = ln 0.62.
        assertEquals(Math.log(0.52), output.getItems().get(0).getLogLikelihood(), DELTA);
        assertEquals(Arrays.asList(false, true), output.getItems().get(1).getSubset());
        assertEquals(Math.log(0.62), output.getItems().get(1).getLogLikelihood(), DELTA);
    }

    @Test
    public void logLikelihoodAnalysisRefusesTemporalVariables() {
        Network series = new Network("Series");
        Node x = new Node("X", new String[] {"x1", "x2"});
        x.setTemporalType(TemporalType.TEMPORAL);
        series.getNodes().add(x);
        Variable variable = x.getVariables().get(0);
        Evidence timed = new DefaultEvidence(series);
        // The third argument sets the finding at time 0.
        timed.setState(variable, 0, 0);
        assertThrows(UnsupportedOperationException.class, () -> LogLikelihoodAnalysis.calculate(series, timed,
                Arrays.asList(variable), logLikelihoodOptions()));
    }
}
