package com.selreto.learning.parameters;

import com.selreto.CLGaussian;
import com.selreto.Distributer;
import com.selreto.Distribution;
import com.selreto.Link;
import com.selreto.NameValuesReader;
import com.selreto.NameValuesWriter;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.NodeDistributionKey;
import com.selreto.NoisyType;
import com.selreto.RandomNumberGenerator;
import com.selreto.Table;
import com.selreto.TableAccessor;
import com.selreto.Variable;
import com.selreto.VariableContext;
import com.selreto.VariableContextCollection;
import com.selreto.VariableKind;
import com.selreto.analysis.Box;
import com.selreto.analysis.DistributionStats;
import com.selreto.analysis.Function1;
import com.selreto.analysis.Function2;
import com.selreto.analysis.InformationStatistics;
import com.selreto.data.EvidenceReader;
import com.selreto.data.ReadOptions;
import com.selreto.inference.Evidence;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Helpers of parameter learning: number formats, reading, checks and estimates of distributions,
 * sampling and clustering of records, the nodes of noisy decompositions, and the distributed
 * phase of clustered initialization.
 */
final class LearningHelpers {

    /**
     * The phase in which mappers assign their records to the nearest cluster centres.
     */
    private static final String CLUSTERED_STATISTICS_PHASE = "CF6EA65A-288B-49B3-8550-F81FD8E3A62E";

    /**
     * The configuration entry holding the cluster centres of that phase.
     */
    private static final String CLUSTER_CENTRES = "ClusterCentres";

    /**
     * Set when a stop is seen; shared by the threads of one pass.
     */
    public volatile boolean stopped;

    /**
     * Formats a number so that {@link #parseDouble(CharSequence)} reads back the same value.
     */
    static String formatDouble(double value) {
        return Double.toString(value);
    }

    static double parseDouble(CharSequence value) {
        return Double.parseDouble(value.toString());
    }

    static int parseInt(CharSequence value) {
        return Integer.parseInt(value.toString());
    }

    static long parseLong(CharSequence value) {
        return Long.parseLong(value.toString());
    }

