/*
 * Robolectric tests of DiagnosticMonitor and MemoryMonitor through the plugin's methods. Helpers
 * send sticky battery broadcasts, set the active network and advance the main looper clock, so the
 * monitors' repeating runnables run at known times. Each test checks that readings or log lines
 * update while registered and stop changing after unregistering.
 */
package com.norvevan.bijunityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;

public class MonitorTest extends PluginTestBase {

	private void battery(int level) {
		// The scale is 200, so level 80 reads as 0.4 and level 150 as 0.75; the broadcast is
		// sticky, so a receiver registered later still gets the last one.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 200));
		idle();
	}

	private void network(int type) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Sets a connected network of the given type as the active one for the next refresh.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	private static void pass(long millis) {
		// Moves the main looper's clock forward, which runs any refresh or log runnable that falls
		// due in that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private static long logsStartingWith(String prefix) {
		return ShadowLog.getLogsForTag("MemoryMonitor").stream().filter(l -> l.msg.startsWith(prefix)).count();
	}

	@Test
	public void diagnosticsFollowBatteryNetworkAndMemoryUntilUnregistered() {
		battery(80);
		network(ConnectivityManager.TYPE_WIFI);
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setRssi(-50);
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);

		// The first refresh happens inside this call, and the battery receiver gets the sticky
		// broadcast once the looper idles.
		plugin.registerDiagnostic(1000);
		idle();
		assertEquals(0.4f, plugin.getBatteryPower(), 0.001f);
		assertEquals(1, plugin.getSignalType());
		// An RSSI of -50 is in the top of the five Wi-Fi levels, giving 4 / 4 = 1.
		assertEquals(1f, plugin.getSignalStrength(), 0.001f);
		assertTrue(plugin.getUsedMemory() > 0);

		battery(150);
		network(ConnectivityManager.TYPE_MOBILE);
		pass(1000);
		// The battery value changes as soon as the broadcast arrives; the switch to mobile shows
		// only after the 1000 ms refresh has run.
		assertEquals(0.75f, plugin.getBatteryPower(), 0.001f);
		assertEquals(2, plugin.getSignalType());

		plugin.unregisterDiagnostic();
		idle();
		battery(20);
		network(ConnectivityManager.TYPE_WIFI);
		pass(3000);
		// After unregistering, neither the battery broadcast nor the network change is picked up,
		// so the last readings stay.
		assertEquals(0.75f, plugin.getBatteryPower(), 0.001f);
		assertEquals(2, plugin.getSignalType());
	}

	@Test
	public void memoryStatsAreLoggedUnderTheMarkerUntilUnregistered() {
		plugin.registerMemoryStats("battle", 500);
		idle();
		pass(500);
		// One line is logged when the loop is first posted and one 500 ms later.
		assertEquals(2, logsStartingWith("battle used "));
		// Registering again without a marker replaces the "battle" loop; its lines start with "
		// used ".
		plugin.registerMemoryStats(500);
		idle();
		assertEquals(1, logsStartingWith(" used "));
		plugin.unregisterMemoryStats();
		pass(2000);
		// Neither count grows over 2000 ms after unregistering, so the replaced loop and the last
		// loop have both stopped.
		assertEquals(2, logsStartingWith("battle used "));
		assertEquals(1, logsStartingWith(" used "));

		plugin.showMemoryStats();
		// The one-off report has no marker, so the toast text starts with "used ".
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("used "));
	}
}
