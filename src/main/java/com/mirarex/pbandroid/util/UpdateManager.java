/*
 * All UI work runs in mHandler on the main looper, and the two worker threads only post message
 * codes to it. checkAppUpdate stores the context and flag, reads the installed versionName and
 * starts the check thread. That thread sets mUpdate before it posts CHECK_OK, and OK in the notice
 * starts the download thread. The download thread sets apkFile before it posts DOWN_OVER, which
 * leads to installApk. Every later step reads the release data from mUpdate.
 */
package com.mirarex.pbandroid.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mirarex.pbandroid.R;
import com.mirarex.pbandroid.domain.Update;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Version check: reads the release record at VersionCheck off the UI thread and, when it names a
 * newer version than the app's versionName, offers the update. An app below minSupportedVersion
 * must update (no "later"). The download goes to external storage and is then handed to the
 * package installer.
 */
public class UpdateManager {

	private static final String TAG = "UpdateManager";

	/**
	 * Message codes posted from the worker threads, each picking one branch of handleMessage.
	 */
	private static final int CHECK_OK = 1;
	private static final int DOWN_UPDATE = 2;
	private static final int DOWN_OVER = 3;
	private static final int DOWN_FAIL = 4;
	private static final int NO_SDCARD = 5;

	/**
	 * Kept from checkAppUpdate and used later for the dialogs, toasts and the install intent.
	 */
	private Context mContext;
	private boolean showNotice;
	/**
	 * Written by the check thread before CHECK_OK is posted, and read by every later step.
	 */
	private Update mUpdate;
	/**
	 * Stays empty if the package lookup throws, and compareVersion then reads it as 0, so any
	 * release with a non-zero part counts as newer.
	 */
	private String curVersionName = "";

	private Dialog noticeDialog;
	private Dialog downloadDialog;
	private ProgressBar mProgress;
	private TextView mProgressText;
	/**
	 * Set by the download thread just before DOWN_OVER, and read by installApk when that message
	 * is handled.
	 */
	private File apkFile;

