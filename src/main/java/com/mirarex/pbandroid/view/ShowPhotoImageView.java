/*
 * Measures as a plain ImageView first, then passes the final measured width and height to the one
 * listener, if one is set.
 */
package com.mirarex.pbandroid.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that tells its listener the size it was measured to, so that the photo can be
 * decoded for that size.
 */
public class ShowPhotoImageView extends ImageView {

	private OnMeasureListener onMeasureListener;

	public ShowPhotoImageView(Context context) {
		super(context);
	}

	public ShowPhotoImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ShowPhotoImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnMeasureListener(OnMeasureListener onMeasureListener) {
		this.onMeasureListener = onMeasureListener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// This runs on every measure pass, and a layout may measure more than once, so the
		// listener can see repeated or changing sizes.
		if (onMeasureListener != null) {
			onMeasureListener.onMeasureSize(getMeasuredWidth(), getMeasuredHeight());
		}
	}

	public interface OnMeasureListener {
		void onMeasureSize(int width, int height);
	}
}
