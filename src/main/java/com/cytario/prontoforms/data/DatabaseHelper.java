package com.cytario.prontoforms.data;

import android.content.Context;

import com.cytario.forms.manage.EncryptionManager;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public abstract class DatabaseHelper extends SQLiteOpenHelper {

    private final Context mContext;

    protected DatabaseHelper(Context context, String name, int version) {

        super(context, name, null, version);
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public SQLiteDatabase openReadable() {

        EncryptionManager manager = EncryptionManager.getInstance();

        return getReadableDatabase(manager.getDbPassword());
    }

    public SQLiteDatabase openWritable() {

        EncryptionManager manager = EncryptionManager.getInstance();

        return getWritableDatabase(manager.getDbPassword());
    }

    /**
     * Opens with currentPassword instead of the EncryptionManager value, so it works even when the
     * two differ. Quotes in the new password are doubled to keep it inside the literal. The
     * database is closed afterwards, so the next openReadable or openWritable reopens it with the
     * password EncryptionManager supplies.
     */
    public void updateDbPassword(String currentPassword, String newPassword) {

        SQLiteDatabase database = getWritableDatabase(currentPassword);

        // escape quotes, PRAGMA values cannot be bound as parameters
        database.rawExecSQL("PRAGMA rekey = '" + String.valueOf(newPassword).replace("'", "''") + "'");
        database.close();
    }
}
