/*
 * Robolectric tests of the main screen's health tab, run with the ServiceHost shadow against the
 * stub server. start adds a step counter and signs in a fresh user. It then builds
 * DabuMainActivity and waits for the first pages of news, community posts and activities, and
 * clears the activities started so far. Helpers count rows without header or footer views and
 * unwrap HeaderViewListAdapter so that item positions match rows. They read bound image URLs from
 * a private field and call the refresh and scroll listeners taken out by reflection. The tests
 * cover the inner pager and reloads, news, adverts and sharing, community posts and posting a
 * photo, and activity pages, sharing and paging.
 */
package com.ralterex.run.main.fragment;

import static com.ralterex.run.web.HealthPages.bytes;
import static com.ralterex.run.web.HealthPages.callFromPage;
import static com.ralterex.run.web.HealthPages.fetch;
import static com.ralterex.run.web.HealthPages.lastShare;
import static com.ralterex.run.web.HealthPages.shareTags;
import static com.ralterex.run.web.HealthPages.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.qq.e.ads.banner.BannerView;
import com.ralterex.run.Money;
import com.ralterex.run.R;
import com.ralterex.run.Wait;
import com.ralterex.run.community.CommunityAddActivity;
import com.ralterex.run.main.DabuMainActivity;
import com.ralterex.run.util.Common;
import com.ralterex.run.util.PathMap;
import com.ralterex.run.web.ActivityWebActivity;
import com.ralterex.run.web.ConsultationWebActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.ServiceHost;
import stubserver.StubServer;

