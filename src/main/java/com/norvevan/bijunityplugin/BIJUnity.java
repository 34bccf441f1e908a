/*
 * Bridges a Unity game to Android. A single BIJUnity instance is created by getInstance and
 * pointed at the current Activity. It answers device, locale, storage and package queries,
 * launches other apps through intents, and talks back to Unity through
 * UnityPlayer.UnitySendMessage. Local notifications pass through three steps that share
 * AlarmDatabase rows and a matching broadcast Intent: scheduleLocalNotification stores a row and
 * sets an alarm, the cancel methods delete rows and alarms, and consumeLocalNotification shows a
 * notification only if its row is still there. Work that needs UI services runs on the UI thread,
 * and results come back through volatile fields or Unity callbacks.
 */
package com.norvevan.bijunityplugin;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.Vibrator;
import android.provider.Settings;
import android.provider.Settings.Secure;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.norvevan.bijunityplugin.gcm.GCMUtil;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.Currency;
import java.util.Locale;

/**
 * Implements UncaughtExceptionHandler so that setup can place the singleton in front of the
 * process-wide handler that was installed before it.
 */
public class BIJUnity implements Thread.UncaughtExceptionHandler {

	private static final String SCHEME_FILE = "file://";
	/**
	 * Size in bytes of the read buffer that copyFile reuses for each chunk.
	 */
	static final int COPY_FILE_BUFSIZ = 4096;

	static private final String LOG_TAG = "bijunityplugin";

	static private final String NATIVE_LIB = "BIJUnityPlugin";
	/**
	 * Constant appended to the MAC address before hashing in getOriginalUniqueId.
	 */
	static private final String OID_HASH = "emPi|.OPQJb4f";

	/**
	 * Copies src to dest chunk by chunk, creating or truncating dest. Read and write errors
	 * propagate to the caller, while errors during close are swallowed. Both streams are closed in
	 * finally, so a failure after src is opened still releases it, and the output is flushed
	 * before it closes.
	 */
	static public final void copyFile(File src, File dest) throws IOException {
		InputStream ins = null;
		OutputStream outs = null;
		try {

			ins = new FileInputStream(src);
			outs = new FileOutputStream(dest);
			byte[] buffer = new byte[COPY_FILE_BUFSIZ];
			int bytes = 0;
			// read returns -1 at end of stream, which ends the loop.
			while (0 < (bytes = ins.read(buffer))) {
				outs.write(buffer, 0, bytes);
			}

		} finally {

			if (ins != null) {
				try {
					ins.close();
				} catch (Exception ignore) {
				}
			}
			if (outs != null) {
				try {
					outs.flush();
					outs.close();
				} catch (Exception ignore) {
				}
			}

		}
	}

	/**
	 * Returns the MD5 of s's bytes in the platform default charset as lowercase hex, which is 32
	 * characters for the 16-byte digest. Returns an empty string if hashing throws.
	 */
	public static final String md5(final String s) {
		final String MD5 = "MD5";
		String ret = "";
		try {
			MessageDigest digest = MessageDigest.getInstance(MD5);
			digest.update(s.getBytes());
			byte messageDigest[] = digest.digest();

			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < messageDigest.length; i++) {
				String h = Integer.toHexString(0xFF & messageDigest[i]);
				// toHexString drops leading zeros, so a byte of 0x0A gives "a" and is padded to
				// "0a" to keep two characters per byte.
				while (h.length() < 2)
					h = "0" + h;
				hexString.append(h);
			}
			ret = hexString.toString();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Cancels every alarm recorded in AlarmDatabase, clears the table, and unless notificationKeep
	 * is true also removes every notification this app has posted. The ids are read and the rows
	 * deleted before the alarms are cancelled. A broadcast that fires in between therefore finds
	 * no row, and consumeLocalNotification shows nothing.
	 */
	static public final void doCancelAllLocalNotification(Context context, boolean notificationKeep) {
		Log.i(LOG_TAG, "doCancelAllLocalNotification context=" + (context == null ? "(null)" : context.toString()));
		if (context == null) {
			return;
		}
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		if (am == null) {
			return;
		}

		Log.i(LOG_TAG, "doCancelAllLocalNotification  1 ");

		int[] idList = null;
		AlarmDatabase db = new AlarmDatabase(context);
		try {
			idList = db.queryAllAlarm();
			db.deleteAllAlarm();
			Log.i(LOG_TAG, "doCancelAllLocalNotification  1 OK ");
		} finally {
			db.close();
		}

		Log.i(LOG_TAG, "doCancelAllLocalNotification  2 ");
		for (int i = 0; i < idList.length; i++) {
			int id = idList[i];
			// Rebuilds the same action and per-id data URI that scheduleLocalNotification used.
			// PendingIntent matching ignores extras, so this intent matches the alarm set earlier
			// and AlarmManager can cancel it.
			PendingIntent pi = PendingIntent.getBroadcast(context, 0, newScheduleLocalNotification(context, id), PendingIntent.FLAG_CANCEL_CURRENT);
			if (pi != null) {
				Log.i(LOG_TAG, "doCancelAllLocalNotification  2 OK : " + id);
				am.cancel(pi);
				// Also cancels the PendingIntent itself so it does not stay registered with the
				// system.
				pi.cancel();
			}
		}
		Log.i(LOG_TAG, "doCancelAllLocalNotification  3 ");

		if (!notificationKeep) {
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			if (nm != null) {
				Log.i(LOG_TAG, "doCancelAllLocalNotification  3 OK ");
				nm.cancelAll();
			}
		}

		Log.i(LOG_TAG, "doCancelAllLocalNotification  4 ");
	}

	/**
	 * Single-id form of doCancelAllLocalNotification. It deletes that row, cancels the matching
	 * alarm, and removes the shown notification with the same id unless notificationKeep is true.
	 */
	static private final void doCancelLocalNotification(Context context, int id, boolean notificationKeep) {
		Log.i(LOG_TAG, "doCancelLocalNotification mActivity=" + (context == null ? "(null)" : context.toString()));
		if (context == null) {
			return;
		}
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		if (am == null) {
			return;
		}

		Log.i(LOG_TAG, "doCancelLocalNotification  1 : ID = " + id);
		AlarmDatabase db = new AlarmDatabase(context);
		try {
			db.deleteAlarm(id);
			Log.i(LOG_TAG, "doCancelLocalNotification  1 OK ");
		} finally {
			db.close();
		}

		Log.i(LOG_TAG, "doCancelLocalNotification  2 ");
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, newScheduleLocalNotification(context, id), PendingIntent.FLAG_CANCEL_CURRENT);
		if (pi != null) {
			Log.i(LOG_TAG, "doCancelLocalNotification  2 OK ");
			am.cancel(pi);
			pi.cancel();
		}
		Log.i(LOG_TAG, "doCancelLocalNotification  3 ");

		if (!notificationKeep) {
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			if (nm != null) {
				Log.i(LOG_TAG, "doCancelLocalNotification  3 OK ");
				nm.cancel(id);
			}
		}
		Log.i(LOG_TAG, "doCancelLocalNotification  4 ");
	}

