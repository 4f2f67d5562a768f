/*
 * Gathers, in one pass over all records, per-distribution statistics for parameter learning, and
 * saves them to XML or loads them back. The constructor gives each learnable distribution an
 * accumulator over all its variables turned into heads. compute gives each worker thread its own
 * instance, with its own evidence. The workers take turns reading from one shared reader and add
 * each record to their own instance. It then merges every instance into the first. write and read
 * exchange the accumulators by node name and order, so read needs an instance built over the same
 * network with the same learnable distributions.
 */
package com.selreto.learning.parameters;

import com.selreto.CLGaussian;
import com.selreto.Distribution;
import com.selreto.HeadTail;
import com.selreto.NameValuesWriter;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.NodeDistributionKey;
import com.selreto.Table;
import com.selreto.VariableContext;
import com.selreto.data.DefaultReadOptions;
import com.selreto.data.EvidenceReader;
import com.selreto.inference.DefaultEvidence;
import com.selreto.inference.Evidence;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Statistics of the whole data, gathered in one pass before learning: which variables of each
 * learned distribution are observed, counts, and the means and covariances of continuous heads.
 * Accumulators are indexed by node, then distribution in the order of the node's distributions.
 */
final class GlobalStatistics {

    /**
     * Maps accumulator positions back to nodes, so write can name them and read can find them.
     */
    private Network network;

    /**
     * First index is the node's position in the network's node list, second the position of the
     * distribution key in that node's key iteration; a slot is null when the distribution is not
     * learned.
     */
    private ParameterAccumulator[][] accumulators;

    /**
     * Counts every record added, whatever its weight.
     */
    private long caseCount;

    /**
     * Sum of the weights of those records.
     */
    private double weightedCaseCount;

    /**
     * Creates an empty accumulator for each learnable distribution, over all its variables as
     * heads.
     *
     * @param learnable whether the distribution of the node at the order is learned.
     */
    GlobalStatistics(Network network, DistributionCache cache, BinaryFunction<Node, Integer, Boolean> learnable) {
        this.network = network;
        accumulators = new ParameterAccumulator[network.getNodes().size()][];
        for (int i = 0; i < accumulators.length; i++) {
            Node node = network.getNodes().get(i);
            accumulators[i] = new ParameterAccumulator[node.getDistributions().size()];
            int j = 0;
            for (NodeDistributionKey key : node.getDistributions().keySet()) {
                // The learnable test receives the distribution's order, so distributions of one
                // node can differ in whether they are learned.
                if (learnable.invoke(node, key.getOrder())) {
                    Distribution distribution = cache.getDistribution(node, key.getOrder());
                    List<VariableContext> heads = new ArrayList<>();
                    for (VariableContext context : distribution.getSortedVariables()) {
                        // Keeping each variable's time but marking it a head makes the accumulator
                        // count joint states over the whole family instead of states given the
                        // parents.
                        heads.add(new VariableContext(context.getVariable(), context.getTime(), HeadTail.HEAD));
                    }
                    // A Gaussian stays Gaussian so the accumulator also keeps continuous head
                    // means and moments; anything else becomes a plain table.
                    Distribution allHeads = distribution instanceof CLGaussian ? new CLGaussian(heads) : new Table(heads);
                    accumulators[i][j] = new ParameterAccumulator(allHeads);
                }
                // Advanced for unlearned keys too, so j stays aligned with the key order that
                // write and read walk again.
                j++;
            }
        }
    }

    /**
     * Reads every record once, with one worker per thread, and returns the statistics.
     * Cancellation ends the reading early.
     */
    static GlobalStatistics compute(Network network, EvidenceReader reader, int threads,
                                    BinaryFunction<Node, Integer, Boolean> learnable, ParameterLearningOptions options) {
        DistributionCache cache = new DistributionCache(network);
        // One part per thread means workers never share an accumulator; threads must be positive,
        // since a fixed pool of zero threads is rejected.
        GlobalStatistics[] parts = new GlobalStatistics[threads];
        for (int i = 0; i < threads; i++) {
            parts[i] = new GlobalStatistics(network, cache, learnable);
        }

        // The reader is shared by all workers, so reads are serialized; only the read is locked.
        Object readLock = new Object();
        ExecutorService threadPool = Executors.newFixedThreadPool(threads);
        List<Future<?>> futures = new ArrayList<>(threads);
        for (GlobalStatistics part : parts) {
            futures.add(threadPool.submit(() -> {
                // Each worker reuses one evidence object; readEvidence clears it before every
                // read.
                Evidence evidence = new DefaultEvidence(network);
                DefaultReadOptions readOptions = new DefaultReadOptions(true);
                // Cancellation is checked before each read, and a cancelled worker returns
                // normally, so compute then returns statistics of the records read so far.
                while (!options.getCancellation().getCancel()) {
                    synchronized (readLock) {
                        if (!LearningHelpers.readEvidence(reader, evidence, readOptions)) {
                            return;
                        }
                    }
                    // Accumulation runs outside the lock, in parallel, because each part is
                    // touched only by its own worker.
                    part.addEvidence(evidence);
                }
            }));
        }
        try {
            for (Future<?> future : futures) {
                // Waits for every worker; an exception thrown inside a worker arrives here as an
                // ExecutionException.
                future.get();
            }
        } catch (InterruptedException | ExecutionException e) {
            // Rethrown unchecked, keeping the message and the cause of the failure.
            throw new IllegalStateException(e.getMessage(), e.getCause());
        } finally {
            // Runs on failure too, so the pool accepts no more work; shutdown does not interrupt
            // workers still running.
            threadPool.shutdown();
        }

        // Folds every other part into the first; with three threads, parts 1 and 2 are added into
        // part 0, which is returned.
        for (int i = 1; i < threads; i++) {
            parts[0].add(parts[i]);
        }
        return parts[0];
    }

