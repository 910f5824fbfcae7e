/*
 * Keeps one AES key in a keystore file in app-private storage and one 16-byte IV in a separate
 * file. It uses them to build AES/CBC ciphers that wrap streams for encrypting and decrypting
 * files and bitmaps. It also supplies the database password: the contents of a legacy key file
 * while that file exists, otherwise the Base64 text of the secret key. updateLegacyDbPasswords
 * moves every known database from the first password to the second. initialize must run before
 * getInstance returns anything but null, and every stream gets a fresh cipher built from the same
 * key and IV.
 */
package com.cytario.forms.manage;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;

import com.cytario.prontoforms.data.BrandingOpenHelper;
import com.cytario.prontoforms.data.DataSourceOpenHelper;
import com.cytario.prontoforms.data.DatabaseHelper;
import com.cytario.prontoforms.data.ItemDatabaseHelper;
import com.cytario.prontoforms.data.KeyValueOpenHelper;
import com.cytario.prontoforms.data.v4_0.DataRecordOpenHelper;
import com.cytario.prontoforms.utils.FileUtils;
import com.cytario.prontoforms.utils.IOUtils;
import com.cytario.prontoforms.utils.ImageUtil;
import com.cytario.prontoforms.utils.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.event.Level;

public class EncryptionManager {

    private static final String KEY_ALGORITHM = "AES";
    private static final String CIPHER_ALGORITHM = "AES/CBC/PKCS5Padding";
    private static final String KEYSTORE_FILENAME = "pronto.key";
    private static final String LEGACY_KEY_FILE = "pronto";
    private static final String IV_SPEC_FILENAME = "ivspec";
    private static final String DEFAULT_ALIAS = "default";

    /**
     * Key size in bits passed to the AES key generator.
     */
    private static final int KEY_LENGTH = 256;

    private static EncryptionManager instance;

    /**
     * Each call replaces the previous instance; getInstance returns null until this has run once.
     */
    public static void initialize(Context context) {
        instance = new EncryptionManager(context);
    }

    public static EncryptionManager getInstance() {
        return instance;
    }

    private Context mContext;
    /**
     * Set only at the end of a successful constructor, and true only when a secret key was
     * obtained. Stream methods built without a key fail inside createCipher.
     */
    private boolean mInitialized;
    private SecretKey mSecretKey;
    private String mSecretKeyString;
    /**
     * Text of the legacy key file, or null when that file is absent; while non-null it takes
     * precedence as the database password.
     */
    private String mDbLegacyKey;
    private String mDbPassword;
    private IvParameterSpec mIvSpec;

    /**
     * Steps run in order: legacy key, keystore, IV, then a test cipher. A failure at any step is
     * caught and logged, leaving the later fields unset and isInitialized false. This includes the
     * IllegalStateException from an unreadable legacy file.
     */
    private EncryptionManager(Context context) {
        try {
            mContext = context;
            mDbLegacyKey = loadDbLegacyKey();
            initKeyStore();
            mIvSpec = loadIvParameterSpec();
            // The returned cipher is discarded. The call only proves that the key and IV can
            // initialize a cipher, and throws into the catch otherwise.
            createCipher(Cipher.ENCRYPT_MODE);

            // For example, with the legacy file present the password is that file's text; without
            // it, the password is the Base64 key string set by initKeyStore.
            mDbPassword = mDbLegacyKey != null ? mDbLegacyKey : mSecretKeyString;
            mInitialized = mSecretKey != null;
        } catch (Exception e) {
            LogUtils.log(EncryptionManager.class, Level.INFO, "Failed to initialize encryption manager", e);
        }
    }

    private static SecretKey generateSecretKey() throws NoSuchAlgorithmException {
        SecureRandom secureRandom = new SecureRandom();
        KeyGenerator keyGen = KeyGenerator.getInstance(KEY_ALGORITHM);
        keyGen.init(KEY_LENGTH, secureRandom);

        return keyGen.generateKey();
    }

