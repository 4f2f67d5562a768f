/*
 * Derives per-variable families and summary statistics for parameter learning from a network's
 * distributions, and indexes supplied distribution specifications by node and order. buildFamilies
 * walks each node's distributions and keeps those that shouldInitialize accepts. For each, it
 * gives collectVariables the learned distribution, its provider copy and its accumulator, which
 * split the variables into unobserved tails and hard-observed heads. Each tail becomes one
 * NodeSpec whose heads are split into continuous and discrete lists, and createStatistics turns
 * these into TableSpec arrays with counts and weights. An instance is built once from a
 * specification list and then answers getSpecification lookups.
 */
package com.selreto.learning.parameters;

import com.selreto.CLGaussian;
import com.selreto.Distribution;
import com.selreto.HeadTail;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.NodeDistributionKey;
import com.selreto.TemporalType;
import com.selreto.Variable;
import com.selreto.VariableContext;
import com.selreto.VariableContextCollection;
import com.selreto.VariableValueType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

class DistributionSpecifications {

    /**
     * Specs are returned in the order their tail variable is first met. added records which heads
     * each tail already holds, so a pair reached from several distributions is stored once, and
     * cache supplies the spec to extend.
     */
    public static NodeSpec[] buildFamilies(Network network, DistributionWorkspace workspace, DistributionSpecifications specs, GlobalStatistics helper, ParameterLearningOptions options) {

        final List<NodeSpec> results = new ArrayList<NodeSpec>();
        final Map<Variable,NodeSpec> cache = new HashMap<Variable,NodeSpec>();
        final Map<Variable,HashSet<Variable>> added = new HashMap<Variable,HashSet<Variable>>();

        for (int nodeIndex = 0; nodeIndex < network.getNodes().size(); nodeIndex++){
            Node node = network.getNodes().get(nodeIndex);
            for(Map.Entry<NodeDistributionKey, Distribution> entry : node.getDistributions().entrySet()){
                NodeDistributionKey key = entry.getKey();
                // Only keys without a related node are handled; any other key stops the build with
                // IllegalStateException.
                if(key.getRelatedNode() != null){
                    throw new IllegalStateException();
                }

                int order = key.getOrder();

                if(ParameterLearning.shouldInitialize(specs, node, order, options.getInitialization()) == false ){
                    continue;
                }

                // Maps the distribution order to the slot used by the workspace arrays and the
                // accumulator, so all three refer to the same distribution.
                int orderIndex = workspace.orderIndexMaps.get(nodeIndex).get(order);
                Distribution distribution = workspace.learnedDistributions[nodeIndex][orderIndex];
                Distribution distributionCopy = workspace.provider.getDistribution(node, order);

                ParameterAccumulator accumulator = helper.getAccumulator(nodeIndex, orderIndex);

                List<Variable> tails = new ArrayList<Variable>();
                List<Variable> heads = new ArrayList<Variable>();
                collectVariables(distribution, distributionCopy, accumulator, tails, heads);

                // Every tail is paired with every head; for example, 2 tails and 3 heads give 6
                // pairs and at most 2 new specs.
                for(Variable parent : tails )
                {
                    for(Variable child : heads )
                    {
                        if(added.containsKey(parent) == false ){
                            added.put(parent, new HashSet<Variable>());

                            NodeSpec spec = new NodeSpec();
                            spec.variable = parent;
                            cache.put(parent, spec);
                            results.add(spec);
                        }

                        if(added.get(parent).contains(child) == false ){
                            added.get(parent).add(child);

                            // Continuous heads go to the spec's parents list and discrete ones to
                            // children. createStatistics later rejects a discrete entry in
                            // parents.
                            if(child.getValueType() == VariableValueType.CONTINUOUS  ){
                                cache.get(parent).parents.add(child);
                            }else{
                                cache.get(parent).children.add(child);
                            }
                        }


                    }
                }
            }

        }

        return results.toArray(new NodeSpec[results.size()]);
    }

    /**
     * Scans the table's variables by position, so index must line up with the accumulator's
     * hard-observation flags. For CLGaussian distributions, the continuous heads are also scanned
     * by position against the head-observation flags.
     */
    private static void collectVariables(Distribution distribution, Distribution distributionCopy, ParameterAccumulator accumulator, List<Variable> tails, List<Variable> heads ){

        VariableContextCollection sorted = distribution.getTable().getSortedVariables();

        for(int index = 0; index < sorted.size(); index++ ){
            VariableContext context = sorted.get(index);

            // The head or tail role is read from the matching context in the copy, found with
            // indexOf(context, false), by variable and time.
            HeadTail headTail = distributionCopy.getSortedVariables().get(distributionCopy.getSortedVariables().indexOf(context, false)).getHeadTail();

            // A variable is added as a tail only when it is not hard observed, and as a head only
            // when it is; other combinations are dropped.
            if(accumulator.isHardObserved(index) == false ){
                if( headTail == HeadTail.TAIL ){
                    tails.add(context.getVariable());
                }
            }else{
                if( headTail == HeadTail.HEAD ){
                    heads.add(context.getVariable());
                }
            }

        }

        CLGaussian cl = distribution instanceof CLGaussian ? (CLGaussian)distribution : null;

        if(cl != null){
            for(int index = 0; index < cl.getSortedContinuousHead().size(); index++ ){
                VariableContext context = cl.getSortedContinuousHead().get(index);

                HeadTail headTail = distributionCopy.getSortedVariables().get(distributionCopy.getSortedVariables().indexOf(context, false)).getHeadTail();

                if(accumulator.isHeadObserved(index) == false ){
                    if( context.getHeadTail() == HeadTail.TAIL ){

                        tails.add(context.getVariable());
                    }
                }else{

                    if( headTail == HeadTail.HEAD ){
                        heads.add(context.getVariable());
                    }
                }
            }
        }
    }

