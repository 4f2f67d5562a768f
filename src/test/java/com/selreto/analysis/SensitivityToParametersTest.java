/*
 * Checks that sensitivity functions of a posterior to one or two conditional-probability
 * parameters of the fork network come out with the expected coefficients. It also checks that
 * parameter tuning turns these functions into intervals of parameter values that meet a constraint
 * on the posterior, and that unsupported parameters, evidence and networks are refused. setUp
 * rebuilds the network before each test, so a table changed by one test never reaches the next.
 * The helpers build evidence on that network, references to a node's default distribution, and
 * analysis objects backed by variable elimination.
 */
package com.selreto.analysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.selreto.Interval;
import com.selreto.IntervalEndPoint;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.NodeDistributionKey;
import com.selreto.NoisyType;
import com.selreto.State;
import com.selreto.TemporalType;
import com.selreto.VariableKind;
import com.selreto.VariableValueType;
import com.selreto.inference.DefaultEvidence;
import com.selreto.inference.Evidence;
import com.selreto.inference.VariableEliminationInferenceFactory;
import org.junit.Before;
import org.junit.Test;

public class SensitivityToParametersTest {

    /**
     * Absolute tolerance for every coefficient and interval comparison; the expected values are
     * exact fractions such as 0.56 / 0.9, so only rounding separates them from the results.
     */
    private static final double DELTA = 1e-9;

    private Network network;
    private Node a;
    private Node b;
    private Node c;
    private State a1;
    private State a2;
    private State b1;
    private State c1;

    /** The network N of {@link AnalysisNetworks#fork()}. */
    @Before
    public void setUp() {
        network = AnalysisNetworks.fork();
        a = network.getNodes().get("A");
        b = network.getNodes().get("B");
        c = network.getNodes().get("C");
        a1 = state(a, "a1");
        a2 = state(a, "a2");
        b1 = state(b, "b1");
        c1 = state(c, "c1");
    }

    /**
     * Takes the node's first variable, the only one for these discrete nodes, and looks the state
     * up by name.
     */
    private static State state(Node node, String name) {
        return node.getVariables().get(0).getStates().get(name);
    }

    /**
     * Returns a new analysis object on each call; tests that need two queries against one object,
     * such as oneWay and tuneRatio, keep the returned instance.
     */
    private SensitivityToParameters sensitivity() {
        return new SensitivityToParameters(network, new VariableEliminationInferenceFactory());
    }

    private Evidence evidence(State... states) {
        Evidence evidence = new DefaultEvidence(network);
        for (State state : states) {
            evidence.setState(state);
        }
        return evidence;
    }

    /**
     * The states name one cell of the node's default table: parameter(b, a1, b1) is P(b1 | a1), as
     * the test comments read it.
     */
    private ParameterReference parameter(Node node, State... states) {
        return new ParameterReference(node, NodeDistributionKey.getDefault(), states);
    }

    private static void assertOneWay(SensitivityFunctionOneWay f, double alpha, double beta, double gamma, double delta) {
        assertEquals("alpha", alpha, f.getAlpha(), DELTA);
        assertEquals("beta", beta, f.getBeta(), DELTA);
        assertEquals("gamma", gamma, f.getGamma(), DELTA);
        assertEquals("delta", delta, f.getDelta(), DELTA);
    }

