/*
 * Exercises attachment questions on the "Files" page of the devices form. Each test opens that
 * page and taps a question's button. It then takes the intent the form started for a result and
 * plays the other app's part, either by writing the file named in that intent or by building a
 * result. The result goes back to the form, and the question's attachments are counted. Camera,
 * gallery and document activities are registered under example package names with matching intent
 * filters so that the form's intents resolve. The signature, sketch, preview and audio screens are
 * the app's own and run in full.
 */
package com.cytario.prontoforms.ui.form;

import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;

import com.cytario.prontoforms.AudioRecordingActivity;
import com.cytario.prontoforms.BitmapDrawingView;
import com.cytario.prontoforms.Coordinates;
import com.cytario.prontoforms.FormActivity;
import com.cytario.prontoforms.FormScreen;
import com.cytario.prontoforms.Host;
import com.cytario.prontoforms.ImagePreviewActivity;
import com.cytario.prontoforms.R;
import com.cytario.prontoforms.Screens;
import com.cytario.prontoforms.SignatureActivity;
import com.cytario.prontoforms.SketchPadActivity;
import com.cytario.prontoforms.Ui;
import com.cytario.prontoforms.ui.form.SketchPadMapActivity;
import com.ringdroid.RingdroidEditActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.io.FileOutputStream;

/** Photos, signature, sketches, files and audio, each answered by the app or device that makes it. */
@RunWith(RobolectricTestRunner.class)
public class AttachmentQuestionsTest {

    @Before
    public void grant() {
        QuestionSteps.grant();
    }

    @Test
    public void photoFromCameraAndPickerThenPreviewedAndRemoved() throws Exception {
        // Registers an activity that handles image capture, so the form can resolve the camera
        // intent.
        QuestionSteps.install("com.example.camera/.Capture", new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE));
        IntentFilter gallery = new IntentFilter(Intent.ACTION_GET_CONTENT);
        gallery.addDataType("image/*");
        QuestionSteps.install("com.example.gallery/.Pick", gallery);
        FormActivity form = files();

        QuestionSteps.view(form, "q-photo").findViewById(R.id.question_button).performClick();
        // Option 0 of the photo dialog starts the image capture intent, and option 1 below opens
        // the gallery picker.
        QuestionSteps.item(Screens.dialog(form, "q-photo"), 0);
        IntentForResult camera = QuestionSteps.started(form);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera's part: write a JPEG to the output location named in the form's intent, then
        // return OK with no data.
        QuestionSteps.jpeg(QuestionSteps.output(camera.intent));
        QuestionSteps.answer(form, camera, Activity.RESULT_OK, null);
        assertEquals(1, QuestionSteps.attachments(form, "q-photo").size());

        QuestionSteps.view(form, "q-photo").findViewById(R.id.question_button).performClick();
        QuestionSteps.item(Screens.dialog(form, "q-photo"), 1);
        IntentForResult picker = QuestionSteps.started(form);
        File picked = new File(form.getCacheDir(), "picked.jpg");
        QuestionSteps.jpeg(new FileOutputStream(picked));
        // The picker returns the file as a shared Uri in the result data, raising the count to 2.
        QuestionSteps.answer(form, picker, Activity.RESULT_OK, new Intent().setData(QuestionSteps.shared(form, picked)));
        assertEquals(2, QuestionSteps.attachments(form, "q-photo").size());

