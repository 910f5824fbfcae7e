/*
 * Checks that an answer another app returns through ApplicationResultActivity reaches the form
 * only once. savePendingCallbackResult records the question and request code, the activity
 * launched with the CALLBACK intent posts a sticky ActivityResult with that code and the intent's
 * extras and then finishes, and a second launch posts nothing.
 */
package com.cytario.prontoforms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.cytario.forms.QuestionWrapper;
import com.cytario.forms.manage.models.formdefinitions.Question;
import com.cytario.prontoforms.requests.AbstractRequest;
import com.cytario.prontoforms.ui.ActivityResult;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import de.greenrobot.event.EventBus;

@RunWith(RobolectricTestRunner.class)
public class ApplicationResultActivityTest {

    @Test
    public void answerOfAnotherAppIsPostedOnceForThePendingQuestion() {
        Activity form = Robolectric.buildActivity(Activity.class).setup().get();
        // A minimal text question is built from JSON, with just an identifier and its control and
        // data types.
        Question question = new Gson().fromJson("{\"identifier\":\"q-card\",\"controlConfiguration\":{\"type\":\"smalltextbox\"},"
                + "\"dataConfiguration\":{\"type\":\"text\"}}", Question.class);
        ApplicationResultActivity.savePendingCallbackResult(form, new QuestionWrapper(null, question), AbstractRequest.REQUEST_ACTIVITY_CREDITCARD_PAYFIRMA);

        Intent answer = new Intent(ApplicationResultActivity.CALLBACK).putExtra("result", "approved");
        Activity screen = Robolectric.buildActivity(ApplicationResultActivity.class, answer).setup().get();
        // removeStickyEvent both reads and clears the event, so the later null check sees only
        // what the second launch posts.
        ActivityResult result = EventBus.getDefault().removeStickyEvent(ActivityResult.class);
        assertEquals(AbstractRequest.REQUEST_ACTIVITY_CREDITCARD_PAYFIRMA, result.getRequestCode());
        assertEquals(Activity.RESULT_OK, result.getResultCode());
        assertEquals("approved", result.getData().getStringExtra("result"));
        assertTrue(screen.isFinishing());

        // Opened again with nothing pending: no result.
        Robolectric.buildActivity(ApplicationResultActivity.class, answer).setup();
        assertNull(EventBus.getDefault().getStickyEvent(ActivityResult.class));
    }
}