    /**
     * Loads the keystore from its file, or starts an empty one and creates the file. If no entry
     * exists under the default alias, it generates a key and writes the whole store back to the
     * file. Both branches end with mSecretKey and its Base64 string set.
     */
    private void initKeyStore() throws Exception {
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        File keyStoreFile = mContext.getFileStreamPath(KEYSTORE_FILENAME);

        KeyStore.SecretKeyEntry keyStoryEntry;

        if (keyStoreFile.exists()) {
            FileInputStream inputStream = null;

            try {
                inputStream = mContext.openFileInput(KEYSTORE_FILENAME);
                keyStore.load(inputStream, null);
            } finally {
                IOUtils.closeQuietly(inputStream);
            }
        } else {
            keyStoreFile.createNewFile();
            // Loading from a null stream initializes an empty in-memory store; the new empty file
            // gets content only when a key is stored below.
            keyStore.load(null, null);
        }

        keyStoryEntry = (KeyStore.SecretKeyEntry) keyStore.getEntry(DEFAULT_ALIAS, null);

        if (keyStoryEntry == null) {
            SecretKey secretKey = generateSecretKey();

            keyStoryEntry = new KeyStore.SecretKeyEntry(secretKey);
            keyStore.setEntry(DEFAULT_ALIAS, keyStoryEntry, new KeyStore.PasswordProtection(null));

            FileOutputStream outputStream = null;

            try {
                // Mode 0 is Context.MODE_PRIVATE, which overwrites the file with the updated
                // store.
                outputStream = mContext.openFileOutput(KEYSTORE_FILENAME, 0);
                keyStore.store(outputStream, null);
            } finally {
                IOUtils.closeQuietly(outputStream);
            }
            mSecretKey = keyStoryEntry.getSecretKey();
            // Base64.DEFAULT wraps lines and appends a trailing newline, so the derived database
            // password ends with one. Changing the flags would yield a different password for
            // databases already keyed with this one.
            mSecretKeyString = Base64.encodeToString(mSecretKey.getEncoded(), Base64.DEFAULT);
        } else {
            mSecretKey = keyStoryEntry.getSecretKey();
            mSecretKeyString = Base64.encodeToString(mSecretKey.getEncoded(), Base64.DEFAULT);
        }
    }

    /**
     * The IV is generated once, with 16 bytes matching the AES block size. It is written to its
     * own file and read back unchanged on every later start. A file that exists but cannot be read
     * aborts initialization.
     */
    private IvParameterSpec loadIvParameterSpec() throws Exception {
        File ivSpecFile = mContext.getFileStreamPath(IV_SPEC_FILENAME);
        byte[] ivSpec;
        if (!ivSpecFile.exists()) {
            ivSpec = new byte[16];
            new SecureRandom().nextBytes(ivSpec);

            FileOutputStream outputStream = null;

            try {
                outputStream = new FileOutputStream(ivSpecFile);
                outputStream.write(ivSpec);
            } finally {
                IOUtils.closeQuietly(outputStream);
            }
        } else {
            ivSpec = FileUtils.readBytes(ivSpecFile, false);
            if (ivSpec == null) {
                throw new Exception("Iv spec couldn't be read.");
            }
        }

        return new IvParameterSpec(ivSpec);
    }

    public boolean isInitialized() {
        return mInitialized;
    }

    public String getDbPassword() {
        return mDbPassword;
    }

    /**
     * Switches the databases from the legacy key to the current secret key,
     * then deletes the legacy key file.
     */
    public void updateLegacyDbPasswords() {
        // Runs only when both a legacy key and a current key string exist. After it completes,
        // getDbPassword returns the key string even if deleting the legacy file fails.
        if (mDbLegacyKey != null && mSecretKeyString != null) {
            updateDbPasswords(mDbLegacyKey, mSecretKeyString);
            mDbPassword = mSecretKeyString;

            if (!deleteDbLegacyKey()) {
                LogUtils.log(EncryptionManager.class, Level.ERROR, "Could not delete legacy key file");
            }
        }
    }

