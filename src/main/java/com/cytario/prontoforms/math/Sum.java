/*
 * Running total of every aggregated value.
 */
package com.cytario.prontoforms.math;

public class Sum extends Aggregation {

    private double mSum = 0;

    @Override
    public void aggregate(double value) {
        // For example, 2.5 and then -1 leave 1.5.
        mSum += value;
    }

    /**
     * 0 when no value was given.
     */
    @Override
    public double getFinalValue() {
        return mSum;
    }
}
