/*
 * Builds a proxy for every variable, node and link of a network, once, and keeps maps between each
 * network object and its proxy. The constructor wires the proxies to each other. Name lookups go
 * through the network's own collections and then through the maps. Only the constructor adds map
 * entries, so objects added to the network later have no proxy and map to null.
 */
package com.selreto.inference;

import com.selreto.Link;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.Variable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
  ValueSource
  Caches proxy objects that reference the underlying network objects.
*/
final class ValueSource
{
    /**
     * The passes run in dependency order: variables first, then nodes built from variable proxies,
     * then links built from node proxies, then each node's link collections, and last each
     * variable's back-reference to its node.
     */
    public ValueSource(Network network)
    {
        this.network = network;
        for (Variable variable : network.getVariables())
        {
            VariableProxy variableProxy = new VariableProxy(variable);
            variableProxies.add(variableProxy);
            variableToProxy.put(variable, variableProxy);
            proxyToVariable.put(variableProxy, variable);
        }
        // A node's proxy variable list keeps the order of node.getVariables().
        for (Node node : network.getNodes())
        {
            java.util.List<VariableProxy> nodeVariables = new ArrayList<VariableProxy>();
            for (Iterator<Variable> i=node.getVariables().iterator();i.hasNext();)
            {
                Variable v = i.next();
                nodeVariables.add(variableToProxy.get(v));
            }
            NodeProxy nodeProxy = new NodeProxy(node, nodeVariables);
            nodeToProxy.put(node, nodeProxy);
        }
        // Link endpoints are looked up among the node proxies made in the previous pass.
        for (Link link : network.getLinks())
        {
            NodeProxy from = nodeToProxy.get(link.getFrom());
            NodeProxy to = nodeToProxy.get(link.getTo());
            LinkProxy linkProxy = new LinkProxy(link, from, to);
            linkProxies.add(linkProxy);
            linkToProxy.put(link, linkProxy);
            proxyToLink.put(linkProxy, link);
        }
        // Links, LinksIn and LinksOut are set only here, because every LinkProxy must exist first;
        // each node's lists follow the node's own link order.
        for (Iterator<Node> i=network.getNodes().iterator();i.hasNext();)
        {
            Node node = i.next();
            java.util.List<LinkProxy> links = new ArrayList<LinkProxy>();
            java.util.List<LinkProxy> linksIn = new ArrayList<LinkProxy>();
            java.util.List<LinkProxy> linksOut = new ArrayList<LinkProxy>();
            for (Iterator<Link> it=node.getLinks().iterator();it.hasNext();)
            {
                Link l = it.next();
                links.add(linkToProxy.get(l));
            }
            for (Iterator<Link> it=node.getLinksIn().iterator();it.hasNext();)
            {
                Link l = it.next();
                linksIn.add(linkToProxy.get(l));
            }
            for (Iterator<Link> it=node.getLinksOut().iterator();it.hasNext();)
            {
                Link l = it.next();
                linksOut.add(linkToProxy.get(l));
            }
            NodeProxy nodeProxy = nodeToProxy.get(node);
            nodeProxy.Links = new NodeLinksProxy(nodeProxy, links);
            nodeProxy.LinksIn = new NodeLinksProxy(nodeProxy, linksIn);
            nodeProxy.LinksOut = new NodeLinksProxy(nodeProxy, linksOut);
        }
        // Variables get their node last, because node proxies did not exist when the variable
        // proxies were built.
        for (Iterator<VariableProxy> it=variableProxies.iterator();it.hasNext();)
        {
            VariableProxy variable = it.next();
            Variable v = proxyToVariable.get(variable);
            NodeProxy nodeProxy = nodeToProxy.get(v.getNode());
            variable.Node = nodeProxy;
        }
    }

    private List<VariableProxy> variableProxies = new ArrayList<VariableProxy>();
    private List<LinkProxy> linkProxies = new ArrayList<LinkProxy>();

    /**
     * Each pair of maps gives lookup in both directions between a network object and its proxy.
     */
    private Map<Variable, VariableProxy> variableToProxy = new HashMap<Variable, VariableProxy>();
    private Map<VariableProxy, Variable> proxyToVariable = new HashMap<VariableProxy, Variable>();
    private Map<Link, LinkProxy> linkToProxy = new HashMap<Link, LinkProxy>();
    private Map<LinkProxy, Link> proxyToLink = new HashMap<LinkProxy, Link>();
    private Map<Node, NodeProxy> nodeToProxy = new HashMap<Node, NodeProxy>();

    private Network network;

    /**
     * The name is resolved by the network's variable collection, with matchSuffix passed through,
     * and the variable found is then mapped to its proxy.
     */
    public final VariableProxy getVariableProxy(String name, boolean matchSuffix)
    {
        Variable v = this.network.getVariables().get(name, matchSuffix);
        return this.variableToProxy.get(v);
    }

    public final VariableProxy getVariableProxy(Variable variable)
    {
        return this.variableToProxy.get(variable);
    }

    /**
     * Same two-step lookup as getVariableProxy, but over the network's nodes.
     */
    public final NodeProxy getNodeProxy(String name, boolean matchSuffix)
    {
        Node node = this.network.getNodes().get(name, matchSuffix);
        return this.nodeToProxy.get(node);
    }

    /**
     * Reverse lookup; a proxy not made by this instance gives null.
     */
    public final Variable getVariable(VariableProxy variableProxy)
    {
        return this.proxyToVariable.get(variableProxy);
    }
}
