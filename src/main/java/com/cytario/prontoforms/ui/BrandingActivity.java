/*
 * Base activity that applies the branding theme before the superclass onCreate, so the theme is
 * set when the activity is built. It also creates a restriction delegate whose start and stop
 * follow the activity's own. Subclasses override onRestrictionsChanged to react to restriction
 * updates.
 */
package com.cytario.prontoforms.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.cytario.prontoforms.utils.BrandingViewUpdateUtil;

public abstract class BrandingActivity extends AppCompatActivity implements RestrictionActivityDelegate.OnRestrictionsChangedListener {

    private RestrictionActivityDelegate mRestrictionDelegate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        BrandingViewUpdateUtil.setTheme(this);
        super.onCreate(savedInstanceState);

        mRestrictionDelegate = RestrictionActivityDelegate.create(this);
        mRestrictionDelegate.registerOnRestrictionsChangedListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mRestrictionDelegate.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mRestrictionDelegate.onStop();
    }

    @Override
    public void onRestrictionsChanged() {
        // Implemented in sub-class.
    }
}
