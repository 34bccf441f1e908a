/*
 * Checks that the plugin's sharing calls start the right intents, using Robolectric's shadow
 * package manager and shadow application. Each test installs the packages it needs, calls a plugin
 * method, then takes the activity it started and compares package, type, data URI and extras. A
 * file written under the app's files directory is expected back as a content URI under PROVIDER:
 * photos/public.png maps to PROVIDER + "photos/public.png". The Instagram tests also check the
 * 612-pixel square image and its sample size. The last test checks the copy into the public
 * Pictures folder and the media scan.
 */
package com.norvevan.bijunityplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;

import com.norvevan.bijunityplugin.social.InstagramPlugin;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.nio.file.Files;

public class SharingTest extends PluginTestBase {

	/**
	 * Content URI prefix expected for files under getFilesDir(); the path below that folder is
	 * appended as it stands.
	 */
	private static final String PROVIDER = "content://com.norvevan.bijunityplugin.smd.fileprovider/files/";

	/**
	 * Registers a package with the shadow package manager so the plugin finds it installed; any
	 * package not passed here counts as missing.
	 */
	private void install(String packageName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	/**
	 * Takes the oldest activity intent started and not yet read, so each call consumes one and
	 * gives null when nothing was started; calling it once per plugin call keeps each assert
	 * matched to its intent.
	 */
	private Intent started() {
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void sharingOpensEachAppWithItsContent() throws Exception {
		String shot = "file://" + writePng(new File(app.getFilesDir(), "shot.png"), 8, 8).getPath();
		// Facebook is not installed, yet the call succeeds: activity checking is off by default in
		// Robolectric, so startActivity does not need an activity that resolves the intent.
		assertTrue(plugin.snsInvokeFacebookWithImage(shot));
		Intent fb = started();
		assertEquals("com.facebook.katana", fb.getPackage());
		assertEquals("image/*", fb.getType());
		assertEquals(Uri.parse(PROVIDER + "shot.png"), fb.getParcelableExtra(Intent.EXTRA_STREAM));
		assertTrue(plugin.snsInvokeFacebookStore());
		assertEquals("market://details?id=com.facebook.katana", started().getDataString());

		install("jp.naver.line.android");
		// The message is URL-encoded into the LINE URI, with spaces turned into plus signs: "join
		// my team" gives "join+my+team".
		assertTrue(plugin.snsInvokeLINEWithMessage(null, "join my team", null));
		assertEquals("line://msg/text/join+my+team", started().getDataString());
		assertTrue(plugin.snsInvokeLINEWithImage(null, null, "shot.png"));
		assertEquals("line://msg/image/shot.png", started().getDataString());

		assertTrue(plugin.snsInvokeTwitterWithMessage(null, "high score", null));
		assertEquals("twitter://post?message=high+score", started().getDataString());
		assertTrue(plugin.snsInvokeTwitterStore());
		assertEquals("market://details?id=com.twitter.android", started().getDataString());
		assertTrue(plugin.snsInvokeTwitterOrStoreWithMessage(null, "high score", null));
		assertEquals("twitter://post?message=high+score", started().getDataString());

		assertTrue(plugin.snsInvokeMailWithMessageAndImage("My score", "Look", shot));
		Intent mail = started();
		assertEquals("application/image", mail.getType());
		assertEquals("My score", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(Uri.parse(PROVIDER + "shot.png"), mail.getParcelableExtra(Intent.EXTRA_STREAM));

		// SMS uses the mms-sms MIME type and carries the text in the sms_body extra; an empty
		// first argument still succeeds.
		assertTrue(plugin.snsInvokeSMSWithMessage("", "Play with me", null));
		Intent sms = started();
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		assertEquals("Play with me", sms.getStringExtra("sms_body"));
	}

	@Test
	public void storeOpensWhenLineIsMissingOrTwitterDoesNotOpen() {
		// LINE is not installed in this test, so the call opens LINE's store page instead and
		// still returns true.
		assertTrue(plugin.snsInvokeLINEWithMessage(null, "join my team", null));
		assertEquals("market://details?id=jp.naver.line.android", started().getDataString());

		shadowOf(app).checkActivities(true);
		ResolveInfo store = new ResolveInfo();
		store.activityInfo = new ActivityInfo();
		store.activityInfo.packageName = "com.android.vending";
		store.activityInfo.name = "Store";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.twitter.android")), store);
		assertFalse(plugin.snsInvokeTwitterWithMessage(null, "high score", null));
		assertTrue(plugin.snsInvokeTwitterOrStoreWithMessage(null, "high score", null));
		assertEquals("market://details?id=com.twitter.android", started().getDataString());
	}

	@Test
	public void instagramPreviewSharesA612SquareBesideTheSource() throws Exception {
		InstagramPlugin instagram = InstagramPlugin.getInstance(activity);
		String source = "file://" + writePng(new File(app.getFilesDir(), "photos/shot.png"), 300, 200).getPath();
		// Before setup, preview returns false and leaves the canceled flag set.
		assertFalse(instagram.preview("", "My score", null, source, null));
		assertTrue(instagram.isCanceled());

		instagram.setup("Game", "key", "secret", false);
		install("com.instagram.android");
		// After setup, with Instagram installed, preview writes public.png into the source's own
		// folder (photos here) and shares it through the FileProvider.
		assertTrue(instagram.preview("", "My score", null, source, null));
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(new File(app.getFilesDir(), "photos/public.png").getPath(), bounds);
		assertEquals(612, bounds.outWidth);
		assertEquals(612, bounds.outHeight);
		Intent share = started();
		assertEquals("com.instagram.android", share.getPackage());
		assertEquals("My score", share.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(Uri.parse(PROVIDER + "photos/public.png"), share.getParcelableExtra(Intent.EXTRA_STREAM));
		// isCanceled reads false once after the successful share, and the very next read gives
		// true again.
		assertFalse(instagram.isCanceled());
		assertTrue(instagram.isCanceled());

		// An empty source path makes preview fail.
		assertFalse(instagram.preview("", "My score", null, "", null));
	}

	@Test
	public void instagramSamplesAndCentresTheImage() throws Exception {
		InstagramPlugin instagram = InstagramPlugin.getInstance(activity);
		// 612f / 3000 is about 0.204, which gives a sample size of 8; a scale of 1 gives 2, and so
		// does a scale of 0.
		assertEquals(8, instagram.getSampleSize(612f / 3000));
		assertEquals(2, instagram.getSampleSize(1f));
		assertEquals(2, instagram.getSampleSize(0f));

		// 3000x2000 is sampled by 8 to 375x250 and drawn at left 118, top 181.
		Bitmap square = instagram.createScaledImage(writePng(new File(app.getFilesDir(), "wide.png"), 3000, 2000).getPath());
		assertEquals(612, square.getWidth());
		// The offsets come from centring: (612 - 375) / 2 = 118.5, truncated to 118, and (612 -
		// 250) / 2 = 181. The transparent probes sit one pixel outside the drawn area.
		assertEquals(Color.TRANSPARENT, square.getPixel(306, 180));
		assertEquals(Color.TRANSPARENT, square.getPixel(117, 306));
		// 0xFFFFC800 is the opaque orange that writePng fills with. (118, 181) is the first drawn
		// pixel and (492, 430) the last, since 118 + 375 - 1 = 492 and 181 + 250 - 1 = 430.
		assertEquals(0xFFFFC800, square.getPixel(118, 181));
		assertEquals(0xFFFFC800, square.getPixel(492, 430));
		assertEquals(Color.TRANSPARENT, square.getPixel(306, 431));
	}

	@Test
	public void photoAlbumGetsACopyAndAScan() throws Exception {
		File source = writePng(new File(app.getFilesDir(), "album.png"), 8, 8);
		File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		pictures.mkdirs();
		// The copy and the scan are checked right after the call returns, so both must be done by
		// then; the copy keeps the source's file name.
		assertTrue(plugin.writeToPhotoAlbumAsync("file://" + source.getPath(), "Game", "OnSaved"));
		File copy = new File(pictures, "album.png");
		assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(copy.toPath()));
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(copy.getAbsolutePath()));
		// A source file that does not exist makes the call return false.
		assertFalse(plugin.writeToPhotoAlbumAsync("file:///missing.png", "Game", "OnSaved"));
	}
}
