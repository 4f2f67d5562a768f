/*
 * Produces pseudo-random numbers from a 56-slot integer table: seeding fills and mixes the table,
 * and each draw subtracts two table entries a fixed distance apart, stores the result back and
 * advances both indices.
 */
package com.selreto;

import java.util.Random;

/**
 * Default random number generator.
 */
public final class RandomDefault implements RandomNumberGenerator {

	/**
     * Create new instance, seeded from a java.util.Random value.
     */
    public RandomDefault() {
		this(new Random().nextInt());
	}

    /**
     * Create new instance.
     *
     * @param seed seed for initializing the random number generator.
     */
	public RandomDefault(int seed) {
        seedState(seed);
	}

    private void seedState(int seed) {
        // Integer.MIN_VALUE is replaced because Math.abs leaves it negative.
        long last = 161803398 - (seed == Integer.MIN_VALUE ? Integer.MAX_VALUE : Math.abs(seed));
        int next = 1;
        state[55] = (int)last;
        for (int i = 1; i < 55; i++)
        {
            // Since 21 and 55 share no factor, i from 1 to 54 visits each slot 1 to 54 exactly
            // once.
            int index = (21 * i) % 55;
            state[index] = next;
            next = (int)(last - next);
            if (next < 0)
            {
                next += Integer.MAX_VALUE;
            }
            last = state[index];
        }
        for (int j = 1; j < 5; j++)
        {
            for (int k = 1; k < 56; k++)
            {
                state[k] -= state[1 + ((k + 30) % 55)];
                if (state[k] < 0)
                {
                    state[k] += Integer.MAX_VALUE;
                }
            }
        }
        // Slot 0 is never read; the first draw moves these to 1 and 22, keeping them 21 apart as
        // they wrap.
        firstIndex = 0;
        secondIndex = 21;
    }

    private int firstIndex;
	private int secondIndex;
	private int[] state = new int[56];

	@Override
	public final double nextDouble() {
		return nextRaw() * 4.656612875245797E-10;
	}

	@Override
	public final int nextInt(int minValue, int maxValue) {
		if (minValue > maxValue) {
			throw new IllegalArgumentException("minValue cannot be greater than maxValue");
		}

		// Computed in long so maxValue minus minValue cannot overflow int; for -5 and 5 the range
		// is 10, and a draw of 0.37 gives 3 + -5 = -2.
		long range = (long)maxValue - minValue;
		if (range <= Integer.MAX_VALUE) {
			return (int)(nextDouble() * range) + minValue;
		}

        throw new IllegalArgumentException("Range between minValue and maxValue too large");
	}

	private int nextRaw() {
		int firstIndexT = firstIndex;
		int secondIndexT = secondIndex;

		if (++firstIndexT >= 56) {
            firstIndexT = 1;
        }

		if (++secondIndexT >= 56) {
            secondIndexT = 1;
        }

		int value = state[firstIndexT] - state[secondIndexT];

		if (value == Integer.MAX_VALUE) {
            value--;
        }
		if (value < 0) {
            value += Integer.MAX_VALUE;
        }

		state[firstIndexT] = value;

		firstIndex = firstIndexT;
		secondIndex = secondIndexT;

		return value;
	}

}
