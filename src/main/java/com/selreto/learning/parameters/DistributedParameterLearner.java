/*
 * Runs the initialization phases of parameter learning on a Distributer, with each phase split
 * into a driver method, a per-partition map method and a reduce method that communicate through
 * keyed entries. A driver method (accumulateWeights, initialTables, sampleCounts, buildTables)
 * writes a Phase marker and any input tables into the distributer's configuration, calls
 * distribute, checks that the reduced result key is present and loads it. The static map methods
 * rebuild the node families and statistic table specs, read evidence through an
 * EvidenceMatrixReader, compute partial results with ParameterSampler and save them under the
 * phase's result key. The reduce methods then merge those partials across inputs under the same
 * key. Inputs must be saved before distribute is called, because the map methods load them from
 * their reader.
 */
package com.selreto.learning.parameters;

import com.selreto.Distributer;
import com.selreto.NameValuesReader;
import com.selreto.NameValuesWriter;
import com.selreto.Network;
import com.selreto.RandomNumberGenerator;
import com.selreto.data.EvidenceReader;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.stream.XMLStreamException;

final class DistributedParameterLearner implements ParameterLearner {
    /**
     * Map side of buildTables: it loads the distributions the driver saved, counts statistics over
     * this partition's evidence and saves them for reduceCentroids to merge.
     */
    static void mapCentroids(Network network, 
                                               EvidenceReader data,
                                               DistributionWorkspace workspace,
                                               DistributionSpecifications specifications,
                                               GlobalStatistics model,
                                               ParameterLearningOptions options, 
                                               NameValuesReader reader,
                                               NameValuesWriter writer) {
        
        NodeSpec[] aes = DistributionSpecifications.buildFamilies(network,workspace,specifications,model,options);
        // These are the distributions that accumulateWeights, sampleCounts and
        // buildTables store under this key.
        Double[][][] distributions = CountVector.loadDoubleTables("23649F1A-12C0-444F-824D-CF54B145E8C3",reader,aes);
        
        // Moment statistics are requested only when initialization uses CLUSTERING, and the flag
        // shapes the table specs the evidence reader is built from; the same four setup steps
        // appear in every map method.
        boolean requiresMoments = options.getInitialization().getMethod() == InitializationMethod.CLUSTERING;
        TableSpec[] statisticTableSpecs = DistributionSpecifications.createStatistics(aes,workspace,model,requiresMoments);
        EvidenceMatrixReader matrixReader = new EvidenceMatrixReader(network,data,statisticTableSpecs);
        Counts[][] statistics = ParameterSampler.buildTables(matrixReader, distributions);
        // This is the key that buildTables checks for and reduceCentroids merges.
        CountVector.saveTables("868A3087-BAAE-4AFD-A683-89511B79A9CC",statistics,writer, aes);        
    }
    
    /**
     * Map side of sampleCounts: it loads distributions and proportions from the configuration,
     * draws weighted accumulations for this partition with its own rng, and saves one table set.
     */
    static void mapSamples(Network network, 
                                               EvidenceReader data,
                                               DistributionWorkspace workspace,
                                               DistributionSpecifications specifications,
                                               GlobalStatistics model,
                                               ParameterLearningOptions options,
                                               RandomNumberGenerator rng, 
                                               NameValuesReader reader,
                                               NameValuesWriter writer) {
        
        NodeSpec[] aes = DistributionSpecifications.buildFamilies(network,workspace,specifications,model,options);
        Double[][][] distributions = CountVector.loadDoubleTables("23649F1A-12C0-444F-824D-CF54B145E8C3",reader,aes);
        // These proportions are written by sampleCounts and handed to the sampler as sums.
        double[] sums = CountVector.loadDoubleArray("2AA73922-274E-4514-A572-0AB8D1894C68", reader);
        
        boolean requiresMoments = options.getInitialization().getMethod() == InitializationMethod.CLUSTERING;
        TableSpec[] statisticTableSpecs = DistributionSpecifications.createStatistics(aes,workspace,model,requiresMoments);
        EvidenceMatrixReader matrixReader = new EvidenceMatrixReader(network,data,statisticTableSpecs);
        Double[][][] accumulations = ParameterSampler.accumulateWeightsSamples(matrixReader, DistributionSpecifications.getStateCounts(aes), rng, distributions, sums);
        // This is the key that sampleCounts expects; reduceSamples concatenates
        // these outputs across inputs.
        CountVector.saveDoubleTables("F7AE8DC1-B08A-443C-B0EE-90C61C696998",accumulations,writer, aes);        
    }
    
