/*
 * Wraps the AliPay SDK call. A new AliPay is built for each payment from the stored activity and
 * handler, and the raw result text it returns, the form that Result parses, is handed back.
 */
package com.mirarex.pbandroid.alipay;

import android.app.Activity;
import android.os.Handler;

import com.alipay.android.app.sdk.AliPay;

/**
 * 把签好名的订单交给支付宝客户端，返回客户端的结果文本
 */
public class JHAlipay {

	private Activity mActivity;
	private Handler mHandler;

	public JHAlipay(Activity activity, Handler handler) {
		mActivity = activity;
		mHandler = handler;
	}

	/** 必须在非UI线程调用 */
	public String pay(String orderInfo) {
		AliPay alipay = new AliPay(mActivity, mHandler);
		return alipay.pay(orderInfo);
	}
}
