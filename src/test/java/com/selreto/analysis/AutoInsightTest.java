/*
 * Checks AutoInsight.calculate. For a target state it reports, per listed variable and in the
 * list's order, the KL divergence of that variable's distribution given the target state from its
 * distribution without it; optional base evidence applies to both queries. It also checks
 * InformationStatistics' KL divergence and conditional mutual information in bits. setUp builds a
 * fresh two-node network before each test and selects variable elimination for inference.
 */
package com.selreto.analysis;

import static org.junit.Assert.assertEquals;

import com.selreto.Link;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.Table;
import com.selreto.Variable;
import com.selreto.VariableContext;
import com.selreto.inference.DefaultEvidence;
import com.selreto.inference.InconsistentEvidenceException;
import com.selreto.inference.VariableEliminationInferenceFactory;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;

public class AutoInsightTest {

    private Network network;
    private Variable l;
    private Variable x;
    private AutoInsightOptions options;

    /** L -> X, P(L) uniform, P(X | l0) = (0.9, 0.1), P(X | l1) = (0.1, 0.9). */
    @Before
    public void setUp() {
        network = new Network();
        Node lNode = new Node("L", new String[] {"l0", "l1"});
        Node xNode = new Node("X", new String[] {"x0", "x1"});
        network.getNodes().add(lNode);
        network.getNodes().add(xNode);
        network.getLinks().add(new Link(lNode, xNode));
        AnalysisNetworks.setTable(lNode, 0.5, 0.5);
        AnalysisNetworks.setTable(xNode, 0.9, 0.1, 0.1, 0.9);
        l = lNode.getVariables().get(0);
        x = xNode.getVariables().get(0);
        options = new AutoInsightOptions();
        options.setInferenceFactory(new VariableEliminationInferenceFactory());
    }

    /** KL(P(X | l0) || P(X)) = 0.9 ln 1.8 + 0.1 ln 0.2; the target's own variable gives ln 2. */
    @Test
    public void divergenceOfEachVariableInInputOrder() throws InconsistentEvidenceException {
        AutoInsightOutput output = AutoInsight.calculate(l.getStates().get(0), Arrays.asList(x, l), null, options);
        List<AutoInsightVariableOutput> outputs = output.getVariableOutputs();
        // P(X) = (0.5, 0.5), so 0.9 ln 1.8 + 0.1 ln 0.2 = 0.52901 - 0.16094 = 0.36806.
        assertEquals(0.368064, outputs.get(0).getKLDivergence(), 1e-6);
        assertEquals(x, outputs.get(0).getVariable());
        // Given l0, L is (1, 0) against (0.5, 0.5): 1 × ln(1 / 0.5) = ln 2.
        assertEquals(Math.log(2), outputs.get(1).getKLDivergence(), 1e-12);
    }

    /** With X observed in the base evidence, the target state no longer changes it. */
    @Test
    public void baseEvidenceIsSetInBothQueries() throws InconsistentEvidenceException {
        DefaultEvidence evidence = new DefaultEvidence(network);
        evidence.setState(x.getStates().get(1));
        AutoInsightOutput output = AutoInsight.calculate(l.getStates().get(0), Arrays.asList(x), evidence, options);
        // X is fixed to x1 in both queries, so its two distributions match and the divergence is
        // 0.
        assertEquals(0.0, output.getVariableOutputs().get(0).getKLDivergence(), 1e-12);
    }

    /** Divergence and conditional mutual information honour the bits flag and the conditioning set. */
    @Test
    public void divergenceAndMutualInformationInBits() {
        Variable a = new Variable("A", 2);
        Table q = new Table(a);
        q.copyFrom(new double[] {0.5, 0.5});
        Table p = new Table(a);
        p.copyFrom(new double[] {1, 0});
        // One bit is 1 × log2(1 / 0.5), the divergence of p from q; measuring q against p instead
        // would meet p's zero.
        assertEquals(1, InformationStatistics.kullbackLeibler(q, p, true), 1e-12);

        // X = Y = Z: one bit shared by X and Y, none once Z is known
        Variable x = new Variable("X", 2), y = new Variable("Y", 2), z = new Variable("Z", 2);
        Table joint = new Table(new Variable[] {x, y, z});
        joint.set(0, 0.5);
        // Probability sits only on the all-first and all-last cells of X, Y, Z, so the three
        // variables always agree.
        joint.set(joint.size() - 1, 0.5);
        List<VariableContext> xs = Arrays.asList(new VariableContext(x)), ys = Arrays.asList(new VariableContext(y));
        // A null conditioning set gives the plain mutual information of X and Y.
        assertEquals(1, InformationStatistics.mutualInformation(joint, xs, ys, null, true), 1e-12);
        assertEquals(0, InformationStatistics.mutualInformation(joint, xs, ys, Arrays.asList(new VariableContext(z)), true), 1e-12);
    }
}
