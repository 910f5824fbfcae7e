/*
 * Evaluates a greater-than or less-than condition between a question's answer and a comparison
 * value taken from the OperatorChecker base, which is either another question or a fixed value. At
 * load time validate checks that the two data types can be compared at all. At run time check
 * reduces the comparison to one signed int with the helper that matches the question's type, then
 * reads that sign through the operator.
 */
package com.cytario.prontoforms.form;

import com.cytario.forms.FormLoadException;
import com.cytario.forms.QuestionDataType;
import com.cytario.forms.QuestionWrapper;

class InequalityChecker extends OperatorChecker {

  private final Operator mOperator;

  InequalityChecker(QuestionWrapper question, Operator operator) {
    super(question);
    mOperator = operator;
  }

  @Override
  protected String getOperatorString() {
    switch (mOperator) {
      case GREATER_THAN: {
        return ">";
      }
      case GREATER_THAN_OR_EQUAL_TO: {
        return ">=";
      }

      case LESS_THAN: {
        return "<";
      }
      case LESS_THAN_OR_EQUAL_TO: {
        return "<=";
      }
      // Operators outside the four inequality cases fall back to the enum constant's name instead
      // of a symbol.
      default: {
        return mOperator.name();
      }
    }
  }

  @Override
  public void validate() throws FormLoadException {
    super.validate();
    if (mCompareQuestion != null) {
      QuestionDataType questionDataType = QuestionDataType.fromValue(mQuestion.getDataType());
      QuestionDataType compareDataType = QuestionDataType.fromValue(mCompareQuestion.getDataType());
      // Numeric and duration types are treated as one comparable family, so an integer can be
      // compared with a duration. Two currency questions must also pass assertCurrenciesMatch. Any
      // other type, such as a date, must match the compare question's type exactly.
      if (questionDataType.isNumeric() || questionDataType == QuestionDataType.DURATION) {
        if (!compareDataType.isNumeric() && compareDataType != QuestionDataType.DURATION) {
          throw new FormLoadException(getIncomparableDataTypesString());
        } else if (questionDataType == QuestionDataType.CURRENCY
            && compareDataType == QuestionDataType.CURRENCY) {
          assertCurrenciesMatch();
        }
      } else if (questionDataType != compareDataType) {
        throw new FormLoadException(getIncomparableDataTypesString());
      }
    }
  }

  @Override
  protected boolean isDataTypeSupported(QuestionDataType dataType) {
    return dataType.isNumeric() || dataType.isDateTime() || dataType == QuestionDataType.DURATION;
  }

  @Override
  public boolean check() {
    super.check();
    // An unanswered side throws instead of returning false. With a fixed compare value
    // (mCompareQuestion null), only this question has to be answered.
    if (!mQuestion.isAnswered() || mCompareQuestion != null && !mCompareQuestion.isAnswered()) {
      throw new IncompleteQuestionException();
    }

    String answer = mQuestion.getAnswer();
    String compare = getCompareValue();
    int result;
    QuestionDataType dataType = QuestionDataType.fromValue(mQuestion.getDataType());
    // The comparison helper is picked from this question's type alone; validate has already
    // ensured that the other side is compatible.
    if (dataType.isNumeric()) {
      result = compareNumeric(answer, compare);
    } else if (dataType.isDateTime()) {
      result = compareDateTime(answer, compare);
    } else if (dataType == QuestionDataType.DURATION) {
      result = compareDuration(answer, compare);
    } else {
      throw new IllegalStateException("Illegal data type: " + dataType);
    }

    // The int is only read for its sign, the same way for every operator, so
    // GREATER_THAN_OR_EQUAL_TO is true when result is 0 or positive.
    switch (mOperator) {
      case GREATER_THAN: {
        return result > 0;
      }
      case GREATER_THAN_OR_EQUAL_TO: {
        return result >= 0;
      }
      case LESS_THAN: {
        return result < 0;
      }
      case LESS_THAN_OR_EQUAL_TO: {
        return result <= 0;
      }
      default: {
        throw new IllegalStateException("Wrong operator for InequalityChecker: " + mOperator);
      }
    }
  }
}
