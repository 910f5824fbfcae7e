/*
 * Keeps app branding outside the database: the company name, dark-theme flag and last-update time
 * live in the default SharedPreferences, and the logo is a file in a private app directory. The
 * SQLCipher database is used only by onUpgrade, which copies a legacy BRANDING table into that
 * format and then deletes the database. One instance per process is created lazily by getInstance,
 * and its constructor opens the database so any pending upgrade runs first. Every writer sets
 * mNewBranding, and getBranding rebuilds its cached Branding only while that flag is set.
 */
package com.cytario.prontoforms.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;

import com.google.gson.stream.JsonReader;
import com.cytario.prontoforms.R;
import com.cytario.prontoforms.dao.Branding;
import com.cytario.prontoforms.dao.BrandingJSON;
import com.cytario.prontoforms.utils.CursorUtils;
import com.cytario.prontoforms.utils.FileUtils;
import com.cytario.prontoforms.utils.IOUtils;
import com.cytario.prontoforms.utils.ImageUtil;
import com.cytario.prontoforms.utils.JsonUtils;
import com.cytario.prontoforms.utils.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.UUID;

import net.sqlcipher.database.SQLiteDatabase;

import org.slf4j.event.Level;

public class BrandingOpenHelper extends DatabaseHelper {

    public final static String DATABASE_NAME = "BrandingData";
    public final static int DATABASE_VERSION = 3;
    /**
     * Equal to DATABASE_VERSION, so the migration runs for any database opened at a lower version.
     */
    private final static int VERSION_3 = 3;
    private final static String THEME_DARK = "Dark";
    private final static String PREF_COMPANY_NAME = "pref.company_name";
    private final static String PREF_DARK_THEME = "pref.dark_theme";
    private final static String PREF_LAST_UPDATED = "pref.last_updated";
    private static final String BRANDING_LOGO_NAME = "branding_logo";
    private static final String BRANDING_DIRECTORY_NAME = "branding_dir";
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile BrandingOpenHelper _instance = null;
    private Branding mCachedBranding;
    /**
     * Starts true so the first getBranding reads from storage instead of returning the empty
     * cache.
     */
    private boolean mNewBranding = true;

    private BrandingOpenHelper(Context context) {
        super(context, DATABASE_NAME, DATABASE_VERSION);
        // Opening the database here makes SQLiteOpenHelper run onCreate or onUpgrade right away,
        // so legacy branding is migrated before any getter reads the preferences.
        openReadable();
    }

    public static BrandingOpenHelper getInstance(Context context) {
        if (_instance == null) {
            synchronized (BrandingOpenHelper.class) {
                if (_instance == null) {
                    // Uses the application context so the singleton never keeps a shorter-lived
                    // context alive.
                    Context appContext = context.getApplicationContext();
                    // The SQLCipher native libraries must be loaded before the constructor opens
                    // the database.
                    DBUtil.loadDependantLibs(appContext);
                    _instance = new BrandingOpenHelper(appContext);
                }
            }
        }
        return _instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // NO-OP
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        if (oldVersion < VERSION_3) {

            Cursor cursor = null;
            FileOutputStream outputStream = null;

            try {

                // extract any legacy branding data and persist in new format
                cursor = db.query("BRANDING", null, null, null, null, null, null);

                // Only the first row of the legacy table is migrated.
                if (cursor.moveToFirst()) {

                    String name = CursorUtils.getString(cursor, "COMPANY_NAME");
                    boolean isDark = CursorUtils.getBoolean(cursor, "LIGHT_OR_DARK");
                    byte[] logo = CursorUtils.getBlob(cursor, "LOGO");
                    String lastUpdated = CursorUtils.getString(cursor, "LAST_UPDATE_DATE");

                    // A row with no LAST_UPDATE_DATE is not copied, but the database is still
                    // deleted below.
                    if (lastUpdated != null) {

                        // re-persist branding
                        SharedPreferences.Editor editor = getPrefs().edit();
                        editor.putString(PREF_COMPANY_NAME, name);
                        editor.putBoolean(PREF_DARK_THEME, isDark);
                        // Set last updated to 0
                        editor.putLong(PREF_LAST_UPDATED, 0);
                        editor.apply();

                        // save logo to file
                        File logoFile = getLogoFile();

                        // An existing logo file is never overwritten, and an empty blob is
                        // skipped. A failed write is swallowed, so the migration still finishes
                        // with preferences only.
                        if (logo != null && logo.length > 0 && !logoFile.exists()) {

                            try {

                                logoFile.createNewFile();
                                outputStream = new FileOutputStream(logoFile);
                                outputStream.write(logo);

                            } catch (IOException e) {
                                // no-op
                            } finally {

                                IOUtils.closeQuietly(outputStream);
                            }
                        }
                    }

                    // Deletes the whole database file by name. Afterwards branding lives only in
                    // preferences and the logo file, which is why onCreate has nothing to build.
                    getContext().deleteDatabase(DATABASE_NAME);
                }

            } finally {

                IOUtils.closeQuietly(cursor);
            }
        }
    }

    public void resetBrandingLogo() {

        // Remove file if exists
        getLogoFile().delete();

        mNewBranding = true;
        LogUtils.log(BrandingOpenHelper.class, Level.INFO, "Reset branding logo");
    }

