package com.selreto.inference;

import com.selreto.Node;

import java.util.Map;

/**
 * The state of the light single policy updating path: a copy of the network without the leaf
 * utility, its engine, and the nodes that stand in for the leaf utility's links.
 */
final class SyntaxFacts
{

    Inference inference;
    NetworkCopy networkCopy;
    Map<String, Node> linkNodes;

}
