/*
 * Stores one variable's evidence for each index, where an index can hold nothing, a hard value
 * with an optional intervention type, or a soft probability row. Three parallel arrays start as
 * shared empty arrays and grow together through ensureCapacity. evidenceCount and
 * lastEvidenceIndex are updated on every set and remove, so readers never rescan. Setting hard
 * evidence clears the soft row at the same index, and setting soft evidence clears the hard value.
 * copy makes deep copies, so the copy and the original change independently.
 */
package com.selreto.inference;

import com.selreto.Variable;

final class VariableEvidence {
    private Variable variable;
    /**
     * Shared by every instance. These arrays are never written, since they have length 0 and
     * ensureCapacity replaces them before any store.
     */
    private static Double[] emptyHardEvidence;
    /**
     * Parallel to softEvidence and interventionTypes: all three always have the same length. A
     * value is a state index held as a Double, and null means no hard evidence.
     */
    private Double[] hardEvidence;
    private static double[][] emptySoftEvidence;
    /**
     * A null row means no soft evidence at that index; a non-null row has one entry per state of
     * the variable.
     */
    private double[][] softEvidence;
    private static InterventionType[] emptyInterventions;
    /**
     * Set only with hard evidence; every other setter stores null at the same index.
     */
    private InterventionType[] interventionTypes;
    /**
     * Number of indexes that hold hard or soft evidence.
     */
    private int evidenceCount;
    /**
     * Highest index that holds evidence, or null after a clear.
     */
    private Integer lastEvidenceIndex;

    static {
        emptyHardEvidence = new Double[]{};
        emptySoftEvidence = new double[][]{};
        emptyInterventions = new InterventionType[]{};
    }

    public VariableEvidence(Variable variable) {
        this.hardEvidence = emptyHardEvidence;
        this.softEvidence = emptySoftEvidence;
        this.evidenceCount = 0;
        this.interventionTypes = emptyInterventions;
        this.variable = variable;
    }

    public final double[][] getSoftEvidence() {
        return (this.softEvidence);
    }

    /**
     * Copies the counters, every non-empty array and each soft row. An empty array is left as the
     * shared empty instance.
     */
    public final VariableEvidence copy() {
        VariableEvidence result = new VariableEvidence(this.variable);
        if (result.variable != this.variable) {
            throw new IllegalStateException("Variable mismatch");
        }
        result.lastEvidenceIndex = this.lastEvidenceIndex;
        result.evidenceCount = this.evidenceCount;
        if (result.hardEvidence.length != 0 || this.hardEvidence.length != 0) {
            result.hardEvidence = new Double[this.hardEvidence.length];
            System.arraycopy(this.hardEvidence, 0, result.hardEvidence, 0, this.hardEvidence.length);
        }
        if (result.softEvidence.length != 0 || this.softEvidence.length != 0) {
            result.softEvidence = new double[this.softEvidence.length][];
            int index = 0;
            while (index < result.softEvidence.length) {
                if (this.softEvidence[index] != null) {
                    result.softEvidence[index] = new double[this.softEvidence[index].length];
                    System.arraycopy(this.softEvidence[index], 0, result.softEvidence[index], 0, this.softEvidence[index].length);
                }
                ++index;
            }
        }
        if (result.interventionTypes.length != 0 || this.interventionTypes.length != 0) {
            result.interventionTypes = new InterventionType[this.interventionTypes.length];
            System.arraycopy(this.interventionTypes, 0, result.interventionTypes, 0, this.interventionTypes.length);
        }
        return (result);
    }

    public final int getEvidenceCount() {
        return (this.evidenceCount);
    }

    /**
     * Indexes past the stored length read as NONE rather than throwing.
     */
    public final EvidenceType getEvidenceType(int index) {
        EvidenceType result;
        if (this.hardEvidence.length > index && this.hardEvidence[index] != null) {
            result = EvidenceType.HARD;
        } else if (this.softEvidence.length <= index || this.softEvidence[index] == null) {
            result = EvidenceType.NONE;
        } else {
            result = EvidenceType.SOFT;
        }
        return (result);
    }

