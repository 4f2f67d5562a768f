/*
 * Learns the links between a list of nodes from evidence in two phases. In the first, a structure
 * search fills an EdgeRegistry, and collectCandidateLinks turns the pairs the registry can still
 * connect into undirected same-time NodeLinks, which orientLinks then directs. In the second,
 * which runs only when the maximum temporal order is above zero, the search runs again for lags 1
 * to that order, and the lagged links it yields are created already directed from the earlier
 * slice to the later one. Every proposed direction passes through addDirectedLinks, which accepts
 * it only if the network's links plus all directions accepted so far still form a DAG. Finally
 * each directed NodeLink becomes a network Link paired with a parameter built by
 * LinkParameterFactory.
 */
package com.selreto.learning.structure;

import com.selreto.Dag;
import com.selreto.Link;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.TemporalType;
import com.selreto.Variable;
import com.selreto.VariableValueType;
import com.selreto.data.EvidenceReaderCommand;
import com.selreto.data.EvidenceReaderCommandFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * Structural learning using the PC algorithm.
 */
public final class PCStructuralLearning implements StructuralLearning {

    /**
     * Checks that the list exists and is non-empty, then builds an IndependenceTester from the
     * first node's network and passes it to runLearning as the search. runLearning repeats the
     * full validation, so a list whose nodes span several networks is rejected there.
     */
    @Override
    public final StructuralLearningOutput learn(EvidenceReaderCommand evidenceReaderCommand, List<Node> nodes, StructuralLearningOptions options) {
        
        if (nodes == null) {
            throw new NullPointerException("nodes");
        }
        
        if (nodes.size() == 0) {
            throw new NullPointerException("Zero nodes were detected");
        }
                
        return runLearning(evidenceReaderCommand, nodes, new IndependenceTester(nodes.get(0).getNetwork()), options);
        
    }

    /**
     * Only the first node's network is checked here, because the factory needs one network to bind
     * the reader to. The other overload and runLearning then validate the whole list, including
     * that every node shares this network.
     */
    @Override
    public final StructuralLearningOutput learn(EvidenceReaderCommandFactory readerCommandFactory, List<Node> nodes, StructuralLearningOptions options) {
        
        if (nodes == null) {
            throw new NullPointerException("nodes");
        }
        if (nodes.size() == 0) {
            throw new IllegalArgumentException("Zero nodes found.");
        }

        Network network = nodes.get(0).getNetwork();
        if (network == null) {
            throw new IllegalArgumentException("nodes contains one or more nodes that do not belong to a network.");
        }
        EvidenceReaderCommand evidenceReaderCommand = readerCommandFactory.create(network);
        
        return learn(evidenceReaderCommand, nodes, options);
    }

