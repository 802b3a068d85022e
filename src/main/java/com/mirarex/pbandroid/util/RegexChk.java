/*
 * Static yes/no checks of an e-mail address, a mainland mobile number and a six-digit postcode,
 * each answering true only when its anchored pattern matches the whole string.
 */
package com.mirarex.pbandroid.util;

import java.util.regex.Pattern;

/**
 * 输入格式检查
 */
public class RegexChk {

	private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");
	// 大陆手机号：1开头，第二位3-9，共11位
	private static final Pattern CELL_PHONE = Pattern.compile("^1[3-9]\\d{9}$");
	// 邮编：6位数字
	private static final Pattern POSTCODE = Pattern.compile("^\\d{6}$");

	public static boolean checkEmail(String email) {
		return EMAIL.matcher(email).matches();
	}

	public static boolean checkCellPhone(String cellPhone) {
		return CELL_PHONE.matcher(cellPhone).matches();
	}

	public static boolean checkPostcode(String postCode) {
		return POSTCODE.matcher(postCode).matches();
	}
}
