/*
 * Draws one full sample of a network's variables into an Evidence object by forward sampling, and
 * accumulates a log weight from any fixed evidence it has to clamp. The constructor sorts the
 * nodes topologically and splits them by temporal type. sample visits the initial nodes, the
 * contemporal nodes, each temporal time step and then the terminal nodes, passing each group to
 * sampleNodes. sampleNodes merges the tables of noisy-or/max nodes, and for other nodes samples
 * the discrete variables first and then a conditional Gaussian row. Data given to setFixedData is
 * clamped, and a SamplingTrace records values and weights on one pass and replays them on later
 * passes. A registered monitor makes the instance unusable once the network changes.
 */
package com.selreto.inference;

import com.selreto.CLGaussian;
import com.selreto.CausalObservability;
import com.selreto.CollectionAction;
import com.selreto.Distribution;
import com.selreto.HeadTail;
import com.selreto.Link;
import com.selreto.Network;
import com.selreto.NetworkMonitor;
import com.selreto.Node;
import com.selreto.NodeDistributionKey;
import com.selreto.NodeDistributionKind;
import com.selreto.NoisyOrder;
import com.selreto.NoisyType;
import com.selreto.RandomNumberGenerator;
import com.selreto.State;
import com.selreto.Table;
import com.selreto.TableAccessor;
import com.selreto.TemporalType;
import com.selreto.TopologicalSort;
import com.selreto.Variable;
import com.selreto.VariableContext;
import com.selreto.VariableContextCollection;
import com.selreto.VariableKind;
import com.selreto.VariableValueType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Provides a full random sample via forward sampling.
 */
final class ForwardSampler
{
	private Network network;
	/**
	 * Private copy of the fixed data from setFixedData, or null when there is none; sampleNodes
	 * receives it as its trace argument.
	 */
	private Evidence evidence;
	/**
	 * Created by setFixedData, so before that call nothing is recorded or replayed.
	 */
	private SamplingTrace trace;
	/**
	 * Left null by the constructor, so applyEvidence neither looks up nor caches instantiated
	 * tables.
	 */
	private TableStateLookup tableLookup;
	
	/**
	 * Each of these four arrays keeps the topological order of the nodes it holds, so every parent
	 * is sampled before its child within a group.
	 */
	private Node[] contemporalNodes;
	private Node[] temporalNodes;
	private Node[] initialNodes;
	private Node[] terminalNodes;

	private ModificationMonitor monitor = new ModificationMonitor();
	
	/**
	 * Sets one flag on any change to nodes, variables, links, states, distributions, noisy
	 * settings or causal observability. The flag is never cleared, so after any such change every
	 * call to sample throws.
	 */
	static final class ModificationMonitor implements NetworkMonitor
	{
		private ModificationMonitor()
		{
			super();
		}

		private boolean modified = false;

		public final boolean isModified()
		{
			return modified;
		}

		@Override
		public final void nodeCollectionChange(int nodeIndex, Node addedNode, Node removedNode,
				CollectionAction action, boolean invalidateSinglyConnected) {
			modified = true;
		}

		@Override
		public final void variableCollectionChange(int variableIndex,
				Variable addedVariable, Variable removedVariable, CollectionAction action,
				boolean invalidateSinglyConnected) {
			modified = true;
		}

		@Override
		public final void linkCollectionChange(int linkIndex, Link addedLink,
				Link removedLink, CollectionAction action, boolean SinglyConnectedInvalidate)
		{
			modified = true;
		}

		@Override
		public final void statesCollectionChange(Variable variable,
				int stateIndex, State addedState, State removedState, CollectionAction action,
				boolean singlyConnectedInvalidate)
		{
			modified = true;
		}

		@Override
		public final void distributionChanged(Node node,
				NodeDistributionKey nodeDistributionKey,
				NodeDistributionKind distributionType, Distribution newDistribution,
				Distribution oldDistribution)
		{
			modified = true;
		}

		@Override
		public final void noisyNodeTypeChanged(Node node, NoisyType newType, NoisyType oldType)
		{
			modified = true;
		}

		@Override
		public final void noisyOrderChanged(Link link, NoisyOrder newType, NoisyOrder oldType) {
			modified = true;
		}

		@Override
		public final void causalObservabilityChanged(Node node, CausalObservability newObservability,
				CausalObservability oldObservability) {
			modified = true;
		}

	}
	
	/**
	 * Cholesky factors keyed by node, time step and row index; setFixedData replaces the cache
	 * with an empty one.
	 */
	private GaussianRowCache rowCache;
	
	/**
	 * For each multi-row CLGaussian, maps a row index to the single-row CLGaussian that
	 * conditionGaussianRow built for it.
	 */
	private Map<CLGaussian,Map<Integer,CLGaussian>> gaussianCache = new HashMap<CLGaussian,Map<Integer,CLGaussian>>();
			
