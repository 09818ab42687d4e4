/*
 * Stand-in for the Mobclix ad SDK, which is not available: a plain view that never shows an ad.
 * getAd() answers through the listener that no ad is available.
 */
package com.mobclix.android.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ViewFlipper;

public class MobclixAdView extends ViewFlipper {
	static final int UNAVAILABLE = -503;

	private MobclixAdViewListener listener;

	public MobclixAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void addMobclixAdViewListener(MobclixAdViewListener listener) {
		this.listener = listener;
	}

	public void getAd() {
		if (listener != null) {
			listener.onFailedLoad(this, UNAVAILABLE);
		}
	}
}
