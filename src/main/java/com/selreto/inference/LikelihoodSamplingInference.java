/*
 * Runs approximate inference on a network that must be a directed acyclic graph, using weighted
 * forward sampling. `query` checks its inputs and the causal settings. It then lets the
 * noisy-distribution handler and the decision bridge answer first, and otherwise draws a seeded
 * run of samples. Each enabled, non-table query distribution gets a `DistributionSampler` that
 * accumulates every accepted sample. Sample log weights are combined by log-sum-exp into a
 * log-likelihood estimate. Distributions that need retracted evidence go to a lazily built child
 * engine on the same network, and the stale flags make the sampler or structure rebuild at the
 * start of the next query.
 */
package com.selreto.inference;

import com.selreto.Distribution;
import com.selreto.InvalidNetworkException;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.PropagationMethod;
import com.selreto.RandomDefault;
import com.selreto.TopologicalSortNodeInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class LikelihoodSamplingInference implements Inference {

	private Network network;
	private QueryLifecycle queryLifecycle;
	private QueryDistributionCollection queryDistributions;
	private QueryFunctionCollection queryFunctions;
	private Evidence evidence;
	/**
	 * Receives each generated sample and its log weight; reused for every sample of every query.
	 */
	private DefaultEvidence sampleEvidence;
	/**
	 * May be null, since its setter does no null check; it is passed to the decision bridge and to
	 * the query cache.
	 */
	private Evidence baseEvidence;
	private DecisionInference evidenceBridge;
	private ConflictCalculator conflictCalculator;
	private QueryCache queryCache;
	/**
	 * Cached topological data, passed by `Holder` to the decision bridge and the bookkeeper, which
	 * may replace it; `rebuildStructure` sets it to null.
	 */
	private Map<Node, TopologicalSortNodeInfo> nodeInfos;
	private ForwardSampler sampler;
	/**
	 * Start time is fixed at 0 in the constructor; each query sets the sequence length.
	 */
	private SampleOptions timeState = new SampleOptions();
	private LikelihoodSamplingMonitor monitor;
	private CausalQueryValidator evidenceChecker;
	private QueryOutputHandler factoryRunner = new QueryOutputHandler(new LikelihoodSamplingInferenceFactory());
	/**
	 * Created on first need for retracted evidence and reused afterwards, together with its
	 * options and output objects.
	 */
	private LikelihoodSamplingInference subInference;
	private LikelihoodSamplingQueryOptions subQueryOptions;
	private LikelihoodSamplingQueryOutput subQueryOutput;
	/**
	 * Scratch lists for evidence reduction, cleared in the `finally` block of every query.
	 */
	private VariableContextList scratchPoolA = new VariableContextList(4), scratchPoolB = new VariableContextList(4),
								 scratchPoolC = new VariableContextList(4), scratchPoolD = new VariableContextList(4);

	/**
	 * Sized to the network's variable count so the evidence variable list always fits; `size`
	 * holds the evidence count.
	 */
	private VariableBuffer sampleState;

	/**
	 * Set by `markStructureStale` and checked at the next sampling query, not at once.
	 */
	private boolean structureStale;
	private boolean samplerStale;

	public LikelihoodSamplingInference(Network network) {

		if (network == null) {
			throw new NullPointerException("network");
		}

		this.network = network;
		this.evidence = new DefaultEvidence(network);
		this.sampleEvidence = new DefaultEvidence(network);

		// The network holds its monitors weakly, so the engine keeps its own.
		this.monitor = new LikelihoodSamplingMonitor(network, this);

		this.timeState.setStartTime(0.0);

		this.queryDistributions = new DefaultQueryDistributionCollection(network);
		this.queryFunctions = new DefaultQueryFunctionCollection(this.network);
		this.conflictCalculator = new ConflictCalculator(this.network, new LikelihoodSamplingInferenceFactory());
		this.evidenceChecker = new CausalQueryValidator(this.network);
		this.evidenceBridge = new DecisionInference(this.network, new LikelihoodSamplingInferenceFactory());

		// `rebuildStructure` throws for a cyclic network, so construction fails before any query
		// can run.
		rebuildStructure();
		resetSampler();
	}

	@Override
	public final Network getNetwork() {
		return this.network;
	}

	@Override
	public final Evidence getEvidence() {
		return this.evidence;
	}

	@Override
	public final void setEvidence(Evidence value) {
		// Evidence may not be null, unlike base evidence.
		if (value == null) {
			throw new NullPointerException();
		}
		this.evidence = value;
	}

	@Override
	public final Evidence getBaseEvidence() {
		return this.baseEvidence;
	}

	@Override
	public final void setBaseEvidence(Evidence value) {
		this.baseEvidence = value;
	}

	/**
	 * Checks the network is acyclic before building the sampler and buffer, and clears `nodeInfos`
	 * so it is rebuilt for the new structure.
	 */
	private void rebuildStructure() {
		if (!this.network.isDag()) {
			throw new InvalidNetworkException("Network is not a directed acyclic graph (DAG).");
		}

		this.sampler = new ForwardSampler(this.network);
		this.sampleState = new VariableBuffer(this.network.getVariables().size());
		this.nodeInfos = null;
		this.structureStale = false;
	}

	private void resetSampler() {
		this.sampler = new ForwardSampler(this.network);
		this.samplerStale = false;
	}

	final void markStructureStale() {
		this.structureStale = true;
	}

	final void markSamplerStale() {
		this.samplerStale = true;
	}

	@Override
	public final QueryDistributionCollection getQueryDistributions() {
		return this.queryDistributions;
	}

	@Override
	public final void setQueryDistributions(QueryDistributionCollection value) {
		if (value == null) {
			throw new NullPointerException();
		}
		this.queryDistributions = value;
	}

	@Override
	public final QueryLifecycle getQueryLifecycle() {
		return queryLifecycle;
	}

	@Override
	public final void setQueryLifecycle(QueryLifecycle value) {
		queryLifecycle = value;
	}

	@Override
	public final QueryFunctionCollection getQueryFunctions() {
		return this.queryFunctions;
	}

	@Override
	public final void setQueryFunctions(QueryFunctionCollection value) {
		if (value == null) {
			throw new NullPointerException();
		}
		this.queryFunctions = value;
	}

	@Override
	public final void query(QueryOptions queryOptions, QueryOutput queryOutput) throws InconsistentEvidenceException {

		if (queryOptions == null) {
			throw new NullPointerException("queryOptions");
		}
		if (queryOutput == null) {
			throw new NullPointerException("queryOutput");
		}

		// Begin is sent outside the `try`, so an exception from it skips the matching end event;
		// otherwise end always follows, even after an early return.
		if (this.queryLifecycle != null) {
			this.queryLifecycle.begin(new LikelihoodSamplingQueryLifecycleBegin(this, queryOptions));
		}

		try {
			this.evidenceChecker.validateCausalQuery(
					this.evidence,
					getClass().getName(),
					queryOptions.getCausalEffectKind(),
					false);

			// When the noisy-distribution handler answers the query, sampling is skipped, but the
			// `finally` block still runs.
			if (this.factoryRunner.queryNoisyDistributions(this, queryOptions, queryOutput)) {
				return;
			}

			// The holder lets the bridge read and replace the cached topology map.
			Holder h = new Holder(this.nodeInfos);

			boolean req = evidenceBridge.query(
					this,
					evidence,
					getBaseEvidence(),
					queryOptions,
					queryOutput,
					true,
					h);

			this.nodeInfos = (Map<Node, TopologicalSortNodeInfo>)h.value;

			// True means the decision bridge has already answered the query.
			if (req) {
				return;
			}

			Network.validateTrialSession();

			// Conflict requests and any propagation other than SUM are rejected before sampling
			// starts.
			if (queryOptions.getConflict()) {
				throw new UnsupportedOperationException("This algorithm does not currently support conflict calculations.");
			}
			 if (queryOptions.getPropagation() != PropagationMethod.SUM) {
				throw new UnsupportedOperationException("This algorithm does not currently support max propagation (Most probable explanation).");
			}

			CallStackScope.checkCancellation(queryOptions);

			// A stale sampler is rebuilt first; a stale structure rebuilds the sampler again along
			// with the buffer.
			if (this.samplerStale) {
				resetSampler();
			}

			if (this.structureStale) {
				rebuildStructure();
			}

			queryOutput.reset();

			// Copies the evidence variables into the shared buffer; the conflict calculation reads
			// them later.
			evidence.getVariables(sampleState.values);

			sampleState.size = evidence.size();

			Integer timeTerminal = CallStackScope.maxEvidenceTime(evidence, sampleState.values, sampleState.size, queryOptions.getTerminalTime());

			Integer seed = null;

			LikelihoodSamplingQueryOptions options = queryOptions instanceof LikelihoodSamplingQueryOptions ? (LikelihoodSamplingQueryOptions)queryOptions : null;
			LikelihoodSamplingQueryOutput output = queryOutput instanceof LikelihoodSamplingQueryOutput ? (LikelihoodSamplingQueryOutput)queryOutput : null;

			if (options != null) {
				seed = options.getSeed();
			}

			// Without a fixed seed, a fresh generator picks one, and a sampling output records it
			// so the run can be repeated.
			if (seed == null) {
				seed = new RandomDefault().nextInt(0, Integer.MAX_VALUE);
			}

			if (output != null) {
				output.setSeed(seed);
			}

			RandomDefault random = new RandomDefault(seed.intValue());

			// Default count, used when the options are not sampling options or give no count.
			int sampleCount = 10000;

			if (options != null && options.getSampleCount() != null) {
				sampleCount = options.getSampleCount();
			}

			// Zero or negative counts are rejected, which also keeps the later division by
			// `Math.log(sampleCount)` defined.
			if (sampleCount <= 0) {
				throw new IllegalArgumentException("Sample count must be positive");
			}

			Integer timeInitial = null;

			List<Distribution> distributions = new ArrayList<Distribution>();
			List<DistributionSampler> samplers = new ArrayList<DistributionSampler>();
			// Maps each original distribution to the reduced copy that was sampled, so results can
			// be written back after sampling.
			Map<Distribution, Distribution> adjustedDistributions = new HashMap<Distribution, Distribution>();

			boolean isRetracted = false;
			boolean isQcAvailable = false;

			for (int i = 0; i < this.queryDistributions.size(); i++) {
				QueryDistribution qd = this.queryDistributions.get(i);
				if (!qd.getIsEnabled()) {
					// --- not calculated
					continue;
				}

				// Cleared so that a value set during this query (for example through the retracted
				// path) can be told apart from one the loop below must fill.
				qd.setLogLikelihood(null);

				CallStackScope.validateQueryDistribution(qd.getDistribution(), evidence, queryOptions, false);

				// --- check we do not need to retract evidence for this distributions
				if (CallStackScope.shouldRetractEvidence(qd.getDistribution(), queryOptions, evidence)) {

					if (this.subInference == null) {
						subInference = new LikelihoodSamplingInference(network);
						subQueryOptions = new LikelihoodSamplingQueryOptions();
						subQueryOutput = new LikelihoodSamplingQueryOutput();
					}

					// Carries the retracted flag into the call and back out, so later
					// distributions see what earlier ones did.
					BoolHolder retracted = new BoolHolder();
					retracted.value = isRetracted;

					CallStackScope.queryWithRetractedEvidence(
							qd,
							queryOptions,
							subInference,
							subQueryOptions,
							subQueryOutput,
							evidence,
							subInference.getEvidence(),
							retracted);

					isRetracted = retracted.value;

				} else {

					// At least one distribution asks for its own log-likelihood, so the weight
					// total must be computed.
					if (qd.getQueryLogLikelihood()) {
						isQcAvailable = true;
					}

					// --- no need to process this distribution further?

					if (!DistributionHelper.isTable(qd.getDistribution()) && !DistributionHelper.hasTable(qd.getDistribution(), evidence, network, queryOptions.getPropagation())) {

						// Filled by tryReduce with the filtered distribution and whether
						// evidence was applied in place.
						Pair<Distribution, Boolean> partial = new Pair<Distribution, Boolean>(null, Boolean.FALSE);

						// --- absorb evidence
						boolean absorbed = DistributionHelper.tryReduce(qd.getDistribution(), evidence, scratchPoolD, scratchPoolB, scratchPoolC, partial);

						Distribution filtered = partial.first;
						boolean applied = partial.second;

						// Three outcomes: evidence applied in place needs no sampler; a reduced
						// copy is sampled and remembered; otherwise the original is sampled.
						if (absorbed) {

							if (applied) {
								DistributionHelper.applyEvidence(qd.getDistribution(), evidence);
								continue;
							} else {
								adjustedDistributions.put(qd.getDistribution(), filtered);
								distributions.add(filtered);
							}
						} else {
							distributions.add(qd.getDistribution());
						}

						// The distribution just added, whichever branch added it.
						Distribution distribution = distributions.get(distributions.size() - 1);

						timeInitial = CallStackScope.maxTime(timeInitial, CallStackScope.maxDistributionTime(distribution, queryOptions.getTerminalTime()));

						samplers.add(new DistributionSampler(distribution));
					}
				}
			}

			// The end time is the latest of the evidence, distribution and requested terminal
			// times; null only when all of them are null.
			Integer timeZero = CallStackScope.maxTime(timeTerminal, timeInitial);
			Integer timeFinish = CallStackScope.maxTime(timeZero ,queryOptions.getTerminalTime());

			// The sequence length is one past the latest relevant time, e.g. latest time 5 gives 6; null
			// leaves it unset.
			this.timeState.setSequenceLength(timeFinish != null ? timeFinish + 1 : null);

			this.sampler.setFixedData(evidence);

			int distributionCount = distributions.size();

			int cachedCount = 0;
			Double total = null;
			// Weights are summed only when some log-likelihood is needed; conflict is already
			// rejected above.
			boolean calculateTotal = queryOptions.getLogLikelihood() ||
					queryOptions.getConflict() ||
					isQcAvailable;

			for (int i = 0; i < sampleCount; i++) {

				CallStackScope.checkCancellation(queryOptions);

				try {

					// A sample that contradicts the evidence raises an exception and is skipped
					// without being counted.
					this.sampler.sample(sampleEvidence, random, this.timeState);

				} catch (InconsistentEvidenceException e) {
					// --- sample was not generated
					continue;
				}

				cachedCount++;

				// Log-sum-exp keeps the sum in log space, e.g. two weights of -1 give -1 + ln 2 ≈
				// -0.307.
				if (calculateTotal) {
					if (total != null) {
						total = CallStackScope.logSumExp(total, sampleEvidence.getLogWeight());
					} else {
						total = sampleEvidence.getLogWeight();
					}
				}

				for (int j = 0; j < distributions.size(); j++) {
					samplers.get(j).accumulate(sampleEvidence);
				}
			}

			// If every sample was rejected, nothing can be estimated.
			if (cachedCount == 0) {
				throw new InconsistentEvidenceException();
			}

			Double logLikelihood = 0.0;

			if (calculateTotal) {
				// With no evidence the likelihood is 1, so its log is 0.
				if (this.evidence.size() == 0) {
					logLikelihood = 0.0;
				} else {
					// Averages over all requested samples, so rejected ones count as zero weight;
					// e.g. 4 samples each ln 0.5 give ln 2 - ln 4 = ln 0.5.
					logLikelihood = total - Math.log(sampleCount);
				}
			}

			if (queryOptions.getLogLikelihood()) {
				queryOutput.setLogLikelihood(logLikelihood);
			}

			QueryOutputHandler.prepare(queryOptions, queryOutput);

			if (queryOptions.getConflict()) {
				queryOutput.setConflict(
						this.conflictCalculator.compute(
								logLikelihood,
								this.evidence,
								sampleState.values,
								sampleState.size,
								queryOptions));
			}

			// Distributions still without a value after sampling (not filled by the retracted
			// path) get the overall estimate.
			if (isQcAvailable) {
				// --- set the log-likelihood
				for (int i = 0; i < this.queryDistributions.size(); i++) {
					QueryDistribution qd = this.queryDistributions.get(i);
					if (!qd.getIsEnabled() || !qd.getQueryLogLikelihood()) {
						continue;
					}
					if (qd.getLogLikelihood() == null) {
						qd.setLogLikelihood(logLikelihood);
					}
				}
			}

			for (int i = 0; i < distributionCount; i++) {
				DistributionSampler sampler = samplers.get(i);
				sampler.setFinished(true);
			}

			// Copies each reduced copy's result back to the distribution the caller holds.
			for (Map.Entry<Distribution, Distribution> entry : adjustedDistributions.entrySet()) {
				DistributionHelper.applyResult(entry.getKey(), entry.getValue(), evidence);
			}

			CallStackScope.adjustZeroProbabilityGaussians(queryDistributions);

			Holder h2 = new Holder( this.nodeInfos);
			QueryBookkeeper.execute(
					this,
					queryOptions,
					queryOutput,
					h2);
			this.nodeInfos = (Map<Node, TopologicalSortNodeInfo>)h2.value;

			// Created on first use; it stores this query's results with the base evidence.
			if (this.queryCache == null) {
				this.queryCache = new QueryCache(this.network, new LikelihoodSamplingInferenceFactory());
			}

			this.queryCache.store(queryDistributions, queryOptions, baseEvidence);
		} finally {

			// Runs on success, on early return and on exception, so no scratch data carries into
			// the next query.
			scratchPoolA.clear();
			scratchPoolB.clear();
			scratchPoolC.clear();
			scratchPoolD.clear();

			if (this.queryLifecycle != null) {
				this.queryLifecycle.end(new LikelihoodSamplingQueryLifecycleEnd(this, queryOptions, queryOutput));
			}
		}
	}
}
