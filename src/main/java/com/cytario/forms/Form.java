/*
 * Drives one filled-in form at runtime: it turns a record's page, section and question wrappers
 * into a visible page list, tracks the current page and error state, and rebuilds a saveable
 * record from the answers. The constructor wires this form as the wrapper's event listener,
 * creates the experts, then loads any saved record while the state is LOADING. Experts are indexed
 * by the questions they depend on, so onQuestionEvent can fan each answer change out to them.
 * Repeat-section rows reuse the same machinery: setCurrentRow swaps the page list, page index and
 * change flag over to one row. Skip logic keeps the visible page list in step with originalPages.
 */
package com.cytario.forms;

import static com.cytario.forms.DataRecordMetadata.DataRecordFormat.DISPATCHED;
import static com.cytario.forms.DataRecordMetadata.DataRecordFormat.DITTO;
import static com.cytario.forms.DataRecordMetadata.DataRecordFormat.DRAFT;
import static com.cytario.forms.DataRecordMetadata.DataRecordFormat.OPEN;
import static com.cytario.forms.DataRecordMetadata.DataRecordFormat.UPLOAD;

import android.content.Context;
import android.net.Uri;

import com.prontoforms.mobileforms.R;
import com.cytario.forms.DataRecordMetadata.DataRecordFormat;
import com.cytario.forms.manage.models.datarecords.AnswersMetadataItem;
import com.cytario.forms.manage.models.datarecords.DataRecordModel;
import com.cytario.forms.manage.models.datarecords.Footer;
import com.cytario.forms.manage.models.datarecords.GeoStampAnswer;
import com.cytario.forms.manage.models.datarecords.Page;
import com.cytario.forms.manage.models.datarecords.QuestionAnswer;
import com.cytario.forms.manage.models.datarecords.Row;
import com.cytario.forms.manage.models.datarecords.Section;
import com.cytario.forms.manage.models.formdefinitions.IndexMapping;
import com.cytario.forms.manage.models.formdefinitions.Mapping;
import com.cytario.forms.manage.models.formdefinitions.RegexMapping;
import com.cytario.forms.manage.models.formdefinitions.Trigger;
import com.cytario.forms.manage.models.formdefinitions.XpathMapping;
import com.cytario.prontoforms.Constants;
import com.cytario.prontoforms.PresentableError;
import com.cytario.prontoforms.QuestionNotFoundException;
import com.cytario.prontoforms.form.AttachmentQuestionExpert;
import com.cytario.prontoforms.form.BaseQuestionExpert;
import com.cytario.prontoforms.form.BaseSectionExpert;
import com.cytario.prontoforms.form.ButtonGroupQuestionExpert;
import com.cytario.prontoforms.form.CalculationQuestionExpert;
import com.cytario.prontoforms.form.ConcatenationQuestionExpert;
import com.cytario.prontoforms.form.CreditCardQuestionExpert;
import com.cytario.prontoforms.form.DurationQuestionExpert;
import com.cytario.prontoforms.form.DurationTimestampQuestionExpert;
import com.cytario.prontoforms.form.FormExpert;
import com.cytario.prontoforms.form.GeoAnswerProvider;
import com.cytario.prontoforms.form.IndexMappingQuestionExpert;
import com.cytario.prontoforms.form.LookupMultiSelectQuestionExpert;
import com.cytario.prontoforms.form.LookupQuestionExpert;
import com.cytario.prontoforms.form.NumericIdentifierQuestionExpert;
import com.cytario.prontoforms.form.PageEvent;
import com.cytario.prontoforms.form.PageSkipQuestionExpert;
import com.cytario.prontoforms.form.QuestionCommentExpert;
import com.cytario.prontoforms.form.QuestionEvent;
import com.cytario.prontoforms.form.RecapQuestionExpert;
import com.cytario.prontoforms.form.RegexMappingQuestionExpert;
import com.cytario.prontoforms.form.RouterQuestionExpert;
import com.cytario.prontoforms.form.SectionEvent;
import com.cytario.prontoforms.form.TriggerExpert;
import com.cytario.prontoforms.form.ValidationExceptionExpert;
import com.cytario.prontoforms.form.XpathMappingQuestionExpert;
import com.cytario.prontoforms.ui.form.FormPath;
import com.cytario.prontoforms.ui.form.PagesContainer;
import com.cytario.prontoforms.utils.FormUtils;
import com.cytario.prontoforms.utils.LangUtils;
import com.cytario.prontoforms.utils.LogUtils;
import com.cytario.prontoforms.utils.Mutable;
import com.cytario.prontoforms.utils.PermissionUtils;
import com.cytario.prontoforms.utils.VersionUtils;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.event.Level;

public final class Form implements FormEventListener, PagesContainer, Closeable {
	public enum State {
		LOADING, READY
	}

	/**
	 * Key under which the upload-size error is stored in errors, so onTotalFileSizeChanged can
	 * replace or clear only that entry.
	 */
	private static final String SIZE_EXCEED_ERROR = "sizeexceed";
	private final DataRecordWrapper mDataRecordWrapper;
	private final List<QuestionWrapper> questions;
	/**
	 * Visible pages only: originalPages minus those marked ignored, kept in the same relative
	 * order; indexes from the UI and mCurrentPageIndex refer to this list.
	 */
	private final List<PageWrapper> pages;
	/**
	 * Every page of the current container (the record or the current row) in definition order,
	 * including ignored ones; skip logic and answer clearing work on these indexes.
	 */
	private final List<PageWrapper> originalPages;
	/**
	 * Page id to page, filled by createLookups; entries are added or overwritten and never
	 * cleared, so ids from earlier containers stay resolvable.
	 */
	private final Map<String, PageWrapper> pageLookup;
	private final Context mContext;
	private List<BaseQuestionExpert> mQuestionExperts = new ArrayList<BaseQuestionExpert>();
	/**
	 * Active errors by key; only the presence of entries and the first one iterated are reported
	 * to the listener.
	 */
	private final Map<String, PresentableError> errors;
	private final Date startTime;
	private final Date lastModified;
	private State state = State.LOADING;
	private DataRecordMetadata dataRecordMetadata;
	private FormListener mFormListener;
    private final Map<SectionWrapper, List<BaseSectionExpert>> mSectionExperts
            = new HashMap<SectionWrapper, List<BaseSectionExpert>>();
	/**
	 * Reverse index from a question to every expert that must react when it changes; lists may
	 * hold the same expert more than once if it was added for several paths.
	 */
	private Map<QuestionWrapper, List<FormExpert>> mExpertQuestionDependencies = new HashMap<QuestionWrapper, List<FormExpert>>();
	/**
	 * Trigger experts of each repeat row, keyed by the row's path, so they can be dropped and
	 * rebuilt when rows shift.
	 */
	private Map<FormPath, List<TriggerExpert>> mRowPathTriggerExpertMap = new HashMap<FormPath, List<TriggerExpert>>();
	private boolean mDisabled;
	private boolean usesGPS;
	private GeoAnswerProvider geoAnswer;

