/*
 * Builds a weighted confusion matrix in a single pass over a data reader. Each row with a non-null
 * actual value adds its weight, which is 1 unless a numeric weight column is named, to the total
 * count. The same weight goes to the correct count when the actual and predicted values compare
 * equal, and to two nested maps keyed actual-to-predicted and predicted-to-actual. Cell lookups
 * later sum an inner map of either table to derive row and column proportions. All state is filled
 * once inside create and is only read afterwards.
 */
package com.selreto.analysis;

import com.selreto.data.DataReader;
import com.selreto.data.DataReaderCommand;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Represents a square confusion matrix for observed values vs predicted values.
 */
public final class ConfusionMatrix {

    /**
     * Instances are created only through create.
     */
    private ConfusionMatrix() {
    }

    private String actualColumn;
    /**
     * Stays at -1 until it is resolved from the reader; a negative index means the column was not
     * found.
     */
    private int actualColumnIndex = -1;

    private String predictedColumn;
    private int predictedColumnIndex = -1;

    private String caseWeightColumn;
    /**
     * Held as a boxed Integer so that null can mean no weight column was given.
     */
    private Integer caseWeightColumnIndex;

    /**
     * actualCounts[actual][predicted] holds summed weight. predictedCounts stores the same numbers
     * transposed, so a predicted value's column total can be summed from a single inner map.
     */
    private Map<Comparable, Map<Comparable, Double>> actualCounts =
            new HashMap<Comparable, Map<Comparable, Double>>();

    private Map<Comparable, Map<Comparable, Double>> predictedCounts =
            new HashMap<Comparable, Map<Comparable, Double>>();

    /**
     * Used as a sorted set in natural order. Values whose types cannot be compared with each other
     * fail when inserted.
     */
    private TreeMap<Comparable, Boolean> uniqueValues =
            new TreeMap<Comparable, Boolean>();

    /**
     * Both totals hold summed weights rather than row counts.
     */
    private double correctCount = 0d;

    private double totalCount = 0d;

    /**
     * Creates a new instance, reading from the specified data.  Note the data is
     * read as soon as this function is called.  There is no need to keep a reference
     * to your reader after this function has completed.
     */
    public static ConfusionMatrix create (
            final DataReaderCommand readerCommand,
            final String actualColumn,
            final String predictedColumn,
            final String caseWeightColumn) {

        final ConfusionMatrix result = new ConfusionMatrix();

        if (readerCommand == null) {
            throw new NullPointerException("readerCommand");
        }

        if (InformationStatistics.isNullOrEmpty(actualColumn)) {
            throw new IllegalArgumentException("actual cannot be null or empty");
        }

        if (InformationStatistics.isNullOrEmpty(predictedColumn)) {
            throw new NullPointerException("predicted cannot be null or empty");
        }
        {

            // Starting at null means the finally block closes the reader only if executeReader
            // succeeded.
            DataReader reader = null;
            try {
                reader = readerCommand.executeReader();

                result.actualColumn = actualColumn;
                result.predictedColumn = predictedColumn;
                result.caseWeightColumn = caseWeightColumn;
                result.actualColumnIndex = reader.getColumnIndex(result.actualColumn);
                result.predictedColumnIndex = reader.getColumnIndex(result.predictedColumn);

                if (result.actualColumnIndex < 0) {
                    throw new IllegalStateException(String.format("Column [%s] not found.", result.actualColumn));
                }
                if (result.predictedColumnIndex < 0) {
                    throw new IllegalStateException(String.format("Column [%s] not found.", result.predictedColumn));
                }

                // The weight column is optional and is looked up only when a name is given.
                if (result.caseWeightColumn != null) {
                    result.caseWeightColumnIndex = reader.getColumnIndex(result.caseWeightColumn);
                    if (result.caseWeightColumnIndex < 0) {
                        throw new IllegalStateException(String.format("Column [%s] not found.", result.caseWeightColumn));
                    }
                }

                while (reader.read()) {

                    // Rows with a missing actual value are skipped entirely and add nothing to any
                    // total.
                    if (reader.isNull(result.actualColumnIndex)) {
                        continue;
                    }

                    if (reader.isNull(result.predictedColumnIndex)) {
                        throw new IllegalStateException(String.format("Missing (null) value detected for predicted column [%s].  Predicted columns should not contain missing values.", result.predictedColumn));
                    }

                    final Comparable actualValue;
                    {
                        final Object value = reader.getObject(result.actualColumnIndex);
                        // Values that are not Comparable are rejected, because matching and
                        // sorting rely on compareTo.
                        actualValue = (value instanceof Comparable) ? (Comparable)value : null;
                        if (actualValue == null) {
                            throw new IllegalStateException(String.format("Actual value [%s] could not be compared.", value));
                        }
                    }

                    final Comparable predictedValue;
                    {
                        final Object value = reader.getObject(result.predictedColumnIndex);
                        predictedValue = (value instanceof Comparable) ? (Comparable)value : null;
                        if (predictedValue == null) {
                            throw new IllegalStateException(String.format("Predicted value [%s] could not be compared.", value));
                        }
                    }

                    // A null or non-numeric weight fails the whole read, because null is not an
                    // instance of Number.
                    double weight = 1;
                    if (result.caseWeightColumnIndex != null) {
                        final Object weightObject = reader.getObject(result.caseWeightColumnIndex);
                        final double readWeight;
                        if (weightObject instanceof Number) {
                            readWeight = ((Number)weightObject).doubleValue();
                        } else {
                            throw new IllegalStateException(String.format("Could not convert value [%s] to double.", weightObject));
                        }
                        weight = readWeight;
                    }

                    result.totalCount += weight;

                    result.uniqueValues.put(actualValue, Boolean.TRUE);
                    result.uniqueValues.put(predictedValue, Boolean.TRUE);

                    // Matching uses compareTo rather than equals. For example, weight 2 on (A,A)
                    // and weight 1 on (A,B) give a correct count of 2 out of a total of 3.
                    if (actualValue.compareTo(predictedValue) == 0) {
                        result.correctCount += weight;
                    }

                    {
                        Map<Comparable, Double> dict;
                        // Inner maps are created the first time a value is seen.
                        if ((dict = result.actualCounts.get(actualValue)) == null) {
                            dict = new HashMap<Comparable, Double>();
                            result.actualCounts.put(actualValue, dict);
                        }
                        Double count;
                        if ((count = dict.get(predictedValue)) != null) {
                            // already contains key
                            dict.put(predictedValue, count + weight);
                        } else {
                            dict.put(predictedValue, weight);
                        }
                    }

                    {
                        Map<Comparable, Double> dict;
                        if ((dict = result.predictedCounts.get(predictedValue)) == null) {
                            dict = new HashMap<Comparable, Double>();
                            result.predictedCounts.put(predictedValue, dict);
                        }
                        Double count;
                        if ((count = dict.get(actualValue)) != null) {
                            // already contains key
                            dict.put(actualValue, count + weight);
                        } else {
                            dict.put(actualValue, weight);
                        }
                    }
                }
            } finally {
                if (reader != null) {
                    reader.close();
                }
            }
        }
        return result;
    }

