package com.norvevan.bijunityplugin;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Does Unity's part, and no more, so that the plugin can be started here: it starts MainActivity,
 * sets the plugin up as a game script does and makes a few calls. Each message that the game object
 * receives is printed by the Unity stand-in (tag "Unity"). Run it by name:
 * mvn test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

	@Test
	public void runAsUnityDoes() {
		ShadowLog.stream = System.out;
		Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		BIJUnity plugin = BIJUnity.getInstance(activity);
		plugin.setup("GameObject", "OnPluginReady", true);
		System.out.println("getApplicationName  -> " + plugin.getApplicationName());
		System.out.println("getPackageVersion   -> " + plugin.getPackageVersion());
		System.out.println("getLanguageCode     -> " + plugin.getLanguageCode());
		System.out.println("isAvailableRotation -> " + plugin.isAvailableRotation());
		plugin.setClipboardText("hello from the game");
		System.out.println("getClipboardText    -> " + plugin.getClipboardText());
		System.out.println("md5(\"unity\")        -> " + BIJUnity.md5("unity"));
		System.out.println("checkPermission     -> " + plugin.checkPermission());
	}
}