	/**
	 * Shared holder owned by the record wrapper or by the current row; writing it updates that
	 * owner's page position directly. Null until pages are first created.
	 */
	private Mutable<Integer> mCurrentPageIndex;
	/**
	 * Same shared-holder scheme as mCurrentPageIndex; stays null while the constructor loads a
	 * record, so load-time events cannot flag user changes.
	 */
	private Mutable<Boolean> mHasUserChanges;
	private AttachmentQuestionExpert attachmentQuestionExpert;
	private FormPath mRowPath;
	private DataRecordFormat mDataRecordFormat;
	/**
	 * True when the saved record came from a client version comparing below 7.1.2; such records
	 * run every expert even while loading.
	 */
	private boolean mForceExecuteExperts;

	public Form(Context context, DataRecordWrapper wrapper, DataRecord dataRecord) throws FormLoadException, QuestionNotFoundException {
		this(context, wrapper, dataRecord, null);
	}

	/**
	 * rowPath, when given, means a row form: the top-level page list is not built here and
	 * setCurrentRow is expected to supply pages later.
	 */
	public Form(Context context, DataRecordWrapper wrapper, DataRecord dataRecord, FormPath rowPath) throws FormLoadException, QuestionNotFoundException {
		mContext = context;
        mRowPath = rowPath;
		mDataRecordWrapper = wrapper;
		originalPages = new ArrayList<PageWrapper>();
		pageLookup = new HashMap<String, PageWrapper>();
		pages = new ArrayList<PageWrapper>();
		questions = new ArrayList<QuestionWrapper>();
		errors = new HashMap<String, PresentableError>();
		startTime = new Date();
		lastModified = new Date();
		Mutable<Integer> currentPageIndex = wrapper.getCurrentPageIndex();
        // Top-level forms with an index page start at -1, which getCurrentPage maps to no page;
        // others start at the first page.
        currentPageIndex.setValue(hasIndexPage() ? -1 : 0);
		geoAnswer = new GeoAnswerProvider(null);

        if (dataRecord != null) {
            mDataRecordFormat = dataRecord.getMetadata().getFormat();
            // VersionUtils.compare returns a negative value when the stored client version is
            // older than the literal, which switches on forced expert execution.
            mForceExecuteExperts = VersionUtils.compare(dataRecord.getMetadata().getClientVersionName(), "7.1.2") < 0;
        }

		// Registering before experts and loading makes question events raised during load reach
		// onQuestionEvent, where the LOADING state decides which experts run.
		registerEventListener(this);
		// With no record, mDataRecordFormat is null, which is neither DRAFT nor OPEN, so experts
		// of a new form run on creation.
		createExperts(needRunExperts());

        if (dataRecord != null) {
			loadDataRecord(dataRecord);
		} else {
			// A new form still needs metadata before the setters below; it starts as a draft.
			dataRecordMetadata = new DataRecordMetadata(DataRecordFormat.DRAFT);
		}

		// Form id, tags and in-memory flag always come from the wrapper, overriding whatever the
		// loaded record held.
		dataRecordMetadata.setFormId(wrapper.getVersion());
		dataRecordMetadata.setTags(wrapper.getFormModel().getTags());
        dataRecordMetadata.setInMemory(wrapper.isInMemory());

        if (mRowPath == null) {
            mCurrentPageIndex = wrapper.getCurrentPageIndex();
            createPages(wrapper);
            createPageList();
            markCurrentPageViewed();
            mHasUserChanges = wrapper.getHasUserChanges();
            // Only now is the change flag attached, so events from loading are not counted; an
            // OPEN record starts as already changed.
            mHasUserChanges.setValue(dataRecordMetadata.isOpen());
        }

		state = State.READY;
	}

    /**
     * True for null and every format other than DRAFT and OPEN, i.e. experts recompute values
     * unless the record is a saved work-in-progress.
     */
    private boolean needRunExperts() {
        return mDataRecordFormat != DRAFT && mDataRecordFormat != OPEN;
    }

    /**
     * Switches this form to one row of a repeat section; the path must name a repeat section or
     * the cast fails. An out-of-range row index adds a new row: with 2 rows and index -1, the new
     * row lands at index 2 and gets fresh question and trigger experts that run immediately. The
     * page list, page index and change flag then all come from that row.
     */
    public RowWrapper setCurrentRow(FormPath path) throws FormLoadException, QuestionNotFoundException {
        mRowPath = path;

        int rowIndex = mRowPath.getLastEntry().getRowIndex();
        RepeatSectionWrapper sectionWrapper = (RepeatSectionWrapper)findSectionWrapper(mRowPath);

        if (rowIndex < 0 || rowIndex >= sectionWrapper.getRows().size()) {
            RowWrapper rowWrapper = sectionWrapper.addNewRow();
            rowIndex = sectionWrapper.getRows().indexOf(rowWrapper);
            createQuestionExperts(rowWrapper, true);
            createRepeatTriggerExperts(rowWrapper, true);
        }

        RowWrapper rowWrapper = sectionWrapper.getRows().get(rowIndex);
        mHasUserChanges = rowWrapper.getHasUserChanges();
        mCurrentPageIndex = rowWrapper.getCurrentPageIndex();
        createPages(rowWrapper);
        createPageList();
        markCurrentPageViewed();
        return rowWrapper;
    }

    public void deleteRow(FormPath rowPath) throws QuestionNotFoundException, FormLoadException {
        int rowIndex = rowPath.getLastEntry().getRowIndex();
        RepeatSectionWrapper sectionWrapper = (RepeatSectionWrapper)findSectionWrapper(rowPath);
        deleteRow(sectionWrapper, rowIndex);
    }

	/**
	 * Trigger experts are keyed by row path, so every row from rowIndex on loses its triggers
	 * before removal and gets new ones after, keyed by its new position. Deleting row 1 of 4
	 * removes triggers for rows 1, 2 and 3, then rebuilds them for the two rows now at 1 and 2,
	 * without rerunning them. Question experts are removed only for the deleted row.
	 */
	public void deleteRow(RepeatSectionWrapper sectionWrapper, int rowIndex) throws QuestionNotFoundException, FormLoadException {
		List<RowWrapper> rows = sectionWrapper.getRows();
		RowWrapper rowWrapper = rows.get(rowIndex);
		removeQuestionExperts(rowWrapper);

		// remove triggers so positions are correct when recreate them as soon
		// as
		// row is removed
        for (int i = rowIndex; i < rows.size(); i++) {
			RowWrapper r = rows.get(i);
			removeRepeatTriggerExperts(r);
		}

		sectionWrapper.removeRow(rowIndex);

		for (int i = rowIndex; i < rows.size(); i++) {
			RowWrapper r = rows.get(i);
			createRepeatTriggerExperts(r, false);
		}
	}

	/**
	 * Replaces the metadata with a fresh draft carrying only the wrapper's form id and tags, so
	 * flags such as lockdown return to their defaults.
	 */
	public void updateDataRecordMetadata() {
		dataRecordMetadata = new DataRecordMetadata(DataRecordFormat.DRAFT);
		dataRecordMetadata.setFormId(mDataRecordWrapper.getVersion());
		dataRecordMetadata.setTags(mDataRecordWrapper.getFormModel().getTags());
	}

	public boolean isListening() {
		return mFormListener != null;
	}