	public ForwardSampler(Network network)
	{
		this(network,null);
	}
	
	private ForwardSampler(Network network, Evidence inferenceEvidence)
	{
		super();
		// A null network fails here, before the monitor is registered or any cache is built.
		if (network==null) throw new NullPointerException("network");
		
		this.network = network;
		// Registered before the nodes are sorted, so a change made from this point on marks the
		// sampler as stale.
		this.network.addMonitor(this.monitor);
		
		this.rowCache = new GaussianRowCache(this.network.getNodes().size());
		this.tableLookup = null;

		// Sorting once here fixes the sampling order for the life of the instance; the monitor
		// guarantees that the order still matches the network.
		Node[] nodes = TopologicalSort.sort(network);
		
		List<Node> contemporal = new ArrayList<Node>();
		List<Node> temporal = new ArrayList<Node>();
		List<Node> initial = new ArrayList<Node>();
		List<Node> terminal = new ArrayList<Node>();
				
		// Nodes keep their sorted order within each list; a temporal type outside the four cases
		// is not added to any list.
		for (Node node : nodes)
		{
			switch(node.getTemporalType())
			{
				case CONTEMPORAL:
					contemporal.add(node);
					break;
				case INITIAL:
					initial.add(node);
					break;
				case TERMINAL:
					terminal.add(node);
					break;
				case TEMPORAL:
					temporal.add(node);
					break;
			}
		}
		
		contemporalNodes = contemporal.toArray(new Node[contemporal.size()]);
		temporalNodes = temporal.toArray(new Node[temporal.size()]);
		terminalNodes = terminal.toArray(new Node[terminal.size()]);
		initialNodes = initial.toArray(new Node[initial.size()]);
	}

	/**
	 * Caches one accessor per distribution table so that sampleTableRow can map joint parent
	 * states to a row without rebuilding it.
	 */
	private Map<Table,TableAccessor> tableAccessors = new HashMap<Table,TableAccessor>();

	/**
	 * Fills sampledEvidence with one sample and sets its log weight, which is the sum of the log
	 * probabilities of the clamped fixed evidence. Afterwards it blanks values at random to
	 * simulate missing data.
	 */
	public final void sample(Evidence sampledEvidence, RandomNumberGenerator rng, SampleOptions options) throws InconsistentEvidenceException
	{
		if (this.monitor.isModified()) throw new IllegalStateException("Network has been modified.  This instance can no longer be used.");
		if (sampledEvidence==null) throw new NullPointerException("sampleData");
		if (options==null) throw new NullPointerException("options");
		
		// Without a sequence length, temporal and terminal nodes would have no time steps to be
		// sampled at.
		if ((temporalNodes.length > 0 || terminalNodes.length > 0) && options.getSequenceLength() == null) 
			throw new IllegalArgumentException("Sequence length must be specified for networks with temporal or terminal nodes.");
		
		// Clearing must reset the weight to exactly 1, because the log weight is stored only after
		// every group has been sampled.
		sampledEvidence.clear();
		if (sampledEvidence.getWeight()!=1.0) throw new IllegalStateException("Weight was not reset to 1");
		
		double logWeight = 0.0;
		
		// first time step of the temporal nodes still to be sampled
		int i = 0;
		
		// On a recorded trace, the stored values and weights are written back first, and the
		// temporal loop resumes at the trace's next time, so those steps are not sampled again.
		if (this.trace!=null && this.trace.isRecorded()==true)
		{
			// replay the recorded values
			logWeight += this.trace.replay(sampledEvidence);
			
			Integer nextTime;
			if ((nextTime = this.trace.getNextTime())!=null)
			{
				i = this.trace.getNextTime();
			}
		}
		
		// Initial and contemporal nodes are sampled once, at time step 0.
		if (initialNodes.length > 0)
		{
			logWeight += sampleNodes(sampledEvidence, this.evidence, this.trace, tableLookup, this.gaussianCache, this.tableAccessors, initialNodes, 0, this.rowCache, rng);
		}

		if (contemporalNodes.length > 0)
		{
			logWeight += sampleNodes(sampledEvidence, this.evidence, this.trace, tableLookup, this.gaussianCache, this.tableAccessors, contemporalNodes, 0, this.rowCache, rng);
		}
		
		int sequenceLength = 0;
		if (options.getSequenceLength()!=null) sequenceLength = options.getSequenceLength();
				
		// Runs the temporal nodes for each step from i up to sequenceLength - 1; a sequence length
		// of 0 skips them.
		for (; i < sequenceLength; i++)
		{
			logWeight += sampleNodes(sampledEvidence, this.evidence, this.trace, tableLookup, this.gaussianCache, this.tableAccessors, temporalNodes, i, this.rowCache, rng);
		}
		
		if (this.terminalNodes.length > 0)
		{
			if (sequenceLength <= 0) throw new IllegalArgumentException("Sampling of terminal nodes requires a sequence length of at least one.");
			// Terminal nodes are sampled at the last step, so a sequence length of 5 samples them
			// at time 4.
			logWeight += sampleNodes(sampledEvidence, this.evidence, this.trace, tableLookup, this.gaussianCache, this.tableAccessors, terminalNodes, sequenceLength-1, this.rowCache, rng);
		}

		sampledEvidence.setLogWeight(logWeight);
		
		// With a minimum set, the rate is drawn uniformly between the minimum and the maximum; for
		// example, a minimum of 0.1, a maximum of 0.3 and a draw of 0.5 give 0.1 + 0.2 × 0.5 =
		// 0.2.
		double missingDataProbability = options.getMaxMissingDataProbability();
		if (options.getMinMissingDataProbability()!=null)
		{
			if (options.getMinMissingDataProbability() > options.getMaxMissingDataProbability()) throw new IllegalArgumentException("The minimum missing data probability cannot be greater than the maximum");
			double scale = options.getMaxMissingDataProbability() - options.getMinMissingDataProbability();
			missingDataProbability = options.getMinMissingDataProbability() + scale * rng.nextDouble();
		}
		
		if (missingDataProbability > 0.0)
		{
			// Function variables and excluded variables are never blanked. Each remaining value is
			// removed when a uniform draw falls below the rate.
			for(int j=0;j<this.network.getVariables().size();j++)
			{
				Variable variable = this.network.getVariables().get(j);
				if (options.getExcludedVariables().contains(variable)) continue;
				if (variable.getKind()==VariableKind.FUNCTION) continue;
				
				if (variable.getNode().getTemporalType() == TemporalType.TEMPORAL)
				{
					// Temporal variables get an independent draw at each time step, so with a rate
					// of 0.2 and 10 steps about 2 values are expected to be blanked.
					for(int t=0;t<sequenceLength;t++)
					{
						double value = rng.nextDouble();
						if (value < missingDataProbability) sampledEvidence.set(variable, (Double)null, t);
					}
				}
				else
				{
					double value = rng.nextDouble();
					if (value < missingDataProbability) sampledEvidence.set(variable, (Double)null);
				}
			}
		}
	}

