/*
 * A list of market apps that doubles as a downloads list and an upgrades list, depending on
 * arguments fixed by newInstance. In list mode refreshData and goNextPage fetch JSON pages and
 * merge each entry with local download rows through getAppInfosByJsonArray. In download mode it
 * shows database rows, and in upgrade mode UpgradeAsync posts the installed package versions and
 * shows the reply. HotAdapter picks each row's action (upgrade, launch, install, download,
 * continue, pause) from installed state and download status. ProgressBroadcastReceiver keeps rows
 * current from broadcasts, patching a visible progress bar in place or redrawing the whole list.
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
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.miritia.market.EmptyViewManager.EmptyInterface;
import com.miritia.market.EmptyViewManager.EmptyStyle;
import com.miritia.market.ctrl.ChildViewPager;
import com.miritia.market.ctrl.CtrlDialog;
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
import java.util.Locale;

import net.tsz.afinal.FinalBitmap;

public class HotFragment extends BaseFragment implements XListView.IXListViewListener {

	/**
	 * Both constants hold the same key string; the receiver and the send helpers only use
	 * EXTRA_NAME_INFO.
	 */
	static final String EXTRA_NAME = "EXTRA_NAME_INFO";
	static final String EXTRA_NAME_INFO = "EXTRA_NAME_INFO";

	HotAdapter mAdapter;

	/**
	 * Static, so every instance shares the head views stored here and the last createHeadView call
	 * decides which views they point at; null until a head has been built, which is why
	 * showUpdataApp checks them.
	 */
	public static TextView headview_updatanum_tv;

	private FinalBitmap finalBitmap;

	XListView mListView;
	HeadAdapter headAdapter;
	/**
	 * Package name to installed-app record; decides whether a row shows launch, upgrade or
	 * download, and is kept current by the install and remove broadcasts.
	 */
	HashMap<String, NavedAppInfo> mInstalledHashMap;
	/**
	 * Read once from the arguments; download mode lists local database rows, upgrade mode lists
	 * server upgrade candidates, neither means a paged server list.
	 */
	boolean mbDownloadMode, mbUpgradeMode;

	UpgradeAsync task;

	String mUrlString;
	/**
	 * mbCanRefresh gates pull-to-refresh, mbHasHead makes refreshData build the header pager from
	 * the reply's "head" array.
	 */
	boolean mbCanRefresh;
	boolean mbHasHead;
	boolean mbWhiteBg;

	TextView main_number;

	ChildViewPager mHeadViewPager;
	IconPageIndicator mIconPageIndicator;

	/**
	 * 头佈周围的线条
	 */
	public static LinearLayout headview_scrview_lin;
	private View headview_allgone;
	/**
	 * 全部更新
	 */
	private TextView headview_allupdata;
	public static View headview_updata_layout;

	View mHeadView;
	TextView mHeadTitleTextView;
	TextView mHeadTagTextView;
	/**
	 * Entries checked in edit mode, keyed by serverId so a row's check box state survives view
	 * recycling.
	 */
	HashMap<Long, AppInfo> mCheckedHashSet;
	EmptyViewManager mEmptyViewManager;
	/**
	 * Disk cache whose "dis" key holds the comma-ended package names the user dismissed from the
	 * upgrade list.
	 */
	private MyACache myACache;

	/**
	 * Entering edit mode starts an empty selection; leaving it keeps the old map, which is
	 * replaced on the next entry. The redraw shows or hides the check boxes.
	 */
	public void setEditMode(boolean bEditMode) {
		mbEditMode = bEditMode;
		if (bEditMode) {
			mCheckedHashSet = new HashMap<Long, AppInfo>();
		}
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Number of rows checked since edit mode was last entered.
	 */
	public int getSelectedCount() {
		Debugs.e("star", "xxxxx:" + mCheckedHashSet.size());
		return mCheckedHashSet.size();
	}

	/**
	 * Runs deleteItem for every checked entry, so each one has its download cancelled, its package
	 * file deleted and its row removed.
	 */
	public void confirmDelete() {
		for (AppInfo info : mCheckedHashSet.values()) {
			deleteItem(info);
		}
	}

	boolean mbEditMode = false;
	/**
	 * Last page loaded and the total reported by the server; load-more stays enabled only while
	 * mPageIndex is below mPageCount.
	 */
	int mPageIndex = 1;
	int mPageCount = 1;

	public static String EXTRA_URL = "EXTRA_URL";
	public static String EXTRA_CANREFRESH = "EXTRA_CANREFRESH";
	public static String EXTRA_ISDOWNLOADMODE = "EXTRA_ISDOWNLOADMODE";
	public static String EXTRA_UPGRADEMODE = "EXTRA_UPGRADEMODE";
	public static String EXTRA_HASHEAD = "EXTRA_HASHEAD";
	public static String EXTRA_WHITEBG = "EXTRA_WHITEBG";

	/**
	 * Shortcut with upgrade mode and header both off.
	 */
	public static HotFragment newInstance(String urlString, boolean canRefresh,
			boolean bDownloadMode) {
		return newInstance(urlString, canRefresh, bDownloadMode, false, false);
	}

	/**
	 * Mode flags travel in the arguments Bundle so onCreate can read them back after the fragment
	 * is recreated.
	 */
	public static HotFragment newInstance(String urlString, boolean canRefresh,
			boolean bDownloadMode, boolean bUpgradMode, boolean hasHead) {
		HotFragment f = new HotFragment();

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
	 * Reads the mode flags, then registers the broadcast receiver; it stays registered until
	 * onDestroy unregisters it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Missing keys fall back to refresh on and every mode off.
		mUrlString = getArguments().getString(EXTRA_URL);
		mbCanRefresh = getArguments().getBoolean(EXTRA_CANREFRESH, true);
		mCheckedHashSet = new HashMap<Long, AppInfo>();
		mbDownloadMode = getArguments().getBoolean(EXTRA_ISDOWNLOADMODE, false);
		mbUpgradeMode = getArguments().getBoolean(EXTRA_UPGRADEMODE, false);
		mbHasHead = getArguments().getBoolean(EXTRA_HASHEAD, false);
		mbWhiteBg = getArguments().getBoolean(EXTRA_WHITEBG, false);

		registerProgressReceiver();
		initdata();

	}

	private DbFun dbFun;
	private int width;

	/**
	 * Sets up the cache, the database helper and the image loader used later by the adapter and
	 * the update bar.
	 */
	private void initdata() {
		myACache = MyACache.get(mContext, "marketacache");
		dbFun = DbFun.instance(mContext);
		finalBitmap = FinalBitmap.create(mContext);
	}

	/**
	 * Inflates the layout and finds its views; list content is bound later in onActivityCreated.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		WindowManager wm = (WindowManager) getActivity().getSystemService(
				Context.WINDOW_SERVICE);
		// Screen width in pixels, used by the adapter in upgrade mode to size each row's left part
		// to the full screen width.
		width = wm.getDefaultDisplay().getWidth();

		View view = inflater.inflate(R.layout.hotfragment, container, false);

		findView(view);

		return view;
	}

	/**
	 * Binding waits until here so the list, adapter and empty view built in onCreateView already
	 * exist.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		bindView();
	}

	/**
	 * The adapter and empty-view manager must exist before bindView runs; the retry button on the
	 * empty view reloads through refreshData.
	 */
	void findView(View view) {
		mInstalledHashMap = MyApplication.getInstance(mContext)
				.getInstalledHashMap();
		mAdapter = new HotAdapter(mContext);

		mListView = (XListView) view.findViewById(R.id.hot_list);
		mEmptyViewManager = new EmptyViewManager(view, mListView);

		// Download mode shows "no download records" when empty; other modes show "no related
		// data".
		if (this.mbDownloadMode) {
			mEmptyViewManager.setNoDataDefault("无下载记录");
		} else {
			mEmptyViewManager.setNoDataDefault("暂无相关数据");
		}
		mEmptyViewManager.setEmptyInterface(new EmptyInterface() {
			@Override
			public void doRetry() {
				refreshData();
			}
		});
	}

	/**
	 * Download mode shows local rows once with load-more off; other modes start with a network or
	 * upgrade refresh.
	 */
	void bindView() {
		mListView.setPullRefreshEnable(mbCanRefresh);
		// Load-more starts on, and refreshData turns it off once the last page is known.
		mListView.setPullLoadEnable(true);
		mListView.setXListViewListener(this);

		if (mbDownloadMode) {
			mListView.setAdapter(mAdapter);
			mListView.setPullLoadEnable(false);
			DownLoadedAsync task = new DownLoadedAsync();
			// On API 11 and later the task goes through SDK11.executeOnThreadPool; older versions
			// call execute().
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				SDK11.executeOnThreadPool(task);
			} else {
				task.execute();
			}

		} else {
			refreshData();
		}
	}

	/**
	 * Cancels any running download, deletes the package file, removes the row and switches the
	 * empty view to "no data" when it was the last row.
	 */
	void deleteItem(AppInfo info) {
		DownloadService.cancelDownload(info.apkurlString);
		FileDownloadThread.deleteApk(mContext, info);
		Debugs.e("star", "before:" + mAdapter.getElements().size());
		mAdapter.removeObject(info);
		Debugs.e("star", "after:" + mAdapter.getElements().size());
		mAdapter.notifyDataSetChanged();
		Debugs.e("star", "de;ete");
		// The empty view follows the adapter's element count after the removal.
		if (mAdapter.getElements().size() == 0) {
			mEmptyViewManager.setType(EmptyStyle.EmptyStyle_NODATA);
		} else {
			mEmptyViewManager.setType(EmptyStyle.EmptyStyle_NORMAL);
		}
	}

	UpgradeInterface mUpgradeInterface;

	/**
	 * Lets a host receive the upgrade list each time UpgradeAsync replaces it.
	 */
	public interface UpgradeInterface {
		public void onReceiverData(ArrayList<AppInfo> c);
	}

	public void setUpgradeInterface(UpgradeInterface upgradeInterface) {
		this.mUpgradeInterface = upgradeInterface;
	}

	/**
	 * Converts each JSON entry with AppInfo.getAppInfoByJsonObject, then copies status, loaded
	 * size, total size and package name from the local database row with the same serverId. For
	 * example, a server entry with serverId 42 that has a paused database row at 1 MB of 4 MB
	 * comes back paused at 1 MB of 4 MB, so the row offers continue instead of download.
	 */
	public ArrayList<AppInfo> getAppInfosByJsonArray(JsonArray datas) {
		int count = datas.size();
		ArrayList<AppInfo> arrayList = new ArrayList<AppInfo>();
		// All local rows are reloaded on every call and also left in mDbAppInfos.
		mDbAppInfos = DbFun.instance(mContext).getAllAppInfos();
		for (int i = 0; i < count; i++) {
			JsonObject itemJsonObject = datas.get(i)
					.getAsJsonObject();
			AppInfo info = AppInfo.getAppInfoByJsonObject(itemJsonObject);

			// Linear search; the first row with the same serverId wins and entries without a match
			// keep the server values.
			for (int j = 0; j < mDbAppInfos.size(); j++) {
				AppInfo dbinfo = mDbAppInfos.get(j);
				if (dbinfo.serverId == info.serverId) {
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

	ArrayList<AppInfo> mDbAppInfos;

	/**
	 * Always reloads page 1. Upgrade mode goes through UpgradeAsync; other modes GET mUrlString
	 * plus the page suffix.
	 */
	public void refreshData() {

		String pageString;

		// URL_DATA_PAGE is a format pattern filled with the page number and appended to the base
		// URL.
		pageString = String.format(UrlGet.URL_DATA_PAGE, 1);

		String urlString = mUrlString + pageString;

		Debugs.e("star", "url:" + urlString);

		// Upgrade mode does not page; it sends the installed package list and shows the reply.
		if (this.mbUpgradeMode) {
			// 升级页面
			mListView.setAdapter(mAdapter);
			task = new UpgradeAsync();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				SDK11.executeOnThreadPool(task);
			} else {
				task.execute();
			}
		} else {
			// 其他页面
			if (mAdapter.getCount() == 0) {
				mEmptyViewManager.setType(EmptyStyle.EmptyStyle_LOADING);
			}
			// The loading view only appears when the list is empty, so a pull-to-refresh over
			// existing rows keeps them visible. The request uses a 15 second timeout and bypasses
			// the cache.
			Ion.with(mContext).load(urlString).setTimeout(15 * 1000).noCache()
					.asJsonObject().setCallback(new FutureCallback<JsonObject>() {
						@Override
						public void onCompleted(Exception exception,
								JsonObject result) {
							// Loading ends first; the checks below may then switch to "no data" or
							// "retry".
							mEmptyViewManager
									.setType(EmptyStyle.EmptyStyle_NORMAL);

							if (exception == null) {
								// A missing or JSON-null "data" leaves the current rows in place.
								JsonElement jsonElement = result.get("data");

								if (jsonElement != null
										&& !jsonElement.isJsonNull()) {
									JsonArray datas = result.get("data")
											.getAsJsonArray();
									ArrayList<AppInfo> arrayList = getAppInfosByJsonArray(datas);
									mAdapter.setElements(arrayList);

									// Page state is reset from this reply; with "pagecount" 3,
									// load-more is enabled since page 1 is below 3.
									mPageIndex = 1;
									mPageCount = result.get("pagecount").getAsInt();
									mListView.setPullLoadEnable(mPageIndex < mPageCount);

									// The head array goes through the same database merge as the
									// list entries before it fills the header pager.
									if (mbHasHead) {
										createHeadView(getAppInfosByJsonArray(result.get("head").getAsJsonArray()));
									}
									mListView.setAdapter(mAdapter);
								}
								// Success with no rows shows "no data"; a failure shows "retry"
								// only when there is nothing on screen, so old rows stay after a
								// failed refresh.
								if (mAdapter.getCount() == 0) {
									mEmptyViewManager
											.setType(EmptyStyle.EmptyStyle_NODATA);
								}
							} else {
								if (mAdapter.getCount() == 0) {
									mEmptyViewManager
											.setType(EmptyStyle.EmptyStyle_RETRY);
								}
							}
							// Passing true when the only page is also the last keeps load-more
							// off.
							onLoad(mPageIndex == mPageCount);
						}

					});
		}
	}

	/**
	 * Requests mPageIndex + 1. The index is only advanced when the request succeeds, so a failed
	 * load-more asks for the same page next time.
	 */
	public void goNextPage() {
		final int nextpage = mPageIndex + 1;
		String pageString = String.format(UrlGet.URL_DATA_PAGE, nextpage);

		String urlString = mUrlString + pageString;

		Ion.with(mContext).load(urlString)
				.setTimeout(15 * 1000).noCache().asJsonObject()
				.setCallback(new FutureCallback<JsonObject>() {
					@Override
					public void onCompleted(Exception exception,
											JsonObject result) {
						// With "pagecount" 3, loading page 2 keeps load-more on and loading page 3
						// turns it off.
						if (exception == null) {
							JsonArray datas = result
									.getAsJsonArray("data");
							ArrayList<AppInfo> arrayList = getAppInfosByJsonArray(datas);
							mAdapter.addElements(arrayList);
							mPageIndex = nextpage;
							if (mPageIndex == mPageCount) {
								mListView.setPullLoadEnable(false);
							}
						}
						// Always stops the spinners; load-more stays as the lines above left it.
						onLoad(false);
					}
				});
	}

	/**
	 * Ends both list indicators and stamps the refresh time; bLast also turns load-more off.
	 */
	private void onLoad(boolean bLast) {
		mListView.stopRefresh();
		mListView.stopLoadMore();
		String currentString = UrlGet.formatTime(System.currentTimeMillis());
		mListView.setRefreshTime(currentString);

		if (bLast) {
			mListView.setPullLoadEnable(false);
		}
	}

	/**
	 * Builds the header pager the first time and only swaps its data on later calls. Listeners are
	 * set again each call so they read the newest list, and the update bar is filled from the
	 * database or from the server.
	 */
	void createHeadView(final ArrayList<AppInfo> headArrayList) {
		// An empty or missing head list leaves any existing header unchanged.
		if (headArrayList == null || headArrayList.size() == 0) {
			return;
		}
		// The header is added to the list only once; adding it on every refresh would stack
		// copies.
		if (mHeadView == null) {
			mHeadView = LayoutInflater.from(mContext).inflate(R.layout.headview, null);
			mListView.addHeaderView(mHeadView);

			mHeadTitleTextView = (TextView) mHeadView.findViewById(R.id.headtitle);
			mHeadTagTextView = (TextView) mHeadView.findViewById(R.id.head_tag);
			// Child fragment manager, because the pages are fragments nested inside this fragment.
			headAdapter = new HeadAdapter(getChildFragmentManager());
			headAdapter.setDatas(headArrayList);
			mHeadViewPager = (ChildViewPager) mHeadView.findViewById(R.id.headpager);

			headview_scrview_lin = (LinearLayout) mHeadView.findViewById(R.id.headview_scrview_lin);
			headview_updatanum_tv = (TextView) mHeadView.findViewById(R.id.headview_updatanum_tv);
			headview_updata_layout = mHeadView.findViewById(R.id.headview_updata_layout);
			headview_allgone = mHeadView.findViewById(R.id.headview_allgone);

			headview_allupdata = (TextView) mHeadView.findViewById(R.id.headview_allupdata);

			mHeadViewPager.setAdapter(headAdapter);

			mIconPageIndicator = (IconPageIndicator) mHeadView.findViewById(R.id.headindicator);

			mIconPageIndicator.setViewPager(mHeadViewPager);

			// Keeps every head page alive, so swiping never rebuilds a page.
			mHeadViewPager.setOffscreenPageLimit(headArrayList.size());
			// Clamps the pager's current index to the new list: pager on item 4 with 3 new entries
			// gives index 2.
			int currentIndex = mHeadViewPager.getCurrentItem() > headArrayList
					.size() - 1 ? headArrayList.size() - 1 : mHeadViewPager
					.getCurrentItem();
			changeHeaderStatus(headArrayList.get(currentIndex));

		} else {
			// Reuses the existing pager; the adapter returns POSITION_NONE, so notifying rebuilds
			// its pages from the new list.
			headAdapter.setDatas(headArrayList);
			headAdapter.notifyDataSetChanged();
			// 底部圆点刷新
			mIconPageIndicator.notifyDataSetChanged();
			int currentIndex = mHeadViewPager.getCurrentItem() > headArrayList
					.size() - 1 ? headArrayList.size() - 1 : mHeadViewPager
					.getCurrentItem();
			changeHeaderStatus(headArrayList.get(currentIndex));

		}

		// The close button only hides the update bar; the list of updatable apps is untouched.
		headview_allgone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				headview_updata_layout.setVisibility(View.GONE);
			}
		});

		// The listener goes on the indicator, which passes page changes on from the pager, so the
		// title follows the selected page.
		mIconPageIndicator
				.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

					@Override
					public void onPageSelected(int position) {

						AppInfo info = headArrayList.get(position);
						changeHeaderStatus(info);

					}

					@Override
					public void onPageScrolled(int arg0, float arg1, int arg2) {
					}

					@Override
					public void onPageScrollStateChanged(int arg0) {
					}
				});
		// A single tap on a head page opens the entry at the pager's current position.
		mHeadViewPager.setOnSingleTouchListener(new ChildViewPager.OnSingleTouchListener() {

			@Override
			public void onSingleTouch() {

				AppInfo info = headArrayList.get(mHeadViewPager
						.getCurrentItem());
				// headType 0 opens the app detail page; any other value opens a topic page whose
				// URL is URL_DATA_TOPIC followed by the serverId.
				if (info.headType == 0) {
					DetailActivity.launch(mContext, info);
				} else {
					String urlString = UrlGet.URL_DATA_TOPIC + info.serverId;
					SpecialActivity.launch(mContext, info.titleString,
							urlString);
				}
			}
		});

		// Stored update candidates fill the bar at once; with none stored, UpgradeNumAsync asks
		// the server in the background.
		ArrayList<AppInfo> updataAppInfos = dbFun.getUpdataAppInfos();
		if (updataAppInfos.size() > 0) {
			showUpdataApp(updataAppInfos);
		} else {
			UpgradeNumAsync upgradeNumAsync = new UpgradeNumAsync();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				SDK11.executeOnThreadPool(upgradeNumAsync);
			} else {
				upgradeNumAsync.execute();
			}
		}
		// Re-reads the stored update list at click time, so apps dismissed since the header was
		// built are left out, and starts a download for each.
		headview_allupdata.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 从数据库获取到数据遍历下载
				ArrayList<AppInfo> updataAppInfos = dbFun.getUpdataAppInfos();
				for (int i = 0; i < updataAppInfos.size(); i++) {
					DownloadService.sendDownloadCommond(mContext,
							updataAppInfos.get(i), true);
				}
			}
		});
	}

	/**
	 * Shows the entry's title and always hides the tag view.
	 */
	void changeHeaderStatus(AppInfo info) {
		mHeadTitleTextView.setText(info.titleString);
		mHeadTagTextView.setVisibility(View.GONE);
	}

	/**
	 * Pull-to-refresh callback from XListView.
	 */
	public void onRefresh() {
		refreshData();
	}

	/**
	 * Load-more callback; fetches the page after mPageIndex.
	 */
	public void onLoadMore() {
		goNextPage();
	}

	/**
	 * Lets the list work out the elapsed-time text shown while pulling down.
	 */
	public void onStartPullDown() {
		mListView.calculateTime();
	}

	/**
	 * Starts a refresh from code, as if the user had pulled.
	 */
	public void manualRefresh() {
		mListView.manualRefresh();
	}

	/**
	 * Feeds the header pager one HeadFragement per head entry, with the same icon for every
	 * indicator dot.
	 */
	class HeadAdapter extends FragmentStatePagerAdapter implements
			IconPagerAdapter {
		ArrayList<AppInfo> cArrayList;

		public HeadAdapter(FragmentManager fm) {
			super(fm);
		}

		public void setDatas(ArrayList<AppInfo> datas) {
			this.cArrayList = datas;
		}

		/**
		 * POSITION_NONE makes the pager drop and recreate every page on notifyDataSetChanged;
		 * otherwise pages kept from the old list would stay after setDatas.
		 */
		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE; // 这里有一个注意点，在做删除item的时候，要重写方法，否则getItem()方法中返回的position值不会改变
		}

		/**
		 * Each page is created from the entry at the same position in the current list.
		 */
		@Override
		public Fragment getItem(int arg0) {
			AppInfo info = cArrayList.get(arg0);
			return HeadFragement.newInstance(info);
		}

		@Override
		public int getCount() {
			return cArrayList == null ? 0 : cArrayList.size();
		}

		/**
		 * Every indicator dot uses one drawable.
		 */
		@Override
		public int getIconResId(int index) {
			return R.drawable.perm_group_calendar;
		}
	}

	/**
	 * Renders each row and picks its action button from installed state, mode and download status;
	 * each button's listener captures the row's AppInfo.
	 */
	class HotAdapter extends TypedListAdapter<AppInfo> {

		public HotAdapter(Context context) {
			super(context);
		}

		/**
		 * Holders cache the looked-up views; every branch below sets its views again because a
		 * recycled row keeps the previous item's state.
		 */
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			final ViewHolder viewHolder;
			// Views are looked up only when a new row is inflated.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = cInflater
						.inflate(R.layout.hotfragment_item, parent, false);
				viewHolder.action = (View) convertView.findViewById(R.id.ll_action);
				viewHolder.hotfragment_hScrollView = (HorizontalScrollView) convertView.findViewById(R.id.hotfragment_hScrollView);
				viewHolder.dismiss = (Button) convertView.findViewById(R.id.update_dismiss_btn);

				// 下载进度
				viewHolder.hotfragment_item_progresstxt = (TextView) convertView.findViewById(R.id.hotfragment_item_progresstxt);
				viewHolder.hotfragment_downinglayout = convertView.findViewById(R.id.hotfragment_downinglayout);
				viewHolder.app_information = convertView.findViewById(R.id.app_information);

				// 编辑
				viewHolder.hotTextView = (TextView) convertView.findViewById(R.id.app_hot);
				viewHolder.selectBox = (CheckBox) convertView.findViewById(R.id.app_selected);
				viewHolder.leftContainLayout = (LinearLayout) convertView.findViewById(R.id.item_button);
				viewHolder.hotfg_item_fir = (ImageView) convertView.findViewById(R.id.hotfg_item_fir);
				viewHolder.hotfg_item_gov = (ImageView) convertView.findViewById(R.id.hotfg_item_gov);
				viewHolder.hotfg_item_hot = (ImageView) convertView.findViewById(R.id.hotfg_item_hot);
				viewHolder.hotfg_appdescription = (TextView) convertView.findViewById(R.id.hotfg_appdescription);
				viewHolder.app_version = (TextView) convertView.findViewById(R.id.app_version);

				// 设置是否隐藏可以左右滑动区域
				if (mbUpgradeMode) {
					// Upgrade mode gives the left part the full screen width; other modes let it
					// fill the parent.
					viewHolder.leftContainLayout.setLayoutParams(new LinearLayout.LayoutParams(
							width, LinearLayout.LayoutParams.WRAP_CONTENT));
				} else {
					viewHolder.leftContainLayout.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.FILL_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT));
				}

				viewHolder.thumbImageView = (ImageView) convertView
						.findViewById(R.id.app_icon);
				viewHolder.titleTextView = (TextView) convertView
						.findViewById(R.id.app_name);
				viewHolder.sizeTextView = (TextView) convertView
						.findViewById(R.id.app_size);
				viewHolder.rightContainLayout = (RelativeLayout) convertView
						.findViewById(R.id.donwload_button);
				viewHolder.progressView = (ProgressBar) convertView
						.findViewById(R.id.download_progressBar);
				viewHolder.statusTextView = (TextView) convertView
						.findViewById(R.id.download_state_text);
				viewHolder.deleteRelativeLayout = (RelativeLayout) convertView
						.findViewById(R.id.donwload_delete);
				//增加之前版本的相比较
				viewHolder.app_version_old = (TextView) convertView.findViewById(R.id.app_version_old);

				// The holder rides on the row view so recycled rows skip the lookups.
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			// The rest of the row is drawn from this entry.
			final AppInfo info = getItem(position);
			// Upgrade mode shows the dismiss button, the new version and size, and the installed
			// version.
			if (mbUpgradeMode) {
				viewHolder.dismiss.setVisibility(View.VISIBLE);

				// Dismiss appends the package to the comma list under "dis" in the cache, deletes
				// its stored update row, broadcasts the new count and removes the row. Both
				// upgrade tasks then leave dismissed packages out of later replies.
				viewHolder.dismiss.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						Log.e("在应用升级界面显示的", "onClick");
						if (myACache != null) {
							// First dismissal: "com.a" stores "com.a,"; a second "com.b" makes it
							// "com.a,com.b,".
							if (myACache.getAsString("dis") == null) {
								myACache.put("dis", getElements().get(position).packageString + ",");
							} else {
								myACache.put("dis",
										myACache.getAsString("dis") + getElements().get(position).packageString + ",");
							}
							// The row is read again by position, as it is when the "dis" entry is
							// built, so the same entry is deleted from the database.
							final AppInfo appInfo = getElements().get(position);
							dbFun.deleteUpdataAppinfo(appInfo);
							ArrayList<AppInfo> updataAppInfos = dbFun.getUpdataAppInfos();
							sendUpdateSumBroadCast(mContext, updataAppInfos); // 发通知跟新数量
							removeElement(position);
						}
					}
				});

				// A recycled row may still be scrolled sideways from an earlier item, so it is
				// reset to the start.
				if (viewHolder.hotfragment_hScrollView.getScrollX() != 0) {
					viewHolder.hotfragment_hScrollView.scrollTo(0, 0);
				}

				viewHolder.hotfg_appdescription.setVisibility(View.GONE);
				viewHolder.app_version.setVisibility(View.VISIBLE);
				viewHolder.app_version.setText(" " + info.versionString);
				viewHolder.hotTextView.setText("新版大小：");
				viewHolder.sizeTextView.setGravity(Gravity.LEFT);
				viewHolder.sizeTextView.setTextColor(Color.parseColor("#099e1b"));
				viewHolder.hotTextView.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				viewHolder.app_version_old.setVisibility(View.VISIBLE);
				// Finds the installed version for the "old > new" display by a linear search on
				// package name.
				ArrayList<NavedAppInfo> cnavAppInfos = MyApplication.getInstance(mContext).getInstalledAppInfos();

				for (int i = 0; i < cnavAppInfos.size(); i++) {
					if (cnavAppInfos.get(i).packageString.equals(info.packageString)) {
						String versionString = cnavAppInfos.get(i).versionString;
						int length = versionString.length();
						if (length > 7) {
							String substring = versionString.substring(0, 7);
							viewHolder.app_version_old.setText(substring + " >");
						} else {
							viewHolder.app_version_old.setText(versionString + " >");
						}
						break;
					}
				}

			} else {
				// Outside upgrade mode the description replaces the version line and the install
				// count is shown.
				if (info.description != null) {
					viewHolder.hotfg_appdescription.setVisibility(View.VISIBLE);
					viewHolder.hotfg_appdescription.setText(info.description);
				} else {
					viewHolder.hotfg_appdescription.setVisibility(View.GONE);
				}
				// Counts above 9999 are shown in units of 10,000 with two decimals, truncated.
				int hotCount = info.hotCount;
				if (hotCount > 9999) {
					int Count1 = hotCount / 10000;
					// Zero padding keeps leading zeros: 123456 gives 12 and "3456", shown as
					// "12.34"; 10500 gives 1 and "0500", shown as "1.05".
					String valueOf = String.format(Locale.US, "%04d", info.hotCount % 10000);
					int length = valueOf.length();
					viewHolder.hotTextView.setText(Count1 + "." + valueOf.substring(0, length / 2) + "万人安装");
				} else {
					viewHolder.hotTextView.setText(hotCount + "人安装");
				}
			}
			// Each badge shows only when its flag is exactly 1.
			if (info.first == 1) {
				viewHolder.hotfg_item_fir.setVisibility(View.VISIBLE);
			} else {
				viewHolder.hotfg_item_fir.setVisibility(View.GONE);
			}
			if (info.hot == 1) {
				viewHolder.hotfg_item_hot.setVisibility(View.VISIBLE);
			} else {
				viewHolder.hotfg_item_hot.setVisibility(View.GONE);
			}
			if (info.official == 1) {
				viewHolder.hotfg_item_gov.setVisibility(View.VISIBLE);
			} else {
				viewHolder.hotfg_item_gov.setVisibility(View.GONE);
			}
			// The delete control only appears in download mode.
			viewHolder.deleteRelativeLayout
					.setVisibility((mbDownloadMode ? View.VISIBLE : View.GONE));

			// Delete asks for confirmation first; confirming runs deleteItem for this row's entry.
			viewHolder.deleteRelativeLayout
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							CtrlDialog.Builder customBuilder = new CtrlDialog.Builder(
									mContext);
							customBuilder
									.setTitle("提示")
									.setMessage("确定删除安装包？")
									.setNegativeButton("取消",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
													dialog.dismiss();
												}
											})
									.setPositiveButton("确认",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
													dialog.dismiss();
													deleteItem(info);
												}
											});
							customBuilder.create().show();
						}
					});

			viewHolder.titleTextView.setText(info.titleString);

			viewHolder.sizeTextView.setText(info.sizeString);

			UrlGet.loadRoundImage(mContext, viewHolder.thumbImageView,
					info.thumbUrlString);

			// In edit mode a tap on the left part toggles the entry's selection instead of opening
			// details.
			if (mbEditMode) {
				viewHolder.selectBox.setVisibility(View.VISIBLE);
				// The check box state comes from the selection map, not from the recycled view.
				viewHolder.selectBox.setChecked(mCheckedHashSet
						.containsKey(info.serverId));
				viewHolder.leftContainLayout
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {

								// Keyed by serverId: a second tap removes the entry, and the
								// redraw updates the check box.
								if (mCheckedHashSet
										.containsKey(info.serverId)) {
									mCheckedHashSet.remove(info.serverId);
								} else {
									mCheckedHashSet.put(info.serverId, info);
								}

								notifyDataSetChanged();
							}
						});

			} else {
				// Outside edit mode a tap opens the detail page for the entry at this position.
				viewHolder.selectBox.setVisibility(View.GONE);
				viewHolder.leftContainLayout
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								DetailActivity.launch(getActivity(),
										mAdapter.getItem(position));
							}
						});
			}

			// Installed record for this package, or null if not installed.
			NavedAppInfo navAppInfo = mInstalledHashMap
					.get(info.packageString);
			// The APK URL tag lets the progress receiver find this row with findViewWithTag.
			viewHolder.leftContainLayout.setTag(info.apkurlString);
			// Upgrade button: installed, server version newer by UrlGet.compareVersion, upgrade
			// mode, and not already downloaded or downloading.
			if (navAppInfo != null
					&& UrlGet.compareVersion(info.versionString, navAppInfo.versionString) > 0
					&& mbUpgradeMode
					&& ((info.nDownloadStatus != DBOpenHelper.DOWNLOAD_STATUS_DOWNLOADED)
							&& (info.nDownloadStatus != DBOpenHelper.DOWNLOAD_STATUS_DOWNLOADING))) {
				viewHolder.hotfragment_downinglayout.setVisibility(View.GONE);
				viewHolder.app_information.setVisibility(View.VISIBLE);

				viewHolder.statusTextView.setText("升级");
				viewHolder.rightContainLayout
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								DownloadService.sendDownloadCommond(mContext,
										info, true);
							}
						});
			} else {
				// Installed apps outside upgrade mode get a launch button instead of a download
				// state.
				if (mInstalledHashMap.containsKey(info.packageString)
						&& !mbUpgradeMode) {

					viewHolder.hotfragment_downinglayout.setVisibility(View.GONE);
					viewHolder.app_information.setVisibility(View.VISIBLE);

					viewHolder.statusTextView.setText("启动");
					viewHolder.statusTextView.setTextColor(0xff58aa0c);
					viewHolder.statusTextView
							.setBackgroundResource(R.drawable.download_bg_green);

					viewHolder.rightContainLayout
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									UrlGet.openApp(mContext, info.packageString);
								}
							});
				} else {
					// The remaining cases follow the stored download status.
					if (info.nDownloadStatus == DBOpenHelper.DOWNLOAD_STATUS_DOWNLOADED) {
						viewHolder.hotfragment_downinglayout.setVisibility(View.GONE);
						viewHolder.app_information.setVisibility(View.VISIBLE);

						viewHolder.statusTextView.setText("安装");
						viewHolder.statusTextView.setTextColor(0xff58aa0c);
						viewHolder.statusTextView
								.setBackgroundResource(R.drawable.download_bg_green);

						viewHolder.rightContainLayout
								.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										// The installer gets the downloaded package path plus
										// ".apk".
										String filePath = FileDownloadThread
												.getDownloadedApkPrePath(info)
												+ ".apk";
										File file = new File(filePath);
										// If the package file is gone, the row is reset to normal,
										// shown as downloadable again, and the reset is written
										// back to the database.
										if (file.exists()) {
											DownloadService.installDownload(
													mContext, filePath);
										} else {
											Toast.makeText(
															mContext,
															"安装包已丢失，请重新下载",
															Toast.LENGTH_SHORT)
													.show();
											// Resetting the status here and in the database keeps
											// the row from offering install again on the next
											// redraw.
											info.nDownloadStatus = DBOpenHelper.DOWNLOAD_STATUS_NORMAL;
											notifyDataSetChanged();
											DbFun.instance(mContext)
													.updateDownloadData(info);
										}
									}
								});

					} else if (info.nDownloadStatus == DBOpenHelper.DOWNLOAD_STATUS_NORMAL) {
						viewHolder.hotfragment_downinglayout.setVisibility(View.GONE);
						viewHolder.app_information.setVisibility(View.VISIBLE);

						viewHolder.statusTextView.setText("下载");
						viewHolder.statusTextView.setTextColor(0xff58aa0c);
						viewHolder.statusTextView
								.setBackgroundResource(R.drawable.download_bg_green);

						// Upgrade mode labels the same download action as an upgrade.
						if (mbUpgradeMode) {
							viewHolder.statusTextView.setText("升级");
							viewHolder.statusTextView.setTextColor(0xff58aa0c);
							viewHolder.statusTextView
									.setBackgroundResource(R.drawable.download_bg_green);
						}
						viewHolder.rightContainLayout
								.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										DownloadService
												.sendDownloadCommond(mContext,
														info, true);
									}
								});
					} else if (info.nDownloadStatus == DBOpenHelper.DOWNLOAD_STATUS_PAUSE
							|| info.nDownloadStatus == DBOpenHelper.DOWNLOAD_STATUS_FAILED) {
						viewHolder.hotfragment_downinglayout.setVisibility(View.VISIBLE);
						viewHolder.app_information.setVisibility(View.GONE);

						// Progress in percent: 1 MB of 4 MB gives 0.25 and setProgress(25); a zero
						// size shows 0 instead of dividing by zero.
						float progres = 0;
						if (info.size == 0) {
							progres = 0;
						} else {
							progres = info.loadedSize * 1.0f / info.size;
						}

						DecimalFormat dcmFmt = new DecimalFormat("###.##%");
						viewHolder.progressView
								.setProgress((int) (progres * 100));
						viewHolder.hotfragment_item_progresstxt.setText(UrlGet
								.FormatFileSize(info.loadedSize)
								+ "/"
								+ info.sizeString);

						viewHolder.statusTextView.setText("继续");
						viewHolder.statusTextView.setTextColor(0xff6e6e6e);
						viewHolder.statusTextView
								.setBackgroundResource(R.drawable.download_bg_black);

						// Continue restarts the download through the service.
						viewHolder.rightContainLayout
								.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										DownloadService
												.sendDownloadCommond(mContext,
														info, true);
									}
								});
					} else if (info.nDownloadStatus == DBOpenHelper.DOWNLOAD_STATUS_DOWNLOADING
							|| info.nDownloadStatus == DBOpenHelper.DOWNLOAD_STATUS_WAIT) {
						// Downloading and waiting rows show progress and a pause button that
						// pauses the download and cancels its notification.
						viewHolder.hotfragment_downinglayout.setVisibility(View.VISIBLE);
						viewHolder.app_information.setVisibility(View.GONE);

						viewHolder.statusTextView.setText("暂停");
						viewHolder.statusTextView.setTextColor(0xff58aa0c);
						viewHolder.statusTextView
								.setBackgroundResource(R.drawable.download_bg_green);
						// Same percent calculation as the paused case: loaded size divided by
						// total, times 100.
						float progres;
						if (info.size == 0) {
							progres = 0;
						} else {
							progres = info.loadedSize * 1.0f / info.size;
						}

						DecimalFormat dcmFmt = new DecimalFormat("###.##%");
						viewHolder.progressView
								.setProgress((int) (progres * 100));
						viewHolder.hotfragment_item_progresstxt.setText(UrlGet
								.FormatFileSize(info.loadedSize)
								+ "/"
								+ info.sizeString);

						viewHolder.rightContainLayout
								.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										DownloadService.pauseDownload(info.apkurlString);
										DownloadService.cancelNotification(
												mContext, info);
									}
								});

						// A zero total size means the transfer has not started, so the label says
						// waiting instead of pause.
						if (info.size == 0) {
							viewHolder.statusTextView.setText("等待下载");
							viewHolder.statusTextView.setTextColor(0xff58aa0c);
							viewHolder.statusTextView
									.setBackgroundResource(R.drawable.download_bg_green);
						}
					}
				}

			}

			return convertView;

		}

		/**
		 * Holds a row's looked-up views between getView calls.
		 */
		class ViewHolder {
			ImageView thumbImageView;
			TextView titleTextView;
			TextView sizeTextView;
			TextView hotTextView;
			CheckBox selectBox;

			LinearLayout leftContainLayout;
			RelativeLayout rightContainLayout;

			TextView statusTextView;

			ProgressBar progressView;
			RelativeLayout deleteRelativeLayout;

			// 下载进度显示
			TextView hotfragment_item_progresstxt;
			View hotfragment_downinglayout;
			View app_information;
			public View action;

			public Button dismiss;

			ImageView hotfg_item_hot;
			ImageView hotfg_item_fir;
			ImageView hotfg_item_gov;
			TextView hotfg_appdescription;
			TextView app_version;
			// 之前版本的版本号
			TextView app_version_old;
			private HorizontalScrollView hotfragment_hScrollView;

		}
	}

	/**
	 * Loads every local download row in the background for download mode and shows "no data" when
	 * there are none.
	 */
	class DownLoadedAsync extends AsyncTask<Void, Void, ArrayList<AppInfo>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mEmptyViewManager.setType(EmptyStyle.EmptyStyle_LOADING);
		}

		/**
		 * Runs on the background thread, keeping the database read off the UI thread.
		 */
		@Override
		protected ArrayList<AppInfo> doInBackground(Void... params) {
			ArrayList<AppInfo> infos = DbFun.instance(mContext)
					.getAllAppInfos();
			return infos;
		}

		@Override
		protected void onPostExecute(ArrayList<AppInfo> result) {
			super.onPostExecute(result);

			mAdapter.setElements(result);
			// The empty view follows the result size: 0 rows shows "no data", any rows show the
			// list.
			if (result.size() == 0) {
				mEmptyViewManager.setType(EmptyStyle.EmptyStyle_NODATA);
			} else {
				mEmptyViewManager.setType(EmptyStyle.EmptyStyle_NORMAL);
			}
		}

	}

	/**
	 * Builds the installed package list in the background, posts it as "upinfo" to the update URL
	 * and shows the reply as the upgrade list; it also replaces the stored update table and
	 * notifies the UpgradeInterface host.
	 */
	class UpgradeAsync extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mEmptyViewManager.setType(EmptyStyle.EmptyStyle_LOADING);
		}

		/**
		 * Each installed app adds "package:version;", so two apps give "com.a:1.0;com.b:2.3;".
		 */
		@Override
		protected String doInBackground(Void... params) {
			String resultString = "";
			ArrayList<NavedAppInfo> cnavAppInfos = MyApplication.getInstance(
					mContext).getInstalledAppInfos();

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

			// An empty installed list sends no request.
			if (!TextUtils.isEmpty(result)) {
				Ion.with(mContext, UrlNewGet.URL_UPDATE).noCache()
						.setBodyParameter("upinfo", result).asJsonObject()
						.setCallback(new FutureCallback<JsonObject>() {
							@Override
							public void onCompleted(Exception exception,
									JsonObject result) {
								mEmptyViewManager
										.setType(EmptyStyle.EmptyStyle_NORMAL);

								// Dismissed packages from the "dis" cache are removed from the
								// reply before anything is stored or shown.
								if (exception == null) {
									JsonArray datas = result
											.getAsJsonArray("data");
									ArrayList<AppInfo> arrayList = getAppInfosByJsonArray(datas);
									// Java's split drops the trailing empty piece, so
									// "com.a,com.b," gives two names.
									String disString = myACache
											.getAsString("dis");
									if (disString != null) {
										String[] split = disString.split(",");
										if (split.length > 0) {
											for (int i = 0; i < split.length; i++) {
												for (int j = 0; j < arrayList
														.size(); j++) {
													if (split[i]
															.equals(arrayList
																	.get(j).packageString)) {
														arrayList.remove(j);
													}
												}
											}
										}
									}
									// The stored update table is cleared and rewritten, so it
									// always matches the last filtered reply.
									dbFun.deleteAllUpdataAppinfo();
									// 跟新之前的更新
									for (int i = 0; i < arrayList.size(); i++) {
										dbFun.addUpdataAppData(arrayList.get(i));
									}

									mAdapter.setElements(arrayList);
									// The host gets the same filtered list that the adapter shows.
									if (mUpgradeInterface != null) {
										mUpgradeInterface
												.onReceiverData(arrayList);
									}
									// The upgrade list is a single page, so load-more is turned
									// off.
									mPageIndex = 1;
									mPageCount = 1;
									if (mPageIndex == mPageCount) {
										mListView.setPullLoadEnable(false);
									}
									mListView.setAdapter(mAdapter);
									if (mAdapter.getCount() == 0) {
										mEmptyViewManager
												.setType(EmptyStyle.EmptyStyle_NODATA);
									}
								} else {
									// On failure the retry view appears only when nothing is
									// shown; onLoad then stops the spinners.
									if (mAdapter.getCount() == 0) {
										mEmptyViewManager
												.setType(EmptyStyle.EmptyStyle_RETRY);
									}
								}
								onLoad(false);
							}

						});
			}
		}
	}

	/**
	 * 安装好，遍历所有进度条，清空同版本
	 * 
	 * @param appInfo
	 */
	void installdeleteItem(AppInfo appInfo) {
		// Removes every row with the installed package and cancels its download; i is stepped back
		// so that, after a removal, the same index is checked again.
		for (int i = 0; i < mAdapter.getCount(); i++) {
			AppInfo appinfo = mAdapter.getItem(i);
			if (appInfo.packageString.equals(appinfo.packageString)) {
				DownloadService.cancelDownload(appinfo.apkurlString);
				mAdapter.removeObject(appinfo);
				// Without stepping back, the row that moves into index i would be skipped.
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
	 * Reloads the installed-app map in the background and redraws so launch and upgrade buttons
	 * match what is installed.
	 */
	class InstallAsync extends
			AsyncTask<Void, Void, HashMap<String, NavedAppInfo>> {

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
	 * In plain list mode, an empty installed map is reloaded when the fragment becomes visible.
	 */
	@Override
	public void onResume() {
		super.onResume();

		// Download and upgrade modes keep the map they started with.
		if (!mbDownloadMode && !mbUpgradeMode) {
			if (mInstalledHashMap.size() == 0) {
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
	 * Unregisters the receiver registered in onCreate, pairing the two over the fragment's
	 * lifetime.
	 */
	@Override
	public void onDestroy() {
		unregisterProgressReceiver();
		super.onDestroy();
	}

	ProgressBroadcastReceiver mBroadcastReceiver;

	/**
	 * One receiver covers progress, status refresh, app install and removal, and package cleanup
	 * after installation.
	 */
	void registerProgressReceiver() {
		mBroadcastReceiver = new ProgressBroadcastReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("ANWAN_ACTION_PROGRESS");
		filter.addAction("ANWAN_ACTION_REFRESH");
		filter.addAction("ANWAN_ACTION_NAVAPP_ADD");
		filter.addAction("ANWAN_ACTION_NAVAPP_REMOVE");
		filter.addAction("ANWAN_ACTION_DELETAPK_AFTERINSTALL");
		// Registered on the activity, so it hears plain sendBroadcast calls such as
		// sendNavAddAction.
		getActivity().registerReceiver(mBroadcastReceiver, filter);
	}

	/**
	 * Uses the same receiver object stored by registerProgressReceiver.
	 */
	void unregisterProgressReceiver() {
		getActivity().unregisterReceiver(mBroadcastReceiver);
	}

	/**
	 * Progress broadcasts patch the matching visible row directly; status, install and remove
	 * broadcasts update the data and redraw the list.
	 */
	public class ProgressBroadcastReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String actionString = intent.getAction();
				if (!TextUtils.isEmpty(actionString)) {
					// Progress updates touch only the matching row's views, so frequent broadcasts
					// avoid a full list redraw.
					if (actionString.equals("ANWAN_ACTION_PROGRESS")) {
						final AppInfo info = intent
								.getParcelableExtra("ANWAN_EXTRA_DOWN_APPINFO");
						// Updates with no loaded bytes or no known size are ignored.
						if (info.loadedSize > 0 && info.size > 0) {
							// Rows are found by the APK URL tag set in getView; a row that is off
							// screen gets no update here.
							View itemView = mListView
									.findViewWithTag(info.apkurlString);
							if (itemView != null) {
								ProgressBar progressView = (ProgressBar) itemView
										.findViewById(R.id.download_progressBar);
								TextView statusTextView = (TextView) itemView
										.findViewById(R.id.download_state_text);
								TextView hotfragment_item_progresstxt = (TextView) itemView
										.findViewById(R.id.hotfragment_item_progresstxt);
								// The cached entry is updated too, so the row draws the same
								// progress when it is recycled.
								for (int i = 0; i < mAdapter.getCount(); i++) {
									AppInfo cacheAppInfo = mAdapter.getItem(i);
									if (cacheAppInfo.serverId == info.serverId) {
										cacheAppInfo.loadedSize = info.loadedSize;
										cacheAppInfo.size = info.size;
										cacheAppInfo.nDownloadStatus = info.nDownloadStatus;
										break;
									}
								}
								if (info.nDownloadStatus == DBOpenHelper.DOWNLOAD_STATUS_DOWNLOADING) {
									DecimalFormat dcmFmt = new DecimalFormat("###.##%");
									Debugs.e("star", "ssssaaaa;"
											+ info.nDownloadStatus + "   "
											+ info.loadedSize + "   " + info.size);
									// With a known size: 2 MB of 8 MB sets 25 and shows
									// loaded/total with a pause label.
									if (info.size != 0) {
										float progres = info.loadedSize * 1.0f / info.size;
										progressView.setProgress((int) (progres * 100));
										hotfragment_item_progresstxt.setText(UrlGet.FormatFileSize(info.loadedSize)
												+ "/" + info.sizeString);
										statusTextView.setText("暂停");
										statusTextView.setTextColor(0xff58aa0c);
										statusTextView.setBackgroundResource(R.drawable.download_bg_green);
										return;
									}
									// A zero size shows "0M" and an empty bar.
									hotfragment_item_progresstxt.setText("0M");
									statusTextView.setText("暂停");
									statusTextView.setTextColor(0xff58aa0c);
									statusTextView.setBackgroundResource(R.drawable.download_bg_green);
									progressView.setProgress(0);

								}
							}
						}

					} else if (actionString
							.equals("ANWAN_ACTION_REFRESH")) {
						final AppInfo info = intent
								.getParcelableExtra("ANWAN_EXTRA_DOWN_APPINFO");
						// The list is redrawn only when an entry with the same serverId exists in
						// the adapter.
						boolean bCanRefresh = false;
						for (int i = 0; i < mAdapter.getCount(); i++) {
							AppInfo cacheAppInfo = mAdapter.getItem(i);
							if (cacheAppInfo.serverId == info.serverId) {
								Debugs.e("star", "xxxxxx:up in");
								// Sizes and package name are copied only for a non-zero size, so
								// an update without size data keeps the known sizes; the status is
								// always copied.
								if (info.size != 0) {
									cacheAppInfo.loadedSize = info.loadedSize;
									cacheAppInfo.size = info.size;
									if (!TextUtils.isEmpty(info.packageString)) {
										cacheAppInfo.packageString = info.packageString;
										Debugs.e("star", "xxxxxx:update package:" + info.packageString);
									}
								}
								bCanRefresh = true;
								cacheAppInfo.nDownloadStatus = info.nDownloadStatus;
								break;
							}
						}

						if (bCanRefresh) {
							mAdapter.notifyDataSetChanged();
						}
					} else if (actionString
							.equals("ANWAN_ACTION_NAVAPP_ADD")) {
						// The map is fetched again from the application first, then the new app is
						// put into it so the row shows launch.
						mInstalledHashMap = MyApplication.getInstance(mContext).getInstalledHashMap();

						// The class loader must be set before reading so the NavedAppInfo extra
						// can be unparcelled.
						intent.setExtrasClassLoader(NavedAppInfo.class.getClassLoader());
						NavedAppInfo info = intent.getParcelableExtra(EXTRA_NAME_INFO);
						mInstalledHashMap.put(info.packageString, info);

						mAdapter.notifyDataSetChanged();

					} else if (actionString
							.equals("ANWAN_ACTION_NAVAPP_REMOVE")) {
						// The removed package is dropped from the local map and from the
						// application's map.
						String packageString = intent
								.getStringExtra(EXTRA_NAME_INFO);
						mInstalledHashMap.remove(packageString);
						MyApplication
								.getInstance(mContext)
								.getInstalledHashMap()
								.remove(packageString);

						mAdapter.notifyDataSetChanged();
					} else if (actionString.equals("ANWAN_ACTION_DELETAPK_AFTERINSTALL")) {
						AppInfo appinfo = intent.getParcelableExtra(EXTRA_NAME_INFO);
						if (appinfo != null) {
							installdeleteItem(appinfo);
						}
					}
				}
			}
		}
	}

	/**
	 * Broadcasts a newly installed app; the receiver reads it under EXTRA_NAME_INFO.
	 */
	public static void sendNavAddAction(Context context, NavedAppInfo info) {
		Intent intent = new Intent();
		intent.setAction("ANWAN_ACTION_NAVAPP_ADD");
		intent.putExtra(EXTRA_NAME_INFO, info);
		context.sendBroadcast(intent);
	}

	/**
	 * Broadcasts a removed package name under the same EXTRA_NAME_INFO key.
	 */
	public static void sendNavRemoveAction(Context context, String packagename) {
		Intent intent = new Intent();
		intent.setAction("ANWAN_ACTION_NAVAPP_REMOVE");
		intent.putExtra(EXTRA_NAME_INFO, packagename);
		context.sendBroadcast(intent);
	}

	/**
	 * 发送更新的广播
	 * 
	 * @param context
	 * @param updataAppInfos
	 */
	public void sendUpdateSumBroadCast(Context context,
			ArrayList<AppInfo> updataAppInfos) {
		// The action and the extra share the name "uddateSum"; the extra carries the number of
		// updatable apps.
		Intent intent = new Intent("uddateSum");
		intent.putExtra("uddateSum", updataAppInfos.size());
		context.sendBroadcast(intent);
		// Also refreshes this fragment's update bar from the same list.
		showUpdataApp(updataAppInfos);
	}

	/**
	 * 仅在WiFi连接时显示更新栏
	 */
	private void checkNetworkInfo() {
		// Shows the update bar only while Wi-Fi is connected and hides it otherwise.
		ConnectivityManager conMan = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// mobile3G: none on a device without a mobile radio
		NetworkInfo mobile = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (mobile != null)
			mobile.getState();
		// wifi
		NetworkInfo.State wifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
				.getState();
		// NetworkInfo.State is an enum, so toString gives its constant name.
		if (wifi.toString().equals("CONNECTED")) {
			headview_updata_layout.setVisibility(View.VISIBLE);
		} else {
			headview_updata_layout.setVisibility(View.GONE);
		}
	}

	/**
	 * 显示可更新的应用
	 * 
	 * @param updataAppInfos
	 */
	private void showUpdataApp(ArrayList<AppInfo> updataAppInfos) {
		// Hides the bar when there are no updatable apps; otherwise sets the count text, rebuilds
		// the icon row and applies the Wi-Fi check.
		int size = updataAppInfos.size();
		if (updataAppInfos == null || size == 0) {
			if (headview_updata_layout != null) {
				headview_updata_layout.setVisibility(View.GONE);
			}
		} else {

			// The text reads "N apps can be updated", with N the list size.
			if (headview_updatanum_tv != null) {
				headview_updatanum_tv.setText("共有" + size
						+ "款应用可更新");
			}
			if (headview_scrview_lin != null && size > 0) {
				headview_scrview_lin.removeAllViews();
				// The icon row is cleared and rebuilt, so repeated calls do not add duplicate
				// icons.
				for (int i = 0; i < size; i++) {
					ImageView imageView = new ImageView(mContext);
					// Icons are 68 by 68 pixels with 10 pixel side margins, loaded through
					// FinalBitmap.
					LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
							68, 68);
					layoutParams.setMargins(10, 0, 10, 0);
					imageView.setLayoutParams(layoutParams);
					finalBitmap
							.display(imageView, updataAppInfos.get(i).thumbUrlString);
					headview_scrview_lin.addView(imageView);
					headview_scrview_lin.invalidate();
				}
			}
			// The bar is shown only after the Wi-Fi check, and only if the head view has been
			// built.
			if (headview_updata_layout != null) {
				checkNetworkInfo();
			}
		}

	}

	/**
	 * Makes the same update request as UpgradeAsync but only fills the header's update bar; it
	 * leaves the list and the stored update table alone.
	 */
	class UpgradeNumAsync extends AsyncTask<Void, Void, String> {

		/**
		 * Builds the "package:version;" string in the same way as UpgradeAsync.
		 */
		@Override
		protected String doInBackground(Void... params) {
			String resultString = "";
			ArrayList<NavedAppInfo> cnavAppInfos = MyApplication.getInstance(
					mContext).getInstalledAppInfos();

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

			// An empty installed list sends no request, and a failed request changes nothing.
			if (!TextUtils.isEmpty(result)) {
				Ion.with(mContext, UrlNewGet.URL_UPDATE).noCache()
						.setBodyParameter("upinfo", result).asJsonObject()
						.setCallback(new FutureCallback<JsonObject>() {
							@Override
							public void onCompleted(Exception exception,
									JsonObject result) {

								if (exception == null) {
									JsonArray datas = result
											.getAsJsonArray("data");
									ArrayList<AppInfo> arrayList = getAppInfosByJsonArray(datas);
									String disString = myACache
											.getAsString("dis");
									if (disString != null) {
										String[] split = disString.split(",");
										if (split.length > 0) {
											for (int i = 0; i < split.length; i++) {
												for (int j = 0; j < arrayList
														.size(); j++) {
													if (split[i]
															.equals(arrayList
																	.get(j).packageString)) {
														arrayList.remove(j);
													}
												}
											}
										}
									}

									// Dismissed packages are left out before the count is shown.
									if (arrayList != null && arrayList.size() > 0) {
										if (headview_updatanum_tv != null) {
											headview_updatanum_tv.setText("共有"
													+ arrayList.size() + "款应用可更新");
										}
										if (headview_scrview_lin != null
												&& arrayList.size() > 0) {
											headview_scrview_lin.removeAllViewsInLayout();
											for (int i = 0; i < arrayList.size(); i++) {
												ImageView imageView = new ImageView(mContext);
												// Here icons are 50 by 50 pixels, each given weight
												// 1 in the row.
												LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(50, 50, 1);
												layoutParams.setMargins(10, 0, 10, 0);
												imageView.setLayoutParams(layoutParams);
												finalBitmap.display(imageView, arrayList.get(i).thumbUrlString);
												headview_scrview_lin.addView(imageView);
											}
										}
										if (headview_updata_layout != null) {
											checkNetworkInfo();
										}
									} else {
										// No updatable apps left after filtering hides the bar.
										headview_updata_layout.setVisibility(View.GONE);
									}
								}
							}
						});
			}
		}
	}

}