    /**
     * A null intervention reads as NONE. Soft evidence with any other intervention type breaks the
     * rule that interventions go only with hard evidence, so it throws.
     */
    public final EvidenceTypes getEvidenceTypes(int index) {
        EvidenceTypes result = new EvidenceTypes();
        if (this.hardEvidence.length > index && this.hardEvidence[index] != null) {
            result.setEvidenceType(EvidenceType.HARD);
            result.setInterventionType(this.interventionTypes[index] != null ? this.interventionTypes[index] : InterventionType.NONE);
        } else if (this.softEvidence.length > index && this.softEvidence[index] != null) {
            result.setEvidenceType(EvidenceType.SOFT);
            if (this.interventionTypes[index] == null || this.interventionTypes[index] == InterventionType.NONE) {
                result.setInterventionType(InterventionType.NONE);
            } else {
                throw new IllegalStateException();
            }
        } else {
            result.setEvidenceType(EvidenceType.NONE);
            result.setInterventionType(InterventionType.NONE);
        }
        return (result);
    }

    /**
     * Empties every entry but keeps the array length, so a later set at an old index does not
     * reallocate.
     */
    public final void clear() {
        this.evidenceCount = 0;
        int x = 0;
        while (x < this.hardEvidence.length) {
            this.hardEvidence[x] = null;
            this.softEvidence[x] = null;
            this.interventionTypes[x] = null;
            ++x;
        }
        this.lastEvidenceIndex = null;
    }

    /**
     * Does nothing for an index without evidence. Removing the last index scans downward for the
     * new last; for example, with evidence at 1 and 4, removing 4 makes 1 the last, and removing
     * the only entry leaves null.
     */
    public final void removeEvidence(int index) {
        if (this.hardEvidence.length > index && this.hardEvidence[index] != null || this.softEvidence.length > index && this.softEvidence[index] != null) {
            --this.evidenceCount;
            this.hardEvidence[index] = null;
            this.softEvidence[index] = null;
            this.interventionTypes[index] = null;
            if (index == this.lastEvidenceIndex.intValue()) {
                this.lastEvidenceIndex = null;
                int x = index - 1;
                while (x >= 0) {
                    if (this.hardEvidence[x] != null || this.softEvidence[x] != null) {
                        this.lastEvidenceIndex = x;
                        break;
                    }
                    --x;
                }
            }
        }
    }

    /**
     * Indexes past the stored length return null.
     */
    public final Double getHardEvidence(int index) {
        Double result;
        if (index < this.hardEvidence.length) {
            result = this.hardEvidence[index];
        } else {
            result = null;
        }
        return (result);
    }

    /**
     * A null state clears the index. The value is checked against the variable before anything
     * changes.
     */
    public final void setHardEvidence(Double state, int index, InterventionType interventionType) {
        DefaultEvidence.checkValue(variable, state);
        this.ensureCapacity(index + 1);
        // Uncounts the old entry first, so replacing evidence leaves the count unchanged; for
        // example, hard evidence replacing soft evidence gives −1 then +1.
        if (this.hardEvidence[index] != null || this.softEvidence[index] != null) {
            --this.evidenceCount;
        }
        this.softEvidence[index] = null;
        this.hardEvidence[index] = state;
        this.interventionTypes[index] = interventionType;
        if (state != null) {
            ++this.evidenceCount;
        }
        // The last index can move only when this index is at or above it. Scanning down from this
        // index also covers clearing the current last; for example, with a last of 5, setting null
        // at 5 while index 2 holds evidence makes 2 the last.
        if (this.lastEvidenceIndex == null || this.lastEvidenceIndex.intValue() <= index) {
            int x = index;
            while (x >= 0) {
                if (this.hardEvidence[x] != null || this.softEvidence[x] != null) {
                    this.lastEvidenceIndex = x;
                    break;
                }
                --x;
            }
        }
    }

    /**
     * Stores a new row sized to the variable's state count, so later changes to the caller's array
     * do not show here. A null array clears the index; in both cases the hard value and the
     * intervention are cleared.
     */
    public final void setSoftEvidence(double[] probabilities, int index) {
        this.ensureCapacity(index + 1);
        if (this.hardEvidence[index] != null || this.softEvidence[index] != null) {
            --this.evidenceCount;
        }
        this.hardEvidence[index] = null;
        this.interventionTypes[index] = null;
        if (probabilities == null) {
            this.softEvidence[index] = null;
        } else {
            this.softEvidence[index] = new double[this.variable.getStates().size()];
            // Copies only probabilities.length entries; any remaining states stay 0.0.
            System.arraycopy(probabilities, 0, this.softEvidence[index], 0, probabilities.length);
            ++this.evidenceCount;
        }
        if (this.lastEvidenceIndex == null || this.lastEvidenceIndex.intValue() <= index) {
            int x = index;
            while (x >= 0) {
                if (this.hardEvidence[x] != null || this.softEvidence[x] != null) {
                    this.lastEvidenceIndex = x;
                    break;
                }
                --x;
            }
        }
    }

