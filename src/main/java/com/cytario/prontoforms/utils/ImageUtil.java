package com.cytario.prontoforms.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.media.ExifInterface;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.cytario.forms.ImageEffect;
import com.cytario.forms.manage.EncryptionManager;
import com.cytario.prontoforms.Constants;
import com.cytario.prontoforms.Coordinates;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.event.Level;

/**
 * Collection of helper functions to process images.
 *
 */
public final class ImageUtil {
    /**
     * Tags carried from the source Exif into a re-encoded file by updateExif. Source tags not
     * listed here are not copied.
     */
    private static final List<String> EXIF_ATTRIBUTES = new ArrayList<>();
    public static final String IMAGE_MIME_TYPE = "image/*";

    static {
        EXIF_ATTRIBUTES.add(ExifInterface.TAG_F_NUMBER);
        EXIF_ATTRIBUTES.add(ExifInterface.TAG_EXPOSURE_TIME);
        EXIF_ATTRIBUTES.add(ExifInterface.TAG_ISO_SPEED_RATINGS);
        EXIF_ATTRIBUTES.add(ExifInterface.TAG_GPS_ALTITUDE);
        EXIF_ATTRIBUTES.add(ExifInterface.TAG_GPS_ALTITUDE_REF);
        EXIF_ATTRIBUTES.add(ExifInterface.TAG_FOCAL_LENGTH);
        EXIF_ATTRIBUTES.add(ExifInterface.TAG_GPS_DATESTAMP);
        EXIF_ATTRIBUTES.add(ExifInterface.TAG_GPS_PROCESSING_METHOD);
        EXIF_ATTRIBUTES.add(ExifInterface.TAG_GPS_TIMESTAMP);
        EXIF_ATTRIBUTES.add(ExifInterface.TAG_FLASH);
        EXIF_ATTRIBUTES.add(ExifInterface.TAG_GPS_LATITUDE);
        EXIF_ATTRIBUTES.add(ExifInterface.TAG_GPS_LATITUDE_REF);
        EXIF_ATTRIBUTES.add(ExifInterface.TAG_GPS_LONGITUDE);
        EXIF_ATTRIBUTES.add(ExifInterface.TAG_GPS_LONGITUDE_REF);
        EXIF_ATTRIBUTES.add(ExifInterface.TAG_MAKE);
        EXIF_ATTRIBUTES.add(ExifInterface.TAG_MODEL);
        EXIF_ATTRIBUTES.add(ExifInterface.TAG_WHITE_BALANCE);
        EXIF_ATTRIBUTES.add(ExifInterface.TAG_DATETIME);
        EXIF_ATTRIBUTES.add(ExifInterface.TAG_IMAGE_LENGTH);
        EXIF_ATTRIBUTES.add(ExifInterface.TAG_IMAGE_WIDTH);
        EXIF_ATTRIBUTES.add(ExifInterface.TAG_ORIENTATION);
    }

    private ImageUtil() {
    }

    /**
     * Resize the image located at {@code sourcePath} and copy it to
     * {@code destPath} if its width or height exceeds {@code maxDim},
     * otherwise directly copy it from {@code sourcePath} to {@code destPath}.
     * <p/>
     * All images are stored encrypted.
     *
     * @param sourcePath The raw path to the original image.
     * @param destPath   The path where the image is to be copied.
     * @param maxDim     The maximum allowable dimension of the scaled image.
     * @param imageEffect The image effect to apply to the image, if any.
     */
    public static void copyImageAttachment(final String sourcePath, final String destPath,
                                           final int maxDim, @Nullable final ImageEffect imageEffect) {
        // Get Exif first, it must be done first before the file is re-encoded.
        final ExifInterface exif = readExifInterface(sourcePath);
        // This must run before the size check: the rotation decides whether width and height are
        // swapped below, and it rewrites the orientation tag in exif.
        final int rotation = getImageRotation(exif);

        // Check if image has to be scaled down.
        Size size = decodeImageSize(sourcePath, false);
        // The dimensions are swapped so the size is checked as displayed, after rotation.
        if (rotation == 90 || rotation == 270) {
            // Image is rotated...
            size = new Size(size.height, size.width);
        }
        final Size maxSize = new Size(maxDim, maxDim);
        // A direct copy keeps the original encoded bytes, including the Exif orientation. Pixels
        // are rotated only on the re-encode path, which also runs whenever an effect is given,
        // even for a small image. Failures in either path are logged, not thrown, so destPath may
        // not exist afterwards.
        if (imageEffect == null && !size.exceeds(maxSize)) {
            try {
                // Copy to the location.
                EncryptionManager.getInstance().encryptAndCopyFile(sourcePath, destPath);
            } catch (IOException ex) {
                LogUtils.log(ImageUtil.class, Level.ERROR, "Failed to encrypt image to app space.", ex);
            }
        } else {
            final File temp = FileUtils.getTempCacheFile();
            try {
                // Scale the image and re-encode.
                transformImage(sourcePath, temp.getPath(), false, exif, size, maxSize, rotation, imageEffect);
                EncryptionManager.getInstance().encryptAndCopyFile(temp.getPath(), destPath);
            } catch (IOException ex) {
                LogUtils.log(ImageUtil.class, Level.ERROR, "Failed to resize image and encrypt to app space.", ex);
            } finally {
                // The decoded file is only in the cache for the time it takes to re-encode it.
                temp.delete();
            }
        }
    }

