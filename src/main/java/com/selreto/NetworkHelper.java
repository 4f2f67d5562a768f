package com.selreto;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.IntToDoubleFunction;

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
     * @throws ExpressionException when the text does not parse.
     */
    static void validateFunction(String text) {
        FunctionVariableExpression.validateSyntax(text);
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
     * Writes the network as XML: its name, description and custom properties, then its node
     * groups, nodes and links, and last the distributions, which can only be read back once the
     * links are in place. The writer is left open and unflushed.
     */
    static void writeNetwork(Network network, XMLStreamWriter writer) throws XMLStreamException {
        writer.writeStartDocument("UTF-8", "1.0");
        writer.writeStartElement("Network");
        if (network.getName() != null) {
            writer.writeAttribute("name", network.getName());
        }
        writeText(writer, "Description", network.getDescription());
        writeCustomProperties(writer, network.getCustomProperties());
        for (NodeGroup group : network.getNodeGroups()) {
            writer.writeStartElement("NodeGroup");
            writer.writeAttribute("name", group.getName());
            writeText(writer, "Description", group.getDescription());
            writeCustomProperties(writer, group.getCustomProperties());
            writer.writeEndElement();
        }
        for (Node node : network.getNodes()) {
            writeNode(writer, node);
        }
        for (Link link : network.getLinks()) {
            writer.writeStartElement("Link");
            writer.writeAttribute("from", link.getFrom().getName());
            writer.writeAttribute("to", link.getTo().getName());
            writer.writeAttribute("temporalOrder", Integer.toString(link.getTemporalOrder()));
            writer.writeAttribute("noisyOrder", enumText(link.getNoisyOrder()));
            writeText(writer, "Description", link.getDescription());
            writeCustomProperties(writer, link.getCustomProperties());
            writer.writeEndElement();
        }
        for (Node node : network.getNodes()) {
            writeDistributions(writer, node);
        }
        writer.writeEndElement();
        writer.writeEndDocument();
    }

    /**
     * Writes a node with its groups, custom properties, variables, their functions and states.
     */
    private static void writeNode(XMLStreamWriter writer, Node node) throws XMLStreamException {
        writer.writeStartElement("Node");
        writer.writeAttribute("name", node.getName());
        writer.writeAttribute("temporalType", enumText(node.getTemporalType()));
        writer.writeAttribute("causalObservability", enumText(node.getCausalObservability()));
        writer.writeAttribute("noisyType", enumText(node.getDistributionOptions().getNoisyType()));
        writer.writeAttribute("hasZeroIntercepts", Boolean.toString(node.getDistributionOptions().getHasZeroIntercepts()));
        writer.writeAttribute("x", Double.toString(node.getBounds().getX()));
        writer.writeAttribute("y", Double.toString(node.getBounds().getY()));
        writer.writeAttribute("width", Double.toString(node.getBounds().getWidth()));
        writer.writeAttribute("height", Double.toString(node.getBounds().getHeight()));
        writeText(writer, "Description", node.getDescription());
        for (String group : node.getGroups()) {
            writer.writeEmptyElement("Group");
            writer.writeAttribute("name", group);
        }
        writeCustomProperties(writer, node.getCustomProperties());
        for (Variable variable : node.getVariables()) {
            writer.writeStartElement("Variable");
            writer.writeAttribute("name", variable.getName());
            writer.writeAttribute("valueType", enumText(variable.getValueType()));
            writer.writeAttribute("kind", enumText(variable.getKind()));
            writer.writeAttribute("stateValueType", enumText(variable.getStateValueType()));
            if (variable.getExpressionAlias() != null) {
                writer.writeAttribute("expressionAlias", variable.getExpressionAlias());
            }
            writeText(writer, "Description", variable.getDescription());
            if (variable.getFunction() instanceof FunctionVariableExpression) {
                writer.writeStartElement("Function");
                if (variable.getFunction().getReturnType() != null) {
                    writer.writeAttribute("returnType", enumText(variable.getFunction().getReturnType()));
                }
                if (variable.getFunction().getText() != null) {
                    writer.writeCharacters(variable.getFunction().getText());
                }
                writer.writeEndElement();
            }
            for (State state : variable.getStates()) {
                writeState(writer, state);
            }
            writer.writeEndElement();
        }
        writer.writeEndElement();
    }

    /**
     * Writes a state; its value, if any, as the attributes of an interval, a Boolean or an Integer.
     */
    @SuppressWarnings("unchecked")
    private static void writeState(XMLStreamWriter writer, State state) throws XMLStreamException {
        writer.writeStartElement("State");
        writer.writeAttribute("name", state.getName());
        Object value = state.getValue();
        if (value instanceof Interval) {
            Interval<Double> interval = (Interval<Double>) value;
            writer.writeAttribute("minimum", Double.toString(interval.getMinimum()));
            writer.writeAttribute("maximum", Double.toString(interval.getMaximum()));
            writer.writeAttribute("minimumEndPoint", enumText(interval.getMinimumEndPoint()));
            writer.writeAttribute("maximumEndPoint", enumText(interval.getMaximumEndPoint()));
        } else if (value instanceof Boolean) {
            writer.writeAttribute("booleanValue", value.toString());
        } else if (value instanceof Integer) {
            writer.writeAttribute("integerValue", value.toString());
        } else if (value != null) {
            throw new XMLStreamException(String.format("State [%s] of variable [%s] has a value of type [%s], which cannot be saved.",
                    state.getName(), state.getVariable().getName(), value.getClass().getName()));
        }
        writeText(writer, "Description", state.getDescription());
        writer.writeEndElement();
    }

    /**
     * Writes, for each key and kind of the node, its expression if one is set, else its
     * distribution if one is set.
     */
    private static void writeDistributions(XMLStreamWriter writer, Node node) throws XMLStreamException {
        NodeDistributions distributions = node.getDistributions();
        for (NodeDistributionKey key : distributions.getKeys()) {
            for (NodeDistributionKind kind : NodeDistributionKind.values()) {
                DistributionExpression expression = distributions.getExpressions().get(key, kind);
                Distribution distribution = distributions.get(key, kind);
                if (expression == null && distribution == null) {
                    continue;
                }
                writer.writeStartElement("Distribution");
                writer.writeAttribute("node", node.getName());
                writer.writeAttribute("order", Integer.toString(key.getOrder()));
                if (key.getRelatedNode() != null) {
                    writer.writeAttribute("relatedNode", key.getRelatedNode().getName());
                }
                writer.writeAttribute("kind", enumText(kind));
                if (expression != null) {
                    writeText(writer, "Expression", expression.getText());
                } else {
                    writeValues(writer, distribution);
                }
                writer.writeEndElement();
            }
        }
    }

    /**
     * Writes a distribution in its sorted order: the table contexts and values, last context
     * fastest; for a CLGaussian then the head and tail contexts and, for each table row, the means
     * (head fastest), the covariances (second head fastest) and the weights (tail fastest, then
     * head).
     */
    private static void writeValues(XMLStreamWriter writer, Distribution distribution) throws XMLStreamException {
        Table table = distribution.getTable();
        writeContexts(writer, "Table", table.getSortedVariables());
        writeNumbers(writer, "Values", table.size(), n -> table.get(n));
        if (!(distribution instanceof CLGaussian)) {
            return;
        }
        CLGaussian gaussian = (CLGaussian) distribution;
        int heads = gaussian.getSortedContinuousHead().size();
        int tails = gaussian.getSortedContinuousTail().size();
        writeContexts(writer, "Head", gaussian.getSortedContinuousHead());
        writeContexts(writer, "Tail", gaussian.getSortedContinuousTail());
        writeNumbers(writer, "Means", table.size() * heads, n -> gaussian.getMean(n / heads, n % heads));
        writeNumbers(writer, "Covariances", table.size() * heads * heads,
                n -> gaussian.getCovariance(n / (heads * heads), n / heads % heads, n % heads));
        writeNumbers(writer, "Weights", table.size() * heads * tails,
                n -> gaussian.getWeight(n / (heads * tails), n / tails % heads, n % tails));
    }

    /**
     * Writes a list of contexts: each variable, with its time when it has one.
     */
    private static void writeContexts(XMLStreamWriter writer, String element, List<VariableContext> contexts) throws XMLStreamException {
        writer.writeStartElement(element);
        for (VariableContext context : contexts) {
            writer.writeEmptyElement("Context");
            writer.writeAttribute("variable", context.getVariable().getName());
            if (context.getTime() != null) {
                writer.writeAttribute("time", context.getTime().toString());
            }
        }
        writer.writeEndElement();
    }

    /**
     * Writes count numbers, separated by spaces, as the text of an element.
     */
    private static void writeNumbers(XMLStreamWriter writer, String element, int count, IntToDoubleFunction numbers) throws XMLStreamException {
        writer.writeStartElement(element);
        for (int n = 0; n < count; n++) {
            writer.writeCharacters(n == 0 ? Double.toString(numbers.applyAsDouble(n)) : " " + numbers.applyAsDouble(n));
        }
        writer.writeEndElement();
    }

    /**
     * Writes each property with its value, if not null, as the element's text.
     */
    private static void writeCustomProperties(XMLStreamWriter writer, CustomPropertyCollection properties) throws XMLStreamException {
        for (CustomProperty property : properties) {
            writer.writeStartElement("CustomProperty");
            writer.writeAttribute("name", property.getName());
            if (property.getValue() != null) {
                writer.writeCharacters(property.getValue());
            }
            writer.writeEndElement();
        }
    }

    /**
     * Writes free text, such as a description, as the text of an element, where line feeds survive
     * (an attribute would turn them into spaces); nothing is written for null.
     */
    private static void writeText(XMLStreamWriter writer, String element, String text) throws XMLStreamException {
        if (text == null) {
            return;
        }
        writer.writeStartElement(element);
        writer.writeCharacters(text);
        writer.writeEndElement();
    }

    /**
     * Returns the file form of an enum constant: NOISY_OR_MAX gives noisyOrMax.
     */
    private static String enumText(Enum<?> value) {
        StringBuilder text = new StringBuilder();
        boolean upper = false;
        for (char c : value.name().toCharArray()) {
            if (c == '_') {
                upper = true;
            } else {
                text.append(upper ? c : Character.toLowerCase(c));
                upper = false;
            }
        }
        return text.toString();
    }

    /**
     * Reads a network written by {@link #writeNetwork(Network, XMLStreamWriter)} into a network
     * that has been cleared. An error in the file, including one the model rejects, raises an
     * XMLStreamException.
     */
    static void readNetwork(Network network, XMLStreamReader reader) throws XMLStreamException {
        try {
            if (reader.nextTag() != XMLStreamReader.START_ELEMENT || !reader.getLocalName().equals("Network")) {
                throw new XMLStreamException("The document is not a network: its root element must be 'Network'.", reader.getLocation());
            }
            network.setName(reader.getAttributeValue(null, "name"));
            while (nextChild(reader)) {
                switch (reader.getLocalName()) {
                    case "Description":
                        network.setDescription(reader.getElementText());
                        break;
                    case "CustomProperty":
                        readCustomProperty(reader, network.getCustomProperties());
                        break;
                    case "NodeGroup":
                        readNodeGroup(reader, network);
                        break;
                    case "Node":
                        readNode(reader, network);
                        break;
                    case "Link":
                        readLink(reader, network);
                        break;
                    case "Distribution":
                        readDistribution(reader, network);
                        break;
                    default:
                        throw unexpected(reader);
                }
            }
            // the parser checks the rest of the document
            while (reader.hasNext()) {
                reader.next();
            }
        } catch (IllegalArgumentException | IllegalStateException | UnsupportedOperationException e) {
            throw new XMLStreamException(e.getMessage(), reader.getLocation(), e);
        }
    }

    /**
     * Reads a property; a property without text gets the empty value.
     */
    private static void readCustomProperty(XMLStreamReader reader, CustomPropertyCollection properties) throws XMLStreamException {
        String name = attribute(reader, "name", null);
        properties.add(new CustomProperty(name, reader.getElementText()));
    }

    /**
     * Reads a node group and adds it to the network.
     */
    private static void readNodeGroup(XMLStreamReader reader, Network network) throws XMLStreamException {
        NodeGroup group = new NodeGroup(attribute(reader, "name", null));
        while (nextChild(reader)) {
            switch (reader.getLocalName()) {
                case "Description":
                    group.setDescription(reader.getElementText());
                    break;
                case "CustomProperty":
                    readCustomProperty(reader, group.getCustomProperties());
                    break;
                default:
                    throw unexpected(reader);
            }
        }
        network.getNodeGroups().add(group);
    }

    /**
     * Reads a node and adds it to the network. The temporal type is set while the node is
     * detached, the causal observability and noisy type once its variables are in.
     */
    private static void readNode(XMLStreamReader reader, Network network) throws XMLStreamException {
        Node node = new Node();
        node.setName(attribute(reader, "name", null));
        node.setTemporalType(readEnum(reader, "temporalType", TemporalType.class, TemporalType.CONTEMPORAL));
        CausalObservability causalObservability = readEnum(reader, "causalObservability", CausalObservability.class, CausalObservability.OBSERVABLE);
        NoisyType noisyType = readEnum(reader, "noisyType", NoisyType.class, NoisyType.NONE);
        node.getDistributionOptions().setHasZeroIntercepts(readBoolean(reader, "hasZeroIntercepts", false));
        node.setBounds(new Bounds(readDouble(reader, "x", 0.0), readDouble(reader, "y", 0.0), readDouble(reader, "width", 0.0), readDouble(reader, "height", 0.0)));
        while (nextChild(reader)) {
            switch (reader.getLocalName()) {
                case "Description":
                    node.setDescription(reader.getElementText());
                    break;
                case "Group":
                    node.getGroups().add(attribute(reader, "name", null));
                    endEmpty(reader);
                    break;
                case "CustomProperty":
                    readCustomProperty(reader, node.getCustomProperties());
                    break;
                case "Variable":
                    node.getVariables().add(readVariable(reader));
                    break;
                default:
                    throw unexpected(reader);
            }
        }
        node.setCausalObservability(causalObservability);
        node.getDistributionOptions().setNoisyType(noisyType);
        network.getNodes().add(node);
    }

    /**
     * Reads a variable. The states in the file replace the single state a continuous or function
     * variable starts with; with none in the file, it keeps that state.
     */
    private static Variable readVariable(XMLStreamReader reader) throws XMLStreamException {
        String name = attribute(reader, "name", null);
        VariableValueType valueType = readEnum(reader, "valueType", VariableValueType.class, VariableValueType.DISCRETE);
        VariableKind kind = readEnum(reader, "kind", VariableKind.class, valueType == VariableValueType.FUNCTION ? VariableKind.FUNCTION : VariableKind.PROBABILITY);
        Variable variable = new Variable(name, valueType, kind);
        variable.setStateValueType(readEnum(reader, "stateValueType", StateValueType.class, StateValueType.NONE));
        variable.setExpressionAlias(reader.getAttributeValue(null, "expressionAlias"));
        boolean statesRead = false;
        while (nextChild(reader)) {
            switch (reader.getLocalName()) {
                case "Description":
                    variable.setDescription(reader.getElementText());
                    break;
                case "Function":
                    ExpressionReturnType returnType = reader.getAttributeValue(null, "returnType") == null ? null
                            : readEnum(reader, "returnType", ExpressionReturnType.class, null);
                    variable.setFunction(new FunctionVariableExpression(reader.getElementText(), returnType));
                    break;
                case "State":
                    if (!statesRead) {
                        variable.getStates().clear();
                        statesRead = true;
                    }
                    variable.getStates().add(readState(reader));
                    break;
                default:
                    throw unexpected(reader);
            }
        }
        return variable;
    }

    /**
     * Reads a state and its value: an interval, a Boolean, an Integer or none.
     */
    private static State readState(XMLStreamReader reader) throws XMLStreamException {
        State state = new State(attribute(reader, "name", null));
        if (reader.getAttributeValue(null, "minimum") != null) {
            state.setValue(new Interval<Double>(readDouble(reader, "minimum", null), readDouble(reader, "maximum", null),
                    readEnum(reader, "minimumEndPoint", IntervalEndPoint.class, IntervalEndPoint.CLOSED),
                    readEnum(reader, "maximumEndPoint", IntervalEndPoint.class, IntervalEndPoint.CLOSED)));
        } else if (reader.getAttributeValue(null, "booleanValue") != null) {
            state.setValue(readBoolean(reader, "booleanValue", null));
        } else if (reader.getAttributeValue(null, "integerValue") != null) {
            state.setValue(readInt(reader, "integerValue", null));
        }
        while (nextChild(reader)) {
            if (!reader.getLocalName().equals("Description")) {
                throw unexpected(reader);
            }
            state.setDescription(reader.getElementText());
        }
        return state;
    }

    /**
     * Reads a link between two nodes already read and adds it to the network.
     */
    private static void readLink(XMLStreamReader reader, Network network) throws XMLStreamException {
        Link link = new Link(findNode(reader, network, "from"), findNode(reader, network, "to"), readInt(reader, "temporalOrder", 0));
        // set while the link is detached, so that no distribution is cleared
        link.setNoisyOrder(readEnum(reader, "noisyOrder", NoisyOrder.class, NoisyOrder.ASCENDING));
        while (nextChild(reader)) {
            switch (reader.getLocalName()) {
                case "Description":
                    link.setDescription(reader.getElementText());
                    break;
                case "CustomProperty":
                    readCustomProperty(reader, link.getCustomProperties());
                    break;
                default:
                    throw unexpected(reader);
            }
        }
        network.getLinks().add(link);
    }

    /**
     * Reads the expression or the values of one key and kind of a node. An expression is set
     * without its distribution when the distribution cannot be generated from it.
     */
    private static void readDistribution(XMLStreamReader reader, Network network) throws XMLStreamException {
        Node node = findNode(reader, network, "node");
        Node relatedNode = reader.getAttributeValue(null, "relatedNode") == null ? null : findNode(reader, network, "relatedNode");
        NodeDistributionKey key = new NodeDistributionKey(readInt(reader, "order", 0), relatedNode);
        NodeDistributionKind kind = readEnum(reader, "kind", NodeDistributionKind.class, NodeDistributionKind.PROBABILITY);
        if (nextChild(reader) && reader.getLocalName().equals("Expression")) {
            TableExpression expression = new TableExpression(reader.getElementText());
            node.getDistributions().getExpressions().set(key, kind, ExpressionDistribution.GENERATE_IF_VALID, expression);
        } else {
            Distribution distribution = node.newDistribution(key, kind);
            readValues(reader, node, distribution);
            node.getDistributions().set(key, kind, distribution);
        }
        endEmpty(reader);
    }

    /**
     * Reads the context lists and numbers of a distribution, the reader being at its first child,
     * and maps them from the file's context order to the sorted order.
     */
    private static void readValues(XMLStreamReader reader, Node node, Distribution distribution) throws XMLStreamException {
        Table table = distribution.getTable();
        expect(reader, "Table");
        List<VariableContext> tableContexts = readContexts(reader, node, table.getSortedVariables());
        expectNext(reader, "Values");
        new ValueLoader(node, "table", table, tableContexts, 1, (row, n, value) -> table.set(row, value)).validate(reader);
        if (!(distribution instanceof CLGaussian)) {
            return;
        }
        CLGaussian gaussian = (CLGaussian) distribution;
        expectNext(reader, "Head");
        List<VariableContext> headContexts = readContexts(reader, node, gaussian.getSortedContinuousHead());
        expectNext(reader, "Tail");
        List<VariableContext> tailContexts = readContexts(reader, node, gaussian.getSortedContinuousTail());
        VariableMap heads = new VariableMap(gaussian.getSortedContinuousHead(), headContexts);
        int headCount = headContexts.size();
        expectNext(reader, "Means");
        new ValueLoader(node, "mean", table, tableContexts, headCount,
                (row, n, value) -> gaussian.setMean(row, heads.get(n), value)).validate(reader);
        expectNext(reader, "Covariances");
        new ValueLoader(node, "covariance", table, tableContexts, headCount * headCount,
                (row, n, value) -> gaussian.setCovariance(row, heads.get(n / headCount), heads.get(n % headCount), value)).validate(reader);
        expectNext(reader, "Weights");
        if (headCount * tailContexts.size() > 0) {
            new GaussianWeightReader(gaussian, headContexts, tailContexts, tableContexts).validate(reader, node);
        } else {
            // GaussianWeightReader expects at least one weight per table row
            new ValueLoader(node, "weight", table, tableContexts, 0, null).validate(reader);
        }
    }

    /**
     * Reads a list of contexts: each context of the distribution's list, once, in any order.
     *
     * @param sorted the distribution's own list.
     * @return the distribution's contexts in the file's order.
     */
    private static List<VariableContext> readContexts(XMLStreamReader reader, Node node, VariableContextCollection sorted) throws XMLStreamException {
        String list = reader.getLocalName();
        List<VariableContext> contexts = new ArrayList<>(sorted.size());
        while (nextChild(reader)) {
            if (!reader.getLocalName().equals("Context")) {
                throw unexpected(reader);
            }
            String name = attribute(reader, "variable", null);
            Variable variable = node.getNetwork().getVariables().get(name);
            Integer time = reader.getAttributeValue(null, "time") == null ? null : readInt(reader, "time", null);
            int n = variable == null ? -1 : sorted.indexOf(variable, time);
            if (n < 0 || contexts.contains(sorted.get(n))) {
                throw new XMLStreamException(String.format("Variable '%s'%s is not in the %s list of the distribution of node '%s', or is given twice.",
                        name, time == null ? "" : " at time " + time, list, node.getName()), reader.getLocation());
            }
            contexts.add(sorted.get(n));
            endEmpty(reader);
        }
        if (contexts.size() != sorted.size()) {
            throw new XMLStreamException(String.format("The %s list of the distribution of node '%s' lacks variables.", list, node.getName()), reader.getLocation());
        }
        return contexts;
    }

    /**
     * Sets one number of a distribution: the number at position n in the block of a table row.
     */
    private interface RowValueSetter {
        void set(int row, int n, double value);
    }

    /**
     * Loads numbers that come in one block per table row, the rows in the file's context order.
     */
    private static final class ValueLoader implements NodeWeightLoader {

        private final Node node;

        private final String part;

        private final TableIterator rows;

        private final int blockSize;

        private final int expected;

        private final RowValueSetter setter;

        private int count;

        /**
         * @param part names the numbers in the error message.
         * @param blockSize the number of numbers per table row.
         */
        ValueLoader(Node node, String part, Table table, List<VariableContext> tableContexts, int blockSize, RowValueSetter setter) {
            this.node = node;
            this.part = part;
            this.rows = new TableIterator(table, tableContexts);
            this.blockSize = blockSize;
            this.expected = table.size() * blockSize;
            this.setter = setter;
        }

        /**
         * Reads the numbers of the current element.
         *
         * @throws XMLStreamException there are not as many as the distribution holds.
         */
        final void validate(XMLStreamReader reader) throws XMLStreamException {
            check(reader, this);
            if (count != expected) {
                throw new XMLStreamException("Invalid number of " + part + " values for node '" + node.getName() + "'");
            }
        }

        @Override
        public final void addWeight(double value) {
            if (count < expected) {
                setter.set(rows.getTableRow(), count % blockSize, value);
                if (count % blockSize == blockSize - 1) {
                    rows.increment();
                }
            }
            count++;
        }
    }

    /**
     * Reads the numbers of the current element, separated by white space, into the loader.
     *
     * @throws XMLStreamException the element holds other elements, or text that is not a number.
     */
    static void check(XMLStreamReader reader, NodeWeightLoader loader) throws XMLStreamException {
        String element = reader.getLocalName();
        String text = reader.getElementText().trim();
        if (text.isEmpty()) {
            return;
        }
        for (String number : text.split("\\s+")) {
            double value;
            try {
                value = Double.parseDouble(number);
            } catch (NumberFormatException e) {
                throw new XMLStreamException(String.format("Invalid number '%s' in element '%s'.", number, element), reader.getLocation());
            }
            loader.addWeight(value);
        }
    }

    /**
     * Moves to the next child element of the current element.
     *
     * @return false when the current element ends instead.
     */
    private static boolean nextChild(XMLStreamReader reader) throws XMLStreamException {
        return reader.nextTag() == XMLStreamReader.START_ELEMENT;
    }

    /**
     * Moves to the end of the current element, which must have no further children.
     */
    private static void endEmpty(XMLStreamReader reader) throws XMLStreamException {
        if (nextChild(reader)) {
            throw unexpected(reader);
        }
    }

    /**
     * Throws unless the reader is at the start of the element.
     */
    private static void expect(XMLStreamReader reader, String element) throws XMLStreamException {
        if (!reader.isStartElement() || !reader.getLocalName().equals(element)) {
            throw new XMLStreamException(String.format("Expected element '%s'.", element), reader.getLocation());
        }
    }

    /**
     * Moves to the next element, which must be the start of the element.
     */
    private static void expectNext(XMLStreamReader reader, String element) throws XMLStreamException {
        reader.nextTag();
        expect(reader, element);
    }

    /**
     * Returns the error for an element that has no place where it is.
     */
    private static XMLStreamException unexpected(XMLStreamReader reader) {
        return new XMLStreamException(String.format("Unexpected element '%s'.", reader.getLocalName()), reader.getLocation());
    }

    /**
     * Returns the node named by the attribute.
     *
     * @throws XMLStreamException the attribute is missing or names no node of the network.
     */
    private static Node findNode(XMLStreamReader reader, Network network, String attribute) throws XMLStreamException {
        String name = attribute(reader, attribute, null);
        Node node = network.getNodes().get(name);
        if (node == null) {
            throw new XMLStreamException(String.format("Node '%s' not found.", name), reader.getLocation());
        }
        return node;
    }

    /**
     * Returns the attribute of the current element, or null when it is missing and has a default.
     *
     * @param ifMissing the default, or null when the attribute is required.
     */
    private static String attribute(XMLStreamReader reader, String name, Object ifMissing) throws XMLStreamException {
        String text = reader.getAttributeValue(null, name);
        if (text == null && ifMissing == null) {
            throw new XMLStreamException(String.format("Element '%s' has no attribute '%s'.", reader.getLocalName(), name), reader.getLocation());
        }
        return text;
    }

    /**
     * Returns the attribute as a number, or the default when it is missing.
     *
     * @param ifMissing the default, or null when the attribute is required.
     */
    private static double readDouble(XMLStreamReader reader, String name, Double ifMissing) throws XMLStreamException {
        return read(reader, name, ifMissing, Double::valueOf);
    }

    /**
     * Returns the attribute as an integer, or the default when it is missing.
     *
     * @param ifMissing the default, or null when the attribute is required.
     */
    private static int readInt(XMLStreamReader reader, String name, Integer ifMissing) throws XMLStreamException {
        return read(reader, name, ifMissing, text -> Integer.valueOf(text.trim()));
    }

    /**
     * Returns the attribute, true or false, or the default when it is missing.
     *
     * @param ifMissing the default, or null when the attribute is required.
     */
    private static boolean readBoolean(XMLStreamReader reader, String name, Boolean ifMissing) throws XMLStreamException {
        return read(reader, name, ifMissing, text -> {
            if (!text.equals("true") && !text.equals("false")) {
                throw new IllegalArgumentException();
            }
            return text.equals("true");
        });
    }

    /**
     * Returns the constant whose file form is the attribute, or the default when it is missing.
     *
     * @param ifMissing the default, or null when the attribute is required.
     */
    private static <E extends Enum<E>> E readEnum(XMLStreamReader reader, String name, Class<E> type, E ifMissing) throws XMLStreamException {
        return read(reader, name, ifMissing, text -> {
            for (E value : type.getEnumConstants()) {
                if (enumText(value).equals(text)) {
                    return value;
                }
            }
            throw new IllegalArgumentException();
        });
    }

    /**
     * Returns the attribute parsed, or the default when it is missing.
     *
     * @param ifMissing the default, or null when the attribute is required.
     * @param parse throws IllegalArgumentException for text that is not a value of the type.
     */
    private static <T> T read(XMLStreamReader reader, String name, T ifMissing, Function<String, T> parse) throws XMLStreamException {
        String text = attribute(reader, name, ifMissing);
        if (text == null) {
            return ifMissing;
        }
        try {
            return parse.apply(text);
        } catch (IllegalArgumentException e) {
            throw invalid(reader, name, text);
        }
    }

    /**
     * Returns the error for an attribute whose text is not a value of its type.
     */
    private static XMLStreamException invalid(XMLStreamReader reader, String name, String text) {
        return new XMLStreamException(String.format("Invalid value '%s' of attribute '%s'.", text, name), reader.getLocation());
    }
}
