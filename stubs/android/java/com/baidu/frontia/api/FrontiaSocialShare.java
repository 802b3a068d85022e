/*
 * Stand-in for the Baidu Frontia SDK social share: keeps each share it is given (platform, the content as it was
 * then, client id and name) in a list a test can read. WeChat answers by opening the app's wxapi.WXEntryActivity,
 * which reports to the listener; the other platforms report success on the main thread.
 */
package com.baidu.frontia.api;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.baidu.frontia.api.FrontiaAuthorization.MediaType;

public class FrontiaSocialShare {

	/** One share as the platform got it. */
	public static class Share {
		public final String platform;
		public final String title;
		public final String content;
		public final String linkUrl;
		public final Bitmap imageData;
		public final Uri imageUri;
		public final int wxMediaObjectType;
		public final String clientId;
		public final String clientName;
		public final boolean flag;

		Share(String platform, FrontiaSocialShareContent c, String clientId, String clientName, boolean flag) {
			this.platform = platform;
			this.title = c.title;
			this.content = c.content;
			this.linkUrl = c.linkUrl;
			this.imageData = c.imageData;
			this.imageUri = c.imageUri;
			this.wxMediaObjectType = c.wxMediaObjectType;
			this.clientId = clientId;
			this.clientName = clientName;
			this.flag = flag;
		}
	}

	private static final List<Share> shares = new ArrayList<Share>();
	private static FrontiaSocialShareListener weixinListener;

	private Context context;
	private final Map<String, String> clientIds = new HashMap<String, String>();
	private final Map<String, String> clientNames = new HashMap<String, String>();

	public static synchronized List<Share> shares() {
		return new ArrayList<Share>(shares);
	}

	public static synchronized void clear() {
		shares.clear();
		weixinListener = null;
	}

	/** The listener of the WeChat share waiting for WeChat's answer, taken once. */
	public static synchronized FrontiaSocialShareListener takeWeixinListener() {
		FrontiaSocialShareListener l = weixinListener;
		weixinListener = null;
		return l;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public void setClientId(String platform, String id) {
		clientIds.put(platform, id);
	}

	public void setClientName(String platform, String name) {
		clientNames.put(platform, name);
	}

	public void share(FrontiaSocialShareContent content, String platform, final FrontiaSocialShareListener listener,
			boolean flag) {
		boolean weixin = platform.equals(MediaType.WEIXIN_FRIEND.toString())
				|| platform.equals(MediaType.WEIXIN_TIMELINE.toString());
		String clientId = clientIds.get(weixin ? MediaType.WEIXIN.toString() : platform);
		synchronized (FrontiaSocialShare.class) {
			shares.add(new Share(platform, content, clientId, clientNames.get(platform), flag));
			if (weixin)
				weixinListener = listener;
		}
		if (weixin) {
			// This starts the app's WXEntryActivity itself instead of handing the share to WeChat,
			// so no WeChat client takes part, unlike the real SDK.
			Intent intent = new Intent();
			intent.setClassName(context.getPackageName(), context.getPackageName() + ".wxapi.WXEntryActivity");
			if (!(context instanceof android.app.Activity))
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} else {
			// Nothing is sent to the platform here: every non-WeChat share succeeds on the main
			// thread, while the real SDK can end in onFailure or onCancel.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					listener.onSuccess();
				}
			});
		}
	}
}
