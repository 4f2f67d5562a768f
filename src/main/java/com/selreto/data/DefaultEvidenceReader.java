/*
 * Reads one case at a time from a non temporal DataReader, a temporal DataReader or both, and
 * writes each cell into an Evidence as a continuous value or a discrete state, optionally flagged
 * as a do intervention. The constructor checks the readers and options, rejects duplicate
 * variables across both mappings, resolves every mapped column to an ordinal once, and builds a
 * DefaultDataReader over both sources. read clears the evidence, applies the case weight and non
 * temporal cells, then drains temporal rows itself when autoReadTemporal is on. Otherwise callers
 * fetch each temporal slice with readTemporal. caseStatistics counts cases and reports progress,
 * and close releases the readers at most once.
 */
package com.selreto.data;

import com.selreto.State;
import com.selreto.Variable;
import com.selreto.VariableValueType;
import com.selreto.inference.Evidence;
import com.selreto.inference.InterventionType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The default {@link EvidenceReader} implementation for all datasets.
 * <p>
 * All are treated as an (maybe empty) evidence time series (even those without temporal detail).
 * If the AutoReadTemporal property is set to true (the default), temporal records
 * are automatically read, assuming that they exist.
 * If the property is false, then either: 
 *    * There is no temporal data (specified in the constructor) 
 *    * or The method readTemporal(Evidence, ReadOptions) can be called explicitly
 *      to read a temporal time slice.
 * </p>
 *
 *
 */
public final class DefaultEvidenceReader implements EvidenceReader {

    /**
     * When true, read consumes all temporal rows for a case and readTemporal is refused; the
     * constructor sets it to true.
     */
    private boolean autoReadTemporal;

    /**
     * Starts at 0 and becomes -1 on release; releaseOnce's compareAndSet lets only the first of
     * close or finalize win.
     */
    private AtomicInteger closeState;

    /**
     * Raw non temporal source, kept so releaseReaders can close it; rows are pulled through
     * dataReader.
     */
    private DataReader reader;

    /**
     * Raw temporal source, kept only for closing; rows come through dataReader.readTemporal.
     */
    private DataReader readerTemporal;

    /**
     * Ordinal of the non temporal case id column, or null when none is configured.
     */
    private Integer caseIdIndex;

    /**
     * Ordinal of the weight column, or null; the weight applied to evidence comes from ReadInfo.
     */
    private Integer weightColumnIndex;

    /**
     * An array of column indexes.
     * <p>
     * These indexes refer to the variable references array in <c>variableReferences</c>.
     * </p>
     */
    private int[] columnIndexes;

    /**
     * An array of intervention column indexes.
     * <p>
     * These indexes refer to the variable references array in <c>variableReferences</c>.
     * </p>
     */
    private Integer[] interventionIndexes;

    /**
     * Ordinal of the temporal case id column, or null when none is configured.
     */
    private Integer temporalCaseIdIndex;

    /**
     * Ordinal of the time column, or null; the time index applied to evidence comes from
     * TemporalReadInfo.
     */
    private Integer timeColumnIndex;

    /**
     * An array of column indexes.
     * <p>
     * These indexes refer to the variable references array in <c>temporalVariableReferences</c>.
     * </p>
     */
    private int[] temporalColumnIndexes;

    /**
     * An array of intervention column indexes.
     * <p>
     * These indexes refer to the variable references array in <c>temporalVariableReferences</c>.
     * </p>
     */
    private Integer[] temporalInterventionIndexes;

    /**
     * Last row returned by dataReader.read, or null once no case remains.
     */
    private ReadInfo readInfo;

    /**
     * Last temporal row, or null after dataReader.readTemporal returns none.
     */
    private TemporalReadInfo temporalReadInfo;

    private DataProgress dataProgress;

    /**
     * Per-variable StateResolver cache for discrete columns mapped by name, filled lazily by
     * setEvidenceValue.
     */
    private Map<Variable, StateResolver> stateResolvers;

