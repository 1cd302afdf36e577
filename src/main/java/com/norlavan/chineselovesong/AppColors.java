/*
 * Static helpers that read resources through the given context. The accent colour comes from the
 * theme's colorAccent attribute, and the name comes from the app_name string.
 */
package com.norlavan.chineselovesong;

import android.content.Context;

/**
 * The app's accent colour and name.
 */
final class AppColors {
	private AppColors() {
	}

	static int getAccentColor(Context context) {
		return ThemeUtils.resolveColor(context, R.attr.colorAccent);
	}

	/**
	 * The app's name, for texts that share the app when no track is known.
	 */
	static String getAppName(Context context, int accentColor) {
		return context.getString(R.string.app_name);
	}
}
