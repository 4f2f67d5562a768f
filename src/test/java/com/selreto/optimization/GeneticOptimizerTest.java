/*
 * Checks the genetic optimizer and the genetic evidence simplifier on a small network rebuilt
 * before every test, where the design is usually the state of A and the objective is usually the
 * probability of b1. seeded() fixes the seed, the population size, a single worker and variable
 * elimination, so each test can assert one exact solution. assertSolution() compares the best
 * objective value and the finding, if any, on A. Further cases cover a function objective,
 * continuous variables, ties, worker counts, progress reports, stop and cancellation flags,
 * inconsistent fixed evidence, bounds and invalid setups.
 */
package com.selreto.optimization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selreto.CLGaussian;
import com.selreto.ExpressionReturnType;
import com.selreto.FunctionVariableExpression;
import com.selreto.Link;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.State;
import com.selreto.Table;
import com.selreto.TemporalType;
import com.selreto.Variable;
import com.selreto.VariableValueType;
import com.selreto.inference.DefaultEvidence;
import com.selreto.inference.Evidence;
import com.selreto.inference.EvidenceType;
import com.selreto.inference.QueryDistribution;
import com.selreto.inference.VariableEliminationInferenceFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CancellationException;
import org.junit.Before;
import org.junit.Test;

/**
 * Genetic optimization and evidence simplification on A → B plus an unlinked C, with P(a1) = 0.3,
 * P(b1 | a1) = 0.8 and P(b1 | a2) = 0.4, so P(b1) = 0.52 without evidence.
 */
public class GeneticOptimizerTest {

    /**
     * Set by setUp for every test: a and c are the design candidates, and b1 is the usual
     * objective state.
     */
    private Network network;
    private Variable a;
    private Variable c;
    private State b1;

    @Before
    public void setUp() {
        network = new Network("N");
        Node nodeA = new Node("A", new String[] {"a1", "a2"});
        Node nodeB = new Node("B", new String[] {"b1", "b2"});
        Node nodeC = new Node("C", new String[] {"c1", "c2"});
        network.getNodes().add(nodeA);
        network.getNodes().add(nodeB);
        network.getNodes().add(nodeC);
        // Only A->B is linked; C has no link, so evidence on C never changes P(b1).
        network.getLinks().add(new Link(nodeA, nodeB));
        setTable(nodeA, 0.3, 0.7);
        // Values follow the table layout over A then B: (a1, b1) 0.8, (a1, b2) 0.2, (a2, b1) 0.4,
        // (a2, b2) 0.6.
        setTable(nodeB, 0.8, 0.2, 0.4, 0.6);
        setTable(nodeC, 0.5, 0.5);
        a = nodeA.getVariables().get(0);
        c = nodeC.getVariables().get(0);
        // b1 is kept as a State so that later tests can reach its variable and node through it.
        b1 = nodeB.getVariables().get(0).getStates().get("b1");
    }

    private static void setTable(Node node, double... values) {
        // A fresh distribution for the node's current parents, so adding a parent to B and calling
        // this again gives a larger table.
        Table table = (Table) node.newDistribution();
        table.copyFrom(values);
        node.setDistribution(table);
    }

    /**
     * Seed 7, population 10, one worker, variable elimination.
     */
    private static <T extends GeneticOptionsBase> T seeded(T options) {
        // A fixed seed with one worker is what lets the tests assert exact values;
        // workersGiveTheSameResultAsOne then compares this setup with two workers.
        options.setSeed(7);
        options.setMaximumConcurrency(1);
        options.setPopulationSize(10);
        options.setInferenceFactory(new VariableEliminationInferenceFactory());
        return options;
    }

    /**
     * Bounds are 0.0 and 1.0; invalidSetupsAreRejected shows that 0.0 and 0.0 leave no state
     * allowed.
     */
    private static List<DesignVariable> design(Variable variable, boolean allowMissing) {
        return Collections.singletonList(new DesignVariable(variable, 0.0, 1.0, allowMissing));
    }

    private OptimizerOutput optimize(Objective objective, boolean allowMissing, GeneticOptimizerOptions options) {
        // A is the only design variable, and null means there is no fixed evidence.
        return new GeneticOptimizer().optimize(network, objective, design(a, allowMissing), null, options);
    }

