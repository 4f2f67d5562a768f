/*
 * Exposes a node's variables to expressions as proxies held in the node's own variable order, so a
 * position in the node's collection is also a position in the proxy list.
 */
package com.selreto.inference;

import com.selreto.Node;
import com.selreto.Variable;

import java.util.ArrayList;
import java.util.List;

@ExpressionTypePresent
final class NodeVariablesProxy
{

    private List<VariableProxy> variables = new ArrayList<>();
    private Node node;

    public @ExpressionMemberPresent final int Count;

    NodeVariablesProxy(Node node, NodeProxy proxy, List<VariableProxy> list) {

        this.node = node;
        
        // Takes only as many proxies from the front of the list as the node has variables, so the
        // list must hold at least that many, in the node's order.
        for(int i = 0; i < node.getVariables().size(); i++)
        {
            variables.add(list.get(i));
        }

        this.Count = node.getVariables().size();
    }

    public final @ExpressionMemberPresent VariableProxy Get(int index) {
        return variables.get(index);
    }

    public final @ExpressionMemberPresent VariableProxy Get(String shortName, boolean throwIfNotFound) {

        Variable variable;
        // Returns null only when the name is not found and throwIfNotFound is false.
        variable = node.getVariables().get(shortName, throwIfNotFound);
        if (variable == null) {
            return null;
        }

        // The proxies are in the node's variable order.
        return variables.get(node.getVariables().indexOf(variable));
    }

    /**
     * Throws IndexOutOfBoundsException when the node has no variables, as does Last.
     */
    public final @ExpressionMemberPresent VariableProxy First() {
        return variables.get(0);
    }

    public final @ExpressionMemberPresent VariableProxy Last() {
        return variables.get(variables.size() - 1);
    }

}
