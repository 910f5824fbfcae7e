/*
 * Base for question experts that turn this question's answer into a map of target question id to
 * value and push it elsewhere. Subclasses supply the map through extractAnswers and register
 * targets through onReferenceQuestion while constructing. Without a route-to-repeat configuration
 * the values are written straight into the referenced questions. With one, the map becomes row
 * data for a repeat section: the row-key answers find existing rows, which are deleted or updated,
 * or a new row is added, according to the configured permissions, and a configured message goes to
 * the form listener.
 */
package com.cytario.prontoforms.form;

import com.cytario.forms.Form;
import com.cytario.forms.FormListener;
import com.cytario.forms.FormLoadException;
import com.cytario.forms.PageWrapper;
import com.cytario.forms.QuestionWrapper;
import com.cytario.forms.RepeatSectionWrapper;
import com.cytario.forms.RowWrapper;
import com.cytario.forms.SectionWrapper;
import com.cytario.forms.manage.models.formdefinitions.Mapping;
import com.cytario.forms.manage.models.formdefinitions.MappingItem;
import com.cytario.forms.manage.models.formdefinitions.PagesItem;
import com.cytario.forms.manage.models.formdefinitions.QuestionItem;
import com.cytario.forms.manage.models.formdefinitions.RouteToRepeatConfiguration;
import com.cytario.forms.manage.models.formdefinitions.RouteToRepeatMessages;
import com.cytario.forms.manage.models.formdefinitions.SectionsItem;
import com.cytario.prontoforms.QuestionNotFoundException;
import com.cytario.prontoforms.utils.LangUtils;
import com.cytario.prontoforms.utils.LogUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.event.Level;

public abstract class RouterQuestionExpert<T extends Mapping> extends BaseQuestionExpert {

    private static final String MAPPING_ITEM_TYPE_STATIC = "Static";
    private static final String MAPPING_ITEM_TYPE_DYNAMIC = "Dynamic";

    /**
     * Filled only when there is no repeat section, since onReferenceQuestion takes the other
     * branch otherwise.
     */
    protected Map<String, QuestionWrapper> mReferenceQuestions = new HashMap<>();

    /**
     * Set only when a route-to-repeat configuration names a repeat section; a configuration naming
     * anything else fails loading, so null here means plain routing to questions.
     */
    protected RepeatSectionWrapper mRepeatSectionWrapper;

    private FormListener mFormListener;

    /**
     * The last extracted map, kept to skip unchanged answers and read later by fillAnswers and
     * getKeyQuestionAnswers.
     */
    private Map<String, String> mCurrentAnswerData = new HashMap<>();

    protected final T mMapping;

    private RouteToRepeatMessages mUserMessages;

    protected static boolean isStatic(MappingItem mappingItem) {
        return MAPPING_ITEM_TYPE_STATIC.equals(mappingItem.getType());
    }

    public RouterQuestionExpert(Form form, QuestionWrapper question, T mapping) throws FormLoadException, QuestionNotFoundException {
        super(form, question);

        mMapping = mapping;
        addQuestionDependency(question);

        final RouteToRepeatConfiguration routeToRepeatConfiguration = mMapping.getRouteToRepeatConfiguration();
        if (routeToRepeatConfiguration != null) {

            final SectionWrapper sectionWrapper = question.getPageContainer().getSection(routeToRepeatConfiguration.getSectionId());
            if (sectionWrapper != null && sectionWrapper instanceof RepeatSectionWrapper) {
                mRepeatSectionWrapper = (RepeatSectionWrapper) sectionWrapper;

                // Each row-key id must name a question in the repeat section's own pages; a
                // missing one throws QuestionNotFoundException.
                for (String questionId : routeToRepeatConfiguration.getRowKey()) {
                    checkRepeatQuestionExists(questionId);
                }

                // Delete must be enabled on its own: valid settings are delete only, or add and/or
                // update without delete. Example: delete with add fails, and all three off fails
                // as well.
                if (isDeleteAllowed() == (isAddAllowed() || isUpdateAllowed())) {
                    throw new FormLoadException(String.format("Invalid router permissions for question '%s'", question.getLabel()));
                }

                // Messages are required because onQuestionEvent reads one for every routing
                // outcome.
                mUserMessages = mMapping.getRouteToRepeatConfiguration().getMessages();
                if (mUserMessages == null) {
                    throw new FormLoadException(String.format("Messages null in router configuration for question '%s'", question.getLabel()));
                }

            } else {
                throw new FormLoadException(String.format("No repeat section found for router in question '%s'", question.getLabel()));
            }
        }
    }

