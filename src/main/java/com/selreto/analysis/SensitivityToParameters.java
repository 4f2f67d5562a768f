/*
 * Measures how a hypothesis state's probability responds to one or two conditional probability
 * table entries, given a set of evidence. It does this by querying a private copy of the network
 * under every combination of each parameter either kept or reduced. Each query gives log P(e) and
 * log P(e, h). Those samples are fitted exactly as linear (one-way) or bilinear (two-way)
 * functions of the parameter values. The copy, its variable maps and its inference engine live in
 * a lazily built engine state that clearEngineState discards. Every collectSamples call must put
 * back the original distributions so the next query starts from the unchanged copy.
 */
package com.selreto.analysis;

import com.selreto.Distribution;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.NodeDistributionKey;
import com.selreto.NoisyType;
import com.selreto.State;
import com.selreto.Table;
import com.selreto.TableAccessor;
import com.selreto.TemporalType;
import com.selreto.Variable;
import com.selreto.VariableContext;
import com.selreto.VariableKind;
import com.selreto.VariableValueType;
import com.selreto.inference.Evidence;
import com.selreto.inference.EvidenceType;
import com.selreto.inference.InconsistentEvidenceException;
import com.selreto.inference.InferenceFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Defines a class that can be used to calculate the sensitivity of parameters to evidence
 *
 */
public final class SensitivityToParameters {

    /**
     * Source network; its variables drive the variable map and it is the network whose parameters
     * callers refer to.
     */
    private Network network;
    private InferenceFactory inferenceFactory;
    /**
     * Lazily built inference state over a copy of the network; null means prepareEngine must
     * rebuild it before the next query.
     */
    private EngineState engineState;

    /** The network holds its monitors weakly, so this keeps its own. */
    private final SensitivityMonitor monitor;

    /**
     * Class constructor
     * 
     * @param network A network to examine. Note this network remains unchanged.
     * @param factory The inference factory used to perform the sensitivity
     */
    public SensitivityToParameters(Network network, InferenceFactory factory)
    {
        // Both arguments are checked eagerly so a bad call fails here rather than later inside
        // prepareEngine or a query.
        if (network == null) throw new NullPointerException("network");
        if (factory == null) throw new NullPointerException("factory");

        this.network = network;
        this.inferenceFactory = factory;

        monitor = new SensitivityMonitor(this.network,this);
        // Builds the engine now; the later prepareEngine call in collectSamples does nothing
        // unless clearEngineState has discarded this state in the meantime.
        this.prepareEngine();
    }

    /**
     * Drops the engine copy so the next prepareEngine call rebuilds it from the current source
     * network; it is package-private, so only code in this package can force that rebuild.
     */
    final void clearEngineState()
    {
        this.engineState = null;
    }

    private void prepareEngine()
    {
        // Rebuilding is lazy: an existing state, with any distributions already put back, is
        // reused as is.
        if (engineState != null)
        {
            return;
        }

        engineState = new EngineState();

        // we copy the network so that inference state is separate
        engineState.network = network.copy();

        engineState.variableMap = new HashMap<Variable,Variable>();
        engineState.reverseVariableMap = new HashMap<Variable,Variable>();

        engineState.temporal = false;
        engineState.decision = false;
        engineState.noisy = false;

        // track variables as we need these
        for(Variable v : this.network.getVariables())
        {
            // Copied variables are found by name, so this relies on the copy keeping every source
            // variable's name; the maps translate caller objects to engine objects and back.
            Variable copied = engineState.network.getVariables().get(v.getName(),true);
            engineState.variableMap.put(v,copied);
            engineState.reverseVariableMap.put(copied,v);

            // Any variable that is not a probability variable marks the network as a decision
            // graph, which collectSamples then rejects.
            if (v.getKind() != VariableKind.PROBABILITY)
            {
                engineState.decision = true;
            }

            Node n = v.getNode();
            // One non-contemporal node is enough to flag the whole network as temporal.
            if (n.getTemporalType() != TemporalType.CONTEMPORAL)
            {
                engineState.temporal = true;
            } 
            // Likewise, one node with a noisy distribution flags the network as noisy.
            if (n.getDistributionOptions().getNoisyType() != NoisyType.NONE)
            {
                engineState.noisy = true;
            }                
        }

        // The engine is built over the copy, never the source, so the sampling below cannot change
        // the caller's network.
        engineState.engine = inferenceFactory.createInferenceEngine(engineState.network);
        engineState.queryOptions = inferenceFactory.createQueryOptions();
        engineState.queryOutput = inferenceFactory.createQueryOutput();

        // collectSamples reads getLogLikelihood after every query, so log-likelihood output must
        // be switched on for those values to be produced.
        engineState.queryOptions.setLogLikelihood(true);
    }

