/*
 * Exercises the device-backed questions on page 2 of the fd-devices form: a barcode from a scanner
 * app, a location stamped from the location service and then picked on the app's map, card
 * payments through three terminal apps, and a magnetic stripe reader. Each test taps the
 * question's button and then plays the part of the other app or device: a result handed to the
 * started intent, a simulated fix, a callback activity, a headset broadcast or a swiped card. It
 * then reads the stored answer or the question's answer provider. The helpers pay, text and
 * transaction shorten the tap, confirm and start sequence of a card question, the reading of a
 * text view, and the fetching of a card question's transaction.
 */
package com.cytario.prontoforms.ui.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.cytario.forms.CreditCardTransaction;
import com.cytario.prontoforms.ApplicationResultActivity;
import com.cytario.prontoforms.Coordinates;
import com.cytario.prontoforms.FormActivity;
import com.cytario.prontoforms.FormScreen;
import com.cytario.prontoforms.Host;
import com.cytario.prontoforms.R;
import com.cytario.prontoforms.Screens;
import com.cytario.prontoforms.Ui;
import com.cytario.prontoforms.form.CreditCardAnswerProvider;
import com.cytario.prontoforms.form.GeoAnswerProvider;
import com.cytario.prontoforms.ui.GeoMapActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.nio.charset.StandardCharsets;

import IDTech.MSR.uniMag.uniMagReader;

/** Questions on the test form's "Devices" page: barcode scanner, location, card terminals, card reader. */
@RunWith(RobolectricTestRunner.class)
public class DeviceQuestionsTest {

    /**
     * Reopened on page 2 before every test.
     */
    private FormActivity form;

    @Before
    public void openDevicesPage() {
        QuestionSteps.serveDevicesForm();
        QuestionSteps.grant();
        // High-accuracy location mode is set before the form opens, so location reads as turned on
        // from the start.
        Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        form = FormScreen.open("fd-devices");
        FormScreen.page(form, 2);
    }

    @Test
    public void barcodeFromTheScannerApp() {
        // Registers an activity for the scan action under the scanner's package, which is the
        // package the question's intent names.
        QuestionSteps.install("com.google.zxing.client.android/.CaptureActivity",
                new IntentFilter("com.google.zxing.client.android.SCAN"));
        QuestionSteps.view(form, "q-tag").findViewById(R.id.question_button).performClick();
        IntentForResult scan = QuestionSteps.started(form);
        assertEquals("com.google.zxing.client.android", scan.intent.getPackage());
        // The formats extra also serves as the failure message, so a miss shows what the app asked
        // for.
        assertTrue(scan.intent.getStringExtra("SCAN_FORMATS"), scan.intent.getStringExtra("SCAN_FORMATS").contains("QR_CODE"));
        // The result extras carry the scanned text and its format, the way the scanner app returns
        // them.
        QuestionSteps.answer(form, scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "ASSET-0042")
                .putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
        assertEquals("ASSET-0042", QuestionSteps.answer(form, "q-tag"));
    }

