/*
 * Touch handling is a small state machine over startPosition, moved and dragging. ACTION_DOWN
 * records the cell and posts longPress, and a move past touchSlop before it fires cancels it and
 * hands the gesture outward. longPress calls startDrag, which snapshots the cell and hides it
 * through DragAdapter. While dragging, dispatchDraw paints the snapshot under the finger and
 * ACTION_UP drops it on the cell beneath. GalleryHorizontalView.flag is static state shared with
 * the strip: it is cleared on down, up, cancel and drag start, and set only by handOverToStrip.
 */
package com.mirarex.pbandroid.view;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.GridView;

import com.mirarex.pbandroid.ImageDetailsActivity;
import com.mirarex.pbandroid.adapter.DragAdapter;

/**
 * The strip of selected photos. A long press lifts a photo (vibration, its cell left empty) and
 * dropping it on another cell reorders the selection; a tap opens the photo in
 * ImageDetailsActivity. A move that is not a drag hands the gesture to the enclosing
 * GalleryHorizontalView, which then scrolls the strip.
 */
public class DragGridView extends GridView {

	private OnReorderItemsListener onReorderItemsListener;
	/**
	 * The platform distance a finger may wander before a touch counts as a move. Beyond it the
	 * long press is cancelled.
	 */
	private final int touchSlop;
	/**
	 * Alpha 200 of 255, set in the constructor, draws the lifted photo slightly see-through.
	 */
	private final Paint dragPaint = new Paint();
	/**
	 * downX and downY stay where the gesture began. moveX and moveY follow the finger and place
	 * the snapshot.
	 */
	private int downX, downY, moveX, moveY;
	private int startPosition = INVALID_POSITION;
	private boolean moved = false;
	private boolean dragging = false;
	private Bitmap dragBitmap;
	/**
	 * Touch point inside the lifted cell, kept so that the snapshot stays where it was grabbed
	 * instead of jumping its corner to the finger.
	 */
	private int offsetX, offsetY;

	private final Runnable longPress = new Runnable() {
		@Override
		public void run() {
			startDrag();
		}
	};

	public DragGridView(Context context) {
		this(context, null);
	}