    /**
     * A null stateOfA means the best solution sets no evidence at all; otherwise A must be its
     * only finding, compared by state index.
     */
    private void assertSolution(OptimizerOutput output, double objectiveValue, String stateOfA) {
        assertEquals(objectiveValue, output.getObjectiveValue(), 1e-9);
        Evidence evidence = output.getEvidence();
        if (stateOfA == null) {
            assertEquals(0, evidence.size());
        } else {
            assertEquals(1, evidence.size());
            assertEquals(a.getStates().get(stateOfA).getIndex(), (int) evidence.getState(a));
        }
    }

    @Test
    public void maximizeAndMinimizeStateProbability() {
        // P(b1 | a1) = 0.8 is the largest value that setting A can reach, and P(b1 | a2) = 0.4 the
        // smallest.
        OptimizerOutput output = optimize(new Objective(b1, ObjectiveKind.MAXIMIZE), false, seeded(new GeneticOptimizerOptions()));
        assertSolution(output, 0.8, "a1");
        // Queries were counted, and no warnings were raised.
        assertTrue(output.getQueryCount() > 0);
        assertTrue(output.getWarnings().isEmpty());

        output = optimize(new Objective(b1, ObjectiveKind.MINIMIZE), false, seeded(new GeneticOptimizerOptions()));
        assertSolution(output, 0.4, "a2");
    }

    /**
     * F's function returns P(B = b1) from a query of B, which the options add to each query.
     */
    @Test
    public void maximizeFunctionValue() {
        Node nodeF = new Node("F", VariableValueType.FUNCTION);
        network.getNodes().add(nodeF);
        // The alias b is the name the function expression uses for B's variable.
        b1.getVariable().setExpressionAlias("b");
        Variable f = nodeF.getVariables().get(0);
        f.setFunction(new FunctionVariableExpression("return ctx.TableValue(b.States.Get(0));", ExpressionReturnType.DOUBLE));
        GeneticOptimizerOptions options = seeded(new GeneticOptimizerOptions());
        // The query distribution supplies the table of B that ctx.TableValue reads, so F evaluates
        // to P(b1) under each candidate.
        options.getQueryDistributions().add(new QueryDistribution(new Table(b1.getVariable())));
        // Maximizing F therefore matches maximizing P(b1): 0.8 with A = a1.
        assertSolution(optimize(new Objective(f, ObjectiveKind.MAXIMIZE), false, options), 0.8, "a1");
    }

    @Test
    public void targetPrefersNoEvidenceWhenMissingIsAllowed() {
        // Distances from 0.5 are |0.52 - 0.5| = 0.02 with no evidence, 0.1 for a2 and 0.3 for a1.
        Objective target = new Objective(b1, ObjectiveKind.TARGET, 0.5);
        // Missing is allowed, so leaving A unset wins with 0.52.
        assertSolution(optimize(target, true, seeded(new GeneticOptimizerOptions())), 0.52, null);
        // Without missing, a2 at 0.4 is closer to 0.5 than a1 at 0.8.
        assertSolution(optimize(target, false, seeded(new GeneticOptimizerOptions())), 0.4, "a2");
    }

    @Test
    public void tiesFavourLessEvidence() {
        // Both A and C may be set or left out; C is unlinked, so every choice for C ties with
        // leaving it out.
        List<DesignVariable> design = Arrays.asList(new DesignVariable(a, 0.0, 1.0, true), new DesignVariable(c, 0.0, 1.0, true));
        OptimizerOutput output = new GeneticOptimizer().optimize(network, new Objective(b1, ObjectiveKind.MAXIMIZE), design, null,
                seeded(new GeneticOptimizerOptions()));
        // The expected solution sets A only: among equal values, the one with fewer findings is
        // kept.
        assertSolution(output, 0.8, "a1");
    }

