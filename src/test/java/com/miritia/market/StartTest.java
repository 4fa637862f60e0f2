package com.miritia.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.ellano.anwan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** J1: the launcher start, through the splash, the first-run intro and MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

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
		assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("INTRO", Context.MODE_PRIVATE).getBoolean("FIRST", false));
		Intent main = shadowOf(introd).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());

		MainActivity mainActivity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
		TextView title = (TextView) mainActivity.findViewById(R.id.main_title);
		assertEquals("首页", title.getText().toString());
		System.out.println("MainActivity shows: " + title.getText() + " | "
				+ ((TextView) mainActivity.findViewById(R.id.tab_fav)).getText() + " "
				+ ((TextView) mainActivity.findViewById(R.id.tab_game)).getText() + " "
				+ ((TextView) mainActivity.findViewById(R.id.tab_app)).getText() + " "
				+ ((TextView) mainActivity.findViewById(R.id.tab_search)).getText());

		assertEquals(MainActivity.class.getName(), afterSplash().getComponent().getClassName());
	}
}
