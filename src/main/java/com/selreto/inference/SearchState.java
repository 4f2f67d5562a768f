/*
 * Carries a step counter and five index lists that one elimination step fills and a callback
 * reads. The getters return the held lists themselves, so the owner can clear and refill them
 * between steps while the same state object stays valid.
 */
package com.selreto.inference;

/*package*/ final class SearchState
{
    /**
     * Starts at zero and changes only when the owner calls setLevel.
     */
    private int level;
    private IndexList pending;
    private IndexList active;
    private IndexList done;
    private IndexList skipped;
    private IndexList temp;


    SearchState(IndexList pending,
                IndexList active,
                IndexList done,
                IndexList skipped,
                IndexList temp)
    {
        this.pending = pending;
        this.active = active;
        this.done = done;
        this.skipped = skipped;
        this.temp = temp;
    }

    public final int getLevel()
    {
        return level;
    }

    public final void setLevel(int value)
    {
        level = value;
    }

    public final IndexList getPending()
    {
        return pending;
    }

    public final IndexList getActive()
    {
        return active;
    }

    public final IndexList getDone()
    {
        return done;
    }

    public final IndexList getSkipped()
    {
        return skipped;
    }

    public final IndexList getTemp()
    {
        return temp;
    }

}