    /**
     * Combined reader over both sources; it is set in the constructor and nulled by
     * releaseReaders, after which readTemporalCase throws.
     */
    private DefaultDataReader dataReader;

    private ReaderOptions readerOptions;

    private TemporalReaderOptions temporalReaderOptions;

    /**
     * Non temporal mappings; entry x lines up with columnIndexes[x] and interventionIndexes[x].
     */
    private VariableReference[] variableReferences;

    /**
     * Temporal mappings; entry x lines up with temporalColumnIndexes[x] and
     * temporalInterventionIndexes[x].
     */
    private VariableReference[] temporalVariableReferences;

    /**
     * Tracks unweighted cases, weighted cases and temporal records, and emits progress through the
     * DataProgress callback.
     */
    private NodeTimeCallback caseStatistics;

    /**
     * Initializes a new instance of this type, using the specified non temporal reader, variables, and options.
     *
     * <param name="reader">A non temporal data reader.</param>
     * <param name="variables">The variables and column mappings.</param>
     * <param name="readerOptions">Non temporal reading options.</param>
     */
    public DefaultEvidenceReader(DataReader reader, List<VariableReference> variables, ReaderOptions readerOptions) {
        this(reader, variables, readerOptions, null, null, null);
    }

    /**
     * Initializes a new instance of this type, using the specified temporal reader, variables, and options.
     *
     * <param name="readerTemporal">A temporal data reader.</param>
     * <param name="variablesTemporal">The temporal variables and column mappings.</param>
     * <param name="temporalReaderOptions">Temporal reading options.</param>
     */
    public DefaultEvidenceReader(DataReader readerTemporal, List<VariableReference> variablesTemporal, TemporalReaderOptions temporalReaderOptions) {
        this(null, null, null, readerTemporal, variablesTemporal, temporalReaderOptions);
    }

