/*
 * A numeric exception rule holding a text minimum and maximum, compared by value in equals and
 * hashCode.
 */
package com.cytario.forms.manage.models.formdefinitions;

import java.util.Objects;

/**
 * Bounds are kept as text and either may be null; both are exclusive.
 */
public class ValidationExceptionNumericRule extends ValidationExceptionRule {

    public static final String TYPE = "Numeric";

    private String min;
    private String max;

    public String getMin() {
        return min;
    }

    public String getMax() {
        return max;
    }

    @Override
    public int hashCode() {
        return Objects.hash(min, max);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses getClass, not instanceof, so a subclass never equals this class. The bounds compare
        // as text, so min "1" and min "1.0" differ, while two null maxima match.
        if (o == null || getClass() != o.getClass()) return false;
        ValidationExceptionNumericRule rule = (ValidationExceptionNumericRule) o;
        return Objects.equals(min, rule.min) && Objects.equals(max, rule.max);
    }
}
