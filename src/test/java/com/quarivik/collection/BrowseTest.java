/*
 * Browsing scenarios built on AppTest. They cover the home waterfall with its category menu,
 * paging, pull-to-refresh and banner; choosing and sorting categories; a treasure's detail page
 * with comments, collect, like and praise; sharing; complaints with a photo; the full-screen
 * viewer; and search by hot and typed keys. Each test seeds the StubServer, starts MainActivity,
 * and reads results back through adapters rather than screen positions. XListViewHolder picks
 * product names out of lists that also hold headers and footers. pull fakes touch drags for
 * refresh and load-more, back sends a back key to the activity, and openTreasure waits for a
 * product on the home list and taps it.
 */
package com.quarivik.collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.mobeta.android.dslv.DragSortListView;
import com.quarivik.collection.data.DisData;
import com.quarivik.collection.data.DynamicData;
import com.quarivik.collection.data.ProductData;
import com.quarivik.collection.data.TypeData;
import com.quarivik.collection.fragment.AddMenuFragment;
import com.quarivik.collection.fragment.ChooseFragment;
import com.quarivik.collection.fragment.ComplainFragment;
import com.quarivik.collection.fragment.ImageFragment;
import com.quarivik.collection.fragment.MainPageFragment;
import com.quarivik.collection.fragment.SearchFragment;
import com.quarivik.collection.fragment.TreasureDetailFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Issue 4: browsing jobs, from MainActivity to the stub server and back. */
public class BrowseTest extends AppTest {

	@Test
	public void theMenuBrowsesACategoryWithRefreshNextPageAndAds() throws Exception {
		String owner = server.addUser("13800000011", "secret", "老张");
		String coins = server.addCategory("钱币");
		String china = server.addCategory("瓷器");
		// Twenty-five coin products span more than one page: the category first shows 20, and
		// load-more brings the other 5.
		for (int i = 1; i <= 25; i++)
			server.addProduct(owner, "银元" + i, coins, null);
		// One product in another category lets the test see the list switch away from it.
		server.addProduct(owner, "青花碗", china, null);
		server.addAd(null, "http://ad.example/");
		String me = server.addUser("13800000012", "secret", "小周");
		startAs(me);
		MainPageFragment home = page(MainPageFragment.class);
		// The holder reads only product rows from the home list, ignoring headers and the footer.
		final XListViewHolder waterfall = new XListViewHolder((ListView) home.getView().findViewById(R.id.list));
		waitFor("the boutique and the menu", new Callable<Boolean>() {
			public Boolean call() {
				// With two categories seeded the menu has four rows. The product from the other
				// category shows before any category is chosen.
				return waterfall.names().contains("青花碗") && menuNames().size() == 4;
			}
		});
		ListView menu = (ListView) activity.findViewById(R.id.listView);
		// Position 2 of the menu adapter is the first category. getView builds that row, and
		// clicking it selects the category.
		menu.getAdapter().getView(2, null, menu).performClick();
		waitFor("the coins", new Callable<Boolean>() {
			public Boolean call() {
				// Twenty rows and no product from the other category: the first page of the coins
				// category.
				return waterfall.names().size() == 20 && !waterfall.names().contains("青花碗");
			}
		});
		assertTrue(texts(home.getView()).contains("钱币"));
		// load more: the list's footer
		ListView list = waterfall.list;
		((ViewGroup) list.getAdapter().getView(list.getCount() - 1, null, list)).getChildAt(0).performClick();
		waitFor("the next page", new Callable<Boolean>() {
			public Boolean call() {
				// Newest first: with 25 products, index 24 holds the oldest, 银元1.
				return waterfall.names().size() == 25 && waterfall.names().get(24).equals("银元1");
			}
		});
		// A product added after the first load appears only after a refresh, at the top, and the
		// list shrinks back to one page of 20.
		server.addProduct(owner, "银元新", coins, null);
		// A 300-pixel drag downward from the middle of the list triggers pull-to-refresh.
		pull(list, 300);
		waitFor("the refresh", new Callable<Boolean>() {
			public Boolean call() {
				return waterfall.names().size() == 20 && waterfall.names().get(0).equals("银元新");
			}
		});
		// the banner: the server's two ads, looped as [last, ad 1, ad 2, first]
		ViewPager banner = (ViewPager) home.getView().findViewById(R.id.viewpager);
		assertTrue(home.getView().findViewById(R.id.ad_layout).isShown());
		// Four pages come from two ads: resetServer added one with no link, and this test added
		// one with a link.
		assertEquals(4, banner.getAdapter().getCount());
		List<String> opened = new ArrayList<String>();
		// Only attached pager children can be clicked. Each click that starts an activity leaves
		// an Intent, and its data string is collected.
		for (int i = 0; i < banner.getChildCount(); i++) {
			banner.getChildAt(i).performClick();
			Intent intent = shadowOf(activity).getNextStartedActivity();
			if (intent != null)
				opened.add(intent.getDataString());
		}
		// contains rather than equals, because the looped pages repeat the same ads.
		assertTrue(opened.contains("http://ad.example/"));
	}

