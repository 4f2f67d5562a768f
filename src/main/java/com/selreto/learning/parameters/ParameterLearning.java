/*
 * Learns the distributions of a network's nodes from evidence with an expectation-and-update loop,
 * run either in one process or spread over workers. A run first computes global statistics over
 * the data. Next it may give starting values to the distributions by random sampling or by
 * clustering. Then each iteration queries an inference engine per record, adds the weighted
 * posterior cells and Gaussian sums into per-distribution statistics, and rebuilds every learnable
 * distribution from them with priors until a tolerance, a stop, cancellation or the iteration
 * limit ends the loop. In distributed mode each step writes a named phase and its model into the
 * distributer configuration; learnDistributedMapper and learnDistributedReducer handle that phase
 * on the workers and sum their outputs under the same entry name. Networks with noisy nodes are
 * learned on a decomposed copy whose results are mapped back.
 */
package com.selreto.learning.parameters;

import com.selreto.CLGaussian;
import com.selreto.Cancellation;
import com.selreto.CausalObservability;
import com.selreto.CollectionAction;
import com.selreto.Distributer;
import com.selreto.Distribution;
import com.selreto.HeadTail;
import com.selreto.Link;
import com.selreto.NameValuesReader;
import com.selreto.NameValuesWriter;
import com.selreto.Network;
import com.selreto.NetworkMonitor;
import com.selreto.Node;
import com.selreto.NodeDistributionKey;
import com.selreto.NodeDistributionKind;
import com.selreto.NodeDistributions;
import com.selreto.NoisyOrder;
import com.selreto.NoisyType;
import com.selreto.NotSpdException;
import com.selreto.ParameterCountOptions;
import com.selreto.ParameterCounter;
import com.selreto.RandomDefault;
import com.selreto.RandomNumberGenerator;
import com.selreto.State;
import com.selreto.Stop;
import com.selreto.Table;
import com.selreto.TableAccessor;
import com.selreto.TableIterator;
import com.selreto.TemporalType;
import com.selreto.Variable;
import com.selreto.VariableContext;
import com.selreto.VariableContextCollection;
import com.selreto.VariableKind;
import com.selreto.data.DefaultReadOptions;
import com.selreto.data.EvidenceReader;
import com.selreto.data.EvidenceReaderCommand;
import com.selreto.data.distributed.EvidencePartition;
import com.selreto.inference.DecisionAlgorithm;
import com.selreto.inference.DefaultEvidence;
import com.selreto.inference.Evidence;
import com.selreto.inference.EvidenceType;
import com.selreto.inference.EvidenceTypes;
import com.selreto.inference.InconsistentEvidenceException;
import com.selreto.inference.Inference;
import com.selreto.inference.InferenceFactory;
import com.selreto.inference.InterventionType;
import com.selreto.inference.QueryDistribution;
import com.selreto.inference.QueryDistributionCollection;
import com.selreto.inference.QueryOptions;
import com.selreto.inference.QueryOutput;

import java.io.IOException;
import java.io.InputStream;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.xml.stream.XMLStreamException;

/**
 * An instance ties a network to an inference factory for local learning. The static members carry
 * the whole algorithm, so the distributed entry points and the mapper and reducer need no
 * instance.
 */
public final class ParameterLearning {

    private Network network;
    private InferenceFactory factory;
    /**
     * Registered on the network in the constructor; learn consults it so an instance stops working
     * for good once the network's structure changes.
     */
    private StructureMonitor monitor = new StructureMonitor();

    public ParameterLearning(Network network, InferenceFactory factory) {
        if(network == null)
            throw new NullPointerException("network");

        if(factory == null)
            throw new NullPointerException("factory");
        
        this.network = network;
        // The monitor must be attached before any learning so that node, variable, link or state
        // edits made between calls are seen by learn.
        this.network.addMonitor(monitor);
        this.factory = factory;
        @SuppressWarnings("unused") int nodeCount = network.getNodes().size();
    }

	public final Network getNetwork(){
        return this.network;
    }

    /**
     * Returns whether a node's distribution of the given order is updated. Excluded nodes never
     * are. With no specifications every other node and order is learnable; with specifications
     * only pairs that have a matching specification are. For example, a specification list naming
     * only node A order 0 makes A order 1 and every other node unlearnable.
     */
    static boolean isLearnable(DistributionSpecifications distributionSpecifications, Node node, int order){
        if(LearningHelpers.isExcluded(node, true))
            return false;

        if(distributionSpecifications == null)
            return true;

        DistributionSpecification specification;
        if((specification = distributionSpecifications.getSpecification(node, order)) != null)
            return true;

        return false;
    }
    
    /**
     * Hands a freshly computed distribution to the callback of the matching specification, if it
     * has one. Keys that carry a related node are rejected here, so callers must pass keys with a
     * null related node. Without specifications, or with none for this node and order, nothing
     * happens.
     */
    private static void notifySpecification(DistributionSpecifications distributionSpecifications, 
                                            Node node, NodeDistributionKey key, Distribution distribution){
        if(distributionSpecifications == null)
            return;

        if(key.getRelatedNode() != null)
            throw new UnsupportedOperationException();
        
        DistributionSpecification specification;
        if((specification = distributionSpecifications.getSpecification(node, key.getOrder())) == null)
            return;
        
        if(specification.getCallback() != null)
            specification.getCallback().invoke(node, key, distribution);
    }

    /**
     * Decides whether a distribution is given starting values before iterating. Excluded nodes and
     * distributions that cannot be updated return false, and noisy nodes must already have been
     * decomposed. With no specifications every distribution counts as specified and the global
     * option decides. A specification's own Initialize flag overrides the global option;
     * unspecified pairs are never initialized. For example, a specification with a null Initialize
     * flag and a global option of true gives true.
     */
    static boolean shouldInitialize(DistributionSpecifications distributionSpecifications, 
                                            Node node, int order, InitializationOptions initializationOptions){
        if(LearningHelpers.isExcluded(node, true))
            return false;

        if(node.getDistributionOptions().getNoisyType() != NoisyType.NONE)
            throw new IllegalStateException();

        if(!node.getDistributions().canUpdate(new NodeDistributionKey(order, null)))
            return false;
        
        boolean init;
        boolean isSpecified;

        init = false;
        isSpecified = false;
        
        if(distributionSpecifications == null){
            isSpecified = true;
            init = initializationOptions.getInitializeDistributions();
        }
        else
        {
            DistributionSpecification specification;
            if((specification = distributionSpecifications.getSpecification(node, order)) != null){
                isSpecified = true;
                if(specification.getInitialize() != null)
                    init = specification.getInitialize();
                else
                    init = initializationOptions.getInitializeDistributions();
            }
        }

        // A specified distribution that is neither initialized nor present has no starting point
        // for learning, so this combination is rejected rather than silently skipped.
        if(isSpecified && !init){
            if(node.getDistributions().get(order) == null)
                throw new IllegalStateException(String.format(
                    "Cannot learn node [%s] distribution order [%d] when initialization is set to false, and the distribution is null.",
                    node.getName(), order));
        }
        return init;
    }

    /**
     * Learns every learnable distribution, since a null specification list makes isLearnable
     * accept every node that is not excluded.
     */
    public final ParameterLearningOutput learn(EvidenceReaderCommand readerCommand, ParameterLearningOptions options){
        return this.learn(readerCommand, (List<DistributionSpecification>)null, options);
    }

