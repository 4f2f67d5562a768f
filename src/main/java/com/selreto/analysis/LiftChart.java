package com.selreto.analysis;

import com.selreto.Interval;
import com.selreto.data.DataReader;
import com.selreto.data.DataReaderCommand;
import com.selreto.data.discovery.DiscretizationOptions;
import com.selreto.data.discovery.EqualFrequencies;
import com.selreto.data.discovery.WeightedValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Lift charts can be useful for evaluating classification models.
 */
public final class LiftChart {

    /**
     * Instances are built only through create, which fills every field.
     */
    private LiftChart() {
    }

    private String actual;

    private String predictedProbability;

    private List<LiftChartPoint> points;

    private double score;

    private double ideal;

    private Comparable targetValue;

    /**
     * Optionally specify a case weight.
     *
     * This method may optionally be called with a case weight column.
     * @param actual The actual column name.
     * @param predictedProbability The column name that contains the predicted probability of the target value. It must contain a numeric value between 0 and 1.
     * @param targetValue The target value to use in the calculation.
     * @param caseWeight An optional case weight. May be null.
     * @param readerCommand Gets a {@code DataReaderCommand} used to read the data.
     * @return A new LiftChart object.
     */
    @SuppressWarnings({"ConstantConditions", "SameParameterValue"})
    public static LiftChart create(String actual, String predictedProbability, String caseWeight, Comparable targetValue, final DataReaderCommand readerCommand)
    {
        // Fields are assigned only after all argument checks pass, so a failed call never exposes
        // a half-filled chart.
        final LiftChart lc = new LiftChart();

        if (InformationStatistics.isNullOrEmpty(actual))
        {
            throw new IllegalArgumentException("actual cannot be null or empty");
        }
        if (InformationStatistics.isNullOrEmpty(predictedProbability))
        {
            throw new IllegalArgumentException("predictedProbability cannot be null or empty");
        }
        if (targetValue == null)
        {
            throw new NullPointerException("targetValue");
        }
        if (readerCommand == null)
        {
            throw new NullPointerException("readerCommand");
        }
        lc.actual = actual;
        lc.predictedProbability = predictedProbability;
        lc.targetValue = targetValue;

        // The predicted probabilities are split into about 100 equal-frequency bins. Each bin's
        // maximum is later used as a binary-search boundary.
        EqualFrequencies e = new EqualFrequencies();

        DiscretizationOptions options = new DiscretizationOptions();
        options.setSuggestedBinCount(100);
        // Infinite extremes are turned off because each interval maximum is cast to Double below.
        options.setInfiniteExtremes(false);

        // Each call to iterator() opens a fresh reader, so the discretizer can walk the data more
        // than once.
        List<Interval<Double>> intervals = e.discretizeWeighted(new Iterable<WeightedValue>() {
            @Override
            public Iterator<WeightedValue> iterator() {
                return new Iterator() {

                    private DataReader reader;
                    private int actualIndex;
                    private int predictedIndex;
                    private Integer weightIndex;

                    {
                        // opens the reader and resolves the column indexes
                        final DataReader reader2 = readerCommand.executeReader();
                        try {

                        // A missing column throws IllegalArgumentException here, before any row is
                        // read.
                        actualIndex = findColumnIndex(reader2, actual);
                        predictedIndex = findColumnIndex(reader2, predictedProbability);
                        weightIndex = null;
                        // The weight column is resolved only when a non-empty name is given;
                        // otherwise every row has weight 1.
                        if (!InformationStatistics.isNullOrEmpty(caseWeight)) {
                            weightIndex = findColumnIndex(reader2, caseWeight);
                        }
                        } catch (RuntimeException ex) {
                            reader2.close();
                            throw ex;
                        }
                        reader = reader2;
                    }

                    @Override
                    public boolean hasNext() {
                        // hasNext advances the reader and skips rows where the actual or predicted
                        // value is null. next reads the current row without advancing, so hasNext
                        // must be called exactly once before each next.
                        while (reader != null && reader.read()) {
                            final boolean hasActual = !reader.isNull(actualIndex);
                            final boolean hasPredicted = !reader.isNull(predictedIndex);
                            if (hasActual && hasPredicted) {
                                return true;
                            }
                        }
                        if (reader != null) {
                            reader.close();
                            reader = null;
                        }
                        return false;
                    }

                    @Override
                    public void remove() {
                        throw new UnsupportedOperationException();
                    }

                    @Override
                    public Object next() {
                        // builds the weighted value from the current row

                        WeightedValue wv = new WeightedValue();

                        Object value = reader.getObject(predictedIndex);
                        // A non-numeric prediction fails the whole chart rather than being
                        // skipped.
                        if (!(value instanceof Number)) {
                            throw new IllegalStateException(String.format("Could not convert value [%s] to double.", value));
                        }

                        wv.setValue(((Number) value).doubleValue());

                        wv.setWeight(1.0);

                        if (weightIndex != null) {

                            Object weightObject = reader.getObject(weightIndex);
                            if (!(weightObject instanceof Number)) {
                                throw new IllegalStateException(String.format("Could not convert value [%s] to double.", weightObject));
                            }
                            wv.setWeight(((Number) weightObject).doubleValue());
                        }
                        return wv;
                    }
                };
            }
        }, options, "not set");

        // Per-bin weight totals and the weight of rows matching the target value, indexed like
        // intervals.
        final double[] totals = new double[intervals.size()];
        final double[] positives = new double[intervals.size()];

        // Arrays.binarySearch below requires these maximums to be ascending, so this relies on
        // intervals coming back in ascending order.
        double[] maxes = new double[intervals.size()];
        for (int i = 0; i < maxes.length; i++){
            maxes[i] = intervals.get(i).getMaximum();
        }


        double overallTotal = 0;
        double overallPositive = 0;

        {
            // Second pass over a new reader, closed in finally even when a row fails conversion.
            DataReader reader = null;
            try{
                reader = readerCommand.executeReader();
                final DataReader reader2 = reader;

                final int actualIndex = findColumnIndex(reader2, actual);
                final int predictedIndex = findColumnIndex(reader2, predictedProbability);
                Integer weightIndex = null;
                if (!InformationStatistics.isNullOrEmpty(caseWeight)) {
                    weightIndex = findColumnIndex(reader2, caseWeight);
                }

                // Uses the same null filter as the discretization pass, so both passes cover the
                // same rows.
                while (reader2.read()) {

                    final boolean hasActual = !reader2.isNull(actualIndex);
                    final boolean hasPredicted = !reader2.isNull(predictedIndex);
                    if (hasActual && hasPredicted) {

                        Object value = reader2.getObject(predictedIndex);
                        if (!(value instanceof Number)) {
                            throw new IllegalStateException(String.format("Could not convert value [%s] to a double.", value));
                        }

                        double iv = ((Number) value).doubleValue();

                        double weight = 1;

                        if (weightIndex != null) {
                            Object weightValue = reader2.getObject(weightIndex);
                            if (!(weightValue instanceof Number)) {
                                throw new IllegalStateException(String.format("Could not convert value [%s] to a double.", weightValue));
                            }
                            weight = ((Number) weightValue).doubleValue();
                        }

                        // An exact match on a bin maximum returns that bin. Otherwise binarySearch
                        // returns -(insertion point) - 1, and XOR with -1 recovers the insertion
                        // point, the first bin whose maximum is above the value. Example: maxes
                        // {0.2, 0.5, 1.0} and value 0.3 give -2, and -2 ^ -1 = 1.
                        int idx = Arrays.binarySearch(maxes, iv);
                        if(idx < 0){
                            idx = idx ^ -1;
                        }

                        totals[idx] += weight;

                        // A row counts as positive when its actual value compares equal to
                        // targetValue.
                        final Comparable actualValue = (Comparable) reader2.getObject(actualIndex);
                        if (actualValue.compareTo(targetValue) == 0) {

                            positives[idx] += weight;
                        }

                    }
                }

            }finally{
                if(reader != null){
                    reader.close();
                }
            }
        }

        // The overall sums are added in the order of the walk below, so that the last point is
        // exactly (1, 1).
        for (int i = totals.length - 1; i >= 0; i--) {
            overallTotal += totals[i];
            overallPositive += positives[i];
        }

        lc.points = new ArrayList<LiftChartPoint>();

        // The curve always starts at the origin.
        final LiftChartPoint p1 = new LiftChartPoint();
        p1.setX(0);
        p1.setY(0);
        lc.points.add(p1);

        double total = 0;
        double positive = 0;
        // Bins are walked from the highest predicted probability down. x is the cumulative share
        // of weight taken, and y is the cumulative share of positives captured. Example: if the
        // top bin has weight 40 with 30 positives, and the overall totals are 100 and 50, the
        // first point is (0.4, 0.6).
        for (int i = totals.length - 1; i >= 0; i--) {
            total += totals[i];
            positive += positives[i];

            final LiftChartPoint p2 = new LiftChartPoint();
            p2.setX(total / overallTotal);
            p2.setY(positive / overallPositive);
            lc.points.add(p2);

        }

        // After the last bin, the cumulative sums should equal the overall sums, giving exactly
        // (1, 1). If there are no qualifying rows or no positives, the division yields NaN and
        // this check throws.
        final LiftChartPoint lastPoint = lc.points.get(lc.points.size() - 1);
        if (!(lastPoint.getX() == 1 && lastPoint.getY() == 1)) {
            throw new IllegalStateException("Unexpected error generating lift chart");
        }
        // The fraction of weight that is positive, where a perfect model has captured every
        // positive. Example: 50 positives out of 100 gives 0.5.
        lc.ideal = positive / total;

        List<DensityIntegrator.Point> points = new ArrayList<DensityIntegrator.Point>(lc.getPoints().size());

        for (LiftChartPoint liftChartPoint : lc.getPoints()){
            DensityIntegrator.Point p = new DensityIntegrator.Point(liftChartPoint.getX(), liftChartPoint.getY());
            points.add(p);
        }

        final double actualArea = DensityIntegrator.integrate(points);

        // ideal area
        final double worstArea = DensityIntegrator.integrate(Arrays.asList(
                new DensityIntegrator.Point(0, 0),
                new DensityIntegrator.Point(lc.ideal, 1),
                new DensityIntegrator.Point(1, 1) ));

        // random area
        final double idealArea = DensityIntegrator.integrate(Arrays.asList(
                new DensityIntegrator.Point(0, 0),
                new DensityIntegrator.Point(1, 1) ));

        // The three-point curve through (ideal, 1) is the best possible chart; the two-point curve
        // is the random diagonal. The score is 0 at the diagonal and 1 at the best curve. Example:
        // areas of 0.625 actual, 0.5 diagonal and 0.75 best give (0.625 - 0.5) / (0.75 - 0.5) =
        // 0.5.
        lc.score = (actualArea - idealArea) / (worstArea - idealArea);

        return lc;
    }

