/*
 * Reads evidence rows one at a time into a reusable DefaultEvidence and turns each row into Counts
 * vectors, indexed first by table (TableSpec) and then by time step. The constructor fixes a
 * layout for each table: parent values take slots 0 to parents.length-1, and each child's states
 * follow in consecutive slots. It also flags any table that involves a temporal variable. Each
 * advance() rebuilds the whole result array from the row just read. getCurrent() and getResult()
 * return that same array until the next successful advance. close() closes the underlying reader.
 */
package com.selreto.learning.parameters;

import com.selreto.Network;
import com.selreto.TemporalType;
import com.selreto.Variable;
import com.selreto.data.DefaultReadOptions;
import com.selreto.data.EvidenceReader;
import com.selreto.inference.DefaultEvidence;
import com.selreto.inference.Evidence;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads evidence rows and converts each row into sparse vectors, one per table and time step.
 */
final class EvidenceMatrixReader implements Cursor<Counts[][]> {
    /**
     * Holds the most recently read row; advance() overwrites it with each read, and copyTo exposes
     * it.
     */
    private Evidence evidence;
    private EvidenceReader reader;
    /**
     * Replaced by a fresh array on each successful advance; it stays null until the first one.
     */
    private Counts[][] result;

    private DefaultReadOptions readOptions = new DefaultReadOptions();

    private TableSpec[] columns;
    private int columnCount;
    private boolean[] temporalFlags;
    /**
     * Total vector length for each table: the parent count plus the state count of every child.
     * For example, 2 parents and children with 3 and 2 states give 7.
     */
    private int[] stateOffsets;
    /**
     * Start slot of each child's states within its table's vector. In the example above, the
     * children start at slots 2 and 5.
     */
    private int[][] columnOffsets;

    public EvidenceMatrixReader(Network network, EvidenceReader reader, TableSpec[] columns) {
        if (reader == null) {
            throw new NullPointerException();
        }
        if (network == null) {
            throw new NullPointerException();
        }
        if (columns == null) {
            throw new NullPointerException();
        }
        this.reader = reader;
        this.evidence = new DefaultEvidence(network);
        this.columns = columns;

        this.columnCount = this.columns.length;
        this.stateOffsets = new int[this.columnCount];
        this.columnOffsets = new int[this.columnCount][];
        this.temporalFlags = new boolean[this.columnCount];
        for (int ti = 0; ti < this.columnCount; ti++) {
            TableSpec column = this.columns[ti];
            Variable childVariable = column.variable;
            if (childVariable.getNode().getTemporalType() == TemporalType.TEMPORAL) {
                this.temporalFlags[ti] = true;
            }
            // The array starts at zero, so this makes each table's child slots begin right after
            // its parent slots.
            this.stateOffsets[ti] += column.parents.length;
            Variable[] children = column.children;
            Variable[] parents = column.parents;
            final int[] ints = new int[children.length];
            this.columnOffsets[ti] = ints;
            int cid;
            for (cid = 0; cid < children.length; cid++) {
                Variable child = children[cid];
                if (child.getNode().getTemporalType() == TemporalType.TEMPORAL) {
                    this.temporalFlags[ti] = true;
                }
                // The offset is taken before this child's states are added, so each child starts
                // where the previous one ended.
                this.columnOffsets[ti][cid] = this.stateOffsets[ti];
                this.stateOffsets[ti] += children[cid].getStates().size();
            }
            int pid;
            for (pid = 0; pid < parents.length; pid++) {
                Variable parent = parents[pid];
                if (parent.getNode().getTemporalType() == TemporalType.TEMPORAL) {
                    this.temporalFlags[ti] = true;
                }
            }
        }
    }

    /**
     * Copies the current row's evidence, so it reflects whichever row the last advance() read.
     */
    public final void copyTo(Evidence target) {
        target.copy(this.evidence);
    }

    public final Counts[][] getResult() {
        return this.result;
    }

