/*
 * Keeps sufficient statistics shaped after a DistributionWorkspace. For each node and distribution
 * position it holds a count table over the learned distribution's variables. For CLGaussian
 * distributions it adds one Gaussian statistics object per table entry plus a sums array. reset
 * clears an instance for reuse, add folds in another instance of the same shape, and write and
 * read move the statistics through a compact XML format. read replays write's nesting as a stream
 * of events, finding each node by name and each distribution by time order.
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
import com.selreto.TableAccessor;
import com.selreto.Variable;
import com.selreto.VariableContext;
import com.selreto.VariableContextCollection;
import com.selreto.VariableMap;
import com.selreto.VariableValueType;

import java.io.InputStream;
import java.util.List;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Sufficient statistics: counts per distribution, Gaussian statistics for CLGaussian distributions, the number of cases,
 * the sum of weights and optionally the log likelihood.
 * <p>
 * Includes methods for adding and resetting statistics in place.
 * <p>
 * Statistics may also be written out to XML and read back in.
 */
final class ParameterStatistics {
    /**
     * The workspace must come from the same network, since every node and position reached here is
     * looked up in its learnedDistributions.
     */
    public ParameterStatistics(Network network, DistributionWorkspace workspace) {
        nodeCount = network.getNodes().size();

        tables = new Table[nodeCount][];
        statistics = new GaussianSufficientStatistics[nodeCount][][];
        sums = new double[nodeCount][][];

        for (int iNode = 0; iNode < nodeCount; iNode++) {
            Node node = network.getNodes().get(iNode);

            tables[iNode] = new Table[node.getDistributions().size()];
            statistics[iNode] = new GaussianSufficientStatistics[node.getDistributions().size()][];
            sums[iNode] = new double[node.getDistributions().size()][];

            int distCounter = 0;
            // The entry set only drives the position counter, in the same iteration order the
            // workspace used.
            for (Object nodeDisIt : node.getDistributions().entrySet()) {
                Distribution distribution = workspace.learnedDistributions[node.getIndex()][distCounter];

                tables[iNode][distCounter] = new Table(distribution.getTable().getSortedVariables());

                // For non-Gaussian distributions the statistics and sums entries stay null, which
                // add and reset test before touching statistics.
                CLGaussian gaussian = distribution instanceof CLGaussian ? (CLGaussian) distribution : null;
                if (gaussian != null) {
                    statistics[iNode][distCounter] = new GaussianSufficientStatistics[distribution.getTable().size()];

                    // sumOffset counts the continuous variables, head plus tail; one continuous
                    // head and two continuous tails give 3, the length of sums and the size given
                    // to every statistics object.
                    int sumOffset = gaussian.getSortedContinuousHead().size() + gaussian.getSortedContinuousTail().size();
                    sums[iNode][distCounter] = new double[sumOffset];

                    // One statistics object per learned table entry, so a table of 6 entries gets
                    // 6.
                    for (int i = 0; i < statistics[iNode][distCounter].length; i++) {
                        statistics[iNode][distCounter][i] = new GaussianSufficientStatistics(sumOffset);
                    }
                }

                distCounter++;
            }

        }
    }

    /**
     * Node count at construction; write, add and reset visit exactly this many nodes.
     */
    private int nodeCount;

    /**
     * Sufficient statistics. These are first indexed by node, then distribution (as in node distributions collection), then table index.
     */
    public Table[][] tables;

    /**
     * Continuous statistics. These are first indexed by node, then distribution (as in node distributions collection), then table index. Only included for CLGaussian parameters.
     */
    public GaussianSufficientStatistics[][][] statistics;

    /**
     * Sums, indexed by node, then distribution. Only included for CLGaussian parameters.
     */
    public double[][][] sums;

    /**
     * Sum of weights.
     */
    public double weightSum;

    /**
     * Number of rows of data.
     */
    public long caseCount;

    /**
     * Log-likelihood, or null if not included.
     */
    public Double logLikelihood;

