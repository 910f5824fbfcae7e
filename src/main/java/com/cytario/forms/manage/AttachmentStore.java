/*
 * Keeps attachment files in the app's private storage, one folder per data record and one
 * subfolder per question, under an Attachments directory. A single instance, built by initialize,
 * creates the attachment file first and then fills it: plain files go through EncryptionManager,
 * images through ImageUtil, and blank placeholders through an encrypting output stream. A record's
 * folder can be copied to numbered backup folders and later restored by renaming the backup into
 * place. It also migrates older data, re-encrypting a legacy attachments folder and renaming
 * unnumbered backups, and it exposes a folder on external storage and a temp folder.
 */
package com.cytario.forms.manage;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.prontoforms.mobileforms.R;
import com.cytario.forms.Attachment;
import com.cytario.forms.DataRecordMetadata;
import com.cytario.forms.ImageEffect;
import com.cytario.forms.QuestionWrapper;
import com.cytario.forms.manage.models.formdefinitions.Question;
import com.cytario.prontoforms.UserSettings;
import com.cytario.prontoforms.form.AttachmentAnswerProvider;
import com.cytario.prontoforms.utils.FileUtils;
import com.cytario.prontoforms.utils.IOUtils;
import com.cytario.prontoforms.utils.ImageUtil;
import com.cytario.prontoforms.utils.LogUtils;
import com.cytario.prontoforms.utils.QuestionUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.slf4j.event.Level;

public final class AttachmentStore {

    /**
     * Used as a staging name by encryptLegacyAttachments, which moves the current folder here
     * before re-encrypting its contents back.
     */
    private static final String LEGACY_ATTACHMENTS_FOLDER = "Attachments-Not-Encrypted";
    private static final String ATTACHMENTS_FOLDER = "Attachments";
    private static final String TEMP_FILES_FOLDER = "temp";

    /**
     * Timestamp pattern for generateFilename, going from year down to milliseconds with hyphens
     * and one underscore, so generated names sort by time.
     */
    public static final String DISPLAY_FORMAT = "yyyy-MM-dd_HH-mm-ss-SSS";

    /**
     * Resolved once, when the class loads, against the external storage root.
     */
    private static final File PRONTOFORMS_SD_DIR = new File(Environment.getExternalStorageDirectory(), "ProntoForms");

    /**
     * Backup folders are named id + this suffix + "-" + count; for example, record "abc" with
     * count 2 uses "abc-backup-2".
     */
    public static final String BACKUP_FOLDER_SUFFIX = "-backup";

    private static AttachmentStore instance;

    private final Context context;

    private final File mLegacyAttachmentsDirectory;
    private final File attachmentsDirectory;
    private final File mTempFilesDir;

    public static void initialize(Context context) {
        instance = new AttachmentStore(context);
    }

    public static AttachmentStore getInstance() {
        return instance;
    }

    /**
     * The attachments and temp folders are created up front; the legacy folder is only referenced
     * here and is not created.
     */
    private AttachmentStore(Context context) {
        this.context = context;

        attachmentsDirectory = new File(this.context.getFilesDir(), ATTACHMENTS_FOLDER);
        attachmentsDirectory.mkdirs();

        mLegacyAttachmentsDirectory = new File(this.context.getFilesDir(), LEGACY_ATTACHMENTS_FOLDER);

        mTempFilesDir = new File(context.getFilesDir(), TEMP_FILES_FOLDER);
        mTempFilesDir.mkdirs();
    }

    /**
     * Returns an empty list when the question's answer provider is not an
     * AttachmentAnswerProvider.
     */
    public List<String> getPaths(QuestionWrapper questionWrapper) {
        List<String> result = new ArrayList<>();
        if (questionWrapper.getAnswerProvider() instanceof AttachmentAnswerProvider) {
            for (Attachment attachment : ((AttachmentAnswerProvider) questionWrapper.getAnswerProvider()).getAttachments()) {
                result.add(attachment.getPath());
            }
        }
        return result;
    }

