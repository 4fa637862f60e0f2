/*
 * Robolectric tests of APK downloads through DownloadService, started from the featured list, the
 * detail page and the manage page, checking row states, database status, notifications, files on
 * disk and the installer or launch intents. Robolectric only records started services, so
 * runService takes the next recorded intent, copies it through a Parcel and runs one command, and
 * a test must call it after each tap that starts the service. stored reads the database by title,
 * apk builds the .tmp or .apk path, and storeBytes compares file bytes with StoreServer.apkByte.
 * Store changes such as the len override or a stopped server are undone in finally.
 */
package com.miritia.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ellano.anwan.R;
import com.miritia.market.ctrl.DownloadService;
import com.miritia.market.ctrl.XListView;
import com.miritia.market.db.DBOpenHelper;
import com.miritia.market.db.DbFun;
import com.miritia.market.member.AppInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;

import store.StoreServer;

/** Download, download manager, install after download and open app. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	/**
	 * From the notification ids these tests use, MATCH is app 5 and ALPHA is app 1.
	 */
	static final String MATCH = "消除乐园", ALPHA = "阿尔法音乐";
	private Context context;

	@Before
	public void setUp() {
		context = TestSupport.setUp();
		TestSupport.connect(true);
		TestSupport.mountStorage();
		// Leftover .tmp or .apk files from an earlier test would change a row's state or the byte
		// checks, so the download folder is emptied first.
		for (File file : new File(DownloadService.FINAL_APKPATH).listFiles())
			file.delete();
	}

	/**
	 * Returns the hot_list of the activity's HotFragment, or null if it has none. ManageActivity
	 * also hosts one.
	 */
	private static XListView list(FragmentActivity activity) {
		for (Fragment f : activity.getSupportFragmentManager().getFragments())
			if (f instanceof HotFragment)
				return (XListView) f.getView().findViewById(R.id.hot_list);
		return null;
	}

	/**
	 * Searches only the laid-out child views, not the adapter, so it returns the live row the app
	 * updates. Header views without app_name are skipped. The result is null when no row with that
	 * title is on screen.
	 */
	private static View row(XListView list, String title) {
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView name = (TextView) list.getChildAt(i).findViewById(R.id.app_name);
			if (name != null && title.equals(name.getText().toString()))
				return list.getChildAt(i);
		}
		return null;
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static int progress(XListView list, String title) {
		return ((ProgressBar) row(list, title).findViewById(R.id.download_progressBar)).getProgress();
	}

	private static View waitRow(XListView list, String title, String state) {
		// Looks the row up again on each poll, because the list may rebind or replace its child
		// views.
		TestSupport.waitFor(() -> row(list, title) != null && text(row(list, title), R.id.download_state_text).equals(state));
		return row(list, title);
	}

	/** Taps a view of the row once it shows the state. */
	private static void tap(XListView list, String title, String state, int id) {
		waitRow(list, title, state).findViewById(id).performClick();
	}

	/** The intent as Android delivers it: a copy, so the app's objects are not shared. */
	private static Intent delivered(Intent started) {
		// Writing to a Parcel and reading back gives a separate Intent, so the service cannot
		// change the AppInfo objects the activity holds.
		Parcel parcel = Parcel.obtain();
		started.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Intent intent = Intent.CREATOR.createFromParcel(parcel);
		// Without this class loader, the AppInfo extra could not be unparcelled from the copy.
		intent.setExtrasClassLoader(AppInfo.class.getClassLoader());
		return intent;
	}

	/** Runs the service command the app started, as Android would. */
	private void runService() {
		// Each call consumes one recorded start and runs it as start id 1 on a new service
		// instance.
		Robolectric.buildService(DownloadService.class, delivered(shadowOf((Application) context).getNextStartedService())).create().startCommand(0, 1);
	}

	private AppInfo stored(String title) {
		for (AppInfo info : DbFun.instance(context).getAllAppInfos())
			if (title.equals(info.titleString))
				return info;
		return null;
	}

	private Notification notification(long appId) {
		// Notifications are posted under the app id cast to int, so 5 finds MATCH's notification.
		return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification((int) appId);
	}

	private String notificationText(long appId) {
		Notification n = notification(appId);
		// Returns null when nothing is posted. Callers wrap the result in String.valueOf, so a
		// missing notification compares as "null".
		return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	private static File apk(String title, String ext) {
		return new File(DownloadService.FINAL_APKPATH + title + ext);
	}

	/** Whether bytes [from, to) of the file are the stand-in's bytes of that APK. */
	private static boolean storeBytes(File file, long appId, int from, int to) throws Exception {
		// The range is [from, to). Each byte's seed is the hashCode of the id as a string, for
		// example "5".hashCode() is 53. A file shorter than to throws instead of returning false.
		byte[] b = Files.readAllBytes(file.toPath());
		for (int i = from; i < to; i++)
			if (b[i] != StoreServer.apkByte(String.valueOf(appId).hashCode(), i))
				return false;
		return true;
	}

	/** Taps the CtrlDialog's "确认". */
	private static void confirm() {
		ArrayList<View> found = new ArrayList<>();
		// The dialog's decor view is searched by text and the first match is tapped.
		ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(found, "确认", View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
	}

	@Test
	public void downloadShowsProgressIsCountedAndStartsTheInstallerWhenSwitchedOn() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		XListView list = list(main);
		// Read before any tap so the later check can expect exactly three more counts.
		int hotcount = StoreServer.hotcount(5);
		tap(list, MATCH, "下载", R.id.item_button);
		// The detail receives a parcelled copy of the intent, as it would on a device.
		DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, delivered(shadowOf(main).getNextStartedActivity())).setup().get();
		TestSupport.waitFor(() -> detail.findViewById(R.id.detail_download_bottom) != null);
		Button download = (Button) detail.findViewById(R.id.detail_download_bottom);
		download.performClick();
		runService();
		assertEquals("消除乐园加入下载队列...", ShadowToast.getTextOfLatestToast());
		TestSupport.waitFor(() -> stored(MATCH).nDownloadStatus == DBOpenHelper.DOWNLOAD_STATUS_DOWNLOADING);
		// A tap while the download runs only shows a toast and starts no second service command,
		// as the assertNull below confirms.
		download.performClick();
		assertEquals("消除乐园正在下载中", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf((Application) context).getNextStartedService());

		ProgressBar bar = (ProgressBar) detail.findViewById(R.id.detail_downloadprgress_bottom);
		// Progress must reach the detail's bar, the list row and the notification, which shows
		// that every place listens to the same download.
		TestSupport.waitFor(() -> bar.getVisibility() == View.VISIBLE && bar.getProgress() > 0 && progress(list, MATCH) > 0
				&& String.valueOf(notificationText(5)).startsWith("下载进度。。。"));
		assertEquals("暂停", text(row(list, MATCH), R.id.download_state_text));
		// The right side of the progress text is the total size, the same 22.1M the list shows for
		// this app.
		assertTrue(text(row(list, MATCH), R.id.hotfragment_item_progresstxt).endsWith("M/22.1M"));

		// paused on the detail's bar, its "继续下载" resumes from the kept bytes (the first one marked)
		bar.performClick();
		TestSupport.waitFor(() -> download.getText().toString().equals("继续下载") && download.getVisibility() == View.VISIBLE);
		// Writing 42 at offset 0 marks a kept byte. A resume that fetched from 0 again would
		// overwrite it.
		try (RandomAccessFile out = new RandomAccessFile(apk(MATCH, ".tmp"), "rw")) {
			out.write(42);
		}
		download.performClick();
		runService();

		waitRow(list, MATCH, "安装");
		TestSupport.waitFor(() -> download.getText().toString().equals("安装") && download.getVisibility() == View.VISIBLE);
		assertEquals(DBOpenHelper.DOWNLOAD_STATUS_DOWNLOADED, stored(MATCH).nDownloadStatus);
		assertEquals(42, Files.readAllBytes(apk(MATCH, ".apk").toPath())[0]);
		// Bytes 1 up to 316000 must match the store's bytes, and the .tmp must be gone once the
		// .apk exists.
		assertTrue(storeBytes(apk(MATCH, ".apk"), 5, 1, 316000) && !apk(MATCH, ".tmp").exists());
		assertEquals("点击安装", notificationText(5));
		// each tap on 下载 / 继续下载 and the finished download are counted
		TestSupport.waitFor(() -> StoreServer.hotcount(5) == hotcount + 3);
		// Finishing the download starts another service command, and running it is what starts the
		// installer.
		runService();
		Intent installer = shadowOf(main).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", installer.getType());
		assertEquals(apk(MATCH, ".apk").getPath(), installer.getData().getPath());

		// "下载后自动安装" switched off in the manage page: the next download starts no installer
		main.findViewById(R.id.manage_installafterdownload).performClick();
		tap(list, ALPHA, "下载", R.id.donwload_button);
		runService();
		waitRow(list, ALPHA, "安装");
		runService();
		// With the switch off, the finished command starts no activity.
		assertNull(shadowOf(main).getNextStartedActivity());
		// each finished download's notification installs its own APK
		assertEquals(apk(MATCH, ".apk").getPath(), shadowOf(notification(5).contentIntent).getSavedIntent().getStringExtra(DownloadService.EXTRA_PATH));
	}

	@Test
	public void pausedDownloadKeepsItsBytesAndResumesFromTheStoredSize() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		XListView list = list(main);
		tap(list, MATCH, "下载", R.id.donwload_button);
		runService();
		TestSupport.waitFor(() -> progress(list, MATCH) > 0);
		// The same button pauses a running download. Its row then shows "继续".
		row(list, MATCH).findViewById(R.id.donwload_button).performClick();
		View row = waitRow(list, MATCH, "继续");
		AppInfo paused = stored(MATCH);
		assertEquals(DBOpenHelper.DOWNLOAD_STATUS_PAUSE, paused.nDownloadStatus);
		// The paused size lies strictly between 0 and 316000, so the resume has bytes left to
		// fetch.
		assertTrue(paused.loadedSize > 0 && paused.loadedSize < 316000);
		File tmp = apk(MATCH, ".tmp");
		// Only the bytes already counted in loadedSize are checked, because the .tmp may hold
		// nothing beyond them.
		assertTrue(storeBytes(tmp, 5, 0, (int) paused.loadedSize));

		// a kept byte marked: a resume that fetched it again would overwrite it
		try (RandomAccessFile out = new RandomAccessFile(tmp, "rw")) {
			out.write(42);
		}
		row.findViewById(R.id.donwload_button).performClick();
		runService();
		waitRow(list, MATCH, "安装");
		File done = apk(MATCH, ".apk");
		assertEquals(42, Files.readAllBytes(done.toPath())[0]);
		// The bytes from loadedSize onward match the store and byte 0 is still 42, so the resume
		// started at the stored size.
		assertTrue(storeBytes(done, 5, (int) paused.loadedSize, 316000));
	}

	/**
	 * Stores a finished download row and a one-byte .apk, so the app treats the download as ready
	 * to install.
	 */
	private void storeDownload(long id, String title) throws Exception {
		AppInfo info = new AppInfo();
		info.serverId = id;
		info.titleString = title;
		info.apkurlString = "http://www.appstore.example/apk/" + id + ".apk";
		info.nDownloadStatus = DBOpenHelper.DOWNLOAD_STATUS_DOWNLOADED;
		DbFun.instance(context).addAppDownloadData(info);
		Files.write(apk(title, ".apk").toPath(), new byte[] { 1 });
	}

	@Test
	public void downloadManagerListsInstallsAndDeletesTheStoredDownloads() throws Exception {
		storeDownload(1, ALPHA);
		storeDownload(8, "欢乐斗地主");
		storeDownload(13, "视频快播");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
		// Both badges count the stored downloads.
		assertEquals("3", ((TextView) main.findViewById(R.id.main_number)).getText().toString());
		assertEquals("3", ((TextView) search.findViewById(R.id.search_number)).getText().toString());

		// rotated once: page 0 comes back restored, not through getItem, and still takes the batch delete
		ManageActivity manage = Robolectric.buildActivity(ManageActivity.class).setup().recreate().get();
		XListView list = list(manage);
		tap(list, ALPHA, "安装", R.id.donwload_button);
		assertEquals(apk(ALPHA, ".apk").getPath(), shadowOf(manage).getNextStartedActivity().getData().getPath());
		apk("欢乐斗地主", ".apk").delete();
		// With its .apk deleted, a tap shows a toast and the row returns to "下载".
		row(list, "欢乐斗地主").findViewById(R.id.donwload_button).performClick();
		assertEquals("安装包已丢失，请重新下载", ShadowToast.getTextOfLatestToast());
		waitRow(list, "欢乐斗地主", "下载");

		row(list, ALPHA).findViewById(R.id.donwload_delete).performClick();
		confirm();
		TestSupport.waitFor(() -> row(list, ALPHA) == null);
		// Deleting one row also removes its database entry and its .apk.
		assertTrue(stored(ALPHA) == null && !apk(ALPHA, ".apk").exists());

		TestSupport.tapOverflowItem(manage, "批量删除");
		// Batch mode shows each row's checkbox. Taps on the rows then select them and start no
		// detail.
		TestSupport.waitFor(() -> row(list, "视频快播").findViewById(R.id.app_selected).getVisibility() == View.VISIBLE);
		row(list, "欢乐斗地主").findViewById(R.id.item_button).performClick();
		row(list, "视频快播").findViewById(R.id.item_button).performClick();
		TestSupport.waitFor(() -> ((CheckBox) row(list, "视频快播").findViewById(R.id.app_selected)).isChecked());
		TestSupport.tapOverflowItem(manage, "确认删除");
		confirm();
		// When only header and footer views remain, both selected downloads were removed.
		TestSupport.waitFor(() -> list.getAdapter().getCount() == list.getHeaderViewsCount() + list.getFooterViewsCount());
		assertTrue(DbFun.instance(context).getAllAppInfos().isEmpty() && !apk("视频快播", ".apk").exists());
		// Once no downloads remain, both badges are hidden.
		TestSupport.waitFor(() -> main.findViewById(R.id.main_number).getVisibility() == View.GONE
				&& search.findViewById(R.id.search_number).getVisibility() == View.GONE);
	}

	@Test
	public void installedAppRowStartsItsLaunchIntent() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		XListView list = list(main);
		// Waiting first makes sure the row is bound before the package event arrives.
		waitRow(list, MATCH, "下载");
		ComponentName launcher = new ComponentName("com.example.match", "com.example.match.Main");
		PackageInfo info = new PackageInfo();
		info.packageName = "com.example.match";
		info.versionName = "3.0";
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = info.packageName;
		// The package is installed with a launcher activity and intent filter, so the package
		// manager can resolve its launch intent.
		shadowOf(context.getPackageManager()).installPackage(info);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(context.getPackageManager()).addActivityIfNotPresent(launcher);
		shadowOf(context.getPackageManager()).addIntentFilterForActivity(launcher, filter);
		// The package-added event is what turns the row's button into "启动".
		TestSupport.packageEvent(Intent.ACTION_PACKAGE_ADDED, info.packageName);
		tap(list, MATCH, "启动", R.id.donwload_button);
		assertEquals(launcher, shadowOf(main).getNextStartedActivity().getComponent());
	}

	@Test
	public void missingApkAndGoneStoreEndInFailure() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		XListView list = list(main);
		// put returns the old value, which finally writes back so later tests see the original
		// entry.
		Object len = StoreServer.app(1).put("len", -1L);
		try {
			tap(list, ALPHA, "下载", R.id.donwload_button);
			runService();
			// The failure shows in three places: the notification, the database status and a
			// toast. The row then offers "继续".
			TestSupport.waitFor(() -> "下载失败".equals(notificationText(1)) && stored(ALPHA).nDownloadStatus == DBOpenHelper.DOWNLOAD_STATUS_FAILED);
			assertEquals("阿尔法音乐下载失败", ShadowToast.getTextOfLatestToast());
			waitRow(list, ALPHA, "继续");
		} finally {
			StoreServer.app(1).put("len", len);
		}

		// With the server stopped, the download fails the same way. ensureStarted runs even if the
		// test fails.
		StoreServer.stop();
		try {
			tap(list, MATCH, "下载", R.id.donwload_button);
			runService();
			TestSupport.waitFor(() -> "下载失败".equals(notificationText(5)) && stored(MATCH).nDownloadStatus == DBOpenHelper.DOWNLOAD_STATUS_FAILED);
			waitRow(list, MATCH, "继续");
		} finally {
			StoreServer.ensureStarted();
		}
	}
}