    /**
     * Validates the arguments and nodes, then runs phase 1 (order 0), orients its links, and
     * optionally runs phase 2 (orders 1 to the maximum temporal order). It then converts every
     * NodeLink into a network Link with a parameter. The factory, registry and LinkGraph built
     * here are shared by both phases, so phase 2 sees the links phase 1 produced.
     */
    private static StructuralLearningOutput runLearning(EvidenceReaderCommand evidenceReaderCommand, List<Node> nodes, StructureSearch search, StructuralLearningOptions options) {
        
        if (evidenceReaderCommand == null) {
            throw new NullPointerException("evidenceReaderCommand");
        }
        if (nodes == null) {
            throw new NullPointerException("nodes");
        }
        if (options == null) {
            throw new NullPointerException("options");
        }
        
        PCStructuralLearningOptions localOptions = null;
        // The options must be of the PC subtype, because cancellation checks and the maximum
        // temporal order are read from it. Any other StructuralLearningOptions is rejected with
        // IllegalArgumentException rather than a cast failure.
        if (options instanceof PCStructuralLearningOptions) {
            localOptions = (PCStructuralLearningOptions)options;
        }
        if (localOptions == null) {
            String reason = String.format("options must be of type [%s]." , PCStructuralLearningOptions.class.getName()); 
            throw new IllegalArgumentException("options: " + reason);
        }
        
        if (nodes.size() == 0) {
            throw new IllegalArgumentException("Zero nodes were detected");
        }
        

        Network network = null;
        List<Variable> variables = new ArrayList<Variable>(nodes.size());
        HashSet<Node> nodeSet = new HashSet<Node>();
        // Each node must be non-null, not flagged as a function node, hold at least one variable,
        // have no links, appear once and share one network. Variables are flattened in node order,
        // so nodes [A with a1, a2; B with b1] give [a1, a2, b1].
        for(int i=0;i<nodes.size();i++) {
            
            Node node = nodes.get(i);
            
            if (node == null) {
                throw new IllegalArgumentException("Nodes contains one or more null entries.");
            }
            
            if (Combinations2.checkFunctionNode(node, false)) {
                throw new IllegalStateException("Function nodes cannot be included in the list of nodes to be learned.");
            }
            
            if (node.getVariables().size() == 0) {
                throw new IllegalStateException(String.format("Node [%s] has zero variables." , node.getName()));
            }

            // Learned links are appended to network.getLinks() at the end, and cycle checks read
            // those links during orientation, so pre-existing links are refused; fixed structure
            // must come from link constraints instead.
            if (node.getLinks().size() > 0) {
                throw new UnsupportedOperationException("Network must contain zero links.  To enforce links, use link constraints.");
            }
            
            // HashSet.add returns false for a node already seen, which turns a repeated entry into
            // an IllegalArgumentException.
            if (!nodeSet.add(node)) {
                String reason = String.format("Duplicate node [%s] detected.", node.getName());
                throw new IllegalArgumentException("nodes: " + reason);
            }                

            for(Variable variable : node.getVariables()) {
                variables.add(variable);
            }
            
            if (node.getNetwork() == null) {
                throw new IllegalArgumentException("Node does not belong to a network.");
            }
            
            if (network == null) {
                network = node.getNetwork();
            } else {
                if (node.getNetwork() != network) {
                    throw new IllegalArgumentException("All nodes must belong to the same network.");
                }
            }
            
        }
        
        // Receives the validated node set and the options' link constraints before any candidate
        // is created or tested.
        Combinations2.applyLinkConstraints(network, nodeSet, options.getLinkConstraints(), false);

        Variable[] variablesArray = variables.toArray(new Variable[variables.size()]);

        LinkParameterFactory linkParameterFactory = new LinkParameterFactory(network);
        EdgeRegistry edgeRegistry = new EdgeRegistry(network);

        // The LinkGraph holds one endpoint list and one link list; every later step adds to or
        // reads from these two collections.
        LinkGraph linkGraph = new LinkGraph(Arrays.asList(variablesArray));

        // Phase 1
        localOptions.checkCancellation();
        
        // Phase 1 searches with both the start and end order set to 0, so only same-time
        // dependencies enter the edge registry that collectCandidateLinks then queries through
        // canConnectGroups.
        StructureSearchState.searchStructure(evidenceReaderCommand, variablesArray, null, search, localOptions.getLinkConstraints(), localOptions, 0, 0, linkParameterFactory, edgeRegistry, linkGraph);
        
        // The links it creates are read back through linkGraph.links, which every later step uses;
        // the returned list itself is not consulted.
        collectCandidateLinks(linkGraph, edgeRegistry, localOptions, 0, 0);
        
        // orient the links found so far
        orientLinks(localOptions, network, variablesArray, edgeRegistry, linkGraph);

        // Orientation has already run before this phase, so lagged links never reach the
        // orientation rules. collectCandidateLinks gives them their direction when it creates
        // them.
        if (localOptions.getMaximumTemporalOrder() > 0) {
        
            // Phase 2
            localOptions.checkCancellation();

            // Phase 2 covers lags 1 through the maximum order; for example, a maximum of 2
            // searches lags 1 and 2 using the same registry and graph.
            StructureSearchState.searchStructure(evidenceReaderCommand, variablesArray, null, search, localOptions.getLinkConstraints(), localOptions, 1, localOptions.getMaximumTemporalOrder(), linkParameterFactory, edgeRegistry, linkGraph);

            collectCandidateLinks(linkGraph, edgeRegistry, localOptions, 1, localOptions.getMaximumTemporalOrder());

        }
        
        
        // One output per link from both phases, in the order they were added to linkGraph.links.
        final PCLinkOutput[] linkOutputs = new PCLinkOutput[linkGraph.links.size()];

        for (int i=0;i<linkGraph.links.size(); i++) {
            
            NodeLink link = linkGraph.links.get(i);
            
            // Orientation ends only when no candidate is left undirected, so a link still
            // undirected here cannot be turned into a parent and child and stops the whole result.
            if (link.direction == LinkDirection.UNDIRECTED) {
                throw new IllegalStateException(String.format("A link was detected between [%s] and [%s] but the link direction could not be determined." , link.from.getNode().getName(), link.to.getNode().getName()));
            }
            
            // X_TO_Y makes from the parent and to the child; Y_TO_X swaps them. A lagged link
            // created as (x, y, 2, Y_TO_X) therefore gives parent y and child x.
            EdgeEndpoint parent = (link.direction == LinkDirection.X_TO_Y) ? link.from : link.to;
            EdgeEndpoint child = (link.direction == LinkDirection.X_TO_Y) ? link.to : link.from;

            Link networkLink;
            // Non-null orders come from temporal-to-temporal pairs; pairs with a non-temporal node
            // carry null and use the two-node Link constructor.
            if (link.order != null) {
                networkLink = new Link(parent.getNode(), child.getNode(), link.order);
            } else {
                networkLink = new Link(parent.getNode(), child.getNode());
            }
            
            // The network receives links only at this point. During orientation, proposed links
            // live in the addedLinks list used for DAG checks.
            network.getLinks().add(networkLink);
            
            Integer earlierTime = null;
            Integer laterTime = null;
            // Temporal-to-temporal links always carry a non-null order, including 0, so the
            // negation is defined. For example, order 2 gives the parent time -2 and the child
            // time 0, and order 0 gives 0 and 0. All other pairs pass null times.
            if (child.getNode().getTemporalType() == TemporalType.TEMPORAL && parent.getNode().getTemporalType() == TemporalType.TEMPORAL) {
                earlierTime = -link.order;
                laterTime = 0;
            }
            
            // The parent and child endpoints are passed together with their time offsets, so the
            // parameter is built for the exact slices the link joins.
            linkOutputs[i] = new PCLinkOutput(networkLink, linkParameterFactory.createParameter(parent, earlierTime, child, laterTime));
            
        }

        
        PCStructuralLearningOutput output = new PCStructuralLearningOutput(Arrays.asList(linkOutputs));
        
        return output;
    }