	/**
	 * Checks the fixed data, resets the Gaussian factor cache and the trace, and stores a copy of
	 * the data. Passing null removes the fixed data.
	 */
	public final void setFixedData(Evidence fixedData)
	{
		if (fixedData!=null)
		{
			Network modelNetwork = this.network;
			Evidence sampledData = fixedData;
			
			// Fixed data must belong to this sampler's network.
			if (sampledData.getNetwork()!=modelNetwork) throw new IllegalArgumentException("fixed data corresponds to a different network");
			Variable[] variables = new Variable[sampledData.size()];
			sampledData.getVariables(variables);
			for(int i=0;i<variables.length;i++)
			{
				Variable variable = variables[i];

				EvidenceTypes evidenceType = sampledData.getEvidenceTypes(variable);
				// Any DO intervention is rejected, both on the variable and, for temporal
				// evidence, at each time from 0 to the maximum time.
				if (evidenceType.getInterventionType()==InterventionType.DO) throw new UnsupportedOperationException("Data sampling not currently supported with interventions.");
				
				switch(evidenceType.getEvidenceType())
				{
					case NONE:
					case HARD:
					case SOFT:
						break;						
					case TEMPORAL:
					{
						Integer maxTime = sampledData.getMaxTime(variable);
						for(int t=0;t<=maxTime;t++)
						{
							evidenceType = sampledData.getEvidenceTypes(variable, t);
							if (evidenceType.getInterventionType()==InterventionType.DO) 
								throw new UnsupportedOperationException("Data sampling not currently supported with interventions.");
						}
						break;
					}
					default:
						throw new IllegalStateException();
				}
			}
		}

		// A fresh trace means the next call to sample records again rather than replaying values
		// from the previous fixed data.
		this.rowCache = new GaussianRowCache(this.network.getNodes().size());
		trace = new SamplingTrace(network);
		
		if (fixedData==null)
		{
			this.evidence = null;
		}
		else
		{
			// The existing evidence object is reused, so a new object is allocated only on the
			// first call.
			if (this.evidence==null) this.evidence = new DefaultEvidence(fixedData);
			else this.evidence.copy(fixedData);
		}
	}

