/*
 * Stores MDM-supplied app restrictions in a private SharedPreferences file and exposes them as
 * typed getters. updateRestrictions copies a restrictions Bundle into that file key by key and
 * removes keys the Bundle lacks, so the stored set follows the latest Bundle. Each getter reads
 * the preferences on every call. Some getters fall back to a fixed default, while the boxed ones
 * return null when the key is absent, so callers can tell "not set by MDM" from an explicit value.
 * Other components can register preference change listeners to react when a new Bundle changes
 * stored values.
 */
package com.cytario.prontoforms;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.cytario.prontoforms.utils.LogUtils;

import org.slf4j.event.Level;

/**
 * Class represents list of restrictions that can be used by MDM
 */
public final class RestrictionSettings {
    /**
     * Each key is both the Bundle key read in updateRestrictions and the preference key the
     * getters read, so renaming one breaks the link to the value MDM sends under that name.
     */
    private static final String KEY_ALLOW_SENT_ITEM_DOWNLOAD = "allowSentItemDownload";
    private static final String KEY_FORCE_KIOSK_MODE = "forceKioskMode";
    private static final String KEY_LOG_LEVEL = "logLevel";
    private static final String KEY_PHOTO_COMPRESSION = "photoCompression";
    private static final String KEY_PHOTO_RESOLUTION = "photoResolution";
    private static final String KEY_PHOTO_RESOLUTION_CUSTOM_SIZE = "photoResolutionCustomSize";
    private static final String KEY_AUDIO_QUALITY = "audioQuality";
    private static final String KEY_USE_DITTO = "useDitto";
    private static final String KEY_MDM_NAME = "MDMName";
    private static final String KEY_TEAM_MDM = "MDMTeamKey";
    private static final String KEY_CAN_COPY = "canCopy";
    private static final String KEY_CAN_PASTE = "canPaste";
    private static final String KEY_CONFIRM_SEND = "confirmSend";
    private static final String KEY_CONFIRM_CLEAR = "confirmClear";
    private static final String KEY_SHOW_HINTS = "showHints";

    /**
     * Lazily created shared instance; only the Context passed to the first getInstance call is
     * used to open the preferences, and later contexts are ignored.
     */
    private static RestrictionSettings instance;

    public static RestrictionSettings getInstance(Context context) {
        if (instance == null) {
            instance = new RestrictionSettings(context);
        }

        return instance;
    }

    private RestrictionSettings(Context context) {
        // The file name is the fully qualified class name, so every caller reads and writes the
        // same store.
        mPreferences = context.getSharedPreferences(RestrictionSettings.class.getName(), Context.MODE_PRIVATE);
    }

    /**
     * Flag indicating if user can download generated documents from sent items list
     * Default value: true
     *
     * @return
     */
    public boolean isAllowSentItemsDownload() {
        // Defaults to true when MDM has not set the key, so downloads stay allowed unless
        // explicitly restricted.
        return mPreferences.getBoolean(KEY_ALLOW_SENT_ITEM_DOWNLOAD, true);
    }

    /**
     * Flag indicating if kiosk mode is active
     *
     * @return
     */
    public boolean isForceKioskMode() {
        return mPreferences.getBoolean(KEY_FORCE_KIOSK_MODE, false);
    }

    /**
     * Has this MDM parameter been set?
     *
     * @return
     */
    public boolean isForceKioskModeSet() {
        // Lets callers tell an explicit false apart from the false default returned by
        // isForceKioskMode.
        return mPreferences.contains(KEY_FORCE_KIOSK_MODE);
    }

    /**
     * Debug logging level
     *
     * @return
     */
    public String getLogLevel() {
        return mPreferences.getString(KEY_LOG_LEVEL, null);
    }

    /**
     * Photo compression
     *
     * @return
     */
    public Integer getPhotoCompression() {
        // The contains check is what makes null possible; getInt alone would return 0 for a
        // missing key and hide the difference.
        if (!mPreferences.contains(KEY_PHOTO_COMPRESSION)) {
            return null;
        }

        return mPreferences.getInt(KEY_PHOTO_COMPRESSION, 0);
    }

    /**
     * Photo size
     *
     * @return
     */
    public String getPhotoResolution() {
        return mPreferences.getString(KEY_PHOTO_RESOLUTION, null);
    }

    /**
     * Confirm before sending
     *
     * @return
     */
    public Boolean getConfirmSend() {
        // Same null-when-absent pattern as getPhotoCompression, so callers can apply their own
        // default when MDM sets nothing.
        if (!mPreferences.contains(KEY_CONFIRM_SEND)) {
            return null;
        }

        return mPreferences.getBoolean(KEY_CONFIRM_SEND, false);
    }

    /**
     * Custom photo size
     *
     * @return
     */
    public Integer getPhotoResolutionCustomSize() {
        if (!mPreferences.contains(KEY_PHOTO_RESOLUTION_CUSTOM_SIZE)) {
            return null;
        }

        return mPreferences.getInt(KEY_PHOTO_RESOLUTION_CUSTOM_SIZE, 0);
    }

