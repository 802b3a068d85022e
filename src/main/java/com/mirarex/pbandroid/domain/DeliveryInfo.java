/*
 * Serializable holder for a delivery address: the recipient's contact fields, plus a region given
 * twice, once as display names (province, city, county) and once as the matching codes. It is a
 * plain bag of strings with no checks. The setters accept any value, null included, so a field is
 * only sure to be empty while it is untouched.
 */
package com.mirarex.pbandroid.domain;

import java.io.Serializable;

/**
 * 收货信息，未设置的项为空字符串
 */
public class DeliveryInfo implements Serializable {

	private static final long serialVersionUID = 1L;
	private String recipient = "";
	private String mobile = "";
	private String address = "";
	private String postCode = "";
	private String email = "";
	/**
	 * Each of these names pairs with the code field of the same region below, and nothing here
	 * keeps a name and its code in step.
	 */
	private String province = "";
	private String city = "";
	private String county = "";
	private String provinceCode = "";
	private String cityCode = "";
	private String countyCode = "";
	/**
	 * The country has a code but no name field.
	 */
	private String countryCode = "";

	public String getRecipient() {
		return recipient;
	}

	public void setRecipient(String recipient) {
		this.recipient = recipient;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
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

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getCounty() {
		return county;
	}

	public void setCounty(String county) {
		this.county = county;
	}

	public String getProvinceCode() {
		return provinceCode;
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

	public String getCountryCode() {
		return countryCode;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}
}
