/*
 * Robolectric tests that open DetailActivity from a tap on the featured list and check its fields,
 * screenshots, guess slots, comment and related tabs, collection and share against the data
 * StoreServer serves. fromList builds MainActivity, keeps it in main and returns the intent that
 * the row tap started; open builds DetailActivity from that intent and keeps its controller so a
 * test can recreate it. Failure cases change StoreServer.state() lists while holding its lock, and
 * always undo the change in finally so later tests see the original data. The collection and share
 * tests call fromList first because they then use main's manage page.
 */
package com.miritia.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.ellano.anwan.R;
import com.miritia.market.ctrl.DownloadService;
import com.miritia.market.ctrl.XListView;
import com.miritia.market.db.DbFun;
import com.miritia.market.member.AppInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import store.StoreServer;

/** The app detail with its info, comment and related tabs, collection and share. */
@RunWith(RobolectricTestRunner.class)
public class DetailTest {

	@Before
	public void setUp() {
		// Each test starts from a fresh environment, and TestSupport.connect(true) runs before any
		// activity is built.
		TestSupport.setUp();
		TestSupport.connect(true);
	}

	/**
	 * Set only by fromList. Tests that tap main's manage buttons depend on fromList having run
	 * first.
	 */
	private MainActivity main;

	/** Taps the featured list's row of app 1: the DetailActivity intent it starts. */
	private Intent fromList() {
		// setup() takes MainActivity through create, start and resume, so its fragments exist for
		// the loop below.
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		HotFragment hot = null;
		for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().getFragments())
			if (f instanceof HotFragment)
				hot = (HotFragment) f;
		final XListView list = (XListView) hot.getView().findViewById(R.id.hot_list);
		// Polls until the featured adapter is filled. The row asked for next is the second after
		// the headers, which HomeListTest shows is 阿尔法音乐 (app 1).
		TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 2);
		// getView with a null convertView builds a fresh row from the adapter, so the row need not
		// be laid out on screen.
		View row = list.getAdapter().getView(list.getHeaderViewsCount() + 1, null, list);
		row.findViewById(R.id.item_button).performClick();
		// getNextStartedActivity removes the intent from the shadow's queue, so each started
		// activity can be read only once.
		return shadowOf(main).getNextStartedActivity();
	}

	private ActivityController<DetailActivity> controller;

	/**
	 * With loads false the call returns without waiting, because in the failure test detail_title
	 * never appears.
	 */
	private DetailActivity open(Intent intent, boolean loads) {
		assertEquals(DetailActivity.class.getName(), intent.getComponent().getClassName());
		// Kept in a field so the first test can call recreate() on the same activity.
		controller = Robolectric.buildActivity(DetailActivity.class, intent).setup();
		final DetailActivity detail = controller.get();
		if (loads)
			TestSupport.waitFor(() -> detail.findViewById(R.id.detail_title) != null);
		return detail;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static Intent started(Activity a) {
		// Returns null when nothing was started. The guess-slot check relies on this with
		// assertNull.
		return shadowOf(a).getNextStartedActivity();
	}

	/**
	 * Counts only data rows. For example, an adapter count of 22 with one header and one footer
	 * gives 20. A null adapter counts as 0, so waitFor can poll before the list is filled.
	 */
	private static int rows(ListView list) {
		return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	private static String text(ListView list, int row, int id) {
		// The row index is shifted past the header views so that row 0 is the first data row.
		View v = list.getAdapter().getView(list.getHeaderViewsCount() + row, null, list);
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** The chooser's ACTION_SEND text. */
	private static String shared(Intent chooser) {
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser carries the real ACTION_SEND intent in EXTRA_INTENT, so it is unwrapped
		// before its text is read.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void detailShowsTheAppWithScreenshotsAndGuessApps() {
		final DetailActivity detail = open(fromList(), true);
		assertEquals("阿尔法音乐", text(detail, R.id.detail_title));
		assertEquals("12.5M", text(detail, R.id.detail_type));
		assertEquals(3.5f, ((RatingBar) detail.findViewById(R.id.detail_rating)).getRating(), 0.01);
		// The expected count is read from the store at assert time, so taps counted by other tests
		// do not break it.
		assertEquals("人气:" + StoreServer.hotcount(1), text(detail, R.id.detail_hotnum));
		assertEquals("无病毒", text(detail, R.id.detail_hasViruses));
		assertEquals("无广告", text(detail, R.id.detail_hasad));
		assertEquals("不收集用户数据", text(detail, R.id.detail_hasuserdata));
		assertEquals("访问网络、读写存储卡", text(detail, R.id.detail_authority));
		assertEquals("影音视听", text(detail, R.id.detail_ftype));
		// Tapping the category name opens TypeDetailActivity with the category's server id, which
		// the store gives as 21 for app 1.
		detail.findViewById(R.id.detail_ftype).performClick();
		Intent type = started(detail);
		assertEquals(TypeDetailActivity.class.getName(), type.getComponent().getClassName());
		assertEquals(21L, type.getLongExtra(TypeDetailActivity.EXTRA_SERVERID, -1));

		// The description goes into a WebView through loadDataWithBaseURL, so its HTML is read
		// from the WebView shadow's last call.
		String desc = shadowOf((android.webkit.WebView) detail.findViewById(R.id.ttt)).getLastLoadDataWithBaseURL().data;
		assertTrue(desc, desc.contains("支持歌词、电台与离线下载。"));
		LinearLayout shots = (LinearLayout) detail.findViewById(R.id.detail_imgcontain);
		assertEquals(4, shots.getChildCount());
		final ImageView icon = (ImageView) detail.findViewById(R.id.detail_thumb);
		final View shot = shots.getChildAt(3);
		// Images load asynchronously. The wait requires both the icon drawable and a width on the
		// last screenshot's layout params before any screenshot is tapped.
		TestSupport.waitFor(() -> icon.getDrawable() != null && shot.getLayoutParams().width > 0);
		// Tapping the third screenshot opens ImageDetailActivity, and its pager must start at that
		// same index, 2.
		shots.getChildAt(2).performClick();
		ImageDetailActivity image = Robolectric.buildActivity(ImageDetailActivity.class, started(detail)).setup().get();
		assertEquals(2, ((ViewPager) image.findViewById(R.id.pagertab_pager)).getCurrentItem());

		// Waiting on the fourth slot's text makes sure all the guess slots are filled before slot
		// 1 is read.
		TestSupport.waitFor(() -> text(detail, R.id.guess_textView4).length() > 0);
		String guess = text(detail, R.id.guess_textView1);
		detail.findViewById(R.id.guess_layout1).performClick();
		assertEquals(guess, ((AppInfo) started(detail).getParcelableExtra(DetailActivity.EXTRA_INFO)).titleString);
		detail.findViewById(R.id.guess_download1).performClick();
		// Read from the application's shadow, because the service is started there and not through
		// the activity.
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(DownloadService.class.getName(), service.getComponent().getClassName());

		// rotated: the reloaded detail takes the restored fragment's place
		DetailActivity rotated = controller.recreate().get();
		TestSupport.waitFor(() -> !rotated.mEmptyViewManager.mLoadingView.isShown());
		assertEquals(1, rotated.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof DetailFragment).count());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void failedLoadShowsRetryAndRetryLoadsTheDetail() {
		// The intent is taken before app 1 is removed, because the featured list needs it to build
		// the row.
		Intent intent = fromList();
		List<Object> apps = (List<Object>) StoreServer.state().get("apps");
		Object alpha;
		// The store's state is shared with the server, so changes are made while holding its lock.
		synchronized (StoreServer.state()) {
			alpha = apps.remove(0); // app 1: its detail is not found
		}
		final DetailActivity detail;
		final TextView retry;
		try {
			detail = open(intent, false);
			retry = detail.mEmptyViewManager.mRetryView;
			// With the detail missing, only the retry view shows and the detail layout is never
			// inflated.
			TestSupport.waitFor(() -> retry.isShown());
			assertEquals(null, detail.findViewById(R.id.detail_title));
		} finally {
			synchronized (StoreServer.state()) {
				apps.add(0, alpha);
				apps.add(null); // the store fails on the guess apps until it is removed
			}
		}
		try {
			retry.performClick();
			// guess_layout1 existing means the detail loaded after the retry, even though its
			// guess apps failed.
			TestSupport.waitFor(() -> detail.findViewById(R.id.guess_layout1) != null);
			assertFalse(retry.isShown());
			assertEquals("阿尔法音乐", text(detail, R.id.detail_title));
			// a guess slot with no apps behind it does nothing
			detail.findViewById(R.id.guess_layout1).performClick();
			assertNull(started(detail));
		} finally {
			synchronized (StoreServer.state()) {
				// List.remove(Object) removes the first null entry, which returns the store to its
				// original list.
				apps.remove(null);
			}
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	public void commentsPageToTheEndAndASentCommentIsListed() {
		Intent intent = fromList();
		List<Object> stored = (List<Object>) StoreServer.state().get("comments");
		synchronized (StoreServer.state()) {
			// The null entry stays only while the tab first loads, so the comment list shows its
			// retry view.
			stored.add(null); // the store fails on the comment list until it is removed
		}
		ArrayList<View> retry = new ArrayList<>();
		DetailActivity detail;
		final ListView list;
		try {
			detail = open(intent, true);
			detail.findViewById(R.id.detail_tab_comment).performClick();
			list = (ListView) detail.findViewById(R.id.comment_list);
			// The retry view is a sibling of the list, so it is searched from the parent by its
			// text. findViewsWithText appends on each poll, so get(0) is always the first match.
			TestSupport.waitFor(() -> {
				((View) list.getParent()).findViewsWithText(retry, "加载失败，点击重试", View.FIND_VIEWS_WITH_TEXT);
				return !retry.isEmpty() && retry.get(0).isShown();
			});
		} finally {
			synchronized (StoreServer.state()) {
				// The failure is removed before retry is tapped, so the retry loads the real
				// comments.
				stored.remove(null);
			}
		}
		// Comments of app 1 as the store keeps them. The first page shows the first 20, and the
		// footer loads the rest.
		final List<Map<String, Object>> comments = StoreServer.comments(1);
		retry.get(0).performClick();
		TestSupport.waitFor(() -> rows(list) == 20);
		assertEquals(comments.get(0).get("content"), text(list, 0, R.id.comment_content));
		assertEquals(comments.get(0).get("username"), text(list, 0, R.id.comment_title));
		View footer = TestSupport.loadMore(list);
		assertEquals(View.VISIBLE, footer.getVisibility());
		footer.performClick();
		// Once every stored comment is listed, the footer hides itself.
		TestSupport.waitFor(() -> rows(list) == comments.size());
		assertEquals(View.GONE, footer.getVisibility());

		View button = detail.findViewById(R.id.detail_comment_bottom);
		assertTrue(button.isShown());
		button.performClick();
		TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Committing with empty text only shows a toast and keeps the dialog open.
		dialog.findViewById(R.id.subcomment_commit).performClick();
		assertEquals("请输入评论", ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
		// nanoTime makes the text unique, so a match proves that this test's comment is the one
		// listed.
		String msg = "好用 " + System.nanoTime();
		((TextView) dialog.findViewById(R.id.subcomment_content)).setText(msg);
		dialog.findViewById(R.id.subcomment_commit).performClick();
		assertFalse(dialog.isShowing());
		TestSupport.waitFor(() -> "评论成功".equals(ShadowToast.getTextOfLatestToast()));

		// A new DetailActivity from the same intent reloads the comments. The sent one must come
		// first.
		detail = open(intent, true);
		detail.findViewById(R.id.detail_tab_comment).performClick();
		final ListView again = (ListView) detail.findViewById(R.id.comment_list);
		TestSupport.waitFor(() -> rows(again) == 20);
		assertEquals(msg, text(again, 0, R.id.comment_content));
	}

	@Test
	public void relatedTabListsTheAppsOfTheSameCategory() {
		DetailActivity detail = open(fromList(), true);
		detail.findViewById(R.id.detail_tab_relative).performClick();
		// The related tab reuses the hot_list id for its list.
		final ListView list = (ListView) detail.findViewById(R.id.hot_list);
		TestSupport.waitFor(() -> rows(list) == 3);
		// The titles are compared as a set because the test does not check their order.
		Set<String> titles = new HashSet<>();
		for (int i = 0; i < 3; i++)
			titles.add(text(list, i, R.id.app_name));
		assertEquals(new HashSet<>(Arrays.asList("视频快播", "相册美化", "电台收音机")), titles);
	}

	@Test
	public void collectedAppsAreListedOpenedAndDeleted() {
		DetailActivity detail = open(fromList(), true);
		// The first tap stores the collection and the second tap only reports that it is already
		// stored.
		detail.findViewById(R.id.detailfragment_collect).performClick();
		assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
		detail.findViewById(R.id.detailfragment_collect).performClick();
		assertEquals("已经被收藏", ShadowToast.getTextOfLatestToast());

		// main still exists from fromList. Its search tab shows the manage entries.
		main.findViewById(R.id.tab_contain_search).performClick();
		main.findViewById(R.id.manage_collection).performClick();
		Intent intent = started(main);
		assertEquals(CollectionActivity.class.getName(), intent.getComponent().getClassName());
		// rotated once: one list, not the restored one under a new one
		CollectionActivity collection = Robolectric.buildActivity(CollectionActivity.class, intent).setup().recreate().get();
		assertEquals(1, collection.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof CollectionFragment).count());
		ListView list = (ListView) collection.findViewById(R.id.collection_listview);
		assertEquals(1, rows(list));
		View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
		assertEquals("阿尔法音乐", ((TextView) row.findViewById(R.id.app_name)).getText().toString());
		// The collected app has no download, so its row offers "下载".
		assertEquals("下载", ((TextView) row.findViewById(R.id.download_state_text)).getText().toString());
		row.findViewById(R.id.item_button).performClick();
		assertEquals(1, ((AppInfo) started(collection).getParcelableExtra(DetailActivity.EXTRA_INFO)).serverId);

		// Dismissing the only row empties the list, hides it, shows the no-data view and removes
		// the entry from the database.
		row.findViewById(R.id.update_dismiss_btn).performClick();
		assertEquals(0, rows(list));
		assertEquals(View.GONE, list.getVisibility());
		assertTrue(collection.findViewById(R.id.collection_nodata).isShown());
		assertTrue(DbFun.instance(collection).getCollectionAppInfos().isEmpty());
	}

	@Test
	public void shareStartsAChooserWithTheText() {
		DetailActivity detail = open(fromList(), true);
		detail.findViewById(R.id.detailfragment_share).performClick();
		// The shared text is the app title followed by its APK address from the store.
		assertEquals("推荐「阿尔法音乐」，下载地址：http://www.appstore.example/apk/1.apk", shared(started(detail)));

		main.findViewById(R.id.tab_contain_search).performClick();
		main.findViewById(R.id.manage_shareapp).performClick();
		assertTrue(shared(started(main)).startsWith("安玩游戏盒子"));
	}
}
