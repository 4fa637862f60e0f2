package com.miritia.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.ellano.anwan.R;
import com.miritia.market.ctrl.XListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J2: the featured list of MainActivity's first page. */
@RunWith(RobolectricTestRunner.class)
public class HomeListTest {

	@Before
	public void setUp() {
		TestSupport.setUp();
		TestSupport.connect(true);
	}

	@Test
	public void featuredListShowsTheStoresApps() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		HotFragment hot = null;
		for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().getFragments())
			if (f instanceof HotFragment)
				hot = (HotFragment) f;
		final XListView list = (XListView) hot.getView().findViewById(R.id.hot_list);
		TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 2);
		ListAdapter adapter = list.getAdapter();
		View row = adapter.getView(list.getHeaderViewsCount(), null, list);
		System.out.println(((TextView) row.findViewById(R.id.app_name)).getText() + " " + ((TextView) row.findViewById(R.id.app_hot)).getText());
		assertTrue(adapter.getCount() > 20);
	}
}
