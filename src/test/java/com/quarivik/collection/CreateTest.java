/*
 * Robolectric tests that drive the app's publishing flows end to end against the stub server. The
 * flows are adding a treasure through the picture chooser and its three steps, editing and
 * deleting one, posting dynamics, and retrying a refused upload from the message centre. Each test
 * seeds the server, signs in with startAs and seeds device pictures with pictures(), then taps
 * views and waits on the inherited waitFor and idle helpers. The private helpers at the end wrap
 * repeated UI paths such as posting a dynamic, opening a treasure and finding a stored product in
 * a list.
 */
package com.quarivik.collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quarivik.collection.adapter.AddPhotoAdapter;
import com.quarivik.collection.data.AttData;
import com.quarivik.collection.data.DynamicData;
import com.quarivik.collection.data.ImageFloder;
import com.quarivik.collection.data.PhotoInfo;
import com.quarivik.collection.data.ProductData;
import com.quarivik.collection.fragment.AddDynamicFirstFragment;
import com.quarivik.collection.fragment.AddDynamicSecondFragment;
import com.quarivik.collection.fragment.AddTreasureStepFirstFragment;
import com.quarivik.collection.fragment.AddTreasureStepSecondFragment;
import com.quarivik.collection.fragment.AddTreasureStepThirdFragment;
import com.quarivik.collection.fragment.ChooseFragment;
import com.quarivik.collection.fragment.DynamicFragment;
import com.quarivik.collection.fragment.MainPageFragment;
import com.quarivik.collection.fragment.MessageFrament;
import com.quarivik.collection.fragment.NewMuseumFragment;
import com.quarivik.collection.fragment.ProductFragment;
import com.quarivik.collection.fragment.RoteFragment;
import com.quarivik.collection.fragment.SelectAttDataFragment;
import com.quarivik.collection.fragment.TreasureDetailFragment;
import com.quarivik.collection.ui.CollectionApplication;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import stub.server.StubServer;

public class CreateTest extends AppTest {

