package com.norlavan.chineselovesong;

/**
 * The XML attributes that the app's own views read.
 */
final class ViewAttrs {
	private ViewAttrs() {
	}

	static final class styleable {
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
