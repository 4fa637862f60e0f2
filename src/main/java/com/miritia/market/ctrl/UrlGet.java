/*
 * Static helpers shared across the app: server request URLs signed with a daily token, size and
 * time formatting, and one SharedPreferences file for flags and numbers. Also image loading,
 * intents that launch, share or uninstall apps, keyboard control, version comparison, free
 * storage, and a blocking version check. No state is held beyond the constants.
 */
package com.miritia.market.ctrl;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.gson.JsonObject;
import com.koushikdutta.ion.Ion;
import com.miritia.market.member.VersionInfo;
import com.miritia.market.util.Md5Factory;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class UrlGet {
	/**
	 * Page suffix, filled in with String.format and appended to a list URL. The apimd token in the
	 * URL constants below is computed once, when the class loads, from that day's date.
	 */
	public static final String URL_DATA_PAGE = "&page=%d";
	// 专题应用列表，后接专题id
	public static final String URL_DATA_TOPIC = "http://www.appstore.example/index.php?m=catlist&c=port&a=topic&apimd=" + getMd5() + "&id=";
	// 本应用的版本检查
	public static final String URL_CHECK_VERSION = "http://www.appstore.example/index.php?m=catlist&c=port&a=version&apimd=" + getMd5();
	// 意见反馈
	public static final String URL_FEEDBACK = "http://www.appstore.example/index.php?m=catlist&c=port&a=feedback&apimd=" + getMd5();

	private static final String SHARE_NAME = "MARKET";

	/**
	 * Hashes the current local date as yyyy-MM-dd joined with a fixed suffix, so the token changes
	 * at each local midnight.
	 */
	public static String getMd5() {
		String format = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis()));
		return Md5Factory.encryption(format + "anwanport");
	}

	public static String FormatFileSize(long size) {
		// Divides by 1048576, the number of bytes in a mebibyte, and keeps at most two decimals;
		// 5767168 bytes gives "5.5M".
		return new DecimalFormat("#.##").format(size / 1048576.0) + "M";
	}

	public static String formatTime(long time) {
		// Formats in the device's default time zone.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(time));
	}

	public static boolean getShareBoolean(Context context, String key, boolean defValue) {
		// All preference helpers share the MARKET file. A missing key returns defValue.
		return context.getSharedPreferences(SHARE_NAME, Context.MODE_PRIVATE).getBoolean(key, defValue);
	}

	public static void setShareBoolean(Context context, String key, boolean value) {
		context.getSharedPreferences(SHARE_NAME, Context.MODE_PRIVATE).edit().putBoolean(key, value).commit();
	}

	public static long getShareLong(Context context, String key, long defValue) {
		return context.getSharedPreferences(SHARE_NAME, Context.MODE_PRIVATE).getLong(key, defValue);
	}

	public static void setShareLong(Context context, String key, long value) {
		SharedPreferences.Editor editor = context.getSharedPreferences(SHARE_NAME, Context.MODE_PRIVATE).edit();
		editor.putLong(key, value).commit();
	}

	public static void loadRoundImage(Context context, ImageView imageView, String url) {
		DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true)
				.displayer(new RoundedBitmapDisplayer(10)).build();
		ImageLoader.getInstance().displayImage(url, imageView, options);
	}

	public static void openApp(Context context, String packageName) {
		// The launch intent is null when the package is not installed or has no launcher activity;
		// in that case nothing happens.
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
		if (intent != null) {
			// NEW_TASK allows starting from a Context that is not an activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}

	public static void shareIntent(Context context, String title, String content) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		intent.putExtra(Intent.EXTRA_TEXT, content);
		Intent chooser = Intent.createChooser(intent, title);
		chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(chooser);
	}

	public static void unInstalledApp(Context context, String packageName) {
		// ACTION_DELETE with a package: URI asks the system to show its uninstall confirmation for
		// that app.
		Intent intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packageName));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public static void showKeyboar(Context context, EditText editText) {
		// Focus is taken first, because showSoftInput acts only on the view that has focus.
		editText.requestFocus();
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
	}

	public static void closeKeyboard(Context context, EditText editText) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Only the EditText's window token is used, so it just identifies the window whose
		// keyboard is closed.
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}

	// Compares dotted version names part by part, numbers as numbers: "1.10" is newer than "1.9".
	public static int compareVersion(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		// Only the common leading parts are compared. "1.10" against "1.9" returns positive
		// because 10 > 9. "1.2" against "1.2.0" ties on every shared part and falls to the length
		// check, so the longer string counts as newer.
		for (int i = 0; i < x.length && i < y.length; i++) {
			int c = x[i].matches("\\d+") && y[i].matches("\\d+")
					? Long.compare(Long.parseLong(x[i]), Long.parseLong(y[i])) : x[i].compareTo(y[i]);
			if (c != 0)
				return c;
		}
		return x.length - y.length;
	}

	// 外部存储的可用字节数
	public static long availableSize(Context context) {
		// The available block count times the block size gives the free bytes. The Long variants
		// need API 18 or later.
		StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
		return statFs.getAvailableBlocksLong() * statFs.getBlockSizeLong();
	}

	// 在后台线程调用，失败返回null
	public static VersionInfo getVersionInfo(Context context, String url) {
		try {
			// get() blocks until the response arrives, which is why this must run off the main
			// thread. noCache sends every check to the server.
			JsonObject json = Ion.with(context, url).noCache().asJsonObject().get();
			VersionInfo info = new VersionInfo();
			// A missing field makes get() return null and the next call throw; the catch turns
			// that into a null result as well.
			info.versionnameString = json.get("versionname").getAsString();
			info.urlString = json.get("url").getAsString();
			return info;
		} catch (Exception e) {
			return null;
		}
	}
}
