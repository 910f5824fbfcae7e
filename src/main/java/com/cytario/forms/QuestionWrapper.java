/*
 * Wraps one form question definition and holds its runtime state: effective control type, answer,
 * hidden, read-only, required and locked flags, comment text and error, and any attached
 * validation exception. The constructor fixes the control type first, runs a type-specific
 * initializer that may rewrite the type or the default value, then picks an AnswerProvider
 * strategy from the final type and prunes the default answer. State changes usually revalidate and
 * raise a QuestionEvent through the parent's notifyListeners; most notifiers stay silent while
 * isIgnored() is true. validate() runs its checks in a fixed order and writes the first failure
 * into the provider's error.
 */
package com.cytario.forms;

import com.prontoforms.mobileforms.R;
import com.cytario.forms.manage.models.datarecords.AnswersMetadataException;
import com.cytario.forms.manage.models.datarecords.AnswersMetadataItem;
import com.cytario.forms.manage.models.datarecords.QuestionAnswer;
import com.cytario.forms.manage.models.formdefinitions.ButtonGroupOption;
import com.cytario.forms.manage.models.formdefinitions.Comment;
import com.cytario.forms.manage.models.formdefinitions.ControlConfiguration;
import com.cytario.forms.manage.models.formdefinitions.DataConfiguration;
import com.cytario.forms.manage.models.formdefinitions.Filter;
import com.cytario.forms.manage.models.formdefinitions.NumberGenerationElement;
import com.cytario.forms.manage.models.formdefinitions.Question;
import com.cytario.forms.manage.models.formdefinitions.SelectData;
import com.cytario.forms.manage.models.formdefinitions.SelectOption;
import com.cytario.forms.manage.models.formdefinitions.ValidationException;
import com.cytario.forms.manage.models.formdefinitions.ValidationExceptionNumericRule;
import com.cytario.forms.manage.models.formdefinitions.ValidationExceptionRule;
import com.cytario.prontoforms.Constants;
import com.cytario.prontoforms.form.AnswerProvider;
import com.cytario.prontoforms.form.AttachmentAnswerProvider;
import com.cytario.prontoforms.form.BarcodeAnswerProvider;
import com.cytario.prontoforms.form.BasicAnswerProvider;
import com.cytario.prontoforms.form.ChoiceAnswerProvider;
import com.cytario.prontoforms.form.CreditCardAnswerProvider;
import com.cytario.prontoforms.form.DateTimeAnswerProvider;
import com.cytario.prontoforms.form.DurationAnswerProvider;
import com.cytario.prontoforms.form.ExclusiveChoiceAnswerProvider;
import com.cytario.prontoforms.form.GeoAnswerProvider;
import com.cytario.prontoforms.form.LookupAnswerProvider;
import com.cytario.prontoforms.form.LookupMultiSelectAnswerProvider;
import com.cytario.prontoforms.form.MultipleChoiceAnswerProvider;
import com.cytario.prontoforms.form.NotSupportedAnswerProvider;
import com.cytario.prontoforms.form.QuestionEvent;
import com.cytario.prontoforms.form.SliderAnswerProvider;
import com.cytario.prontoforms.ui.form.FormPath;
import com.cytario.prontoforms.ui.form.ValidationExceptionWrapper;
import com.cytario.prontoforms.utils.DateTimeUtil;
import com.cytario.prontoforms.utils.DurationUtils;
import com.cytario.prontoforms.utils.JsonDataUtils;
import com.cytario.prontoforms.utils.LangUtils;
import com.cytario.prontoforms.utils.LogUtils;
import com.cytario.prontoforms.utils.NumberUtils;
import com.cytario.prontoforms.utils.Patterns;
import com.cytario.prontoforms.utils.QuestionUtils;
import com.cytario.prontoforms.utils.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

import org.slf4j.event.Level;

/**
 * A leaf of the wrapper tree: it builds its path from the parent's, and delegates next-question
 * and ordering queries to mParent.
 */
public class QuestionWrapper extends AbstractWrapper {

    private boolean controlled;

    /**
     * Starts from the definition's hidden flag; setHidden also moves the validation exception
     * wrapper in or out of its rule when this changes.
     */
    private boolean mHidden;

    /**
     * Starts false and only gates the required-comment check at the end of validate().
     */
    private boolean mCommentVisible;

    /**
     * The effective control type, which can differ from the configured one: the constructor turns
     * a geostamp with timestamp data into TIMESTAMP, and shared select data turns the type into
     * LOOKUP or LOOKUP_MULTISELECT.
     */
    private String type;
    private AnswerProvider answerProvider;
    private String defaultValue;
    /**
     * Holds inline select values, barcode scan options or number-generation elements, depending on
     * the type; it stays null when none of those initializers fills it.
     */
    private String[] mRowChoices;

    /**
     * Only set for select questions backed by shared data; isFilterApplied treats null as no
     * filter applied.
     */
    private LookupMetadata lookupMetadata;

    private HelpType mHelpType;

    /**
     * Parallel to mRowChoices for inline selects: entry i is the page to jump to when choice i is
     * picked, or null.
     */
    private String[] mPageSkips;
    private boolean mReadOnly;
    private boolean mRequired;
    private String mCommentAnswer;

    private String mCommentError;

    private final ControlConfiguration mControlConfiguration;
    private final DataConfiguration dataConfiguration;

    private final Question mQuestion;

    private boolean mLocked = false;

    /**
     * Stored even while the question is hidden, so setHidden can add it to its rule once the
     * question is shown again.
     */
    private ValidationExceptionWrapper mValidationExceptionWrapper;

    /**
     * Joins a regex with its error message in getValidation, and a question reference with its
     * digit count or pattern in number-generation elements.
     */
    public static final String VALUE_SEPARATOR = "::";
    public static final String SELECT_SHARED_DATA = "Shared";
    public static final String SELECT_INLINE_DATA = "Inline";

    public static final String RANGE_PAST = "InPast";
    public static final String RANGE_FUTURE = "InFuture";

