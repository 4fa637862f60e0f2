/*
 * Checks MainActivity's navigation and its reactions to intents, the back key and connectivity
 * broadcasts under Robolectric. The started helper takes the next started activity and turns it
 * into a short class-and-msg label, so each assertion covers exactly one launch. setUp starts
 * offline; the banner test switches to connected and back, idling the main looper after each
 * broadcast so the receivers have run before anything is checked.
 */
package com.miritia.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ellano.anwan.R;
import com.miritia.market.ctrl.DownloadService;
import com.miritia.market.db.DbFun;
import com.miritia.market.member.AppInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/** MainActivity's tabs, title bar, options menu, back-to-exit and notification intents. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	Context context;

	@Before
	public void setUp() {
		context = TestSupport.setUp();
		TestSupport.connect(false);
	}

	private String started(MainActivity main) {
		Intent intent = shadowOf(main).getNextStartedActivity();
		String msg = intent.getStringExtra("msg");
		// Strips the package prefix and appends ":msg" when present, e.g. ManageActivity with msg
		// OTHER_MSG gives "ManageActivity:OTHER_MSG".
		return intent.getComponent().getClassName().replace("com.miritia.market.", "") + (msg == null ? "" : ":" + msg);
	}

	private void tapQuickAction(MainActivity main, String title) {
		// The quick actions live in a popup opened from the overflow menu's "更多" entry; the latest
		// popup is the one checked.
		TestSupport.tapOverflowItem(main, "更多");
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		ArrayList<View> views = new ArrayList<View>();
		popup.getContentView().findViewsWithText(views, title, View.FIND_VIEWS_WITH_TEXT);
		views.get(0).performClick();
		assertFalse(popup.isShowing());
	}

	@Test
	public void tabsMenuTitleBarBackAndNotificationIntents() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		TextView title = (TextView) main.findViewById(R.id.main_title);
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		int[] tabs = { R.id.tab_contain_fav, R.id.tab_contain_game, R.id.tab_contain_app, R.id.tab_contain_search };
		int[] texts = { R.id.tab_fav, R.id.tab_game, R.id.tab_app, R.id.tab_search };
		String[] titles = { "首页", "网游", "单机", "管理" };
		// Walks the tabs from last to first so each tap moves to a different page; only the tapped
		// tab's label takes the highlight color.
		for (int i = 3; i >= 0; i--) {
			main.findViewById(tabs[i]).performClick();
			assertEquals(i, pager.getCurrentItem());
			assertEquals(titles[i], title.getText().toString());
			for (int j = 0; j < 4; j++)
				assertEquals(i == j ? 0xff58aa0c : 0xff6e6e6e, ((TextView) main.findViewById(texts[j])).getCurrentTextColor());
		}
		// Setting the pager directly updates the title too, not only tab taps.
		pager.setCurrentItem(2);
		assertEquals("单机", title.getText().toString());

		main.findViewById(R.id.main_search_layout).performClick();
		assertEquals("SearchActivity", started(main));
		// The manage button and the "下载管理" menu item both open ManageActivity with OTHER_MSG.
		main.findViewById(R.id.main_menu_manage).performClick();
		assertEquals("ManageActivity:OTHER_MSG", started(main));
		TestSupport.tapOverflowItem(main, "下载管理");
		assertEquals("ManageActivity:OTHER_MSG", started(main));
		// The "管理" quick action switches to page 3 in place rather than starting an activity.
		tapQuickAction(main, "管理");
		assertEquals(3, pager.getCurrentItem());
		assertEquals("管理", title.getText().toString());
		tapQuickAction(main, "关于");
		assertEquals("AboutActivity", started(main));

		// the notifications' intents, at start and to the running screen
		MainActivity failed = Robolectric.buildActivity(MainActivity.class, new Intent(DownloadService.ACTION_DOWNLOAD_FAILED)).setup().get();
		// Started with the failure action, MainActivity forwards to ManageActivity with that
		// action as msg.
		assertEquals("ManageActivity:ACTION_DOWNLOAD_FAILED", started(failed));
		// newIntent reaches the running activity, which forwards the same way.
		controller.newIntent(new Intent("UPDATE_MSG"));
		assertEquals("ManageActivity:UPDATE_MSG", started(main));

		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// The first back only warns with a toast; the second finishes the activity.
		main.dispatchKeyEvent(back);
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		main.dispatchKeyEvent(back);
		assertTrue(main.isFinishing());
	}

	@Test
	public void connectivityChangeAfterTheFirstShowsTheUpdateBannerOnWifiOnly() {
		// an update the upgrade page stored earlier
		AppInfo update = new AppInfo();
		update.titleString = "阿尔法音乐";
		update.packageString = "com.example.alpha";
		DbFun.instance(context).addUpdataAppData(update);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		HotFragment hot = null;
		for (Fragment f : main.getSupportFragmentManager().getFragments())
			if (f instanceof HotFragment)
				hot = (HotFragment) f;
		// Copied into a final local so the lambdas below can use it.
		final HotFragment page = hot;
		TestSupport.waitFor(() -> page.mHeadView != null);
		View banner = page.mHeadView.findViewById(R.id.headview_updata_layout);
		// Offline at start, so the banner stays hidden despite the stored update.
		assertEquals(View.GONE, banner.getVisibility());

		TestSupport.connect(true);
		context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Idling runs the receiver; the first change after start leaves the banner hidden.
		ShadowLooper.idleMainLooper();
		assertEquals(View.GONE, banner.getVisibility());
		context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		ShadowLooper.idleMainLooper();
		// The second connected broadcast shows it, and going offline hides it again.
		assertEquals(View.VISIBLE, banner.getVisibility());
		TestSupport.connect(false);
		context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		ShadowLooper.idleMainLooper();
		assertEquals(View.GONE, banner.getVisibility());
	}
}
