/*
 * Keeps a local table of user-installed apps in step with system package install and removal
 * broadcasts, and then recomputes which apps have updates. On install, the package's label,
 * version and icon are read from PackageManager. Non-system apps are stored and announced to
 * HotFragment, and when a setting allows it, matching downloaded APK records and files are
 * deleted. Both paths end in RefreshUpdateNum. It starts an AsyncTask that sends every stored
 * "package:version" pair to the update URL through Ion, then rebuilds the update table, the count
 * broadcast and HotFragment's header views from the JSON reply.
 */
package com.miritia.market;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.ellano.anwan.R;
import com.miritia.market.ctrl.Debugs;
import com.miritia.market.ctrl.FileDownloadThread;
import com.miritia.market.ctrl.SDK11;
import com.miritia.market.ctrl.UrlGet;
import com.miritia.market.ctrl.UrlNewGet;
import com.miritia.market.db.DbFun;
import com.miritia.market.member.AppInfo;
import com.miritia.market.member.NavedAppInfo;
import com.miritia.market.util.MyACache;

import java.util.ArrayList;

import net.tsz.afinal.FinalBitmap;

public class PackageBroadcastReceiver extends BroadcastReceiver{
	/**
	 * Reassigned on every onReceive; the helpers and the async task use whichever context came
	 * with the latest broadcast.
	 */
	Context mContext;
	/**
	 * Set in RefreshUpdateNum before the task starts, because the Ion callback later reads the
	 * ignore list from it.
	 */
	private MyACache aCache;
	public static final String ACTION_NAVAPP_ADD = "ANWAN_ACTION_NAVAPP_ADD";
	public static final String ACTION_NAVAPP_REMOVE = "ANWAN_ACTION_NAVAPP_REMOVE";
	public static final String EXTRA_NAME = "EXTRA_NAME_INFO";
	/**
	 * Sent after a downloaded APK's record and file are removed; EXTRA_NAME carries the AppInfo.
	 */
	public static final String ACTION_DELETAPK_AFTERINSTALL = "ANWAN_ACTION_DELETAPK_AFTERINSTALL";
	@Override
	public void onReceive(Context context, Intent intent) {
		mContext = context;
		
		if (intent != null) {
			String actionString = intent.getAction();
			if (TextUtils.isEmpty(actionString)) {
				return;
			}

			if (intent.getAction().equals("android.intent.action.PACKAGE_ADDED")) {
				String dataString = intent.getDataString();
				// The data string is a package URI such as "package:com.example.app", so splitting
				// on ':' leaves the package name at index 1.
				String packagenameString = dataString.split(":")[1];
				Debugs.e("star", "xxxx add " + dataString);
				// Null for system apps or packages that can't be looked up, so only user-installed
				// apps are stored and announced.
				NavedAppInfo info = getNavAppData(context, packagenameString);
				if (info != null) {
					
					Debugs.e("star", "xxxx add1111 " + dataString);
					
					DbFun.instance(context).addNavAppData(info);
					HotFragment.sendNavAddAction(context, info);
					
					// Runs only when the shared preference is true; it defaults to false.
					if (UrlGet.getShareBoolean(mContext, "SHARE_DELETE_AFTER_INSTALL", false)) {
						deleteApkFile(info);
					}
					
				}
				// The update check runs even when the new package was not stored.
				RefreshUpdateNum();
			} else if (intent.getAction().equals(
					"android.intent.action.PACKAGE_REMOVED")) {
				String dataString = intent.getDataString();
				String packagenameString = dataString.split(":")[1];
				Debugs.e("star", "remove " + dataString);
				// No system-app check here; any stored row with this package name is deleted.
				DbFun.instance(context).deleteNavAppinfo(packagenameString);
				HotFragment.sendNavRemoveAction(context, packagenameString);
				RefreshUpdateNum();
			}
		}
	}

