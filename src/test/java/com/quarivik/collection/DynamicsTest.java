/*
 * Robolectric tests that drive the app's dynamics feed, dynamic detail page, message centre,
 * letters, message board and push handling against the stub server of AppTest. Each test seeds
 * data in two ways: through server helpers, and through api or reply, which send HTTP GET requests
 * to server.baseUrl() as another device would. It then clicks views reached through view, row and
 * adapter. Outcomes are checked both on screen and by asking the server again. push stands in for
 * the push service by broadcasting a "push" Intent that carries a MsgData parsed by Gson. The row
 * helpers build row views straight from the list's adapter, so those views are never attached to a
 * window.
 */
package com.quarivik.collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quarivik.collection.data.LetterData;
import com.quarivik.collection.data.MsgData;
import com.quarivik.collection.data.ProductData;
import com.quarivik.collection.fragment.AboutMuseumMainAdultFragment;
import com.quarivik.collection.fragment.CommentFragment;
import com.quarivik.collection.fragment.DisFragment;
import com.quarivik.collection.fragment.DynamicDetailFragment;
import com.quarivik.collection.fragment.DynamicFragment;
import com.quarivik.collection.fragment.LetterFragment;
import com.quarivik.collection.fragment.MainPageFragment;
import com.quarivik.collection.fragment.MessageBoardFragment;
import com.quarivik.collection.fragment.MessageFrament;
import com.quarivik.collection.fragment.NewMuseumFragment;
import com.quarivik.collection.fragment.OtherMuseumFragment;
import com.quarivik.collection.fragment.PraiseFragment;
import com.quarivik.collection.fragment.SendLetterFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Issue 7: dynamics, their details, the message centre, letters, message boards and push messages. */
public class DynamicsTest extends AppTest {

