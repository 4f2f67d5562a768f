/*
 * Holds one variable's elimination score and orders variables by it: lower rank first, then
 * non-delayed before delayed, then unlocked before locked among delayed ones, then a zero count
 * before a positive count, then a smaller sum, then a smaller log sum. Each mutator that really
 * changes the score, the delay flag or the lock calls the listener with the variable index, so the
 * owner can move the variable to its new place in an ordered queue. Scores start from values the
 * owner supplies and stay current through matching add and remove calls.
 */
package com.selreto.inference;

import com.selreto.IndexCallback;

/** A single variable in the queue. Supplies the scoring and flags used by the ordering/selection. */
final class Candidate
{
    // natural logarithms of 0..100
    private static final double[] logTable = {Double.NEGATIVE_INFINITY, 0.0, 0.6931471805599453, 1.0986122886681098,
            1.3862943611198906, 1.6094379124341003, 1.791759469228055, 1.9459101490553132, 2.0794415416798357,
            2.1972245773362196, 2.302585092994046, 2.3978952727983707, 2.4849066497880004, 2.5649493574615367,
            2.6390573296152584, 2.70805020110221, 2.772588722239781, 2.833213344056216, 2.8903717578961645,
            2.9444389791664403, 2.995732273553991, 3.044522437723423, 3.091042453358316, 3.1354942159291497,
            3.1780538303479458, 3.2188758248682006, 3.258096538021482, 3.295836866004329, 3.332204510175204,
            3.367295829986474, 3.4011973816621555, 3.4339872044851463, 3.4657359027997265, 3.4965075614664802,
            3.5263605246161616, 3.5553480614894135, 3.58351893845611, 3.6109179126442243, 3.6375861597263857,
            3.6635616461296463, 3.6888794541139363, 3.713572066704308, 3.7376696182833684, 3.7612001156935624,
            3.784189633918261, 3.8066624897703196, 3.828641396489095, 3.8501476017100584, 3.871201010907891,
            3.8918202981106265, 3.912023005428146, 3.9318256327243257, 3.9512437185814275, 3.970291913552122,
            3.9889840465642745, 4.007333185232471, 4.02535169073515, 4.04305126783455, 4.060443010546419,
            4.07753744390572, 4.0943445622221, 4.110873864173311, 4.127134385045092, 4.143134726391533,
            4.1588830833596715, 4.174387269895637, 4.189654742026425, 4.204692619390966, 4.219507705176107,
            4.23410650459726, 4.248495242049359, 4.2626798770413155, 4.276666119016055, 4.290459441148391,
            4.30406509320417, 4.31748811353631, 4.330733340286331, 4.343805421853684, 4.356708826689592,
            4.3694478524670215, 4.382026634673881, 4.394449154672439, 4.406719247264253, 4.418840607796598,
            4.430816798843313, 4.442651256490317, 4.454347296253507, 4.465908118654584, 4.477336814478207,
            4.48863636973214, 4.499809670330265, 4.51085950651685, 4.5217885770490405, 4.532599493153256,
            4.543294782270004, 4.553876891600541, 4.564348191467836, 4.574710978503383, 4.584967478670572,
            4.59511985013459, 4.605170185988092};
    /**
     * Values up to and including this bound come from logTable; larger values fall back to
     * Math.log.
     */
    private static final int logTableLimit = 100;


    /**
     * Number of values currently added through add; at equal rank and delay state, a count of zero
     * sorts ahead of any positive count.
     */
    private int count = 0;
    /**
     * Running total of the values passed to add minus those passed to remove.
     */
    private double sum = 0.0;
    /**
     * Running total of the logs from addLog minus those from removeLog, so it is the log of the
     * product of the added values; for example, adding 4, 2 and 3 gives ln 24.
     */
    private double logSum = 0.0;

