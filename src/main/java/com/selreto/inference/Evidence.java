package com.selreto.inference;

import com.selreto.Network;
import com.selreto.State;
import com.selreto.Variable;

/**
 * Evidence on the variables of a network, with a weight. A variable holds either evidence without
 * a time (hard or soft) or evidence at one or more times (TEMPORAL); a null time means no time.
 * A hard value is a state index for a discrete variable, and the value of a continuous one.
 */
public interface Evidence {

    Network getNetwork();

    /**
     * Gets the number of variables with evidence.
     */
    int size();

    /**
     * Fills the array with the variables that have evidence; it must have room for size() items.
     */
    void getVariables(Variable[] variables);

    /**
     * Gets the weight of the evidence, as a case weight; 1 by default.
     */
    double getWeight();

    /**
     * Sets the weight, which must be positive.
     */
    void setWeight(double value);

    double getLogWeight();

    void setLogWeight(double value);

    EvidenceType getEvidenceType(Variable variable);

    EvidenceType getEvidenceType(Variable variable, Integer time);

    EvidenceTypes getEvidenceTypes(Variable variable);

    EvidenceTypes getEvidenceTypes(Variable variable, Integer time);

    /**
     * Gets the hard value, or null when there is none.
     */
    Double get(Variable variable);

    Double get(Variable variable, Integer time);

    /**
     * Gets the state index of hard evidence on a discrete variable, or null when it has none.
     */
    Integer getState(Variable variable);

    Integer getState(Variable variable, Integer time);

    /**
     * Fills the array with a likelihood per state: the soft evidence, 1 at the state of hard
     * evidence and 0 elsewhere, or 1 everywhere with no evidence.
     */
    void getStates(Variable variable, double[] values);

    void getStates(Variable variable, double[] values, Integer time);

    /**
     * Gets the latest time with evidence, or null when no evidence has a time.
     */
    Integer getMaxTime();

    Integer getMaxTime(Variable variable);

    /**
     * Sets hard evidence; a null value clears the variable.
     */
    void set(Variable variable, Double value);

    void set(Variable variable, Double value, Integer time);

    void set(Variable variable, Double value, Integer time, InterventionType interventionType);

    void setState(State state);

    void setState(State state, Integer time);

    void setState(State state, Integer time, InterventionType interventionType);

    void setState(Variable variable, int state);

    void setState(Variable variable, int state, Integer time);

    /**
     * Sets soft evidence, a likelihood per state; null clears the variable.
     */
    void setStates(Variable variable, double[] values);

    void setStates(Variable variable, double[] values, Integer time);

    /**
     * Clears all evidence and sets the weight back to 1.
     */
    void clear();

    void clear(Variable variable);

    /**
     * Clears the evidence at the time; a null time clears the variable.
     */
    void clear(Variable variable, Integer time);

    /**
     * Replaces this evidence and its weight with a copy of the other's.
     */
    void copy(Evidence other);
}