	@Test
	public void feedShowsEveryonesOrOnesDynamicsPagesAndLikes() throws Exception {
		// Twenty dynamics of the other user fill exactly one page of 20. My own dynamic, posted
		// afterwards, is the newest, so it takes the first place and pushes the other user's
		// oldest dynamic onto a second page.
		String other = server.addUser("13800000002", "secret", "老王");
		for (int i = 1; i <= 20; i++)
			dynamic(other, "老王的动态" + i);
		String me = server.addUser("13800000001", "secret", "小李");
		startAs(me);
		dynamic(me, "小李的动态");
		tab(4);
		final DynamicFragment feed = shown(DynamicFragment.class);
		View list = view(feed, R.id.list);
		waitFor("the first page", () -> feed.getDatas().size() == 20);
		// The feed is ordered newest first, so my dynamic, posted last, is at position 0.
		assertEquals("小李的动态", feed.getDatas().get(0).getContent());
		feed.onLoadMore();
		waitFor("the second page", () -> feed.getDatas().size() == 21);
		// With 21 dynamics, newest first, position 20 holds the other user's first and oldest
		// dynamic, the only one on the second page.
		assertEquals("老王的动态1", feed.getDatas().get(20).getContent());
		// a tab, after the second page, shows the first page of its own feed: I follow no one
		((ViewGroup) view(feed, R.id.top_lay)).getChildAt(1).performClick();
		// The second child of top_lay switches to the feed of followed users. The user follows no
		// one, so that feed must come back empty rather than keep the 21 rows loaded before.
		waitFor("the followed ones' first page", () -> feed.getDatas().isEmpty());
		((ViewGroup) view(feed, R.id.top_lay)).getChildAt(0).performClick();
		waitFor("everyone's first page", () -> feed.getDatas().size() == 20);

		// Row 0 is my own dynamic, so row 1 is the other user's newest one. Its linklay control
		// sends the like.
		row(list, 1).findViewById(R.id.linklay).performClick();
		waitForToast("点赞成功");
		feed.onRefresh();
		// The refresh reloads the page from the server, so a link_num of 1 shows that the server
		// stored the like and not just the local row.
		waitFor("the like, from the server", () -> feed.getDatas().size() == 20 && feed.getDatas().get(1).getLink_num() == 1);
		assertTrue(feed.getDatas().get(1).isLink());
		assertTrue(rowTexts(row(list, 1)).contains("赞(1)"));
		row(list, 1).findViewById(R.id.linklay).performClick();
		waitForToast("已取消赞");
		// The old item object is kept so the wait below can tell a freshly loaded item from the
		// one already in the list. A link_num of 0 alone could also be the locally updated old
		// row.
		Object withdrawn = feed.getDatas().get(1);
		feed.onRefresh();
		waitFor("the like withdrawn, from the server", () -> feed.getDatas().size() == 20 && feed.getDatas().get(1) != withdrawn
				&& feed.getDatas().get(1).getLink_num() == 0);

		// A second page is loaded first, so the next step can show that opening the feed from the
		// museum tab replaces all 21 rows instead of keeping the paging state.
		feed.onLoadMore();
		waitFor("the second page again", () -> feed.getDatas().size() == 21);
		tab(1);
		click(shown(NewMuseumFragment.class), "dynamicLayout");
		// The same DynamicFragment instance comes back, now in its "only my dynamics" mode with
		// the single own dynamic.
		waitFor("only my dynamics", () -> activity.getOldFragment() == feed && feed.getDatas().size() == 1);
		assertEquals("小李的动态", feed.getDatas().get(0).getContent());
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void fourPhotosGetTwoFullRowsAndAnHttpsAvatarKeepsItsAddress() throws Exception {
		// Registering with type 2 and an external userid gives a user whose avatar is an https
		// address. The test checks that this address reaches the image loader as given, both on
		// the home page and in the feed.
		String icon = "https://avatars.example/laowang.png";
		String other = api("register", "type", "2", "userid", "wx-1", "name", "老王", "image", icon, "sex", "1")
				.getAsJsonObject().get("id").getAsString();
		api("addDynamic", "userid", other, "content", "四张", "havePhoto", "true", "urls", "[\"a\",\"b\",\"c\",\"d\"]");
		server.addProduct(other, "银元", server.addCategory("钱币"), null);
		startAs(server.addUser("13800000001", "secret", "小李"));
		View waterfall = view(page(MainPageFragment.class), R.id.list);
		waitFor("the treasure", () -> position(waterfall) >= 0);
		View treasure = ((ListView) waterfall).getAdapter().getView(position(waterfall), null, (ViewGroup) waterfall);
		// Only the start is compared, so anything the app adds after the address still passes,
		// while a rewritten scheme or host fails.
		assertTrue(loading(treasure, R.id.user_photo).startsWith(icon));
		tab(4);
		final DynamicFragment feed = shown(DynamicFragment.class);
		waitFor("the feed", () -> feed.getDatas().size() == 1);
		View row = row(view(feed, R.id.list), 0);
		assertTrue(loading(row, R.id.userImage).startsWith(icon));
		// The xhdpi qualifier makes 1dp equal 2px, so a 10dp gap is 20px. With a 720px-wide
		// display, for example, a cell is (720 - 80) / 3 = 213px. Four photos then take two rows,
		// so the grid height is 2 * 213 + 20 = 446.
		int width = (activity.getWindowManager().getDefaultDisplay().getWidth() - 80) / 3; // 10dp gaps at 2x
		assertEquals(2 * width + 20, row.findViewById(R.id.photo).getLayoutParams().height);
	}

	/** The address that the image loader was given for the image view id in row. */
	private static String loading(View row, int id) {
		// The cast fails with ClassCastException if the id names a view that is not an ImageView.
		return ImageLoader.getInstance().getLoadingUriForView((ImageView) row.findViewById(id));
	}

	@Test
	public void dynamicDetailCommentsRepliesLikesAndDeletesOwn() throws Exception {
		String other = server.addUser("13800000002", "secret", "老王");
		String me = server.addUser("13800000001", "secret", "小李");
		startAs(me);
		String did = dynamic(me, "新收的铜镜");
		// A type "4" comment is a comment on a dynamic. The pid here is the dynamic's id, and the
		// comment comes from the other user.
		api("addProductDis", "pid", did, "content", "真漂亮", "uid", other, "type", "4");
		tab(4);
		final DynamicFragment feed = shown(DynamicFragment.class);
		waitFor("the feed", () -> feed.getDatas().size() == 1);
		row(view(feed, R.id.list), 0).performClick();
		DynamicDetailFragment detail = shown(DynamicDetailFragment.class);
		final View list = view(detail, R.id.list);
		waitFor("the comments", () -> adapter(list).getCount() == 1);
		assertTrue(rowTexts(row(list, 0)).contains("真漂亮"));

		comment(detail, "谢谢");
		// Comments are listed newest first, so after my own comment the other user's comment sits
		// at row 1. Clicking it makes the next comment a reply to him.
		row(list, 1).performClick(); // his comment: the next one replies to him
		comment(detail, "您过奖了");
		assertTrue(rowTexts(row(list, 0)).contains("回复老王:您过奖了"));
		// The server returns the comments newest first: the reply, my plain comment, then his
		// comment. Only the reply carries replyUserName.
		JsonArray comments = api("getProductDis", "pid", did, "type", "4").getAsJsonArray();
		assertEquals(3, comments.size());
		assertEquals("老王", comments.get(0).getAsJsonObject().get("replyUserName").getAsString());
		assertFalse(comments.get(1).getAsJsonObject().has("replyUserName"));

		((ListView) list).getAdapter().getView(0, null, (ViewGroup) list).findViewById(R.id.linklay).performClick();
		waitForToast("点赞成功");
		JsonObject shown = api("getSingleDynamic", "id", did, "uid", me).getAsJsonArray().get(0).getAsJsonObject();
		assertEquals(1, shown.get("link_num").getAsInt());
		// dis_num counts all three comments on the dynamic, the reply included.
		assertEquals(3, shown.get("dis_num").getAsInt());

		// The right button asks for confirmation in a dialog. Its enter button deletes the dynamic
		// and returns to the feed, which must now be empty.
		view(detail, R.id.right).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.enter).performClick();
		waitFor("the feed without it", () -> activity.getOldFragment() == feed && feed.getDatas().isEmpty());
		// reply is used instead of api because api asserts a code of 1, and a deleted dynamic
		// answers with a message instead.
		assertEquals("该动态已删除", reply("getSingleDynamic", "id", did, "uid", me).get("result").getAsString());
	}

