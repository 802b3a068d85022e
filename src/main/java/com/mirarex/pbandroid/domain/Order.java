/*
 * Serializable order record that keeps every value as text, prices and counts included, with no
 * parsing or validation; all fields start as empty strings. The country code, province code and
 * product id can be set but have no getters here. The operating-system text is not stored but
 * built on each call.
 */
package com.mirarex.pbandroid.domain;

import android.os.Build;

import java.io.Serializable;

/**
 * 订单信息，从下单界面传到付款界面
 */
public class Order implements Serializable {

	private static final long serialVersionUID = 1L;
	private String countryCode = "";
	private String provinceCode = "";
	private String cityCode = "";
	private String countyCode = "";
	private String postCode = "";
	private String email = "";
	private String addressDetail = "";
	private String consignee = "";
	private String mobile = "";
	/**
	 * Price and quantity stay strings, so any arithmetic on them needs parsing by the caller.
	 */
	private String orderitemprice = "";
	private String number = "";
	private String productId = "";
	private String createdtime = "";

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public void setProvinceCode(String provinceCode) {
		this.provinceCode = provinceCode;
	}

	public String getCityCode() {
		return cityCode;
	}

	public void setCityCode(String cityCode) {
		this.cityCode = cityCode;
	}

	public String getCountyCode() {
		return countyCode;
	}

	public void setCountyCode(String countyCode) {
		this.countyCode = countyCode;
	}

	public String getPostCode() {
		return postCode;
	}

	public void setPostCode(String postCode) {
		this.postCode = postCode;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getAddressDetail() {
		return addressDetail;
	}

	public void setAddressDetail(String addressDetail) {
		this.addressDetail = addressDetail;
	}

	public String getConsignee() {
		return consignee;
	}

	public void setConsignee(String consignee) {
		this.consignee = consignee;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getOrderitemprice() {
		return orderitemprice;
	}

	public void setOrderitemprice(String orderitemprice) {
		this.orderitemprice = orderitemprice;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public String getCreatedtime() {
		return createdtime;
	}

	public void setCreatedtime(String createdtime) {
		this.createdtime = createdtime;
	}

	// 手机操作系统
	public String getOs() {
		// Read from the running device on each call, so a deserialized Order reports the device
		// that calls it: "Android " followed by that device's release string.
		return "Android " + Build.VERSION.RELEASE;
	}
}
