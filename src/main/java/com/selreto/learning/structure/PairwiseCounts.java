package com.selreto.learning.structure;

import com.selreto.Table;
import com.selreto.TableIterator;

/**
 * A cube of counts for two variables and one or more configurations
 * from the other variables.
 */
final class PairwiseCounts implements CountTable {
	private Table table;
	private int configCount;
	private int firstStates, secondStates;
    private int firstVariable, secondVariable;
	private double[][][] jointCounts;
	private double[][] firstCounts, secondCounts;
    private double[] firstMarginal, secondMarginal, configMarginal;

    /**
     * Constructor
     * @param table
     * @param firstVariable
     * @param secondVariable
     */
    public PairwiseCounts(Table table, int firstVariable, int secondVariable, double columns) {
        if (table == null) {
            throw new NullPointerException();
        }
        if (firstVariable < 0 || firstVariable >= table.getSortedVariables().size()) {
            throw new IllegalArgumentException();
        }
        if (secondVariable < 0 || secondVariable >= table.getSortedVariables().size()) {
            throw new IllegalArgumentException();
        }
        this.table = table;
        this.firstVariable = firstVariable;
        this.secondVariable = secondVariable;
        firstStates = table.getSortedVariables().get(this.firstVariable).getVariable().getStates().size();
        secondStates = table.getSortedVariables().get(this.secondVariable).getVariable().getStates().size();

		// need a contiguous index for other indices
        // so we can construct jagged arrays later
		int[] otherIndices = new int[table.getSortedVariables().size() - 2];
		int[] otherStates = new int[otherIndices.length];
        // otherIndices[c] holds the stride of the c-th remaining variable, which is the product of
        // the earlier remaining state counts. otherStates[c] holds its position in the table.
        // Example: remaining variables with 2 and 3 states give strides 1 and 2 and configCount 6,
        // and states (1, 2) map to slice 1*1 + 2*2 = 5.
        int c = 0;
        // With only the two variables, configCount stays 1 and there is a single slice.
        configCount = 1;
        for (int i = 0; i < table.getSortedVariables().size(); i++)
		{
            if (i != firstVariable && i != secondVariable) {

                int states = table.getSortedVariables().get(i).getVariable().getStates().size();

                otherIndices[c] = configCount;
				configCount *= states;
				otherStates[c] = i;
				c++;
			}
		}

		jointCounts = new double[configCount][][];
		configMarginal = new double[configCount];

		firstMarginal = new double[firstStates];
        secondMarginal = new double[secondStates];

		firstCounts = new double[configCount][];
		secondCounts = new double[configCount][];

		for (int config = 0; config < configCount; config++)
		{
			jointCounts[config] = new double[firstStates][];
			firstCounts[config] = new double[firstStates];
			secondCounts[config] = new double[secondStates];

            for (int i = 0; i < firstStates; i++) {
                jointCounts[config][i] = new double[secondStates];
            }
		}

        // Iterating in the table's own sorted order keeps positions in the state array aligned
        // with firstVariable, secondVariable and otherStates.
        TableIterator tableIterator = new TableIterator(table, table.getSortedVariables());

        int[] firstStatesFromArray = new int[table.getSortedVariables().size()];
        int configIndex;

        for (int i = 0; i < table.size(); i++)
		{				
			tableIterator.getStates(firstStatesFromArray);
						
			int firstState = firstStatesFromArray[this.firstVariable];
            int secondState = firstStatesFromArray[this.secondVariable];
									
			configIndex = 0;
			for (int d = 0; d < otherIndices.length; d++)
			{
				configIndex += firstStatesFromArray[otherStates[d]] * otherIndices[d];
			}

			// scaled cell value
			double p = columns * tableIterator.getValue();

			configMarginal[configIndex] += p;

			// These two marginals sum over all slices, unlike the per-slice row and column totals.
			firstMarginal[firstState] += p;
            secondMarginal[secondState] += p;

			firstCounts[configIndex][firstState] += p;
            secondCounts[configIndex][secondState] += p;

            jointCounts[configIndex][firstState][secondState] += p;

			// Advance only after the cell is read, so each of the table.size() cells is visited
			// once.
			tableIterator.increment();
		}
    }

    public final int getFirstVariable(){
        return this.firstVariable;
    }
    public final int getSecondVariable(){
        return this.secondVariable;
    }
	
	/**
	 * Get the table
	 */
	public final Table getTable(){
		return table;
	}

	/**
	 * Row count (first variable)
	 */
	@Override
	public final int getRowCount(){
		return firstStates;
	}

	/**
	 * Column count (second variable)
	 */
	@Override
	public final int getColumnCount(){
		return secondStates;
	}

	/**
	 * The number of slices in the count table.
	 */
	@Override
	public final int getSliceCount(){
		return configCount;
	}

	/**
	 * Get a count.
	 * @param row The row.
	 * @param column The column.
	 * @param slice The slice.
	 */
	@Override
	public final double getCount(int row, int column, int slice){
        return jointCounts[slice][row][column];
	}

	/**
	 * Get the sum across all columns for a specified row and slice.	 
	 */
	@Override
	public final double getRowTotal(int row, int slice){
		return firstCounts[slice][row];
	}

	/**
	 * Get the sum across all rows for a specified column and slice.
	 */
	@Override
	public final double getColumnTotal(int column, int slice){
		return secondCounts[slice][column];
	}

	/**
	 * Get the sum across all cells for a specified slice.
	 */
	@Override
	public final double getSliceTotal(int slice){
		return configMarginal[slice];
	}
}
