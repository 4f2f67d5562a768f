package com.selreto.learning.structure;

import com.selreto.Cancellation;
import com.selreto.Stop;

/**
 * Options used during structural learning.
 */
public interface StructuralLearningOptions
{
    /**
     * No setter is declared, so callers change constraints through the returned collection itself.
     */
    LinkConstraintCollection getLinkConstraints();

    /**
     * Gets or sets a reference to an object that allows a long running operation to be cancelled at regular intervals.
     */
    Cancellation getCancellation();
    /**
     * Gets or sets a reference to an object that allows a long running operation to be cancelled at regular intervals.
     */
    void setCancellation(Cancellation value);
    
    /**
     * Gets the stopping criteria.
    */
    Stop getStopping();
    /**
     * Gets the stopping criteria.
    */
    void setStopping(Stop value);

    /**
     * Gets or sets a callback that is triggered periodically so that an application can display progress to the user. Set this property to null to disable the event entirely.
     */
    StructuralLearningProgress getProgress();
    /**
     * Gets or sets a callback that is triggered periodically so that an application can display progress to the user. Set this property to null to disable the event entirely.
     */
    void setProgress(StructuralLearningProgress value);
}
