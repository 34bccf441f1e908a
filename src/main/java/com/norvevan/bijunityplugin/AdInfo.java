package com.norvevan.bijunityplugin;

/**
 * Advertising id and whether ad tracking is allowed; toString is the JSON that Unity receives in
 * OnAcquireAdvertisingInfo.
 */
public class AdInfo {

	private String mId;
	private boolean mEnabled;

	public AdInfo(String id, boolean enabled) {
		mId = id;
		mEnabled = enabled;
	}

	public void setEnabled(boolean enabled) {
		mEnabled = enabled;
	}

	public void setId(String id) {
		mId = id;
	}

	@Override
	public String toString() {
		return "{\"id\":\"" + BIJUnity.toSS(mId) + "\",\"enabled\":" + mEnabled + "}";
	}
}
