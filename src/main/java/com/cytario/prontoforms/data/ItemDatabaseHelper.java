/*
 * Owns the encrypted "AllItems.db" database at version 10 as a single shared instance. It builds
 * one Table object per table and passes the tag tables and the data source link table into the
 * tables that use them. onCreate builds each schema on a fresh database. onUpgrade creates tables
 * that older databases lack, lets each table migrate itself from oldVersion, and removes account
 * keys from the default preferences. Only the tables listed in mTables can be reached through
 * ItemContentProvider; the getters expose the rest to other code.
 */
package com.cytario.prontoforms.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import net.sqlcipher.database.SQLiteDatabase;

public final class ItemDatabaseHelper extends DatabaseHelper {
    public static final String DATABASE_NAME = "AllItems.db";
    public static final int DATABASE_VERSION = 10;

    private static final int VERSION_1 = 1;
    private static final int VERSION_2 = 2;
    protected static final int VERSION_3 = 3;
    static final int VERSION_4 = 4;
    static final int VERSION_5 = 5;
    static final int VERSION_6 = 6;
    static final int VERSION_7 = 7;
    static final int VERSION_8 = 8;
    static final int VERSION_9 = 9;
    static final int VERSION_10 = 10;
    /**
     * Volatile so that the double-checked locking in getInstance never exposes a partly built
     * helper to another thread.
     */
    private static volatile ItemDatabaseHelper instance;

    /**
     * These tag tables must stay above the tables that receive them, because field initializers
     * run top to bottom and a later declaration could not be passed in.
     */
    private final TagsTable mFormTagsTable = new FormTagsTable(this);
    private final TagsTable mSentTagsTable = new SentTagsTable(this);
    private final TagsTable mOutboxTagsTable = new OutboxTagsTable(this);
    private final SentItemTable mSentItemTable = new SentItemTable(this, mSentTagsTable);
    private final FormDataSourceLinkTable mFormDataSourceLinkTable = new FormDataSourceLinkTable(this);
    private final ItemsTable mItemsTable = new ItemsTable(this, mFormTagsTable);
    private final FormsTable mFormsTable = new FormsTable(this, mFormTagsTable, mFormDataSourceLinkTable);
    private final SupportInfoTable mSupportInfoTable = new SupportInfoTable(this);

    private final ConfigurationTable mConfigurationTable = new ConfigurationTable(this);
    private final AccountDetailsTable mAccountDetailsTable = new AccountDetailsTable(this);

    private final DispatchedDRsTable mDispatchedDRsTable = new DispatchedDRsTable(this);
    private final UploadDRsTable mUploadDRsTable = new UploadDRsTable(this, mOutboxTagsTable);
    private final UploadDRAttachmentsTable mUploadDRAttachmentsTable = new UploadDRAttachmentsTable(this);
    /**
     * Only these five tables are searched by ItemContentProvider, in this order. Support info,
     * configuration, account details, attachments, tag and link tables are not reachable by URI.
     */
    private final Table[] mTables = new Table[] {
            mSentItemTable, 
            mItemsTable, 
            mFormsTable, 
            mDispatchedDRsTable, 
            mUploadDRsTable };

    private ItemDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        SentItemTable.create(db);
        mItemsTable.onCreate(db);
        mFormsTable.onCreate(db);
        mSupportInfoTable.onCreate(db);
        mConfigurationTable.onCreate(db);
        mAccountDetailsTable.onCreate(db);
        mDispatchedDRsTable.onCreate(db);
        mUploadDRsTable.onCreate(db);
        mUploadDRAttachmentsTable.onCreate(db);
        mFormTagsTable.onCreate(db);
        mSentTagsTable.onCreate(db);
        mOutboxTagsTable.onCreate(db);
        mFormDataSourceLinkTable.onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The link table does not exist in databases older than version 9, so it is created before
        // the per-table upgrades run.
        if (oldVersion < VERSION_9) {
            this.mFormDataSourceLinkTable.onCreate(db);
        }

