package com.cytario.forms.manage;

/**
 * The device state does not allow this device to be used (no free seat, or reactivation needed).
 */
public class DeviceStateException extends Exception {

    private static final long serialVersionUID = 1L;

    private final DeviceState mDeviceState;

    public DeviceStateException(DeviceState deviceState) {
        super("Device state: " + (deviceState == null ? null : deviceState.getDeviceState()));
        mDeviceState = deviceState;
    }

    public DeviceState getDeviceState() {
        return mDeviceState;
    }
}
