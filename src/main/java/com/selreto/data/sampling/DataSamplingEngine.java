/*
 * Draws one random case per call to sample from the network's variables, optionally constrained by
 * fixed data, and stores the log weight of that case. The constructor topologically sorts the
 * nodes and splits them into initial, contemporal, temporal and terminal arrays. sample visits
 * these arrays in that order, and the temporal array once per time slice. For each node,
 * sampleNodes either merges the distributions of a noisy node into one table or samples a table
 * row through sampleTableRow; for a CLGaussian it then selects a single-row Gaussian, conditions
 * it on evidence and draws its continuous values with a cached Cholesky factor. instantiateTable
 * reduces tables to hard evidence and computes log weights, while the registered ChangeMonitor
 * makes sample refuse to run once the network changes.
 */
package com.selreto.data.sampling;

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
import com.selreto.inference.DefaultEvidence;
import com.selreto.inference.Evidence;
import com.selreto.inference.EvidenceType;
import com.selreto.inference.EvidenceTypes;
import com.selreto.inference.InconsistentEvidenceException;
import com.selreto.inference.InterventionType;
import com.selreto.inference.SampleOptions;
import com.selreto.inference.SamplingTrace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents a data sampler configured for a specific network.
 * */
final class DataSamplingEngine {
  /**
   * Network being sampled; the constructor registers the change monitor on it, and its nodes and
   * variables drive every sampling pass.
   */
  private Network network;
  /**
   * Engine-held fixed data, created in the constructor or setEvidence and passed to sampleNodes as
   * fixedData; its hard values are copied into each sample rather than sampled.
   */
  private Evidence cachedEvidence;
  /**
   * Created with fixed data. While it is not yet recorded, the sampling methods write values,
   * times and log weights into it; once it reports recorded, sample replays it into the evidence
   * and starts the temporal loop at its next time.
   */
  private SamplingTrace tracker;
  private TableLookup tableCache;
  /**
   * The four arrays below each keep topological order, so a node's parents in the same array are
   * sampled before it.
   */
  private Node[] contemporalNodes;
  private Node[] temporalNodes;
  private Node[] initialNodes;
  private Node[] terminalNodes;
  private ChangeMonitor monitor = new ChangeMonitor();
  /**
   * Cholesky factors keyed by node, slice and sampled discrete row, sized by the node count;
   * setEvidence replaces it so factors are not reused across fixed data.
   */
  private CholeskyCache samplingState;
  /**
   * Maps a multi-row CLGaussian to its single-row versions, keyed by discrete row index, so
   * selectGaussianRow builds each row only once.
   */
  private Map<CLGaussian, Map<Integer, CLGaussian>> conditionalGaussians = new HashMap<CLGaussian, Map<Integer, CLGaussian>>();
  /**
   * One TableAccessor per distribution table, reused by sampleTableRow to turn sampled variable
   * states back into a row index.
   */
  private Map<Table, TableAccessor> tableAccessors = new HashMap<Table, TableAccessor>();
  /**
   * Creates a new sampler for the supplied network, with optional fixed data.
   */
  public DataSamplingEngine(Network network, Evidence fixedData) {

    // Checked before addMonitor, so a null network fails with a clear message rather than inside
    // the call.
    if (null == network) {
      throw new NullPointerException("network");
    }
    this.network = network;
    // Any later change to the network flips the monitor, and sample then throws instead of using
    // stale node arrays and caches.
    this.network.addMonitor(monitor);
    this.samplingState = new CholeskyCache(this.network.getNodes().size());
    // Without fixed data no trace is created here, so sampling records and replays nothing until
    // setEvidence is called.
    if (fixedData != null) {
      validateEvidence(fixedData, this.network);
      this.tracker = new SamplingTrace(network);
      this.cachedEvidence = new DefaultEvidence(fixedData);
    }
    this.tableCache = null;
    Node[] nodes;
    // A topological order puts parents before children, so when a node is reached its parents'
    // states are already in the evidence and can instantiate its table.
    nodes = TopologicalSort.sort(this.network);
    List<Node> contemporalNodes = new ArrayList<Node>();
    List<Node> temporalNodes = new ArrayList<Node>();
    List<Node> initialNodes = new ArrayList<Node>();
    List<Node> terminalNodes = new ArrayList<Node>();
    for (Node node : nodes) {
      TemporalType temporalType = node.getTemporalType();
      // There is no default branch, so a node whose temporal type is none of these four is placed
      // in no array and never sampled.
      switch (temporalType) {
        case CONTEMPORAL:
          contemporalNodes.add(node);
          break;
        case TEMPORAL:
          temporalNodes.add(node);
          break;
        case INITIAL:
          initialNodes.add(node);
          break;
        case TERMINAL:
          terminalNodes.add(node);
          break;
      }
    }
    this.contemporalNodes = contemporalNodes.toArray(new Node[contemporalNodes.size()]);
    this.temporalNodes = temporalNodes.toArray(new Node[temporalNodes.size()]);
    this.terminalNodes = terminalNodes.toArray(new Node[terminalNodes.size()]);
    this.initialNodes = initialNodes.toArray(new Node[initialNodes.size()]);
  }

