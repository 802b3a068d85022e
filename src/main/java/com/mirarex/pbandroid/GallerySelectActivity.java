/*
 * Lets the user pick photos for a book product from the device's albums and then opens the book
 * preview. onCreate takes the product from the intent or the application, loads that product's XML
 * template from assets, and returns to HomeActivity if either one is missing. It then starts the
 * album scan, whose callback scanOKHandle fills the album grid. Tapping an album opens
 * ShowImageActivity for a result. The chosen photos live in the static
 * ShowImageActivity.selectedPhotoList, which both activities share; doResume rebuilds the bottom
 * drag strip from that list, and dragging reorders the list in place. Pressing next, or an OK
 * result, calls gotoCurlActivity, which builds a BookProject from the product, the template and
 * the chosen files and passes it to CurlActivity.
 */
package com.mirarex.pbandroid;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirarex.pbandroid.adapter.DragAdapter;
import com.mirarex.pbandroid.adapter.PhotoGroupAdapter;
import com.mirarex.pbandroid.dao.BookTemplateDAO;
import com.mirarex.pbandroid.domain.BookProduct;
import com.mirarex.pbandroid.domain.BookProject;
import com.mirarex.pbandroid.domain.BookTemplate;
import com.mirarex.pbandroid.helper.BookHelper;
import com.mirarex.pbandroid.util.AlbumBean;
import com.mirarex.pbandroid.util.AndroidImageFile;
import com.mirarex.pbandroid.util.DensityUtil;
import com.mirarex.pbandroid.util.NativeImageLoader;
import com.mirarex.pbandroid.view.DragGridView;
import com.mirarex.pbandroid.view.GalleryHorizontalView;
import com.mirarex.pbandroid.view.ShowPhotoImageView;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * 
 * Album picker with a toolbar of the selected photos at the bottom; the
 * selected photos can be dragged to change their order.
 * 
 */
public class GallerySelectActivity extends BaseActivity {
	private Button nextStep;
	private PhotoGroupAdapter photoGroupAdapter;
	private DragAdapter mDragAdapter;
	private DragGridView mDragGridView;
	private GridView mGroupGridView;
	private ImagesObserver imagesObserver;
	/**
	 * Album groups built by scanOKHandle; the index of an entry matches the album grid position
	 * read in the item click listener.
	 */
	private List<AlbumBean> imageBeanList = new ArrayList<AlbumBean>();
	TextView selectedPhotoListNum;
	private RelativeLayout relativeLayoutOfSelectedPhotoList;
	private GalleryHorizontalView galleryHorizontalView;
	/**
	 * Height of the selected-photo strip, used as raw pixels until doResume converts the dp
	 * resource value. updateSelectedPhotoList already runs from onCreate, before the first
	 * doResume, so it uses this starting value there.
	 */
	private int selected_photo_height = 180;
	private int selected_photo_width = 200;
	
	private BookProduct bookProduct;
	

