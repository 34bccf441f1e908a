/*
 * Shares a local image file to the Instagram app through a send intent, using one instance per
 * process. setup must run before preview, because preview does nothing until setup has marked the
 * instance initialized. If the app is missing, preview sends the user to the store. Otherwise it
 * redraws the image centred on a 612 by 612 canvas, writes it as public.png beside the source,
 * exposes it through a FileProvider URI and starts the activity. A successful launch sets a flag
 * that isCanceled reads once and clears; the lifecycle hooks do nothing and activity results are
 * only logged.
 */
package com.norvevan.bijunityplugin.social;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.norvevan.bijunityplugin.BIJUnity;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

public class InstagramPlugin implements SocialPlugin {
    private static final String PACKAGE_INSTAGRAM = "com.instagram.android";

    // debug log
    private static final String LOG_TAG = "InstagramPlugin";
    /**
     * Created on the first getInstance call and reused after that, so an activity passed to later
     * calls is ignored.
     */
    private static InstagramPlugin mInstance = null;
    /**
     * Static flags read by both debugLog overloads and changed only through enableLogging.
     */
    private static boolean enableLog = true;
    private static boolean enableVerbose = true;

    // android application
    private Activity mActivity = null;
    /**
     * Set only by setup; preview returns false while it is still false.
     */
    private boolean mInitialized = false;

    // values passed to setup
    private String mGameObject = null;
    private String mKey = null;
    private String mSecret = null;
    /**
     * Set after Instagram has been launched, and cleared by the next isCanceled call.
     */
    private boolean mAppInvoked = false;

    public void enableLogging(boolean enable, boolean verbose) {
        enableLog = enable;
        enableVerbose = verbose;
    }
    private InstagramPlugin(Activity activity) {
        mActivity = activity;
        mInitialized = false;
    }

    /**
     * Sends the message to the Unity object named in setup, so it depends on mGameObject having
     * been set first.
     */
    private void UnityCallback(String cb, String json) {
        debugLog("UnityCallback cb[" + cb + "] message[" + json + "]");
        UnityPlayer.UnitySendMessage(mGameObject, cb, json);
    }

    private static void debugLog(String value) {
        if (enableLog) {
            // Logging failures are swallowed so that a debug message can never break the calling
            // flow.
            try {
                Log.i(LOG_TAG, value);
            } catch (Throwable e) {
            }
        }
    }

