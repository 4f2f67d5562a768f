/*
 * Packages one learning step as a Callable so it can run as a task, for example on an executor.
 * The constructor stores every argument, and call() passes them all to
 * ParameterLearning.runLearningStep.
 */
package com.selreto.learning.parameters;

import com.selreto.Cancellation;
import com.selreto.Stop;
import com.selreto.data.EvidenceReader;

import java.util.concurrent.Callable;

// Callable that runs a learning step with the captured arguments.
final class LearningStepTask implements Callable {
    
    private ExpectationStep learning;

    LearningStepTask(ExpectationStep expectationStep,
			DistributionWorkspace workspace, EvidenceReader reader,
			Cancellation cancellation, Stop stop,
			DistributionSpecifications specifications,
			GlobalStatistics globalStatistics, Object readLock,
			ParameterLearningOptions options, boolean hasTerminalNodes,
			LearningHelpers helpers) {
		this.expectationStep = expectationStep;
		this.workspace = workspace;
		this.reader = reader;
		this.cancellation = cancellation;
		this.stop = stop;
		this.specifications = specifications;
		this.globalStatistics = globalStatistics;
		this.readLock = readLock;
		this.options = options;
		this.hasTerminalNodes = hasTerminalNodes;
		this.helpers = helpers;
		// Both fields hold the same reference, and call() reads only learning, so a change to
		// either field must also update the other.
		this.learning = this.expectationStep;
	}
 
    @Override
    public final Object call() throws Exception {

        // The time-series mode is read from options when the task runs, not when it is built.
        ParameterLearning.runLearningStep(
            learning,
            workspace,
            reader,
            cancellation,
            stop,
            specifications,
            globalStatistics,
            readLock,
            options.getTimeSeriesMode(),
            hasTerminalNodes,
            helpers);
        
        // The step yields no value here, so a caller waiting on the task sees only that it
        // finished or the exception it threw.
        return null;
    }

	private ExpectationStep expectationStep;
	private DistributionWorkspace workspace;
	private EvidenceReader reader;
	private Cancellation cancellation;
	private Stop stop;
	private DistributionSpecifications specifications;
	private GlobalStatistics globalStatistics;
	/**
	 * Handed to runLearningStep as it is; this class never synchronizes on it itself.
	 */
	private Object readLock;
	private ParameterLearningOptions options;
	private boolean hasTerminalNodes;
	private LearningHelpers helpers;
}
