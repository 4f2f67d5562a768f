package com.selreto;

import java.util.List;

/**
 * Maps positions in one list of contexts to the positions of the same variables, at the same
 * times, in a sorted list.
 */
public final class VariableMap {

    private final int[] map;

    /**
     * @param sortedTarget the list positions are mapped to.
     * @param other the list positions are mapped from; each of its contexts must be in the target.
     */
    public VariableMap(List<VariableContext> sortedTarget, List<VariableContext> other) {
        map = new int[other.size()];
        for (int n = 0; n < map.length; n++) {
            VariableContext c = other.get(n);
            map[n] = -1;
            for (int k = 0; k < sortedTarget.size() && map[n] < 0; k++) {
                if (sortedTarget.get(k).matches(c.getVariable(), c.getTime())) {
                    map[n] = k;
                }
            }
            if (map[n] < 0) {
                throw new IllegalArgumentException(String.format("Variable [%s] is not in the target.", c.getVariable().getName()));
            }
        }
    }

    /**
     * Gets the position in the target of the context at the position in the other list.
     */
    public final int get(int index) {
        return map[index];
    }
}