    /**
     * Walks each page of the repeat section's definition, skipping nested sections of type
     * "Repeat", and returns at the first question whose identifier matches; falling out of the
     * loops throws.
     */
    protected final void checkRepeatQuestionExists(String questionId) throws QuestionNotFoundException {
        Iterator<PagesItem> iterator = mRepeatSectionWrapper.getSection().getPages().iterator();
        while (iterator.hasNext()) {
            PagesItem pagesItem = iterator.next();
            for (SectionsItem sectionsItem : pagesItem.getPage().getSections()) {
                if (LangUtils.equals(sectionsItem.getSection().getType(), "Repeat")) {
                    continue;
                }
                for (QuestionItem questionItem : sectionsItem.getSection().getQuestions()) {
                    if (LangUtils.equals(questionItem.getQuestion().getIdentifier(), questionId)) {
                        return;
                    }
                }
            }
        }
        throw QuestionNotFoundException.createFromId(questionId);
    }

    /**
     * Optional; without a listener displayMessage drops every message.
     */
    public void setFormListener(FormListener formListener) {
        mFormListener = formListener;
    }

    protected abstract Map<String, String> extractAnswers();

    @Override
    public void onQuestionEvent(QuestionEvent event) {
        if (!event.isAnswerChanged()) {
            return;
        }

        Map<String, String> newRowData = extractAnswers();
        // Comparing with the last extracted map keeps repeated events from adding rows again or
        // rewriting targets with the same data.
        if (mCurrentAnswerData.equals(newRowData)) {
            return;
        }

        // The map is stored before routing, so fillAnswers and getKeyQuestionAnswers read the new
        // values. An empty map is stored as well, so the next non-empty answer counts as a change.
        mCurrentAnswerData.clear();
        mCurrentAnswerData.putAll(newRowData);

        if (mRepeatSectionWrapper != null) {
            if (newRowData.isEmpty()) {
                // If no data available, nothing to be done
                return;
            }

            try {
                // Rows are matched on the row-key answers only, not on the whole map.
                List<RowWrapper> rowsByValue = mRepeatSectionWrapper.getRowWrappersByAnswers(getKeyQuestionAnswers());

                if (isDeleteAllowed()) {
                    if (rowsByValue.isEmpty()) {
                        displayMessage(mUserMessages.getDeleteNotFound());
                    } else {
                        for (RowWrapper rowWrapper : rowsByValue) {
                            // The index is looked up again for each row from the current row list
                            // rather than computed once before the deletions.
                            int index = mRepeatSectionWrapper.getRows().indexOf(rowWrapper);
                            getForm().deleteRow(mRepeatSectionWrapper, index);
                        }
                        displayMessage(mUserMessages.getDeleteSuccess());
                    }
                } else {
                    if (rowsByValue.isEmpty()) {
                        if (isAddAllowed()) {
                            // Experts for the new row are created before its answers are filled,
                            // and the row is then validated to choose the message.
                            RowWrapper newRowWrapper = mRepeatSectionWrapper.addNewRow();
                            getForm().createQuestionExperts(newRowWrapper, true);
                            getForm().createRepeatTriggerExperts(newRowWrapper, true);
                            fillAnswers(newRowWrapper);
                            if (!newRowWrapper.validate()) {
                                displayMessage(mUserMessages.getAddValidationError());
                            } else {
                                displayMessage(mUserMessages.getAddSuccess());
                            }
                        } else {
                            displayMessage(mUserMessages.getUpdateNotFound());
                        }
                    } else {
                        if (isUpdateAllowed()) {
                            boolean valid = true;
                            // Every matching row is filled and validated; &= keeps going after a
                            // failure so all rows are updated, and one invalid row selects the
                            // validation-error message.
                            for (RowWrapper rowWrapper : rowsByValue) {
                                fillAnswers(rowWrapper);
                                valid &= rowWrapper.validate();
                            }
                            if (!valid) {
                                displayMessage(mUserMessages.getUpdateValidationError());
                            } else {
                                displayMessage(mUserMessages.getUpdateSuccess());
                            }
                        } else {
                            displayMessage(mUserMessages.getAddAlreadyExists());
                        }
                    }
                }
            } catch (FormLoadException | QuestionNotFoundException e) {
                // Errors are logged, not rethrown; the stored map already holds the new data, so
                // the same answer does not retry.
                LogUtils.log(RouterQuestionExpert.class, Level.WARN, String.format("Error while generating repeat rows with router in question '%s'", getQuestion().getLabel()), e);
            }
        } else {
            // Each registered target gets its value from the map, null when the map lacks its id,
            // unless the event is to be ignored for that target.
            for (String fieldName : mReferenceQuestions.keySet()) {
                String value = newRowData.get(fieldName);
                QuestionWrapper question = mReferenceQuestions.get(fieldName);
                if (shouldIgnoreAnswerChange(event.getIgnoredContainerId(), event.getQuestion(), question)) {
                    continue;
                }
                question.getAnswerProvider().setAnswer(value);
            }
        }
    }

