/*
 * Root of the address tree; its province list starts empty and callers fill it by adding to the
 * returned list.
 */
package com.mirarex.pbandroid.domain;

import java.util.ArrayList;
import java.util.List;

/**
 * 国家及其下属省份
 */
public class Country extends AddressListItem {

	private static final long serialVersionUID = 1L;
	private List<Province> provinces = new ArrayList<Province>();

	public List<Province> getProvinces() {
		return provinces;
	}
}