    /**
     * Directs the undirected phase-1 links in a fixed order: explicit A_TO_B constraints,
     * discrete-to-continuous pairs, unshielded-triple colliders, then repeated passes of four
     * propagation rules. When no rule fires, one link is directed by choice and the rules run
     * again. addedLinks accumulates every accepted direction so each later DAG check sees all
     * earlier choices.
     */
    private static void orientLinks(PCStructuralLearningOptions localOptions, Network network, Variable[] variables, EdgeRegistry edgeRegistry, LinkGraph linkGraph) {
        
        final List<Link> addedLinks = new ArrayList<Link>();
        
        // apply known link constraints
        for (LinkConstraint linkConstraint : localOptions.getLinkConstraints()) {
            
            // Constraint nodes are resolved to their endpoints in the shared endpoint list, so
            // both orientation and the NodeLinks refer to the same objects.
            EdgeEndpoint from = linkGraph.endpoints.find(linkConstraint.getA());
            EdgeEndpoint to = linkGraph.endpoints.find(linkConstraint.getB());
                        
            if (from.getNode().getTemporalType() == TemporalType.TEMPORAL || to.getNode().getTemporalType() == TemporalType.TEMPORAL) {
                throw new UnsupportedOperationException("Temporal constraints not currently supported.");
            }
            
            // Only these two methods fix a direction here; the remaining methods act during
            // candidate creation or during the choice step.
            if (linkConstraint.getMethod() == LinkConstraintMethod.A_TO_B || linkConstraint.getMethod() == LinkConstraintMethod.A_TO_B_IF_EXISTS) {
                
                NodeLink previousLink = from.getLinks().findLink(to);
                
                if (previousLink != null) {
                    if (previousLink.direction == LinkDirection.UNDIRECTED) {
                        
                        // The direction is chosen from how the stored link happens to be ordered,
                        // so A ends up as parent either way. Its failure mode decides whether a
                        // cycle throws or silently leaves the link undirected.
                        addDirectedLink(previousLink, previousLink.from == from ? LinkDirection.X_TO_Y : LinkDirection.Y_TO_X, network, addedLinks, linkConstraint.getFailureMode() == LinkConstraintFailureMode.THROW_EXCEPTION);
                        
                    } else {
                        if (linkConstraint.getFailureMode() == LinkConstraintFailureMode.THROW_EXCEPTION) {
                            throw new IllegalStateException(String.format("Error applying link constraint [%s], [%s], [%s].  Link has already been directed", linkConstraint.getA().getName(), linkConstraint.getB().getName(), linkConstraint.getMethod()));
                        }
                    }
                    
                } else {
                    // collectCandidateLinks adds a candidate for every A_TO_B constraint whose
                    // pair had no link, so a missing link here is treated as an invalid state.
                    if (linkConstraint.getMethod() == LinkConstraintMethod.A_TO_B) {
                        // shouldn't be possible
                        throw new IllegalStateException();
                    }
                    // otherwise link not present - that's fine
                    
                }
                

            }
            
        }
        
        // orient discrete to continuous
        for (NodeLink link : linkGraph.links) {
            // Discrete parents of continuous children are preferred. Failure throws, because
            // leaving such a pair undirected would later hit the same constraint in the rule
            // checks, which skip continuous-to-discrete directions.
            if (link.direction == LinkDirection.UNDIRECTED) {
                if (link.from.getValueType() == VariableValueType.DISCRETE && link.to.getValueType() == VariableValueType.CONTINUOUS) {                    
                    addDirectedLink(link, LinkDirection.X_TO_Y, network, addedLinks, true);
                } else if (link.to.getValueType() == VariableValueType.DISCRETE && link.from.getValueType() == VariableValueType.CONTINUOUS) {
                    addDirectedLink(link, LinkDirection.Y_TO_X, network, addedLinks, true);
                }
            }
        }
        
        // Colliders are fixed before propagation, so the rules below can build on them.
        orientUnshieldedTriples(variables, edgeRegistry, linkGraph.endpoints, localOptions, network, addedLinks);

        // Only links still undirected after the previous steps become candidates; the circular
        // list lets oriented links be removed while the list is being walked.
        CircularList<NodeLink> candidates = new CircularList<NodeLink>();
        for(int i=0;i<linkGraph.links.size();i++) {

            NodeLink link = linkGraph.links.get(i);

            if (link.direction != LinkDirection.UNDIRECTED) {
                continue;
            }
            
            candidates.add(link);
                        
        }
        
        // orient remaining links
        OrientationRule[] orientationRules = {
                OrientationRule.ORIENTATE_NON_COLLIDER,
                OrientationRule.AVOID_RAT_RUN_CYCLE,
                OrientationRule.AVOID_SPLIT_TRIANGLE_CYCLE,
                OrientationRule.RULE4,
        };
        
        int skipValue;

        // Each round runs all four rules over the remaining candidates, and skipValue counts how
        // many links they directed. The loop stops after a round that directs nothing and finds no
        // undirected candidate to choose for, so every round shrinks the undirected set or ends
        // the loop.
        do {
            
            skipValue = 0;

            for (OrientationRule rule : orientationRules) {

                CircularNode<NodeLink> node2 = candidates.head;
                while(node2 != null) {
                
                    // The next node is captured before the rule runs, because a successful rule
                    // removes the current node from the list.
                    CircularNode<NodeLink> node = node2;
                    
                    node2 = node2.getNext();
                
                    NodeLink link = node.value;
                    
                    if (link.direction != LinkDirection.UNDIRECTED) {
                        continue;
                    }
                    
                    EdgeEndpoint endpointA = link.from;
                    EdgeEndpoint endpointB = link.to;

                    applyOrientationRule(endpointA, endpointB, link, rule, network, addedLinks);
                    
                    if (link.direction != LinkDirection.UNDIRECTED) {

                        localOptions.checkCancellation();
                        // Counting a success forces another round, since a newly directed link can
                        // enable a rule on a link visited earlier.
                        skipValue++;
                        
                        // remove from list
                        candidates.remove(node);
                        
                    }

                }
                
            }
            
            // When nothing propagated, the first undirected candidate is directed by choice and
            // the loop repeats, letting the rules spread the consequences of that choice.
            if (skipValue == 0) {
            
                // no rule applied, so orient one link arbitrarily and try the rules again
                for (CircularNode<NodeLink> node = candidates.head; node != null; node = node.getNext()) {
                
                    NodeLink link = node.value;
                    
                    if (link.direction != LinkDirection.UNDIRECTED) {
                        continue;
                    }

                    // Without a constraint, the stored order decides, except that a
                    // continuous-to-discrete pair is flipped so the discrete end becomes parent.
                    LinkDirection defaultDirection = LinkDirection.X_TO_Y;
                    LinkConstraintFailureMode failureMode = LinkConstraintFailureMode.IGNORE;
                    if (link.from.getValueType() == VariableValueType.CONTINUOUS && link.to.getValueType() == VariableValueType.DISCRETE) {
                        defaultDirection = LinkDirection.Y_TO_X;
                    }
                    
                    // check for explicit constraint...
                    for (LinkConstraint linkConstraint : localOptions.getLinkConstraints()) {
                        // The first A_TO_B_IF_CHOICE constraint matching the pair in either order
                        // overrides the default direction and supplies its own failure mode.
                        if (linkConstraint.getMethod() == LinkConstraintMethod.A_TO_B_IF_CHOICE) {
                            
                            if (linkConstraint.getA() == link.from.getNode() && linkConstraint.getB() == link.to.getNode()) {
                                defaultDirection = LinkDirection.X_TO_Y;
                                failureMode = linkConstraint.getFailureMode();
                                break;
                            } else if (linkConstraint.getA() == link.to.getNode() && linkConstraint.getB() == link.from.getNode()) {
                                defaultDirection = LinkDirection.Y_TO_X;
                                failureMode = linkConstraint.getFailureMode();
                                break;                            
                            }
                        }
                    }

                    // A THROW_EXCEPTION constraint must succeed in its direction; otherwise the
                    // default is tried quietly and the reverse is then forced, throwing only if
                    // both directions would create a cycle.
                    if (failureMode == LinkConstraintFailureMode.THROW_EXCEPTION) {
                        // throw it
                        addDirectedLink(link, defaultDirection, network, addedLinks, true);
                    } else {
                        
                        boolean added = addDirectedLink(link, defaultDirection, network, addedLinks, false);
                        if (!added) {
                            // try it the other way
                            addDirectedLink(link, defaultDirection == LinkDirection.X_TO_Y ? LinkDirection.Y_TO_X : LinkDirection.X_TO_Y, network, addedLinks, true);
                        }
                        
                    }
                    
                    localOptions.checkCancellation();
                    skipValue++;
                    
                    // Only one link is chosen per round, so the rules can direct the rest
                    // consistently before any further choice is made.
                    break;

                }
                
            }
            
        } while (skipValue > 0);

    }

