package com.selreto.causal;

import java.util.Collections;
import java.util.List;

/**
 * Output of the {@link BackdoorCriterion backdoor criterion} identification, containing the adjustment sets found.
 */
public final class BackdoorCriterionOutput implements IdentificationOutput {


    private List<AdjustmentSet> sets;

    BackdoorCriterionOutput(List<AdjustmentSet> sets) {
        // The list is wrapped in a view, not copied. Callers of getSets cannot modify it, but
        // later changes to the passed list show through.
        this.sets = Collections.unmodifiableList(sets);
    }

    /** Gets the set of valid adjustment sets.
     * @return The set of valid adjustment sets.
     */
    public final List<AdjustmentSet> getSets() {
        return sets;
    }
}