  /**
   * Validates fixed data to ensure it is possible to use with the current model.
   */
  private static void validateEvidence(Evidence fixedData, Network network) {
    // Compared by identity: fixed data built for an equal but separate network object is rejected.
    if (fixedData.getNetwork() != network) {
      throw new IllegalArgumentException("fixed data corresponds to a different network");
    }
    Variable[] variables;
    variables = new Variable[fixedData.size()];
    fixedData.getVariables(variables);

    for (int i = 0; i < variables.length; i++) {
      Variable variable = variables[i];

      EvidenceTypes evidenceTypes = fixedData.getEvidenceTypes(variable);
      // DO interventions are rejected up front; they are checked again during sampling because the
      // sampled evidence can carry them too.
      if (evidenceTypes.getInterventionType() == InterventionType.DO) {
        throw new UnsupportedOperationException("Data sampling not currently supported with interventions.");
      }
      EvidenceType evidenceType = evidenceTypes.getEvidenceType();

      // NONE, HARD and SOFT pass validation; SOFT is only rejected later, when isHardEvidence
      // meets it during sampling.
      switch (evidenceType) {
        case NONE:
        case HARD:
          break;
        case SOFT:
          break;
        case TEMPORAL:
          // iterate over fixed values
          Integer maxTime = fixedData.getMaxTime(variable);
          // Temporal evidence is checked slice by slice from 0 to the maximum recorded time, since
          // each slice has its own intervention type.
          for (int t = 0; t <= maxTime; t++) {
            evidenceTypes = fixedData.getEvidenceTypes(variable, t);
            if (evidenceTypes.getInterventionType() == InterventionType.DO) {
              throw new UnsupportedOperationException("Data sampling not currently supported with interventions.");
            }
          }
          break;
        default:
          throw new IllegalStateException();
      }
    }
  }

  /**
   * The network that the sampler was configured for.
   */
  public final Network getNetwork() {
    return this.network;
  }
  /**
   * Samples the network with optional fixed data.
   *
   * The results are stored into the supplied {@link Evidence}.
   *
   * The fixed data is not overwritten.
   */
  public final void sample(Evidence evidence, RandomNumberGenerator random, SampleOptions options) throws InconsistentEvidenceException {
    if (monitor.isModified()) {
      throw new IllegalStateException("Network has been modified.  This instance can no longer be used.");
    }
    if (evidence == null) {
      throw new NullPointerException("sampleData");
    }
    if (random == null) {
      throw new NullPointerException("random");
    }
    if (options == null) {
      throw new NullPointerException("options");
    }
    // Temporal and terminal nodes need a slice count: temporal ones are sampled per slice and
    // terminal ones at the last slice.
    if ((temporalNodes.length > 0 || terminalNodes.length > 0) && options.getSequenceLength() == null) {
      throw new IllegalArgumentException("Sequence length must be specified for networks with temporal or terminal nodes.");
    }
    // The weight is reset by clear; the check stops a log weight being added onto a stale weight.
    evidence.clear();
    if (1.0 != evidence.getWeight()) {
      throw new IllegalStateException("Weight was not reset to 1");
    }
    // Log weight of the case: contributions from replay and from each node array are summed and
    // stored once with setLogWeight.
    double weight = 0;
    // let's see if we should score anything related to the time slices prior to the sampling start position?
    Integer startTime = 0;
    // With a recorded trace, replay writes the recorded values into the evidence and returns their
    // log weight, and sampling resumes at the trace's next time. For example, with next time 3 and
    // sequence length 5, only slices 3 and 4 run the temporal loop.
    if (tracker != null
      && tracker.isRecorded()) {
      weight += tracker.replay(evidence);

      if (tracker.getNextTime() != null) {
        startTime = tracker.getNextTime();
      }

    }
    // Initial and contemporal nodes are sampled once, at slice 0, before any temporal slice, since
    // temporal distributions may read them.
    if (initialNodes.length > 0) {
      double initialWeight = sampleNodes(
        evidence,
        cachedEvidence,
        tracker,
        null,
        conditionalGaussians,
        tableAccessors,
        initialNodes,
        0,
        samplingState,
        random);

      weight += initialWeight;
    }
    if (contemporalNodes.length > 0) {
      double contemporalWeight = sampleNodes(
        evidence,
        cachedEvidence,
        tracker,
        null,
        conditionalGaussians,
        tableAccessors,
        contemporalNodes,
        0,
        samplingState,
        random);

      weight += contemporalWeight;
    }
    Integer sampleTimes = 0;
    if (options.getSequenceLength() != null) {
      sampleTimes = (int) options.getSequenceLength();
    }
    // Each slice runs the whole temporal array, so a node at slice t can read states set at
    // earlier slices or by earlier nodes in slice t.
    for (int t = (int) startTime; t < sampleTimes; t++) {
      double temporalWeight = sampleNodes(
        evidence,
        cachedEvidence,
        tracker,
        null,
        conditionalGaussians,
        tableAccessors,
        temporalNodes,
        t,
        samplingState,
        random);

      weight += temporalWeight;
    }
    if (terminalNodes.length > 0) {
      // Terminal nodes read the last slice, so with sequence length 5 they are sampled at slice 4;
      // a length of zero leaves no slice to use.
      if (sampleTimes <= 0) {
        throw new IllegalArgumentException("Sampling of terminal nodes requires a sequence length of at least one.");
      }
      double terminalWeight = sampleNodes(
        evidence,
        cachedEvidence,
        tracker,
        null,
        conditionalGaussians,
        tableAccessors,
        terminalNodes,
        sampleTimes - 1,
        samplingState,
        random);

      weight += terminalWeight;
    }
    // The weight is stored before values are removed below, so removing values never changes it.
    evidence.setLogWeight(weight);



    // Without a minimum, the maximum is used as is; with one, a probability is drawn uniformly per
    // call. For example, min 0.1, max 0.3 and a draw of 0.5 give 0.1 + 0.5 × 0.2 = 0.2.
    double missingProbability = options.getMaxMissingDataProbability();


    if (options.getMinMissingDataProbability() != null) {
      if (options.getMinMissingDataProbability() > options.getMaxMissingDataProbability()) {
        throw new IllegalArgumentException("The minimum missing data probability cannot be greater than the maximum");
      }

      double range = options.getMaxMissingDataProbability() - options.getMinMissingDataProbability();
      missingProbability = options.getMinMissingDataProbability() + random.nextDouble() * range;
    }

    // Each variable that is not excluded and not a function variable is set to null with that
    // probability: once per slice for temporal variables and once otherwise, each with its own
    // random draw.
    if (missingProbability > 0) {
      for (int i = 0; i < network.getVariables().size(); i++) {
        Variable variable = network.getVariables().get(i);
        if (!options.getExcludedVariables().contains(variable) && variable.getKind() != VariableKind.FUNCTION) {

          TemporalType temporalType = variable.getNode().getTemporalType();
          if (temporalType == TemporalType.TEMPORAL) {
            for (int t = 0; t < sampleTimes; t++) {
              double value = random.nextDouble();
              if (value < missingProbability) {
                evidence.set(variable, null, t);
              }
            }
          } else {
            double value = random.nextDouble();
            if (value < missingProbability) {
              evidence.set(variable, null);
            }
          }
        }
      }
    }


  }