    /** P(e, h) and P(e) as linear functions of P(b1 | a1), and a change to the network seen later. */
    @Test
    public void oneWay() {
        SensitivityToParameters sensitivity = sensitivity();
        // With P(a1) = 0.3 and p = P(b1 | a1), P(b1, a1) = 0.3p + 0 and P(b1) = 0.3p + 0.28, where
        // 0.28 = P(a2) P(b1 | a2) does not depend on p; at p = 0.8 these are 0.24 and 0.52.
        SensitivityFunctionOneWay f = sensitivity.oneWay(evidence(b1), a1, parameter(b, a1, b1));
        assertOneWay(f, 0.3, 0, 0.3, 0.28);
        assertEquals(0.8, f.getParameterValue(), DELTA);
        assertEquals(0.24 / 0.52, f.getProbabilityHypothesisGivenEvidence(), DELTA);

        // the monitor drops the copied network, so the next call sees P(a1) = 0.5
        AnalysisNetworks.setTable(a, 0.5, 0.5);
        f = sensitivity.oneWay(evidence(b1), a1, parameter(b, a1, b1));
        // With P(a1) = 0.5, alpha and gamma become 0.5, and delta becomes 0.5 * 0.4 = 0.2, where
        // 0.4 = 0.28 / 0.7 is P(b1 | a2) from the first fit.
        assertOneWay(f, 0.5, 0, 0.5, 0.2);
    }

    /** P(e, h) and P(e) as bilinear functions of P(b1 | a1) and P(c1 | a1). */
    @Test
    public void twoWay() {
        SensitivityFunctionTwoWay f = sensitivity().twoWay(evidence(b1, c1), a1, parameter(b, a1, b1), parameter(c, a1, c1));
        assertEquals(0.8, f.getParameterValue1(), DELTA);
        assertEquals(0.9, f.getParameterValue2(), DELTA);
        // With p1 = P(b1 | a1) and p2 = P(c1 | a1), P(a1, b1, c1) = 0.3 p1 p2 and P(b1, c1) = 0.3
        // p1 p2 + 0.14, so only the product terms at indexes 0 and 4 and the final constant are
        // nonzero.
        double[] expected = {0.3, 0, 0, 0, 0.3, 0, 0, 0.14};
        double[] actual = {f.getA(), f.getB(), f.getC(), f.getD(), f.getE(), f.getF(), f.getG(), f.getH()};
        for (int i = 0; i < expected.length; i++) {
            assertEquals("coefficient " + i, expected[i], actual[i], DELTA);
        }
    }

    /** Extreme parameters and evidence on the hypothesis are refused. */
    @Test
    public void refusesExtremeParametersAndEvidenceOnHypothesis() {
        // Makes P(c1 | a1) = 1 and P(c2 | a1) = 0, so both parameters tried next sit at an extreme
        // value.
        AnalysisNetworks.setTable(c, 1, 0, 0.5, 0.5);
        SensitivityToParameters sensitivity = sensitivity();
        assertThrows(UnsupportedOperationException.class,
                () -> sensitivity.oneWay(evidence(b1), a1, parameter(c, a1, c1)));
        assertThrows(UnsupportedOperationException.class,
                () -> sensitivity.oneWay(evidence(b1), a1, parameter(c, a1, state(c, "c2"))));
        // a2 is evidence on A, the hypothesis variable, so this call fails with an argument error
        // rather than as an unsupported case.
        assertThrows(IllegalArgumentException.class,
                () -> sensitivity.oneWay(evidence(a2), a1, parameter(b, a1, b1)));
    }

    /** Temporal, decision and noisy networks are refused. */
    @Test
    public void refusesTemporalDecisionAndNoisyNetworks() {
        Node t = new Node("T", 2);
        t.setTemporalType(TemporalType.TEMPORAL);
        assertRefused(t);

        // Each added node is removed before the next one is added, so each assertRefused call
        // meets only one unsupported feature; the noisy case adds no node and relies on B's noisy
        // type alone.
        network.getNodes().remove(t);
        Node d = new Node("D", VariableValueType.DISCRETE, VariableKind.DECISION);
        d.getVariables().get(0).getStates().add(new State("Go"));
        d.getVariables().get(0).getStates().add(new State("Stay"));
        assertRefused(d);

        network.getNodes().remove(d);
        b.getDistributionOptions().setNoisyType(NoisyType.NOISY_OR_MAX);
        assertRefused(null);
    }

    private static Interval<Double> closed(double minimum, double maximum) {
        return new Interval<Double>(minimum, maximum, IntervalEndPoint.CLOSED, IntervalEndPoint.CLOSED);
    }

