/*
 * Gathers the state of one expectation pass of parameter learning: the network, inference engine,
 * query options and output, a list of query handles, fresh ParameterStatistics shaped by the
 * workspace, and one map of cell lists per node. The constructor also makes query cancellation
 * follow the learning options.
 */
package com.selreto.learning.parameters;

import com.selreto.Cancellation;
import com.selreto.Network;
import com.selreto.inference.Inference;
import com.selreto.inference.QueryOptions;
import com.selreto.inference.QueryOutput;

final class ExpectationStep {

    public Network network;

    public Inference inference;
    public java.util.List<QueryHandle> queries;

    public QueryOptions queryOptions;
    public QueryOutput queryOutput;

    public ParameterStatistics statistics;

    public java.util.List<java.util.HashMap<Integer, java.util.ArrayList<DistributionCellMap>>> cells;

    public ExpectationStep(Network network1, DistributionWorkspace workspace, Inference sourceInference, QueryOptions sourceQueryOptions, QueryOutput sourceQueryOutput, ParameterLearningOptions options) {
        network = network1;

        inference = sourceInference;

        queryOptions = sourceQueryOptions;
        queryOutput = sourceQueryOutput;

        queries = new java.util.ArrayList<>();

        // OptionsCancellation reads the options' flag on every getCancel call, so cancelling the
        // learning options later still reaches running queries.
        queryOptions.setCancellation(new OptionsCancellation(options));

        // log likelihood is only requested when monitored or used for convergence
        queryOptions.setLogLikelihood(options.getMonitorLogLikelihood() || options.getConvergenceMethod() == ConvergenceMethod.LOG_LIKELIHOOD);

        statistics = new ParameterStatistics(network1, workspace);

        // cells gets one empty map per node, in node-list order.
        cells = new java.util.ArrayList<>(network1.getNodes().size());
        for (int i = 0; i < network1.getNodes().size(); i++) {
            cells.add(new java.util.HashMap<>());
        }
    }

    /**
     * Forwards reads to the options' cancellation and rejects setCancel with
     * UnsupportedOperationException, so a query cannot cancel through it.
     */
    static final class OptionsCancellation implements Cancellation {

        public OptionsCancellation(ParameterLearningOptions options) {
            if (options == null) {
                throw new NullPointerException();
            }

            this.options = options;

        }

        private ParameterLearningOptions options;

        @Override
        public final boolean getCancel() {
            return options.getCancellation().getCancel();
        }

        @Override
        public final void setCancel(boolean value) {
            throw new UnsupportedOperationException();
        }
    }

    public Integer previousMaxTime;
}