	/**
	 * Fixes the hard-evidence values of the given contexts in cpd, working from the last context
	 * to the first. A context is skipped when trace already holds its value; with a null trace no
	 * context is skipped. Head instantiations add their tail weight, which is recorded when the
	 * trace is not yet recorded. The holder keeps its incoming value only if the single-row check
	 * throws; otherwise the sum overwrites it.
	 */
	private static CLGaussian instantiateGaussian(CLGaussian cpd, Evidence evidence, Evidence trace, SamplingTrace samplingTrace, int timeStep, VariableContextCollection contexts, Holder<Double> logWeight)
	{
		double weight = logWeight.value;
		
		try
		{
			if (cpd.getTable().size()!=1) throw new IllegalStateException();
			CLGaussian result = cpd;
			
			weight = 0.0;
			
			for(int i=contexts.size()-1;i>=0;i--)
			{
				VariableContext context = contexts.get(i);
				Variable variable = context.getVariable();
				
				// Context times are relative. A context at time 1 on step 3 reads the evidence at
				// time 4, while origin keeps 1 for the instantiation.
				Integer time = context.getTime();
				Integer origin = time;
				if (time!=null)
				{
					time += timeStep;
				}
				
				EvidenceTypes evidenceType = evidence.getEvidenceTypes(variable, time);
				if (evidenceType.getInterventionType()==InterventionType.DO) throw new UnsupportedOperationException("Data sampling not currently supported with interventions.");
				if (isHardEvidence(evidenceType.getEvidenceType()))
				{
					if (trace==null || trace.get(variable, time)==null)
					{
						double stateValue = evidence.get(variable, time);
						
						CLGaussian tail;
						// For a head variable only the second weight from the instantiation, the
						// tail weight, is added and recorded; the head weight is not used.
						if (context.getHeadTail()==HeadTail.HEAD)
						{
							Pair<Double,Double> headResult = new Pair<Double,Double>(0.0,0.0);
							tail = CallStackScope.instantiateHeadValue(result, variable, origin, stateValue, headResult);
							double headWeight = headResult.first;
							double tailWeight = headResult.second;
							result = tail;
							weight += tailWeight;
							
							if (samplingTrace!=null)
							{
								if (samplingTrace.isRecorded()==false)
								{
									samplingTrace.recordValue(variable, time, stateValue);
									samplingTrace.recordLogWeight(tailWeight);
								}
							}
						}
						else
						{
							tail = result.instantiate(variable, stateValue, origin);
							result = tail;
						}
						
						// Writing the value into trace marks it as applied, so later contexts or
						// calls do not instantiate it again.
						if (trace!=null)
						{
							trace.set(variable, stateValue, time);
						}
					}
				}
			}
			
			return result;
		}
		finally
		{
			logWeight.value = weight;
		}
		
	}

	/**
	 * Only NONE and HARD evidence are accepted. SOFT evidence, and TEMPORAL evidence at this
	 * per-time level, throw instead of returning.
	 */
	private static boolean isHardEvidence(EvidenceType evidenceType)
	{
		boolean rc;
		
		switch(evidenceType)
		{
			case NONE:
				rc = false;
				break;
			case HARD:
				rc = true;
				break;
			case SOFT:
				throw new UnsupportedOperationException("Data sampling does not currently support soft/virtual evidence.");
			case TEMPORAL:
				throw new IllegalStateException("Temporal evidence type unexpected.");
			default:
				throw new UnsupportedOperationException("Evidence type not recognized.");
		}
		
		return rc;
	}

