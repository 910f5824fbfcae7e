package com.cytario.prontoforms;

import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cytario.forms.Form;
import com.cytario.forms.activitytasks.FormSaveTask;
import com.cytario.forms.manage.ReconcileService;
import com.cytario.forms.manage.Request;
import com.cytario.forms.manage.SyncSteps;
import com.cytario.prontoforms.ui.HomeActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import stubserver.State;

/**
 * What a signed-in user does on the home screen and the lists in the tests: the home screen after
 * sign-in and first sync, a tile tapped, the rows of a list, its action mode and toolbar menus.
 * Screens are kept as a stack: the one a new screen covers is paused and stopped, and a finished
 * screen's result goes back to the one under it, as the system does it.
 */
public final class Screens {

    private static final List<ActivityController<? extends Activity>> shown = new ArrayList<>();

    private Screens() {
    }

    /** Signs in as the field user (the first sync included) and shows the home screen. */
    public static HomeActivity home() {
        SignIn.as("sam", "Field123");
        return showHome();
    }

    public static HomeActivity showHome() {
        return start(HomeActivity.class, new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
    }

    /** A form of the first sync, filled in and saved as a draft (as the form screen's save does). */
    public static Form draft(String formIterationId, String questionId, String answer) {
        Form form = SyncSteps.open(formIterationId);
        form.getDataRecordWrapper().getQuestion(questionId).setAnswer(answer);
        new FormSaveTask(RuntimeEnvironment.getApplication(), new Request.Save(form)).doInBackground();
        return form;
    }

    /** A copy of a server item under another id and name (content included), seen by the next sync. */
    public static State.Item copy(String id, String newId, String newName) {
        State state = Host.server().getState();
        synchronized (state) {
            State.Item from = state.items.get(id);
            State.Item item = new State.Item();
            item.type = from.type;
            item.identifier = newId;
            item.name = newName;
            item.topLevel = from.topLevel;
            item.dependencies.addAll(from.dependencies);
            item.tags.addAll(from.tags);
            item.users.addAll(from.users);
            item.dispatchMetadata = from.dispatchMetadata == null ? null : from.dispatchMetadata.deepCopy();
            item.contentType = from.contentType;
            item.content = new String(from.content, StandardCharsets.UTF_8).replace(from.identifier, newId)
                    .replace(from.name, newName).getBytes(StandardCharsets.UTF_8);
            state.putItem(item);
            return item;
        }
    }

    /** An app installed on the device with the given activity and intent filter. */
    public static void install(String packageName, IntentFilter filter) {
        ComponentName activity = new ComponentName(packageName, packageName + ".Main");
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(activity);
        packages.addIntentFilterForActivity(activity, filter);
    }

    /** An app taking the action for any type of content (e.g. ACTION_SEND: an email app). */
    public static void installAppFor(String action) {
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filter.addDataType("*/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new IllegalStateException(e);
        }
        install("com.example.app" + action.hashCode(), filter);
    }

    /** The extra intent of the next chooser the app starts (e.g. the email to send). */
    public static Intent chosen(Activity activity) {
        return started(activity, "chooser", i -> Intent.ACTION_CHOOSER.equals(i.getAction())).getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** The fragment of the given type the screen shows (nested ones included), once it is there. */
    public static <F extends Fragment> F fragment(FragmentActivity activity, Class<F> type) {
        Object[] found = new Object[1];
        Host.until(type.getSimpleName(), () -> (found[0] = find(activity.getSupportFragmentManager(), type)) != null
                && ((F) found[0]).getView() != null);
        return type.cast(found[0]);
    }

    /** The dialog a fragment of the screen (at any depth) shows under the tag, once it shows. */
    public static Dialog dialog(FragmentActivity activity, String tag) {
        Dialog[] found = new Dialog[1];
        Host.until("dialog " + tag, () -> {
            DialogFragment fragment = find(activity.getSupportFragmentManager(), DialogFragment.class, tag);
            found[0] = fragment == null ? null : fragment.getDialog();
            return found[0] != null && found[0].isShowing();
        });
        return found[0];
    }

    private static <F extends Fragment> F find(FragmentManager manager, Class<F> type) {
        return find(manager, type, null);
    }

    private static <F extends Fragment> F find(FragmentManager manager, Class<F> type, String tag) {
        for (Fragment fragment : manager.getFragments()) {
            if (type.isInstance(fragment) && (tag == null || tag.equals(fragment.getTag()))) {
                return type.cast(fragment);
            }
            F child = fragment == null ? null : find(fragment.getChildFragmentManager(), type, tag);
            if (child != null) {
                return child;
            }
        }
        return null;
    }

    /**
     * Does what starts a sync (a tap, a menu item, a dialog's button) and turns the host until the
     * sync service reports that sync completed, so no sync is left running.
     */
    public static void sync(Runnable action) {
        boolean[] done = new boolean[1];
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                done[0] = true;
            }
        };
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
        broadcasts.registerReceiver(receiver, new IntentFilter(ReconcileService.ACTION_REQUEST_COMPLETED));
        action.run();
        Host.until("sync", () -> done[0]);
        broadcasts.unregisterReceiver(receiver);
    }

    /** Taps the home tile and brings up the list screen it starts (for result 2). */
    public static MainActivity tile(HomeActivity home, int tile) {
        home.findViewById(tile).performClick();
        return start(MainActivity.class, startedForResult(home, MainActivity.class).intent);
    }

