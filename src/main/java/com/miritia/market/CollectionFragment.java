/*
 * Shows the user's collected apps as a list whose rows let them download, pause, resume, install
 * or open each app, or delete it from the collection. onCreate gets the database helper and
 * registers a broadcast receiver, and onActivityCreated fills the adapter from the collection
 * table. Each collected record is swapped for its matching record from the full app table.
 * onResume loads the map of installed packages in the background, and getView uses that map plus
 * each AppInfo's download status to pick a row's label and click action. Broadcasts from the
 * download side change the cached AppInfo objects in the adapter, then update one row directly or
 * redraw the list.
 */
package com.miritia.market;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ellano.anwan.R;
import com.miritia.market.ctrl.Debugs;
import com.miritia.market.ctrl.DownloadService;
import com.miritia.market.ctrl.FileDownloadThread;
import com.miritia.market.ctrl.SDK11;
import com.miritia.market.ctrl.TypedListAdapter;
import com.miritia.market.ctrl.UrlGet;
import com.miritia.market.ctrl.XListView;
import com.miritia.market.db.DBOpenHelper;
import com.miritia.market.db.DbFun;
import com.miritia.market.member.AppInfo;
import com.miritia.market.member.NavedAppInfo;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class CollectionFragment  extends  BaseFragment{

	private XListView collection_listview;
	private TextView  collection_nodata;
	private HotAdapter adapter;
	private DbFun dbFun;
	private List<AppInfo> collectionAppInfos;	
	private int width;
	/**
	 * Package name to installed-app record, read by getView to decide whether a row shows the open
	 * action. It is replaced wholesale by InstallAsync and by the NAVAPP_ADD broadcast, never
	 * edited in place.
	 */
	HashMap<String, NavedAppInfo> mInstalledHashMap ;
	ProgressBroadcastReceiver mBroadcastReceiver;
	/**
	 * Intent extra key read by the NAVAPP_REMOVE branch of the receiver.
	 */
	static final String EXTRA_NAME = "EXTRA_NAME_INFO";
	
	/**
	 * Returns a fragment with an empty arguments bundle; the fragment reads nothing from it.
	 */
	public static CollectionFragment newInstance() {
		CollectionFragment f = new CollectionFragment();
		Bundle b = new Bundle();
		f.setArguments(b);
		return f;
	}
	
	public void onCreate( Bundle savedInstanceState)
	{
		super.onCreate( savedInstanceState);
		// The helper must exist before onActivityCreated, where bindview reads the collection from
		// it.
		dbFun = DbFun.instance(mContext);
		// Registration goes through getActivity(), so this needs the fragment to be attached. It
		// is paired with the unregister call in onDestroy, which must pass the same receiver
		// instance held in mBroadcastReceiver.
		registerProgressReceiver();
	}
	
	@Override
	public void onDestroy()
	{
		unregisterProgressReceiver();
		super.onDestroy();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) 
	{
		WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
		// The display width is kept so getView can give each row's left container this exact
		// width.
		width = wm.getDefaultDisplay().getWidth();
		View view = inflater.inflate(R.layout.collectionfragment_layout, null);
		findview(view);
		return view;
	}
	
	public void onActivityCreated( Bundle savedInstanceState) {
		super.onActivityCreated( savedInstanceState);
		bindview();
	}
	
	private void findview( View view){
		// Starts empty so the first onResume sees size 0 and loads the installed-app map.
		mInstalledHashMap = new HashMap<String, NavedAppInfo>();
		collection_listview = (XListView)view.findViewById(R.id.collection_listview);
		collection_nodata = (TextView)view.findViewById(R.id.collection_nodata);
	}
	
	private void bindview() {
		// Pull gestures are turned off because bindview loads the whole collection from the
		// database in one pass.
		collection_listview.setPullLoadEnable(false);
		collection_listview.setPullRefreshEnable(false);
		adapter = new HotAdapter( mContext);
		collection_listview.setAdapter(adapter);
		collection_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				AppInfo item = (AppInfo)adapter.getItem(position);
				DetailActivity.launch(mContext, item);	
			}
			
		});
		// Each collected entry is replaced by the full-table record with the same serverId, so
		// rows show that record's download status and sizes. Removing and re-adding at index i
		// keeps the list size fixed, so the loop bound stays valid.
		collectionAppInfos = dbFun.getCollectionAppInfos();
		int size = collectionAppInfos.size();
		if (size > 0 && collectionAppInfos != null) {
			for (int i = 0; i < size; i++) {
				AppInfo transAppInfo = transAppInfo(collectionAppInfos.get(i));
				collectionAppInfos.remove(i);
				collectionAppInfos.add(i, transAppInfo);
			}
			// Non-empty result: the list is shown and the empty-state text is hidden; otherwise
			// the reverse.
			adapter.setElements(collectionAppInfos);
			collection_listview.setVisibility(View.VISIBLE);
			collection_nodata.setVisibility(View.GONE);
		} else {
			collection_listview.setVisibility(View.GONE);
			collection_nodata.setVisibility(View.VISIBLE);
		}
	}
	
	public void onResume()
	{
		super.onResume();
		// Loads the installed map only while it is still empty. If the load returns an empty map,
		// every later resume loads it again.
		if(mInstalledHashMap.size() <= 0){
		InstallAsync task = new InstallAsync();
		// On API 11 and above the task goes through the SDK11 helper; below that it uses plain
		// execute.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
			SDK11.executeOnThreadPool(task);
		else
			task.execute();
		}
	}
	
	/**
	 * Listens for download progress, download state refresh, installed-app add and remove, and the
	 * APK-deleted-after-install action. The body of onReceive only handles the first four.
	 */
	void registerProgressReceiver(){
		mBroadcastReceiver = new ProgressBroadcastReceiver();
		final IntentFilter filter = new IntentFilter();
		filter.addAction("ANWAN_ACTION_PROGRESS");
		filter.addAction("ANWAN_ACTION_REFRESH");
		filter.addAction("ANWAN_ACTION_NAVAPP_ADD");
		filter.addAction("ANWAN_ACTION_NAVAPP_REMOVE");
		filter.addAction("ANWAN_ACTION_DELETAPK_AFTERINSTALL");
		getActivity().registerReceiver(mBroadcastReceiver, filter);
	}
	
	void unregisterProgressReceiver()
	{
		getActivity().unregisterReceiver(mBroadcastReceiver);
	}
	
	public class ProgressBroadcastReceiver extends BroadcastReceiver{
		public void onReceive(Context context, Intent intent) {
			if(intent == null)
				return;
			String actionString = intent.getAction();
			if(TextUtils.isEmpty(actionString))
				return;
			// Progress updates change a single visible row in place rather than redrawing the
			// whole list. The row is found by the APK URL tag that getView sets on the left
			// container.
			if(actionString.equals("ANWAN_ACTION_PROGRESS")){
				AppInfo info = intent.getParcelableExtra("ANWAN_EXTRA_DOWN_APPINFO");
				// Ignores progress with no bytes or no known total; this also keeps the division
				// below nonzero.
				if(info.loadedSize <= 0 ) 
					return;
				if(info.size <= 0) return;
				View convertView = collection_listview.findViewWithTag(info.apkurlString);
				if(convertView == null)
					return;
				
				ProgressBar progressView = (ProgressBar) convertView.findViewById(R.id.download_progressBar);
				TextView statusTextView = (TextView) convertView.findViewById(R.id.download_state_text);
				TextView hotfragment_item_progresstxt = (TextView) convertView.findViewById(R.id.hotfragment_item_progresstxt);
				int icount = adapter.getCount();
				// Copies the progress into the adapter's cached AppInfo with the same serverId, so
				// a later getView redraw shows the same numbers. Only the first match is updated.
				for(int i=0;i<icount;i++){
					AppInfo cacheAppInfo = (AppInfo)adapter.getItem(i);
					if(cacheAppInfo.serverId == info.serverId){
						cacheAppInfo.loadedSize = info.loadedSize;
						cacheAppInfo.size = info.size;
						cacheAppInfo.nDownloadStatus = info.nDownloadStatus;
						break;
					}
				}
				// Only the DOWNLOADING status changes the visible row here; other statuses only
				// update the cached object.
				if(info.nDownloadStatus == DBOpenHelper.DOWNLOAD_STATUS_DOWNLOADING){
					DecimalFormat df1 = new DecimalFormat("###.##%");
					float progres;
					
					Debugs.e("star", "ssssaaaa;"+info.nDownloadStatus+"   "+info.loadedSize+"   "+info.size);
					if(info.size != 0){
					// Fraction of bytes received, scaled to 0..100 for the bar. For example,
					// loadedSize 3,000,000 of size 4,000,000 gives 0.75, so progress is 75.
					progres = 1.0f*info.loadedSize/info.size;
					progressView.setProgress((int)(100*progres));
					hotfragment_item_progresstxt.setText(UrlGet.FormatFileSize(info.loadedSize)+"/"+info.sizeString);
					statusTextView.setText("暂停");
					statusTextView.setBackgroundResource(R.drawable.download_bg_green);
					}else{
						hotfragment_item_progresstxt.setText("0M");
						statusTextView.setText("暂停");
						statusTextView.setBackgroundResource(R.drawable.download_bg_green);
						progressView.setProgress(0);
					}
				}
			}else if(actionString.equals("ANWAN_ACTION_REFRESH")){
				// State changes such as finished, paused or failed are copied into the cached
				// item, and the list is redrawn so getView picks the row's new branch. The redraw
				// happens only when some item's serverId matched.
				AppInfo info = intent.getParcelableExtra("ANWAN_EXTRA_DOWN_APPINFO");
				boolean bUpdate = false;
				int icount = adapter.getCount();
				for(int i=0;i<icount;i++){
					AppInfo cacheAppInfo = (AppInfo)adapter.getItem(i);
					if(cacheAppInfo.serverId == info.serverId){
						Debugs.e("star", "xxxxxx:up in");
						//大小未知时只更新状态
						if(info.size != 0){
							cacheAppInfo.loadedSize = info.loadedSize;
							cacheAppInfo.size = info.size;
							if(!TextUtils.isEmpty(info.packageString)){
								cacheAppInfo.packageString = info.packageString;
								Debugs.e("star", "xxxxxx:update package:"+info.packageString);
							}
						}
						bUpdate = true;
						cacheAppInfo.nDownloadStatus = info.nDownloadStatus;
						break;
					}
				}
				if(bUpdate){
					adapter.notifyDataSetChanged();
				}
			}else if(actionString.equals("ANWAN_ACTION_NAVAPP_ADD")){
				// Takes the application's current installed map so rows for newly installed
				// packages switch to the open action.
				mInstalledHashMap = MyApplication.getInstance(mContext).getInstalledHashMap();
				adapter.notifyDataSetChanged();
			}else if(actionString.equals("ANWAN_ACTION_NAVAPP_REMOVE")){
				String packagenameStr = intent.getStringExtra(EXTRA_NAME);
				// Redraws the rows with the installed map unchanged.
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Rows are recycled, so getView resets every visibility, text and click listener on each call,
	 * in every status branch. Otherwise a reused row would keep the previous item's state.
	 */
	class HotAdapter extends TypedListAdapter<AppInfo>{
		List<String> necetypeStrings;
		boolean isnecessarry = false;
		public HotAdapter(Context context) {
			super(context);
		}
		
		/**
		 * Stores the list and redraws.
		 */
		public void setStrings(List<String> necetypeStrings) {
			this.necetypeStrings = necetypeStrings;
			notifyDataSetChanged();
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			
			ViewHolder viewHolder;
			
			if (convertView == null) {
				
				viewHolder = new ViewHolder();
				convertView = cInflater.inflate(
						R.layout.hotfragment_item, parent, false);
				
				viewHolder.hotfragment_hScrollView = (HorizontalScrollView) convertView.findViewById(R.id.hotfragment_hScrollView);
				viewHolder.dismiss = (Button) convertView.findViewById(R.id.update_dismiss_btn);
				viewHolder.hotfragment_item_progresstxt = (TextView) convertView.findViewById(R.id.hotfragment_item_progresstxt);
				viewHolder.app_information = convertView.findViewById(R.id.app_information);
				viewHolder.hotfragment_downinglayout = convertView.findViewById(R.id.hotfragment_downinglayout);
				viewHolder.hotTextView = (TextView) convertView.findViewById(R.id.app_hot);
				viewHolder.selectBox = (CheckBox) convertView.findViewById(R.id.app_selected);
				viewHolder.leftContainLayout = (LinearLayout) convertView.findViewById(R.id.item_button);
				viewHolder.hotfg_item_fir = (ImageView) convertView.findViewById(R.id.hotfg_item_fir);
				viewHolder.hotfg_item_gov = (ImageView) convertView.findViewById(R.id.hotfg_item_gov);
				viewHolder.hotfg_item_hot = (ImageView) convertView.findViewById(R.id.hotfg_item_hot);
				viewHolder.app_version = (TextView) convertView.findViewById(R.id.app_version);
				// The left container gets the full display width measured in onCreateView.
				viewHolder.leftContainLayout.setLayoutParams(new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT));
				viewHolder.thumbImageView = (ImageView) convertView.findViewById(R.id.app_icon);
				viewHolder.titleTextView = (TextView) convertView.findViewById(R.id.app_name);
				viewHolder.sizeTextView = (TextView) convertView.findViewById(R.id.app_size);
				viewHolder.rightContainLayout = (RelativeLayout) convertView.findViewById(R.id.donwload_button);
				viewHolder.progressView = (ProgressBar) convertView.findViewById(R.id.download_progressBar);
				viewHolder.statusTextView = (TextView) convertView.findViewById(R.id.download_state_text);
				viewHolder.deleteRelativeLayout = (RelativeLayout) convertView.findViewById(R.id.donwload_delete);
				viewHolder.hotfg_appdescription = (TextView) convertView.findViewById(R.id.hotfg_appdescription);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			final AppInfo info = (AppInfo) getItem(position);
			viewHolder.dismiss.setVisibility(View.VISIBLE);
			viewHolder.dismiss.setText("删除");
			// Deletes by the position captured when this row was bound: the item is removed from
			// the adapter and from the collection table. When the last item goes, the list is
			// hidden and the empty-state text is shown.
			viewHolder.dismiss.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					removeElement(position);
					dbFun.deleteCollectAppinfo(info);
					if(getElements().size() == 0){
						collection_listview.setVisibility(View.GONE);
						collection_nodata.setVisibility(View.VISIBLE);
					}
				}
			});
			// A recycled row may still be scrolled sideways from its last use, so it is reset to
			// the start.
			if(viewHolder.hotfragment_hScrollView.getScrollX() != 0){
				viewHolder.hotfragment_hScrollView.scrollTo(0, 0);
			}
			viewHolder.app_version.setVisibility(View.GONE);
			viewHolder.hotTextView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			if(info.description != null){
				viewHolder.hotfg_appdescription.setVisibility(View.VISIBLE);
				viewHolder.hotfg_appdescription.setText(info.description);
			}else{
				viewHolder.hotfg_appdescription.setVisibility(View.GONE);
			}
			 
			int hotCount=info.hotCount;
			
			// From 10000 up, the count is shown in units of 万: the whole part, a dot, then the
			// first two of the remainder's four digits, zero-padded. For example, 12345 gives 1 and
			// "2345", so "1.23万人安装"; 10500 gives 1 and "0500", so "1.05万人安装".
			if (hotCount>9999){
				int Count1=hotCount/10000;
				int Count2=info.hotCount%10000;
				String valueOf = String.format(Locale.US, "%04d", Count2);
				viewHolder.hotTextView.setText(Count1+"."+valueOf.substring(0, valueOf.length()/2)+"万人安装");
			}else{
				viewHolder.hotTextView.setText(hotCount+"人安装");
			}
			if (info.first==1) {
				viewHolder.hotfg_item_fir.setVisibility(View.VISIBLE);
			}else {
				viewHolder.hotfg_item_fir.setVisibility(View.GONE);
			}
			if (info.hot==1) {
				viewHolder.hotfg_item_hot.setVisibility(View.VISIBLE);
			}else {
				viewHolder.hotfg_item_hot.setVisibility(View.GONE);
			}
			
			if (info.official==1) {
				viewHolder.hotfg_item_gov.setVisibility(View.VISIBLE);
			} else {
				viewHolder.hotfg_item_gov.setVisibility(View.GONE);
			}
			viewHolder.deleteRelativeLayout.setVisibility(View.GONE);
			viewHolder.titleTextView.setText(info.titleString);
			viewHolder.sizeTextView.setText(info.sizeString);
			UrlGet.loadRoundImage(mContext, viewHolder.thumbImageView, info.thumbUrlString);
			viewHolder.selectBox.setVisibility(View.GONE);
			viewHolder.leftContainLayout.setOnClickListener(new View.OnClickListener() {				
				public void onClick(View v) {
					DetailActivity.launch(getActivity(),info);
				}
			});
			
			// containsKey is checked first, so navAppInfo is only dereferenced when the package is
			// in the map. An installed copy whose version differs from the listed one falls
			// through to the download-status branches.
			NavedAppInfo navAppInfo = mInstalledHashMap.get(info.packageString);
			// The APK URL tag is how the progress broadcast finds this row with findViewWithTag.
			viewHolder.leftContainLayout.setTag(info.apkurlString);
			if(mInstalledHashMap.containsKey(info.packageString) && info.versionString.equals(navAppInfo.versionString)) {
				viewHolder.hotfragment_downinglayout.setVisibility(View.GONE);
				viewHolder.app_information.setVisibility(View.VISIBLE);
				viewHolder.statusTextView.setText("启动");
				viewHolder.statusTextView.setTextColor(0xff58aa0c);
				viewHolder.statusTextView.setBackgroundResource(R.drawable.download_bg_green);
				viewHolder.rightContainLayout.setOnClickListener(new View.OnClickListener() {				
					public void onClick(View v) {
						UrlGet.openApp(mContext, info.packageString);
					}
				});
			}else if(info.nDownloadStatus == DBOpenHelper.DOWNLOAD_STATUS_DOWNLOADED){
				viewHolder.hotfragment_downinglayout.setVisibility(View.GONE);
				viewHolder.app_information.setVisibility(View.VISIBLE);
				viewHolder.statusTextView.setText("安装");
				viewHolder.statusTextView.setTextColor(0xff58aa0c);
				viewHolder.statusTextView.setBackgroundResource(R.drawable.download_bg_green);
				viewHolder.rightContainLayout.setOnClickListener(new View.OnClickListener() {				
					public void onClick(View v) {
						String fullpath = FileDownloadThread.getDownloadedApkPrePath(info)+".apk";
						File file = new File(fullpath);
						if(file.exists()){
							DownloadService.installDownload(mContext, fullpath);//安装apk
						}else{//重新下载
							Toast.makeText(mContext, "安装包已丢失，请重新下载", Toast.LENGTH_SHORT).show();
							info.nDownloadStatus = DBOpenHelper.DOWNLOAD_STATUS_NORMAL;
							adapter.notifyDataSetChanged();
							DbFun.instance(mContext).updateDownloadData(info);
						}
					}
				});
			}else if(info.nDownloadStatus == DBOpenHelper.DOWNLOAD_STATUS_DOWNLOADING || info.nDownloadStatus == DBOpenHelper.DOWNLOAD_STATUS_WAIT){
				viewHolder.hotfragment_downinglayout.setVisibility(View.VISIBLE);
				viewHolder.app_information.setVisibility(View.GONE);
				viewHolder.statusTextView.setText("暂停");
				viewHolder.statusTextView.setTextColor(0xff58aa0c);
				viewHolder.statusTextView.setBackgroundResource(R.drawable.download_bg_green);
				float progres;
				
				if(info.size == 0){
					progres = 0;
				}
				else{
					progres = 1.0f*info.loadedSize/info.size;
				}
				DecimalFormat df1 = new DecimalFormat("###.##%");
				viewHolder.progressView.setProgress((int)(100*progres));
				viewHolder.hotfragment_item_progresstxt.setText(UrlGet.FormatFileSize(info.loadedSize)+"/"+info.sizeString);
				viewHolder.rightContainLayout.setOnClickListener(new View.OnClickListener() {				
					public void onClick(View v) {
						// Pauses by APK URL and also cancels this item's notification.
						DownloadService.pauseDownload(info.apkurlString);
						DownloadService.cancelNotification(mContext, info);
					}
				});
				if(info.size == 0)
					viewHolder.statusTextView.setText("等待下载");
			}else if(info.nDownloadStatus == DBOpenHelper.DOWNLOAD_STATUS_PAUSE || info.nDownloadStatus == DBOpenHelper.DOWNLOAD_STATUS_FAILED){
				viewHolder.hotfragment_downinglayout.setVisibility(View.VISIBLE);
				viewHolder.app_information.setVisibility(View.GONE);
				// Same zero-size guard as above. For example, 512 of 2048 bytes gives 0.25, which
				// is drawn as 25.
				float progres = info.size == 0 ? 0 : 1.0f*info.loadedSize/info.size;
				DecimalFormat df1 = new DecimalFormat("###.##%");
				viewHolder.progressView.setProgress((int)(100*progres));
				viewHolder.hotfragment_item_progresstxt.setText(UrlGet.FormatFileSize(info.loadedSize)+"/"+info.sizeString);
				viewHolder.statusTextView.setText("继续");
				viewHolder.statusTextView.setTextColor(0xff6e6e6e);
				viewHolder.statusTextView.setBackgroundResource(R.drawable.download_bg_black);
				viewHolder.rightContainLayout.setOnClickListener(new View.OnClickListener() {				
					public void onClick(View v) {
						DownloadService.sendDownloadCommond(mContext, info, true);
					}
				});
			}else if(info.nDownloadStatus == DBOpenHelper.DOWNLOAD_STATUS_NORMAL){
				viewHolder.hotfragment_downinglayout.setVisibility(View.GONE);
				viewHolder.app_information.setVisibility(View.VISIBLE);
				viewHolder.statusTextView.setText("下载");
				viewHolder.statusTextView.setTextColor(0xff58aa0c);
				viewHolder.statusTextView.setBackgroundResource(R.drawable.download_bg_green);
				viewHolder.rightContainLayout.setOnClickListener(new View.OnClickListener() {				
					@Override
					public void onClick(View v) {
						DownloadService.sendDownloadCommond(mContext, info, true);
					}
				});
			}
			return convertView;
		}
	
		/**
		 * Caches the row's child views once per inflated row; getView fetches it back through the
		 * row's tag.
		 */
		class ViewHolder {
			TextView titleTextView;
			TextView sizeTextView;
			TextView hotTextView;
			TextView statusTextView;
			TextView app_version;
			CheckBox selectBox;
			ImageView thumbImageView;
			TextView hotfragment_item_progresstxt;
			RelativeLayout deleteRelativeLayout,rightContainLayout;
			ProgressBar progressView;
			LinearLayout leftContainLayout;
			ImageView hotfg_item_fir,hotfg_item_gov,hotfg_item_hot;
			View app_information,hotfragment_downinglayout;
			Button dismiss;
			HorizontalScrollView hotfragment_hScrollView;
			TextView hotfg_appdescription;
		}
	}
	
	/**
	 * Compares serverIds as strings against every row of the full app table, and returns the last
	 * matching record. With no match the original record comes back unchanged. The full table is
	 * read again on each call, so bindview reads it once for each collected item.
	 */
	private AppInfo transAppInfo(AppInfo appInfo) {
		AppInfo temInfo = appInfo;
		ArrayList<AppInfo> allAppInfos = dbFun.getAllAppInfos();
		int size = allAppInfos.size();
		String serverIdString = appInfo.serverId + "";
		for (int i = 0; i < size; i++) {
			String serverId = allAppInfos.get(i).serverId + "";
			if (serverIdString.equals(serverId)) {
				temInfo = allAppInfos.get(i);
			}
		}
		return temInfo;
	}

	class InstallAsync extends  AsyncTask<Void, Void, HashMap<String, NavedAppInfo> >{
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		/**
		 * Runs off the UI thread, so reading the installed map does not block drawing.
		 */
		protected HashMap<String, NavedAppInfo>  doInBackground(Void... params) {
			return MyApplication.getInstance(mContext).getInstalledHashMap();
		}

		@Override
		protected void onPostExecute(HashMap<String, NavedAppInfo>  result) {
			super.onPostExecute(result);
			// onPostExecute runs on the UI thread. Swapping the map and redrawing here keeps
			// getView from reading it mid-update.
			mInstalledHashMap = result;
			adapter.notifyDataSetChanged();
		}
	}
	
}