    /**
     * Calculate the sensitivity of a parameter to evidence.
     * @param evidence Evidence that will be attached to this network.
     * @param hypothesis A hypothesis for which to determine sensitivity to parameters. 
     * There can only be a single hypothesis.
     * @param parameter The parameter to analyse.
     * @return a sensitivity function that can be used to explore and visualise sensitivity to the evidence.
     */
    public final SensitivityFunctionOneWay oneWay(Evidence evidence, State hypothesis, ParameterReference parameter)
    {
        if (parameter == null) throw new NullPointerException("parameter");

        // A single parameter gives two on/off combinations, so collectSamples should return
        // exactly two samples.
        SampleSet sampleSet = collectSamples(this.network, evidence, hypothesis, Arrays.asList(parameter));

        List<WeightedSample> samples = sampleSet.samples;
        // The set's weights array holds the parameters' original table values, not likelihoods.
        double[] oldValues = sampleSet.weights;

        // calculate least squares

        if (samples.size() != 2)
        {
            // Two samples with two unknowns (slope and intercept) make a square system; any other
            // count cannot be solved by solveLeastSquares.
            throw new IllegalStateException();
        }

        List<Equation> offsetEquations = new ArrayList<Equation>();
        List<Equation> weightEquations = new ArrayList<Equation>();

        for(int i=0; i < samples.size(); i++)
        {
            WeightedSample s = samples.get(i);
            if (s.values.length != 1)
            {
                throw new IllegalStateException();
            }
            // Read back from the adjusted table, so this is the value actually in effect, which
            // can differ from the requested value after renormalising.
            double parameterValue = s.values[0];
            // Samples store logs; the fit is linear in probability space, so both are
            // exponentiated first (weight is P(e), offset is P(e, h)).
            double weight = Math.exp(s.weight);
            double offset = Math.exp(s.offset);

            // Models P(e, h) = a * p + b. For example, samples (0.4, 0.12) and (0.2, 0.08) give a
            // = 0.2 and b = 0.04.
            Equation offsetEquation = new Equation(new double[] { parameterValue, 1.0 },offset);
            offsetEquations.add(offsetEquation);

            // Models P(e) = c * p + d in the same way, from the same parameter values.
            Equation weightEquation = new Equation(new double[] { parameterValue, 1.0 },weight);
            weightEquations.add(weightEquation);
        }    

        // solve for least squares

        double[] offsetSolution = SensitivityToParameters.solveLeastSquares(offsetEquations);
        // With as many equations as unknowns, the LU solve returns the exact line through both
        // samples; each result holds the slope then the intercept.
        double[] weightSolution = SensitivityToParameters.solveLeastSquares(weightEquations);

        // Passes the original parameter value with the slope and intercept of both the joint and
        // the evidence-only line.
        return new SensitivityFunctionOneWay(
            oldValues[0],
            offsetSolution[0], offsetSolution[1],
            weightSolution[0], weightSolution[1]);        
    }

