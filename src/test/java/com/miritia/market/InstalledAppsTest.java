/*
 * Drives the store's handling of apps already on the device: each test registers packages with the
 * shadow package manager, announces them by broadcast, then reads the resulting screens. install
 * and packageEvent are the only ways device changes enter the tests. packageEvent blocks until the
 * app has sent one more "uddateSum" broadcast, so every later assertion sees the app's reaction to
 * that event. Pages are opened fresh through Robolectric activity builders and read through their
 * list adapters, with the row helpers skipping header and footer views. Started services and
 * activities are drained from the shadow application to check what a page launched.
 */
package com.miritia.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageStats;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ellano.anwan.R;
import com.miritia.market.ctrl.DownloadService;
import com.miritia.market.ctrl.FileDownloadThread;
import com.miritia.market.db.DBOpenHelper;
import com.miritia.market.db.DbFun;
import com.miritia.market.member.AppInfo;
import com.miritia.market.util.MyACache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/** Upgrades, uninstall, package events and switches: the apps on the phone. */
@RunWith(RobolectricTestRunner.class)
public class InstalledAppsTest {

	private Application app;

	@Before
	public void setUp() {
		// Assigned anew in every setUp, so the helpers always work on the current test's
		// application.
		app = (Application) TestSupport.setUp();
		TestSupport.connect(true);
	}

