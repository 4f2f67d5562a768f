package com.selreto;

import java.util.Objects;

/**
 * A variable as it takes part in a distribution: at a time (null when not temporal), and as a
 * head or a tail.
 */
public final class VariableContext {

    private final Variable variable;

    private final Integer time;

    private final HeadTail headTail;

    /**
     * A head, with no time.
     */
    public VariableContext(Variable variable) {
        this(variable, null, HeadTail.HEAD);
    }

    /**
     * A head or tail, with no time.
     */
    public VariableContext(Variable variable, HeadTail headTail) {
        this(variable, null, headTail);
    }

    /**
     * A head at the specified time.
     */
    public VariableContext(Variable variable, Integer time) {
        this(variable, time, HeadTail.HEAD);
    }

    public VariableContext(Variable variable, Integer time, HeadTail headTail) {
        if (variable == null) {
            throw new NullPointerException("variable");
        }
        this.variable = variable;
        this.time = time;
        this.headTail = headTail;
    }

    public final Variable getVariable() {
        return variable;
    }

    /**
     * Gets the time, or null when not temporal.
     */
    public final Integer getTime() {
        return time;
    }

    public final HeadTail getHeadTail() {
        return headTail;
    }

    public final boolean isHead() {
        return headTail == HeadTail.HEAD;
    }

    public final boolean isTail() {
        return headTail == HeadTail.TAIL;
    }

    /**
     * Whether this stands for the variable at the time.
     */
    final boolean matches(Variable variable, Integer time) {
        return this.variable == variable && Objects.equals(this.time, time);
    }

    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof VariableContext)) {
            return false;
        }
        VariableContext other = (VariableContext) obj;
        return matches(other.variable, other.time) && headTail == other.headTail;
    }

    @Override
    public final int hashCode() {
        return Objects.hash(System.identityHashCode(variable), time, headTail);
    }

    @Override
    public final String toString() {
        return variable.getName() + (time == null ? "" : "[" + time + "]") + (headTail == HeadTail.TAIL ? " (tail)" : "");
    }
}
