package com.selreto.analysis;

/**
 * Receives each output item of {@link Impact} as it is calculated.
 */
@FunctionalInterface
public interface ImpactAction {

    /**
     * Handles one output item.
     *
     * @param item The result for one evidence subset.
     */
    void execute(ImpactOutputItem item);
}
