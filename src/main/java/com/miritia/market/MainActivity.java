/*
 * Runs the market's main screen: a four-page ViewPager driven by a bottom tab bar, an action-bar
 * search that swaps a results fragment into the layout, and a download-count badge. Tab clicks and
 * pager swipes both go through changeTabIcon, so the highlighted tab and the title follow the
 * current page. Two receivers are registered in onCreate and unregistered in onDestroy. They keep
 * the download count and an update banner in step with database and network changes. A search
 * query is trimmed, URL-encoded and formatted into a search URL, and collapsing the search item
 * undoes it. UpgradeAsync reports installed package versions to a server and stores the returned
 * updatable apps in the database.
 */
package com.miritia.market;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;
import com.ellano.anwan.R;
import com.miritia.market.ctrl.ActionItem;
import com.miritia.market.ctrl.QuickAction;
import com.miritia.market.ctrl.UrlGet;
import com.miritia.market.ctrl.UrlNewGet;
import com.miritia.market.db.DbFun;
import com.miritia.market.member.AppInfo;
import com.miritia.market.member.NavedAppInfo;
import com.miritia.market.util.MyACache;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

public class MainActivity extends BaseActivity implements View.OnClickListener {
	/** 网络状态变化 **/
	public static final String CONNECTIVITY_CHANGE_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";

	ViewPager mViewPager;
	Context mContext;

	MyPagerAdapter myPagerAdapter;

	Menu mMenu;

	SearchView mSearchView;

	/**
	 * The fragment showing the current search results; it is removed when the search item
	 * collapses.
	 */
	BaseFragment mSearchBaseFragment;
	boolean mbSearchMode = false;
	/**
	 * Last query in URL-encoded form; requestSearch compares against it to skip reloading the same
	 * results, and collapsing resets it to empty.
	 */
	String mSearchString = "";
	/**
	 * Time of the last back press in milliseconds; starting at 0 makes the first press always show
	 * the exit toast.
	 */
	long mLastTime = 0;
	ProgressBroadcastReceiver mBroadcastReceiver;
	private NetTransReceiver netTransReceiver;

	TextView mTitleTextView;
	View mTabFaView, mTabGameView, mTabAppView, mTabSearchView, mManageImageView;

	LinearLayout mMainLinearLayout;

	TextView mTabFavTextView, mTabGameTextView, mTabAppTextView,
			mTabSearchTextView, mNumberTextView;
	QuickAction mQuickAction;

	ImageView mSettingImageView;
	
	/**
	 * Named cache whose "dis" entry lists comma-separated package names to drop from the server's
	 * update results.
	 */
	private MyACache aCache;

