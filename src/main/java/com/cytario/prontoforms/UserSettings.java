/*
 * Keeps the app's persisted user and device settings in the default SharedPreferences, except the
 * auth token and passcode, which live in a KeyValueOpenHelper table. A single process-wide
 * instance is created by init(). Its constructor compares the stored app version code, version
 * name and protocol version with the running build, and runs one-off migrations and upgrade flags
 * when they differ. Getters and setters read and write individual keys, most of them committing
 * synchronously. reset() and updateFromRestrictionSettings() rewrite groups of keys at once.
 * isLocked() and isResetRequired() derive lock and account-switch state from several stored values
 * together.
 */
package com.cytario.prontoforms;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.cytario.forms.ClientInformation;
import com.cytario.forms.User;
import com.cytario.forms.manage.ApplicationStore;
import com.cytario.forms.manage.models.supportinfo.SupportInfo;
import com.cytario.prontoforms.data.KeyValueOpenHelper;
import com.cytario.prontoforms.utils.DateTimeUtil;
import com.cytario.prontoforms.utils.JsonUtils;
import com.cytario.prontoforms.utils.LangUtils;
import com.cytario.prontoforms.utils.LogUtils;
import com.cytario.prontoforms.utils.StringUtil;
import com.cytario.prontoforms.utils.VersionUtils;