    private int index;
    private int rank;
    /**
     * A delayed candidate sorts after every non-delayed one of the same rank; clearDelayed is the
     * only way back.
     */
    private boolean delayed;
    /**
     * Set once by lock and never cleared here; compare looks at it only when both candidates are
     * delayed.
     */
    private boolean locked;
    /**
     * Called with index after each score or state change; it stays null until setListener, so
     * changes made before that are not reported.
     */
    private IndexCallback<Integer> listener;

    public Candidate(int index, int rank, boolean delayed)
    {
        this.index = index;
        this.rank = rank;
        this.delayed = delayed;
    }

    /**
     * Returns a negative value when a should come first. Keys, in order: rank ascending,
     * non-delayed first, unlocked first when both are delayed, zero count first, then sum and then
     * logSum, both ascending. Example: at equal rank with neither delayed, counts 0 and 2 give -1
     * before the sums are looked at.
     */
    public static int compare(Candidate a, Candidate b)
    {
        int result;
        if (a.rank < b.rank) return -1;
        else if (a.rank == b.rank) result = 0;
        else result = 1;
        if (result != 0) return result; // rank

        if (!a.delayed && b.delayed) return -1;
        if (a.delayed && !b.delayed) return +1;
        if (a.delayed && b.delayed)
        {
            if (!a.locked && b.locked) return -1;
            else
            if (a.locked && !b.locked) return +1;
        }

        if (a.count == 0 && b.count > 0) return -1;
        if (a.count > 0 && b.count == 0) return +1;
        result = Double.compare(a.sum, b.sum);
        if (result != 0)
        {
            return result;
        }
        return Double.compare(a.logSum, b.logSum);
    }

    public final int getIndex()
    {
        return index;
    }

    public final boolean isDelayed()
    {
        return delayed;
    }

    /**
     * Returns early when not delayed, so the listener fires only on a real change.
     */
    public final void clearDelayed(boolean notify)
    {
        if (!delayed)
        {
            return;
        }
        delayed = false;

        if (listener != null)
        {
            listener.invoke(index);
        }
    }

    /**
     * Locks at most once; the listener fires only on the first call.
     */
    public final void lock(boolean notify)
    {
        if (locked)
        {
            return;
        }
        locked = true;

        if (listener != null)
        {
            listener.invoke(index);
        }
    }

    public final void setListener(IndexCallback<Integer> listener)
    {
        this.listener = listener;
    }

    /**
     * Adds the natural log of value to logSum, from the precomputed table for values up to 100 and
     * from Math.log above that.
     */
    public final void addLog(int value)
    {
        if (value > logTableLimit)
        {
            logSum += Math.log(value);
        }
        else
        {
            logSum += logTable[value];
        }
        if (listener != null)
        {
            listener.invoke(index);
        }
    }

    /**
     * Reverses an earlier addLog of the same value.
     */
    public final void removeLog(int value)
    {
        if (value > logTableLimit)
        {
            logSum -= Math.log(value);
        }
        else
        {
            logSum -= logTable[value];
        }
        // The -0.5 margin lets rounding error from many additions and subtractions pass, so only a
        // clearly negative total throws.
        if (logSum < -0.5)
        {
            throw new IllegalStateException("Value cannot be less than one.");
        }
        if (listener != null)
        {
            listener.invoke(index);
        }
    }

    /**
     * Counts one more value and adds it to sum.
     */
    public final void add(double value)
    {
        count += 1;
        sum += value;
        if (listener != null)
        {
            listener.invoke(index);
        }
    }

    /**
     * Reverses add; it throws when count drops below zero or sum drops clearly below zero, after
     * both fields have already been changed.
     */
    public final void remove(double value)
    {
        count -= 1;
        sum -= value;
        if (count < 0)
        {
            throw new IllegalStateException("Value cannot be negative.");
        }
        if (sum < -0.5)
        {
            throw new IllegalStateException("Value cannot be negative");
        }
        if (listener != null)
        {
            listener.invoke(index);
        }
    }

    public final int getCount()
    {
        return count;
    }

}
