/*
 * Downloads one app's APK on a worker thread into a ".tmp" file, then renames it to ".apk" and
 * records the outcome. run() drives download2File, then compares loadedSize with size to choose
 * completed, cancelled, paused or failed handling. Each outcome saves the status through DbFun and
 * updates notifications and broadcasts through DownloadService. Pause and cancel are volatile
 * flags set by other threads and checked only between reads. Toasts go through a Handler built in
 * the constructor, so the constructor must run on a thread with a Looper.
 */
package com.miritia.market.ctrl;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.miritia.market.db.DBOpenHelper;
import com.miritia.market.db.DbFun;
import com.miritia.market.member.AppInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

public class FileDownloadThread implements Runnable{
	static final String TAG = "filedownloadthread";
	/**
	 * Size of the read buffer, 500 * 1024 = 512000 bytes; a single read may return fewer bytes
	 * than this.
	 */
	private final int DOWNLOAD_BLOCK_LENGTH = 500 * 1024;  //将500k作为一个下载块
	
	AppInfo mAppInfo;
	Context mContext;
	int mFileLength;
	int mLoadSize;

	/**
	 * Volatile so that flags set by a controlling thread reach the download loop without locking.
	 */
	volatile boolean mbPause = false;
	volatile boolean mbCancel = false;
	
	/**
	 * Told to drop the app's URL once run finishes, whatever the outcome; it must be set before
	 * run, or run throws a NullPointerException at removeUrl.
	 */
	FileDownloadThreadInterface mFileDownloadThreadInterface;

	public FileDownloadThread(Context context, AppInfo appInfo){
		mAppInfo = appInfo;
		mContext = context;
		mToastHandler = new ToastHandler();
	}

	public void setDownloadThreadInterface(FileDownloadThreadInterface fileDownloadThreadInterface){
		mFileDownloadThreadInterface = fileDownloadThreadInterface;
	}
	
	/**
	 * Returns the path without an extension. The raw title is kept only if its ".apk" path
	 * resolves inside the APK directory; otherwise '/' and '\' become '_', so a title of "a/../x"
	 * becomes "a_.._x". A null title becomes the text "null".
	 */
	public static String getDownloadedApkPrePath(AppInfo appInfo){
		String prePath = DownloadService.FINAL_APKPATH+appInfo.titleString;
		if(isInsideApkDir(prePath+".apk"))
			return prePath;
		String name = String.valueOf(appInfo.titleString).replace('/', '_').replace('\\', '_');
		return DownloadService.FINAL_APKPATH+name;
	}

	private static boolean isInsideApkDir(String path){
		try{
			// The APK directory is taken as the parent of a dummy child "x", so it works whether
			// or not FINAL_APKPATH ends with a separator.
			File baseDir = new File(DownloadService.FINAL_APKPATH+"x").getAbsoluteFile().getParentFile();
			if(baseDir == null)
				return false;
			String base = baseDir.getCanonicalPath();
			// The trailing separator stops a sibling such as "/apks2/..." from matching the base
			// "/apks".
			if(!base.endsWith(File.separator))
				base += File.separator;
			return new File(path).getCanonicalPath().startsWith(base);
		} catch(IOException e){
			return false;
		}
	}
	
	/**
	 * Deletes only the finished ".apk", not a ".tmp" file, then resets the status and byte count
	 * and removes the download row.
	 */
	public static void deleteApk(Context context, AppInfo appInfo){
		String filePath = getDownloadedApkPrePath(appInfo)+".apk";
		File file = new File(filePath);
		file.delete();
		appInfo.nDownloadStatus = DBOpenHelper.DOWNLOAD_STATUS_NORMAL;
		appInfo.loadedSize = 0;
		DbFun.instance(context).removeDownload(appInfo);
		DownloadService.sendRefreshBroadCast(context, appInfo, true);
	}

