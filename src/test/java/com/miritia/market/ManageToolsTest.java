/*
 * Exercises the tools reached from MainActivity's manage tab against the test store server. setUp
 * opens that tab and keeps its fragment view; tap clicks an entry there and returns the activity
 * it started. The cache test moves the looper clock forward so the clean dialog can close, while
 * the feedback and about tests poll with waitFor until requests to StoreServer complete. The about
 * test stops the server to reach the failure path and restarts it in finally, so later tests still
 * have a store.
 */
package com.miritia.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ellano.anwan.R;
import com.miritia.market.ctrl.CtrlDialog;
import com.nostra13.universalimageloader.utils.StorageUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import store.StoreServer;

/** Cache clean, feedback and about/update, from MainActivity's manage page. */
@RunWith(RobolectricTestRunner.class)
public class ManageToolsTest {
	Context context;
	MainActivity main;
	View manage;

	@Before
	public void setUp() {
		context = TestSupport.setUp();
		TestSupport.connect(true);
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// tab_contain_search is the fourth tab, the manage page.
		main.findViewById(R.id.tab_contain_search).performClick();
		for (Fragment f : main.getSupportFragmentManager().getFragments())
			if (f instanceof ManageFragment)
				manage = f.getView();
	}

	private Intent tap(int id) {
		manage.findViewById(id).performClick();
		// Returns null when the click started no activity.
		return shadowOf(main).getNextStartedActivity();
	}

	@Test
	public void phoneClearToastsTheClearedSizeThenNoCache() throws Exception {
		// an image cached earlier
		File cached = new File(StorageUtils.getCacheDirectory(context), "cached-image");
		FileOutputStream out = new FileOutputStream(cached);
		// 1572864 bytes is 1.5 × 1048576, reported below as "1.5M".
		out.write(new byte[1572864]);
		out.close();
		tap(R.id.manage_phoneclear);
		ShadowLooper.idleMainLooper();
		// While the clean runs, a fragment tagged "dialog" is shown.
		assertNotNull(main.getSupportFragmentManager().findFragmentByTag("dialog"));
		// Moving the clock one second lets the clean finish, close the dialog and toast the freed
		// size.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals("已清理缓存1.5M", ShadowToast.getTextOfLatestToast());
		assertNull(main.getSupportFragmentManager().findFragmentByTag("dialog"));
		assertFalse(cached.exists());

		// Run again on the now empty cache, the toast says there is none.
		tap(R.id.manage_phoneclear);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals("应用当前无缓存", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void feedbackPostsTheTextToTheStoreAndCloses() {
		Intent intent = tap(R.id.manage_feedback);
		assertEquals(SuggestActivity.class.getName(), intent.getComponent().getClassName());
		SuggestActivity suggest = Robolectric.buildActivity(SuggestActivity.class, intent).setup().get();
		// Counted before sending, so the new entry lands at index stored.
		int stored = StoreServer.feedback().size();
		shadowOf(suggest).clickMenuItem(R.id.action_suggest_send);
		assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
		assertFalse(suggest.isFinishing());

		((EditText) suggest.findViewById(R.id.suggest_input)).setText("下载速度很快");
		shadowOf(suggest).clickMenuItem(R.id.action_suggest_send);
		// Sending is asynchronous; the activity finishes once the store has taken the post.
		TestSupport.waitFor(() -> suggest.isFinishing());
		assertEquals("成功建议！感谢您的反馈.", ShadowToast.getTextOfLatestToast());
		List<Map<String, Object>> feedback = StoreServer.feedback();
		assertEquals(stored + 1, feedback.size());
		assertEquals("下载速度很快", feedback.get(stored).get("content"));
	}

	private Dialog checkUpdate(AboutActivity about) {
		// Snapshots the last dialog and the toast count, so only something new after the click
		// counts.
		Dialog before = ShadowDialog.getLatestDialog();
		int toasts = ShadowToast.shownToastCount();
		about.findViewById(R.id.about_upgrade).performClick();
		// Ends on a new toast, meaning no update or a failure, or on a new CtrlDialog offering the
		// update.
		TestSupport.waitFor(() -> ShadowToast.shownToastCount() > toasts || ShadowDialog.getLatestDialog() instanceof CtrlDialog && ShadowDialog.getLatestDialog() != before);
		return ShadowToast.shownToastCount() > toasts ? null : ShadowDialog.getLatestDialog();
	}

	@Test
	public void aboutShowsTheVersionAndTheUpdateDownloadsAndInstallsTheNewerBuild() throws Exception {
		Intent intent = tap(R.id.manage_about);
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
		assertEquals(" Version 1.0", ((TextView) about.findViewById(R.id.about_version)).getText().toString());

		Dialog dialog = checkUpdate(about);
		ArrayList<View> buttons = new ArrayList<View>();
		dialog.getWindow().getDecorView().findViewsWithText(buttons, "马上升级", View.FIND_VIEWS_WITH_TEXT);
		// Confirming closes the dialog, toasts, and starts the download service with the store's
		// APK URL.
		buttons.get(0).performClick();
		assertFalse(dialog.isShowing());
		assertEquals("正在下载升级包", ShadowToast.getTextOfLatestToast());
		Intent upgrade = shadowOf(about).getNextStartedService();
		assertEquals("http://www.appstore.example/apk/market.apk", upgrade.getStringExtra("download_url"));

		TestSupport.mountStorage();
		// The service writes under FILE_PATH, so its folder must exist first.
		new File(TestService.FILE_PATH).getParentFile().mkdirs();
		// The recorded intent is replayed into a built service, since the shadow only records
		// startService calls.
		Robolectric.buildService(TestService.class, upgrade).create().startCommand(0, 1);
		// Once downloaded, the service starts an ACTION_VIEW on the APK to install it.
		TestSupport.waitFor(() -> shadowOf(about.getApplication()).peekNextStartedActivity() != null);
		Intent install = shadowOf(about.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(TestService.FILE_PATH + ".apk", install.getData().getPath());
		assertEquals(150000, new File(TestService.FILE_PATH + ".apk").length());
		// an update the store doesn't have fails and stops the service
		ServiceController<TestService> missing = Robolectric.buildService(TestService.class, upgrade.putExtra("download_url", "http://www.appstore.example/apk/none.apk")).create().startCommand(0, 1);
		TestSupport.waitFor(() -> (context.getString(R.string.app_name) + "下载失败").equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(shadowOf(missing.get()).isStoppedBySelf());

		// installed 1.9: the store's 1.10 is newer
		shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).versionName = "1.9";
		StoreServer.setVersionName("1.10");
		// A dialog appears, so versions compare part by part: as plain strings "1.10" would sort
		// before "1.9".
		assertNotNull(checkUpdate(Robolectric.buildActivity(AboutActivity.class, intent).setup().get()));

		StoreServer.setVersionName("1.0");
		// Equal versions give a toast instead of a dialog.
		assertNull(checkUpdate(about));
		assertEquals("当前为最新版本", ShadowToast.getTextOfLatestToast());
		// With the server stopped the check ends in the network failure toast.
		StoreServer.stop();
		try {
			assertNull(checkUpdate(about));
			assertEquals("网络链接失败", ShadowToast.getTextOfLatestToast());
		} finally {
			StoreServer.ensureStarted();
		}
	}
}
