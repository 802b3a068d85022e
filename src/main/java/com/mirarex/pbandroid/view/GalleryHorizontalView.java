/*
 * A horizontal scroll view that takes every touch from its children while the static flag, shared
 * by all instances, is true, and otherwise leaves touches to the children.
 */
package com.mirarex.pbandroid.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

/**
 * 类描述 切换图片
 */
public class GalleryHorizontalView extends HorizontalScrollView {
	// 为true时拦截子控件的触摸事件
	public static boolean flag = false;

	public GalleryHorizontalView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (flag) {
			return true;
		} else {
			return false;
		}
	}
}