  /**
   * Specifies the fixed data used as constraints when sampling.
   * @param evidence the fixed data, or null to remove it
   */
  public final void setEvidence(Evidence evidence) {


    // Validation runs before any field changes, so invalid fixed data leaves the engine's state as
    // it was.
    if (evidence != null) {
      validateEvidence(evidence, this.network);
    }
    // Evidence is set - clear caching
    samplingState = new CholeskyCache(this.network.getNodes().size());
    tracker = new SamplingTrace(network);

    if (evidence == null) {
      cachedEvidence = null;
    } else if (cachedEvidence == null) {
      cachedEvidence = new DefaultEvidence(evidence);
    } else {
      cachedEvidence.copy(evidence);
    }

  }

  /**
   * Conditions a head Gaussian (normally just one variable). incurring a penalty if any evidence is not consistent
   * with the model.
   */
  private static CLGaussian conditionHeadGaussian(CLGaussian gaussian, Evidence evidence, Evidence fixedData, SamplingTrace tracker, int offset, VariableContextCollection variableSubSet, ValueHolder<Double> weight) {
    // We know the gaussian has 1 table element (even if it's not flat).  This makes the code easier because
    // we don't have to iterate over the tail parents.
    double penalty = weight.value;
    try {
      // The single-row precondition lets the loop ignore discrete tail parents; selectGaussianRow
      // is used first to guarantee it.
      if (gaussian.getTable().size() != 1) {
        throw new IllegalStateException();
      }
      // The holder's incoming value survives only if the size check throws; otherwise the finally
      // block writes the sum of this call's head conditioning weights.
      penalty = 0;
      for (int i = variableSubSet.size() - 1; i >= 0; i--) {
        VariableContext vc = variableSubSet.get(i);
        Variable variable = vc.getVariable();
        Integer t = vc.getTime();

        // Variable times are relative to the slice: a time of -1 at offset 4 reads slice 3, and a
        // null time means a non-temporal variable, which keeps a null time.
        Integer effectiveTime = t;
        if (effectiveTime != null) {
          effectiveTime += offset;
        }

        EvidenceTypes evidenceTypes = evidence.getEvidenceTypes(variable, effectiveTime);
        if (evidenceTypes.getInterventionType() == InterventionType.DO) {
          throw new UnsupportedOperationException("Data sampling not currently supported with interventions.");
        }
        EvidenceType evidenceType = evidenceTypes.getEvidenceType();

        if (isHardEvidence(evidenceType)) {

          // are we supposed to treat the supplied data as fixed?
          if (fixedData == null
            || fixedData.get(variable, effectiveTime) == null) {
            double actualState = evidence.get(variable, effectiveTime);

            if (vc.getHeadTail() == HeadTail.HEAD) {
              ValuePair<Double, Double> p = new ValuePair<Double, Double>(0.0, 0.0);
              // Conditioning a head variable removes it from the Gaussian and writes the log
              // weight of the observed value into p.second, which becomes this call's penalty and
              // is recorded in the trace.
              gaussian = CholeskyCache.conditionHead(gaussian, variable, t, actualState, p);

              double weightFixed = p.second;
              // Penalize because we introduced evidence
              penalty += weightFixed;
              if (tracker != null
                && !tracker.isRecorded()) {
                tracker.recordValue(variable, effectiveTime, actualState);
                tracker.recordLogWeight(weightFixed);

              }
            } else {
              // tail variable: instantiate the observed value
              gaussian = gaussian.instantiate(variable, actualState, t);
            }
            // copy the value across
            if (fixedData != null) {
              // In the fixed-data call from sampleNodes, fixedData is the sample evidence, so this
              // copies fixed values into the sample.
              fixedData.set(variable, actualState, effectiveTime);
            }
          }
        }
      }
    } finally {
      weight.value = penalty;
    }
    return gaussian;
  }
  private static boolean isHardEvidence(EvidenceType evidenceType) {
    switch (evidenceType) {
      case NONE:
        return false;
      case HARD:
        return true;
      case SOFT:
        // Soft evidence and an unresolved temporal type both throw, so conditioning and
        // instantiation handle only NONE and HARD per-slice evidence.
        throw new UnsupportedOperationException("Data sampling does not currently support soft/virtual evidence.");
      case TEMPORAL:

        throw new IllegalStateException("Temporal evidence type unexpected.");
      default:
        throw new UnsupportedOperationException("Evidence type not recognized.");
    }
  }
  /**
   * Samples all nodes at specified time slice.
   */
  private static double sampleNodes(
    Evidence evidence,
    Evidence fixedData,
    SamplingTrace tracker,
    TableLookup tableCache,
    Map<CLGaussian, Map<Integer, CLGaussian>> conditionalGaussians,
    Map<Table, TableAccessor> tableAccessors,
    Node[] nodes,
    int slice,
    CholeskyCache samplingState,
    RandomNumberGenerator random) throws InconsistentEvidenceException {

    // Sum of log weights from fixed data and conditioning across all nodes in this array at this
    // slice.
    double weight = 0;
    for (int i = 0; i < nodes.length; i++) {
      Node node = nodes[i];

      boolean functionNode;
      Node node1 = node;
      // A node with a single function variable is treated as a function node and skipped: nothing
      // is sampled for it here.
      if (node1.getVariables().size() == 1
        && node1.getVariables().get(0).getKind() == VariableKind.FUNCTION) {
        functionNode = true;
      } else {
        functionNode = false;
      }


      if (!functionNode) {
        // need to read in the distributions
        CLGaussian gaussian = null;
        if (node.getDistributionOptions().getNoisyType() != NoisyType.NONE) {
          Table currentTable = null;
          double[] sum = null;
          double subWeight = 0;

          NoisyType noisyType = node.getDistributionOptions().getNoisyType();
          switch (noisyType) {
            case NOISY_OR_MAX:
              // Each distribution is reduced to the current sample's evidence; the resulting
              // tables are merged one after another into currentTable.
              for (Map.Entry<NodeDistributionKey, Distribution> kvp : node.getDistributions().entrySet()) {
                Distribution distribution = kvp.getValue();
                if (distribution == null) {
                  throw new IllegalStateException(String.format("Null distribution detected for node [%s]", node.getName()));
                }
                ValueHolder<Double> subWeightHolder = new ValueHolder<Double>(0.0);
                // This reduction is untracked, so the log weight in its holder is never used.
                Table sourceTable = instantiateTable(distribution.getTable(), evidence, null, slice, tracker, tableCache, false, subWeightHolder);

                if (currentTable == null) {
                  currentTable = sourceTable;
                } else {
                  // The buffer is allocated once and zeroed before each later merge; n is taken
                  // from the first table, so every table must have the same size.
                  if (sum == null) {
                    sum = new double[currentTable.size()];
                  } else {
                    for (int j = 0; j < sum.length; j++) {

                      sum[j] = 0;
                    }
                  }
                  int n = sum.length;

                  // Merges two tables into the distribution of the larger of the two indices. For
                  // example, [0.6, 0.4] and [0.7, 0.3] give sum[0] = 0.42 and sum[1] = 0.18 + 0.28
                  // + 0.12 = 0.58.
                  for (int j1 = 0; j1 < n; j1++) {
                    double p1 = currentTable.get(j1);
                    for (int j2 = 0; j2 < n; j2++) {

                      double p2 = sourceTable.get(j2);

                      int j;
                      if (noisyType == NoisyType.NOISY_OR_MAX) {
                        j = Math.max(j1, j2);
                      } else {
                        j = Math.min(j1, j2);
                      }

                      sum[j] += p1 * p2;
                    }
                  }

                  // Read-only tables cannot take copyFrom, so a writable copy is made before the
                  // merged values overwrite them.
                  if (currentTable.isReadOnly()) {
                    currentTable = currentTable.copy().getTable();
                  }
                  currentTable.copyFrom(sum);

                }
              }
              // Fixed values are copied into the sample and the table is reduced to them, adding
              // log(sum after) − log(sum before) to the node's weight.
              if (fixedData != null
                && fixedData.size() > 0
                && currentTable.size() > 0) {
                ValueHolder<Double> subWeightHolder = new ValueHolder<Double>(0.0);
                currentTable = instantiateTable(currentTable, fixedData, evidence, slice, tracker, null, true, subWeightHolder);
                subWeight += (double) subWeightHolder.value;
              }
              break;
            default:
              throw new UnsupportedOperationException();
          }
          // A one-entry table leaves nothing to sample; a zero entry means the evidence has
          // probability zero under the model.
          if (currentTable.size() == 1) {
            if (currentTable.get(0) == 0) {
              throw new InconsistentEvidenceException();
            }
          } else {

            // normalizing with fixed data spots inconsistencies
            if (fixedData != null
              && fixedData.size() > 0) {
              // Only tables without an owner are normalized; normalize returning false is treated
              // as fixed data inconsistent with the model.
              if (currentTable.getOwner() == null) {
                if (!currentTable.normalize()) {
                  throw new InconsistentEvidenceException();
                }
              }
            }

            int selectedIndex = CholeskyCache.sampleIndex(currentTable, random);

            // set the sampled states
            setStates(currentTable, evidence, tracker, slice, selectedIndex);
          }

          weight += subWeight;
        } else {
          // Non-noisy nodes use the distribution that applies to this slice; for a Gaussian, the
          // discrete part is sampled first, and its row index selects the Gaussian row.
          Distribution distribution = node.getDistributions().findForTime(slice);
          if (distribution == null) {
            throw new IllegalStateException(String.format("One or more distributions are not specified for node [%s]", node.getName()));
          }

          gaussian = distribution instanceof CLGaussian ? (CLGaussian) distribution : null;
          ValuePair<Integer, Double> sampledIndexInfo = new ValuePair<Integer, Double>(null, 0.0);
          sampleTableRow(distribution.getTable(), evidence, fixedData, tracker, tableCache, tableAccessors, slice, random, (gaussian != null), sampledIndexInfo);
          Integer sampledIndex = sampledIndexInfo.first;
          double inconsistentEvidencePenalty = sampledIndexInfo.second;

          weight += inconsistentEvidencePenalty;

          if (gaussian != null) {
            if (gaussian.getTable().size() != 1) {
              gaussian = selectGaussianRow(sampledIndex.intValue(), gaussian, conditionalGaussians);
            }

            // condition on evidence for the tail variables
            ValueHolder<Double> headWeight = new ValueHolder<Double>(0.0);
            // Continuous parents were sampled earlier, so their values are substituted first;
            // their weight is kept to seed the later reconditioning.
            gaussian = conditionHeadGaussian(gaussian, evidence, null, tracker, slice, gaussian.getSortedContinuousTail(), headWeight);
            double tailWeight = headWeight.value;

            // During replay, head values are already in the evidence, so the Gaussian is
            // conditioned on them instead of drawing fresh values.
            if (tracker != null && tracker.isRecorded()) {
              headWeight = new ValueHolder<Double>(0.0);
              gaussian = conditionHeadGaussian(gaussian, evidence, null, tracker, slice, gaussian.getSortedContinuousHead(), headWeight);
            }
            // we could have some fixed variables,
            // remember we could be adding evidence from an upstream node so we need to check again
            if (fixedData != null
              && fixedData.size() > 0) {
              // Fixed data is checked again because upstream nodes may have added values; the
              // holder's seed is overwritten inside the call unless its size check throws.
              headWeight = new ValueHolder<Double>(inconsistentEvidencePenalty);
              gaussian = conditionHeadGaussian(gaussian, fixedData, evidence, tracker, slice, gaussian.getSortedContinuousHead(), headWeight);
              weight += (double) headWeight.value;
            }
            if (gaussian.getSortedContinuousHead().size() > 0) {
              if (tracker != null
                && !tracker.isRecorded()) {
                tracker.recordTime(slice);
              }

              // A zero variance would leave the covariance not positive-definite, which the
              // decomposition below rejects. These heads are set to their means and conditioned
              // out, and the resulting weight is not added to the total.
              int zeroVarianceFixed = fixZeroVarianceStates(gaussian, 0, evidence, slice);
              if (zeroVarianceFixed > 0) {
                headWeight = new ValueHolder<Double>(tailWeight);
                gaussian = conditionHeadGaussian(gaussian, evidence, null, tracker, slice, gaussian.getSortedContinuousHead(), headWeight);
              }
              double[][] cholesky = null;
              boolean found;
              ValueHolder<double[][]> distToFill = new ValueHolder<double[][]>(cholesky);
              // Factors are reused by node, slice and discrete row; a miss computes the factor
              // once and stores it for later samples.
              found = samplingState.find(node, slice, sampledIndex, distToFill);
              cholesky = distToFill.value;
              if (!found) {
                ValueHolder<Boolean> subWeight = new ValueHolder<Boolean>(false);
                cholesky = CholeskyCache.choleskyDecompose(gaussian, 0, subWeight);
                found = subWeight.value;

                if (!found) {
                  throw new IllegalStateException(String.format("Invalid Gaussian distribution row [%s].  The covariance matrix is not Symmetric Positive-Definite (SPD).", sampledIndex));
                }

                samplingState.store(node, slice, sampledIndex, cholesky);
              }

              // The draw writes the remaining head values into the sample; a false return is
              // reported as evidence inconsistent with the model.
              if (!CholeskyCache.sampleIntoEvidence(gaussian, 0, cholesky, evidence, slice, random)) {
                throw new InconsistentEvidenceException();
              }
            }
          }
        }
      }
    }
    return weight;
  }

