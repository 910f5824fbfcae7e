/*
 * Holds a single-select lookup answer together with the data source row it was picked from. The
 * answer string lives in BasicAnswerProvider, and selectedRow supplies the display text, the row
 * id and the row map that is saved as extra data. setSelectedRow sets both at once. fromJSONAnswer
 * restores the row before the base class reads the answer. isValidRowLoaded reports whether the
 * row still agrees with the answer.
 */
package com.cytario.prontoforms.form;

import com.cytario.forms.DataSourceRow;
import com.cytario.forms.FormLoadException;
import com.cytario.forms.LookupMetadata;
import com.cytario.forms.QuestionWrapper;
import com.cytario.forms.manage.models.datarecords.ExtraData;
import com.cytario.forms.manage.models.datarecords.QuestionAnswer;

import java.util.Map;

public class LookupAnswerProvider extends BasicAnswerProvider {

  public static final int NOT_SELECTED = -1;
  private final LookupMetadata lookupMetadata;
  private DataSourceRow selectedRow;

  public LookupAnswerProvider(QuestionWrapper question) {
    super(question);
    lookupMetadata = question.getLookupMetadata();
  }

  @Override
  public void setAnswer(String answer, QuestionEvent.AnswerOrigin origin) {
    // Clearing the answer also drops the row. A non-null answer leaves the row as it is even if
    // the two no longer match, and isValidRowLoaded detects that case.
    if (answer == null) {
      selectedRow = null;
    }

    super.setAnswer(answer, origin);
  }

  @Override
  public boolean isAnswered() {
    return getAnswer() != null;
  }

  /**
   * Fallback order is the row's display column, then the raw answer, then the caller's emptyValue.
   */
  public String getDisplayValue(String emptyValue) {
    if (selectedRow != null) return selectedRow.getValue(lookupMetadata.getDisplayColumnIndex());

    if (getAnswer() != null) return getAnswer();

    return emptyValue;
  }

  public String getSelectedId() {
    return selectedRow == null ? null : selectedRow.getId();
  }

  public String getSelectedItem() {
    return selectedRow == null ? null : selectedRow.getValue(lookupMetadata.getAnswerColumnIndex());
  }

  public DataSourceRow getSelectedRow() {
    return selectedRow;
  }

  public void setSelectedRow(DataSourceRow row, QuestionEvent.AnswerOrigin origin) {
    selectedRow = row;
    // A null row clears selectedRow but leaves the current answer untouched.
    if (row != null) {
      setAnswer(row.getValue(lookupMetadata.getAnswerColumnIndex()), origin);
    }
  }

  @Override
  public void fromJSONAnswer(QuestionAnswer jsonAnswer) throws FormLoadException {
    if (jsonAnswer.getExtraData() != null) {
      Map<String, String> values = jsonAnswer.getExtraData().getRow();
      if (values != null) {
        selectedRow = new DataSourceRow(values);
      }
    }
    super.fromJSONAnswer(jsonAnswer);
  }

  @Override
  public QuestionAnswer toJSONAnswer() {
    QuestionAnswer jsonAnswer = super.toJSONAnswer();
    ExtraData extraData = jsonAnswer.getExtraData();
    // The row is persisted only while it still holds the answer, so a mismatched row is never
    // saved.
    if (isAnswered() && isValidRowLoaded()) {
      extraData.setRow(selectedRow.getMap());
    }
    return jsonAnswer;
  }

  public boolean isValidRowLoaded() {
    // Having no answer counts as valid and discards any leftover row as a side effect.
    if (!isAnswered()) {
      selectedRow = null;
      return true;
    }

    // Valid only when a row is loaded and its answer column holds the current answer.
    return selectedRow == null
            ? false
            : selectedRow.hasValue(lookupMetadata.getAnswerColumnIndex(), getAnswer());
  }
}
