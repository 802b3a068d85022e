/*
 * Grid adapter over AlbumBean folders. Each cell is inflated once, holds its widgets in a
 * ViewHolder and is then recycled. Covers are requested from NativeImageLoader at the size in
 * mPoint, which stays 0 by 0 until the first cover view is measured and is then shared by all
 * cells. When a cover is not ready, a placeholder shows until the loader's callback finds the cell
 * again by its tag.
 */
package com.mirarex.pbandroid.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirarex.pbandroid.R;
import com.mirarex.pbandroid.util.AlbumBean;
import com.mirarex.pbandroid.util.AndroidImageFile;
import com.mirarex.pbandroid.util.NativeImageLoader;
import com.mirarex.pbandroid.view.ShowPhotoImageView;

import java.util.List;

/**
 * The albums of the gallery: one cell per folder with its first photo, its name and its number of
 * photos.
 */
public class PhotoGroupAdapter extends BaseAdapter {

	private List<AlbumBean> list;
	/**
	 * The callback searches this grid by tag because the cell that asked may have been recycled
	 * before the bitmap arrives.
	 */
	private GridView mGridView;
	private Context context;
	private LayoutInflater mInflater;
	/** Size of the cover, known once a cell has been measured. */
	private Point mPoint = new Point(0, 0);

	public PhotoGroupAdapter(Context context, List<AlbumBean> list, GridView mGridView) {
		this.context = context;
		this.list = list;
		this.mGridView = mGridView;
		mInflater = LayoutInflater.from(context);
	}

	public int getCount() {
		return list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		AlbumBean album = list.get(position);
		AndroidImageFile cover = album.getTopImageAIF();
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.photo_group_item, null);
			holder.mImageView = (ShowPhotoImageView) convertView.findViewById(R.id.group_image);
			holder.mTextViewTitle = (TextView) convertView.findViewById(R.id.group_title);
			holder.mTextViewCounts = (TextView) convertView.findViewById(R.id.group_count);
			holder.mImageView.setOnMeasureListener(new ShowPhotoImageView.OnMeasureListener() {
				public void onMeasureSize(int width, int height) {
					mPoint.set(width, height);
				}
			});
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.mTextViewTitle.setText(album.getFolderName());
		holder.mTextViewCounts.setText("(" + album.getImageCounts() + ")");
		// The tag lets the callback find this cell. A recycled cell takes its new cover's tag, so
		// a late bitmap for its old cover is not placed in it.
		holder.mImageView.setTag(cover);

		// A null return is treated as not yet loaded: the placeholder is shown and the callback
		// sets the bitmap when it comes.
		Bitmap bitmap = NativeImageLoader.getInstance().loadNativeImage(cover, mPoint, context,
				new NativeImageLoader.NativeImageCallBack() {
					public void onImageLoader(Bitmap bitmap, AndroidImageFile aif) {
						ImageView mImageView = (ImageView) mGridView.findViewWithTag(aif);
						if (bitmap != null && mImageView != null) {
							mImageView.setImageBitmap(bitmap);
						}
					}
				});
		if (bitmap != null) {
			holder.mImageView.setImageBitmap(bitmap);
		} else {
			holder.mImageView.setImageResource(R.drawable.pictures_no);
		}
		return convertView;
	}

	private static class ViewHolder {
		ShowPhotoImageView mImageView;
		TextView mTextViewTitle;
		TextView mTextViewCounts;
	}
}
