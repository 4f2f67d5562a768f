/*
 * Rewrites a noisy node in place into ordinary nodes, and answers queries whose distributions have
 * tail variables. expandNoisyNode splits the node by parent and chains the resulting nodes
 * pairwise through new combining nodes, each applying the noisy type. It also adds a leak node
 * carrying the noisy node's own distribution. Finally it turns the noisy node into an ordinary
 * node fed by the last combined node and the leak. queryNoisyDistributions runs each enabled query
 * with tail variables as a head-only query on a lazily created engine, then marginalizes the
 * result into the caller's distribution.
 */
package com.selreto.causal;

import com.selreto.CLGaussian;
import com.selreto.Distribution;
import com.selreto.HeadTail;
import com.selreto.Link;
import com.selreto.Node;
import com.selreto.NodeDistributionKey;
import com.selreto.NoisyType;
import com.selreto.Table;
import com.selreto.TemporalType;
import com.selreto.VariableContext;
import com.selreto.VariableValueType;
import com.selreto.inference.InconsistentEvidenceException;
import com.selreto.inference.Inference;
import com.selreto.inference.InferenceFactory;
import com.selreto.inference.QueryBookkeeper;
import com.selreto.inference.QueryDistribution;
import com.selreto.inference.QueryOptions;
import com.selreto.inference.QueryOutput;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class NoisyNodeExpander {
    /**
     * The node must be contemporal and have a noisy type other than NONE. Its network is changed
     * in place, and the returned expansion records the split nodes by name and the combining
     * nodes.
     */
    public static NoisyNodeExpansion expandNoisyNode(Node noisyNode)
    {
        if (noisyNode == null)
        {
            throw new NullPointerException("node");
        }

        var noisyType = noisyNode.getDistributionOptions().getNoisyType();
        if (noisyType == NoisyType.NONE)
        {
            throw new IllegalArgumentException(String.format("Node has [%s] equal to [%s]", NoisyType.class,NoisyType.NONE));
        }

        var network = noisyNode.getNetwork();

        if (noisyNode.getTemporalType() != TemporalType.CONTEMPORAL) {
            throw new UnsupportedOperationException("Only supported for non temporal noisy nodes.");
        }


        var nameGenerator = new NameGenerator();

        var re = new NoisyNodeExpansion();


        var leaks = new ArrayList<Node>();


        // Split the noisy node by parent into separate nodes


        var namedNodes = CausalUtils.splitNodeByParent(noisyNode, network, leaks, nameGenerator);

        // The named nodes from splitNodeByParent, which also filled leaks with the nodes to
        // combine, are recorded in the expansion by name.
        for (var kvp : namedNodes.entrySet())
        {
            re.addNamedNode(kvp.getKey(), kvp.getValue());
        }

        // we now have the parent structure



        var linkQueue = new LinkedList<Node>();

        for (var node : leaks)
        {
            linkQueue.addLast(node);
        }

        // Combine the nodes pairwise until a single node remains
        while (linkQueue.size() > 1)
        {
            // Each pass takes the two front nodes and appends their combiner to the back, so the
            // queue shrinks by one per pass. For example, [a, b, c] becomes [c, n1], then [n2],
            // giving k-1 combiners for k nodes. An empty or one-node queue makes none.
            Node p1 = linkQueue.removeFirst();
            Node p2 = linkQueue.removeFirst();

            // Copying the noisy node gives the combiner the same variables and states; setting its
            // type to NONE makes it an ordinary node.
            Node newNode = noisyNode.copy();

            newNode.getDistributionOptions().setNoisyType(NoisyType.NONE);

            newNode.setName(nameGenerator.next());

            for (int i = 0; i < newNode.getVariables().size(); i++)
            {
                // Each variable name gets a generated suffix and loses its expression alias, so
                // the combiner's variables are renamed apart from the noisy node's.
                newNode.getVariables().get(i).setName(newNode.getVariables().get(i).getName() + "_" + nameGenerator.next());
                newNode.getVariables().get(i).setExpressionAlias(null);
            }

            network.getNodes().add(newNode);
            // Combiners are recorded through addNode in the order they are made.
            re.addNode(newNode);

            var link1 = new Link(p1,newNode);
            var link2 = new Link(p2,newNode);
            network.getLinks().add(link1);
            network.getLinks().add(link2);

            var distribution = newNode.newDistribution();

            // The new distribution gets the original noisy type, so each combiner joins its two
            // parents the way the noisy node does.
            CausalUtils.applyNoisyType(distribution, noisyNode.getDistributionOptions().getNoisyType());
            newNode.setDistribution(distribution);


            linkQueue.addLast(newNode);
        }

        // The leak node is a renamed, ordinary copy of the noisy node; no links into it are made
        // here.
        var leakNode = noisyNode.copy();
        leakNode.getDistributionOptions().setNoisyType(NoisyType.NONE);
        leakNode.setName(noisyNode.getName() + "_Leak_" + nameGenerator.next());

        for (var i = 0; i < leakNode.getVariables().size(); i++)
        {
            leakNode.getVariables().get(i).setName(leakNode.getVariables().get(i).getName() + "_" + nameGenerator.next());
            leakNode.getVariables().get(i).setExpressionAlias(null);
        }

        network.getNodes().add(leakNode);

        // Only the distribution stored under this key is copied; when none exists, the leak keeps
        // whatever distribution its copy has.
        var table = noisyNode.getDistributions().get(new NodeDistributionKey(0, noisyNode));
        if (table != null) {

            var newDiscrete = leakNode.newDistribution();

            table.getTable().copyTo(newDiscrete.getTable());

            // A conditional linear Gaussian is handled only in its simplest shape on both sides:
            // one table entry, one continuous head variable and no continuous tail. Any other
            // shape throws UnsupportedOperationException. The single table value, mean and
            // variance are then carried over.
            var newCLG = (newDiscrete instanceof CLGaussian) ? (CLGaussian) newDiscrete : null;
            if (newCLG != null) {
                if (newCLG.getTable().size() != 1) {
                    throw new UnsupportedOperationException();
                }
                if (newCLG.getSortedContinuousHead().size() != 1) {
                    throw new UnsupportedOperationException();
                }
                if (newCLG.getSortedContinuousTail().size() != 0) {
                    throw new UnsupportedOperationException();
                }

                var oldCLG = (CLGaussian) table;

                if (oldCLG.getTable().size() != 1) {
                    throw new UnsupportedOperationException();
                }

                if (oldCLG.getSortedContinuousHead().size() != 1) {
                    throw new UnsupportedOperationException();
                }
                if (oldCLG.getSortedContinuousTail().size() != 0) {
                    throw new UnsupportedOperationException();
                }

                newCLG.getTable().set(0, oldCLG.getTable().get(0));
                newCLG.setMean(0, 0, oldCLG.getMean(0, 0));
                newCLG.setVariance(0, 0, oldCLG.getVariance(0, 0));

            }

            leakNode.setDistribution(newDiscrete);

        }


        // remove existing links
        for (int i = noisyNode.getLinksIn().size()-1; i >= 0; i--)
        {
            // Walks the incoming links from last to first, so the indices still to visit stay
            // valid if each removal also drops the link from this list.
            var link = noisyNode.getLinksIn().get(i);
            network.getLinks().remove(link);
        }


        // now join to this one

        var otherType = noisyNode.getDistributionOptions().getNoisyType();
        // The type was read into otherType before this line clears it, because the new
        // distribution below still needs it.
        noisyNode.getDistributionOptions().setNoisyType(NoisyType.NONE);

        // The one node left in the queue, a combiner or a single split node, becomes a parent of
        // the noisy node; with nothing to combine, no such link is added.
        if (linkQueue.size() > 0)
        {
            var p = linkQueue.removeFirst();
            var link = new Link(p,noisyNode);
            network.getLinks().add(link);


        }

        if (leakNode != null)
        {
            // leakNode was already used above and so cannot be null here; it always becomes a
            // parent of the noisy node.
            var link = new Link(leakNode,noisyNode);
            network.getLinks().add(link);
        }

        // The new distribution is created after the links change, then set up with the saved noisy
        // type.
        var distribution = noisyNode.newDistribution();

        CausalUtils.applyNoisyType(distribution, otherType);

        noisyNode.setDistribution(distribution);

        return re;

    }



    private InferenceFactory inferenceFactory;
    /**
     * Created on the first call that finds an enabled query with a tail variable, then reused on
     * every later call.
     */
    private Inference engine;

        public NoisyNodeExpander(InferenceFactory inferenceFactory)
        {
                this.inferenceFactory = inferenceFactory;
        }


        /**
         * Returns false without querying when no enabled query has tail variables, whether this is
         * found before the engine exists or in the scan below; otherwise it runs the engine and
         * returns true.
         */
        public boolean queryNoisyDistributions(Inference externalInference, QueryOptions options, QueryOutput output)
            throws InconsistentEvidenceException {


            if (engine == null)
            {

                // allocate engine only if an enabled query has tail variables
                var foundNoisy = false;
                // foundNoisy is reset for each enabled query, and the scan stops at the first
                // query with a tail variable.
                for (var qd : externalInference.getQueryDistributions())
                {
                    if (qd.getIsEnabled())
                    {
                        var queryDistribution = qd;

                        var distribution = queryDistribution.getDistribution();
                        foundNoisy = false;
                        for (var variableContext : distribution.getSortedVariables())
                        {
                            if (variableContext.getHeadTail() == HeadTail.TAIL)
                            {
                                foundNoisy = true;
                                break;
                            }
                        }

                        if (foundNoisy)
                        {
                            break;
                        }
                    }
                }

                if (!foundNoisy)
                {
                    return false;
                }


                // The engine is built on the network of the first external inference that needs
                // it.
                engine = this.inferenceFactory.createInferenceEngine(externalInference.getNetwork());


            }


            // Cleared on each call so query distributions from the previous call do not linger.
            engine.getQueryDistributions().clear();


            List<QueryBookkeeper> queries = null;


            for (var qd : externalInference.getQueryDistributions())
            {
                // Disabled query distributions are skipped entirely and never given to the engine.
                if (qd.getIsEnabled())
                {
                    var queryDistribution = qd;

                        var context = queryDistribution;
                        var containsContinuous = false;
                        var containsContinuousTail = false;
                        List<VariableContext> contextsToReturn = new ArrayList<>();
                        for (var variableContext : context.getDistribution().getSortedVariables())
                        {
                            var isContinuous = variableContext.getVariable().getValueType() == VariableValueType.CONTINUOUS;

                            if (isContinuous)
                            {
                                containsContinuous = true;
                            }

                            // Tail variables are gathered for marginalizing;
                            // containsContinuousTail becomes true only when a tail variable is
                            // continuous.
                            if (variableContext.getHeadTail() == HeadTail.TAIL)
                            {
                                contextsToReturn.add(variableContext);

                        if (isContinuous)
                        {
                            containsContinuousTail = true;
                        }
                    }
                }

                // queries with tail variables are run as head-only queries and marginalized afterwards
                QueryBookkeeper finalizer;
                if (contextsToReturn.size() > 0)
                {

                    { Distribution head;
                        Distribution temp;


                        // The head query spans all the distribution's variables as head variables:
                        // a CLGaussian if any is continuous, otherwise a Table. The tail holder
                        // spans only the tail variables and is chosen the same way. For example,
                        // discrete A with continuous tail B gives a CLGaussian over A and B and a
                        // CLGaussian over B.
                        if (containsContinuous)
                        {
                            head = new CLGaussian(context.getDistribution().getSortedVariables(), HeadTail.HEAD);
                        } else
                            {
                                head = new Table(context.getDistribution().getSortedVariables(), HeadTail.HEAD);
                            }

                        if (containsContinuousTail)
                        {
                            temp = new CLGaussian(contextsToReturn, HeadTail.HEAD);
                        } else
                            {
                                temp = new Table(contextsToReturn, HeadTail.HEAD);
                            }

                        finalizer = new QueryBookkeeper();

                        // The enabled flag, likelihood settings and comparison are copied, so the
                        // head query asks for the same outputs as the original.
                        finalizer.headQuery = new QueryDistribution(head);
                        finalizer.headQuery.setIsEnabled(queryDistribution.getIsEnabled());
                        finalizer.headQuery.setLogLikelihood(queryDistribution.getLogLikelihood());
                        finalizer.headQuery.setQueryLogLikelihood(queryDistribution.getQueryLogLikelihood());
                        finalizer.headQuery.setComparison(queryDistribution.getComparison());
                        finalizer.original = queryDistribution;
                        finalizer.tail = temp;


                    }

                } else
                    {
                        finalizer = null;
                    }


                if (finalizer != null)
                {
                    if (queries == null)
                    {
                        queries = new ArrayList<QueryBookkeeper>();
                    }


                    queries.add(finalizer);
                    engine.getQueryDistributions().add(finalizer.headQuery);
                }
                else
                {
                    // A query without tail variables goes to the engine as it is, so the engine
                    // writes its result straight into it.
                    engine.getQueryDistributions().add(qd);
                }
            }

            }

            // When no query has tails, false is returned and the engine is never queried, even
            // though its list was already filled.
            if (queries == null) {
                return false;
            }

            // set evidence
            engine.getEvidence().copy(externalInference.getEvidence());

            // The engine now holds a copy of the caller's evidence and runs with the caller's
            // options.
            engine.query(options, output);


            for (var query : queries)
            {
                // Each head result is marginalized with its tail distribution and copied into the
                // original query distribution.
                CausalUtils.marginalizeAndCopy(query.headQuery, query.tail, query.original);
            }


            return true;
        }
}