	/**
	 * Router experts notify the listener themselves, so each one is handed the new listener; the
	 * error notify then gives it the current error state at once.
	 */
	public void setFormChangedListener(FormListener formChangedListener) {
		this.mFormListener = formChangedListener;

		for (BaseQuestionExpert expert : mQuestionExperts) {
			if (expert instanceof RouterQuestionExpert) {
				RouterQuestionExpert routerExpert = (RouterQuestionExpert) expert;
				routerExpert.setFormListener(formChangedListener);
			}
		}

		notifyErrorListeners();
	}

	/**
	 * Reports only one error: whichever entry the HashMap iterates first, or null when there are
	 * none, which tells the listener the error is gone.
	 */
	private void notifyErrorListeners() {
        if (mFormListener != null) {
            PresentableError error = errors.isEmpty() ? null : errors.entrySet().iterator().next().getValue();
            mFormListener.onFormError(error);
        }
	}

	public boolean isLoading() {
		return state == State.LOADING;
	}

	public List<QuestionWrapper> getQuestions() {
		return questions;
	}

    /**
     * Collected from originalPages, so geo-stamp questions on ignored pages are included.
     */
    public List<QuestionWrapper> getGeoStampQuestions() {
        List<QuestionWrapper> questions = new ArrayList<QuestionWrapper>();
        for (PageWrapper page : originalPages) {
            questions.addAll(page.getGeoStampQuestions());
        }
        return questions;
    }

	/**
	 * Out-of-range indexes give null rather than throwing.
	 */
	public QuestionWrapper getQuestion(int index) {
		return (index >= 0 && index < questions.size()) ? questions.get(index) : null;
	}

	public QuestionWrapper getQuestionByLabel(String label) throws QuestionNotFoundException {
		return mDataRecordWrapper.findQuestionByLabel(label);
	}

	@Override
	public List<PageWrapper> getPages() {
		return pages;
	}

	public PageWrapper getPage(String id) {
		return (id == null) ? null : pageLookup.get(id);
	}

	/**
	 * An index of -1 (index page) or past the end yields null.
	 */
	@Override
	public PageWrapper getCurrentPage() {
		int index = getCurrentPageIndex();
		return (index >= 0 && index < pages.size()) ? pages.get(index) : null;
	}

	public PageWrapper getFirstPage() {
		return pages.size() > 0 ? pages.get(0) : null;
	}

	public PageWrapper getLastPage() {
		return pages.size() > 0 ? pages.get(pages.size() - 1) : null;
	}

	@Override
	public int getCurrentPageIndex() {
		// Returns 0 before any page holder is attached, as during construction.
		return mCurrentPageIndex == null ? 0 : mCurrentPageIndex.getValue();
	}

	@Override
	public void setCurrentPageIndex(int index) {
		// Out-of-range values, including -1, are ignored, so this cannot move back to the index
		// page.
		if (index >= 0 && index < pages.size()) {
			LogUtils.log(Form.class, Level.INFO, "From page " + getCurrentPageIndex() + " to " + index);			
			if (mCurrentPageIndex != null) {
				mCurrentPageIndex.setValue(index);
			}
			
			markCurrentPageViewed();
			// Navigation counts as a modification: setLastModified also raises the user-change
			// flag.
			setLastModified(new Date());
		}
	}

	/**
	 * Called when a question with page skip changes. Nothing happens if its page is not visible.
	 * When ignorePage is set, only a change of the effective next page goes further. The ignored
	 * flags are recomputed from the page's position onward, then, if clear-forward is on, answers
	 * on every later page in originalPages, visible or not, are cleared.
	 */
	public void processSkipLogic(FormPath pagePath, boolean ignorePage) {
		PageWrapper page = findPage(pagePath);

		if (!pages.contains(page)) {
			return;
		}

		boolean nextPageChanged = isNextPageChanged(page);

		if (ignorePage && !nextPageChanged) {
			return;
		}

		int index = FormUtils.getPageIndex(originalPages, page);
		if (nextPageChanged) {
			// A page missing from originalPages gives a negative index, clamped to 0 so the
			// recomputation starts from the first page.
			ignoreSkippedPages(index > 0 ? index : 0);
		}

		if (!clearForward())
			return;

		// clear answers from all pages (eg. invisible)
		if (index >= 0) {
			for (int i = index + 1; i < originalPages.size(); i++) {
				PageWrapper p = originalPages.get(i);
				p.clearAnswers();
			}

			if (mFormListener != null) {
				mFormListener.onPageListChanged();
			}
		}
	}

	public void setError(String key, PresentableError error) {
		// Removing first makes the new error replace any earlier one under the same key.
		errors.remove(key);
		errors.put(key, error);
		notifyErrorListeners();
	}

	public void clearError(String key) {
		errors.remove(key);
		notifyErrorListeners();
	}

	public boolean clearForward() {
		return mDataRecordWrapper.clearForward();
	}

	public String getName() {
		return mDataRecordWrapper.getName();
	}

	public boolean hasIndexPage() {
		return mDataRecordWrapper.hasIndexPage();
	}

	public boolean skipEnabled() {
		return mDataRecordWrapper.skipEnabled();
	}

	public boolean useGeoStamp() {
		return mDataRecordWrapper.useGeoStamp();
	}

    public GeoAnswerProvider getGeoAnswer() {
        return geoAnswer;
    }

	public boolean useGPS() {
		return usesGPS || useGeoStamp();
	}

	public boolean deleteAttachments() {
		return mDataRecordWrapper.deleteAttachments();
	}

	public int getSizeLimit() {
		return mDataRecordWrapper.getSizeLimit();
	}
	
	public DataRecordWrapper getDataRecordWrapper() {
		return mDataRecordWrapper;
	}

	/**
	 * False while no change holder is attached.
	 */
	public boolean hasUserChanges() {
		return mHasUserChanges != null ? mHasUserChanges.getValue() : false;
	}

	public void setHasUserChanges(boolean value) {
		if (mHasUserChanges != null) {
			mHasUserChanges.setValue(value);
		}
	}

	public Date getStartTime() {
		return startTime;
	}

	/**
	 * Returns a copy so callers cannot alter the stored time; setLastModified likewise copies the
	 * time into the existing object.
	 */
	public Date getLastModified() {
		return new Date(lastModified.getTime());
	}

	public void setLastModified(Date lastModified) {
		if (mHasUserChanges != null) {
			mHasUserChanges.setValue(true);
		}
		
		this.lastModified.setTime(lastModified.getTime());
	}

	/**
	 * Rebuilds originalPages and the flat question list for the given container. Only flow-section
	 * questions and repeat-section footer questions are collected; row questions are not. usesGPS
	 * is only ever raised here, so it stays true across later containers once any geo-related
	 * question was seen.
	 */
	private void createPages(PageContainer<?> container) throws FormLoadException {
		originalPages.clear();
		questions.clear();

		for (PageWrapper page : container.getPages()) {

			// Add questions
			for (SectionWrapper section : page.getSections()) {
				if (section instanceof FlowSectionWrapper) {
					FlowSectionWrapper flowSection = (FlowSectionWrapper) section;
					for (QuestionWrapper question : flowSection.getQuestions()) {
						ensureQuestionSupported(question);
						usesGPS = usesGPS || QuestionType.isGeoRelated(question.getType());
						questions.add(question);
					}
				} else if (section instanceof RepeatSectionWrapper) {
					RepeatSectionWrapper repeatSection = (RepeatSectionWrapper) section;
					FooterWrapper footer = repeatSection.getFooter();

					if (footer != null) {
						for (QuestionWrapper question : footer.getQuestions()) {
							ensureQuestionSupported(question);
							questions.add(question);
						}
					}
				}
			}

			originalPages.add(page);
		}

		createLookups(container);
	}

