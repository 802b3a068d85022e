/*
 * City entry of the address tree; its county list starts empty and is returned live, so callers
 * add counties to it directly.
 */
package com.mirarex.pbandroid.domain;

import java.util.ArrayList;
import java.util.List;

/**
 * 城市及其下属区县
 */
public class City extends AddressListItem {

	private static final long serialVersionUID = 1L;
	private List<County> counties = new ArrayList<County>();

	public List<County> getCounties() {
		return counties;
	}
}
