package com.selreto.inference;

/**
 * The result of {@link TreeQuery#query}: the number of parameters of the largest clique the
 * relevance tree would build.
 */
public final class TreeQueryOutput
{

    private final Double treeWidth;

    /**
     * @param treeWidth The largest clique's parameter count, or null when the options did not ask
     *                  for it.
     */
    public TreeQueryOutput(Double treeWidth)
    {
        this.treeWidth = treeWidth;
    }

    /**
     * Gets the largest clique's parameter count, or null when the options did not ask for it.
     */
    public final Double getTreeWidth()
    {
        return treeWidth;
    }

}
