package com.selreto.inference;

import static org.junit.Assert.assertEquals;

import com.selreto.Link;
import com.selreto.Network;
import com.selreto.Node;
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
        Network network = new Network("Garden");
        Node rain = new Node("Rain", new String[] {"No", "Yes"});
        Node wet = new Node("WetGrass", new String[] {"Dry", "Wet"});
        network.getNodes().add(rain);
        network.getNodes().add(wet);
        network.getLinks().add(new Link(rain, wet));
        setTable(rain, 0.8, 0.2);
        setTable(wet, 0.9, 0.1, 0.2, 0.8);

        InferenceFactory[] factories = {new VariableEliminationInferenceFactory(), new RelevanceTreeInferenceFactory(),
                new LoopyBeliefInferenceFactory(), new LikelihoodSamplingInferenceFactory()};
        for (InferenceFactory factory : factories) {
            Inference inference = factory.createInferenceEngine(network);
            inference.getEvidence().setState(wet.getVariables().get(0).getStates().get(1));
            Table empty = new Table(new ArrayList<VariableContext>());
            inference.getQueryDistributions().add(empty);
            inference.query(factory.createQueryOptions(), factory.createQueryOutput());
            assertEquals(factory.getClass().getSimpleName(), 1.0, empty.get(0), 0.0);
        }
    }

    private static void setTable(Node node, double... values) {
        Table table = (Table) node.newDistribution();
        table.copyFrom(values);
        node.setDistribution(table);
    }
}
