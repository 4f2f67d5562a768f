import com.selreto.Link;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.Table;
import com.selreto.VariableContext;

/**
 * A short tour of the library's public API.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        // Build a network: Rain -> WetGrass, with a table on each node.
        Network network = new Network("Garden");
        Node rain = new Node("Rain", new String[] {"No", "Yes"});
        Node wet = new Node("WetGrass", new String[] {"Dry", "Wet"});
        network.getNodes().add(rain);
        network.getNodes().add(wet);
        network.getLinks().add(new Link(rain, wet));

        Table prior = (Table) rain.newDistribution();
        prior.copyFrom(new double[] {0.8, 0.2});
        rain.setDistribution(prior);

        Table cpt = (Table) wet.newDistribution();
        cpt.copyFrom(new double[] {0.9, 0.1, 0.2, 0.8});
        wet.setDistribution(cpt);

        for (Node node : network.getNodes()) {
            Table table = node.getDistribution().getTable();
            StringBuilder line = new StringBuilder(node.getName()).append(" over");
            for (VariableContext context : table.getSortedVariables()) {
                line.append(' ').append(context);
            }
            for (int i = 0; i < table.size(); i++) {
                line.append(i == 0 ? ": " : ", ").append(table.get(i));
            }
            System.out.println(line);
        }
    }
}