    @Test
    public void locationStampedFromTheDeviceThenPickedOnTheMap() {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(45.4215);
        fix.setLongitude(-75.6972);
        fix.setTime(System.currentTimeMillis());
        LocationManager locations = (LocationManager) form.getSystemService(Context.LOCATION_SERVICE);
        // Feeds the GPS fix to the shadow location manager; tapping the value then asks for a
        // stamp, and the provider's location is checked once it is set.
        shadowOf(locations).simulateLocation(fix);
        QuestionSteps.view(form, "q-where").findViewById(R.id.question_value).performClick();
        GeoAnswerProvider answer = (GeoAnswerProvider) QuestionSteps.view(form, "q-where").getQuestion().getAnswerProvider();
        Host.until("geostamp", () -> answer.getLocation() != null);
        // Compared within 1e-6 degrees rather than exactly.
        assertEquals(45.4215, answer.getLocation().getLatitude(), 1e-6);

        // A current stamp is replaced only once the user confirms. The next fix comes 11 s later
        // (the app asks for one every 10 s at most).
        QuestionSteps.wait(11_000);
        fix.setLatitude(45.5);
        fix.setTime(System.currentTimeMillis());
        // The second fix gets a new wall-clock time and a new elapsed-realtime stamp, both 11 s
        // after the first, so it reads as newer than the first fix.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locations).simulateLocation(fix);
        QuestionSteps.view(form, "q-where").findViewById(R.id.question_value).performClick();
        // Tapping a question that already has a stamp shows a confirmation dialog, and OK lets
        // latitude 45.5 replace the old stamp.
        Ui.ok(Screens.dialog(form, "q-where"));
        Host.until("new geostamp", () -> answer.getLocation().getLatitude() == 45.5);

        QuestionSteps.view(form, "q-where").findViewById(R.id.question_geo_button).performClick();
        IntentForResult map = QuestionSteps.started(form);
        assertEquals(GeoMapActivity.class.getName(), map.intent.getComponent().getClassName());
        // The map screen's coordinates and address extras become the answer; the test checks the
        // longitude.
        QuestionSteps.answer(form, map, Activity.RESULT_OK, new Intent()
                .putExtra("prontoforms.intent.extra.COORDINATES", new Coordinates(45.3088, -75.8987))
                .putExtra("prontoforms.intent.extra.ADDRESS", "9 Summit Way"));
        assertEquals(-75.8987, answer.getLocation().getLongitude(), 1e-6);
    }

    @Test
    public void cardPaymentsThroughTheTerminalApps() {
        // Registered with no filter, because the question addresses this activity by class name,
        // as the next assertion checks.
        QuestionSteps.install("com.innerfence.ccterminal/.TerminalActivity", null);
        QuestionSteps.install("com.payfirma/.Pay", new IntentFilter("com.payfirma.makepayment"));
        QuestionSteps.install("com.flint.views/.Invoke", new IntentFilter("com.flint.invoke.partnerapp"));

        IntentForResult terminal = pay("q-card-if");
        assertEquals("com.innerfence.ccterminal.TerminalActivity", terminal.intent.getComponent().getClassName());
        // The amount goes out as the text 12.50.
        assertEquals("12.50", terminal.intent.getStringExtra("amount"));
        QuestionSteps.answer(form, terminal, Activity.RESULT_OK, new Intent().putExtra("ifcc_responseType", "declined")
                .putExtra("ifcc_transactionId", "IF-1").putExtra("ifcc_amount", "12.50"));
        // A declined response type is stored as the response code Declined.
        assertEquals("Declined", transaction("q-card-if").getResponseCode());

        IntentForResult flint = pay("q-card-fl");
        assertEquals("com.flint.views", flint.intent.getPackage());
        QuestionSteps.answer(form, flint, Activity.RESULT_CANCELED, new Intent().putExtra("result", 1).putExtra("trxid", "FL-2"));
        // A cancelled result carrying result 1 is stored as Error.
        assertEquals("Error", transaction("q-card-fl").getResponseCode());
        // Neither the declined nor the failed payment locks the form.
        assertFalse(form.getForm().isLockedDown());

        // Payfirma is started without a result; it answers through the app's callback screen.
        QuestionSteps.view(form, "q-card-pf").findViewById(R.id.question_clickable).performClick();
        Ui.ok(Screens.dialog(form, "q-card-pf"));
        assertEquals("com.payfirma.makepayment", Screens.started(form, "Payfirma", i -> true).getAction());
        // Building ApplicationResultActivity with the CALLBACK action and the approved extras
        // plays the terminal app's reply; setup takes it through its start-up lifecycle.
        Robolectric.buildActivity(ApplicationResultActivity.class, new Intent(ApplicationResultActivity.CALLBACK)
                .putExtra("pf_result", "approved").putExtra("pf_transaction_id", "PF-3").putExtra("pf_total", "12.50")
                .putExtra("pf_masked_card", "************1111")).setup();
        Host.until("payment", () -> transaction("q-card-pf").isApproved());
        assertEquals("PF-3", transaction("q-card-pf").getTransactionId());
        View card = QuestionSteps.view(form, "q-card-pf");
        // The card view shows the reply's amount, masked number and status.
        assertEquals("12.50", text(card, R.id.question_creditcard_amount));
        assertEquals("************1111", text(card, R.id.question_creditcard_number));
        assertEquals("Approved", text(card, R.id.question_creditcard_status));
        // Only the approved payment locks the form down.
        assertTrue(form.getForm().isLockedDown());
    }

