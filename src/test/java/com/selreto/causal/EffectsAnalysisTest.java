/*
 * Checks effects analysis, which gives the outcome under an intervention for each treatment state
 * or value. Covered cases are discrete outcome tables, means and variances for interval-valued and
 * continuous outcomes, and function outcomes. Argument errors and unsupported node kinds must be
 * refused. Every call asks for the total causal effect, and each test instance gets its own
 * confounded network C.
 */
package com.selreto.causal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import com.selreto.ExpressionReturnType;
import com.selreto.FunctionVariableExpression;
import com.selreto.Interval;
import com.selreto.IntervalEndPoint;
import com.selreto.Link;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.StateValueType;
import com.selreto.Table;
import com.selreto.Variable;
import com.selreto.VariableKind;
import com.selreto.VariableValueType;
import com.selreto.inference.CausalEffectKind;
import com.selreto.inference.DefaultEvidence;
import com.selreto.inference.Evidence;
import com.selreto.inference.InferenceFactory;
import com.selreto.inference.QueryDistribution;
import com.selreto.inference.VariableEliminationInferenceFactory;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

public class EffectsAnalysisTest {

    private static final InferenceFactory FACTORY = new VariableEliminationInferenceFactory();

    private final Network c = CausalNetworks.confounded();
    private final Variable x = CausalNetworks.variable(c, "X");
    private final Variable y = CausalNetworks.variable(c, "Y");

    /**
     * Fixes the effect kind to TOTAL, so the tests vary only the treatment, outcome, evidence,
     * factory and options.
     */
    private static EffectsAnalysisOutput calculate(Variable treatment, Variable outcome, Evidence evidence, InferenceFactory factory,
            EffectsAnalysisOptions options) throws Exception {
        return EffectsAnalysis.calculate(treatment, outcome, CausalEffectKind.TOTAL, evidence, factory, options);
    }

    private List<EffectsAnalysisOutputItem> items(InferenceFactory factory) throws Exception {
        return calculate(x, y, null, factory, new EffectsAnalysisOptions()).getItems();
    }

    /** One item per state of X, in order: P(Y=T | do(X=F)) = 0.26, P(Y=T | do(X=T)) = 0.56. */
    @Test
    public void discreteTreatment() throws Exception {
        // A plain variable-elimination factory and a backdoor factory must give the same
        // do-results for C, 0.26 and 0.56.
        for (InferenceFactory factory : new InferenceFactory[] {FACTORY, new BackdoorInferenceFactory()}) {
            List<EffectsAnalysisOutputItem> items = items(factory);
            assertEquals(2, items.size());
            assertSame(x.getStates().get(0), items.get(0).getTreatmentState());
            assertEquals(0.26, items.get(0).getOutcomeDistribution().getTable().get(1), 1e-9);
            assertEquals(0.56, items.get(1).getOutcomeDistribution().getTable().get(1), 1e-9);
            // A discrete outcome whose states carry no values has no mean.
            assertNull(items.get(0).getOutcomeMean());
        }
    }

    private void setInterval(int state, double minimum, double maximum) {
        y.getStates().get(state).setValue(new Interval<Double>(minimum, maximum, IntervalEndPoint.CLOSED, IntervalEndPoint.CLOSED));
    }

    /**
     * Y's states as the intervals [0, 2] and [2, 4]: mean 1 + 2p, variance 1/3 + 4p(1 - p) for p = P(Y=T); none
     * when an interval is unbounded.
     */
    @Test
    public void intervalOutcome() throws Exception {
        // The 1/3 term is the variance of a uniform spread of width 2, equal for both states, and
        // 4p(1 - p) is the spread between the midpoints 1 and 3. For p = 0.26 this gives mean 1.52
        // and variance 1/3 + 0.7696 = 1.1029; for p = 0.56 it gives mean 2.12 and variance 1/3 +
        // 0.9856 = 1.3189.
        y.setStateValueType(StateValueType.DOUBLE_INTERVAL);
        setInterval(0, 0, 2);
        setInterval(1, 2, 4);
        List<EffectsAnalysisOutputItem> items = items(FACTORY);
        assertEquals(1.52, items.get(0).getOutcomeMean(), 1e-9);
        assertEquals(1.1029, items.get(0).getOutcomeVariance(), 1e-4);
        assertEquals(2.12, items.get(1).getOutcomeMean(), 1e-9);
        assertEquals(1.3189, items.get(1).getOutcomeVariance(), 1e-4);

        // Only the second item is checked: an unbounded upper end leaves no finite mean.
        setInterval(1, 2, Double.POSITIVE_INFINITY);
        assertNull(items(FACTORY).get(1).getOutcomeMean());
    }

