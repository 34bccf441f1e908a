package com.norvevan.bijunityplugin;

import android.app.Activity;
import android.provider.Settings;

public class OrientationUtils {

	/**
	 * True when the device's auto-rotate setting is off.
	 */
	public static boolean isLockedOrientation(Activity activity) {
		return Settings.System.getInt(activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 0;
	}
}
