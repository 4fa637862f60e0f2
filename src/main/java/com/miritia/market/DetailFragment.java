/*
 * Shows the detail screen for one app, passed in as a Parcelable argument. It fills in the header,
 * handles the collect and share actions, and runs a three-page pager (info, comments, related)
 * that stays in step with a radio-button tab strip. A bottom bar switches between the download,
 * continue, install, launch and comment actions. bindView first sets that bar from the app's
 * stored download status and the shared installed-app map; after that, a BroadcastReceiver updates
 * it from progress, refresh and package add/remove broadcasts that match this app's apk URL. The
 * isdownload flag is shared by these paths and by changeSubLine, so that switching tabs brings
 * back the right download control. The fragment must be created through newInstance, and the
 * receiver registered in bindView is unregistered in onDestroy.
 */
package com.miritia.market;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.ellano.anwan.R;
import com.miritia.market.ctrl.Debugs;
import com.miritia.market.ctrl.DownloadService;
import com.miritia.market.ctrl.FileDownloadThread;
import com.miritia.market.ctrl.UrlGet;
import com.miritia.market.ctrl.UrlNewGet;
import com.miritia.market.db.DBOpenHelper;
import com.miritia.market.db.DbFun;
import com.miritia.market.member.AppInfo;
import com.miritia.market.member.NavedAppInfo;

import java.io.File;
import java.text.DecimalFormat;
import java.util.HashMap;

/**
 * mContext is not declared here and comes from the superclass; every toast, database call and
 * receiver registration below goes through it.
 */
public class DetailFragment extends BaseFragment {
	static final String EXTRA_APP = "EXTRA_APP";
	static final String EXTRA_TITLE = "EXTRA_TITLE";

	public final String TAG = "TypesFragment";

	/**
	 * Stores the AppInfo in the argument bundle so it survives re-creation of the fragment;
	 * onCreate reads it back under EXTRA_APP.
	 */
	public static DetailFragment newInstance(AppInfo appInfo) {
		DetailFragment fragment = new DetailFragment();
		Bundle args = new Bundle();
		args.putParcelable(EXTRA_APP, appInfo);
		fragment.setArguments(args);
		return fragment;
	}

	RadioGroup mSectionRadioGroup;
	ViewPager mViewPager;
	TextView mSubLine0TextView, mSubLine1TextView, mSubLine2TextView;
	TextView mHasVirusesTextView;
	TextView mHasAdTextView;
	TextView mHasUsrDataTextView;
	TextView mHasAuthorityTextView;

	ImageView mThumbImageView;
	TextView mTitleTextView;
	TextView mTypeTextView;
	RatingBar mRatingBar;
	TextView mFtypeTextView;
	RadioButton detail_tab_info;
	RadioButton detail_tab_comment;
	RadioButton detail_tab_relative;
	TextView mHotNumTextView;
	private Button mDownloadButton_bottom;
	private ProgressBar detail_downloadprgress_bottom;
	private Button mCommentButton_bottom;

	AppInfo mAppInfo;
	/**
	 * True while the bottom progress bar stands for a running download; changeSubLine reads it to
	 * choose between the progress bar and the download button on tabs 0 and 2.
	 */
	boolean isdownload;

	ProgressBroadCastReceiver mProgressBroadCastReceiver;
	DbFun dbFun;

	/**
	 * Built lazily on the first comment-button click and reused after that.
	 */
	SubmitCommentDialogFragment mSubmitCommentDialogFragment;
	String mCommentUrlString;
	String mCommentTitleString;
	String mCommentIdString;

	TextView detailfragment_collect;

	private TextView detailfragment_share;

	/**
	 * getItem copies these values into CommentFragment only when it creates page 1, so later calls
	 * reach only sendCommentRequest, which reads them at send time.
	 */
	public void setCommentData(String titleString, String urlString,
			String idString) {
		mCommentIdString = idString;
		mCommentTitleString = titleString;
		mCommentUrlString = urlString;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requires creation through newInstance; otherwise there is no argument bundle to read.
		mAppInfo = (AppInfo) getArguments().getParcelable(EXTRA_APP);
		dbFun = DbFun.instance(mContext);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.detailfragment, container, false);
		// Only view lookups happen here; data and listeners are bound later in onActivityCreated,
		// so every field must be set before that.
		findView(view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs after the view exists and the activity is attached, which bindView needs for
		// mContext, the child fragment manager and the receiver.
		bindView();
	}

