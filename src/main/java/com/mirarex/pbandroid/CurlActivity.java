/*
 * Previews a book project as a page-curl album: onCreate reads the BookProject and start index
 * from the intent, picks a layout by product category and gives a PageProvider to the CurlView.
 * The provider draws each book page into a bitmap, saves it as a JPEG on external storage, caches
 * it in NativeImageLoader under the path plus "-original" and prefetches neighbours on a thread
 * pool. SizeChangedObserver sets the view margins and the ratios that drawing scales by; while
 * those are 0, pictures and captions shrink to nothing. Buttons return to gallery selection,
 * render the cover off-thread for sharing, or fetch a price whose reply a main-thread Handler
 * turns into the order screen.
 */
package com.mirarex.pbandroid;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.mirarex.pbandroid.curl.CurlPage;
import com.mirarex.pbandroid.curl.CurlRenderer;
import com.mirarex.pbandroid.curl.CurlView;
import com.mirarex.pbandroid.domain.BookProject;
import com.mirarex.pbandroid.domain.Caption;
import com.mirarex.pbandroid.domain.Page;
import com.mirarex.pbandroid.domain.PagePicture;
import com.mirarex.pbandroid.helper.UserHelper;
import com.mirarex.pbandroid.util.ConfigProperties;
import com.mirarex.pbandroid.util.DensityUtil;
import com.mirarex.pbandroid.util.DynamicBlockingQueue;
import com.mirarex.pbandroid.util.NativeImageLoader;
import com.mirarex.pbandroid.util.PictureUtil;
import com.mirarex.pbandroid.view.JHProgressDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The page index reaches mCurlView.setCurrentIndex by three routes: the "CurrentIndex" intent
 * extra, the Integer retained across a configuration change, and the caption editor's result
 * bundle.
 */
public class CurlActivity extends BaseActivity {
    /**
     * Both timeouts are in milliseconds, so the price request waits at most 10 seconds to connect
     * and 10 seconds between reads.
     */
    private final static int REQUEST_TIMEOUT = 10000;
    private final static int SO_TIMEOUT = 10000;
    /**
     * Every rendering path reads this project. onActivityResult replaces it with the copy edited
     * by the caption screen and then builds a new PageProvider, so pages render from the new copy.
     */
    public BookProject bookProject;

    /**
     * Screen pixels per unit of product size, written only by SizeChangedObserver. loadBitmap
     * multiplies them by 0.9 to match its 90% page bitmap; the inner ratio serves page types 0 and
     * Page.REGULAR, the cover ratio serves every other type.
     */
    public float innerPageScreenAndRealRatio = 0;
    public float coverPageScreenAndRealRatio = 0;

    private CurlView mCurlView;
    private PageProvider mPageProvider;
    private int currentIndex = 0;

    /**
     * Margins are fractions of the CurlView's size. The left/right value of -1 is below zero, so
     * the sizing loop in SizeChangedObserver runs at least once.
     */
    private float curlViewMarginTop = 0.24f;
    private float curlViewMarginBottom = 0.11f;
    private float curlViewMarginLeftOrRight = -1f;

    /**
     * Set by the intent extra FromChangeCaption == 10 or by a caption-editor result. The first
     * loadBitmapWithCache call then re-renders only the requested page instead of emptying the
     * folder and rebuilding it.
     */
    private boolean fromChangeCaptionFlag = false;

    private Button editCaptionButton;
    private Button editSubCaptionButton;
    // change caption operation
    private final int editCaptionTextCode = 1000;

    private BaseActivity.ImagesObserver imagesObserver;

    private RelativeLayout rlCurl = null;

    /**
     * Cleared after the first missing-storage toast, so the warning appears at most once per
     * activity instance.
     */
    private boolean isFirstSDRemind = true;

