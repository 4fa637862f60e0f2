package com.miritia.market;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.ellano.anwan.R;
import com.miritia.market.ctrl.UrlGet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The game and app sections with their tabs and categories; a topic's apps. */
@RunWith(RobolectricTestRunner.class)
public class SectionsAndTopicTest {
	/**
	 * Runs before each test so singletons left by a previous test are dropped and the app sees
	 * wifi as the active network.
	 */
	@Before
	public void setUp() {
		TestSupport.setUp();
		TestSupport.connect(true);
	}

	/**
	 * Counts only data rows, because the adapter count includes header and footer views: 19
	 * entries with one header and one footer give 17. A list with no adapter yet counts 0, so
	 * waitFor can poll it before anything has loaded.
	 */
	private static int rows(ListView list) {
		return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/**
	 * Renders each data row through the adapter, offset past the headers, and reads its app_name
	 * text.
	 */
	private static List<String> titles(ListView list) {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < rows(list); i++)
			titles.add(((TextView) list.getAdapter().getView(list.getHeaderViewsCount() + i, null, list).findViewById(R.id.app_name)).getText().toString());
		return titles;
	}

	/**
	 * The grid has no header rows, so adapter positions map straight to categories; it assumes the
	 * adapter is already set.
	 */
	private static List<String> categories(GridView grid) {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++)
			titles.add(((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.typefragment_title)).getText().toString());
		return titles;
	}

	/**
	 * Matches on the EXTRA_TYPE argument: the tests use 3 for the game section and 1 for the app
	 * section. It fails the test when no such fragment is attached.
	 */
	private static View section(MainActivity main, int type) {
		for (Fragment f : main.getSupportFragmentManager().getFragments())
			if (f instanceof SectionFragement && f.getArguments().getInt(SectionFragement.EXTRA_TYPE) == type)
				return f.getView();
		throw new AssertionError("no section " + type);
	}

	@Test
	public void sectionsSwitchTabsAndACategoryOpensItsHotAndNewLists() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		main.findViewById(R.id.tab_contain_game).performClick();
		View games = section(main, 3);
		// Tab 0 holds the newest list, tab 1 the hot list and tab 2 the category grid; both lists
		// share the hot_list id, so each is looked up inside its own tab view.
		View newTab = games.findViewById(R.id.section_tab0), hotTab = games.findViewById(R.id.section_tab1), typeTab = games.findViewById(R.id.section_tab2);
		ListView newest = (ListView) newTab.findViewById(R.id.hot_list), hot = (ListView) hotTab.findViewById(R.id.hot_list);
		GridView grid = (GridView) typeTab.findViewById(R.id.type_grid);
		// Loads answer on other threads, so nothing is asserted until all three adapters are
		// filled: 17 rows in each list and 4 categories.
		TestSupport.waitFor(() -> rows(newest) == 17 && rows(hot) == 17 && grid.getAdapter().getCount() == 4);
		assertEquals(Arrays.asList("三国英雄传", "坦克大战", "泡泡龙传奇"), titles(newest).subList(0, 3));
		assertEquals(Arrays.asList("欢乐斗地主", "消除乐园", "三国英雄传"), titles(hot).subList(0, 3));
		// Only the newest tab shows at first; each tab click below hides the page shown before and
		// shows its own.
		assertEquals(View.VISIBLE, newTab.getVisibility());
		assertEquals(View.GONE, hotTab.getVisibility());

		games.findViewById(R.id.tab_hot).performClick();
		assertEquals(View.GONE, newTab.getVisibility());
		assertEquals(View.VISIBLE, hotTab.getVisibility());
		games.findViewById(R.id.tab_type).performClick();
		assertEquals(View.GONE, hotTab.getVisibility());
		assertEquals(View.VISIBLE, typeTab.getVisibility());
		assertEquals(Arrays.asList("休闲益智", "动作射击", "角色扮演", "棋牌天地"), categories(grid));

		// Clicking the second category (index 1) only records the intent; it is then built into a
		// real TypeDetailActivity because Robolectric does not launch it.
		grid.getAdapter().getView(1, null, grid).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		TypeDetailActivity type = Robolectric.buildActivity(TypeDetailActivity.class, intent).setup().get();
		assertEquals("动作射击", ((TextView) type.findViewById(R.id.main_title)).getText().toString());
		// The pager's first page is the hot list and the second the newest list, which the tab_new
		// click moving the pager to item 1 confirms.
		List<Fragment> pages = type.getSupportFragmentManager().getFragments();
		ListView typeHot = (ListView) pages.get(0).getView().findViewById(R.id.hot_list);
		ListView typeNew = (ListView) pages.get(1).getView().findViewById(R.id.hot_list);
		TestSupport.waitFor(() -> rows(typeHot) == 4 && rows(typeNew) == 4);
		assertEquals(Arrays.asList("枪战英雄", "坦克大战", "极速飞车", "跑酷小子"), titles(typeHot));
		assertEquals(Arrays.asList("坦克大战", "跑酷小子", "极速飞车", "枪战英雄"), titles(typeNew));
		type.findViewById(R.id.tab_new).performClick();
		assertEquals(1, ((ViewPager) type.findViewById(R.id.pager)).getCurrentItem());

		// the app section's category tab lists the app categories
		main.findViewById(R.id.tab_contain_app).performClick();
		View apps = section(main, 1);
		apps.findViewById(R.id.tab_type).performClick();
		GridView appGrid = (GridView) apps.findViewById(R.id.type_grid);
		// The app grid is compared only once it has at least one category, since it fills
		// asynchronously after its tab is clicked.
		TestSupport.waitFor(() -> appGrid.getAdapter().getCount() > 0);
		assertEquals(Arrays.asList("影音视听", "系统工具", "社交聊天", "生活服务"), categories(appGrid));

		// rotated: each section holds its three lists once
		for (Fragment f : controller.recreate().get().getSupportFragmentManager().getFragments())
			if (f instanceof SectionFragement)
				assertEquals(3, f.getChildFragmentManager().getFragments().stream().filter(child -> child != null).count());
	}

	@Test
	public void topicListsItsApps() {
		// A plain Activity is enough as the caller, because the test only needs the intent that
		// launch() starts.
		Activity from = Robolectric.buildActivity(Activity.class).setup().get();
		// The topic's URL is the topic data URL with the topic id 1 appended.
		SpecialActivity.launch(from, "暑期必玩", UrlGet.URL_DATA_TOPIC + 1);
		Intent intent = shadowOf(from).getNextStartedActivity();
		SpecialActivity topic = Robolectric.buildActivity(SpecialActivity.class, intent).setup().get();
		ListView list = (ListView) topic.findViewById(R.id.hot_list);
		TestSupport.waitFor(() -> rows(list) == 7);
		assertEquals(Arrays.asList("消除乐园", "极速飞车", "仙侠奇缘", "枪战英雄", "坦克大战", "连连看", "三国英雄传"), titles(list));
		// The first data row sits right after the headers; its size text is checked exactly as the
		// row shows it.
		assertEquals("22.1M", ((TextView) list.getAdapter().getView(list.getHeaderViewsCount(), null, list).findViewById(R.id.app_size)).getText().toString());
	}
}
