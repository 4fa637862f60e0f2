/*
 * Shows a list of apps in one of three modes chosen by the fragment arguments: a paged server list
 * with an optional banner header, a list of download records read from the local database, or an
 * upgrade list. The upgrade list is built by posting the installed packages and their versions to
 * an update URL. Server JSON goes through getAppInfosByJsonArray, which merges in each item's
 * download state from DbFun, and HotAdapter then picks each row's button from the installed-app
 * map and the download status. A ProgressBroadcastReceiver, registered in onCreate and
 * unregistered in onDestroy, patches the cached items when progress, refresh, install, uninstall
 * or apk-delete broadcasts arrive. Calls must follow the lifecycle: onCreate reads the arguments,
 * onCreateView builds the adapter, and onActivityCreated starts the first load.
 */
package com.miritia.market;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.viewpagerindicator.IconPageIndicator;
import com.viewpagerindicator.IconPagerAdapter;
import com.ellano.anwan.R;
import com.miritia.market.EmptyViewManager.EmptyStyle;
import com.miritia.market.ctrl.ChildViewPager;
import com.miritia.market.ctrl.ChildViewPager.OnSingleTouchListener;
import com.miritia.market.ctrl.Debugs;
import com.miritia.market.ctrl.DownloadService;
import com.miritia.market.ctrl.FileDownloadThread;
import com.miritia.market.ctrl.SDK11;
import com.miritia.market.ctrl.TypedListAdapter;
import com.miritia.market.ctrl.UrlGet;
import com.miritia.market.ctrl.UrlNewGet;
import com.miritia.market.ctrl.XListView;
import com.miritia.market.db.DBOpenHelper;
import com.miritia.market.db.DbFun;
import com.miritia.market.member.AppInfo;
import com.miritia.market.member.NavedAppInfo;
import com.miritia.market.util.MyACache;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

import net.tsz.afinal.FinalBitmap;

/**
 * Implements the XListView listener, so pull-down reaches refreshData, pull-up reaches goNextPage,
 * and the start of a pull-down recalculates the refresh time shown.
 */
public class HotFragmentUpdate extends BaseFragment implements XListView.IXListViewListener{

	/**
	 * Switches the list area between the loading, no-data, retry and normal states; in the retry
	 * state, its retry action calls refreshData.
	 */
	EmptyViewManager mEmptyViewManager;
	
	HotAdapter mAdapter;
	XListView mListView;
	
	View mHeadView;
	ChildViewPager mHeadViewPager;
	HeadAdapter headAdapter;
	IconPageIndicator mIconPageIndicator;
	
	TextView mHeadTitleTextView;
	TextView mHeadTagTextView;
	TextView main_number;

	/**
	 * Snapshot of every download row in the database, reloaded on each call to
	 * getAppInfosByJsonArray.
	 */
	ArrayList<AppInfo> mDbAppInfos;
	
    private DbFun dbFun ;
    /**
     * These header views are static, so the instance that last ran createHeadView owns them; they
     * stay null until a header has been built, which is why showUpdataApp and UpgradeNumAsync
     * check them before use.
     */
    public static LinearLayout headview_scrview_lin;
    private FinalBitmap finalBitmap;
	private View headview_allgone;
    public static TextView headview_updatanum_tv;
    public static View headview_updata_layout;
    private TextView headview_allupdata;
    UpgradeInterface mUpgradeInterface;

 	private MyACache myACache;
	/**
	 * Installed apps keyed by package name; getView reads it to decide between the upgrade, launch
	 * and download buttons.
	 */
	HashMap<String, NavedAppInfo> mInstalledHashMap;
	/**
	 * EXTRA_NAME and EXTRA_NAME_INFO hold the same key string, so an extra written under either
	 * one is read by the other.
	 */
	static final String EXTRA_NAME = "EXTRA_NAME_INFO";
	static final String EXTRA_NAME_INFO = "EXTRA_NAME_INFO";
	
	/**
	 * Argument keys written by newInstance and read back in onCreate; nothing here writes
	 * EXTRA_WHITEBG, so it stays false unless a caller puts it into the bundle itself.
	 */
	public static String EXTRA_URL = "EXTRA_URL";
	public static String EXTRA_CANREFRESH = "EXTRA_CANREFRESH";
	public static String EXTRA_ISDOWNLOADMODE = "EXTRA_ISDOWNLOADMODE";
	public static String EXTRA_UPGRADEMODE = "EXTRA_UPGRADEMODE";
	public static String EXTRA_HASHEAD = "EXTRA_HASHEAD";
	public static String EXTRA_WHITEBG = "EXTRA_WHITEBG";
	String mUrlString;
	boolean mbCanRefresh;
	boolean mbDownloadMode;
	boolean mbUpgradeMode;
	boolean mbHasHead;
	boolean mbWhiteBg; 
	ProgressBroadcastReceiver mBroadcastReceiver;
	
	/**
	 * Rows ticked in edit mode, keyed by AppInfo.serverId, so one app counts once however many
	 * times it is tapped.
	 */
	HashMap<Long, AppInfo> mCheckedHashSet;
	boolean mbEditMode = false;
	
	/**
	 * Pages are 1-based; pull-up loading stays enabled only while mPageIndex is below mPageCount.
	 */
	int mPageIndex = 1;
	int mPageCount = 1;
	
	private int width;
	UpgradeAsync task;
	/**
	 * Shortcut for the common case: upgrade mode and header both off.
	 */
	public static HotFragmentUpdate newInstance(String urlString, boolean canRefresh , boolean bDownloadMode)
	{
		return newInstance(urlString, canRefresh, bDownloadMode, false, false);
	}
	/**
	 * onCreate reads these arguments through getArguments() with no null check, so the fragment
	 * has to be created here, or with a bundle that uses the same keys.
	 */
	public static HotFragmentUpdate newInstance(String urlString, boolean canRefresh , boolean bDownloadMode, boolean bUpgradMode, boolean hasHead)
	{
		HotFragmentUpdate f = new HotFragmentUpdate();
		Bundle b = new Bundle();
		b.putString(EXTRA_URL, urlString);
		b.putBoolean(EXTRA_CANREFRESH, canRefresh);
		b.putBoolean(EXTRA_ISDOWNLOADMODE, bDownloadMode);
		b.putBoolean(EXTRA_UPGRADEMODE, bUpgradMode);
		b.putBoolean(EXTRA_HASHEAD, hasHead);
		f.setArguments(b);
		return f;
	}

	/**
	 * Turning edit mode on replaces the checked map with an empty one, so earlier ticks are
	 * dropped; turning it off keeps the map. mAdapter must already exist, so call this only after
	 * onCreateView.
	 */
	public void setEditMode(boolean bEditMode)
	{
		mbEditMode = bEditMode;
		if (bEditMode)
		{
			this.mCheckedHashSet = new HashMap<Long, AppInfo>();
		}
		
		mAdapter.notifyDataSetChanged();
	}
	
	public int getSelectedCount()
	{
		Debugs.e("star", "xxxxx:" + mCheckedHashSet.size());
		return mCheckedHashSet.size();
	}
	
	/**
	 * deleteItem removes rows from the adapter but leaves mCheckedHashSet alone, so the map is not
	 * changed while this loop iterates over it.
	 */
	public void confirmDelete()
	{
		for (AppInfo info : mCheckedHashSet.values())
		{
			deleteItem(info);
		}
		
	}
	
