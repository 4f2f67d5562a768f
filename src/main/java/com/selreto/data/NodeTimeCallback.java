package com.selreto.data;

import com.selreto.Interval;
import com.selreto.State;
import com.selreto.Variable;

/**
 * Counts the cases and temporal records an evidence reader reads and reports progress; also holds
 * the conversions of cells to evidence values.
 */
final class NodeTimeCallback {

    private long unweightedCaseCount;

    private double weightedCaseCount;

    private long temporalRecordCount;

    private int progressInterval = 1000;

    /**
     * Counts a case with the specified weight.
     */
    final void addWeightedCase(double weight) {
        unweightedCaseCount++;
        weightedCaseCount += weight;
    }

    /**
     * Counts a temporal record.
     */
    final void addTemporalRecord() {
        temporalRecordCount++;
    }

    /**
     * Gets the number of cases and temporal records between progress reports; 0 or less reports
     * only the end.
     */
    final int getProgressInterval() {
        return progressInterval;
    }

    /**
     * Sets the number of cases and temporal records between progress reports.
     */
    final void setProgressInterval(int value) {
        progressInterval = value;
    }

    final long getUnweightedCaseCount() {
        return unweightedCaseCount;
    }

    final double getWeightedCaseCount() {
        return weightedCaseCount;
    }

    /**
     * Reports the counts, when reading has ended or a whole interval of records has been read.
     *
     * @param reading false when there is no more data.
     * @param progress The callback, or null.
     */
    final void reportProgress(boolean reading, DataProgress progress) {
        if (progress == null) {
            return;
        }

        long records = unweightedCaseCount + temporalRecordCount;

        if (!reading || (progressInterval > 0 && records % progressInterval == 0)) {
            progress.update(unweightedCaseCount, weightedCaseCount, temporalRecordCount, !reading);
        }
    }

    static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * Converts an intervention cell: a Boolean, the strings true or false, or the integers 1 or 0.
     */
    static boolean toBoolean(Object value, String column) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }

        if (value instanceof String) {
            if (((String) value).equalsIgnoreCase("true")) {
                return true;
            }
            if (((String) value).equalsIgnoreCase("false")) {
                return false;
            }
        }

        Integer integer = toInteger(value);

        if (integer != null && (integer == 0 || integer == 1)) {
            return integer == 1;
        }

        throw new IllegalArgumentException(String.format("Could not convert value [%s] in column [%s] to a boolean.", value, column));
    }

    /**
     * Converts a cell of a continuous variable: a number, or a string holding one.
     */
    static double toDouble(Object value, Variable variable) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }

        if (value instanceof String) {
            try {
                return Double.parseDouble((String) value);
            } catch (NumberFormatException ex) {
                // reported below
            }
        }

        throw new IllegalArgumentException(String.format("Could not convert value [%s] of variable [%s] to a double.", value, variable.getName()));
    }

    /**
     * Converts a cell holding a state index: an integer, or a string holding one.
     */
    static int toStateIndex(Object value, Variable variable) {
        Integer index = toInteger(value);

        if (index == null || index < 0 || index >= variable.getStates().size()) {
            throw new IllegalArgumentException(String.format("Value [%s] is not a state index of variable [%s].", value, variable.getName()));
        }

        return index;
    }

    /**
     * Finds the state whose value equals the cell (Integer or Boolean values) or whose interval
     * holds it.
     *
     * @return The state, or null when none matches and the action is MISSING.
     */
    @SuppressWarnings("unchecked")
    static State toState(Object value, Variable variable, StateNotFoundAction stateNotFoundAction) {
        if (!(value instanceof Number || value instanceof Boolean)) {
            throw new IllegalArgumentException(String.format("Could not convert value [%s] of variable [%s] to a state value.", value, variable.getName()));
        }

        for (State state : variable.getStates()) {
            Object stateValue = state.getValue();

            if (value instanceof Boolean) {
                if (value.equals(stateValue)) {
                    return state;
                }
            } else if (stateValue instanceof Integer) {
                if (((Number) value).doubleValue() == (Integer) stateValue) {
                    return state;
                }
            } else if (stateValue instanceof Interval) {
                if (((Interval<Double>) stateValue).contains(((Number) value).doubleValue())) {
                    return state;
                }
            }
        }

        if (stateNotFoundAction == StateNotFoundAction.MISSING) {
            return null;
        }

        throw new IllegalArgumentException(String.format("Value [%s] matches no state of variable [%s].", value, variable.getName()));
    }

    /**
     * Returns an integer cell as an int: an Integer, Long, Short or Byte, or a string holding an
     * integer; otherwise null.
     */
    static Integer toInteger(Object value) {
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            return ((Number) value).intValue();
        }

        if (value instanceof String) {
            try {
                return Integer.valueOf((String) value);
            } catch (NumberFormatException ex) {
                return null;
            }
        }

        return null;
    }
}
