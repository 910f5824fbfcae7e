/*
 * Represents a form attachment that is held either as a byte array in memory or as an encrypted
 * file at a path, and most methods branch on whether mData is set. File sizes are read through
 * EncryptionManager input streams and cached in mFileSize and mFileCompressedSize, so only the
 * first call reads the file. Audio length is found by decrypting to a temporary copy, probing it
 * with MediaPlayer and then deleting the copy. Equality compares bytes for in-memory attachments
 * and paths otherwise, while the hash comes from the path alone.
 */
package com.cytario.forms;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.cytario.forms.manage.ApplicationManager;
import com.cytario.forms.manage.AttachmentStore;
import com.cytario.forms.manage.EncryptionManager;
import com.cytario.prontoforms.utils.FileUtils;
import com.cytario.prontoforms.utils.IOUtils;
import com.cytario.prontoforms.utils.ImageUtil;
import com.cytario.prontoforms.utils.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Locale;

import net.hockeyapp.android.ExceptionHandler;

import org.slf4j.event.Level;

public final class Attachment {
	private String mIdentifier;

	private String mPath;

	/**
	 * When non-null, the attachment lives in memory, and getSize, exists and delete never touch
	 * the disk.
	 */
	private byte[] mData;
	
	private String mOriginalPath;
	
	private Double mTotalTime;
	
	private Integer mFileSize;
	private Integer mFileCompressedSize;

	public Attachment(String path) {
		mPath = path;
	}

	public Attachment(byte[] data) {
		mData = data;
	}

	public String getIdentifier() {
		return mIdentifier;
	}

	public void setIdentifier(String identifier) {
		mIdentifier = identifier;
	}

	public String getPath() {
		return mPath;
	}

	public void setPath(String path) {
		mPath = path;
	}

	public byte[] getData() {
		return mData;
	}

	public boolean isInMemory() {
		return mData != null;
	}
	
	public String getOriginalPath() {
		// Falls back to mPath when no original path was set; toString shows this value.
		return mOriginalPath != null ? mOriginalPath : mPath;
	}
	
	public void setOriginalPath(String originalPath) {
		mOriginalPath = originalPath;
	}
	
	
	
	public String getFilename() {
		// Returns null for an in-memory attachment built without a path, even though exists() is
		// true for it.
		return exists() && mPath != null ? new File(mPath).getName() : null;
	}
	
	public Double getTotalTime() {
		// The plaintext copy is named after the stored file and placed in the temp directory, so
		// it never overwrites the encrypted original.
		File recordingFile = new File(AttachmentStore.getInstance().getTempFilesDir(), new File(mPath).getName());
		MediaPlayer mediaPlayer = null;
		try {
			try {
				EncryptionManager.getInstance().decryptAndCopyFile(mPath, recordingFile.getPath());
			} catch (IOException e) {
				LogUtils.log(Attachment.class, Level.ERROR, "Unable to decrypt audio file: " + mPath, e);
			}
			
			// A failed decryption is only logged above, so a missing or empty copy is caught here
			// and reported as 0.0 without opening MediaPlayer.
			if(!recordingFile.exists() || recordingFile.length() == 0) {
				return 0.0;
			}
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setDataSource(recordingFile.getAbsolutePath());
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.prepare();
			// getDuration gives milliseconds, so 2500 ms becomes 2.5 seconds; the value is also
			// kept in mTotalTime.
			mTotalTime = Double.valueOf(mediaPlayer.getDuration() * 0.001);
			return mTotalTime;
		} catch (Exception e) {
			LogUtils.log(Attachment.class, Level.INFO, "Problem opening audio file", e);
			return 0.0;
		} finally {
			// Runs on every exit, including the early returns, so the decrypted copy is always
			// removed and the player released.
			recordingFile.delete();
			if (mediaPlayer != null) {
				mediaPlayer.release();
			}
		}
	}
	
	public void setTotalTime(Double totalTime) {
		mTotalTime = totalTime;
	}
	
	public boolean isAudio() {
		File audioFile = new File(mPath);
		Uri audioUri = Uri.fromFile(audioFile);
		String fileExtension = MimeTypeMap.getFileExtensionFromUrl(audioUri.toString());
		// Only the extension "3gpp" counts as audio, compared without regard to case.
		return fileExtension.equalsIgnoreCase("3gpp");
	}
	
	

	/**
	 * A compressed value above zero asks for an estimated recompressed image size; zero or less
	 * asks for the decrypted byte count. In-memory data always reports its array length.
	 */
	public int getSize(int compressed) {
		if (isInMemory()) {
			return mData.length;
		} else {
			return calculateFileSize(compressed);
		}
	}
	