    /**
     * Map side of accumulateWeights: it loads the driver's distributions and reduces this
     * partition's evidence to a single weight vector.
     */
    static void mapAssignments(Network network, 
                                               EvidenceReader data,
                                               DistributionWorkspace workspace,
                                               DistributionSpecifications specifications,
                                               GlobalStatistics model,
                                               ParameterLearningOptions options,                                              
                                               NameValuesReader reader,
                                               NameValuesWriter writer) {
        
        NodeSpec[] aes = DistributionSpecifications.buildFamilies(network,workspace,specifications,model,options);
        Double[][][] distributions = CountVector.loadDoubleTables("23649F1A-12C0-444F-824D-CF54B145E8C3",reader,aes);
        
        boolean requiresMoments = options.getInitialization().getMethod() == InitializationMethod.CLUSTERING;
        TableSpec[] statisticTableSpecs = DistributionSpecifications.createStatistics(aes,workspace,model,requiresMoments);        
        EvidenceMatrixReader matrixReader = new EvidenceMatrixReader(network,data,statisticTableSpecs);
        double[] weightSums = ParameterSampler.accumulateWeights(matrixReader, DistributionSpecifications.getStateCounts(aes), distributions);
        // This vector is summed element by element in reduceAssignments and read back by accumulateWeights.
        CountVector.saveDoubleArray("1BBD4667-97B0-4A76-8361-25B78ED85D8A", writer, weightSums);
    }
    
    /**
     * Runs every phase; its configuration is the channel through which Phase markers and input
     * tables reach the map methods.
     */
    private Distributer<DistributerContext> distributer;
    /**
     * Node families that lay out every table this learner saves to or loads from the distributer.
     */
    private NodeSpec[] aes;
    
    /**
     * Only distributer is checked for null; aes is kept as passed.
     */
    public DistributedParameterLearner(Distributer<DistributerContext> distributer, NodeSpec[] aes) {
        if (distributer == null) {
            throw new NullPointerException();
        }        
        this.distributer = distributer;
        this.aes = aes;
    }
    
    /**
     * Driver for the sum phase: it publishes the Phase marker and the distributions, distributes,
     * and returns the vector that reduceAssignments summed across partitions. Map workers take
     * state counts from the families they rebuild.
     */
    @Override
    public final double[] accumulateWeights(int[] stateCounts, Double[][][] distributions) {
        
        ModelFiles.writeString("Phase", "2E42A61A-A36E-4490-81DD-84499DD64EE7", distributer.getConfiguration());       
                    
         CountVector.saveDoubleTables("23649F1A-12C0-444F-824D-CF54B145E8C3", distributions, distributer.getConfiguration(),aes);
             
        NameValuesReader reader = distributer.distribute(new DistributerContext("Initialization - Sum"));
        // A missing key means no reducer output reached the reader, so the method fails before
        // trying to read an absent entry.
        if (!reader.contains("1BBD4667-97B0-4A76-8361-25B78ED85D8A")) {
            throw new IllegalStateException("Initialization - reducer has not been aggregated");
        }
        
        InputStream stream = reader.read("1BBD4667-97B0-4A76-8361-25B78ED85D8A");
        // The stream is closed in finally even when parsing throws; a failed close is rethrown
        // unchecked.
        try {
            double[] items = CountVector.readDoubleArray(stream);
            return items;
        } finally {
            closeQuietly(stream);
        }
    }
    
    @Override
    public final Double[][][] initialTables(RandomNumberGenerator rng) {
        // Only the phase marker is written. The result key is the one written by
        // mapInitialSamples and reduceInitialSamples.
        ModelFiles.writeString("Phase", "PhaseInitializationInitial", this.distributer.getConfiguration());
        NameValuesReader reader = this.distributer.distribute(new DistributerContext("Initialization - Initial"));
        if (!reader.contains("A11F85FE-EDC8-49D5-A31B-E4B70FF21186")) {
            throw new IllegalStateException("Initialization - reducer has not been aggregated");
        }
        // Tables are read with this learner's aes, so they must have been saved with the same
        // families.
        Double[][][] items = CountVector.loadDoubleTables("A11F85FE-EDC8-49D5-A31B-E4B70FF21186", reader, aes);        
        return items;
    }

    /**
     * Driver for the sampling phase: it publishes distributions and proportions, distributes, and
     * returns the concatenation reduceSamples built from every partition's accumulations.
     */
    @Override
    public final Double[][][] sampleCounts(int[] stateCounts, RandomNumberGenerator rng,Double[][][] distributions, double[] proportions) {
        
        ModelFiles.writeString("Phase", "0E7FF671-5932-45FC-BD6A-3F11D027FAE7", distributer.getConfiguration());
           
        CountVector.saveDoubleTables("23649F1A-12C0-444F-824D-CF54B145E8C3", distributions, distributer.getConfiguration(), aes);       
        // The proportions share the configuration with the distributions; mapSamples
        // reads them back under this key.
        CountVector.saveDoubleArray("2AA73922-274E-4514-A572-0AB8D1894C68", distributer.getConfiguration(),proportions);
             
        NameValuesReader reader = this.distributer.distribute(new DistributerContext("Initialization - new"));
        if (!reader.contains("F7AE8DC1-B08A-443C-B0EE-90C61C696998")) {
            throw new IllegalStateException("Initialization - reducer has not been aggregated");
        }
        
        Double[][][] items = CountVector.loadDoubleTables("F7AE8DC1-B08A-443C-B0EE-90C61C696998", reader, aes);        
        return items;
    }