    /**
     * Writes one value per state into probabilities. Soft evidence copies its row. Hard evidence
     * writes a one-hot vector, for example state 2 of 4 gives 0, 0, 1, 0. No evidence writes 1.0
     * everywhere, which leaves any product it is multiplied into unchanged.
     */
    public final void fillEvidenceDistribution(double[] probabilities, int index) {
        EvidenceType evidenceType = this.getEvidenceType(index);
        if (evidenceType == EvidenceType.SOFT) {
            System.arraycopy(this.softEvidence[index], 0, probabilities, 0, this.variable.getStates().size());
        } else if (evidenceType == EvidenceType.HARD) {
            // The stored Double is truncated to an int state index.
            int state = (int) this.hardEvidence[index].doubleValue();
            int x = 0;
            int xLimit = this.variable.getStates().size();
            while (x < xLimit) {
                probabilities[x] = x == state ? 1.0 : 0.0;
                ++x;
            }
        } else {
            int x = 0;
            int xLimit = this.variable.getStates().size();
            while (x < xLimit) {
                probabilities[x] = 1.0;
                ++x;
            }
        }
    }

    /**
     * Grows all three arrays to exactly size, with no spare room, copying the existing entries;
     * new slots start null.
     */
    private void ensureCapacity(int size) {
        if (this.hardEvidence.length < size) {
            Double[] newHard = new Double[size];
            double[][] newSoft = new double[size][];
            InterventionType[] newInterventions = new InterventionType[size];
            int index = 0;
            while (index < this.hardEvidence.length) {
                newHard[index] = this.hardEvidence[index];
                newSoft[index] = this.softEvidence[index];
                newInterventions[index] = this.interventionTypes[index];
                ++index;
            }
            this.hardEvidence = newHard;
            this.softEvidence = newSoft;
            this.interventionTypes = newInterventions;
        }
    }

    /**
     * Copies count hard values, starting at index, into values starting at offset. Soft evidence
     * reads as null, and it throws when index + count passes the stored length.
     */
    public final void getHardEvidenceRange(Double[] values, int offset, int index, int count) {
        int limit = offset + count;
        if (index + count > this.hardEvidence.length) {
            throw new IllegalStateException(String.format("Request exceeds the maximum temporal evidence for variable [%s].", this.variable));
        }
        int x = offset;
        while (x < limit) {
            values[x] = this.hardEvidence[index];
            ++x;
            ++index;
        }
    }

    /**
     * Validates every state in the range before changing anything, so a bad value leaves the
     * stored evidence untouched.
     */
    public final void setHardEvidenceRange(Double[] states, int offset, int index, int count) {
        int limit = offset + count;
        int x = offset;
        while (x < limit) {
            DefaultEvidence.checkValue(this.variable, states[x]);
            ++x;
        }
        this.ensureCapacity(index + count);
        int x2 = offset;
        int y = index;
        while (x2 < limit) {
            if (this.hardEvidence[y] != null || this.softEvidence[y] != null) {
                --this.evidenceCount;
            }
            Double state = states[x2];
            this.hardEvidence[y] = state;
            this.softEvidence[y] = null;
            this.interventionTypes[y] = null;
            if (state != null) {
                ++this.evidenceCount;
            }
            ++x2;
            ++y;
        }
        // Recomputes the last index by scanning down from the end, since one range can both add
        // and clear entries.
        this.lastEvidenceIndex = null;
        int last = this.hardEvidence.length - 1;
        while (last >= 0) {
            if (this.hardEvidence[last] != null || this.softEvidence[last] != null) {
                this.lastEvidenceIndex = last;
                break;
            }
            --last;
        }
    }

    public final Integer getLastEvidenceIndex() {
        return this.lastEvidenceIndex;
    }
}