    /**
     * Resize the image located at {@code contentUri} and copy it to
     * {@code destPath} if its width or height exceeds {@code maxDim},
     * otherwise directly copy it from {@code contentUri} to {@code destPath}.
     * <p/>
     * All images are stored encrypted.
     *
     * @param contentResolver The content resolver which can open streams to the content {@code contentUri}.
     * @param contentUri The URI to open.
     * @param destPath   The path where the image is to be copied.
     * @param maxDim     The maximum allowable dimension of the scaled image.
     * @param imageEffect The image effect to apply to the image.
     * @param filename Optional filename hint for the attachment.
     */
    public static void copyImageAttachment(final ContentResolver contentResolver, final Uri contentUri, final String destPath,
                                           final int maxDim, @Nullable final ImageEffect imageEffect, @Nullable final String filename) {
        // Get Exif first, it must be done first before the file is re-encoded.
        final ExifInterface exif = readExifInterface(contentResolver, contentUri);
        // The rotation also normalises the orientation tag in exif, ahead of the re-encode path.
        final int rotation = getImageRotation(exif);

        // Check if image has to be scaled down.
        Size size = decodeImageSize(contentResolver, contentUri);
        if (size == null) {
            // The failure to open the content has already been logged.
            return;
        }
        if (rotation == 90 || rotation == 270) {
            // Image is rotated...
            size = new Size(size.height, size.width);
        }
        final Size maxSize = new Size(maxDim, maxDim);
        // Same rule as the path-based overload: direct copy unless an effect is set or the
        // displayed size is over maxDim.
        if (imageEffect == null && !size.exceeds(maxSize)) {
            try {
                // Copy to the location.
                EncryptionManager.getInstance().encryptAndCopyFile(contentResolver, contentUri, destPath);
            } catch (IOException ex) {
                LogUtils.log(ImageUtil.class, Level.ERROR, "Failed to encrypt image to app space.", ex);
            }
        } else {
            final File temp = FileUtils.getTempCacheFile();
            try {
                // Scale the image and re-encode.
                transformImage(contentResolver, contentUri, temp.getPath(), exif, size, maxSize, rotation, imageEffect, filename);
                EncryptionManager.getInstance().encryptAndCopyFile(temp.getPath(), destPath);
            } catch (IOException ex) {
                LogUtils.log(ImageUtil.class, Level.ERROR, "Failed to resize image and encrypt to app space.", ex);
            } finally {
                // The decoded file is only in the cache for the time it takes to re-encode it.
                temp.delete();
            }
        }
    }