	private void createLookups(PageContainer<?> container) {
		for (PageWrapper page : container.getPages()) {
			pageLookup.put(page.getId(), page);
		}
	}

	/**
	 * Flags are reset on all pages, then set only on the first and last visible ones, so an
	 * ignored page never keeps a stale flag. The listener is told before skip logic recomputes
	 * ignored flags.
	 */
	private void createPageList() {
		pages.clear();

		for (int i = 0; i < originalPages.size(); i++) {
			PageWrapper page = originalPages.get(i);
			page.setFirstPage(false);
			page.setLastPage(false);

			if (!page.isIgnored()) {
				pages.add(page);
			}
		}

		// Do skip logic only when no triggers
		boolean noTriggers = mDataRecordWrapper.getTriggers().isEmpty();

		if (!pages.isEmpty()) {
			pages.get(0).setFirstPage(true);
			pages.get(pages.size() - 1).setLastPage(true);
		}

		if (mFormListener != null) {
			mFormListener.onPageListChanged();
		}

		// Forms with triggers leave ignored flags as they are; otherwise they are recomputed from
		// the first page.
		if (noTriggers) {
			ignoreSkippedPages(0);
		}
	}

	/**
	 * Walks originalPages from fromPageIndex, un-ignoring each page; a page with a skip ignores
	 * and clears every page between it and its target. With a skip on page 2 targeting page 5,
	 * pages 3 and 4 are ignored and the walk resumes at 5. If the target index is not above the
	 * page's own index plus one, nothing is ignored and the walk resumes at the next page.
	 */
	private void ignoreSkippedPages(int fromPageIndex) {
		for (int i = fromPageIndex; i < originalPages.size(); i++) {
			PageWrapper page = originalPages.get(i);
			page.setIgnored(false);

			if (!page.containsSkip()) {
				continue;
			}

			PageWrapper nextPage = getPage(page.getNextPageId());
			int nextPageIndex = FormUtils.getPageIndex(originalPages, nextPage);

			// Ignore pages until next page
			for (++i; i < nextPageIndex; i++) {
				PageWrapper nextPageToIgnore = originalPages.get(i);
				nextPageToIgnore.setFirstPage(false);
				nextPageToIgnore.setLastPage(false);
				nextPageToIgnore.setIgnored(true);
				nextPageToIgnore.clearAnswers();
			}

			// The inner loop stops on the target page; stepping back lets the outer increment land
			// on it so it is processed too.
			i--;
		}
	}

	/**
	 * Only in-memory forms restrict question types; the failure carries the question label.
	 */
	private void ensureQuestionSupported(QuestionWrapper question) throws FormLoadException {
		if (!mDataRecordWrapper.isInMemory())
			return;

		if (!QuestionType.isInMemorySupported(question.getType())) {
			String message = mContext.getString(R.string.DefaultQuestionNotSupportedText);
			throw new FormLoadException(message, null, question.getLabel());
		}
	}

	/**
	 * Detects whether the page that now follows in the visible list differs from where the skip
	 * should lead: the page named by nextPageId, or the next page in originalPages when none is
	 * named.
	 */
	private boolean isNextPageChanged(PageWrapper page) {
		if (!page.containsSkip())
			return false;

		// Check if next page clear is different now
		PageWrapper nextStandardPage = FormUtils.getNextPage(pages, page);
		String nextPageId = page.getNextPageId();
		return nextPageId == null ? !FormUtils.equals(nextStandardPage,
				FormUtils.getNextPage(originalPages, page)) : !FormUtils.equals(nextStandardPage, getPage(nextPageId));
	}

	/**
	 * Viewing is recorded with the form's start time; nothing happens for -1 or an empty list.
	 */
	private void markCurrentPageViewed() {
		int currentPageIndex = getCurrentPageIndex();
		if (!pages.isEmpty() && currentPageIndex >= 0 && currentPageIndex < pages.size()) {
			pages.get(currentPageIndex).setViewed(true, getStartTime());
		}
	}

	/**
	 * The attachment expert must exist before question experts, since file-based questions
	 * register with it. Record-level trigger experts are not stored in the row map; they stay
	 * reachable only through the dependency index.
	 */
	private void createExperts(boolean runExperts) throws FormLoadException, QuestionNotFoundException {
		attachmentQuestionExpert = new AttachmentQuestionExpert(this);
		createTriggerExperts(mDataRecordWrapper, runExperts);
		createQuestionExperts(mDataRecordWrapper, runExperts);
	}

    public void createQuestionExperts(PageContainer<?> container, boolean runExperts) throws FormLoadException {
        createQuestionExperts(container, new ArrayList<QuestionWrapper>(), runExperts);
    }

	/**
	 * Recursively walks rows of repeat sections, then footer questions, then flow questions.
	 * exceptionQuestions collects every question with validation exceptions found so far in the
	 * walk and is shared by all calls.
	 */
	private void createQuestionExperts(PageContainer<?> container, List<QuestionWrapper> exceptionQuestions, boolean runExperts) throws FormLoadException {
		for (PageWrapper page : container.getPages()) {
			for (SectionWrapper section : page.getSections()) {
				if (section instanceof RepeatSectionWrapper) {
					RepeatSectionWrapper repeatSection = (RepeatSectionWrapper) section;
					for (RowWrapper row : repeatSection.getRows()) {
						createQuestionExperts(row, exceptionQuestions, runExperts);
					}

					FooterWrapper footer = repeatSection.getFooter();
					if (footer != null) {
						for (QuestionWrapper question : footer.getQuestions()) {
							createQuestionExpert(question, exceptionQuestions, runExperts);
						}
					}
				} else if (section instanceof FlowSectionWrapper) {
					for (QuestionWrapper question : ((FlowSectionWrapper) section).getQuestions()) {
						createQuestionExpert(question, exceptionQuestions, runExperts);
					}
				}
			}
		}
	}

	/**
	 * File-based questions share the single attachment expert; others may get one type-specific
	 * expert. Router, page-skip, recap, exception and comment experts are added on top of that, so
	 * one question can own several experts.
	 */
	private void createQuestionExpert(QuestionWrapper question, List<QuestionWrapper> exceptionQuestions,
			boolean runExperts) throws FormLoadException {
		try {
			if (QuestionType.isFileBased(question.getType())) {
				attachmentQuestionExpert.addQuestion(question);
				addExpertDependency(question, attachmentQuestionExpert);
			} else {
				BaseQuestionExpert expert = createQuestionTypeExpert(question, runExperts);
				if (expert != null) {
					addExpertMappings(expert);
				}
			}

			if (QuestionDataType.ROUTER.isType(question)) {
				addExpertMappings(createRouterQuestionExpert(question));
			}

			if (skipEnabled() && question.containsPageSkip()) {
				addExpertMappings(new PageSkipQuestionExpert(this, question));
			}

			if (QuestionType.RECAP.isType(question.getType())) {
				// A recap created here receives the questions with exceptions collected earlier in
				// the walk; questions found later reach it through addRecapDependencyQuestions.
				addExpertMappings(new RecapQuestionExpert(this, question, exceptionQuestions, runExperts));
			}

			if (question.getQuestion().getExceptions() != null && !question.getQuestion().getExceptions().isEmpty()) {
				exceptionQuestions.add(question);
				addExpertMappings(new ValidationExceptionExpert(this, question, runExperts));

				addRecapDependencyQuestions(question);
			}

			if (question.hasComment()) {
				addExpertMappings(new QuestionCommentExpert(this, question, runExperts));
			}
		} catch (QuestionNotFoundException e) {
			// Wraps lookup failures so load errors name the question whose expert could not be
			// built.
			throw new FormLoadException(null, e, question.getLabel());
		}
	}