    /**
     * Initializes a new instance of this type, using the specified non temporal and / or temporal readers, variables, and options.
     * 
     *
     * <param name="reader">A non temporal data reader, which may be null, if there is no non temporal data.</param>
     * <param name="variables">The variables and column mappings used for non temporal data.</param>
     * <param name="readerOptions">Non temporal reading options.</param>
     * <param name="readerTemporal">A temporal data reader, which may be null, if there is no temporal data.</param>
     * <param name="variablesTemporal">The temporal variables and column mappings.</param>
     * <param name="temporalReaderOptions">Temporal reading options.</param>
     */
    public DefaultEvidenceReader(DataReader reader, List<VariableReference> variables, ReaderOptions readerOptions, DataReader readerTemporal, List<VariableReference> variablesTemporal, TemporalReaderOptions temporalReaderOptions) {
        // Zero means open; releaseOnce moves it to -1 exactly once.
        this.closeState = new AtomicInteger(0);

        this.autoReadTemporal = true;

        this.stateResolvers = new HashMap<Variable, StateResolver>();

        this.caseStatistics = new NodeTimeCallback();

        // At least one source is required; either one alone is allowed.
        if (reader == null && readerTemporal == null) {
            throw new IllegalArgumentException("Both readers cannot be null.");
        }

        // Missing options are replaced by defaults, so the later getCaseIdColumn and getTimeColumn
        // calls always have an options object; temporal time values default to INDEX.
        if (readerOptions == null) {
            readerOptions = new ReaderOptions(null);
        }

        if (temporalReaderOptions == null) {
            temporalReaderOptions = new TemporalReaderOptions(null, null, TimeValueType.INDEX);
        }

        // When both sources are given, both must name a case id column, or construction fails
        // before any index is resolved.
        if (reader != null && readerTemporal != null) {
            if (NodeTimeCallback.isNullOrEmpty(readerOptions.getCaseIdColumn())) {
                throw new IllegalStateException("Non temporal case Id column is required, when both non temporal and temporal data is mapped.");
            }

            if (NodeTimeCallback.isNullOrEmpty(temporalReaderOptions.getCaseIdColumn())) {
                throw new IllegalStateException("Temporal case Id column is required, when both non temporal and temporal data is mapped.");
            }
        }

        this.reader = reader;

        // A null list becomes empty, so the reference array has length zero and the read loops set
        // nothing.
        if (variables == null) {
            variables = new ArrayList<VariableReference>();
        }

        this.variableReferences = new VariableReference[variables.size()];
        variables.toArray(variableReferences);

        this.readerTemporal = readerTemporal;

        if (variablesTemporal == null) {
            variablesTemporal = new ArrayList<VariableReference>();
        }

        this.temporalVariableReferences = new VariableReference[variablesTemporal.size()];
        variablesTemporal.toArray(temporalVariableReferences);

        this.readerOptions = readerOptions;
        this.temporalReaderOptions = temporalReaderOptions;

        // check for any duplicate variables or nulls

        HashSet<Variable> set = new HashSet<Variable>();

        // One set spans both lists, so a variable mapped in both non temporal and temporal data is
        // rejected as a duplicate, as is a null entry.
        checkDuplicateReferences(variables, set);
        checkDuplicateReferences(variablesTemporal, set);

        if (reader != null) {
            // IndexHolder acts as an out-parameter: resolveColumnIndexes writes every slot back,
            // and the casts below copy the results into the fields. The field values passed in are
            // still null at this point.
            IndexHolder indexes = new IndexHolder<Integer, Integer, Integer, int[], Integer[]>(this.caseIdIndex, this.weightColumnIndex, null, this.columnIndexes, this.interventionIndexes);
            resolveColumnIndexes(reader, readerOptions.getCaseIdColumn(), readerOptions.getWeightColumn(), null, variableReferences, indexes);
            caseIdIndex = (Integer) indexes.first;
            weightColumnIndex = (Integer) indexes.second;
            columnIndexes = (int[]) indexes.fourth;
            interventionIndexes = (Integer[]) indexes.fifth;
        }

        if (readerTemporal != null) {
            // Temporal resolution fills the case id, time and column slots; the weight slot stays
            // null.
            IndexHolder indexes = new IndexHolder<Integer, Integer, Integer, int[], Integer[]>(this.temporalCaseIdIndex, null, this.timeColumnIndex, this.temporalColumnIndexes, this.temporalInterventionIndexes);
            resolveColumnIndexes(readerTemporal, temporalReaderOptions.getCaseIdColumn(), null, temporalReaderOptions.getTimeColumn(), temporalVariableReferences, indexes);
            temporalCaseIdIndex = (Integer) indexes.first;
            timeColumnIndex = (Integer) indexes.third;
            temporalColumnIndexes = (int[]) indexes.fourth;
            temporalInterventionIndexes = (Integer[]) indexes.fifth;
        }

        // In a new instance dataReader is still null here, so this branch always creates it from
        // both readers and both option sets.
        if (dataReader == null) {
            dataReader = new DefaultDataReader(reader, readerOptions, readerTemporal, temporalReaderOptions);
        }
    }

    @Override
    protected final void finalize() throws Throwable {
        super.finalize();

        // Finalization passes false, so it only marks the instance released; the underlying
        // readers are not closed on this path.
        this.releaseOnce(false);
    }

    public final DataProgress getDataProgress() {
        return dataProgress;
    }

    public final void setDataProgress(DataProgress value) {
        dataProgress = value;
    }

    public final int getDataProgressInterval() {
        return caseStatistics.getProgressInterval();
    }

    public final void setDataProgressInterval(int value) {
        // Forwards to caseStatistics only when the interval actually changes.
        if (caseStatistics.getProgressInterval() == value) {
            return;
        }

        caseStatistics.setProgressInterval(value);
    }

    public final boolean getAutoReadTemporal() {
        return autoReadTemporal;
    }

    public final void setAutoReadTemporal(boolean value) {
        if (autoReadTemporal == value) {
            return;
        }

        autoReadTemporal = value;
    }

