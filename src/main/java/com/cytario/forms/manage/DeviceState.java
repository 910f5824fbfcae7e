/*
 * Holds the serializable device, user and team status that Reconciler.getDeviceState returns
 * through Client. The predicate methods derive decisions from the raw fields. The device state
 * string is compared case-insensitively against three state constants. The forced-action array is
 * searched for each action constant. The two device counts decide whether another device may be
 * used. Setters exist only for some fields, so the remaining fields are filled by whatever builds
 * the object.
 */
package com.cytario.forms.manage;

import android.text.TextUtils;

import com.cytario.prontoforms.utils.StringUtil;

import java.io.Serializable;

public class DeviceState implements Serializable {

    /**
     * Values compared against deviceState, ignoring case. A null state, or any other string, makes
     * isActive, isNeverUsed and isPast all return false.
     */
    public static final String STATE_PAST = "Past";
    public static final String STATE_ACTIVE = "Active";
    public static final String STATE_NEVER_USED = "NeverUsed";

    /**
     * Action names that the is...Required methods look for inside forcedActions, each through
     * StringUtil.contains.
     */
    public static final String ACTION_RESET_DEVICE = "ResetDevice";
    public static final String ACTION_RESET_FORMS = "ResetForms";
    public static final String ACTION_SEND_LOGS = "SendLogs";
    public static final String ACTION_SEND_STRANDED_OUTBOX_ITEMS = "SendStrandedOutboxItems";

    private String deviceState;
    /**
     * The two counts are boxed so an absent value can stay null; isDeviceAllowed treats a null
     * count as no limit.
     */
    private Integer deviceAllowedCount;
    private Integer deviceActiveCount;
    private boolean deviceAllowedReactivate;
    private String userRole;
    private boolean userVerified;
    private String teamState;
    private String teamTier;
    private Integer teamTrialDaysRemaining;
    private String [] forcedActions;
    private String forcedLogLevel;
    private String [] teamAlphaFeatures;

    private PasswordPolicy passwordPolicy;
    private boolean passwordExpired;
    private boolean requireMobilePasscodeLock;

    public String getDeviceState() {
        return deviceState;
    }

    public void setDeviceState(String deviceState) {
        this.deviceState = deviceState;
    }

    public Integer getDeviceAllowedCount() {
        return deviceAllowedCount;
    }

    /**
     * The parameter is a primitive int that is autoboxed, so calling the setter can never put the
     * count back to null.
     */
    public void setDeviceAllowedCount(int deviceAllowedCount) {
        this.deviceAllowedCount = deviceAllowedCount;
    }

    public Integer getDeviceActiveCount() {
        return deviceActiveCount;
    }

    public void setDeviceActiveCount(int deviceActiveCount) {
        this.deviceActiveCount = deviceActiveCount;
    }

    public boolean isDeviceAllowedReactivate() {
        return deviceAllowedReactivate;
    }

    public void setDeviceAllowedReactivate(boolean deviceAllowedReactivate) {
        this.deviceAllowedReactivate = deviceAllowedReactivate;
    }

    public String getUserRole() {
        return userRole;
    }

    public void setUserRole(String userRole) {
        this.userRole = userRole;
    }

    public boolean isUserVerified() {
        return userVerified;
    }

    public void setUserVerified(boolean userVerified) {
        this.userVerified = userVerified;
    }

    public String getTeamState() {
        return teamState;
    }

    public void setTeamState(String teamState) {
        this.teamState = teamState;
    }

    public String getTeamTier() {
        return teamTier;
    }

    public void setTeamTier(String teamTier) {
        this.teamTier = teamTier;
    }

    public int getTeamTrialDaysRemaining() {
        return teamTrialDaysRemaining;
    }

    public void setTeamTrialDaysRemaining(int teamTrialDaysRemaining) {
        this.teamTrialDaysRemaining = teamTrialDaysRemaining;
    }

    public boolean isPasswordExpired() {
        return passwordExpired;
    }

    public PasswordPolicy getPasswordPolicy() {
        return passwordPolicy;
    }

    public boolean isActive() {
        return deviceState != null && deviceState.equalsIgnoreCase(STATE_ACTIVE);
    }

    public boolean isNeverUsed() {
        return deviceState != null && deviceState.equalsIgnoreCase(STATE_NEVER_USED);
    }

    public boolean isPast() {
        return deviceState != null && deviceState.equalsIgnoreCase(STATE_PAST);
    }

    /**
     * Allowed only while the active count is strictly below the allowed count. For example, active
     * 2 with allowed 3 gives true, and active 3 with allowed 3 gives false. If either count is
     * null, the result is true.
     */
    public boolean isDeviceAllowed() {
        return deviceActiveCount == null || deviceAllowedCount == null || deviceActiveCount < deviceAllowedCount;
    }

    /**
     * Returns the same field as isDeviceAllowedReactivate.
     */
    public boolean isDeviceAllowReactivate() {
        return deviceAllowedReactivate;
    }

    public String getForcedLogLevel() {
        return forcedLogLevel;
    }

    public String[] getForcedActions() {
        return forcedActions;
    }

    /**
     * Because && binds tighter than ||, this reads as (non-empty actions) or (non-empty log
     * level). An empty array with a non-empty log level therefore still returns true.
     */
    public boolean hasForcedState() {
        return forcedActions != null && forcedActions.length > 0 || !TextUtils.isEmpty(forcedLogLevel);
    }

    /**
     * Membership is decided by StringUtil.contains on the raw array, which may be null if the
     * server sent no actions.
     */
    public boolean isResetFormsRequired() {
        return StringUtil.contains(forcedActions, ACTION_RESET_FORMS);
    }

    public boolean isResetDeviceRequired() {
        return StringUtil.contains(forcedActions, ACTION_RESET_DEVICE);
    }

    public boolean isSendLogsRequired() {
        return StringUtil.contains(forcedActions, ACTION_SEND_LOGS);
    }

    public boolean isSendStrandedOutboxItemsRequired() {
        return StringUtil.contains(forcedActions, ACTION_SEND_STRANDED_OUTBOX_ITEMS);
    }


    public String[] getTeamAlphaFeatures() {
        return teamAlphaFeatures;
    }

    public boolean isRequireMobilePasscodeLock() {
        return requireMobilePasscodeLock;
    }
}