	/**
	 * Pull-to-refresh defaults to true and the other flags to false. The receiver is registered
	 * here so that it pairs with the unregister in onDestroy.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mUrlString = this.getArguments().getString(EXTRA_URL);
		mbCanRefresh = this.getArguments().getBoolean(EXTRA_CANREFRESH, true);
		mCheckedHashSet = new HashMap<Long, AppInfo>();
		mbDownloadMode = this.getArguments().getBoolean(EXTRA_ISDOWNLOADMODE, false);
		mbUpgradeMode = this.getArguments().getBoolean(EXTRA_UPGRADEMODE, false);
		mbHasHead = this.getArguments().getBoolean(EXTRA_HASHEAD, false);
		mbWhiteBg = getArguments().getBoolean(EXTRA_WHITEBG, false);
		registerProgressReceiver();
		initdata();
	}
	/**
	 * The "marketacache" cache holds the "dis" entry, the comma-separated list of packages whose
	 * upgrades the user dismissed.
	 */
	private void initdata() {
		myACache = MyACache.get(mContext, "marketacache");
		dbFun = DbFun.instance(mContext);
		finalBitmap = FinalBitmap.create(mContext);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The screen width is stored because getView uses it in upgrade mode to fix the width of
		// each row's left container.
		WindowManager wm = (WindowManager) getActivity().getSystemService(
				Context.WINDOW_SERVICE);
		width = wm.getDefaultDisplay().getWidth();
		View view = inflater.inflate(R.layout.hotfragment, container, false);
		
		findView(view);
		
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		bindView();
	}
	
	/**
	 * The adapter is created here but attached later, in bindView, in refreshData or in the
	 * network callback, depending on the mode.
	 */
	void findView(View view)
	{
		mInstalledHashMap = MyApplication.getInstance(mContext).getInstalledHashMap();
		mAdapter = new HotAdapter(mContext);
		
		mListView = (XListView)view.findViewById(R.id.hot_list);
		
		// The empty message reads "no download records" in download mode and "no related data"
		// otherwise.
		mEmptyViewManager = new EmptyViewManager(view, mListView);
		if (mbDownloadMode)
		{
			mEmptyViewManager.setNoDataDefault("无下载记录");
		}
		else
		{
			mEmptyViewManager.setNoDataDefault("暂无相关数据");
		}
		
		mEmptyViewManager.setEmptyInterface(new EmptyViewManager.EmptyInterface() {
			
			@Override
			public void doRetry() {
				HotFragmentUpdate.this.refreshData();
			}
		});
	}
	
