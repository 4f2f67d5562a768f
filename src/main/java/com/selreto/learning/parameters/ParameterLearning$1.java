package com.selreto.learning.parameters;

import com.selreto.Cancellation;
import com.selreto.Stop;
import com.selreto.data.EvidenceReader;

import java.util.concurrent.Callable;

// Callable that runs a learning step with the captured arguments.
final class ParameterLearning$1 implements Callable {
    
    private ExpectationStep learning;

    /**
     * Arguments are stored as given. options is read only when call runs, so its time series mode
     * at that moment is the one used.
     */
    ParameterLearning$1(ExpectationStep expectationStep,
			DistributionWorkspace workspace, EvidenceReader reader,
			Cancellation cancellation, Stop stop,
			DistributionSpecifications specifications,
			GlobalStatistics globalStatistics, Object reserved0,
			ParameterLearningOptions options, boolean reserved1,
			LearningHelpers helpers) {
		this.expectationStep = expectationStep;
		this.workspace = workspace;
		this.reader = reader;
		this.cancellation = cancellation;
		this.stop = stop;
		this.specifications = specifications;
		this.globalStatistics = globalStatistics;
		this.reserved0 = reserved0;
		this.options = options;
		this.reserved1 = reserved1;
		this.helpers = helpers;
		// learning and expectationStep hold the same reference.
		this.learning = this.expectationStep;
	}
 
    @Override
    public final Object call() throws Exception {

        ParameterLearning.runLearningStep(
            learning,
            workspace,
            reader,
            cancellation,
            stop,
            specifications,
            globalStatistics,
            reserved0,
            options.getTimeSeriesMode(),
            reserved1,
            helpers);
        
        // Always returns null. A caller sees only completion or the thrown exception.
        return null;
    }

	private ExpectationStep expectationStep;
	private DistributionWorkspace workspace;
	private EvidenceReader reader;
	private Cancellation cancellation;
	private Stop stop;
	private DistributionSpecifications specifications;
	private GlobalStatistics globalStatistics;
	private Object reserved0;
	private ParameterLearningOptions options;
	private boolean reserved1;
	private LearningHelpers helpers;
}