	void findView(View view) {
		mSectionRadioGroup = (RadioGroup) view.findViewById(R.id.lp_radiogroup);
		mViewPager = (ViewPager) view.findViewById(R.id.pager);

		mHasVirusesTextView = (TextView) view
				.findViewById(R.id.detail_hasViruses);
		mHasAdTextView = (TextView) view.findViewById(R.id.detail_hasad);
		mHasUsrDataTextView = (TextView) view
				.findViewById(R.id.detail_hasuserdata);
		mHasAuthorityTextView = (TextView) view
				.findViewById(R.id.detail_authority);
		detailfragment_collect = (TextView) view
				.findViewById(R.id.detailfragment_collect);
		mSubLine0TextView = (TextView) view.findViewById(R.id.detail_subline0);
		mSubLine1TextView = (TextView) view.findViewById(R.id.detail_subline1);
		mSubLine2TextView = (TextView) view.findViewById(R.id.detail_subline2);
		mThumbImageView = (ImageView) view.findViewById(R.id.detail_thumb);
		mTitleTextView = (TextView) view.findViewById(R.id.detail_title);
		mTypeTextView = (TextView) view.findViewById(R.id.detail_type);
		mRatingBar = (RatingBar) view.findViewById(R.id.detail_rating);
		mFtypeTextView = (TextView) view.findViewById(R.id.detail_ftype);
		detail_tab_info = (RadioButton) view.findViewById(R.id.detail_tab_info);
		detail_tab_comment = (RadioButton) view
				.findViewById(R.id.detail_tab_comment);
		detail_tab_relative = (RadioButton) view
				.findViewById(R.id.detail_tab_relative);
		mHotNumTextView = (TextView) view.findViewById(R.id.detail_hotnum);
		mDownloadButton_bottom = (Button) view
				.findViewById(R.id.detail_download_bottom);
		mCommentButton_bottom = (Button) view
				.findViewById(R.id.detail_comment_bottom);
		detail_downloadprgress_bottom = (ProgressBar) view
				.findViewById(R.id.detail_downloadprgress_bottom);
		detailfragment_share = (TextView) view
				.findViewById(R.id.detailfragment_share);
	}

