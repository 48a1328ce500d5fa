/*
 * Robolectric tests of the museum pages: the user's own museum with its counts and rooms, profile
 * editing, creating and editing rooms, the collection, other users' museums, following, and the
 * visitor, fan and follow lists. Each test seeds the stub server, signs in through AppTest, and
 * drives the fragments by clicking views, then waits for texts, rows or items. Two helpers act on
 * list rows in different ways. rowWith and firstTreasureOnHome use rows attached to the list, so
 * they see only rows on screen. clickRow builds a fresh row through the adapter, which works on
 * any position, headers included. rooms() expands the room group only when it is collapsed, so
 * repeated calls leave it open.
 */
package com.quarivik.collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.quarivik.collection.adapter.PhotoAdapter;
import com.quarivik.collection.data.FansData;
import com.quarivik.collection.data.FouseData;
import com.quarivik.collection.data.MuseumData;
import com.quarivik.collection.data.ProductData;
import com.quarivik.collection.data.UserData;
import com.quarivik.collection.fragment.AboutMuseumMainAdultFragment;
import com.quarivik.collection.fragment.ChooseAddressCityFragment;
import com.quarivik.collection.fragment.ChooseAddressNationFragment;
import com.quarivik.collection.fragment.ChooseAddressProvinceFragment;
import com.quarivik.collection.fragment.ChooseFragment;
import com.quarivik.collection.fragment.EditUserInfoFragment;
import com.quarivik.collection.fragment.FansFragment;
import com.quarivik.collection.fragment.FocusFragment;
import com.quarivik.collection.fragment.HistoryAudienceFragment;
import com.quarivik.collection.fragment.LoginFragment;
import com.quarivik.collection.fragment.MainPageFragment;
import com.quarivik.collection.fragment.NewMuseumFragment;
import com.quarivik.collection.fragment.OtherMuseumFragment;
import com.quarivik.collection.fragment.NewRoomFirstFragment;
import com.quarivik.collection.fragment.NewRoomSecondFragment;
import com.quarivik.collection.fragment.ProductFragment;
import com.quarivik.collection.fragment.TreasureDetailFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MuseumTest extends AppTest {
	/**
	 * Set by each test to the id of the signed-in user.
	 */
	private String me;

	/** Waits until the page's texts hold every one given. */
	private void waitForTexts(final View page, final String... wanted) throws Exception {
		// When waitFor gives up with an AssertionError, the error is thrown again with the texts
		// present at that moment appended, which shows what the page held instead.
		try {
			waitFor(Arrays.toString(wanted), new Callable<Boolean>() {
				public Boolean call() {
					return texts(page).containsAll(Arrays.asList(wanted));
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
		View view = page(NewMuseumFragment.class).getView();
		waitForTexts(view, "老张的博物馆", "老张", "共2件");
		assertEquals("1", text(view, R.id.fans_num));
		assertEquals("0", text(view, R.id.attention_num));
		assertEquals("1", text(view, R.id.record_num));
		ListView rooms = rooms();
		assertEquals(5, rooms.getAdapter().getCount()); // header, group, "new room", the room, footer
		// Position 3 comes after the header, the group row and the "new room" row.
		assertEquals("钱币厅", ((MuseumData) rooms.getItemAtPosition(3)).getName());
	}

	@Test
	public void editProfileWithoutPhotosChangesTheMuseum() throws Exception {
		me = server.addUser("13900000003", "secret", "老张");
		startAs(me);
		tab(1);
		click(page(NewMuseumFragment.class).getView(), R.id.update);
		View edit = page(EditUserInfoFragment.class).getView();
		((EditText) edit.findViewById(R.id.nikename)).setText("张三");
		// Views are clicked through the helper, which idles after each tap, so dialogs and pages
		// opened by a tap exist before the next step.
		click(edit, R.id.woman);
		click(edit, R.id.birthday);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((DatePicker) dialog.findViewById(R.id.birthday_picker)).updateDate(1980, 4, 6);
		dialog.findViewById(R.id.birthday_ok).performClick();
		click(edit, R.id.city_layout);
		pickAddress(ChooseAddressNationFragment.class, "中国");
		pickAddress(ChooseAddressProvinceFragment.class, "浙江省");
		pickAddress(ChooseAddressCityFragment.class, "杭州市");
		page(EditUserInfoFragment.class);
		// The edit page joins nation, province and city with spaces. The about card shows them
		// without spaces.
		assertEquals("中国 浙江省 杭州市", text(edit, R.id.city));
		((EditText) edit.findViewById(R.id.museum_name)).setText("张家藏珍馆");
		((EditText) edit.findViewById(R.id.sign)).setText("只收老钱");
		click(edit, R.id.right);
		View museum = page(NewMuseumFragment.class).getView();
		assertEquals("资料修改成功", ShadowToast.getTextOfLatestToast());
		waitForTexts(museum, "张家藏珍馆", "张三", "只收老钱");
		click(museum, R.id.head_img);
		waitForTexts(page(AboutMuseumMainAdultFragment.class).getView(), "张三", "女", "1980-05-06", "中国浙江省杭州市",
				"只收老钱", "张家藏珍馆");
	}

	@Test
	public void editProfileWithNewAvatarAndMuseumPhoto() throws Exception {
		me = server.addUser("13900000004", "secret", "老张");
		startAs(me);
		tab(1);
		click(page(NewMuseumFragment.class).getView(), R.id.update);
		View edit = page(EditUserInfoFragment.class).getView();
		click(edit, R.id.user_image);
		// Two blank PNGs of different widths are picked, so each stored photo can be matched to
		// its source by width: 120 for the avatar and 200 for the museum photo.
		pickPhoto(picture(120, 90));
		click(page(EditUserInfoFragment.class).getView(), R.id.museum_photo);
		pickPhoto(picture(200, 150));
		page(EditUserInfoFragment.class);
		((EditText) edit.findViewById(R.id.museum_name)).setText("张家藏珍馆");
		click(edit, R.id.right);
		View museum = page(NewMuseumFragment.class).getView();
		waitForToast("资料修改成功");
		waitForTexts(museum, "张家藏珍馆");
		// Opening the fans page and going back checks that the museum page still shows the new
		// name when it comes back, not only right after saving.
		click(museum, R.id.fans); // and back: the page still shows the change
		activity.back();
		waitForTexts(page(NewMuseumFragment.class).getView(), "张家藏珍馆");
		UserData user = activity.getBaseApplication().getUserData();
		// The images are fetched from the addresses saved in the user data. Their widths show that
		// each upload kept its picture's size.
		assertEquals(120, served(user.getImage()).getWidth());
		assertEquals(200, served(user.getMuseum_photo()).getWidth());
	}

	@Test
	public void createViewEditAndDeleteARoom() throws Exception {
		me = server.addUser("13900000005", "secret", "老张");
		String coins = server.addCategory("钱币");
		server.addProduct(me, "银元", coins, null);
		server.addProduct(me, "铜钱", coins, null);
		server.addProduct(me, "青花碗", coins, null);
		startAs(me);
		tab(1);
		ListView rooms = rooms();
		// Position 2 is the "new room" row, after the header and the group row.
		clickRow(rooms, 2); // 新建展厅
		View first = page(NewRoomFirstFragment.class).getView();
		((EditText) first.findViewById(R.id.edit_name)).setText("钱币厅");
		click(first, R.id.right);
		View second = page(NewRoomSecondFragment.class).getView();
		((EditText) second.findViewById(R.id.search_edit_text)).setText("银");
		click(second, R.id.search);
		waitForProducts(second, "银元");
		tick(second, "银元");
		((EditText) second.findViewById(R.id.search_edit_text)).setText("");
		click(second, R.id.search);
		tick(second, "铜钱");
		click(second, R.id.right);
		rooms = rooms();
		MuseumData room = (MuseumData) rooms.getItemAtPosition(3);
		assertEquals("钱币厅", room.getName());
		// The room's count is a string, here "2".
		assertEquals("2", room.getNum());
		clickRow(rooms, 3);
		View products = page(ProductFragment.class).getView();
		waitForProducts(products, "铜钱", "银元");
		click(products, R.id.right); // 编辑展厅
		first = page(NewRoomFirstFragment.class).getView();
		assertEquals("钱币厅", text(first, R.id.edit_name));
		((EditText) first.findViewById(R.id.edit_name)).setText("古钱厅");
		click(first, R.id.right);
		second = page(NewRoomSecondFragment.class).getView();
		// Tapping the box again unticks 铜钱, so the renamed room keeps one treasure.
		tick(second, "铜钱"); // off
		click(second, R.id.right);
		rooms = rooms();
		room = (MuseumData) rooms.getItemAtPosition(3);
		assertEquals("古钱厅", room.getName());
		assertEquals("1", room.getNum());
		clickRow(rooms, 3);
		click(page(ProductFragment.class).getView(), R.id.right);
		click(page(NewRoomFirstFragment.class).getView(), R.id.delete_room);
		// Deleting asks for confirmation, and the enter button carries it out.
		ShadowDialog.getLatestDialog().findViewById(R.id.enter).performClick();
		idle();
		assertEquals(4, rooms().getAdapter().getCount()); // header, group, "new room", footer
		// Reopening the tab reloads the museum, which checks that the server no longer lists the
		// room.
		tab(1);
		rooms = rooms();
		assertEquals(4, rooms.getAdapter().getCount()); // header, group, "new room", footer
	}

	@Test
	public void aFurtherPageOfTheRoomsSearchKeepsTheListWhereItWas() throws Exception {
		me = server.addUser("13900000017", "secret", "老张");
		String coins = server.addCategory("钱币");
		// 21 products: a full page of 20 on the first search, plus one left for a further page.
		for (int i = 0; i < 21; i++)
			server.addProduct(me, "铜钱" + i, coins, null);
		startAs(me);
		tab(1);
		clickRow(rooms(), 2); // 新建展厅
		View first = page(NewRoomFirstFragment.class).getView();
		((EditText) first.findViewById(R.id.edit_name)).setText("钱币厅");
		click(first, R.id.right);
		NewRoomSecondFragment second = page(NewRoomSecondFragment.class);
		((EditText) second.getView().findViewById(R.id.search_edit_text)).setText("铜");
		click(second.getView(), R.id.search);
		final ListView list = (ListView) second.getView().findViewById(R.id.list);
		waitFor("a page", new Callable<Boolean>() {
			public Boolean call() {
				// The adapter's count includes the footer, so a page of 20 items gives 21.
				return list.getAdapter().getCount() == 20 + 1; // and the footer
			}
		});
		list.setSelection(10);
		idle();
		second.onLoadMore();
		waitFor("a further page", new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() == 21 + 1;
			}
		});
		// After the further page is appended the list must stay scrolled at position 10, not jump
		// back to the top.
		assertEquals(10, list.getFirstVisiblePosition());
	}

	@Test
	public void roomStepsCheckTheNameAndGoBackToRenameIt() throws Exception {
		me = server.addUser("13900000013", "secret", "老张");
		server.addProduct(me, "银元", server.addCategory("钱币"), null);
		startAs(me);
		tab(1);
		clickRow(rooms(), 2); // 新建展厅
		View first = page(NewRoomFirstFragment.class).getView();
		((EditText) first.findViewById(R.id.edit_name)).setText("  ");
		click(first, R.id.right);
		assertEquals("请输入展厅名称", ShadowToast.getTextOfLatestToast());
		((EditText) first.findViewById(R.id.edit_name)).setText("甲厅");
		click(first, R.id.right);
		tick(page(NewRoomSecondFragment.class).getView(), "银元");
		// The back key from the second step returns to the first step, where the name is changed
		// before moving on again.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
		((EditText) page(NewRoomFirstFragment.class).getView().findViewById(R.id.edit_name)).setText("乙厅");
		click(first, R.id.right);
		View second = page(NewRoomSecondFragment.class).getView();
		assertEquals("展厅：乙厅", text(second, R.id.exhibition_name));
		tick(second, "银元");
		click(second, R.id.right);
		MuseumData room = (MuseumData) rooms().getItemAtPosition(3);
		assertEquals("乙厅", room.getName());
		// A count of 1 shows that the tick from the abandoned first attempt was not carried over.
		// If it had been, the second tick would have unticked 银元 and left 0.
		assertEquals("1", room.getNum());
	}

	@Test
	public void editingARoomLongerThanTheScreenKeepsEveryTreasure() throws Exception {
		me = server.addUser("13900000014", "secret", "老张");
		String coins = server.addCategory("钱币");
		String[] ids = new String[12];
		for (int i = 0; i < ids.length; i++)
			ids[i] = server.addProduct(me, "钱" + i, coins, null);
		server.addRoom(me, "钱币厅", ids);
		startAs(me);
		tab(1);
		clickRow(rooms(), 3);
		click(page(ProductFragment.class).getView(), R.id.right); // 编辑展厅
		click(page(NewRoomFirstFragment.class).getView(), R.id.right);
		View second = page(NewRoomSecondFragment.class).getView();
		final ListView list = (ListView) second.findViewById(R.id.list);
		waitFor("the treasures", () -> list.getAdapter().getCount() > 12);
		// Scrolling in steps of 3 makes the list reuse row views. Saving must still keep all 12
		// ticks, including those of rows whose views were reused.
		for (int i = 0; i < list.getAdapter().getCount(); i += 3) { // scrolls down, row views are reused
			list.setSelection(i);
			idle();
		}
		click(second, R.id.right);
		assertEquals("12", ((MuseumData) rooms().getItemAtPosition(3)).getNum());
	}

	/** The first treasure's row on the home page, once the page shows name. */
	private View firstTreasureOnHome(final String name) throws Exception {
		final ListView home = (ListView) page(MainPageFragment.class).getView().findViewById(R.id.list);
		waitFor("the treasure", new Callable<Boolean>() {
			public Boolean call() {
				return texts(home).contains(name);
			}
		});
		// getChildAt counts attached rows, so the first child after the header views is the first
		// data row on screen. The treasure is assumed to be that row.
		return home.getChildAt(home.getHeaderViewsCount());
	}

	/** Waits until the page's product list holds these, in this order. */
	private void waitForProducts(View page, String... names) throws Exception {
		final ListView list = (ListView) page.findViewById(R.id.list);
		final List<String> wanted = Arrays.asList(names);
		waitFor("products " + wanted, new Callable<Boolean>() {
			public Boolean call() {
				List<String> shown = new ArrayList<String>();
				// Only ProductData items are compared, so headers, footers and other items are
				// skipped, and the order must match exactly.
				for (int i = 0; i < list.getAdapter().getCount(); i++)
					if (list.getAdapter().getItem(i) instanceof ProductData)
						shown.add(((ProductData) list.getAdapter().getItem(i)).getName());
				return shown.equals(wanted);
			}
		});
	}

	/** The room list of my museum, opened. */
	private ListView rooms() throws Exception {
		ExpandableListView rooms = (ExpandableListView) page(NewMuseumFragment.class).getView().findViewById(R.id.list_view);
		// Clicking the group row while it is open would close it, so it is clicked only when
		// collapsed. Position 1 is the group row, after the header.
		if (!rooms.isGroupExpanded(0))
			clickRow(rooms, 1);
		return rooms;
	}

	@Test
	public void myCollectionListsAndSearchesCollectedTreasures() throws Exception {
		me = server.addUser("13900000006", "secret", "老张");
		String other = server.addUser("13900000007", "secret", "老李");
		String coins = server.addCategory("钱币");
		server.addCollect(me, server.addProduct(other, "银元", coins, null));
		server.addProduct(other, "铜钱", coins, null);
		server.addCollect(me, server.addProduct(other, "青花碗", coins, null));
		server.addProduct(me, "铜镜", coins, null);
		startAs(me);
		tab(1);
		click(page(NewMuseumFragment.class).getView(), R.id.record);
		ProductFragment list = page(ProductFragment.class);
		View collection = list.getView();
		// My collection lists the two collected bowls newest collected first, and leaves out my
		// own treasure and the uncollected one.
		waitForProducts(collection, "青花碗", "银元");
		assertTrue(texts(collection).contains("我的收藏 (2)"));
		// Everything fits on the first page, so a further page finds nothing. The same holds after
		// a search, which shows the list restarts from its first page.
		list.onLoadMore(); // each list after a further page starts again from the first
		waitForToast("没有更多内容了");
		((EditText) collection.findViewById(R.id.search_edit_text)).setText("银");
		click(collection, R.id.search);
		waitForProducts(collection, "银元");
		list.onLoadMore();
		waitForToast("没有更多内容了");
		activity.back();
		// The all-exhibits list shows only my own treasure.
		click(page(NewMuseumFragment.class).getView(), R.id.all_exhibit_layout);
		waitForProducts(page(ProductFragment.class).getView(), "铜镜");
	}

	@Test
	public void anotherMuseumFromATreasuresOwnerFollowAndTheAboutCard() throws Exception {
		me = server.addUser("13900000008", "secret", "老张");
		String other = server.addUser("13900000009", "secret", "老李");
		server.addRoom(other, "瓷器厅", server.addProduct(other, "青花碗", server.addCategory("瓷器"), null));
		startAs(me);
		final ListView home = (ListView) page(MainPageFragment.class).getView().findViewById(R.id.list);
		waitFor("the treasure", new Callable<Boolean>() {
			public Boolean call() {
				return texts(home).contains("青花碗");
			}
		});
		// Only attached rows are searched, and the row showing the bowl has its owner area tapped.
		for (int i = 0; i < home.getChildCount(); i++)
			if (texts(home.getChildAt(i)).contains("青花碗"))
				home.getChildAt(i).findViewById(R.id.user_lay).performClick();
		idle();
		View museum = page(OtherMuseumFragment.class).getView();
		waitForTexts(museum, "老李的博物馆", "老李", "共1件");
		assertEquals("关注", text(museum, R.id.attention_master));
		// Opening his museum counted my visit, so his visitor count is 1.
		assertEquals("1", text(museum, R.id.visitor_num)); // my visit
		ListView rooms = (ListView) museum.findViewById(R.id.list_view);
		clickRow(rooms, 1);
		// The other user's room list has no "new room" row, so his first room is at position 2.
		assertEquals("瓷器厅", ((MuseumData) rooms.getItemAtPosition(2)).getName());
		click(museum, R.id.attention_master);
		waitForToast("关注成功");
		assertEquals("已关注", text(museum, R.id.attention_master));
		assertEquals("1", text(museum, R.id.fans_num));
		click(museum, R.id.attention_master);
		waitForToast("已取消关注");
		assertEquals("关注", text(museum, R.id.attention_master));
		assertEquals("0", text(museum, R.id.fans_num));
		click(museum, R.id.contact_me_layout);
		View about = page(AboutMuseumMainAdultFragment.class).getView();
		// The about card shows the follow state again after the unfollow on the museum page, and
		// following from it shows up in his fans list.
		assertEquals("关注", text(about, R.id.attention_master));
		click(about, R.id.attention_master);
		waitForTexts(about, "已关注");
		activity.back();
		click(page(OtherMuseumFragment.class).getView(), R.id.fans);
		waitForFans(page(FansFragment.class).getView(), "老张");
	}

	@Test
	public void aSignedOutVisitorWritingToAMuseumIsAskedToLogIn() throws Exception {
		server.addProduct(server.addUser("13900000014", "secret", "老李"), "青花碗", server.addCategory("瓷器"), null);
		// start() opens the app without signing in, so writing a letter must lead to the login
		// page.
		start();
		firstTreasureOnHome("青花碗").findViewById(R.id.user_lay).performClick();
		idle();
		click(page(OtherMuseumFragment.class).getView(), R.id.contact_me_layout);
		click(page(AboutMuseumMainAdultFragment.class).getView(), R.id.send_message);
		page(LoginFragment.class);
	}

	@Test
	public void myMuseumFromMyTreasuresOwner() throws Exception {
		me = server.addUser("13900000015", "secret", "老张");
		server.addProduct(me, "银元", server.addCategory("钱币"), null);
		startAs(me);
		firstTreasureOnHome("银元").performClick();
		idle();
		View detail = page(TreasureDetailFragment.class).getView();
		waitForTexts(detail, "收藏者：老张");
		// The treasure is mine, so tapping its owner's name opens my own museum page, not another
		// user's.
		click(detail, R.id.username);
		waitForTexts(page(NewMuseumFragment.class).getView(), "老张的博物馆", "共1件");
	}

	@Test
	public void visitorsFansAndFollowsEachOpenThatMuseum() throws Exception {
		me = server.addUser("13900000010", "secret", "老张");
		String fan = server.addUser("13900000011", "secret", "老李");
		String followed = server.addUser("13900000012", "secret", "老王");
		server.addProduct(fan, "青花碗", server.addCategory("瓷器"), null);
		server.addFollow(fan, me);
		server.addFollow(me, followed);
		startAs(me);
		firstTreasureOnHome("青花碗").findViewById(R.id.user_lay).performClick();
		idle();
		waitForTexts(page(OtherMuseumFragment.class).getView(), "老李的博物馆");
		click(page(OtherMuseumFragment.class).getView(), R.id.visitor);
		View visitors = page(HistoryAudienceFragment.class).getView();
		waitForFans(visitors, "老张");
		rowWith(visitors, "老张").performClick();
		idle();
		View museum = page(NewMuseumFragment.class).getView();
		waitForTexts(museum, "老张的博物馆", "老张");
		assertEquals("1", text(museum, R.id.fans_num));
		click(museum, R.id.fans);
		View fans = page(FansFragment.class).getView();
		waitForFans(fans, "老李");
		rowWith(fans, "老李").performClick();
		idle();
		waitForTexts(page(OtherMuseumFragment.class).getView(), "老李的博物馆");
		tab(1);
		click(page(NewMuseumFragment.class).getView(), R.id.attention);
		View follows = page(FocusFragment.class).getView();
		waitForFans(follows, "老王");
		rowWith(follows, "老王").performClick();
		idle();
		waitForTexts(page(OtherMuseumFragment.class).getView(), "老王的博物馆");
	}

	@Test
	public void myVisitorsShownAgainStartFromTheFirstPage() throws Exception {
		me = server.addUser("13900000016", "secret", "老张");
		// Each getUserData request with ownid counts one visit from a new user. The numbers built
		// run from 13700000010 to 13700000030. Twenty-one visits give a page of 20 plus one more.
		for (int i = 0; i < 21; i++) // 21 visits: a page of 20 and a further one
			new URL(server.baseUrl() + "getUserData?userid=" + me + "&ownid="
					+ server.addUser("137000000" + (10 + i), "secret", "客" + i)).openStream().close();
		startAs(me);
		tab(1);
		click(page(NewMuseumFragment.class).getView(), R.id.visitor);
		HistoryAudienceFragment visitors = page(HistoryAudienceFragment.class);
		waitForRows(visitors, 20);
		visitors.onLoadMore();
		waitForRows(visitors, 21);
		rowWith(visitors.getView(), "客20").performClick();
		idle();
		page(OtherMuseumFragment.class);
		activity.back();
		// Coming back from a visitor's museum reloads the list from its first page, so it holds 20
		// again and not 21.
		waitForRows(page(HistoryAudienceFragment.class), 20);
	}

	private void waitForRows(final HistoryAudienceFragment visitors, final int n) throws Exception {
		waitFor(n + " visitors", new Callable<Boolean>() {
			public Boolean call() {
				// list is a field of the fragment, read directly. The count is of loaded items,
				// not of rows on screen.
				return visitors.list.size() == n;
			}
		});
	}

	/** Waits until the page's list shows these users' names, in this order. */
	private void waitForFans(View page, String... names) throws Exception {
		final ListView list = (ListView) page.findViewById(R.id.list);
		final List<String> wanted = Arrays.asList(names);
		waitFor("users " + wanted, new Callable<Boolean>() {
			public Boolean call() {
				List<String> shown = new ArrayList<String>();
				for (int i = 0; i < list.getAdapter().getCount(); i++) {
					// The fans and visitor lists hold FansData, and the follow list holds
					// FouseData. Both kinds count, in list order.
					Object item = list.getAdapter().getItem(i);
					if (item instanceof FansData)
						shown.add(((FansData) item).getName());
					if (item instanceof FouseData)
						shown.add(((FouseData) item).getName());
				}
				return shown.equals(wanted);
			}
		});
	}

	/** Waits for the product's row in the room's product picker, and taps its box. */
	private void tick(final View picker, final String name) throws Exception {
		final ListView list = (ListView) picker.findViewById(R.id.list);
		waitFor(name, new Callable<Boolean>() {
			public Boolean call() {
				// The row must be on screen, because rowWith looks only at attached children.
				return texts(list).contains(name);
			}
		});
		rowWith(picker, name).findViewById(R.id.choose).performClick();
		idle();
	}

	/** The shown row of the page's list that shows the text. */
	private static View rowWith(View page, String text) {
		ListView list = (ListView) page.findViewById(R.id.list);
		// Only attached rows are searched, so a row scrolled out of view is not found, and the
		// search ends with an AssertionError.
		for (int i = 0; i < list.getChildCount(); i++)
			if (texts(list.getChildAt(i)).contains(text))
				return list.getChildAt(i);
		throw new AssertionError("no row shows " + text);
	}

	/** Picks the file in the photo picker (as a tap on its cell does) and confirms. */
	private void pickPhoto(File file) throws Exception {
		View chooser = page(ChooseFragment.class).getView();
		((PhotoAdapter) ((GridView) chooser.findViewById(R.id.id_gridView)).getAdapter())
				.addSelectList(Arrays.asList(file.getPath()));
		click(chooser, R.id.id_total_count);
	}

	private static File picture(int width, int height) throws Exception {
		File file = File.createTempFile("photo", ".png");
		// A new BufferedImage is all black, so only the image's size tells two pictures apart. The
		// temporary file is left in place.
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
		return file;
	}

	private static BufferedImage served(String url) throws Exception {
		// ImageIO.read returns null when no reader can decode the data, and the caller's getWidth
		// then throws NullPointerException.
		return ImageIO.read(new URL(url));
	}

	/** Clicks the list's row at position (headers included), as a tap on it does. */
	private void clickRow(ListView list, int position) {
		// The position counts header rows. A fresh row view built by the adapter is passed in, so
		// the position need not be on screen.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
		idle();
	}

	private static String text(View view, int id) {
		// The cast fails if the id names a view that is not a TextView.
		return ((TextView) view.findViewById(id)).getText().toString();
	}
}
