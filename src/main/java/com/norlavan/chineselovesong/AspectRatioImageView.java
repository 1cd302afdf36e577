/*
 * Sizes an ImageView so its content keeps the drawable's aspect ratio, within the space the parent
 * offers or a smaller cap taken from an ancestor view's size. The constructor reads the layout
 * attributes once into final fields. onMeasure then trims the available space by padding and by
 * that optional ancestor cap. It computes exact sizes from the drawable's intrinsic dimensions and
 * hands them to ImageView's own measuring. If there is no drawable, no usable intrinsic size or no
 * adjust flag, the incoming specs pass through unchanged.
 */
package com.norlavan.chineselovesong;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	/**
	 * With adjustWidth alone the height is derived from the available width; with adjustHeight
	 * alone the width is derived from the available height; with both, the drawable is scaled to
	 * fit inside both.
	 */
	private final boolean adjustWidth;
	private final boolean adjustHeight;
	/**
	 * Id of an ancestor whose size caps the available area; -1 when the attribute is absent, which
	 * disables the cap.
	 */
	private final int relativeToId;
	/**
	 * Fractions of the ancestor's size. When both are 1.0 the cap is skipped entirely, even if
	 * relativeToId is set.
	 */
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attributeSet) {
		this(context, attributeSet, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attributeSet,
			int defStyle) {
		super(context, attributeSet, defStyle);
		TypedArray a = context.obtainStyledAttributes(attributeSet,
				R.styleable.AspectRatioImageView, defStyle, 0);

		// The adjust attribute is read as a bit set. A value of 3 turns on both width and height
		// adjustment.
		adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;// is bit 0 set
		adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;// is bit 1 set

		relativeToId = a.getResourceId(R.styleable.AspectRatioImageView_relativeTo, -1);

		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);

		int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);

		int paddingX = getPaddingLeft() + getPaddingRight();
		int paddingY = getPaddingTop() + getPaddingBottom();

		// Measure spec sizes include padding, so padding is removed here to get the space for the
		// drawable and added back before calling super.
		double availableWidth = widthSize - paddingX;
		double availableHeight = heightSize - paddingY;

		if (relativeToId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
			View relativeTo;
			ViewGroup.LayoutParams layoutParams;
			double heightLimit, widthLimit;
			// Only ancestors are searched, walking up from the parent, and the first match ends
			// the loop. Example: ancestor width 600, widthRatio 0.5 and paddingX 20 give a limit
			// of 280, which replaces an available width of 400.
			for (View v = (View) getParent(); v != null; v = (View) v
					.getParent()) {
				if (v.getId() == relativeToId) {
					relativeTo = v;
					layoutParams = relativeTo.getLayoutParams();
					if (layoutParams != null) {
						// A positive layout width (a fixed size) is used directly; match_parent
						// and wrap_content are negative constants, so the ancestor's last measured
						// width is used instead.
						widthLimit = layoutParams.width > 0 ? layoutParams.width
								: relativeTo.getMeasuredWidth();
						widthLimit = widthLimit * widthRatio - paddingX;
						heightLimit = layoutParams.height > 0 ? layoutParams.height
								: relativeTo.getMeasuredHeight();
						heightLimit = heightLimit * heightRatio - paddingY;

						// A limit of zero or less, such as from an ancestor that has not been
						// measured yet, is ignored rather than shrinking the view to nothing.
						if (widthLimit > 0.0 && availableWidth > widthLimit)
							availableWidth = widthLimit;
						if (heightLimit > 0.0 && availableHeight > heightLimit)
							availableHeight = heightLimit;
					}
					break;
				}
			}
		}

		final Drawable drawable = getDrawable();

		if (drawable == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else {
			if (adjustWidth && adjustHeight) {
				final double drawableWidth = drawable
						.getIntrinsicWidth();
				final double drawableHeight = drawable
						.getIntrinsicHeight();

				// Drawables without an intrinsic size report -1, so they fall back to default
				// measuring.
				if (drawableWidth > 0.0 && drawableHeight > 0.0) {
					// The smaller scale keeps the drawable inside both dimensions. Example:
					// available 300x400 and drawable 100x50 give scales 3 and 8; 3 wins, so the
					// content is 300x150 before padding. Adding .5 before the int cast rounds to
					// the nearest pixel.
					double ratio = Math.min(
							Math.abs(availableWidth / drawableWidth),
							Math.abs(availableHeight / drawableHeight));
					widthSize = (int) (drawableWidth * ratio + .5);
					heightSize = (int) (drawableHeight * ratio + .5);

					widthSize = widthSize + paddingX;
					heightSize = heightSize + paddingY;
					super.onMeasure(
							View.MeasureSpec.makeMeasureSpec(widthSize,
									View.MeasureSpec.EXACTLY),
							View.MeasureSpec.makeMeasureSpec(heightSize,
									View.MeasureSpec.EXACTLY));

				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (adjustWidth) {
				final double drawableWidth = drawable
						.getIntrinsicWidth();
				if (drawableWidth > 0.0) {
					final double drawableHeight = drawable
							.getIntrinsicHeight();
					// Example: available width 200 and a 100x50 drawable give a height of 100 plus
					// padding; the width keeps the incoming spec.
					heightSize = (int) (0.5 + availableWidth * drawableHeight
							/ drawableWidth);

					heightSize = heightSize + paddingY;
					super.onMeasure(widthMeasureSpec,
							View.MeasureSpec.makeMeasureSpec(heightSize,
									View.MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (adjustHeight) {
				final double drawableHeight = drawable
						.getIntrinsicHeight();
				if (drawableHeight > 0.0) {
					final double drawableWidth = drawable
							.getIntrinsicWidth();
					// Mirror of the width case: available height 100 and a 100x50 drawable give a
					// width of 200 plus padding, and the height spec is kept.
					widthSize = (int) (0.5 + availableHeight * drawableWidth
							/ drawableHeight);

					widthSize = widthSize + paddingX;
					super.onMeasure(
							View.MeasureSpec.makeMeasureSpec(widthSize,
									View.MeasureSpec.EXACTLY), heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
	}
}
