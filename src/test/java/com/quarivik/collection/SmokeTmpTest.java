package com.quarivik.collection;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.quarivik.collection.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTmpTest {
	static { System.setProperty("collection.base_url", "http://127.0.0.1:1/api/"); }
	@Test
	public void starts() throws Exception {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		for (int i = 0; i < 20; i++) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle(); }
		System.out.println("OLD=" + a.getOldFragment());
	}
}
