package com.selreto.data;

import static org.junit.Assert.assertEquals;

import com.selreto.analysis.RegressionStatistics;
import org.junit.Test;

public class DataTableDataReaderCommandTest {

    /** Job 5: analysis reads a data table through a data reader command. */
    @Test
    public void regressionStatisticsReadsTable() {
        DataTable table = new DataTable();
        table.addColumn("actual");
        table.addColumn("predicted");
        table.addRow(1.0, 2.0);
        table.addRow(2.0, 2.0);
        table.addRow(3.0, 5.0);

        RegressionStatistics statistics = RegressionStatistics.create(new DataTableDataReaderCommand(table), "actual", "predicted");

        assertEquals(1.0, statistics.getMeanAbsoluteError(), 1e-12);
        assertEquals(3.0, statistics.getSupport(), 0.0);
    }
}
