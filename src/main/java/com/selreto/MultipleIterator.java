/*
 * Walks every joint state combination of a set of variable contexts like an odometer, with the
 * last variable changing fastest. For each combination it writes into subsetRows the row index
 * that combination has in each subset's table, then runs the callback. The first iterate builds
 * the sorted, deduplicated union of the subsets and hands it to the second, which computes
 * per-subset strides once and then updates rows by addition only.
 */
package com.selreto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Provides a way to iterate over multiple subsets of variables at the same time.
 */
public final class MultipleIterator
{

    /**
     * Runs once per combination and should read subsetRows during the call, because the same array
     * is overwritten for the next combination.
     */
    public interface Combination
    {
        void execute();
    }
    
    private MultipleIterator()
    {
      
    }
   
    /**
     * Iterates over the combinations of the union of {@code subsets}, updating {@code subsetRows} with the row index of each subset for the current combination.
     */
    static public void iterate(VariableContextCollection[] subsets, int[] subsetRows, Combination combination)
    {
        // Holds the keys of contexts already placed in the union, so a variable at a given time
        // that appears in several subsets enters the union once.
        Map<Integer,Boolean> added = new HashMap<>();
        List<VariableContext> union = new ArrayList<>();
        Network network = null;
        int networkVariableCount = 0;
        
        for (VariableContextCollection subset : subsets) {
            
            for (int i = 0; i < subset.size(); i++) {
                
                VariableContext variableContext = subset.get(i);
                Variable variable = variableContext.getVariable();
                
                Integer time = variableContext.getTime();
                
                // The first context fixes the network and its variable count, and every later
                // context is checked against that network.
                if (network == null) {
                    
                    network = variable.getNode().getNetwork();
                    networkVariableCount = network.getVariables().size();
                    
                } else {
                    
                    if (variable.getNode() == null)
                    {
                        throw new UnsupportedOperationException("Method does not support variables that do not belong to a network.");
                    }
                    
                    if (variable.getNode().getNetwork() != network)
                    {
                        throw new IllegalStateException("Variables from different networks not supported.");
                    }
                }
                
                int key = NetworkHelper.contextKey(variable, time, networkVariableCount);
                
                if (!added.containsKey(key)) {
                    
                    added.put(key, true);
                    
                    union.add(variableContext);
                }
            }
        }
        
        // The union is sorted so its order matches the ordering the second iterate expects between
        // the superset and each subset.
        VariableContext[] arr = union.toArray(new VariableContext[union.size()]);
        
        ContextUtil.sortContexts(arr);
        
        VariableContextCollection union2 = new VariableContextCollection(arr,false);
        
        iterate(union2, subsets, subsetRows, combination);
        
    }
    
    /**
     * Iterates over the combinations of {@code supersetVariables}, updating {@code subsetRows} with the row index of each of the {@code subsets} for the current combination.
     * The {@code supersetVariables} must contain the variables of each of the {@code subsets}, in the same ordering.
     */
    static public void iterate(VariableContextCollection supersetVariables, VariableContextCollection[] subsets, int[] subsetRows, Combination combination)
    {
        if (supersetVariables == null) {
            throw new NullPointerException("supersetVariables");
        }
        
        if (subsets == null) {
            throw new NullPointerException("subsets");
        }
        
        if (subsetRows == null) {
            throw new NullPointerException("subsetRows");
        }
        
        int supersetVariablesCount = supersetVariables.size();
        
        int numSubsets = subsets.length;
        
        // Rows start at zero, the row of the all-zero combination where every counter also starts.
        for (int i = 0; i < subsetRows.length; i++)
        {
            subsetRows[i] = 0;
        }
        
        // With no variables there is exactly one empty combination, so the callback runs once with
        // every row at zero.
        if (supersetVariablesCount == 0) {
            
            combination.execute();
            return;
        }
        
        int[] lastState = new int[supersetVariablesCount];
        int[][] elementSize = new int[numSubsets][];
        int[][] incrementSize = new int[numSubsets][];
        
        for (int i = 0; i < numSubsets; i++)
        {
            elementSize[i] = new int[supersetVariablesCount];
            incrementSize[i] = new int[supersetVariablesCount];
        }
        
        // A variable's stride in subset j is the product of the state counts of the subset
        // variables after it, which is the row-major layout with the last variable fastest. Take a
        // subset (A with 2 states, B with 3): A has stride 3 and B has stride 1, so A=1, B=2 sits
        // at row 1*3+2=5. If the subset lacks the variable, its stride stays 0 and that subset's
        // row does not move.
        for (int i = supersetVariablesCount - 1; i >= 0; i--)
        {
            VariableContext variableContext = supersetVariables.get(i);
            
            lastState[i] = variableContext.getVariable().getStates().size() - 1;
            
            Variable variable = variableContext.getVariable();
            Integer time = variableContext.getTime();
            
            for (int j = 0; j < numSubsets; j++)
            {
                VariableContextCollection subset = subsets[j];
                
                int subsetVariablesCount = subset.size();
                
                int columnIndex = subset.indexOf(variable, time);
                
                if (columnIndex >= 0)
                {
                    int sizeTemp = 1;
                    
                    for (int k = subsetVariablesCount - 1; k > columnIndex; k--)
                    {
                        VariableContext subsetVariableContext = subset.get(k);
     
                        int count = subsetVariableContext.getVariable().getStates().size();
                        sizeTemp *= count;
                    }
                    
                    elementSize[j][i] = sizeTemp;
                    // Offset a row has gained by the time this variable reaches its last state; it
                    // is subtracted when the counter wraps back to 0. For B with 3 states and
                    // stride 1, the row rises by 2 and then drops by 2 on the wrap.
                    incrementSize[j][i] = sizeTemp * lastState[i];
                    
                }
            }
            
        }
        
        int[] counter = new int[supersetVariablesCount];
        
        // After each callback the rightmost counter at its last state wraps to 0 and carries left,
        // and the first counter below its last state increments, which ends the step. For A(2) and
        // B(3), the counters visit 00, 01, 02, 10, 11 and 12, so the callback runs six times.
        while (true)
        {
            combination.execute();
            
            int i = supersetVariablesCount - 1;
            
            while (i >= 0)
            {
                if (counter[i] == lastState[i])
                {
                    // A carry out of the first variable means every combination has been visited.
                    if (i == 0) {
                        return; // exit
                    }
                    
                    counter[i] = 0;
                    
                    for (int j = 0; j < numSubsets; j++)
                    {
                        subsetRows[j] -= incrementSize[j][i];
                    }
                    --i;
                    
                } else
                {
                    counter[i] = counter[i] + 1;
                    
                    for (int j = 0; j < numSubsets; j++)
                    {
                        subsetRows[j] += elementSize[j][i];
                    }
                    break;
                }
            }
        }
        
    }
    
}
