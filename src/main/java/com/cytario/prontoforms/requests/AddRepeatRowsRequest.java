/*
 * Applies a lookup selection to its question and fills the repeat sections named by the lookup
 * metadata with rows from data sources. launch bundles the chosen data source row and a clear
 * flag. onLaunch finds the target sections. If any of them already has rows, it shows
 * RemoveRepeatRowsDialog and changes nothing; onResult later redoes the same steps from the
 * dialog's intent. Otherwise the answer is updated at once and, unless the clear flag is set,
 * section rows are replaced. Existing rows and their experts are removed right away. Then one
 * loader per additional repeat row queries its data source and adds new rows when results arrive.
 */
package com.cytario.prontoforms.requests;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.widget.Toast;

import com.cytario.forms.DataSourceRow;
import com.cytario.forms.Form;
import com.cytario.forms.FormLoadException;
import com.cytario.forms.LookupMetadata;
import com.cytario.forms.PageWrapper;
import com.cytario.forms.QuestionWrapper;
import com.cytario.forms.RepeatSectionWrapper;
import com.cytario.forms.RowWrapper;
import com.cytario.forms.manage.models.formdefinitions.AdditionalAnswer;
import com.cytario.forms.manage.models.formdefinitions.AdditionalRepeatRow;
import com.cytario.prontoforms.QuestionNotFoundException;
import com.cytario.prontoforms.R;
import com.cytario.prontoforms.content.AbstractAsyncTaskLoader;
import com.cytario.prontoforms.data.DataSourceOpenHelper;
import com.cytario.prontoforms.form.LookupAnswerProvider;
import com.cytario.prontoforms.ui.form.AbstractFormActivity;
import com.cytario.prontoforms.ui.form.RemoveRepeatRowsDialog;
import com.cytario.prontoforms.utils.DialogUtils;
import com.cytario.prontoforms.utils.LangUtils;
import com.cytario.prontoforms.utils.LogUtils;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.event.Level;

public class AddRepeatRowsRequest extends AbstractRequest {

   /**
    * Key for the selected row. launch, the confirmation dialog's result intent and onResult all
    * use it.
    */
   public static final String EXTRA_LOOKUP_ROW = "extra_lookup_row";
   /**
    * Key for the clear flag. When it is true, the answer is cleared and no repeat rows are added.
    */
   public static final String EXTRA_CLEAR_ANSWER = "extra_clear_answer";

   public static RequestFactory createFactory() {
      return new RequestFactory() {

         @Override
         public AbstractRequest newInstance(AbstractFormActivity activity, Form form) {
            return new AddRepeatRowsRequest(activity, form);
         }
      };
   }

   public static void launch(AbstractFormActivity activity, QuestionWrapper question,
                             DataSourceRow dataSourceRow,
                             boolean clear) {
      Bundle extra = new Bundle();
      extra.putParcelable(EXTRA_LOOKUP_ROW, dataSourceRow);
      extra.putSerializable(EXTRA_CLEAR_ANSWER, clear);
      activity.launchRequest(question.getPath(), REQUEST_ADD_REPEAT_ROWS, extra);
   }

   public AddRepeatRowsRequest(AbstractFormActivity activity, Form form) {
      super(activity, form);
   }

   @Override
   public void onLaunch(QuestionWrapper question, Bundle extras) {
      // Keys are section-to-fill ids, and each value lists every section with that id.
      Map<String, List<RepeatSectionWrapper>> repeatSectionsMap = findRepeatSections(question,
                                                                                     question.getLookupMetadata().getAdditionalRepeatRows());
      boolean clear = extras.getBoolean(EXTRA_CLEAR_ANSWER, false);
      DataSourceRow dataSourceRow = extras.getParcelable(EXTRA_LOOKUP_ROW);
      
      // Existing rows in any target section trigger a confirmation dialog, and nothing is changed
      // until onResult. The dialog gets the same row, flag and request code.
      if (hasRepeatRow(repeatSectionsMap.values())) {
         RemoveRepeatRowsDialog dialog = RemoveRepeatRowsDialog.newInstance(question.getPath(),
                                                                            dataSourceRow,
                                                                            clear,
                                                                            REQUEST_ADD_REPEAT_ROWS);
         DialogUtils.showAllowingStateLoss(getActivity().getSupportFragmentManager(),
                                           dialog,
                                           RemoveRepeatRowsDialog.class.getSimpleName());
      } else {
         // With no existing rows, no confirmation is needed. A clear request stops after clearing
         // the answer.
         updateQuestionAnswer(question, clear, dataSourceRow);
         if (!clear) {
            addRows(question, repeatSectionsMap);
         }
      }
   }

