/*
 * Exercises DataTableEvidenceReaderCommandFactory and the DefaultEvidenceReader it produces, which
 * turn DataTable rows into cases on an Evidence object. The tests cover weighted reading and
 * counts, progress callbacks, and cell conversion by ColumnValueType with intervention columns.
 * They also cover the StateNotFoundAction and EmptyStringAction rules, temporal rows joined to
 * cases by case id or read alone, slice-by-slice temporal reading, and the setups the factory
 * rejects. setUp builds a garden network with two discrete variables, a continuous X and a
 * temporal Level, plus one Evidence shared by the tests.
 */
package com.selreto.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selreto.Interval;
import com.selreto.IntervalEndPoint;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.TemporalType;
import com.selreto.Variable;
import com.selreto.VariableValueType;
import com.selreto.inference.DefaultEvidence;
import com.selreto.inference.Evidence;
import com.selreto.inference.EvidenceType;
import com.selreto.inference.InterventionType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;

public class DataTableEvidenceReaderTest {

    private Network network;
    private Variable rain;
    private Variable wet;
    private Variable x;
    private Variable level;
    private Evidence evidence;

    @Before
    public void setUp() {
        network = new Network("Garden");
        network.getNodes().add(new Node("Rain", new String[] {"No", "Yes"}));
        network.getNodes().add(new Node("WetGrass", new String[] {"Dry", "Wet"}));
        network.getNodes().add(new Node("X", VariableValueType.CONTINUOUS));
        Node levelNode = new Node("Level", new String[] {"Low", "High"});
        levelNode.setTemporalType(TemporalType.TEMPORAL);
        network.getNodes().add(levelNode);
        rain = network.getVariables().get("Rain");
        wet = network.getVariables().get("WetGrass");
        x = network.getVariables().get("X");
        level = network.getVariables().get("Level");
        evidence = new DefaultEvidence(network);
    }

    /**
     * Columns are added before rows, and each row is one Object array whose cells follow the
     * column order.
     */
    private static DataTable table(String[] columns, Object[]... rows) {
        DataTable table = new DataTable();
        for (String column : columns) {
            table.addColumn(column);
        }
        for (Object[] row : rows) {
            table.addRow(row);
        }
        return table;
    }

    private static List<VariableReference> refs(VariableReference... references) {
        // Copied into an ArrayList so the result is not the fixed-size view Arrays.asList returns.
        return new ArrayList<VariableReference>(Arrays.asList(references));
    }

    /**
     * Maps the state index held by the evidence back to that state's name.
     */
    private String state(Variable variable) {
        return variable.getStates().get(evidence.getState(variable)).getName();
    }

    /**
     * Same lookup at one time slice of a temporal variable.
     */
    private String state(Variable variable, int time) {
        return variable.getStates().get(evidence.getState(variable, time)).getName();
    }

