/*
 * Shared base for the app's activities, which scans the device's external images through the media
 * store and keeps a thumbnail database in step with them. getImages shows a loading dialog and
 * posts loadImagesViaContentProvider to mHandler; that runnable rebuilds the static mGroupMap,
 * reconciles the database and thumbnail files, and then sends SCAN_OK. mHandler dismisses the
 * matching dialog and calls the scanOKHandle hook that subclasses override. mGroupMap is static,
 * so every activity sees the latest scan and each scan replaces it for all of them.
 */
package com.mirarex.pbandroid;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.WindowManager.BadTokenException;
import android.widget.Toast;

import com.mirarex.pbandroid.util.AndroidImageFile;
import com.mirarex.pbandroid.util.DBManager;
import com.mirarex.pbandroid.util.NativeImageLoader;
import com.mirarex.pbandroid.view.JHProgressDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BaseActivity extends Activity {

	/**
	 * Maps a directory path to the images found in it, in newest-first order; it is cleared and
	 * refilled by each scan.
	 */
	protected static HashMap<String, List<AndroidImageFile>> mGroupMap;
	protected static final int LOAD_OK = 2;

	static {
		mGroupMap = new HashMap<String, List<AndroidImageFile>>();
	}

	/**
	 * Not read or written by any method here.
	 */
	protected boolean firstScanFlag = true;
	protected JHProgressDialog mJHProgressDialog = null;

	protected JHProgressDialog loadAlbumPicPD = null;
	/**
	 * Filled by checkImageUpdates on each scan and cleared at its start, so they only describe the
	 * latest scan.
	 */
	List<AndroidImageFile> listToBeRemoved = new ArrayList<AndroidImageFile>();
	List<AndroidImageFile> listToBeAdded = new ArrayList<AndroidImageFile>();
	List<AndroidImageFile> listToBeUpdated = new ArrayList<AndroidImageFile>();
	private DBManager dbMgr;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		MyApplication.getInstance().addActivity(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (null != dbMgr)
			dbMgr.closeDB();
		MyApplication.getInstance().finishActivity(this);
	}

	/**
	 * Returns false as soon as any selected photo is no longer in the media store, or its stored
	 * orientation or modified date differs from the media store's; a null or empty selection
	 * returns true.
	 */
	protected boolean checkSelectedList() {
		Uri mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		ContentResolver mContentResolver = this.getContentResolver();
		if (ShowImageActivity.selectedPhotoList != null && ShowImageActivity.selectedPhotoList.size() > 0) {
			for (AndroidImageFile name : ShowImageActivity.selectedPhotoList) {
				Cursor mCursor = mContentResolver.query(mImageUri, null, MediaStore.Images.Media.DATA + "=? ",
						new String[] { name.getPath() }, null);
				if (!mCursor.moveToFirst()) {
					mCursor.close();
					return false;
				}
				int modifiedDate = 0;
				int orientation = 0;
				mCursor.moveToFirst();
				modifiedDate = mCursor.getInt(mCursor.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED));
				orientation = mCursor.getInt(mCursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION));
				mCursor.close();

				if (name.getOrientation() != orientation || name.getModifiedDate() != modifiedDate) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Does nothing but toast when external storage is not mounted; otherwise it shows the loading
	 * dialog only if none is open, then queues the scan on mHandler's looper thread.
	 */
	protected synchronized void getImages() {
		String state = Environment.getExternalStorageState();
		if (!state.equals(Environment.MEDIA_MOUNTED)) {
			showToast(getResources().getString(R.string.T_NoSDCard));
			return;
		} else {
			if (mJHProgressDialog == null) {
				try {
					mJHProgressDialog = JHProgressDialog.show(BaseActivity.this, null,
							getResources().getString(R.string.T_Loading));
				} catch (BadTokenException e) {
					Log.i("BadTokenExceptionBadTokenException",
							"BadTokenExceptionBadTokenExceptionBadTokenException");
				}
			}
			mHandler.post(loadImagesViaContentProvider);
		}
	}

	/**
	 * SCAN_OK ends a scan and LOAD_OK ends the album-creation dialog; each case nulls its dialog
	 * field so the next show call creates a new one.
	 */
	protected Handler mHandler = new Handler() {
		@Override
		public synchronized void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case SCAN_OK:
				if (mJHProgressDialog != null) {
					mJHProgressDialog.dismiss();
				}
				mJHProgressDialog = null;
				scanOKHandle();
				break;
			case LOAD_OK:
				if (loadAlbumPicPD != null) {
					loadAlbumPicPD.dismiss();
				}
				loadAlbumPicPD = null;
				break;
			}
		}
	};

	/**
	 * Reads every external image, sorted by modified date with the newest first, into mGroupMap
	 * and a list without duplicates, then diffs that list against the database.
	 */
	Runnable loadImagesViaContentProvider = new Runnable() {
		@Override
		public void run() {
			Uri mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			Cursor mCursor = getContentResolver().query(mImageUri, null, null, null, MediaStore.Images.Media.DATE_MODIFIED + " DESC");
			mGroupMap.clear();
			List<AndroidImageFile> allOriginalAIF = new ArrayList<AndroidImageFile>();

			if (mCursor != null) {
				while (mCursor.moveToNext()) {
					String path = mCursor.getString(mCursor.getColumnIndex(MediaStore.Images.Media.DATA));
					// The group key is the full directory, e.g. "/sdcard/DCIM/Camera/a.jpg" gives
					// "/sdcard/DCIM/Camera", while the image's folder name is the media store's
					// bucket display name.
					String folderName = path.substring(0, path.lastIndexOf("/"));
					int modifiedDate = mCursor.getInt(mCursor.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED));
					String parentName = mCursor.getString(mCursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
					int orientation = mCursor.getInt(mCursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION));

					AndroidImageFile aif = new AndroidImageFile();
					aif.setFolderName(parentName);
					aif.setPath(path);
					aif.setModifiedDate(modifiedDate);
					aif.setOrientation(orientation);

					// A linear scan using AndroidImageFile.equals keeps repeated media store rows
					// out of the list used for the diff; mGroupMap still receives every row.
					boolean duplicateFlag = false;
					for (AndroidImageFile aiff : allOriginalAIF) {
						if (aiff.equals(aif)) {
							duplicateFlag = true;
							break;
						}
					}
					if (!duplicateFlag) {
						allOriginalAIF.add(aif);
					}

					if (!mGroupMap.containsKey(folderName)) {
						List<AndroidImageFile> childList = new ArrayList<AndroidImageFile>();
						childList.add(aif);
						mGroupMap.put(folderName, childList);
					} else {
						mGroupMap.get(folderName).add(aif);
					}

				}
				mCursor.close();
				checkImageUpdates(allOriginalAIF);
			}

			// Sent even when the query returns no cursor, so the loading dialog is always
			// dismissed.
			mHandler.sendEmptyMessage(SCAN_OK);
		}

		// Sorts database entries into three lists: entries matched by equals whose date or
		// orientation changed are updated, database entries missing from the scan are removed, and
		// scanned images missing from the database are added.
		private void checkImageUpdates(List<AndroidImageFile> allOriginalAIF) {
			// Kept in the field so onDestroy can also close it.
			dbMgr = new DBManager(BaseActivity.this);
			List<AndroidImageFile> allThumbnails = dbMgr.queryAllThumbnails();

			listToBeRemoved.clear();
			listToBeAdded.clear();
			listToBeUpdated.clear();

			for (AndroidImageFile aif : allThumbnails) {
				boolean findFlag = false;
				for (AndroidImageFile aiff : allOriginalAIF) {
					if (aiff.equals(aif)) {
						findFlag = true;
						if (aiff.getModifiedDate() != aif.getModifiedDate() || aiff.getOrientation() != aif.getOrientation()) {
							listToBeUpdated.add(aiff);
						}
						break;
					}
				}
				if (!findFlag) {
					listToBeRemoved.add(aif);
				}
			}

			for (AndroidImageFile aiff : allOriginalAIF) {
				boolean findFlag = false;
				for (AndroidImageFile aif : allThumbnails) {
					if (aiff.equals(aif)) {
						findFlag = true;
						break;
					}
				}
				if (!findFlag) {
					listToBeAdded.add(aiff);
				}
			}
			dbMgr.addThumbnails(listToBeAdded);

			// Thumbnail files are named after the image path with slashes turned into dashes, e.g.
			// "/sdcard/a.jpg" becomes ".thumbnails/-sdcard-a.jpg".
			String dirPath = Environment.getExternalStorageDirectory() + "/mirarex/pbandroid/.thumbnails";
			for (AndroidImageFile aif : listToBeUpdated) {
				dbMgr.updateThumbnails(aif);
				// Both the plain-path and "-detail" cache entries are dropped so neither the stale
				// thumbnail nor the detail image is served again.
				NativeImageLoader.getInstance().removeItemFromCache(aif.getPath());
				NativeImageLoader.getInstance().removeItemFromCache(aif.getPath() + "-detail");

				String path = dirPath + "/" + aif.getPath().replace("/", "-");
				File f = new File(path);
				if (f.exists()) {
					f.delete();
				}
			}
			for (AndroidImageFile aif : listToBeRemoved) {
				dbMgr.deleteOldThumbnails(aif);
				NativeImageLoader.getInstance().removeItemFromCache(aif.getPath());
				NativeImageLoader.getInstance().removeItemFromCache(aif.getPath() + "-detail");

				//delete selected image from selected list
				if (ShowImageActivity.selectedPhotoList != null) {
					for (AndroidImageFile selected : ShowImageActivity.selectedPhotoList) {
						if (selected.equals(aif)) {
							ShowImageActivity.selectedPhotoList.remove(selected);
							showToast(getResources().getString(R.string.T_PhotoDeleted));
							// Leaving the loop right after remove stops the iteration from going
							// on over the list it just changed.
							break;
						}
					}
				}

				String path = dirPath + "/" + aif.getPath().replace("/", "-");
				File f = new File(path);
				if (f.exists()) {
					f.delete();
				}
			}
			dbMgr.closeDB();
		}
	};

	/**
	 * Shows the album-creation dialog once; it stays up until mHandler handles a LOAD_OK message.
	 */
	protected void loadImageProgressBar() {
		if (loadAlbumPicPD == null) {
			try {
				loadAlbumPicPD = JHProgressDialog.show(BaseActivity.this, null,
						getResources().getString(R.string.T_CreatingAlbum));
			} catch (BadTokenException e) {
				Log.i("BadTokenExceptionBadTokenException", "BadTokenExceptionBadTokenExceptionBadTokenException");
			}
		}
	}

	/**
	 * Subclasses supply onChange; callbacks arrive on the handler passed to the constructor.
	 */
	protected abstract class ImagesObserver extends ContentObserver {
		public ImagesObserver(Handler handler) {
			super(handler);
		}

		@Override
		public abstract void onChange(boolean selfChange);
	}

	private static final int SCAN_OK = 1;

	/**
	 * Empty hook run on mHandler after a scan finishes and the loading dialog is dismissed.
	 */
	protected void scanOKHandle() {
	}

	Toast toast = null;

	/**
	 * Reuses one Toast, so a new message replaces the text of the one on screen instead of
	 * queueing behind it.
	 */
	protected synchronized void showToast(String info) {
		if (toast == null) {
			toast = Toast.makeText(getApplicationContext(), info, Toast.LENGTH_LONG);
		} else {
			toast.setText(info);
		}
		toast.show();
	}

	// get app version
	protected String getVersion() {
		// Stays null if the package lookup throws.
		String version = null;
		try {
			PackageManager manager = this.getPackageManager();
			PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
			version = info.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return version;
	}

	/**
	 * Builds one semicolon-separated string of labelled brand, model, device id and subscriber id
	 * values.
	 */
	protected String getPhoneInfo() {
		StringBuffer info = new StringBuffer();
		TelephonyManager mTm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

		info.append("手机品牌：").append(Build.BRAND).append(";");
		info.append("手机型号：").append(Build.MODEL).append(";");
		info.append("IMEI：").append(mTm.getDeviceId()).append(";");
		info.append("IMSI：").append(mTm.getSubscriberId());
		return info.toString();
	}
}