	private int calculateFileSize(int compressed) {
		File file = new File(mPath);

		if (compressed > 0) {
			InputStream in = null;
			Bitmap bitmap = null;
			ByteArrayOutputStream out = null;
			try {
				// The compressed size is computed on the first call and reused afterwards.
				if (mFileCompressedSize == null) {
					in = EncryptionManager.getInstance().createInputStream(file);
					bitmap = BitmapFactory.decodeStream(in);
					if (bitmap != null) {
						out = new ByteArrayOutputStream();
						// JPEG-style quality is 100 minus compressed, so compressed 30 encodes at
						// quality 70, in a format guessed from the file path.
						bitmap.compress(ImageUtil.guessFormat(file.getPath()), 100 - compressed, out);
						mFileCompressedSize = Integer.valueOf(out.size());
					}
				}

				// A stream that does not decode to a bitmap leaves the cache unset and yields 0.
				return mFileCompressedSize != null ? mFileCompressedSize
						.intValue() : 0;
			} catch (IOException e) {
				// Fall back to the uncompressed file size
			} finally {
				IOUtils.closeQuietly(in);
				IOUtils.closeQuietly(out);
				if (bitmap != null) {
					bitmap.recycle();
				}
			}
		}

		if (mFileSize == null) {
			InputStream in = null;
			try {
				in = EncryptionManager.getInstance().createInputStream(file);
				// Counts the decrypted bytes by reading the whole stream, then narrows the count
				// to int.
				mFileSize = (int) IOUtils.getBytesCount(in);
			} catch (IOException e) {
				// Unlike the compressed branch, a read failure here is raised instead of falling
				// back.
				throw new IllegalStateException("DEBUG: File size cannot be calculated: " + file.getPath(), e);
			} finally {
				IOUtils.closeQuietly(in);

			}
		}
		return mFileSize;
	}

	public boolean exists() {
		// A file-backed attachment needs a non-empty path and a file that is present.
		return isInMemory() || (!TextUtils.isEmpty(mPath) && new File(mPath).exists());
	}
	
	public boolean delete() {
		if (isInMemory()) {
			// Nothing is stored on disk, so deletion counts as done.
			return true;
		}
		
		File file = new File(mPath);
		// A missing file reports false rather than success.
		return file.exists() ? file.delete() : false;
	}
	
	public boolean isNotEncrypted() {
		// An attachment counts as not encrypted when a plaintext copy sits at the mirrored path in
		// the legacy directory.
		return FileUtils.isFileExists(getNotEncryptedFilePath());
	}
	
	public boolean encryptFailedAttachment() {
		String legacyAttachmentPath = getNotEncryptedFilePath();
		
		// Moves the legacy plaintext file into the encrypted location at mPath, then removes the
		// legacy directory if it is left empty.
		boolean result = AttachmentStore.moveEncrypted(new File(legacyAttachmentPath), new File(mPath));
		FileUtils.deleteEmptyDirectory(AttachmentStore.getInstance().getLegacyAttachmentsDirectory());
		
		return result;
	}
	
	private String getNotEncryptedFilePath() {
		File notEncryptedFondue = AttachmentStore.getInstance().getLegacyAttachmentsDirectory();
		File encryptedFondue = AttachmentStore.getInstance().getAttachmentsDirectory();

		// Maps the path by swapping the attachments directory for the legacy one, so
		// <attachments>/x/a.jpg becomes <legacy>/x/a.jpg.
		String legacyAttachmentPath = mPath.replace(encryptedFondue.getPath(), notEncryptedFondue.getPath());
		
		return legacyAttachmentPath;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((mPath == null) ? 0 : mPath.hashCode());
		return result;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass()) {
			// Comparing with another class is recorded through ExceptionHandler as a saved report
			// and then answered with false.
			RuntimeException ex = new IllegalStateException("DEBUG: Cannot compare Attachment with instance of class " + obj.getClass());
			ExceptionHandler.saveException(ex, Thread.currentThread(), ApplicationManager.getInstance());
			return false;
		}
			
		Attachment other = (Attachment) obj;
		// In-memory attachments match on byte content; otherwise the paths must be equal or both
		// null.
		if (mData != null) {
			return Arrays.equals(mData, other.mData);
		}
		
		if (mPath == null) {
			return other.mPath == null;
		} else {
			return mPath.equals(other.mPath);
		}
	}
	
	@Override
	public String toString() {
		// Shifting the uncompressed size right by 10 gives whole kilobytes, so 5000 bytes shows as
		// 4 kB.
		return String.format(Locale.US, "%s (%d kB)", getOriginalPath(),
				getSize(0) >> 10);
	}
}
