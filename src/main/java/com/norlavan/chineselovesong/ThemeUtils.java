/*
 * Resolves theme attributes to colours, resource ids and theme objects. Each read uses a
 * one-element TypedArray that recycle returns to the pool.
 */
package com.norlavan.chineselovesong;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;

/**
 * Reads colours and themes from a context's theme.
 */
final class ThemeUtils {
	private ThemeUtils() {
	}

	/**
	 * The colour that a theme attribute holds, or 0 when it holds none.
	 */
	static int resolveColor(Context context, int attr) {
		TypedArray values = context.obtainStyledAttributes(new int[] { attr });
		// Index 0 is the single requested attribute; 0 is the fallback when it is unset.
		int color = values.getColor(0, 0);
		values.recycle();
		return color;
	}

	/**
	 * The style or theme that a theme attribute names, or 0 when it names none.
	 */
	static int resolveThemeId(Context context, int attr) {
		TypedArray values = context.obtainStyledAttributes(new int[] { attr });
		int resId = values.getResourceId(0, 0);
		values.recycle();
		return resId;
	}

	static Resources.Theme resolveTheme(Context context, int themeResId) {
		Resources.Theme theme = context.getResources().newTheme();
		// With force set to true, the style's values replace any that the new theme already holds.
		theme.applyStyle(themeResId, true);
		return theme;
	}

	/**
	 * The theme's primary text colour, which shows on its background and marks what is active.
	 */
	static int getPrimaryColor(Resources.Theme theme) {
		// White when the theme has no primary text colour.
		return themeColor(theme, android.R.attr.textColorPrimary, Color.WHITE);
	}

	/**
	 * The theme's secondary text colour, for what is inactive; the active tint when it has none.
	 */
	static int getTintColor(Resources.Theme theme, int activeTint) {
		return themeColor(theme, android.R.attr.textColorSecondary, activeTint);
	}

	/**
	 * The same one-attribute read as resolveColor, but against a given theme instead of the
	 * context's, with a fallback the caller chooses.
	 */
	private static int themeColor(Resources.Theme theme, int attr, int fallback) {
		TypedArray values = theme.obtainStyledAttributes(new int[] { attr });
		int color = values.getColor(0, fallback);
		values.recycle();
		return color;
	}
}
