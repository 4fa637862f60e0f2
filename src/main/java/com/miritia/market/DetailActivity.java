/*
 * Opens the detail screen for one app. The AppInfo passed by launch is used to fetch the full
 * details by its serverId, and then a DetailFragment is created and placed in the detail
 * container. The response also carries the comment id, title and url, which are handed to the
 * fragment through setCommentData before it is attached. While loading, an EmptyViewManager covers
 * the screen, and its retry action calls requestData again.
 */
package com.miritia.market;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;
import com.ellano.anwan.R;
import com.miritia.market.ctrl.UrlNewGet;
import com.miritia.market.member.AppInfo;

public class DetailActivity extends BaseActivity {
	public static String EXTRA_INFO = "EXTRA_INFO";
	LinearLayout mThumbContainer;
	ProgressBar mPhotoProgressBar;
	EmptyViewManager mEmptyViewManager;
	AppInfo mAppInfo;
	String mCommentIdString;
	String mCommentTitleString;
	String mCommentUrlString;
	
	/**
	 * Passes the AppInfo as a parcelable extra, which onCreate reads back.
	 */
	public static void launch(Activity context, AppInfo appInfo) {
		Intent intent = new Intent();
		intent.setClass(context, DetailActivity.class);
		intent.putExtra(EXTRA_INFO, appInfo);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detailactivity);
		initTitle("详情");
		initLeftAction(R.drawable.ic_title_back, new BtnOnClickListen() {
			@Override
			public void onClick() {
				finish();
			}
		});
		Intent intent = getIntent();
		mAppInfo = intent.getParcelableExtra(EXTRA_INFO);

		mPhotoProgressBar = (ProgressBar) findViewById(R.id.phto_imageloading);
		mEmptyViewManager = new EmptyViewManager(this, null);
		mEmptyViewManager.setEmptyInterface(new EmptyViewManager.EmptyInterface() {

			@Override
			public void doRetry() {
				requestData();
			}
		});
		requestData();
	}

	/**
	 * Fetches the detail JSON without cache. On success the data object is merged into mAppInfo
	 * and its commentid, commenttitle and commenturl fields are read; on any error the overlay
	 * switches to retry and no fragment is loaded.
	 */
	void requestData() {
		mEmptyViewManager.setType(EmptyViewManager.EmptyStyle.EmptyStyle_LOADING);
			String urlString = UrlNewGet.URL_DATA_DETAIL + mAppInfo.serverId;
			Builders.Any.B loadingBuilder = Ion.with(mActivity).load(urlString)
					.noCache();
			loadingBuilder.asJsonObject().setCallback(
					new FutureCallback<JsonObject>() {
						@Override
						public void onCompleted(Exception e, JsonObject result) {
							if (e == null) {
								JsonObject jsonObject = result.getAsJsonObject("data");
								mAppInfo = AppInfo.getAppDetailByJsonObject(mAppInfo, jsonObject);
								mCommentIdString = jsonObject.get("commentid").getAsString();
								mCommentTitleString = jsonObject.get("commenttitle").getAsString();
								mCommentUrlString = jsonObject.get("commenturl").getAsString();
								mEmptyViewManager.setType(EmptyViewManager.EmptyStyle.EmptyStyle_NORMAL);
								System.out.println(mAppInfo.packageString);
								DetailFragment detailFragment = DetailFragment.newInstance(mAppInfo);
								detailFragment.setCommentData(mCommentTitleString, mCommentUrlString, mCommentIdString);
								loadFragment(detailFragment);
							} else {
								mEmptyViewManager.setType(EmptyViewManager.EmptyStyle.EmptyStyle_RETRY);
							}
						}
					});
	}


	void loadFragment(BaseFragment baseFragment) {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.detail_fragment, baseFragment, "");
		// Commits with state loss allowed because the request callback can arrive after the
		// activity has saved its state, where a plain commit would throw IllegalStateException.
		ft.commitAllowingStateLoss();
	}
}