    /**
     * Counts a node's discrete variables; collectCandidateLinks uses it to decide which lagged
     * pairs are skipped.
     */
    private static int countDiscreteVariables(List<Variable> variables) {
        
        int count = 0;
        for(int i=0;i<variables.size();i++) {
            if (variables.get(i).getValueType() == VariableValueType.DISCRETE) {
                count++;
            }
        }
        return count;
    }
    
    /**
     * Counts a node's continuous variables, the counterpart used for the candidate endpoint y in
     * the lagged-pair check.
     */
    private static int countContinuousVariables(List<Variable> variables) {
    
        int count = 0;
        for(int i=0;i<variables.size();i++) {
            if (variables.get(i).getValueType() == VariableValueType.CONTINUOUS) {
                count++;
            }
        }
        return count;
    }
    
    /**
     * Walks every ordered pair of endpoints and creates a NodeLink for each pair and lag that the
     * edge registry can still connect. Temporal pairs get one link per lag in the range, and other
     * pairs one undirected link when the range starts at 0. It then adds undirected links that
     * A_TO_B and A_TO_B_OR_B_TO_A constraints require but the data did not produce.
     */
    private static List<NodeLink> collectCandidateLinks(LinkGraph linkGraph, EdgeRegistry edgeRegistry, PCStructuralLearningOptions localOptions, int initialOrder, int maximumOrder) {
                
        EndpointList endpoints = linkGraph.endpoints;

        List<NodeLink> candidates = new ArrayList<NodeLink>();

        for(int i=0;i<endpoints.size();i++) {
            
            EdgeEndpoint x = endpoints.get(i);
            Node nodeX = x.getNode();
            int discreteCountX = countDiscreteVariables(nodeX.getVariables());
            
            for(int j=0;j<endpoints.size(); j++) {           
                EdgeEndpoint y = endpoints.get(j);
                Node nodeY = y.getNode();
                int continuousCountY = countContinuousVariables(nodeY.getVariables());
                // Only pairs of temporal nodes can be linked across time; any pair involving a
                // non-temporal node goes to the same-time branch below.
                if (nodeX.getTemporalType() == TemporalType.TEMPORAL && nodeY.getTemporalType() == TemporalType.TEMPORAL) {
                    
                    for(int time = initialOrder; time <= maximumOrder; time++) {
                        
                        // At lag 0 a node cannot link to itself, but at lags above 0 a self pair
                        // is allowed, giving links such as T at time -1 to T at time 0.
                        if (time == 0 && nodeX == nodeY) {
                            // self link is prohibited at time zero
                            continue;
                        }
                        
                        // At lag 0 the pair is unordered, so only j >= i is kept to avoid creating
                        // x-y and y-x; lagged pairs are ordered, since y precedes x in time, so
                        // both orders are kept.
                        if (time != 0 || j >= i) {
                            
                            if (time > 0) {
                                
                                // A lagged pair is skipped when x, the later node, has any
                                // discrete variable and y, the earlier node, has any continuous
                                // one.
                                if (discreteCountX > 0 && continuousCountY > 0) {
                                    // discrete to continuous links are not permitted across time
                                    continue;
                                }
                                
                            }
                            // x is tested at time 0 and y at time -lag; for lag 2, x at 0 is
                            // paired with y at -2.
                            if (edgeRegistry.canConnectGroups(x, 0, y, -time)) {                                
                                
                                // Once any temporal pair would become a link, link constraints are
                                // refused outright.
                                if (localOptions.getLinkConstraints().size() > 0) {
                                    throw new UnsupportedOperationException("Link constraints not supported with temporal variables");
                                }
                                
                                // Lagged links point from y, the earlier slice, to x, so they need
                                // no orientation; lag-0 links stay undirected for orientLinks.
                                addCandidateLink(linkGraph, x, y, time, time == 0 ? LinkDirection.UNDIRECTED : LinkDirection.Y_TO_X, localOptions, candidates);
                                
                            }
                            
                        }
                        
                    }
                    
               
                } else {
                
                    // Same-time pairs are unordered (j > i) and are created only in phase 1,
                    // because phase 2 starts at order 1.
                    if (j > i && initialOrder == 0) {
                        
                        Integer y1 = null;
                        Integer y2 = null;
                        // A temporal node paired with a non-temporal one is tested at its time
                        // zero; a non-temporal node passes null.
                        if (nodeX.getTemporalType() == TemporalType.TEMPORAL) {
                            // one of the nodes is temporal - use its time zero
                            y1 = 0;
                        }
                        if (nodeY.getTemporalType() == TemporalType.TEMPORAL) {
                            y2 = 0;
                        }
                        if (edgeRegistry.canConnectGroups(x, y1, y, y2)) {
                    
                            // The nodes are connected - add an undirected link
                            
                            boolean supported = true;
                            
                            // skip pairs that a constraint forbids to link
                            for (LinkConstraint linkConstraint : localOptions.getLinkConstraints()) {
                                // A NOT_A_TO_B_OR_B_TO_A constraint in either node order
                                // suppresses the link even though the data allowed it.
                                if (linkConstraint.getMethod() == LinkConstraintMethod.NOT_A_TO_B_OR_B_TO_A) {
                                    if ((linkConstraint.getA() == nodeX && linkConstraint.getB() == nodeY) || (linkConstraint.getA() == nodeY && linkConstraint.getB() == nodeX)) {
                                        supported = false;
                                        break;
                                    }
                                }
                            }
                            if (supported) {
                                
                                addCandidateLink(linkGraph, x, y, null, LinkDirection.UNDIRECTED, localOptions, candidates);
                                
                            }
                        }
                        
                    }
                    
                }
                
            }
            
        }
        
        // Now check link constraints
        for (LinkConstraint linkConstraint : localOptions.getLinkConstraints()) {
            
            // Constraints are checked in both phases, so a constraint on a temporal node throws
            // even when phase 2 would otherwise skip it.
            EdgeEndpoint from = linkGraph.endpoints.find(linkConstraint.getA());
            EdgeEndpoint to = linkGraph.endpoints.find(linkConstraint.getB());
            
            if (from.getNode().getTemporalType() == TemporalType.TEMPORAL || to.getNode().getTemporalType() == TemporalType.TEMPORAL) {
                throw new UnsupportedOperationException();
            }
            
            if (initialOrder > 0) {
                continue;
            }
            
            // Only constraints that require a link to exist add one; A_TO_B also gets oriented
            // later in orientLinks.
            boolean supported = linkConstraint.getMethod() == LinkConstraintMethod.A_TO_B || linkConstraint.getMethod() == LinkConstraintMethod.A_TO_B_OR_B_TO_A;
            if (supported) {
                
                NodeLink link = from.getLinks().findLink(to);
                if (link == null) {
                    
                    // link not present, so include it for testing
                    addCandidateLink(linkGraph, from, to, null, LinkDirection.UNDIRECTED, localOptions, candidates);
                    
                }
                
            }
            
        }


        return candidates;

    }
    