    private static void debugLog(String value, Throwable tr) {
        if (enableLog) {
            try {
                StringBuffer errorMessage = new StringBuffer();
                errorMessage.append(value);
                // The stack trace is appended only in verbose mode; otherwise only the message
                // text is logged.
                if (enableVerbose) {
                    if (tr != null) {
                        StringWriter sw = null;
                        PrintWriter  pw = null;
                        try {
                            sw = new StringWriter(1024);
                            pw = new PrintWriter(sw);
                            tr.printStackTrace(pw);
                            errorMessage.append("\n").append(sw.toString());
                        } catch (Exception e) {
                        } finally {
                            if (pw != null) { try { pw.close(); } catch (Exception e) {} }
                            if (sw != null) { try { sw.close(); } catch (Exception e) {} }
                        }
                    }
                }
                Log.i(LOG_TAG, errorMessage.toString());
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Synchronized so that concurrent first calls still create a single instance.
     */
    public static synchronized InstagramPlugin getInstance(Activity activity) {
        debugLog("InstagramPlugin.getInstance currentActivity=" + (activity == null ? "(null)" : activity.toString()));
        if (mInstance == null) {
            mInstance = new InstagramPlugin(activity);
        }
        return mInstance;
    }

    /**
     * Null and objects whose toString is empty both count as empty.
     */
    private static boolean isEmpty(Object value) {
        return "".equals(toSS(value));
    }

    private boolean isInitialized() {
        return mInitialized;
    }

    private void onPreviewResult(int requestCode, int resultCode, Intent data) {
        debugLog("$IGM$ onPreviewResult: requestCode:[" + requestCode + "] resultCode:[" + resultCode + "]");
    }

    private static String toSS(Object value) {
        return (value == null) ? "" : value.toString();
    }


    public boolean checkInstalledPackage(String packageName) {
        return BIJUnity.getInstance(mActivity).checkInstalledPackage(packageName);
    }

    /**
     * Restricts an ACTION_SEND intent to the Instagram package; preview adds the type and extras
     * later.
     */
    public Intent createInstagramIntent() {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setPackage(PACKAGE_INSTAGRAM);
        return share;
    }

    private static final float INSTAGRAM_PHOTO_MAX_H = 612;
    private static final float INSTAGRAM_PHOTO_MAX_W = 612;

    public Bitmap createScaledImage(String filename) {
        BitmapFactory.Options boption = new BitmapFactory.Options();
        // This first decode reads only the dimensions, so no pixel memory is allocated while the
        // sample size is chosen.
        boption.inJustDecodeBounds = true;
        Bitmap bitmap = BitmapFactory.decodeFile(filename, boption);
        int iw = boption.outWidth;
        int ih = boption.outHeight;
        float scale;
        // The longer side sets the scale, and a square image takes the height branch; a 1000x750
        // image gives 612/1000 = 0.612.
        if (iw > ih) {
            scale = INSTAGRAM_PHOTO_MAX_W / iw;
        } else {
            scale = INSTAGRAM_PHOTO_MAX_H / ih;
        }
        // For 0.612, 1/0.612 rounds up to 2, so the sample is 2 and the image decodes at 500x375.
        int sample = getSampleSize(scale);

        debugLog("$IGM$ image size scaled to " + scale + " [" + sample + "] (" + iw + "," + ih + ") => (" + (int) (iw * scale) + "," + (int) (ih * scale) + ")");
        boption.inJustDecodeBounds = false;
        boption.inSampleSize = sample;
        boption.inPurgeable = true;
        bitmap = BitmapFactory.decodeFile(filename, boption);
        iw = bitmap.getWidth();
        ih = bitmap.getHeight();
        // A decoded bitmap can report no config, so ARGB_8888 is used in that case to create the
        // canvas.
        Bitmap.Config config = bitmap.getConfig();
        if (config == null) {
            config = Bitmap.Config.ARGB_8888;
        }

        debugLog("$IGM$ bitamp config: " + config);

        // The output is always 612 by 612, whatever the aspect ratio of the source.
        Bitmap target = Bitmap.createBitmap((int) INSTAGRAM_PHOTO_MAX_W, (int) INSTAGRAM_PHOTO_MAX_H, config);
        Canvas canvas = new Canvas(target);

        // Clears to transparent so that the margins around the centred image stay empty.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        Paint paint = new Paint();
        paint.setFilterBitmap(true);
        // center the sampled image on the square canvas
        int left = (int) ((INSTAGRAM_PHOTO_MAX_W - iw) / 2);
        int top = (int) ((INSTAGRAM_PHOTO_MAX_H - ih) / 2);
        // The destination has the sampled size, so the image is drawn without further scaling;
        // 500x375 lands at left 56, top 118.
        Rect dest = new Rect(left, top, left + iw, top + ih);

        debugLog("$IGM$ draw to: " + dest.toString());

        canvas.drawBitmap(bitmap, null, dest, paint);
        return target;
    }

    /**
     * Returns the smallest power of two, and never less than 2, that is at least the rounded-up
     * inverse of scale. For example, scale 0.47 gives ceil(2.13) = 3, so 2 doubles to 4. A scale
     * above 1, from an image smaller than 612, still gives 2, so such images are halved. A zero or
     * negative scale also gives 2.
     */
    public int getSampleSize(float scale) {
        float fSample = 1f;
        if (scale > 0) fSample = (float) Math.ceil(1 / scale);
        int sample = 2;
        while (sample < fSample) {
            sample *= 2;
        }
        return sample;
    }

    public boolean invokeStore(String packageName) {
        return BIJUnity.getInstance(mActivity).invokeStore(packageName);
    }

    /**
     * Returns false once after a successful launch and then resets the flag, so a second call
     * returns true.
     */
    public boolean isCanceled() {
        if (mAppInvoked) {
            debugLog("$IGM$ the Instagram app is invoked.");
            mAppInvoked = false;
            return false;
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        debugLog("InstagramPlugin [" + requestCode + "] [" + resultCode + "]");

        // Every request code falls through to the default branch, which only logs the call.
        switch (requestCode) {
            default:
                onPreviewResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onBackPressed() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
    }

    public boolean preview(final String title, final String text, final String link, final String attachUrl, final String attachMime) {
        debugLog("preview : title:[" + title + "] message:[" + text + "]  link:[" + link + "] attachUrl:[" + attachUrl + "] attachMime:[" + attachMime + "]");
        if (!isInitialized()) {
            debugLog("preview: not initialized.");
            return false;
        }
        if (!checkInstalledPackage(PACKAGE_INSTAGRAM)) {
            debugLog("Instagram is not installed!");
            return invokeStore(PACKAGE_INSTAGRAM);
        }
        // imageUri
        String imageUri = null;
        if (!isEmpty(attachUrl) && attachUrl.startsWith("file://")) {
            Bitmap resizedImage = null;
            try {
                resizedImage = createScaledImage(attachUrl.substring("file://".length()));

                File file = new File(attachUrl.substring("file://".length()));
                // The resized copy always goes to public.png in the source's directory, and the
                // stream replaces any earlier file there.
                File targetFile = new File(file.getParent() + "/public.png");
                debugLog("$IGM$ save file to: " + targetFile.getAbsolutePath());

                OutputStream outputStream = null;
                try {
                    File dir = targetFile.getParentFile();
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }
                    outputStream = new FileOutputStream(targetFile);
                    // PNG ignores the quality value and keeps the transparent margins.
                    resizedImage.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                } finally {
                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        } catch (IOException e2) {

                        }
                    }
                }

                imageUri = "file://" + targetFile.getAbsolutePath();
                debugLog("$IGM$ content of : " + imageUri);
            } catch (Exception e) {
                // Any failure while decoding, scaling or writing, including a file that cannot be
                // decoded, abandons the share.
                debugLog("$IGM$ convert file failed: " + attachUrl);
                return false;
            }
        }

        if (imageUri == null) {
            debugLog("$IGM$ no file: " + attachUrl);
            return false;
        }

        try {
            // Create intent targeting the Instagram app
            Intent intent = createInstagramIntent();

            if (!isEmpty(text)) {
                intent.putExtra(Intent.EXTRA_TEXT, text);
            }

            if (!isEmpty(imageUri) && imageUri.startsWith("file://")) {
                String mimeType = "image/*";
                if (!isEmpty(attachMime)) {
                    mimeType = attachMime;
                }
                intent.setType(mimeType);

                String imageData = imageUri.substring("file://".length());

                debugLog("$IGM$ read from: " + imageData);

                // The built authority must match a FileProvider that covers this path; otherwise
                // getUriForFile throws and the catch below returns false.
                String fileProviderFooter = BIJUnity.getInstance(mActivity).getFileProviderFooter();

                Uri uri = FileProvider.getUriForFile(mActivity.getApplicationContext(),
                        "com.norvevan.bijunityplugin.smd" + fileProviderFooter + ".fileprovider", new File(imageData));
                intent.putExtra(Intent.EXTRA_STREAM, uri);
            }

            mActivity.startActivity(intent);
            // Set only after startActivity returns, so a launch that throws leaves the flag
            // unchanged.
            mAppInvoked = true;
            return true;
        } catch (Exception e) {
            debugLog("$IGM$ could not invoke the Instagram app: " + attachUrl, e);
            return false;
        }
    }

    /**
     * Stores the Unity target object and the credentials, then marks the instance initialized;
     * calling it again replaces them. The secret appears in the log only as a mask.
     */
    public void setup(String gameObject, String key, String secret, boolean auto) {
        debugLog("setup gameObject[" + gameObject + "] key[" + key + "]  secret[" + (isEmpty(secret) ? "" : "****") + "]  auto[" + auto + "]");
        mGameObject = gameObject;
        mKey = key;
        mSecret = secret;
        mInitialized = true;
    }
}
