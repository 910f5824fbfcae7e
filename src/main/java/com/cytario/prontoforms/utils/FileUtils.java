/*
 * Static helpers for the app's on-device file storage: copying, zipping, reading, writing, sizing
 * and deleting files and folders. Several fixed folders are managed together: Resources and Temp
 * under Constants.getFilesDirPath(), and ItemsCache and sentitems under the context cache
 * directory. Resource and cached-item files are written and read through EncryptionManager
 * streams, so a file saved by saveResourceFile or saveItemToCache must be read back with an
 * encrypted reader, such as getItemFromCache or readBytes with encryption on. deleteAllCaches
 * empties those folders but keeps the folders themselves.
 */
package com.cytario.prontoforms.utils;

import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.cytario.forms.manage.EncryptionManager;
import com.cytario.prontoforms.Constants;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.event.Level;

public class FileUtils {
    public static final String RESOURCES_FOLDER = "Resources";
    private static final String TEMP_CACHE_FOLDER = "Temp";
    private static final String ITEMS_CACHE_FOLDER = "ItemsCache";
    public static final String SENT_ITEMS_CACHE_FOLDER = "sentitems";
    /**
     * Matches the last dot and everything after it, up to the end of the name; at least one
     * non-dot character must follow, so "name." has no match.
     */
    private static final Pattern PATTERN_EXTENSION = Pattern.compile("\\.[^\\.]+$");

    private FileUtils() {

    }

    /**
     * Each entry is named by the bare file name only, so two files with the same name from
     * different folders collide in one archive. putNextEntry closes any open entry first; the
     * caller still has to finish or close zos.
     */
    public static void addToZip(ZipOutputStream zos, File f) throws IOException {
        try (FileInputStream fis = new FileInputStream(f);
             BufferedInputStream bis = new BufferedInputStream(fis)) {
            ZipEntry ze = new ZipEntry(f.getName());
            zos.putNextEntry(ze);
            IOUtils.copy(bis, zos);
        }
    }

    /**
     * quotaKb is in KiB, and size / 1024 is integer division; e.g. 5,130,000 bytes gives 5009,
     * which is over 5000, so the folder's contents are wiped. The folder itself is kept because
     * self is false.
     */
    public static void ensureSpaceAvailable(File cacheDir, long quotaKb) {
        long size = getDirectorySize(cacheDir);
        if (size / 1024 > quotaKb) {
            deleteDirectory(cacheDir, false);
        }
    }

    /**
     * Measures and returns the size of a given directory.
     *
     * @param directory The directory to get the size.
     * @return The size in bytes.
     */
    public static long getDirectorySize(File directory) {
        // A null or non-directory argument, and a folder that cannot be listed, add nothing, so
        // the result can be 0.
        long size = 0;
        if (directory != null && directory.isDirectory()) {
            File[] files = directory.listFiles();
            if (files != null) {
                for (File file : files) {
                    // Recurses into subfolders, so nested file sizes are summed; folder entries
                    // themselves add no bytes.
                    size += file.isDirectory() ? getDirectorySize(file) : file.length();
                }
            }
        }
        return size;
    }

    /**
     * Extracts and returns only the file name part from a given absolute file path.
     *
     * @param path The absolute file path to extract the file name from.
     * @return The file name part of the path.
     */
    public static String getFilename(String path) {
        if (!TextUtils.isEmpty(path)) {
            File file = new File(path);
            return file.getName();
        }
        return path;
    }

    /**
     * Extracts the file extension, including the leading dot, from a full file name given.
     * Returns null if file extension is not found.
     *
     * @param fileName A full file name including extension '.'.
     * @return The extension of the file name including '.'.
     */
    public static String getExtension(String fileName) {
        // lastIndexOf picks the final dot, so "archive.tar.gz" gives ".gz", and a name with no dot
        // gives null.
        if (!TextUtils.isEmpty(fileName) && fileName.lastIndexOf(".") >= 0) {
            return fileName.substring(fileName.lastIndexOf("."));
        }
        return null;
    }

