/*
 * Computes weighted error statistics and R squared for a numeric prediction column against an
 * actual column, reading the data twice through the same DataReaderCommand. The first pass
 * accumulates the weighted statistics of the actual values and counts usable cases. The second
 * pass needs the resulting mean, and accumulates absolute and squared errors, the total sum of
 * squares and the total weight. readCase filters and parses each row into a reused Moments scratch
 * object, and readColumnIndexes must run on every new reader before readCase is called.
 */
package com.selreto.analysis;

import com.selreto.data.DataReader;
import com.selreto.data.DataReaderCommand;

public final class RegressionStatistics {

    private RegressionStatistics() {
    }

    private String actualColumn;
    private String predictedColumn;
    private String caseWeightColumn;
    private RunningStatistics absoluteError = new RunningStatistics();
    /**
     * Null until the first usable case is read, so this and sumSquaredError stay null when no row
     * qualifies.
     */
    private Double sumAbsoluteError;
    private RunningStatistics squaredError = new RunningStatistics();
    private Double sumSquaredError;
    private Double rSquared;
    private RunningStatistics actualStats = new RunningStatistics();
    /**
     * Resolved again for each reader by readColumnIndexes; -1 until then.
     */
    private int actualIndex = -1;
    private int predictedIndex = -1;
    /**
     * Null when no case weight column is given, in which case every case gets weight 1.
     */
    private Integer caseWeightIndex;
    /**
     * Summed in the second pass only, so rows with a null actual value or zero weight are left
     * out.
     */
    private double totalWeight;

    /**
     * Delegates with a null weight column, so every case is weighted 1.
     */
    public static RegressionStatistics create(DataReaderCommand readerCommand, String actual, String predicted) {
        return create(readerCommand, actual, predicted, null);
    }

    /**
     * Throws IllegalStateException for any named column the reader lacks; the weight column is
     * looked up only when its name is non-null.
     */
    private void readColumnIndexes(DataReader reader) {
        this.actualIndex = reader.getColumnIndex(this.actualColumn);
        this.predictedIndex = reader.getColumnIndex(this.predictedColumn);

        if (this.actualIndex < 0) {
            throw new IllegalStateException(String.format("Column [%s] not found.", this.actualColumn));
        }

        if (this.predictedIndex < 0) {
            throw new IllegalStateException(String.format("Column [%s] not found.", this.predictedColumn));
        }

        if (this.caseWeightColumn != null) {
            this.caseWeightIndex = reader.getColumnIndex(this.caseWeightColumn);
            if (this.caseWeightIndex< 0) {
                throw new IllegalStateException(String.format("Column [%s] not found.", this.caseWeightColumn));
            }
        }
    }

    public static RegressionStatistics create(DataReaderCommand readerCommand, String actual, String predicted, String caseWeight) {
        if (readerCommand == null) {
            throw new NullPointerException("readerCommand");
        }
        if (actual == null) {
            throw new NullPointerException("actual");
        }
        if (predicted == null) {
            throw new NullPointerException("predicted");
        }

        final RegressionStatistics rs = new RegressionStatistics();

        rs.actualColumn = actual;
        rs.predictedColumn = predicted;
        rs.caseWeightColumn = caseWeight;

        // Counts the cases accepted in the first pass; R squared is computed only when there are
        // at least two.
        int okCount = 0;
        {
            DataReader reader = null;
            try{
                reader = readerCommand.executeReader();
                final DataReader reader2 = reader;

                // read the column indexes
                rs.readColumnIndexes(reader2);

                // Reused for every row: readCase writes the actual value into sum, the predicted
                // value into sumSq and the weight into count.
                final Moments m = new Moments();

                while (reader2.read()) {
                    if (rs.readCase(reader2, m)) {
                        // Adds the actual value with its weight, which gives the mean that the
                        // second pass measures deviations from.
                        rs.actualStats.add(m.sum, m.count);
                        if (m.count > 0) {
                            okCount++;
                        }
                    }
                }
            }finally{
                if(reader != null){
                    reader.close();
                }
            }
        }

        {
            DataReader reader = null;
            try{
                // A fresh reader is needed because the error sums depend on the mean from the
                // completed first pass.
                reader = readerCommand.executeReader();
                final DataReader reader2 = reader;

                // read the column indexes
                rs.readColumnIndexes(reader2);

                final Moments m = new Moments();

                Double sst = null;
                while (reader2.read()) {
                    if (rs.readCase(reader2, m)) {


                        // Predicted minus actual; for example, actual 3 and predicted 2.5 give
                        // -0.5.
                        final double diff = m.sumSq - m.sum;
                        rs.absoluteError.add(Math.abs(diff), m.count);

                        double squared = diff * diff;

                        rs.squaredError.add(squared, m.count);

                        if (rs.sumSquaredError != null) {
                            rs.sumSquaredError += squared * m.count;
                        } else {
                            rs.sumSquaredError = squared * m.count;
                        }

                        if (rs.sumAbsoluteError != null) {
                            rs.sumAbsoluteError += Math.abs(diff) * m.count;
                        } else {
                            rs.sumAbsoluteError = Math.abs(diff) * m.count;
                        }

                        // sst sums the weighted squared deviations of the actual values from the
                        // first-pass mean.
                        if (rs.actualStats.mean != null) {

                            final double dm = rs.actualStats.mean - m.sum;

                            final double sq = dm * dm;

                            if (sst != null) {
                                sst += sq * m.count;
                            } else {
                                sst = sq * m.count;
                            }
                        }
                        rs.totalWeight += m.count;
                    }
                }

                rs.rSquared = null;

                // Worked example with unit weights: actual values 1 and 3 (mean 2) with
                // predictions 1.5 and 2.5 give SSE 0.25 + 0.25 = 0.5 and SST 1 + 1 = 2, so R
                // squared is 1 - 0.5/2 = 0.75. A zero SSE is set straight to 1, so a perfect fit
                // yields 1 even when all actual values are equal and SST is 0.
                if (okCount > 1 && sst != null) {
                    if (rs.sumSquaredError == 0) {
                        rs.rSquared = 1d;
                    } else {
                        rs.rSquared = 1 - rs.sumSquaredError / sst;
                    }
                }

            }finally{
                if(reader != null){
                    reader.close();
                }
            }
        }

        return rs;
    }