    /**
     * Adds one record, up to its last time slice.
     */
    final void addEvidence(Evidence evidence) {
        caseCount++;
        weightedCaseCount += evidence.getWeight();
        for (ParameterAccumulator[] node : accumulators) {
            for (ParameterAccumulator accumulator : node) {
                if (accumulator != null) {
                    // Passing the record's last time slice lets the accumulator cover every slice
                    // the record has.
                    accumulator.addEvidence(evidence, evidence.getMaxTime());
                }
            }
        }
    }

    /**
     * Adds another's statistics, over the same network and learnable distributions, to these.
     */
    final void add(GlobalStatistics other) {
        caseCount += other.caseCount;
        weightedCaseCount += other.weightedCaseCount;
        for (int i = 0; i < accumulators.length; i++) {
            for (int j = 0; j < accumulators[i].length; j++) {
                // Only this side's slot is checked, so other must have an accumulator wherever
                // this one does.
                if (accumulators[i][j] != null) {
                    accumulators[i][j].merge(other.accumulators[i][j]);
                }
            }
        }
    }

    /**
     * Gets the accumulator of a node's distribution, or null when it is not learned.
     */
    final ParameterAccumulator getAccumulator(int nodeIndex, int distributionIndex) {
        return accumulators[nodeIndex][distributionIndex];
    }

    /**
     * Gets the number of records.
     */
    final long getCaseCount() {
        return caseCount;
    }

    /**
     * Gets the sum of the record weights.
     */
    final double getWeightedCaseCount() {
        return weightedCaseCount;
    }

    /**
     * Writes the statistics as the named entry.
     */
    static void write(GlobalStatistics statistics, String name, NameValuesWriter writer) {
        ModelFiles.writeModel(name, writer, statistics);
    }

    /**
     * Writes the statistics as XML: per accumulator the node name and order, the weight, counts,
     * observation flags and head statistics.
     */
    final void write(OutputStream stream) throws XMLStreamException {
        // The document is written in UTF-8, which matches the encoding read opens it with.
        XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(stream, "UTF-8");
        writer.writeStartDocument("UTF-8", "1.0");
        writer.writeStartElement("GlobalStatistics");
        writer.writeAttribute("caseCount", String.valueOf(caseCount));
        writer.writeAttribute("weightedCaseCount", LearningHelpers.formatDouble(weightedCaseCount));
        for (int n = 0; n < accumulators.length; n++) {
            Node node = network.getNodes().get(n);
            // d advances for skipped keys as well, keeping it equal to the constructor's index j.
            int d = 0;
            for (NodeDistributionKey key : node.getDistributions().keySet()) {
                ParameterAccumulator accumulator = accumulators[n][d++];
                if (accumulator == null) {
                    continue;
                }
                Distribution distribution = accumulator.getDistribution();
                writer.writeStartElement("Accumulator");
                writer.writeAttribute("node", node.getName());
                writer.writeAttribute("order", String.valueOf(key.getOrder()));
                writer.writeAttribute("weight", LearningHelpers.formatDouble(accumulator.getWeight()));
                // One Count per table cell, in cell order; read assigns them back by position.
                Table table = distribution.getTable();
                for (int i = 0; i < table.size(); i++) {
                    writer.writeEmptyElement("Count");
                    writer.writeAttribute("v", LearningHelpers.formatDouble(accumulator.getCount(i)));
                }
                // One Variable element per variable of the table, in sorted order, again matched
                // by position.
                for (int i = 0; i < table.getSortedVariables().size(); i++) {
                    writer.writeEmptyElement("Variable");
                    writer.writeAttribute("unobserved", String.valueOf(accumulator.isUnobserved(i)));
                    writer.writeAttribute("soft", String.valueOf(accumulator.isSoftObserved(i)));
                    writer.writeAttribute("hard", String.valueOf(accumulator.isHardObserved(i)));
                }
                if (distribution instanceof CLGaussian) {
                    // For Gaussians, each head is followed by its moments with every head up to
                    // itself: the lower triangle. With three heads that gives 1 + 2 + 3 = 6 Moment
                    // elements.
                    int heads = ((CLGaussian) distribution).getSortedContinuousHead().size();
                    for (int i = 0; i < heads; i++) {
                        WeightedMean mean = accumulator.getHeadStats(i);
                        writer.writeEmptyElement("Head");
                        writer.writeAttribute("missing", String.valueOf(accumulator.isHeadMissing(i)));
                        writer.writeAttribute("observed", String.valueOf(accumulator.isHeadObserved(i)));
                        writer.writeAttribute("w", LearningHelpers.formatDouble(mean.getWeight()));
                        writer.writeAttribute("m", LearningHelpers.formatDouble(mean.getMean()));
                        for (int j = 0; j <= i; j++) {
                            WeightedMoments moments = accumulator.getPairStats(i, j);
                            writer.writeEmptyElement("Moment");
                            writer.writeAttribute("w", LearningHelpers.formatDouble(moments.getWeight()));
                            writer.writeAttribute("x", LearningHelpers.formatDouble(moments.getMeanX()));
                            writer.writeAttribute("y", LearningHelpers.formatDouble(moments.getMeanY()));
                            writer.writeAttribute("c", LearningHelpers.formatDouble(moments.getComoment()));
                        }
                    }
                }
                // Closes this Accumulator, whose children all precede it.
                writer.writeEndElement();
            }
        }
        writer.writeEndElement();
        writer.writeEndDocument();
        // Flushes without closing, leaving the stream to the caller.
        writer.flush();
    }

