package com.quarivik.collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import android.view.View;
import android.view.ViewGroup;

import com.quarivik.collection.fragment.NewMuseumFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class MuseumTest extends AppTest {
	private String me;

	/** Starts the app with a saved user, who is logged in silently. */
	private void startAs(String id) throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences("com.quarivik.collection", 0).edit()
				.putString("userid", id).commit();
		start();
		waitFor("the silent login", new Callable<Boolean>() {
			public Boolean call() {
				return activity.getBaseApplication().getUserData() != null;
			}
		});
	}

	private void tab(int index) {
		((ViewGroup) activity.findViewById(R.id.bottom_lay)).getChildAt(index).performClick();
		idle();
	}

	private void click(View page, int id) {
		page.findViewById(id).performClick();
		idle();
	}

	/** Waits until the page's texts hold every one given. */
	private void waitForTexts(final View page, final String... wanted) throws Exception {
		try {
			waitFor(java.util.Arrays.toString(wanted), new Callable<Boolean>() {
				public Boolean call() {
					return texts(page).containsAll(java.util.Arrays.asList(wanted));
				}
			});
		} catch (AssertionError e) {
			throw new AssertionError(e.getMessage() + " among " + texts(page));
		}
	}

	@Test
	public void myMuseumShowsNameCountsAndRooms() throws Exception {
		me = server.addUser("13900000001", "secret", "老张");
		String other = server.addUser("13900000002", "secret", "老李");
		String coins = server.addCategory("钱币");
		String a = server.addProduct(me, "银元", coins, null);
		server.addProduct(me, "铜钱", coins, null);
		String b = server.addProduct(other, "青花碗", coins, null);
		server.addRoom(me, "钱币厅", a);
		server.addFollow(other, me);
		server.addCollect(me, b);
		startAs(me);
		tab(1);
		NewMuseumFragment museum = page(NewMuseumFragment.class);
		View view = museum.getView();
		waitForTexts(view, "老张的博物馆", "老张", "共2件");
		assertEquals("1", text(view, R.id.fans_num));
		assertEquals("0", text(view, R.id.attention_num));
		assertEquals("1", text(view, R.id.record_num));
		android.widget.ListView rooms = (android.widget.ListView) view.findViewById(R.id.list_view);
		clickRow(rooms, 1);
		assertEquals(5, rooms.getAdapter().getCount()); // header, group, "new room", the room, footer
		assertEquals("钱币厅", ((com.quarivik.collection.data.MuseumData) rooms.getItemAtPosition(3)).getName());
	}

	/** Clicks the list's row at position (headers included), as a tap on it does. */
	private void clickRow(android.widget.ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
		idle();
	}

	private static String text(View view, int id) {
		return ((android.widget.TextView) view.findViewById(id)).getText().toString();
	}
}