    /**
     * Calculate the sensitivity of a pair of parameters to evidence.
     * @param evidence Evidence that will be attached to this network.
     * @param hypothesis A hypothesis for which to determine sensitivity to parameters. 
     * There can only be a single hypothesis.
     * @param parameter1 The first parameter of the pair to analyse.
     * @param parameter2 The second parameter of the pair to analyse.
     * @return a sensitivity function that can be used to explore and visualise sensitivity to the parameters.
     */
    public final SensitivityFunctionTwoWay twoWay(Evidence evidence, State hypothesis, ParameterReference parameter1, ParameterReference parameter2)
    {
        if (parameter1 == null) throw new NullPointerException("parameter1");
        if (parameter2 == null) throw new NullPointerException("parameter2");

        // The order of this list fixes the order of values in each sample and of oldValues, so
        // parameter1 is x and parameter2 is y throughout.
        List<ParameterReference> parameters = Arrays.asList(parameter1,parameter2);

        // Two parameters give 2 x 2 = 4 on/off combinations.
        SampleSet sampleSet = collectSamples(this.network, evidence, hypothesis, parameters);

        List<WeightedSample> samples = sampleSet.samples;
        double[] oldValues = sampleSet.weights;

        // calculate least squares

        if (samples.size() != 4)
        {
            // The bilinear model below has four unknowns, so exactly four samples are needed for a
            // square system.
            throw new IllegalStateException();
        }

        List<Equation> offsetEquations = new ArrayList<Equation>();
        List<Equation> weightEquations = new ArrayList<Equation>();

        for(int i=0; i < samples.size(); i++)
        {
            WeightedSample s = samples.get(i);
            if (s.values.length != 2)
            {
                throw new IllegalStateException();
            }
            // x and y are the read-back table values, after any renormalisation within a shared
            // table row.
            double parameterValueX = s.values[0];
            double parameterValueY = s.values[1];

            double weight = Math.exp(s.weight);
            double offset = Math.exp(s.offset);

            // Models P(e, h) = a * x * y + b * x + c * y + d; four distinct corners of the (x, y)
            // grid fix the four coefficients.
            Equation offsetEquation = new Equation(new double[] { parameterValueX * parameterValueY, parameterValueX, parameterValueY, 1.0 },offset);
            offsetEquations.add(offsetEquation);

            Equation weightEquation = new Equation(new double[] { parameterValueX * parameterValueY, parameterValueX, parameterValueY, 1.0 },weight);
            weightEquations.add(weightEquation);
        }    

        // solve for least squares

        double[] offsetSolution = SensitivityToParameters.solveLeastSquares(offsetEquations);
        double[] weightSolution = SensitivityToParameters.solveLeastSquares(weightEquations);

        // The solution arrays are ordered as the coefficient arrays: product term, x, y, constant.
        return new SensitivityFunctionTwoWay(
            oldValues[0], oldValues[1],
            offsetSolution[0], offsetSolution[1], offsetSolution[2], offsetSolution[3],
            weightSolution[0], weightSolution[1], weightSolution[2], weightSolution[3]);               
    }

    /**
     * Solves a square linear system by LU decomposition: row i is an equation's coefficients and
     * the right-hand side is a single column of its values. The result has one entry per unknown,
     * in coefficient order.
     */
    private static double[] solveLeastSquares(List<Equation> equations)
    {
        double[][] lhs = new double[equations.size()][];
        double[][] rhs = new double[equations.size()][];
        for(int i=0; i < equations.size(); i++)
        {
            lhs[i] = new double[equations.size()];
            rhs[i] = new double[1];
            Equation e = equations.get(i);
            // Each equation must have exactly as many coefficients as there are equations, so the
            // matrix is square.
            if (e.coefficients.length != equations.size())
            {
                throw new IllegalStateException();
            }
            for(int j=0; j < e.coefficients.length; j++)
            {
                // The assignment to rhs runs once per column but writes the same value each time,
                // so the right-hand side holds one value per row.
                lhs[i][j] = e.coefficients[j];
                // same for all columns
                rhs[i][0] = e.value;
            }
        }
        // A singular system arises when two samples share the same parameter values, for example a
        // changed value that renormalises back to its original.
        LUDecomposition factor = new LUDecomposition(lhs);

        double[][] result = factor.solve(rhs);

        // One right-hand column in must give one solution column out.
        if (result[0].length != 1)
        {
            throw new IllegalStateException();
        }
        // Flattens the n x 1 result column into a plain array of coefficients.
        double[] leastSquaresSolution = new double[equations.size()];
        for(int i=0; i < leastSquaresSolution.length; i++)
        {
            leastSquaresSolution[i] = result[i][0];
        }
        return leastSquaresSolution;
    }