	/**
	 * Read through isInputEnabled. It is volatile because the restore thread in enableInput writes
	 * it off the caller's thread.
	 */
	private static volatile boolean mInputEnabled = true;

	public static void enableInput(final boolean enable) {
		enableInput(enable, -1);
	}

	/**
	 * Sets the flag at once. When durationMillis is positive, it also starts a thread that sleeps
	 * that long and then puts back the value seen before this call; with the default -1 nothing is
	 * restored. Example: if input was enabled, enableInput(false, 500) disables it and re-enables
	 * it about 500 ms later. Any call made inside that window is overwritten when this thread
	 * restores.
	 */
	public static void enableInput(final boolean enable, final int durationMillis) {
		final boolean old = mInputEnabled;
		mInputEnabled = enable;
		Log.i(LOG_TAG, "BIJUnity enableInput --> " + isInputEnabled());
		if (0 < durationMillis) {
			Thread reco = null;
			try {
				reco = new Thread(new Runnable() {
					public void run() {
						try {
							Thread.sleep(durationMillis);
						} catch (Exception ignore) {
						}
						mInputEnabled = old;
						Log.i(LOG_TAG, "BIJUnity enableInput recover --> " + isInputEnabled());
					}
				});
				reco.start();
			} catch (Exception ignore) {
				Log.w(LOG_TAG, "BIJUnity enableInput recover failed.", ignore);
				if (reco != null) {
					try {
						reco.interrupt();
					} catch (Throwable ignoreEx) {
					}
				}
			}
		}
	}

	static {
		// Loads the native library when the class is first used, because nativeSetup lives in it.
		// A load failure is only logged, so the class still initializes.
		try {
			System.loadLibrary(NATIVE_LIB);
			Log.e(LOG_TAG, "PLUGIN PLUGIN PLUGIN ################################### " + NATIVE_LIB + " ################################### PLUGIN PLUGIN PLUGIN");
		} catch (Throwable e) {
			Log.e(LOG_TAG, "Could not load native library !!!!!!! ::: " + NATIVE_LIB, e);
		}
	}

	/**
	 * Process-wide singleton handed out by getInstance.
	 */
	private static BIJUnity mInstance = null;

	/**
	 * Treats null, and anything whose toString is empty, as empty.
	 */
	static public final boolean isEmpty(Object ck) {
		return ck == null || "".equals(ck.toString());
	}

	public static boolean isInputEnabled() {
		return mInputEnabled;
	}

	/**
	 * Null-safe toString that maps null to an empty string.
	 */
	public static final String toSS(Object obj) {
		return obj == null ? "" : obj.toString();
	}

	/**
	 * Activity used for every context-dependent call and replaced through setActivity. Most
	 * instance methods return early when it is null, but checkPermission, requestPermission,
	 * shouldShowRequestPermissionRationale, registerDiagnostic and unregisterDiagnostic use it
	 * without a check.
	 */
	public Activity mActivity = null;
	/**
	 * The TelephonyManager, Vibrator and WifiManager fields are fetched on first use and then
	 * reused.
	 */
	private TelephonyManager mTM = null;
	private Vibrator mVS = null;
	private WifiManager mWM = null;

	/**
	 * Inserted into the FileProvider authority used for shared images. It stays empty unless setup
	 * is asked to add the suffix.
	 */
	private String mFileProviderFooter = "";
	/**
	 * Written on the UI thread by the clipboard listener and read back by the calling thread,
	 * hence volatile.
	 */
	public volatile String mClipboardText = "";
	/**
	 * Written on the UI thread by the listener in isAvailableRotation and read back by the caller.
	 */
	private volatile boolean mScreenOrientationLocked = false;
	/**
	 * Handler that was the default before setup replaced it; uncaughtException forwards to it.
	 */
	private Thread.UncaughtExceptionHandler mDefaultHandler = null;

	/**
	 * Set by throwRuntimeException so that uncaughtException rethrows instead of forwarding.
	 */
	public static boolean dummyCrash = false;

	private BIJUnity() {
		Log.i(LOG_TAG, "default ctor");
	}

	private BIJUnity(Activity currentActivity) {
		Log.i(LOG_TAG, "ctor currentActivity=" + (currentActivity == null ? "(null)" : currentActivity.toString()));
		mActivity = currentActivity;
	}

	static private Intent newScheduleLocalNotification(Context context, int id) {
		Intent ln = new Intent(context, AlarmReceiver.class);
		ln.setAction(LOCAL_NOTIFICATION);
		if (id != -1) {
			ln.setData(Uri.parse("bij://local_notification/" + (id == -1 ? "" : ("?=" + id))));
		}
		return ln;
	}

	/**
	 * Starts a background thread that reads the advertising info and sends its toString to the
	 * OnAcquireAdvertisingInfo method of messageToObject. Returns true only when the thread
	 * started. It returns false with no callback if there is no activity or a request is already
	 * in flight.
	 */
	public boolean acquireAdvertisingInfo(final String messageToObject) {
		boolean invokedThread = false;
		if (mActivity != null) {
			if (isAcquiringAdvertisingInfo) {
				Log.i(LOG_TAG, "Already acquiring advertising info.");
			} else {
				Thread at = null;
				try {
					at = new Thread(new Runnable() {
						@Override
						public void run() {
							Log.i(LOG_TAG, "acquireAdvertisingInfo threading.");
							AdInfo info = getAdvertisingInfo();
							// The flag is cleared before the Unity callback, so the callback may
							// start a new request.
							isAcquiringAdvertisingInfo = false;
							Log.i(LOG_TAG, "acquireAdvertisingInfo callback to: " + messageToObject + "   result=" + info.toString());
							UnityPlayer.UnitySendMessage(messageToObject, "OnAcquireAdvertisingInfo", info.toString());
							Log.i(LOG_TAG, "acquireAdvertisingInfo end.");
						}
					});
					// Set before start so that a second call made while the thread runs is
					// rejected.
					isAcquiringAdvertisingInfo = true;
					at.start();
					invokedThread = true;
				} catch (Exception e) {
					Log.w(LOG_TAG, "Acquiring advertising info failed.", e);
					isAcquiringAdvertisingInfo = false;
					if (at != null) {
						try {
							at.interrupt();
						} catch (Throwable ignore) {
						}
					}
				}
			}
		}
		return invokedThread;
	}

	/**
	 * Synchronized so that concurrent first calls create only one instance. The activity argument
	 * is used only on the first call; later calls return the existing instance unchanged, so
	 * setActivity is needed to point it at a new activity.
	 */
	synchronized public static BIJUnity getInstance(Activity currentActivity) {
		Log.i(LOG_TAG, "getInstance currentActivity=" + (currentActivity == null ? "(null)" : currentActivity.toString()));
		if (mInstance == null) {
			mInstance = new BIJUnity(currentActivity);
		}
		return mInstance;
	}