        RecyclerView photos = (RecyclerView) QuestionSteps.view(form, "q-photo").findViewById(R.id.list);
        // Tapping the first thumbnail opens the preview. Deleting there and returning asks for
        // confirmation, and OK leaves one photo.
        photos.getChildAt(0).performClick();
        IntentForResult preview = QuestionSteps.started(form);
        ImagePreviewActivity previewScreen = QuestionSteps.run(ImagePreviewActivity.class, preview);
        shadowOf(previewScreen).clickMenuItem(R.id.imageDelete);
        QuestionSteps.returned(form, preview, previewScreen);
        Ui.ok(Screens.dialog(form, "q-photo"));
        assertEquals(1, QuestionSteps.attachments(form, "q-photo").size());
    }

    @Test
    public void signatureDrawnAndSaved() {
        FormActivity form = files();
        QuestionSteps.view(form, "q-sign").findViewById(R.id.question_button).performClick();
        IntentForResult request = QuestionSteps.started(form);
        SignatureActivity pad = QuestionSteps.run(SignatureActivity.class, request);
        // A drawn stroke gives the pad something to save. Saving returns RESULT_OK, and the
        // attached file is not empty.
        draw(pad);
        shadowOf(pad).clickMenuItem(R.id.imageSave);
        assertEquals(Activity.RESULT_OK, shadowOf(pad).getResultCode());
        QuestionSteps.returned(form, request, pad);
        assertEquals(1, QuestionSteps.attachments(form, "q-sign").size());
        assertTrue(new File(QuestionSteps.attachments(form, "q-sign").get(0).getPath()).length() > 0);
    }

    @Test
    public void sketchOnBlankPhotoResourceAndMap() throws Exception {
        QuestionSteps.install("com.example.camera/.Capture", new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE));
        FormActivity form = files();

        // Options: blank, camera, existing, map, resource.
        IntentForResult blank = sketchOption(form, 0);
        SketchPadActivity pad = QuestionSteps.run(SketchPadActivity.class, blank);
        draw(pad);
        shadowOf(pad).clickMenuItem(R.id.imageSave);
        QuestionSteps.returned(form, blank, pad);
        assertEquals(1, QuestionSteps.attachments(form, "q-plan").size());

        IntentForResult camera = sketchOption(form, 1);
        QuestionSteps.jpeg(QuestionSteps.output(camera.intent));
        QuestionSteps.answer(form, camera, Activity.RESULT_OK, null);
        // A camera photo leads straight to the sketch pad on the captured file, which is the
        // second attachment.
        assertSketchPadOn(form, QuestionSteps.attachments(form, "q-plan").get(1).getPath());

        QuestionSteps.view(form, "q-plan").findViewById(R.id.question_button).performClick();
        // Option 4 lists resources in a RecyclerView. It is measured and laid out by hand at 480
        // by 200 so that its children exist to be clicked.
        QuestionSteps.item(Screens.dialog(form, "q-plan"), 4);
        RecyclerView resources = QuestionSteps.find(Screens.dialog(form, "q-plan").getWindow().getDecorView(), RecyclerView.class);
        resources.measure(makeMeasureSpec(480, EXACTLY), makeMeasureSpec(200, EXACTLY));
        resources.layout(0, 0, 480, 200);
        resources.getChildAt(1).performClick();
        // Picking the second resource starts the sketch pad with a file path.
        assertTrue(SketchPadActivity.getFilepathExtra(QuestionSteps.started(form).intent) != null);

        IntentForResult map = sketchOption(form, 3);
        // The map screen's intent names the file it is to fill. The test writes a JPEG there and
        // returns coordinates, after which the sketch pad opens on that same file.
        String path = SketchPadMapActivity.getResultFilepath(map.intent);
        QuestionSteps.jpeg(new FileOutputStream(path));
        Intent placed = new Intent(map.intent).putExtra("prontoforms.intent.extra.COORDINATES", new Coordinates(45.42, -75.69));
        QuestionSteps.answer(form, map, Activity.RESULT_OK, placed);
        assertSketchPadOn(form, path);
    }

    @Test
    public void filesAttachedFromTheDocumentPicker() throws Exception {
        IntentFilter documents = new IntentFilter(Intent.ACTION_OPEN_DOCUMENT);
        documents.addCategory(Intent.CATEGORY_OPENABLE);
        // The filter declares the openable category and a type of any kind alongside the
        // open-document action.
        documents.addDataType("*/*");
        QuestionSteps.install("com.example.documents/.Open", documents);
        FormActivity form = files();
        QuestionSteps.view(form, "q-files").findViewById(R.id.question_button).performClick();
        IntentForResult request = QuestionSteps.started(form);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.getAction());
        File report = new File(form.getCacheDir(), "report.pdf");
        try (FileOutputStream out = new FileOutputStream(report)) {
            // A few bytes with a PDF header are enough to attach, giving a count of 1.
            out.write("%PDF-1.4 report".getBytes());
        }
        QuestionSteps.answer(form, request, Activity.RESULT_OK, new Intent().setData(QuestionSteps.shared(form, report)));
        assertEquals(1, QuestionSteps.attachments(form, "q-files").size());
    }

    @Test
    public void audioRecordedThenDeletedInTheEditor() throws Exception {
        FormActivity form = files();
        QuestionSteps.view(form, "q-audio").findViewById(R.id.question_recording_button).performClick();
        IntentForResult record = QuestionSteps.started(form);
        assertEquals(AudioRecordingActivity.class.getName(), record.intent.getComponent().getClassName());
        // The recorder's intent names the file to record into under FILE_NAME. The test writes
        // 2048 zero bytes there and returns the name with a length of 4.5.
        String recording = record.intent.getStringExtra("prontoforms.intent.extra.FILE_NAME");
        try (FileOutputStream out = new FileOutputStream(recording)) {
            out.write(new byte[2048]);
        }
        QuestionSteps.answer(form, record, Activity.RESULT_OK, new Intent().putExtra("prontoforms.intent.extra.FILE_NAME", recording)
                .putExtra("prontoforms.intent.extra.LENGTH", 4.5));
        assertTrue(new File(QuestionSteps.attachments(form, "q-audio").get(0).getPath()).length() > 0);

        // With a recording present, the same button opens RingdroidEditActivity instead. A
        // "toDelete" result removes the attachment.
        QuestionSteps.view(form, "q-audio").findViewById(R.id.question_recording_button).performClick();
        IntentForResult edit = QuestionSteps.started(form);
        assertEquals(RingdroidEditActivity.class.getName(), edit.intent.getComponent().getClassName());
        QuestionSteps.answer(form, edit, Activity.RESULT_OK, new Intent().putExtra("toDelete", true));
        assertTrue(QuestionSteps.attachments(form, "q-audio").isEmpty());
    }

    @Test
    public void audioNotAttachedWhenTheRecordingCannotBeStored() throws Exception {
        FormActivity form = files();
        QuestionSteps.view(form, "q-audio").findViewById(R.id.question_recording_button).performClick();
        IntentForResult record = QuestionSteps.started(form);
        String recording = record.intent.getStringExtra("prontoforms.intent.extra.FILE_NAME");
        // The recorder returns without having written its file, so it cannot be stored.
        QuestionSteps.answer(form, record, Activity.RESULT_OK, new Intent().putExtra("prontoforms.intent.extra.FILE_NAME", recording));
        assertTrue(QuestionSteps.attachments(form, "q-audio").isEmpty());

        // Once the file has been written, a second recording attaches a non-empty file.
        QuestionSteps.view(form, "q-audio").findViewById(R.id.question_recording_button).performClick();
        record = QuestionSteps.started(form);
        try (FileOutputStream out = new FileOutputStream(recording)) {
            out.write(new byte[2048]);
        }
        QuestionSteps.answer(form, record, Activity.RESULT_OK, new Intent().putExtra("prontoforms.intent.extra.FILE_NAME", recording));
        assertTrue(new File(QuestionSteps.attachments(form, "q-audio").get(0).getPath()).length() > 0);
    }

    /** The test form's "Files" page. */
    private static FormActivity files() {
        // The devices form is served before "fd-devices" is opened, and page 1 is its Files page.
        QuestionSteps.serveDevicesForm();
        FormActivity form = FormScreen.open("fd-devices");
        FormScreen.page(form, 1);
        return form;
    }

    /**
     * Opens the sketch question's option dialog, picks the option at this index and returns the
     * intent that option started.
     */
    private static IntentForResult sketchOption(FormActivity form, int option) {
        QuestionSteps.view(form, "q-plan").findViewById(R.id.question_button).performClick();
        QuestionSteps.item(Screens.dialog(form, "q-plan"), option);
        return QuestionSteps.started(form);
    }

    /**
     * The sketch pad must be started on exactly this path, and the file must already hold data.
     */
    private static void assertSketchPadOn(FormActivity form, String path) {
        IntentForResult sketch = QuestionSteps.started(form);
        assertEquals(path, SketchPadActivity.getFilepathExtra(sketch.intent));
        assertTrue(new File(path).length() > 0);
    }

    /** Draws a stroke on the pad once its blank page has loaded. */
    private static void draw(Activity pad) {
        BitmapDrawingView canvas = QuestionSteps.find(pad.getWindow().getDecorView(), BitmapDrawingView.class);
        // Touches are sent only after the view's bitmap exists.
        Host.until("blank page", () -> canvas.getBitmap() != null);
        // Down at (10, 10) at time 0, a move to (60, 40) at 10 ms and up at (90, 50) at 20 ms, all
        // with meta state 0, make one stroke.
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 90, 50, 0));
    }
}
