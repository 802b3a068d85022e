/*
 * Lets the user share a book project's cover to WeChat friends, WeChat Moments, QZone or Sina
 * Weibo through the Frontia social-share SDK. onCreate reads a cover image path and a BookProject
 * from the intent extras, draws the cover onto a product-specific background and wires each
 * platform button to clickToUpload. The first request runs uploadFileRunnable on a worker thread.
 * That thread builds a preview image (mSquareImage) and an upload PNG, posts the PNG to the
 * share-upload server and passes the reply to handler on the main thread. When the reply reports
 * success, handler builds shareLinkUrl and sends the share to the chosen platform; later clicks
 * reuse that link and skip the upload. QshareListener's CompleteFlag lets a new WeChat or QZone
 * share start only after the previous one has reported back or the activity has resumed.
 */
package com.mirarex.pbandroid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.frontia.Frontia;
import com.baidu.frontia.api.FrontiaAuthorization.MediaType;
import com.baidu.frontia.api.FrontiaSocialShare;
import com.baidu.frontia.api.FrontiaSocialShareContent;
import com.baidu.frontia.api.FrontiaSocialShareListener;
import com.mirarex.pbandroid.domain.BookProject;
import com.mirarex.pbandroid.helper.UserHelper;
import com.mirarex.pbandroid.util.ConfigProperties;
import com.mirarex.pbandroid.util.FileUtil;
import com.mirarex.pbandroid.util.NetStatus;
import com.mirarex.pbandroid.util.PictureUtil;
import com.mirarex.pbandroid.view.JHProgressDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareActivity extends Activity {
	/**
	 * mSquareImage is the composited preview built once on the worker thread. WeChat and Weibo
	 * receive it as raw image data, and QZone receives it as a JPEG file.
	 */
	private Bitmap shareImage = null, mSquareImage = null;
	/**
	 * Path of the most recent JPEG written for QZone; it is deleted when replaced and again in
	 * onDestroy.
	 */
	private String shareImagePath = null;
	/**
	 * shareTextWithoutTitle serves as the Moments title and as the Weibo body; the other two
	 * strings serve WeChat friends and QZone.
	 */
	private String shareTitle, shareText,shareTextWithoutTitle;
	private String AppName;
	private Bitmap coverBitmap = null;
	/**
	 * Temporary cover file handed in by the caller; onDestroy deletes it.
	 */
	private String coverBitmapPath = "";
	/**
	 * Set by saveUploadShareFile and read straight after by uploadFileRunnable on the same thread.
	 */
	private String uploadFile = null;
	private JHProgressDialog pd;

	/**
	 * Platform of the last click, remembered so that handler knows where to share once the upload
	 * reply arrives.
	 */
	private String shareplatform;
	private final String WeiXinAppid = ConfigProperties.getWXAppId();
	private final String SINA_APP_KEY = ConfigProperties.getSinaAppId();
	private final String FrontiaAppKey = ConfigProperties.getFrontiaAppKey();

	private BookProject bookProject;
	private FrontiaSocialShareContent mImageContent;
	private FrontiaSocialShare mSocialShare;

	/**
	 * Stays null until the first successful upload; once it is set, clickToUpload shares directly
	 * without uploading again.
	 */
	private String shareLinkUrl = null;
	private final String QQAppId = ConfigProperties.getQQAppId();

	private String shareSuccessContent = null;
	private String shareFailureContent = null;
	private QshareListener qSharelistener = new QshareListener();
	
	private RelativeLayout rlShare = null;
	@Override
	protected void onResume() {
		super.onResume();
		// Re-enables sharing when the user comes back from the other app, so the buttons are not
		// left blocked if the SDK never calls back.
		if(qSharelistener!=null)
			qSharelistener.CompleteFlag = true;
	}

	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout follows the orientation this activity has requested, not the orientation of
		// the device.
		if (this.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
			setContentView(R.layout.share_activity);
		} else {
			setContentView(R.layout.share_activity_vertical);
		}

		Bundle bundle = getIntent().getExtras();
		coverBitmapPath = bundle.getString("coverBitmap");
		bookProject = (BookProject) bundle.getSerializable("BookProject");
		// coverBitmap must be decoded before createBackgroundBitmap runs two lines later, because
		// that method draws it.
		coverBitmap=BitmapFactory.decodeFile(coverBitmapPath);
		rlShare = (RelativeLayout) findViewById(R.id.llShare);
		BitmapDrawable bd = new BitmapDrawable(getResources(),createBackgroundBitmap());
		 rlShare.setBackgroundDrawable(bd);
	
		AppName = this.getString(R.string.app_name);

		// Category 2 uses the calendar wording; every other category falls back to the photobook
		// wording.
		if (bookProject.getBook().getProduct().getCategory()==2){
			shareTitle = this.getString(R.string.share_title_calendar);
			shareTextWithoutTitle=this.getString(R.string.calendar_share_content_without_title);
		}
		else{
			shareTitle = this.getString(R.string.share_title_photobook);
			shareTextWithoutTitle=this.getString(R.string.photobook_share_content_without_title);
		}
		shareText = this.getString(R.string.share_content_with_title);
		
		shareSuccessContent = this.getResources().getString(
				R.string.T_Share_Success);
		shareFailureContent = this.getResources().getString(
				R.string.T_Share_Fail);

		// AppName must be set before this call, because initFrotia registers it as the client
		// name.
		initFrotia();
		Button btnColse = (Button) this.findViewById(R.id.btnClose);
		btnColse.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ShareActivity.this.finish();
			}
		});

		Button btnWechat = (Button) this.findViewById(R.id.btnWechat);
		btnWechat.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				clickToUpload(MediaType.WEIXIN_FRIEND.toString());
			}
		});

		Button btnWechatMoments = (Button) this.findViewById(R.id.btnWechatMoments);
		btnWechatMoments.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				clickToUpload(MediaType.WEIXIN_TIMELINE.toString());
			}
		});

		Button btnQZone = (Button) this.findViewById(R.id.btnQZone);
		btnQZone.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The QZone button checks the flag before uploading; the WeChat buttons check it
				// inside shareToWechat instead.
				if (qSharelistener.CompleteFlag)
					clickToUpload(MediaType.QZONE.toString());
			}
		});

		Button btnWeibo = (Button) this.findViewById(R.id.btnWeibo);
		btnWeibo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				clickToUpload(MediaType.SINAWEIBO.toString());
			}
		});

	}

	/**
	 * Builds the preview for category 1 on the worker thread, and only when no usable preview
	 * exists yet. It loads the product's qZoneShare.png from assets and paints it as the base. It
	 * then warps a rectangle the size of the cover onto a fixed four-corner frame and draws the
	 * cover through that warp.
	 */
	private void createSquareBitmap(){
		Bitmap src = null;
		if(mSquareImage== null || mSquareImage.isRecycled()){

			try {
				InputStream is = this.getAssets().open("product-pid-" + bookProject.getBook().getProduct().getPid() + "/qZoneShare.png");

				src = BitmapFactory.decodeStream(is);
				is.close();
			} catch (IOException e) {
				// On any IOException, including a missing asset, the pictures_no drawable is
				// copied and used as the base instead, so src is never null below.
				if (src == null)
					src=((BitmapDrawable)this.getResources().getDrawable(R.drawable.pictures_no)).getBitmap().copy(Config.ARGB_8888, false);
			}
			int w=src.getWidth(),h=src.getHeight();
			int ww=coverBitmap.getWidth(),wh=coverBitmap.getHeight();
			// RGB_565 has no alpha channel, so any transparency in the asset is flattened.
			mSquareImage = Bitmap.createBitmap(w, h, Config.RGB_565);
			Canvas cv = new Canvas(mSquareImage);
			cv.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
			cv.drawBitmap(src, 0, 0, null);
			cv.save();
			// Map the cover rectangle onto the tilted frame of the background
			Matrix mMatrix = new Matrix();
			float[] array =new float[]{
				120,80,
				ww+120,80,
				ww+120,wh+80,
				120,wh+80
			};
			// The last argument is the point count: 8 floats >> 1 gives 4 corner pairs, so
			// setPolyToPoly builds a full perspective mapping.
			mMatrix.setPolyToPoly(array, 0, new float[]{ 
					120,28, 
					552,40,
					552, 592,
					120,540}, 0, array.length >> 1);
			cv.concat(mMatrix);
			// The draw position also passes through the matrix, so the cover's top-left lands
			// where (180,120) maps, not on the first target corner (120,28).
			cv.drawBitmap(coverBitmap,180,120, null);
			// The pixels are already in mSquareImage; this save/restore pair only changes the
			// canvas's matrix stack, and the canvas is then discarded.
			cv.save(Canvas.ALL_SAVE_FLAG);
			cv.restore();
			
			// Only the base is recycled; coverBitmap is still needed for the background and is
			// recycled in onDestroy.
			src.recycle();
		}
	}
	
	
	/**
	 * Calendar version of createSquareBitmap, using a .jpg asset and its own frame. The draw point
	 * (183,119) equals both the source origin and the first target corner, so the cover's top-left
	 * stays fixed while the other corners warp.
	 */
	private void saveSquareBitmapForCalendar(){
				Bitmap src = null;
				if(mSquareImage== null || mSquareImage.isRecycled()){

					try {
						InputStream is = this.getAssets().open("product-pid-" + bookProject.getBook().getProduct().getPid() + "/qZoneShare.jpg");

						src = BitmapFactory.decodeStream(is);
						is.close();
					} catch (IOException e) {
						if (src == null)
							src=((BitmapDrawable)this.getResources().getDrawable(R.drawable.pictures_no)).getBitmap().copy(Config.ARGB_8888, false);
					}
					int w=src.getWidth(),h=src.getHeight();
					int ww=coverBitmap.getWidth(),wh=coverBitmap.getHeight();
					mSquareImage = Bitmap.createBitmap(w, h, Config.RGB_565);
					Canvas cv = new Canvas(mSquareImage);
					cv.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
					cv.drawBitmap(src, 0, 0, null);
					cv.save();
					Matrix mMatrix = new Matrix();
					float[] array =new float[]{
						183,119,
						ww+183,119,
						ww+183,wh+119,
						183,wh+119
					};
					mMatrix.setPolyToPoly(array, 0, new float[]{ 
							183,119, 
							615,92,
							661, 458,
							224,505}, 0, array.length >> 1);
					cv.concat(mMatrix);
					cv.drawBitmap(coverBitmap,183,119, null);
					cv.save(Canvas.ALL_SAVE_FLAG);
					cv.restore();
					
					src.recycle();
				}
			}
	
	/**
	 * 保存图片
	 */
	private void saveBitmapForQZone(){
		// Writes mSquareImage as a JPEG at quality 90 so that QZone can receive it as a file URI,
		// then records the new path in shareImagePath.
		String fileFullName = Environment.getExternalStorageDirectory()
				+ "/mirarex/";
		File fileDir = new File(fileFullName);

		// Deletes every file whose path contains ".jpg" in this folder before writing, so older
		// share JPEGs do not pile up.
		for (File oldFile : fileDir.listFiles()) {
			if (oldFile.isFile() && oldFile.getPath().contains(".jpg")) {
				oldFile.delete();
			}
		}

		SimpleDateFormat df = new SimpleDateFormat("HH-mm-ss");
		// The name uses the time of day only; for example, 14:05:09 gives share14-05-09.jpg.
		String fileName = "share" + df.format(new Date()) + ".jpg";
		File f = new File(fileDir, fileName);
		if (f.exists()) {
			f.delete();
		}
		try {
			FileOutputStream out = new FileOutputStream(f);
			try {
				mSquareImage.compress(Bitmap.CompressFormat.JPEG, 90, out);
				out.flush();
			} finally {
				out.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Removes the file recorded by the previous call before the new path replaces it.
		if (shareImagePath != null && shareImagePath.length() > 0) {
			File LastFile = new File(shareImagePath);
			if (LastFile.exists())
				LastFile.delete();
		}
		shareImagePath = f.toString();
	}
	
	/**
	 * Renders the cover into a 640x620 PNG for the server upload. The PNG is named after the
	 * product pid, stores the result path in uploadFile and frees both bitmaps afterwards.
	 */
	@SuppressLint("SimpleDateFormat")
	private void saveUploadShareFile(){
		int width =640;
		int height = 620;
		
		// ARGB_8888 with nothing painted first, so everything outside the warped cover stays
		// transparent in the PNG.
		Bitmap uploadBitmap = Bitmap.createBitmap(width,height,Config.ARGB_8888);
		Paint paint = new Paint();
		paint.setAntiAlias(true);//抗锯齿
		paint.setFlags(Paint.ANTI_ALIAS_FLAG);
		Canvas cv = new Canvas(uploadBitmap);
		cv.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));

		// The flag true is passed through to CurlActivity.getCover unchanged; the returned bitmap
		// is recycled at the end of this method.
		Bitmap coverPager=CurlActivity.getCover(this, bookProject, true);
		int ww=coverPager.getWidth(),wh=coverPager.getHeight();
		Matrix mMatrix = new Matrix();
		
		// Only categories 1 and 2 draw a cover; any other category writes a fully transparent
		// image.
		if (bookProject.getBook().getProduct().getCategory() == 2){
			float[] array =new float[]{
				75,99,
				ww+75,99,
				ww+75,wh+99,
				75,wh+99
			};
			mMatrix.setPolyToPoly(array, 0, new float[]{ 
					75,99, 
					528,65,
					582, 453,
					120,500}, 0, array.length >> 1);
			cv.concat(mMatrix);
			cv.drawBitmap(coverPager,75,99, paint);
		}
		else if (bookProject.getBook().getProduct().getCategory() == 1){
			float[] array =new float[]{
				72,49,
				ww+72,49,
				ww+72,wh+49,
				72,wh+49
			};
			mMatrix.setPolyToPoly(array, 0, new float[]{ 
					72,49, 
					473,45,
					471, 548,
					72,503}, 0, array.length >> 1);
			cv.concat(mMatrix);
			cv.drawBitmap(coverPager,72,59, paint);
		}

		cv.save(Canvas.ALL_SAVE_FLAG);
		cv.restore();

		String fileFullName = Environment.getExternalStorageDirectory()
				+ "/mirarex/";
		File fileDir = new File(fileFullName);

		// Clears out older .png files in the folder before writing the new one.
		for (File oldFile : fileDir.listFiles()) {
			if (oldFile.isFile() && oldFile.getPath().contains(".png")) {
				oldFile.delete();
			}
		}

		// The name is the pid, then a yyyy-MM-dd-HH-mm-ss timestamp, then a random number from 0
		// to 9999, then ".png". For pid "7" this gives 7_<timestamp>_<n>.png, which keeps two
		// uploads within one second apart.
		String fileName = bookProject.getBook().getProduct().getPid();
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
		Random random = new Random(new Date().getTime());
		fileName += "_" + df.format(new Date()) +"_"+ String.valueOf(random.nextInt(10000)) + ".png";
		File f = new File(fileDir, fileName);
		try {
			FileOutputStream out = new FileOutputStream(f);
			try {
				uploadBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.flush();
			} finally {
				out.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		coverPager.recycle();
		uploadBitmap.recycle();
		
		// The path is recorded even if writing failed; the caller checks whether the file exists.
		uploadFile = f.getPath();
	}

	/**
	 * Builds the activity background on the main thread. It copies the product's bg_share.png into
	 * a new RGB_565 bitmap and, for categories 1 and 2, warps coverBitmap onto a tilted frame. Any
	 * other category gets the plain background. The source asset is recycled; the returned bitmap
	 * belongs to rlShare's drawable until onDestroy.
	 */
	private Bitmap createBackgroundBitmap(){
		Bitmap srcBitmap = PictureUtil.getBitmapFromAssetsFile(getApplicationContext(),
		"product-pid-" + bookProject.getBook().getProduct().getPid() + "/bg_share.png");
		int srcW=srcBitmap.getWidth(),srcH=srcBitmap.getHeight();
		Bitmap resultBitmap = Bitmap.createBitmap(srcW,srcH,Config.RGB_565);
		Canvas cv = new Canvas(resultBitmap);
		cv.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
		cv.drawBitmap(srcBitmap, 0, 0, null);
		cv.save();
		Matrix mMatrix = new Matrix();
		
		int coverW=coverBitmap.getWidth(), coverH=coverBitmap.getHeight();
		if (bookProject.getBook().getProduct().getCategory() == 1){
			float[] array =new float[]{
					20,20,
					coverW+20,20,
					coverW+20,coverH+20,
					20,coverH+20
			};
			mMatrix.setPolyToPoly(array, 0, new float[]{ 
					26,37,
	 				454,49,
					457, 600,
					26,549}, 0, array.length >> 1);
			cv.concat(mMatrix);
			// As in createSquareBitmap, (84,80) passes through the matrix, so the cover is placed
			// relative to the warped frame and not at its first corner.
			cv.drawBitmap(coverBitmap, 84, 80, null);
		}
		else if(bookProject.getBook().getProduct().getCategory() == 2){
			float[] srcP =new float[]{
				71,101,
				coverW+71,101,
				coverW+71,coverH+101,
				71,coverH+101
			};
			float[] desP = new float[]{ 
					71,100, 
					528,69,
					579, 455,
					120,500};
			mMatrix.setPolyToPoly(srcP, 0, desP, 0, srcP.length >> 1);
			cv.concat(mMatrix);
			cv.drawBitmap(coverBitmap,70,240, null);
		}
		cv.save(Canvas.ALL_SAVE_FLAG);
		cv.restore();
		srcBitmap.recycle();
		return resultBitmap;
	}

	/**
	 * mImageContent is one object reused by every platform, so each branch resets the title and
	 * content it needs. Friends get the title plus the full text. Moments get
	 * shareTextWithoutTitle as the title and an empty body. Nothing happens while an earlier
	 * WeChat or QZone share is still pending.
	 */
	private void shareToWechat(String platformName) {
		if (qSharelistener.getCompleteFlag()) {
			if (MediaType.WEIXIN_FRIEND.toString().equals(platformName)) {
				mImageContent.setTitle(shareTitle);
				mImageContent.setContent(shareText);
			} else if (MediaType.WEIXIN_TIMELINE.toString().equals(platformName)) {
				mImageContent.setTitle(shareTextWithoutTitle);
				mImageContent.setContent("");
			}

			mImageContent.setLinkUrl(shareLinkUrl);
			
			mImageContent.setImageData(mSquareImage);
			mSocialShare.share(mImageContent, platformName, qSharelistener, true);
			// The flag is cleared only after share() has been called; a callback or onResume sets
			// it back to true.
			qSharelistener.startShare();
		}
	}

	/**
	 * The title, text and link are set first as defaults, then each platform overrides the fields
	 * it needs.
	 */
	private void showShare(String platformName) {
		mImageContent.setTitle(shareTitle);
		mImageContent.setContent(shareText);
		mImageContent.setLinkUrl(shareLinkUrl);
		if (platformName.equals(MediaType.SINAWEIBO.toString())) {
			mImageContent.setContent(shareTextWithoutTitle);
			// Clears any file URI left over from an earlier QZone share, so that Weibo uses the
			// raw image data.
			mImageContent.setImageUri(null);
			mImageContent.setImageData(mSquareImage);
			// Weibo has its own listener, which never touches CompleteFlag, so Weibo shares are
			// not limited by a pending WeChat or QZone share.
			mSocialShare.share(mImageContent, MediaType.SINAWEIBO.toString(), new sinaWeibolistener(), true);
		} else if (platformName.equals(MediaType.QZONE.toString())) {
			mImageContent.setContent(shareText);
			saveBitmapForQZone();
			// Clears the image data so that only the file URI of the JPEG just written reaches
			// QZone.
			mImageContent.setImageData(null);
			mImageContent.setImageUri(Uri.parse("file://" + shareImagePath));
			shareToQZone();
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}

	@Override
	protected void onDestroy() {
		// Deletes the temporary cover file and the QZone JPEG, then recycles every bitmap this
		// activity created.
		File coverBitmapFile = new File(coverBitmapPath);
		if (coverBitmapFile.exists())
			coverBitmapFile.delete();
		if (shareImagePath != null && shareImagePath.length() > 0) {
			File LastFile = new File(shareImagePath);
			if (LastFile.exists())
				LastFile.delete();
		}
		if(coverBitmap!=null){
			coverBitmap.recycle();
		}
		if(shareImage!=null){
			shareImage.recycle();
		}
		if(mSquareImage!=null){
			mSquareImage.recycle();
		}
		BitmapDrawable bdShareBackground = (BitmapDrawable) rlShare.getBackground();
		// The background is detached from the view before its bitmap is recycled, so the view
		// never draws a recycled bitmap.
		rlShare.setBackgroundResource(0);
		bdShareBackground.setCallback(null);
		bdShareBackground.getBitmap().recycle();
		
		super.onDestroy();
	}

	public void initFrotia() {

		// Frontia must be initialised with the app key before getSocialShare is called.
		Frontia.init(this.getApplicationContext(), FrontiaAppKey);
		mSocialShare = Frontia.getSocialShare();
		mImageContent = new FrontiaSocialShareContent();

		mSocialShare.setContext(this);

		// The QQ app id serves both QZone and QQ friends; the WeChat id is registered under the
		// generic WEIXIN type, which covers the friend and Moments targets.
		mSocialShare.setClientId(MediaType.SINAWEIBO.toString(), SINA_APP_KEY);
		mSocialShare.setClientId(MediaType.QZONE.toString(), QQAppId);
		mSocialShare.setClientId(MediaType.QQFRIEND.toString(), QQAppId);

		mSocialShare.setClientId(MediaType.WEIXIN.toString(), WeiXinAppid);

		mSocialShare.setClientName(MediaType.SINAWEIBO.toString(), AppName);
		mSocialShare.setClientName(MediaType.QQFRIEND.toString(), AppName);

		mImageContent.setWXMediaObjectType(5);
	}

	/**
	 * QZone sharing goes through the QQ app, so the installed QQ is checked first. If QQ is
	 * missing or too old, a dialog with a single OK button explains why, and no share is sent.
	 */
	public void shareToQZone() {
		int searchResult = isAvilible(ShareActivity.this.getApplicationContext(), "com.tencent.mobileqq");
		if (searchResult != QQState.OK) {
			final Dialog dialog = new Dialog(this, R.style.JHDialog);
			dialog.setContentView(R.layout.dialog_general);

			Button buttonOK = (Button) dialog.findViewById(R.id.dialog_button_ok);
			Button buttonCancel = (Button) dialog.findViewById(R.id.dialog_button_cancel);
			TextView dialogTitle = (TextView) dialog.findViewById(R.id.dialog_title);
			TextView dialogMessage = (TextView) dialog.findViewById(R.id.dialog_message);

			buttonOK.setBackgroundResource(R.drawable.grey_style);
			buttonOK.setText(R.string.T_Ok);
			buttonCancel.setBackgroundResource(R.drawable.grey_style);
			buttonCancel.setVisibility(View.GONE);

			dialogTitle.setText(R.string.T_Remind_Text);
			// For any state other than the two checked here, the message keeps the layout's
			// default text.
			if (searchResult == QQState.NOQQ)
				dialogMessage.setText(this.getResources().getString(
						R.string.T_QQ_Not_Installed));
			else if (searchResult == QQState.VersionNotSupport)
				dialogMessage.setText(this.getResources().getString(
						R.string.T_QQ_Not_support));

			LayoutParams lp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp.setMargins(0, 0, 0, 0);
			buttonOK.setLayoutParams(lp);
			buttonOK.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			dialog.show();
			return;
		}

		if (qSharelistener.getCompleteFlag()) {
			mSocialShare.share(mImageContent,MediaType.QZONE.toString(), qSharelistener, true);
			qSharelistener.startShare();
		}
	}

	// Returns a QQState value: not installed, too old (version code below 90) or usable
	private int isAvilible(Context context, String packageName) {
		// The installed list is scanned in order, and the first entry with the exact package name
		// decides the result. A null list falls through to NOQQ. For example, versionCode 85
		// returns VersionNotSupport and versionCode 90 returns OK.
		final PackageManager packageManager = context.getPackageManager();
		List<PackageInfo> packageInfos = packageManager.getInstalledPackages(0);

		if (packageInfos != null) {
			for (int i = 0; i < packageInfos.size(); i++) {
				String packName = packageInfos.get(i).packageName;
				if (packName.equals(packageName)) {
					return packageInfos.get(i).versionCode < 90 ? QQState.VersionNotSupport
							: QQState.OK;
				}
			}
		}
		return QQState.NOQQ;
	}

	/**
	 * A single Toast is reused, so rapid messages replace the visible text instead of queueing up
	 * one after another.
	 */
	Toast toast = null;

	protected synchronized void showToast(String message) {
		if (toast == null)
			toast = Toast.makeText(getApplicationContext(), message,
					Toast.LENGTH_LONG);
		else
			toast.setText(message);
		toast.show();
	}

	/**
	 * Integer codes returned by isAvilible and compared in shareToQZone.
	 */
	private class QQState {
		public static final int NOQQ = 0;
		public static final int VersionNotSupport = 1;
		public static final int OK = 2;
	}

	/**
	 * Entry point for every platform button. Without a network it shows a toast and stops.
	 * Otherwise it remembers the platform. If no link exists yet, it shows a progress dialog and
	 * starts a new upload thread; handler dismisses the dialog and finishes the share. Once a link
	 * exists, it sends the share straight to the platform.
	 */
	private void clickToUpload(String platform) {
		if (NetStatus.getNetState(getApplicationContext()) == NetStatus.NET_NOT_PREPARE) {
			showToast(getResources().getString(R.string.T_Net_Not_Support));
			return;
		}

		shareplatform = platform;
		if (shareLinkUrl == null || shareLinkUrl.isEmpty()) {
			pd = JHProgressDialog.show(ShareActivity.this, null, this
					.getResources().getString(R.string.T_Loading_short));
			new Thread(uploadFileRunnable).start();
		}
		else{
			if (MediaType.WEIXIN_FRIEND.toString().equals(shareplatform)) {
				shareToWechat(MediaType.WEIXIN_FRIEND.toString());
			} else if (MediaType.WEIXIN_TIMELINE.toString().equals(shareplatform)) {
				shareToWechat(MediaType.WEIXIN_TIMELINE.toString());
			} else if (MediaType.QZONE.toString().equals(shareplatform)) {
				showShare(MediaType.QZONE.toString());
			} else if (MediaType.SINAWEIBO.toString().equals(shareplatform)) {
				showShare(MediaType.SINAWEIBO.toString());
			}
		}
	}

	/**
	 * Runs off the main thread, so it reports back only through handler and never touches views
	 * directly.
	 */
	private Runnable uploadFileRunnable = new Runnable() {
		// Connection timeout and socket read timeout, both in milliseconds, so 10 seconds each.
		int REQUEST_TIMEOUT = 10 * 1000;
		int SO_TIMEOUT = 10 * 1000;

		public void run() {
			// Only categories 1 and 2 build a preview; for other categories mSquareImage keeps its
			// earlier value.
			if (bookProject.getBook().getProduct().getCategory()==1)
				createSquareBitmap();
			else if(bookProject.getBook().getProduct().getCategory()==2)
				saveSquareBitmapForCalendar();
			saveUploadShareFile();
			File f = new File(uploadFile);
			// If the PNG was not written, a message carrying only an Error string is sent, so
			// handler still dismisses the progress dialog.
			if (!f.exists()) {
				Message msg = new Message();
				msg.getData().putString("Error", getResources().getString(R.string.T_upload_image_error));
				handler.sendMessage(msg);
			} else {
				BasicHttpParams httpParams = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParams,
						REQUEST_TIMEOUT);
				HttpConnectionParams.setSoTimeout(httpParams, SO_TIMEOUT);

				HttpClient httpclient = new DefaultHttpClient(httpParams);
				HttpPost httpPost = new HttpPost(
						ConfigProperties.getShareUploadUrl());
				UserHelper user = new UserHelper();
				// The stored user credentials are sent as plain request headers on every upload.
				httpPost.setHeader("username", user.getUserName());
				httpPost.setHeader("password", user.getPassword());

				Message msg = new Message();
				Bundle data = new Bundle();

				try {
					MultipartEntity multipartContent = new MultipartEntity();
					// The file goes up as a single block, so blockcrc and filecrc carry the same
					// CRC32 of the whole file; filesize is the length in bytes, and the file part
					// is named "a".
					multipartContent.addPart("blockcrc", new StringBody(FileUtil.getCRC32(f.getPath())));//blockcrc: 当前块的CRC校验码；
					multipartContent.addPart("filecrc", new StringBody(FileUtil.getCRC32(f.getPath())));
					multipartContent.addPart("filesize", new StringBody(String.valueOf(f.length())));
					multipartContent.addPart("a", new FileBody(f));
					httpPost.setEntity(multipartContent);

					HttpResponse response = httpclient.execute(httpPost);
					HttpEntity resEntity = response.getEntity();

					// With no response entity, the message carries neither "value" nor "Error".
					if (resEntity != null) {
						String res = EntityUtils.toString(resEntity,
								Charset.forName("UTF-8").toString());

						data.putString("value", res);
						resEntity.consumeContent();
					}
				} catch (UnsupportedEncodingException e) {
					data.putString("Error",
							getResources().getString(
									R.string.T_Net_Not_Support));
					e.printStackTrace();
				} catch (ClientProtocolException e) {
					data.putString("Error",
							getResources().getString(
									R.string.T_Net_Not_Support));
					e.printStackTrace();
				} catch (IOException e) {
					data.putString("Error",
							getResources().getString(
									R.string.T_Net_Not_Support));
					e.printStackTrace();
				} catch (ParseException e) {
					data.putString("Error",
							getResources().getString(
									R.string.T_Net_Not_Support));
					e.printStackTrace();
				} catch (Exception e) {
					data.putString("Error",
							getResources().getString(
									R.string.T_Net_Not_Support));
					e.printStackTrace();
				} finally {
					// The finally block always sends exactly one message per upload, whether it
					// succeeded or failed, and then shuts down the client's connections.
					msg.setData(data);
					handler.sendMessage(msg);

					httpclient.getConnectionManager().shutdown();
				}
			}
		}
	};

	/**
	 * The handler is created as a field when the activity is constructed on the main thread, so
	 * handleMessage runs on the UI thread, where dialogs, toasts and the SDK calls belong.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// The progress dialog is dismissed first, whatever the result.
			pd.dismiss();
			Bundle data = msg.getData();

			String error = data.getString("Error");
			if (error != null && !error.isEmpty())
				showToast(error);
			else {
				String result = data.getString("value");
				Log.d("ShareUpload", result);

				try {
					// The server reply must be JSON with a boolean "success" and, on success, a
					// string "fileurl".
					JSONObject response = new JSONObject(result);
					boolean isSuccess = response.getBoolean("success");
					if (isSuccess) {
						shareLinkUrl = ConfigProperties.getShareLinkUrl();
						// Replaces "{}" in the configured template with the pid, then appends
						// fileurl. For example, template "a/{}/b" with pid "7" and fileurl "x.png"
						// gives "a/7/bx.png".
						shareLinkUrl = shareLinkUrl.replace("{}", bookProject
								.getBook().getProduct().getPid())+response.getString("fileurl");
						if (MediaType.WEIXIN_FRIEND.toString().equals(shareplatform)) {
							shareToWechat(MediaType.WEIXIN_FRIEND.toString());
						}
						else if (MediaType.WEIXIN_TIMELINE.toString().equals(shareplatform)) {
							shareToWechat(MediaType.WEIXIN_TIMELINE.toString());
						}
						else if (MediaType.QZONE.toString().equals(shareplatform)) {
							showShare(MediaType.QZONE.toString());
						} else if (MediaType.SINAWEIBO.toString().equals(shareplatform)) {
							showShare(MediaType.SINAWEIBO.toString());
						}
					} else
						showToast(shareFailureContent);
				} catch (JSONException e) {
					e.printStackTrace();
					showToast(shareFailureContent);
				}
			}
		}
	};

	/**
	 * CompleteFlag is true while no share is pending. startShare clears it, and every SDK callback
	 * sets it again, as does onResume. This is what gates the WeChat and QZone buttons.
	 */
	private class QshareListener implements FrontiaSocialShareListener {
		private boolean CompleteFlag = true;

		public boolean getCompleteFlag() {
			return CompleteFlag;
		}

		public void startShare() {
			CompleteFlag = false;
		}

		@Override
		public void onCancel() {
			// A cancelled share re-enables the buttons without showing any toast.
			CompleteFlag = true;
			Log.e("share", "Cancel");
		}

		@Override
		public void onFailure(int errorCode, String errMessage) {
			CompleteFlag = true;
			Toast.makeText(ShareActivity.this, shareFailureContent,
					Toast.LENGTH_LONG).show();
			Log.e("share", "failure=" + errMessage);
		}

		@Override
		public void onSuccess() {
			CompleteFlag = true;
			Toast.makeText(ShareActivity.this, shareSuccessContent,
					Toast.LENGTH_LONG).show();
			Log.e("share", "Success");

		}
	}

	/**
	 * Weibo listener: it reports the outcome by toast and log only and keeps no state.
	 */
	private class sinaWeibolistener implements FrontiaSocialShareListener {

		@Override
		public void onCancel() {
			Log.e("share", "Cancel");
		}

		@Override
		public void onFailure(int errorCode, String errMessage) {
			Toast.makeText(ShareActivity.this, shareFailureContent,
					Toast.LENGTH_LONG).show();
			Log.e("share", "failure=" + errMessage);
		}

		@Override
		public void onSuccess() {
			Toast.makeText(ShareActivity.this, shareSuccessContent,
					Toast.LENGTH_LONG).show();
			Log.e("share", "Success");
		}
	}


}
