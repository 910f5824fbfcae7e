/*
 * Fetches the device state from the server client and returns it in a ServiceResult; a failure is
 * logged at error level and kept as the result's exception, and the result value stays null.
 */
package com.cytario.forms.activitytasks;

import android.content.Context;

import com.ixvovex.baretask.ActivityTask;
import com.cytario.forms.manage.Client;
import com.cytario.forms.manage.DeviceState;
import com.cytario.prontoforms.utils.LogUtils;

import org.slf4j.event.Level;

public class DeviceStateTask extends ActivityTask<Void, ServiceResult<DeviceState>> {

    public DeviceStateTask(Context context) {
        super(context);
    }

    @Override
    public ServiceResult<DeviceState> doInBackground() {

        ServiceResult<DeviceState> result = new ServiceResult<>();
        try {
            Client client = Client.getInstance(getContext());
            DeviceState deviceState = client.getDeviceState();
            // This line runs only when getDeviceState returns without throwing, so this task never
            // sets both a result and an exception.
            result.setResult(deviceState);

        } catch (Exception e) {
            LogUtils.log(DeviceStateTask.class, Level.ERROR, "Failed to get device state.", e);
            result.setException(e);
        }

        return result;
    }

    @Override
    public void onCancelled(ServiceResult result) {

    }
}
