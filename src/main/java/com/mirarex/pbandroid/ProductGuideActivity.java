/*
 * Shows a swipeable sequence of guide pictures for the product passed in the launching intent,
 * then forwards that product to GallerySelectActivity. Each guide page is inflated and given a
 * background loaded from the app's assets folder for the product's pid, or the pictures_no
 * drawable when the asset cannot be opened. One extra trailing page follows the guide pages.
 * Selecting that page or tapping the create button calls goToCreate, which starts
 * GallerySelectActivity and finishes. The dot row tracks the guide pages, and onDestroy detaches
 * their backgrounds and recycles every bitmap except the shared placeholder.
 */
package com.mirarex.pbandroid;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mirarex.pbandroid.adapter.ViewPagerAdapter;
import com.mirarex.pbandroid.domain.BookProduct;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ProductGuideActivity extends BaseActivity implements ViewPager.OnPageChangeListener {

    private ViewPager vp;
    private ViewPagerAdapter vpAdapter;
    /**
     * Holds pageSize guide pages followed by one trailing page, so its size is pageSize + 1 (5
     * with pageSize 4).
     */
    private List<View> views;

    /**
     * One dot per guide page; the dot for the current page is the one set disabled, and
     * currentIndex remembers which dot that is.
     */
    private ImageView[] dots;
    private int currentIndex;
    private final int pageSize = 4;

    private BookProduct bookProduct;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.product_guide);
        
        // Read from the "bookProduct" serializable extra and dereferenced below without a null
        // check, so the caller must always supply it.
        bookProduct = (BookProduct)this.getIntent().getSerializableExtra("bookProduct");
        
        Button btnReturn = (Button)findViewById(R.id.btnReturn);
        Button button_goToCreate = (Button)findViewById(R.id.button_goToCreate);
        btnReturn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(ProductGuideActivity.this, HomeActivity.class);
				startActivity(intent);
				ProductGuideActivity.this.finish();
			}
		});
        // Category 2 only changes the create button's label to the calendar wording; the click
        // behaviour is the same.
        if (bookProduct.getCategory() == 2){
        	button_goToCreate.setText(R.string.goToCreateCalendarButton);
        }
        button_goToCreate.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				goToCreate();
			}
		});
        // 初始化引导页视图列表
        initViews();
        // 初始化底部小点
        initDots();
    }
    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(this);

        views = new ArrayList<View>();
        // 初始化引导图片列表
        boolean fallbackFlag = false;
        getApplicationInfo();
        for (int i = 0; i < pageSize; i++) {
            View view = inflater.inflate(R.layout.what_new_one, null);
            ImageView iv = (ImageView) view.findViewById(R.id.image_in_guide_page);
            Drawable d = null;
            try {
                // The path is built from the pid and a 1-based page number, e.g. pid 7 and i = 0
                // give "product-pid-7/guides/1.png".
                InputStream is = getAssets()
                        .open("product-pid-" + bookProduct.getPid() + "/guides/" + (i + 1) + ".png");
                d = Drawable.createFromStream(is, null);
                is.close();
            } catch (IOException e) {
                // 引导图片不存在时使用默认图片
                if (fallbackFlag == false) {
                    d = getResources().getDrawable(R.drawable.pictures_no);
                }
            }
            // The same ImageView id is looked up again in onDestroy to release this background.
            iv.setBackgroundDrawable(d);
            views.add(view);
        }
        // The trailing page has no dot; onPageSelected treats reaching it as a request to create.
        views.add(inflater.inflate(R.layout.activity_galleryselect, null));

        // 初始化Adapter
        vpAdapter = new ViewPagerAdapter(views, this);

        vp = (ViewPager) findViewById(R.id.viewpager);
        vp.setAdapter(vpAdapter);
        // 绑定回调  
        vp.setOnPageChangeListener(this);
    }
    @Override
    protected void onDestroy() {
    	// 释放引导图片
        // The placeholder's bitmap is shared through the resource cache and stays.
        Bitmap placeholder = ((BitmapDrawable) getResources().getDrawable(R.drawable.pictures_no)).getBitmap();
        for(View view: views){
        	// Pages whose layout has no such view give null and are skipped.
        	ImageView iv = (ImageView) view.findViewById(R.id.image_in_guide_page);
        	if (iv != null){
        		BitmapDrawable bd = (BitmapDrawable)iv.getBackground();
        		// The background is cleared and its callback dropped before recycling, so the view
        		// can no longer draw a recycled bitmap.
        		iv.setBackgroundResource(0);
        		bd.setCallback(null);
        		if (bd.getBitmap() != placeholder)
        			bd.getBitmap().recycle();
        	}
        }

        System.gc();

    	super.onDestroy();
    }
    private void initDots() {
        LinearLayout ll = (LinearLayout) findViewById(R.id.dots);

        // Dots come from the first views.size() - 1 children of the dots layout, so that layout
        // needs at least that many children (4 here).
        dots = new ImageView[views.size() - 1];
        // 循环取得小点图片  
        for (int i = 0; i < views.size() - 1; i++) {
            dots[i] = (ImageView) ll.getChildAt(i);
            dots[i].setEnabled(true);
        }

        currentIndex = 0;
        dots[currentIndex].setEnabled(false);
    }
    /**
     * 设置当前的引导页 
     */
    private void setCurrentDot(int position) {
        // Ignores the trailing page (position 4 when pageSize is 4), out-of-range positions and
        // the already selected position, keeping dots indexes in range.
        if (position < 0 || position > views.size() - 2 || currentIndex == position) {
            return;
        }

        dots[position].setEnabled(false);
        dots[currentIndex].setEnabled(true);

        currentIndex = position;
    }
    // 当滑动状态改变时调用  
    @Override
    public void onPageScrollStateChanged(int arg0) {
    }
    // 当前页面被滑动时调用  
    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {

    }
    private void goToCreate() {
    	Intent intent = new Intent(this, GallerySelectActivity.class);
        // 通过序列化传递一个 bookproduct 实例
        intent.putExtra("bookProduct", bookProduct);
        
        startActivity(intent);
        ProductGuideActivity.this.finish();
    }
    // 当新的页面被选中时调用  
    @Override
    public void onPageSelected(int arg0) {
        // 设置底部小点选中状态  
        setCurrentDot(arg0);
        // Swiping onto the last page (index views.size() - 1) starts creation immediately.
        if (arg0 == views.size()-1){
        	goToCreate();
        }
    }
    
 // 退出界面
 	@Override
 	public boolean onKeyDown(int keyCode, KeyEvent event) {
 		// Back goes to HomeActivity and finishes this screen rather than returning to whatever
 		// started it.
 		if (keyCode == KeyEvent.KEYCODE_BACK) {
 			Intent intent = new Intent(); 
 			
 	        intent.setClass(this, HomeActivity.class);
 	        startActivity(intent);
 	        ProductGuideActivity.this.finish();
 		}
 		return false;
 	}

}