	/**
	 * Samples each node of the group at the given time step into sampleData and returns the summed
	 * log weight of the fixed evidence that had to be clamped. Noisy nodes are sampled from one
	 * merged table. Other nodes are sampled as a discrete row, then, for a CLGaussian, as
	 * continuous head values.
	 */
	private static double sampleNodes(Evidence sampleData, Evidence trace, SamplingTrace samplingTrace, TableStateLookup tableStateLookup,
			Map<CLGaussian,Map<Integer,CLGaussian>> gaussianCache, Map<Table,TableAccessor> tableAccessors,					
			Node[] sampleNodes, int timeStep, GaussianRowCache rowCache, RandomNumberGenerator random) throws InconsistentEvidenceException
	{
		double logWeight = 0.0;
	
		for(int j=0;j<sampleNodes.length;j++)
		{
			Node node = sampleNodes[j];
			
			// Function nodes are skipped and never sampled.
			if (CallStackScope.isFunctionNode(node, true)) continue;
			
			if (node.getDistributionOptions().getNoisyType()!=NoisyType.NONE)
			{
				double rc = 0.0;
				
				NoisyType noisyType = node.getDistributionOptions().getNoisyType();
				// Any noisy type other than NOISY_OR_MAX is rejected.
				if (noisyType!=NoisyType.NOISY_OR_MAX)
				{
					throw new UnsupportedOperationException();
				}
				else
				{
					Table noisy = null;
					double[] values = null;
					
					// Each distribution table is first reduced by the values already sampled, then
					// merged into the running table noisy.
					for(Map.Entry<NodeDistributionKey,Distribution> entry : node.getDistributions().entrySet())
					{
						NodeDistributionKey key = entry.getKey();
						Distribution distribution = entry.getValue();
						if (distribution==null) throw new IllegalStateException(String.format("Null distribution detected for node [%s]", node.getName()));
						
						Table t = distribution.getTable();
						
						Holder<Double> l = new Holder<Double>(0.0);
						Table result = applyEvidence(t, sampleData, null, timeStep, samplingTrace, tableStateLookup, false, l);
						rc += l.value;
						
						if (noisy==null)
						{
							noisy = result;
						}
						else
						{
							// The buffer is allocated once, sized to the first table, and zeroed
							// before each later merge.
							if (values==null)
								values = new double[noisy.size()];
							else
							{
								for(int k=0;k<values.length;k++)
								{
									values[k] = 0.0;
								}
							}

							// combine the tables, taking the maximum of each pair of states
							final int n = values.length;
							// Adds the product of each pair of states to the larger index. For
							// example, [0.7, 0.3] merged with [0.6, 0.4] gives [0.42, 0.58]. Both
							// tables must be as long as values.
							for(int x=0;x<n;x++)
							{
								double v1 = noisy.get(x);
								for(int y=0;y<n;y++)
								{
									double v2 = result.get(y);
									int key2 = noisyType == NoisyType.NOISY_OR_MAX ? Math.max(x, y) : Math.min(x, y);								
									values[key2] += v1 * v2;
								}
							}

							// A read-only table is copied before it is overwritten.
							if (noisy.isReadOnly()) noisy = noisy.copy().getTable();
							
							noisy.copyFrom(values);
						}
					}

					Table trimmed;
					// Fixed evidence is applied only to the merged table, and the resulting log
					// weight becomes this node's contribution.
					if (trace==null || trace.size()==0 || noisy.size()==0) trimmed = noisy;
					else
					{
						Holder<Double> l = new Holder<Double>(0.0);
						trimmed = applyEvidence(noisy, trace, sampleData, timeStep, samplingTrace, null, true, l);
						rc = l.value;
					}
					
					// A single-cell table leaves nothing to sample, and a zero cell means the
					// evidence cannot occur.
					if (trimmed.size()==1)
					{
						if (trimmed.get(0)==0.0) throw new InconsistentEvidenceException();
					}
					else
					{
						// Only tables without an owner, such as those made by instantiation, are
						// normalised here; a normalisation that fails means inconsistent evidence.
						if (trace!=null && trace.size()>0 && trimmed.getOwner()==null)
						{
							if (!trimmed.normalize()) throw new InconsistentEvidenceException();
						}
						
						int index = CallStackScope.sampleIndex(trimmed, random);
						
						setStates(trimmed, sampleData, samplingTrace, timeStep, index);
					}

					
					logWeight += rc;
				}
			}
			else
			{
				// Uses the distribution that applies to this time step, and fails when the node
				// has none.
				Distribution distribution = node.getDistributions().findForTime(timeStep);
				if (distribution==null) throw new IllegalStateException(String.format("One or more distributions are not specified for node [%s]", node.getName()));
				
				CLGaussian cpd = distribution instanceof CLGaussian ? (CLGaussian)distribution : null;
				
				double weight;
				
				Integer rowIndex;
				{
					Pair<Integer,Double> discreteResult = new Pair<Integer,Double>(null,0.0);
					// Samples the discrete variables and, for a CLGaussian, reports the row that
					// the sampled discrete states select.
					sampleTableRow(distribution.getTable(), sampleData, trace, samplingTrace, tableStateLookup, tableAccessors, timeStep, random, cpd!=null, discreteResult);
					rowIndex = discreteResult.first;
					weight = discreteResult.second;
					logWeight += weight;
				}

				if (cpd!=null)
				{
					// A multi-row CPD is reduced to the selected row, which becomes row 0 of a
					// cached single-row CLGaussian.
					if (cpd.getTable().size()!=1)
					{
						cpd = conditionGaussianRow(rowIndex.intValue(), cpd, gaussianCache);
					}

					Holder<Double> lt = new Holder<Double>(0.0);
					// Instantiates the continuous tail with the parent values already sampled.
					// This must happen before setZeroVarianceStates, which throws while any tail
					// variable remains.
					cpd = instantiateGaussian(cpd, sampleData, null, samplingTrace, timeStep, cpd.getSortedContinuousTail(), lt);
					double tailWeight = lt.value;

					if (samplingTrace!=null)
					{
						// When replaying, head values that are already present are instantiated so
						// that they are not sampled again.
						if (samplingTrace.isRecorded()==true)
						{
							Holder<Double> lh = new Holder<Double>(0.0);
							cpd = instantiateGaussian(cpd, sampleData, null, samplingTrace, timeStep, cpd.getSortedContinuousHead(), lh);
						}
					}
							
					
					// Head values fixed by the evidence are clamped, and the tail weight they
					// produce is added to the log weight.
					if (trace!=null && trace.size()>0)
					{
						Holder<Double> l = new Holder<Double>(weight);
						cpd = instantiateGaussian(cpd, trace, sampleData, samplingTrace, timeStep, cpd.getSortedContinuousHead(), l);
						logWeight += l.value;
					}
					
					if (cpd.getSortedContinuousHead().size()>0)
					{
						if (samplingTrace!=null)
						{
							if (samplingTrace.isRecorded()==false)
							{
								samplingTrace.recordTime(timeStep);
							}
						}
						
						// variables with zero variance are set to their mean directly
						int headTail = 0;
						// Heads with zero variance are set to their mean and then instantiated
						// out, so the Cholesky step sees only heads that still vary. headTail is
						// passed as the row index, which is 0 after conditioning.
						int zeroVarianceRC = setZeroVarianceStates(cpd, headTail, sampleData, timeStep);
						if (zeroVarianceRC>0)
						{
							Holder<Double> l2 = new Holder<Double>(tailWeight);
							cpd = instantiateGaussian(cpd, sampleData, null, samplingTrace, timeStep, cpd.getSortedContinuousHead(), l2);
						}
							
						Holder<double[][]> lc = new Holder<double[][]>(null);
						// Factors are reused by node, time step and original row index, so the
						// decomposition runs once for each key.
						boolean sampleBeliefsCacheRC = rowCache.tryGet(node, timeStep, rowIndex.intValue(), lc);
						double[][] c = lc.value;
						if (sampleBeliefsCacheRC==false)
						{
							Holder<Boolean> spd = new Holder<Boolean>(false);
							c = CallStackScope.choleskyDecompose(cpd, headTail, spd);
							if (spd.value==false) throw new IllegalStateException(String.format("Invalid Gaussian distribution row [%s].  The covariance matrix is not Symmetric Positive-Definite (SPD).", rowIndex));
							rowCache.put(node, timeStep, rowIndex.intValue(), c);
						}
						
						boolean sampleRC = CallStackScope.sampleGaussianIntoEvidence(cpd, headTail, c, sampleData, timeStep, random);
						if (sampleRC==false) throw new InconsistentEvidenceException();
					}
				}
			}
		}
		
		return logWeight;
	}