    /** Rows become cases with their weights; a null cell sets nothing; counts; a new reader starts again. */
    @Test
    public void readsRowsAsWeightedCases() {
        DataTable table = table(new String[] {"Rain", "WetGrass", "X", "W"},
                new Object[] {"Yes", "Wet", 1.5, 2.0},
                new Object[] {"No", null, null, 1.0},
                new Object[] {null, "Dry", -0.5, 0.5});
        ReaderOptions options = new ReaderOptions(null);
        // Each row's weight is read from column W and becomes the case weight.
        options.setWeightColumn("W");
        // references to another network's variables are rebound by name
        Network other = network.copy();
        List<VariableReference> references = refs(new VariableReference(other.getVariables().get("Rain"), "Rain"),
                new VariableReference(other.getVariables().get("WetGrass"), "WetGrass"),
                new VariableReference(other.getVariables().get("X"), "X"));
        // A null partition column gives an unpartitioned command that reads every row.
        EvidenceReaderCommand command = new DataTableEvidenceReaderCommandFactory(table, references, options, null).create(network);

        EvidenceReader reader = command.executeReader();
        assertTrue(reader.read(evidence, new DefaultReadOptions()));
        assertEquals("Yes", state(rain));
        assertEquals("Wet", state(wet));
        assertEquals(1.5, evidence.get(x), 0.0);
        assertEquals(2.0, evidence.getWeight(), 1e-12);

        // Reading row 2 into the same Evidence leaves WetGrass and X without evidence, so the
        // previous case's Wet and 1.5 do not carry over.
        assertTrue(reader.read(evidence, new DefaultReadOptions()));
        assertEquals("No", state(rain));
        assertEquals(EvidenceType.NONE, evidence.getEvidenceType(wet));
        assertEquals(EvidenceType.NONE, evidence.getEvidenceType(x));
        assertEquals(1.0, evidence.getWeight(), 1e-12);

        assertTrue(reader.read(evidence, new DefaultReadOptions()));
        assertEquals(EvidenceType.NONE, evidence.getEvidenceType(rain));
        assertEquals("Dry", state(wet));
        assertEquals(0.5, evidence.getWeight(), 1e-12);

        // After the last row, read returns false. The counts are 3 rows and weights 2.0 + 1.0 +
        // 0.5 = 3.5.
        assertFalse(reader.read(evidence, new DefaultReadOptions()));
        assertEquals(3, ((DefaultEvidenceReader) reader).getUnweightedCaseCount());
        assertEquals(3.5, ((DefaultEvidenceReader) reader).getWeightedCaseCount(), 1e-12);
        reader.close();

        // A second executeReader on the same command starts again from the first row.
        EvidenceReader again = command.executeReader();
        assertTrue(again.read(evidence, new DefaultReadOptions()));
        assertEquals("Yes", state(rain));
        again.close();
    }

    /** Progress is reported every interval records and once at the end. */
    @Test
    public void reportsProgress() {
        DataTable table = table(new String[] {"Rain"}, new Object[] {"Yes"}, new Object[] {"No"}, new Object[] {"No"});
        DefaultEvidenceReader reader = (DefaultEvidenceReader) new DataTableEvidenceReaderCommandFactory(table,
                refs(new VariableReference(rain, "Rain")), new ReaderOptions(null), null).create(network).executeReader();
        final List<String> updates = new ArrayList<String>();
        reader.setDataProgress(new DataProgress() {
            public void update(long unweightedCaseCount, double weightedCaseCount, long temporalRecordCount, boolean ended) {
                updates.add(unweightedCaseCount + (ended ? " end" : ""));
            }
        });
        // With interval 2 and three rows, one update comes after the second record and a final
        // one, with ended set, after the third; hence "2" and "3 end".
        reader.setDataProgressInterval(2);
        while (reader.read(evidence, new DefaultReadOptions())) {
            // read all
        }
        assertEquals(Arrays.asList("2", "3 end"), updates);
    }