    @Override
    public final void close() {
        this.reader.close();
    }

    /**
     * Temporal variables are looked up at the given step; every other temporal type uses a null
     * time, which reads the variable's untimed value.
     */
    private static Integer timeIndexOf(Variable v, int timeIndex) {
        switch (v.getNode().getTemporalType()) {
            case CONTEMPORAL:
                return null;
            case INITIAL:
                return null;
            case TEMPORAL:
                return timeIndex;
            case TERMINAL:
                return null;
            default:
                throw new IllegalStateException();
        }
    }

    /**
     * Initial variables count only at step 0 and terminal variables only at step maxT; contemporal
     * and temporal variables count at every step.
     */
    private static boolean isActive(Variable v, int timeIndex, int maxT) {
        switch (v.getNode().getTemporalType()) {
            case CONTEMPORAL:
                return true;
            case INITIAL:
                if (timeIndex == 0) {
                    return true;
                }
                return false;
            case TEMPORAL:
                return true;
            case TERMINAL:
                if (timeIndex == maxT) {
                    return true;
                }
                return false;
            default:
                throw new IllegalStateException();
        }
    }

    @Override
    public final boolean advance() {
        // At the end of the data this returns false and leaves the previous result untouched.
        boolean result = this.reader.read(this.evidence, this.readOptions);
        if (!result) {
            return result;
        }
        Integer maxTIndex = this.evidence.getMaxTime();
        // A row without time information is treated as having a single step, 0.
        int maxT = maxTIndex != null ? maxTIndex : 0;
        this.result = new Counts[this.columnCount][];
        for (int ti = 0; ti < this.columnCount; ti++) {
            // Tables with no temporal variable get one vector; temporal tables get maxT+1 vectors,
            // one for each step from 0 to maxT. Because timeSteps is passed on as maxT, a terminal
            // variable in a non-temporal table counts as active at step 0.
            int timeSteps = this.temporalFlags[ti] ? maxT : 0;
            Counts[] steps = new Counts[timeSteps + 1];
            this.result[ti] = steps;
            TableSpec column = this.columns[ti];
            Variable[] parents = column.parents;
            Variable[] children = column.children;
            for (int timeIndex = 0; timeIndex <= timeSteps; timeIndex++) {
                Map<Integer, Double> data = new HashMap<>();
                for (int pid = 0; pid < parents.length; pid++) {
                    Variable parent = parents[pid];
                    if (isActive(parent, timeIndex, timeSteps)) {
                        Integer pt = timeIndexOf(parent, timeIndex);
                        Double v = this.evidence.get(parent, pt);
                        if (v != null) {
                            // Parent values are centred by counts[pid] and divided by
                            // weights[pid]. For example, value 5 with count 3 and weight 2 gives
                            // 1.0. A missing value is stored as an explicit null entry rather than
                            // left out.
                            data.put(pid, (v - column.counts[pid]) / column.weights[pid]);
                        } else {
                            data.put(pid, (Double) null);
                        }
                    }
                }
                for (int cid = 0; cid < children.length; cid++) {
                    Variable child = children[cid];
                    if (isActive(child, timeIndex, timeSteps)) {
                        Integer ct = timeIndexOf(child, timeIndex);
                        Integer state = this.evidence.getState(child, ct);
                        int offset = this.columnOffsets[ti][cid];
                        if (state != null) {
                            // Child states are one-hot: the slot offset+state gets 1.0. A missing
                            // state leaves every slot of that child absent, so it reads as zero.
                            data.put(offset + state, 1.0);
                        }
                    }
                }
                // Each vector has the table's full length and carries the row's weight from the
                // evidence.
                steps[timeIndex] = new NonZeroVector(data, this.stateOffsets[ti], this.evidence.getWeight());
            }
        }
        return result;
    }

    @Override
    public final Counts[][] getCurrent() {
        return this.result;
    }
}
