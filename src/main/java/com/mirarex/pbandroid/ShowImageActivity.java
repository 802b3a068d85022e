/*
 * Lets the user pick photos from one folder for the current book product and reorder the picks.
 * The folder's images, from mGroupMap.get(childListName), fill a GridView whose clicks toggle
 * entries in the static selectedPhotoList, capped at bookProduct.getNumOfPictures(). Photos below
 * the pixel threshold need confirmation in a dialog. The same list drives a one-row DragGridView
 * strip whose drag reorders the list. Static fields keep the selection, strip scroll and
 * next-button state across instances. The next button returns RESULT_OK once the count equals the
 * required number, back returns RESULT_CANCELED, and a MediaStore observer reloads the grid when
 * images change.
 */
package com.mirarex.pbandroid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirarex.pbandroid.adapter.DragAdapter;
import com.mirarex.pbandroid.adapter.PhotoChildAdapter;
import com.mirarex.pbandroid.domain.BookProduct;
import com.mirarex.pbandroid.util.AndroidImageFile;
import com.mirarex.pbandroid.util.DensityUtil;
import com.mirarex.pbandroid.util.NativeImageLoader;
import com.mirarex.pbandroid.util.PictureUtil;
import com.mirarex.pbandroid.view.DragGridView;
import com.mirarex.pbandroid.view.GalleryHorizontalView;
import com.mirarex.pbandroid.view.ShowPhotoImageView;
import com.mirarex.pbandroid.view.ViewHolder;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

import java.util.ArrayList;
import java.util.Collections;

@SuppressLint("NewApi")
public class ShowImageActivity extends BaseActivity {

	private Button nextStep;
	private RelativeLayout relativeLayoutOfSelectedPhotoList;
	/**
	 * Static, so picks survive this activity finishing and being reopened; both adapters are
	 * handed this same list.
	 */
	public static ArrayList<AndroidImageFile> selectedPhotoList = new ArrayList<AndroidImageFile>();
	/**
	 * Only set to true here, once the selection first reaches the required count, and never reset
	 * in this class.
	 */
	public static boolean showNextButton = false;
	/**
	 * Saved in goToGallerySelectActivity and restored by the delayed scrollTo calls in onCreate
	 * and onResume.
	 */
	public static int currentScrollX = 0;

	private GalleryHorizontalView galleryHorizontalView;
	private Handler mHandler = new Handler();

	/**
	 * These defaults are replaced in every onResume by resource values converted from dip to
	 * pixels.
	 */
	public static int selected_photo_height = 180;
	public static int selected_photo_width = 200;

	/**
	 * Added to the strip height when sizing the grid's bottom margin in updateSelectedPhotoList.
	 */
	private float selectedPhotoListTitleHeight;
	private Vibrator mVibrator;
	private String folderName;
	private BookProduct bookProduct;

	private DragGridView mDragGridView;
	private GridView mGridView;
	private PhotoChildAdapter photoChildAdapter;
	private String childListName;
	private DragAdapter mDragAdapter;

