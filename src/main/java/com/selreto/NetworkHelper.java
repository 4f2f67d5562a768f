package com.selreto;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Helpers shared by the network model.
 */
final class NetworkHelper {

    private NetworkHelper() {
    }

    /**
     * Throws unless the library is licensed or the trial session is still running.
     */
    static void checkLicense() {
        Network.validateTrialSession();
    }

    static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * Returns whether the value is NaN or infinite.
     */
    static boolean isInvalid(double value) {
        return Double.isNaN(value) || Double.isInfinite(value);
    }

    /**
     * Returns whether the node is a function node: its variables are function variables.
     *
     * @param ifEmpty the answer for a node with no variables.
     */
    static boolean isFunctionNode(Node node, boolean ifEmpty) {
        if (node.getVariables().size() == 0) {
            return ifEmpty;
        }
        for (Variable v : node.getVariables()) {
            if (v.getKind() != VariableKind.FUNCTION) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns whether the node holds no distributions by design, being a function node.
     *
     * @param ifEmpty the answer for a node with no variables.
     */
    static boolean isDistributionEmpty(Node node, boolean ifEmpty) {
        return isFunctionNode(node, ifEmpty);
    }

    /**
     * Returns whether the links form a tree: one node without parents, every other node with one
     * parent, and every node reached from the first.
     */
    static boolean isTree(NetworkNodeCollection nodes, int count) {
        if (count == 0) {
            return true;
        }
        Node root = null;
        for (Node node : nodes) {
            if (node.getLinksIn().size() > 1) {
                return false;
            }
            if (node.getLinksIn().size() == 0) {
                if (root != null) {
                    return false;
                }
                root = node;
            }
        }
        if (root == null) {
            return false;
        }
        List<Node> reached = new ArrayList<>();
        reached.add(root);
        for (int n = 0; n < reached.size(); n++) {
            for (Link link : reached.get(n).getLinksOut()) {
                reached.add(link.getTo());
            }
        }
        return reached.size() == count;
    }

    /**
     * Checks the text of a function.
     *
     * @throws UnsupportedOperationException always, until the expression language is in the build.
     */
    static void validateFunction(String text) {
        throw new UnsupportedOperationException("Functions need the expression language, which is not yet in the build.");
    }

    /**
     * Returns the time of the variable in a distribution: 0 for a variable of a temporal node,
     * else null.
     */
    static Integer getOrder(Variable variable) {
        return getOrder(variable, 0);
    }

    /**
     * Returns the time of the variable in a distribution: the offset for a variable of a temporal
     * node, else null.
     */
    static Integer getOrder(Variable variable, int offset) {
        return variable.getNode() != null && variable.getNode().getTemporalType() == TemporalType.TEMPORAL ? offset : null;
    }

    /**
     * Returns a number unique to the variable at the time, among the variables of a network.
     */
    static int contextKey(Variable variable, Integer time, int networkVariableCount) {
        if (time == null) {
            return variable.getIndex();
        }
        // times 0, -1, 1, -2, ... take the blocks after the untimed one
        int block = time >= 0 ? 2 * time + 1 : -2 * time;
        return block * networkVariableCount + variable.getIndex();
    }

    /**
     * Factors a symmetric matrix as L L^T.
     *
     * @param result receives whether the matrix is positive definite, and L.
     * @return the inverse of the matrix, or null when it is not positive definite.
     */
    static double[][] decompose(double[][] matrix, DistributionPair<Boolean, double[][]> result) {
        int n = matrix.length;
        double[][] l = new double[n][n];
        result.first = true;
        result.second = l;
        for (int j = 0; j < n; j++) {
            double d = matrix[j][j];
            for (int k = 0; k < j; k++) {
                d -= l[j][k] * l[j][k];
            }
            if (!(d > 0)) {
                result.first = false;
                return null;
            }
            l[j][j] = Math.sqrt(d);
            for (int i = j + 1; i < n; i++) {
                double s = matrix[i][j];
                for (int k = 0; k < j; k++) {
                    s -= l[i][k] * l[j][k];
                }
                l[i][j] = s / l[j][j];
            }
        }
        // inverse of L by forward substitution, then inverse = inv(L)^T inv(L)
        double[][] li = new double[n][n];
        for (int j = 0; j < n; j++) {
            li[j][j] = 1 / l[j][j];
            for (int i = j + 1; i < n; i++) {
                double s = 0;
                for (int k = j; k < i; k++) {
                    s -= l[i][k] * li[k][j];
                }
                li[i][j] = s / l[i][i];
            }
        }
        double[][] inverse = new double[n][n];
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < n; j++) {
                double s = 0;
                for (int k = Math.max(i, j); k < n; k++) {
                    s += li[k][i] * li[k][j];
                }
                inverse[i][j] = s;
            }
        }
        return inverse;
    }

