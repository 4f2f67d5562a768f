/*
 * Models a link between two timed variables, optionally conditioned on further timed variables,
 * and fixes its parameter count when it is built. The constructor rejects null endpoints, keeps
 * the conditions as a read-only view or a shared empty list, and then computes the count from the
 * value types and state counts of every variable involved. toString renders the endpoints and
 * conditions by name, with any time shown in brackets.
 */
package com.selreto.learning.structure;

import com.selreto.VariableValueType;

import java.util.Collections;
import java.util.List;

final class Edge
{
    public Edge(TimedVariable x, TimedVariable y)
    {
        // The two-argument form has no conditions; the null is turned into the shared empty list
        // below.
        this(x, y, null);
    }

    public Edge(
            TimedVariable x,
            TimedVariable y,
            List<TimedVariable> conditions)
    {
        if (x == null)
        {
            throw new NullPointerException("x");
        }
        if (y == null)
        {
            throw new NullPointerException("y");
        }

        this.from = x;
        this.to = y;
        if (conditions == null)
        {
            this.conditions = NO_CONDITIONS;
        }
        else
        {
            // Only a read-only view is kept, so later changes the caller makes to the passed list
            // still show through it.
            this.conditions = Collections.unmodifiableList(conditions);
        }
        // This must come last, because computeParameterCount reads from, to and conditions through
        // the edge.
        this.parameterCount = computeParameterCount(this);
    }

    private static final List<TimedVariable> NO_CONDITIONS = Collections.emptyList();
    private List<TimedVariable> conditions;

    private TimedVariable from;
    private TimedVariable to;

    private long parameterCount;

    public final long getParameterCount()
    {
        return parameterCount;
    }

    /**
     * Multiplies the state counts of every discrete endpoint and condition into n, and counts
     * continuous endpoints and continuous conditions separately. With no continuous variable the
     * result is n; otherwise each discrete configuration carries m parameters. Example: a discrete
     * from with 3 states, a continuous to and one continuous condition give n = 3 and m = 1 + 0 +
     * 1 + 1 = 3, so the result is 9.
     */
    private static long computeParameterCount(Edge edge)
    {
        long n = 1;
        int continuousParentCount = 0;
        int continuousConditionCount = 0;
        if (edge.from.getVariable().getValueType() == VariableValueType.DISCRETE)
        {
            n *= edge.from.getVariable().getStates().size();
        }
        else
        {
            continuousParentCount++;
        }
        if (edge.to.getVariable().getValueType() == VariableValueType.DISCRETE)
        {
            n *= edge.to.getVariable().getStates().size();
        }
        else
        {
            continuousParentCount++;
        }
        for (TimedVariable condition : edge.conditions)
        {
            if (condition.getVariable().getValueType() == VariableValueType.DISCRETE)
            {
                n *= condition.getVariable().getStates().size();
            }
            else
            {
                continuousConditionCount++;
            }
        }
        // When only conditions are continuous, continuousParentCount is 0, so m is 0 and the
        // result is 0.
        if (continuousParentCount > 0 || continuousConditionCount > 0)
        {
            // means
            int m = continuousParentCount;
            // pairwise covariance
            m += (continuousParentCount * continuousParentCount - continuousParentCount) / 2;
            // regression coefficients
            m += continuousParentCount;
            // conditions
            m += continuousParentCount * continuousConditionCount;
            return m * n;
        }
        else
        {
            return n;
        }
    }

    @Override
    public final String toString()
    {
        StringBuilder sb = new StringBuilder();
        appendNode(sb, this.from);
        sb.append(" \u2210 ");
        appendNode(sb, this.to);
        for (int i = 0; i < this.conditions.size(); i++)
        {
            // A bar precedes the first condition and commas separate the rest, so two conditions
            // end the text as " | C,D".
            if (i == 0)
            {
                sb.append(" | ");
            }
            else
            {
                sb.append(",");
            }
            appendNode(sb, conditions.get(i));
        }
        return sb.toString();
    }

    private static void appendNode(StringBuilder sb, TimedVariable node)
    {
        sb.append(node.getVariable().getName());
        // Only variables with a time get a suffix, so a time of -1 prints as [-1].
        if (node.getTime() != null)
        {
            sb.append("[");
            sb.append(node.getTime().intValue());
            sb.append("]");
        }
    }

    public final TimedVariable getFrom()
    {
        return from;
    }

    public final TimedVariable getTo()
    {
        return to;
    }

    public final List<TimedVariable> getConditions()
    {
        return conditions;
    }
}