  /**
   * Returns a Gaussian with one table row for the chosen discrete row, cached per source Gaussian
   * and row index; a one-row input must be asked for row 0.
   */
  private static CLGaussian selectGaussianRow(int index,
    CLGaussian gaussian,
    Map<CLGaussian, Map<Integer, CLGaussian>> conditionalGaussians) {
    // return a gaussian with the continuous variables and 1 row in table
    if (gaussian.getTable().size() == 1) {
      if (index != 0) {
        throw new IllegalStateException();
      }
      return gaussian;
    } else {
      // the table has discrete parents, so build a single row gaussian for the selected row
      Map<Integer, CLGaussian> conditionalGaussian;
      conditionalGaussian = conditionalGaussians.get(gaussian);
      if (conditionalGaussian != null) {
        CLGaussian result;
        result = conditionalGaussian.get(index);
        if (result != null) {
          return result;
        }

      } else {
        conditionalGaussian = new HashMap<Integer, CLGaussian>();
        conditionalGaussians.put(gaussian, conditionalGaussian);
      }

      List<VariableContext> continuousVariables = new ArrayList<VariableContext>();
      CLGaussian result;

      // Discrete variables are dropped because the row is already fixed; only continuous heads and
      // tails remain.
      for (VariableContext vc : gaussian.getSortedVariables()) {
        if (vc.getVariable().getValueType() == VariableValueType.CONTINUOUS) {
          continuousVariables.add(vc);
        }
      }

      result = new CLGaussian(continuousVariables);
      // the table has a single row (so set to 1)
      result.getTable().set(0, 1.0);

      int headLength = gaussian.getSortedContinuousHead().size();
      int tailLength = gaussian.getSortedContinuousTail().size();
      // Copies the row's mean, the lower triangle of the covariance and the tail weights; with two
      // heads, covariance cells (0,0), (1,0) and (1,1) are copied.
      for (int i = 0; i < headLength; i++) {
        result.setMean(0, i, gaussian.getMean(index, i));

        for (int j = 0; j <= i; j++) {

          double value = gaussian.getCovariance(index, i, j);
          result.setCovariance(0, i, j, value);
        }


        for (int j = 0; j < tailLength; j++) {
          double value = gaussian.getWeight(index, i, j);
          result.setWeight(0, i, j, value);
        }
      }
      // cache for later use
      conditionalGaussian.put(index, result);
      return result;
    }
  }

