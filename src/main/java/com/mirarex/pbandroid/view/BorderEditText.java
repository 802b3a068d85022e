/*
 * Draws a light gray one-pixel frame around an EditText, then lets EditText draw its content on
 * top. The top, left and bottom edges are always drawn. The right edge is drawn only when closure
 * is set, read from the BorderTextView styleable with a default of true.
 */
package com.mirarex.pbandroid.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.EditText;

import com.mirarex.pbandroid.R;

/**
 * 输入框边框
 */
@SuppressLint("DrawAllocation") 
public class BorderEditText extends EditText {
	
	private int sroke_width = 1;// 边框的大小
    /**
     * Only the AttributeSet constructor reads closure. Built with the one-argument constructor, it
     * stays false and the right edge is skipped.
     */
    private boolean closure;
	public BorderEditText(Context context) {
		super(context);
	}

	public BorderEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}
	
	public void init(AttributeSet attrs) {
		TypedArray t = this.getContext().obtainStyledAttributes(attrs,R.styleable.BorderTextView);
		closure = t.getBoolean(R.styleable.BorderTextView_closure, true);
		t.recycle();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
	    Paint mPaint = new Paint();  
	    mPaint.setColor(Color.LTGRAY);	// 设置边框的颜色
	    // With a width of 200, the top and bottom lines run from x 0 to 200, while the right edge
	    // sits at x 199 and the bottom at y height minus 1.
	    canvas.drawLine(0, 0, getWidth() - sroke_width + 1, 0, mPaint);  
	    canvas.drawLine(0, 0, 0, getHeight() - sroke_width, mPaint);  
	    if(closure) {
	    	 canvas.drawLine(getWidth() - sroke_width, 0, getWidth() - sroke_width,  
	                 getHeight() - sroke_width, mPaint);  
	    }
	    canvas.drawLine(0, getHeight() - sroke_width, getWidth() - sroke_width + 1,  
	            getHeight() - sroke_width, mPaint);  
	  
	    super.onDraw(canvas);
	}
}
