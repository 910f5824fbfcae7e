// Stand-in for net.sqlcipher.Cursor (SQLCipher for Android): the cursor type its database returns.
// Here it is just android.database.Cursor under the SQLCipher name.
package net.sqlcipher;

public interface Cursor extends android.database.Cursor {
}
