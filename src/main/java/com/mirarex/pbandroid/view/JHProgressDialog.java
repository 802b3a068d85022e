/*
 * Only the static show can build one, since the constructor is private. It inflates
 * dialog_progress, applies an optional title and the message, and returns the dialog already
 * showing.
 */
package com.mirarex.pbandroid.view;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.mirarex.pbandroid.R;

/**
 * A small spinner dialog with one line of text. It cannot be cancelled by the user; the caller
 * dismisses it.
 */
public class JHProgressDialog extends Dialog {

	private JHProgressDialog(Context context, int theme) {
		super(context, theme);
	}

	public static JHProgressDialog show(Context context, CharSequence title, CharSequence message) {
		JHProgressDialog dialog = new JHProgressDialog(context, R.style.JHProgressDialog);
		dialog.setContentView(R.layout.dialog_progress);
		if (title != null) {
			dialog.setTitle(title);
		}
		TextView progressText = (TextView) dialog.findViewById(R.id.progressText);
		progressText.setText(message);
		dialog.setCancelable(false);
		dialog.show();
		return dialog;
	}
}