    /**
     * Output layout: root A with h the weight sum, g the case count and optional i the log
     * likelihood; one B per node with its name in a; one C per distribution with its time order in
     * d, then an E listing its variables, then one D per non-zero count with index b and value c,
     * followed for Gaussian cells by that entry's statistics.
     */
    public static void write(ParameterStatistics statistics, String filename, Network network, DistributionWorkspace workspace, NameValuesWriter nameValuesWriter) {
        // Inside the callback every XMLStreamException is wrapped in RuntimeException, so write
        // failures surface unchecked.
        nameValuesWriter.write(filename, stream -> {
            try {
                // UTF-8 matches the encoding read passes to its reader.
                XMLStreamWriter streamWriter = XMLOutputFactory.newInstance().createXMLStreamWriter(stream, "UTF-8");

                // open
                streamWriter.writeStartElement("A");

                // Doubles go through formatDouble and come back through parseDouble in read; the
                // case count uses String.valueOf and parseLong.
                streamWriter.writeAttribute("h", LearningHelpers.formatDouble(statistics.weightSum));
                streamWriter.writeAttribute("g", String.valueOf(statistics.caseCount));

                // Omitted when null; read reads a missing or empty attribute back as
                // null.
                if (statistics.logLikelihood != null) {
                    streamWriter.writeAttribute("i", LearningHelpers.formatDouble(statistics.logLikelihood));
                }

                // Nodes are written in node-list order but by name, so read finds them by name
                // rather than position.
                for (int iNode = 0; iNode < statistics.nodeCount; iNode++) {
                    Node node = network.getNodes().get(iNode);

                    streamWriter.writeStartElement("B");
                    streamWriter.writeAttribute("a", node.getName());

                    Table[] cells;
                    // The node's table row must hold one entry per distribution, otherwise
                    // IllegalStateException.
                    if ((cells = statistics.tables[iNode]).length != node.getDistributions().size()) {
                        throw new IllegalStateException();
                    }

                    // iCell indexes this key array, so the key order must match the positions the
                    // tables were built with.
                    NodeDistributionKey[] distributionKeys = node.getDistributions().getKeys()
                            .toArray(new NodeDistributionKey[node.getDistributions().getKeys().size()]);

                    for (int iCell = 0; iCell < cells.length; iCell++) {
                        Table cell = cells[iCell];

                        NodeDistributionKey distributionKey;
                        // A key tied to a related node stops the write with
                        // UnsupportedOperationException, because only the time order identifies a
                        // distribution in the output.
                        if ((distributionKey = distributionKeys[iCell]).getRelatedNode() != null) {
                            throw new UnsupportedOperationException();
                        }

                        Distribution distribution;
                        // The learned distribution supplies the variables for E and decides
                        // whether Gaussian statistics follow each count.
                        CLGaussian distributionGaussian = (distribution = workspace.learnedDistributions[node.getIndex()][iCell]) instanceof CLGaussian ? (CLGaussian) distribution : null;

                        {
                            streamWriter.writeStartElement("C");
                            streamWriter.writeAttribute("d", String.valueOf(distributionKey.getOrder()));

                            writeVariables(streamWriter, distribution.getSortedVariables());

                            // Final copies let the anonymous callback capture these values; its
                            // instance initializer moves them into its own fields.
                            final int nodeNumber = iNode;
                            final int cellNumber = iCell;
                            final XMLStreamWriter xml = streamWriter;
                            final ParameterStatistics stats = statistics;
                            final CLGaussian cellGaussian = distributionGaussian;
                            // Only non-zero cells are written. read sets only the cells
                            // it finds, so any other cell keeps whatever it held before reading.
                            cell.nonZero(new Table.NonZeroValues() {

                                @Override
                                public final void value(int index, double value) {
                                    // Called once per non-zero entry; b and c are written before
                                    // the statistics' content because StAX attributes can only be
                                    // added to an element before anything is written inside it.
                                    try {
                                        xmlWriter.writeStartElement("D");

                                        xmlWriter.writeAttribute("b", String.valueOf(index));
                                        xmlWriter.writeAttribute("c", LearningHelpers.formatDouble(value));

                                        if (distributionGaussian != null) {
                                            // The entry index picks the statistics object at the
                                            // same position in this cell.
                                            GaussianSufficientStatistics gaussianSufficientStats = owner.statistics[nodeIndex][distIndex][index];
                                            gaussianSufficientStats.write(xmlWriter);
                                        }

                                        xmlWriter.writeEndElement();
                                    } catch (XMLStreamException ex) {
                                        throw new RuntimeException(ex);
                                    }
                                }

                                private XMLStreamWriter xmlWriter;
                                private ParameterStatistics owner;
                                private CLGaussian distributionGaussian;
                                private int nodeIndex;
                                private int distIndex;

                                {
                                    owner = stats;
                                    xmlWriter = xml;
                                    distributionGaussian = cellGaussian;
                                    nodeIndex = nodeNumber;
                                    distIndex = cellNumber;
                                }
                            });
                            streamWriter.writeEndElement();
                        }
                    }

                    streamWriter.writeEndElement();
                }

                // Closes A; flush pushes buffered output to the stream before the callback
                // returns.
                streamWriter.writeEndElement();

                streamWriter.flush();
            } catch (XMLStreamException ex) {
                throw new RuntimeException(ex);
            }
        });
    }