    /** State index, state value (Integer, Boolean, interval), name; a true intervention cell sets DO. */
    @Test
    public void convertsCellsByColumnValueType() {
        Node countNode = new Node("Count", new String[] {"One", "Two"});
        Node bandNode = new Node("Band", new String[] {"Low", "High"});
        Node flagNode = new Node("Flag", new String[] {"Off", "On"});
        network.getNodes().add(countNode);
        network.getNodes().add(bandNode);
        network.getNodes().add(flagNode);
        Variable count = countNode.getVariables().get(0);
        Variable band = bandNode.getVariables().get(0);
        Variable flag = flagNode.getVariables().get(0);
        count.getStates().get(0).setValue(1);
        count.getStates().get(1).setValue(2);
        band.getStates().get(0).setValue(new Interval<Double>(0.0, 0.5, IntervalEndPoint.CLOSED, IntervalEndPoint.CLOSED));
        band.getStates().get(1).setValue(new Interval<Double>(0.6, 1.0, IntervalEndPoint.CLOSED, IntervalEndPoint.CLOSED));
        flag.getStates().get(0).setValue(false);
        flag.getStates().get(1).setValue(true);
        // Evidence is rebuilt so it covers the three nodes added after setUp.
        evidence = new DefaultEvidence(network);

        DataTable table = table(new String[] {"Rain", "Count", "Band", "Flag", "WetGrass", "Do"},
                new Object[] {1, 2L, 0.7, true, "Wet", true},
                new Object[] {"0", 1, 0.55, false, "Dry", "false"});
        List<VariableReference> references = refs(
                new VariableReference(rain, "Rain", null, ColumnValueType.INDEX, StateNotFoundAction.ERROR, EmptyStringAction.MISSING),
                new VariableReference(count, "Count", null, ColumnValueType.VALUE, StateNotFoundAction.ERROR, EmptyStringAction.MISSING),
                new VariableReference(band, "Band", null, ColumnValueType.VALUE, StateNotFoundAction.MISSING, EmptyStringAction.MISSING),
                new VariableReference(flag, "Flag", null, ColumnValueType.VALUE, StateNotFoundAction.ERROR, EmptyStringAction.MISSING),
                new VariableReference(wet, "WetGrass", "Do", ColumnValueType.NAME, StateNotFoundAction.ERROR, EmptyStringAction.MISSING));
        // The reader options are passed as null, which the factory accepts.
        EvidenceReader reader = new DataTableEvidenceReaderCommandFactory(table, references, (ReaderOptions) null, null).create(network).executeReader();

        assertTrue(reader.read(evidence, new DefaultReadOptions()));
        assertEquals("Yes", state(rain));
        assertEquals("Two", state(count));
        assertEquals("High", state(band));
        assertEquals("On", state(flag));
        assertEquals("Wet", state(wet));
        assertEquals(InterventionType.DO, evidence.getEvidenceTypes(wet).getInterventionType());
        assertEquals(InterventionType.NONE, evidence.getEvidenceTypes(rain).getInterventionType());

        assertTrue(reader.read(evidence, new DefaultReadOptions()));
        assertEquals("No", state(rain));
        assertEquals("One", state(count));
        // 0.55 lies in no interval, and Band's action is MISSING
        assertEquals(EvidenceType.NONE, evidence.getEvidenceType(band));
        assertEquals("Off", state(flag));
        assertEquals(InterventionType.NONE, evidence.getEvidenceTypes(wet).getInterventionType());
    }

    /** Unknown names and empty strings fail or are missing per their actions; an unconvertible cell fails. */
    @Test
    public void unknownAndEmptyNamesFollowTheirActions() {
        DataTable table = table(new String[] {"Rain"}, new Object[] {"Maybe"}, new Object[] {""});
        // The two-argument reference errors on an unknown name, and the message includes the
        // offending cell.
        assertReadFails(table, new VariableReference(rain, "Rain"), "Maybe");

        // With both actions MISSING, the unknown name and the empty string each yield a case with
        // no evidence at all.
        EvidenceReader reader = reader(table, new VariableReference(rain, "Rain", null, ColumnValueType.NAME, StateNotFoundAction.MISSING, EmptyStringAction.MISSING));
        assertTrue(reader.read(evidence, new DefaultReadOptions()));
        assertEquals(0, evidence.size());
        assertTrue(reader.read(evidence, new DefaultReadOptions()));
        assertEquals(0, evidence.size());

        DataTable empty = table(new String[] {"Rain"}, new Object[] {""});
        // EmptyStringAction.ERROR fails on the empty string even though unknown names would be
        // treated as missing.
        assertReadFails(empty, new VariableReference(rain, "Rain", null, ColumnValueType.NAME, StateNotFoundAction.MISSING, EmptyStringAction.ERROR), "Empty");

        DataTable badIndex = table(new String[] {"Rain"}, new Object[] {2});
        // Index 2 is out of range for Rain's two states, and it fails even with
        // StateNotFoundAction.MISSING.
        assertReadFails(badIndex, new VariableReference(rain, "Rain", null, ColumnValueType.INDEX, StateNotFoundAction.MISSING, EmptyStringAction.MISSING), "index");

        DataTable badNumber = table(new String[] {"X"}, new Object[] {"high"});
        // A continuous variable's cell must convert to a double, so text fails.
        assertReadFails(badNumber, new VariableReference(x, "X"), "double");
    }