/** The health tab (slot 0 of the main screen): news, community and activities from the server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServiceHost.class)
public class HealthFragmentTest {

	/**
	 * Used for the sensor service, the shared preferences signIn writes and the cache directory
	 * that holds the picked photo.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private Map<String, Object> user;
	private DabuMainActivity main;
	private ListView news, community, acts;

	@Before
	public void start() throws Exception {
		Wait.server();
		// The step counter is registered before the main screen is built below, so it is already
		// present while the screen is created.
		shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
				.addSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER));
		user = signIn();
		main = Robolectric.buildActivity(DabuMainActivity.class).setup().get();
		news = (ListView) main.findViewById(R.id.lv_consultation);
		community = (ListView) main.findViewById(R.id.lv_community);
		acts = (ListView) main.findViewById(R.id.lv_activity);
		// Ten news rows and three activities are the server's first pages. The community count is
		// only a lower bound, since posts can be added.
		Wait.until(() -> rows(news) == 10 && rows(community) >= 3 && rows(acts) == 3);
		// Drops intents started while the screen loaded, so started and the null checks in the
		// tests see only intents the tests trigger.
		shadowOf(main).clearNextStartedActivities();
	}

	private Map<String, Object> signIn() {
		Map<String, Object> u = StubServer.newUser();
		// Only the token is stored, so a second call replaces the signed-in user, which the login
		// test relies on.
		Common.getSharedPreferences(app).edit().putString("_USER_TOKEN", (String) u.get("token")).commit();
		return u;
	}

	private static int rows(ListView lv) {
		// getCount includes header and footer views: ten rows with one header and one footer give
		// 12, and this returns 10.
		return lv.getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
	}

	private static ListAdapter rowsOf(ListView lv) {
		ListAdapter a = lv.getAdapter();
		// Once a list has headers or footers it wraps its adapter, and positions shift by the
		// header count. The wrapped adapter gives positions that match rows.
		return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
	}

	private static PathMap item(ListView lv, int i) {
		return (PathMap) rowsOf(lv).getItem(i);
	}

	private static String url(View row, int id) {
		// Reads the image view's private mUrl field as the URL bound to it; null means no URL was
		// set.
		return ReflectionHelpers.getField(row.findViewById(id), "mUrl");
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void pullToRefresh(ListView lv) {
		// The refresh listener sits in a private field of the SwipeRefreshLayout parent and is
		// called directly, as a pull would call it.
		SwipeRefreshLayout.OnRefreshListener l = ReflectionHelpers.getField(lv.getParent(), "mListener");
		l.onRefresh();
	}

	private static void scrollToEnd(ListView lv) {
		// Selects the last position and idles so the list lays out before the scroll state is
		// reported.
		lv.setSelection(lv.getCount() - 1);
		idle();
		AbsListView.OnScrollListener l = ReflectionHelpers.getField(lv, "mOnScrollListener");
		// Reporting an idle scroll state at the list's end is what the tests use to make the list
		// ask for its next page.
		l.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/** Scrolls to the list's end while the server fails the next page (an HTTP error), then scrolls there again. */
	private static void nextPageAfterAFailure(ListView lv, String route, int rows) throws Exception {
		// While scrollToEnd runs, the server fails page 2 of this route with an HTTP error.
		Money.pageFails(route, "2", () -> scrollToEnd(lv));
		// Waits until the latest dialog has closed after the failed request before scrolling
		// again.
		Wait.until(() -> !ShadowDialog.getLatestDialog().isShowing());
		scrollToEnd(lv);
		// The retry has to bring the list to the given total, for example 12 for news.
		Wait.until(() -> rows(lv) == rows);
	}

	private Intent started(Class<? extends Activity> type) {
		Intent i = shadowOf(main).getNextStartedActivity();
		// Each call takes the next started intent and asserts its class, so calls must follow the
		// order in which activities were started.
		assertEquals(type.getName(), i.getComponent().getClassName());
		return i;
	}

	@Test
	public void theTabHoldsItsThreePagesFromTheStartAndFollowsLoginAndTheActivitiesBroadcast() throws Exception {
		ViewPager inner = (ViewPager) main.findViewById(R.id.pager_health);
		FragmentPagerAdapter pages = (FragmentPagerAdapter) inner.getAdapter();
		Class<?>[] order = {ConsultationFragment.class, CommunityFragment.class, ActivityFragment.class};
		for (int i = 0; i < 3; i++) {
			// Each of the three pages is of its expected class and already has a view, so all
			// three are created when the tab is built.
			assertTrue(order[i].isInstance(pages.getItem(i)) && pages.getItem(i).getView() != null);
		}
		// a second tap on the news tab reloads the news
		main.findViewById(R.id.tv_health_consultation).performClick();
		// The list empties at once and refills to ten rows from the server.
		assertEquals(0, rows(news));
		Wait.until(() -> rows(news) == 10);
		main.findViewById(R.id.tv_health_community).performClick();
		assertEquals(1, inner.getCurrentItem());
		// The selected label takes the highlight color.
		assertEquals(Color.parseColor("#FF6533"), ((TextView) main.findViewById(R.id.tv_health_community)).getCurrentTextColor());

		// joining as a member returns to the health tab's activities
		shadowOf(main).callOnActivityResult(101, Activity.RESULT_OK, null);
		idle();
		assertEquals(0, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
		assertEquals(2, inner.getCurrentItem());

		// a login reloads news and activities from page 1 with the new token
		Map<String, Object> other = signIn();
		// With request code 0 and result code 1, both lists are emptied at once and refilled. The
		// first activity's jump URL then ends in the new user's token.
		shadowOf(main).callOnActivityResult(0, 1, null);
		assertEquals(0, rows(news) + rows(acts));
		Wait.until(() -> rows(news) == 10 && rows(acts) == 3);
		assertTrue(item(acts, 0).getString("jump_murl").endsWith("/token/" + other.get("token")));
	}

	@Test
	public void newsRowsAndAdvertsOpenTheirPagesWhichShareWithTheirHostAndTheListPagesAndRefreshes() throws Exception {
		ViewPager adverts = (ViewPager) main.findViewById(R.id.adv_pager);
		assertEquals(3, adverts.getAdapter().getCount());
		assertTrue(adverts.getHeight() > 0);
		assertEquals("每天一万步，健康看得见", ((TextView) main.findViewById(R.id.pager_title)).getText().toString());
		// The first advert opens ConsultationWebActivity with an absolute URL and the advert's
		// title.
		adverts.getChildAt(0).performClick();
		Intent advert = started(ConsultationWebActivity.class);
		assertEquals("http://api.example/system/index.php/Happy/NewsApi/newsShow/identity/1", advert.getStringExtra("url"));
		assertEquals("每天一万步，健康看得见", advert.getStringExtra("web_title"));

		// A click with id -1 starts nothing. The click on position 2 with id 1 opens the news page
		// for that row, whose URL is relative.
		news.performItemClick(null, 0, -1);
		assertNull(shadowOf(main).getNextStartedActivity());
		news.performItemClick(null, 2, 1);
		Intent row = started(ConsultationWebActivity.class);
		assertEquals("/Happy/NewsApi/newsShow/identity/2", row.getStringExtra("url"));

		// The page turns the relative URL into the absolute https address it loads.
		ConsultationWebActivity page = Robolectric.buildActivity(ConsultationWebActivity.class, row).setup().get();
		String url = "https://api.run-community.example/system/index.php/Happy/NewsApi/newsShow/identity/2";
		assertEquals(url, shadowOf(web(page)).getLastLoadedUrl());
		page.findViewById(R.id.img_share).performClick();
		// The share button only injects a script that asks the page for its share content.
		assertTrue(shadowOf(web(page)).getLastLoadedUrl().startsWith("javascript:window.local_obj_consultion.getShareContentConsultion("));
		String[] tags = shareTags(fetch(url));
		String before = lastShare();
		// The page's answer is handled on the main looper, so nothing is shared until idle runs.
		callFromPage(page, "local_obj_consultion", "getShareContentConsultion", tags);
		assertEquals(before, lastShare());
		idle();
		assertTrue(lastShare(), lastShare().contains("title=跑步前后该怎么拉伸, text=五个动作，跑前热身、跑后放松。, titleUrl=" + url + ", url=" + url + ","));

		// After the failed second page, the retry brings 12 news rows, and one more scroll to the
		// end only shows the no-more-data toast.
		nextPageAfterAFailure(news, "Happy/NewsApi/newsDataList", 12);
		assertEquals("走路姿势正确吗", item(news, 11).getString("title"));
		scrollToEnd(news);
		idle();
		assertEquals("没有更多数据！", ShadowToast.getTextOfLatestToast());
		assertEquals(12, rows(news));

		// every tenth row carries one banner when adverts are allowed, however often it is bound
		Common.getSharedPreferences(app).edit().putString("AD_IS_CAN_OPEN", "can").commit();
		View tenth = rowsOf(news).getView(10, null, news);
		tenth = rowsOf(news).getView(10, tenth, news);
		ViewGroup banner = (ViewGroup) tenth.findViewById(R.id.bannerContainer);
		assertEquals(View.VISIBLE, banner.getVisibility());
		assertEquals(1, banner.getChildCount());
		assertTrue(banner.getChildAt(0) instanceof BannerView);
		assertEquals(View.GONE, rowsOf(news).getView(0, tenth, news).findViewById(R.id.bannerContainer).getVisibility());

		// The refresh empties the list before reloading ten rows, the adverts stay at three, and
		// the list route was requested over https.
		pullToRefresh(news);
		assertEquals(0, rows(news));
		Wait.until(() -> rows(news) == 10);
		assertEquals(3, adverts.getAdapter().getCount());
		assertTrue(StubServer.overHttps("Happy/NewsApi/newsDataList"));
	}

	@Test
	public void theCommunityShowsPostsWithTheirPhotosAndAPostSentFromTheAddScreenAppearsOnRefresh() throws Exception {
		// Finds three seeded posts by the start of their content; an index stays -1 if its post is
		// missing.
		int many = -1, two = -1, none = -1;
		for (int i = 0; i < rows(community); i++) {
			String content = item(community, i).getString("content");
			many = content.startsWith("周末一起爬山") ? i : many;
			two = content.startsWith("今天早上绕湖") ? i : two;
			none = content.startsWith("坚持走路上班") ? i : none;
		}
		// A post with many photos shows the second photo row but not the third, and its fourth
		// slot holds the fourth image URL.
		View row = rowsOf(community).getView(many, null, community);
		assertEquals(View.VISIBLE, row.findViewById(R.id.lin_photo_2).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.lin_photo_3).getVisibility());
		assertEquals(item(community, many).getList("img", String.class).get(3),
				url(row, R.id.img_photo_4));
		// the recycled row of a post with two photos leaves its third slot empty
		row = rowsOf(community).getView(two, row, community);
		assertEquals(View.GONE, row.findViewById(R.id.lin_photo_2).getVisibility());
		assertNull(url(row, R.id.img_photo_3));
		// and that of a post without photos or head portrait shows the default head
		item(community, none).put("head_portrait", "");
		row = rowsOf(community).getView(none, row, community);
		assertNull(url(row, R.id.img_community_head));
		assertEquals(View.GONE, row.findViewById(R.id.lin_photo_1).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.lin_photo_2).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.tv_community_delete).getVisibility());

		String head = "http://api.example/system/index.php/Happy/HealthImage/color/FF6533/size/80x80";
		// The server user's head URL is set before posting, so the new post carries this head.
		user.put("head", head);
		CommunityAddActivity add = Robolectric.buildActivity(CommunityAddActivity.class).setup().get();
		GridView grid = (GridView) add.findViewById(R.id.gv_photo_add);
		// The first grid cell opens a content picker. Its result is a 60 by 40 PNG in the cache
		// directory, which raises the grid count to 2.
		grid.performItemClick(null, 0, 0);
		Intent pick = shadowOf(add).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		File png = new File(app.getCacheDir(), "pick.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		shadowOf(add).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		assertEquals(2, grid.getAdapter().getCount());
		((EditText) add.findViewById(R.id.edit_community_add)).setText("今天走了一万步");
		add.findViewById(R.id.tv_community_add_post).performClick();
		// Posting finishes the add screen with RESULT_OK and a success toast.
		Wait.until(add::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
		assertEquals("发布成功", ShadowToast.getTextOfLatestToast());

		int before = rows(community);
		pullToRefresh(community);
		// A refresh brings exactly one more row, and the new post comes first.
		Wait.until(() -> rows(community) == before + 1);
		PathMap post = item(community, 0);
		assertEquals("今天走了一万步", post.getString("content"));
		assertEquals(user.get("name"), post.getString("fullname"));
		row = rowsOf(community).getView(0, row, community);
		assertEquals(head, url(row, R.id.img_community_head));
		assertEquals(View.VISIBLE, row.findViewById(R.id.tv_community_delete).getVisibility());
		assertEquals(View.VISIBLE, row.findViewById(R.id.lin_photo_1).getVisibility());
		String photo = url(row, R.id.img_photo_1);
		assertEquals(post.getList("img", String.class).get(0), photo);
		// The photo downloaded from the server decodes to 60 by 40, the size of the picked
		// picture.
		byte[] sent = bytes(photo);
		Bitmap got = BitmapFactory.decodeByteArray(sent, 0, sent.length);
		assertEquals(60, got.getWidth());
		assertEquals(40, got.getHeight());
	}

	@Test
	public void anActivityRowOpensItsPageForTheUserWhichSharesThroughTheButtonAndThePageLink() throws Exception {
		// a recycled row bound to an activity without a picture drops the picture it showed
		View pic = rowsOf(acts).getView(0, null, acts);
		assertEquals(item(acts, 0).getString("pic"), url(pic, R.id.img_activity));
		item(acts, 1).put("pic", "");
		assertNull(url(rowsOf(acts).getView(1, pic, acts), R.id.img_activity));

		acts.performItemClick(null, 0, 0);
		Intent row = started(ActivityWebActivity.class);
		String show = "https://api.sample-runner.example/system/index.php/Happy/HappyList/show/identity/1";
		// The load URL carries the user's token, while the share URL is the bare page address.
		assertEquals(show + "/token/" + user.get("token"), row.getStringExtra("Load_Url"));
		assertEquals(show, row.getStringExtra("Share_Url"));

		ActivityWebActivity page = Robolectric.buildActivity(ActivityWebActivity.class, row).setup().get();
		assertEquals(row.getStringExtra("Load_Url"), shadowOf(web(page)).getLastLoadedUrl());
		page.findViewById(R.id.img_share).performClick();
		assertTrue(lastShare(), lastShare().contains("title=周六步数翻倍, text=周六走路，步数按两倍计算，收益翻倍！, titleUrl=" + show + ", url=" + show + ","));

		// The share link is taken from the page the server serves for the load URL.
		Matcher link = Pattern.compile("href=\"(share://[^\"]+)\"").matcher(fetch(row.getStringExtra("Load_Url")));
		assertTrue(link.find());
		org.robolectric.shadows.ShadowLog.clear();
		// Following the share link through the WebViewClient shares the same content and leaves
		// the page on the URL it had loaded.
		shadowOf(web(page)).getWebViewClient().shouldOverrideUrlLoading(web(page), link.group(1));
		assertTrue(lastShare(), lastShare().contains("title=周六步数翻倍, text=周六走路，步数按两倍计算，收益翻倍！, titleUrl=" + show + ", url=" + show + ","));
		assertEquals(row.getStringExtra("Load_Url"), shadowOf(web(page)).getLastLoadedUrl());

		// eleven activities make a second page
		@SuppressWarnings("unchecked")
		List<Object> seeded = (List<Object>) ((Map<String, Object>) StubServer.seed("health")).get("activities");
		List<Object> was = new ArrayList<>(seeded);
		try {
			while (seeded.size() < 11) {
				seeded.add(was.get(0));
			}
			// The refresh loads the first ten. After a failed second page, the retry brings the
			// eleventh.
			pullToRefresh(acts);
			Wait.until(() -> rows(acts) == 10);
			nextPageAfterAFailure(acts, "Happy/HappyList/index", 11);
		} finally {
			seeded.clear();
			seeded.addAll(was);
		}
	}
}
