/*
 * Reports the app's memory use: Java heap in use plus native heap, in MB. registerMemoryStats
 * starts a main-looper loop that logs the full figures under a marker every interval, and
 * unregisterMemoryStats stops it. showMemoryStats logs the figures once and shows them in a toast.
 * Registration is synchronized and cancels any earlier loop, so at most one loop runs.
 */
package com.norvevan.bijunityplugin;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.util.Locale;

/**
 * Logs the app's memory figures under a marker at a fixed interval, or shows them once.
 */
public class MemoryMonitor {

	private static final String LOG_TAG = "MemoryMonitor";
	/**
	 * Bytes per megabyte, used as the divisor for every figure.
	 */
	private static final float MB = 1024f * 1024f;

	private static Handler mHandler = null;
	private static Runnable mLogger = null;

	/**
	 * Java heap and native heap in use by the app, in MB.
	 */
	static float getUsedMemory() {
		Runtime rt = Runtime.getRuntime();
		// Heap in use is total minus free; for example 30 MB of heap plus 20 MB of native
		// allocation gives 50.0.
		return (rt.totalMemory() - rt.freeMemory() + Debug.getNativeHeapAllocatedSize()) / MB;
	}

	private static String getMemoryStats(Context context) {
		Runtime rt = Runtime.getRuntime();
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(mi);
		// Locale.US keeps the decimal point as '.' on every device; " LOW" is appended when the
		// system reports low memory.
		return String.format(Locale.US, "used %.1f MB (heap %.1f of max %.1f MB, native %.1f MB), system available %.1f MB%s", getUsedMemory(),
				(rt.totalMemory() - rt.freeMemory()) / MB, rt.maxMemory() / MB, Debug.getNativeHeapAllocatedSize() / MB, mi.availMem / MB,
				mi.lowMemory ? " LOW" : "");
	}

	public static synchronized void registerMemoryStats(Activity activity, final String marker, final int intervalMillis) {
		// Cancels the previous loop first, so registering again with a new marker replaces the old
		// logging instead of adding to it.
		unregisterMemoryStats(activity);
		final Context context = activity.getApplicationContext();
		final Handler handler = new Handler(Looper.getMainLooper());
		mLogger = new Runnable() {
			@Override
			public void run() {
				Log.i(LOG_TAG, BIJUnity.toSS(marker) + " " + getMemoryStats(context));
				// The runnable reposts itself every intervalMillis until unregisterMemoryStats
				// removes it from the handler.
				handler.postDelayed(this, intervalMillis);
			}
		};
		mHandler = handler;
		// Posted rather than run directly, so the first line is logged when the main looper next
		// runs, not during this call.
		handler.post(mLogger);
	}

	public static void showMemoryStats(final Activity activity) {
		// The figures are gathered on the calling thread; only the toast is moved to the UI
		// thread.
		final String stats = getMemoryStats(activity);
		Log.i(LOG_TAG, stats);
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(activity, stats, Toast.LENGTH_LONG).show();
			}
		});
	}

	public static synchronized void unregisterMemoryStats(Activity activity) {
		if (mHandler != null) {
			mHandler.removeCallbacks(mLogger);
			mHandler = null;
			mLogger = null;
		}
	}
}
