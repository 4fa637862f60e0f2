/*
 * Downloads an update package over HTTP in a started service, shows its progress in one
 * notification, then renames the file and hands it to the system package installer. Callers start
 * the service through static helpers: an upgrade intent carries the URL, and an install intent
 * carries nothing. onStartCommand runs down_file on a new thread, which reports each stage through
 * sendMsg to a Handler that updates toasts and the notification on the thread that built the
 * service. mContext must be set in onStartCommand before any message is handled, and the temporary
 * file becomes the .apk only when the done message arrives.
 */
package com.miritia.market;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ellano.anwan.R;
import com.miritia.market.ctrl.Debugs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class TestService extends Service {
	
	/**
	 * Base path shared by the temporary download (with a .tmp suffix) and the finished package
	 * (with an .apk suffix), placed directly in external storage.
	 */
	public static final String FILE_PATH = Environment.getExternalStorageDirectory()
			+ File.separator + "youba";
	static final String ACTION_UPGRADE = "action_upgrade_youba";
	static final String ACTION_INSTALL = "action_install_youba";
	static final String EXTRA_URL = "download_url";
	
	Context 		mContext;
	/**
	 * Cleared on the first upgrade intent and never set back in this instance, so later upgrade
	 * intents return early until a new service instance is created.
	 */
	boolean 		mbFirstIn = true;
	/**
	 * Bytes written so far; the download thread updates it and the handler reads it, together with
	 * fileSize, to compute the percentage.
	 */
	int 			downLoadFileSize;
	ProgressBar 	pb;
	TextView 		tv;
	long 			mStartTime;
	String 			mdownloadString;
	int fileSize;
	/**
	 * Codes carried in Message.what; the handler switches on them.
	 */
	final int  		DOWNLOAD_ERROR = -1;
	final int  		DOWNLOAD_START = 0;
	final int  		DOWNLOAD_ING   = 1;
	final int  		DOWNLOAD_DONE  = 2;
	boolean 		mbDownloading = false;

	/**
	 * Starts the service without an action, so onStartCommand matches neither branch and only
	 * logs.
	 */
	public static void launch(Context context){
		Intent intent = new Intent();
		intent.setClass(context, TestService.class);
		context.startService(intent);
	}
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	@Override
	public void onCreate() {
		super.onCreate();
		Debugs.e("star","onCreate");
	}
	
	/**
	 * Starting the service with this action downloads downloadurl, unless this service instance
	 * has already begun a download.
	 */
	public static void sendUpgradeAction(Context context,String downloadurl){
		Intent intent = new Intent();
		intent.setClass(context, TestService.class);
		intent.setAction(ACTION_UPGRADE);
		intent.putExtra(EXTRA_URL, downloadurl);
		context.startService(intent);
	}
	
	/**
	 * Asks the service to install the .apk left by an earlier download and then stop.
	 */
	public static void sendInstallAction(Context context){
		Intent intent = new Intent();
		intent.setClass(context, TestService.class);
		intent.setAction(ACTION_INSTALL);
		context.startService(intent);
	}

	/**
	 * @功能 判断本地网络是否可用
	 */
	public static String getLocalIpAddress() {
		// Returns the first non-loopback address of any interface, or null when there is none or
		// enumeration fails; onStartCommand treats null as having no network.
		String ip = null;
		try {
			Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); 
			while (en.hasMoreElements()) {
				NetworkInterface intf = en.nextElement();
				Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
				while (enumIpAddr.hasMoreElements()) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()) {
						ip = inetAddress.getHostAddress().toString();
						return ip;
					}
				}
			}
		} catch (SocketException ex) {
			Debugs.e("welcome", ex.toString());
		}
		return null;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}
	
	public int onStartCommand(Intent intent, int flags, int startId) {
		Debugs.e("star","onStartCommand");
		// A null intent carries no action, so there is nothing to do and the service stops.
		if (intent == null) {
			stopSelf();
			return START_STICKY_COMPATIBILITY;
		} else {
			String action = intent.getAction();
			Debugs.e("star","action"+action);
			if (ACTION_UPGRADE.equals(action)) {
				if(!mbFirstIn){
					Debugs.e("star","arleay downloadin");
					return START_STICKY_COMPATIBILITY;
				}
				mbFirstIn = false;
				Debugs.e("star","start downloding");
				// Set before any message is posted, because the handler and showNotification both
				// read mContext.
				mContext = getApplicationContext();
				// With no non-loopback address the error message is posted at once: a toast, the
				// failure notification and stopSelf, without touching the network.
				if (TextUtils.isEmpty(getLocalIpAddress())){
					sendMsg(DOWNLOAD_ERROR); 
				}else{
					// Network I/O runs on this separate thread, which reports back only through
					// sendMsg.
					new Thread() {
						public void run() {
							Debugs.e("dyst","aaaaaaaaaadddddaaaaaaaaaaaaaaaaaaaaaa");
							mdownloadString = intent.getStringExtra(EXTRA_URL);
							// A missing or empty URL ends the thread without downloading and
							// without posting any message.
							if(!TextUtils.isEmpty(mdownloadString)){
								down_file(mdownloadString, FILE_PATH + ".tmp");
							}
						};
					}.start();
				}
			} else if (ACTION_INSTALL.equals(action)) {
				// Installs whatever .apk the last completed download produced; installDownload
				// toasts and returns if that file is missing.
				String install = FILE_PATH + ".apk";
				TestService.installDownload(getApplicationContext(), install);
				stopSelf();
			}
		}
		// Upgrade and unknown actions return START_REDELIVER_INTENT, so the system may redeliver
		// the intent if the process is killed.
		return START_REDELIVER_INTENT;
	}

	/**
	 * Fetches url into path. It posts START once the body is usable, a progress message after
	 * every ninth read and DONE after the stream ends. A non-200 status, an unknown or
	 * non-positive length, or an I/O failure posts ERROR instead.
	 */
	public void down_file(String url, String path) {
		HttpParams httpParameters = new BasicHttpParams();
		// 设置连接超时和 Socket 超时
		HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
		HttpConnectionParams.setSoTimeout(httpParameters, 5000);
		HttpClient client = new DefaultHttpClient(httpParameters);
		
		// Shows a 0% notification before the connection is made, timed from now.
		showNotification(0, false, System.currentTimeMillis());
		HttpGet get = new HttpGet(url);
		HttpResponse response = null;
		try {
			response = client.execute(get);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// 获取输入流
				InputStream is = response.getEntity().getContent();
				// A Content-Length of -1 means the length is unknown; rejecting every value up to
				// 0 also keeps the handler from dividing by zero when it computes the percentage.
				fileSize = (int) response.getEntity().getContentLength();
				if (fileSize <= 0) {
					sendMsg(DOWNLOAD_ERROR); // -1
					return;
				}
				if (is == null) {
					sendMsg(DOWNLOAD_ERROR);
					return;
				}
				FileOutputStream fos = new FileOutputStream(path);
				byte[] buf = new byte[1024];
				// Reset here so that the START message reports 0%.
				downLoadFileSize = 0;
				
				// -----start
				sendMsg(DOWNLOAD_START); // 0
				// countIndex runs from 1 to 9 and then resets, so a progress message follows every
				// ninth read. With full 1024-byte reads that is about every 9 KB, and a 90-read
				// download posts 10 progress messages.
				int countIndex = 0;
				while (true) {
					int numread = is.read(buf);
					if (numread == -1) {
						break; // 下载完成
					}
					fos.write(buf, 0, numread);
					downLoadFileSize += numread;
					countIndex++;
					// 更新进度条
					if (countIndex > 8) {
						countIndex = 0;
						sendMsg(DOWNLOAD_ING); // 1
						try {
							// Each progress message adds a 100 ms pause, so a download that posts
							// 10 of them spends at least one extra second.
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				} // while (true)
				// The file is closed before DONE is posted, so the handler renames a complete
				// file.
				fos.close();
				sendMsg(DOWNLOAD_DONE); // 2
				try {
					is.close();
				} catch (Exception ex2) {
					Debugs.e("tag", "error: " + ex2.getMessage());
				}
			} else {
				sendMsg(DOWNLOAD_ERROR);
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			sendMsg(DOWNLOAD_ERROR);
		} catch (IOException e) {
			sendMsg(DOWNLOAD_ERROR);
			e.printStackTrace();
		}
	}

	/**
	 * Created while the service is constructed, so the no-argument constructor binds it to that
	 * thread's looper, and messages from the download thread are handled there. ERROR toasts,
	 * shows the failure notification and stops. START records the time used by every later
	 * notification. ING refreshes the percentage. DONE renames the .tmp file to .apk, launches the
	 * installer and stops.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			int percent = 0;
			String appnameString = getString(R.string.app_name);
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				case DOWNLOAD_ERROR:
					mbDownloading = false;
					String message = appnameString + "下载失败";
					Toast.makeText(mContext,message, Toast.LENGTH_SHORT).show();
					showNotification(0, true, mStartTime);
					stopSelf();
					break;
				case DOWNLOAD_START:
					mbDownloading = true;
					mStartTime = System.currentTimeMillis();
					Toast.makeText(mContext, appnameString + "正在后台下载更新...", Toast.LENGTH_SHORT).show();
					// The multiplication is done in long because 30,000,000 bytes times 100
					// exceeds Integer.MAX_VALUE. Example: 512,000 of 2,048,000 bytes gives
					// 51,200,000 / 2,048,000 = 25.
					percent = (int) ((long) downLoadFileSize * 100 / fileSize);
					showNotification(percent, false, mStartTime);
					break;
				case DOWNLOAD_ING:
					percent = (int) ((long) downLoadFileSize * 100 / fileSize);
					showNotification(percent, false, mStartTime);
					break;
				case DOWNLOAD_DONE:
					mbDownloading = false;
					Toast.makeText(mContext, appnameString + "下载完成", Toast.LENGTH_SHORT).show();
					showNotification(100, false, mStartTime);
					// installDownload then checks that the .apk exists and toasts if it does not.
					File file = new File(FILE_PATH + ".tmp");
					String newfileName = FILE_PATH + ".apk";
					file.renameTo(new File(newfileName));
					TestService.installDownload(mContext, newfileName);
					stopSelf();
					break;
				}
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Posts a message with only what set; this is called from both the main thread and the
	 * download thread.
	 */
	private void sendMsg(int flag) {
		Message msg = new Message();
		msg.what = flag;
		handler.sendMessage(msg);
	}

	/**
	 * @功能 安装已下载的应用程序
	 */
	public static void installDownload(Context context, String install) {
		// A missing package yields a toast here instead of reaching the installer.
		if(!isFileExist(install)){
			Toast.makeText(context, "安装文件不存在，请重新下载", Toast.LENGTH_SHORT).show();	
			return;
		}
		Uri uri = Uri.fromFile(new File(install));
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// NEW_TASK is needed because callers pass an application or service context, not an
		// activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The package-archive MIME type routes the file URI to the system installer.
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		try {
			context.startActivity(intent);
		} catch (Exception e) {
			Toast.makeText(context, "安装文件解析失败", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Returns a boxed Boolean, which callers unbox in their condition.
	 */
	public static Boolean isFileExist(String install) {
		File f = new File(install);
		if (f.exists()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Picks one of three states, and an error takes precedence over percent. An error taps into a
	 * retry upgrade intent with the remembered URL; 100 taps into an install intent; any other
	 * value shows the percentage with a broadcast intent. Every call posts under the same fixed
	 * id, so each update replaces the previous notification, and startTime keeps the shown time
	 * steady.
	 */
	@SuppressWarnings("deprecation")
	void showNotification(int percent, boolean bError, long startTime) {
		NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent notificationIntent = new Intent();
		String ticketString, contentString;
		PendingIntent contentIntent;
		
		String titleString = getString(R.string.app_name);
		
		if (bError) {
			ticketString = titleString + "下载失败";
			contentString = "下载失败，点击重试。";
			Intent reTryIntent = new Intent(ACTION_UPGRADE);
			reTryIntent.setClass(mContext, TestService.class);
			reTryIntent.putExtra(EXTRA_URL, mdownloadString);
			// The retry and install PendingIntents both use request code 0 and flags 0; their
			// intents differ by action, so each resolves to its own PendingIntent.
			contentIntent = PendingIntent.getService(
					mContext, 0, reTryIntent, 0);
		} else if (percent == 100) {
			ticketString = titleString + "下载完成";
			contentString = "下载完成，点击安装程序。";
			Intent installIntent = new Intent(ACTION_INSTALL);
			installIntent.setClass(mContext, TestService.class);
			contentIntent = PendingIntent.getService(
					mContext, 0, installIntent, 0);
		} else {
			ticketString = titleString + "正在更新";
			contentString = "正在更新中..." + percent + "%";
			contentIntent = PendingIntent.getBroadcast(mContext, 0,new Intent("3533"), 0);
		}
		notificationIntent.setClass(mContext, MainActivity.class);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);
		builder.setContentIntent(contentIntent)
						.setSmallIcon(android.R.drawable.stat_sys_download_done) // 设置状态栏内的小图标
						.setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), android.R.drawable.stat_sys_download)).setTicker(ticketString)// 设置状态栏的显示的信息
						.setWhen(startTime)// 设置时间发生时间
						.setAutoCancel(true)// 设置通知被点击一次是否自动取消
						.setContentTitle(titleString)// 设置通知中心的标题
						.setContentText(contentString);// 设置通知中心中的内容
		nm.notify(5645, builder.build());
	}
}