	@Test
	public void addATreasure() throws Exception {
		// The category carries two attributes, and step two later picks 品相 of them.
		server.addCategory("钱币", "年代", "品相");
		startAs(server.addUser("13900000001", "secret", "老张"));
		// Seeds a.png at 300x200, b.png at 120x160 and c.jpg at 200x100, whose sizes the final
		// assertions depend on.
		pictures();
		// Tab 2 opens the picture chooser straight away.
		tab(2);
		// two pictures from all of them, then one from the DCIM folder picked in the folder list
		ChooseFragment choose = shown(ChooseFragment.class);
		final GridView grid = (GridView) choose.getView().findViewById(R.id.id_gridView);
		// Four entries for three seeded pictures, so the grid also holds an entry that is not a
		// picture; positions 1 and 2 are the two Pictures images in an order the test does not
		// fix.
		waitFor("the device's pictures", new Callable<Boolean>() {
			public Boolean call() {
				return grid.getAdapter().getCount() == 4;
			}
		});
		item(grid, 1).findViewById(R.id.id_item_image).performClick();
		item(grid, 2).findViewById(R.id.id_item_image).performClick();
		choose.getView().findViewById(R.id.id_choose_dir).performClick();
		// The folder list is the content of the last popup window the application showed.
		ListView folders = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.id_list_dir);
		// Looks the folder up by name because the popup's order is not fixed.
		int camera = -1;
		for (int i = 0; i < folders.getAdapter().getCount(); i++)
			if (((ImageFloder) folders.getAdapter().getItem(i)).getDir().endsWith("Camera"))
				camera = i;
		// Switches the grid to the DCIM/Camera folder, where position 0 is c.jpg, its only
		// picture.
		folders.performItemClick(item(folders, camera), camera, camera);
		idle();
		item(grid, 0).findViewById(R.id.id_item_image).performClick();
		// The total-count button confirms the three picks and moves on to step one.
		choose.getView().findViewById(R.id.id_total_count).performClick();
		// step one: three photos; the first deleted, then the last (now second) turned a quarter
		AddTreasureStepFirstFragment first = shown(AddTreasureStepFirstFragment.class);
		final GridView photos = (GridView) first.getView().findViewById(R.id.addList);
		idle();
		// Leaves two photos: the second Pictures pick at 0 and c.jpg at 1.
		item(photos, 0).findViewById(R.id.del_photo).performClick();
		idle();
		ImageLoader.getInstance().pause(); // a turn tapped while the photo loads does nothing
		item(photos, 1).findViewById(R.id.rotate_lay).performClick();
		RoteFragment rote = shown(RoteFragment.class);
		rote.getView().findViewById(R.id.rote_left).performClick();
		ImageLoader.getInstance().resume();
		final ImageView turned = (ImageView) rote.getView().findViewById(R.id.imageView);
		// The right turn is only tapped once the image has loaded, so it is the one quarter turn
		// that counts.
		waitFor("the photo to turn", new Callable<Boolean>() {
			public Boolean call() {
				return turned.getDrawable() != null;
			}
		});
		rote.getView().findViewById(R.id.rote_right).performClick();
		// Confirms the turn and returns to step one.
		rote.getView().findViewById(R.id.right).performClick();
		first = shown(AddTreasureStepFirstFragment.class);
		// Sizes are only known after the thumbnails load, and the expected sizes below rely on
		// them.
		thumbnails(photos);
		// the sizes the uploads must have: the first photo as it is, the second (c.jpg, 200x100) turned
		boolean a = ((PhotoInfo) photos.getAdapter().getItem(0)).getReUrl().contains("/a-");
		// For example, if a.png survived, the list is [300, 200, 100, 200], where c.jpg's 200x100
		// swapped by the quarter turn gives 100x200.
		List<Integer> sizes = Arrays.asList(a ? 300 : 120, a ? 200 : 160, 100, 200);
		first.getView().findViewById(R.id.right).performClick();
		// step two: the name is required; a category and one of its attributes
		AddTreasureStepSecondFragment second = shown(AddTreasureStepSecondFragment.class);
		// Tapping next with the name still empty must not advance and must show the toast.
		second.getView().findViewById(R.id.right).performClick();
		idle();
		assertEquals("请输入藏品名称", ShadowToast.getTextOfLatestToast());
		((EditText) second.getView().findViewById(R.id.edit_name)).setText("袁大头");
		((EditText) second.getView().findViewById(R.id.edit_intruduction)).setText("三年版");
		((EditText) second.getView().findViewById(R.id.contact)).setText("13900000001");
		// Opens the category list, where pick taps 钱币 and returns to step two.
		second.getView().findViewById(R.id.firstLay).performClick();
		pick("钱币");
		second = shown(AddTreasureStepSecondFragment.class);
		// The attribute list offers the chosen category's attributes.
		second.getView().findViewById(R.id.att_lay).performClick();
		pick("品相");
		second = shown(AddTreasureStepSecondFragment.class);
		((EditText) second.getView().findViewById(R.id.add_att_lay).findViewById(R.id.content)).setText("美品");
		second.getView().findViewById(R.id.right).performClick();
		// step three: a price, quantity and unit, then publish
		AddTreasureStepThirdFragment third = shown(AddTreasureStepThirdFragment.class);
		// Ticking the price box is what makes the entered price apply; the stored product later
		// reads "120.00" and issale "1".
		third.getView().findViewById(R.id.pricecheckBox).performClick();
		((EditText) third.getView().findViewById(R.id.price)).setText("120");
		((EditText) third.getView().findViewById(R.id.num)).setText("2");
		((EditText) third.getView().findViewById(R.id.num_unit)).setText("枚");
		third.getView().findViewById(R.id.right).performClick();
		// While uploading, exactly one notification is posted, and it is cleared once the success
		// toast appears.
		assertEquals(Arrays.asList("藏品上传中 "), notificationTitles());
		waitForToast("藏品发布成功");
		assertTrue(notificationTitles().isEmpty());
		// the user's list shows it as the server stored it: the two photos as uploaded, the second turned
		final ProductFragment list = shown(ProductFragment.class);
		// Width 0 accepts any first-photo size; the sizes are checked separately below.
		ProductData p = waitForProduct(list, "袁大头", 0);
		assertEquals("120.00", p.getPrice());
		assertEquals("1", p.getIssale());
		assertEquals("美品", p.getCon_configure().get(0).getValue());
		assertEquals(2, p.getImages().size());
		assertEquals(sizes, Arrays.asList(p.getInfos().get(0).get("width"), p.getInfos().get(0).get("height"),
				p.getInfos().get(1).get("width"), p.getInfos().get(1).get("height")));
		// The signed-in user's product count follows the server after publishing.
		assertEquals(1, activity.getBaseApplication().getUserData().getProduct_num());
		tab(1);
		// The museum tab's summary text reflects that count.
		assertTrue(texts(shown(NewMuseumFragment.class).getView()).contains("共1件"));
	}

	@Test
	public void withoutStorageTheFolderChooserOpensNothing() throws Exception {
		// With storage unmounted, the folder button must not open any popup.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		startAs(server.addUser("13900000005", "secret", "老孙"));
		tab(2);
		click(shown(ChooseFragment.class), R.id.id_choose_dir);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
	}

	@Test
	public void editATreasureWithAndWithoutNewPhotosThenDeleteIt() throws Exception {
		String coins = server.addCategory("钱币");
		String me = server.addUser("13900000002", "secret", "老李");
		// The product is made on the server before sign-in, so it appears on the home page.
		String silver = server.addProduct(me, "银元", coins, null); // one 240x320 photo
		server.addAttribute(silver, "重量", "7.2克"); // a custom attribute
		startAs(me);
		pictures();
		MainPageFragment home = shown(MainPageFragment.class);
		// without new photos: only the name changes
		edit(waitForProduct(home, "银元", 240));
		AddTreasureStepSecondFragment second = next(AddTreasureStepSecondFragment.class);
		((EditText) second.getView().findViewById(R.id.edit_name)).setText("银元（改）");
		// Publishing from step three with no photo changes; the lock keeps the reply from arriving
		// before the result page is shown.
		tapWhileTheServerWaits(next(AddTreasureStepThirdFragment.class).getView().findViewById(R.id.right));
		ProductFragment list = shown(ProductFragment.class);
		ProductData p = waitForProduct(list, "银元（改）", 240);
		// The untouched photo keeps its stored size after the edit.
		assertEquals(Arrays.asList(240, 320), Arrays.asList(p.getInfos().get(0).get("width"), p.getInfos().get(0).get("height")));
		// with a new photo in place of the old one
		AddTreasureStepFirstFragment first = edit(p);
		GridView photos = (GridView) first.getView().findViewById(R.id.addList);
		// After the only photo is removed, position 0 is the add entry, which opens the chooser.
		item(photos, 0).findViewById(R.id.del_photo).performClick();
		idle();
		item(photos, 0).performClick();
		ChooseFragment choose = shown(ChooseFragment.class);
		final GridView grid = (GridView) choose.getView().findViewById(R.id.id_gridView);
		waitFor("the device's pictures", new Callable<Boolean>() {
			public Boolean call() {
				return grid.getAdapter().getCount() == 4;
			}
		});
		// Here the grid's items are path strings, so the picked picture is known before tapping
		// it.
		boolean a = ((String) grid.getAdapter().getItem(1)).contains("/a-");
		item(grid, 1).findViewById(R.id.id_item_image).performClick();
		choose.getView().findViewById(R.id.id_total_count).performClick();
		// Waits for the new photo's size before moving on, as in the add test.
		thumbnails((GridView) shown(AddTreasureStepFirstFragment.class).getView().findViewById(R.id.addList));
		next(AddTreasureStepSecondFragment.class);
		View publish = next(AddTreasureStepThirdFragment.class).getView().findViewById(R.id.right);
		// the edit ends while the treasure is open again, which drops the list: back skips it
		synchronized (serverLock()) {
			// Clears earlier toasts so waitForToast sees only this edit's result.
			ShadowToast.reset();
			publish.performClick();
			idle();
			open(p);
		}
		waitForToast("藏品修改成功");
		// The list was dropped while the detail was open, so back lands on the main page.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		page(MainPageFragment.class);
		tab(1);
		// Reopens the user's list from the museum tab to read the stored copy.
		shown(NewMuseumFragment.class).getView().findViewById(R.id.all_exhibit_layout).performClick();
		list = shown(ProductFragment.class);
		// The new first photo's width is 300 for a.png or 120 for b.png, matching the choice
		// recorded before.
		p = waitForProduct(list, "银元（改）", a ? 300 : 120);
		assertEquals(1, p.getImages().size());
		assertEquals(a ? 200 : 160, (int) p.getInfos().get(0).get("height"));
		assertEquals(1, p.getCon_configure().size()); // the custom attribute outlives both edits
		assertEquals("7.2克", p.getCon_configure().get(0).getValue());
		// delete it from step one's delete button
		first = edit(p);
		// The delete button sits on step one of editing and asks for confirmation in a dialog.
		first.getView().findViewById(R.id.delete_room).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.enter).performClick();
		final CollectionApplication app = activity.getBaseApplication();
		// Deletion is asynchronous; the user's product count dropping to 0 marks its end.
		waitFor("the deletion", new Callable<Boolean>() {
			public Boolean call() {
				return app.getUserData().getProduct_num() == 0;
			}
		});
		tab(1);
		assertTrue(texts(shown(NewMuseumFragment.class).getView()).contains("共0件"));
	}

	@Test
	public void addADynamicWithTextOnlyThenWithAPhoto() throws Exception {
		startAs(server.addUser("13900000004", "secret", "老赵"));
		pictures();
		// The text-only post goes through the chooser with no picture picked.
		postDynamic("今天去了古玩市场", false);
		assertEquals("今天去了古玩市场", waitForFeedHead("今天去了古玩市场").getContent());
		postDynamic("收了一枚铜钱", true);
		DynamicData head = waitForFeedHead("收了一枚铜钱");
		assertEquals(1, head.getImages().size());
		// Both posts count towards the user's dynamic total.
		assertEquals(2, activity.getBaseApplication().getUserData().getDynamic_num());
	}

	@Test
	public void aRefusedUploadIsListedInTheMessageCentreAndRetried() throws Exception {
		startAs(server.addUser("13900000003", "secret", "老王"));
		pictures();
		// From here the server refuses uploads, so the post with a photo fails.
		server.setRefuseUploads(true);
		postDynamic("品相如何", true);
		final CollectionApplication app = activity.getBaseApplication();
		// A failed post is kept in the application's fail list, which the message centre shows.
		waitFor("the failure", new Callable<Boolean>() {
			public Boolean call() {
				return app.getFailList().size() == 1;
			}
		});
		assertEquals("动态发布失败", ShadowToast.getTextOfLatestToast());
		tab(1);
		// The message layout on the museum tab opens the message centre.
		shown(NewMuseumFragment.class).getView().findViewById(R.id.message_layout).performClick();
		ListView failed = (ListView) shown(MessageFrament.class).getView().findViewById(R.id.fail_message_list_view);
		idle();
		assertEquals(1, failed.getAdapter().getCount());
		// The row shows the retry prompt together with the failed post's text.
		assertTrue(texts(item(failed, 0)).containsAll(Arrays.asList("动态发布失败，点击重试", "品相如何")));
		server.setRefuseUploads(false);
		// Retrying with uploads allowed again must succeed and empty the fail list.
		item(failed, 0).findViewById(R.id.retry).performClick();
		waitForToast("动态发布成功");
		assertTrue(app.getFailList().isEmpty());
		tab(1);
		// Opens the user's feed to check that the retried post kept its photo.
		shown(NewMuseumFragment.class).getView().findViewById(R.id.dynamic_layout).performClick();
		assertEquals(1, waitForFeedHead("品相如何").getImages().size());
	}

	// ------------------------------------------------------------------ helpers

	/**
	 * Posts a dynamic from the feed's add button: the chooser, where the device's first picture is
	 * picked if photo, the photo step and the text step.
	 */
	private void postDynamic(String text, boolean photo) throws Exception {
		// Tab 4 is the feed, whose right button starts a new dynamic.
		tab(4);
		shown(DynamicFragment.class).getView().findViewById(R.id.right).performClick();
		ChooseFragment choose = shown(ChooseFragment.class);
		if (photo) {
			final GridView grid = (GridView) choose.getView().findViewById(R.id.id_gridView);
			waitFor("the device's pictures", new Callable<Boolean>() {
				public Boolean call() {
					return grid.getAdapter().getCount() == 4;
				}
			});
			item(grid, 1).findViewById(R.id.id_item_image).performClick();
		}
		// Confirming with no pick still advances, to an empty photo step.
		choose.getView().findViewById(R.id.id_total_count).performClick();
		shown(AddDynamicFirstFragment.class);
		// Passes the photo step without changes to reach the text step.
		AddDynamicSecondFragment second = next(AddDynamicSecondFragment.class);
		((EditText) second.getView().findViewById(R.id.content)).setText(text);
		second.getView().findViewById(R.id.right).performClick();
	}

	/** Waits until the feed on top starts with the dynamic of that text, and answers it. */
	private DynamicData waitForFeedHead(final String text) throws Exception {
		final DynamicFragment feed = shown(DynamicFragment.class);
		waitFor(text + " at the head of the feed", new Callable<Boolean>() {
			public Boolean call() {
				// Guards the empty list so that get(0) is only called on a loaded feed.
				return !feed.getDatas().isEmpty() && text.equals(feed.getDatas().get(0).getContent());
			}
		});
		return feed.getDatas().get(0);
	}

	/** Opens the treasure's detail from the list on top. */
	private TreasureDetailFragment open(ProductData p) throws Exception {
		// Uses whatever fragment is on top, so the caller must have a page with a list showing.
		ListView list = (ListView) activity.getOldFragment().getView().findViewById(R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) instanceof ProductData && p.getId().equals(((ProductData) list.getAdapter().getItem(i)).getId()))
				item(list, i).performClick();
		return shown(TreasureDetailFragment.class);
	}

	/** Opens the treasure's detail from the list on top, then its edit button: step one of editing. */
	private AddTreasureStepFirstFragment edit(ProductData p) throws Exception {
		TreasureDetailFragment detail = open(p);
		// Lets the detail page load its product before the edit button is tapped.
		idle();
		detail.getView().findViewById(R.id.edit_product).performClick();
		return shown(AddTreasureStepFirstFragment.class);
	}

	/**
	 * Taps the view while the stub server holds its answers. An edit without new photos sends 1039 at
	 * once from its upload thread, and a server on this machine could answer before the tap has put
	 * up the page that shows the answer; a remote one never does.
	 */
	private void tapWhileTheServerWaits(View view) throws Exception {
		// The click, and the page it puts up, run while this thread owns the server's monitor.
		synchronized (serverLock()) {
			view.performClick();
		}
	}

	private Object serverLock() throws Exception {
		// Reads StubServer's private lock field by reflection, so renaming that field breaks the
		// tests that wait on it.
		Field lock = StubServer.class.getDeclaredField("lock");
		lock.setAccessible(true);
		return lock.get(server);
	}

	/** Waits until step one shows its photos, which gives each picked one its size. */
	private void thumbnails(final GridView photos) throws Exception {
		waitFor("the thumbnails", new Callable<Boolean>() {
			public Boolean call() {
				// Bounded by getListCount rather than getCount, since the grid also has an entry
				// beyond the photos, as the edit test shows.
				for (int i = 0; i < ((AddPhotoAdapter) photos.getAdapter()).getListCount(); i++)
					if (((PhotoInfo) photos.getAdapter().getItem(i)).getInfo() == null)
						return false;
				return true;
			}
		});
	}

	/** Taps "next" on the page on top and answers the next page. */
	private <T extends android.support.v4.app.Fragment> T next(Class<T> c) throws Exception {
		// Settles pending work so the page on top has its view before next is tapped.
		idle();
		activity.getOldFragment().getView().findViewById(R.id.right).performClick();
		return shown(c);
	}

	/** Waits until the page's list shows a stored treasure of that name whose first photo is width wide, and answers it. */
	private ProductData waitForProduct(final android.support.v4.app.Fragment page, final String name, final int width)
			throws Exception {
		// One-element array so the anonymous Callable can hand its match back.
		final ProductData[] found = new ProductData[1];
		waitFor(name + " in the list", new Callable<Boolean>() {
			public Boolean call() {
				ListView list = (ListView) page.getView().findViewById(R.id.list);
				for (int i = 0; i < list.getAdapter().getCount(); i++)
					if (list.getAdapter().getItem(i) instanceof ProductData) {
						ProductData p = (ProductData) list.getAdapter().getItem(i);
						// A product counts as stored once it has an id; the width test applies
						// only when width is non-zero, and the last matching row wins.
						if (name.equals(p.getName()) && p.getId() != null && (width == 0
								|| !p.getInfos().isEmpty() && p.getInfos().get(0).get("width") == width))
							found[0] = p;
					}
				return found[0] != null;
			}
		});
		return found[0];
	}

	/** Taps the row named name in the SelectAttDataFragment on top. */
	private void pick(String name) throws Exception {
		SelectAttDataFragment select = shown(SelectAttDataFragment.class);
		ListView list = (ListView) select.getView().findViewById(R.id.listView);
		// Lets the list fill before it is searched.
		idle();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (name.equals(((AttData) list.getAdapter().getItem(i)).getName())) {
				item(list, i).performClick();
				return;
			}
		// Fails the test if the expected row is absent.
		throw new AssertionError(name + " not offered");
	}

	/**
	 * Collects the titles of every notification still posted; a missing title becomes "null".
	 */
	private List<String> notificationTitles() {
		List<String> titles = new ArrayList<String>();
		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification n : shadowOf(nm).getAllNotifications())
			titles.add(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
		return titles;
	}

	/** Pictures on the device, added to MediaStore as a camera or gallery would, two in Pictures and one in DCIM/Camera. */
	private void pictures() throws Exception {
		// Pictures can only be read with storage mounted, which also undoes the unmounted state of
		// another test.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		devicePicture("Pictures/", "a.png", 300, 200, 0xc0392b);
		devicePicture("Pictures/", "b.png", 120, 160, 0x2980b9);
		devicePicture("DCIM/Camera/", "c.jpg", 200, 100, 0x27ae60);
	}

	/** The view of the list's item at position, as laid out, or as its adapter makes it. */
	private static View item(AdapterView<?> list, int position) {
		// A row that is laid out is returned as it is, so its listeners act on the live list.
		int first = list.getFirstVisiblePosition();
		if (position >= first && position - first < list.getChildCount())
			return list.getChildAt(position - first);
		// Otherwise the adapter builds a detached view for that position.
		return list.getAdapter().getView(position, null, list);
	}
}
