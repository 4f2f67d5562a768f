package com.selreto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CancellationException;

/**
 * A discrete distribution: one value for each combination of the states of its sorted contexts,
 * held in a flat array with the last context changing fastest. The value for states s_i is at
 * index sum(stateRepeat(i) * s_i).
 */
public final class Table extends Distribution {

    /**
     * Receives the non-zero values of a table.
     */
    public interface NonZeroValues {
        void value(int index, double value);
    }

    /**
     * Options for {@link Table#marginalizeLowMemory(Table[], MarginalizeLowMemoryOptions)}.
     */
    public static final class MarginalizeLowMemoryOptions {

        private Cancellation cancellation;

        private PropagationMethod propagation = PropagationMethod.SUM;

        public final Cancellation getCancellation() {
            return cancellation;
        }

        public final void setCancellation(Cancellation value) {
            cancellation = value;
        }

        public final PropagationMethod getPropagation() {
            return propagation;
        }

        public final void setPropagation(PropagationMethod value) {
            propagation = value;
        }
    }

    private VariableContextCollection sortedVariables;

    private int[] stateCounts;

    private int[] repeats;

    private double[] values;

    /**
     * Constructs a table over the contexts, with every value 0.
     */
    public Table(List<VariableContext> contexts) {
        this(contexts.toArray(new VariableContext[0]), contexts.size(), null);
    }

    /**
     * Constructs a table over the variables of the contexts, each taking the specified role.
     */
    public Table(List<VariableContext> contexts, HeadTail headTail) {
        this(contexts.toArray(new VariableContext[0]), contexts.size(), headTail);
    }

    /**
     * Constructs a table over the variable, as a head.
     */
    public Table(Variable variable) {
        this(new VariableContext(variable));
    }

    /**
     * Constructs a table over the context.
     */
    public Table(VariableContext context) {
        this(new VariableContext[] {context}, 1, null);
    }

    /**
     * Constructs a table over the variables, as heads.
     */
    public Table(Variable[] variables) {
        this(heads(variables), variables.length, null);
    }

    /**
     * Constructs a table over the first count contexts.
     */
    public Table(VariableContext[] contexts, int count) {
        this(contexts, count, null);
    }

    /**
     * Constructs a table over the variables of the first count contexts, each taking the
     * specified role, or keeping its own when headTail is null.
     */
    public Table(VariableContext[] contexts, int count, HeadTail headTail) {
        VariableContext[] own = new VariableContext[count];
        for (int n = 0; n < count; n++) {
            VariableContext c = contexts[n];
            if (c.getVariable().getValueType() != VariableValueType.DISCRETE) {
                throw new IllegalArgumentException(String.format("Variable [%s] is not discrete.", c.getVariable().getName()));
            }
            own[n] = headTail == null || c.getHeadTail() == headTail ? c : new VariableContext(c.getVariable(), c.getTime(), headTail);
        }
        values = new double[setContexts(new VariableContextCollection(own, true))];
    }

    /**
     * Constructs a copy of the table.
     */
    public Table(Table other) {
        setContexts(other.sortedVariables);
        values = other.values.clone();
    }

    private static VariableContext[] heads(Variable[] variables) {
        VariableContext[] contexts = new VariableContext[variables.length];
        for (int n = 0; n < variables.length; n++) {
            contexts[n] = new VariableContext(variables[n]);
        }
        return contexts;
    }

    /**
     * Returns the number of values.
     */
    private int setContexts(VariableContextCollection contexts) {
        sortedVariables = contexts;
        int count = contexts.size();
        stateCounts = new int[count];
        repeats = new int[count];
        int repeat = 1;
        for (int n = count - 1; n >= 0; n--) {
            stateCounts[n] = contexts.get(n).getVariable().getStates().size();
            repeats[n] = repeat;
            repeat *= stateCounts[n];
        }
        return repeat;
    }

    @Override
    public final VariableContextCollection getSortedVariables() {
        return sortedVariables;
    }

    @Override
    public final Table getTable() {
        return this;
    }

    @Override
    public final Table copy() {
        return new Table(this);
    }

    /**
     * Gets the number of values: the product of the state counts.
     */
    public final int size() {
        return values.length;
    }

    /**
     * Gets the number of states of the sorted context at the position.
     */
    public final int stateCount(int index) {
        return stateCounts[index];
    }

