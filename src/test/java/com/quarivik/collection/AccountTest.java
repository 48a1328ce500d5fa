/*
 * End-to-end account scenarios built on AppTest: registration, phone and password login, logout,
 * third-party login, forgotten and changed passwords, and phone and QQ binding. Each test seeds
 * the StubServer with users, then starts MainActivity either logged out or as a saved user. It
 * moves between fragments with small helpers and asserts on toasts, the application's UserData,
 * and what the server accepts afterwards. The helpers chain: loginPage and settings both start
 * from the museum tab, logIn builds on loginPage, and logOut builds on settings, so each helper
 * assumes the matching logged-out or logged-in state.
 */
package com.quarivik.collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Scanner;
import java.util.concurrent.Callable;

import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.quarivik.collection.data.UserData;
import com.quarivik.collection.fragment.AccountFragment;
import com.quarivik.collection.fragment.BindFragment;
import com.quarivik.collection.fragment.ChooseAddressCityFragment;
import com.quarivik.collection.fragment.ChooseAddressNationFragment;
import com.quarivik.collection.fragment.ChooseAddressProvinceFragment;
import com.quarivik.collection.fragment.ChooseFragment;
import com.quarivik.collection.fragment.ForgetPassWordFragment;
import com.quarivik.collection.fragment.LoginFragment;
import com.quarivik.collection.fragment.LoginTypsFragment;
import com.quarivik.collection.fragment.MainPageFragment;
import com.quarivik.collection.fragment.ModifyPasswordFragment;
import com.quarivik.collection.fragment.NewMuseumFragment;
import com.quarivik.collection.fragment.RegisterFirstFragment;
import com.quarivik.collection.fragment.RegisterSecondFragment;
import com.quarivik.collection.fragment.SettingFragment;
import com.quarivik.collection.fragment.WasBindFragment;
import com.quarivik.collection.ui.CollectionApplication;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The account jobs (issue 3), each run from MainActivity against the stub server. */
public class AccountTest extends AppTest {

	// ------------------------------------------------------------------ helpers

	private static View view(Fragment page, int id) {
		// Looks the id up inside the fragment's own view; this throws if that view is not created
		// yet.
		return page.getView().findViewById(id);
	}

	/**
	 * Sets the text directly rather than sending key events.
	 */
	private static void type(Fragment page, int id, String text) {
		((EditText) view(page, id)).setText(text);
	}

	private CollectionApplication app() {
		// The application comes from the activity under test, so it only exists after start or
		// startAs.
		return activity.getBaseApplication();
	}

	/** From the museum tab, logged out, to the login page. */
	private LoginFragment loginPage() throws Exception {
		// Tab 1 is the museum tab. While logged out it shows LoginTypsFragment, whose
		// region_or_login button opens the login page.
		tab(1);
		click(page(LoginTypsFragment.class), R.id.region_or_login);
		return page(LoginFragment.class);
	}

	private void logIn(String phone, String password) throws Exception {
		LoginFragment login = loginPage();
		type(login, R.id.phone_edt, phone);
		type(login, R.id.pass_edt, password);
		// There is no wait here: each caller waits for the outcome it expects, either a user or a
		// toast.
		click(login, R.id.login_btn);
	}

	private void waitForUser(final String name) throws Exception {
		waitFor("the user " + name, new Callable<Boolean>() {
			public Boolean call() {
				// Both the presence of a user and its name are checked, so a user left over from
				// an earlier login does not end the wait.
				return app().getUserData() != null && name.equals(app().getUserData().getName());
			}
		});
	}

	/** Asks the stub server itself, as another client of the backend would. */
	private static void post(String path, String form) throws Exception {
		// Posts the form straight to the server, not through the app, so data can be set up as
		// another client would. The \A delimiter makes next() read the whole reply, which must
		// report code 1.
		HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(form.getBytes("UTF-8"));
		Scanner in = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A");
		assertTrue(in.next().contains("\"code\":1"));
	}

	/** From the museum tab, logged in, to the settings page. */
	private SettingFragment settings() throws Exception {
		tab(1);
		// While logged in, the museum tab shows NewMuseumFragment, whose setting_layout opens
		// settings.
		click(page(NewMuseumFragment.class), R.id.setting_layout);
		return page(SettingFragment.class);
	}

	private void logOut() throws Exception {
		click(settings(), R.id.loginout);
		// The logout button returns to the home page, and the helper waits for it.
		page(MainPageFragment.class);
	}

	private AccountFragment accountPage() throws Exception {
		click(settings(), R.id.account_lay);
		return page(AccountFragment.class);
	}

