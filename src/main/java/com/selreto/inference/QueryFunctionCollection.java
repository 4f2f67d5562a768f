package com.selreto.inference;

import java.util.List;

/**
 * The function variables a query evaluates.
 */
public interface QueryFunctionCollection extends List<QueryFunction> {

    /**
     * Adds an enabled query for the function output and returns it.
     */
    QueryFunction add(QueryFunctionOutput functionOutput);
}