import java.util.Calendar;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class UserSettings {
    private static final Logger LOG = LoggerFactory.getLogger(UserSettings.class);

    /**
     * The string values of these keys are what is persisted on the device, so changing one makes
     * previously saved data unreachable under the new name. The public ones can be matched against
     * the key a change listener receives.
     */
    public static final String DEVICE_REGISTERED_KEY = "deviceRegistered";
    private static final String GOOGLE_CLIENT_ID = "googleClientId";
    private static final String CONFIRM_CLEAR = "confirmclear";
    public static final String SHOW_HINTS_KEY = "showhints";
    public static final String SHOW_SWIPE_HINTS_KEY = "showswipehints";
    public static final String SHOW_INDEXPAGE_HINTS_KEY = "showindexpagehints";
    public static final String SHOW_SKETCH_HINTS_KEY = "showsketchhints";

    private static final String USERNAME_KEY = "username";
    private static final String PASSWORD_KEY = "password";
    public static final String SERVER_KEY = "server";
    private static final String SECURE_KEY = "secure";
    /**
     * Also used as the default scheme when the server migration in setClientVersionName finds no
     * scheme on the stored server.
     */
    public static final String HTTPS_SCHEME = "https://";
    private static final String LAST_AUTHENTICATED_USERNAME_KEY = "lastusername";
    private static final String LAST_AUTHENTICATED_SERVER_KEY = "lastserver";
    private static final String PORTAL_REMINDER_KEY = "portalreminder";
    private static final String FORM_SEND_REMINDER_KEY = "formsendreminder";
    private static final String LAUNCHED_QUESTION_ID_KEY = "launchedquestionid";
    private static final String LAST_BROWSED_DIRECTORY_KEY = "directory";
    private static final String LAST_PHOTO_BROWSED_DIRECTORY_KEY = "photodirectory";
    private static final String PHOTO_SAVE_QUALITY_KEY = "photo_quality";
    private static final String PHOTO_SAVE_MAX_CUSTOM_SIZE_KEY = "photo_quality_custom";
    private static final String PHOTO_SAVE_COMPRESSION_KEY = "photo_compression";
    private static final String PHOTO_QUALITY_UPGRADED_KEY = "photoqualityupgraded";
    private static final String AUDIO_SAVE_QUALITY_KEY = "audio_quality";
    private static final String SKETCHPAD_COLOR_KEY = "sketchpadcolor";
    private static final String SKETCHPAD_ACTION_KEY = "sketchpadaction";
    private static final String SKETCHPAD_STROKE_WIDTH_KEY = "sketchpadstrokewidth";
    private static final String PUSH_ENABLED_KEY = "push_enabled";
    private static final String PASSCODE_VALUE_KEY = "passcodevalue";
    private static final String PASSCODE_ERASE_ON_FAIL_KEY = "passcodeeraseonfail";
    private static final String PASSCODE_ATTEMPTS_KEY = "passcodeattempts";
    private static final String LAST_ACTIVE_KEY = "lastactive";
    private static final String DRAWING_TEXT_SIZE_KEY = "drawingtextsize";
    public static final String OLD_PROTOCOL_KEY = "oldprotocol";
    private static final String UPGRADE_REQUIRED_KEY = "UPGRADE_REQUIRED_KEY";
    private static final String RECONCILE_REQUIRED_KEY = "updatesAvailable";
    private static final String RECONCILE_ID_KEY = "RECONCILE_ID_KEY";
    private static final String PROTOCOL_KEY = "protocol";
    public static final String LOG_LEVEL_KEY = "log_level";

    private static final String VERSION_KEY = "prontoformsversion";
    private static final String VERSION_NAME_KEY = "prontoformsversionname";

    public static final String KIOSK_ENABLED_KEY = "kioskEnabled";
    private static final String OLD_VERSION_KEY = "OLD_VERSION_KEY";
    private static final String TOKEN_KEY = "TOKEN_KEY";

    /**
     * Used to resolve string resources for defaults and to reach the KeyValueOpenHelper singleton.
     * It is held for the lifetime of the singleton.
     */
    private Context mContext;
    /**
     * Backing store for every key except TOKEN_KEY and PASSCODE_VALUE_KEY, which are moved out of
     * it by setClientVersion.
     */
    private SharedPreferences preferences;
    /**
     * Held only in memory and never written to preferences, so it is lost when the process ends or
     * init() is called again.
     */
    private UpdatedUserInfo mUpdatedUserInfo;


    /**
     * Null until init() runs, and replaced by every later init() call.
     */
    private static UserSettings instance;

    public static void init(Context context) {
        // Building a new instance re-runs all version checks in the constructor. A call is
        // harmless when nothing has changed, because each check writes only when the stored value
        // differs.
        instance = new UserSettings(context);
    }

    public static UserSettings getInstance() {
        // Returns null if init() has not been called yet.
        return instance;
    }

    private UserSettings(Context context) {
        mContext = context;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // The version code check runs first. It flags upgrades from old codes, moves the passcode
        // and token into the key-value table, and clears device registration whenever the code
        // differs.
        setClientVersion(String.valueOf(BuildConfig.VERSION_CODE));
        setClientVersionName(String.valueOf(BuildConfig.VERSION_NAME));
        // The protocol check runs last and may seed the storage version and set
        // UPGRADE_REQUIRED_KEY, as well as clearing device registration.
        setProtocolVersion(Constants.PROTOCOL_VERSION);
    }

    public boolean isDeviceRegistered() {
        // Defaults to false, and is cleared again by each version, version-name or protocol change
        // detected at startup.
        return preferences.getBoolean(DEVICE_REGISTERED_KEY, false);
    }

    public void setDeviceRegistered(boolean deviceRegistered) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(DEVICE_REGISTERED_KEY, deviceRegistered);
        editor.commit();
    }

    public String getGoogleClientId() {
        return preferences.getString(GOOGLE_CLIENT_ID,
                "YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com");
    }

    public void setGoogleClientId(String clientId) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(GOOGLE_CLIENT_ID, clientId);
        editor.commit();
    }

    public boolean getPortalReminder() {
        // Defaults to true, so the reminder shows until explicitly turned off.
        return preferences.getBoolean(PORTAL_REMINDER_KEY, true);
    }

    public void setPortalReminder(boolean showPortalReminder) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PORTAL_REMINDER_KEY, showPortalReminder);
        editor.commit();
    }

    public boolean isFormSendReminderEnabled() {
        return preferences.getBoolean(FORM_SEND_REMINDER_KEY, true);
    }

    public void setFormSendReminder(boolean showFormSendReminder) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(FORM_SEND_REMINDER_KEY, showFormSendReminder);
        editor.commit();
    }

    public boolean isConfirmClearEnabled() {
        return preferences.getBoolean(CONFIRM_CLEAR, true);
    }

    public void setConfirmClear(boolean confirmClear) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(CONFIRM_CLEAR, confirmClear);
        editor.commit();
    }

    private static final String FIRST_FORM_SUBMIT_KEY = "FIRST_FORM_SUBMIT_KEY";

    /**
     * Defaults to true on a fresh install or after reset(), and stays true until
     * clearFirstFormSubmit() stores false.
     */
    public boolean isFirstFormSubmit() {
        return preferences.getBoolean(FIRST_FORM_SUBMIT_KEY, true);
    }

    public void clearFirstFormSubmit() {
        preferences.edit().putBoolean(FIRST_FORM_SUBMIT_KEY, false).commit();
    }

    private static final String FIRST_UPLOAD_CONFIRMED_KEY = "FIRST_UPLOAD_CONFIRMED_KEY";

    /**
     * Returns true until clearFirstUploadConfirmed() is called, which also means true after a
     * reset.
     */
    public boolean isFirstUploadConfirmed() {
        return preferences.getBoolean(FIRST_UPLOAD_CONFIRMED_KEY, true);
    }

    public void clearFirstUploadConfirmed() {
        preferences.edit().putBoolean(FIRST_UPLOAD_CONFIRMED_KEY, false).commit();
    }

    private static final String AUTHENTICATED_KEY = "authenticated";

    public boolean isAuthenticated() {
        return preferences.getBoolean(AUTHENTICATED_KEY, false);
    }

    /**
     * Writes the flag and the last-authenticated snapshot in one commit, so the two are saved
     * together.
     */
    public void setAuthenticated(boolean authenticated) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(AUTHENTICATED_KEY, authenticated);

        if (authenticated) {
            // We are authenticated, so grab what we need from other areas to preserve reset/reconciliation logic
            editor.putString(LAST_AUTHENTICATED_USERNAME_KEY, getUsername());
            // These two values are the baseline isResetRequired() compares against. If
            // getUsername() is null, putString with null removes the key, and that later reads
            // back as an empty string.
            editor.putString(LAST_AUTHENTICATED_SERVER_KEY, getServer());
        }
        editor.commit();
    }

    private static final String SAML_AUTHENTICATED_KEY = "SAML_AUTHENTICATED_KEY";

    public boolean isSAMLAuthenticated() {
        return preferences.getBoolean(SAML_AUTHENTICATED_KEY, false);
    }

    public void setSAMLAuthenticated(boolean authenticated) {
        // Independent of AUTHENTICATED_KEY. Setting one does not change the other.
        preferences.edit().putBoolean(SAML_AUTHENTICATED_KEY, authenticated).commit();
    }

    public static final String PREFILL_FORM_KEY = "prefill";

    public boolean isPrefillForm() {
        return preferences.getBoolean(PREFILL_FORM_KEY, false);
    }

    public void setPrefillForm(boolean prefillForm) {
        // apply() updates memory at once but writes to disk asynchronously, unlike the commit()
        // used by most setters here.
        preferences.edit().putBoolean(PREFILL_FORM_KEY, prefillForm).apply();
    }

    public String getUsername() {
        return preferences.getString(USERNAME_KEY, null);
    }

    public void setUsername(String username) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(USERNAME_KEY, username);
        editor.commit();
    }

    public String getToken() {
        // Read from the key-value table rather than preferences, so reset() does not clear it. It
        // may be null if never set.
        return KeyValueOpenHelper.getInstance(mContext).getValue(TOKEN_KEY);
    }

    public void setToken(String token) {
        // Stored outside preferences, so a preference change listener is not notified of token
        // changes.
        KeyValueOpenHelper.getInstance(mContext).setValue(TOKEN_KEY, token);
    }

    public String getPassword() {
        // Read from preferences only. There is no setter here, and clearPassword() removes the key
        // entirely.
        return preferences.getString(PASSWORD_KEY, null);
    }

    public void clearPassword() {
        preferences.edit().remove(PASSWORD_KEY).commit();
    }

    public String getLaunchedQuestionId() {
        return preferences.getString(LAUNCHED_QUESTION_ID_KEY, null);
    }

    public void setLaunchedQuestionId(String name) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(LAUNCHED_QUESTION_ID_KEY, name);
        editor.commit();
    }

    public String getServer() {
        // Falls back to the default_server_name string resource when no server has been stored.
        // Since setClientVersionName, a stored server is expected to start with a scheme.
        return preferences.getString(SERVER_KEY, mContext.getString(R.string.default_server_name));
    }

    public void setLastBrowsedDirectory(String directoryPath, boolean isPhoto) {
        SharedPreferences.Editor editor = preferences.edit();

        // Photo browsing and general file browsing remember separate directories, so picking a
        // photo does not move the general browser's start location.
        if (isPhoto)
            editor.putString(LAST_PHOTO_BROWSED_DIRECTORY_KEY, directoryPath);
        else
            editor.putString(LAST_BROWSED_DIRECTORY_KEY, directoryPath);
        editor.commit();
    }

    public String getLastBrowsedDirectory(boolean isPhoto) {
        if (isPhoto)
            return preferences.getString(LAST_PHOTO_BROWSED_DIRECTORY_KEY, null);
        else
            return preferences.getString(LAST_BROWSED_DIRECTORY_KEY, null);
    }

    public String getPhotoSaveQuality() {
        // The default comes from a string resource. calculatePhotoSize compares against the same
        // resources, so the stored value must match one of them to map to a size.
        return preferences.getString(PHOTO_SAVE_QUALITY_KEY,
                mContext.getString(R.string.preferences_photo_quality_value_medium));
    }

    public String getAudioSaveQuality() {
        return preferences.getString(AUDIO_SAVE_QUALITY_KEY, "Medium");
    }

    public void setPhotoSaveQuality(String quality) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PHOTO_SAVE_QUALITY_KEY, quality);
        editor.commit();
    }

    public int getPhotoMaxCustomSize() {
        // -1 means no custom size has been stored. getMaxPhotoSize passes that -1 through when
        // quality is custom.
        return preferences.getInt(PHOTO_SAVE_MAX_CUSTOM_SIZE_KEY, -1);
    }

    public void setPhotoMaxCustomSize(int size) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(PHOTO_SAVE_MAX_CUSTOM_SIZE_KEY, size);
        editor.commit();
    }

    public void setAudioSaveQuality(String quality) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(AUDIO_SAVE_QUALITY_KEY, quality);
        editor.commit();
    }

    public int getPhotoCompression() {
        // Restriction settings only store values from 0 to 100. Direct calls to
        // setPhotoCompression are not range-checked.
        return preferences.getInt(PHOTO_SAVE_COMPRESSION_KEY, Constants.PHOTO_SAVE_COMPRESSION_DEFAULT);
    }

    public void setPhotoCompression(int compression) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(PHOTO_SAVE_COMPRESSION_KEY, compression);
        editor.commit();
    }

    public int getSketchPadColor() {
        return preferences.getInt(SKETCHPAD_COLOR_KEY, DrawingColorSelectDialog.DEFAULT_COLOR);
    }

    public void setSketchPadColor(int color) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(SKETCHPAD_COLOR_KEY, color);
        editor.commit();
    }

    public int getSketchPadAction() {
        // -1 marks that no action has been saved yet.
        return preferences.getInt(SKETCHPAD_ACTION_KEY, -1);
    }

    public void setSketchPadAction(int action) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(SKETCHPAD_ACTION_KEY, action);
        editor.commit();
    }

    public float getSketchPadStroke() {
        return preferences.getFloat(SKETCHPAD_STROKE_WIDTH_KEY, DrawingWidthSelectDialog.WIDTH_MEDIUM);
    }

    public void setSketchPadStroke(float stroke) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putFloat(SKETCHPAD_STROKE_WIDTH_KEY, stroke);
        editor.commit();
    }

    public boolean isPushEnabled() {
        return preferences.getBoolean(PUSH_ENABLED_KEY, true);
    }

    public String getPasscode() {
        // Null means no passcode, which isPasscodeEnabled and isLocked rely on. reset() writes
        // null here explicitly.
        return KeyValueOpenHelper.getInstance(mContext).getValue(PASSCODE_VALUE_KEY);
    }

    public void setPasscode(String value) {
        // Writing null turns passcode protection off, as reset() does.
        KeyValueOpenHelper.getInstance(mContext).setValue(PASSCODE_VALUE_KEY, value);
    }

    public boolean isPasscodeEnabled() {
        // Any non-null stored value counts as enabled.
        return getPasscode() != null;
    }

    public boolean isKioskEnabled() {
        return preferences.getBoolean(KIOSK_ENABLED_KEY, false);
    }

    public void setKioskEnabled(boolean kioskEnabled) {
        // Skips the write when the stored value already matches the requested one.
        if (isKioskEnabled() != kioskEnabled) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(KIOSK_ENABLED_KEY, kioskEnabled);
            editor.commit();
        }
    }

    public void setPasscodeEraseOnFail(boolean value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PASSCODE_ERASE_ON_FAIL_KEY, value);
        editor.commit();
    }

    public boolean isPasscodeEraseOnFail() {
        return preferences.getBoolean(PASSCODE_ERASE_ON_FAIL_KEY, false);
    }

    public void setPasscodeAttempts(int value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(PASSCODE_ATTEMPTS_KEY, value);
        editor.commit();
    }

    public int getPasscodeAttempts() {
        // Defaults to 0. Nothing in this class increments it, so callers must store the running
        // count themselves.
        return preferences.getInt(PASSCODE_ATTEMPTS_KEY, 0);
    }

    public void updateActiveTimestamp() {
        SharedPreferences.Editor editor = preferences.edit();
        // Stored as a UTC string, which isLocked() parses back to compare with the current time.
        editor.putString(LAST_ACTIVE_KEY, DateTimeUtil.formatDateTimeToUTC(new Date()));
        editor.commit();
    }

    /**
     * Example: if the user is authenticated, a passcode is set, and the stored timestamp is 3000
     * ms old, then 3000 > 2000 and the app is locked. At 1500 ms it is not. If no timestamp was
     * ever stored, the app is locked immediately.
     */
    public boolean isLocked() {
        String lastActive = preferences.getString(LAST_ACTIVE_KEY, null);

        // Locked when a passcode is set and the app has been inactive for more than 2 seconds
        return this.isAuthenticated() && this.isPasscodeEnabled() &&
                (lastActive == null ||
                        (System.currentTimeMillis() - DateTimeUtil.parseDateTime(lastActive).getTime() > 2000L));
    }

    public boolean isReconcileRequired() {
        return preferences.getBoolean(RECONCILE_REQUIRED_KEY, false);
    }

    public void setReconcileRequired(boolean updatesAvailable) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(RECONCILE_REQUIRED_KEY, updatesAvailable);
        editor.commit();
    }

    public void incrementReconcileId() {
        // Reads before writing, with no synchronisation, so concurrent callers can both read the
        // same id.
        int id = getReconcileId();
        SharedPreferences.Editor editor = preferences.edit();
        // Wraps instead of overflowing. When the id is Integer.MAX_VALUE the next stored value is
        // 0, otherwise id+1, so 41 becomes 42.
        editor.putInt(RECONCILE_ID_KEY, (id == Integer.MAX_VALUE) ? 0 : (id + 1));
        editor.commit();
    }

    public String getLogLevel() {
        // "Info" is also the value reset() writes and the baseline the 7.3.0 migration compares
        // against.
        return preferences.getString(LOG_LEVEL_KEY, "Info");
    }

    public void setLogLevel(String logLevel) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(LOG_LEVEL_KEY, logLevel);
        editor.commit();
    }

    public int getReconcileId() {
        // Defaults to 0 before the first increment and after reset().
        return preferences.getInt(RECONCILE_ID_KEY, 0);
    }

    public boolean isResetRequired() {
        // Empty defaults mean nobody has authenticated yet, and in that case no reset is reported.
        String lastUser = preferences.getString(LAST_AUTHENTICATED_USERNAME_KEY, "");
        String lastServer = preferences.getString(LAST_AUTHENTICATED_SERVER_KEY, "");
        return
                (!TextUtils.isEmpty(lastUser) && !lastUser.equals(this.getUsername()))
                        ||
                        (!TextUtils.isEmpty(lastServer) && !lastServer.equals(this.getServer()));
    }

    public void reset(Context context) {
        // The server is read before clear() so it can be restored. Afterwards getServer() would
        // otherwise return the resource default.
        String server = this.getServer();

        SharedPreferences.Editor editor = preferences.edit();
        // SharedPreferences applies clear() before the puts in the same editor, regardless of call
        // order, so the values put below survive the clear.
        editor.clear();
        // Keep the current version, protocol, server and log level across the reset
        editor.putString(VERSION_KEY, String.valueOf(BuildConfig.VERSION_CODE));
        editor.putString(VERSION_NAME_KEY, String.valueOf(BuildConfig.VERSION_NAME));
        editor.putString(PROTOCOL_KEY, Constants.PROTOCOL_VERSION);
        editor.putString(SERVER_KEY, server);
        editor.putString(LOG_LEVEL_KEY, "Info");
        editor.commit();

        // Set default values if the values were cleared above after a reset
        PreferenceManager.setDefaultValues(context, R.xml.preferences, true);

        // Make sure passcode is cleared
        this.setPasscode(null);

        LogUtils.log(UserSettings.class, org.slf4j.event.Level.INFO, "Application has been reset: " + Calendar.getInstance().toString());
    }

    public void resetAccountDetails() {
        SharedPreferences.Editor editor = preferences.edit();
        // This key has no constant in this class and is removed by its literal name.
        editor.remove("accountlastupdate");
        editor.commit();
    }

    public void registerOnSharedPreferenceChangeListener(
            SharedPreferences.OnSharedPreferenceChangeListener listener) {
        // Registers on the same default preferences object. Changes to the token or passcode go to
        // the key-value table and raise no callback.
        preferences.registerOnSharedPreferenceChangeListener(listener);
    }

    public void unregisterOnSharedPreferenceChangeListener(
            SharedPreferences.OnSharedPreferenceChangeListener listener) {
        preferences.unregisterOnSharedPreferenceChangeListener(listener);
    }

    public static final String NAVIGATION_FORMS = "Forms";
    public static final String NAVIGATION_INBOX = "Inbox";
    public static final String NAVIGATION_OUTBOX = "Outbox";
    public static final String NAVIGATION_DRAFTS = "Drafts";
    public static final String NAVIGATION_SENT = "Sent";
    private static final String NAVIGATION_ITEMS_KEY = "tabs";

    /**
     * Items are joined with commas, so a name containing a comma would be split into two items
     * when read back.
     */
    public void setNavigationItems(String[] navigationItems) {
        preferences.edit().putString(NAVIGATION_ITEMS_KEY, StringUtil.join(navigationItems, ",")).commit();
    }

    public String[] getNavigationItems() {
        String navigationItems = preferences.getString(NAVIGATION_ITEMS_KEY, null);

        if (navigationItems == null) {
            // The default list has no Sent entry, so isSentItemVisible() is false until Sent is
            // stored explicitly.
            return new String[]{NAVIGATION_FORMS, NAVIGATION_INBOX, NAVIGATION_DRAFTS, NAVIGATION_OUTBOX};
        }

        return StringUtil.split(navigationItems, ",");
    }

    public boolean isSentItemVisible() {
        String[] navigationItems = getNavigationItems();
        // Matches the exact NAVIGATION_SENT string, so a differently cased value does not count.
        return StringUtil.contains(navigationItems, NAVIGATION_SENT);
    }

    private static final String SUPPORT_INFO_KEY = "SUPPORT_INFO_KEY";

    public void setSupportInfo(SupportInfo supportInfo) {
        // A null argument leaves any previously stored info in place rather than clearing it.
        if (supportInfo != null) {
            preferences.edit().putString(SUPPORT_INFO_KEY, JsonUtils.toJson(supportInfo)).commit();
        }
    }

    public SupportInfo getSupportInfo() {
        // The stored value is JSON written by setSupportInfo, read back with the same JsonUtils
        // class.
        String json = preferences.getString(SUPPORT_INFO_KEY, null);
        return JsonUtils.fromJson(json, SupportInfo.class);
    }

    private static final String UPLOAD_SUCCESSFUL_KEY = "UPLOAD_SUCCESSFUL_KEY";

    public boolean isUploadSuccessful() {
        return preferences.getBoolean(UPLOAD_SUCCESSFUL_KEY, false);
    }

    public void setUploadSuccessful() {
        // Writes only when the flag actually changes, saving a disk commit on repeated calls.
        if (!isUploadSuccessful()) {
            preferences.edit().putBoolean(UPLOAD_SUCCESSFUL_KEY, true).commit();
        }
    }

    public void clearUploadSuccessful() {
        if (isUploadSuccessful()) {
            preferences.edit().putBoolean(UPLOAD_SUCCESSFUL_KEY, false).commit();
        }
    }

    private static final String STORAGE_VERSION_KEY = "STORAGE_VERSION_KEY";

    public int getStorageVersion() {
        // Return -1 if this has never been set
        return preferences.getInt(STORAGE_VERSION_KEY, -1);
    }

    public void saveStorageVersion(int storageVersion) {
        preferences.edit().putInt(STORAGE_VERSION_KEY, storageVersion).commit();
    }

    /**
     * Writes a fixed summary block at INFO level, with server, username, prefill flag and photo
     * settings.
     */
    public void log() {
        LogUtils.log(UserSettings.class, org.slf4j.event.Level.INFO, "===== Settings =====");
        LogUtils.log(UserSettings.class, org.slf4j.event.Level.INFO, "Server: " + this.getServer());
        LogUtils.log(UserSettings.class, org.slf4j.event.Level.INFO, "Username: " + this.getUsername());
        LogUtils.log(UserSettings.class, org.slf4j.event.Level.INFO, "Ditto: " + this.isPrefillForm());
        LogUtils.log(UserSettings.class,
                org.slf4j.event.Level.INFO,
                "Photo size: " + this.getPhotoSaveQuality());
        LogUtils.log(UserSettings.class,
                org.slf4j.event.Level.INFO,
                "Photo Compression: " + this.getPhotoCompression());

        // The level reported is that of this class's logger, checked from most verbose down,
        // rather than the stored LOG_LEVEL_KEY. If none of trace, debug or info is enabled, no
        // level line is written.
        if (LOG.isTraceEnabled()) {
            LogUtils.log(UserSettings.class, org.slf4j.event.Level.INFO, "Log level: Trace");
        } else if (LOG.isDebugEnabled()) {
            LogUtils.log(UserSettings.class, org.slf4j.event.Level.INFO, "Log level: Debug");
        } else if (LOG.isInfoEnabled()) {
            LogUtils.log(UserSettings.class, org.slf4j.event.Level.INFO, "Log level: Info");
        }

        LogUtils.log(UserSettings.class, org.slf4j.event.Level.INFO, "=== Permissions ====");
        LogUtils.log(UserSettings.class,
                org.slf4j.event.Level.INFO,
                "Location services: ??");

        LogUtils.log(UserSettings.class, org.slf4j.event.Level.INFO, "====================");
    }

    /**
     * The caller supplies the fallback, so the default size depends on the calling screen.
     */
    public int getDrawingTextSize(int defaultTextSize) {
        return preferences.getInt(DRAWING_TEXT_SIZE_KEY, defaultTextSize);
    }

    public void setDrawingTextSize(int textSize) {
        preferences.edit().putInt(DRAWING_TEXT_SIZE_KEY, textSize).commit();
    }

    public ClientInformation getClientInfo() {
        // Builds a new object on each call from the current server, username, token and push flag.
        // Later setting changes are not reflected in objects already returned.
        ClientInformation clientInfo = new ClientInformation();
        clientInfo.setBaseUrl(this.getServer());
        clientInfo.setUser(new User(this.getUsername(), this.getToken()));
        clientInfo.setPushEnabled(this.isPushEnabled());
        return clientInfo;
    }

    public boolean isUpgradeRequired() {
        // Set by setClientVersion for codes before 5090 and by setProtocolVersion on any protocol
        // change. Only clearUpgrade() resets it, apart from reset().
        return preferences.getBoolean(UPGRADE_REQUIRED_KEY, false);
    }

    public void clearUpgrade() {
        preferences.edit().putBoolean(UPGRADE_REQUIRED_KEY, false).commit();
    }

    private static final String LOCATION_PERMISSION_UNDERSTOOD_KEY = "location_permission_understood";

    public boolean isLocationPermissionUnderstood() {
        return preferences.getBoolean(LOCATION_PERMISSION_UNDERSTOOD_KEY, false);
    }

    public void setLocationPermissionUnderstood(boolean permissionUnderstood) {
        // Written with apply(), so the flag is visible in memory at once while the disk write
        // happens in the background.
        preferences.edit().putBoolean(LOCATION_PERMISSION_UNDERSTOOD_KEY, permissionUnderstood).apply();
    }

    /// Version Checks Below

    private static final int VERSION_CODE_5087 = 5087;
    /**
     * The thresholds below compare against the version code stored from the previous run.
     */
    private static final int VERSION_CODE_5090 = 5090;
    private static final int VERSION_CODE_5095 = 5095;

    private void setClientVersion(String version) {
        // Null on a first install, and also right after reset() if the version key was not
        // restored.
        String oldVersion = preferences.getString(VERSION_KEY, null);

        // TextUtils.equals treats two nulls as equal and is null-safe, so a first install with a
        // null build string does nothing here.
        if (!TextUtils.equals(version, oldVersion)) {
            SharedPreferences.Editor editor = preferences.edit();

            editor.putString(VERSION_KEY, version);
            // The previous code is kept under OLD_VERSION_KEY. On a first install, putString with
            // null removes that key instead.
            editor.putString(OLD_VERSION_KEY, oldVersion);

            try {
                // oldVersion is null unless this is an upgrade.
                if (!LangUtils.isEmpty(oldVersion)) {
                    // A non-numeric stored code throws here and skips both flags, while the
                    // migration below still runs.
                    int oldVersionInt = Integer.valueOf(oldVersion);
                    // Example: upgrading from code 5089 sets both flags. Upgrading from 5092 sets
                    // only the reconcile flag. From 5095 or later, neither is set.
                    if (oldVersionInt < VERSION_CODE_5090) {
                        editor.putBoolean(UPGRADE_REQUIRED_KEY, true);

                    }
                    if (oldVersionInt < VERSION_CODE_5095) {
                        // This commits through its own editor immediately, so it is saved before
                        // the pending edits in this method are committed.
                        setReconcileRequired(true);
                    }
                }
            } catch (NumberFormatException numEx) {
                // oldVersion is not a number; nothing to upgrade from
            }

            // Migrate passcode and token to the KeyValue table
            String oldPasscode = preferences.getString(PASSCODE_VALUE_KEY, null);
            // The value is copied to the key-value table before being removed from preferences.
            // After that, later version changes find null here and skip the move.
            if (oldPasscode != null) {
                KeyValueOpenHelper.getInstance(mContext).setValue(PASSCODE_VALUE_KEY, oldPasscode);
                editor.remove(PASSCODE_VALUE_KEY);
            }
            String oldToken = preferences.getString(TOKEN_KEY, null);
            if (oldToken != null) {
                KeyValueOpenHelper.getInstance(mContext).setValue(TOKEN_KEY, oldToken);
                editor.remove(TOKEN_KEY);
            }

            // Commit the changes we have above
            editor.commit();

            // If the version has changed always flag it so we will have to register.
            setDeviceRegistered(false);

            // Runs after the commit above, so it reads the quality already saved.
            upgradePhotoQualitySettings();

            LogUtils.log(UserSettings.class,
                    org.slf4j.event.Level.INFO,
                    "Version upgrade: '" + oldVersion + "' -> '" + version + "'");
        }
    }

    /**
     * Version names are compared with VersionUtils.compare rather than string equality, so the
     * ordering rules of that utility decide which migrations run.
     */
    private static final String VERSION_NAME_7_0_2 = "7.0.2";
    private static final String VERSION_NAME_7_0_3 = "7.0.3";
    private static final String VERSION_NAME_7_1_0 = "7.1.0";
    public final static String VERSION_NAME_7_1_2 = "7.1.2";
    private static final String VERSION_NAME_7_2_0 = "7.2.0";
    private static final String VERSION_NAME_7_3_0 = "7.3.0";

    private void setClientVersionName(String versionName) {
        String oldVersionName = preferences.getString(VERSION_NAME_KEY, null);

        // A name that differs in either direction, including a downgrade, enters the block. Each
        // migration inside only checks whether the old name is below a threshold.
        if (VersionUtils.compare(oldVersionName, versionName) != 0) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(VERSION_NAME_KEY, versionName);

            // Both the server and the last-authenticated server are rewritten to the same value.
            // Without that, isResetRequired() would see a mismatch created by the migration
            // itself.
            if (VersionUtils.compare(oldVersionName, VERSION_NAME_7_0_3) < 0) {
                String server = this.getServer();

                String scheme = null;

                // From version 7.0.2 on the server location includes the scheme;
                // strip any repeated schemes and keep the last one found
                if (VersionUtils.compare(oldVersionName, VERSION_NAME_7_0_2) >= 0) {
                    String lastScheme = null;
                    while (true) {
                        if (server.startsWith(HTTPS_SCHEME))
                            scheme = HTTPS_SCHEME;
                        else if (server.startsWith("http://"))
                            scheme = "http://";
                        else
                            scheme = null; // No more

                        if (scheme == null) {
                            // Default to secure if not specified
                            scheme = (lastScheme != null) ? lastScheme : HTTPS_SCHEME;
                            break;
                        } else {
                            // Removes one scheme per loop pass and remembers it, so the scheme
                            // closest to the host name is the one kept.
                            server = server.substring(scheme.length());
                            lastScheme = scheme;
                        }
                    }
                }
                // Before version 7.0.2 the scheme was stored in its own value
                else {
                    // Is https enabled?
                    boolean https = preferences.getBoolean(SECURE_KEY, true);
                    // The old separate secure flag defaulted to true, so a missing flag migrates
                    // to https. The flag is then removed because the scheme now lives in the
                    // server string.
                    scheme = (https ? HTTPS_SCHEME : "http://");
                    editor.remove(SECURE_KEY);
                }
                server = scheme + server;
                editor.putString(SERVER_KEY, server);
                editor.putString(LAST_AUTHENTICATED_SERVER_KEY, server);
            }

            if (VersionUtils.compare(oldVersionName, VERSION_NAME_7_1_0) < 0) {
                // This writes through a separate editor using apply(), outside the editor
                // committed below.
                setNeedToCopyTags(true);
            }

            if (VersionUtils.compare(oldVersionName, VERSION_NAME_7_2_0) < 0) {
                // Use the legacy file browser only before Android N
                boolean useLegacyFileBrowser = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? false : true;
                editor.putBoolean(LEGACY_FILE_BROWSER, useLegacyFileBrowser);
            }

            if (VersionUtils.compare(oldVersionName, VERSION_NAME_7_3_0) < 0) {
                // Only a stored "Trace" level is lowered to "Debug". Other levels, including the
                // "Info" default, are kept.
                if (getLogLevel().equals("Trace")) {
                    editor.putString(LOG_LEVEL_KEY, "Debug");
                }
            }

            // This editor is applied asynchronously, while setDeviceRegistered below commits
            // synchronously through another editor.
            editor.apply();

            // If the version has changed always flag it so we will have to register.
            this.setDeviceRegistered(false);
        }
    }

    public String getClientVersionName() {
        // Returns the name stored at startup, which is the running build's name after the
        // constructor has finished.
        return preferences.getString(VERSION_NAME_KEY, null);
    }

    private static final String NEED_TO_COPY_TAGS = "need_to_copy_tags";

    public void setNeedToCopyTags(boolean needed) {
        preferences.edit().putBoolean(NEED_TO_COPY_TAGS, needed).apply();
    }

    public boolean needToCopyTags() {
        // Defaults to false. It is set by the pre-7.1.0 migration and has to be cleared by whoever
        // performs the copy.
        return preferences.getBoolean(NEED_TO_COPY_TAGS, false);
    }

    private void setProtocolVersion(String version) {
        String oldVersion = preferences.getString(PROTOCOL_KEY, null);

        // Null-safe comparison, so a first run with no stored protocol still enters the block and
        // stores the current one.
        if (!TextUtils.equals(version, oldVersion)) {

            // If this is not our first time running
            if (!LangUtils.isEmpty(oldVersion) && getStorageVersion() == -1) {
                // If we have a version older than 4.2 upgrade the queries
                if (VersionUtils.compare(oldVersion, Constants.BASE_64_PASS_VERSION) < 0) {
                    // When the old protocol is below both thresholds, both writes run in order,
                    // and the value saved by the second one is the one that remains.
                    saveStorageVersion(ApplicationStore.ENCRYPTED_VERSION);
                }
                // If we have a version older than 5.9 upgrade the queries
                if (VersionUtils.compare(oldVersion, "5.9") < 0) {
                    saveStorageVersion(ApplicationStore.BASE_64_PASS_VERSION);
                }
            }

            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(PROTOCOL_KEY, version);
            // Any protocol change from a non-empty previous value sets the upgrade flag. A first
            // run does not.
            if (!TextUtils.isEmpty(oldVersion)) {
                editor.putBoolean(UPGRADE_REQUIRED_KEY, true);
            }
            // Committed before registration is cleared, so the new protocol is on disk before the
            // registration flag changes.
            editor.commit();

            // If the version has changed always flag it so we will have to register.
            this.setDeviceRegistered(false);

            LogUtils.log(UserSettings.class, org.slf4j.event.Level.INFO, "Protocol upgrade: '" + oldVersion + "' -> '" + version + "'");
        }
    }

    private void upgradePhotoQualitySettings() {
        // Replace "default" to "medium".
        if ("default".equals(getPhotoSaveQuality())) {
            // Runs on every version-code change, mapping a legacy "default" value to the medium
            // resource string.
            setPhotoSaveQuality(mContext.getString(R.string.preferences_photo_quality_value_medium));
        }

        // Force compression to 0 if 'high' quality is selected
        if (!preferences.getBoolean(PHOTO_QUALITY_UPGRADED_KEY, false)) {
            // If quality is high, force low compression.
            if (mContext.getString(R.string.preferences_photo_quality_value_high).equals(getPhotoSaveQuality()))
                setPhotoCompression(0);
            // The flag makes the high-quality compression override run only once. A compression
            // chosen later under high quality is not reset by the next version change.
            preferences.edit().putBoolean(PHOTO_QUALITY_UPGRADED_KEY, true).commit();
        }
    }

    // Pass in quality if not from default preference, e.g. overridden by restriction value
    public int calculatePhotoSize(Context context, String quality) {
        // A null quality falls back to the stored preference, whose getter always supplies a
        // non-null default, so getMaxPhotoSize never receives null from here.
        return getMaxPhotoSize(context, (quality == null) ? getPhotoSaveQuality() : quality);
    }

    /**
     * Maps a quality string to a maximum size by comparing it with the string resources. Low and
     * medium map to constants, custom maps to the stored custom size, and any other value, high
     * included, gives -1.
     */
    private int getMaxPhotoSize(Context context, String photoQuality) {
        if (photoQuality.equals(context.getString(R.string.preferences_photo_quality_value_low))) {
            return Constants.PHOTO_SAVE_QUALITY_LOW_MAX;
        } else if (photoQuality.equals(context.getString(R.string.preferences_photo_quality_value_medium))) {
            return Constants.PHOTO_SAVE_QUALITY_MEDIUM_MAX;
        } else if (photoQuality.equals(context.getString(R.string.preferences_photo_quality_value_custom))) {
            // This reads the stored custom size through the singleton, which is -1 if none has
            // been set.
            return getInstance().getPhotoMaxCustomSize();
        } else {
            return -1;
        }
    }

    public UpdatedUserInfo getUpdatedUserInfo() {
        return mUpdatedUserInfo;
    }

    public void setUpdatedUserInfo(UpdatedUserInfo updatedUserInfo) {
        this.mUpdatedUserInfo = updatedUserInfo;
    }

    public void updateFromRestrictionSettings(RestrictionSettings settings) {
        // Each restriction is applied only when it is present. Absent values leave the current
        // user setting unchanged.
        if (settings.isForceKioskModeSet()) {
            setKioskEnabled(settings.isForceKioskMode());
        }

        Integer photoCompression = settings.getPhotoCompression();
        if (photoCompression != null) {
            // Only set it if valid
            if (photoCompression < 0 || photoCompression > 100) {
                LogUtils.log(UserSettings.class, org.slf4j.event.Level.ERROR, "Invalid photo compression value: " + String.valueOf(photoCompression));
            } else {
                setPhotoCompression(photoCompression);
            }
        }

        String logLevel = settings.getLogLevel();
        if (logLevel != null) {
            // Any non-null string is stored without validation.
            setLogLevel(logLevel);
        }

        String photoResolution = settings.getPhotoResolution();
        if (photoResolution != null) {
            // The resolution string is stored as the photo quality and later matched by
            // getMaxPhotoSize. A value matching none of its resources gives a size of -1.
            setPhotoSaveQuality(photoResolution);
        }

        Boolean confirmSend = settings.getConfirmSend();
        if (confirmSend != null) {
            setFormSendReminder(confirmSend);
        }

        Integer photoResolutionCustomSize = settings.getPhotoResolutionCustomSize();
        if (photoResolutionCustomSize != null) {
            // Sizes below PHOTO_SAVE_CUSTOM_MIN are logged and ignored, and the previous custom
            // size is kept.
            if (photoResolutionCustomSize >= Constants.PHOTO_SAVE_CUSTOM_MIN) {
                setPhotoMaxCustomSize(photoResolutionCustomSize);
            } else {
                LogUtils.log(UserSettings.class, org.slf4j.event.Level.ERROR, "Invalid photo resolution custom size: " + String.valueOf(photoResolutionCustomSize));
            }
        }

        String audioQuality = settings.getAudioQuality();
        if (audioQuality != null) {
            setAudioSaveQuality(audioQuality);
        }

        Boolean useDitto = settings.getUseDitto();
        if (useDitto != null) {
            // The ditto restriction maps onto the prefill setting and is written with apply()
            // rather than commit().
            setPrefillForm(useDitto);
        }

        Boolean confirmClear = settings.getConfirmClear();
        if (confirmClear != null) {
            setConfirmClear(confirmClear);
        }
    }

    private static final String LEGACY_FILE_BROWSER = "legacyfilebrowser";

    public boolean useLegacyFileBrowser() {
        // Defaults to false when never written. The pre-7.2.0 migration stores true only on
        // devices older than Android N.
        return preferences.getBoolean(LEGACY_FILE_BROWSER, false);
    }

    public static final String REQUIRE_SCREEN_LOCK = "require_screen_lock";

    public void setRequireScreenLock(boolean requireLock) {
        // Written with apply(), so the disk write is asynchronous while readers see the new value
        // immediately.
        preferences.edit().putBoolean(REQUIRE_SCREEN_LOCK, requireLock).apply();
    }

    public boolean isRequireScreenLock() {
        return preferences.getBoolean(REQUIRE_SCREEN_LOCK, false);
    }
}
