/*
 * Tests DefaultEvidence, which stores hard, soft, timed and intervention evidence per variable
 * along with a weight. It uses the garden network built by garden(), which other test classes
 * reuse. Each test starts from empty evidence and covers one area: setting and reading values,
 * validating hard values, soft likelihood vectors, evidence per time step, copying and clearing,
 * the weight kept as a logarithm, and how evidence tracks nodes, variables and states being added
 * to or removed from the network. The last test covers the query distribution collection.
 */
package com.selreto.inference;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selreto.Network;
import com.selreto.Node;
import com.selreto.State;
import com.selreto.TemporalType;
import com.selreto.Table;
import com.selreto.Variable;
import com.selreto.VariableValueType;
import org.junit.Before;
import org.junit.Test;

public class DefaultEvidenceTest {

    private Network network;
    private Variable rain;
    private Variable wet;
    private Variable level;
    private Variable series;
    private Evidence evidence;

    /**
     * A network of two discrete nodes, a continuous one and a temporal one.
     */
    static Network garden() {
        Network network = new Network("Garden");
        network.getNodes().add(new Node("Rain", new String[] {"No", "Yes"}));
        network.getNodes().add(new Node("WetGrass", new String[] {"Dry", "Wet", "Soaked"}));
        network.getNodes().add(new Node("Level", VariableValueType.CONTINUOUS));
        Node seriesNode = new Node("Series", new String[] {"Low", "High"});
        seriesNode.setTemporalType(TemporalType.TEMPORAL);
        network.getNodes().add(seriesNode);
        return network;
    }

    @Before
    public void setUp() {
        network = garden();
        rain = network.getVariables().get("Rain");
        wet = network.getVariables().get("WetGrass");
        level = network.getVariables().get("Level");
        series = network.getVariables().get("Series");
        evidence = new DefaultEvidence(network);
    }

    @Test
    public void hardEvidence() {
        evidence.setState(wet.getStates().get("Soaked"));
        evidence.set(level, 2.5);
        // The null passed where a time goes keeps Rain's entry timeless and marks it as a DO
        // intervention; WetGrass and Level, set without a type, read back as NONE.
        evidence.setState(rain.getStates().get(1), null, InterventionType.DO);

        assertEquals(EvidenceType.HARD, evidence.getEvidenceType(wet));
        assertEquals(2, (int) evidence.getState(wet));
        // Hard discrete evidence reads back through get as the state index, so Soaked reads as
        // 2.0.
        assertEquals(2.0, evidence.get(wet), 0.0);
        assertEquals(2.5, evidence.get(level), 0.0);
        assertEquals(InterventionType.DO, evidence.getEvidenceTypes(rain).getInterventionType());
        assertEquals(InterventionType.NONE, evidence.getEvidenceTypes(wet).getInterventionType());
        assertEquals(3, evidence.size());
        Variable[] variables = new Variable[3];
        evidence.getVariables(variables);
        // getVariables fills the array in the order the evidence was set (WetGrass, Level, Rain),
        // not in network order, where Rain comes first.
        assertArrayEquals(new Variable[] {wet, level, rain}, variables);

        // Setting null removes the entry, which drops the count from 3 to 2.
        evidence.set(wet, null);
        assertEquals(EvidenceType.NONE, evidence.getEvidenceType(wet));
        assertNull(evidence.get(wet));
        assertEquals(2, evidence.size());
    }

    @Test
    public void hardValueMustBeStateIndex() {
        // A hard value on a discrete variable must be a whole state index from 0 to 2: 3 is past
        // the end, -1 is below it and 0.5 is not whole. Each is rejected, and nothing is stored.
        for (double value : new double[] {3, -1, 0.5}) {
            try {
                evidence.set(wet, value);
                fail("accepted " + value);
            } catch (IllegalArgumentException expected) {
            }
        }
        assertEquals(0, evidence.size());
    }

    @Test
    public void softEvidence() {
        double[] out = new double[3];
        evidence.getStates(wet, out);
        // A variable with no evidence reports a likelihood of all ones, one entry per state.
        assertArrayEquals(new double[] {1, 1, 1}, out, 0.0);

        evidence.setStates(wet, new double[] {0.2, 0.8, 0});
        assertEquals(EvidenceType.SOFT, evidence.getEvidenceType(wet));
        // Soft evidence has no single value, so get returns null.
        assertNull(evidence.get(wet));
        evidence.getStates(wet, out);
        assertArrayEquals(new double[] {0.2, 0.8, 0}, out, 0.0);

        // Hard evidence replaces soft evidence.
        evidence.setState(wet, 1);
        assertEquals(EvidenceType.HARD, evidence.getEvidenceType(wet));
        evidence.getStates(wet, out);
        // The hard state then reads back as a one-hot vector.
        assertArrayEquals(new double[] {0, 1, 0}, out, 0.0);
        assertEquals(1, evidence.size());
    }

