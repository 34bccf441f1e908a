/*
 * Robolectric tests of the BIJUnity plugin, calling its methods through the shared plugin, app and
 * activity set up by PluginTestBase. Each test arranges platform state through shadows
 * (permissions, telephony, Wi-Fi, settings, file-system stats), calls the plugin, and checks
 * return values, started intents or the messages sent to Unity. unityMessages() accumulates calls
 * as "Object.Method(args)" lines, and eventually() waits for work done on other threads. Tests
 * that change process-wide state (default locale, log stream, crash flag) restore it in finally
 * blocks.
 */
package com.norvevan.bijunityplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

public class BIJUnityTest extends PluginTestBase {

	@Test
	public void setupInstallsCrashHandlerAndFooterAndCallsBack() {
		// A true setup installs the plugin as the default uncaught exception handler and sets the
		// file provider footer.
		assertTrue(plugin.setup("Game", "OnPluginReady", true));
		assertSame(plugin, Thread.getDefaultUncaughtExceptionHandler());
		assertEquals("ww", plugin.getFileProviderFooter());
		// With a null object name the message is sent as ".OnNoObject()", so the object part is
		// empty rather than "null".
		plugin.setup(null, "OnNoObject", true);
		assertTrue(unityMessages().contains("Game.OnPluginReady()\n.OnNoObject()\n"));
	}

	@Test
	public void appIdentity() {
		assertEquals("BIJUnityPlugin", plugin.getApplicationName());
		assertEquals("com.norvevan.bijunityplugin", plugin.getPackageName());
		assertEquals("1.0", plugin.getPackageVersion());
	}

	@Test
	public void deviceIdentity() {
		// Granting READ_PHONE_STATE lets the plugin read the telephony values stored on the shadow
		// below.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setDeviceId("356938035643809");
		shadowOf(tm).setSubscriberId("440101234567890");
		shadowOf(tm).setSimSerialNumber("8981100000000000000");
		shadowOf(tm).setNetworkCountryIso("jp");
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setMacAddress("AA:BB:CC:00:11:22");
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
		shadowOf(AccountManager.get(app)).addAccount(new Account("player@example.com", "com.google"));

		assertEquals("a1b2c3", plugin.getAndroidID());
		assertEquals(android.os.Build.SERIAL, plugin.getDeviceSerial());
		assertEquals("356938035643809", plugin.getDeviceId());
		// getIMEI returns the same value as getDeviceId.
		assertEquals("356938035643809", plugin.getIMEI());
		assertEquals("440101234567890", plugin.getIMSI());
		assertEquals("8981100000000000000", plugin.getSIMSerial());
		assertEquals("jp", plugin.getMobileCountryCode());
		assertEquals("AA:BB:CC:00:11:22", plugin.getMacAddress());
		// The unique id is the MD5 of the MAC address in lower case followed by the constant
		// string in the assertion; the upper-case MAC set above is lowercased first.
		assertEquals(BIJUnity.md5("aa:bb:cc:00:11:22empi|.opqjb4f"), plugin.getOriginalUniqueId());
		assertEquals("player@example.com", plugin.getGoogleAccount());
	}

	@Test
	public void localeAndDisk() {
		// Locale.setDefault is process-wide, so the old default is restored in finally for the
		// tests that follow.
		Locale saved = Locale.getDefault();
		try {
			Locale.setDefault(Locale.JAPAN);
			assertEquals("JP", plugin.getCountryCode());
			assertEquals("ja", plugin.getLanguageCode());
			assertEquals("JPY", plugin.getCurrencyCode());
		} finally {
			Locale.setDefault(saved);
		}
		File dir = app.getFilesDir();
		// The file system reports 100 blocks, 50 free and 40 available, and free disk space uses
		// the available count: 40 × 4096 = 163840 bytes.
		ShadowStatFs.registerStats(dir, 100, 50, 40);
		assertEquals(40 * 4096.0, plugin.getFreeDiskSpace(dir.getPath()), 0);
		// A null path gives 0 rather than throwing.
		assertEquals(0.0, plugin.getFreeDiskSpace(null), 0);
	}