    /**
     * Runs the aggregating side of one distributed phase. It reads the phase name, the network,
     * the optional specifications and the options from the configuration. Then it consumes every
     * mapper output from the inputs and writes a single combined entry that the driving side reads
     * back. The phase names must match those written by the driving code and handled by
     * learnDistributedMapper.
     */
    public static void learnDistributedReducer(Iterable<NameValuesReader> inputs, NameValuesReader configuration, NameValuesWriter output) 
    {
        // Wrapped in a cursor so each branch can step through the inputs once, and so the finally
        // block can close them on any outcome.
        Cursor<NameValuesReader> readers = new IteratorCursor<>(inputs.iterator());
        try
        {
            Cursor<NameValuesReader> cursor = readers;

            NameValuesReader configurationReader = configuration;
            if (configurationReader == null)
            {
                throw new NullPointerException("configuration");
            }
            NameValuesWriter outputWriter = output;
            if (outputWriter == null)
            {
                throw new NullPointerException("output");
            }

            // The phase is stored as UTF-8 text; a null phase matches no branch and ends in the
            // not-recognized exception.
            InputStream is = configurationReader.read("Phase");
            String phase = LearningHelpers.readString(is, "UTF-8");

            Network network = ModelFiles.readNetwork("Network", configurationReader);
            DistributionSpecifications distributionSpecifications;
            List<DistributionSpecification> specifications = readSpecifications(network, configurationReader);
            ParameterLearningOptions learningOptions = ModelFiles.readOptions("ParameterLearningOptions", configurationReader);

            if ((phase != null ? phase.equals("PhaseGlobalStatistics") : false))
            {
                // Sums the global statistics from every mapper. The first record read becomes the
                // accumulator and later ones are added into it in place, so no separate zero
                // object is needed.
                GlobalStatistics aggregateGlobalStatistics = null;
                do
                {
                    if(!cursor.moveNext()) break;
                    distributionSpecifications = (specifications == null) ? null : new DistributionSpecifications(specifications);
                    GlobalStatistics model1 = ModelFiles.readModel("GlobalStatistics", network, distributionSpecifications, 
                        cursor.current());

                    if (aggregateGlobalStatistics == null)
                        aggregateGlobalStatistics = model1;
                    else
                        aggregateGlobalStatistics.add(model1);
                } while (true);
    			
                // With no inputs there is nothing to write, so an empty input set is an error
                // rather than an empty result.
                if (aggregateGlobalStatistics == null)
                    throw new IllegalStateException("Nothing to aggregate");

                GlobalStatistics.write(aggregateGlobalStatistics, "GlobalStatistics", outputWriter);
            }
            else if ((phase != null ? phase.equals("PhaseInitializationInitial") : false))
            {
                // With a fixed seed in the options the reducer draws the same initial samples on
                // every run; without one resolveSeed picks a fresh seed each call.
                int seed = resolveSeed(learningOptions);
                RandomDefault randomNumberGenerator = new RandomDefault(seed);
                distributionSpecifications = (specifications == null) ? null : new DistributionSpecifications(specifications);
                GlobalStatistics globalStatistics = ModelFiles.readModel("GlobalStatistics", network, distributionSpecifications, 
                    configurationReader);
                // The families are built from the aggregated global statistics the driver placed
                // in the configuration, so the reducer sees the same family layout as the mappers.
                DistributedParameterLearner.reduceInitialSamples(network, DistributionSpecifications.buildFamilies(network, 
                    new DistributionWorkspace(network, learningOptions), distributionSpecifications, globalStatistics, 
                    learningOptions), cursor, outputWriter, randomNumberGenerator);
            }
            else
            {
                // The phase named by this literal reduces the per-family samples produced by the
                // matching mapper branch, which calls mapSamples.
                if (((phase != null ? phase.equals("0E7FF671-5932-45FC-BD6A-3F11D027FAE7") : false)))
                {
                    distributionSpecifications = (specifications == null) ? null : new DistributionSpecifications(specifications);
                    GlobalStatistics globalStatistics = ModelFiles.readModel("GlobalStatistics", network, distributionSpecifications, 
                        configurationReader);
                    NodeSpec[] learningFamilies = DistributionSpecifications.buildFamilies(network, new DistributionWorkspace(network, learningOptions), distributionSpecifications, globalStatistics, 
                        learningOptions);
                    DistributedParameterLearner.reduceSamples(learningFamilies, cursor, outputWriter);
                }
                else
                {
                    // The phase named by this literal reduces cluster centroids sent by the
                    // mappers' mapCentroids branch, using the same family layout.
                    if (((phase != null ? phase.equals("C9C104D8-C9C4-4ECF-ADC1-11FD057C847A") : false)))
                    {
                        distributionSpecifications = (specifications == null) ? null : new DistributionSpecifications(specifications);
                        GlobalStatistics globalStatistics = ModelFiles.readModel("GlobalStatistics", network, distributionSpecifications, 
                            configurationReader);
                        NodeSpec[] learningFamilies = DistributionSpecifications.buildFamilies(network, new DistributionWorkspace(network, learningOptions), distributionSpecifications, globalStatistics, 
                            learningOptions);
                        DistributedParameterLearner.reduceCentroids(learningFamilies, cursor, outputWriter);
                    }
                    else
                    {
                        // The phase named by this literal combines assignments and needs no
                        // network model, global statistics or families.
                        if (((phase != null ? phase.equals("2E42A61A-A36E-4490-81DD-84499DD64EE7") : false)))
                        {
                            DistributedParameterLearner.reduceAssignments(cursor, outputWriter);
                        }
                        else
                        {
                            // The phase named by this literal combines the clustered statistics
                            // from the mappers' mapClusteredStatistics branch.
                            if (((phase != null ? phase.equals("CF6EA65A-288B-49B3-8550-F81FD8E3A62E") : false)))
                            {
                                LearningHelpers.reduceClusteredStatistics(network, new DistributionWorkspace(network, learningOptions), 
                                    cursor, outputWriter);
                            }
                            else
                            {
                                if ((phase != null ? phase.equals("PhaseInitialization") : false))
                                {
                                    // The workspace only shapes how ParameterStatistics are
                                    // written for this network and options; it holds no learned
                                    // state here.
                                    DistributionWorkspace context = new DistributionWorkspace(network, learningOptions);

                                    // Initialization statistics from every mapper are summed and
                                    // written back under the same entry name that
                                    // initializeDistributed expects to read.
                                    ParameterStatistics aggregate = aggregateStatistics(
                                        cursor,
                                        "InitializationStatistics",
                                        network,
                                        specifications,
                                        learningOptions);

                                    ParameterStatistics.write(
                                        aggregate,
                                        "InitializationStatistics",
                                        network,
                                        context,
                                        outputWriter);
                                }
                                else
                                {
                                    if ((phase != null ? phase.equals("PhaseIteration") : false))
                                    {
                                        DistributionWorkspace context = new DistributionWorkspace(network, learningOptions);

                                        // Per-iteration expected counts from each partition are
                                        // summed; runIteration reads this entry back and fails if
                                        // it is absent.
                                        ParameterStatistics aggregate = aggregateStatistics(
                                            cursor,
                                            "IterationStatistics",
                                            network,
                                            specifications,
                                            learningOptions);

                                        ParameterStatistics.write(
                                            aggregate,
                                            "IterationStatistics",
                                            network,
                                            context,
                                            outputWriter);
                                    }
                                    else
                                    {
                                        if ((phase != null ? phase.equals("PhaseFinalStatistics") : false))
                                        {
                                            // Final statistics carry the log-likelihood of each
                                            // partition, and summing them gives the log-likelihood
                                            // of the whole data set that finishLearning turns into
                                            // BIC.
                                            NoisyNodeConverter aggregate = null;
                                            do 
                                            {
                                                if(!cursor.moveNext()) break;
                                                {
                                                    NoisyNodeConverter recordStatistics = new NoisyNodeConverter();

                                                    {
                                                        InputStream statisticsStream = null;
                                                        try
                                                        {
                                                            // XML failures while reading are rethrown unchecked,
                                                            // and the stream is closed in the finally block even
                                                            // then.
                                                            statisticsStream = cursor.current().read("FinalStatistics");
                                                            try
                                                            {
                                                                recordStatistics.read(statisticsStream);
                                                            }
                                                            catch (XMLStreamException ex)
                                                            {
                                                                throw new java.lang.RuntimeException(ex);
                                                            }
                                                        }
                                                        finally
                                                        {
                                                            if (statisticsStream != null)
                                                            {
                                                                try
                                                                {
                                                                    statisticsStream.close();
                                                                }
                                                                catch (java.io.IOException ex)
                                                                {
                                                                    throw new java.lang.RuntimeException(ex);
                                                                }
                                                            }
                                                        }
                                                    }

                                                    if (aggregate == null)
                                                    {
                                                        aggregate = recordStatistics;
                                                    }
                                                    else
                                                    {
                                                        aggregate.add(recordStatistics);
                                                    }
                                                }
                                            } while (true);

                                            if (aggregate == null)
                                            {
                                                throw new IllegalStateException("Nothing to aggregate");
                                            }

                                            // The lambda below can only capture an effectively
                                            // final local, so the loop's accumulator is copied
                                            // into one.
                                            final NoisyNodeConverter finalAggregate = aggregate;

                                            outputWriter.write("FinalStatistics", stream -> {
                                                try
                                                {
                                                    finalAggregate.write(stream);
                                                }
                                                catch (javax.xml.stream.XMLStreamException ex)
                                                {
                                                    throw new java.lang.RuntimeException(ex);
                                                }
                                            });
                                            
                                        }
                                        else
                                        {
                                            // Any phase name not handled above, including a null
                                            // one, stops the reducer.
                                            throw new IllegalStateException(String.format("Phase [%s] not recognized",
                                                phase));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        finally
        {
            // Closing here runs on success and on every exception thrown by a phase branch.
            readers.close();
        }

    }

    /**
     * Reads the named statistics entry from each reader and sums them, the first becoming the
     * accumulator. An empty reader group is an error because there would be nothing to return.
     */
    private static ParameterStatistics aggregateStatistics(Cursor<NameValuesReader> readerGroup, String entryName, 
                                                           Network network, List<DistributionSpecification> distributionSpecifications,
                                                           ParameterLearningOptions options)
    {
        ParameterStatistics aggregate = null;
        do 
        {
            if(!readerGroup.moveNext()) break;
            {
                if (distributionSpecifications != null)
                {
                    new DistributionSpecifications(distributionSpecifications);
                }

                // Each record is read into its own ParameterStatistics with a fresh workspace, so
                // records never share buffers before being added.
                ParameterStatistics recordStatistics = readStatistics(entryName, network, readerGroup.current(), options);

                if (aggregate == null)
                {
                    aggregate = recordStatistics;
                }
                else
                {
                    aggregate.add(recordStatistics);
                }
            }
        } while (true);

        if (aggregate == null)
        {
            throw new IllegalStateException("Nothing to aggregate");
        }
        return aggregate;
    }

    /**
     * Specifications are optional in the configuration; a null return means no specifications,
     * which isLearnable reads as every non-excluded distribution being learnable.
     */
    private static List<DistributionSpecification> readSpecifications(Network network, NameValuesReader configurationReader)
    {
        if (configurationReader.contains("DistributionSpecifications"))
        {
            InputStream specificationsStream = null;
            try
            {
                specificationsStream = configurationReader.read("DistributionSpecifications");
                try
                {
                    // XML read errors become unchecked exceptions, and the stream is closed in the
                    // finally block on both paths.
                    return DistributionSpecification.read(network, specificationsStream);
                }
                catch (XMLStreamException ex)
                {
                    throw new java.lang.RuntimeException(ex);
                }
            }
            finally
            {
                if (specificationsStream != null)
                {
                    try
                    {
                        specificationsStream.close();
                    }
                    catch (java.io.IOException ex)
                    {
                        throw new java.lang.RuntimeException(ex);
                    }
                }
            }
        }
        else
        {
            return null;
        }
    }

    /**
     * Runs the worker side of one distributed phase over one partition of the evidence. It reads
     * the same phase, network, specifications and options the reducer reads. It opens a reader on
     * the partition and writes one entry whose name the reducer aggregates. All parameters must be
     * non-null.
     */
    public static void learnDistributedMapper(EvidencePartition<DistributedMapperContext> partition, NameValuesReader configuration,
                                              NameValuesWriter output, InferenceFactory factory){
        if(partition == null)
            throw new NullPointerException("partition");

        NameValuesReader configurationReader = configuration;
        if(configurationReader == null)
            throw new NullPointerException("configuration");

        NameValuesWriter outputWriter = output;
        if (outputWriter == null)
        {
            throw new NullPointerException("output");
        }

        if(factory == null)
            throw new NullPointerException("factory");

        InputStream is = configurationReader.read("Phase");
        String phase = LearningHelpers.readString(is, "UTF-8");

        Network network = ModelFiles.readNetwork("Network", configuration);
        List<DistributionSpecification> distributionSpecifications = readSpecifications(network, configuration);
        ParameterLearningOptions options = ModelFiles.readOptions("ParameterLearningOptions", configuration);

        // Resolved once, so every random generator created in this call starts from the same seed
        // and a fixed seed in the options reproduces the worker's samples.
        int seed = resolveSeed(options);

        DistributionSpecifications distributionSpecificationsWrapper = distributionSpecifications == null ? 
            null : new DistributionSpecifications(distributionSpecifications);

        // The mapper context hands the deserialized network to the partition so the evidence it
        // reads is bound to this network's variables.
        DistributedMapperContext mapperContext = new DistributedMapperContext();
        mapperContext.setNetwork(network);
        EvidenceReader reader = null;

        try
        {
            reader = partition.createEvidenceReader(mapperContext);

            // Runs the expectation step on this partition with the current distributions from the
            // configuration's network, then writes the partition's expected counts for the reducer
            // to sum.
            if ((phase != null ? phase.equals("PhaseIteration") : false))
            {
                GlobalStatistics globalStatistics;
                ParameterStatistics iterationStatistics;

                globalStatistics = ModelFiles.readModel("GlobalStatistics", network, distributionSpecificationsWrapper, 
                    configurationReader);
                LearningHelpers helpers = new LearningHelpers();

                DistributionWorkspace context1 = new DistributionWorkspace(network, options);

                // no stop condition is applied within a distributed iteration
                iterationStatistics = learnFromEvidence(
                    network,
                    factory,
                    options,
                    context1,
                    reader,
                    distributionSpecificationsWrapper,
                    globalStatistics,
                    /*stop*/ null,
                    options.getCancellation(),
                    helpers);

                // Written under the entry name the reducer's PhaseIteration branch reads and sums.
                ParameterStatistics.write(
                    iterationStatistics,
                    "IterationStatistics",
                    network,
                    context1,
                    outputWriter);

            }
            else if ((phase != null ? phase.equals("PhaseGlobalStatistics") : false))
            {
                // Global statistics are the first phase, so they are computed straight from the
                // partition and no earlier model is read.
                GlobalStatistics globalStatistics = readGlobalStatistics(network, reader, options, distributionSpecificationsWrapper);

                ModelFiles.writeModel("GlobalStatistics", outputWriter, globalStatistics);
            }
            else if ((phase != null ? phase.equals("PhaseInitializationInitial") : false))
            {
                GlobalStatistics globalStatistics = ModelFiles.readModel("GlobalStatistics", network, distributionSpecificationsWrapper, 
                    configurationReader);

                // The initial samples are drawn with a generator seeded from the options so a
                // fixed seed repeats them on each worker.
                DistributedParameterLearner.mapInitialSamples(network, reader, new DistributionWorkspace(network, options), 
                    distributionSpecificationsWrapper, globalStatistics, options, new RandomDefault(seed), outputWriter);

            }
            else if ((phase != null ? phase.equals("0E7FF671-5932-45FC-BD6A-3F11D027FAE7") : false))
            {
                GlobalStatistics globalStatistics = ModelFiles.readModel("GlobalStatistics", network, distributionSpecificationsWrapper, 
                    configurationReader);

                DistributedParameterLearner.mapSamples(network, reader, new DistributionWorkspace(network, options), 
                    distributionSpecificationsWrapper, globalStatistics, options, new RandomDefault(seed), configuration, 
                    outputWriter);
            }
            else if ((phase != null ? phase.equals("2E42A61A-A36E-4490-81DD-84499DD64EE7") : false))
            {
                // Assignment and centroid phases both need the aggregated global statistics to
                // rebuild the family layout the driver used.
                GlobalStatistics gs = ModelFiles.readModel("GlobalStatistics", network, 
                    distributionSpecificationsWrapper, configurationReader);
                DistributedParameterLearner.mapAssignments(network, reader, 
                    new DistributionWorkspace(network, options), distributionSpecificationsWrapper, gs, options, 
                    configurationReader, outputWriter);
            }
            else if ((phase != null ? phase.equals("C9C104D8-C9C4-4ECF-ADC1-11FD057C847A") : false))
            {
                GlobalStatistics gs = ModelFiles.readModel("GlobalStatistics", network, 
                    distributionSpecificationsWrapper, configurationReader);
                DistributedParameterLearner.mapCentroids(network, reader, 
                    new DistributionWorkspace(network, options), 
                    distributionSpecificationsWrapper, 
                    gs, 
                    options, 
                    configurationReader, 
                    outputWriter);                    
            }
            else if ((phase != null ? phase.equals("CF6EA65A-288B-49B3-8550-F81FD8E3A62E") : false))
            {
                GlobalStatistics gs = ModelFiles.readModel("GlobalStatistics", network, distributionSpecificationsWrapper, 
                    configurationReader);
                LearningHelpers.mapClusteredStatistics(
                    network, 
                    reader, 
                    new DistributionWorkspace(network, options), 
                    distributionSpecificationsWrapper, 
                    gs, 
                    options, 
                    configurationReader, 
                    outputWriter, 
                    new RandomDefault(seed));
            }
            else if ((phase != null ? phase.equals("PhaseInitialization") : false))
            {
                GlobalStatistics gs = ModelFiles.readModel("GlobalStatistics", network, 
                    distributionSpecificationsWrapper, 
                    configurationReader);

                RandomDefault rng = new RandomDefault(seed);
                DistributionWorkspace workspace = new DistributionWorkspace(network, options);

                // Only the sampling method runs in this phase; the clustering methods are driven
                // through the other phases by sampleStatisticsClustered.
                switch (options.getInitialization().getMethod())
                {
                    case SAMPLING:
                        {
                            ParameterStatistics initialStatistics = sampleInitialStatistics(network, factory, 
                                workspace, reader, distributionSpecificationsWrapper, gs, rng, options);
                            ParameterStatistics.write(initialStatistics, "InitializationStatistics", network, workspace, outputWriter);
                            break;
                        }
                    default:
                        throw new IllegalStateException();
                }
            }
            else
            {
                if ((phase != null ? phase.equals("PhaseFinalStatistics") : false))
                {
                    GlobalStatistics globalStatistics = ModelFiles.readModel("GlobalStatistics", network, 
                        distributionSpecificationsWrapper, configurationReader);
                    DistributionWorkspace workspace = new DistributionWorkspace(network, options);

                    // Sums the log-likelihood of every record in the partition under the network's
                    // current distributions, for BIC on the driving side.
                    NoisyNodeConverter finalStats = accumulateLogLikelihood(network, factory, workspace, 
                        reader, options);
                    
                    outputWriter.write("FinalStatistics", stream -> {
                        try
                        {
                            finalStats.write(stream);
                        }
                        catch (javax.xml.stream.XMLStreamException ex)
                        {
                            throw new java.lang.RuntimeException(ex);
                        }
                    });
                    
                }
                else
                {
                    throw new IllegalStateException(String.format("Phase [%s] not recognized",
                        phase));
                }
            }
        }
        finally
        {
            // The reader is closed on every path, including unrecognized phases and failures
            // inside a phase.
            if (reader != null)
                reader.close();
        }
    }

    /**
     * Reads one ParameterStatistics entry from a reader and returns it, sized by a fresh workspace
     * built from the network and options. XML errors are rethrown unchecked and the stream is
     * always closed.
     */
    private static ParameterStatistics readStatistics(String entryName, Network network, 
                                                      NameValuesReader readerGroup, ParameterLearningOptions options){
        InputStream statisticsStream = null;
        try
        {
            statisticsStream = readerGroup.read(entryName);
            DistributionWorkspace context = new DistributionWorkspace(network, options);
            ParameterStatistics result = new ParameterStatistics(network, context);
            try
            {
                result.read(
                    network, 
                    context, 
                    statisticsStream);
            }
            catch(javax.xml.stream.XMLStreamException ex){
                throw new java.lang.RuntimeException(ex);
            }
            return result;
        }
        finally
        {
            if (statisticsStream != null)
            {
                try
                {
                    statisticsStream.close();
                }
                catch(IOException ex){
                    throw new java.lang.RuntimeException(ex);
                }
            }
        }
    }

    /**
     * Learns every learnable distribution with all evidence reading and inference done on the
     * distributer's workers, so no factory or local reader is passed. The configuration must exist
     * because every phase is written into it before distributing.
     */
    public static ParameterLearningOutput learnDistributed(Network network, ParameterLearningOptions options, 
                                                            Distributer<DistributerContext> distributer){
        if(distributer == null)
            throw new NullPointerException("distributer");

        if(distributer.getConfiguration() == null)
            throw new IllegalArgumentException("distributer.Configuration cannot be null");
        
        ParameterLearningOutput result;
        List<DistributionSpecification> distributionSpecifications = null;
        InferenceFactory factory = null;
        EvidenceReaderCommand reader = null;
        
        result = runLearning(network, factory, reader, distributionSpecifications, options, distributer);
        
        return result;        
    }

    /**
     * Distributed learning limited to the given specifications; like the other overload it passes
     * no factory and no local reader.
     */
    public static ParameterLearningOutput learnDistributed(Network network, 
                                                           List<DistributionSpecification> distributionSpecifications,
                                                           ParameterLearningOptions options, 
                                                           Distributer<DistributerContext> distributer){
        if(distributer == null)
            throw new NullPointerException("distributer");
        
        InferenceFactory factory = null;
        EvidenceReaderCommand reader = null;

        return runLearning(network, factory, reader, distributionSpecifications, options, distributer);
    }

    /**
     * Local learning entry point, optionally limited to the given specifications. Learning sets
     * distributions on the network but that does not count as a structural change, so an instance
     * can be reused across calls until the structure is edited.
     */
    public final ParameterLearningOutput learn(EvidenceReaderCommand readerCommand, 
                                         List<DistributionSpecification> distributionSpecifications,
                                         ParameterLearningOptions options){
        if(readerCommand == null)
            throw new NullPointerException("readerCommand");

        if(monitor.isStructureChanged())
            throw new IllegalStateException("Structural changes have been made to the network.  This instance can no longer be used.");
            
        EvidenceReaderCommand reader = readerCommand;
        Distributer<DistributerContext> distributer = null;
        
        return runLearning(network, factory, reader, distributionSpecifications, options, distributer);
    }
    
    /**
     * Checks the preconditions shared by local and distributed runs before any data is read.
     * Options are required, and a local run needs a reader. Existing experience tables are
     * refused. Decision variables need a post-processing method other than NOT_APPLICABLE. Any
     * non-contemporal node needs a time-series mode.
     */
    private static void validateLearning(Network network, EvidenceReaderCommand readerCommand, 
                                         ParameterLearningOptions options, Distributer<DistributerContext> distributer){
        if(options == null)
            throw new NullPointerException("options");

        if(readerCommand == null && distributer == null)
            throw new IllegalStateException("Reader cannot be null unless processing is distributed.");

        for (Node node : network.getNodes())
        {
            // Any experience distribution on any key of any node rejects the whole run.
            for(NodeDistributionKey key : node.getDistributions().getKeys()){
                if(node.getDistributions().get(key, NodeDistributionKind.EXPERIENCE) != null)
                    throw new UnsupportedOperationException("Batch learning with existing experience tables not yet supported.  " +
                        "Consider using ParameterLearningOptions.SaveHyperparameters");
            }

            for (Variable variable : node.getVariables()){
                if (variable.getKind() == VariableKind.DECISION)
                {
                    if (options.getDecisionPostProcessing() == DecisionPostProcessingMethod.NOT_APPLICABLE)
                        throw new IllegalStateException("DecisionPostProcessing option must be set to a value other than 'NotApplicable' when decision nodes are present.");
                }
            }

            if ((node.getTemporalType() != TemporalType.CONTEMPORAL) && (options.getTimeSeriesMode() == TimeSeriesMode.NONE))
                throw new IllegalStateException("TimeSeriesMode option must be set to a value other than 'None' when learning time series.");
        }
    }

    /**
     * Builds the state shared by all iterations. It wraps the specifications, computes global
     * statistics and case counts, fixes the seed, and creates the workspace. When any distribution
     * needs starting values it computes initial statistics by the chosen method and applies one
     * update with fixed priors. Cancellation is checked after that update.
     */
    private static LearningState initializeState(
        Network network, 
        InferenceFactory factory, 
        EvidenceReaderCommand readerCommand,
        List<DistributionSpecification> distributionSpecifications,
        ParameterLearningOptions options,
        Distributer<DistributerContext> distributer){
        
        LearningState result = new LearningState();

        // A null wrapper stands for learning every non-excluded distribution, in isLearnable and
        // shouldInitialize alike.
        result.specifications = distributionSpecifications == null ? null : 
                new DistributionSpecifications(distributionSpecifications);
        
        // Global statistics come first because the case counts, the family layout for clustering
        // and the priors used in every later update all depend on them.
        result.statistics = computeGlobalStatistics(network, readerCommand, distributionSpecifications, 
                options, distributer, result.specifications);

        result.output = new ParameterLearningOutput();
        result.output.setWeightedCaseCount(result.statistics.getWeightedCaseCount());
        result.output.setCaseCount(result.statistics.getCaseCount());
        // The resolved seed is stored in the output, so a run without a seed can be repeated by
        // passing that value back in the options.
        result.output.setSeed(resolveSeed(options));
        result.random = new RandomDefault(result.output.getSeed());
        
        DistributionWorkspace context = new DistributionWorkspace(network, options);
        result.context = context;

        // The scan stops at the first distribution that shouldInitialize accepts; if none does,
        // the iterations start from the distributions already on the nodes.
        boolean requiresInitialization = false;

        // initialization is required when any distribution of any node is to be initialized
        search:
        for (Node node : network.getNodes())
        {
            if (node.getDistributionOptions().getNoisyType() != NoisyType.NONE)
                throw new IllegalStateException();

            for (Map.Entry<NodeDistributionKey, Distribution> entry : node.getDistributions().entrySet())
            {
                if (shouldInitialize(result.specifications, node, entry.getKey().getOrder(), options.getInitialization()))
                {
                    requiresInitialization = true;
                    break search;
                }
            }
        }

        // initialize the distribution parameters before computing the statistics
        if (requiresInitialization)
        {
            ParameterStatistics initialStatistics;
            // In distributed mode sampling runs as its own phase on the workers, while clustering
            // and AUTO go through sampleStatisticsClustered with the distributer. Any other method
            // is rejected.
            if (distributer != null)
            {
                InitializationMethod method = options.getInitialization().getMethod();
                if (method == InitializationMethod.SAMPLING)
                {
                    initialStatistics = initializeDistributed(network, distributionSpecifications, options, result.statistics, 
                        result.context, distributer);
                }
                else
                {
                    if (method != InitializationMethod.CLUSTERING && method != InitializationMethod.AUTO)
                        throw new IllegalStateException();

                    initialStatistics = sampleStatisticsClustered(network, result.context, null, distributionSpecifications, 
                        result.specifications, result.statistics, result.random, options, 
                        DistributionSpecifications.buildFamilies(network, result.context, result.specifications, 
                            result.statistics, options), distributer);
                }
            }
            else
            {
                InitializationMethod method = options.getInitialization().getMethod();
                if (method == InitializationMethod.SAMPLING)
                {
                    EvidenceReader reader = null;
                    try{
                        // The reader is opened just for this pass over the data and closed in the
                        // finally block, so the iterations open their own readers later.
                        reader = readerCommand.executeReader();
                        initialStatistics = sampleInitialStatistics(network, factory, 
                            result.context, reader, result.specifications, result.statistics, 
                            result.random, options);
                    }
                    finally
                    {
                        if (reader != null)
                            reader.close();
                    }
                }
                else
                {
                    // CLUSTERING and AUTO both take the clustering path locally;
                    // learnInitialStatistics falls back to sampling when no family can be
                    // clustered.
                    if (method != InitializationMethod.CLUSTERING && method != InitializationMethod.AUTO)
                        throw new IllegalStateException();

                    initialStatistics = learnInitialStatistics(network, factory, result.context, readerCommand, 
                        distributionSpecifications, result.specifications, result.statistics, result.random, 
                        options);
                }
            }

            // Initialization uses fixed priors: a weight of 1.0 spread over the cells, no simple
            // variance, and only the global-covariance flag and discrete prior method taken from
            // the options. With the uniform method a table of 4 cells gets 1.0 / 4 = 0.25 added to
            // each cell.
            Priors priors = new Priors();
            priors.setContinuous(1.0);
            priors.setDiscrete(1.0);
            priors.setSimpleVariance(0.0);
            priors.setIncludeGlobalCovariance(options.getPriors().getIncludeGlobalCovariance());
            priors.setDiscretePriorMethod(options.getPriors().getDiscretePriorMethod());

            DistributionSpecifications distributionSpecificationsClosure = result.specifications;
            GlobalStatistics globalStatisticsClosure = result.statistics;
            InitializationOptions initializationOptionsClosure = options.getInitialization();

            RandomNumberGenerator rng = result.random;
            ValueHolder<Double> change = new ValueHolder<>(0.0);
            DistributionWorkspace workingContext = result.context;

            // One update with initialize set to true and change not measured. The applies
            // predicate is shouldInitialize, so only distributions chosen for initialization are
            // replaced and the others keep their current values.
            updateDistributions(
                network, 
                distributionSpecificationsClosure, 
                initialStatistics, 
                workingContext.learnedDistributions, 
                workingContext.distributions,
                workingContext.hyperparameters,
                new ModelFiles(network, workingContext), 
                workingContext.orderIndexMaps, 
                globalStatisticsClosure,
                priors, 
                false, 
                true, 
                rng, 
                (n, k, d) -> ParameterLearning.notifySpecification(distributionSpecificationsClosure, n, k, d),
                (x, y) -> ParameterLearning.shouldInitialize(distributionSpecificationsClosure, x, y.intValue(), 
                    initializationOptionsClosure),
                change);              

            if (options.getCancellation().getCancel())
                throw new CancellationException();
        }

        // When log-likelihood is monitored the first report is left to iteration 0 in
        // runIteration, which has a likelihood to report.
        if (!options.getMonitorLogLikelihood())
            reportProgress(network, options, null, null, 0);

        if (!options.getMonitorLogLikelihood() && options.getConvergenceMethod() == ConvergenceMethod.LOG_LIKELIHOOD)
        {
        }

        // The iterations get their own ModelFiles over the same workspace, so the per-cell counts
        // changed during the initializing update are not carried into them.
        result.modelFiles = new ModelFiles(network, result.context);

        // With no previous value, the first iteration cannot converge by log-likelihood;
        // hasConverged only records it.
        result.previousLogLikelihood = null;
        
        return result;
    }

    /**
     * Runs one expectation pass and one update and returns the largest change and the
     * log-likelihood. The expectation pass runs locally or on the workers. It returns null when a
     * stop request is seen during the pass; the distributions then stay as the previous iteration
     * left them.
     */
    private static IterationResult runIteration(
                Network network,
                InferenceFactory factory,
                EvidenceReaderCommand readerCommand,
                List<DistributionSpecification> distributionSpecifications,
                ParameterLearningOptions options,
                Distributer<DistributerContext> distributer,
                LearningState learningState, int iteration){
        
        // The output counts iterations from 1 and is written before any work, so a stop during
        // this pass still reports the iteration as started.
        learningState.output.setIterationCount(iteration + 1);

        LearningHelpers helpers = new LearningHelpers();

        ParameterStatistics iterationStatistics;
        if (distributer != null){
            {
                // Every distributed round rewrites the full configuration: options, network with
                // its current distributions, specifications, phase and global statistics, since
                // workers hold no state between rounds.
                ModelFiles.writeOptions("ParameterLearningOptions", options, distributer.getConfiguration());
                ModelFiles.writeNetwork("Network", network, distributer.getConfiguration());
                ModelFiles.writeDistributionSpecifications(distributionSpecifications, distributer.getConfiguration());
                ModelFiles.writeString("Phase", "PhaseIteration", distributer.getConfiguration());
                ModelFiles.writeModel("GlobalStatistics", distributer.getConfiguration(), 
                    learningState.statistics);

                NameValuesReader aggregated;
                if (!(aggregated = distributer.distribute(new DistributerContext("Iteration"))).contains("IterationStatistics")){
                    throw new IllegalStateException("Iteration statistics have not been aggregated");
                }
            
                {
                    InputStream iterationStatisticsStream = null;
                    try
                    {
                        iterationStatisticsStream = aggregated.read("IterationStatistics");
                        iterationStatistics = new ParameterStatistics(network, learningState.context);
                        try
                        {
                            iterationStatistics.read(network, 
                                learningState.context, iterationStatisticsStream);
                        }
                        catch(javax.xml.stream.XMLStreamException ex){
                            throw new java.lang.RuntimeException(ex);
                        }
                    }
                    finally
                    {
                        if (iterationStatisticsStream != null)
                        {
                            try
                            {
                                iterationStatisticsStream.close();
                            }
                            catch (java.io.IOException ex)
                            {
                                throw new java.lang.RuntimeException(ex);
                            }
                        }
                    }
                }
                // Distributed passes cannot be stopped midway, so the stop request is read from
                // the options after the round completes.
                helpers.stopped = options.getStopping().getStop();
            }
        }
        else
        {
            EvidenceReader reader = null;
            try
            {
                reader = readerCommand.executeReader();
                iterationStatistics = learnFromEvidence(
                    network,
                    factory,
                    options,
                    learningState.context,
                    reader,
                    learningState.specifications,
                    learningState.statistics,
                    (learningState.output.getIterationCount() == 0) ? null : options.getStopping(),
                    options.getCancellation(),
                    helpers);
            }
            finally
            {
                if (reader != null)
                    reader.close();
            }
        }

        boolean isComplete;

        // A stopped pass has only part of the data in its statistics, so they are discarded rather
        // than used in an update.
        isComplete = helpers.stopped;
        if (learningState.output.getIterationCount() > 0 && isComplete)
            return null;
        
        ValueHolder<Double> change;
        // This log-likelihood was measured under the distributions in use before the update below,
        // so it lags the update by one iteration.
        Double currentLogLikelihood = iterationStatistics.logLikelihood;

        if (iteration == 0 && options.getMonitorLogLikelihood())
        {
            reportProgress(network, options, currentLogLikelihood, null, 0);
        }

        DistributionSpecifications distributionSpecificationsClosure = learningState.specifications;

        change = new ValueHolder<>(0.0);

        // The regular update: priors come from the options, change is measured, and initialize is
        // false so distributions whose statistics sum to zero keep their current values. Only
        // learnable distributions are touched.
        updateDistributions(network, distributionSpecificationsClosure, iterationStatistics, 
                learningState.context.learnedDistributions, learningState.context.distributions, learningState.context.hyperparameters, learningState.modelFiles, 
                learningState.context.orderIndexMaps, learningState.statistics, options.getPriors(), true, false, learningState.random,
                (n, k, d) -> ParameterLearning.notifySpecification(distributionSpecificationsClosure, n, k, d),
                (x, y) -> ParameterLearning.isLearnable(distributionSpecificationsClosure, x, y.intValue()),
                change);
        
        IterationResult result = new IterationResult();
        result.maxChange = change.value;
        result.logLikelihood = currentLogLikelihood;
        return result;
    }

    /**
     * Runs a whole learning job. It validates, sends noisy networks to the decomposing path,
     * builds the state, iterates until convergence, a stop or the iteration limit, and then
     * finishes with hyperparameters, final statistics and decision post-processing. A maximum of
     * zero iterations still initializes and finishes.
     */
    private static ParameterLearningOutput runLearning(Network network, InferenceFactory factory, 
                        EvidenceReaderCommand readerCommand, List<DistributionSpecification> distributionSpecifications,
                        ParameterLearningOptions options, Distributer<DistributerContext> distributer){
        
        boolean hasChanged;
        
        validateLearning(network, readerCommand, options, distributer);

        if(hasNoisyNodes(network))
            return learnWithNoisyNodes(network, readerCommand, distributionSpecifications,
                factory, options, distributer);
        
        LearningState learningState = initializeState(network, factory, readerCommand,
                distributionSpecifications, options, distributer);

        IterationResult iterationResult;
        for(int iteration = 0; iteration < options.getMaximumIterations(); iteration++){
            if((iterationResult = runIteration(network, factory, readerCommand, distributionSpecifications, options,
                    distributer, learningState, iteration)) == null)
                break;
            
            // Progress is numbered from 1 here, after the iteration-0 report runIteration may have
            // made for the starting log-likelihood.
            reportProgress(network, options, iterationResult.logLikelihood, Double.valueOf(iterationResult.maxChange), iteration + 1);

            // The flag is true on convergence and also on a stop request; only convergence marks
            // the output as converged.
            hasChanged = hasConverged(options, learningState, iterationResult);
            if(hasChanged)
                break;
        }

        finishLearning(network, factory, readerCommand, distributionSpecifications, 
                options, distributer, learningState);

        return learningState.output;
    }

    /**
     * Decides whether to end the loop after an iteration. With the log-likelihood method the
     * relative change against the previous iteration is compared with the tolerance. Otherwise the
     * largest distribution change is compared with it; for example a change of 0.00005 against a
     * tolerance of 0.0001 converges. Cancellation throws; a stop request ends the loop without
     * marking convergence.
     */
    private static boolean hasConverged(ParameterLearningOptions options, LearningState learningState, IterationResult iterationResult){

        if (options.getConvergenceMethod() == ConvergenceMethod.LOG_LIKELIHOOD)
        {
            double relativeChange;
            
            if (learningState.previousLogLikelihood != null 
                && (relativeChange = LearningHelpers.relativeChange(
                iterationResult.logLikelihood, learningState.previousLogLikelihood, false, true)) <= options.getToleranceOrDefault())
            {
                learningState.output.setConverged(true);
                return true;
            }
            // Only reached when the test above fails, so the stored value is the latest likelihood
            // for the next comparison.
            learningState.previousLogLikelihood = iterationResult.logLikelihood;
        }
        else if (iterationResult.maxChange <= options.getToleranceOrDefault())
        {
            learningState.output.setConverged(true);
            return true;
        }

        if (options.getCancellation().getCancel())
        {
            throw new CancellationException();
        }
        
        if (options.getStopping().getStop())
        {
            return true;
        }
        return false;
    }

    private static void finishLearning(
                Network network,
                InferenceFactory factory,
                EvidenceReaderCommand readerCommand,
                List<DistributionSpecification> distributionSpecifications,
                ParameterLearningOptions options,
                Distributer<DistributerContext> distributer,
                LearningState learningState){

        // Stores the workspace's hyperparameter tables as experience distributions for learnable
        // distributions, which is why validateLearning refused pre-existing experience tables.
        if (options.getSaveHyperparameters())
        {
            setExperienceDistributions(
                network, 
                learningState.context.hyperparameters,
                learningState.context.orderIndexMaps,
                (n, k) -> ParameterLearning.isLearnable(learningState.specifications, n, k.intValue()));
        }

        // The final log-likelihood is measured under the learned distributions, after the last
        // update, in an extra pass over the data.
        if (options.getCalculateStatistics())
        {
            NoisyNodeConverter finalStatistics;

            if (distributer != null)
            {
                {
                    ModelFiles.writeOptions("ParameterLearningOptions", options, distributer.getConfiguration());
                    ModelFiles.writeNetwork("Network", network, distributer.getConfiguration());
                    ModelFiles.writeDistributionSpecifications(distributionSpecifications, distributer.getConfiguration());
                    ModelFiles.writeString("Phase", "PhaseFinalStatistics", distributer.getConfiguration());
                    ModelFiles.writeModel("GlobalStatistics", distributer.getConfiguration(), 
                        learningState.statistics);

                    NameValuesReader aggregated;
                    // The workers run the final-statistics phase, which sums each partition's
                    // log-likelihood.
                    if (!(aggregated = distributer.distribute(new DistributerContext("Final statistics"))).contains("FinalStatistics"))
                    {
                        throw new IllegalStateException("Final statistics have not been aggregated");
                    }

                    InputStream statisticsStream = null;
                    try
                    {
                        statisticsStream = aggregated.read("FinalStatistics");
                        finalStatistics = new NoisyNodeConverter();
                        try{
                            finalStatistics.read(statisticsStream);
                        }catch(javax.xml.stream.XMLStreamException ex){
                            throw new java.lang.RuntimeException(ex);
                        }
                    }
                    finally
                    {
                        if (statisticsStream != null)
                        {
                            try
                            {
                                statisticsStream.close();
                            }
                            catch(java.io.IOException ex){
                                throw new java.lang.RuntimeException(ex);
                            }
                        }
                    }
                }
            }
            else
            {
                finalStatistics = calculateLogLikelihood(network, factory, learningState.context, 
                    readerCommand, options, learningState.statistics.getWeightedCaseCount());
            }

            learningState.output.setLogLikelihood(Double.valueOf(finalStatistics.getLogLikelihood()));
            // The weighted case count serves as the sample size in the BIC penalty.
            double bic = computeBic(network, finalStatistics.getLogLikelihood(), learningState.statistics.getWeightedCaseCount());
            learningState.output.setBic(Double.valueOf(bic));
        }

        // Uniform post-processing replaces the learned distributions of nodes made only of
        // decision variables. A node mixing decision and other variables is refused, and nodes
        // without decision variables are left as learned.
        if (options.getDecisionPostProcessing() == DecisionPostProcessingMethod.UNIFORM)
        {
            for(Node node : network.getNodes()){
                int count = 0;
                for(Variable variable : node.getVariables()){
                    if(variable.getKind() == VariableKind.DECISION)
                        count++;
                }
                if(count == 0)
                    continue;

                if(count != node.getVariables().size())
                    throw new UnsupportedOperationException("Uniform post processing not supported with mixed decision and non-decision variables in a node");

                // Keys are copied out first so that setting distributions inside the loop does not
                // walk a key collection that is changing.
                NodeDistributionKey[] keys = new NodeDistributionKey[node.getDistributions().getKeys().size()];
                node.getDistributions().getKeys().toArray(keys);
                for(NodeDistributionKey key : keys){
                    int order = key.getOrder();
                    if(!ParameterLearning.isLearnable(learningState.specifications, node, order))
                        continue;

                    Table distribution = (Table)node.getDistributions().get(key);

                    // Every cell of a copy is set to 1.0 and then normalized, which keeps the
                    // variables and layout of the learned table while discarding what was learned.
                    Table uniform = distribution.copy().getTable();
                    uniform.setAll(1.0);
                    uniform.normalize();
                    node.getDistributions().set(key, uniform);
                }
            }
		}
    }

    /**
     * Runs the sampling initialization phase on the workers and reads back the aggregated
     * initialization statistics. It fails if the reducers produced no such entry. XML errors are
     * rethrown unchecked and the stream is closed in the finally block.
     */
    private static ParameterStatistics initializeDistributed(Network network, 
                List<DistributionSpecification> distributionSpecifications, ParameterLearningOptions options,
                GlobalStatistics globalStatistics, DistributionWorkspace context,
                Distributer<DistributerContext> distributer){
        {
            ModelFiles.writeOptions("ParameterLearningOptions", options, distributer.getConfiguration());
            ModelFiles.writeNetwork("Network", network, distributer.getConfiguration());
            ModelFiles.writeDistributionSpecifications(distributionSpecifications, distributer.getConfiguration());
            ModelFiles.writeString("Phase", "PhaseInitialization", distributer.getConfiguration());
            ModelFiles.writeModel("GlobalStatistics", distributer.getConfiguration(), 
                globalStatistics);

            NameValuesReader aggregated;
            if (!(aggregated = distributer.distribute(new DistributerContext("Initialization"))).contains("InitializationStatistics"))
            {
                throw new IllegalStateException("initialization statistics have not been aggregated");
            }

            {
                InputStream initializationStatisticsStream = null;
                try
                {
                    initializationStatisticsStream = aggregated.read("InitializationStatistics");
                    {
                        ParameterStatistics initializationStatistics = new ParameterStatistics(network, context);
                        try{
                            initializationStatistics.read(network, context, initializationStatisticsStream);
                        }catch(javax.xml.stream.XMLStreamException ex){
                            throw new java.lang.RuntimeException(ex);
                        }
                        return initializationStatistics;
                    }
                }
                finally
                {
                    if (initializationStatisticsStream != null)
                        try{
                            initializationStatisticsStream.close();
                        }catch (java.io.IOException ex)
                        {
                            throw new java.lang.RuntimeException(ex);
                        }
                }
            }
        }
    }

    /**
     * True when any node is terminal, in which case every query must be told the record's last
     * time slice.
     */
    private static boolean hasTerminalNodes(Network network){
        for (int i = 0; i < network.getNodes().size(); i++)
        {
            Node n = network.getNodes().get(i);
            if (n.getTemporalType() == TemporalType.TERMINAL)
                return true;
        }

        return false;
    }

    /**
     * Creates the given number of independent expectation steps. Each gets its own inference
     * engine, query options and output, so threads never share engine state. Decision algorithms
     * are switched off for these queries.
     */
    private static ExpectationStep[] createQueryEngines(Network network, InferenceFactory factory, 
                                                        ParameterLearningOptions options,
                                                        DistributionWorkspace context, int count){
        ExpectationStep[] engines = new ExpectationStep[count];
        for (int i = 0; i < engines.length; i++)
        {
            Inference engine = factory.createInferenceEngine(network);
            QueryOptions queryOptions = factory.createQueryOptions();
            QueryOutput queryOutput = factory.createQueryOutput();
            queryOptions.setDecisionAlgorithm(DecisionAlgorithm.NONE);
            engines[i] = new ExpectationStep(network, context, engine, queryOptions, 
                queryOutput, options);
        }
        return engines;
    }

    /**
     * Computes global statistics either by running the global-statistics phase on the workers or
     * by reading the local data once. In the distributed case the configuration lacks a
     * GlobalStatistics model, because that is what the phase produces.
     */
    private static GlobalStatistics computeGlobalStatistics(
                Network network,
                EvidenceReaderCommand readerCommand,
                List<DistributionSpecification> distributionSpecifications, 
                ParameterLearningOptions options,
                Distributer<DistributerContext> distributer,
                DistributionSpecifications distributionSpecificationsWrapper){

        GlobalStatistics result;

        if (distributer != null)
        {
            {
                ModelFiles.writeOptions("ParameterLearningOptions", options, distributer.getConfiguration());
                ModelFiles.writeNetwork("Network", network, distributer.getConfiguration());
                ModelFiles.writeDistributionSpecifications(distributionSpecifications, distributer.getConfiguration());
                ModelFiles.writeString("Phase", "PhaseGlobalStatistics", distributer.getConfiguration());

                NameValuesReader aggregated;
                if (!(aggregated = distributer.distribute(new DistributerContext("GlobalStatistics"))).contains("GlobalStatistics"))
                {
                    throw new IllegalStateException("Aggregator has not been run");
                }
                result = ModelFiles.readModel("GlobalStatistics", network, 
                    distributionSpecificationsWrapper, aggregated);
            }
        }
        else
        {
            EvidenceReader reader = null;
            try
            {
                reader = readerCommand.executeReader();
                result = readGlobalStatistics(network, reader, options, distributionSpecificationsWrapper);
            }
            finally
            {
                if (reader != null)
                    reader.close();
            }
        }
        return result;
    }

    /**
     * Computes global statistics over all records with as many threads as the concurrency option
     * allows, counting only learnable distributions. It checks cancellation afterwards. A zero
     * weighted case count is rejected before any learning, since no distribution could be
     * estimated from it.
     */
    private static GlobalStatistics readGlobalStatistics(
                Network network,
                EvidenceReader reader,
                ParameterLearningOptions options,
                DistributionSpecifications distributionSpecifications){
        GlobalStatistics globalStatistics;
        globalStatistics = GlobalStatistics.compute(
            network,
            reader,
            LearningHelpers.getThreadCount(options.getMaximumConcurrency()),
            (x, y) -> ParameterLearning.isLearnable(distributionSpecifications, x, y.intValue()),
            options);

        if (options.getCancellation().getCancel())
            throw new CancellationException();

        if (globalStatistics.getWeightedCaseCount() == 0.0)
            throw new IllegalStateException("Zero record count.");

        return globalStatistics;
    }

    /**
     * Takes the seed from the options when set; otherwise draws a fresh non-negative seed from an
     * unseeded generator, so such runs differ unless the seed saved in the output is reused.
     */
    private static int resolveSeed(ParameterLearningOptions options){
        int seed;

        if (options.getSeed() != null)
            seed = options.getSeed().intValue();
        else
            seed = new RandomDefault().nextInt(0, Integer.MAX_VALUE);
        
        return seed;
    }

    // Learns networks containing noisy nodes by decomposing them in a copy of the network,
    // learning the copy, and mapping the learned distributions back to the original nodes.
    private static ParameterLearningOutput learnWithNoisyNodes(
        Network network,
        EvidenceReaderCommand readerCommand,
        List<DistributionSpecification> distributionSpecifications,
        InferenceFactory factory,
        ParameterLearningOptions options,
        Distributer<DistributerContext> distributer){
        
        // The original network is never changed during learning; only the copy is decomposed and
        // learned, and results are copied back at the end.
        Network transformed;
        Node[] originalNodes;
        
        // use a copy, don't change the original network.
        transformed = network.copy();
        // A snapshot of the copy's nodes taken before any decomposition, used below to build
        // specifications for every original-shaped node.
        originalNodes = transformed.getNodes().toArray(new Node[transformed.getNodes().size()]);
        Map<Node, Node> nodeLookupMap = new HashMap<>();
        List<Node> noisyNodes = new ArrayList<>();
        // Both lookup maps work in both directions and rely on the copy keeping node and variable
        // order, so index i in the original matches index i in the copy.
        for (int i = 0; i < network.getNodes().size(); i++)
        {
            Node originalNode = network.getNodes().get(i);
            Node transformedNode = transformed.getNodes().get(i);
            nodeLookupMap.put(originalNode, transformedNode);
            nodeLookupMap.put(transformedNode, originalNode);

            if (transformedNode.getDistributionOptions().getNoisyType() != NoisyType.NONE)
                noisyNodes.add(transformedNode);
        }
        
        Map<Variable, Variable> variableLookupMap = new HashMap<>();
        for (int i = 0; i < network.getVariables().size(); i++)
        {
            variableLookupMap.put(network.getVariables().get(i), transformed.getVariables().get(i));
            variableLookupMap.put(transformed.getVariables().get(i), network.getVariables().get(i));
        }

        // Only reached after hasNoisyNodes found one, so an empty list means the copy does not
        // match its source.
        if (noisyNodes.size() == 0)
            throw new IllegalStateException();

        Map<Node, NoisyNodeDecomposition> noisyDecompositionMap = new HashMap<>();

        for(Node node : noisyNodes){
            NoisyNodeDecomposition noiseNodes = NoisyNodeConverter.decomposeNoisyNode(node);
            noisyDecompositionMap.put(node, noiseNodes);
        }

        new DefaultEvidence(network);

        // The inner reader maps each record read for the original network's variables onto the
        // copy's variables through the lookup map.
        EvidenceReaderCommand innerCommand = new MappedEvidenceReaderCommand(readerCommand, network, 
                network.getVariables(), variableLookupMap, null);

        ParameterLearningOptions innerOptions = options.copy();

        // we inherit the stopping and cancellation behaviour of the original options.

        innerOptions.setStopping(options.getStopping());
        // Stopping and cancellation objects are shared with the caller's options, so requests made
        // on them reach the inner run.
        innerOptions.setCancellation(options.getCancellation());

        if (options.getProgress() != null)
        {
            // Distribution monitoring is refused here; only the plain progress values are
            // forwarded, through a delegate that copies each update.
            if (options.getProgress().getDistributionMonitoring() != DistributionMonitoring.NONE)
                throw new UnsupportedOperationException("Distribution monitoring not supported with noisy nodes.");

            innerOptions.setProgress(new ProgressDelegate(options.getProgress()));
        }

        List<DistributionSpecification> immediateSpecs;
        immediateSpecs = new ArrayList<>();

        if (distributionSpecifications != null)
        {
            for (int i = 0; i < distributionSpecifications.size(); i++)
            {
                // Each user specification is translated into a specification on the learned node
                // of the copy. It is linked back through setInnerSpecification so that the
                // caller's specification and the one actually learned stay connected.
                DistributionSpecification spec = distributionSpecifications.get(i);
                @SuppressWarnings("unused") Node originalNode = nodeLookupMap.get(spec.getNode());
                Pair<Node, NodeDistributionKey> descriptor = new Pair<>(null, null);
                mapDistributionKey(spec.getNode(), spec.getKey(), nodeLookupMap, noisyDecompositionMap, descriptor);
                
                DistributionSpecification innerSpec = new DistributionSpecification(descriptor.first, 
                    descriptor.second);

                spec.setInnerSpecification(innerSpec);

                // Keys related to another node point at a noise node; its learned table gets its
                // first head state made certain for every tail configuration by the callback.
                if (spec.getKey().getRelatedNode() != null && spec.getKey().getRelatedNode() != spec.getNode())
                {
                    innerSpec.setCallback((n, k, d) -> setFirstStateCertain(d));
                }

                immediateSpecs.add(innerSpec);
            }
        }
        else
        {
            // Without user specifications every distribution of the snapshot nodes, of each
            // decomposed node and of its noise nodes is learned and initialized. The flag marks
            // noise nodes, whose tables get the first-state-certain callback.
            List<Map.Entry<Node, Boolean>> backtracks = new ArrayList<>();
            for(Node node : originalNodes){
                backtracks.add(new AbstractMap.SimpleEntry<>(node, Boolean.FALSE));
            }
            for(Map.Entry<Node, NoisyNodeDecomposition> entry : noisyDecompositionMap.entrySet()){
                NoisyNodeDecomposition decomp = entry.getValue();
                backtracks.add(new AbstractMap.SimpleEntry<>(decomp.getNode(), Boolean.FALSE));
                for(Map.Entry<String, Node> parentEntry : decomp.getNoiseNodes().entrySet()){
                    Node parent = parentEntry.getValue();
                    backtracks.add(new AbstractMap.SimpleEntry<>(parent, Boolean.TRUE));
                }
            }
            for(Map.Entry<Node, Boolean> backtrack : backtracks){
                for(Map.Entry<NodeDistributionKey, Distribution> distributionEntry : backtrack.getKey().getDistributions().entrySet()){
                    DistributionSpecification spec = new DistributionSpecification(backtrack.getKey(), distributionEntry.getKey());

                    spec.setInitialize(Boolean.TRUE);

                    if (backtrack.getValue())
                    {
                        spec.setCallback((n, kk, d) -> setFirstStateCertain(d));
                    }
                    immediateSpecs.add(spec);
                }
            }
        }

        ParameterLearningOutput output;
        // The copy is learned through the same runLearning path, sharing the caller's factory and
        // distributer.
        output = runLearning(
            transformed, 
            factory,
            innerCommand,
            immediateSpecs,
            innerOptions,
            distributer);

        // now update the original network.
        if (distributionSpecifications != null)
        {
            // With specifications only the requested distributions are copied back; otherwise
            // every distribution of every original node is.
            for (DistributionSpecification spec : distributionSpecifications)
                copyLearnedDistribution(spec.getNode(), spec.getKey(), 
                    nodeLookupMap, noisyDecompositionMap, options.getSaveHyperparameters());
        }
        else
        {
            for (Node originalNode :  network.getNodes()){

                // Keys are copied out because copyLearnedDistribution sets distributions on this
                // same node while looping.
                NodeDistributionKey[] distKeys = originalNode.getDistributions().getKeys()
                        .toArray(new NodeDistributionKey[originalNode.getDistributions().getKeys().size()]);

                for (NodeDistributionKey key : distKeys){
                    copyLearnedDistribution(originalNode, key, nodeLookupMap, 
                        noisyDecompositionMap, options.getSaveHyperparameters());
                }
            }
        }
		// A copy of the inner output is returned, so the caller does not hold the object the inner
		// run filled.
		return output.copy();
    }

    /**
     * Copies one learned distribution from the copy back onto the original node under its original
     * key. Probability tables are always copied; experience tables only when hyperparameters were
     * saved.
     */
    private static void copyLearnedDistribution(Node originalNode, NodeDistributionKey key, 
                        Map<Node, Node> nodeLookupMap, Map<Node, NoisyNodeDecomposition> noisyDecompositionMap,
                        boolean saveHyperparameters){
        Node transformedNode = nodeLookupMap.get(originalNode);

        // These are keys we used in learning from inner network.
        Pair<Node, NodeDistributionKey> descriptor = new Pair<>(null, null);
        // The descriptor names the node and key the distribution was learned under in the copy,
        // which may be the decomposed node or a noise node.
        mapDistributionKey(originalNode, key, nodeLookupMap, noisyDecompositionMap, descriptor);
        Node learnedNode = descriptor.first;
        NodeDistributionKey learnedKey = descriptor.second;

        // Null when the original node was not noisy, which makes copyDistribution map variables
        // through the node lookup alone.
        NoisyNodeDecomposition decomp = noisyDecompositionMap.get(transformedNode);
        copyDistribution(originalNode, key, nodeLookupMap, transformedNode, 
                learnedNode, learnedKey, decomp, NodeDistributionKind.PROBABILITY);
        if (saveHyperparameters)
        {
            copyDistribution(originalNode, key, nodeLookupMap, transformedNode, 
                    learnedNode, learnedKey, decomp, NodeDistributionKind.EXPERIENCE);
        }
    }

    private static void copyDistribution(Node originalNode, NodeDistributionKey key, 
        Map<Node, Node> nodeLookupMap, Node transformedNode, Node learnedNode, 
        NodeDistributionKey learnedKey, NoisyNodeDecomposition decomp, NodeDistributionKind kind){
        // map the variables of the learned distribution back to those of the original network.

        Distribution originalDist = originalNode.newDistribution(key, kind);
        // The new distribution is created from the original node and key, so it keeps the original
        // layout; only the values are carried over through the variable map.
        Distribution learnedTable = learnedNode.getDistributions().get(learnedKey, kind);
        Map<Variable, Variable> variableMap = new HashMap<>();

        // A variable map from the learned table's variables to the original network's variables is
        // built one owning node at a time.
        for(VariableContext vc : learnedTable.getSortedVariables()){
            Variable var = vc.getVariable();
            Node owner = var.getNode();

            // A node's variables are mapped all at once, so later variables of an already-seen
            // node are skipped.
            if(variableMap.containsKey(var))
                continue;

            if(decomp != null){

                // The decomposed node and the copy's own node share the original node's variable
                // layout, so variables are mapped index by index to the original node.
                if(owner == decomp.getNode() ||
                    owner == transformedNode){
                    for(int j = 0; j < owner.getVariables().size(); j++){
                        if(!variableMap.containsKey(owner.getVariables().get(j)))
                            variableMap.put(owner.getVariables().get(j), originalNode.getVariables().get(j));
                    }
                }else{
                    // For any other owner, the decomposition's noise nodes are searched. The noise
                    // node itself maps onto the original noisy node; an entry whose key equals the
                    // owner's name maps onto the original counterpart of the node with that name.
                    int foundIdx = 0;
                    for(Map.Entry<String, Node> entry : decomp.getNoiseNodes().entrySet()){
                        if(entry.getValue() == owner){
                            foundIdx = 1;

                            for (int j = 0; j < owner.getVariables().size(); j++){
                                if(!variableMap.containsKey(owner.getVariables().get(j)))
                                    variableMap.put(owner.getVariables().get(j), originalNode.getVariables().get(j));
                            }
                        }else if(entry.getKey() == null ? owner.getName() == null : entry.getKey().equals(owner.getName())){
                            foundIdx = 1;

                            Node mappedRelated = nodeLookupMap.get(owner.getNetwork().getNodes().get(entry.getKey(), true));

                            for (int j = 0; j < owner.getVariables().size(); j++){
                                if(!variableMap.containsKey(owner.getVariables().get(j)))
                                    variableMap.put(owner.getVariables().get(j), mappedRelated.getVariables().get(j));
                            }
                        }
                    }
                    // A variable whose owner matches none of the cases cannot be placed in the
                    // original network, so copying stops.
                    if(foundIdx == 0)
                        throw new IllegalStateException();
                }
            }
            else
            {
                // Without a decomposition the owner is an ordinary copied node, and its original
                // counterpart comes from the lookup map.
                Node originalParent = nodeLookupMap.get(owner);
                for (int j = 0; j < owner.getVariables().size(); j++){
                    if(!variableMap.containsKey(owner.getVariables().get(j)))
                        variableMap.put(owner.getVariables().get(j), originalParent.getVariables().get(j));
                }
            }
        }

        LearningHelpers.copyMapped(learnedTable, originalDist, variableMap);
        originalNode.getDistributions().set(key, kind, originalDist);
    }

    /**
     * Finds the node and key a distribution was learned under in the copy, returning them through
     * the pair. The learned key keeps the order and drops the related node. With no related node
     * the copy's counterpart node is used. With one, the decomposed node is used when it relates
     * to itself, otherwise the noise node registered under the related node's name.
     */
    private static void mapDistributionKey(Node originalNode, NodeDistributionKey key, 
        Map<Node, Node> nodeLookupMap, Map<Node, NoisyNodeDecomposition> noisyDecompositionMap,
        Pair<Node, NodeDistributionKey> descriptor){
        Node learnedNode = descriptor.first;
        NodeDistributionKey learnedKey = descriptor.second;
        try{
            learnedKey = new NodeDistributionKey(key.getOrder(), null);
            learnedNode = nodeLookupMap.get(originalNode);

            if (key.getRelatedNode() == null)
                return;

            Node related = nodeLookupMap.get(key.getRelatedNode());
            Node owner = learnedNode;
            NoisyNodeDecomposition decomp;
            // A related node is only meaningful for a noisy node, so the copy's node must have a
            // decomposition.
            if((decomp = noisyDecompositionMap.get(owner)) == null)
                throw new IllegalStateException();
            
            if (related == owner)
                learnedNode = decomp.getNode();
            else
                learnedNode = decomp.getNoiseNodes().get(related.getName());
        }finally{
            // Writing in the finally block passes back whatever was found so far even when an
            // exception ends the lookup.
            descriptor.first = learnedNode;
            descriptor.second = learnedKey;
        }
    }

    /**
     * True as soon as any node has a noisy type other than NONE, which sends runLearning to
     * learnWithNoisyNodes.
     */
    private static boolean hasNoisyNodes(Network network){
        for (int i = 0; i < network.getNodes().size(); i++)
        {
            Node n = network.getNodes().get(i);
            if (n.getDistributionOptions().getNoisyType() != NoisyType.NONE)
                return true;
        }
        return false;
    }

    /**
     * Opens a reader over the local data, sums every record's log-likelihood under the current
     * distributions, and closes the reader on every path.
     */
    private static NoisyNodeConverter calculateLogLikelihood(
                Network network,
                InferenceFactory factory,
                DistributionWorkspace workspace,
                EvidenceReaderCommand readerCommand,
                ParameterLearningOptions options,
                double weight){
        
        NoisyNodeConverter result;

        EvidenceReader reader = null;
        try
        {
            reader = readerCommand.executeReader();
            result = accumulateLogLikelihood(network, factory, workspace, 
                reader, options);
        }
        finally
        {
            if (reader != null)
                reader.close();
        }
        return result;
    }

    /**
     * Sums the log-likelihood of each record read, using one engine with log-likelihood output
     * switched on. Clearing the engine's query distributions leaves the likelihood as its only
     * output. A record with inconsistent evidence adds negative infinity, which makes the whole
     * sum negative infinity. Cancellation is checked for each record.
     */
    private static NoisyNodeConverter accumulateLogLikelihood(
        Network network,
        InferenceFactory factory,
        DistributionWorkspace context,
        EvidenceReader reader,
        ParameterLearningOptions options){
        
        boolean hasTerminalNodes = hasTerminalNodes(network);
        ExpectationStep step = createQueryEngines(network, factory, options, context, 1)[0];
        NoisyNodeConverter result = new NoisyNodeConverter();

        result.setLogLikelihood(0.0);
        {
            step.queryOptions.setLogLikelihood(true);
            step.queryOptions.setTerminalTime(null);
            step.inference.getQueryDistributions().clear();

            DefaultReadOptions readOptions = new DefaultReadOptions(true);

            while (LearningHelpers.readEvidence(reader, step.inference.getEvidence(), readOptions))
            {
                if (options.getCancellation().getCancel())
                {
                    throw new CancellationException();
                }

                if (hasTerminalNodes)
                {
                    // Terminal nodes are evaluated at the record's last slice; a record without
                    // time uses slice 0.
                    Integer maxTime = step.inference.getEvidence().getMaxTime();
                    step.queryOptions.setTerminalTime(maxTime != null ? maxTime.intValue() : 0);
                }

                Double recordLogLikelihood;
                try
                {
                    step.inference.query(step.queryOptions, step.queryOutput);
                    recordLogLikelihood = step.queryOutput.getLogLikelihood().doubleValue();
                }
                catch (InconsistentEvidenceException consistentEvidenceError)
                {
                    recordLogLikelihood = Double.NEGATIVE_INFINITY;
                }

                result.setLogLikelihood(result.getLogLikelihood() + recordLogLikelihood.doubleValue());
            }
        }
        return result;
    }

    /**
     * Computes BIC as -2 times the log-likelihood plus the natural log of the weighted case count
     * times the parameter count. For example, a log-likelihood of -1000 over 100 cases with 10
     * parameters gives 2000 + 4.605 * 10 = 2046.05.
     */
    private static double computeBic(Network network, double logLikelihood, double experienceSum){
        double bic;
        ParameterCountOptions pcOptions;

        pcOptions = new ParameterCountOptions();
        // Distributions that are null are still counted as parameters.
        pcOptions.setExcludeNullDistributions(false);
        double parameterCount = ParameterCounter.getParameterCount(network, pcOptions);

        bic = logLikelihood * -2.0 + Math.log(experienceSum) * parameterCount;

        return bic;
    }

    // creates the query plans for the first time slice of each learnable non-temporal node.
    private static void prepareQueries(
        Network network, 
        ExpectationStep step, 
        DistributionSpecifications distributionSpecifications,
        GlobalStatistics globalStatistics, 
        Distribution[][] learnedDistributions,
        List<Map<Integer, Integer>> orderMappings){

        // Cells are indexed by node, then order, then time slice. Order 0 slice 0 is filled here
        // for every non-temporal node, and with a null placeholder when the distribution is not
        // learnable, so accumulateNode and applyMissingEvidenceToQueries always find slot 0.
        for (int i = 0; i < network.getNodes().size(); i++)
        {
            Node node = network.getNodes().get(i);
            
            if (node.getTemporalType() == TemporalType.TEMPORAL)
                continue;

            if (node.getDistributionOptions().getNoisyType() != NoisyType.NONE)
                throw new UnsupportedOperationException("Not supported for noisy nodes.");

            ArrayList<DistributionCellMap> orderCells;
            if ((orderCells = step.cells.get(i).get(0)) == null)
            {
                orderCells = new ArrayList<>();
                step.cells.get(i).put(0, orderCells);
            }

            if (!ParameterLearning.isLearnable(distributionSpecifications, node, /*Order*/0))
            {
                orderCells.add(null);
                continue;
            }

            // The order index turns order 0 into the position used by the workspace arrays and the
            // global statistics.
            int orderIndex = orderMappings.get(i).get(0).intValue();
            Distribution distribution = learnedDistributions[i][orderIndex];
            ParameterAccumulator stats = globalStatistics.getAccumulator(i, orderIndex);

            // Terminal nodes get query distributions that are never shared, because their queries
            // are time-shifted from record to record and a shared query would move for other nodes
            // too.
            CellDescriptor[] cells = createQueryPlans(stats, distribution, step.queries, step.inference.getQueryDistributions(),
                                node.getTemporalType() != TemporalType.TERMINAL);

            orderCells.add(new DistributionCellMap(Arrays.asList(cells), cells[0], distribution));
        }
    }

    /**
     * Returns a query handle for the distribution. With reuse on, an existing query over exactly
     * the same variables is returned. Otherwise a new query is added both to the engine's
     * collection and to the step's list, keeping the two equal in size as runLearningStep checks.
     */
    private static QueryHandle getOrCreateQueryDistribution(List<QueryHandle> engineQueries, 
        QueryDistributionCollection queryDistributions, Distribution distribution, boolean reuse){
        
        if(reuse)
            for(QueryHandle query : engineQueries){
                Distribution d1 = query.getQueryDistribution().getDistribution();
                Distribution d2 = distribution;
                if (d1.getSortedVariables().size() == d2.getSortedVariables().size())
                    if (d1.getSortedVariables().containsAll(d2.getSortedVariables(), true))
                        return query;
            }
    
        QueryDistribution queryDistribution = new QueryDistribution(distribution);
        QueryHandle queryHandle = new QueryHandle(queryDistribution);

        queryDistributions.add(queryDistribution);
        engineQueries.add(queryHandle);
        return queryHandle;
    }

    /**
     * Builds up to two query plans for one distribution. The first covers variables the global
     * statistics mark unobserved or soft-observed; the second covers only variables not marked
     * hard-observed. When both use the same variables a single plan is returned, and applyEvidence
     * then has no latent-only cell to choose.
     */
    private static CellDescriptor[] createQueryPlans(ParameterAccumulator accumulator, 
                Distribution distribution, List<QueryHandle> engineQueries,
                QueryDistributionCollection queryDistributions, boolean reuse){

        CellDescriptor query1 = createQueryPlan(CellMode.MAY_BE_MISSING_OR_SOFT_EVIDENCE, accumulator, distribution, 
            engineQueries, queryDistributions, reuse);
        
        CellDescriptor query2 = createQueryPlan(CellMode.LATENT_ONLY, accumulator, distribution, 
            engineQueries, queryDistributions, reuse);
        
        VariableContextCollection variables1 = query1.getQuery().getQueryDistribution().getDistribution().getSortedVariables();
        VariableContextCollection variables2 = query2.getQuery().getQueryDistribution().getDistribution().getSortedVariables();
        
        boolean eq = (variables1.size() == variables2.size())
                &&
                variables1.containsAll(variables2, true);
        if(eq)
            return new CellDescriptor[]{query1};

        return new CellDescriptor[]{query1, query2};
    }

    /**
     * Builds the query for one cell mode and the layout that maps its cells back to the
     * distribution. Variables of the distribution table that the mode includes become query
     * variables. keys[i] is a variable's position in the query, or null when it is left out, and
     * strides lists the table indexes of the included variables. For example, with variables (A,
     * B, C) and only B included, keys is [null, 0, null] and strides is [1].
     */
    private static CellDescriptor createQueryPlan(CellMode cellMode, ParameterAccumulator accumulator,
                                                    Distribution distribution, List<QueryHandle> engineQueries, 
                QueryDistributionCollection queryDistributions, boolean reuse){
        
        Distribution cpt;
        CLGaussian gaussian = null;

        List<VariableContext> variables = new ArrayList<>();

        CellLayout layout;
        {
            layout = new CellLayout();

            layout.keys = new Integer[distribution.getTable().getSortedVariables().size()];

            List<Integer> sizes = new ArrayList<>();

            int observedKeysCount = 0;
            for (int i = 0; i < distribution.getTable().getSortedVariables().size(); i++)
            {
                VariableContext context = distribution.getTable().getSortedVariables().get(i);
                boolean isUnobserved = false;
                switch (cellMode)
                {
                    case MAY_BE_MISSING_OR_SOFT_EVIDENCE:
                        isUnobserved = accumulator.isUnobserved(i) || accumulator.isSoftObserved(i);
                        break;

                    case LATENT_ONLY:
                        isUnobserved = !accumulator.isHardObserved(i);
                        break;

                    default:
                        break;
                }
                    
                if (isUnobserved)
                {
                    variables.add(context);
                    layout.keys[i] = observedKeysCount++;
                    sizes.add(i);
                }
            }

            layout.strides = new int[sizes.size()];
            for (int i = 0; i < sizes.size(); i++)
                layout.strides[i] = sizes.get(i);
        }

        boolean isMissing = false;
        {
            // Only conditional linear Gaussian distributions have continuous heads that may need
            // to be part of the query.
            if (distribution instanceof CLGaussian)
                gaussian = (CLGaussian)distribution;
            else
                gaussian = null;
        }

        if (gaussian != null)
        {
            int continuousHeadCount = gaussian.getSortedContinuousHead().size();

            List<Integer> sizes = new ArrayList<>();

            // For Gaussians, sizesBoxed[i] is the position of head i among the included heads and
            // sizes lists the included head indexes. accumulateGaussian uses them to read expected
            // means for missing heads.
            layout.sizesBoxed = new Integer[continuousHeadCount];
            int missingCount = 0;
            for (int i = 0; i < continuousHeadCount; i++)
            {
                boolean shouldInclude = false;
                switch (cellMode)
                {
                    case MAY_BE_MISSING_OR_SOFT_EVIDENCE:
                        shouldInclude = accumulator.isHeadMissing(i);
                        break;

                    case LATENT_ONLY:
                        shouldInclude = !accumulator.isHeadObserved(i);
                        break;

                    default:
                        break;
                }

                if (shouldInclude)
                {
                    variables.add(gaussian.getSortedContinuousHead().get(i));
                    isMissing = true;

                    layout.sizesBoxed[i] = missingCount++;
                    sizes.add(i);
                }
            }

            layout.sizes = new int[sizes.size()];
            for (int i = 0; i < sizes.size(); i++)
                layout.sizes[i] = sizes.get(i);
        }

        // The query becomes a Gaussian only when some continuous head is included; otherwise a
        // discrete table is enough.
        if (isMissing)
        {
            cpt = new CLGaussian(variables);
        }
        else
        {
            cpt = new Table(variables);
        }

        // values is filled per record by accumulateTable with the evidence states of left-out
        // variables, and offsets holds each table variable's state count for the walker.
        layout.values = new Integer[distribution.getTable().getSortedVariables().size()];

        layout.offsets = new int[distribution.getTable().getSortedVariables().size()];
        for (int i = 0; i < distribution.getTable().getSortedVariables().size(); i++)
            layout.offsets[i] = distribution.getTable().stateCount(i);

        QueryHandle queryDistribution = getOrCreateQueryDistribution(engineQueries, 
            queryDistributions, cpt, reuse);

        return new CellDescriptor(queryDistribution, layout, cellMode);
    }

    /**
     * Builds a progress record. With full distribution monitoring it also copies each node's
     * current distributions, so later updates do not change what the listener received.
     */
    private static ParameterLearningProgressInfo createProgressInfo(Network network, Double maxLoglikelihood, 
        Double maxChange, int iterationNo, DistributionMonitoring distributionMonitoring){
        
        ParameterLearningProgressInfo result;
        result = new ParameterLearningProgressInfo();
        result.setLogLikelihood(maxLoglikelihood);
        result.setMaximumChange(maxChange);
        result.setIterationCount(iterationNo);

        if (distributionMonitoring == DistributionMonitoring.ALL)
        {
            Distribution[][] learnedDistributions = new Distribution[network.getNodes().size()][];

            for (int j = 0; j < learnedDistributions.length; j++)
            {
                // take a copy of the current distributions.
                Node node = network.getNodes().get(j);
                learnedDistributions[j] = new Distribution[node.getDistributions().size()];

                int count3 = 0;
                for(Distribution distribution : node.getDistributions().values()){
                    learnedDistributions[j][count3++] = distribution.copy();
                }
            }
            result.setDistributions(learnedDistributions);
        }
        return result;
    }

    /**
     * Does nothing when no progress listener is set; otherwise passes the listener's own
     * monitoring level to createProgressInfo.
     */
    private static void reportProgress(Network network, ParameterLearningOptions options, 
        Double maxLoglikelihood, Double maxChange, int iterationNo){
        
        ParameterLearningProgress progress;
        if((progress = options.getProgress()) == null)
            return;
        
        progress.update(createProgressInfo(network, maxLoglikelihood, maxChange, iterationNo, 
            progress.getDistributionMonitoring()));
    }

    /**
     * Runs one expectation pass over all records on several threads. Each thread owns an
     * expectation step with prepared queries and reset statistics. The threads pull records from
     * the single shared reader, and when all have finished their statistics are summed into the
     * first step's, which is returned.
     */
    private static ParameterStatistics learnFromEvidence(
                Network network,
                InferenceFactory factory,
                final ParameterLearningOptions options,
                DistributionWorkspace workingContext,
                EvidenceReader reader,
                DistributionSpecifications distributionSpecifications,
                GlobalStatistics globalStatistics,
                Stop stop,
                Cancellation cancellation,
                LearningHelpers helpers)
    {
        
        if (reader == null)
            throw new NullPointerException();

        ExpectationStep[] steps = createQueryEngines(
            network, 
            factory,
            options,
            workingContext,
            LearningHelpers.getThreadCount(options.getMaximumConcurrency()));

        for (ExpectationStep step : steps)
            prepareQueries(
                network, 
                step, 
                distributionSpecifications, 
                globalStatistics, 
                workingContext.learnedDistributions, 
                workingContext.orderIndexMaps);

        boolean hasTerminalNodes = hasTerminalNodes(network);

        for (ExpectationStep step : steps){
            // Statistics are reset with the step's log-likelihood setting, so accumulateEvidence
            // sees either a likelihood for every record or none.
            step.statistics.reset(step.queryOptions.getLogLikelihood());
        }
        
        // guards the shared evidence reader.
        Object readLock = new Object();
        // One thread per step; every task is submitted before any result is awaited.
        ExecutorService threadPool = Executors.newFixedThreadPool(steps.length);
        List<Future<?>> futures = new ArrayList<>(steps.length);
        for(ExpectationStep step : steps){
            futures.add(threadPool.submit(new LearningStepTask(step, workingContext, reader, cancellation, stop,
                distributionSpecifications, globalStatistics, readLock, options, hasTerminalNodes, helpers)));
        }
        try {
            // Waiting in order still waits for every task; the first failure found is rethrown
            // unchecked with the task's cause.
            for(int i = 0; i < futures.size(); i++){
                try {
                    futures.get(i).get();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e.getMessage(), e.getCause());
                } catch (ExecutionException e) {
                    throw new IllegalStateException(e.getMessage(), e.getCause());
                }
            }
        } finally {
            // The pool is shut down even when a task failed, so its threads do not outlive the
            // pass.
            threadPool.shutdown();
        }

        ExpectationStep s0 = steps[0];
        // combine the statistics of all threads into the first.
        for (int i = 1; i < steps.length; i++)
        {
            // Adding into steps[0] means the returned object is that step's own statistics rather
            // than a new copy.
            ExpectationStep si = steps[i];
            s0.statistics.add(si.statistics);
        }

        return s0.statistics;
    }

    /**
     * Processes records until the shared reader is exhausted, a stop is requested or cancellation
     * throws. For each record it grows time-series queries, selects and enables queries, runs
     * inference, and adds the posterior into this step's statistics. Records whose evidence is
     * inconsistent add nothing.
     */
    static void runLearningStep(
                ExpectationStep step,
                DistributionWorkspace workingContext,
                EvidenceReader reader,
                Cancellation cancellation,
                Stop stop,
                DistributionSpecifications distributionSpecifications,
                GlobalStatistics globalStatistics,
                Object readLock,
                TimeSeriesMode timeSeriesMode,
                boolean hasTerminalNodes,
                LearningHelpers helpers){
        Network network = step.network;
        Inference inference = step.inference;
        QueryOptions queryOptions = step.queryOptions;
        QueryOutput queryOutput = step.queryOutput;
        boolean hasRecord = true;
        DefaultReadOptions readOptions = new DefaultReadOptions(true);
        while (hasRecord)
        {
            // Only the read is serialized; each step reads into its own engine's evidence, so
            // inference then runs without holding the lock.
            synchronized (readLock)
            {
                hasRecord = LearningHelpers.readEvidence(reader, inference.getEvidence(), readOptions);
            }
            if (!hasRecord)
                break;

            if (cancellation.getCancel())
                throw new CancellationException();

            // A stop marks the shared helpers as stopped and ends this thread; runIteration then
            // discards the pass.
            if (stop != null && stop.getStop())
            {
                helpers.stopped = true;
                return;
            }

            Integer maxTime = inference.getEvidence().getMaxTime();
            if (hasTerminalNodes)
                queryOptions.setTerminalTime(maxTime != null ? maxTime.intValue() : 0);

            // Records longer than any seen before get query cells for their extra time slices
            // before the queries are selected.
            prepareTimeSeriesQueries(network, workingContext.provider, workingContext.orderIndexMaps, step,
                distributionSpecifications, maxTime, globalStatistics, timeSeriesMode);

            Evidence evidence = inference.getEvidence();
            Integer previousMaxTime = step.previousMaxTime;
            applyMissingEvidenceToQueries(network, step, evidence, previousMaxTime, maxTime);

            // The engine's query collection and the step's query list must stay equal in size,
            // since use counts and enabling are tracked on the step's list.
            if (step.inference.getQueryDistributions().size() != step.queries.size())
                throw new IllegalStateException();

            boolean isConsistent = true;
            try
            {
                step.inference.query(queryOptions, step.queryOutput);
            }
            catch (InconsistentEvidenceException e)
            {
                isConsistent = false;
            }

            Double logLikelihood = null;
            if (queryOptions.getLogLikelihood())
            {
                if (!isConsistent)
                    logLikelihood = Double.NEGATIVE_INFINITY;
                else
                    logLikelihood = queryOutput.getLogLikelihood().doubleValue();
            }

            if (isConsistent)
                accumulateEvidence(network, workingContext.orderIndexMaps, step, maxTime, inference.getEvidence(),
                    workingContext.learnedDistributions, logLikelihood, timeSeriesMode);

            // Kept so the next record can shift terminal queries by the difference between the two
            // records' last slices.
            step.previousMaxTime = maxTime;
        }
    }

    // builds initial statistics by sampling states for values without hard evidence.
    private static ParameterStatistics sampleInitialStatistics(
        Network network,
        InferenceFactory factory,
        DistributionWorkspace workingContext,
        EvidenceReader reader,
        DistributionSpecifications distributionSpecifications,
        GlobalStatistics globalStatistics,
        RandomNumberGenerator random,
        ParameterLearningOptions options){

        // Samples every learnable record once the count passes a threshold. Up to that point every
        // record is taken; after more than 100 cases are counted, each record is kept with the
        // sampling probability from the options. With a probability of 0.1, roughly one record in
        // ten past that point is used.
        ExpectationStep step = createQueryEngines(network, factory, options, workingContext, 1)[0];

        Evidence patternEvidence = step.inference.getEvidence();

        DefaultEvidence transientEvidence = new DefaultEvidence(network);
        DefaultReadOptions readOptions = new DefaultReadOptions(true);
    
        while (LearningHelpers.readEvidence(reader, patternEvidence, readOptions))
        {
            if (options.getCancellation().getCancel())
            {
                throw new CancellationException();
            }

            if (step.statistics.caseCount > 100L && random.nextDouble() > options.getInitialization().getSamplingProbability())
                continue;

            // Sampled states are written into the transient copy, so the engine's evidence buffer
            // that the reader fills is never changed.
            transientEvidence.copy(patternEvidence);

            if (Math.abs(transientEvidence.getWeight() - patternEvidence.getWeight()) > 1e-6)
                throw new IllegalStateException();

            accumulateSample(
                network,
                workingContext,
                distributionSpecifications,
                globalStatistics,
                random,
                options,
                step.statistics,
                transientEvidence,
                options.getInitialization().getMaximumSupport());

        }
        return step.statistics;
    }

    /**
     * Adds one record, with sampled states filled in, to the statistics of every distribution
     * chosen for initialization. It counts the case and its weight, then visits every node at
     * every slice from 0 to the record's last slice. A record without time is treated as slice 0.
     */
    private static void accumulateSample(
        Network network,
        DistributionWorkspace context,
        DistributionSpecifications distributionSpecifications,
        GlobalStatistics globalStatistics,
        RandomNumberGenerator random,
        ParameterLearningOptions options,
        ParameterStatistics levelOne,
        DefaultEvidence evidence,
        int maximumSupport){

        levelOne.caseCount += 1L;
        levelOne.weightSum += evidence.getWeight();

        Integer time = evidence.getMaxTime();
        if (time == null)
            time = 0;

        for (int j = 0; j < network.getNodes().size(); j++)
        {
            Node node = network.getNodes().get(j);
            for (int t = 0; t <= time.intValue(); t++)
            {
                // The slice's distribution order decides which table the sample lands in and
                // whether shouldInitialize accepts it.
                NodeDistributions.DistributionOrder orderSearch = node.getDistributions().findForTimeWithOrder(t);
                int order = orderSearch.getTemporalOrder();

                if (!ParameterLearning.shouldInitialize(distributionSpecifications, node, order, 
                    options.getInitialization()))
                    continue;
                
                accumulateSampleNode(
                    maximumSupport,
                    globalStatistics,
                    random,
                    time,
                    evidence,
                    levelOne,
                    context,
                    order,
                    j,
                    t,
                    node);
            }
        }
    }

    /**
     * Adds one sampled row for a node at slice t. Each family variable takes its hard state, the
     * largest soft value, or a random state when it has no evidence. Sampled and soft choices are
     * written back into the evidence so later families in the same record see the same states. The
     * row count grows by one unless it already exceeds maximumSupport.
     */
    private static void accumulateSampleNode(int maximumSupport,
        GlobalStatistics globalStatistics, RandomNumberGenerator random, Integer time, 
        Evidence evidence, ParameterStatistics levelOne, DistributionWorkspace context, int order, 
        int nodeIndex, int t, Node node){

        int cellMap;
        cellMap = context.orderIndexMaps.get(nodeIndex).get(order).intValue();

        Distribution distribution = context.learnedDistributions[nodeIndex][cellMap];
        // Terminal nodes are sampled only at the record's last slice.
        if (node.getTemporalType() == TemporalType.TERMINAL && t != time.intValue())
        {
            return;
        }
    
        TableAccessor accessor = context.accessors[nodeIndex][cellMap];

        int[] stateIndices = new int[distribution.getTable().getSortedVariables().size()];
        for (int v = 0; v < stateIndices.length; v++)
        {
            VariableContext vc = distribution.getTable().getSortedVariables().get(v);
            Integer timeIndex = getTimeIndex(vc, t);

            EvidenceTypes evidenceType = evidence.getEvidenceTypes(vc.getVariable(), timeIndex);
            if (evidenceType.getInterventionType() == InterventionType.DO)
                throw new UnsupportedOperationException("This algorithm does not currently support interventions.");

            switch(evidenceType.getEvidenceType()){
                case NONE:
                    stateIndices[v] = random.nextInt(0, vc.getVariable().getStates().size());
                    evidence.setState(vc.getVariable(), Integer.valueOf(stateIndices[v]), timeIndex);
                    break;
                case HARD:
                    stateIndices[v] = evidence.getState(vc.getVariable(), timeIndex);
                    break;
                case SOFT:
                    {
                        double[] values = new double[vc.getVariable().getStates().size()];
                        evidence.getStates(vc.getVariable(), values, timeIndex);
                        stateIndices[v] = argMax(values);
                        evidence.setState(vc.getVariable(), Integer.valueOf(stateIndices[v]), timeIndex);
                        break;
                    }
                case TEMPORAL:
                    throw new UnsupportedOperationException();
                default:
                    throw new UnsupportedOperationException();
            }
        }

        // The row is found from the chosen state of every family variable, through the accessor
        // prepared in the workspace.
        int index = accessor.getRow(stateIndices);
        Table cptTable = levelOne.tables[nodeIndex][cellMap];

        // The cap stops a cell once it exceeds the limit, so with a limit of 5 a cell at 5 still
        // grows to 6 but a cell at 6 does not. Gaussian sums for that row are skipped too.
        if (cptTable.get(index) > maximumSupport)
            return;

        cptTable.set(index, cptTable.get(index) + 1.0);

        CLGaussian gaussian = distribution instanceof CLGaussian ? (CLGaussian) distribution : null;
        if(gaussian != null){
            double[] xx = new double[gaussian.getSortedContinuousHead().size()];

            for(int j = 0; j < xx.length; j++){
                VariableContext vc = gaussian.getSortedContinuousHead().get(j);
                Integer otime = getTimeIndex(vc, t);

                Double value;
                if((value = evidence.get(vc.getVariable(), otime)) != null){
                    // Observed continuous values are used as they are; missing ones are drawn
                    // around the global mean of that head.
                    xx[j] = value.doubleValue();
                }
                else
                {
                    // missing values are sampled around the global mean.
                    xx[j] = ParameterLearning.sampleMean(globalStatistics.getAccumulator(nodeIndex, cellMap), random, j);
                }
            }
            
            // Continuous values are added with the record's weight even though the row count above
            // grows by exactly one.
            levelOne.statistics[nodeIndex][cellMap][index].add(xx, evidence.getWeight());
        }
    }

    /**
     * Returns the index of the largest value, keeping the first on ties; for example [0.2, 0.5,
     * 0.5] gives 1. An empty array throws, since v[0] is read first.
     */
    private static int argMax(double[] v){
        int index = 0;
        double max = v[0];
        for(int i = 1; i < v.length; i++){
            if(v[i] > max){
                max = v[i];
                index = i;
            }
        }
        return index;
    }

    /**
     * Produces initial statistics for the clustering methods. When no family can be clustered it
     * samples every record with no support limit. Unlike sampleInitialStatistics, it keeps all
     * records rather than a fraction. Otherwise it clusters locally.
     */
    private static ParameterStatistics learnInitialStatistics(
        Network network,
        InferenceFactory factory,
        DistributionWorkspace workingContext,
        EvidenceReaderCommand command,
        List<DistributionSpecification> distributionSpecifications, 
        DistributionSpecifications p,
        GlobalStatistics globalStatistics,
        RandomNumberGenerator random,
        ParameterLearningOptions options){
        
        NodeSpec[] families;
        if ((families = DistributionSpecifications.buildFamilies(network, workingContext, p, globalStatistics, options)).length == 0)
        {
            // no families to cluster, so fall back to sampling.
            ParameterStatistics result = new ParameterStatistics(network, workingContext);

            // Records are read straight into the transient evidence, so sampled states can be
            // written into it without touching any other buffer.
            DefaultReadOptions readOptions = new DefaultReadOptions();
            DefaultEvidence transientEvidence = new DefaultEvidence(network);
            EvidenceReader reader = command.executeReader();
            try
            {
                while (reader.read(transientEvidence, readOptions))
                {
                    accumulateSample(
                        network, 
                        workingContext, 
                        p, 
                        globalStatistics, 
                        random, 
                        options, 
                        result, 
                        transientEvidence, 
                        Integer.MAX_VALUE);
                }
            }
            finally
            {
                reader.close();
            }
            return result;
        }

        Distributer<DistributerContext> distributer = null;
        return sampleStatisticsClustered(network, workingContext, command, distributionSpecifications, 
                p, globalStatistics, random, options, families, distributer);
    }

    /**
     * Produces initial statistics by clustering. It draws samples for each family, locally or
     * through the distributer, then clusters each family's samples with a generator fixed at seed
     * 0. Finally it assigns every record's unobserved family states from the nearest cluster and
     * accumulates the filled records.
     */
    private static ParameterStatistics sampleStatisticsClustered(
            Network network,
            DistributionWorkspace workingContext,
            EvidenceReaderCommand command,
            List<DistributionSpecification> distributionSpecifications,
            DistributionSpecifications p,
            GlobalStatistics globalStatistics,
            RandomNumberGenerator random,
            ParameterLearningOptions options,
            NodeSpec[] families,
            Distributer<DistributerContext> distributer){

        int familyCount = families.length;

        DataPoint[][] samples;
        int[] stateSizes;

        TableSpec[] sources = DistributionSpecifications.createStatistics(families, workingContext, 
            globalStatistics, true);
        stateSizes = DistributionSpecifications.getStateCounts(families);

        EvidenceSource evidenceSource = null;
        if (distributer == null)
        {
            // The local evidence source is kept so the same sources can be reopened below for the
            // assignment pass.
            samples = ParameterSampler.sample(evidenceSource = new EvidenceSource(network, command, sources), stateSizes, random);
        }
        else
        {
            // Workers need the options, network, specifications and global statistics before the
            // distributed sampler runs its phases.
            ModelFiles.writeOptions("ParameterLearningOptions", options, distributer.getConfiguration());
            ModelFiles.writeNetwork("Network", network, distributer.getConfiguration());
            ModelFiles.writeDistributionSpecifications(distributionSpecifications, distributer.getConfiguration());
            ModelFiles.writeModel("GlobalStatistics", distributer.getConfiguration(), 
                globalStatistics);
            samples = ParameterSampler.sample(new DistributedParameterLearner(distributer, families), stateSizes, random);
        }

        final int MAX_POINTS = 30;
        Double[][][] hyperplanes = new Double[familyCount][][];
        for(int i = 0; i < familyCount; i++){
            // Each family is clustered into at most MAX_POINTS points with its own generator
            // seeded at 0, so the same samples always give the same clusters whatever the run's
            // seed.
            hyperplanes[i] = LearningHelpers.cluster(samples[i], MAX_POINTS, stateSizes[i], new RandomDefault(0), 5);
        }

        if (distributer == null)
        {
            // The second pass over the evidence source yields, for each record, the sample points
            // of every family, which are then assigned to clusters.
            EvidenceMatrixReader caseReader = (EvidenceMatrixReader)evidenceSource.open();
            try
            {
                return ParameterLearning.collectSamples(
                    caseReader,
                    network,
                    workingContext,
                    p,
                    globalStatistics,
                    random,
                    options,
                    families,
                    stateSizes,
                    hyperplanes);
            }
            finally
            {
                caseReader.close();
            }
        }
        else
        {
            return LearningHelpers.collectDistributed(network, hyperplanes, 
                    distributer, families, workingContext);
        }
    }

    /**
     * Fills each record's family variables with the state of their nearest cluster and accumulates
     * the filled record with no support limit. Temporal variables get one state per slice. A
     * non-temporal variable with several points takes the state most of them chose.
     */
    static ParameterStatistics collectSamples(EvidenceMatrixReader reader,
                                              Network network, 
                                              DistributionWorkspace context, 
                                              DistributionSpecifications distributionSpecifications,
                                              GlobalStatistics globalStatistics,
                                              RandomNumberGenerator random,
                                              ParameterLearningOptions options,
                                              NodeSpec[] families, int[] stateSizes, 
                                              Double[][][] hyperplanes){
        int familyCount = families.length;

        ParameterStatistics levelOne = new ParameterStatistics(network, context);

        DefaultEvidence cloneBuffer = new DefaultEvidence(network);

        // The statistics grid is built once from the cluster points and reused by every
        // nearest-point search.
        SumAccumulator[][] indexOfMeans = WeightedVector.buildStatsGrid(hyperplanes);

        while (reader.moveNext())
        {
            Counts[][] indices = reader.current();

            // Each record starts from a fresh copy of its evidence, so states set for the previous
            // record do not carry over.
            reader.copyTo(cloneBuffer);

            for(int i = 0; i < familyCount; i++){
                Variable variable = families[i].variable;
                Counts[] index = indices[i];
                // vote counts per state, used when a non-temporal variable has several points
                int[] decisions = null;
                // Only non-temporal variables with more than one point need a vote; a single point
                // sets the state directly.
                if (index.length > 1 && variable.getNode().getTemporalType() != TemporalType.TEMPORAL)
                    decisions = new int[stateSizes[i]];

                int[] nearest = new int[1];
                for(int row = 0; row < index.length; row++){
                    Counts point = index[row];
                    WeightedVector.findNearest(point, 1.0, hyperplanes[i], nearest, 
                        0, indexOfMeans[i]);
                    int j1 = nearest[0];
                    if (decisions != null)
                    {
                        decisions[j1]++;
                    }
                    else
                    {
                        Integer timeIndex = null;
                        if (variable.getNode().getTemporalType() == TemporalType.TEMPORAL)
                            timeIndex = row;

                        // Temporal variables take the state at the point's row, which is its time
                        // slice; other variables take it at no time.
                        cloneBuffer.setState(variable.getStates().get(j1), timeIndex);
                    }
                }
                if (decisions != null)
                {
                    // Ties go to the lowest state index; for example votes [2, 3, 3] choose state
                    // 1.
                    int bestIndex = 0;
                    int bestCount = decisions[0];
                    for (int d = 1; d < decisions.length; d++)
                    {
                        int count = decisions[d];
                        if (count > bestCount)
                        {
                            bestIndex = d;
                            bestCount = count;
                        }
                    }

                    cloneBuffer.setState(variable.getStates().get(bestIndex), null);
                }
            }

            accumulateSample(
                network,
                context,
                distributionSpecifications,
                globalStatistics,
                random,
                options,
                levelOne,
                cloneBuffer,
                Integer.MAX_VALUE);
        }
        return levelOne;
    }

    /**
     * Returns the global variance of the given head as the spread for sampled means and initial
     * variances, or 1.0 when the global statistics have none.
     */
    private static double getPriorCount(ParameterAccumulator accumulator, int index){
        Double variance;
        if ((variance = accumulator.getVariance(index)) != null)
        {
            return variance;
        }
        return 1.0;
    }

    /**
     * Draws a value for head h as its global mean, or 0.0 when unknown, plus a standard normal
     * draw scaled by the square root of the global variance. For example, a mean of 10, a variance
     * of 4 and a draw of 0.5 give 11. Only the first value of the normal pair is used.
     */
    private static double sampleMean(ParameterAccumulator accumulator, RandomNumberGenerator random, int h){

        Double headMean = accumulator.getHeadMean(h);
        double mean = 0.0;
        if (headMean != null)
            mean = headMean;

        double priorCount = getPriorCount(accumulator, h);
        Pair<Double, Double> x = new Pair<>(0.0, 0.0);
        LearningHelpers.sampleNormalPair(random, x);
        double perturbation = x.first;
        x.second.doubleValue();
        return mean + perturbation * Math.sqrt(priorCount);
    }

    /**
     * Turns a variable's relative time into an absolute slice; for example a time of -1 at slice 3
     * gives 2. Variables without time stay at null.
     */
    private static Integer getTimeIndex(VariableContext context, int t){
        Integer timeIndex;
        if (context.getTime() != null)
            timeIndex = t + context.getTime().intValue();
        else
            timeIndex = null;
        return timeIndex;
    }

    /**
     * Adds one consistent record's posterior to the step's statistics. It counts the weight and
     * the case and sums the log-likelihood, requiring every record to have one or none. It then
     * visits each non-excluded node at the slices its temporal type allows.
     */
    private static void accumulateEvidence(
                Network network,
        List<Map<Integer, Integer>> orderMappings,
                ExpectationStep step, 
                Integer t,
        Evidence evidence,
        Distribution[][] learnedTables,
        Double logLikelihood,
        TimeSeriesMode timeSeriesMode){
        
        ParameterStatistics level1 = step.statistics;

        level1.weightSum += evidence.getWeight();
        level1.caseCount += 1L;
        // Once a likelihood has been summed, a record without one cannot be accepted, since the
        // total would no longer cover every record.
        if(logLikelihood != null){
            if(level1.logLikelihood == null)
                level1.logLikelihood = logLikelihood;
            else
                level1.logLikelihood = level1.logLikelihood + logLikelihood;
        }
        else
        {
            if(level1.logLikelihood != null)
                throw new IllegalStateException();
        }

        for (int j = 0; j < network.getNodes().size(); j++)
        {
            Node node = network.getNodes().get(j);
            if (LearningHelpers.isExcluded(node, true))
                continue;

            step.cells.get(j);

            // Temporal nodes have nothing to learn from a record without time slices.
            if (node.getTemporalType() == TemporalType.TEMPORAL && t == null)
                continue;

            int maxOrder = (t == null) ? 0 : t.intValue();
            // contemporal and initial nodes are only learned from the first time slice
            for (int t2 = 0; t2 <= maxOrder && (node.getTemporalType() != TemporalType.CONTEMPORAL
                    && node.getTemporalType() != TemporalType.INITIAL || t2 <= 0); t2++)
            {
                // Terminal nodes are learned only at the last slice: with a last slice of 4 the
                // first pass jumps to 4 and the loop then ends.
                if(node.getTemporalType() == TemporalType.TERMINAL)
                    t2 = maxOrder;

                NodeDistributions.DistributionOrder orderSearch = node.getDistributions().findForTimeWithOrder(t2);
                int orderFromEvidence = orderSearch.getTemporalOrder();

                // In rolling mode one slice feeds every order up to the order found for it,
                // stopping at the first key with a higher order. For example, with orders 0, 1 and
                // 2 and a slice mapped to order 1, orders 0 and 1 receive it.
                if (timeSeriesMode == TimeSeriesMode.ROLLING)
                {
                    Iterator<NodeDistributionKey> availableOrders = node.getDistributions().getKeys().iterator();
                    NodeDistributionKey nodeDistributionPair;
                    while (availableOrders.hasNext()
                            && (nodeDistributionPair = availableOrders.next()).getOrder() <= orderFromEvidence)
                    {
                        accumulateNode(
                            node,
                            j,
                            nodeDistributionPair.getOrder(),
                            /*RowIndex*/ t2,
                            orderMappings,
                            step,
                            evidence,
                            learnedTables);
                    }
                }
                else
                {
                    // In any other mode the slice feeds only the order it maps to.
                    accumulateNode(
                        node,
                        j,
                        orderFromEvidence,
                        /*RowIndex*/ t2,
                        orderMappings,
                        step,
                        evidence,
                        learnedTables);
                }
            }
        }
    }

    /**
     * Adds the posterior of the cell selected for a node, order and slice into that distribution's
     * statistics. Temporal nodes use the cell of slice t and other nodes slice 0. A null cell
     * means the distribution is not learnable and is skipped.
     */
    private static void accumulateNode(
                Node node,
                int nodeIndex,
                int order,
                int t,
        List<Map<Integer, Integer>> orderMappings,
                ExpectationStep step,
                Evidence evidence,
                Distribution[][] learnedTables){

        int orderIndex = orderMappings.get(nodeIndex).get(order).intValue();

        DistributionCellMap orderCells;
        if(node.getTemporalType() == TemporalType.TEMPORAL)
            orderCells = step.cells.get(nodeIndex).get(Integer.valueOf(order)).get(t);
        else
            orderCells = step.cells.get(nodeIndex).get(Integer.valueOf(order)).get(0);
        
        if(orderCells == null)
            return;

        // The owner query was enabled by applyMissingEvidenceToQueries for this record; a disabled
        // one would have no current posterior.
        if (!orderCells.getOwner().getQuery().getQueryDistribution().getIsEnabled())
        {
            throw new IllegalStateException();
        }

        Table level2Accumulator = step.statistics.tables[nodeIndex][orderIndex];
        Table originalCellTable;

        CellDescriptor cell = orderCells.getOwner();
        Distribution queryDistribution = cell.getQuery().getQueryDistribution().getDistribution();
        originalCellTable = queryDistribution.getTable();

        ParameterLearning.accumulateTable(
                evidence,
                t,
                level2Accumulator,
                cell,
                originalCellTable,
                cell.getLayout(),
                step.statistics.statistics[nodeIndex][orderIndex],
                step.statistics.sums[nodeIndex][orderIndex],
                learnedTables[nodeIndex][orderIndex]);
    }

    private static void accumulateTable(Evidence evidence, int t, Table level2Accumulator, CellDescriptor cell,
                                        Table originalCellTable, CellLayout layout, 
                                        GaussianSufficientStatistics[] gaussianLevel2, double[] buffer,
                                        Distribution learnedTable){

        CLGaussian gaussian = learnedTable instanceof CLGaussian ? (CLGaussian)learnedTable : null;

        // when the query table matches the statistics table the cells map one to one,
        // otherwise the observed states select the destination cells.
        int h = originalCellTable.size();

        // In the one-to-one case each query cell's probability times the record weight goes to the
        // same statistics cell; for example a probability of 0.3 and a weight of 2 add 0.6.
        if (h == level2Accumulator.size())
        {
            for (int offset = 0; offset < h; offset++)
            {
                double p;
                if ((p = originalCellTable.get(offset)) > 0.0)
                {
                    level2Accumulator.set(offset, level2Accumulator.get(offset) + p * evidence.getWeight());
                    if (gaussian != null)
                        ParameterLearning.accumulateGaussian(
                            evidence, 
                            layout, 
                            t, 
                            gaussianLevel2, 
                            buffer, 
                            gaussian, 
                            offset, 
                            offset, 
                            p,
                            cell.getQuery().getQueryDistribution().getDistribution() instanceof CLGaussian ? (CLGaussian)cell.getQuery().getQueryDistribution().getDistribution() : null);
                }
            }
            return;
        }

        // Otherwise the states of the observed variables select the statistics cells.
        // layout.values receives the evidence state of each distribution variable left out of the
        // query, shifted by the slice t for temporal variables, and TableWalker pairs each query
        // cell with its statistics cell.
        for (int j = 0; j < learnedTable.getTable().getSortedVariables().size(); j++)
        {
            // The walker varies only variables that are part of the query, whose values are null,
            // and holds every other variable at its evidence state.
            VariableContext vc = learnedTable.getTable().getSortedVariables().get(j);
            Integer oc = null;
            if (vc.getTime() != null)
                oc = vc.getTime().intValue() + t;
            Integer level2 = evidence.getState(vc.getVariable(), oc);
            layout.values[j] = layout.keys[j] == null ? level2 : null;
        }

        // Each call pairs a query cell with the statistics cell that has the same states for the
        // query variables and the evidence states for the rest.
        TableWalker tw = new TableWalker(layout.offsets, layout.values);

        tw.walk((levelTwoIndex, index) -> {

            double p;
            // Cells with zero probability are skipped, so their Gaussian sums are not touched.
            if ((p = originalCellTable.get(levelTwoIndex.intValue())) > 0.0)
            {
                level2Accumulator.set(index.intValue(), level2Accumulator.get(index.intValue()) + p * evidence.getWeight());

                if (gaussian != null)
                {
                    CLGaussian originalQuery = cell.getQuery().getQueryDistribution().getDistribution() instanceof CLGaussian 
                        ? (CLGaussian)cell.getQuery().getQueryDistribution().getDistribution() : null;
                    ParameterLearning.accumulateGaussian(
                        evidence,
                        layout,
                        t,
                        gaussianLevel2,
                        buffer,
                        gaussian,
                        levelTwoIndex.intValue(),
                        index.intValue(),
                        p,
                        originalQuery);
                }
            }
        });
    }

    /**
     * Adds one record's continuous head values to the Gaussian sums of a statistics cell, weighted
     * by the cell probability times the record weight. Observed heads use their evidence; missing
     * ones use the query's expected mean. In that case the sums are updated with the query so the
     * missing heads are treated by the query's distribution.
     */
    private static void accumulateGaussian(
            Evidence evidence,
            CellLayout layout,
            int t,
            GaussianSufficientStatistics[] levelTwo, 
            double[] xx,
            CLGaussian gaussian,
            int levelTwoIndex,
            int index,
            double p,
            CLGaussian originalQuery){

        boolean hasMissing = false;

        for (int i = 0; i < xx.length; i++)
        {
            VariableContext vc = gaussian.getSortedContinuousHead().get(i);
            Integer oc = null;
            if (vc.getTime() != null)
                oc = vc.getTime().intValue() + t;

            Double state;
            if ((state = evidence.get(vc.getVariable(), oc)) != null)
            {
                xx[i] = state;
            }
            else
            {
                // A missing head is looked up by its position among the query's included heads,
                // which createQueryPlan stored in sizesBoxed.
                hasMissing = true;
                // missing values take the expected mean from the query.
                xx[i] = originalQuery.getMean(levelTwoIndex, layout.sizesBoxed[i].intValue());
            }
        }

        if(hasMissing){
            levelTwo[index].addWithMissing(xx, originalQuery, layout.sizes, levelTwoIndex, p * evidence.getWeight());
            return;
        }

        levelTwo[index].add(xx, p * evidence.getWeight());
    }

    /**
     * Chooses which of a distribution's query cells receives this record and counts its use. By
     * default the soft-or-missing cell is chosen. The latent-only cell takes over when every
     * variable outside it has hard evidence; variables inside it must have no evidence at all.
     */
    private static void applyEvidence(DistributionCellMap cellMap, Evidence evidence){
        if(cellMap == null)
            throw new NullPointerException();

        if(evidence == null)
            throw new NullPointerException();

        CellDescriptor softEvidenceCell = cellMap.get(CellMode.MAY_BE_MISSING_OR_SOFT_EVIDENCE);
        
        cellMap.setOwner(softEvidenceCell);

        CellDescriptor latentCell;
        if ((latentCell = cellMap.get(CellMode.LATENT_ONLY)) != null)
        {
            // the latent-only cell is used when all other variables have hard evidence.
            boolean areAllHardEvidence = true;
            // A do-intervention on any family variable is not supported and stops the record.
            for (VariableContext variable : softEvidenceCell.getQuery().getQueryDistribution().getDistribution().getSortedVariables())
            {
                EvidenceTypes evidenceType = evidence.getEvidenceTypes(variable.getVariable(), variable.getTime());
                if (evidenceType.getInterventionType() == InterventionType.DO)
                    throw new UnsupportedOperationException("This algorithm does not currently support interventions.");

                if (latentCell.getQuery().getQueryDistribution().getDistribution().getSortedVariables()
                    .indexOf(variable, true) >= 0)
                {
                    if (evidenceType.getEvidenceType() != EvidenceType.NONE)
                        throw new IllegalStateException();
                    continue;
                }

                if (evidenceType.getEvidenceType() != EvidenceType.HARD)
                {
                    areAllHardEvidence = false;
                    break;
                }
            }

            if (areAllHardEvidence)
                cellMap.setOwner(latentCell);
        }

        // The use count decides afterwards whether the chosen query is enabled for this record's
        // inference.
        cellMap.getOwner().getQuery().useCount++;
    }

    /**
     * Selects the query cell of every learnable distribution for the current record and enables
     * exactly the queries that were chosen. Use counts are reset for each record first. Terminal
     * queries are also shifted to the record's last slice.
     */
    private static void applyMissingEvidenceToQueries(
        Network network,
        ExpectationStep step,
        Evidence evidence,
        Integer previousMaxTime,
        Integer maxTime){
        
        for(QueryHandle query: step.queries)
            query.useCount = 0;

        for (int nodeIndex = 0; nodeIndex < network.getNodes().size(); nodeIndex++)
        {
            Node node = network.getNodes().get(nodeIndex);

            if (node.getTemporalType() != TemporalType.CONTEMPORAL && node.getTemporalType() != TemporalType.INITIAL)
            {
                if (node.getTemporalType() == TemporalType.TERMINAL)
                {
                    DistributionCellMap terminalQuery;
                    if ((terminalQuery = step.cells.get(nodeIndex).get(0).get(0)) != null)
                        ParameterLearning.applyEvidence(terminalQuery, evidence);

                    // Each terminal query is shifted by the change in last slice since the
                    // previous record; for example going from a last slice of 3 to 5 shifts every
                    // variable forward by 2 slices. The scan stops at the first order whose
                    // slice-0 cell is null.
                    Map<Integer, ArrayList<DistributionCellMap>> queries = step.cells.get(nodeIndex);
                    Iterator<Map.Entry<Integer, ArrayList<DistributionCellMap>>> orders = queries.entrySet().iterator();
                    DistributionCellMap orderQuery;
                    while (orders.hasNext() && (orderQuery = orders.next().getValue().get(0)) != null)
                    {
                        // shift terminal queries from the previous to the current last time slice
                        int offset = 0;
                        if (previousMaxTime != null)
                            offset = 0 - previousMaxTime.intValue();
                        if (maxTime != null)
                            offset += maxTime.intValue();

                        if (offset != 0)
                        {
                            for (Map.Entry<CellMode, CellDescriptor> queryDistribution : orderQuery.entrySet())
                            {
                                queryDistribution.getValue().getQuery().getQueryDistribution().getDistribution()
                                    .timeShift(offset);
                            }
                        }
                    }
                }
                else
                {
                    Map<Integer, ArrayList<DistributionCellMap>> queries = step.cells.get(nodeIndex);
                    for (Map.Entry<Integer, ArrayList<DistributionCellMap>> order : queries.entrySet())
                    {
                        ArrayList<DistributionCellMap> cells = order.getValue();

                        for (int slice = 0; slice < cells.size(); slice++)
                        {
                            DistributionCellMap orderQuery;
                            if ((orderQuery = cells.get(slice)) == null)
                                continue;

                            // Slices whose variables reach past this record's last slice stay
                            // unselected, so their queries are not enabled unless another cell
                            // uses them.
                            VariableContextCollection variableContexts = orderQuery.getDistribution().getSortedVariables();
                            boolean useQuery = true;
                            for (int variable = 0; variable < variableContexts.size(); variable++)
                            {
                                Integer t;
                                // A record without time is treated as a single slice, 0. Slices
                                // that reach past the record's length stay unused for this record.
                                if ((t = variableContexts.get(variable).getTime()) != null
                                    && t.intValue() > (maxTime == null ? 0 : maxTime.intValue()))
                                {
                                    // the query reaches beyond the available time slices.
                                    useQuery = false;
                                    break;
                                }
                            }

                            if (useQuery)
                                ParameterLearning.applyEvidence(orderQuery, evidence);
                        }
                    }
                }
            }
            else
            {
                // Contemporal and initial nodes have a single cell at order 0, slice 0.
                DistributionCellMap orderQuery;
                if ((orderQuery = step.cells.get(nodeIndex).get(0).get(0)) != null)
                    ParameterLearning.applyEvidence(orderQuery, evidence);
            }
        }

        // Queries not chosen by any cell are disabled for this record, so only selected queries
        // carry posteriors into accumulateNode.
        for (QueryHandle query : step.queries)
        {
            query.getQueryDistribution().setIsEnabled(query.useCount > 0);
        }
    }

    /**
     * Adds query cells for time slices a record reaches that no earlier record did. Nothing
     * happens for records without time. For each node other than contemporal and terminal, each
     * order's cell list is padded to the record's slice count. New slices are filled from the
     * highest down, in pinned or rolling mode. For example a last slice of 3 gives four slices,
     * and a list holding two gets slices 3 and 2.
     */
    private static void prepareTimeSeriesQueries(
                Network network,
                DistributionCache adjustments,
        List<Map<Integer, Integer>> orderMappings,
                ExpectationStep step,
        DistributionSpecifications distributionSpecifications,
                Integer maximumTimeSlices,
                GlobalStatistics globalStatistics,
                TimeSeriesMode timeSeriesMode){
        
        if (maximumTimeSlices == null)
        {
            return;
        }

        int timeRange = maximumTimeSlices.intValue() + 1;
        for (int nodeIndex = 0; nodeIndex < network.getNodes().size(); nodeIndex++)
        {
            Node node = network.getNodes().get(nodeIndex);

            if (node.getDistributionOptions().getNoisyType() != NoisyType.NONE)
                throw new UnsupportedOperationException("Not supported for noisy nodes.");

            if (node.getTemporalType() == TemporalType.CONTEMPORAL || node.getTemporalType() == TemporalType.TERMINAL)
                continue;

            if (node.getTemporalType() == TemporalType.TERMINAL)
                throw new UnsupportedOperationException("Learning not implemented for terminal nodes.");

            NodeDistributionKey[] orders = new NodeDistributionKey[node.getDistributions().getKeys().size()];
            node.getDistributions().getKeys().toArray(orders);

            // Orders are visited from the last key to the first, each with its own list of slices.
            for (int k = orders.length - 1; k >= 0; k--)
            {
                int order = orders[k].getOrder();
                Map<Integer, ArrayList<DistributionCellMap>> cellsByOrder;
                ArrayList<DistributionCellMap> orderCells;
                
                if ((orderCells = (cellsByOrder = step.cells.get(nodeIndex)).get(order)) == null)
                {
                    orderCells = new ArrayList<>();
                    cellsByOrder.put(order, orderCells);
                }

                // only the missing time slices are created.
                if (orderCells.size() < timeRange){
                    // The old size is kept so only slices at or past it are prepared; earlier
                    // slices were prepared by earlier records.
                    int cellsCount = orderCells.size();
                    for (int i = orderCells.size(); i < timeRange; i++)
                        orderCells.add(null);

                    for (int timeSlice = timeRange - 1; timeSlice >= cellsCount; timeSlice--)
                    {
                        NodeDistributions.DistributionOrder orderSearch = node.getDistributions().findForTimeWithOrder(timeSlice);
                        int searchOrder = orderSearch.getTemporalOrder();
                        // In pinned mode a slice is prepared only for the order it maps to; in
                        // rolling mode it is prepared for every order not above its own, matching
                        // how accumulateEvidence feeds the orders.
                        if (timeSeriesMode == TimeSeriesMode.PINNED)
                        {
                            if (searchOrder != order)
                                continue;
                        }
                        else
                        {
                            if (timeSeriesMode != TimeSeriesMode.ROLLING)
                                throw new IllegalStateException();
                            if (order > searchOrder)
                                continue;
                        }

                        ParameterLearning.prepareNodeQuery(
                            adjustments,
                            orderMappings,
                            step,
                            distributionSpecifications,
                            nodeIndex,
                            node,
                            order,
                            timeSlice,
                            globalStatistics);
                    }
                }
            }
        }
    }

    /**
     * Creates the query cell of one learnable distribution at one time slice. The node's cached
     * distribution is taken and each of its variables is shifted to that slice as a head context,
     * and the query plans are built over that shifted distribution. Unlearnable distributions must
     * leave the slot null.
     */
    private static void prepareNodeQuery(
                DistributionCache adjustmentMethod,
        List<Map<Integer, Integer>> orderMappings,
                ExpectationStep step,
                DistributionSpecifications distributionSpecifications,
                int nodeIndex,
        Node node,
        int order,
        int timeSlice,
        GlobalStatistics globalStatistics){
        
        ArrayList<DistributionCellMap> orderCells;
        if ((orderCells = step.cells.get(nodeIndex).get(order)) == null){
            orderCells = new ArrayList<>();
            step.cells.get(nodeIndex).put(order, orderCells);
        }

        if (!ParameterLearning.isLearnable(distributionSpecifications, node, order))
        {
            if (orderCells.get(timeSlice) != null)
                throw new IllegalStateException();
        }
        else
        {
            Distribution distribution = adjustmentMethod.getDistribution(node, order);
            boolean isContinuous = distribution instanceof CLGaussian;

            VariableContext[] requisiteVariables = new VariableContext[distribution.getSortedVariables().size()];

            for (int j = 0; j < requisiteVariables.length; j++)
            {
                VariableContext distributionContext = distribution.getSortedVariables().get(j);

                // shift the variables to the time slice being learned.
                Integer time = ParameterLearning.getTimeIndex(distributionContext, timeSlice);

                // Every shifted variable is added as a head, so the query asks for the joint
                // posterior over the whole family at that slice.
                requisiteVariables[j] = new VariableContext(distributionContext.getVariable(), time, HeadTail.HEAD);
            }

            Distribution level4;
            if (isContinuous)
                level4 = new CLGaussian(Arrays.asList(requisiteVariables));
            else
                level4 = new Table(Arrays.asList(requisiteVariables));

            ParameterAccumulator stats = globalStatistics.getAccumulator(nodeIndex, orderMappings.get(nodeIndex).get(Integer.valueOf(order)).intValue());

            // Reuse is allowed, so slices whose shifted variables match an existing query share
            // it.
            CellDescriptor[] cells = ParameterLearning.createQueryPlans(stats, level4, step.queries, 
                step.inference.getQueryDistributions(), true);
            orderCells.set(timeSlice, new DistributionCellMap(Arrays.asList(cells), cells[0], level4));
        }
    }

    /**
     * Stores the learned table of every node and order accepted by the predicate as that node's
     * experience distribution. Noisy nodes are refused.
     */
    private static void setExperienceDistributions(
                Network network,
        Distribution[][] learnedTables,
        List<Map<Integer, Integer>> orderMappings,
                BinaryFunction<Node, Integer, Boolean> applies){
        
        for (int j = 0; j < network.getNodes().size(); j++)
        {
            Node node = network.getNodes().get(j);
            if (node.getDistributionOptions().getNoisyType() != NoisyType.NONE)
                throw new UnsupportedOperationException("Not supported for noisy nodes");
            
            NodeDistributionKey[] orders = new NodeDistributionKey[node.getDistributions().getKeys().size()];
            node.getDistributions().getKeys().toArray(orders);
            for (NodeDistributionKey nodeDistributionKey : orders)
            {
                int order = nodeDistributionKey.getOrder();
                int orderIndex = orderMappings.get(j).get(order).intValue();
                if(applies.invoke(node, order).booleanValue()){
                    Distribution learnedTable = learnedTables[j][orderIndex];
                    node.getDistributions().set(nodeDistributionKey, NodeDistributionKind.EXPERIENCE, 
                        learnedTable);
                }
            }
        }
    }

    /**
     * Rebuilds every distribution accepted by the predicate from its statistics and replaces it on
     * the node. The largest change is optionally measured against the distribution being replaced.
     * The result is passed back through the holder, whose value is written in the finally block
     * even when an update throws. All per-distribution arrays are indexed by node and by the
     * order's index.
     */
    private static void updateDistributions(
            Network network,
            DistributionSpecifications p,
            ParameterStatistics statistics,
            Distribution[][] learnedTables,
        Distribution[][] workingTables,
        Distribution[][] warmStartCache,
                ModelFiles modelFiles,
        List<Map<Integer, Integer>> orderMappings,
                GlobalStatistics globalStatistics, 
        Priors priors,
        boolean calculateChange,
        boolean initialize,
        RandomNumberGenerator random,
        TriConsumer<Node, NodeDistributionKey, Distribution> notificationHandler,
        BinaryFunction<Node, Integer, Boolean> applies,
        ValueHolder<Double> changeOut){
    
        double change = changeOut.value.doubleValue();
        try{
            change = 0.0;

            for (int j = 0; j < network.getNodes().size(); j++)
            {
                Node node = network.getNodes().get(j);
                if (node.getDistributionOptions().getNoisyType() != NoisyType.NONE)
                    throw new UnsupportedOperationException("Not supported for noisy nodes");

                NodeDistributionKey[] orders = new NodeDistributionKey[node.getDistributions().getKeys().size()];
                // Keys are copied out because the loop sets distributions on the node while
                // iterating.
                node.getDistributions().getKeys().toArray(orders);

                for (NodeDistributionKey nodeDistributionKey : orders)
                {
                    int order = nodeDistributionKey.getOrder();
                    int orderIndex3 = orderMappings.get(j).get(order).intValue();

                    if(applies.invoke(node, order).booleanValue()){
                        Distribution learnedTable = learnedTables[j][orderIndex3];
                        Distribution workingTable = workingTables[j][orderIndex3];
                        Distribution warmStartTable = warmStartCache == null ? null : warmStartCache[j][orderIndex3];
                        ParameterSampler counts = modelFiles.getCell(j, orderIndex3);
                        Table statsCell = statistics.tables[j][orderIndex3];
                        GaussianSufficientStatistics[] sums = statistics.statistics[j][orderIndex3];
                        ParameterAccumulator stats = globalStatistics.getAccumulator(j, orderIndex3);

                        ValueHolder<Distribution> holder = new ValueHolder<>(null);
                        boolean updated = updateDistribution(node, nodeDistributionKey, p == null ? null 
                            : p.getSpecification(node, nodeDistributionKey.getOrder()), learnedTable,
                                workingTable, warmStartTable, statsCell, counts, sums,
                            stats, initialize, priors, random, notificationHandler,
                                holder);
                        Distribution learnedDistribution = holder.value;
                        // A distribution is replaced only when updateDistribution built one;
                        // otherwise the node keeps its current distribution and adds no change.
                        if (updated)
                        {
                            if (calculateChange)
                            {
                                // Change is measured before the replacement, comparing the
                                // distribution on the node with the new one.
                                change = Math.max(change, LearningHelpers.maxChange(node.getDistributions().get(order), 
                                            learnedDistribution));
                            }
                            
                            node.getDistributions().set(order, learnedDistribution);
                        }
                    }
                }
            }
        }finally{
            changeOut.value = change;
        }
    }
            
    /**
     * Builds the new distribution for one node and key from its statistics cell, returning it
     * through the holder in the finally block. It copies the expected counts into the learned
     * table, adds the discrete prior, normalizes, estimates Gaussian parameters, divides by the
     * working table, notifies any specification callback and normalizes again. It returns false
     * only when the counts sum to zero and this is not an initialization.
     */
    private static boolean updateDistribution(Node node, NodeDistributionKey key, DistributionSpecification specification, 
            Distribution learnedTable, Distribution workingTable, Distribution warmStartTable, 
                Table statsCell, ParameterSampler counts,
        GaussianSufficientStatistics[] stats, ParameterAccumulator levelFive, boolean initialize, 
        Priors priors, RandomNumberGenerator random, TriConsumer<Node, NodeDistributionKey, Distribution> notificationHandler,
        ValueHolder<Distribution> result){
        Distribution newTable = result.value;
        try{
            newTable = null;

            // retries with inflated variances when the division fails or gives invalid gaussians.
            final int RETRIES = 5;
            // Gaussian attempts that fail, or give invalid cells, inflate the variances in the
            // per-cell counts and start again from the statistics cell. The fifth and last attempt
            // rethrows a failure and skips the validity check.
            for (int i = 0; i < RETRIES; i++)
            {
                learnedTable.setLocked(false);

                // Each attempt starts from the raw expected counts, so priors and normalization
                // from a failed attempt are not applied twice.
                statsCell.copyTo(learnedTable.getTable());

                DiscretePriorMethod discPriorMethod = priors.getDiscretePriorMethod();
                if (specification != null && specification.getDiscretePriorMethod() != null)
                    discPriorMethod = specification.getDiscretePriorMethod();

                Table learnedDistributionTable = learnedTable.getTable();
                double prior = priors.getDiscrete();

                if (prior != 0.0)
                {
                    // The prior is spread over the table's cells. With the uniform method a prior
                    // of 1.0 over 4 cells adds 0.25 to each. With the frequency method each cell's
                    // share is scaled by its global count over the global weight; a count of 30
                    // with a weight of 60 adds 0.25 * 0.5 = 0.125.
                    double increment = prior / learnedDistributionTable.size();
                    if (discPriorMethod == DiscretePriorMethod.FREQUENCIES)
                    {
                        double weight;
                        if ((weight = levelFive.getWeight()) != 0.0)
                        {
                            for (int base = 0; base < learnedDistributionTable.size(); base++)
                            {
                                double count = levelFive.getCount(base);
                                learnedDistributionTable.set(base, learnedDistributionTable.get(base)
                                    + increment * (count / weight));
                            }
                        }
                    }
                    else
                    {
                        if (discPriorMethod != DiscretePriorMethod.UNIFORM)
                            throw new IllegalStateException();

                        learnedDistributionTable.addAll(increment);
                    }
                }

                // Without data or a prior there is nothing to learn from, so outside
                // initialization the current distribution is kept.
                if (learnedTable.getTable().sum() == 0.0 && !initialize)
                {
                    return false;
                }

                if (warmStartTable != null)
                {
                    warmStartTable.marginalize(learnedTable);
                }

                // The learned table is normalized before the Gaussian estimates are made from it.
                learnedTable.getTable().normalize(true);

                if (learnedTable instanceof CLGaussian)
                {
                    ParameterLearning.updateGaussianParameters(
                        node, 
                        (CLGaussian)learnedTable, 
                        workingTable, 
                        counts, 
                        stats, 
                        levelFive, 
                        initialize, 
                        priors, 
                        random);
                }
                
                // The learned table is locked before it is marginalized into the working table and
                // divided by it.
                learnedTable.setLocked(true);

                // The working table receives the learned table's marginal over its own variables;
                // dividing the learned table by it gives the distribution that is stored.
                workingTable.marginalize(learnedTable);

                if (learnedTable instanceof CLGaussian)
                {
                    try
                    {
                        newTable = learnedTable.divide(workingTable);
                    }
                    catch (NotSpdException canHappenErr)
                    {
                        // A division that is not positive definite inflates every cell's value in
                        // the counts and retries while attempts remain.
                        if (i < RETRIES - 1)
                        {
                            for (int ii = 0; ii < counts.size(); ii++)
                            {
                                counts.set(ii, LearningHelpers.inflateVariance(counts.get(ii)));
                            }
                            continue;
                        }
                        throw canHappenErr;
                    }

                    CLGaussian cl = newTable instanceof CLGaussian ? (CLGaussian)newTable : null;
                    if (cl != null && i < RETRIES - 1)
                    {
                        boolean reset = false;
                        for (int ii = 0; ii < cl.getTable().size(); ii++)
                        {
                            if (!LearningHelpers.isValid(cl, ii))
                            {
                                reset = true;
                                counts.set(ii, LearningHelpers.inflateVariance(counts.get(ii)));
                            }
                        }

                        if (reset)
                            continue;
                    }
                }
                else
                {
                    // Discrete tables are divided on a copy, so the learned table keeps the joint
                    // counts for the next iteration.
                    newTable = learnedTable.copy();
                    newTable.getTable().divideInPlace(workingTable.getTable());
                }

                // The callback may rewrite the new table, for example making the first state
                // certain, before the final normalization.
                if (notificationHandler != null)
                    notificationHandler.invoke(node, key, newTable);
                newTable.getTable().normalize(true);
                return true;
            }
            return true;
        }finally{
            result.value = newTable;
        }
    }

    /**
     * Estimates the Gaussian means, variances and covariances of each cell of the learned table
     * from its sufficient statistics. When the node has zero intercepts and the working table has
     * continuous variables, the sums are reset first. Cells without data get sampled means and
     * global variances, but only while initializing.
     */
    private static void updateGaussianParameters(
            Node child,
            CLGaussian newTable,
            Distribution warmStartTable,
            ParameterSampler counts,
        GaussianSufficientStatistics[] sumsCell,
                ParameterAccumulator accumulator,
                boolean initialize,
        Priors priors,
                RandomNumberGenerator random){

        CLGaussian c3;
        
        boolean zeroMean = child.getDistributionOptions().getHasZeroIntercepts()
            && (c3 = warmStartTable instanceof CLGaussian ? (CLGaussian)warmStartTable : null) != null
            && (c3.getSortedContinuousHead().size() > 0 || c3.getSortedContinuousTail().size() > 0);

        if (zeroMean)
        {
            for (int i = 0; i < sumsCell.length; i++)
            {
                sumsCell[i].reset();
            }
        }

        double dividend = priors.getContinuous();
        // The continuous prior is spread over the cells; for example 1.0 over 8 cells gives each
        // cell a weight of 0.125.
        double weight = dividend / newTable.getTable().size();

        for(int i = 0; i < newTable.getTable().size(); i++){
            
            GaussianSufficientStatistics accumulator2 = sumsCell[i];

            if(!accumulator2.hasData()){
                if(accumulator2.hasData())
                    throw new IllegalStateException();

                // cells without data are initialized from the global statistics.
                if (initialize)
                {
                    // Cells without data are seeded from the global statistics during
                    // initialization; in later iterations they keep the values left in the learned
                    // table.
                    sampleGaussianMeans(accumulator, random, newTable, zeroMean, i);
                    initializeGaussianVariances(accumulator, newTable, i);
                }
            }
            else
            {
                // The per-cell value is passed in and taken back through the holder, so inflations
                // made by retries in updateDistribution carry into the estimate.
                ValueHolder<Double> holder = new ValueHolder<>(counts.get(i));
                LearningHelpers.estimateGaussian(
                    accumulator2, 
                    accumulator2, 
                    newTable, 
                    i, 
                    weight, 
                    0.0,
                    priors.getIncludeGlobalCovariance(), 
                    priors.getSimpleVariance(), 
                    false, 
                    x -> accumulator.getVariance(x), 
                    (x, y) -> accumulator.getCovariance(x.intValue(), y.intValue()),
                    holder);
                counts.set(i, holder.value.doubleValue());

                if (initialize && !accumulator2.hasData())
                {
                    sampleGaussianMeans(accumulator, random, newTable, zeroMean, i);
                }
            }
        }
    }

    /**
     * Sets the mean of every continuous head in cell i to zero under zero intercepts, or to a
     * value sampled around the global mean otherwise.
     */
    private static void sampleGaussianMeans(
                ParameterAccumulator accumulator, 
        RandomNumberGenerator random, 
                CLGaussian newTable,
        boolean zeroMean, 
                int i){

        for (int h = 0; h < newTable.getSortedContinuousHead().size(); h++)
        {
            if (zeroMean)
            {
                newTable.setMean(i, h, 0.0);
            }
            else
            {
                newTable.setMean(i, h, sampleMean(accumulator, random, h));
            }
        }
    }

    /**
     * Gives every continuous head in the cell its global variance, or 1.0 when unknown.
     * Covariances with earlier heads are set to zero; for example two heads get variances for
     * heads 0 and 1 and a zero covariance between 1 and 0.
     */
    private static void initializeGaussianVariances(
        ParameterAccumulator accumulator,
                CLGaussian targetTable,
        int distributionIndex){

        for (int distIndex = 0; distIndex < targetTable.getSortedContinuousHead().size(); distIndex++)
        {
            targetTable.setVariance(distributionIndex, distIndex, getPriorCount(accumulator, distIndex));

            for (int j = 0; j < distIndex; j++)
                targetTable.setCovariance(distributionIndex, distIndex, j, 0.0);
        }
    }

    /**
     * Sets the first cell visited by the iterator to 1.0 and the following ones to 0.0, covering
     * as many cells as the head state combinations. Tail variables are placed first in the
     * iteration order and heads after them. A table whose size equals the head state count is
     * rejected; for example a head of 2 states with one tail of 3 states gives 2 cells out of 6.
     */
    private static void setFirstStateCertain(Distribution distribution){

        Table table;
        if ((table = distribution instanceof Table ? (Table)distribution : null) == null)
            throw new IllegalStateException();

        List<VariableContext> contextsForIterator = new ArrayList<>(table.getSortedVariables().size());
        List<VariableContext> headContexts = new ArrayList<>();
        int cellCount = 1;

        for (VariableContext variableContext : table.getSortedVariables())
        {
            if (variableContext.getHeadTail() == HeadTail.TAIL)
            {
                contextsForIterator.add(variableContext);
                continue;
            }
            headContexts.add(variableContext);
            cellCount *= variableContext.getVariable().getStates().size();
        }
        contextsForIterator.addAll(headContexts);

        if (cellCount == table.size())
            throw new IllegalStateException();
        
        TableIterator tableIterator = new TableIterator(table, contextsForIterator);

        int i = 0;
        while (i < cellCount)
        {
            tableIterator.setValue(i == 0 ? 1.0 : 0.0);
            i++;
            tableIterator.increment();
        }
    }
    
    /**
     * Result of one iteration: the summed log-likelihood from the expectation pass, null when it
     * is not monitored, and the largest change from the update.
     */
    static final class IterationResult{
        public Double logLikelihood;
        public double maxChange;
    }
    
    /**
     * State carried from initialization through the iterations to finishing: output, workspace,
     * specifications, global statistics, random generator, model files and the last log-likelihood
     * for convergence.
     */
    static final class LearningState{
        public ParameterLearningOutput output;
        public DistributionWorkspace context;
        public DistributionSpecifications specifications;
        public GlobalStatistics statistics;
        public RandomNumberGenerator random;
        public ModelFiles modelFiles;
        public Double previousLogLikelihood;
    }
    
    /**
     * Forwards progress from the inner run on a decomposed copy to the caller's listener. Each
     * update is copied before it is passed on, so the listener never holds the object the inner
     * run builds.
     */
    static final class ProgressDelegate implements ParameterLearningProgress{
        private ParameterLearningProgress delegate;

        public ProgressDelegate(ParameterLearningProgress delegate){
            if(delegate == null)
                throw new NullPointerException();
            
            this.delegate = delegate;
        }

        @Override
        public final void update(ParameterLearningProgressInfo args) {
            ParameterLearningProgressInfo args2 = args.copy();
            this.delegate.update(args2);
        }

        @Override
        public final DistributionMonitoring getDistributionMonitoring() {
            return delegate.getDistributionMonitoring();
        }
    }

    /**
     * Marks the instance as unusable after any change to nodes, variables, links, states, noisy
     * type, noisy order or causal observability. Once set, the flag is never cleared. Distribution
     * changes are ignored, so the distributions that learning itself sets on the network do not
     * block later calls.
     */
    static final class StructureMonitor implements NetworkMonitor{
        
        private boolean structureChanged = false;

        public final boolean isStructureChanged(){
            return structureChanged;
        }

        @Override
        public final void nodeCollectionChange(int index, Node nodeAdd, Node nodeRemove, CollectionAction action, boolean postAction) {
            structureChanged = true;
        }

        @Override
        public final void variableCollectionChange(int index, Variable variableAdd, Variable variableRemove, CollectionAction action, boolean postAction) {
            structureChanged = true;
        }

        @Override
        public final void linkCollectionChange(int index, Link linkAdd, Link linkRemove, CollectionAction action, boolean postAction) {
            structureChanged = true;
        }

        @Override
        public final void statesCollectionChange(Variable variable, int index, State stateAdd, State stateRemove, CollectionAction action, boolean postAction) {
            structureChanged = true;
        }

        @Override
        public final void distributionChanged(Node node, NodeDistributionKey nodeDistributionPair,
                NodeDistributionKind distributionKind, Distribution newDistribution, Distribution oldDistribution) {
        }

        @Override
        public final void noisyNodeTypeChanged(Node node, NoisyType newNoisyType, NoisyType oldNoisyType) {
            structureChanged = true;
        }

        @Override
        public final void noisyOrderChanged(Link link, NoisyOrder newNoisyOrder, NoisyOrder oldNoisyOrder) {
            structureChanged = true;
        }

        @Override
        public final void causalObservabilityChanged(Node node, CausalObservability newCausalObservability,
                CausalObservability oldCausalObservability) {
            structureChanged = true;
        }
        
    }
}