    /**
     * Element i is the state count of the variable held by parents[i].
     */
    public static int[] getStateCounts(NodeSpec[] parents) {
        int[] results = new int[parents.length];
        for(int i = 0; i < parents.length; i++){
            results[i] =  parents[i].variable.getStates().size();
        }
        return results;
    }

    /**
     * Builds one TableSpec per NodeSpec from array copies of its lists. Counts and weights are
     * sized to the continuous parents list only.
     */
    public static TableSpec[] createStatistics(NodeSpec[] parents, DistributionWorkspace workspace, GlobalStatistics helper, boolean initialize) {

        TableSpec[] results = new TableSpec[parents.length];

        for(int parentIndex = 0; parentIndex < results.length; parentIndex++){
            NodeSpec parent = parents[parentIndex];

            TableSpec result = new TableSpec();
            results[parentIndex] = result;

            result.variable = parent.variable;
            result.parents = parent.parents.toArray(new Variable[parent.parents.size()]);
            result.children = parent.children.toArray(new Variable[parent.children.size()]);

            result.counts = new double[parent.parents.size()];
            result.weights = new double[parent.parents.size()];

            for(int index = 0; index < parent.parents.size(); index++) {

                // Without initialization, each continuous variable starts with a count of 0 and a
                // weight of 1.
                if(initialize == false ) {
                    result.counts[index] = 0;
                    result.weights[index] = 1;
                }else{

                    Variable other = parent.parents.get(index);

                    if(other.getValueType() == VariableValueType.DISCRETE ){
                        throw new IllegalStateException();
                    }

                    Node n = other.getNode();
                    int nodeIndex = n.getIndex();

                    // Statistics come from the variable's own node's order-0 distribution. That
                    // distribution is cast to CLGaussian, so the node must have one.
                    int orderIndex = workspace.orderIndexMaps.get(nodeIndex).get(0);
                    Distribution distribution = workspace.learnedDistributions[nodeIndex][orderIndex];
                    ParameterAccumulator accumulator = helper.getAccumulator(nodeIndex, orderIndex);

                    // Temporal nodes are looked up at time 0, and other nodes with no time.
                    Integer time = null;
                    if(other.getNode().getTemporalType() == TemporalType.TEMPORAL){
                        time = 0;
                    }

                    int continuousIndex = ((CLGaussian)distribution).getSortedContinuousHead().indexOf(other, time);

                    double mean = accumulator.getHeadMean(continuousIndex);
                    result.counts[index] = mean;

                    // The weight is the standard deviation, so a variance of 4 gives 2. A zero
                    // variance throws, so a weight is never zero.
                    double variance = accumulator.getVariance(continuousIndex);
                    if(variance == 0.0){
                        throw new IllegalStateException(String.format("Variable [%s] has zero global variance.", other.getName()) );
                    }

                    result.weights[index] = Math.sqrt(variance);
                }

            }
        }

        return results;
    }



    private Map<Node, Map<Integer,DistributionSpecification>> specificationsByNode = new HashMap<Node, Map<Integer,DistributionSpecification>>();

    /**
     * Groups specifications first by node and then by order; a second entry for the same node and
     * order throws IllegalArgumentException.
     */
    public DistributionSpecifications(List<DistributionSpecification> distributions) {

        if(distributions == null){
            throw new NullPointerException("distributions");
        }


        for(DistributionSpecification specification : distributions) {

            Map<Integer,DistributionSpecification> dictionary = specificationsByNode.get(specification.getNode());
            if(dictionary == null){

                dictionary = new HashMap<Integer, DistributionSpecification>();
                specificationsByNode.put(specification.getNode(), dictionary);
            }

            if(dictionary.containsKey(specification.getOrder())){
                throw new IllegalArgumentException(String.format("Duplicate distribution specified for node [%s] at order [%d]", specification.getNode().getName(), specification.getOrder() ) );
            }

            dictionary.put(specification.getOrder(), specification );
        }
    }

    /**
     * Returns null when the node has no entry or has no specification at the requested order.
     */
    public DistributionSpecification getSpecification(Node node, int order){
        Map<Integer,DistributionSpecification> dictionary = specificationsByNode.get(node);
        if(dictionary == null){
            return null;
        }

        DistributionSpecification result = dictionary.get(order);
        if(result != null){
            return result;
        }

        return null;
    }
}
