/*
 * Loads CLGaussian weights that arrive from XML one value at a time. Each value goes to the
 * current table row, with head and tail indices mapped through VariableMaps built from the given
 * contexts. validate runs after the values and requires the table iterator to have passed exactly
 * every table row.
 */
package com.selreto;

import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

final class GaussianWeightReader implements NodeWeightLoader {

    private CLGaussian gaussian;

    private VariableMap tailMap;

    private VariableMap headMap;

    private TableIterator tableIterator;

    private int tailCount;

    private int headCount;

    private int headRow;

    private int tailRow;

    public GaussianWeightReader(CLGaussian gaussian, List<VariableContext> headContexts, List<VariableContext> tailContexts, List<VariableContext> tableContexts) {
        this.gaussian = gaussian;
        headCount = gaussian.getSortedContinuousHead().size();
        tailCount = gaussian.getSortedContinuousTail().size();

        headMap = new VariableMap(gaussian.getSortedContinuousHead(), headContexts);
        tailMap = new VariableMap(gaussian.getSortedContinuousTail(), tailContexts);
        tableIterator = new TableIterator(gaussian.getTable(), tableContexts);
    }

    /**
     * Throws when the number of completed table rows differs from the table size.
     */
    public final void validate(XMLStreamReader reader, Node node) throws XMLStreamException {
        NetworkHelper.check(reader, this);
        if (tableIterator.getRow() != gaussian.getTable().size()) {
            throw new XMLStreamException("Invalid number of weight values for node '" + node.getName() + "'");
        }
    }

    @Override
    public final void addWeight(double value) {

        gaussian.setWeight(tableIterator.getTableRow(),
                headMap.get(headRow),
                tailMap.get(tailRow),
                value);

        // The tail index advances fastest, then the head, then the table row. With 2 heads and 3
        // tails, six values fill one table row before tableIterator.increment.
        tailRow++;
        if (tailRow == tailCount) {
            tailRow = 0;
            headRow++;
            if (headRow == headCount) {
                headRow = 0;
                // end of top level
                tailRow = 0;
                tableIterator.increment();
            }
        }


    }
}
