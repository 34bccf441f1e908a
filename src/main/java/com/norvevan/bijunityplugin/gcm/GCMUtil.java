package com.norvevan.bijunityplugin.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.norvevan.bijunityplugin.PluginDefaults;

/**
 * The remote notification settings and the GCM registration id, kept in the "GCM" preferences
 * that the push SDK's handler reads too.
 */
public class GCMUtil {

	private static final String TAG = "GCMUtil";
	private static final String PREFERENCES = "GCM";
	private static final String KEY_DISPLAY_DIALOG = "display_dialog";
	private static final String KEY_APP_RUNNING = "app_running";
	private static final String KEY_REGISTRATION_ID = "registration_id";

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	public static boolean getAppRunning(Context context) {
		return getPreferences(context).getBoolean(KEY_APP_RUNNING, false);
	}

	public static void setAppRunning(Context context, boolean running) {
		getPreferences(context).edit().putBoolean(KEY_APP_RUNNING, running).apply();
	}

	/**
	 * The user's remote notification switch; on until the user turns it off.
	 */
	public static boolean getDisplayDialog(Context context) {
		return getPreferences(context).getBoolean(KEY_DISPLAY_DIALOG, true);
	}

	public static void setDisplayDialog(Context context, boolean display) {
		getPreferences(context).edit().putBoolean(KEY_DISPLAY_DIALOG, display).apply();
	}

	/**
	 * The stored registration id, "" when there is none yet.
	 */
	public static String getRegistrationId(Context context) {
		return getPreferences(context).getString(KEY_REGISTRATION_ID, "");
	}

	/**
	 * When no registration id is stored, asks GCM for one on a background thread and stores it.
	 */
	public static void register(Context context) {
		final Context appContext = context.getApplicationContext();
		if (!"".equals(getRegistrationId(appContext))) {
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String senderId = appContext.getString(PluginDefaults.getResourceIdentifier(appContext, "gcm_sender_id", PluginDefaults.Type.STRING));
					String id = GoogleCloudMessaging.getInstance(appContext).register(senderId);
					getPreferences(appContext).edit().putString(KEY_REGISTRATION_ID, id).apply();
					Log.i(TAG, "GCM registered: " + id);
				} catch (Exception e) {
					Log.w(TAG, "GCM registration failed.", e);
				}
			}
		}).start();
	}
}
