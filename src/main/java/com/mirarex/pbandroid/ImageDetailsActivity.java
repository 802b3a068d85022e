/*
 * Shows the selected photos in a full-screen pager with zoom views, a page counter and delete and
 * keep buttons. The pager has one empty page at each end, so photo i of
 * ShowImageActivity.selectedPhotoList sits at page i+1. Any move onto an end page is sent back to
 * the nearest photo. Delete removes the photo from the shared list and rebuilds the pages. A media
 * store observer sends the user to the gallery picker when checkSelectedList reports false, and it
 * is unregistered in onDestroy.
 */
package com.mirarex.pbandroid;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.mirarex.pbandroid.util.AndroidImageFile;
import com.mirarex.pbandroid.util.NativeImageLoader;
import com.mirarex.pbandroid.view.ZoomImageView;

public class ImageDetailsActivity extends BaseActivity implements ViewPager.OnPageChangeListener {

	private TextView pageText;
	private ViewPager viewPager;
	private Button deleteButton;
	private Button cancelButton;
	
	private ViewPagerAdapter adapter;

	private String ZOOM_VIEW_SUFFIX = "zoomViewSuffix";
	
	/**
	 * Pager page number, which is one more than the list index. For example, with three photos the
	 * pages are 0 to 4 and the photos are at pages 1 to 3.
	 */
	private int currentIndex;
	/**
	 * Default placeholder size. onCreate replaces it with the real display size.
	 */
	private int screenWidth = 1000 ;
	private int screenHeight = 2000;
	
	private BaseActivity.ImagesObserver imagesObserver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WindowManager wm = this.getWindowManager();  
		screenWidth = wm.getDefaultDisplay().getWidth();  
		screenHeight = wm.getDefaultDisplay().getHeight();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.image_details);
		
		// Moves the list index from the caller up to a page number, skipping the empty first page.
		currentIndex = getIntent().getIntExtra("image_position", 0)+1;
		pageText = (TextView) findViewById(R.id.page_text);
		viewPager = (ViewPager) findViewById(R.id.view_pager);
		deleteButton = (Button)findViewById(R.id.button_delete);
		cancelButton = (Button)findViewById(R.id.button_keep);
		
		adapter = new ViewPagerAdapter();
		viewPager.setAdapter(adapter);
		viewPager.setCurrentItem(currentIndex);
		viewPager.setOnPageChangeListener(this);

		viewPager.setEnabled(true);
		
		deleteButton.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				// Removes the photo shown on the current page. Example: three photos, deleting
				// page 3 leaves two, and 3 > 2, so the pager steps back to page 2. Deleting page 1
				// leaves the next photo on page 1, so only the counter is updated.
				ShowImageActivity.selectedPhotoList.remove(currentIndex-1);
				
				if(ShowImageActivity.selectedPhotoList.size()<=0){//已无可显示的photo了
					ImageDetailsActivity.this.onBackPressed();
				}else{
					if(currentIndex>ShowImageActivity.selectedPhotoList.size()){//表示已经删到了最后一张，将显示前一张
						adapter.notifyDataSetChanged();
						viewPager.setCurrentItem(viewPager.getCurrentItem()-1, true);
					}else{
						adapter.notifyDataSetChanged();
						refershPageText();
					}
				}
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				ImageDetailsActivity.this.onBackPressed();
			}
		});
		
		pageText.setText(new StringBuilder().append(currentIndex).append("/").append(ShowImageActivity.selectedPhotoList.size()).toString());
		
		
		//注册一个image的相关事件监听器
		imagesObserver = new BaseActivity.ImagesObserver(new Handler()){
			@Override
			public void onChange(boolean selfChange){
				if(!checkSelectedList()){
					Intent intent = new Intent();
					intent.setClass(ImageDetailsActivity.this, GallerySelectActivity.class);
					ImageDetailsActivity.this.startActivity(intent);
					ImageDetailsActivity.this.finish();
				}
			}
		};	
		getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, imagesObserver);
	}
	
	@Override
	protected void onDestroy() {
		this.getContentResolver().unregisterContentObserver(imagesObserver);
		super.onDestroy();
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
		
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
		
	}

	@Override
	public void onPageSelected(int currentPage) {
		// End pages are redirected: page 0 goes to 1, and page size+1 goes to size. The counter
		// text is updated only for photo pages.
		currentIndex = currentPage;
		// Resets zoom on the page being shown, found by the tag set in instantiateItem.
		ZoomImageView zoomImageView = (ZoomImageView) viewPager.findViewWithTag(new StringBuilder().append(currentPage).append(ZOOM_VIEW_SUFFIX).toString());
		if(zoomImageView !=null) {
			zoomImageView.resetTotalRatio();
		}
		if(currentPage == 0 ){
			viewPager.setCurrentItem(1);
		}else if(currentPage == ShowImageActivity.selectedPhotoList.size()+1){
			viewPager.setCurrentItem(ShowImageActivity.selectedPhotoList.size());
		}else {
			refershPageText();
		}
	}
	
	private void refershPageText(){
		pageText.setText(new StringBuilder().append(currentIndex).append("/").append(ShowImageActivity.selectedPhotoList.size()).toString());
	}
	
	class ViewPagerAdapter extends PagerAdapter{
		
		@Override
		public synchronized Object instantiateItem(ViewGroup container,final int position) {
				
			View view = LayoutInflater.from(ImageDetailsActivity.this).inflate(R.layout.zoom_image_layout,null);
			// The two end pages get a blank view that is not added to the container.
			if(position == 0 || position == getCount()-1){
					return view;
			}else{
				ZoomImageView zoomImageView = ((ZoomImageView)view.findViewById(R.id.zoom_image_view));				
				// 用位置作标签，异步加载完成后据此找回对应的视图
				zoomImageView.setTag(new StringBuilder().append(position).append(ZOOM_VIEW_SUFFIX).toString());
				// The loader may return a bitmap at once. Otherwise it calls back later, and the
				// callback sets the image only if the view found by tag is still this same view,
				// so a page that was rebuilt meanwhile is not filled with another photo.
				Bitmap bitmap = NativeImageLoader.getInstance().loadNativeImageForDetail(ShowImageActivity.selectedPhotoList.get(position-1), null, new NativeImageLoader.NativeImageCallBack() {
					
					@Override
					public void onImageLoader(Bitmap bitmap, AndroidImageFile aif) {
						
						ZoomImageView mZoomImageView = (ZoomImageView) viewPager.findViewWithTag(new StringBuilder().append(position).append(ZOOM_VIEW_SUFFIX).toString());
						if(bitmap!=null &&  mZoomImageView !=null && mZoomImageView == zoomImageView){
							mZoomImageView.setImageBitmap(bitmap);
						}
					}
				});
				
				if(bitmap == null){
					// Shows a blank screen-sized RGB_565 bitmap until the photo arrives.
					bitmap =Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.RGB_565);
				}
				
				zoomImageView.setImageBitmap(bitmap);
				container.addView(view);
			}
			return view;
		}

		
		@Override
		public int getCount() {
			// Adds the two empty end pages to the photo count.
			return ShowImageActivity.selectedPhotoList.size()+2;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public int getItemPosition(Object object) {
			// Makes notifyDataSetChanged rebuild every page, so after a delete each page shows the
			// photo now at its index.
			return PagerAdapter.POSITION_NONE;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			View view = (View)object;
			container.removeView(view);	
		}
		
	}

}
