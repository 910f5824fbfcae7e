/*
 * Keeps the largest aggregated value. It starts at NaN so the first value always replaces it, and
 * it returns NaN if nothing was aggregated.
 */
package com.cytario.prontoforms.math;

public class Max extends Aggregation {

    private double mValue = Double.NaN;

    @Override
    public void aggregate(double value) {
       if (value > mValue || Double.isNaN(mValue))
           mValue = value;
    }

    @Override
    public double getFinalValue() {
        return mValue;
    }
}
