package com.selreto.data;

import com.selreto.State;
import com.selreto.Variable;

import java.util.HashMap;
import java.util.Map;

/**
 * Finds the states of a variable by name, remembering the names already found.
 */
final class StateResolver {

    private final Variable variable;

    private final Map<String, State> states = new HashMap<String, State>();

    StateResolver(Variable variable) {
        this.variable = variable;
    }

    /**
     * Returns the state with the specified name.
     *
     * @return The state, or null when the name is empty or unknown and its action is MISSING.
     * @throws IllegalArgumentException the name is empty or unknown and its action is ERROR.
     */
    final State resolve(String name, StateNotFoundAction stateNotFoundAction, EmptyStringAction emptyStringAction) {
        if (name.isEmpty()) {
            if (emptyStringAction == EmptyStringAction.MISSING) {
                return null;
            }
            throw new IllegalArgumentException(String.format("Empty state name for variable [%s].", variable.getName()));
        }

        State state = states.get(name);

        if (state == null) {
            state = variable.getStates().get(name);

            if (state == null) {
                if (stateNotFoundAction == StateNotFoundAction.MISSING) {
                    return null;
                }
                throw new IllegalArgumentException(String.format("State [%s] not found in variable [%s].", name, variable.getName()));
            }

            states.put(name, state);
        }

        return state;
    }
}
