/*
 * Holds one upload list row's views: an image, two text views and a check box.
 */
package com.mirarex.pbandroid.view;

import android.widget.CheckBox;
import android.widget.TextView;

/**
 * 类描述 文件上传的item布局
 * 添加checkbox复选框
 *
 */
public class ViewHolder {
	public ShowPhotoImageView mImageView;
	public TextView mTextView ,mHintTextView;
	public CheckBox mCheckBox;	// 添加复选框
}
