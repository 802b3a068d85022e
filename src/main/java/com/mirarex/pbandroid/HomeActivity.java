/*
 * Shows the start screen in one of two modes, photo album or calendar, chosen by the boolean
 * "AblumHome" intent extra, and sends the user on to photo selection, order lookup or the other
 * mode. onCreate loads product definitions from the BookProducts.xml asset, picks the background
 * image and the two scrolling introduction texts for the mode, and wires the buttons; each button
 * starts the next activity and finishes this one. When launched with "ComeFrom" set to "Start", it
 * also checks for an app update and offers to resume uploads recorded in the "UploadTasksFile"
 * preferences. Each stored task is then handed to the upload service. The back key asks for exit
 * confirmation, and onDestroy stops the scrolling texts and recycles the background bitmap.
 */
package com.mirarex.pbandroid;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirarex.pbandroid.dao.BookProductDAO;
import com.mirarex.pbandroid.domain.BookProduct;
import com.mirarex.pbandroid.domain.Sentence;
import com.mirarex.pbandroid.uploader.UploadTask;
import com.mirarex.pbandroid.util.NativeImageLoader;
import com.mirarex.pbandroid.util.PictureUtil;
import com.mirarex.pbandroid.util.UpdateManager;
import com.mirarex.pbandroid.view.VerticalScrollTextView;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class HomeActivity extends BaseActivity {
	/**
	 * Products parsed from the asset; album mode uses index 0 and calendar mode index 1. It stays
	 * null if parsing throws.
	 */
	private Vector<BookProduct> products = null;
	/**
	 * Product picked by the last create-button press, passed to GallerySelectActivity under
	 * "bookProduct".
	 */
	public BookProduct bookProduct;

	/**
	 * True for album mode; onCreate defaults it to true when the extra is absent.
	 */
	private boolean isAblumHome = true;
	private ImageView ivHome = null;

	private VerticalScrollTextView scrollView = null;
	private VerticalScrollTextView scrollView2 = null;

	/**
	 * One Sentence per introduction line, filled in onCreate and handed to the two scrolling
	 * views.
	 */
	List<Sentence> lst1 = new ArrayList<Sentence>();
	List<Sentence> lst2 = new ArrayList<Sentence>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		Intent intent = getIntent();
		isAblumHome = intent.getBooleanExtra("AblumHome", true);

		BookProductDAO dao = new BookProductDAO();

		// A parse or asset failure is only printed, so products can be null for the rest of the
		// activity.
		try {
			InputStream is = getApplicationContext().getResources().getAssets().open("BookProducts.xml");
			products = dao.retrieveProducts(is);
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		Button goToCreateButton = (Button) this.findViewById(R.id.goToCreateButton);
		Button queryOrderButton = (Button) this.findViewById(R.id.queryOrderButton);
		Button goToCreateCalendar = (Button) this.findViewById(R.id.goToCreateCalendar);
		ivHome = (ImageView) this.findViewById(R.id.ivHome);

		Bitmap bm;
		if (isAblumHome) {
			bm = PictureUtil.readBitMap(getApplicationContext(), R.drawable.home);
		} else {
			bm = PictureUtil.readBitMap(getApplicationContext(), R.drawable.calendar_home);
		}

		// Wrapping the bitmap in a BitmapDrawable lets onDestroy get it back from the view
		// background and recycle it.
		BitmapDrawable bd = new BitmapDrawable(getResources(), bm);
		ivHome.setBackgroundDrawable(bd);

		// The thumbnail folder under external storage is created with mkdirs, which also creates
		// missing parent folders.
		String dirPath = Environment.getExternalStorageDirectory() + "/mirarex/pbandroid/.thumbnails";
		File dir = new File(dirPath);
		if (!dir.exists() && !dir.isDirectory()) {
			dir.mkdirs();
		}

		scrollView = (VerticalScrollTextView) this.findViewById(R.id.AMTV1);
		scrollView2 = (VerticalScrollTextView) this.findViewById(R.id.AMTV2);
		String introduce1;
		String introduce2;
		if (isAblumHome) {
			introduce1 = getString(R.string.appIntroduce1);
			introduce2 = getString(R.string.appIntroduce2);
		} else {
			introduce1 = getString(R.string.calendarIntroduce1);
			introduce2 = getString(R.string.calendarIntroduce2);
		}
		// The split pattern escapes '*' so it is taken literally; "A*B*C" gives three pieces,
		// indexed 0 to 2. The loop runs over the first array's length and reads the second at the
		// same index, so the second text needs at least as many pieces as the first.
		String[] array1 = introduce1.split("\\*");
		String[] array2 = introduce2.split("\\*");

		for (int i = 0; i < array1.length; i++) {
			Sentence sen1 = new Sentence(i, array1[i]);
			lst1.add(i, sen1);

			Sentence sen2 = new Sentence(i, array2[i]);
			lst2.add(i, sen2);
		}

		scrollView.setList(lst1);
		// updateUI(false) is called here and updateUI(true) in onDestroy, before the views are
		// released.
		scrollView.updateUI(false);

		scrollView2.setList(lst2);
		scrollView2.updateUI(false);

		String FromActivity = intent.getStringExtra("ComeFrom");
		// The intents this activity builds for mode switching carry no "ComeFrom" extra, so the
		// update check and upload prompt run only on the launch from "Start".
		if (FromActivity != null && FromActivity.equals("Start")) {
			UpdateManager um = new UpdateManager();
			um.checkAppUpdate(HomeActivity.this, true);

			uploadFiles();
		}

		if (isAblumHome) {
			goToCreateButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// Clears any earlier photo selection and hides the next button, so the new
					// book starts from an empty selection.
					if (products != null && ShowImageActivity.selectedPhotoList != null) {
						ShowImageActivity.selectedPhotoList.clear();
					}
					ShowImageActivity.showNextButton = false;
					// Album mode always uses the first parsed product.
					bookProduct = products.get(0);

					Intent intent = new Intent();
					intent.putExtra("bookProduct", bookProduct);
					intent.setClass(HomeActivity.this, GallerySelectActivity.class);
					startActivity(intent);
					finish();
				}

			});

			goToCreateCalendar.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {

					Intent intent = new Intent();
					// Restarts this activity in calendar mode and finishes the current instance.
					intent.putExtra("AblumHome", false);
					intent.setClass(HomeActivity.this, HomeActivity.class);
					startActivity(intent);
					finish();
				}
			});
		} else {
			// 日历和书籍的主页 切换
			goToCreateButton.setText(R.string.goToCreateCalendarButton);
			goToCreateButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					if (products != null && ShowImageActivity.selectedPhotoList != null) {
						ShowImageActivity.selectedPhotoList.clear();
					}
					ShowImageActivity.showNextButton = false;
					// Calendar mode always uses the second parsed product.
					bookProduct = products.get(1);

					Intent intent = new Intent();
					intent.putExtra("bookProduct", bookProduct);
					intent.setClass(HomeActivity.this, GallerySelectActivity.class);
					startActivity(intent);
					finish();
				}

			});

			goToCreateCalendar.setText(R.string.createAblum);
			goToCreateCalendar.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					// Clears the selection state before switching back to album mode, as the
					// create buttons do.
					if (ShowImageActivity.selectedPhotoList != null) {
						ShowImageActivity.selectedPhotoList.clear();
					}
					ShowImageActivity.showNextButton = false;
					Intent intent = new Intent();

					intent.putExtra("AblumHome", true);
					intent.setClass(HomeActivity.this, HomeActivity.class);
					startActivity(intent);
					finish();
				}
			});
		}

		queryOrderButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				// The current mode is forwarded under the same extra key.
				intent.putExtra("AblumHome", isAblumHome);
				intent.setClass(HomeActivity.this, OrderQueryActivity.class);
				startActivity(intent);
				finish();
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every key, back included, returns false without calling the superclass method; back also
		// opens the exit dialog.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.showDialog();
		}
		return false;
	}

	/**
	 * Exit confirmation: OK clears the image loader cache, dismisses the dialog and calls the
	 * application's onTerminate; Cancel only dismisses.
	 */
	private void showDialog() {
		final Dialog dialog = new Dialog(this, R.style.JHDialog);
		dialog.setContentView(R.layout.dialog_general);

		Button buttonOK = (Button) dialog.findViewById(R.id.dialog_button_ok);
		Button buttonCancel = (Button) dialog.findViewById(R.id.dialog_button_cancel);

		TextView dialogTitle = (TextView) dialog.findViewById(R.id.dialog_title);
		TextView dialogMessage = (TextView) dialog.findViewById(R.id.dialog_message);

		buttonOK.setBackgroundResource(R.drawable.delete_style);
		buttonCancel.setBackgroundResource(R.drawable.grey_style);

		buttonOK.setText(R.string.T_Ok);
		buttonCancel.setText(R.string.T_Cancel);

		dialogTitle.setText(R.string.T_Config_back);
		dialogMessage.setText(R.string.T_Back_config);

		buttonOK.setOnClickListener(new android.view.View.OnClickListener() {

			public void onClick(View v) {
				NativeImageLoader.getInstance().clearCache();
				dialog.dismiss();
				MyApplication.getInstance().onTerminate();
			}
		});

		buttonCancel.setOnClickListener(new android.view.View.OnClickListener() {

			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	/**
	 * Reads the count of stored unfinished uploads and shows the resume prompt only when it is
	 * above zero.
	 */
	private void uploadFiles() {
		SharedPreferences sp = this.getSharedPreferences("UploadTasksFile", MODE_PRIVATE);
		// 获取未上传成功的文件数量
		int tasksCount = sp.getInt("TasksCount", 0);
		if (tasksCount > 0) {
			Log.d("HomeActivity", "uploadFiles");
			dialog(tasksCount);
		}
	}

	/**
	 * Resume prompt. Its title is T_Have, the count and T_Not_Upload_success joined, so a count of
	 * 3 places "3" between the two strings. Each of the three exits (upload now, back key, later)
	 * rebuilds every stored task and starts the upload service once per task. They differ only in
	 * the uploadNextTime flag (false for upload now, true otherwise), and only upload now adds
	 * DialogWidth.
	 */
	private void dialog(int tasksCount) {
		final Dialog dialog = new Dialog(HomeActivity.this, R.style.JHDialog);
		dialog.setContentView(R.layout.dialog_general);

		Button buttonOK = (Button) dialog.findViewById(R.id.dialog_button_ok);
		Button buttonCancel = (Button) dialog.findViewById(R.id.dialog_button_cancel);

		TextView dialogTitle = (TextView) dialog.findViewById(R.id.dialog_title);
		TextView dialogMessage = (TextView) dialog.findViewById(R.id.dialog_message);

		buttonOK.setBackgroundResource(R.drawable.green_style);
		buttonCancel.setBackgroundResource(R.drawable.grey_style);

		buttonOK.setText(R.string.T_upload_now);
		buttonCancel.setText(R.string.T_Next_say);

		dialogTitle.setText(getResources().getString(R.string.T_Have) + String.valueOf(tasksCount)
				+ getResources().getString(R.string.T_Not_Upload_success));
		dialogMessage.setText(R.string.T_Upload_now_config);

		// With outside touches ignored, the dialog closes only through its buttons or the back
		// key, and each of these sends the tasks.
		dialog.setCanceledOnTouchOutside(false);

		buttonOK.setOnClickListener(new android.view.View.OnClickListener() {

			public void onClick(View v) {
				dialog.dismiss();
				SharedPreferences sp = HomeActivity.this.getSharedPreferences("UploadTasksFile", MODE_PRIVATE);
				// The count is read again at click time rather than reusing the value shown in the
				// title.
				int tasksCount = sp.getInt("TasksCount", 0);
				for (int i = 0; i < tasksCount; i++) {
					UploadTask task = new UploadTask();

					// Keys are a field name plus the task index, e.g. "FilePath0" and "OrderId0".
					// Missing strings default to "", the delivery cycle to 10, flags to false and
					// the uploaded size to 0.
					task.setFilePath(sp.getString("FilePath" + String.valueOf(i), ""));
					task.setOrderDeliveryCycle(sp.getInt("OrderDeliveryCycle"
							+ String.valueOf(i), 10));
					task.setFileCrc(sp.getString("FileCrc" + String.valueOf(i), ""));
					task.setOrderId(sp.getString("OrderId" + String.valueOf(i), ""));
					task.setWorksn(sp.getString("Worksn" + String.valueOf(i), ""));
					task.setFileUrl(sp.getString("FileUrl" + String.valueOf(i), ""));
					task.setUploadSuccess(sp.getBoolean("IsUploadSuccess" + String.valueOf(i),
							false));
					task.setResume(sp.getBoolean("IsResume" + String.valueOf(i), false));
					// The long is turned into a String and parsed back, which yields the same
					// value.
					task.setUploadedSize(Long.parseLong(String.valueOf(sp.getLong(
							"UploadedSize" + String.valueOf(i), 0))));
					// False here marks the task for immediate upload.
					task.setUploadNextTime(false);

					Intent sIntent = new Intent();
					// The service is addressed by its class name through a ComponentName, not by a
					// class literal.
					ComponentName cn = new ComponentName(HomeActivity.this,
							"com.mirarex.pbandroid.uploader.UploadService");
					sIntent.setComponent(cn);

					Bundle bundle = new Bundle();
					bundle.putSerializable("UploadTask", task);

					// 80% of the display width, truncated to int; a 1080-pixel-wide display gives
					// 864.
					int dialogWidth = (int) (HomeActivity.this.getWindowManager().getDefaultDisplay().getWidth() * 0.8);
					bundle.putInt("DialogWidth", dialogWidth);

					sIntent.putExtras(bundle);
					// One startService call per stored task, each carrying that task's own bundle.
					HomeActivity.this.startService(sIntent);
				}
			}
		});

		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
				// Back is consumed by returning true after sending every task flagged for next
				// time. Other keys return false and fall through to the dialog's default handling.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					dialog.dismiss();
					SharedPreferences sp = HomeActivity.this.getSharedPreferences("UploadTasksFile", MODE_PRIVATE);
					int tasksCount = sp.getInt("TasksCount", 0);
					for (int i = 0; i < tasksCount; i++) {
						UploadTask task = new UploadTask();

						task.setFilePath(sp.getString("FilePath" + String.valueOf(i), ""));
						task.setOrderDeliveryCycle(sp.getInt("OrderDeliveryCycle"
								+ String.valueOf(i), 10));
						task.setOrderId(sp.getString("OrderId" + String.valueOf(i), ""));
						task.setWorksn(sp.getString("Worksn" + String.valueOf(i), ""));
						task.setFileUrl(sp.getString("FileUrl" + String.valueOf(i), ""));
						task.setFileCrc(sp.getString("FileCrc" + String.valueOf(i), ""));
						task.setUploadSuccess(sp.getBoolean("IsUploadSuccess"
								+ String.valueOf(i), false));
						task.setUploadedSize(Long.parseLong(String.valueOf(sp.getLong(
								"UploadedSize" + String.valueOf(i), 0))));
						task.setResume(sp.getBoolean("IsResume" + String.valueOf(i), false));
						// True here and in the later-button path; only the upload-now button sends
						// false.
						task.setUploadNextTime(true);

						Intent sIntent = new Intent();
						ComponentName cn = new ComponentName(HomeActivity.this,
								"com.mirarex.pbandroid.uploader.UploadService");
						sIntent.setComponent(cn);

						Bundle bundle = new Bundle();
						bundle.putSerializable("UploadTask", task);
						// Unlike the upload-now path, no DialogWidth is put in this bundle.
						sIntent.putExtras(bundle);
						HomeActivity.this.startService(sIntent);
					}

					return true;
				} else {
					return false;
				}
			}
		});

		buttonCancel.setOnClickListener(new android.view.View.OnClickListener() {

			public void onClick(View v) {
				// Choosing later still sends every stored task to the service, flagged with
				// uploadNextTime true.
				dialog.dismiss();
				SharedPreferences sp = HomeActivity.this.getSharedPreferences("UploadTasksFile", MODE_PRIVATE);
				int tasksCount = sp.getInt("TasksCount", 0);
				for (int i = 0; i < tasksCount; i++) {
					UploadTask task = new UploadTask();

					task.setFilePath(sp.getString("FilePath" + String.valueOf(i), ""));
					task.setOrderDeliveryCycle(sp.getInt("OrderDeliveryCycle"
							+ String.valueOf(i), 10));
					task.setOrderId(sp.getString("OrderId" + String.valueOf(i), ""));
					task.setWorksn(sp.getString("Worksn" + String.valueOf(i), ""));
					task.setFileUrl(sp.getString("FileUrl" + String.valueOf(i), ""));
					task.setFileCrc(sp.getString("FileCrc" + String.valueOf(i), ""));
					task.setUploadSuccess(sp.getBoolean("IsUploadSuccess" + String.valueOf(i),
							false));
					task.setUploadedSize(Long.parseLong(String.valueOf(sp.getLong(
							"UploadedSize" + String.valueOf(i), 0))));
					task.setResume(sp.getBoolean("IsResume" + String.valueOf(i), false));
					task.setUploadNextTime(true);

					Intent sIntent = new Intent();
					ComponentName cn = new ComponentName(HomeActivity.this,
							"com.mirarex.pbandroid.uploader.UploadService");
					sIntent.setComponent(cn);

					Bundle bundle = new Bundle();
					bundle.putSerializable("UploadTask", task);
					sIntent.putExtras(bundle);
					HomeActivity.this.startService(sIntent);
				}
			}
		});

		dialog.show();
	}

	@Override
	protected void onDestroy() {
		// The scrolling views are told to stop before the superclass teardown.
		scrollView.updateUI(true);
		scrollView2.updateUI(true);
		super.onDestroy();
		// The cast relies on the background still being the BitmapDrawable set in onCreate. The
		// drawable is detached from the view and its callback cleared before the bitmap's pixel
		// memory is released, so the view no longer refers to the recycled bitmap.
		BitmapDrawable bd = (BitmapDrawable) ivHome.getBackground();
		ivHome.setBackgroundResource(0);
		bd.setCallback(null);
		bd.getBitmap().recycle();
	}
}
