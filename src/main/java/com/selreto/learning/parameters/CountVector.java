/*
 * Converts count tables and double arrays to and from a small XML layout, and separately holds a
 * nonnegative count vector that yields probabilities and variances. The save methods hand a
 * writing callback to NameValuesWriter.write, and the load methods open a stream from
 * NameValuesReader and close it in a finally block. Both table formats go through writeNested and
 * readNested, which share one layout: root A, one B per node, then F and G lists of variable names
 * and D entries holding E values. readNested rebuilds the tables and checks each node's variable,
 * parent and child names against the NodeSpec array it is given.
 */
package com.selreto.learning.parameters;

import com.selreto.NameValuesReader;
import com.selreto.NameValuesWriter;
import com.selreto.Variable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Stores counts for a probability vector.
 *
 */
class CountVector {
    /**
     * Private copy of the constructor argument, so later changes to the caller's array do not
     * affect probabilities.
     */
    private double[] counts;
    /**
     * Sum of all counts, accumulated once in the constructor and used as the denominator in
     * probability and variance.
     */
    private double total;

    /**
     * Emits one H element per variable, with its list position as i and its name as n; readNested
     * reads back only n, relying on document order for position.
     */
    private static void writeVariables(XMLStreamWriter w, List<Variable> variables) throws XMLStreamException {
        for (int i = 0; i < variables.size(); i++) {
            w.writeStartElement("H");
            w.writeAttribute("i", String.valueOf(i));
            w.writeAttribute("n", variables.get(i).getName());
            w.writeEndElement();
        }
    }