    public void resetBranding() {

        // Remove all branding prefs
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.remove(PREF_COMPANY_NAME);
        editor.remove(PREF_DARK_THEME);
        editor.remove(PREF_LAST_UPDATED);
        editor.apply();

        // Delete logo if exists
        resetBrandingLogo();

        mNewBranding = true;
    }

    /**
     * Returns null only when there is no company name and no logo file. If either exists, a
     * Branding is built. For example, with a logo file but no name, it holds a null company name,
     * the stored theme and time, and the decoded bitmap. BitmapFactory returns null for an
     * undecodable file, leaving the logo null. The result is cached until a writer sets
     * mNewBranding again.
     */
    public Branding getBranding() {

        if (mNewBranding) {

            SharedPreferences prefs = getPrefs();

            String companyName = prefs.getString(PREF_COMPANY_NAME, null);
            boolean isDarkTheme = prefs.getBoolean(PREF_DARK_THEME, false);
            long lastUpdated = prefs.getLong(PREF_LAST_UPDATED, 0);

            File logoFile = getLogoFile();

            if (companyName == null && !logoFile.exists()) {

                // no branding set yet
                mCachedBranding = null;

            } else {

                Branding branding = new Branding();

                branding.setCompanyName(companyName);
                branding.setDarkTheme(isDarkTheme);
                branding.setLastUpdateDate(lastUpdated);

                Bitmap bitmap = logoFile.exists() ? BitmapFactory.decodeFile(logoFile.getAbsolutePath()) : null;

                branding.setLogo(bitmap);

                mCachedBranding = branding;
            }

            mNewBranding = false;
        }

        return mCachedBranding;
    }

    /**
     * Expects a UTF-8 JSON object. The dark flag is true only when the theme equals "Dark"
     * ignoring case, so "dark" gives true and "Light" gives false. The last-update time is set to
     * now. A null parse result leaves the preferences and the cache flag unchanged.
     */
    public void addBrandingText(InputStream inputStream) throws IOException {

        JsonReader reader = null;

        try {

            reader = new JsonReader(new InputStreamReader(inputStream, "UTF-8"));
            // extract branding details from json and save to prefs
            BrandingJSON brandingJSON = JsonUtils.fromJson(reader, BrandingJSON.class);

            if (brandingJSON != null) {

                // re-persist branding
                SharedPreferences.Editor editor = getPrefs().edit();
                editor.putString(PREF_COMPANY_NAME, brandingJSON.getOrganizationName());
                editor.putBoolean(PREF_DARK_THEME, brandingJSON.getTheme().equalsIgnoreCase(THEME_DARK));
                editor.putLong(PREF_LAST_UPDATED, new Date().getTime());
                editor.apply();

                mNewBranding = true;
            }

        } finally {

            IOUtils.closeQuietly(reader);
        }
    }

    /**
     * Copies the stream to a uniquely named cache file, decodes it within the logo_max_width and
     * logo_max_height dimension bounds, and writes it over the logo file as PNG. PNG keeps
     * transparency, and the quality value of 100 has no effect for PNG. Only the last-update time
     * changes in preferences; the company name and theme keep their values.
     */
    public void addBrandingLogo(InputStream inputStream) throws IOException {

        File cacheFile = FileUtils.getTempCacheFile("logo_" + UUID.randomUUID() + ".png");
        FileOutputStream outStream = null;
        FileOutputStream logoOutStream = null;

        try {

            // Write the logo to a cache file
            outStream = new FileOutputStream(cacheFile);
            IOUtils.copy(inputStream, outStream);

            int maxHeight = getContext().getResources().getDimensionPixelSize(R.dimen.logo_max_height);
            int maxWidth = getContext().getResources().getDimensionPixelSize(R.dimen.logo_max_width);
            Bitmap bitmap = ImageUtil.decode(cacheFile.getPath(), maxWidth, maxHeight, false);

            logoOutStream = new FileOutputStream(getLogoFile());

            // compress image retaining transparency
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, logoOutStream);
            // The bitmap is recycled right after compression, so it must not be used afterwards.
            bitmap.recycle();

            // Delete cache file
            cacheFile.delete();

            // re-persist branding
            SharedPreferences.Editor editor = getPrefs().edit();
            editor.putLong(PREF_LAST_UPDATED, new Date().getTime());
            editor.apply();

            mNewBranding = true;

        } finally {

            IOUtils.closeQuietly(outStream);
            IOUtils.closeQuietly(logoOutStream);
        }
    }

    /**
     * Branding keys share the app's default preferences file with other code, so resetBranding
     * removes only its three keys instead of clearing the file.
     */
    private SharedPreferences getPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(getContext());
    }

    // Logo file inside the private branding directory
    private File getLogoFile() {
        // getDir creates the directory when missing, so callers can write the file without
        // checking first.
        File brandingDir = getContext().getDir(BRANDING_DIRECTORY_NAME, Context.MODE_PRIVATE);

        return new File(brandingDir, BRANDING_LOGO_NAME);
    }

    /**
     * Stays true after any reset or add until the next getBranding rebuilds the cache.
     */
    public boolean isNewBranding() {
        return mNewBranding;
    }
}
