package com.selreto.analysis;

import com.selreto.Variable;

import java.util.List;

/**
 * Enumerates combinations of values, such as every combination of the states of some variables.
 */
public final class Combinations {

    /**
     * Static methods only.
     */
    private Combinations() {
    }

    /**
     * Visits every combination c with 0 &le; c[i] &lt; counts[i]; the last slot changes fastest.
     * With {@link CombinationOptions#getEnumerateMissing()} each slot also takes null after its
     * values, and {@link CombinationOptions#getEnumerateAllMissing()} decides whether the
     * combination of nulls alone is visited. Each combination is a new array.
     *
     * @param counts The number of values of each slot.
     * @param visitor Called once for each combination.
     * @param options Whether missing values are enumerated.
     */
    public static void enumerate(int[] counts, CombinationVisitor<Integer[]> visitor, CombinationOptions options) {
        if (counts == null) {
            throw new NullPointerException("counts");
        }
        if (visitor == null) {
            throw new NullPointerException("visitor");
        }
        if (options == null) {
            throw new NullPointerException("options");
        }

        boolean missing = options.getEnumerateMissing();
        int n = counts.length;
        int[] sizes = new int[n];
        for (int i = 0; i < n; i++) {
            if (counts[i] < 0) {
                throw new IllegalArgumentException("Counts cannot be negative.");
            }
            // with missing values the position after the last value stands for null
            sizes[i] = missing ? counts[i] + 1 : counts[i];
            if (sizes[i] == 0) {
                return;
            }
        }

        int[] positions = new int[n];
        while (true) {
            Integer[] combination = new Integer[n];
            boolean allMissing = n > 0;
            for (int i = 0; i < n; i++) {
                if (positions[i] < counts[i]) {
                    combination[i] = positions[i];
                    allMissing = false;
                }
            }

            if (!(missing && allMissing && !options.getEnumerateAllMissing())) {
                visitor.invoke(combination);
            }

            int i = n - 1;
            while (i >= 0) {
                positions[i]++;
                if (positions[i] < sizes[i]) {
                    break;
                }
                positions[i] = 0;
                i--;
            }
            if (i < 0) {
                return;
            }
        }
    }

    /**
     * Visits every combination of state indices of the variables, slot i holding a state index of
     * the i-th variable, as {@link #enumerate(int[], CombinationVisitor, CombinationOptions)} does
     * over their state counts.
     *
     * @param variables The variables.
     * @param visitor Called once for each combination.
     * @param options Whether missing values are enumerated.
     */
    public static void enumerate(List<Variable> variables, CombinationVisitor<Integer[]> visitor, CombinationOptions options) {
        if (variables == null) {
            throw new NullPointerException("variables");
        }
        int[] counts = new int[variables.size()];
        for (int i = 0; i < counts.length; i++) {
            counts[i] = variables.get(i).getStates().size();
        }
        enumerate(counts, visitor, options);
    }
}