    public final ReadInfo getReadInfo() {
        return readInfo;
    }

    public final TemporalReadInfo getTemporalReadInfo() {
        return temporalReadInfo;
    }

    @Override
    public final void close() {
        releaseOnce(true);
    }

    @Override
    public final boolean read(Evidence evidence, ReadOptions readOptions) {
        if (readOptions == null) {
            throw new NullPointerException("readOptions");
        }

        // Unless the caller reports the evidence as already cleared, it is cleared here; the
        // checks below verify emptiness and weight either way.
        if (!readOptions.getCleared()) {
            evidence.clear();
        }

        if (evidence.size() != 0) {
            throw new IllegalStateException("Evidence has not been cleared.");
        }

        // A cleared evidence is expected to carry weight 1.0; any other value means state left
        // over from an earlier case.
        if (evidence.getWeight() != 1.0) {
            throw new IllegalStateException("Evidence has not been cleared, as the case weight does not equal 1.");
        }

        // A null ReadInfo means no more cases: progress is reported with false and read returns
        // false.
        readInfo = dataReader.read();

        if (readInfo != null) {
            // The case weight is taken from the row before any values are set.
            evidence.setWeight(readInfo.getWeight());

            for (int x = 0; x < variableReferences.length; x++) {
                // This is the ordinal resolved in the constructor for variableReferences[x].
                int columnIndex = this.columnIndexes[x];

                Object value;
                // A null cell leaves that variable without evidence for this case.
                if ((value = readInfo.getRecord().getObject(columnIndex)) == null) {
                    continue;
                }

                VariableReference reference = this.variableReferences[x];
                // interventionIndexes[x] is null unless this reference names an intervention
                // column.
                boolean isIntervention = isInterventionSet(reference, readInfo.getRecord(), this.interventionIndexes[x]);
                setEvidenceValue(value, evidence, reference.getVariable(), reference.getColumnValueType(), reference.getStateNotFoundAction(), reference.getEmptyStringAction(), null, isIntervention);
            }

            // Temporal rows are applied to the same evidence until readTemporalCase returns false.
            if (this.autoReadTemporal) {
                // read everything, or until end of file is reached
                while (readTemporalCase(evidence)) {
;                }
            }

            // The case is counted only after its temporal rows are applied, using the weight set
            // from readInfo.
            caseStatistics.addWeightedCase(evidence.getWeight());
            caseStatistics.reportProgress(true, getDataProgress());

            return true;
        }

        caseStatistics.reportProgress(false, getDataProgress());

        return false;
    }

    public final long getUnweightedCaseCount() {
        return caseStatistics.getUnweightedCaseCount();
    }

    public final double getWeightedCaseCount() {
        return caseStatistics.getWeightedCaseCount();
    }

    public final boolean readTemporal(Evidence evidence, ReadOptions readOptions) {
        if (evidence == null) {
            throw new NullPointerException("evidence");
        }

        if (readOptions == null) {
            throw new NullPointerException("readOptions");
        }

        // Manual temporal reads are refused while read already drains temporal rows itself.
        if (this.autoReadTemporal) {
            throw new IllegalStateException("This method cannot be called when AutoReadTemporal is true.");
        }

        return readTemporalCase(evidence);
    }

    /**
     * Adds each reference's variable to the shared set; add returning false marks a duplicate.
     * Example: X mapped in both lists passes the first call, then fails the second with X's name
     * in the message.
     */
    private static void checkDuplicateReferences(List<VariableReference> references, HashSet<Variable> set) {
        if (references == null) {
            // null is allowed
            return;
        }

        for (VariableReference varRef : references) {
            VariableReference reference;
            if ((reference = varRef) == null) {
                throw new IllegalArgumentException("Variable references cannot be null.");
            }

            if (!set.add(reference.getVariable())) {
                throw new IllegalArgumentException(String.format("Duplicate variable reference detected for variable [%s]", reference.getVariable().getName()));
            }
        }
    }

