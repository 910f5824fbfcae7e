package com.cytario.prontoforms.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.util.Log;

import ch.qos.logback.classic.Logger;

import com.cytario.forms.manage.ApplicationManager;
import com.cytario.prontoforms.Constants;
import com.cytario.prontoforms.R;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipOutputStream;

import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;

/**
 * Static helpers for the on-disk log files, the root logback level and log emailing.
 */
@SuppressWarnings("WeakerAccess")
public final class LogUtils {
    private LogUtils() {
        //no construction required or allowed
    }

    /**
     * Platform line separator, used by readLatest to rejoin lines.
     */
    public static final String NEWLINE = System.getProperty("line.separator");

    public static final String LOG_LEVEL_TRACE = "Trace";

    public static final String LOG_LEVEL_DEBUG = "Debug";

    public static final String LOG_LEVEL_INFO = "Info";

    public static final String IN_MEMORY_QUESTION_ANSWER_PLACE_HOLDER = "<Value is hidden>";

    private static final FilenameFilter LOGS_NAME_FILTER = new FilenameFilter() {
        // matches() tests the whole name, and ".+" needs at least one character between "log" and
        // ".txt". The current "log.txt" is therefore excluded and added separately, and ".zip"
        // archives are never picked up.
        Pattern mPattern = Pattern.compile("log.+\\.txt");

        @Override
        public boolean accept(final File dir, final String filename) {
            Matcher matcher = mPattern.matcher(filename);
            return matcher.matches();
        }
    };


    public static final String LOG_DIR_NAME = "logs";
    public static final String LOG_FILE_NAME = "log.txt";
    public static File getLogFile(@NonNull Context context)
    {
        File dir = new File(context.getFilesDir(), LOG_DIR_NAME);
        return new File(dir, LOG_FILE_NAME);
    }

    public static File createLogsEmailAttachment(final Context context) {
        File logFile = getLogFile(context);

        if (logFile == null) return null;

        // Archives are written to the same logs directory. A ".zip" suffix keeps them out of
        // LOGS_NAME_FILTER, so one archive never nests another.
        String archiveFilePath = generateArchiveFileName();

        File attachment = new File(new File(context.getFilesDir(), LOG_DIR_NAME), archiveFilePath);
        // Listed before the archive is written. The result is null if the directory is missing or
        // unreadable.
        File[] nonCurrentLogFiles = new File(context.getFilesDir(), LOG_DIR_NAME).listFiles(LOGS_NAME_FILTER);

        // Resources close in reverse order, so the zip stream is finished and flushed before the
        // file stream closes.
        try (
                FileOutputStream fileOutput = new FileOutputStream(attachment);
                BufferedOutputStream bufferedOutput = new BufferedOutputStream(fileOutput);
                ZipOutputStream zipOutputStream = new ZipOutputStream(bufferedOutput)
        ) {
            // The current log goes in first. Failing on it aborts the archive and drops to the
            // outer catch.
            FileUtils.addToZip(zipOutputStream, logFile);
            if (nonCurrentLogFiles != null) {
                for (File f : nonCurrentLogFiles) {
                    try {
                        // A rolled file that fails is logged and skipped, and the rest are still
                        // archived.
                        FileUtils.addToZip(zipOutputStream, f);
                    } catch (IOException e) {
                        log(FileUtils.class, Level.WARN, "Failed to add log file to zip folder: " + f.getName(), e);
                    }
                }
            }
        } catch (IOException  e) {
            log(FileUtils.class, Level.WARN, "Failed to create log file zip archive: " + logFile.getName(), e);
            // Fallback: the plain current log is attached instead. The partly written archive file
            // may remain in the logs directory.
            return logFile;
        }
        return attachment;
    }

    private static String generateArchiveFileName() {
        // The formatter is created per call because SimpleDateFormat is not thread-safe. Locale.US
        // keeps the digits ASCII in the file name.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US);
        String dateStr = sdf.format(new Date());
        String appId = Constants.getAppId();
        return String.format("%s_%s.zip", dateStr, appId);
    }

    /**
     * Returns "" when no log file exists or reading fails at once. A failure mid-read returns the
     * lines read so far. Every line, including the last, ends with NEWLINE.
     */
    public static String readLatest(@NonNull Context context) {
        StringBuilder stringBuilder = new StringBuilder();

        try {
            File logFile = getLogFile(context);

            if (logFile.exists()) {
                BufferedReader bufferedReader = new BufferedReader(new FileReader(logFile));
                try {
                    String line;

                    while ((line = bufferedReader.readLine()) != null) {
                        stringBuilder.append(line);
                        stringBuilder.append(NEWLINE);
                    }
                } finally {
                    IOUtils.closeQuietly(bufferedReader);
                }
            }

        } catch (IOException e) {
            Log.e(LogUtils.class.getName(), "Failed to read logs.", e);
        }
        return stringBuilder.toString();
    }