    /**
     * Collects log-likelihood samples for each combination of changed and unchanged parameters.
     */
    private SampleSet collectSamples(
        Network sourceNetwork, 
        Evidence evidence, 
        State hypothesis,
        List<ParameterReference> parameters)
    {
        // The evidence is not checked here; it is dereferenced just below.
        if (sourceNetwork == null) throw new NullPointerException("network");
        if (hypothesis == null) throw new NullPointerException("hypothesis");
        // A hypothesis state detached from any variable cannot be mapped into the engine copy.
        if (hypothesis.getVariable() == null) throw new IllegalArgumentException("hypothesis does not belong to a variable");
        // Only discrete states can be set as hard evidence and queried for P(e, h).
        if (hypothesis.getVariable().getValueType() == VariableValueType.CONTINUOUS) throw new IllegalArgumentException("hypothesis cannot be a continuous state");
        if (parameters == null) throw new NullPointerException("parameters");

        // fail if the hypothesis has evidence set for it
        if (evidence.getEvidenceType(hypothesis.getVariable()) != EvidenceType.NONE)
        {
            // P(e) must be measured without the hypothesis; evidence already on its variable would
            // conflict with setting the hypothesis state for the joint query.
            throw new IllegalArgumentException("Evidence cannot be set on the hypothesis variable");
        }

        // Rebuilds the engine if clearEngineState has dropped it, so the flags checked next are
        // current.
        this.prepareEngine();

        // Temporal, decision and noisy networks are all rejected before any evidence is copied or
        // any table is touched.
        if (engineState.temporal)
        {
            throw new UnsupportedOperationException("Sensitivity to parameters not currently supported for temporal networks");
        }
        if (engineState.decision)
        {
            throw new UnsupportedOperationException("Sensitivity to parameters not supported for decision graphs");
        }
        if (engineState.noisy)
        {
            throw new UnsupportedOperationException("Sensitivity to parameters not currently supported for noisy nodes");
        }

        // Translates the hypothesis into the matching state of the engine copy: variable through
        // the map, then state by name.
        State engineHypothesis = engineState.variableMap.get(hypothesis.getVariable()).getStates().get(hypothesis.getName(), true);

        // copy the evidence across to our engine

        InformationStatistics.copyEvidence(
            evidence,
            engineState.engine.getEvidence(), 
            evidence.getNetwork().getVariables(), // all variables
            engineState.variableMap,
            null);

        // validate the parameters

        double[] oldValues = new double[parameters.size()];
        // Engine-side references and the original distribution objects, kept by index so the
        // finally block can restore each one.
        ParameterReference[] engineReferences = new ParameterReference[parameters.size()];
        Distribution[] engineOldDistributions = new Distribution[parameters.size()];
        {
            for(int i=0; i < parameters.size(); i++)
            {
                ParameterReference p = parameters.get(i);

                // Nodes are matched by name into the copy; the related node of the distribution
                // key is matched the same way below.
                Node node = engineState.network.getNodes().get(p.getNode().getName(),true);
                // Keeps the order of the caller's key but swaps any related node for its copy, so
                // the lookup hits the engine network's distributions.
                NodeDistributionKey key = 
                    new NodeDistributionKey(
                        p.getKey().getOrder(),
                        p.getKey().getRelatedNode() == null ? 
                            null : 
                            engineState.network.getNodes().get(p.getKey().getRelatedNode().getName(),true) // find distribution reference
                        );

                // Each state is mapped through the variable map, so the engine reference addresses
                // the same table cell as the caller's reference.
                State[] states = new State[p.getStates().length];
                for(int j=0; j < p.getStates().length; j++)
                {
                    State state = p.getStates()[j];
                    states[j] = engineState.variableMap.get(state.getVariable()).getStates().get(state.getName(),true);
                }

                // A key with no distribution on the node means the reference does not match this
                // network.
                Distribution distribution = node.getDistributions().get(key);
                if (distribution == null)
                {
                    throw new IllegalStateException(String.format("Parameter reference refers to a distribution which is null on node [%s]", p.getNode().getName()));
                }
                // The distribution object is kept, not a value, because applyParameterValues
                // installs new tables and the finally block must put these exact objects back.
                engineOldDistributions[i] = distribution;

                // The cell is read using the caller's state order as mapped into the copy.
                double originalValue = distribution.getTable().get(states);

                // Extreme values are rejected: at 1 the other cells in the row sum to 0, so
                // adjustTable could not rescale them, and at 0 the reduced value would also be 0.
                if (originalValue == 0 || originalValue == 1)
                {
                    throw new UnsupportedOperationException("Sensitivity to parameters does not support parameters with extreme values of 0 or 1");
                }

                // track the parameter
                engineReferences[i] = new ParameterReference(node,key,states);

                // original value
                oldValues[i] = originalValue;
            }  
        }

        // build counters
        final int[] counters = new int[parameters.size()];
        {
            for(int i=0; i < counters.length; i++)
            {
                // A counter of 2 means each combination index is 0 (unchanged) or 1 (changed),
                // giving 2^n combinations for n parameters.
                counters[i] = 2; // each parameter is either unchanged or changed
            }
        }

        CombinationOptions combinationOptions = new CombinationOptions();
        combinationOptions.setEnumerateMissing(false);

        final SampleSet sampleSet = new SampleSet();
        // Callers read the original parameter values from this field.
        sampleSet.weights = oldValues;

        // Each combination is evaluated against the same engine copy, and is restored before the
        // next.
        Combinations.enumerate(counters,(Integer[] combination) -> 
        {
            // The divisor is k + delta * index: the first parameter is halved and the second
            // divided by 3, so two parameters in one row get distinct values.
            double k=2.0;
            final double delta = 1d;

            Double[] appliedParameters = new Double[engineReferences.length];
            final boolean[] changedParameters = new boolean[engineReferences.length];
            for(int parameterIndex=0; parameterIndex < appliedParameters.length; parameterIndex++)
            {
                // Index 1 in a combination means this parameter takes its reduced value; index 0
                // leaves its table alone.
                boolean sensitivityChange = combination[parameterIndex] == 1;
                if (sensitivityChange)
                {
                    // For example, 0.4 becomes 0.2 at index 0, and 0.6 becomes 0.2 at index 1.
                    appliedParameters[parameterIndex] = oldValues[parameterIndex] / (k + delta * parameterIndex);
                    // Guards against underflow of a tiny positive value, which would give a zero
                    // cell and a degenerate fit.
                    if (appliedParameters[parameterIndex] == 0)
                    {
                        throw new IllegalStateException(String.format("Parameter value being analysed [%f] is too small", oldValues[parameterIndex]));
                    }
                }
                else
                {
                    appliedParameters[parameterIndex] = null;
                }
                changedParameters[parameterIndex] = sensitivityChange;
            }

            // The try/finally puts the original distributions back even when a query throws, so a
            // failure never leaves altered tables in the shared engine copy.
            try
            {
                // apply this combination
                SensitivityToParameters.applyParameterValues(
                    engineReferences,
                    appliedParameters);              

                // Values are read back from the installed tables, not taken from
                // appliedParameters, because renormalisation in adjustTable can change them.
                double[] sampleValues = new double[appliedParameters.length];
                for(int i=0; i < engineReferences.length; i++)
                {
                    ParameterReference p = engineReferences[i];

                    // For an unchanged parameter this reads its original value; for a changed one,
                    // the adjusted copy installed by applyParameterValues.
                    sampleValues[i] = p.getNode().getDistributions().get(p.getKey()).getTable().get(p.getStates());
                }
                
                // clear the hypothesis to get the likelihood of the evidence alone
                engineState.engine.getEvidence().clear(engineHypothesis.getVariable());

                try
                {
                    engineState.engine.query(engineState.queryOptions,engineState.queryOutput);
                }
                catch(InconsistentEvidenceException ex)
                {
                    throw new RuntimeException(ex);
                }
                // Log P(e), the likelihood of the evidence alone under this combination.
                double ll_e = engineState.queryOutput.getLogLikelihood();

                // Adding the hypothesis as hard evidence makes the next log-likelihood log P(e,
                // h); it is cleared again at the start of the next combination.
                engineState.engine.getEvidence().setState(engineHypothesis);

                try
                {
                    engineState.engine.query(engineState.queryOptions,engineState.queryOutput);
                }
                catch(InconsistentEvidenceException ex)
                {
                    throw new RuntimeException(ex);
                }
                // Log P(e, h); the two queries share one options/output pair, so each value must
                // be read before the next query runs.
                double ll_e_h = engineState.queryOutput.getLogLikelihood();

                // WeightedSample keeps log P(e, h) as the offset and log P(e) as the weight; the
                // callers exponentiate both before fitting.
                sampleSet.samples.add(new WeightedSample(sampleValues,changedParameters,ll_e_h,ll_e));

            }
            finally
            {
                // make sure we always restore engine distributions
                for(int i=0; i < engineReferences.length; i++)
                { 
                    // Restores the original distribution object recorded during validation,
                    // undoing whatever applyParameterValues installed.
                    ParameterReference p = engineReferences[i];
                    // put the old value back
                    p.getNode().getDistributions().set(p.getKey(),engineOldDistributions[i]);
                }
            }
        },
        combinationOptions);

        return sampleSet;
    }