    static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * Reads the rest of the stream as text and closes it.
     */
    static String readString(InputStream stream, String charsetName) {
        try {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                stream.transferTo(bytes);
                return bytes.toString(charsetName);
            } finally {
                stream.close();
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Opens an XML reader of the UTF-8 stream, with DTDs and external entities turned off.
     */
    static XMLStreamReader createXmlReader(InputStream stream) throws XMLStreamException {
        XMLInputFactory factory = XMLInputFactory.newInstance();
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        return factory.createXMLStreamReader(stream, "UTF-8");
    }

    /**
     * Clears the evidence, then reads the next record into it; false at the end of the data.
     */
    static boolean readEvidence(EvidenceReader reader, Evidence evidence, ReadOptions options) {
        evidence.clear();
        return reader.read(evidence, options);
    }

    /**
     * Gets the number of threads: the maximum concurrency, or the number of processors when it is
     * null.
     */
    static int getThreadCount(Integer maximumConcurrency) {
        return maximumConcurrency != null ? maximumConcurrency : Runtime.getRuntime().availableProcessors();
    }

    /**
     * Returns whether the node is left out of learning: a function node, whose variables are all
     * function variables.
     *
     * @param ifEmpty the answer for a node without variables.
     */
    static boolean isExcluded(Node node, boolean ifEmpty) {
        if (node.getVariables().size() == 0) {
            return ifEmpty;
        }
        for (Variable variable : node.getVariables()) {
            if (variable.getKind() != VariableKind.FUNCTION) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the change from the reference to the value, relative to the size of the reference.
     *
     * @param percentage whether the result is a percentage.
     * @param absolute whether the change is taken without its sign.
     */
    static double relativeChange(Double value, Double reference, boolean percentage, boolean absolute) {
        double change = (value - reference) / Math.abs(reference);
        if (absolute) {
            change = Math.abs(change);
        }
        return percentage ? change * 100.0 : change;
    }

    /**
     * Returns the largest absolute difference between the parameters of two distributions of the
     * same shape: probabilities and, for Gaussians, means, variances, covariances and weights.
     */
    static double maxChange(Distribution previous, Distribution current) {
        double change = 0.0;
        Table a = previous.getTable();
        Table b = current.getTable();
        for (int i = 0; i < b.size(); i++) {
            change = Math.max(change, Math.abs(a.get(i) - b.get(i)));
        }
        if (previous instanceof CLGaussian && current instanceof CLGaussian) {
            CLGaussian x = (CLGaussian) previous;
            CLGaussian y = (CLGaussian) current;
            int heads = y.getSortedContinuousHead().size();
            int tails = y.getSortedContinuousTail().size();
            for (int row = 0; row < b.size(); row++) {
                for (int h = 0; h < heads; h++) {
                    change = Math.max(change, Math.abs(x.getMean(row, h) - y.getMean(row, h)));
                    for (int k = 0; k <= h; k++) {
                        change = Math.max(change, Math.abs(x.getCovariance(row, h, k) - y.getCovariance(row, h, k)));
                    }
                    for (int t = 0; t < tails; t++) {
                        change = Math.max(change, Math.abs(x.getWeight(row, h, t) - y.getWeight(row, h, t)));
                    }
                }
            }
        }
        return change;
    }

    /**
     * Returns the next prior weight of a Gaussian estimate that failed: 1e-7 after 0, otherwise
     * ten times the weight, the steps {@link InformationStatistics#fitVariances} takes itself.
     */
    static double inflateVariance(double weight) {
        return weight == 0 ? 1E-07 : weight * 10;
    }

    /**
     * Returns whether a row of a Gaussian holds usable numbers: finite means, covariances and
     * weights, and positive variances.
     */
    static boolean isValid(CLGaussian gaussian, int row) {
        int heads = gaussian.getSortedContinuousHead().size();
        int tails = gaussian.getSortedContinuousTail().size();
        for (int h = 0; h < heads; h++) {
            if (!Double.isFinite(gaussian.getMean(row, h)) || !(gaussian.getVariance(row, h) > 0)) {
                return false;
            }
            for (int k = 0; k <= h; k++) {
                if (!Double.isFinite(gaussian.getCovariance(row, h, k))) {
                    return false;
                }
            }
            for (int t = 0; t < tails; t++) {
                if (!Double.isFinite(gaussian.getWeight(row, h, t))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Sets the means, variances and covariances of a row of a Gaussian from sufficient
     * statistics; the same as {@link InformationStatistics#fitVariances}, whose prior weight the
     * holder carries in and out.
     */
    static void estimateGaussian(DistributionStats meanStatistics, DistributionStats varianceStatistics, CLGaussian gaussian,
                                 int row, double priorWeight, double x1, boolean includeGlobalCovariance, double variance,
                                 boolean minVariance, Function1<Integer, Double> globalVariance,
                                 Function2<Integer, Integer, Double> globalCovariance, ValueHolder<Double> weight) {
        Box<Double> box = new Box<>(weight.value);
        try {
            InformationStatistics.fitVariances(meanStatistics, varianceStatistics, gaussian, row, priorWeight, x1,
                includeGlobalCovariance, variance, minVariance, globalVariance, globalCovariance, box);
        } finally {
            weight.value = box.value;
        }
    }

    /**
     * Draws two independent standard normal values into the pair, by the polar method.
     */
    static void sampleNormalPair(RandomNumberGenerator random, Pair<Double, Double> pair) {
        while (true) {
            double x1 = random.nextDouble() * 2.0 - 1.0;
            double x2 = random.nextDouble() * 2.0 - 1.0;
            double w = x1 * x1 + x2 * x2;
            if (w <= 1.0 && w > 0.0) {
                double factor = Math.sqrt(-2.0 * Math.log(w) / w);
                pair.first = x1 * factor;
                pair.second = x2 * factor;
                return;
            }
        }
    }

    /**
     * Draws, in one pass over the cursor, n entries per table (with replacement), each in
     * proportion to its weight. Each item of the cursor holds one array of entries per table.
     * A table whose entries all weigh nothing gets none.
     */
    static <T> T[][] weightedSample(Cursor<T[][]> cursor, UnaryFunction<T, Double> weight, int n, RandomNumberGenerator rng,
                                    UnaryFunction<Integer, T[]> arrayCreator, UnaryFunction<Integer, T[][]> gridCreator) {
        List<List<T>> slots = null;
        double[] totals = null;
        while (cursor.moveNext()) {
            T[][] item = cursor.current();
            if (slots == null) {
                slots = new ArrayList<>(item.length);
                for (int i = 0; i < item.length; i++) {
                    List<T> tableSlots = new ArrayList<>(n);
                    for (int s = 0; s < n; s++) {
                        tableSlots.add(null);
                    }
                    slots.add(tableSlots);
                }
                totals = new double[item.length];
            }
            for (int i = 0; i < item.length; i++) {
                for (T entry : item[i]) {
                    double w = entry == null ? 0.0 : weight.invoke(entry);
                    if (w <= 0.0) {
                        continue;
                    }
                    totals[i] += w;
                    // Each slot keeps the entry with probability w over the weight seen so far,
                    // which leaves every entry in it with probability in proportion to its weight.
                    for (int s = 0; s < n; s++) {
                        if (rng.nextDouble() * totals[i] < w) {
                            slots.get(i).set(s, entry);
                        }
                    }
                }
            }
        }

        if (slots == null) {
            return gridCreator.invoke(0);
        }
        T[][] result = gridCreator.invoke(slots.size());
        for (int i = 0; i < result.length; i++) {
            result[i] = arrayCreator.invoke(totals[i] > 0.0 ? n : 0);
            for (int s = 0; s < result[i].length; s++) {
                result[i][s] = slots.get(i).get(s);
            }
        }
        return result;
    }

    /**
     * The same as {@link #weightedSample}.
     */
    static <T> T[][] accumulate(Cursor<T[][]> cursor, UnaryFunction<T, Double> weight, int n, RandomNumberGenerator rng,
                                UnaryFunction<Integer, T[]> arrayCreator, UnaryFunction<Integer, T[][]> gridCreator) {
        return weightedSample(cursor, weight, n, rng, arrayCreator, gridCreator);
    }

    /**
     * Weighted k-means: finds k centres of the weighted points, the best of several restarts
     * seeded in proportion to weight times squared distance. Null values are missing and left out
     * of distances and means.
     *
     * @param maximumIterations the most assignment passes per restart.
     * @param restarts the number of restarts.
     */
    static Double[][] cluster(DataPoint[] points, int maximumIterations, int k, RandomNumberGenerator rng, int restarts) {
        Double[][] best = null;
        double bestCost = Double.POSITIVE_INFINITY;
        for (int run = 0; run < restarts; run++) {
            Double[][] centres = seedCentres(points, k, rng);
            int[] assignment = new int[points.length];
            java.util.Arrays.fill(assignment, -1);
            double cost = 0.0;
            for (int iteration = 0; iteration < maximumIterations; iteration++) {
                boolean changed = false;
                cost = 0.0;
                for (int p = 0; p < points.length; p++) {
                    int nearest = 0;
                    double nearestDistance = Double.POSITIVE_INFINITY;
                    for (int c = 0; c < centres.length; c++) {
                        double d = squaredDistance(points[p].getValues(), centres[c]);
                        if (d < nearestDistance) {
                            nearestDistance = d;
                            nearest = c;
                        }
                    }
                    cost += points[p].getWeight() * nearestDistance;
                    if (assignment[p] != nearest) {
                        assignment[p] = nearest;
                        changed = true;
                    }
                }
                if (!changed) {
                    break;
                }
                moveCentres(points, assignment, centres);
            }
            if (best == null || cost < bestCost) {
                best = centres;
                bestCost = cost;
            }
        }
        return best;
    }

    /**
     * The first centre is drawn in proportion to weight, each next one in proportion to weight
     * times the squared distance to the nearest centre so far.
     */
    private static Double[][] seedCentres(DataPoint[] points, int k, RandomNumberGenerator rng) {
        Double[][] centres = new Double[k][];
        double[] distances = new double[points.length];
        java.util.Arrays.fill(distances, 1.0);
        for (int c = 0; c < k; c++) {
            double total = 0.0;
            for (int p = 0; p < points.length; p++) {
                total += points[p].getWeight() * distances[p];
            }
            int chosen = points.length - 1;
            if (total > 0.0) {
                double r = rng.nextDouble() * total;
                for (int p = 0; p < points.length; p++) {
                    r -= points[p].getWeight() * distances[p];
                    if (r < 0.0) {
                        chosen = p;
                        break;
                    }
                }
            } else {
                // Every point weighs nothing or is already a centre: any point will do.
                chosen = rng.nextInt(0, points.length);
            }
            centres[c] = points[chosen].getValues().clone();
            for (int p = 0; p < points.length; p++) {
                double d = squaredDistance(points[p].getValues(), centres[c]);
                distances[p] = c == 0 ? d : Math.min(distances[p], d);
            }
        }
        return centres;
    }

    /**
     * Moves each centre to the weighted mean of its points, value by value over the points where
     * the value is present. A value no point has keeps its place.
     */
    private static void moveCentres(DataPoint[] points, int[] assignment, Double[][] centres) {
        for (int c = 0; c < centres.length; c++) {
            int size = centres[c].length;
            double[] sums = new double[size];
            double[] weights = new double[size];
            for (int p = 0; p < points.length; p++) {
                if (assignment[p] != c) {
                    continue;
                }
                Double[] values = points[p].getValues();
                double w = points[p].getWeight();
                for (int i = 0; i < size; i++) {
                    if (values[i] != null) {
                        sums[i] += w * values[i];
                        weights[i] += w;
                    }
                }
            }
            for (int i = 0; i < size; i++) {
                if (weights[i] > 0.0) {
                    centres[c][i] = sums[i] / weights[i];
                }
            }
        }
    }

    /**
     * Sums the squared differences of the values present in both.
     */
    private static double squaredDistance(Double[] a, Double[] b) {
        double sum = 0.0;
        for (int i = 0; i < a.length; i++) {
            if (a[i] != null && b[i] != null) {
                double delta = a[i] - b[i];
                sum += delta * delta;
            }
        }
        return sum;
    }

    /**
     * Adds, for each parent of a noisy node, a copy of the node (noisy type NONE, new names) with
     * that parent alone, whose distribution is the noisy node's distribution for the parent.
     *
     * @param children receives the copies, in the order of the parents.
     * @return the copies keyed by the name of their parent.
     */
    static Map<String, Node> createNamedNodes(Node original, Network network, List<Node> children, UniqueIdGenerator ids) {
        Map<String, Node> result = new LinkedHashMap<>();
        List<Node> parents = new ArrayList<>();
        for (Link link : original.getLinksIn()) {
            parents.add(link.getFrom());
        }
        for (Node parent : parents) {
            Node copy = original.copy();
            copy.getDistributionOptions().setNoisyType(NoisyType.NONE);
            copy.setName(ids.nextId());
            for (int i = 0; i < copy.getVariables().size(); i++) {
                copy.getVariables().get(i).setName(copy.getVariables().get(i).getName() + "_" + ids.nextId());
                copy.getVariables().get(i).setExpressionAlias(null);
            }
            network.getNodes().add(copy);
            network.getLinks().add(new Link(parent, copy));

            Distribution distribution = copy.newDistribution();
            Distribution source = original.getDistributions().get(new NodeDistributionKey(0, parent));
            if (source != null) {
                Map<Variable, Variable> map = new java.util.HashMap<>();
                for (Variable variable : parent.getVariables()) {
                    map.put(variable, variable);
                }
                for (int i = 0; i < original.getVariables().size(); i++) {
                    map.put(original.getVariables().get(i), copy.getVariables().get(i));
                }
                copyMapped(source, distribution, map);
            }
            copy.setDistribution(distribution);

            children.add(copy);
            result.put(parent.getName(), copy);
        }
        return result;
    }

    /**
     * Makes a deterministic table of the noisy type: with NOISY_OR_MAX the node is in the state
     * that is the largest of its parents' states.
     */
    static void initializeDistribution(Distribution distribution, NoisyType noisyType) {
        if (noisyType != NoisyType.NOISY_OR_MAX) {
            throw new IllegalArgumentException(String.format("Noisy type [%s] not recognized", noisyType));
        }
        Table table = distribution.getTable();
        VariableContextCollection contexts = table.getSortedVariables();
        for (int index = 0; index < table.size(); index++) {
            int max = 0;
            int head = 0;
            for (int v = 0; v < contexts.size(); v++) {
                int state = index / table.stateRepeat(v) % table.stateCount(v);
                if (contexts.get(v).isTail()) {
                    max = Math.max(max, state);
                } else {
                    head = head * table.stateCount(v) + state;
                }
            }
            table.set(index, head == max ? 1.0 : 0.0);
        }
    }

    /**
     * Copies the values of one distribution into another whose variables are the first's mapped
     * through the map, whatever the order of their variables.
     */
    static void copyMapped(Distribution source, Distribution target, Map<Variable, Variable> map) {
        Table sourceTable = source.getTable();
        List<VariableContext> mapped = new ArrayList<>();
        for (VariableContext context : sourceTable.getSortedVariables()) {
            mapped.add(new VariableContext(map.get(context.getVariable()), context.getTime(), context.getHeadTail()));
        }
        // Row r of the accessor is the target cell of source cell r.
        TableAccessor accessor = new TableAccessor(target.getTable(), mapped);
        for (int r = 0; r < sourceTable.size(); r++) {
            accessor.set(r, sourceTable.get(r));
        }

        if (source instanceof CLGaussian) {
            CLGaussian from = (CLGaussian) source;
            CLGaussian to = (CLGaussian) target;
            int[] heads = mapContexts(from.getSortedContinuousHead(), to.getSortedContinuousHead(), map);
            int[] tails = mapContexts(from.getSortedContinuousTail(), to.getSortedContinuousTail(), map);
            for (int r = 0; r < sourceTable.size(); r++) {
                int row = accessor.getTableIndex(r);
                for (int h = 0; h < heads.length; h++) {
                    to.setMean(row, heads[h], from.getMean(r, h));
                    for (int k = 0; k <= h; k++) {
                        to.setCovariance(row, heads[h], heads[k], from.getCovariance(r, h, k));
                    }
                    for (int t = 0; t < tails.length; t++) {
                        to.setWeight(row, heads[h], tails[t], from.getWeight(r, h, t));
                    }
                }
            }
        }
    }

    private static int[] mapContexts(VariableContextCollection from, VariableContextCollection to, Map<Variable, Variable> map) {
        int[] result = new int[from.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = to.indexOf(map.get(from.get(i).getVariable()), from.get(i).getTime());
        }
        return result;
    }

    /**
     * The master side of distributed clustered initialization: hands the cluster centres to the
     * mappers, which assign their records to the nearest, and reads back the summed statistics.
     */
    static ParameterStatistics collectDistributed(Network network, Double[][][] hyperplanes,
                                                  Distributer<DistributerContext> distributer, NodeSpec[] families,
                                                  DistributionWorkspace workspace) {
        CountVector.saveDoubleTables(CLUSTER_CENTRES, hyperplanes, distributer.getConfiguration(), families);
        ModelFiles.writeString("Phase", CLUSTERED_STATISTICS_PHASE, distributer.getConfiguration());

        NameValuesReader aggregated = distributer.distribute(new DistributerContext("Initialization - clustered statistics"));
        if (!aggregated.contains("InitializationStatistics")) {
            throw new IllegalStateException("Initialization statistics have not been aggregated");
        }
        return readStatistics(network, workspace, aggregated);
    }

    /**
     * The mapper side of distributed clustered initialization: the statistics of the partition's
     * records, each with its families' states set to the nearest cluster centres.
     */
    static void mapClusteredStatistics(Network network, EvidenceReader reader, DistributionWorkspace workspace,
                                       DistributionSpecifications specifications, GlobalStatistics globalStatistics,
                                       ParameterLearningOptions options, NameValuesReader configuration,
                                       NameValuesWriter writer, RandomNumberGenerator rng) {
        NodeSpec[] families = DistributionSpecifications.buildFamilies(network, workspace, specifications, globalStatistics, options);
        // The centres were found among vectors scaled as the distributed phases scale them.
        boolean requiresMoments = options.getInitialization().getMethod() == InitializationMethod.CLUSTERING;
        TableSpec[] sources = DistributionSpecifications.createStatistics(families, workspace, globalStatistics, requiresMoments);
        Double[][][] hyperplanes = CountVector.loadDoubleTables(CLUSTER_CENTRES, configuration, families);

        ParameterStatistics statistics = ParameterLearning.collectSamples(new EvidenceMatrixReader(network, reader, sources),
            network, workspace, specifications, globalStatistics, rng, options, families,
            DistributionSpecifications.getStateCounts(families), hyperplanes);
        ParameterStatistics.write(statistics, "InitializationStatistics", network, workspace, writer);
    }

    /**
     * The reducer side of distributed clustered initialization: sums the mappers' statistics.
     */
    static void reduceClusteredStatistics(Network network, DistributionWorkspace workspace, Cursor<NameValuesReader> inputs,
                                          NameValuesWriter writer) {
        ParameterStatistics aggregate = null;
        while (inputs.moveNext()) {
            ParameterStatistics statistics = readStatistics(network, workspace, inputs.current());
            if (aggregate == null) {
                aggregate = statistics;
            } else {
                aggregate.add(statistics);
            }
        }
        if (aggregate == null) {
            throw new IllegalStateException("Nothing to aggregate");
        }
        ParameterStatistics.write(aggregate, "InitializationStatistics", network, workspace, writer);
    }

    private static ParameterStatistics readStatistics(Network network, DistributionWorkspace workspace, NameValuesReader reader) {
        ParameterStatistics statistics = new ParameterStatistics(network, workspace);
        try (InputStream stream = reader.read("InitializationStatistics")) {
            statistics.read(network, workspace, stream);
        } catch (XMLStreamException | IOException e) {
            throw new RuntimeException(e);
        }
        return statistics;
    }
}
