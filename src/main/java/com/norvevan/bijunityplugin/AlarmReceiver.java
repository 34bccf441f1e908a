/*
 * Passes each alarm broadcast, with its intent extras, to BIJUnity.consumeLocalNotification, which
 * posts the local notification.
 */
package com.norvevan.bijunityplugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the alarms that scheduleLocalNotification sets.
 */
public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		BIJUnity.consumeLocalNotification(context, intent);
	}
}
