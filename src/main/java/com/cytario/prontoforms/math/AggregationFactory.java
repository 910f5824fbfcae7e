/*
 * Maps an aggregation type name to a new instance of the matching Aggregation subclass. It returns
 * null for a null or unrecognized name, and the match is case-sensitive, so "sum" also yields
 * null.
 */
package com.cytario.prontoforms.math;

public class AggregationFactory {

    public static Aggregation create(String type) {
        if (type == null)
            return null;
        
        switch(type){
            case "Sum":
                return new Sum();
            case "Count":
                return new Count();
            case "Min":
                return new Min();
            case "Max":
                return new Max();
            case "Average":
                return new Average();
            case "StandardDeviation":
                return new StandardDeviation();
            default:
                return null;
        }
    }
}