    private String loadDbLegacyKey() {
        File legacyKey = new File(mContext.getFilesDir(), LEGACY_KEY_FILE);
        if (legacyKey.exists()) {
            try {
                return FileUtils.read(legacyKey);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        return null;
    }

    private boolean deleteDbLegacyKey() {
        return new File(mContext.getFilesDir(), LEGACY_KEY_FILE).delete();
    }

    /**
     * Collects four fixed helpers plus one DataSource helper per database whose name starts with
     * "DataSource". The rest of that name becomes the suffix: "DataSourceAbc" gives "Abc", and a
     * database named exactly "DataSource" gives an empty suffix.
     */
    private void updateDbPasswords(String oldPassword, String newPassword) {
        List<DatabaseHelper> dbHelpers = new ArrayList<>();
        dbHelpers.add(DataRecordOpenHelper.getInstance(mContext));
        dbHelpers.add(BrandingOpenHelper.getInstance(mContext));
        dbHelpers.add(ItemDatabaseHelper.getInstance(mContext));
        dbHelpers.add(KeyValueOpenHelper.getInstance(mContext));

        String[] databases = mContext.databaseList();

        for (String database : databases) {
            if (database.startsWith("DataSource")) {
                String suffix = database.substring("DataSource".length());
                dbHelpers.add(DataSourceOpenHelper.getInstance(mContext, suffix));
            }
        }

        for (DatabaseHelper dbHelper : dbHelpers) {
            dbHelper.updateDbPassword(oldPassword, newPassword);
        }
    }

    /**
     * Returns the plaintext length, found by decrypting the whole file and counting the bytes, so
     * the cost grows with the file size.
     */
    public long getOriginalFileSize(File file) throws IOException {
        InputStream inputStream = null;
        try {
            inputStream = createInputStream(file);
            return IOUtils.getBytesCount(inputStream);
        } finally {
            IOUtils.closeQuietly(inputStream);
        }
    }

    /**
     * Creates an output stream that will encrypt provided stream.
     * Returned stream closes also provided one.
     *
     * @return output stream to encrypt contents written there
     */
    public OutputStream createOutputStream(OutputStream output) {
        // If the cipher cannot be built, the given stream is closed before the
        // IllegalStateException is thrown, so callers own it only on success.
        try {
            Cipher encryptionCipher = createCipher(Cipher.ENCRYPT_MODE);
            return new EncryptedOutputStream(output, encryptionCipher);
        } catch (Exception e) {
            LogUtils.log(EncryptionManager.class, Level.ERROR, "Failed to create output stream.", e);
            IOUtils.closeQuietly(output);
            throw new IllegalStateException("Failed to create output stream.", e);
        }
    }

    /**
     * Creates an output stream that will encrypt provided file.
     * <p/>
     *
     * @return output stream to encrypt contents written there
     */
    public OutputStream createOutputStream(File file) throws FileNotFoundException {
        // Opening a FileOutputStream truncates any existing file, so the encrypted content
        // replaces the old contents.
        return createOutputStream(new FileOutputStream(file));
    }

    /**
     * Creates an output stream that will encrypt provided file.
     * <p/>
     *
     * @return output stream to encrypt contents written there
     */
    public OutputStream createOutputStream(String filePath) throws FileNotFoundException {
        return createOutputStream(new File(filePath));
    }

    /**
     * Creates an input stream that will decrypt provided stream.
     * Returned stream closes also provided one.
     *
     * @return input stream to read decrypted contents
     */
    public InputStream createInputStream(InputStream input) {
        try {
            Cipher decryptionCipher = createCipher(Cipher.DECRYPT_MODE);
            // Closing the returned CipherInputStream also closes the wrapped input stream.
            return new CipherInputStream(input, decryptionCipher);
        } catch (Exception e) {
            LogUtils.log(EncryptionManager.class, Level.ERROR, "Failed to create input stream.", e);
            IOUtils.closeQuietly(input);
            throw new IllegalStateException("Failed to create input stream.", e);
        }
    }

    /**
     * Creates an input stream that will decrypt provided file.
     * <p/>
     *
     * @return input stream to read decrypted contents
     */
    public InputStream createInputStream(File file) throws FileNotFoundException {
        return createInputStream(new FileInputStream(file));
    }

    /**
     * Creates an input stream that will decrypt provided file.
     * <p/>
     *
     * @return input stream to read decrypted contents
     */
    public InputStream createInputStream(String filePath) throws FileNotFoundException {
        return createInputStream(new File(filePath));
    }

    /**
     * Compresses provided bitmap into an encrypted file, using the format guessed from the file path.
     *
     * @return true if saving has succeeded, false otherwise.
     */
    public boolean compressBitmap(Bitmap bitmap, String filePath, int quality) {
        OutputStream output = null;

        try {
            output = createOutputStream(filePath);
            // The format is guessed from the path and the result of compress is returned. The
            // finally close writes the final padded cipher block. A missing path yields false, but
            // an IllegalStateException from a cipher failure propagates.
            return bitmap.compress(ImageUtil.guessFormat(filePath), quality, output);
        } catch (IOException e) {
            LogUtils.log(EncryptionManager.class, Level.ERROR, "Failed to compress encrypted bitmap.", e);
        } finally {
            IOUtils.closeQuietly(output);
        }

        return false;
    }

    /**
     * Decodes an encrypted bitmap file.
     */
    public Bitmap decodeBitmap(String filePath, BitmapFactory.Options options) {
        FileInputStream inputStream = null;

        try {
            // Only the raw file stream is closed in finally; the decrypting wrapper around it is
            // left open after decoding.
            inputStream = new FileInputStream(new File(filePath));
            InputStream input = createInputStream(inputStream);

            return BitmapFactory.decodeStream(input, null, options);
        } catch (IOException e) {
            LogUtils.log(EncryptionManager.class, Level.ERROR, "Failed to decode encrypted bitmap.", e);
        } finally {
            IOUtils.closeQuietly(inputStream);
        }

        return null;
    }

    public void encryptAndCopyFile(String source, String destination) throws IOException {
        FileInputStream inputStream = null;
        OutputStream outputStream = null;

        try {
            inputStream = new FileInputStream(source);
            outputStream = createOutputStream(destination);

            // The output is closed in finally, which flushes the last padded block; without that
            // close, the destination would lack its final bytes.
            IOUtils.copy(inputStream, outputStream);
        } finally {
            IOUtils.closeQuietly(inputStream);
            IOUtils.closeQuietly(outputStream);
        }
    }

    /**
     * Same as the path-based overload, except the plaintext comes from a content URI opened
     * through the resolver.
     */
    public void encryptAndCopyFile(ContentResolver contentResolver, Uri source, String destination) throws IOException {
        InputStream inputStream = null;
        OutputStream outputStream = null;

        try {
            inputStream = contentResolver.openInputStream(source);
            outputStream = createOutputStream(destination);

            IOUtils.copy(inputStream, outputStream);
        } finally {
            IOUtils.closeQuietly(inputStream);
            IOUtils.closeQuietly(outputStream);
        }
    }

    public void decryptAndCopyFile(String source, String destination) throws IOException {
        InputStream inputStream = null;

        try {
            inputStream = createInputStream(source);
            decryptAndCopy(inputStream, destination);
        } finally {
            IOUtils.closeQuietly(inputStream);
        }
    }

    /**
     * Copies whatever the input yields into the destination file. It does not close the input,
     * which stays with the caller, as in decryptAndCopyFile, which passes an already-decrypting
     * stream.
     */
    public void decryptAndCopy(InputStream input, String pathDest) throws IOException {
        FileOutputStream destination = null;

        try {
            destination = new FileOutputStream(pathDest);
            IOUtils.copy(input, destination);
        } finally {
            IOUtils.closeQuietly(destination);
        }
    }

    /**
     * Builds a new cipher on every call because a Cipher carries per-stream state. Each one uses
     * the same stored key bytes and the same IV.
     */
    private Cipher createCipher(int mode) throws NoSuchPaddingException,
            NoSuchAlgorithmException,
            InvalidAlgorithmParameterException,
            InvalidKeyException {
        SecretKeySpec keySpec = new SecretKeySpec(mSecretKey.getEncoded(), KEY_ALGORITHM);
        Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
        cipher.init(mode, keySpec, mIvSpec);

        return cipher;
    }

    /**
     * On close, the cipher stream's own close writes the final block. The wrapped stream is then
     * closed again quietly, so any error from that second close is absorbed.
     */
    private static class EncryptedOutputStream extends CipherOutputStream {
        public EncryptedOutputStream(OutputStream output, Cipher cipher) {
            super(output, cipher);
        }

        @Override
        public void close() throws IOException {
            super.close();
            IOUtils.closeQuietly(this.out);
        }
    }
}
