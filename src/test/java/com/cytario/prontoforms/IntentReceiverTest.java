/*
 * Checks that after sign-in an empty push, delivered through the Urban Airship push manager, marks
 * a sync as required and starts the reconcile service.
 */
package com.cytario.prontoforms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import com.cytario.forms.manage.ReconcileService;
import com.urbanairship.UAirship;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IntentReceiverTest {

    @Test
    public void pushMakesASyncDue() {
        SignIn.as("sam", "Field123");
        // Right after sign-in no sync is due, so the later true can only come from the push.
        assertFalse(UserSettings.getInstance().isReconcileRequired());

        assertTrue(UAirship.shared().getPushManager().deliverPush(new Bundle()));
        // Runs the work the push handling posted to the main looper before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(UserSettings.getInstance().isReconcileRequired());
        assertEquals(ReconcileService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService().getComponent().getClassName());
    }
}
