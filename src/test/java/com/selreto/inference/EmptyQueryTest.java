package com.selreto.inference;

import static org.junit.Assert.assertEquals;

import com.selreto.Network;
import com.selreto.Table;
import com.selreto.VariableContext;
import java.util.ArrayList;
import org.junit.Test;

public class EmptyQueryTest {

    /**
     * A query over no variables (as the causal engines ask for an empty adjustment set) is the
     * normalized distribution over nothing, [1], on every engine, also with evidence set.
     */
    @Test
    public void everyEngineAnswersAQueryOverNoVariablesWithOne() throws Exception {
        Network network = LoopyBeliefInferenceTest.garden();
        InferenceFactory[] factories = {new VariableEliminationInferenceFactory(), new RelevanceTreeInferenceFactory(),
                new LoopyBeliefInferenceFactory(), new LikelihoodSamplingInferenceFactory()};
        for (InferenceFactory factory : factories) {
            Inference inference = factory.createInferenceEngine(network);
            inference.getEvidence().setState(network.getVariables().get("WetGrass").getStates().get(1));
            Table empty = new Table(new ArrayList<VariableContext>());
            inference.getQueryDistributions().add(empty);
            inference.query(factory.createQueryOptions(), factory.createQueryOutput());
            assertEquals(factory.getClass().getSimpleName(), 1.0, empty.get(0), 0.0);
        }
    }
}
