package com.selreto.optimization;

/**
 * Interface for reporting optimization progress.
 */

public interface OptimizerProgress {
    /**
     * The method that will be called when progress is updated.
     * @param info The <code>OptimizerProgressInfo</code>
     */
    void update(OptimizerProgressInfo info);
}
