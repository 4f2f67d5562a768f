/*
 * Checks ConfusionMatrix, RegressionStatistics and LiftChart, each read from a
 * DataTableDataReaderCommand over a small table the helpers build. Each expected figure is traced
 * from the rows given, with and without a weight column. Refusal cases cover absent columns, a
 * null prediction, a negative weight and a positive value that never occurs.
 */
package com.selreto.analysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.selreto.data.DataTable;
import com.selreto.data.DataTableDataReaderCommand;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

/** Confusion matrix, regression statistics and lift chart read from a data table. */
public class ModelEvaluationTest {

    private static final double DELTA = 1e-12;

    /**
     * Columns are added before rows, and each row's cells follow the column order.
     */
    private static DataTableDataReaderCommand table(String[] columns, Object[]... rows) {
        DataTable table = new DataTable();
        for (String column : columns) {
            table.addColumn(column);
        }
        for (Object[] row : rows) {
            table.addRow(row);
        }
        return new DataTableDataReaderCommand(table);
    }

    /**
     * Returns its arguments as the array, so each table row reads as one call.
     */
    private static Object[] row(Object... cells) {
        return cells;
    }

    /** Counts and proportions of actual against predicted values; a null actual is skipped. */
    @Test
    public void confusionMatrix() {
        DataTableDataReaderCommand command = table(new String[] {"actual", "predicted", "weight"},
                row("a", "a", 1), row("a", "a", 1), row("a", "b", 3), row("b", "b", 1), row("b", "a", 1),
                row(null, "a", 1));
        // Without a weight column each row counts 1; the row with a null actual is skipped,
        // leaving 5 rows, 3 of them on the diagonal, so accuracy is 3 / 5.
        ConfusionMatrix matrix = ConfusionMatrix.create(command, "actual", "predicted", null);
        assertEquals(5, matrix.getTotalCount(), DELTA);
        assertEquals(3, matrix.getCorrectCount(), DELTA);
        assertEquals(0.6, matrix.getAccuracy(), DELTA);

        ConfusionMatrixCell cell = matrix.getCell("a", "b");
        assertEquals(1, cell.getCount(), DELTA);
        // Actual a, predicted b: 1 of 5 rows overall, 1 of the 3 with actual a, 1 of the 2
        // predicted b.
        assertEquals(0.2, cell.getTotalProportion(), DELTA);
        assertEquals(1.0 / 3, cell.getActualProportion(), DELTA);
        assertEquals(0.5, cell.getPredictedProportion(), DELTA);

        // Actual c never occurs, so its share of actual c has no denominator and is null, while 0
        // of the 3 rows predicted a gives 0; asking for c does not add it to the unique values.
        cell = matrix.getCell("c", "a");
        assertEquals(0, cell.getCount(), DELTA);
        assertNull(cell.getActualProportion());
        assertEquals(0, cell.getPredictedProportion(), DELTA);
        assertEquals(Arrays.asList("a", "b"), matrix.getSortedUniqueValues());

        ConfusionMatrix weighted = ConfusionMatrix.create(command, "actual", "predicted", "weight");
        // Weights 1 + 1 + 3 + 1 + 1 = 7, the null-actual row again skipped; a/b weighs 3 of the 5
        // with actual a.
        assertEquals(7, weighted.getTotalCount(), DELTA);
        assertEquals(3, weighted.getCell("a", "b").getCount(), DELTA);
        assertEquals(0.6, weighted.getCell("a", "b").getActualProportion(), DELTA);
    }

    @Test
    public void confusionMatrixRefusals() {
        DataTableDataReaderCommand command = table(new String[] {"actual", "predicted"},
                row("a", "a"), row("b", null));
        // A column that is absent, and a row with a null prediction, both raise
        // IllegalStateException.
        assertThrows(IllegalStateException.class, () -> ConfusionMatrix.create(command, "actual", "other", null));
        assertThrows(IllegalStateException.class, () -> ConfusionMatrix.create(command, "actual", "predicted", null));
    }

