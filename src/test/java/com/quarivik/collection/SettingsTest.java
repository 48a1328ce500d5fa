/*
 * Robolectric tests that drive the settings screens end to end against the stub server held by
 * AppTest. Each test seeds the server, calls start, logs in through the museum tab and opens
 * SettingFragment, then clicks views and waits for toasts, fragments or server state. The private
 * helpers share the inherited activity and server. login must run after start and before
 * openSettings, because the settings entry is reached from the museum tab of a signed-in user.
 * Dialog fragments are looked up under the fragment manager tag "up", which both dialog and
 * assertNotShown read.
 */
package com.quarivik.collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.zip.ZipFile;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quarivik.collection.fragment.LoginFragment;
import com.quarivik.collection.fragment.LoginTypsFragment;
import com.quarivik.collection.fragment.MainPageFragment;
import com.quarivik.collection.fragment.NewMuseumFragment;
import com.quarivik.collection.fragment.SecretFragment;
import com.quarivik.collection.fragment.SettingFragment;
import com.quarivik.collection.fragment.SuggestFragment;
import com.quarivik.collection.fragment.UpdateFragment;
import com.quarivik.collection.fragment.WebViewFragment;
import com.solrolin.framework.UpdateUtil;

import org.junit.Test;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;

/**
 * Issue 8, the settings jobs, each from MainActivity through SettingFragment to the stub server:
 * sound and phone secrecy (1043, shown again at the next 1002 login), feedback (1041), the image
 * cache's size and clearing, sharing the app, the version line and update check (11001, download,
 * installer), and the about and terms pages.
 */
@LazyApplication(LazyLoad.ON) // the application, and its update check, start with the app, after the server is seeded
public class SettingsTest extends AppTest {

	/**
	 * Toggles sound in settings and two privacy boxes in SecretFragment, then logs out and back
	 * in. This proves the values come back from the server at login, not from local state: sound
	 * starts checked, so one click stores isHaveSound as false.
	 */
	@Test
	public void soundAndPhoneSecrecyAreKeptByTheServerAndShownAtTheNextLogin() throws Exception {
		server.addUser("13800000011", "secret", "老张");
		start();
		login("13800000011", "secret");
		SettingFragment settings = openSettings();
		CheckBox sound = (CheckBox) settings.getView().findViewById(R.id.sound);
		assertTrue(sound.isChecked()); // the server's default
		sound.performClick();
		waitForToast("设置成功");
		assertFalse(activity.getBaseApplication().getUserData().isHaveSound());

		ShadowToast.reset();
		settings.getView().findViewById(R.id.secret_lay).performClick();
		SecretFragment secret = shown(SecretFragment.class);
		assertTrue(((CheckBox) secret.getView().findViewById(R.id.phone_all_check)).isChecked());
		secret.getView().findViewById(R.id.people_private_check).performClick();
		waitForToast("设置成功");
		// another box, and back before the app has the server's answer: the server keeps the box shown
		secret.getView().findViewById(R.id.phone_people_check).performClick();
		// Polls for at most 500 × 20 ms, ten seconds, until the server itself holds phone_setting
		// 1, so the next click goes out only after the first change has landed. On timeout the
		// loop ends quietly and the waitFor below does the asserting.
		for (int i = 0; i < 500 && !phoneSetting(1); i++)
			Thread.sleep(20);
		secret.getView().findViewById(R.id.people_private_check).performClick();
		// The server must end at 2, the value the re-login check below reads back through
		// getPhone_setting.
		waitFor("the box shown, on the server", () -> phoneSetting(2));
		idle();
		secret.getView().findViewById(R.id.left).performClick();
		settings = shown(SettingFragment.class);

		// Logging out leads back to the home page, and the next login fetches the user again, so
		// the assertions that follow see only what the server stored.
		settings.getView().findViewById(R.id.loginout).performClick();
		shown(MainPageFragment.class);
		login("13800000011", "secret");
		assertFalse(activity.getBaseApplication().getUserData().isHaveSound());
		assertEquals(2, activity.getBaseApplication().getUserData().getPhone_setting());
		settings = openSettings();
		assertFalse(((CheckBox) settings.getView().findViewById(R.id.sound)).isChecked());
		settings.getView().findViewById(R.id.secret_lay).performClick();
		secret = shown(SecretFragment.class);
		assertTrue(((CheckBox) secret.getView().findViewById(R.id.people_private_check)).isChecked());
		assertFalse(((CheckBox) secret.getView().findViewById(R.id.phone_all_check)).isChecked());
	}

