/*
 * Background task that exchanges a server auth code, together with a username and password, for an
 * AuthToken through Client.getGoogleAuthToken. Any exception is logged and stored in the returned
 * ServiceResult instead of being thrown, so the receiver must check the result for an exception
 * before using the token.
 */
package com.cytario.prontoforms.ui;

import android.content.Context;

import com.ixvovex.baretask.ActivityTask;
import com.cytario.forms.activitytasks.ServiceResult;
import com.cytario.forms.manage.Client;
import com.cytario.forms.manage.models.AuthToken;
import com.cytario.prontoforms.utils.LogUtils;

import org.slf4j.event.Level;

public class ServerAuthCodeAsyncTask extends ActivityTask<Void, ServiceResult> {

    private final String mServerAuthCode;
    private final String mUsername;
    private final String mPassword;

    public ServerAuthCodeAsyncTask(Context context, String serverAuthCode, String username, String password){
        super(context);
        mServerAuthCode = serverAuthCode;
        mUsername = username;
        mPassword = password;
    }

    @Override
    public ServiceResult<AuthToken> doInBackground() {
        ServiceResult<AuthToken> result = new ServiceResult<AuthToken>();
        try {
            AuthToken authToken = Client.getInstance(getContext()).getGoogleAuthToken(mServerAuthCode, mUsername, mPassword);
            result.setResult(authToken);
        } catch (Exception ex) {
            LogUtils.log(ServerAuthCodeAsyncTask.class, Level.ERROR, "Failed to get user Google login token.", ex);
            result.setException(ex);
        }
        return result;
    }

    @Override
    public void onCancelled(ServiceResult result) {
        // NOP
    }
}