	/**
	 * Builds a single-row CLGaussian over the CPD's continuous variables for one row of its
	 * discrete table, and caches it per CPD and row. It copies the row's means, the lower triangle
	 * of its covariance and the tail weights.
	 */
	private static CLGaussian conditionGaussianRow(int rowIndex, CLGaussian cpd, Map<CLGaussian,Map<Integer,CLGaussian>> gaussianCache)
	{
		CLGaussian result;

		if (cpd.getTable().size()==1)
		{
			if (rowIndex != 0) throw new IllegalStateException();
			result = cpd;
		}
		else
		{
			// A cache hit returns at once; on a miss a map for this CPD is created and filled
			// below.
			Map<Integer,CLGaussian> cpdMap = gaussianCache.get(cpd);
			if (cpdMap!=null)
			{
				result = cpdMap.get(rowIndex);
				if (result!=null)
				{
					return result;
				}
			}
			else
			{
				cpdMap = new HashMap<Integer,CLGaussian>();
				gaussianCache.put(cpd, cpdMap);
			}
			
			List<VariableContext> variables = new ArrayList<VariableContext>();
			for(VariableContext variableContext : cpd.getSortedVariables())
			{
				if (variableContext.getVariable().getValueType()==VariableValueType.CONTINUOUS) variables.add(variableContext);
			}
			
			result = new CLGaussian(variables);
			// The single discrete cell gets probability 1, so the new Gaussian is just the chosen
			// row.
			result.getTable().set(0, 1.0);
			
			final int headSize = cpd.getSortedContinuousHead().size();
			final int tailSize = cpd.getSortedContinuousTail().size();

		    for(int i=0;i<headSize;i++)
            {
                    result.setMean(0, i,  cpd.getMean(rowIndex, i));
                    // Only j ≤ i is copied, which relies on the covariance matrix being symmetric.
                    for(int j=0;j<=i;j++)
                    {
                            result.setCovariance(0, i, j, cpd.getCovariance(rowIndex, i, j));
                    }
                    for(int j=0;j<tailSize;j++)
                    {
                            result.setWeight(0, i, j, cpd.getWeight(rowIndex, i, j));
                    }
            }
			
			cpdMap.put(rowIndex, result);
		}
		return result;
	}

