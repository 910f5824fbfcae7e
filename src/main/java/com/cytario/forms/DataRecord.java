/*
 * Pairs a DataRecordModel of pages, sections and answers with its DataRecordMetadata, and the
 * constructor copies the form id, name and, for dispatched records, the identifier into the model.
 * Attachment extraction walks pages, sections and answers and descends into repeat rows, which
 * hold their own pages. toUploadString refreshes the timestamp, serialises the model and strips
 * fields the server is not sent. findSection follows a FormPath entry by entry through nested row
 * pages.
 */
package com.cytario.forms;

import android.util.Log;

import com.cytario.forms.manage.models.datarecords.DataRecordModel;
import com.cytario.forms.manage.models.datarecords.Page;
import com.cytario.forms.manage.models.datarecords.QuestionAnswer;
import com.cytario.forms.manage.models.datarecords.Row;
import com.cytario.forms.manage.models.datarecords.Section;
import com.cytario.forms.manage.models.datarecords.TimeStamp;
import com.cytario.prontoforms.Constants;
import com.cytario.prontoforms.ui.form.FormPath;
import com.cytario.prontoforms.utils.FormUtils;
import com.cytario.prontoforms.utils.JsonUtils;
import com.cytario.prontoforms.utils.LangUtils;
import com.cytario.prontoforms.utils.LogUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.event.Level;

public class DataRecord {