	private boolean loading() {
		// The loading dialog is looked up by its fragment tag "loading"; non-null means it is
		// still attached.
		return activity.getSupportFragmentManager().findFragmentByTag("loading") != null;
	}

	private static byte[] fetch(String url) throws Exception {
		InputStream in = new URL(url).openStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// Reads until read returns -1, writing only the n bytes each call filled.
		for (int n; (n = in.read(buffer)) != -1;)
			out.write(buffer, 0, n);
		return out.toByteArray();
	}

	private int menuSize() {
		// Counts the rows of the category menu adapter, whose contents change with login state.
		return ((ListView) activity.findViewById(R.id.listView)).getAdapter().getCount();
	}

	// ------------------------------------------------------------------ jobs

	@Test
	public void registerByPhone() throws Exception {
		// A user already holding the first number makes the first code request fail with the
		// already-registered toast.
		server.addUser("13800000029", "taken", "老陈");
		start();
		// A 90 by 60 PNG placed in the device gallery becomes the avatar; at the end its bytes are
		// compared with the uploaded image.
		File avatar = devicePicture("DCIM/", "me.png", 90, 60, 0xc0392b);
		click(loginPage(), R.id.register_btn);
		RegisterFirstFragment first = page(RegisterFirstFragment.class);
		type(first, R.id.phone_edt, "13800000029");
		click(first, R.id.getCode);
		waitForToast("该手机号已注册");
		// After the refusal the code button must be usable again.
		assertTrue(view(first, R.id.getCode).isEnabled());
		type(first, R.id.phone_edt, "13800000021");
		click(first, R.id.getCode);
		waitFor("the code", new Callable<Boolean>() {
			public Boolean call() {
				return server.lastCode("13800000021") != null;
			}
		});
		// A deliberately wrong code: the real code with an x in front.
		type(first, R.id.code_edt, "x" + server.lastCode("13800000021"));
		type(first, R.id.pswd_edt, "newpass");
		click(first, R.id.regist_next);
		// With the agreement box unticked, next is refused locally with no server call, so the
		// toast can be read at once without waiting.
		assertEquals("请先阅读并同意用户协议", ShadowToast.getTextOfLatestToast());
		((CheckBox) view(first, R.id.checkBox)).setChecked(true);
		click(first, R.id.regist_next);
		// Once the box is ticked, the wrong code reaches the server and is refused there.
		waitForToast("验证码错误");
		type(first, R.id.code_edt, server.lastCode("13800000021"));
		click(first, R.id.regist_next);
		RegisterSecondFragment second = page(RegisterSecondFragment.class);
		type(second, R.id.nikename, "新藏家");
		click(second, R.id.woman);
		type(second, R.id.sign, "爱收藏");
		click(second, R.id.birthday);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((DatePicker) dialog.findViewById(R.id.birthday_picker)).updateDate(1990, 4, 3);
		dialog.findViewById(R.id.birthday_ok).performClick();
		click(second, R.id.city_layout);
		pickAddress(ChooseAddressNationFragment.class, "中国");
		pickAddress(ChooseAddressProvinceFragment.class, "广东省");
		pickAddress(ChooseAddressCityFragment.class, "深圳市");
		// The three picks fill the city label as nation, province and city, joined by spaces.
		assertEquals("中国 广东省 深圳市", ((TextView) view(page(RegisterSecondFragment.class), R.id.city)).getText().toString());
		click(second, R.id.add_lay);
		final ChooseFragment choose = page(ChooseFragment.class);
		final GridView grid = (GridView) view(choose, R.id.id_gridView);
		waitFor("the device's pictures", new Callable<Boolean>() {
			public Boolean call() {
				return grid.getAdapter() != null && grid.getAdapter().getCount() == 2; // the camera, then the picture
			}
		});
		// Position 1 is the picture, after the camera cell at 0. The tap goes to the image inside
		// the cell, which is what selects it.
		grid.getAdapter().getView(1, null, grid).findViewById(R.id.id_item_image).performClick();
		// The count button confirms the selection and returns to the second registration page.
		click(choose, R.id.id_total_count);
		page(RegisterSecondFragment.class);
		click(second, R.id.finish);
		waitForUser("新藏家");
		page(MainPageFragment.class);
		UserData user = app().getUserData();
		assertEquals("1990-05-03", user.getBirthday());
		// One concatenation checks country, province, city, signature and sex together; the
		// trailing 1 is the value stored for the woman choice made above.
		assertEquals("中国广东省深圳市爱收藏1", user.getCountry() + user.getProvince() + user.getCity() + user.getSign() + user.getSex());
		// The avatar is fetched back from the url the server returned and must match the device
		// file byte for byte.
		assertTrue(Arrays.equals(Files.readAllBytes(avatar.toPath()), fetch(user.getImage())));
		tab(1);
		assertTrue(texts(page(NewMuseumFragment.class).getView()).contains("新藏家"));
		// Logging out and back in with the chosen password proves the server created the account
		// with that password.
		logOut();
		logIn("13800000021", "newpass");
		waitForUser("新藏家");
	}

