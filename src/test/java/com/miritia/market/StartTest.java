/*
 * Walks the launch path: WelcomeActivity waits three seconds, then starts either the intro or
 * MainActivity depending on a shared preference the intro writes. afterSplash moves the main
 * looper's clock past the delay and returns the intent that was started. On the first run that
 * intent names IntrodActivity; its enter button sets INTRO/FIRST, after which the splash goes
 * straight to MainActivity. The test also prints the main screen's title, tab labels and first
 * three rows, and checks that backing out of the splash before the delay starts nothing.
 */
package com.miritia.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ellano.anwan.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The launcher start, through the splash, the first-run intro and MainActivity with the store's featured apps. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void setUp() {
		TestSupport.setUp();
		TestSupport.connect(true);
	}

	/**
	 * Nothing may start at once; only after the clock has moved three seconds must the welcome
	 * screen be finishing with its next activity started.
	 */
	private Intent afterSplash() {
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		assertEquals(null, shadowOf(welcome).getNextStartedActivity());
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertTrue(welcome.isFinishing());
		return shadowOf(welcome).getNextStartedActivity();
	}

	@Test
	public void firstRunShowsIntroThenMainAndLaterRunsGoStraightToMain() {
		Intent intro = afterSplash();
		assertEquals(IntrodActivity.class.getName(), intro.getComponent().getClassName());

		IntrodActivity introd = Robolectric.buildActivity(IntrodActivity.class, intro).setup().get();
		introd.findViewById(R.id.introd_enter).performClick();
		// The enter click stores FIRST=true in the INTRO preferences, which is why the later
		// afterSplash call skips the intro.
		assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("INTRO", Context.MODE_PRIVATE).getBoolean("FIRST", false));
		Intent main = shadowOf(introd).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());

		MainActivity mainActivity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
		TextView title = (TextView) mainActivity.findViewById(R.id.main_title);
		assertEquals("首页", title.getText().toString());
		ListView list = (ListView) mainActivity.findViewById(R.id.hot_list);
		// More than three data rows must exist, since the loop below renders the first three after
		// the headers.
		TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > list.getHeaderViewsCount() + 3);
		StringBuilder shown = new StringBuilder("MainActivity shows: " + title.getText() + " | "
				+ ((TextView) mainActivity.findViewById(R.id.tab_fav)).getText() + " "
				+ ((TextView) mainActivity.findViewById(R.id.tab_game)).getText() + " "
				+ ((TextView) mainActivity.findViewById(R.id.tab_app)).getText() + " "
				+ ((TextView) mainActivity.findViewById(R.id.tab_search)).getText());
		for (int i = 0; i < 3; i++) {
			View row = list.getAdapter().getView(list.getHeaderViewsCount() + i, null, list);
			for (int id : new int[] { R.id.app_name, R.id.app_hot, R.id.app_size })
				shown.append(id == R.id.app_name ? "\n  " : "  ").append(((TextView) row.findViewById(id)).getText());
		}
		// This output is only for reading in the test log; no assertion depends on it.
		System.out.println(shown);

		// Same preferences as above, so this second splash now leads to MainActivity.
		assertEquals(MainActivity.class.getName(), afterSplash().getComponent().getClassName());

		// left with back before the three seconds: nothing opens afterwards
		ActivityController<WelcomeActivity> left = Robolectric.buildActivity(WelcomeActivity.class).setup();
		// Back press and a full teardown happen before the delay; the looper idle that follows
		// would run any start still pending.
		left.get().onBackPressed();
		left.pause().stop().destroy();
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertNull(shadowOf(left.get()).getNextStartedActivity());
	}
}
