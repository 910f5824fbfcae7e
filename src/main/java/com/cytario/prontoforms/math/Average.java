/*
 * Running mean: each value adds to a sum and a count, and the division happens only when the
 * result is read.
 */
package com.cytario.prontoforms.math;

public class Average extends Aggregation {

    private double mSum = 0;
    private long mCount = 0;

    @Override
    public void aggregate(double value) {
        mSum += value;
        mCount++;
    }

    /**
     * NaN when no value was given.
     */
    @Override
    public double getFinalValue() {
        // For example, 2, 4 and 9 give 15 / 3 = 5.
        return mCount == 0 ? Double.NaN : mSum / mCount;
    }
}
