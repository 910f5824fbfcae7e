/*
 * Maps one record of account details (team, user and contact fields plus an update timestamp) onto
 * an encrypted SQLCipher table managed through SingleRecordTable. The schema string is built once
 * from the Columns names, and onUpgrade adds the TEAM_PTT_APPS_JSON column to tables from older
 * schema versions. Writes build a ContentValues keyed by those same names and hand it to
 * insertOrUpdate. Reads take a Cursor the caller has already positioned on the row, and each
 * getter pulls one column through CursorUtils, so one query can serve any number of getters.
 */
package com.cytario.prontoforms.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.cytario.prontoforms.utils.CursorUtils;

import java.util.Date;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Container for account details
 *
 */
public class AccountDetailsTable extends SingleRecordTable {

    /**
     * Public content URI for this table's data, parsed once when the class loads.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.prontoforms.mobileforms.data.item/account_details");


    /**
     * SQL table name, passed to the superclass in the constructor and reused by the upgrade's
     * ALTER statement.
     */
    private static final String NAME = "account_details";

    /**
     * Placeholders are filled strictly by position: the first takes NAME and each later one takes
     * the next Columns entry, so the 26 column arguments must keep the same order as the 26 type
     * fragments. Adding a column means adding a fragment and an argument at the same spot;
     * otherwise names and types shift against each other. USER_VERIFIED is the 15th column and the
     * only BOOLEAN, and LAST_UPDATED is the last one and the only DATETIME.
     */
    private static final String CREATE_TABLE = String.format("CREATE TABLE %s (" +
                    "%s INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "%s TEXT, " +
                    "%s TEXT, " +
                    "%s TEXT, " +
                    "%s TEXT, " +
                    "%s TEXT, " +
                    "%s TEXT, " +
                    "%s TEXT, " +
                    "%s TEXT, " +
                    "%s TEXT, " +
                    "%s TEXT, " +
                    "%s TEXT, " +
                    "%s TEXT, " +
                    "%s TEXT, " +
                    "%s BOOLEAN, " +
                    "%s TEXT, " +
                    "%s TEXT, " +
                    "%s TEXT, " +
                    "%s TEXT, " +
                    "%s TEXT, " +
                    "%s TEXT, " +
                    "%s TEXT, " +
                    "%s TEXT, " +
                    "%s TEXT, " +
                    "%s TEXT, " +
                    "%s DATETIME " +
                    ");",
            NAME,
            Columns._ID,
            Columns.TEAM_ID,
            Columns.TEAM_NAME,
            Columns.TEAM_TIER,
            Columns.TEAM_STATE,
            Columns.TEAM_EMAIL,
            Columns.TEAM_API_CALLS,
            Columns.TEAM_DRS,
            Columns.TEAM_TIME_ZONE,
            Columns.TEAM_LOCALE,
            Columns.TEAM_PTT_APPS_JSON,
            Columns.USER_ID,
            Columns.USERNAME,
            Columns.USER_ROLE,
            Columns.USER_VERIFIED,
            Columns.USER_DRS,
            Columns.USER_EMAIL,
            Columns.USER_TIME_ZONE,
            Columns.USER_LOCALE,
            Columns.USER_FIRST_NAME,
            Columns.USER_LAST_NAME,
            Columns.USER_DISPLAY_NAME,
            Columns.CONTACT_NAME,
            Columns.CONTACT_EMAIL,
            Columns.CONTACT_PHONE,
            Columns.LAST_UPDATED);

    protected AccountDetailsTable(DatabaseHelper dbHelper) {
        super(dbHelper, NAME);
    }

    /**
     * Returns the string formatted at class load, so every call yields the same statement.
     */
    @Override
    protected String getCreateTableSql() {
        return CREATE_TABLE;
    }

    // We only have to handle adding team_ptt_apps_json
    public void onUpgrade(SQLiteDatabase db, int oldVersion) {
        // CREATE_TABLE already includes the column, so only a table at an older schema version
        // needs it added. ALTER TABLE ADD COLUMN leaves it NULL on an existing row, and
        // getTeamPttAppsJson then reads whatever CursorUtils returns for a NULL. Without this
        // step, writes from setAccountDetails would name a column the old table lacks.
        if (oldVersion < ItemDatabaseHelper.VERSION_4) {
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT", NAME, Columns.TEAM_PTT_APPS_JSON));
        }
    }

