/*
 * Signs text with RSA over a SHA-1 digest. The base64 key is decoded into a PKCS#8 spec and turned
 * into a private key, the content's UTF-8 bytes are signed, and the signature is base64-encoded
 * without line breaks.
 */
package com.mirarex.pbandroid.alipay;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

public class Rsa {

	private static final String SIGN_ALGORITHMS = "SHA1WithRSA";

	/** 用商户私钥（base64编码的PKCS#8）对内容签名，返回base64编码的签名 */
	public static String sign(String content, String privateKey) {
		try {
			PKCS8EncodedKeySpec priPKCS8 = new PKCS8EncodedKeySpec(Base64.decode(privateKey, Base64.DEFAULT));
			KeyFactory keyf = KeyFactory.getInstance("RSA");
			PrivateKey priKey = keyf.generatePrivate(priPKCS8);

			java.security.Signature signature = java.security.Signature.getInstance(SIGN_ALGORITHMS);
			signature.initSign(priKey);
			signature.update(content.getBytes("UTF-8"));
			return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Any failure, such as a key that does not decode or parse, is printed and gives a null
		// signature.
		return null;
	}
}
