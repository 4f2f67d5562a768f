/*
 * Tests decision handling across several engines on an umbrella problem, where a Weather chance
 * node and an Umbrella decision both feed the continuous utility U. The query helper clears the
 * engine's queries, asks for the decision's policy table and the utility's Gaussian mean, and runs
 * with seeded options under a chosen decision algorithm. assertResult then checks the policy to
 * 1e-9 and the mean to a tolerance the caller gives. The tests vary the engine, the algorithm and
 * the evidence on Weather or Umbrella; addLeafUtility adds a second utility and a summing leaf,
 * and refusals expects setups the variable-elimination engine will not answer to throw.
 */
package com.selreto.inference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.selreto.CLGaussian;
import com.selreto.Link;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.PropagationMethod;
import com.selreto.State;
import com.selreto.Table;
import com.selreto.Variable;
import com.selreto.VariableKind;
import com.selreto.VariableValueType;
import org.junit.Before;
import org.junit.Test;

public class DecisionInferenceTest {

    private Network network;
    private Variable weather;
    private Node umbrellaNode;
    private Variable umbrella;
    private Variable utility;

    /**
     * Weather (Rain, Dry) = (0.3, 0.7); decision Umbrella (Take, Leave); utility U(Weather,
     * Umbrella) with means 70, 0, 20, 100: expected utility 35 for Take, 70 for Leave.
     */
    @Before
    public void setUp() {
        network = new Network("Umbrella");
        Node weatherNode = new Node("Weather", new String[] {"Rain", "Dry"});
        // The decision node is created with no states, so Take and Leave are added to its variable
        // here in that order: policy index 0 is Take and index 1 is Leave.
        umbrellaNode = new Node("Umbrella", VariableValueType.DISCRETE, VariableKind.DECISION);
        umbrellaNode.getVariables().get(0).getStates().add(new State("Take"));
        umbrellaNode.getVariables().get(0).getStates().add(new State("Leave"));
        Node utilityNode = new Node("U", VariableValueType.CONTINUOUS, VariableKind.UTILITY);
        network.getNodes().add(weatherNode);
        network.getNodes().add(umbrellaNode);
        network.getNodes().add(utilityNode);
        network.getLinks().add(new Link(weatherNode, utilityNode));
        network.getLinks().add(new Link(umbrellaNode, utilityNode));
        LoopyBeliefInferenceTest.setTable(weatherNode, 0.3, 0.7);
        LoopyBeliefInferenceTest.setTable(umbrellaNode, 0.5, 0.5);
        // The four means, in the order Rain/Take, Rain/Leave, Dry/Take, Dry/Leave, give expected
        // utilities of 0.3*70 + 0.7*20 = 35 for Take and 0.3*0 + 0.7*100 = 70 for Leave, as the
        // setup comment states.
        RelevanceTreeInferenceTest.setGaussian(utilityNode, new double[] {70, 0, 20, 100}, new double[4], 0);
        weather = weatherNode.getVariables().get(0);
        umbrella = umbrellaNode.getVariables().get(0);
        utility = utilityNode.getVariables().get(0);
    }

    /**
     * Adds U2(Umbrella) = −5, 0 and the leaf Total = U + U2.
     */
    private Variable addLeafUtility() {
        Node u2 = new Node("U2", VariableValueType.CONTINUOUS, VariableKind.UTILITY);
        Node total = new Node("Total", VariableValueType.CONTINUOUS, VariableKind.UTILITY);
        network.getNodes().add(u2);
        network.getNodes().add(total);
        network.getLinks().add(new Link(umbrellaNode, u2));
        network.getLinks().add(new Link(utility.getNode(), total));
        network.getLinks().add(new Link(u2, total));
        // U2 is -5 for Take and 0 for Leave. With Rain known, Take scores 70 - 5 = 65 against
        // Leave's 0 + 0; with no evidence, Leave's 70 beats Take's 35 - 5 = 30.
        RelevanceTreeInferenceTest.setGaussian(u2, new double[] {-5, 0}, new double[2], 0);
        CLGaussian sum = (CLGaussian) total.newDistribution();
        // The two calls differ only in the third index and each sets a weight of 1, which makes
        // Total the plain sum of its two parents.
        sum.setWeight(0, 0, 0, 1);
        sum.setWeight(0, 0, 1, 1);
        total.setDistribution(sum);
        return total.getVariables().get(0);
    }

    /**
     * Queries the policy and the utility's mean; returns {P(Take), P(Leave), mean}.
     */
    private static double[] query(Inference inference, InferenceFactory factory, DecisionAlgorithm algorithm,
                                  Variable decision, Variable utility) throws InconsistentEvidenceException {
        // Clearing first means the two tables below are the only queries, even when the same
        // engine is queried again.
        inference.getQueryDistributions().clear();
        Table policy = new Table(decision);
        CLGaussian value = new CLGaussian(utility);
        inference.getQueryDistributions().add(policy);
        inference.getQueryDistributions().add(value);
        QueryOptions options = QueryFunctionTest.seeded(factory);
        options.setDecisionAlgorithm(algorithm);
        inference.query(options, factory.createQueryOutput());
        // The policy is read by state index, Take then Leave, and the mean by its (0, 0) entry.
        return new double[] {policy.get(0), policy.get(1), value.getMean(0, 0)};
    }