	public DragGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		dragPaint.setAlpha(200);
	}

	public void setOnReorderItemsListener(OnReorderItemsListener onReorderItemsListener) {
		this.onReorderItemsListener = onReorderItemsListener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int x = (int) ev.getX();
		int y = (int) ev.getY();
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			GalleryHorizontalView.flag = false;
			downX = moveX = x;
			downY = moveY = y;
			moved = false;
			// pointToPosition gives INVALID_POSITION in gaps between cells. Then no long press is
			// scheduled and a tap opens nothing.
			startPosition = pointToPosition(x, y);
			if (startPosition != INVALID_POSITION) {
				postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
			}
			// Returning true claims the gesture, so the later moves and the up come here.
			return true;
		case MotionEvent.ACTION_MOVE:
			moveX = x;
			moveY = y;
			if (dragging) {
				scrollStripWhenAtEdge(x);
				invalidate();
			} else if (!moved && (Math.abs(x - downX) > touchSlop || Math.abs(y - downY) > touchSlop)) {
				moved = true;
				removeCallbacks(longPress);
				handOverToStrip(ev);
			}
			return true;
		case MotionEvent.ACTION_UP:
			removeCallbacks(longPress);
			if (dragging) {
				drop(pointToPosition(x, y));
			} else if (!moved && startPosition != INVALID_POSITION) {
				openDetails(startPosition);
			}
			GalleryHorizontalView.flag = false;
			return true;
		case MotionEvent.ACTION_CANCEL:
			removeCallbacks(longPress);
			if (dragging) {
				// A cancel drops on no cell, so the lifted photo returns to its place.
				drop(INVALID_POSITION);
			}
			GalleryHorizontalView.flag = false;
			return true;
		}
		return true;
	}

	private void startDrag() {
		// The child index is the adapter position minus the first visible one, and it is null if
		// the cell has scrolled out.
		View item = getChildAt(startPosition - getFirstVisiblePosition());
		// A gesture already handed to the strip is never turned into a drag.
		if (item == null || moved) {
			return;
		}
		dragging = true;
		GalleryHorizontalView.flag = false;
		// Stops the parents from taking the gesture while a photo is being dragged.
		getParent().requestDisallowInterceptTouchEvent(true);
		Vibrator vibrator = (Vibrator) getContext().getSystemService(Service.VIBRATOR_SERVICE);
		if (vibrator != null) {
			vibrator.vibrate(50);
		}
		// A zero-sized cell gets no snapshot. The drag still runs, but nothing is painted under
		// the finger.
		if (item.getWidth() > 0 && item.getHeight() > 0) {
			dragBitmap = Bitmap.createBitmap(item.getWidth(), item.getHeight(), Bitmap.Config.ARGB_8888);
			item.draw(new Canvas(dragBitmap));
		}
		offsetX = downX - item.getLeft();
		offsetY = downY - item.getTop();
		((DragAdapter) getAdapter()).setHideItem(startPosition);
		invalidate();
	}

	private void drop(int target) {
		dragging = false;
		if (dragBitmap != null) {
			// A new snapshot is made for each drag, so the old one is freed on every drop.
			dragBitmap.recycle();
			dragBitmap = null;
		}
		// Dropping on itself, off every cell, or with no listener clears the hidden cell here.
		// Otherwise reorderItems gets both adapter positions and this method does not unhide the
		// cell.
		if (target != INVALID_POSITION && target != startPosition && onReorderItemsListener != null) {
			onReorderItemsListener.reorderItems(startPosition, target);
		} else {
			((DragAdapter) getAdapter()).setHideItem(-1);
		}
		invalidate();
	}

	private void openDetails(int position) {
		Intent intent = new Intent(getContext(), ImageDetailsActivity.class);
		intent.putExtra("image_position", position);
		// A start from a context that is not an activity needs a new task.
		if (!(getContext() instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		getContext().startActivity(intent);
	}

	/**
	 * The strip takes the rest of the gesture: flag makes it intercept the next move, and the
	 * down it never saw is given to it here so that it scrolls from where the finger went down.
	 */
	private void handOverToStrip(MotionEvent ev) {
		GalleryHorizontalView strip = findStrip();
		if (strip == null) {
			return;
		}
		// Converts downX and downY into the strip's coordinates by adding each view's offset in
		// its parent minus that parent's scroll, up to the strip. For example, a grid at left 16
		// in a parent scrolled by 100 turns x 30 into -54.
		float x = downX, y = downY;
		View v = this;
		while (v != strip) {
			View parent = (View) v.getParent();
			x += v.getLeft() - parent.getScrollX();
			y += v.getTop() - parent.getScrollY();
			v = parent;
		}
		GalleryHorizontalView.flag = true;
		// The synthetic down keeps the gesture's down time and sits at the first touch point, not
		// the current one.
		MotionEvent down = MotionEvent.obtain(ev.getDownTime(), ev.getEventTime(), MotionEvent.ACTION_DOWN, x, y, 0);
		strip.onTouchEvent(down);
		down.recycle();
	}

	/** While a photo is dragged near an edge of the visible strip, the strip moves that way. */
	private void scrollStripWhenAtEdge(int x) {
		GalleryHorizontalView strip = findStrip();
		if (strip == null) {
			return;
		}
		// The edge zone is half a column wide, and each move inside it scrolls by a quarter of
		// that. A column of 200 gives an edge of 100 and a step of 25 pixels.
		int edge = getColumnWidth() / 2;
		int visibleX = x - strip.getScrollX();
		if (visibleX < edge) {
			strip.scrollBy(-edge / 4, 0);
		} else if (visibleX > strip.getWidth() - edge) {
			strip.scrollBy(edge / 4, 0);
		}
	}

	private GalleryHorizontalView findStrip() {
		ViewParent p = getParent();
		// Walks up to the nearest enclosing GalleryHorizontalView. It returns null when there is
		// none, and both callers then do nothing.
		while (p != null && !(p instanceof GalleryHorizontalView)) {
			p = p.getParent();
		}
		return (GalleryHorizontalView) p;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Drawn after the children, so the snapshot sits above every cell.
		super.dispatchDraw(canvas);
		if (dragging && dragBitmap != null) {
			canvas.drawBitmap(dragBitmap, moveX - offsetX, moveY - offsetY, dragPaint);
		}
	}

	public interface OnReorderItemsListener {
		/**
		 * Both arguments are adapter positions: from is the lifted cell and to is the cell under
		 * the finger.
		 */
		void reorderItems(int from, int to);
	}
}
