/*
 * Shared Robolectric harness. One StubServer per JVM is started by the first test class, handed to
 * the app through system properties, and reset with a banner ad before every test. Tests build
 * MainActivity with start or startAs, then drive it with click, tab and pickAddress. Because
 * results arrive from background network threads, every check is a condition polled by waitFor,
 * which idles the main looper between tries. page and shown read the activity's top fragment, so
 * navigation is asserted by waiting for that fragment's class.
 */
package com.quarivik.collection;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quarivik.collection.ui.MainActivity;
import com.solrolin.framework.UpdateUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import stub.server.StubServer;

/** Runs the app from MainActivity against the stub server, which every test class shares. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	/**
	 * Static, so every subclass and every test reuses one server and its port; the system
	 * properties are set once and never change.
	 */
	protected static StubServer server;
	protected MainActivity activity;
	protected ActivityController<MainActivity> controller;

	@BeforeClass
	public static void startServer() {
		// The null check turns @BeforeClass into a no-op for every test class after the first,
		// because the static field outlives each class.
		if (server == null) {
			// A port of 0 is passed; the urls the app needs are read back from the server
			// afterwards.
			server = StubServer.start(0);
			System.setProperty("collection.base_url", server.baseUrl());
			System.setProperty("collection.upload_host", server.uploadHost());
		}
	}

	@Before
	public void resetServer() {
		// Clearing the server data keeps tests independent. The ad is added after the reset so
		// that it survives into the test.
		server.reset();
		server.addAd(null, ""); // a home page banner, as the backend has
	}

	/**
	 * UpdateUtil and UIL's ImageLoader are singletons that would keep this test's application (and
	 * its update info and cache directory) for the next one: the next application starts them afresh.
	 */
	@After
	public void dropSingletons() {
		UpdateUtil.instance = null;
		// Destroying the loader is the step that lets the next application start it afresh.
		ImageLoader.getInstance().destroy();
	}

	protected MainActivity start() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		idle();
		return activity;
	}

	/** Lets the main looper run what the background threads posted, for a moment. */
	protected void idle() {
		// Five rounds of idling, each followed by a 20 ms sleep, give background threads time to
		// post results that a single idle would miss; one call costs about 100 ms.
		for (int i = 0; i < 5; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	protected void waitFor(String what, Callable<Boolean> condition) throws Exception {
		// The timeout is 15 seconds. Each failed check costs one idle(), about 100 ms, so roughly
		// 150 polls happen before the test fails with the given description.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			idle();
		}
	}

	/** Waits until the page on top is of the given class, and answers it. */
	@SuppressWarnings("unchecked")
	protected <T extends Fragment> T page(final Class<T> c) throws Exception {
		waitFor(c.getSimpleName(), new Callable<Boolean>() {
			public Boolean call() {
				// getOldFragment is read as the page on top; the cast below holds because the wait
				// has just proved the class.
				return c.isInstance(activity.getOldFragment());
			}
		});
		return (T) activity.getOldFragment();
	}

	/** Taps the view with id in page, and lets the app answer. */
	protected void click(View page, int id) {
		page.findViewById(id).performClick();
		// Idling right after the tap lets click handlers that post to the main looper finish
		// before the caller asserts.
		idle();
	}

	protected void click(Fragment page, int id) {
		click(page.getView(), id);
	}

	/** The page on top once its view is made. */
	protected <T extends Fragment> T shown(Class<T> c) throws Exception {
		final T page = page(c);
		waitFor(c.getSimpleName() + "'s view", new Callable<Boolean>() {
			public Boolean call() {
				// A fragment can be on top before its view exists, so callers that look up views
				// use this rather than page.
				return page.getView() != null;
			}
		});
		return page;
	}

	/** Waits for the toast, then forgets it, so that the next one can be waited for too. */
	protected void waitForToast(final String text) throws Exception {
		waitFor("the toast " + text, new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
		// Without the reset, a later wait for the same text would pass at once on this old toast.
		ShadowToast.reset();
	}

	/** Taps the row showing name in the address picker of class c on top. */
	protected void pickAddress(Class<? extends Fragment> c, String name) throws Exception {
		// The picker's PullToRefreshListView wraps the real ListView. Rows are built from the
		// adapter rather than found on screen, so rows scrolled out of view still count.
		ListView list = ((PullToRefreshListView) page(c).getView().findViewById(R.id.country_listview)).getRefreshableView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			TextView city = (TextView) row.findViewById(R.id.city);
			if (city != null && name.equals(city.getText().toString())) {
				// The tap goes to the row's was_choose_layout child, not to the row, and idling
				// lets the picker move on.
				row.findViewById(R.id.was_choose_layout).performClick();
				idle();
				return;
			}
		}
		// Failing here names the missing row, instead of a timeout later on the next page.
		throw new AssertionError("no row " + name);
	}

	/** Taps the bottom bar's tab at index. */
	protected void tab(int index) {
		((ViewGroup) activity.findViewById(R.id.bottom_lay)).getChildAt(index).performClick();
		// Children of bottom_lay are the tabs in order; index 1 is the museum tab that the account
		// tests use.
		idle();
	}

	/** Starts the app with a saved user id, as after an earlier login, and waits for its silent login. */
	protected void startAs(String id) throws Exception {
		// Writing userid into the preferences named after the package stands in for an earlier
		// login. commit writes synchronously, so the value is in place before start.
		RuntimeEnvironment.getApplication().getSharedPreferences("com.quarivik.collection", 0).edit()
				.putString("userid", id).commit();
		start();
		// Only the user data is awaited, not any particular page.
		waitFor("the silent login", new Callable<Boolean>() {
			public Boolean call() {
				return activity.getBaseApplication().getUserData() != null;
			}
		});
	}

	/** A picture added to the device's MediaStore in folder (e.g. "DCIM/"), which names its file, then written there. */
	protected static File devicePicture(String folder, String name, int w, int h, int rgb) throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(rgb));
		g.fillRect(0, 0, w, h);
		g.dispose();
		// The image is encoded in memory first, so its byte count can go into the MediaStore row's
		// SIZE before the file exists.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The format follows the name: a .png name gives PNG and anything else gives JPEG, and the
		// MIME type below follows the same test.
		ImageIO.write(image, name.endsWith(".png") ? "png" : "jpg", bytes);
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
		values.put(MediaStore.Images.Media.MIME_TYPE, name.endsWith(".png") ? "image/png" : "image/jpeg");
		values.put(MediaStore.Images.Media.RELATIVE_PATH, folder);
		values.put(MediaStore.Images.Media.SIZE, bytes.size());
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		// The DATA column gives the path the inserted row points to. Folders are created and the
		// bytes are written there, so the row and the file agree.
		Cursor cursor = resolver.query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		cursor.moveToFirst();
		File file = new File(cursor.getString(0));
		cursor.close();
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		bytes.writeTo(out);
		out.close();
		return file;
	}

	/** Every text shown under the view, in order. */
	protected static List<String> texts(View view) {
		List<String> list = new ArrayList<String>();
		// Only shown TextViews count, so hidden labels are left out. ViewGroups recurse depth
		// first, which gives the hierarchy's order.
		if (view instanceof TextView && view.isShown())
			list.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				list.addAll(texts(((ViewGroup) view).getChildAt(i)));
		return list;
	}
}