	@Test
	public void logInWithPhoneAndPassword() throws Exception {
		server.addUser("13800000011", "secret", "老张");
		start();
		LoginFragment login = loginPage();
		// Both fields are empty here, so the phone format check fails locally before any request
		// is sent.
		click(login, R.id.login_btn);
		assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());
		type(login, R.id.phone_edt, "13800000011");
		type(login, R.id.pass_edt, "wrong");
		click(login, R.id.login_btn);
		waitForToast("手机号或密码错误");
		// A rejected login must leave no user set.
		assertNull(app().getUserData());
		type(login, R.id.pass_edt, "secret");
		click(login, R.id.login_btn);
		waitForUser("老张");
		page(MainPageFragment.class);
		tab(1);
		assertTrue(texts(page(NewMuseumFragment.class).getView()).contains("老张"));
	}

	@Test
	public void logOutClearsTheUser() throws Exception {
		// addUser returns the new user's id, which the form below needs.
		String id = server.addUser("13800000012", "secret", "老刘");
		String coins = server.addCategory("钱币");
		server.addCategory("瓷器");
		// Marks only the coins category as owned, through the server's own endpoint, before the
		// app starts. Logged in, the menu then has three rows, and after logout it has four.
		post("editOwnParent", "uid=" + id + "&menu=" + URLEncoder.encode("[{\"id\":\"" + coins + "\",\"isOwn\":true}]", "UTF-8"));
		start();
		logIn("13800000012", "secret");
		waitForUser("老刘");
		waitFor("the user's menu", new Callable<Boolean>() {
			public Boolean call() {
				return menuSize() == 3;
			}
		});
		logOut();
		assertNull(app().getUserData());
		assertEquals(4, menuSize());
		// Logout blanks the saved user id to an empty string rather than removing it, so the null
		// default is not what comes back.
		assertEquals("", app().getSharedPreferences(app().getPackageName(), 0).getString("userid", null));
		tab(1);
		// Once logged out, the museum tab falls back to the login choice page.
		page(LoginTypsFragment.class);
	}

	@Test
	public void thirdPartyLogInRegistersThenLogsIn() throws Exception {
		start();
		try {
			LoginFragment login = loginPage();
			click(login, R.id.wechat_lay); // nobody signed in to WeChat: the sign-in is called off
			// A cancelled sign-in must leave the login page on top, with no loading dialog and no
			// user.
			assertTrue(activity.getOldFragment() instanceof LoginFragment);
			assertFalse(loading());
			assertNull(app().getUserData());
			String icon = server.baseUrl().replace("/api/", "/files/avatar_default.png");
			// Gives the platform a signed-in identity; its nickname and the gender m prefill the
			// registration page below.
			Platform.setTestIdentity(Wechat.NAME, "open-7", "union-7", "微信用户", icon, "m");
			click(login, R.id.wechat_lay);
			// The first sign-in with an identity the server does not know leads to registration
			// instead of a login.
			RegisterSecondFragment second = page(RegisterSecondFragment.class);
			assertEquals("微信用户", ((EditText) view(second, R.id.nikename)).getText().toString());
			assertTrue(((CheckBox) view(second, R.id.man)).isChecked());
			click(second, R.id.finish);
			waitForUser("微信用户");
			page(MainPageFragment.class);
			String id = app().getUserData().getId();
			assertEquals("微信用户", app().getUserData().getWeixin_name());
			logOut();
			click(loginPage(), R.id.wechat_lay);
			waitForUser("微信用户");
			// A second sign-in with the same identity logs straight into the account created
			// above, with the same id.
			assertEquals(id, app().getUserData().getId());
			page(MainPageFragment.class);
		} finally {
			// The identity is set statically on Platform, so it is cleared in finally to keep a
			// failure from leaking it into other tests.
			Platform.setTestIdentity(Wechat.NAME, null, null, null, null, null);
		}
	}

	@Test
	public void forgottenPassword() throws Exception {
		server.addUser("13800000031", "old", "老周");
		start();
		click(loginPage(), R.id.forgetPassword);
		final ForgetPassWordFragment forget = page(ForgetPassWordFragment.class);
		type(forget, R.id.phone_edt, "13800000039");
		click(forget, R.id.getCode);
		// A number that is not registered is refused, and the button stays enabled.
		waitForToast("该手机号未注册");
		assertTrue(view(forget, R.id.getCode).isEnabled());
		type(forget, R.id.phone_edt, "13800000031");
		click(forget, R.id.getCode);
		waitFor("the code and its countdown", new Callable<Boolean>() {
			public Boolean call() {
				// The code layout becoming visible marks two things: the code was sent and the
				// countdown started.
				return view(forget, R.id.code_layout).isShown();
			}
		});
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61)); // the code is still good after the countdown
		type(forget, R.id.code_edt, server.lastCode("13800000031"));
		click(forget, R.id.right);
		waitFor("the new password fields", new Callable<Boolean>() {
			public Boolean call() {
				return view(forget, R.id.pswd_layout).isShown();
			}
		});
		type(forget, R.id.pswd_edt, "fresh");
		type(forget, R.id.re_pswd_edt, "fresh2");
		click(forget, R.id.right);
		// Mismatched new passwords are refused locally, so the toast can be read without waiting.
		assertEquals("两次输入的新密码不一致", ShadowToast.getTextOfLatestToast());
		type(forget, R.id.re_pswd_edt, "fresh");
		click(forget, R.id.right);
		waitForToast("密码修改成功");
		// After the reset succeeds, the page returns to login, where the new password is tried.
		LoginFragment login = page(LoginFragment.class);
		type(login, R.id.phone_edt, "13800000031");
		type(login, R.id.pass_edt, "fresh");
		click(login, R.id.login_btn);
		waitForUser("老周");
	}

	@Test
	public void changePassword() throws Exception {
		// startAs logs in silently with the new user's id, which skips the login page.
		startAs(server.addUser("13800000041", "old", "老吴"));
		click(accountPage(), R.id.modify_pass);
		ModifyPasswordFragment modify = page(ModifyPasswordFragment.class);
		type(modify, R.id.used_pass_edt, "wrong");
		type(modify, R.id.new_pass_edt, "fresh");
		type(modify, R.id.re_new_pass_edt, "fresh");
		click(modify, R.id.right);
		// The server checks the old password and refuses the wrong one.
		waitForToast("原密码错误");
		type(modify, R.id.used_pass_edt, "old");
		click(modify, R.id.right);
		waitForToast("密码修改成功");
		// A successful change returns to the account page.
		page(AccountFragment.class);
		logOut();
		logIn("13800000041", "fresh");
		waitForUser("老吴");
	}

	@Test
	public void bindAPhone() throws Exception {
		// The user has no phone number, so the account page reports the phone as not bound.
		startAs(server.addUser(null, "unused", "老郑"));
		AccountFragment account = accountPage();
		assertEquals("未绑定", ((TextView) view(account, R.id.phone_binding_state)).getText().toString());
		click(account, R.id.phone_lay);
		BindFragment bind = page(BindFragment.class);
		type(bind, R.id.phone_edt, "13800000051");
		click(bind, R.id.getCode);
		waitForToast("验证码已发送");
		type(bind, R.id.code_edt, server.lastCode("13800000051"));
		click(bind, R.id.right); // no password yet
		waitForToast("请输入密码");
		type(bind, R.id.pswd_edt, "bound");
		click(bind, R.id.right);
		// Binding opens WasBindFragment showing the number, and the application's current user
		// gets the phone as well.
		WasBindFragment was = page(WasBindFragment.class);
		assertEquals("13800000051", ((TextView) view(was, R.id.target_phone)).getText().toString());
		assertEquals("13800000051", app().getUserData().getPhone());
		// The account page is opened again so its binding state is read fresh.
		account = accountPage();
		assertEquals("已绑定", ((TextView) view(account, R.id.phone_binding_state)).getText().toString());
		Platform.setTestIdentity(QQ.NAME, "qq-5", null, "企鹅", null, "m");
		try {
			click(account, R.id.qq_lay);
			waitForToast("QQ绑定成功");
		} finally {
			Platform.setTestIdentity(QQ.NAME, null, null, null, null, null);
		}
		// Once QQ is bound, its state label shows the platform nickname.
		assertEquals("企鹅", ((TextView) view(account, R.id.qq_binding_state)).getText().toString());
		logOut();
		// Logging in with the bound phone and the password set during binding proves the server
		// stored both.
		logIn("13800000051", "bound");
		waitForUser("老郑");
	}
}