    public static final String EMAIL_SEPARATOR = ";";
    public static final String PRECISION_SECONDS = "Seconds";
    public static final String PRECISION_MINUTES = "Minutes";
    public static final String PRECISION_MINUTES_SECONDS = "MinutesSeconds";
    public static final String PRECISION_HOURS_MINUTES = "HoursMinutes";
    public static final String PRECISION_HOURS = "Hours";

    public static final String INPUT_FILTER_NUMERIC = "numeric";
    public static final String INPUT_FILTER_REALNUMBER = "realnumeric";
    public static final String INPUT_FILTER_PHONE = "phone";
    public static final String INPUT_FILTER_EMAIL = "email";

    public static final String INPUT_FILTER_URL = "url";

    /**
     * Returned by the decimal-place getters when the configuration has no value; validate only
     * checks a minimum greater than zero, so -1 disables that check.
     */
    public static final int UNDEFINED_INT = -1;

    /**
     * Order matters: the type-specific initializers can change the type and default value,
     * createAnswerProvider reads both to choose and seed the provider, and
     * ensureValidDefaultAnswer needs that provider to test choices.
     */
    public QuestionWrapper(AbstractWrapper parent, Question question) {
        super(parent);

        mControlConfiguration = question.getControlConfiguration();
        dataConfiguration = question.getDataConfiguration();
        mQuestion = question;

        setType(mControlConfiguration.getType());
        setDefaultValue(mControlConfiguration.getInitialValue());

        // check for geostamp or timestamp
        if (QuestionType.GEOSTAMP.isType(getType())
            && QuestionDataType.TIMESTAMP.isType(getDataType())) {
            setType(QuestionType.TIMESTAMP.getValue());
        }

        // Shared-data dropdowns and multiselects become lookup types inside initializeMultiSelect,
        // so the provider chosen later is a lookup provider rather than a choice provider.
        if (QuestionType.DROPDOWN.isType(getType())
            || QuestionType.RADIOBUTTON.isType(getType())
            || QuestionType.MULTISELECT.isType(getType())) {
            initializeMultiSelect();
        } else if (QuestionType.BUTTONGROUP.isType(getType())) {
            initializeButtonGroup();
        } else if (QuestionType.BARCODE.isType(getType())) {
            initializeBarcode();
        } else if (QuestionType.NUMERICIDENTIFIER.isType(getType())) {
            initializeNumberGeneration();
        }

        mHelpType = HelpType.newInstance(question.getHelp());

        // A null Boolean in the definition counts as false for each of these three flags.
        mReadOnly = question.getReadOnly() != null ? question.getReadOnly() : false;
        mRequired = question.getRequired() != null ? question.getRequired() : false;
        mHidden = question.getHidden() != null ? question.getHidden() : false;

        createAnswerProvider();
        // The provider has already received the unpruned default in createAnswerProvider; the
        // pruned value is what resetAnswer applies later.
        ensureValidDefaultAnswer();
    }

    /**
     * Extends the parent's path with this question's identifier, so two wrappers for the same
     * question in the same container compare equal in isQuestionPreceding.
     */
    @Override public FormPath getPath() {
        return mParent.getPath().builder()
                .question(getId())
                .build();
    }

    /**
     * A question has no child questions, so both lookups throw UnsupportedOperationException.
     */
    @Override public QuestionWrapper getQuestion(String id) {
        throw new UnsupportedOperationException();
    }

    @Override public QuestionWrapper getQuestionByLabel(String label) {
        throw new UnsupportedOperationException();
    }

    /**
     * The first matching branch wins, so order decides overlaps: a date-related control with
     * duration data gets DateTimeAnswerProvider, because the duration check on the data type comes
     * later. Known types that match no special branch get BasicAnswerProvider, and unknown ones
     * get NotSupportedAnswerProvider.
     */
    private void createAnswerProvider() {
        if (QuestionType.isFileBased(getType())) {
            answerProvider = new AttachmentAnswerProvider(this);
        } else if (QuestionType.isDateRelated(getType())) {
            answerProvider = new DateTimeAnswerProvider(this);
        } else if (QuestionType.isMultiSelectChoice(getType())) {
            answerProvider = new MultipleChoiceAnswerProvider(this);
        } else if (QuestionType.isExclusiveChoice(getType())) {
            answerProvider = new ExclusiveChoiceAnswerProvider(this, getRowChoices());
        } else if (QuestionType.isLookup(getType())) {
            answerProvider = new LookupAnswerProvider(this);
        } else if (QuestionType.isLookupMultiSelect(getType())) {
            answerProvider = new LookupMultiSelectAnswerProvider(this);
        } else if (QuestionType.isGeoRelated(getType())) {
            answerProvider = new GeoAnswerProvider(this);
        } else if (QuestionType.isBarcode(getType())) {
            answerProvider = new BarcodeAnswerProvider(this);
        } else if (QuestionDataType.DURATION.isType(getDataType())) {
            answerProvider = new DurationAnswerProvider(this);
        } else if (QuestionType.CREDITCARD.isType(getType())) {
            answerProvider = new CreditCardAnswerProvider(this);
        } else if (QuestionType.RANGE_SLIDER.isType(getType())) {
            answerProvider = new SliderAnswerProvider(this);
        } else if (QuestionType.isValidType(getType())) {
            answerProvider = new BasicAnswerProvider(this);
        } else {
            answerProvider = new NotSupportedAnswerProvider(this);
        }

        // Set initial answer, if any
        String value = getDefaultValue();
        // An empty or null default is not passed on, so the provider keeps its own initial state.
        if (!LangUtils.isEmpty(value)) {
            answerProvider.setDefaultAnswer(value);
        }
    }

    public AnswerProvider getAnswerProvider() {
        return answerProvider;
    }

    /**
     * Unlike createAnswerProvider, this passes the default even when it is null or empty; what
     * that means for the answer is up to the provider.
     */
    public void resetAnswer() {
        String initialValue = getDefaultValue();
        getAnswerProvider().setDefaultAnswer(initialValue);
    }

    public void notifyListeners() {
        notifyListeners(true, null);
    }

