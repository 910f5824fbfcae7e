/*
 * Registers the device through the server client and reports only success or failure: the returned
 * ServiceResult carries no value, and any exception from the client is logged at error level and
 * stored in it.
 */
package com.cytario.forms.activitytasks;

import android.content.Context;

import com.ixvovex.baretask.ActivityTask;
import com.cytario.forms.manage.Client;
import com.cytario.prontoforms.utils.LogUtils;

import org.slf4j.event.Level;

public class RegisterDeviceTask extends ActivityTask<Void, ServiceResult> {

    public RegisterDeviceTask(Context context) {
        super(context);
    }

    @Override
    public ServiceResult doInBackground() {
        ServiceResult result = new ServiceResult(); // no specific result, success / failure only
        try {
            Client client = Client.getInstance(getContext());
            // Success means no exception was stored, which is what isSuccessful checks.
            client.registerDevice();
        } catch (Exception e) {
            LogUtils.log(RegisterDeviceTask.class, Level.ERROR, "Failed to register device.", e);
            result.setException(e);
        }
        return result;
    }

    @Override
    public void onCancelled(ServiceResult serviceResult) {
    }
}