    /**
     * Registers the link in the graph's list, the caller's list and each endpoint's list. A lagged
     * self link (x == y) is added to its single endpoint once, so it is not counted twice in that
     * endpoint's links.
     */
    private static NodeLink addCandidateLink(LinkGraph linkGraph, EdgeEndpoint x, EdgeEndpoint y, Integer order, LinkDirection direction, PCStructuralLearningOptions localOptions, List<NodeLink> candidates) {
        
        final NodeLink link = new NodeLink(x, y, order);
        link.direction = direction;
        
        linkGraph.links.add(link);
        candidates.add(link);
        x.getLinks().add(link);
        if (x != y) {
            y.getLinks().add(link);
        }
        
        localOptions.checkCancellation();
        
        return link;
        
    }

    /**
     * Looks for paths endpoint - a - b where endpoint and b are not linked and at least one of the
     * two links is undirected. Unless a appears in a separating condition set between them, or
     * type rules forbid it, it directs both links into a to form a collider. The two directions
     * are added together, so a cycle rejects both.
     */
    private static void orientUnshieldedTriples(Variable[] variables, EdgeRegistry edgeRegistry, EndpointList endpoints, PCStructuralLearningOptions localOptions, Network network, List<Link> addedLinks) {
        // The check counts variables, not nodes; with two or fewer there can be no three distinct
        // ends, so the scan is skipped.
        if (variables.length <= 2) {
            // Special case - we need at least three nodes to have any possible unshielded triples
            return;
        }
        
        int count = endpoints.size();
        for(int i=0; i < count;i++) {
            
            EdgeEndpoint endpoint = endpoints.get(i);
            
            for (NodeLink aLink : endpoint.getLinks()) {
                
                // Lagged links (order above 0) are skipped throughout, so only same-time links
                // take part in triples.
                if (aLink.order != null) {
                    if (aLink.order > 0) {
                        continue;
                    }
                }
                
                // For a self link getOther may return endpoint itself; the b != endpoint check
                // below keeps such paths out.
                EdgeEndpoint a = aLink.getOther(endpoint);
                
                // Skips aLink when it is directed into endpoint, since a collider at a needs the
                // link to point away from endpoint.
                boolean aIncoming = (aLink.from == endpoint && aLink.direction == LinkDirection.Y_TO_X) || (aLink.to == endpoint && aLink.direction == LinkDirection.X_TO_Y);
                
                if (aIncoming) {
                    // only outgoing links eligible
                    continue;
                }
                
                for (NodeLink bLink : a.getLinks()) {
                    
                    if (bLink.order != null) {
                        if (bLink.order > 0) {
                            continue;
                        }
                    }
                    
                    EdgeEndpoint b = bLink.getOther(a);
                    
                    // Skips bLink when it is directed into b, applying the same test from b's
                    // side.
                    boolean bIncoming = (bLink.from == b && bLink.direction == LinkDirection.Y_TO_X) || (bLink.to == b && bLink.direction == LinkDirection.X_TO_Y);
                    
                    if (bIncoming) {
                        // only outgoing links eligible
                        continue;
                    }
                    
                    // When both links are already directed there is nothing left to orient.
                    if (aLink.direction == LinkDirection.UNDIRECTED || bLink.direction == LinkDirection.UNDIRECTED) {
                        
                        // A path that returns to endpoint is not a triple; the following check
                        // keeps only ends that are not linked to each other.
                        if (b != endpoint) {
                                
                            // i.e. A - B - C...
                            if (!endpoint.getLinks().contains(b)) {
                                
                                // i.e. at least one of A - B and B - C are undirected, and A - C is not linked - so we have an unshielded triple
                                
                                boolean ok = true;
                                // A discrete middle node with a continuous end would make a
                                // continuous parent of a discrete child, so no collider is formed.
                                if (a.getValueType() == VariableValueType.DISCRETE && (endpoint.getValueType() == VariableValueType.CONTINUOUS || b.getValueType() == VariableValueType.CONTINUOUS)) {
                                    
                                    //  not allowed
                                    ok = false;
                                    
                                } else {
                                    
                                    // Temporal ends are tested at time zero and non-temporal ends
                                    // pass null, matching how same-time candidates were created.
                                    Integer earlierTime = null;
                                    Integer laterTime = null;
                                    if (endpoint.getNode().getTemporalType() == TemporalType.TEMPORAL) {
                                        earlierTime = 0;
                                    }
                                    if (b.getNode().getTemporalType() == TemporalType.TEMPORAL) {
                                        laterTime = 0;
                                    }
                                    // An unlinked pair that the registry could still connect must
                                    // have been kept apart by a NOT_A_TO_B_OR_B_TO_A constraint;
                                    // any other case throws as an invalid state.
                                    if (edgeRegistry.canConnectGroups(endpoint, earlierTime, b, laterTime)) {
                                        
                                        boolean supported = false;
                                        for (LinkConstraint linkConstraint : localOptions.getLinkConstraints()) {
                                            if (linkConstraint.getMethod() == LinkConstraintMethod.NOT_A_TO_B_OR_B_TO_A) {
                                                if (linkConstraint.getA() == endpoint.getNode() && linkConstraint.getB() == b.getNode() || linkConstraint.getB() == endpoint.getNode() && linkConstraint.getA() == b.getNode()) {
                                                    supported = true;
                                                    break;
                                                }
                                            }
                                            
                                        }
                                        if (!supported) {
                                            
                                            // We shouldn't get here, as these links should have been disabled earlier 
                                            throw new IllegalStateException();
                                        }
                                        
                                    }
                                    
                                    // a separating set that contains the middle node rules out a collider
                                    outer:
                                    for(Variable x : endpoint.getVariables()) {

                                        // Every variable pair across the two ends is checked.
                                        // Finding a's node among the conditions of any stored edge
                                        // means a was in a separating set, so ok becomes false and
                                        // all loops stop at once.
                                        for(Variable y : b.getVariables()) {

                                            List<Edge> edges = edgeRegistry.getEdges(x, earlierTime, y, laterTime);
                                            for (int z1 = 0; z1 < edges.size(); z1++) {
                                                Edge edge = edges.get(z1);
                                                for (int z2 = 0; z2 < edge.getConditions().size(); z2++) {
                                                    TimedVariable zVar = edge.getConditions().get(z2);
                                                    Node node = zVar.getVariable().getNode();
                                                    if (node == a.getNode()) {
                                                        
                                                        ok = false;
                                                        break outer;
                                                    }

                                                }
                                                
                                            }

                                        }
                                        
                                    }
                                    
                                    
                                }
                                
                                // unshieldedLinks and directions stay aligned by index, so
                                // addDirectedLinks pairs each link with its own direction.
                                if (ok) {
                                    
                                    List<NodeLink> unshieldedLinks = new ArrayList<NodeLink>();
                                    List<LinkDirection> directions = new ArrayList<LinkDirection>();
                                    
                                    if (aLink.direction == LinkDirection.UNDIRECTED) {
                                        unshieldedLinks.add(aLink);
                                        // Points aLink from endpoint into a, whichever way the
                                        // link happens to be stored.
                                        directions.add(aLink.from == endpoint ? LinkDirection.X_TO_Y : LinkDirection.Y_TO_X);
                                    }
                                    if (bLink.direction == LinkDirection.UNDIRECTED) {
                                        unshieldedLinks.add(bLink);
                                        // Points bLink from b into a; together with the line above
                                        // this makes endpoint -> a <- b.
                                        directions.add(bLink.from == b ? LinkDirection.X_TO_Y : LinkDirection.Y_TO_X);
                                    }
                                    
                                    // No throw on failure: a collider that would close a cycle
                                    // leaves both links undirected for the propagation rules.
                                    boolean result = addDirectedLinks(unshieldedLinks, directions, network, addedLinks, false);
                                    if (result) {
                                    
                                        localOptions.checkCancellation();
                                        
                                    }
                                    
                                }
                                
                            }
                            
                        }
                     
                    }
                    
                }
                
            }
            
        }

        
    }