   @Override
   public void onResult(QuestionWrapper question, int resultCode, Intent data) {
      // The dialog returns the row and flag under the same keys launch used.
      boolean clear = data.getBooleanExtra(AddRepeatRowsRequest.EXTRA_CLEAR_ANSWER, false);
      DataSourceRow dataSourceRow = data.getParcelableExtra(AddRepeatRowsRequest.EXTRA_LOOKUP_ROW);
      updateQuestionAnswer(question, clear, dataSourceRow);

      if (!clear) {
         // Sections are looked up afresh, because the map built in onLaunch is not kept.
         Map<String, List<RepeatSectionWrapper>> repeatSectionsMap = findRepeatSections(question,
                                                                                        question.getLookupMetadata().getAdditionalRepeatRows());
         addRows(question, repeatSectionsMap);
      }
   }

   /**
    * Clearing takes precedence: the answer is cleared with a toast and the row is ignored.
    * Otherwise the row becomes the lookup selection.
    */
   private void updateQuestionAnswer(QuestionWrapper question, boolean clear,
                                     DataSourceRow dataSourceRow) {
      if (clear) {
         Toast.makeText(getActivity(), R.string.AnswerClearedMessage, Toast.LENGTH_SHORT).show();
         question.clearAnswer();
      } else {
         setLookupRow(question, dataSourceRow);
      }
   }

   /**
    * Adds the row to the answer provider of the lookup
    * 
    * @param question
    * @param dataSourceRow
    */
   private void setLookupRow(QuestionWrapper question, DataSourceRow dataSourceRow) {
      // Nothing is set when the row is null or the provider is not a lookup provider.
      if (dataSourceRow != null
          && (question.getAnswerProvider() instanceof LookupAnswerProvider)) {
         LookupAnswerProvider provider = (LookupAnswerProvider)question.getAnswerProvider();
         provider.setSelectedRow(dataSourceRow, null);
      }
   }

   /**
    * Finds all the repeat sections base on the {@link AdditionalRepeatRow}
    * 
    * @param additionalRepeatRows
    * @return a map of repeat sections, where key = sectionToFillId
    */
   private Map<String, List<RepeatSectionWrapper>> findRepeatSections(QuestionWrapper question,
                                                                      List<AdditionalRepeatRow> additionalRepeatRows) {
      // Two additional repeat rows with the same section id share one key, and the later lookup is
      // stored.
      Map<String, List<RepeatSectionWrapper>> repeatSections = new HashMap<String, List<RepeatSectionWrapper>>();
      for (AdditionalRepeatRow additionalRepeatRow : additionalRepeatRows) {
         List<RepeatSectionWrapper> sections = question.getPageContainer().getRepeatSections(additionalRepeatRow.getSectionToFillId());
         repeatSections.put(additionalRepeatRow.getSectionToFillId(), sections);
      }
      return repeatSections;
   }

   /**
    * Check if any repeat rows to see if any have any rows
    * 
    * @param repeatSectionsList
    * @return true if one repeat section has at least one row
    */
   private boolean hasRepeatRow(Collection<List<RepeatSectionWrapper>> repeatSectionsList) {
      // Null sections are skipped. The method returns true at the first section holding any row.
      for (List<RepeatSectionWrapper> sections : repeatSectionsList) {
         for (RepeatSectionWrapper section : sections) {
            if (section == null) {
               continue;
            }
            List<RowWrapper> rows = section.getRows();
            if (!rows.isEmpty()) {
               return true;
            }
         }
      }
      return false;
   }

   /**
    * Add repeat rows for all repeat sections supplied
    */
   private void addRows(QuestionWrapper question,
                        Map<String, List<RepeatSectionWrapper>> repeatSectionsMap) {
      // The metadata is iterated again, not the map, so every additional repeat row is processed,
      // duplicates included.
      for (AdditionalRepeatRow additionalRepeatRow : question.getLookupMetadata().getAdditionalRepeatRows()) {
         List<RepeatSectionWrapper> repeatSections = repeatSectionsMap.get(additionalRepeatRow.getSectionToFillId());
         for (RepeatSectionWrapper repeatSection : repeatSections) {
            if (!repeatSection.getRows().isEmpty()) {
               // remove the existing rows and their experts from the repeat section
               for (RowWrapper row : repeatSection.getRows()) {
                  getForm().removeRepeatTriggerExperts(row);
                  getForm().removeQuestionExperts(row);
               }
               repeatSection.removeAllRows();
            }
         }
         // Loading is called after the sections are emptied. If there are no filters, the sections
         // stay empty.
         loadDataSources(question, additionalRepeatRow, repeatSections);
      }
   }