    private static void assertResult(double[] actual, double take, double leave, double mean, double delta) {
        // Policies are always compared to 1e-9; only the mean takes the caller's delta.
        assertEquals(take, actual[0], 1e-9);
        assertEquals(leave, actual[1], 1e-9);
        assertEquals(mean, actual[2], delta);
    }

    @Test
    public void fullPolicyUpdating() throws Exception {
        InferenceFactory[] factories = {new VariableEliminationInferenceFactory(), new RelevanceTreeInferenceFactory(),
            new LikelihoodSamplingInferenceFactory()};
        for (InferenceFactory factory : factories) {
            // Only the sampling engine gets a tolerance of 1 on the mean, and its policy is still
            // checked to 1e-9.
            double delta = factory instanceof LikelihoodSamplingInferenceFactory ? 1 : 1e-9;
            Inference inference = factory.createInferenceEngine(network);
            // With no evidence Leave wins, 70 against 35. Once Rain is observed, Take wins, 70
            // against 0, so the mean is 70 both times.
            assertResult(query(inference, factory, DecisionAlgorithm.SINGLE_POLICY_UPDATING_FULL, umbrella, utility), 0, 1, 70, delta);
            inference.getEvidence().setState(weather.getStates().get("Rain"));
            assertResult(query(inference, factory, DecisionAlgorithm.SINGLE_POLICY_UPDATING_FULL, umbrella, utility), 1, 0, 70, delta);
        }
    }

    @Test
    public void lightPolicyUpdatingEqualsFull() throws Exception {
        Variable total = addLeafUtility();
        for (InferenceFactory factory : new InferenceFactory[] {new VariableEliminationInferenceFactory(), new RelevanceTreeInferenceFactory()}) {
            Inference inference = factory.createInferenceEngine(network);
            // DEFAULT must give the same policies and means as the full algorithm. Evidence is
            // cleared at the top of each pass because the Rain evidence from the previous pass
            // would otherwise remain.
            for (DecisionAlgorithm algorithm : new DecisionAlgorithm[] {DecisionAlgorithm.DEFAULT, DecisionAlgorithm.SINGLE_POLICY_UPDATING_FULL}) {
                inference.getEvidence().clear();
                assertResult(query(inference, factory, algorithm, umbrella, total), 0, 1, 70, 1e-9);
                inference.getEvidence().setState(weather.getStates().get("Rain"));
                assertResult(query(inference, factory, algorithm, umbrella, total), 1, 0, 65, 1e-9);
            }
        }
    }

    @Test
    public void evidenceOnADecisionFixesItsPolicy() throws Exception {
        VariableEliminationInferenceFactory factory = new VariableEliminationInferenceFactory();
        Inference inference = factory.createInferenceEngine(network);
        // Hard evidence on the decision pins the policy to Take, so the mean is Take's 35 rather
        // than the optimal 70.
        inference.getEvidence().setState(umbrella.getStates().get("Take"));
        assertResult(query(inference, factory, DecisionAlgorithm.SINGLE_POLICY_UPDATING_FULL, umbrella, utility), 1, 0, 35, 1e-9);
    }

    @Test
    public void noneTreatsDecisionsAsOrdinaryNodes() throws Exception {
        VariableEliminationInferenceFactory factory = new VariableEliminationInferenceFactory();
        Inference inference = factory.createInferenceEngine(network);
        // With NONE the decision keeps its own 0.5/0.5 table, so the mean averages the two
        // expected utilities to 52.5.
        assertResult(query(inference, factory, DecisionAlgorithm.NONE, umbrella, utility), 0.5, 0.5, 0.5 * 35 + 0.5 * 70, 1e-9);
    }

    @Test
    public void refusals() {
        VariableEliminationInference inference = new VariableEliminationInference(network);
        inference.getQueryDistributions().add(new Table(umbrella));
        VariableEliminationQueryOptions options = new VariableEliminationQueryOptions();
        VariableEliminationQueryOutput output = new VariableEliminationQueryOutput();

        // Each unsupported setting is undone before the next check, so only one is present per
        // call: MAX propagation, base evidence, then soft evidence on the decision.
        options.setPropagation(PropagationMethod.MAX);
        assertThrows(UnsupportedOperationException.class, () -> inference.query(options, output));
        options.setPropagation(PropagationMethod.SUM);

        DefaultEvidence base = new DefaultEvidence(network);
        base.setState(weather.getStates().get("Rain"));
        inference.setBaseEvidence(base);
        assertThrows(UnsupportedOperationException.class, () -> inference.query(options, output));
        inference.setBaseEvidence(null);

        inference.getEvidence().setStates(umbrella, new double[] {0.5, 1});
        assertThrows(UnsupportedOperationException.class, () -> inference.query(options, output));
        inference.getEvidence().clear();

        // A second utility hanging off Umbrella makes query throw IllegalStateException under both
        // DEFAULT and full policy updating.
        Node second = new Node("U2", VariableValueType.CONTINUOUS, VariableKind.UTILITY);
        network.getNodes().add(second);
        network.getLinks().add(new Link(umbrellaNode, second));
        for (DecisionAlgorithm algorithm : new DecisionAlgorithm[] {DecisionAlgorithm.DEFAULT, DecisionAlgorithm.SINGLE_POLICY_UPDATING_FULL}) {
            options.setDecisionAlgorithm(algorithm);
            assertThrows(IllegalStateException.class, () -> inference.query(options, output));
        }
    }

}
