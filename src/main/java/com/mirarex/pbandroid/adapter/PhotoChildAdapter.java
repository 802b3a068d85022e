/*
 * Shows the photos of one album folder in a GridView with a checkbox per cell and marks those
 * already in the shared selection list. mSelectMap maps grid positions to checked state; it is
 * rebuilt from selectedList by userNotifyDataSetChanged or replaced through setmSelectMap. getView
 * dims checked thumbnails to alpha 100 of 255 and labels each with its place in the selection,
 * using the cover text for the first. Cell taps go to the ConvertViewOnClickListener, and
 * thumbnails load through NativeImageLoader, whose callback finds the cell again by tag.
 */
package com.mirarex.pbandroid.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirarex.pbandroid.R;
import com.mirarex.pbandroid.util.AndroidImageFile;
import com.mirarex.pbandroid.util.NativeImageLoader;
import com.mirarex.pbandroid.view.ShowPhotoImageView;
import com.mirarex.pbandroid.view.ViewHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PhotoChildAdapter extends BaseAdapter {

	/**
	 * Must be set before the first tap, because the click handler calls it without a null check.
	 */
	private ConvertViewOnClickListener convertViewOnClickListener;

	/** Image的宽和高 */
	private Point mPoint = new Point(0, 0);
	/** 选中的相片集合 */
	private HashMap<Integer, Boolean> mSelectMap = new HashMap<Integer, Boolean>();
	protected LayoutInflater mInflater;
	/** 某文件夹内的相片集合 */
	private List<AndroidImageFile> albumPhotoList = new ArrayList<AndroidImageFile>();
	/** 某文件夹路径 */
	private String folderPath = "";
	/** 被选中的相片集合 */
	private List<AndroidImageFile> selectedList;
	/** Context */
	private Context context;
	/** 显示相片的GridView */
	private GridView mGridView;
	
	public void setConvertViewOnClickListener(ConvertViewOnClickListener convertViewOnClickListener) {
		this.convertViewOnClickListener = convertViewOnClickListener;
	}

	public PhotoChildAdapter(Context context, List<AndroidImageFile> folderPhotoList, ArrayList<AndroidImageFile> selectedPhotoList, GridView mGridView) {
		if (folderPhotoList != null) {
			// A null folder list keeps the empty default list, so getCount returns 0.
			albumPhotoList = folderPhotoList;
		}

		this.mGridView = mGridView;
		this.context = context;
		// Held by reference, so selection changes made elsewhere are read on the next getView or
		// userNotifyDataSetChanged.
		selectedList = selectedPhotoList;
		mInflater = LayoutInflater.from(context);
	}

	public int getCount() {
		return albumPhotoList.size();
	}

	public Object getItem(int position) {
		return albumPhotoList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		final AndroidImageFile aif = albumPhotoList.get(position);
		final ViewHolder holder;
		if(convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.photo_child_item, null);
			holder.mImageView = (ShowPhotoImageView) convertView.findViewById(R.id.child_image);
			holder.mCheckBox = (CheckBox) convertView.findViewById(R.id.child_checkbox);
			holder.mTextView = (TextView) convertView.findViewById(R.id.child_number);
			holder.mHintTextView = (TextView) convertView.findViewById(R.id.child_number_hint);

			holder.mImageView.setOnMeasureListener(new ShowPhotoImageView.OnMeasureListener() {
				public void onMeasureSize(int width, int height) {
					// mPoint starts at 0,0 and then holds the size of whichever cell image was
					// measured last; loads requested before any measurement pass that zero size.
					mPoint.set(width, height);
				}
			});

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
			// A recycled cell gets the placeholder first, so the previous photo does not stay
			// visible while this one loads.
			holder.mImageView.setImageResource(R.drawable.pictures_no);
		}

		holder.mImageView.setTag(aif);
		// The checkbox tag is the photo's string form plus "CheckBox", distinct from the image
		// tag, so the callback can find both views of the same cell.
		holder.mCheckBox.setTag(aif + "CheckBox");
		
		convertView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	convertViewOnClickListener.onClick(holder, position, aif);
           }
       });

		// Positions absent from mSelectMap count as unchecked.
		holder.mCheckBox.setChecked((mSelectMap.containsKey(position) ? mSelectMap.get(position) : false));

		Bitmap bitmap = NativeImageLoader.getInstance().loadNativeImage(aif, mPoint, this.context, new NativeImageLoader.NativeImageCallBack() {

			public void onImageLoader(Bitmap bitmap, AndroidImageFile aif) {
				ImageView mImageView = (ImageView)mGridView.findViewWithTag(aif);
				CheckBox mCheckBox = (CheckBox)mGridView.findViewWithTag(aif + "CheckBox");

				// The bitmap is applied only while both views for that photo are still in the
				// grid; the dimming then follows the checkbox's current state.
				if((bitmap != null)
						&& (mImageView != null)
						&& (mCheckBox != null)) {
					mImageView.setImageBitmap(bitmap);
					Drawable d = mImageView.getDrawable();
					if (d != null)
					{
						d.setAlpha(mCheckBox.isChecked() ? 100 : 255);
					}
					mImageView.setImageDrawable(d);
				}
			}
		});

		if(bitmap != null) {
			holder.mImageView.setImageBitmap(bitmap);
		} else {
			holder.mImageView.setImageResource(R.drawable.pictures_no);
		}

		if (holder.mCheckBox.isChecked())
		{
			// Matched by path; e.g. the third selected photo gets 2, because index 0 is shown as
			// the cover.
			int num = getSequenceInSelectedList(albumPhotoList.get(position).getPath());
			if (num == 0)
			{
				holder.mTextView.setText(context.getResources().getString(R.string.T_Cover_Page_Text));
			}
			else
			{
				holder.mTextView.setText("" + num);
			}
			// mutate() keeps the alpha off the placeholder's shared state.
			Drawable d = holder.mImageView.getDrawable().mutate();
			d.setAlpha(100);
			holder.mImageView.setImageDrawable(d);
		}
		else
		{
			Drawable d = holder.mImageView.getDrawable().mutate();
			d.setAlpha(255);
			holder.mImageView.setImageDrawable(d);
			holder.mTextView.setText("");
		}

		return convertView;
	}



	/** 得到该照片是被选中照片集合中的第几个 */
	private int getSequenceInSelectedList(String path)
	{
		int num = 0;

		// Stops at the first path match; with no match the loop ends at selectedList.size(), and
		// that number becomes the label.
		for (num = 0; num < selectedList.size(); num++)
		{
			if (selectedList.get(num).getPath().equals(path))
			{
				break;
			}
		}

		return num;
	}

	public void userNotifyDataSetChanged()
	{
		//清零
		mSelectMap.clear();
		//在mSelectMap中标记已选择照片的位置
		//只比较与当前文件夹路径相同的已选择照片
		if (albumPhotoList != null && albumPhotoList.size() > 0) {
			// The folder is the first photo's path up to its last slash, e.g. "/a/b/c.jpg" gives
			// "/a/b", and it is taken as the folder for the whole list.
			folderPath = albumPhotoList.get(0).getPath().substring(0, albumPhotoList.get(0).getPath().lastIndexOf("/"));

			for (int i = 0; i < selectedList.size(); i++)
			{
				String specificFolder = selectedList.get(i).getPath().substring(0, selectedList.get(i).getPath().lastIndexOf("/"));

				if (specificFolder.equals(folderPath))
				{
					for (int j = 0; j < albumPhotoList.size(); j++)
					{
						// Matching uses AndroidImageFile.equals and stops at the first equal
						// position, so each selected photo marks at most one cell.
						if ((albumPhotoList.get(j)).equals(selectedList.get(i)))
						{
							mSelectMap.put(j, true);
							break;
						}
					}
				}
			}
		}
		// The base refresh makes the grid redraw using the rebuilt map.
		super.notifyDataSetChanged();
	}

	/**
	 * Returns the live map, so edits to it change what getView shows as checked.
	 */
	public HashMap<Integer, Boolean> getmSelectMap() {
		return mSelectMap;
	}

	public void setmSelectMap(HashMap<Integer, Boolean> mSelectMap) {
		this.mSelectMap = mSelectMap;
	}
	
	public List<AndroidImageFile> getAlbumPhotoList() {
		return albumPhotoList;
	}

	public interface ConvertViewOnClickListener {
		void onClick(ViewHolder holder, int position, AndroidImageFile aif);
	}
}
