/*
 * Keeps per-type item counts (draft, inbox, outbox) in one private SharedPreferences file and
 * forwards changes to a single listener. Registering a listener attaches a preference callback and
 * at once pushes the current count of every type, so the listener starts from a full snapshot.
 * Later writes through setCount reach it through that callback. Unregistering takes effect only
 * for the listener currently held.
 */
package com.cytario.forms.manage;

import android.content.Context;
import android.content.SharedPreferences;

public class ItemsCountStore {

    private ItemCountChangeListener mListener;
    private SharedPreferences mPreferences;
    /**
     * Kept in a field so the callback stays reachable while registered, since SharedPreferences
     * does not hold a strong reference to it. Any changed key in the file is mapped back to an
     * ItemType, and a key that matches no type makes fromPreferenceKey throw.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener mPreferenceChangeListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (mListener != null) {
                mListener.onItemCountChanged(ItemType.fromPreferenceKey(key),
                        sharedPreferences.getInt(key, 0));
            }
        }
    };

    public ItemsCountStore(Context context) {
        // Every instance opens the same named file, so all stores share the same counts.
        mPreferences = context.getApplicationContext().getSharedPreferences(
                "items_count_preferences", Context.MODE_PRIVATE);
    }

    public synchronized void setCount(ItemType itemType, int count) {
        // apply() updates memory at once and writes to disk in the background. The change callback
        // then delivers the new value.
        mPreferences.edit().putInt(itemType.mPreferenceKey, count).apply();
    }

    /**
     * Replaces any earlier listener, because only one is held.
     */
    public void registerItemCountChangeListener(ItemCountChangeListener listener) {
        mListener = listener;
        mPreferences.registerOnSharedPreferenceChangeListener(mPreferenceChangeListener);
        for (ItemType itemType : ItemType.values()) {
            // A type that was never stored is reported as 0.
            mListener.onItemCountChanged(itemType, mPreferences.getInt(itemType.mPreferenceKey, 0));
        }
    }

    public void unregisterItemCountChangeListener(ItemCountChangeListener listener) {
        // Compared by reference, so passing a different listener instance does nothing.
        if (listener == mListener) {
            mPreferences.unregisterOnSharedPreferenceChangeListener(mPreferenceChangeListener);
            mListener = null;
        }
    }
    /**
     * Tells a stored 0 apart from a count that was never written.
     */
    public boolean countExists(ItemType itemType) {
        return mPreferences.contains(itemType.mPreferenceKey);
    }

    public int getCount(ItemType itemType) {
        return mPreferences.getInt(itemType.mPreferenceKey, 0);
    }

    public interface ItemCountChangeListener {
        void onItemCountChanged(ItemType itemType, int count);
    }
    public enum ItemType {
        DRAFT("key_item_draft_count"),
        INBOX("key_item_inbox_count"),
        OUTBOX("key_item_outbox_count");

        private ItemType(String preferenceKey) {
            this.mPreferenceKey = preferenceKey;
        }

        private String mPreferenceKey;

        private static ItemType fromPreferenceKey(String key) {
            for (ItemType item : ItemType.values()) {
                if (item.mPreferenceKey.equals(key)) {
                    return item;
                }
            }
            throw new IllegalArgumentException("Wrong preference key: " + key);
        }
    }
}