	/**
	 * Every download record whose package matches the installed one is removed, so duplicate
	 * records each get their own deletion and broadcast.
	 */
	void deleteApkFile(NavedAppInfo mInfo){
		ArrayList<AppInfo> dsAppInfos=DbFun.instance(mContext).getAllAppInfos();
		for (int i = 0; i < dsAppInfos.size(); i++) {
			if(dsAppInfos.get(i).packageString!=null&&dsAppInfos.get(i).packageString.toString().equals(mInfo.packageString.toString())){
				senddeletappafterinstallBroadcast(mContext,dsAppInfos.get(i));
			}
		}
		
	}
	private void senddeletappafterinstallBroadcast(Context context,AppInfo info){
		// The database row is deleted before the APK file, and the broadcast goes out last.
		DbFun.instance(mContext).deleteAppinfo(info);
		FileDownloadThread.deleteApk(mContext,info);
		Intent intent=new Intent(ACTION_DELETAPK_AFTERINSTALL);
		intent.putExtra(EXTRA_NAME, info);
		context.sendBroadcast(intent);
	}
	public static NavedAppInfo getNavAppData(Context context, String pName) {
		PackageManager pm = context.getPackageManager();
		PackageInfo pinfo = null;
		try {
			// Throws when the package is not installed; the catch below turns that, and any other
			// exception, into null.
			pinfo = pm.getPackageInfo(pName, 0);// 查找所要应用的信息。
			NavedAppInfo info = new NavedAppInfo();
			info.titleString = pinfo.applicationInfo.loadLabel(
					context.getPackageManager()).toString();
			info.packageString = pinfo.packageName;
			info.versionString = pinfo.versionName;
			info.iconDrawable = pinfo.applicationInfo.loadIcon(context.getPackageManager());
			// A clear FLAG_SYSTEM bit marks an app not on the system image; apps with the bit set
			// fall through to the final return of null.
			if ((pinfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
				return info;
			}
		} catch (Exception e1) {
			return null;
		}
		return null;
	}

	public synchronized void removeAppData(String packagestrng){
		
	}
	
	private synchronized void RefreshUpdateNum() {
			aCache=MyACache.get(mContext, "marketacache");
			UpgradeAsync mUpdatetask = new UpgradeAsync();
			// API 11 and later go through the SDK11 helper on a thread pool; older versions use
			// plain execute().
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				SDK11.executeOnThreadPool(mUpdatetask);
			} else {
				mUpdatetask.execute();
			}
	}

	
	class UpgradeAsync extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... arg0) {
			// Two stored apps "a" at 1.0 and "b" at 2 give "a:1.0;b:2;". With no stored apps the
			// result is "", and onPostExecute then sends no request.
			String resultString = "";
			ArrayList<NavedAppInfo> cnavAppInfos = DbFun.instance(mContext)
					.getNavAppInfos();
			for (int i = 0; i < cnavAppInfos.size(); i++) {
				NavedAppInfo info = cnavAppInfos.get(i);
				resultString += info.packageString + ":" + info.versionString
						+ ";";

			}
			return resultString;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (!TextUtils.isEmpty(result)) {
				Ion.with(mContext, UrlNewGet.URL_UPDATE).noCache()
						.setBodyParameter("upinfo", result).asJsonObject()
						.setCallback(new FutureCallback<JsonObject>() {
							@Override
							public void onCompleted(Exception arg0,
									JsonObject arg1) {
								FinalBitmap finalBitmap = FinalBitmap
										.create(mContext);
								finalBitmap
										.configLoadfailImage(R.drawable.ic_default);
								finalBitmap
										.configLoadingImage(R.drawable.ic_default);
								int i;
								// The reply is only processed when the request completed without
								// an exception; it is read from its "data" array.
								if (arg0 == null) {
									DbFun fun = DbFun
											.instance(mContext);
									JsonArray datas = arg1.getAsJsonArray("data");
									ArrayList<AppInfo> appinfos = getAppInfosByJsonArray(datas);
									
									
									
									// drop packages the user chose to ignore
									String disString=aCache.getAsString("dis");
									// The "dis" cache entry is a comma-separated list of package
									// names, each compared exactly with an entry's packageString.
									if(disString!=null&&disString.split(",").length>0){
										String[] diss=disString.split(",");
										for (int k = 0; k < diss.length; k++) {
											for (int j = 0; j < appinfos.size(); j++) {
												if(diss[k].equals(appinfos.get(j).packageString)){
													appinfos.remove(j);
												}
											}
									}
									}
									
									// The table is cleared and refilled, so it mirrors only the
									// latest reply minus ignored packages.
									fun.deleteAllUpdataAppinfo();
									if (appinfos.size() >=0) {
										for (int j = 0; j < appinfos.size(); j++) {
											fun.addUpdataAppData(appinfos.get(j));
										}
										// The count is broadcast even when it is zero.
										sendUpdateSumBroadCast(mContext,appinfos.size());
									}
									if (appinfos.size() == 0) {
										// HotFragment's header views are static fields and may be
										// null when that screen isn't built, hence each null
										// check.
										if (HotFragment.headview_updata_layout != null) {
											HotFragment.headview_updata_layout.setVisibility(View.GONE);
										}
									} else {
										if (HotFragment.headview_updatanum_tv != null) {
											HotFragment.headview_updatanum_tv.setText("共有"
													+ appinfos.size() + "款应用可更新");
										}

										if (HotFragment.headview_scrview_lin != null) {
											// Old icons are cleared first so that repeated
											// refreshes don't pile up.
											HotFragment.headview_scrview_lin.removeAllViews();
											for (i = 0; i < appinfos.size(); i++) {
												ImageView imageView = new ImageView(mContext);
						                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
						                                50, 50, 1);
						                        layoutParams.setMargins(10, 0, 10, 0);
						                        imageView.setLayoutParams(layoutParams);
						                        // FinalBitmap fetches the thumbnail from its URL and
						                        // shows ic_default while loading or on failure.
						                        finalBitmap.display(imageView,
						                        		appinfos.get(i).thumbUrlString);
	
						                        HotFragment.headview_scrview_lin.addView(imageView);
											}

										}

										if (HotFragment.headview_updata_layout != null) {
											HotFragment.headview_updata_layout.setVisibility(View.VISIBLE);
										}
									}
								}
							}
						});
			} 
		}
	}

	/**
	 * Elements are converted in order through AppInfo.getAppInfoByJsonObject, and each element
	 * must be a JSON object.
	 */
	public ArrayList<AppInfo> getAppInfosByJsonArray(JsonArray datas) {
		int appcount = datas.size();
		ArrayList<AppInfo> appinfos = new ArrayList<AppInfo>();
		for (int i = 0; i < appcount; i++) {
			JsonObject itemJsonObject = datas.get(i)
					.getAsJsonObject();
			AppInfo info = AppInfo.getAppInfoByJsonObject(itemJsonObject);
			appinfos.add(info);
		}
		return appinfos;
	}
	
	
	public static void sendUpdateSumBroadCast(Context c, int i) {
		// The action and the extra key are both "uddateSum"; the extra holds the int count.
		Intent intent = new Intent("uddateSum");
		intent.putExtra("uddateSum", i);
		c.sendBroadcast(intent);
	}
}