    /**
     * Tries the chosen rule with the link's ends in stored order, then with the ends swapped,
     * because each rule only tries to direct from its first argument to its second.
     */
    private static void applyOrientationRule(EdgeEndpoint endpointA, EdgeEndpoint endpointB, NodeLink link, OrientationRule rule, Network network, List<Link> addedLinks) {

        if (rule == OrientationRule.ORIENTATE_NON_COLLIDER) {
            
            boolean result = orientateNonCollider(endpointA, endpointB, link, network, addedLinks);
            if (!result) {
                orientateNonCollider(endpointB, endpointA, link, network, addedLinks);
            }            
            
        } else if (rule == OrientationRule.AVOID_RAT_RUN_CYCLE) {
            
            boolean result = avoidRatRunCycle(endpointA, endpointB, link, network, addedLinks);
            if (!result) {
                avoidRatRunCycle(endpointB, endpointA, link, network, addedLinks);
            }
            
        } else if (rule == OrientationRule.AVOID_SPLIT_TRIANGLE_CYCLE) {
            
            boolean result = avoidSplitTriangleCycle(endpointA, endpointB, link, network, addedLinks);
            if (!result) {
                avoidSplitTriangleCycle(endpointB, endpointA, link, network, addedLinks);
            }
            
        } else if (rule == OrientationRule.RULE4) {
            
            boolean result = applyRule4(endpointA, endpointB, link, network, addedLinks);
            if (!result) {
                applyRule4(endpointB, endpointA, link, network, addedLinks);
            }
            
        }
        
    }

    /**
     * Wraps one link and direction in singleton lists so single and paired orientation share one
     * DAG check.
     */
    private static boolean addDirectedLink(NodeLink link, LinkDirection direction, Network network, List<Link> addedLinks, boolean throwOnFailure) {
        return addDirectedLinks(Collections.singletonList(link), Collections.singletonList(direction), network, addedLinks, throwOnFailure);
    }
    
    /**
     * Builds a new list, so addedLinks changes only if the check in addDirectedLinks succeeds.
     */
    private static List<Link> concatLinks(List<Link> links, Link[] linksArray) {
        List<Link> newList = new ArrayList<Link>(links);
        for(int i=0;i<linksArray.length;i++) {
            newList.add(linksArray[i]);
        }
        return newList;
    }

    /**
     * Applies a set of directions all or nothing. Each link must still be undirected and each
     * direction must be definite; the links the directions imply are checked together with network
     * links and previously accepted links. On success the NodeLinks are updated and recorded,
     * otherwise either an exception is thrown or false is returned with nothing changed.
     */
    private static boolean addDirectedLinks(List<NodeLink> values, List<LinkDirection> directions, Network network, List<Link> addedLinks, boolean throwOnFailure) {
        
        for (LinkDirection direction : directions) {
            if (direction == LinkDirection.UNDIRECTED) {
                throw new IllegalStateException();
            }
        }
        
        for (NodeLink value : values) {
            if (value.direction != LinkDirection.UNDIRECTED) {
                throw new IllegalStateException();
            }
        }

        Link[] checkLinks = new Link[values.size()];
        for (int i=0; i<checkLinks.length; i++) {

            NodeLink value = values.get(i);
            LinkDirection direction = directions.get(i);

            Node parentNode = direction == LinkDirection.X_TO_Y ? value.from.getNode() : value.to.getNode();
            Node childNode = direction == LinkDirection.X_TO_Y ? value.to.getNode() : value.from.getNode();

            // A null order becomes 0 in the Link used for the cycle check, so non-temporal pairs
            // are tested as same-time links.
            checkLinks[i] = new Link(parentNode, childNode, value.order != null ? value.order : 0);
            
        }


        // The candidate links are tested together, so a pair of directions that form a cycle only
        // in combination is rejected as a whole.
        boolean isDag = Dag.isDag(network, network.getLinks(), concatLinks(addedLinks, checkLinks));
        if (isDag) {
            
            for(int i=0;i<values.size(); i++) {
                values.get(i).direction = directions.get(i);
                addedLinks.add(checkLinks[i]);
            }
            
            return true;
        } else {
            
            // The single-link message names both nodes and the link's order; with several links
            // only a general message is possible.
            if (throwOnFailure) {
                
                if (values.size() == 1) {
                    
                    NodeLink value = values.get(0);
                    LinkDirection direction = directions.get(0);
                    
                    Node parentNode = direction == LinkDirection.X_TO_Y ? value.from.getNode() : value.to.getNode();
                    Node childNode = direction == LinkDirection.X_TO_Y ? value.to.getNode() : value.from.getNode();

                    throw new IllegalStateException(String.format("Failed to add link from [%s] to [%s] at time [%s], because it would not be a Directed Acyclic Graph (DAG).", parentNode, childNode, value.order));
                
                } else {
                    throw new IllegalStateException("Failed to add multiple links, because it would not be a Directed Acyclic Graph (DAG).");
                }
                
            }
            
            return false;
            
        }
        
    }
    