    /**
     * The XMLStreamException is rethrown unchecked, so a write failure comes out of result.write
     * as a RuntimeException.
     */
    public static void saveDoubleArray(String path, NameValuesWriter result, double[] a) {
        result.write(path, os -> {
            try {
                writeDoubleArray(a, os);
            } catch (XMLStreamException e) {
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * Unboxes element by element; a null element would raise NullPointerException on unboxing.
     */
    private static double[] toDoubleArray(List<Double> list) {
        final int s = list.size();
        double[] a = new double[s];
        for (int i = 0; i < s; i++) {
            a[i] = list.get(i);
        }
        return a;
    }

    public static void writeDoubleArray(double[] array, OutputStream os) throws XMLStreamException {
        XMLStreamWriter w = XMLOutputFactory.newInstance()
            .createXMLStreamWriter(os, "UTF-8");
        w.writeStartElement("I");
        for (double d : array) {
            w.writeStartElement("J");
            w.writeAttribute("v", LearningHelpers.formatDouble(d));
            w.writeEndElement();
        }
        w.writeEndElement();
        w.flush();
    }

    /**
     * Collects the v attribute of every J start element in document order, whatever its parent,
     * and ignores all other events; input with no J elements gives an empty array.
     */
    public static double[] readDoubleArray(InputStream is) {
        try {
            XMLInputFactory factory = XMLInputFactory.newInstance();
            // DTD processing and external entities are turned off before the reader is created, so
            // the document cannot pull in outside content.
            factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            XMLStreamReader r = factory.createXMLStreamReader(is, "UTF-8");
            List<Double> d1 = new ArrayList<>();

            while (r.hasNext()) {
                switch (r.next()) {
                    case XMLStreamConstants.START_ELEMENT:
                        String name = r.getLocalName();
                        if (name != null && name.equals("J")) {
                            d1.add(LearningHelpers.parseDouble(r.getAttributeValue("", "v")));
                        }

                        break;
                    default:
                        break; // ignore
                }
            }

            return toDoubleArray(d1);
        } catch (XMLStreamException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The identity combiner keeps each entry's value array as T and discards the weight, so the
     * grid of Double[] becomes Double[][][].
     */
    public static Double[][][] loadDoubleTables(String path, NameValuesReader data, NodeSpec[] nodes) {
        InputStream is = data.read(path);
        try {
            return readNested(nodes,
                (v, u) -> v,
                is,
                Double[][]::new,
                Double[][][]::new);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Each D entry becomes a WeightedVector of its values and weight; the weight is null when the
     * entry had no w attribute.
     */
    public static Counts[][] loadTables(String path, NameValuesReader data, NodeSpec[] nodes) {
        InputStream is = data.read(path);
        try {
            return readNested(nodes,
                (v, u) -> new WeightedVector(v, u),
                is,
                Counts[]::new,
                Counts[][]::new);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Reads the stream with readDoubleArray and closes it whether or not parsing succeeds.
     */
    public static double[] loadDoubleArray(String path, NameValuesReader data) {
        InputStream is = data.read(path);
        try {
            return readDoubleArray(is);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * The weight function returns null, so no w attribute is written; null values inside the
     * arrays produce E elements without v, which readNested reads back as null.
     */
    public static void saveDoubleTables(String path, Double[][][] tables, NameValuesWriter result,
                                        NodeSpec[] nodes) {
        result.write(path, os -> {
            try {
                writeNested(nodes,
                    tables,
                    v -> v,
                    v -> null,
                    os);
            } catch (XMLStreamException e) {
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * Unlike saveDoubleTables, each entry's weight from getWeight is written as attribute w, and
     * loadTables reads it back.
     */
    public static void saveTables(String path, Counts[][] tables, NameValuesWriter result, NodeSpec[] nodes) {
        result.write(path, os -> {
            try {
                writeNested(nodes,
                    tables,
                    Counts::getValues,
                    Counts::getWeight,
                    os);
            } catch (XMLStreamException e) {
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * Writes table row i under node i: B carries the index and variable name, F and G list parent
     * and child names, and each entry j becomes a D holding one E per value. The value and weight
     * functions choose what is stored, and a null from either simply omits its attribute.
     */
    private static <T> void writeNested(NodeSpec[] nodes,
                                        T[][] o,
                                        UnaryFunction<T, Double[]> v,
                                        UnaryFunction<T, Double> w,
                                        OutputStream os) throws XMLStreamException {
        XMLStreamWriter w1 = XMLOutputFactory.newInstance()
            .createXMLStreamWriter(os, "UTF-8");
        w1.writeStartElement("A");

        final int s = o.length;
        // The tables and node specs are paired by position, so their counts must match; the check
        // runs after the root start element has been written.
        if (nodes.length != s) {
            throw new IllegalStateException();
        }

        for (int i = 0; i < s; i++) {
            T[] o1 = o[i];
            NodeSpec node = nodes[i];
            w1.writeStartElement("B");
            w1.writeAttribute("i", String.valueOf(i));
            w1.writeAttribute("l", node.variable.getName());
            w1.writeStartElement("F");
            writeVariables(w1, node.parents);
            w1.writeEndElement();
            w1.writeStartElement("G");
            writeVariables(w1, node.children);
            w1.writeEndElement();

            for (int j = 0; j < o1.length; j++) {
                T obj = o1[j];
                w1.writeStartElement("D");
                w1.writeAttribute("i", String.valueOf(j));
                // A null weight leaves the D element without w, which readNested turns back into a
                // null weight.
                Double n = w.invoke(obj);
                if (n != null) {
                    w1.writeAttribute("w", LearningHelpers.formatDouble(n));
                }

                Double[] a = v.invoke(obj);
                for (int k = 0; k < a.length; k++) {
                    w1.writeStartElement("E");
                    w1.writeAttribute("i", String.valueOf(k));
                    Double d = a[k];
                    if (d != null) {
                        w1.writeAttribute("v", LearningHelpers.formatDouble(d));
                    }
                    w1.writeEndElement();
                }
                w1.writeEndElement();
            }

            w1.writeEndElement();
        }

        w1.writeEndElement();

        // Flushes buffered output but closes nothing; the stream belongs to the caller.
        w1.flush();
    }

    /**
     * Parses the writeNested layout into per-node lists indexed by node position: l1 holds each
     * entry's values, w1 each entry's weight, p1 and q1 the parent and child names, and v1 the
     * variable names in the order B elements appear. After the whole document is read, each node's
     * names are compared with the NodeSpec at the same position and each entry is combined with
     * its weight through f.
     */
    private static <T> T[][] readNested(NodeSpec[] nodes,
                                        BinaryFunction<Double[], Double, T> f,
                                        InputStream os,
                                        UnaryFunction<Integer, T[]> arrayCreator,
                                        UnaryFunction<Integer, T[][]> gridCreator) {
        try {
            XMLInputFactory factory = XMLInputFactory.newInstance();
            factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            XMLStreamReader r = factory.createXMLStreamReader(os, "UTF-8");

            // Points at the name list that the current F or G element fills, so H elements are
            // only accepted after an F or G has been seen.
            List<String> tags = null;
            // Every per-node list is pre-filled with empty entries so that set(index1, ...) below
            // can replace by position and nodes with no B element still yield a zero-length row.
            List<List<List<Double>>> l1 = new ArrayList<>(nodes.length);
            List<List<Double>> w1 = new ArrayList<>(nodes.length);
            List<List<String>> p1 = new ArrayList<>(nodes.length);
            List<List<String>> q1 = new ArrayList<>(nodes.length);

            for (int j = 0; j < nodes.length; j++) {
                l1.add(new ArrayList<>());
                w1.add(new ArrayList<>());
                p1.add(new ArrayList<>());
                q1.add(new ArrayList<>());
            }
            List<String> v1 = new ArrayList<>(nodes.length);
            // Both stay -1 until the first B and D; a D or E seen before them would index position
            // -1 and fail.
            int index1 = -1;
            int index2 = -1;

            while (r.hasNext()) {
                switch (r.next()) {
                    case XMLStreamConstants.START_ELEMENT:
                        String name = r.getLocalName();
                        if (name != null && name.equals("G")) {
                            tags = new ArrayList<>();
                            q1.set(index1, tags);
                        }
                        else if (name != null && name.equals("F")) {
                            tags = new ArrayList<>();
                            p1.set(index1, tags);
                        }
                        else if (name != null && name.equals("H")) {
                            tags.add(r.getAttributeValue("", "n"));
                        }
                        else if (name != null && name.equals("B")) {
                            // The node's value and weight lists are reset by the i attribute,
                            // while v1 is appended in document order, so the later name check
                            // lines up only when B elements appear in index order as writeNested
                            // writes them.
                            index1 = LearningHelpers.parseInt(r.getAttributeValue("", "i"));
                            l1.set(index1, new ArrayList<>());
                            w1.set(index1, new ArrayList<>());
                            v1.add(r.getAttributeValue("", "l"));
                        }
                        else if (name != null && name.equals("D")) {
                            // The entry is appended rather than placed at index2, so index2 must
                            // follow arrival order 0, 1, 2 for the E elements below to reach the
                            // right list.
                            index2 = LearningHelpers.parseInt(r.getAttributeValue("", "i"));
                            l1.get(index1).add(new ArrayList<>());

                            String w = r.getAttributeValue("", "w");
                            Double w2 = null;
                            if (!LearningHelpers.isNullOrEmpty(w)) {
                                w2 = LearningHelpers.parseDouble(w);
                            }
                            w1.get(index1).add(w2);
                        }
                        else if (name != null && name.equals("E")) {
                            int index3 = LearningHelpers.parseInt(r.getAttributeValue("", "i"));
                            String v = r.getAttributeValue("", "v");
                            Double v2 = null;
                            if (!LearningHelpers.isNullOrEmpty(v)) {
                                v2 = LearningHelpers.parseDouble(v);
                            }
                            // Values must arrive with i counting up from 0 within each D; for
                            // example E i=0 followed by E i=2 finds a list of size 1, not 2, and
                            // throws.
                            if (l1.get(index1).get(index2).size() != index3) {
                                throw new IllegalStateException();
                            }
                            l1.get(index1).get(index2).add(v2);
                        }

                        break;
                }
            }

            // The outer array is sized by the node specs, not by how many B elements the document
            // contained.
            T[][] o = gridCreator.invoke(nodes.length);

            for (int k = 0; k < o.length; k++) {
                List<List<Double>> l2 = l1.get(k);
                NodeSpec node = nodes[k];
                o[k] = arrayCreator.invoke(l2.size());

                // Null-aware comparison: a missing l attribute matches only a variable whose name
                // is also null.
                if (v1.get(k) == null ? node.variable.getName() != null
                    : !v1.get(k).equals(node.variable.getName())) {
                    throw new IllegalStateException();
                }
                // Only the node's own parent count is checked, so stored names beyond it are
                // ignored; the children loop below works the same way.
                for (int x = 0; x < node.parents.size(); x++) {
                    if (node.parents.get(x).getName() == null ? p1.get(k).get(x) != null
                        : !node.parents.get(x).getName().equals(p1.get(k).get(x))) {
                        throw new IllegalStateException();
                    }
                }

                for (int x = 0; x < node.children.size(); x++) {
                    if (node.children.get(x).getName() == null ? q1.get(k).get(x) != null
                        : !node.children.get(x).getName().equals(q1.get(k).get(x))) {
                        throw new IllegalStateException();
                    }
                }

                // Each entry's values become a Double[] and are combined with the entry's weight
                // at the same position to form the final element.
                for (int i = 0; i < l2.size(); i++) {
                    List<Double> l = l2.get(i);
                    Double[] a = l.toArray(new Double[l.size()]);
                    Double w4 = w1.get(k).get(i);
                    o[k][i] = f.invoke(a, w4);
                }
            }

            return o;
        } catch (XMLStreamException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Rejects an empty vector and any negative count, then sums the counts; for {1, 3} the total
     * is 4.
     */
    public CountVector(double[] counts) {
        if (counts.length == 0) {
            throw new UnsupportedOperationException("Zero dimensional distributions not supported");
        }

        this.counts = new double[counts.length];
        for (int i = 0; i < counts.length; i++) {
            double d = counts[i];
            if (d < 0) {
                throw new IllegalArgumentException("Counts cannot be negative");
            }
            this.counts[i] = d;
            total += d;
        }

        // A total that becomes infinite, from an infinite entry or from finite entries whose sum
        // overflows, is rejected after the loop.
        if (Double.isInfinite(total)) {
            throw new UnsupportedOperationException("Infinite counts not supported");
        }
    }

    /**
     * Divides one count by the total, so for counts {1, 3} state 1 gives 0.75; an all-zero vector
     * has no defined probabilities and throws.
     */
    public double probability(int state) {
        if (total == 0) {
            throw new IllegalStateException();
        }
        return counts[state] / total;
    }

    /**
     * Computes p(1 - p) / (1 + total), the variance of one component of a Dirichlet distribution
     * whose parameters are these counts; for {1, 3} and state 1 this is 0.75 * 0.25 / 5 = 0.0375.
     */
    public double variance(int state) {
        double variance = probability(state);
        variance = variance * (1 - variance) / (1 + total);
        return variance;
    }
}