  /**
   * Finds head variables of row 0 with exactly zero variance, sets each one in the evidence to its
   * mean at the slice-adjusted time, and returns how many were set. It requires that no continuous
   * tail variables remain.
   */
  private static int fixZeroVarianceStates(CLGaussian gaussian, int index, Evidence evidence, int time) {
    if (gaussian.getSortedContinuousTail().size() > 0) {
      throw new IllegalStateException("Invalid when tail variables exist");

    }

    int fixedCount = 0;
    for (int i = 0; i < gaussian.getSortedContinuousHead().size(); i++) {
      double value = gaussian.getVariance(0, i);
      if (value == 0.0) {
        VariableContext vc;
        vc = gaussian.getSortedContinuousHead().get(i);
        Variable variable = vc.getVariable();
        Integer t = vc.getTime();

        Integer effectiveTime = t;
        if (effectiveTime != null) {
          effectiveTime += time;
        }

        // degenerate state
        evidence.set(gaussian.getSortedContinuousHead().get(i).getVariable(), gaussian.getMean(0, i), effectiveTime);
        fixedCount++;
      }

    }
    return fixedCount;

  }
  /**
   * Samples the discrete part of a distribution table. It passes back, in result, the selected row
   * index (left null unless returnIndex is set) and the log weight from fixed data; both are
   * written in the finally block, even when the method throws.
   */
  private static void sampleTableRow(Table table,
    Evidence evidence,
    Evidence fixedData,
    SamplingTrace tracker,
    TableLookup tableCache,
    Map<Table, TableAccessor> tableAccessors,
    int time,
    RandomNumberGenerator random,
    boolean returnIndex,
    ValuePair<Integer, Double> result) throws InconsistentEvidenceException {
    Integer index = result.first;
    double penalty = result.second;
    try {
      index = null;
      // A table with no variables has one row, so index 0 is returned without sampling.
      if (table.getSortedVariables().size() == 0) {
        // zero dimensionality
        // normally this is the head node of a Gaussian distribution which has no parental tail nodes
        if (returnIndex) {
          index = 0;
        }
        penalty = 0.0;
        return;
      }
      penalty = 0;
      Table originalTable;
      originalTable = table;
      ValueHolder<Double> weight = new ValueHolder<Double>(0.0);
      // First reduced by the sample's own hard evidence without tracking, then by fixed data with
      // tracking; the second step copies fixed states into the sample and gives the penalty.
      table = instantiateTable(table, evidence, null, time, null, tableCache, false, weight);

      weight = new ValueHolder<Double>(0.0);
      table = instantiateTable(table, fixedData, evidence, time, tracker, null, true, weight);
      penalty += (double) weight.value;

      // Only variables left after instantiation are sampled; their states are decoded from the
      // drawn row and written by setStates.
      if (table.getSortedVariables().size() > 0) { // if there are some to sample from
        if (fixedData != null
          && fixedData.size() > 0) {
          if (table.getOwner() == null) {
            // normalizing spots inconsistencies in the fixed data
            if (!table.normalize()) {
              throw new InconsistentEvidenceException();
            }
          }
        }
        int sampledRow = CholeskyCache.sampleIndex(table, random);
        setStates(table, evidence, tracker, time, sampledRow);
      }
      // The row index refers to the original table, so it is rebuilt from the states now in the
      // evidence. Every variable must have a state, or the method throws.
      if (returnIndex) {
        // we can now get the index from the evidence
        int[] rs = new int[originalTable.getSortedVariables().size()];
        for (int i = 0; i < rs.length; i++) {
          Integer t;
          t = originalTable.getSortedVariables().get(i).getTime();
          if (t != null) {
            t += time;
          }
          Integer state = evidence.getState(originalTable.getSortedVariables().get(i).getVariable(), t);
          if (state == null) {
            throw new IllegalStateException();
          }
          rs[i] = (int) state;
        }
        TableAccessor accessor = tableAccessors.get(originalTable);
        if (accessor == null) {
          accessor = new TableAccessor(originalTable, originalTable.getSortedVariables());
          tableAccessors.put(originalTable, accessor);
        }

        index = accessor.getRow(rs);
      }
    } finally {
      result.first = index;
      result.second = penalty;
    }
  }

