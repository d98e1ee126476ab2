/*
 * Input checks; isMobile accepts only an 11-digit mainland mobile number, so "13912345678" passes,
 * "12912345678" fails on the second digit and null gives false.
 */
package com.solnodor.chengxinchat.apputils;

import java.util.regex.Pattern;

/**
 * 输入校验。
 */
public class Validator
{
	// 中国大陆手机号：1开头，第二位3-9，共11位数字
	private final static Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");

	public static boolean isMobile(String str)
	{
		return str != null && MOBILE.matcher(str).matches();
	}
}
