/*
 * Sets up the process: it starts the shared image loader and, on a background thread, builds a
 * cached map of user-installed apps keyed by package name. App data goes from the package manager
 * into a DbFun table in getInstalledApp, comes back out through getInstalledAppInfos, and fills
 * mInstallHashMap in getInstalledHashMap. The map getters and getInstalledAppInfos(boolean) are
 * synchronized on the application object. A caller that asks for the map while the startup thread
 * is still building it therefore waits and then gets the same map.
 */
package com.miritia.market;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.text.format.DateUtils;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.miritia.market.ctrl.UrlGet;
import com.miritia.market.db.DbFun;
import com.miritia.market.member.NavedAppInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MyApplication extends Application
{
	Context mContext;
	/**
	 * Null until the first build, then reused for the life of the process.
	 */
	HashMap<String, NavedAppInfo> mInstallHashMap;

	@Override
	public void onCreate()
	{
		super.onCreate();
		mContext = getApplicationContext();

		// Built off the main thread because the scan loads the label and icon of every installed
		// package.
		new Thread(new Runnable()
		{
			public void run()
			{
				getInstalledHashMap();
			}
		}).start();
		
		initImageLoader(mContext);
	}
	
	public static void initImageLoader(Context context) 
	{
		// Lower thread priority, one cached size per image in memory, MD5 file names on disk,
		// newest requests handled first, and debug logging.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.discCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.writeDebugLogs()
				.build();
		
		ImageLoader.getInstance().init(config);
	}

	public static MyApplication getInstance(Activity act)
	{
		return (MyApplication) act.getApplication();
	}

	public ArrayList<NavedAppInfo> getInstalledAppInfos()
	{
		return getInstalledAppInfos(false);
	}

	synchronized public ArrayList<NavedAppInfo> getInstalledAppInfos(boolean bCheckTime)
	{
		ArrayList<NavedAppInfo> arrayList = new ArrayList<NavedAppInfo>();
		arrayList = DbFun.instance(mContext).getNavAppInfos();

		// With the default 0, meaning no check has been stored, the difference always exceeds a
		// day.
		long shareLong = UrlGet.getShareLong(mContext, "SHARE_LAST_CHECK_APPINFO", 0);
		long cur = System.currentTimeMillis();
		boolean bNeedClear = false;
		// Both conditions are needed: with bCheckTime false, the stored list is used whatever its
		// age. Example: a check 30 hours ago with bCheckTime true forces a clearing rescan, while
		// one 2 hours ago keeps the stored list unless it is empty.
		if (cur - shareLong > DateUtils.DAY_IN_MILLIS && bCheckTime)
			bNeedClear = true;

		if (arrayList.size() == 0 || bNeedClear)
		{
			// The time is stored before the scan, so a scan that fails part way still counts as
			// the latest check.
			UrlGet.setShareLong(mContext, "SHARE_LAST_CHECK_APPINFO", cur);
			arrayList = getInstalledApp(bNeedClear);
		}		

		return arrayList;
	}

	synchronized public HashMap<String, NavedAppInfo> getInstalledHashMap()
	{
		return getInstalledHashMap(false);
	}

	synchronized public HashMap<String, NavedAppInfo> getInstalledHashMap(boolean bClear)
	{
		HashMap<String, NavedAppInfo> hashMap = null;

		// Once the map exists, later calls return it and bClear is not used.
		if (mInstallHashMap == null)
		{
			hashMap = new HashMap<String, NavedAppInfo>();
			ArrayList<NavedAppInfo> infoArray = getInstalledAppInfos(bClear);

			for (int i = 0; i < infoArray.size(); i++)
			{
				NavedAppInfo navedAppInfo = infoArray.get(i);
				// If two entries share a package name, the later one replaces the earlier.
				hashMap.put(navedAppInfo.packageString, navedAppInfo);
			}
			mInstallHashMap = hashMap;
		}
		else
		{
			hashMap = mInstallHashMap;
		}
		return hashMap;
	}

	private ArrayList<NavedAppInfo> getInstalledApp(boolean bClear)
	{
		ArrayList<NavedAppInfo> appList = new ArrayList<NavedAppInfo>();
		List<PackageInfo> packages = getApplicationContext().getPackageManager().getInstalledPackages(0);

		try
		{
			if (bClear)
			{
				DbFun.instance(mContext).deleteAllNavAppinfo();
			}

			// Walks the list from its end. Packages with FLAG_SYSTEM set go neither into the table
			// nor into the result. Rows already in the table are not added again, but they are
			// still returned.
			for (int i = packages.size() - 1; i >= 0; i--)
			{
				PackageInfo packageInfo = packages.get(i);
				NavedAppInfo tmpInfo = new NavedAppInfo();

				tmpInfo.titleString = packageInfo.applicationInfo.loadLabel(getApplicationContext().getPackageManager()).toString();
				tmpInfo.packageString = packageInfo.packageName;
				tmpInfo.versionString = packageInfo.versionName;
				tmpInfo.iconDrawable = packageInfo.applicationInfo.loadIcon(getApplicationContext().getPackageManager());
				if ((packageInfo.applicationInfo.flags & android.content.pm.ApplicationInfo.FLAG_SYSTEM) == 0)
				{
					NavedAppInfo existNavlAppInfo = DbFun.instance(mContext).isExistNavlAppInfo(tmpInfo);
					if (existNavlAppInfo == null)
						DbFun.instance(mContext).addNavAppData(tmpInfo);

					appList.add(tmpInfo);
				}
			}
		}
		catch (Exception e)
		{
		}

		return appList;
	}
}
