package com.cytario.prontoforms;

import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.cytario.forms.Form;
import com.cytario.prontoforms.ui.form.views.QuestionView;

import org.robolectric.RuntimeEnvironment;

/**
 * The form screen as its user opens it in the tests: signed in (first sync included), the form
 * started with the intent the forms list makes, a page picked from the drawer's index, and the
 * question views of the page on screen.
 */
public final class FormScreen {

    private FormScreen() {
    }

    /** Signs in as the field user and opens a new form of the iteration on its first page. */
    public static FormActivity open(String formIterationId) {
        SignIn.as("sam", "Field123");
        return openNew(formIterationId);
    }

    /** A new form of the iteration (the user signed in) on its first page. */
    public static FormActivity openNew(String formIterationId) {
        FormActivity form = start(FormActivity.makeFormIterationIntent(RuntimeEnvironment.getApplication(), formIterationId, false));
        page(form, 0);
        return form;
    }

    /** The form screen of the intent (as a list or the app starts it), once its form has loaded. */
    public static FormActivity start(Intent intent) {
        FormActivity form = Screens.start(FormActivity.class, intent);
        Host.until("form loaded", () -> form.getForm() != null);
        layout(form);
        return form;
    }

    /** The drawer's rows (form name, divider, pages, divider, summary), laid out. */
    public static RecyclerView drawer(FormActivity form) {
        layout(form);
        return (RecyclerView) form.findViewById(R.id.navigation_drawer);
    }

    /** Taps the page's row in the drawer, as the user picks a page from the index. */
    public static void page(FormActivity form, int index) {
        drawer(form).getChildAt(2 + index).performClick();
        Host.step();
        layout(form);
    }

    /** The page fragment showing. */
    public static PageFragment shown(FormActivity form) {
        layout(form);
        return ((PageFragmentAdapter) ((ViewPager) form.findViewById(R.id.pager)).getAdapter()).getCurrentPageFragment();
    }

    /** The view of the question on the page showing (null when it is not there). */
    public static QuestionView question(FormActivity form, String questionId) {
        return shown(form).getQuestionView(questionId);
    }

    /** Taps the view with the id on the page showing (its arrows, the send button, a section's buttons). */
    public static void tap(FormActivity form, int id) {
        shown(form).getView().findViewById(id).performClick();
        Host.step();
    }

    /** Answers the questions (id, answer pairs) of the form as their views do. */
    public static void answer(Form form, String... answers) {
        for (int i = 0; i < answers.length; i += 2) {
            form.getDataRecordWrapper().getQuestion(answers[i]).setAnswer(answers[i + 1]);
        }
    }

    /** Lays the screen out tall enough for every row of a page to be bound. */
    public static void layout(FormActivity form) {
        Host.step();
        View root = form.getWindow().getDecorView();
        root.measure(makeMeasureSpec(480, EXACTLY), makeMeasureSpec(20000, EXACTLY));
        root.layout(0, 0, 480, 20000);
        Host.step();
    }
}