	/**
	 * Index 0 is info, 1 is comments, and any other value means related; the comment tab shows
	 * only the comment button, while the other two show either the progress bar or the download
	 * button depending on isdownload.
	 */
	void changeSubLine(int index) {
		// All three underlines and tab labels are reset first, so only the branch below recolors
		// the selected one.
		mSubLine0TextView.setBackgroundColor(0x43A200);
		mSubLine1TextView.setBackgroundColor(0x43A200);
		mSubLine2TextView.setBackgroundColor(0x43A200);

		detail_tab_info.setTextColor(0xFF6E6E6E);
		detail_tab_comment.setTextColor(0xFF6E6E6E);
		detail_tab_relative.setTextColor(0xFF6E6E6E);

		if (index == 0) {
			mSubLine0TextView.setBackgroundColor(0xFF57A90B);
			// Checking the radio button fires the group listener set in bindView, which moves the
			// pager to this same index.
			mSectionRadioGroup.check(R.id.detail_tab_info);
			detail_tab_info.setTextColor(0xFF57A90B);
			mCommentButton_bottom.setVisibility(View.GONE);
			// Brings back whichever download control the comment tab hid.
			if (isdownload) {
				detail_downloadprgress_bottom.setVisibility(View.VISIBLE);
			} else {
				mDownloadButton_bottom.setVisibility(View.VISIBLE);
			}

		} else if (index == 1) {
			mSubLine1TextView.setBackgroundColor(0xFF57A90B);
			mSectionRadioGroup.check(R.id.detail_tab_comment);
			detail_tab_comment.setTextColor(0xFF57A90B);
			mCommentButton_bottom.setVisibility(View.VISIBLE);
			detail_downloadprgress_bottom.setVisibility(View.GONE);
			mDownloadButton_bottom.setVisibility(View.GONE);
		} else {
			mSubLine2TextView.setBackgroundColor(0xFF57A90B);
			mSectionRadioGroup.check(R.id.detail_tab_relative);
			detail_tab_relative.setTextColor(0xFF57A90B);
			mCommentButton_bottom.setVisibility(View.GONE);
			if (isdownload) {
				detail_downloadprgress_bottom.setVisibility(View.VISIBLE);
			} else {
				mDownloadButton_bottom.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Fills the header, wires the actions, draws the bottom bar from install and download state,
	 * then sets up the pager and tabs; the steps run in this order so that changeSubLine(0) sees
	 * the isdownload value the status block set.
	 */
	void bindView() {
		// registerProgressReceiver drops any earlier receiver first, so calling bindView again
		// does not register receivers twice.
		registerProgressReceiver();
		UrlGet.loadRoundImage(mContext, mThumbImageView,
				mAppInfo.thumbUrlString);
		mTitleTextView.setText(mAppInfo.titleString);
		mTypeTextView.setText(mAppInfo.sizeString);
		mRatingBar.setRating(mAppInfo.nRate);
		mFtypeTextView.setText(mAppInfo.ftypeString);
		mFtypeTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TypeDetailActivity.launch(mContext, mAppInfo.typeId,
						mAppInfo.fltype, mAppInfo.ftypeString);
			}
		});
		// The database is checked on every tap and a record is inserted only when none exists, so
		// a second tap shows the already-collected toast instead of adding a duplicate.
		detailfragment_collect.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AppInfo dbAppInfo = dbFun.isExistCollectAppInfo(mAppInfo);
				if (dbAppInfo == null) {
					dbFun.collectAppDownloadData(mAppInfo);
					detailfragment_collect
							.setBackgroundResource(R.drawable.icon_collect_press);
					Toast.makeText(mContext, "收藏成功", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(mContext, "已经被收藏", Toast.LENGTH_SHORT)
							.show();
				}
			}
		});
		mCommentButton_bottom.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Debugs.e("star", mCommentIdString + " " + mCommentTitleString);
				// The dialog is built once from the app's title, version and thumbnail; the commit
				// callback is set again on each click and sends the typed text to
				// sendCommentRequest.
				if (mSubmitCommentDialogFragment == null) {
					mSubmitCommentDialogFragment = SubmitCommentDialogFragment
							.newInstance(mAppInfo.titleString,
									mAppInfo.versionString,
									mAppInfo.thumbUrlString);
				}
				mSubmitCommentDialogFragment
						.setCommitInterface(new SubmitCommentDialogFragment.CommitInterface() {
							@Override
							public void onCommitClick(String contentString) {
								sendCommentRequest(contentString);
							}
						});
				mSubmitCommentDialogFragment.show(getChildFragmentManager(),
						"dialog");
			}
		});
		detailfragment_share.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				UrlGet.shareIntent(mContext, mAppInfo.shareString,
						mAppInfo.shareString);
			}
		});
		mHotNumTextView.setText("人气:" + mAppInfo.hotCount);
		mHasAdTextView.setText(mAppInfo.hasad);
		mHasAuthorityTextView.setText(mAppInfo.authority);
		mHasUsrDataTextView.setText(mAppInfo.hasuserdata);
		mHasVirusesTextView.setText(mAppInfo.hasviruses);
		// *****显示下载状态*******///
		Log.e("dbAppInfo.nDownloadStatus", "" + mAppInfo.nDownloadStatus);
		MyApplication myApplication = MyApplication
				.getInstance(mContext);
		HashMap<String, NavedAppInfo> installHashMap = myApplication
				.getInstalledHashMap();
		// The installed-app map overrides the stored download status: an installed package gets
		// the launch label and action whatever nDownloadStatus holds.
		if (installHashMap.containsKey(mAppInfo.packageString)) {// 如果该应用已经安装
			Log.e("dbAppInfo.nDownloadStatus", "已经安装过的");
			mDownloadButton_bottom.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					UrlGet.openApp(mContext, mAppInfo.packageString);
				}
			});
			mDownloadButton_bottom.setText("启动");
		} else {
			// Never downloaded: hide the progress bar and show a download button that asks
			// DownloadService to start.
			if (mAppInfo.nDownloadStatus == DBOpenHelper.DOWNLOAD_STATUS_NORMAL) { // 未下载
				detail_downloadprgress_bottom.setVisibility(View.GONE);
				isdownload = false;
				mDownloadButton_bottom.setText("马上下载");
				mDownloadButton_bottom.setVisibility(View.VISIBLE);
				mDownloadButton_bottom
						.setBackgroundResource(R.drawable.upgrade_btn_selector);
				mDownloadButton_bottom.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						DownloadService.sendDownloadCommond(mContext, mAppInfo,
								true);
					}
				});
			} else if (mAppInfo.nDownloadStatus == DBOpenHelper.DOWNLOAD_STATUS_DOWNLOADING
					|| mAppInfo.nDownloadStatus == DBOpenHelper.DOWNLOAD_STATUS_WAIT) { // 下载中
				Log.e("dbAppInfo.nDownloadStatus", "正在下载中");
				// progres is a fraction from 0 to 1; for example, loadedSize 2500 of size 10000
				// gives 0.25, so both setProgress calls set 25. The view changes only when both
				// sizes are positive, so a waiting entry with nothing loaded keeps the layout's
				// initial state.
				float progres = mAppInfo.size != 0 ? mAppInfo.loadedSize * 1.0f
						/ mAppInfo.size : 0;
				long loadsize = mAppInfo.loadedSize;
				long totalSize = mAppInfo.size;
				if (totalSize > 0 && loadsize > 0) {
					detail_downloadprgress_bottom
							.setProgress((int) (100 * loadsize / totalSize));

					mDownloadButton_bottom.setVisibility(View.GONE);
					detail_downloadprgress_bottom.setVisibility(View.VISIBLE);
					detail_downloadprgress_bottom
							.setProgress((int) (100 * progres));
					isdownload = true;
				}
			} else if (mAppInfo.nDownloadStatus == DBOpenHelper.DOWNLOAD_STATUS_DOWNLOADED) {// 下载好了
				Log.e("dbAppInfo.nDownloadStatus", "已经下载好的");
				// A finished file turns the button into the install action.
				installApp();
			} else if (mAppInfo.nDownloadStatus == DBOpenHelper.DOWNLOAD_STATUS_PAUSE
					|| mAppInfo.nDownloadStatus == DBOpenHelper.DOWNLOAD_STATUS_FAILED) { // 如果是暂停中的

				// A paused or failed download resumes through the same start command; progress is
				// written to the hidden bar so it is already correct when the bar is shown again.
				Log.e("dbAppInfo.nDownloadStatus", "暂停中的");
				mDownloadButton_bottom.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						DownloadService.sendDownloadCommond(mContext, mAppInfo,
								true);
					}
				});
				mDownloadButton_bottom.setText("继续下载");
				mDownloadButton_bottom.setVisibility(View.VISIBLE);
				detail_downloadprgress_bottom.setVisibility(View.GONE);
				isdownload = false;
				float pro = mAppInfo.size != 0 ? mAppInfo.loadedSize * 1.0f
						/ mAppInfo.size : 0;
				detail_downloadprgress_bottom.setProgress((int) (100 * pro));
			}
		}
		// The offscreen limit equals the page count, 3, so every page stays alive and switching
		// tabs does not rebuild it.
		MyPagerAdapter pagerAdapter = new MyPagerAdapter(getChildFragmentManager());
		mViewPager.setAdapter(pagerAdapter);
		mViewPager.setOffscreenPageLimit(pagerAdapter.getCount());
		// Called after the status block so the bottom bar for the first tab matches isdownload.
		changeSubLine(0);

		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageSelected(int arg0) {
				// A swipe updates the tab look and bottom bar; a tab tap reaches this too, because
				// the radio listener below moves the pager.
				changeSubLine(arg0);
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});

		mSectionRadioGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						if (checkedId == R.id.detail_tab_info) {
							mViewPager.setCurrentItem(0);
						} else if (checkedId == R.id.detail_tab_comment) {
							mViewPager.setCurrentItem(1);
						} else if (checkedId == R.id.detail_tab_relative) {
							mViewPager.setCurrentItem(2);
						}
					}
				});
		// Run last so the collect icon shows the database state when the screen opens.
		isCollected();
	}

	/**
	 * Keeps at most one receiver registered on mContext for this fragment.
	 */
	void registerProgressReceiver() {
		if (mProgressBroadCastReceiver != null)
			unregisterProgressReceiver();
		mProgressBroadCastReceiver = new ProgressBroadCastReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("ANWAN_ACTION_PROGRESS");
		intentFilter.addAction("ANWAN_ACTION_REFRESH");
		intentFilter.addAction("ANWAN_ACTION_NAVAPP_ADD");
		intentFilter.addAction("ANWAN_ACTION_NAVAPP_REMOVE");
		mContext.registerReceiver(mProgressBroadCastReceiver, intentFilter);
	}

	/**
	 * Sets the collect icon from whether the database holds a collected record for this app.
	 */
	private void isCollected() {
		AppInfo isCollectAppInfo = dbFun.isExistCollectAppInfo(mAppInfo);
		if (isCollectAppInfo != null) {
			// 显示已经被收藏的以后的状态
			detailfragment_collect
					.setBackgroundResource(R.drawable.icon_collect_press);
		} else {
			// 显示未被收藏
			detailfragment_collect
					.setBackgroundResource(R.drawable.icon_collect);
		}

	}

	/**
	 * Registered without a handler, so onReceive runs on the main thread and may touch views
	 * directly. Only broadcasts whose apk URL equals mAppInfo.apkurlString change the screen.
	 */
	class ProgressBroadCastReceiver extends BroadcastReceiver {
		/**
		 * Held as a field so the pause listener set below acts on the app from the latest progress
		 * broadcast.
		 */
		private AppInfo tmpAppInfo;

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null) {
				return;
			}
			String action = intent.getAction();
			if (TextUtils.isEmpty(action)) {
				return;
			}

			if ("ANWAN_ACTION_PROGRESS".equals(action)) {
				tmpAppInfo = intent
						.getParcelableExtra("ANWAN_EXTRA_DOWN_APPINFO");
				String apkUrlString = tmpAppInfo.apkurlString;
				if (!TextUtils.isEmpty(apkUrlString)
						&& mAppInfo.apkurlString.equals(apkUrlString)) {
					long loadsize = tmpAppInfo.loadedSize;
					long totalSize = tmpAppInfo.size;
					// Only broadcasts in the DOWNLOADING state with positive sizes update the bar;
					// for example, 512 of 2048 bytes gives 25.
					if (totalSize > 0 && loadsize > 0
							&& tmpAppInfo.nDownloadStatus == DBOpenHelper.DOWNLOAD_STATUS_DOWNLOADING) {
						DecimalFormat decimalFormat = new DecimalFormat(
								"###.##%");
						float progres = tmpAppInfo.size != 0 ? tmpAppInfo.loadedSize
								* 1.0f / tmpAppInfo.size : 0;
						detail_downloadprgress_bottom
								.setProgress((int) (100 * progres));
						isdownload = true;
						// The bar is made visible only on tabs 0 and 2, because the comment tab
						// keeps download controls hidden.
						if (mViewPager.getCurrentItem() == 0
								|| mViewPager.getCurrentItem() == 2) {
							detail_downloadprgress_bottom
									.setVisibility(View.VISIBLE);
						}

						mDownloadButton_bottom.setVisibility(View.GONE);
						// Tapping the bar pauses the download by URL and cancels its notification;
						// the screen itself changes only when a REFRESH broadcast later reports
						// PAUSE.
						detail_downloadprgress_bottom
								.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View arg0) {
										DownloadService
												.pauseDownload(tmpAppInfo.apkurlString);
										DownloadService.cancelNotification(
												mContext, tmpAppInfo);

									}
								});
					}
				}
			} else if ("ANWAN_ACTION_REFRESH".equals(action)) {
				AppInfo fileDownloadInfo = intent
						.getParcelableExtra("ANWAN_EXTRA_DOWN_APPINFO");
				String apkUrlString = fileDownloadInfo.apkurlString;
				if (!TextUtils.isEmpty(apkUrlString)
						&& mAppInfo.apkurlString.equals(apkUrlString)) {
					// The package name and sizes are copied into mAppInfo so later launch, install
					// and resume clicks use them; sizes are copied only when the broadcast's size
					// is nonzero, so an empty refresh does not wipe progress.
					int status = fileDownloadInfo.nDownloadStatus;
					if(!TextUtils.isEmpty(fileDownloadInfo.packageString)) {
						mAppInfo.packageString= fileDownloadInfo.packageString;
					}
					if (fileDownloadInfo.size != 0) {
						mAppInfo.loadedSize = fileDownloadInfo.loadedSize;
						mAppInfo.size = fileDownloadInfo.size;
					}
					MyApplication myApplication = MyApplication
							.getInstance(mContext);
					HashMap<String, NavedAppInfo> installHashMap = myApplication
							.getInstalledHashMap();
					// This install check uses the package name from the broadcast, not the one
					// stored earlier.
					if (installHashMap
							.containsKey(fileDownloadInfo.packageString)) {// 如果该应用已经安装
						openApp(mAppInfo);
					} else {
						if (status == DBOpenHelper.DOWNLOAD_STATUS_DOWNLOADED) {// 安装
							installApp();
						} else if (status != DBOpenHelper.DOWNLOAD_STATUS_WAIT) {
							// 暂停
							if (fileDownloadInfo.nDownloadStatus == DBOpenHelper.DOWNLOAD_STATUS_PAUSE
									|| status == DBOpenHelper.DOWNLOAD_STATUS_FAILED) {

								Log.e("DOWNLOAD_STATUS_PAUSE", "DOWNLOAD_STATUS_PAUSE");
								mDownloadButton_bottom
										.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View arg0) {
												DownloadService
														.sendDownloadCommond(
																mContext,
																mAppInfo, true);
											}
										});
								mDownloadButton_bottom.setVisibility(View.VISIBLE);
								mDownloadButton_bottom.setText("继续下载");
								detail_downloadprgress_bottom
										.setVisibility(View.GONE);
								isdownload = false;
								float pro = fileDownloadInfo.size != 0 ? fileDownloadInfo.loadedSize
										* 1.0f / fileDownloadInfo.size
										: 0;
								detail_downloadprgress_bottom
										.setProgress((int) (100 * pro));
							}
						}
					}
				}
			} else if (action.equals("ANWAN_ACTION_NAVAPP_ADD")) {
				// Adds the new package to MyApplication's shared map, the same map bindView reads,
				// then switches to launch if this app is now in it.
				MyApplication myApplication = MyApplication
						.getInstance(mContext);
				HashMap<String, NavedAppInfo> installHashMap = myApplication
						.getInstalledHashMap();
				NavedAppInfo navedAppInfo = intent
						.getParcelableExtra("EXTRA_NAME_INFO");
				installHashMap.put(navedAppInfo.packageString, navedAppInfo);
				if (installHashMap.containsKey(mAppInfo.packageString)) {
					// 已安装, 显示启动
					openApp(mAppInfo);
				}
			} else if (action.equals("ANWAN_ACTION_NAVAPP_REMOVE")) {
				// Any package removal reaches this branch; the removed name is not compared, only
				// whether this app's file is marked downloaded.
				if (mAppInfo.nDownloadStatus == DBOpenHelper.DOWNLOAD_STATUS_DOWNLOADED) {
					installApp();
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		// Pairs with the registration in bindView; it runs before super.onDestroy, while mContext
		// is still usable.
		unregisterProgressReceiver();
		super.onDestroy();
	}

	void unregisterProgressReceiver() {
		mContext.unregisterReceiver(mProgressBroadCastReceiver);
	}

	/**
	 * The listener captures tmpAppInfo, so a tap launches that object's package name as it is at
	 * click time.
	 */
	void openApp(final AppInfo tmpAppInfo) {
		detail_downloadprgress_bottom.setVisibility(View.GONE);
		isdownload = false;
		mDownloadButton_bottom.setVisibility(View.VISIBLE);
		mDownloadButton_bottom.setText("启动");
		mDownloadButton_bottom.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UrlGet.openApp(mContext, tmpAppInfo.packageString);
			}
		});
	}

	/**
	 * Shows the install action; the apk path is worked out again on each tap, from
	 * getDownloadedApkPrePath plus the .apk suffix.
	 */
	void installApp() {
		detail_downloadprgress_bottom.setVisibility(View.GONE);
		isdownload = false;
		mDownloadButton_bottom.setVisibility(View.VISIBLE);
		mDownloadButton_bottom.setText("安装");
		mDownloadButton_bottom.setEnabled(true);
		mDownloadButton_bottom.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String appPathString = FileDownloadThread
						.getDownloadedApkPrePath(DetailFragment.this.mAppInfo)
						+ ".apk";
				File file = new File(appPathString);
				if (file.exists()) {
					DownloadService.installDownload(mContext, appPathString);
				} else {
					Toast.makeText(mContext, "安装包已丢失，请重新下载", Toast.LENGTH_SHORT)
							.show();

					// The package file is gone, so the status is reset to NORMAL both in memory
					// and in the database, and the button turns back into a fresh download.
					mAppInfo.nDownloadStatus = DBOpenHelper.DOWNLOAD_STATUS_NORMAL;
					DbFun.instance(mContext).updateDownloadData(mAppInfo);
					mDownloadButton_bottom.setText("马上下载");
					mDownloadButton_bottom.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							DownloadService.sendDownloadCommond(mContext, mAppInfo, true);
						}
					});
				}
			}
		});
	}

	/**
	 * Posts the comment as form fields with a fixed nick. Only a JSON status of 0 counts as
	 * success; a request exception shows the failure toast.
	 */
	void sendCommentRequest(String msg) {
		Ion.with(mContext, UrlNewGet.URL_SEND_COMMENT).noCache()
				.setBodyParameter("nick", "助手网友")
				.setBodyParameter("commentid", mCommentIdString)
				.setBodyParameter("title", mCommentTitleString)
				.setBodyParameter("url", mCommentUrlString)
				.setBodyParameter("msg", msg)
				.setBodyParameter("dosumbit", "submit").asJsonObject()
				.setCallback(new FutureCallback<JsonObject>() {
					@Override
					public void onCompleted(Exception arg0, JsonObject arg1) {
						if (arg0 == null) {
							int status = arg1.get("status").getAsInt();
							if (status == 0) {
								Toast.makeText(mContext, "评论成功",
										Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(mContext, "评论失败",
										Toast.LENGTH_SHORT).show();
							}
						} else {
							Toast.makeText(mContext, "评论失败", Toast.LENGTH_SHORT).show();
						}
					}
				});
	}

	/**
	 * Three fixed pages; the TITLES length sets getCount, and the radio handlers map the tabs to
	 * indexes 0 to 2.
	 */
	public class MyPagerAdapter extends FragmentStatePagerAdapter {

		private final String[] TITLES = { "详情", "评论", "推荐" };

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
		 * Page 1 gets the comment data current at creation. Page 2 builds its related-apps URL by
		 * adding fltype as lbfl, typeId as Serverid and serverId as id.
		 */
		@Override
		public Fragment getItem(int position) {
			BaseFragment fragment = null;
			if (position == 0) {
				fragment = Detail_InfoFragment.newInstance(mAppInfo);
			} else if (position == 1) {
				fragment = CommentFragment.newInstance(mAppInfo);
				((CommentFragment) fragment).setCommentData(mCommentTitleString,
						mCommentUrlString, mCommentIdString);
			} else if (position == 2) {
				Debugs.e("star", "xxxxxxxx:" + mAppInfo.serverId);
				String url = UrlNewGet.URL_DETAIL_SUGGEST
						+ "&lbfl="
						+ mAppInfo.fltype
						+ "&Serverid="
						+ mAppInfo.typeId
						+ "&id=" + (mAppInfo.serverId);
				fragment = HotFragment.newInstance(url, false,
						false, false, false);
			}
			// Positions outside 0 to 2 would return null; getCount keeps the pager within that
			// range.
			return fragment;
		}
	}

}
