/*
 * Holds a log-likelihood value that can be summed with another and written to or read from a
 * one-element XML stream; it also rewrites a noisy node within its network. decomposeNoisyNode
 * replaces the original node's incoming links with a tree of plain copies that combine their
 * inputs two at a time. It adds a leak copy that carries the original's order-0 distribution, then
 * gives the original a fresh distribution initialised for its former noisy type. The created nodes
 * are reported through a NoisyNodeDecomposition.
 */
package com.selreto.learning.parameters;

import com.selreto.CLGaussian;
import com.selreto.Distribution;
import com.selreto.Link;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.NodeDistributionKey;
import com.selreto.NoisyType;
import com.selreto.TemporalType;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

class NoisyNodeConverter {

	private double weight;

    public double getLogLikelihood() {
        return weight;
    }

    public void setLogLikelihood(double weight) {
        this.weight = weight;
    }


    /**
     * Adds the other converter's log-likelihood to this one and leaves the other unchanged.
     */
    public void add(NoisyNodeConverter other2) {
        NoisyNodeConverter noisyNodeConverter = this;
        NoisyNodeConverter other = other2;

        noisyNodeConverter.setLogLikelihood(noisyNodeConverter.getLogLikelihood() + other.getLogLikelihood());

    }



    /**
     * Writes one element whose attribute holds the log-likelihood formatted by LearningHelpers.
     * The flush pushes the output to the stream without closing it.
     */
    public void write(OutputStream stream) throws XMLStreamException {
        NoisyNodeConverter serializer = this;
        OutputStream s = stream;

        XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(s, "UTF-8");

        writer.writeStartElement("A");

        writer.writeAttribute("a", LearningHelpers.formatDouble(serializer.getLogLikelihood()));

        writer.writeEndElement();

        writer.flush();
    }

    public void read(InputStream stream) throws XMLStreamException {
        NoisyNodeConverter noisyNodeConverter = this;

        InputStream s = stream;
        XMLInputFactory factory = XMLInputFactory.newInstance();
        // DTD support and external entities are switched off before the reader is created, so
        // neither is processed from the input.
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        XMLStreamReader reader = factory.createXMLStreamReader(s, "UTF-8");

        int eventType;
        // Every start element is checked, and each one with the expected name overwrites the
        // value, so the last such element wins.
        while (reader.hasNext()) {
            eventType = reader.next();
            switch (eventType) {
                case XMLStreamConstants.START_ELEMENT:
                    String name = reader.getLocalName();
                    if (name == null) {
                        break;
                    }

                    if (name.equals("A")) {
                        noisyNodeConverter.setLogLikelihood(LearningHelpers.parseDouble((CharSequence) reader.getAttributeValue("", "a")));
                    }
                    break;
            }
        }
    }




