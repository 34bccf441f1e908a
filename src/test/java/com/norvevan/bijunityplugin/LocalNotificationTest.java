/*
 * Robolectric tests of local notifications as seen from outside: scheduling sets an AlarmManager
 * alarm, and firing its PendingIntent reaches AlarmReceiver, which posts the notification under
 * the alarm's id. A notification is shown at most once per schedule, and cancelling one or all
 * alarms both unsets them and makes any late broadcast of their intents show nothing.
 */
package com.norvevan.bijunityplugin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

public class LocalNotificationTest extends PluginTestBase {

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	private NotificationManager notifications() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private void fire(PendingIntent operation) throws Exception {
		// Sending the PendingIntent delivers the broadcast, and idling the looper lets
		// AlarmReceiver run before the caller checks the result.
		operation.send();
		idle();
	}

	@Test
	public void scheduledAlarmPostsItsNotificationOnce() throws Exception {
		long before = System.currentTimeMillis();
		// The delay is in seconds: 3600 s gives a trigger about 3,600,000 ms after now, checked
		// within 1 s.
		plugin.scheduleLocalNotification(7, "Your stamina is full", "Stamina", 3600);
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
		assertEquals(before + 3600 * 1000L, alarm.getTriggerAtMs(), 1000);

		fire(alarm.operation);
		// The notification is posted under the alarm id, 7 here, with the title and text passed to
		// the schedule call.
		Notification n = shadowOf(notifications()).getNotification(7);
		assertEquals("Stamina", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Your stamina is full", n.extras.getString(Notification.EXTRA_TEXT));

		notifications().cancelAll();
		// Firing the same alarm a second time posts nothing, so each scheduled alarm shows its
		// notification only once.
		fire(alarm.operation);
		assertEquals(0, shadowOf(notifications()).size());
	}

	@Test
	public void cancelledAlarmsAreUnsetAndTheirLateBroadcastShowsNothing() {
		plugin.scheduleLocalNotification(1, "Daily bonus", "Bonus", 60);
		plugin.scheduleLocalNotification(2, "Event ends", "Event", 120);
		// The saved intents carry the alarm id in the LN_ID extra, which is used below to cancel
		// by id.
		Intent first = shadowOf(alarms().getScheduledAlarms().get(0).operation).getSavedIntent();
		Intent second = shadowOf(alarms().getScheduledAlarms().get(1).operation).getSavedIntent();

		plugin.cancelLocalNotification(first.getIntExtra("LN_ID", -1));
		assertEquals(1, alarms().getScheduledAlarms().size());
		plugin.cancelAllLocalNotification();
		assertEquals(0, alarms().getScheduledAlarms().size());

		// The saved intents are sent straight to the app after cancelling, as a late alarm would
		// arrive, and they must show nothing.
		app.sendBroadcast(first);
		app.sendBroadcast(second);
		idle();
		assertEquals(0, shadowOf(notifications()).size());
	}
}