	/**
	 * The handler is bound to the main looper, so its branches may touch views whichever thread
	 * posted the message.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// The screen may be gone by the time the background work answers.
			if (mContext instanceof Activity && ((Activity) mContext).isFinishing()) {
				return;
			}
			switch (msg.what) {
			case CHECK_OK:
				// Release "1.10" against installed "1.9" gives 1, so the notice shows. With
				// showNotice false nothing is shown here.
				if (showNotice && compareVersion(mUpdate.getVersionCode(), curVersionName) > 0) {
					showNoticeDialog();
				}
				break;
			case DOWN_UPDATE:
				// arg1 carries the percent computed in downloadApk.
				mProgress.setProgress(msg.arg1);
				mProgressText.setText(msg.arg1 + "%");
				break;
			// These three codes are posted only by downloadApk, which runs only after
			// showDownloadDialog, so downloadDialog is set and showing.
			case DOWN_OVER:
				downloadDialog.dismiss();
				installApk();
				break;
			case DOWN_FAIL:
				downloadDialog.dismiss();
				Toast.makeText(mContext, R.string.download_fail, Toast.LENGTH_SHORT).show();
				break;
			case NO_SDCARD:
				downloadDialog.dismiss();
				Toast.makeText(mContext, R.string.T_NoSDCard, Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	/**
	 * Starts the check. With showNotice false a newer version is only logged.
	 */
	public void checkAppUpdate(Context context, final boolean showNotice) {
		this.mContext = context;
		this.showNotice = showNotice;
		try {
			// If this lookup throws, curVersionName keeps its earlier value.
			curVersionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection conn = null;
				try {
					// Both timeouts are 10 seconds. A timeout, network error or parse error ends
					// in the catch below, so a failed check is only logged and no dialog appears.
					conn = (HttpURLConnection) new URL(ConfigProperties.getVersionCheckUrl()).openConnection();
					conn.setConnectTimeout(10000);
					conn.setReadTimeout(10000);
					Update update = Update.parse(conn.getInputStream());
					// A record without a version string is dropped, because compareVersion needs
					// it.
					if (update != null && update.getVersionCode() != null) {
						mUpdate = update;
						Log.d(TAG, "release " + update.getVersionCode() + ", app " + curVersionName);
						mHandler.sendEmptyMessage(CHECK_OK);
					}
				} catch (Exception e) {
					Log.w(TAG, "version check failed: " + e);
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
			}
		}, "UpdateManager-check").start();
	}

	/**
	 * Compares dotted versions part by part as numbers, a missing part counting as 0: "1.10" is
	 * above "1.9" and "1.0.0" equals "1.0". Returns a negative number, 0 or a positive number.
	 */
	private static int compareVersion(String v1, String v2) {
		// Trace of "1.10" against "1.9": the parts are [1,10] and [1,9], the first parts tie, and
		// 10 > 9 returns 1. A null v2 counts as all zeros.
		String[] a = v1.trim().split("\\.");
		String[] b = v2 == null ? new String[0] : v2.trim().split("\\.");
		// The loop runs to the longer length, so "1.0.0" against "1.0" compares the third part 0
		// with a missing 0 and returns 0.
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			int x = i < a.length ? versionPart(a[i]) : 0;
			int y = i < b.length ? versionPart(b[i]) : 0;
			if (x != y) {
				// Only the sign comes back, as -1 or 1, never the difference.
				return x < y ? -1 : 1;
			}
		}
		return 0;
	}

	/** The leading digits of a version part, e.g. 2 for "2beta"; 0 when there are none. */
	private static int versionPart(String part) {
		int end = 0;
		// Stops at the first non-digit, so "beta" gives 0. A digit run too long for an int makes
		// parseInt throw.
		while (end < part.length() && Character.isDigit(part.charAt(end))) {
			end++;
		}
		return end == 0 ? 0 : Integer.parseInt(part.substring(0, end));
	}

	private void showNoticeDialog() {
		// Installed 1.2 with a minimum of 1.3 compares -1, so mustUpdate is true. Without a
		// minimum the update is never forced.
		boolean mustUpdate = mUpdate.getMinSupportedVersion() != null
				&& compareVersion(curVersionName, mUpdate.getMinSupportedVersion()) < 0;

		noticeDialog = new Dialog(mContext, R.style.JHDialog);
		noticeDialog.setContentView(R.layout.dialog_checkupdate);

		TextView dialogMessage = (TextView) noticeDialog.findViewById(R.id.dialog_message);
		TextView mustUpdateText = (TextView) noticeDialog.findViewById(R.id.dialog_must_update);
		Button buttonOK = (Button) noticeDialog.findViewById(R.id.dialog_button_ok);
		Button buttonCancel = (Button) noticeDialog.findViewById(R.id.dialog_button_cancel);

		dialogMessage.setText(mUpdate.getVersionNotes());
		if (mustUpdate) {
			mustUpdateText.setVisibility(View.VISIBLE);
			// With no cancel button and setCancelable(false), OK is the only way out of a forced
			// notice.
			buttonCancel.setVisibility(View.GONE);
			noticeDialog.setCancelable(false);
		} else {
			mustUpdateText.setVisibility(View.GONE);
		}

		buttonOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				noticeDialog.dismiss();
				showDownloadDialog();
			}
		});
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				noticeDialog.dismiss();
			}
		});
		noticeDialog.show();
	}

	private void showDownloadDialog() {
		downloadDialog = new Dialog(mContext, R.style.JHDialog);
		downloadDialog.setContentView(R.layout.dialog_download);
		mProgress = (ProgressBar) downloadDialog.findViewById(R.id.update_progress);
		mProgressText = (TextView) downloadDialog.findViewById(R.id.update_progress_text);
		// Not cancellable, so the dialog stays until the handler dismisses it on DOWN_OVER,
		// DOWN_FAIL or NO_SDCARD.
		downloadDialog.setCancelable(false);
		downloadDialog.show();

		new Thread(new Runnable() {
			@Override
			public void run() {
				downloadApk();
			}
		}, "UpdateManager-download").start();
	}

	private void downloadApk() {
		// Without mounted external storage nothing is fetched, and NO_SDCARD closes the dialog
		// with a toast.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			mHandler.sendEmptyMessage(NO_SDCARD);
			return;
		}
		File dir = new File(Environment.getExternalStorageDirectory(), "mirarex/pbandroid/update");
		dir.mkdirs();
		// The file name carries the release version, so each version gets its own file and a
		// repeated download of the same version overwrites it.
		File file = new File(dir, "pbandroid_" + mUpdate.getVersionCode() + ".apk");

		HttpURLConnection conn = null;
		InputStream is = null;
		FileOutputStream fos = null;
		try {
			conn = (HttpURLConnection) new URL(mUpdate.getDownloadUrl()).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			// Any status other than 200 is turned into an exception so that it takes the same
			// failure path as a network error.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new Exception("HTTP " + conn.getResponseCode());
			}
			// This is -1 when the server sends no length, and progress then stays at 0 for the
			// whole download.
			long length = conn.getContentLength();
			is = conn.getInputStream();
			fos = new FileOutputStream(file);
			byte[] buf = new byte[8192];
			long count = 0;
			int lastProgress = -1;
			int n;
			while ((n = is.read(buf)) != -1) {
				fos.write(buf, 0, n);
				count += n;
				// Percent of bytes read: 4096 of 16384 gives 25. Only changes are posted, so at
				// most 101 DOWN_UPDATE messages go out however small the reads are.
				int progress = length > 0 ? (int) (count * 100 / length) : 0;
				if (progress != lastProgress) {
					lastProgress = progress;
					mHandler.sendMessage(mHandler.obtainMessage(DOWN_UPDATE, progress, 0));
				}
			}
			// The stream is closed and nulled before apkFile is set and DOWN_OVER is sent, so the
			// file is complete when the installer opens it and finally does not close it again.
			fos.close();
			fos = null;
			apkFile = file;
			mHandler.sendEmptyMessage(DOWN_OVER);
		} catch (Exception e) {
			Log.w(TAG, "download failed: " + e);
			// A partly written file is removed on any failure.
			file.delete();
			mHandler.sendEmptyMessage(DOWN_FAIL);
		} finally {
			try {
				if (fos != null) {
					fos.close();
				}
				if (is != null) {
					is.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private void installApk() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// A file Uri of the download with the package-archive MIME type, viewed with ACTION_VIEW,
		// goes to the package installer. NEW_TASK lets the start work from a context that is not
		// an activity.
		intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}
}