    private static void assertInterval(ParameterTuningOneWay tuning, double minimum, double maximum) {
        assertEquals(minimum, tuning.getInterval().getMinimum(), DELTA);
        assertEquals(maximum, tuning.getInterval().getMaximum(), DELTA);
        assertEquals(IntervalEndPoint.CLOSED, tuning.getInterval().getMinimumEndPoint());
        assertEquals(IntervalEndPoint.CLOSED, tuning.getInterval().getMaximumEndPoint());
    }

    /** The values of P(b1 | a1) that keep P(a1 | b1) within a constraint. */
    @Test
    public void tuneOneParameter() throws Exception {
        SensitivityFunctionOneWay f = sensitivity().oneWay(evidence(b1), a1, parameter(b, a1, b1));
        // P(a1 | b1) = 0.3p / (0.3p + 0.28) equals 0.3 at p = 0.084 / 0.21 = 0.4 and equals 0.4 at
        // p = 0.112 / 0.18 = 0.56 / 0.9, which are the interval's ends.
        assertInterval(ParameterTuning.oneWaySimple(f, closed(0.3, 0.4)), 0.4, 0.56 / 0.9);
        // The current posterior, 0.24 / 0.52 ≈ 0.46, already lies in [0.4, 0.5], so there is
        // nothing to tune.
        assertThrows(ConstraintSatisfiedException.class, () -> ParameterTuning.oneWaySimple(f, closed(0.4, 0.5)));
        // 0.6 and 1 map to 1.4 and infinity; the fitted alpha lies within rounding of gamma, which
        // would put the pole at p = 1 on either side, so the exact function is used here
        SensitivityFunctionOneWay exact = new SensitivityFunctionOneWay(0.8, 0.3, 0, 0.3, 0.28);
        assertThrows(ConstraintNotSatisfiedException.class, () -> ParameterTuning.oneWaySimple(exact, closed(0.6, 1)));
        // An upper bound of 1.2 is not a probability, so the constraint itself is rejected.
        assertThrows(IllegalArgumentException.class, () -> ParameterTuning.oneWaySimple(f, closed(0.3, 1.2)));
    }

    /** The ratio of P(a1 | b1) to P(a2 | b1), which needs both functions from the same evidence. */
    @Test
    public void tuneRatio() throws Exception {
        SensitivityToParameters sensitivity = sensitivity();
        SensitivityFunctionOneWay f1 = sensitivity.oneWay(evidence(b1), a1, parameter(b, a1, b1));
        SensitivityFunctionOneWay f2 = sensitivity.oneWay(evidence(b1), a2, parameter(b, a1, b1));
        // P(a2, b1) = 0.28 does not depend on P(b1 | a1), which gives alpha 0 and beta 0.28, while
        // the denominator is the same as f1's.
        assertOneWay(f2, 0, 0.28, 0.3, 0.28);
        // The ratio is 0.3p / 0.28, which reaches 0.9 at p = 0.84 and 1 at p = 0.28 / 0.3.
        assertInterval(ParameterTuning.oneWayRatio(f1, f2, closed(0.9, 1)), 0.84, 0.28 / 0.3);

        // Evidence b2 gives a different P(e), so this function cannot share f1's denominator.
        SensitivityFunctionOneWay other = sensitivity.oneWay(evidence(state(b, "b2")), a2, parameter(b, a1, b1));
        assertThrows(IllegalArgumentException.class, () -> ParameterTuning.oneWayRatio(f1, other, closed(0.9, 1)));
    }

    /**
     * Builds a new analysis after the network change and expects the one-way call to fail as
     * unsupported.
     */
    private void assertRefused(Node extra) {
        if (extra != null) {
            network.getNodes().add(extra);
        }
        SensitivityToParameters sensitivity = sensitivity();
        assertThrows(UnsupportedOperationException.class,
                () -> sensitivity.oneWay(evidence(c1), a1, parameter(c, a1, c1)));
    }
}
