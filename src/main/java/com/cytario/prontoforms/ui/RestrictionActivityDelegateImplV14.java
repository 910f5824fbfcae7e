/*
 * Ignores the activity and never notifies the listener, so devices before Lollipop get no
 * restriction callbacks.
 */
package com.cytario.prontoforms.ui;

import android.app.Activity;

public class RestrictionActivityDelegateImplV14 extends RestrictionActivityDelegate {
    public RestrictionActivityDelegateImplV14(Activity activity) {
        super();
    }

    @Override
    public void onStart() {}

    @Override
    public void onStop() {}
}
