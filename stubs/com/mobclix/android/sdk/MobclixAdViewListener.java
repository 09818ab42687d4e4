/*
 * Stand-in for the Mobclix ad SDK, which is not available: the listener that hears an ad view's
 * load result.
 */
package com.mobclix.android.sdk;

public interface MobclixAdViewListener {
	void onFailedLoad(MobclixAdView view, int errorCode);
}
