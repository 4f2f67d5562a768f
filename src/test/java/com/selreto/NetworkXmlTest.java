/*
 * Checks that a Network survives the trip through its XML text and files. sample() builds one
 * network that touches most features. The tests save it, load the text into a fresh or already
 * populated Network, and save again; identical text plus spot checks of values read back show that
 * each part was both written and read. Other tests cover function variables, truncated or
 * inconsistent text failing with XMLStreamException, copy() giving an independent network, and
 * hand-written CLGaussian XML whose contexts are listed out of sorted order.
 */
package com.selreto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import javax.xml.stream.XMLStreamException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NetworkXmlTest {

    /**
     * JUnit gives each test a new folder and deletes it afterwards; savedFileLoads writes its file
     * there.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * A network with discrete and continuous nodes, a CLGaussian with a discrete and a continuous
     * parent, a temporal link, a noisy node, groups and custom properties.
     */
    private static Network sample() {
        Network network = new Network("net");
        network.setDescription("two\nlines");
        network.getCustomProperties().add(new CustomProperty("author", "me"));
        NodeGroup group = new NodeGroup("G");
        group.setDescription("group");
        group.getCustomProperties().add(new CustomProperty("colour", "red"));
        network.getNodeGroups().add(group);

        State low = new State("low");
        // A's states carry double intervals, matching the DOUBLE_INTERVAL state value type set
        // below; the load test reads the second interval's maximum, 3.0, back.
        low.setValue(new Interval<Double>(0.0, 1.5, IntervalEndPoint.CLOSED, IntervalEndPoint.CLOSED));
        low.setDescription("below");
        State high = new State("high");
        high.setValue(new Interval<Double>(1.5, 3.0, IntervalEndPoint.CLOSED, IntervalEndPoint.CLOSED));
        Node a = new Node("A", low, high);
        a.setDescription("parent");
        a.setBounds(new Bounds(10, 20, 30, 40));
        a.getGroups().add("G");
        a.getCustomProperties().add(new CustomProperty("k", "v"));
        a.setCausalObservability(CausalObservability.UNOBSERVED);
        a.getVariables().get(0).setStateValueType(StateValueType.DOUBLE_INTERVAL);
        a.getVariables().get(0).setExpressionAlias("alpha");
        a.getVariables().get(0).setDescription("variable");
        State yes = new State("yes");
        // B's states carry a boolean and an integer, which must load back as true and 3.
        yes.setValue(true);
        State three = new State("three");
        three.setValue(3);
        Node b = new Node("B", yes, three);
        Node c = new Node("C", VariableValueType.CONTINUOUS);
        // Two continuous variables make X's CLGaussian two heads wide, so the means, covariances
        // and weights below are indexed by head.
        Node x = new Node("X", new Variable("X1", VariableValueType.CONTINUOUS), new Variable("X2", VariableValueType.CONTINUOUS));
        x.getDistributionOptions().setHasZeroIntercepts(true);
        Node t = new Node("T", 2);
        // T is temporal so it can take the order-1 self link added below; the loaded T's first
        // incoming link must report that order.
        t.setTemporalType(TemporalType.TEMPORAL);
        Node n = new Node("N", 2);
        // N is noisy, so its tables go under keys for related nodes (A and N itself, below) rather
        // than a single default distribution.
        n.getDistributionOptions().setNoisyType(NoisyType.NOISY_OR_MAX);
        for (Node node : Arrays.asList(a, b, c, x, t, n)) {
            network.getNodes().add(node);
        }
        network.getLinks().add(new Link(a, b));
        network.getLinks().add(new Link(a, x));
        network.getLinks().add(new Link(c, x));
        network.getLinks().add(new Link(t, t, 1));
        Link noisy = new Link(a, n);
        noisy.setNoisyOrder(NoisyOrder.DESCENDING);
        noisy.setDescription("cause");
        noisy.getCustomProperties().add(new CustomProperty("weight", "heavy"));
        network.getLinks().add(noisy);

        // X and N are left out here: X gets a CLGaussian built by hand, and N's tables go under
        // per-node keys.
        for (Node node : Arrays.asList(a, b, c, t)) {
            node.setDistribution(filled(node.newDistribution()));
        }
        // Order 1 holds a table separate from T's default order-0 one.
        t.getDistributions().set(1, filled(t.newDistribution(1)));
        // B also gets an EXPERIENCE table under the default key; its index 1 holds 2 / 8 = 0.25,
        // which is checked after loading.
        b.getDistributions().set(NodeDistributionKey.getDefault(), NodeDistributionKind.EXPERIENCE, filled(b.newDistribution(NodeDistributionKind.EXPERIENCE)));
        for (Node related : Arrays.asList(a, n)) {
            // One key for the parent A and one for N itself; after loading, N's table for A must
            // read 4 / 8 = 0.5 at index 3.
            NodeDistributionKey key = new NodeDistributionKey(related);
            n.getDistributions().set(key, filled(n.newDistribution(key)));
        }
        // X has a discrete parent A with two states and a continuous parent C, so the CLGaussian
        // has two rows, two heads and one tail weight per head. For row 1 and head 1 the mean is 1
        // + 1 / 10 = 1.1 and the off-diagonal covariance is 0.5 + 1 = 1.5. For row 0 and head 1
        // the weight is 0.25 + 0 - 1 = -0.75. These are the numbers the load test expects.
        CLGaussian gaussian = (CLGaussian) x.newDistribution();
        for (int row = 0; row < 2; row++) {
            gaussian.getTable().set(row, 0.5);
            for (int h = 0; h < 2; h++) {
                gaussian.setMean(row, h, row + h / 10.0);
                // Only the diagonal and the (0, 1) entry are set; the load test reads (1, 0) of
                // row 1 and expects the (0, 1) value, 1.5.
                gaussian.setCovariance(row, h, h, 2 + row + h);
                gaussian.setWeight(row, h, 0, 0.25 + row - h);
            }
            gaussian.setCovariance(row, 0, 1, 0.5 + row);
        }
        x.setDistribution(gaussian);
        return network;
    }

    /**
     * Gives each value of the table, or of a CLGaussian's table, its own number.
     */
    private static Distribution filled(Distribution distribution) {
        for (int i = 0; i < distribution.getTable().size(); i++) {
            // Value i becomes (i + 1) / 8, so a four-value table holds 0.125, 0.25, 0.375 and 0.5;
            // because each position has its own number, a value that loads into the wrong position
            // shows up as a wrong number.
            distribution.getTable().set(i, (i + 1) / 8.0);
        }
        return distribution;
    }

    @Test
    public void savedStringLoadsIntoANewNetwork() throws Exception {
        Network network = sample();
        // Order 1 with no related node names the key of T's order-1 distribution.
        NodeDistributionKey order1 = new NodeDistributionKey(1, null);
        // Stored with ExpressionDistribution.NONE; the test reads the text back under the same key
        // after loading.
        network.getNodes().get("T").getDistributions().getExpressions().set(order1, NodeDistributionKind.PROBABILITY, ExpressionDistribution.NONE, new TableExpression("T = 1"));
        String text = network.saveToString();
        Network loaded = new Network();
        // A node absent from the saved text; that it is gone after loading shows loadFromString
        // replaces the network's contents rather than adding to them.
        loaded.getNodes().add(new Node("Old", 2));
        loaded.loadFromString(text);
        // what is read back is written again word for word
        assertEquals(text, loaded.saveToString());
        assertNull(loaded.getNodes().get("Old"));

        // and every part was written
        assertEquals("net", loaded.getName());
        assertEquals("two\nlines", loaded.getDescription());
        assertEquals("me", loaded.getCustomProperties().get("author").getValue());
        assertEquals("red", loaded.getNodeGroups().get("G").getCustomProperties().get("colour").getValue());
        assertEquals("group", loaded.getNodeGroups().get("G").getDescription());
        Node a = loaded.getNodes().get("A");
        // Bounds(10, 20, 30, 40) is read back with 30 as the width.
        assertEquals(Arrays.asList("parent", 30.0, "G", "v", CausalObservability.UNOBSERVED),
                Arrays.asList(a.getDescription(), a.getBounds().getWidth(), a.getGroups().get(0), a.getCustomProperties().get("k").getValue(), a.getCausalObservability()));
        Variable alpha = a.getVariables().get(0);
        assertEquals(Arrays.asList("variable", "alpha", StateValueType.DOUBLE_INTERVAL, "below", 3.0),
                Arrays.asList(alpha.getDescription(), alpha.getExpressionAlias(), alpha.getStateValueType(), alpha.getStates().get(0).getDescription(),
                        ((Interval<?>) alpha.getStates().get(1).getValue()).getMaximum()));
        Variable b = loaded.getVariables().get("B");
        assertEquals(Arrays.asList(true, 3), Arrays.asList(b.getStates().get(0).getValue(), b.getStates().get(1).getValue()));
        assertEquals(0.25, b.getNode().getDistributions().get(NodeDistributionKey.getDefault(), NodeDistributionKind.EXPERIENCE).getTable().get(1), 0);
        assertEquals(VariableValueType.CONTINUOUS, loaded.getVariables().get("C").getValueType());
        Node t = loaded.getNodes().get("T");
        assertEquals(TemporalType.TEMPORAL, t.getTemporalType());
        // T's only incoming link is its self link.
        assertEquals(1, t.getLinksIn().get(0).getTemporalOrder());
        assertEquals("T = 1", t.getDistributions().getExpressions().get(order1).getText());
        // T's default order-0 table, whose index 1 was filled with 0.25.
        assertEquals(0.25, t.getDistribution().getTable().get(1), 0);
        Node n = loaded.getNodes().get("N");
        Link noisy = n.getLinksIn().get(0);
        assertEquals(Arrays.asList(NoisyType.NOISY_OR_MAX, NoisyOrder.DESCENDING, "cause", "heavy"),
                Arrays.asList(n.getDistributionOptions().getNoisyType(), noisy.getNoisyOrder(), noisy.getDescription(), noisy.getCustomProperties().get("weight").getValue()));
        // The key is built from the loaded A, not from the node in sample().
        assertEquals(0.5, n.getDistributions().get(new NodeDistributionKey(a)).getTable().get(3), 0);
        Node x = loaded.getNodes().get("X");
        assertTrue(x.getDistributionOptions().getHasZeroIntercepts());
        CLGaussian gaussian = (CLGaussian) x.getDistribution();
        assertEquals(Arrays.asList(0.5, 1.1, 1.5, -0.75), Arrays.asList(gaussian.getTable().get(1), gaussian.getMean(1, 1), gaussian.getCovariance(1, 1, 0),
                gaussian.getWeight(0, 1, 0)));
    }

    @Test
    public void functionIsSavedAndLoaded() throws Exception {
        Network network = new Network();
        Node f = new Node("F", VariableValueType.FUNCTION);
        network.getNodes().add(f);
        // The text holds a quote, angle brackets and an ampersand, which the writer must escape
        // for the text to load back unchanged.
        f.getVariables().get(0).setFunction(new FunctionVariableExpression("return \"<a & b>\";", ExpressionReturnType.STRING));
        // A function with no return type is saved without the attribute, and loads back without it.
        Node g = new Node("G", VariableValueType.FUNCTION);
        network.getNodes().add(g);
        g.getVariables().get(0).setFunction(new FunctionVariableExpression("return 1;", null));
        Network loaded = new Network();
        loaded.loadFromString(network.saveToString());
        QueryExpression function = loaded.getVariables().get("F").getFunction();
        assertEquals(Arrays.asList("return \"<a & b>\";", ExpressionReturnType.STRING), Arrays.asList(function.getText(), function.getReturnType()));
        assertNull(loaded.getVariables().get("G").getFunction().getReturnType());
        // The loaded functions must pass validation without an exception.
        loaded.validate(new ValidationOptions());
    }

    @Test
    public void savedFileLoads() throws Exception {
        Network network = sample();
        String path = new File(folder.getRoot(), "sample.xml").getPath();
        // The file goes into the test's temporary folder; loading it must give the same text as
        // saving to a string.
        network.save(path);
        Network loaded = new Network();
        loaded.load(path);
        assertEquals(network.saveToString(), loaded.saveToString());
    }

    @Test
    public void damagedTextDoesNotLoad() throws Exception {
        String text = sample().saveToString();
        Network network = new Network();
        // Cutting the text in half leaves elements unclosed.
        assertThrows(XMLStreamException.class, () -> network.loadFromString(text.substring(0, text.length() / 2)));
        // Every link into X now names a node that is never declared.
        assertThrows(XMLStreamException.class, () -> network.loadFromString(text.replace("to=\"X\"", "to=\"Missing\"")));
        // Renaming B's node leaves two nodes named A.
        assertThrows(XMLStreamException.class, () -> network.loadFromString(text.replace("<Node name=\"B\"", "<Node name=\"A\"")));
    }

    @Test
    public void copyIsEqualAndIndependent() throws Exception {
        Network network = sample();
        String text = network.saveToString();
        Network copy = network.copy();
        assertEquals(text, copy.saveToString());
        ((CLGaussian) copy.getNodes().get("X").getDistribution()).setWeight(0, 0, 0, 9);
        copy.getNodes().get("A").getCustomProperties().get("k").setValue("changed");
        copy.getNodes().get("B").getVariables().get(0).getStates().get(0).setDescription("changed");
        copy.getNodeGroups().get("G").setName("H");
        assertEquals(text, network.saveToString());
    }

    /**
     * A hand-written CLGaussian over discrete A and B, heads X1 and X2 and tails C1 and C2, each
     * list in the reverse of the sorted order; its numbers count up from 1, and there are
     * weightCount weights.
     */
    private static String handWritten(int weightCount) {
        StringBuilder text = new StringBuilder("<Network>");
        for (String name : Arrays.asList("A", "B")) {
            // Two discrete nodes with states s0 and s1 each, so X's table has 2 × 2 = 4 rows.
            text.append(String.format("<Node name=\"%s\"><Variable name=\"%s\"><State name=\"s0\"/><State name=\"s1\"/></Variable></Node>", name, name));
        }
        for (String name : Arrays.asList("C1", "C2")) {
            text.append(String.format("<Node name=\"%s\"><Variable name=\"%s\" valueType=\"continuous\"/></Node>", name, name));
        }
        text.append("<Node name=\"X\"><Variable name=\"X1\" valueType=\"continuous\"/><Variable name=\"X2\" valueType=\"continuous\"/></Node>");
        for (String name : Arrays.asList("A", "B", "C1", "C2")) {
            text.append(String.format("<Link from=\"%s\" to=\"X\"/>", name));
        }
        // The counts follow from 4 rows and 2 heads: 4 table values, 4 × 2 = 8 means, 4 × 2 × 2 =
        // 16 covariances and 4 rows × 2 heads × 2 tails = 16 weights, which is why 16 loads and 15
        // does not.
        text.append("<Distribution node=\"X\"><Table><Context variable=\"B\"/><Context variable=\"A\"/></Table>")
                .append("<Values>").append(count(4)).append("</Values>")
                .append("<Head><Context variable=\"X2\"/><Context variable=\"X1\"/></Head>")
                .append("<Tail><Context variable=\"C2\"/><Context variable=\"C1\"/></Tail>")
                .append("<Means>").append(count(8)).append("</Means>")
                .append("<Covariances>").append(count(16)).append("</Covariances><Weights>").append(count(weightCount)).append("</Weights>")
                .append("</Distribution></Network>");
        return text.toString();
    }

    private static String count(int n) {
        // Builds the numbers 1 to n, each preceded by a space; an n below 1 appends nothing.
        StringBuilder numbers = new StringBuilder();
        for (int i = 1; i <= n; i++) {
            numbers.append(' ').append(i);
        }
        return numbers.toString();
    }

    @Test
    public void valuesInTheFileOrderLoadAndAWrongWeightCountFails() throws Exception {
        Network network = new Network();
        network.loadFromString(handWritten(16));
        CLGaussian gaussian = (CLGaussian) network.getNodes().get("X").getDistribution();
        // A=s1, B=s0 is the second row in the file (B slowest) and the third sorted (A slowest);
        // X1 and C2 come second and first in the file, first and second sorted
        assertEquals(2, gaussian.getTable().get(2), 0);
        // Row 1's means in the file are 3 for X2 and 4 for X1, so sorted head 0, X1, reads 4.
        assertEquals(4, gaussian.getMean(2, 0), 0);
        // Row 1's covariances are 5 to 8 over X2 and X1 in file order, so X1 with X1 is the last,
        // 8.
        assertEquals(8, gaussian.getCovariance(2, 0, 0), 0);
        // Row 1's weights are 5 to 8, with heads X2 then X1 and, within each head, tails C2 then
        // C1. X1 with C2 is therefore 7, and C2 is sorted tail 1.
        assertEquals(7, gaussian.getWeight(2, 0, 1), 0);

        // Fifteen weights fall one short of the 16 that 4 rows × 2 heads × 2 tails need.
        assertEquals("Invalid number of weight values for node 'X'",
                assertThrows(XMLStreamException.class, () -> new Network().loadFromString(handWritten(15))).getMessage());
    }
}
