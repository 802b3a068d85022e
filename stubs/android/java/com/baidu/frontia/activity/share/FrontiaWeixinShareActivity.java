/*
 * Stand-in for the Baidu Frontia SDK WeChat entry activity: WeChat opens it with its answer to a share;
 * handleIntent() passes that answer (success) to the waiting share listener.
 */
package com.baidu.frontia.activity.share;

import android.app.Activity;
import android.os.Bundle;

import com.baidu.frontia.api.FrontiaSocialShare;
import com.baidu.frontia.api.FrontiaSocialShareListener;

public class FrontiaWeixinShareActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handleIntent();
		finish();
	}

	/** Reports WeChat's answer to the waiting share; false when no share waits for one. */
	protected boolean handleIntent() {
		// This always reports success, whatever the intent holds, while the real activity reads
		// WeChat's answer from it.
		FrontiaSocialShareListener listener = FrontiaSocialShare.takeWeixinListener();
		if (listener == null)
			return false;
		listener.onSuccess();
		return true;
	}
}