	/**
	 * Links a question with exceptions to every existing recap expert that accepts it, so changes
	 * to it also reach that recap.
	 */
	private void addRecapDependencyQuestions(QuestionWrapper question) {
		List<RecapQuestionExpert> recapExperts = getRecapExperts();

		if (recapExperts.isEmpty()) {
			return;
		}

		for (RecapQuestionExpert recapExpert : recapExperts) {
			if (recapExpert.addDependencyQuestion(question)) {
				addExpertDependency(question, recapExpert);
			}
		}
	}

	private void removeRecapDependencyQuestions(QuestionWrapper question) {
		List<RecapQuestionExpert> recapExperts = getRecapExperts();

		if (recapExperts.isEmpty()) {
			return;
		}

		for (RecapQuestionExpert expert : recapExperts) {
			expert.removeDependencyQuestion(question);
		}
	}

	private List<RecapQuestionExpert> getRecapExperts() {
		List<RecapQuestionExpert> recapExperts = new ArrayList<RecapQuestionExpert>();

		for (FormExpert expert : mQuestionExperts) {
			if (expert instanceof RecapQuestionExpert) {
				recapExperts.add((RecapQuestionExpert) expert);
			}
		}

		return recapExperts;
	}

	/**
	 * Indexes the expert under each question it depends on, then keeps it in the list used for
	 * recap lookup, router listener updates and removal.
	 */
	private void addExpertMappings(BaseQuestionExpert expert) {
		for (QuestionWrapper qw : expert.getDependencies()) {
			addExpertDependency(qw, expert);
		}

		mQuestionExperts.add(expert);
	}

	/**
	 * The first matching type wins; types without a dedicated expert return null and get none.
	 */
	private BaseQuestionExpert createQuestionTypeExpert(QuestionWrapper question, boolean runExperts)
			throws QuestionNotFoundException {
		if (QuestionType.CALCULATION.isType(question.getType()) || QuestionType.CURRENCY_CALCULATION.isType(question.getType())) {
			return new CalculationQuestionExpert(this, question, runExperts);
		} else if (QuestionType.DURATION_CALCULATION.isType(question.getType())) {
			return new DurationQuestionExpert(this, question, runExperts);
		} else if (QuestionType.DURATION_TIMESTAMP.isType(question.getType())) {
			return new DurationTimestampQuestionExpert(this, question, runExperts);
		} else if (QuestionType.CONCATENATION.isType(question.getType())) {
			return new ConcatenationQuestionExpert(this, question, runExperts);
		} else if (QuestionType.BUTTONGROUP.isType(question.getType())) {
			return new ButtonGroupQuestionExpert(this, question);
		} else if (QuestionType.NUMERICIDENTIFIER.isType(question.getType())) {
			return new NumericIdentifierQuestionExpert(this, question, runExperts);
		} else if (QuestionType.isLookup(question.getType())) {
			return new LookupQuestionExpert(this, question, mContext, runExperts);
		} else if (QuestionType.isLookupMultiSelect(question.getType())) {
			return new LookupMultiSelectQuestionExpert(this, question, mContext, runExperts);
		} else if (QuestionType.CREDITCARD.isType(question.getType())) {
			return new CreditCardQuestionExpert(this, question);
		}

		return null;
	}

	/**
	 * The mapping's input-data string selects the expert and the cast; a mapping whose class does
	 * not match its string fails with ClassCastException. A missing or unknown mapping aborts
	 * loading with the question label.
	 */
	private RouterQuestionExpert createRouterQuestionExpert(QuestionWrapper question) throws FormLoadException,
			QuestionNotFoundException {
		Mapping mapping = question.getDataConfiguration().getMapping();

		if (mapping == null) {
			throw new FormLoadException(String.format("No router mapping in question '%s'", question.getLabel()));
		} else if ("Index".equals(mapping.getInputData())) {
			return new IndexMappingQuestionExpert(this, question, (IndexMapping) mapping);
		} else if ("Regex".equals(mapping.getInputData())) {
			return new RegexMappingQuestionExpert(this, question, (RegexMapping) mapping);
		} else if ("XmlXpath".equals(mapping.getInputData())) {
			return new XpathMappingQuestionExpert(this, question, (XpathMapping) mapping);
		} else {
			throw new FormLoadException(String.format("Invalid router mapping type '%s' in question '%s'",
					mapping.getInputData(), question.getLabel()));
		}
	}

    public void removeQuestionExperts(PageContainer<?> container) {
        for (PageWrapper page : container.getPages()) {
			for (SectionWrapper section : page.getSections()) {
				if (section instanceof RepeatSectionWrapper) {
					RepeatSectionWrapper repeatSection = (RepeatSectionWrapper) section;
					for (RowWrapper row : repeatSection.getRows()) {
                        removeQuestionExperts(row);
					}

					FooterWrapper footer = repeatSection.getFooter();
					if (footer != null) {
						for (QuestionWrapper question : footer.getQuestions()) {
                            removeQuestionExpert(question);
						}
					}
				} else if (section instanceof FlowSectionWrapper) {
					for (QuestionWrapper question : ((FlowSectionWrapper) section).getQuestions()) {
                        removeQuestionExpert(question);
					}
				}
			}
		}
    }

    /**
     * Removes every expert whose own question equals this one, together with its dependency
     * entries; experts of other questions that merely depend on it stay. The iterator is used so
     * entries can be removed during the walk.
     */
    public void removeQuestionExpert(QuestionWrapper question) {
        if (question.getQuestion().getExceptions() != null && !question.getQuestion().getExceptions().isEmpty()) {
            removeRecapDependencyQuestions(question);
        }

        Iterator<BaseQuestionExpert> iterator = mQuestionExperts.iterator();
        while(iterator.hasNext()) {
            BaseQuestionExpert expert = iterator.next();
            if (question.equals(expert.getQuestion())) {
                for (QuestionWrapper dependency : expert.getDependencies()) {
                    removeExpertDependency(dependency, expert);
                }

                iterator.remove();
            }
        }

        if (QuestionType.isFileBased(question.getType())) {
            attachmentQuestionExpert.removeQuestion(question);
            removeExpertDependency(question, attachmentQuestionExpert);
        }
	}

	/**
	 * Registers this row's trigger experts under its path, only when there are any, then recurses
	 * into rows of nested repeat sections so each row at every depth gets its own entry.
	 */
	public void createRepeatTriggerExperts(RowWrapper rowWrapper, boolean runExperts) throws QuestionNotFoundException, FormLoadException {
		List<TriggerExpert> expertList = createTriggerExperts(rowWrapper, runExperts);
		if (!expertList.isEmpty()) {
			mRowPathTriggerExpertMap.put(rowWrapper.getPath(), expertList);
		}

		for (PageWrapper page : rowWrapper.getPages()) {
			for (SectionWrapper section : page.getSections()) {
				if (section instanceof RepeatSectionWrapper) {
					RepeatSectionWrapper repeatSection = (RepeatSectionWrapper) section;
					for (RowWrapper subRowWrapper : repeatSection.getRows()) {
						createRepeatTriggerExperts(subRowWrapper, runExperts);
					}
				}
			}
		}
	}