    /**
     * Resolves configured column names to ordinals through reader.getColumnIndex. A null or empty
     * name leaves its slot null, and an intervention ordinal is set only for references that name
     * an intervention column. The values first read from the holder are replaced before use.
     */
    private static void resolveColumnIndexes(DataReader reader, String caseIdColumn, String weightColumn, String timeColumn, VariableReference[] references, IndexHolder<Integer, Integer, Integer, int[], Integer[]> indexes) {
        Integer caseIdColumnIndex = indexes.first;
        Integer weightColumnIndex = indexes.second;
        Integer timeColumnIndex = indexes.third;
        int[] columnIndexes = indexes.fourth;
        Integer[] interventionIndexes = indexes.fifth;

        // The finally block writes the locals back even if getColumnIndex throws, so the holder
        // then carries whatever was resolved before the failure.
        try {
            // set all to null by default
            caseIdColumnIndex = null;
            weightColumnIndex = null;
            timeColumnIndex = null;
            columnIndexes = null;
            interventionIndexes = null;

            if (!NodeTimeCallback.isNullOrEmpty(caseIdColumn)) {
                caseIdColumnIndex = reader.getColumnIndex(caseIdColumn);
            }

            if (!NodeTimeCallback.isNullOrEmpty(weightColumn)) {
                weightColumnIndex = reader.getColumnIndex(weightColumn);
            }

            if (!NodeTimeCallback.isNullOrEmpty(timeColumn)) {
                timeColumnIndex = reader.getColumnIndex(timeColumn);
            }

            if (references != null) {
                // Both arrays are sized to references, so slot i always matches references[i].
                columnIndexes = new int[references.length];
                interventionIndexes = new Integer[references.length];

                for (int i = 0; i < references.length; i++) {
                    VariableReference reference = references[i];

                    columnIndexes[i] = reader.getColumnIndex(reference.getColumn());

                    if (!NodeTimeCallback.isNullOrEmpty(reference.getInterventionColumn())) {
                        interventionIndexes[i] = reader.getColumnIndex(reference.getInterventionColumn());
                    }
                }
            }
        } finally {
            // copy the resolved indexes back to the holder
            indexes.first = caseIdColumnIndex;
            indexes.second = weightColumnIndex;
            indexes.third = timeColumnIndex;
            indexes.fourth = columnIndexes;
            indexes.fifth = interventionIndexes;
        }

    }

    private void releaseOnce(boolean disposing) {
        // compareAndSet from 0 to -1 succeeds only once; later close or finalize calls do nothing.
        if (closeState.compareAndSet(0, -1)) {
            if (disposing) {
                releaseReaders();
            }
        }
    }

    private boolean readTemporalCase(Evidence evidence) {
        // dataReader is null only after releaseReaders has run.
        if (dataReader == null) {
            throw new IllegalStateException("Read must be called (for each case) before ReadTemporal is called, even if there is no non temporal data.");
        }

        temporalReadInfo = dataReader.readTemporal();

        if (temporalReadInfo == null) {
            return false;
        }

        // Each temporal row is counted and reported before its values are applied.
        caseStatistics.addTemporalRecord();
        caseStatistics.reportProgress(true, getDataProgress());

        for (int x = 0; x < this.temporalVariableReferences.length; x++) {
            int columnIndex = this.temporalColumnIndexes[x];

            Object value;
            if ((value = temporalReadInfo.getRecord().getObject(columnIndex)) == null) {
                continue;
            }

            VariableReference reference = this.temporalVariableReferences[x];
            boolean isIntervention = isInterventionSet(reference, temporalReadInfo.getRecord(), this.temporalInterventionIndexes[x]);
            // Temporal cells carry the row's time index, whereas read passes null for non temporal
            // cells.
            setEvidenceValue(value, evidence, reference.getVariable(), reference.getColumnValueType(), reference.getStateNotFoundAction(), reference.getEmptyStringAction(), temporalReadInfo.getTimeIndex(), isIntervention);
        }

        return true;
    }