    /**
     * Unlike the other notifiers, this neither validates nor checks isIgnored(), so listeners hear
     * about the change to the ignored state itself, flagged as an answer, attribute and hidden
     * change together.
     */
    void notifyContainerIgnored(String reason) {
        QuestionEvent event = new QuestionEvent.Builder(this, mParent.isDataRecordLoading())
                .setAnswerChanged(true)
                .setAttributeChanged(true)
                .setHiddenAttributeChanged(true)
                .setIgnoreChanged(reason)
                .build();
        mParent.notifyListeners(event);
    }

    /**
     * Validation runs first so the provider's error is current when listeners read it; an ignored
     * question still validates but emits no event.
     */
    public void notifyListeners(boolean answerChanged, QuestionEvent.AnswerOrigin origin) {
        validate();

        if (isIgnored()) return;

        QuestionEvent event = new QuestionEvent.Builder(this, mParent.isDataRecordLoading())
                .setAnswerChanged(answerChanged)
                .setAnswerOrigin(origin)
                .build();
        mParent.notifyListeners(event);
    }

    public void notifyError() {
        if (isIgnored()) return;

        QuestionEvent event = new QuestionEvent.Builder(this, mParent.isDataRecordLoading())
                .setErrorMessageChanged(true)
                .build();
        mParent.notifyListeners(event);
    }

    public boolean isControlled() {
        return controlled;
    }

    public void setIsControlled(boolean value) {
        controlled = value;
    }

    public boolean isHidden() {
        return mHidden;
    }

    /**
     * Does nothing unless the value changes. The flag is stored before the ignore check, so an
     * ignored question remembers its hidden state but leaves its validation exception wrapper
     * where it was.
     */
    public void setHidden(boolean hidden) {
        if (mHidden != hidden) {
            mHidden = hidden;
            if (isIgnored()) return;

            boolean errorChanged = false;
            if (mValidationExceptionWrapper != null) {
                // add or remove the validation exception from the rule
                if (mHidden) {
                    removeValidationExceptionWrapper(mValidationExceptionWrapper);
                } else {
                    addValidationExceptionWrapper(mValidationExceptionWrapper);
                }
                errorChanged = true;
            }

            QuestionEvent evt = new QuestionEvent.Builder(this, mParent.isDataRecordLoading())
                    .setHiddenAttributeChanged(true)
                    .setErrorMessageChanged(errorChanged)
                    .build();
            mParent.notifyListeners(evt);
        }
    }

    public boolean isCommentVisible() {
        return mCommentVisible;
    }

    public void setCommentVisible(boolean commentVisible) {
        if (mCommentVisible != commentVisible) {
            mCommentVisible = commentVisible;
            if (isIgnored()) return;

            QuestionEvent evt = new QuestionEvent.Builder(this, mParent.isDataRecordLoading())
                    .setAttributeChanged(true)
                    .build();
            mParent.notifyListeners(evt);
        }
    }

    /**
     * Router data types never count as answered, whatever the provider holds.
     */
    public boolean isAnswered() {
        if (QuestionDataType.ROUTER.isType(getDataType())) return false;
        return getAnswerProvider().isAnswered();
    }

    /**
     * A question inside a row whose RowWrapper cannot be edited reports read-only without changing
     * mReadOnly, so setReadOnly(false) does not override the row.
     */
    public boolean isReadonly() {
        return mReadOnly || (getPageContainer() instanceof RowWrapper
                             && !((RowWrapper) getPageContainer()).canEdit());
    }

    public void setReadOnly(boolean readOnly) {
        if (mReadOnly != readOnly) {
            mReadOnly = readOnly;
            notifyAttributeChanged();
        }
    }

    public boolean isRequired() {
        return mRequired;
    }

    /**
     * Revalidates before notifying, so a required error appears or clears in the same event that
     * reports the attribute change.
     */
    public void setRequired(boolean required) {
        if (mRequired != required) {
            mRequired = required;
            validate();
            notifyAttributeChanged();
        }
    }

    private void notifyAttributeChanged() {
        if (isIgnored()) return;

        QuestionEvent evt = new QuestionEvent.Builder(this, mParent.isDataRecordLoading())
                .setAttributeChanged(true)
                .build();
        mParent.notifyListeners(evt);
    }

    /**
     * The casts assume that createAnswerProvider chose DateTimeAnswerProvider for these types. A
     * TIMESTAMP ignores the date argument and is stamped with the current time only if its
     * provider is not yet initialized; other date types are initialized from the configured
     * initial-value source and the given date.
     */
    public void updateDate(Date date) {
        if (QuestionType.TIMESTAMP.isType(getType())) {
            DateTimeAnswerProvider provider = (DateTimeAnswerProvider) getAnswerProvider();
            if (!provider.isInitialized()) {
                provider.setDate(new Date());
            }
        } else if (QuestionType.isDateRelated(getType())) {
            DateTimeAnswerProvider provider = (DateTimeAnswerProvider) getAnswerProvider();
            provider.initialize(mControlConfiguration.getInitialValueSource(), date);
        }
    }

    public boolean isLocked() {
        return mLocked;
    }

    /**
     * Uses the full notifyListeners path, so changing the lock also revalidates the answer.
     */
    public void setLocked(boolean locked) {
        if (mLocked != locked) {
            mLocked = locked;
            notifyListeners(false, null);
        }
    }

    @Override
    public ValidationExceptionWrapper getValidationExceptionWrapper() {
        return mValidationExceptionWrapper;
    }

    /**
     * Returns false when q2 is this same question; otherwise the parent decides whether q1 comes
     * before this question, and q2 takes no further part.
     */
    @Override public boolean isQuestionPreceding(QuestionWrapper q1, AbstractWrapper q2) {
        if (Objects.equals(q1.getPath(), q2.getPath())) return false;
        else return mParent.isQuestionPreceding(q1, this);
    }

    /**
     * The old wrapper is always removed from its rule, but the new one is added only while the
     * question is visible. It is stored either way so a later setHidden(false) can add it.
     */
    public void setValidationExceptionWrapper(ValidationExceptionWrapper wrapper) {
        if (!Objects.equals(mValidationExceptionWrapper, wrapper)) {
            if (mValidationExceptionWrapper != null) {
                removeValidationExceptionWrapper(mValidationExceptionWrapper);
            }

            if (wrapper != null && !isHidden()) {
                addValidationExceptionWrapper(wrapper);
            }

            mValidationExceptionWrapper = wrapper;

            if (!isHidden()) {
                notifyError();
            }
        }
    }