	@Test
	public void chosenCategoriesAreSortedSavedAndListedFirst() throws Exception {
		String me = server.addUser("13800000013", "secret", "小周");
		server.addCategory("钱币");
		server.addCategory("瓷器");
		server.addCategory("字画");
		startAs(me);
		waitFor("the menu", new Callable<Boolean>() {
			public Boolean call() {
				// With three categories seeded the menu has five rows. The user data must be
				// loaded too, so that saving the menu reaches the right user.
				return menuNames().size() == 5 && activity.getBaseApplication().getUserData() != null;
			}
		});
		activity.findViewById(R.id.add_kind).performClick();
		AddMenuFragment add = shown(AddMenuFragment.class);
		DragSortListView rows = (DragSortListView) add.getView().findViewById(R.id.list);
		// Each row reads as its zero-padded index, the name, and an empty text, in seeded order.
		assertEquals(Arrays.asList("01", "钱币", "", "02", "瓷器", "", "03", "字画", ""), texts(rows));
		// Children 1 and 2 are the second and third rows, so the second and third categories get
		// ticked.
		rows.getChildAt(1).findViewById(R.id.checkBox).performClick();
		rows.getChildAt(2).findViewById(R.id.checkBox).performClick();
		add.getView().findViewById(R.id.right).performClick(); // sort mode: the chosen ones only
		idle();
		// Sort mode lists only the two ticked categories, renumbered from 01.
		assertEquals(Arrays.asList("01", "瓷器", "02", "字画"), texts(rows));
		rows.moveItem(1, 0); // a drag of 字画 to the top
		idle();
		assertEquals(Arrays.asList("01", "字画", "02", "瓷器"), texts(rows));
		add.getView().findViewById(R.id.left).performClick(); // save
		page(MainPageFragment.class);
		// After the save, the chosen categories follow the menu's first two rows, in the dragged
		// order.
		assertEquals(Arrays.asList("字画", "瓷器"), menuNames().subList(2, 4));
		start(); // the server keeps the menu
		waitFor("the saved menu", new Callable<Boolean>() {
			public Boolean call() {
				return menuNames().size() == 4 && menuNames().subList(2, 4).equals(Arrays.asList("字画", "瓷器"));
			}
		});
		activity.findViewById(R.id.add_kind).performClick(); // the chooser keeps the saved order, and saving there too
		rows = (DragSortListView) shown(AddMenuFragment.class).getView().findViewById(R.id.list);
		// The unchosen category comes after the saved ones in the chooser.
		assertEquals(Arrays.asList("01", "字画", "", "02", "瓷器", "", "03", "钱币", ""), texts(rows));
		// Ticking the third row adds the remaining category, and saving places it after the other
		// two.
		rows.getChildAt(2).findViewById(R.id.checkBox).performClick();
		page(AddMenuFragment.class).getView().findViewById(R.id.left).performClick();
		page(MainPageFragment.class);
		assertEquals(Arrays.asList("字画", "瓷器", "钱币"), menuNames().subList(2, 5));
	}

	@Test
	public void theChooserOpenedAfterLeavingSortModeListsEachCategoryOnce() throws Exception {
		String me = server.addUser("13800000014", "secret", "小周");
		server.addCategory("钱币");
		server.addCategory("瓷器");
		startAs(me);
		waitFor("the menu", new Callable<Boolean>() {
			public Boolean call() {
				return menuNames().size() == 4 && activity.getBaseApplication().getUserData() != null;
			}
		});
		// rank_kind opens the same chooser in sort mode; back leaves it before add_kind opens it
		// again.
		activity.findViewById(R.id.rank_kind).performClick();
		shown(AddMenuFragment.class);
		back();
		shown(MainPageFragment.class);
		activity.findViewById(R.id.add_kind).performClick();
		AddMenuFragment add = shown(AddMenuFragment.class);
		idle();
		// Each category must appear exactly once, in seeded order.
		assertEquals(Arrays.asList("01", "钱币", "", "02", "瓷器", ""), texts(add.getView().findViewById(R.id.list)));
	}