    /**
     * Like every getter below, this reads from the cursor's current row by column name, so the
     * cursor must come from a query on this table that includes the column and must already be
     * moved onto a row.
     */
    public String getTeamId(Cursor cursor) {
        return CursorUtils.getString(cursor, Columns.TEAM_ID);
    }

    public String getTeamName(Cursor cursor) {
        return CursorUtils.getString(cursor, Columns.TEAM_NAME);
    }

    public String getTeamTier(Cursor cursor) {
        return CursorUtils.getString(cursor, Columns.TEAM_TIER);
    }

    public String getTeamState(Cursor cursor) {
        return CursorUtils.getString(cursor, Columns.TEAM_STATE);
    }

    public String getTeamEmail(Cursor cursor) {
        return CursorUtils.getString(cursor, Columns.TEAM_EMAIL);
    }

    public String getTeamApiCalls(Cursor cursor) {
        return CursorUtils.getString(cursor, Columns.TEAM_API_CALLS);
    }

    public String getTeamDrs(Cursor cursor) {
        return CursorUtils.getString(cursor, Columns.TEAM_DRS);
    }

    public String getTeamTimeZone(Cursor cursor) {
        return CursorUtils.getString(cursor, Columns.TEAM_TIME_ZONE);
    }

    public String getTeamLocale(Cursor cursor) {
        return CursorUtils.getString(cursor, Columns.TEAM_LOCALE);
    }

    public String getTeamPttAppsJson(Cursor cursor) {
        return CursorUtils.getString(cursor, Columns.TEAM_PTT_APPS_JSON);
    }

    public String getUserId(Cursor cursor) {
        return CursorUtils.getString(cursor, Columns.USER_ID);
    }

    public String getUsername(Cursor cursor) {
        return CursorUtils.getString(cursor, Columns.USERNAME);
    }

    public String getUserRole(Cursor cursor) {
        return CursorUtils.getString(cursor, Columns.USER_ROLE);
    }

    /**
     * Stored through ContentValues as a Java boolean in a BOOLEAN column and converted back by
     * CursorUtils.getBoolean.
     */
    public boolean getUserVerified(Cursor cursor) {
        return CursorUtils.getBoolean(cursor, Columns.USER_VERIFIED);
    }

    public String getUserDrs(Cursor cursor) {
        return CursorUtils.getString(cursor, Columns.USER_DRS);
    }

    public String getUserEmail(Cursor cursor) {
        return CursorUtils.getString(cursor, Columns.USER_EMAIL);
    }

    public String getUserTimeZone(Cursor cursor) {
        return CursorUtils.getString(cursor, Columns.USER_TIME_ZONE);
    }

    public String getUserLocale(Cursor cursor) {
        return CursorUtils.getString(cursor, Columns.USER_LOCALE);
    }

    public String getUserFirstName(Cursor cursor) {
        return CursorUtils.getString(cursor, Columns.USER_FIRST_NAME);
    }

    public String getUserLastName(Cursor cursor) {
        return CursorUtils.getString(cursor, Columns.USER_LAST_NAME);
    }

    public String getUserDisplayName(Cursor cursor) {
        return CursorUtils.getString(cursor, Columns.USER_DISPLAY_NAME);
    }

    public String getContactName(Cursor cursor) {
        return CursorUtils.getString(cursor, Columns.CONTACT_NAME);
    }

    public String getContactEmail(Cursor cursor) {
        return CursorUtils.getString(cursor, Columns.CONTACT_EMAIL);
    }

    public String getContactPhone(Cursor cursor) {
        return CursorUtils.getString(cursor, Columns.CONTACT_PHONE);
    }

    /**
     * The column holds epoch milliseconds written by setLastUpdated or setAccountDetails. For
     * example, a stored 0 gives the Date for the epoch start.
     */
    public Date getLastUpdated(Cursor cursor) {
        return new Date(CursorUtils.getLong(cursor, Columns.LAST_UPDATED));
    }

    /**
     * The ContentValues holds only the timestamp column, and insertOrUpdate receives just that
     * value. lastUpdated must be non-null because getTime is called on it.
     */
    public void setLastUpdated(Date lastUpdated) {
        ContentValues values = new ContentValues();
        values.put(Columns.LAST_UPDATED, lastUpdated.getTime());
        insertOrUpdate(values);
    }