	@Test
	public void anotherDynamicAfterLoadingMoreCommentsShowsItsFirstPage() throws Exception {
		String me = server.addUser("13800000001", "secret", "小李");
		startAs(me);
		// Each of the two dynamics gets exactly one comment. The second one, 银元, is newer, so it
		// takes feed row 0.
		api("addProductDis", "pid", dynamic(me, "铜镜"), "content", "真漂亮", "uid", me, "type", "4");
		api("addProductDis", "pid", dynamic(me, "银元"), "content", "包浆好", "uid", me, "type", "4");
		tab(4);
		final DynamicFragment feed = shown(DynamicFragment.class);
		waitFor("the feed", () -> feed.getDatas().size() == 2);
		// Row 1 is the older dynamic 铜镜. A further page of its comments is then requested before
		// going back.
		row(view(feed, R.id.list), 1).performClick();
		DynamicDetailFragment detail = shown(DynamicDetailFragment.class);
		final View list = view(detail, R.id.list);
		waitFor("its comment", () -> adapter(list).getCount() == 1);
		detail.onLoadMore();
		idle();
		view(detail, R.id.left).performClick();
		row(view(shown(DynamicFragment.class), R.id.list), 0).performClick();
		// The feed reuses the same DynamicDetailFragment instance for the other dynamic, so the
		// earlier `list` view is still the one shown.
		assertEquals(detail, shown(DynamicDetailFragment.class));
		// The list must hold only the new dynamic's single comment. This fails if the page count
		// from the earlier onLoadMore carries over and a later page is fetched or appended.
		waitFor("the other's comment", () -> adapter(list).getCount() == 1 && rowTexts(row(list, 0)).contains("包浆好"));
	}