	/**
	 * Starts this activity from any context with a plain explicit intent.
	 */
	public static void launch(Context context) {
		Intent intent = new Intent();
		intent.setClass(context, MainActivity.class);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		mContext = this;
		aCache = MyACache.get(this, "marketacache");

		mNumberTextView = (TextView) findViewById(R.id.main_number);
		mSettingImageView = (ImageView) findViewById(R.id.main_menu_setting);
		mManageImageView = findViewById(R.id.main_menu_manage);
		mTitleTextView = (TextView) findViewById(R.id.main_title);
		mTabFaView = findViewById(R.id.tab_contain_fav);
		mTabGameView = findViewById(R.id.tab_contain_game);
		mTabAppView = findViewById(R.id.tab_contain_app);
		mTabSearchView = findViewById(R.id.tab_contain_search);

		mTabFavTextView = (TextView) findViewById(R.id.tab_fav);
		mTabGameTextView = (TextView) findViewById(R.id.tab_game);
		mTabAppTextView = (TextView) findViewById(R.id.tab_app);
		mTabSearchTextView = (TextView) findViewById(R.id.tab_search);

		LinearLayout main_search_layout = (LinearLayout) findViewById(R.id.main_search_layout);

		main_search_layout.setOnClickListener(this);

		mTabFaView.setOnClickListener(this);
		mTabAppView.setOnClickListener(this);
		mTabGameView.setOnClickListener(this);
		mTabSearchView.setOnClickListener(this);
		mTabAppView.setOnClickListener(this);
		mManageImageView.setOnClickListener(this);

		mViewPager = (ViewPager) findViewById(R.id.pager);
		myPagerAdapter = new MyPagerAdapter(getSupportFragmentManager());
		mViewPager.setAdapter(myPagerAdapter);
		// The offscreen limit equals the page count (4), so all pages stay attached instead of
		// being destroyed and recreated by the state adapter while swiping.
		mViewPager.setOffscreenPageLimit(myPagerAdapter.getCount());

		mMainLinearLayout = (LinearLayout) findViewById(R.id.main_contain);
		mViewPager.setCurrentItem(0);
		mViewPager
				.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
					@Override
					public void onPageSelected(int position) {
						changeTabIcon(position);
					}

					@Override
					public void onPageScrolled(int position,
							float positionOffset, int positionOffsetPixels) {
					}

					@Override
					public void onPageScrollStateChanged(int state) {
					}

				});
		// The launching intent may carry a download-failure or update action that should open the
		// manage screen straight away.
		doDownloadFailedBroadCast(getIntent());
		registerProgressReceiver();
		registerNetTransReceiver();
		// The page listener was set after setCurrentItem(0), so the first tab's highlight is
		// applied by hand.
		changeTabIcon(0);
		RefreshDownloadNum();
	}

	/**
	 * Resets all four tabs to grey text and unselected icons, then gives the tab at index green
	 * text, its selected icon and the matching title; an index outside 0 to 3 leaves every tab
	 * grey and the title unchanged.
	 */
	void changeTabIcon(int index) {
		mTabFavTextView.setTextColor(0xff6e6e6e);
		mTabGameTextView.setTextColor(0xff6e6e6e);
		mTabAppTextView.setTextColor(0xff6e6e6e);
		mTabSearchTextView.setTextColor(0xff6e6e6e);

		mTabFavTextView.setCompoundDrawablesWithIntrinsicBounds(null,
				getResources().getDrawable(R.drawable.ic_tab_home), null, null);
		mTabGameTextView.setCompoundDrawablesWithIntrinsicBounds(
				null,
				getResources().getDrawable(R.drawable.ic_tab_online),
				null,
				null);
		mTabAppTextView.setCompoundDrawablesWithIntrinsicBounds(null,
				getResources().getDrawable(R.drawable.ic_tab_newgame), null, null);
		mTabSearchTextView.setCompoundDrawablesWithIntrinsicBounds(null,
				getResources().getDrawable(R.drawable.ic_tab_newmanage), null,
				null);

		switch (index) {
		case 0:
			mTabFavTextView.setCompoundDrawablesWithIntrinsicBounds(null,
					getResources()
							.getDrawable(R.drawable.ic_tab_home_selected),
					null, null);
			mTitleTextView.setText("首页");
			mTabFavTextView.setTextColor(0xff58aa0c);
			break;
		case 1:
			mTabGameTextView.setCompoundDrawablesWithIntrinsicBounds(
					null,
					getResources().getDrawable(
							R.drawable.ic_tab_online_selected), null, null);
			mTitleTextView.setText("网游");
			mTabGameTextView.setTextColor(0xff58aa0c);
			break;
		case 2:
			mTabAppTextView.setCompoundDrawablesWithIntrinsicBounds(
					null,
					getResources().getDrawable(
							R.drawable.ic_tab_newgame_selected), null, null);
			mTitleTextView.setText("单机");
			mTabAppTextView.setTextColor(0xff58aa0c);
			break;
		case 3:
			mTabSearchTextView.setCompoundDrawablesWithIntrinsicBounds(
					null,
					getResources().getDrawable(
							R.drawable.ic_tab_newmanage_selected), null, null);
			mTitleTextView.setText("管理");
			mTabSearchTextView.setTextColor(0xff58aa0c);
			break;
		default:

			break;
		}
	}

	@Override
	protected void onDestroy() {
		// Both receivers registered in onCreate are unregistered here so the activity does not
		// leak them.
		unregisterReceiver(mBroadcastReceiver);
		unregisterNetTransReceiver();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		// Kept so updateMenu and showDownloadBadget can change items later; before this runs mMenu
		// is null.
		mMenu = menu;
		MenuItem searchMenuItem = menu
				.findItem(R.id.action_main_search);
		mSearchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);

		configSearchView(mSearchView);

		MenuItemCompat.setOnActionExpandListener(
				searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
					@Override
					public boolean onMenuItemActionExpand(MenuItem menuItem) {
						return true;
					}

					// Collapsing the search view undoes a search: it shows the main layout again,
					// forgets the query so the same text can be searched again, drops the results
					// fragment and restores the hidden items.
					@Override
					public boolean onMenuItemActionCollapse(MenuItem menuItem) {
						mMainLinearLayout.setVisibility(View.VISIBLE);
						mSearchString = "";
						removeFragment(mSearchBaseFragment);
						updateMenu(false);
						return true;
					}
				});

		return true;
	}

	/**
	 * In search mode the more and download items are hidden; this needs onCreateOptionsMenu to
	 * have set mMenu.
	 */
	void updateMenu(boolean bSearchMode) {
		mbSearchMode = bSearchMode;
		mMenu.findItem(R.id.action_main_more).setVisible(!mbSearchMode);
		mMenu.findItem(R.id.action_main_download).setVisible(!mbSearchMode);
	}

	/**
	 * Does nothing when no search has opened a fragment yet.
	 */
	private void removeFragment(BaseFragment fragment) {
		if (fragment != null) {
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager
					.beginTransaction();
			fragmentTransaction.remove(fragment);
			fragmentTransaction.commit();
		}
	}

	private void configSearchView(SearchView searchView) {
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				// Returning true tells the SearchView the submit was handled, so it does not fire
				// its default search intent.
				requestSearch(query);
				updateMenu(true);
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				// Returning false leaves text changes to the SearchView itself; results load only
				// on submit.
				return false;
			}
		});
	}

	/**
	 * Recursively walks a SearchView's LinearLayout children and sets the text of every EditText
	 * and TextView to black; other container types are not entered. EditText is tested before
	 * TextView because it is a subclass, though both branches set the same color.
	 */
	public static void traverseView(View v, int layer) {
		if (v instanceof SearchView) {
			SearchView sv = (SearchView) v;
			for (int i = 0; i < sv.getChildCount(); i++) {
				traverseView(sv.getChildAt(i), i);
			}
		} else if (v instanceof LinearLayout) {
			LinearLayout llv = (LinearLayout) v;
			for (int i = 0; i < llv.getChildCount(); i++) {
				traverseView(llv.getChildAt(i), i);
			}
		} else if (v instanceof EditText) {
			EditText editText = (EditText) v;
			editText.setTextColor(Color.BLACK);
		} else if (v instanceof TextView) {
			TextView textView = (TextView) v;
			textView.setTextColor(Color.BLACK);
		}
	}

	/**
	 * Trims the query and rejects empty input with a toast. The encoded form, for example "abc
	 * def" becoming "abc+def", is placed into the search URL and also compared with mSearchString.
	 * Submitting the same query twice therefore does not rebuild the results unless mSearchView is
	 * null.
	 */
	void requestSearch(String string) {
		string = string.trim();
		if (TextUtils.isEmpty(string)) {
			Toast.makeText(mContext, "请输入搜索关键字", Toast.LENGTH_SHORT).show();
			return;
		}
		try {
			string = URLEncoder.encode(string, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		if (!mSearchString.equals(string) || mSearchView == null) {
			if (mSearchView != null) {
				mSearchView.clearFocus();
			}
			mSearchString = string;
			// The main pager area is hidden while results show; the collapse listener makes it
			// visible again.
			mMainLinearLayout.setVisibility(View.GONE);
			String url = String.format(UrlNewGet.URL_DATA_SEARCH, string);
			mSearchBaseFragment = HotFragment.newInstance(url, false, false);
			openFragment(mSearchBaseFragment);
		}
	}

	private void openFragment(BaseFragment fragment) {
		if (fragment != null) {
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager
					.beginTransaction();
			// replace swaps out whatever sits in the fragment_game container, so a new search
			// discards the previous results fragment.
			fragmentTransaction.replace(R.id.fragment_game, fragment);
			fragmentTransaction.commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Falls through to super for every item, including the two handled here.
		switch (item.getItemId()) {
		case R.id.action_main_download:
			ManageActivity.launch(mContext, "OTHER_MSG");
			break;
        case R.id.action_main_more:
        	createQuickAction();
        	break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Builds a fresh popup on every press, anchored to the main container; both entries dismiss it
	 * before acting.
	 */
	void createQuickAction(){
		View arrowView = findViewById(R.id.main_contain);
		mQuickAction=new QuickAction(this, arrowView);
		mQuickAction.setAlignMode(true);
		mQuickAction.setAnimStyle(4);
		mQuickAction.setWidth(getResources().getDimensionPixelOffset(R.dimen.main_qa_type));
		
		ActionItem settingActionItem=new ActionItem();
		settingActionItem.setTitle("管理");
		settingActionItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View paramView) {
				mQuickAction.dismiss();
				// 管理页面
				changeTabIcon(3);
				// Does the same as tapping the fourth tab; onPageSelected also calls changeTabIcon
				// if the page actually changes.
				mViewPager.setCurrentItem(3);
			}
		});
		mQuickAction.addActionItem(settingActionItem);
		
		ActionItem aboutActionItem=new ActionItem();
		aboutActionItem.setTitle("关于");
		aboutActionItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mQuickAction.dismiss();
				AboutActivity.launch(mContext);
			}
		});
		mQuickAction.addActionItem(aboutActionItem);
		
		mQuickAction.show();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		doDownloadFailedBroadCast(intent);
	}

	/**
	 * Only the two listed actions open the manage screen, and they pass the action on; a null
	 * intent or an empty action is ignored.
	 */
	private void doDownloadFailedBroadCast(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (!TextUtils.isEmpty(action)) {
				if ("ACTION_DOWNLOAD_FAILED".equals(action))
					ManageActivity.launch(mContext, action);

				if ("UPDATE_MSG".equals(action))
					ManageActivity.launch(mContext, action);

			}
		}
	}

	/**
	 * 返回键：3 秒内连按两次退出
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Example: a press at 10000 ms followed by one at 12500 ms differs by 2500, which is under
		// 3000, so the activity finishes; a second press at 13500 ms only restarts the window.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			long currentTime = System.currentTimeMillis();
			if (currentTime - mLastTime < 3000) {
				finish();
			} else {
				mLastTime = currentTime;
				Toast.makeText(mContext, "再按一次退出程序", Toast.LENGTH_SHORT).show();
			}
			// Back is always consumed, so the activity finishes only through the double press.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		// Each tab maps to a fixed pager index from 0 to 3, which must match the order of
		// positions in MyPagerAdapter.getItem.
		switch (v.getId()) {
		case R.id.main_search_layout:
			SearchActivity.launch(mContext);
			break;
		case R.id.main_menu_manage:
			ManageActivity.launch(mContext, "OTHER_MSG");
			break;
		case R.id.tab_contain_fav:
			changeTabIcon(0);
			mViewPager.setCurrentItem(0);
			break;
		case R.id.tab_contain_game:
			changeTabIcon(1);
			mViewPager.setCurrentItem(1);
			break;
		case R.id.tab_contain_app:
			changeTabIcon(2);
			mViewPager.setCurrentItem(2);
			break;
		case R.id.tab_contain_search:
			changeTabIcon(3);
			mViewPager.setCurrentItem(3);
			break;
		default:
			break;
		}
	}

	/**
	 * viewpager
	 */
	public class MyPagerAdapter extends FragmentStatePagerAdapter {

		/**
		 * The array length sets the page count, which also feeds the offscreen limit in onCreate.
		 */
		private final String[] TITLES = { "精选", "游戏", "应用", "搜索" };

		public MyPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return TITLES[position];
		}

		@Override
		public int getCount() {
			return TITLES.length;
		}

		/**
		 * Called by the adapter when a page has no live fragment. Positions 1 and 2 share
		 * SectionFragement with different URL pairs and a last argument of 3 or 1. Any position
		 * from 3 up gets the manage page.
		 */
		@Override
		public Fragment getItem(int position) {
			BaseFragment fragment = null;
			if (position == 0)// 精选
			{

				fragment = HotFragment.newInstance(
						UrlNewGet.URL_NEW_DATA_JINXUAN, true, false, false, true);
			} else if (position == 1)// 游戏
			{
				// 新游戏，
				fragment = SectionFragement.newInstance(
						UrlNewGet.URL_NEW_DATA_NEWEST_WEB,
						UrlNewGet.URL_NEW_DATA_HOT_WEB, 3);
			} else if (position == 2)// 应用
			{
				fragment = SectionFragement.newInstance(
						UrlNewGet.URL_NEW_DATA_NEWEST_APP,
						UrlNewGet.URL_NEW_DATA_HOT_APP, 1);
			} else
				fragment = ManageFragment.newInstance();
			return fragment;
		}

	}

	public class ProgressBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// On the refresh action it re-reads all stored downloads and shows their count on the
			// badge, hiding the badge at zero, just as RefreshDownloadNum does.
			if (intent != null) {
				String action = intent.getAction();
				if (!TextUtils.isEmpty(action)) {
					if (action.equals("ANWAN_ACTION_REFRESH")) {
						
						ArrayList<AppInfo> appinfos = DbFun.instance(mActivity).getAllAppInfos();
						int size = appinfos.size();
						if (size > 0) {
							mNumberTextView.setVisibility(View.VISIBLE);
							mNumberTextView.setText(size + "");
						}else{
							mNumberTextView.setVisibility(View.GONE);
						}
					}
				}

			}

		}
	}

	
	/**
	 * 刷新下载应用的个数
	 */
	private void RefreshDownloadNum() {
		// Runs once in onCreate so the badge is right before any refresh broadcast arrives.
		ArrayList<AppInfo> appinfos = DbFun.instance(mActivity).getAllAppInfos();
		int size = appinfos.size();
		if (size > 0) {
			mNumberTextView.setVisibility(View.VISIBLE);
			mNumberTextView.setText(size + "");
		}else{
			mNumberTextView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Converts each element to an AppInfo, keeping the order; an element that is not a JSON object
	 * makes getAsJsonObject throw, and an empty array gives an empty list.
	 */
	public ArrayList<AppInfo> getAppInfosByJsonArray(JsonArray array){
		int count = array.size();
		ArrayList<AppInfo> appInfos = new ArrayList<AppInfo>();
		for (int i = 0; i < count; i++) {
			JsonObject jobjItem = array.get(i).getAsJsonObject();
			AppInfo appinfo = AppInfo.getAppInfoByJsonObject(jobjItem);
			appInfos .add(appinfo);
		}
		return appInfos ;
	}

	/**
	 * 检测网络状态，wifi 连接时显示更新提示
	 */
	private DbFun dbFun;
	boolean firstbroad = false;
	/**
	 * Also assigns dbFun, which UpgradeAsync's callback uses. The banner changes only when the
	 * database holds updatable apps and HotFragment's static header layout exists. It is shown
	 * when Wi-Fi is connected and hidden otherwise. With no pending updates its visibility is left
	 * as it is.
	 */
	private void checkNetworkInfo() {
		ConnectivityManager conMan = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo.State wifi = conMan.getNetworkInfo(
				ConnectivityManager.TYPE_WIFI).getState(); // wifi
		dbFun = DbFun.instance(mContext);
		ArrayList<AppInfo> appinfos = dbFun.getUpdataAppInfos();
		if (appinfos != null && appinfos.size() > 0) {
			if (HotFragment.headview_updata_layout != null) {
				// The enum's name is compared as text, which matches only
				// NetworkInfo.State.CONNECTED.
				if (wifi.toString().equals("CONNECTED")) {
					HotFragment.headview_updata_layout.setVisibility(View.VISIBLE);
				} else {
					HotFragment.headview_updata_layout.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * 上报已安装应用的版本，保存可更新的应用
	 */
	class UpgradeAsync extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Void... params) {
			// 组织字符串，包信和当前版本，分号分隔
			String result = "";
			// Builds one entry per installed app as package, colon, version and semicolon, for
			// example "com.a:1.0;com.b:2.3;" for two apps; with no installed apps the string stays
			// empty.
			ArrayList<NavedAppInfo> navedAppInfos = MyApplication
					.getInstance(mActivity).getInstalledAppInfos();
			for (int i = 0; i < navedAppInfos.size(); i++) {
				NavedAppInfo navedAppInfo = navedAppInfos.get(i);
				result += navedAppInfo.packageString + ":"
						+ navedAppInfo.versionString + ";";
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// An empty string sends no request, so the stored update list stays unchanged.
			if (!TextUtils.isEmpty(result)) {
				// noCache forces a fresh server answer; the list goes in the "upinfo" form field
				// of the request.
				Builders.Any.U builder = Ion
						.with(mContext, UrlNewGet.URL_UPDATE)
						.noCache().setBodyParameter("upinfo",
								result);
				
				builder.asJsonObject().setCallback(
						new FutureCallback<JsonObject>() {
					@Override
					public void onCompleted(Exception e, JsonObject result) {
						// Only a successful call replaces the stored updates; on error the
						// database keeps its previous list.
						if(e==null){
							JsonArray array = result.getAsJsonArray("data");
							ArrayList<AppInfo> appinfos = getAppInfosByJsonArray(array);
							// Packages named in the cached comma-separated "dis" list are taken
							// out of the server's list before storing.
							String dis = aCache.getAsString("dis");
							if(dis!=null){
								if(dis.split(",").length>0){
									String[] arr=dis.split(",");
									for(int i=0;i<arr.length;i++){
										for(int j=0;j<appinfos.size();j++){
											if(arr[i].equals(appinfos.get(j).packageString)){
												appinfos.remove(j);
											}
										}
									}
								}
							}
							// Clears and then refills the update table so that it mirrors the
							// filtered server answer; dbFun must have been set by checkNetworkInfo
							// before this runs.
							dbFun.deleteAllUpdataAppinfo();
							for(int i=0;i<appinfos.size();i++){
								dbFun.addUpdataAppData(appinfos.get(i));
							}
						}
					}
				});
			}
		}
	}

	/** 实现网络变化的广播接受者 **/
	class NetTransReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// 匹配网络变化的广播
			if (TextUtils.equals(action, CONNECTIVITY_CHANGE_ACTION)) {
				// firstbroad makes the receiver skip the first connectivity broadcast after
				// registration. Because this action is sticky, that broadcast arrives as soon as
				// the receiver is registered. Only later changes run checkNetworkInfo.
				if (firstbroad) {
					checkNetworkInfo();
				}
				firstbroad = true;
			}
		}
	}

	/**
	 * 注册网络档案变化的广播接收者
	 */
	private void registerNetTransReceiver() {
		// Priority only affects ordered broadcasts; registering through mContext, the activity
		// itself, pairs with unregisterNetTransReceiver in onDestroy.
		IntentFilter filter = new IntentFilter();
		filter.addAction(CONNECTIVITY_CHANGE_ACTION);
		filter.setPriority(1000);
		netTransReceiver = new NetTransReceiver();
		// 注册receiver
		mContext.registerReceiver(netTransReceiver, filter);
	}

	/**
	 * 解除注册网络档案变化的广播接收者
	 */
	private void unregisterNetTransReceiver() {
		// 解注册
		mContext.unregisterReceiver(netTransReceiver);
	}

	/**
	 * Listens for the app's own refresh action so the download badge updates; onDestroy
	 * unregisters mBroadcastReceiver.
	 */
	void registerProgressReceiver() {
		mBroadcastReceiver = new ProgressBroadcastReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("ANWAN_ACTION_REFRESH");
		registerReceiver(mBroadcastReceiver, filter);
	}

	@Override
	public void onResume() {
		// The paired StatService resume and pause calls let the analytics library time this page.
		super.onResume();
		StatService.onResume(mActivity);
	}

	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(mActivity);
	}
	
	/**
	 * Does nothing before the menu exists. For a positive number it copies the download icon into
	 * a mutable ARGB_8888 bitmap, since decoded resource bitmaps cannot be drawn on. It then
	 * paints the number badge into the icon's bottom-right corner. With a 48x48 icon and a 20x20
	 * badge, the badge lands at (28, 28). Zero or less restores the plain icon.
	 */
	@SuppressWarnings("deprecation")
	void showDownloadBadget(int number) {
		if (mMenu != null) {
			MenuItem item = mMenu.findItem(R.id.action_main_download);
			if (number > 0) {
				Bitmap mainBmp = BitmapFactory.decodeResource(getResources(),
						R.drawable.ic_actionbar_dlmanager).copy(
						Bitmap.Config.ARGB_8888, true);
				Canvas mainCanvas = new Canvas(mainBmp);// 在空白上面建立画布
				Paint drawPaint = new Paint();
				drawPaint.setTextSize(getResources().getDimensionPixelOffset(
						R.dimen.menu_tips_font));
				drawPaint.setAntiAlias(true);
				drawPaint.setColor(0xff00ff00);
				mainCanvas.setDrawFilter(new PaintFlagsDrawFilter(0,
						Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));

				Bitmap tipsBmp = BitmapFactory.decodeResource(getResources(),
						R.drawable.ic_actionbar_alarm).copy(
						Bitmap.Config.ARGB_8888, true);
				// The return value is ignored because the number is drawn into tipsBmp in place,
				// which is why tipsBmp was copied as mutable.
				getNumberIconBitmap(tipsBmp, number);
				mainCanvas.drawBitmap(tipsBmp, mainBmp.getWidth()
						- tipsBmp.getWidth(),
						mainBmp.getHeight() - tipsBmp.getHeight(), drawPaint);
				mainCanvas.save();

				BitmapDrawable mainDrawable = new BitmapDrawable(
						getResources(), mainBmp);

				item.setIcon(mainDrawable);
			} else {
				item.setIcon(R.drawable.ic_actionbar_dlmanager);
			}
		}
	}

	/**
	 * Values over 99 show as 99. The text is centred horizontally, so a 30 px wide bitmap and 14
	 * px of text give x = 8. The baseline sits at the font's full height less 6 px.
	 */
	Bitmap getNumberIconBitmap(Bitmap bitmap, int number) {
		String dText = "";
		if (number > 99) {
			dText = "99";
		} else {
			dText = number + "";
		}
		Canvas newCanvas = new Canvas(bitmap);// 在空白上面建立画布
		Paint drawPaint = new Paint();
		drawPaint.setTextSize(getResources().getDimensionPixelOffset(
				R.dimen.menu_tips_font));
		drawPaint.setAntiAlias(true);
		drawPaint.setColor(0xffffffff);

		Paint.FontMetrics fmMetrics = drawPaint.getFontMetrics();
		float bitmapHeight = fmMetrics.bottom - fmMetrics.top - 6;

		float fontWidth = drawPaint.measureText(dText);

		newCanvas.drawText(dText, (bitmap.getWidth() - fontWidth) / 2,
				bitmapHeight, drawPaint);
		return bitmap;
	}

}
