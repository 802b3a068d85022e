/*
 * Delegates intent handling to the Frontia Weixin share superclass, logs its boolean result under
 * tag WXEntry, and returns that result unchanged.
 */
package com.mirarex.pbandroid.wxapi;

import android.util.Log;

import com.baidu.frontia.activity.share.FrontiaWeixinShareActivity;

public class WXEntryActivity extends FrontiaWeixinShareActivity {
	@Override
    protected boolean handleIntent() {
        if (super.handleIntent()) {
            Log.d("WXEntry","true");
            return true;
        }
        else
        {
            Log.d("WXEntry","false");
            return false;
        }
    }
}
