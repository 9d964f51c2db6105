/*
 * Drives the main screen's feed tab and the activities it opens (comments, details, web page,
 * subscription detail) with Robolectric against the test Backend, checking what the views show and
 * which requests reach the backend. openFeed builds a fresh NewMainActivity, switches to the feed
 * tab and stores its RecyclerView in list; the row helpers read only the rows that list currently
 * has attached. Activities that the app starts are not launched by Robolectric, so tests take the
 * started Intent and build the activity from it. Logging in either goes through AccountCallback
 * directly or through a LoginActivity the app has opened, and later calls to openFeed then show
 * the logged-in feed.
 */
package com.alrelia.todaychina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alrelia.todaychina.activity.CommentActivity;
import com.alrelia.todaychina.activity.DetailsActivity;
import com.alrelia.todaychina.activity.LoginActivity;
import com.alrelia.todaychina.activity.SubscribeDetailActivity;
import com.alrelia.todaychina.activity.WebviewActivity;
import com.alrelia.todaychina.db.UserSharedPrefs;
import com.alrelia.todaychina.model.Comment;
import com.alrelia.todaychina.model.Subscription;
import com.alrelia.todaychina.model.Topic;
import com.alrelia.todaychina.util.DateUtil;
import com.lidroid.xutils.http.RequestParams;
import com.malinskiy.superrecyclerview.SuperRecyclerView;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Backend;

