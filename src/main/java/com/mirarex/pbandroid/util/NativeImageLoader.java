/*
 * Decodes local images at reduced size, caches them in memory and hands them back either directly
 * or through a callback. The asynchronous loaders check an LRU cache, return a hit at once, and on
 * a miss decode on a small thread pool and deliver the bitmap through a Handler on the calling
 * thread. Grid thumbnails are also written as JPEG files under external storage, so later loads
 * decode the small file instead of the original. One cache holds every variant, told apart by key
 * suffixes: the bare path for thumbnails, then -detail, -share and -original.
 */
package com.mirarex.pbandroid.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.mirarex.pbandroid.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 本地图片的压缩加载及内存缓存
 */
public class NativeImageLoader {
    /**
     * Created eagerly, so every caller shares one cache and one thread pool.
     */
    private static NativeImageLoader mInstance = new NativeImageLoader();
    private MirarexLruCache<String, Bitmap> mMemoryCache;
    /**
     * The pool keeps 2 core threads, grows to 3, and lets an idle extra thread end after 2
     * milliseconds; queued decode tasks wait in bqueue, created with 30.
     */
    DynamicBlockingQueue<Runnable> bqueue = new DynamicBlockingQueue<Runnable>(30);
    //图片加载线程池
    private ThreadPoolExecutor mImageThreadPool = new ThreadPoolExecutor(2, 3, 2,
            TimeUnit.MILLISECONDS, bqueue);
    /**本地缩略图路径*/
    public static final String mirarexUrl = "/mirarex/pbandroid/.thumbnails";

    public void clearCache() {
        mMemoryCache.evictAll();
    }
    //清除所有未在selectedPhotoList列表中的图片
    public void clearCacheButTheSelectedPhotoList(ArrayList<AndroidImageFile> selectedPhotoList) {
        ArrayList<String> newList = new ArrayList<String>();
        for(AndroidImageFile aif:selectedPhotoList) {
            newList.add(aif.getPath());
        }
        // Keys are bare paths, so only the plain thumbnail entries of the selected photos can
        // match the kept list.
        mMemoryCache.evictAllButTheList(newList);
    }
    public void removeItemFromCache(String key){ mMemoryCache.remove(key);}