    public static File[] listFiles(@NonNull Context context)
    {
        File dir = new File(context.getFilesDir(), LOG_DIR_NAME);
        if (dir.exists()) {
            // Includes every file in the directory, archives too. The result is null when the
            // directory is missing or cannot be listed.
            File[] files = dir.listFiles();
            if (files != null) {
                Arrays.sort(files, new LogFileComparator());
                return files;
            }
        }
        return null;
    }

    /**
     * Four-part names like "log.b.1.txt" sort before "log.a.0.txt", because "b" > "a".
     * "log.a.2.txt" sorts before "log.a.10.txt", since 2 < 10 numerically. Names with different
     * part counts, or with three or fewer parts, sort by part count, so "log.txt" comes before
     * rolled files.
     */
    public static final class LogFileComparator implements Comparator<File>
    {
        @Override
        public int compare(File file1, File file2) {
            String fileName1 = file1.getName();
            String fileName2 = file2.getName();
            // rolled log names: second part descending, then numeric third part ascending
            String[] splitFileName1 = fileName1.split("\\.");
            String[] splitFileName2 = fileName2.split("\\.");

            if (splitFileName1.length == splitFileName2.length && splitFileName1.length > 3) {
                String s1 = splitFileName1[1];
                String s2 = splitFileName2[1];
                if (s1.equals(s2)) {
                    // A third part that is not an integer throws NumberFormatException out of the
                    // sort.
                    int d1 = Integer.valueOf(splitFileName1[2]);
                    int d2 = Integer.valueOf(splitFileName2[2]);
                    return d1 - d2;
                }
                return s2.compareTo(s1);
            }
            return splitFileName1.length - splitFileName2.length;
        }
    }

    public static String getRootLevel()
    {
        Logger log = (Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
        ch.qos.logback.classic.Level level = log.getLevel();
        // WARN, ERROR and OFF have no label here and report as "Info".
        switch (level.levelInt) {
            case ch.qos.logback.classic.Level.TRACE_INT:
                return LOG_LEVEL_TRACE;
            case ch.qos.logback.classic.Level.DEBUG_INT:
                return LOG_LEVEL_DEBUG;
            case ch.qos.logback.classic.Level.INFO_INT:
            default:
                return "Info";
        }
    }

    public static void setRootLevel(String logLevel)
    {
        Logger log = (Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
        // Matching is exact and case-sensitive. Null and any other text set INFO.
        if (logLevel != null && logLevel.equals(LOG_LEVEL_TRACE)) {
            log.setLevel(ch.qos.logback.classic.Level.TRACE);
            // The confirmation is logged at INFO after the change, so it is written at every level
            // this method can set.
            log(LogUtils.class, Level.INFO, "Log Level set to: " + LOG_LEVEL_TRACE);
        } else if (logLevel != null && logLevel.equals(LOG_LEVEL_DEBUG)) {
            log.setLevel(ch.qos.logback.classic.Level.DEBUG);
            log(LogUtils.class, Level.INFO, "Log Level set to: " + LOG_LEVEL_DEBUG);
        } else {
            log.setLevel(ch.qos.logback.classic.Level.INFO);
            log(LogUtils.class, Level.INFO, "Log Level set to: Info");
        }
    }

    public static Intent makeEmailIntent(@NonNull Context context, @NonNull Object attachment) {
        String supportEmail = context.getString(R.string.support_email);

        // The bundled support address wins. Only an empty resource falls back to server support
        // info.
        if (LangUtils.isEmpty(supportEmail)) {
            // no support email specified, get server support info
            supportEmail = ApplicationManager.getInstance().getSupportInfo().getData().getEmail();
        }

        Intent i = new Intent(Intent.ACTION_SEND);
        // NEW_TASK lets this intent start from a non-Activity context. The read grant lets the
        // receiving app open the content URI.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        i.putExtra(Intent.EXTRA_EMAIL, new String[]{supportEmail});
        String subject = Constants.getAppName() + " " + context.getString(R.string.MainActivityLogsEmailSubject) + " - " +
                DateTimeUtil.formatDateTimeToLocal(new Date());
        i.putExtra(Intent.EXTRA_SUBJECT, subject);

        if (attachment instanceof File) {
            File file = (File) attachment;
            i.setType(FileUtils.getMimeType(file));
            i.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.MainActivityLogsEmailBody));
            // The authority must match a FileProvider declared for the app, and the file must lie
            // under its configured paths. Otherwise getUriForFile throws IllegalArgumentException.
            Uri uri = FileProvider.getUriForFile(
                    context,
                    "com.prontoforms.mobileforms.data.fileprovider", file);
            i.putExtra(Intent.EXTRA_STREAM, uri);
        } else if (attachment instanceof String) {
            i.setType("plain/text");
            i.putExtra(Intent.EXTRA_TEXT, (String) attachment);
        } else {
            // Only File and String attachments are accepted.
            throw new IllegalStateException("Illegal attachment: " + attachment);
        }

        return i;
    }

