/*
 * Keeps a percentage string in step with setProgress and draws it centred over the standard bar in
 * black text of 14 sp.
 */
package com.mirarex.pbandroid.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * 显示百分比的进度条
 */
public class MyProgressBar extends ProgressBar {

	private String text = "0%";
	private Paint mPaint;

	public MyProgressBar(Context context) {
		super(context);
		initPaint();
	}

	public MyProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint();
	}

	public MyProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaint();
	}

	@Override
	public synchronized void setProgress(int progress) {
		super.setProgress(progress);
		int max = getMax();
		// Integer division truncates: 37 of 50 gives 74%, and 1 of 3 gives 33%. A max of 0 shows
		// 0%.
		text = (max > 0 ? progress * 100 / max : 0) + "%";
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Rect rect = new Rect();
		mPaint.getTextBounds(text, 0, text.length(), rect);
		int x = (getWidth() - rect.width()) / 2;
		// x and y are the left edge and the baseline that centre the text bounds; a bar 300 wide
		// with text 40 wide starts the text at 130.
		int y = (getHeight() + rect.height()) / 2;
		canvas.drawText(text, x, y, mPaint);
	}

	private void initPaint() {
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setColor(Color.BLACK);
		mPaint.setTextSize(getResources().getDisplayMetrics().scaledDensity * 14);
	}
}