    @Test
    public void continuousObjectiveAndDesign() {
        Network continuous = new Network("XY");
        Node nodeX = new Node("X", VariableValueType.CONTINUOUS);
        Node nodeY = new Node("Y", VariableValueType.CONTINUOUS);
        continuous.getNodes().add(nodeX);
        continuous.getNodes().add(nodeY);
        continuous.getLinks().add(new Link(nodeX, nodeY));
        CLGaussian px = (CLGaussian) nodeX.newDistribution();
        px.setMean(0, 0, 0);
        px.setVariance(0, 0, 1);
        nodeX.setDistribution(px);
        CLGaussian pyx = (CLGaussian) nodeY.newDistribution();
        // Y's mean is 1 + 2 * X, and both variances are 1.
        pyx.setMean(0, 0, 1);
        pyx.setWeight(0, 0, 0, 2);
        pyx.setVariance(0, 0, 1);
        nodeY.setDistribution(pyx);
        Variable x = nodeX.getVariables().get(0);
        Variable y = nodeY.getVariables().get(0);

        OptimizerOutput output = new GeneticOptimizer().optimize(continuous, new Objective(y, ObjectiveKind.MAXIMIZE),
                Collections.singletonList(new DesignVariable(x, -1.0, 3.0, false)), null, seeded(new GeneticOptimizerOptions()));
        // Y's mean grows with X, so the best X is the upper bound 3, giving 1 + 2 * 3 = 7; the
        // tolerances allow the search to land close to the bound rather than on it.
        assertEquals(7, output.getObjectiveValue(), 0.01);
        assertEquals(3, output.getEvidence().get(x), 0.005);
    }

    @Test
    public void workersGiveTheSameResultAsOne() {
        // TARGET 0.5 with missing allowed is a case whose best answer is empty evidence.
        Objective objective = new Objective(b1, ObjectiveKind.TARGET, 0.5);
        GeneticOptimizerOptions one = seeded(new GeneticOptimizerOptions());
        one.setMaximumConcurrency(1);
        GeneticOptimizerOptions two = seeded(new GeneticOptimizerOptions());
        two.setMaximumConcurrency(2);
        OptimizerOutput single = optimize(objective, true, one);
        OptimizerOutput pooled = optimize(objective, true, two);
        // The seeded search must reach the same value, the same findings and the same state of A
        // whatever the worker count.
        assertEquals(single.getObjectiveValue(), pooled.getObjectiveValue(), 0);
        assertEquals(single.getEvidence().size(), pooled.getEvidence().size());
        assertEquals(single.getEvidence().getEvidenceType(a), pooled.getEvidence().getEvidenceType(a));
        assertEquals(single.getEvidence().getState(a), pooled.getEvidence().getState(a));
    }

    @Test
    public void progressReportsTheBestOfEachGeneration() {
        GeneticOptimizerOptions options = seeded(new GeneticOptimizerOptions());
        options.getTermination().setStagnationCount(3);
        List<OptimizerProgressInfo> infos = new ArrayList<>();
        // Each progress report is collected in order.
        options.setProgress(infos::add);
        DefaultEvidence fixed = new DefaultEvidence(network);
        // C = c2 is fixed and not a design variable, yet it appears in every reported evidence and
        // in the final evidence.
        fixed.setState(c.getStates().get("c2"));
        OptimizerOutput output = new GeneticOptimizer().optimize(network, new Objective(b1, ObjectiveKind.MAXIMIZE),
                design(a, false), fixed, options);
        // The first generation already holds A = a1, so three unchanged generations end the run.
        assertEquals(3, infos.size());
        long queryCount = 0;
        for (OptimizerProgressInfo info : infos) {
            assertEquals(0.8, info.getObjectiveValue(), 1e-9);
            // State index 0 is a1 and index 1 is c2.
            assertEquals(0, (int) info.getEvidence().getState(a));
            assertEquals(1, (int) info.getEvidence().getState(c));
            // Query counts are cumulative, so each report must show more queries than the one
            // before.
            assertTrue(info.getQueryCount() > queryCount);
            queryCount = info.getQueryCount();
        }
        assertEquals(0.8, output.getObjectiveValue(), 1e-9);
        // The final evidence holds both A = a1 and the fixed C = c2.
        assertEquals(2, output.getEvidence().size());
    }

    @Test
    public void stopAlreadySetReturnsTheFirstGeneration() {
        GeneticOptimizerOptions options = seeded(new GeneticOptimizerOptions());
        // With stop set before the run, no generation evolves and nothing is reported, yet the
        // first generation is still evaluated and its best solution returned.
        options.getStopping().setStop(true);
        List<OptimizerProgressInfo> infos = new ArrayList<>();
        options.setProgress(infos::add);
        OptimizerOutput output = optimize(new Objective(b1, ObjectiveKind.MAXIMIZE), false, options);
        assertTrue(infos.isEmpty());
        assertSolution(output, 0.8, "a1");
        assertTrue(output.getQueryCount() > 0);
    }