    public String getAnswer() {
        return answerProvider.getAnswer();
    }

    /**
     * The provider is only called when the text really differs, compared with LangUtils.equals.
     */
    public void setAnswer(String answer) {
        if (!LangUtils.equals(answer, answerProvider.getAnswer()))
            answerProvider.setAnswer(answer);
    }

    /**
     * Multi-select answers are joined with the given separator, e.g. answers A and B with ", "
     * give "A, B"; an unanswered multi-select gives null. Other types ignore the separator.
     */
    public String getAnswer(String seperator) {
        if (QuestionType.isMultiSelectChoice(getType())) {
            MultipleChoiceAnswerProvider provider =
                (MultipleChoiceAnswerProvider) getAnswerProvider();
            return isAnswered() ? StringUtil.join(provider.getAnswers(), seperator) : null;
        } else {
            return getAnswer();
        }
    }

    /**
     * Date types clear through the provider's date; text boxes and text areas reset to "" and
     * other types reset to null.
     */
    public void clearAnswer() {
        if (QuestionType.isDateRelated(getType())) {
            ((DateTimeAnswerProvider) answerProvider).setDate(null);
        } else {
            setAnswer(QuestionType.TEXTBOX.isType(getType())
                      || QuestionType.TEXTAREA.isType(getType()) ? "" : null);
        }
    }

    public String getCommentAnswer() {
        return mCommentAnswer;
    }

    public void setCommentAnswer(String commentAnswer) {
        if (!LangUtils.equals(commentAnswer, mCommentAnswer)) {
            mCommentAnswer = commentAnswer;
            notifyListeners(false, null);
        }
    }

    public String getCommentError() {
        return mCommentError;
    }

    public void setCommentError(String error) {
        if (!LangUtils.equals(error, mCommentError)) {
            mCommentError = error;
            notifyError();
        }
    }

    /**
     * Router questions produce no answer; otherwise any validation exception in force is attached
     * as answer metadata.
     */
    public QuestionAnswer toJSONAnswer() {
        if (QuestionDataType.ROUTER.isType(getDataType())) return null;

        QuestionAnswer ans = answerProvider.toJSONAnswer();
        if (ans != null) ans.setAnswersMetadata(getAnswersMetadata());
        return ans;
    }

    /**
     * Builds a single metadata item from the current wrapper. Its type comes from the rule that
     * passed, or is "Option" when no rule passed, and numeric rules also carry their min and max
     * parsed as doubles.
     */
    private List<AnswersMetadataItem> getAnswersMetadata() {
        if (getValidationExceptionWrapper() == null)
            return null;

        ValidationException ex = getValidationExceptionWrapper().getException();
        ValidationExceptionRule passedRule = getValidationExceptionWrapper().getPassedRule();
        String type = passedRule != null? passedRule.getType(): "Option";
        AnswersMetadataException met = new AnswersMetadataException(type, ex.getIdentifier());

        if (passedRule instanceof ValidationExceptionNumericRule) {
            ValidationExceptionNumericRule rule = (ValidationExceptionNumericRule) passedRule;
            met.setMin(LangUtils.parseDouble(rule.getMin()));
            met.setMax(LangUtils.parseDouble(rule.getMax()));
        }

        return Collections.singletonList(new AnswersMetadataItem(met));
    }

    /**
     * A null answer leaves the provider untouched. A load failure is logged and rethrown, so the
     * caller still sees it.
     */
    public void loadAnswer(QuestionAnswer answer) throws FormLoadException {
        if (answer != null) {
            try {
                answerProvider.fromJSONAnswer(answer);
                loadMetadata(answer);
            } catch (FormLoadException ex) {
                LogUtils.log(
                    QuestionWrapper.class, Level.INFO, "Failed to load answer", ex);
                throw ex;
            }
        }
    }

    /**
     * Only the first metadata item is used, and only when both the question and the form model
     * define exceptions. Going through setValidationExceptionWrapper keeps the hidden-state rule
     * for adding the wrapper.
     */
    private void loadMetadata(QuestionAnswer answer) {
        if (answer.getAnswersMetadata() != null
            && !answer.getAnswersMetadata().isEmpty()
            && getQuestion().getExceptions() != null
            && getDataRecordWrapper().getFormModel().getExceptions() != null) {

            AnswersMetadataException metadataException =
                answer.getAnswersMetadata().get(0).getException();
            ValidationExceptionWrapper wrapper = ValidationExceptionWrapper.create(
                metadataException, getQuestion().getExceptions(),
                getDataRecordWrapper().getFormModel().getExceptions());
            setValidationExceptionWrapper(wrapper);
        }
    }

    public boolean isDoublePrecision() {
        return QuestionUtils.isDoublePrecision(getPrecision());
    }

    /**
     * Truncates the comparison bound used by validate's range checks: DATE controls drop the time
     * of day entirely, and every type drops seconds and milliseconds.
     */
    private void removePrecision(Calendar cal) {
        if (QuestionType.DATE.isType(getType())) {
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
        }
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
    }

    public boolean hasInputType() {
        return !LangUtils.isEmpty(getInputType());
    }

    /**
     * True only when the "other" text option is allowed and is the current selection; non-choice
     * providers always give false.
     */
    public boolean hasTextboxOptionSelected() {
        if (answerProvider instanceof ExclusiveChoiceAnswerProvider) {
            return hasTextboxOption()
                && ((ExclusiveChoiceAnswerProvider) answerProvider).isOtherSelected();
        } else if (answerProvider instanceof MultipleChoiceAnswerProvider) {
            return hasTextboxOption()
                && ((MultipleChoiceAnswerProvider) answerProvider).isOtherSelected();
        } else {
            return false;
        }
    }

