package com.selreto.optimization;

import com.selreto.State;
import com.selreto.Variable;
import com.selreto.inference.InterventionType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Represents a design variable.
 */
public final class DesignVariable
{
    /**
     * Initializes a new design variable with the specified bounds applied to all states.
     *
     * @param variable The underlying variable.
     * @param lowerBound The lower bound.
     * @param upperBound The upper bound.
     * @param allowMissing Set to true if this variable is allowed to be left missing in the solution.
     */
    public DesignVariable(
            Variable variable,
            Double lowerBound,
            Double upperBound,
            boolean allowMissing)
    {
        // Every state gets the same bounds. For a discrete variable, null bounds or bounds outside
        // [0, 1] throw from DesignState.
        List<DesignState> states = new ArrayList<DesignState>();
        for (State state : variable.getStates())
        {
            states.add(new DesignState(state, lowerBound, upperBound));
        }

        // Defaults are hard evidence and no intervention.
        this.initialize(variable, states, DesignEvidenceKind.HARD, allowMissing, InterventionType.NONE);
    }

    /**
     * Initializes a new design variable with the specified bounds applied to all states.
     *
     * @param variable The underlying variable.
     * @param lowerBound The lower bound.
     * @param upperBound The upper bound.
     * @param allowMissing Set to true if this variable is allowed to be left missing in the solution.
     * @param interventionType The intervention type.
     */
    public DesignVariable(
            Variable variable,
            Double lowerBound,
            Double upperBound,
            boolean allowMissing,
            InterventionType interventionType)
    {
        // Same as above, except the intervention type is supplied by the caller.
        List<DesignState> states = new ArrayList<DesignState>();
        for (State state : variable.getStates())
        {
            states.add(new DesignState(state, lowerBound, upperBound));
        }

        this.initialize(variable, states, DesignEvidenceKind.HARD, allowMissing, interventionType);
    }

    /**
     * Initializes a new design variable with the specified bounds.
     *
     * @param variable The underlying variable.
     * @param designStates A list of design states.
     * @param allowMissing Set to true if this variable is allowed to be left missing in the solution.
     */
    public DesignVariable(
            Variable variable,
            List<DesignState> designStates,
            boolean allowMissing)
    {
        // Only the number of design states is checked against the variable. Their order and which
        // variable they belong to are not checked.
        this.initialize(variable, designStates, DesignEvidenceKind.HARD, allowMissing, InterventionType.NONE);
    }

    /**
     * Initializes a new design variable with the specified bounds.
     *
     * @param variable The underlying variable.
     * @param designStates A list of design states.
     * @param evidenceKind Describes how evidence is to be applied.
     * @param allowMissing Set to true if this variable is allowed to be left missing in the solution.
     * @param interventionType The intervention type.
     */
    public DesignVariable(
            Variable variable,
            List<DesignState> designStates,
            DesignEvidenceKind evidenceKind,
            boolean allowMissing,
            InterventionType interventionType)
    {
        this.initialize(variable, designStates, evidenceKind, allowMissing, interventionType);
    }

    /**
     * Shared by all constructors. Null evidence kind and intervention type are stored as given.
     */
    private void initialize(
            Variable variable,
            List<DesignState> designStates,
            DesignEvidenceKind evidenceKind,
            boolean allowMissing,
            InterventionType interventionType)
    {
        if (variable == null)
        {
            throw new NullPointerException("variable");
        }
        if (designStates == null)
        {
            throw new NullPointerException("designStates");
        }
        // A continuous variable has a single state, so it needs exactly one design state.
        if (variable.getStates().size() != designStates.size())
        {
            throw (new IllegalArgumentException("Variable state count should match design state count.  Note that continuous variables have a single state."));
        }
        this.setEvidenceKind(evidenceKind);
        this.variable = variable;
        this.setAllowMissing(allowMissing);
        this.interventionType = interventionType;
        // A read-only view of the caller's list, not a copy. Later changes by the caller show
        // through.
        this.designStates = Collections.unmodifiableList(designStates);
    }

    /**
     * Every constructor overwrites this default through initialize.
     */
    private DesignEvidenceKind evidenceKind = DesignEvidenceKind.HARD;

    /**
     * Gets the design variable's evidence kind.
     */
    public final DesignEvidenceKind getEvidenceKind()
    {
        return evidenceKind;
    }

    /**
     * Sets the design variable's evidence kind.
     */
    public final void setEvidenceKind(DesignEvidenceKind value)
    {
        if (this.evidenceKind == value)
            return;
        this.evidenceKind = value;
    }

    private Variable variable;

    /**
     * Gets the design variable's associated variable.
     */
    public final Variable getVariable()
    {
        return variable;
    }

    private InterventionType interventionType = InterventionType.NONE;

    /**
     * Gets the design variable's intervention type.
     */
    public final InterventionType getInterventionType()
    {
        return interventionType;
    }

    /**
     * Sets the design variable's intervention type.
     */
    public final void setInterventionType(InterventionType value)
    {
        if (this.interventionType == value)
            return;
        this.interventionType = value;
    }

    private List<DesignState> designStates;

    /**
     * Gets the design variable's list of design states.
     */
    public final List<DesignState> getDesignStates()
    {
        return designStates;
    }

    /**
     * Every constructor overwrites this default through initialize.
     */
    private boolean allowMissing = true;

    /**
     * Set to true if this variable is allowed to be left missing in the solution.
     *
     */
    public final boolean getAllowMissing()
    {
        return allowMissing;
    }

    /**
     * Set to true if this variable is allowed to be left missing in the solution.
     *
     */
    public final void setAllowMissing(boolean allowMissing)
    {
        if (this.allowMissing == allowMissing)
            return;
        this.allowMissing = allowMissing;
    }
}
