/*
 * Runs keyword search end to end against the test store server: SearchActivity's hot words, typed
 * input, history and guess pager, plus the search view in MainActivity's action bar. Each search
 * starts SearchDetailActivity; detail builds it from the recorded intent and results reads its
 * list once loaded, requiring every title to contain the keyword. The store's keyword list is
 * shared with the server thread, so it is edited under its lock and restored, and
 * StoreServer.searchWords holds the searches the app reported.
 */
package com.miritia.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.ellano.anwan.R;
import com.miritia.market.ctrl.XListView;
import com.miritia.market.member.AppInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import store.StoreServer;

/** Search in SearchActivity and in MainActivity's options-menu SearchView. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	@Before
	public void setUp() {
		TestSupport.setUp();
		TestSupport.connect(true);
	}

	/** The app titles the results list shows, once it has loaded. */
	private List<String> results(View root) {
		final XListView list = (XListView) root.findViewById(R.id.hot_list);
		// Loaded means the adapter holds more than its header and footer views.
		TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount());
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			TextView name = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.app_name);
			// Views without an app_name are skipped, so only app rows are collected.
			if (name != null)
				titles.add(name.getText().toString());
		}
		return titles;
	}

	/** Opens the started SearchDetailActivity for the keyword and returns its result titles. */
	private List<String> detail(Activity from, String word) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(SearchDetailActivity.class.getName(), intent.getComponent().getClassName());
		SearchDetailActivity detail = Robolectric.buildActivity(SearchDetailActivity.class, intent).setup().get();
		assertEquals(word, ((TextView) detail.findViewById(R.id.main_title)).getText().toString());
		List<String> titles = results(detail.getWindow().getDecorView());
		for (String t : titles)
			assertTrue(t, t.contains(word));
		return titles;
	}

	@SuppressWarnings("unchecked")
	@Test
	public void searchScreenSearchesKeepsHistoryAndSuggestsApps() {
		// Baseline, so only this test's reports are counted at the end.
		int reported = StoreServer.searchWords().size();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.main_search_layout).performClick();
		final SearchActivity search = Robolectric.buildActivity(SearchActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();

		// hot keywords; "换一批" reloads them
		final GridView grid = (GridView) search.findViewById(R.id.searcht_addhotkey_gridView);
		// The grid starts with 12 hot keywords from the store.
		TestSupport.waitFor(() -> grid.getAdapter().getCount() == 12);
		List<Object> keywords = (List<Object>) StoreServer.state().get("keywords");
		// The server thread reads the same list, so edits hold the state's lock.
		synchronized (StoreServer.state()) {
			keywords.add("新词");
		}
		search.findViewById(R.id.search_transh).performClick();
		// The added word shows, so refreshing fetches the keywords again.
		TestSupport.waitFor(() -> grid.getAdapter().getCount() == 13);
		synchronized (StoreServer.state()) {
			// Removed again so later tests see the original 12.
			keywords.remove("新词");
		}
		// Taps the cell whose text is "天气"; each cell is built fresh from the adapter.
		for (int i = 0; i < 13; i++) {
			TextView cell = (TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.addhot);
			if (cell.getText().toString().equals("天气"))
				cell.performClick();
		}
		assertEquals(2, detail(search, "天气").size());

		// typed keyword: Done, then the search button; an empty one only toasts
		TextView edit = (TextView) search.findViewById(R.id.searchact_key_edit);
		// Spaces around the word are dropped: the detail title and results match "大师".
		edit.setText(" 大师 ");
		edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals(2, detail(search, "大师").size());
		search.findViewById(R.id.searchact_key_btn).performClick();
		detail(search, "大师");
		// Blank input counts as empty.
		edit.setText("  ");
		search.findViewById(R.id.searchact_key_btn).performClick();
		assertEquals("请输入搜索关键词", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(search).getNextStartedActivity());
		// Reports reach the server asynchronously, so the test polls for both words.
		TestSupport.waitFor(() -> StoreServer.searchWords().contains("天气") && StoreServer.searchWords().contains("大师"));

		// history: each keyword once, a tap searches it, clear empties it
		search.findViewById(R.id.tab_history).performClick();
		ListView history = (ListView) search.findViewById(R.id.search_history_listview);
		// Two entries though "大师" was searched twice, so repeats are not added.
		assertEquals(2, history.getAdapter().getCount());
		View row = history.getAdapter().getView(0, null, history);
		String word = ((TextView) row.findViewById(R.id.search_item_title)).getText().toString();
		history.performItemClick(row, 0, 0);
		assertEquals(2, detail(search, word).size());
		search.findViewById(R.id.search_clearhistroy).performClick();
		assertEquals(0, history.getAdapter().getCount());

		// the guess pager: three pages of four apps, a tile opens the app
		final ViewPager pager = (ViewPager) search.findViewById(R.id.search_pager);
		TestSupport.waitFor(() -> pager.getAdapter() != null);
		// Three pages of four tiles, which must give 12 distinct titles.
		assertEquals(3, pager.getAdapter().getCount());
		HashSet<String> guessed = new HashSet<>();
		for (int p = 0; p < 3; p++) {
			// Jumps without smooth scroll, then idles so the page's fragment has its view.
			pager.setCurrentItem(p, false);
			ShadowLooper.idleMainLooper();
			View page = ((SearchActivity.MyPagerAdapter) pager.getAdapter()).getItem(p).getView();
			for (int id : new int[] { R.id.search_pager_item_textview1, R.id.search_pager_item_textview2, R.id.search_pager_item_textview3, R.id.search_pager_item_textview4 })
				guessed.add(((TextView) page.findViewById(id)).getText().toString());
			// The fourth tile opens DetailActivity carrying that app's AppInfo.
			page.findViewById(R.id.search_pager_item_layout4).performClick();
			Intent open = shadowOf(search).getNextStartedActivity();
			assertEquals(DetailActivity.class.getName(), open.getComponent().getClassName());
			assertEquals(((TextView) page.findViewById(R.id.search_pager_item_textview4)).getText().toString(),
					((AppInfo) open.getParcelableExtra(DetailActivity.EXTRA_INFO)).titleString);
		}
		assertEquals(12, guessed.size());

		// each search was reported once: the hot keyword, the two typed ones and the history tap
		TestSupport.waitFor(() -> StoreServer.searchWords().size() - reported >= 4);
		// Waiting for at least 4 and then asserting exactly 4 catches a duplicate report.
		assertEquals(4, StoreServer.searchWords().size() - reported);
	}

	@Test
	public void actionBarSearchShowsResultsInPlaceOfThePagesUntilCollapsed() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Expands the options-menu search view, then its button, to reach the query field.
		main.findViewById(R.id.action_main_search).performClick();
		main.findViewById(R.id.search_button).performClick();
		TextView query = (TextView) main.findViewById(R.id.search_src_text);
		query.setText("大师");
		// Submitting hides the page container and shows the results in fragment_game.
		query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		ShadowLooper.idleMainLooper();
		assertEquals(View.GONE, main.findViewById(R.id.main_contain).getVisibility());
		assertEquals(2, results(main.findViewById(R.id.fragment_game)).size());
		// While searching, the more and download items are hidden.
		assertFalse(main.mMenu.findItem(R.id.action_main_more).isVisible());
		assertFalse(main.mMenu.findItem(R.id.action_main_download).isVisible());

		ArrayList<View> collapse = new ArrayList<View>();
		// The collapse control is found by its "Collapse" content description.
		main.getWindow().getDecorView().findViewsWithText(collapse, "Collapse", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		collapse.get(0).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(View.VISIBLE, main.findViewById(R.id.main_contain).getVisibility());
		// Collapsing removes the results fragment and brings back the pages and the menu items.
		assertNull(main.getSupportFragmentManager().findFragmentById(R.id.fragment_game));
		assertTrue(main.mMenu.findItem(R.id.action_main_more).isVisible());
	}
}
