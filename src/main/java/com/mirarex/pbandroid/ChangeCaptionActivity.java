/*
 * Lets the user edit one caption of one page of a BookProject passed in through the intent, then
 * returns the project to the calling activity. Caption number 0 is treated as the album title and
 * any other number as a subtitle, which picks the screen heading and the empty-text rule on save.
 * A save finishes with result code 1 and a cancel or back press with RESULT_CANCELED; both put the
 * project and CurrentIndex in the result intent.
 */
package com.mirarex.pbandroid;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirarex.pbandroid.domain.BookProject;
import com.mirarex.pbandroid.domain.Caption;

/**
 * 专辑标题选择
 */
public class ChangeCaptionActivity extends BaseActivity {
	/**
	 * Not used here except to be passed back unchanged so the caller can return to the same place.
	 */
	private int currentIndex = 0;
	private int pageNum = 0;
	private int captionNum = 0;
	private EditText captionContentView = null;
	private Button cancelButton = null;
	private Button saveButton = null;
	private BookProject bookProject;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_caption);

		TextView titleTextView = (TextView) findViewById(R.id.title);
		captionContentView = (EditText) findViewById(R.id.caption_content);
		cancelButton = (Button) findViewById(R.id.btnCancel);
		saveButton = (Button) findViewById(R.id.btnSave);

		Bundle bundle = getIntent().getExtras();
		currentIndex = bundle.getInt("CurrentIndex");
		pageNum = bundle.getInt("PageNum");
		captionNum = bundle.getInt("CaptionNum");
		if (captionNum != 0) {
			titleTextView.setText(R.string.X_Edit_Album_Subtitle);
		} else {
			titleTextView.setText(R.string.X_Edit_Album_Title);
		}

		bookProject = (BookProject) bundle.getSerializable("BookProject");

		// Throws if the page or caption index from the intent is out of range for the book.
		Caption caption = bookProject.getBook().getPages().get(pageNum).getCaptions().get(captionNum);
		if (null != caption) {
			String text = caption.getText();
			if (null == text) {
				text = "";
			}
			captionContentView.setText(text);
			// Puts the cursor after the existing text.
			captionContentView.setSelection(text.length());
			// Caps the typed text at the caption's own maximum length.
			captionContentView.setFilters(new InputFilter[] { new InputFilter.LengthFilter(caption.getMaxLength()) });
		}

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				backMethod(RESULT_CANCELED);
			}
		});
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//an empty subtitle is saved as a single space
				if (captionNum == 1 && "".equals(captionContentView.getText().toString().trim())) {
					bookProject.getBook().getPages().get(pageNum).getCaptions().get(captionNum).setText(" ");
					backMethod(1);
				}else if(captionNum==0 && "".equals(captionContentView.getText().toString().trim())){
					showDialog();
				}else{
					// The text is stored untrimmed, with any leading or trailing spaces kept.
					bookProject.getBook().getPages().get(pageNum).getCaptions().get(captionNum).setText(captionContentView.getText().toString());
					backMethod(1);
				}
			}
		});
		// The keyboard is requested on the UI thread 500 ms after creation.
		captionContentView.postDelayed(new Runnable() {
			public void run() {
				showInputMethod();
			}
		}, 500);
	}

	/**
	 * 弹出输入键盘
	 */
	private void showInputMethod() {
		// The field must be focusable and focused first, since the keyboard is only shown for a
		// focused view.
		captionContentView.setFocusable(true);
		captionContentView.setFocusableInTouchMode(true);
		captionContentView.requestFocus();
		InputMethodManager inputManager = (InputMethodManager) captionContentView.getContext().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		inputManager.showSoftInput(captionContentView, 0);
	}
	private void showDialog() {
		final Dialog dialog = new Dialog(this, R.style.JHDialog);
		dialog.setContentView(R.layout.dialog_general);
		Button buttonOK = (Button) dialog.findViewById(R.id.dialog_button_ok);
		Button buttonCancel = (Button) dialog.findViewById(R.id.dialog_button_cancel);
		TextView dialogTitle = (TextView) dialog.findViewById(R.id.dialog_title);
		TextView dialogMessage = (TextView) dialog.findViewById(R.id.dialog_message);

		buttonOK.setBackgroundResource(R.drawable.green_style);
		buttonCancel.setBackgroundResource(R.drawable.grey_style);

		buttonOK.setText(R.string.T_Ok);
		dialogTitle.setText(R.string.T_Kindly_Reminder);
		dialogMessage.setText(R.string.T_Need_Title);

		// Zeroed margins and wrap-content size with the cancel button hidden leave a single OK
		// button in the dialog layout.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.setMargins(0, 0, 0, 0);
		buttonOK.setLayoutParams(lp);
		buttonCancel.setVisibility(View.GONE);

		buttonOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// Dismissing the dialog takes focus off the field, so the keyboard is requested
				// again after the same 500 ms delay as on creation.
				captionContentView.postDelayed(new Runnable() {
					public void run() {
						showInputMethod();
					}
				}, 500);
			}
		});

		dialog.show();
	}

	@Override
	public void onBackPressed() {
		backMethod(RESULT_CANCELED);
	}

	/**
	 * Sets the result on an intent carrying the BookProject, edited or not, and the CurrentIndex,
	 * then closes; setClass only names a component on that intent and does not start CurlActivity.
	 */
	private void backMethod(int result) {
		Intent intent = new Intent();
		intent.setClass(ChangeCaptionActivity.this, CurlActivity.class);
		Bundle mBundle = new Bundle();
		mBundle.putSerializable("BookProject", bookProject);
		mBundle.putInt("CurrentIndex", currentIndex);

		intent.putExtras(mBundle);
		setResult(result, intent);
		finish();
	}

}