    @Test
    public void aPaidFormsDrawerListsOnlyItsViewedPages() {
        // "Files" was passed over on the way to this page, so once locked the drawer lists Answers and Devices.
        QuestionSteps.install("com.innerfence.ccterminal/.TerminalActivity", null);
        // An approved reply from the first terminal locks the form before the drawer is read.
        QuestionSteps.answer(form, pay("q-card-if"), Activity.RESULT_OK, new Intent().putExtra("ifcc_responseType", "approved")
                .putExtra("ifcc_transactionId", "IF-1").putExtra("ifcc_amount", "12.50"));
        assertTrue(form.getForm().isLockedDown());
        RecyclerView drawer = FormScreen.drawer(form);
        // Four children in all, with the two viewed pages' titles at positions 2 and 3.
        assertEquals(4, drawer.getChildCount());
        assertEquals("Answers", text(drawer.getChildAt(2), android.R.id.text1));
        assertEquals("Devices", text(drawer.getChildAt(3), android.R.id.text1));
    }

    @Test
    public void magStripeCardSwipedThroughTheReader() {
        QuestionSteps.view(form, "q-swipe").findViewById(R.id.question_button).performClick();
        Screens.dialog(form, "q-swipe");
        // A sticky headset-plug broadcast with state 1 and microphone 1 reports a device with a
        // microphone plugged into the audio jack.
        form.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1).putExtra("microphone", 1));
        // The condition both waits for a listening reader and hands it the track bytes; it holds
        // once swipeCard accepts them.
        Host.until("reader listening", () -> uniMagReader.getListeningReader() != null
                && uniMagReader.getListeningReader().swipeCard("%B4111111111111111^LEE/ANN^2912?".getBytes(StandardCharsets.US_ASCII)));
        Host.step();
        // OK on the reader dialog stores the raw track string as the answer.
        Ui.ok(Screens.dialog(form, "q-swipe"));
        assertEquals("%B4111111111111111^LEE/ANN^2912?", QuestionSteps.answer(form, "q-swipe"));
    }

    @Test
    public void magStripeReaderListensAgainWhenTheFormComesBack() {
        QuestionSteps.view(form, "q-swipe").findViewById(R.id.question_button).performClick();
        Dialog dialog = Screens.dialog(form, "q-swipe");
        form.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1).putExtra("microphone", 1));
        // Waits for the dialog's ready-for-swipe message, so the reader is listening before the
        // pause.
        Host.until("reader ready", () -> form.getString(R.string.MagStripeReaderReadyForSwipe).equals(Ui.message(dialog)));
        // The user leaves the form with the dialog open and comes back.
        new Instrumentation().callActivityOnPause(form);
        new Instrumentation().callActivityOnResume(form);
        Host.until("reader listening", () -> uniMagReader.getListeningReader().swipeCard("%B4111111111111111^LEE/ANN^2912?".getBytes(StandardCharsets.US_ASCII)));
    }

    /**
     * Taps the card question, confirms its dialog and returns the activity it started for a
     * result.
     */
    private IntentForResult pay(String questionId) {
        QuestionSteps.view(form, questionId).findViewById(R.id.question_clickable).performClick();
        Ui.ok(Screens.dialog(form, questionId));
        return QuestionSteps.started(form);
    }

    /**
     * Reads the text of the TextView with the given id under the view.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private CreditCardTransaction transaction(String questionId) {
        // Reads the transaction from the question's credit card answer provider in the data
        // record, not from the view.
        return ((CreditCardAnswerProvider) form.getForm().getDataRecordWrapper().getQuestion(questionId).getAnswerProvider()).getTransaction();
    }
}
