/*
 * Robolectric tests for a form's repeat section, the Findings page, driven three ways: through the
 * row screen, by dragging on the page's list, and through the full-view summary screen. twoRows
 * builds on findings, and both tests and helpers read rows back as "item quantity" strings through
 * items. When the form starts a screen for a result, screen builds that activity from the captured
 * intent, and done or back hands its result to the form with receiveResult, as the system would.
 * Host.until re-evaluates each condition, so the checks and screen captures tolerate work that has
 * not finished yet.
 */
package com.cytario.prontoforms.ui.form;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cytario.forms.RepeatSectionWrapper;
import com.cytario.forms.RowWrapper;
import com.cytario.prontoforms.FormActivity;
import com.cytario.prontoforms.FormScreen;
import com.cytario.prontoforms.Host;
import com.cytario.prontoforms.R;
import com.cytario.prontoforms.Screens;
import com.cytario.prontoforms.Ui;
import com.cytario.prontoforms.content.DataRecordFormLoader;
import com.cytario.prontoforms.requests.AbstractRequest;
import com.cytario.prontoforms.ui.form.views.RepeatRowViewHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RepeatSectionTest {

    @Test
    public void rowsAreAddedEditedAndDeletedOnTheRowScreen() {
        // Starts from rows "Ladder 2" and "Rope 1"; tapping row 0 opens the row screen on the
        // first row.
        FormActivity form = twoRows();
        tapRow(form, 0);
        RepeatSectionActivity edit = rowScreen(form);
        // Only the quantity changes, so the first entry is expected to read "Ladder 5" once the
        // result is back on the form.
        fill(edit, "q-qty", "5");
        done(form, edit);
        Host.until("edited", () -> items(form).equals(asList("Ladder 5", "Rope 1")));

        tapRow(form, 1);
        RepeatSectionActivity delete = rowScreen(form);
        // Tapping row 1 opened the second row; deleting it and confirming the warning dialog
        // leaves one row.
        Screens.pick(Screens.menu(delete), R.id.action_delete);
        Ui.ok(Screens.dialog(delete, "RowDeleteWarningDialog"));
        // After the delete the row screen should show the remaining row, titled "1 of 1", so done
        // must wait for that before closing.
        Host.until("back on the first row", () -> "1 of 1".equals(String.valueOf(delete.getTitle())));
        done(form, delete);
        Host.until("deleted", () -> items(form).equals(asList("Ladder 5")));
    }

    @Test
    public void aDragOnThePageReordersTheRowsAndLeavingSavesIt() {
        // Page index 1 is the Findings page; its list holds the rows built by twoRows.
        FormActivity form = twoRows();
        FormScreen.page(form, 1);
        RecyclerView list = (RecyclerView) FormScreen.shown(form).getView().findViewById(R.id.list);
        drag(list);
        // drag ends with Host.step, so the in-memory order is checked straight away, before
        // anything is saved.
        assertEquals(asList("Rope 1", "Ladder 2"), items(form));
        // Leaving for the home screen should store the record; the check below reads it back from
        // storage through the loader, not from the open form.
        Screens.showHome();
        // loadInBackground is called directly on the test thread, so each poll reads the stored
        // record afresh.
        Host.until("reorder saved", () -> items(new DataRecordFormLoader(RuntimeEnvironment.getApplication(), form.getDataRecordId())
                .loadInBackground().getPages().get(1).getSections().get(0)).equals(asList("Rope 1", "Ladder 2")));
    }

    @Test
    public void theFullViewShowsTheRowsAndADragThereReordersThem() {
        FormActivity form = twoRows();
        FormScreen.tap(form, R.id.button_full_view);
        // The full-view button starts the summary for a result under its own request code.
        RepeatSectionSummaryActivity summary = screen(form, AbstractRequest.REQUEST_ACTIVITY_REPEAT_SUMMARY, RepeatSectionSummaryActivity.class);
        RecyclerView table = (RecyclerView) summary.findViewById(R.id.summary_view);
        Host.until("summary rows", () -> rows(table).size() == 2);
        // text puts a space after each TextView, so "Ladder" plus "2" gives "Ladder 2 ", which is
        // 6+1+1+1 = 9 characters, the length of the prefix checked.
        assertEquals("Ladder 2 ", text(rows(table).get(0).itemView).substring(0, 9));
        drag(table);
        // Pressing back finishes the summary; back then delivers its result, which carries the new
        // order to the form.
        summary.onBackPressed();
        back(form, summary);
        Host.until("reordered", () -> items(form).equals(asList("Rope 1", "Ladder 2")));
    }

    /** The inspection form with its first page answered, on its Findings page (a repeat section). */
    private static FormActivity findings() {
        // Answers every question on the first page, so Next can move on.
        FormActivity form = FormScreen.open("fd-inspection");
        FormScreen.answer(form.getForm(), "q-site", "River Pump Station", "q-inspector", "Sam", "q-date", "2024-06-03", "q-status", "Pass");
        FormScreen.tap(form, R.id.next);
        // Index 1 confirms that Next reached the Findings page rather than staying on the first
        // page.
        assertEquals(1, form.getForm().getCurrentPageIndex());
        return form;
    }

    /** The Findings page with two rows added on the row screen (its add button for the second). */
    private static FormActivity twoRows() {
        FormActivity form = findings();
        // The add button opens the row screen on a new first row.
        FormScreen.tap(form, R.id.button_add_entry);
        RepeatSectionActivity row = rowScreen(form);
        fill(row, "q-item", "Ladder", "q-qty", "2");
        // The add action starts a second row; filling must wait until the title reads "2 of 2", or
        // the answers would go to the first row.
        Screens.pick(Screens.menu(row), R.id.action_add);
        Host.until("second row", () -> "2 of 2".equals(String.valueOf(row.getTitle())));
        fill(row, "q-item", "Rope", "q-qty", "1");
        // Both rows reach the form only through the result that done hands back.
        done(form, row);
        Host.until("rows", () -> items(form).equals(asList("Ladder 2", "Rope 1")));
        return form;
    }

    private static RepeatSectionActivity rowScreen(FormActivity form) {
        // Returns the row screen the form started, already built and loaded.
        return screen(form, AbstractRequest.REQUEST_ACTIVITY_REPEAT_SECTION, RepeatSectionActivity.class);
    }

    /** The screen the form started for the request code, brought up over the form screen. */
    private static <A extends AbstractFormActivity> A screen(FormActivity form, int requestCode, Class<A> type) {
        // A one-slot array lets the lambda keep the last captured intent for use after the wait.
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        // Earlier requests (the form's location permission) are passed over.
        Host.until("screen started", () -> (started[0] = shadowOf(form).getNextStartedActivityForResult()) != null
                && started[0].requestCode == requestCode);
        // The activity is built from the very intent the form started, so it gets the same extras;
        // setup runs it up to resumed.
        A screen = Robolectric.buildActivity(type, started[0].intent).setup().get();
        // Its form loads after setup, so callers must not touch getForm before this wait ends.
        Host.until("form loaded", () -> screen.getForm() != null);
        return screen;
    }

    /**
     * answers alternates question id and answer, for example "q-item","Rope","q-qty","1"; an odd
     * count throws at answers[i + 1].
     */
    private static void fill(RepeatSectionActivity row, String... answers) {
        for (int i = 0; i < answers.length; i += 2) {
            // Sets answers on the current page's model directly, bypassing the question views.
            row.getForm().getCurrentPage().getQuestion(answers[i]).setAnswer(answers[i + 1]);
        }
    }

    /** Done on the row screen; its result goes back to the form screen as the system hands it. */
    private static void done(FormActivity form, Activity row) {
        // The home (up) menu item is the screen's done action.
        shadowOf(row).clickMenuItem(android.R.id.home);
        back(form, row);
    }

    private static void back(FormActivity form, Activity row) {
        // The result is handed over only once the screen has finished, so its result code and data
        // are final.
        Host.until("screen closed", row::isFinishing);
        // Passing the row screen's own starting intent lets the form match the result to its
        // request.
        shadowOf(form).receiveResult(row.getIntent(), shadowOf(row).getResultCode(), shadowOf(row).getResultIntent());
        // Runs what the form posted on receiving the result, such as refreshing the page.
        Host.step();
    }

    private static void tapRow(FormActivity form, int index) {
        RecyclerView list = (RecyclerView) FormScreen.shown(form).getView().findViewById(R.id.list);
        // index counts only the row holders among the list's current children, so it is a position
        // among rows on screen, not an adapter position.
        rows(list).get(index).itemView.performClick();
        Host.step();
    }

    private static List<RepeatRowViewHolder> rows(RecyclerView list) {
        List<RepeatRowViewHolder> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Children whose holder is not a RepeatRowViewHolder are skipped, so non-row items
            // never shift row indexes.
            RecyclerView.ViewHolder holder = list.getChildViewHolder(list.getChildAt(i));
            if (holder instanceof RepeatRowViewHolder) {
                rows.add((RepeatRowViewHolder) holder);
            }
        }
        return rows;
    }

    /** Drags the first row down over the next one, as a finger does after a long press. */
    private static void drag(RecyclerView list) {
        // Advances the main looper so the list has laid out its rows before their positions are
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View row = rows(list).get(0).itemView;
        float x = row.getLeft() + 1;
        float y = row.getTop() + 1;
        // Presses one pixel inside the first row's top-left corner, in the list's coordinates.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding the press for a second, longer than the platform's long-press timeout, is what
        // starts the drag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        for (int step = 1; step <= 3; step++) {
            // Moves in half-row steps: with a 100-pixel row, to y+50, y+100 and y+150.
            list.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_MOVE, x, y + row.getHeight() * step / 2f, 0));
        }
        // Lifts at one and a half row heights, the middle of the second row, so the two rows swap.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, x, y + row.getHeight() * 1.5f, 0));
        Host.step();
    }

    /** The texts a row shows, in order. */
    private static String text(View view) {
        // Each TextView gives its text plus one space, so texts stay apart once joined.
        if (view instanceof TextView) {
            return ((TextView) view).getText() + " ";
        }
        StringBuilder text = new StringBuilder();
        // Children are visited in order and depth-first; a view that is neither a TextView nor a
        // group adds nothing.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text.append(text(((ViewGroup) view).getChildAt(i)));
        }
        return text.toString();
    }

    /** Item and quantity of each row of the Findings section. */
    private static List<String> items(FormActivity form) {
        // Page 1, section 0 is the Findings repeat section.
        return items(form.getForm().getPages().get(1).getSections().get(0));
    }

    private static List<String> items(Object section) {
        List<String> items = new ArrayList<>();
        // The parameter is an Object so a section from the loader can be passed too; anything
        // other than a RepeatSectionWrapper throws here.
        for (RowWrapper row : ((RepeatSectionWrapper) section).getRows()) {
            // Each row gives its item and quantity answers joined by one space, for example
            // "Ladder 2".
            items.add(row.getQuestion("q-item").getAnswer() + " " + row.getQuestion("q-qty").getAnswer());
        }
        return items;
    }
}
