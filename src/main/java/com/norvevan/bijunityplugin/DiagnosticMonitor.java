/*
 * Keeps the latest battery, network and memory readings in volatile static fields that the getters
 * return. register starts a loop on the main looper that refreshes the network and memory readings
 * and logs them under a marker every waitTime ms. It also adds a battery receiver on the
 * application context, which updates the battery reading from ACTION_BATTERY_CHANGED broadcasts.
 * unregister stops the loop and removes the receiver. register is synchronized and tears down any
 * earlier loop and receiver first, so at most one of each is active.
 */
package com.norvevan.bijunityplugin;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;

/**
 * Follows the battery level, the network type and its signal level, and the app's memory.
 * Readings: battery and signal 0..1, network type 0 none, 1 Wi-Fi, 2 mobile, memory in MB.
 */
public class DiagnosticMonitor {

	private static final String LOG_TAG = "DiagnosticMonitor";
	private static final int SIGNAL_NONE = 0;
	private static final int SIGNAL_WIFI = 1;
	private static final int SIGNAL_MOBILE = 2;
	private static final int SIGNAL_LEVELS = 5;

	/**
	 * Volatile because the main-looper loop and the battery receiver write these fields while the
	 * getters may be called from other threads.
	 */
	private static volatile float mBatteryPower = 0f;
	private static volatile float mSignalStrength = 0f;
	private static volatile int mSignalType = SIGNAL_NONE;
	private static volatile float mUsedMemory = 0f;

	/**
	 * Set together by register and cleared together by unregister; mHandler being non-null marks
	 * an active registration.
	 */
	private static Context mContext = null;
	private static Handler mHandler = null;
	private static Runnable mRefresh = null;

	private static final BroadcastReceiver mBatteryReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
			// Missing extras arrive as -1, and a zero scale would divide by zero, so such
			// broadcasts keep the previous value; level 80 of scale 200 gives 0.4.
			if (0 <= level && 0 < scale) {
				mBatteryPower = level / (float) scale;
			}
		}
	};

	public static float getBatteryPower() {
		return mBatteryPower;
	}

	public static float getSignalStrength() {
		return mSignalStrength;
	}

	public static int getSignalType() {
		return mSignalType;
	}

	public static float getUsedMemory() {
		return mUsedMemory;
	}

	/**
	 * Starts from "none" with strength 0, so a disconnected or unknown network type reports type 0
	 * and strength 0.
	 */
	private static void refresh(Context context) {
		int type = SIGNAL_NONE;
		float strength = 0f;
		NetworkInfo ni = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		if (ni != null && ni.isConnected()) {
			if (ni.getType() == ConnectivityManager.TYPE_WIFI) {
				type = SIGNAL_WIFI;
				WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				// calculateSignalLevel maps the RSSI to 0..4, and dividing by 4 gives 0..1; an
				// RSSI of -50 falls in the top level and yields 1.0.
				strength = WifiManager.calculateSignalLevel(wm.getConnectionInfo().getRssi(), SIGNAL_LEVELS) / (float) (SIGNAL_LEVELS - 1);
			} else if (ni.getType() == ConnectivityManager.TYPE_MOBILE) {
				type = SIGNAL_MOBILE;
				// TelephonyManager.getSignalStrength exists only from API 28; on older devices a
				// mobile connection reports strength 0.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
					SignalStrength ss = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSignalStrength();
					strength = ss == null ? 0f : ss.getLevel() / (float) (SIGNAL_LEVELS - 1);
				}
			}
		}
		// Type and strength are written only after both are computed, so a reader never sees a
		// half-updated pair from this method.
		mSignalType = type;
		mSignalStrength = strength;
		mUsedMemory = MemoryMonitor.getUsedMemory();
	}

	public static synchronized void register(Activity activity, final String marker, final int waitTime) {
		// Clears any previous loop and receiver so that repeated calls do not stack loops or
		// register the receiver twice.
		unregister(activity);
		// The application context outlives the activity, so the receiver and the loop do not keep
		// the activity alive.
		final Context context = activity.getApplicationContext();
		context.registerReceiver(mBatteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		final Handler handler = new Handler(Looper.getMainLooper());
		mRefresh = new Runnable() {
			@Override
			public void run() {
				refresh(context);
				Log.i(LOG_TAG, BIJUnity.toSS(marker) + " battery=" + mBatteryPower + " signal=" + mSignalType + "/" + mSignalStrength + " memory=" + mUsedMemory);
				// The runnable reposts itself, so it keeps running every waitTime ms until
				// unregister removes its callbacks.
				handler.postDelayed(this, waitTime);
			}
		};
		mContext = context;
		mHandler = handler;
		// The first refresh runs at once on the calling thread; later refreshes run on the main
		// thread.
		mRefresh.run();
	}

	public static synchronized void unregister(Activity activity) {
		if (mHandler != null) {
			mHandler.removeCallbacks(mRefresh);
			// The receiver is removed through the same saved context it was registered on.
			mContext.unregisterReceiver(mBatteryReceiver);
			mContext = null;
			mHandler = null;
			mRefresh = null;
		}
	}
}