	/**
	 * A blank entry of two spaces is refused with a toast and never reaches the server. A filled
	 * entry is stored with its contact and with the class name of the screen it came from, here
	 * SettingFragment.
	 */
	@Test
	public void feedbackReachesTheServerAndAnEmptyOneIsRefused() throws Exception {
		server.addUser("13800000012", "secret", "小赵");
		start();
		login("13800000012", "secret");
		openSettings().getView().findViewById(R.id.suggest_lay).performClick();
		SuggestFragment suggest = shown(SuggestFragment.class);
		View send = suggest.getView().findViewById(R.id.right);
		((EditText) suggest.getView().findViewById(R.id.suggest_content)).setText("  ");
		send.performClick();
		assertEquals("请输入反馈内容", ShadowToast.getTextOfLatestToast());
		assertTrue(server.suggestions().isEmpty());

		((EditText) suggest.getView().findViewById(R.id.suggest_content)).setText("希望能按年代排序");
		((EditText) suggest.getView().findViewById(R.id.suggest_contact_connect)).setText("qq 12345");
		send.performClick();
		waitForToast("感谢您的反馈");
		// A successful send closes the feedback screen and returns to settings.
		shown(SettingFragment.class);
		List<Map<String, Object>> saved = server.suggestions();
		assertEquals(1, saved.size());
		assertEquals("希望能按年代排序", saved.get(0).get("content"));
		assertEquals("qq 12345", saved.get(0).get("contact"));
		assertEquals(SettingFragment.class.getName(), saved.get(0).get("class"));
	}

	/**
	 * Seeds two products so the home page fills the image loader's disc cache. The test then
	 * checks the settings label against the total size of the cached files, and checks that
	 * clicking the label empties the directory.
	 */
	@Test
	public void theImageCacheSizeIsShownAndCleared() throws Exception {
		String owner = server.addUser("13800000013", "secret", "老钱");
		String coins = server.addCategory("钱币");
		server.addProduct(owner, "银元", coins, null);
		server.addProduct(owner, "铜钱", coins, null);
		start();
		// Asks the disc cache for the file of an arbitrary key only to learn the cache directory;
		// that file need not exist.
		final File dir = ImageLoader.getInstance().getDiscCache().get("x").getParentFile();
		waitFor("the images in the disc cache", new Callable<Boolean>() {
			public Boolean call() {
				return dir.listFiles().length >= 3; // the banner and two treasures
			}
		});
		login("13800000013", "secret");
		final SettingFragment settings = openSettings();
		final TextView cache = (TextView) settings.getView().findViewById(R.id.cache);
		// Sums the file sizes the same way the label should, after login, so images loaded
		// meanwhile are counted too.
		long bytes = 0;
		for (File f : dir.listFiles())
			bytes += f.length();
		assertTrue(bytes > 0);
		String shown = cache.getText().toString();
		// Above 1024 bytes the label shows whole kilobytes, otherwise raw bytes. For example, 5000
		// bytes shows as 4K by integer division, and exactly 1024 shows as 1024byte.
		assertEquals(bytes > 1024 ? bytes / 1024 + "K" : bytes + "byte", shown);
		settings.getView().findViewById(R.id.cache_layout).performClick();
		// Clearing finishes later than the click, so the test polls the label for 0byte before it
		// checks the directory.
		waitFor("the cleared cache", new Callable<Boolean>() {
			public Boolean call() {
				return cache.getText().toString().equals("0byte");
			}
		});
		assertEquals(0, dir.listFiles().length);
	}