    public static String getMimeType(File file) {
        // The extension is taken from the file URI string and then mapped through the platform
        // MIME table; an unknown extension yields null.
        Uri uri = Uri.fromFile(file);
        String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);
    }

    public static void deleteFile(String path) {
        if (!TextUtils.isEmpty(path)) {
            new File(path).delete();
        }
    }

    /**
     * Depth-first: subfolders are always removed with self true, so only the top folder's own
     * removal depends on self.
     */
    public static void deleteDirectory(File dir, boolean self) {
        File[] allContents = dir.listFiles();
        if (allContents != null) {
            for (File file : allContents) {
                if (file.isDirectory()) {
                    deleteDirectory(file, true);
                }
                else {
                    file.delete();
                }
            }
        }
        if (self) {
            dir.delete();
        }
    }

    /**
     * Post-order walk: empty subfolders are deleted bottom-up, and the result is true only if the
     * whole subtree held no regular files. A subfolder that turns out empty is removed even when
     * its parent keeps a file and survives.
     */
    public static boolean deleteEmptyDirectory(File dir) {
        boolean empty = true;
        for (File file : dir.listFiles()) {
            if (file.isDirectory()) {
                empty &= deleteEmptyDirectory(file);
            }
            else {
                empty = false;
            }
        }
        if (empty) {
            dir.delete();
        }
        return empty;
    }

    public static void write(File file, String text) throws IOException {
        write(file, text, false);
    }

    public static void writeEncrypted(File file, String text) throws IOException {
        write(file, text, true);
    }

    /**
     * When encrypted, the file stream is wrapped, so closing the outer stream in finally is what
     * closes the file.
     */
    private static void write(File file, String text, boolean encrypted) throws IOException {
        OutputStream out = new FileOutputStream(file);
        if (encrypted) {
            out = EncryptionManager.getInstance().createOutputStream(out);
        }
        try {
            IOUtils.writeString(out, text);
        }
        finally {
            IOUtils.closeQuietly(out);
        }
    }

    public static String read(File file) throws IOException {
        return read(file, false);
    }

    public static String readEncrypted(File file) throws IOException {
        return read(file, true);
    }

    /**
     * Mirror of write: the encrypted flag must match how the file was written, or the text read
     * back is not the stored text.
     */
    private static String read(File file, boolean encrypted) throws IOException {
        InputStream in = new FileInputStream(file);
        if (encrypted) {
            in = EncryptionManager.getInstance().createInputStream(in);
        }
        try {
            return IOUtils.readString(in);
        }
        finally {
            IOUtils.closeQuietly(in);
        }
    }

    /**
     * Decodes as UTF-8 and rebuilds the text line by line, so every line, including the last, ends
     * with "\n" and any "\r\n" becomes "\n". An IOException is printed and whatever was read up to
     * that point is returned.
     */
    public static String convertStreamToString(InputStream stream) {
        BufferedReader reader = null;
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            IOUtils.closeQuietly(reader);
        }
        return sb.toString();
    }

    /**
     * Copies source file to destination path.
     */
    public static boolean copy(String source, String destination) {
        // A null or empty path on either side returns false without touching the file system.
        if (!TextUtils.isEmpty(source) && !TextUtils.isEmpty(destination)) {
            return copy(new File(source), new File(destination));
        }
        return false;
    }

    /**
     * Returns true only when the source exists and the full copy succeeds; a missing source or an
     * IOException is logged and gives false. Both streams are closed in finally either way.
     */
    public static boolean copy(File sourceFile, File destinationFile) {
        FileInputStream inputStream = null;
        FileOutputStream outputStream = null;
        try {
            if (sourceFile.exists()) {
                inputStream = new FileInputStream(sourceFile);
                outputStream = new FileOutputStream(destinationFile);
                IOUtils.copy(inputStream, outputStream);
                Log.d(Constants.TAG, "Copied file from '" + sourceFile.getPath() + "' to '" + destinationFile.getPath() + "'!");
                return true;
            }
            Log.d(Constants.TAG, "Failed to copy file! '" + sourceFile.getPath() + "' doesn't exist.");
        }
        catch (IOException e) {
            Log.d(Constants.TAG, "Failed to copy file from '" + sourceFile.getPath() + "' to '" + destinationFile.getPath() + "'!", e);
        }
        finally {
            IOUtils.closeQuietly(inputStream);
            IOUtils.closeQuietly(outputStream);
        }
        return false;
    }

    /**
     * Mirrors a tree recursively; each file's parent folders are created first, because
     * FileOutputStream does not create them. The boolean result of each copy is not checked.
     */
    public static void copyFiles(File srcFile, File destFile) {
        if (srcFile.isDirectory()) {
            for (File file : srcFile.listFiles()) {
                copyFiles(file, new File(destFile, file.getName()));
            }
        }
        else {
            destFile.getParentFile().mkdirs();
            copy(srcFile, destFile);
        }
    }

    /**
     * Defaults to encrypted reading, matching files stored by saveResourceFile and
     * saveItemToCache.
     */
    public static byte[] readBytes(File file) {
        return readBytes(file, true);
    }

    public static byte[] readBytes(File file, boolean encrypted) {
        InputStream in = null;
        try {
            if (encrypted) {
                in = EncryptionManager.getInstance().createInputStream(file);
            }
            else {
                in = new FileInputStream(file);
            }
            // Reads the whole file into memory. Any failure, including one from EncryptionManager,
            // is logged at INFO and returns null, not an exception.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            IOUtils.copy(in, out);
            return out.toByteArray();
        }
        catch (Exception e) {
            LogUtils.log(FileUtils.class, Level.INFO, "Failed to readByte: " + file.getPath(), e);
            return null;
        }
        finally {
            IOUtils.closeQuietly(in);
        }
    }

    public static void saveResourceFile(String filename, InputStream inputStream) throws IOException {
        // Creates the Resources folder on demand; the stream is always encrypted, so the file is
        // only readable through EncryptionManager.
        File dir = new File(Constants.getFilesDirPath(), RESOURCES_FOLDER);
        dir.mkdirs();
        File file = new File(dir, filename);
        EncryptionManager encryptionManager = EncryptionManager.getInstance();
        OutputStream outputStream = null;
        try {
            outputStream = encryptionManager.createOutputStream(file);
            IOUtils.copy(inputStream, outputStream);
        }
        finally {
            IOUtils.closeQuietly(outputStream);
        }
    }

    public static boolean deleteResourceFile(String filename) {
        File dir = new File(Constants.getFilesDirPath(), RESOURCES_FOLDER);
        File file = new File(dir, filename);
        return file.delete();
    }

    /**
     * Only builds the path and does not check that the file exists.
     */
    public static File getResourceFile(String filename) {
        File dir = new File(Constants.getFilesDirPath(), RESOURCES_FOLDER);
        return new File(dir, filename);
    }

    /**
     * Keeps the input order, with one File per name, even for missing files.
     */
    public static File[] getResourceFiles(String[] filenames) {
        File[] files = new File[filenames.length];
        for (int i = 0; i < filenames.length; i++) {
            files[i] = getResourceFile(filenames[i]);
        }
        return files;
    }

    /**
     * Errors are logged and swallowed, so a caller cannot tell a failed save; the input stream is
     * not closed here.
     */
    public static void saveItemToCache(Context context, String fileName, InputStream inputStream) {
        OutputStream outputStream = null;
        File dir = new File(context.getCacheDir(), ITEMS_CACHE_FOLDER);
        try {
            dir.mkdirs();
            File file = new File(dir, fileName);
            outputStream = EncryptionManager.getInstance().createOutputStream(file);
            IOUtils.copy(inputStream, outputStream);
        }
        catch (Exception e) {
            LogUtils.log(FileUtils.class, Level.ERROR, "Failed to save item to cache: " + fileName, e);
        }
        finally {
            IOUtils.closeQuietly(outputStream);
        }
    }

    public static void deleteItemFromCache(Context context, String fileName) {
        File dir = new File(context.getCacheDir(), ITEMS_CACHE_FOLDER);
        File file = new File(dir, fileName);
        file.delete();
    }

    /**
     * Returns the on-disk length of the stored encrypted file, or 0 when it is missing.
     */
    public static long getItemFromCacheSize(Context context, String fileName) {
        File dir = new File(context.getCacheDir(), ITEMS_CACHE_FOLDER);
        File file = new File(dir, fileName);
        if (file.exists()) {
            return file.length();
        }
        return 0L;
    }

    public static InputStream getItemFromCache(Context context, String fileName) throws FileNotFoundException {
        File dir = new File(context.getCacheDir(), ITEMS_CACHE_FOLDER);
        File file = new File(dir, fileName);
        EncryptionManager encryptionManager = EncryptionManager.getInstance();
        return encryptionManager.createInputStream(file);
    }

    /**
     * Every call enforces a 5000 KiB quota: if the folder has grown past it, all sent items are
     * wiped before the folder is returned.
     */
    public static File getSentItemsCacheDir(Context context) throws FileNotFoundException {
        File cacheDir = new File(context.getCacheDir(), SENT_ITEMS_CACHE_FOLDER);
        if (!cacheDir.exists())
            cacheDir.mkdir();
        ensureSpaceAvailable(cacheDir, 5000);
        return cacheDir;
    }

    public static File getTempCacheFile() {
        // A base-36 timestamp followed by a random UUID string makes the name unique in practice;
        // no file is created, only its path and parent folder.
        String filename = Long.toString(System.currentTimeMillis(), 36) + UUID.randomUUID();
        return getTempCacheFile(filename);
    }

    public static File getTempCacheFile(String filename) {
        File parentDir = new File(Constants.getFilesDirPath(), TEMP_CACHE_FOLDER);
        parentDir.mkdirs();
        return new File(parentDir, filename);
    }

    /**
     * Only the contents are removed, since self is false, so later writers find the folders
     * already present.
     */
    public static void deleteAllCaches(Context context) {
        deleteDirectory(new File(Constants.getFilesDirPath(), TEMP_CACHE_FOLDER), false);
        deleteDirectory(new File(context.getCacheDir(), ITEMS_CACHE_FOLDER), false);
        deleteDirectory(new File(context.getCacheDir(), SENT_ITEMS_CACHE_FOLDER), false);
        deleteDirectory(new File(context.getFilesDir(), RESOURCES_FOLDER), false);
    }

    /**
     * Converts the file name's extension to lowercase. If {@code fileName} is null or empty string,
     * it will return the input unmodified.
     *
     * @param fileName The file name including extension.
     * @return The {@code fileName} with extension in lowercase.
     */
    public static String toLowercaseExtension(String fileName) {
        if (!TextUtils.isEmpty(fileName)) {
            Matcher matcher = PATTERN_EXTENSION.matcher(fileName);
            if (matcher.find()) {
                String extension = matcher.group(0);
                // The matched extension is lowercased and put back in place of the match; e.g.
                // "Photo.JPG" becomes "Photo.jpg". A name without a dot, or one ending in ".",
                // comes back unchanged.
                return matcher.replaceAll(extension.toLowerCase());
            }
        }
        return fileName;
    }

    /**
     * Walks up the parent chain, so nested files match as well as direct children. File.equals
     * compares abstract paths, not canonical ones, so a relative f never matches an absolute dir.
     */
    public static boolean isInDirectory(File f, File dir) {
        if (f.getParentFile() != null) {
            if (f.getParentFile().equals(dir)) {
                return true;
            }
            else {
                return isInDirectory(f.getParentFile(), dir);
            }
        }
        return false;
    }

    public static boolean isFileExists(String path) {
        if (!TextUtils.isEmpty(path)) {
            return new File(path).exists();
        }
        return false;
    }

    /**
     * Directories always sort before files, whatever asc is; within each group the order is by
     * modification time, and equal times are broken by name.
     */
    public static void sortFilesByLastModified(File[] files, final boolean asc) {
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File lhs, File rhs) {
                if (lhs.isDirectory() && !rhs.isDirectory()) {
                    return -1;
                }
                else if (!lhs.isDirectory() && rhs.isDirectory()) {
                    return 1;
                }
                else {
                    long result = lhs.lastModified() - rhs.lastModified();
                    if (result != 0) {
                        // The < is evaluated before ^. With asc and an older lhs (result < 0),
                        // true ^ true is false, giving -1, so lhs comes first (oldest first). With
                        // asc false the same pair gives 1, so newest comes first.
                        return asc ^ result < 0 ? 1 : -1;
                    }
                    else {
                        int cmp = lhs.getName().compareTo(rhs.getName());
                        if (asc) {
                            return cmp;

                        }
                        // Reverses the name order for descending sorts, so ties follow the same
                        // direction as the times.
                        return -cmp;
                    }
                }
            }
        });
    }

    /**
     * Returns the display name of the content referenced by the given URI, or null if the
     * display name column is not available.
     *
     * @param context
     * @param contentUri
     * @return The display name of the content.
     */
    public static String getFileNameFromUri(Context context, Uri contentUri) {
        String[] proj = {OpenableColumns.DISPLAY_NAME};
        // loadInBackground runs the query directly on the calling thread, so this blocks and
        // should not run on the UI thread.
        CursorLoader loader = new CursorLoader(context, contentUri, proj, null, null, null);
        Cursor cursor = loader.loadInBackground();
        try {
            // Only the first row is read; the cursor is closed in finally on every path.
            if (CursorUtils.containsColumn(cursor, proj[0])) {
                cursor.moveToFirst();
                return CursorUtils.getString(cursor, proj[0]);
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Converts the number of bytes into a more readable file size with unit. It follows the
     * International System of Units (SI) in counting each 1000 as 1 kilo.
     * <p/>
     * For example: 24115788 will be converted to 24.1 MB.
     *
     * @param numOfBytes The number of bytes.
     * @return The formatted number of units.
     */
    static String formatByteCount(long numOfBytes) {
        if (numOfBytes < 1000) {
            return numOfBytes + " B";
        }

        // This should be same as floor(x) on log scale with base 1000.
        int exp = (int) (Math.log(numOfBytes) / Math.log(1000));
        // exp - 1 indexes the prefixes, so exp 2 selects 'M', and 24115788 / 1000^2 is formatted
        // as "24.1 MB". Locale.US keeps '.' as the decimal separator.
        String pre = "" + "kMGTPE".charAt(exp - 1);

        // exp can never be 0 because numOfBytes is >= 1000, otherwise this
        // method will return earlier.
        return String.format(Locale.US, "%.1f %sB", numOfBytes / Math.pow(1000, exp), pre);
    }
}