    /**
     * Writes an E holding one empty F per variable, with the name in e and the time in f when it
     * is not null. A non-head variable raises IllegalStateException; learned distributions pass
     * because the workspace builds them from head contexts only.
     */
    private static void writeVariables(XMLStreamWriter streamWriter, VariableContextCollection variableContexts) throws XMLStreamException {
        streamWriter.writeStartElement("E");

        for (int i = 0; i < variableContexts.size(); i++) {
            VariableContext variableContext;
            Integer time = (variableContext = variableContexts.get(i)).getTime();

            streamWriter.writeEmptyElement("F");
            streamWriter.writeAttribute("e", variableContext.getVariable().getName());

            if (!variableContext.isHead()) {
                throw new IllegalStateException();
            }

            if (time != null) {
                streamWriter.writeAttribute("f", String.valueOf(time));
            }
        }
        streamWriter.writeEndElement();

    }

    /**
     * Reads the write format into this instance's existing arrays, which must already
     * match the network's shape. DTDs and external entities are disabled. Counts are set, not
     * added, and only for cells present in the input.
     */
    public final void read(Network network, DistributionWorkspace workspace, InputStream stream) throws XMLStreamException {
        XMLInputFactory inputFactory = XMLInputFactory.newInstance();
        inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        XMLStreamReader streamReader = inputFactory.createXMLStreamReader(stream, "UTF-8");

        // State carried between events: the node from B, the position and learned distribution
        // from C, the accessor and variable map built when E closes, and the table index of the
        // latest D.
        Node currentNode = null;
        Distribution currentDistribution = null;
        Integer currentDistributionOrderOrIndex = null;
        TableAccessor currentTableAccessor = null;
        Integer currentTableIndex = null;
        List<VariableContext> integerVariableContexts = null;
        VariableMap variableMap = null;
        List<VariableContext> continuousVariableContexts = null;

        // Each element relies on its enclosing ones having set state first: C needs a B, D needs a
        // closed E within the same C, and Gaussian statistics need a preceding D.
        while (streamReader.hasNext()) {
            int eventType;
            switch (eventType = streamReader.next()) {
                case XMLStreamConstants.START_ELEMENT: {
                    String name;
                    // continue resumes the event loop directly, which has the same effect as the
                    // break at the end of the case.
                    if ((name = streamReader.getLocalName()) != null && name.equals("B")) {
                        String s = streamReader.getAttributeValue("", "a");
                        currentNode = network.getNodes().get(s);
                        continue;
                    } else if (name != null && name.equals("A")) {
                        // A restores the weight sum and case count and always replaces any earlier
                        // log likelihood.
                        weightSum = LearningHelpers.parseDouble((CharSequence) streamReader.getAttributeValue("", "h"));
                        caseCount = LearningHelpers.parseLong((CharSequence) streamReader.getAttributeValue("", "g"));

                        logLikelihood = null;

                        if (!LearningHelpers.isNullOrEmpty(streamReader.getAttributeValue("", "i"))) {
                            logLikelihood = LearningHelpers.parseDouble((CharSequence) streamReader.getAttributeValue("", "i"));
                        }
                    } else if (name != null && name.equals("GaussianStatistics")) {
                        // The variable map is the one built for this cell, and is null when the
                        // cell listed no continuous variables.
                        statistics[currentNode.getIndex()][currentDistributionOrderOrIndex][currentTableIndex].read(variableMap, streamReader);
                    } else if (name != null && name.equals("C")) {
                        // The distribution is found by scanning the node's keys in iteration order
                        // and counting positions until one has order d; with orders 0 then 1 and d
                        // of 1 the position is 1. No match raises IllegalStateException, and a
                        // related-node key met before the match raises
                        // UnsupportedOperationException.
                        int timeOrder = LearningHelpers.parseInt((CharSequence) streamReader.getAttributeValue("", "d"));

                        Node node = currentNode;
                        int distIndex = 0;
                        boolean found = false;
                        for (java.util.Map.Entry<NodeDistributionKey, Distribution> nodeDisIt : node.getDistributions().entrySet()) {
                            if (nodeDisIt.getKey().getRelatedNode() != null) {
                                throw new UnsupportedOperationException();
                            } else if (nodeDisIt.getKey().getOrder() == timeOrder) {
                                currentDistributionOrderOrIndex = distIndex;
                                found = true;
                                break;
                            }
                            distIndex++;
                        }

                        if (!found) {
                            throw new IllegalStateException();
                        }

                        // E's accessor and variable map are built over this learned distribution.
                        currentDistribution = workspace.learnedDistributions[currentNode.getIndex()][currentDistributionOrderOrIndex];
                    } else if (name != null && name.equals("D")) {
                        // b is translated through the cell's accessor into a table index, c
                        // overwrites the count there, and the index stays current for any
                        // following statistics element.
                        currentTableIndex = currentTableAccessor.getTableIndex(LearningHelpers.parseInt((CharSequence) streamReader.getAttributeValue("", "b")));
                        tables[currentNode.getIndex()][currentDistributionOrderOrIndex].set(currentTableIndex, LearningHelpers.parseDouble((CharSequence) streamReader.getAttributeValue("", "c")));
                    } else if (name != null && name.equals("E")) {
                        integerVariableContexts = new java.util.ArrayList<>();
                        continuousVariableContexts = new java.util.ArrayList<>();
                    } else if (name != null && name.equals("F")) {
                        String variableName = streamReader.getAttributeValue("", "e");

                        Variable variable;
                        // An unknown variable name raises IllegalStateException.
                        if ((variable = network.getVariables().get(variableName)) == null) {
                            throw new IllegalStateException();
                        }

                        Integer time = null;
                        String timeString;
                        // A missing or empty f leaves the time null, matching write, which omits f
                        // for a null time.
                        if (!LearningHelpers.isNullOrEmpty((timeString = streamReader.getAttributeValue("", "f")))) {
                            time = LearningHelpers.parseInt((CharSequence) timeString);
                        }

                        VariableContext variableContext = new VariableContext(variable, time, HeadTail.HEAD);

                        // Discrete variables go to the accessor's list; every other value type
                        // counts as continuous.
                        if (variable.getValueType() == VariableValueType.DISCRETE) {
                            integerVariableContexts.add(variableContext);
                        } else {
                            continuousVariableContexts.add(variableContext);
                        }
                    } else {
                        // Any other element name raises XMLStreamException carrying that name.
                        throw new XMLStreamException(name);
                    }

                    break;
                }
                case XMLStreamConstants.END_ELEMENT: {
                    String name;
                    if ((name = streamReader.getLocalName()) != null && name.equals("E")) {

                        variableMap = null;

                        // The accessor covers the current learned table, with the discrete
                        // variables in the order the file lists them.
                        currentTableAccessor = new TableAccessor(currentDistribution.getTable(), integerVariableContexts);

                        // The variable map exists only if continuous variables were listed, and
                        // then the distribution must be a CLGaussian for the cast to succeed.
                        if (continuousVariableContexts.size() > 0) {
                            CLGaussian gaussian = (CLGaussian) currentDistribution;
                            variableMap = new VariableMap(gaussian.getSortedContinuousHead(), continuousVariableContexts);
                        }
                    } else if (name != null && name.equals("C")) {
                        // Leaving C clears the per-distribution state, so a D or statistics
                        // element outside a C fails instead of reusing an old position.
                        currentDistribution = null;
                        currentTableIndex = null;
                        currentDistributionOrderOrIndex = null;
                    }
                }
            }
        }
    }