    @Test
    public void temporalEvidence() {
        assertNull(evidence.getMaxTime());
        // Intervention types do not apply to the temporal node at the variable level, before or
        // after timed evidence is added.
        assertEquals(InterventionType.NOT_APPLICABLE, evidence.getEvidenceTypes(series).getInterventionType());

        // Hard evidence at time 3 and soft evidence at time 1 leave time 2 empty; the variable as
        // a whole reports TEMPORAL, and getMaxTime gives the latest time, 3.
        evidence.setState(series, 1, 3);
        evidence.setStates(series, new double[] {0.5, 0.5}, 1);
        assertEquals(EvidenceType.TEMPORAL, evidence.getEvidenceType(series));
        assertEquals(InterventionType.NOT_APPLICABLE, evidence.getEvidenceTypes(series).getInterventionType());
        assertEquals(EvidenceType.HARD, evidence.getEvidenceType(series, 3));
        assertEquals(EvidenceType.NONE, evidence.getEvidenceType(series, 2));
        assertEquals(EvidenceType.SOFT, evidence.getEvidenceType(series, 1));
        assertEquals(1, (int) evidence.getState(series, 3));
        assertEquals(Integer.valueOf(3), evidence.getMaxTime(series));
        assertEquals(Integer.valueOf(3), evidence.getMaxTime());

        // Clearing time 3 lowers the maximum to 1. Clearing time 1 as well leaves nothing, so
        // getMaxTime returns null and the size is 0.
        evidence.clear(series, 3);
        assertEquals(Integer.valueOf(1), evidence.getMaxTime());
        evidence.clear(series, 1);
        assertEquals(EvidenceType.NONE, evidence.getEvidenceType(series));
        assertNull(evidence.getMaxTime());
        assertEquals(0, evidence.size());
    }

    @Test
    public void timedAndTimelessEvidenceReplaceEachOther() {
        // Rain is not temporal, yet it accepts evidence at a time. Timed evidence replaces
        // timeless evidence and the other way round, so one kind is held at a time.
        evidence.setState(rain, 1);
        evidence.setState(rain, 0, 2);
        assertEquals(EvidenceType.TEMPORAL, evidence.getEvidenceType(rain));
        assertNull(evidence.get(rain));

        evidence.setState(rain, 1);
        assertEquals(EvidenceType.HARD, evidence.getEvidenceType(rain));
        assertNull(evidence.getMaxTime(rain));
        assertEquals(1, evidence.size());
    }

    @Test
    public void clearAndCopy() {
        evidence.setState(rain, 1);
        evidence.setStates(wet, new double[] {0.1, 0.2, 0.7});
        evidence.set(series, 0.0, 4, InterventionType.DO);
        evidence.setWeight(2);

        // The copy constructor carries all three entries, along with the soft vector, the timed DO
        // type and the weight.
        Evidence copy = new DefaultEvidence(evidence);
        assertEquals(3, copy.size());
        assertEquals(1, (int) copy.getState(rain));
        double[] soft = new double[3];
        copy.getStates(wet, soft);
        assertArrayEquals(new double[] {0.1, 0.2, 0.7}, soft, 0.0);
        assertEquals(InterventionType.DO, copy.getEvidenceTypes(series, 4).getInterventionType());
        assertEquals(2.0, copy.getWeight(), 0.0);

        // The copies are independent.
        copy.clear(series);
        copy.setState(rain, 0);
        assertEquals(1, (int) evidence.getState(rain));
        assertEquals(Integer.valueOf(4), evidence.getMaxTime());

        evidence.clear(wet);
        assertEquals(EvidenceType.SOFT, copy.getEvidenceType(wet));
        // clear() also resets the weight to 1.
        evidence.clear();
        assertEquals(0, evidence.size());
        assertEquals(1.0, evidence.getWeight(), 0.0);

        // copy replaces the contents with the copy's two remaining entries, including Rain at 0 as
        // changed on the copy.
        evidence.copy(copy);
        assertEquals(2, evidence.size());
        assertEquals(0, (int) evidence.getState(rain));
    }

    @Test
    public void weight() {
        evidence.setWeight(2);
        // The weight is kept as its logarithm: a weight of 2 reads back as ln 2, and a log weight
        // of 0 as a weight of 1.
        assertEquals(Math.log(2), evidence.getLogWeight(), 1e-15);
        evidence.setLogWeight(0);
        assertEquals(1.0, evidence.getWeight(), 0.0);
        evidence.setLogWeight(-1000);
        // As a plain weight, e^-1000 underflows to 0, so getting -1000 back exactly shows that
        // copying keeps the log form.
        assertEquals(-1000, new DefaultEvidence(evidence).getLogWeight(), 0.0);
        try {
            // A weight of 0 has no logarithm and is rejected.
            evidence.setWeight(0);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void evidenceFollowsNetworkChanges() {
        evidence.setState(wet, 2);
        evidence.setState(series, 1);

        // A node before the evidenced ones goes: the evidence stays on its variables.
        network.getNodes().remove(network.getNodes().get("Rain"));
        assertEquals(0, wet.getIndex());
        assertEquals(2, (int) evidence.getState(wet));
        Variable[] variables = new Variable[2];
        evidence.getVariables(variables);
        assertArrayEquals(new Variable[] {wet, series}, variables);

        // A variable added before an evidenced one moves it on.
        Variable depth = new Variable("Depth", 2);
        // Depth goes into WetGrass's node at index 1 with no evidence, and Series keeps its state
        // 1.
        network.getNodes().get("WetGrass").getVariables().add(depth);
        assertEquals(1, depth.getIndex());
        assertEquals(EvidenceType.NONE, evidence.getEvidenceType(depth));
        assertEquals(1, (int) evidence.getState(series));

        // A state added to a variable clears its evidence.
        wet.getStates().add(new State("Flooded"));
        assertEquals(EvidenceType.NONE, evidence.getEvidenceType(wet));
        assertEquals(1, evidence.size());

        // The evidenced variable goes, and its evidence with it.
        network.getNodes().remove(network.getNodes().get("Series"));
        assertEquals(0, evidence.size());
    }

    @Test
    public void addReturnsEnabledQueryInList() {
        // add wraps the table in an enabled query, returns that query and keeps it at position 0.
        QueryDistributionCollection queries = new DefaultQueryDistributionCollection(network);
        Table table = new Table(wet);
        QueryDistribution query = queries.add(table);
        assertTrue(query.getIsEnabled());
        assertSame(table, query.getDistribution());
        assertSame(query, queries.get(0));
        assertEquals(1, queries.size());
    }
}
