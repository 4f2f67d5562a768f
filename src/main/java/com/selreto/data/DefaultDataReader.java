package com.selreto.data;

import java.util.Objects;

/**
 * Joins non temporal and temporal data into cases.
 * <p>
 * With non temporal data only, each row is a case. With temporal data only, consecutive rows with
 * an equal case id form a case (all rows form one case when there is no case id column). With
 * both, each non temporal row is a case, and its temporal rows are the next temporal rows with an
 * equal case id: both tables must list their cases in the same order, and temporal rows of a case
 * that is not the current one are not read for it.
 * </p>
 * <p>
 * A temporal row's time is its time cell or, without a time column, its position within its case.
 * </p>
 */
final class DefaultDataReader {

    private final DataReader reader;

    private final DataReader temporalReader;

    private final Integer caseIdIndex;

    private final Integer weightIndex;

    private final Integer temporalCaseIdIndex;

    private final Integer timeIndex;

    /**
     * True while a case has been read and its temporal rows may follow.
     */
    private boolean caseOpen;

    private Object caseId;

    /**
     * The position of the next temporal row within the current case.
     */
    private int position;

    /**
     * True when the temporal reader stands on a row that has not been handed out yet.
     */
    private boolean temporalPending;

    private boolean temporalEnded;

    /**
     * Initializes a reader; either data reader may be null, but not both.
     */
    DefaultDataReader(DataReader reader, ReaderOptions readerOptions, DataReader temporalReader, TemporalReaderOptions temporalOptions) {
        this.reader = reader;
        this.temporalReader = temporalReader;

        if (reader != null) {
            caseIdIndex = findColumn(reader, readerOptions.getCaseIdColumn());
            weightIndex = findColumn(reader, readerOptions.getWeightColumn());
        } else {
            caseIdIndex = null;
            weightIndex = null;
        }

        if (temporalReader != null) {
            temporalCaseIdIndex = findColumn(temporalReader, temporalOptions.getCaseIdColumn());
            timeIndex = findColumn(temporalReader, temporalOptions.getTimeColumn());
        } else {
            temporalCaseIdIndex = null;
            timeIndex = null;
        }
    }

    /**
     * Moves to the next case, skipping any temporal rows of the current case not yet read.
     *
     * @return The case's record and weight, or null at the end of the data.
     */
    final ReadInfo read() {
        while (readTemporal() != null) {
            // skip the rest of the current case
        }

        caseOpen = false;
        position = 0;

        if (reader != null) {
            if (!reader.read()) {
                return null;
            }

            caseOpen = true;

            if (temporalReader != null) {
                caseId = reader.getObject(caseIdIndex);
            }

            double weight = 1.0;

            if (weightIndex != null) {
                Object value = reader.getObject(weightIndex);

                if (!(value instanceof Number)) {
                    throw new IllegalArgumentException(String.format("Could not convert case weight [%s] to a double.", value));
                }

                weight = ((Number) value).doubleValue();
            }

            return new ReadInfo(reader, weight);
        }

        if (!peekTemporal()) {
            return null;
        }

        caseOpen = true;

        if (temporalCaseIdIndex != null) {
            caseId = temporalReader.getObject(temporalCaseIdIndex);
        }

        return new ReadInfo(null, 1.0);
    }

    /**
     * Moves to the next temporal row of the current case.
     *
     * @return The row and its time, or null when the case has no more temporal rows.
     */
    final TemporalReadInfo readTemporal() {
        if (!caseOpen || temporalReader == null || !peekTemporal()) {
            return null;
        }

        if (temporalCaseIdIndex != null && !Objects.equals(caseId, temporalReader.getObject(temporalCaseIdIndex))) {
            return null;
        }

        temporalPending = false;

        Integer time = position;

        if (timeIndex != null) {
            Object value = temporalReader.getObject(timeIndex);
            time = NodeTimeCallback.toInteger(value);

            if (time == null) {
                throw new IllegalArgumentException(String.format("Could not convert time [%s] to a time index.", value));
            }
        }

        position++;

        return new TemporalReadInfo(temporalReader, time);
    }

    /**
     * Moves the temporal reader to a row, unless it already stands on one not handed out.
     *
     * @return false at the end of the temporal data.
     */
    private boolean peekTemporal() {
        if (!temporalPending && !temporalEnded) {
            if (temporalReader.read()) {
                temporalPending = true;
            } else {
                temporalEnded = true;
            }
        }

        return temporalPending;
    }

    /**
     * Returns the ordinal of a column, or null when no column is named.
     *
     * @throws IllegalStateException the reader has no such column.
     */
    static Integer findColumn(DataReader reader, String column) {
        if (NodeTimeCallback.isNullOrEmpty(column)) {
            return null;
        }

        int index = reader.getColumnIndex(column);

        if (index < 0) {
            throw new IllegalStateException(String.format("Column [%s] not found.", column));
        }

        return index;
    }
}
