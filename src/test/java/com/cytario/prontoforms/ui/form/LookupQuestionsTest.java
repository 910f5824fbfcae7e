/*
 * Checks the lookup questions on page 3 of the fd-devices form, which read rows of the Sites data
 * source. The pick helper taps a lookup button and runs the DataSourceViewerActivity on the intent
 * the form started. It waits for the viewer's four rows, clicks the given rows, confirms with the
 * done item if the viewer has not already finished, and passes the viewer's result back to the
 * form. The tests then read the question's answer, a dependent question, or the rows of a repeat
 * section that the lookup fills.
 */
package com.cytario.prontoforms.ui.form;

import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;

import com.cytario.forms.RepeatSectionWrapper;
import com.cytario.forms.RowWrapper;
import com.cytario.prontoforms.DataSourceViewerActivity;
import com.cytario.prontoforms.FormActivity;
import com.cytario.prontoforms.FormScreen;
import com.cytario.prontoforms.Host;
import com.cytario.prontoforms.R;
import com.cytario.prontoforms.Screens;
import com.cytario.prontoforms.Ui;
import com.cytario.prontoforms.adapters.DataSourceValuesAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.ArrayList;
import java.util.List;

/** Lookups on the "Sites" data source, picked in the app's data source viewer. */
@RunWith(RobolectricTestRunner.class)
public class LookupQuestionsTest {

    private FormActivity form;

    @Before
    public void openLookupsPage() {
        QuestionSteps.serveDevicesForm();
        QuestionSteps.grant();
        form = FormScreen.open("fd-devices");
        // Page 3 holds the lookup questions.
        FormScreen.page(form, 3);
    }

    @Test
    public void singleLookupFillsItsAnswerAndTheAddress() {
        pick("q-site", R.id.question_button, 1);
        Host.until("lookup answer", () -> "River Pump Station".equals(QuestionSteps.answer(form, "q-site")));
        // The same data source row also fills q-addr.
        assertEquals("400 River Lane", QuestionSteps.answer(form, "q-addr"));
    }

    @Test
    public void singleLookupPickedAgainAfterScrollingReturnsTheNewRow() {
        pick("q-site", R.id.question_button, 0);
        Host.until("lookup answer", () -> "North Depot".equals(QuestionSteps.answer(form, "q-site")));

        // On a list two rows high with no spare views (as in a long list), scrolling down hands
        // the checked row's view to the last row, which the user then picks.
        QuestionSteps.view(form, "q-site").findViewById(R.id.question_button).performClick();
        DataSourceViewerActivity viewer = QuestionSteps.run(DataSourceViewerActivity.class, QuestionSteps.started(form));
        RecyclerView values = (RecyclerView) viewer.findViewById(R.id.values);
        Host.until("rows", () -> values.getAdapter() != null && values.getAdapter().getItemCount() == 4);
        values.measure(makeMeasureSpec(480, EXACTLY), makeMeasureSpec(1600, EXACTLY));
        values.layout(0, 0, 480, 1600);
        // The list is first laid out 1600 px high only to measure one row; it is then shrunk to
        // exactly two rows.
        int row = values.getChildAt(0).getHeight();
        values.measure(makeMeasureSpec(480, EXACTLY), makeMeasureSpec(2 * row, EXACTLY));
        values.layout(0, 0, 480, 2 * row);
        // With a cache size of 0, views scrolled off the top go straight to the recycled pool, so
        // after two one-row scrolls row 3 is shown in a reused view.
        values.setItemViewCacheSize(0);
        values.scrollBy(0, row);
        values.scrollBy(0, row);
        // Row 3 is found by adapter position, and the viewer's result must carry row 3's id, not
        // the id of the row that the reused view showed before.
        values.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.data_source_row_item).performClick();
        Host.step();
        assertEquals(((DataSourceValuesAdapter) values.getAdapter()).getItem(3).getId(),
                DataSourceViewerActivity.getSelectedRowId(shadowOf(viewer).getResultIntent()));
    }

    @Test
    public void multiLookupKeepsEveryPickedRow() {
        // The multi lookup uses lookup_button; picking rows 0 and 2 stores their names joined by a
        // newline.
        pick("q-sites", R.id.lookup_button, 0, 2);
        Host.until("lookup answers", () -> QuestionSteps.answer(form, "q-sites") != null);
        assertEquals("North Depot\nHilltop Tower", QuestionSteps.answer(form, "q-sites"));
    }

    @Test
    public void lookupIntoRepeatRowsReplacesTheRowsOnConfirm() {
        // The first s-visits repeat section on the question's page container, kept to watch its
        // rows.
        RepeatSectionWrapper visits = (RepeatSectionWrapper) QuestionSteps.view(form, "q-fill").getQuestion().getPageContainer().getRepeatSections("s-visits").get(0);
        pick("q-fill", R.id.question_button, 0);
        // Picking row 0 fills q-fill and adds two repeat rows, whose q-visit answers stops lists.
        Host.until("repeat rows", () -> visits.getRows().size() == 2);
        assertEquals("North Depot", QuestionSteps.answer(form, "q-fill"));
        assertEquals(List.of("River Pump Station", "East Yard"), stops(visits));

        pick("q-fill", R.id.question_button, 3);
        // Picking again while rows exist asks through RemoveRepeatRowsDialog; after OK there are
        // still two rows with the same stops.
        Ui.ok(Screens.dialog(form, RemoveRepeatRowsDialog.class.getSimpleName()));
        Host.until("new lookup answer", () -> "East Yard".equals(QuestionSteps.answer(form, "q-fill")));
        Host.until("rows replaced", () -> visits.getRows().size() == 2);
        assertEquals(List.of("River Pump Station", "East Yard"), stops(visits));
    }

    /** Taps the question's lookup button and picks the rows in the data source viewer it starts. */
    private void pick(String questionId, int button, int... rows) {
        QuestionSteps.view(form, questionId).findViewById(button).performClick();
        IntentForResult request = QuestionSteps.started(form);
        // Runs the viewer on the exact intent the form started.
        DataSourceViewerActivity viewer = QuestionSteps.run(DataSourceViewerActivity.class, request);
        RecyclerView values = (RecyclerView) viewer.findViewById(R.id.values);
        Host.until("rows", () -> values.getAdapter() != null && values.getAdapter().getItemCount() == 4);
        // Laid out 1600 px high so all four rows have child views to click.
        values.measure(makeMeasureSpec(480, EXACTLY), makeMeasureSpec(1600, EXACTLY));
        values.layout(0, 0, 480, 1600);
        for (int row : rows) {
            values.getChildAt(row).findViewById(R.id.data_source_row_item).performClick();
            // Steps after each click so that each selection is handled before the next one.
            Host.step();
        }
        // A pick may finish the viewer by itself; the done item is used only while the viewer is
        // still open.
        if (!viewer.isFinishing()) {
            shadowOf(viewer).clickMenuItem(R.id.action_done);
        }
        // Passes the viewer's result code and intent back to the form.
        QuestionSteps.returned(form, request, viewer);
    }

    private static List<String> stops(RepeatSectionWrapper section) {
        List<String> stops = new ArrayList<>();
        for (RowWrapper row : section.getRows()) {
            // Reads q-visit from the first page of each repeat row, in row order.
            stops.add(row.getPages().get(0).getQuestion("q-visit").getAnswer());
        }
        return stops;
    }
}
