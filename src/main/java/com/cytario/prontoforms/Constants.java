/*
 * Holds fixed protocol, client and file settings plus one static application Context, and offers
 * shortcuts that read strings, booleans, paths and IDs through that Context. init must run before
 * any method that uses context or TAG: each getter dereferences the static field, so it throws a
 * NullPointerException before init, and TAG stays null until then. The photo size, compression and
 * extension values are non-final statics, so other code can change them at runtime.
 */
package com.cytario.prontoforms;

import android.content.Context;
import android.provider.Settings;
import android.support.annotation.BoolRes;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;

public final class Constants {

    public static final String FILE_PROVIDER_AUTHORITY = "com.prontoforms.mobileforms.data.fileprovider";
    public static final String GOOGLE_SERVER_CLIENT_ID = "YOUR_GOOGLE_SERVER_CLIENT_ID";
    public static final String PROTOCOL_VERSION = "5.9";
    public static final String CLIENT = "NativeAndroid";
    public static final String BASE_64_PASS_VERSION = "4.2";
    public static final String QUESTION_EXCEPTION_VERSION = "5.9";
    public static final String INFINITE_SYMBOL = "\u221E";
    public static String TAG;
    public static String PRONTOFORMS_STORAGE_DIR = "ProntoForms";
    public static int PHOTO_SAVE_CUSTOM_MIN = 200;
    public static int PHOTO_SAVE_QUALITY_LOW_MAX = 640;
    public static int PHOTO_SAVE_QUALITY_MEDIUM_MAX = 1024;
    public static int PHOTO_SAVE_COMPRESSION_DEFAULT = 30;
    public static String JPG_EXT = ".jpg";
    public static String JPEG_EXT = ".jpeg";
    public static String PNG_EXT = ".png";
    /**
     * Set only by init, and used by every getter below without a null check.
     */
    private static Context context;

    private Constants() {
        // Prevent instantiation
    }

    public static void init(@NonNull Context context) {
        Constants.context = context;
        TAG = Constants.context.getString(R.string.log_tag);
    }

    public static Context getContext() {
        return context;
    }

    public static String getString(@StringRes int resId) {
        return context.getString(resId);
    }

    public static String getString(@StringRes int resId, Object... formatArgs) {
        return context.getString(resId, formatArgs);
    }

    public static boolean getBoolean(@BoolRes int resId) {
        return context.getResources().getBoolean(resId);
    }

    /**
     * Builds the ID by appending the Settings.Secure ANDROID_ID value to the app_id_prefix string
     * resource; if that setting returns null, string concatenation appends the text "null".
     */
    public static String getAppId() {
        return context.getString(R.string.app_id_prefix) + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getAppName() {
        return context.getString(R.string.app_name);
    }

    public static String getFilesDirPath() {
        return context.getFilesDir().getAbsolutePath();
    }

    /**
     * Reads the prontoforms_tabletmode boolean resource, so the answer follows whatever resource
     * qualifiers select for the current configuration.
     */
    public static boolean isTablet() {
        return context.getResources().getBoolean(R.bool.prontoforms_tabletmode);
    }

}
