package com.selreto.learning.structure;

import com.selreto.Node;
import com.selreto.TemporalType;
import com.selreto.Variable;
import com.selreto.VariableValueType;

/**
 * A candidate link constraint, which may be added to the list used in the various learning options.
 */
public final class LinkConstraint
{
    private Node nodeA;
    private Node nodeB;
    private Integer temporalOrder;
    private LinkConstraintMethod method;
    private LinkConstraintFailureMode failureMode;

    /**
     * Creates a new contemporal or parameter link constraint.
     * @param a the parent node that constrains a link
     * @param b the child node that constrains a link
     * @param method the type of comparison to use when evaluating the constraint.
     * @param failureMode whether to throw an exception when the constraint receives as failure.
     */
    public LinkConstraint(final Node a, final Node b, final LinkConstraintMethod method, final LinkConstraintFailureMode failureMode)
    {
        // A null temporal order marks a contemporal constraint. It is rejected below if either
        // node is temporal.
        this(a, b, null, method, failureMode);
    }
             
    /**
     * Creates a new temporal link constraint. A temporal order must be specified.
     * @param a the parent node that constrains a link.
     * @param b the child node that constrains a link.
     * @param temporalOrder the temporal order. For example 1 specifies that a -> b in the next time slice.
     * @param method the type of comparison to use when evaluating the constraint.
     * @param failureMode whether to throw an exception when the constraint receives as failure.
     */
    public LinkConstraint(final Node a, final Node b,final Integer temporalOrder, final LinkConstraintMethod method, final LinkConstraintFailureMode failureMode)
    {
        if(a == null)
        {
            throw new NullPointerException("a");
        }
        if(b == null)
        {
            throw new NullPointerException("b");
        }

        if(Combinations2.isFunctionNode(a,false) || Combinations2.isFunctionNode(b,false))
        {
            throw new UnsupportedOperationException("Link constraints do not currently support function nodes.");
        }

        // A non-zero order requires both nodes to be temporal. An order of 0 is allowed for any
        // nodes.
        if (temporalOrder != null && temporalOrder != 0 && !(a.getTemporalType() == TemporalType.TEMPORAL && (b.getTemporalType() == TemporalType.TEMPORAL)))
        {
            throw new IllegalArgumentException("Only temporal nodes can have a temporal order.");
        }

        // If either node is temporal an order is required, though it may be 0.
        if(temporalOrder == null && (a.getTemporalType() == TemporalType.TEMPORAL || b.getTemporalType() == TemporalType.TEMPORAL))
        {
            throw new IllegalArgumentException("Temporal link constraints must have specify temporal order.");
        }
        
        this.nodeA = a;
        this.nodeB = b;
        this.temporalOrder = temporalOrder;
        // Method and failure mode are stored without a null check.
        this.method = method;
        this.failureMode = failureMode;

        // Only the forward A-to-B methods are checked. The constraint is rejected when parent A
        // has any continuous variable and child B has any non-continuous one. For example, A with
        // one continuous variable and B with one discrete variable throws.
        if(method == LinkConstraintMethod.A_TO_B || method == LinkConstraintMethod.A_TO_B_IF_CHOICE)
        {
            // discrete -> continuous not currently supported.
            int a_continuous = countContinuous(getA());
            int b_continuous = countContinuous(getB());

            // B counts as discrete when it has more variables than continuous ones.
            boolean b_discrete = nodeB.getVariables().size() > b_continuous;

            if(b_discrete && a_continuous > 0)
            {
                throw new IllegalArgumentException("Link constraint would result in continuous children of discrete variables which is not supported.");
            }
        }
    }

    /**
     * Returns the number of continuous variables in the node, which is 0 when it has none.
     */
    private static int countContinuous(Node node)
    {
        int a_continuous = 0;
        for (Variable v : node.getVariables())
        {
            if(v.getValueType() == VariableValueType.CONTINUOUS)
            {
                a_continuous++;
            }
        }

        return a_continuous;
    }

    /**
     * Gets the parent node that constrains a link
     * @return the parent node that constrains a link
     */
    public Node getA()
    {
        return nodeA;
    }

    /**
     * Gets the child node that constrains a link
     * @return the child node that constrains a link
     */
    public Node getB()
    {
        return nodeB;
    }

    /**
     * Gets the temporal order
     * @return the temporal order. For example 1 specifies that a -> b in the next time slice.
     */
    public Integer getTemporalOrder()
    {
        return temporalOrder;
    }

    /**
     * Gets the type of comparison to use when evaluating the constraint.
     * @return the type of comparison to use when evaluating the constraint.
     */
    public LinkConstraintMethod getMethod()
    {
        return method;
    }

    /**
     * Gets whether to throw an exception when the constraint receives as failure.
     * @return whether to throw an exception when the constraint receives as failure.
     */
    public LinkConstraintFailureMode getFailureMode()
    {
        return failureMode;
    }
}
