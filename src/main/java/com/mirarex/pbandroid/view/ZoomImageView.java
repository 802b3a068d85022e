/*
 * All drawing goes through one Matrix. fit resets it to fill and centre, two-finger moves call
 * postScale around the fingers' midpoint, one-finger moves call postTranslate, and keepInside
 * corrects each change. totalRatio is clamped to 1..MAX_RATIO, so every path that refits also sets
 * it back to 1. lastX, lastY and lastDistance hold the previous touch, so each move applies only
 * the change since then.
 */
package com.mirarex.pbandroid.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Shows its picture fitted and centred; two fingers zoom it (up to 4 times), one finger pans it
 * while it is zoomed in. resetTotalRatio returns it to the fitted size.
 */
public class ZoomImageView extends ImageView {

	private static final float MAX_RATIO = 4f;

	private final Matrix matrix = new Matrix();
	/** Zoom on top of the fitted size, 1 when fitted. */
	private float totalRatio = 1f;
	private float lastDistance;
	private float lastX, lastY;

	public ZoomImageView(Context context) {
		super(context);
		setScaleType(ScaleType.MATRIX);
	}

	public ZoomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
	}

	/** Back to the fitted size, centred. */
	public void resetTotalRatio() {
		totalRatio = 1f;
		fit();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		totalRatio = 1f;
		fit();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		totalRatio = 1f;
		fit();
	}

	private void fit() {
		Drawable d = getDrawable();
		int w = getWidth(), h = getHeight();
		// matrix is checked because the superclass constructor may call setImageDrawable before
		// this field is assigned. A view not yet laid out, or a drawable without an intrinsic
		// size, is left alone and fitted later in onSizeChanged.
		if (d == null || matrix == null || w == 0 || h == 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0)
			return;
		// CENTER scales uniformly so the whole picture fits, then centres what is left over. A
		// 400x200 picture in a 200x200 view scales by 0.5 and is offset 50 down.
		matrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()), new RectF(0, 0, w, h),
				Matrix.ScaleToFit.CENTER);
		setImageMatrix(matrix);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastX = event.getX();
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			if (event.getPointerCount() == 2) {
				lastDistance = distance(event);
				// From the second finger on, the parent may not take the gesture, for example a
				// pager swiping pages.
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (event.getPointerCount() >= 2) {
				float distance = distance(event);
				if (lastDistance > 0 && distance > 0) {
					// Trace: fingers going from 100 to 150 apart at totalRatio 3 ask for 4.5,
					// which is clamped to 4, so the step applied is 4/3. The lower clamp at 1
					// stops a pinch from shrinking below the fitted size.
					float scale = distance / lastDistance;
					float ratio = Math.max(1f, Math.min(MAX_RATIO, totalRatio * scale));
					scale = ratio / totalRatio;
					totalRatio = ratio;
					matrix.postScale(scale, scale, (event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
					keepInside();
				}
				// Stored even when the step was skipped, so the next move measures from here.
				lastDistance = distance;
			} else if (totalRatio > 1f) {
				getParent().requestDisallowInterceptTouchEvent(true);
				matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
				keepInside();
			}
			lastX = event.getX();
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_POINTER_UP:
			lastDistance = 0;
			// When a finger lifts, the one that stays becomes the pan reference, so the picture
			// does not jump. It is index 1 if index 0 lifted, and 0 otherwise.
			int keep = event.getActionIndex() == 0 ? 1 : 0;
			lastX = event.getX(keep);
			lastY = event.getY(keep);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			lastDistance = 0;
			// Lets the parent intercept again on the next gesture.
			getParent().requestDisallowInterceptTouchEvent(false);
			break;
		}
		return true;
	}

	/** Keeps the picture over the view: no gap at an edge the picture is wide or tall enough to cover. */
	private void keepInside() {
		Drawable d = getDrawable();
		if (d == null)
			return;
		// At or below the fitted size the picture is simply refitted and centred.
		if (totalRatio <= 1f) {
			fit();
			return;
		}
		RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		matrix.mapRect(r);
		float dx = 0, dy = 0;
		// Per axis, a picture narrower than the view is centred. A wider one may leave no gap: a
		// left edge at 30 moves back by 30, and a right edge short of the view moves out to it.
		if (r.width() <= getWidth())
			dx = (getWidth() - r.width()) / 2 - r.left;
		else if (r.left > 0)
			dx = -r.left;
		else if (r.right < getWidth())
			dx = getWidth() - r.right;
		if (r.height() <= getHeight())
			dy = (getHeight() - r.height()) / 2 - r.top;
		else if (r.top > 0)
			dy = -r.top;
		else if (r.bottom < getHeight())
			dy = getHeight() - r.bottom;
		matrix.postTranslate(dx, dy);
		setImageMatrix(matrix);
	}

	private static float distance(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}
}
