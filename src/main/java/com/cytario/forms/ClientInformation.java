/*
 * Gathers fixed app and device identification from the app id, BuildConfig, Build and the
 * http.agent system property at construction. The base URL, user and push flag are set afterwards.
 * getEncodedCredentials builds a Base64 credential string only when the user has both a username
 * and a token.
 */
package com.cytario.forms;

import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import com.cytario.prontoforms.BuildConfig;
import com.cytario.prontoforms.Constants;

public final class ClientInformation {
	private final String deviceId;

	private String mBaseUrl;

	private final String clientVersion;

	private final String os;

    private final String userAgent;

	private final String osVersion;

	private final String oem;

	private final String deviceType;

	private final String type;

	private final String formSolution;

	private final String installable;

	private final String model;

	private final String modelNumber;

	private User user;
	
	private boolean pushEnabled;

	public ClientInformation() {
		deviceId = Constants.getAppId();
        clientVersion = BuildConfig.VERSION_NAME;
        userAgent = System.getProperty("http.agent");
		deviceType = "Android";
		// Combines the OS release with the manufacturer and product into a single descriptive
		// string.
		oem = "Android " + Build.VERSION.RELEASE + " (" + Build.MANUFACTURER + " " + Build.PRODUCT + ")";
		type = "Android";
		os = "Android";
		osVersion = Build.VERSION.RELEASE;
		model = Build.MANUFACTURER;
		modelNumber = Build.PRODUCT;
		formSolution = "ProntoForms";
		installable = "ProntoForms - Android";
	}

	public String getDeviceType() {
		return deviceType;
	}

	public String getDeviceID() {
		return deviceId;
	}

	public String getBaseURL() {
		return mBaseUrl;
	}

	public void setBaseUrl(String baseUrl) {
		mBaseUrl = baseUrl;
	}

	public String getOEM() {
		return oem;
	}

	public String getOS() {
		return os;
	}

	public String getOSVersion() {
		return osVersion;
	}

	public String getType() {
		return type;
	}

	public String getDeviceModel() {
		return model;
	}

	public String getDeviceModelNumber() {
		return modelNumber;
	}

	public String getClientVersion() {
		return clientVersion;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public boolean hasCredentials() {
		// Both username and token must be non-empty, and a null user means no credentials.
		return (user != null && !TextUtils.isEmpty(user.username) && !TextUtils
				.isEmpty(user.token));
	}

	public String getEncodedCredentials() {
		if (hasCredentials()) {
			// The string has the form CLIENT::<username>:<appId>:<token>. NO_WRAP keeps the Base64
			// output on one line, and getBytes uses the platform default charset.
			String credentials = "CLIENT::" + user.username + ":"
					+ Constants.getAppId() + ":" + user.token;
			return Base64.encodeToString(credentials.getBytes(),
					Base64.NO_WRAP);
		} else {
			// Callers get an empty string rather than null when credentials are missing.
			return "";
		}
	}

	public String getInstallable() {
		return installable;
	}

	public String getFormSolution() {
		return formSolution;
	}

    public String getUserAgent() {
        return userAgent;
    }

    public boolean isPushEnabled() {
		return pushEnabled;
	}
	
	public void setPushEnabled(boolean pushEnabled) {
		this.pushEnabled = pushEnabled;
	}
}
