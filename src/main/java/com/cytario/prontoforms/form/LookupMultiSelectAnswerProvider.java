/*
 * Holds a multi-select lookup answer as two parallel lists: the answer-column values and the data
 * source rows they came from. getAnswer joins the values with newlines. setSelectedRows and
 * updateSelectedRows sort the rows by numeric id and rebuild the values from them, so index i in
 * both lists names the same choice. isValidRowLoaded and removeFromSelectedRows rely on that. For
 * JSON, the values pass through QuestionUtils upload conversion and the rows are stored as maps in
 * the extra data.
 */
package com.cytario.prontoforms.form;

import android.text.TextUtils;

import com.cytario.forms.DataSourceRow;
import com.cytario.forms.FormLoadException;
import com.cytario.forms.LookupMetadata;
import com.cytario.forms.QuestionDataType;
import com.cytario.forms.QuestionWrapper;
import com.cytario.forms.manage.models.datarecords.ExtraData;
import com.cytario.forms.manage.models.datarecords.QuestionAnswer;
import com.cytario.prontoforms.utils.EmailUtils;
import com.cytario.prontoforms.utils.LangUtils;
import com.cytario.prontoforms.utils.Patterns;
import com.cytario.prontoforms.utils.QuestionUtils;
import com.cytario.prontoforms.utils.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LookupMultiSelectAnswerProvider extends AnswerProvider {

  /**
   * Orders rows by id parsed as an integer, and a row with an empty id is given Integer.MAX_VALUE
   * so it sorts last. For example, ids "3", "" and "1" sort as "1", "3", "".
   */
  private static final Comparator<DataSourceRow> LOOKUP_ROW_COMPARATOR =
      new Comparator<DataSourceRow>() {
        @Override
        public int compare(DataSourceRow lhs, DataSourceRow rhs) {
          int lhsId = LangUtils.isEmpty(lhs.getId()) ? Integer.MAX_VALUE : Integer.parseInt(lhs.getId());
          int rhsId = LangUtils.isEmpty(rhs.getId()) ? Integer.MAX_VALUE : Integer.parseInt(rhs.getId());
          return lhsId - rhsId;
        }
      };

  private final LookupMetadata mLookupMetadata;
  private List<String> mAnswers; // these are the values of the answer column
  /**
   * Kept index-aligned with mAnswers whenever it is built by setSelectedRows or
   * updateSelectedRows.
   */
  private List<DataSourceRow> mSelectedRows;

  public LookupMultiSelectAnswerProvider(QuestionWrapper question) {
    super(question);
    mLookupMetadata = question.getLookupMetadata();
  }

  @Override
  public boolean isAnswered() {
    // An empty list counts as unanswered, the same as null.
    return mAnswers != null && !mAnswers.isEmpty();
  }

  @Override
  public String getAnswer() {
    if (!isAnswered()) return null;

    return StringUtil.join(mAnswers, "\n");
  }

  @Override
  public void setAnswer(String answer, QuestionEvent.AnswerOrigin origin) {
    // A null answer clears both lists. Any other string replaces only the values and leaves the
    // rows, so the two lists can fall out of step until isValidRowLoaded is checked. "a\nb" gives
    // [a, b]. "" gives an empty list, which reads as unanswered.
    if (answer == null) {
      mAnswers = null;
      mSelectedRows = null;
    } else {
      mAnswers = new ArrayList<>();
      if (!TextUtils.isEmpty(answer)) {
        String[] answers = answer.split("\n");
        Collections.addAll(mAnswers, answers);
      }
    }
    notifyAnswerChanged();
  }

  @Override
  public QuestionAnswer toJSONAnswer() {
    List<Object> answers = new ArrayList<>();
    // Values that QuestionUtils.toUploadValue turns into null are left out of the upload.
    if (isAnswered()) {
      for (String answer : mAnswers) {
        Object object = QuestionUtils.toUploadValue(question, answer);
        if (object != null) {
          answers.add(object);
        }
      }
    }

    QuestionAnswer questionAnswer = createQuestionAnswer();
    questionAnswer.setAnswers(answers);

    ExtraData extraData = questionAnswer.getExtraData();
    // Rows are written whenever present, without the answer-consistency check used by the
    // single-select provider.
    if (mSelectedRows != null) {
      List<Map<String, String>> rows = new ArrayList<>();
      for (DataSourceRow row : mSelectedRows) {
        rows.add(row.getMap());
      }
      extraData.setRows(rows);
    }

    return questionAnswer;
  }

  @Override
  public void fromJSONAnswer(QuestionAnswer jsonAnswer) throws FormLoadException {
    // Rows from the extra data are merged first, and updateSelectedRows rebuilds mAnswers from
    // them. Uploaded answers that are non-empty and not yet present are then appended. For
    // example, rows giving [x] plus answers [x, y] end as [x, y], with y having no row behind it.
    readQuestionAnswer(jsonAnswer);
    if (jsonAnswer.getExtraData() != null) {
      List<DataSourceRow> rows = new ArrayList<>();
      List<Map<String, String>> rowMaps = jsonAnswer.getExtraData().getRows();
      if (rowMaps != null) {
        for (Map<String, String> map : rowMaps) {
          if (map != null) {
            rows.add(new DataSourceRow(map));
          }
        }
      }

      updateSelectedRows(rows);
    }

    List answers = jsonAnswer.getAnswers();
    if (mAnswers == null) {
      mAnswers = new ArrayList<>();
    }

    if (answers != null) {
      for (Object answer : answers) {
        String answerString = QuestionUtils.fromUploadValue(question, answer);
        if (!TextUtils.isEmpty(answerString) && !mAnswers.contains(answerString)) {
          mAnswers.add(answerString);
        }
      }
    }

    notifyAnswerChanged();
  }

  public List<String> getAnswers() {
    return mAnswers;
  }

  public List<DataSourceRow> getSelectedRows() {
    return mSelectedRows;
  }

  /**
   * A row matches on id, answer column and display column together. Only the first match is
   * removed, along with the answer at the same index, which assumes the lists are aligned.
   * Listeners are notified even when nothing matched.
   */
  public void removeFromSelectedRows(DataSourceRow row) {
    if (mSelectedRows != null) {
      int index = 0;
      Iterator<DataSourceRow> iterator = mSelectedRows.iterator();
      while (iterator.hasNext()) {
        DataSourceRow selectedRow = iterator.next();
        if (LangUtils.equals(selectedRow.getId(), row.getId())
            && LangUtils.equals(
                selectedRow.getValue(mLookupMetadata.getAnswerColumnIndex()),
                row.getValue(mLookupMetadata.getAnswerColumnIndex()))
            && LangUtils.equals(
                selectedRow.getValue(mLookupMetadata.getDisplayColumnIndex()),
                row.getValue(mLookupMetadata.getDisplayColumnIndex()))) {
          iterator.remove();
          mAnswers.remove(index);
          break;
        }
        index++;
      }
    }
    notifyAnswerChanged();
  }

  /**
   * Sorts the caller's list in place and keeps that same list as mSelectedRows. A null or empty
   * list leaves the answer values empty, so the question reads as unanswered.
   */
  public void setSelectedRows(List<DataSourceRow> rows) {
    List<String> newAnswers = new ArrayList<>();
    if (rows != null && !rows.isEmpty()) {
      Collections.sort(rows, LOOKUP_ROW_COMPARATOR);

      for (DataSourceRow row : rows) {
        newAnswers.add(row.getValue(mLookupMetadata.getAnswerColumnIndex()));
      }
    }

    mAnswers = newAnswers;
    mSelectedRows = rows;
    notifyAnswerChanged();
  }

  /**
   * Merges rows into the current selection, skipping any that match an existing row on id, answer
   * and display columns. It then resorts the selection and rebuilds every answer value from the
   * rows, which discards any value that had no row.
   */
  public void updateSelectedRows(List<DataSourceRow> rows) {
    if (mAnswers == null) mAnswers = new ArrayList<>();
    if (mSelectedRows == null) mSelectedRows = new ArrayList<>();

    if (rows != null && !rows.isEmpty()) {
      for (DataSourceRow row : rows) {
        String id = row.getId();
        String answer = row.getValue(mLookupMetadata.getAnswerColumnIndex());
        String display = row.getValue(mLookupMetadata.getDisplayColumnIndex());

        boolean contains = false;
        for (DataSourceRow selectedRow : mSelectedRows) {
          if (LangUtils.equals(id, selectedRow.getId())
              && LangUtils.equals(
                  answer, selectedRow.getValue(mLookupMetadata.getAnswerColumnIndex()))
              && LangUtils.equals(
                  display, selectedRow.getValue(mLookupMetadata.getDisplayColumnIndex()))) {
            contains = true;
            break;
          }
        }

        if (!contains) {
          mSelectedRows.add(row);
        }
      }
    }
    Collections.sort(mSelectedRows, LOOKUP_ROW_COMPARATOR);

    mAnswers.clear();
    for (DataSourceRow selectedRow : mSelectedRows) {
      mAnswers.add(selectedRow.getValue(mLookupMetadata.getAnswerColumnIndex()));
    }

    notifyAnswerChanged();
  }

  /**
   * With no answer, both lists are reset to null and the state counts as valid. Otherwise the
   * lists must be the same size, and row i must hold answer i in its answer column.
   */
  public boolean isValidRowLoaded() {
    if (!isAnswered()) {
      if (mSelectedRows != null) {
        mSelectedRows = null;
      }
      mAnswers = null;
      return true;
    }

    if (mSelectedRows == null || mSelectedRows.isEmpty()) {
      return false;
    }

    if (mSelectedRows.size() != mAnswers.size()) {
      return false;
    }

    for (int i = 0; i < mAnswers.size(); i++) {
      DataSourceRow row = mSelectedRows.get(i);
      String answer = mAnswers.get(i);
      if (!row.hasValue(mLookupMetadata.getAnswerColumnIndex(), answer)) {
        return false;
      }
    }

    return true;
  }

  /**
   * Each selected value is checked against the question's data type. Types not listed in validate
   * accept any value, and an email value may hold several addresses that are split and trimmed
   * before each one is checked.
   */
  public boolean validateAll() {
    List<String> answers = getAnswers();

    if (answers == null) {
      return true;
    }

    for (String ans : answers) {
      if (!validate(ans)) return false;
    }
    return true;
  }

  private boolean validate(String answer) {
    if (QuestionDataType.INTEGER.isType(question)) {
      return StringUtil.isNumber(answer);
    } else if (QuestionDataType.CURRENCY.isType(question)
        || QuestionDataType.DECIMAL.isType(question)) {
      return Patterns.isDouble(answer);
    } else if (QuestionDataType.EMAIL.isType(question)) {
      for (String email : Patterns.splitEmails(answer)) {
        if (!EmailUtils.isValidEmail(email.trim())) return false;
      }
      return true;
    } else if (QuestionDataType.URL.isType(question)) {
      return Patterns.isWebUrl(answer);
    } else if (QuestionDataType.PHONE.isType(question)) {
      return Patterns.isPhone(answer);
    }
    return true;
  }
}