	/**
	 * Minimum size handed to PictureUtil.isSuitablePicture; it stays 2000 when the intent has no
	 * "pixelsOfPicture" extra.
	 */
	private int pixelsOfPicture = 0;
	private ImagesObserver mObserver;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_show_image);

		bookProduct = MyApplication.getInstance().getBookProduct();

		Button returnButton = (Button) findViewById(R.id.btnReturn);
		returnButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				goToGallerySelectActivity();
			}
		});

		nextStep = (Button) findViewById(R.id.btnnext);
		nextStep.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(ShowImageActivity.this, CurlActivity.class);
				// Clears the image loader cache, keeping only the selected photos, before handing
				// the result back.
				NativeImageLoader.getInstance().clearCacheButTheSelectedPhotoList(selectedPhotoList);
				setResult(Activity.RESULT_OK, intent);
				ShowImageActivity.this.finish();
			}
		});

		mVibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);

		relativeLayoutOfSelectedPhotoList = (RelativeLayout) findViewById(R.id.selectedPhotoList);
		TextView showImageTitleTextView = (TextView) findViewById(R.id.show_image_title);

		folderName = getIntent().getStringExtra("folderName");

		showImageTitleTextView.setText(folderName);
		galleryHorizontalView = (GalleryHorizontalView) findViewById(R.id.galleryHorizontalView);

		pixelsOfPicture = getIntent().getIntExtra("pixelsOfPicture", 2000);

		if (showNextButton) {
			nextStep.setVisibility(View.VISIBLE);
		} else {
			nextStep.setVisibility(View.INVISIBLE);
		}

		mGridView = (GridView) findViewById(R.id.child_grid);

		childListName = getIntent().getStringExtra("childListName");

		// The click handler passes the mDragGridView and mDragAdapter fields, which are still null
		// here but are read at click time, after onResume has created them.
		photoChildAdapter = new PhotoChildAdapter(this.getApplicationContext(), mGroupMap.get(childListName), selectedPhotoList, mGridView);

		photoChildAdapter.setConvertViewOnClickListener(new PhotoChildAdapter.ConvertViewOnClickListener() {

			@Override
			public void onClick(ViewHolder viewHolder, int position, AndroidImageFile aif) {
				// Full selection blocks only adding: with 20 required and 20 picked, tapping an
				// unchecked photo vibrates and shows a toast, while tapping a checked one still
				// deselects it.
				if (selectedPhotoList.size() >= bookProduct.getNumOfPictures() && !viewHolder.mCheckBox.isChecked()) {
					invalidateNextStep();
					mVibrator.vibrate(100);
					showToast(getResources().getString(R.string.T_Photo_Full));
				} else {
					// 判断用户选择的照片是否过小
					if (!viewHolder.mCheckBox.isChecked() && !PictureUtil.isSuitablePicture(aif.getPath(), pixelsOfPicture)) {
						// The size check runs only when adding, so a small photo can always be
						// deselected without a dialog.
						showDialog(viewHolder, position, aif, mDragGridView, mDragAdapter);
					} else {
						doOnGridViewItemClick(viewHolder, position, aif, mDragGridView, mDragAdapter);
					}
				}
			}
		});

		mGridView.setAdapter(photoChildAdapter);

		updateSelectedPhotoList();

		// 10毫秒后滚动到上次的位置
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				galleryHorizontalView.scrollTo(currentScrollX, 0);
			}
		}, 10L);

		ContentResolver mContentResolver = getContentResolver();
		// Built on a Handler created on the main thread, so onChange runs on the UI thread and can
		// touch the views.
		mObserver = new ImagesObserver(new Handler()) {
			@Override
			public void onChange(boolean selfChange) {
				getImages();
				updateSelectedPhotoList();
			}
		};
		// 添加ContentObserver监听器
		// 参数一：Uri , 需要观察的Uri
		// 参数二：判断是精确匹配,还是模糊匹配
		// 参数三：ContentObserver , 当监听到消息,就会触发ContentObserver
		mContentResolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, mObserver);

		TextView selectedPhotoListTitleTextView = (TextView) findViewById(R.id.selectedPhotoListTitle);
		// The title joins the two strings around the required count, e.g. the prefix, 20, then the
		// suffix.
		selectedPhotoListTitleTextView.setText(new StringBuilder(getResources().getString(R.string.T_Select_text)).append(bookProduct.getNumOfPictures()).append(getResources().getString(R.string.T_Page_text)).toString());

		invalidateNextStep();
	}

	@Override
	protected void scanOKHandle() {
		// Rebuilds the adapter with a copy of the click rules from onCreate; any change to those
		// rules has to be made in both places.
		photoChildAdapter = new PhotoChildAdapter(this.getApplicationContext(), mGroupMap.get(childListName), selectedPhotoList, mGridView);
		mGridView.setAdapter(photoChildAdapter);
		photoChildAdapter.setConvertViewOnClickListener(new PhotoChildAdapter.ConvertViewOnClickListener() {

			@Override
			public void onClick(ViewHolder viewHolder, int position, AndroidImageFile aif) {
				if (selectedPhotoList.size() >= bookProduct.getNumOfPictures() && !viewHolder.mCheckBox.isChecked()) {
					invalidateNextStep();
					mVibrator.vibrate(100);
					showToast(getResources().getString(R.string.T_Photo_Full));
				} else {
					// 判断用户选择的照片是否过小
					if (!viewHolder.mCheckBox.isChecked() && !PictureUtil.isSuitablePicture(aif.getPath(), pixelsOfPicture)) {
						showDialog(viewHolder, position, aif, mDragGridView, mDragAdapter);
					} else {
						doOnGridViewItemClick(viewHolder, position, aif, mDragGridView, mDragAdapter);
					}
				}
			}
		});

		firstScanFlag = false;
		updateSelectedPhotoList();
	}

	@Override
	protected void onResume() {
		// 获得大小
		Resources resources = this.getResources();
		// Values are recomputed from resources on every resume and stored in pixels.
		selected_photo_height = resources.getInteger(R.integer.selected_photo_height);
		selected_photo_height = DensityUtil.dip2px(this, selected_photo_height);

		selected_photo_width = resources.getInteger(R.integer.selected_photo_width);
		selected_photo_width = DensityUtil.dip2px(this, selected_photo_width);

		selectedPhotoListTitleHeight = resources.getDimension(R.dimen.selectedPhotoListTitleHeight);

		mDragGridView = (DragGridView) findViewById(R.id.dragGridView);

		// The strip is one row whose width is count times item width, e.g. 3 photos × 200 px = 600
		// px, with one column per photo.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(selectedPhotoList.size() * selected_photo_width, selected_photo_height);
		mDragGridView.setLayoutParams(params);// 重点
		// 设置列宽 必须设置
		mDragGridView.setColumnWidth(selected_photo_width);
		// 设置水平间距 若不设置 默认没有间隙
		mDragGridView.setHorizontalSpacing(0);
		// 居中显示 不能少
		mDragGridView.setGravity(Gravity.CENTER);
		// 设置拉伸模式 不能少
		mDragGridView.setStretchMode(GridView.NO_STRETCH);
		// 设置列数 重点 等于集合的大小
		mDragGridView.setNumColumns(selectedPhotoList.size());

		// Recreated each resume over the shared list, replacing the one from the previous resume.
		mDragAdapter = new DragAdapter(this, selectedPhotoList, mDragGridView);

		mDragGridView.setAdapter(mDragAdapter);
		mDragGridView.setOnReorderItemsListener(new DragGridView.OnReorderItemsListener() {
			@Override
			public void reorderItems(int from, int to) {
				// Moves the dragged item by adjacent swaps, e.g. [A,B,C,D] from 0 to 2 swaps (0,1)
				// then (1,2) giving [B,C,A,D], so the final set rewrites A at index 2.
				AndroidImageFile temp = selectedPhotoList.get(from); // 这里的处理需要注意下trace移动位置
				if (from < to) {
					for (int i = from; i < to; i++) {
						Collections.swap(selectedPhotoList, i, i + 1);
					}
				} else if (from > to) {
					for (int i = from; i > to; i--) {
						Collections.swap(selectedPhotoList, i, i - 1);
					}
				}
				selectedPhotoList.set(to, temp);
				// The adapter's hide item is reset to -1 and the photo grid is refreshed after the
				// list order changes.
				mDragAdapter.setHideItem(-1);
				photoChildAdapter.userNotifyDataSetChanged();
			}
		});

		// 10毫秒后滚动到上次的位置
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				galleryHorizontalView.scrollTo(currentScrollX, 0);
			}
		}, 10L);

		updateSelectedPhotoList();
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Unregistered before tearing down views so no further onChange reaches this activity.
		getContentResolver().unregisterContentObserver(mObserver);
		int count = mGridView.getCount();
		for (int i = 0; i < count; i++) {
			// getChildAt returns null for indexes beyond the attached children, so cells not on
			// screen are skipped.
			FrameLayout fl = (FrameLayout) mGridView.getChildAt(i);
			if (fl != null) {
				ShowPhotoImageView mImageView = (ShowPhotoImageView) fl.findViewById(R.id.child_image);
				if (mImageView != null) {
					BitmapDrawable bd = (BitmapDrawable) mImageView.getDrawable();
					// Each drawable is detached and its callback cleared; the bitmaps themselves
					// are not recycled here.
					mImageView.setImageResource(0);
					bd.setCallback(null);
				}
			}
		}
		count = mDragGridView.getCount();
		for (int i = 0; i < count; i++) {
			RelativeLayout rl = (RelativeLayout) mDragGridView.getChildAt(i);
			if (rl != null) {
				ImageView mImageView = (ImageView) rl.findViewById(R.id.item_image);
				if (mImageView != null) {
					BitmapDrawable bd = (BitmapDrawable) mImageView.getDrawable();
					mImageView.setImageResource(0);
					bd.setCallback(null);
				}
			}
		}
		super.onDestroy();
	}

	/**
	 * Hidden until showNextButton is set; then enabled and green only at the exact count, e.g. 19
	 * of 20 leaves it disabled and grey.
	 */
	private void invalidateNextStep() {
		if (showNextButton) {
			nextStep.setVisibility(View.VISIBLE);
			if (selectedPhotoList != null && selectedPhotoList.size() == bookProduct.getNumOfPictures()) {
				nextStep.setEnabled(true);
				nextStep.setBackgroundResource(R.drawable.green_style);
			} else {
				nextStep.setEnabled(false);
				nextStep.setBackgroundResource(R.drawable.greypressed);
			}
		} else {
			nextStep.setVisibility(View.INVISIBLE);
		}
	}

	private void addAnimationForCheckBox(View checkBox) {
		// Pops the checkbox from half size up to 1.3 and settles back at 1.0, all within 150 ms.
		float[] values = { 0.5f, 0.6f, 0.7f, 0.8f, 0.9f, 1f, 1.1f, 1.2f, 1.3f, 1.25f, 1.2f, 1.15f, 1.1f, 1.0f };

		AnimatorSet set = new AnimatorSet();
		set.playTogether(ObjectAnimator.ofFloat(checkBox, "scaleX", values), ObjectAnimator.ofFloat(checkBox, "scaleY", values));
		set.setDuration(150);
		set.start();
	}

	private void addAnimationForHintTextView(final TextView hintTextView) {

		float[] values = { 0.7f, 0.8f, 0.9f, 1f, 1.1f, 1.2f, 1.3f, 1.4f, 1.5f, 1.6f, 1.7f, 1.8f };

		ObjectAnimator scaleX = ObjectAnimator.ofFloat(hintTextView, "scaleX", values);
		ObjectAnimator scaleY = ObjectAnimator.ofFloat(hintTextView, "scaleY", values);
		ObjectAnimator fadeOut = ObjectAnimator.ofFloat(hintTextView, "alpha", new float[] { 1f, 0f });
		scaleX.setDuration(400);
		scaleY.setDuration(400);
		fadeOut.setDuration(420);
		AnimatorSet set = new AnimatorSet();

		// Scale X, scale Y and the fade all start together; the fade runs 20 ms longer than the
		// scaling.
		set.play(scaleX).with(scaleY);
		set.play(fadeOut).with(scaleY);

		set.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator arg0) {
			}

			@Override
			public void onAnimationRepeat(Animator arg0) {
			}

			@Override
			public void onAnimationEnd(Animator arg0) {
				// After the animation the hint is blanked and made opaque again, so the cell is
				// ready for its next hint.
				hintTextView.setText("        ");
				hintTextView.setAlpha(1);
				hintTextView.invalidate();
			}

			@Override
			public void onAnimationCancel(Animator arg0) {
			}
		});
		set.start();
	}

	public void updateSelectedPhotoList() {
		photoChildAdapter.userNotifyDataSetChanged();
		TextView selectedPhotoListNum = (TextView) findViewById(R.id.selectedPhotoListNum);
		selectedPhotoListNum.setText(new StringBuilder(getResources().getString(R.string.T_Selected_text)).append(selectedPhotoList.size()).append(getResources().getString(R.string.T_Page_text)).toString());
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mGridView.getLayoutParams();

		// With nothing picked the strip is hidden and the grid fills down to the bottom; otherwise
		// the grid's bottom margin equals strip height plus title height so the strip does not
		// cover it.
		if (selectedPhotoList.size() <= 0) {
			layoutParams.bottomMargin = 0;
			layoutParams.setMargins(0, 0, 0, 0);
			mGridView.setLayoutParams(layoutParams);
			relativeLayoutOfSelectedPhotoList.setVisibility(View.INVISIBLE);
		} else {
			layoutParams.bottomMargin = selected_photo_height;
			layoutParams.setMargins(0, 0, 0, (int) (selected_photo_height + selectedPhotoListTitleHeight));
			mGridView.setLayoutParams(layoutParams);
			relativeLayoutOfSelectedPhotoList.setVisibility(View.VISIBLE);
		}
		invalidateNextStep();
	}

	@Override
	public void onBackPressed() {
		goToGallerySelectActivity();
	}

	private void goToGallerySelectActivity() {
		// Scroll position is stored before finishing so the next instance opens the strip at the
		// same place.
		currentScrollX = galleryHorizontalView.getScrollX();
		Intent intent = new Intent();
		intent.setClass(ShowImageActivity.this, GallerySelectActivity.class);
		ShowImageActivity.this.setResult(Activity.RESULT_CANCELED, intent);
		ShowImageActivity.this.finish();
	}

	private void doOnGridViewItemClick(ViewHolder viewHolder, int position, AndroidImageFile aif, DragGridView mDragGridView, DragAdapter mDragAdapter) {
		// The checkbox flips first; every branch below reads its new state.
		viewHolder.mCheckBox.setChecked(!viewHolder.mCheckBox.isChecked());
		Drawable d = viewHolder.mImageView.getDrawable();
		// Alpha 100 dims a selected photo; 255 restores it.
		d.setAlpha(viewHolder.mCheckBox.isChecked() ? 100 : 255);
		viewHolder.mImageView.setImageDrawable(d);

		// 设置 hintTextView 的文字和动画
		if (viewHolder.mCheckBox.isChecked()) {
			// The number is computed before the add, so with 4 already picked and 20 required the
			// hint reads "5 of 20".
			viewHolder.mHintTextView.setText(new StringBuilder(String.valueOf(selectedPhotoList.size() + 1)).append(" of ").append(bookProduct.getNumOfPictures()).toString());
			addAnimationForHintTextView(viewHolder.mHintTextView);
		}
		addAnimationForCheckBox(viewHolder.mCheckBox);

		if (!viewHolder.mCheckBox.isChecked()) {
			photoChildAdapter.getmSelectMap().put(position, false);
			// Removes only the first entry equal to the clicked file.
			for (int index = 0; index < selectedPhotoList.size(); index++) {
				if (selectedPhotoList.get(index).equals(aif)) {
					selectedPhotoList.remove(index);
					break;
				}
			}
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(selectedPhotoList.size() * selected_photo_width, selected_photo_height);
			mDragGridView.setLayoutParams(params);// 重点
			// 设置列数 重点 等于集合的大小
			mDragGridView.setNumColumns(selectedPhotoList.size());
		} else {
			photoChildAdapter.getmSelectMap().put(position, true);
			selectedPhotoList.add(aif);

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(selectedPhotoList.size() * selected_photo_width, selected_photo_height);
			mDragGridView.setLayoutParams(params);// 重点
			// 设置列数 重点 等于集合的大小
			mDragGridView.setNumColumns(selectedPhotoList.size());

			// After an add the strip scrolls to its right end after 100 ms, so the new photo comes
			// into view.
			galleryHorizontalView.postDelayed(new Runnable() {
				public void run() {
					galleryHorizontalView.fullScroll(View.FOCUS_RIGHT);
				}
			}, 100);
		}
		updateSelectedPhotoList();
		mDragAdapter.notifyDataSetChanged();
		invalidateNextStep();
		// The first time the count reaches the requirement the button is revealed and shaken;
		// being static, the flag makes later instances show it at once.
		if (selectedPhotoList != null && selectedPhotoList.size() == bookProduct.getNumOfPictures() && !showNextButton) {
			showNextButton = true;
			nextStep.setVisibility(View.VISIBLE);
			Animation shake = AnimationUtils.loadAnimation(this, R.anim.button_anim);// 加载动画资源文件
			nextStep.startAnimation(shake); // 给组件播放动画效果
		}
	}

	/**
	 * Warns that the photo is small; OK applies the same toggle as a normal click, and Cancel
	 * leaves the selection unchanged.
	 */
	private void showDialog(final ViewHolder viewHolder, final int position, final AndroidImageFile aif, final DragGridView mDragGridView, final DragAdapter mDragAdapter) {
		final Dialog dialog = new Dialog(this, R.style.JHDialog);
		dialog.setContentView(R.layout.dialog_general);
		final Button buttonOK = (Button) dialog.findViewById(R.id.dialog_button_ok);
		final Button buttonCancel = (Button) dialog.findViewById(R.id.dialog_button_cancel);
		final TextView dialogTitle = (TextView) dialog.findViewById(R.id.dialog_title);
		final TextView dialogMessage = (TextView) dialog.findViewById(R.id.dialog_message);
		buttonOK.setBackgroundResource(R.drawable.green_style);
		buttonCancel.setBackgroundResource(R.drawable.grey_style);
		buttonOK.setText(R.string.T_Select_Still);
		buttonCancel.setText(R.string.T_Cancel);
		dialogTitle.setText(R.string.T_Warning_Text);
		dialogMessage.setText(R.string.T_Photo_Size_Small);
		buttonOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				doOnGridViewItemClick(viewHolder, position, aif, mDragGridView, mDragAdapter);
			}
		});
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

}
