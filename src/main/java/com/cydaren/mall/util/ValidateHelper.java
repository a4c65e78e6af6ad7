/*
 * Checks mobile numbers and email addresses against fixed patterns; null input is refused rather
 * than thrown.
 */
package com.cydaren.mall.util;

import java.util.regex.Pattern;

public class ValidateHelper {
	// a mainland mobile number: 11 digits starting with 1
	private static final Pattern MOBILE = Pattern.compile("^1\\d{10}$");
	/**
	 * The domain needs at least one dot after the @, so a domain with no dot fails.
	 */
	private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");

	public static boolean validateMoblie(String mobile) {
		return mobile != null && MOBILE.matcher(mobile).matches();
	}

	public static boolean validateEmail(String email) {
		return email != null && EMAIL.matcher(email).matches();
	}
}