    /**
     * Decodes the bytes as text in the character set.
     */
    static String readString(ByteArrayInputStream input, String charsetName) {
        return new String(input.readAllBytes(), Charset.forName(charsetName));
    }

    /**
     * Copies the values of a distribution into one of the same shape over the mapped variables.
     */
    static void copyDistributionValues(Distribution source, Distribution target, Map<Variable, Variable> variableMap) {
        Table sourceTable = source.getTable();
        TableIterator rows = new TableIterator(target.getTable(), mapped(sourceTable.getSortedVariables(), variableMap));
        CLGaussian from = source instanceof CLGaussian ? (CLGaussian) source : null;
        CLGaussian to = from == null ? null : (CLGaussian) target;
        VariableMap heads = from == null ? null : new VariableMap(to.getSortedContinuousHead(), mapped(from.getSortedContinuousHead(), variableMap));
        VariableMap tails = from == null ? null : new VariableMap(to.getSortedContinuousTail(), mapped(from.getSortedContinuousTail(), variableMap));
        for (int i = 0; i < sourceTable.size(); i++) {
            rows.setValue(sourceTable.get(i));
            int j = rows.getTableRow();
            for (int h = 0; from != null && h < from.getSortedContinuousHead().size(); h++) {
                to.setMean(j, heads.get(h), from.getMean(i, h));
                for (int k = 0; k <= h; k++) {
                    to.setCovariance(j, heads.get(h), heads.get(k), from.getCovariance(i, h, k));
                }
                for (int t = 0; t < from.getSortedContinuousTail().size(); t++) {
                    to.setWeight(j, heads.get(h), tails.get(t), from.getWeight(i, h, t));
                }
            }
            rows.increment();
        }
    }

    private static List<VariableContext> mapped(List<VariableContext> contexts, Map<Variable, Variable> variableMap) {
        List<VariableContext> result = new ArrayList<>(contexts.size());
        for (VariableContext c : contexts) {
            result.add(new VariableContext(variableMap.get(c.getVariable()), c.getTime(), c.getHeadTail()));
        }
        return result;
    }

    /**
     * Writes the network as XML.
     *
     * @throws UnsupportedOperationException always, until the network file format is in the build.
     */
    static void writeNetwork(Network network, XMLStreamWriter writer) throws XMLStreamException {
        throw new UnsupportedOperationException("Saving networks is not yet in the build.");
    }

    /**
     * Reads a network from XML.
     *
     * @throws UnsupportedOperationException always, until the network file format is in the build.
     */
    static void readNetwork(Network network, XMLStreamReader reader) throws XMLStreamException {
        throw new UnsupportedOperationException("Loading networks is not yet in the build.");
    }

    /**
     * Reads the numbers of the current element into the loader.
     *
     * @throws UnsupportedOperationException always, until the network file format is in the build.
     */
    static void check(XMLStreamReader reader, NodeWeightLoader loader) throws XMLStreamException {
        throw new UnsupportedOperationException("Loading networks is not yet in the build.");
    }
}
