/*
 * Turns an answer value from a form question into an outside action: opening a web page in the
 * in-app WebviewActivity or an external browser, writing an email, dialing, texting or playing a
 * YouTube video. launch dispatches on a LAUNCH_* code to a launchX method. Each of those builds an
 * Intent, and all but launchBrowser start it only when FeatureUtils.checkIntentSupported allows.
 * On an exception the method logs, with the value hidden when the form is held in memory, and
 * shows a toast. MultiChoiceDialog asks the user to confirm before launching, and for
 * LAUNCH_PHONE_SMS it hands over to PhoneOrSMSDialog, which lets the user pick call or text.
 */
package com.cytario.prontoforms;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.widget.Toast;

import com.cytario.prontoforms.ui.form.AbstractFormActivity;
import com.cytario.prontoforms.utils.DialogUtils;
import com.cytario.prontoforms.utils.FeatureUtils;
import com.cytario.prontoforms.utils.LogUtils;

import org.slf4j.event.Level;

public class QuestionActionLauncher {
    /**
     * Argument keys shared by both dialogs, so PhoneOrSMSDialog reads the value under the same key
     * MultiChoiceDialog stored it.
     */
    private static final String ARG_ACTION = "arg_action";
    private static final String ARG_VALUE = "arg_value";

    /**
     * Action codes passed to launch and stored in MultiChoiceDialog arguments. launch ignores
     * unknown values, and it does nothing for LAUNCH_PHONE_SMS because that code is resolved
     * through PhoneOrSMSDialog into LAUNCH_PHONE or LAUNCH_SMS.
     */
    public static final int LAUNCH_BROWSER = 0;
    public static final int LAUNCH_BROWSER_EXTERNAL = 1;
    public static final int LAUNCH_EMAIL = 2;
    public static final int LAUNCH_PHONE = 3;
    public static final int LAUNCH_SMS = 4;
    public static final int LAUNCH_PHONE_SMS = 5;
    public static final int LAUNCH_YOUTUBE = 6;

    /**
     * Confirmation dialog shown before an action runs; OK performs the action stored in its
     * arguments and Cancel only closes it.
     */
    public static class MultiChoiceDialog extends DialogFragment {

