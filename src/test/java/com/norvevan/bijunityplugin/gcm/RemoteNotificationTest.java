/*
 * Drives the plugin's remote notification path end to end under Robolectric. push() builds a GCM
 * broadcast, lets the main looper deliver it, then runs the started GCMIntentService by hand; the
 * tests then read the posted notifications and started activities from the shadows. Whether the
 * game activity is resumed or paused decides between a notification alone and AlertDialogActivity.
 * The plugin's on/off switch decides whether anything is posted, unless the push forces it. The
 * last tests hand intents straight to the push SDK's DefaultReceiveHandler.
 */
package com.norvevan.bijunityplugin.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.norvevan.bijunityplugin.MainActivity;
import com.norvevan.bijunityplugin.PluginTestBase;
import com.raltalix.handler.DefaultReceiveHandler;
import com.raltalix.view.AlertActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

public class RemoteNotificationTest extends PluginTestBase {

	/**
	 * Shadow of the app's notification manager, read for posted notifications by id and for their
	 * count.
	 */
	private ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/** A GCM push as Android delivers it: broadcast, receiver, then the intent service. */
	private void push(String... extras) {
		// The category is the app's own package, as on a GCM broadcast for this app.
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName());
		// Extras come as key, value pairs; an odd number of strings makes extras[i + 1] run past
		// the end and throw.
		for (int i = 0; i < extras.length; i += 2) {
			push.putExtra(extras[i], extras[i + 1]);
		}
		app.sendBroadcast(push);
		// Running the main looper delivers the broadcast, and its receiver starts the intent
		// service; the assert below fails if the service started is any other class.
		idle();
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(GCMIntentService.class.getName(), service.getComponent().getClassName());
		// Robolectric does not run a started service on its own, so the service is built from the
		// captured intent and its handler is called directly.
		Robolectric.buildIntentService(GCMIntentService.class, service).create().handleIntent();
	}

	@Test
	public void switchAndTokenFollowTheGame() throws Exception {
		// Remote notifications start switched on after the base class's setup.
		assertTrue(plugin.isEnableRemoteNotification());
		plugin.enableRemoteNotification(false);
		assertFalse(plugin.isEnableRemoteNotification());
		// The token arrives from another thread, hence the polling; it is expected to be non-empty
		// even after switching off.
		assertTrue(eventually(() -> !plugin.getRemoteNotificationToken().isEmpty()));
	}

	@Test
	public void gcmPushPostsTextNotificationAndDialogOnlyWhenGameIsNotRunning() {
		// The game activity is resumed here, so the push must post a notification with its title
		// and big text but start no activity.
		push("message", "The raid starts now", "title", "Raid");
		Notification n = notifications().getNotification(GCMIntentService.NOTIFICATION_ID);
		assertEquals("Raid", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("The raid starts now", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
		assertNull(shadowOf(app).getNextStartedActivity());

		// Pausing the game counts as the game not running, so the next push must start
		// AlertDialogActivity.
		game.pause();
		push("message", "The raid starts now", "ok", "Join");
		Intent dialog = shadowOf(app).getNextStartedActivity();
		assertEquals(AlertDialogActivity.class.getName(), dialog.getComponent().getClassName());
		// Recreating the activity must not leave a second dialog showing: exactly one distinct
		// showing dialog is counted.
		Robolectric.buildActivity(AlertDialogActivity.class, dialog).setup().recreate();
		AlertDialog shown = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).distinct().count());
		assertEquals("The raid starts now", shadowOf(shown).getMessage().toString());
		assertEquals("BIJUnityPlugin", shadowOf(shown).getTitle().toString());
		// The positive button must bring up MainActivity once the looper runs.
		shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		// Another push while the game is still paused starts an activity whose intent carries the
		// message text.
		push("message", "The raid is over");
		assertEquals("The raid is over", shadowOf(app).getNextStartedActivity().getStringExtra("message"));
	}

	@Test
	public void gcmPushShowsServedImageAsBigPicture() throws Exception {
		// The url extra points at the loopback server from serveImage. The 400x300 PNG is expected
		// as the big picture, with the message as summary text.
		push("message", "New costume", "url", serveImage());
		Notification n = notifications().getNotification(GCMIntentService.NOTIFICATION_ID);
		assertNotNull(n.extras.getParcelable(Notification.EXTRA_PICTURE));
		assertEquals("New costume", n.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());
	}

	@Test
	public void switchedOffPushPostsNothingUnlessForced() {
		// While switched off, a plain push posts nothing. forceFlag TRUE overrides the switch: it
		// posts one notification and starts the dialog, even though the game is resumed.
		plugin.enableRemoteNotification(false);
		push("message", "Maintenance tonight");
		assertEquals(0, notifications().size());
		push("message", "Maintenance tonight", "forceFlag", "TRUE");
		assertEquals(1, notifications().size());
		assertEquals(AlertDialogActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void messageSurvivesSerializeAndForceFlagReadsAnyCaseOfTrue() {
		// The Bundle-to-intent round trip must keep message and title and give an empty string for
		// the missing ok key. It must read "True" as force, while "yes" is not force.
		Bundle in = new Bundle();
		in.putString("message", "Hello");
		in.putString("title", "Hi");
		in.putString("forceFlag", "True");
		Intent intent = new Intent();
		GCMMessage.deserialize(in).serialize(intent);
		GCMMessage out = GCMMessage.deserialize(intent);
		assertEquals("Hello", out.getMessage());
		assertEquals("Hi", out.getTitle());
		assertEquals("", out.getOk());
		assertTrue(out.isForce());
		in.putString("forceFlag", "yes");
		assertFalse(GCMMessage.deserialize(in).isForce());
	}

	/** The notification that the push SDK's handler posts for this push. */
	private Notification receive(Intent push) {
		((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		// All notifications were cancelled first, so index 0 is the one this push posted.
		new DefaultReceiveHandler().onReceive(app, push);
		return notifications().getAllNotifications().get(0);
	}

	@Test
	public void pushSdkHandlerPostsNotificationWithImageAsBigPictureOrLargeIcon() throws Exception {
		Intent push = new Intent().putExtra("message", "Gift arrived");
		Notification n = receive(push);
		assertEquals("BIJUnityPlugin", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Gift arrived", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Tapping the notification opens AlertActivity with dialogType none.
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(AlertActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("none", open.getStringExtra("dialogType"));

		String image = serveImage();
		// With Type BigPict the served image becomes the big picture; without Type it becomes the
		// large icon and no picture is set.
		n = receive(new Intent(push).putExtra("SMD_GRAPH_NOTIFICATION", image).putExtra("Type", "BigPict"));
		assertNotNull(n.extras.getParcelable(Notification.EXTRA_PICTURE));
		n = receive(new Intent(push).putExtra("SMD_GRAPH_NOTIFICATION", image));
		assertNull(n.extras.getParcelable(Notification.EXTRA_PICTURE));
		assertNotNull(n.getLargeIcon());
	}

	@Test
	public void pushSdkHandlerPostsNothingWhenSwitchedOff() {
		plugin.enableRemoteNotification(false);
		new DefaultReceiveHandler().onReceive(app, new Intent().putExtra("message", "Gift arrived"));
		// While switched off, the SDK handler posts nothing either.
		assertEquals(0, notifications().size());
	}
}