  /**
   * Sets the states represented by the current row of a table.
   */
  static void setStates(Table table, Evidence evidence, SamplingTrace tracker, int time, int index) {
    // With one variable, the row is the state index; otherwise the accessor decodes the row into
    // one state per sorted variable.
    if (table.getSortedVariables().size() == 0) {
      return;
    } else if (table.getSortedVariables().size() == 1) {
      // we know the state index is the same as the row in this instance
      setState(table.getSortedVariables().get(0), evidence, tracker, time, index);
    } else {
      TableAccessor accessor = new TableAccessor(table, table.getSortedVariables());
      int[] states = new int[table.getSortedVariables().size()];

      // get each state and set
      accessor.getStates(index, states);
      for (int i = 0; i < states.length; i++) {
        setState(table.getSortedVariables().get(i), evidence, tracker, time, states[i]);
      }


    }
  }
  private static void setState(VariableContext vc, Evidence evidence, SamplingTrace tracker, int time, int state) {

    Integer t = vc.getTime();
    Integer effectiveTime = t;
    if (effectiveTime != null) {
      effectiveTime += time;
    }

    // Relative times are offset by the slice as elsewhere, and the slice is recorded in the trace
    // while recording is active.
    evidence.setState(vc.getVariable(), state, effectiveTime);
    if (tracker != null && !tracker.isRecorded()) {
      tracker.recordTime(time);
    }
  }
  /**
   * Updates a table subject to hard evidence in the specified data.
   */
  static Table instantiateTable(Table table, Evidence evidence, Evidence fixedData, int time, SamplingTrace tracker, TableLookup tableCache, boolean tracked, ValueHolder<Double> ret) {
    // Returns the table reduced to hard-evidence states in evidence. When fixedData is given, only
    // variables it lacks are used, and their states are copied into it. Tracked calls return a
    // log-weight ratio through ret, written in the finally block; other calls return 0.
    double result = ret.value;
    try {

      result = 0;
      // Empty or absent evidence leaves the table unchanged with weight 0.
      if (evidence == null || evidence.size() == 0) {
        return table;
      } else {
        Integer[] selectedIndices = null;

        for (int i = 0, n = table.getSortedVariables().size(); i < n; i++) {
          VariableContext vc;
          vc = table.getSortedVariables().get(i);
          Variable variable = vc.getVariable();
          Integer t = vc.getTime();

          Integer effectiveTime = t;
          if (effectiveTime != null) {
            effectiveTime += time;
          }

          EvidenceTypes evidenceTypes = evidence.getEvidenceTypes(variable, effectiveTime);
          if (evidenceTypes.getInterventionType() == InterventionType.DO) {
            throw new UnsupportedOperationException("Data sampling not currently supported with interventions.");
          }
          EvidenceType evidenceType = evidenceTypes.getEvidenceType();

          if (isHardEvidence(evidenceType)) {
            // are we supposed to treat the supplied data as fixed?

            if (fixedData == null
              || (fixedData.get(variable, effectiveTime) == null)) {

              Integer selectedIndex = evidence.getState(variable, effectiveTime);

              // Allocated only when some variable has hard evidence; null entries mark variables
              // left free in the instantiated table.
              if (selectedIndices == null) {
                selectedIndices = new Integer[n];
              }

              selectedIndices[i] = selectedIndex;

              if (tracked
                && tracker != null
                && !tracker.isRecorded()) {
                Double value = (selectedIndex == null ? null : selectedIndex.doubleValue());
                tracker.recordValue(variable, effectiveTime, value);
              }

              if (fixedData != null) {
                fixedData.setState(variable, selectedIndex, effectiveTime);


              }

            }
          }
        }

        if (selectedIndices != null) {
          Table result1 = null;
          int newIndex = 0;

          // The lookup cache is consulted and filled only for untracked calls with a cache;
          // tracked calls always instantiate afresh.
          if (!tracked
            && tableCache != null) {


            ValuePair<Table, Integer> tc = new ValuePair<Table, Integer>(null, 0);
            tableCache.tryFindTable(table, selectedIndices, tc);
            result1 = tc.first;
            newIndex = tc.second;
          }

          if (result1 == null) {

            result1 = table.instantiate(selectedIndices);


            if (!tracked
              && tableCache != null) {
              TableLookup s = tableCache;
              int i = newIndex;
              s.tryAdd(table, i, result1);
            }
          }


          if (tracked) {
            // Log of the probability mass kept. For example, a table summing to 1.0 that keeps
            // 0.25 after instantiation gives log 0.25 ≈ -1.386.
            result = Math.log(result1.sum()) - Math.log(table.sum());
            if (tracker != null
              && !tracker.isRecorded()) {
              tracker.recordLogWeight(result);
            }
          }

          return result1;
        } else {
          return table;
        }
      }
    } finally {
      ret.value = result;
    }
  }

