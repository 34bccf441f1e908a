package com.norvevan.bijunityplugin;

import android.app.Activity;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Runs a listener on the activity's UI thread and blocks the caller until it has run or the
 * timeout passed. On the UI thread itself it runs at once.
 */
public class BlockingOnUIRunnable {

	private final Activity mActivity;
	private final BlockingOnUIRunnableListener mListener;

	public BlockingOnUIRunnable(Activity activity, BlockingOnUIRunnableListener listener) {
		mActivity = activity;
		mListener = listener;
	}

	/**
	 * A timeout of 0 or less waits without limit.
	 */
	public void startOnUiAndWait(long timeoutMillis) {
		final CountDownLatch done = new CountDownLatch(1);
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					mListener.onRunOnUIThread(mActivity);
				} finally {
					done.countDown();
				}
			}
		});
		try {
			if (0 < timeoutMillis) {
				done.await(timeoutMillis, TimeUnit.MILLISECONDS);
			} else {
				done.await();
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
