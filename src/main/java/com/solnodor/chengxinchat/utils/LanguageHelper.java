/*
 * Reports whether the default locale is Chinese with country CN or with the Hans script, reading
 * the locale afresh on each call.
 */
package com.solnodor.chengxinchat.utils;

import java.util.Locale;

/**
 * 系统语言判断。
 */
public class LanguageHelper
{
	/**
	 * @return 系统当前语言是否为简体中文（中文且地区为中国大陆或使用简体字）
	 */
	public static boolean isChinese_SimplifiedChinese()
	{
		Locale locale = Locale.getDefault();
		return "zh".equals(locale.getLanguage())
				&& ("CN".equals(locale.getCountry()) || "Hans".equals(locale.getScript()));
	}
}