    /**
     * A value between 0 and 1 indicating how close this lift chart is to the ideal chart,
     * where 0 indicates that the model is no better than chance (i.e. random) and 1 indicates an ideal model will all possible gain.
     */
    public double getScore(){
        return this.score;
    }

    /**
     * Gets the actual column name.
     */
    public String getActual(){
        return this.actual;
    }

    /**
     * Gets the ideal response rate when using a perfect classification model. This will be a value between 0 and 1.
     */
    public double getIdeal(){
        return this.ideal;
    }

    /**
     * The set of {@code LiftChartPoint} that define the lift chart.
     */
    public List<LiftChartPoint> getPoints(){
        return this.points;
    }

    /**
     * Gets the column name that contains the probability of the target value.
     */
    public String getPredictedProbability(){
        return this.predictedProbability;
    }

    /**
     * Gets the target value used to generate this {@code LiftChart}.
     */
    public Comparable getTargetValue(){
        return this.targetValue;
    }

    /**
     * A negative index from the reader means the column is absent, which is turned into
     * IllegalArgumentException.
     */
    static int findColumnIndex(DataReader reader, String columnName){
        final int i = reader.getColumnIndex(columnName);
        if(i < 0){
            throw new IllegalArgumentException(String.format("Column [%s] could not be found", columnName));
        }
        return i;
    }
}