        public static MultiChoiceDialog newInstance(int action, String value) {
            MultiChoiceDialog dialog = new MultiChoiceDialog();
            Bundle args = new Bundle();
            args.putInt(ARG_ACTION, action);
            args.putString(ARG_VALUE, value);
            dialog.setArguments(args);
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.WarningDialogTitle)
                    .setMessage(R.string.IconLauncherMultipleAnswersText)
                    .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            int action = getArguments().getInt(ARG_ACTION);
                            String value = getArguments().getString(ARG_VALUE);
                            // The combined phone/SMS code cannot be launched directly, so OK opens
                            // PhoneOrSMSDialog with the same value via DialogUtils.replace,
                            // passing the tags "multichoiceaction" and "phoneorsms"; every other
                            // code goes straight to launch.
                            if (action == LAUNCH_PHONE_SMS) {
                                FragmentManager fm = getActivity().getSupportFragmentManager();
                                DialogUtils.replace(fm, PhoneOrSMSDialog.newInstance(value), "multichoiceaction", "phoneorsms");
                            } else {
                                // The host activity must be an AbstractFormActivity or this cast
                                // throws; launch reads its in-memory form state for logging and
                                // extras.
                                launch((AbstractFormActivity)getActivity(), value, action);
                            }
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.Cancel, null)
                    .create();
        }
    }

    public static class PhoneOrSMSDialog extends DialogFragment {
        public static PhoneOrSMSDialog newInstance(String value) {
            PhoneOrSMSDialog dialog = new PhoneOrSMSDialog();
            Bundle args = new Bundle();
            args.putString(ARG_VALUE, value);
            dialog.setArguments(args);
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Read once and captured by the click listener, so both items act on the same number.
            final String value = getArguments().getString(ARG_VALUE);
            return new AlertDialog.Builder(getActivity())
                    .setItems(new String[] {
                                    getString(R.string.IconLauncherPhoneCallText) + " " + value,
                                    getString(R.string.IconLauncherPhoneSMSText)
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // which is the item's index in the array above: 0 is the call entry,
                            // whose label shows the number, and 1 is the text entry. Reordering
                            // the items requires matching these cases.
                            switch(which) {
                                case 0:
                                    QuestionActionLauncher.launch((AbstractFormActivity)getActivity(), value, LAUNCH_PHONE);
                                    break;
                                case 1:
                                    QuestionActionLauncher.launch((AbstractFormActivity)getActivity(), value, LAUNCH_SMS);
                            }
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.Cancel, null)
                    .create();
        }
    }

    /**
     * Dispatches one action code to its launcher. LAUNCH_YOUTUBE parses the value into a Uri
     * first; LAUNCH_PHONE_SMS and codes not listed fall through without doing anything.
     */
    public static void launch(AbstractFormActivity activity, String value, int actionType) {
        switch(actionType) {
            case LAUNCH_BROWSER:
                launchBrowser(activity, value);
                break;
            case LAUNCH_BROWSER_EXTERNAL:
                launchBrowserExternal(activity, value);
                break;
            case LAUNCH_EMAIL:
                launchEmailClient(activity, value);
                break;
            case LAUNCH_PHONE:
                launchPhoneClient(activity, value);
                break;
            case LAUNCH_SMS:
                launchSMSClient(activity, value);
                break;
            case LAUNCH_PHONE_SMS:
                break;
            case LAUNCH_YOUTUBE:
                launchYouTubeVideo(activity, Uri.parse(value));
                break;
        }
    }

    /**
     * Overload that picks the external browser when launchExternal is true and the in-app
     * WebviewActivity otherwise.
     */
    public static void launchBrowser(AbstractFormActivity activity, String url, boolean launchExternal) {
        if (launchExternal) {
            launchBrowserExternal(activity, url);
        } else {
            launchBrowser(activity, url);
        }
    }

    /**
     * Opens the URL in WebviewActivity, passing the form's in-memory flag and timeout as extras.
     * The target is an explicit app class, so there is no checkIntentSupported step here.
     */
    public static void launchBrowser(AbstractFormActivity activity, String url) {
        try {
            Intent intent = new Intent(activity, WebviewActivity.class);
            intent.putExtra("prontoforms.intent.extra.FORM_IN_MEMORY", activity.isFormInMemory());
            intent.putExtra("prontoforms.intent.extra.IN_MEMORY_FORM_TIMEOUT", activity.getInMemoryFormTimeout());
            intent.setData(Uri.parse(url));
            activity.startActivity(intent);
        }
        catch (Exception e) {
            // When the form is in memory the URL is replaced by "<Value is hidden>" in the log;
            // every launcher below follows the same rule for its value.
            LogUtils.log(QuestionActionLauncher.class, Level.INFO, "Failed to launch internal browser activity: " + (activity.isFormInMemory() ? "<Value is hidden>" : url), e);
            Log.e(Constants.TAG, "launchBrowser()", e);
            Toast.makeText(activity, R.string.IconLauncherBrowserErrorText, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Uses an implicit VIEW intent. When FeatureUtils.checkIntentSupported returns false nothing
     * starts and no toast appears, because the toast is shown only when an exception is thrown.
     */
    public static void launchBrowserExternal(AbstractFormActivity activity, String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            if (FeatureUtils.checkIntentSupported(activity, intent)) {
                activity.startActivity(intent);
            }
        }
        catch (Exception e) {
            LogUtils.log(QuestionActionLauncher.class, Level.INFO, "Failed to launch External browser activity: " + (activity.isFormInMemory() ? "<Value is hidden>" : url), e);
            Log.e(Constants.TAG, "launchBrowserExternal()", e);
            Toast.makeText(activity, R.string.IconLauncherBrowserErrorText, Toast.LENGTH_SHORT).show();
        }
    }

    public static void launchEmailClient(AbstractFormActivity activity, String emailAddress) {
        try {
            // Uri.fromParts puts the address in the scheme-specific part, giving a mailto: URI for
            // ACTION_SENDTO; the chooser lets the user pick an email app.
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", emailAddress, null));
            if (FeatureUtils.checkIntentSupported(activity, intent)) {
                activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.IconLauncherEmailText)));
            }
        }
        catch (Exception e) {
            LogUtils.log(QuestionActionLauncher.class, Level.INFO, "Failed to launch EmailClient: " + (activity.isFormInMemory() ? "<Value is hidden>" : emailAddress), e);
            Log.e(Constants.TAG, "launchEmailClient()", e);
            Toast.makeText(activity, R.string.IconLauncherEmailErrorText, Toast.LENGTH_SHORT).show();
        }
    }

    public static void launchPhoneClient(AbstractFormActivity activity, String phoneNumber) {
        try {
            // ACTION_DIAL only fills in the dialer and does not place the call, so no call
            // permission is needed.
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.fromParts("tel", phoneNumber, null));
            if (FeatureUtils.checkIntentSupported(activity, intent)) {
                activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.IconLauncherPhoneText)));
            }
        }
        catch (Exception e) {
            LogUtils.log(QuestionActionLauncher.class, Level.INFO, "Failed to Launch PhoneClient.  PhoneNumber: " + (activity.isFormInMemory() ? "<Value is hidden>" : phoneNumber), e);
            Log.e(Constants.TAG, "launchPhoneClient()", e);
            Toast.makeText(activity, R.string.IconLauncherPhoneErrorText, Toast.LENGTH_SHORT).show();
        }
    }

    public static void launchSMSClient(AbstractFormActivity activity, String phoneNumber) {
        try {
            // Same shape as the dialer, but ACTION_SENDTO with an sms: URI opens a messaging app
            // addressed to the number. The chooser title reuses the phone label string.
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.fromParts("sms", phoneNumber, null));
            if (FeatureUtils.checkIntentSupported(activity, intent)) {
                activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.IconLauncherPhoneText)));
            }
        }
        catch (Exception e) {
            LogUtils.log(QuestionActionLauncher.class, Level.INFO, "Failed to launch SMSClient.  PhoneNumber: " + (activity.isFormInMemory() ? "<Value is hidden>" : phoneNumber), e);
            Log.e(Constants.TAG, "launchSMSClient()", e);
            Toast.makeText(activity, R.string.IconLauncherPhoneErrorText, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * First tries a vnd.youtube: URI built from the link's v query parameter; e.g. a link ending
     * in ?v=abc becomes vnd.youtube:abc. If the link has no v parameter, toString on the null
     * result throws, and the catch opens the original link with a plain VIEW intent instead. The
     * fallback runs only on an exception; if the first intent is merely unsupported, nothing
     * opens.
     */
    public static void launchYouTubeVideo(AbstractFormActivity activity, Uri uri) {
        Intent intent;

        try {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + uri.getQueryParameter("v").toString()));
            if (FeatureUtils.checkIntentSupported(activity, intent)) {
                activity.startActivity(intent);
            }
        } catch (Exception ex) {
            // Fall back to opening the original link.
            try {
                intent = new Intent(Intent.ACTION_VIEW, uri);
                if (FeatureUtils.checkIntentSupported(activity, intent)) {
                    activity.startActivity(intent);
                }
            } catch (Exception exc) {
                // Only a failure of the fallback is logged and shown to the user; the first
                // exception is not reported.
                LogUtils.log(QuestionActionLauncher.class, Level.INFO, "Failed to launch youTube video: " + (activity.isFormInMemory() ? "<Value is hidden>" : uri.toString()), exc);
                Log.e(Constants.TAG, "launchYouTubeVideo()", exc);
                Toast.makeText(activity, R.string.ErrorMessageHelpVideo, Toast.LENGTH_SHORT).show();
            }
        }
    }

}
