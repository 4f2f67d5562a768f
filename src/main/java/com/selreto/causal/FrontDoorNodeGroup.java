/*
 * Holds nodes behind a read-only view, which still shows later changes made to the constructor's
 * list.
 */
package com.selreto.causal;

import com.selreto.Node;

import java.util.Collections;
import java.util.List;

final class FrontDoorNodeGroup
{
    private List<Node> nodes;

    FrontDoorNodeGroup(List<Node> nodes)
    {
        this.nodes = Collections.unmodifiableList(nodes);
    }

    public final List<Node> getNodes()
    {
        return this.nodes;
    }
}
