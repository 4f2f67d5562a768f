/*
 * Checks Combinations.enumerate through a helper that records each visited Integer array, turns it
 * into text, and sets the two CombinationOptions flags that add null (missing) values per slot and
 * the all-null combination.
 */
package com.selreto.analysis;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

public class CombinationsTest {

    private static List<String> enumerate(int[] counts, boolean missing, boolean allMissing) {
        CombinationOptions options = new CombinationOptions();
        options.setEnumerateMissing(missing);
        options.setEnumerateAllMissing(allMissing);
        List<Integer[]> visited = new ArrayList<Integer[]>();
        // The arrays are turned into text only after enumeration ends, so one array reused across
        // visits would repeat its last values and fail the expected lists.
        Combinations.enumerate(counts, visited::add, options);
        List<String> result = new ArrayList<String>();
        for (Integer[] combination : visited) {
            result.add(Arrays.toString(combination));
        }
        return result;
    }

    /** Every combination once, the last slot fastest, each in its own array. */
    @Test
    public void enumeratesEveryCombination() {
        assertEquals(Arrays.asList("[0, 0]", "[0, 1]", "[0, 2]", "[1, 0]", "[1, 1]", "[1, 2]"),
                enumerate(new int[] {2, 3}, false, false));
    }

    /** Missing values come after each slot's values; the all-missing combination only when asked for. */
    @Test
    public void enumeratesMissingValues() {
        // Counts {1, 1} give each slot the value 0 then null; [null, null] appears only once the
        // all-missing flag is also set.
        assertEquals(Arrays.asList("[0, 0]", "[0, null]", "[null, 0]"), enumerate(new int[] {1, 1}, true, false));
        assertEquals(Arrays.asList("[0, 0]", "[0, null]", "[null, 0]", "[null, null]"), enumerate(new int[] {1, 1}, true, true));
    }
}
