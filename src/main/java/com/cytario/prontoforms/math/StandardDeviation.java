package com.cytario.prontoforms.math;

/**
 * Sample standard deviation (divides by n - 1), computed with Welford's running mean so large
 * values keep their precision. NaN with fewer than two values.
 */
public class StandardDeviation extends Aggregation {

    private long mCount = 0;
    private double mMean = 0;
    private double mSquares = 0;

    @Override
    public void aggregate(double value) {
        mCount++;
        double delta = value - mMean;
        mMean += delta / mCount;
        mSquares += delta * (value - mMean);
    }

    @Override
    public double getFinalValue() {
        return mCount < 2 ? Double.NaN : Math.sqrt(mSquares / (mCount - 1));
    }
}
