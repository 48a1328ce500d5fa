package com.quarivik.collection;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quarivik.collection.ui.MainActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.server.StubServer;

/** Runs the app from MainActivity against the stub server, which every test class shares. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected static StubServer server;
	protected MainActivity activity;

	@BeforeClass
	public static void startServer() {
		if (server == null) {
			server = StubServer.start(0);
			System.setProperty("collection.base_url", server.baseUrl());
			System.setProperty("collection.upload_host", server.uploadHost());
		}
	}

	@Before
	public void resetServer() {
		server.reset();
		server.addAd(null, ""); // the home page expects the backend to have at least one banner
	}

	protected MainActivity start() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		return activity;
	}

	/** Lets the main looper run what the background threads posted, for a moment. */
	protected void idle() {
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
				return c.isInstance(activity.getOldFragment());
			}
		});
		return (T) activity.getOldFragment();
	}

	/** Every text shown under the view, in order. */
	protected static List<String> texts(View view) {
		List<String> list = new ArrayList<String>();
		if (view instanceof TextView && view.isShown())
			list.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				list.addAll(texts(((ViewGroup) view).getChildAt(i)));
		return list;
	}
}
