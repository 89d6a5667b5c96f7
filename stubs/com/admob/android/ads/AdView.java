/*
 * Stand-in for the ad service's banner view (the ad SDK is not rebuilt here). It never has an ad:
 * it ignores keywords, and tells its listener that no ad came.
 */
package com.admob.android.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setVisibility(GONE);
	}

	public void setKeywords(String keywords) {
	}

	public boolean hasAd() {
		return false;
	}

	public void setAdListener(SimpleAdListener listener) {
		// Called at once, during the call; the SDK reports this only after an ad request fails.
		listener.onFailedToReceiveAd(this);
	}
}