	/**
	 * Download mode loads the whole list from the database, so load-more is turned off. The other
	 * modes go through refreshData, which runs UpgradeAsync in upgrade mode and a network fetch
	 * otherwise.
	 */
	void bindView()
	{
		mListView.setPullRefreshEnable(mbCanRefresh);
		mListView.setPullLoadEnable(true);
		mListView.setXListViewListener(this);
	
		if (mbDownloadMode)
		{
			mListView.setAdapter(mAdapter);
			mListView.setPullLoadEnable(false);
			
			DownLoadedAsync task = new DownLoadedAsync();
            // On Honeycomb and later the task goes through SDK11.executeOnThreadPool; older
            // versions use plain execute.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				SDK11.executeOnThreadPool(task);
			} else {
				task.execute();
			}
		}
		else
		{
			this.refreshData();
		}
	}
	
	/**
	 * Cancels any download for the apk URL, deletes the apk file, and drops the row; the empty
	 * view switches to no-data once the last row is gone. The entry in mCheckedHashSet is not
	 * removed.
	 */
	void deleteItem(final AppInfo info)
	{
		DownloadService.cancelDownload(info.apkurlString);
		FileDownloadThread.deleteApk(mContext, info);
		Debugs.e("star", "before:" + mAdapter.getElements().size());
		mAdapter.removeObject(info);
		Debugs.e("star", "after:" + mAdapter.getElements().size());
		mAdapter.notifyDataSetChanged();
		Debugs.e("star", "de;ete");
		if (mAdapter.getElements().size() == 0)
		{
			mEmptyViewManager.setType(EmptyStyle.EmptyStyle_NODATA);
		}
		else
		{
			mEmptyViewManager.setType(EmptyStyle.EmptyStyle_NORMAL);
		}
	}
	
	public void setUpgradeInterface(UpgradeInterface upgradeInterface)
	{
		mUpgradeInterface = upgradeInterface;
	}
	
	/**
	 * 得到数据集合
	 */
	public ArrayList<AppInfo> getAppInfosByJsonArray(JsonArray datas)
	{
		// For each JSON object an AppInfo is built. If a database row has the same serverId, its
		// status, loadedSize, size and package are copied over, so the list reflects downloads
		// already in progress. Example: server item 42 with database row 42 paused at 3 MB of 10
		// MB is shown as paused at 30%.
		int count = datas.size();
		ArrayList<AppInfo> arrayList = new ArrayList<AppInfo>();
		// 从数据库中取出所有已经下载的数据
		mDbAppInfos = DbFun.instance(mContext).getAllAppInfos();
		for (int i = 0; i < count; i++) {
			JsonObject itemJsonObject = datas.get(i).getAsJsonObject();
			AppInfo info = AppInfo.getAppInfoByJsonObject(itemJsonObject);
			// 判断当前的appinfo是否是已经下载的app
			for (int j = 0; j < mDbAppInfos.size(); j++) {
				AppInfo dbinfo = mDbAppInfos.get(j);
				if (dbinfo.serverId == info.serverId) {// 从已经下载的app中取出该条数据
					info.nDownloadStatus = dbinfo.nDownloadStatus;
					info.loadedSize = dbinfo.loadedSize;
					info.size = dbinfo.size;
					info.packageString = dbinfo.packageString;
					break;
				}
			}
			arrayList.add(info);
		}
		return arrayList;
	}
	
	public void refreshData()
	{
		// A refresh always starts again from page 1.
		String pageString = String.format(UrlGet.URL_DATA_PAGE, 1);
		String urlString = mUrlString + pageString;
		Debugs.e("star", "url:" + urlString);

		// In upgrade mode the adapter is attached before the task starts, so the list is in place
		// when UpgradeAsync fills it.
		if (mbUpgradeMode)
		{
			mListView.setAdapter(mAdapter);
			task = new UpgradeAsync();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				SDK11.executeOnThreadPool(task);
			} else {
				task.execute();
			}
		}
		else
		{
			// The loading state is shown only when there are no rows, so a pull-to-refresh over
			// existing rows does not hide them.
			if (mAdapter.getCount() == 0)
			{
				mEmptyViewManager.setType(EmptyStyle.EmptyStyle_LOADING);
			}
			
			Ion.with(mContext)
			.load(urlString)
			.setTimeout(15000)
			.noCache()
			.asJsonObject()
			.setCallback(new FutureCallback<JsonObject>() {
			    @Override
			    public void onCompleted(Exception exception, JsonObject result) {

			    	// The state is reset to normal first; the branches below move it to no-data or
			    	// retry only when the adapter is empty.
			    	mEmptyViewManager.setType(EmptyStyle.EmptyStyle_NORMAL);
			    	if (exception == null)
			    	{
			    		// If "data" is missing or JSON null, the old rows and page count are kept.
			    		JsonElement jsonElement = result.get("data");
						if (jsonElement != null && !jsonElement.isJsonNull())
						{
							JsonArray datas = result.get("data").getAsJsonArray();
						    ArrayList<AppInfo> arrayList = getAppInfosByJsonArray(datas);
						    mAdapter.setElements(arrayList);
							mPageIndex = 1;
							// Example: with pagecount 3, pull-up loading is enabled because 1 < 3.
							mPageCount = result.get("pagecount").getAsInt();
							mListView.setPullLoadEnable(mPageIndex < mPageCount);
							// Only fragments created with a header read the "head" array, which is
							// parsed the same way as the list.
							if (mbHasHead)
							{
								JsonArray headarray = result.get("head").getAsJsonArray();
								ArrayList<AppInfo> headArrayList = getAppInfosByJsonArray(headarray);
								createHeadView(headArrayList);
							}
							// The adapter is set again after createHeadView because older ListView
							// versions accept header views only before an adapter is set.
							mListView.setAdapter(mAdapter);
						}
			    		if (mAdapter.getCount() == 0)
			    		{
			    			mEmptyViewManager.setType(EmptyStyle.EmptyStyle_NODATA);
			    		}
			    	}
			    	else
			    	{
			    		if (mAdapter.getCount() == 0)
			    		{
			    			mEmptyViewManager.setType(EmptyStyle.EmptyStyle_RETRY);
			    		}
			    	}
			    	
			    	// When there is only one page, this turns pull-up loading off. On a failed
			    	// request the page counters are left unchanged.
			    	onLoad(mPageIndex == mPageCount);
			    }

			});
		}
	}
	
	/**
	 * Asks for mPageIndex + 1 and moves the index only on success, so a failed request makes the
	 * next pull-up retry the same page. Example: index 2, count 3 requests page 3; after it
	 * arrives 3 == 3 and pull-up loading is turned off.
	 */
	public void goNextPage()
	{
		final int nextpage = mPageIndex + 1;
		String pageString = String.format(UrlGet.URL_DATA_PAGE, nextpage);
		String urlString = mUrlString + pageString;

        Ion.with(mContext)
        .load(urlString)
        .setTimeout(15000)
        .noCache()
    	.asJsonObject()
    	.setCallback(new FutureCallback<JsonObject>() {
		    @Override
		    public void onCompleted(Exception exception, JsonObject result) {
		    	if (exception == null)
		    	{
		    		JsonArray datas = result.getAsJsonArray("data");
					ArrayList<AppInfo> arrayList = getAppInfosByJsonArray(datas);
					mAdapter.addElements(arrayList);
					mPageIndex = nextpage;
					if (mPageIndex == mPageCount)
					{
						mListView.setPullLoadEnable(false);
					}
		    	}
		    	
		    	// Passes false because the last-page case has already been handled above.
		    	onLoad(false);
		    }
		});
	}
	
	/**
	 * Stops both the refresh and the load-more indicators and stamps the current time as the last
	 * refresh. bLast also turns load-more off.
	 */
	private void onLoad(boolean bLast) {
        mListView.stopRefresh();
        mListView.stopLoadMore();
        String currentString = UrlGet.formatTime(System.currentTimeMillis());
        mListView.setRefreshTime(currentString);
        if (bLast)
        {
        	mListView.setPullLoadEnable(false);
        }
	}
	
	/**
	 * An empty or null list returns at once, so no header is built without items. The first call
	 * inflates the header, adds it to the list and fills the static header fields; later calls
	 * only swap in the new data. The listeners below are attached again on every call, so they
	 * capture the latest headArrayList.
	 */
	void createHeadView(final ArrayList<AppInfo> headArrayList)
	{
		if (headArrayList == null || headArrayList.size() == 0)
		{
			return;
		}
		if (mHeadView == null)
		{
			mHeadView = LayoutInflater.from(mContext).inflate(R.layout.headview, null);
			mListView.addHeaderView(mHeadView);
			mHeadTitleTextView = (TextView) mHeadView.findViewById(R.id.headtitle);
			this.mHeadTagTextView = (TextView) mHeadView.findViewById(R.id.head_tag);
			headAdapter = new HeadAdapter(getChildFragmentManager());
			headAdapter.setDatas(headArrayList);

			mHeadViewPager = (ChildViewPager) mHeadView.findViewById(R.id.headpager);
			headview_scrview_lin = (LinearLayout) mHeadView.findViewById(R.id.headview_scrview_lin);
			headview_updatanum_tv = (TextView) mHeadView.findViewById(R.id.headview_updatanum_tv);
			headview_updata_layout = (View) mHeadView.findViewById(R.id.headview_updata_layout);
			headview_allgone = (View) mHeadView.findViewById(R.id.headview_allgone);
			headview_allupdata = (TextView) mHeadView.findViewById(R.id.headview_allupdata);
			mHeadViewPager.setAdapter(headAdapter);

			mIconPageIndicator = (IconPageIndicator) mHeadView.findViewById(R.id.headindicator);
			mIconPageIndicator.setViewPager(mHeadViewPager);
			
			int currentIndex;
			// If the new list is shorter than the pager position, the title falls back to the last
			// item. Example: pager on item 4 with a new list of 3 shows the title of item 2.
			if (this.mHeadViewPager.getCurrentItem() > headArrayList.size() - 1)
			{
				currentIndex = headArrayList.size() - 1;
			}
			else
			{
				currentIndex = mHeadViewPager.getCurrentItem();
			}
			this.changeHeaderStatus(headArrayList.get(currentIndex));
		}
		else
		{
			this.headAdapter.setDatas(headArrayList);
			headAdapter.notifyDataSetChanged();
			mIconPageIndicator.notifyDataSetChanged();
			
			int currentIndex;
			if (this.mHeadViewPager.getCurrentItem() > headArrayList.size() - 1)
			{
				currentIndex = headArrayList.size() - 1;
			}
			else
			{
				currentIndex = mHeadViewPager.getCurrentItem();
			}
			this.changeHeaderStatus(headArrayList.get(currentIndex));
		}
		
		// 隐藏头部可更新应用栏
		headview_allgone.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				headview_updata_layout.setVisibility(View.GONE);
			}
		});
		mIconPageIndicator.setOnPageChangeListener(new OnPageChangeListener() {


			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
				
			}

			@Override
			public void onPageSelected(int position) {
				// Keeps the title under the banner in step with the page the indicator reports.
				AppInfo info = headArrayList.get(position);
				changeHeaderStatus(info);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
		});
		
		mHeadViewPager.setOnSingleTouchListener(new OnSingleTouchListener() {
			
			@Override
			public void onSingleTouch() {
				// A headType of 0 opens the app detail screen; any other value opens
				// SpecialActivity with a topic URL built from the serverId.
				AppInfo info = headArrayList.get(mHeadViewPager.getCurrentItem());
				if (info.headType == 0)
				{
					DetailActivity.launch(mContext, info);
				}
				else
				{
					String urlString = UrlGet.URL_DATA_TOPIC + info.serverId;
					
					SpecialActivity.launch(mContext, info.titleString, urlString);
				}
			}
		});
		
		// 显示到头部的updata后面
        ArrayList<AppInfo> updataAppInfos = dbFun.getUpdataAppInfos();
		// Upgrade rows already stored in the database are shown at once; only when there are none
		// does UpgradeNumAsync ask the server.
		if (updataAppInfos.size() > 0)
		{	
			this.showUpdataApp(updataAppInfos);
		}
		else
		{
			UpgradeNumAsync numAsync = new UpgradeNumAsync();
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				SDK11.executeOnThreadPool(numAsync);
			} else {
				numAsync.execute();
			}
		}
		
		
        //一键更新
		headview_allupdata.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The stored upgrade list is read again at click time, so apps dismissed since the
				// header was built are left out; each remaining app goes to
				// DownloadService.sendDownloadCommond.
				ArrayList<AppInfo> updataAppInfos = dbFun.getUpdataAppInfos();
				for (int i = 0 ; i<updataAppInfos.size();i++)
				{
					DownloadService.sendDownloadCommond(mContext,
							updataAppInfos.get(i), true);
				}
			}
		});
	}
	
	/**
	 * The tag view is always hidden; only the title changes with the selected page.
	 */
	void changeHeaderStatus(AppInfo info)
	{
		this.mHeadTitleTextView.setText(info.titleString);
		mHeadTagTextView.setVisibility(View.GONE);
	}

	@Override
	public void onRefresh() {
		this.refreshData();
	}

	@Override
	public void onLoadMore() {
		this.goNextPage();
	}

	/**
	 * Lets XListView update its time display before a pull-down begins.
	 */
	@Override
	public void onStartPullDown() {
		this.mListView.calculateTime();
	}
	
	public void manualRefresh()
	{
		this.mListView.manualRefresh();
	}


	/**
	 * Outside download and upgrade modes, an empty installed map is reloaded in the background so
	 * rows can show their launch and upgrade buttons.
	 */
	@Override
	public void onResume() {
		super.onResume();

        if (!mbDownloadMode)
        {
        	if ( !mbUpgradeMode&&
        			mInstalledHashMap.size() == 0 )
        	{
        		InstallAsync task = new InstallAsync();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
    				SDK11.executeOnThreadPool(task);
    			} else {
    				task.execute();
    			}
        	}
        }
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	/**
	 * Must pair with the register in onCreate; both use getActivity(), so the fragment has to be
	 * attached to an activity at both points.
	 */
	@Override
	public void onDestroy() {
		unregisterProgressReceiver();
		super.onDestroy();
	}
	
	/**
	 * The receiver is registered on the activity for the five actions that
	 * ProgressBroadcastReceiver handles.
	 */
	void registerProgressReceiver() {
		mBroadcastReceiver = new ProgressBroadcastReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("ANWAN_ACTION_PROGRESS");
		filter.addAction("ANWAN_ACTION_REFRESH");
		filter.addAction("ANWAN_ACTION_NAVAPP_ADD");
		filter.addAction("ANWAN_ACTION_NAVAPP_REMOVE");
		filter.addAction("ANWAN_ACTION_DELETAPK_AFTERINSTALL");
		getActivity().registerReceiver(mBroadcastReceiver, filter);
	}

	void unregisterProgressReceiver() {
		getActivity().unregisterReceiver(mBroadcastReceiver);
	}
	
	/**
	 * Patches cached AppInfo items in place and repaints; items are matched by serverId for
	 * download updates and by package name for install, uninstall and apk-delete events.
	 */
	public class ProgressBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String actionString = intent.getAction();

				if (!TextUtils.isEmpty(actionString)) {
					if (actionString
							.equals("ANWAN_ACTION_PROGRESS")) {
						AppInfo info = intent
								.getParcelableExtra("ANWAN_EXTRA_DOWN_APPINFO");
						// Progress is handled only when both sizes are positive. The row is found
						// through the apk-URL tag that getView puts on its left container, so a
						// row that is not on screen is skipped, and its cached item is not patched
						// either.
						if (info.loadedSize > 0 && info.size > 0) {
							View convertView = mListView
									.findViewWithTag(info.apkurlString);
							if (convertView != null) {
								ProgressBar progressView = (ProgressBar) convertView
										.findViewById(R.id.download_progressBar);
								TextView statusTextView = (TextView) convertView
										.findViewById(R.id.download_state_text);
								TextView hotfragment_item_progresstxt = (TextView) convertView
										.findViewById(R.id.hotfragment_item_progresstxt);

								// 替换数据集合中的数据
								for (int i = 0; i < mAdapter.getCount(); i++) {
									AppInfo cacheAppInfo = mAdapter.getItem(i);
									if (cacheAppInfo.serverId == info.serverId) {
										cacheAppInfo.loadedSize = info.loadedSize;
										cacheAppInfo.size = info.size;
										cacheAppInfo.nDownloadStatus = info.nDownloadStatus;
										break;
									}
								}
								// Only the downloading status redraws the row here; any other
								// status returns and leaves the row to the refresh broadcast.
								if (info.nDownloadStatus == DBOpenHelper.DOWNLOAD_STATUS_DOWNLOADING) {
									DecimalFormat df = new java.text.DecimalFormat(
											"###.##%");
									Debugs.e("star",
											"ssssaaaa;" + info.nDownloadStatus
													+ "   " + info.loadedSize
													+ "   " + info.size);
									if (info.size != 0) {
										// Example: loadedSize 2,500,000 of size 10,000,000 gives
										// 0.25, so the bar is set to 25, and the text shows the
										// formatted loaded size, a slash, and sizeString.
										float progress = info.loadedSize*1.0f / info.size;
										progressView
												.setProgress((int) (progress * 100));
										// 加载的大小
										hotfragment_item_progresstxt
												.setText(UrlGet.FormatFileSize(info.loadedSize)+"/"+info.sizeString);
										statusTextView.setText("暂停");
										statusTextView.setTextColor(0xff58aa0c);
										statusTextView.setBackgroundResource(R.drawable.download_bg_green);
									}else{
										hotfragment_item_progresstxt.setText("0M");
										statusTextView.setText("暂停");
										statusTextView.setTextColor(0xff58aa0c);
										statusTextView.setBackgroundResource(R.drawable.download_bg_green);
										progressView.setProgress(0);
									}

								}else{
									return;
								}
							}

						}
					} else if (actionString
							.equals("ANWAN_ACTION_REFRESH")) {
						// Sizes are copied only when the broadcast carries a non-zero size, so a
						// status-only update does not wipe out progress. The package name is
						// copied only when it is non-empty; the status is always copied. The list
						// repaints only when an item matched.
						boolean hasStatus = false;
						AppInfo info = intent
								.getParcelableExtra("ANWAN_EXTRA_DOWN_APPINFO");

						// 替换数据集合中的数据
						for (int i = 0; i < mAdapter.getCount(); i++) {
							AppInfo cacheAppInfo = mAdapter.getItem(i);
							if (cacheAppInfo.serverId == info.serverId) {
								Debugs.e("star", "xxxxxx:up in");
								if (info.size != 0) {
									cacheAppInfo.loadedSize = info.loadedSize;
									cacheAppInfo.size = info.size;
									if (!TextUtils
											.isEmpty(info.packageString)) {
										cacheAppInfo.packageString = info.packageString;
										Debugs.e("star",
												"xxxxxx:update package:"
														+ info.packageString);
									}
								}
								hasStatus = true;
								cacheAppInfo.nDownloadStatus = info.nDownloadStatus;
								break;
							}
						}

						if (hasStatus) {
							mAdapter.notifyDataSetChanged();
						}
					} else if (actionString
							.equals("ANWAN_ACTION_NAVAPP_ADD")) {
						// In upgrade mode, the first row whose package is the newly installed one
						// is removed, because it no longer needs an upgrade.
						if (mbUpgradeMode) {
							// 应用安装之后在升级页面
							NavedAppInfo navinfo = intent
									.getParcelableExtra(EXTRA_NAME_INFO);
                            for(int i = 0; i<mAdapter.getCount(); i++) {
								AppInfo info = mAdapter.getItem(i);
								// 如果是升级页面，移除这个应用
								if (info.packageString.equals(navinfo.packageString)) {
									mAdapter.removeElement(i);
									return;
								}
							}
						} else {
							//数据集合中包含新安装的应用
							mInstalledHashMap = MyApplication.getInstance(mContext).getInstalledHashMap();
							// Setting the class loader lets the NavedAppInfo parcelable be
							// unmarshalled from the intent extras.
							intent.setExtrasClassLoader(NavedAppInfo.class
									.getClassLoader());
							// 取出新安装的应用
							NavedAppInfo info = intent
									.getParcelableExtra(EXTRA_NAME_INFO);
							mInstalledHashMap.put(info.packageString, info);
							mAdapter.notifyDataSetChanged();
						}

					} else if (actionString
							.equals("ANWAN_ACTION_NAVAPP_REMOVE")) {
						// This action carries a plain package-name string under the same key, and
						// removes it from both the local map and the application-wide map.
						String packageString = intent
								.getStringExtra(EXTRA_NAME_INFO);
						mInstalledHashMap.remove(packageString);
						MyApplication.getInstance(mContext)
								.getInstalledHashMap().remove(packageString);
						mAdapter.notifyDataSetChanged();
					} else if (actionString.equals("ANWAN_ACTION_DELETAPK_AFTERINSTALL")) {
						// 安装完应用之后删除安装包
						AppInfo appInfo = intent.getParcelableExtra(HotFragmentUpdate.EXTRA_NAME_INFO);
						if (appInfo != null ) {
							installdeleteItem(appInfo);
						}
					}
				}
			}
		}
	}
	
	/**
	 * The i-- makes up for the shift after a removal so the next row is not skipped. Example: rows
	 * [A, B, B, C] with B installed: i = 1 removes B, and i returns to 1 to check the second B.
	 */
	void installdeleteItem(AppInfo info) {
		for (int i = 0; i < mAdapter.getCount(); i++) {
			AppInfo appinfo = mAdapter.getItem(i);
			if (info.packageString.equals(appinfo.packageString)) {
				DownloadService.cancelDownload(appinfo.apkurlString);
				mAdapter.removeObject(appinfo);
				i--;
			}
		}
		mAdapter.notifyDataSetChanged();
		if (mAdapter.getElements().size() == 0) {
			mEmptyViewManager.setType(EmptyStyle.EmptyStyle_NODATA);
		} else {
			mEmptyViewManager.setType(EmptyStyle.EmptyStyle_NORMAL);
		}
	}


	
	/**
	 * 向本地应用列表添加应用
	 */
	public static void sendNavAddAction(Context context, NavedAppInfo info) {
		// Picked up by the add branch of every registered ProgressBroadcastReceiver, which uses
		// EXTRA_NAME_INFO as its key.
		Intent intent = new Intent();
		intent.setAction("ANWAN_ACTION_NAVAPP_ADD");
		intent.putExtra(EXTRA_NAME_INFO, info);
		context.sendBroadcast(intent);
	}

	/**
	 * 向本地应用列表删除应用
	 */
	public static void sendNavRemoveAction(Context context,
			String packageString) {
		// The package name travels as a String, matching the getStringExtra call in the remove
		// branch.
		Intent intent = new Intent();
		intent.setAction("ANWAN_ACTION_NAVAPP_REMOVE");
		intent.putExtra(EXTRA_NAME_INFO, packageString);
		context.sendBroadcast(intent);
	}
	
   public void sendUpdateSumBroadCast(Context context,ArrayList<AppInfo> updataAppInfos){
        // Broadcasts the new count under the action and extra name "uddateSum", then redraws the
        // header bar from the same list.
        Intent intent2 = new Intent("uddateSum");
		intent2.putExtra("uddateSum", updataAppInfos.size());
		context.sendBroadcast(intent2);
				
		//调用显示头部图片的方法
	    showUpdataApp(updataAppInfos);
	}
	
	// 网络检查
	private void checkNetworkInfo() {
		
        // The header update bar is visible only when the Wi-Fi network state is CONNECTED,
        // compared through the enum name.
        ConnectivityManager conMan = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // none on a device without a mobile radio
        NetworkInfo mobile = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (mobile != null)
        	mobile.getState();
        State wifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();  
        if(wifi.toString().equals("CONNECTED")){
        	headview_updata_layout.setVisibility(View.VISIBLE);
        	
        }else{
        	headview_updata_layout.setVisibility(View.GONE);
        }
	}
	
	private void showUpdataApp(ArrayList<AppInfo> updataAppInfos){
		
		// An empty list hides the bar. This also happens when the last upgrade is dismissed, or on
		// the upgrade page, which has no header.
		int updataAppSum = updataAppInfos.size();
		if (updataAppInfos == null || updataAppSum == 0) {
			// 升级页面没有头部，忽略最后一个应用时也走到这里
			if (headview_updata_layout != null) {
				headview_updata_layout.setVisibility(View.GONE);
			}
			return;
		} 
		// 设置头部可更新应用条目
		if (headview_updatanum_tv != null) {
			// Text reads "N apps can be updated". The icon row is rebuilt from scratch with 68×68
			// px images and 10 px side margins.
			headview_updatanum_tv.setText(("共有" + updataAppSum + "款应用可更新"));
		}
		// 设置头部可更新应用图标
		if (headview_scrview_lin != null && updataAppSum > 0) {
			headview_scrview_lin.removeAllViews();
			for (int i = 0; i < updataAppSum; i++) {
				ImageView imageView = new ImageView(mContext);
				LayoutParams params = new LinearLayout.LayoutParams(68,68);
				params.setMargins(10, 0, 10, 0);// 设置左右间距
				imageView.setLayoutParams(params);
				finalBitmap.display(imageView,updataAppInfos.get(i).thumbUrlString);
				headview_scrview_lin.addView(imageView);
				headview_scrview_lin.invalidate();
			}
		}
		// 设置头部可更新应用显示与否的检查
		if (headview_updata_layout != null) {
			// 检查头部可更新应用是否隐藏
			checkNetworkInfo();
		}
	}
	

	
	/**
	 * Fetches the installed map off the UI thread, then swaps it in and repaints so the row
	 * buttons reflect it.
	 */
	class InstallAsync extends AsyncTask<Void, Void, HashMap<String, NavedAppInfo>>
	{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected HashMap<String, NavedAppInfo> doInBackground(Void... params) {
			return MyApplication.getInstance(mContext).getInstalledHashMap();
		}
		
		@Override
		protected void onPostExecute(HashMap<String, NavedAppInfo> result) {
			super.onPostExecute(result);
			mInstalledHashMap = result;
			mAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Builds a "package:version;" string of all installed apps, for example
	 * "com.a:1.0;com.b:2.3;". When there are no installed apps the string is empty and no request
	 * is sent, so the empty view stays in the loading state.
	 */
	class UpgradeAsync extends AsyncTask<Void, Void, String>
	{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mEmptyViewManager.setType(EmptyStyle.EmptyStyle_LOADING);
		}

		@Override
		protected String doInBackground(Void... params) {
			String resultString = "";
			ArrayList<NavedAppInfo> navAppInfos = MyApplication.getInstance(mContext).getInstalledAppInfos();
			for (int i = 0; i < navAppInfos.size(); i++)
			{
				NavedAppInfo info = navAppInfos.get(i);
				resultString = resultString + info.packageString + ":" + info.versionString + ";";
			}
			return resultString;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (!TextUtils.isEmpty(result))
			{
				// Posts the installed list as the "upinfo" body parameter to UrlNewGet.URL_UPDATE.
				Ion.with(mContext,UrlNewGet.URL_UPDATE)
			     .noCache()
			     .setBodyParameter("upinfo", result)
			     .asJsonObject()
			     .setCallback(new FutureCallback<JsonObject>() {
				    @Override
				    public void onCompleted(Exception exception, JsonObject result) {
				    	
				    	mEmptyViewManager.setType(EmptyStyle.EmptyStyle_NORMAL);
				    	if (exception == null)
				    	{
				    		JsonArray datas = result.getAsJsonArray("data");
						    ArrayList<AppInfo> arrayList = getAppInfosByJsonArray(datas);
							// The "dis" entry is a comma-separated list ending in a comma, such as
							// "com.a,com.b,"; split drops the trailing empty part. Any upgrade
							// whose package is in the list is removed.
							String disString = myACache.getAsString("dis");
				    		if (disString != null ) {
				    			String[] split = disString.split(",");
				    			if (split.length>0) {
				    				for (int i = 0; i<split.length; i++) {
				    					for (int j = 0; j<arrayList.size(); j++) {
				    						if (split[i].equals(arrayList.get(j).packageString)) {
				    							arrayList.remove(j);
				    						}
				    					}
				    				}
				    			}
				    		}
				    		
				    		// The stored upgrade list is replaced entirely, so it matches the
				    		// filtered list that the header and the update-all button read.
				    		dbFun.deleteAllUpdataAppinfo();
				    		for (int i = 0; i < arrayList.size(); i++) {
				    			dbFun.addUpdataAppData(arrayList.get(i));
				    		}
				    		mAdapter.setElements(arrayList);
						    // The host receives the same filtered list that the adapter shows.
						    if (mUpgradeInterface != null)
						    {
						    	mUpgradeInterface.onReceiverData(arrayList);
						    }
						    
							
							// The upgrade result comes as a single page, so pull-up loading is
							// always turned off.
							mPageIndex = 1;
							mPageCount = 1;
							if (mPageIndex == mPageCount)
							{
								mListView.setPullLoadEnable(false);
							}
							mListView.setAdapter(mAdapter);
							if (mAdapter.getCount() == 0)
				    		{
				    			mEmptyViewManager.setType(EmptyStyle.EmptyStyle_NODATA);
				    		}
				    	}
				    	else
				    	{
				    		if (mAdapter.getCount() == 0)
				    		{
				    			mEmptyViewManager.setType(EmptyStyle.EmptyStyle_RETRY);
				    		}
				    	}
				    	
				    	onLoad(false);
				    }

				});
			}
		}
	}

	/**
	 * Sends the same request as UpgradeAsync and applies the same dismissed-package filter, but
	 * only fills the header bar; it writes neither the database nor the adapter. createHeadView
	 * sets the static header views before starting it.
	 */
	class UpgradeNumAsync extends AsyncTask<Void, Void, String>
	{
		@Override
		protected String doInBackground(Void... params) {
			String resultString = "";
			ArrayList<NavedAppInfo> navAppInfos = MyApplication.getInstance(mContext).getInstalledAppInfos();
			for (int i = 0; i < navAppInfos.size(); i++)
			{
				NavedAppInfo info = navAppInfos.get(i);
				resultString = resultString + info.packageString + ":" + info.versionString + ";";
			}
			return resultString;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (!TextUtils.isEmpty(result))
			{
				Ion.with(mContext,UrlNewGet.URL_UPDATE)
			     .noCache()
			     .setBodyParameter("upinfo", result)
			     .asJsonObject()
			     .setCallback(new FutureCallback<JsonObject>() {
				    @Override
				    public void onCompleted(Exception exception, JsonObject result) {
				    	
				    	if (exception == null)
				    	{
				    		JsonArray datas = result.getAsJsonArray("data");
						    ArrayList<AppInfo> arrayList = getAppInfosByJsonArray(datas);
							String disString = myACache.getAsString("dis");
				    		if (disString != null ) {
				    			String[] split = disString.split(",");
				    			if (split.length>0) {
				    				for (int i = 0; i<split.length; i++) {
				    					for (int j = 0; j<arrayList.size(); j++) {
				    						if (split[i].equals(arrayList.get(j).packageString)) {
				    							arrayList.remove(j);
				    						}
				    					}
				    				}
				    			}
				    		}
				    		if (arrayList != null&&arrayList.size()>0) {
				    			
				    			// 设置头部可更新应用条目
				    			if(headview_updatanum_tv!=null){
				    				headview_updatanum_tv.setText(("共有"+arrayList.size()+ "款应用可更新"));
				    			}
				    			// 设置头部可更新应用图标
				    			if (headview_scrview_lin != null && arrayList.size() > 0) {
				    				headview_scrview_lin.removeAllViewsInLayout();
				    				//显示icon
				    				for (int i = 0; i < arrayList.size(); i++) {
				    					ImageView imageView = new ImageView(mContext);
				    					// These icons are 50×50 px with weight 1, so they share
				    					// the row width.
				    					LayoutParams params = new LinearLayout.LayoutParams(50,50,1);
				    					params.setMargins(10, 0, 10, 0);// 设置左右间距
				    					imageView.setLayoutParams(params);
				    					finalBitmap.display(imageView,arrayList.get(i).thumbUrlString);
				    					headview_scrview_lin.addView(imageView);
				    				}
				    			}
				    			// 设置头部可更新应用显示与否的检查
				    			if (headview_updata_layout != null) {
				    				// 检查头部可更新应用是否隐藏
				    				checkNetworkInfo();
				    			}
				    		}else{
				    			// No upgrade after filtering hides the bar.
				    			headview_updata_layout.setVisibility(View.GONE);
				    		}
				    		
				    	}
				    	
				    }

				});
			}
		}
	}
	
	/**
	 * Every page is a HeadFragement built from one AppInfo, and each shares the same indicator
	 * icon.
	 */
	class HeadAdapter extends FragmentStatePagerAdapter implements IconPagerAdapter
	{

		ArrayList<AppInfo> arrayList;
		public HeadAdapter(FragmentManager fm) {
			super(fm);
		}

		public void setDatas(ArrayList<AppInfo> datas)
		{
			this.arrayList = datas;
		}
		
		@Override
	    public int getItemPosition(Object object) {
			// POSITION_NONE makes the pager recreate every page on notifyDataSetChanged, so data
			// swapped in by setDatas is shown.
			return POSITION_NONE;
		}

		@Override
		public Fragment getItem(int index) {
			AppInfo info = this.arrayList.get(index);
			return HeadFragement.newInstance(info);
		}

		@Override
		public int getCount() {
			return arrayList == null ? 0 : arrayList.size();
		}

		@Override
		public int getIconResId(int index) {
			return R.drawable.perm_group_calendar;
		}
	}
	
	
	/**
	 * Loads every download row from the database in the background and shows no-data when there
	 * are none.
	 */
	class DownLoadedAsync extends AsyncTask<Void, Void, ArrayList<AppInfo>>
	{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mEmptyViewManager.setType(EmptyStyle.EmptyStyle_LOADING);
		}

		@Override
		protected ArrayList<AppInfo> doInBackground(Void... params) {
			ArrayList<AppInfo> infos = DbFun.instance(mContext).getAllAppInfos();
			return infos;
		}
		
		@Override
		protected void onPostExecute(ArrayList<AppInfo> result) {
			super.onPostExecute(result);
			mAdapter.setElements(result);
			if (result.size() == 0)
			{
				mEmptyViewManager.setType(EmptyStyle.EmptyStyle_NODATA);
			}
			else
			{
				mEmptyViewManager.setType(EmptyStyle.EmptyStyle_NORMAL);
			}
		}
	}
	
	
	/**
	 * Rows are recycled through a ViewHolder stored in the view tag. Every listener and visibility
	 * is set again on each bind, so a recycled row keeps nothing from its previous item.
	 */
	class HotAdapter extends TypedListAdapter<AppInfo> {

		public HotAdapter(Context context) {
			super(context);
		}

		public View getView(final int position, View convertView, ViewGroup parent) {

			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = cInflater.inflate(
						R.layout.hotfragment_item, parent, false);
				holder.action = convertView.findViewById(R.id.ll_action);
				holder.hotfragment_hScrollView = (HorizontalScrollView) convertView.findViewById(R.id.hotfragment_hScrollView);
				holder.dismiss = (Button) convertView.findViewById(R.id.update_dismiss_btn);
		
				holder.hotfragment_item_progresstxt = (TextView) convertView.findViewById(R.id.hotfragment_item_progresstxt);
				holder.hotfragment_downinglayout = (View) convertView.findViewById(R.id.hotfragment_downinglayout);
				holder.app_information = (View) convertView.findViewById(R.id.app_information);
				holder.hotTextView = (TextView) convertView.findViewById(R.id.app_hot);
				holder.selectBox = (CheckBox)convertView.findViewById(R.id.app_selected);
				holder.leftContainLayout = (LinearLayout) convertView.findViewById(R.id.item_button);
				
				holder.hotfg_item_fir = (ImageView) convertView.findViewById(R.id.hotfg_item_fir);
				holder.hotfg_item_gov = (ImageView) convertView.findViewById(R.id.hotfg_item_gov);
				holder.hotfg_item_hot = (ImageView) convertView.findViewById(R.id.hotfg_item_hot);
				
				holder.hotfg_appdescription = (TextView) convertView.findViewById(R.id.hotfg_appdescription);//简介
				holder.app_version = (TextView) convertView.findViewById(R.id.app_version);//版本号
				

				// Upgrade mode fixes the left container to the screen width; the other modes let
				// it fill the parent.
				if (mbUpgradeMode) {
					holder.leftContainLayout.setLayoutParams(new LayoutParams(width, LayoutParams.WRAP_CONTENT));
				} else {
					holder.leftContainLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				}
				holder.thumbImageView = (ImageView) convertView.findViewById(R.id.app_icon);
				holder.titleTextView = (TextView) convertView.findViewById(R.id.app_name);
				holder.sizeTextView = (TextView) convertView.findViewById(R.id.app_size);
				holder.rightContainLayout = (RelativeLayout) convertView.findViewById(R.id.donwload_button);
				holder.progressView = (ProgressBar) convertView.findViewById(R.id.download_progressBar);
				holder.statusTextView = (TextView) convertView.findViewById(R.id.download_state_text);
				holder.deleteRelativeLayout = (RelativeLayout) convertView.findViewById(R.id.donwload_delete);
				holder.app_version_old = (TextView) convertView.findViewById(R.id.app_version_old);//版本升级之前版本号
				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final AppInfo info = this.getItem(position);
			if(mbUpgradeMode)
			{
				holder.dismiss.setVisibility(View.VISIBLE);
				//点击升级页面忽略更新应用
				holder.dismiss.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Appends the package and a comma to the "dis" entry (for example "com.a,"
						// then "com.a,com.b,"), deletes the stored upgrade row, broadcasts the new
						// count, and removes the row. The position captured when the row was bound
						// is used.
						Log.e("在应用升级界面显示的", "onClick");
						if (myACache != null) {
							if (myACache.getAsString("dis") == null) {//把忽略更新的应用的包名存放到缓存中
								myACache.put("dis",mAdapter.getElements().get(position).packageString+ ",");
							}else{
								myACache.put("dis",myACache.getAsString("dis") + mAdapter.getElements().get(position).packageString + ",");
							}
							AppInfo appInfo = mAdapter.getElements().get(position);
							dbFun.deleteUpdataAppinfo(appInfo);
							ArrayList<AppInfo> allAppInfos = dbFun.getUpdataAppInfos();
							
							sendUpdateSumBroadCast(mContext, allAppInfos);
							mAdapter.removeElement(position);
						}
						
					}
				});
				// A recycled row may still be scrolled sideways from its last item, so it is moved
				// back to the start.
				if (holder.hotfragment_hScrollView.getScrollX() != 0) {
					holder.hotfragment_hScrollView.scrollTo(0, 0);
				}
				holder.hotfg_appdescription.setVisibility(View.GONE);//简介
				holder.app_version.setVisibility(View.VISIBLE);//版本号
				holder.app_version.setText(" "+info.versionString);
				holder.hotTextView.setText("新版大小：");//新版大小
				holder.sizeTextView.setGravity(Gravity.LEFT);//左对齐
				holder.sizeTextView.setTextColor(Color.parseColor("#099e1b"));//设置绿色
				holder.hotTextView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));//包裹内容
				holder.app_version_old.setVisibility(View.VISIBLE);
				
				//应用版本升级以前的版本号
				ArrayList<NavedAppInfo> navAppInfosT = MyApplication.getInstance(mContext).getInstalledAppInfos();
				for(int i=0;i<navAppInfosT.size();i++){
					if(navAppInfosT.get(i).packageString.equals(info.packageString)){
						String olderversion = navAppInfosT.get(i).versionString;
						int length = olderversion.length();
						if( length > 7 ){
							String oldVer = olderversion.substring(0,7);
							holder.app_version_old.setText(oldVer+" >");
						}else{
							holder.app_version_old.setText(olderversion+" >");
						}
						break;
					}
				}
			}else{
				// 简介
				if (info.description != null) {
					holder.hotfg_appdescription.setVisibility(View.VISIBLE);
					holder.hotfg_appdescription.setText(info.description);// 简介
				} else {
					holder.hotfg_appdescription.setVisibility(View.GONE);
				}
				// 得到安装次数
				int hotCount = info.hotCount;
				// Counts above 9999 are shown in units of ten thousand (万) with two decimals.
				// Example: 123456 gives 12 and 3456 → "34" → "12.34万人安装"; 100500 gives 500, which
				// is padded to "0500" → "10.05".
				if(hotCount > 9999){
					int bai = hotCount/10000;
					int shi = hotCount % 10000;
					// 补足四位，保证小数部分位数正确
					String valueOf = String.format("%04d", shi);
					int length = valueOf.length();
					String ww = valueOf.substring(0, length/2);
					holder.hotTextView.setText(bai+"."+ww+"万人安装");
				}else{
				   holder.hotTextView.setText(hotCount + "人安装");
				   }
			}
			
			// 首发
			if (info.first == 1) {
				holder.hotfg_item_fir.setVisibility(View.VISIBLE);
			} else {
				holder.hotfg_item_fir.setVisibility(View.GONE);
			}
			// 热门
			if (info.hot == 1) {
				holder.hotfg_item_hot.setVisibility(View.VISIBLE);
			} else {
				holder.hotfg_item_hot.setVisibility(View.GONE);
			}
			// 官方
			if (info.official == 1) {
				holder.hotfg_item_gov.setVisibility(View.VISIBLE);
			} else {
				holder.hotfg_item_gov.setVisibility(View.GONE);
			}

			// The delete button appears only in download mode and asks for confirmation ("Delete
			// the installation package?") before deleteItem runs.
			holder.deleteRelativeLayout.setVisibility(mbDownloadMode ? View.VISIBLE
					: View.GONE);
			holder.deleteRelativeLayout
					.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							com.miritia.market.ctrl.CtrlDialog.Builder customBuilder = new com.miritia.market.ctrl.CtrlDialog.Builder(
									mContext);
							customBuilder
									.setTitle("提示")
									.setMessage("确定删除安装包？")
									.setNegativeButton(
											"取消",
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													dialog.dismiss();
												}
											})
									.setPositiveButton(
											"确认",
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													dialog.dismiss();
													HotFragmentUpdate.this.deleteItem(info);

												}
											});
							customBuilder.create().show();
						}

					});
			
			holder.titleTextView.setText(info.titleString);
			holder.sizeTextView.setText(info.sizeString);
			UrlGet.loadRoundImage(mContext, holder.thumbImageView, info.thumbUrlString);
				
			if (mbEditMode)
			{
				holder.selectBox.setVisibility(View.VISIBLE);
				// The checkbox state comes from mCheckedHashSet by serverId; tapping the row flips
				// the entry and repaints.
				holder.selectBox.setChecked(mCheckedHashSet.containsKey(info.serverId));
				
				holder.leftContainLayout.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if (mCheckedHashSet.containsKey(info.serverId))
						{
							mCheckedHashSet.remove(info.serverId);
						}
						else
						{
							mCheckedHashSet.put(info.serverId, info);
						}
						
						HotAdapter.this.notifyDataSetChanged();
					}
				});
			}
			else
			{
				holder.selectBox.setVisibility(View.GONE);
				
				holder.leftContainLayout.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Outside edit mode, tapping the row opens the detail screen for the item
						// at this position.
						DetailActivity.launch(getActivity(),
								mAdapter.getItem(position));
					}
				});
			}
			// 处于已安装状态
			NavedAppInfo navAppInfo = mInstalledHashMap.get(info.packageString);
			// This tag is what the progress broadcast uses with findViewWithTag to find the row.
			holder.leftContainLayout.setTag(info.apkurlString);

			// 判断是否有新版本
			if (navAppInfo != null
					&& UrlGet.compareVersion(info.versionString, navAppInfo.versionString) > 0 &&
					info.nDownloadStatus != DBOpenHelper.DOWNLOAD_STATUS_DOWNLOADED && info.nDownloadStatus != DBOpenHelper.DOWNLOAD_STATUS_DOWNLOADING) {
				// The branch order sets the button. A server version newer than the installed one
				// (compareVersion positive), with no finished or running download, shows
				// "upgrade". The same installed version shows "launch". After that come:
				// downloaded → "install", downloading or waiting → "pause", normal → "download",
				// paused or failed → "continue".
				holder.hotfragment_downinglayout.setVisibility(View.GONE);
				holder.app_information.setVisibility(View.VISIBLE);
				holder.statusTextView.setText("升级");
				holder.rightContainLayout
						.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								DownloadService.sendDownloadCommond(
										mContext, info, true);
							}
						});
			}
			// 已经安装了
			else if (mInstalledHashMap.containsKey(info.packageString) &&
					info.versionString.equals(navAppInfo.versionString)) {
				// The same version as the installed app: the button opens the app by package name.
				holder.hotfragment_downinglayout.setVisibility(View.GONE);
				holder.app_information.setVisibility(View.VISIBLE);
				holder.statusTextView.setText("启动");
				holder.statusTextView.setTextColor(0xff58aa0c);
				holder.statusTextView.setBackgroundResource(R.drawable.download_bg_green);
				holder.rightContainLayout
						.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								UrlGet.openApp(mContext,
										info.packageString);
							}
						});
			}
			// 安装
			else if (info.nDownloadStatus == DBOpenHelper.DOWNLOAD_STATUS_DOWNLOADED) {
				holder.hotfragment_downinglayout.setVisibility(View.GONE);
				holder.app_information.setVisibility(View.VISIBLE);
				holder.statusTextView.setText("安装");
				holder.statusTextView.setTextColor(0xff58aa0c);
				holder.statusTextView.setBackgroundResource(R.drawable.download_bg_green);
				holder.rightContainLayout
						.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								// If the apk file is missing, a toast asks for a new download, and
								// the status is reset to normal, repainted and saved, so the row
								// offers download again.
								String filePath = FileDownloadThread.getDownloadedApkPrePath(info)
										+ ".apk";
								// 检查文件是否存在
								File file = new File(filePath);
								if (file.exists()) {
									DownloadService.installDownload(
											mContext, filePath);
								} else {
									Toast.makeText(mContext, "安装包已丢失，请重新下载", Toast.LENGTH_SHORT).show();
									info.nDownloadStatus = DBOpenHelper.DOWNLOAD_STATUS_NORMAL;
									notifyDataSetChanged();
									DbFun.instance(mContext)
											.updateDownloadData(info);
								}
							}
						});
			}
			// 正在下载，显示暂停
			else if (info.nDownloadStatus == DBOpenHelper.DOWNLOAD_STATUS_DOWNLOADING ||info.nDownloadStatus == DBOpenHelper.DOWNLOAD_STATUS_WAIT) {
				holder.hotfragment_downinglayout.setVisibility(View.VISIBLE);
				holder.app_information.setVisibility(View.GONE);
				holder.statusTextView.setText("暂停");
				holder.statusTextView.setTextColor(0xff58aa0c);
				holder.statusTextView.setBackgroundResource(R.drawable.download_bg_green);

				float progress;
				// A zero size gives a progress of 0, avoiding a division by zero.
				if (info.size == 0) {
					progress = 0;
				} else {
					progress = info.loadedSize*1.0f / info.size;
				}
				DecimalFormat df = new java.text.DecimalFormat("###.##%");
				holder.progressView.setProgress((int) (progress*100));
				holder.hotfragment_item_progresstxt.setText(UrlGet.FormatFileSize(info.loadedSize)+"/"+info.sizeString);

				// Tapping pauses the download by apk URL and cancels its notification.
				holder.rightContainLayout.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// 暂停下载
                        DownloadService.pauseDownload(info.apkurlString);
						DownloadService.cancelNotification(mContext,info);	
					}
				});
				
				// A zero size means no bytes are known yet, so the label changes to "waiting for
				// download".
				if (info.size == 0) {
					holder.statusTextView.setText("等待下载");
					holder.statusTextView.setTextColor(0xff58aa0c);
					holder.statusTextView.setBackgroundResource(R.drawable.download_bg_green);
				}
			}
			// 下载
			else if (info.nDownloadStatus == DBOpenHelper.DOWNLOAD_STATUS_NORMAL) {
				holder.hotfragment_downinglayout.setVisibility(View.GONE);
				holder.app_information.setVisibility(View.VISIBLE);
				holder.statusTextView.setText("下载");
				holder.statusTextView.setTextColor(0xff58aa0c);
				holder.statusTextView.setBackgroundResource(R.drawable.download_bg_green);

				// In upgrade mode, the not-yet-downloaded state is labelled "upgrade" rather than
				// "download".
				if(mbUpgradeMode){
					holder.statusTextView.setText("升级");
					holder.statusTextView.setTextColor(0xff58aa0c);
					holder.statusTextView.setBackgroundResource(R.drawable.download_bg_green);
				}

				holder.rightContainLayout
						.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								DownloadService.sendDownloadCommond(mContext,
										info, true);
							}
						});

			}
			// 继续
			else if (info.nDownloadStatus == DBOpenHelper.DOWNLOAD_STATUS_PAUSE || info.nDownloadStatus ==DBOpenHelper.DOWNLOAD_STATUS_FAILED) {
				// Paused and failed downloads use the grey style; tapping sends the download
				// command again to resume.
				holder.hotfragment_downinglayout.setVisibility(View.VISIBLE);
				holder.app_information.setVisibility(View.GONE);
				holder.statusTextView.setText("继续");
				holder.statusTextView.setTextColor(0xff6e6e6e);
				holder.statusTextView.setBackgroundResource(R.drawable.download_bg_black);
				
				float progress;
				if (info.size == 0) {
					progress = 0;
				} else {
					progress = info.loadedSize*1.0f / info.size;
				}
				DecimalFormat df = new java.text.DecimalFormat("###.##%");
				holder.progressView.setProgress((int) (progress*100));
				holder.hotfragment_item_progresstxt.setText(UrlGet.FormatFileSize(info.loadedSize)+"/"+info.sizeString);
				
				holder.rightContainLayout
						.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								DownloadService.sendDownloadCommond(
										mContext, info, true);
							}
						});
			}

			return convertView;
		}

		/**
		 * Caches the row's child views so getView can skip findViewById on recycled rows.
		 */
		class ViewHolder {
			public View action;
			View app_information;
			TextView hotTextView;
			RelativeLayout rightContainLayout;
			LinearLayout leftContainLayout;
			RelativeLayout deleteRelativeLayout;
			CheckBox selectBox;

			ImageView thumbImageView;
			TextView titleTextView;
			TextView sizeTextView;
			ProgressBar progressView;
			TextView statusTextView;
			
			HorizontalScrollView hotfragment_hScrollView;
			Button dismiss;
			
			TextView hotfragment_item_progresstxt;
			View hotfragment_downinglayout;
			TextView hotfg_appdescription;//简介
			ImageView hotfg_item_fir;
			ImageView hotfg_item_gov ;
			ImageView hotfg_item_hot ;
			TextView app_version;
			TextView app_version_old;
		}

	}


	/**
	 * Called after each successful UpgradeAsync response, with the list left once dismissed
	 * packages are removed.
	 */
	public interface UpgradeInterface {
		void onReceiverData(ArrayList<AppInfo> datas);
	}

}