/** The feed tab and what it opens: list, paging, likes, items, subscriptions only, comments, details. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FeedTest {
	private Backend backend;
	private Application app;
	/**
	 * Set by the latest openFeed; the comment test pauses and resumes it to show the main screen
	 * again.
	 */
	private ActivityController<NewMainActivity> controller;
	private NewMainActivity main;
	/**
	 * The recycler inside the SuperRecyclerView; the row helpers below all read from it.
	 */
	private RecyclerView list;

	@Before
	public void setUp() throws Exception {
		backend = TestSupport.backend();
		app = RuntimeEnvironment.getApplication();
	}

	/** Logs in as LoginActivity does, through AccountCallback. */
	private void login(String phone, String password) {
		RequestParams params = new RequestParams();
		params.addBodyParameter("userphone", phone);
		params.addBodyParameter("password", password);
		new AccountCallback(app).doLogin(params, new Handler(Looper.getMainLooper()));
		// Done once UserSharedPrefs holds a non-empty TGT, which is what the feed's logged-in
		// requests use.
		TestSupport.waitFor("login", () -> !"".equals(new UserSharedPrefs(app).getTGT()));
	}

	/** Logs in as the seeded user on the login screen that the app has just opened. */
	private void loginOnOpenedScreen() {
		// Requires the most recently started activity to be the login screen, and builds it from
		// that same Intent so its extras are kept.
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
		((EditText) login.findViewById(R.id.login_username_et)).setText(Backend.PHONE);
		((EditText) login.findViewById(R.id.login_password_et)).setText(Backend.PASSWORD);
		login.findViewById(R.id.btn_submit_login).performClick();
		// LoginActivity finishes itself after a successful login, so isFinishing marks the end of
		// the round trip.
		TestSupport.waitFor("login", login::isFinishing);
	}

	private void openFeed() {
		openFeed(() -> list.getChildCount() > 0);
	}

	/** The main screen on its feed tab, until the condition holds. */
	private void openFeed(BooleanSupplier until) {
		// Each call builds a new activity, so a login made after an earlier openFeed is picked up
		// here.
		controller = Robolectric.buildActivity(NewMainActivity.class).setup();
		main = controller.get();
		main.findViewById(R.id.ll_tab_discovery).performClick();
		// Runs the work the tab click posted before the list is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		list = ((SuperRecyclerView) main.findViewById(R.id.lv_topic)).getRecyclerView();
		TestSupport.waitFor("feed", until);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private String text(int row, int id) {
		return text(list.getChildAt(row), id);
	}

	/**
	 * Until the list shows that many rows and the app has sent the stand-in nothing new for ten
	 * polls, so that every load and refresh that the screen started has been answered.
	 */
	private BooleanSupplier settledAt(int rows) {
		// asked[0] holds the last request count seen and asked[1] the number of polls in a row
		// that saw no change. Starting from -1, a steady count of 5 gives 0 on the first poll,
		// then 1, 2 and so on, so the condition holds only on the eleventh poll in a row at the
		// same count, and then only if the row count matches.
		int[] asked = {-1, 0};
		return () -> {
			int n = backend.requests().size();
			asked[1] = n == asked[0] ? asked[1] + 1 : 0;
			asked[0] = n;
			return list.getChildCount() == rows && asked[1] >= 10;
		};
	}

	private int rowOf(String title) {
		for (int i = 0; i < list.getChildCount(); i++) {
			// Only attached rows are searched, so a title scrolled out of view fails with the
			// AssertionError below.
			if (text(i, R.id.iv_item_title).equals(title)) {
				return i;
			}
		}
		throw new AssertionError("no row " + title);
	}

	private void assertNewestFirst(int rows) {
		assertEquals(rows, list.getChildCount());
		for (int i = 1; i < rows; i++) {
			// Allows equal times, so two rows with the same update time still count as newest
			// first.
			assertTrue(DateUtil.discoveryTimeStringToLong(text(i - 1, R.id.tv_item_update_time))
					>= DateUtil.discoveryTimeStringToLong(text(i, R.id.tv_item_update_time)));
		}
	}

	/** How many rows show their image. */
	private int images() {
		int shown = 0;
		for (int i = 0; i < list.getChildCount(); i++) {
			shown += list.getChildAt(i).findViewById(R.id.iv_item_image).getVisibility() == View.VISIBLE ? 1 : 0;
		}
		return shown;
	}

	private static void pull(View swipe) {
		// One gesture: down at y 100, moves to 300 and 700, and up at 700, with events 50 ms apart
		// at x 100, a 600 pixel downward drag on the given view.
		long t = SystemClock.uptimeMillis();
		float[] ys = {100, 300, 700, 700};
		int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
		for (int i = 0; i < ys.length; i++) {
			swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, actions[i], 100, ys[i], 0));
		}
	}

	private long topicImageGets() {
		// Counts every topic image fetch so far, repeats included, so a drop from the image cache
		// shows up as an extra fetch.
		return backend.requests().stream().filter(url -> url.contains("/img/topic-")).count();
	}

	/** The feed row's comment button: the started CommentActivity's intent. */
	private Intent commentsOf(String title) {
		// Clicks the comment button and returns the Intent unstarted; callers build
		// CommentActivity from it.
		list.getChildAt(rowOf(title)).findViewById(R.id.ll_item_comment).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(CommentActivity.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** The comments a comment list holds, one a line. */
	private static String comments(Activity a) {
		ListView lv = (ListView) a.findViewById(R.id.lv_comment_list);
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			// Adapter items that are not Comment objects are skipped, so only comment text is
			// listed, newest first.
			if (lv.getAdapter().getItem(i) instanceof Comment) {
				out.append(((Comment) lv.getAdapter().getItem(i)).content).append('\n');
			}
		}
		return out.toString();
	}

	private static void loadMore(Activity a) {
		((View) a.findViewById(R.id.xlistview_footer_content).getParent()).performClick();
	}

	@Test
	public void feedShowsTopicsNewestFirstWithCountsImagesAndUnreadMark() {
		// Marks topic id 2 as pushed, which the feed shows as the unread mark on the 三峡大坝的汛期 row.
		MyApplication.getInstance().putPushKey("2");
		openFeed();
		assertNewestFirst(10);
		assertEquals(1, rowOf("三峡大坝的汛期"));
		assertEquals("汛期泄洪时的三峡大坝，水色清晰可见。", text(1, R.id.tv_item_content));
		assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.article_isread).getVisibility());
		assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.article_isread).getVisibility());
		int xiongan = rowOf("雄安新区从无到有");
		assertEquals("2 赞", text(xiongan, R.id.tv_item_like));
		assertEquals("0 评论", text(xiongan, R.id.tv_item_comment));
		// Images arrive after the rows, so this waits for the first row's image before checking a
		// topic that has none.
		TestSupport.waitFor("images", () -> list.getChildAt(0).findViewById(R.id.iv_item_image).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, list.getChildAt(rowOf("长江口的泥沙")).findViewById(R.id.iv_item_image).getVisibility());
	}

	@Test
	public void loggedInFeedMergesSubscriptionsByTimeAndPagesByTopics() {
		login(Backend.PHONE, Backend.PASSWORD);
		openFeed();
		// The logged-in feed has ten topics plus two subscription rows merged by time, twelve in
		// all; scrolling to the end adds two older topics, giving fourteen.
		assertNewestFirst(12);
		int beijing = rowOf("北京奥林匹克公园");
		assertEquals("订阅影像更新   ", text(beijing, R.id.tv_item_type));
		assertEquals("2", text(beijing, R.id.unread_num));
		assertEquals("0", text(rowOf("上海陆家嘴"), R.id.unread_num));
		list.scrollTo(0, 1000000);
		TestSupport.waitFor("older", () -> list.getChildCount() == 14);
		assertEquals("西湖四季", text(12, R.id.iv_item_title));
	}

	@Test
	public void emptyViewRetries() {
		// With no connection the first load fails and the empty view shows; a click on it after
		// going back online reloads the ten topics.
		backend.offline = true;
		openFeed(() -> true);
		View empty = ((SuperRecyclerView) main.findViewById(R.id.lv_topic)).getEmptyView();
		TestSupport.waitFor("empty", () -> empty.getVisibility() == View.VISIBLE);
		backend.offline = false;
		empty.performClick();
		TestSupport.waitFor("feed", () -> list.getChildCount() == 10);
	}

	@Test
	@Config(qualifiers = "w160dp")
	public void scrollingLoadsOlderAndPullRefreshesUnlessItFails() {
		openFeed();
		// Nine of the ten first-page rows have an image; one topic has none.
		TestSupport.waitFor("images", () -> images() == 9);
		long fetched = topicImageGets();
		list.scrollTo(0, 1000000);
		TestSupport.waitFor("more", () -> list.getChildCount() == 12 && images() == 11);
		// the two new images, and again some that the bounded image cache let go
		assertTrue(fetched + " then " + topicImageGets(), topicImageGets() - fetched > 2);
		assertEquals("西湖四季", text(11, R.id.iv_item_title));
		// Scrolling further after the last page only shows the end-of-list toast.
		list.scrollTo(0, 2000000);
		TestSupport.waitFor("toast", () -> "已加载完毕".equals(ShadowToast.getTextOfLatestToast()));
		// The pull only refreshes from the top of the list; the refresh replaces the twelve rows
		// with the first page of ten.
		list.scrollTo(0, 0);
		pull((View) list.getParent());
		TestSupport.waitFor("refresh", () -> list.getChildCount() == 10);
		// rebound after a layout: two lines less two characters, then "..."
		String cut = text(0, R.id.tv_item_content);
		// The shown text must end in ... and its part before that must be the start of the full
		// content.
		assertTrue(cut, cut.endsWith("...") && "通州城市副中心的建设进度，从太空一览无余。".startsWith(cut.substring(0, cut.length() - 3)));
		// A refresh that fails shows the failure toast and leaves the ten rows in place.
		backend.offline = true;
		pull((View) list.getParent());
		TestSupport.waitFor("failed", () -> "刷新失败，请稍候重试".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(10, list.getChildCount());
	}

	@Test
	public void likeAsksForLoginThenCountsUpAndDown() {
		openFeed();
		// Logged out, a like only shows the please-log-in toast and opens the login screen.
		list.getChildAt(rowOf("三峡大坝的汛期")).findViewById(R.id.ll_item_like).performClick();
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
		loginOnOpenedScreen();
		openFeed();
		int row = rowOf("三峡大坝的汛期");
		int n = Integer.parseInt(text(row, R.id.tv_item_like).replace(" 赞", ""));
		View icon = list.getChildAt(row).findViewById(R.id.iv_item_like);
		// An enabled like icon marks a liked topic; this topic starts not liked by the seeded
		// user.
		assertFalse(icon.isEnabled());
		list.getChildAt(row).findViewById(R.id.ll_item_like).performClick();
		TestSupport.waitFor("like", () -> text(row, R.id.tv_item_like).equals((n + 1) + " 赞"));
		assertTrue(icon.isEnabled());
		list.getChildAt(row).findViewById(R.id.ll_item_like).performClick();
		TestSupport.waitFor("unlike", () -> text(row, R.id.tv_item_like).equals(n + " 赞"));
		assertFalse(icon.isEnabled());
	}

	@Test
	public void likeWithAnExpiredLoginLogsInAgainAndIsSentOnceWithItsTicket() {
		login(Backend.PHONE, Backend.PASSWORD);
		openFeed();
		int row = rowOf("三峡大坝的汛期");
		int n = Integer.parseInt(text(row, R.id.tv_item_like).replace(" 赞", ""));
		// Requests made before the login expires are left out, so only the like and any login that
		// follows are checked.
		int asked = backend.requests().size();
		backend.expireLogins();
		list.getChildAt(row).findViewById(R.id.ll_item_like).performClick();
		TestSupport.waitFor("like", () -> text(row, R.id.tv_item_like).equals((n + 1) + " 赞"));
		List<String> likes = new ArrayList<>();
		for (String url : backend.requests().subList(asked, backend.requests().size())) {
			assertTrue(url, !url.contains("ticket=") || url.startsWith("https://"));
			if (url.contains("/discovery/addLike")) {
				likes.add(url);
			}
		}
		// The like is sent once, after the new login, and with a service ticket in its URL.
		assertEquals(1, likes.size());
		assertTrue(likes.get(0), likes.get(0).matches(".*ticket=ST-.*"));
	}

	@Test
	public void tappingItemsOpensThemAndClearsTheirPushKey() {
		login(Backend.PHONE, Backend.PASSWORD);
		// Topic id 1 is marked as pushed with notification id 7; tapping that row must clear the
		// key and cancel notification 7.
		MyApplication.getInstance().putPushKey("1", 7);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(7, new Notification.Builder(app, "push").setContentTitle("x").build());
		openFeed();
		int row = rowOf("卫星看北京：城市副中心一年变化");
		assertEquals(View.VISIBLE, list.getChildAt(row).findViewById(R.id.article_isread).getVisibility());
		list.getChildAt(row).performClick();
		assertFalse(MyApplication.getInstance().containPushKey("1"));
		assertEquals(0, shadowOf(nm).getAllNotifications().size());
		assertEquals(View.GONE, list.getChildAt(row).findViewById(R.id.article_isread).getVisibility());
		WebviewActivity web = TestSupport.next(main, WebviewActivity.class).get();
		// A topic row opens its article page in WebviewActivity.
		assertEquals("http://api.geoview.example/article/1.html", shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());

		// A subscription row opens SubscribeDetailActivity with that Subscription as its
		// parcelable extra.
		list.getChildAt(rowOf("上海陆家嘴")).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(SubscribeDetailActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("上海陆家嘴", ((Subscription) intent.getParcelableExtra("subscription")).name);
	}

	@Test
	public void subscriptionsOnly() {
		openFeed();
		main.findViewById(R.id.iv_show_sub).performClick();
		assertEquals("请先登录后再查看订阅", ShadowToast.getTextOfLatestToast());
		login("13900000000", "654321");
		openFeed();
		main.findViewById(R.id.iv_show_sub).performClick();
		assertEquals("订阅记录为空", ShadowToast.getTextOfLatestToast());
		// Logs out and waits until the TGT is empty before switching to the seeded user, who has
		// two subscriptions.
		new AccountCallback(app).logout(new Handler(Looper.getMainLooper()));
		TestSupport.waitFor("logout", () -> "".equals(new UserSharedPrefs(app).getTGT()));
		login(Backend.PHONE, Backend.PASSWORD);
		// The service still holds the earlier login: the first load runs beside the refreshes that
		// the new login starts.
		openFeed(settledAt(12));
		main.findViewById(R.id.iv_show_sub).performClick();
		// The filter leaves only the two subscription rows and marks the button as selected; a
		// second click brings back all twelve rows.
		assertEquals(2, list.getChildCount());
		assertTrue(main.findViewById(R.id.iv_show_sub).isSelected());
		main.findViewById(R.id.iv_show_sub).performClick();
		assertEquals(12, list.getChildCount());
	}

	@Test
	public void postedCommentShowsAndItsCountGoesBackToTheFeedRow() {
		login(Backend.PHONE, Backend.PASSWORD);
		openFeed();
		int row = rowOf("三峡大坝的汛期");
		int n = Integer.parseInt(text(row, R.id.tv_item_comment).replace(" 评论", ""));
		ActivityController<CommentActivity> opened = Robolectric.buildActivity(CommentActivity.class, commentsOf("三峡大坝的汛期")).setup();
		CommentActivity comments = opened.get();
		TextView title = (TextView) comments.findViewById(R.id.title);
		// The title shows the count from the feed row before any comment is loaded.
		assertEquals("评论(" + n + ")", title.getText().toString());
		TestSupport.waitFor("comments", () -> comments(comments).endsWith("壮观\n"));

		EditText input = (EditText) comments.findViewById(R.id.et_comment_content);
		View send = comments.findViewById(R.id.btn_comment_content);
		// Text with only spaces is rejected before anything is sent.
		input.setText("  ");
		send.performClick();
		assertEquals("评论内容不能为空", ShadowToast.getTextOfLatestToast());
		// Builds 201 copies of one character, one more than the 200 allowed.
		input.setText(new String(new char[201]).replace('\0', '好'));
		send.performClick();
		assertEquals("评论字数最多200字", ShadowToast.getTextOfLatestToast());
		// Text with an ampersand and spaces must be posted and then shown unchanged as the newest
		// comment.
		input.setText("汛期 & 水位");
		send.performClick();
		TestSupport.waitFor("posted", () -> title.getText().toString().equals("评论(" + (n + 1) + ")"));
		TestSupport.waitFor("shown", () -> comments(comments).startsWith("汛期 & 水位\n"));

		comments.findViewById(R.id.back_btn).performClick();
		// Closing the comments and resuming the main screen is what brings the new count back to
		// the feed row.
		opened.pause().stop().destroy();
		controller.pause().resume();
		assertEquals((n + 1) + " 评论", text(row, R.id.tv_item_comment));
	}

	@Test
	public void commentsLoadOlderUntilAllAndAskForLogin() {
		openFeed();
		// Not logged in; reading comments works without a login.
		CommentActivity comments = Robolectric.buildActivity(CommentActivity.class, commentsOf("卫星看北京：城市副中心一年变化")).setup().get();
		// comments ends each line with a newline, and split drops the trailing empty string, so
		// ten lines means ten comments.
		TestSupport.waitFor("first page", () -> comments(comments).split("\n").length == 10);
		loadMore(comments);
		// The older page ends with the two oldest comments, so a further load only gives the
		// end-of-list toast.
		TestSupport.waitFor("older", () -> comments(comments).endsWith("这是哪一天的影像？ #2\n拍得真清楚 #1\n"));
		loadMore(comments);
		assertEquals("已加载完毕", ShadowToast.getTextOfLatestToast());

		((EditText) comments.findViewById(R.id.et_comment_content)).setText("好看");
		comments.findViewById(R.id.btn_comment_content).performClick();
		// Sending while logged out shows the please-log-in toast and opens the login screen, which
		// is then used to log in.
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
		loginOnOpenedScreen();
	}

	@Test
	public void detailsShowTopicCommentsLikesAndShare() {
		login(Backend.PHONE, Backend.PASSWORD);
		openFeed();
		// The feed row's Topic travels in the comment Intent, so it gives the count and texts the
		// details screen must show.
		Topic topic = commentsOf("卫星看北京：城市副中心一年变化").getParcelableExtra("topic");
		int likes = topic.likeNum;
		ActivityController<DetailsActivity> opened = Robolectric.buildActivity(DetailsActivity.class,
				new Intent(app, DetailsActivity.class).putExtra("topic", topic)).setup();
		DetailsActivity details = opened.get();
		String head = TestSupport.shownText(details.getWindow().getDecorView());
		// shownText gives the visible texts in order, one a line, so this checks the header layout
		// and the like count together.
		assertTrue(head, head.contains("\n今日中国\n" + topic.pubTime + "\n通州城市副中心的建设进度，从太空一览无余。\n"
				+ "卫星看北京：城市副中心一年变化\n分享\n赞 " + likes + "\n"));
		ImageView link = (ImageView) details.findViewById(R.id.iv_item_link_image);
		// Volley's ImageLoader hands its answers over after 100 ms of the paused clock
		TestSupport.waitFor("link image", () -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			// A drawable 48 pixels wide means the link image has loaded.
			return link.getDrawable().getIntrinsicWidth() == 48;
		});
		TestSupport.waitFor("comments", () -> comments(details).contains("分辨率很高 #12\n"));
		loadMore(details);
		TestSupport.waitFor("older", () -> comments(details).endsWith("拍得真清楚 #1\n"));
		loadMore(details);
		assertEquals("已加载完毕", ShadowToast.getTextOfLatestToast());

		TextView praise = (TextView) details.findViewById(R.id.tv_item_praise);
		View icon = details.findViewById(R.id.iv_like);
		// The seeded user has already liked this topic, so the first click takes the count down by
		// one.
		assertTrue(icon.isEnabled());
		details.findViewById(R.id.ll_item_like).performClick();
		TestSupport.waitFor("unlike", () -> praise.getText().toString().equals("赞 " + (likes - 1)) && !icon.isEnabled());
		details.findViewById(R.id.ll_item_like).performClick();
		TestSupport.waitFor("like", () -> praise.getText().toString().equals("赞 " + likes) && icon.isEnabled());

		((EditText) details.findViewById(R.id.et_comment_content)).setText("清晰");
		details.findViewById(R.id.btn_comment_content).performClick();
		TestSupport.waitFor("posted", () -> comments(details).startsWith("清晰\n"));
		assertEquals("评论成功", ShadowToast.getTextOfLatestToast());

		details.findViewById(R.id.ll_item_link).performClick();
		assertEquals(topic.linkUrl, shadowOf(details).getNextStartedActivity().getStringExtra("url"));
		details.findViewById(R.id.tv_item_share).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		int[] ids = {R.id.shareToWxAll, R.id.shareToWxFriend, R.id.shareToQqAll, R.id.shareToQqFriend, R.id.shareToSinaWb};
		String[] apps = {"com.tencent.mm", "com.tencent.mm", "com.qzone", "com.tencent.mobileqq", "com.sina.weibo"};
		for (int i = 0; i < ids.length; i++) {
			dialog.findViewById(ids[i]).performClick();
			Intent sent = shadowOf(details).getNextStartedActivity();
			// Action and package are joined so one comparison checks both for each share target.
			assertEquals(Intent.ACTION_SEND + apps[i], sent.getAction() + sent.getPackage());
			assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains(topic.linkUrl));
		}
		dialog.findViewById(R.id.shareToEmail).performClick();
		Intent mail = shadowOf(details).getNextStartedActivity();
		// Email sharing uses a mailto SENDTO Intent with the link title as its subject.
		assertEquals(Intent.ACTION_SENDTO + "mailto", mail.getAction() + mail.getData().getScheme());
		assertEquals(topic.linkTitle, mail.getStringExtra(Intent.EXTRA_SUBJECT));
		dialog.findViewById(R.id.cancel_share).performClick();
		assertFalse(dialog.isShowing());

		// The share SDK's result comes back as a new Intent; error code 0 gives the success toast.
		opened.newIntent(new Intent(app, DetailsActivity.class).putExtra(WeiboShareSDK.EXTRA_ERRCODE, 0));
		assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pushedDetailsLookTheTopicUp() {
		login(Backend.PHONE, Backend.PASSWORD);
		openFeed();
		Topic topic = commentsOf("三峡大坝的汛期").getParcelableExtra("topic");
		// Builds a push payload like the one a notification would carry, with the id and release
		// time, so the screen must look the topic up.
		String json = "{\"id\":\"2\",\"release_time\":\"" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(topic.releaseTime) + "\"}";
		DetailsActivity details = Robolectric.buildActivity(DetailsActivity.class,
				new Intent(app, DetailsActivity.class).putExtra("jsonExtra", json)).setup().get();
		TestSupport.waitFor("topic", () -> text(details.getWindow().getDecorView(), R.id.tv_item_link_name).equals("三峡大坝的汛期"));
		TestSupport.waitFor("comments", () -> comments(details).endsWith("壮观\n"));

		// a pushed topic that the listing no longer holds: pulling and sending do nothing
		DetailsActivity gone = Robolectric.buildActivity(DetailsActivity.class,
				new Intent(app, DetailsActivity.class).putExtra("jsonExtra", json.replace("\"2\"", "\"99\""))).setup().get();
		pull(gone.findViewById(R.id.lv_comment_list));
		((EditText) gone.findViewById(R.id.et_comment_content)).setText("壮观");
		gone.findViewById(R.id.btn_comment_content).performClick();
		// Runs any posted work, so nothing sent later could clear the input.
		shadowOf(Looper.getMainLooper()).idle();
		// The text is still in the input, so it was neither posted nor cleared.
		assertEquals("壮观", text(gone.getWindow().getDecorView(), R.id.et_comment_content));
	}
}
