/*
 * Asks the server client to change the user's password and stores the returned token in user
 * settings when the token is non-empty. Any exception from the client or from reading the token is
 * logged and returned inside the ServiceResult instead of being thrown, so callers should check
 * isSuccessful before reading the token.
 */
package com.cytario.forms.activitytasks;

import android.content.Context;
import android.text.TextUtils;

import com.ixvovex.baretask.ActivityTask;
import com.cytario.forms.manage.Client;
import com.cytario.forms.manage.models.AuthToken;
import com.cytario.prontoforms.UserSettings;
import com.cytario.prontoforms.utils.LogUtils;

import org.slf4j.event.Level;

public class ChangePasswordTask extends ActivityTask<Void, ServiceResult<AuthToken>> {

    private final String mOldPassword;
    private final String mPassword;

    public ChangePasswordTask(Context context, String oldPassword, String password) {
        super(context);
        mOldPassword = oldPassword;
        mPassword = password;
    }

    @Override
    public ServiceResult<AuthToken> doInBackground() {

        ServiceResult<AuthToken> result = new ServiceResult<>();
        try {
            Client client = Client.getInstance(getContext());
            AuthToken tokenObj = client.changePassword(mOldPassword, mPassword);
            String token = tokenObj.getAuthToken();
            // An empty or null token leaves the stored token unchanged, but the token object is
            // still returned as the result.
            if (!TextUtils.isEmpty(token)) {
                UserSettings.getInstance().setToken(token);
            }
            result.setResult(tokenObj);

        } catch (Exception e) {
            LogUtils.log(ChangePasswordTask.class, Level.ERROR, "Failed change password.", e);
            result.setException(e);
        }
        return result;
    }

    @Override
    public void onCancelled(ServiceResult result) {

    }
}
