package com.selreto.learning.parameters;

import com.selreto.Distribution;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.NodeDistributionKey;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Names one distribution of a node to learn, and how to learn it. When specifications are given,
 * parameter learning learns only the distributions they name.
 */
public final class DistributionSpecification {

    private Node node;

    private NodeDistributionKey key;

    private TriConsumer<Node, NodeDistributionKey, Distribution> callback;

    private Boolean initialize;

    private DiscretePriorMethod discretePriorMethod;

    private DistributionSpecification innerSpecification;

    /**
     * @param node the node.
     * @param key the key of the node's distribution.
     */
    public DistributionSpecification(Node node, NodeDistributionKey key) {
        this.node = node;
        this.key = key;
    }

    public final Node getNode() {
        return node;
    }

    public final NodeDistributionKey getKey() {
        return key;
    }

    /**
     * Gets the time order of the distribution, that of its key.
     */
    public final int getOrder() {
        return key.getOrder();
    }

    /**
     * Gets what is called with each learned distribution before it is set, or null.
     */
    final TriConsumer<Node, NodeDistributionKey, Distribution> getCallback() {
        return callback;
    }

    final void setCallback(TriConsumer<Node, NodeDistributionKey, Distribution> value) {
        callback = value;
    }

    /**
     * Gets whether the distribution is initialized before learning, or null to follow the
     * initialization options.
     */
    public final Boolean getInitialize() {
        return initialize;
    }

    public final void setInitialize(Boolean value) {
        initialize = value;
    }

    /**
     * Gets how the discrete prior is spread for this distribution, or null to follow the priors.
     */
    public final DiscretePriorMethod getDiscretePriorMethod() {
        return discretePriorMethod;
    }

    public final void setDiscretePriorMethod(DiscretePriorMethod value) {
        discretePriorMethod = value;
    }

    /**
     * Sets the specification that networks with noisy nodes learn in place of this one, on their
     * decomposed copy.
     */
    final void setInnerSpecification(DistributionSpecification value) {
        innerSpecification = value;
    }

    /**
     * Writes the specifications as XML: each by node name and order, with its initialization and
     * discrete prior method when set.
     */
    public static void write(List<DistributionSpecification> specifications, OutputStream stream) throws XMLStreamException {
        XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(stream, "UTF-8");
        writer.writeStartDocument("UTF-8", "1.0");
        writer.writeStartElement("DistributionSpecifications");
        for (DistributionSpecification specification : specifications) {
            if (specification.getKey().getRelatedNode() != null) {
                throw new UnsupportedOperationException("Distributions keyed by a related node cannot be written.");
            }
            writer.writeEmptyElement("DistributionSpecification");
            writer.writeAttribute("node", specification.getNode().getName());
            writer.writeAttribute("order", String.valueOf(specification.getOrder()));
            if (specification.getInitialize() != null) {
                writer.writeAttribute("initialize", String.valueOf(specification.getInitialize()));
            }
            if (specification.getDiscretePriorMethod() != null) {
                writer.writeAttribute("discretePriorMethod", specification.getDiscretePriorMethod().name());
            }
        }
        writer.writeEndElement();
        writer.writeEndDocument();
        writer.flush();
    }

    /**
     * Reads specifications written by {@link #write(List, OutputStream)}, finding the nodes by name
     * in the network.
     */
    public static List<DistributionSpecification> read(Network network, InputStream stream) throws XMLStreamException {
        XMLStreamReader reader = LearningHelpers.createXmlReader(stream);
        List<DistributionSpecification> result = new ArrayList<>();
        while (reader.hasNext()) {
            if (reader.next() != XMLStreamConstants.START_ELEMENT || !reader.getLocalName().equals("DistributionSpecification")) {
                continue;
            }
            Node node = network.getNodes().get(reader.getAttributeValue("", "node"), true);
            int order = LearningHelpers.parseInt(reader.getAttributeValue("", "order"));
            DistributionSpecification specification = new DistributionSpecification(node, new NodeDistributionKey(order, null));
            String value = reader.getAttributeValue("", "initialize");
            if (!LearningHelpers.isNullOrEmpty(value)) {
                specification.setInitialize(Boolean.valueOf(value));
            }
            value = reader.getAttributeValue("", "discretePriorMethod");
            if (!LearningHelpers.isNullOrEmpty(value)) {
                specification.setDiscretePriorMethod(DiscretePriorMethod.valueOf(value));
            }
            result.add(specification);
        }
        return result;
    }
}