  /**
   * Network listener whose callbacks all set the flag; it is never reset, so after the first
   * change, sample on this engine always throws.
   */
  static final class ChangeMonitor implements NetworkMonitor {

    /**
     * Whether the monitored Network has been changed (if so, this instance cannot be used).
     */
    private boolean modified = false;

    /** Whether the monitored Network has been changed (if so, this instance cannot be used).
     *
     * @return true if the network has been changed
     */
    public final boolean isModified() {
      return modified;
    }

    @Override
    public final void nodeCollectionChange(int index, Node add, Node remove, CollectionAction action, boolean complete) {
      modified = true;
    }

    @Override
    public final void variableCollectionChange(int index, Variable add, Variable remove, CollectionAction action, boolean complete) {
      modified = true;
    }

    @Override
    public final void linkCollectionChange(int index, Link add, Link remove, CollectionAction action, boolean complete) {
      modified = true;
    }

    @Override
    public final void statesCollectionChange(Variable variable, int index, State add, State remove, CollectionAction action, boolean complete) {
      modified = true;
    }

    @Override
    public final void distributionChanged(Node node, NodeDistributionKey key, NodeDistributionKind kind, Distribution newDistribution, Distribution oldDistribution) {
      modified = true;
    }

    @Override
    public final void noisyNodeTypeChanged(Node node, NoisyType newNoisyType, NoisyType oldNoisyType) {
      modified = true;
    }

    @Override
    public final void noisyOrderChanged(Link link, NoisyOrder newNoisyOrder, NoisyOrder oldNoisyOrder) {
      modified = true;
    }

    @Override
    public final void causalObservabilityChanged(Node node, CausalObservability newCausalObservability, CausalObservability oldCausalObservability) {
      modified = true;
    }
  }
}