    /**
     * Conveys information as a SLF4J logger event
     * Log level ERROR for severe errors that will prevent the application from continuing. The app might be usable/show some parts
     * Log level WARN for runtime situations that are undesirable or unexpected, but not necessary wrong. The app is usable
     * Log level INFO for interesting runtime events (startup / shutdown), assuming low frequency of log writes
     * Log level DEBUG for detailed information on the flow through the app. Writes will quickly fill available disk storage
     * Log level TRACE with the finest granularity of information. Logging turned on in the application code. The log framework may be configured to write out just the LogObjects, or include trace frames from other frameworks.
     *
     * @param logClass the class to create a logger for
     * @param level the level at which to log
     * @param msg the message to log
     */
    public static void log(Class<?> logClass, Level level, String msg) {
        log(logClass, level, msg, (Throwable) null);
    }

   /**
    * Conveys information as a SLF4J logger event
    * Log level ERROR for severe errors that will prevent the application from continuing. The app might be usable/show some parts
    * Log level WARN for runtime situations that are undesirable or unexpected, but not necessary wrong. The app is usable
    * Log level INFO for interesting runtime events (startup / shutdown), assuming low frequency of log writes
    * Log level DEBUG for detailed information on the flow through the app. Writes will quickly fill available disk storage
    * Log level TRACE with the finest granularity of information. Logging turned on in the application code. The log framework may be configured to write out just the LogObjects, or include trace frames from other frameworks.
    *
    * @param logClass the class to create a logger for
    * @param level the level at which to log
    * @param msg the message to log
    * @param t ignored
    */
    public static void log(Class<?> logClass, Level level, String msg, String t) {
        // The String argument is discarded, and the message is logged with no cause.
        log(logClass, level, msg);
    }

    /**
     * Conveys information as a SLF4J logger event
     * Log level ERROR for severe errors that will prevent the application from continuing. The app might be usable/show some parts
     * Log level WARN for runtime situations that are undesirable or unexpected, but not necessary wrong. The app is usable
     * Log level INFO for interesting runtime events (startup / shutdown), assuming low frequency of log writes
     * Log level DEBUG for detailed information on the flow through the app. Writes will quickly fill available disk storage
     * Log level TRACE with the finest granularity of information. Logging turned on in the application code. The log framework may be configured to write out just the LogObjects, or include trace frames from other frameworks.
     *
     * @param logClass the class to create a logger for
     * @param level the level at which to log
     * @param msg the message to log
     * @param t the cause, can be null
     */
    public static void log(Class<?> logClass, Level level, String msg, Throwable t) {
        if (t != null) {
            // The cause chain is folded into the message text, and t is nulled so the logger
            // prints no stack trace. Only class names and messages reach the log.
            msg += constructCausesMessage(t);
            t = null;
        }

        org.slf4j.Logger logger = LoggerFactory.getLogger(logClass);
        // Levels are matched one by one, so a level missing from this chain would be dropped
        // silently.
        if (level.equals(Level.ERROR)) {
            logger.error(msg, t);
        } else if (level.equals(Level.WARN)) {
            logger.warn(msg, t);
        } else if (level.equals(Level.INFO)) {
            logger.info(msg, t);
        } else if (level.equals(Level.DEBUG)) {
            logger.debug(msg, t);
        } else if (level.equals(Level.TRACE)) {
            logger.trace(msg, t);
        }
    }


    /**
     * Output looks like "\nCauses:\n> IOException: msg\n", one line per cause from outermost to
     * root. A null message appears as "null".
     */
    static String constructCausesMessage(Throwable t) {

        StringBuilder result = new StringBuilder();

        result.append("\nCauses:\n");

        List<Throwable> litThr = new ArrayList<>(); // avoid throwable cycles

        // The walk stops at the first cause already seen, so a self-referencing chain cannot loop
        // forever.
        while (t != null && !litThr.contains(t)) {

            litThr.add(t);

            result.append("> ");
            result.append(t.getClass().getSimpleName());
            result.append(": ");
            // add cause without newline
            result.append(t.getMessage());
            result.append('\n');

            // next cause
            t = t.getCause();

        }

        return result.toString();
    }

}