    /**
     * With a repeat section the id is only checked to exist there, since rows are filled by id
     * later; otherwise the question is looked up, marked controlled and registered as a target.
     * Subclass constructors call this after this constructor has set mRepeatSectionWrapper.
     */
    protected final void onReferenceQuestion(String questionId) throws QuestionNotFoundException {
        if (mRepeatSectionWrapper != null) {
            checkRepeatQuestionExists(questionId);
        } else {
            QuestionWrapper referenceQuestion = getQuestion().findQuestion(questionId);
            referenceQuestion.setIsControlled(true);
            mReferenceQuestions.put(questionId, referenceQuestion);
        }
    }

    /**
     * For each stored id, sets the answer on the first page of the row that holds that question
     * and marks that page viewed with the current time; ids the row lacks are skipped.
     */
    private void fillAnswers(RowWrapper rowWrapper) {
        for (String questionId : mCurrentAnswerData.keySet()) {
            String answer = mCurrentAnswerData.get(questionId);
            for (PageWrapper pageWrapper : rowWrapper.getPages()) {
                QuestionWrapper questionWrapper = pageWrapper.getQuestion(questionId);
                if (questionWrapper != null) {
                    questionWrapper.setAnswer(answer);
                    pageWrapper.setViewed(true, new Date());
                    break;
                }
            }
        }
    }

    private void displayMessage(String message) {
        // Empty or null messages and a missing listener are silently dropped.
        if (LangUtils.isEmpty(message) || mFormListener == null) {
            return;
        }

        mFormListener.onRouterRepeatMessage(message);
    }

    /**
     * A null flag counts as false. The three permission checks run only when a route-to-repeat
     * configuration exists.
     */
    private boolean isAddAllowed() {
        Boolean addAllowed = mMapping.getRouteToRepeatConfiguration().getAllowAdd();
        return addAllowed != null && addAllowed;
    }

    private boolean isUpdateAllowed() {
        Boolean updateAllowed = mMapping.getRouteToRepeatConfiguration().getAllowUpdate();
        return updateAllowed != null && updateAllowed;
    }

    private boolean isDeleteAllowed() {
        Boolean deleteAllowed = mMapping.getRouteToRepeatConfiguration().getAllowDelete();
        return deleteAllowed != null && deleteAllowed;
    }

    /**
     * An id missing from the current map is put with a null value rather than left out of the
     * lookup key.
     */
    private Map<String, String> getKeyQuestionAnswers() {
        HashMap<String, String> answers = new HashMap<>();
        for (String questionId : mMapping.getRouteToRepeatConfiguration().getRowKey()) {
            String answer = mCurrentAnswerData.get(questionId);
            answers.put(questionId, answer);
        }
        return answers;
    }
}
