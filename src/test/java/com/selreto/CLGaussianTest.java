package com.selreto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class CLGaussianTest {

    private final Node nodeD = new Node("D", 2);

    private final Node nodeX = new Node("X", VariableValueType.CONTINUOUS);

    private final Node nodeY = new Node("Y", VariableValueType.CONTINUOUS);

    private final Variable x = nodeX.getVariables().get(0);

    private final Variable y = nodeY.getVariables().get(0);

    public CLGaussianTest() {
        Network network = new Network();
        network.getNodes().add(nodeD);
        network.getNodes().add(nodeX);
        network.getNodes().add(nodeY);
        network.getLinks().add(new Link(nodeD, nodeX));
        network.getLinks().add(new Link(nodeX, nodeY));
    }

    private static List<String> contexts(Distribution distribution) {
        List<String> result = new ArrayList<>();
        for (VariableContext c : distribution.getSortedVariables()) {
            result.add(c.toString());
        }
        return result;
    }

    /**
     * P(D, X) with P(D) = (0.25, 0.75), X|d1 ~ N(0, 1) and X|d2 ~ N(4, 4).
     */
    private CLGaussian mixture() {
        Table pd = (Table) nodeD.newDistribution();
        pd.copyFrom(new double[] {0.25, 0.75});
        CLGaussian pxd = (CLGaussian) nodeX.newDistribution();
        pxd.setVariance(0, 0, 1);
        pxd.setMean(1, 0, 4);
        pxd.setVariance(1, 0, 4);
        return pxd.multiply(pd);
    }

    /**
     * P(X) ~ N(1, 4).
     */
    private CLGaussian marginalX() {
        CLGaussian px = new CLGaussian(x);
        px.getTable().set(0, 1);
        px.setMean(0, 0, 1);
        px.setVariance(0, 0, 4);
        return px;
    }

    /**
     * Y|X ~ N(2 + 3 X, 1).
     */
    private CLGaussian conditionalY() {
        CLGaussian pyx = (CLGaussian) nodeY.newDistribution();
        pyx.setMean(0, 0, 2);
        pyx.setWeight(0, 0, 0, 3);
        pyx.setVariance(0, 0, 1);
        return pyx;
    }

    @Test
    public void discreteParentPosteriorFromContinuousEvidence() {
        CLGaussian joint = mixture();
        // mixture moments: 0.25 * 0 + 0.75 * 4 = 3 and 0.25 (1 + 3^2) + 0.75 (4 + 1^2) = 6.25
        assertEquals(3, joint.getMean(x), 1e-12);
        assertEquals(6.25, joint.getVariance(x), 1e-12);

        // X = 0: log N(0; 0, 1) = -ln(2 pi)/2 and log N(0; 4, 4) = -16/8 - ln(8 pi)/2
        double[] log = new double[2];
        Table posterior = joint.instantiateHead(new double[] {0}, log);
        assertArrayEquals(new double[] {-0.9189385332, -3.6120857138}, log, 1e-9);
        posterior.normalize();
        // 0.25 e^-0.9189 / (0.25 e^-0.9189 + 0.75 e^-3.6121)
        assertEquals(0.8312531743, posterior.get(0), 1e-9);
    }

    @Test
    public void marginalizeMixesRowsWithSumAndTakesHeaviestWithMax() {
        CLGaussian joint = mixture();
        CLGaussian px = new CLGaussian(x);
        px.marginalize(joint);
        // weights summed; moments matched as in the mixture: mean 3, variance 6.25
        assertArrayEquals(new double[] {1, 3, 6.25}, new double[] {px.getTable().get(0), px.getMean(0, 0), px.getVariance(0, 0)}, 1e-12);
        px.marginalize(joint, PropagationMethod.MAX);
        // the row of weight 0.75, N(4, 4)
        assertArrayEquals(new double[] {0.75, 4, 4}, new double[] {px.getTable().get(0), px.getMean(0, 0), px.getVariance(0, 0)}, 1e-12);
        // rows of zero weight mix equally: mean (0 + 4) / 2
        joint.getTable().setAll(0);
        px.marginalize(joint);
        assertEquals(2, px.getMean(0, 0), 1e-12);

        // dropping a head keeps the other's block (Y of the joint below); a tail cannot be dropped
        CLGaussian py = new CLGaussian(y);
        py.marginalize(conditionalY().multiply(marginalX()));
        assertArrayEquals(new double[] {5, 37}, new double[] {py.getMean(0, 0), py.getVariance(0, 0)}, 1e-12);
        assertThrows(IllegalArgumentException.class, () -> py.marginalize(conditionalY()));
    }

    @Test
    public void multiplyThenDivideGivesConditional() {
        // the conditional first, so the factors change places
        CLGaussian joint = conditionalY().multiply(marginalX());
        // means 1 and 2 + 3 * 1; cov(X, Y) = 3 * 4; var Y = 1 + 3^2 * 4
        assertEquals(Arrays.asList("X", "Y"), contexts(joint));
        assertArrayEquals(new double[] {1, 5, 4, 12, 37},
                new double[] {joint.getMean(0, 0), joint.getMean(0, 1), joint.getVariance(0, 0), joint.getCovariance(0, 1, 0), joint.getVariance(0, 1)}, 1e-12);

        CLGaussian px = new CLGaussian(x);
        px.marginalize(joint);
        CLGaussian conditional = joint.divide(px);
        // weight 12 / 4 = 3, intercept 5 - 3 * 1 = 2, variance 37 - 12 * 12 / 4 = 1
        assertEquals(Arrays.asList("X (tail)", "Y"), contexts(conditional));
        assertArrayEquals(new double[] {2, 3, 1},
                new double[] {conditional.getMean(0, 0), conditional.getWeight(0, 0, 0), conditional.getVariance(0, 0)}, 1e-12);
        // two factors over the same head have no product in this form
        assertThrows(UnsupportedOperationException.class, () -> marginalX().multiply(marginalX()));
    }

    /**
     * f(B, D | C) times f(C | B), each conditioned on a head of the other: B = 1 + N(0, 2) with
     * weight 0 on C, D = 2 + C + N(0, 2) with cov(B, D) = 1, and C = 3 + B + N(0, 1). By hand the
     * joint of B, C, D has means 1, 4, 6 and covariance [[2, 2, 3], [2, 3, 4], [3, 4, 7]].
     */
    @Test
    public void multipliesGaussiansConditionedOnEachOther() {
        Network network = new Network();
        Variable[] v = new Variable[3];
        for (int i = 0; i < v.length; i++) {
            Node node = new Node("BCD".substring(i, i + 1), VariableValueType.CONTINUOUS);
            network.getNodes().add(node);
            v[i] = node.getVariables().get(0);
        }
        CLGaussian bd = new CLGaussian(List.of(new VariableContext(v[0]), new VariableContext(v[2]), new VariableContext(v[1], null, HeadTail.TAIL)));
        bd.getTable().set(0, 1);
        bd.setMean(0, 0, 1);
        bd.setMean(0, 1, 2);
        bd.setWeight(0, 1, 0, 1);
        bd.setVariance(0, 0, 2);
        bd.setCovariance(0, 0, 1, 1);
        bd.setVariance(0, 1, 2);
        CLGaussian cb = new CLGaussian(List.of(new VariableContext(v[1]), new VariableContext(v[0], null, HeadTail.TAIL)));
        cb.getTable().set(0, 1);
        cb.setMean(0, 0, 3);
        cb.setWeight(0, 0, 0, 1);
        cb.setVariance(0, 0, 1);

        CLGaussian joint = bd.multiply(cb);
        assertEquals(Arrays.asList("B", "C", "D"), contexts(joint));
        assertArrayEquals(new double[] {1, 1, 4, 6, 2, 2, 3, 3, 4, 7},
                new double[] {joint.getTable().get(0), joint.getMean(0, 0), joint.getMean(0, 1), joint.getMean(0, 2), joint.getVariance(0, 0), joint.getCovariance(0, 0, 1),
                        joint.getCovariance(0, 0, 2), joint.getVariance(0, 1), joint.getCovariance(0, 1, 2), joint.getVariance(0, 2)}, 1e-12);
        // B on C and C on B form a cycle
        bd.setWeight(0, 0, 0, 0.5);
        assertThrows(UnsupportedOperationException.class, () -> bd.multiply(cb));
    }

    @Test
    public void covarianceNotPositiveDefiniteRaisesNotSpdException() {
        CLGaussian joint = conditionalY().multiply(marginalX());
        CLGaussian px = new CLGaussian(x);
        px.marginalize(joint);
        joint.setVariance(0, 0, 0);
        assertThrows(NotSpdException.class, () -> joint.divide(px));
        // det [[1, 2], [2, 1]] < 0
        joint.setVariance(0, 0, 1);
        joint.setCovariance(0, 0, 1, 2);
        joint.setVariance(0, 1, 1);
        assertThrows(NotSpdException.class, () -> joint.instantiateHead(new double[] {0, 0}, new double[1]));
    }

    @Test
    public void instantiatesTailsHeadsAndDiscreteStates() {
        // tail X = 2: N(2 + 3 * 2, 1)
        CLGaussian y8 = conditionalY().instantiate(x, 2, null);
        assertEquals(Arrays.asList("Y"), contexts(y8));
        assertEquals(8, y8.getMean(0, 0), 1e-12);

        // head Y = 42 in P(X, Y): log N(42; 5, 37) = -37/2 - ln(74 pi)/2; X|Y has mean
        // 1 + 12/37 (42 - 5) = 13 and variance 4 - 12^2/37 = 4/37
        double[] log = new double[1];
        CLGaussian x13 = (CLGaussian) conditionalY().multiply(marginalX()).instantiateHeads(new Double[] {null, 42.0}, log);
        assertEquals(-21.2243974895, log[0], 1e-9);
        assertArrayEquals(new double[] {13, 4 / 37.0}, new double[] {x13.getMean(0, 0), x13.getVariance(0, 0)}, 1e-12);
        // heads wait until no tail remains
        assertThrows(IllegalStateException.class, () -> conditionalY().instantiateHeads(new Double[] {1.0}, log));

        // a head of zero variance is a point mass at its mean
        CLGaussian point = marginalX();
        point.setVariance(0, 0, 0);
        point.instantiateHead(x, 1.0, null, log);
        assertEquals(Double.POSITIVE_INFINITY, log[0], 0);
        point.instantiateHead(x, 2.0, null, log);
        assertEquals(Double.NEGATIVE_INFINITY, log[0], 0);

        // discrete D = d2 keeps its row, N(4, 4) of weight 0.75
        CLGaussian d2 = mixture().instantiateDiscrete(new Integer[] {1});
        assertArrayEquals(new double[] {0.75, 4}, new double[] {d2.getTable().get(0), d2.getMean(0, 0)}, 0);
        // one value per sorted context D, X: 0.75 N(4; 4, 4) = 0.75 / sqrt(8 pi)
        Table both = (Table) mixture().instantiate(new Double[] {1.0, 4.0});
        assertEquals(0.1496033552, both.get(0), 1e-9);
    }
}