    /**
     * Directs A -> D when some undirected neighbour B of A links to a node C that is also adjacent
     * to A and has a directed link C -> D. The first qualifying C for which the DAG check passes
     * wins; a failed attempt moves on to the next C.
     */
    private static boolean applyRule4(EdgeEndpoint endpointA, EdgeEndpoint endpointD, NodeLink link, Network network, List<Link> addedLinks) {

        if (link.order != null) {
            if (link.order > 0) {
                throw new IllegalStateException();
            }
        }
        
        // The pattern needs links from A to B, to C and the link to D, so fewer than three links
        // cannot match.
        if (endpointA.getLinks().size() < 3) {
            return false;
        }
        
        for (NodeLink aLink : endpointA.getLinks()) {
            
            if (aLink.order != null) {
                if (aLink.order > 0) {
                    continue;
                }
            }
            
            EdgeEndpoint endpointB = aLink.getOther(endpointA);
            
            if (aLink.direction != LinkDirection.UNDIRECTED) {
                continue;
            }
            
            // i.e. A - B
            if (endpointB != endpointD) {
                
                // Walks B's neighbours for C, excluding A and D, which would collapse the pattern.
                for (NodeLink bLink : endpointB.getLinks()) {

                    if (bLink.order != null) {
                        if (bLink.order > 0) {
                            continue;
                        }
                    }
                    
                    EdgeEndpoint endpointC = bLink.getOther(endpointB);
                    
                    // A path back to A is not a distinct third node.
                    if (endpointC == endpointA) {
                        continue;
                    }
                    
                    if (endpointC == endpointD) {
                        continue;
                    }
                    

                    // i.e. A - B - C ...
                    
                    
                    if (endpointA.getLinks().contains(endpointC)) {

                        // C must link to D; without that link this C cannot qualify.
                        NodeLink cLink = endpointC.getLinks().findLink(endpointD);
                        if (cLink == null) {
                            continue;
                        }
                        
                        // Whichever way the C-D link is stored, it must point from C to D; the
                        // extra checks treat a link whose ends do not match C and D as invalid
                        // state.
                        if (cLink.to == endpointD) {
                            if (cLink.from != endpointC) {
                                throw new IllegalStateException();
                            }
                            
                            if (cLink.direction != LinkDirection.X_TO_Y) {
                                continue;
                            }
                            
                        } else {
                            
                            if (cLink.to != endpointC) {
                                throw new IllegalStateException();
                            }
                            
                            if (cLink.from != endpointD) {
                                throw new IllegalStateException();
                            }

                            if (cLink.direction != LinkDirection.Y_TO_X) {
                                continue;
                            }
                            
                        }
                        
                        // A continuous parent of a discrete child is never proposed by these
                        // rules.
                        if (endpointD.getValueType() == VariableValueType.DISCRETE && endpointA.getValueType() == VariableValueType.CONTINUOUS) {
                            continue;
                        }
                        
                        
                        LinkDirection direction = link.from == endpointA ? LinkDirection.X_TO_Y : LinkDirection.Y_TO_X;
                        // No throw on failure, so a cycle only means this C is rejected and the
                        // search continues.
                        if (addDirectedLink(link, direction, network, addedLinks, false)) {
                        
                            return true;

                        }
                        
                    }
                    
                }

            }
            
        }
        
        return false;
        
    }
    
    /**
     * Directs A -> B when A has two distinct undirected neighbours C and D that both point into B.
     * It throws if that direction would create a cycle, since the directed paths through C and D
     * already imply it.
     */
    private static boolean avoidSplitTriangleCycle(EdgeEndpoint endpointA, EdgeEndpoint endpointB, NodeLink link, Network network, List<Link> addedLinks) {
        
        if (link.order != null) {
            if (link.order > 0) {
                throw new IllegalStateException();
            }
        }

        // - If A - C -> B and A - D -> B, with A - C and A - D undirected, then direct A -> B

        for (NodeLink aLink : endpointA.getLinks()) {
            
            // As in the other rules, lagged links are ignored and only same-time neighbours of A
            // are used.
            if (aLink.order != null) {
                if (aLink.order > 0) {
                    continue;
                }
            }
            
            EdgeEndpoint endpointC = aLink.getOther(endpointA);
            
            if (aLink.direction != LinkDirection.UNDIRECTED) {
                continue;
            }
            
            // i.e. A - C
            for (NodeLink aLink2 : endpointA.getLinks()) {
                
                // The inner scan ranges over the same list of A's links to find D.
                if (aLink2.order != null) {
                    if (aLink2.order > 0) {
                        continue;
                    }
                }
                
                EdgeEndpoint endpointD = aLink2.getOther(endpointA);

                // Stopping at C limits D to links before C in the list, so each unordered pair {C,
                // D} is tried once.
                if (endpointD == endpointC) {
                    
                    // later pairs are visited when C and D swap roles
                    break;
                    
                } else {
                    
                    // i.e. A - C, A - D ...

                    if (aLink2.direction != LinkDirection.UNDIRECTED) {
                        // even though we ignore, there may be other pairs of C,D
                        continue;
                    }
                    
                    // C -> B
                    NodeLink bcLink = endpointB.getLinks().findLink(endpointC);
                    // C must have a link to B; the direction checks below require it to point from
                    // C into B.
                    if (bcLink == null) {
                        continue;
                    }
                    
                    // The link may be stored as C-B or B-C; both forms are accepted when the
                    // direction makes C the parent, and mismatched ends throw.
                    if (bcLink.from == endpointC) {
                        if (bcLink.to != endpointB) {
                            throw new IllegalStateException();
                        }
                        
                        if (bcLink.direction != LinkDirection.X_TO_Y) {
                            continue;
                        }
                        
                    } else {
                        
                        if (bcLink.to != endpointC) {
                            throw new IllegalStateException();
                        }
                        
                        if (bcLink.from != endpointB) {
                            throw new IllegalStateException();
                        }

                        if (bcLink.direction != LinkDirection.Y_TO_X) {
                            continue;
                        }
                        
                    }
                    
                    // D -> B
                    NodeLink bdLink = endpointB.getLinks().findLink(endpointD);
                    // D must also link to B, and the following checks require that link to point
                    // into B.
                    if (bdLink == null) {
                        continue;
                    }

                    if (bdLink.from == endpointD) {
                        if (bdLink.to != endpointB) {
                            throw new IllegalStateException();
                        }
                        
                        if (bdLink.direction != LinkDirection.X_TO_Y) {
                            continue;
                        }
                        
                    } else {
                        
                        if (bdLink.to != endpointD) {
                            throw new IllegalStateException();
                        }
                        
                        if (bdLink.from != endpointB) {
                            throw new IllegalStateException();
                        }

                        if (bdLink.direction != LinkDirection.Y_TO_X) {
                            continue;
                        }
                        
                    }
                    
                    // Skipped when the result would be a continuous parent of a discrete child.
                    if (endpointB.getValueType() == VariableValueType.DISCRETE && endpointA.getValueType() == VariableValueType.CONTINUOUS) {
                        continue;
                    }
                    
                    LinkDirection direction = link.from == endpointA ? LinkDirection.X_TO_Y : LinkDirection.Y_TO_X;
                    // Throws on a cycle rather than leaving the link undirected, since this rule
                    // fires only when A -> B is implied.
                    addDirectedLink(link, direction, network, addedLinks, true);
                    
                    return true;
                    
                }
                
            }
            
        }

        return false;
        
    }
    