	/** Android installs a user app, with the sizes its package manager reports, and announces it. */
	private void install(String pkg, String version, long bytes) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.versionName = version;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.flags = ApplicationInfo.FLAG_INSTALLED;
		// The label is the package name minus its first 12 characters, the length of
		// "com.example.", so "com.example.alpha" shows as "alpha", the name the uninstall tests
		// look up.
		info.applicationInfo.nonLocalizedLabel = pkg.substring(12);
		PackageStats stats = new PackageStats(pkg);
		// Code size becomes the size the uninstall page shows; 2621440 bytes there reads as 2.5M.
		stats.codeSize = bytes;
		shadowOf(app.getPackageManager()).addPackage(info, stats);
		// The broadcast goes out only after the package exists, so the app can look it up while
		// handling it.
		packageEvent(Intent.ACTION_PACKAGE_ADDED, pkg);
	}

	/** The system's package broadcast, back once the app has re-checked its updates. */
	private void packageEvent(String action, String pkg) {
		// The count is taken before sending, so the wait ends only on a check this event caused,
		// not on an earlier one.
		long before = updateChecks();
		TestSupport.packageEvent(action, pkg);
		TestSupport.waitFor(() -> updateChecks() > before);
	}

	private long updateChecks() {
		return shadowOf(app).getBroadcastIntents().stream().filter(i -> "uddateSum".equals(i.getAction())).count();
	}

	/** Titles of the apps handed to DownloadService since the last call. */
	private List<String> queued() {
		List<String> titles = new ArrayList<>();
		// getNextStartedService removes each intent it returns, which is why the list holds only
		// services started since the previous call.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;)
			titles.add(((AppInfo) i.getParcelableExtra(DownloadService.EXTRA_DATA)).titleString);
		return titles;
	}

	private static <T extends Fragment> T find(FragmentActivity activity, Class<T> type) {
		for (Fragment f : activity.getSupportFragmentManager().getFragments())
			if (type.isInstance(f))
				return type.cast(f);
		throw new AssertionError(type);
	}

	private static MainActivity main() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private View managePage(String msg, Class<? extends Fragment> type) {
		Intent intent = new Intent(app, ManageActivity.class).putExtra("msg", msg);
		// The "msg" extra chooses the page ManageActivity shows, as the UPDATE_MSG and
		// UNINTALL_MSG callers rely on.
		return find(Robolectric.buildActivity(ManageActivity.class, intent).setup().get(), type).getView();
	}

	private static int rows(ListView list) {
		// Gives -1 while no adapter is set, so a list that has not loaded never passes as empty;
		// header and footer views are left out, e.g. 4 adapter items with one header and one
		// footer give 2.
		return list.getAdapter() == null ? -1 : list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	private static View row(ListView list, int i) {
		// The index is shifted past the headers, so 0 is always the first app row.
		return list.getAdapter().getView(list.getHeaderViewsCount() + i, null, list);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** ManageActivity's upgrade page once the store has answered. */
	private View upgradePage() {
		View page = managePage(ManageActivity.UPDATE_MSG, UpgradeFragment.class);
		// EmptyViewManager's spinner stands before the list until then
		View spinner = ((ViewGroup) ((ViewGroup) page.findViewById(R.id.hot_list).getParent()).getChildAt(0)).getChildAt(0);
		TestSupport.waitFor(() -> !spinner.isShown());
		return page;
	}

	@Test
	public void upgradePageListsNewerVersionsIgnoresAndUpgradesAll() {
		install("com.example.alpha", "2.0.0", 1000);
		install("com.example.beta", "3.0.0", 1000);
		install("com.example.gamma", "1.5", 1000);
		View page = upgradePage();
		ListView list = (ListView) page.findViewById(R.id.hot_list);
		// Two rows: alpha and beta have newer versions at the store, gamma's 1.5 does not.
		assertEquals(2, rows(list));
		View row = row(list, 0);
		assertEquals("阿尔法音乐", text(row, R.id.app_name));
		assertEquals("2.0.0 >", text(row, R.id.app_version_old));
		assertEquals(View.VISIBLE, row.findViewById(R.id.app_version_old).getVisibility());
		assertEquals(" 2.1.0", text(row, R.id.app_version));
		assertEquals("升级", text(row, R.id.download_state_text));
		assertEquals("全部升级19.3M", text(page, R.id.upgrade_all));
		page.findViewById(R.id.upgrade_all).performClick();
		assertEquals(List.of("阿尔法音乐", "贝塔清理大师"), queued());

		// Ignoring beta drops its row at once, appends its package and a comma under "dis" in the
		// "marketacache" cache, and removes it from the stored updates.
		row(list, 1).findViewById(R.id.update_dismiss_btn).performClick();
		assertEquals(1, rows(list));
		assertEquals("com.example.beta,", MyACache.get(app, "marketacache").getAsString("dis"));
		assertEquals(1, DbFun.instance(app).getUpdataAppInfos().size());
		// A freshly opened page still leaves beta out, so the ignore list is read back from the
		// cache.
		list = (ListView) upgradePage().findViewById(R.id.hot_list);
		assertEquals(1, rows(list));
		// ignoring the last one leaves no update, and the next check hides the bottom bar
		row(list, 0).findViewById(R.id.update_dismiss_btn).performClick();
		assertEquals(0, DbFun.instance(app).getUpdataAppInfos().size());
		page = upgradePage();
		assertEquals(0, rows((ListView) page.findViewById(R.id.hot_list)));
		assertEquals(View.GONE, page.findViewById(R.id.upgradecontain).getVisibility());
	}

	@Test
	public void homeHeaderShowsTheUpdatesOnWifiAndUpgradesThemAll() {
		// a wifi-only tablet: no mobile network at all
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		install("com.example.alpha", "2.0.0", 1000);
		install("com.example.beta", "3.0.0", 1000);
		HotFragment hot = find(main(), HotFragment.class);
		// mHeadView is only set once the header is built, so it is polled for before use.
		TestSupport.waitFor(() -> hot.mHeadView != null);
		View head = hot.mHeadView;
		assertEquals("共有2款应用可更新", text(head, R.id.headview_updatanum_tv));
		assertEquals(2, ((LinearLayout) head.findViewById(R.id.headview_scrview_lin)).getChildCount());
		assertEquals(View.VISIBLE, head.findViewById(R.id.headview_updata_layout).getVisibility());
		head.findViewById(R.id.headview_allupdata).performClick();
		assertEquals(List.of("阿尔法音乐", "贝塔清理大师"), queued());
		// This only hides the banner; the update count stays, as the count text on the screen
		// opened offline below still shows 2.
		head.findViewById(R.id.headview_allgone).performClick();
		assertEquals(View.GONE, head.findViewById(R.id.headview_updata_layout).getVisibility());

		TestSupport.connect(false);
		HotFragment onMobile = find(main(), HotFragment.class);
		TestSupport.waitFor(() -> onMobile.mHeadView != null);
		assertEquals("共有2款应用可更新", text(onMobile.mHeadView, R.id.headview_updatanum_tv));
		assertEquals(View.GONE, onMobile.mHeadView.findViewById(R.id.headview_updata_layout).getVisibility());
	}

	private ListView uninstallList() {
		ListView list = (ListView) managePage(ManageActivity.UNINTALL_MSG, UnInstalledFragment.class).findViewById(R.id.installed_list);
		// The wait also requires the last row's size text, so sizes are in place before any test
		// reads them.
		TestSupport.waitFor(() -> list.getCount() > 0 && text(row(list, list.getCount() - 1), R.id.uninstalled_size).length() > 0);
		return list;
	}

	/** Position of the app in the uninstall list, whose order depends on the app's last scan. */
	private static int at(ListView list, String name) {
		for (int i = 0; i < list.getCount(); i++)
			if (name.equals(text(row(list, i), R.id.uninstalled_name)))
				return i;
		throw new AssertionError(name);
	}

	private static void tick(ListView list, String name) {
		int i = at(list, name);
		// Goes through the list's item-click path with the row view, using the position as the id
		// too, as a user tap would.
		list.performItemClick(row(list, i), i, i);
	}

	private static boolean ticked(ListView list, String name) {
		// Each call builds a fresh row view, so the box reflects the adapter's state, not a
		// recycled view.
		return ((CheckBox) row(list, at(list, name)).findViewById(R.id.uninstalled_checkBox)).isChecked();
	}

	@Test
	public void uninstallPageListsUserAppsAndUninstallsTheTickedOnes() {
		// 2621440 bytes is 2.5 × 1048576 and 5242880 is 5 × 1048576, shown as 2.5M and 5M.
		install("com.example.alpha", "2.0.0", 2621440);
		install("com.example.beta", "3.0.0", 5242880);
		ListView list = uninstallList();
		assertEquals(2, list.getCount());
		View row = row(list, at(list, "alpha"));
		assertEquals("版本：2.0.0", text(row, R.id.uninstalled_version));
		assertEquals("2.5M", text(row, R.id.uninstalled_size));
		// The uninstall-all button sits in the list's parent layout, not in a row.
		TextView button = (TextView) ((View) list.getParent()).findViewById(R.id.uninstall_all);
		tick(list, "alpha");
		tick(list, "beta");
		// Two ticked apps and 2.5M + 5M = 7.5M make up the label.
		assertEquals("一键卸载（2个,7.5M）", button.getText().toString());
		button.performClick();
		List<String> started = new ArrayList<>();
		for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null;)
			started.add(i.getAction() + " " + i.getDataString());
		// Sorted because the delete requests follow list order, which is not fixed.
		started.sort(null);
		assertEquals(List.of(Intent.ACTION_DELETE + " package:com.example.alpha", Intent.ACTION_DELETE + " package:com.example.beta"), started);
		// After the click the label loses its count and size and every tick is cleared.
		assertEquals("一键卸载", button.getText().toString());
		assertFalse(ticked(list, "alpha") || ticked(list, "beta"));
	}

	@Test
	public void appInstalledWhileTheUninstallPageIsOpenComesInUnticked() {
		install("com.example.alpha", "2.0.0", 1000);
		install("com.example.beta", "3.0.0", 1000);
		ListView list = uninstallList();
		tick(list, "beta");
		// Gamma arrives by package broadcast while the page is open and lands first in the list.
		install("com.example.gamma", "1.5", 1000);
		assertEquals(3, list.getCount());
		assertEquals(0, at(list, "gamma"));
		// Ticks stay with their apps: beta keeps its tick though the rows shifted, while the new
		// row and alpha stay clear.
		assertFalse(ticked(list, "gamma") || ticked(list, "alpha"));
		assertTrue(ticked(list, "beta"));
	}

	/** What a finished download of the store's app leaves: its stored row and its APK. */
	private File downloaded(long id, String title, String pkg) throws Exception {
		AppInfo info = new AppInfo();
		info.serverId = id;
		info.titleString = title;
		info.packageString = pkg;
		info.nDownloadStatus = DBOpenHelper.DOWNLOAD_STATUS_DOWNLOADED;
		DbFun.instance(app).addAppDownloadData(info);
		DbFun.instance(app).updateDownloadData(info);
		File apk = new File(FileDownloadThread.getDownloadedApkPrePath(info) + ".apk");
		// Asserted so the file is known to be new, which lets the delete-switch test watch it
		// disappear.
		assertTrue(apk.createNewFile());
		return apk;
	}

	private static String status(ListView list, String title) {
		// Only app rows are searched; a missing title returns null, so a failed lookup shows as a
		// null mismatch.
		for (int i = 0; i < rows(list); i++)
			if (title.equals(text(row(list, i), R.id.app_name)))
				return text(row(list, i), R.id.download_state_text);
		return null;
	}

	private List<String> navApps() {
		return DbFun.instance(app).getNavAppInfos().stream().map(n -> n.packageString).collect(Collectors.toList());
	}

	@Test
	public void packageEventsMarkAppsInstalledAndDeleteTheApkWhenSetSo() throws Exception {
		TestSupport.mountStorage();
		File alphaApk = downloaded(1, "阿尔法音乐", "com.example.alpha");
		File betaApk = downloaded(2, "贝塔清理大师", "com.example.beta");
		MainActivity main = main();
		ListView list = (ListView) find(main, HotFragment.class).getView().findViewById(R.id.hot_list);
		// Polls until the home list holds more than 5 app rows.
		TestSupport.waitFor(() -> rows(list) > 5);
		assertEquals("安装", status(list, "贝塔清理大师"));
		View deleteSwitch = find(main, ManageFragment.class).getView().findViewById(R.id.manage_installanddelete);

		// The delete switch starts off, so this click turns it on and alpha's install then deletes
		// its APK.
		deleteSwitch.performClick();
		install("com.example.alpha", "2.1.0", 1000);
		assertFalse(alphaApk.exists());

		// A second click turns it off again, so beta's APK survives its install.
		deleteSwitch.performClick();
		install("com.example.beta", "3.0.2", 1000);
		assertTrue(betaApk.exists());
		assertEquals(1, DbFun.instance(app).getAllAppInfos().size());
		assertEquals("启动", status(list, "贝塔清理大师"));
		assertTrue(navApps().containsAll(List.of("com.example.alpha", "com.example.beta")));

		// The package is removed before the broadcast, as the system does, so the app finds it
		// gone when it checks.
		shadowOf(app.getPackageManager()).removePackage("com.example.beta");
		packageEvent(Intent.ACTION_PACKAGE_REMOVED, "com.example.beta");
		assertEquals("安装", status(list, "贝塔清理大师"));
		assertFalse(navApps().contains("com.example.beta"));
	}

	private static int image(ManageFragment page, int id) {
		// Compares the drawable's source resource id, so the switch state is checked without
		// comparing bitmaps.
		return shadowOf(((ImageView) page.getView().findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void manageSwitchesFlipPersistAndAreReadBack() {
		ManageFragment page = find(main(), ManageFragment.class);
		// Defaults: delete-after-install off, install-after-download on.
		assertEquals(R.drawable.bt_tbbg_off, image(page, R.id.manage_installanddelete_img));
		assertEquals(R.drawable.bt_tbbg_on, image(page, R.id.manage_installafterdownload_img));
		page.getView().findViewById(R.id.manage_installanddelete).performClick();
		page.getView().findViewById(R.id.manage_installafterdownload).performClick();
		assertEquals(R.drawable.bt_tbbg_on, image(page, R.id.manage_installanddelete_img));
		assertEquals(R.drawable.bt_tbbg_off, image(page, R.id.manage_installafterdownload_img));

		// A new MainActivity reads the stored values, so both flips have persisted.
		page = find(main(), ManageFragment.class);
		assertEquals(R.drawable.bt_tbbg_on, image(page, R.id.manage_installanddelete_img));
		assertEquals(R.drawable.bt_tbbg_off, image(page, R.id.manage_installafterdownload_img));
	}
}