    /**
     * Installs the requested values: changed parameters are grouped by the table they live in, so
     * several parameters in one table are adjusted together. Each group gets one copied
     * distribution, adjusted and set under its key. Entries left null leave their table as it is.
     */
    private static void applyParameterValues(ParameterReference[] parameters, Double[] appliedParameters)
    {
        // Grouping by table lets adjustTable see every change to a row together and keep that row
        // summing to one.
        Map<Table,List<ParameterReference>> parameterMap = new HashMap<Table,List<ParameterReference>>();
        Map<ParameterReference,Double> updatedValues = new HashMap<ParameterReference,Double>();

        for(int i=0; i < parameters.length; i++)
        {
            ParameterReference parameter = parameters[i];
            // Looks up the distribution currently installed under this key, which is the original
            // during collectSamples.
            Distribution distribution = parameter.getNode().getDistributions().get(parameter.getKey());

            if (distribution == null)
            {
                throw new IllegalStateException(String.format("Parameter reference refers to a distribution which is null on node [%s]", parameter.getNode().getName()));
            }

            if (appliedParameters[i] != null)
            {
                updatedValues.put(parameter,appliedParameters[i]);

                Table table = distribution.getTable();

                List<ParameterReference> value = parameterMap.get(table);
                if (value == null)
                {
                    value = new ArrayList<ParameterReference>();
                    parameterMap.put(table,value);
                }

                value.add(parameter);
            }
        }       

        for(Map.Entry<Table,List<ParameterReference>> entry : parameterMap.entrySet())
        {
            List<ParameterReference> references = entry.getValue();

            // Every reference in a group shares the same table, so the first one's node and key
            // identify the distribution to copy and replace.
            ParameterReference entryReference = references.get(0);

            // make a copy of table
            Distribution distribution = entryReference.getNode().getDistributions().get(entryReference.getKey());

            // The adjustment is made on the copy; collectSamples restores the original object
            // afterwards.
            Distribution copy = distribution.copy();
            Table table = copy.getTable();

            SensitivityToParameters.adjustTable(
                table,
                references,
                updatedValues);

            entryReference.getNode().getDistributions().set(entryReference.getKey(), table);
        }
    }