    /**
     * Directs A -> B when there is a directed path A -> C -> B, since B -> A would close a cycle.
     * It stops at the first C that matches.
     */
    private static boolean avoidRatRunCycle(EdgeEndpoint endpointA, EdgeEndpoint endpointB, NodeLink link, Network network, List<Link> addedLinks) {
        
        // - If A -> C -> B then direct A -> B to avoid a cycle
        
        if (link.order != null) {
            if (link.order > 0) {
                throw new IllegalStateException();
            }
        }
        
        // Scans A's same-time links for a directed neighbour C.
        for (NodeLink aLink : endpointA.getLinks()) {
            
            if (aLink.order != null) {
                if (aLink.order > 0) {
                    continue;
                }
            }
            
            EdgeEndpoint endpointC = aLink.getOther(endpointA);
            
            if (aLink.direction == LinkDirection.UNDIRECTED) {
                continue;
            }
            
            // A directed link from A to B would be a second link for a pair whose link is still
            // undirected, so it is treated as invalid state.
            if (endpointC == endpointB) {
                throw new IllegalStateException();
            }

            // Accepts the A-C link in either stored order as long as it points out of A into C.
            if (aLink.from == endpointA) {
                
                if (aLink.to != endpointC) {
                    throw new IllegalStateException();
                }
                
                if (aLink.direction != LinkDirection.X_TO_Y) {
                    continue;
                }
                
            } else {
                
                if (aLink.from != endpointC || aLink.to != endpointA) {
                    throw new IllegalStateException();
                }
                
                if (aLink.direction != LinkDirection.Y_TO_X) {
                    continue;
                }
                
            }

            
            // - C - B
            NodeLink cbLink = endpointC.getLinks().findLink(endpointB);
            // C must also link to B; otherwise this C does not form the path.
            if (cbLink == null) {
                continue;
            }
            
            // The C-B link must point into B, again checked for both stored orders.
            if (cbLink.from == endpointC) {
                if (cbLink.to != endpointB) {
                    throw new IllegalStateException();
                }
                
                if (cbLink.direction != LinkDirection.X_TO_Y) {
                    continue;
                }
                
            } else {
                if (cbLink.from != endpointB || cbLink.to != endpointC) {
                    throw new IllegalStateException();
                }
                
                if (cbLink.direction != LinkDirection.Y_TO_X) {
                    continue;
                }
                
            }

            
            // Skipped when the result would be a continuous parent of a discrete child.
            if (endpointB.getValueType() == VariableValueType.DISCRETE && endpointA.getValueType() == VariableValueType.CONTINUOUS) {
                continue;
            }
            
            LinkDirection direction = link.from == endpointA ? LinkDirection.X_TO_Y : LinkDirection.Y_TO_X;
            // Throws on failure, because A -> B is forced by the existing path and cannot be left
            // undirected.
            addDirectedLink(link, direction, network, addedLinks, true);
            
            return true;
            
        }
        
        return false;
        
    }
    
    /**
     * Directs A -> B when some C points into A and is not adjacent to B, so that B -> A would
     * create a new collider at A. It returns at the first such C, and the returned value is the
     * outcome of the DAG check for that C.
     */
    private static boolean orientateNonCollider(EdgeEndpoint endpointA, EdgeEndpoint endpointB, NodeLink link, Network network, List<Link> addedLinks) {
        
        if (link.order != null) {
            if (link.order > 0) {
                throw new IllegalStateException();
            }
        }

        // - If C -> A - B and C, B are not adjacent, then direct A -> B (avoid a new collider)
        
        for (NodeLink aLink : endpointA.getLinks()) {
            
            // Lagged links around A are ignored, matching the other rules.
            if (aLink.order != null) {
                if (aLink.order > 0) {
                    continue;
                }
            }
            
            EdgeEndpoint endpointC = aLink.getOther(endpointA);

            // C must be a third node, not the other end of the link being oriented.
            if (endpointC == endpointB) {
                continue;
            }
            
            // When C and B are adjacent, B -> A would not create an unshielded collider, so that C
            // gives no reason.
            if (endpointC.getLinks().contains(endpointB)) {
                continue;
            }
            
            // Accepts the link in either stored order, as long as it is directed from C into A.
            if (aLink.from == endpointC) {
                if (aLink.to != endpointA) {
                    throw new IllegalStateException();
                }
                if (aLink.direction != LinkDirection.X_TO_Y) {
                    continue;
                }
            } else {
                
                if (aLink.from != endpointA || aLink.to != endpointC) {
                    throw new IllegalStateException();
                }
                if (aLink.direction != LinkDirection.Y_TO_X) {
                    continue;
                }
            }
            
            
            // Skipped when the result would be a continuous parent of a discrete child.
            if (endpointB.getValueType() == VariableValueType.DISCRETE && endpointA.getValueType() == VariableValueType.CONTINUOUS) {
                continue;
            }
            
            LinkDirection direction = link.from == endpointA ? LinkDirection.X_TO_Y : LinkDirection.Y_TO_X;
            // Returning here even when the add fails lets applyOrientationRule try the swapped
            // ends instead of further neighbours.
            return addDirectedLink(link, direction, network, addedLinks, false);
            
        }

        return false;
        
    }

}