	@Test
	public void advertisingInfoReachesGameAndSecondCallIsRefused() throws Exception {
		// The worker thread waits at its first log line until the second call was made; the
		// override takes no PrintStream lock that the main thread's own log line needs.
		final Thread main = Thread.currentThread();
		final CountDownLatch secondCallMade = new CountDownLatch(1);
		PrintStream saved = ShadowLog.stream;
		// Every override of println discards the line, so nothing is written to the real log
		// output while the worker's line is held.
		ShadowLog.stream = new PrintStream(new ByteArrayOutputStream()) {
			@Override
			public void println(String line) {
				try {
					if (Thread.currentThread() != main) {
						secondCallMade.await();
					}
				} catch (InterruptedException ignore) {
				}
			}
		};
		try {
			// The first call starts the lookup and returns true; the second, made while the worker
			// is still held at its log line, is refused with false.
			assertTrue(plugin.acquireAdvertisingInfo("Game"));
			assertFalse(plugin.acquireAdvertisingInfo("Game"));
			secondCallMade.countDown();
			// In the test environment the lookup yields an empty id with tracking not enabled,
			// sent as AdInfo's JSON.
			assertTrue(eventually(() -> unityMessages().contains("Game.OnAcquireAdvertisingInfo({\"id\":\"\",\"enabled\":false})")));
		} finally {
			// Counting down again releases the worker even when an assertion above failed, so it
			// cannot stay blocked after the test.
			secondCallMade.countDown();
			ShadowLog.stream = saved;
		}
		// Once the first worker has finished, a new call is accepted again.
		assertTrue(eventually(() -> plugin.acquireAdvertisingInfo("Game")));
		// Splitting on the method name gives 3 parts for exactly two OnAcquireAdvertisingInfo
		// messages.
		assertTrue(eventually(() -> unityMessages().split("OnAcquireAdvertisingInfo").length == 3));
	}

	@Test
	public void permissionsMasksRequestAndSettings() {
		// With nothing granted the mask is 7; granting GET_ACCOUNTS clears the bit with value 2,
		// leaving 5.
		assertEquals(7, plugin.checkPermission());
		shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
		assertEquals(5, plugin.checkPermission());
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		assertEquals(3, plugin.shouldShowRequestPermissionRationale());

		plugin.requestPermission("Game", "OnPermission");
		String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
		// The plugin asks for all three permissions in this order, which is the order the result
		// arrays must follow.
		assertArrayEquals(new String[] { Manifest.permission.READ_PHONE_STATE, Manifest.permission.GET_ACCOUNTS, Manifest.permission.WRITE_EXTERNAL_STORAGE }, asked);
		int g = PackageManager.PERMISSION_GRANTED;
		// Delivering through the activity takes MainActivity's path, where BIJUnity claims
		// RC_REQUEST_PERMISSION and reports all-granted as true.
		activity.onRequestPermissionsResult(BIJUnity.RC_REQUEST_PERMISSION, asked, new int[] { g, g, g });
		assertTrue(unityMessages().endsWith("Game.OnPermission({\"result\":true})\n"));

		plugin.openApplicationDetailsSettings();
		Intent settings = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		// The settings intent targets this app by its package URI.
		assertEquals("package:com.norvevan.bijunityplugin", settings.getDataString());
	}

	@Test
	public void permissionResultIsRefusedWhenEmptyOrPartlyGranted() {
		String[] asked = { Manifest.permission.READ_PHONE_STATE, Manifest.permission.GET_ACCOUNTS };
		int g = PackageManager.PERMISSION_GRANTED;
		plugin.requestPermission("Game", "OnPermission");
		// An empty grant array still counts as handled for this request code but is reported as a
		// refusal.
		assertTrue(BIJUnity.handleRequestPermissionsResult(BIJUnity.RC_REQUEST_PERMISSION, asked, new int[0]));
		BIJUnity.handleRequestPermissionsResult(BIJUnity.RC_REQUEST_PERMISSION, asked, new int[] { g });
		// Fewer results than permissions asked, or a denial among them, each send one more
		// refusal.
		BIJUnity.handleRequestPermissionsResult(BIJUnity.RC_REQUEST_PERMISSION, asked, new int[] { g, PackageManager.PERMISSION_DENIED });
		String refused = "Game.OnPermission({\"result\":false})\n";
		assertTrue(unityMessages().endsWith("Game.OnReady()\n" + refused + refused + refused));
		// Any other request code is not claimed, so MainActivity passes it on to the base
		// activity.
		assertFalse(BIJUnity.handleRequestPermissionsResult(1, asked, new int[] { g, g }));
	}

	@Test
	public void clipboard() {
		plugin.setClipboardText("friend code 1234");
		assertEquals("friend code 1234", plugin.getClipboardText());
	}

	@Test
	public void rotationFollowsAutoRotateSetting() {
		Settings.System.putInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
		assertTrue(plugin.isAvailableRotation());
		Settings.System.putInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
		assertFalse(plugin.isAvailableRotation());
	}