    /**
     * Returns false when the reference has no intervention column or the cell is null, and throws
     * if a configured column has no ordinal. Otherwise it converts the cell to a boolean through
     * NodeTimeCallback.toBoolean.
     */
    private static boolean isInterventionSet(VariableReference variableReference, DataRecord dataRecord, Integer interventionColumnOrdinal) {
        // check for do intervention
        if (NodeTimeCallback.isNullOrEmpty(variableReference.getInterventionColumn())) {
            return false;
        }

        // null check
        if (interventionColumnOrdinal == null) {
            throw new IllegalStateException(String.format("Ordinal cannot be null for intervention column [%s].", variableReference.getInterventionColumn()));
        }

        Object interventionValue;
        if ((interventionValue = dataRecord.getObject(interventionColumnOrdinal)) == null) {
            return false;
        }

        return NodeTimeCallback.toBoolean(interventionValue, variableReference.getInterventionColumn());
    }

    /**
     * Maps one cell to evidence. Continuous variables take a double; discrete variables take a
     * state chosen by index, by value, or by name through a cached StateResolver. Value and name
     * lookups that return null clear the variable at that time index instead of setting it.
     */
    private void setEvidenceValue(Object value, Evidence evidence, Variable variable, ColumnValueType columnValueType, StateNotFoundAction stateNotFoundAction, EmptyStringAction emptyStringAction, Integer timeIndex, boolean isIntervention) {
        // check for do intervention
        InterventionType interventionType;

        if (isIntervention) {
            interventionType = InterventionType.DO;
        } else {
            interventionType = InterventionType.NONE;
        }

        // Continuous variables ignore the column value type and the state actions.
        if (variable.getValueType() == VariableValueType.CONTINUOUS) {
            double doubleValue = NodeTimeCallback.toDouble(value, variable);
            evidence.set(variable, doubleValue, timeIndex, interventionType);
            return;
        }

        // discrete
        if (columnValueType == ColumnValueType.INDEX) {
            // Example: a cell holding 2 selects variable.getStates().get(2), the third state.
            int stateIndex = NodeTimeCallback.toStateIndex(value, variable);
            State state = variable.getStates().get(stateIndex);
            evidence.setState(state, timeIndex, interventionType);
            return;
        }

        // can be both value or name

        if (columnValueType == ColumnValueType.VALUE) {
            // NodeTimeCallback.toState applies stateNotFoundAction; a null result clears the
            // variable at this time index.
            State state;
            if ((state = NodeTimeCallback.toState(value, variable, stateNotFoundAction)) != null) {
                evidence.setState(state, timeIndex, interventionType);
            } else {
                evidence.clear(variable, timeIndex);
            }
        } else {
            // Any other column value type is treated as a state name, using the cell's string
            // form.
            String str = String.valueOf(value);

            StateResolver resolver;
            // One resolver per variable is created on first use and reused for all later rows.
            if ((resolver = this.stateResolvers.get(variable)) == null) {
                resolver = new StateResolver(variable);
                this.stateResolvers.put(variable, resolver);
            }

            State state;
            if ((state = resolver.resolve(str, stateNotFoundAction, emptyStringAction)) != null) {
                evidence.setState(state, timeIndex, interventionType);
            } else {
                evidence.clear(variable, timeIndex);
            }
        }
    }

    /**
     * Drops dataReader first, then closes and nulls both raw readers and clears the case id, time
     * and column ordinals.
     */
    private void releaseReaders() {
        this.dataReader = null;

        if (this.reader != null) {
            this.reader.close();
        }

        this.reader = null;

        if (this.readerTemporal != null) {
            this.readerTemporal.close();
        }

        this.readerTemporal = null;

        this.caseIdIndex = null;
        this.temporalCaseIdIndex = null;
        this.timeColumnIndex = null;

        this.columnIndexes = null;
        this.temporalColumnIndexes = null;
    }

}
