package com.quarivik.collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;
import java.util.concurrent.Callable;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.quarivik.collection.fragment.LoginFragment;
import com.quarivik.collection.fragment.LoginTypsFragment;
import com.quarivik.collection.fragment.MainPageFragment;
import com.quarivik.collection.fragment.RegisterSecondFragment;
import com.quarivik.collection.fragment.NewMuseumFragment;
import com.quarivik.collection.fragment.SettingFragment;
import com.quarivik.collection.ui.CollectionApplication;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.wechat.friends.Wechat;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The account jobs (issue 3), each run from MainActivity against the stub server. */
public class AccountTest extends AppTest {

	// ------------------------------------------------------------------ helpers

	private void tab(int index) {
		((android.view.ViewGroup) activity.findViewById(R.id.bottom_lay)).getChildAt(index).performClick();
		idle();
	}

	private static View view(Fragment page, int id) {
		return page.getView().findViewById(id);
	}

	private void click(Fragment page, int id) {
		view(page, id).performClick();
		idle();
	}

	private static void type(Fragment page, int id, String text) {
		((EditText) view(page, id)).setText(text);
	}

	private void waitForToast(final String text) throws Exception {
		waitFor("the toast " + text, new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	private CollectionApplication app() {
		return activity.getBaseApplication();
	}

	/** From the museum tab, logged out, to the login page. */
	private LoginFragment loginPage() throws Exception {
		tab(1);
		click(page(LoginTypsFragment.class), R.id.region_or_login);
		return page(LoginFragment.class);
	}

	private void logIn(String phone, String password) throws Exception {
		LoginFragment login = loginPage();
		type(login, R.id.phone_edt, phone);
		type(login, R.id.pass_edt, password);
		click(login, R.id.login_btn);
	}

	private void waitForUser(final String name) throws Exception {
		waitFor("the user " + name, new Callable<Boolean>() {
			public Boolean call() {
				return app().getUserData() != null && name.equals(app().getUserData().getName());
			}
		});
	}

	/** Asks the stub server itself, as another client of the backend would. */
	private static void post(String path, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(form.getBytes("UTF-8"));
		Scanner in = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A");
		assertTrue(in.next().contains("\"code\":1"));
	}

	private void logOut() throws Exception {
		tab(1);
		view(page(NewMuseumFragment.class), R.id.setting_layout).performClick();
		idle();
		click(page(SettingFragment.class), R.id.loginout);
		page(MainPageFragment.class);
	}

	private boolean loading() {
		return activity.getSupportFragmentManager().findFragmentByTag("loading") != null;
	}

	private int menuSize() {
		return ((ListView) activity.findViewById(R.id.listView)).getAdapter().getCount();
	}

	// ------------------------------------------------------------------ jobs

	@Test
	public void logInWithPhoneAndPassword() throws Exception {
		server.addUser("13800000011", "secret", "老张");
		start();
		LoginFragment login = loginPage();
		click(login, R.id.login_btn);
		assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());
		type(login, R.id.phone_edt, "13800000011");
		type(login, R.id.pass_edt, "wrong");
		click(login, R.id.login_btn);
		waitForToast("手机号或密码错误");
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
		String id = server.addUser("13800000012", "secret", "老刘");
		String coins = server.addCategory("钱币");
		server.addCategory("瓷器");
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
		assertEquals("", app().getSharedPreferences(app().getPackageName(), 0).getString("userid", null));
		tab(1);
		page(LoginTypsFragment.class);
	}

	@Test
	public void thirdPartyLogInRegistersThenLogsIn() throws Exception {
		start();
		try {
			LoginFragment login = loginPage();
			click(login, R.id.wechat_lay); // nobody signed in to WeChat: the sign-in is called off
			assertTrue(activity.getOldFragment() instanceof LoginFragment);
			assertFalse(loading());
			assertNull(app().getUserData());
			String icon = server.baseUrl().replace("/api/", "/files/avatar_default.png");
			Platform.setTestIdentity(Wechat.NAME, "open-7", "union-7", "微信用户", icon, "m");
			click(login, R.id.wechat_lay);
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
			assertEquals(id, app().getUserData().getId());
			page(MainPageFragment.class);
		} finally {
			Platform.setTestIdentity(Wechat.NAME, null, null, null, null, null);
		}
	}
}
