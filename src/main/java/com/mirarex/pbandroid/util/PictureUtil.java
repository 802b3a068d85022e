/*
 * Static helpers around BitmapFactory. When a size is needed, the stream is first decoded for its
 * bounds only and then decoded again with a power-of-two sample size. Photos from files go through
 * decodeUpright, which applies the EXIF rotation. Rotation, cropping and scaling recycle the
 * bitmap they replace, so callers must use only the returned one.
 */
package com.mirarex.pbandroid.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decoding, rotating, cropping and compressing of pictures from resources, assets and files.
 */
public class PictureUtil {

	/** A drawable resource decoded as RGB_565. */
	public static Bitmap readBitMap(Context context, int resId) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// RGB_565 uses two bytes per pixel and drops alpha.
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		InputStream is = context.getResources().openRawResource(resId);
		try {
			return BitmapFactory.decodeStream(is, null, opt);
		} finally {
			close(is);
		}
	}

	/** A picture of the assets, null when it cannot be read. */
	public static Bitmap getBitmapFromAssetsFile(Context context, String fileName) {
		return decodeAsset(context, fileName, 1);
	}

	/** A picture of the assets decoded no larger than needed to cover width x height. */
	public static Bitmap getThumbFromAssetsFile(Context context, String fileName, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		InputStream is = null;
		try {
			is = context.getAssets().open(fileName);
			// Bounds only: options receives outWidth and outHeight with no pixels, and the stream
			// is used up, so decodeAsset opens the asset again.
			BitmapFactory.decodeStream(is, null, options);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			close(is);
		}
		int sample = 1;
		if (width > 0 && height > 0) {
			// Doubles while the next halving still covers the request: a 4000x3000 asset asked for
			// at 500x500 stops at 4, giving about 1000x750.
			while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height)
				sample *= 2;
		}
		return decodeAsset(context, fileName, sample);
	}

	public static Drawable getDrawableFromAssetsFile(Context context, String fileName) {
		Bitmap bitmap = getBitmapFromAssetsFile(context, fileName);
		return bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
	}

	/** Whether the photo's longer side has at least the given number of pixels. */
	public static boolean isSuitablePicture(String path, int pixels) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		// An unreadable file leaves no positive size, so it fails any positive threshold.
		return Math.max(options.outWidth, options.outHeight) >= pixels;
	}

	/** The rotation (0, 90, 180 or 270) the EXIF orientation of the photo asks for. */
	public static int readPictureDegree(String path) {
		try {
			ExifInterface exif = new ExifInterface(path);
			// Mirrored and transposed orientations, a missing tag and read errors all give 0.
			switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return 0;
	}

	/** The bitmap turned clockwise by degree; the source is recycled when a new one is made. */
	public static Bitmap rotateBitmap(Bitmap bitmap, int degree) {
		// Multiples of 360 return the same bitmap untouched; -90 is not one of them and does
		// rotate.
		if (bitmap == null || degree % 360 == 0)
			return bitmap;
		Matrix matrix = new Matrix();
		matrix.postRotate(degree);
		Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		// createBitmap may hand back the source itself, which must then not be recycled.
		if (rotated != bitmap)
			bitmap.recycle();
		return rotated;
	}

	/**
	 * The centre of the photo (upright after its EXIF rotation) cut to the proportions of a holder
	 * height x width.
	 */
	public static Bitmap cropImage(String path, int height, int width) {
		Bitmap source = decodeUpright(path, 1);
		// A holder size of zero or less returns the upright photo uncropped.
		if (source == null || height <= 0 || width <= 0)
			return source;
		int w = source.getWidth();
		int h = source.getHeight();
		int cropW = w;
		int cropH = h;
		// Compares aspect ratios by cross-multiplying in long so the products cannot overflow int.
		// A 4000x3000 photo in a 100x100 holder takes the else branch, giving cropW 3000 cut from
		// x 500.
		if ((long) h * width > (long) w * height) {
			// Math.max keeps at least one pixel when the ratio is extreme.
			cropH = Math.max(1, (int) ((long) w * height / width));
		} else {
			cropW = Math.max(1, (int) ((long) h * width / height));
		}
		Bitmap cropped = Bitmap.createBitmap(source, (w - cropW) / 2, (h - cropH) / 2, cropW, cropH);
		if (cropped != source)
			source.recycle();
		return cropped;
	}

	/** Writes the photo, upright, as a JPEG at most reqSize pixels wide to target. */
	public static void compressImage(String source, String target, int reqSize) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(source, options);
		int sample = 1;
		// Sampling goes by the longer side, which rotation does not change: 4000x3000 with reqSize
		// 1000 stops at 4 and decodes 1000x750.
		int longer = Math.max(options.outWidth, options.outHeight);
		while (reqSize > 0 && longer / (sample * 2) >= reqSize)
			sample *= 2;
		Bitmap bitmap = decodeUpright(source, sample);
		// A failed decode returns before target is created.
		if (bitmap == null)
			return;
		// The width check runs on the upright bitmap, so a portrait photo can stay taller than
		// reqSize.
		if (reqSize > 0 && bitmap.getWidth() > reqSize) {
			int h = Math.max(1, (int) ((long) bitmap.getHeight() * reqSize / bitmap.getWidth()));
			Bitmap scaled = Bitmap.createScaledBitmap(bitmap, reqSize, h, true);
			if (scaled != bitmap)
				bitmap.recycle();
			bitmap = scaled;
		}
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(target);
			// JPEG quality 90 out of 100.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			close(fos);
			// Recycled in every case, since the bitmap never leaves this method.
			bitmap.recycle();
		}
	}

	private static Bitmap decodeUpright(String path, int sample) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		// A failed decode gives null, which rotateBitmap passes straight back.
		return rotateBitmap(BitmapFactory.decodeFile(path, options), readPictureDegree(path));
	}

	private static Bitmap decodeAsset(Context context, String fileName, int sample) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		InputStream is = null;
		try {
			is = context.getAssets().open(fileName);
			return BitmapFactory.decodeStream(is, null, options);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			close(is);
		}
	}

	private static void close(java.io.Closeable c) {
		// Accepts null for a stream whose open failed, and ignores errors on close.
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
			}
		}
	}
}