	private List<TriggerExpert> createTriggerExperts(PageContainer<?> container, boolean runExperts) throws QuestionNotFoundException,
			FormLoadException {
		List<Trigger> triggers = container.getTriggers();

		List<TriggerExpert> expertList = new ArrayList<TriggerExpert>();
		for (Trigger trigger : triggers) {
			// Each trigger gets its own expert scoped to this container, indexed under every
			// question it depends on.
			TriggerExpert expert = new TriggerExpert(container, trigger, runExperts);
			expertList.add(expert);

			for (QuestionWrapper qw : expert.getDependencies()) {
				addExpertDependency(qw, expert);
			}
		}

		return expertList;
	}

	/**
	 * Children are handled first, then this row's experts are stripped from every dependency list;
	 * lists that become empty are dropped so the index holds no empty entries. This scans the
	 * whole dependency index once per row.
	 */
	public void removeRepeatTriggerExperts(RowWrapper rowWrapper) {
		for (PageWrapper page : rowWrapper.getPages()) {
			for (SectionWrapper section : page.getSections()) {
				if (section instanceof RepeatSectionWrapper) {
					RepeatSectionWrapper repeatSection = (RepeatSectionWrapper) section;
					for (RowWrapper subRowWrapper : repeatSection.getRows()) {
						removeRepeatTriggerExperts(subRowWrapper);
					}
				}
			}
		}

		List<TriggerExpert> expertList = mRowPathTriggerExpertMap.remove(rowWrapper.getPath());
		if (expertList == null || expertList.isEmpty()) {
			return;
		}

		Collection<List<FormExpert>> experts = mExpertQuestionDependencies.values();
		Iterator<List<FormExpert>> iterator = experts.iterator();
		while (iterator.hasNext()) {
			List<FormExpert> formExperts = iterator.next();
			Iterator<FormExpert> formExpertIterator = formExperts.iterator();
			while(formExpertIterator.hasNext()) {
				FormExpert formExpert = formExpertIterator.next();
				if (formExpert instanceof TriggerExpert) {
					if (expertList.contains(formExpert)) {
						formExpertIterator.remove();
					}
				}
			}
			if (formExperts.isEmpty()) {
				iterator.remove();
			}
		}
	}

	@Override
	public boolean isLockedDown() {
		return dataRecordMetadata.isLockedDown();
	}

	public boolean isDisabled() {
		return mDisabled;
	}

	public void setFormDisabled(boolean disabled) {
		this.mDisabled = disabled;
	}

	public boolean isErrorState() {
		return !errors.isEmpty();
	}

	public void setLockedDown(boolean value) {
		// An unchanged value returns early, so the listener hears only real lock changes.
		if (dataRecordMetadata.isLockedDown() == value) {
			return;
		}

		dataRecordMetadata.setLockedDown(value);
		// Only visible pages already viewed are locked or unlocked.
		for (PageWrapper page : getPages()) {
			if (page != null && page.isViewed()) {
				page.setLocked(value);
			}
		}

		if (mFormListener != null) {
			mFormListener.onFormLocked();
		}
	}

	public boolean validate() {
		return validate(null);
	}

	/**
	 * The current page is checked first so its error is the one reported. Then every visible page
	 * is checked in order; pages that must always be submitted are marked viewed first so they are
	 * validated as seen. The first failing page goes to the listener and stops the walk.
	 */
	public boolean validate(QuestionWrapper preferredErrorQuestion) {
		// Iterate through all collections and notify view if validation fails

		if (!validateCurrentPage(preferredErrorQuestion)) {
			return false;
		}

		for (PageWrapper p : getPages()) {
			if (p.alwaysSubmit()) {
				p.setViewed(true, getStartTime());
			}

			if (!p.validate(preferredErrorQuestion)) {
				if (mFormListener != null) {
					mFormListener.onFormValidationError(p);
				}

				return false;
			}
		}

		return true;
	}

	@Override
	public boolean validateCurrentPage() {
		return validateCurrentPage(null);
	}

	private boolean validateCurrentPage(QuestionWrapper preferredErrorQuestion) {
		PageWrapper page = getCurrentPage();
		if (page != null && !page.validate(preferredErrorQuestion)) {
			if (mFormListener != null) {
				mFormListener.onFormValidationError(page);
			}

			return false;
		}

		return true;
	}

	public DataRecordMetadata getDataRecordMetadata() {
		return dataRecordMetadata;
	}

	/**
	 * Builds a record snapshot in the given format; DRAFT and OPEN count as saving and also store
	 * the top-level page index kept by the wrapper, even while a row is current.
	 */
	public DataRecord createDataRecord(DataRecordFormat format) {
        boolean saving = format == DRAFT || format == OPEN;

		DataRecordModel dataRecordModel = new DataRecordModel();
		dataRecordModel.setIterationId(mDataRecordWrapper.getVersion());
		dataRecordModel.setViewId(mDataRecordWrapper.getViewId());
		dataRecordModel.setTotalFileSize(attachmentQuestionExpert.getTotalFileSize());

        if (saving) {
			dataRecordModel.setPageIndex(mDataRecordWrapper.getCurrentPageIndex().getValue());
		}

        if (useGeoStamp() && geoAnswer.isAnswered()) {
			dataRecordModel.setGeoStamp((GeoStampAnswer) this.geoAnswer.toJSONAnswer().getAnswers().get(0));
		}

		dataRecordModel.setPages(new ArrayList<Page>());
		createDataRecordPages(format, dataRecordModel.getPages(), mDataRecordWrapper);

		// The copied metadata is held by the record, so setting its format after construction
		// still reaches the returned record.
		DataRecordMetadata metadata = new DataRecordMetadata(dataRecordMetadata);
		DataRecord dataRecord = new DataRecord(metadata, dataRecordModel);
		dataRecord.setLastModified(getLastModified().getTime());
		metadata.setFormat(format);

		// The name is generated last because it is derived from the finished record.
		dataRecord.setName(DataRecordNameResolver.generateName(mContext, this, dataRecord));
		return dataRecord;
	}

	/**
	 * Recursively builds record pages from a container; rows call back into this with their own
	 * pages.
	 */
	public void createDataRecordPages(DataRecordFormat format, List<Page> dataRecordPages, PageContainer<?> container) {
		for (PageWrapper page : container.getPages()) {
			// Create page if:
			// 1. it's viewed
			// 2. not viewed but page must always be submitted for list submit
			// mode or has some data for offline mode
			if ((!page.isViewed() && (format != DataRecordFormat.UPLOAD || !page.alwaysSubmit())
					&& (format == DataRecordFormat.UPLOAD || !page.hasContents()))) {
				continue;
			}

			// Uploads drop ignored pages even when viewed; saved formats keep them so the ignored
			// state survives reloading.
			if (format == UPLOAD && page.isIgnored()) continue;

			Page dataRecordPage = page.createDataRecordPage();
			dataRecordPage.setSections(new ArrayList<Section>());
			dataRecordPage.setViewed(page.isViewed());
			dataRecordPages.add(dataRecordPage);
			createDataRecordSections(format, dataRecordPage.getSections(), page.getSections());
		}
	}