    /**
     * Values are keyed by column name, so the parameter order need not match the schema order.
     * userTimeZone comes before userEmail here, but each still lands in its own column. The whole
     * set goes to insertOrUpdate in one call.
     */
    public void setAccountDetails(String teamId, String teamName, String teamTier, String teamState, String teamEmail,
                                  String teamApiCalls, String teamDrs, String teamTimeZone, String teamLocale,
                                  String teamPttAppsJson,
                                  String userId, String username, String userRole, boolean userVerified, String userDrs,
                                  String userTimeZone, String userEmail, String userLocale, String userFirstName, String userLastName,
                                  String userDisplayName, String contactName, String contactEmail, String contactPhone,
                                  Date lastUpdated) {

        ContentValues values = new ContentValues();
        values.put(Columns.TEAM_ID, teamId);
        values.put(Columns.TEAM_NAME, teamName);
        values.put(Columns.TEAM_TIER, teamTier);
        values.put(Columns.TEAM_STATE, teamState);
        values.put(Columns.TEAM_EMAIL, teamEmail);
        values.put(Columns.TEAM_API_CALLS, teamApiCalls);
        values.put(Columns.TEAM_DRS, teamDrs);
        values.put(Columns.TEAM_TIME_ZONE, teamTimeZone);
        values.put(Columns.TEAM_LOCALE, teamLocale);
        values.put(Columns.TEAM_PTT_APPS_JSON, teamPttAppsJson);
        values.put(Columns.USER_ID, userId);
        values.put(Columns.USERNAME, username);
        values.put(Columns.USER_ROLE, userRole);
        values.put(Columns.USER_VERIFIED, userVerified);
        values.put(Columns.USER_DRS, userDrs);
        values.put(Columns.USER_EMAIL, userEmail);
        values.put(Columns.USER_TIME_ZONE, userTimeZone);
        values.put(Columns.USER_LOCALE, userLocale);
        values.put(Columns.USER_FIRST_NAME, userFirstName);
        values.put(Columns.USER_LAST_NAME, userLastName);
        values.put(Columns.USER_DISPLAY_NAME, userDisplayName);
        values.put(Columns.CONTACT_NAME, contactName);
        values.put(Columns.CONTACT_EMAIL, contactEmail);
        values.put(Columns.CONTACT_PHONE, contactPhone);
        // Converted to epoch milliseconds so getLastUpdated can rebuild it with getLong. A null
        // lastUpdated throws here, before insertOrUpdate runs.
        values.put(Columns.LAST_UPDATED, lastUpdated.getTime());
        insertOrUpdate(values);
    }

    /**
     * Extending BaseColumns supplies _ID, which the schema uses as the autoincrement primary key.
     * The strings are the literal SQL column names that the schema, the getters and the
     * ContentValues all share.
     */
    private interface Columns extends BaseColumns {
        public static final String TEAM_ID = "team_id";
        public static final String TEAM_NAME = "team_name";
        public static final String TEAM_TIER = "team_tier";
        public static final String TEAM_STATE = "team_state";
        public static final String TEAM_EMAIL = "team_email";
        public static final String TEAM_API_CALLS = "team_api_calls";
        public static final String TEAM_DRS = "team_drs";
        public static final String TEAM_TIME_ZONE = "team_time_zone";
        public static final String TEAM_LOCALE = "team_locale";
        public static final String TEAM_PTT_APPS_JSON = "team_ptt_apps_json";
        public static final String USER_ID = "user_id";
        public static final String USERNAME = "username";
        public static final String USER_ROLE = "user_role";
        public static final String USER_VERIFIED = "user_verified";
        public static final String USER_DRS = "user_drs";
        public static final String USER_EMAIL = "user_email";
        public static final String USER_TIME_ZONE = "user_time_zone";
        public static final String USER_LOCALE = "user_locale";
        public static final String USER_FIRST_NAME = "user_first_name";
        public static final String USER_LAST_NAME = "user_last_name";
        public static final String USER_DISPLAY_NAME = "user_display_name";
        public static final String CONTACT_NAME = "contact_name";
        public static final String CONTACT_EMAIL = "contact_email";
        public static final String CONTACT_PHONE = "contact_phone";
        /**
         * The SQL name is last_update, not last_updated, so raw SQL against this table must use
         * that string.
         */
        public static final String LAST_UPDATED = "last_update";
    }
}
