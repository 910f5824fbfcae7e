/*
 * Packs a data record into something that can be e-mailed and opens the mail chooser for it.
 * createDataRecordEmailAttachment writes the record text and its attachment files into a
 * timestamped zip under the app files directory and returns that File. If writing fails, it
 * returns the raw content String instead. startEmailDataRecordActivity accepts either result: it
 * attaches the zip through a FileProvider URI or puts the text in the mail body.
 */
package com.cytario.prontoforms.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.cytario.forms.AccountDetails;
import com.cytario.forms.DataRecordMetadata;
import com.cytario.prontoforms.BuildConfig;
import com.cytario.prontoforms.Constants;
import com.cytario.prontoforms.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.event.Level;

public class EmailUtils
{
	private static final String DATA_RECORD_FILENAME = "data-record.json";
	private static final String DATA_RECORDS_DIR = "dr_attachments";
	
	/**
	 * Returns a File on success, null when content is null, or content itself when an exception
	 * escapes. Only the File or String outcome may be passed on to startEmailDataRecordActivity.
	 */
	public static Object createDataRecordEmailAttachment(Context context, DataRecordMetadata metadata, String content, Map<String, String> attachments) {
		File zipFile = new File(context.getFilesDir(), DATA_RECORDS_DIR);
		// Files left in the shared directory by earlier calls are deleted before the new archive
		// is written.
		if (zipFile.exists()) {
			for (File file : zipFile.listFiles()) {
				file.delete();
			}
		}
		else {
			zipFile.mkdirs();
		}
		
		zipFile = new File(zipFile, generateArchiveFileName(context, metadata));

		try (FileOutputStream fileOutput = new FileOutputStream(zipFile, false);
			 BufferedOutputStream bufferOutput = new BufferedOutputStream(fileOutput); 
			 ZipOutputStream zipOutput = new ZipOutputStream(bufferOutput)){
			
			zipOutput.setMethod(ZipOutputStream.DEFLATED);
			zipOutput.setLevel(Deflater.BEST_COMPRESSION);
			
			byte[] contentBytes = content == null ? null : content.getBytes(); 
			if (contentBytes != null) {
				ZipEntry contentEntry = new ZipEntry(DATA_RECORD_FILENAME);
				contentEntry.setSize(contentBytes.length);
				zipOutput.putNextEntry(contentEntry);
				zipOutput.write(contentBytes);
				zipOutput.closeEntry();
				
				// Each map key becomes an entry name inside the zip, and each value is a file path
				// to read. A read failure is logged and that attachment is skipped, so the others
				// still go into the archive.
				for (Map.Entry<String, String> attachment : attachments.entrySet()) {
					try {
						byte[] fileBytes = FileUtils.readBytes(new File(attachment.getValue()), true);
						if (fileBytes != null) {
							ZipEntry fileEntry = new ZipEntry(attachment.getKey());
							fileEntry.setSize(fileBytes.length);
							zipOutput.putNextEntry(fileEntry);
							zipOutput.write(fileBytes);
							zipOutput.closeEntry();
						}
					}
					catch (IOException ex) {
						LogUtils.log(EmailUtils.class, Level.WARN, "Failed to add attachment entry to zip file", ex);
					}
				}
				
				// Returning from inside the try closes the zip stream first, which writes the zip
				// central directory, so the file is complete before the caller gets it.
				return zipFile;
			}
			
			return null;
		}
		catch (Exception ex) {
			LogUtils.log(EmailUtils.class, Level.WARN, "Failed to create e-mail attachment", ex);
		}
		
		// Reached only after an exception. The partial archive is deleted and the record text is
		// returned so it can be sent as the mail body instead.
		zipFile.delete();
		return content;
	}	
	
	private static String generateArchiveFileName(Context context, DataRecordMetadata metadata) {
		// Locale.US keeps the timestamp digits ASCII. The name parts are joined with plus signs,
		// and dots in the protocol version become underscores.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
		return String.format("%s+%s+%s+%s+v%s.zip", sdf.format(new Date()),
			Constants.getAppId(), metadata.getClientUniqueId(),
			StringUtil.ensure(AccountDetails.getInstance(context).getUserId(), ""),
			Constants.PROTOCOL_VERSION.replace(".", "_"));			
	}
	
	
	public static boolean isValidEmail(String address) {
		return !TextUtils.isEmpty(address) && Patterns.isEmail(address);		
	}
	
	public static void startEmailDataRecordActivity(Context context, boolean draft, Object attachment)
	{
		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		// The new-task flag allows starting the activity from a context that is not an activity.
		emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { context.getString(R.string.support_email) });
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, Constants.getAppName() + " " +
			(draft ?  context.getString(R.string.DataRecordDraftEmailSubject, BuildConfig.VERSION_NAME) :
				context.getString(R.string.DataRecordUploadEmailSubject, BuildConfig.VERSION_NAME)));
		final String contentText;
		final String contentType;

		if (attachment instanceof File) {
			contentText = context.getString(R.string.data_record_cloud_upload_failed);
			contentType = "application/zip";

			// The authority must match a FileProvider configured for the app; otherwise
			// getUriForFile throws.
			Uri attachmentUri = FileProvider.getUriForFile(context,
				"com.prontoforms.mobileforms.data.fileprovider", (File)attachment);
			emailIntent.putExtra(Intent.EXTRA_STREAM, attachmentUri);
		}
		else if (attachment instanceof String) {
			contentText = (String)attachment;
			contentType = "application/json";
		}
		else {
			throw new IllegalStateException("Illegal attachment: " + attachment);
		}

		emailIntent.setType(contentType);
		emailIntent.putExtra(Intent.EXTRA_TEXT, contentText);
		
		// When no app can handle the intent, checkIntentSupported shows a toast and nothing is
		// started.
		if (FeatureUtils.checkIntentSupported(context, emailIntent)) {
			context.startActivity(Intent.createChooser(emailIntent,
					context.getString(R.string.MainActivityDataRecordEmailTitle)));
		}
	}

}