    /**
     * Reads what {@link #write(OutputStream)} wrote into these accumulators, found by node name
     * and order.
     */
    final void read(InputStream stream) throws XMLStreamException {
        XMLStreamReader reader = LearningHelpers.createXmlReader(stream);

        // The current accumulator and the position counters persist across elements, because child
        // elements carry no indices and are placed by their order.
        ParameterAccumulator accumulator = null;
        int count = 0;
        int variable = 0;
        int head = 0;
        int moment = 0;
        while (reader.hasNext()) {
            // End elements and text are skipped, so nesting is inferred only from the order of
            // start elements.
            if (reader.next() != XMLStreamConstants.START_ELEMENT) {
                continue;
            }
            switch (reader.getLocalName()) {
                case "GlobalStatistics":
                    caseCount = LearningHelpers.parseLong(reader.getAttributeValue("", "caseCount"));
                    weightedCaseCount = LearningHelpers.parseDouble(reader.getAttributeValue("", "weightedCaseCount"));
                    break;
                case "Accumulator": {
                    Node node = network.getNodes().get(reader.getAttributeValue("", "node"), true);
                    int order = LearningHelpers.parseInt(reader.getAttributeValue("", "order"));
                    // Finds the key position with the saved order; if no key has it, j ends at the
                    // number of distributions and the array access below fails.
                    int j = 0;
                    for (NodeDistributionKey key : node.getDistributions().keySet()) {
                        if (key.getOrder() == order) {
                            break;
                        }
                        j++;
                    }
                    // Node.getIndex() picks the first index, the same slot the constructor filled
                    // by list position.
                    accumulator = accumulators[node.getIndex()][j];
                    if (accumulator == null) {
                        throw new IllegalStateException(String.format("Node [%s] order [%d] is not learned.", node.getName(), order));
                    }
                    accumulator.setWeight(LearningHelpers.parseDouble(reader.getAttributeValue("", "weight")));
                    // Counters restart per accumulator; head starts at -1 so the first Head
                    // increments it to 0.
                    count = 0;
                    variable = 0;
                    head = -1;
                    break;
                }
                case "Count":
                    accumulator.setCount(count++, LearningHelpers.parseDouble(reader.getAttributeValue("", "v")));
                    break;
                case "Variable":
                    accumulator.setUnobserved(variable, Boolean.parseBoolean(reader.getAttributeValue("", "unobserved")));
                    accumulator.setSoftObserved(variable, Boolean.parseBoolean(reader.getAttributeValue("", "soft")));
                    accumulator.setHardObserved(variable, Boolean.parseBoolean(reader.getAttributeValue("", "hard")));
                    variable++;
                    break;
                case "Head":
                    head++;
                    // Moments restart per head, so the j-th Moment after head i fills pair (i, j)
                    // with j up to i.
                    moment = 0;
                    accumulator.setHeadMissing(head, Boolean.parseBoolean(reader.getAttributeValue("", "missing")));
                    accumulator.setHeadObserved(head, Boolean.parseBoolean(reader.getAttributeValue("", "observed")));
                    // setValues takes the mean first and the weight second, the reverse of the
                    // attribute order that write uses.
                    accumulator.getHeadStats(head).setValues(LearningHelpers.parseDouble(reader.getAttributeValue("", "m")),
                        LearningHelpers.parseDouble(reader.getAttributeValue("", "w")));
                    break;
                case "Moment":
                    accumulator.getPairStats(head, moment++).set(
                        LearningHelpers.parseDouble(reader.getAttributeValue("", "w")),
                        LearningHelpers.parseDouble(reader.getAttributeValue("", "x")),
                        LearningHelpers.parseDouble(reader.getAttributeValue("", "y")),
                        LearningHelpers.parseDouble(reader.getAttributeValue("", "c")));
                    break;
                default:
                    // Any element name that write does not produce stops the read with its name as
                    // the message.
                    throw new XMLStreamException(reader.getLocalName());
            }
        }
    }
}
