/*
 * Handles GCM intents on the IntentService worker thread and ignores send-error and deleted types.
 * For a data message it rebuilds a GCMMessage from the extras and posts a system notification when
 * the message is forced or notifications are enabled. In that case it also starts
 * AlertDialogActivity when the message is forced, or when notifications are enabled and the app is
 * not running. The notification fetches the message URL twice, once for the image bounds and once
 * to decode a scaled bitmap, and falls back to plain big text without an image. Afterwards it
 * releases the wake lock held by GCMBroadcastReceiver.
 */
package com.norvevan.bijunityplugin.gcm;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.norvevan.bijunityplugin.MainActivity;
import com.norvevan.bijunityplugin.PluginDefaults;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class GCMIntentService extends IntentService {

	private static final String TAG = "GCMIntentService";
	/** Notification 番号 */
	public static final int NOTIFICATION_ID = 1;

	public GCMIntentService() {
		super(TAG);
		Log.i(TAG, TAG + " started.");
	}

	/**
	 * Returns null for a null or empty URL and for any connection failure, after logging it; the
	 * caller must close a non-null stream. Each timeout is 30 s, and redirects are followed.
	 */
	private InputStream getHTTPConnectionInputStream(String url) {
		InputStream ret = null;
		if ((url != null) && (!"".equals(url))) {
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
	            connection.setConnectTimeout(30000);
	            connection.setReadTimeout(30000);
	            connection.setInstanceFollowRedirects(true);
	            ret = connection.getInputStream();
			} catch (Exception e) {
	        	Log.w(TAG, "connect to background image failed: " + url, e);
			}
		}
		return ret;
	}
	
	/**
	 * ダイアログを表示するか？
	 * @return
	 */
	private boolean isDisplayDialog() {
		// True only when notifications are enabled and GCMUtil reports the app as not running; any
		// exception yields false.
		boolean ret = false;
		try {
			if (isNotificationEnable()) {
				ret = !GCMUtil.getAppRunning(this.getApplicationContext());
			}
		} catch (Exception e) {
			Log.w(TAG, "Remote Notification dialog unknown.", e);
			ret = false;
		}
		return ret;
	}
	/**
	 * 通知が許可されているか？
	 * @return
	 */
	private boolean isNotificationEnable() {
		boolean ret = false;
		try {
			ret = GCMUtil.getDisplayDialog(this.getApplicationContext());
		} catch (Exception e) {
			Log.w(TAG, "Remote Notification falg unknown.", e);
			ret = false;
		}
		return ret;
	}

	/**
	 * 通知
	 * @param extras
	 * @throws Exception 
	 */
	private void postNotification(Bundle extras) throws Exception {
		// Missing extras give empty strings and force false, so a bare message still produces a
		// notification when notifications are enabled.
		GCMMessage message = GCMMessage.deserialize(extras);
		
		// Schedule
		boolean schedule = message.isForce();
		Log.i(TAG, "Remote Notification force: " + schedule);
		// A forced message bypasses the enabled flag; otherwise the flag alone decides. For
		// example, force false with notifications disabled posts nothing and skips the dialog too.
		if ((!schedule) && (isNotificationEnable())) {
			schedule = true;
		}
		Log.i(TAG, "Remote Notification enable: " + schedule);
		if (schedule) {
			try {
				sendNotification(message.getMessage(), message.getTitle(), message.getUrl());
			} catch (Exception e) {
				Log.i(TAG, "Remote Notification schedule failed.", e);
			}
			
			// Dialog
			boolean display = message.isForce();
			// Example: force false, notifications enabled and the app running give a notification
			// but no dialog.
			if ((!display) && (isDisplayDialog())) {
				display = true;
			}
			Log.i(TAG, "Remote Notification display dialog: " + display);
			if (display) {
				Intent intent = new Intent(this, AlertDialogActivity.class);
				// NEW_TASK is required to start an activity from a service, and NO_HISTORY drops
				// the activity from the back stack once the user leaves it.
				intent.setFlags(
									Intent.FLAG_ACTIVITY_NEW_TASK
								|
									Intent.FLAG_ACTIVITY_NO_HISTORY
								);
				// Writes the fields under the keys that GCMMessage.deserialize reads on the
				// receiving side.
				message.serialize(intent);
		    	// Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and replaces
		    	// its extras with this message; send starts it at once.
		    	PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		    	try {
		    		Log.i(TAG, "Remote Notification dialog: " + pendingIntent.toString());
		    		pendingIntent.send();
				} catch (Exception e) {
					Log.e(TAG, "Remote Notification dialog failed.", e);
				}
			}
		}
	}

	private void sendNotification(String message, String title, String url) {
		NotificationManager notificationManager = (NotificationManager)
		this.getSystemService(Context.NOTIFICATION_SERVICE);

		Intent intent = new Intent(this, MainActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);
		if ((title == null) || ("".equals(title))) {
			title = PluginDefaults.getInstance(this).getTitle();
		}

		NotificationCompat.Builder mBuilder =
				new NotificationCompat.Builder(this)
				.setSmallIcon(PluginDefaults.getInstance(this).getAppSmallIconRes())
				.setContentTitle(title)
				.setContentText(message)
				;

		Notification notification = null;
		InputStream is = null;
		Bitmap bmp = null;
		try {
			// サイズを取得
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			is = getHTTPConnectionInputStream(url);
			BitmapFactory.decodeStream(is, null, opts);
			// Halves both sides while both halves stay at least 180. For example, 1440x960 goes to
			// 720x480 and then 360x240, giving sampleSize 4, because 240/2 is below 180.
			final int maxSize = 360/2;
			int width = opts.outWidth;
			int height = opts.outHeight;
			int sampleSize = 1;
			while ((width/2 >= maxSize) && (height/2 >= maxSize)) {
				width /=2;
				height /=2;
				sampleSize *= 2;
			}
			// 画像を取得
			opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = false;
			opts.inSampleSize = sampleSize;
			Log.i(TAG, "sample size: " + sampleSize);
			is.close();
			is = getHTTPConnectionInputStream(url);
            bmp = BitmapFactory.decodeStream(is, null, opts);
		} catch (Exception e) {
			bmp = null;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}				
			}
		}
		if (bmp != null) {
			Log.i(TAG, "GCM image[" + bmp.getWidth() + "," + bmp.getHeight() + "]");
			mBuilder.setContentIntent(contentIntent);
			notification =
					new NotificationCompat.BigPictureStyle(mBuilder)
					.bigPicture(bmp)
					.bigLargeIcon(PluginDefaults.getInstance(this).getAppLargeIconBitmap())
					.setBigContentTitle(title)
					.setSummaryText(message)
					.build();
		} else {
			mBuilder.setContentIntent(contentIntent);
			notification = new NotificationCompat.BigTextStyle(mBuilder)
								.bigText(message)
								.build();
		}
		Log.i(TAG, "Local Notification send: " + notification.toString() +
				" on " + NOTIFICATION_ID);
		// The fixed ID makes each new message replace the previous notification.
		notificationManager.notify(NOTIFICATION_ID, notification);
	}

	/**
	 * IntentService として実行される通知処理
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);

		Log.i(TAG, TAG + " : " + messageType);
		if (!extras.isEmpty()) { // has effect of unparcelling Bundle
			/*
			 * Filter messages based on message type. Just ignore any message
			 * types you're not interested in, or that you don't recognize.
			 */
			if ((GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType))
					|| (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType))) {
				// 送信エラー・削除通知は無視する
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
				/*
				 * If a GCM message is received > Post a notification with an
				 * about information to display as a result of the message.
				 */
				Log.i(TAG, "Received: " + extras.toString());
				try {
					// Errors are caught so the wake lock release below is still reached.
					postNotification(extras);
				} catch (Exception e) {
					Log.e(TAG, "postNotification failed.", e);
				}
			}
		}
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GCMBroadcastReceiver.completeWakefulIntent(intent);
	}
}