	private void createDataRecordSections(DataRecordFormat format, List<Section> dataRecordSections, List<SectionWrapper> pageSections) {
		for (SectionWrapper section : pageSections) {

			if (format == UPLOAD && section.isIgnored()) continue;

			Section dataRecordSection = section.createDataRecordSection();
			dataRecordSection.setAnswers(new ArrayList<QuestionAnswer>());
			dataRecordSections.add(dataRecordSection);

			if (section instanceof FlowSectionWrapper) {
				createDataRecordAnswers(format, dataRecordSection.getAnswers(), ((FlowSectionWrapper) section).getQuestions());
			} else if (section instanceof RepeatSectionWrapper) {
				List<Row> rows = new ArrayList<Row>();
				RepeatSectionWrapper repeatSection = (RepeatSectionWrapper) section;
				for (RowWrapper rowWrapper : repeatSection.getRows()) {
					Row row = new Row();
					createDataRecordPages(format, row.getPages(), rowWrapper);
					rows.add(row);
				}

				dataRecordSection.setRows(rows);

				FooterWrapper footer = repeatSection.getFooter();
				if (footer != null) {
					Footer dataRecordFooter = new Footer();
					createDataRecordAnswers(format, dataRecordFooter.getAnswers(), footer.getQuestions());
					dataRecordSection.setFooter(dataRecordFooter);
				}
			}
		}
	}

	/**
	 * Unviewed and unanswered questions are left out, which keeps empty new rows out of the
	 * record. A provider error takes precedence; only without one does an upload add a
	 * denied-permission message, drop exception metadata of hidden questions and drop comments
	 * that are not visible.
	 */
	private void createDataRecordAnswers(DataRecordFormat format, List<QuestionAnswer> dataRecordAnswers,
			List<QuestionWrapper> questions) {
		for (QuestionWrapper question : questions) {
			// do not create answer if it is not setup (for newly added rows)
			if (!(question.isViewed() || question.isAnswered())) {
				continue;
			}
            if (format == DataRecordFormat.DRAFT) {
                // Validation here may set the provider error that is copied into the answer just
                // below.
                question.validate(); // validate to possibly set question error
            }

			QuestionAnswer answer = question.toJSONAnswer();
			if (answer != null) {
				if (question.getAnswerProvider().hasError()) {
					answer.setErrorMessage(question.getAnswerProvider().getError());
				} else if (format == UPLOAD) {
					String permission = question.getAnswerProvider().getDeniedPermission();
					if (!LangUtils.isEmpty(permission)) {
						String message  = PermissionUtils.getPermissionDisabledText(mContext, permission);
						answer.setErrorMessage(message);
					}

					if (question.isHidden() && answer.getAnswersMetadata() != null) {
						for (AnswersMetadataItem item : answer.getAnswersMetadata()) {
							item.setException(null);
						}
					}

					if (!question.isCommentVisible()) {
						answer.setComment(null);
					}
				}

				// The error flag always follows from whether a message ended up on the answer.
				answer.setError(!LangUtils.isEmpty(answer.getErrorMessage()));
				dataRecordAnswers.add(answer);
			}
		}
	}

	/**
	 * Restores a saved record into the wrapper while in LOADING state. Every page id in the record
	 * must exist in the wrapper. Pages are marked viewed and locked from the record and lockdown
	 * flag, and ditto records skip creating experts for rows.
	 */
	private void loadDataRecord(DataRecord dataRecord) throws FormLoadException, QuestionNotFoundException {
		setDataRecordLoading(true);

		dataRecordMetadata = new DataRecordMetadata(dataRecord.getMetadata());

		// If dispatched with timestamp zero - dispatch was incomplete - must be
		// considered as draft data record.
		if (mDataRecordWrapper.hasIndexPage()
                && (dataRecord.isFormat(DITTO) || dataRecord.getMetadata().isDispatched() && dataRecord.getMetadata().getTimestamp() == 0)) {
			mDataRecordWrapper.getCurrentPageIndex().setValue(-1);
		} else {
			mDataRecordWrapper.getCurrentPageIndex().setValue(dataRecord.getDataRecordModel().getPageIndex());
		}

		// Re-raises or clears the size error for the stored attachment total.
		onTotalFileSizeChanged(dataRecord.getDataRecordModel().getTotalFileSize());
		List<Page> dataRecordPages = dataRecord.getPages();
		for (Page dataRecordPage : dataRecordPages) {
			PageWrapper page = mDataRecordWrapper.getPage(dataRecordPage.getPageId());
			page.setViewed(dataRecordPage.isViewed(), startTime);
			loadPages(page, dataRecordPage, needRunExperts(), dataRecord.isFormat(DITTO));
			page.setLocked(isLockedDown());
		}

		markCurrentPageViewed();
		createPageList();

		setDataRecordLoading(false);
	}

	/**
	 * Each section looks up its own answers; repeat sections rebuild their rows only when the
	 * record has rows, otherwise the current rows stay.
	 */
	private void loadPages(PageWrapper page, Page dataRecordPage, boolean runExperts, boolean ditto) throws FormLoadException, QuestionNotFoundException {
		page.setIgnored(dataRecordPage.isIgnored());

		for (Section dataRecordSection : dataRecordPage.getSections()) {
			SectionWrapper section = page.getSection(dataRecordSection.getSectionId());
			section.loadAnswers(dataRecordSection);
			if (section instanceof RepeatSectionWrapper && !dataRecordSection.getRows().isEmpty()) {
				replaceRows((RepeatSectionWrapper) section, dataRecordSection.getRows(), runExperts, ditto);
			}
		}
	}

	/**
	 * Existing rows lose their question and trigger experts before being removed, so no expert
	 * keeps referring to a dropped row. Each record row becomes a new row whose pages are loaded
	 * recursively; viewed times use the current time rather than the form's start time.
	 */
	private void replaceRows(RepeatSectionWrapper section, List<Row> dataRecordRows, boolean runExperts, boolean ditto)
			throws FormLoadException, QuestionNotFoundException {
		if (!section.getRows().isEmpty()) {
			for (RowWrapper row : section.getRows()) {
				removeQuestionExperts(row);
				removeRepeatTriggerExperts(row);
			}

			section.removeAllRows();
		}

		for (Row dataRecordRow : dataRecordRows) {
			RowWrapper row = section.addNewRow();
			if (!ditto) {
				createQuestionExperts(row, runExperts);
				createRepeatTriggerExperts(row, runExperts);
			}

			for (Page dataRecordPage : dataRecordRow.getPages()) {
				PageWrapper page = row.getPage(dataRecordPage.getPageId());
				page.setViewed(dataRecordPage.isViewed(), new Date());
				loadPages(page, dataRecordPage, runExperts, ditto);
			}
		}
	}

	public void replaceRows(RepeatSectionWrapper section, List<Row> dataRecordRows, boolean runTriggers)
			throws FormLoadException, QuestionNotFoundException {
		replaceRows(section, dataRecordRows, runTriggers, false);
	}