	@Test
	public void theAppIsSharedThroughWechat() throws Exception {
		server.addUser("13800000014", "secret", "小孙");
		start();
		login("13800000014", "secret");
		final Platform wechat = ShareSDK.getPlatform(Wechat.NAME);
		final Platform.ShareParams before = wechat.getLastShareParams();
		openSettings().getView().findViewById(R.id.shareLay).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.weixin).performClick();
		// The params are compared by reference with those from before the click, so any new share
		// ends the wait, even one with equal content.
		waitFor("the share", new Callable<Boolean>() {
			public Boolean call() {
				return wechat.getLastShareParams() != before;
			}
		});
		Platform.ShareParams p = wechat.getLastShareParams();
		assertEquals("收藏馆——你的私人博物馆", p.getTitle());
		assertEquals("我在用收藏馆，快来一起晒晒你的宝贝吧！", p.getText());
		assertEquals("http://www.app-host.example/share/share", p.getUrl());
		// The shared image must be a non-empty file on disk.
		assertTrue(new File(p.getImagePath()).length() > 0);
		// Choosing a target also dismisses the share dialog.
		assertFalse(dialog.isShowing());
	}

	/**
	 * The server's only version is no newer than the app. The start-up check therefore stores a
	 * result without showing the dialog, while the check from settings shows an up-to-date notice
	 * with the confirm button hidden.
	 */
	@Test
	public void withNoNewerVersionTheCheckSaysSo() throws Exception {
		server.addVersion(1, "1.0", "当前版本", false);
		server.addUser("13800000015", "secret", "老周");
		start();
		// Waiting for UpdateUtil to hold a result proves the start-up check ran, so the
		// assertNotShown below is meaningful.
		waitFor("the check at start", new Callable<Boolean>() {
			public Boolean call() {
				return UpdateUtil.getInstance(activity.getBaseApplication()).getUpdata() != null;
			}
		});
		idle();
		assertNotShown(UpdateFragment.class); // it tells of no update only when asked
		login("13800000015", "secret");
		SettingFragment settings = openSettings();
		// The label reads v1.1.0 while the server's entry is named 1.0, so the label is not taken
		// from that entry.
		assertEquals("当前版本 v1.1.0",
				((TextView) settings.getView().findViewById(R.id.version_name)).getText().toString());
		settings.getView().findViewById(R.id.check_new_version_layout).performClick();
		UpdateFragment update = dialog(UpdateFragment.class);
		assertEquals("温馨提示\n您的版本已经是最新的了！",
				((TextView) update.getView().findViewById(R.id.new_version_title)).getText().toString());
		assertEquals(View.GONE, update.getView().findViewById(R.id.enter).getVisibility());
	}

	/**
	 * Version 3 makes the start-up check offer an update. After the user puts it off, the test
	 * asks again from settings and confirms. It then expects the package saved as "apk" in
	 * external storage and passed to the installer by an ACTION_VIEW intent.
	 */
	@Test
	public void aNewerVersionIsDownloadedAndHandedToTheInstaller() throws Exception {
		server.addVersion(3, "1.2", "新增拍卖频道", false);
		server.addUser("13800000016", "secret", "小吴");
		// The download is expected in the external storage directory, so that storage is marked
		// mounted before start.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		start();
		// the check at start shows the dialog; the user puts it off
		UpdateFragment update = dialog(UpdateFragment.class);
		update.getView().findViewById(R.id.cancle).performClick();
		idle();
		assertNotShown(UpdateFragment.class);

		login("13800000016", "secret");
		openSettings().getView().findViewById(R.id.check_new_version_layout).performClick();
		update = dialog(UpdateFragment.class);
		List<String> shown = texts(update.getView());
		assertTrue(shown.toString(), shown.contains("更新内容：\n新增拍卖频道"));
		assertTrue(shown.toString(), shown.contains("最新版本：v3"));

		// Robolectric cannot read an APK's certificates: tell its package manager what the
		// downloaded file holds (the app's own package, signed alike).
		PackageManager pm = activity.getPackageManager();
		Signature signature = new Signature("cafe");
		shadowOf(pm).getInternalMutablePackageInfo(activity.getPackageName()).signatures = new Signature[] { signature };
		PackageInfo archive = new PackageInfo();
		archive.packageName = activity.getPackageName();
		archive.signatures = new Signature[] { signature };
		final File apk = new File(Environment.getExternalStorageDirectory(), "apk");
		// The archive info is registered under the exact absolute path the file is expected at.
		// Any other path would have no info registered for it.
		shadowOf(pm).setPackageArchiveInfo(apk.getAbsolutePath(), archive);

		// The security manager is swapped only around the click and the wait. The finally block
		// restores it, so later tests run under the old manager even if the wait fails.
		SecurityManager old = System.getSecurityManager();
		System.setSecurityManager(new NoExit()); // the app ends its process after handing on the package
		try {
			update.getView().findViewById(R.id.enter).performClick();
			waitFor("the installer", new Callable<Boolean>() {
				public Boolean call() {
					return shadowOf(activity).peekNextStartedActivity() != null;
				}
			});
		} finally {
			System.setSecurityManager(old);
		}
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(apk.getAbsolutePath(), install.getData().getPath());
		// Reads the first whitespace-delimited token of version.txt inside the saved file.
		ZipFile zip = new ZipFile(apk); // the server's package of version 1.2
		assertEquals("1.2", new Scanner(zip.getInputStream(zip.getEntry("version.txt")), "UTF-8").next());
		zip.close();
	}

	/**
	 * Both entries open WebViewFragment with a different page and title. The back button must
	 * return to SettingFragment before the second entry is clicked.
	 */
	@Test
	public void aboutAndTermsOpenTheirPages() throws Exception {
		server.addUser("13800000017", "secret", "老郑");
		start();
		login("13800000017", "secret");
		openSettings().getView().findViewById(R.id.about_lay).performClick();
		WebViewFragment web = shown(WebViewFragment.class);
		assertEquals("http://www.app-host.example/index/convention", lastUrl(web));
		assertEquals("关于我们", ((TextView) web.getView().findViewById(R.id.title)).getText().toString());
		web.getView().findViewById(R.id.left).performClick();
		shown(SettingFragment.class).getView().findViewById(R.id.term_lay).performClick();
		web = shown(WebViewFragment.class);
		assertEquals("http://www.app-host.example/index/term", lastUrl(web));
		assertEquals("用户协议", ((TextView) web.getView().findViewById(R.id.title)).getText().toString());
	}

	// ------------------------------------------------------------------ helpers

	private static String lastUrl(WebViewFragment web) {
		// Returns the URL the shadow WebView was last asked to load, which shows the requested
		// page without any real loading.
		return shadowOf((WebView) web.getView().findViewById(R.id.webView)).getLastLoadedUrl();
	}

	/** Whether the server holds value as the signed-in user's phone_setting. */
	private boolean phoneSetting(int value) throws Exception {
		// Queries the server's getUserData directly over HTTP, bypassing the app, so the result is
		// what the server stored. The \A delimiter reads the whole reply as one token, and the
		// match is a plain substring test on the JSON text.
		String id = activity.getBaseApplication().getUserData().getId();
		try (Scanner in = new Scanner(new URL(server.baseUrl() + "getUserData?userid=" + id).openStream(), "UTF-8")) {
			return in.useDelimiter("\\A").next().contains("\"phone_setting\":" + value);
		}
	}

	/** Logs in from the museum tab with phone and password (1002). */
	private void login(String phone, String password) throws Exception {
		((ViewGroup) activity.findViewById(R.id.bottom_lay)).getChildAt(1).performClick();
		shown(LoginTypsFragment.class).getView().findViewById(R.id.region_or_login).performClick();
		LoginFragment login = shown(LoginFragment.class);
		((EditText) login.getView().findViewById(R.id.phone_edt)).setText(phone);
		((EditText) login.getView().findViewById(R.id.pass_edt)).setText(password);
		login.getView().findViewById(R.id.login_btn).performClick();
		// Success is judged by the return to the home page and a non-null user in the application.
		shown(MainPageFragment.class);
		assertNotNull(activity.getBaseApplication().getUserData());
	}

	/** My museum tab, then its settings entry. */
	private SettingFragment openSettings() throws Exception {
		((ViewGroup) activity.findViewById(R.id.bottom_lay)).getChildAt(1).performClick();
		NewMuseumFragment museum = shown(NewMuseumFragment.class);
		museum.getView().findViewById(R.id.setting_layout).performClick();
		return shown(SettingFragment.class);
	}

	/**
	 * Polls until the fragment tagged "up" is of the wanted class and visible, then fetches it
	 * again by tag. The unchecked cast relies on that isInstance test.
	 */
	@SuppressWarnings("unchecked")
	private <T extends Fragment> T dialog(final Class<T> c) throws Exception {
		waitFor(c.getSimpleName(), new Callable<Boolean>() {
			public Boolean call() {
				Fragment f = activity.getSupportFragmentManager().findFragmentByTag("up");
				return c.isInstance(f) && f.isVisible();
			}
		});
		return (T) activity.getSupportFragmentManager().findFragmentByTag("up");
	}

	/**
	 * Passes when no fragment has the tag, when it has another class, or when it is present but
	 * hidden.
	 */
	private void assertNotShown(Class<? extends Fragment> c) {
		Fragment f = activity.getSupportFragmentManager().findFragmentByTag("up");
		assertFalse(c.isInstance(f) && f.isVisible());
	}

	/** Turns the app's System.exit into an exception, so the test's JVM lives on. */
	private static class NoExit extends SecurityManager {
		/**
		 * Allowing every other permission keeps this manager from blocking anything else the test
		 * or Robolectric does while it is installed.
		 */
		@Override
		public void checkPermission(java.security.Permission perm) {
		}

		@Override
		public void checkExit(int status) {
			// The exception unwinds the app's exit call instead of ending the JVM, and the exit
			// status is kept in its message.
			throw new SecurityException("exit " + status);
		}
	}
}
