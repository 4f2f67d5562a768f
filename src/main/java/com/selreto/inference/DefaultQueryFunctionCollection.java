package com.selreto.inference;

import com.selreto.Network;
import java.util.ArrayList;

/**
 * A list of query functions. The engine checks them against its network when it queries.
 */
public final class DefaultQueryFunctionCollection extends ArrayList<QueryFunction> implements QueryFunctionCollection {

    private static final long serialVersionUID = 1L;

    public DefaultQueryFunctionCollection(Network network) {
    }

    @Override
    public final QueryFunction add(QueryFunctionOutput functionOutput) {
        QueryFunction queryFunction = new QueryFunction(functionOutput);
        add(queryFunction);
        return queryFunction;
    }
}
