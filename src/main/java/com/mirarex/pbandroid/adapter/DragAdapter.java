/*
 * Supplies the cells of a GridView that lists the chosen photos in order, with position 0 labelled
 * by the cover text and the rest numbered from 1. Thumbnails come from NativeImageLoader: a bitmap
 * it returns at once is shown directly, otherwise a placeholder appears and the callback later
 * finds the cell again by its tag in mGridView. One position can be hidden through setHideItem,
 * and notifyDataSetChangedForce empties the loader cache before redrawing.
 */
package com.mirarex.pbandroid.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirarex.pbandroid.R;
import com.mirarex.pbandroid.ShowImageActivity;
import com.mirarex.pbandroid.util.AndroidImageFile;
import com.mirarex.pbandroid.util.DensityUtil;
import com.mirarex.pbandroid.util.NativeImageLoader;

import java.util.List;

/**
 * 自定义拖拽GridView的适配器
 */
public class DragAdapter extends BaseAdapter {

	/** 被选中的照片 */
	private List<AndroidImageFile> selectList;
	/** Context */
	private Context context;
	/** 被隐藏的ITEM位置 */
	private int mHidePosition = -1;
	/** Context的LayoutInflater类 */
	private LayoutInflater mInflater;
	/** 被选中照片的宽度、高度 */
	private Point mPoint;
	/** 显示被选中照片的GridView */
	private GridView mGridView;
	/** 资源 */
	Resources resources;

	public DragAdapter (Context context, List<AndroidImageFile> list, GridView mGridView)
    {
    	// The list is held by reference, so changes the caller makes show up after the next notify
    	// call.
    	selectList = list;
    	this.mGridView = mGridView;
        this.context = context;

        resources = context.getResources();

        // Requested thumbnail size, from the selected_photo_width and selected_photo_height
        // integer resources passed through DensityUtil.dip2px.
        mPoint = new Point (DensityUtil.dip2px(context, resources.getInteger(R.integer.selected_photo_width)),
        		DensityUtil.dip2px(context, resources.getInteger(R.integer.selected_photo_height)));
        this.mInflater = LayoutInflater.from(context);
    }

	public int getCount ()
	{
		return selectList.size();
	}

	public Object getItem(int position)
	{
		return selectList.get(position);
	}

	public long getItemId(int position)
	{
		return position;
	}

	public View getView (final int position, View convertView, ViewGroup parent)
	{
		//获取位置position处的被选中的照片
		AndroidImageFile aif = selectList.get(position);

		//加载用于显示被选中照片的布局
		View view = mInflater.inflate(R.layout.drag_item, null);
		//用于显示图片
		ImageView mImageView = (ImageView) view.findViewById(R.id.item_image);
        //给TextView赋值
        TextView mTextView = (TextView) view.findViewById(R.id.selected_child_number);

        // The first cell shows the cover text; the others show their position padded with spaces,
        // e.g. " 1 ", " 2 ".
        if (position == 0)
        {
        	mTextView.setText(resources.getString(R.string.T_Cover_Page_Text));
        }
        else
        {
        	mTextView.setText(" " + position + " ");
        }

        view.setTag(mImageView);
		// Tagging the ImageView with its photo lets the loader callback locate the view that still
		// shows that photo.
		mImageView.setTag(aif);

		//给ImageView赋值：aif代表当前位置的照片
		Bitmap bitmap = NativeImageLoader.getInstance().loadNativeImage(aif, mPoint, this.context, new NativeImageLoader.NativeImageCallBack() {

		@Override
		public void onImageLoader(Bitmap bitmap, AndroidImageFile aif)
		{
			//通过tag查找仍显示该照片的ImageView，找不到时为空
			ImageView mImageView = (ImageView)mGridView.findViewWithTag(aif);
			// If the cell was scrolled away or rebound, no view carries the tag, so the late
			// bitmap is dropped.
			if(mImageView != null)
			{
				if(bitmap != null)
				{
					if(mImageView != null)
					{
						mImageView.setTag(aif);
						mImageView.setImageBitmap(bitmap);
					}
				}
				mImageView.setAdjustViewBounds(true);
			 }
			}
		 });

		 if(bitmap != null)
		 {
			 mImageView.setImageBitmap(bitmap);
		 }
		 else
		 {
			 mImageView.setImageResource(R.drawable.pictures_no);
		 }
		 mImageView.setAdjustViewBounds(true);

		// The cell size comes from static fields of ShowImageActivity, not from mPoint.
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(ShowImageActivity.selected_photo_width, ShowImageActivity.selected_photo_height);
		view.setLayoutParams(params);

		// Each call builds a fresh view, so only the hidden position is made invisible; the
		// default -1 matches no position.
		if (position == mHidePosition)
		{
			view.setVisibility(View.INVISIBLE);
		}

		return view;
	}

	//隐藏指定位置的ITEM
	public void setHideItem(int hidePosition) {
		// Passing -1 shows every item again, since no position equals -1.
		this.mHidePosition = hidePosition;
		notifyDataSetChanged();
	}

	public void notifyDataSetChangedForce ()
	{
		// Clears the cache of the loader returned by getInstance() before the plain base refresh.
		NativeImageLoader.getInstance().clearCache();

		super.notifyDataSetChanged();
	}
}
