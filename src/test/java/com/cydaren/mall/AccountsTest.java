/*
 * Drives the sign-in, registration, password reset, account hub, password change and balance
 * screens through Robolectric against the test server. Each test runs the splash first, and after
 * a screen stores a user, app.loadUser() reads it back so the assertions see what was saved. Form
 * tests fix one field at a time and check that each click raises the alert for the first field
 * still wrong, which pins the order in which the screens validate.
 */
package com.cydaren.mall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class AccountsTest extends MallTestCase {

	/**
	 * The cast fails if the id belongs to a view that is not an EditText.
	 */
	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/**
	 * backto chooses where sign-in leads afterwards; the first test checks that 2 leads to the
	 * account hub.
	 */
	private SigninActivity signin(int backto) {
		return Robolectric.buildActivity(SigninActivity.class,
				new Intent(app, SigninActivity.class).putExtra("backto", backto)).setup().get();
	}

	@Test
	public void signInChecksTheFormStoresTheUserAndGoesWhereBacktoSays() {
		runSplash();
		SigninActivity form = signin(2);
		// With both fields empty, the need-input alert comes before any request is sent.
		assertEquals(form.getString(R.string.signin_alert_need_input),
				alertAfter(() -> form.findViewById(R.id.btn_login).performClick()));
		type(form, R.id.signin_username, "13800138000");
		// A wrong password reaches the server and comes back as the auth-failed alert.
		type(form, R.id.signin_password, "wrong");
		assertEquals(form.getString(R.string.signin_alert_auth_failed),
				alertAfter(() -> form.findViewById(R.id.btn_login).performClick()));
		type(form, R.id.signin_password, "123456");
		// The right password signs in in the background; the form then finishes and starts
		// MyXjActivity because backto was 2.
		form.findViewById(R.id.btn_login).performClick();
		waitFor(form::isFinishing);
		assertEquals(MyXjActivity.class.getName(), started(form).getComponent().getClassName());
		app.loadUser();
		assertTrue(app.bLogined);
		assertEquals("13800138000", app.userName);

		// From a second form, the forgot-password and register links start their screens. A
		// register result of 1 closes sign-in too, because registration leaves the new user signed
		// in, as the next test checks.
		SigninActivity pop = signin(0);
		pop.findViewById(R.id.btn_forgetpwd).performClick();
		assertEquals(ForgetPwdActivity.class.getName(), started(pop).getComponent().getClassName());
		pop.findViewById(R.id.btn_register).performClick();
		Intent register = shadowOf(pop).getNextStartedActivityForResult().intent;
		assertEquals(RegisterActivity.class.getName(), register.getComponent().getClassName());
		shadowOf(pop).receiveResult(register, 1, null);
		assertTrue(pop.isFinishing());
	}

	@Test
	public void registerChecksItsFieldsAndCreatesTheAccount() {
		runSplash();
		RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		type(reg, R.id.edit_zhanghao, "12345");
		assertEquals(reg.getString(R.string.register_alert_err_mobile), alertAfter(() -> reg.findViewById(R.id.btn_save).performClick()));
		type(reg, R.id.edit_zhanghao, "13900139000");
		type(reg, R.id.edit_pwd, "abc");
		assertEquals(reg.getString(R.string.register_alert_need_pwd), alertAfter(() -> reg.findViewById(R.id.btn_save).performClick()));
		type(reg, R.id.edit_pwd, "abcd");
		type(reg, R.id.edit_confirm_pwd, "abce");
		assertEquals(reg.getString(R.string.register_alert_confirm), alertAfter(() -> reg.findViewById(R.id.btn_save).performClick()));
		type(reg, R.id.edit_confirm_pwd, "abcd");
		// Success finishes with result 1 and leaves the new user stored and signed in.
		reg.findViewById(R.id.btn_save).performClick();
		waitFor(reg::isFinishing);
		assertEquals(1, shadowOf(reg).getResultCode());
		app.loadUser();
		assertEquals("13900139000", app.userName);
		assertTrue(app.bLogined);

		// Registering the same number again is refused, and the alert names the number.
		RegisterActivity again = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		type(again, R.id.edit_zhanghao, "13900139000");
		type(again, R.id.edit_pwd, "abcd");
		type(again, R.id.edit_confirm_pwd, "abcd");
		assertEquals(again.getString(R.string.register_alert_mobile_occupied, "13900139000"),
				alertAfter(() -> again.findViewById(R.id.btn_save).performClick()));
	}

	@Test
	public void resetPasswordSendsByTheInputsKindAndRefusesUnknownOrTooSoon() {
		runSplash();
		ForgetPwdActivity reset = Robolectric.buildActivity(ForgetPwdActivity.class).setup().get();
		type(reset, R.id.edit_zhanghao, "nobody");
		assertEquals(reset.getString(R.string.register_alert_err_mobile), alertAfter(() -> reset.findViewById(R.id.btn_save).performClick()));
		type(reset, R.id.edit_zhanghao, "runner@mall.test");
		assertEquals(reset.getString(R.string.forget_pwd_sent_email), alertAfter(() -> reset.findViewById(R.id.btn_save).performClick()));
		// An immediate second request for the same account is refused as too frequent.
		assertEquals(reset.getString(R.string.forget_pwd_alert_too_often), alertAfter(() -> reset.findViewById(R.id.btn_save).performClick()));
		type(reset, R.id.edit_zhanghao, "13700137000");
		// A well-formed number with no account behind it is refused, and the alert names the
		// number.
		assertEquals(reset.getString(R.string.forget_pwd_alert_mobile_not_used, "13700137000"),
				alertAfter(() -> reset.findViewById(R.id.btn_save).performClick()));
		type(reset, R.id.edit_zhanghao, "13800138000");
		assertEquals(reset.getString(R.string.forget_pwd_sent_sms), alertAfter(() -> reset.findViewById(R.id.btn_save).performClick()));
		// The positive button of the SMS alert closes the screen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(reset::isFinishing);
	}

	@Test
	public void myAccountOpensItsScreensAndSignsOut() throws Exception {
		runSplash();
		MyXjActivity signedOut = Robolectric.buildActivity(MyXjActivity.class).setup().get();
		assertEquals(SigninActivity.class.getName(), started(signedOut).getComponent().getClassName());

		signIn();
		MyXjActivity my = Robolectric.buildActivity(MyXjActivity.class).setup().get();
		assertEquals("13800138000", ((TextView) my.findViewById(R.id.uname)).getText().toString());
		// Each item is paired by index with the screen it must start, so the two arrays must keep
		// the same length and order.
		int[] items = {R.id.item_layout_my_order, R.id.item_layout_my_fav, R.id.item_layout_my_addr, R.id.item_layout_quan,
				R.id.item_layout_account_balance, R.id.item_layout_mod_pwd};
		Class<?>[] screens = {MyOrderActivity.class, MyFavActivity.class, AddrSelectActivity.class, QuanSelectActivity.class,
				AccountBalanceActivity.class, ModPwdActivity.class};
		for (int i = 0; i < items.length; i++) {
			my.findViewById(items[i]).performClick();
			assertEquals(screens[i].getName(), started(my).getComponent().getClassName());
		}
		// Call service starts ACTION_CALL with a tel: uri built from the service_number string.
		my.findViewById(R.id.item_layout_call_service).performClick();
		Intent call = started(my);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:" + my.getString(R.string.service_number), call.getDataString());
		// Sign-out goes home and clears the stored login, so loadUser then reads bLogined as
		// false.
		my.findViewById(R.id.btn_signout).performClick();
		assertEquals(HomeActivity.class.getName(), started(my).getComponent().getClassName());
		app.loadUser();
		assertFalse(app.bLogined);
	}

	@Test
	public void changingThePasswordChecksItsFieldsInOrder() throws Exception {
		runSplash();
		signIn();
		ModPwdActivity mod = Robolectric.buildActivity(ModPwdActivity.class).setup().get();
		assertEquals(mod.getString(R.string.mod_pwd_alert_old), alertAfter(() -> mod.findViewById(R.id.btn_save).performClick()));
		type(mod, R.id.edit_old_pwd, "123456");
		type(mod, R.id.edit_new_pwd, "123456789012345678901");
		assertEquals(mod.getString(R.string.register_alert_need_pwd), alertAfter(() -> mod.findViewById(R.id.btn_save).performClick()));
		type(mod, R.id.edit_new_pwd, "newpass");
		type(mod, R.id.edit_new_pwd_con, "newpas");
		assertEquals(mod.getString(R.string.register_alert_confirm), alertAfter(() -> mod.findViewById(R.id.btn_save).performClick()));
		type(mod, R.id.edit_old_pwd, "badold");
		type(mod, R.id.edit_new_pwd_con, "newpass");
		assertEquals(mod.getString(R.string.mod_pwd_failure), alertAfter(() -> mod.findViewById(R.id.btn_save).performClick()));
		type(mod, R.id.edit_old_pwd, "123456");
		// Success shows an alert, and the screen stays open until that alert is confirmed.
		assertEquals(mod.getString(R.string.mod_pwd_succ), alertAfter(() -> mod.findViewById(R.id.btn_save).performClick()));
		assertFalse(mod.isFinishing());
		confirm();
		assertTrue(mod.isFinishing());
		// The server now signs in with the new password; errorCode 0 is success.
		assertEquals(0, post("REQUEST_ENCRYPT", "loginname", "13800138000", "password", "newpass").getIntValue("errorCode"));
	}

	@Test
	public void theBalanceShowsAsYuanAndARejectedUserSignsInAgain() throws Exception {
		runSplash();
		signIn();
		AccountBalanceActivity balance = Robolectric.buildActivity(AccountBalanceActivity.class).setup().get();
		TextView shown = (TextView) balance.findViewById(R.id.txt_account_balance);
		waitFor(() -> shown.getText().length() > 0);
		assertEquals("50.0元", shown.getText().toString());

		// An encrypt value the server does not recognise makes the balance request fail as denied,
		// so the screen toasts and starts sign-in.
		app.saveUserInfo(app.userId, app.userName, "stale");
		AccountBalanceActivity rejected = Robolectric.buildActivity(AccountBalanceActivity.class).setup().get();
		waitFor(() -> shadowOf(rejected).peekNextStartedActivity() != null);
		assertEquals(SigninActivity.class.getName(), started(rejected).getComponent().getClassName());
		assertEquals(rejected.getString(R.string.alert_permission_denied), ShadowToast.getTextOfLatestToast());
	}
}
