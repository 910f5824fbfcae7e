/*
 * Logs in with a username and password. The client's auth token is passed to user settings and the
 * SAML flag is cleared, then the device state is fetched with the same client and wrapped in a
 * LoginResult. Any failure is logged at debug level with the username and kept as the result's
 * exception.
 */
package com.cytario.forms.activitytasks;

import android.content.Context;

import com.ixvovex.baretask.ActivityTask;
import com.cytario.forms.manage.Client;
import com.cytario.forms.manage.DeviceState;
import com.cytario.forms.manage.models.AuthToken;
import com.cytario.prontoforms.UserSettings;
import com.cytario.prontoforms.utils.LogUtils;

import org.slf4j.event.Level;

public class LoginTask extends ActivityTask<Void, ServiceResult<LoginTask.LoginResult>> {

    private final String mUsername;
    private final String mPassword;

    public LoginTask(Context context, String username, String password) {
        super(context);
        mUsername = username;
        mPassword = password;
    }

    @Override
    public ServiceResult<LoginResult> doInBackground() {

        ServiceResult<LoginResult> result = new ServiceResult<>();
        try {
            Client client = Client.getInstance(getContext());
            AuthToken tokenObj = client.getAuthToken(mUsername, mPassword);
            String token = tokenObj.getAuthToken();
            // The token is stored before the device state request and is not cleared on failure,
            // so a failed getDeviceState still leaves the new token set.
            UserSettings.getInstance().setToken(token);
            UserSettings.getInstance().setSAMLAuthenticated(false);

            DeviceState deviceState = client.getDeviceState();
            result.setResult(new LoginResult(deviceState));

        } catch (Exception e) {
            LogUtils.log(LoginTask.class, Level.DEBUG, "Failed to get user login token for: " + mUsername, e);
            result.setException(e);
        }
        return result;
    }

    @Override
    public void onCancelled(ServiceResult result) {
    }

    /**
     * Holds the device state fetched after login; the constructor is private, so only LoginTask
     * creates it.
     */
    public static class LoginResult {

        private DeviceState mDeviceState;

        private LoginResult(DeviceState deviceState) {
            mDeviceState = deviceState;
        }

        public DeviceState getDeviceState() {
            return mDeviceState;
        }
    }
}