    /**
     * True for a button group as soon as any option allows comments; other types give false.
     */
    public boolean containsCollapsibleQuestion() {
        if (QuestionType.BUTTONGROUP.isType(getType())) {
            for (ButtonGroupOption option : getControlConfiguration().getOptions()) {
                if (option.isAllowComments()) return true;
            }
        }
        return false;
    }

    /**
     * Both texts null counts as applied, and exactly one null counts as not applied. With a
     * case-insensitive filter, "ABC" and "abc" match, because both sides are lowercased before
     * comparing.
     */
    public boolean isFilterApplied(Filter filter, String filterText) {
        LookupMetadata lookup = getLookupMetadata();
        if (lookup == null) {
            return false;
        }
        String text = lookup.getFilterText(filter);
        if ((text == null) && (filterText == null)) {
            return true;
        }

        if ((text != null) && (filterText != null)) {
            if (filter.isCaseInsensitive()) {
                return text.toLowerCase().equals(filterText.toLowerCase());
            } else {
                return text.equals(filterText);
            }
        }
        return false;
    }

    /**
     * The cast relies on containsPageSkip passing only for exclusive-choice types. A selected
     * index outside mPageSkips, including a negative one, yields null.
     */
    public String getPageSkipPageId() {
        if (containsPageSkip()) {
            String[] pageSkip = mPageSkips;
            int index = ((ExclusiveChoiceAnswerProvider) getAnswerProvider()).getSelectedIndex();
            if (pageSkip != null && index >= 0 && index < pageSkip.length) {
                return pageSkip[index];
            }
        }
        return null;
    }

    /**
     * True if at least one choice has a non-empty jump page; entries left null by
     * initializeMultiSelect are skipped.
     */
    public boolean containsPageSkip() {
        if (QuestionType.isExclusiveChoice(getType()) && mPageSkips != null) {
            String[] pageSkip = mPageSkips;
            for (String pageSkipId : pageSkip) {
                if (!LangUtils.isEmpty(pageSkipId)) return true;
            }
        }
        return false;
    }

    /**
     * Drops default values that are not among the choices. For a multiselect, a default of
     * "A\nX\nB" with choices A and B becomes "A\nB", while a single unknown value becomes null.
     * Shared-data multiselects were already retyped to LOOKUP_MULTISELECT, so only inline ones
     * reach the MULTISELECT branch.
     */
    private void ensureValidDefaultAnswer() {
        String answer = getDefaultValue();
        if (answer != null) {
            if (QuestionType.isExclusiveChoice(getType())) {
                if (!((ChoiceAnswerProvider) getAnswerProvider()).contains(answer)) {
                    setDefaultValue(null);
                }
            } else if (QuestionType.MULTISELECT.isType(getType())) {
                ChoiceAnswerProvider provider = (ChoiceAnswerProvider) getAnswerProvider();
                String[] answers = StringUtil.split(answer, "\n");
                if (answers.length > 1) {
                    List<String> stringList = new ArrayList<>(Arrays.asList(answers));
                    for (Iterator<String> it = stringList.iterator(); it.hasNext(); ) {
                        if (!provider.contains(it.next())) {
                            it.remove();
                        }
                    }
                    setDefaultValue(StringUtil.join(stringList, "\n"));
                } else {
                    if (!provider.contains(answer)) {
                        setDefaultValue(null);
                    }
                }
            }
        }
    }

