package com.norvevan.bijunityplugin.social;

import android.content.Intent;
import android.os.Bundle;

/**
 * The activity callbacks that a social plugin takes from the game's activity.
 */
public interface SocialPlugin {

	void onActivityResult(int requestCode, int resultCode, Intent data);

	void onBackPressed();

	void onCreate(Bundle savedInstanceState);

	void onDestroy();

	void onPause();

	void onResume();

	void onStart();

	void onStop();
}
