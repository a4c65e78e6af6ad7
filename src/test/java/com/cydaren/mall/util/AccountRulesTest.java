/*
 * Checks account rules without a server: the phone and email checks in ValidateHelper, and when
 * MyApp counts a user as signed in.
 */
package com.cydaren.mall.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cydaren.mall.MyApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {

	@Test
	public void mobileNumbersAndEmailsAreTold() {
		// Eleven digits starting with 1 pass; ten digits, a leading 2 or a letter each fail.
		assertTrue(ValidateHelper.validateMoblie("13800138000"));
		assertFalse(ValidateHelper.validateMoblie("1380013800"));
		assertFalse(ValidateHelper.validateMoblie("23800138000"));
		assertFalse(ValidateHelper.validateMoblie("1380013800a"));
		assertTrue(ValidateHelper.validateEmail("runner@mall.test"));
		assertFalse(ValidateHelper.validateEmail("runner@mall"));
		assertFalse(ValidateHelper.validateEmail("runner.mall.test"));
	}

	@Test
	public void aUserIsSignedInOnlyWithBothIdAndToken() {
		MyApp app = (MyApp) RuntimeEnvironment.getApplication();
		// Being signed in needs both id and token, the name may be null, and after signoutUser the
		// stored user no longer loads as signed in.
		app.saveUserInfo("1", null, "token");
		app.loadUser();
		assertTrue(app.bLogined);
		app.saveUserInfo("1", "name", null);
		app.loadUser();
		assertFalse(app.bLogined);
		app.saveUserInfo("1", "name", "token");
		app.signoutUser();
		app.loadUser();
		assertFalse(app.bLogined);
	}
}
