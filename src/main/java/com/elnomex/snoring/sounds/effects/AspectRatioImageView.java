/*
 * Sizes an ImageView so that its drawable keeps its intrinsic aspect ratio, driven by the
 * available width, the available height or both, as chosen by a bit-flag attribute. The
 * constructor reads the styled attributes once into final fields, so changing them later has no
 * effect. onMeasure first takes the incoming spec sizes minus padding. It then may shrink them to
 * a fraction of a chosen ancestor's size. Finally it hands exact specs, padding added back, to
 * ImageView's own measurement; any case it can't handle falls through to the default measurement.
 */
package com.elnomex.snoring.sounds.effects;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	private final boolean measureByWidth;
	private final boolean measureByHeight;
	private final int parentViewId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.AspectRatioImageView, defStyle, 0);
		// measureBy is a bit set: bit 1 selects width, bit 2 selects height. So 3 enables both,
		// and 0 (the default) enables neither, which leaves ImageView's default measuring in
		// place.
		this.measureByWidth = (a.getInt(R.styleable.AspectRatioImageView_measureBy, 0) & 1) == 1;
		this.measureByHeight = (a.getInt(R.styleable.AspectRatioImageView_measureBy, 0) & 2) == 2;
		// NO_ID means no ancestor cap, which onMeasure checks before walking the view tree.
		this.parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_ratioParentView, View.NO_ID);
		// Both ratios default to 1.0, and onMeasure applies the ancestor cap only when at least
		// one ratio differs from 1.0.
		this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_ratioWidth, 1.0f);
		this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_ratioHeight, 1.0f);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int paddingWidth = getPaddingLeft() + getPaddingRight();
		int paddingHeight = getPaddingTop() + getPaddingBottom();

		// These can be zero or negative, for instance when the spec size is 0 (common with
		// UNSPECIFIED) or the padding exceeds it.
		double availableWidth = MeasureSpec.getSize(widthMeasureSpec)
				- paddingWidth;
		double availableHeight = MeasureSpec.getSize(heightMeasureSpec)
				- paddingHeight;

		// With a parent id set but both ratios left at 1.0, no cap is applied at all.
		if (this.parentViewId != View.NO_ID
				&& (this.widthRatio != 1.0 || this.heightRatio != 1.0)) {
			View view = (View) getParent();
			while (view != null) {
				if (view.getId() == this.parentViewId) {
					// Found the parent view
					ViewGroup.LayoutParams lparams = view.getLayoutParams();
					if (lparams != null) {
						// A positive layout-param size is a fixed pixel size and wins. Otherwise
						// (MATCH_PARENT or WRAP_CONTENT) the ancestor's last measured size is
						// used, which may still be 0 on a first pass. Example: width 400,
						// widthRatio 0.5 and padding 20 give maxWidth 180.
						double maxWidth = lparams.width > 0 ? lparams.width
								: view.getMeasuredWidth();
						maxWidth = maxWidth * this.widthRatio - paddingWidth;
						double maxHeight = lparams.height > 0 ? lparams.height
								: view.getMeasuredHeight();
						maxHeight = maxHeight * this.heightRatio
								- paddingHeight;
						// The cap only narrows, and a non-positive cap is ignored. In the example,
						// an available width of 300 becomes 180, while 150 would stay.
						if (maxWidth > 0 && availableWidth > maxWidth) {
							availableWidth = maxWidth;
						}
						if (maxHeight > 0 && availableHeight > maxHeight) {
							availableHeight = maxHeight;
						}
					}
					// The search stops at the first ancestor with the id, even when it has no
					// layout params and so applies no cap.
					break;
				}
				// The walk ends at the root, whose parent, such as a window's, is not a View.
				view = view.getParent() instanceof View ? (View) view.getParent() : null;
			}
		}

		Drawable d = getDrawable();

		if (d != null) {
			if (this.measureByWidth && this.measureByHeight) {
				// Use both width and height
				double intrinsicWidth = d.getIntrinsicWidth();
				double intrinsicHeight = d.getIntrinsicHeight();
				// Drawables without an intrinsic size report -1, for example a color, so they fall
				// back to default measuring.
				if (intrinsicWidth > 0 && intrinsicHeight > 0) {
					// The smaller factor fits the image inside both limits. Example: available
					// 300x200 and intrinsic 100x50 give factors 3 and 4, so scale 3 yields 300x150
					// before padding. The abs calls turn a negative available size into a positive
					// factor.
					double widthScaleFactor = availableWidth / intrinsicWidth;
					double heightScaleFactor = availableHeight
							/ intrinsicHeight;
					widthScaleFactor = Math.abs(widthScaleFactor);
					heightScaleFactor = Math.abs(heightScaleFactor);
					double scaleFactor = Math.min(widthScaleFactor,
							heightScaleFactor);

					// Adding 0.5 before the int cast rounds to the nearest pixel for non-negative
					// values.
					int resultWidth = (int) (intrinsicWidth * scaleFactor + 0.5);
					int resultHeight = (int) (intrinsicHeight * scaleFactor + 0.5);
					resultWidth += paddingWidth;
					resultHeight += paddingHeight;

					super.onMeasure(
							MeasureSpec.makeMeasureSpec(resultWidth,
									MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(resultHeight,
									MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (this.measureByWidth) {
				// Use width
				double intrinsicWidth = d.getIntrinsicWidth();
				if (intrinsicWidth > 0) {
					double intrinsicHeight = d.getIntrinsicHeight();

					// The height follows from the width: available width 200 with intrinsic 100x50
					// gives 100.
					double scaledHeight = availableWidth * intrinsicHeight
							/ intrinsicWidth;

					int resultHeight = (int) (scaledHeight + 0.5);

					resultHeight += paddingHeight;

					// The width is the one the height was derived from, capped or not.
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) Math.round(availableWidth)
							+ paddingWidth, MeasureSpec.getMode(widthMeasureSpec)),
							MeasureSpec.makeMeasureSpec(resultHeight,
									MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (this.measureByHeight) {
				// Use height
				double intrinsicHeight = d.getIntrinsicHeight();
				if (intrinsicHeight > 0) {
					double intrinsicWidth = d.getIntrinsicWidth();

					// This mirrors the width case: available height 150 with intrinsic 100x50
					// gives a width of 300 before padding.
					double scaledWidth = availableHeight * intrinsicWidth
							/ intrinsicHeight;

					int resultWidth = (int) (scaledWidth + 0.5);

					resultWidth += paddingWidth;

					super.onMeasure(
							MeasureSpec.makeMeasureSpec(resultWidth,
									MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int) Math.round(availableHeight)
									+ paddingHeight, MeasureSpec.getMode(heightMeasureSpec)));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				// Neither flag is set, so the drawable is measured as a plain ImageView.
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
