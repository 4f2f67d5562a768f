package com.selreto.learning.structure;

import com.selreto.Node;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The endpoints of the PC link graph, in the order their nodes were first seen, with a lookup by
 * node.
 */
final class EndpointList
{
    private final List<EdgeEndpoint> endpoints = new ArrayList<EdgeEndpoint>();
    private final Map<Node, EdgeEndpoint> byNode = new HashMap<Node, EdgeEndpoint>();

    /**
     * Returns the endpoint of the node, adding one when the node has none yet.
     */
    final EdgeEndpoint add(Node node)
    {
        EdgeEndpoint endpoint = byNode.get(node);
        if (endpoint == null)
        {
            endpoint = new EdgeEndpoint(node);
            byNode.put(node, endpoint);
            endpoints.add(endpoint);
        }
        return endpoint;
    }

    public final int size()
    {
        return endpoints.size();
    }

    public final EdgeEndpoint get(int index)
    {
        return endpoints.get(index);
    }

    /**
     * Null when the node has no endpoint.
     */
    public final EdgeEndpoint find(Node node)
    {
        return byNode.get(node);
    }
}