    /**
     * Written on the share worker thread before it sends its message, and read by getCoverHandler
     * when that message is handled.
     */
    private String coverImagePath = null;
    /**
     * One guard per product category, so the margin and ratio calculation runs only on the first
     * size change for that category.
     */
    private boolean changedSizeForPhotoBook = false;
    private boolean changedSizeForCalendar = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing "CurrentIndex" extra gives 0 from Bundle.getInt, so the preview opens at the
        // first leaf.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.getInt("FromChangeCaption") == 10) {
                fromChangeCaptionFlag = true;
            }

            bookProject = (BookProject) bundle.getSerializable("BookProject");
            currentIndex = bundle.getInt("CurrentIndex");
        }


        // Category 2 uses the calendar layout and sets no orientation here. Every other category
        // uses the album layout and is forced to landscape.
        if (bookProject != null && bookProject.getBook().getProduct().getCategory() == 2) {
            setContentView(R.layout.activity_curl_calendar);

        } else {
            setContentView(R.layout.activity_curl);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        rlCurl = (RelativeLayout) findViewById(R.id.rlCurl);

        // Loads the background from the product's asset folder; with pid 7 the path is
        // product-pid-7/album_bg.png. onDestroy casts rlCurl's background back to BitmapDrawable
        // and recycles its bitmap, so the background must stay a BitmapDrawable.
        Bitmap bm = PictureUtil.getBitmapFromAssetsFile(getApplicationContext(), "product-pid-" + bookProject.getBook().getProduct().getPid() + "/album_bg.png");
        BitmapDrawable bd = new BitmapDrawable(getResources(), bm);
        rlCurl.setBackgroundDrawable(bd);

        mCurlView = (CurlView) findViewById(R.id.curl);

        if (bookProject != null && bookProject.getBook().getProduct().getCategory() == 2) {
            mCurlView.setProductCategory(2);
        } else {
            mCurlView.setProductCategory(1);
        }
        // The provider is kept in mPageProvider so that onDestroy and onActivityResult can shut
        // down its thread pool.
        mCurlView.setPageProvider(mPageProvider = new PageProvider(this));

        Button returnButton = (Button) findViewById(R.id.btnReturn);
        returnButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent();
                intent.setClass(CurlActivity.this, GallerySelectActivity.class);
                Bundle mBundle = new Bundle();
                // Sends the cover page's caption texts, in caption order, as the "Captions" array.
                // The extra is left out when page 0 has no captions.
                if (bookProject.getBook().getPages().get(0).getCaptions() != null && bookProject.getBook().getPages().get(0).getCaptions().size() > 0) {
                    String[] captions = new String[bookProject.getBook().getPages().get(0).getCaptions().size()];
                    for (int i = 0; i < bookProject.getBook().getPages().get(0).getCaptions().size(); i++) {
                        captions[i] = bookProject.getBook().getPages().get(0).getCaptions().get(i).getText();
                    }
                    mBundle.putStringArray("Captions", captions);
                }
                intent.putExtras(mBundle);

                // 返回时释放所有的bitmap 和画布
                recycleBitmaps();

                NativeImageLoader.getInstance().clearCache();
                CurlActivity.this.finish();
                startActivity(intent);

            }
        });

        Button nextStep = (Button) findViewById(R.id.btnnext);
        nextStep.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // handler.handleMessage dismisses pd. The runnable sends a message from its
                // finally block, so the dialog is dismissed whether the request succeeds or fails.
                pd = JHProgressDialog.show(CurlActivity.this, null, getResources().getString(R.string.T_Loading_short));
                new Thread(getPriceRunnable).start();
            }

        });

        Button shareButton = (Button) findViewById(R.id.btnShare);
        shareButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                getCoverDialog = JHProgressDialog.show(CurlActivity.this, null, getResources().getString(R.string.T_Loading_short));
                // Rendering the 800x800 cover and writing the PNG happen off the UI thread.
                // getCoverHandler was created on the thread that built the activity, so its
                // dismiss and startActivity run back on that thread.
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        Bitmap coverBitmap = getCover(CurlActivity.this, bookProject, false);
                        coverImagePath = saveCoverBitmap(coverBitmap, 80);
                        getCoverHandler.sendEmptyMessage(0);
                    }

                }).start();
            }
        });

        // After a configuration change, the index returned by onRetainNonConfigurationInstance
        // overrides the one from the intent.
        if (getLastNonConfigurationInstance() != null) {
            currentIndex = (Integer) getLastNonConfigurationInstance();
        }
        mCurlView.setCurrentIndex(currentIndex);

        loadImageProgressBar();
        mCurlView.setSizeChangedObserver(new SizeChangedObserver());

        // Edit Caption
        if (bookProject.getBook().getProduct().getCategory() == 1) {
            editCaptionButton = (Button) findViewById(R.id.edit_caption_button);
            editSubCaptionButton = (Button) findViewById(R.id.edit_caption_button_sub);
            editCaptionButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    goToChangeCaption(0);
                }
            });
            editSubCaptionButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    goToChangeCaption(1);
                }
            });
            if (currentIndex == 0) {
                editCaptionButton.setClickable(true);
                editSubCaptionButton.setClickable(true);
            } else if (currentIndex != 0) {
                editCaptionButton.setClickable(false);
                editSubCaptionButton.setClickable(false);
            }
        }
        if (bookProject.getBook().getProduct().getCategory() == 1) {
            // CurlView reports its index through this callback. Enabling the buttons only at 0
            // keeps them in step with the leaf being shown.
            mCurlView.setEditCaptionTextViewClickable(new CurlView.EditCaptionTextViewClickable() {
                @Override
                public void updateClickable(int mCurrentIndex) {

                    if (mCurrentIndex == 0) {
                        editCaptionButton.setClickable(true);
                        editSubCaptionButton.setClickable(true);
                    } else if (mCurrentIndex != 0) {
                        editCaptionButton.setClickable(false);
                        editSubCaptionButton.setClickable(false);
                    }
                }
            });
        }

        // 监听相册
        imagesObserver = new BaseActivity.ImagesObserver(new Handler()) {
            public void onChange(boolean selfChange) {
                if (!checkSelectedList()) {
                    onKeyDown(KeyEvent.KEYCODE_BACK, null);
                }
            }
        };

        this.getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, imagesObserver);
    }

    /**
     * Renders the cover page into an 800x800 bitmap.
     */
    public static Bitmap getCover(Context context, BookProject bookProject, boolean isTransparent) {
        // The output is always 800x800. imageRatio maps page units to pixels: with a page width of
        // 400 it is 2, so a holder at x 50 with width 100 becomes the pixel span 100 to 300. Both
        // axes use this width-based ratio.
        int width = 800;
        int height = 800;
        Page page = bookProject.getBook().getPages().get(0);
        float imageRatio = width / page.getWidth();

        Bitmap backgroundBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // With isTransparent true the bitmap stays transparent and no background asset is drawn;
        // otherwise it is filled white first.
        if (!isTransparent) {
            backgroundBitmap.eraseColor(Color.WHITE);
        }
        Canvas c = new Canvas(backgroundBitmap);

        if (page.getBackground() != null && !page.getBackground().equals("") && isTransparent == false) {
            InputStream ims;
            try {
                ims = context.getAssets().open("product-pid-" + bookProject.getBook().getProduct().getPid() + "/" + page.getBackground().trim());
                Drawable d;
                try {
                    d = Drawable.createFromStream(ims, null);
                } catch (java.lang.OutOfMemoryError e) {
                    System.gc();
                    System.runFinalization();
                    d = Drawable.createFromStream(ims, null);
                }
                ims.close();

                Rect r = new Rect(0, 0, width, height);
                Paint p = new Paint();
                // The filled rectangle sits under the background drawable and shows through
                // wherever the drawable is transparent.
                p.setColor(0xffc0c0c0);
                p.setAntiAlias(true);
                c.drawRect(r, p);
                d.setBounds(r);
                d.draw(c);
            } catch (IOException e) {
            }
        }

        if (page.getPictures() != null && page.getPictures().size() > 0) {

            for (PagePicture pagePicture : page.getPictures()) {
                if (pagePicture.getImage() != null && pagePicture.getImage().getPath() != null && !pagePicture.getImage().getPath().equals("")) {
                    String path = pagePicture.getImage().getPath();
                    Drawable d = null;

                    Point mPoint = new Point(width, height);

                    // Photos come through the loader with an 800x800 bound. When the loader
                    // returns null, the path is tried as a product asset instead, and if that also
                    // fails the pictures_no placeholder is drawn in the holder.
                    Bitmap photo = NativeImageLoader.getInstance().loadCoverImageForShare(path.trim(), mPoint, false);
                    int i = 0;
                    if (photo == null) {
                        try {
                            InputStream ims = context.getAssets().open("product-pid-" + bookProject.getBook().getProduct().getPid() + "/" + path.trim());
                            d = Drawable.createFromStream(ims, null);
                        } catch (IOException e) {
                            if (i == 0) {
                                d = context.getResources().getDrawable(R.drawable.pictures_no);
                            }

                        }
                    } else {
                        d = new BitmapDrawable(photo);
                    }
                    float pointX = pagePicture.getHolder().getX() * imageRatio;
                    float pointY = pagePicture.getHolder().getY() * imageRatio;
                    float pointX1 = pointX + pagePicture.getHolder().getWidth() * imageRatio;
                    float pointY1 = pointY + pagePicture.getHolder().getHeight() * imageRatio;
                    Rect r = new Rect(Math.round(pointX), Math.round(pointY), Math.round(pointX1), Math.round(pointY1));
                    Paint p = new Paint();
                    p.setAlpha(0);

                    p.setAntiAlias(true);
                    c.drawRect(r, p);
                    d.setBounds(r);
                    d.draw(c);
                }
            }
        }

        if (page.getCaptions() != null && page.getCaptions().size() > 0) {
            for (Caption caption : page.getCaptions()) {

                float pointX = caption.getX() * imageRatio;
                float pointY = caption.getY() * imageRatio;
                float pointX1 = pointX + caption.getWidth() * imageRatio;
                float pointY1 = pointY + caption.getHeight() * imageRatio;
                Rect targetRect = new Rect(Math.round(pointX), Math.round(pointY), Math.round(pointX1), Math.round(pointY1));

                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setAntiAlias(true);
                paint.setStrokeWidth(3);
                // Text size is the font size times the ratio divided by 2.85. For example, size 40
                // at ratio 2 gives 80 / 2.85, about 28.1 px.
                paint.setTextSize((float) (caption.getFont().getSize() * imageRatio / 2.85));
                Typeface typeface = null;

                if (caption.getFont().getName().startsWith("fonts/")) {

                    try {
                        typeface = Typeface.createFromAsset(context.getAssets(), caption.getFont().getName());
                    } catch (Exception e) {
                        typeface = Typeface.create(caption.getFont().getName(), caption.getFont().getStyle());
                    }


                } else {
                    typeface = Typeface.create(caption.getFont().getName(), caption.getFont().getStyle());
                }

                paint.setTypeface(typeface);
                Paint.FontMetricsInt fontMetrics = paint.getFontMetricsInt();
                // Centers the glyph box vertically in the rectangle; fontMetrics.top is negative.
                // With rect top 100, bottom 200, top metric -30 and bottom metric 8: (100 - 8 -
                // 30) / 2 = 31, so the baseline is 100 + 31 + 30 = 161 and the text spans 131 to
                // 169, centered on 150.
                int baseline = targetRect.top + (targetRect.bottom - targetRect.top - fontMetrics.bottom + fontMetrics.top) / 2 - fontMetrics.top;

                String text = caption.getText();
                // Real text is shortened to the rectangle's width and drawn in the caption's RGB
                // color. Empty or null text falls back to the placeholder in light gray, and a
                // null placeholder becomes an empty string, so nothing is drawn.
                if (text != null && !text.isEmpty()) {
                    text = getDrawTextString(text, paint, pointX1 - pointX);
                    paint.setColor(Color.rgb(caption.getColor().getRed(), caption.getColor().getGreen(), caption.getColor().getBlue()));
                } else {
                    text = caption.getPlaceHolder();
                    if (text == null) {
                        text = "";
                    } else if (!text.isEmpty()) {
                        paint.setColor(Color.LTGRAY);
                    }
                }

                // docAlign 2 anchors the text at the right edge, 0 at the left edge, and any other
                // value centers it.
                if (caption.getDocAlign() == 2) {
                    // right align
                    paint.setTextAlign(Paint.Align.RIGHT);
                    c.drawText(text, targetRect.right, baseline, paint);
                } else if (caption.getDocAlign() == 0) {
                    // left align
                    paint.setTextAlign(Paint.Align.LEFT);
                    c.drawText(text, targetRect.left, baseline, paint);
                } else {
                    // center align
                    paint.setTextAlign(Paint.Align.CENTER);
                    c.drawText(text, targetRect.centerX(), baseline, paint);
                }

            }
        }

        return backgroundBitmap;
    }

    // 封面进入编辑caption页面
    private void goToChangeCaption(int captionNum) {
        // Sends the whole project, the view's current index, page 0, and the caption number: 0
        // from edit_caption_button, 1 from edit_caption_button_sub. The edited result arrives in
        // onActivityResult under editCaptionTextCode.
        Intent intent = new Intent();
        intent.setClass(this, ChangeCaptionActivity.class);
        Bundle mBundle = new Bundle();
        mBundle.putSerializable("BookProject", bookProject);
        mBundle.putInt("CurrentIndex", mCurlView.getCurrentIndex());
        mBundle.putInt("PageNum", 0);
        mBundle.putInt("CaptionNum", captionNum);
        intent.putExtras(mBundle);
        startActivityForResult(intent, editCaptionTextCode);
    }

    /**
     * Writes a PNG to cover.png in the cache folder, replacing any earlier file; the share and
     * order flows both use this one file. PNG is lossless, so Bitmap.compress ignores the quality
     * argument. After a successful write the bitmap is recycled, so callers must not draw it
     * again. When an exception is caught, the path is still returned.
     */
    private String saveCoverBitmap(Bitmap coverBitmap, int compressQuatity) {
        File f = new File(getCacheDir(), "cover.png");
        if (f.exists()) {
            f.delete();
        }
        FileOutputStream out;
        try {
            out = new FileOutputStream(f);
            coverBitmap.compress(Bitmap.CompressFormat.PNG, compressQuatity, out);
            out.flush();
            out.close();
            coverBitmap.recycle();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return f.toString();
    }

    private JHProgressDialog getCoverDialog;
    private JHProgressDialog pd;

    /**
     * Opens the share screen once the cover image has been saved.
     */
    Handler getCoverHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            getCoverDialog.dismiss();
            Intent intent = new Intent();
            intent.setClass(CurlActivity.this, ShareActivity.class);
            Bundle mBundle = new Bundle();
            mBundle.putString("coverBitmap", coverImagePath);
            mBundle.putSerializable("BookProject", bookProject);
            mBundle.putInt("CurrentIndex", mCurlView.getCurrentIndex());
            intent.putExtras(mBundle);
            startActivity(intent);
        }
    };

    Runnable getPriceRunnable = new Runnable() {

        @Override
        public void run() {
            // Create a new HttpClient with connection and socket timeouts
            BasicHttpParams httpParameters = new BasicHttpParams();
            // Set the timeout in milliseconds until a connection is established.
            int timeoutConnection = REQUEST_TIMEOUT;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            // Set the default socket timeout (SO_TIMEOUT)
            // in milliseconds which is the timeout for waiting for data.
            int timeoutSocket = SO_TIMEOUT;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

            HttpClient httpclient = new DefaultHttpClient(httpParameters);
            // The configured URL template has "{}" replaced by the product pid; for example, a
            // template a{}b with pid 12 becomes a12b. The user name and password are sent as
            // request headers.
            HttpGet httpGet = new HttpGet(ConfigProperties.getProductPriceUrl().replace("{}", bookProject.getBook().getProduct().getPid()));

            UserHelper helper = new UserHelper();
            httpGet.setHeader("username", helper.getUserName());
            httpGet.setHeader("password", helper.getPassword());

            Message msg = new Message();
            Bundle data = new Bundle();

            // Every caught exception stores the same no-price text under "Error". A body, when
            // present, is stored under "value"; with no entity, neither key is set.
            try {
                // Execute HTTP request
                HttpResponse response = httpclient.execute(httpGet);

                HttpEntity resEntity = response.getEntity();
                if (resEntity != null) {
                    // EntityUtils decodes the body as UTF-8 when the response names no charset of
                    // its own.
                    String res = EntityUtils.toString(resEntity, Charset.forName("UTF-8").toString());
                    data.putString("value", res);
                    resEntity.consumeContent();
                }

            } catch (UnsupportedEncodingException e) {
                data.putString("Error", getResources().getString(R.string.T_NoNet_NoPrice));
                e.printStackTrace();
            } catch (ClientProtocolException e) {
                data.putString("Error", getResources().getString(R.string.T_NoNet_NoPrice));
                e.printStackTrace();
            } catch (IOException e) {
                data.putString("Error", getResources().getString(R.string.T_NoNet_NoPrice));
                e.printStackTrace();
            } catch (ParseException e) {
                data.putString("Error", getResources().getString(R.string.T_NoNet_NoPrice));
                e.printStackTrace();
            } catch (Exception e) {
                data.putString("Error", getResources().getString(R.string.T_NoNet_NoPrice));
                e.printStackTrace();
            } finally {

                // The finally block sends the message on both the success and the failure path,
                // and only after that shuts down the client's connections.
                msg.setData(data);
                handler.sendMessage(msg);
                httpclient.getConnectionManager().shutdown();
            }

        }
    };

    /**
     * Runs on the main thread. Any "Error" text is shown as a toast. Otherwise the reply is parsed
     * as JSON; a true "success" leads to the order screen with the float "price", and a false one
     * shows the no-price toast.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            pd.dismiss();
            Bundle data = msg.getData();

            String error = data.getString("Error");
            if (error != null && !error.isEmpty()) {
                showToast(error);
            } else {
                String val = data.getString("value");
                //进行解析
                try {
                    JSONObject result = new JSONObject(val);
                    boolean isSuccess = result.getBoolean("success");
                    if (isSuccess) {
                        float price = (float) result.getDouble("price");

                        Intent intent = new Intent();
                        intent.setClass(CurlActivity.this, OrderActivity.class);
                        Bundle mBundle = new Bundle();
                        mBundle.putSerializable("BookProject", bookProject);
                        mBundle.putFloat("Price", price);

                        // 这儿要拿第一张相册的图片
                        Bitmap coverBitmap = NativeImageLoader.getInstance().loadNativeImageSyncAndOriginal(getImagePath(0), false);
                        // The quality of 10 is again ignored for PNG. The loaded bitmap is
                        // recycled by saveCoverBitmap after it is written.
                        String coverImagePath = saveCoverBitmap(coverBitmap, 10);

                        mBundle.putString("coverBitmap", coverImagePath);

                        intent.putExtras(mBundle);
                        startActivity(intent);

                        // The order screen has already been started, so the textures and the
                        // loader cache are released before this activity finishes.
                        recycleBitmaps();
                        NativeImageLoader.getInstance().clearCache();

                        CurlActivity.this.finish();

                    } else {
                        showToast(getResources().getString(R.string.T_NoNet_NoPrice));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    showToast(getResources().getString(R.string.T_NoNet_NoPrice));
                } catch (Exception e) {
                    showToast(e.getMessage());
                }
            }

        }
    };

    /**
     * Bitmap provider.
     */
    private class PageProvider implements CurlView.PageProvider {

        /**
         * The pool keeps 2 threads and can grow to 3. A thread above the core count exits after 2
         * ms idle. Prefetch tasks wait in bqueue, which is built with the value 30.
         */
        DynamicBlockingQueue<Runnable> bqueue = new DynamicBlockingQueue<Runnable>(30);
        private ThreadPoolExecutor mImageThreadPool = new ThreadPoolExecutor(2, 3, 2, TimeUnit.MILLISECONDS, bqueue);

        private Context context;
        /**
         * Stays true until the first loadBitmapWithCache call has done its one-time setup.
         */
        private boolean firstFlag = true;

        public PageProvider(Context context) {
            super();
            this.context = context;
        }

        @Override
        public int getPageCount() {

            // Integer division: 26 pages give 13 leaves, and 27 pages also give 13, so page index
            // 26 is never requested.
            return bookProject.getBook().getPages().size() / 2;
        }

        /**
         * The first call either rebuilds every page or, after a caption edit, re-renders just this
         * index. After that, the page is looked up in the loader by its file path. On a miss, or
         * if the cached bitmap was recycled, the page is rendered synchronously and returned
         * without being cached. Even indices also start prefetching of neighbouring pages.
         */
        private Bitmap loadBitmapWithCache(int width, int height, int index) {
            Bitmap bitmap;
            if (firstFlag && !fromChangeCaptionFlag) {
                createAlbumImage(width, height);
                firstFlag = false;
            } else if (firstFlag && fromChangeCaptionFlag) {
                writeOnToSDCard(width, height, index, true);
                mHandler.sendEmptyMessage(LOAD_OK);
                fromChangeCaptionFlag = false;
                firstFlag = false;
            }
            bitmap = NativeImageLoader.getInstance().loadNativeImageSyncAndOriginal(getImagePath(index), false);
            if (bitmap == null) {
                bitmap = writeOnToSDCard(width, height, index, false);
            }
            if (index % 2 == 0)//预加载（执行偶数页的时候 预加载 4个页面）
            {
                preLoadPageImageOnCache(width, height, index);
            }
            if (bitmap.isRecycled()) {
                bitmap = writeOnToSDCard(width, height, index, false);
            }
            return bitmap;
        }

        /**
         * Empties the JPEG folder, then synchronously renders pages from min(last index, 12) down
         * to 0 into the cache and onto disk. With 30 pages, indices 12 to 0 render now and a
         * background thread renders 13 to 29. LOAD_OK is sent once the synchronous part is done.
         */
        private void createAlbumImage(int width, int height) {
            int maxIndex = bookProject.getBook().getPages().size() - 1;

            if (maxIndex >= 12) {
                maxIndex = 12;
            }

            String dirPath = getDirPath();
            DeleteFile(new File(dirPath));

            for (int i = maxIndex; i >= 0; i--) {
                writeOnToSDCard(width, height, i, true);
            }

            if (bookProject.getBook().getPages().size() - 1 > maxIndex) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        int maxIndex = bookProject.getBook().getPages().size();
                        for (int i = 13; i < maxIndex; i++) {
                            writeOnToSDCard(width, height, i, true);
                        }
                    }
                }).start();
            }

            System.gc();
            mHandler.sendEmptyMessage(LOAD_OK);
        }

        /**
         * Deletes only plain files directly inside the folder; subfolders and the folder itself
         * remain. A missing path, or one that is not a directory, leaves everything unchanged.
         */
        public void DeleteFile(File file) {
            if (file.exists() && file.isDirectory()) {
                File[] childFile = file.listFiles();
                if (childFile != null && childFile.length != 0) {
                    for (File f : childFile) {
                        if (f.isFile()) {
                            f.delete();
                        }
                    }
                }
            }
        }

        /**
         * Renders page index and, if external storage is mounted, writes it as a JPEG at quality
         * 90 to getImagePath(index). With returnNull true, the bitmap goes into the memory cache
         * under path+"-original" and null is returned, so callers must not use the result. Otherwise
         * the rendered bitmap is returned. Without storage the toast shows only once per activity,
         * and the page is still rendered and then returned or cached.
         */
        private Bitmap writeOnToSDCard(int width, int height, int index, boolean returnNull) {

            String path = getImagePath(index);

            Bitmap pageBitmap = loadBitmap(width, height, index);
            FileOutputStream fos = null;
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                File dir = new File(getDirPath());
                // Creates the thumbnail folder path on first use, so the FileOutputStream below
                // has a parent directory to write into.
                if (!dir.exists() && !dir.isDirectory()) {
                    dir.mkdirs();
                }
                if (pageBitmap != null && !pageBitmap.isRecycled()) {
                    try {
                        fos = new FileOutputStream(path);
                        pageBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        // A failure other than a missing file sets the result to null, so nothing
                        // is cached and a null comes back.
                        pageBitmap = null;
                        e.printStackTrace();
                    } finally {
                        if (fos != null) {
                            try {
                                fos.flush();
                                fos.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            } else if (isFirstSDRemind) {
                Toast.makeText(context, getResources().getString(R.string.T_NoSD_NoThumbnail), Toast.LENGTH_SHORT).show();
                isFirstSDRemind = false;
            }

            if (returnNull && pageBitmap != null && !pageBitmap.isRecycled()) {
                NativeImageLoader.getInstance().addBitmapToMemoryCache(path + "-original", pageBitmap);
                pageBitmap = null;
            }
            return pageBitmap;
        }

        // 预加载当前页面前后2个页面bitmap图片
        private void preLoadPageImageOnCache(final int width, final int height, int index) {
            // For an even index these are the previous leaf's two pages and the next leaf's two
            // pages; index 4 gives 2, 3, 6 and 7. Indices outside the page list are skipped. Pages
            // missing from the cache, or recycled there, are rendered on the pool with returnNull
            // true, which puts them in the memory cache.
            int[] pagesLRU = new int[] { index - 2, index - 1, index + 2, index + 3 };
            for (final int num : pagesLRU) {
                String path = getImagePath(num);
                if (num < 0 || num >= bookProject.getBook().getPages().size()) {
                    continue;
                } else if (NativeImageLoader.getInstance().loadNativeImageSyncAndOriginal(path, false) == null
                    || NativeImageLoader.getInstance().loadNativeImageSyncAndOriginal(path, false).isRecycled()) {
                    mImageThreadPool.execute(new Runnable() {
                        @Override
                        public void run() {
                            writeOnToSDCard(width, height, num, true);
                        }
                    });
                }
            }
        }

        /**
         * Draws page index into an RGB_565 bitmap at 90% of the requested size; 1000x800 gives
         * 900x720. Coordinates are scaled by the ratio times 0.9, so a ratio of 2.0 becomes 1.8.
         * An index past the last page gets an undrawn bitmap at the full requested size.
         */
        private Bitmap loadBitmap(int width, int height, int index) {
            Bitmap bitmap;
            float currentScreenRealRatio;
            if (index < bookProject.getBook().getPages().size()) {
                Page currentPage = bookProject.getBook().getPages().get(index);

                if (currentPage.getType() == 0 || currentPage.getType() == Page.REGULAR) {
                    currentScreenRealRatio = innerPageScreenAndRealRatio * 0.9f;
                } else {
                    currentScreenRealRatio = coverPageScreenAndRealRatio * 0.9f;
                }
                int pageHeight = (int) (height * 0.9);
                int pageWidth = (int) (width * 0.9);
                bitmap = Bitmap.createBitmap(pageWidth, pageHeight, Bitmap.Config.RGB_565);
                bitmap.eraseColor(Color.WHITE);
                Canvas c = new Canvas(bitmap);
                if (currentPage.getBackground() != null && !currentPage.getBackground().equals("")) {
                    InputStream ims;
                    try {
                        ims = CurlActivity.this.getAssets().open("product-pid-" + bookProject.getBook().getProduct().getPid() + "/" + currentPage.getBackground().trim());
                        Drawable d;
                        try {
                            d = Drawable.createFromStream(ims, null);
                        } catch (java.lang.OutOfMemoryError e) {
                            System.gc();
                            System.runFinalization();
                            d = Drawable.createFromStream(ims, null);
                        }
                        ims.close();

                        Rect r = new Rect(0, 0, pageWidth, pageHeight);
                        Paint p = new Paint();
                        p.setAntiAlias(true);
                        p.setColor(0xffc0c0c0);
                        c.drawRect(r, p);
                        d.setBounds(r);
                        d.draw(c);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (currentPage.getPictures() != null && currentPage.getPictures().size() > 0) {
                    for (PagePicture pagePicture : currentPage.getPictures()) {
                        if (pagePicture.getImage() != null && pagePicture.getImage().getPath() != null && !pagePicture.getImage().getPath().equals("")) {
                            String path = pagePicture.getImage().getPath();
                            Bitmap photo;
                            Drawable d;
                            // Non-clipart photos are loaded with a bound of twice the page bitmap,
                            // 1800x1440 for a 900x720 page. Clipart is read from the product's
                            // assets at the holder's on-screen size.
                            Point mPoint = new Point(pageWidth * 2, pageHeight * 2);

                            if (pagePicture.isClipart()) {
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                options.inPreferredConfig = Bitmap.Config.RGB_565;
                                photo = PictureUtil.getThumbFromAssetsFile(getApplicationContext(), "product-pid-" + bookProject.getBook().getProduct().getPid() + "/"
                                        + path.trim(), (int) (pagePicture.getHolder().getWidth() * currentScreenRealRatio),
                                    (int) (pagePicture.getHolder().getHeight() * currentScreenRealRatio));
                                d = new BitmapDrawable(photo);
                            } else {
                                photo = NativeImageLoader.getInstance().loadNativeImageSync(path.trim(), mPoint, false);
                                d = new BitmapDrawable(photo);
                            }

                            float pointX = pagePicture.getHolder().getX() * currentScreenRealRatio;
                            float pointY = pagePicture.getHolder().getY() * currentScreenRealRatio;
                            float pointX1 = pointX + pagePicture.getHolder().getWidth() * currentScreenRealRatio;
                            float pointY1 = pointY + pagePicture.getHolder().getHeight() * currentScreenRealRatio;
                            Rect r = new Rect(Math.round(pointX), Math.round(pointY), Math.round(pointX1), Math.round(pointY1));
                            Paint p = new Paint();
                            p.setAlpha(0);
                            c.drawRect(r, p);
                            p.setAntiAlias(true);
                            p.setFilterBitmap(true);
                            d.setBounds(r);
                            d.setFilterBitmap(true);
                            d.draw(c);
                            // 抗锯齿 function
                            c.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
                        }
                    }
                }
                if (currentPage.getCaptions() != null && currentPage.getCaptions().size() > 0) {
                    for (Caption caption : currentPage.getCaptions()) {
                        float pointX = caption.getX() * currentScreenRealRatio;
                        float pointY = caption.getY() * currentScreenRealRatio;
                        float pointX1 = pointX + caption.getWidth() * currentScreenRealRatio;
                        float pointY1 = pointY + caption.getHeight() * currentScreenRealRatio;
                        Rect targetRect = new Rect(Math.round(pointX), Math.round(pointY), Math.round(pointX1), Math.round(pointY1));

                        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                        paint.setAntiAlias(true);
                        paint.setStrokeWidth(3);
                        paint.setTextSize((float) (caption.getFont().getSize() * currentScreenRealRatio / 2.85));
                        Typeface typeface = null;

                        if (caption.getFont().getName().startsWith("fonts/")) {
                            try {
                                typeface = Typeface.createFromAsset(CurlActivity.this.getAssets(), caption.getFont().getName());
                            } catch (Exception e) {
                                typeface = Typeface.create(caption.getFont().getName(), caption.getFont().getStyle());
                            }
                        } else {
                            typeface = Typeface.create(caption.getFont().getName(), caption.getFont().getStyle());
                        }

                        paint.setTypeface(typeface);
                        Paint.FontMetricsInt fontMetrics = paint.getFontMetricsInt();

                        int baseline = targetRect.top + (targetRect.bottom - targetRect.top - fontMetrics.bottom + fontMetrics.top) / 2 - fontMetrics.top;
                        //start draw text of caption to bitmap page.
                        String text = caption.getText();
                        if (text != null && !text.isEmpty()) {
                            // Back-cover captions are drawn at full length. Captions on any other
                            // page are shortened with an ellipsis to fit their box.
                            if (!currentPage.isBackCover()) {
                                text = getDrawTextString(text, paint, pointX1 - pointX);
                            }
                            paint.setColor(Color.rgb(caption.getColor().getRed(), caption.getColor().getGreen(), caption.getColor().getBlue()));
                        } else {
                            text = caption.getPlaceHolder();
                            if (text == null) {
                                text = "";
                            } else if (!text.isEmpty()) {
                                paint.setColor(Color.LTGRAY);
                            }
                        }

                        if (caption.getDocAlign() == 2) {
                            // right align
                            paint.setTextAlign(Paint.Align.RIGHT);
                            c.drawText(text, targetRect.right, baseline, paint);
                        } else if (caption.getDocAlign() == 0) {
                            // left align
                            paint.setTextAlign(Paint.Align.LEFT);
                            c.drawText(text, targetRect.left, baseline, paint);
                        } else {
                            // center align
                            paint.setTextAlign(Paint.Align.CENTER);
                            c.drawText(text, targetRect.centerX(), baseline, paint);
                        }
                    }
                }
                Paint p = new Paint();
                p.setColor(0xffc0c0c0); // 在左右侧画好边栏
                // The spine strip is 5% of the page: 45 px wide on a 900 px page for the album, or
                // 36 px tall on a 720 px page for the calendar.
                int spineWidth = (int) (pageWidth * 0.05);
                int spineHeight = (int) (pageHeight * 0.05);
                if (index % 2 != 0) {//如果是奇数页则需要画Inner Page
                    if (bookProject.getBook().getProduct().getCategory() == 1) {
                        //写真集
                        if (currentPage.getType() == Page.REGULAR) { // Back
                            // On a regular album page the strip is drawn at the right edge, before
                            // the page is mirrored, so in the returned bitmap it sits on the left
                            // edge.
                            Drawable outerPageRim = PictureUtil.getDrawableFromAssetsFile(getApplicationContext(), "product-pid-" + bookProject.getBook().getProduct().getPid()
                                    + "/" + "album_spine_back.png");
                            Rect imageRect = new Rect();
                            imageRect.left = pageWidth - spineWidth;
                            imageRect.top = 0;
                            imageRect.right = pageWidth;
                            imageRect.bottom = pageHeight;

                            c.drawRect(imageRect, p);
                            outerPageRim.setBounds(imageRect);
                            outerPageRim.draw(c);
                        }

                        //翻转Inner Page
                        Matrix matrix = new Matrix();
                        // The matrix with x scale -1 mirrors the page left to right, and
                        // Bitmap.createBitmap shifts the result back into 0..width. The unmirrored
                        // source is recycled, and dstbmp keeps the newest mirrored bitmap for
                        // recycleBitmaps.
                        matrix.setValues(new float[] { -1, 0, 0, 0, 1, 0, 0, 0, 1 });
                        dstbmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                        bitmap.recycle();
                        bitmap = dstbmp;

                    } else {
                        //日历
                        Drawable outerPageRim = PictureUtil.getDrawableFromAssetsFile(getApplicationContext(), "product-pid-" + bookProject.getBook().getProduct().getPid()
                                + "/" + "album_spine_back.png");
                        // The calendar strip runs across the whole width at the top. Mirroring
                        // left to right leaves it at the top.
                        Rect imageRect = new Rect();
                        imageRect.left = 0;
                        imageRect.top = 0;
                        imageRect.right = pageWidth;
                        imageRect.bottom = spineHeight;

                        c.drawRect(imageRect, p);
                        outerPageRim.setBounds(imageRect);
                        outerPageRim.draw(c);

                        //翻转页面
                        Matrix matrix = new Matrix();
                        matrix.setValues(new float[] { -1, 0, 0, 0, 1, 0, 0, 0, 1 });
                        dstbmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                        bitmap.recycle();
                        bitmap = dstbmp;
                    }

                } else {//如果是偶数页
                    if (bookProject.getBook().getProduct().getCategory() == 1) {
                        //写真集
                        if (currentPage.getType() == Page.REGULAR) { // Front
                            Drawable outerPageRim = PictureUtil.getDrawableFromAssetsFile(getApplicationContext(), "product-pid-" + bookProject.getBook().getProduct().getPid()
                                    + "/" + "album_spine_front.png");
                            // On a regular album page the front strip is drawn on the left edge.
                            // Even pages are not mirrored.
                            Rect imageRect = new Rect();
                            imageRect.left = 0;
                            imageRect.top = 0;
                            imageRect.right = spineWidth;
                            imageRect.bottom = pageHeight;

                            c.drawRect(imageRect, p);
                            outerPageRim.setBounds(imageRect);
                            outerPageRim.draw(c);
                        }
                    } else {
                        //日历
                        Drawable outerPageRim = PictureUtil.getDrawableFromAssetsFile(getApplicationContext(), "product-pid-" + bookProject.getBook().getProduct().getPid()
                                + "/" + "album_spine_front.png");
                        Rect imageRect = new Rect();
                        imageRect.left = 0;
                        imageRect.top = 0;
                        imageRect.right = pageWidth;
                        imageRect.bottom = spineHeight;

                        c.drawRect(imageRect, p);
                        outerPageRim.setBounds(imageRect);
                        outerPageRim.draw(c);
                    }
                }

            } else {
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            }
            return bitmap;
        }

        @Override
        public void updatePage(CurlPage page, int width, int height, int index) {
            // Leaf i maps to book pages 2i and 2i+1; leaf 3 shows pages 6 and 7. The fields hold
            // only the latest pair, which recycleBitmaps releases on exit.
            front = loadBitmapWithCache(width, height, index * 2);
            back = loadBitmapWithCache(width, height, index * 2 + 1);
            page.setTexture(front, CurlPage.SIDE_FRONT);
            page.setTexture(back, CurlPage.SIDE_BACK);
        }
    }

    /**
     * CurlView size changed observer.
     */
    private class SizeChangedObserver implements CurlView.SizeChangedObserver {
        @Override
        public void onSizeChanged(int w, int h) {
            // Resets the margins before recalculating: the left/right value of -1 forces the loop
            // to run, the top is 0.24 for the album or 0.11 for the calendar, and the bottom is
            // 0.11 for both.
            curlViewMarginLeftOrRight = -1;
            curlViewMarginTop = 0.24f;

            if (bookProject != null && bookProject.getBook().getProduct().getCategory() == 2) {
                curlViewMarginTop = 0.11f;
                curlViewMarginBottom = 0.11f;
                // A second size change for the same category returns here, keeping the first
                // margins and ratios.
                if (changedSizeForCalendar) {
                    return;
                } else {
                    changedSizeForCalendar = true;
                }
            } else {
                curlViewMarginBottom = 0.11f;
                if (changedSizeForPhotoBook) {
                    return;
                } else {
                    changedSizeForPhotoBook = true;
                }
            }

            // Each pass adds 0.01 to the top and bottom margins and recomputes the ratio from the
            // view's current height. The album places two pages side by side, so its side margin
            // is 0.5 - ratio*width/viewWidth. The calendar fits one page into half the height.
            // Example: view 2000x1000, album product 320x200. The first pass gives usable height
            // 630, ratio 3.15 and margin about -0.004. The second gives 610, ratio 3.05 and margin
            // about 0.012, so the loop stops.
            while (curlViewMarginLeftOrRight <= 0) {
                curlViewMarginTop += 0.01f;
                curlViewMarginBottom += 0.01f;
                if (bookProject != null && bookProject.getBook().getProduct().getCategory() == 2) {
                    innerPageScreenAndRealRatio = (mCurlView.getHeight() * (1.0f - curlViewMarginTop - curlViewMarginBottom) / 2)
                            / bookProject.getBook().getProduct().getHeight();
                    coverPageScreenAndRealRatio = (mCurlView.getHeight() * (1.0f - curlViewMarginTop - curlViewMarginBottom) / 2)
                            / bookProject.getBook().getPages().get(0).getHeight();
                    curlViewMarginLeftOrRight = (1.0f - (innerPageScreenAndRealRatio * bookProject.getBook().getProduct().getWidth() / mCurlView.getWidth())) / 2;

                } else {
                    innerPageScreenAndRealRatio = (mCurlView.getHeight() * (1.0f - curlViewMarginTop - curlViewMarginBottom))
                            / bookProject.getBook().getProduct().getHeight();
                    coverPageScreenAndRealRatio =
                            (mCurlView.getHeight() * (1.0f - curlViewMarginTop - curlViewMarginBottom)) / bookProject.getBook().getPages().get(0).getHeight();

                    curlViewMarginLeftOrRight = 0.5f - (innerPageScreenAndRealRatio * bookProject.getBook().getProduct().getWidth() / mCurlView.getWidth());
                }

            }
            mCurlView.setMargins(curlViewMarginLeftOrRight, curlViewMarginTop, curlViewMarginLeftOrRight, curlViewMarginBottom);

            WindowManager wm = CurlActivity.this.getWindowManager();
            // These are full display sizes, not the CurlView's size, so the overlay positions
            // assume the view fills the screen.
            int screenWidth = wm.getDefaultDisplay().getWidth();
            int screenHeight = wm.getDefaultDisplay().getHeight();

            int padding = 80;

            LinearLayout changeCaptionLayout = (LinearLayout) findViewById(R.id.change_caption_layout);
            RelativeLayout titleBarRelativeLayout = (RelativeLayout) findViewById(R.id.titlebar);

            FrameLayout.LayoutParams lp;

            // 写真集
            if (bookProject.getBook().getProduct().getCategory() == 1) {

                // The album caption overlay is a square whose side is the usable screen height
                // minus 160, placed left of center. For a 2000x1000 screen with margins 0.26 and
                // 0.13, the side is about 450 and the left margin about 1000 - 450 - 160 = 390,
                // before the 80 px padding is applied.
                int changeCaptionLayoutSide = (int) (screenHeight * (1.0f - curlViewMarginTop - curlViewMarginBottom)) - 160;
                int changeCaptionLayoutMarginTop = (int) (screenHeight * curlViewMarginTop) + 40;
                int changeCaptionLayoutMarginBottom = (int) (screenHeight * curlViewMarginBottom) + 120;
                int changeCaptionLayoutMarginRight = (screenWidth / 2) + 160;
                int changeCaptionLayoutMarginLeft = (screenWidth / 2) - changeCaptionLayoutSide - 160;

                lp = new FrameLayout.LayoutParams(changeCaptionLayoutSide + padding, changeCaptionLayoutSide + padding);

                lp.setMargins(changeCaptionLayoutMarginLeft + padding - 15, changeCaptionLayoutMarginTop - 10, changeCaptionLayoutMarginRight + 15,
                    changeCaptionLayoutMarginBottom - padding + 10);
            } else { // 日历
                LinearLayout spine_loop_top_layout = (LinearLayout) findViewById(R.id.spine_loop_top_layout);
                LinearLayout spine_loop_bottom_layout = (LinearLayout) findViewById(R.id.spine_loop_bottom_layout);

                // viewRect is the CurlView's page area in screen pixels. The caption overlay is
                // sized to the view rect's width minus 160 and half its height minus 160.
                int viewRectHeight = (int) (screenHeight * (1.0f - curlViewMarginBottom - curlViewMarginTop));
                int viewRectWidth = (int) (screenWidth * (1.0f - 2 * curlViewMarginLeftOrRight));

                int changeCaptionLayoutMarginBottom = (int) ((screenHeight / 2 + CurlRenderer.moveYDis / 2.0f * viewRectHeight)) + padding;
                int changeCaptionLayoutMarginTop = screenHeight - viewRectHeight / 2 - changeCaptionLayoutMarginBottom + 160;
                int changeCaptionLayoutMarginLeft = (screenWidth - viewRectWidth) / 2 + padding;
                int changeCaptionLayoutMarginRight = changeCaptionLayoutMarginLeft;

                lp = new FrameLayout.LayoutParams(viewRectWidth - 160, viewRectHeight / 2 - 160);
                lp.setMargins(changeCaptionLayoutMarginLeft, changeCaptionLayoutMarginTop, changeCaptionLayoutMarginRight, changeCaptionLayoutMarginBottom);

                float FIND_SENSETIVE = 1.057f;
                FrameLayout.LayoutParams spine_loop_top_lp =
                        new FrameLayout.LayoutParams((int) (viewRectWidth / FIND_SENSETIVE), (int) (viewRectHeight * 0.011));
                FrameLayout.LayoutParams spine_loop_bottom_lp =
                        new FrameLayout.LayoutParams((int) (viewRectWidth / FIND_SENSETIVE), (int) (viewRectHeight * 0.011));

                // Both spine-loop strips are narrower than the view rect by the factor
                // FIND_SENSETIVE and centered horizontally. Each is 1.1% of the rect height. One
                // ends just below, and the other starts just above, the line at screenHeight minus
                // the moveYDis-based distance, so they overlap by about 2 px.
                spine_loop_top_lp.setMargins((changeCaptionLayoutMarginLeft - padding) + (viewRectWidth - (int) (viewRectWidth / FIND_SENSETIVE)) / 2, screenHeight
                        - (int) (screenHeight / 2 + CurlRenderer.moveYDis / 2.0f * viewRectHeight) - (int) (viewRectHeight * 0.011) + 1, (changeCaptionLayoutMarginRight - padding)
                        + (viewRectWidth - (int) (viewRectWidth / FIND_SENSETIVE)) / 2, (int) (screenHeight / 2 + CurlRenderer.moveYDis / 2.0f * viewRectHeight) - 1);

                spine_loop_top_layout.setLayoutParams(spine_loop_top_lp);

                spine_loop_bottom_lp.setMargins((changeCaptionLayoutMarginLeft - padding) + (viewRectWidth - (int) (viewRectWidth / FIND_SENSETIVE)) / 2,
                    screenHeight - (int) (screenHeight / 2 + CurlRenderer.moveYDis / 2.0f * viewRectHeight) - 1, (changeCaptionLayoutMarginRight - padding) + (viewRectWidth - (int) (viewRectWidth / FIND_SENSETIVE)) / 2, (int) (screenHeight
                            / 2 + CurlRenderer.moveYDis / 2.0f * viewRectHeight) - (int) (viewRectHeight * 0.011) + 1);

                spine_loop_bottom_layout.setLayoutParams(spine_loop_bottom_lp);

                int firstPageCaptionEditRightPadding = (screenHeight / 2);
                int firstPageCaptionEditEightPadding = (int) ((screenHeight / 2 - viewRectHeight / FIND_SENSETIVE / 2 * 1.1));

            }

            changeCaptionLayout.setLayoutParams(lp);

            // The title bar is as tall as the top margin fraction of the screen height. When that
            // comes to zero or less, it falls back to 60 dp.
            int relativeLayoutHeight = (int) (screenHeight * curlViewMarginTop);
            if (relativeLayoutHeight <= 0) {
                relativeLayoutHeight = DensityUtil.dip2px(CurlActivity.this, 60.0f);
            }
            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, relativeLayoutHeight);
            titleBarRelativeLayout.setLayoutParams(rlp);

        }

    }

    // 回收bitmap
    private void recycleBitmaps() {
        // Releases the last front and back textures and the last mirrored bitmap. The fields keep
        // their references after recycling.
        if (front != null) {
            front.recycle();
        }
        if (back != null) {
            back.recycle();
        }
        if (dstbmp != null) {
            dstbmp.recycle();
        }
    }
    private Bitmap front = null;
    private Bitmap back = null;
    private Bitmap dstbmp = null;

    @Override
    public void onBackPressed() {
        // Sends the cover's captions as the "Captions" array, like the return button. Unlike that
        // button, this path does not clear the loader cache.
        Intent intent = new Intent();
        intent.setClass(this, GallerySelectActivity.class);
        Bundle mBundle = new Bundle();
        if (bookProject.getBook().getPages().get(0).getCaptions() != null && bookProject.getBook().getPages().get(0).getCaptions().size() > 0) {
            String[] captions = new String[bookProject.getBook().getPages().get(0).getCaptions().size()];
            for (int i = 0; i < bookProject.getBook().getPages().get(0).getCaptions().size(); i++) {
                captions[i] = bookProject.getBook().getPages().get(0).getCaptions().get(i).getText();
            }
            mBundle.putStringArray("Captions", captions);
        }
        intent.putExtras(mBundle);
        recycleBitmaps();
        finish();
        startActivity(intent);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key sends only the first cover caption, as a single String under "Caption",
        // then releases bitmaps, clears the cache and finishes. The method returns false for every
        // key and does nothing for keys other than back.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

        	Intent intent = new Intent();
        	intent.setClass(this, GallerySelectActivity.class);
        	Bundle mBundle = new Bundle();
            if (bookProject.getBook().getPages().get(0).getCaptions() != null && bookProject.getBook().getPages().get(0).getCaptions().size() > 0) {
                mBundle.putString("Caption", bookProject.getBook().getPages().get(0).getCaptions().get(0).getText());
            }
            intent.putExtras(mBundle);
            startActivity(intent);

        	// 返回时释放所有的bitmap 和画布
			recycleBitmaps();

			NativeImageLoader.getInstance().clearCache();
			CurlActivity.this.finish();
        	
        }

        return false;
    }
    
    

    @Override
    public void onPause() {
        // Dismisses the album loading dialog, if there is one, whenever the activity leaves the
        // foreground.
        super.onPause();
        if (loadAlbumPicPD != null) {
            loadAlbumPicPD.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters the observer first, so an image change during teardown cannot trigger
        // onKeyDown. After that the view is paused and released, and the pool is shut down;
        // shutdown lets already queued prefetch tasks finish.
        this.getContentResolver().unregisterContentObserver(imagesObserver);
        mCurlView.onPause();
        mCurlView.releaseMemory();
        mPageProvider.mImageThreadPool.shutdown();

        NativeImageLoader.getInstance().clearCache();
        // This is the album_bg bitmap loaded in onCreate. It is unhooked from the layout before it
        // is recycled.
        BitmapDrawable bd = (BitmapDrawable) rlCurl.getBackground();
        rlCurl.setBackgroundResource(0); // 使空间不再引用该图片
        bd.setCallback(null); // 删除drawable与View的关系
        bd.getBitmap().recycle(); // 释放了该图片

        System.gc();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The CurlView is paused and resumed in step with the activity.
        mCurlView.onResume();
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // The index is boxed as an Integer, and onCreate casts it back when the activity is
        // recreated.
        return mCurlView.getCurrentIndex();
    }

    private String getDirPath() {
        // Every page JPEG lives in this folder under external storage, and createAlbumImage
        // empties it. The folder names start with a dot, so ordinary Unix-style listings hide
        // them.
        return Environment.getExternalStorageDirectory() + "/mirarex/pbandroid/.thumbnails/.album";
    }

    private String getImagePath(int index) {
        // The same path serves as the file name on disk and, plus "-original", as the memory cache
        // key; index 3 gives .../albumpage3.jpg.
        return getDirPath() + "/albumpage" + index + ".jpg";
    }

    /**
     * Shortens str until the sum of its glyph widths fits width, and ends it with a single
     * ellipsis character. The first pass removes two characters and appends "…", so the text loses
     * one character net. Later passes remove the old ellipsis plus two more and append a new one,
     * so the text loses two characters each time. Each glyph width is rounded up, so the fit errs
     * on the narrow side. Cutting stops, the text still too wide, once at most one character (before
     * the ellipsis, if any) is left. Null or empty input comes back unchanged.
     */
    private static String getDrawTextString(String str, Paint paint, float width) {

        String ret = str;

        int textWidth = 0;
        if (str != null && str.length() > 0) {
            int len = str.length();
            float[] widths = new float[len];
            paint.getTextWidths(str, widths);
            for (int j = 0; j < len; j++) {
                textWidth += (int) Math.ceil(widths[j]);
            }
        }

        // Trace with a box too narrow for each result: "abcdef" becomes "abcd…", then "ab…", then
        // "…", and the length guard stops there. Widths are whole-pixel sums compared against the
        // float width.
        if (textWidth > width && ret.length() >= (ret.endsWith("…") ? 3 : 2)) {//文字长度>图片长度

            if (ret.endsWith("…")) {//最后已经有省略号

                ret = ret.substring(0, ret.length() - 3) + "…";

            } else {//最后没有省略号

                ret = ret.substring(0, ret.length() - 2) + "…";//   增加省略号
            }

            ret = getDrawTextString(ret, paint, width);

        }

        return ret;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The caption editor replies with result code 1, not RESULT_OK. Any other result code
        // leaves the preview unchanged.
        if (resultCode == 1) {// changeCaption result code
            switch (requestCode) {
                case editCaptionTextCode:
                    Bundle bundle = data.getExtras();
                    bookProject = (BookProject) bundle.getSerializable("BookProject");
                    currentIndex = bundle.getInt("CurrentIndex");
                    // Tears down the old view state and pool before building a new provider. With
                    // fromChangeCaptionFlag set, the new provider's first load re-renders only the
                    // requested page from the edited project instead of rebuilding the whole
                    // folder.
                    mCurlView.onPause();
                    mCurlView.releaseMemory();
                    fromChangeCaptionFlag = true;
                    mPageProvider.mImageThreadPool.shutdown();
                    mCurlView.setPageProvider(mPageProvider = new PageProvider(this));
                    mCurlView.setCurrentIndex(currentIndex);

                    break;

            }
        }
    }
}
