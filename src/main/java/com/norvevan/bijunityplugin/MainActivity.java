/*
 * The game's activity on top of UnityPlayerActivity. It starts GCM registration on create and
 * forwards each lifecycle callback, back press and activity result to InstagramPlugin. It records
 * in GCM preferences whether the app is in the foreground: true after resume and false before
 * pause. Permission results go first to BIJUnity, and they reach the base class only when BIJUnity
 * does not claim them.
 */
package com.norvevan.bijunityplugin;

import android.content.Intent;
import android.os.Bundle;

import com.norvevan.bijunityplugin.gcm.GCMUtil;
import com.norvevan.bijunityplugin.social.InstagramPlugin;
import com.unity3d.player.UnityPlayerActivity;

/**
 * The game's activity: hands permission results to BIJUnity and the activity callbacks to
 * InstagramPlugin, and tells GCM whether the app is running.
 */
public class MainActivity extends UnityPlayerActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// GCMUtil.register returns at once when a registration id is already stored, so calling it
		// on every create is cheap.
		GCMUtil.register(this);
		InstagramPlugin.getInstance(this).onCreate(savedInstanceState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		InstagramPlugin.getInstance(this).onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Set after super.onResume, so the flag turns true only once the activity is resumed.
		GCMUtil.setAppRunning(this, true);
		InstagramPlugin.getInstance(this).onResume();
	}

	@Override
	protected void onPause() {
		// Cleared before super.onPause, so the flag is already false by the time the pause
		// completes.
		GCMUtil.setAppRunning(this, false);
		InstagramPlugin.getInstance(this).onPause();
		super.onPause();
	}

	@Override
	protected void onStop() {
		InstagramPlugin.getInstance(this).onStop();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		InstagramPlugin.getInstance(this).onDestroy();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		InstagramPlugin.getInstance(this).onBackPressed();
		super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		InstagramPlugin.getInstance(this).onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// BIJUnity returns true for its own request code and false for any other, and only then
		// does the Unity base activity receive the result.
		if (!BIJUnity.handleRequestPermissionsResult(requestCode, permissions, grantResults)) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
}