	@Test
	public void messageCentreShowsBadgesCommentsAndPraiseReceivedAndReplies() throws Exception {
		String other = server.addUser("13800000002", "secret", "老王");
		String me = server.addUser("13800000001", "secret", "小李");
		startAs(me);
		String pid = server.addProduct(me, "银元", server.addCategory("钱币"), null);
		String did = dynamic(me, "新收的铜镜");
		// Type "1" comments, and type "1" links with a level, target a treasure (pid is a product
		// id). Type "5" links target a dynamic.
		api("addProductDis", "pid", pid, "content", "品相不错", "uid", other, "type", "1");
		api("addLink", "pid", did, "uid", other, "type", "5");
		api("addLink", "pid", pid, "uid", other, "type", "1", "level", "2");
		MessageFrament centre = messageCentre();
		// Gson accepts this relaxed JSON, with unquoted names and single quotes, because fromJson
		// reads leniently. Type 2 is the comment push. Its id 1 marks the pushed item so it can be
		// told apart from the one loaded later.
		push("{id:1,uid:" + other + ",uName:'老王',uPhoto:'" + avatar() + "',type:2,productid:" + pid
				+ ",content:'品相不错',pName:'银元'}");
		// badge takes the view that BadgeView placed next to the comment entry. Its text pads the
		// count with two spaces on each side.
		View badge = badge(view(centre, R.id.comment_lay));
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals("  1  ", ((TextView) badge).getText().toString());

		view(centre, R.id.comment).performClick();
		assertEquals(View.GONE, badge.getVisibility());
		CommentFragment comments = shown(CommentFragment.class);
		final View list = view(comments, R.id.list);
		// An id other than 1 shows that the row came from the server's list, not from the pushed
		// MsgData.
		waitFor("the comment received, from the server", () -> adapter(list).getCount() == 1
				&& ((MsgData) adapter(list).getItem(0)).getId() != 1);
		assertEquals("品相不错", ((MsgData) adapter(list).getItem(0)).getContent());
		assertTrue(rowTexts(row(list, 0)).contains("老王"));
		// The row's dis control opens a DisFragment to answer the comment. Success returns to the
		// comment list, as the next shown() call checks.
		row(list, 0).findViewById(R.id.dis).performClick();
		DisFragment dis = shown(DisFragment.class);
		((EditText) view(dis, R.id.content)).setText("谢谢夸奖");
		view(dis, R.id.right).performClick();
		waitForToast("评论成功");
		shown(CommentFragment.class);
		JsonObject answer = api("getProductDis", "pid", pid, "type", "1").getAsJsonArray().get(0).getAsJsonObject();
		assertEquals("谢谢夸奖", answer.get("content").getAsString());
		// The answer is stored as a reply to the commenter, so replyUserId is the other user's id.
		assertEquals(other, answer.get("replyUserId").getAsString());

		activity.back();
		view(shown(MessageFrament.class), R.id.praise).performClick();
		final View praise = view(shown(PraiseFragment.class), R.id.list);
		// Two items are expected: the type 1 reaction on the treasure first, then the type 11 like
		// on the dynamic, whose row shows the dynamic's content.
		waitFor("the praise received", () -> adapter(praise).getCount() == 2);
		MsgData reaction = (MsgData) adapter(praise).getItem(0), like = (MsgData) adapter(praise).getItem(1);
		assertEquals(1, reaction.getType());
		assertEquals("银元", reaction.getpName());
		assertEquals(11, like.getType());
		assertTrue(rowTexts(row(praise, 1)).contains("新收的铜镜"));
	}