    /**
     * Tries to create the folder on every call; when it is not writable a toast is shown and false
     * is returned.
     */
    public boolean canWriteSDFile() {
        PRONTOFORMS_SD_DIR.mkdir();

        boolean result = PRONTOFORMS_SD_DIR.exists() && PRONTOFORMS_SD_DIR.canWrite();

        if (!result) {
            Toast.makeText(context, context.getString(R.string.SDCardReadFailure), Toast.LENGTH_SHORT).show();
        }
        return result;
    }

    /**
     * Only builds the File object; it neither creates nor checks the file.
     */
    public File createNewSDFile(String filename) {
        return new File(PRONTOFORMS_SD_DIR, filename);
    }

    @SuppressWarnings("ResultOfMethodCallIgnored")
    public void encryptLegacyAttachments() {
        // Renaming moves the whole current folder aside and mkdirs recreates an empty target.
        // moveEncrypted then writes each file back encrypted. If the legacy folder exists, whether
        // from this rename or an earlier run, its contents are migrated.
        attachmentsDirectory.renameTo(mLegacyAttachmentsDirectory);
        attachmentsDirectory.mkdirs();

        if (mLegacyAttachmentsDirectory.exists()) {
            moveEncrypted(mLegacyAttachmentsDirectory, attachmentsDirectory);
        }
    }

    /**
     * Works recursively. For a directory, it mirrors it at the target, moves each child, and
     * deletes the old directory only if every child succeeded; the result is the AND of the
     * children's results. For a file, it encrypts a copy and then returns whether the original was
     * deleted. For example, a folder with two files where one copy throws returns false, and the
     * folder is kept with that file inside.
     */
    public static boolean moveEncrypted(File oldFile, File newFile) {
        if (oldFile.isDirectory()) {
            newFile.mkdirs();

            boolean filesMoved = true;

            File[] children = oldFile.listFiles();
            for (File child : children) {
                filesMoved &= moveEncrypted(child, new File(newFile, child.getName()));
            }

            if (filesMoved) {
                if (!oldFile.delete()) {
                    LogUtils.log(AttachmentStore.class, Level.WARN, "Failed to delete legacy attachment directory: " + oldFile.getPath());
                }
            }

            return filesMoved;
        } else {
            try {
                EncryptionManager.getInstance().encryptAndCopyFile(oldFile.getPath(), newFile.getPath());

                return oldFile.delete();
            } catch (IOException e) {
                LogUtils.log(AttachmentStore.class, Level.ERROR, "Failed to encrypt legacy attachment.", e);
                return false;
            }
        }
    }

    /**
     * The empty attachment file is created first, then the encrypted copy of the source is written
     * to its path. On IOException the error is logged and the attachment is still returned.
     */
    public Attachment createFileAttachment(DataRecordMetadata dataRecordMetadata, QuestionWrapper questionWrapper, String path, String newFileName) {
        Attachment attachment = createNewPrivateAttachment(dataRecordMetadata, questionWrapper.getQuestion(), newFileName, path);

        if (attachment != null) {
            try {
                EncryptionManager.getInstance().encryptAndCopyFile(path, attachment.getPath());
            } catch (IOException e) {
                LogUtils.log(AttachmentStore.class, Level.ERROR, "Failed to save and encrypt file attachment.", e);
            }
        }

        return attachment;
    }

    /**
     * Same flow, except the content is read through the ContentResolver from the given URI.
     */
    public Attachment createFileAttachment(DataRecordMetadata dataRecordMetadata, QuestionWrapper questionWrapper, ContentResolver contentResolver, Uri uri, String originalPath, String entryFileName) {
        Attachment attachment = createNewPrivateAttachment(dataRecordMetadata, questionWrapper.getQuestion(), entryFileName, originalPath);

        if (attachment != null) {
            try {
                EncryptionManager.getInstance().encryptAndCopyFile(contentResolver, uri, attachment.getPath());
            } catch (IOException e) {
                LogUtils.log(AttachmentStore.class, Level.ERROR, "Failed to save and encrypt file attachment.", e);
            }
        }

        return attachment;
    }