   /**
    * Loads a data source for each given repeat section and creates number of
    * new rows equals to number of rows queried by the {@link DataSourceRow}
    * 
    * @param question
    * @param repeatRow
    * @param repeatSections
    */
   private void loadDataSources(final QuestionWrapper question,
                                final AdditionalRepeatRow repeatRow,
                                final List<RepeatSectionWrapper> repeatSections) {
      // check filters to see if there is any filter that we need to apply
      if (!question.getLookupMetadata().hasNonEmptyFilterText(repeatRow)) {
         // there are no filters. Nothing to load.
         return;
      }
      // The callbacks capture the question, repeat row and target sections. Rows are added only
      // when the load finishes.
      LoaderManager.LoaderCallbacks<List<DataSourceRow>> callbacks = new LoaderManager.LoaderCallbacks<List<DataSourceRow>>() {

         @Override
         public Loader<List<DataSourceRow>> onCreateLoader(int id, Bundle arg1) {
            return new LookupRowsLoader(getActivity(),
                                        question.getLookupMetadata(),
                                        repeatRow);
         }

         @Override
         public void onLoadFinished(Loader<List<DataSourceRow>> loader, 
                                    List<DataSourceRow> rows) {
            // The loader is destroyed as soon as results arrive, because each load runs once under
            // its own id.
            getActivity().getSupportLoaderManager().destroyLoader(loader.getId());

            try {
               // Each result row adds one new row to every target section. For example, 2 results
               // and 3 sections give 6 new rows.
               for (DataSourceRow row : rows) {
                  for (RepeatSectionWrapper repeatSection : repeatSections) {
                     RowWrapper newRow = repeatSection.addNewRow();
                     // add the triggers and experts
                     getForm().createRepeatTriggerExperts(newRow, true);
                     getForm().createQuestionExperts(newRow, true);

                     // For each additional answer, only the first page of the new row holding the
                     // target question is filled. That page is marked viewed with the current
                     // time.
                     for (AdditionalAnswer answer : repeatRow.getAdditionalAnswers()) {
                        List<PageWrapper> pages = newRow.getPages();
                        for (PageWrapper page : pages) {
                           QuestionWrapper questionToFill = page.getQuestion(answer.getQuestionToFillId());
                           if (questionToFill != null) {
                              page.setViewed(true, new Date()); // mark page as viewed
                              // The value comes from the result row's column named by the answer's
                              // header id.
                              questionToFill.setAnswer(row.getValue(answer.getHeaderToUseId()));
                              break;
                           }
                        }
                     }
                  }
               }
            } catch (FormLoadException | QuestionNotFoundException e) {
               // An exception stops filling at that point. Rows already added stay in their
               // sections.
               LogUtils.log(AddRepeatRowsRequest.class, Level.ERROR, "Exception while creating repeat rows", e);
            }
         }

         @Override
         public void onLoaderReset(Loader<List<DataSourceRow>> loader) {
            // Nothing to do. We only need to store rows to create repeat sections
         }
      };
      // A fresh id per call keeps concurrent loads for different repeat rows apart, since
      // restartLoader replaces a loader that reuses an id.
      getActivity().getSupportLoaderManager().restartLoader(LangUtils.getUniqueNumber(),
                                                            null,
                                                            callbacks);

   }

   /**
    * Loader to able to query a data source by filters
    *
    */
   private static class LookupRowsLoader extends AbstractAsyncTaskLoader<List<DataSourceRow>> {

      /**
       * Lookup metadata and repeat row definition, captured at construction for the background
       * query.
       */
      private LookupMetadata mMetadata;
      private AdditionalRepeatRow mRepeatRow;

      public LookupRowsLoader(Context context,
                              LookupMetadata metadata,
                              AdditionalRepeatRow repeatRow) {
         super(context);
         mMetadata = metadata;
         mRepeatRow = repeatRow;
      }

      @Override
      public List<DataSourceRow> loadInBackground() {
         // Runs off the main thread. It opens the helper for the repeat row's source id and
         // filters by that row's filters against the lookup metadata.
         DataSourceOpenHelper helper = DataSourceOpenHelper.getInstance(getContext(),
                                                                        mRepeatRow.getSourceId());
         return helper.queryRowsByFilters(mMetadata, mRepeatRow.getFilters());
      }

   }

}