	public static final String FIELD_TOTAL_FILE_SIZE = "totalFileSize";
	public static final String FIELD_DELETE_ATTACHMENTS = "deleteAttachments";
	public static final String FIELD_PAGE_INDEX = "pageIndex";
	public static final String FIELD_REFERENCE_NUMBER = "referenceNumber";
	public static final String FIELD_IDENTIFIER = "identifier";
	public static final String FIELD_ANSWERS = "answers";
	public static final String FIELD_PAGES = "pages";
	public static final String FIELD_GEOSTAMP = "geoStamp";
	public static final String FIELD_DECLINED = "declined";
	public static final String FIELD_EXTRA_DATA = "extraData";
	public static final String FIELD_VIEWED = "viewed";
	public static final String FIELD_ROWS = "rows";
	public static final String FIELD_SECTIONS = "sections";
	public static final String FIELD_SECTION_TYPE = "sectionType";

	
	/**
	 * Pattern Z emits an RFC 822 offset such as -0500; this single instance is shared by every
	 * DataRecord.
	 */
	private static final SimpleDateFormat FORMATTER = new SimpleDateFormat(
			"yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);

	private DataRecordModel mDataRecord;
	private DataRecordMetadata mMetadata;

	public DataRecord(DataRecordMetadata metadata, DataRecordModel dataRecord) {
		mMetadata = metadata;
		mDataRecord = dataRecord;
		mDataRecord.setIterationId(metadata.getFormId());
		mDataRecord.setName(metadata.getName());
		// Only dispatched records carry an identifier, and toUploadString removes it for all
		// others.
		if(metadata.isDispatched()) {
			mDataRecord.setIdentifier(metadata.getDispatchedId());
		}
	}

	public DataRecordMetadata getMetadata() {
		return mMetadata;
	}

	public String getId() {
		return mMetadata.getId();
	}

	public String getFormId() {
		return mMetadata.getFormId();
	}

	public boolean isDeletable() {
		return mMetadata.isDeletable();
	}

	public boolean isFormat(DataRecordMetadata.DataRecordFormat format) {
		return mMetadata.getFormat() == format;
	}

	public String getClientUniqueId() {
		return mMetadata.getClientUniqueId();
	}

	public void setDeletable(boolean deletable) {
		mMetadata.setDeletable(deletable);
	}

	public void setLastModified(long lastModified) {
		mMetadata.setTimestamp(lastModified);
	}

	public void setName(String name) {
		mMetadata.setName(name);
	}

	public List<Page> getPages() {
		return mDataRecord.getPages();
	}

	public List<QuestionAnswer> getAttachmentQuestionAnswers() {
		List<QuestionAnswer> questionAnswers = new ArrayList<>();

		// If the data record is declined then there's no attachments
		if (!mMetadata.isDeclined()) {
			extractAttachmentAnswers(questionAnswers, mDataRecord.getPages());
		}

		return questionAnswers;
	}

	private void extractAttachmentAnswers(List<QuestionAnswer> questionAnswers, List<Page> pages) {
		for (Page page : pages) {
			for (Section section : page.getSections()) {
				List<Row> rows = section.getRows();
				// Repeatable sections hold further pages in their rows.
				if (rows != null) {
					for (Row row : rows) {
						// Recursion reaches nested repeats at any depth, and row answers are added
						// before the enclosing section's own answers.
						extractAttachmentAnswers(questionAnswers, row.getPages());
					}
				}

				List<QuestionAnswer> answers = section.getAnswers();
				for (int i = 0; i < answers.size(); i++) {
					if (QuestionDataType.isAttachmentAnswer(answers.get(i).getQuestionDataType())) {
						questionAnswers.add(answers.get(i));
					}
				}
			}
		}
	}

	public QuestionAnswer getQuestionAnswer(String questionId) {
		// Searches top-level pages only, so answers inside repeat rows are not found. It returns
		// the first match, or null.
		for (Page page : mDataRecord.getPages()) {
			for (Section section : page.getSections()) {
				for (QuestionAnswer answer : section.getAnswers()) {
					if (LangUtils.equals(answer.getQuestionId(), questionId)) {
						return answer;
					}
				}
			}
		}

		return null;
	}

	public String toUploadString() {
		// Refreshed first so the upload carries the latest timestamp from the metadata.
		updateTimestamp();
		String uploadedValue = JsonUtils.toJson(mDataRecord);
		JSONObject json;
		try {
			json = new JSONObject(uploadedValue);

			// These fields are stripped whatever the record's state.
			json.remove(FIELD_PAGE_INDEX);
			json.remove(FIELD_REFERENCE_NUMBER);
			json.remove(FIELD_DELETE_ATTACHMENTS);
			json.remove(FIELD_TOTAL_FILE_SIZE);

			if (!mMetadata.isDispatched()) {
				json.remove(FIELD_IDENTIFIER);
			}

			// A declined data record is uploaded without geo stamp and pages.
			if (mMetadata.isDeclined()) {
				json.remove(FIELD_GEOSTAMP);
				json.remove(FIELD_PAGES);
				json.put(FIELD_DECLINED, true);
			} else {
				removeLocalFields(json);
			}

			uploadedValue = json.toString();

		} catch (JSONException e) {
			Log.e(Constants.TAG, "Failed to convert to upload string.", e);
			LogUtils.log(DataRecord.class, Level.INFO, "Failed to convert to upload String", e);
		}

		return uploadedValue;
	}

	public DataRecordModel getDataRecordModel() {
		return mDataRecord;
	}

	public final void updateTimestamp() {
		Date date = new Date(mMetadata.getTimestamp());
		TimeStamp timeStamp = new TimeStamp();
		timeStamp.setTime(FORMATTER.format(date));
		// The zone id is the device's current default zone.
		timeStamp.setZone(TimeZone.getDefault().getID());
		mDataRecord.setTimestamp(timeStamp);
	}

	private void removeLocalFields(JSONObject dataRecord) throws JSONException {
		// Rows are passed back in here because they hold pages under the same key; an object
		// without pages is left untouched.
		JSONArray pages = dataRecord.optJSONArray(FIELD_PAGES);
		if (pages == null)
			return;

		for (int i = 0; i < pages.length(); ++i) {
			JSONObject page = pages.getJSONObject(i);
			page.remove(FIELD_VIEWED);

			JSONArray sections = page.getJSONArray(FIELD_SECTIONS);
			for (int j = 0; j < sections.length(); ++j) {
				JSONObject section = sections.getJSONObject(j);

				// Repeat sections keep their rows, cleaned recursively, and drop answers; other
				// sections keep answers without extraData and drop rows. A section lacking
				// sectionType throws JSONException, which toUploadString catches.
				if (LangUtils.equals(section.getString(FIELD_SECTION_TYPE), "Repeat")) {
					JSONArray rows = section.getJSONArray(FIELD_ROWS);
					for (int k = 0; k < rows.length(); ++k) {
						JSONObject row = rows.getJSONObject(k);
						removeLocalFields(row);
					}
					section.remove(FIELD_ANSWERS);
				} else {
					JSONArray questions = section.getJSONArray(FIELD_ANSWERS);
					for (int k = 0; k < questions.length(); ++k) {
						JSONObject question = questions.getJSONObject(k);
						question.remove(FIELD_EXTRA_DATA);
					}
					section.remove(FIELD_ROWS);
				}
			}
		}
	}

	public Section findSection(FormPath path) {
		// The parent path locates the pages holding the section, and the last entry names the
		// section itself.
		FormPath parent = path.getParent();
		String sectionId = path.getLastEntry().getSectionId();
		List<Page> pages = findPages(parent);

		return FormUtils.findSection(pages, sectionId);
	}

	private List<Page> findPages(FormPath path) {
		List<Page> pages = mDataRecord.getPages();
		// A null path means the record's top-level pages.
		if (path == null) {
			return pages;
		}

		List<FormPath.Entry> entries = path.getEntries();
		for (FormPath.Entry entry : entries) {
			String sectionId = entry.getSectionId();
			// Entries [(S1, row 2), (S3, row 0)] lead to the pages of row 2 of S1, then to row 0
			// of S3 within those pages. Each row index must be within the section's rows, or get
			// throws.
			Section section = FormUtils.findSection(pages, sectionId);

			List<Row> rows = section.getRows();
			int index = entry.getRowIndex();
			Row row = rows.get(index);

			pages = row.getPages();
		}

		return pages;
	}

	public DataRecord copy() {
		// Copies by serialising this object to JSON and parsing the result into a new DataRecord.
		String json = JsonUtils.toJson(this);
		return JsonUtils.fromJson(json, DataRecord.class);
	}
}