    @Test
    public void cancellationAlreadySetThrows() {
        // One worker must raise the CancellationException directly, while two workers wrap it in
        // an IllegalStateException; each catch checks the worker count it expects.
        for (int workers = 1; workers <= 2; workers++) {
            GeneticOptimizerOptions options = seeded(new GeneticOptimizerOptions());
            options.setMaximumConcurrency(workers);
            options.getCancellation().setCancel(true);
            try {
                optimize(new Objective(b1, ObjectiveKind.MAXIMIZE), false, options);
                fail("cancelled with " + workers + " workers");
            } catch (CancellationException e) {
                assertEquals(1, workers);
            } catch (IllegalStateException e) {
                assertEquals(2, workers);
                assertTrue(e.getCause() instanceof CancellationException);
            }
        }
    }

    /**
     * Adds P, a parent of B with P(p1) = 0.5, gives B the table over A, B, P, and returns the
     * evidence B = b2.
     */
    private DefaultEvidence addParentAndObserveB2(double... tableOfB) {
        Node nodeB = b1.getVariable().getNode();
        Node nodeP = new Node("P", new String[] {"p1", "p2"});
        network.getNodes().add(nodeP);
        // P becomes a second parent of B, so B's new table holds eight values over A, B and P.
        network.getLinks().add(new Link(nodeP, nodeB));
        setTable(nodeP, 0.5, 0.5);
        setTable(nodeB, tableOfB);
        DefaultEvidence fixed = new DefaultEvidence(network);
        // The fixed evidence is B = b2, on the same variable as b1.
        fixed.setState(b1.getVariable().getStates().get("b2"));
        return fixed;
    }

    @Test
    public void inconsistentEvidenceRanksLast() {
        // P(B | A, P) over A, B, P: B = b2 is impossible with A = a1.
        DefaultEvidence fixed = addParentAndObserveB2(1, 1, 0, 0, 0.2, 0.8, 0.8, 0.2);
        // With A = a2, P(p1 | b2) = 0.5 * 0.8 / (0.5 * 0.8 + 0.5 * 0.2) = 0.8, the value expected
        // from the only consistent choice.
        OptimizerOutput output = new GeneticOptimizer().optimize(network, new Objective(network.getVariables().get("P").getStates().get("p1"),
                ObjectiveKind.MAXIMIZE), design(a, false), fixed, seeded(new GeneticOptimizerOptions()));
        assertEquals(0.8, output.getObjectiveValue(), 1e-9);
        // State index 1 is a2.
        assertEquals(1, (int) output.getEvidence().getState(a));
    }

    /** With no consistent solution, each evolved generation gets one report, without an objective value. */
    @Test
    public void progressWithInconsistentEvidenceHasNoObjectiveValue() {
        // P(B | A, P) over A, B, P: B = b2 is impossible whatever A and P are.
        DefaultEvidence fixed = addParentAndObserveB2(1, 1, 0, 0, 1, 1, 0, 0);
        GeneticOptimizerOptions options = seeded(new GeneticOptimizerOptions());
        // No generation can improve, so a stagnation count of three bounds the number of reports.
        options.getTermination().setStagnationCount(3);
        List<OptimizerProgressInfo> infos = new ArrayList<>();
        options.setProgress(infos::add);
        try {
            new GeneticOptimizer().optimize(network, new Objective(network.getVariables().get("P").getStates().get("p1"),
                    ObjectiveKind.MAXIMIZE), design(a, false), fixed, options);
            // The run must end in IllegalStateException, because no solution is consistent;
            // progress is still reported before that.
            fail("no consistent solution");
        } catch (IllegalStateException expected) {
        }
        assertEquals(3, infos.size());
        for (OptimizerProgressInfo info : infos) {
            assertNotNull(info);
            // Inconsistent evidence has no objective value, so each report carries null.
            assertNull(info.getObjectiveValue());
        }
    }