    private EvidenceReader reader(DataTable table, VariableReference reference) {
        return new DataTableEvidenceReaderCommandFactory(table, refs(reference), new ReaderOptions(null), null).create(network).executeReader();
    }

    /**
     * The failure must come from the first read. fail() throws an AssertionError, which this catch
     * does not take, so a read that succeeds fails the test.
     */
    private void assertReadFails(DataTable table, VariableReference reference, String message) {
        try {
            reader(table, reference).read(evidence, new DefaultReadOptions());
            fail();
        } catch (IllegalArgumentException ex) {
            assertTrue(ex.getMessage(), ex.getMessage().contains(message));
        }
    }

    /**
     * Temporal rows: case 1 has Low at time 0 and High at time 1, case 3 has High at time 0, and
     * case 2 has none.
     */
    private DataTable levels() {
        return table(new String[] {"CaseId", "Time", "Level"},
                new Object[] {1, 0, "Low"},
                new Object[] {1, 1, "High"},
                new Object[] {3, 0, "High"});
    }

    /** Each case holds its temporal rows, joined by case id; a case may have none. */
    @Test
    public void joinsTemporalRowsByCaseId() {
        DataTable cases = table(new String[] {"CaseId", "Rain"}, new Object[] {1, "Yes"}, new Object[] {2, "No"}, new Object[] {3, "Yes"});
        // ReaderOptions("CaseId") names the case table's id column. TemporalReaderOptions names
        // the temporal table's case id and time columns, with times read as indices.
        EvidenceReader reader = new DataTableEvidenceReaderCommandFactory(cases, refs(new VariableReference(rain, "Rain")), new ReaderOptions("CaseId"), null,
                levels(), refs(new VariableReference(level, "Level")), new TemporalReaderOptions("CaseId", "Time", TimeValueType.INDEX), null)
                .create(network).executeReader();

        assertTrue(reader.read(evidence, new DefaultReadOptions()));
        assertEquals("Yes", state(rain));
        assertEquals("Low", state(level, 0));
        assertEquals("High", state(level, 1));
        assertEquals(Integer.valueOf(1), evidence.getMaxTime(level));

        assertTrue(reader.read(evidence, new DefaultReadOptions()));
        assertEquals("No", state(rain));
        // Case 2 has no temporal rows, so Level stays without evidence.
        assertEquals(EvidenceType.NONE, evidence.getEvidenceType(level));

        assertTrue(reader.read(evidence, new DefaultReadOptions()));
        assertEquals("High", state(level, 0));
        assertEquals(Integer.valueOf(0), evidence.getMaxTime(level));
        assertFalse(reader.read(evidence, new DefaultReadOptions()));
    }

    /** A temporal table alone: consecutive rows of one case id form a case; without a time column, time is the row's position. */
    @Test
    public void readsTemporalTableAlone() {
        DataTable levels = levels();
        EvidenceReader reader = new DataTableEvidenceReaderCommandFactory(levels, refs(new VariableReference(level, "Level")),
                new TemporalReaderOptions("CaseId", null, TimeValueType.INDEX), null).create(network).executeReader();

        // Case 1's two rows get times 0 and 1, and case 3's single row gets time 0.
        assertTrue(reader.read(evidence, new DefaultReadOptions()));
        assertEquals("Low", state(level, 0));
        assertEquals("High", state(level, 1));
        assertTrue(reader.read(evidence, new DefaultReadOptions()));
        assertEquals("High", state(level, 0));
        assertEquals(Integer.valueOf(0), evidence.getMaxTime(level));
        assertFalse(reader.read(evidence, new DefaultReadOptions()));
        // Two cases were read, one per run of case ids 1 and 3.
        assertEquals(2, ((DefaultEvidenceReader) reader).getUnweightedCaseCount());
    }

