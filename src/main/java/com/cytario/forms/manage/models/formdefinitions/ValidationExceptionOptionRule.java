/*
 * Validation exception rule listing option ids, with value equality based on that list alone.
 */
package com.cytario.forms.manage.models.formdefinitions;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class ValidationExceptionOptionRule extends ValidationExceptionRule {

    public static final String TYPE = "Option";

    private List<String> optionIds = Collections.emptyList();

    public List<String> getOptionIds() {
        return optionIds;
    }

    @Override
    public int hashCode() {
        // Hashes only optionIds, matching equals, so two rules with equal lists always share a
        // hash code.
        return Objects.hash(optionIds);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing with getClass rather than instanceof means an instance never equals an
        // instance of a subclass.
        if (o == null || getClass() != o.getClass()) return false;
        ValidationExceptionOptionRule rule = (ValidationExceptionOptionRule) o;
        // The inherited type is ignored, and list equality depends on order: ["a","b"] equals
        // ["a","b"] but not ["b","a"].
        return Objects.equals(optionIds, rule.optionIds);
    }
}