    /**
     * Returns false for rows with a null actual value or a zero weight, so callers skip them. A
     * null predicted value, a non-numeric value or a negative weight throws IllegalStateException
     * instead.
     */
    private boolean readCase(DataReader reader, Moments moments) {
        final boolean hasActual = !reader.isNull(this.actualIndex);

        if (!hasActual) {
            return false;
        }

        final boolean hasPredicted = !reader.isNull(this.predictedIndex);

        if (!hasPredicted) {
            throw new IllegalStateException(String.format("Missing (null) value detected for predicted column [%s].  Predicted columns should not contain missing values.", this.predictedColumn));
        }

        Object actualObject = reader.getObject(this.actualIndex);
        Object predictedObject = reader.getObject(this.predictedIndex);

        if (!(actualObject instanceof Number)) {
            throw new IllegalStateException(String.format("Could not convert value [%s] to a double.", actualObject));
        }
        moments.sum = ((Number) actualObject).doubleValue();

        if (!(predictedObject instanceof Number)) {
            throw new IllegalStateException(String.format("Could not convert value [%s] to a double.", predictedObject));
        }
        moments.sumSq = ((Number) predictedObject).doubleValue();

        // Default weight when no weight column is configured.
        moments.count = 1;

        if (caseWeightIndex != null) {
            final Object value = reader.getObject(this.caseWeightIndex);
            if (!(value instanceof Number)) {
                throw new IllegalStateException(String.format("Could not convert value [%s] to a double.", value));
            }
            moments.count = ((Number) value).doubleValue();
        }

        if (moments.count == 0) {
            return false;
        }

        if (moments.count < 0) {
            throw new IllegalStateException("Weights cannot be negative.");
        }
        return true;
    }

    /**
     * Gets the mean of the absolute difference between the predicted value and the actual value.
     */
    public Double getMeanAbsoluteError(){
        return this.absoluteError.mean;
    }

    /**
     * Gets the sum of the absolute difference between the predicted value and the actual value.
     */
    public Double getSumAbsoluteError(){
        return this.sumAbsoluteError;
    }

    /**
     * Gets the mean of the square of the predicted value minus the actual value.
     */
    public Double getMeanSquaredError(){
        return this.squaredError.mean;
    }

    /**
     * Gets the sum of the square of the predicted value minus the actual value.
     */
    public Double getSumSquaredError(){
        return this.sumSquaredError;
    }

    /**
     * Gets the root mean squared error between the predicted and actual values.
     */
    public Double getRMSE(){
        // Passes null through when squaredError has no mean.
        if (this.squaredError.mean != null) {
            return Math.sqrt((double) this.squaredError.mean);
        }
        return null;
    }

    /**
     * Gets the mean of the actual value.
     */
    public Double getMeanActual(){
        return this.actualStats.mean;
    }

    /**
     * Gets the variance of the actual value.
     */
    public Double getVarianceActual(){
        return this.actualStats.variance;
    }

    /**
     * The statistical proportion of the total variation in the dependent variable that is explained by the independent variable.
     */
    public Double getRSquared() {
        return this.rSquared;
    }

    /**
     * The number of rows read from the actual column. This is the sum of the case weights.
     */
    public double getSupport() {
        // Rows with a null actual value or zero weight are not counted.
        return totalWeight;
    }
}