    /**
     * Returns false after storing the first failure: a required but empty answer, then
     * type-specific checks on the answer text, then a required but empty comment. Lookup
     * multi-selects, choice questions without a selected "other" text, and sliders return early
     * with no further checks, so their comments are not checked here.
     */
    public boolean validate() {
        String value = getAnswer();
        AnswerProvider ans = getAnswerProvider();
        if (isRequired()) {
            if (LangUtils.isEmpty(value)) {
                ans.setError(Constants.getString(R.string.QuestionRequiredMessage));
                return false;
            }
        }
        // Lookup multi-selects are judged only by the provider's validateAll, with no range or
        // pattern checks.
        if (QuestionType.isLookupMultiSelect(getType())) {
            LookupMultiSelectAnswerProvider lookupMs =
                (LookupMultiSelectAnswerProvider) getAnswerProvider();
            if (!lookupMs.validateAll()) {
                ans.setError(Constants.getString(R.string.QuestionInvalidDatatype));
                return false;
            } else {
                ans.setError(null);
                return true;
            }
        } else if (QuestionType.isMultipleChoice(getType())) {
            if (!hasTextboxOptionSelected()) {
                ans.setError(null);
                return true;
            } else {
                value = ((ChoiceAnswerProvider) getAnswerProvider()).getOther();
            }
        }
        if (QuestionType.isSlider(getType())) {
            // TODO handle different modes (single vs double precision)
            ans.setError(null);
            return true;
        }
        if (!LangUtils.isEmpty(value)) {
            if (QuestionDataType.DURATION.isType(this)) {
                // If parsing fails, duration stays at Long.MAX_VALUE, so it passes the minimum
                // check and is judged only against the maximum.
                long duration = Long.MAX_VALUE;
                DurationUtils.Precision precision = DurationUtils.getPrecision(getPrecision());
                try {
                    duration = DurationUtils.convertToLong(precision, value);
                } catch (NumberFormatException e) {
                    // In-memory questions log a placeholder instead of the answer text.
                    LogUtils.log(
                        QuestionWrapper.class, Level.ERROR,
                        "Failed to parse duration answer: " +
                            (isInMemory() ? "<Value is hidden>" : value));
                }
                // With no configured minimum the floor is 0, so any negative duration fails.
                long minRange = getMinValue() != null ? getMinValue().longValue() : 0L;
                if (duration < minRange) {
                    ans.setError(Constants
                        .getString(R.string.QuestionInvalidMinRangeMessage,
                            DurationUtils.convertToString(precision, minRange)));
                    return false;
                }
                if (getMaxValue() != null && duration > getMaxValue()) {
                    ans.setError(Constants
                        .getString(R.string.QuestionInvalidMaxRangeMessage,
                            DurationUtils.convertToString(precision, getMaxValue().longValue())));
                    return false;
                }
            }
            // Grouping separators are removed before the regex, range and serialization checks
            // below, so those checks all see the same text.
            if (QuestionType.CALCULATION.isType(getType())
                || QuestionDataType.DECIMAL.isType(this)) {
                value = NumberUtils.scrubGroupingSeparator(value);
            }
            if (QuestionType.isFileBased(getType())) {
                AttachmentAnswerProvider attachmentAnsProvider =
                    (AttachmentAnswerProvider) getAnswerProvider();
                int numberOfAttachments = attachmentAnsProvider.getAttachments().size();
                int maxNumberOfAttachments = getMaxAttachmentLimit();
                // The limit defaults to one attachment when none is configured; see
                // getMaxAttachmentLimit.
                if (numberOfAttachments > maxNumberOfAttachments) {
                    ans.setError(Constants
                        .getString(R.string.CaptureAttachmentLimitReached, numberOfAttachments,
                            maxNumberOfAttachments));
                    return false;
                }
            }
            // getValidation is only used as an is-configured test; the actual pattern comes from
            // dataConfiguration again. Pattern.matches needs the whole value to match, not a
            // substring.
            if (!LangUtils.isEmpty(getValidation())) {
                // The configured validation is a regex and a message. Element 0 is the pattern, which
                // must match the whole value; element 1 is the error shown.
                String[] validator = {dataConfiguration.getRegularExpression(),
                    String.valueOf(dataConfiguration.getRegularExpressionErrorMessage())};
                if (QuestionDataType.EMAIL.isType(this)) {
                    // Each address is trimmed and checked on its own, and blank entries between
                    // separators are skipped.
                    String[] emailValues = Patterns.splitEmails(value);
                    for (String email : emailValues) {
                        if (!LangUtils.isEmpty(email.trim())) {
                            if (!Pattern.matches(validator[0], email.trim())) {
                                ans.setError(validator[1]);
                                return false;
                            }
                        }
                    }
                } else {
                    if (!Pattern.matches(validator[0], value)) {
                        ans.setError(validator[1]);
                        return false;
                    }
                }
            }
            // Any exception thrown by the checks in this block, such as a failed parse or cast,
            // becomes the generic invalid-answer message instead of escaping validate.
            try {
                if (QuestionDataType.INTEGER.isType(this)) {
                    if (!Patterns.isInteger(value)) {
                        // Text that is not a valid integer but matches the large-integer pattern
                        // gets the more specific too-large message.
                        if (Patterns.isLargeInteger(value)) {
                            ans.setError(
                                Constants.getString(R.string.QuestionInvalidIntegerLargerAnswer));
                            return false;
                        } else {
                            ans.setError(Constants.getString(R.string.QuestionInvalidIntegerAnswer));
                            return false;
                        }
                    } else if (getMinValue() != null
                               && Long.parseLong(value) < getMinValue()) {
                        ans.setError(String
                            .format(Constants.getString(R.string.QuestionInvalidMinRangeMessage),
                                getMinValue()));
                        return false;
                    } else if (getMaxValue() != null
                               && Long.parseLong(value) > getMaxValue()) {
                        ans.setError(String
                            .format(Constants.getString(R.string.QuestionInvalidMaxRangeMessage),
                                getMaxValue()));
                        return false;
                    }
                } else if (QuestionDataType.DECIMAL.isType(this)
                        || QuestionDataType.CURRENCY.isType(this)) {
                    if (!Patterns.isDecimal(value)) {
                        ans.setError(Constants.getString(R.string.QuestionInvalidDecimalAnswer));
                        return false;
                    } else if (getMinValue() != null
                               && Double.parseDouble(value) < getMinValue()) {
                        ans.setError(String
                            .format(Constants.getString(R.string.QuestionInvalidMinRangeMessage),
                                getMinValue()));
                        return false;
                    } else if (getMaxValue() != null
                               && Double.parseDouble(value) > getMaxValue()) {
                        ans.setError(String
                            .format(Constants.getString(R.string.QuestionInvalidMaxRangeMessage),
                                getMaxValue()));
                        return false;
                    } else if (getMinDecimalPlaces() > 0) {
                        int separatorIndex = value.indexOf(NumberUtils.getDecimalSeparator());
                        if (separatorIndex == -1 ||
                                value.substring(separatorIndex + 1).length() < getMinDecimalPlaces()) {
                            ans.setError(String.format(
                                    Constants.getString(R.string.QuestionInvalidMinDecimalMessage), getMinDecimalPlaces()));
                            return false;
                        }
                    }
                } else if (QuestionDataType.TIMESTAMP.isType(this)
                           || QuestionDataType.DATE.isType(this)) {
                    long answerTime = ((DateTimeAnswerProvider) getAnswerProvider())
                        .getDate().getTime();
                    // DATETIME and DURATION_TIMESTAMP controls use now as the bound; other
                    // controls use yesterday. For a DATE control, removePrecision sets the bound
                    // to midnight at the start of yesterday, so any date from today onward fails
                    // "in past".
                    if (RANGE_PAST.equals(getRangeValidation())) {
                        Calendar today =
                            QuestionType.DATETIME.isType(getType())
                            || QuestionType.DURATION_TIMESTAMP.isType(getType())
                                ? Calendar.getInstance()
                                : DateTimeUtil.getYesterdaysDate();
                        removePrecision(today);
                        if (answerTime > today.getTime().getTime()) {
                            ans.setError(Constants.getString(R.string.QuestionInvalidInPast));
                            return false;
                        }
                    } else if (RANGE_FUTURE.equals(getRangeValidation())) {
                        Calendar tomorrow =
                            QuestionType.DATETIME.isType(getType())
                            || QuestionType.DURATION_TIMESTAMP.isType(getType())
                                ? Calendar.getInstance()
                                : DateTimeUtil.getTomorrowsDate();
                        removePrecision(tomorrow);
                        if (answerTime < tomorrow.getTime().getTime()) {
                            ans.setError(Constants.getString(R.string.QuestionInvalidInFuture));
                            return false;
                        }
                    }
                } else if (QuestionType.isFileBased(getType())) {
                    // Every listed attachment must still exist; the first missing one fails the
                    // question.
                    List<Attachment> attachments =
                        ((AttachmentAnswerProvider) ans).getAttachments();
                    for (int i = 0; i < attachments.size(); ++i) {
                        Attachment a = attachments.get(i);
                        if (!a.exists()) {
                            ans.setError(
                                Constants.getString(R.string.QuestionInvalidAttachmentFile));
                            return false;
                        }
                    }
                } else if (QuestionDataType.PHONE.isType(this)) {
                    if (!Patterns.isPhone(value)) {
                        ans.setError(Constants.getString(R.string.QuestionInvalidPhone));
                        return false;
                    }
                } else if (QuestionDataType.URL.isType(this)) {
                    // URLs are only rejected for containing a space; no other format check is made
                    // here.
                    if (value.contains(" ")) {
                        ans.setError(Constants.getString(R.string.QuestionInvalidUrl));
                        return false;
                    }
                }

                // For invalid currency and whole numbers, answer can be stored but not be serialized.
                // (There can be more, especially custom datatypes, but let's avoid bloating up the
                // validation code unnecessarily)
                try {
                    // Do a dummy run.
                    JsonDataUtils.convertToJSONAnswer(this, value);
                } catch (Exception exc) {
                    // If so much as an exception get thrown,
                    // this answer cannot be serialized, thus is invalid.
                    ans.setError(Constants.getString(R.string.QuestionInvalidDatatype));
                    return false;
                }
            } catch (Exception exc) {
                ans.setError(Constants.getString(R.string.QuestionInvalidMessage));
                return false;
            }
        }
        // Every answer check has passed, so the answer error is cleared before the comment is
        // checked; a missing comment then fails through the comment error alone.
        ans.setError(null);

        // A required comment only counts while the comment is visible; setCommentError notifies
        // listeners only when the message actually changes.
        if (hasComment()
            && getComment().getRequired()
            && isCommentVisible()
            && LangUtils.isEmpty(getCommentAnswer())) {
            setCommentError(Constants.getString(R.string.CommentRequiredMessage));
            return false;
        } else {
            setCommentError(null);
        }

        return true;
    }