	@Test
	public void otherApps() {
		// A package plus class name launches that component and returns true.
		assertTrue(plugin.runInstalledPackage("com.example.game", "com.example.game.Main"));
		assertEquals("com.example.game.Main", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// A null class for this package starts MainActivity.
		assertTrue(plugin.runInstalledPackage("com.norvevan.bijunityplugin", null));
		assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// A package that is not installed returns false even with an empty class name.
		assertFalse(plugin.runInstalledPackage("com.example.missing", ""));

		assertTrue(plugin.invokeStore("com.example.game"));
		assertEquals("market://details?id=com.example.game", shadowOf(activity).getNextStartedActivity().getDataString());

		assertTrue(plugin.checkInstalledPackage("com.norvevan.bijunityplugin"));
		assertFalse(plugin.checkInstalledPackage("com.example.missing"));
	}

	@Test
	public void vibrate() {
		plugin.vibrate(300);
		Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		assertEquals(300, shadowOf(vibrator).getMilliseconds());
	}

	@Test
	public void timedEnableInputRestoresEarlierValue() throws Exception {
		BIJUnity.enableInput(false);
		assertFalse(BIJUnity.isInputEnabled());
		// The timed call enables input at once and, after 100 ms, puts back the value it replaced,
		// which was false.
		BIJUnity.enableInput(true, 100);
		assertTrue(BIJUnity.isInputEnabled());
		assertTrue(eventually(() -> !BIJUnity.isInputEnabled()));
		BIJUnity.enableInput(true);
		assertTrue(BIJUnity.isInputEnabled());
	}

	@Test
	public void crashHandlerLogsAndHandsOnUntilThrowRuntimeExceptionLetsCrashThrough() throws Exception {
		List<Throwable> platform = new ArrayList<>();
		// Stands in as the platform handler that the plugin hands exceptions on to.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> platform.add(e));
		plugin.setup("Game", "OnReady", false);
		// Calling setup twice still leaves each exception reaching the platform handler exactly
		// once, as checked below.
		plugin.setup("Game", "OnReady", false);
		IllegalStateException bug = new IllegalStateException("game bug");
		plugin.uncaughtException(Thread.currentThread(), bug);
		assertTrue(ShadowLog.getLogsForTag("bijunityplugin").stream().anyMatch(l -> l.msg.startsWith("!!!!! uncaughtException") && l.throwable == bug));
		assertEquals(Collections.singletonList(bug), platform);
		try {
			// throwRuntimeException throws at once with a message starting
			// "BIJUnity_throwRuntimeException".
			plugin.throwRuntimeException();
			fail();
		} catch (RuntimeException expected) {
			assertTrue(expected.getMessage().startsWith("BIJUnity_throwRuntimeException"));
		}
		try {
			// After that call the handler no longer just passes the exception on; it throws a
			// RuntimeException with the game's exception as its cause.
			plugin.uncaughtException(Thread.currentThread(), new IllegalStateException("game bug"));
			fail();
		} catch (RuntimeException expected) {
			assertEquals("game bug", expected.getCause().getMessage());
		} finally {
			// dummyCrash is static, so it is reset here to keep later tests on the normal handler
			// path.
			BIJUnity.dummyCrash = false;
		}
	}

	@Test
	public void setActivityMovesLaterCallsToNewActivity() {
		Activity next = Robolectric.buildActivity(MainActivity.class).setup().get();
		// getInstance returns the same plugin for another activity, so switching activities keeps
		// one plugin.
		assertSame(plugin, BIJUnity.getInstance(next));
		plugin.setActivity(next);
		plugin.requestPermission("Game", "OnPermission");
		// After setActivity, permission requests go to the new activity, and the old one receives
		// none.
		assertNull(shadowOf(activity).getLastRequestedPermission());
		assertEquals(BIJUnity.RC_REQUEST_PERMISSION, shadowOf(next).getLastRequestedPermission().requestCode);
	}

	@Test
	public void md5PadsEachByteAndCopyFileReplacesDestination() throws Exception {
		// The MD5 of the empty string contains "00" bytes, which shows each byte is padded to two
		// hex digits.
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", BIJUnity.md5(""));
		File src = new File(app.getFilesDir(), "save.dat");
		File dest = new File(app.getFilesDir(), "save.bak");
		Files.write(src.toPath(), new byte[] { 1, 2, 3 });
		// The destination starts longer than the source, so the check proves the copy replaces the
		// old contents rather than overwriting only their start.
		Files.write(dest.toPath(), new byte[10000]);
		BIJUnity.copyFile(src, dest);
		assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(dest.toPath()));
	}
}