    /** Y | X ~ N(1 + 2x, 1): do(X=0) and do(X=1) give means 1 and 3. */
    @Test
    public void continuousTreatment() throws Exception {
        // Y | X ~ N(1 + 2x, 1); a continuous treatment needs explicit values, which the options
        // give next.
        Network h = CausalNetworks.gaussian("X", "Y", 1, 2);
        Variable hx = CausalNetworks.variable(h, "X");
        EffectsAnalysisOptions options = new EffectsAnalysisOptions();
        options.setTreatmentValues(Arrays.asList(0.0, 1.0));
        List<EffectsAnalysisOutputItem> items = calculate(hx, CausalNetworks.variable(h, "Y"), null, FACTORY, options).getItems();
        assertEquals(2, items.size());
        for (int i = 0; i < 2; i++) {
            assertEquals(1 + 2 * i, items.get(i).getOutcomeMean(), 1e-9);
            assertEquals(1, items.get(i).getOutcomeVariance(), 1e-9);
            // The continuous X has a single state, so every item reports that state, and the
            // treatment value tells the steps apart.
            assertSame(hx.getStates().get(0), items.get(i).getTreatmentState());
            assertEquals((double) i, items.get(i).getTreatmentValue());
        }
    }

    /** A function outcome F = P(Y=T), read from a query distribution of the options, is evaluated per step. */
    @Test
    public void functionOutcome() throws Exception {
        // F gets Y as a parent so that its expression can refer to Y through the alias "y".
        Node f = new Node("F", VariableValueType.FUNCTION);
        c.getNodes().add(f);
        c.getLinks().add(new Link(y.getNode(), f));
        y.setExpressionAlias("y");
        f.getVariables().get(0).setFunction(new FunctionVariableExpression("return ctx.TableValue(y.States.Get(1));", ExpressionReturnType.DOUBLE));
        EffectsAnalysisOptions options = new EffectsAnalysisOptions();
        // The expression reads P(Y) through ctx.TableValue, so Y's table is added to the queries
        // evaluated at each step.
        options.getQueryDistributions().add(new QueryDistribution(new Table(y)));
        List<EffectsAnalysisOutputItem> items = calculate(x, f.getVariables().get(0), null, FACTORY, options).getItems();
        // A function outcome produces no table; its value comes from the function output instead.
        assertNull(items.get(0).getOutcomeDistribution());
        assertEquals(0.26, (double) items.get(0).getOutcomeFunctionOutput().getValue(), 1e-9);
        assertEquals(0.56, (double) items.get(1).getOutcomeFunctionOutput().getValue(), 1e-9);
    }

    @Test
    public void refusals() {
        Evidence onX = new DefaultEvidence(c);
        onX.setState(x.getStates().get(0));
        Evidence onY = new DefaultEvidence(c);
        onY.setState(y.getStates().get(0));
        EffectsAnalysisOptions values = new EffectsAnalysisOptions();
        values.setTreatmentValues(Arrays.asList(0.0));
        Network h = CausalNetworks.gaussian("X", "Y", 1, 2);
        // Four argument errors follow: evidence on the treatment, evidence on the outcome,
        // treatment values with the discrete X, and H's continuous X with no values.
        assertThrows(IllegalArgumentException.class, () -> calculate(x, y, onX, FACTORY, new EffectsAnalysisOptions()));
        assertThrows(IllegalArgumentException.class, () -> calculate(x, y, onY, FACTORY, new EffectsAnalysisOptions()));
        assertThrows(IllegalArgumentException.class, () -> calculate(x, y, null, FACTORY, values));
        assertThrows(IllegalArgumentException.class,
                () -> calculate(CausalNetworks.variable(h, "X"), CausalNetworks.variable(h, "Y"), null, FACTORY, new EffectsAnalysisOptions()));

        // The nodes are added without links, so the refusal depends only on the outcome's or
        // treatment's kind.
        Node decision = new Node("D", VariableValueType.DISCRETE, VariableKind.DECISION);
        Node utility = new Node("U", VariableValueType.CONTINUOUS, VariableKind.UTILITY);
        Node function = new Node("F", VariableValueType.FUNCTION);
        for (Node node : new Node[] {decision, utility, function}) {
            c.getNodes().add(node);
        }
        assertThrows(UnsupportedOperationException.class,
                () -> calculate(x, decision.getVariables().get(0), null, FACTORY, new EffectsAnalysisOptions()));
        assertThrows(UnsupportedOperationException.class,
                () -> calculate(x, utility.getVariables().get(0), null, FACTORY, new EffectsAnalysisOptions()));
        assertThrows(UnsupportedOperationException.class,
                () -> calculate(function.getVariables().get(0), y, null, FACTORY, new EffectsAnalysisOptions()));
    }
}
