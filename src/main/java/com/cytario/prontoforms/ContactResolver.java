/*
 * Resolves one contact from a lookup URI and reads its display name, phone numbers and email
 * addresses through the given ContentResolver. The constructor queries the contact row once and
 * caches its ID, name and has-phone flag. getPhoneNumbers and getEmails then each run a separate
 * data-table query filtered by that cached ID. Both hand their cursor to getValues, which closes
 * it.
 */
package com.cytario.prontoforms;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.cytario.prontoforms.data.DBUtil;
import com.cytario.prontoforms.utils.CursorUtils;
import com.cytario.prontoforms.utils.IOUtils;

import java.util.ArrayList;
import java.util.List;

public class ContactResolver {

    private final ContentResolver resolver;
    private String contactId;
    private String contactName;
    private boolean hasPhoneNumbers;

    public ContactResolver(ContentResolver resolver, Uri lookupUri) {
        this.resolver = resolver;
        Cursor cursor = null;
        try {
            Uri contactUri = ContactsContract.Contacts.lookupContact(resolver, lookupUri);
            cursor = resolver.query(contactUri, null, null, null, null);
            // Only the first row is read; the reads below expect the lookup URI to name an
            // existing contact.
            cursor.moveToFirst();

            contactId = CursorUtils.getString(cursor, ContactsContract.Contacts._ID);

            int nameIndex = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
            contactName = nameIndex >= 0 ? cursor.getString(nameIndex) : null;

            int hasPhoneNumbersIndex = cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER);
            // If the HAS_PHONE_NUMBER column is missing, the flag stays false, so getPhoneNumbers
            // returns an empty array without running a query.
            hasPhoneNumbers = hasPhoneNumbersIndex >= 0 && DBUtil.toBoolean(cursor.getInt(hasPhoneNumbersIndex));

        } finally {
            IOUtils.closeQuietly(cursor);
        }
    }

    public String getName() {
        return contactName;
    }

    public String[] getPhoneNumbers()  {
        if (hasPhoneNumbers) {
            Cursor cursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                    new String[] { String.valueOf(contactId) }, null);
            return getValues(cursor, ContactsContract.CommonDataKinds.Phone.NUMBER);
        }
        return new String[0];
    }

    public String[] getEmails() {
        Cursor cursor = resolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
                new String[] { String.valueOf(contactId) }, null);
        return getValues(cursor, ContactsContract.CommonDataKinds.Email.DATA);
    }

    /**
     * Walks every remaining row and skips empty strings and values already collected. For example,
     * rows "555", "", "555", "777" give ["555", "777"] in cursor order. The cursor is closed even
     * if a read throws.
     */
    private String[] getValues(Cursor cursor, String column) {
        List<String> values = new ArrayList<String>();
        try  {
            int index = cursor.getColumnIndex(column);
            while (cursor.moveToNext()) {
                String value = cursor.getString(index);
                if (!TextUtils.isEmpty(value) && !values.contains(value)) {
                    values.add(value);
                }
            }
        } finally {
            IOUtils.closeQuietly(cursor);
        }

        return values.toArray(new String[values.size()]);
    }

}
