/*
 * Helpers shared by the Robolectric tests. setUp makes sure the local store server runs and resets
 * the app's process-wide singletons; connect, mountStorage and packageEvent fake device state and
 * system broadcasts; loadMore, tapOverflowItem and waitFor drive the UI. Each test calls setUp
 * first, because Robolectric keeps static fields between tests while giving each test a new
 * application object. waitFor is how tests see results that arrive on background threads, since it
 * keeps draining the main looper where those callbacks are posted.
 */
package com.miritia.market;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.miritia.market.ctrl.DownloadService;
import com.miritia.market.db.DbFun;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import store.StoreServer;

/** Shared test setup: the store stand-in, the app's singletons, the device state of a phone. */
public class TestSupport {

	/** Starts the store stand-in and resets what Robolectric keeps between tests. */
	public static Context setUp() {
		// The server is shared by all tests in the JVM, so this starts it only when the port does
		// not answer, and it also clears an earlier stop().
		StoreServer.ensureStarted();
		MyApplication context = (MyApplication) RuntimeEnvironment.getApplication();
		// the app's start-up scan may have run on the previous test's DbFun: wait for it, then forget both
		context.getInstalledHashMap();
		context.mInstallHashMap = null;
		try {
			// DbFun keeps its instance in the private static field mDbFun; it is cleared by
			// reflection so this test does not reuse the previous test's instance.
			Field field = DbFun.class.getDeclaredField("mDbFun");
			field.setAccessible(true);
			field.set(null, null);
		} catch (Exception e) {
			// A renamed or missing field fails the test at once rather than leaving the old
			// instance in place.
			throw new AssertionError(e);
		}
		DownloadService.mHashMap = null;
		// ImageLoader is a singleton that outlives each test; destroying it and initialising it
		// again binds it to this test's application.
		ImageLoader.getInstance().destroy();
		MyApplication.initImageLoader(context);
		return context;
	}

	/** A phone's network: wifi (or mobile) connected. */
	public static void connect(boolean wifi) {
		// Both network types are registered and one is made active, so lookups by type and by
		// active network agree: connect(false) gives mobile connected and wifi disconnected.
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiInfo = ShadowNetworkInfo.newInstance(wifi ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, wifi ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		NetworkInfo mobileInfo = ShadowNetworkInfo.newInstance(wifi ? NetworkInfo.DetailedState.DISCONNECTED : NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, wifi ? NetworkInfo.State.DISCONNECTED : NetworkInfo.State.CONNECTED);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifiInfo);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobileInfo);
		shadowOf(cm).setActiveNetworkInfo(wifi ? wifiInfo : mobileInfo);
	}

	/** A phone's external storage: mounted, with free space. */
	public static void mountStorage() {
		// Reports the external storage as mounted, with 1000000 blocks in all and 500000 free and
		// available, and creates the FINAL_APKPATH folder up front.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 500000, 500000);
		new java.io.File(DownloadService.FINAL_APKPATH).mkdirs();
	}

	/** The system's package broadcast: Robolectric registers manifest receivers without their <data>, so deliver as Android does. */
	public static void packageEvent(String action, String pkg) {
		Context app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(action, Uri.parse("package:" + pkg));
		// Every manifest receiver that resolves the package: intent is created and called
		// directly, bypassing Robolectric's broadcast delivery; each receiver class needs a public
		// no-argument constructor.
		for (ResolveInfo r : app.getPackageManager().queryBroadcastReceivers(intent, 0))
			try {
				((BroadcastReceiver) Class.forName(r.activityInfo.name).newInstance()).onReceive(app, intent);
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
	}

	/** The list's "加载更多" footer (XListView's last row). */
	public static View loadMore(ListView list) {
		// The footer is the adapter's last position; the first child of its row view is returned
		// so a test can click or read it.
		return ((ViewGroup) list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list)).getChildAt(0);
	}

	/** Taps an item of the action bar's overflow menu, as a user does: the overflow button, then the row. */
	public static void tapOverflowItem(Activity activity, String title) {
		ArrayList<View> views = new ArrayList<View>();
		// The overflow button is found by its "More options" content description; idling the
		// looper after the click lets the popup appear.
		activity.getWindow().getDecorView().findViewsWithText(views, "More options", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		views.get(0).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ListView rows = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		// Only rows the popup list has laid out as children are searched; the first row holding
		// the title is clicked with its position and id, as a user's tap would be.
		for (int i = 0; i < rows.getChildCount(); i++) {
			views.clear();
			rows.getChildAt(i).findViewsWithText(views, title, View.FIND_VIEWS_WITH_TEXT);
			if (!views.isEmpty()) {
				rows.performItemClick(rows.getChildAt(i), i, rows.getItemIdAtPosition(i));
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		// Reached only when no laid-out row holds the title.
		fail("no overflow item " + title);
	}

	/** Runs the main looper until the condition holds (answers arrive on other threads). */
	public static void waitFor(BooleanSupplier condition) {
		// Polls for up to 15 seconds of wall time, idling the main looper before each check so
		// callbacks posted from other threads run, and sleeping 20 ms between checks so those
		// threads can progress. A condition that never holds fails the test instead of hanging it.
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		fail("condition not met in time");
	}
}