    private static int getImageRotation(final ExifInterface exif) {
        if (exif != null) {
            final int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
            int rotation = 0;
            if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                // Normalize to straight orientation.
                rotation = 180;
                // The orientation is reset only on this in-memory Exif, because the pixels are
                // rotated by this amount later. The object is then copied into the re-encoded
                // file, where the old tag would make viewers rotate the image a second time. Only
                // plain 90, 180 and 270 are recognised; a missing tag (-1) or a mirrored
                // orientation gives 0.
                exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_NORMAL));
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                // Normalize to straight orientation.
                rotation = 90;
                exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_NORMAL));
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                // Normalize to straight orientation.
                rotation = 270;
                exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_NORMAL));
            }
            // else rotation = 0.
            return rotation;
        }
        return 0;
    }

    /**
     * Resize the image located at {@code sourcePath} and copy it to
     * {@code destPath} if its width or height exceeds {@code maxDim},
     * otherwise directly copy it from {@code sourcePath} to {@code destPath}.
     *
     * @param sourcePath The raw path to the original image.
     * @param destPath   The path where the image is to be copied.
     * @param maxDim     The maximum allowable dimension of the scaled image.
     * @param imageEffect The image effect to apply to the image, if any.
     */
    public static void copyResource(final String sourcePath, final String destPath,
                                    final int maxDim, @Nullable final ImageEffect imageEffect) {
        // A resource is read through EncryptionManager. No Exif is read and the rotation is 0, so
        // the stored orientation is neither applied nor rewritten.
        final Size size = decodeImageSize(sourcePath, true);
        final Size maxSize = new Size(maxDim, maxDim);
        // Within limits and with no effect, the file is copied with FileUtils.copy rather than
        // through EncryptionManager. The transform path reads through EncryptionManager and
        // encrypts the result into destPath.
        if (imageEffect == null && !size.exceeds(maxSize)) {
            // Copy to the location.
            FileUtils.copy(sourcePath, destPath);
        } else {
            final File temp = FileUtils.getTempCacheFile();
            try {
                // Scale the image and re-encode.
                transformImage(sourcePath, temp.getPath(), true, null, size, maxSize, 0, imageEffect);
                EncryptionManager.getInstance().encryptAndCopyFile(temp.getPath(), destPath);
            } catch (IOException ex) {
                LogUtils.log(ImageUtil.class, Level.ERROR, "Failed to resize image and encrypt to app space.", ex);
            } finally {
                // The decoded file is only in the cache for the time it takes to re-encode it.
                temp.delete();
            }
        }
    }

    /**
     * Re-encode the image located at {@code sourcePath}
     * and write it using the specified compression level.
     *
     * @param sourcePath       The raw path to the original image.
     * @param compressionLevel The compression level at which to save the bitmap.
     */
    public static void saveBitmap(final String sourcePath, int compressionLevel) {
        // With a null bitmap and null coords, the stored file is re-decoded and its original GPS
        // tags are kept.
        saveBitmap(sourcePath, compressionLevel, null, null);
    }

    /**
     * Re-encode the image located at {@code sourcePath}
     * and write to it the specified Location and Bitmap.
     *
     * @param sourcePath The raw path to the original image.
     * @param quality    The quality level at which to save the bitmap.
     * @param bitmap     The bitmap to store along with the image, if provided.
     * @param coords     The GPS coordinates to store along with the image, if provided.
     */
    public static void saveBitmap(final String sourcePath, final int quality, final Bitmap bitmap, final Coordinates coords) {
        final File tempFile = FileUtils.getTempCacheFile();
        OutputStream outStream = null;
        try {
            // Copy the full resolution original file to a temp location.
            EncryptionManager.getInstance().decryptAndCopyFile(sourcePath, tempFile.getPath());
            // Get Exif from original.
            final ExifInterface exif = readExifInterface(tempFile.getPath());
            // A supplied bitmap replaces the stored pixels; otherwise the decrypted file is
            // decoded at full size.
            Bitmap resultBmp = bitmap;
            if (resultBmp == null) {
                // Decode the stored full-size bitmap, but do not scale it,
                resultBmp = BitmapFactory.decodeFile(tempFile.getPath());
            }
            // If the decode gives null, nothing is written and sourcePath is left as it was.
            if (resultBmp != null) {
                // Copy-back modified file to original location.
                outStream = new FileOutputStream(tempFile);
                // compress takes a quality, so the level is inverted: level 20 writes quality 80,
                // and level 0 writes 100. The format follows sourcePath's extension.
                resultBmp.compress(ImageUtil.guessFormat(sourcePath), 100 - quality, outStream);
                // The bitmap is recycled even when the caller supplied it, so callers must not use
                // it after this call.
                resultBmp.recycle();
                // Write back exif data with updated location & bitmap.
                updateExif(exif, tempFile.getPath(), null, coords);
                // Exif is written into the plaintext temp file before it is encrypted back over
                // sourcePath. A null size keeps the original width and length tags; null coords
                // keep the original GPS tags.
                EncryptionManager.getInstance().encryptAndCopyFile(tempFile.getPath(), sourcePath);
            }
        } catch (Exception ex) {
            LogUtils.log(ImageUtil.class, Level.ERROR, "Failed to save bitmap " + sourcePath, ex);
        } finally {
            IOUtils.closeQuietly(outStream);
            // The decrypted copy is deleted on every exit, whether the save succeeded or not.
            tempFile.delete();
        }
    }

    public static void resizeAndSaveBitmap(final Bitmap resultBmp, final String sourcePath, int width) {
        // Scale the image and re-encode.
        final Bitmap scaledBmp = decodeBitmap(resultBmp, new Size(width, width));
        EncryptionManager.getInstance().compressBitmap(scaledBmp, sourcePath, 100);
    }

    public static CompressFormat guessFormat(final String fileName) {
        CompressFormat format = CompressFormat.JPEG;
        // endsWith is case-sensitive, unlike isImageExtension. A null name, or one whose ending
        // differs in case from Constants.PNG_EXT, gets JPEG.
        if (fileName != null && fileName.endsWith(Constants.PNG_EXT)) {
            format = CompressFormat.PNG;
        }
        return format;
    }

    public static String ensureExtension(String filename, String defaultValue) {
        if (TextUtils.isEmpty(filename) || !ImageUtil.isImageExtension(filename)) {
            filename = defaultValue;
        }
        return filename;
    }

    public static Bitmap createBitmap(final int width, final int height) {
        // RGB_565 has no alpha channel; the fill gives an opaque white background.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        return bitmap;
    }

    /**
     * Create a generic placeholder bitmap for invalid or unavailable image.
     *
     * @param width  The width of the bitmap.
     * @param height The height of the bitmap.
     * @return The void bitmap.
     */
    public static Bitmap createPlaceholderBitmap(final int width, final int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(0xffcacaca);    // Light grey placeholder.
        return bitmap;
    }

    public static void launchImageViewActivity(final Activity activity, final File imageFile) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        // The read grant lets the viewing app open the content URI.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        // The authority must match a FileProvider declared in the manifest, and imageFile must lie
        // under its configured paths; otherwise getUriForFile throws IllegalArgumentException.
        final Uri uri = FileProvider.getUriForFile(activity, "com.prontoforms.mobileforms.data.fileprovider", imageFile);
        intent.setDataAndType(uri, IMAGE_MIME_TYPE);
        // When FeatureUtils.checkIntentSupported rejects the intent, nothing is launched and
        // nothing is reported.
        if (FeatureUtils.checkIntentSupported(activity, intent)) {
            activity.startActivity(intent);
        }
    }

    public static Bitmap decode(final String fileFullPath, final int maxDim) {
        final Size maxSize = new Size(maxDim, maxDim);
        // This reads a raw file with rotation 0, so the Exif orientation is not applied. maxDim
        // limits both axes.
        return decodeBitmap(fileFullPath, false, decodeImageSize(fileFullPath, false), maxSize, 0);
    }

    public static Bitmap decode(final String filePath, final int maxWidth, final int maxHeight, final boolean resource) {
        final Size maxSize = new Size(maxWidth, maxHeight);
        // resource selects the encrypted read path for both the size probe and the decode.
        return decodeBitmap(filePath, resource, decodeImageSize(filePath, resource), maxSize, 0);
    }

    public static Bitmap scale(final Bitmap bitmap, final int targetWidth, final int targetHeight) {
        // This only shrinks. The same instance is returned when the bitmap already fits or a
        // target dimension is 0 or less. E.g. 2000x1000 into 500x500 gives min(0.25, 0.5) = 0.25,
        // so the result is 500x250.
        float sx = targetWidth / (float) bitmap.getWidth();
        float sy = targetHeight / (float) bitmap.getHeight();
        float ratio = Math.min(sx, sy);
        if (ratio > 0 && ratio < 1.0) {
            return scale(bitmap, ratio);
        }
        return bitmap;
    }

    public static Bitmap scale(final Bitmap bitmap, final float ratio) {
        Matrix matrix = new Matrix();
        matrix.preScale(ratio, ratio);
        return Bitmap.createBitmap(bitmap, 0, 0,
                bitmap.getWidth(), bitmap.getHeight(),
                matrix, /* filter */true);
    }

    /**
     * Scale, rotate and apply the effect to the source image, writing the result to the target path.
     *
     * @param sourcePath The source to create effect from.
     * @param targetPath The target to create the effect image at.
     * @param isResource True if the source is an encrypted resource, false if it is a raw file.
     * @param exif Optional Exif data.
     * @param size The source image size.
     * @param maxSize The scaled size.
     * @param rotation The rotation to apply.
     * @param effect The effect to apply, if any.
     * @throws IOException Just quit the whole process in case decoding fails.
     */
    private static void transformImage(final String sourcePath, final String targetPath, final boolean isResource,
                                       final ExifInterface exif,
                                       final Size size, final Size maxSize, int rotation,
                                       @Nullable final ImageEffect effect
                                       ) throws IOException {
        InputStream inStream = null;
        try {
            if (isResource) {
                inStream = EncryptionManager.getInstance().createInputStream(sourcePath);
            } else {
                inStream = new FileInputStream(sourcePath);
            }
            // The file name of sourcePath picks the output format, PNG or JPEG.
            transformImage(inStream, targetPath, isResource, exif, size, maxSize, rotation, effect, FileUtils.getFilename(sourcePath));
        } finally {
            IOUtils.closeQuietly(inStream);
        }
    }

    /**
     *
     * @param contentResolver The source to create effect from.
     * @param contentUri The URI of the content to open.
     * @param targetPath The target to create the effect image at.
     * @param exif Optional Exif data.
     * @param size The source image size.
     * @param maxSize The scaled size.
     * @param rotation The rotation to apply.
     * @param effect The effect to apply, if any.
     * @param filename Optional filename hint for the attachment.
     * @throws IOException Just quit the whole process in case decoding fails.
     */
    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    private static void transformImage(final ContentResolver contentResolver, final Uri contentUri, final String targetPath,
                                       final ExifInterface exif, final Size size, final Size maxSize, int rotation,
                                       @Nullable final ImageEffect effect, @Nullable final String filename
                                       ) throws IOException {
        InputStream inStream = null;
        try {
            inStream = contentResolver.openInputStream(contentUri);
            transformImage(inStream, targetPath, false, exif, size, maxSize, rotation, effect, filename);
        } finally {
            IOUtils.closeQuietly(inStream);
        }
    }

    private static void transformImage(final InputStream inStream, final String targetPath, final boolean isResource,
                                       final ExifInterface exif,
                                       final Size size, final Size maxSize, final int rotation,
                                       @Nullable final ImageEffect effect,
                                       @Nullable String filename
                                       ) throws IOException {
        OutputStream outStream = null;
        Size newSize;
        try {
            Bitmap finalBitmap = decodeBitmap(inStream, size, maxSize, rotation);
            outStream = new FileOutputStream(targetPath);
            if (effect != null) {
                switch (effect) {
                    case BLACK_AND_WHITE:
                        finalBitmap = convertBitmapToBlackAndWhite(finalBitmap);
                        break;
                    default:
                        break;
                }
            }
            // Quality 100 is always written, and a null filename means JPEG.
            finalBitmap.compress(ImageUtil.guessFormat(filename), 100, outStream);
            finalBitmap.recycle();
            // newSize comes from the final bitmap, so the Exif width and length match the
            // transformed pixels.
            newSize = new Size(finalBitmap.getWidth(), finalBitmap.getHeight());
        } finally {
            IOUtils.closeQuietly(outStream);
        }
        // Copy Exif data to the modified.
        if (!isResource) {
            // Resources get no Exif update; their callers pass a null exif anyway.
            updateExif(exif, targetPath, newSize, null);
        }
    }

    public static Bitmap convertBitmapToBlackAndWhite(final Bitmap bmpOriginal) {
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(0);
        ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
        Paint paint = new Paint();
        paint.setColorFilter(f);
        // The filter is applied to a new mutable copy in the same config; bmpOriginal is not
        // changed. A saturation of 0 maps colours to grey.
        Bitmap bmpMonochrome = bmpOriginal.copy(bmpOriginal.getConfig(), true);
        Canvas canvas = new Canvas(bmpMonochrome);
        canvas.drawBitmap(bmpMonochrome, 0, 0, paint);
        return bmpMonochrome;
    }

    /**
     * Read EXIF data from the specified file.
     *
     * @param filePath The input file.
     * @return The EXIF interface if it can be opened and parsed properly, otherwise {@code null}.
     */
    private static ExifInterface readExifInterface(final String filePath) {
        try {
            // ExifInterface reads the plain file, so encrypted files must be decrypted first, as
            // saveBitmap does. On failure, null is returned and only an INFO entry is logged;
            // callers treat null as no Exif.
            return new ExifInterface(filePath);
        } catch (IOException ex) {
            LogUtils.log(ImageUtil.class, Level.INFO, "Failed to load JPEG Exif information", ex);
        }
        return null;
    }

    private static ExifInterface readExifInterface(final ContentResolver contentResolver, final Uri contentUri) {
        InputStream inStream = null;
        try {
            inStream = contentResolver.openInputStream(contentUri);
            if (inStream != null) {
                // openInputStream can return null; that case returns null, just like a parse
                // failure.
                return new ExifInterface(inStream);
            }
        } catch (IOException ex) {
            LogUtils.log(ImageUtil.class, Level.INFO, "Failed to load JPEG Exif information", ex);
        } finally {
            IOUtils.closeQuietly(inStream);
        }
        return null;
    }

    /**
     * Update Exif data in specified file with data from provided Exif interface, coordinates and/or bitmap if provided.
     *
     * @param srcExif The source Exif to copy into the target file.
     * @param filePath The target file where the Exif should be copied to.
     * @param size The new size if the file is changed.
     * @param coords The new coordinates if the file is changed.
     */
    private static void updateExif(final ExifInterface srcExif, final String filePath, final Size size, final Coordinates coords) {
        try {
            // This reads the Exif of the freshly written file. If either it or srcExif is null,
            // nothing is changed.
            ExifInterface destExif = readExifInterface(filePath);
            if (srcExif != null && destExif != null) {
                // The bulk copy comes first; the size and GPS branches below then overwrite or
                // re-copy those tags.
                copyAllExifAttributes(srcExif, destExif);
                if (size == null) {
                    copyExifAttribute(srcExif, destExif, ExifInterface.TAG_IMAGE_LENGTH);
                    copyExifAttribute(srcExif, destExif, ExifInterface.TAG_IMAGE_WIDTH);
                } else {
                    destExif.setAttribute(ExifInterface.TAG_IMAGE_LENGTH, Integer.toString(size.height));
                    destExif.setAttribute(ExifInterface.TAG_IMAGE_WIDTH, Integer.toString(size.width));
                }
                if (coords == null) {
                    copyExifAttribute(srcExif, destExif, ExifInterface.TAG_GPS_LATITUDE);
                    copyExifAttribute(srcExif, destExif, ExifInterface.TAG_GPS_LATITUDE_REF);
                    copyExifAttribute(srcExif, destExif, ExifInterface.TAG_GPS_LONGITUDE);
                    copyExifAttribute(srcExif, destExif, ExifInterface.TAG_GPS_LONGITUDE_REF);
                } else {
                    // Update location with new coordinates.
                    destExif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, convertToDegMinSec(coords.latitude));
                    // The hemisphere comes from the sign, so exactly 0 gives S or W. The value
                    // itself is written unsigned.
                    destExif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, (coords.latitude > 0) ? "N" : "S");
                    destExif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, convertToDegMinSec(coords.longitude));
                    destExif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, (coords.longitude > 0) ? "E" : "W");
                }
                // DateTime is set to now only when the source supplied none.
                if (LangUtils.isEmpty(destExif.getAttribute(ExifInterface.TAG_DATETIME))) {
                    destExif.setAttribute(ExifInterface.TAG_DATETIME, DateTimeUtil.formatDateTimeToLocal(new Date()));
                }
                // We set it to normal orientation after reading the current one
                // and correcting the image pixels.
                destExif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(ExifInterface.ORIENTATION_NORMAL));
                // Save attributes.
                destExif.saveAttributes();
            }
        } catch (Exception ex) {
            // Any Exif failure is logged at INFO and swallowed. The re-encoded image is kept
            // without the updated tags.
            LogUtils.log(ImageUtil.class, Level.INFO, "Failed to copy Exif information", ex);
        }
    }

    /**
     * Convert Latitude and Longitude to proper format.
     *
     * @param latitudeOrLongitude The value to convert.
     * @return String conversion output.
     */
    private static String convertToDegMinSec(double latitudeOrLongitude) {
        // This produces the Exif rational form degrees/1,minutes/1,seconds/1, with seconds
        // truncated to whole numbers. E.g. 45.7625 has fraction 0.7625, giving minutes 45 and
        // seconds 2745 - 2700 = 45, so the result is "45/1,45/1,45/1". The sign is dropped here
        // and carried by the REF tag instead.
        double lat = Math.abs(latitudeOrLongitude);
        int degrees = (int) lat;
        double fraction = lat - degrees;
        int minutes = (int) (60.0 * fraction);
        int seconds = (int) (fraction * 3600.0 - minutes * 60);
        return degrees + "/1," + minutes + "/1," + seconds + "/1";
    }

    private static void copyAllExifAttributes(final ExifInterface src, final ExifInterface dest) {
        for (String attribute : EXIF_ATTRIBUTES) {
            copyExifAttribute(src, dest, attribute);
        }
    }

    private static void copyExifAttribute(final ExifInterface src, final ExifInterface dest, final String attribute) {
        String value = src.getAttribute(attribute);
        // Null or empty source values are skipped, so the destination keeps what it already had
        // for that tag.
        if (!TextUtils.isEmpty(value)) {
            dest.setAttribute(attribute, value);
        }
    }

    public static boolean isImageFile(final @NonNull File file) {
        boolean isImage = false;
        // Check if it's image.
        int pos = file.getAbsolutePath().lastIndexOf('.');
        // The substring from the last dot of the whole path, dot included, is compared, and a path
        // with no dot is rejected. A dot in a directory name with none in the file name yields a
        // substring containing a separator, which matches no extension.
        if (pos > 0) {
            final String extension = file.getAbsolutePath().substring(pos);
            isImage = ImageUtil.isImageExtension(extension);
        }
        return isImage;
    }

    public static boolean isImageExtension(final String extension) {
        // The match is case-insensitive, and null is never an image extension.
        return extension != null && (
                extension.equalsIgnoreCase(Constants.JPG_EXT)
                        || extension.equalsIgnoreCase(Constants.JPEG_EXT)
                        || extension.equalsIgnoreCase(Constants.PNG_EXT)
        );
    }

    public static Size decodeImageSize(final String fileFullPath, boolean isResource) {
        Options options = new Options();
        // Only the bounds are decoded; no pixel memory is allocated. For a file that cannot be
        // decoded, the reported width and height are not positive, so exceeds returns false and
        // callers take the direct-copy path.
        options.inJustDecodeBounds = true;
        if (isResource) {
            EncryptionManager.getInstance().decodeBitmap(fileFullPath, options);
        } else {
            // Quick non-encrypted check...
            BitmapFactory.decodeFile(fileFullPath, options);
        }
        return new Size(options.outWidth, options.outHeight);
    }

    /**
     * Returns null when the URI cannot be opened.
     */
    private static Size decodeImageSize(final ContentResolver contentResolver, final Uri contentUri) {
        InputStream inStream = null;
        Size size = null;
        try {
            inStream = contentResolver.openInputStream(contentUri);
            Options options = new Options();
            BitmapFactory.decodeStream(inStream, null, options);
            size = new Size(options.outWidth, options.outHeight);
        } catch (FileNotFoundException ex) {
            LogUtils.log(ImageUtil.class, Level.ERROR, "Failed to open file input stream", ex);
        } finally {
            IOUtils.closeQuietly(inStream);
        }
        return size;
    }

    /**
     * Decode a bitmap file.
     *
     * @param fileFullPath  The full file path.
     * @param isResource    True if the content is an encrypted resource.
     * @param size          The actual size of the content.
     * @param maxSize       The maximum size allowed for this content.
     * @param exifRotation The rotation (from Exif) to apply to the image to display it.
     * @return The decoded bitmap.
     */
    public static Bitmap decodeBitmap(final String fileFullPath, final boolean isResource,
                                      final Size size, final Size maxSize, final int exifRotation) {
        Options options = new Options();
        // Sample sizes are computed per axis and the smaller one is used, so neither decoded
        // dimension drops below its limit. E.g. 4000x3000 into 1000x1000 gives min(2, 2) = 2,
        // decoding 2000x1500.
        if (size.exceeds(maxSize)) {
            // Scale down image to sample-size allowed.
            options.inSampleSize = Math.min(
                    computeSampleSize(size.width, maxSize.width),
                    computeSampleSize(size.height, maxSize.height)
            );
        }
        Bitmap bitmap;
        if (isResource) {
            bitmap = EncryptionManager.getInstance().decodeBitmap(fileFullPath, options);
        } else {
            bitmap = BitmapFactory.decodeFile(fileFullPath, options);
        }
        return correctBitmap(bitmap, exifRotation, maxSize);
    }

    /**
     * Read input stream to decode bmp file.
     *
     * @param inStream   The input stream to read.
     * @param size     The actual size of the content.
     * @param maxSize     The maximum size allowed for this content.
     * @param rotation The rotation (from Exif) to apply to the image to display it.
     * @return The decoded bitmap.
     */
    public static Bitmap decodeBitmap(final InputStream inStream, final Size size, final Size maxSize, final int rotation) {
        Options options = new Options();
        // Same per-axis sampling as the path-based decodeBitmap; the stream is read once.
        if (size.exceeds(maxSize)) {
            // Scale down image to sample-size allowed.
            options.inSampleSize = Math.min(
                    computeSampleSize(size.width, maxSize.width),
                    computeSampleSize(size.height, maxSize.height)
            );
        }
        Bitmap bitmap = BitmapFactory.decodeStream(inStream, null, options);
        return correctBitmap(bitmap, rotation, maxSize);
    }

    /**
     * A null bitmap is passed through unchanged.
     */
    private static Bitmap correctBitmap(final Bitmap bitmap, final int exifRotation, final Size maxSize) {
        if (bitmap != null) {
            final Size size = new Size(bitmap.getWidth(), bitmap.getHeight());
            // This runs after inSampleSize decoding, which shrinks only by powers of two and not
            // below maxSize. This step does the exact rotation and the final scale.
            if (exifRotation > 0 || size.exceeds(maxSize)) {
                Matrix matrix = new Matrix();
                // Rotation is post-applied and scale pre-applied, so the scale acts on the
                // unrotated pixels. That matches the ratio, which is computed from the unrotated
                // width and height.
                matrix.postRotate(exifRotation);
                float ratio = computeRatio(size.width, size.height, maxSize.width, maxSize.height);
                if (ratio > 0) {
                    matrix.preScale(ratio, ratio);
                }
                Bitmap resultBmp = Bitmap.createBitmap(bitmap, 0, 0,
                        bitmap.getWidth(), bitmap.getHeight(),
                        matrix, /* filter */true);
                // createBitmap can return the source instance when the matrix changes nothing. The
                // source is recycled only when a new bitmap was made; otherwise the returned
                // bitmap itself would be recycled.
                if (!resultBmp.equals(bitmap)) {
                    bitmap.recycle();
                }
                return resultBmp;
            }
        }
        return bitmap;
    }

    /**
     * Scale the bitmap so that it fits within the specified size while retaining the original aspect ratio.
     *
     * @param bitmap The bitmap to scale.
     * @param maxSize The maximum size allowed for the image.
     * @return The bitmap scaled down if it did not fit.
     */
    public static Bitmap decodeBitmap(final Bitmap bitmap, final Size maxSize) {
        // Null in gives null out. A bitmap that fits is returned as the same instance; a larger
        // one is scaled and the input is recycled.
        if (bitmap == null) {
            return null;
        }
        final Size size = new Size(bitmap.getWidth(), bitmap.getHeight());
        if (size.exceeds(maxSize)) {
            Matrix matrix = new Matrix();
            float ratio = computeRatio(size.width, size.height, maxSize.width, maxSize.height);
            if (ratio > 0) {
                matrix.preScale(ratio, ratio);
            }
            Bitmap resultBmp = Bitmap.createBitmap(bitmap, 0, 0,
                    bitmap.getWidth(), bitmap.getHeight(),
                    matrix, true);
            // A reference comparison, for the same reason as in correctBitmap: createBitmap may
            // return the input itself.
            if (resultBmp != bitmap) {
                bitmap.recycle();
            }
            return resultBmp;
        }
        return bitmap;
    }

    /**
     * Compute the ratio by which to scale the image so that it fits within the maximum size.
     *
     * @param oriWidth  The width of the original image.
     * @param oriHeight The height of the original image.
     * @param maxWidth  The maximum width allowed.
     * @param maxHeight The maximum height allowed.
     * @return A value of -1 if no resize is necessary.
     */
    public static float computeRatio(final int oriWidth, final int oriHeight, final int maxWidth, final int maxHeight) {
        // Overshoot is compared in absolute pixels, not as a proportion, and the ratio comes from
        // the axis that overshoots more; ties go to height. E.g. 4000x3000 into 1000x1000:
        // widthOver 3000 beats 2000, so the ratio is 0.25 and the result is 1000x750. A max
        // dimension of 0 or less yields a ratio of 0 or below, which callers skip with their ratio
        // > 0 check.
        int widthOver = oriWidth < maxWidth ? 0 : oriWidth - maxWidth;
        int heightOver = oriHeight < maxHeight ? 0 : oriHeight - maxHeight;
        if (widthOver > heightOver) {
            return maxWidth / (float) oriWidth;
        }
        if (heightOver > 0) {
            return maxHeight / (float) oriHeight;
        }
        // No scaling necessary.
        return -1;
    }

    /**
     * Find appropriate power of 2 to scale photo by.
     *
     * @param oriSize The dimension to use as base when calculating the sample size.
     * @param maxSize The maximum size allowed for the {@code oriSize}.
     * @return The sample size, typically a power of two.
     */
    public static int computeSampleSize(final int oriSize, final int maxSize) {
        int inSampleSize = 1;
        if (maxSize > 0 && oriSize > maxSize) {
            int size = oriSize;
            // Calculate the largest inSampleSize value that is a power of 2 and keeps the
            // dimension larger than the requested one.
            while (size > maxSize) {
                size >>= 1;
                inSampleSize <<= 1;
            }
            // The loop overshoots by one halving, so this steps back to the largest power of two
            // that keeps the decoded dimension at or above maxSize. E.g. 4000 against 1000 loops
            // down to 1000 with a sample size of 4, then backs off to 2, which decodes 2000 pixels
            // for correctBitmap to scale exactly. A maxSize of 0 or less, or an oriSize that
            // already fits, returns 1.
            inSampleSize >>= 1;
        }
        return inSampleSize;
    }

    /**
     * Immutable width and height pair, used both for image sizes and for limits.
     */
    public static class Size {
        public final int width;
        public final int height;

        public Size(int width, int height) {
            this.width = width;
            this.height = height;
        }

        /**
         * A target dimension of 0 or less leaves that axis unbounded, and equal sizes do not
         * exceed. E.g. 1200x800 exceeds 1000x0 on width, but not 0x1000.
         */
        public boolean exceeds(Size target) {
            return (target.width > 0 && this.width > target.width)
                    || (target.height > 0 && this.height > target.height);
        }

        @Override
        public String toString() {
            return String.format("Size{width=%d, height=%d}", width, height);
        }
    }
}