    @Override
    public QuestionWrapper getNextQuestion(QuestionWrapper current) {
        return mParent.getNextQuestion(current);
    }

    @Override public String toString() {
        return getQuestionText();
    }

    public Question getQuestion() {
        return mQuestion;
    }

    public String getPrecision() {
        return dataConfiguration.getPrecision();
    }

    public String getAttachmentButtonLabel() {
        return mControlConfiguration.getAttachmentButtonText();
    }

    public String getInputType() {
        return mControlConfiguration.getKeyboardType();
    }

    /**
     * Defaults to one when unset; a non-numeric setting makes Integer.parseInt throw
     * NumberFormatException.
     */
    public int getMaxAttachmentLimit() {
        return mControlConfiguration.getMaxAttachments() == null
            ? 1 : Integer.parseInt(mControlConfiguration.getMaxAttachments());
    }

    /**
     * A regex of "\d+" with message "Digits only" gives "\d+::Digits only"; null when no regex is
     * set, whatever the message.
     */
    private String getValidation() {
        return dataConfiguration.getRegularExpression() != null
            ? (dataConfiguration.getRegularExpression()
               + VALUE_SEPARATOR + dataConfiguration.getRegularExpressionErrorMessage())
            : null;
    }

    /**
     * The "other" text option depends only on the select data's allow-other flag; without select
     * data it is off.
     */
    public boolean hasTextboxOption() {
        SelectData selectData = mControlConfiguration.getSelectData();
        return selectData != null && selectData.getAllowOtherResponse();
    }

    public Double getMaxValue() {
        return dataConfiguration.getMaxValue();
    }

    public Double getMinValue() {
        return dataConfiguration.getMinValue();
    }

    public String getRangeValidation() {
        return dataConfiguration.getRangeValidation();
    }

    public String getDefaultCurrency() {
        return dataConfiguration.getDefaultCurrency();
    }

    /**
     * Returns UNDEFINED_INT (-1) when unset; a non-numeric value throws NumberFormatException.
     */
    public int getMinDecimalPlaces() {
        return dataConfiguration.getMinDecimalPlaces() != null
            ? Integer.parseInt(dataConfiguration.getMinDecimalPlaces()) : UNDEFINED_INT;
    }

    public int getMaxDecimalPlaces() {
        return dataConfiguration.getMaxDecimalPlaces() != null
            ? Integer.parseInt(dataConfiguration.getMaxDecimalPlaces()) : UNDEFINED_INT;
    }

    public boolean providesLink() {
        return dataConfiguration.getProvideLink();
    }

    public boolean providesDialLink() {
        return dataConfiguration.getProvideDialLink();
    }

    public boolean providesSmsLink() {
        return dataConfiguration.getProvideSmsLink();
    }

    public boolean linkExternal() {
        return dataConfiguration.getLinkExternal();
    }