    /**
     * Gets the distance between values that differ by one in the state of the sorted context at the
     * position.
     */
    public final int stateRepeat(int index) {
        return repeats[index];
    }

    public final double get(int index) {
        return values[index];
    }

    public final void set(int index, double value) {
        values[index] = value;
    }

    /**
     * Gets the value for one state of each variable, given in any order.
     */
    public final double get(State... states) {
        int index = 0;
        for (int n = 0; n < sortedVariables.size(); n++) {
            Variable variable = sortedVariables.get(n).getVariable();
            State found = null;
            for (State state : states) {
                if (state.getVariable() == variable) {
                    found = state;
                }
            }
            if (found == null) {
                throw new IllegalArgumentException(String.format("No state given for variable [%s].", variable.getName()));
            }
            index += repeats[n] * found.getIndex();
        }
        return values[index];
    }

    /**
     * Gets the value for one state of each variable at its time, given in any order.
     */
    public final double get(StateContext... states) {
        int index = 0;
        for (int n = 0; n < sortedVariables.size(); n++) {
            VariableContext context = sortedVariables.get(n);
            StateContext found = null;
            for (StateContext state : states) {
                if (context.matches(state.getState().getVariable(), state.getTime())) {
                    found = state;
                }
            }
            if (found == null) {
                throw new IllegalArgumentException(String.format("No state given for variable [%s].", context.getVariable().getName()));
            }
            index += repeats[n] * found.getState().getIndex();
        }
        return values[index];
    }

    /**
     * Gets the index of the value for the states, one for each sorted context in order.
     */
    public final int getSortedIndex(State... states) {
        if (states.length != repeats.length) {
            throw new IllegalArgumentException("One state is needed for each variable.");
        }
        int index = 0;
        for (int n = 0; n < states.length; n++) {
            index += repeats[n] * states[n].getIndex();
        }
        return index;
    }

    public final void setAll(double value) {
        Arrays.fill(values, value);
    }

    /**
     * Adds the value to every value.
     */
    public final void addAll(double value) {
        for (int n = 0; n < values.length; n++) {
            values[n] += value;
        }
    }

    /**
     * Adds the other table, over a subset of the contexts, to this one.
     */
    public final void add(Table other) {
        combine(other, (a, b) -> a + b);
    }

    public final double sum() {
        double sum = 0;
        for (double value : values) {
            sum += value;
        }
        return sum;
    }

    /**
     * Returns the state with the largest value, for a table over one variable.
     */
    public final State getMaxValue() {
        if (sortedVariables.size() != 1) {
            throw new UnsupportedOperationException("Only supported for tables over a single variable.");
        }
        int best = 0;
        for (int n = 1; n < values.length; n++) {
            if (values[n] > values[best]) {
                best = n;
            }
        }
        return sortedVariables.get(0).getVariable().getStates().get(best);
    }

