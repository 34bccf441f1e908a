/*
 * Shows a push message as an alert dialog the user cannot cancel, filling an empty title, OK or
 * cancel text from PluginDefaults. When the fragment is built with an activity, the constructor
 * wakes the device. It takes a screen-bright wake lock for at most ten seconds and flags the
 * activity window to show over and dismiss the lock screen. The OK button and onDestroy both call
 * close, which releases the lock under mWakelockSync. OK then starts MainActivity, and onDestroy
 * finishes the host activity.
 */
package com.norvevan.bijunityplugin.gcm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.WindowManager;

import com.norvevan.bijunityplugin.MainActivity;
import com.norvevan.bijunityplugin.PluginDefaults;

/**
 * アラートダイアログフラグメント
 */
public class AlertDialogFragment extends DialogFragment {

	private static final String LOG_TAG = "AlertDialogActivity";

	/**
	 * Builds the dialog from the string extras that GCMMessage.serialize put on the intent. They
	 * are kept as the fragment's arguments, so a fragment that the system re-creates shows the
	 * same message.
	 */
	public static AlertDialogFragment newInstance(Activity activity,
			final Intent intent) {
		final GCMMessage message = GCMMessage.deserialize(intent);
		AlertDialogFragment fragment = new AlertDialogFragment(activity, message);
		// onCreateDialog reads the message back from these arguments whenever mMessage is null.
		fragment.setArguments(intent.getExtras());
		return fragment;
	}

	/** アクティビティ */
	private final Activity mActivity;
	/** 通知メッセージ */
	private GCMMessage mMessage;
	
	private final Object mWakelockSync = new Object();
	private PowerManager.WakeLock mWakelock = null;
	private KeyguardManager.KeyguardLock mKeyguardlock = null;

	/**
	 * The system re-creates the fragment through this constructor after a rotation or a process
	 * restore; the message then comes from the arguments.
	 */
	public AlertDialogFragment() {
		// With a null activity, open skips everything, so a re-created fragment takes no wake lock
		// and sets no window flags.
		this(null, null);
	}

	/**
	 * コンストラクタ
	 */
	protected AlertDialogFragment(Activity activity, final GCMMessage message) {
		mActivity = activity;
		mMessage = message;
		open();
	}
	
	/**
	 * Runs from the OK button and from onDestroy, so it can run twice. The wake lock is released
	 * only while still held, and a lock already freed by its ten-second timeout is left alone.
	 */
	private void close() {
		try {
			synchronized (mWakelockSync) {
				if ((mWakelock != null) && (mWakelock.isHeld())) {
					mWakelock.release();
					mWakelock = null;
				}
			}
		} catch (Throwable t) {
			Log.i(LOG_TAG, "Could not free wake lock.", t);
			mWakelock = null;
		}
		if (mKeyguardlock != null) {
			Log.i(LOG_TAG, "AlertDialogActivity onDestroy 2");
			try {
				mKeyguardlock.reenableKeyguard();
			} catch (Exception e) {}
			mKeyguardlock = null;
		}
	}

	
	private void open() {
        if (mActivity != null) {
	        try {
		        synchronized (mWakelockSync) {
		        	if ((mWakelock != null) && (!mWakelock.isHeld())) {
		        		mWakelock.release();
		        	}
		        	String tag = PluginDefaults.getInstance(mActivity).getAppName() + "Wakelock";
		        	PowerManager powerManager = (PowerManager) mActivity.getSystemService(Context.POWER_SERVICE);
		        	// ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire time, and
		        	// ON_AFTER_RELEASE keeps it lit briefly after release.
		        	mWakelock = powerManager.newWakeLock(
		        			PowerManager.SCREEN_BRIGHT_WAKE_LOCK		// 0x0000000a
		        			| PowerManager.ON_AFTER_RELEASE				// 0x20000000
		        			| PowerManager.ACQUIRE_CAUSES_WAKEUP		// 0x10000000
		        			| PowerManager.FULL_WAKE_LOCK
		        			, tag);
		        	if (mWakelock != null) {
		        		// The lock is not reference counted, so one release undoes it. The timed
		        		// acquire lets it go by itself after 10,000 ms even if close never runs.
		        		mWakelock.setReferenceCounted(false);
		        		mWakelock.acquire(10*1000);
		        	}
		        }
				// If anything here or above throws, the reference is dropped, so close cannot
				// release that lock and only the timeout ends it.
				mActivity.getWindow()
						.addFlags(
								//ロック画面の上に表示する
								WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
								//ロック画面を解除して前面表示する
								| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
								);
	        } catch (Throwable t) {
	        	Log.i(LOG_TAG, "Could not get wake lock.", t);
	        	mWakelock = null;
	        }
        }
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Log.w(LOG_TAG, "AlertDialogFragment onCreateDialog 0");
		if ((mMessage == null) && (getArguments() != null)) {
			mMessage = GCMMessage.deserialize(getArguments());
		}
		if (mMessage == null) {
			throw new NullPointerException(
					"AlertDialogFragment has no message.");
		}
		Log.w(LOG_TAG, "AlertDialogFragment onCreateDialog 1");

		// Each text falls back to the PluginDefaults value when the message field is empty.
		String title = mMessage.getTitle();
		if ((title == null) || ("".equals(title))) {
			title = PluginDefaults.getInstance(getActivity()).getTitle();
		}

		String ok = mMessage.getOk();
		if ((ok == null) || ("".equals(ok))) {
			ok = PluginDefaults.getInstance(getActivity()).getOk();
		}

		String cancel = mMessage.getCancel();
		if ((cancel == null) || ("".equals(cancel))) {
			cancel = PluginDefaults.getInstance(getActivity()).getCancel();
		}

		String message = mMessage.getMessage();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setTitle(title)
				.setIcon(PluginDefaults.getInstance(getActivity()).getAppIconRes())
				.setMessage(message)
				.setCancelable(false)
				;
		
		// The button is added only if its text is still non-empty after the fallback, so an empty
		// default leaves the dialog without it.
		if ((ok != null) && (!"".equals(ok))) {
			builder.setPositiveButton(ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							close();
							
							Intent intent = new Intent();
							intent.setClass(getActivity(), MainActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
						}
					});
		}

		if ((cancel != null) && (!"".equals(cancel))) {
			builder.setNegativeButton(cancel,
					new DialogInterface.OnClickListener() {
						// The listener is empty, so a click only dismisses the dialog, as
						// AlertDialog buttons do by default.
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					});
		}

		AlertDialog ret = builder.create();
		Log.w(LOG_TAG, "AlertDialogFragment onCreateDialog 2");
		return ret;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releasing here also covers the negative button and any other dismissal, and the host
		// activity is finished along with the dialog.
		close();
		Log.d(LOG_TAG, "AlertDialogFragment onDestroy");
		getActivity().finish();
	}

}