    	// Each table receives oldVersion and chooses for itself which migration steps apply.
    	SentItemTable.upgrade(db, oldVersion, newVersion);
    	mItemsTable.onUpgrade(db, oldVersion);
        mFormsTable.onUpgrade(db, oldVersion);
        mAccountDetailsTable.onUpgrade(db, oldVersion);
        mDispatchedDRsTable.onUpgrade(db, oldVersion);
        mUploadDRsTable.onUpgrade(db, oldVersion);
        mUploadDRAttachmentsTable.onUpgrade(db, oldVersion);
        mFormTagsTable.onUpgrade(db, oldVersion);
        mSentTagsTable.onUpgrade(db, oldVersion);
        mOutboxTagsTable.onUpgrade(db, oldVersion);

        // Databases from version 1 kept account details in default SharedPreferences. The table is
        // created, and those keys are removed so the old values are dropped. apply() writes them
        // asynchronously.
        if (oldVersion < VERSION_2) {
            mAccountDetailsTable.onCreate(db);

            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();

            editor.remove("accountteamid");
            editor.remove("accountteamname");
            editor.remove("accounttier");
            editor.remove("accountstate");
            editor.remove("accountemail");
            editor.remove("accountapicalls");
            editor.remove("accountdrs");
            editor.remove("accountteamtimezone");
            editor.remove("accountteamlocale");

            editor.remove("accountuserid");
            editor.remove("accountusername");
            editor.remove("accountuserrole");
            editor.remove("accountuserverified");
            editor.remove("accountuserdrs");
            editor.remove("useremail");
            editor.remove("accountusertimezone");
            editor.remove("accountuserlocale");

            editor.remove("accountuserfirstname");
            editor.remove("accountlastname");
            editor.remove("accountuserdisplayname");

            editor.remove("accountcontactname");
            editor.remove("accountcontactemail");
            editor.remove("accountcontactphone");

            editor.remove("accountlastupdate");

            editor.apply();
        }

        // Tag tables first appeared at version 8. For example, oldVersion 7 creates the link table
        // above and the three tag tables here, after all per-table upgrades have run.
        if (oldVersion < VERSION_8) {
            this.mFormTagsTable.onCreate(db);
            this.mOutboxTagsTable.onCreate(db);
            this.mSentTagsTable.onCreate(db);
        }
    }

    /**
     * Returns the field array itself, so a change by a caller also changes the provider's search.
     */
    public Table[] getAllTables() {
        return mTables;
    }

    public SentItemTable getSentItemTable() {
        return mSentItemTable;
    }

    public ItemsTable getItemsTable() {
        return mItemsTable;
    }

    public FormsTable getFormsTable() {
        return mFormsTable;
    }

    public SupportInfoTable getSupportInfoTable() {
        return mSupportInfoTable;
    }

    public ConfigurationTable getConfigurationTable() {
        return mConfigurationTable;
    }

    public AccountDetailsTable getAccountDetailsTable() {
        return mAccountDetailsTable;
    }

    public DispatchedDRsTable getDispatchedDRsTable() {
        return mDispatchedDRsTable;
    }

    public UploadDRsTable getUploadDRsTable() {
        return mUploadDRsTable;
    }

    public UploadDRAttachmentsTable getUploadDRAttachmentsTable() {
        return mUploadDRAttachmentsTable;
    }

    public TagsTable getFormTagsTable()  { return mFormTagsTable;  }

    public TagsTable getOutboxTagsTable()  { return mOutboxTagsTable;  }

    /**
     * Clears rows from the nine main tables. The three tag tables and the data source link table
     * are not emptied here.
     */
    public void deleteAll() {
        mSentItemTable.deleteAllRows();
        mItemsTable.deleteAllRows();
        mFormsTable.deleteAllRows();
        mSupportInfoTable.deleteAllRows();
        mConfigurationTable.deleteAllRows();
        mAccountDetailsTable.deleteAllRows();
        mDispatchedDRsTable.deleteAllRows();
        mUploadDRsTable.deleteAllRows();
        mUploadDRAttachmentsTable.deleteAllRows();
    }

    /**
     * Keeps only the application context, so the shared helper does not hold a short-lived
     * context. DBUtil.loadDependantLibs runs once, inside the lock, before the first helper is
     * constructed. The context passed in must be non-null when no instance exists yet.
     */
    public static ItemDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (ItemDatabaseHelper.class) {
                if (instance == null) {
                    Context appContext = context.getApplicationContext();

                    DBUtil.loadDependantLibs(appContext);

                    instance = new ItemDatabaseHelper(appContext);
                }
            }
        }

        return instance;
    }
}