    public final boolean areAllValuesNonZero() {
        for (double value : values) {
            if (value == 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Copies the values in; the array must be of the table's size.
     */
    public final void copyFrom(double[] source) {
        if (source.length != values.length) {
            throw new IllegalArgumentException("The number of values does not match the table size.");
        }
        System.arraycopy(source, 0, values, 0, values.length);
    }

    /**
     * Copies the values into a table over the same contexts.
     */
    public final void copyTo(Table target) {
        if (target.values.length != values.length) {
            throw new IllegalArgumentException("The table sizes do not match.");
        }
        System.arraycopy(values, 0, target.values, 0, values.length);
    }

    /**
     * Passes each non-zero value, with its index, to the callback.
     */
    public final void nonZero(NonZeroValues callback) {
        for (int n = 0; n < values.length; n++) {
            if (values[n] != 0) {
                callback.value(n, values[n]);
            }
        }
    }

    /**
     * Normalizes the heads for each configuration of the tails.
     *
     * @return false when a configuration sums to zero.
     */
    public final boolean normalize() {
        return normalize(false);
    }

    /**
     * Normalizes the heads for each configuration of the tails.
     *
     * @param uniformIfZero whether a configuration that sums to zero is made uniform.
     * @return false when a configuration sums to zero.
     */
    public final boolean normalize(boolean uniformIfZero) {
        List<VariableContext> tails = new ArrayList<>();
        for (VariableContext c : sortedVariables) {
            if (c.isTail()) {
                tails.add(c);
            }
        }
        Table sums = new Table(tails);
        sums.marginalize(this);
        int headCount = values.length / sums.values.length;
        boolean result = true;
        int[] rows = new int[2];
        for (int n = 0; n < sums.values.length; n++) {
            if (sums.values[n] == 0) {
                result = false;
            }
        }
        double[] sum = sums.values;
        iterate(sortedVariables, new VariableContextCollection[] {sortedVariables, sums.sortedVariables}, rows, () -> {
            double s = sum[rows[1]];
            if (s != 0) {
                values[rows[0]] /= s;
            } else if (uniformIfZero) {
                values[rows[0]] = 1.0 / headCount;
            }
        });
        return result;
    }

    /**
     * Sets this table to the source summed onto this table's contexts, a subset of the source's.
     */
    public final void marginalize(Table source) {
        marginalize(source, true, PropagationMethod.SUM);
    }

    /**
     * Sets this table to the source marginalized onto this table's contexts, a subset of the
     * source's.
     */
    public final void marginalize(Table source, PropagationMethod method) {
        marginalize(source, true, method);
    }

    /**
     * Marginalizes the source onto this table's contexts, a subset of the source's.
     *
     * @param overwrite whether this table's values are replaced; when false the result is
     *                  accumulated into them.
     * @param method whether the eliminated variables are summed or maximized.
     */
    public final void marginalize(Table source, boolean overwrite, PropagationMethod method) {
        checkSubset(source.sortedVariables, sortedVariables);
        boolean max = method == PropagationMethod.MAX;
        if (overwrite) {
            setAll(max ? Double.NEGATIVE_INFINITY : 0);
        }
        int[] rows = new int[2];
        double[] from = source.values;
        iterate(source.sortedVariables, new VariableContextCollection[] {source.sortedVariables, sortedVariables}, rows, () -> {
            double value = from[rows[0]];
            values[rows[1]] = max ? Math.max(values[rows[1]], value) : values[rows[1]] + value;
        });
    }

    @Override
    public final void marginalize(Distribution source, PropagationMethod method) {
        marginalize(source.getTable(), method);
    }

    /**
     * Sets this table to the product of the factors marginalized onto this table's contexts,
     * without building the product.
     */
    public final void marginalizeLowMemory(Table[] factors, MarginalizeLowMemoryOptions options) {
        VariableContextCollection[] subsets = new VariableContextCollection[factors.length + 1];
        for (int n = 0; n < factors.length; n++) {
            subsets[n] = factors[n].sortedVariables;
        }
        subsets[factors.length] = sortedVariables;
        VariableContextCollection union = union(subsets);
        boolean max = options.getPropagation() == PropagationMethod.MAX;
        Cancellation cancellation = options.getCancellation();
        setAll(max ? Double.NEGATIVE_INFINITY : 0);
        int[] rows = new int[subsets.length];
        int[] count = new int[1];
        iterate(union, subsets, rows, () -> {
            if ((++count[0] & 0xFFFF) == 0 && cancellation != null && cancellation.getCancel()) {
                throw new CancellationException();
            }
            double product = 1;
            for (int n = 0; n < factors.length; n++) {
                product *= factors[n].values[rows[n]];
            }
            int row = rows[factors.length];
            values[row] = max ? Math.max(values[row], product) : values[row] + product;
        });
    }

    /**
     * Multiplies this table by another over a subset of its contexts.
     */
    public final void multiplyInPlace(Table other) {
        multiplyInPlace(other, false);
    }

    /**
     * Multiplies this table by another over a subset of its contexts.
     *
     * @param overwrite whether this table's values are ignored, so that it becomes the other
     *                  table spread over its contexts.
     */
    public final void multiplyInPlace(Table other, boolean overwrite) {
        combine(other, overwrite ? (a, b) -> b : (a, b) -> a * b);
    }

    /**
     * Multiplies every value by the factor.
     */
    public final void multiplyInPlace(double factor) {
        for (int n = 0; n < values.length; n++) {
            values[n] *= factor;
        }
    }

    /**
     * Divides this table by another over a subset of its contexts; a value divided by zero gives
     * zero. The divisor's heads become tails of this table.
     */
    public final void divideInPlace(Table other) {
        combine(other, (a, b) -> b == 0 ? 0 : a / b);
        VariableContext[] contexts = sortedVariables.toArray(new VariableContext[0]);
        for (int n = 0; n < contexts.length; n++) {
            VariableContext c = contexts[n];
            if (c.isHead() && other.sortedVariables.indexOf(c, true) >= 0) {
                contexts[n] = new VariableContext(c.getVariable(), c.getTime(), HeadTail.TAIL);
            }
        }
        sortedVariables = new VariableContextCollection(contexts, false);
    }

    @Override
    public final Distribution multiply(Distribution other) {
        if (!(other instanceof Table)) {
            return other.multiply(this);
        }
        Table table = (Table) other;
        Table result = new Table(unionWithHeads(sortedVariables, table.sortedVariables));
        result.setAll(1);
        result.multiplyInPlace(this);
        result.multiplyInPlace(table);
        return result;
    }

    @Override
    public final Distribution divide(Distribution other) {
        if (!(other instanceof Table)) {
            throw new UnsupportedOperationException("A table can only be divided by a table.");
        }
        Table result = copy();
        result.divideInPlace((Table) other);
        return result;
    }

    /**
     * Returns the table over the contexts whose state is null in states, with the others fixed at
     * the given states, one entry per sorted context.
     */
    public final Table instantiate(Integer[] states) {
        List<VariableContext> kept = new ArrayList<>();
        int offset = 0;
        for (int n = 0; n < states.length; n++) {
            if (states[n] == null) {
                kept.add(sortedVariables.get(n));
            } else {
                offset += repeats[n] * states[n];
            }
        }
        Table result = new Table(kept);
        int[] rows = new int[2];
        int start = offset;
        iterate(result.sortedVariables, new VariableContextCollection[] {sortedVariables, result.sortedVariables}, rows,
                () -> result.values[rows[1]] = values[start + rows[0]]);
        return result;
    }

    @Override
    public final Distribution instantiate(Double[] values) {
        Integer[] states = new Integer[values.length];
        for (int n = 0; n < values.length; n++) {
            states[n] = values[n] == null ? null : values[n].intValue();
        }
        return instantiate(states);
    }

    @Override
    public final void timeShift(int offset) {
        sortedVariables = shift(sortedVariables, offset);
    }

    private interface Operation {
        double apply(double value, double other);
    }

    /**
     * Replaces each value by op(value, other value), other being over a subset of the contexts.
     */
    private void combine(Table other, Operation op) {
        checkSubset(sortedVariables, other.sortedVariables);
        int[] rows = new int[2];
        double[] from = other.values;
        iterate(sortedVariables, new VariableContextCollection[] {sortedVariables, other.sortedVariables}, rows,
                () -> values[rows[0]] = op.apply(values[rows[0]], from[rows[1]]));
    }

    private static void iterate(VariableContextCollection superset, VariableContextCollection[] subsets, int[] rows, MultipleIterator.Combination combination) {
        for (VariableContext c : superset) {
            if (c.getVariable().getStates().size() == 0) {
                return; // no combinations
            }
        }
        MultipleIterator.iterate(superset, subsets, rows, combination);
    }

    /**
     * Throws unless every context of the subset is in the superset.
     */
    static void checkSubset(VariableContextCollection superset, VariableContextCollection subset) {
        if (!superset.containsAll(subset, false)) {
            throw new IllegalArgumentException("The variables of the distribution are not a subset of the other distribution's.");
        }
    }

    /**
     * Returns the union of the contexts, each taking the first role found, in canonical order.
     */
    static VariableContextCollection union(VariableContextCollection... sets) {
        List<VariableContext> union = new ArrayList<>();
        for (VariableContextCollection set : sets) {
            for (VariableContext c : set) {
                if (indexOf(union, c) < 0) {
                    union.add(c);
                }
            }
        }
        return new VariableContextCollection(union.toArray(new VariableContext[0]), true);
    }

    /**
     * Returns the union of the contexts; a context that is a head in either is a head.
     */
    static List<VariableContext> unionWithHeads(VariableContextCollection first, VariableContextCollection second) {
        List<VariableContext> union = new ArrayList<>(first);
        for (VariableContext c : second) {
            int n = indexOf(union, c);
            if (n < 0) {
                union.add(c);
            } else if (c.isHead()) {
                union.set(n, c);
            }
        }
        return union;
    }

    private static int indexOf(List<VariableContext> contexts, VariableContext context) {
        for (int n = 0; n < contexts.size(); n++) {
            if (contexts.get(n).matches(context.getVariable(), context.getTime())) {
                return n;
            }
        }
        return -1;
    }
}
