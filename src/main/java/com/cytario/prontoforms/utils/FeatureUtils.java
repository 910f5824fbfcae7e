/*
 * Checks whether the device can handle an intent or has a given hardware feature, and can tell the
 * user when it cannot. Feature checks map the FEATURE_ int codes to a FeatureDetails pair (a
 * PackageManager feature name and a message resource), then ask the package manager. A failed
 * application or feature check shows a dialog through DialogUtils on the activity's support
 * fragment manager, while a failed intent check shows a toast.
 */
package com.cytario.prontoforms.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.cytario.prontoforms.AppNotInstalledDialog;
import com.cytario.prontoforms.BasicDialog;
import com.cytario.prontoforms.R;

import java.util.ArrayList;
import java.util.List;

public final class FeatureUtils
{
	/**
	 * These codes are accepted by getSystemFeatureDetails and ensureFeature; any other int has no
	 * details.
	 */
	public static final int FEATURE_TOUCHSCREEN = 0;
	public static final int FEATURE_CAMERA = 1;
	public static final int FEATURE_LOCATION = 2;

	private FeatureUtils() { }

	public static boolean ensureApplication(FragmentActivity activity, Intent intent) {
		PackageManager packageManager = activity.getPackageManager();
		// MATCH_DEFAULT_ONLY limits the results to activities in the default category, which are
		// the ones an implicit startActivity can reach.
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		return !list.isEmpty();
	}

	public static boolean ensureApplication(FragmentActivity activity, Intent intent, String applicationUrl,
	  String applicationName)
	{
		boolean applicationAvailable = ensureApplication(activity, intent);
		if (!applicationAvailable) {
			DialogUtils.show(activity.getSupportFragmentManager(),
				AppNotInstalledDialog.newInstance(applicationUrl, applicationName), "AppNotInstalledDialog");
		}

		return applicationAvailable;
	}

	public static boolean ensureFeature(FragmentActivity activity, int feature)
	{
		FeatureDetails featureDetails = getSystemFeatureDetails(feature);

		boolean featureAvailable;
		// An unknown feature code reports unavailable but shows no dialog, because there is no
		// message to display.
		if (featureDetails != null) {
			String systemFeature = featureDetails.getSystemName();
			featureAvailable = activity.getPackageManager().hasSystemFeature(systemFeature);
		}
		else {
			featureAvailable = false;
		}

		if (featureDetails != null && !featureAvailable) {
			DialogUtils.show(activity.getSupportFragmentManager(),
				BasicDialog.newInstance(R.string.MissingFeatureTitle, featureDetails.getMessageId()),
				"MissingFeatureDialog");
		}

		return featureAvailable;
	}

	public static FeatureDetails getSystemFeatureDetails(int feature)
	{
		FeatureDetails systemFeature = null;

		switch (feature) {
		case FEATURE_TOUCHSCREEN:
			systemFeature = new FeatureDetails(PackageManager.FEATURE_TOUCHSCREEN,
			  R.string.MissingFeatureTouchscreenMessage);
			break;
		case FEATURE_CAMERA:
			systemFeature = new FeatureDetails(PackageManager.FEATURE_CAMERA,
			  R.string.MissingFeatureCameraMessage);
			break;
		case FEATURE_LOCATION:
			systemFeature = new FeatureDetails(PackageManager.FEATURE_LOCATION,
			  R.string.MissingFeatureLocationMessage);
			break;
		}

		return systemFeature;
	}


	/**
	 * Convenience form that always shows the toast hint when the intent cannot be handled.
	 */
	public static boolean checkIntentSupported(Context context, Intent intent)
	{
		return checkIntentSupported(context, intent, true);
	}

	public static boolean checkIntentSupported(Context context, Intent intent, boolean showHint)
	{
		// resolveActivity returns null when no activity can take the intent.
		if (intent.resolveActivity(context.getPackageManager()) == null) {
			if (showHint) {
				String disabledFeatureText = context.getString(R.string.disabled_feature_text);
				Toast.makeText(context, disabledFeatureText, Toast.LENGTH_SHORT).show();
			}
			return false;
		}
		else {
			return true;
		}
	}

	public static List<String> getAllSupportedPackages(Context context, Intent intent)
	{
		List<String> packages = new ArrayList<>();
		PackageManager packageManager = context.getPackageManager();
		List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(intent,
		  PackageManager.MATCH_DEFAULT_ONLY);

		// Adds one entry per matching activity, so a package with several matching activities
		// appears more than once.
		for (ResolveInfo info : resolveInfos) {
			packages.add(info.activityInfo.packageName);
		}

		return packages;
	}


	/**
	 * Pairs the feature name passed to hasSystemFeature with the message shown when that feature
	 * is missing. It can be built only inside FeatureUtils because its constructor is private.
	 */
	public static class FeatureDetails
	{
		private final String systemName;
		private final int messageId;

		private FeatureDetails(String systemName, int messageId)
		{
			this.systemName = systemName;
			this.messageId = messageId;
		}

		public String getSystemName()
		{
			return systemName;
		}

		public int getMessageId()
		{
			return messageId;
		}
	}
}