	/**
	 * Writes the mean of each head variable whose variance is exactly zero into trace at the
	 * shifted time, and returns how many it wrote. Callers check the count to decide whether to
	 * instantiate again.
	 */
	private static int setZeroVarianceStates(CLGaussian cpd, int rowIndex, Evidence trace, int timeStep)
	{
		if (cpd.getSortedContinuousTail().size()>0) throw new IllegalStateException("Invalid when tail variables exist");
		
		int zeroVarianceRC = 0;
		for (int i = 0; i < cpd.getSortedContinuousHead().size(); i++)
		{
			double variance = cpd.getVariance(rowIndex, i);
			if (variance == 0.0)
			{
				VariableContext context = cpd.getSortedContinuousHead().get(i);
				Variable variable = context.getVariable();
				
				Integer time = context.getTime();
				Integer origin = time;
				if (time!=null) time+= timeStep;

				trace.set(cpd.getSortedContinuousHead().get(i).getVariable(), cpd.getMean(rowIndex,i), time);
				zeroVarianceRC++;
			}
		}
		return zeroVarianceRC;
	}

	/**
	 * Reduces a distribution table by the values already sampled and then by the fixed evidence,
	 * samples any discrete variables that remain, and optionally looks up the row index. The
	 * finally block writes the pair even when an exception is thrown.
	 */
	private static void sampleTableRow(Table distributionTable, Evidence sampleData, Evidence trace, SamplingTrace samplingTrace,
			TableStateLookup tableStateLookup, Map<Table,TableAccessor> tableAccessors,
			int timeStep, RandomNumberGenerator random, boolean includeRowIndex, Pair<Integer,Double> pair) throws InconsistentEvidenceException
	{
		Integer rowIndex = pair.first;
		double logWeight = pair.second;
		
		try
		{
    		Table weights = distributionTable;
    		
    		rowIndex = null;
    		logWeight = 0.0;
    		
    		// no discrete variables to sample
    		if (weights.getSortedVariables().size()==0)
    		{
    			if (includeRowIndex) rowIndex = 0;
    			return;
    		}
    		
    		Holder<Double> l = new Holder<Double>(0.0);
    		// With recording off, applying the sampled data only removes known parents and adds no
    		// weight. The second call, on fixed evidence, records values and the log probability
    		// mass that is kept.
    		Table result = applyEvidence(weights, sampleData, null, timeStep, null, tableStateLookup, false, l);
    		logWeight += l.value;
    		
    		Holder<Double> l2 = new Holder<Double>(0.0);
    		result = applyEvidence(result, trace, sampleData, timeStep, samplingTrace, null, true, l2);
    		logWeight += l2.value;
    		
    		if (result.getSortedVariables().size() > 0)
    		{
    			if (trace!=null && trace.size()>0 && result.getOwner()==null)
    			{
    				if (!result.normalize()) throw new InconsistentEvidenceException();
    			}
    			
    			int index = CallStackScope.sampleIndex(result, random);
    			setStates(result, sampleData, samplingTrace, timeStep, index);
    		}
    		
    		if (includeRowIndex)
    		{
    			// By this point every discrete variable of the table must have a state, whether
    			// sampled, fixed or replayed; a missing state throws.
    			int[] states = new int[weights.getSortedVariables().size()];
    			for(int i=0;i<states.length;i++)
    			{
    				VariableContext variableContext = weights.getSortedVariables().get(i);
    				Variable variable = variableContext.getVariable();
    				
    				Integer originalTime = variableContext.getTime();
    				Integer time = originalTime;
    				if (time!=null) time+= timeStep;
    
    				Integer state = sampleData.getState(variable, time);
    				if (state==null) throw new IllegalStateException();
    				states[i] = state;
    			}
    			
    			TableAccessor accessor = tableAccessors.get(weights);
    			if (accessor==null)
    			{
    				accessor = new TableAccessor(weights, weights.getSortedVariables());
    				tableAccessors.put(weights, accessor);
    			}
    				
    			rowIndex = accessor.getRow(states);
    		}
		}
		finally
		{
		   pair.first = rowIndex;
		   pair.second = logWeight;
		}
		
	}