	/**
	 * Starts intent from the current activity. Returns false when there is no activity or no app
	 * handles the intent; other exceptions propagate to the caller.
	 */
	private boolean invokeApplication(Intent intent) {
		boolean success = false;
		if (mActivity == null) {
			return success;
		}
		try {
			mActivity.startActivity(intent);
			success = true;
		} catch (ActivityNotFoundException e) {
			Log.w(LOG_TAG, "invokeApplication no activity : " + intent.toURI().toString());
		}
		return success;
	}

	/**
	 * Guards acquireAdvertisingInfo against overlapping requests. It is written by both the caller
	 * and the worker thread.
	 */
	private volatile boolean isAcquiringAdvertisingInfo = false;

	/**
	 * Target object and method for the permission result. requestPermission sets them and
	 * handleRequestPermissionsResult reads them, so the request must come first.
	 */
	private static String permGameObject;
	private static String permCallback;
	/**
	 * Request code that ties requestPermission to handleRequestPermissionsResult.
	 */
	public static int RC_REQUEST_PERMISSION = 6000;

	/**
	 * Called with the activity's permission results. It returns true when the code is
	 * RC_REQUEST_PERMISSION, and then always sends Unity a JSON object such as {"result":false}.
	 * result is true only when there is at least one grant, there are no fewer grants than
	 * permissions, and every grant is PERMISSION_GRANTED. A denial, or an empty array from a
	 * cancelled dialog, gives false.
	 */
	public static boolean handleRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		Log.i(LOG_TAG, "handleRequestPermissionsResult " + requestCode);
		boolean consumed = false;
		if (requestCode == RC_REQUEST_PERMISSION) {
			consumed = true;
			boolean result = false;
			if (grantResults != null && 0 < grantResults.length && permissions != null && grantResults.length >= permissions.length) {
				result = true;
				for (int i = 0; i < grantResults.length; ++i) {
					if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
						result = false;
						break;
					}
				}
			}
			Log.i(LOG_TAG, "handleRequestPermissionsResult " + result);
			String message = "{\"result\":" + result + "}";
			UnityPlayer.UnitySendMessage(permGameObject, permCallback, message);
		}

		return consumed;
	}

	/**
	 * Uses the application context so the alarms and database are not tied to the activity. This
	 * call also clears notifications already shown.
	 */
	public void cancelAllLocalNotification() {
		if (mActivity == null) {
			return;
		}
		final Context context = mActivity.getApplicationContext();
		doCancelAllLocalNotification(context, false);
	}

	/**
	 * Keeps any notification already shown for this id; only the pending alarm and its row are
	 * removed.
	 */
	public void cancelLocalNotification(int id) {
		if (mActivity == null) {
			return;
		}
		final Context context = mActivity.getApplicationContext();
		doCancelLocalNotification(context, id, true);
	}

	/**
	 * Returns true when the package manager knows appId and false when the package is not found.
	 */
	public boolean checkInstalledPackage(String appId) {
		if (mActivity == null) {
			return false;
		}
		try {
			mActivity.getPackageManager().getPackageInfo(appId, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Returns a bit mask of the permissions not yet granted: 1 for READ_PHONE_STATE, 2 for
	 * GET_ACCOUNTS and 4 for WRITE_EXTERNAL_STORAGE. For example, 5 means phone state and storage
	 * are missing, and 0 means all three are granted.
	 */
	public int checkPermission() {
		Log.w(LOG_TAG, "checkPermission called - 1");
		int state = 0;
		Log.w(LOG_TAG, "checkPermission called - 2");
		if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
			state += 1;
		}
		if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
			state += 2;
		}
		if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			state += 4;
		}
		Log.w(LOG_TAG, "checkPermission called - 3");
		return state;
	}

	/**
	 * Passes the flag to GCMUtil for this app; failures are logged and ignored.
	 */
	public void enableRemoteNotification(boolean on) {
		if (mActivity == null) {
			return;
		}
		try {
			final Context context = mActivity.getApplicationContext();
			GCMUtil.setDisplayDialog(context, on);
		} catch (Exception e) {
			Log.e(LOG_TAG, "enableRemoteNotification failed.", e);
		}
	}

	/**
	 * Get advertising info. (must call from non-UI thread.)
	 */
	public AdInfo getAdvertisingInfo() {

		// Starts from an empty, disabled result. The id comes from Play services, and enabled is
		// the inverse of the user's limit-ad-tracking setting. Every failure path returns a fresh
		// empty, disabled AdInfo.
		AdInfo ai = new AdInfo("", false);
		try {
			AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(mActivity);
			ai.setId(adInfo.getId());
			boolean enable = !adInfo.isLimitAdTrackingEnabled();
			ai.setEnabled(enable);
		} catch (IOException e) {
			Log.w(LOG_TAG, "getAdvertisingInfo :  Unrecoverable error connecting to Google Play services.", e);
			ai = new AdInfo("", false);
		} catch (GooglePlayServicesRepairableException e) {
			Log.w(LOG_TAG, "getAdvertisingInfo : Encountered a recoverable error connecting to Google Play services.", e);
			ai = new AdInfo("", false);
		} catch (GooglePlayServicesNotAvailableException e) {
			Log.w(LOG_TAG, "getAdvertisingInfo : Google Play services is not available entirely.", e);
			ai = new AdInfo("", false);
		} catch (Exception e) {
			Log.w(LOG_TAG, "getAdvertisingInfo : Unknown error.", e);
			ai = new AdInfo("", false);
		}

		return ai;
	}

	/**
	 * Returns the Settings.Secure ANDROID_ID, or null without an activity.
	 */
	public String getAndroidID() {
		if (mActivity == null) {
			return null;
		}
		return Secure.getString(mActivity.getContentResolver(), Secure.ANDROID_ID);
	}

	/**
	 * Returns the application label from the manifest, or an empty string on any failure.
	 */
	public String getApplicationName() {
		if (mActivity == null) {
			return "";
		}
		String appName = "";
		try {
			ApplicationInfo ai = mActivity.getApplicationInfo();
			PackageManager pm = mActivity.getPackageManager();
			appName = ai.loadLabel(pm).toString();
		} catch (Exception e) {
			Log.e(LOG_TAG, "getApplicationName failed.", e);
		}
		return appName;
	}

	public float getBatteryPower() {
		return DiagnosticMonitor.getBatteryPower();
	}

	public String getClipboardText() {
		return getClipboardText(0L);
	}

	/**
	 * Runs the clipboard read through BlockingOnUIRunnable on the UI thread and returns what the
	 * listener left in mClipboardText after startOnUiAndWait returns. The field is cleared first,
	 * so an empty clipboard, a failure, or a listener that has not run yet gives an empty string.
	 * Only the first clip item is read.
	 */
	public String getClipboardText(long timeout) {
		if (mActivity == null) {
			return "";
		}
		BlockingOnUIRunnable br = new BlockingOnUIRunnable(mActivity, new BlockingOnUIRunnableListener() {
			@Override
			public void onRunOnUIThread(Activity base) {

				try {

					ClipboardManager clipboardManager = (ClipboardManager) base.getSystemService(Context.CLIPBOARD_SERVICE);

					if (clipboardManager.hasPrimaryClip()) {
						ClipData clipData = clipboardManager.getPrimaryClip();
						ClipData.Item item = clipData.getItemAt(0);
						// The StringBuilder turns the item's CharSequence text into a String.
						StringBuilder builder = new StringBuilder(item.getText());
						Log.i(LOG_TAG, "Clipboard data: " + builder.toString());
						mClipboardText = builder.toString();
					} else {
						Log.i(LOG_TAG, "No clipboard data");
					}

				} catch (Exception e) {
					Log.e(LOG_TAG, "Could not get a text from the clipboard.", e);
					mClipboardText = "";
				}
			}
		});
		mClipboardText = "";
		br.startOnUiAndWait(timeout);
		return mClipboardText;
	}

	public String getCountryCode() {
		return Locale.getDefault().getCountry();
	}

	/**
	 * Currency.getInstance throws IllegalArgumentException when the country of the default locale
	 * is not a supported ISO 3166 country.
	 */
	public String getCurrencyCode() {
		return Currency.getInstance(Locale.getDefault()).getCurrencyCode();
	}

	/**
	 * getDeviceId and getIMEI make the same TelephonyManager call, and both return null without an
	 * activity.
	 */
	public String getDeviceId() {
		if (mActivity == null) {
			return null;
		}
		if (mTM == null) {
			mTM = (TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE);
		}
		return mTM.getDeviceId();
	}

	public String getDeviceSerial() {
		if (mActivity == null) {
			return null;
		}
		return Build.SERIAL;
	}

	public String getFileProviderFooter() {
		return mFileProviderFooter;
	}

	/**
	 * Returns the bytes available on the file system that holds filePath, computed as free blocks
	 * times block size. A bad path or any other exception gives 0.
	 */
	public double getFreeDiskSpace(String filePath) {

		long blockSize = 0;
		long availableBlocks = 0;

		try {

			StatFs stat = new StatFs(filePath);
			try {
				availableBlocks = stat.getAvailableBlocksLong();
				blockSize = stat.getBlockSizeLong();
			} catch (NoSuchMethodError e) {
				// older platforms only have the int variants
				try {
					availableBlocks = stat.getAvailableBlocks();
					blockSize = stat.getBlockSize();
				} catch (NoSuchMethodError e1) {
					availableBlocks = 0;
					blockSize = 0;
				}
			}

		} catch (Exception e) {
			Log.e(LOG_TAG, "Unknown disk free space.", e);
			return 0;
		}

		// For example, 250,000 free blocks of 4096 bytes give 1,024,000,000 bytes.
		return blockSize * availableBlocks;
	}

	/**
	 * Returns the name of the first account of type com.google, or an empty string when there is
	 * none or the lookup fails. Every account found is logged.
	 */
	public String getGoogleAccount() {
		Log.i(LOG_TAG, "getGoogleAccount");
		if (mActivity == null) {
			return "";
		}
		String ret = "";
		try {
			Context context = mActivity.getApplicationContext();
			AccountManager am = AccountManager.get(context);
			Account[] accounts = am.getAccountsByType("com.google");
			boolean first = true;
			for (Account account : accounts) {
				String mail = account.name;
				String type = account.type;
				if (first) {
					first = false;
					ret = mail;
				}
				Log.i(LOG_TAG, "name:" + mail + " type:" + type);
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "getGoogleAccount failed.", e);
		}
		return ret;
	}

	public String getIMEI() {
		if (mActivity == null) {
			return null;
		}
		if (mTM == null) {
			mTM = (TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE);
		}
		return mTM.getDeviceId();
	}

	public String getIMSI() {
		if (mActivity == null) {
			return null;
		}
		if (mTM == null) {
			mTM = (TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE);
		}
		return mTM.getSubscriberId();
	}

	public String getLanguageCode() {
		return Locale.getDefault().getLanguage();
	}

	/**
	 * Returns the Wi-Fi MAC address reported by the system, or an empty string when it is null or
	 * cannot be read.
	 */
	public String getMacAddress() {
		if (mActivity == null) {
			return null;
		}
		if (mWM == null) {
			mWM = (WifiManager) mActivity.getSystemService(Context.WIFI_SERVICE);
		}
		String address = null;
		try {
			address = mWM.getConnectionInfo().getMacAddress();
		} catch (Exception e) {
			Log.e(LOG_TAG, "Could not get the MAC-ADDRESS.", e);
		}
		return address == null ? "" : address;
	}

	/**
	 * Returns the ISO country code of the current network from TelephonyManager, not the locale's
	 * country.
	 */
	public String getMobileCountryCode() {
		if (mActivity == null) {
			return null;
		}
		if (mTM == null) {
			mTM = (TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE);
		}
		return mTM.getNetworkCountryIso();
	}

	/**
	 * Derives an identifier by joining the MAC address with OID_HASH, lowercasing the result and
	 * MD5-hashing it into 32 hex characters. A failure gives an empty string; without an activity
	 * the method returns null.
	 */
	public String getOriginalUniqueId() {
		if (mActivity == null) {
			return null;
		}
		if (mWM == null) {
			mWM = (WifiManager) mActivity.getSystemService(Context.WIFI_SERVICE);
		}
		String identifier = "";
		try {
			String address = mWM.getConnectionInfo().getMacAddress();
			StringBuffer sb = new StringBuffer();
			sb.append(address).append(OID_HASH);
			identifier = md5(sb.toString().toLowerCase());
		} catch (Exception e) {
			Log.e(LOG_TAG, "Could not get the original identifier.", e);
		}
		return identifier;
	}

	public String getPackageName() {
		String appId = "";
		if (mActivity == null) {
			return appId;
		}
		try {
			Context context = mActivity.getApplicationContext();
			appId = context.getPackageName();
		} catch (Exception e) {
			Log.e(LOG_TAG, "getPackageName failed.", e);
		}
		return appId;
	}

	/**
	 * Looks up this app's own package through getPackageName and returns its versionName, or an
	 * empty string on failure.
	 */
	public String getPackageVersion() {
		if (mActivity == null) {
			return "";
		}
		String appVersion = "";
		try {
			PackageManager pm = mActivity.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
			appVersion = pi.versionName;
		} catch (Exception e) {
			Log.e(LOG_TAG, "getPackageVersion failed.", e);
		}
		return appVersion;
	}

	/**
	 * Returns the registration id stored by GCMUtil, or an empty string.
	 */
	public String getRemoteNotificationToken() {
		if (mActivity == null) {
			return "";
		}
		String token = "";
		try {
			Context context = mActivity.getApplicationContext();
			token = GCMUtil.getRegistrationId(context);
		} catch (Exception e) {
			Log.e(LOG_TAG, "getRemoteNotificationToken failed.", e);
		}
		return token;
	}

	public String getSIMSerial() {
		if (mActivity == null) {
			return null;
		}
		if (mTM == null) {
			mTM = (TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE);
		}
		return mTM.getSimSerialNumber();
	}

	public float getSignalStrength() {
		return DiagnosticMonitor.getSignalStrength();
	}

	public int getSignalType() {
		return DiagnosticMonitor.getSignalType();
	}

	public float getUsedMemory() {
		return DiagnosticMonitor.getUsedMemory();
	}

	public boolean invokeStore(String packageName) {
		boolean success = false;
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("market://details?id=" + packageName));
			success = invokeApplication(intent);
		} catch (Exception e) {
			Log.e(LOG_TAG, "invokeMarket failed.", e);
		}
		return success;
	}

	public boolean isAvailableRotation() {
		return isAvailableRotation(0L);
	}

	/**
	 * Checks on the UI thread whether the activity's orientation is locked and returns the
	 * opposite. The flag is reset to false first, so if the check fails or has not run, the method
	 * reports rotation as available.
	 */
	public boolean isAvailableRotation(long timeout) {
		if (mActivity == null) {
			return false;
		}
		BlockingOnUIRunnable br = new BlockingOnUIRunnable(mActivity, new BlockingOnUIRunnableListener() {
			@Override
			public void onRunOnUIThread(Activity base) {

				try {

					mScreenOrientationLocked = OrientationUtils.isLockedOrientation(base);

				} catch (Exception e) {
					Log.e(LOG_TAG, "Could not get a screen orientation.", e);
					mScreenOrientationLocked = false;
				}
			}
		});
		mScreenOrientationLocked = false;
		br.startOnUiAndWait(timeout);
		return !mScreenOrientationLocked;
	}

	/**
	 * Reads back the flag set by enableRemoteNotification. Returns false without an activity or on
	 * error.
	 */
	public boolean isEnableRemoteNotification() {
		boolean enable = false;
		if (mActivity == null) {
			return enable;
		}
		try {
			Context context = mActivity.getApplicationContext();
			enable = GCMUtil.getDisplayDialog(context);
		} catch (Exception e) {
			Log.e(LOG_TAG, "isEnableRemoteNotification failed.", e);
		}
		return enable;
	}

	/**
	 * Opens the system settings page for this app. It calls mActivity without a null check, and
	 * any exception is caught and logged.
	 */
	public void openApplicationDetailsSettings() {
		try {
			Context context = mActivity.getApplicationContext();
			Intent intent = new Intent();
			intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			intent.setData(Uri.fromParts("package", context.getPackageName(), null));
			boolean error = !invokeApplication(intent);
			if (error) {
				Log.i(LOG_TAG, "SETTING is not opened!");
			}
		} catch (Exception e) {
			Log.i(LOG_TAG, "SETTING is failed!", e);
		}
	}

	/**
	 * Registers DiagnosticMonitor on the UI thread with the given wait time. mActivity must be set
	 * because it is used directly.
	 */
	public void registerDiagnostic(final int waitTime) {
		// Captured into a local so the runnable uses the activity current at call time, even if
		// setActivity changes the field before it runs.
		final Activity _a = mActivity;
		_a.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				DiagnosticMonitor.register(_a, null, waitTime);
			}
		});
	}

	public void registerMemoryStats(int intervalMillis) {
		MemoryMonitor.registerMemoryStats(mActivity, null, intervalMillis);
	}

	public void registerMemoryStats(String marker, int intervalMillis) {
		MemoryMonitor.registerMemoryStats(mActivity, marker, intervalMillis);
	}

	/**
	 * Stores where handleRequestPermissionsResult should report, then asks for the three
	 * permissions that checkPermission tests, under RC_REQUEST_PERMISSION.
	 */
	public void requestPermission(String messageToObject, String callBackMessage) {
		permGameObject = messageToObject;
		permCallback = callBackMessage;
		ActivityCompat.requestPermissions(mActivity, new String[] { Manifest.permission.READ_PHONE_STATE, Manifest.permission.GET_ACCOUNTS, Manifest.permission.WRITE_EXTERNAL_STORAGE },
				RC_REQUEST_PERMISSION);
	}

	/**
	 * Starts another app. With className it launches that activity directly in a new task;
	 * otherwise it uses the package's launch intent. Any exception, including failure to find the
	 * package or activity, gives false.
	 */
	public boolean runInstalledPackage(String appId, String className) {
		if (mActivity == null) {
			return false;
		}
		boolean success = false;
		try {
			Intent intent = null;
			Log.i(LOG_TAG, "runInstalledPackage packageName=" + appId + "  className=" + className);

			if (className != null && !"".equals(className)) {
				intent = new Intent(Intent.ACTION_MAIN);
				intent.setClassName(appId, className);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			} else {
				PackageManager pm = mActivity.getPackageManager();
				intent = pm.getLaunchIntentForPackage(appId);
			}
			mActivity.startActivity(intent);
			success = true;

		} catch (Exception e) {
			Log.e(LOG_TAG, "runInstalledPackage failed.", e);
		}

		return success;
	}

	/**
	 * Schedules a broadcast alarm alarmTime seconds from now; AlarmReceiver receives it and
	 * consumeLocalNotification turns it into a notification. For example, alarmTime 3600 fires
	 * about one hour later. The id, message and title travel in the intent extras, and the id and
	 * fire time are stored in AlarmDatabase so the cancel methods can find them.
	 */
	public void scheduleLocalNotification(int id, String message, String title, int alarmTime) {
		if (mActivity == null) {
			return;
		}
		AlarmManager am = (AlarmManager) mActivity.getSystemService(Context.ALARM_SERVICE);
		if (am == null) {
			return;
		}
		Context applicationContext = mActivity.getApplicationContext();
		Log.i(LOG_TAG, "scheduleLocalNotification  1 : ID = " + id);

		Calendar cal = Calendar.getInstance(Locale.getDefault());
		cal.setTimeInMillis(System.currentTimeMillis());

		Log.i(LOG_TAG, "scheduleLocalNotification  2 : " + cal.getTimeInMillis());
		// alarmTime is in seconds, and Calendar carries any overflow into minutes, hours and days.
		cal.add(Calendar.SECOND, alarmTime);
		Log.i(LOG_TAG, "scheduleLocalNotification  3 : [schedule] " + cal.getTimeInMillis());

		Intent i = newScheduleLocalNotification(applicationContext, id);
		i.putExtra("LN_ID", id);
		i.putExtra("LN_Message", message);
		i.putExtra("LN_Title", title);
		Log.i(LOG_TAG, "scheduleLocalNotification  4 ");
		// FLAG_CANCEL_CURRENT replaces an existing matching PendingIntent, so the new message and
		// title are delivered.
		PendingIntent pi = PendingIntent.getBroadcast(applicationContext, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);

		Log.i(LOG_TAG, "scheduleLocalNotification  5 ");
		// The row is written before the alarm is set. consumeLocalNotification shows the
		// notification only if this row still exists when the alarm fires.
		AlarmDatabase db = new AlarmDatabase(applicationContext);
		try {
			db.insertAlarm(id, cal.getTimeInMillis());
		} finally {
			db.close();
		}

		// schedule
		Log.i(LOG_TAG, "scheduleLocalNotification  6 ");
		// RTC_WAKEUP uses wall-clock time and wakes the device when the alarm fires.
		am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pi);
		Log.i(LOG_TAG, "scheduleLocalNotification  7 ");
	}

	/**
	 * Points the singleton at a new activity, for example after the previous one was recreated.
	 */
	public void setActivity(Activity currentActivity) {
		Log.i(LOG_TAG, "setActivity currentActivity=" + (currentActivity == null ? "(null)" : currentActivity.toString()));
		mActivity = currentActivity;
	}

	public void setClipboardText(String text) {
		setClipboardText(text, 0L);
	}

	/**
	 * Writes text to the clipboard on the UI thread, with null mapped to an empty string. The
	 * clip's label and text are the same string, and failures are swallowed.
	 */
	public void setClipboardText(final String text, long timeout) {
		if (mActivity == null) {
			return;
		}
		BlockingOnUIRunnable br = new BlockingOnUIRunnable(mActivity, new BlockingOnUIRunnableListener() {
			@Override
			public void onRunOnUIThread(Activity base) {
				Log.i(LOG_TAG, "setClipboardText");
				try {
					String textData = "";
					if (text != null && !"".equals(text)) {
						textData = text;
					}
					Log.i(LOG_TAG, "setClipboardText 1: " + textData);

					ClipboardManager clipboardManager = (ClipboardManager) base.getSystemService(Context.CLIPBOARD_SERVICE);

					ClipData clipData = ClipData.newPlainText(textData, textData);
					Log.i(LOG_TAG, "setClipboardText 2: " + clipData);

					clipboardManager.setPrimaryClip(clipData);
				} catch (Exception ignore) {
				}
			}
		});
		mClipboardText = "";
		br.startOnUiAndWait(timeout);
	}

	/**
	 * Installs the exception handler, hands the callback object name to native code and picks the
	 * FileProvider suffix. It then calls callBackMessage on messageToObject with an empty argument
	 * and always returns true.
	 */
	public boolean setup(String messageToObject, String callBackMessage, boolean shouldAddFooter) {
		Log.i(LOG_TAG, "setup gameObject=" + messageToObject + "  callback=" + callBackMessage);

		// From here on every uncaught exception reaches uncaughtException below. That method logs
		// it and hands it on to the handler that was there before, so the app still crashes.
		if (Thread.getDefaultUncaughtExceptionHandler() != this) {
			// This step is skipped when this object is already the default handler. A second setup
			// therefore does not record itself as the previous handler, which would make
			// uncaughtException call itself forever.
			mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		}
		Thread.setDefaultUncaughtExceptionHandler(this);

		// A null name becomes an empty string before it reaches native code.
		if (messageToObject == null || "".equals(messageToObject)) {
			messageToObject = "";
		}
		nativeSetup(messageToObject);

		if (shouldAddFooter) {
			// The suffix becomes part of the FileProvider authority, "com.norvevan.bijunityplugin.smd"
			// + "ww" + ".fileprovider". The app must declare a provider with exactly that
			// authority, or getUriForFile throws.
			mFileProviderFooter = "ww";
		}

		try {
			UnityPlayer.UnitySendMessage(messageToObject, callBackMessage, "");
		} catch (Exception e) {
		}
		return true;
	}

	/**
	 * Returns a mask with the same bits as checkPermission, but a bit is set when the rationale
	 * should not be shown. That is the case before the first request, after a denial with
	 * don't-ask-again, and when the permission is already granted. For example, 7 means no
	 * rationale is due for any of the three.
	 */
	public int shouldShowRequestPermissionRationale() {
		int state = 0;
		if (!ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.READ_PHONE_STATE)) {
			state += 1;
		}
		if (!ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.GET_ACCOUNTS)) {
			state += 2;
		}
		if (!ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			state += 4;
		}
		return state;
	}

	public void showMemoryStats() {
		MemoryMonitor.showMemoryStats(mActivity);
	}

	public boolean snsInvokeFacebookStore() // starts facebook market
	{
		boolean r = false;
		try {
			r = invokeStore(PACKAGE_FACEBOOK);
		} catch (Exception e) {
			Log.e(LOG_TAG, "snsInvokeFacebookStore failed.", e);
			r = false;
		}
		return r;
	}

	public boolean snsInvokeFacebookWithImage(String pathToImage) // starts
																	// facebook
																	// application
	{
		boolean r = false;
		try {
			Intent fbIntent = new Intent(Intent.ACTION_SEND);

			fbIntent.setType("text/plain");
			fbIntent.setPackage("com.facebook.katana");
			fbIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			if (pathToImage.startsWith(SCHEME_FILE)) {
				String path = pathToImage.substring(SCHEME_FILE.length());
				Log.i(LOG_TAG, "snsInvokeFacebookWithImage localPath=" + path);

				try {
					if (path != null && !"".equals(path)) {
						File filePath = new File(path);
						if (filePath.exists()) {
							fbIntent.setType("image/*");
							Uri uri = FileProvider.getUriForFile(mActivity.getApplicationContext(), "com.norvevan.bijunityplugin.smd" + mFileProviderFooter + ".fileprovider", new File(path));
							fbIntent.putExtra(Intent.EXTRA_STREAM, uri);
						}
					}
				} catch (Exception e) {
					Log.e(LOG_TAG, "snsInvokeFacebookWithImage Exception=" + e);
				}
			}

			r = invokeApplication(fbIntent);
		} catch (Exception e) {
			Log.e(LOG_TAG, "snsInvokeFacebookWithImage failed.", e);
			r = false;
		}
		return r;
	}

	public boolean snsInvokeLINEWithImage(String url, String messageText, String pathToImage) {
		boolean r = false;
		try {
			if (!checkInstalledPackage(PACKAGE_LINE)) {
				Log.i(LOG_TAG, "LINE(" + PACKAGE_LINE + ") is not installed!");
				r = invokeStore(PACKAGE_LINE);
				return r;
			}
			String path = "line://msg/image/" + pathToImage;
			Intent intent = Intent.parseUri(path, Intent.URI_INTENT_SCHEME);
			r = invokeApplication(intent);
		} catch (Exception e) {
			Log.e(LOG_TAG, "snsInvokeLINEWithImage failed.", e);
			r = false;
		}
		return r;
	}

	public boolean snsInvokeLINEWithMessage(String url, String messageText, String pathToImage) // starts
																								// LINE
																								// application
	{
		boolean r = false;
		try {
			if (!checkInstalledPackage(PACKAGE_LINE)) {
				Log.i(LOG_TAG, "LINE(" + PACKAGE_LINE + ") is not installed!");
				r = invokeStore(PACKAGE_LINE);
				return r;
			}
			Uri uri = Uri.parse("line://msg/text/" + URLEncoder.encode(messageText, "utf-8"));
			Intent lineIntent = new Intent(Intent.ACTION_VIEW);
			lineIntent.setData(uri);
			r = invokeApplication(lineIntent);
		} catch (Exception e) {
			Log.e(LOG_TAG, "snsInvokeLINEWithMessage failed.", e);
			r = false;
		}
		return r;
	}

	public boolean snsInvokeMailWithMessageAndImage(String subject, String content, String sourceImagePath) {
		boolean r = false;
		try {
			boolean hasImage = false;
			Intent emailIntent = new Intent(Intent.ACTION_SEND);
			String[] to = new String[] { "" };
			emailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, to);
			Log.e(LOG_TAG, "snsInvokeMailWithMessageAndImage title=" + subject);
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
			Log.e(LOG_TAG, "snsInvokeMailWithMessageAndImage message=" + content);
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, content);

			Log.e(LOG_TAG, "snsInvokeMailWithMessageAndImage imageUrl=" + sourceImagePath);

			if (sourceImagePath != null && !"".equals(sourceImagePath)) {

				if (sourceImagePath.startsWith(SCHEME_FILE)) {
					String path = sourceImagePath.substring(SCHEME_FILE.length());
					Log.e(LOG_TAG, "snsInvokeMailWithMessageAndImage localPath=" + path);
					try {
						if (path != null && !"".equals(path)) {
							File filePath = new File(path);
							if (filePath.exists()) {
								emailIntent.setType("application/image");
								hasImage = true;
								Uri uri = FileProvider.getUriForFile(mActivity.getApplicationContext(), "com.norvevan.bijunityplugin.smd" + mFileProviderFooter + ".fileprovider", new File(path));
								emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
							}
						}
					} catch (Exception e) {
						hasImage = false;
					}

				}

				if (!hasImage) {
					emailIntent.setType("application/image");
					hasImage = true;
					emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(sourceImagePath));
				}
			}

			if (!hasImage) {
				emailIntent.setType("text/plain");
			}
			r = invokeApplication(emailIntent);
		} catch (Exception e) {
			Log.e(LOG_TAG, "snsInvokeMailWithMessageAndImage failed.", e);
			r = false;
		}
		return r;
	}

	/**
	 * Opens the default messaging app with content prefilled through the sms_body extra. to and
	 * imagePath are not used.
	 */
	public boolean snsInvokeSMSWithMessage(String to, String content, String imagePath) // starts
																						// default
																						// application
	{
		boolean r = false;
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.putExtra("sms_body", content);
			intent.setType("vnd.android-dir/mms-sms");
			r = invokeApplication(intent);
		} catch (Exception e) {
			Log.e(LOG_TAG, "snsInvokeSMSWithMessage failed.", e);
			r = false;
		}
		return r;
	}

	public boolean snsInvokeTwitterOrStoreWithMessage(String url, String messageText, String pathToImage) // starts
																											// twitter
																											// application
																											// or
																											// starts
																											// google
																											// market
	{
		boolean r = false;
		try {
			Uri uri = Uri.parse("twitter://post?message=" + URLEncoder.encode(messageText, "utf-8"));
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(uri);
			r = invokeApplication(intent);
			if (!r) {
				Log.i(LOG_TAG, "Twitter(" + PACKAGE_TWITTER + ") is not opened!");
				r = invokeStore(PACKAGE_TWITTER);
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "snsInvokeTwitterOrStoreWithMessage failed.", e);
			r = false;
		}
		return r;
	}

	public boolean snsInvokeTwitterStore() // starts google market
	{
		boolean r = false;
		try {
			r = invokeStore(PACKAGE_TWITTER);
		} catch (Exception e) {
			Log.e(LOG_TAG, "snsInvokeTwitterStore failed.", e);
			r = false;
		}
		return r;
	}

	public boolean snsInvokeTwitterWithMessage(String url, String messageText, String pathToImage) // starts
																									// twitter
																									// application
	{
		boolean r = false;
		try {
			Uri uri = Uri.parse("twitter://post?message=" + URLEncoder.encode(messageText, "utf-8"));
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(uri);
			r = invokeApplication(intent);
		} catch (Exception e) {
			Log.e(LOG_TAG, "snsInvokeTwitterWithMessage failed.", e);
			r = false;
		}
		return r;
	}

	/**
	 * Forces a crash. It sets dummyCrash, clears the default handler, posts a RuntimeException to
	 * the UI thread, and throws another one to the caller at once.
	 */
	public void throwRuntimeException() throws Exception {
		Log.i(LOG_TAG, "throwRuntimeException");

		dummyCrash = true;

		Thread.setDefaultUncaughtExceptionHandler(null);
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.i(LOG_TAG, "throwRuntimeException @ Ui Thread");
				Thread.setDefaultUncaughtExceptionHandler(null);
				throw new RuntimeException("BIJUnity_throwRuntimeException @ UiThread");
			}
		});
		throw new RuntimeException("BIJUnity_throwRuntimeException");
	}

	/**
	 * Logs the exception with the thread's name and id. With dummyCrash set it rethrows the
	 * exception wrapped; otherwise it forwards to the handler saved in setup. If no handler was
	 * saved, the exception is only logged.
	 */
	@Override
	public void uncaughtException(Thread thread, Throwable e) {
		Log.e(LOG_TAG, "!!!!! uncaughtException !!!!! " + thread.getName() + " @ " + thread.getId(), e);
		if (dummyCrash) {
			throw new RuntimeException(e);
		}
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, e);
		}
	}

	/**
	 * Unregisters DiagnosticMonitor on the UI thread. mActivity must be set because it is used
	 * directly.
	 */
	public void unregisterDiagnostic() {
		final Activity _a = mActivity;
		_a.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				DiagnosticMonitor.unregister(_a);
			}
		});
	}

	public void unregisterMemoryStats() {
		MemoryMonitor.unregisterMemoryStats(mActivity);
	}

	/**
	 * Stops any running vibration before starting a new one of mlSec milliseconds.
	 */
	public void vibrate(long mlSec) {
		if (mActivity == null) {
			return;
		}
		if (mVS == null) {
			mVS = (Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE);
		}
		mVS.cancel();
		mVS.vibrate(mlSec);
	}

	/**
	 * Copies a local image into the public Pictures directory under its own name, then asks the
	 * media scanner to index it. Returns true once the scan is requested. The result reaches
	 * callbackMethodName on messageToObject later: an empty string on success, or a message naming
	 * the path when the scan gives no URI. Returns false if the source is not a file or the copy
	 * fails.
	 */
	public boolean writeToPhotoAlbumAsync(String filePath, final String messageToObject, final String callbackMethodName) {
		try {
			String localPath = filePath;
			if (filePath != null && !"".equals(filePath)) {
				if (filePath.startsWith(SCHEME_FILE)) {
					localPath = filePath.substring(SCHEME_FILE.length());
				}
				Log.i(LOG_TAG, "writeToPhotoAlbumAsync localPath=" + localPath);
				try {
					if (localPath != null && !"".equals(localPath)) {
						new File(localPath).exists();
					}
				} catch (Exception e) {
					Log.w(LOG_TAG, "writeToPhotoAlbumAsync unknown path.", e);
				}
			}

			if (!new File(localPath).isFile()) {
				Log.w(LOG_TAG, "writeToPhotoAlbumAsync not found: " + filePath);
				return false;
			}

			final Activity base = mActivity;

			String error = null;
			File toFile = null;

			try {
				File fromFile = new File(localPath);
				String directory = Environment.DIRECTORY_PICTURES;
				File toDir = Environment.getExternalStoragePublicDirectory(directory);
				toFile = new File(toDir, fromFile.getName());
				Log.i(LOG_TAG, "writeToPhotoAlbumAsync copy to: " + toFile.getAbsolutePath());
				copyFile(fromFile, toFile);
			} catch (Exception e) {
				Log.w(LOG_TAG, "writeToPhotoAlbumAsync copy failed.", e);
				error = e.toString();
			}

			// When the copy threw and no target file exists, the error text is replaced with one
			// that names the target.
			if (error != null) {
				if (toFile == null || !toFile.isFile()) {
					error = "writeToPhotoAlbumAsync copy failed: " + toFile;
				}
			}

			if (error != null && !"".equals(error)) {
				return false;
			}

			MediaScannerConnection.scanFile(base, new String[] { toFile.getAbsolutePath() }, null, new MediaScannerConnection.OnScanCompletedListener() {
				@Override
				public void onScanCompleted(String path, Uri uri) {
					Log.i(LOG_TAG, "writeToPhotoAlbumAsync file saved: " + path + "  uri=" + uri);
					String result = "";
					try {
						if (uri == null || "".equals(uri)) {
							result = "Scan failed at: " + path;
						}
					} catch (Exception e) {
						result = e.toString();
					}
					UnityPlayer.UnitySendMessage(messageToObject, callbackMethodName, result);
				}
			});

		} catch (Exception e) {
			Log.w(LOG_TAG, "writeToPhotoAlbumAsync unknown error.", e);
			return false;
		}

		return true;
	}

	/**
	 * Handles the broadcast built by scheduleLocalNotification. It reads the id, message and title
	 * from the extras and shows a notification only when deleting the id's AlarmDatabase row
	 * removes something, so a cancelled alarm shows nothing. An intent with no extras or an empty
	 * message returns without touching the database.
	 */
	public static void consumeLocalNotification(Context context, Intent intent) {
		Log.i(LOG_TAG, "consumeLocalNotification  1 ");
		if (context == null || intent == null) {
			return;
		}
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (nm == null) {
			return;
		}

		// From Android O on, a notification needs a channel. Creating General on every call keeps
		// an existing channel's settings.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			int importance = NotificationManager.IMPORTANCE_HIGH;
			NotificationChannel channel = new NotificationChannel("General", "General", importance);
			channel.enableLights(true);
			channel.enableVibration(true);
			channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
			nm.createNotificationChannel(channel);
		}

		int id = 0;
		String message = "";
		String title = "";
		try {
			// getExtras returns null for an intent without extras. The exception this causes is
			// caught and the method returns.
			id = intent.getExtras().getInt("LN_ID");
			message = intent.getExtras().getString("LN_Message");
			title = intent.getExtras().getString("LN_Title");
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		if (message == null || "".equals(message)) {
			return;
		}

		Log.i(LOG_TAG, "consumeLocalNotification  2 : ID = " + id);
		AlarmDatabase db = new AlarmDatabase(context);
		try {
			int ret = db.deleteAlarm(id);
			if (ret != 0) {

				Log.i(LOG_TAG, "consumeLocalNotification  3 : ");
				Calendar cal = Calendar.getInstance(Locale.getDefault());
				cal.setTimeInMillis(System.currentTimeMillis());
				Log.i(LOG_TAG, "consumeLocalNotification  4 : " + cal.getTimeInMillis());
				// The small icon is looked up through PluginDefaults by the resource name
				// notification_icon.
				int iconId = PluginDefaults.getResourceIdentifier(context, "notification_icon", PluginDefaults.Type.DRAWABLE);
				Log.i(LOG_TAG, "consumeLocalNotification  5 ");
				Intent notifIntent = new Intent(context, MainActivity.class);
				notifIntent.setData(Uri.parse("bij://local_notification/" + id));
				notifIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				Log.i(LOG_TAG, "consumeLocalNotification  6 ");
				PendingIntent pend = PendingIntent.getActivity(context, id, notifIntent, PendingIntent.FLAG_CANCEL_CURRENT);
				Notification.Builder builder = new Notification.Builder(context);
				builder.setAutoCancel(true);
				builder.setContentTitle(title);
				builder.setContentText(message);
				builder.setSmallIcon(iconId);
				builder.setContentIntent(pend);
				builder.setWhen(cal.getTimeInMillis());
				builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					builder.setChannelId("General");
				}

				Log.i(LOG_TAG, "consumeLocalNotification  7 ");
				// Posting under id replaces any notification with the same id and lets
				// doCancelLocalNotification remove it by id.
				nm.notify(id, builder.build());
				Log.i(LOG_TAG, "consumeLocalNotification  8 ");

			} else {
				Log.i(LOG_TAG, "notification " + id + " is already removed.");
			}
		} finally {
			db.close();
		}
	}

	/**
	 * Implemented in the BIJUnityPlugin native library that the static block loads.
	 */
	private native static void nativeSetup(String messageToObject);

	/**
	 * Action set on every local notification broadcast; it is part of the intent matching used to
	 * cancel alarms.
	 */
	public static final String LOCAL_NOTIFICATION = "com.norvevan.bijunityplugin.intent.action.LOCAL_NOTIFICATION";

	/**
	 * Package names used for install checks, share targets and store pages.
	 */
	private static final String PACKAGE_FACEBOOK = "com.facebook.katana";
	private static final String PACKAGE_LINE = "jp.naver.line.android";
	private static final String PACKAGE_TWITTER = "com.twitter.android";

}
