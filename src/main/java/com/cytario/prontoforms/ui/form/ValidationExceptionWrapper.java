/*
 * Pairs a ValidationException with its category's position in a list and, when possible, with the
 * position of the numeric rule whose bounds match a recorded answer exception. create finds the
 * exception and category by identifier, and getPassedRuleIndex finds the rule by min and max.
 * Wrappers order by category index, so sorting a list groups them in category-list order.
 */
package com.cytario.prontoforms.ui.form;

import com.cytario.forms.manage.models.datarecords.AnswersMetadataException;
import com.cytario.forms.manage.models.formdefinitions.ValidationException;
import com.cytario.forms.manage.models.formdefinitions.ValidationExceptionCategory;
import com.cytario.forms.manage.models.formdefinitions.ValidationExceptionNumericRule;
import com.cytario.forms.manage.models.formdefinitions.ValidationExceptionRule;
import com.cytario.prontoforms.utils.LangUtils;

import java.util.List;
import java.util.Objects;

public class ValidationExceptionWrapper implements Comparable<ValidationExceptionWrapper> {
    private ValidationException mException;
    /**
     * Null when no numeric rule matched; otherwise an index into mException's rule list.
     */
    private Integer mPassedRuleIndex;
    /**
     * Position within the category list given to create, not an identifier.
     */
    private int mExceptionCategoryIndex;

    /**
     * Returns null if answersException is null, if no validation exception has its question
     * exception id, or if that exception's category is not in the list. The first match in list
     * order wins.
     */
    public static ValidationExceptionWrapper create(AnswersMetadataException answersException,
                                                    List<ValidationException> validationExceptions,
                                                    List<ValidationExceptionCategory> exceptionCategories) {
        if (answersException == null) {
            return null;
        }

        for (final ValidationException validationException : validationExceptions) {
            if (LangUtils.equals(validationException.getIdentifier(), answersException.getQuestionExceptionId())) {
                // An indexed loop keeps i, the category's position, which becomes the ordering
                // key.
                for (int i = 0; i < exceptionCategories.size(); i++) {
                    final ValidationExceptionCategory exceptionCategory = exceptionCategories.get(i);
                    if (LangUtils.equals(exceptionCategory.getIdentifier(), validationException.getExceptionId())) {
                        Integer passedRuleIndex = getPassedRuleIndex(answersException, validationException);
                        return new ValidationExceptionWrapper(validationException, passedRuleIndex, i);
                    }
                }
            }
        }
        return null;
    }

    private static Integer getPassedRuleIndex(AnswersMetadataException answersException, ValidationException validationException) {
        // The rules are searched only when the answer recorded at least one bound.
        if (answersException.getMin() != null || answersException.getMax() != null) {
            for (int i = 0; i < validationException.getRules().size(); i++) {
                final ValidationExceptionRule exceptionRule = validationException.getRules().get(i);
                if (exceptionRule instanceof ValidationExceptionNumericRule) {
                    ValidationExceptionNumericRule numRule = (ValidationExceptionNumericRule) exceptionRule;
                    // The answer's bounds go through LangUtils.parseString before comparing, and
                    // both min and max must match. For example, with rules [text, numeric 1..5,
                    // numeric 0..10] and an answer min 0 and max 10, the result is 2.
                    if (LangUtils.equals(numRule.getMin(), LangUtils.parseString(answersException.getMin())) && LangUtils.equals(numRule.getMax(), LangUtils.parseString(answersException.getMax()))) {
                        return i;
                    }
                }
            }
        }
        return null;
    }

    public ValidationExceptionWrapper(ValidationException exception, Integer passedRuleIndex, int exceptionCategoryIndex) {
        mException = exception;
        mPassedRuleIndex = passedRuleIndex;
        mExceptionCategoryIndex = exceptionCategoryIndex;
    }

    public ValidationException getException() {
        return mException;
    }

    /**
     * The rule index is kept when the exception is replaced, so getPassedRule then indexes into
     * the new exception's rules.
     */
    public void setException(ValidationException exception) {
        mException = exception;
    }

    public ValidationExceptionRule getPassedRule() {
        // Looks the rule up by index on each call rather than storing the rule itself.
        return mPassedRuleIndex != null ? mException.getRules().get(mPassedRuleIndex) : null;
    }

    public int getExceptionCategoryIndex() {
        return mExceptionCategoryIndex;
    }

    @Override
    public int hashCode() {
        return Objects.hash(mException, mPassedRuleIndex, mExceptionCategoryIndex);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ValidationExceptionWrapper that = (ValidationExceptionWrapper) o;

        if (mExceptionCategoryIndex != that.mExceptionCategoryIndex) return false;
        if (!Objects.equals(mException, that.mException)) return false;
        return Objects.equals(mPassedRuleIndex, that.mPassedRuleIndex);
    }

    @Override
    public int compareTo(ValidationExceptionWrapper other) {
        // Only the category index is compared, so two wrappers with the same category compare as 0
        // even when equals returns false.
        return Integer.compare(mExceptionCategoryIndex, other.getExceptionCategoryIndex());
    }
}