    /**
     * Turns an IOException from close into a RuntimeException, so callers in finally blocks need
     * no checked handling; the failure is still thrown, not swallowed.
     */
    private static void closeQuietly(InputStream stream) {
        try {
            stream.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Driver for the membership phase: it publishes the distributions, distributes, and returns
     * the counts that reduceCentroids merged across partitions.
     */
    @Override
    public final Counts[][] buildTables(Double[][][] distributions) {
        
        ModelFiles.writeString("Phase", "C9C104D8-C9C4-4ECF-ADC1-11FD057C847A", distributer.getConfiguration());
        
        // This is the same key that mapCentroids loads its distributions from.
        CountVector.saveDoubleTables("23649F1A-12C0-444F-824D-CF54B145E8C3", distributions, distributer.getConfiguration(), aes);
        
        NameValuesReader reader = distributer.distribute(new DistributerContext("Initialization - membership"));
        if (!reader.contains("868A3087-BAAE-4AFD-A683-89511B79A9CC")) {
            throw new IllegalStateException("Initialization - reducer has not been aggregated");
        }
        
        Counts[][] statistics = CountVector.loadTables("868A3087-BAAE-4AFD-A683-89511B79A9CC", reader,aes);
        return statistics;
    }
    
    /**
     * Map side of initialTables: it needs no input tables from the driver, draws a starting table
     * set from this partition's evidence with rng, and saves it for reduceInitialSamples.
     */
    public static void mapInitialSamples(Network network, 
                                               EvidenceReader data,
                                               DistributionWorkspace workspace,
                                               DistributionSpecifications specifications,
                                               GlobalStatistics model,
                                               ParameterLearningOptions options,
                                               RandomNumberGenerator rng,
                                               NameValuesWriter writer) {
        
        NodeSpec[] aes = DistributionSpecifications.buildFamilies(network,workspace,specifications,model,options);
        boolean requiresMoments = options.getInitialization().getMethod() == InitializationMethod.CLUSTERING;
        TableSpec[] statisticTableSpecs = DistributionSpecifications.createStatistics(aes,workspace,model,requiresMoments);
        EvidenceMatrixReader matrixReader = new EvidenceMatrixReader(network,data,statisticTableSpecs);
        Double[][][] distributions = ParameterSampler.drawInitialTables(matrixReader, rng);
        
        CountVector.saveDoubleTables("A11F85FE-EDC8-49D5-A31B-E4B70FF21186",distributions,writer, aes);        
    }
    
    /**
     * Adapts a cursor over reducer inputs into a cursor of the initial-sample tables each input
     * holds, loaded with aes under the key mapInitialSamples writes.
     */
    static final class ResultSource implements Cursor<Double[][][]> {
        private NodeSpec[] aes;
        private Cursor<NameValuesReader> source;
        private Double[][][] current;
        public ResultSource(Network network, NodeSpec[] aes, Cursor<NameValuesReader> source) {
            this.source = source;
            this.aes = aes;
        }
        
        @Override
        public final void close() {
            this.source.close();
        }
        
        @Override
        public final boolean advance() {
            boolean b;
            // Tables are loaded on each successful advance, so getCurrent returns the same arrays
            // until the next one; it returns null before the first advance and keeps the last
            // loaded tables once the source is exhausted.
            if (b = this.source.advance()) {
                ResultSource obj = this;
                obj.current = CountVector.loadDoubleTables("A11F85FE-EDC8-49D5-A31B-E4B70FF21186",obj.source.getCurrent(),obj.aes);
            }
            return b;
        }

        @Override
        public final Double[][][] getCurrent() {
            return this.current;
        }
    }
    
    /**
     * Sums the weight vectors of all inputs element by element, so [1, 2] and [3, 4] give [4, 6];
     * vectors of different lengths raise IllegalStateException.
     */
    public static void reduceAssignments(Cursor<NameValuesReader> inputs, NameValuesWriter writer) {
        double[] current = null;
        while (inputs.advance()) {
            NameValuesReader values = inputs.getCurrent();
            InputStream stream = values.read("1BBD4667-97B0-4A76-8361-25B78ED85D8A");
            try {
                double[] items = CountVector.readDoubleArray(stream);
                if (current == null) {
                    // The first vector read is kept and then updated in place by every later
                    // input.
                    current = items;
                } else {
                    if (current.length != items.length) {
                        throw new IllegalStateException();
                    }
                    
                    for (int i = 0; i < current.length; i++) {
                        current[i] += items[i];
                    }
                }
            } finally {
                closeQuietly(stream);
            }
        }
        
        // A final copy is needed because the lambda can't capture the reassigned local; if the
        // cursor yielded nothing, this is null when handed to writeDoubleArray.
        final double[] result = current;
        writer.write("1BBD4667-97B0-4A76-8361-25B78ED85D8A", output -> {
            try {
                CountVector.writeDoubleArray(result, output);
            } catch (XMLStreamException xe) {
                throw new RuntimeException(xe);
            }
        });
    }
    
    /**
     * Merges count tables across inputs: for each node i and table j, every input's values must
     * match the first input's exactly, and only the weights are added.
     */
    public static void reduceCentroids(NodeSpec[] aes, Cursor<NameValuesReader> inputs, NameValuesWriter writer) {
        
        Counts[][] statistics = null;
        
        while (inputs.advance()) {
            NameValuesReader values = inputs.getCurrent();
            
            Counts[][] items = CountVector.loadTables("868A3087-BAAE-4AFD-A683-89511B79A9CC",values,aes);
            if (statistics == null) {
                statistics = items;
            } else {
                for (int i = 0; i < aes.length; i++) {
                    Counts[] current = statistics[i];
                    Counts[] newItems = items[i];
                    if (current.length != newItems.length) {
                        throw new IllegalStateException();
                    }
                    for (int j = 0; j < current.length; j++) {
                        Counts oldNode = current[j];
                        Counts newNode = newItems[j];
                        for (int k = 0; k < oldNode.size(); k++) {
                            boolean oldIsNull = oldNode.valueAt(k) == null;
                            boolean newIsNull = newNode.valueAt(k) == null;
                            // Null on one side only, or unequal non-null values, means the inputs
                            // disagree on a table's values, and the whole merge aborts.
                            if (oldIsNull ? !newIsNull : !oldNode.valueAt(k).equals(newNode.valueAt(k))) {
                                throw new IllegalStateException();
                            }
                        }   
                        
                        // With equal values and weights 2.5 and 4, the slot in the first input's
                        // array is replaced by a WeightedVector holding a copy of those values and
                        // weight 6.5.
                        current[j] = new WeightedVector(oldNode.copyValues(),oldNode.getWeight() + newNode.getWeight());
                    }
                }
            }
        }
        
        // With no inputs, statistics is still null when it is saved.
        CountVector.saveTables("868A3087-BAAE-4AFD-A683-89511B79A9CC",statistics,writer,aes);
    }
    
    /**
     * Concatenates each node's sampled rows across inputs in cursor order, so 2 rows from the
     * first input and 3 from the second give 5 rows for that node; nothing is summed or
     * reweighted.
     */
    public static void reduceSamples(NodeSpec[] aes, Cursor<NameValuesReader> inputs, NameValuesWriter writer) {
        List<List<Double[]>> parents = new ArrayList<List<Double[]>>(aes.length);
        for (int i = 0; i < aes.length; i++) {
            parents.add(new ArrayList<Double[]>());
        }
        
        while (inputs.advance()) {
            NameValuesReader values = inputs.getCurrent();
            Double[][][] items = CountVector.loadDoubleTables("F7AE8DC1-B08A-443C-B0EE-90C61C696998", values, aes);
            for (int i = 0; i < aes.length; i++) {
                List<Double[]> current = parents.get(i);
                current.addAll(Arrays.asList(items[i]));                
            }            
        }
        
        // A node that received no rows gets an empty row array rather than null.
        Double[][][] result = new Double[aes.length][][];
        for (int i = 0; i < result.length; i++) {
            List<Double[]> val = parents.get(i);
            result[i] = val.toArray(new Double[val.size()][]);
        }
        
        CountVector.saveDoubleTables("F7AE8DC1-B08A-443C-B0EE-90C61C696998", result, writer, aes);
    }
    
    public static void reduceInitialSamples(Network network,
                                            NodeSpec[] aes,
                                            Cursor<NameValuesReader> data,
                                            NameValuesWriter writer,
                                            RandomNumberGenerator rng) {
        ResultSource source = new ResultSource(network,aes,data);
        // Each input's initial tables reach LearningHelpers.accumulate through ResultSource with a
        // constant weight of 1.0 and a count of 1, plus factories for the two array levels of the
        // result; the outcome is saved under the key initialTables loads.
        Double[][][] result = LearningHelpers.accumulate(source, arg -> 1.0, 1, rng,
                count -> new Double[count.intValue()][],
                count -> new Double[count.intValue()][][]);
        CountVector.saveDoubleTables("A11F85FE-EDC8-49D5-A31B-E4B70FF21186", result, writer, aes);
    }
    
    
}