    /** Brings up the activity the intent starts; the screen it covers goes to the background, as on a device. */
    public static <A extends Activity> A start(Class<A> type, Intent intent) {
        if (!type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("started " + intent.getComponent().getClassName() + ", not " + type.getName());
        }
        ActivityController<? extends Activity> covered = top();
        if (covered != null) {
            covered.pause().stop();
        }
        ActivityController<A> controller = Robolectric.buildActivity(type, intent).setup();
        shown.add(controller);
        Host.step();
        return controller.get();
    }

    /**
     * The finished top screen goes away and the one under it, which started it with the intent,
     * comes back to the front with its result, as the system returns it.
     */
    public static Activity back(Intent started) {
        ActivityController<? extends Activity> finished = shown.remove(shown.size() - 1);
        Activity done = finished.get();
        if (!done.isFinishing()) {
            throw new AssertionError(done.getClass().getSimpleName() + " did not finish");
        }
        finished.pause().stop().destroy();
        ActivityController<? extends Activity> under = top();
        under.restart();
        shadowOf(under.get()).receiveResult(started, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        under.resume();
        Host.step();
        return under.get();
    }

    /** The screen in front (screens of an earlier test's app start are dropped). */
    private static ActivityController<? extends Activity> top() {
        shown.removeIf(controller -> controller.get().getApplication() != RuntimeEnvironment.getApplication());
        return shown.isEmpty() ? null : shown.get(shown.size() - 1);
    }

    /** The next activity started of the given type (earlier ones of other types are passed over). */
    public static Intent started(Activity activity, Class<?> type) {
        return started(activity, type.getSimpleName(), intent -> intent.getComponent() != null
                && type.getName().equals(intent.getComponent().getClassName()));
    }

    /** The next activity of the given type started for a result, with its request code. */
    public static ShadowActivity.IntentForResult startedForResult(Activity activity, Class<?> type) {
        ShadowActivity.IntentForResult[] found = new ShadowActivity.IntentForResult[1];
        Host.until(type.getSimpleName() + " started for a result", () -> {
            ShadowActivity.IntentForResult started;
            while (found[0] == null && (started = shadowOf(activity).getNextStartedActivityForResult()) != null) {
                if (started.intent.getComponent() != null && type.getName().equals(started.intent.getComponent().getClassName())) {
                    found[0] = started;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The next URI opened (ACTION_VIEW) with the given scheme. */
    public static Uri opened(Activity activity, String scheme) {
        return started(activity, scheme + " URI", intent -> Intent.ACTION_VIEW.equals(intent.getAction())
                && intent.getData() != null && scheme.equals(intent.getData().getScheme())).getData();
    }

    public static Intent started(Activity activity, String what, Predicate<Intent> wanted) {
        Intent[] found = new Intent[1];
        Host.until(what + " started", () -> {
            Intent intent;
            while (found[0] == null && (intent = shadowOf(activity).getNextStartedActivity()) != null) {
                if (wanted.test(intent)) {
                    found[0] = intent;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The next dialog shown after the given one (not kept in a fragment). */
    public static Dialog dialogAfter(Dialog previous) {
        Host.until("dialog", () -> ShadowDialog.getLatestDialog() != previous && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** The list once it holds the given number of rows, laid out as on a screen. */
    public static RecyclerView list(View parent, int rows) {
        RecyclerView list = (RecyclerView) parent.findViewById(R.id.recycler_view);
        Host.until(rows + " rows", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == rows);
        list.measure(makeMeasureSpec(480, EXACTLY), makeMeasureSpec(1600, EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list;
    }

    public static RecyclerView list(Activity activity, int rows) {
        return list(activity.findViewById(android.R.id.content), rows);
    }

    /** The titles the rows show (R.id.text), in order. */
    public static List<String> texts(RecyclerView list) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = (TextView) list.getChildAt(i).findViewById(R.id.text);
            if (text != null) {
                texts.add(text.getText().toString());
            }
        }
        return texts;
    }

    public static void tap(RecyclerView list, int row) {
        list.getChildAt(row).performClick();
        Host.step();
    }

    public static void press(RecyclerView list, int row) {
        list.getChildAt(row).performLongClick();
        Host.step();
    }

    /** The menu of the action mode the screen shows (null when none shows). */
    public static Menu actionMode(Activity activity) {
        ActionMenuView menu = find(activity.getWindow().getDecorView(), ActionMenuView.class, "ActionBarContextView");
        return menu == null || !((View) menu.getParent()).isShown() ? null : menu.getMenu();
    }

    /** The toolbar's options menu, as the app prepared it. */
    public static Menu menu(Activity activity) {
        Host.step();
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    /** Picks the menu item as a tap does (through the menu's callbacks to the screen). */
    public static void pick(Menu menu, int id) {
        menu.performIdentifierAction(id, 0);
        Host.step();
    }

    /** Picks the item (of the menu or one of its sub-menus) with the given title, as a tap does. */
    public static void pick(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (title.equals(String.valueOf(item.getTitle()))) {
                ((MenuBuilder) menu).performItemAction(item, 0);
                Host.step();
                return;
            }
            if (item.hasSubMenu()) {
                try {
                    pick(item.getSubMenu(), title);
                    return;
                } catch (AssertionError e) {
                    // not in this sub-menu
                }
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    private static <V> V find(View view, Class<V> type, String parentName) {
        if (type.isInstance(view) && view.getParent().getClass().getSimpleName().equals(parentName)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                V found = find(((ViewGroup) view).getChildAt(i), type, parentName);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