	/**
	 * Caption strings passed in under "Captions"; gotoCurlActivity writes them onto the first page
	 * and forwards them to ShowImageActivity. They stay null when the intent has no extras.
	 */
	private String[] captions;
	public BookProject bookProject = null;
    private BookTemplate template = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_galleryselect);
		nextStep = (Button) findViewById(R.id.btnnext);
		
		// take the product from the intent, otherwise the one kept by the application
		if(getIntent().getSerializableExtra("bookProduct") != null ){
			bookProduct = (BookProduct) getIntent().getSerializableExtra("bookProduct");
			MyApplication.getInstance().setBookProduct(bookProduct);
		}else{
			bookProduct = MyApplication.getInstance().getBookProduct();
		}
		
		if(bookProduct == null){
			Intent intent = new Intent();
			intent.setClass(GallerySelectActivity.this, HomeActivity.class);
			startActivity(intent);
			finish();
			return;
		}
		
		// Read after the null-product exit, so a finished activity never reads captions.
		Bundle bundle = getIntent().getExtras();
		if(bundle != null){
			captions = bundle.getStringArray("Captions");
		}
		
		// -------------------Xml   Template
		BookTemplateDAO templateDao = new BookTemplateDAO();
        try {
            // The template file is named after the product id, so a product with id 12 reads
            // product-template/12.xml. Any exception leaves template null, and the check below
            // then leaves the activity.
            InputStream templateIs = getApplicationContext().getResources().getAssets().open("product-template/" + bookProduct.getPid() + ".xml");
            
            template = templateDao.retrieveBookTemplate(templateIs);
            templateIs.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
		if(template == null){
			startActivity(new Intent(GallerySelectActivity.this, HomeActivity.class));
			finish();
			return;
		}
		//--------------------------------------------------
		
		mGroupGridView = (GridView) findViewById(R.id.galleryselect_grid);
		// firstScanFlag comes from the base class; scanOKHandle clears it once the scan has filled
		// the grid.
		if (firstScanFlag) {
			getImages();
		}

		selectedPhotoListNum = (TextView) findViewById(R.id.selectedPhotoListTitle);
		relativeLayoutOfSelectedPhotoList = (RelativeLayout) findViewById(R.id.selectedPhotoList);
		galleryHorizontalView = (GalleryHorizontalView) findViewById(R.id.galleryHorizontalView);
		// Runs before doResume, so mDragAdapter is still null here and only the count label, the
		// grid margin and the next button change.
		updateSelectedPhotoList();

		mGroupGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The strip's scroll position is saved in ShowImageActivity's static field, so
				// doResume can scroll back to it when this screen returns.
				ShowImageActivity.currentScrollX = galleryHorizontalView
						.getScrollX();
				String childListName = imageBeanList.get(position)
						.getFolderPath();
				Intent mIntent = new Intent(GallerySelectActivity.this,
						ShowImageActivity.class);
				mIntent.putExtra("childListName", childListName);
				mIntent.putExtra("folderName", imageBeanList.get(position)
						.getFolderName());
				//向第三个页面传递算出来每个模板图片像素宽
				BookHelper bp = new BookHelper();
				
				
				// Tells ShowImageActivity the pixel width each template picture needs, computed
				// from the template pages and the product's picture dpi.
				mIntent.putExtra("pixelsOfPicture",
						bp.getPixelsOfPicture(template.getPages(), bookProduct.getDpiOfPicture()));
				Bundle bundle = new Bundle();
				bundle.putStringArray("Captions", captions);
				mIntent.putExtras(bundle);
				startActivityForResult(mIntent, 0);
			}

		});

		Button returnButton = (Button) findViewById(R.id.btnReturn);
		returnButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {

				Intent intent = new Intent();
				// if back to album mode then avoid reloading of images
				if (bookProduct.getCategory() == 2) {
					intent.putExtra("AblumHome", false);
				}
				intent.setClass(GallerySelectActivity.this, HomeActivity.class);
				startActivity(intent);

				// clearn cache of mem and disk
				NativeImageLoader.getInstance().clearCache();
				GallerySelectActivity.this.finish();
			}
		});

		nextStep.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				gotoCurlActivity();
			}
		});

		// Whenever external images change in the media store, this observer rescans the albums and
		// refreshes the selection UI; onDestroy unregisters it.
		imagesObserver = new ImagesObserver(new Handler()) {
			@Override
			public void onChange(boolean selfChange) {
				getImages();
				updateSelectedPhotoList();
			}
		};

		getContentResolver().registerContentObserver(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true,
				imagesObserver);

		TextView gallerySelectTitleTextView = (TextView) findViewById(R.id.gallery_select_title);
		gallerySelectTitleTextView.setText(getResources().getString(
				R.string.T_Select_text)
				+ bookProduct.getNumOfPictures()
				+ getResources().getString(R.string.T_Photo_text));

		// Sets the next button from the selection carried over in the static list.
		invalidateNextStep();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// bookProduct is restored from the application when it is null here, since
		// gotoCurlActivity reads it next.
		if(bookProduct == null)
			bookProduct = MyApplication.getInstance().getBookProduct();
		// handle the return value for RESULT_OK of ShowImageActivity
		if (RESULT_OK == resultCode) {
			gotoCurlActivity();
		} else {
			// For any result other than RESULT_OK, the strip is rebuilt, because ShowImageActivity
			// may have changed the shared selection.
			doResume();
		}
	}

	private void gotoCurlActivity() {

		// the next button is enabled only when the number of selected photos
		// matches the product
		if (ShowImageActivity.selectedPhotoList != null
				&& ShowImageActivity.selectedPhotoList.size() == bookProduct.getNumOfPictures()) {
			nextStep.setEnabled(true);
		} else {
			nextStep.setEnabled(false);
		}

		// generate the project for CurlActivity
		try {
			BookHelper bh = new BookHelper();
			Vector<File> images = new Vector<File>();

			// Files are added in list order, so the order the user dragged in the strip is the
			// order passed to generateProject.
			for (AndroidImageFile u : ShowImageActivity.selectedPhotoList) {
				images.add(new File(u.getPath()));
			}
			bookProject = bh.generateProject(bookProduct, template, images,
					getCacheDir().getPath());
			
			// put the captions on the first page
			if(captions != null && captions.length != 0){
				// Caption i goes to caption slot i of page 0. More captions than the page has
				// slots makes get(i) throw, and the catch below then stays on this screen.
				for(int i = 0; i < captions.length; i++){
					bookProject.getBook().getPages().get(0).getCaptions().get(i).setText(captions[i]);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			// When project generation fails, the method returns early and CurlActivity is not
			// started.
			return;
		}

		Intent intent = new Intent();
		intent.setClass(GallerySelectActivity.this, CurlActivity.class);
		Bundle mBundle = new Bundle();
		mBundle.putSerializable("BookProject", bookProject);

		intent.putExtras(mBundle);
		startActivity(intent);

		// Cached images are cleared except the chosen photos, which the next screen still needs.
		NativeImageLoader.getInstance().clearCacheButTheSelectedPhotoList(
				ShowImageActivity.selectedPhotoList);
		this.finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// onCreate returns before registering when it finishes for a missing product or template.
		if (imagesObserver == null) {
			super.onDestroy();
			return;
		}
		getContentResolver().unregisterContentObserver(imagesObserver);
		BitmapDrawable bd;
		// The placeholder's bitmap is shared through the resource cache and stays.
		Bitmap placeholder = ((BitmapDrawable) getResources().getDrawable(R.drawable.pictures_no)).getBitmap();
		// getChildAt only returns the children currently laid out, so positions past them give
		// null, and the null checks skip those.
		int count = mGroupGridView.getCount();
		RelativeLayout rl;
		ShowPhotoImageView mImageView;
		for (int i = 0; i < count; i++) {
			rl = (RelativeLayout) mGroupGridView.getChildAt(i);
			if (rl != null) {
				mImageView = (ShowPhotoImageView) rl
						.findViewById(R.id.group_image);
				if (mImageView != null) {
					bd = (BitmapDrawable) mImageView.getDrawable();
					// The drawable is detached from the view before its bitmap is recycled, so the
					// view never draws a recycled bitmap.
					mImageView.setImageResource(0);
					bd.setCallback(null);
					if (bd.getBitmap() != placeholder)
						bd.getBitmap().recycle();
				}
			}
		}

		// The drag strip's items are released the same way as the album grid's.
		count = mDragGridView.getCount();
		for (int i = 0; i < count; i++) {
			rl = (RelativeLayout) mDragGridView.getChildAt(i);
			if (rl != null) {
				ImageView mImageView2 = (ImageView) rl
						.findViewById(R.id.item_image);
				if (mImageView2 != null) {
					bd = (BitmapDrawable) mImageView2.getDrawable();
					mImageView2.setImageResource(0);
					bd.setCallback(null);
					if (bd.getBitmap() != placeholder)
						bd.getBitmap().recycle();
				}
			}
		}

		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key behaves like the return button: it goes to HomeActivity, clears the image
		// cache and finishes.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			Intent intent = new Intent();

			// if back to album mode then avoid reloading of images
			if (bookProduct.getCategory() == 2)
				intent.putExtra("AblumHome", false);

			intent.setClass(GallerySelectActivity.this, HomeActivity.class);
			startActivity(intent);

			// clearn cache of mem and disk
			NativeImageLoader.getInstance().clearCache();
			GallerySelectActivity.this.finish();
		}
		// false is returned for every key, including back.
		return false;
	}

	@Override
	protected void scanOKHandle() {
		// The list is assigned inside the constructor call, so the adapter and the click listener
		// index the same list.
		photoGroupAdapter = new PhotoGroupAdapter(getApplicationContext(),
				imageBeanList = subGroupOfImage(mGroupMap), mGroupGridView);
		mGroupGridView.setAdapter(photoGroupAdapter);
		firstScanFlag = false;
		updateSelectedPhotoList();
	}

	@Override
	protected void onResume() {
		doResume();
		super.onResume();
	}

	private void doResume() {
		Resources resources = getResources();
		// Both strip sizes are read from integer resources as dp and turned into pixels for this
		// screen's density.
		selected_photo_height = (resources
				.getInteger(R.integer.selected_photo_height));
		selected_photo_height = DensityUtil.dip2px(
				GallerySelectActivity.this, selected_photo_height);
		selected_photo_width = (resources
				.getInteger(R.integer.selected_photo_width));
		selected_photo_width = DensityUtil.dip2px(GallerySelectActivity.this,
				selected_photo_width);

		mDragGridView = (DragGridView) findViewById(R.id.dragGridView);
		// The strip is as wide as one column per chosen photo, with one column per photo, so it
		// forms a single row. For example, 5 photos at a 200 px column make it 1000 px wide, and
		// the horizontal view scrolls it.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				ShowImageActivity.selectedPhotoList.size()
				* selected_photo_width,
				selected_photo_height);

		mDragGridView.setLayoutParams(params);
		mDragGridView.setColumnWidth(selected_photo_width);
		mDragGridView.setHorizontalSpacing(0); // 水平间距
		mDragGridView.setGravity(Gravity.CENTER); // 位置居中
		mDragGridView.setStretchMode(GridView.NO_STRETCH);
		mDragGridView.setNumColumns(ShowImageActivity.selectedPhotoList.size());

		mDragAdapter = new DragAdapter(getApplicationContext(),
				ShowImageActivity.selectedPhotoList, mDragGridView);
		mDragGridView.setAdapter(mDragAdapter);

		// A dragged item moves from oldPosition to newPosition, and the items between them shift
		// over by one. For [A,B,C,D] moved from 0 to 2, the swaps give [B,A,C,D] and then
		// [B,C,A,D], and set(2, A) keeps A at index 2.
		mDragGridView
				.setOnReorderItemsListener(new DragGridView.OnReorderItemsListener() {
					@Override
					public void reorderItems(int oldPosition, int newPosition) {
						AndroidImageFile temp = ShowImageActivity.selectedPhotoList
								.get(oldPosition);
						if (oldPosition < newPosition) {
							for (int i = oldPosition; i < newPosition; i++) {
								Collections.swap(
										ShowImageActivity.selectedPhotoList, i,
										i + 1);
							}
						} else if (oldPosition > newPosition) {
							for (int i = oldPosition; i > newPosition; i--) {
								Collections.swap(
										ShowImageActivity.selectedPhotoList, i,
										i - 1);
							}
						}

						ShowImageActivity.selectedPhotoList.set(newPosition,
								temp);
						mDragAdapter.setHideItem(-1);
					}
				});

		// The scroll is posted with a 10 ms delay instead of being done at once, so it runs after
		// the strip gets its new width.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				galleryHorizontalView.scrollTo(
						ShowImageActivity.currentScrollX, 0);
			}
		}, 10);

		updateSelectedPhotoList();
	}

	private void invalidateNextStep() {
		// The static showNextButton flag controls whether the button is visible. It is only
		// enabled, and green, when the number of photos chosen equals the product's picture count.
		if (ShowImageActivity.showNextButton) {
			nextStep.setVisibility(View.VISIBLE);

			if (ShowImageActivity.selectedPhotoList != null
					&& ShowImageActivity.selectedPhotoList.size() == bookProduct
							.getNumOfPictures()) {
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

	public void updateSelectedPhotoList() {
		selectedPhotoListNum.setText(getResources().getString(
				R.string.T_Selected_text)
				+ ShowImageActivity.selectedPhotoList.size()
				+ getResources().getString(R.string.T_Page_text));

		android.widget.RelativeLayout.LayoutParams layoutParams = (android.widget.RelativeLayout.LayoutParams) mGroupGridView
				.getLayoutParams();

		// With no photos chosen, the album grid fills the screen and the strip is hidden.
		// Otherwise the grid's bottom margin is the strip height plus 30, so the grid ends above
		// the strip. setMargins replaces the bottomMargin set on the line before it.
		if (ShowImageActivity.selectedPhotoList.size() <= 0) {
			layoutParams.bottomMargin = 0;
			layoutParams.setMargins(0, 0, 0, 0);
			mGroupGridView.setLayoutParams(layoutParams);
			relativeLayoutOfSelectedPhotoList.setVisibility(View.INVISIBLE);
		} else {
			layoutParams.bottomMargin = selected_photo_height;
			layoutParams.setMargins(0, 0, 0, selected_photo_height + 30);
			mGroupGridView.setLayoutParams(layoutParams);
			relativeLayoutOfSelectedPhotoList.setVisibility(View.VISIBLE);
		}

		// resume the drag gridview and the selected photo list
		if (mDragAdapter != null) {
			mDragAdapter.notifyDataSetChanged();
		}
		invalidateNextStep();
	}

	private List<AlbumBean> subGroupOfImage(
			HashMap<String, List<AndroidImageFile>> mGruopMap) {
		List<AlbumBean> list = new ArrayList<AlbumBean>();
		// When the scan found no images, a toast is shown and an empty list is returned, leaving
		// the album grid empty.
		if (mGruopMap.size() == 0) {
			showToast(getResources().getString(R.string.T_NoPhotoInSD));
			return list;
		} else {
			Iterator<Map.Entry<String, List<AndroidImageFile>>> it = mGruopMap
					.entrySet().iterator();
			// Entries come in HashMap iteration order, so the albums have no fixed order.
			while (it.hasNext()) {
				Map.Entry<String, List<AndroidImageFile>> entry = it.next();
				AlbumBean mImageBean = new AlbumBean();
				String key = entry.getKey();
				List<AndroidImageFile> value = entry.getValue();
				// The album name is the text after the last slash of the folder path, so
				// "/sdcard/DCIM/Camera" gives "Camera". A path with no slash is used whole.
				String folderName = key.substring(key.lastIndexOf("/") + 1);
				mImageBean.setFolderPath(key);
				mImageBean.setFolderName(folderName);
				mImageBean.setImageCounts(value.size());
				// the first image of the group is the cover
				mImageBean.setTopImageAIF(value.get(0));
				list.add(mImageBean);
			}
			return list;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
}
