/*
 * Runs APK downloads as a started service: static helpers build intents that onStartCommand
 * dispatches to download, install or retry-failed handling. Active downloads live in the static
 * mHashMap, keyed by APK URL and created in onCreate, so static callers treat a null map as no
 * service created and use it to skip duplicates, cancel or pause. Each download is a
 * FileDownloadThread run on a five-thread pool; when a thread reports its URL through removeUrl,
 * the entry is dropped and the service stops once the map is empty. Per-app status is stored
 * through DbFun.
 */
package com.miritia.market.ctrl;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.miritia.market.MainActivity;
import com.miritia.market.TestService;
import com.miritia.market.db.DBOpenHelper;
import com.miritia.market.db.DbFun;
import com.miritia.market.member.AppInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadService extends Service {
	
	public static String ACTION_DOWNLOAD = "ANWAN_YOUBA_ACTION_DOWNLOAD";
	public static String ACTION_INSTALL = "ANWAN_YOUBA_ACTION_INSTALL";
	public static final String FINAL_APKPATH = Environment.getExternalStorageDirectory()
            + File.separator + "ellano/anwan/download" + File.separator; 
	public static String EXTRA_DATA = "EXTRA_DATA";
	public static String EXTRA_PATH = "EXTRA_PATH";
	public static String EXTRA_ISMANUALCLICK = "EXTRA_ISMANUALCLICK";

	/**
	 * Shared between the static helpers and the service instance; it is null until onCreate runs
	 * in this process, and every static reader checks for that.
	 */
	public static HashMap<String, FileDownloadThread> mHashMap;
	public static String ACTION_RETRYDOWNLOAD = "ANWAN_ACTION_RETRYDOWNLOAD";

	/**
	 * Gives up when no local IP is found, then consults both the stored row and the in-memory
	 * queue, refusing only when the stored status is downloaded or downloading and the URL is also
	 * queued. For example, a row stored as downloading whose URL is absent from mHashMap, as after
	 * the process restarts, is started again. Toasts appear only for manual clicks.
	 */
	public static void sendDownloadCommond(Context context, AppInfo appInfo,
			boolean bManualClick) {
		String ip = TestService.getLocalIpAddress();
		if (TextUtils.isEmpty(ip)) {
			if (bManualClick)
				Toast.makeText(context, "无网络链接", Toast.LENGTH_SHORT).show();
			return;
		}

		DbFun dbFun = DbFun.instance(context);

		AppInfo downingInfo = dbFun.isExistAppInfo(appInfo);

		int nStatus = (downingInfo == null ? -1 : downingInfo.nDownloadStatus);
		boolean bFavorite = downingInfo == null ? false
				: downingInfo.bFavorite;

		boolean bExistInQueue = false;
		if (mHashMap != null){
			bExistInQueue = mHashMap.containsKey(appInfo.apkurlString);
		}

		if (nStatus == DBOpenHelper.DOWNLOAD_STATUS_DOWNLOADED && bExistInQueue) {
			if (bManualClick) {
				Toast.makeText(context, appInfo.titleString + "已下载",
						Toast.LENGTH_SHORT).show();
			}

		} else if (nStatus == DBOpenHelper.DOWNLOAD_STATUS_DOWNLOADING && bExistInQueue) {
			if (bManualClick) {
				Toast.makeText(context,
						appInfo.titleString + "正在下载中",
						Toast.LENGTH_SHORT).show();
			}

		} else {
			// Carries the stored favorite flag onto the incoming object so the row that download
			// writes from it keeps that flag.
			appInfo.bFavorite = bFavorite;

			// The count request goes out each time this branch is taken, even if the service later
			// finds the URL already queued.
			downloadcount(context, appInfo);

			Intent intent = buildDownloadIntent(context, appInfo,
					bManualClick);
			context.startService(intent);
		}
	}

	public static Intent buildDownloadIntent(Context context, AppInfo appInfo,
			boolean bManualClick) {
		Intent intent = new Intent();
		intent.setClass(context, DownloadService.class);
		intent.setAction(ACTION_DOWNLOAD);
		intent.putExtra(EXTRA_DATA, appInfo);
		intent.putExtra(EXTRA_ISMANUALCLICK, bManualClick);
		return intent;
	}

	public static void sendInstallCommond(Context context, String strPath) {
		Intent intent = new Intent();
		intent.setClass(context, DownloadService.class);
		intent.setAction(ACTION_INSTALL);
		intent.putExtra(EXTRA_PATH, strPath);
		context.startService(intent);
	}

	ExecutorService mDownloadThreadService;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * True only while the URL is queued; entries leave on cancel, on pause, or when the thread
	 * reports through removeUrl.
	 */
	public static boolean isDownloading(String urlString) {
		return mHashMap == null ? false : mHashMap.containsKey(urlString);
	}

	/**
	 * Stops the thread if one is found and removes the URL either way; unlike removeUrl, this
	 * never stops the service when the map becomes empty.
	 */
	public static void cancelDownload(String urlString) {
		if (mHashMap != null) {
			FileDownloadThread downloadThread = mHashMap.get(urlString);
			if (downloadThread != null){
				downloadThread.stopDownload();
			}
			mHashMap.remove(urlString);
		}
	}

	/**
	 * Same as cancelDownload except the thread is asked to pause instead of stop; the URL still
	 * leaves the queue, so a later sendDownloadCommond can start it again.
	 */
	public static void pauseDownload(String urlString) {
		if(mHashMap == null)
		{
			Log.e("mHashMap == null", "mHashMap == null");
			return;
		}
			FileDownloadThread downloadThread = mHashMap.get(urlString);
			if (downloadThread != null){
				downloadThread.pauseDownload();
			}
			mHashMap.remove(urlString);
		
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created fresh on every service creation, replacing any map left from an earlier
		// instance.
		mHashMap = new HashMap<String, FileDownloadThread>();
	}

	/**
	 * With no service created yet, every stored app is first marked failed in the database and
	 * then re-sent; otherwise only apps whose URL is not already queued are re-sent.
	 * sendDownloadCommond still applies its own status and queue checks to each one.
	 */
	public static void downFailedData(Context context,
			boolean bManualClick) {
		ArrayList<AppInfo> alist = DbFun
				.instance(context).getAllAppInfos();

		for (int i = 0; i < alist.size(); i++) {
			if (mHashMap != null) {
				if (!mHashMap
						.containsKey(alist.get(i).apkurlString)) {
					sendDownloadCommond(context, alist.get(i),
							bManualClick);
				}
			} else {
				AppInfo appInfo = alist.get(i);
				// failed: waiting for WiFi
				appInfo.nDownloadStatus = DBOpenHelper.DOWNLOAD_STATUS_FAILED;
				DbFun
						.instance(context)
						.updateDownloadData(appInfo);
				sendDownloadCommond(context, alist.get(i), bManualClick);
			}
		}
	}
	
	int mTmp;
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent means the system recreated this sticky service after its process was
		// killed; the in-memory queue is gone, so stored downloads are marked paused rather than
		// resumed.
		if(intent == null)
		{
			DbFun.instance(getApplicationContext()).updateStatusToPause();
		}else
		{
			String strAction = intent.getAction();
			if (ACTION_DOWNLOAD.equals(strAction)) {
				AppInfo appInfo = (AppInfo) intent.getParcelableExtra(EXTRA_DATA);
				boolean bManualClick = intent.getBooleanExtra(
						EXTRA_ISMANUALCLICK, true);
				download(appInfo, bManualClick);
			} else if (ACTION_INSTALL.equals(strAction)) {
				String strPath = intent.getStringExtra(EXTRA_PATH);
				if (!TextUtils.isEmpty(strPath)) {
					// Installs only when the shared preference allows it; the preference defaults
					// to true when never set.
					if (UrlGet.getShareBoolean(getApplicationContext(),
							"SHARE_INSTALL_AFTER_DOWNLOAD", true)) {
						installDownload(getApplicationContext(), strPath);
					}
				}
	
				// A service started only to install exits at once when nothing is downloading.
				if (mHashMap.size() == 0) {
					stopSelf();
				}
			}else if(ACTION_RETRYDOWNLOAD.equals(strAction))
			{
				downFailedData(getApplicationContext(), false);
			}
		}

		// START_STICKY asks the system to recreate the service after it is killed, which is what
		// delivers the null intent handled above.
		return START_STICKY;
	}

	/**
	 * Tries an explicit package-installer activity first. If starting it throws, for instance
	 * because no such activity exists, it falls back to a plain ACTION_VIEW for the APK type, and
	 * it shows a toast if that also throws.
	 */
	public static void installDownload(Context context, String strPath) {
		
		Intent retrieveIntent = new Intent(Intent.ACTION_VIEW);

		Uri uri = Uri.fromFile(new java.io.File(strPath));

		retrieveIntent.setDataAndType(uri,
				"application/vnd.android.package-archive");
		retrieveIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		retrieveIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		String packageName = "com.android.packageinstaller";
	    String className = "com.android.packageinstaller.PackageInstallerActivity";
   
	    // Try the system package installer first, fall back to a generic view intent
	    Intent mIntent = new Intent();
	    mIntent.setClassName(packageName, className);
	    mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    mIntent.setDataAndType(uri, "application/vnd.android.package-archive");  
	   
	  try { 
		  context.startActivity(mIntent);
      } catch (Exception e) {
  	    try {
  	    	  context.startActivity(retrieveIntent);
  	    } catch (Exception e1) {
  	    	Toast.makeText(context, "安装文件解析失败", Toast.LENGTH_SHORT).show();
  	    }
      }
	}

	/**
	 * Creates the pool lazily on first use. A URL already queued is only reported back, and with
	 * no mounted external storage nothing is queued. If the target .apk already exists it is
	 * installed at once and recorded as downloaded; otherwise the row is recorded as waiting, a
	 * refresh broadcast is sent and a FileDownloadThread is queued.
	 */
	private void download(AppInfo appInfo, boolean bManualClick) {
		if (mDownloadThreadService == null) {
			mDownloadThreadService = Executors.newFixedThreadPool(5);
		}

		Context context = getApplicationContext();

		if (mHashMap.containsKey(appInfo.apkurlString)) {
			if (bManualClick) {
				Toast.makeText(context, "已在下载队列中", Toast.LENGTH_SHORT).show();
			}
		} else {
			if (!Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				Toast.makeText(getApplicationContext(), "请插入可用SD卡!", Toast.LENGTH_SHORT).show();
			} else {
				if (bManualClick) {
					Toast.makeText(context, appInfo.titleString + "加入下载队列...",
							Toast.LENGTH_SHORT).show();
				}

				String strPath = FileDownloadThread
						.getDownloadedApkPrePath(appInfo);
				// The path from FileDownloadThread has no extension, so the same suffix is
				// appended here and in showCompleteNotification to reach the same file.
				strPath += ".apk";
				File file = new File(strPath);
				File parentDir = file.getParentFile();
				// mkdir creates only the immediate parent directory, so the levels above it must
				// already exist.
				parentDir.mkdir();

				if (file.exists()) {
					sendInstallCommond(getApplicationContext(), strPath);
					appInfo.nDownloadStatus = DBOpenHelper.DOWNLOAD_STATUS_DOWNLOADED;
					DbFun.instance(context)
							.addAppDownloadDataAutoCheckExist(appInfo);
					sendRefreshBroadCast(context, appInfo, false);
				} else {
					appInfo.nDownloadStatus = DBOpenHelper.DOWNLOAD_STATUS_WAIT;
					DbFun.instance(context)
							.addAppDownloadDataAutoCheckExist(appInfo);
					sendRefreshBroadCast(context, appInfo, false);
					FileDownloadThread downloadThread = new FileDownloadThread(context,
							appInfo);
					downloadThread.setDownloadThreadInterface(new FileDownloadThread.FileDownloadThreadInterface() {
						@Override
						public void removeUrl(String urlString) {
							if(mHashMap != null)
							{
								mHashMap.remove(urlString);
								
								if(mHashMap.size() == 0)
								{
									stopSelf();
								}
							}
						}
					});
					// The entry is added before the task is submitted, so a thread that ends
					// quickly still finds its URL to remove instead of leaving a stale entry.
					mHashMap.put(appInfo.apkurlString, downloadThread);
					mDownloadThreadService.execute(downloadThread);
				}
			}
		}
	}

	public static void showProgressNotification(Context context,
			AppInfo appInfo, long when) {
		// serverId narrowed to int is the notification id, so later notifications for the same app
		// replace this one.
		int appId = (int) appInfo.serverId;

		NotificationManager mNM = (NotificationManager) context
				.getSystemService(NOTIFICATION_SERVICE);

		Intent intent = new Intent(context, MainActivity.class);
		intent.setAction(ACTION_DOWNLOAD_FAILED);

		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				intent, 0);

		// Percentage from sizes: loadedSize 512 of size 2048 gives 51200 / 2048 = 25.
		int progress = (int) (appInfo.loadedSize * 100 / appInfo.size);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

		builder.setContentIntent(contentIntent)
				// 图标
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setLargeIcon(
						BitmapFactory.decodeResource(context.getResources(),
								android.R.drawable.stat_sys_download))
				.setTicker(appInfo.titleString + "正在下载中")
				.setWhen(when)
				.setAutoCancel(true)

				.setContentTitle(appInfo.titleString)

				.setContentText("下载进度。。。" + progress + "%");

		mNM.notify(appId, builder.build());
	}

	/**
	 * Clears whatever notification was last posted under this app's id, progress or message alike.
	 */
	public static void cancelNotification(Context context, AppInfo appInfo) {
		int appId = (int) appInfo.serverId;

		NotificationManager mNM = (NotificationManager) context
				.getSystemService(NOTIFICATION_SERVICE);

		mNM.cancel(appId);
	}

	public static void showDownloadMessageNotification(Context context,
			AppInfo appInfo, String strPath) {

		int appId = (int) appInfo.serverId;

		NotificationManager mNM = (NotificationManager) context
				.getSystemService(NOTIFICATION_SERVICE);

		String ticket = null;
		String content = null;
		PendingIntent contentIntent = null;

		Intent intent = new Intent();

		// Text and tap target follow the status: failed opens MainActivity with
		// ACTION_DOWNLOAD_FAILED; waiting targets the service with an action onStartCommand
		// matches to nothing, so a tap only starts or reaches the service; downloaded sends
		// ACTION_INSTALL with strPath. Any other status posts nothing.
		if (appInfo.nDownloadStatus == DBOpenHelper.DOWNLOAD_STATUS_FAILED) {
			ticket = appInfo.titleString + "等待WiFi连接";
			content = "下载失败";

			intent.setClass(context, MainActivity.class);
			intent.setAction(ACTION_DOWNLOAD_FAILED);

			// Failed and waiting notifications use request code 0, so with FLAG_UPDATE_CURRENT all
			// notifications of one kind share a single PendingIntent.
			contentIntent = PendingIntent.getActivity(context, 0, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
		} else if (appInfo.nDownloadStatus == DBOpenHelper.DOWNLOAD_STATUS_WAIT) {
			ticket = appInfo.titleString + "准备下载";
			content = "准备下载";

			intent.setAction("no");
			intent.setClass(context, DownloadService.class);

			contentIntent = PendingIntent.getService(context, 0, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
		} else if (appInfo.nDownloadStatus == DBOpenHelper.DOWNLOAD_STATUS_DOWNLOADED) {
			ticket = appInfo.titleString + "下载完成";
			content = "点击安装";

			intent.setAction(ACTION_INSTALL);
			intent.putExtra(EXTRA_PATH, strPath);
			intent.setClass(context, DownloadService.class);

			// Using appId as the request code keeps each app's install PendingIntent separate;
			// with a shared code, FLAG_UPDATE_CURRENT would overwrite one app's path with
			// another's.
			contentIntent = PendingIntent.getService(context, appId, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
		} else {
			return;
		}

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

		builder.setContentIntent(contentIntent)
				// 图标
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.setLargeIcon(
						BitmapFactory.decodeResource(context.getResources(),
								android.R.drawable.stat_sys_download))
				.setTicker(ticket).setWhen(System.currentTimeMillis())
				.setAutoCancel(true)

				.setContentTitle(appInfo.titleString).setContentText(content);

		mNM.notify(appId, builder.build());
	}

	/**
	 * The caller supplies the id, which serves both as request code and notification id, and the
	 * install path is rebuilt from appInfo rather than passed in.
	 */
	public static void showCompleteNotification(Context context,
			AppInfo appInfo, int appId) {
		NotificationManager mNM = (NotificationManager) context
				.getSystemService(NOTIFICATION_SERVICE);

		Intent intent = new Intent();
		intent.setClass(context, DownloadService.class);
		intent.setAction(ACTION_INSTALL);
		intent.putExtra(EXTRA_PATH, FileDownloadThread.getDownloadedApkPrePath(appInfo) + ".apk");

		PendingIntent contentIntent = PendingIntent.getService(context, appId,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

		builder.setContentIntent(contentIntent)
				// 图标
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.setLargeIcon(
						BitmapFactory.decodeResource(context.getResources(),
								android.R.drawable.stat_sys_download))
				.setTicker(appInfo.titleString + "下载完成")
				.setWhen(System.currentTimeMillis()).setAutoCancel(true)

				.setContentTitle(appInfo.titleString)

				.setContentText("下载完成，点击安装");

		mNM.notify(appId, builder.build());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mDownloadThreadService != null) {
			// shutdown lets downloads already submitted run to completion and refuses new ones; it
			// does not interrupt running threads.
			mDownloadThreadService.shutdown();
		}
	}

	public static final String ACTION_DOWNLOAD_PROGRESS = "ANWAN_ACTION_PROGRESS";
	public static final String EXTRA_DOWN_APPINFO = "ANWAN_EXTRA_DOWN_APPINFO";
	public static final String EXTRA_DOWN_TOTAL = "ANWAN_EXTRA_DOWN_TOTAL";
	public static final String EXTRA_DOWN_LOAD = "ANWAN_EXTRA_DOWN_LOAD";
	public static final String EXTRA_DOWN_URL = "ANWAN_EXTRA_DOWN_URL";
	public static final String EXTRA_DOWN_STATUS = "ANWAN_EXTRA_DOWN_STATUS";
	public static final String ACTION_DOWNLOAD_REFRESH = "ANWAN_ACTION_REFRESH";
	public static final String EXTRA_DOWN_ISDELETE = "ANWAN_EXTRA_DOWN_ISDELETE";
	public static final String ACTION_DOWNLOAD_FAILED = "ACTION_DOWNLOAD_FAILED";

	/**
	 * Receivers of ACTION_DOWNLOAD_PROGRESS get the whole AppInfo, including its loaded and total
	 * sizes.
	 */
	public static void sendProgressBroadCast(Context context, AppInfo appInfo) {
		Intent intent = new Intent(ACTION_DOWNLOAD_PROGRESS);
		intent.putExtra(EXTRA_DOWN_APPINFO, appInfo);
		context.sendBroadcast(intent);
	}

	/**
	 * bDelete tells receivers whether the entry was removed; download always sends false.
	 */
	public static void sendRefreshBroadCast(Context context, AppInfo appInfo,
			boolean bDelete) {
		Intent intent = new Intent(ACTION_DOWNLOAD_REFRESH);

		intent.putExtra(EXTRA_DOWN_APPINFO, appInfo);
		intent.putExtra(EXTRA_DOWN_ISDELETE, bDelete);

		context.sendBroadcast(intent);
	}
	
	/**
	 * Sends the app's serverId as the id field to the counting URL with caching off; the result or
	 * error is only printed, so a failed count never affects the download.
	 */
	public static void downloadcount(Context context,AppInfo appInfo)
	{
		Ion.with(context, UrlNewGet.URL_DOWNLOAD_COUNT).noCache().setBodyParameter("id", "" + appInfo.serverId).asJsonObject().setCallback(new FutureCallback<JsonObject>() {
			@Override
			public void onCompleted(Exception e, JsonObject result) {
				if (e == null) {
					
					 System.out.println(result.toString());
					
				} else {
					System.out.println(e.toString());
					
				}
			}
		});
	}
}