    /**
     * rhs must have this instance's shape, as every array is walked with this instance's lengths.
     */
    public final void add(ParameterStatistics rhs) {
        // An rhs with a weight sum of exactly zero is skipped whole, including its case count and
        // log likelihood.
        if (rhs.weightSum == 0) {
            return;
        }

        weightSum += rhs.weightSum;
        caseCount += rhs.caseCount;

        // Log likelihoods must be both present or both absent; a mismatch throws
        // IllegalStateException after the weight sum and case count have already been added.
        if (logLikelihood != null) {
            if (rhs.logLikelihood == null) {
                throw new IllegalStateException();
            }
            logLikelihood += rhs.logLikelihood;
        } else if (rhs.logLikelihood != null) {
            throw new IllegalStateException();
        }

        for (int iNode = 0; iNode < nodeCount; iNode++) {
            Table[] instancesNode = tables[iNode];
            GaussianSufficientStatistics[][] statisticsNode = statistics[iNode];

            for (int iCell = 0; iCell < instancesNode.length; iCell++) {
                // Counts add table to table; Gaussian statistics add only where this instance
                // holds them for the cell.
                instancesNode[iCell].add(rhs.tables[iNode][iCell]);

                GaussianSufficientStatistics[] statisticsCell;
                if ((statisticsCell = statisticsNode[iCell]) != null) {
                    for (int iRowOfCell = 0; iRowOfCell < statisticsCell.length; iRowOfCell++) {
                        statisticsCell[iRowOfCell].add(rhs.statistics[iNode][iCell][iRowOfCell]);
                    }
                }
            }
        }
    }

    /**
     * Zeroes everything in place and keeps the allocations. Starting log likelihood at 0.0 lets
     * add accumulate it; null makes add reject any rhs that has one.
     */
    public final void reset(boolean includeLogLikelihood) {
        if (includeLogLikelihood) {
            logLikelihood = 0.0;
        } else {
            logLikelihood = null;
        }

        caseCount = 0;
        weightSum = 0.0;

        for (int iNode = 0; iNode < nodeCount; iNode++) {
            Table[] instancesNode = tables[iNode];
            GaussianSufficientStatistics[][] statisticsNode = statistics[iNode];

            for (int iCell = 0; iCell < instancesNode.length; iCell++) {
                // Counts are cleared inside the existing tables, so the arrays and tables keep
                // their identity.
                instancesNode[iCell].setAll(0.0);

                GaussianSufficientStatistics[] statisticsCell;
                if ((statisticsCell = statisticsNode[iCell]) != null) {
                    for (int iRowOfCell = 0; iRowOfCell < statisticsCell.length; iRowOfCell++) {
                        statisticsCell[iRowOfCell].reset();
                    }
                }
            }
        }
    }
}
