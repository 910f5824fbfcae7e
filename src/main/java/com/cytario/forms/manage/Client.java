/*
 * Wraps calls to the server, made through a Reconciler, behind one shared instance. Each public
 * method checks first that the device has an active, connected network. It then registers the
 * device if the user settings say it is not yet registered, and only after that forwards the
 * request to the reconciler. Registration therefore happens lazily on the first such call. The
 * reconciler receives the restriction settings once, when the instance is constructed.
 */
package com.cytario.forms.manage;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.prontoforms.mobileforms.R;
import com.cytario.forms.manage.models.AuthToken;
import com.cytario.forms.manage.models.supportinfo.SupportInfo;
import com.cytario.prontoforms.Constants;
import com.cytario.prontoforms.RestrictionSettings;
import com.cytario.prontoforms.UserSettings;

public class Client {

    private static Client INSTANCE;

    private Context mContext;
    private Reconciler mReconciler;
    private UserSettings mUserSettings;

    /**
     * Only the first call builds the instance, using the context passed then; contexts passed on
     * later calls are ignored.
     */
    public static final Client getInstance(Context context) {
        if (INSTANCE == null)
            INSTANCE = new Client(context);

        return INSTANCE;
    }

    private Client(Context context)
    {
        mContext = context;
        mReconciler = new Reconciler();
        mReconciler.setRestrictionSettings(RestrictionSettings.getInstance(mContext));
        mUserSettings = UserSettings.getInstance();
    }

    /**
     * Once a user is authenticated, a new login is accepted only for the same username. A
     * different name fails with InvalidUsernameException before any network or registration step
     * runs.
     */
    public AuthToken getAuthToken(String username, String password) throws NotConnectedException, ServerException, InvalidUsernameException {
        if(mUserSettings.isAuthenticated() && !TextUtils.equals(mUserSettings.getUsername(), username)){
            throw new InvalidUsernameException();
        }

        // Empty credentials are rejected before contacting the server
        if(TextUtils.isEmpty(username) || TextUtils.isEmpty(password)){
            // The rejection is raised as the same ServerException type a server failure would
            // produce, tagged "SecurityError" and carrying the localized authentication-failure
            // message.
            throw new ServerException(new ServerError("SecurityError", mContext.getString(R.string.ErrorMessageAuthFailure)));
        }
        ensureNetworkConnection();
        ensureDeviceRegistered();

        AuthToken token = mReconciler.getLoginToken(username, password);
        return token;
    }

    /**
     * Unlike getAuthToken, this path has no username-match check and no empty-input check;
     * validation is left to the reconciler.
     */
    public AuthToken getGoogleAuthToken(String username, String idToken, String serverAuthCode) throws NotConnectedException, ServerException {
        ensureNetworkConnection();
        ensureDeviceRegistered();

        AuthToken token = mReconciler.getGoogleLoginToken(username, idToken, serverAuthCode);
        return token;
    }

    public DeviceState getDeviceState() throws NotConnectedException, ServerException {
        ensureNetworkConnection();
        ensureDeviceRegistered();

        return mReconciler.getDeviceState();
    }

    /**
     * Performs only the two guard steps. On a device that is already registered, the only effect
     * is the connectivity check.
     */
    public void registerDevice() throws NotConnectedException, ServerException{
        ensureNetworkConnection();
        ensureDeviceRegistered();
    }

    public AuthToken changePassword(String oldPassword, String newPassword) throws NotConnectedException, ServerException{
        ensureNetworkConnection();
        ensureDeviceRegistered();

        return mReconciler.changePassword(oldPassword, newPassword);
    }

    /**
     * Registration runs only when the settings report the device as unregistered. Support info
     * from the response is stored unless it is null or the ignore_support_info resource flag is
     * true.
     */
    private void ensureDeviceRegistered() throws ServerException {
        if (!mUserSettings.isDeviceRegistered()) {
            SupportInfo supportInfo = mReconciler.register().getSupportInfo();
            if(supportInfo != null && !Constants.getBoolean(R.bool.ignore_support_info))
                UserSettings.getInstance().setSupportInfo(supportInfo);
        }
    }

    /**
     * Throws when there is no active network at all, or when the active network reports it is not
     * connected.
     */
    private void ensureNetworkConnection() throws NotConnectedException {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()){
            throw new NotConnectedException();
        }
    }
}