    /** Errors, mean and variance of the actual values, R squared; a null actual is skipped, a weight column weighs rows. */
    @Test
    public void regressionStatistics() {
        DataTableDataReaderCommand command = table(new String[] {"actual", "predicted", "weight"},
                row(1, 1.0, 1), row(2, 2.0, 1), row(3, 3.0, 1), row(4, 5.0, 1), row(null, 7.0, 1),
                row(9, 0.0, 0));
        // The weight-0 row and the null-actual row drop out, leaving errors 0, 0, 0, 1: sums 1,
        // means 0.25, RMSE 0.5; actuals 1 to 4 have mean 2.5 and variance 5 / 4 = 1.25, so R
        // squared is 1 - 0.25 / 1.25 = 0.8 and the support is the weight sum 4.
        RegressionStatistics statistics = RegressionStatistics.create(command, "actual", "predicted", "weight");
        assertEquals(0.25, statistics.getMeanAbsoluteError(), DELTA);
        assertEquals(1, statistics.getSumAbsoluteError(), DELTA);
        assertEquals(0.25, statistics.getMeanSquaredError(), DELTA);
        assertEquals(1, statistics.getSumSquaredError(), DELTA);
        assertEquals(0.5, statistics.getRMSE(), DELTA);
        assertEquals(2.5, statistics.getMeanActual(), DELTA);
        assertEquals(1.25, statistics.getVarianceActual(), DELTA);
        assertEquals(0.8, statistics.getRSquared(), DELTA);
        assertEquals(4, statistics.getSupport(), DELTA);

        // without a weight column every row weighs 1, so the row (9, 0) counts too
        RegressionStatistics unweighted = RegressionStatistics.create(command, "actual", "predicted");
        // Errors 0, 0, 0, 1 and 9 give a mean of 10 / 5 = 2.
        assertEquals(2, unweighted.getMeanAbsoluteError(), DELTA);
        assertEquals(5, unweighted.getSupport(), DELTA);

        DataTableDataReaderCommand negative = table(new String[] {"actual", "predicted", "weight"},
                row(1, 1.0, 1), row(2, 2.0, -1));
        // A negative weight is refused.
        assertThrows(IllegalStateException.class,
                () -> RegressionStatistics.create(negative, "actual", "predicted", "weight"));
    }

    private static List<Double> coordinates(LiftChart chart) {
        // Flattens the points into x, y pairs for one list comparison.
        Double[] values = new Double[chart.getPoints().size() * 2];
        for (int i = 0; i < chart.getPoints().size(); i++) {
            values[2 * i] = chart.getPoints().get(i).getX();
            values[2 * i + 1] = chart.getPoints().get(i).getY();
        }
        return Arrays.asList(values);
    }

    /** The share of positives captured from the highest predicted probability down. */
    @Test
    public void liftChart() {
        // Cases are ranked by p, highest first: one of four cases (x 0.25) captures one of two yes
        // (y 0.5), two cases capture both, and the curve stays at 1 after that.
        LiftChart chart = LiftChart.create("actual", "p", null, "yes", table(new String[] {"actual", "p"},
                row("yes", 0.9), row("yes", 0.8), row("no", 0.3), row("no", 0.1)));
        assertEquals(Arrays.asList(0.0, 0.0, 0.25, 0.5, 0.5, 1.0, 1.0, 1.0), coordinates(chart));
        // The ideal reaches 1 once all positives are taken, at 2 of 4 cases, 0.5; matching it
        // scores 1.
        assertEquals(0.5, chart.getIdeal(), DELTA);
        assertEquals(1, chart.getScore(), DELTA);

        chart = LiftChart.create("actual", "p", null, "yes", table(new String[] {"actual", "p"},
                row("yes", 0.1), row("yes", 0.3), row("no", 0.8), row("no", 0.9)));
        // Ranking every no above every yes gives the opposite score, -1.
        assertEquals(-1, chart.getScore(), DELTA);
    }

    /** Fractional case weights, summed per bin in another order than overall, still end the curve at (1, 1). */
    @Test
    public void liftChartWithFractionalCaseWeights() {
        // Positive weight is 0.1 + 0.1 = 0.2 of 0.6 in all, so the ideal is 1 / 3.
        LiftChart chart = LiftChart.create("actual", "p", "weight", "yes", table(new String[] {"actual", "p", "weight"},
                row("no", 0.2, 0.3), row("yes", 0.4, 0.1), row("no", 0.6, 0.1), row("yes", 0.8, 0.1)));
        List<Double> coordinates = coordinates(chart);
        // List equality on Doubles is exact, so the last point must be exactly (1, 1) whatever the
        // order of the sums.
        assertEquals(Arrays.asList(1.0, 1.0), coordinates.subList(coordinates.size() - 2, coordinates.size()));
        assertEquals(1.0 / 3, chart.getIdeal(), DELTA);
    }

    @Test
    public void liftChartRefusals() {
        DataTableDataReaderCommand command = table(new String[] {"actual", "p"}, row("no", 0.9), row("no", 0.1));
        // An absent column is an IllegalArgumentException; a positive value with no matching row
        // is an IllegalStateException.
        assertThrows(IllegalArgumentException.class, () -> LiftChart.create("actual", "q", null, "no", command));
        assertThrows(IllegalStateException.class, () -> LiftChart.create("actual", "p", null, "yes", command));
    }
}
