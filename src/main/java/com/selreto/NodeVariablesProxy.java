package com.selreto;

import java.util.ArrayList;
import java.util.List;

@ExpressionTypePresent
final class NodeVariablesProxy {

    @ExpressionMemberPresent
    public final int Count;

    private List<VariableProxy> variables = new ArrayList<>();
    private Node node;
    /**
     * The proxy list must be at least as long as the node's variables and aligned with them by
     * index, because Get(name) looks up by the variable's position in the node.
     */
    NodeVariablesProxy(Node node, NodeProxy parent, List<VariableProxy> variables) {
        this.node = node;
        for (int n = 0; n < node.getVariables().size(); n++) {
            this.variables.add(variables.get(n));
        }
        Count = node.getVariables().size();
    }

    @ExpressionMemberPresent
    public final VariableProxy Get(int ix) {
        return variables.get(ix);
    }

    @ExpressionMemberPresent
    public final VariableProxy Get(String name, boolean throwIfNotFound) {
        // An unknown name returns null, or throws if throwIfNotFound is true.
        Variable v = node.getVariables().get(name, throwIfNotFound);
        if (v == null) {
            return null;
        }
        return variables.get(node.getVariables().indexOf(v));
    }

    @ExpressionMemberPresent
    public final VariableProxy First() {
        // First and Last throw IndexOutOfBoundsException for a node with no variables.
        return variables.get(0);
    }

    @ExpressionMemberPresent
    public final VariableProxy Last() {
        return variables.get(variables.size()-1);
    }
}