    /** Validation counts a state whose upper bound was cleared as allowed, so the search may pick it. */
    @Test
    public void clearedUpperBoundAllowsTheState() {
        DesignVariable design = new DesignVariable(a, 0.0, 1.0, false);
        // Only a1's upper bound is removed; a2 keeps both of its bounds.
        design.getDesignStates().get(0).setUpperBound(null);
        OptimizerOutput output = new GeneticOptimizer().optimize(network, new Objective(b1, ObjectiveKind.MAXIMIZE),
                Collections.singletonList(design), null, seeded(new GeneticOptimizerOptions()));
        assertSolution(output, 0.8, "a1");
    }

    @Test
    public void invalidSetupsAreRejected() {
        Objective objective = new Objective(b1, ObjectiveKind.MAXIMIZE);
        GeneticOptimizer optimizer = new GeneticOptimizer();
        GeneticOptimizerOptions options = seeded(new GeneticOptimizerOptions());
        try {
            // B's variable is the objective, so it may not also be a design variable.
            optimizer.optimize(network, objective, design(b1.getVariable(), false), null, options);
            fail("objective variable as design variable");
        } catch (IllegalArgumentException expected) {
        }
        DefaultEvidence fixed = new DefaultEvidence(network);
        fixed.setState(a.getStates().get("a1"));
        try {
            // A is both fixed and designed.
            optimizer.optimize(network, objective, design(a, false), fixed, options);
            fail("fixed evidence on a design variable");
        } catch (IllegalArgumentException expected) {
        }
        try {
            // Simplification options are refused by GeneticOptimizer.
            optimizer.optimize(network, objective, design(a, false), null, seeded(new GeneticSimplificationOptions()));
            fail("simplification options");
        } catch (IllegalArgumentException expected) {
        }
        try {
            // Bounds of 0.0 and 0.0 leave no state of A allowed, which fails as
            // IllegalStateException rather than as an argument error.
            optimizer.optimize(network, objective, Collections.singletonList(new DesignVariable(a, 0.0, 0.0, false)), null, options);
            fail("no state allowed");
        } catch (IllegalStateException expected) {
        }
        // A temporal node, even one unlinked and outside the design, makes the network
        // unsupported; it is added last so the earlier checks run on the network without it.
        Node temporal = new Node("T", new String[] {"t1", "t2"});
        temporal.setTemporalType(TemporalType.TEMPORAL);
        network.getNodes().add(temporal);
        try {
            optimizer.optimize(network, objective, design(a, false), null, options);
            fail("temporal node");
        } catch (UnsupportedOperationException expected) {
        }
    }

    private OptimizerOutput simplify(GeneticSimplificationOptions options) {
        // Both A and C may be dropped, so simplification can remove either finding.
        List<DesignVariable> design = Arrays.asList(new DesignVariable(a, 0.0, 1.0, true), new DesignVariable(c, 0.0, 1.0, true));
        return new GeneticSimplification().optimize(network, new Objective(b1, ObjectiveKind.MAXIMIZE), design, null, options);
    }

    @Test
    public void simplificationDropsEvidenceWithinTolerance() {
        // The evidence to reduce: A = a1 gives 0.8, and C = c1 adds nothing because C is unlinked.
        DefaultEvidence evidence = new DefaultEvidence(network);
        evidence.setState(a.getStates().get("a1"));
        evidence.setState(c.getStates().get("c1"));
        GeneticSimplificationOptions options = seeded(new GeneticSimplificationOptions());
        options.setEvidenceToSimplify(evidence);
        OptimizerOutput output = simplify(options);
        // With the default tolerance, A = a1 is kept, since dropping it lowers P(b1) from 0.8 to
        // 0.52, while the finding on C is removed.
        assertSolution(output, 0.8, "a1");
        assertEquals(EvidenceType.NONE, output.getEvidence().getEvidenceType(c));

        options = seeded(new GeneticSimplificationOptions());
        options.setEvidenceToSimplify(evidence);
        // A tolerance of 0.5 covers the loss from 0.8 to 0.52, so both findings are dropped and no
        // evidence remains.
        options.setSimplifyTolerance(0.5);
        assertSolution(simplify(options), 0.52, null);
    }

    @Test(expected = IllegalArgumentException.class)
    public void simplificationNeedsEvidence() {
        // setEvidenceToSimplify was never called, and the call must be rejected.
        simplify(seeded(new GeneticSimplificationOptions()));
    }
}
