/*
 * Prepares the device state shared by these Robolectric tests and keeps a MediaStore images table
 * in memory. setUp must run before any activity is built: it mounts external storage, sets a
 * connected wifi network, grants the storage, media and phone-state permissions, empties the
 * table, and registers Provider under the "media" authority. write creates real JPEG files and
 * inserts their rows through the content resolver. Provider stores those rows in the static rows
 * list, and every query, update and delete reads that same list.
 */
package com.mirarex.pbandroid;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * The device's part for tests: mounted external storage, an active wifi network, granted permissions
 * and a stand-in for the MediaStore images table (Robolectric's own refuses _data).
 */
public final class TestPhotos {

	/**
	 * The column order fixes each row's layout: 0 is the id, 1 the file path, 2 the modified date,
	 * 3 the bucket name and 4 the orientation. Provider addresses values by these indexes.
	 */
	static final String[] COLUMNS = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
			MediaStore.Images.Media.DATE_MODIFIED, MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
			MediaStore.Images.Media.ORIENTATION };
	/**
	 * Held statically, so every Provider instance sees the same rows. Additions, removals and
	 * scans synchronize on the list itself.
	 */
	static final List<Object[]> rows = new ArrayList<Object[]>();
	/**
	 * setUp never resets nextId or nextDate, so ids and dates keep rising across tests in one JVM.
	 * Each insert without a date takes the next value, so a later file always sorts as newer.
	 */
	static long nextId = 1;
	static int nextDate = 1600000000;

	private TestPhotos() {
	}

	public static void setUp() {
		Application app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Environment.getExternalStorageDirectory().mkdirs();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_IMAGES,
				Manifest.permission.READ_PHONE_STATE);
		// Clears the table under the same lock the provider uses. The provider is then registered
		// again for the current application.
		synchronized (rows) {
			rows.clear();
		}
		Robolectric.setupContentProvider(Provider.class, "media");
	}

	/** A JPEG of that size and colour (0xRRGGBB) at external storage/folder/name, with its MediaStore row. */
	public static String write(String folder, String name, int width, int height, int color) {
		File dir = new File(Environment.getExternalStorageDirectory(), folder);
		dir.mkdirs();
		File file = new File(dir, name);
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		int[] line = new int[width];
		// Masking to 24 bits drops any alpha byte, since TYPE_INT_RGB stores none.
		java.util.Arrays.fill(line, color & 0xffffff);
		for (int y = 0; y < height; y++)
			image.setRGB(0, y, width, 1, line, 0, width);
		try {
			ImageIO.write(image, "jpg", file);
		} catch (java.io.IOException e) {
			throw new RuntimeException(e);
		}
		// Only the path and bucket are given here; the provider fills in the id, the date and
		// orientation 0.
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DATA, file.getPath());
		// The bucket is the last folder name, for example "Camera" for DCIM/Camera.
		values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, dir.getName());
		RuntimeEnvironment.getApplication().getContentResolver()
				.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		return file.getPath();
	}

	/**
	 * Stands in for the MediaStore images table: insert, query (all rows, or "_data=?"), update and
	 * delete by "_data=?"; each change notifies the images URI like the real one.
	 */
	public static class Provider extends ContentProvider {

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			String[] columns = projection == null ? COLUMNS : projection;
			MatrixCursor cursor = new MatrixCursor(columns);
			List<Object[]> found = matching(selection, args);
			// Only an order that starts with the modified-date column is applied. It is ascending
			// unless it ends in DESC; any other order keeps insertion order.
			if (sortOrder != null && sortOrder.startsWith(MediaStore.Images.Media.DATE_MODIFIED)) {
				final int sign = sortOrder.toUpperCase().endsWith("DESC") ? -1 : 1;
				Collections.sort(found, new Comparator<Object[]>() {
					public int compare(Object[] a, Object[] b) {
						return sign * Integer.compare((Integer) a[2], (Integer) b[2]);
					}
				});
			}
			for (Object[] row : found) {
				Object[] out = new Object[columns.length];
				for (int i = 0; i < columns.length; i++)
					out[i] = row[java.util.Arrays.asList(COLUMNS).indexOf(columns[i])];
				cursor.addRow(out);
			}
			return cursor;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			Object[] row = new Object[COLUMNS.length];
			synchronized (rows) {
				row[0] = nextId++;
				row[1] = values.getAsString(COLUMNS[1]);
				// A missing date takes nextDate and advances it, so three inserts in a row get
				// three consecutive values.
				row[2] = values.containsKey(COLUMNS[2]) ? values.getAsInteger(COLUMNS[2]) : nextDate++;
				row[3] = values.getAsString(COLUMNS[3]);
				row[4] = values.containsKey(COLUMNS[4]) ? values.getAsInteger(COLUMNS[4]) : 0;
				rows.add(row);
			}
			notifyChange(uri);
			// The result is the request URI with the new id appended.
			return Uri.withAppendedPath(uri, String.valueOf(row[0]));
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			List<Object[]> found = matching(selection, args);
			// Column 0, the id, is never changed. Path and bucket are stored as strings, and the
			// other columns as integers.
			for (Object[] row : found)
				for (int i = 1; i < COLUMNS.length; i++)
					if (values.containsKey(COLUMNS[i]))
						row[i] = i == 1 || i == 3 ? values.getAsString(COLUMNS[i]) : values.getAsInteger(COLUMNS[i]);
			notifyChange(uri);
			return found.size();
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			List<Object[]> found = matching(selection, args);
			synchronized (rows) {
				// removeAll compares the arrays by identity. matching returns the stored arrays
				// themselves, so exactly those rows are removed.
				rows.removeAll(found);
			}
			notifyChange(uri);
			return found.size();
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}

		private List<Object[]> matching(String selection, String[] args) {
			List<Object[]> found = new ArrayList<Object[]>();
			synchronized (rows) {
				for (Object[] row : rows)
					if (selection == null || !selection.contains(COLUMNS[1]) || row[1].equals(args[0]))
						found.add(row);
			}
			return found;
		}

		private void notifyChange(Uri uri) {
			// The images URI is always notified, whatever URI the call used, so observers of the
			// media table see every change.
			getContext().getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
		}
	}
}
