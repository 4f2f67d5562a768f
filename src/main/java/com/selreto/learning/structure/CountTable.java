/*
 * Defines read access to a three-dimensional table of counts indexed by row, column and slice,
 * with totals for each slice.
 */
package com.selreto.learning.structure;

interface CountTable
{
    int getRowCount();
    int getColumnCount();
    int getSliceCount();
    double getCount(int x, int y, int z);
    double getRowTotal(int x, int z);
    double getColumnTotal(int y, int z);
    double getSliceTotal(int z);
}
