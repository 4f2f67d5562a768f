/*
 * Reads every evidence record once and accumulates, per family of variables, weighted counts over
 * discrete states and Gaussian sufficient statistics for continuous ones. prepareDistributions
 * builds one distribution per family and merges families that DistributionKey treats as equal into
 * one shared FamilyStatistics with precomputed index maps. The read loop buffers each record's
 * values, then walks every shared family at each time step. Afterwards totals are fixed, a uniform
 * discrete prior is applied and tables may be normalized. A final pass estimates Gaussian columns
 * and the effective prior, then invokes the callback per family.
 */
package com.selreto.learning.structure;

import com.selreto.CLGaussian;
import com.selreto.Cancellation;
import com.selreto.Distribution;
import com.selreto.Network;
import com.selreto.Table;
import com.selreto.Variable;
import com.selreto.VariableContext;
import com.selreto.VariableValueType;
import com.selreto.data.DefaultReadOptions;
import com.selreto.data.EvidenceReader;
import com.selreto.data.EvidenceReaderCommand;
import com.selreto.inference.DefaultEvidence;
import com.selreto.inference.EvidenceType;
import com.selreto.inference.EvidenceTypes;
import com.selreto.inference.InterventionType;
import com.selreto.learning.parameters.DiscretePriorMethod;
import com.selreto.learning.parameters.GaussianSufficientStatistics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CancellationException;

class StatisticsCollector {  
    
