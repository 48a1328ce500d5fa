/*
 * Robolectric tests of start-up against the stub server. They cover the home page's category menu
 * and product list, the ad banner across refreshes, recreating the activity while a progress view
 * shows, silent login from a saved user id, and the parser's handling of a cut-off reply. Each
 * test seeds the server through AppTest, calls start and then polls with waitFor, because the data
 * arrives after start returns.
 */
package com.quarivik.collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.quarivik.collection.data.ProductData;
import com.quarivik.collection.data.TypeData;
import com.quarivik.collection.fragment.MainPageFragment;
import com.quarivik.collection.ui.CollectionApplication;
import com.solrolin.framework.Result;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends AppTest {

	@Test
	public void homeShowsTheServersCategoriesAndProducts() throws Exception {
		String owner = server.addUser("13800000001", "secret", "老王");
		String coins = server.addCategory("钱币");
		server.addCategory("瓷器");
		server.addProduct(owner, "银元", coins, null);
		server.addProduct(owner, "铜钱", coins, null);
		server.addProduct(owner, "青花碗", coins, null);
		start();
		final ListView menu = (ListView) activity.findViewById(R.id.listView);
		waitFor("the category menu", new Callable<Boolean>() {
			public Boolean call() {
				// Two seeded categories give four rows, so two fixed rows come first and the
				// server's categories sit at positions 2 and 3.
				return menu.getAdapter().getCount() == 4;
			}
		});
		assertEquals("钱币", ((TypeData) menu.getAdapter().getItem(2)).getName());
		assertEquals("瓷器", ((TypeData) menu.getAdapter().getItem(3)).getName());
		MainPageFragment home = page(MainPageFragment.class);
		final ListView waterfall = (ListView) home.getView().findViewById(R.id.list);
		waitFor("the products", new Callable<Boolean>() {
			public Boolean call() {
				List<String> names = new ArrayList<String>();
				for (int i = 0; i < waterfall.getAdapter().getCount(); i++)
					if (waterfall.getAdapter().getItem(i) instanceof ProductData)
						names.add(((ProductData) waterfall.getAdapter().getItem(i)).getName());
				// Only ProductData rows are counted, and the size check rejects duplicates or any
				// product beyond the three seeded.
				return names.containsAll(Arrays.asList("银元", "铜钱", "青花碗")) && names.size() == 3;
			}
		});
		assertTrue(texts(home.getView()).contains("收藏者：老王"));
	}

	@Test
	public void theHomeBannerFollowsTheAdsOfEachRefresh() throws Exception {
		server.reset(); // no ads at first, then three, then two
		start();
		final MainPageFragment home = shown(MainPageFragment.class);
		final ViewPager banner = (ViewPager) home.getView().findViewById(R.id.viewpager);
		for (int ads : new int[] { 3, 2 }) {
			server.reset();
			for (int i = 0; i < ads; i++)
				server.addAd(null, "");
			home.onRefresh();
			waitFor(ads + " ads", new Callable<Boolean>() {
				public Boolean call() {
					// The banner adapter holds two pages more than there are ads: three ads give
					// five pages, two ads give four.
					return banner.getAdapter() != null && banner.getAdapter().getCount() == ads + 2;
				}
			});
			// Moving to the last ad leaves the banner on index 3 before the next round, so the
			// refresh to two ads must cope with a current page that no longer exists.
			banner.setCurrentItem(ads); // the last ad
			idle();
		}
	}

	@Test
	public void theActivityRecreatedWhileLoadingStartsAgain() throws Exception {
		start();
		activity.getBaseApplication().getImpl().show(""); // as while a request runs
		idle();
		activity = controller.recreate().get(); // e.g. turned
		shown(MainPageFragment.class);
	}

	@Test
	public void aSavedUserIsLoggedInSilently() throws Exception {
		String id = server.addUser("13800000002", "secret", "小李");
		// The id is saved under "userid" before start, which is what the silent login reads.
		RuntimeEnvironment.getApplication().getSharedPreferences("com.quarivik.collection", 0).edit()
				.putString("userid", id).commit();
		start();
		final CollectionApplication app = activity.getBaseApplication();
		waitFor("the silent login", new Callable<Boolean>() {
			public Boolean call() {
				return app.getUserData() != null;
			}
		});
		assertEquals("小李", app.getUserData().getName());
		assertTrue(app.getUserData().getId().equals(id));
	}

	@Test
	public void aTruncatedReplyIsTheNetworkFailure() throws Exception {
		start();
		// The JSON is cut off mid-array, so parsing fails and the result reports failure with the
		// app's network error message instead of throwing.
		Result<?> reply = activity.getBaseApplication().getParseImpl().ParseObject(1001, "{\"code\":1,\"result\":[{\"id\":\"1\"},{\"id\":");
		assertFalse(reply.isSu());
		assertEquals("网络不给力", reply.getErrorMsg());
	}
}