	@Test
	public void lettersListAThreadThatSendsAndRefusesEmptyLetters() throws Exception {
		String other = server.addUser("13800000002", "secret", "老王");
		server.addProduct(other, "青花碗", server.addCategory("瓷器"), null);
		String me = server.addUser("13800000001", "secret", "小李");
		startAs(me);
		// The letter goes from the other user to me, so my letters list holds one thread with him.
		api("sendLetter", "uid", other, "touid", me, "content", "银元出吗？", "localid", "1");
		view(messageCentre(), R.id.letter).performClick();
		final View threads = view(shown(LetterFragment.class), R.id.list);
		waitFor("the thread", () -> adapter(threads).getCount() == 1);
		// The thread row shows the sender's name, the last letter and the text "1".
		assertTrue(rowTexts(row(threads, 0)).containsAll(Arrays.asList("老王", "银元出吗？", "1")));

		row(threads, 0).performClick();
		SendLetterFragment thread = shown(SendLetterFragment.class);
		assertEquals("老王", thread.getTitle());
		final View letters = view(thread, R.id.list);
		waitFor("the history", () -> adapter(letters).getCount() == 1);
		// content is a private field of the fragment, so it is read through reflection.
		EditText content = (EditText) field(thread, "content");
		// Content of only spaces is refused with a toast, and nothing is added to the list.
		content.setText("  ");
		view(thread, R.id.sumbit).performClick();
		waitForToast("请输入评论内容");
		content.setText("不出");
		view(thread, R.id.sumbit).performClick();
		// The sent letter appears at once, before the server answers. Its id stays null until the
		// answer arrives and fills it in.
		assertEquals(2, adapter(letters).getCount());
		final LetterData sent = (LetterData) adapter(letters).getItem(1);
		waitFor("the server's answer", () -> sent.getId() != null);
		// getLetter returns the thread newest first, so element 0 is the letter just sent, with
		// the id the app recorded.
		JsonArray stored = api("getLetter", "uid", other, "touid", me).getAsJsonArray();
		assertEquals(2, stored.size());
		assertEquals("不出", stored.get(0).getAsJsonObject().get("content").getAsString());
		assertEquals(sent.getId(), stored.get(0).getAsJsonObject().get("id").getAsString());

		// the same thread, from the send-letter button of his museum
		tab(0);
		final View waterfall = view(shown(MainPageFragment.class), R.id.list);
		waitFor("his treasure", () -> position(waterfall) >= 0);
		((ListView) waterfall).getAdapter().getView(position(waterfall), null, (ViewGroup) waterfall)
				.findViewById(R.id.user_lay).performClick();
		OtherMuseumFragment museum = shown(OtherMuseumFragment.class);
		waitFor("his museum", () -> field(museum, "data") != null);
		click(museum, "contactMeLayout");
		click(shown(AboutMuseumMainAdultFragment.class), "sendMessage");
		assertEquals(thread, shown(SendLetterFragment.class));
		assertEquals("老王", thread.getTitle());
		assertEquals(2, adapter(letters).getCount());
	}

	@Test
	public void myMessageBoardFromTheMessageCentreANotificationOpened() throws Exception {
		String other = server.addUser("13800000002", "secret", "老王");
		String me = server.addUser("13800000001", "secret", "小李");
		startAs(me);
		// Type "3" comments go on a user's message board, so the pid is my user id and not a
		// product.
		api("addProductDis", "pid", me, "content", "参观留念", "uid", other, "type", "3");
		// A type 5 push posts a notification under id 5. Sending its contentIntent opens the
		// message centre.
		push("{type:5,uName:'动态发布失败',content:'新收的铜镜',uPhoto:'" + avatar() + "',pid:7}");
		notification(5).contentIntent.send();
		MessageFrament centre = shown(MessageFrament.class);
		view(centre, R.id.message_board).performClick();
		MessageBoardFragment board = shown(MessageBoardFragment.class);
		final View list = view(board, R.id.list);
		waitFor("the message on my board", () -> adapter(list).getCount() == 1);
		assertTrue(rowTexts(row(list, 0)).contains("参观留念"));

		// Clicking the row makes the next message a reply to the other user, so the server stores
		// his id as replyUserId.
		row(list, 0).performClick();
		((EditText) view(board, R.id.dis_edit)).setText("欢迎再来");
		view(board, R.id.sumbit).performClick();
		waitForToast("评论成功");
		assertTrue(rowTexts(row(list, 0)).contains("回复老王:欢迎再来"));
		// Two messages are on the board, newest first: my reply, then his message.
		JsonArray messages = api("getProductDis", "pid", me, "type", "3").getAsJsonArray();
		assertEquals(2, messages.size());
		assertEquals(other, messages.get(0).getAsJsonObject().get("replyUserId").getAsString());
	}