	/**
	 * The error is raised when the total reaches the limit as well as above it: a total equal to
	 * the limit still sets it. Both sizes are shown divided by the wrapper's KILOBYTE_SIZE.
	 */
	public void onTotalFileSizeChanged(int totalFileSize) {
		int sizeLimit = getSizeLimit();
		if (totalFileSize >= sizeLimit) {
			PresentableError error = new PresentableError();
			error.message = String.format(Constants.getString(R.string.WarningMessageUploadLimitExceeded),
					(double) sizeLimit / DataRecordWrapper.KILOBYTE_SIZE, (double) totalFileSize / DataRecordWrapper.KILOBYTE_SIZE);
			setError(SIZE_EXCEED_ERROR, error);
		} else {
			clearError(SIZE_EXCEED_ERROR);
		}
	}

	/**
	 * Treats each query parameter name as a question label and its value as the answer; only
	 * dispatch-supported types are set. A failing parameter is logged and the rest still load, and
	 * in-memory forms keep the value out of the log.
	 */
	public void loadUriData(Uri uri) {
		if (uri != null) {
			setDataRecordLoading(true);
			for (String param : uri.getQueryParameterNames()) {
				String value = uri.getQueryParameter(param);
				try {
					QuestionWrapper question = getQuestionByLabel(param);
					if (question != null && QuestionType.isDispatchSupported(question.getType())) {
						question.setAnswer(value);
						findPage(question.getPath()).setViewed(true, getStartTime());
					}
				} catch (Exception ex) {
					LogUtils.log(Form.class, Level.ERROR, "Failed to load passed answer '"
							+ (mDataRecordWrapper.isInMemory() ? "<Value is hidden>" : value) + "' for question label: "
							+ param, ex);
				}
			}

			markCurrentPageViewed();
			createPageList();
			setDataRecordLoading(false);
		}
	}

	public void setDataRecordLoading(boolean status) {
		state = status ? State.LOADING : State.READY;
		mDataRecordWrapper.setDataRecordLoading(status);
	}

	public PageWrapper findPage(FormPath path) {
		return mDataRecordWrapper.findPage(path);
	}

	public SectionWrapper findSectionWrapper(FormPath path) {
		return mDataRecordWrapper.findSectionWrapper(path);
	}

	public QuestionWrapper findQuestion(FormPath path) {
		return mDataRecordWrapper.findQuestion(path);
	}

	/**
	 * Keeps pages in originalPages order by a merge walk: k advances while both lists agree, and
	 * the page is inserted where the original list reaches it first. With originals A B C D,
	 * visible A D and C un-ignored, A matches, B is skipped, C is inserted at 1, giving A C D. A
	 * page already visible stops the walk unchanged; an ignored page is removed.
	 */
	@Override
	public void onPageEvent(PageEvent event) {
		PageWrapper page = event.getPage();

		// add or remove page from pages list
		if (!page.isIgnored()) {
			for (int i = 0, k = 0; i < originalPages.size(); i++) {
				PageWrapper pageOriginal = originalPages.get(i);
				PageWrapper pageList = k < pages.size() ? pages.get(k) : null;

				if (page == pageList) {
					break;
				} else if (pageOriginal == pageList) {
					k++;
				} else if (pageOriginal == page) {
					pages.add(k, page);
					break;
				}
			}
		} else {
			pages.remove(page);
		}

		// recalculate first & last page
		for (int i = 0; i < pages.size(); i++) {
			PageWrapper p = pages.get(i);
			p.setFirstPage(i == 0);
			p = pages.get(i);
			p.setLastPage(i == pages.size() - 1);
		}

		if (mFormListener != null) {
			mFormListener.onPageListChanged();
		}
	}

	@Override
	public void onSectionEvent(SectionEvent event) {
		// Any section event counts as a change, which also raises the user-change flag once it is
		// attached.
		setLastModified(new Date());
		
        if (event.getAction() == SectionEvent.Action.SECTION_ERROR && mFormListener != null) {
			mFormListener.onErrorChanged();
		}

		List<BaseSectionExpert> experts = mSectionExperts.get(event.getSection());
		if (experts != null) {
			for (BaseSectionExpert expert : experts) {
				expert.onSectionEvent();
			}
		}
	}

	/**
	 * While loading, only some experts run: all of them for old-client records or when the format
	 * is not DRAFT or OPEN, otherwise only lookup, multi-select lookup, button-group and
	 * credit-card experts. Outside loading every dependent expert runs.
	 */
	@Override
	public void onQuestionEvent(QuestionEvent event) {
		setLastModified(new Date());
        if (event.isErrorMessageChanged() && mFormListener != null) {
			mFormListener.onErrorChanged();
		}

		QuestionWrapper question = event.getQuestion();
		List<FormExpert> experts = mExpertQuestionDependencies.get(question);
		if (experts != null) {
			for (FormExpert expert : experts) {
				if (mForceExecuteExperts || !isLoading() || needRunExperts() || expert instanceof LookupQuestionExpert || expert instanceof LookupMultiSelectQuestionExpert || expert instanceof ButtonGroupQuestionExpert || expert instanceof CreditCardQuestionExpert) {
					expert.onQuestionEvent(event);
				}
			}
		}

		// A question with a parent path is assumed to live in a repeat section, whose footer
		// answers are then recomputed; a different section type would fail the cast.
		FormPath path = question.getPath().getParent();
		if (path != null) {
			RepeatSectionWrapper sectionWrapper = (RepeatSectionWrapper) mDataRecordWrapper.findSectionWrapper(path);
			FooterWrapper.setFooterAnswers(sectionWrapper);
		}
	}

	public boolean isDispatchedLoading() {
		return isLoading() && mDataRecordFormat == DISPATCHED;
	}

	public void addSectionExpert(SectionWrapper section, BaseSectionExpert expert) {
		List<BaseSectionExpert> experts = mSectionExperts.get(section);
		if (experts == null) {
			experts = new ArrayList<BaseSectionExpert>();
			mSectionExperts.put(section, experts);
		}

		experts.add(expert);
	}

	/**
	 * Duplicates are kept; removeExpertDependency removes one occurrence per call.
	 */
	private void addExpertDependency(QuestionWrapper question, FormExpert expert) {
		List<FormExpert> experts = mExpertQuestionDependencies.get(question);
		if (experts == null) {
			experts = new ArrayList<FormExpert>();
			mExpertQuestionDependencies.put(question, experts);
		}

		experts.add(expert);
	}

	/**
	 * Drops the question's entry once its last expert is gone, so onQuestionEvent finds null
	 * instead of an empty list.
	 */
	private void removeExpertDependency(QuestionWrapper question, FormExpert expert) {
		List<FormExpert> experts = mExpertQuestionDependencies.get(question);
		if (experts == null) return;

        experts.remove(expert);
        if (experts.isEmpty()) {
            mExpertQuestionDependencies.remove(question);
        }
	}

	public void registerEventListener(FormEventListener listener) {
		mDataRecordWrapper.registerEventListener(listener);
	}

	public void unregisterEventListener(FormEventListener listener) {
		mDataRecordWrapper.unregisterEventListener(listener);
	}

    /**
     * Detaches this form from the wrapper so it stops receiving events registered in the
     * constructor.
     */
    @Override
    public void close() {
        unregisterEventListener(this);
    }
}