    private NativeImageLoader() {
        //获取应用程序最大可用内存
        int maxMemory = (int) Runtime.getRuntime().maxMemory();
        // One eighth of the heap limit in bytes, e.g. a 256 MB limit gives a 32 MB cache.
        int cacheSize = maxMemory / 8;
        //给LruCache分配1/8
        mMemoryCache = new MirarexLruCache<String, Bitmap>(cacheSize) {
            //必须重写此方法，来测量Bitmap的大小
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Measured in bytes to match cacheSize, e.g. a 400×300 RGB_565 bitmap has 800-byte
                // rows and weighs 240,000.
                return value.getRowBytes() * value.getHeight();
            }
        };
    }

    public static NativeImageLoader getInstance() {
        return mInstance;
    }

    //重载loadNativeImage方法
    public Bitmap loadNativeImage(AndroidImageFile file, Context context, NativeImageCallBack mCallBack) {
        // A null Point makes the decoder target 400×400.
        return this.loadNativeImage(file, null, context, mCallBack);
    }
    //加载缩略图，优先读取SD卡上保存的缩略图文件，没有则解码原图并保存缩略图
    public Bitmap loadNativeImage(final AndroidImageFile aif, final Point mPoint, final Context context, final NativeImageCallBack mCallBack) {
        //先获取内存中的Bitmap
        Bitmap bitmap = getBitmapFromMemCache(aif.getPath());
        // The Handler binds to the calling thread's Looper, so the callback runs on that thread,
        // normally the UI thread.
        final Handler mHander = new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                mCallBack.onImageLoader((Bitmap) msg.obj, aif);
            }
        };
        // On a cache hit the bitmap is returned and the callback is never called; on a miss null
        // is returned and the callback follows later.
        if (bitmap == null) {
            mImageThreadPool.execute(new Runnable() {

                @Override
                public void run() {
                    //直接从缩略图中去找
                    String dirPath = Environment.getExternalStorageDirectory()+NativeImageLoader.mirarexUrl;
                    // The thumbnail file name is the image path with slashes turned into dashes,
                    // e.g. /sdcard/DCIM/a.jpg becomes -sdcard-DCIM-a.jpg.
                    String path = dirPath+"/"+aif.getPath().replace("/","-");
                    Bitmap mBitmap = null;
                    File file = new File(path);
                    if(!file.exists()) {
                        // No saved thumbnail yet, so the original is decoded at the target size.
                        mBitmap = decodeThumbBitmapForFile(aif.getPath(), mPoint == null ? 400 : mPoint.x, mPoint == null ? 400 : mPoint.y);
                        // Without mounted storage, a toast is shown but the decoded bitmap is
                        // still sent to the callback; it just is not saved.
                        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {// 判断sd卡是否存在
                            // Toast必须在Handler所在的线程中显示
                            mHander.post(new Runnable() {
                                @Override
                                public void run() {
                                    String sdCardError = context.getResources().getString(R.string.T_NoSD_NoThumbnail);
                                    Toast.makeText(context, sdCardError, Toast.LENGTH_SHORT).show();
                                }
                            });
                        } else {
                            FileOutputStream fos = null;
                            //如果这个目录不存在就自动创建
                            File dir = new File(dirPath);
                            if(!dir.exists() && !dir.isDirectory())
                                dir.mkdirs();
                            try {
                                fos = new FileOutputStream(path);
                                if (mBitmap!= null && fos != null) {
                                    // Saved as JPEG at quality 90; a null bitmap leaves an empty
                                    // file, which later loads will decode as the thumbnail.
                                    mBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                                }
                            } catch (FileNotFoundException e1) {
                                e1.printStackTrace();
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
                    }else{
                        // The saved thumbnail is decoded again through computeScale, so it can be
                        // shrunk further but never enlarged.
                        mBitmap = decodeThumbBitmapForFile(path, mPoint == null ? 400 : mPoint.x, mPoint == null ? 400 : mPoint.y);
                    }
                    // 通过Message发送出去
                    Message msg = mHander.obtainMessage();
                    // 将Bitmap对象传递出去
                    msg.obj = mBitmap;
                    // 发送消息
                    mHander.sendMessage(msg);
                    // Cached under the bare path, the same key that loadNativeImageSync uses.
                    if(mBitmap!=null && !mBitmap.isRecycled()) addBitmapToMemoryCache(aif.getPath(), mBitmap);
                }
            });
        }
        return bitmap;
    }
    /**在放大图片查看大图时使用,默认大小为1000*/
    public Bitmap loadNativeImageForDetail(final AndroidImageFile aif, final Point mPoint, final NativeImageCallBack mCallBack) {
        //先获取内存中的Bitmap--detail
        Bitmap bitmap = getBitmapFromMemCache(aif.getPath()+"-detail");
        final Handler mHander = new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                mCallBack.onImageLoader((Bitmap) msg.obj, aif);
            }
        };
        if (bitmap == null) {
            mImageThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    // Detail images default to 1000×1000 and are never written to disk.
                    Bitmap mBitmap = decodeThumbBitmapForFile(aif.getPath(), mPoint == null ? 1000 : mPoint.x, mPoint == null ? 1000 : mPoint.y);
                    // 通过Message发送出去
                    Message msg = mHander.obtainMessage();
                    // 将Bitmap对象传递出去
                    msg.obj = mBitmap;
                    // 发送消息
                    mHander.sendMessage(msg);
                    // addBitmapToMemoryCache ignores null, so a failed decode is not cached.
                    addBitmapToMemoryCache(aif.getPath()+"-detail", mBitmap);
                }
            });
        }
        return bitmap;
    }

    /**
     * 同步加载Bitmap
     *
     * @param path
     * @param mPoint
     * @param addToCache 是否需要把解码出来的图片加入到缓存
     * @return
     */
    public Bitmap loadNativeImageSync(String path, Point mPoint, boolean addToCache) {
        //先获取内存中的Bitmap
        Bitmap bitmap = getBitmapFromMemCache(path);
        if (bitmap == null) {
            // Shares the bare-path key with the async thumbnails, so either loader can reuse the
            // other's result.
            bitmap = decodeThumbBitmapForFile(path, mPoint == null ? 400 : mPoint.x, mPoint == null ? 400 : mPoint.y);
            //根据addToCache决定是否加入缓存
            if (addToCache) addBitmapToMemoryCache(path, bitmap);
        }
        return bitmap;
    }
    /**获取分享时的小图片*/
    public Bitmap loadCoverImageForShare(String path, Point mPoint, boolean addToCache) {
        //先获取内存中的Bitmap
        Bitmap bitmap = getBitmapFromMemCache(path+"-share");
        if (bitmap == null) {
            // Share images default to 600×600 and are cached under their own -share key.
            bitmap = decodeThumbBitmapForFile(path, mPoint == null ? 600 : mPoint.x, mPoint == null ? 600 : mPoint.y);
            //根据addToCache决定是否加入缓存
            if (addToCache) addBitmapToMemoryCache(path+"-share", bitmap);
        }
        return bitmap;
    }

    /**
     * 根据路径同步加载原图
     * @param path
     * @param forceFormSDCard 当图片在bitmapCache中有缓存，但是这个缓存图片已经被销毁了，那么需要绕过缓存，直接从SDCard中读
     * @return
     */
    public Bitmap loadNativeImageSyncAndOriginal(String path, boolean forceFormSDCard) {
        Bitmap bitmap=null;
        // When forceFormSDCard is true the cache is skipped, so the file is always decoded again.
        if(!forceFormSDCard)
            bitmap = getBitmapFromMemCache(path+"-original");
        if (bitmap == null  || bitmap.isRecycled()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Decoded at full size with no sampling; RGB_565 uses 2 bytes per pixel instead of 4.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeFile(path, options);
            // The "-original" key keeps the full-size image apart from the 400 px thumbnail.
            addBitmapToMemoryCache(path+"-original", bitmap);
        }
        return bitmap;
    }

    /**
     * 向LruCache中添加图片所有图片加入缓存统一用此方法，方便缓存控制。
     */
    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        if (bitmap != null)
            mMemoryCache.put(key, bitmap);
    }

    //从LruCache中获取一张图片，如果不存在或已被回收就返回null。
    private Bitmap getBitmapFromMemCache(String key) {
        // A cached bitmap that has been recycled counts as missing, so callers decode it again.
        return mMemoryCache.get(key) != null && mMemoryCache.get(key).isRecycled() ? null : mMemoryCache.get(key);
    }

    //根据View(主要是ImageView)的宽和高来获取图片的缩略图
    private Bitmap decodeThumbBitmapForFile(String path, int viewWidth, int viewHeight) {
        //首先解码图片的尺寸，而不是图片
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass only reads the image's width and height into options.
        options.inJustDecodeBounds = true;
        //只解码图片边沿，获取宽高
        BitmapFactory.decodeFile(path, options);
        //利用计算的比例值获取压缩的图片对象
        options.inSampleSize = computeScale(options, viewWidth, viewHeight);
        options.inPreferredConfig = Bitmap.Config.RGB_565;

        //具体解码图片
        options.inJustDecodeBounds = false;
        // When the file reports a nonzero rotation, the sampled bitmap is passed to rotateBitmap
        // with that degree.
        int degree = PictureUtil.readPictureDegree(path);
        if(degree != 0) {
            Bitmap resizedBitmap = BitmapFactory.decodeFile(path, options);
            //旋转图片
            return PictureUtil.rotateBitmap(resizedBitmap, degree);
        }else {
            return BitmapFactory.decodeFile(path, options);
        }
    }

    //根据给定的view的宽度和高度计算图片的压缩值
    private int computeScale(BitmapFactory.Options options, int viewWidth, int viewHeight) {
        int inSampleSize = 1;
        // A zero width or height means no target size, so the image decodes at full size.
        if (viewWidth == 0 || viewHeight == 0) {
            return inSampleSize;
        }
        //img的大小
        int bitWidth = options.outWidth;
        int bitHeight = options.outHeight;
        //如果img大于view
        if (bitWidth > viewWidth || bitHeight > viewHeight) {
            // E.g. a 4000×3000 image for a 400×400 view gives round(10)=10 and round(7.5)=8, so
            // the larger value, 10, is used. A 500×500 image gives round(1.25)=1, so nothing is
            // reduced.
            int widthScale = Math.round((float) bitWidth / (float) viewWidth);
            int heightScale = Math.round((float) bitHeight / (float) viewHeight);
            //取宽高比例中较大的那个
            inSampleSize = widthScale > heightScale ? widthScale : heightScale;
        }
        return inSampleSize;
    }

    /**
     * Receives the decoded bitmap, which may be null, together with the file it was requested for.
     */
    public interface NativeImageCallBack {
        //图片加载完成后的回调
        public void onImageLoader(Bitmap bitmap, AndroidImageFile aif);
    }
}
