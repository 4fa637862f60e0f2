/*
 * One page of the home-page header carousel, showing the picture of the AppInfo given to
 * newInstance. The AppInfo travels in the arguments bundle under "info", so it is still there when
 * the fragment is recreated.
 */
package com.miritia.market;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.miritia.market.member.AppInfo;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 首页头部轮播的一页，显示该项的图片
 */
public class HeadFragement extends BaseFragment {
	AppInfo mAppInfo;

	public static HeadFragement newInstance(AppInfo info) {
		HeadFragement fragment = new HeadFragement();
		Bundle bundle = new Bundle();
		bundle.putParcelable("info", info);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fragment must be built through newInstance; without arguments, getArguments()
		// returns null here.
		mAppInfo = getArguments().getParcelable("info");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ImageView imageView = new ImageView(mContext);
		// FIT_XY stretches the picture to fill the whole page and ignores its aspect ratio.
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		ImageLoader.getInstance().displayImage(mAppInfo.picString, imageView);
		return imageView;
	}
}
