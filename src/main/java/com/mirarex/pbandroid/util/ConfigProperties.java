/*
 * Reads key-value settings from the classpath resource /config.properties and exposes each one
 * through its own static getter. Each getter calls getConfigProperties, which opens, parses and
 * closes the resource again, so nothing is cached and an edited file is picked up on the next
 * call. The keys cover server and upload addresses, payment and coupon endpoints, share links,
 * per-platform app keys, version checking and the mail account used to send error reports. A key
 * that is absent from the file gives null from its getter, because Properties.getProperty returns
 * null for unknown keys.
 */
package com.mirarex.pbandroid.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ConfigProperties {
	/**读取配置文件config.properties*/
	public static Properties getConfigProperties(){
		// A fresh Properties object is built on every call, so callers never share or mutate one
		// common instance.
		Properties props = new Properties();
		// The leading slash makes the lookup absolute from the classpath root rather than relative
		// to this class's package.
		InputStream in = ConfigProperties.class.getResourceAsStream("/config.properties");
		try {
			// If loading fails with an IOException, the trace is printed and the method still
			// returns whatever entries were read, possibly none.
			props.load(in);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// The stream is closed in finally so it is released whether or not load succeeded; the
			// null check covers a resource that was not found.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return props;
	}

    /**获取支付宝回调地址*/
    public static String getAliPayNotifyUrl(){
        // Every getter below follows this pattern: one full reload of the file followed by a
        // single key lookup.
        return getConfigProperties().getProperty("AliPayNotifyUrl");
    }

	/**获取订单服务器url*/
	public static String getOrderServerUrl(){
		return getConfigProperties().getProperty("OrderServer");
	}
	
	/**获取新订单数url*/
	public static String getOrderCountServerUrl(){
		return getConfigProperties().getProperty("OrderCountServer");
	}
	
	/**获取上传地址的url*/
	public static String getUploadServerUrl(){
		return getConfigProperties().getProperty("UploadServer");
	}

    /**获取当前上传商品成品图片的大小url*/
    public static String getUploadFinishedSizeUrl(){
        return getConfigProperties().getProperty("UploadFinishedSizeUrl");
    }

    /**获取最终上传图片的服务器地址*/
    public static String getUploadedWorkUrl(){
        return getConfigProperties().getProperty("UploadedWorkUrl");
    }

    /**获取查询订单url*/
    public static String getQueryOrderUrl(){
        return getConfigProperties().getProperty("QueryOrderUrl");
    }

    /**获取相关产品的详细信息url(产品规格和所有产品信息)*/
    public static String getProductPriceUrl(){
        return getConfigProperties().getProperty("GetProductPriceUrl");
    }

	/**获取错误报告发送email*/
	public static String getErrorMail(){
		return getConfigProperties().getProperty("ErrorEmail");
	}
	
	/**获取错误报告发送mailPassword*/
	public static String getErrorMailPwd(){
		return getConfigProperties().getProperty("ErrorEmailPwd");
	}

	/**获取错误报告发送mailReciver*/
	public static String getErrorMailReciver(){
		return getConfigProperties().getProperty("ReceiveEmail");
	}

	/**获取错误报告发送mailHost*/
	public static String getMailHost(){
		return getConfigProperties().getProperty("Host");
	}

    /**获取WeiXin app的id*/
    public static String getWXAppId(){
        return getConfigProperties().getProperty("WeiXinAppid");
    }

    /**获取Sina app的Key*/
    public static String getSinaAppId() {return getConfigProperties().getProperty("Sina_App_Key");  }

    /**获取百度分享key**/
    public static String getFrontiaAppKey() {return getConfigProperties().getProperty("FrontiaAppKey");}

    /**获取书本下载链接的前半段url，以/结尾**/
    public static String getShareLinkUrl() {return getConfigProperties().getProperty("ShareLinkUrl");}

    /**获取qq appKey**/
    public static String getQQAppId() {return getConfigProperties().getProperty("QQAppId");}

    /**获取文件上传服务器的Host，不包含端口号.服务器端的url和display的url是放在一起的。**/
    public static String getBlockUploadServerUrl() {return getConfigProperties().getProperty("BlockUploadServer");}

    /**获取优惠券url**/
    public static String getPreferential() {return getConfigProperties().getProperty("Preferential");}

    /**获取快捷支付地址**/
    public static String getQuickpay() {return getConfigProperties().getProperty("QuickPay");}

    /**获取混合支付地址**/
    public static String getMixPay() {return getConfigProperties().getProperty("MixPay");}

    /**获取取消代金券地址**/
    public static String getCancelCouponUrl() {return getConfigProperties().getProperty("CancelCoupon");}

    /**获取支付宝配置信息地址**/
    public static String getAlipayconfigsUrl() {return getConfigProperties().getProperty("Alipayconfigs");}

    /**获取上传至分享信息地址**/
    public static String getShareUploadUrl() {return getConfigProperties().getProperty("ShareUpload");}

    /**获取软件版本更新的地址**/
    public static String getVersionCheckUrl() {return getConfigProperties().getProperty("VersionCheck");}
}
