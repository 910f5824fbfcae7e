package com.cytario.prontoforms.math;

/**
 * Folds a column of repeat-row values into one footer value: feed each value to aggregate, then
 * read getFinalValue. An aggregation with no defined result gives NaN.
 */
public abstract class Aggregation {

    public abstract void aggregate(double value);

    public abstract double getFinalValue();
}
