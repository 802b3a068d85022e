/*
 * Shows one Sentence name at a time, centered, and cycles through the list. updateUI starts a
 * background thread that moves index on every 5000 ms, wrapping at the list end, and posts
 * mUpdateResults to mHandler. That runnable fades the view in and out and redraws it. index and
 * stopTextView are shared between that thread and the UI thread, and setList can replace the list
 * while the loop runs.
 */
package com.mirarex.pbandroid.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.TextView;

import com.mirarex.pbandroid.domain.Sentence;
import com.mirarex.pbandroid.util.DensityUtil;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

import java.util.ArrayList;
import java.util.List;

public class VerticalScrollTextView extends TextView {
	public int index = 0;// 当前第几条

	private Context context;
	private float mX, middleY;
	private Paint mPathPaint;

	private List<Sentence> list;// 用于显示的数据

	private boolean stopTextView = false;// 停止滚动

	public VerticalScrollTextView(Context context) {
		super(context);
		this.context = context;
		init();
	}

	public VerticalScrollTextView(Context context, AttributeSet attr) {
		super(context, attr);
		this.context = context;
		init();
	}

	public VerticalScrollTextView(Context context, AttributeSet attr,
			int defStyleAttr) {
		super(context, attr, defStyleAttr);
		this.context = context;
		init();
	}

	private void init() {
		setFocusable(true);
		// The placeholder sentence makes index 0 valid before setList is called, so onDraw can run
		// on a fresh view.
		if (null == list) {
			list = new ArrayList<Sentence>();
			// 避免出现空的情况,没有数据时默认显示的字
			Sentence sen = new Sentence(0, "");
			list.add(0, sen);
		}
		// 初始化画笔
		mPathPaint = new Paint();
		mPathPaint.setAntiAlias(true);
		mPathPaint.setColor(Color.WHITE);
		mPathPaint.setTextSize(DensityUtil.dip2px(context, 15));
		mPathPaint.setTypeface(Typeface.SANS_SERIF);
		mPathPaint.setTextAlign(Paint.Align.CENTER);

	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The name is drawn on top of whatever super.onDraw drew, with its baseline at the
		// vertical center and centered on mX by Align.CENTER. For a 300x60 view that is x 150,
		// baseline y 30.
		if (-1 != index) {
			canvas.drawText(list.get(index).getName(), mX, middleY, mPathPaint);
		}

	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		this.mX = w * 0.5f; // remember the center of the view
		this.middleY = h * 0.5f;
	}

	/**
	 * 更新滚动展示的数据
	 */
	public long updateIndex(int index) {
		// -1 leaves index unchanged and returns -1, which the update loop takes as its signal to
		// stop.
		if (-1 == index) {
			return -1;
		} else {
			this.index = index;
			return index;
		}
	}

	public List<Sentence> getList() {
		return list;
	}

	public void setList(List<Sentence> list) {
		this.list = list;
	}

	public float mTouchHistoryY;
	
	/**
	 * 启动新开线程更新
	 */
	public void updateUI(boolean stopTextView) {
		this.stopTextView = stopTextView;
		// Each call starts a new thread. updateUI(true) sets the flag that ends running loops at
		// their next check, and the new thread exits at once.
		Thread ap = new Thread(new updateThread());
		ap.start();
	}

	/**
	 * Created on the constructing thread, so posted runnables run on that thread's looper.
	 */
	Handler mHandler = new Handler();// 更新UI
	/**
	 * 更新UI
	 */
	Runnable mUpdateResults = new Runnable() {
		public void run() {
			addAnimationForScrollTextView(VerticalScrollTextView.this);
			invalidate();
		}

	};

	/**
	 * 不断循环更新AnimationTextView
	 */
	class updateThread implements Runnable {
		long time = 5000;
		int i = 0;

		public void run() {
			while(!stopTextView){
				long sleeptime = updateIndex(i);
				mHandler.post(mUpdateResults);
				if (-1 == sleeptime) {
					break;
				} else {
					try {
						Thread.sleep(time);
						i++;
						// Wraps to 0 after the last sentence. The size is read on every pass, so
						// setList takes effect on the next turn, a shorter list included.
						if (i >= getList().size())
							i = 0;
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}

		}
	}

	/**
	 * 对TextView添加动画效果(文字更新时)
	 * @param textView
	 */
	private void addAnimationForScrollTextView(TextView textView) {
		// Fade-in then fade-out, 2500 ms each, so one pass fills the 5000 ms that each sentence is
		// shown.
		ObjectAnimator alpha1 = ObjectAnimator.ofFloat(textView, "alpha",
				new float[] { 0.0F, 0.5F, 0.8f, 1.0F, 1.0f, 1.0f });

		ObjectAnimator alpha2 = ObjectAnimator.ofFloat(textView, "alpha",
				new float[] { 1.0F, 1.0F, 1.0f, 0.8F, 0.5f, 0.0f });
		alpha1.setDuration(2500);
		alpha2.setDuration(2500);
		AnimatorSet set0 = new AnimatorSet();
		set0.play(alpha1).before(alpha2);
		set0.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animation) {
			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}

			@Override
			public void onAnimationEnd(Animator animation) {
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}
		});

		set0.start();
	}
}
