package com.mirarex.pbandroid.alipay;

/**
 * 把商户账号ID、交易安全校验码和合作者身份ID（partner id），
 * 私钥、支付宝公钥规则写到该文件中。
 */
public final class Keys {

	// 商户的私钥
	public static String PRIVATE = "";

	// 商户账号ID
	public static String DEFAULT_SELLER = "";
	
	// 合作者身份ID（partner id）
	public static String DEFAULT_PARTNER = "";
	
	// 支付宝的公钥（支付宝客户端已提前存好）
	public static String PUBLIC = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCnxj/9qwVfgoUh/y2W89L6BkRAFljhNhgPdyPuBV64bfQNN1PjbCzkIM6qRdKBoLPXmKKMiFYnkd6rAoprih3/PrQEB/VsW8OoM8fxn67UDYuyBTqA23MML9q1+ilIZwBC2AQ2UBVOrFXfFl75p6/B5KsiNG9zpgmLCUYuLkxpLQIDAQAB";
}
