/*
 * Normalizes phone numbers for anti-spam matching: one method strips a country prefix through
 * AntiSpamUtil, and the other builds a comparison key from the last eleven characters.
 */
package com.daldato.optimizer.engine.antispam;

import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import garvorio.AntiSpamUtil;

public class AntiSpamUtils {

	/**
	 * 去除号码前缀
	 */
	public static String stripPrefix(String strNumber) {
		// A null number is returned unchanged instead of being passed to AntiSpamUtil.
		if (strNumber != null) {
			strNumber = AntiSpamUtil.stripCountryPrefix(strNumber, null);
		}
		return strNumber;
	}

	/**
	 * 获取号码唯一标识
	 *
	 * @return 去除分隔符后号码的后11位，号码为空时返回null
	 */
	public static String getUniqueNumber(String strNumber) {
		// Separators are removed first. For example, "+1 (555) 123-4567" becomes "+15551234567",
		// which is 12 characters, so the last 11, "15551234567", are returned. An empty result
		// becomes null.
		String resultNumber = PhoneNumberUtils.stripSeparators(strNumber);
		if (TextUtils.isEmpty(resultNumber)) {
			resultNumber = null;
		} else if (resultNumber.length() > 11) {
			resultNumber = resultNumber
					.substring(resultNumber.length() - 11);
		}
		return resultNumber;
	}
}
