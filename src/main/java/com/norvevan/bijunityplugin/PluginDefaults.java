/*
 * Supplies defaults for notifications and dialogs: the app's label, the system OK and Cancel
 * strings, and icons that it finds by resource name in the app's package. One instance is kept per
 * process and built from the application context. Callers receive resource ids, and a name with no
 * matching resource gives 0.
 */
package com.norvevan.bijunityplugin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.Locale;

/**
 * The app's defaults for notifications and dialogs: its name, button labels and icons.
 */
public class PluginDefaults {

	public enum Type {
		DRAWABLE, STRING
	}

	/**
	 * Created lazily under the class lock by getInstance and kept for the life of the process.
	 */
	private static PluginDefaults mInstance = null;

	public static synchronized PluginDefaults getInstance(Context context) {
		if (mInstance == null) {
			// Keeping the application context avoids holding on to whichever activity called
			// first.
			mInstance = new PluginDefaults(context.getApplicationContext());
		}
		return mInstance;
	}

	/**
	 * The id of the app package's resource of that name and type, 0 when there is none.
	 */
	public static int getResourceIdentifier(Context context, String name, Type type) {
		// The enum name lowercased gives the resource type, "drawable" or "string"; Locale.US
		// keeps the lowercasing the same whatever the device language.
		return context.getResources().getIdentifier(name, type.name().toLowerCase(Locale.US), context.getPackageName());
	}

	private final Context mContext;

	private PluginDefaults(Context context) {
		mContext = context;
	}

	public String getAppName() {
		return mContext.getApplicationInfo().loadLabel(mContext.getPackageManager()).toString();
	}

	public int getAppIconRes() {
		// Looks up a drawable named app_icon; the result is 0 when the package has none.
		return getResourceIdentifier(mContext, "app_icon", Type.DRAWABLE);
	}

	public Bitmap getAppLargeIconBitmap() {
		// Decodes the same app_icon drawable that getAppIconRes finds.
		return BitmapFactory.decodeResource(mContext.getResources(), getAppIconRes());
	}

	public int getAppSmallIconRes() {
		return getResourceIdentifier(mContext, "notification_icon", Type.DRAWABLE);
	}

	public String getCancel() {
		return mContext.getString(android.R.string.cancel);
	}

	public String getOk() {
		return mContext.getString(android.R.string.ok);
	}

	public String getTitle() {
		// The title is the app's label.
		return getAppName();
	}
}
