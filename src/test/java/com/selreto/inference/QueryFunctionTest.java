package com.selreto.inference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.selreto.ExpressionException;
import com.selreto.ExpressionReturnType;
import com.selreto.FunctionVariableExpression;
import com.selreto.Link;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.Table;
import com.selreto.Variable;
import com.selreto.VariableValueType;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

/**
 * Query functions on Rain -> WetGrass (alias wet) with a function node F, run on every inference
 * engine in the build: after the query, F's function reads the query's results through ctx.
 */
public class QueryFunctionTest {

    /**
     * Likelihood sampling is approximate.
     */
    private static final double DELTA = 0.01;

    private static final String P_WET = "return ctx.TableValue(wet.States.Get(1));";

    private static final List<InferenceFactory> ENGINES = Arrays.asList(new VariableEliminationInferenceFactory(),
            new RelevanceTreeInferenceFactory(), new LoopyBeliefInferenceFactory(), new LikelihoodSamplingInferenceFactory());

    private Network network;
    private Node wetNode;
    private Variable f;

    /**
     * Rain (No, Yes) = (0.8, 0.2) -> WetGrass (Dry, Wet), P(Wet | No) = 0.1, P(Wet | Yes) = 0.8;
     * WetGrass -> F, a function node with alias f.
     */
    private void build() {
        network = LoopyBeliefInferenceTest.garden();
        wetNode = network.getNodes().get("WetGrass");
        Node fNode = new Node("F", VariableValueType.FUNCTION);
        network.getNodes().add(fNode);
        network.getLinks().add(new Link(wetNode, fNode));
        wetNode.getVariables().get(0).setExpressionAlias("wet");
        f = fNode.getVariables().get(0);
        f.setExpressionAlias("f");
    }

    /**
     * The factory's query options; likelihood sampling gets a fixed seed, so that the test repeats.
     */
    static QueryOptions seeded(InferenceFactory factory) {
        QueryOptions options = factory.createQueryOptions();
        if (options instanceof LikelihoodSamplingQueryOptions) {
            ((LikelihoodSamplingQueryOptions) options).setSeed(1);
        }
        return options;
    }

    /**
     * Queries WetGrass's distribution and the value of F with the given function, and returns it.
     */
    private Object query(InferenceFactory factory, String text, ExpressionReturnType returnType) throws Exception {
        build();
        f.setFunction(new FunctionVariableExpression(text, returnType));
        Inference inference = factory.createInferenceEngine(network);
        inference.getQueryDistributions().add(new Table(wetNode.getVariables().get(0)));
        QueryFunctionOutput value = new QueryFunctionOutput(f);
        inference.getQueryFunctions().add(value);
        inference.query(seeded(factory), factory.createQueryOutput());
        return value.getValue();
    }

    @Test
    public void functionReadsTheQuery() throws Exception {
        for (InferenceFactory factory : ENGINES) {
            assertEquals(factory.toString(), 0.24, (Double) query(factory, P_WET, ExpressionReturnType.DOUBLE), DELTA);
        }
    }

    /**
     * G reads F's value: after F's depth when linked below it, not at F's own depth (below
     * WetGrass).
     */
    @Test
    public void functionsReadShallowerFunctions() throws Exception {
        for (InferenceFactory factory : ENGINES) {
            for (boolean linked : new boolean[] {true, false}) {
                build();
                f.setFunction(new FunctionVariableExpression(P_WET, ExpressionReturnType.DOUBLE));
                Node gNode = new Node("G", VariableValueType.FUNCTION);
                network.getNodes().add(gNode);
                network.getLinks().add(new Link(linked ? f.getNode() : wetNode, gNode));
                Variable g = gNode.getVariables().get(0);
                g.setFunction(new FunctionVariableExpression("return 2 * (double)ctx.FunctionValue(f);", ExpressionReturnType.DOUBLE));
                Inference inference = factory.createInferenceEngine(network);
                inference.getQueryDistributions().add(new Table(wetNode.getVariables().get(0)));
                QueryFunctionOutput gValue = new QueryFunctionOutput(g);
                inference.getQueryFunctions().add(gValue);
                inference.getQueryFunctions().add(new QueryFunctionOutput(f));
                if (linked) {
                    inference.query(seeded(factory), factory.createQueryOutput());
                    assertEquals(factory.toString(), 0.48, (Double) gValue.getValue(), 2 * DELTA);
                } else {
                    assertThrows(FunctionException.class, () -> inference.query(seeded(factory), factory.createQueryOutput()));
                }
            }
        }
    }

    @Test
    public void refusals() throws Exception {
        for (InferenceFactory factory : ENGINES) {
            assertEquals("Return type [class java.lang.Double] from evaluation of variable [F] does not match expected return type [INT].",
                    assertThrows(IllegalArgumentException.class, () -> query(factory, P_WET, ExpressionReturnType.INT)).getMessage());
            assertEquals("Return statement missing.",
                    assertThrows(ExpressionException.class, () -> query(factory, "double p = 1.0;", ExpressionReturnType.DOUBLE)).getMessage());
            assertThrows(FunctionException.class, () -> query(factory, "return ctx.LogLikelihood();", ExpressionReturnType.DOUBLE));
        }
    }
}
