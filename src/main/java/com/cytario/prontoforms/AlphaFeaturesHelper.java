/*
 * Stores enabled alpha features as boolean keys in a private SharedPreferences file and relays
 * changes to a single listener. setAlphaFeatures replaces the stored set with the given one.
 * startListening replays every stored key to the new listener and then forwards each later change,
 * and isEnabled reads one flag, treating absent keys as off. Only one listener is held at a time,
 * so a second startListening replaces the first.
 */
package com.cytario.prontoforms;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AlphaFeaturesHelper {

    public static final String DATA_SOURCE_VIEWER = "Device_DataSourceViewer";

    private SharedPreferences mPreferences;
    private OnAlphaFeaturesChangeListener mListener;
    /**
     * Kept in a field because SharedPreferences holds registered listeners weakly; an inline
     * anonymous listener could be garbage-collected and stop firing.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener mPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if(mListener != null)
                mListener.onAlphaFeaturesChanged(key);
        }
    };

    public AlphaFeaturesHelper(Context context) {
        // The application context keeps this helper from holding a reference to an activity.
        mPreferences = context.getApplicationContext().getSharedPreferences("alpha_features_preferences", Context.MODE_PRIVATE);
    }

    public void startListening(OnAlphaFeaturesChangeListener listener) {
        mListener = listener;
        mPreferences.registerOnSharedPreferenceChangeListener(mPreferenceChangeListener);
        Map<String, ?> allFeatures = mPreferences.getAll();
        // Each stored key is reported once, so a new listener learns the current state. The
        // listener must not be null here.
        for(String feature : allFeatures.keySet())
            mListener.onAlphaFeaturesChanged(feature);
    }

    public void stopListening(OnAlphaFeaturesChangeListener listener) {
        // Only the current listener can unregister; a call with any other listener is ignored and
        // the registration stays active.
        if(listener == mListener) {
            mListener = null;
            mPreferences.unregisterOnSharedPreferenceChangeListener(mPreferenceChangeListener);
        }
    }

    public void setAlphaFeatures(String[] enabledFeatures) {
        Set<String> newFeatures = new HashSet<>(Arrays.asList(enabledFeatures));
        Set<String> currentFeatures = mPreferences.getAll().keySet();
        // newFeatures and currentFeatures become the keys to add and to remove. For example, with
        // stored {a,b} and enabled {b,c}, newFeatures is {c} and currentFeatures is {a}, so a is
        // removed, c is put as true and b is left untouched.
        newFeatures.removeAll(currentFeatures);
        currentFeatures.removeAll(Arrays.asList(enabledFeatures));
        SharedPreferences.Editor ed = mPreferences.edit();
        for(String toRemove : currentFeatures)
            ed.remove(toRemove);
        for(String toAdd : newFeatures)
            ed.putBoolean(toAdd, true);
        // apply writes asynchronously and notifies registered listeners once per changed key.
        ed.apply();
    }

    public boolean isEnabled(String feature) {
        return mPreferences.getBoolean(feature, false);
    }

    public interface OnAlphaFeaturesChangeListener {
        void onAlphaFeaturesChanged(String feature);
    }
}