    public static void collectStatistics(Network network, List<List<VariableContext>> families, EvidenceReaderCommand command, Cancellation cancellation, boolean computeExtendedStatistics, boolean normalize, PriorCounts proxyTypes, TwoArgConsumer<Integer,EdgeOption> callback) {
        
            // edges holds the distribution built for each family, in family order; families equal
            // under DistributionKey share one FamilyStatistics through byDistribution, so their
            // counts are gathered once.
            Distribution[] edges = new Distribution[families.size()];

            HashSet<Variable> contemporals = new HashSet<Variable>();
            HashSet<Variable> temporals = new HashSet<Variable>();
            Map<DistributionKey,FamilyStatistics> byDistribution = new HashMap<>();
            List<FamilyStatistics> familyStatisticsList = new ArrayList<>();

            prepareDistributions(families, edges, contemporals, temporals, byDistribution, familyStatisticsList, computeExtendedStatistics);

            Variable[] contemporalVariables = contemporals.toArray(new Variable[contemporals.size()]);
            Variable[] temporalVariables = temporals.toArray(new Variable[temporals.size()]);

            // Per-record buffers indexed by Variable.getIndex(): one value per contemporal
            // variable and one time series per temporal variable. Every entry for a collected
            // variable is overwritten on each record.
            Double[] contemporalValues = new Double[network.getVariables().size()];
            Double[][] temporalValues = new Double[network.getVariables().size()][];

            DefaultEvidence evidence = new DefaultEvidence(network);

            EvidenceReader reader = null;
            DefaultReadOptions readOptions = new DefaultReadOptions();
            boolean hasRecord = false;

            // The finally block closes the reader even when cancellation or the zero-records check
            // throws.
            try {
                reader = command.executeReader();

                FamilyStatistics[] familyStatisticsArray = familyStatisticsList.toArray(new FamilyStatistics[familyStatisticsList.size()]);

                // evidence is refilled in place by each read; hasRecord notes that at least one
                // record arrived.
                while (reader.read(evidence,readOptions)) {

                    hasRecord = true;

                    if (cancellation!=null && cancellation.getCancel()) {
                        throw new CancellationException();
                    }

                    for (int i = 0; i < contemporalVariables.length; i++) {
                        Variable variable = contemporalVariables[i];
                        // Any variable carrying an intervention stops the whole collection with
                        // UnsupportedOperationException.
                        checkEvidenceTypes(evidence.getEvidenceTypes(variable));
                        contemporalValues[variable.getIndex()] = evidence.get(variable);
                    }

                    // A record with no timed evidence still gets one pass at time 0, so purely
                    // contemporal families are counted once per record.
                    Integer maxEvidenceTime = evidence.getMaxTime();
                    if (maxEvidenceTime==null) {
                        maxEvidenceTime = 0;
                    }

                    for (int i = 0; i < temporalVariables.length; i++) {
                        Variable variable = temporalVariables[i];
                        Integer maxVariableEvidenceTime = evidence.getMaxTime(variable);

                        // The series length is this variable's own max time plus one. A variable
                        // with no timed evidence gets an empty series, so every lookup into it is
                        // out of range and discards the row.
                        if (maxVariableEvidenceTime!=null) {
                            temporalValues[variable.getIndex()] = new Double[maxVariableEvidenceTime+1];

                            for(int time=0;time<=maxVariableEvidenceTime;time++) {
                                checkEvidenceTypes(evidence.getEvidenceTypes(variable, time));
                            }

                            evidence.get(variable, temporalValues[variable.getIndex()], 0, 0, maxVariableEvidenceTime+1);

                        } else {
                            temporalValues[variable.getIndex()] = new Double[0];
                        }
                    }

                    for (int i = 0; i < familyStatisticsArray.length; i++) {
                        FamilyStatistics familyStatistics = familyStatisticsArray[i];
                        Distribution distribution = familyStatistics.distribution;
                        Table table = distribution.getTable();

                        int[] stateRepeats = familyStatistics.stateRepeats;
                        Integer[] variableIndexes = familyStatistics.variableIndexes;

                        double[] extendedValues = familyStatistics.extendedValues;

                        // Each family is scanned once per time step from 0 to the record's max
                        // time, with the extended buffer zeroed first so the previous step's
                        // indicators do not carry over.
                        for(int time=0;time<=maxEvidenceTime;time++) {

                            int column = 0;
                            boolean discardRow = false;

                            if (extendedValues!=null) {

                                // reset
                                for (int d = 0; d < extendedValues.length; d++) {
                                    extendedValues[d] = 0.0;
                                }
                            }

                            // column is a mixed-radix index: each discrete value, cast to int as a
                            // state index, times its stateRepeat. With stateRepeats [3, 1] and
                            // values 1 and 2, column is 1·3 + 2·1 = 5.
                            for (int s = 0; s < stateRepeats.length; s++) {
                                Integer variableIndex = variableIndexes[s];
                                Double value = null;
                                if (variableIndex!=null) {
                                    value = contemporalValues[variableIndex];
                                } else {
                                    // temporal variable, offset by the current time
                                    VariableContext vc = table.getSortedVariables().get(s);
                                    // A temporal variable is read at the current time plus its
                                    // offset: at time 2 an offset of -1 reads ts[1], while at time
                                    // 0 the effective time -1 is out of range and discards the
                                    // row.
                                    int effectiveTime = time;
                                    effectiveTime = effectiveTime + vc.getTime();
                                    Double[] ts = temporalValues[vc.getVariable().getIndex()];
                                    if (effectiveTime >=0 && ts.length > effectiveTime) {
                                        value = ts[effectiveTime];
                                    } else {
                                        value = null;
                                    }
                                }
                                // One missing value drops this family's row for this time step
                                // only; other families and other time steps still count.
                                if (value == null) {
                                    discardRow = true;
                                    break;
                                }
                                int _value = (int) (double) value;
                                column = column + (_value * stateRepeats[s]);

                                if (extendedValues!=null) {
                                    // extendedOffsets[s] is the position of state 0's indicator,
                                    // so adding the state index sets a one-hot slot for the
                                    // observed state.
                                    extendedValues[familyStatistics.extendedOffsets[s] + _value] = 1.0;
                                }
                            }

                            if (!discardRow) {
                                if (familyStatistics.columnStatistics!=null) {

                                    CLGaussian gaussian = (CLGaussian) familyStatistics.distribution;
                                    GaussianSufficientStatistics ss = familyStatistics.columnStatistics[column];
                                    double[] nextContinuousValues = familyStatistics.continuousValues;

                                    // Continuous head values go, in head order, into the reused
                                    // continuousValues buffer. A missing one also discards the
                                    // row, which skips both the sufficient statistics and the
                                    // table count below.
                                    for (int g = 0; g < gaussian.getSortedContinuousHead().size(); g++) {
                                        VariableContext vc = gaussian.getSortedContinuousHead().get(g);
                                        Double value = null;
                                        if (vc.getTime()==null) {
                                            value = contemporalValues[vc.getVariable().getIndex()];
                                        } else {

                                            int effectiveTime = time;
                                            effectiveTime = effectiveTime + vc.getTime();
                                            Double[] ts = temporalValues[vc.getVariable().getIndex()];
                                            if (effectiveTime >=0 && ts.length > effectiveTime) {
                                                value = ts[effectiveTime];
                                            } else {
                                                value = null;
                                            }
                                        }
                                        if (value == null) {
                                            discardRow = true;
                                            break;
                                        }

                                        nextContinuousValues[g] = (double) value;

                                        if (extendedValues!=null) {
                                            extendedValues[familyStatistics.extendedContinuousIndexes[g]] = value;
                                        }
                                    }

                                    if (!discardRow) {
                                        // The row is added with the record's weight, the same
                                        // weight the table cell receives below.
                                        ss.add(nextContinuousValues, evidence.getWeight());
                                        if (familyStatistics.extendedStatistics != null) {
                                            familyStatistics.extendedStatistics.add(extendedValues,evidence.getWeight());
                                        }
                                    }
                                }
                            }

                            // The cell for column accumulates weight only for rows complete in
                            // both discrete and continuous variables, so table counts match the
                            // rows in the Gaussian statistics.
                            if (!discardRow) {
                                Table table1 = familyStatistics.distribution.getTable();
                                table1.set(column, table1.get(column) + evidence.getWeight());
                            }
                        }
                    }
                }

                // Only an input with no records at all fails here; records whose rows were all
                // discarded still pass.
                if (!hasRecord) {
                    throw new IllegalStateException("Zero records were detected.");
                }

                for (int i = 0; i < familyStatisticsArray.length; i++) {
                    FamilyStatistics familyStatistics = familyStatisticsArray[i];
                    Table table = familyStatistics.distribution.getTable();

                    // total is taken before the prior is added and before normalizing, so it is
                    // the raw weighted count of accepted rows; the final pass estimates Gaussian
                    // parameters only when it is positive.
                    familyStatistics.total = table.sum();

                    Combinations2.applyPrior(table, proxyTypes.getDiscretePrior(), DiscretePriorMethod.UNIFORM, null);

                    if (normalize) {
                        table.normalize(true);
                    }

                }
                
            } finally {
                if (reader!= null) {
                    reader.close();
                }
            }

            // Runs after the reader is closed. Each family index looks up its shared
            // FamilyStatistics with a fresh strict key, the same form prepareDistributions stored
            // it under.
            for (int i = 0; i < edges.length; i++) {

                if (cancellation != null && cancellation.getCancel()) {
                    throw new CancellationException();
                }

                List<VariableContext> family = families.get(i);

                FamilyStatistics familyStatistics = byDistribution.get(new DistributionKey(edges[i], true));
                
                Table table = familyStatistics.distribution.getTable();

                boolean hasCount = false;

                // hasCount and effectivePrior stay false and 0 when no weight was counted or the
                // distribution is a plain Table.
                double effectivePrior = 0.0;

                if (familyStatistics.total > 0)
                {
                    CLGaussian gg = familyStatistics.distribution instanceof CLGaussian ? (CLGaussian)familyStatistics.distribution : null;

                    if (gg != null)
                    {

                        GaussianSufficientStatistics[] childStats = familyStatistics.columnStatistics;
                        
                        // Every discrete column is estimated; hasCount turns true when any column
                        // returns a positive prior, and columns without data get NaN parameters.
                        for (int j = 0; j < table.size(); j++)
                        {
                            double c = estimateGaussianColumn(gg, childStats, j, false,proxyTypes); // AllowBackoff
                            if (c > 0.0)
                            {
                                hasCount = true;
                            }
                        }

                        GaussianSufficientStatistics extendedStatistics = familyStatistics.extendedStatistics;
                        CLGaussian extendedGaussian = familyStatistics.extendedGaussian;

                        // effectivePrior comes only from the extended statistics, which exist only
                        // when computeExtendedStatistics was set; the per-column results only
                        // drive hasCount.
                        if (extendedStatistics != null)
                        {
                            double extendedK = Combinations2.computeEffectiveCount(proxyTypes.getGaussianPrior(), extendedGaussian);

                            SingleValueHolder<Double> temp = new SingleValueHolder<Double>(0.0);

                            // Variances at or below 0 are replaced by 1e-6 for the solver, and
                            // covariances are read straight from the extended statistics.
                            Combinations2.solveIterative(extendedStatistics, extendedStatistics, extendedGaussian, 0, extendedK, 1e-13, true, 0.0, false, index -> {
                                double a = extendedStatistics.getVariance(index);
                                if (a <= 0.0) return 1e-6;
                                return a;
                            }, (i2, j2) -> extendedStatistics.getCovariance(i2, j2)
                            , temp);

                            effectivePrior = temp.value;
                        }
                    }
                }

                EdgeOption edgeOption = new EdgeOption(familyStatistics, hasCount, effectivePrior);

                // Called once per family in family order, duplicates included, each time with that
                // family's position and its EdgeOption.
                callback.invoke(i, edgeOption);
            }
    }

