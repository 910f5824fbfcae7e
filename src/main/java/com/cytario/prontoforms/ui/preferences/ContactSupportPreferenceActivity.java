/*
 * Sets the preference layout and toolbar, adds the contact support fragment into the container on
 * first creation only, and maps the toolbar's up button to back.
 */
package com.cytario.prontoforms.ui.preferences;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.cytario.prontoforms.R;
import com.cytario.prontoforms.ui.PasscodeProtectedActivity;

/**
 * Hosts ContactSupportPreferenceFragment under a toolbar with up navigation.
 */
public class ContactSupportPreferenceActivity extends PasscodeProtectedActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preference);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The up arrow can be shown only after the toolbar becomes the support action bar, so
        // setSupportActionBar must come first.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // After recreation the framework restores the fragment itself, so it is added only once.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.container_fragment, new ContactSupportPreferenceFragment())
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up acts as back and returns to whatever screen opened this one.
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
