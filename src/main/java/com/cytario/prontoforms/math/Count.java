package com.cytario.prontoforms.math;

/**
 * Counts the values given, whatever they are.
 */
public class Count extends Aggregation {

    private long mCount = 0;

    @Override
    public void aggregate(double value) {
        mCount++;
    }

    @Override
    public double getFinalValue() {
        return mCount;
    }
}