	/**
	 * Turns a flat index in the reduced table into one state per variable through a TableAccessor,
	 * and writes each state. One variable takes the index directly.
	 */
	static void setStates(Table result, Evidence trace, SamplingTrace samplingTrace, int timeStep, int index)
	{
		if (result.getSortedVariables().size()==0) return;
		
		if (result.getSortedVariables().size()==1)
		{
			setState(result.getSortedVariables().get(0), trace, samplingTrace, timeStep, index); 
			return;
		}
		
		int[] states = new int[result.getSortedVariables().size()];
		TableAccessor accessor = new TableAccessor(result, result.getSortedVariables());
		accessor.getStates(index, states);
		
		for(int j=0;j<states.length;j++)
		{
			VariableContext variableContext = result.getSortedVariables().get(j);
			setState(variableContext, trace, samplingTrace, timeStep, states[j]);
		}
		
	}

	/**
	 * Stores the state at the variable's relative time plus timeStep, and, while recording, notes
	 * the time step in the trace.
	 */
	private static void setState(VariableContext variableContext, Evidence trace,
			SamplingTrace samplingTrace, int timeStep, int index)
	{
		Variable variable = variableContext.getVariable();
		
		Integer originalTime = variableContext.getTime();
		Integer time = originalTime;
		if (time!=null) time += timeStep;
		
		trace.setState(variable, index, time);

		if (samplingTrace!=null)
		{
			if (samplingTrace.isRecorded()==false)
			{
				samplingTrace.recordTime(timeStep);
			}
		}
	}

	/**
	 * Instantiates the table on every variable that has hard evidence in trace and no value yet in
	 * constraints, and copies those states into constraints. When recordTrace is set, the weight
	 * is the log of the mass kept; for example, a sum of 0.25 out of 1 gives about -1.386.
	 */
	static Table applyEvidence(Table table, Evidence trace, Evidence constraints, int timeStep, SamplingTrace samplingTrace, TableStateLookup tableStateLookup, boolean recordTrace, Holder<Double> logWeight)
	{
		double weight = logWeight.value;
		Table result = table;
		
		try
		{
			weight = 0.0;
			
    		// With no evidence the table is returned unchanged with weight 0.
    		if (trace==null  || trace.size()==0)
    		{
    			return result;
    		}
    
    		boolean initStates = false;
    		Integer[] states = null;
    		
    		int count = table.getSortedVariables().size();
    		for (int i = 0; i < count; i++)
    		{
    			VariableContext variableContext = table.getSortedVariables().get(i);
    
    			Variable variable = variableContext.getVariable();
    
    			Integer originalTime = variableContext.getTime();
    			Integer time = originalTime;
    			if (time!=null) time += timeStep;
    
    			EvidenceTypes evidenceType = trace.getEvidenceTypes(variable, time);
    			if (evidenceType.getInterventionType()==InterventionType.DO) throw new UnsupportedOperationException("Data sampling not currently supported with interventions.");

    			if (isHardEvidence(evidenceType.getEvidenceType()))
    			{
    				// Variables already set in constraints are left free, so their values are
    				// neither counted nor recorded a second time.
    				if (constraints==null || constraints.get(variable,time)==null)
    				{
        				if (!initStates)
                        {
                            initStates = true;
                            states = new Integer[count];
                        }
        				
        				Integer state = trace.getState(variable, time);
            
        				states[i] = state;
            			
            			if (recordTrace)
            			{
            				if (samplingTrace!=null)
            				{
            					if (samplingTrace.isRecorded()==false)
            					{
                   					samplingTrace.recordValue(variable, time, state==null ? null : (double)state);
            					}
            				}
            			}
            			
            			if (constraints!=null)
                        {
    	    				constraints.setState(variable, state, time);
                        }
    				}
    			}
    		}
    		
    		if (initStates)
    		{
    		    Table constrainedTable = null;
    
    		    Integer recordRowIndex = null;
    		    // The lookup is used only when not recording, and a newly instantiated table is
    		    // added to it.
    		    if (recordTrace==false && tableStateLookup!=null)
    		    {
    		        Pair<Table,Integer> pair = new Pair<Table,Integer>(null, 0);
    		        tableStateLookup.findTableForStates(table, states, pair);
    		        
    		        constrainedTable = pair.first;
    		        recordRowIndex = pair.second;
    		    }
    		    
    		    if (constrainedTable==null)
                {
                    constrainedTable = table.instantiate(states);

                    if (recordTrace==false && tableStateLookup!=null)
                    {
                        tableStateLookup.addInstantiation(table, constrainedTable, recordRowIndex);
                    }
                }
    			
    			if (recordTrace)
    			{
    				weight = Math.log(constrainedTable.sum()) - Math.log(table.sum());
    				
    				if (samplingTrace!=null)
    				{
    					if (samplingTrace.isRecorded()==false)
    					{
    						samplingTrace.recordLogWeight(weight);
    					}
    				}
    			}
    			
    			result = constrainedTable;
    		}
		}
		finally
		{
		    logWeight.value = weight;
		}
		
		return result;
	}
}