	@Test
	public void pushesGoIntoTheOpenScreenElseIntoBadgeAndNotification() throws Exception {
		String other = server.addUser("13800000002", "secret", "老王");
		String me = server.addUser("13800000001", "secret", "小李");
		startAs(me);
		String did = dynamic(me, "新收的铜镜");
		api("sendLetter", "uid", other, "touid", me, "content", "在吗", "localid", "1");
		view(messageCentre(), R.id.letter).performClick();
		final View threads = view(shown(LetterFragment.class), R.id.list);
		waitFor("the thread", () -> adapter(threads).getCount() == 1);
		row(threads, 0).performClick();
		final View letters = view(shown(SendLetterFragment.class), R.id.list);
		waitFor("the history", () -> adapter(letters).getCount() == 1);

		api("sendLetter", "uid", other, "touid", me, "content", "银元出吗？", "localid", "2");
		// While this letter thread is open, a type 3 push from the same user is appended to the
		// thread. No notification is posted and no badge is shown.
		push("{id:" + other + ",uid:" + other + ",uName:'老王',uPhoto:'" + avatar() + "',type:3,content:'银元出吗？'}");
		assertEquals(2, adapter(letters).getCount());
		assertEquals("银元出吗？", ((LetterData) adapter(letters).getItem(1)).getContent());
		assertNull(notification(3));
		TextView house = (TextView) activity.findViewById(R.id.houseIconTV);
		assertEquals(View.GONE, badge(house).getVisibility());

		tab(0);
		shown(MainPageFragment.class);
		api("addLink", "pid", did, "uid", other, "type", "5");
		// On the home page, a type 11 push instead raises the house badge to 1 and posts a
		// notification under id 11, the push type.
		push("{id:99,uid:" + other + ",uName:'老王',uPhoto:'" + avatar() + "',type:11,pid:" + did + ",pName:'新收的铜镜'}");
		assertEquals(View.VISIBLE, badge(house).getVisibility());
		assertEquals("  1  ", ((TextView) badge(house)).getText().toString());
		Notification n = notification(11);
		assertEquals("有人赞了你的动态", shadowOf(n).getContentTitle());

		// Opening the notification shows the praise list, clears the badge and removes
		// notification 11.
		n.contentIntent.send();
		final View praise = view(shown(PraiseFragment.class), R.id.list);
		waitFor("the praise", () -> adapter(praise).getCount() == 1);
		assertEquals("新收的铜镜", ((MsgData) adapter(praise).getItem(0)).getpName());
		assertEquals(View.GONE, badge(house).getVisibility());
		assertNull(notification(11));

		// a letter's notification still opens the letters after a comment's notification came
		push("{id:" + other + ",uid:" + other + ",uName:'老王',uPhoto:'" + avatar() + "',type:3,content:'在吗'}");
		push("{id:98,uid:" + other + ",uName:'老王',uPhoto:'" + avatar() + "',type:2,content:'好'}");
		notification(3).contentIntent.send();
		shown(LetterFragment.class);
	}

	// ------------------------------------------------------------------ helpers


	private MessageFrament messageCentre() throws Exception {
		// messageLayout is a field of NewMuseumFragment and not an id in its layout, so click
		// reaches it by reflection.
		tab(1);
		click(shown(NewMuseumFragment.class), "messageLayout");
		return shown(MessageFrament.class);
	}

	/** A dynamic of the user without photos, posted from the user's device; answers its id. */
	private static String dynamic(String userId, String content) throws Exception {
		// addDynamic answers with the new dynamic's id as a JSON string.
		return api("addDynamic", "userid", userId, "content", content, "havePhoto", "false").getAsString();
	}

	private static String avatar() {
		// The /api/ part of the server's base URL is replaced with a file path, so the avatar is
		// served by the same stub server.
		return server.baseUrl().replace("/api/", "/files/avatar_default.png");
	}

	/** What the push service delivers: the "push" broadcast of a MsgData. */
	private void push(String json) {
		Intent intent = new Intent("push");
		// The extra holds the MsgData itself, parsed by Gson from the relaxed JSON the tests
		// write.
		intent.putExtra("data", new Gson().fromJson(json, MsgData.class));
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
		// idle follows the broadcast, so the test's next assertions come after the app's receivers
		// run.
		idle();
	}

	private static Notification notification(int id) {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// The result is null when nothing is posted under that id. Some tests assert exactly that.
		return shadowOf(nm).getNotification(id);
	}

