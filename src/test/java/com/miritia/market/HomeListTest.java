/*
 * Robolectric tests of the HotFragment page in MainActivity against StoreServer: its rows, badges
 * and install counts, the header carousel and its dots, paging with the footer, pull to refresh,
 * and the retry after a failed load, plus install-count formatting in CollectionActivity. rows,
 * text and shown build fresh row views from the adapter, so a row need not be on screen. touch
 * sends synthetic MotionEvents to drive taps and the pull gesture, and dot reads the colour of the
 * carousel's page indicator.
 */
package com.miritia.market;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ellano.anwan.R;
import com.miritia.market.ctrl.UrlGet;
import com.miritia.market.db.DBOpenHelper;
import com.miritia.market.db.DbFun;
import com.miritia.market.member.AppInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import store.StoreServer;

/** The featured list of MainActivity's first page, its header carousel, paging and retry. */
@RunWith(RobolectricTestRunner.class)
public class HomeListTest {
	private Context context;

	@Before
	public void setUp() {
		context = TestSupport.setUp();
		TestSupport.connect(true);
	}

	private static int rows(ListView list) {
		// Counts data rows only. A null adapter counts 0, so waitFor can poll before loading.
		return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	private static String text(ListView list, int row, int id) {
		return ((TextView) list.getAdapter().getView(list.getHeaderViewsCount() + row, null, list).findViewById(id)).getText().toString();
	}

	private static int shown(ListView list, int row, int id) {
		return list.getAdapter().getView(list.getHeaderViewsCount() + row, null, list).findViewById(id).getVisibility();
	}

	private static void touch(View view, int action, float y) {
		// Every event is at x 10 with meta state 0, and only y varies. The event is recycled once
		// dispatched.
		MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 10, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	/** The colour the carousel's page dot shows. */
	private static int dot(MainActivity main, int page) {
		// The indicator's first child holds one ImageView per page. The current drawable of each
		// is a LayerDrawable whose layer 0 is the coloured GradientDrawable.
		ViewGroup dots = (ViewGroup) ((ViewGroup) main.findViewById(R.id.headindicator)).getChildAt(0);
		LayerDrawable shown = (LayerDrawable) ((ImageView) dots.getChildAt(page)).getDrawable().getCurrent();
		return ((GradientDrawable) shown.getDrawable(0)).getColor().getDefaultColor();
	}

	private static View home(MainActivity main) {
		for (Fragment f : main.getSupportFragmentManager().getFragments())
			if (f instanceof HotFragment)
				return f.getView();
		// Fails the test directly instead of returning null when MainActivity has no HotFragment.
		throw new AssertionError("no featured page");
	}

	@Test
	public void featuredListShowsRowsHeadPagesAndRefreshes() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = (ListView) home(main).findViewById(R.id.hot_list);
		// The first page holds 20 apps.
		TestSupport.waitFor(() -> rows(list) == 20);

		assertEquals("消除乐园", text(list, 0, R.id.app_name));
		assertEquals("22.1M", text(list, 0, R.id.app_size));
		// Counts of ten thousand or more are shown in units of 万 with two decimals. Row 10's count
		// is shown as a plain number.
		assertEquals("12.34万人安装", text(list, 0, R.id.app_hot));
		assertEquals("阿尔法音乐", text(list, 1, R.id.app_name));
		assertEquals("1.05万人安装", text(list, 1, R.id.app_hot));
		// The badge views depend on the app: app 1 shows gov and hot and hides fir, while row 10
		// shows fir and hides gov.
		assertEquals(View.VISIBLE, shown(list, 1, R.id.hotfg_item_gov));
		assertEquals(View.VISIBLE, shown(list, 1, R.id.hotfg_item_hot));
		assertEquals(View.GONE, shown(list, 1, R.id.hotfg_item_fir));
		assertEquals("伽马聊天", text(list, 10, R.id.app_name));
		assertEquals(StoreServer.hotcount(3) + "人安装", text(list, 10, R.id.app_hot));
		assertEquals(View.VISIBLE, shown(list, 10, R.id.hotfg_item_fir));
		assertEquals(View.GONE, shown(list, 10, R.id.hotfg_item_gov));

		// the carousel: an app opens its detail, a topic (swiped to) its list
		ViewPager head = (ViewPager) main.findViewById(R.id.headpager);
		TextView headTitle = (TextView) main.findViewById(R.id.headtitle);
		assertEquals(4, head.getAdapter().getCount());
		assertEquals("仙侠奇缘", headTitle.getText().toString());
		// The current page's dot has one colour and the others share a second colour. The colours
		// swap when the page changes.
		assertEquals(0xff58aa0c, dot(main, 0));
		assertEquals(0xffbbbbbb, dot(main, 1));
		// A down and an up at the same point count as a tap on the current carousel page. Page 0
		// is an app, so the tap opens its detail.
		touch(head, MotionEvent.ACTION_DOWN, 10);
		touch(head, MotionEvent.ACTION_UP, 10);
		Intent detail = shadowOf(main).getNextStartedActivity();
		assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("仙侠奇缘", ((AppInfo) detail.getParcelableExtra(DetailActivity.EXTRA_INFO)).titleString);
		head.setCurrentItem(1);
		assertEquals("暑期必玩", headTitle.getText().toString());
		assertEquals(0xffbbbbbb, dot(main, 0));
		assertEquals(0xff58aa0c, dot(main, 1));
		touch(head, MotionEvent.ACTION_DOWN, 10);
		touch(head, MotionEvent.ACTION_UP, 10);
		Intent topic = shadowOf(main).getNextStartedActivity();
		assertEquals(SpecialActivity.class.getName(), topic.getComponent().getClassName());
		assertEquals("暑期必玩", topic.getStringExtra(SpecialActivity.EXTRA_TITLE));
		// A topic page opens SpecialActivity with its title and URL_DATA_TOPIC followed by the
		// topic id, here 1.
		assertEquals(UrlGet.URL_DATA_TOPIC + 1, topic.getStringExtra(SpecialActivity.EXTRA_URL));

		// load-more appends the last page (27 apps), with its rows' download state, and then hides itself
		AppInfo paused = new AppInfo();
		paused.serverId = 11;
		paused.titleString = "西游降魔";
		paused.nDownloadStatus = DBOpenHelper.DOWNLOAD_STATUS_PAUSE;
		paused.size = 361000;
		paused.loadedSize = 180500;
		// Stored before loading more, so the appended row of app 11 shows its paused state as
		// "继续".
		DbFun.instance(context).addAppDownloadData(paused);
		View more = TestSupport.loadMore(list);
		assertEquals(View.VISIBLE, more.getVisibility());
		more.performClick();
		// After the second page the list holds 27 apps in all, and the footer hides because no
		// more pages remain.
		TestSupport.waitFor(() -> rows(list) == 27);
		assertEquals("西游降魔", text(list, 20, R.id.app_name));
		assertEquals("继续", text(list, 20, R.id.download_state_text));
		assertEquals(View.GONE, more.getVisibility());

		// pulling the list down reloads the first page
		touch(list, MotionEvent.ACTION_DOWN, 0);
		for (int y = 100; y <= 400; y += 100)
			touch(list, MotionEvent.ACTION_MOVE, y);
		touch(list, MotionEvent.ACTION_UP, 400);
		TestSupport.waitFor(() -> rows(list) == 20);
		assertEquals("消除乐园", text(list, 0, R.id.app_name));
		assertEquals(View.VISIBLE, more.getVisibility());
		more.performClick();
		TestSupport.waitFor(() -> rows(list) == 27);
	}

	@Test
	public void failedLoadShowsRetryAndRetryReloads() {
		// The server is stopped before the activity is built, so the first load fails. finally
		// restarts it even if an assertion fails.
		StoreServer.stop();
		try {
			MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
			View page = home(main);
			ArrayList<View> retry = new ArrayList<>();
			TestSupport.waitFor(() -> {
				page.findViewsWithText(retry, "加载失败，点击重试", View.FIND_VIEWS_WITH_TEXT);
				return !retry.isEmpty();
			});
			ListView list = (ListView) page.findViewById(R.id.hot_list);
			// While the retry view shows, the list stays hidden. After a retry succeeds, it swaps
			// back.
			assertEquals(View.GONE, list.getVisibility());
			StoreServer.ensureStarted();
			retry.get(0).performClick();
			TestSupport.waitFor(() -> rows(list) == 20);
			assertEquals(View.VISIBLE, list.getVisibility());
			assertEquals(View.GONE, retry.get(0).getVisibility());
			View more = TestSupport.loadMore(list);
			assertEquals(View.VISIBLE, more.getVisibility());
		} finally {
			StoreServer.ensureStarted();
		}
	}

	@Test
	public void collectionShowsInstallCountsWithTheirZeros() {
		AppInfo info = new AppInfo();
		info.serverId = 901;
		info.titleString = "收藏一";
		info.sizeString = "1.0M";
		info.packageString = "com.example.kept";
		info.versionString = "1.0";
		info.hotCount = 100500;
		// Stored as a collected app with a count of 100500. 100500 / 10000 gives 10.05, so the
		// expected text keeps the trailing zero of "10.05万".
		DbFun.instance(context).collectAppDownloadData(info);
		CollectionActivity activity = Robolectric.buildActivity(CollectionActivity.class).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.collection_listview);
		assertEquals("收藏一", text(list, 0, R.id.app_name));
		assertEquals("10.05万人安装", text(list, 0, R.id.app_hot));
	}
}
