/*
 * Province entry whose city list starts empty and is filled through the returned list.
 */
package com.mirarex.pbandroid.domain;

import java.util.ArrayList;
import java.util.List;

/**
 * 省份及其下属城市
 */
public class Province extends AddressListItem {

	private static final long serialVersionUID = 1L;
	private List<City> cities = new ArrayList<City>();

	public List<City> getCities() {
		return cities;
	}
}
