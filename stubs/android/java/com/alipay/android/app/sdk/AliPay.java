/*
 * Stand-in for the Alipay client SDK's AliPay class (com.alipay.android.app.sdk.AliPay), which hands a
 * signed order to the Alipay client and blocks until it answers. This stand-in answers at once, and
 * answers unpaid (resultStatus 4000); only a test's own call to answerNext makes the next pay answer
 * paid (9000) or cancelled (6001).
 */
package com.alipay.android.app.sdk;

import android.app.Activity;
import android.os.Handler;

public class AliPay {

	private static String nextStatus;
	private static String lastOrderInfo;

	/**
	 * Both arguments are ignored here, while the real AliPay shows its payment screens on this
	 * activity.
	 */
	public AliPay(Activity activity, Handler handler) {
	}

	/** The result text of the client: resultStatus={...};memo={...};result={...} */
	public String pay(String orderInfo) {
		String status;
		synchronized (AliPay.class) {
			lastOrderInfo = orderInfo;
			status = nextStatus == null ? "4000" : nextStatus;
			nextStatus = null;
		}
		String memo = status.equals("9000") ? "支付成功" : status.equals("6001") ? "用户中途取消" : "订单支付失败";
		return "resultStatus={" + status + "};memo={" + memo + "};result={" + (status.equals("9000") ? orderInfo
				+ "&success=\"true\"" : "") + "}";
	}

	/** For tests: the next pay answers with this resultStatus (9000 paid, 6001 cancelled), then unpaid again. */
	public static synchronized void answerNext(String resultStatus) {
		nextStatus = resultStatus;
	}

	/** For tests: the order info the last pay got. */
	public static synchronized String lastOrderInfo() {
		return lastOrderInfo;
	}
}
