/*
 * Turns an incoming push intent into a status-bar notification, but only when the "display_dialog"
 * flag in the "GCM" preferences allows it. It builds the notification through the base class, may
 * attach an image fetched from a URL in the extras, and posts it under a random id. That same id
 * is the request code of the PendingIntent that opens AlertActivity with the push extras. Intents
 * without extras are passed to the base class's onReceive, showAlert and addNotification instead.
 */
package com.raltalix.handler;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.raltalix.view.AlertActivity;
import com.raltalix.view.DialogType;

import java.io.InputStream;
import java.net.URL;
import java.util.Random;

public class DefaultReceiveHandler extends BaseReceiveHandler {

	public DefaultReceiveHandler(){
		super();
	}

	public DefaultReceiveHandler(Callback callback) {
		this();
		setCallback(callback);
	}

	private PendingIntent defaultLaunchPendingIntent(int notificationHandle, Context context, Bundle extras) {
		//ランダム時間内で重複しなければ、重複で上書きすることはない
        Intent launchIntent = new Intent(context, AlertActivity.class);
        launchIntent.putExtras(extras);
        launchIntent.putExtra("dialogType", DialogType.none.toString());
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent that has the same request code,
        // so separate handles keep each notification's extras apart.
        return PendingIntent.getActivity(context, notificationHandle, launchIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	/**
	 * プッシュ通知を許可しているかの判断
	 */
	private boolean isNotificationEnable(Context context) {
		// A missing key reads as true, so only an exception while reading the preference gives
		// false.
		boolean result = false;

		try {
	        SharedPreferences preference = context.getSharedPreferences("GCM", Context.MODE_PRIVATE);
	        result = preference.getBoolean("display_dialog", true);

		} catch (Exception e) {
			Log.w("isNotificationEnable", "Remote Notification falg unknown.", e);
		}

		return result;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		Log.i("onReceive", "Called " + "NotificationReceiveHandler");

		if (!isNotificationEnable(context)) {
			//ユーザー側設定でOFF
			Log.i("onReceive", "Remote Notification is OFF.");

		} else {
			Bundle extras = intent.getExtras();

			if (extras == null) {
				Log.i("onReceive", "extras is null");
		    	// With no extras, the custom builder below cannot run, so the base-class display
		    	// path is used.
		    	super.onReceive(context, intent);

				showAlert(context, intent);
				addNotification(context, intent);
				return;
			}
			Log.i("onReceive", extras.toString());
		    // ミリ秒9桁
			String millis = String.valueOf(System.currentTimeMillis());
		    // This keeps the last nine digits of the time, e.g. 1234567890123 gives 567890123. The
		    // value is at most 999999999, so adding 1 below cannot overflow, and the bound is
		    // always at least 1.
		    int notificationHandle = Integer.valueOf(millis.substring(millis.length() - 9, millis.length()));
		    // This random value in [0, notificationHandle] serves as both the PendingIntent
		    // request code and the notification id.
		    int notificationLocalHandle = new Random().nextInt(notificationHandle + 1);

	    	//ローカルハンドルを指定
	        NotificationCompat.Builder mBuilder = super.defaultNotificationBuilder(context, extras
	        		, defaultLaunchPendingIntent(notificationLocalHandle, context, intent.getExtras()));

	        String smdImage = extras.getString("SMD_GRAPH_NOTIFICATION");

	        //自動でスモールサイズで表示に
			if(smdImage != null){
				Log.i("onReceive", "image = " + smdImage);
				try {
					// Any failure to fetch, cast or decode is caught below, and the notification
					// is still posted without the image.
					InputStream is = (InputStream) new URL(smdImage).getContent();
					Bitmap bitmap = BitmapFactory.decodeStream(is);

				// A "BigPict" type shows the bitmap expanded, with "message" as its summary. Any
				// other type uses it as the large icon.
				if(extras.getString("Type") != null &&
				   "BigPict".equals(extras.getString("Type"))){
					// ビッグピクチャースタイル＋画像
					NotificationCompat.BigPictureStyle bigPictureStyle = new
							 NotificationCompat.BigPictureStyle(mBuilder);
							 mBuilder.setStyle
							 (bigPictureStyle.bigPicture(bitmap));
							 mBuilder.setStyle(
							 bigPictureStyle.setSummaryText
							 (extras.getString("message")));
				}else{



					mBuilder.setLargeIcon(bitmap);
				}
					is.close();
					}catch(Exception e){
						Log.i("onReceive", "Catch Exception = "+e);
					}
					}



	        // This uses the same id as the launch PendingIntent's request code.
	        super.addNotification(context, notificationLocalHandle, mBuilder.build());
		}
	}
}
