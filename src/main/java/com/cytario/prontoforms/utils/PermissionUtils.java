/*
 * Static helpers for Android runtime permissions. Checks go through ContextCompat and turn the
 * platform result into a boolean, and the ensure methods request permissions only when a check
 * fails. The snackbar helper builds a denial message whose action either opens the app's system
 * settings page or calls ensurePermission again. The ensure methods return at once: false means a
 * request was dispatched, and the outcome arrives later through the activity's or fragment's
 * permission result callback with the given request code.
 */
package com.cytario.prontoforms.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.cytario.prontoforms.R;

public class PermissionUtils {

    public static boolean hasPermission(Context context, String permission) {
        return checkPermissionGranted(ContextCompat.checkSelfPermission(context, permission));
    }

    /**
     * Stops at the first permission not granted; an empty array returns true because the loop
     * never runs.
     */
    public static boolean hasPermissions(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (!hasPermission(context, permission)) {
                return false;
            }
        }
        return true;
    }

    public static boolean shouldDisplayRationale(Activity activity, String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(
                activity, permission);
    }

    /**
     * Requests permissions if not granted
     */
    public static boolean ensurePermissions(Activity activity, String[] permissions, int requestCode) {
        // If any permission is missing, the whole array is requested, including ones already
        // granted; true is returned only when every one was granted before the call.
        if (!hasPermissions(activity, permissions)) {
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
            return false;
        } else {
            return true;
        }
    }

    public static boolean ensurePermission(Activity activity, String permission, int requestCode) {
        if (!hasPermission(activity, permission)) {
            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Requesting through the fragment rather than its activity delivers the result to the
     * fragment's own permission callback.
     */
    public static boolean ensurePermission(Fragment fragment, String permission, int requestCode) {
        if (!hasPermission(fragment.getContext(), permission)) {
            fragment.requestPermissions(new String[]{permission}, requestCode);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Creates a snackbar informing the user that the requested permission was denied
     */
    public static Snackbar createPermissionDeniedSnackbar(final Activity activity, View view,
                                                          final String permission) {

        // The action depends on the rationale check: when it returns false the button reads
        // Settings and opens the app details page, otherwise it reads Enable and requests the
        // permission again.
        final boolean neverAskAgain = !shouldDisplayRationale(activity, permission);

        return Snackbar.make(view, getPermissionDisabledText(activity, permission), Snackbar.LENGTH_LONG)
                .setAction(neverAskAgain ? R.string.Settings : R.string.Enable, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (neverAskAgain) {
                            // Open permissions page
                            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The "package" scheme with this app's package name points the details
                            // screen at this app.
                            intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
                            activity.startActivity(intent);
                        } else {
                            // Request code 0 is fixed here, so the callback that receives the
                            // result sees 0 rather than any code the caller used elsewhere.
                            ensurePermission(activity, permission, 0); // don't need request code
                        }
                    }
                });
    }

    /**
     * Maps a permission to its denial message, with read and write variants sharing one text; for
     * example READ_CONTACTS and WRITE_CONTACTS both give permission_denied_contacts. Any other
     * permission, including null, throws IllegalArgumentException, so
     * createPermissionDeniedSnackbar throws too for such input.
     */
    public static String getPermissionDisabledText(Context context, String permission) {
        int messageId = 0;
        if (Manifest.permission.CAMERA.equals(permission)) {
            messageId = R.string.permission_denied_camera;
        } else if (Manifest.permission.READ_CONTACTS.equals(permission)
                || Manifest.permission.WRITE_CONTACTS.equals(permission)) {
            messageId = R.string.permission_denied_contacts;
        } else if (Manifest.permission.READ_EXTERNAL_STORAGE.equals(permission)
                || Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)) {
            messageId = R.string.permission_denied_storage;
        } else if (Manifest.permission.ACCESS_COARSE_LOCATION.equals(permission)
                || Manifest.permission.ACCESS_FINE_LOCATION.equals(permission)) {
            messageId = R.string.permission_denied_location;
        } else if (Manifest.permission.RECORD_AUDIO.equals(permission)) {
            messageId = R.string.permission_denied_microphone;
        } else {
            throw new IllegalArgumentException("Unknown permission: " + permission);
        }

        return context.getString(messageId);
    }

    /**
     * True only when the value equals PackageManager.PERMISSION_GRANTED; any other value gives
     * false.
     */
    public static boolean checkPermissionGranted(int requestCode) {
        return requestCode == PackageManager.PERMISSION_GRANTED;
    }
}