    /**
     * Rescales the cells of a conditional table so that changed parameters take their new values
     * while each affected distribution still sums to one. Head variables are moved last in the
     * order so that one parent configuration's cells occupy consecutive rows. Cells that were not
     * changed are scaled so they keep their relative proportions.
     */
    private static void adjustTable(    
        Table table,    
        List<ParameterReference> references,
        Map<ParameterReference,Double> updatedParameters)
    {
        List<VariableContext> nonHeads = new ArrayList<VariableContext>();
        List<VariableContext> heads = new ArrayList<VariableContext>();

        // headRows becomes the number of cells in one conditional distribution, the product of the
        // head variables' state counts.
        int headRows = 1;

        for(VariableContext vc : table.getSortedVariables())
        {
            if (vc.isHead())
            {
                heads.add(vc);

                // For example, one three-state head gives headRows = 3.
                headRows *= vc.getVariable().getStates().size();
            }
            else
            {
                nonHeads.add(vc);
            }
        }

        // we reorder the table so that any heads are at the bottom
        List<VariableContext> sorted = new ArrayList<VariableContext>();
        sorted.addAll(nonHeads);
        sorted.addAll(heads);

        // toOldIndex[i] is the position, in the table's own order, of the variable that sits at
        // position i in the heads-last order.
        int[] toOldIndex = new int[sorted.size()];
        for(int i=0; i < sorted.size(); i++)
        {
            toOldIndex[i] = table.getSortedVariables().indexOf(sorted.get(i),false);
        }

        // The heads-last accessor gives row numbers where a distribution's cells are contiguous;
        // the default accessor decodes table indices in the table's own order.
        TableAccessor sortedTableAccessor = new TableAccessor(table, sorted);
        TableAccessor defaultTableAccessor = new TableAccessor(table, table.getSortedVariables());

        // index by index

        int[] indexStates = new int[table.getSortedVariables().size()];
        int[] defaultStates = new int[table.getSortedVariables().size()];

        // collect reverse mapping of parameter row to table row

        Map<Integer,List<ParameterEntry>> inImpactedRows = new HashMap<Integer,List<ParameterEntry>>();

        for(int i=0; i < references.size(); i++)
        {
            ParameterReference reference = references.get(i);

            // Finds the cell for the reference's states and decodes it into per-variable state
            // indices in the table's order.
            int index = table.getSortedIndex(reference.getStates());

            defaultTableAccessor.getStates(index,indexStates);

            // The pre-change value, used to sum the probability mass being replaced in this row.
            double parameterValue = table.get(index);

            for(int j=0; j < toOldIndex.length; j++)
            {
                // Permutes the decoded states into the heads-last order.
                defaultStates[j] = indexStates[toOldIndex[j]];
            }

            // The parameter's own row in heads-last order.
            int row = sortedTableAccessor.getRow(defaultStates);

            // calculate the first row

            for(int j=nonHeads.size(); j < indexStates.length; j++)
            {
                // Zeroing every head state gives the first row of this parameter's distribution,
                // which all parameters with the same parent states share.
                defaultStates[j] = 0;
            }

            int firstRowIndex = sortedTableAccessor.getRow(defaultStates);

            ParameterEntry parameterEntry = new ParameterEntry(row,firstRowIndex,parameterValue,reference);

            // Parameters are bucketed by their distribution's first row so each distribution is
            // rebalanced once, with all its changes.
            List<ParameterEntry> entries = inImpactedRows.get(firstRowIndex);
            if (entries == null)
            {
                entries = new ArrayList<ParameterEntry>();
                inImpactedRows.put(firstRowIndex,entries);
            }

            entries.add(parameterEntry);        
        } 

        // perform the update for a parameter row at a time

        for(Map.Entry<Integer,List<ParameterEntry>> rowEntries : inImpactedRows.entrySet())
        {
            int firstRowIndex = rowEntries.getKey();
            List<ParameterEntry> entries = rowEntries.getValue();

            // map of index
            Map<Integer,ParameterEntry> updatesForRow = new HashMap<Integer,ParameterEntry>();
            double oldEntryTotalDefined = 0;
            double newTotalDefined = 0;

            for(ParameterEntry parameter : entries)
            {
                // Two references to the same cell would give conflicting targets and double-count
                // the mass, so they are rejected.
                if (updatesForRow.containsKey(parameter.index))
                {
                    // duplicate
                    throw new IllegalArgumentException("Duplicate reference to a parameter detected");
                }

                updatesForRow.put(parameter.index,parameter);
                newTotalDefined += updatedParameters.get(parameter.reference);
                oldEntryTotalDefined += parameter.value;
            }

            // The mass held by unchanged cells before and after; they are scaled by the ratio of
            // these two totals.
            double oldTotalUndefined = 1.0 - oldEntryTotalDefined;
            double newTotalUndefined = 1.0 - newTotalDefined;

            double anchor = 1.0;

            // When every cell of a distribution is a parameter, nothing is left to absorb the
            // change, so the new values are divided by their own sum. For example, 0.4 and 0.6
            // reduced to 0.2 and 0.2 both become 0.5.
            if (headRows == updatesForRow.size())
            {
                // all rows are anchored
                anchor = newTotalDefined;
            }

            // row starts at the distribution's first row; the increment of firstRowIndex is not
            // used after this line.
            int row = firstRowIndex++;
            for( int i=0; i < headRows; i++)
            {
                // the index of the table row based on the first row of the parameter row.
                int indexOfTableRow = sortedTableAccessor.getTableIndex(row);
                // get parameter for this row
                ParameterEntry parameterEntry = updatesForRow.get(row);
                if (parameterEntry != null)
                {
                    // set the parameter table
                    table.set(indexOfTableRow, updatedParameters.get(parameterEntry.reference) / anchor);
                }
                else
                {
                    // this is not a parameter - we scale the current values

                    table.set(indexOfTableRow, (table.get(indexOfTableRow) * newTotalUndefined) / oldTotalUndefined);
                }
                // Heads are last, so the next headRows rows are exactly this distribution's
                // remaining cells.
                row++;
            }
        }
    }
}
