package com.cytario.forms.manage;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import com.cytario.forms.Attachment;
import com.cytario.forms.Form;
import com.cytario.forms.QuestionWrapper;
import com.cytario.forms.activitytasks.FormSaveTask;
import com.cytario.prontoforms.Constants;
import com.cytario.prontoforms.Host;
import com.cytario.prontoforms.content.FormLoader;
import com.cytario.prontoforms.form.AttachmentAnswerProvider;

import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import stubserver.State;

/**
 * Shared steps of the sync tests, each taken through the app's own classes: requests queued on
 * ApplicationManager as the screens queue them, forms opened by the form loader and saved for
 * upload by the form save task, lists read back through the app's content provider.
 */
public final class SyncSteps {

    private SyncSteps() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Queues the reconcile request and turns the host until the service reports it completed. */
    public static ReconcileRequest reconcile(ReconcileRequest request) {
        AtomicReference<ReconcileRequest> done = new AtomicReference<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ReconcileRequest completed = intent.getParcelableExtra(ReconcileService.EXTRA_REQUEST);
                if (completed.getClass() == request.getClass()) {
                    done.set(completed);
                }
            }
        };
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app());
        broadcasts.registerReceiver(receiver, new IntentFilter(ReconcileService.ACTION_REQUEST_COMPLETED));
        ApplicationManager.getInstance().processRequest(request);
        Host.until(request.getClass().getSimpleName(), () -> done.get() != null);
        broadcasts.unregisterReceiver(receiver);
        return done.get();
    }

    /** Queues the request once the one before it has finished, and turns the host until it is done. */
    public static <R extends Request> R run(R request) {
        ApplicationManager manager = ApplicationManager.getInstance();
        Host.until("earlier request", () -> !manager.isRunning());
        manager.processRequest(request);
        Host.until(request.getClass().getSimpleName(), () -> !manager.isRunning());
        return request;
    }

    /** A new record of a downloaded form, opened as the form screen's loader opens it. */
    public static Form open(String formIterationId) {
        Form form = FormLoader.createByFormIterationId(app(), formIterationId, null).loadInBackground();
        if (form == null) {
            throw new AssertionError("form " + formIterationId + " not loaded");
        }
        return form;
    }

    /** Answers an attachment question as the signature screen does: a private file, written encrypted. */
    public static Attachment attach(Form form, String questionId, byte[] data) throws Exception {
        QuestionWrapper question = form.getDataRecordWrapper().getQuestion(questionId);
        AttachmentStore store = AttachmentStore.getInstance();
        Attachment attachment = store.createNewPrivateAttachment(form.getDataRecordMetadata(), question.getQuestion(),
                store.generateFilename("signature_", Constants.PNG_EXT));
        try (OutputStream out = EncryptionManager.getInstance().createOutputStream(attachment.getPath())) {
            out.write(data);
        }
        ((AttachmentAnswerProvider) question.getAnswerProvider()).replaceAttachment(attachment);
        return attachment;
    }

    /** Pages through the form as its user does. */
    public static Form visit(Form form) {
        for (int i = 0; i < form.getPages().size(); i++) {
            form.setCurrentPageIndex(i);
        }
        return form;
    }

    /** Saves the visited form for upload as the send button's save task does. */
    public static Form saveForUpload(Form form) {
        visit(form).setFormDisabled(true);
        new FormSaveTask(app(), new Request.Upload(form)).doInBackground();
        return form;
    }

    /** The rows a list screen loads through the content provider, each read by the parser. */
    public static <T> List<T> rows(Uri uri, Function<Cursor, T> parser) {
        List<T> values = new ArrayList<>();
        try (Cursor cursor = app().getContentResolver().query(uri, null, null, null, null)) {
            while (cursor.moveToNext()) {
                values.add(parser.apply(cursor));
            }
        }
        return values;
    }

    public static List<String> column(Uri uri, String column) {
        return rows(uri, cursor -> cursor.getString(cursor.getColumnIndexOrThrow(column)));
    }

    /** Changes the content of a server item in place, its lastUpdated kept (so a plain sync skips it). */
    public static void editItem(String id, String from, String to) {
        State state = Host.server().getState();
        synchronized (state) {
            State.Item item = state.items.get(id);
            item.content = new String(item.content, StandardCharsets.UTF_8).replace(from, to).getBytes(StandardCharsets.UTF_8);
        }
    }
}