	private void comment(Fragment page, String text) throws Exception {
		((EditText) view(page, R.id.dis_edit)).setText(text);
		// The caller must have made the page's view. The toast wait makes sure the comment was
		// accepted before the test reads the list.
		view(page, R.id.sumbit).performClick();
		waitForToast("评论成功");
	}

	private static View view(Fragment page, int id) {
		// getView() is null until the fragment's view is created, so this throws
		// NullPointerException on a page that is not shown.
		return page.getView().findViewById(id);
	}

	/** The badge a BadgeView puts over its target. */
	private static View badge(View target) {
		// The badge is taken as the second child of the target's parent. The result is wrong if
		// that parent has other children in that place.
		return ((ViewGroup) target.getParent()).getChildAt(1);
	}

	/** The list's own adapter, without header and footer. */
	private static Adapter adapter(View list) {
		// A PullToRefreshListView wraps the actual ListView, so it is unwrapped first.
		if (list instanceof PullToRefreshListView)
			list = ((PullToRefreshListView) list).getRefreshableView();
		Adapter a = ((ListView) list).getAdapter();
		// Lists with headers or footers hand back a HeaderViewListAdapter. Unwrapping it makes
		// position 0 the first data item, not the first header.
		return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
	}

	private static View row(View list, int position) {
		// A new row view is built on each call, since there is no convertView. Clicks on it run
		// the row's listeners without the row being on screen, and two calls give two different
		// views.
		return adapter(list).getView(position, null, (ViewGroup) list);
	}

	/** The texts of a row made for the test, which is not attached to a window. */
	private static List<String> rowTexts(View view) {
		List<String> list = new ArrayList<String>();
		// The row is never attached, so isShown() would be false everywhere. Only each view's own
		// visibility is checked, and a hidden group's whole subtree is skipped.
		if (view.getVisibility() != View.VISIBLE)
			return list;
		// Texts are collected depth first, a group's own text before its children's. A TextView
		// that is also a ViewGroup gives both.
		if (view instanceof TextView)
			list.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				list.addAll(rowTexts(((ViewGroup) view).getChildAt(i)));
		return list;
	}

	/** The list position of the first treasure on the home page, or -1. */
	private static int position(View list) {
		// The home list mixes items of several types. Only a ProductData counts as a treasure, and
		// the index is in the ListView's adapter, headers included.
		Adapter a = ((ListView) list).getAdapter();
		for (int i = 0; i < a.getCount(); i++)
			if (a.getItem(i) instanceof ProductData)
				return i;
		return -1;
	}

	private static Object field(Object page, String name) throws Exception {
		// getDeclaredField finds only fields declared on the page's own class, not those
		// inherited. A wrong name throws NoSuchFieldException.
		Field f = page.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(page);
	}

	/** Taps a view the page keeps in a field (those in list headers and footers). */
	private void click(Object page, String name) throws Exception {
		((View) field(page, name)).performClick();
		// idle follows the tap, so work the tap started has run before the caller goes on.
		idle();
	}

	/** The result of a request to the stub server's API, as from another device. */
	private static JsonElement api(String path, String... params) throws Exception {
		JsonObject reply = reply(path, params);
		// The whole reply is the assertion message, so a failure shows what the server said.
		assertEquals(reply.toString(), 1, reply.get("code").getAsInt());
		return reply.get("result");
	}

	private static JsonObject reply(String path, String... params) throws Exception {
		// params are name and value pairs. An odd count throws ArrayIndexOutOfBoundsException.
		// Only values are URL-encoded as UTF-8. For example, ("getLetter", "uid", "5", "touid",
		// "6") becomes getLetter?uid=5&touid=6.
		StringBuilder query = new StringBuilder();
		for (int i = 0; i < params.length; i += 2)
			query.append(i == 0 ? "?" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
		try (InputStream in = new URL(server.baseUrl() + path + query).openStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// All bytes are collected before decoding, so a multi-byte UTF-8 character split
			// across two 4096-byte reads is still decoded correctly.
			for (int n; (n = in.read(buffer)) != -1;)
				out.write(buffer, 0, n);
			return JsonParser.parseString(out.toString("UTF-8")).getAsJsonObject();
		}
	}
}