    /** Without auto read, each readTemporal adds one slice; rows left unread are skipped by the next read. */
    @Test
    public void readTemporalAddsOneSlicePerCall() {
        DataTable cases = table(new String[] {"CaseId", "Rain"}, new Object[] {1, "Yes"}, new Object[] {2, "No"}, new Object[] {3, "Yes"});
        DefaultEvidenceReader reader = (DefaultEvidenceReader) new DataTableEvidenceReaderCommandFactory(cases, refs(new VariableReference(rain, "Rain")),
                new ReaderOptions("CaseId"), null, levels(), refs(new VariableReference(level, "Level")),
                new TemporalReaderOptions("CaseId", "Time", TimeValueType.INDEX), null).create(network).executeReader();
        // With auto read off, read sets only the case table's variables, and temporal slices come
        // only from readTemporal.
        reader.setAutoReadTemporal(false);

        assertTrue(reader.read(evidence, new DefaultReadOptions()));
        assertEquals(EvidenceType.NONE, evidence.getEvidenceType(level));
        assertTrue(reader.readTemporal(evidence, new DefaultReadOptions()));
        assertEquals("Low", state(level, 0));
        assertEquals(Integer.valueOf(0), evidence.getMaxTime(level));

        // Case 2 is read while case 1's High row is still pending. That row is skipped and, since
        // case 2 has no rows, readTemporal returns false.
        assertTrue(reader.read(evidence, new DefaultReadOptions()));
        assertFalse(reader.readTemporal(evidence, new DefaultReadOptions()));

        assertTrue(reader.read(evidence, new DefaultReadOptions()));
        assertTrue(reader.readTemporal(evidence, new DefaultReadOptions()));
        assertEquals("High", state(level, 0));
        // Case 3 had one temporal row, so a second readTemporal finds nothing more.
        assertFalse(reader.readTemporal(evidence, new DefaultReadOptions()));
    }

    /** The error paths: no reader, a duplicate variable, two tables without case ids, uncleared evidence. */
    @Test
    public void rejectsInvalidSetups() {
        DataTable cases = table(new String[] {"CaseId", "Rain"}, new Object[] {1, "Yes"});
        try {
            // A null table with null references is rejected with an IllegalArgumentException.
            new DataTableEvidenceReaderCommandFactory((DataTable) null, null, (ReaderOptions) null, null).create(network).executeReader();
            fail();
        } catch (IllegalArgumentException ex) {
            assertTrue(ex.getMessage().contains("readers"));
        }
        try {
            // Rain is referenced twice, once per column, which is rejected as a duplicate.
            new DataTableEvidenceReaderCommandFactory(cases, refs(new VariableReference(rain, "Rain"), new VariableReference(rain, "CaseId")),
                    new ReaderOptions(null), null).create(network).executeReader();
            fail();
        } catch (IllegalArgumentException ex) {
            assertTrue(ex.getMessage().contains("Duplicate"));
        }
        try {
            // Both tables are given, but the case table has no case id column, so its rows cannot
            // be joined to temporal rows and an IllegalStateException follows.
            new DataTableEvidenceReaderCommandFactory(cases, refs(new VariableReference(rain, "Rain")), new ReaderOptions(null), null,
                    levels(), refs(new VariableReference(level, "Level")), new TemporalReaderOptions("CaseId", "Time", TimeValueType.INDEX), null)
                    .create(network).executeReader();
            fail();
        } catch (IllegalStateException ex) {
            assertTrue(ex.getMessage().contains("case Id"));
        }
        EvidenceReader reader = reader(cases, new VariableReference(rain, "Rain"));
        evidence.setState(wet.getStates().get(0));
        try {
            // With DefaultReadOptions(true), reading into evidence that still holds WetGrass's
            // state fails with a message about clearing.
            reader.read(evidence, new DefaultReadOptions(true));
            fail();
        } catch (IllegalStateException ex) {
            assertTrue(ex.getMessage().contains("cleared"));
        }
    }
}