    /**
     * The target height comes from the question's photo quality setting. JPEG resources and
     * ordinary image files are copied by different ImageUtil routines, each applying the
     * question's image effect.
     */
    public Attachment createImageAttachment(DataRecordMetadata dataRecordMetadata, Question question, String newFileName, String path, boolean isJpegResource) {
        Attachment attachment = createNewPrivateAttachment(dataRecordMetadata, question, newFileName, path);

        if (attachment != null) {
            UserSettings userSettings = UserSettings.getInstance();
            int requestedHeight = userSettings.calculatePhotoSize(context, QuestionUtils.getPhotoQuality(context, question));
            ImageEffect imageEffect = ImageEffect.fromValue(question.getImageEffect());

            if (isJpegResource) {
                ImageUtil.copyResource(path, attachment.getPath(), requestedHeight, imageEffect);
            } else {
                ImageUtil.copyImageAttachment(path, attachment.getPath(), requestedHeight, imageEffect);
            }
        }

        return attachment;
    }

    /**
     * Reads the image through the ContentResolver from the URI, resizing it to the quality-based
     * height and applying the image effect.
     */
    public Attachment createImageAttachment(DataRecordMetadata dataRecordMetadata, Question question, String fileName, ContentResolver contentResolver, Uri uri, String fileNameTitle) {
        Attachment attachment = createNewPrivateAttachment(dataRecordMetadata, question, fileName, fileNameTitle);

        if (attachment != null) {
            UserSettings userSettings = UserSettings.getInstance();
            int requestedHeight = userSettings.calculatePhotoSize(context, QuestionUtils.getPhotoQuality(context, question));
            ImageEffect imageEffect = ImageEffect.fromValue(question.getImageEffect());

            ImageUtil.copyImageAttachment(contentResolver, uri, attachment.getPath(), requestedHeight, imageEffect, fileNameTitle);
        }

        return attachment;
    }

    /**
     * Writes a blank square bitmap with sides equal to the quality-based height, for example
     * 640×640 when that height is 640. It is compressed at quality 100 in a format guessed from
     * the file's extension and written through an encrypting stream. When the height is 0 or less,
     * the file is left empty.
     */
    public Attachment createEmptyAttachment(DataRecordMetadata dataRecordMetadata, Question question, String newFileName) {
        Attachment attachment = createNewPrivateAttachment(dataRecordMetadata, question, newFileName);

        if (attachment != null) {
            UserSettings userSettings = UserSettings.getInstance();
            int requestedHeight = userSettings.calculatePhotoSize(context, QuestionUtils.getPhotoQuality(context, question));

            if (requestedHeight > 0) {
                Bitmap blankBitmap = ImageUtil.createBitmap(requestedHeight, requestedHeight);
                OutputStream outputStream = null;

                try {
                    outputStream = EncryptionManager.getInstance().createOutputStream(attachment.getPath());

                    blankBitmap.compress(ImageUtil.guessFormat(attachment.getPath()), 100, outputStream);
                } catch (FileNotFoundException e) {
                    LogUtils.log(AttachmentStore.class, Level.ERROR, "Failed to store blank bitmap", e);
                } finally {
                    IOUtils.closeQuietly(outputStream);
                }
            }
        }

        return attachment;
    }

    public Attachment createNewPrivateAttachment(DataRecordMetadata dataRecordMetadata, Question question, String fileNameWithExt) {
        return createNewPrivateAttachment(dataRecordMetadata, question, fileNameWithExt, null);
    }

