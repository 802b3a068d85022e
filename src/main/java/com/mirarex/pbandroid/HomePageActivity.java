/*
 * The home screen shows a grid of book products loaded from an assets XML file, with a banner
 * pager above it that advances itself on a timer and a row of dots that tracks the current banner.
 * Tapping a product opens either the order query screen or the product guide, and both paths
 * finish this activity. When the screen is opened with the "Start" marker, it offers to restart
 * uploads whose details are saved in the "UploadTasksFile" preferences, starting the upload
 * service once per saved task. Pressing back asks before clearing the image cache and calling the
 * application's terminate hook. onDestroy stops the timer and recycles the banner bitmaps made in
 * initViews.
 */
package com.mirarex.pbandroid;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.mirarex.pbandroid.adapter.HomeViewPagerAdapter;
import com.mirarex.pbandroid.dao.BookProductDAO;
import com.mirarex.pbandroid.domain.BookProduct;
import com.mirarex.pbandroid.uploader.UploadTask;
import com.mirarex.pbandroid.util.NativeImageLoader;
import com.mirarex.pbandroid.util.PictureUtil;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class HomePageActivity extends BaseActivity{
	private GridView productGridView;
	/**
	 * Filled once in onCreate from BookProducts.xml. Grid positions index straight into it, so its
	 * order sets the order of the grid.
	 */
	private Vector<BookProduct> products = null;
	public BookProduct bookProduct;
	private Handler mHandler = new Handler();

	private ViewPager vp;
	private HomeViewPagerAdapter vpAdapter;
	private List<View> views;

	/**
	 * Number of banner pages and of dots. initDots and initViews both assume exactly this many, so
	 * the dots layout and the imageSource array must each have at least pageSize entries.
	 */
	private int pageSize = 4;
	private ImageView[] dots;
	
	/**
	 * Key 0 holds the banner drawable names, filled by the instance initializer below. initViews
	 * reads only this key and indexes entries 0 to pageSize-1.
	 */
	private HashMap<Integer, String[]> imageSource = new HashMap<Integer, String[]>();
	{
		imageSource.put(0,
				new String[] { "home_banner_1", "home_banner_2",
						"home_banner_3", "home_banner_4" });
	}

	/**
	 * 当前图片的索引号
	 */
	private int currentIndex;
	/**
	 * 页面切换时间
	 */
	protected long scrollInterval = 5000;

	/**
	 * Scrolls one page only. The timer keeps running because each scroll fires onPageScrolled,
	 * which posts this runnable again.
	 */
	private Runnable scrollRunnable = new Runnable() {

		@Override
		public void run() {
			scrollHomeViewPager();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_homepage);
		
		productGridView = (GridView)findViewById(R.id.productGridView);
		WindowManager manager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);  
		Display display = manager.getDefaultDisplay(); 
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) productGridView.getLayoutParams();
		// Sets the grid's height to the screen width, so on a 1080-pixel-wide screen the grid is
		// 1080 pixels tall.
		layoutParams.height = display.getWidth();
		productGridView.setLayoutParams(layoutParams);
		
		BookProductDAO dao = new BookProductDAO();
		try {			
			InputStream is = getApplicationContext().getResources().getAssets().open("BookProducts.xml");			
			products = dao.retrieveProducts(is);
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		ArrayList<HashMap<String, Object>> lstImageItem = new ArrayList<HashMap<String, Object>>();
		// Builds one SimpleAdapter row per product, so grid positions match indices in products.
		for(int i = 0; i<products.size(); i++)
		{
			HashMap<String, Object> map = new HashMap<String, Object>();
			ApplicationInfo appInfo = getApplicationInfo();
			// The drawable name is the thumbnail name cut at its first dot, so "cover.jpg" looks
			// up drawable "cover". getIdentifier returns 0 when no drawable of that name exists.
			map.put("ItemImage", this.getResources().getIdentifier(products.get(i).getThumbnail().split("\\.")[0], "drawable", appInfo.packageName));
			lstImageItem.add(map);
		}
		
		SimpleAdapter saImageItems = new SimpleAdapter(this,
										lstImageItem, // 数据来源
										R.layout.home_page_item,// 每一项的布局
										//动态数组与图片项对应的子项
										new String[] {"ItemImage"}, 
										new int[] {R.id.ItemImage});	
				
		productGridView.setAdapter(saImageItems);
		productGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			   if(products!=null)
			   {
				   // Clears the photo selection shared through ShowImageActivity so a new product
				   // starts with no photos picked.
				   if(ShowImageActivity.selectedPhotoList!=null)
				   {
					   ShowImageActivity.selectedPhotoList.clear();
				   }
				   
				   bookProduct = products.get(position);
				   Intent intent = new Intent();
				   // Category 3 opens the order query screen without passing the product. Every
				   // other category passes the chosen product to the guide as the "bookProduct"
				   // extra.
				   if(bookProduct.getCategory() == 3)
				   {	
					   intent.setClass(HomePageActivity.this, OrderQueryActivity.class);
					   startActivity(intent);
					   finish();				   
				   }
				   else
				   {
					   intent.setClass(HomePageActivity.this, ProductGuideActivity.class);
					   intent.putExtra("bookProduct", bookProduct);
					   startActivity(intent);
					   finish();
				   }
			   }
			}  
		});
		
        String dirPath = Environment.getExternalStorageDirectory() + "/mirarex/pbandroid/.thumbnails";        
        File dir = new File(dirPath);
    	// Makes the hidden thumbnails folder under external storage if it is missing. mkdirs also
    	// creates any missing parent folders.
    	if(!dir.exists() && !dir.isDirectory())
    	{
    		dir.mkdirs();
    	}
    	String FromActivity = getIntent().getStringExtra("ComeFrom");
    	// Pending uploads are offered only when the caller marked the launch with ComeFrom
    	// "Start", so returning here from other screens does not ask again.
    	if(FromActivity!=null && FromActivity.equals("Start"))
    	{
    		uploadFiles();
    	}
		//下面是关于viewpager操作
        initViews();
        initDots();
        // Starts the first banner advance. initViews must run before this because the runnable
        // uses vp.
        mHandler.postDelayed(scrollRunnable, scrollInterval);
	}


	/**
	 * 初始化滚动小点
	 */
	private void initDots() {
		LinearLayout dotsView = (LinearLayout) this
				.findViewById(R.id.dots);
		// Takes the first pageSize children of the dots layout, enables them all and then disables
		// the one for the current page. A disabled dot marks the current page.
		dots = new ImageView[pageSize];
		for (int i = 0; i < pageSize; i++) {
			dots[i] = (ImageView) dotsView.getChildAt(i);
			dots[i].setEnabled(true);
		}
		// Matches the starting item set in initViews. 400 % 4 = 0, so dot 0 is marked first.
		currentIndex = pageSize * 100;
		dots[currentIndex % pageSize].setEnabled(false);

	}

	protected void scrollHomeViewPager() {
		// Moves to the next item, for example from 400 to 401. The page change listener then calls
		// setCurrentDot, which updates currentIndex.
		vp.setCurrentItem(currentIndex + 1);
	}

	private void initViews() {
		LayoutInflater inflater = LayoutInflater.from(this);
		views = new ArrayList<View>();
		ApplicationInfo appInfo = getApplicationInfo();

		// Inflates one page per banner and sets its background from a bitmap read by PictureUtil.
		// onDestroy casts this background back to BitmapDrawable to recycle it.
		for (int i = 0; i < pageSize; i++) {
			View view = inflater.inflate(R.layout.home_view_pager,
					null);
			ImageView iv = (ImageView) view
					.findViewById(R.id.pager_in_home_view_page);
			int resID = this
					.getResources()
					.getIdentifier(
							imageSource.get(0)[i].split("\\.")[0],
							"drawable", appInfo.packageName);
			Bitmap bm = PictureUtil.readBitMap(this, resID);
			BitmapDrawable bd = new BitmapDrawable(getResources(), bm);
			iv.setBackgroundDrawable(bd);
			views.add(view);
		}
		vpAdapter = new HomeViewPagerAdapter(views);
		vp = (ViewPager) findViewById(R.id.home_viewpager);
		vp.setAdapter(vpAdapter);
		// Starts at item pageSize * 100 to match currentIndex in initDots. Dots are found by
		// position % pageSize, so dots follow the banners at any item number.
		vp.setCurrentItem(pageSize * 100);
		// 绑定回调
		vp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				setCurrentDot(position);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				// Moving the pager by hand or by the timer pushes the next automatic advance back
				// to a full scrollInterval after the last movement.
				mHandler.removeCallbacks(scrollRunnable);
				mHandler.postDelayed(scrollRunnable, scrollInterval);
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){		
		// Back shows the exit dialog. For every key this returns false without calling super.
		if(keyCode == KeyEvent.KEYCODE_BACK){				
			showDialog();
		}
		return false;		
	}

	private void setCurrentDot(int position) {
		// Ignores negative or unchanged positions. Otherwise it marks the new dot and unmarks the
		// old one, for example at 401 it disables dot 1 and enables dot 0.
		if (position < 0 || currentIndex == position) {
			return;
		}
		dots[position % pageSize].setEnabled(false);
		dots[currentIndex % pageSize].setEnabled(true);
		currentIndex = position;
	}
	
    private void showDialog(){
		final Dialog dialog = new Dialog(this, R.style.JHDialog);		
		dialog.setContentView(R.layout.dialog_general);
		Button buttonOK = (Button)dialog.findViewById(R.id.dialog_button_ok);
		Button buttonCancel = (Button)dialog.findViewById(R.id.dialog_button_cancel);
		TextView dialogTitle=(TextView)dialog.findViewById(R.id.dialog_title);
		TextView dialogMessage=(TextView)dialog.findViewById(R.id.dialog_message);
		buttonOK.setBackgroundResource(R.drawable.delete_style);
		buttonCancel.setBackgroundResource(R.drawable.grey_style);
		buttonOK.setText(R.string.T_Ok);
		buttonCancel.setText(R.string.T_Cancel);
		dialogTitle.setText(R.string.T_Config_back);
		dialogMessage.setText(R.string.T_Back_config);
		buttonOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				// Clears the shared image cache before dismissing and handing off to the
				// application's terminate hook.
				NativeImageLoader.getInstance().clearCache();
				dialog.dismiss();
				MyApplication.getInstance().onTerminate();
			}
		});
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				dialog.dismiss();
			}
		});
		dialog.show();			
    }
    
    private void uploadFiles()
    {
    	SharedPreferences sp = getSharedPreferences("UploadTasksFile", Context.MODE_PRIVATE);
    	// TasksCount is the number of saved tasks. Each task's fields are stored under keys with
    	// its index appended, such as "FilePath0".
    	int tasksCount=sp.getInt("TasksCount", 0);
    	if(tasksCount>0)
    	{
    	   	Log.d("HomePageActivity", "uploadFiles");
    		dialog(tasksCount);
    	}
    	return;
    }
    
    /**
     * Title reads the T_Have text, then the count, then the T_Not_Upload_success text. Both
     * buttons rebuild every saved task and hand each one to the upload service.
     */
    private void dialog(int tasksCount){
		final Dialog dialog = new Dialog(this, R.style.JHDialog);	
		dialog.setContentView(R.layout.dialog_general);
		Button buttonOK = (Button)dialog.findViewById(R.id.dialog_button_ok);
		Button buttonCancel = (Button)dialog.findViewById(R.id.dialog_button_cancel);
		TextView dialogTitle=(TextView)dialog.findViewById(R.id.dialog_title);
		TextView dialogMessage=(TextView)dialog.findViewById(R.id.dialog_message);
		buttonOK.setBackgroundResource(R.drawable.green_style);
		buttonCancel.setBackgroundResource(R.drawable.grey_style);
		buttonOK.setText(R.string.T_upload_now);
		buttonCancel.setText(R.string.T_Next_say);
		dialogTitle.setText(getResources().getString(R.string.T_Have) + String.valueOf(tasksCount) 
					+getResources().getString(R.string.T_Not_Upload_success));
		dialogMessage.setText(R.string.T_Upload_now_config);
		
		buttonOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				dialog.dismiss();	   
				SharedPreferences sp = getSharedPreferences("UploadTasksFile", Context.MODE_PRIVATE);
				// Reads the count again at click time instead of using the parameter, so it uses
				// whatever is saved when the user answers.
				int tasksCount=sp.getInt("TasksCount", 0);
				for(int i=0;i<tasksCount;i++)
				{						
						UploadTask task=new UploadTask();
						task.setFilePath(sp.getString("FilePath"+String.valueOf(i), ""));
						task.setOrderDeliveryCycle(sp.getInt("OrderDeliveryCycle"+String.valueOf(i), 10));
						task.setFileCrc(sp.getString("FileCrc"+String.valueOf(i), ""));
						task.setOrderId(sp.getString("OrderId"+String.valueOf(i), ""));
						task.setWorksn(sp.getString("Worksn"+String.valueOf(i), ""));
						task.setFileUrl(sp.getString("FileUrl"+String.valueOf(i), ""));
						task.setUploadSuccess(sp.getBoolean("IsUploadSuccess"+String.valueOf(i), false));
						task.setResume(sp.getBoolean("IsResume"+String.valueOf(i), false));
						task.setUploadedSize(sp.getLong("UploadedSize"+String.valueOf(i), 0));
						// false means upload now. The cancel branch builds the same task with true
						// instead.
						task.setUploadNextTime(false);
						Intent sIntent = new Intent();
						ComponentName cn = new ComponentName(HomePageActivity.this, "com.mirarex.pbandroid.uploader.UploadService");
						sIntent.setComponent(cn);
						Bundle bundle=new Bundle();
						bundle.putSerializable("UploadTask", task);
						// The service gets a dialog width of 80% of the screen width, for example
						// 864 pixels on a 1080-pixel screen.
						int dialogWidth=(int)(HomePageActivity.this.getWindowManager().getDefaultDisplay().getWidth()*0.8);
						bundle.putInt("DialogWidth", dialogWidth);
						sIntent.putExtras(bundle);
						HomePageActivity.this.startService(sIntent);
				}
			}
		});
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				dialog.dismiss();
				SharedPreferences sp = getSharedPreferences("UploadTasksFile", Context.MODE_PRIVATE);
				int tasksCount=sp.getInt("TasksCount", 0);
				for(int i=0;i<tasksCount;i++)
				{					
						UploadTask task=new UploadTask();
						task.setFilePath(sp.getString("FilePath"+String.valueOf(i), ""));
						task.setOrderDeliveryCycle(sp.getInt("OrderDeliveryCycle"+String.valueOf(i), 10));
						task.setOrderId(sp.getString("OrderId"+String.valueOf(i), ""));
						task.setWorksn(sp.getString("Worksn"+String.valueOf(i), ""));
						task.setFileCrc(sp.getString("FileCrc"+String.valueOf(i), ""));
						task.setFileUrl(sp.getString("FileUrl"+String.valueOf(i), ""));
						task.setFileCrc(sp.getString("FileCrc"+String.valueOf(i), ""));
						task.setUploadSuccess(sp.getBoolean("IsUploadSuccess"+String.valueOf(i), false));
						task.setUploadedSize(sp.getLong("UploadedSize"+String.valueOf(i), 0));
						task.setResume(sp.getBoolean("IsResume"+String.valueOf(i), false));
						// Marks the task to upload later. The service is still started for it, but
						// no DialogWidth extra is sent.
						task.setUploadNextTime(true);
						Intent sIntent = new Intent();
						ComponentName cn = new ComponentName(HomePageActivity.this, "com.mirarex.pbandroid.uploader.UploadService");
						sIntent.setComponent(cn);
						Bundle bundle=new Bundle();
						bundle.putSerializable("UploadTask", task);
						sIntent.putExtras(bundle);
						HomePageActivity.this.startService(sIntent);
				}
			}
		});
		dialog.show();
    }

	@Override
	protected void onDestroy() {
		// Removes any pending advance so the runnable does not touch the pager after the activity
		// is gone.
		mHandler.removeCallbacks(scrollRunnable);
        for (View view : views) {
            ImageView iv = (ImageView) view.findViewById(R.id.pager_in_home_view_page);
            if(iv!=null){
            	// 先解除背景与视图的关联，再回收位图
            	BitmapDrawable bd = (BitmapDrawable)iv.getBackground();
            	iv.setBackgroundResource(0);
            	bd.setCallback(null);
            	bd.getBitmap().recycle();
            }
        }
        System.gc();
		super.onDestroy();
	}
	
}