    public static NoisyNodeDecomposition decomposeNoisyNode(Node original){

        if(original == null){
            throw new NullPointerException("node");
        }

        NoisyType noisyType = original.getDistributionOptions().getNoisyType();
        // Nodes whose noisy type is NONE are rejected, and so are nodes that are not CONTEMPORAL.
        if(noisyType == NoisyType.NONE ){
            throw new IllegalArgumentException(String.format("Node has [%s] equal to [%s]", NoisyType.class, NoisyType.NONE) );
        }

        Network network = original.getNetwork();

        if(original.getTemporalType() != TemporalType.CONTEMPORAL){
            throw new UnsupportedOperationException("Only supported for non temporal noisy nodes.");
        }

        UniqueIdGenerator idGenerator = new UniqueIdGenerator();

        NoisyNodeDecomposition result = new NoisyNodeDecomposition();

        List<Node> children = new ArrayList<Node>();

        // The named nodes made by LearningHelpers are recorded in the result, and the nodes it
        // places in children seed the combining queue.
        Map<String, Node> nodes = LearningHelpers.createNamedNodes(original, network, children, idGenerator);

        for(Map.Entry<String, Node> entry : nodes.entrySet() ){
            result.putNamedNode(entry.getKey(), entry.getValue());
        }

        Node leak = null;

        LinkedList<Node> queue = new LinkedList<Node>(children);

        // Takes pairs from the front and appends each new combiner to the back until one node
        // remains. For example, inputs a, b, c give x from a and b, then y from c and x, leaving
        // y. n inputs create n - 1 combiners, and with no inputs the queue stays empty.
        while(queue.size() > 1 ){

            Node first = queue.removeFirst();
            Node second = queue.removeFirst();

            // Each combiner is a copy of the original with its noisy type cleared, and the node
            // and its variables get fresh names from the id generator. Expression aliases are
            // removed.
            Node child = original.copy();
            child.getDistributionOptions().setNoisyType(NoisyType.NONE);

            child.setName(idGenerator.nextId());
            for(int i=0; i<child.getVariables().size(); i++ ){
                child.getVariables().get(i).setName( child.getVariables().get(i).getName() + "_" + idGenerator.nextId() );
                child.getVariables().get(i).setExpressionAlias( null );
            }

            network.getNodes().add(child);
            result.addNode(child);

            Link link1 = new Link(first, child);
            network.getLinks().add(link1);
            Link link2 = new Link(second, child);
            network.getLinks().add(link2);

            // The combiner's distribution is initialised for the original's noisy type, which is
            // still set at this point.
            Distribution distribution = child.newDistribution();

            LearningHelpers.initializeDistribution(distribution, original.getDistributionOptions().getNoisyType());

            child.setDistribution(distribution);

            queue.addLast(child);
        }

        leak = original.copy();

        leak.getDistributionOptions().setNoisyType(NoisyType.NONE);

        leak.setName(original.getName() + "_Leak_" + idGenerator.nextId() );
        for(int i=0; i<leak.getVariables().size(); i++ ){
            leak.getVariables().get(i).setName( leak.getVariables().get(i).getName() + "_" + idGenerator.nextId() );
            leak.getVariables().get(i).setExpressionAlias( null );
        }

        network.getNodes().add(leak);

        result.setLeakNode(leak);

        // copy leak distribution over
        Distribution leakDistribution = original.getDistributions().get( new NodeDistributionKey(0, original) );

        if(leakDistribution != null ){

            Distribution distribution = leak.newDistribution();

            leakDistribution.getTable().copyTo(distribution.getTable());

            CLGaussian distributionGaussian = distribution instanceof CLGaussian ? (CLGaussian) distribution : null;
            if(distributionGaussian != null ){
                // For CLGaussian, both sides must have one table row, one continuous head and no
                // continuous tail. The row value, mean and variance at index 0 are then copied.
                if(distributionGaussian.getTable().size() != 1 ){
                    throw new UnsupportedOperationException();
                }
                if(distributionGaussian.getSortedContinuousHead().size() != 1 ){
                    throw new UnsupportedOperationException();
                }
                if(distributionGaussian.getSortedContinuousTail().size() != 0 ){
                    throw new UnsupportedOperationException();
                }

                CLGaussian leakDistributionGaussian = (CLGaussian) leakDistribution;


                if(leakDistributionGaussian.getTable().size() != 1 ){
                    throw new UnsupportedOperationException();
                }
                if(leakDistributionGaussian.getSortedContinuousHead().size() != 1 ){
                    throw new UnsupportedOperationException();
                }
                if(leakDistributionGaussian.getSortedContinuousTail().size() != 0 ){
                    throw new UnsupportedOperationException();
                }

                distributionGaussian.getTable().set(0, leakDistributionGaussian.getTable().get(0) );
                distributionGaussian.setMean(0, 0, leakDistributionGaussian.getMean(0, 0));
                distributionGaussian.setVariance(0, 0, leakDistributionGaussian.getVariance(0, 0));
            }

            leak.setDistribution(distribution);
        }

        // remove all incoming links of original
        for(int i=original.getLinksIn().size()-1; i>=0; i-- ){
            network.getLinks().remove( original.getLinksIn().get(i) );
        }

        // clear the noisy setting, keeping the previous type
        NoisyType previous = original.getDistributionOptions().getNoisyType();
        original.getDistributionOptions().setNoisyType(NoisyType.NONE);

        // link the remaining combined node
        if(queue.size() > 0 ){
            Node last = queue.removeFirst();

            Link l = new Link(last, original);
            network.getLinks().add(l);
        }
        // add leak
        if(leak != null ){
            Link l = new Link(leak, original);
            network.getLinks().add(l);
        }

        Distribution distribution = original.newDistribution();

        // previous is used because the original's noisy type is already NONE at this point.
        LearningHelpers.initializeDistribution(distribution, previous);

        original.setDistribution(distribution);


        return result;
    }

}
