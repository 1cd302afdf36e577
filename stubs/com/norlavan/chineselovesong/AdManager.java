package com.norlavan.chineselovesong;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this project: it has no ad to show, so it
 * hides the screen's ad area.
 */
final class AdManager {
	private AdManager() {
	}

	static void loadAds(Activity activity, LinearLayout adLayout) {
		if (adLayout != null) {
			adLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Called when a screen comes back; there is nothing to load again.
	 */
	static void refresh() {
	}
}