    /**
     * createNewFile does not throw when the file already exists, so an existing file is reused. On
     * IOException a toast is posted through a main-looper Handler, so it shows on the UI thread
     * whichever thread called this, and null is returned; each caller here checks for null.
     */
    public Attachment createNewPrivateAttachment(DataRecordMetadata dataRecordMetadata, Question question, String fileNameWithExt, String originalPath) {
        String path = null;

        try {
            File parent = getAttachmentDir(dataRecordMetadata, question);
            File file = new File(parent, fileNameWithExt);
            file.createNewFile();
            path = file.getPath();

            Attachment attachment = new Attachment(path);
            attachment.setOriginalPath(originalPath);
            return attachment;
        } catch (IOException e) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, R.string.FileActionCannotCreate, Toast.LENGTH_LONG).show();
                }
            });

            LogUtils.log(AttachmentStore.class, Level.ERROR, context.getString(R.string.FileActionCannotCreate), e);
        }

        return null;
    }

    /**
     * Checking also creates the record and question folders, because getAttachmentDir makes them.
     */
    public boolean attachmentExists(DataRecordMetadata dataRecordMetadata, QuestionWrapper questionWrapper, String fileNameWithExt) {
        File dir = getAttachmentDir(dataRecordMetadata, questionWrapper.getQuestion());

        return new File(dir, fileNameWithExt).exists();
    }

    /**
     * A new formatter is made on each call. Locale.US keeps the digits ASCII. Two names made
     * within the same millisecond with the same base and extension are identical.
     */
    public String generateFilename(String baseName, String extension) {
        SimpleDateFormat sdf = new SimpleDateFormat(DISPLAY_FORMAT, Locale.US);
        String newPattern = sdf.format(new Date());

        return baseName + newPattern + extension;
    }

    /**
     * A null id is ignored, so the root attachments folder is never targeted by mistake.
     */
    public void deleteAttachments(String clientUniqueId) {
        if (clientUniqueId != null) {
            FileUtils.deleteDirectory(new File(attachmentsDirectory, clientUniqueId), true);
        }
    }

    /**
     * An existing backup in this slot is deleted first, so the copy starts fresh;
     * createBackupIfNotExist instead keeps whatever backup is already there.
     */
    public void createBackup(String dataRecordID, int count) {
        File contentDir = new File(attachmentsDirectory, dataRecordID);
        File backupDir = new File(attachmentsDirectory, dataRecordID + BACKUP_FOLDER_SUFFIX + "-" + count);

        if (backupDir.exists()) {
            deleteBackup(dataRecordID, count);
        }

        FileUtils.copyFiles(contentDir, backupDir);
    }

    public void createBackupIfNotExist(String dataRecordId, int i) {
        File contentDir = new File(attachmentsDirectory, dataRecordId);
        File backupDir = new File(attachmentsDirectory, dataRecordId + BACKUP_FOLDER_SUFFIX + "-" + i);

        if (!backupDir.exists()) {
            FileUtils.copyFiles(contentDir, backupDir);
        }
    }

    /**
     * The record's folder is deleted first and the backup is then renamed into its place, which
     * uses up that backup slot. The rename result is ignored, so if no backup exists the record's
     * folder is simply removed.
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    public void restoreBackup(String dataRecordID, int count) {
        File contentDir = new File(attachmentsDirectory, dataRecordID);
        File backupDir = new File(attachmentsDirectory, dataRecordID + BACKUP_FOLDER_SUFFIX + "-" + count);

        FileUtils.deleteDirectory(contentDir, true);
        backupDir.renameTo(contentDir);
    }

    public void deleteBackup(String dataRecordID, int count) {
        FileUtils.deleteDirectory(new File(attachmentsDirectory, dataRecordID + BACKUP_FOLDER_SUFFIX + "-" + count), true);
    }

    /**
     * Older backups named without a count get "-0" added; for example, "abc-backup" becomes
     * "abc-backup-0". Numbered backups end in a digit, so the filter skips them.
     */
    public void renameLegacyBackups() {
        FilenameFilter regexFilter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(BACKUP_FOLDER_SUFFIX);
            }
        };

        File[] backupDirs = attachmentsDirectory.listFiles(regexFilter);
        for (File backupDir : backupDirs) {
            backupDir.renameTo(new File(backupDir.getPath() + "-" + 0));
        }
    }

    public void deleteAll() {
        FileUtils.deleteDirectory(attachmentsDirectory, false);
    }

    public File getLegacyAttachmentsDirectory() {
        return mLegacyAttachmentsDirectory;
    }

    public File getAttachmentsDirectory() {
        return attachmentsDirectory;
    }

    /**
     * Folders are created on demand: mkdirs for the record folder and mkdir for the question
     * folder, since its parent now exists.
     */
    private File getAttachmentDir(DataRecordMetadata dataRecordMetadata, Question question) {
        File parent = new File(attachmentsDirectory, dataRecordMetadata.getClientUniqueId());
        parent.mkdirs();

        File result = new File(parent, question.getIdentifier());
        result.mkdir();

        return result;
    }

    public File getTempFilesDir() {
        return mTempFilesDir;
    }
}
