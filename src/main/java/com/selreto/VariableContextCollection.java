package com.selreto;

import java.util.AbstractList;
import java.util.Collection;
import java.util.List;

/**
 * A read-only list of variable contexts in the canonical order of {@link ContextUtil#sortContexts}.
 */
public final class VariableContextCollection extends AbstractList<VariableContext> {

    private final VariableContext[] contexts;

    /**
     * @param contexts the contexts; the array is copied.
     * @param sort whether to sort the contexts; false when they are already sorted.
     */
    public VariableContextCollection(VariableContext[] contexts, boolean sort) {
        this.contexts = contexts.clone();
        if (sort) {
            ContextUtil.sortContexts(this.contexts);
        }
    }

    @Override
    public final int size() {
        return contexts.length;
    }

    @Override
    public final VariableContext get(int index) {
        return contexts[index];
    }

    /**
     * Returns the position of the variable with no time, or -1.
     */
    public final int indexOf(Variable variable) {
        return indexOf(variable, null);
    }

    /**
     * Returns the position of the variable at the time, or -1.
     */
    public final int indexOf(Variable variable, Integer time) {
        for (int n = 0; n < contexts.length; n++) {
            if (contexts[n].matches(variable, time)) {
                return n;
            }
        }
        return -1;
    }

    /**
     * Returns the position of the context's variable at its time, or -1.
     *
     * @param compareHeadTail whether the head or tail role must match too.
     */
    public final int indexOf(VariableContext context, boolean compareHeadTail) {
        int n = indexOf(context.getVariable(), context.getTime());
        return n < 0 || !compareHeadTail || contexts[n].getHeadTail() == context.getHeadTail() ? n : -1;
    }

    /**
     * Returns whether the variable with no time is present.
     */
    public final boolean contains(Variable variable) {
        return contains(variable, null);
    }

    /**
     * Returns whether the variable at the time is present.
     */
    public final boolean contains(Variable variable, Integer time) {
        return indexOf(variable, time) >= 0;
    }

    /**
     * Returns whether any of the variables is present, each at the time at the same position in
     * times, or with no time when times is null.
     */
    public final boolean containsAny(List<Variable> variables, List<Integer> times) {
        for (int n = 0; n < variables.size(); n++) {
            if (contains(variables.get(n), times == null ? null : times.get(n))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns whether every context is present.
     *
     * @param compareHeadTail whether the head or tail role must match too.
     */
    public final boolean containsAll(Collection<VariableContext> other, boolean compareHeadTail) {
        for (VariableContext context : other) {
            if (indexOf(context, compareHeadTail) < 0) {
                return false;
            }
        }
        return true;
    }
}
