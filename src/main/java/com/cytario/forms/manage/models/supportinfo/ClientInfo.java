/*
 * Mutable holder pairing a SupportInfo with device identifiers and a Google client id. Each field
 * has a plain getter and setter with no validation, so any of them may be null and they are set
 * independently of one another.
 */
package com.cytario.forms.manage.models.supportinfo;

public class ClientInfo {
    private SupportInfo supportInfo;
    private String deviceId;
    private String devicePushId;
    private String googleClientId;

    public SupportInfo getSupportInfo() {
        return supportInfo;
    }
    public void setSupportInfo(SupportInfo supportInfo) {
        this.supportInfo = supportInfo;
    }

    public String getDeviceId() {
        return deviceId;
    }
    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDevicePushId() {
        return devicePushId;
    }
    public void setDevicePushId(String devicePushId) {
        this.devicePushId = devicePushId;
    }

    public String getGoogleClientId() {
        return googleClientId;
    }
    public void setGoogleClientId(String googleClientId) {
        this.googleClientId = googleClientId;
    }
}