    /**
     * Without select data the choices are empty and mPageSkips stays null. Inline data fills the
     * choices, jump pages and default value; shared data registers its source through
     * addOpenFormItemId and switches to a lookup type, leaving mRowChoices null.
     */
    private void initializeMultiSelect() {
        SelectData selectData = mControlConfiguration.getSelectData();

        if (selectData == null) {
            mRowChoices = new String[0];
            return;
        }

        String dataType = selectData.getSelectDataType();
        if (SELECT_INLINE_DATA.equalsIgnoreCase(dataType)) {
            List<SelectOption> options = selectData.getValues();
            String[] rowChoices = new String[options.size()];
            String[] jumpToPages = new String[options.size()];
            List<String> initialValues = new ArrayList<>();
            for (int i = 0; i < options.size(); ++i) {
                SelectOption option = options.get(i);
                // Choice text is normalised by data type, so the choices, the stored initial
                // values and later contains checks all use the same form.
                if (QuestionDataType.CURRENCY.isType(getDataType())) {
                    rowChoices[i] = NumberUtils.formatCurrencyNumber(option.getValue(), false);
                } else if (QuestionDataType.INTEGER.isType(getDataType())) {
                    String value = option.getValue();
                    // matches() needs the whole string to match, so this accepts an optional minus
                    // and digits only. Parsing rewrites "007" as "7"; a number too large for an
                    // int keeps its raw text.
                    if (value.matches("-?\\d+?")) {
                        try {
                            rowChoices[i] = Integer.toString(Integer.valueOf(Integer.parseInt(value)));
                        } catch (NumberFormatException exception) {
                            rowChoices[i] = value;
                        }
                    } else {
                        rowChoices[i] = value;
                    }
                } else {
                    rowChoices[i] = option.getValue();
                }

                // Initial values are recorded in their formatted form so ensureValidDefaultAnswer
                // finds them among the choices.
                if (option.isInitialValue()){
                    initialValues.add(rowChoices[i]);
                }

                if (!LangUtils.isEmpty(option.getPageToJumpTo())) {
                    jumpToPages[i] = option.getPageToJumpTo();
                }
            }

            mRowChoices = rowChoices;
            mPageSkips = jumpToPages;
            // This replaces the control's configured initial value, even with an empty join when
            // no option is marked initial. For example, options A (initial), B and C (initial)
            // give "A\nC".
            setDefaultValue(StringUtil.join(initialValues, "\n"));

        } else if (SELECT_SHARED_DATA.equalsIgnoreCase(dataType)) {
            // The shared source id is registered for the form, and lookupMetadata is built from
            // the same select data.
            addOpenFormItemId(selectData.getSourceId());

            lookupMetadata = new LookupMetadata(selectData);
            if (QuestionType.MULTISELECT.isType(getType())) {
                setType(QuestionType.LOOKUP_MULTISELECT.getValue());
            } else {
                setType(QuestionType.LOOKUP.getValue());
            }
        }
    }

    /**
     * The first option marked initial becomes the default, stored as its raw value, while
     * getRowChoices formats currency and decimal values.
     */
    private void initializeButtonGroup() {
        List<ButtonGroupOption> options = mControlConfiguration.getOptions();
        for (int i = 0; i < options.size(); ++i) {
            if (options.get(i).isInitialValue()) {
                setDefaultValue(options.get(i).getValue());
                break;
            }
        }
    }

    /**
     * Without scan options, mRowChoices is left as it was and stays null.
     */
    private void initializeBarcode() {
        String[] scanOptions = mControlConfiguration.getScanOptions();
        if (scanOptions != null) {
            mRowChoices = scanOptions;
        }
    }

    /**
     * Each element becomes "Q" plus its question id, and then either a digit count for
     * DigitExtraction elements or the pattern for the others. For example, a DigitExtraction on
     * question 5 with count 3 becomes "Q5::3"; with an empty count or pattern, just "Q5" remains.
     */
    private void initializeNumberGeneration() {
        List<NumberGenerationElement> mList = mControlConfiguration.getNumberGenerationElements();
        if (mList != null) {
            String[] elements = new String[mList.size()];
            for (int i = 0; i < mList.size(); ++i) {
                NumberGenerationElement e = mList.get(i);
                elements[i] = "Q" + e.getQuestionId();

                if (e.getElementType().equalsIgnoreCase("DigitExtraction")) {
                    if (!LangUtils.isEmpty(e.getDigitCount())) {
                        elements[i] += VALUE_SEPARATOR + e.getDigitCount();
                    }

                } else if (!LangUtils.isEmpty(e.getPattern())) {
                    elements[i] += VALUE_SEPARATOR + e.getPattern();
                }

            }

            mRowChoices = elements;

        }
    }

    /**
     * Returns "" rather than null when no audio quality is configured.
     */
    public String getAudioQuality() {
        String audioQualityDuration = "";
        if (mControlConfiguration.getAudioQuality() != null) {
            audioQualityDuration = mControlConfiguration.getAudioQuality();
        }
        return audioQualityDuration;
    }

    public String getId(){
        return mQuestion.getIdentifier();
    }

    public String getLabel() {
        return dataConfiguration.getLabel();
    }

    public String getQuestionText() {
        return mQuestion.getQuestionText();
    }

    public String getType() {
        return type;
    }

    /**
     * Only sets the field; the answer provider is chosen once in the constructor, so a later type
     * change does not replace it.
     */
    public void setType(String value) {
        type = value;
    }

    public boolean isRequireNewPicture(){
        return mControlConfiguration.isRequireNewPicture();
    }

    public String getDataType() {
        return dataConfiguration.getType();
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String value){
        defaultValue = value;
    }

    /**
     * Button-group choices are rebuilt on every call with currency and decimal formatting; other
     * types return the mRowChoices array itself, which may be null, so changes by a caller alter
     * the wrapper's choices.
     */
    public String[] getRowChoices() {
        if (QuestionType.BUTTONGROUP.isType(getType())) {
            List<ButtonGroupOption> options = getControlConfiguration().getOptions();
            String[] rowChoices = new String[options.size()];
            for (int i = 0; i < options.size(); ++i) {
                if (QuestionDataType.CURRENCY.isType(getDataType())) {
                    rowChoices[i] = NumberUtils.formatCurrencyNumber(options.get(i).getValue(), false);
                } else if(QuestionDataType.DECIMAL.isType(getDataType())) {
                    rowChoices[i] = NumberUtils.formatDecimalNumber(options.get(i).getValue(), getMinDecimalPlaces(), getMaxDecimalPlaces(), false);
                } else {
                    rowChoices[i] = options.get(i).getValue();
                }
            }
            return rowChoices;
        }
        return mRowChoices;
    }

    public LookupMetadata getLookupMetadata() {
        return lookupMetadata;
    }

    public DataConfiguration getDataConfiguration() {
        return dataConfiguration;
    }

    public ControlConfiguration getControlConfiguration() {
        return mControlConfiguration;
    }

    public HelpType getHelpType() {
        return mHelpType;
    }

    /**
     * A question has a comment exactly when its definition carries a Comment object; validate also
     * needs it to be required and visible before enforcing it.
     */
    public boolean hasComment() {
        return getQuestion().getComment() != null;
    }

    public Comment getComment() {
        return getQuestion().getComment();
    }
}