	@Test
	public void aTreasureShowsItsDetailCommentsCollectAndReactions() throws Exception {
		String owner = server.addUser("13800000021", "secret", "老张");
		String id = server.addProduct(owner, "袁大头", server.addCategory("钱币"), null);
		server.addAttribute(id, "年代", "民国");
		// Twenty-one comments: one more than a page of 20.
		for (int i = 1; i <= 21; i++)
			server.addComment(owner, id, "评论" + i);
		String me = server.addUser("13800000022", "secret", "小李");
		startAs(me);
		View view = openTreasure("袁大头").getView();
		// The detail texts include the owner line and each attribute line, which ends in a line
		// break.
		assertTrue(texts(view).containsAll(Arrays.asList("袁大头", "收藏者：老张", "年代：民国\n", "收藏", "举报")));
		// The product was added with no image, yet the pager still has one page.
		assertEquals(1, ((ViewPager) view.findViewById(R.id.viewpager)).getAdapter().getCount());
		final View frame = view.findViewById(R.id.disListView);
		// Comments live in the inner refreshable list of the pull-to-refresh frame.
		final ListView comments = ((PullToRefreshListView) frame).getRefreshableView();
		waitFor("the first page of comments", new Callable<Boolean>() {
			public Boolean call() {
				return rows(comments).size() == 20;
			}
		});
		// Newest first, so the last comment added heads the list.
		assertEquals("评论21", rows(comments).get(0).getContent());
		// Scrolling to the bottom and idling 100 ms puts the list at its end, so the upward pull
		// below reads as load-more rather than refresh.
		comments.setSelection(comments.getCount() - 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		pull(frame, -300);
		waitFor("the next page of comments", new Callable<Boolean>() {
			public Boolean call() {
				return rows(comments).size() == 21 && rows(comments).get(20).getContent().equals("评论1");
			}
		});
		EditText edit = (EditText) view.findViewById(R.id.dis_edit);
		view.findViewById(R.id.sumbit).performClick();
		// An empty comment is refused locally, so the toast can be read at once.
		assertEquals("请输入评论内容", ShadowToast.getTextOfLatestToast());
		edit.setText("好东西");
		view.findViewById(R.id.sumbit).performClick();
		waitForToast("评论成功");
		// Adapter positions include header rows. Clicking a comment sets it as the reply target,
		// which the hint then shows.
		comments.getAdapter().getView(2, null, comments).performClick(); // reply to 评论21 of 老张
		assertEquals("回复老张", edit.getHint().toString());
		edit.setText("多少钱");
		view.findViewById(R.id.sumbit).performClick();
		waitForToast("评论成功");
		comments.setSelection(0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// Back at the top, a downward pull refreshes from the server, which replaces the locally
		// added rows.
		pull(frame, 300);
		waitFor("the comments from the server", new Callable<Boolean>() {
			public Boolean call() {
				// After the refresh the page is 20 rows again; the reply is newest and the plain
				// comment comes second.
				return rows(comments).size() == 20 && rows(comments).get(1).getContent().equals("好东西");
			}
		});
		// The reply row's content reads 回复, then the target's name, a colon and the text.
		assertEquals(Arrays.asList("回复老张:多少钱"), texts(comments.getAdapter().getView(1, null, comments), R.id.content));
		view.findViewById(R.id.detail_collect).performClick();
		waitFor("the collection", new Callable<Boolean>() {
			public Boolean call() {
				// Reactions are read from all texts under the pull frame, where the detail's
				// labels are shown.
				return texts(frame).contains("已收藏");
			}
		});
		view.findViewById(R.id.like_img).performClick();
		waitFor("the like", new Callable<Boolean>() {
			public Boolean call() {
				return texts(frame).contains("喜欢( 1 )");
			}
		});
		view.findViewById(R.id.praise_img).performClick();
		waitFor("the praise", new Callable<Boolean>() {
			public Boolean call() {
				// After praise, the like label reads just 喜欢 with no count.
				return texts(frame).contains("超赞( 1 )") && texts(frame).contains("喜欢");
			}
		});
		start(); // the server holds the collection and the praise (1022, 1009)
		view = openTreasure("袁大头").getView();
		final View again = view;
		waitFor("the saved state", new Callable<Boolean>() {
			public Boolean call() {
				return texts(again).containsAll(Arrays.asList("已收藏", "超赞( 1 )", "喜欢"));
			}
		});
		// Tapping collect and praise again withdraws both on the server.
		view.findViewById(R.id.detail_collect).performClick();
		view.findViewById(R.id.praise_img).performClick();
		waitFor("the withdrawals", new Callable<Boolean>() {
			public Boolean call() {
				// 收藏 without 已收藏 confirms the collect was withdrawn.
				return texts(again).containsAll(Arrays.asList("收藏", "超赞")) && !texts(again).contains("已收藏");
			}
		});
	}

	@Test
	public void aTreasureIsSharedAndComplainedAboutWithAPhoto() throws Exception {
		String owner = server.addUser("13800000031", "secret", "老张");
		String id = server.addProduct(owner, "袁大头", server.addCategory("钱币"), null);
		String me = server.addUser("13800000032", "secret", "小李");
		// One 40 by 30 gallery picture gives the complaint's photo chooser something to pick.
		devicePicture("DCIM/", "a.png", 40, 30, 0);
		startAs(me);
		TreasureDetailFragment detail = openTreasure("袁大头");
		// The detail's bundle carries the product, and its first image url is the key for the disc
		// cache.
		final String photo = ((ProductData) detail.getBundle().getSerializable("data")).getImages().get(0);
		waitFor("the photo in the image cache", new Callable<Boolean>() {
			public Boolean call() {
				// Waiting for the cached file means the share below can include a local image path
				// of non-zero length.
				return activity.getImageLoader().getDiscCache().get(photo).exists();
			}
		});
		final Platform wechat = ShareSDK.getPlatform(Wechat.NAME);
		// The right button opens the share dialog, and the weixin cell in it shares to that
		// platform.
		detail.getView().findViewById(R.id.right).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.weixin).performClick();
		// The shared link is built from the product id returned by addProduct.
		final String url = "http://www.museum.example/share/share?id=" + id;
		waitFor("the share", new Callable<Boolean>() {
			public Boolean call() {
				return wechat.getLastShareParams() != null && url.equals(wechat.getLastShareParams().getUrl());
			}
		});
		// A finished share must close the dialog.
		assertFalse(dialog.isShowing());
		assertEquals("来看看老张的藏品", wechat.getLastShareParams().getTitle());
		assertTrue(wechat.getLastShareParams().getText().startsWith("“袁大头”"));
		assertTrue(new File(wechat.getLastShareParams().getImagePath()).length() > 0);

		detail.getView().findViewById(R.id.complain).performClick();
		ComplainFragment complain = shown(ComplainFragment.class);
		complain.getView().findViewById(R.id.sumbit).performClick();
		assertEquals("请输入举报内容", ShadowToast.getTextOfLatestToast());
		GridView grid = (GridView) complain.getView().findViewById(R.id.addList);
		grid.getAdapter().getView(0, null, grid).performClick(); // the add cell
		ChooseFragment choose = shown(ChooseFragment.class);
		final GridView photos = (GridView) choose.getView().findViewById(R.id.id_gridView);
		waitFor("the device's photos", new Callable<Boolean>() {
			public Boolean call() {
				return photos.getAdapter() != null && photos.getAdapter().getCount() == 2; // camera + one
			}
		});
		photos.getAdapter().getView(1, null, photos).findViewById(R.id.id_item_image).performClick();
		choose.getView().findViewById(R.id.id_total_count).performClick();
		complain = shown(ComplainFragment.class);
		assertEquals(2, grid.getAdapter().getCount()); // the photo + the add cell
		((EditText) complain.getView().findViewById(R.id.complain)).setText("假货");
		complain.getView().findViewById(R.id.sumbit).performClick();
		waitForToast("您的投诉我们已经收到");
		page(TreasureDetailFragment.class);
		// For each complaint the server records its content, product id, user id and photo list.
		List<Map<String, Object>> complaints = server.complaints();
		assertEquals(1, complaints.size());
		assertEquals("假货", complaints.get(0).get("content"));
		assertEquals(id, complaints.get(0).get("pid"));
		assertEquals(me, complaints.get(0).get("uid"));
		assertEquals(1, ((List<?>) complaints.get(0).get("photos")).size());
	}

	@Test
	public void aComplaintGoesToTheTreasureItWasOpenedFrom() throws Exception {
		String owner = server.addUser("13800000033", "secret", "老张");
		String coins = server.addCategory("钱币");
		server.addProduct(owner, "袁大头", coins, null);
		String second = server.addProduct(owner, "孙小头", coins, null);
		String me = server.addUser("13800000034", "secret", "小李");
		startAs(me);
		openTreasure("袁大头").getView().findViewById(R.id.complain).performClick();
		shown(ComplainFragment.class);
		// Two back presses: the first leaves the complaint page, the second leaves the first
		// treasure.
		back();
		back();
		openTreasure("孙小头").getView().findViewById(R.id.complain).performClick();
		ComplainFragment complain = shown(ComplainFragment.class);
		((EditText) complain.getView().findViewById(R.id.complain)).setText("假货");
		complain.getView().findViewById(R.id.sumbit).performClick();
		page(TreasureDetailFragment.class);
		// The complaint must carry the second product's id, not the one opened first.
		assertEquals(second, server.complaints().get(0).get("pid"));
	}

	@Test
	public void aTreasurePhotoOpensFullScreen() throws Exception {
		String owner = server.addUser("13800000041", "secret", "老张");
		// A 50 by 150 PNG, width to height one to three, whose shape is checked again in the
		// viewer.
		server.addProduct(owner, "袁大头", server.addCategory("钱币"), png(50, 150));
		String me = server.addUser("13800000042", "secret", "小李");
		startAs(me);
		TreasureDetailFragment detail = openTreasure("袁大头");
		((ViewPager) detail.getView().findViewById(R.id.viewpager)).getChildAt(0).performClick();
		ImageFragment image = shown(ImageFragment.class);
		final ViewPager pager = (ViewPager) image.getView().findViewById(R.id.viewpager);
		assertEquals(1, pager.getAdapter().getCount());
		waitFor("the photo, 1:3 like the server's", new Callable<Boolean>() {
			public Boolean call() {
				// The first pager child must hold a bitmap three times as tall as it is wide,
				// which shows the served image reached the viewer.
				Drawable d = ((ImageView) pager.getChildAt(0)).getDrawable();
				return d instanceof BitmapDrawable
						&& ((BitmapDrawable) d).getBitmap().getHeight() == 3 * ((BitmapDrawable) d).getBitmap().getWidth();
			}
		});
		activity.addMsgFragment(new Intent().putExtra("index", 1)); // a letter notification tapped, and back
		activity.back();
		// Returning to the viewer keeps its single page.
		assertEquals(1, shown(ImageFragment.class).getView().<ViewPager>findViewById(R.id.viewpager).getAdapter().getCount());
		back();
		shown(TreasureDetailFragment.class);
		activity = controller.recreate().get(); // as on a rotation: the restored detail keeps its treasure
		idle();
		// After recreation the old instances are gone, so the fragment is looked up by its
		// class-name tag.
		Fragment restored = activity.getSupportFragmentManager().findFragmentByTag(TreasureDetailFragment.class.getName());
		assertTrue(texts(restored.getView()).contains("袁大头"));
	}

	@Test
	public void searchFindsProductsAndDynamicsByHotAndTypedKeys() throws Exception {
		String owner = server.addUser("13800000051", "secret", "老张");
		server.addProduct(owner, "银元", server.addCategory("钱币"), null);
		server.addProduct(owner, "青花碗", server.addCategory("瓷器"), null);
		server.addDynamic(owner, "今天收了一枚银元");
		server.addHotKeys("银元");
		start();
		final ListView keys = (ListView) activity.findViewById(R.id.right_listView);
		waitFor("the hot keys", new Callable<Boolean>() {
			public Boolean call() {
				// The one seeded hot key fills the right-hand key list.
				return keys.getAdapter().getCount() == 1;
			}
		});
		keys.getAdapter().getView(0, null, keys).findViewById(R.id.key_layout).performClick();
		final SearchFragment search = shown(SearchFragment.class);
		waitFor("the results", new Callable<Boolean>() {
			public Boolean call() {
				// The tab titles carry the result counts for products and dynamics.
				return texts(search.getView()).containsAll(Arrays.asList("藏品(1)", "动态(1)"));
			}
		});
		ViewPager pages = (ViewPager) search.getView().findViewById(R.id.vPager);
		// Pager children 0 and 1 are the product page and the dynamic page.
		ListView products = (ListView) pages.getChildAt(0).findViewById(R.id.list);
		ListView dynamics = (ListView) pages.getChildAt(1).findViewById(R.id.list);
		assertEquals(Arrays.asList("银元"), new XListViewHolder(products).names());
		assertEquals("今天收了一枚银元", ((DynamicData) dynamics.getAdapter().getItem(0)).getContent());
		assertTrue(pages.isShown());
		((EditText) search.getView().findViewById(R.id.search)).setText("玉");
		search.getView().findViewById(R.id.right).performClick();
		waitFor("no match", new Callable<Boolean>() {
			public Boolean call() {
				return texts(search.getView()).containsAll(Arrays.asList("藏品(0)", "动态(0)"));
			}
		});
		// When there are no results the pager is hidden.
		assertFalse(pages.isShown());
		search.onLoadMore(); // a hot key tapped after a further page searches from the first
		// Load-more with nothing left shows this toast.
		waitForToast("没有更多内容了");
		keys.getAdapter().getView(0, null, keys).findViewById(R.id.key_layout).performClick();
		waitFor("the hot key's results again", new Callable<Boolean>() {
			public Boolean call() {
				return texts(search.getView()).containsAll(Arrays.asList("藏品(1)", "动态(1)"));
			}
		});
		// The hot key search starts from the first page again and finds the one product.
		assertEquals(Arrays.asList("银元"), new XListViewHolder(products).names());
	}

	// ------------------------------------------------------------------ helpers

	private void back() {
		// Sent to the activity's onKeyDown, which handles back navigation between fragments.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
	}

	private TreasureDetailFragment openTreasure(final String name) throws Exception {
		final XListViewHolder waterfall = new XListViewHolder((ListView) page(MainPageFragment.class).getView()
				.findViewById(R.id.list));
		waitFor(name, new Callable<Boolean>() {
			public Boolean call() {
				return activity.getBaseApplication().getUserData() != null && waterfall.names().contains(name);
			}
		});
		ListView list = waterfall.list;
		// names() counts product rows only, so the header count is added to reach the adapter
		// position.
		list.getAdapter().getView(waterfall.names().indexOf(name) + list.getHeaderViewsCount(), null, list).performClick();
		return shown(TreasureDetailFragment.class);
	}

	private List<String> menuNames() {
		ListView menu = (ListView) activity.findViewById(R.id.listView);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < menu.getAdapter().getCount(); i++)
			names.add(((TypeData) menu.getAdapter().getItem(i)).getName());
		return names;
	}

