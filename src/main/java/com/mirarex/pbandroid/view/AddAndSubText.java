/*
 * A plus/minus number stepper: two buttons and an EditText holding an int kept between MIN and
 * MAX. Button clicks step value and write it into the text. Every non-empty text change is parsed
 * back through setCheckadle, which clamps the number and enables or disables the buttons. An
 * InputFilter screens typed edits against the range, and one outside TextWatcher can be told about
 * changes. The layout must be inflated before init, because init looks up the child views.
 */
package com.mirarex.pbandroid.view;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.mirarex.pbandroid.R;

/**
 * 加减输入框自定义控件
 *
 *         添加选择范围限制(MAX,MIN) 默认为MAX=100,MIN=1
 */
public class AddAndSubText extends LinearLayout {
	Button mADD, mSUB;
	EditText valueText;
	private TextWatcher valueWatcher;
	
	// 设置范围限制
	int MAX = 100;
	int MIN = 1;
	int value = MIN;	// 显示选择的数量
	
	/**
	 * Both buttons share this listener. Each step is clamped before it is written, and setText
	 * then fires the inner watcher, which parses the same number back into value.
	 */
	private View.OnClickListener listener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.sub:
				value--;
				value = setCheckadle(value);
				valueText.setText(value + "");
				break;
			case R.id.add:
				value++;
				value = setCheckadle(value);
				valueText.setText(value + "");
				break;

			default:
				break;
			}
		}
	};

	public AddAndSubText(Context context) {
		this(context, null);
	}

	public AddAndSubText(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mInflater.inflate(R.layout.add_sub_text, this);
		init();
	}

	private void init() {
		mADD = (Button) findViewById(R.id.add);
		mSUB = (Button) findViewById(R.id.sub);
		mADD.setOnClickListener(listener);
		mSUB.setOnClickListener(listener);
		// Minus starts disabled because value begins at MIN. setCheckadle keeps both buttons in
		// step after that.
		mSUB.setEnabled(false);
		valueText = (EditText) findViewById(R.id.value);
		// The first text is set before the filter and watcher are attached, so it is neither
		// filtered nor reported to valueWatcher.
		valueText.setText(value + "");
		valueText.setFilters(new InputFilter[] { new NumberInputFilter(MIN,MAX)});// 添加过滤器来限制输入的范围
		
		valueText.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			// Empty text sets value to MIN without calling the outer watcher. It is only told after
			// a non-empty parse.
			public void afterTextChanged(Editable s) {
				if(valueText.getText() != null && !valueText.getText().toString().equals("")) {
					value = setCheckadle(Integer.parseInt(valueText.getText().toString()));
					if(valueWatcher != null) {
						valueWatcher.afterTextChanged(s);
					}
				} else {
					value = setCheckadle(MIN);
				}
			}
		});
	}

	// 对EditText输入进行检测
	private class NumberInputFilter implements InputFilter {
		private int Max;
		private int Min;
		
		public NumberInputFilter(int Min,int Max) {
			this.Max = Max;
			this.Min = Min;
		}

		@Override
		public CharSequence filter(CharSequence source, int start, int end,
				Spanned dest, int dstart, int dend) {
			CharSequence backChar = source;
			if (source.length() > 0) {
				// The text the edit would give: the source replaces dest's selection (dstart to dend).
				// It is parsed as a double, so a long paste is refused and does not overflow.
				double result = Double.parseDouble(new StringBuilder(dest.toString())
						.replace(dstart, dend, source.subSequence(start, end).toString()).toString());
				if (result > Max) {
					backChar = "";	//如果超出了范围,则为空
				}else if(result < Min){
					// Below MIN the typed characters are swapped for MIN's digits: typing "0" into
					// an empty field gives 0 < 1, so "1" is inserted instead.
					backChar = String.valueOf(Min);
				}
			}
			return backChar;
		}

	}

	/**
	 * Clamps num to MIN..MAX and sets the button states. With MIN 1 and MAX 100, 0 becomes 1 with
	 * minus off, 100 turns plus off, and 50 enables both.
	 */
	private int setCheckadle(int num) {
		if (num <= MIN) {
			num = MIN;
			mSUB.setEnabled(false);
			mADD.setEnabled(MIN < MAX);
		} else if (num >= MAX) {
			num = MAX;
			mADD.setEnabled(false);
			mSUB.setEnabled(true);
		} else {
			mSUB.setEnabled(true);
			mADD.setEnabled(true);
		}
		return num;
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}

	public int getValue() {
		return value;
	}

	/**
	 * Only one outside watcher is kept, so a later call replaces the earlier one.
	 */
	public void addTextChangedListener(TextWatcher change) {
		valueWatcher = change;
	}

}
