/*
 * Tests the evidence XML writer and reader on CallStackScope, using the garden network. The round
 * trip writes evidence holding a DO intervention, a soft vector, a continuous value, hard and soft
 * evidence at two times, and a weight. It then reads this into evidence that already holds an
 * unrelated entry and checks that the result matches what was written. A second test expects an
 * XMLStreamException for a state name the variable does not have.
 */
package com.selreto.inference;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.selreto.Network;
import com.selreto.Variable;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import javax.xml.stream.XMLStreamException;
import org.junit.Before;
import org.junit.Test;

public class EvidenceXmlTest {

    private Network network;
    private Variable rain;
    private Variable wet;
    private Variable level;
    private Variable series;

    @Before
    public void setUp() {
        network = DefaultEvidenceTest.garden();
        rain = network.getVariables().get("Rain");
        wet = network.getVariables().get("WetGrass");
        level = network.getVariables().get("Level");
        series = network.getVariables().get("Series");
    }

    @Test
    public void evidenceRoundTripsThroughXml() throws XMLStreamException {
        Evidence evidence = new DefaultEvidence(network);
        evidence.setState(rain.getStates().get(1), null, InterventionType.DO);
        evidence.setStates(wet, new double[] {0.25, 0.75, 0});
        evidence.set(level, 2.5);
        evidence.setState(series, 1, 3);
        evidence.setStates(series, new double[] {0.4, 0.6}, 1);
        evidence.setWeight(2);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        CallStackScope.writeEvidenceXml(evidence, out);
        Evidence read = new DefaultEvidence(network);
        // This entry on WetGrass at time 7 is replaced on reading: the result holds exactly the
        // four written variables, and WetGrass holds the written soft vector.
        read.setState(wet, 0, 7);
        CallStackScope.readEvidenceXml(read, new ByteArrayInputStream(out.toByteArray()));

        assertEquals(4, read.size());
        assertEquals(2.0, read.getWeight(), 0.0);
        assertEquals(1, (int) read.getState(rain));
        assertEquals(InterventionType.DO, read.getEvidenceTypes(rain).getInterventionType());
        double[] soft = new double[3];
        read.getStates(wet, soft);
        assertArrayEquals(new double[] {0.25, 0.75, 0}, soft, 0.0);
        assertEquals(2.5, read.get(level), 0.0);
        assertEquals(EvidenceType.TEMPORAL, read.getEvidenceType(series));
        assertEquals(1, (int) read.getState(series, 3));
        double[] softAtTime = new double[2];
        read.getStates(series, softAtTime, 1);
        assertArrayEquals(new double[] {0.4, 0.6}, softAtTime, 0.0);
        // The maximum time is 3, not the 7 set before reading, so the earlier timed entry is gone.
        assertEquals(Integer.valueOf(3), read.getMaxTime());
    }

    @Test(expected = XMLStreamException.class)
    public void unknownStateIsRejected() throws XMLStreamException {
        // Rain's states are No and Yes, so the name Maybe cannot be resolved.
        String xml = "<Evidence version=\"9\"><Variable name=\"Rain\" state=\"Maybe\"/></Evidence>";
        CallStackScope.readEvidenceXml(new DefaultEvidence(network), new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }
}
