/*
 * Serves files through a FileProvider but hands callers a decrypted copy instead of the stored
 * bytes. openFile has the superclass open the stored file, runs it through EncryptionManager into
 * a uniquely named file in the attachment store's temp directory, and returns a read-only
 * descriptor on that copy that deletes the copy once written to a parcel. Any IOException along
 * the way removes the partial copy and reaches the caller as FileNotFoundException.
 */
package com.cytario.prontoforms.data;

import android.net.Uri;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.support.v4.content.FileProvider;

import com.cytario.forms.manage.AttachmentStore;
import com.cytario.forms.manage.EncryptionManager;
import com.cytario.prontoforms.utils.IOUtils;
import com.cytario.prontoforms.utils.LogUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import org.slf4j.event.Level;

/**
 * Content provider which decrypts files using EncryptionManager.
 * @see com.cytario.forms.manage.EncryptionManager
 */
public class EncryptedFileProvider extends FileProvider {
    public static final String AUTHORITY = "com.prontoforms.mobileforms.data.encrypted_fileprovider";

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, final String mode) throws FileNotFoundException {
        // The superclass resolves the URI to the stored file, and that descriptor is the encrypted
        // source read below; a missing file throws FileNotFoundException here, before any temp
        // file exists.
        ParcelFileDescriptor fd = super.openFile(uri, mode);

        // Decrypt into a temporary file and hand out a descriptor to that copy.
        final String fileName = uri.getLastPathSegment();
        // The random UUID prefix keeps two concurrent opens of the same file from writing to the
        // same temp copy, while the last path segment keeps the original file name visible.
        final File file = new File(AttachmentStore.getInstance().getTempFilesDir(), UUID.randomUUID() + "-" + fileName);
        InputStream in = null;
        InputStream raw = null;

        try {
            // AutoCloseInputStream closes the superclass descriptor when raw is closed in the
            // finally block.
            raw = new ParcelFileDescriptor.AutoCloseInputStream(fd);
            in = EncryptionManager.getInstance().createInputStream(raw);
            EncryptionManager.getInstance().decryptAndCopy(in, file.getPath());

            return new ParcelFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)) {
            // The temp file is deleted once the descriptor has been written to the parcel.
                @Override
                public void writeToParcel(Parcel out, int flags) {
                    try {
                        super.writeToParcel(out, flags);
                    } finally {
                        file.delete();
                    }
                }
            };
        } catch (IOException ex) {
            // Removes whatever partial plaintext was written before the failure.
            file.delete();

            Level level = Level.ERROR;
            String message = "Could not open file: " + uri.toString();
            LogUtils.log(EncryptedFileProvider.class, level, message, ex);

            throw new FileNotFoundException(message);
        } finally {
            // Both streams are closed on success and failure; the returned descriptor reads the
            // temp file, not these streams.
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(raw);
        }
    }
}
