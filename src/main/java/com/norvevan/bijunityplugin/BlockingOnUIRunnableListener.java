/*
 * Callback that BlockingOnUIRunnable runs on the UI thread.
 */
package com.norvevan.bijunityplugin;

import android.app.Activity;

public interface BlockingOnUIRunnableListener {

	void onRunOnUIThread(Activity base);
}