    /**
     * Lets through a variable with no evidence, or with evidence but no intervention; only
     * evidence that carries an intervention throws.
     */
    private static void checkEvidenceTypes(EvidenceTypes evidenceTypes) {
        if (evidenceTypes.getEvidenceType() == EvidenceType.NONE) {
            return;
        }
        if (evidenceTypes.getInterventionType() == InterventionType.NONE) {
            return;
        }
        throw new UnsupportedOperationException("This algorithm does not support learning with interventions.");
    }

    /**
     * Returns the prior value solveIterative leaves in its holder, using the effective count from
     * the Gaussian prior and a tolerance of 1e-13. A column without data instead returns 0 after
     * its means, variances and upper-triangle covariances (j < k) are set to NaN.
     */
    private static double estimateGaussianColumn(CLGaussian gg, GaussianSufficientStatistics[] gss, int column, boolean allowBackoffPrior, PriorCounts proxyTypes) {

        GaussianSufficientStatistics gs = gss[column];
        double prior = 0.0;

        if (!gs.hasData())
        {
            for (int j = 0; j < gg.getSortedContinuousHead().size(); j++)
            {
                gg.setMean(column, j, Double.NaN);
                gg.setVariance(column, j, Double.NaN);

                for (int k = j + 1; k < gg.getSortedContinuousHead().size(); k++)
                {
                    gg.setCovariance(column, j, k, Double.NaN);
                }
            }
        }
        else
        {
            double k = Combinations2.computeEffectiveCount(proxyTypes.getGaussianPrior(), gg);

            SingleValueHolder<Double> temp = new SingleValueHolder<Double>(0.0);

            Combinations2.solveIterative(gs, gs, gg, column, k, 1e-13, true, 0.0, false, index -> {
                double a = gs.getVariance(index);
                if (a <= 0.0) return 1e-6;
                return a;
            }, (i, j) -> gs.getCovariance(i, j)
            , temp);

            prior = temp.value;
        }

        return prior;

    }
    
    
    /**
     * Builds one distribution per family and, for each distinct family, the buffers the read loop
     * fills: state repeats, contemporal indexes, per-column Gaussian statistics and, optionally,
     * the one-hot extended layout.
     */
    private static void prepareDistributions(
            List<List<VariableContext>> families,
            Distribution[] edges,
            HashSet<Variable> contemporals,
            HashSet<Variable> temporals,
            Map<DistributionKey, FamilyStatistics> byDistribution,
            List<FamilyStatistics> familyStatisticsList,
            boolean computeExtendedStatistics) {

        for (int i = 0; i < families.size(); i++) {
            List<VariableContext> family = families.get(i);
            boolean hasContinuous = false;

            for (VariableContext vc : family) {
                // Tail variables are rejected, so every family member is a head variable.
                if (vc.isTail()) {
                    throw new UnsupportedOperationException();
                }

                if (vc.getTime()!=null) {
                    temporals.add(vc.getVariable());
                } else {
                    contemporals.add(vc.getVariable());
                }

                if (vc.getVariable().getValueType() == VariableValueType.CONTINUOUS) {
                    hasContinuous = true;
                }
            }

            Distribution distribution;
            // Any continuous member makes the family a CLGaussian; otherwise it is a plain Table.
            if (hasContinuous) {
                distribution = new CLGaussian(family);
            } else {
                distribution = new Table(family);
            }

            edges[i] = distribution;

            DistributionKey key = new DistributionKey(distribution, true);
            FamilyStatistics familyStatistics = byDistribution.get(key);
            // Only the first family of each equal group creates statistics; later equal families
            // reuse them, and their own distribution is kept only in edges.
            if (familyStatistics==null) {
                familyStatistics = new FamilyStatistics();
                familyStatistics.distribution = distribution;
                byDistribution.put(key,familyStatistics);
                familyStatisticsList.add(familyStatistics);
                Table table = familyStatistics.distribution.getTable();

                familyStatistics.stateRepeats = new int[table.getSortedVariables().size()];
                // A null entry in variableIndexes marks a temporal variable, and the read loop
                // uses that null to switch to the time-series lookup.
                familyStatistics.variableIndexes = new Integer[table.getSortedVariables().size()];

                for (int g = 0; g < table.getSortedVariables().size(); g++) {
                    familyStatistics.stateRepeats[g] = table.stateRepeat(g);
                    // only contemporal variables are mapped
                    if (table.getSortedVariables().get(g).getTime()==null) {
                        familyStatistics.variableIndexes[g] = table.getSortedVariables().get(g).getVariable().getIndex();
                    }
                }
                if (hasContinuous) {
                    CLGaussian gaussian = (CLGaussian) familyStatistics.distribution;

                    // One GaussianSufficientStatistics per discrete column, each sized by the
                    // number of continuous head variables.
                    familyStatistics.columnStatistics = new GaussianSufficientStatistics[table.size()];

                    for (int g = 0; g < table.size(); g++) {
                        familyStatistics.columnStatistics[g] = new GaussianSufficientStatistics(gaussian.getSortedContinuousHead().size());
                    }
                    familyStatistics.continuousIndexes = new Integer[gaussian.getSortedContinuousHead().size()];
                    familyStatistics.continuousValues = new double[gaussian.getSortedContinuousHead().size()];
                    for (int g = 0; g < gaussian.getSortedContinuousHead().size(); g++) {
                        if (gaussian.getSortedContinuousHead().get(g).getTime()==null) {
                            familyStatistics.continuousIndexes[g] = gaussian.getSortedContinuousHead().get(g).getVariable().getIndex();
                        }
                    }

                    if (computeExtendedStatistics) {

                        // continuous head variables, followed by one continuous indicator per discrete state
                        List<VariableContext> nextVariables = new ArrayList<VariableContext>();
                        Map<VariableContext,VariableContext> byVariable = new HashMap<VariableContext,VariableContext>();

                        for(int g=0;g<gaussian.getSortedContinuousHead().size();g++) {
                            VariableContext v = gaussian.getSortedContinuousHead().get(g);
                            nextVariables.add(v);
                            byVariable.put(v,v);
                        }

                        for (int g = 0; g < table.getSortedVariables().size(); g++) {

                            VariableContext v = table.getSortedVariables().get(g);

                            for (int s = 0; s < v.getVariable().getStates().size(); s++) {

                                // The random suffix makes each indicator's name distinct.
                                String mapping = UUID.randomUUID().toString();

                                // A variable named A, state 1 and a null time give the name
                                // A.1.null_ followed by the suffix, since Java turns a null
                                // Integer into null when concatenating.
                                Variable nextVariable = new Variable(v.getVariable().getName() + "." + s + "." + v.getTime()+"_"+mapping,VariableValueType.CONTINUOUS);

                                VariableContext nextVariableContext = new VariableContext(nextVariable,v.getTime());

                                nextVariables.add(nextVariableContext);

                                if (s==0) {
                                    // only map the first of each to the original
                                    byVariable.put(v,nextVariableContext);
                                }

                            }

                        }

                        familyStatistics.extendedStatistics = new GaussianSufficientStatistics(nextVariables.size());

                        familyStatistics.extendedValues = new double[nextVariables.size()];

                        CLGaussian extendedGaussian = new CLGaussian(nextVariables);

                        // The extended Gaussian holds only continuous variables, and its first
                        // table cell is set to 1.0.
                        extendedGaussian.getTable().set(0, 1.0);

                        familyStatistics.extendedGaussian = extendedGaussian;

                        familyStatistics.extendedOffsets = new int[table.getSortedVariables().size()];

                        // map to the position in the next table
                        for (int g = 0; g < table.getSortedVariables().size(); g++) {
                            // byVariable maps each discrete variable to its state-0 indicator, so
                            // extendedOffsets records that indicator's position among the extended
                            // variables.
                            VariableContext loc = gaussian.getTable().getSortedVariables().get(g);

                            VariableContext norc = byVariable.get(loc);

                            familyStatistics.extendedOffsets[g] = extendedGaussian.getSortedVariables().indexOf(norc, true);
                        }

                        familyStatistics.extendedContinuousIndexes = new int[gaussian.getSortedContinuousHead().size()];

                        // Each continuous head variable maps to itself, giving its position among
                        // the extended variables.
                        for (int g = 0; g < gaussian.getSortedContinuousHead().size(); g++) {
                            VariableContext loc = gaussian.getSortedContinuousHead().get(g);
                            familyStatistics.extendedContinuousIndexes[g] = extendedGaussian.getSortedVariables().indexOf(loc, true);
                        }

                    }
                }

            }
        }
    }

}
