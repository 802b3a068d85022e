/*
 * Reads resultStatus from the raw text: for resultStatus={9000};memo={} the part
 * resultStatus={9000} yields 9000. A null text, or one with no such part, leaves the status empty,
 * so both checks return false.
 */
package com.mirarex.pbandroid.alipay;

/**
 * 支付宝客户端返回的结果，形如 resultStatus={9000};memo={...};result={...}
 */
public class Result {

	private String resultStatus = "";

	public Result(String rawResult) {
		if (rawResult == null) {
			return;
		}
		for (String part : rawResult.split(";")) {
			if (part.startsWith("resultStatus={") && part.endsWith("}")) {
				resultStatus = part.substring("resultStatus={".length(), part.length() - 1);
			}
		}
	}

	/** 9000：订单支付成功 */
	public boolean isPaySuccess() {
		return "9000".equals(resultStatus);
	}

	/** 6001：用户中途取消 */
	public boolean isCanceled() {
		return "6001".equals(resultStatus);
	}
}
