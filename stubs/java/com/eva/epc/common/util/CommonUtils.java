// Stand-in for the UI helper library the app uses: string and number helpers.
package com.eva.epc.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class CommonUtils
{
	private static final String[] SIZE_UNITS = {"B", "KB", "MB", "GB", "TB"};

	public static boolean isStringEmpty(String str)
	{
		return isStringEmpty(str, false);
	}

	public static boolean isStringEmpty(String str, boolean trim)
	{
		return str == null || (trim ? str.trim() : str).length() == 0;
	}

	public static int getIntValue(String str)
	{
		return getIntValue(str, 0);
	}

	public static int getIntValue(String str, int defaultValue)
	{
		try
		{
			return Integer.parseInt(str.trim());
		}
		catch (Exception e)
		{
			return defaultValue;
		}
	}

	public static long getLongValue(String str)
	{
		try
		{
			return Long.parseLong(str.trim());
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	/** Size in bytes as text with the largest fitting unit, e.g. "1.25MB". */
	public static String getConvenientFileSize(double bytes, int decimals)
	{
		int unit = 0;
		while (bytes >= 1024 && unit < SIZE_UNITS.length - 1)
		{
			bytes /= 1024;
			unit++;
		}
		return new BigDecimal(bytes).setScale(decimals, RoundingMode.HALF_UP).toPlainString() + SIZE_UNITS[unit];
	}
}