	@Override
	public void run(){
		String filePath = FileDownloadThread.getDownloadedApkPrePath(mAppInfo);
		download2File(mContext, mAppInfo, filePath+".tmp");
		File fileTmp = new File(filePath+".tmp");
		mFileDownloadThreadInterface.removeUrl(mAppInfo.apkurlString);
		// Success needs a known size and an exact byte match; a short count from pause, cancel,
		// error or a non-206 reply falls to the else branch.
		if(mAppInfo.size > 0 && mAppInfo.loadedSize==mAppInfo.size){
			File file = new File(filePath+".apk");
			fileTmp.renameTo(file);
			PackageManager pm = mContext.getPackageManager();
			PackageInfo info = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_ACTIVITIES);
			// If the archive cannot be parsed, the earlier packageString is kept.
			if(info != null)
				mAppInfo.packageString = info.packageName;
			Debugs.e("star", "xxxxxxxx:pck:"+mAppInfo.packageString);

			mAppInfo.nDownloadStatus = DBOpenHelper.DOWNLOAD_STATUS_DOWNLOADED;
			DbFun.instance(mContext).updateDownloadData(mAppInfo);
			DownloadService.showDownloadMessageNotification(mContext, mAppInfo, file.getAbsolutePath());
			DownloadService.sendRefreshBroadCast(mContext, mAppInfo, false);
			DownloadService.sendInstallCommond(mContext, file.getAbsolutePath());
			new PostDownloadName().execute(mAppInfo.serverId+"");
		} else {
			// Cancel wins over pause when both are set. Cancel deletes the row and the ".tmp"
			// file. Pause keeps both, so a later run resumes with a Range request from the saved
			// loadedSize.
			mAppInfo.nDownloadStatus = DBOpenHelper.DOWNLOAD_STATUS_FAILED;
			if (mbCancel) {
				// 如果是主动删除的
				DownloadService.cancelNotification(mContext, mAppInfo);
				DbFun.instance(mContext).deleteAppinfo(mAppInfo);
				fileTmp.delete();
				DownloadService.sendRefreshBroadCast(mContext, mAppInfo, false);
			} else {
				if(mbPause){
					DownloadService.cancelNotification(mContext, mAppInfo);
					mAppInfo.nDownloadStatus = DBOpenHelper.DOWNLOAD_STATUS_PAUSE;
				}
				else
					DownloadService.showDownloadMessageNotification(mContext, mAppInfo, "");
				DbFun.instance(mContext).updateDownloadData(mAppInfo);
				DownloadService.sendRefreshBroadCast(mContext, mAppInfo, false);
			}
		}
	}

	/**
	 * Only sets the flag; the loop sees it after its next read. Neither flag is ever reset, so a
	 * paused or cancelled object stays stopped.
	 */
	public void stopDownload(){
		mbCancel = true;
	}
	
	public void pauseDownload(){
		mbPause = true;
	}
	
	private boolean checkAllowDownload(long apksize){
		return true;
	}

	public void download2File(Context context, AppInfo appInfo, String filePath){
		// The downloading status is saved and published before any network work.
		appInfo.nDownloadStatus = DBOpenHelper.DOWNLOAD_STATUS_DOWNLOADING;
		DbFun.instance(context).updateDownloadData(appInfo);
		DownloadService.showDownloadMessageNotification(context, appInfo, "");
		DownloadService.sendRefreshBroadCast(context, appInfo, false);
		
		HttpURLConnection conn = null;
		File file = null;
		RandomAccessFile raf = null;
		int respondCode = 0;
		FileOutputStream output = null;
		InputStream input = null;
		byte buffer[] = new byte[DOWNLOAD_BLOCK_LENGTH];
		int readLength = 0;
		try{
			file = new File(filePath);
			if(!file.getParentFile().exists())
				file.getParentFile().mkdirs();
			if(!file.exists())
				file.createNewFile();
			// With a known size the file is preallocated and the remaining bytes are requested.
			// For size 1000 and loadedSize 400 the header is "bytes=400-999". Any reply other than
			// 206 leaves loadedSize unchanged, so run reports failure.
			if(appInfo.size > 0){
				// size known: resume from loadedSize with a Range request
				raf = new RandomAccessFile(file, "rw");
				raf.setLength(appInfo.size);
				if(!checkAllowDownload(appInfo.size)){
					return;
				}
				raf.seek(appInfo.loadedSize);
				// openUrl returns null on error; the following setConnectTimeout then throws, and
				// the generic catch calls downloadFailed.
				conn = openUrl(context, appInfo.apkurlString);
				conn.setConnectTimeout(5000);
				conn.setReadTimeout(5000);
				
				conn.setRequestProperty("Range", "bytes=" + appInfo.loadedSize + "-" + (appInfo.size-1));
				respondCode = connect(conn);
				if(respondCode == 206){
					input = conn.getInputStream();
					int nCount = 0;
					long downtime = System.currentTimeMillis();
					while((readLength = input.read(buffer))!=-1){
						// The flags are checked after a read returns, so that last block is
						// dropped and loadedSize still equals the bytes written.
						if (mbCancel) {
							break;
						}
						if (mbPause) {
							break;
						}
						raf.write(buffer, 0, readLength);
						appInfo.loadedSize += readLength;
						nCount++;
						int per = (int) (appInfo.loadedSize*100/appInfo.size);
						// The counter resets once it exceeds 6, so progress is saved and broadcast
						// every 7th block; the 50 ms sleep also slows the loop.
						if(nCount > 6){
							nCount = 0;
							DbFun.instance(mContext).updateDownloadData(appInfo);
							DownloadService.showProgressNotification(context, appInfo, downtime);
							DownloadService.sendProgressBroadCast(context, appInfo);
						}
						Thread.sleep(50);
					}
				}
			}else{
				// size unknown: fetch the whole file from the start
				appInfo.loadedSize = 0;
				// With an unknown size the stream truncates the file and the count restarts at
				// zero.
				output = new FileOutputStream(file);

				conn = openUrl(context, appInfo.apkurlString);
				conn.setConnectTimeout(10000);
				conn.setReadTimeout(10000);
				respondCode = connect(conn);

				DownloadService.showDownloadMessageNotification(context, appInfo, "");

				if(respondCode == 200){
					// getContentLength gives -1 when the length is unknown; run then sees size <=
					// 0 and reports failure.
					appInfo.size = conn.getContentLength();
					long aviaSize = UrlGet.availableSize(context);
					if(appInfo.size > aviaSize){
						mToastHandler.showToast("内容卡已满，"+mAppInfo.titleString+"下载失败");
						return;
					}
					raf = new RandomAccessFile(file, "rw");
					raf.setLength(appInfo.size);
					if(!checkAllowDownload(appInfo.size)){
						return;
					}

					input = conn.getInputStream();
					int nCount = 0;
					long downtime = System.currentTimeMillis();
					while((readLength=input.read(buffer))!=-1){
						if (mbCancel) {
							break;
						}
						if(mbPause){
							break;
						}
						output.write(buffer, 0, readLength);
						appInfo.loadedSize += readLength;
						nCount++;
						if(nCount > 6){
							nCount = 0;
							DbFun.instance(mContext).updateDownloadData(appInfo);
							DownloadService.showProgressNotification(context, appInfo, downtime);
							DownloadService.sendProgressBroadCast(context, appInfo);
						}
						Thread.sleep(50);
					}
				}
			}
		} catch (SocketTimeoutException e) {
			downloadFailed(appInfo);
		} catch (IOException e) {
			downloadFailed(appInfo);
			e.printStackTrace();
		} catch(Exception e){
			downloadFailed(appInfo);
			e.printStackTrace();
		} finally{
			try {
				// A 404 reply sends no exception, so it is reported here; connect returns -1 for
				// I/O errors, not 404.
				if(respondCode == 404)
					downloadFailed(appInfo);
				if(input != null)
					input.close();
				if(conn != null)
					disconnect(conn);
				if(output != null)
					output.close();
				if(raf != null)
					raf.close();
			} catch(Exception e){
				e.printStackTrace();
			}
		}
		if (mbCancel) {
			mToastHandler.showToast(appInfo.titleString+"取消下载");
		}
	}

	/**
	 * The toast uses mAppInfo's title while the status changes go to the appInfo argument.
	 */
	void downloadFailed(AppInfo appInfo){
		mToastHandler.showToast(mAppInfo.titleString+"下载失败");
		appInfo.nDownloadStatus = DBOpenHelper.DOWNLOAD_STATUS_FAILED;
		DownloadService.showDownloadMessageNotification(mContext, appInfo, "");
		DbFun.instance(mContext).updateDownloadData(appInfo);
		DownloadService.sendRefreshBroadCast(mContext, appInfo, false);
	}

	/**
	 * On a mobile network the system's default HTTP proxy is used when both host and port are set.
	 * Any exception is printed and null is returned.
	 */
	public HttpURLConnection openUrl(Context context, String urlString){
		HttpURLConnection conn = null;
		try{
			URL url = new URL(urlString);
			ConnectivityManager cm = (ConnectivityManager) mContext
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = cm.getActiveNetworkInfo();
			
			if(ni != null){
				if(ni.getType() == ConnectivityManager.TYPE_MOBILE){
					String host = Proxy.getDefaultHost();
					int port = Proxy.getDefaultPort();
					if(host == null || port == -1){
						conn = (HttpURLConnection) url.openConnection();
					}
					else{
						InetSocketAddress addr = new InetSocketAddress(host, port);
						java.net.Proxy proxy = new java.net.Proxy(
								java.net.Proxy.Type.HTTP, addr);
						conn = (HttpURLConnection) url.openConnection(proxy);
					}
				}else{
					conn = (HttpURLConnection) url.openConnection();
				}
				conn.setDoInput(true);
			} else {
				conn = (HttpURLConnection) url.openConnection();
			}
		} catch(NullPointerException e){
			e.printStackTrace();
		} catch(MalformedURLException e){
			e.printStackTrace();
		} catch(IOException e){
			e.printStackTrace();
		}
		return conn;
	}
	
	/**
	 * Returns -1 for a null connection or an I/O failure, so callers compare it only with real
	 * HTTP codes.
	 */
	public static int connect(HttpURLConnection conn){
		int responCode = -1;
		if(conn != null){
			try{
				conn.connect();
				responCode = conn.getResponseCode();
			} catch(IOException e){
				e.printStackTrace();
			}
		}
		return responCode;
	}
	
	public void disconnect(HttpURLConnection conn){
		if(conn != null)
			conn.disconnect();
	}

	public interface FileDownloadThreadInterface{
		public void removeUrl(String url);
	}

	/**
	 * doInBackground just passes the server id on, so onPostExecute runs on the UI thread and
	 * starts an Ion POST that reports the download; the reply is ignored.
	 */
	class PostDownloadName extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			return params[0];
		};

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result != null) {
				Ion.with(
						mContext,
						"http://www.appstore.example/shouji/index.php")
						.setTimeout(5000).noCache()
						.setBodyParameter("m", "catlist")
						.setBodyParameter("c", "index")
						.setBodyParameter("a", "dwonhits")
						.setBodyParameter("id", result)
						.asJsonObject()
						.setCallback(new FutureCallback<JsonObject>() {
							@Override
							public void onCompleted(Exception e,
									JsonObject result2) {
							}
						});
			}
		}

	};
	ToastHandler mToastHandler;
	/**
	 * Message code 100 marks toast requests. showToast can be called from the download thread
	 * because the message is handled on this handler's Looper.
	 */
	public class ToastHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 100) {
				Toast.makeText(mContext, msg.obj + "", Toast.LENGTH_SHORT)
						.show();
			}
		}

		public void showToast(String string) {
			Message msg = new Message();
			msg.what = 100;
			msg.obj = string;
			sendMessage(msg);
		}
	};
}