    /**
     * The number of cases where the actual value is equal to the predicted value.
     */
    public double getCorrectCount() {
        return this.correctCount;
    }

    /**
     * The number of cases read.
     */
    public double getTotalCount() {
        return this.totalCount;
    }

    /**
     * The proportion of cases where the actual value is equal to the predicted value.
     */
    public double getAccuracy () {
        // Fails when no row was counted, for example when every actual value is null, or when the
        // weights add up to zero.
        if (totalCount == 0) {
            throw new IllegalStateException("Zero comparable records have been detected.");
        }
        // With the example above, the accuracy is 2 / 3.
        return correctCount / totalCount;
    }

    /**
     * Gets a cell based on the specified actual and predicted values.
     */
    public ConfusionMatrixCell getCell(
            final Comparable actualValue,
            final Comparable predictedValue) {

        if (actualValue == null) {
            throw new NullPointerException("actualValue");
        }

        if (predictedValue == null) {
            throw new NullPointerException("predictedValue");
        }

        // Proportions stay null when the actual value's row or the predicted value's column was
        // never seen.
        final ConfusionMatrixCell result = new ConfusionMatrixCell();

        result.setCount(0);
        result.setTotalProportion(0);
        result.setActualProportion(null);
        result.setPredictedProportion(null);

        final Map<Comparable, Double> actualRow =
                actualCounts.get(actualValue);

        // actualProportion is the cell divided by its actual row total. With rows (A,A) weight 2,
        // (A,B) weight 1 and (B,B) weight 1, cell (A,B) has a count of 1, a totalProportion of 1/4
        // and an actualProportion of 1/3.
        if (actualRow != null) {
            double sum = 0D;
            for (final Double count : actualRow.values()) {
                sum += count;
            }
            if (sum != 0) {
                final Double count = actualRow.get(predictedValue);
                if (count != null) {
                    result.setCount(count);
                    result.setTotalProportion(count / totalCount);
                    result.setActualProportion(count / sum);
                } else {
                    // The row exists but this pair never occurred, so the proportion is 0 rather
                    // than null.
                    result.setActualProportion(0d);
                }
            }
        }

        final Map<Comparable, Double> predictedRow =
                predictedCounts.get(predictedValue);

        // predictedProportion is the cell divided by its predicted column total; in the example,
        // cell (A,B) gives 1/1.
        if (predictedRow != null) {
            double sum = 0D;
            for (final Double count : predictedRow.values()) {
                sum += count;
            }

            if (sum != 0d) {
                final Double count = predictedRow.get(actualValue);
                if (count != null) {

                    // Every row adds the same weight to both maps, so the two lookups must agree,
                    // and a mismatch is treated as an internal inconsistency.
                    if (result.getCount() != count) {
                        throw new IllegalStateException();
                    }

                    result.setPredictedProportion(count / sum);

                } else {
                    result.setPredictedProportion(0d);
                }
            }
        }
        return result;
    }

    /**
     * Returns the unique actual and predicted values sorted using the natural order.
     */
    public List<Comparable> getSortedUniqueValues() {
        // Returns a new list on each call, holding the union of actual and predicted values in
        // natural order.
        return new ArrayList<Comparable>(this.uniqueValues.keySet());
    }

}
