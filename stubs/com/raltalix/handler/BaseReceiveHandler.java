package com.raltalix.handler;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.raltalix.view.AlertActivity;

/**
 * Stand-in for the push SDK's BaseReceiveHandler (the SDK is not served): it hands a push to its
 * callback, opens AlertActivity and builds and posts notifications.
 */
public abstract class BaseReceiveHandler {

	public interface Callback {
		void onReceive(Context context, Intent intent);
	}

	private Callback mCallback;

	public void setCallback(Callback callback) {
		mCallback = callback;
	}

	public void onReceive(Context context, Intent intent) {
		if (mCallback != null) {
			mCallback.onReceive(context, intent);
		}
	}

	public void showAlert(Context context, Intent intent) {
		Intent alert = new Intent(context, AlertActivity.class);
		if (intent.getExtras() != null) {
			alert.putExtras(intent.getExtras());
		}
		alert.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(alert);
	}

	public void addNotification(Context context, Intent intent) {
		Bundle extras = intent.getExtras() == null ? new Bundle() : intent.getExtras();
		Intent alert = new Intent(context, AlertActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pending = PendingIntent.getActivity(context, 0, alert, PendingIntent.FLAG_UPDATE_CURRENT);
		addNotification(context, 0, defaultNotificationBuilder(context, extras, pending).build());
	}

	public NotificationCompat.Builder defaultNotificationBuilder(Context context, Bundle extras, PendingIntent contentIntent) {
		return new NotificationCompat.Builder(context)
				.setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
				.setContentText(extras.getString("message"))
				.setSmallIcon(context.getApplicationInfo().icon)
				.setContentIntent(contentIntent)
				.setAutoCancel(true);
	}

	public void addNotification(Context context, int id, Notification notification) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(id, notification);
	}
}
