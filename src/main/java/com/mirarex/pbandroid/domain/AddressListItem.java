/*
 * Serializable name-and-code pair that Country, Province and City extend. Both fields start as
 * empty strings, and the setters store whatever they are given, null included.
 */
package com.mirarex.pbandroid.domain;

import java.io.Serializable;

/**
 * 地区列表中的一项：名称和编码
 */
public class AddressListItem implements Serializable {

	private static final long serialVersionUID = 1L;
	private String name = "";
	private String code = "";

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}
}
