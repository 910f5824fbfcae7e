/*
 * Runs at process start to set up the app before any screen opens. onCreate initializes Constants,
 * logs the debug flag, version, device ID and a device summary from getDeviceInfo, then
 * initializes settings, encryption, attachment, application and geo stores. It logs a start banner
 * and the user settings, creates the reconcile notification channel, and finally initializes
 * ApplicationManager and calls printItemsCountAsync on ApplicationStore.
 */
package com.cytario.prontoforms;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import com.cytario.forms.manage.ApplicationManager;
import com.cytario.forms.manage.ApplicationStore;
import com.cytario.forms.manage.AttachmentStore;
import com.cytario.forms.manage.EncryptionManager;
import com.cytario.prontoforms.utils.LangUtils;
import com.cytario.prontoforms.utils.LogUtils;

import org.slf4j.event.Level;

public class ProntoFormsApplication extends Application {

    /**
     * ID under which createNotificationChannel registers the reconcile channel; public so other
     * code can name the same channel.
     */
    public static final String NOTIFICATION_CHANNEL_ID_RECONCILE = "NOTIFICATION_CHANNEL_ID_RECONCILE";

    @Override
    public void onCreate() {
        super.onCreate();

        // Initialize the constants.
        Constants.init(this);

        // Output useful or even necessary debug information.
        LogUtils.log(ProntoFormsApplication.class, Level.INFO,"Debug     : " + ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE));
        // The debug line above is true when FLAG_DEBUGGABLE is set in the application flags;
        // version name and code come from BuildConfig.
        LogUtils.log(ProntoFormsApplication.class, Level.INFO,"Version   : " + BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ")");
        // Constants.init runs before this block because this line reads Constants.getAppId().
        LogUtils.log(ProntoFormsApplication.class, Level.INFO,"DeviceID  : " + Constants.getAppId());
        LogUtils.log(ProntoFormsApplication.class, Level.INFO,"DeviceInfo: " + getDeviceInfo());

        // Initialize the stores, managers and such.
        UserSettings.init(this);
        EncryptionManager.initialize(this);
        AttachmentStore.initialize(this);
        ApplicationStore.initialize(this);
        GeoManager.init(this);

        // Add some space to the log in a visual attempt to seperate application instances.
        LogUtils.log(ProntoFormsApplication.class, Level.INFO,  " ");
        LogUtils.log(ProntoFormsApplication.class, Level.INFO,  " ");
        LogUtils.log(ProntoFormsApplication.class, Level.INFO,  " ");
        LogUtils.log(ProntoFormsApplication.class, Level.INFO, "*****************************");
        LogUtils.log(ProntoFormsApplication.class, Level.INFO, "*   Application launching   *");
        LogUtils.log(ProntoFormsApplication.class, Level.INFO, "*****************************");
        LogUtils.log(ProntoFormsApplication.class, Level.INFO, "ProntoForms Android Client");
        // Reads the UserSettings set up by UserSettings.init earlier in this method and logs them
        // under the banner.
        UserSettings.getInstance().log();

        createNotificationChannel();

        ApplicationManager.initialize(this);
        // Called after ApplicationStore and ApplicationManager have both been initialized in this
        // method.
        ApplicationStore.getInstance().printItemsCountAsync();

    }

    /**
     * Builds one line: manufacturer, brand in parentheses only when it differs, model, then device
     * and product only when each differs from the value before it. E.g. MANUFACTURER "M", BRAND
     * "B", MODEL "X", DEVICE "d", PRODUCT "p", release "9", SDK 28 gives "M (B) - X (d/p) OS: 9
     * (API 28)"; if DEVICE equals MODEL the whole parenthesis is dropped, giving "M (B) - X OS: 9
     * (API 28)".
     */
    private static String getDeviceInfo() {
        final StringBuilder sb = new StringBuilder();
        sb.append(Build.MANUFACTURER);
        if (!LangUtils.equals(Build.MANUFACTURER, Build.BRAND)) {
            sb.append(" (")
                    .append(Build.BRAND)
                    .append(')');
        }

        sb.append(" - ")
                .append(Build.MODEL);
        if (!LangUtils.equals(Build.MODEL, Build.DEVICE)) {
            sb.append(" (")
                    .append(Build.DEVICE);

            if (!LangUtils.equals(Build.DEVICE, Build.PRODUCT)) {
                sb.append('/')
                        .append(Build.PRODUCT);
            }
            sb.append(')');
        }

        sb.append(" OS: ")
                .append(Build.VERSION.RELEASE)
                .append(" (API ")
                .append(Build.VERSION.SDK_INT)
                .append(')');

        return sb.toString();
    }

    /**
     * Notification channels exist only from API 26 (O), so older versions skip this. Calling it on
     * every start is allowed: registering an existing channel ID keeps that channel and the user's
     * settings for it.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.notification_channel_name_reconcile);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID_RECONCILE, name, importance);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

}