    /**
     * Audio quality
     *
     * @return
     */
    public String getAudioQuality() {
        return mPreferences.getString(KEY_AUDIO_QUALITY, null);
    }

    /**
     * Whether ditto is used
     *
     * @return
     */
    public Boolean getUseDitto() {
        if (!mPreferences.contains(KEY_USE_DITTO)) {
            return null;
        }

        return mPreferences.getBoolean(KEY_USE_DITTO, false);
    }

    /**
     * MDM name
     *
     * @return
     */
    public String getMDMName() {
        return mPreferences.getString(KEY_MDM_NAME, null);
    }

    /**
     * MDM team key
     *
     * @return
     */
    public String getMDMTeamKey() {
        return mPreferences.getString(KEY_TEAM_MDM, null);
    }

    /**
     * Can Copy
     *
     * @return
     */
    public boolean canCopy() {
        return mPreferences.getBoolean(KEY_CAN_COPY, true);
    }

    /**
     * Can Paste
     *
     * @return
     */
    public boolean canPaste() {
        return mPreferences.getBoolean(KEY_CAN_PASTE, true);
    }

    /**
     * Confirm when clearing input values
     *
     * @return
     */
    public Boolean getConfirmClear() {
        if (!mPreferences.contains(KEY_CONFIRM_CLEAR)) {
            return null;
        }

        // The default passed here is never used, because the key is known to exist at this point.
        return mPreferences.getBoolean(KEY_CONFIRM_CLEAR, true);
    }

    public void updateRestrictions(Bundle bundle) {
        // One editor collects all fourteen updates, and the single apply at the end writes them
        // together.
        SharedPreferences.Editor editor = mPreferences.edit();

        updateRestriction(editor, bundle, KEY_ALLOW_SENT_ITEM_DOWNLOAD, Boolean.class);
        updateRestriction(editor, bundle, KEY_FORCE_KIOSK_MODE, Boolean.class);
        updateRestriction(editor, bundle, KEY_LOG_LEVEL, String.class);
        updateRestriction(editor, bundle, KEY_PHOTO_COMPRESSION, Integer.class);
        updateRestriction(editor, bundle, KEY_PHOTO_RESOLUTION, String.class);
        updateRestriction(editor, bundle, KEY_CONFIRM_SEND, Boolean.class);
        updateRestriction(editor, bundle, KEY_PHOTO_RESOLUTION_CUSTOM_SIZE, Integer.class);
        updateRestriction(editor, bundle, KEY_AUDIO_QUALITY, String.class);
        updateRestriction(editor, bundle, KEY_USE_DITTO, Boolean.class);
        updateRestriction(editor, bundle, KEY_MDM_NAME, String.class);
        updateRestriction(editor, bundle, KEY_TEAM_MDM, String.class);
        updateRestriction(editor, bundle, KEY_CAN_COPY, Boolean.class);
        updateRestriction(editor, bundle, KEY_CAN_PASTE, Boolean.class);
        updateRestriction(editor, bundle, KEY_CONFIRM_CLEAR, Boolean.class);

        // apply updates the in-memory values at once and writes to disk asynchronously; registered
        // listeners are notified for the keys that changed.
        editor.apply();
    }

    /**
     * Handles one Bundle entry. If the key is absent, it is removed, so a restriction MDM drops
     * returns to its getter default. If the value has the wrong type, an error is logged and the
     * old stored value is kept. For example, forceKioskMode sent as the String "true" with
     * expected type Boolean is logged and left unchanged. If the value is null, it passes the
     * check below, reaches the unsupported branch, is logged, and the old value is kept.
     */
    private void updateRestriction(SharedPreferences.Editor editor, Bundle bundle, String key, Class<?> type) {
        if (bundle.containsKey(key)) {
            Object value = bundle.get(key);

            // A null value gets past this check, because the value != null guard short-circuits
            // even though isInstance(null) is false.
            if (!type.isInstance(value) && value != null) {
                LogUtils.log(RestrictionSettings.class, Level.ERROR, String.format("Restriction type was expected '%s' but was '%s' for restriction %s", type, value.getClass().getName(), key));
                return;
            }

            // The branch is chosen by the value's runtime type, which after the check above
            // matches the expected type.
            if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                editor.putInt(key, (Integer) value);
            } else if (value instanceof String) {
                editor.putString(key, (String) value);
            } else {
                LogUtils.log(RestrictionSettings.class, Level.ERROR, String.format("Unsupported type '%s' for restriction %s", value != null ? value.getClass().getName() : null, key));
            }
        } else {
            editor.remove(key);
        }
    }

    /**
     * Listeners receive the names of changed keys after updateRestrictions applies; unregister
     * with the same listener object.
     */
    public void registerOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        mPreferences.registerOnSharedPreferenceChangeListener(listener);
    }

    public void unregisterOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        mPreferences.unregisterOnSharedPreferenceChangeListener(listener);
    }

    private SharedPreferences mPreferences;
}
