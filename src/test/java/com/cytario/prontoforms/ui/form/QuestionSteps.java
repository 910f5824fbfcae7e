package com.cytario.prontoforms.ui.form;

import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.ContactsContract;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;

import com.cytario.forms.Attachment;
import com.cytario.prontoforms.FormActivity;
import com.cytario.prontoforms.FormScreen;
import com.cytario.prontoforms.Host;
import com.cytario.prontoforms.PageFragmentAdapter;
import com.cytario.prontoforms.R;
import com.cytario.prontoforms.form.AttachmentAnswerProvider;
import com.cytario.prontoforms.ui.form.views.BaseTextBoxView;
import com.cytario.prontoforms.ui.form.views.QuestionView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.List;

import javax.imageio.ImageIO;

import stubserver.State;

/**
 * Steps of the question tests: a test form served by the server, a question's view and answer,
 * typing, and another app's answer handed back to the activity that started it.
 */
final class QuestionSteps {

    private QuestionSteps() {
    }

    /**
     * The test form (test resources forms/form-devices.json) served as fd-devices, for the first sync,
     * with a second image resource (a copy of the floor plan) so its sketch pad offers a choice.
     */
    static void serveDevicesForm() {
        State.Item item = new State.Item();
        item.type = "FormDefinition";
        item.identifier = "fd-devices";
        item.name = "Devices";
        item.topLevel = true;
        item.dependencies.add("src_sites");
        item.dependencies.add("res-floorplan");
        item.dependencies.add("res-siteplan");
        try (InputStream in = QuestionSteps.class.getResourceAsStream("/forms/form-devices.json")) {
            item.content = in.readAllBytes();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        Host.server().getState().putItem(item);
        State.Item plan = Host.server().getState().items.get("res-floorplan");
        State.Item site = new State.Item();
        site.type = plan.type;
        site.identifier = "res-siteplan";
        site.name = "Site plan";
        site.contentType = plan.contentType;
        site.content = plan.content;
        Host.server().getState().putItem(site);
    }

    /** The permissions the user grants when the question's request asks. */
    static void grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_CONTACTS, Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, true);
        packages.setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        packages.setSystemFeature(PackageManager.FEATURE_LOCATION, true);
    }

    /** The question's view on the page showing, with every row of the page laid out. */
    @SuppressWarnings("unchecked")
    static <V extends QuestionView> V view(FormActivity form, String questionId) {
        FormScreen.layout(form);
        // Laid out once more with no step between: a pending window traversal would shrink the list again.
        View root = form.getWindow().getDecorView();
        root.measure(makeMeasureSpec(480, EXACTLY), makeMeasureSpec(20000, EXACTLY));
        root.layout(0, 0, 480, 20000);
        ViewPager pager = (ViewPager) form.findViewById(R.id.pager);
        QuestionView view = ((PageFragmentAdapter) pager.getAdapter()).getCurrentPageFragment().getQuestionView(questionId);
        if (view == null) {
            throw new AssertionError("no view of " + questionId);
        }
        return (V) view;
    }

    static String answer(FormActivity form, String questionId) {
        return form.getForm().getDataRecordWrapper().getQuestion(questionId).getAnswer();
    }

    /** Types the text into the question's box; the box stores it after a pause. */
    static void type(FormActivity form, String questionId, String text) {
        ((BaseTextBoxView) view(form, questionId)).getTextBox().getEditText().setText(text);
        wait(300);
    }

    static void wait(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Host.step();
    }

    /** The next activity the screen started for a result (after the save that precedes each launch). */
    static ShadowActivity.IntentForResult started(Activity activity) {
        ShadowActivity.IntentForResult[] found = new ShadowActivity.IntentForResult[1];
        Host.until("activity started", () -> (found[0] = shadowOf(activity).getNextStartedActivityForResult()) != null);
        return found[0];
    }

    /** Taps the row of the dialog's list (support AlertDialog items). */
    static void item(Dialog dialog, int which) {
        ((AlertDialog) dialog).getListView().performItemClick(null, which, which);
        Host.step();
    }

    /** An app on the device whose activity takes the filter's intents. */
    static void install(String activity, IntentFilter filter) {
        ComponentName component = ComponentName.unflattenFromString(activity);
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(component);
        if (filter != null) {
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            packages.addIntentFilterForActivity(component, filter);
        }
    }

    static IntentFilter filter(String action, String scheme) {
        IntentFilter filter = new IntentFilter(action);
        filter.addDataScheme(scheme);
        return filter;
    }

    /** Runs one of the app's own screens on the intent the form started, as the system would. */
    static <A extends Activity> A run(Class<A> type, ShadowActivity.IntentForResult request) {
        A screen = Robolectric.buildActivity(type, request.intent).setup().get();
        Host.step();
        return screen;
    }

    /** Hands the result the screen finished with back to the form. */
    static void returned(Activity form, ShadowActivity.IntentForResult request, Activity screen) {
        answer(form, request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    static List<Attachment> attachments(FormActivity form, String questionId) {
        return ((AttachmentAnswerProvider) form.getForm().getDataRecordWrapper().getQuestion(questionId).getAnswerProvider()).getAttachments();
    }

    /** The file behind the camera's EXTRA_OUTPUT link (the app's file provider maps it to its folder on shared storage). */
    static OutputStream output(Intent camera) throws IOException {
        Uri uri = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        return new FileOutputStream(new File(new File(Environment.getExternalStorageDirectory(), "ProntoForms"), uri.getLastPathSegment()));
    }

    /** A content link to the file, as a gallery or document app hands one back. */
    static Uri shared(Activity activity, File file) {
        return FileProvider.getUriForFile(activity, "com.prontoforms.mobileforms.data.fileprovider", file);
    }

    /** A small JPEG photo, as a camera or gallery app writes it. */
    static void jpeg(OutputStream out) throws IOException {
        try (OutputStream stream = out) {
            ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", stream);
        }
    }

    /** The first view of the type in the tree (depth first). */
    static <V> V find(View view, Class<V> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            V found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Hands back the other app's answer to the request, as the system does. */
    static void answer(Activity activity, ShadowActivity.IntentForResult request, int resultCode, Intent data) {
        shadowOf(activity).receiveResult(request.intent, resultCode, data);
        Host.step();
    }
}

/** The device's contacts (a stand-in of the contacts provider): contact 7, Ann Lee, one phone, two emails. */
class ContactsStandIn extends ContentProvider {

    static Uri install() {
        Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY);
        return Uri.parse("content://com.android.contacts/contacts/lookup/ann/7");
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        String path = uri.getPath();
        MatrixCursor cursor = new MatrixCursor(path.startsWith("/data/")
                ? new String[] {"contact_id", "data1"} : new String[] {"_id", "display_name", "has_phone_number"});
        if (path.startsWith("/data/phones")) {
            cursor.addRow(new Object[] {7, "613-555-0100"});
        } else if (path.startsWith("/data/emails")) {
            cursor.addRow(new Object[] {7, "ann@example.com"});
            cursor.addRow(new Object[] {7, "ann.lee@example.com"});
        } else {
            cursor.addRow(new Object[] {7, "Ann Lee", 1});
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