	private static List<DisData> rows(ListView list) {
		List<DisData> rows = new ArrayList<DisData>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) instanceof DisData)
				rows.add((DisData) list.getAdapter().getItem(i));
		return rows;
	}

	/** The texts of the views with the id under view, shown or not. */
	private static List<String> texts(View view, int id) {
		List<String> list = new ArrayList<String>();
		// Unlike AppTest.texts, hidden views count here, and only views with the given id are
		// read.
		if (view instanceof TextView && view.getId() == id)
			list.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				list.addAll(texts(((ViewGroup) view).getChildAt(i), id));
		return list;
	}

	/** A pull by dy pixels (down when positive) from the middle of the view. */
	private void pull(View view, float dy) {
		long t = SystemClock.uptimeMillis();
		// A down at (100, 400), a move halfway 50 ms later, and an up at the full distance 50 ms
		// after that; a positive dy drags downward.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 400, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 400 + dy / 2, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 400 + dy, 0));
		idle();
	}

	/**
	 * Reads only ProductData items, so header and footer rows do not shift the names' indexes.
	 */
	private static final class XListViewHolder {
		final ListView list;

		XListViewHolder(ListView list) {
			this.list = list;
		}

		List<String> names() {
			List<String> names = new ArrayList<String>();
			for (int i = 0; i < list.getAdapter().getCount(); i++)
				if (list.getAdapter().getItem(i) instanceof ProductData)
					names.add(((ProductData) list.getAdapter().getItem(i)).getName());
			return names;
		}
	}

	private static byte[] png(int width, int height) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Only the size matters here; the pixels keep their initial value.
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(width, height,
				java.awt.image.BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

}
